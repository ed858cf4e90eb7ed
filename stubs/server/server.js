/*
 * Stand-in for the app's backend (REST + Socket.IO + RTP relay of the multicast audio path), in
 * memory, for local runs and tests. Loopback only: it listens on 127.0.0.1 and sends only there,
 * and never joins a multicast group: a room's "multicast" address is 127.0.0.1 with a UDP port of
 * its own, to which RTP from registered senders is relayed unchanged.
 * Env: PORT (HTTP + Socket.IO, default 3100), INGEST_PORT (RTP ingest, default 0 = any free port).
 */
'use strict';
const http = require('http');
const dgram = require('dgram');
const crypto = require('crypto');
const { Server } = require('socket.io');

const HOST = '127.0.0.1';
const PORT = Number(process.env.PORT || 3100);
const INGEST_PORT = Number(process.env.INGEST_PORT || 0);
const GOOGLE_ISS = 'https://accounts.google.com';
const GOOGLE_AUD = 'thousand-tongues-local';
const ROOM_MODES = ['leader-led', 'prayer-circle', 'open-mic'];
const ADMIN_ROLES = ['admin', 'owner'];
const BLOCKED_STATUSES = ['banned', 'blocked', 'removed'];

// ---- state
const users = [];             // {id, displayName, email, salt, hash, googleSub}
const tokens = new Map();     // token -> userId
const rooms = new Map();      // roomId -> room (see newRoom)
const senders = new Map();    // ssrc -> {roomId, socketId}
const reports = [];
const clientLogs = [];
let nextRoomId = 1, nextVisitId = 1, nextReportId = 1;
let ingestPort = 0;

const nowIso = () => new Date().toISOString();
const str = (v) => (typeof v === 'string' ? v.trim() : '');
const publicUser = (u) => ({ id: u.id, displayName: u.displayName, email: u.email });
const userById = (id) => users.find((u) => u.id === Number(id));
const userByEmail = (email) => users.find((u) => u.email === email.toLowerCase());
const hashPassword = (password, salt) => crypto.scryptSync(password, salt, 32).toString('hex');
const checkPassword = (u, pw) => !!u.hash && typeof pw === 'string' && hashPassword(pw, u.salt) === u.hash;
function setPassword(user, password) {
  user.salt = crypto.randomBytes(16).toString('hex');
  user.hash = hashPassword(password, user.salt);
}
function createUser(displayName, email, password, googleSub = null) {
  const user = { id: users.length + 1, displayName, email: email.toLowerCase(), salt: null, hash: null, googleSub };
  if (password) setPassword(user, password);
  users.push(user);
  return user;
}
const userForToken = (token) => (typeof token === 'string' && tokens.has(token) ? userById(tokens.get(token)) : null);

// ---- rooms
const duration = () => ({ mode: 'no-limit', value: 60, unit: 'minutes', expiresAt: null });
const defaultSettings = () => ({
  backgroundMusic: {
    enabled: false, sourceType: 'direct', title: '', url: '', youtubeUrl: '', selectedTrackId: null,
    playbackMode: 'single', playbackState: 'paused', activeTrackIndex: 0, playbackPositionSeconds: 0,
    playbackVersion: 0, playbackStartedAt: null, playlist: [], duration: duration(),
  },
  messageVideo: { enabled: false, title: '', url: '', message: '', scroll: true, duration: duration() },
  roomScene: { enabled: false, visualMode: 'live-sync', imageUrl: '', fit: 'cover', videoOpacity: 0.92 },
});

// A free loopback UDP port that no other room (nor the ingest) uses: the room's "multicast" port.
async function roomPort() {
  for (;;) {
    const probe = dgram.createSocket('udp4');
    await new Promise((resolve, reject) => probe.once('error', reject).bind(0, HOST, resolve));
    const { port } = probe.address();
    probe.close();
    if (port !== ingestPort && ![...rooms.values()].some((r) => r.multicastPort === port)) return port;
  }
}

// Creates the room with `creator` as its admin member; null when the id got taken meanwhile.
async function newRoom(roomId, creator) {
  const multicastPort = await roomPort();
  if (rooms.has(roomId)) return null;
  const room = {
    id: nextRoomId++, roomId, displayName: roomId, roomType: 'general', joinPolicy: 'open',
    maxParticipants: 50, description: '', createdBy: creator.id, creatorName: creator.displayName,
    createdAt: nowIso(), settings: defaultSettings(), members: new Map(), visitors: [], multicastPort,
    mode: 'leader-led', granted: new Set(), grantTimers: new Map(), memberCount: 0,
  };
  rooms.set(roomId, room);
  addMember(room, creator, 'admin');
  return room;
}
function addMember(room, user, role = 'member') {
  if (!room.members.has(user.id)) {
    room.members.set(user.id, { userId: user.id, role, status: 'active', muted: false,
      memberNumber: ++room.memberCount, joinedAt: nowIso() });
  }
  return room.members.get(user.id);
}
const isAdmin = (room, userId) => ADMIN_ROLES.includes(room.members.get(userId)?.role);
const channel = (roomId) => `room:${roomId}`;
const userChannel = (userId) => `user:${userId}`;

function socketsIn(room) {
  const ids = io.sockets.adapter.rooms.get(channel(room.roomId)) || new Set();
  return [...ids].map((id) => io.sockets.sockets.get(id)).filter(Boolean);
}
const peerInfo = (room, s) => ({
  id: s.id, userId: s.data.userId, username: s.data.username, countryCode: s.data.countryCode || '',
  mutedByAdmin: !!room.members.get(s.data.userId)?.muted,
});
const roomState = (room) => {
  const talkers = room.mode === 'open-mic'
    ? socketsIn(room).map((s) => String(s.data.userId))
    : [String(room.createdBy), ...room.granted];
  return { roomId: room.roomId, mode: room.mode, leaderId: room.createdBy, allowedTalkers: [...new Set(talkers)] };
};
const multicastInfo = (room) => ({
  roomId: room.roomId, multicastIp: HOST, port: room.multicastPort, multicastPort: room.multicastPort,
  ingestHost: HOST, ingestPort, transport: 'backend-rtp-multicast',
});
const listEntry = (r) => ({
  roomId: r.roomId, roomName: r.displayName, displayName: r.displayName, creatorName: r.creatorName,
  count: socketsIn(r).length, roomType: r.roomType, description: r.description,
});
const roomList = () => [...rooms.values()].map(listEntry);
const roomInfo = (r) => ({ ...listEntry(r), currentUsers: socketsIn(r).length, settings: r.settings, roomState: roomState(r) });
function managementView(room) {
  return {
    room: { id: room.id, roomId: room.roomId, displayName: room.displayName, roomType: room.roomType,
      joinPolicy: room.joinPolicy, maxParticipants: room.maxParticipants, description: room.description,
      createdBy: room.createdBy, settings: room.settings },
    media: [],
    members: [...room.members.values()].map((m) => {
      const u = userById(m.userId);
      return { userId: m.userId, displayName: u.displayName, email: u.email, role: m.role, status: m.status,
        permissions: { muted: m.muted }, memberNumber: m.memberNumber, joinedAt: m.joinedAt };
    }),
    visitors: room.visitors,
  };
}

const broadcastRooms = () => io.emit('rooms-updated', roomList());
function broadcastPresence(room) {
  const peers = socketsIn(room).map((s) => peerInfo(room, s));
  io.to(channel(room.roomId)).emit('user-list', peers);
  io.to(channel(room.roomId)).emit('room-presence-changed', { roomId: room.roomId, users: peers });
}
const emitRoomState = (room) => io.to(channel(room.roomId)).emit('room-state-changed', { roomId: room.roomId, roomState: roomState(room) });

// Grants or revokes transmit; a grant with durationMs > 0 is revoked when it runs out.
function setGrant(room, userId, granted, durationMs = 0) {
  clearTimeout(room.grantTimers.get(userId));
  room.granted[granted ? 'add' : 'delete'](String(userId));
  io.to(userChannel(userId)).emit(granted ? 'tx-granted' : 'tx-revoked', { roomId: room.roomId, userId, ...(granted && { durationMs }) });
  if (granted && durationMs > 0) room.grantTimers.set(userId, setTimeout(() => setGrant(room, userId, false), durationMs));
  emitRoomState(room);
}

// ---- REST
const fail = (status, message) => { throw Object.assign(new Error(message), { status }); };
const need = (cond, message) => { if (!cond) fail(400, message); };

function session(user) {
  const token = crypto.randomBytes(32).toString('base64url');
  tokens.set(token, user.id);
  return { token, user: publicUser(user) };
}

function decodeGoogleIdToken(idToken) {
  const parts = typeof idToken === 'string' ? idToken.split('.') : [];
  if (parts.length < 2) return null;
  try {
    const p = JSON.parse(Buffer.from(parts[1], 'base64url').toString('utf8'));
    const ok = p.iss === GOOGLE_ISS && p.aud === GOOGLE_AUD && Number(p.exp) > Date.now() / 1000 && str(p.email);
    return ok ? p : null;
  } catch { return null; }
}

function adminRoom(ctx) {
  const room = rooms.get(ctx.params[0]) || fail(404, 'Room not found');
  if (!isAdmin(room, ctx.user.id)) fail(403, 'Only room admins can manage this room');
  return room;
}

const routes = [
  ['POST', '/api/auth/register', false, ({ body }) => {
    const username = str(body.username), email = str(body.email), password = body.password;
    need(username && email && typeof password === 'string' && password, 'username, email and password are required');
    need(email.includes('@'), 'A valid email is required');
    if (userByEmail(email)) fail(409, 'Email already registered');
    return [201, session(createUser(username, email, password))];
  }],
  ['POST', '/api/auth/login', false, ({ body }) => {
    const email = str(body.email);
    need(email && typeof body.password === 'string', 'email and password are required');
    const user = userByEmail(email);
    if (!user || !checkPassword(user, body.password)) fail(401, 'Invalid email or password');
    return session(user);
  }],
  ['POST', '/api/auth/google', false, ({ body }) => {
    need(str(body.idToken), 'idToken is required');
    const claims = decodeGoogleIdToken(body.idToken) || fail(401, 'Invalid Google ID token');
    let user = userByEmail(claims.email);
    if (!user) user = createUser(str(claims.name) || claims.email.split('@')[0], claims.email, null, String(claims.sub));
    else if (!user.googleSub) user.googleSub = String(claims.sub);
    return session(user);
  }],
  ['GET', '/api/auth/me', true, ({ user }) => ({ user: publicUser(user) })],
  ['POST', '/api/auth/logout', true, ({ token }) => { tokens.delete(token); return { message: 'Logged out' }; }],
  ['GET', '/api/profile/rooms', true, ({ user }) => ({
    memberships: [...rooms.values()].filter((r) => r.members.has(user.id)).map((r) => {
      const m = r.members.get(user.id);
      return { roomId: r.roomId, roomName: r.displayName, displayName: r.displayName, roomType: r.roomType,
        role: m.role, status: m.status, joinedAt: m.joinedAt, memberNumber: m.memberNumber,
        guestActive: false, guestName: null };
    }),
  })],
  ['POST', '/api/profile/password', true, ({ user, body }) => {
    need(typeof body.newPassword === 'string' && body.newPassword.length >= 6, 'New password must be at least 6 characters');
    // An account made through Google sign-in has no password yet and may set one without it.
    if (user.hash && !checkPassword(user, body.currentPassword)) fail(400, 'Current password is incorrect');
    setPassword(user, body.newPassword);
    return { message: 'Password updated' };
  }],
  ['POST', '/api/support/reports', true, ({ user, body }) => {
    need(str(body.subject) && str(body.message), 'subject and message are required');
    const report = { id: nextReportId++, userId: user.id, createdAt: nowIso(), roomId: body.roomId ?? null, clientContext: body.clientContext || {} };
    for (const k of ['category', 'subject', 'message', 'platform', 'appVersion', 'deviceInfo']) report[k] = str(body[k]);
    reports.push(report);
    return [201, { message: 'Report received', id: report.id }];
  }],
  ['GET', '/api/support/reports', true, ({ user }) => ({ reports: reports.filter((r) => r.userId === user.id) })],
  ['GET', '/api/rooms/:roomId/manage', true, (ctx) => managementView(adminRoom(ctx))],
  ['PATCH', '/api/rooms/:roomId/manage', true, (ctx) => {
    const room = adminRoom(ctx), b = ctx.body;
    const fields = { displayName: 'string', roomType: 'string', description: 'string', joinPolicy: 'string', maxParticipants: 'number' };
    for (const [k, type] of Object.entries(fields)) need(b[k] == null || typeof b[k] === type, `${k} must be a ${type}`);
    need(b.displayName == null || str(b.displayName), 'displayName must not be blank');
    need(b.maxParticipants == null || (Number.isInteger(b.maxParticipants) && b.maxParticipants > 0), 'maxParticipants must be a positive integer');
    need(b.settings == null || (typeof b.settings === 'object' && !Array.isArray(b.settings)), 'settings must be an object');
    for (const k in fields) if (b[k] != null) room[k] = k === 'displayName' ? str(b[k]) : b[k];
    if (b.settings != null) room.settings = { ...defaultSettings(), ...b.settings };
    io.to(channel(room.roomId)).emit('room-settings-changed', { roomId: room.roomId, settings: room.settings, displayName: room.displayName });
    broadcastRooms();
    return managementView(room);
  }],
  ['PATCH', '/api/rooms/:roomId/members/:userId', true, (ctx) => {
    const room = adminRoom(ctx), b = ctx.body;
    const member = room.members.get(Number(ctx.params[1])) || fail(404, 'Member not found');
    need(b.role == null || str(b.role), 'role must be a non-empty string');
    need(b.status == null || str(b.status), 'status must be a non-empty string');
    need(b.permissions == null || typeof b.permissions === 'object', 'permissions must be an object');
    if (b.role != null) member.role = str(b.role);
    if (b.status != null) member.status = str(b.status);
    if (b.permissions != null) {
      member.muted = !!b.permissions.muted;
      io.to(userChannel(member.userId)).emit('member-permissions-changed',
        { roomId: room.roomId, userId: member.userId, permissions: { muted: member.muted } });
      broadcastPresence(room);
    }
    return managementView(room);
  }],
  ['POST', '/api/logs/client', false, ({ body }) => {
    need(Array.isArray(body.logs), 'logs must be an array');
    const source = str(body.source) || 'unknown', receivedAt = nowIso();
    for (const l of body.logs) clientLogs.push({ source, message: String(l?.message ?? l), level: str(l?.level) || 'INFO', receivedAt });
    if (clientLogs.length > 10000) clientLogs.splice(0, clientLogs.length - 10000);
    return { received: body.logs.length };
  }],
  ['GET', '/api/logs/client', false, () => ({ logs: clientLogs })],
  ['GET', '/api/health', false, () => ({ ok: true, rooms: rooms.size, ingestPort })],
].map(([method, path, auth, handler]) => [method, new RegExp(`^${path.replace(/:\w+/g, '([^/]+)')}$`), auth, handler]);

async function readJson(req) {
  let text = '';
  req.setEncoding('utf8');
  for await (const chunk of req) if ((text += chunk).length > 1 << 20) fail(413, 'Body too large');
  if (!text.trim()) return {};
  let v;
  try { v = JSON.parse(text); } catch { fail(400, 'Invalid JSON body'); }
  return v && typeof v === 'object' && !Array.isArray(v) ? v : fail(400, 'JSON object expected');
}

async function handleHttp(req, res) {
  const send = (status, body) => {
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(body));
  };
  try {
    const path = new URL(req.url, `http://${HOST}`).pathname;
    let match;
    const route = routes.find(([method, re]) => method === req.method && (match = re.exec(path)));
    if (!route) return send(404, { error: `No route for ${req.method} ${path}` });
    const ctx = { body: {} };
    try { ctx.params = match.slice(1).map(decodeURIComponent); } catch { fail(400, 'Malformed path'); }
    if (route[2]) {
      const m = /^Bearer\s+(\S+)$/i.exec(req.headers.authorization || '');
      ctx.token = m && m[1];
      ctx.user = userForToken(ctx.token) || fail(401, m ? 'Invalid or expired token' : 'Missing bearer token');
    }
    if (req.method !== 'GET') ctx.body = await readJson(req);
    const out = route[3](ctx);
    Array.isArray(out) ? send(out[0], out[1]) : send(200, out);
  } catch (e) {
    if (!e.status) console.error(e);
    send(e.status || 500, { error: e.status ? e.message : 'Internal error' });
  }
}

// ---- Socket.IO
const httpServer = http.createServer(handleHttp);
const io = new Server(httpServer, { allowEIO3: true });

const roomIdOf = (v) => str(typeof v === 'object' && v ? v.roomId : v);

function leaveCurrentRoom(s) {
  const room = rooms.get(s.data.roomId);
  s.data.roomId = null;
  for (const [ssrc, sender] of senders) if (sender.socketId === s.id) senders.delete(ssrc);
  if (!room) return;
  s.leave(channel(room.roomId));
  io.to(channel(room.roomId)).emit('peer-left', { roomId: room.roomId, peerId: s.id, userId: s.data.userId, username: s.data.username });
  broadcastPresence(room);
  if (room.mode === 'open-mic') emitRoomState(room);
  broadcastRooms();
}

async function joinRoom(s, roomId) {
  const reply = (payload) => s.emit('join-response', { roomId, ...payload });
  if (!roomId) return reply({ success: false, message: 'roomId is required' });
  const user = userById(s.data.userId);
  if (!user) return reply({ success: false, message: 'Not authenticated' });
  // A room opened by id (e.g. from a launch intent) that does not exist yet is created with the
  // joining user as its admin, so an id never ends in a dead screen after a stand-in restart.
  const room = rooms.get(roomId) || (await newRoom(roomId, user)) || rooms.get(roomId);
  if (!s.connected) return;
  const rejoin = s.data.roomId === roomId && room.members.has(user.id);
  if (!rejoin) {
    const member = room.members.get(user.id);
    if (member && BLOCKED_STATUSES.includes(member.status)) return reply({ success: false, message: 'You are not allowed in this room' });
    if (!member && room.joinPolicy === 'invite') return reply({ success: false, message: 'This room is invite-only' });
    if (socketsIn(room).length >= room.maxParticipants) return reply({ success: false, message: 'Room is full' });
    if (s.data.roomId) leaveCurrentRoom(s);
    addMember(room, user);
    s.join(channel(roomId));
    s.data.roomId = roomId;
    room.visitors.push({ id: nextVisitId++, displayName: s.data.username, joinedAt: nowIso() });
  }
  const admin = isAdmin(room, user.id);
  reply({
    success: true, roomName: room.displayName, displayName: room.displayName, creatorName: room.creatorName,
    currentUsers: socketsIn(room).length, isAdmin: admin, isCreator: room.createdBy === user.id,
    role: room.members.get(user.id).role,
    existingPeers: socketsIn(room).filter((p) => p.id !== s.id).map((p) => peerInfo(room, p)),
    settings: room.settings, roomState: roomState(room), multicast: multicastInfo(room),
  });
  if (!rejoin) {
    s.to(channel(roomId)).emit('new-peer-joined', { roomId, from: s.id, ...peerInfo(room, s) });
    broadcastPresence(room);
    if (room.mode === 'open-mic') emitRoomState(room);
    broadcastRooms();
  }
}

// For a multicast control event: the room, when the socket is in it (and an admin, if asked).
function controlRoom(s, data, adminOnly) {
  const room = rooms.get(roomIdOf(data) || s.data.roomId);
  if (!room || s.data.roomId !== room.roomId) return null;
  return !adminOnly || isAdmin(room, s.data.userId) ? room : null;
}

io.on('connection', (s) => {
  s.data.username = 'Guest';

  s.on('auth-token', (data) => {
    const token = typeof data === 'string' ? data : data?.token;
    const user = userForToken(token);
    if (!user) {
      leaveCurrentRoom(s);
      s.data.userId = null;
      s.emit('auth-response', { success: false, message: 'Invalid or expired token' });
      return flushPendingJoin();
    }
    if (s.data.userId && s.data.userId !== user.id) s.leave(userChannel(s.data.userId));
    s.data.userId = user.id;
    s.data.username = s.data.customName || user.displayName;
    if (/^[A-Za-z]{2}$/.test(data?.countryCode || '')) s.data.countryCode = data.countryCode.toUpperCase();
    s.join(userChannel(user.id));
    s.emit('auth-response', { success: true, user: publicUser(user) });
    flushPendingJoin();
  });

  s.on('set-username', (name) => {
    const value = str(name);
    if (!value) return;
    s.data.username = s.data.customName = value.slice(0, 64);
    const room = rooms.get(s.data.roomId);
    if (room) broadcastPresence(room);
  });

  s.on('list-rooms', () => s.emit('room-list', roomList()));

  s.on('create-room', async (data) => {
    const roomId = roomIdOf(data).slice(0, 100);
    const user = userById(s.data.userId);
    const reply = (payload) => s.emit('room-creation', { roomId, ...payload });
    if (!user) return reply({ success: false, message: 'Not authenticated' });
    if (!roomId) return reply({ success: false, message: 'Room name is required' });
    const room = !rooms.has(roomId) && (await newRoom(roomId, user));
    if (!room) return reply({ success: false, message: 'Room already exists' });
    reply({ success: true, roomName: room.displayName, displayName: room.displayName });
    broadcastRooms();
  });

  // A join that arrives before the auth-token (the client flushes buffered emits before its
  // connect handlers run) waits for the auth result, at most 3 s.
  let pendingJoin = null, pendingTimer;
  const runJoin = (roomId) => joinRoom(s, roomId).catch((e) => console.error(e));
  function flushPendingJoin() {
    clearTimeout(pendingTimer);
    if (pendingJoin != null) runJoin(pendingJoin);
    pendingJoin = null;
  }
  s.on('join-room', (data) => {
    if (s.data.userId) return runJoin(roomIdOf(data));
    clearTimeout(pendingTimer);
    pendingJoin = roomIdOf(data);
    pendingTimer = setTimeout(flushPendingJoin, 3000);
  });

  s.on('leave-room', (data) => {
    const roomId = roomIdOf(data);
    if (s.data.roomId && (!roomId || roomId === s.data.roomId)) leaveCurrentRoom(s);
  });

  s.on('get-room-info', (data) => {
    const room = rooms.get(roomIdOf(data));
    s.emit('room-info', room ? roomInfo(room) : { success: false, message: 'Room not found' });
  });

  for (const kind of ['offer', 'answer', 'ice-candidate']) {
    s.on(kind, (data) => {
      const target = io.sockets.sockets.get(str(data?.to));
      if (!target || !s.data.roomId || target.data.roomId !== s.data.roomId) return;
      target.emit(kind, { ...data, from: s.id, username: s.data.username, userId: s.data.userId });
    });
  }

  s.on('chat-message', (data) => {
    const text = str(typeof data === 'string' ? data : (data?.message ?? data?.content));
    const room = rooms.get(s.data.roomId);
    if (!text || !room) return;
    io.to(channel(room.roomId)).emit('chat-message', { roomId: room.roomId, senderId: s.id,
      senderName: s.data.username, userId: s.data.userId, message: text, timestamp: Date.now() });
  });

  s.on('register-multicast-sender', (data, ack) => {
    if (typeof data === 'function') [ack, data] = [data, {}];
    if (typeof ack !== 'function') return;
    const room = controlRoom(s, data, false);
    if (!room) return ack({ success: false, message: 'Join the room before registering a sender' });
    let ssrc;
    do ssrc = crypto.randomBytes(4).readUInt32BE(0); while (!ssrc || senders.has(ssrc));
    senders.set(ssrc, { roomId: room.roomId, socketId: s.id });
    ack({ success: true, roomId: room.roomId, ingestHost: HOST, ingestPort, ssrc,
      multicastIp: HOST, port: room.multicastPort });
  });

  s.on('unregister-multicast-sender', (data) => {
    if (senders.get(Number(data?.ssrc))?.socketId === s.id) senders.delete(Number(data.ssrc));
  });

  // Choir controls. Mode changes and grants are for the room's admins; requests go to them.
  s.on('set-room-mode', (data) => {
    const room = controlRoom(s, data, true);
    if (!room || !ROOM_MODES.includes(data?.mode)) return;
    room.mode = data.mode;
    io.to(channel(room.roomId)).emit('room-mode-changed', { roomId: room.roomId, mode: room.mode, roomState: roomState(room) });
  });

  s.on('request-tx', (data) => {
    const room = controlRoom(s, data, false);
    const request = room && { roomId: room.roomId, userId: s.data.userId, username: s.data.username, requesterId: s.id };
    if (room) socketsIn(room).filter((p) => p.id !== s.id && isAdmin(room, p.data.userId)).forEach((p) => p.emit('tx-request', request));
  });

  for (const [event, granted] of [['grant-tx', true], ['revoke-tx', false]]) {
    s.on(event, (data) => {
      const room = controlRoom(s, data, true);
      const target = Number(data?.targetUserId);
      if (room && room.members.has(target)) setGrant(room, target, granted, Number(data.durationMs) || 0);
    });
  }

  s.on('disconnect', () => { clearTimeout(pendingTimer); leaveCurrentRoom(s); });
});

// ---- RTP relay
const ingest = dgram.createSocket('udp4');
ingest.on('message', (packet) => {
  if (packet.length < 12) return;
  const sender = senders.get(packet.readUInt32BE(8));
  const room = sender && rooms.get(sender.roomId);
  if (room) ingest.send(packet, room.multicastPort, HOST);
});
ingest.on('error', (e) => { console.error('RTP ingest error:', e.message); process.exit(1); });

ingest.bind(INGEST_PORT, HOST, () => {
  ingestPort = ingest.address().port;
  httpServer.listen(PORT, HOST, () => {
    console.log(`backend stand-in listening on http://${HOST}:${httpServer.address().port}`);
  });
});
httpServer.on('error', (e) => { console.error('HTTP server error:', e.message); process.exit(1); });
for (const sig of ['SIGINT', 'SIGTERM']) process.on(sig, () => process.exit(0));
