// Stand-in for the licence server: the customer-portal licence-key API (activate, validate,
// deactivate) that licensing/PolarClient.java calls. It ALWAYS REFUSES. Each request is read as the
// real server would read it (POST, JSON body with a key and an organization id); a well-formed one
// is answered 404, which PolarClient reads as "that key isn't known" for activate and as
// "not activated here" for validate and deactivate; a malformed one is answered 422.
//
// Usage: node stubs/licence-server.js [port]   (prints its API base, for -Djustwrite.polarApi)
'use strict';
const http = require('http');

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

const server = http.createServer((req, res) => {
  let text = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { text += chunk; });
  req.on('end', () => {
    const call = /\/customer-portal\/license-keys\/(activate|validate|deactivate)$/.exec(req.url);
    if (!call) return send(res, 404, { detail: 'Not found' });
    if (req.method !== 'POST') return send(res, 405, { detail: 'Method not allowed' });
    let body;
    try {
      body = JSON.parse(text);
    } catch (e) {
      return send(res, 422, { detail: 'The request body is not JSON.' });
    }
    if (typeof body !== 'object' || body === null || typeof body.key !== 'string'
        || typeof body.organization_id !== 'string') {
      return send(res, 422, { detail: 'A key and an organization_id are required.' });
    }
    console.error(`licence stand-in: refused ${call[1]} of a key`);
    send(res, 404, { error: 'ResourceNotFound', detail: 'License key does not exist.' });
  });
});

server.listen(Number(process.argv[2] || 0), '127.0.0.1', () => {
  console.log(`api=http://127.0.0.1:${server.address().port}/v1`);
});
