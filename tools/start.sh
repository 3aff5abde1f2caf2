#!/usr/bin/env bash
# The start: builds the project and runs start/start/RfidServiceStart under Robolectric, which
# binds RfidService and drives it against the stand-in sled, printing each answer ("[start]" lines).
set -euo pipefail
bash "$(dirname "$0")/test.sh" -q -Dtest=RfidServiceStart 2>&1 | grep -E '^\[start\]|ERROR|FAIL'
