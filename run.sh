#!/usr/bin/env bash
# Starts the game from the built suite in MicroEmulator's window (240x320), with the billing
# stand-in (stubs/BillingStub.java) on this machine as the WAP proxy of the activation dialog.
# Without a display it starts Xvfb on :9 first.
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/fighter-1.0.0.jar ] || mvn -q -B package -DskipTests
[ -f target/classpath.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
if [ -z "${DISPLAY:-}" ]; then
  Xvfb :9 -screen 0 800x600x24 & export DISPLAY=:9; sleep 1
fi
# No sound card: the sound device's stand-in (stubs/asound-null.conf) plays nothing.
[ -e /dev/snd ] || export ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:"$PWD"/stubs/asound-null.conf
PORT="${PROXY_PORT:-18080}"
java stubs/BillingStub.java "$PORT" & STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
java -Dwap.proxy=127.0.0.1:"$PORT" -cp "$(cat target/classpath.txt)" org.microemu.app.Main \
  --resizableDevice 240 320 target/fighter-1.0.0.jar
