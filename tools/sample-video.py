#!/usr/bin/env python3
"""Writes an MP4 whose samples the device media framework of the runs here passes through:
a video track ('avc1') of raw I420 frames (a grey ramp) and an audio track ('mp4a') of 16-bit PCM
holding a sine tone. usage: python3 tools/sample-video.py <file.mp4> [seconds=4] [WxH=64x48] [toneHz=1000]"""
import math, os, struct, sys


def box(kind, payload):
    return struct.pack(">I", 8 + len(payload)) + kind + payload


def full(kind, payload, version_flags=0):
    return box(kind, struct.pack(">I", version_flags) + payload)


MATRIX = struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)


def trak(track_id, handler, entry, timescale, deltas, sizes, offsets, width=0, height=0, syncs=None):
    duration = sum(deltas)
    tkhd = full(b"tkhd", struct.pack(">IIIII", 0, 0, track_id, 0, duration * 1000 // timescale) + b"\0" * 8
                + struct.pack(">hhhH", 0, 0, 0x100 if handler == b"soun" else 0, 0) + MATRIX
                + struct.pack(">II", width << 16, height << 16), 3)
    mdhd = full(b"mdhd", struct.pack(">IIII", 0, 0, timescale, duration) + struct.pack(">HH", 0x55c4, 0))
    hdlr = full(b"hdlr", struct.pack(">I", 0) + handler + b"\0" * 12 + b"handler\0")
    media_header = full(b"vmhd", b"\0" * 8, 1) if handler == b"vide" else full(b"smhd", b"\0" * 4)
    dinf = box(b"dinf", full(b"dref", struct.pack(">I", 1) + full(b"url ", b"", 1)))
    stbl = (full(b"stsd", struct.pack(">I", 1) + entry)
            + full(b"stts", struct.pack(">I", 1) + struct.pack(">II", len(deltas), deltas[0]))
            + full(b"stsc", struct.pack(">IIII", 1, 1, 1, 1))
            + full(b"stsz", struct.pack(">II", 0, len(sizes)) + b"".join(struct.pack(">I", s) for s in sizes))
            + full(b"stco", struct.pack(">I", len(offsets)) + b"".join(struct.pack(">I", o) for o in offsets)))
    if syncs:
        stbl += full(b"stss", struct.pack(">I", len(syncs)) + b"".join(struct.pack(">I", s) for s in syncs))
    minf = box(b"minf", media_header + dinf + box(b"stbl", stbl))
    return box(b"trak", tkhd + box(b"mdia", mdhd + hdlr + minf))


def main(path, seconds=4, size="64x48", tone=1000):
    w, h = (int(v) for v in size.split("x"))
    fps, rate, frames_per_chunk = 10, 16000, 1024
    video = [bytes([(i * 7) % 256]) * (w * h) + bytes([128]) * (w * h // 2) for i in range(seconds * fps)]
    audio = []
    for s in range(0, seconds * rate, frames_per_chunk):
        audio.append(b"".join(struct.pack("<h", int(12000 * math.sin(2 * math.pi * tone * (s + i) / rate)))
                              for i in range(frames_per_chunk)))
    ftyp = box(b"ftyp", b"isom" + struct.pack(">I", 512) + b"isommp42")
    avc1 = box(b"avc1", b"\0" * 6 + struct.pack(">H", 1) + b"\0" * 16 + struct.pack(">HHIIIH", w, h, 0x480000, 0x480000, 0, 1)
               + b"\0" * 32 + struct.pack(">Hh", 24, -1))
    mp4a = box(b"mp4a", b"\0" * 6 + struct.pack(">H", 1) + b"\0" * 8 + struct.pack(">HHHHI", 1, 16, 0, 0, rate << 16))

    def build(mdat_start):
        offsets_v, offsets_a, pos = [], [], mdat_start + 8
        for f in video:
            offsets_v.append(pos)
            pos += len(f)
        for a in audio:
            offsets_a.append(pos)
            pos += len(a)
        mvhd = full(b"mvhd", struct.pack(">IIII", 0, 0, 1000, seconds * 1000) + struct.pack(">IH", 0x10000, 0x100)
                    + b"\0" * 10 + MATRIX + b"\0" * 24 + struct.pack(">I", 3))
        return box(b"moov", mvhd
                   + trak(1, b"vide", avc1, fps * 100, [100] * len(video), [len(f) for f in video], offsets_v, w, h,
                          [i + 1 for i in range(0, len(video), fps)])
                   + trak(2, b"soun", mp4a, rate, [frames_per_chunk] * len(audio), [len(a) for a in audio], offsets_a))

    moov = build(0)
    moov = build(len(ftyp) + len(moov))
    mdat = box(b"mdat", b"".join(video) + b"".join(audio))
    os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
    with open(path, "wb") as f:
        f.write(ftyp + moov + mdat)


if __name__ == "__main__":
    a = sys.argv[1:]
    main(a[0], int(a[1]) if len(a) > 1 else 4, a[2] if len(a) > 2 else "64x48", int(a[3]) if len(a) > 3 else 1000)
