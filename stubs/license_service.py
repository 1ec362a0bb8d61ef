#!/usr/bin/env python3
"""Stands in for the outside license, account and floating-license services: it ALWAYS refuses.

Every POST (account/login, account/validate, account/license, activation, fls/register) gets
HTTP 403 with a JSON error answer that the registration dialog shows.
Start: python3 stubs/license_service.py [port]   (default port 8711, on 127.0.0.1)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Refuse(BaseHTTPRequestHandler):
    def answer(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.rfile.read(length)
        body = json.dumps({"error": "The license service refused the request (%s): this is a local "
                                    "stand-in that registers nothing." % self.path.strip("/")}).encode()
        self.send_response(403)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_POST = answer
    do_GET = answer

    def log_message(self, fmt, *args):
        sys.stderr.write("license stub: " + (fmt % args) + "\n")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8711
    ThreadingHTTPServer(("127.0.0.1", port), Refuse).serve_forever()
