#!/usr/bin/env python3
"""Placeholder art for CatMID: flat-colour PNGs plus the module, frame, object and
sprite-set files GameCanvas.loadPools/loadSprites read (their formats: the readers, and the README's Game data).
Standard library only. Run from anywhere: python3 tools/make_art.py"""
import os, struct, sys, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")

# ---------------------------------------------------------------- PNG canvas
class Img:
    def __init__(self, w, h):
        self.w, self.h = w, h
        self.px = [[None] * w for _ in range(h)]  # None = transparent

    def rect(self, x, y, w, h, c):
        for j in range(max(0, y), min(self.h, y + h)):
            for i in range(max(0, x), min(self.w, x + w)):
                self.px[j][i] = c

    def box(self, x, y, w, h, fill, edge):
        self.rect(x, y, w, h, edge)
        self.rect(x + 1, y + 1, w - 2, h - 2, fill)

    def disc(self, x, y, w, h, c):
        cx, cy, rx, ry = x + (w - 1) / 2.0, y + (h - 1) / 2.0, w / 2.0, h / 2.0
        for j in range(y, y + h):
            for i in range(x, x + w):
                if ((i - cx) / rx) ** 2 + ((j - cy) / ry) ** 2 <= 1.0 and 0 <= i < self.w and 0 <= j < self.h:
                    self.px[j][i] = c

    def tri(self, x, y, s, d, c):
        """Filled triangle in an s*s cell pointing d: 0 down, 1 right, 2 up, 3 left."""
        for j in range(s):
            for i in range(s):
                a, b = (i, j) if d in (0, 2) else (j, i)
                depth = b if d in (0, 1) else s - 1 - b
                if abs(a - (s - 1) / 2.0) <= (s - 1 - depth) / 2.0:
                    self.px[y + j][x + i] = c

    def text(self, x, y, s, c, scale=1, edge=None):
        for ch in s:
            g = FONT[ch]
            if edge is not None:
                for j in range(5):
                    for i in range(3):
                        if g[j][i] == "1":
                            self.rect(x + i * scale - 1, y + j * scale - 1, scale + 2, scale + 2, edge)
            for j in range(5):
                for i in range(3):
                    if g[j][i] == "1":
                        self.rect(x + i * scale, y + j * scale, scale, scale, c)
            x += 4 * scale

    def save(self, path):
        raw = bytearray()
        for row in self.px:
            raw.append(0)
            for p in row:
                raw += bytes((0, 0, 0, 0)) if p is None else bytes(((p >> 16) & 255, (p >> 8) & 255, p & 255, 255))
        def chunk(t, d):
            c = struct.pack(">I", len(d)) + t + d
            return c + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
        data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", self.w, self.h, 8, 6, 0, 0, 0))
        data += chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b"")
        with open(path, "wb") as f:
            f.write(data)

FONT = {
    "0": "111 101 101 101 111", "1": "010 110 010 010 111", "2": "111 001 111 100 111",
    "3": "111 001 111 001 111", "4": "101 101 111 001 001", "5": "111 100 111 001 111",
    "6": "111 100 111 101 111", "7": "111 001 010 010 010", "8": "111 101 111 101 111",
    "9": "111 101 111 001 111", "+": "000 010 111 010 000", "-": "000 000 111 000 000",
    "*": "000 101 010 101 000", "%": "101 001 010 100 101", "/": "001 001 010 100 100",
    "M": "101 111 111 101 101", "I": "111 010 010 010 111", "S": "111 100 111 001 111",
    ":": "000 010 000 010 000", "C": "111 100 100 100 111", "A": "010 101 111 101 101",
    "T": "111 010 010 010 010", "D": "110 101 101 101 110", "K": "101 101 110 101 101",
    "O": "111 101 101 101 111", "X": "101 101 010 101 101", " ": "000 000 000 000 000",
}
FONT = {k: v.split() for k, v in FONT.items()}
GLYPHS = "0123456789+-*%/MIS:"   # drawNumber glyph ids 0..17 (15..17 = the three miss glyphs), 18 ':'

# ---------------------------------------------------------------- data registries
modules, frames, objects = [], [], []
M = {}

def mod(name, img, x, y, w, h, tr=0):
    M[name] = len(modules)
    modules.append((img, x, y, w, h, tr))
    return M[name]

def frame(parts, dur=None):
    """parts: list of module ids or (module, dx, dy)."""
    frames.append(([p if isinstance(p, tuple) else (p, 0, 0) for p in parts], dur))
    return len(frames) - 1

def obj(name, kind, cat, anims, delay=2, extra=0, note=""):
    objects.append((name, delay, kind, extra, cat, anims, note))
    return len(objects) - 1

DARK, WHITE = 0x201008, 0xFFFFFF
ICON_COLOURS = [0xE04040, 0x4080E0, 0x40C040, 0xE0C040, 0xC060E0, 0x40C0C0, 0xE08040, 0xA0A0A0, 0x806040, 0xF080B0]

# ---------------------------------------------------------------- img0: UI sheet
ui = Img(128, 128)
FONT_ROWS = [("white", WHITE), ("yellow", 0xFFE040), ("green", 0x60F060), ("cyan", 0x60D0FF), ("red", 0xFF5040)]
for r, (cname, col) in enumerate(FONT_ROWS):
    for g, ch in enumerate(GLYPHS):
        x, y = g * 6, r * 8
        ui.text(x + 1, y + 1, ch, col, 1, DARK)
        mod("glyph_%s_%d" % (cname, g), 0, x, y, 5, 7)
y0 = 40
# window corners (UiRenderer parts 8-11 gold, 12-15 dark), each 7x7 L-shape, one per corner
for k, (c1, c2) in enumerate([(0xFFF3A6, 0x371A04), (0xC0C0D0, 0x060608)]):
    for corner in range(4):
        x = (k * 4 + corner) * 8
        ui.box(x, y0, 7, 7, c1, c2)
        ui.rect(x + 2, y0 + 2, 3, 3, c2)
        mod("corner%d_%d" % (k, corner), 0, x, y0, 7, 7)
ui.box(64, y0, 13, 5, 0xFFF3A6, 0x371A04); mod("orn_h_out", 0, 64, y0, 13, 5)
ui.rect(78, y0, 7, 3, 0xE04040);           mod("orn_h_in", 0, 78, y0, 7, 3)
ui.box(86, y0, 5, 13, 0xFFF3A6, 0x371A04); mod("orn_v_out", 0, 86, y0, 5, 13)
ui.rect(92, y0, 3, 7, 0xE04040);           mod("orn_v_in", 0, 92, y0, 3, 7)
ui.box(96, y0, 4, 10, 0xFFE040, DARK);     mod("thumb", 0, 96, y0, 4, 10)
y1 = 56
for d, name in enumerate(["arrow_down", "arrow_right", "arrow_up", "arrow_left"]):
    ui.tri(d * 8, y1, 7, d, 0xFFE040)
    mod(name, 0, d * 8, y1, 7, 7)
ui.disc(32, y1, 8, 8, 0xFFD000); ui.rect(35, y1 + 2, 2, 4, 0xA07000); mod("coin", 0, 32, y1, 8, 8)
ui.tri(40, y1, 7, 2, 0xFFFF80); ui.tri(40, y1 + 1, 7, 0, 0xFFFF80); mod("star", 0, 40, y1, 7, 8)
ui.tri(48, y1, 7, 2, 0x606060); ui.tri(48, y1 + 1, 7, 0, 0x606060); mod("star_off", 0, 48, y1, 7, 8)
ui.box(56, y1, 8, 8, 0x40C040, DARK); ui.rect(58, y1 + 3, 4, 2, WHITE); mod("ok", 0, 56, y1, 8, 8)
ui.box(64, y1, 8, 8, 0xE04040, DARK); ui.text(66, y1 + 1, "X", WHITE); mod("back", 0, 64, y1, 8, 8)
ui.tri(72, y1, 7, 1, 0xFFFFFF); mod("cursor", 0, 72, y1, 7, 7)
ui.tri(80, y1, 7, 1, 0x808080); mod("cursor_dim", 0, 80, y1, 7, 7)
ui.rect(88, y1, 2, 6, WHITE); mod("gauge_tip", 0, 88, y1, 2, 6)
ui.rect(90, y1, 2, 6, 0xFFE040); mod("gauge_tip2", 0, 90, y1, 2, 6)
y2 = 64
ui.box(0, y2, 52, 6, 0x301010, DARK);   mod("gauge_bg", 0, 0, y2, 52, 6)
ui.rect(52, y2, 50, 4, 0xE03030);       mod("gauge_red", 0, 52, y2, 50, 4)
ui.rect(52, y2 + 4, 50, 1, 0xFF9090);   mod("gauge_red_hi", 0, 52, y2 + 4, 50, 1)
ui.rect(0, y2 + 6, 50, 4, 0xE0C020);    mod("gauge_gold", 0, 0, y2 + 6, 50, 4)
ui.rect(50, y2 + 6, 50, 1, 0xFFF0A0);   mod("gauge_gold_hi", 0, 50, y2 + 6, 50, 1)
ui.box(0, y2 + 10, 64, 10, 0x503020, 0xFFF3A6); mod("bar", 0, 0, y2 + 10, 64, 10)
ui.box(64, y2 + 10, 24, 16, 0x305080, 0xFFF3A6); mod("badge", 0, 64, y2 + 10, 24, 16)
y3 = 92
for k, c in enumerate(ICON_COLOURS):
    ui.box(k * 12, y3, 12, 12, c, DARK)
    ui.rect(k * 12 + 4, y3 + 4, 4, 4, WHITE)
    mod("icon%d" % k, 0, k * 12, y3, 12, 12)
ui.box(0, 104, 78, 22, 0x604020, 0xFFF3A6); mod("button", 0, 0, 104, 78, 22)
ui.box(80, 104, 16, 16, 0xC04080, WHITE); ui.text(82, 109, "C", WHITE); mod("hud_icon", 0, 80, 104, 16, 16)
ui.disc(96, 104, 20, 20, 0xFFFF60); mod("glow", 0, 96, 104, 20, 20)
ui.box(116, 104, 12, 16, 0x3060C0, WHITE); mod("card", 0, 116, 104, 12, 16)

def icon(k):
    return M["icon%d" % (k % 10)]

def digits(cname, extra=()):
    parts = [M["glyph_%s_%d" % (cname, g)] for g in range(10)]
    parts += [M["glyph_%s_14" % cname], M["glyph_%s_18" % cname], M["glyph_%s_12" % cname]]  # 10 '/', 11 ':', 12 'x'
    return parts + list(extra)

# ---------------------------------------------------------------- img1: field characters (16x24, 4 facings x 2 steps)
chars = Img(128, 144)
CHARS = [("hero", 0x3050E0, 0xF0C090), ("hero2", 0x20B0B0, 0xF0C090), ("npc", 0x30A030, 0xE0B080),
         ("shop", 0xE0C020, 0xE0B080), ("inn", 0xE07020, 0xE0B080), ("monster", 0xD02020, 0x802080)]
for r, (name, body, head) in enumerate(CHARS):
    for d in range(4):
        for step in range(2):
            x, y = (d * 2 + step) * 16, r * 24
            chars.box(x + 3, y + 9, 10, 11, body, DARK)
            chars.disc(x + 3, y + 1, 10, 9, head)
            leg = 1 if step else 0
            chars.rect(x + 4 + leg, y + 20, 3, 4, DARK)
            chars.rect(x + 9 - leg, y + 20, 3, 4, DARK)
            ex, ey = [(7, 6), (11, 5), (7, 2), (2, 5)][d]          # face mark on the facing side
            chars.rect(x + ex, y + ey, 2, 2, DARK)
            mod("%s_%d_%d" % (name, d, step), 1, x, y, 16, 24)

# ---------------------------------------------------------------- img2: battle units (32x32)
units = Img(256, 40)
UNITS = [("warrior", 0x3050E0), ("mage", 0x9040D0), ("archer", 0x30A060), ("priest", 0xE0E0E0),
         ("slime", 0x40D040), ("bat", 0x703090), ("golem", 0x808080), ("boss", 0xC01010)]
for k, (name, c) in enumerate(UNITS):
    x = k * 32
    if k < 4:
        units.box(x + 9, 12, 14, 16, c, DARK); units.disc(x + 10, 2, 12, 11, 0xF0C090)
        units.rect(x + 11, 28, 4, 4, DARK); units.rect(x + 18, 28, 4, 4, DARK)
        units.rect(x + 24, 10, 3, 16, 0xC0C0C0)                       # weapon on the right: heroes face right
    else:
        units.disc(x + 2, 6, 28, 26, DARK); units.disc(x + 3, 7, 26, 24, c)
        units.rect(x + 8, 14, 4, 4, WHITE); units.rect(x + 20, 14, 4, 4, WHITE)  # eyes: enemies face you
    mod("unit_" + name, 2, x, 0, 32, 32)
units.text(0, 33, "0", WHITE); mod("popup_cell", 2, 0, 32, 6, 8)   # width only (drawPopupText char width)

# ---------------------------------------------------------------- img3: field tiles (16x16)
tiles = Img(128, 16)
TILES = [("grass", 0x50A040, 0x60B850, 0), ("path", 0xC0A060, 0xD0B070, 0), ("water", 0x2050C0, 0x4080E0, 15),
         ("wall", 0x606070, 0x808090, 15), ("floor", 0x906030, 0xA07040, 0), ("bridge", 0x805020, 0xC09050, 0),
         ("dark", 0x202020, 0x303030, 15), ("sand", 0xE0D090, 0xF0E0A0, 0)]
for k, (name, c1, c2, flags) in enumerate(TILES):
    x = k * 16
    tiles.rect(x, 0, 16, 16, c1)
    tiles.rect(x + 3, 3, 3, 2, c2); tiles.rect(x + 10, 9, 3, 2, c2)
    if name == "wall":
        tiles.rect(x, 7, 16, 1, 0x404048); tiles.rect(x + 8, 0, 1, 7, 0x404048)
    mod("tile_" + name, 3, x, 0, 16, 16)

# ---------------------------------------------------------------- img4: map objects
things = Img(160, 24)
things.box(0, 4, 16, 12, 0x905020, DARK); things.rect(0, 8, 16, 2, 0xFFD000); mod("chest", 4, 0, 4, 16, 12)
things.box(16, 4, 16, 12, 0x603010, DARK); things.rect(18, 5, 12, 3, 0x000000); mod("chest_open", 4, 16, 4, 16, 12)
things.box(32, 4, 12, 12, 0x808080, DARK); things.rect(36, 2, 4, 6, 0xE02020); mod("switch_off", 4, 32, 2, 12, 14)
things.box(48, 4, 12, 12, 0x808080, DARK); things.rect(52, 8, 4, 8, 0x20E020); mod("switch_on", 4, 48, 2, 12, 14)
things.box(64, 0, 16, 16, 0xE040E0, WHITE); things.tri(68, 4, 8, 2, WHITE); mod("exit", 4, 64, 0, 16, 16)
things.disc(80, 0, 16, 16, 0x40E0F0); things.disc(84, 4, 8, 8, WHITE); mod("teleport", 4, 80, 0, 16, 16)
things.disc(96, 2, 16, 14, 0x707070); things.disc(99, 4, 6, 4, 0xA0A0A0); mod("rock", 4, 96, 2, 16, 14)
things.rect(118, 16, 4, 8, 0x704010); things.disc(112, 0, 16, 17, 0x208020); mod("tree", 4, 112, 0, 16, 24)
things.rect(128, 10, 2, 6, 0x40A040); things.rect(133, 12, 2, 4, 0x40A040); things.rect(127, 8, 4, 3, 0xF04080)
things.rect(132, 10, 4, 3, 0xFFFF40); mod("flowers", 4, 127, 8, 10, 8)
things.rect(142, 8, 2, 8, 0x704010); things.box(138, 2, 10, 7, 0xD0A060, DARK); mod("sign", 4, 138, 2, 10, 14)
things.rect(148, 0, 12, 12, 0x303030); mod("roof", 4, 148, 0, 12, 12)
things.box(148, 12, 8, 8, 0xFFFFFF, 0xE02020); mod("marker", 4, 148, 12, 8, 8)

# ---------------------------------------------------------------- img5: effects
fx = Img(128, 24)
fx.disc(0, 0, 24, 24, 0xFFFFA0); fx.disc(6, 6, 12, 12, WHITE); mod("fx_hit", 5, 0, 0, 24, 24)
for i in range(20):
    fx.rect(26 + i, 2 + i, 3, 2, WHITE)
mod("fx_slash", 5, 24, 0, 24, 24)
fx.disc(48, 0, 24, 24, 0xF06010); fx.disc(54, 4, 12, 16, 0xFFD020); mod("fx_fire", 5, 48, 0, 24, 24)
fx.rect(82, 2, 4, 20, 0x60FF60); fx.rect(74, 10, 20, 4, 0x60FF60); mod("fx_heal", 5, 72, 0, 24, 24)
fx.disc(96, 0, 24, 24, 0xFF2020); fx.disc(100, 4, 16, 16, None); mod("fx_ring", 5, 96, 0, 24, 24)
fx.disc(120, 0, 8, 8, 0xFFFFFF); mod("fx_spark", 5, 120, 0, 8, 8)

# ---------------------------------------------------------------- img6: battle background 240x200, img7: title
bg = Img(240, 320)
bg.rect(0, 0, 240, 130, 0x5080C0); bg.rect(0, 100, 240, 30, 0x6090D0)
bg.rect(0, 130, 240, 190, 0x608040); bg.rect(0, 130, 240, 3, 0x405020)
for k in range(6):
    bg.rect(10 + k * 40, 170 + (k % 2) * 60, 12, 4, 0x70A050)
mod("battle_bg", 6, 0, 0, 240, 320)
mod("scene_pic", 6, 40, 40, 160, 100)
title = Img(240, 320)
for k in range(8):
    title.rect(0, k * 40, 240, 40, [0x101840, 0x182050, 0x202860, 0x283070, 0x303880, 0x384090, 0x4048A0, 0x4850B0][k])
mod("title_bg", 7, 0, 0, 240, 320)
logo = Img(120, 40)
logo.box(0, 0, 120, 40, 0xE08020, 0xFFF3A6)
logo.text(14, 10, "CATMID", WHITE, 4, DARK)
for name, img in (("logo", 8),):
    mod(name, img, 0, 0, 120, 40)
IMAGES = [ui, chars, units, tiles, things, fx, bg, title, logo]

def late_modules():
    """Modules added after the first release: appended, so the ids published before stay valid."""
    # intro pages: 160x100 pictures on img6 below the battle background
    for k, (sky, land) in enumerate([(0x203060, 0x305020), (0x401818, 0x302010), (0xE09040, 0x508030)]):
        x, y = 0, 320 + k * 100
        bg.rect(x, y, 160, 60, sky); bg.rect(x, y + 60, 160, 40, land)
        if k == 0:                                  # castle under a moon
            bg.disc(x + 120, y + 8, 16, 16, 0xFFFFC0); bg.rect(x + 40, y + 30, 50, 30, 0x808090)
            bg.rect(x + 35, y + 20, 12, 40, 0x707080); bg.rect(x + 83, y + 20, 12, 40, 0x707080)
        elif k == 1:                                # monster eyes in the dark
            bg.disc(x + 40, y + 25, 80, 60, 0x200808)
            bg.rect(x + 60, y + 45, 10, 6, 0xFF2020); bg.rect(x + 90, y + 45, 10, 6, 0xFF2020)
        else:                                       # village house at sunrise
            bg.disc(x + 20, y + 40, 30, 30, 0xFFE060); bg.rect(x + 70, y + 50, 50, 30, 0xC08040)
            bg.rect(x + 66, y + 40, 58, 12, 0xA03020)
            bg.rect(x + 90, y + 62, 10, 18, 0x402010)
        mod("page%d" % k, 6, x, y, 160, 100)

bg.h = 620
bg.px += [[None] * bg.w for _ in range(300)]
late_modules()

# ---------------------------------------------------------------- frames and objects
def empty_frame():
    return frame([])

EMPTY = empty_frame()

def char_object(name, kind=0, note="", speed=2):
    idle = [frame([M["%s_%d_0" % (name, d)]]) for d in range(4)]
    step = [frame([M["%s_%d_1" % (name, d)]]) for d in range(4)]
    jump = frame([(M["%s_0_0" % name], 0, -4)])
    anims = [[idle[d]] for d in range(4)] + [[step[d], idle[d]] for d in range(4)]
    anims += [[idle[0], jump] for _ in range(16)]                     # poses 8..23 (10 win, 16 flee, ...)
    return obj(name, kind, 1, anims, extra=speed, note=note)

def unit_object(name, note=""):
    m = M["unit_" + name]
    stand = frame([m]); bob = frame([(m, 0, -2)])
    lunge = frame([(m, -8, 0)]); hurt = frame([(m, 3, 0)])
    anims = [[stand, bob]] * 8 + [[stand, lunge, lunge, stand], [stand, hurt, stand]] * 8
    return obj(name, 0, 1, anims, note=note)

def effect_frames(m, n=3):
    return [frame([(m, 0, 0)]), frame([(m, 0, -2), (M["fx_spark"], 8, -8)]), frame([(M["fx_spark"], 0, -6)])][:n]

def effect_object(name, m, kind, note=""):
    seq = effect_frames(m)
    return obj(name, kind, 1, [seq] * 32, delay=1, note=note)

O = {}
O["hero"] = char_object("hero", note="the player (objectIds[1][heroIndex]; heroIndex 0)", speed=4)
O["hero2"] = char_object("hero2", note="second hero (joins)", speed=4)
O["npc"] = char_object("npc", note="villager")
O["shop"] = char_object("shop", note="shopkeeper")
O["inn"] = char_object("inn", note="innkeeper")
O["monster"] = char_object("monster", note="field enemy (fixed-battle character)")
f_chest, f_open = frame([M["chest"]]), frame([M["chest_open"]])
O["chest"] = obj("chest", 0, 0, [[f_chest], [f_open]], note="anim 0 closed, 1 open")
f_off, f_on = frame([M["switch_off"]]), frame([M["switch_on"]])
O["switch"] = obj("switch", 0, 0, [[f_off], [f_on]], note="anim 0 off, 1 on")
f_tel = frame([M["teleport"]])
O["teleport"] = obj("teleport", 0, 1, [[f_tel, frame([(M["teleport"], 0, -1)])]], note="teleport pad (actor with a script)")
O["sign"] = obj("sign", 0, 0, [[frame([M["sign"]])]], note="sign post")
f_exit = frame([M["exit"]])
O["exit"] = obj("exit", 62, 1, [[f_exit]], note="kind 62 exit marker (battle.exitIndex)")
O["entrance"] = obj("entrance", 53, 1, [[frame([(M["marker"], 0, 0)])]], note="kind 53 battle-map entrance marker")
O["scene"] = obj("scene", 52, 1, [[frame([M["fx_ring"]])]], note="kind 52 scene marker (sceneObjectIndex; SR addUnitToSlot(..,52))")
O["trigger"] = obj("trigger", 50, 1, [[EMPTY]], note="kind 50 no-sprite trigger (Actor type 2)")
O["overlay"] = obj("overlay", 51, 1, [[frame([M["roof"]])]], note="kind 51 drawn on top")
O["rock"] = obj("rock", 0, 0, [[frame([M["rock"]])]], note="category 0: obstacle (layer-0 map object)")
O["tree"] = obj("tree", 0, 0, [[frame([(M["tree"], 0, -4)])]], note="category 0: obstacle")
O["flowers"] = obj("flowers", 0, 2, [[frame([M["flowers"]])]], note="category 2: decoration")
for n in ("warrior", "mage", "archer", "priest"):
    O["b_" + n] = unit_object(n, note="hero battle sprite")
for n in ("slime", "bat", "golem", "boss"):
    O["b_" + n] = unit_object(n, note="enemy battle sprite")
O["fx_hit"] = effect_object("fx_hit", M["fx_hit"], 1, "battle effect, 32 anims")
O["fx_slash"] = effect_object("fx_slash", M["fx_slash"], 2, "battle effect")
O["fx_fire"] = effect_object("fx_fire", M["fx_fire"], 3, "battle effect")
O["fx_heal"] = effect_object("fx_heal", M["fx_heal"], 4, "battle effect")
O["fx_target"] = effect_object("fx_target", M["fx_ring"], 5, "target cursor / damage marker")
pages = [[frame([M["page%d" % k]]), frame([(M["page%d" % k], 0, -1)])] for k in range(3)]
O["intro"] = obj("intro", 0, 1, pages, note="cut-scene pictures (anims = pages 0-2)")
O["battlefield"] = obj("battlefield", 0, 1, [[frame([M["battle_bg"]])]], note="battle map picture (slotIds[1][7], anim 0)")
for k in range(8):
    O["cursor%d" % k] = obj("cursor%d" % k, 54 + k, 0, [[frame([(M["marker"], 0, 0)])]],
                            note="kind %d (BattleScreen.cursorTypes[%d])" % (54 + k, k))

# ---------------------------------------------------------------- sprite sets
sets = {}

def sprite_set(sid, images, seq, what):
    sets[sid] = (images, seq, what)

# set 2: uiSprites = spriteList = borderImage; tick = frame index 0..9, part = glyph/icon
u0 = [icon(k) for k in range(35)]
for k in range(4):
    u0[8 + k] = M["corner0_%d" % k]
    u0[12 + k] = M["corner1_%d" % k]
u0[17] = M["thumb"]
for a in (18, 26, 33):
    u0[a], u0[a + 1] = M["orn_h_out"], M["orn_h_in"]
for a in (20, 24, 28):
    u0[a], u0[a + 1] = M["orn_v_out"], M["orn_v_in"]
u3 = digits("white", [icon(k) for k in range(13, 34)])
u3[21] = M["cursor"]; u3[33] = M["arrow_down"]
u4 = [icon(k) for k in range(54)]
u4[0], u4[1], u4[2] = M["bar"], M["cursor"], M["cursor_dim"]
u4[16], u4[23], u4[34], u4[39] = M["coin"], M["star"], M["star_off"], M["arrow_down"]
u4[47], u4[48], u4[49], u4[50] = M["gauge_red"], M["gauge_red_hi"], M["gauge_gold"], M["gauge_gold_hi"]
u4[51], u4[52], u4[53] = M["gauge_tip"], M["gauge_tip2"], M["gauge_bg"]
u9 = [M["badge"]] + [icon(k) for k in range(1, 24)]
ui_frames = [u0, digits("green"), digits("cyan"), u3, u4, [icon(k) for k in range(16)], digits("white"),
             [icon(k) for k in range(11)], digits("yellow"), u9]
sprite_set(2, [0], [frame(p) for p in ui_frames],
           "ui: frame=tick 0..9; 0 window skin (8-15 corners, 17 thumb, 18-29/33-34 ornaments), "
           "1/2/3/6/8 digit fonts (parts 0-9, 10 '/', 11 ':', 12 'x'), 4 bars/gauges/markers, 9 badges")
sprite_set(3, [5], [frame([(M["fx_spark"], 0, -k)]) for k in range(4)], "effects: sparkle")
icon_frames = [frame([icon(k)]) for k in range(16)]
sprite_set(4, [0], icon_frames, "icons: frame = icon id 0..15")
# set 5: digit font, frame 0 white (style 0), frame 1 green (style 1); part = glyph 0..17
sprite_set(5, [0], [frame([M["glyph_white_%d" % g] for g in range(18)]),
                    frame([M["glyph_green_%d" % g] for g in range(18)])],
           "digit font: tick 0 white / 1 green, part = glyph 0-9 + - * % / and the 3 miss glyphs")
sprite_set(6, [0], icon_frames, "items: frame = item icon")
sprite_set(8, [6], [frame([M["battle_bg"]])], "battle background (mapSprites = battleBackground)")
for sid, n in ((9, "warrior"), (12, "mage"), (13, "archer"), (14, "priest")):
    sprite_set(sid, [2], [frame([M["unit_" + n]])], "hero sprite, class " + n)
sprite_set(10, [0], [frame([icon(k) for k in range(6)] + [(M["button"], 39, 11)]), frame([icon(0), icon(1), M["hud_icon"]])],
           "hud: tick 0 part 6 = button 78x22, tick 1 part 2 = hud icon")
sprite_set(17, [4], [frame([M["tree"]])], "world")
sprite_set(21, [5], [frame([(M["fx_spark"], -100, -140), (M["fx_spark"], 100, -140)])], "battle overlay (extraSprites = battleOverlay)")
sprite_set(0, [7], [frame([M["title_bg"]])], "title background")
sprite_set(1, [5], [frame([(M["fx_spark"], -60 + 8 * k, -100 + 4 * k)]) for k in range(8)], "title effect")
sprite_set(7, [8], [frame([M["logo"]])], "title logo")

def popup(row_module):
    return [frame([(row_module, 6 * i, -2 * t) for i in range(6)]) for t in range(10)]

sprite_set(11, [2], popup(M["popup_cell"]), "damage popup: 10 frames (lifetime), 6 char cells, image 2 -> font style 0")
sprite_set(15, [0], popup(M["glyph_green_0"]), "heal popup: image 0 -> font style 1 (green)")
sprite_set(16, [2], popup(M["popup_cell"]), "status popup")
sprite_set(20, [0], [frame([M["arrow_right"]]), frame([(M["arrow_right"], 2, 0)])], "page arrow right")
sprite_set(22, [0], [frame([M["arrow_left"]]), frame([(M["arrow_left"], -2, 0)])], "page arrow left")
sprite_set(23, [0], [frame([M["card"]]), frame([(M["card"], 0, -2)]), frame([M["glow"], M["card"]])], "overlay (card draw)")
sprite_set(24, [0], [frame([M["glow"]]), EMPTY], "glow")
sprite_set(25, [0], [frame([M["ok"]])], "OK icon")
sprite_set(26, [0], [frame([M["back"]])], "back icon")

# ---------------------------------------------------------------- checks
def check():
    for i, (img, x, y, w, h, tr) in enumerate(modules):
        im = IMAGES[img]
        assert 0 <= x and 0 <= y and x + w <= im.w and y + h <= im.h and w > 0 and h > 0, ("module", i)
        assert any(im.px[j][q] is not None for j in range(y, y + h) for q in range(x, x + w)), ("blank module", i)
    for i, (parts, d) in enumerate(frames):
        for m, dx, dy in parts:
            assert 0 <= m < len(modules) and -512 <= dx < 512 and -512 <= dy < 512, ("frame", i)
    for i, o in enumerate(objects):
        assert o[5] and all(a for a in o[5]), ("object without anims/frames", i)
        assert all(0 <= f < len(frames) for a in o[5] for f in a) and o[2] < 64 and o[3] < 64 and o[1] < 16, ("object", i)
    for sid, (imgs, seq, what) in sets.items():
        assert seq and all(0 <= f < len(frames) for f in seq), ("set", sid)
        for f in seq:
            for m, dx, dy in frames[f][0]:
                assert modules[m][0] in imgs, ("set %d uses image %d not listed" % (sid, modules[m][0]))
    assert M["tile_grass"] == 199 and O["battlefield"] == 32 and len(objects) == 41, "published ids moved"

# ---------------------------------------------------------------- write
def write(name, lines):
    with open(os.path.join(OUT, name), "w") as f:
        f.write("\n".join(lines) + "\n")

def main():
    check()
    os.makedirs(OUT, exist_ok=True)
    for i, img in enumerate(IMAGES):
        img.save(os.path.join(OUT, "img%d.png" % i))
    write("modules.txt", ["%d,%d,%d,%d,%d,%d" % m for m in modules])
    write("frames.txt", [",".join("%d,%d,%d" % p for p in parts) + ("" if d is None else ";%d" % d)
                         for parts, d in frames])
    write("objects.txt", ["%d,%d,%d,%d|" % (o[1], o[2], o[3], o[4]) + "|".join(",".join(map(str, a)) for a in o[5])
                          for o in objects])
    for sid, (imgs, seq, what) in sorted(sets.items()):
        write("sprites%d.txt" % sid, [",".join(map(str, imgs)), ",".join(map(str, seq))])

if __name__ == "__main__":
    main()
