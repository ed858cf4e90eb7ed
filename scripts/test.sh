#!/usr/bin/env bash
# Builds the app and runs its tests against the backend stand-in, which it starts on 127.0.0.1
# and stops afterwards. Extra arguments go to Maven (e.g. -Dtest=AudioProbeTest).
set -euo pipefail
cd "$(dirname "$0")/.."
port=${BACKEND_PORT:-3100}
[ -d stubs/server/node_modules ] || (cd stubs/server && npm ci --no-audit --no-fund --loglevel=error)
log=$(mktemp)
PORT=$port node stubs/server/server.js > "$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true; rm -f "$log"' EXIT
for _ in $(seq 100); do grep -q listening "$log" && break; sleep 0.1; done
grep -q listening "$log" || { cat "$log"; exit 1; }
mvn -B -Dserver.url="http://127.0.0.1:$port" "${@:-test}"
