"""Game data for packs 1, 2, 6, 7 and 12.

entries(pack) returns the list of entry byte strings of a pack (None for other packs). All numbers
are big-endian; "s16" is what StringTable.readShort gives back (signed), "u8" readUnsignedByte.

"/2" entry t (t = 0..3): one track and its events, the same small loop for every t except the
backdrop byte. GameCanvas.loadMenuStep step 18 reads only the event list of entries 0..2 (one
group per track, trackCount = 3); GameCanvas.loadRaceStep step 3 reads the whole entry
selectedTrack (the track id: 0..2 from the event grid and the quick race, StringTable.random(0, 3)
in the demo).
  events:  u8 count, per event:
             u8 c0 (read by nothing; 3, the lap count it may be)
             s16 t0, t1, t2 targets (GameCanvas.unloadMenu -> rankTargets, x1000 in modes 1 and 2:
               mode 1 total time in s, rank 3 at t0 or over; mode 2 score thresholds, rank 2-i
               above ti)
             u8 c1 layout count (loadRaceStep keeps event 0's: that many layout tables before the
               segments; 0 here)
             u8 c2, s16 c3, u8 c4 (read by nothing; 0)
             u8 c5 AI strength (-> Car.healthScale: opponents get 30 * c5 >> 7 points)
             u8 c9 km/h (converted, read by nothing)
             u8 z, z * (s16 mode << 8 | flags, u8 lap, s16 segment) weather zones
             s16 n, n * (u8 object type, u8 segment, s16 x) objects of event 0 (merged into
               the items); none here, so the items table may stay empty
  track:   u8 backdrop ("/4" image, "/8" sprite 8 palette + 1), 3 u8 unused,
           RGB HUD top band, 6 u8 unused, RGB ground (under the backdrop), RGB fog,
           s16 fog start (< 6144), u8, u8 (unused), s16 h4 (road texture rows divisor, not 0),
           s16, s16 (unused), RGB grass A, RGB grass B (alternate segments), 3 u8 unused,
           s16 road half width, s16 shoulder width, 6 u8 unused,
           u8 lanes: bits 4..6 lane count (not 0), bits 0..3 lane mask,
           22 u8 + 3 s16 unused, RGB side-fill A, RGB side-fill B, RGB HUD bottom band, 3 u8
           unused, s16 wall offset, u8 unused, u8 wall dark amount, u8 wall light amount,
           u8 wall types * (RGB, s16 width, s16 height)                     (segment 0x2000)
           s16 object types * (u8 sprite, u8 frame, u8 sprite, u8 anim (255 = none),
             s16, s16 width: not 0)                                        (segment 0x1000)
           s16 shapes * (u8 k, k * (s16 left, s16 right) collision spans,
             u8 m, m * part: u8 0 + RGB colour | u8 1 + 4 s16 rect x, y, w, h |
             u8 2 + 6 s16 triangle | u8 3 + 4 s16 line)                      (segment 0x3000)
           s16 verge kinds * (s16 spread, u8 sides bit 0 left bit 1 right, RGB, RGB)
           s16 items * (u8 object type, s16 x)
           u8 unused, c1 layout tables * (s16 n, 5n bytes)
           s16 segment count, per segment s16: curve bits 11..15 and slope bits 6..10 (5-bit
             signed degrees), bits 0..1 walled sides, 2..3 / 4..5 lanes closed left / right
           per segment s16 event: 0 none, 0x1000 | item, 0x2000 | wall type, 0x3000 | shape
             (0x800 mirrors), 0x7000 | jump strength, 0x8000 hazard
           per segment u8 type: bits 6..7 0 plain, 1 verge of kind bits 0..3, 2 side fill
             (bits 0..1 sides); 0x20 ends a verge or side-fill run; 208 crashes off-road cars

"/12" entry c (c = 0..4, carIds[c][0]): car c.
  u8 menu sprite ("/11" uiSprites index), u8 race slot ("/8" sprite index), u8 unused,
  s16 deceleration (replaced from carStats), s16 acceleration (1/4096 of the gap to the target
  speed closed per step), 4 s16 km/h speeds (gear 0 brake target, top (replaced from carStats),
  top (replaced), spare), u8 g, g * s16 km/h gear band limits,
  9 u8 stats: *40 steer response, *40 steer return (neither 0), *100 steer amount, rival
  factor, *10 width, *10 length, 3 unused,
  u8 e, e * 12 bytes (unused tables), 4 u8 unused.

"/1", "/6", "/7": their callers only open the pack and call opaque StringTable loaders
(loadSection(1), loadResource(0) / loadBlock(1, 0), requestImages(0, 0)), so entries 0 and 1 are
four zero bytes each.
"""
import struct

TRACK_COUNT = 4
MODE_COUNT = 5
CAR_COUNT = 5


def u8(*values):
    return bytes(v & 0xFF for v in values)


def s16(*values):
    return b''.join(struct.pack('>h', v) for v in values)


def rgb(colour):
    return u8(colour >> 16, colour >> 8, colour)


# ---------------------------------------------------------------- "/2" events

def event(targets, ai=128, kmh=200):
    out = u8(3) + s16(*targets) + u8(0, 0) + s16(0) + u8(0, ai, kmh)
    out += u8(0)            # no weather zones
    out += s16(0)           # no event objects
    return out


def event_list():
    # event i is tuned for race mode i; mode 2 gets score thresholds, the others the time target
    events = []
    for mode in range(MODE_COUNT):
        if mode == 2:
            events.append(event((4, 8, 12)))
        else:
            events.append(event((100, 110, 120)))
    return u8(len(events)) + b''.join(events)


# ---------------------------------------------------------------- "/2" track

SHAPE_TREE, SHAPE_SIGN, SHAPE_POST = range(3)
MIRROR = 0x800
JUMP = 0x7000 | 700
VERGE = 0x40          # verge of kind 0 (kerbs on both sides)
RUN_END = 0x20


def shapes():
    """Roadside scenery right of the road (mirrored for the left), beyond the reach of a car
    (half width 600 + shoulder 300 + half car 150), so the collision spans never hit."""
    def shape(spans, parts):
        out = u8(len(spans)) + b''.join(s16(a, b) for a, b in spans)
        return out + u8(len(parts)) + b''.join(parts)

    def colour(c):
        return u8(0) + rgb(c)

    def rect(x, y, w, h):
        return u8(1) + s16(x, y, w, h)

    def tri(x1, y1, x2, y2, x3, y3):
        return u8(2) + s16(x1, y1, x2, y2, x3, y3)

    def line(x1, y1, x2, y2):
        return u8(3) + s16(x1, y1, x2, y2)

    tree = shape([(1150, 1250)], [colour(0x6B4A2A), rect(1150, 0, 100, 350),
                                  colour(0x1F6B2A), tri(1000, 300, 1400, 300, 1200, 900)])
    sign = shape([(1100, 1500)], [colour(0x404040), rect(1280, 0, 40, 250),
                                  colour(0xE0C020), rect(1100, 250, 400, 200),
                                  colour(0x000000), line(1150, 350, 1450, 350)])
    post = shape([(1100, 1150)], [colour(0xE0E0E0), rect(1100, 0, 50, 200),
                                  colour(0xD02020), rect(1100, 150, 50, 50)])
    table = [tree, sign, post]
    return s16(len(table)) + b''.join(table)


def layout():
    """The loop as (curve, slope, event, type) per segment. Curves and slopes are degrees per
    segment; the slope changes by at most 1 degree a segment, so no crest throws the car (Car.move
    takes off when the slope drops by more than 22 angle units, about 4 degrees)."""
    segs = []

    def straight(n, events=None):
        for i in range(n):
            ev = events.get(i, 0) if events else 0
            segs.append([0, 0, ev, 0])

    def curve(degrees, n, sign_side):
        # eases in and out over two segments; kerbs on the run, signs on the outside
        start = len(segs)
        for i in range(n):
            c = degrees
            if i < 2 or i >= n - 2:
                c = (degrees * (min(i, n - 1 - i) + 1)) // 3 if degrees > 0 else \
                    -((-degrees * (min(i, n - 1 - i) + 1)) // 3)
            segs.append([c, 0, 0, VERGE])
        segs[-1][3] |= RUN_END
        for i in range(0, n, 4):
            segs[start + i][2] = 0x3000 | SHAPE_SIGN | (0 if sign_side > 0 else MIRROR)

    def hill(top, flat):
        profile = list(range(1, top + 1)) + [top] * flat + list(range(top - 1, -top - 1, -1)) \
            + [-top] * flat + list(range(-top + 1, 1))
        start = len(segs)
        for s in profile:
            segs.append([0, s, 0, 0])
        for i in range(0, len(profile), 3):
            segs[start + i][2] = 0x3000 | SHAPE_POST | (MIRROR if i % 2 else 0)

    def trees(start, end, step=3):
        for i in range(start, end, step):
            if segs[i][2] == 0:
                segs[i][2] = 0x3000 | SHAPE_TREE | (MIRROR if (i // step) % 2 else 0)

    straight(16)                       # start / finish straight
    trees(2, 14)
    curve(3, 16, -1)                   # right-hand bend
    straight(8)
    mark = len(segs)
    hill(5, 3)                         # over a crest and down into a dip
    straight(10, {4: JUMP})            # the jump, on the flat
    trees(mark + 26, len(segs), 2)
    curve(-4, 20, 1)                   # long left-hand bend
    straight(8)
    trees(len(segs) - 8, len(segs))
    curve(3, 10, -1)                   # S bend: right ...
    curve(-3, 10, 1)                   # ... then left
    straight(6)
    hill(3, 2)                         # a smaller hill
    curve(-2, 8, 1)                    # gentle left back onto the start straight
    straight(10)
    trees(len(segs) - 10, len(segs) - 1)
    return segs


def segment_word(curve, slope, lanes=0):
    return ((curve & 31) << 11) | ((slope & 31) << 6) | (lanes & 63)


def track(backdrop):
    out = u8(backdrop, 0, 0, 0)
    out += rgb(0x101018)               # HUD top band
    out += u8(0, 0, 0, 0, 0, 0)
    out += rgb(0x2E6B2E)               # ground under the backdrop
    out += rgb(0xA8B8C8)               # fog
    out += s16(3072) + u8(0, 0)        # fog start
    out += s16(100, 0, 0)              # h4: road texture rows divisor
    out += rgb(0x3C8C3C) + rgb(0x348034)   # grass, alternating by segment
    out += u8(0, 0, 0)
    out += s16(600, 300)               # road half width, shoulder width
    out += u8(0, 0, 0, 0, 0, 0)
    out += u8(0x37)                    # 3 lanes, all 3 open to traffic
    out += bytes(22) + s16(0, 0, 0)
    out += rgb(0x909090) + rgb(0x707070)   # side fills
    out += rgb(0x101018)               # HUD bottom band
    out += u8(0, 0, 0)
    out += s16(100) + u8(0, 96, 96)    # wall offset, unused, dark and light amounts
    out += u8(1) + rgb(0x808080) + s16(200, 400)   # one wall type
    out += s16(1) + u8(255, 255, 255, 255) + s16(200, 200)   # one object type, no sprite
    out += shapes()
    out += s16(1) + s16(120) + u8(3) + rgb(0xD02020) + rgb(0xE0E0E0)   # kerbs, both sides
    out += s16(0)                      # no items
    out += u8(0)                       # (c1 = 0: no layout tables follow)
    segs = layout()
    out += s16(len(segs))
    out += b''.join(struct.pack('>H', segment_word(c, s)) for c, s, _, _ in segs)
    out += b''.join(struct.pack('>H', ev) for _, _, ev, _ in segs)
    out += bytes(t for _, _, _, t in segs)
    return out


def track_entry(t):
    return event_list() + track(t)


# ---------------------------------------------------------------- "/12" cars

# (top km/h, acceleration, gear limits km/h, steer response, steer return, steer amount, width,
# length); the top speed matches GameCanvas.carStats, which replaces it.
CARS = [
    (330, 230, (60, 110, 160, 210, 260, 300), 10, 10, 8, 30, 44),
    (360, 210, (60, 115, 170, 225, 280, 330), 11, 10, 7, 30, 46),
    (295, 250, (55, 100, 145, 190, 235, 270), 9, 10, 9, 29, 42),
    (340, 220, (60, 110, 165, 220, 270, 310), 10, 10, 8, 30, 44),
    (325, 240, (60, 110, 160, 210, 255, 300), 10, 11, 8, 29, 43),
]


def car_entry(c):
    top, accel, gears, response, ret, amount, width, length = CARS[c]
    out = u8(c, c, 0)
    out += s16(21, accel)
    out += s16(0, top, top, top)
    out += u8(len(gears)) + s16(*gears)
    out += u8(response, ret, amount, 100, width, length, 0, 0, 0)
    out += u8(0)
    out += bytes(4)
    return out


# ---------------------------------------------------------------- packs

def entries(pack):
    if pack == 2:
        return [track_entry(t) for t in range(TRACK_COUNT)]
    if pack == 12:
        return [car_entry(c) for c in range(CAR_COUNT)]
    if pack in (1, 6, 7):
        return [bytes(4), bytes(4)]
    return None
