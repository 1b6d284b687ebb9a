#!/usr/bin/env bash
# Starts the game-server stand-in on 127.0.0.1:5000 (unless something listens there already) and
# opens one client window in MicroEmulator (it needs a display: DISPLAY, e.g. from Xvfb).
# Each window runs as client N, the first N not already running, and keeps its record stores in
# ~/.local/share/chess-midlet/clientN, so they survive a restart.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
cp="target/classes:target/test-classes:$(cat target/classpath.txt)"
if ! ss -Hlun 'sport = :5000' | grep -q .; then
	mkdir -p target
	setsid nohup java -cp "$cp" gameserver.GameServer 5000 > target/gameserver.log 2>&1 < /dev/null &
	sleep 1
fi
n=1
while :; do
	home="$HOME/.local/share/chess-midlet/client$n"
	mkdir -p "$home"
	exec 9>"$home/lock"
	if flock -n 9; then
		break
	fi
	exec 9>&-
	n=$((n + 1))
done
echo "client $n"
exec java -Duser.home="$home" -cp "$cp" org.microemu.app.Main --appclassloader system --propertiesjad Chess.jad control.Chess
