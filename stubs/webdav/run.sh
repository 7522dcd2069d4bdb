#!/usr/bin/env bash
# Stand-in for a user's WebDAV service: Debian's apache2 with mod_dav under a private config in
# $STUBS_DIR/webdav (not the system one), serving a copy of stubs/comics at /dav on
# http://127.0.0.1:18081 and https://127.0.0.1:18444 (certificate $STUB_CERT), with Basic
# authentication for the user "reader" (password "reader-pass"). Returns once both ports listen.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
: "${STUBS_DIR:?run through stubs/start.sh}" "${STUB_CERT:?}" "${STUB_KEY:?}"
dir="$STUBS_DIR/webdav"
if [ -f "$dir/run/apache2.pid" ] && kill -0 "$(cat "$dir/run/apache2.pid")" 2>/dev/null; then
  kill "$(cat "$dir/run/apache2.pid")"; sleep 1
fi
if python3 -c 'import socket,sys; s=socket.socket(); s.settimeout(1); sys.exit(s.connect_ex(("127.0.0.1", 18081)))'; then
  echo "$(basename "$here"): port 18081 is already served by another instance; leaving it" >&2; exit 0
fi
rm -rf "$dir"; mkdir -p "$dir/run" "$dir/lock" "$dir/root"
cp -r "$here/../comics/." "$dir/root/"
htpasswd -cbB "$dir/htpasswd" reader reader-pass 2>/dev/null
user=www-data; id "$user" >/dev/null 2>&1 || user=nobody
group=$(id -gn "$user")
chown -R "$user:$group" "$dir/lock" "$dir/root"
chmod -R a+rX "$dir"
modules=/usr/lib/apache2/modules
cat > "$dir/httpd.conf" <<CONF
ServerRoot "$dir"
ServerName 127.0.0.1
DefaultRuntimeDir "$dir/run"
PidFile "$dir/run/apache2.pid"
Mutex file:$dir/lock default
ErrorLog "$dir/error.log"
LogLevel warn
User $user
Group $group
LoadModule mpm_event_module $modules/mod_mpm_event.so
LoadModule authz_core_module $modules/mod_authz_core.so
LoadModule authz_user_module $modules/mod_authz_user.so
LoadModule authn_core_module $modules/mod_authn_core.so
LoadModule authn_file_module $modules/mod_authn_file.so
LoadModule auth_basic_module $modules/mod_auth_basic.so
LoadModule alias_module $modules/mod_alias.so
LoadModule mime_module $modules/mod_mime.so
LoadModule dav_module $modules/mod_dav.so
LoadModule dav_fs_module $modules/mod_dav_fs.so
LoadModule socache_shmcb_module $modules/mod_socache_shmcb.so
LoadModule ssl_module $modules/mod_ssl.so
TypesConfig /etc/mime.types
Listen 127.0.0.1:18081
Listen 127.0.0.1:18444 https
SSLSessionCache shmcb:$dir/run/ssl_scache(512000)
DavLockDB "$dir/lock/DavLock"
DocumentRoot "$dir/root"
Alias /dav "$dir/root"
<Directory "$dir/root">
  Require all denied
</Directory>
<Location /dav>
  Dav On
  AuthType Basic
  AuthName "WebDAV"
  AuthUserFile "$dir/htpasswd"
  Require valid-user
</Location>
<VirtualHost 127.0.0.1:18444>
  SSLEngine on
  SSLCertificateFile "$STUB_CERT"
  SSLCertificateKeyFile "$STUB_KEY"
</VirtualHost>
CONF
/usr/sbin/apache2 -f "$dir/httpd.conf" -k start
listening() { python3 -c 'import socket,sys; s=socket.socket(); s.settimeout(1); sys.exit(s.connect_ex(("127.0.0.1", int(sys.argv[1]))))' "$1"; }
for _ in $(seq 50); do listening 18081 && listening 18444 && exit 0; sleep 0.1; done
echo "webdav: apache2 is not listening, see $dir/error.log" >&2
exit 1
