#!/usr/bin/env bash
# Starts the app as README.md says: builds it, then runs AppStart (src/start/java) under
# Robolectric with the stand-in server of stubs/; commands come on standard input.
# Options are passed to java, e.g. -Dserver=http://127.0.0.1:5080 to use a server already running.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start-classpath.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.awt.headless=true "$@" \
  -cp "target/test-classes:target/classes:$(cat target/start-classpath.txt)" com.belratec.rjdviewer.start.AppStart
