#!/usr/bin/env bash
# Starts the app: the stubs/ stand-in for the outside servers, then MainActivity under Robolectric (the host
# here) through AppLauncher, which prints the URL loaded and whether the splash is hidden.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/serve.sh >/dev/null 2>&1 &
trap 'kill $!' EXIT
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.webshell.app.AppLauncher
