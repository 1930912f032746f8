#!/usr/bin/env bash
# Builds the stand-ins and the mod, then starts the stand-in server with the mod in run/.
# Type console lines (see README.md) on standard input.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -f stubs/pom.xml install
mvn -q package -DskipTests
HOST="$PWD/stubs/host/target/host-1.0.jar"
CLASSPATH="$HOST:$PWD/target/lobby-systems-1.0.0.jar:$(cat stubs/host/target/classpath.txt)"
mkdir -p run
cd run
exec java -javaagent:"$HOST" -cp "$CLASSPATH" net.fabricmc.loader.impl.launch.Launch
