#!/usr/bin/env python3
"""make_packs.py - writes the run-time resource packs of the game as plain placeholders.

Every pack is generated from nothing: blank art (transparent modules, a few one-colour boxes so
players, ball, mini-game targets and text can be seen), bitmap fonts whose glyphs are all the same
box, string tables holding "<table>-<id>" placeholders, and small hand-picked data tables so that
matches, cups, careers and the training mini-games can run and end.

Formats (all little-endian unless noted), as read by the game code:
  pack      u16 N, N x u32 offsets relative to the end of the header; entry i = [off[i], off[i+1])
  sheet     version 991, flags 0x01000000 (palettes + 8-bit pixels), see make_sheet()
  strings   data = UTF-8 strings each ended by 0; header = u16 count + u16 end offsets
  /it 2+3   packed typed arrays: data bytes + an index layout with 8-byte entries at fixed offsets
Run:  python3 tools/make_packs.py [output_dir]   (default: src/main/resources next to tools/)
"""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, '..', 'src', 'main', 'resources')

# Tuning knobs for quick test runs: every tournament match is GAMES_IDX+2 games, 2*SETS_IDX+1 sets.
GAMES_IDX = 0
SETS_IDX = 0

N_CHARACTERS = 28          # length of every per-character 1-D table (ids 0..27)
CHARACTER_PALETTES = 32    # sheets whose palettes are picked or replaced per character id


# ----------------------------------------------------------------------------- containers

def pack(entries):
    """Pack container: entry count+1, offsets, then the entries back to back."""
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    head = struct.pack('<H', len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets)
    return head + b''.join(bytes(e) for e in entries)


def write(name, blob):
    path = os.path.join(OUT, name.lstrip('/'))
    with open(path, 'wb') as f:
        f.write(blob)
    print('%-10s %7d bytes' % (name, len(blob)))


# ----------------------------------------------------------------------------- colours

HUES = [0xFFE0E0E0, 0xFFE04040, 0xFF40A040, 0xFF4060E0, 0xFFE0C020, 0xFFC040C0, 0xFF40C0C0,
        0xFFE08030, 0xFF806040, 0xFF8080FF, 0xFF60E060, 0xFFFF80A0, 0xFFA0A0A0, 0xFF306030,
        0xFF303080, 0xFFC0A080]
TRANSPARENT = 0x00000000
BLACK = 0xFF000000
YELLOW = 0xFFF0F040
WHITE = 0xFFFFFFFF


def generic_palette(p, n_colors):
    """0 transparent, 1 black, 2 a colour per palette (per character), 3 yellow, 4 white, rest hues."""
    cols = [TRANSPARENT, BLACK, HUES[p % len(HUES)], YELLOW, WHITE]
    while len(cols) < n_colors:
        cols.append(HUES[(p + len(cols)) % len(HUES)])
    return cols[:n_colors]


# ----------------------------------------------------------------------------- sprite sheets

def make_sheet(modules, fmodules, frames, aframes, anims, palettes):
    """BSprite layout with flags 0x01000000 only: s8 module sizes and offsets, u16 anim counts.
    modules  [(w, h, pixel_bytes)]            w, h <= 127, one index byte per pixel (0x5602)
    fmodules [(module, ox, oy)]
    frames   [(count, first_fmodule)]         each followed by a 4-byte zero rect
    aframes  [(frame, time, ox, oy)]
    anims    [(count, first_aframe)]
    palettes [[argb, ...], ...]               all the same length, <= 255 colours"""
    b = bytearray(struct.pack('<HI', 991, 0x01000000))
    b += struct.pack('<H', len(modules))
    for w, h, _ in modules:
        b += struct.pack('<bb', w, h)
    b += struct.pack('<H', len(fmodules))
    for m, ox, oy in fmodules:
        b += struct.pack('<BbbB', m, ox, oy, 0)
    b += struct.pack('<H', len(frames))
    for count, first in frames:
        b += struct.pack('<HH', count, first)
    b += bytes(4 * len(frames))
    b += struct.pack('<H', len(aframes))
    for frame, time, ox, oy in aframes:
        b += struct.pack('<BBbbB', frame, time, ox, oy, 0)
    b += struct.pack('<H', len(anims))
    for count, first in anims:
        b += struct.pack('<HH', count, first)
    b += struct.pack('<HBB', 0x8888, len(palettes), len(palettes[0]))
    for pal in palettes:
        b += b''.join(struct.pack('<I', c) for c in pal)
    b += struct.pack('<H', 0x5602)
    for w, h, pix in modules:
        assert len(pix) == w * h
        b += struct.pack('<H', len(pix)) + bytes(pix)
    return bytes(b)


def box_pixels(w, h, color):
    return bytes([color]) * (w * h)


def blank_sheet(visible=None, n_frames=128, n_anims=64, anim_len=12, n_pal=8, n_colors=34,
                palettes=None):
    """Blank sheet: frame f shows a transparent 8x8 module unless visible[f] = (w, h, ox, oy, colour)
    gives a one-colour box. Anim a has anim_len aframes, all showing frame a for 1 tick, so
    swing/serve code that waits for aframe 5..10 and the 'frame 13' checks find enough aframes."""
    visible = visible or {}
    modules, module_of = [(8, 8, bytes(64))], {}
    fmodules, frames = [], []
    for f in range(n_frames):
        if f in visible:
            w, h, ox, oy, col = visible[f]
            if (w, h, col) not in module_of:
                module_of[(w, h, col)] = len(modules)
                modules.append((w, h, box_pixels(w, h, col)))
            fmodules.append((module_of[(w, h, col)], ox, oy))
        else:
            fmodules.append((0, 0, 0))
        frames.append((1, f))
    aframes, anims = [], []
    for a in range(n_anims):
        anims.append((anim_len, len(aframes)))
        aframes += [(a % n_frames, 1, 0, 0)] * anim_len
    if palettes is None:
        palettes = [generic_palette(p, n_colors) for p in range(n_pal)]
    return make_sheet(modules, fmodules, frames, aframes, anims, palettes)


def player_sheet():
    """Tennis player: every frame is a 10x22 box standing on its anchor (colour 2 = the character's
    palette colour once the game installs the 34-colour player palette)."""
    return blank_sheet({f: (10, 22, -5, -22, 2) for f in range(128)}, n_pal=CHARACTER_PALETTES)


FONT_COLORS = [0xFFFFFFFF, 0xFFF0E040, 0xFFF09030, 0xFF80F080, 0xFF80E0F0, 0xFFF06060,
               0xFFC0C0C0, 0xFF8090FF, 0xFFF0A0C0, 0xFFFFFFFF]


def font_sheet():
    """Bitmap font: module 0 = space (4x10, its height is the line height), module 1 = glyph
    (6x10 cell, 5x8 box with a dark rim), module 2 = blank 8x8 for frames 1..127.
    Frame 0 holds 256 fmodules: glyph g = fmodule g (0 = space, 1..255 = the box)."""
    glyph = bytearray(60)
    for y in range(1, 9):
        for x in range(0, 5):
            glyph[y * 6 + x] = 2 if x in (0, 4) or y in (1, 8) else 1
    modules = [(4, 10, bytes(40)), (6, 10, bytes(glyph)), (8, 8, bytes(64))]
    fmodules = [(0, 0, 0)] + [(1, 0, 0)] * 255 + [(2, 0, 0)]
    frames = [(256, 0)] + [(1, 256)] * 127
    aframes = [(0, 1, 0, 0)]
    anims = [(1, 0)] * 64
    palettes = [[TRANSPARENT, FONT_COLORS[p % len(FONT_COLORS)], 0xFF202020, BLACK]
                for p in range(16)]
    return make_sheet(modules, fmodules, frames, aframes, anims, palettes)


def char_map():
    """256-byte charMap: every character -> glyph 1 (the box), space -> glyph 0."""
    m = bytearray([1]) * 256
    m[0] = 0
    m[32] = 0
    return bytes(m)


# ----------------------------------------------------------------------------- string tables

STRING_COUNTS = {0: 420, 1: 400, 2: 140, 3: 100}   # max ids read: t0 ~248 (+achievements 300..399),
                                                  # t1 ~365, t2 ~112, t3 78


def string_table(table):
    data, hdr = bytearray(), bytearray(struct.pack('<H', STRING_COUNTS[table]))
    for i in range(STRING_COUNTS[table]):
        data += ('%d-%d' % (table, i)).encode('utf-8') + b'\0'
        hdr += struct.pack('<H', len(data))      # end offset, one past the terminator
    assert len(data) < 65536
    return bytes(data), bytes(hdr)


# ----------------------------------------------------------------------------- /it packed arrays

def skill(*v):
    """Skill-indexed table (skill 1..5 -> index 0..4) plus one spare copy of the top value."""
    return list(v) + [v[-1]]


def tournament(i):
    """11-byte tournament/cup record: court, games idx, sets idx, rounds (singles), rounds (doubles),
    trophy sheet 0..5 (/d2 1..6), trophy palette, ranking points/10 for losing in round 0/1/2,
    points/10 for winning."""
    return [i % 3, GAMES_IDX, SETS_IDX, 3, 2, i % 6, 0, 1, 2, 4, 8]


def character_stats(seed):
    return [[45 + (c * 13 + s * 7 + seed) % 45 for s in range(6)] for c in range(22)]


def swing_delays(total, n=5):
    """Tick delays for the first n aframes of a swing so the hit aframe comes after ~total ticks."""
    return [total // n + (1 if k < total % n else 0) for k in range(n)]


def it_arrays():
    """(layout offset, dimensions, values) for every readArray call of the /it load step; the
    element type byte sits at offset-3 (GameCanvas runLoadStep case 7)."""
    chars = range(N_CHARACTERS)
    return [
        (190, 2, [tournament(i) for i in range(23)]),            # tournament records (23 events)
        (377, 1, [170 + (c * 7) % 26 for c in chars]),          # heights (cm)
        (388, 1, [62 + (c * 5) % 28 for c in chars]),           # weights (kg)
        (399, 1, [19 + (c * 3) % 14 for c in chars]),           # ages
        (410, 1, [c % 10 for c in chars]),                      # flag/country picture index
        (421, 1, [0 for c in chars]),                           # read and discarded
        (432, 1, [0 if c % 4 == 3 else 1 for c in chars]),      # handedness/role (t0 241 + x)
        (443, 2, character_stats(0)),                           # player stat table 1..100
        (622, 2, character_stats(17)),                          # opponent stat table 1..100
        (801, 2, [[1] * 6, [0] * 6, [0] * 6]),                  # stat bonus by difficulty
        (828, 2, [[0] * 6, [0] * 6, [0] * 6]),                  # secondary stat bonus
        (855, 1, [0 for c in chars]),                           # costume flag
        (866, 2, [[60] * 6, [40] * 6, [20] * 6]),               # career start tiers (20..100)
        (893, 2, [[HUES[(r + k) % 16] & 0xFFFFFF for k in range(6)] for r in range(10)]),
        (979, 1, [10, 15, 20, 25, 30]),                         # stat gain per training level
        (990, 1, [100, 200, 300, 400, 500]),                    # stat band thresholds
        # ---- RaceRider (speeds in mm/s, distances in mm, percentages)
        (1001, 1, [40, 55, 70, 80, 90, 100, 100, 95, 90, 85, 80, 75]),  # serve power by meter
        (1012, 1, skill(36000, 38000, 40000, 42000, 44000)),    # serve speed max
        (1023, 1, skill(20000, 21000, 22000, 23000, 24000)),    # serve speed min
        (1034, 1, skill(12000, 13000, 14000, 15000, 16000)),    # soft shot speed
        (1045, 1, skill(100, 102, 104, 106, 108)),
        (1056, 1, skill(30000, 32000, 34000, 36000, 38000)),    # kind-1 shot max
        (1067, 1, skill(26000, 27500, 29000, 30500, 32000)),    # groundstroke max
        (1078, 1, skill(22000, 23500, 25000, 26500, 28000)),    # kind-4 shot max
        (1089, 1, skill(20000, 21500, 23000, 24500, 26000)),    # kind-1 shot min
        (1100, 1, skill(17000, 18000, 19000, 20000, 21000)),    # groundstroke min
        (1111, 1, skill(15000, 16000, 17000, 18000, 19000)),    # kind-4 shot min
        (1122, 1, skill(95, 97, 99, 101, 103)),                 # reach-level percentages
        (1133, 1, skill(95, 97, 99, 101, 103)),
        (1144, 1, skill(85, 87, 89, 91, 93)),
        (1155, 1, skill(85, 87, 89, 91, 93)),
        (1166, 1, skill(75, 77, 79, 81, 83)),
        (1177, 1, skill(75, 77, 79, 81, 83)),
        (1188, 1, [0 for c in chars]),                          # special-shot flag per character (createPlayer)
        (1199, 1, skill(1500, 1700, 1900, 2100, 2300)),         # lateral aim offset
        (1210, 1, skill(800, 1000, 1200, 1400, 1600)),          # aim depth
        (1221, 1, skill(100, 125, 150, 175, 200)),              # aim step
        (1232, 2, [[-6, -4, -2, 0, 0, 0, 0, -2, -4, -6]] * 5),  # timing boost % by skill
        (1275, 1, skill(3200, 3500, 3800, 4100, 4400)),         # run speed sideways
        (1286, 1, skill(3000, 3300, 3600, 3900, 4200)),         # run speed forward
        (1297, 1, skill(2600, 2850, 3100, 3350, 3600)),         # run speed back
        (1308, 1, skill(2300, 2500, 2700, 2900, 3100)),         # diagonal forward
        (1319, 1, skill(2000, 2200, 2400, 2600, 2800)),         # diagonal back
        (1330, 2, [swing_delays(max(r - 1, 0)) for r in range(10)]),  # swing delays (rows of 5)
        (1413, 2, [swing_delays(max(r - 1, 0)) for r in range(10)]),
        (1496, 2, [swing_delays(r + 1) for r in range(4)]),
        (1531, 1, [1, 1, 4, 4, 4, 5, 5, 3, 2, 2, 3, 3, 6, 6, 0, 0]),  # shot kind per aim point
        (1542, 4, [[[[1] * 12 for s in range(6)] for j in range(4)] for c in range(3)]),
        (2185, 2, [skill(4, 4, 4, 4, 4), skill(8, 8, 8, 8, 8), skill(12, 12, 12, 12, 12),
                   skill(999, 999, 999, 999, 999)]),             # time thresholds (frames)
        (2220, 2, [skill(115, 115, 115, 115, 115)] * 4),        # speed % (court x skill)
        (2255, 2, [skill(100, 100, 100, 100, 100)] * 4),
        (2334, 3, [[[20, 30, 40, 50, 60], [80, 70, 60, 50, 40]],   # AI choice weights by level
                   [[50] * 5] * 6, [[50] * 5] * 6, [[50] * 5] * 2]),
        # ---- BattleScreen
        (2465, 2, [[3] * 5] * 5),                               # line-call zone per crossing
        (2508, 1, [30, 30, 30, 15, 45, 15, 20, 35, 20, 20, 35, 20]),  # friction per court type
    ]


def flatten_entries(dims, values):
    """Index entries (key, leaf) for a 1..4-D array; keys carry the indices in bytes 2..0."""
    if dims == 1:
        return [(0, values)]
    if dims == 2:
        return [(r, row) for r, row in enumerate(values)]
    if dims == 3:
        return [((i << 8) | j, leaf) for i, a in enumerate(values) for j, leaf in enumerate(a)]
    return [((i << 16) | (j << 8) | k, leaf) for i, a in enumerate(values)
            for j, b in enumerate(a) for k, leaf in enumerate(b)]


def it_tables():
    layout = bytearray(2600)     # padded: the 2-D scan checks 'off < length', not the entry
    used = bytearray(2600)
    data = bytearray()
    for n, (off, dims, values) in enumerate(it_arrays()):
        entries = flatten_entries(dims, values)
        leaves = [v for _, leaf in entries for v in leaf]
        if all(-128 <= v < 128 for v in leaves):
            enc, fmt = 0, '<b'
        elif all(-32768 <= v < 32768 for v in leaves):
            enc, fmt = 1, '<h'
        else:
            enc, fmt = 2, '<i'
        tag = 0x10 + n            # distinct per array so group scans stop at the next array
        for p in range(off - 3, off + 8 * len(entries)):
            assert not used[p], 'overlap at %d' % off
            used[p] = 1
        layout[off - 3] = enc
        layout[off - 2] = dims
        for e, (key, leaf) in enumerate(entries):
            assert len(leaf) < 128 and len(data) < 32768
            struct.pack_into('<BibH', layout, off + 8 * e, tag, key, len(leaf), len(data))
            for v in leaf:
                data += struct.pack(fmt, v)
    return bytes(data), bytes(layout)


# ----------------------------------------------------------------------------- Effects (/it 4)

VALUE_ACHIEVEMENTS = {5: (2, 150), 6: (2, 180), 7: (4, 100),      # serve speed (op, threshold)
                      19: (2, 3), 20: (2, 2), 21: (2, 4), 22: (2, 6), 23: (2, 8),  # aces
                      26: (2, 2), 27: (2, 3), 28: (2, 4), 30: (2, 2), 31: (2, 3), 32: (2, 4),
                      34: (2, 2), 35: (2, 3), 36: (2, 4),     # points saved in a row
                      37: (2, 3), 38: (2, 5), 40: (2, 3), 48: (2, 5)}  # deuces, breaks, winners


def effects():
    """u8 n1, u8 n2, then (n1+n2) x 11 bytes: id, 0, BE u16 name id (t0), BE u16 text id (t0),
    BE u16 points, BE u16 threshold, type<<4|operator (type 1 = compare a value, op 2 = >=)."""
    n1, n2 = 47, 3
    b = bytearray([n1, n2])
    for i in range(n1 + n2):
        op, threshold = VALUE_ACHIEVEMENTS.get(i, (0, 0))
        kind = 1 if i in VALUE_ACHIEVEMENTS else 0
        b += struct.pack('>BBHHHHB', i, 0, 300 + i, 350 + i, 50 + 25 * (i % 5), threshold,
                         kind << 4 | op)
    return bytes(b)


# ----------------------------------------------------------------------------- /s6 mini-games

def shorts(values):
    return b''.join(struct.pack('<h', v) for v in values)


MACHINE = [9085, 1000, 8000]                         # ball machine x, y, z (far court)
FEED_BASE = [(50, 6000, 24000, 9000, 27000), (50, 9170, 24000, 12170, 27000)]
FEED_NET = [(50, 7000, 22500, 9000, 24500), (50, 9170, 22500, 11170, 24500)]


def timings(level, course):
    """Machine feed: delay (ms), apex height range (aimAt; under the 10000 ceiling), machine
    x, y, z, then the feed areas (weight, x1, z1, x2, z2)."""
    out = [5000 - 300 * level, 3000, 4500] + MACHINE + [len(course)]
    for row in course:
        out += list(row)
    return out


def mode0(level):
    """Serve at a dial target: goal, shots, hit bonus, skip, distance factor, dial radius,
    ring bonuses, trap size y/x, then per turn a target path and a trap path (trap[4] < 0 = none)."""
    shots = 3 + level // 2
    out = [30 + 50 * level, shots, 20, 0, 1, 600, 5, 100, 60, 40, 20, 10, 1000, 1000, shots + 2]
    for turn in range(shots + 2):
        x = 9085 - 2057 if turn % 2 == 0 else 9085 + 2057
        if level >= 2:
            target = [x - 700, 12800, x + 700, 12800, 40 - 5 * level, 1]
        else:
            target = [x, 12800, x, 12800, 0, 0]
        out += target + [x, 14000, x, 14000, -1, 0]
    return out


def mode1(level):
    """Knock down walking targets: total, push-back, hit bonus, fast-shot bonus, time bonus base
    and rate, skip, 3 lane x positions, machine timings + feed areas, target size y/x, spawns
    (start z, walking speed); at most 3 spawns."""
    out = [3 + level, 50, 50, 100, 1000, 10, 0, 5500, 9085, 12670]
    out += timings(level, FEED_BASE)
    out += [1500, 3600, 2, 7000, 150 + 50 * level, 8000, 150 + 50 * level]
    return out


def mode24(level, feed):
    """Hit ground targets: goal, shots, combo bonus, machine timings + feed areas, time limit,
    targets (x, z, w, h, picture frame, hit anim, points)."""
    out = [100 + 25 * level, 6, 10] + timings(level, feed) + [60, 3]
    out += [4835, 9500, 2500, 2500, 0, 1, 50]
    out += [10835, 9500, 2500, 2500, 1, 2, 50]
    out += [7835, 10000, 2500, 2500, 2, 3, 50]
    return out


def mode3(level):
    """Footwork: skip, combo, skip, target size (…, y, x, side mask), two RGB colours as 3+3
    shorts, start pad (x, y, z, h, w, mask), waves (time ms, targets, areas (weight, x1,z1,x2,z2))."""
    out = [0, 10, 0, 0, 0, 1200, 1200, 1, 0, 160, 0, 200, 0, 0, 9085, 0, 30185, 1500, 1500, 1]
    waves = 2 + (1 if level >= 3 else 0)
    out.append(waves)
    for w in range(waves):
        out += [30000 - 2000 * level, 3, 4]
        for cx, cz in ((7000, 24000), (11170, 24000), (7000, 28000), (11170, 28000)):
            out += [25, cx - 500, cz - 500, cx + 500, cz + 500]
    return out


def level_pack(make):
    data, starts = [], []
    for level in range(5):
        starts.append(len(data))
        data += make(level)
    return shorts(data), b''.join(struct.pack('<H', s) for s in starts)


def s6_pack():
    """0 HUD/target sheet, 1 ground-target sheet, 2..11 (data, layout) per mode,
    12..21 (tutorial data, layout) per mode; tutorial ids stay below messageBase of the next mode."""
    hud = blank_sheet({0: (16, 16, -8, -16, 4), 1: (16, 16, -8, -16, 3), 3: (12, 12, -6, -12, 1),
                       5: (10, 20, -5, -20, 2), 6: (10, 20, -5, -20, 2), 7: (20, 6, -10, -6, 2),
                       22: (10, 20, -5, -20, 3), 23: (10, 20, -5, -20, 3), 26: (10, 20, -5, -20, 1),
                       27: (10, 20, -5, -20, 1), 28: (12, 6, -6, -3, 3)})
    ground = blank_sheet({f: (16, 8, -8, -4, 4) for f in range(5)})
    entries = [hud, ground]
    for make in (mode0, mode1, lambda l: mode24(l, FEED_BASE), mode3, lambda l: mode24(l, FEED_NET)):
        entries += list(level_pack(make))
    for mode in range(5):
        entries += [shorts([2]), struct.pack('<5H', 0, 0, 0, 0, 0)]
    return pack(entries)


# ----------------------------------------------------------------------------- sounds, logo

def midi(notes):
    """Format-0 MIDI file playing the given notes (one beat each) on a piano."""
    ev = bytearray(b'\x00\xff\x51\x03\x07\xa1\x20\x00\xc0\x00')     # tempo 500000, program 0
    for n in notes:
        ev += bytes([0x00, 0x90, n, 0x60, 0x60, 0x80, n, 0x40])
    ev += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) +
            b'MTrk' + struct.pack('>I', len(ev)) + bytes(ev))


def png(width, height, rgb):
    """Plain one-colour RGB PNG."""
    def chunk(kind, body):
        return (struct.pack('>I', len(body)) + kind + body +
                struct.pack('>I', zlib.crc32(kind + body) & 0xFFFFFFFF))
    row = b'\x00' + bytes(rgb) * width
    return (b'\x89PNG\r\n\x1a\n' +
            chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


# ----------------------------------------------------------------------------- packs

def main():
    os.makedirs(OUT, exist_ok=True)
    blank = blank_sheet()
    write('/logo.png', png(120, 40, (96, 96, 96)))

    # /d1: 0 header/buttons, 1 panel, 2 frame, 3 dialog sheet, 4 arrows/flags/icons
    write('/d1', pack([blank] * 5))
    # /d2: 0 compact-mode overlay, 1..6 trophy pictures
    write('/d2', pack([blank] * 7))

    # /ft: 0 unused, 1 and 2 charMaps, 3..8 fonts (main, small, label, big, score, HUD)
    cmap, font = char_map(), font_sheet()
    write('/ft', pack([cmap, cmap, cmap] + [font] * 6))

    # /st: 0/1 table 0, 2/3 table 1, 4/5 table 3, 6/7 table 2
    entries = []
    for t in (0, 1, 3, 2):
        entries += list(string_table(t))
    write('/st', pack(entries))

    # /it: 0 title background, 1 loading overlay, 2/3 packed tables, 4 achievements
    data, layout = it_tables()
    write('/it', pack([blank, blank, data, layout, effects()]))

    # /m0: 0 title/menu music, 1 match result, 2..4 short jingles
    write('/m0', pack([midi([60, 64, 67, 72]), midi([67, 72]), midi([72]), midi([64, 67]),
                       midi([76])]))

    # /s0: 0 unused, 1 match HUD, 2 court lines, 3 court overlay
    write('/s0', pack([blank] * 4))
    # /s1: 0..6 appearance colour sources (8 choices x 8 colours), 7 menu icons + character
    # palettes (32 palettes x 34 colours, one per character id)
    sources = [blank_sheet(palettes=[[HUES[(p * 3 + k + c) % 16] for c in range(8)]
                                     for p in range(8)]) for k in range(7)]
    write('/s1', pack(sources + [blank_sheet(n_pal=CHARACTER_PALETTES)]))
    # player animation packs: entry 0 singles, entry 1 doubles
    for name in ('/s2', '/s3', '/s4', '/s5', '/s7', '/s10'):
        write(name, pack([player_sheet()] * 2))
    write('/s6', s6_pack())
    # /s8: 0 effects/serve meter, 1 ball (frame 0) and shadow (frame 1), 2 net, 3 cursors, 4 HUD
    ball = blank_sheet({0: (4, 4, -2, -2, 3), 1: (4, 2, -2, -1, 1)})
    write('/s8', pack([blank, ball, blank, blank, blank]))
    # /s9: 0 match intro players (per-player palettes), 1 menu character sheet
    write('/s9', pack([player_sheet(), player_sheet()]))
    # /s110, /s111: 0 court surface, 1 backdrop
    write('/s110', pack([blank, blank]))
    write('/s111', pack([blank, blank]))


if __name__ == '__main__':
    main()
