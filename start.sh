#!/usr/bin/env bash
# Starts the gateway stand-in on 127.0.0.1 (serving the folder given as $1, else an empty one) and
# launches PlaygroundActivity under Robolectric; each line on standard input is one call from the
# page (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
classpath="target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)"
folder="${1:-$(mktemp -d)}"
java -cp target/test-classes gateway.GatewayServer "$folder" >&2 &
gateway=$!
trap 'kill $gateway 2>/dev/null || true' EXIT
sleep 1
java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native -Dro.gateway.host=127.0.0.1 \
  -cp "$classpath" org.junit.runner.JUnitCore com.android.babylonnative.playground.PlaygroundStart
