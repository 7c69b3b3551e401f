#!/usr/bin/env bash
# Starts Music Fest in MicroEmulator's window: first the score server stand-in (stubs/), unless one
# already answers on its port, then the game, under Xvfb when no display is set. The stand-in keeps
# running after the game, so that the next start syncs with the same tables. Extra arguments go to
# MicroEmulator.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
if ! (exec 3<>/dev/tcp/127.0.0.1/8642) 2>/dev/null; then
    java stubs/ScoreServer.java 8642 &
fi
game=(java -cp "$(cat target/classpath.txt)" org.microemu.app.Main --appclasspath target/classes "$@" Main --propertiesjad musicfest.jad)
if [ -z "$DISPLAY" ]; then
    xvfb-run -a -s "-screen 0 640x480x24" "${game[@]}"
else
    "${game[@]}"
fi
