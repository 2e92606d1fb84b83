#!/usr/bin/env bash
# Builds the MIDlet suite, starts the picture server stand-in (stubs/) and opens the suite in
# MicroEmulator's window.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:copy -Dartifact=org.microemu:microemulator:2.0.4 -DoutputDirectory=target
java stubs/PictureServer.java src/main/resources/system.properties &
server=$!
trap 'kill $server' EXIT
java -jar target/microemulator-2.0.4.jar target/mobi.jar
