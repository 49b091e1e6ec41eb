#!/bin/bash
# The app's start: builds if needed, then runs the stand-in service and the stand-in phone (type commands).
set -e
cd "$(dirname "$0")/.."
[ -f target/cp.txt ] && [ -d target/test-classes/phone ] || mvn -q -B test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >&2
exec java --add-opens java.base/java.io=ALL-UNNAMED -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false \
    -cp target/test-classes:target/classes:$(cat target/cp.txt) phone.Start "$@"
