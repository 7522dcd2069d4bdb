"""Stand-in for Baidu netdisk's open API (OAuth at openapi.baidu.com, xpan at pan.baidu.com and the
download host d.pcs.baidu.com), serving the files under stubs/comics.

Endpoints the app calls: /oauth/2.0/authorize (redirects to redirect_uri with code and state; the
optional query parameter `account` picks the signed-in user, default the first), /oauth/2.0/token
(authorization_code and refresh_token grants), /rest/2.0/xpan/nas?method=uinfo,
/rest/2.0/xpan/file?method=list (paged by start/limit, at most PAGE entries a page, has_more),
/rest/2.0/xpan/multimedia?method=filemetas (dlink) and the dlink download (Range, ETag = MD5).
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

USERS = {"alice": (1100000001, "alice"), "bob": (1100000002, "bob")}
PAGE = int(os.environ.get("STUB_PAGE", "2"))


class Provider:
    def __init__(self, root):
        # Baidu's fs_id values are large integers; starting high exercises the exact-integer parsing.
        self.tree = Tree(root, 900719925474099100)
        self.codes = {}    # code -> account
        self.tokens = {}   # access token -> (account, expires at)
        self.refresh = {}  # refresh token -> account
        self.lock = threading.Lock()

    def handle(self, h, host):
        url = urlparse(h.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if h.command == "POST":
            query.update({k: v[0] for k, v in parse_qs(h.body().decode()).items()})
        if host == "openapi.baidu.com" and url.path == "/oauth/2.0/authorize":
            return self.authorize(h, query)
        if host == "openapi.baidu.com" and url.path == "/oauth/2.0/token":
            return self.token(h, query)
        if host == "d.pcs.baidu.com" and url.path.startswith("/file/"):
            return self.download(h, url.path, query)
        account = self.account(query.get("access_token"))
        if account is None:
            return h.reply(200, json.dumps({"errno": -6, "errmsg": "access token invalid"}).encode())
        if url.path == "/rest/2.0/xpan/nas" and query.get("method") == "uinfo":
            uk, name = USERS[account]
            return self.json(h, {"errno": 0, "uk": uk, "baidu_name": name, "netdisk_name": name})
        if url.path == "/rest/2.0/xpan/file" and query.get("method") == "list":
            return self.list(h, query)
        if url.path == "/rest/2.0/xpan/multimedia" and query.get("method") == "filemetas":
            return self.metas(h, query)
        h.reply(404, json.dumps({"errno": 31066}).encode())

    def json(self, h, value):
        h.reply(200, json.dumps(value).encode())

    def account(self, token):
        with self.lock:
            found = self.tokens.get(token or "")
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
            return h.reply(401, b'{"error":"invalid_client"}')
        with self.lock:
            if q.get("grant_type") == "authorization_code":
                account = self.codes.pop(q.get("code", ""), None)
            elif q.get("grant_type") == "refresh_token":
                account = self.refresh.pop(q.get("refresh_token", ""), None)
            else:
                return h.reply(400, b'{"error":"unsupported_grant_type"}')
            if account is None:
                return h.reply(400, b'{"error":"invalid_grant"}')
            access, refresh = secrets.token_hex(24), secrets.token_hex(24)
            self.tokens[access] = (account, time.time() + 2592000)
            self.refresh[refresh] = account
        self.json(h, {"access_token": access, "refresh_token": refresh, "expires_in": 2592000, "scope": "basic netdisk"})

    def list(self, h, q):
        folder = q.get("dir", "/")
        if folder != "/" and (folder not in self.tree.by_path or not self.tree.by_path[folder]["dir"]):
            return self.json(h, {"errno": -9, "list": []})
        start, limit = int(q.get("start", "0")), min(int(q.get("limit", "1000")), PAGE)
        rows = self.tree.children(folder)
        page = rows[start:start + limit]
        self.json(h, {"errno": 0, "has_more": 1 if start + limit < len(rows) else 0, "list": [{
            "fs_id": e["id"], "path": e["path"], "server_filename": e["name"], "isdir": 1 if e["dir"] else 0,
            "size": e["size"], "md5": e["md5"], "server_mtime": e["mtime"], "category": 6,
        } for e in page]})

    def metas(self, h, q):
        ids = json.loads(q.get("fsids", "[]"))
        rows = []
        for i in ids:
            e = self.tree.by_id.get(int(i))
            if e:
                row = {"fs_id": e["id"], "path": e["path"], "filename": e["name"], "isdir": 1 if e["dir"] else 0, "size": e["size"], "md5": e["md5"]}
                if not e["dir"] and q.get("dlink") == "1":
                    row["dlink"] = "https://d.pcs.baidu.com/file/%s?fid=%d&dstime=%d" % (e["md5"], e["id"], int(time.time()))
                rows.append(row)
        self.json(h, {"errno": 0, "list": rows})

    def download(self, h, path, q):
        if self.account(q.get("access_token")) is None:
            return h.reply(403, b'{"error_code":31045}')
        if h.headers.get("User-Agent") != "pan.baidu.com":
            return h.reply(403, b'{"error_code":31326}')
        e = self.tree.by_id.get(int(q.get("fid", "0")))
        if not e or e["dir"] or path != "/file/" + e["md5"]:
            return h.reply(404, b'{"error_code":31066}')
        send_file(h, self.tree, e)
