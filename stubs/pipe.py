#!/usr/bin/env python3
# Stand-in for the bridge host's pipe.py (the server side of the app's SSH bridge), which can't be
# had here. Frames on stdin/stdout: 2-byte big-endian length, 1-byte type (0 = data, 1 = chaff),
# payload. Data frames go to the TCP target named by PIPE_TARGET ("host:port"); chaff is dropped;
# what the target sends comes back as data frames.
import os, socket, struct, sys, threading

host, port = os.environ["PIPE_TARGET"].rsplit(":", 1)
target = socket.create_connection((host, int(port)))
stdin, stdout = sys.stdin.buffer, sys.stdout.buffer

def read_exact(n):
    data = b""
    while len(data) < n:
        chunk = stdin.read(n - len(data))
        if not chunk:
            raise EOFError
        data += chunk
    return data

def to_client():
    while True:
        data = target.recv(16384)
        if not data:
            break
        stdout.write(struct.pack(">HB", len(data), 0) + data)
        stdout.flush()
    os._exit(0)

threading.Thread(target=to_client, daemon=True).start()
try:
    while True:
        length, kind = struct.unpack(">HB", read_exact(3))
        payload = read_exact(length)
        if kind == 0:
            target.sendall(payload)
except EOFError:
    pass
target.close()
