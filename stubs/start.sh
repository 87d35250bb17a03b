#!/usr/bin/env bash
# Starts (start) or stops (stop) the stand-ins for the programs outside the app, all on 127.0.0.1:
# the XMPP server with its web port and the push service (prosody with the config and modules in
# stubs/prosody: ports 5222 and 9090), and the update server (files of stubs/update on port 8080).
# stubs/hosts points the names the app uses at this machine. Data and logs go to stubs/run/,
# made fresh at each start. For tests of the app losing its server, the XMPP server alone hangs
# (xmpp-pause: it answers nothing), goes down (xmpp-stop) and comes back with its data (xmpp-start).
set -euo pipefail
cd "$(dirname "$0")"
stop() {
	for f in run/xmpp.pid run/update.pid; do
		if [ -f "$f" ]; then kill "$(cat "$f")" 2>/dev/null || true; rm -f "$f"; fi
	done
}
xmpp() {
	prosody --config prosody/prosody.cfg.lua -F </dev/null >>run/prosody.out 2>&1 &
	echo $! >run/xmpp.pid
}
wait_port() {
	for _ in $(seq 100); do
		(echo >"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
		sleep 0.1
	done
	echo "stand-in on port $1 did not start (see stubs/run/)" >&2
	return 1
}
case "${1:-}" in
start)
	stop
	rm -rf run && mkdir -p run/data
	xmpp
	python3 -m http.server 8080 --bind 127.0.0.1 --directory update >run/update.log 2>&1 &
	echo $! >run/update.pid
	wait_port 5222 && wait_port 9090 && wait_port 8080 || { stop; exit 1; }
	;;
stop) stop ;;
xmpp-pause) kill -STOP "$(cat run/xmpp.pid)" ;;
xmpp-stop)
	if [ -f run/xmpp.pid ]; then
		pid=$(cat run/xmpp.pid) && rm -f run/xmpp.pid && kill -CONT "$pid" && kill "$pid"
		while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
	fi
	;;
xmpp-start) xmpp && wait_port 5222 ;;
*) echo "usage: $0 start|stop|xmpp-pause|xmpp-stop|xmpp-start" >&2; exit 2 ;;
esac
