#!/usr/bin/env bash
# Starts the local stand-ins on loopback, each once: s3rver (S3) on 127.0.0.1:4569, stubs/ec2.js
# (EC2) on 127.0.0.1:4570 answering from .standins/ec2.json, Azurite (Azure Blob) on 127.0.0.1:443
# and stubs/azure-login.js (Azure sign-in) on 127.0.0.2:443. Writes .standins/jvm.args: the JVM
# options that reach the Azure host names through .standins/hosts and trust .standins/ca.p12.
set -euo pipefail
cd "$(dirname "$0")/.."
S=.standins
AZURE_ACCOUNT=${AZURE_ACCOUNT:-rosnsglogs}
AZURE_KEY=${AZURE_KEY:-cm9zbnNnbG9ncy1zdGFuZC1pbi1rZXk=}
mkdir -p $S/s3 $S/azurite
command -v openssl >/dev/null || { apt-get update -qq && apt-get install -y -qq openssl >/dev/null; }

[ -x $S/node_modules/.bin/s3rver ] && [ -x $S/node_modules/.bin/azurite-blob ] \
	|| npm install --silent --no-save --prefix $S s3rver@3.7.1 azurite@3.35.0 >/dev/null
[ -f $S/ec2.json ] || echo '{}' > $S/ec2.json

if [ ! -f $S/server.crt ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=ros stand-in CA" \
		-keyout $S/ca.key -out $S/ca.crt 2>/dev/null
	openssl req -newkey rsa:2048 -nodes -subj "/CN=*.blob.core.windows.net" -keyout $S/server.key -out $S/server.csr 2>/dev/null
	printf 'subjectAltName=DNS:*.blob.core.windows.net,DNS:login.microsoftonline.com,DNS:localhost,IP:127.0.0.1,IP:127.0.0.2\n' > $S/san.ext
	openssl x509 -req -in $S/server.csr -CA $S/ca.crt -CAkey $S/ca.key -CAcreateserial -days 3650 \
		-extfile $S/san.ext -out $S/server.crt 2>/dev/null
	keytool -importcert -noprompt -alias ca -file $S/ca.crt -keystore $S/ca.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
printf '127.0.0.1 localhost %s %s.blob.core.windows.net\n127.0.0.2 login.microsoftonline.com\n' "$(cat /proc/sys/kernel/hostname)" "$AZURE_ACCOUNT" > $S/hosts
echo "-Djdk.net.hosts.file=$PWD/$S/hosts -Djavax.net.ssl.trustStore=$PWD/$S/ca.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12" > $S/jvm.args

listening() { (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null; }
wait_for() { for _ in $(seq 1 100); do listening "$1" "$2" && return 0; sleep 0.2; done; echo "$3 did not start" >&2; return 1; }

listening 127.0.0.1 4569 || { NODE_OPTIONS=--openssl-legacy-provider nohup $S/node_modules/.bin/s3rver \
	-d $S/s3 -a 127.0.0.1 -p 4569 > $S/s3rver.log 2>&1 & wait_for 127.0.0.1 4569 s3rver; }
listening 127.0.0.1 4570 || { nohup node stubs/ec2.js 4570 $S/ec2.json > $S/ec2.log 2>&1 & wait_for 127.0.0.1 4570 ec2; }
listening 127.0.0.1 443 || { AZURITE_ACCOUNTS="$AZURE_ACCOUNT:$AZURE_KEY" nohup $S/node_modules/.bin/azurite-blob \
	--blobHost 127.0.0.1 --blobPort 443 --oauth basic --cert $S/server.crt --key $S/server.key \
	--skipApiVersionCheck --location $S/azurite > $S/azurite.log 2>&1 & wait_for 127.0.0.1 443 azurite; }
listening 127.0.0.2 443 || { nohup node stubs/azure-login.js $S/server.crt $S/server.key > $S/azure-login.log 2>&1 & wait_for 127.0.0.2 443 azure-login; }
