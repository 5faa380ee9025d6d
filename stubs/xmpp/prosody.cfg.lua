-- Stand-in XMPP server setup: Debian's prosody, configured as the app's chat server im.example:5222 (TLS required).
-- Started by stubs/xmpp/start.sh, which makes the certificate and the data dir under /tmp/jalralor-xmpp.
-- Accounts are the stand-in web API's members: it writes their plain account files into data/im%2eexample/accounts/.
local work = "/tmp/jalralor-xmpp"
data_path = work .. "/data"
pidfile = work .. "/prosody.pid"
log = { info = work .. "/prosody.log" }
certificates = work
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "posix" }
modules_disabled = { "s2s" }
c2s_require_encryption = true
authentication = "internal_plain"

VirtualHost "im.example"
	ssl = { certificate = work .. "/im.example.crt", key = work .. "/im.example.key" }
