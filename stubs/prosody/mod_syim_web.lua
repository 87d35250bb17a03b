-- Stand-in for the app server's web port (p9090, its "sample" plugin servlet), loaded on each
-- domain. Files and codes are real: kept in stubs/run/data. Wire contract, for
-- http://<domain>:9090/plugins/sample/servlet:
--   every call carries action, jid (user or user@domain) and may carry sessionId (the XMPP stream
--   id, Smack's getConnectionID()): the account must be logged in to the XMPP server and, when
--   sessionId is given, it must be that of one of its live sessions. Else 403.
--   GET (query) or POST (multipart/form-data: the same fields, and the file in any file part):
--   action=getRegCode                -> {"regCode":"8 letters"} (an invitation code for registering)
--   action=fileList                  -> {"fileList":[{"id","fileName","fileUrl","fileType" (".ext"),
--                                      "createDate" (ms),"fileSize","creator" (user@domain),
--                                      "fileProperty" (0 shared, 1 private)}]}: own files and shared ones
--   action=changeProperty&fid&property (creator only)   -> {"result":"success"}
--   action=downloadfile&fid          -> the file's bytes (own or shared files)
--   action=deleteFile&fid (creator only)                -> {"result":"success"}
--   POST action=documentFile         -> {"result":"success","fileId":".."} (a new private file)
--   POST action=offlineFile&to=<jid> -> {"result":"success","offlineFile_Id":"..","offlineFile_Name":".."}
--   action=downloadOffline&fid       -> the offline file's bytes (its sender, or its receiver:
--                                      the user or, for a room, any account of the domain)
--   Failures: 400/403/404 with {"result":"fail","reason":".."}.
local json = require "util.json";
local array = require "util.array";
local formdecode = require "util.http".formdecode;
local lfs = require "lfs";
local now = require "util.time".now;

local host = module.host;
local codes = module:open_store("syim_codes");
local store = module:open_store("syim_files");
local syim = module:depends("syim");
local dir = prosody.paths.data .. "/syim_files";
lfs.mkdir(dir);
dir = dir .. "/" .. host;
lfs.mkdir(dir);

local function multipart(body, ctype)
	local fields, delim = {}, "--" .. (ctype:match('boundary="?([^";]+)') or "");
	local pos = body:find(delim, 1, true);
	while pos and body:sub(pos + #delim, pos + #delim + 1) ~= "--" do
		local next_pos = body:find("\r\n" .. delim, pos + #delim, true);
		if not next_pos then break; end
		local part = body:sub(pos + #delim + 2, next_pos - 1);
		local sep = part:find("\r\n\r\n", 1, true) or #part;
		local head, data = part:sub(1, sep - 1), part:sub(sep + 4);
		local filename = head:match('filename="([^"]*)"');
		if filename then
			fields.file, fields.filename = data, filename;
		else
			fields[head:match('name="([^"]*)"') or ""] = data;
		end
		pos = next_pos + 2;
	end
	return fields;
end

-- the account's name when it has a live session (with that stream id, when one is given)
local function logged_in(jid, sid)
	local node, domain = (jid or ""):match("^([^@/]+)@?([^/]*)");
	if not node or (domain ~= "" and domain ~= host) then return nil; end
	local account = prosody.hosts[host].sessions[node];
	for _, session in pairs(account and account.sessions or {}) do
		if not sid or sid == "" or (session.syim_streamids or {})[sid] then return node; end
	end
end

-- Smack keeps the id of the first stream as the session id; remember each one.
module:hook("stream-features", function(event)
	local session = event.origin;
	session.syim_streamids = session.syim_streamids or {};
	session.syim_streamids[session.streamid] = true;
end);

local function read(path)
	local f = io.open(path, "rb");
	if not f then return nil; end
	local data = f:read("a");
	f:close();
	return data;
end

local function write(path, data)
	local f = assert(io.open(path, "wb"));
	f:write(data);
	f:close();
end

local function fail(event, code, reason)
	event.response.status_code = code;
	return json.encode({ result = "fail", reason = reason });
end

local function servlet(event)
	local request, response = event.request, event.response;
	local p = formdecode(request.url.query or "");
	p = type(p) == "table" and p or {};
	local ctype = request.headers.content_type or "";
	if request.method == "POST" and ctype:find("multipart/form-data", 1, true) then
		for k, v in pairs(multipart(request.body or "", ctype)) do p[k] = v; end
	end
	local user = logged_in(p.jid, p.sessionId);
	if not user then return fail(event, 403, "not logged in"); end
	local me = user .. "@" .. host;
	local all = store:get("files") or { next = 1, list = {}, offline = {} };
	local file = p.fid and all.list[p.fid];
	local action = p.action;
	response.headers.content_type = "application/json";

	if action == "getRegCode" then
		local code = syim.new_code();
		codes:set(code, { by = me, at = os.time() });
		return json.encode({ regCode = code });
	elseif action == "fileList" then
		local list = array();
		for id, f in pairs(all.list) do
			if f.creator == me or f.property == 0 then
				list:push({ id = id, fileName = f.name, fileType = f.type, createDate = f.date, fileSize = f.size,
					creator = f.creator, fileProperty = f.property,
					fileUrl = ("http://%s:%s/plugins/sample/servlet?action=downloadfile&fid=%s"):format(host,
						request.headers.host:match(":(%d+)$") or "9090", id) });
			end
		end
		list:sort(function(a, b) return a.createDate > b.createDate; end);
		return json.encode({ fileList = list });
	elseif action == "documentFile" or action == "offlineFile" then
		if not p.file then return fail(event, 400, "no file"); end
		local id = tostring(all.next);
		all.next = all.next + 1;
		local name = p.filename:match("[^/\\]*$");
		local meta = { name = name, type = name:match("%.[^.]*$") or "", size = #p.file, creator = me,
			date = math.floor(now() * 1000), property = 1, to = p.to };
		write(dir .. "/" .. action .. "-" .. id, p.file);
		if action == "documentFile" then
			all.list[id] = meta;
			store:set("files", all);
			return json.encode({ result = "success", fileId = id });
		end
		if not p.to then return fail(event, 400, "no receiver"); end
		all.offline[id] = meta;
		store:set("files", all);
		return json.encode({ result = "success", offlineFile_Id = id, offlineFile_Name = name });
	elseif action == "downloadOffline" then
		local f = p.fid and all.offline[p.fid];
		if not f then return fail(event, 404, "no such file"); end
		local to = f.to:match("^[^/]*");
		if f.creator ~= me and to ~= me and not to:find("@conference." .. host, 1, true) then
			return fail(event, 403, "not yours");
		end
		response.headers.content_type = "application/octet-stream";
		return read(dir .. "/offlineFile-" .. p.fid);
	end

	if not file or (file.creator ~= me and (action ~= "downloadfile" or file.property ~= 0)) then
		return fail(event, file and 403 or 404, file and "not yours" or "no such file");
	end
	if action == "downloadfile" then
		response.headers.content_type = "application/octet-stream";
		return read(dir .. "/documentFile-" .. p.fid);
	elseif action == "changeProperty" then
		file.property = tonumber(p.property) or file.property;
	elseif action == "deleteFile" then
		all.list[p.fid] = nil;
		os.remove(dir .. "/documentFile-" .. p.fid);
	else
		return fail(event, 400, "unknown action");
	end
	store:set("files", all);
	return json.encode({ result = "success" });
end

module:depends("http");
module:provides("http", {
	default_path = "/plugins/sample";
	route = { ["GET /servlet"] = servlet, ["POST /servlet"] = servlet };
});
