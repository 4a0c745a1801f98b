#!/usr/bin/env python3
"""Stands in for the Loc server, which can't be had here: a small working replacement written from
the app's net/Api.kt and net/ models. Python 3 standard library only; state lives in memory.

Accounts and bearer tokens, analysed items with their photos, chat history, visibility, history,
gallery, items, photos, deletion, and the app's latest version with its APK download are real.
Identifying a place needs a vision model that can't be had: /api/analyze and /api/chat answer with
plain stand-in texts computed from the request (the photo's size, the GPS sent, the message), never a
fixed place.

  python3 stubs/loc_server.py --port 8080 [--version 1.1 --version-code 2 --apk path/to.apk]
"""
import argparse, base64, binascii, json, re, secrets, threading, uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
USERS = {}    # email -> password
TOKENS = {}   # token -> email
ITEMS = {}    # id -> {"owner", "date", "public", "result", "photo", "messages"}
ARGS = None


class ApiError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def summary(item_id, item):
    """A HistoryItem: what the lists show of an item."""
    r = item["result"]
    return {"id": item_id, "date": item["date"], "public": item["public"], "name": r["name"],
            "city": r["city"], "country": r["country"], "confidence": r["confidence"],
            "coordinates": r["coordinates"]}


def full_result(item_id, item):
    return dict(item["result"], id=item_id, date=item["date"], public=item["public"])


def analyze(email, body):
    try:
        photo = base64.b64decode(body.get("image") or "", validate=True)
    except (binascii.Error, ValueError):
        raise ApiError(400, "The image is not valid base64")
    if not photo:
        raise ApiError(400, "No image")
    gps = body.get("gps")
    coords, where = None, "no GPS position"
    if isinstance(gps, dict) and "lat" in gps and "lon" in gps:
        coords = {"lat": float(gps["lat"]), "lon": float(gps["lon"])}
        where = f"near {coords['lat']:.4f}, {coords['lon']:.4f}"
        if gps.get("accuracy") is not None:
            where += f" (±{float(gps['accuracy']):.0f} m)"
    result = {
        "name": f"Photo {where}", "type": "unknown", "city": None, "country": None,
        "coordinates": coords, "confidence": "low",
        "description": f"No vision model runs here: this answer only restates the request, "
                       f"a {len(photo)}-byte {body.get('mediaType', 'image')} photo, {where}.",
        "details": "", "geocoded": False,
    }
    item_id = uuid.uuid4().hex[:12]
    item = {"owner": email, "date": datetime.now(timezone.utc).isoformat(timespec="seconds"),
            "public": False, "result": result, "photo": photo, "messages": []}
    ITEMS[item_id] = item
    return full_result(item_id, item)


def chat(email, body):
    item = own_item(email, body.get("id"))
    message = str(body.get("message", "")).strip()
    if not message:
        raise ApiError(400, "Empty message")
    name = item["result"]["name"] or "this place"
    photo = "with the photo" if body.get("withPhoto") else "without the photo"
    renamed = re.match(r"(?i)^this is (.+?)\.?$", message)
    response = {"text": f'About "{name}" ({photo}), you said: "{message}". '
                        f"No model runs here, so this reply only repeats it."}
    if renamed:
        item["result"]["name"] = renamed.group(1)
        response = {"text": f'Noted: this is {renamed.group(1)}.', "locUpdate": {"name": renamed.group(1)}}
    item["messages"] += [{"role": "user", "content": message},
                         {"role": "assistant", "content": response["text"]}]
    return response


def visible_item(email, item_id):
    item = ITEMS.get(item_id)
    if item is None or (item["owner"] != email and not item["public"]):
        raise ApiError(404, "Item not found")
    return item


def own_item(email, item_id):
    item = ITEMS.get(item_id)
    if item is None or item["owner"] != email:
        raise ApiError(404, "Item not found")
    return item


def route(method, path, email, body):
    """The JSON answer to an authorised call, or bytes for a photo."""
    if (method, path) == ("POST", "/api/logout"):
        for token in [t for t, e in TOKENS.items() if e == email]:
            del TOKENS[token]
        return {}
    if (method, path) == ("POST", "/api/analyze"):
        return analyze(email, body)
    if (method, path) == ("POST", "/api/chat"):
        return chat(email, body)
    if (method, path) == ("GET", "/api/history"):
        mine = [(i, it) for i, it in ITEMS.items() if it["owner"] == email]
        return {"items": [summary(i, it) for i, it in sorted(mine, key=lambda p: p[1]["date"], reverse=True)]}
    if (method, path) == ("GET", "/api/gallery"):
        public = [(i, it) for i, it in ITEMS.items() if it["public"]]
        return {"items": [summary(i, it) for i, it in sorted(public, key=lambda p: p[1]["date"], reverse=True)]}
    if (method, path) == ("GET", "/api/app/latest"):
        return {"version": ARGS.version, "versionCode": ARGS.version_code, "releaseNotes": ARGS.notes}
    m = re.fullmatch(r"/api/(item|photo)/([^/]+)(/visibility)?", path)
    if m and m.group(1) == "photo" and method == "GET" and not m.group(3):
        return visible_item(email, m.group(2))["photo"]
    if m and m.group(1) == "item":
        item_id = m.group(2)
        if m.group(3) and method == "POST":
            own_item(email, item_id)["public"] = bool(body.get("public"))
            return {}
        if not m.group(3) and method == "GET":
            item = visible_item(email, item_id)
            return {"id": item_id, "date": item["date"], "public": item["public"],
                    "own": item["owner"] == email, "result": full_result(item_id, item),
                    "messages": item["messages"]}
        if not m.group(3) and method == "DELETE":
            own_item(email, item_id)
            del ITEMS[item_id]
            return {}
    raise ApiError(404, "Not found")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self): self.handle_call("GET")
    def do_POST(self): self.handle_call("POST")
    def do_DELETE(self): self.handle_call("DELETE")

    def handle_call(self, method):
        path = self.path.split("?")[0].rstrip("/")
        try:
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            try:
                body = json.loads(raw) if raw else {}
            except ValueError:
                raise ApiError(400, "Body is not JSON")
            with LOCK:
                answer = self.answer(method, path, body)
        except ApiError as e:
            return self.send(e.code, {"error": str(e)})
        if isinstance(answer, bytes):
            kind = "application/vnd.android.package-archive" if path.startswith("/api/app/") else "image/jpeg"
            return self.send(200, answer, kind)
        self.send(200, answer)

    def answer(self, method, path, body):
        if method == "POST" and path in ("/api/register", "/api/login"):
            email, password = str(body.get("email", "")).strip(), str(body.get("password", ""))
            if path == "/api/register":
                if not email or not password:
                    raise ApiError(400, "Email and password are required")
                if email in USERS:
                    raise ApiError(409, "Email already registered")
                USERS[email] = password
            elif USERS.get(email) != password:
                raise ApiError(401, "Invalid email or password")
            token = secrets.token_hex(16)
            TOKENS[token] = email
            return {"token": token, "email": email}
        m = re.fullmatch(r"/api/app/download/([^/]+)", path)
        if method == "GET" and m:
            if not ARGS.apk or m.group(1) != ARGS.version:
                raise ApiError(404, "No such version")
            with open(ARGS.apk, "rb") as f:
                return f.read()
        auth = self.headers.get("Authorization", "")
        email = TOKENS.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
        if email is None:
            raise ApiError(401, "Unauthorized")
        return route(method, path, email, body)

    def send(self, code, answer, kind="application/json"):
        data = answer if isinstance(answer, bytes) else json.dumps(answer).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    global ARGS
    p = argparse.ArgumentParser(description="Stand-in for the Loc server")
    p.add_argument("--port", type=int, default=8080)
    p.add_argument("--version", default="1.0", help="latest app version offered")
    p.add_argument("--version-code", type=int, default=1, help="above the app's versionCode (1) offers an update")
    p.add_argument("--notes", default="", help="release notes of that version")
    p.add_argument("--apk", help="the APK file that /api/app/download/VERSION serves")
    ARGS = p.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    print(f"Loc stand-in server on http://127.0.0.1:{ARGS.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
