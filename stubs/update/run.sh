#!/usr/bin/env bash
# Starts the update manifest stand-in (server.py) in the background on https://127.0.0.1:18443,
# serving $STUBS_DIR/update/ (seeded with manifest.json, a release newer than the build), and
# returns once it listens. Env from stubs/start.sh: STUBS_DIR, STUB_CERT, STUB_KEY.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
: "${STUBS_DIR:?run through stubs/start.sh}"
folder="$STUBS_DIR/update"
mkdir -p "$folder"
cp "$here/manifest.json" "$folder/manifest.json"
# A server this script started earlier is stopped by its own id before the new one starts.
if [ -f "$STUBS_DIR/update.pid" ]; then
  kill "$(cat "$STUBS_DIR/update.pid")" 2>/dev/null || true
  rm -f "$STUBS_DIR/update.pid"
  sleep 0.5
fi
nohup python3 "$here/server.py" "$folder" "${STUB_CERT:-$STUBS_DIR/server.pem}" "${STUB_KEY:-$STUBS_DIR/server.key}" \
  >"$STUBS_DIR/update.log" 2>&1 &
echo $! >"$STUBS_DIR/update.pid"
for _ in $(seq 1 100); do
  if (exec 3<>/dev/tcp/127.0.0.1/18443) 2>/dev/null; then exit 0; fi
  sleep 0.1
done
echo "update stand-in did not start; see $STUBS_DIR/update.log" >&2
exit 1
