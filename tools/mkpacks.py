#!/usr/bin/env python3
"""Builds the game's resource packs from the readable files in data/.

    python3 tools/mkpacks.py            build src/main/resources/<name> for every pack in
                                        data/packs.json
    python3 tools/mkpacks.py --check    decode the built files back, print a summary, and check
                                        that they equal a fresh build and meet the "needs" that
                                        the data files list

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


def unlzma_file(data):
    (stored,) = struct.unpack(">I", data[:4])
    body = bytearray(data[4:4 + stored])
    if len(body) != stored:
        raise DataError("file shorter than its stored length")
    (size,) = struct.unpack("<I", body[5:9])
    body[5:13] = b"\xff" * 8  # back to "size unknown", so liblzma reads up to the end marker
    raw = lzma.decompress(bytes(body), format=lzma.FORMAT_ALONE)
    if len(raw) != size:
        raise DataError("header size %d, decoded %d bytes" % (size, len(raw)))
    return raw


def container(payloads):
    """i32 LE count, i32 LE end offset per entry (relative to the end of this header), then the
    entries, each one marker byte (skipped by seekEntry) followed by its payload."""
    ends, pos = [], 0
    for p in payloads:
        pos += 1 + len(p)
        ends.append(pos)
    out = struct.pack("<i", len(payloads)) + b"".join(struct.pack("<i", e) for e in ends)
    return out + b"".join(b"\x00" + p for p in payloads)


def uncontainer(raw):
    (count,) = struct.unpack_from("<i", raw, 0)
    ends = struct.unpack_from("<%di" % count, raw, 4)
    base, start, out = 4 + 4 * count, 0, []
    for end in ends:
        out.append(raw[base + start + 1:base + end])
        start = end
    if base + start != len(raw):
        raise DataError("container: %d trailing bytes" % (len(raw) - base - start))
    return out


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


def read_string_table(payload):
    (count,) = struct.unpack_from("<i", payload, 0)
    ends = struct.unpack_from("<%di" % count, payload, 4)
    text, start, out = payload[4 + 4 * count:], 0, []
    for end in ends:
        out.append(text[start:end].decode("latin-1"))
        start = end
    return out


def check_strings(name, texts, spec, charset):
    problems = []
    for i, t in enumerate(texts):
        if t == "":
            problems.append("%s %d: empty (getString gives null)" % (name, i))
        elif t[0] == "@":
            problems.append("%s %d: leading '@' is a marker" % (name, i))
        bad = sorted(set(c for c in t if c not in charset and c != "\n"))
        if bad and spec.get("font", True):
            problems.append("%s %d: characters the font lacks: %r" % (name, i, "".join(bad)))
    for key, n in spec.get("lengths", {}).items():
        if len(texts[int(key)]) != n:
            problems.append("%s %s: must be exactly %d characters" % (name, key, n))
    return problems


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


def read_sprite(b):
    """Parses a sprite the way SpriteSheet.readData does (flags 0 layout only)."""
    pos = [2]

    def take(fmt):
        v = struct.unpack_from("<" + fmt, b, pos[0])
        pos[0] += struct.calcsize("<" + fmt)
        return v if len(v) > 1 else v[0]

    flags = take("I")
    if flags & (0x4000 | 0x10):
        raise DataError("reader handles flags 0 only")
    mods = []
    for _ in range(take("H")):
        if b[pos[0]] in (0xFF, 0xFE):
            pos[0] += 1
            blk = take("4B")
            w, h = take("2B")
            mods.append({"solid": list(blk), "w": w, "h": h})
        else:
            w, h = take("2B")
            mods.append({"w": w, "h": h})
    nparts = take("H")
    parts = [take("BbbB") for _ in range(nparts)]
    frames = [take("BBH") for _ in range(take("H"))]
    boxes = [take("bbBB") for _ in frames]
    aframes = [take("BBbbB") for _ in range(take("H"))]
    anims = [take("BBH") for _ in range(take("H"))]
    s = {"modules": mods, "parts": parts, "frames": frames, "boxes": boxes,
         "aframes": aframes, "anims": anims, "palettes": []}
    if mods:
        fmt, npal, ncol = take("HBB")
        ncol = ncol or 256
        s["palette_format"] = fmt
        s["palettes"] = [[take("H") for _ in range(ncol)] for _ in range(npal)]
        s["pixel_format"] = take("H")
        for m in mods:
            size = take("H")
            m["data"] = b[pos[0]:pos[0] + size]
            pos[0] += size
            if "solid" not in m and size < (m["w"] * m["h"] + 1) // 2:
                raise DataError("module pixel data too short")
    if pos[0] != len(b):
        raise DataError("sprite: %d bytes left over" % (len(b) - pos[0]))
    return s


def frame_parts(s, frame):
    count, _, first = s["frames"][frame]
    out = []
    for p in s["parts"][first:first + count]:
        mi = p[0] | (p[3] >> 6) << 8
        out.append((mi, p[1], p[2], p[3] & 0xF))
    return out


def check_sprite(s, needs, where):
    """Checks the decoded sprite against the uses the data file lists under "needs"."""
    problems = []
    anims = s["anims"]

    def aframe_frame(a, k):
        count, _, first = anims[a]
        return s["aframes"][first + k][0]

    if len(anims) < needs.get("anims", 0):
        problems.append("%s: %d animations, code uses up to %d" % (where, len(anims),
                                                                   needs["anims"] - 1))
    if len(s["palettes"]) != needs.get("palettes", len(s["palettes"])):
        problems.append("%s: %d palettes, want %d" % (where, len(s["palettes"]),
                                                      needs["palettes"]))
    for a, n in needs.get("aframes", {}).items():
        if anims[int(a)][0] < n:
            problems.append("%s anim %s: fewer than %d aframes" % (where, a, n))
    for a, n in needs.get("aframes_max", {}).items():
        count, _, first = anims[int(a)]
        if count > n or any(s["aframes"][first + k][1] > 1 for k in range(count)):
            problems.append("%s anim %s: more than %d aframes, or one longer than 1 tick"
                            % (where, a, n))
    for a, n in needs.get("anchors", {}).items():
        for k in range(anims[int(a)][0]):
            zero = [p for p in frame_parts(s, aframe_frame(int(a), k))
                    if "solid" in s["modules"][p[0]]]
            if len(zero) < n:
                problems.append("%s anim %s aframe %d: %d zero-size parts, need %d"
                                % (where, a, k, len(zero), n))
    for a, items in needs.get("items", {}).items():
        for k in range(anims[int(a)][0]):
            parts = frame_parts(s, aframe_frame(int(a), k))
            for i in items:
                m = s["modules"][parts[i][0]] if i < len(parts) else {}
                if not ("solid" in m and m["w"] == 1 and m["h"] == 1):
                    problems.append("%s anim %s part %d: not a 1x1 solid block" % (where, a, i))
    for a, items in needs.get("no_items", {}).items():
        parts = frame_parts(s, aframe_frame(int(a), 0))
        for i in items:
            m = s["modules"][parts[i][0]] if i < len(parts) else {}
            if "solid" in m and m["w"] == 1 and m["h"] == 1:
                problems.append("%s anim %s part %d: must not be a 1x1 block" % (where, a, i))
    if "frame0_parts" in needs and s["frames"][0][0] < needs["frame0_parts"]:
        problems.append("%s: frame 0 has %d parts, need %d" % (where, s["frames"][0][0],
                                                               needs["frame0_parts"]))
    return problems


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


def font_charset(spec):
    return set(font_glyphs(spec).values()) | {" "}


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


def read_png(b):
    if b[:8] != b"\x89PNG\r\n\x1a\n" or b[12:16] != b"IHDR":
        raise DataError("not a PNG")
    return struct.unpack(">II", b[16:24])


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


def read_midi(b):
    if b[:4] != b"MThd" or b[14:18] != b"MTrk":
        raise DataError("not a MIDI file")
    fmt, ntracks, division = struct.unpack(">HHH", b[8:14])
    (tlen,) = struct.unpack(">I", b[18:22])
    if 22 + tlen != len(b) or b[-3:] != b"\xff\x2f\x00":
        raise DataError("MIDI track length / end of track")
    return fmt, ntracks, division


# ---------------------------------------------------------------------------------------------
# Game tables (part 2): pack /3 entries 0-6 and 8/10, /6, /7 entries 1-5, /8, /10-/11 entry 1
# and /12. Each writer turns a readable JSON source into the bytes the reading code expects; the
# matching read_* function parses them back the way that code walks them (for --check).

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


def read_stat_table(b):
    count, pos, stats = struct.unpack_from("<b", b, 0)[0], 1, []
    for i in range(count):
        name, flags = struct.unpack_from("<HB", b, pos)
        lo, hi = struct.unpack_from("<BB" if i in UNSIGNED_STATS else "<bb", b, pos + 3)
        start, nranges = b[pos + 5], struct.unpack_from("<b", b, pos + 6)[0]
        ranges = [struct.unpack_from("<Hbb", b, pos + 7 + 4 * k) for k in range(nranges)]
        stats.append({"name": name, "flags": flags, "min": lo, "max": hi, "start": start,
                      "ranges": ranges})
        pos += 7 + 4 * nranges
    if pos != len(b):
        raise DataError("stat table: %d bytes left over" % (len(b) - pos))
    return stats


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


def read_template_table(b):
    """Walks each row as Hero.loadStats does; returns (columns, rows of dicts)."""
    nrows = b[0]
    offsets = struct.unpack_from("<%dH" % nrows, b, 1)
    ncols = b[1 + 2 * nrows]
    columns = list(b[2 + 2 * nrows:2 + 2 * nrows + ncols])
    rows = []
    for off in offsets:
        kind = struct.unpack_from("<b", b, off)[0]
        pos = off + 1
        values = []
        for c in range(ncols):
            head = b[pos]
            pos += 1
            if head & 3 == 0:
                values.append(struct.unpack_from("<b", b, pos)[0])
                pos += 1
            elif head & 3 == 1:
                values.append(list(struct.unpack_from("<bb", b, pos)))
                pos += 2
            elif head & 3 == 2:
                n = head >> 2
                values.append({"pick": list(struct.unpack_from("<%db" % n, b, pos))})
                pos += n
            else:
                values.append(None)
        lists = []
        for _ in range(3):
            lo, hi, n = b[pos], b[pos + 1], b[pos + 2]
            lists.append((lo, hi, list(struct.unpack_from("<%db" % n, b, pos + 3))))
            pos += 3 + n
        rows.append({"offset": off, "kind": kind, "values": values, "skills": lists[0],
                     "items": lists[1], "rewards": lists[2]})
    return columns, rows


def behaviour_table(spec):
    """/3 entry 1 (WorldScreen.behaviorOffset, buildMenu, openSubMenu, updateMoveCursorDispatch):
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


def read_behaviour_table(b, ngroups):
    """Parses the groups in order (behaviorOffset's walk); returns a list of groups."""
    pos, groups = 0, []
    for _ in range(ngroups):
        label, count = struct.unpack_from("<b", b, pos)[0], b[pos + 2]
        pos += 3
        entries = []
        for _ in range(count):
            elabel = struct.unpack_from("<b", b, pos)[0]
            anim, action, nitems, nconds = b[pos + 2:pos + 6]
            pos += 6
            cs = [struct.unpack_from("<BHB", b, pos + 4 * k) for k in range(nconds)]
            pos += 4 * nconds
            items = []
            for _ in range(nitems):
                iid, iaction, nic = struct.unpack_from("<HBB", b, pos)
                pos += 4
                items.append((iid, iaction, [struct.unpack_from("<BHB", b, pos + 4 * k)
                                             for k in range(nic)]))
                pos += 4 * nic
            entries.append({"label": elabel, "anim": anim, "action": action,
                            "conditions": cs, "items": items})
        groups.append({"label": label, "fallback_anim": count, "entries": entries})
    if pos != len(b):
        raise DataError("behaviour table: %d bytes after %d groups" % (len(b) - pos, ngroups))
    return groups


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


def read_rule(b, address):
    """Returns (mode, trigger, conditions as tuples), walking as Hero.evaluateRule does."""
    head = b[address]
    count = head >> 3 or 1
    (trigger,) = struct.unpack_from("<H", b, address + 1)
    pos, conds = address + 3, []
    for _ in range(count):
        op = b[pos]
        size = {0: 4, 7: 4, 8: 1, 9: 1, 10: 2}.get(op, 3)
        conds.append(tuple(b[pos:pos + size]))
        pos += size
    return head & 3, trigger, conds


def read_rule_table(b):
    """The rule addresses; the table ends where the first rule body begins."""
    addresses = []
    while 2 + 2 * len(addresses) < (min(addresses) if addresses else len(b)):
        addresses.append(struct.unpack_from("<H", b, 2 + 2 * len(addresses))[0])
    return addresses


def effect_list(effects, what):
    """WorldScreen.applyEffects: n, then n x (stat s8, amount s8); money (stat 22) x 5."""
    return bytes([u8(len(effects), what)]) + b"".join(
        bytes([s8(st, what) & 0xFF, s8(amount, what) & 0xFF]) for st, amount in effects)


GRAPH_FIELDS = ("shift", "target_anim", "wait", "player_anim", "target_anim_2", "wait_2", "flag",
                "effect_anim")


def graph_table(spec):
    """/3 entry 5 (Hero.readNode, skipNodes; WorldScreen.updateMoveCursorDispatch, MainCanvas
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


def read_graph_node(b, nid):
    """Entries of node nid as (header bytes, effects)."""
    (off,) = struct.unpack_from("<H", b, 1 + 2 * nid)
    count, pos, out = b[off], off + 1, []
    for _ in range(count):
        head = tuple(b[pos:pos + 10])
        n = b[pos + 10]
        effects = [struct.unpack_from("<bb", b, pos + 11 + 2 * k) for k in range(n)]
        out.append((head, effects))
        pos += 11 + 2 * n
    return out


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
    """/10 and /11 entry 1 (WorldScreen.loadLayer): colour count, one skipped byte, then the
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
    """/7 entry 4 (WorldScreen.loadSliceTable, findTypeInfo): 25 entries, one per object kind:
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


def read_action_items(b):
    count, pos, items = b[0], 1, {}
    for _ in range(count):
        iid, dur, cool, n = struct.unpack_from("<BHHB", b, pos)
        effects = [struct.unpack_from("<bb", b, pos + 6 + 2 * k) for k in range(n)]
        pos += 6 + 2 * n
        nrules = b[pos]
        pos += 1
        for _ in range(nrules):
            pos += 3 + b[pos + 2] * 2
        items[iid] = {"duration": dur, "cooldown": cool, "effects": effects}
    if pos != len(b):
        raise DataError("item table: %d bytes left over" % (len(b) - pos))
    return items


# Scenes: a map (one character per tile) and actors placed by tile.

def jdiv(a, b):
    """Java integer division (truncates toward zero)."""
    q = abs(a) // abs(b)
    return q if (a >= 0) == (b >= 0) else -q


def world_to_iso(wx, wy, rows):
    """WorldScreen.worldToIso: 8.8 tile coordinates to map pixels."""
    half = rows * 32 // 2
    return ((((wx * 128 + wy * -128) >> 8) * 32) >> 8) + half, \
           ((((wx * 128 + wy * 128) >> 8) * 16) >> 8) + 40


def iso_to_world(sx, sy, rows):
    """WorldScreen.isoToWorld: map pixels to 8.8 tile coordinates."""
    half = (rows * 32 // 2) << 8
    x, y = sx << 8, sy << 8
    return (jdiv(x - half, 32) + jdiv(y - 10240, 16), jdiv(y - 10240, 16) - jdiv(x - half, 32))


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


def read_scene_actors(b):
    pos, out = 0, []
    while b[pos] != 0:
        n = b[pos]
        out.append(list(struct.unpack_from("<%dh" % n, b, pos + 1)))
        pos += 1 + 2 * n
    if pos + 1 != len(b):
        raise DataError("actor list: bytes after the end marker")
    return out


# ---------------------------------------------------------------------------------------------
# --check of the part-2 tables: each decoded table is walked as its reader does, and the limits
# the code puts on the data (RESOURCES.md section 5) are checked across the packs.

HERO_SLOTS = ([0, 13, 19, 20, 21, 24, 26, 29, 41, 48], [0, 2, 4, 21, 23, 26, 29, 38, 45])
COMPANION_ROWS = (6, 9, 11, 12, 13)  # WorldScreen.runLoadStep step 12
NAMED_RULES = (11, 46, 47, 63, 158, 185, 195, 200)


def describe_table(e, b):
    """A one-line summary of a part-2 table entry for --check."""
    if "stats" in e:
        return "stat table, %d stats" % len(read_stat_table(b))
    if "templates" in e:
        cols, rows = read_template_table(b)
        return "character templates, %d rows, columns %s" % (len(rows), cols)
    if "behaviours" in e:
        g = read_behaviour_table(b, 4)
        return "talk menu, 4 groups of %s entries" % [len(x["entries"]) for x in g]
    if "rules" in e:
        return "rules, %d ids" % len(read_rule_table(b))
    if "graph" in e:
        return "action graph, %d nodes" % ((struct.unpack_from("<H", b, 1)[0] - 1) // 2)
    if "action_items" in e:
        return "items %s" % sorted(read_action_items(b))
    if "scene" in e:
        acts = read_scene_actors(b)
        return "scene actors, kinds %s" % [a[0] for a in acts]
    return "%d bytes" % len(b)


def check_world(packs):
    """packs: file name -> list of decoded entry payloads."""
    P = []

    def need(ok, msg):
        if not ok:
            P.append(msg)

    if not all(n in packs for n in ("2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13")):
        return ["part-2 check: packs 2-13 must all exist"]
    game = read_string_table(packs["2"][0])

    def text(i, what):
        need(0 <= i < len(game) and game[i] and game[i] != "TEXT %d" % i,
             "%s: game string %d has no text of its own" % (what, i))

    t3 = packs["3"]
    # stats
    stats = read_stat_table(t3[0])
    need(len(stats) == 35, "/3 entry 0: %d stats; the code names up to 33 and saves 35" % len(stats))
    for i, st in enumerate(stats):
        if not st["flags"] & 1:
            need(st["max"] != 0, "/3 entry 0: shown stat %d has max 0 (divisions)" % i)
            text(77 + i, "stat %d (info page)" % i)
    # hero sprites, tags and part sprites
    heroes = [read_sprite(t3[7]), read_sprite(t3[9])]
    tags = [struct.unpack("<%db" % len(t3[8]), t3[8]), struct.unpack("<%db" % len(t3[10]), t3[10])]
    nanims = min(len(h["anims"]) for h in heroes)
    for h, (spr, tg) in enumerate(zip(heroes, tags)):
        where = "/3 entry %d" % (7 + 2 * h)
        need(len(tg) >= len(spr["modules"]), "%s: fewer tags than modules" % where)
        need(len(spr["modules"]) > max(HERO_SLOTS[h]), "%s: the creator builds module %d"
             % (where, max(HERO_SLOTS[h])))
        need(len(spr["anims"]) >= 43, "%s: %d animations, the code uses up to 42" % (where, len(spr["anims"])))
        need(len(spr["palettes"]) >= 2, "%s: one palette, no image set for a character" % where)
        need(all(-1 <= t <= 3 for t in tg), "%s tags: parts -1..3" % where)
        for part in (0, 2, 3):
            need(part in tg, "%s tags: part %d untagged (the creator divides by its count)" % (where, part))
        limit = 66 if h == 0 else 63
        need(all(t >= 0 for i, t in enumerate(tg[:len(spr["modules"])]) if i >= limit),
             "%s: untagged modules from %d get no image" % (where, limit))
        for a, (count, _, first) in enumerate(spr["anims"]):
            need(count >= 1, "%s anim %d: no aframes" % (where, a))
        count, _, first = spr["anims"][0]
        for k in range(count):
            for m, _, _, _ in frame_parts(spr, spr["aframes"][first + k][0]):
                need("solid" in spr["modules"][m] or m in HERO_SLOTS[h],
                     "%s anim 0: module %d not built for the creator" % (where, m))
        for part in range(4):
            ps = read_sprite(packs[str(4 + h)][part])
            tagged = sum(1 for t in tg if t == part)
            need(len(ps["palettes"]) == 1, "/%d entry %d: one palette" % (4 + h, part))
            if tagged:
                need(len(ps["modules"]) >= tagged and len(ps["modules"]) % tagged == 0,
                     "/%d entry %d: %d modules for %d tagged modules" % (4 + h, part,
                                                                         len(ps["modules"]), tagged))
    n6 = [struct.unpack_from("<i", packs["6"][k], 0)[0] for k in (0, 1)]
    need(n6[0] >= 178, "/6 entry 0: %d palettes, the creator's colour rows reach 177" % n6[0])
    need(n6[1] >= 33, "/6 entry 1: %d palettes, the creator's part-3 colour row reaches 32" % n6[1])
    for k in (0, 1):
        need(len(packs["6"][k]) == 4 + 16 * n6[k], "/6 entry %d: size" % k)
    # rules, graph, talk menu, types, templates, triggers
    rules = read_rule_table(t3[4])
    need(len(rules) > max(NAMED_RULES), "/3 entry 4: %d rules, the code names rule %d"
         % (len(rules), max(NAMED_RULES)))
    for rid, addr in enumerate(rules):
        _, _, conds = read_rule(t3[4], addr)
        for c in conds:
            if c[0] == 7:
                need(c[2] | c[3] << 8 < len(rules), "rule %d calls a missing rule" % rid)
            elif c[0] in (0, 1, 2, 3, 4, 5, 6):
                for op in c[1:2] if c[0] == 0 else c[1:3]:
                    need(op & 3 == 3 or op >> 2 < 35, "rule %d: stat %d" % (rid, op >> 2))
    nnodes = (struct.unpack_from("<H", t3[5], 1)[0] - 1) // 2
    for nid in range(nnodes):
        covered = set()
        for head, effects in read_graph_node(t3[5], nid):
            covered |= set(range(head[0], head[1] + 1))
            for anim in (head[3], head[5], head[6]):
                need(anim < nanims, "action graph node %d: animation %d" % (nid, anim))
            need(all(0 <= st < 35 for st, _ in effects), "action graph node %d: effect stat" % nid)
        need(set(range(1, 256)) <= covered, "action graph node %d: visits 1-255 not covered" % nid)
    groups = read_behaviour_table(t3[1], 4)
    for g, grp in enumerate(groups):
        need(1 <= len(grp["entries"]) <= 4, "talk group %d: 1 to 4 entries" % g)
        need(0 <= grp["label"] < 128, "talk group %d: label below 128" % g)
        text(grp["label"], "talk group %d" % g)
        for e, ent in enumerate(grp["entries"]):
            what = "talk group %d entry %d" % (g, e)
            need(0 <= ent["label"] < 128, "%s: label below 128" % what)
            text(ent["label"], what)
            need(ent["anim"] == 255 or ent["anim"] < nanims, "%s: animation" % what)
            need(ent["action"] < nnodes, "%s: action %d has no graph node" % (what, ent["action"]))
            for negate, rule, action in ent["conditions"]:
                need(rule < len(rules) and action < nnodes, "%s: condition rule / action" % what)
                if rule < len(rules):
                    trigger = read_rule(t3[4], rules[rule])[1]
                    if trigger != 0xFFFF:
                        text(trigger, what + " line")
    ntypes = (len(t3[3]) - 1) // 5
    need(len(t3[3]) == 1 + 5 * ntypes and ntypes >= 1, "/3 entry 3: 1 + 5 bytes per type")
    for t in range(ntypes):
        need(t3[3][1 + 5 * t] < nanims, "type %d: animation" % t)
    cols, trows = read_template_table(t3[2])
    need(len(trows) >= 14, "/3 entry 2: %d rows; companions come from rows up to 13" % len(trows))
    for r, row in enumerate(trows):
        need(row["values"][0] in (0, 1), "template row %d: hero sprite 0 or 1" % r)
        lo, hi, ids = row["skills"]
        need(1 <= lo <= hi <= len(ids), "template row %d: skills (at least one)" % r)
        for k in ("items", "rewards"):
            lo, hi, ids = row[k]
            need(lo <= hi <= len(ids) <= 8, "template row %d: %s" % (r, k))
        if row["kind"] >= 0:
            text(209 + row["kind"], "template row %d name" % r)
    # /7
    t7 = packs["7"]
    nstages = t7[1][0]
    need(len(t7[1]) == 1 + 90 * nstages, "/7 entry 1: 90 bytes per tile stage")
    nlayers, pos, layers = t7[2][0], 1, []
    for _ in range(nlayers):
        c, r = t7[2][pos], t7[2][pos + 1]
        raw = t7[2][pos + 2:pos + 2 + c * r // 2]
        vals = [v for byte in raw for v in (byte >> 4, byte & 15)]
        layers.append((c, r, vals))
        pos += 2 + c * r // 2
    need(pos == len(t7[2]), "/7 entry 2: size")
    nscenes = t7[3][0]
    need(len(t7[3]) == 1 + 3 * nscenes, "/7 entry 3: 3 bytes per scene")
    need(len(t7[4]) >= 25, "/7 entry 4: 25 entries")
    fp, pos = [], 0
    for _ in range(25):
        fp.append(list(t7[4][pos + 1:pos + 1 + t7[4][pos]]))
        pos += 1 + t7[4][pos]
    need(len(t7[5]) >= 32 and t7[5][1] != 2 and t7[5][31] == 0,
         "/7 entry 5: 32 status bytes, [1] not 2, [31] 0")
    ground = read_sprite(packs["10"][0])
    overlay = read_sprite(packs["11"][0])
    # /8
    t8 = packs["8"]
    nrec = t8[0][0]
    recs = [t8[0][1 + 11 * i:12 + 11 * i] for i in range(nrec)]
    need(len(t8[0]) == 1 + 11 * nrec, "/8 entry 0: 11 bytes per action")
    need(len(t8[1]) >= 25, "/8 entry 1: a label per object kind 0-24")
    items = read_action_items(t8[2])
    for i, rec in enumerate(recs):
        what = "/8 action %d" % i
        need(rec[5] in items, "%s: item %d missing" % (what, rec[5]))
        text(rec[5], what + " label")
        need(rec[8] >> 1 >= 1, "%s: steps" % what)
        for h in heroes:
            need(rec[6] < len(h["anims"]), "%s: player animation" % what)
        need(rec[1] < 25 and t8[1][rec[1]] != 255, "%s: object kind %d has no hover label" % (what, rec[1]))
        if rec[1] < 25 and t8[1][rec[1]] != 255:
            text(t8[1][rec[1]], what + " object label")
        same = [r for r in recs if r[1] == rec[1] and (r[0] == rec[0] or 255 in (r[0], rec[0]))]
        need(len(same) <= 4, "%s: more than 4 actions for one object" % what)
    for iid, it in items.items():
        need(all(0 <= st < 35 for st, _ in it["effects"]), "item %d: effect stat" % iid)
    # scenes
    need(len(packs["12"]) >= nscenes, "/12: an entry per scene")
    objects = packs["13"]
    for s in range(min(nscenes, len(packs["12"]))):
        where = "scene %d" % s
        text(71 + s, where + " place name")
        ga, oa, ts = struct.unpack_from("<bbb", t7[3], 1 + 3 * s)
        need(0 <= ga <= oa < nlayers and 0 <= ts < nstages, "%s: layers / tile stage" % where)
        if not (0 <= ga <= oa < nlayers and 0 <= ts < nstages):
            continue
        cols, rows, vals = layers[ga]
        tt = t7[1][1 + 90 * ts:1 + 90 * ts + 90]
        for v in set(vals) - {0}:
            mod, pal, flag = tt[3 * (v - 1):3 * v]
            need(mod < len(ground["modules"]) and "solid" not in ground["modules"][mod] and pal < 256,
                 "%s: ground type %d: module %d / palette %d" % (where, v, mod, pal))
            omod, opal = tt[45 + 3 * (v - 1)], tt[46 + 3 * (v - 1)]
            need(omod == 255 or (omod < len(overlay["modules"]) and opal < 64),
                 "%s: overlay type %d" % (where, v))
        blocked = {(x, y) for y in range(rows) for x in range(cols)
                   if vals[x + y * cols] == 0 or tt[3 * (vals[x + y * cols] - 1) + 2] != 0}
        acts = read_scene_actors(packs["12"][s])
        need(len(acts) <= 140, "%s: more than 140 actors" % where)
        kinds = [a[0] for a in acts]
        need(30 in kinds and 31 in kinds, "%s: kind-30 and kind-31 actors are required" % where)
        areas = [a for a in acts if a[0] == 28 and len(a) >= 3]
        cells = {}
        for i, a in enumerate(acts):
            what = "%s actor %d (kind %d)" % (where, i, a[0])
            k = a[0]
            need(len(a) >= {25: 11, 29: 5, 30: 12, 31: 11}.get(k, 10 if k < 25 else 3),
                 "%s: too few fields" % what)
            if k < 25 and len(a) >= 10:
                need(k < len(objects), "%s: /13 has no sprite for it" % what)
                if k < len(objects):
                    spr = read_sprite(objects[k])
                    need(0 <= a[3] < len(spr["anims"]) and spr["anims"][a[3]][0] >= 1,
                         "%s: animation %d" % (what, a[3]))
                    need(0 <= a[4] < len(spr["palettes"]), "%s: palette %d" % (what, a[4]))
                need(0 <= a[3] < len(fp[k]), "%s: no footprint for animation %d" % (what, a[3]))
                need(a[1] >= 0, "%s: x below 0" % what)
                cx, cy = iso_to_world(a[1] + (-8 if a[8] == 1 else 8), a[2], rows)
                cells[i] = (cx >> 8, cy >> 8)
            elif k >= 25:
                cx, cy = iso_to_world(a[1] + 16, a[2] - 8, rows)
                cells[i] = (cx >> 8, cy >> 8)
            if k in (25, 26, 29):
                need(cells[i] not in blocked and 0 <= cells[i][0] < cols and 0 <= cells[i][1] < rows,
                     "%s: stands on a blocked tile %s" % (what, cells[i]))
            if k == 25 and len(a) >= 11:
                need(0 <= a[3] < ntypes and 0 <= a[4] < len(trows), "%s: type / row" % what)
                need(a[4] not in COMPANION_ROWS, "%s: row %d is a companion row" % (what, a[4]))
                need(i != 0, "%s: a character at actor index 0 matches the companions" % what)
            if k == 29 and len(a) >= 5:
                need(-2 <= a[4] < nscenes, "%s: target scene %d" % (what, a[4]))
        for i, a in enumerate(acts):
            if a[0] < 25 and i in cells and 0 < len(fp[a[0]]) and fp[a[0]][a[3]] >> 3 < 5:
                blocked.add(cells[i])
        for y in range(rows):
            for x in range(cols):
                if (x, y) in blocked:
                    continue
                px, py = tile_centre_px(x, y, rows)
                need(all(any(ax <= px + dx < ax + 176 and ay <= py + dy < ay + 176
                             for _, ax, ay in (q[:3] for q in areas))
                         for dx in (-26, 26) for dy in (-8, 8)),
                     "%s: open tile (%d, %d) lies outside the camera areas" % (where, x, y))
        if s == 0:
            need(acts and acts[0][0] < 25 and any(r[1] == acts[0][0] and r[0] in (0, 255) for r in recs),
                 "scene 0: actor 0 must be an object with an action (a new game starts it)")
            need(25 in kinds[1:], "scene 0: a kind-25 character (players[5] of a new game)")
    return P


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
    """Yields (file name, decoded bytes, entry specs or None for a raw file)."""
    for p in spec["packs"]:
        names = p["files"] if "files" in p else [p["file"]]
        for name in names:
            if "entries" in p:
                yield name, container([entry_bytes(e) for e in p["entries"]]), p["entries"]
            else:
                yield name, entry_bytes(p["raw"]), None


def build():
    spec = load_json("packs.json")
    os.makedirs(OUT, exist_ok=True)
    problems = data_problems(spec)
    if problems:
        raise DataError("\n".join(problems))
    n = 0
    for name, raw, _ in pack_files(spec):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(lzma_file(raw))
        n += 1
    print("wrote %d files to %s" % (n, os.path.relpath(OUT, ROOT)))


def data_problems(spec):
    """Checks of the readable sources that need no decoding: string characters and lengths."""
    problems = []
    charset = None
    for p in spec["packs"]:
        for e in p.get("entries", []):
            if "font" in e:
                charset = font_charset(load_json(e["font"]))
    for p in spec["packs"]:
        for e in p.get("entries", []):
            if "strings" in e:
                s = load_json(e["strings"])
                problems += check_strings(e["strings"], string_list(s), s, charset or set())
    return problems


def check():
    spec = load_json("packs.json")
    problems = data_problems(spec)
    decoded_packs = {}
    for name, raw, entries in pack_files(spec):
        path = os.path.join(OUT, name)
        with open(path, "rb") as f:
            data = f.read()
        if data != lzma_file(raw):
            problems.append("%s: differs from a fresh build (rebuild)" % name)
        decoded = unlzma_file(data)
        if decoded != raw:
            problems.append("%s: decodes to other bytes than were packed" % name)
        if entries is None:
            fmt, ntracks, division = read_midi(decoded)
            print("/%s  %d bytes -> %d bytes: MIDI format %d, %d track, division %d"
                  % (name, len(data), len(decoded), fmt, ntracks, division))
            continue
        payloads = uncontainer(decoded)
        decoded_packs[name] = payloads
        print("/%s  %d bytes -> %d bytes, %d entries" % (name, len(data), len(decoded),
                                                         len(payloads)))
        if len(payloads) != len(entries):
            problems.append("%s: %d entries, want %d" % (name, len(payloads), len(entries)))
        for i, (e, b) in enumerate(zip(entries, payloads)):
            if "png" in e:
                print("   %d: PNG %dx%d" % ((i,) + read_png(b)))
            elif "strings" in e:
                t = read_string_table(b)
                s = load_json(e["strings"])
                if len(t) < s.get("needs", 0):
                    problems.append("%s entry %d: %d strings, code reads up to %d"
                                    % (name, i, len(t), s["needs"] - 1))
                shown = ", ".join("%d %r" % (k, t[k]) for k in s.get("show", [])[:6])
                print("   %d: string table, %d strings (%s)" % (i, len(t), shown))
            elif "font" in e or "sprite" in e:
                s = read_sprite(b)
                src = e.get("font") or e.get("sprite")
                needs = load_json(src).get("needs", {})
                if "font" in e:
                    needs = {"palettes": 2, "frame0_parts": 39 + len(load_json(src)["extras"])}
                problems += check_sprite(s, needs, "/%s entry %d" % (name, i))
                solid = sum(1 for m in s["modules"] if "solid" in m)
                print("   %d: sprite %s: %d modules (%d solid), %d parts, %d frames, %d aframes,"
                      " %d anims, %d palettes x %d colours"
                      % (i, src, len(s["modules"]), solid, len(s["parts"]), len(s["frames"]),
                         len(s["aframes"]), len(s["anims"]), len(s["palettes"]),
                         len(s["palettes"][0]) if s["palettes"] else 0))
            else:
                print("   %d: %s" % (i, describe_table(e, b)))
    try:
        problems += check_world(decoded_packs)
    except (IndexError, KeyError, struct.error) as e:
        problems.append("part-2 tables: cannot be walked (%s: %s)" % (type(e).__name__, e))
    for p in problems:
        print("PROBLEM:", p)
    print("check: %s" % ("OK" if not problems else "%d problems" % len(problems)))
    return not problems


def main(argv):
    try:
        if argv[1:] == ["--check"]:
            return 0 if check() else 1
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
