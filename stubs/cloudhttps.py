#!/usr/bin/env python3
"""Stand-in HTTPS front for the cloud drive providers (Baidu netdisk and 123pan).

Both providers answer on port 443 at their own host names, which the test JVM maps to 127.0.0.1
through its hosts file, so one listener serves them all and hands each request to the provider
whose host list (stubs/<name>/hosts.txt) names the Host header. Provider modules: stubs/baidu/baidu.py
and stubs/pan123/pan123.py, both serving the folder stubs/comics.
Usage: cloudhttps.py PORT CERT KEY
"""
import importlib.util
import os
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
PROVIDERS = []
for name in ("baidu", "pan123"):
    path = os.path.join(HERE, name, name + ".py")
    spec = importlib.util.spec_from_file_location(name, path)
    module = importlib.util.module_from_spec(spec)
    spec.loader.exec_module(module)
    with open(os.path.join(HERE, name, "hosts.txt")) as f:
        hosts = {line.split("#")[0].strip() for line in f if line.split("#")[0].strip()}
    PROVIDERS.append((hosts, module.Provider(os.path.join(HERE, "comics"))))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def dispatch(self):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        for hosts, provider in PROVIDERS:
            if host in hosts:
                return provider.handle(self, host)
        self.reply(404, b'{"error":"unknown host"}')

    do_GET = do_POST = do_HEAD = dispatch

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""

    def reply(self, status, body=b"", headers=None, content_type="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_VERBOSE"):
            sys.stderr.write("cloud-https: " + fmt % args + "\n")


def main():
    port, cert, key = int(sys.argv[1]), sys.argv[2], sys.argv[3]
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
