#!/usr/bin/env bash
# Starts stubs/cloudhttps.py (the HTTPS front of the Baidu and 123pan stand-ins) on 127.0.0.1:443
# unless it already listens, and returns once it does. Env: STUBS_DIR, STUB_CERT, STUB_KEY (stubs/start.sh).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
: "${STUBS_DIR:?run through stubs/start.sh}"
pidfile="$STUBS_DIR/cloudhttps.pid"
listening() { python3 -c 'import socket,sys; s=socket.socket(); s.settimeout(1); sys.exit(s.connect_ex(("127.0.0.1", 443)))'; }
if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null && listening; then exit 0; fi
if listening; then echo "cloudhttps: port 443 is already served by another instance; leaving it" >&2; exit 0; fi
nohup python3 "$here/cloudhttps.py" 443 "$STUB_CERT" "$STUB_KEY" > "$STUBS_DIR/cloudhttps.log" 2>&1 &
echo $! > "$pidfile"
for _ in $(seq 50); do listening && exit 0; sleep 0.1; done
echo "cloudhttps: not listening on 443, see $STUBS_DIR/cloudhttps.log" >&2
exit 1
