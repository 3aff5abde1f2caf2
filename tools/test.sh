#!/usr/bin/env bash
# Builds the project and runs all its tests (extra arguments go to Maven, e.g. -Dtest=SomeTest).
# localbroadcastmanager and androidx.test:monitor come only as aar files, which Maven puts on no
# classpath: the first call fetches them, their classes.jar is taken out, and the pom names those.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B dependency:copy@aar
for lib in localbroadcastmanager monitor; do
    (cd target/aar && jar xf "$lib.aar" classes.jar && mv classes.jar "$lib.jar")
done
mvn -B test "$@"
