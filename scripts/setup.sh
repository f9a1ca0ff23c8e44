#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages when missing, starts it on 127.0.0.1:5433 with
# database, user and password "ros", and makes the HTTPS keystores under resources/prepos.
set -euo pipefail
cd "$(dirname "$0")/.."
PGDATA=${PGDATA:-/tmp/ros-pgdata}
PGPORT=${PGPORT:-5433}
KEYSTORE_PASSWORD=${KEYSTORE_PASSWORD:-KEYSTORE_PASSWORD}

if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
	apt-get update -qq && apt-get install -y -qq postgresql >/dev/null
fi
PGBIN=$(dirname "$(ls /usr/lib/postgresql/*/bin/initdb | sort -V | tail -1)")
if ! "$PGBIN/pg_isready" -q -h 127.0.0.1 -p "$PGPORT"; then
	if [ ! -f "$PGDATA/PG_VERSION" ]; then
		mkdir -p "$PGDATA" && chown postgres "$PGDATA"
		su postgres -c "$PGBIN/initdb -D $PGDATA -A trust -U postgres" >/dev/null
	fi
	su postgres -c "$PGBIN/pg_ctl -D $PGDATA -l $PGDATA/log -w -o '-p $PGPORT -k /tmp -c listen_addresses=127.0.0.1' start" >/dev/null
fi
psql="psql -q -h 127.0.0.1 -p $PGPORT -U postgres"
$psql -tc "select 1 from pg_roles where rolname='ros'" | grep -q 1 || $psql -c "create user ros password 'ros'"
$psql -tc "select 1 from pg_database where datname='ros'" | grep -q 1 || $psql -c "create database ros owner ros"

for ks in roskeystore quickstart; do
	[ -f "resources/prepos/$ks.jks" ] || keytool -genkeypair -alias ros -keyalg RSA -keysize 2048 -validity 3650 \
		-dname "CN=localhost" -storetype JKS -keystore "resources/prepos/$ks.jks" \
		-storepass "$KEYSTORE_PASSWORD" -keypass "$KEYSTORE_PASSWORD" 2>/dev/null
done
