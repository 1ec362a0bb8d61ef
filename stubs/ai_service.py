# Stand-in for the AI answer service of the AI panel (AttachmentTarget, preference ai.url):
# POST /ask with the form fields "question" and "attachment" (repeated) streams back, as
# server-sent events, an answer computed from them. Start: python3 stubs/ai_service.py [port]
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs


def answer(question, attachments):
    lines = sum(len(a.splitlines()) for a in attachments)
    text = f'You asked: "{question.strip()}"\n'
    text += f"I received {len(attachments)} attachment(s) with {lines} line(s) in all.\n"
    tables = [t for a in attachments for t in re.findall(r"CREATE\s+TABLE\s+([\w.]+)", a, re.I)]
    if tables:
        text += "Tables in the attachments: " + ", ".join(tables) + ".\n"
    words = [w.lower() for w in re.findall(r"[A-Za-z_]{4,}", question)]
    shared = sorted({w for w in words if any(w in a.lower() for a in attachments)})
    if shared:
        text += "Words of the question found in the attachments: " + ", ".join(shared) + ".\n"
    return text


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        form = parse_qs(self.rfile.read(length).decode("utf-8"), keep_blank_values=True)
        text = answer(form.get("question", [""])[0], form.get("attachment", []))
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        for chunk in re.findall(r"\S+\s*", text):
            # a chunk's newline is sent as a second, empty data line
            data = "\n".join("data: " + part for part in chunk.split("\n"))
            self.wfile.write((data + "\n\n").encode("utf-8"))
            self.wfile.flush()
            time.sleep(0.02)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
