#!/usr/bin/env bash
# The start command: builds the app and its tests, then hosts the app under Robolectric
# (src/test/java/com/torvitec/application/AppHost.kt) with the stand-in server; the web page's part
# comes from standard input, and what the app sends back goes to standard output.
# Usage: build/start.sh [build dir] < lines   (the README lists the lines)
set -euo pipefail
cd "$(dirname "$0")/.."
target=$(realpath -m "${1:-target}")
mvn -B -q test-compile dependency:build-classpath -Dbuild.dir="$target" \
    -Dmdep.outputFile="$target/host-classpath.txt" -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path="$target/native" \
    -cp "$target/test-config:$target/test-classes:$target/classes:$(cat "$target/host-classpath.txt")" \
    com.torvitec.application.AppHost
