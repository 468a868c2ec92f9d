#!/usr/bin/env python3
"""Writes the scene's placeholder pictures and sounds into src/main/assets: one small PNG for each
atlas that the code loads by name (its regions are in the .xml beside it), plain shapes or cells of
colour that tell the things apart, the symbols of the street's actors and of the things landscapes
share, and short clips for the sounds the code names.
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


def atlas(path, canvas, regions):
    """The picture path.png and its description path.xml, regions being (name, x, y, w, h)."""
    canvas.save(path + ".png")
    lines = ['<TextureAtlas imagePath="%s.png">' % os.path.basename(path)]
    for name, x, y, w, h in regions:
        lines.append('\t<SubTexture name="%s" x="%d" y="%d" width="%d" height="%d"/>' % (name, x, y, w, h))
    with open(path + ".xml", "w") as f:
        f.write("\n".join(lines + ["</TextureAtlas>", ""]))


def frames(track_counts):
    """Frame names track_00, track_01... of each (track, count)."""
    return ["%s_%02d" % (t, i) for t, n in track_counts for i in range(n)]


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


CELLS = ["grass", "field", "soil", "road", "wall", "glass", "roof", "wood",
         "water", "sand", "snow", "light", "neon", "dark", "foliage", "white"]


def img(name, texture, x, y, w, h):
    return '<Image name="%s" texture="%s" x="%g" y="%g" width="%g" height="%g"/>' % (name, texture, x, y, w, h)


def sym(name, children, x=0, y=0):
    return '<Symbol name="%s" x="%g" y="%g">%s</Symbol>' % (name, x, y, "".join(children))


def tree(path, symbols):
    """The colour cells as path.png and the symbols, over the cells' regions, in path.xml."""
    palette().save(path + ".png")
    lines = ['<TextureAtlas imagePath="%s.png">' % os.path.basename(path)]
    for i, name in enumerate(CELLS):
        lines.append('\t<SubTexture name="%s" x="%d" y="%d" width="2" height="2"/>' % (name, i % 4 * 4 + 1, i // 4 * 4 + 1))
    lines += ["\t" + symbol for symbol in symbols]
    with open(path + ".xml", "w") as f:
        f.write("\n".join(lines + ["</TextureAtlas>", ""]))


def figure(name, sitting):
    """An armature of the street's people, 100 units to the metre, its origin at the feet (at the
    seat when sitting): bones of slots that the bodies show, hide and colour; white slots take
    their colour from the code."""
    head = sym("Head", [img("skin", "white", 0, 0, 24, 28), img("face", "dark", 6, 10, 12, 4)]
               + [img(n, "white", x, y, w, h) for n, x, y, w, h in (
                   ("hairShort", 0, -2, 24, 8), ("hair2", -2, -2, 28, 14), ("hair3", -3, -2, 30, 34),
                   ("hoodOff", -3, 26, 30, 8), ("cup", 0, -8, 24, 10), ("beanie", 0, -8, 24, 12),
                   ("peakedCap", -2, -6, 30, 8), ("baseballCap", 0, -6, 30, 8), ("ushanka", -4, -8, 32, 22),
                   ("edge", 0, 2, 24, 3), ("hoodOn", -3, -4, 30, 34), ("helmet", -3, -6, 30, 26),
                   ("visor", 0, 8, 24, 10), ("glass", 0, 8, 24, 8))] + [img("summerHat", "sand", -8, -8, 40, 10)],
               -12, -170 + (85 if sitting else 0))
    body = sym("Body", [img(n, "white", x, y, w, h) for n, x, y, w, h in (
        ("backpack", -10, 5, 12, 35), ("pelvis", 2, 45, 36, 12), ("shirt", 2, 0, 36, 50), ("shirtLong", 2, 0, 36, 52),
        ("jacketShort", 0, 0, 40, 55), ("jacketLong", 0, 0, 40, 80), ("collar", 8, -4, 24, 6), ("scarf", 6, 0, 28, 8))],
        -20, -140 + (85 if sitting else 0))

    def hand(side, x, umbrella=False):
        slots = [img("sleeve", "white", 0, 0, 8, 40), img("shortSleeve", "white", 0, 0, 8, 14), img("skin", "white", 0, 38, 8, 10)]
        if umbrella:
            slots.append(img("umbrella", "white", -40, -70, 80, 20))
        return sym("Hand" + side, slots, x, -138 + (85 if sitting else 0))

    def leg_slots():
        return [img("pants", "white", 0, 0, 12, 38), img("skin", "white", 0, 28, 12, 8),
                img("boot", "white", -2, 30, 16, 15), img("shoe", "white", -2, 37, 16, 8)]

    if sitting:
        legs = [sym("ThighLeft", [img("pants", "white", 0, 0, 40, 12)], -12, -6), sym("LegLeft", leg_slots(), 26, -6),
                sym("ThighRight", [img("pants", "white", 0, 0, 40, 12)], -8, -2), sym("LegRight", leg_slots(), 30, -2)]
        arms = [img("ShoulderRight", "white", 14, -52, 10, 22), img("ForearmRight", "white", 20, -32, 24, 8)]
    else:
        legs = [sym("Leg" + side, [img("thigh", "white", 0, 0, 12, 40), sym("leg", leg_slots(), 0, 40)], x, -85)
                for side, x in (("Left", -14), ("Right", 2))]
        arms = []
    return sym(name, legs + [body, hand("Left", -26), head, hand("Right", 18), hand("Umbrella", 20, True)] + arms)


def street_life(path):
    """The street's actors: the people's figures, their vehicles, Ded Moroz and his gifts, and the
    Halloween ghosts."""
    figures = [figure(n, False) for n in ("Side", "Front", "Back")] + [figure("Sit", True)]
    vehicles = [
        sym("VespaSymbol", [img("body", "white", -70, -70, 140, 50), img("seat", "dark", -45, -78, 40, 8),
                            img("wheel1", "dark", -70, -24, 24, 24), img("wheel2", "dark", 46, -24, 24, 24)]),
        sym("HarleySymbol", [img("body", "white", -95, -80, 190, 45), img("seat", "dark", -75, -86, 45, 8),
                             img("wheel1", "dark", -100, -36, 36, 36), img("wheel2", "dark", 64, -36, 36, 36)]),
        sym("CarSymbol", [img("body", "white", -210, -140, 420, 100), img("window", "glass", -120, -130, 200, 40),
                          img("wheel1", "dark", -170, -50, 60, 50), img("wheel2", "dark", 110, -50, 60, 50)]),
    ]
    others = [
        sym("MorozSymbol", [img("coat", "roof", -25, -150, 50, 150), img("face", "sand", -12, -170, 24, 22),
                            img("beard", "white", -14, -155, 28, 30), img("hat", "roof", -14, -180, 28, 12),
                            img("bag", "wood", 20, -140, 30, 40)]),
        sym("GiftBox", [img("body", "white", -15, -26, 30, 26), img("ribbon", "white", -3, -26, 6, 26)]),
        sym("GiftStar", [img("star", "white", -8, -16, 16, 16)]),
        sym("GiftStripe", [img("stripe", "white", -15, -3, 30, 6)]),
        sym("Ghost1Symbol", [img("body", "white", -20, -60, 40, 56), img("face", "dark", -10, -50, 20, 12)]),
        sym("Ghost2Symbol", [img("body", "snow", -24, -52, 48, 48), img("face", "dark", -12, -42, 24, 10)]),
        sym("DeathSymbol", [img("body", "dark", -22, -80, 44, 78), img("face", "white", -9, -72, 18, 16)]),
    ]
    tree(path, figures + vehicles + others)


def landscape_share(path):
    """What several landscapes show: the Halloween pumpkin by day and lit at night, centred on its
    origin as its hit area is, and the Easter egg."""
    tree(path, [img("PumpkinDay", "light", -20, -18, 40, 36),
                sym("PumpkinNight", [img("body", "light", -20, -18, 40, 36), img("innerGlow", "neon", -10, -8, 20, 16)]),
                sym("EasterEgg", [img("shell", "neon", -8, -22, 16, 22), img("band", "light", -8, -13, 16, 4)])])


# The sounds the scene's code names, each a short clip: (names, seconds, tone in Hz, 0 for noise)
SOUNDS = [
    (["multi_tweet-%02d" % i for i in range(1, 16)], 0.12, 2000),
    (["crickets_loop_1"], 0.25, 3600),
    (["dog-%02d" % i for i in range(1, 11)], 0.12, 320),
    (["duck-%02d" % i for i in range(1, 9)], 0.12, 520),
    (["frog-%02d" % i for i in range(1, 13)], 0.12, 160),
    (["goose-01", "goose-02", "goose-03"], 0.12, 700),
    (["heron-01", "heron-02", "heron-03"], 0.12, 820),
    (["crane"], 0.12, 900),
    (["goat"], 0.15, 450),
    (["sheep1"], 0.15, 420),
    (["man_laugh-01"], 0.15, 250),
    (["woman_laugh-01"], 0.15, 400),
    (["light_switch_1"], 0.05, 0),
    (["harley-01", "harley-02"], 0.2, 90),
    (["vespa-01", "vespa-02", "vespa-03", "vespa-04"], 0.15, 180),
    (["cat-01"], 0.15, 700),
]


def main():
    clip = os.path.join(ASSETS, "clip", "stage")
    # sky: a white disc (sun, crown, glow, the moon's dark side), a grey disc (moon phases), a
    # small dark plane
    sky = icons.Canvas(32)
    sky.disc(0.25, 0.25, 0.24, (255, 255, 255, 255))
    sky.disc(0.75, 0.25, 0.24, (214, 219, 224, 255))
    sky.rect(0.55, 0.65, 0.95, 0.75, (60, 64, 72, 255))
    disc = (0, 0, 16, 16)
    atlas(os.path.join(clip, "sky", "sky"), sky, [(n,) + disc for n in ("moon_back", "crown", "glow")]
          + [("moon_phase_%02d" % i, 16, 0, 16, 16) for i in range(15)] + [("plane", 17, 20, 14, 5)])
    bolt = icons.Canvas(16)
    for i in range(16):
        bolt.rect((6 + (i % 4)) / 16, i / 16, (8 + (i % 4)) / 16, (i + 1) / 16, (255, 255, 240, 255))
    atlas(os.path.join(clip, "sky", "lightening"), bolt, [(n, 0, 0, 16, 16) for n in frames([("lightening", 8)])])
    cloud = icons.Canvas(16)
    cloud.cloud(0.05, 0.2, 0.9, (250, 250, 252, 255))
    atlas(os.path.join(clip, "sky", "amelie_clouds"), cloud, [(n, 0, 0, 16, 16) for n in ("amelie_cloud", "amelie_surprise")])
    # the aircrafts' sprite tree takes the colour cells; its symbols are in aircrafts.xml
    palette().save(os.path.join(clip, "aircrafts.png"))
    # rain and snow: 16 particle tiles side by side
    rain = icons.Canvas(16)
    snow = icons.Canvas(16)
    for i in range(16):
        rain.rect(i / 16, (i % 5) / 16, (i + 1) / 16, (11 + i % 5) / 16, (220, 230, 255, 180))
        snow.disc((i + 0.5) / 16, 0.5, 0.03 + 0.015 * (i % 3), (255, 255, 255, 255))
    rain.save(os.path.join(clip, "cover", "rain.png"))
    snow.save(os.path.join(clip, "cover", "snow.png"))
    # the airport's planes, one to a row: a white body with a tail of its airline's colour
    planes = icons.Canvas(64)
    names = ["Aerobus1", "Aerobus2", "Aerobus3", "Boing1"]
    tails = [(200, 40, 40, 255), (40, 90, 200, 255), (40, 160, 80, 255), (230, 150, 30, 255)]
    for i, tail in enumerate(tails):
        planes.rect(0.05, (i + 0.35) / 4, 0.95, (i + 0.6) / 4, (250, 250, 250, 255))
        planes.rect(0.8, (i + 0.1) / 4, 0.92, (i + 0.4) / 4, tail)
    atlas(os.path.join(ASSETS, "landscape", "airport", "planes"), planes, [(n, 0, 16 * i, 64, 16) for i, n in enumerate(names)])
    # the animals' frames, all on one picture each: a brown horse, a black and white cow
    horse = icons.Canvas(16)
    horse.rect(0.2, 0.3, 0.8, 0.6, (140, 90, 50, 255))
    horse.rect(0.75, 0.1, 0.9, 0.4, (140, 90, 50, 255))
    for x in (0.25, 0.7):
        horse.rect(x, 0.6, x + 0.08, 0.95, (110, 70, 40, 255))
    cow = icons.Canvas(16)
    cow.rect(0.15, 0.3, 0.8, 0.6, (245, 245, 240, 255))
    cow.rect(0.3, 0.35, 0.5, 0.5, (30, 30, 30, 255))
    cow.rect(0.75, 0.2, 0.92, 0.45, (245, 245, 240, 255))
    for x in (0.2, 0.68):
        cow.rect(x, 0.6, x + 0.08, 0.9, (200, 200, 195, 255))
    tracks = [("walk", 16), ("turn", 8), ("stand", 1), ("browse", 12), ("head", 8)]
    atlas(os.path.join(ASSETS, "horse"), horse, [(n, 0, 0, 16, 16) for n in frames(tracks + [("fly", 12)])])
    atlas(os.path.join(ASSETS, "cow"), cow, [(n, 0, 0, 16, 16) for n in frames(tracks)])
    # the animals' voices: a snort is noise, a neigh and a moo are tones
    sound = os.path.join(ASSETS, "sound", "yolib")
    for name in ("horse_snort-01", "horse_snort-02", "horse_snort-03"):
        wav(os.path.join(sound, name + ".ogg"), 0.3, 0)
    for name, tone in (("horse_neigh-01", 620), ("horse_neigh-02", 560), ("horse_neigh_long", 600)):
        wav(os.path.join(sound, name + ".ogg"), 0.6, tone)
    for i in range(1, 5):
        wav(os.path.join(sound, "moo-%02d.ogg" % i), 0.6, 110 + 10 * i)
    for names, seconds, tone in SOUNDS:
        for i, name in enumerate(names):
            wav(os.path.join(sound, name + ".ogg"), seconds, tone + 40 * i if tone else 0)
    street_life(os.path.join(clip, "street_life"))
    landscape_share(os.path.join(clip, "landscape_share"))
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
