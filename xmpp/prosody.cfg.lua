-- Prosody on loopback for XMPPComspace: plain login and in-band registration, no TLS, no s2s.
-- Started and stopped by xmpp/prosody.sh.
run_as_root = true
pidfile = "/tmp/comspace-prosody/prosody.pid"
data_path = "/tmp/comspace-prosody/data"
log = { info = "/tmp/comspace-prosody/prosody.log" }
certificates = "/tmp/comspace-prosody"

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
legacy_ssl_ports = { }
s2s_ports = { }
http_ports = { }
https_ports = { }
component_ports = { }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
authentication = "internal_plain"

modules_enabled = { "roster", "saslauth", "legacyauth", "register", "disco", "ping", "posix" }
modules_disabled = { "s2s", "offline", "tls" }

VirtualHost "localhost"
