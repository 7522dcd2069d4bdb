#!/usr/bin/env bash
# Starts the gateway stand-in (sign-in and billing, see gateway.py) on http://127.0.0.1:18080 in the
# background and returns once it listens. Its accounts are kept in $STUBS_DIR/gateway-accounts.json.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
dir=${STUBS_DIR:-$here/../../target/stubs}
mkdir -p "$dir"
port=${GATEWAY_PORT:-18080}
listening() { python3 -c "import socket,sys; s=socket.socket(); s.settimeout(1); sys.exit(s.connect_ex(('127.0.0.1', $port)))"; }
if listening; then exit 0; fi
GATEWAY_STATE="$dir/gateway-accounts.json" nohup python3 "$here/gateway.py" >"$dir/gateway.log" 2>&1 &
echo $! > "$dir/gateway.pid"
for _ in $(seq 1 50); do listening && exit 0; sleep 0.1; done
echo "gateway stand-in did not start; see $dir/gateway.log" >&2
exit 1
