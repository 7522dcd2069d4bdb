"""Shared pieces of the cloud provider stand-ins: a folder of files as a tree, and ranged downloads."""
import hashlib
import os
import re


class Tree:
    """Walks a folder; each entry gets a stable numeric id, its size and the MD5 of its bytes."""

    def __init__(self, root, first_id):
        self.root = root
        self.entries = []  # dicts: id, path ("/a/b.zip"), name, parent ("/a"), dir, size, md5, mtime
        next_id = first_id
        for folder, dirs, files in os.walk(root):
            dirs.sort()
            relative = "/" + os.path.relpath(folder, root).replace(os.sep, "/")
            relative = "/" if relative == "/." else relative
            for name in dirs + sorted(files):
                full = os.path.join(folder, name)
                path = (relative.rstrip("/") + "/" + name)
                is_dir = os.path.isdir(full)
                digest = ""
                if not is_dir:
                    with open(full, "rb") as f:
                        digest = hashlib.md5(f.read()).hexdigest()
                self.entries.append({
                    "id": next_id, "path": path, "name": name, "parent": relative, "dir": is_dir,
                    "size": 0 if is_dir else os.path.getsize(full), "md5": digest,
                    "mtime": int(os.path.getmtime(full)),
                })
                next_id += 1
        self.by_id = {e["id"]: e for e in self.entries}
        self.by_path = {e["path"]: e for e in self.entries}

    def children(self, parent_path):
        return sorted((e for e in self.entries if e["parent"] == parent_path), key=lambda e: e["name"])

    def local(self, entry):
        return os.path.join(self.root, entry["path"].lstrip("/"))


def send_file(handler, tree, entry):
    """Answers GET with the file, honouring Range (and If-Range against the ETag, the quoted MD5)."""
    with open(tree.local(entry), "rb") as f:
        data = f.read()
    etag = '"%s"' % entry["md5"]
    headers = {"ETag": etag, "Accept-Ranges": "bytes"}
    match = re.fullmatch(r"bytes=(\d+)-(\d*)", handler.headers.get("Range") or "")
    if_range = handler.headers.get("If-Range")
    if match and (if_range is None or if_range == etag):
        start = int(match.group(1))
        end = int(match.group(2)) if match.group(2) else len(data) - 1
        if start >= len(data):
            headers["Content-Range"] = "bytes */%d" % len(data)
            return handler.reply(416, b"", headers, "application/octet-stream")
        end = min(end, len(data) - 1)
        headers["Content-Range"] = "bytes %d-%d/%d" % (start, end, len(data))
        return handler.reply(206, data[start:end + 1], headers, "application/octet-stream")
    handler.reply(200, data, headers, "application/octet-stream")
