#!/usr/bin/env bash
# Builds the project and starts the stand-in dedicated server with the mod, working in ./run (see README).
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mkdir -p run && cd run
exec java -cp "../mod/target/classes:$(cat ../mod/target/classpath.txt)" standin.launch.Main "$@"
