#!/usr/bin/env python3
"""Stand-in for the sign-in and billing gateway (GATEWAY_BASE_URL): accounts, sessions, membership,
the membership catalog, Alipay orders and redemption codes, in the JSON envelopes the app parses.
It keeps the accounts it registers (in GATEWAY_STATE, a JSON file) and answers unpaid: membership is
never active, orders are never paid and every redemption code is refused."""
import base64, hashlib, json, os, re, secrets, sys, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOST, PORT = "127.0.0.1", int(os.environ.get("GATEWAY_PORT", "18080"))
STATE = os.environ.get("GATEWAY_STATE", "")
ACCESS_TTL, REFRESH_TTL = 3600, 30 * 86400
lock = threading.Lock()
accounts = {}   # phone -> {id, phone, salt, hash, createdAt}
tokens = {}     # token -> (kind, phone, expiresAt)
orders = {}     # orderId -> order
keys = {}       # (accountId, idempotency key) -> orderId
PRODUCT = {"id": "lifetime", "name": "终身会员", "priceMinor": 1990, "originalPriceMinor": 2990, "isLifetime": True,
           "days": 0, "promotionLabel": "限时", "description": "一次购买，长期使用"}
CATALOG_VERSION = "stand-in-1"

def load():
    if STATE and os.path.exists(STATE):
        with open(STATE) as f: accounts.update(json.load(f))

def save():
    if STATE:
        with open(STATE + ".tmp", "w") as f: json.dump(accounts, f)
        os.replace(STATE + ".tmp", STATE)

def digest(salt, password):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), bytes.fromhex(salt), 10000).hex()

def token():
    return base64.urlsafe_b64encode(secrets.token_bytes(32)).decode().rstrip("=")

def phone_of(raw):
    m = re.fullmatch(r"(?:\+86)?(1[3-9][0-9]{9})", raw or "")
    return m.group(1) if m else None

def account_json(a):
    return {"id": a["id"], "phoneMasked": a["phone"][:3] + "****" + a["phone"][-4:], "phoneVerified": False,
            "createdAt": a["createdAt"]}

def session(phone):
    now = int(time.time())
    access, refresh = token(), token()
    tokens[access] = ("access", phone, now + ACCESS_TTL)
    tokens[refresh] = ("refresh", phone, now + REFRESH_TTL)
    return {"account": account_json(accounts[phone]), "accessToken": access, "accessExpiresAt": now + ACCESS_TTL,
            "refreshToken": refresh, "refreshExpiresAt": now + REFRESH_TTL}

class Fail(Exception):
    def __init__(self, status, code):
        self.status, self.code = status, code

# Refusals of credentials and sessions answer 403, not 401: the JDK's HttpURLConnection drops the body
# of a 401 answer to a streamed request, and the app reads its error code from that body.
def holder(kind, value):
    entry = tokens.get(value or "")
    if not entry or entry[0] != kind or entry[2] <= time.time(): raise Fail(403, "SESSION_EXPIRED")
    return accounts[entry[1]]

def order_json(o, with_payment):
    out = {k: o[k] for k in ("orderId", "accountId", "productId", "status", "amount", "expiresAt")}
    out.update(currency="CNY", channel="ALIPAY")
    if with_payment and o["status"] in ("CREATED", "PAYING"):
        # A sandbox order string the SDK would take; no payment is ever recorded for it.
        out["payment"] = {"orderString": "app_id=stand-in&biz_content=%7B%22out_trade_no%22%3A%22" + o["orderId"] +
                          "%22%7D&method=alipay.trade.app.pay&sign=stand-in", "environment": "sandbox"}
    return out

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    # Each answer closes its connection: on a kept-alive one the JDK client was seen to wait for a body
    # it had already been sent.
    def end_headers(self):
        self.send_header("Connection", "close")
        self.close_connection = True
        super().end_headers()

    def log_message(self, *args):
        pass

    def reply(self, status, data=None, code=None):
        if status == 204:
            body = b""
        elif code:
            body = json.dumps({"error": {"code": code}}).encode()
        else:
            body = json.dumps({"data": data, "serverTime": int(time.time())}, ensure_ascii=False).encode()
        self.send_response(status)
        if body: self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self): self.handle_any(None)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try: body = json.loads(raw or b"{}")
        except ValueError: body = None
        if not isinstance(body, dict): return self.reply(400, code="INVALID_ARGUMENT")
        self.handle_any(body)

    def user(self):
        auth = self.headers.get("Authorization", "")
        return holder("access", auth[7:] if auth.startswith("Bearer ") else "")

    def handle_any(self, body):
        path = self.path.split("?")[0]
        try:
            with lock:
                status, data = self.route(path, body)
            self.reply(status, data)
        except Fail as f:
            self.reply(f.status, code=f.code)

    def route(self, path, body):
        get = body is None
        if path in ("/v1/auth/register", "/v1/auth/password/login") and not get:
            phone, password = phone_of(body.get("phone")), body.get("password")
            if not phone or not isinstance(password, str) or not password: raise Fail(400, "INVALID_ARGUMENT")
            if path.endswith("register"):
                if phone in accounts: raise Fail(409, "ACCOUNT_UNAVAILABLE")
                if not 8 <= len(password) <= 128: raise Fail(400, "INVALID_ARGUMENT")
                salt = secrets.token_hex(16)
                accounts[phone] = {"id": str(uuid.uuid4()), "phone": phone, "salt": salt,
                                   "hash": digest(salt, password), "createdAt": int(time.time())}
                save()
                return 201, session(phone)
            a = accounts.get(phone)
            if not a or digest(a["salt"], password) != a["hash"]: raise Fail(403, "INVALID_CREDENTIALS")
            return 200, session(phone)
        if path == "/v1/auth/refresh" and not get:
            a = holder("refresh", body.get("refreshToken"))
            del tokens[body["refreshToken"]]
            return 200, session(a["phone"])
        if path == "/v1/auth/logout" and not get:
            tokens.pop(body.get("refreshToken") or "", None)
            return 204, None
        if path == "/v1/membership/products" and get:
            return 200, {"paymentEnvironment": "sandbox", "currency": "CNY", "fulfillment": "ALIPAY",
                         "catalogVersion": CATALOG_VERSION, "channels": ["ALIPAY"], "products": [PRODUCT]}
        a = self.user()
        if path == "/v1/account" and get:
            return 200, account_json(a)
        if path == "/v1/account/password" and not get:
            current, new = body.get("currentPassword"), body.get("newPassword")
            if not isinstance(new, str) or not 8 <= len(new) <= 128: raise Fail(400, "INVALID_ARGUMENT")
            if not isinstance(current, str) or digest(a["salt"], current) != a["hash"]: raise Fail(403, "INVALID_CREDENTIALS")
            if current == new: raise Fail(400, "PASSWORD_UNCHANGED")
            a["hash"] = digest(a["salt"], new)
            save()
            # Every session of the account ends with the change.
            for t in [t for t, v in tokens.items() if v[1] == a["phone"]]: del tokens[t]
            return 204, None
        if path == "/v1/membership" and get:
            return 200, {"accountId": a["id"], "expiresAt": None, "isLifetime": False}
        if path == "/v1/membership/redeem" and not get:
            raise Fail(404, "CODE_UNAVAILABLE")
        if path == "/v1/payment/orders":
            if get:
                mine = [order_json(o, True) for o in orders.values()
                        if o["accountId"] == a["id"] and o["status"] in ("CREATED", "PAYING")]
                return 200, {"orders": mine}
            if body.get("productId") != PRODUCT["id"] or body.get("channel") != "ALIPAY": raise Fail(400, "INVALID_ARGUMENT")
            if body.get("catalogVersion") != CATALOG_VERSION: raise Fail(409, "CATALOG_CHANGED")
            key = (a["id"], self.headers.get("Idempotency-Key") or str(uuid.uuid4()))
            if key not in keys:
                if any(o["accountId"] == a["id"] and o["status"] in ("CREATED", "PAYING") for o in orders.values()):
                    raise Fail(409, "ORDER_CONFLICT")
                o = {"orderId": str(uuid.uuid4()), "accountId": a["id"], "productId": PRODUCT["id"], "status": "CREATED",
                     "amount": PRODUCT["priceMinor"], "expiresAt": int(time.time()) + 900}
                orders[o["orderId"]] = o
                keys[key] = o["orderId"]
            return 201, order_json(orders[keys[key]], True)
        m = re.fullmatch(r"/v1/payment/orders/([0-9a-f-]{36})/(refresh|close|resume)", path)
        if m and not get:
            o = orders.get(m.group(1))
            if not o or o["accountId"] != a["id"]: raise Fail(404, "ORDER_NOT_FOUND")
            if o["status"] in ("CREATED", "PAYING") and o["expiresAt"] <= time.time(): o["status"] = "CLOSED"
            if m.group(2) == "close" and o["status"] in ("CREATED", "PAYING"): o["status"] = "CLOSED"
            if m.group(2) == "resume" and o["status"] not in ("CREATED", "PAYING"): raise Fail(409, "ORDER_CONFLICT")
            return 200, order_json(o, m.group(2) == "resume")
        raise Fail(404, "NOT_FOUND")

if __name__ == "__main__":
    load()
    server = ThreadingHTTPServer((HOST, PORT), Handler)
    print("gateway stand-in on http://%s:%d" % (HOST, PORT), file=sys.stderr, flush=True)
    server.serve_forever()
