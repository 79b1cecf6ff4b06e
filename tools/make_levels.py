#!/usr/bin/env python3
"""Writes the level files /resmap<N>.bin and /index.txt from the description below.

    python3 tools/make_levels.py            # writes src/main/resources/resmap*.bin and index.txt
    python3 tools/make_levels.py --out DIR  # writes them into DIR instead
    python3 tools/make_levels.py --dump     # prints what each level holds (script words decoded)

Standard library only. The layout is the one GameMenuScreen.loadLevel reads (DataInputStream, big-endian):
  UTF map name; short[] image ids (mapData); String[] labels; int[] values (labelTable[0]/labelValues[0]);
  12 header bytes; 5 ints layer masks; short tile-type count + 2 shorts per type (module, flags);
  for layer 0 and 1: short n + n bytes (object ids); short block count + per block String[] + int[]
  (labelTable[1..] / labelValues[1..]); byte columns, byte rows, rows x columns ints (the cells).
Arrays with a count (short[]/String[]/int[]) are GameCanvas.writeArray's: a short count, then the elements.

Cell = ground | object << 8 | actor << 14 | script << 20 (header[1..4] = 0, 8, 14, 20; masks 255, 63, 63, 255).
object = 1-based index into objectIds[0] (map objects), actor = 1-based index into objectIds[1];
script = label block id (>= 2) whose words the actor runs (Actor.flags[13]); block 1 is the map's own
script (BattleScreen.showDefaultDialog / the cut-scene start), block 2 of a cut-scene map its end script.
Ids of objects, tiles and images: those tools/make_art.py writes. Table rows (units, items): table0-4.txt.
"""
import os
import struct
import sys

# ----------------------------------------------------------------------------------------------
# Ids of the art (tools/make_art.py) and of the tables (change here if those files change)
# ----------------------------------------------------------------------------------------------
# objects (objects.txt)
HERO, HERO2, NPC, SHOP, INN, MONSTER, CHEST, SWITCH, PAD, SIGN = 0, 1, 2, 3, 4, 5, 6, 7, 8, 9
EXIT_MARK, ENTRANCE_MARK, SCENE_MARK = 10, 11, 12
ROCK, TREE, FLOWERS = 15, 16, 17
B_WARRIOR, B_MAGE, B_ARCHER, B_PRIEST, B_SLIME, B_BAT, B_GOLEM, B_BOSS = 18, 19, 20, 21, 22, 23, 24, 25
FX_HIT, FX_SLASH, FX_FIRE, FX_HEAL, FX_TARGET = 26, 27, 28, 29, 30
INTRO, BATTLEFIELD = 31, 32
# ground types t (1-based) -> (module, flags): the tile modules of modules.txt
TILES = [(199, 0), (200, 0), (201, 15), (202, 15), (203, 0), (204, 0), (205, 15), (206, 0)]
GROUND = {'.': 1, '=': 2, '~': 3, '#': 4, '_': 5, 'b': 6, ' ': 7, 's': 8}
# table rows (table0-4.txt): unit ids (party 1..9, enemies 10..21), the item the chest gives
HERO2_UNIT = 2
SLIME, WOLF, BAT = 10, 11, 12
CHEST_ITEM, CHEST_ITEM_KIND = 3, 4          # consumable 3 (the one a new game starts with), kind 4 = stack
# encounter rows: BattleScreen.scriptLines[75] / [76] (texts8.txt) start with these two digits
FIXED_ENCOUNTERS = 10
GROUP_SIZE = 2

# level ids
BATTLE, OPENING, VILLAGE, MEADOW = 0, 1, 2, 3      # opening = texts1.txt line 0 (cut-scene maps)

# ----------------------------------------------------------------------------------------------
# Script words (ScriptRunner.runScript): trigger << 28 | mode << 24 | opcode << 20 | operands
# trigger: 0/1 on entering (map script: setScene; actors: handleTileTouch), 4 touched / talked to,
# 9/10 yes/no branch, 11 choice branch (mode = choice + 1), 12 map script after entering (phase 12),
# 13 battle HP trigger. mode 0 = always, else only when the script's state byte (stageFlags) equals it
# (all start at 1; op 3 / op 8 / a won battle change them; 7 = the script never runs).
# ----------------------------------------------------------------------------------------------
class Block:
    """One label block: its strings (labelTable[i]) and its words (labelValues[i])."""

    def __init__(self, note):
        self.note = note
        self.strings = []
        self.words = []

    def text(self, s, limit):
        if s in self.strings:
            i = self.strings.index(s)
        else:
            self.strings.append(s)
            i = len(self.strings) - 1
        assert i <= limit, 'too many strings in ' + self.note
        return i

    def w(self, trig, mode, op, operands):
        assert 0 <= trig < 16 and 0 <= mode < 16 and 0 <= op < 16 and 0 <= operands < (1 << 20)
        self.words.append(trig << 28 | mode << 24 | op << 20 | operands)
        return self

    # op 0: dialogue lines (each '^Name:text' or '@FFSS...'), message mode 1; turn = the actor faces the hero
    def say(self, trig, mode, lines, turn=True):
        return self.w(trig, mode, 0, self.text(lines, 63) << 14 | 1 << 10 | (0 if turn else 1))

    # op 1: enter stage (hero on tile x,y, facing f: 0 down 1 right 2 up 3 left); ends the script
    def goto(self, trig, mode, stage, x, y, f):
        return self.w(trig, mode, 1, stage << 14 | x << 8 | y << 2 | f)

    # op 3: state byte `offset` (a block id) of map `stage` (255 = this one) := value
    def state(self, trig, mode, offset, value, stage=255):
        return self.w(trig, mode, 3, stage << 12 | offset << 4 | value)

    # op 4 sub 1: open the shop (GamePanel kind 1); kind = BattleScreen.level (0 items, 1..3 gear, 4 cards)
    def shop(self, trig, mode, kind, lst=0):
        return self.w(trig, mode, 4, 1 << 17 | kind << 12 | lst << 6)

    # op 5 (flag < 4): actor with block id `me` stands still, facing / animation `anim`
    def anim(self, trig, mode, me, anim):
        return self.w(trig, mode, 5, me << 15 | anim)

    # op 6: item `item` of kind `kind`, count; gold (kind 8, value x 10); aborts the script if no room
    def give(self, trig, mode, item, count, kind):
        return self.w(trig, mode, 6, item << 12 | (count + 100) << 4 | kind)

    def gold(self, trig, mode, amount):
        assert amount % 10 == 0
        return self.w(trig, mode, 6, (amount // 10 + 100) << 4 | 8)

    # op 7 kind 0: unit `unit` joins the party (level 0 = the hero's level)
    def join(self, trig, mode, unit, level=0):
        return self.w(trig, mode, 7, 0 << 14 | unit << 9 | 0 << 7 | level)

    # op 8: state byte `slot` of this map := value (0 = unchanged); hides the actors of block `slot`
    def hide(self, trig, mode, slot, value=0):
        return self.w(trig, mode, 8, 255 << 10 | value << 5 | slot)

    # op 12 sub 0: choice box (DialogBox); choice k runs the trigger-11 words of mode k
    def choice(self, trig, mode, title, options):
        return self.w(trig, mode, 12, 0 << 15 | self.text('\n'.join([title] + options), 31) << 10)

    # op 12 sub 3 k: script flag; k 5 -> flags[0] = 1 (card draw), 6 -> flags[1] = 1 (formation)
    def flag(self, trig, mode, k):
        return self.w(trig, mode, 12, 3 << 15 | k << 10)

    # op 12 sub 13: inn (asks, takes level*party/10*100 gold, restores HP/MP); texts: done / not needed
    def inn(self, trig, mode, done, fine):
        return self.w(trig, mode, 12, 13 << 15 | self.text(done, 31) << 10 | self.text(fine, 31) << 5)

    # op 12 sub 7: message `mid` := text 'title/body' (UiRenderer.setEntry; the field menu's 消息 page)
    def message(self, trig, mode, mid, text):
        return self.w(trig, mode, 12, 7 << 15 | mid << 10 | self.text(text, 31) << 5)

    # op 13 group 0 target 1: the hero to tile x,y of this map
    def teleport(self, trig, mode, x, y):
        return self.w(trig, mode, 13, 0 << 18 | 1 << 12 | x << 6 | y)

    # op 14: battle. fixed: mode 1, encounter row `row` as (enemy id, level) pairs. random: mode 0, row >
    # FIXED_ENCOUNTERS picks a random row of its group, enemies at level `level`; sets state byte `me` to 6
    # (back to the word's mode when the hero leaves the stage by an exit). Ends the script.
    def battle(self, trig, mode, row, level, me, fixed):
        return self.w(trig, mode, 14, row << 14 | me << 9 | (1 if fixed else 0) << 7 | level)


class Level:
    def __init__(self, lid, name, rows, images, layer0, layer1):
        self.lid = lid
        self.name = name
        self.rows = rows
        self.images = images
        self.layer0 = layer0          # objectIds[0]
        self.layer1 = layer1          # objectIds[1]
        self.labels = []              # labelTable[0]
        self.values = []              # labelValues[0]
        self.blocks = []              # labelTable[1..] / labelValues[1..]
        self.objects = {}             # (col,row) -> 1-based index into layer0
        self.actors = {}              # (col,row) -> (1-based index into layer1 or 0, block id)

    def block(self, note):
        b = Block(note)
        self.blocks.append(b)
        return len(self.blocks), b    # block id (labelTable index), block

    def put(self, col, row, obj, note):
        """An actor (obj = object id, or None for an invisible trigger) with a new block; returns both."""
        bid, b = self.block(note)
        self.actors[(col, row)] = (0 if obj is None else self.layer1.index(obj) + 1, bid)
        return bid, b

    def cells(self):
        out = []
        for r, line in enumerate(self.rows):
            row = []
            for c, ch in enumerate(line):
                cell = GROUND[ch]
                if (c, r) in self.objects:
                    cell |= self.objects[(c, r)] << 8
                if (c, r) in self.actors:
                    a, s = self.actors[(c, r)]
                    cell |= a << 14 | s << 20
                row.append(cell)
            out.append(row)
        return out


T_ENTER, T_ENTER2, T_TALK, T_YES, T_NO, T_CHOICE, T_AFTER, T_BATTLE = 0, 1, 4, 9, 10, 11, 12, 13


def village():
    rows = [
        "####################",
        "#..................#",
        "#.~~~~~~...........#",
        "#.~ssss~...____....#",
        "#.~ssss~...____....#",
        "#.~~~~~~...____....#",
        "#..................=",
        "#===================",
        "#..................=",
        "#...##.............#",
        "#...##.............#",
        "#..................#",
        "#..................#",
        "#..................#",
        "####################",
    ]
    L = Level(VILLAGE, "猫村", rows, [1, 3, 4], [TREE, FLOWERS],
              [HERO, HERO2, NPC, SHOP, INN, MONSTER, CHEST, SWITCH, PAD, EXIT_MARK, SCENE_MARK])
    for p in [(4, 9), (5, 9), (4, 10), (5, 10)]:
        L.objects[p] = 1                                   # trees on the rock tiles
    for p in [(10, 12), (15, 11)]:
        L.objects[p] = 2                                   # flowers
    me, b = L.block("map script: greeting on the first visit (phase 12)")
    b.say(T_AFTER, 1, "^村长:欢迎来到猫村，年轻人。\n^村长:按中间键(5)可以和人说话。")
    b.message(T_AFTER, 1, 1, "村长的话/按中间键(5)可以和人说话。东边的原野有怪物出没，出发前请准备好回复药。")
    b.state(T_AFTER, 1, me, 2)
    # a talk with a choice
    me, b = L.put(5, 8, NPC, "villager: talk with a choice")
    b.say(T_TALK, 0, "^村民:今天天气真好。")
    b.choice(T_TALK, 0, "你喜欢这个村子吗？", ["喜欢", "不喜欢"])
    b.say(T_CHOICE, 1, "^村民:太好了！")
    b.say(T_CHOICE, 2, "^村民:住久了就会喜欢的。")
    # shop
    me, b = L.put(11, 3, SHOP, "shopkeeper: opens the shop (GamePanel kind 1)")
    b.say(T_TALK, 0, "^商人:欢迎光临，随便看看！")
    b.shop(T_TALK, 0, 0)
    # inn
    me, b = L.put(14, 3, INN, "innkeeper: restores the party for gold")
    b.say(T_TALK, 0, "^店主:旅行者，在这里休息一晚吧。")
    b.inn(T_TALK, 0, "休息好了，全员恢复了！", "大家精神都很好，不用休息。")
    # switch: unlocks the card draw and the formation menu
    me, b = L.put(17, 4, SWITCH, "switch: unlocks card draw and formation")
    b.say(T_TALK, 1, "^咔嚓！开启了抽卡、阵型和自动战斗。", turn=False)
    b.flag(T_TALK, 1, 5)
    b.flag(T_TALK, 1, 6)
    b.flag(T_TALK, 1, 10)
    b.anim(T_TALK, 1, me, 1)
    b.state(T_TALK, 1, me, 2)
    b.say(T_TALK, 2, "^开关已经打开了。", turn=False)
    b.anim(T_ENTER2, 2, me, 1)
    # teleport pads (the island is closed in by water)
    me, b = L.put(9, 4, PAD, "teleport pad: to the island")
    b.say(T_TALK, 0, "^传送阵发出了嗡嗡声……", turn=False)
    b.teleport(T_TALK, 0, 5, 4)
    me, b = L.put(6, 3, PAD, "teleport pad: back from the island")
    b.teleport(T_TALK, 0, 9, 5)
    # chest: an item and gold, once
    me, b = L.put(3, 3, CHEST, "chest: gives an item and gold")
    b.say(T_TALK, 1, "^得到了回复药×2、木剑、木杖、交换券和100金币！", turn=False)
    b.give(T_TALK, 1, CHEST_ITEM, 2, CHEST_ITEM_KIND)
    b.give(T_TALK, 1, 1, 1, 0)                         # 木剑 (weapon, class 0)
    b.give(T_TALK, 1, 2, 1, 0)                         # 木杖 (weapon, class 1: 阿猫 can't equip it)
    b.give(T_TALK, 1, 41, 1, 3)                        # 交换券: the card exchange's ticket (skill card 41)
    b.gold(T_TALK, 1, 100)
    b.anim(T_TALK, 1, me, 1)
    b.state(T_TALK, 1, me, 2)
    b.say(T_TALK, 2, "^宝箱是空的。", turn=False)
    b.anim(T_ENTER2, 2, me, 1)
    # the second hero joins
    me, b = L.put(8, 11, HERO2, "second hero: joins the party")
    b.say(T_TALK, 1, "^小白:你要出发了吗？带上我吧！\n^小白加入了队伍。")
    b.join(T_TALK, 1, HERO2_UNIT)
    b.hide(T_TALK, 1, me, 2)
    b.hide(T_ENTER2, 2, me)
    # exit east -> Meadow: the road's mouth, three tiles high
    for y in (6, 7, 8):
        me, b = L.put(19, y, None, "exit: to the Meadow")
        b.goto(T_TALK, 0, MEADOW, 1, 7, 1)
    # card exchange (shop kind 4: CommandMenu mode 10, needs the ticket)
    me, b = L.put(13, 3, SHOP, "card exchanger: the card exchange (shop kind 4)")
    b.say(T_TALK, 0, "^商人:用交换券可以换卡片哦。")
    b.shop(T_TALK, 0, 4)
    return L


def meadow():
    rows = [
        "####################",
        "#..................#",
        "#......~~~~~.......#",
        "#......~~~~~.......#",
        "#..................#",
        "#....##......##....#",
        "=..................#",
        "===================#",
        "=..................#",
        "#.....##...........#",
        "#..................#",
        "#..................#",
        "#..................#",
        "#..................#",
        "####################",
    ]
    L = Level(MEADOW, "原野", rows, [1, 3, 4], [ROCK, FLOWERS],
              [HERO, HERO2, NPC, SHOP, INN, MONSTER, CHEST, SWITCH, PAD, EXIT_MARK, SCENE_MARK])
    for p in [(5, 5), (6, 5), (13, 5), (14, 5), (6, 9), (7, 9)]:
        L.objects[p] = 1                                   # rocks on the wall tiles
    for p in [(3, 12), (16, 12)]:
        L.objects[p] = 2
    me, b = L.block("map script: warning on the first visit (phase 12)")
    b.say(T_AFTER, 1, "^草丛里有怪物出没，走大路比较安全。")
    b.state(T_AFTER, 1, me, 2)
    # fixed battle
    me, b = L.put(16, 4, MONSTER, "monster: fixed battle (encounter row 1), gone once beaten")
    b.say(T_TALK, 1, "^野狼:嗷呜！此路不通！")
    b.state(T_TALK, 1, me, 2)
    b.battle(T_TALK, 1, 1, 3, me, True)
    b.hide(T_ENTER2, 2, me)
    # random encounters: invisible triggers in the grass, group 0 (rows FIXED+1 .. FIXED+GROUP_SIZE)
    for p in [(4, 11), (9, 11), (13, 10), (15, 2), (4, 3), (10, 5)]:
        me, b = L.put(p[0], p[1], None, "grass: random battle (group 0)")
        b.battle(T_TALK, 1, FIXED_ENCOUNTERS + 1, 2, me, False)
    # exit west -> Village: the road's mouth, three tiles high
    for y in (6, 7, 8):
        me, b = L.put(0, y, None, "exit: to the Village")
        b.goto(T_TALK, 0, VILLAGE, 18, 7, 3)
    return L


def opening():
    rows = [" " * 15] * 20
    L = Level(OPENING, "序章", rows, [6], [INTRO], [HERO, SCENE_MARK])
    # labelTable[0]: per page of the intro object (its animations) the lines shown (DialogBox mode 5)
    L.labels = [
        "很久以前，大地一片和平。\n古老的王国镇守着怪物。",
        "但是封印渐渐减弱，\n怪物又回到了原野上。",
        "在一个宁静的小村里，\n少年阿猫醒了过来……",
    ]
    me, b = L.block("cut-scene start script (phase 12, first page)")
    me, b = L.block("cut-scene end script: to the Village")
    b.goto(T_AFTER, 0, VILLAGE, 9, 7, 0)
    return L


def battlefield():
    rows = ["_" * 24] * 24
    # objectIds[1] of the battle map: effects by index, [7] the battle picture, then the unit sprites
    # (unit table column 16 = index here: warrior 8, mage 9, archer 10, priest 11, slime 12, bat 13,
    # golem 14, boss 15), then the kind-53 entrance marker (16).
    L = Level(BATTLE, "战斗", rows, [2, 5, 6], [],
              [FX_TARGET, FX_HIT, FX_SLASH, FX_FIRE, FX_HEAL, FX_HIT, FX_SLASH, BATTLEFIELD,
               B_WARRIOR, B_MAGE, B_ARCHER, B_PRIEST, B_SLIME, B_BAT, B_GOLEM, B_BOSS, ENTRANCE_MARK])

    def row(*pairs):
        p = list(pairs) + [0] * (6 - len(pairs))
        return '\n'.join(str(v) for v in p)
    # labelTable[0][encounterId] = 3 pairs (enemy id, level) for fixed rows 1..FIXED, (enemy id, elite) after
    L.labels = [
        row(),                              # 0: unused
        row(WOLF, 3, SLIME, 2),             # 1: fixed, the Meadow's monster
    ] + [row(BAT, 4, WOLF, 4, SLIME, 4)] * (FIXED_ENCOUNTERS - 1) + [   # 2..FIXED: fixed, spare
        row(SLIME, 0),                      # group 0
        row(SLIME, 0, BAT, 0),              # group 0
        row(WOLF, 0, BAT, 1),               # group 1 (an elite bat)
        row(WOLF, 0, SLIME, 0),             # group 1
    ]
    assert len(L.labels) == 1 + FIXED_ENCOUNTERS + 2 * GROUP_SIZE
    me, b = L.block("battle script for units whose table column 14 is 1 (trigger 13, HP below column 15 %)")
    b.say(T_BATTLE, 0, "^敌人愤怒地咆哮起来！", turn=False)
    return L


LEVELS = [battlefield, opening, village, meadow]

HEADER = [0, 0, 8, 14, 20, 0, 16, 0, 16, 0, 16, 16]
MASKS = [255, 63, 63, 255, 0]


def utf(s):
    b = s.encode('utf-8')
    assert len(b) < 65536
    return struct.pack('>H', len(b)) + b


def encode(L):
    out = bytearray()
    out += utf(L.name)
    out += struct.pack('>h', len(L.images)) + b''.join(struct.pack('>h', i) for i in L.images)
    out += struct.pack('>h', len(L.labels)) + b''.join(utf(s) for s in L.labels)
    out += struct.pack('>h', len(L.values)) + b''.join(struct.pack('>i', v) for v in L.values)
    out += bytes(HEADER)
    out += b''.join(struct.pack('>i', m) for m in MASKS)
    out += struct.pack('>h', len(TILES)) + b''.join(struct.pack('>hh', m, f) for m, f in TILES)
    for layer in (L.layer0, L.layer1):
        out += struct.pack('>h', len(layer)) + bytes(layer)
    out += struct.pack('>h', len(L.blocks))
    for b in L.blocks:
        out += struct.pack('>h', len(b.strings)) + b''.join(utf(s) for s in b.strings)
        out += struct.pack('>h', len(b.words)) + b''.join(struct.pack('>i', w - (1 << 32) if w >= 1 << 31 else w)
                                                          for w in b.words)
    cells = L.cells()
    cols = len(cells[0])
    assert all(len(r) == cols for r in cells) and cols < 128 and len(cells) < 128
    out += struct.pack('>bb', cols, len(cells))
    for r in cells:
        out += b''.join(struct.pack('>i', c) for c in r)
    return bytes(out)


OPS = ['say', 'goto', 'place', 'state', 'timed', 'move', 'give', 'special', 'hide', 'action', 'entity',
       'confirm', 'exec', 'effect', 'battle', 'op15']


def dump(L):
    print('level %d %r  %dx%d  images %s' % (L.lid, L.name, len(L.rows[0]), len(L.rows), L.images))
    print('  objectIds[0] %s  objectIds[1] %s' % (L.layer0, L.layer1))
    for i, s in enumerate(L.labels):
        print('  labels[%d] %r' % (i, s))
    for (c, r), (a, s) in sorted(L.actors.items(), key=lambda x: x[1][1]):
        print('  actor at %d,%d object %s block %d: %s' % (c, r, L.layer1[a - 1] if a else '-', s,
                                                         L.blocks[s - 1].note))
    for i, b in enumerate(L.blocks):
        print('  block %d: %s' % (i + 1, b.note))
        for w in b.words:
            print('    trig %2d mode %d %-7s %05x' % (w >> 28 & 15, w >> 24 & 15, OPS[w >> 20 & 15], w & 0xfffff))


def main():
    args = sys.argv[1:]
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    out = os.path.join(root, 'src', 'main', 'resources')
    if '--out' in args:
        out = args[args.index('--out') + 1]
    levels = [f() for f in LEVELS]
    if '--dump' in args:
        for L in levels:
            dump(L)
        return
    os.makedirs(out, exist_ok=True)
    for L in levels:
        with open(os.path.join(out, 'resmap%d.bin' % L.lid), 'wb') as f:
            f.write(encode(L))
    # index.txt: line i -> GameCanvas.resourceIndex[i]; line 5 = the level ids (loadLevel: id < its length)
    index = ['', '', '', '', '', ','.join(str(L.lid) for L in levels)]
    with open(os.path.join(out, 'index.txt'), 'w') as f:
        f.write('\n'.join(index) + '\n')
    if '--defaultscript' in args:
        # /defaultscript.txt (GameCanvas.defaultViewId; not written by default):
        # BattleScreen.resetBattleState runs its trigger-0 words (setScene(0, false)) when a new game
        # starts, before any level is loaded: enter the opening cut-scene.
        d = Block('default script')
        d.goto(T_ENTER, 0, OPENING, 0, 0, 0)
        with open(os.path.join(out, 'defaultscript.txt'), 'w') as f:
            f.write(','.join(str(w) for w in d.words) + '\n')
    print('wrote %d levels and index.txt to %s' % (len(levels), out))


if __name__ == '__main__':
    main()
