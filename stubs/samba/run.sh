#!/usr/bin/env bash
# Stand-in for a user's SMB share: Debian's Samba (smbd) under a private config in $STUBS_DIR/samba
# (not the system one) on 127.0.0.1:445, sharing a copy of stubs/comics as "comics" to the user
# "reader" (password "reader-pass"; mapped to the Unix account nobody). Returns once it listens.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
: "${STUBS_DIR:?run through stubs/start.sh}"
dir="$STUBS_DIR/samba"
if [ -f "$dir/run/smbd.pid" ] && kill -0 "$(cat "$dir/run/smbd.pid")" 2>/dev/null; then
  kill "$(cat "$dir/run/smbd.pid")"; sleep 1
fi
if python3 -c 'import socket,sys; s=socket.socket(); s.settimeout(1); sys.exit(s.connect_ex(("127.0.0.1", 445)))'; then
  echo "$(basename "$here"): port 445 is already served by another instance; leaving it" >&2; exit 0
fi
rm -rf "$dir"; mkdir -p "$dir"/{run,lock,state,cache,private,ncalrpc,share}
cp -r "$here/../comics/." "$dir/share/"
chmod -R a+rX "$dir/share"
echo "nobody = reader" > "$dir/users.map"
cat > "$dir/smb.conf" <<CONF
[global]
  server role = standalone server
  interfaces = 127.0.0.1
  bind interfaces only = yes
  smb ports = 445
  disable netbios = yes
  server min protocol = SMB2_02
  private dir = $dir/private
  lock directory = $dir/lock
  state directory = $dir/state
  cache directory = $dir/cache
  pid directory = $dir/run
  ncalrpc dir = $dir/ncalrpc
  log file = $dir/log.%m
  passdb backend = tdbsam:$dir/private/passdb.tdb
  username map = $dir/users.map
  map to guest = never
  load printers = no
  printing = bsd
  printcap name = /dev/null
  disable spoolss = yes
[comics]
  path = $dir/share
  read only = yes
  valid users = nobody
CONF
printf 'reader-pass\nreader-pass\n' | smbpasswd -c "$dir/smb.conf" -s -a nobody >/dev/null
smbd -D -s "$dir/smb.conf"
listening() { python3 -c 'import socket,sys; s=socket.socket(); s.settimeout(1); sys.exit(s.connect_ex(("127.0.0.1", 445)))'; }
for _ in $(seq 50); do listening && exit 0; sleep 0.1; done
echo "samba: smbd is not listening, see $dir/log.smbd" >&2
exit 1
