#!/usr/bin/env bash
# Starts the program: the backend stand-in on 127.0.0.1, then Robolectric starts the app's launcher
# activity from the manifest (StartAppRun) and prints the texts its first screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
exec bash scripts/test.sh -q test -Dtest=StartAppRun -Dsurefire.failIfNoSpecifiedTests=false
