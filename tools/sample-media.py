#!/usr/bin/env python3
"""Writes a small folder of media files for the start's -Dmedia=<folder>:
Movies/Trip/beach.mp4 and DCIM/Camera/cat.mp4 (MP4 header boxes of one video track with its size
and duration, then free space to pass the picker's 50 KB floor; no coded frames),
Pictures/Shots/red.png (a solid PNG) and Music/Tunes/tone.mp3 (silent MPEG-1 Layer III frames),
and one of each in the app's output folders (Movies/IdeaVideoCompressor, Pictures/IdeaPhotoCompressor,
Music/IdeaVideoCompressor), as a compress, a photo compression and an MP3 job leave them.
usage: python3 tools/sample-media.py <folder>"""
import os, struct, sys, zlib


def box(kind, payload):
    return struct.pack(">I", 8 + len(payload)) + kind + payload


def full(kind, version_flags, payload):
    return box(kind, struct.pack(">I", version_flags) + payload)


MATRIX = struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)


def mp4(path, duration_ms, width, height, pad=60000):
    mvhd = full(b"mvhd", 0, struct.pack(">IIII", 0, 0, 1000, duration_ms) + struct.pack(">IH", 0x10000, 0x100)
                + b"\0" * 10 + MATRIX + b"\0" * 24 + struct.pack(">I", 2))
    tkhd = full(b"tkhd", 3, struct.pack(">IIIII", 0, 0, 1, 0, duration_ms) + b"\0" * 8 + struct.pack(">HHHH", 0, 0, 0, 0)
                + MATRIX + struct.pack(">II", width << 16, height << 16))
    mdhd = full(b"mdhd", 0, struct.pack(">IIII", 0, 0, 1000, duration_ms) + struct.pack(">HH", 0x55c4, 0))
    hdlr = full(b"hdlr", 0, struct.pack(">I", 0) + b"vide" + b"\0" * 12 + b"VideoHandler\0")
    moov = box(b"moov", mvhd + box(b"trak", tkhd + box(b"mdia", mdhd + hdlr)))
    write(path, box(b"ftyp", b"isom" + struct.pack(">I", 0) + b"isommp42") + moov + box(b"free", b"\0" * pad))


def png(path, width, height, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    write(path, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def mp3(path, seconds):
    frame = b"\xff\xfb\x90\x00" + b"\0" * 413  # MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: 1152 samples
    write(path, frame * -(-seconds * 44100 // 1152))


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


if __name__ == "__main__":
    root = sys.argv[1]
    mp4(os.path.join(root, "Movies/Trip/beach.mp4"), 3000, 320, 240)
    mp4(os.path.join(root, "DCIM/Camera/cat.mp4"), 65000, 640, 480)
    png(os.path.join(root, "Pictures/Shots/red.png"), 64, 48, (220, 30, 30))
    mp3(os.path.join(root, "Music/Tunes/tone.mp3"), 5)
    mp4(os.path.join(root, "Movies/IdeaVideoCompressor/cat_320x240.mp4"), 65000, 320, 240)
    png(os.path.join(root, "Pictures/IdeaPhotoCompressor/red.png"), 32, 24, (220, 30, 30))
    mp3(os.path.join(root, "Music/IdeaVideoCompressor/cat.mp3"), 65)
