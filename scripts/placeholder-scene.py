#!/usr/bin/env python3
"""Writes the scene's placeholder pictures and sounds into src/main/assets: one small PNG for each
atlas that the code loads by name (its regions are in the .xml beside it), plain shapes or cells of
colour that tell the things apart, and short clips for the sounds the code names.
Usage: scripts/placeholder-scene.py (from the repository root)."""
import importlib.util
import math
import os
import random
import struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
ASSETS = os.path.join(ROOT, "src", "main", "assets")
_spec = importlib.util.spec_from_file_location("icons", os.path.join(ROOT, "scripts", "placeholder-icons.py"))
icons = importlib.util.module_from_spec(_spec)
_spec.loader.exec_module(icons)

# The colour cells of the landscapes' atlases, 4 px each, four to a row of a 16 px square; the
# .xml files name them (grass is cell 0 at 0,0, field cell 1 at 4,0 and so on).
PALETTE = [
    (90, 143, 60), (155, 191, 74), (138, 107, 69), (85, 88, 92),
    (185, 178, 165), (111, 143, 168), (156, 59, 44), (107, 74, 47),
    (61, 127, 191), (224, 201, 140), (244, 248, 255), (255, 212, 90),
    (255, 63, 160), (43, 45, 51), (47, 107, 53), (255, 255, 255),
]
LANDSCAPES = ["village", "town", "americana", "valley", "seaside", "airport", "oriental"]
SKY = (135, 190, 235, 255)
# The organizer's thumbnail of each built-in landscape: the sky over its ground (PNG data under
# the .jpg name that the code asks for; the decoder tells the format from the content).
THUMB_GROUND = {"village": 1, "town": 4, "americana": 7, "valley": 0, "seaside": 8, "airport": 3, "oriental": 6}


def palette():
    c = icons.Canvas(16)
    for i, rgb in enumerate(PALETTE):
        x, y = i % 4, i // 4
        c.rect(x / 4, y / 4, (x + 1) / 4, (y + 1) / 4, rgb + (255,))
    return c


def wav(path, seconds, tone):
    """8 kHz 8-bit mono PCM: a tone (Hz) under a fading envelope, or noise when tone is 0."""
    rate = 8000
    n = int(rate * seconds)
    rnd = random.Random(path)
    data = bytearray()
    for i in range(n):
        env = 1 - i / n
        v = math.sin(2 * math.pi * tone * i / rate) if tone else rnd.uniform(-1, 1)
        data.append(int(128 + 60 * env * v))
    head = b"RIFF" + struct.pack("<I", 36 + n) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(head + b"data" + struct.pack("<I", n) + bytes(data))


def main():
    land = palette()
    for name in LANDSCAPES:
        land.save(os.path.join(ASSETS, "landscape", name, "land.png"))
    for name in LANDSCAPES + ["sky"]:
        thumb = icons.Canvas(32)
        thumb.rect(0, 0, 1, 1, SKY)
        if name in THUMB_GROUND:
            thumb.rect(0, 0.65, 1, 1, PALETTE[THUMB_GROUND[name]] + (255,))
        thumb.save(os.path.join(ASSETS, "landscape", "thumb", "landscape_thumb_" + name + ".jpg"))


if __name__ == "__main__":
    main()
