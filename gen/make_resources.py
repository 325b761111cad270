#!/usr/bin/env python3
"""Writes the game's resource packs and text table.

    python3 gen/make_resources.py OUTDIR

writes OUTDIR/1 .. OUTDIR/12 (the packs the game opens as "/1" .. "/12") and OUTDIR/t (the text
table StringTable.load reads). Every file has StringTable's pack layout, all numbers big-endian:
u16 entry count n, then n + 1 u32 offsets counted from the end of that header, then the entries.

Entries come from gen/game_data.py (packs 1, 2, 6, 7, 12), gen/sprite_data.py (packs 8, 9, 11)
and gen/texts.py (TEXTS, indexed by text id, stored as UTF-8). A missing module gives empty packs.
This script makes the rest itself, as plain placeholders:
  /3  entry 0: splash image, 128x128 PNG
  /4  entries 0..3: race backdrops, 128x48 PNGs (indexed by the track's backdrop byte)
  /5  entry 0: title image, 128x128 PNG
  /10 entries 0..13: sounds, silent WAVs (8 kHz, 8-bit mono, 0.1 s)
"""
import os
import struct
import sys
import zlib

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

try:
    import game_data
except ImportError:
    game_data = None
try:
    import sprite_data
except ImportError:
    sprite_data = None
try:
    import texts
except ImportError:
    texts = None

GAME_DATA_PACKS = (1, 2, 6, 7, 12)
SPRITE_DATA_PACKS = (8, 9, 11)
SOUND_COUNT = 14
BACKDROP_COLOURS = (0x6080C0, 0x80A0E0, 0xC08060, 0x404070)


def pack(entries):
    """Pack bytes: u16 count, count + 1 u32 offsets from the end of the header, the entries."""
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    return (struct.pack('>H', len(entries)) + b''.join(struct.pack('>I', o) for o in offsets)
            + b''.join(entries))


def png(width, height, rgb):
    """A single-colour RGB PNG."""
    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF))
    row = b'\0' + bytes(((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF)) * width
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height, 9))
            + chunk(b'IEND', b''))


def silent_wav(rate=8000, seconds=0.1):
    """8-bit mono PCM WAV holding silence (sample value 128)."""
    samples = b'\x80' * int(rate * seconds)
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(samples)) + b'WAVE'
            + b'fmt ' + struct.pack('<I', len(fmt)) + fmt
            + b'data' + struct.pack('<I', len(samples)) + samples)


def module_entries(module, number):
    if module is None:
        return []
    return list(module.entries(number) or [])


def main():
    if len(sys.argv) != 2:
        sys.exit('usage: make_resources.py OUTDIR')
    out = sys.argv[1]
    os.makedirs(out, exist_ok=True)

    packs = {
        3: [png(128, 128, 0x404040)],
        4: [png(128, 48, c) for c in BACKDROP_COLOURS],
        5: [png(128, 128, 0x203060)],
        10: [silent_wav() for _ in range(SOUND_COUNT)],
    }
    for n in GAME_DATA_PACKS:
        packs[n] = module_entries(game_data, n)
    for n in SPRITE_DATA_PACKS:
        packs[n] = module_entries(sprite_data, n)

    for n in range(1, 13):
        with open(os.path.join(out, str(n)), 'wb') as f:
            f.write(pack(packs[n]))

    text_list = texts.TEXTS if texts is not None else []
    with open(os.path.join(out, 't'), 'wb') as f:
        f.write(pack([(s or '').encode('utf-8') for s in text_list]))


if __name__ == '__main__':
    main()
