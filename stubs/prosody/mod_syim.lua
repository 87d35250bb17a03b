-- Stand-in for the app server's own XMPP extensions (loaded on each domain). Wire contract:
--
-- Registration (XEP-0077 set, before login): <query xmlns="jabber:iq:register"> with <username>,
--   <password>, <admin>true|false</admin> and <regCode>CODE</regCode>. admin=true needs the
--   domain's admin code (made at first start, written as the QR text of an admin registration,
--   "SXT/001/4/<domain>@5222@7777@9090/key/<code>", to stubs/run/data/admin-<domain>.txt; it stays
--   valid); otherwise the code must be one the web port's getRegCode issued and not yet used (used
--   up by the registration). A bad code: <not-acceptable/> "invalid regCode". <from_id>name</from_id>,
--   the inviter the code was issued to: the new user and the inviter become friends ("both").
--
-- Custom IQ: <iq type="get|set" to="<domain>"> (or no 'to') <group xmlns="com:im:group">, children
--   in TestrrIQ's order, each optional:
--   <userToken>alias</userToken>       the push alias of this account; empty clears it
--   <servername>name</servername>      the domain's display name (admins only)
--   <name>jid|*</name> + <opertionType>on|off</opertionType>   no push for messages from that bare
--                                      JID (contact or room) or from anyone ("*"); default on
--   <needClear>1|true</needClear>      (admins only) delete the chats the server keeps (offline
--                                      messages, room histories) and tell every account to clear
--   <head_timestamp>ms</head_timestamp> ask for the accounts whose vCard PHOTO changed after ms
--   <opertionType>work/create|work/update|work/del</opertionType><taskName/><startDate/>
--     <endDate/><roomId>room node</roomId>   keep the room's task list (room members only)
--   Answer (result), always: <group xmlns="com:im:group"><belonggroup>node1,node2</belonggroup>
--   (rooms on conference.<domain> the account is owner/admin/member of; empty text if none)
--   <admin>1|0</admin><servername>name (default: the domain)</servername><needClear>1|0</needClear>
--   (1 once after an admin's clear) and <item jid="user@domain"/> per changed avatar when
--   head_timestamp was given. Errors: <forbidden/> (not admin / not a room member).
--
-- User search (jabber:iq:search to the domain itself): the form has text-single "search" and
--   booleans "Username", "Name" (vCard NICKNAME), "Email"; result rows have jid, Username, Name, Email.
--
-- Push: a message stored offline for an account with a push alias (unless it turned pushes off for
--   the sender or "*"), or a room message while a member is out of the room, is pushed to that
--   alias with the text "<domain>:<c2s port>" (see mod_syim_push.lua).
--
-- Subscriptions: no pre-approval (RFC 6121 3.4), as on the app's server: a "subscribed" sent before
--   the contact asked is dropped (prosody 0.12 would store it and later approve the contact's request
--   without telling the contact).
--
-- Smack 3.2.1 reads only the last status code of a room presence: the self-presence's 110 is moved
-- first, so 201 (room created) and 307 (kicked) come last. It also takes the last child of a stream
-- error as its condition: stream errors go without <text> (a second login with the same resource
-- ends the first session with "stream:error (conflict)").
local st = require "util.stanza";
local jid_split, jid_bare = require "util.jid".split, require "util.jid".bare;
local usermanager = require "core.usermanager";
local modulemanager = require "core.modulemanager";
local rostermanager = require "core.rostermanager";
local dataforms = require "util.dataforms";
local sha1 = require "util.hashes".sha1;
local now = require "util.time".now;
local random = require "util.random".bytes;

local host = module.host;
local port = (module:get_option_array("c2s_ports", { 5222 }))[1];
local users = module:open_store("syim_user");
local hoststore = module:open_store("syim_host");
local codes = module:open_store("syim_codes");
local offline = module:open_store("offline", "archive");
local vcards = module:open_store("vcard");

local function info() return hoststore:get("info") or {}; end
local function save_info(i) hoststore:set("info", i); end

function new_code()
	local chars, b, s = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", random(8), "";
	for i = 1, 8 do local n = b:byte(i) % #chars + 1; s = s .. chars:sub(n, n); end
	return s;
end

do -- the admin code, shown by the server's terminal as a QR code
	local i = info();
	if not i.admincode then i.admincode = new_code(); save_info(i); end
	local f = io.open(prosody.paths.data .. "/admin-" .. host .. ".txt", "w");
	f:write(("SXT/001/4/%s@%d@7777@9090/key/%s\n"):format(host, port, i.admincode));
	f:close();
end

-- user has friend in the roster, both ways subscribed; a client of user online is told
local function befriend(user, friend)
	local jid = friend .. "@" .. host;
	local roster = rostermanager.load_roster(user, host);
	roster[jid] = { subscription = "both", groups = {}, name = friend };
	rostermanager.save_roster(user, host, roster, jid);
	rostermanager.roster_push(user, host, jid);
end

-- Registration extras
module:hook("stanza/iq/jabber:iq:register:query", function(event)
	local session, stanza = event.origin, event.stanza;
	if session.type == "c2s_unauthed" and stanza.attr.type == "set" then
		local q = stanza.tags[1];
		session.syim_reg = { admin = q:get_child_text("admin"), code = q:get_child_text("regCode"),
			from = q:get_child_text("from_id") };
	end
end, 10);

local function is_true(v) return v == "true" or v == "1"; end

module:hook("user-registering", function(event)
	local reg = event.session and event.session.syim_reg or {};
	local ok;
	if is_true(reg.admin) then
		ok = reg.code == info().admincode;
	else
		ok = reg.code and codes:get(reg.code) ~= nil;
	end
	if not ok then
		event.allowed = false;
		event.error = { type = "modify", condition = "not-acceptable", text = "invalid regCode" };
	end
end);

module:hook("user-registered", function(event)
	local reg = event.session and event.session.syim_reg or {};
	local admin = is_true(reg.admin);
	local invited = not admin and codes:get(reg.code);
	if invited then codes:set(reg.code, nil); end
	users:set(event.username, { admin = admin, invitedBy = invited and invited.by });
	if invited and reg.from and reg.from .. "@" .. host == invited.by then
		befriend(reg.from, event.username);
		befriend(event.username, reg.from);
	end
end);

-- Custom IQ com:im:group
local function muc()
	return modulemanager.get_module("conference." .. host, "muc");
end

local function rooms_of(bare)
	local list, m = {}, muc();
	if m then
		for room in m.all_rooms() do
			local aff = room:get_affiliation(bare);
			if not room._data.destroyed and (aff == "owner" or aff == "admin" or aff == "member") then
				list[#list + 1] = (jid_split(room.jid));
			end
		end
	end
	table.sort(list);
	return list;
end

local function clear_chats()
	for user in usermanager.users(host) do
		offline:delete(user);
		local u = users:get(user) or {};
		u.clear = true;
		users:set(user, u);
	end
	local m = muc();
	if m then
		for room in m.live_rooms() do room._history = nil; end
	end
end

local function handle_group(event)
	local origin, stanza = event.origin, event.stanza;
	if origin.type ~= "c2s" then return; end
	local q, user = stanza.tags[1], origin.username;
	local me, i = users:get(user) or {}, info();
	local function text(name) return q:get_child_text(name); end
	local token, servername, name, op = text("userToken"), text("servername"), text("name"), text("opertionType");
	local clear, room = is_true(text("needClear")), text("roomId");
	if (servername or clear) and not me.admin then
		origin.send(st.error_reply(stanza, "auth", "forbidden", "admins only"));
		return true;
	end
	local member = false;
	for _, r in ipairs(rooms_of(user .. "@" .. host)) do member = member or r == room; end
	if op and op:match("^work/") and not member then
		origin.send(st.error_reply(stanza, "auth", "forbidden", "not a member of that room"));
		return true;
	end
	if token then me.token = token ~= "" and token or nil; end
	if servername then i.servername = servername; end
	if name then
		me.dnd = me.dnd or {};
		me.dnd[name] = op ~= "off" or nil;
	end
	if op and op:match("^work/") then
		i.tasks = i.tasks or {};
		local tasks = i.tasks[room] or {};
		i.tasks[room] = tasks;
		tasks[text("taskName") or ""] = op ~= "work/del"
			and { startDate = text("startDate"), endDate = text("endDate"), creator = user } or nil;
	end
	save_info(i);
	if clear then clear_chats(); me.clear = true; end

	local reply = st.reply(stanza):tag("group", { xmlns = "com:im:group" });
	reply:text_tag("belonggroup", table.concat(rooms_of(user .. "@" .. host), ","));
	reply:text_tag("admin", me.admin and "1" or "0");
	reply:text_tag("servername", i.servername or host);
	reply:text_tag("needClear", me.clear and "1" or "0");
	me.clear = nil;
	users:set(user, me);
	local since = tonumber(text("head_timestamp"));
	if since then
		for u, a in pairs(i.avatars or {}) do
			if a.at > since then reply:tag("item", { jid = u .. "@" .. host }):up(); end
		end
	end
	origin.send(reply);
	return true;
end
module:hook("iq/host/com:im:group:group", handle_group);
module:hook("iq/bare/com:im:group:group", function(event)
	if event.to_self then return handle_group(event); end
end);

-- Avatar changes: the time of each new vCard PHOTO
module:hook("iq/bare/vcard-temp:vCard", function(event)
	if not event.to_self or event.stanza.attr.type ~= "set" then return; end
	local photo = event.stanza.tags[1]:get_child("PHOTO");
	local binval = photo and photo:get_child_text("BINVAL");
	local i = info();
	i.avatars = i.avatars or {};
	local old = i.avatars[event.origin.username];
	local hash = sha1(binval or "", true);
	if (old and old.hash ~= hash) or (not old and binval) then
		i.avatars[event.origin.username] = { hash = hash, at = math.floor(now() * 1000) };
		save_info(i);
	end
end, 10);

-- Room presence status order (see the top)
module:hook("presence/full", function(event)
	local x = event.stanza:get_child("x", "http://jabber.org/protocol/muc#user");
	if not x then return; end
	local self_status;
	x:maptags(function(tag)
		if tag.name == "status" and tag.attr.code == "110" then self_status = tag; return nil; end
		return tag;
	end);
	if self_status then
		table.insert(x, 1, self_status);
		table.insert(x.tags, 1, self_status);
	end
end, 100);

-- Smack 3.2.1 takes the last child of a stream error as its condition: stream errors to clients
-- go without <text>, so a second login with the same resource ends the first with "conflict".
module:hook("pre-session-close", function(event)
	local reason = event.reason;
	if type(reason) == "table" and reason.condition and reason.text then
		event.reason = { condition = reason.condition, extra = reason.extra };
	end
end);

-- User search
local search_form = dataforms.new {
	title = "User search";
	instructions = "Fill in the search text and the fields to search.";
	{ name = "FORM_TYPE", type = "hidden", value = "jabber:iq:search" };
	{ name = "search", type = "text-single", label = "Search", required = true };
	{ name = "Username", type = "boolean", label = "Username", value = true };
	{ name = "Name", type = "boolean", label = "Name", value = true };
	{ name = "Email", type = "boolean", label = "Email", value = true };
};

local function nickname(user)
	local vcard = vcards:get(user);
	return vcard and st.deserialize(vcard):get_child_text("NICKNAME") or "";
end

module:hook("iq-get/host/jabber:iq:search:query", function(event)
	event.origin.send(st.reply(event.stanza):query("jabber:iq:search")
		:text_tag("instructions", "Fill in the search text and the fields to search.")
		:add_child(search_form:form()));
	return true;
end);

module:hook("iq-set/host/jabber:iq:search:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local x = stanza.tags[1]:get_child("x", "jabber:x:data");
	local data = x and search_form:data(x);
	if not data or not data.search then
		origin.send(st.error_reply(stanza, "modify", "bad-request"));
		return true;
	end
	local want = data.search:lower():gsub("%*", "");
	local result = st.stanza("x", { xmlns = "jabber:x:data", type = "result" })
		:tag("field", { type = "hidden", var = "FORM_TYPE" }):text_tag("value", "jabber:iq:search"):up()
		:tag("reported");
	for _, f in ipairs { "jid", "Username", "Name", "Email" } do
		result:tag("field", { var = f, label = f, type = f == "jid" and "jid-single" or "text-single" }):up();
	end
	result:up();
	for user in usermanager.users(host) do
		local nick = nickname(user);
		if (data.Username and user:lower():find(want, 1, true)) or (data.Name and nick:lower():find(want, 1, true)) then
			result:tag("item");
			for f, v in pairs { jid = user .. "@" .. host, Username = user, Name = nick, Email = "" } do
				result:tag("field", { var = f }):text_tag("value", v):up();
			end
			result:up();
		end
	end
	origin.send(st.reply(stanza):query("jabber:iq:search"):add_child(result));
	return true;
end);

-- Push
local function push(user, from)
	local me = users:get(user);
	if not me or not me.token or (me.dnd and (me.dnd["*"] or me.dnd[from])) then return; end
	prosody.events.fire_event("syim-push", { alias = me.token, message = host .. ":" .. port });
end

module:hook("message/offline/handle", function(event)
	local stanza = event.stanza;
	push(jid_split(stanza.attr.to) or event.origin.username, jid_bare(stanza.attr.from));
end, 10);

module:hook_global("syim-room-message", function(event)
	for _, member in ipairs(event.members) do
		local node, h = jid_split(member);
		if h == host then push(node, event.room); end
	end
end);

-- No subscription pre-approval (see the top)
module:hook("pre-presence/bare", function(event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.attr.type == "subscribed" and origin.type == "c2s"
			and not rostermanager.is_contact_pending_in(origin.username, origin.host, jid_bare(stanza.attr.to)) then
		return true;
	end
end, 10);
