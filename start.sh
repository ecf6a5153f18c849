#!/usr/bin/env bash
# The start command (see README): builds what is missing, then runs the app under Robolectric and
# feeds it the bridge actions read from standard input. Java options may be given as arguments,
# for example -DuploadLogsUrl=http://localhost:8089/v1.2/Logs/Upload.
# "./start.sh server PORT DATA [PASSWORD]" starts the stand-in project server and logs service.
set -e
cd "$(dirname "$0")"
[ -d node_modules/cordova-android ] || npm ci --silent
mvn -q -B -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
classpath="target/test-classes:target/classes:$(cat target/classpath.txt)"
if [ "${1:-}" = server ]; then
    shift
    exec java -cp "$classpath" stubs.ProjectServer "$@"
fi
exec java -Drobolectric.usePreinstrumentedJars=false "$@" \
    -cp "$classpath" stubs.AppConsole
