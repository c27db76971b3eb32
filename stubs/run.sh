#!/usr/bin/env bash
# Runs GXtestRunner on an execution file (default stubs/execution.json) against the stand-in application:
# builds if needed, serves stubs/web on 127.0.0.1:8090, runs the tests (in Xvfb when there is no display) and stops the server.
set -u
cd "$(dirname "$0")/.."
if [ ! -f target/gxtest.jar ] || [ -n "$(find pom.xml src/main stubs/java -newer target/gxtest.jar -print -quit)" ]; then
    mvn -q -DskipTests package || exit 1
fi
java -cp "target/gxtest.jar:target/lib/*" gxdemo.WebServer 8090 stubs/web &
server=$!
trap 'kill $server; wait $server' EXIT
sleep 1
if [ -z "${DISPLAY:-}" ]; then
    xvfb-run -a java -jar target/gxtest.jar "${1:-stubs/execution.json}"
else
    java -jar target/gxtest.jar "${1:-stubs/execution.json}"
fi
