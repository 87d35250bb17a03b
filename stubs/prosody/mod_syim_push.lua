-- Stand-in for the push service (JPush's servers): keeps the pushes the XMPP server sends to an
-- alias until the device's push SDK stand-in (stubs/java/cn/jpush/android/api/JPushInterface.java)
-- fetches them. Loaded as Component "push.example"; wire contract:
--   the XMPP stand-in: global event "syim-push" { alias = "..", message = "<domain>:<port>" }
--   the device:  GET http://push.example:9090/push?alias=<alias>
--                -> {"messages":["im.example:5222",...]} (each pending message once, oldest first)
local json = require "util.json";
local array = require "util.array";
local formdecode = require "util.http".formdecode;

local queues = {};

module:hook_global("syim-push", function(event)
	local queue = queues[event.alias] or {};
	queues[event.alias] = queue;
	for _, m in ipairs(queue) do
		if m == event.message then return; end
	end
	queue[#queue + 1] = event.message;
end);

module:depends("http");
module:provides("http", {
	default_path = "/push";
	route = {
		GET = function(event)
			local alias = formdecode(event.request.url.query or "").alias;
			if not alias then return 400; end
			local queue = queues[alias] or {};
			queues[alias] = nil;
			event.response.headers.content_type = "application/json";
			return json.encode({ messages = array(queue) });
		end;
	};
});
