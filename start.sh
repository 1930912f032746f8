#!/usr/bin/env bash
# Builds the stand-ins and the mod, starts the profile lookup stand-in (on PROFILE_PORT,
# default 25590, answering the names in run/premium-names.txt) and points the mod's auth config
# at it, then starts the stand-in server with the mod and the WorldEdit stand-in in run/.
# Type console lines (see README.md) on standard input.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -f stubs/pom.xml install
mvn -q package -DskipTests
HOST="$PWD/stubs/host/target/host-1.0.jar"
LIBRARIES="$(cat stubs/host/target/classpath.txt)"
mkdir -p run
cd run
[ -f premium-names.txt ] || echo notch > premium-names.txt
java -cp "$HOST:$LIBRARIES" profilelookup.ProfileLookupServer "${PROFILE_PORT:-25590}" premium-names.txt config/lobby/auth/config.json > profiles.log 2>&1 &
PROFILES=$!
trap 'kill $PROFILES 2>/dev/null' EXIT
until grep -q "Profile lookup stand-in on" profiles.log; do
    kill -0 $PROFILES 2>/dev/null || { cat profiles.log; exit 1; }
    sleep 0.1
done
cat profiles.log
java -javaagent:"$HOST" -cp "$HOST:$PWD/../stubs/worldedit/target/worldedit-1.0.jar:$PWD/../target/lobby-systems-1.0.0.jar:$LIBRARIES" net.fabricmc.loader.impl.launch.Launch
