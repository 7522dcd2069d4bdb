"""Stand-in for 123pan's open platform (authorization page at yun.123pan.com, API at
open-api.123pan.com, downloads at download.123pan.com), serving the files under stubs/comics.

Endpoints the app calls: /auth (redirects to redirect_uri with code and state; the optional query
parameter `account` picks the user), POST /api/v1/oauth2/access_token (authorization_code and
refresh_token grants), /api/v1/user/info, /api/v2/file/list (paged by lastFileId, at most PAGE
entries a page, -1 on the last), /api/v1/file/download_info and the download (Range, ETag = MD5).
"""
import json
import os
import secrets
import sys
import threading
import time
from urllib.parse import parse_qs, urlencode, urlparse

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
from common import Tree, send_file  # noqa: E402

USERS = {"alice": (1815000001, "alice123"), "bob": (1815000002, "bob123")}
PAGE = int(os.environ.get("STUB_PAGE", "2"))


class Provider:
    def __init__(self, root):
        self.tree = Tree(root, 10001)
        self.codes, self.tokens, self.refresh, self.links = {}, {}, {}, {}
        self.lock = threading.Lock()

    def handle(self, h, host):
        url = urlparse(h.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if host == "yun.123pan.com" and url.path == "/auth":
            return self.authorize(h, query)
        if host == "download.123pan.com":
            return self.download(h, url.path)
        if h.headers.get("Platform") != "open_platform":
            return self.json(h, {"code": 403, "message": "platform required"})
        if url.path == "/api/v1/oauth2/access_token" and h.command == "POST":
            form = {k: v[0] for k, v in parse_qs(h.body().decode()).items()}
            return self.token(h, form)
        auth = h.headers.get("Authorization", "")
        account = self.account(auth[7:] if auth.startswith("Bearer ") else "")
        if account is None:
            return self.json(h, {"code": 401, "message": "token invalid"})
        if url.path == "/api/v1/user/info":
            uid, name = USERS[account]
            return self.json(h, {"code": 0, "message": "ok", "data": {"uid": uid, "nickname": name}})
        if url.path == "/api/v2/file/list":
            return self.list(h, query)
        if url.path == "/api/v1/file/download_info":
            e = self.tree.by_id.get(int(query.get("fileId", "0")))
            if not e or e["dir"]:
                return self.json(h, {"code": 5066, "message": "file not found"})
            key = secrets.token_hex(16)
            with self.lock:
                self.links[key] = e["id"]
            return self.json(h, {"code": 0, "data": {"downloadUrl": "https://download.123pan.com/%s/%s" % (key, e["md5"])}})
        self.json(h, {"code": 404, "message": "not found"})

    def json(self, h, value, status=200):
        h.reply(status, json.dumps(value).encode())

    def account(self, token):
        with self.lock:
            found = self.tokens.get(token)
        return found[0] if found and found[1] > time.time() else None

    def authorize(self, h, q):
        if q.get("response_type") != "code" or not q.get("client_id") or not q.get("redirect_uri"):
            return h.reply(400, b'{"error":"invalid_request"}')
        account = q.get("account", "alice")
        if account not in USERS:
            return h.reply(400, b'{"error":"unknown account"}')
        code = secrets.token_hex(16)
        with self.lock:
            self.codes[code] = account
        location = q["redirect_uri"] + "?" + urlencode({"code": code, "state": q.get("state", "")})
        h.reply(302, b"", {"Location": location}, "text/plain")

    def token(self, h, q):
        if not q.get("client_id") or not q.get("client_secret"):
            return self.json(h, {"error": "invalid_client"}, 401)
        with self.lock:
            if q.get("grant_type") == "authorization_code":
                account = self.codes.pop(q.get("code", ""), None)
            elif q.get("grant_type") == "refresh_token":
                account = self.refresh.pop(q.get("refresh_token", ""), None)
            else:
                return self.json(h, {"error": "unsupported_grant_type"}, 400)
            if account is None:
                return self.json(h, {"error": "invalid_grant"}, 400)
            access, refresh = secrets.token_hex(24), secrets.token_hex(24)
            self.tokens[access] = (account, time.time() + 7200)
            self.refresh[refresh] = account
        self.json(h, {"access_token": access, "refresh_token": refresh, "expires_in": 7200, "token_type": "Bearer"})

    def list(self, h, q):
        parent = int(q.get("parentFileId", "0"))
        folder = "/" if parent == 0 else (self.tree.by_id.get(parent) or {}).get("path")
        if folder is None:
            return self.json(h, {"code": 5066, "message": "folder not found"})
        last = int(q.get("lastFileId", "0"))
        rows = sorted((e for e in self.tree.children(folder) if e["id"] > last), key=lambda e: e["id"])
        page = rows[:min(int(q.get("limit", "100")), PAGE)]
        self.json(h, {"code": 0, "message": "ok", "data": {
            "lastFileId": page[-1]["id"] if len(rows) > len(page) else -1,
            "fileList": [{
                "fileId": e["id"], "filename": e["name"], "type": 1 if e["dir"] else 0, "size": e["size"],
                "etag": e["md5"], "status": 0, "parentFileId": parent, "trashed": 0, "category": 0,
            } for e in page]}})

    def download(self, h, path):
        parts = path.strip("/").split("/")
        with self.lock:
            file_id = self.links.get(parts[0]) if len(parts) == 2 else None
        e = self.tree.by_id.get(file_id)
        if not e or parts[1] != e["md5"]:
            return h.reply(404, b"", None, "text/plain")
        send_file(h, self.tree, e)
