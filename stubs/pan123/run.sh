#!/usr/bin/env bash
# Stand-in for the pan123 cloud drive: served by the shared HTTPS front stubs/cloudhttps.py on
# 127.0.0.1:443 at the host names in stubs/pan123/hosts.txt (provider module stubs/pan123/pan123.py).
exec bash "$(dirname "$0")/../cloudhttps.sh"
