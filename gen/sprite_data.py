"""Sprite sheets for packs 8 (race sprites), 9 (the font) and 11 (UI sprites).

entries(pack) returns the list of entry byte strings of a pack (None for other packs); the
layout of each entry is the one Sprite.load reads (big-endian):
  u16 frame count, per frame: u8 width, u8 height, s8 x offset, s8 y offset, width * height
  palette indices (index 0 is transparent)
  u8 palette count, per palette: u16 colour count, that many RGB triples
  u8 animation count, per animation: u8 length, that many u8 frame numbers
Art is a placeholder: each frame is a plain rectangle of colour index 1.
"""
import struct

# anchors: where (x, y) passed to drawFrame sits in the frame
CENTRE, TOP_LEFT, BOTTOM_CENTRE, BOTTOM_LEFT, BOTTOM_RIGHT = range(5)


def frame(w, h, anchor=CENTRE, pixels=None):
    ox, oy = {CENTRE: (-(w // 2), -(h // 2)), TOP_LEFT: (0, 0), BOTTOM_CENTRE: (-(w // 2), -h),
              BOTTOM_LEFT: (0, -h), BOTTOM_RIGHT: (-w, -h)}[anchor]
    if pixels is None:
        pixels = bytes([1]) * (w * h)
    return struct.pack('>BBbb', w, h, ox, oy) + bytes(pixels)


def sheet(frames, palettes, animations=None):
    """frames: frame() bytes; palettes: lists of RGB ints (entry 0 is the transparent slot);
    animations: lists of frame numbers, by default one animation per frame."""
    if animations is None:
        animations = [[f] for f in range(len(frames))]
    out = struct.pack('>H', len(frames)) + b''.join(frames)
    out += struct.pack('>B', len(palettes))
    for pal in palettes:
        out += struct.pack('>H', len(pal))
        for c in pal:
            out += bytes(((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF))
    out += struct.pack('>B', len(animations))
    for anim in animations:
        out += struct.pack('>B', len(anim)) + bytes(anim)
    return out


def plain(colours):
    """One two-colour palette per colour: transparent slot, then the colour."""
    return [[0, c] for c in colours]


# car skins (palettes 0..5): red, blue, yellow, green, white, grey
SKINS = (0xD02020, 0x2040D0, 0xE0C020, 0x20A040, 0xE0E0E0, 0x707070)


def car_sheet():
    # frames 0..5: steer hard left, left, straight, right, hard right, braking
    frames = [frame(28, 18, BOTTOM_CENTRE) for _ in range(6)]
    return sheet(frames, plain(SKINS))


def trail_sheet():
    # animations 0 and 1 (left and right) of four frames each, 15 frames in all
    frames = [frame(12, 8, BOTTOM_CENTRE) for _ in range(15)]
    return sheet(frames, plain((0xC0C0C0,)), [[0, 1, 2, 3], [4, 5, 6, 7]])


def hud_sheet():
    frames = [frame(24, 16) for _ in range(7)]            # 0..5 ranks, 3..6 countdown
    frames.append(frame(32, 12, TOP_LEFT))                # 7 panel
    frames.append(frame(31, 11, TOP_LEFT))                # 8
    frames.append(frame(31, 11, TOP_LEFT))                # 9
    frames.append(frame(12, 10, TOP_LEFT))                # 10
    frames.append(frame(16, 4, TOP_LEFT))                 # 11
    frames.append(frame(16, 4, TOP_LEFT))                 # 12
    frames.append(frame(12, 8, TOP_LEFT))                 # 13
    frames.append(frame(12, 8, TOP_LEFT))                 # 14
    return sheet(frames, plain((0x3050A0,)))


def road_sheet():
    # one row of the road from its edge to its middle: kerb, asphalt, centre line; the kerb
    # and the line show on every other group of rows
    w, h = 64, 16
    pixels = bytearray()
    for y in range(h):
        stripe = (y // 4) % 2 == 0
        for x in range(w):
            if x < 6:
                pixels.append(2 if stripe else 3)
            elif x >= w - 2 and stripe:
                pixels.append(3)
            else:
                pixels.append(1)
    pal = [0x000000, 0x606060, 0xC02020, 0xE0E0E0]
    palettes = [[0, 0x505050 + 0x080808 * i, 0xC02020, 0xE0E0E0] for i in range(8)]
    palettes[0] = pal
    return sheet([frame(w, h, TOP_LEFT, pixels)], palettes)


def race_entries():
    entries = [car_sheet() for _ in range(5)]             # 0..4 cars ("/12" race slot)
    entries.append(trail_sheet())                         # 5
    entries.append(hud_sheet())                           # 6
    entries.append(sheet([frame(112, 32, TOP_LEFT)], plain((0xC08020,))))  # 7 logo
    entries.append(road_sheet())                          # 8
    return entries


def ui_entries():
    entries = []
    for _ in range(5):                                    # 0..4 cars in the menus, 6 colours
        entries.append(sheet([frame(32, 20)], plain(SKINS)))
    # 5: menu widgets, frames 0..41; the frame of each two-state pair that marks the pressed
    # arrow (1, 3, 5, 7), the bar fill (10, 33), the trophy row that hasAchievement is false for
    # (14; 13 is also the career icon), the chosen row (25, 27) or the selected main-menu entry
    # (35) has colour index 2
    sizes = {16: (32, 16), 23: (24, 16), 24: (56, 12), 25: (56, 12), 26: (56, 12),
             27: (56, 12), 34: (20, 12), 35: (20, 12)}
    marked = (1, 3, 5, 7, 10, 14, 25, 27, 33, 35)

    def widget(f):
        w, h = sizes.get(f, (8, 8))
        return frame(w, h, CENTRE, bytes([2 if f in marked else 1]) * (w * h))
    entries.append(sheet([widget(f) for f in range(42)], [[0, 0xF0F0F0, 0xF0A020]]))
    # 6: soft key labels at the bottom corners, frames 0..3
    entries.append(sheet([frame(24, 10, BOTTOM_LEFT), frame(24, 10, BOTTOM_RIGHT),
                          frame(24, 10, BOTTOM_RIGHT), frame(24, 10, BOTTOM_LEFT)],
                         plain((0x404040,))))
    # 7: menu icons and boxes, frames 0..24
    sizes = {9: (24, 24), 10: (24, 24), 11: (24, 24), 12: (24, 24), 14: (28, 28),
             16: (20, 20), 18: (32, 20)}
    entries.append(sheet([frame(*sizes.get(f, (16, 16))) for f in range(25)],
                         plain((0x80A0C0,))))
    # 8: upgrade icons, frames 0..10
    entries.append(sheet([frame(16, 16) for _ in range(11)], plain((0xA0C080,))))
    return entries


# 5x7 glyphs, '#' = ink; the width of each glyph is the length of its rows
GLYPHS = {
    '0': ('.###.', '#...#', '#..##', '#.#.#', '##..#', '#...#', '.###.'),
    '1': ('..#..', '.##..', '..#..', '..#..', '..#..', '..#..', '.###.'),
    '2': ('.###.', '#...#', '....#', '...#.', '..#..', '.#...', '#####'),
    '3': ('####.', '....#', '....#', '.###.', '....#', '....#', '####.'),
    '4': ('...#.', '..##.', '.#.#.', '#..#.', '#####', '...#.', '...#.'),
    '5': ('#####', '#....', '####.', '....#', '....#', '#...#', '.###.'),
    '6': ('..##.', '.#...', '#....', '####.', '#...#', '#...#', '.###.'),
    '7': ('#####', '....#', '...#.', '..#..', '.#...', '.#...', '.#...'),
    '8': ('.###.', '#...#', '#...#', '.###.', '#...#', '#...#', '.###.'),
    '9': ('.###.', '#...#', '#...#', '.####', '....#', '...#.', '.##..'),
    'A': ('.###.', '#...#', '#...#', '#####', '#...#', '#...#', '#...#'),
    'B': ('####.', '#...#', '#...#', '####.', '#...#', '#...#', '####.'),
    'C': ('.###.', '#...#', '#....', '#....', '#....', '#...#', '.###.'),
    'D': ('####.', '#...#', '#...#', '#...#', '#...#', '#...#', '####.'),
    'E': ('#####', '#....', '#....', '####.', '#....', '#....', '#####'),
    'F': ('#####', '#....', '#....', '####.', '#....', '#....', '#....'),
    'G': ('.###.', '#...#', '#....', '#.###', '#...#', '#...#', '.####'),
    'H': ('#...#', '#...#', '#...#', '#####', '#...#', '#...#', '#...#'),
    'I': ('###', '.#.', '.#.', '.#.', '.#.', '.#.', '###'),
    'J': ('..###', '...#.', '...#.', '...#.', '...#.', '#..#.', '.##..'),
    'K': ('#...#', '#..#.', '#.#..', '##...', '#.#..', '#..#.', '#...#'),
    'L': ('#....', '#....', '#....', '#....', '#....', '#....', '#####'),
    'M': ('#...#', '##.##', '#.#.#', '#.#.#', '#...#', '#...#', '#...#'),
    'N': ('#...#', '#...#', '##..#', '#.#.#', '#..##', '#...#', '#...#'),
    'O': ('.###.', '#...#', '#...#', '#...#', '#...#', '#...#', '.###.'),
    'P': ('####.', '#...#', '#...#', '####.', '#....', '#....', '#....'),
    'Q': ('.###.', '#...#', '#...#', '#...#', '#.#.#', '#..#.', '.##.#'),
    'R': ('####.', '#...#', '#...#', '####.', '#.#..', '#..#.', '#...#'),
    'S': ('.####', '#....', '#....', '.###.', '....#', '....#', '####.'),
    'T': ('#####', '..#..', '..#..', '..#..', '..#..', '..#..', '..#..'),
    'U': ('#...#', '#...#', '#...#', '#...#', '#...#', '#...#', '.###.'),
    'V': ('#...#', '#...#', '#...#', '#...#', '#...#', '.#.#.', '..#..'),
    'W': ('#...#', '#...#', '#...#', '#.#.#', '#.#.#', '#.#.#', '.#.#.'),
    'X': ('#...#', '#...#', '.#.#.', '..#..', '.#.#.', '#...#', '#...#'),
    'Y': ('#...#', '#...#', '.#.#.', '..#..', '..#..', '..#..', '..#..'),
    'Z': ('#####', '....#', '...#.', '..#..', '.#...', '#....', '#####'),
    'i': ('.#.', '...', '##.', '.#.', '.#.', '.#.', '###'),
    'r': ('....', '....', '#.##', '##..', '#...', '#...', '#...'),
    '!': ('#', '#', '#', '#', '#', '.', '#'),
    '#': ('.#.#.', '.#.#.', '#####', '.#.#.', '#####', '.#.#.', '.#.#.'),
    '&': ('.##..', '#..#.', '#.#..', '.#...', '#.#.#', '#..#.', '.##.#'),
    '%': ('##..#', '##..#', '...#.', '..#..', '.#...', '#..##', '#..##'),
    "'": ('#', '#', '.', '.', '.', '.', '.'),
    '"': ('#.#', '#.#', '...', '...', '...', '...', '...'),
    '`': ('#.', '.#', '..', '..', '..', '..', '..'),
    '\u00b4': ('.#', '#.', '..', '..', '..', '..', '..'),
    '\u00ab': ('.....', '..#.#', '.#.#.', '#.#..', '.#.#.', '..#.#', '.....'),
    '\u00bb': ('.....', '#.#..', '.#.#.', '..#.#', '.#.#.', '#.#..', '.....'),
    '(': ('.#', '#.', '#.', '#.', '#.', '#.', '.#'),
    ')': ('#.', '.#', '.#', '.#', '.#', '.#', '#.'),
    '<': ('...#', '..#.', '.#..', '#...', '.#..', '..#.', '...#'),
    '>': ('#...', '.#..', '..#.', '...#', '..#.', '.#..', '#...'),
    '*': ('.....', '..#..', '#.#.#', '.###.', '#.#.#', '..#..', '.....'),
    '+': ('.....', '..#..', '..#..', '#####', '..#..', '..#..', '.....'),
    ',': ('..', '..', '..', '..', '..', '.#', '#.'),
    '-': ('....', '....', '....', '####', '....', '....', '....'),
    '.': ('.', '.', '.', '.', '.', '.', '#'),
    '/': ('....#', '....#', '...#.', '..#..', '.#...', '#....', '#....'),
    '\\': ('#....', '#....', '.#...', '..#..', '...#.', '....#', '....#'),
    '|': ('#', '#', '#', '#', '#', '#', '#'),
    ':': ('...', '.#.', '.#.', '...', '.#.', '.#.', '...'),
    ';': ('..', '.#', '.#', '..', '.#', '.#', '#.'),
    '=': ('....', '....', '####', '....', '####', '....', '....'),
    '?': ('.###.', '#...#', '....#', '...#.', '..#..', '.....', '..#..'),
    '\u00ba': ('.#.', '#.#', '.#.', '...', '...', '...', '...'),
    '\u00aa': ('.#.', '#.#', '.##', '...', '...', '...', '...'),
    '@': ('.###.', '#...#', '#.###', '#.#.#', '#.###', '#....', '.###.'),
    '_': ('.....', '.....', '.....', '.....', '.....', '.....', '#####'),
    '$': ('..#..', '.####', '#.#..', '.###.', '..#.#', '####.', '..#..'),
    '\u00a3': ('..##.', '.#..#', '.#...', '###..', '.#...', '.#...', '#####'),
    '\u00a9': ('.###.', '#...#', '#.#.#', '##..#', '#.#.#', '#...#', '.###.'),
}

# GameCanvas's charMap: glyph k of the font is the character charMap[k]
CHAR_MAP = (
    48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 33, 35, 38, 37, 39, 34, 96, 180, 171, 187,
    40, 41, 60, 62, 42, 43, 44, 45, 46, 47, 92, 124, 58, 59, 61, 63, 186, 64, 65, 66, 67, 68, 69, 70,
    71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 105, 114, 192,
    224, 193, 225, 194, 226, 195, 227, 196, 228, 197, 229, 199, 231, 200, 232, 201, 233, 202, 234,
    203, 235, 204, 236, 205, 237, 206, 238, 207, 239, 209, 241, 210, 242, 211, 243, 212, 244, 213,
    245, 214, 246, 217, 249, 218, 250, 219, 251, 220, 252, 169, 95, 304, 161, 191, 223, 286, 287,
    285, 346, 347, 260, 261, 280, 281, 262, 263, 321, 322, 323, 324, 377, 378, 379, 380, 268, 269,
    344, 345, 352, 353, 381, 382, 350, 351, 270, 271, 282, 283, 327, 328, 356, 357, 366, 367, 367,
    221, 253, 1040, 1072, 1041, 1073, 1042, 1074, 1043, 1075, 1044, 1076, 1045, 1077, 1025, 1105,
    1046, 1078, 1047, 1079, 1048, 1080, 1049, 1081, 1050, 1082, 1051, 1083, 1052, 1084, 1053, 1085,
    1054, 1086, 1055, 1087, 1056, 1088, 1057, 1089, 1058, 1090, 1059, 1091, 1060, 1092, 1061, 1093,
    1062, 1094, 1063, 1095, 1064, 1096, 1065, 1097, 1066, 1098, 1067, 1099, 1068, 1100, 1069, 1101,
    1070, 1102, 1071, 1103, 305, 170, 8364, 36, 163, 8363, 8211)

# font colours: 0 white, 1 yellow (highlight), 2 green (gain), 3 red (loss), 4 grey
FONT_COLOURS = (0xFFFFFF, 0xFFD040, 0x40E040, 0xFF4040, 0x909090)


def font_entries():
    frames = []
    for code in CHAR_MAP:
        rows = GLYPHS.get(chr(code))
        if rows is None:
            frames.append(frame(4, 7, TOP_LEFT, bytes(28)))   # blank
        else:
            w = len(rows[0])
            pixels = bytes(1 if ch == '#' else 0 for row in rows for ch in row)
            frames.append(frame(w, 7, TOP_LEFT, pixels))
    return [sheet(frames, plain(FONT_COLOURS), [])]


def entries(pack):
    if pack == 8:
        return race_entries()
    if pack == 9:
        return font_entries()
    if pack == 11:
        return ui_entries()
    return None
