#!/usr/bin/env bash
# Stand-in server setup: a hosts file mapping every host the code names to 127.0.0.1, and a
# self-signed certificate for those names (server.p12) with a trust store holding it (trust.p12).
set -euo pipefail
out="$1"; base="$(cd "$(dirname "$0")/../.." && pwd)"
mkdir -p "$out"
dirs=(); for d in src/main/java stubs/java stubs/server/data; do [ -d "$base/$d" ] && dirs+=("$base/$d"); done
hosts="$(grep -rhoE 'https?://[A-Za-z0-9.-]+' "${dirs[@]}" | sed -E 's#https?://##' | sort -u)"
list="localhost $(echo $hosts)"
if [ -f "$out/hosts" ] && [ -f "$out/trust.p12" ] && [ "$(cat "$out/hosts")" = "127.0.0.1 $list" ]; then exit 0; fi
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.crt"
san="$(echo $hosts | sed -E 's/([^ ]+)/dns:\1/g; s/ /,/g'),dns:localhost"
keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stubserver" \
  -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias stubserver -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias stubserver -file "$out/server.crt" -keystore "$out/trust.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "127.0.0.1 $list" > "$out/hosts"
