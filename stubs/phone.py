#!/usr/bin/env python3
"""Stand-in for the phone app (another program, not part of this project) that the car screen app talks to.

The car app (PhoneLink, port 8765) reads and changes the phone's state over HTTP/JSON. This server answers every
path the car app calls, from ONE mutable state that those calls change (see stubs/README.md for the table).
Audio, tiles, photos and screen frames are generated here. Python 3 standard library only.

    python3 stubs/phone.py [--port 8765] [--bind 0.0.0.0] [--pin 1234] [-v]

With --pin (or ctl.pin) every path except GET /ping, the music stream, the map tiles and the stand-in's own /_ paths\nneeds header X-Pin. POST /_reset puts the first state back.
Own control paths: POST /_set {json} deep-merges into the state; GET /_state returns all of it (records, counters).
The car app refuses loopback and this machine's own addresses: run it in a network namespace (stubs/netns.sh).
"""
import argparse, array, colorsys, copy, io, json, math, struct, sys, threading, time, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

KEEP = 50  # stored reports/logs/commands/touches: the last KEEP of each
PLAYLIST = [{"stream": "/music/stream?i=%d" % i, "title": t, "artist": a, "album": "Stand-in Tones", "durationMs": 20000}
            for i, (t, a) in enumerate([("First Tone", "Sine A"), ("Second Tone", "Sine B"), ("Third Tone", "Sine C")])]
ROUTE = [[round(51.5007 + 0.0012 * k, 6), round(-0.1246 + 0.0009 * k * k / 4, 6)] for k in range(12)]
LAYOUTS = {"both", "map", "music", "obd", "clock", "photos", "dash", "cycle", "mirror"}


def now_ms():
    return int(time.time() * 1000)


def route_m(pts):
    d = 0.0
    for (a, b), (c, e) in zip(pts, pts[1:]):
        d += 6371000 * math.hypot(math.radians(c - a), math.radians(e - b) * math.cos(math.radians(a)))
    return d


S = {  # public part = what GET /state shows (minus ctl/seen/count)
    "layout": "both", "light": False, "cycleInterval": 10, "mirror": True, "phoneAudio": False, "alarm": 0,
    "steadyMileage": False, "mileage": 0, "mileageVisibility": 10, "mileageColour": 0, "minMileage": 0, "mileageSize": 70,
    "music": {"muted": False, "ducked": False, "volume": 100, "even": False, "output": "car", "epoch": 1, "playing": True,
              "positionMs": 0, "radio": False, "hasPrev": True, "hasNext": True, "index": 0, "item": dict(PLAYLIST[0])},
    "phoneSound": {"on": False, "app": "Phone", "title": "Stand-in tone", "artist": ""},
    "engine": {"on": False, "rpm": 900, "car": 0},
    "nav": {"hasLocation": True, "lat": ROUTE[0][0], "lon": ROUTE[0][1], "speedKmh": 0.0, "bearing": 0.0, "night": False,
            "destination": {"lat": ROUTE[-1][0], "lon": ROUTE[-1][1], "name": "Stand-in Street"}, "hasRoute": True,
            "navigating": False, "routeVersion": 1, "rerouteSeq": 0, "rerouteResult": "", "rerouting": False,
            "arrived": False, "routeDistanceM": round(route_m(ROUTE)), "routeDurationS": round(route_m(ROUTE) / 13.9),
            "voice": True},
    "obd": {"adapter": True, "status": "connected", "label": "OBD stand-in", "beep": True, "tiles": [
        {"id": "0D", "name": "Speed", "unit": "km/h", "value": 0, "decimals": 0, "colour": 0, "breached": False},
        {"id": "05", "name": "Coolant", "unit": "°C", "value": 88, "decimals": 0, "colour": 0, "breached": False},
        {"id": "KMPL", "name": "Economy", "unit": "km/l", "value": 14.2, "decimals": 1, "colour": 0, "breached": False}]},
    "photos": {"count": 3, "version": 1, "interval": 8},
    "phone": {"tz": "Europe/London", "battery": 80, "charging": False, "network": "Wi-Fi", "signal": 3, "wifiLevel": 4},
    "notice": {"call": "idle", "message": None},
    "tiles": [{"title": "Home"}, {"title": "Work"}, {"title": "Radio"}],
    "bye": False,
    # the stand-in's own settings (not in /state)
    "ctl": {"updateVersion": 156, "mirrorOn": False, "mirrorW": 0, "mirrorH": 0, "mirrorError": "", "screenW": 360,
            "screenH": 640, "audioSeconds": 6, "rerouteResult": "new", "route": ROUTE, "playlist": PLAYLIST,
            "browse": [{"id": "yt|abc123|Stand-in Video One", "title": "Stand-in Video One"},
                       {"id": "yt|def456|Stand-in Video Two", "title": "Stand-in Video Two"},
                       {"id": "web|xyz|Skipped by the car", "title": "Not a video"}]},
    # what the car sent (last KEEP each)
    "seen": {"cmds": [], "reports": [], "logs": [], "touches": [], "mirrorAsks": [], "layouts": [], "carByes": 0,
             "lastPlayed": None, "lastTile": None, "byeSaid": 0},
    # served counters: per path, and payload counts
    "count": {"paths": {}, "refused": 0, "tiles": 0, "frames": 0, "audioBytes": 0, "streamBytes": 0, "photos": 0,
              "apk": 0},
}
PRIVATE = ("ctl", "seen", "count")
FIRST = json.dumps(S)  # POST /_reset puts this back
LOCK = threading.RLock()
POS_AT = [time.time()]  # wall time at which music.positionMs was last set
PIN, VERBOSE = None, False


def merge(dst, src):
    for k, v in src.items():
        if isinstance(v, dict) and isinstance(dst.get(k), dict):
            merge(dst[k], v)
        else:
            dst[k] = v


def keep(lst, item):
    lst.append(item)
    del lst[:-KEEP]


def position():
    m = S["music"]
    pos = m["positionMs"]
    if m["playing"]:
        pos += int((time.time() - POS_AT[0]) * 1000)
    return min(pos, (m.get("item") or {}).get("durationMs", pos) or pos)


def set_position(ms):
    S["music"]["positionMs"] = max(0, int(ms))
    POS_AT[0] = time.time()


def select(i):
    pl = S["ctl"]["playlist"]
    m = S["music"]
    m["index"] = i % len(pl)
    m["item"] = dict(pl[m["index"]])
    m["epoch"] += 1
    set_position(0)


def public_state():
    st = {k: copy.deepcopy(v) for k, v in S.items() if k not in PRIVATE}
    st["music"]["positionMs"] = position()
    st["phone"]["now"] = now_ms()
    if S["bye"]:  # said once
        S["bye"] = False
        S["seen"]["byeSaid"] += 1
    return st


def route_changed():
    n, d = S["nav"], route_m(S["ctl"]["route"])
    n.update(routeVersion=n["routeVersion"] + 1, hasRoute=bool(S["ctl"]["route"]), routeDistanceM=round(d),
             routeDurationS=round(d / 13.9))


def bearing(a, b):
    return math.degrees(math.atan2(math.radians(b[1] - a[1]) * math.cos(math.radians(a[0])), math.radians(b[0] - a[0])))


def first_step(pts):
    """The step at the route's first bend: its side by the change of bearing there; "arrive" for a route of two points."""
    leg = round(route_m(pts[:2]))
    if len(pts) == 2:
        return {"type": "arrive", "distanceM": leg, "cue": "Arrive at " + S["nav"]["destination"]["name"]}
    turn = (bearing(pts[1], pts[2]) - bearing(pts[0], pts[1]) + 180) % 360 - 180
    side = "straight" if abs(turn) < 10 else "right" if turn > 0 else "left"
    return {"type": "turn", "modifier": side, "distanceM": leg, "cue": "Go straight" if side == "straight" else "Turn " + side}


def nav_start():
    n, pts = S["nav"], S["ctl"]["route"]
    if not n["hasRoute"] or len(pts) < 2:
        return 409, "no route to start"
    dist = route_m(pts)
    n.update(navigating=True, arrived=False, remainingM=round(dist), remainingS=round(dist / 13.9),
             etaMillis=now_ms() + int(dist / 13.9 * 1000),
             step=first_step(pts),
             announce={"id": "start-%d" % n["routeVersion"], "text": "Starting route to " + n["destination"]["name"]})
    return 200, {"ok": True}


def nav_reroute():
    n = S["nav"]
    if not n["hasRoute"]:
        return 409, "no route to reroute"
    n["rerouteSeq"] += 1
    n["rerouteResult"] = S["ctl"]["rerouteResult"]
    if n["rerouteResult"] == "new":
        S["ctl"]["route"] = [[round(a + 0.0003, 6), round(b - 0.0003, 6)] for a, b in S["ctl"]["route"]]
        route_changed()
    return 200, {"ok": True}


def command(body):
    a = body.get("action")
    m = S["music"]
    keep(S["seen"]["cmds"], body)
    if a in ("pause", "resume"):
        set_position(position())
        m["playing"] = a == "resume"
    elif a in ("next", "prev"):
        select(m["index"] + (1 if a == "next" else -1))
    elif a in ("mute", "unmute"):
        m["muted"] = a == "mute"
    elif a == "seek":
        set_position(body.get("positionMs", 0))
        m["epoch"] += 1
    elif a == "volume":
        m["volume"] = max(0, min(100, int(body.get("value", 100))))
    elif a == "voice":
        S["nav"]["voice"] = bool(body.get("value", True))
    elif a == "play":
        S["seen"]["lastPlayed"] = body.get("id")
        return 200, {"note": "Playing " + str(body.get("id", "")).split("|")[-1]}
    elif a == "tile":
        v = body.get("value")
        if not isinstance(v, int) or not 0 <= v < len(S["tiles"]):
            return 400, "no such tile"
        S["seen"]["lastTile"] = v
        return 200, {"note": "Opened " + S["tiles"][v].get("title", "")}
    else:
        return 400, "unknown action %r" % a
    return 200, {"ok": True}


def post(path, body):
    n, c = S["nav"], S["ctl"]
    if path == "/_down":
        return 200, {"ok": True}
    if path == "/_reset":
        S.clear()
        S.update(json.loads(FIRST))
        set_position(0)
        return 200, {"ok": True}
    if path == "/_set":
        set_position(position())  # freeze the running position; a patched positionMs then counts from now
        merge(S, body)
        if "index" in body.get("music", {}):
            select(S["music"]["index"])
        if "route" in body.get("ctl", {}):
            route_changed()
        return 200, {"ok": True}
    if path == "/cmd":
        return command(body)
    if path == "/layout":
        if body.get("layout") not in LAYOUTS:
            return 400, "unknown layout"
        S["layout"] = body["layout"]
        keep(S["seen"]["layouts"], body["layout"])
    elif path == "/report":
        keep(S["seen"]["reports"], body)
        if body.get("ended") and body.get("epoch") == S["music"]["epoch"]:
            select(S["music"]["index"] + 1)  # the song ended on the car: the phone moves on
    elif path == "/log":
        keep(S["seen"]["logs"], body)
    elif path == "/bye":
        S["seen"]["carByes"] += 1
    elif path == "/nav/start":
        return nav_start()
    elif path == "/nav/clear":
        c["route"] = []
        n["navigating"] = False
        route_changed()
        for k in ("step", "etaMillis", "remainingM", "remainingS", "announce"):
            n.pop(k, None)
    elif path == "/nav/stop":
        n["navigating"] = False
        for k in ("step", "etaMillis", "remainingM", "remainingS"):
            n.pop(k, None)
    elif path == "/nav/reroute":
        return nav_reroute()
    elif path == "/mirror":
        keep(S["seen"]["mirrorAsks"], body)
        c.update(mirrorOn=bool(body.get("on")), mirrorW=body.get("w", 0), mirrorH=body.get("h", 0))
        if c["mirrorError"]:
            return 200, {"ok": False, "error": c["mirrorError"]}
    elif path == "/mirror/touch":
        keep(S["seen"]["touches"], body.get("points", []))
        if c["mirrorError"] or not S["mirror"]:
            return 200, {"ok": False, "error": c["mirrorError"] or "phone is not mirroring"}
    else:
        return 404, "no such path"
    return 200, {"ok": True}


# ---- generated media ----
def png(w, h, row):
    """PNG (RGB) of w x h; row(y) gives w*3 bytes."""
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    raw = b"".join(b"\x00" + row(y) for y in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 1)) + chunk(b"IEND", b""))


def rgb(h, s, v):
    return bytes(int(x * 255) for x in colorsys.hsv_to_rgb(h % 1.0, s, v))


def frame_png(n):
    w, h = S["ctl"]["screenW"], S["ctl"]["screenH"]
    bands = [rgb(b / 8 + n / 60, 0.6, 0.9) * w for b in range(8)]
    bar, line, white = bytes([20, 20, 20]) * w, (n * 8) % h, b"\xff" * (3 * w)
    return png(w, h, lambda y: bar if y < 24 else white if abs(y - line) < 3 else bands[y * 8 // h])


def tile_png(night, z, x, y):
    bg = bytes([30, 34, 44]) if night else bytes([238, 232, 220])
    if (x + y) % 2:
        bg = bytes(max(0, v - 12) for v in bg)
    grid, road = bytes([90, 90, 100]) if night else bytes([200, 196, 186]), bytes([230, 190, 60])
    plain = (grid + bg * 63) * 4
    rows = {0: grid * 256, 1: road * 256}
    return png(256, 256, lambda r: rows[0] if r % 64 == 0 else rows[1] if abs(r - 128) < 4 else plain)


def photo_png(i, w):
    w = max(16, min(2000, w))
    h = w * 3 // 4
    return png(w, h, lambda y: rgb(i * 0.19, 0.7, 0.3 + 0.7 * y / h) * w)


_WAV = {}


def wav(i):
    if i not in _WAV:
        rate, secs, f = 8000, 20, 330 + 110 * i
        a = array.array("h", (int(8000 * math.sin(2 * math.pi * f * t / rate)) for t in range(rate * secs)))
        if sys.byteorder == "big":
            a.byteswap()
        d = a.tobytes()
        _WAV[i] = (b"RIFF" + struct.pack("<I", 36 + len(d)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16)
                   + b"data" + struct.pack("<I", len(d)) + d)
    return _WAV[i]


def tone_second():
    a = array.array("h")
    for t in range(44100):
        a.extend((int(6000 * math.sin(2 * math.pi * 440 * t / 44100)), int(6000 * math.sin(2 * math.pi * 660 * t / 44100))))
    if sys.byteorder == "big":
        a.byteswap()
    return a.tobytes()


TONE = tone_second()


def apk():
    b = io.BytesIO()
    with zipfile.ZipFile(b, "w") as z:
        z.writestr("AndroidManifest.xml", "stand-in update, version %d\n" % S["ctl"]["updateVersion"])
        z.writestr("classes.dex", b"dex\n035\0")
    return b.getvalue()


class Handler(BaseHTTPRequestHandler):
    server_version = "PhoneStandIn/1"

    def log_message(self, fmt, *args):
        if VERBOSE:
            sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))

    def send(self, code, body, ctype=None, extra=()):
        if isinstance(body, (dict, list)):
            body, ctype = json.dumps(body).encode(), ctype or "application/json"
        elif isinstance(body, str):
            body, ctype = body.encode(), ctype or "text/plain; charset=utf-8"
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def begin(self):
        u = urlsplit(self.path)
        self.p, self.q = u.path, {k: v[0] for k, v in parse_qs(u.query).items()}
        with LOCK:
            cp, k = S["count"]["paths"], "/tiles" if self.p.startswith("/tiles/") else self.p
            cp[k] = cp.get(k, 0) + 1
        pin = S["ctl"].get("pin") or PIN  # /_set {"ctl":{"pin":"1234"}} sets one while running
        if pin and self.p != "/ping" and not self.p.startswith(("/_", "/music/stream", "/tiles/")) and self.headers.get("X-Pin") != pin:
            with LOCK:
                S["count"]["refused"] += 1
            self.send(401, "wrong PIN" if self.headers.get("X-Pin") else "PIN required (header X-Pin)")
            return False
        return True

    def do_POST(self):
        if not self.begin():
            return
        try:
            n = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(n) or b"{}")
            if not isinstance(body, dict):
                raise ValueError("not an object")
        except ValueError as e:
            return self.send(400, "bad JSON: %s" % e)
        try:
            with LOCK:
                code, reply = post(self.p, body)
        except (ValueError, TypeError, KeyError, AttributeError) as e:
            code, reply = 400, "bad request: %s" % e
        self.send(code, reply)
        if self.p == "/_down":  # the phone's server stops for body.seconds: connections are refused meanwhile
            threading.Thread(target=down, args=(float(body.get("seconds", 5)),), daemon=True).start()

    def do_GET(self):
        if self.begin():
            try:
                self.get()
            except (ValueError, KeyError, TypeError) as e:
                self.send(400, "bad request: %s" % e)

    def get(self):
        p, q, c = self.p, self.q, S["count"]
        if p == "/ping":
            return self.send(200, {"app": "kalaamscar"})
        if p in ("/state", "/_state"):
            if p == "/state" and S["ctl"].get("stallMs"):
                time.sleep(S["ctl"]["stallMs"] / 1000)  # ctl.stallMs: a phone that stops answering
            with LOCK:
                st = json.dumps(public_state() if p == "/state" else dict(S, music=dict(S["music"], positionMs=position())))
            return self.send(200, st, "application/json")
        if p == "/update":
            return self.send(200, {"version": S["ctl"]["updateVersion"]})
        if p == "/update/apk":
            with LOCK:
                c["apk"] += 1
            return self.send(200, apk(), "application/vnd.android.package-archive")
        if p == "/nav/route":
            return self.send(200, {"version": S["nav"]["routeVersion"], "points": S["ctl"]["route"]})
        if p == "/engine":
            return self.send(200, {"on": S["engine"]["on"], "rpm": S["engine"]["rpm"]})
        if p == "/browse":
            return self.send(200, S["ctl"]["browse"] if q.get("parent") == "youtube" else [])
        if p == "/photos/img":
            i, w = int(q.get("i", 0)), int(q.get("w", 640))
            if not 0 <= i < S["photos"]["count"]:
                return self.send(404, "no such photo")
            with LOCK:
                c["photos"] += 1
            return self.send(200, photo_png(i, w), "image/png")
        if p.startswith("/tiles/") and p.endswith(".png"):
            parts = p[:-4].split("/")[2:]
            try:
                z, x, y = (int(v) for v in parts[-3:])
            except ValueError:
                return self.send(404, "bad tile path")
            night = parts[0] == "night2"
            with LOCK:
                c["tiles"] += 1
            return self.send(200, tile_png(night, z, x, y), "image/png")
        if p == "/mirror/frame":
            ctl = S["ctl"]
            if ctl["mirrorError"] or not S["mirror"] or not ctl["mirrorOn"]:
                return self.send(409, ctl["mirrorError"] or "phone is not sending its screen (POST /mirror {\"on\":true} first)")
            with LOCK:
                c["frames"] += 1
                n = c["frames"]
            return self.send(200, frame_png(n), "image/png")
        if p == "/music/stream":
            return self.stream(wav(int(q.get("i", 0)) % 16))
        if p == "/phone/audio":
            return self.phone_audio()
        self.send(404, "no such path")

    def stream(self, data):
        rng, size = self.headers.get("Range", ""), len(data)
        start, end = 0, size - 1
        if rng.startswith("bytes="):
            a, _, b = rng[6:].split(",")[0].partition("-")
            start, end = (int(a), min(int(b), size - 1) if b else size - 1) if a else (max(0, size - int(b)), size - 1)
            if start >= size or start > end:
                return self.send(416, "bad range", extra=[("Content-Range", "bytes */%d" % size)])
        part = data[start:end + 1]
        if self.command == "GET":
            with LOCK:
                S["count"]["streamBytes"] += len(part)
        extra = [("Accept-Ranges", "bytes")] + ([("Content-Range", "bytes %d-%d/%d" % (start, end, size))] if rng else [])
        self.send(206 if rng else 200, part, "audio/wav", extra)

    def phone_audio(self):
        if not S["phoneSound"]["on"]:
            return self.send(409, "phone sound is off")
        self.send_response(200)
        self.send_header("Content-Type", "audio/L16; rate=44100; channels=2")
        self.send_header("Connection", "close")
        self.end_headers()
        t0, sent, chunk = time.time(), 0, len(TONE) // 10  # 0.1 s chunks
        try:
            while S["phoneSound"]["on"] and sent < S["ctl"]["audioSeconds"] * len(TONE):
                off = sent % len(TONE)
                self.wfile.write(TONE[off:off + chunk])
                sent += chunk
                with LOCK:
                    S["count"]["audioBytes"] += chunk
                ahead = sent / len(TONE) - (time.time() - t0)
                if ahead > 0.3:
                    time.sleep(ahead - 0.3)
        except OSError:
            pass  # the car hung up


def down(seconds):
    SRV[0].shutdown()
    SRV[0].server_close()
    time.sleep(seconds)
    SRV[0] = ThreadingHTTPServer(SRV[0].server_address, Handler)
    SRV[0].daemon_threads = True


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--bind", default="0.0.0.0")
    ap.add_argument("--pin", default=None, help="require header X-Pin with this value")
    ap.add_argument("-v", action="store_true", help="log every request to stderr")
    a = ap.parse_args()
    PIN, VERBOSE = a.pin or None, a.v
    srv = ThreadingHTTPServer((a.bind, a.port), Handler)
    srv.daemon_threads = True
    SRV = [srv]
    print("phone stand-in on %s:%d%s" % (a.bind, a.port, " (PIN set)" if PIN else ""), flush=True)
    try:
        while True:  # /_down swaps in a new server after its pause
            srv = SRV[0]
            srv.serve_forever()
            while SRV[0] is srv:
                time.sleep(0.1)
    except KeyboardInterrupt:
        pass
