#!/usr/bin/env python3
"""Builds the game's resource packs from the readable files in data/.

    python3 tools/mkpacks.py            build src/main/resources/<name> for every pack in
                                        data/packs.json

Python 3 standard library only; the same input gives the same bytes. The formats are those the
game's reading code expects (GloftMMN.loadResource / openResource / loadStringTable,
SpriteSheet.readData, and the table readers of Hero and WorldScreen named at each writer);
data/README.md describes the data files.
"""
import colorsys
import json
import lzma
import os
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.path.join(ROOT, "data")
OUT = os.path.join(ROOT, "src", "main", "resources")


class DataError(Exception):
    pass


def load_json(rel):
    with open(os.path.join(DATA, rel), encoding="utf-8") as f:
        return json.load(f)


# ---------------------------------------------------------------------------------------------
# File and container (GloftMMN.loadResource, openResource, seekEntry)

def lzma_file(raw):
    """u32 big-endian stored length, then an LZMA "alone" stream whose header bytes 5..12 hold
    the real uncompressed size (the decoder reads bytes 5..8 as the output size)."""
    filters = [{"id": lzma.FILTER_LZMA1, "preset": 9, "dict_size": 1 << 20,
                "lc": 3, "lp": 0, "pb": 2}]
    body = bytearray(lzma.compress(raw, format=lzma.FORMAT_ALONE, filters=filters))
    body[5:13] = struct.pack("<Q", len(raw))
    return struct.pack(">I", len(body)) + bytes(body)


def container(payloads):
    """i32 LE count, i32 LE end offset per entry (relative to the end of this header), then the
    entries, each one marker byte (skipped by seekEntry) followed by its payload."""
    ends, pos = [], 0
    for p in payloads:
        pos += 1 + len(p)
        ends.append(pos)
    out = struct.pack("<i", len(payloads)) + b"".join(struct.pack("<i", e) for e in ends)
    return out + b"".join(b"\x00" + p for p in payloads)


# ---------------------------------------------------------------------------------------------
# String table (GloftMMN.loadStringTable / getString)

def string_list(spec):
    count = spec["count"]
    fill = spec.get("fill", "TEXT {id}")
    texts = [fill.format(id=i) for i in range(count)]
    for key, text in spec["strings"].items():
        i = int(key)
        if not 0 <= i < count:
            raise DataError("string %d outside 0..%d" % (i, count - 1))
        texts[i] = text
    return texts


def string_table(texts):
    """i32 LE count, i32 LE end offset per string, ISO-8859-1 text."""
    blobs = [t.encode("latin-1") for t in texts]
    ends, pos = [], 0
    for b in blobs:
        pos += len(b)
        ends.append(pos)
    return (struct.pack("<i", len(blobs)) + b"".join(struct.pack("<i", e) for e in ends)
            + b"".join(blobs))


# ---------------------------------------------------------------------------------------------
# Sprite (SpriteSheet.readData): modules, parts, frames, aframes, animations, palettes, pixels

def rgb555(hexcolour):
    v = int(hexcolour, 16)
    r, g, b = v >> 16 & 0xFF, v >> 8 & 0xFF, v & 0xFF
    return (r >> 3) << 10 | (g >> 3) << 5 | (b >> 3)


def module_pixels(name, m):
    w, h = m["w"], m["h"]
    rows = m.get("px")
    if rows is None:
        nibbles = [0] * (w * h)
    else:
        if len(rows) != h or any(len(r) != w for r in rows):
            raise DataError("module %s: px must be %d rows of %d hex digits" % (name, h, w))
        nibbles = [int(c, 16) for r in rows for c in r]
    if len(nibbles) % 2:
        nibbles.append(0)
    return bytes(nibbles[i] << 4 | nibbles[i + 1] for i in range(0, len(nibbles), 2))


def s8(v, what):
    if not -128 <= v <= 127:
        raise DataError("%s: %d does not fit a signed byte" % (what, v))
    return v & 0xFF


def u8(v, what):
    if not 0 <= v <= 255:
        raise DataError("%s: %d does not fit an unsigned byte" % (what, v))
    return v


def sprite(spec, where="sprite"):
    mnames = list(spec["modules"])
    mindex = {n: i for i, n in enumerate(mnames)}
    mods = [spec["modules"][n] for n in mnames]
    out = bytearray(b"\x00\x00")
    out += struct.pack("<I", 0)  # flags: 4-byte parts, 8-bit module sizes
    out += struct.pack("<H", len(mods))
    for n, m in zip(mnames, mods):
        if "solid" in m:
            out += bytes([0xFF] + [u8(b, n) for b in m["solid"]])
            out += bytes([u8(m["w"], n), u8(m["h"], n)])
        else:
            if m["w"] < 1 or m["h"] < 1:
                raise DataError("%s module %s: an image needs a size" % (where, n))
            out += bytes([u8(m["w"], n), u8(m["h"], n)])
    fnames = list(spec["frames"])
    findex = {n: i for i, n in enumerate(fnames)}
    parts, frames, boxes = bytearray(), [], bytearray()
    nparts = 0
    for fn in fnames:
        f = spec["frames"][fn]
        if isinstance(f, list):
            f = {"parts": f}
        ox0, oy0 = f.get("origin", [0, 0])
        left = top = right = bottom = None
        plist = f["parts"]
        for p in plist:
            mi = mindex[p[0]]
            ox, oy = p[1] - ox0, p[2] - oy0
            attr = p[3] if len(p) > 3 else 0
            what = "%s frame %s part %s" % (where, fn, p[0])
            parts += bytes([mi & 0xFF, s8(ox, what), s8(oy, what), (attr & 0x3F) | (mi >> 8) << 6])
            m = mods[mi]
            if "solid" not in m:
                l, t, r, b = ox, oy, ox + m["w"], oy + m["h"]
                left = l if left is None else min(left, l)
                top = t if top is None else min(top, t)
                right = r if right is None else max(right, r)
                bottom = b if bottom is None else max(bottom, b)
        frames.append(struct.pack("<BBH", u8(len(plist), fn), 0, nparts))
        nparts += len(plist)
        box = f.get("box") or ([0, 0, 0, 0] if left is None
                               else [left, top, right - left, bottom - top])
        boxes += bytes([s8(box[0], fn), s8(box[1], fn), u8(box[2], fn), u8(box[3], fn)])
    out += struct.pack("<H", nparts) + parts
    out += struct.pack("<H", len(frames)) + b"".join(frames) + boxes
    anims = anim_list(spec)
    aframes, seqs = bytearray(), bytearray()
    naf = 0
    for a in anims:
        for af in a:
            fi = findex[af[0]]
            dur, dx, dy, fl = (list(af[1:]) + [1, 0, 0, 0][len(af) - 1:])[:4]
            aframes += bytes([u8(fi, "aframe frame"), u8(dur, "duration"), s8(dx, "dx"),
                              s8(dy, "dy"), u8(fl, "flags")])
        seqs += struct.pack("<BBH", u8(len(a), "aframe count"), 0, naf)
        naf += len(a)
    out += struct.pack("<H", naf) + aframes
    out += struct.pack("<H", len(anims)) + seqs
    if not mods:
        return bytes(out)
    pals = spec["palettes"]
    ncol = len(pals[0])
    if any(len(p) != ncol for p in pals) or not 2 <= ncol <= 256:
        raise DataError("%s: palettes must all have the same 2..256 colours" % where)
    out += struct.pack("<H", 0x5515) + bytes([len(pals), ncol & 0xFF])
    for p in pals:
        out += b"".join(struct.pack("<H", rgb555(c)) for c in p)
    out += struct.pack("<H", 0x1600)  # 4 bits per pixel, high nibble first
    for n, m in zip(mnames, mods):
        px = b"" if "solid" in m else module_pixels(n, m)
        out += struct.pack("<H", len(px)) + px
    return bytes(out)


def anim_list(spec):
    anims = spec.get("anims", {})
    if isinstance(anims, list):
        return anims
    count = spec.get("anim_count", 1 + max([int(k) for k in anims] or [-1]))
    default = spec.get("default_anim")
    out = []
    for i in range(count):
        a = anims.get(str(i), default)
        if a is None:
            raise DataError("animation %d missing and no default_anim" % i)
        out.append(a)
    return out


# ---------------------------------------------------------------------------------------------
# Bitmap font: a sprite whose frame 0 holds one part per glyph (SpriteSheet.measureText/drawText,
# glyph numbers from WorldScreen.initTextTable)

def font_glyphs(spec):
    """Glyph number -> character, as WorldScreen.initTextTable builds charMap (a byte listed
    twice keeps its later position; such an earlier glyph maps no character)."""
    glyphs = {2: "\u00d1"}
    for i in range(26):
        glyphs[3 + i] = chr(65 + i)
    for i in range(10):
        glyphs[29 + i] = chr(48 + i)
    last = {}
    for i, c in enumerate(spec["extras"]):
        last[c & 0xFF] = 39 + i
    for c, g in last.items():
        glyphs[g] = chr(c)
    return glyphs


def font_sprite(spec):
    glyphs = font_glyphs(spec)
    nglyphs = 39 + len(spec["extras"])
    gw, gh = spec["size"]
    modules = {"space": {"w": spec["space"][0], "h": spec["space"][1]}}
    parts = [["space", spec["spacing"], spec["top"]]]
    for g in range(1, nglyphs):
        c = glyphs.get(g)
        name = "glyph%d" % g
        m = {"w": spec.get("widths", {}).get(c, gw) if c else gw, "h": gh}
        if c and c in spec.get("pixels", {}):
            m["px"] = spec["pixels"][c]
        modules[name] = m
        parts.append([name, 0, 0])
    return sprite({"palettes": spec["palettes"], "modules": modules,
                   "frames": {"glyphs": parts}, "anims": []}, "font")


# ---------------------------------------------------------------------------------------------
# PNG (Image.createImage) and MIDI (Manager.createPlayer, audio/midi)

def png(spec):
    w, h = spec["size"]
    rgba = bytes(spec["rgba"])
    row = b"\x00" + rgba * w
    raw = row * h

    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7F))
        n >>= 7
    return bytes(out)


def midi(spec):
    """A Standard MIDI file, format 0, one track: tempo, then end of track after length_ticks of
    silence."""
    tempo = spec["tempo_us_per_quarter"]
    track = (b"\x00\xff\x51\x03" + tempo.to_bytes(3, "big")
             + vlq(spec["length_ticks"]) + b"\xff\x2f\x00")
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, spec["division"])
            + b"MTrk" + struct.pack(">I", len(track)) + track)


# ---------------------------------------------------------------------------------------------
# Game tables: pack /3 entries 0-6 and 8/10, /6, /7 entries 1-5, /8, /10-/11 entry 1
# and /12. Each writer turns a readable JSON source into the bytes the reading code expects.

def s16(v, what):
    if not -32768 <= v <= 32767:
        raise DataError("%s: %d does not fit a signed short" % (what, v))
    return struct.pack("<h", v)


def u16(v, what):
    if not 0 <= v <= 0xFFFF:
        raise DataError("%s: %d does not fit an unsigned short" % (what, v))
    return struct.pack("<H", v)


def merged(default, item):
    out = dict(default)
    out.update(item)
    return out


UNSIGNED_STATS = (23, 24, 25)  # Hero.readStat reads their bounds unsigned


def stat_table(spec):
    """/3 entry 0 (Hero.loadStatTable, readStat, findRange): count, then per stat the name string
    u16, flags (bit 0 hides it on the info page), min, max, start value, range count and ranges
    of (message u16, min s8, max s8)."""
    stats = spec["stats"]
    out = bytearray([s8(len(stats), "stat count") & 0xFF])
    for i, item in enumerate(stats):
        st = merged(spec.get("default", {}), item)
        bound = u8 if i in UNSIGNED_STATS else s8
        what = "stat %d" % i
        ranges = st.get("ranges", [])
        out += u16(st.get("name", spec.get("name_base", 0) + i), what)
        out += bytes([u8(st.get("flags", 0), what), bound(st["min"], what) & 0xFF,
                      bound(st["max"], what) & 0xFF, u8(st["start"], what), u8(len(ranges), what)])
        for message, lo, hi in ranges:
            out += u16(message, what) + bytes([s8(lo, what), s8(hi, what)])
    return bytes(out)


def template_value(v, what):
    """One column of a template row (Hero.loadStats): a number is one literal byte (header 0),
    [lo, hi] a random value lo..hi (header 1), {"pick": [...]} one of a list (header n << 2 | 2),
    null no value (header 3)."""
    if v is None:
        return bytes([3])
    if isinstance(v, int):
        return bytes([0, s8(v, what)])
    if isinstance(v, list):
        return bytes([1, s8(v[0], what), s8(v[1], what)])
    picks = v["pick"]
    if not 1 <= len(picks) <= 63:
        raise DataError("%s: a pick list holds 1 to 63 values" % what)
    return bytes([len(picks) << 2 | 2]) + bytes(s8(p, what) for p in picks)


def template_list(spec, what, need_one):
    """min count, max count, n, n ids (Hero.pickIds). pickIds draws distinct ids, so max must
    not exceed n (it would loop forever), and at most 8 ids fit its buffer."""
    ids = spec.get("ids", [])
    lo, hi = spec.get("min", 0), spec.get("max", 0)
    if len(ids) > 8 or hi > len(ids) or lo > hi or (need_one and lo < 1):
        raise DataError("%s: min %d, max %d, %d ids (need min <= max <= ids <= 8%s)"
                        % (what, lo, hi, len(ids), need_one and ", min >= 1" or ""))
    return bytes([u8(lo, what), u8(hi, what), len(ids)]) + bytes(s8(i, what) & 0xFF for i in ids)


def template_table(spec):
    """/3 entry 2 (WorldScreen.stateOffset / stateKind, Hero.loadStats / pickIds): row count, a
    u16 offset per row, column count, a stat id per column (column 0 is stats[0], its id byte is
    not read), then the row records. A record: kind s8 (>= 0 names the character with string
    209 + kind), step 0 (header 0, stats[0] = hero sprite), one value per further column, then
    the skill, item and reward id lists. Rows may share a record."""
    columns, rows, records = spec["columns"], spec["rows"], spec["records"]
    header = 1 + 2 * len(rows) + 1 + len(columns)
    offsets, blob = {}, bytearray()
    for name in rows:
        if name in offsets:
            continue
        rec, what = records[name], "template record %s" % name
        values = rec["values"]
        if len(values) != len(columns) or not isinstance(values[0], int):
            raise DataError("%s: one value per column, the first a number" % what)
        offsets[name] = header + len(blob)
        blob += bytes([s8(rec["kind"], what) & 0xFF])
        blob += b"".join(template_value(v, what) for v in values)
        blob += template_list(rec["skills"], what + " skills", True)
        blob += template_list(rec.get("items", {}), what + " items", False)
        blob += template_list(rec.get("rewards", {}), what + " rewards", False)
    out = bytearray([u8(len(rows), "template rows")])
    out += b"".join(u16(offsets[name], "template offset") for name in rows)
    out += bytes([u8(len(columns), "template columns")]) + bytes(u8(c, "column") for c in columns)
    if len(out) != header:
        raise DataError("template header size")
    return bytes(out + blob)


def behaviour_table(spec):
    """/3 entry 1 (WorldScreen.behaviorOffset, buildMenu, openSubMenu, talkToHero):
    the talk menu. Group: label s8, unused, entry count (also the fallback player animation).
    Entry: label s8, unused, player animation (255 = the fallback), action (action graph id),
    item count, condition count, conditions (negate, rule u16, action), items (id u16, action,
    condition count, conditions)."""
    def conds(cs, what):
        return b"".join(bytes([1 if c.get("negate") else 0]) + u16(c["rule"], what)
                        + bytes([u8(c["action"], what)]) for c in cs)

    out = bytearray()
    for g, group in enumerate(spec["groups"]):
        what = "behaviour group %d" % g
        out += bytes([s8(group["label"], what) & 0xFF, 0, u8(len(group["entries"]), what)])
        for e, entry in enumerate(group["entries"]):
            what = "behaviour group %d entry %d" % (g, e)
            items, cs = entry.get("items", []), entry.get("conditions", [])
            out += bytes([s8(entry["label"], what) & 0xFF, 0, u8(entry.get("anim", 255), what),
                          u8(entry["action"], what), u8(len(items), what), u8(len(cs), what)])
            out += conds(cs, what)
            for item in items:
                ics = item.get("conditions", [])
                out += u16(item["id"], what) + bytes([u8(item["action"], what), len(ics)])
                out += conds(ics, what)
    return bytes(out)


def type_table(spec):
    """/3 entry 3 (WorldScreen.entryTable; Hero.setState, draw, tickTriggers): one ignored byte,
    then 5 bytes per type: [0] animation (also the stepMove action: 2 and 3 walk a path), [1] low
    3 bits level, [2], [3] not read, [4] icon animation over the character or 255."""
    out = bytearray([0])
    for t, ty in enumerate(spec["types"]):
        what = "type %d" % t
        out += bytes([u8(ty["anim"], what), u8(ty.get("level", 0), what), 0, 0,
                      u8(ty.get("icon", 255), what)])
    return bytes(out)


RULE_MODES = {"last": 0, "all": 1, "any": 2}
RULE_COMPARE = {">": 1, ">=": 2, "<": 3, "<=": 4, "!=": 5, "==": 6}


def rule_operand(o, what):
    """Hero.getValue: this character's stat n (n << 2), the player's stat n (n << 2 | 1), flags[n]
    (n << 3 | 3) or statusBytes[n] (n << 3 | 7)."""
    (key, n), = o.items()
    code = {"stat": n << 2, "player_stat": n << 2 | 1, "flag": n << 3 | 3,
            "status": n << 3 | 7}.get(key)
    if code is None:
        raise DataError("%s: unknown operand %r" % (what, key))
    return u8(code, what)


def rule_body(rule, what):
    """Hero.evaluateRule: header (mode in bits 0-1, condition count from bit 3), trigger u16 (the
    string shown as the character's line when the rule passes in a talk; 65535 = none), then the
    conditions."""
    conds = rule["conditions"]
    if not 1 <= len(conds) <= 31:
        raise DataError("%s: 1 to 31 conditions" % what)
    out = bytearray([len(conds) << 3 | RULE_MODES[rule.get("mode", "all")]])
    out += u16(rule.get("trigger", 0xFFFF), what)
    for c in conds:
        op = c["op"]
        if op == "range":
            out += bytes([0, rule_operand(c["operand"], what), s8(c["min"], what) & 0xFF,
                          s8(c["max"], what) & 0xFF])
        elif op in RULE_COMPARE:
            out += bytes([RULE_COMPARE[op], rule_operand(c["a"], what),
                          rule_operand(c["b"], what)])
        elif op == "rule":
            out += bytes([7, 1 if c.get("negate") else 0]) + u16(c["id"], what)
        elif op == "hit_item":
            out += bytes([8])
        elif op == "hit_reward":
            out += bytes([9])
        elif op == "skill":
            out += bytes([10, u8(c["id"], what)])
        else:
            raise DataError("%s: unknown condition %r" % (what, op))
    return bytes(out)


def rule_table(spec):
    """/3 entry 4 (Hero.loadRules, readRule): two ignored bytes, a u16 address per rule id
    (addresses count from the start of the entry), then the rule bodies; ids may share a body."""
    count, names = spec["count"], {}
    for rid in range(count):
        names[rid] = spec["ids"].get(str(rid), spec["default"])
    order = []
    for rid in range(count):
        if names[rid] not in order:
            order.append(names[rid])
    base, addr, blob = 2 + 2 * count, {}, bytearray()
    for name in order:
        addr[name] = base + len(blob)
        blob += rule_body(spec["bodies"][name], "rule %s" % name)
    return (b"\x00\x00" + b"".join(u16(addr[names[rid]], "rule address") for rid in range(count))
            + bytes(blob))


def effect_list(effects, what):
    """WorldScreen.applyEffects: n, then n x (stat s8, amount s8); money (stat 22) x 5."""
    return bytes([u8(len(effects), what)]) + b"".join(
        bytes([s8(st, what) & 0xFF, s8(amount, what) & 0xFF]) for st, amount in effects)


GRAPH_FIELDS = ("shift", "target_anim", "wait", "player_anim", "target_anim_2", "wait_2", "flag",
                "effect_anim")


def graph_table(spec):
    """/3 entry 5 (Hero.readNode, skipNodes; WorldScreen.talkToHero, MainCanvas
    modes 11-14): one ignored byte, a u16 offset per action id, then the nodes. Node: entry
    count, entries of a 10-byte header (visits low, visits high, shift % of a tile, target
    animation, wait ticks, player animation, target animation 2, wait 2, flag (> 0 plays a
    sound; added to the character's stat 26), effect animation or 255) and an effect list applied
    to the player."""
    nodes = spec["nodes"]
    ids = sorted(int(k) for k in nodes)
    if ids != list(range(len(ids))):
        raise DataError("action graph: node ids must run 0..n-1")
    base, offsets, blob = 1 + 2 * len(ids), [], bytearray()
    for nid in ids:
        what = "action graph node %d" % nid
        offsets.append(base + len(blob))
        entries = nodes[str(nid)]
        blob += bytes([u8(len(entries), what)])
        for e in entries:
            lo, hi = e.get("visits", [0, 255])
            blob += bytes([u8(lo, what), u8(hi, what)])
            blob += bytes(u8(e.get(f, 255 if f == "effect_anim" else 0), what)
                          for f in GRAPH_FIELDS)
            blob += effect_list(e.get("effects", []), what)
    return b"\x00" + b"".join(u16(o, "graph offset") for o in offsets) + bytes(blob)


def trigger_table(spec):
    """/3 entry 6 (Hero.tickTriggers): count, a u16 offset per entry, entries of range (255 =
    any distance), level, rule u16, n, n x (rule u16, new type)."""
    entries = spec["entries"]
    base, offsets, blob = 1 + 2 * len(entries), [], bytearray()
    for i, e in enumerate(entries):
        what = "trigger %d" % i
        offsets.append(base + len(blob))
        blob += bytes([u8(e.get("range", 255), what), u8(e.get("level", 0), what)])
        blob += u16(e["rule"], what) + bytes([u8(len(e["switches"]), what)])
        blob += b"".join(u16(r, what) + bytes([u8(t, what)]) for r, t in e["switches"])
    return (bytes([u8(len(entries), "trigger count")])
            + b"".join(u16(o, "trigger offset") for o in offsets) + bytes(blob))


def part_tags(spec):
    """/3 entries 8 and 10 (MainCanvas state 7, Hero.loadFrames): one s8 per module of the hero
    sprite: the part sprite (0-3) that supplies the module's image, or -1 for its own image."""
    tags = spec.get("tags", {})
    for name, t in tags.items():
        if name not in spec["modules"] or not 0 <= t <= 3:
            raise DataError("tag %s: module of the sprite, part 0-3" % name)
    return bytes(tags.get(name, -1) & 0xFF for name in spec["modules"])


def colour1555(c):
    """1-5-5-5 colour (WorldScreen.rgb15ToArgb): "RRGGBB" opaque, null transparent."""
    return 0 if c is None else 0x8000 | rgb555(c)


def hsv_hex(h, s, v):
    r, g, b = colorsys.hsv_to_rgb(h % 1.0, s, v)
    return "%02X%02X%02X" % (round(r * 255), round(g * 255), round(b * 255))


def part_palettes(spec):
    """/6 entries 0 and 1 (Hero.loadFrameSprites): i32 count, count palettes of 8 colours (u16
    1-5-5-5). Colour 0 is transparent; palette i has the hue i / count, and colours 1-7 run
    through the given (saturation, value) shades, so every palette looks different in the
    character creator."""
    count, shades = spec["count"], spec["shades"]
    if len(shades) != 7:
        raise DataError("part palettes: 7 shades (colour 0 is transparent)")
    out = bytearray(struct.pack("<i", count))
    for i in range(count):
        cols = [None] + [hsv_hex(i * spec.get("hue_step", 1.0 / count), s, v) for s, v in shades]
        out += b"".join(u16(colour1555(c), "colour") for c in cols)
    return bytes(out)


def tile_palettes(spec):
    """/10 and /11 entry 1 (WorldScreen.loadPalettes): colour count, one skipped byte, then the
    same palette repeated for each of the sprite's palette slots (256 for /10, 64 for /11)."""
    cols = [colour1555(c) for c in spec["colours"]]
    out = bytearray([u8(len(cols), "tile colours"), 0])
    for _ in range(spec["palettes"]):
        out += b"".join(u16(c, "colour") for c in cols)
    return bytes(out)


def tile_types(spec):
    """/7 entry 1 (WorldScreen.loadStage, runLoadStep steps 11, 16, 18, 24): count, then 90 bytes
    per tile stage: 15 ground types (module, palette (must be a real palette: renderLayer indexes
    images with it), flag: non-zero blocks, 1 also shifts the tile 16 px), then 15 overlay types
    (module or 255 = none, palette, y offset). Type t is tile value t + 1; 0 is no tile."""
    out = bytearray([u8(len(spec["stages"]), "tile stages")])
    for n, st in enumerate(spec["stages"]):
        what = "tile stage %d" % n
        for key, default in (("ground", [0, 0, 0]), ("overlay", [255, 0, 0])):
            for t in range(1, 16):
                vals = st.get(key, {}).get(str(t), default)
                out += bytes([u8(vals[0], what), u8(vals[1], what), s8(vals[2], what) & 0xFF
                              if key == "overlay" else u8(vals[2], what)])
    return bytes(out)


def footprints(spec):
    """/7 entry 4 (WorldScreen.loadTypeTable, findTypeInfo): 25 entries, one per object kind:
    length, then one byte per object animation (actor field 3): cells along x << 3 | cells
    along y. Lengths above 4 stamp one cell; 5 and more never block."""
    out = bytearray()
    for kind in range(25):
        sizes = spec["kinds"].get(str(kind), [])
        out += bytes([len(sizes)]) + bytes(u8(a << 3 | b, "footprint") for a, b in sizes)
    return bytes(out)


def action_records(spec):
    """/8 entry 0 (WorldScreen.loadRecords, collectActions, recordField, startAction): count, 11
    bytes per action: [0] scene (255 any), [1] object kind, [2]-[4] not read, [5] item id (also
    the menu label string), [6] player animation, [7] not read, [8] steps << 1 | quick, [9]
    target slot or 255, [10] overlay animation or 255. At most 4 actions per object."""
    recs = spec["records"]
    out = bytearray([u8(len(recs), "action count")])
    for i, r in enumerate(recs):
        what = "action %d" % i
        if not 1 <= r["steps"] <= 126:
            raise DataError("%s: steps 1-126 (startAction divides by the duration)" % what)
        out += bytes([u8(r.get("scene", 255), what), u8(r["kind"], what), 0, 0, 0,
                      u8(r["item"], what), u8(r["player_anim"], what), 0,
                      r["steps"] << 1 | (1 if r.get("quick") else 0),
                      u8(r.get("target_slot", 255), what), u8(r.get("overlay_anim", 255), what)])
    return bytes(out)


def action_labels(spec):
    """/8 entry 1 (WorldScreen.labelAt): a label string per object kind 0-24, 255 = none."""
    return bytes(u8(spec["labels"].get(str(k), 255), "label") for k in range(25))


def action_items(spec):
    """/8 entry 2 (WorldScreen.loadRecords, itemField, updateAction): count, items of id,
    duration u16 (game minutes), cooldown u16 (game minutes), effect list, rule count, rules of
    (condition rule u16, k, k x (code, value)); code bit 5 = var, bits 6-7 = 128 set (else add),
    bits 0-4 index."""
    items = spec["items"]
    out = bytearray([u8(len(items), "item count")])
    for it in items:
        what = "item %d" % it["id"]
        out += bytes([u8(it["id"], what)]) + u16(it["duration"], what) + u16(it["cooldown"], what)
        out += effect_list(it.get("effects", []), what)
        rules = it.get("rules", [])
        out += bytes([u8(len(rules), what)])
        for r in rules:
            out += u16(r["rule"], what) + bytes([len(r["changes"])])
            for c in r["changes"]:
                key = "var" if "var" in c else "flag"
                code = c[key] | (0x20 if key == "var" else 0) | (0x80 if "set" in c else 0)
                out += bytes([u8(code, what), u8(c.get("set", c.get("add", 0)) & 0xFF, what)])
    return bytes(out)


# Scenes: a map (one character per tile) and actors placed by tile.

def world_to_iso(wx, wy, rows):
    """WorldScreen.worldToIso: 8.8 tile coordinates to map pixels."""
    half = rows * 32 // 2
    return ((((wx * 128 + wy * -128) >> 8) * 32) >> 8) + half, \
           ((((wx * 128 + wy * 128) >> 8) * 16) >> 8) + 40


def tile_centre_px(tx, ty, rows):
    return world_to_iso((tx << 8) + 127, (ty << 8) + 127, rows)


def scene_map(scene):
    """The map as rows of tile values (row = tile y, column = tile x)."""
    legend = scene["legend"]
    rows = [[legend[ch] for ch in line] for line in scene["map"]]
    if not rows or any(len(r) != len(rows[0]) for r in rows):
        raise DataError("scene map: rows of equal length")
    if len(rows) > 127 or len(rows[0]) > 127 or len(rows) * len(rows[0]) % 2:
        raise DataError("scene map: at most 127 x 127 tiles, an even tile count")
    return rows


def layer_table(sources):
    """/7 entry 2 (runLoadStep step 6): count, then per layer cols, rows and cols * rows / 2
    bytes of 4-bit tile values, high nibble first. Layer n is the map of the scene listed n-th;
    a scene's overlay layer may be its own ground layer (then the overlay types draw nothing)."""
    out = bytearray([len(sources)])
    for n, src in enumerate(sources):
        scene = load_json(src)
        if scene["ground_layer"] != n:
            raise DataError("%s: ground_layer must be %d (its place in the layer list)" % (src, n))
        rows = scene_map(scene)
        flat = [v for r in rows for v in r]
        out += bytes([len(rows[0]), len(rows)])
        out += bytes(flat[i] << 4 | flat[i + 1] for i in range(0, len(flat), 2))
    return bytes(out)


def stage_table(sources):
    """/7 entry 3 (loadStage, runLoadStep step 6): count, then per scene ground layer, overlay
    layer (not below the ground layer) and tile stage (of /7 entry 1)."""
    out = bytearray([len(sources)])
    for src in sources:
        s = load_json(src)
        if s["overlay_layer"] < s["ground_layer"]:
            raise DataError("%s: overlay_layer below ground_layer" % src)
        out += bytes([s["ground_layer"], s["overlay_layer"], s["tile_stage"]])
    return bytes(out)


def scene_actor_fields(a, rows, what):
    """Fields of one /12 actor record. Positions are map pixels: objects (kinds 0-24) stand at
    the centre of their tile (runLoadStep step 11 finds their cell 8 px to the side); markers
    (25 and up) 16 px left and 8 px below it (step 11 and actorToIsoExact look 16 px right and 8
    px up)."""
    kind = a["kind"]
    if "origin" in a:
        x, y = a["origin"]
    elif "tile" in a:
        cx, cy = tile_centre_px(a["tile"][0], a["tile"][1], rows)
        x, y = (cx, cy) if kind < 25 else (cx - 16, cy + 8)
    else:
        x, y = 0, 0
    if kind < 25:
        return [kind, x, y, a.get("anim", 0), a.get("palette", 0), -1, -1, a.get("slot", 0),
                1 if a.get("mirrored") else 0, 0]
    if kind == 25:
        return [25, x, y, a["type"], a["row"], a.get("facing", 0), 0, 0, 0,
                a.get("condition_a", 0), a.get("condition_b", 0)]
    if kind in (26, 28):
        return [kind, x, y]
    if kind == 29:
        return [29, x, y, 0, a["target"]]
    if kind == 30:
        return [30, x, y, 0] + list(a["flags"])
    if kind == 31:
        return [31, x, y] + list(a["flags"])
    raise DataError("%s: kind %d not written by this tool" % (what, kind))


def scene_actors(src):
    """/12 entry = scene (runLoadStep step 7): records of (field count, fields s16) ending with a
    0 byte."""
    scene = load_json(src)
    rows = len(scene_map(scene))
    out = bytearray()
    for i, a in enumerate(scene["actors"]):
        fields = scene_actor_fields(a, rows, "%s actor %d" % (src, i))
        out += bytes([len(fields)]) + b"".join(s16(f, "%s actor %d" % (src, i)) for f in fields)
    return bytes(out + b"\x00")


# ---------------------------------------------------------------------------------------------
# Packs

def entry_bytes(e):
    if "png" in e:
        return png(e["png"])
    if "font" in e:
        return font_sprite(load_json(e["font"]))
    if "sprite" in e:
        return sprite(load_json(e["sprite"]), e["sprite"])
    if "strings" in e:
        return string_table(string_list(load_json(e["strings"])))
    if "midi" in e:
        return midi(load_json(e["midi"]))
    for key, writer in TABLE_WRITERS.items():
        if key in e:
            return writer(load_json(e[key]) if isinstance(e[key], str) else e[key])
    if "tags" in e:
        return part_tags(load_json(e["tags"]))
    if "scene" in e:
        return scene_actors(e["scene"])
    if "hex" in e:
        return bytes.fromhex(e["hex"])
    if "bytes" in e:
        return bytes(e["bytes"])
    raise DataError("unknown entry kind: %r" % sorted(e))


TABLE_WRITERS = {
    "stats": stat_table, "behaviours": behaviour_table, "templates": template_table,
    "types": type_table, "rules": rule_table, "graph": graph_table, "triggers": trigger_table,
    "part_palettes": part_palettes, "tile_palettes": tile_palettes, "tile_types": tile_types,
    "layers": layer_table, "stages": stage_table, "footprints": footprints,
    "action_records": action_records, "action_labels": action_labels,
    "action_items": action_items,
}


def pack_files(spec):
    """Yields (file name, decoded bytes)."""
    for p in spec["packs"]:
        names = p["files"] if "files" in p else [p["file"]]
        for name in names:
            if "entries" in p:
                yield name, container([entry_bytes(e) for e in p["entries"]])
            else:
                yield name, entry_bytes(p["raw"])


def build():
    spec = load_json("packs.json")
    os.makedirs(OUT, exist_ok=True)
    n = 0
    for name, raw in pack_files(spec):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(lzma_file(raw))
        n += 1
    print("wrote %d files to %s" % (n, os.path.relpath(OUT, ROOT)))


def main(argv):
    try:
        if argv[1:]:
            print(__doc__)
            return 2
        build()
        return 0
    except DataError as e:
        print("error:", e, file=sys.stderr)
        return 1


if __name__ == "__main__":
    sys.exit(main(sys.argv))
