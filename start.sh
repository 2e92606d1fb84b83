#!/usr/bin/env bash
# Builds the MIDlet suite and opens it in MicroEmulator's window.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:copy -Dartifact=org.microemu:microemulator:2.0.4 -DoutputDirectory=target
java -jar target/microemulator-2.0.4.jar target/mobi.jar
