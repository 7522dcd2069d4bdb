#!/usr/bin/env python3
"""Stand-in for the app's update manifest host (the address of the update URL setting).

AppUpdates.latest() fetches one JSON manifest over HTTPS and AppUpdates.parse reads its versionCode,
versionName, sha256, downloadUrl and notes. This server answers GET for the files of one folder over
HTTPS on 127.0.0.1:18443, reading each file anew on every request, so a test may rewrite
manifest.json between two checks.

Usage: server.py FOLDER CERT KEY
"""
import functools
import http.server
import ssl
import sys


class Handler(http.server.SimpleHTTPRequestHandler):
    extensions_map = {".json": "application/json", "": "application/octet-stream"}

    def log_message(self, format, *args):
        sys.stderr.write("update stand-in: " + (format % args) + "\n")


def main():
    folder, cert, key = sys.argv[1:4]
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", 18443), functools.partial(Handler, directory=folder))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
