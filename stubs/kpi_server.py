"""Stand-in for the KPI server, which can't be had here: a small working replacement.

Start: python3 stubs/kpi_server.py PORT
It listens on 127.0.0.1:PORT, takes the POSTed form field `data`, parses its JSON and keeps the
rows under its `data` array, printing each one. It answers {"errorCode":"0"} when it kept them,
and a non-zero errorCode when the body holds no `data` array.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

rows = []


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        try:
            data = json.loads(parse_qs(body)["data"][0])["data"]
            if not isinstance(data, list):
                raise TypeError
        except (KeyError, ValueError, TypeError):
            answer = {"errorCode": "1", "message": "no data array"}
        else:
            for row in data:
                rows.append(row)
                print("kept row", len(rows), json.dumps(row), flush=True)
            answer = {"errorCode": "0"}
        out = json.dumps(answer).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
