#!/usr/bin/env bash
# Stand-in for the baidu cloud drive: served by the shared HTTPS front stubs/cloudhttps.py on
# 127.0.0.1:443 at the host names in stubs/baidu/hosts.txt (provider module stubs/baidu/baidu.py).
exec bash "$(dirname "$0")/../cloudhttps.sh"
