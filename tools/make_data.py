#!/usr/bin/env python3
"""Writes src/main/resources/data, the level file GameCanvas reads (loadHeader, loadLevel).

Run from the project's root: python3 tools/make_data.py
Plain and deterministic: the same script always writes the same bytes. All numbers are big-endian,
as java.io.DataInputStream reads them.

The file:
  byte n, n bytes          object type order (loadHeader keeps it in buttonOrder; nothing else reads it)
  short length, types      readUnitTypes: short count, then per type the shorts [0] [1] [2] [3]
                           [5] [6] [7] [8] [9] of Unit.typeTable ([5] and [6] are read times 3/2),
                           byte n + n (column, row) footprint pairs, byte n + n link pairs
  short length, models     readModels: short count, then per model 14 shorts of Unit.modelTable
                           ([13] is read plus one) and an int, the text id (Unit.hintTexts)
  short 0                  not read
  short 30                 the level count
  per level: short length, then the bytes read by readRules, readGrids, readUnits, readActors,
  readScripts, in that order (loadLevel's order).
"""
import os
import struct

# ---------------------------------------------------------------- unit types (Unit.typeTable)
# [0] flags: low 3 bits the placement kind (Unit.canPlace: 1 a piece inside the field rows,
#     2 a foundation on the base row cellRows - 2; 5 a lane piece, which readUnits groups into
#     lanes); 0x800 shows the type in the shop carousel (buildMenu), 0x400 and 0x1000 are set at
#     run time (unlocked by the level's ranges, locked by script opcode 20).
# [1] image record (also the carousel icon), [2] shadow record or -1, [3] frame,
# [5] [6] the image's anchor (stored as 2/3 of the pixel value), [7] drawing layer (0 and 1 are
# drawn behind the actors), [8] model index or -1, [9] group: the variants a piece turns through
# (keys 7/8, the drag rotation) and what the level's ranges unlock.
KIND_PIECE, KIND_BASE, KIND_LANE = 1, 2, 5
SHOP = 0x800
HORIZONTAL = ([(0, 0), (1, 0)], [(0, 1)])
VERTICAL = ([(0, 0), (0, 1)], [(0, 1)])
DOWN = ([(0, 0), (1, 1)], [(0, 1)])
UP = ([(0, 1), (1, 0)], [(0, 1)])
# (flags, image, shadow, frame, anchor x, anchor y, layer, model, group, footprint and links)
TYPES = [
    (KIND_LANE, 100, -1, 0, 0, 0, 1, 0, 0, HORIZONTAL),         # 0 lane piece
    (KIND_BASE | SHOP, 30, -1, 0, 0, 0, 0, 1, 1, HORIZONTAL),   # 1 foundation
    (KIND_PIECE | SHOP, 36, -1, 0, 0, 0, 0, 2, 2, HORIZONTAL),  # 2-5 wooden beam, four ways
    (KIND_PIECE, 36, -1, 1, 0, 0, 0, 2, 2, VERTICAL),
    (KIND_PIECE, 36, -1, 2, 0, 0, 0, 2, 2, DOWN),
    (KIND_PIECE, 36, -1, 3, 0, 0, 0, 2, 2, UP),
    (KIND_PIECE | SHOP, 42, -1, 0, 0, 0, 0, 3, 3, HORIZONTAL),  # 6-9 steel beam, four ways
    (KIND_PIECE, 42, -1, 1, 0, 0, 0, 3, 3, VERTICAL),
    (KIND_PIECE, 42, -1, 2, 0, 0, 0, 3, 3, DOWN),
    (KIND_PIECE, 42, -1, 3, 0, 0, 0, 3, 3, UP),
]
GROUP_BASE, GROUP_WOOD, GROUP_STEEL = 1, 2, 3

# ---------------------------------------------------------------- models (Unit.modelTable)
# [0] price, [1] capacity (the load a node of the piece bears before it breaks), [2]-[12] not
# read by the code (0), [13] debris class as Unit.die reads it: 1 wood (record 142), 2 (144),
# 3 steel (143, placement sound 16), 4 stone (141); the file holds it less one.
# The int is the text id of the piece's description (drawHint, strings 2060-2063).
MODELS = [
    (0, 100, 1, 2060),    # 0 lane piece (never sold)
    (40, 400, 4, 2061),   # 1 foundation
    (30, 150, 1, 2062),   # 2 wooden beam
    (60, 400, 3, 2063),   # 3 steel beam
]

# ---------------------------------------------------------------- levels
# Every level shares one plan: a field of cellRows = 6 rows, two banks of earth (the overlay
# layer, 3 rows high) with a gap of water between them, and one lane (a row of lane pieces) at
# grid row 3, the banks' top. Where two bank columns meet at the top, Unit.updateBlockedCells
# fixes the lane; over the gap it needs what the player builds: foundations on the base row 4
# and beams up to the lane. Levels differ in width, gap, gold, records, pieces and actors.
# A gap of one column (levels 1-6) holds as it is; a gap of two (7-12) holds with four wooden
# diagonals from the banks' edges up to row 2 and down to the middle of the lane; a wider gap
# holds with foundations under it and an upright beam from each to the lane.
ROWS = 6
LANE_ROW = 3
BANK_ROWS = 3
LEVELS = 30
# Tile values. Overlay (terrain): 0 bank top, 1 earth, 2 bank top with an animation (the tile
# tables' overlay rows). Object layer: 0 water (animated in styles 0 and 2). Blocks: 0.
TOP, EARTH, TOP_ANIMATED = 0, 1, 2
WATER = 0
EMPTY = -1
# Image records (src/main/resources/records) per background style: ground strip, blocks,
# objects, overlay. drawBackground draws 0, 14 and 7; an animated tile takes its frames from
# objects + buttonGroup or overlay + buttonGroup (readRules: 2, 1, 2), animations 92-96.
RECORDS = {0: (1, 2, 3, 21), 1: (15, 16, 17, 24), 2: (8, 9, 10, 27)}

# Script opcodes (GameCanvas.runScript).
HALT, DELAY, GLIDE = 1, 2, 18
MESSAGE, PROMPT, PROMPT_ITEMS, PROMPT_TWO, HINT = 24, 25, 26, 27, 28
SHOW_SCORE, SHOW_CLOCK, SHOW_CURSOR, INPUT, SHOW_START, PROMPT_ICON = 29, 30, 31, 32, 33, 34
WAIT_GLIDE, WAIT_SHOP, WAIT_PICK, WAIT_PLACE, WAIT_TOOL, WAIT_TOOL_USED = 48, 49, 50, 51, 52, 53
WAIT_ANSWER, WAIT_UNDO = 55, 56
FIELD_CURSOR = 2      # levelMode after a prompt; prompts store the mode plus one, 0 = the mode before
                      # (opcode 28 without the hints option goes to its mode at once: never 0)
PREVIOUS = -1
WHITE = 0xFFFFFF
HINTS = (2030, 2035)  # opcode 28 draws one of these when the hints option is on


def s8(v):
    return struct.pack('>b', v)


def s16(v):
    return struct.pack('>h', v)


def s32(v):
    return struct.pack('>i', v)


def u24(v):
    # Three bytes: the first goes to bits 16-23, the next two are a short.
    return bytes([(v >> 16) & 0xFF, (v >> 8) & 0xFF, v & 0xFF])


def block(body):
    return s16(len(body)) + body


def layer(rows, trim):
    """readLayer: byte 5, byte rows to trim, then the rows top first, run-length coded: a byte of 1
    or less is one cell of minus that byte, a larger byte is a run count and the value follows."""
    out = s8(5) + s8(trim)
    for row in rows:
        x = 0
        while x < len(row):
            n = 1
            while x + n < len(row) and row[x + n] == row[x] and n < 127:
                n += 1
            out += (s8(n) + s8(row[x])) if n >= 2 else s8(-row[x])
            x += n
    return out


def script(*parts):
    out = b''
    for p in parts:
        out += p if isinstance(p, bytes) else s8(p) if p < 128 else bytes([p])
    return out


def opener(level):
    """The script every level runs: its name for three seconds, on levels 2 to 8 (1 to 7 here)
    the tip page GameCanvas.itemGroups[level + 1] under text 66, a hint if the option is on,
    then the field cursor."""
    tip = script(PROMPT_ITEMS, u24(66), level + 1, PREVIOUS + 1, WAIT_ANSWER) if 1 <= level <= 7 else b''
    return script(MESSAGE, u24(2000 + level), u24(WHITE), 3, tip,
                  HINT, u24(HINTS[0]), u24(HINTS[1]), FIELD_CURSOR + 1, WAIT_ANSWER, HALT)


def tutorial(width):
    """Level 1's script: every prompt kind (24-34) and wait (48-53, 55, 56) once."""
    return script(
        MESSAGE, u24(2000), u24(WHITE), 3,
        SHOW_START, 0, SHOW_CLOCK, 0,
        GLIDE, width - 1, WAIT_GLIDE, GLIDE, 0, WAIT_GLIDE,
        SHOW_CLOCK, 1, SHOW_START, 1,
        PROMPT, u24(2040), FIELD_CURSOR + 1, WAIT_ANSWER,
        PROMPT_ITEMS, u24(2041), 1, PREVIOUS + 1, WAIT_ANSWER,
        PROMPT_TWO, u24(2042), u24(2043), PREVIOUS + 1, WAIT_ANSWER,
        PROMPT_ICON, u24(2044), s16(197), s16(0), PREVIOUS + 1, WAIT_ANSWER,
        WAIT_SHOP,
        PROMPT, u24(2045), PREVIOUS + 1, WAIT_ANSWER,
        WAIT_PICK, WAIT_PLACE,
        PROMPT, u24(2046), PREVIOUS + 1, WAIT_ANSWER,
        WAIT_UNDO,
        PROMPT, u24(2047), PREVIOUS + 1, WAIT_ANSWER,
        WAIT_TOOL, WAIT_TOOL_USED,
        SHOW_SCORE, 0, SHOW_CURSOR, 0, INPUT, 0, DELAY, s16(900), INPUT, 1, SHOW_CURSOR, 1, SHOW_SCORE, 1,
        HINT, u24(HINTS[0]), u24(HINTS[1]), FIELD_CURSOR + 1, WAIT_ANSWER,
        PROMPT, u24(2048), PREVIOUS + 1, WAIT_ANSWER,
        HALT)


def level(k):
    style = 0 if k < 10 else 2 if k < 20 else 1
    width = 14 if k == 0 else 10 + (k % 3) * 2 + k // 10
    gap = 1 + k // 6
    left = (width - gap) // 2
    bank = [c < left or c >= left + gap for c in range(width)]
    gold = 100 + 100 * gap
    ground, blocks, objects, overlay = RECORDS[style]

    # readRules: style, lanes, gold record, time record (read times 3/2, in seconds), start gold,
    # then the unlock ranges: first group, last group, count (-1 any number).
    # Foundations need three water columns side by side (canPlace), so they come with gap 3.
    ranges = [(GROUP_WOOD, GROUP_WOOD, -1)]
    if k >= 10:
        ranges.append((GROUP_STEEL, GROUP_STEEL, -1))
    if gap >= 3:
        ranges.append((GROUP_BASE, GROUP_BASE, gap))
    body = s8(style) + s8(1) + s16(40 * gap) + s16(40 + 10 * gap) + s16(gold) + s8(len(ranges))
    for first, last, count in ranges:
        body += s16(first) + s16(last) + s8(count)

    # readGrids: a byte not read, then four layers, each width, declared height, image record.
    # The ground strip declares the full height and trims all but its first row, so cellRows = 6.
    body += s8(4)
    body += s16(width) + s16(ROWS) + s16(ground) + layer([[0] * width], ROWS - 1)
    body += s16(width) + s16(2) + s16(blocks) + layer(
        [[EMPTY] * width, [0 if c % 4 == 1 else EMPTY for c in range(width)]], 0)
    body += s16(width) + s16(BANK_ROWS) + s16(objects) + layer(
        [[EMPTY] * width, [EMPTY] * width, [EMPTY if bank[c] else WATER for c in range(width)]], 0)
    body += s16(width) + s16(BANK_ROWS) + s16(overlay) + layer(
        [[(TOP_ANIMATED if c == 0 else TOP) if bank[c] else EMPTY for c in range(width)]]
        + [[EARTH if bank[c] else EMPTY for c in range(width)]] * (BANK_ROWS - 1), 0)

    # readUnits: the lane pieces on the banks (type, column, row); fillUnits lays the rest.
    units = [(0, c, LANE_ROW) for c in range(width) if bank[c]]
    body += s16(len(units)) + b''.join(s8(t) + s8(x) + s8(y) for t, x, y in units)

    # readActors: Note.add records, 9 bytes each: short type (the actor kind: its image and its
    # load, Note), byte lane (index into the lanes, Unit.blockedColumns), byte column it starts
    # on, byte direction (1 to the right, -1 to the left), short delay in ms after the run
    # starts, byte speed in pixels a step, byte flags (bit 0 a walker, which steps every fourth
    # frame). The heavier kind 1 comes where foundations are sold (gap 3 and more).
    actors = [(k % 2 if gap >= 3 else 0, 0, 0, 1, 2000 * i, 2, 0) for i in range(1 + k // 10)]
    body += s8(len(actors)) + b''.join(
        s16(t) + s8(l) + s8(c) + s8(d) + s16(w) + s8(v) + s8(f) for t, l, c, d, w, v, f in actors)

    # readScripts: the scripts; [0] runs at difficulties 0 and 2, [1] at difficulty 3.
    scripts = [tutorial(width) if k == 0 else opener(k), opener(k)]
    body += s8(len(scripts)) + b''.join(block(s) for s in scripts)
    return block(body)


def main():
    out = s8(len(TYPES)) + bytes(range(len(TYPES)))
    types = s16(len(TYPES))
    for flags, image, shadow, frame, ax, ay, depth, model, group, (foot, links) in TYPES:
        for v in (flags, image, shadow, frame, ax, ay, depth, model, group):
            types += s16(v)
        types += s8(len(foot)) + b''.join(s8(c) + s8(r) for c, r in foot)
        types += s8(len(links)) + b''.join(s8(a) + s8(b) for a, b in links)
    out += block(types)
    models = s16(len(MODELS))
    for price, capacity, debris, text in MODELS:
        models += s16(price) + s16(capacity) + s16(0) * 11 + s16(debris - 1) + s32(text)
    out += block(models)
    out += s16(0) + s16(LEVELS) + b''.join(level(k) for k in range(LEVELS))
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'data')
    with open(path, 'wb') as f:
        f.write(out)


if __name__ == '__main__':
    main()
