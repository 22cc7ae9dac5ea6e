#!/bin/sh
# Starts the applet in IcedTea-Web's javaws from web/panviewer.jnlp, served on 127.0.0.1:8123.
cd "$(dirname "$0")"
[ -f target/panviewer.jar ] || mvn -B -q package -DskipTests
python3 -m http.server 8123 --bind 127.0.0.1 >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 1
javaws -Xnofork http://127.0.0.1:8123/web/panviewer.jnlp
