#!/usr/bin/env bash
# Starts or stops the stand-in for the app's servers (stubs/*.java; no real service, see StandIn.java).
#   stubs/run.sh [start]   compile into $STANDIN_DIR/classes, start in the background, wait until it listens
#   stubs/run.sh stop      stop the instance started from this folder (pid file)
#   stubs/run.sh status
# Settings (env): STANDIN_PORT (18080), STANDIN_DIR (stubs/.run; outside target/, so mvn clean keeps it), STANDIN_NOTICE_TOKEN
# (stand-in-admin-token), STANDIN_STORE_PASS (standin-pass), STANDIN_DOWN / STANDIN_DEGRADED (host lists), STANDIN_SEED.
# On start it writes $STANDIN_DIR/env (one JVM -D setting per line) and $STANDIN_DIR/jvm.args (the same on one line).
set -euo pipefail
root="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
dir="${STANDIN_DIR:-$root/stubs/.run}"
case "$dir" in /*) ;; *) dir="$root/$dir" ;; esac
export STANDIN_DIR="$dir"
pidfile="$dir/standin.pid"

running() { [[ -f "$pidfile" ]] && kill -0 "$(cat "$pidfile")" 2>/dev/null; }

case "${1:-start}" in
  stop)
    if running; then
      pid="$(cat "$pidfile")"
      kill "$pid"
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
      echo "stand-in stopped (pid $pid)"
    else
      echo "stand-in not running"
    fi
    rm -f "$pidfile"
    ;;
  status)
    if running; then echo "stand-in running (pid $(cat "$pidfile"))"; cat "$dir/env"; else echo "stand-in not running"; exit 1; fi
    ;;
  start)
    if running; then echo "stand-in already running (pid $(cat "$pidfile"))"; cat "$dir/env"; exit 0; fi
    mkdir -p "$dir/classes"
    javac -encoding UTF-8 -d "$dir/classes" "$root"/stubs/*.java
    rm -f "$dir/env"
    nohup java -Dfile.encoding=UTF-8 -cp "$dir/classes" StandIn > "$dir/standin.log" 2>&1 &
    echo $! > "$pidfile"
    for _ in $(seq 300); do
      [[ -s "$dir/env" ]] && break
      if ! running; then echo "stand-in failed to start:"; cat "$dir/standin.log"; exit 1; fi
      sleep 0.1
    done
    [[ -s "$dir/env" ]] || { echo "stand-in did not start in time"; cat "$dir/standin.log"; exit 1; }
    head -n 1 "$dir/standin.log"
    echo "JVM settings ($dir/env):"
    cat "$dir/env"
    ;;
  *)
    echo "usage: $0 [start|stop|status]" >&2
    exit 2
    ;;
esac
