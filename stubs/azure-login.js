// Stand-in for the Azure sign-in service (login.microsoftonline.com), for tests and local runs; it
// is not Azure AD and checks no credentials. It answers MSAL's instance discovery and gives any
// client a bearer token that Azurite (started with --oauth basic) accepts: Azurite reads iat, nbf,
// exp, iss and aud and checks no signature.
// Usage: node stubs/azure-login.js <server.crt> <server.key>   (listens on 127.0.0.2:443)
const https = require('https');
const fs = require('fs');
const [cert, key] = process.argv.slice(2);
const host = 'login.microsoftonline.com';
const b64 = o => Buffer.from(JSON.stringify(o)).toString('base64url');

https.createServer({ cert: fs.readFileSync(cert), key: fs.readFileSync(key) }, (req, res) => {
	const url = new URL(req.url, `https://${host}`);
	const token = /^\/([^/]+)\/oauth2\/v2\.0\/token$/.exec(url.pathname);
	let answer;
	if (req.method === 'GET' && url.pathname === '/common/discovery/instance') {
		answer = {
			'api-version': '1.1',
			tenant_discovery_endpoint: `https://${host}/{tenant}/v2.0/.well-known/openid-configuration`,
			metadata: [{ preferred_network: host, preferred_cache: host, aliases: [host] }]
		};
	} else if (req.method === 'POST' && token) {
		const now = Math.floor(Date.now() / 1000);
		const claims = { aud: 'https://storage.azure.com', iss: `https://sts.windows.net/${token[1]}/`, tid: token[1], iat: now, nbf: now, exp: now + 3600 };
		answer = { token_type: 'Bearer', expires_in: 3599, ext_expires_in: 3599, access_token: `${b64({ typ: 'JWT', alg: 'none' })}.${b64(claims)}.stand-in` };
	}
	req.resume();
	res.writeHead(answer ? 200 : 404, { 'Content-Type': 'application/json' });
	res.end(JSON.stringify(answer || { error: 'not_found' }));
}).listen(443, '127.0.0.2');
