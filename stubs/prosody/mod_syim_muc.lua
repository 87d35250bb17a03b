-- Stand-in for the app server's group-chat service, the parts prosody's MUC lacks (loaded on each
-- conference.<domain>):
-- * Smack 3.2.1's getOwners()/getAdmins() and grantOwnership()/grantAdmin() send
--   <query xmlns="http://jabber.org/protocol/muc#owner"><item affiliation=".." [jid=".."]/></query>;
--   they are answered as the same muc#admin query would be, in the muc#owner namespace.
-- * In a members-only room whose members see real JIDs, a member may read the moderator list as
--   well as the member list (the app's room settings and @ picker read both, for every member),
--   and may give up its own membership (leaving the room for good).
-- * The room form gets the boolean muc#roomconfig_passwordprotectedroom Smack sets (the password
--   itself stays muc#roomconfig_roomsecret).
-- * A room message tells mod_syim which members are out of the room, for their pushes.
local st = require "util.stanza";
local jid_bare, jid_split = require "util.jid".bare, require "util.jid".split;

local muc = module:depends("muc");
local xmlns_owner, xmlns_admin = "http://jabber.org/protocol/muc#owner", "http://jabber.org/protocol/muc#admin";

local function owner_items(event)
	local origin, stanza = event.origin, event.stanza;
	local item = stanza.tags[1].tags[1];
	if not item or item.name ~= "item" then return; end
	local room = muc.get_room_from_jid(jid_bare(stanza.attr.to));
	if not room then return; end
	local query = st.clone(stanza);
	query.tags[1].attr.xmlns = xmlns_admin;
	local reply_to = setmetatable({ send = function(reply)
		if reply.tags[1] and reply.tags[1].attr.xmlns == xmlns_admin then reply.tags[1].attr.xmlns = xmlns_owner; end
		return origin.send(reply);
	end }, { __index = origin });
	if stanza.attr.type == "get" then
		return room:handle_admin_query_get_command(reply_to, query);
	end
	return room:handle_admin_query_set_command(reply_to, query);
end
module:hook("iq-get/bare/" .. xmlns_owner .. ":query", owner_items, 10);
module:hook("iq-set/bare/" .. xmlns_owner .. ":query", owner_items, 10);

module:hook("iq-get/bare/" .. xmlns_admin .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local item = stanza.tags[1].tags[1];
	if not item or item.name ~= "item" or item.attr.role ~= "moderator" or item.attr.affiliation then return; end
	local room = muc.get_room_from_jid(jid_bare(stanza.attr.to));
	if not room or not room:get_members_only() or room:get_whois() ~= "anyone" then return; end
	local affiliation = room:get_affiliation(stanza.attr.from);
	if affiliation ~= "member" then return; end
	local reply = st.reply(stanza):query(xmlns_admin);
	for occupant_jid, occupant in room:each_occupant() do
		if occupant.role == "moderator" then
			room:build_item_list(occupant, reply, false, select(3, jid_split(occupant_jid)));
		end
	end
	origin.send(reply:up());
	return true;
end, 10);

module:hook("iq-set/bare/" .. xmlns_admin .. ":query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local item = stanza.tags[1].tags[1];
	if not item or item.name ~= "item" or item.attr.affiliation ~= "none" or not item.attr.jid
		or jid_bare(item.attr.jid) ~= jid_bare(stanza.attr.from) then return; end
	local room = muc.get_room_from_jid(jid_bare(stanza.attr.to));
	if not room or room:get_affiliation(stanza.attr.from) ~= "member" then return; end
	room:set_affiliation(true, jid_bare(item.attr.jid), "none", item:get_child_text("reason"));
	origin.send(st.reply(stanza));
	return true;
end, 10);

module:hook("muc-config-form", function(event)
	table.insert(event.form, {
		name = "muc#roomconfig_passwordprotectedroom";
		type = "boolean";
		label = "Password protected";
		value = event.room._data.password ~= nil;
	});
end, 90 - 3);

module:hook("muc-broadcast-message", function(event)
	local room, present, away = event.room, {}, {};
	for _, occupant in room:each_occupant() do present[occupant.bare_jid] = true; end
	for member, affiliation in room:each_affiliation() do
		if affiliation ~= "outcast" and not present[member] then away[#away + 1] = member; end
	end
	prosody.events.fire_event("syim-room-message", { room = room.jid, members = away });
end);
