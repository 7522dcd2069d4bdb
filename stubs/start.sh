#!/usr/bin/env bash
# Starts every stand-in under stubs/ on this machine (127.0.0.1) and prepares what the JVM needs to
# reach them: target/stubs/ gets a CA and a server certificate for localhost, 127.0.0.1 and each
# host name in stubs/*/hosts.txt, a trust store holding the CA (truststore.p12, password changeit)
# and a hosts file mapping those names to 127.0.0.1 (for -Djdk.net.hosts.file).
# Each stubs/<name>/run.sh starts its server in the background and returns once it listens.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out="$root/target/stubs"
mkdir -p "$out"
names=$(cat "$root"/stubs/*/hosts.txt 2>/dev/null | sed 's/#.*//' | awk 'NF' | sort -u || true)
{
  echo "127.0.0.1 localhost"
  for name in $names; do echo "127.0.0.1 $name"; done
} > "$out/hosts.new"
# The hosts file is replaced only when the names change, so certificates that running stand-ins hold stay.
if cmp -s "$out/hosts.new" "$out/hosts"; then rm "$out/hosts.new"; else mv "$out/hosts.new" "$out/hosts"; fi
if [ ! -f "$out/server.pem" ] || [ "$out/hosts" -nt "$out/server.pem" ]; then
  san="DNS:localhost,IP:127.0.0.1"
  for name in $names; do san="$san,DNS:$name"; done
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=stand-in CA" \
    -keyout "$out/ca.key" -out "$out/ca.pem" -addext "basicConstraints=critical,CA:TRUE" \
    -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -subj "/CN=localhost" -keyout "$out/server.key" -out "$out/server.csr" 2>/dev/null
  printf 'subjectAltName=%s\nextendedKeyUsage=serverAuth\nbasicConstraints=CA:FALSE\n' "$san" > "$out/server.ext"
  openssl x509 -req -in "$out/server.csr" -CA "$out/ca.pem" -CAkey "$out/ca.key" -CAcreateserial \
    -days 3650 -extfile "$out/server.ext" -out "$out/server.pem" 2>/dev/null
  rm -f "$out/truststore.p12"
  keytool -importcert -noprompt -alias stand-in-ca -file "$out/ca.pem" -keystore "$out/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null
fi
export STUBS_DIR="$out" STUB_CERT="$out/server.pem" STUB_KEY="$out/server.key"
for run in "$root"/stubs/*/run.sh; do
  [ -f "$run" ] || continue
  echo "starting $(basename "$(dirname "$run")")"
  bash "$run"
done
