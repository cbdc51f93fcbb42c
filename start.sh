#!/usr/bin/env bash
# Starts the app under Robolectric against the backend stand-in and reads requests from standard
# input (a line is typed and sent; "say TEXT" is spoken). Usage: ./start.sh [replies-file] < input
set -euo pipefail
cd "$(dirname "$0")"
replies=()
[ $# -gt 0 ] && replies=(-Dreplies="$(realpath "$1")")
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/test-classpath.txt >&2 < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false "${replies[@]}" \
    -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.pelledor.baiyimei.AppStart
