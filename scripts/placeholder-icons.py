#!/usr/bin/env python3
"""Writes the app's placeholder icons as small PNGs (no imaging library needed): the weather icons
of the widget sets and the notification, the status bar's temperature icons t<N> and t_<N>, the
app icons, the widget buttons and the pictures of the main screen's guides. Each is a few plain shapes in colours that tell them apart.
Usage: scripts/placeholder-icons.py (from the repository root)."""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "res")


def write_png(path, pixels, size):
    raw = b"".join(b"\x00" + bytes(c for p in row for c in p) for row in pixels)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    png = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0))
    png += chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(png)


class Canvas:
    def __init__(self, size):
        self.size = size
        self.pixels = [[(0, 0, 0, 0)] * size for _ in range(size)]

    def disc(self, cx, cy, r, color):
        s = self.size
        for y in range(s):
            for x in range(s):
                if (x + 0.5 - cx * s) ** 2 + (y + 0.5 - cy * s) ** 2 <= (r * s) ** 2:
                    self.pixels[y][x] = color

    def rect(self, x0, y0, x1, y1, color):
        s = self.size
        for y in range(int(y0 * s), int(y1 * s)):
            for x in range(int(x0 * s), int(x1 * s)):
                self.pixels[y][x] = color

    def cloud(self, x, y, w, color):
        # three discs on a flat base, w wide, its top-left corner at x, y
        self.disc(x + w * 0.3, y + w * 0.32, w * 0.2, color)
        self.disc(x + w * 0.6, y + w * 0.25, w * 0.25, color)
        self.rect(x + w * 0.1, y + w * 0.32, x + w * 0.9, y + w * 0.5, color)
        self.disc(x + w * 0.1, y + w * 0.41, w * 0.09, color)
        self.disc(x + w * 0.9, y + w * 0.41, w * 0.09, color)

    def save(self, path):
        write_png(path, self.pixels, self.size)


SUN = (255, 193, 7, 255)
MOON = (207, 216, 220, 255)
CLOUD = (236, 239, 241, 255)
GREY = (144, 164, 174, 255)
DARK = (84, 110, 122, 255)
RAIN = (33, 150, 243, 255)
SNOW = (179, 229, 252, 255)
HAIL = (255, 255, 255, 255)
BOLT = (255, 235, 59, 255)
WHITE = (255, 255, 255, 255)


def brighter(color):
    return tuple(min(255, int(c + (255 - c) * 0.35)) for c in color[:3]) + (255,)


def weather_icon(index, size, bright):
    """The icons in WeatherIconPicker's order: clear, fair, partly and mostly cloudy by day and by
    night, overcast, rain, snow, hail, thunderstorm."""
    k = brighter if bright else (lambda c: c)
    c = Canvas(size)
    body = SUN if index % 2 == 0 else MOON
    if index in (0, 1):
        c.disc(0.5, 0.5, 0.32, k(body))
    elif index in (2, 3):
        c.disc(0.45, 0.42, 0.3, k(body))
        c.cloud(0.45, 0.5, 0.5, k(CLOUD))
    elif index in (4, 5):
        c.disc(0.35, 0.35, 0.25, k(body))
        c.cloud(0.2, 0.35, 0.75, k(CLOUD))
    elif index in (6, 7):
        c.disc(0.28, 0.3, 0.18, k(body))
        c.cloud(0.1, 0.3, 0.85, k(GREY))
    elif index == 8:
        c.cloud(0.05, 0.2, 0.9, k(GREY))
    elif index in (9, 10, 11):
        c.cloud(0.05, 0.05, 0.9, k(GREY))
        drop = {9: RAIN, 10: SNOW, 11: HAIL}[index]
        for i, x in enumerate((0.3, 0.5, 0.7)):
            y = 0.7 + (0.08 if i == 1 else 0)
            if index == 9:
                c.rect(x - 0.03, y - 0.06, x + 0.03, y + 0.08, k(drop))
            else:
                c.disc(x, y, 0.07 if index == 10 else 0.05, k(drop))
    elif index == 12:
        c.cloud(0.05, 0.05, 0.9, k(DARK))
        c.rect(0.45, 0.55, 0.55, 0.75, k(BOLT))
        c.rect(0.4, 0.72, 0.5, 0.9, k(BOLT))
    return c


# 3x5 digits for the temperature icons
FONT = {
    "0": ["111", "101", "101", "101", "111"], "1": ["010", "110", "010", "010", "111"],
    "2": ["111", "001", "111", "100", "111"], "3": ["111", "001", "111", "001", "111"],
    "4": ["101", "101", "111", "001", "001"], "5": ["111", "100", "111", "001", "111"],
    "6": ["111", "100", "111", "101", "111"], "7": ["111", "001", "010", "010", "010"],
    "8": ["111", "101", "111", "101", "111"], "9": ["111", "101", "111", "001", "111"],
    "-": ["000", "000", "111", "000", "000"],
}


def text_icon(text, size, scale):
    c = Canvas(size)
    width = (len(text) * 4 - 1) * scale
    x0 = (size - width) // 2
    y0 = (size - 5 * scale) // 2
    for i, ch in enumerate(text):
        for row, bits in enumerate(FONT[ch]):
            for col, bit in enumerate(bits):
                if bit == "1":
                    for dy in range(scale):
                        for dx in range(scale):
                            c.pixels[y0 + row * scale + dy][x0 + (i * 4 + col) * scale + dx] = WHITE
    return c


def main():
    nodpi = os.path.join(RES, "drawable-nodpi")
    for i in range(13):
        weather_icon(i, 32, False).save(os.path.join(nodpi, "weather_icons_color_%02d.png" % i))
        weather_icon(i, 32, True).save(os.path.join(nodpi, "weather_icons_colorbright_%02d.png" % i))
        weather_icon(i, 48, False).save(os.path.join(nodpi, "weather_icons_color_large_%02d.png" % i))
    for t in range(-60, 131):
        name = "t%d" % t if t >= 0 else "t_%d" % -t
        text_icon(str(t), 24, 1).save(os.path.join(nodpi, name + ".png"))

    app = Canvas(48)
    app.disc(0.5, 0.5, 0.48, (17, 126, 177, 255))
    app.disc(0.5, 0.42, 0.2, SUN)
    app.cloud(0.2, 0.4, 0.6, CLOUD)
    app.save(os.path.join(nodpi, "ic_yowindow.png"))
    os.makedirs(os.path.join(RES, "mipmap-nodpi"), exist_ok=True)
    app.save(os.path.join(RES, "mipmap-nodpi", "ic_launcher_round.png"))
    app.save(os.path.join(RES, "mipmap-nodpi", "ic_launcher.png"))
    small = Canvas(24)
    small.disc(0.5, 0.5, 0.42, WHITE)
    small.disc(0.5, 0.5, 0.26, (0, 0, 0, 0))
    small.save(os.path.join(nodpi, "ic_yowindow_transparent.png"))

    refresh = Canvas(24)
    refresh.disc(0.5, 0.5, 0.4, WHITE)
    refresh.disc(0.5, 0.5, 0.26, (0, 0, 0, 0))
    refresh.rect(0.5, 0.0, 1.0, 0.5, (0, 0, 0, 0))
    refresh.rect(0.55, 0.1, 0.8, 0.35, WHITE)
    refresh.save(os.path.join(nodpi, "ic_widget_refresh.png"))
    settings = Canvas(24)
    settings.disc(0.5, 0.5, 0.4, WHITE)
    settings.disc(0.5, 0.5, 0.18, (0, 0, 0, 0))
    for x, y in ((0.5, 0.08), (0.5, 0.92), (0.08, 0.5), (0.92, 0.5)):
        settings.disc(x, y, 0.1, WHITE)
    settings.save(os.path.join(nodpi, "ic_widget_settings.png"))

    # the pictures of the guides' dialogs: an egg on grass, a tower against the sky, a barn
    egg = Canvas(64)
    egg.rect(0, 0, 1, 1, (139, 195, 74, 255))
    egg.disc(0.5, 0.5, 0.3, SUN)
    egg.save(os.path.join(nodpi, "easter_egg_preview_640.png"))
    paris = Canvas(64)
    paris.rect(0, 0, 1, 1, (100, 181, 246, 255))
    paris.rect(0.42, 0.15, 0.58, 1, DARK)
    paris.save(os.path.join(nodpi, "paris_welcome_640.png"))
    americana = Canvas(64)
    americana.rect(0, 0, 1, 1, (255, 204, 128, 255))
    americana.rect(0.25, 0.35, 0.75, 1, (198, 40, 40, 255))
    americana.save(os.path.join(nodpi, "americana_promo_640.png"))


if __name__ == "__main__":
    main()
