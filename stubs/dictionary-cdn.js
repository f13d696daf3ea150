// Stand-in for the package CDN that spell/Language.java downloads dictionaries from
// (<base><package>@<version>/<file>, for index.aff, index.dic and license). It takes that exact
// package version from the npm registry with `npm pack`, unpacks it once, and serves the file.
//
// Usage: node stubs/dictionary-cdn.js [port]   (prints its base, for -Djustwrite.dictionaryUrl)
'use strict';
const { execFileSync } = require('child_process');
const fs = require('fs');
const http = require('http');
const os = require('os');
const path = require('path');

const cache = fs.mkdtempSync(path.join(os.tmpdir(), 'jw-dictionaries-'));
const unpacked = new Map();

function unpack(spec) {
  if (!unpacked.has(spec)) {
    const dir = fs.mkdtempSync(path.join(cache, 'pkg-'));
    const tarball = execFileSync('npm', ['pack', spec, '--silent'], { cwd: dir, encoding: 'utf8' }).trim().split('\n').pop();
    execFileSync('tar', ['-xzf', tarball], { cwd: dir });
    unpacked.set(spec, path.join(dir, 'package'));
  }
  return unpacked.get(spec);
}

const server = http.createServer((req, res) => {
  const match = /^\/((?:@[a-z0-9-]+\/)?[a-z0-9-]+@\d+\.\d+\.\d+)\/(index\.aff|index\.dic|license)$/
    .exec(decodeURIComponent(new URL(req.url, 'http://127.0.0.1').pathname));
  if (req.method !== 'GET' || !match) {
    res.writeHead(404);
    return res.end();
  }
  let file;
  try {
    file = path.join(unpack(match[1]), match[2]);
  } catch (e) {
    res.writeHead(502);
    return res.end(`npm couldn't fetch ${match[1]}`);
  }
  if (!fs.existsSync(file)) {
    res.writeHead(404);
    return res.end();
  }
  res.writeHead(200, { 'Content-Type': 'text/plain; charset=utf-8' });
  fs.createReadStream(file).pipe(res);
});

server.listen(Number(process.argv[2] || 0), '127.0.0.1', () => {
  console.log(`base=http://127.0.0.1:${server.address().port}/`);
});
