// Stand-in for the update feed that update/Updater.java reads: a signed release manifest and the
// release's download. It builds the release from what it is given, a version number and a file:
// the manifest (app, major, version, released, notes, and downloads for linux, mac and windows,
// each with url, sha256 and size) is signed with an Ed25519 key pair made at start, and the file
// is served for download. No key is stored anywhere.
//
// Usage: node stubs/update-feed.js VERSION FILE [port]
// Prints the manifest address (for -Djustwrite.updateUrl) and the public key (for
// -Djustwrite.updateKey).
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const path = require('path');

const [version, file, port] = process.argv.slice(2);
if (!version || !file) {
  console.error('usage: node stubs/update-feed.js VERSION FILE [port]');
  process.exit(2);
}
const data = fs.readFileSync(file);
const name = path.basename(file);
const { publicKey, privateKey } = crypto.generateKeyPairSync('ed25519');

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  const base = `http://127.0.0.1:${server.address().port}`;
  if (req.method === 'GET' && url.pathname === '/update.json') {
    const download = {
      url: `${base}/download/${encodeURIComponent(name)}`,
      sha256: crypto.createHash('sha256').update(data).digest('hex'),
      size: data.length,
    };
    const manifest = {
      app: 'JustWrite',
      major: Number(version.split('.')[0]),
      version,
      released: new Date().toISOString().slice(0, 10),
      notes: `JustWrite ${version}.`,
      downloads: { linux: download, mac: download, windows: download },
    };
    const payload = Buffer.from(JSON.stringify(manifest), 'utf8');
    res.writeHead(200, { 'Content-Type': 'application/json' });
    return res.end(JSON.stringify({
      payload: payload.toString('base64'),
      signature: crypto.sign(null, payload, privateKey).toString('base64'),
    }));
  }
  if (req.method === 'GET' && url.pathname === `/download/${encodeURIComponent(name)}`) {
    res.writeHead(200, { 'Content-Type': 'application/octet-stream', 'Content-Length': data.length });
    return res.end(data);
  }
  res.writeHead(404);
  res.end();
});

server.listen(Number(port || 0), '127.0.0.1', () => {
  console.log(`url=http://127.0.0.1:${server.address().port}/update.json`);
  console.log(`key=${publicKey.export({ type: 'spki', format: 'der' }).toString('base64')}`);
});
