#!/bin/bash
# Stand-in XMPP server setup: starts Debian's prosody (installed beforehand: apt-get install prosody openssl)
# as im.example:5222 with a new self-signed certificate, and writes the trust store the JVM reads:
#   -Djavax.net.ssl.trustStore=/tmp/jalralor-xmpp/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
# The stand-in web API writes accounts when given -Dstandin.xmpp.accounts=/tmp/jalralor-xmpp/data/im%2eexample/accounts
set -e
work=/tmp/jalralor-xmpp
if [ -f $work/prosody.pid ]; then
	pid=$(cat $work/prosody.pid)
	kill "$pid" 2>/dev/null || true
	while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
fi
rm -rf $work
mkdir -p "$work/data/im%2eexample/accounts"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=im.example -addext subjectAltName=DNS:im.example \
	-keyout $work/im.example.key -out $work/im.example.crt 2>/dev/null
keytool -importcert -noprompt -alias im.example -file $work/im.example.crt \
	-keystore $work/truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
prosody -D --config "$(cd "$(dirname "$0")" && pwd)/prosody.cfg.lua"
for i in $(seq 50); do
	if (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null; then
		echo "prosody: im.example on 127.0.0.1:5222"
		exit 0
	fi
	sleep 0.2
done
echo "prosody did not start; see $work/prosody.log" >&2
exit 1
