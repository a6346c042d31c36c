#!/usr/bin/env bash
# The start command: starts the stub server, then runs MainActivity under Robolectric (StartLauncher).
set -euo pipefail
cd "$(dirname "$0")/.."
port=${STUB_PORT:-18080}
mkdir -p target
java stubs/server/StubServer.java "$port" > target/stub-server.log 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 0.2; done
mvn -B -q test -Dtest=StartLauncher -Dsurefire.failIfNoSpecifiedTests=false "$@"
