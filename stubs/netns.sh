#!/usr/bin/env bash
# Runs the phone stand-in (stubs/phone.py) in a network namespace of its own, reachable from this host over a veth pair.
# The car app refuses loopback and this machine's own addresses, so the "phone" needs an address of another host.
#   stubs/netns.sh up [phone.py args, e.g. --pin 1234]   (as root) prints the phone's address, e.g. 10.87.0.2:8765
#   stubs/netns.sh down
# Env overrides (for a second phone): NS=carphone HOST_ADDR=10.87.0.1 PHONE_ADDR=10.87.0.2 PORT=8765
set -eu
NS=${NS:-carphone}
HOST_ADDR=${HOST_ADDR:-10.87.0.1}
PHONE_ADDR=${PHONE_ADDR:-10.87.0.2}
PORT=${PORT:-8765}
VETH=${VETH:-v-$NS}           # host side; the namespace side is $VETH-p
VETH=${VETH:0:13}
PIDF=/tmp/phone-$NS.pid
LOG=/tmp/phone-$NS.log
HERE=$(cd "$(dirname "$0")" && pwd)
PY=$(python3 -c "import sys; print(sys.executable)")

down() {
  if [ -f "$PIDF" ]; then
    pid=$(cat "$PIDF")
    if grep -qs phone.py "/proc/$pid/cmdline"; then kill "$pid"; fi
    rm -f "$PIDF"
  fi
  ip link del "$VETH" 2>/dev/null || true
  ip netns del "$NS" 2>/dev/null || true
}

case "${1:-}" in
  up)
    shift
    down
    ip netns add "$NS"
    ip link add "$VETH" type veth peer name "$VETH-p"
    ip link set "$VETH-p" netns "$NS"
    ip addr add "$HOST_ADDR/24" dev "$VETH"
    ip link set "$VETH" up
    ip netns exec "$NS" ip addr add "$PHONE_ADDR/24" dev "$VETH-p"
    ip netns exec "$NS" ip link set "$VETH-p" up
    ip netns exec "$NS" ip link set lo up
    ip netns exec "$NS" "$PY" "$HERE/phone.py" --bind "$PHONE_ADDR" --port "$PORT" "$@" </dev/null >"$LOG" 2>&1 &
    echo $! >"$PIDF"
    for _ in $(seq 50); do
      if curl -sf -m 1 "http://$PHONE_ADDR:$PORT/ping" >/dev/null 2>&1; then echo "$PHONE_ADDR:$PORT"; exit 0; fi
      sleep 0.2
    done
    echo "phone stand-in did not answer on $PHONE_ADDR:$PORT (log: $LOG)" >&2; cat "$LOG" >&2; down; exit 1 ;;
  down) down ;;
  *) echo "usage: $0 up [phone.py args] | down" >&2; exit 2 ;;
esac
