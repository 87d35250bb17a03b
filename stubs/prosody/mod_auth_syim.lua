-- Stand-in for the app server's login: prosody's plain password store with SASL DIGEST-MD5
-- (RFC 2831, qop=auth, realm = the domain), the one mechanism offered, as the server the app was
-- written for offers it. Wire contract: a wrong password fails with <not-authorized/>, an unknown
-- user with <user-notfind/> (Smack 3.2.1 then says "SASL authentication DIGEST-MD5 failed:
-- not-authorized" / "...: user-notfind", the texts XXService compares).
local sasl = require "util.sasl";
local md5 = require "util.hashes".md5;
local random = require "util.random".bytes;
local hex = require "util.hex".to;
local saslprep = require "util.encodings".stringprep.saslprep;
local nodeprep = require "util.encodings".stringprep.nodeprep;

local host = module.host;
local accounts = module:open_store("accounts");

-- "k=v,k2=\"v2\"" -> { k = "v", k2 = "v2" }
local function parse(message)
	local t = {};
	for k, v in message:gmatch('([%w%-]+)="([^"]*)"') do t[k] = v; end
	for k, v in message:gmatch('([%w%-]+)=([^",]+)') do t[k] = t[k] or v; end
	return t;
end

local function digest_md5(self, message)
	if not self.nonce then
		self.nonce = hex(random(16));
		return "challenge", ('realm="%s",nonce="%s",qop="auth",charset=utf-8,algorithm=md5-sess')
			:format(self.realm, self.nonce);
	end
	if self.rspauth_sent then return "success"; end
	local r = parse(message or "");
	if r.nonce ~= self.nonce or not r.username or not r.cnonce or not r.response then
		return "failure", "malformed-request";
	end
	local username = nodeprep(r.username);
	local password = username and self.profile.digest_md5(username);
	if not password then return "failure", "user-notfind"; end
	local a1 = md5(r.username .. ":" .. (r.realm or "") .. ":" .. password) .. ":" .. r.nonce .. ":" .. r.cnonce
		.. (r.authzid and (":" .. r.authzid) or "");
	local function kd(a2)
		return md5(md5(a1, true) .. ":" .. r.nonce .. ":" .. (r.nc or "") .. ":" .. r.cnonce .. ":"
			.. (r.qop or "auth") .. ":" .. md5(a2 .. (r["digest-uri"] or ""), true), true);
	end
	if kd("AUTHENTICATE:") ~= r.response then return "failure", "not-authorized"; end
	if r.authzid and r.authzid ~= r.username and r.authzid ~= r.username .. "@" .. self.realm then
		return "failure", "invalid-authzid";
	end
	self.username, self.rspauth_sent = username, true;
	return "challenge", "rspauth=" .. kd(":");
end
sasl.registerMechanism("DIGEST-MD5", { "digest_md5" }, digest_md5);

local provider = {};

function provider.test_password(username, password)
	local account = accounts:get(username);
	return account and account.password == saslprep(password) or nil, "Invalid username or password";
end

function provider.get_password(username)
	return (accounts:get(username) or {}).password;
end

function provider.set_password(username, password)
	local account = accounts:get(username);
	if not account then return nil, "Account not available."; end
	account.password = saslprep(password);
	return accounts:set(username, account);
end

function provider.user_exists(username)
	return accounts:get(username) and true or nil, "Auth failed. Invalid username";
end

function provider.users()
	return accounts:users();
end

function provider.create_user(username, password)
	return accounts:set(username, { password = saslprep(password) });
end

function provider.delete_user(username)
	return accounts:set(username, nil);
end

function provider.get_sasl_handler()
	return sasl.new(host, { digest_md5 = provider.get_password });
end

module:provides("auth", provider);
