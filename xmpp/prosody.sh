#!/usr/bin/env bash
# Starts (start) or stops (stop) the loopback Prosody that XMPPComspace's tests use.
set -eu
cfg="$(cd "$(dirname "$0")" && pwd)/prosody.cfg.lua"
dir=/tmp/comspace-prosody
case "${1:-}" in
start)
	mkdir -p "$dir/data"
	prosody --config "$cfg" -F > "$dir/console.log" 2>&1 &
	echo $! > "$dir/run.pid"
	for i in $(seq 50); do
		(echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
		sleep 0.1
	done
	echo "prosody did not start:"; cat "$dir/console.log"; exit 1;;
stop)
	[ -f "$dir/run.pid" ] && kill "$(cat "$dir/run.pid")" 2>/dev/null; rm -f "$dir/run.pid";;
*)
	echo "usage: $0 start|stop"; exit 2;;
esac
