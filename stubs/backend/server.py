#!/usr/bin/env python3
"""Stands in for the VPN provider's backend, which cannot be reached from here.

A small HTTP server (Python standard library only) that answers the calls TokenRepository makes:
GET /api/servers, POST /api/token/status, /api/token/verify and /api/token/redeem. Servers and
tokens come from data.json beside this file; redeemed devices are kept in memory.
Usage: python3 stubs/backend/server.py [--host 127.0.0.1] [--port 8080] [--data FILE]
"""
import argparse
import datetime
import json
import os
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PLACEHOLDER = "REPLACE_WITH_PRIVATE_KEY"


class BadRequest(Exception):
    pass


class Backend:
    def __init__(self, data):
        self.servers = data["servers"]
        self.tokens = data["tokens"]
        self.lock = threading.Lock()

    def status_of(self, token):
        entry = self.tokens.get(token)
        if entry is None:
            return "not_found"
        if datetime.date.fromisoformat(entry["expires_at"]) < datetime.date.today():
            return "expired"
        if entry["used_bytes"] >= entry["total_bytes"]:
            return "used_up"
        return "redeemed" if entry.get("device") else "active"

    def token_status(self, body):
        token = required(body, "token")
        entry = self.tokens.get(token, {})
        total, used = entry.get("total_bytes", 0), entry.get("used_bytes", 0)
        return {"total_bytes": total, "used_bytes": used, "remaining_bytes": max(total - used, 0),
                "status": self.status_of(token), "expires_at": entry.get("expires_at")}

    def refusal(self, token):
        return {"not_found": "Token not found.", "expired": "Token has expired.",
                "used_up": "Token data quota is used up."}.get(self.status_of(token))

    def verify(self, body):
        token, public_key = required(body, "token"), required(body, "public_key")
        target = str(body.get("target_server") or "").strip()
        reason = self.refusal(token)
        server = next((s for s in self.servers if not target or s["hostname"] == target), None)
        if reason is None and server is None:
            reason = "Unknown server %s." % target
        if reason:
            return {"valid": False, "reason": reason}
        entry = self.tokens[token]
        dns = entry["pi_hole_dns"] if entry.get("pi_hole_enabled") else entry["dns"]
        lines = ["[Interface]", "PrivateKey = " + PLACEHOLDER, "Address = " + entry["address"], "DNS = " + dns,
                 "", "[Peer]", "PublicKey = " + server["public_key"], "Endpoint = " + server["endpoint"],
                 "AllowedIPs = 0.0.0.0/0, ::/0"]
        if "persistent_keepalive" in entry:
            lines.append("PersistentKeepalive = %d" % entry["persistent_keepalive"])
        rules = {"allowed_ips": entry["address"],
                 "device_config": {"configs": [{"config": "\n".join(lines), "allowed_ips": entry["address"]}]}}
        for key in ("pi_hole_enabled", "pi_hole_dns", "persistent_keepalive"):
            if key in entry:
                rules[key] = entry[key]
        return {"valid": True, "rules": rules}

    def redeem(self, body):
        token, public_key = required(body, "token"), required(body, "public_key")
        allowed_ips = required(body, "allowed_ips")
        reason = self.refusal(token)
        if reason:
            raise BadRequest(reason)
        entry = self.tokens[token]
        if allowed_ips != entry["address"]:
            raise BadRequest("allowed_ips does not match the token.")
        entry["device"] = {"public_key": public_key, "claimed_by": body.get("claimed_by"),
                           "device_label": body.get("device_label"),
                           "redeemed_at": datetime.datetime.now(datetime.timezone.utc).isoformat()}
        return {"redeemed": True, "token": token, "public_key": public_key, "allowed_ips": allowed_ips}


def required(body, key):
    value = body.get(key)
    if not isinstance(value, str) or not value.strip():
        raise BadRequest("Missing %s." % key)
    return value.strip()


def make_handler(backend):
    routes = {"/api/token/status": backend.token_status, "/api/token/verify": backend.verify,
              "/api/token/redeem": backend.redeem}

    class Handler(BaseHTTPRequestHandler):
        def answer(self, code, payload):
            data = json.dumps(payload).encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            if self.path == "/api/servers":
                self.answer(200, {"servers": backend.servers})
            else:
                self.answer(404, {"error": "Not found: " + self.path})

        def do_POST(self):
            route = routes.get(self.path)
            if route is None:
                return self.answer(404, {"error": "Not found: " + self.path})
            try:
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"null")
                if not isinstance(body, dict):
                    raise BadRequest("The body must be a JSON object.")
                with backend.lock:
                    self.answer(200, route(body))
            except (BadRequest, ValueError) as error:
                self.answer(400, {"error": str(error)})

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = parser.parse_args()
    with open(args.data) as f:
        backend = Backend(json.load(f))
    server = ThreadingHTTPServer((args.host, args.port), make_handler(backend))
    print("Backend replacement on http://%s:%d" % (args.host, args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
