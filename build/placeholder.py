"""Writes a plain placeholder PNG: one solid shape (rect, circle or triangle) in one colour.
Usage: python3 build/placeholder.py OUT.png WIDTH HEIGHT RRGGBB [rect|circle|triangle]"""
import struct, sys, zlib


def main(out, w, h, colour, shape="rect"):
    w, h = int(w), int(h)
    rgb = bytes.fromhex(colour)
    rows = bytearray()
    for y in range(h):
        rows.append(0)
        for x in range(w):
            if shape == "circle":
                inside = (x - (w - 1) / 2) ** 2 / (w / 2) ** 2 + (y - (h - 1) / 2) ** 2 / (h / 2) ** 2 <= 1
            elif shape == "triangle":
                inside = x >= w * 0.2 and abs(y - h / 2) <= (x - w * 0.2) * (h / 2) / (w * 0.6) and x <= w * 0.8
            else:
                inside = True
            rows += rgb + b"\xff" if inside else b"\0\0\0\0"

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    png = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
    png += chunk(b"IDAT", zlib.compress(bytes(rows), 9)) + chunk(b"IEND", b"")
    with open(out, "wb") as f:
        f.write(png)


if __name__ == "__main__":
    main(*sys.argv[1:])
