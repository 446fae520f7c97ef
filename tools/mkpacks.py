#!/usr/bin/env python3
"""Builds the game's resource packs from the readable files in data/.

    python3 tools/mkpacks.py            build src/main/resources/<name> for every pack in
                                        data/packs.json
    python3 tools/mkpacks.py --check    decode the built files back, print a summary, and check
                                        that they equal a fresh build and meet the "needs" that
                                        the data files list

Python 3 standard library only; the same input gives the same bytes. The formats are those the
game's reading code expects (GloftMMN.loadResource / openResource / loadStringTable,
SpriteSheet.readData); data/README.md describes the data files.
"""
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
    if "hex" in e:
        return bytes.fromhex(e["hex"])
    if "bytes" in e:
        return bytes(e["bytes"])
    raise DataError("unknown entry kind: %r" % sorted(e))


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
                print("   %d: %d bytes" % (i, len(b)))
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
