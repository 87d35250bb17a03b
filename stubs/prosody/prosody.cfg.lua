-- Stand-in for the app's XMPP server (Openfire with its plugins), its web port and the push service:
-- Debian's prosody with the modules in this folder (each says what it adds). stubs/start.sh runs it
-- in the foreground from stubs/, which data_path and log are relative to; its data lives in
-- stubs/run/ (not committed, made fresh at each start). prosody then works in its data folder, so
-- the module path is relative to that.
run_as_root = true
data_path = "run/data"
plugin_paths = { "../../prosody" }
certificates = "../run"
log = { info = "run/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
http_ports = { 9090 }
http_interfaces = { "127.0.0.1" }
https_ports = { }
http_max_content_size = 16 * 1024 * 1024

modules_enabled = {
	"roster"; "saslauth"; "register"; "vcard"; "private"; "ping"; "version"; "disco";
	"offline"; "syim"; "syim_web";
}
modules_disabled = { "s2s"; "tls" }

authentication = "syim"
allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
disable_sasl_mechanisms = { }
max_history_messages = 50

-- The servers the app names (ChooseServiceActicity's public server, SettingFragment's test
-- server, BookFragment's server with user search) and one more for tests; stubs/hosts points each
-- name at this machine.
for _, host in ipairs { "openfire.chat-host.example", "im.example", "chat.example", "openfire.im-server.example" } do
	VirtualHost (host)
	Component ("conference." .. host) "muc"
		modules_enabled = { "syim_muc" }
		restrict_room_creation = false
end

-- The push service's stand-in (see mod_syim_push.lua).
Component "push.example" "syim_push"
