// Stand-in for the AWS EC2 API, for tests and local runs; it is not EC2. Answers the SDK's
// DescribeInstances and DescribeSubnets (POST / form data) from a JSON file read at each request:
// {"<region>": {"instances": [...], "subnets": [...]}}, each entry written in the shape of EC2's
// XML (arrays become <item> lists), pages of MaxResults (or the page size given) with nextToken.
// Usage: node stubs/ec2.js <port> <data.json> [page size]
const http = require('http');
const fs = require('fs');
const [port, file, pageSize = '1000'] = process.argv.slice(2);

const esc = s => String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
const xml = o => Object.entries(o).map(([k, v]) => `<${k}>${Array.isArray(v)
	? v.map(i => `<item>${typeof i === 'object' ? xml(i) : esc(i)}</item>`).join('')
	: typeof v === 'object' ? xml(v) : esc(v)}</${k}>`).join('');

http.createServer((req, res) => {
	let body = '';
	req.on('data', c => body += c);
	req.on('end', () => {
		const q = new URLSearchParams(body);
		const action = q.get('Action');
		const list = { DescribeInstances: 'instances', DescribeSubnets: 'subnets' }[action];
		if (!list) {
			res.writeHead(400, { 'Content-Type': 'text/xml' });
			return res.end(`<Response><Errors><Error><Code>InvalidAction</Code><Message>${esc(action)} is not supported</Message></Error></Errors><RequestID>1</RequestID></Response>`);
		}
		// the region is the one the request was signed for
		const region = (/Credential=[^/]+\/\d+\/([^/]+)\//.exec(req.headers.authorization || '') || [])[1];
		const all = (JSON.parse(fs.readFileSync(file, 'utf8'))[region] || {})[list] || [];
		const start = +(q.get('NextToken') || 0);
		const size = +(q.get('MaxResults') || pageSize);
		const page = all.slice(start, start + size);
		const items = list === 'instances'
			? `<reservationSet>${page.map(i => `<item><reservationId>r-${esc(i.instanceId)}</reservationId><ownerId>0</ownerId><instancesSet><item>${xml(i)}</item></instancesSet></item>`).join('')}</reservationSet>`
			: `<subnetSet>${page.map(s => `<item>${xml(s)}</item>`).join('')}</subnetSet>`;
		const next = start + size < all.length ? `<nextToken>${start + size}</nextToken>` : '';
		res.writeHead(200, { 'Content-Type': 'text/xml' });
		res.end(`<?xml version="1.0" encoding="UTF-8"?><${action}Response xmlns="http://ec2.amazonaws.com/doc/2016-11-15/"><requestId>1</requestId>${items}${next}</${action}Response>`);
	});
}).listen(+port, '127.0.0.1');
