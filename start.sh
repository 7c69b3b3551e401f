#!/usr/bin/env bash
# Starts Music Fest in MicroEmulator's window: first the score server stand-in (stubs/), then the
# game, under Xvfb when no display is set. Extra arguments go to MicroEmulator.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/ScoreServer.java 8642 &
trap 'kill $! 2>/dev/null' EXIT
game=(java -cp "$(cat target/classpath.txt)" org.microemu.app.Main --appclasspath target/classes "$@" Main --propertiesjad musicfest.jad)
if [ -z "$DISPLAY" ]; then
    xvfb-run -a -s "-screen 0 640x480x24" "${game[@]}"
else
    "${game[@]}"
fi
