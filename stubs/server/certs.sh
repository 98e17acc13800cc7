#!/usr/bin/env bash
# Stand-in server setup: a hosts file mapping every host the code names to a loopback address, and a
# self-signed certificate for those names (server.p12) with a trust store holding it (trust.p12).
# The address (127.x.y.z, from the output folder's path) differs between checkouts, so that test
# runs of several checkouts on one machine each reach their own server on port 443.
set -euo pipefail
out="$1"; base="$(cd "$(dirname "$0")/../.." && pwd)"
mkdir -p "$out"
dirs=(); for d in src/main/java stubs/java stubs/server/data; do [ -d "$base/$d" ] && dirs+=("$base/$d"); done
hosts="$(grep -rhoE 'https?://[A-Za-z0-9.-]+' "${dirs[@]}" | sed -E 's#https?://##' | sort -u)"
list="$(echo $hosts)"
h="$(printf %s "$out" | cksum | cut -d' ' -f1)"
addr="127.$(( (h >> 16) & 255 )).$(( (h >> 8) & 255 )).$(( (h & 253) + 1 ))"
if [ -f "$out/hosts" ] && [ -f "$out/trust.p12" ] && [ "$(head -1 "$out/hosts")" = "$addr $list" ]; then exit 0; fi
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.crt"
san="$(echo $hosts | sed -E 's/([^ ]+)/dns:\1/g; s/ /,/g')"
keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stubserver" \
  -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias stubserver -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias stubserver -file "$out/server.crt" -keystore "$out/trust.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
printf '%s\n127.0.0.1 localhost\n' "$addr $list" > "$out/hosts"
