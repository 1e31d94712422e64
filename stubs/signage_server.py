#!/usr/bin/env python3
"""Stand-in for the signage server, to try the app here: python3 stubs/signage_server.py PORT FOLDER
GET /PATH serves FOLDER/PATH (what download() fetches); POST .../screens/ID/screenshots stores the
multipart part "file" (what screenshot() sends) as FOLDER/screenshot-ID.jpg. Both want a Bearer token."""
import email.parser, email.policy, functools, os, re, sys
from http.server import HTTPServer, SimpleHTTPRequestHandler


class Handler(SimpleHTTPRequestHandler):
    def authorized(self):
        if self.headers.get("Authorization", "").startswith("Bearer "):
            return True
        self.send_error(401)
        return False

    def do_GET(self):
        if self.authorized():
            super().do_GET()

    def do_POST(self):
        match = re.search(r"/screens/([^/]+)/screenshots$", self.path)
        if not self.authorized():
            return
        if not match:
            return self.send_error(404)
        body = self.rfile.read(int(self.headers["Content-Length"]))
        head = b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n"
        for part in email.parser.BytesParser(policy=email.policy.default).parsebytes(head + body).iter_parts():
            if part.get_param("name", header="content-disposition") == "file":
                with open(os.path.join(self.directory, "screenshot-%s.jpg" % match.group(1)), "wb") as out:
                    out.write(part.get_payload(decode=True))
                self.send_response(201)
                return self.end_headers()
        self.send_error(400)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), functools.partial(Handler, directory=sys.argv[2])).serve_forever()
