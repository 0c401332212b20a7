// Stand-in for the app's server (contract: shared/API.md): a small working replacement that keeps
// accounts' tokens, chats, captures and applet blobs in memory. The model behind it is a plain
// stand-in that answers from the request: no language model runs here.
// Usage: node stubs/server.js [--port 3001] --user you@example.com:secret [--user ...]
'use strict';
const http = require('http');
const crypto = require('crypto');

const args = process.argv.slice(2);
let port = 3001;
const passwords = new Map(); // email -> password
for (let i = 0; i < args.length; i++) {
  if (args[i] === '--port') port = Number(args[++i]);
  else if (args[i] === '--user') {
    const [email, ...rest] = args[++i].split(':');
    passwords.set(email, rest.join(':'));
  }
}

const tokens = new Map(); // token -> email
const accounts = new Map(); // email -> { chats: Map(id -> chat), captures: Map, blobs: Map }
const newId = () => crypto.randomBytes(8).toString('hex');
const account = (email) => {
  if (!accounts.has(email)) accounts.set(email, { chats: new Map(), captures: new Map(), blobs: new Map() });
  return accounts.get(email);
};

function send(res, code, body, type = 'application/json') {
  const text = body === undefined ? '' : type === 'application/json' ? JSON.stringify(body) : body;
  res.writeHead(code, { 'Content-Type': type });
  res.end(text);
}

/** Width x height from a JPEG's start-of-frame marker, or null. */
function jpegSize(buf) {
  for (let i = 2; i + 9 < buf.length;) {
    if (buf[i] !== 0xff) return null;
    const marker = buf[i + 1];
    if (marker >= 0xc0 && marker <= 0xcf && ![0xc4, 0xc8, 0xcc].includes(marker)) {
      return { height: buf.readUInt16BE(i + 5), width: buf.readUInt16BE(i + 7) };
    }
    i += 2 + buf.readUInt16BE(i + 2);
  }
  return null;
}

/** The model stand-in: an answer computed from the request. */
function answer(model, question, image, chat) {
  const parts = [`Model: ${model || 'server default'}.`];
  if (question) parts.push(`You asked: ${question}`);
  if (image) {
    const size = jpegSize(image);
    parts.push(`Your capture is ${image.length} bytes` + (size ? `, ${size.width} x ${size.height} pixels.` : ', not a JPEG I can measure.'));
  }
  parts.push(`This chat now holds ${chat.messages.length + 1} messages.`);
  return parts.join('\n\n');
}

const meta = (c) => ({ id: c.id, title: c.title, updatedAt: c.updatedAt, messageCount: c.messages.length });

async function ask(res, acct, body) {
  const events = (e) => res.write(`data: ${JSON.stringify(e)}\n\n`);
  res.writeHead(200, { 'Content-Type': 'text/event-stream', 'Cache-Control': 'no-cache' });
  const question = typeof body.question === 'string' && body.question.trim() ? body.question : null;
  const image = typeof body.image === 'string' && body.image ? Buffer.from(body.image, 'base64') : null;
  let chat;
  if (!question && !image) {
    events({ type: 'error', error: 'Send a question or a capture.' });
  } else if (body.sessionId && !(chat = acct.chats.get(body.sessionId))) {
    events({ type: 'error', error: 'Unknown chat.' });
  } else {
    const now = new Date().toISOString();
    if (!chat) {
      chat = { id: newId(), title: question ? question.slice(0, 40) : 'Screen capture', messages: [], createdAt: now, updatedAt: now };
      acct.chats.set(chat.id, chat);
    }
    let captureUrl = null;
    if (image) {
      const captureId = newId();
      acct.captures.set(captureId, image);
      captureUrl = `/api/captures/${captureId}`;
    }
    const text = answer(body.model, question, image, chat);
    chat.messages.push({ id: chat.messages.length + 1, role: 'user', content: question || "Explain what's on my screen", hadCapture: image ? 1 : 0, captureUrl, createdAt: now });
    const words = text.split(/(?<= )/);
    for (let i = 0; i < words.length; i += 4) {
      events({ type: 'delta', text: words.slice(i, i + 4).join('') });
      await new Promise((r) => setTimeout(r, 30));
    }
    const stored = text.replace(/<interactive([^>]*?)>([\s\S]*?)<\/interactive>/gi, (_, attrs, html) => {
      const blob = newId();
      acct.blobs.set(blob, html);
      const title = /title\s*=\s*"([^"]*)"/i.exec(attrs);
      return `<interactive title="${title ? title[1] : 'Interactive content'}" blob="${blob}"/>`;
    });
    chat.messages.push({ id: chat.messages.length + 1, role: 'assistant', content: stored, hadCapture: 0, captureUrl: null, createdAt: new Date().toISOString() });
    chat.updatedAt = new Date().toISOString();
    events({ type: 'done', sessionId: chat.id });
  }
  res.end();
}

const server = http.createServer((req, res) => {
  let raw = '';
  req.setEncoding('utf8');
  req.on('data', (d) => (raw += d));
  req.on('end', () => {
    let body = {};
    try { body = raw ? JSON.parse(raw) : {}; } catch { return send(res, 400, { error: 'Bad JSON' }); }
    const path = new URL(req.url, 'http://localhost').pathname;
    if (req.method === 'POST' && path === '/api/auth/login') {
      if (!passwords.has(body.email) || passwords.get(body.email) !== body.password) return send(res, 401, { error: 'Invalid email or password' });
      const token = newId() + newId();
      tokens.set(token, body.email);
      return send(res, 200, { token });
    }
    const email = tokens.get((req.headers.authorization || '').replace(/^Bearer /, ''));
    if (!email) return send(res, 401, { error: 'Sign in first' });
    const acct = account(email);
    let m;
    if (req.method === 'GET' && path === '/api/capture/sessions') {
      return send(res, 200, [...acct.chats.values()].sort((a, b) => b.updatedAt.localeCompare(a.updatedAt)).map(meta));
    }
    if ((m = /^\/api\/capture\/sessions\/([^/]+)$/.exec(path))) {
      const chat = acct.chats.get(m[1]);
      if (!chat) return send(res, 404, { error: 'Unknown chat' });
      if (req.method === 'GET') return send(res, 200, { id: chat.id, title: chat.title, messages: chat.messages });
      if (req.method === 'DELETE') { acct.chats.delete(chat.id); return send(res, 204); }
    }
    if (req.method === 'POST' && path === '/api/capture/ask') return ask(res, acct, body);
    if (req.method === 'GET' && (m = /^\/api\/interactive\/([^/]+)$/.exec(path))) {
      return acct.blobs.has(m[1]) ? send(res, 200, acct.blobs.get(m[1]), 'text/html') : send(res, 404, { error: 'Unknown applet' });
    }
    if (req.method === 'GET' && (m = /^\/api\/captures\/([^/]+)$/.exec(path))) {
      return acct.captures.has(m[1]) ? send(res, 200, acct.captures.get(m[1]), 'image/jpeg') : send(res, 404, { error: 'Unknown capture' });
    }
    send(res, 404, { error: 'Not found' });
  });
});

server.listen(port, '127.0.0.1', () => console.log(`Server stand-in on http://127.0.0.1:${port}`));
