/*
 * Holds a sprite sheet loaded from one packed binary block and draws its frames, sprite parts,
 * animation sequences and bitmap-font text with MIDP graphics. readData parses the block into
 * frame sizes, solid-colour block rectangles, parts, groups of parts with bounding boxes, sequence
 * records, palettes and 4-bit pixel data. buildImages then turns frames into cached RGB images per
 * palette slot, after which the pixels and palettes can be released. Drawing goes from sequence
 * record to group to part to frame: each level adds its signed offset, mirrored by flag bits 0x1
 * (horizontal) and 0x2 (vertical), which are XORed with each level's own flip bits. Text layout
 * reuses group 0's parts as glyphs and shares its measurements through two static fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteSheet {

    /**
     * Number of frames.
     */
    int frameCount;
    /**
     * Width of each frame.
     */
    short[] widths;
    /**
     * Height of each frame.
     */
    short[] heights;
    /**
     * Number of parts in each group, as an unsigned byte; a group is a run of consecutive parts
     * starting at its groupStart entry.
     */
    byte[] groupCounts;
    /**
     * Index of each group's first part, counted in parts, so the byte offset into partData is this
     * times 4, or times 5 in the compact layout.
     */
    short[] groupStart;
    /**
     * Four bytes per group: signed left and top, then unsigned width and height, as read by
     * setBox.
     */
    byte[] boxes;
    /**
     * Part records of 4 bytes each (5 when isCompact): frame low byte, signed x and y offsets,
     * then an attribute byte whose top two bits are frame bits 8 and 9 and whose low nibble holds
     * flip flags; in the compact layout the attribute is byte 4 and byte 3 is read as a palette
     * number.
     */
    byte[] partData;
    /**
     * Number of records in each sequence, stored as a byte at load.
     */
    byte[] seqCounts;
    /**
     * Index of each sequence's first record; the byte offset into records is this times 5.
     */
    short[] seqStart;
    /**
     * Sequence records of 5 bytes each: group index, duration, signed x and y offsets, and flip
     * bits in the low nibble of the last byte.
     */
    byte[] records;
    /**
     * Colour tables indexed by palette slot; readData sets colour 0 of each loaded table to 0,
     * which createRGBImage with alpha processing draws as transparent.
     */
    int[][] palettes;
    /**
     * Number of palettes.
     */
    int paletteCount;
    /**
     * Index of the palette in use.
     */
    public int paletteIndex;
    /**
     * Colour data format.
     */
    short colorFormat;
    /**
     * Pixel data.
     */
    byte[] pixels;
    /**
     * Offset of each frame's pixel data.
     */
    short[] pixelOffsets;
    /**
     * Six shorts per solid-colour frame, filled only when readData gets loadRects: three colour
     * bytes in blue, green, red order, one further byte, then the block width and height.
     */
    short[] rects;
    /**
     * Set from header bit 0x4000; selects 5-byte parts in drawPart and the per-palette frame mask
     * in buildImages.
     */
    boolean isCompact;
    /**
     * Part being drawn, set by drawGroup and passed on by drawFrame for 1x1 blocks.
     */
    int partIndex;
    /**
     * Cached images, one set per palette.
     */
    Image[][] images;
    /**
     * Compact layout only: bit p of a frame's entry is set when some part uses that frame with
     * palette p; built on the first buildImages call and never reset here.
     */
    short[] frameMask = null;
    /**
     * Written by measureText and read right after by drawText; being static, every SpriteSheet
     * instance shares these results and each new measurement overwrites them.
     */
    static int maxWidth;
    static int totalHeight;
    /**
     * Maps a character code to a glyph part index in group 0; drawText treats an entry of 0 as no
     * glyph.
     */
    byte[] charMap;
    
    /**
     * Extra pixels added between lines on top of frame 0's height.
     */
    int lineSpacing = 0;

    /**
     * Clears the cached images.
     */
    final void clearImages() {
        // After this, drawFrame cannot draw image frames until buildImages runs again, and that
        // needs the pixels and palettes still loaded.
        this.images = null;
    }

    /**
     * Gives the sheet an empty image array, one slot per palette, for buildImages to fill again.
     */
    final void rebuildCache() {
        this.images = new Image[this.paletteCount][];
    }

    /**
     * Reads the unsigned duration byte of record index within sequence seq; the record starts at
     * (seqStart[seq] + index) * 5.
     */
    final int getRecordDuration(int seq, int index) {
        return this.records[(this.seqStart[seq] + index) * 5 + 1] & 0xff;
    }

    final int getPartOffsetX(int group, int index) {
        // Addition binds before the shift, so this is (groupStart[group] + index) * 4, the 4-byte
        // part layout; the returned offset is a signed byte, as in getPartOffsetY.
        int offset = this.groupStart[group] + index << 2;
        return this.partData[offset + 1];
    }

    final int getPartOffsetY(int group, int index) {
        int offset = this.groupStart[group] + index << 2;
        return this.partData[offset + 2];
    }

    /**
     * Computes the bounding box of one sequence record: the record's offset is added when the
     * matching flip flag is set and subtracted otherwise, then setBox gets the record's group with
     * the caller's flags toggled by the record's flip bits.
     */
    final void layoutSequence(int[] box, int seq, int index, int originX, int originY, int flags, int x, int y) {
        int record = (this.seqStart[seq] + index) * 5;
        int group = this.records[record] & 0xff;
        if ((flags & 0x1) != 0)
            x += this.records[record + 2];
        else
            x -= this.records[record + 2];
        if ((flags & 0x2) != 0)
            y += this.records[record + 3];
        else
            y -= this.records[record + 3];
        // & binds before ^, so only the record's low four bits toggle the caller's flags; for
        // example flags 1 with record bits 3 gives 2.
        setBox(box, group, originX, originY, flags ^ this.records[record + 4] & 0xf, x, y);
    }

    /**
     * Writes left, top, right and bottom into box as the origin minus the offset shifted left by
     * 8, so box values carry 8 fractional bits; on a flipped axis the far edge (left + width) is
     * used instead of left.
     */
    final void setBox(int[] box, int group, int originX, int originY, int flags, int x, int y) {
        int offset = group << 2;
        byte left = this.boxes[offset++];
        byte top = this.boxes[offset++];
        int width = this.boxes[offset++] & 0xff;
        int height = this.boxes[offset] & 0xff;
        if ((flags & 0x1) != 0)
            x += left + width;
        else
            x -= left;
        if ((flags & 0x2) != 0)
            y += top + height;
        else
            y -= top;
        // Example: left -4, top -10, width 8, height 12, no flags and x = y = 0 give x 4 and y 10,
        // so box[0] = originX - 1024, box[1] = originY - 2560, box[2] = box[0] + 2048, box[3] =
        // box[1] + 3072.
        box[0] = originX - (x << 8);
        box[1] = originY - (y << 8);
        box[2] = box[0] + (width << 8);
        box[3] = box[1] + (height << 8);
    }

    /**
     * Uses the same 8-bit fixed-point scale as setBox: x and y are taken as already scaled and
     * only the frame width and height are shifted.
     */
    final void setRect(int[] rect, int frame, int x, int y) {
        rect[0] = x;
        rect[1] = y;
        rect[2] = x + ((this.widths[frame] & 0xffff) << 8);
        rect[3] = y + ((this.heights[frame] & 0xffff) << 8);
    }

    /**
     * Finds the nth empty frame part in the sequence and adds its offset to pos.
     */
    final int[] findPart(int seq, int index, int[] pos, int flags, int nth) {
        int record = (this.seqStart[seq] + index) * 5;
        int group = this.records[record] & 0xff;
        // The record offset is applied with the opposite sign to layoutSequence: added when not
        // flipped, subtracted when flipped. pos is changed here even when null is returned later.
        if ((flags & 0x1) != 0)
            pos[0] += (-this.records[record + 2]);
        else
            pos[0] -= -this.records[record + 2];
        if ((flags & 0x2) != 0)
            pos[1] += (-this.records[record + 3]);
        else
            pos[1] -= -this.records[record + 3];
        int count = this.groupCounts[group] & 0xff;
        for (int part = 0; part < count; part++) {
            // Assumes the 4-byte part layout.
            int offset = this.groupStart[group] + part << 2;
            int attr = this.partData[offset + 3] & 0xff;
            int frame = this.partData[offset] & 0xff;
            // Attribute bits 6 and 7 become frame bits 8 and 9, so frames up to 1023 are
            // reachable; attr 0x40 with low byte 5 gives frame 261.
            frame |= (attr & 0xc0) << 2;
            int width = this.widths[frame] & 0xffff;
            int height = this.heights[frame] & 0xffff;
            // Only parts whose frame has zero width or height count, such as solid-colour blocks,
            // which readData stores with zero size; nth counts down to 0 among them.
            if (width <= 0 || height <= 0) {
                if (nth == 0) {
                    // The part offset is subtracted on a flipped axis and added otherwise, as in
                    // drawPart.
                    if ((flags & 0x1) != 0)
                        pos[0] -= this.partData[offset + 1];
                    else
                        pos[0] += this.partData[offset + 1];
                    if ((flags & 0x2) != 0)
                        pos[1] -= this.partData[offset + 2];
                    else
                        pos[1] += this.partData[offset + 2];
                    return pos;
                }
                nth--;
            }
        }
        // Reached when the group has fewer than nth + 1 such parts.
        return null;
    }

    /**
     * Draws one sequence record: the record offset goes into offsetX and offsetY with the same
     * flip rule as layoutSequence, and the group is drawn at x - offsetX, y - offsetY with the
     * caller's flags toggled by the record's flip bits.
     */
    final void drawAllParts(Graphics g, int seq, int index, int x, int y, int flags, int offsetX, int offsetY) {
        int record = (this.seqStart[seq] + index) * 5;
        int group = this.records[record] & 0xff;
        if ((flags & 0x1) != 0)
            offsetX += this.records[record + 2];
        else
            offsetX -= this.records[record + 2];
        if ((flags & 0x2) != 0)
            offsetY += this.records[record + 3];
        else
            offsetY -= this.records[record + 3];
        drawGroup(g, group, x - offsetX, y - offsetY, flags ^ this.records[record + 4] & 0xf, offsetX, offsetY);
    }

    /**
     * Draws the group's parts in stored order, so later parts paint over earlier ones.
     */
    final void drawGroup(Graphics g, int group, int x, int y, int flags, int offsetX, int offsetY) {
        int count = this.groupCounts[group] & 0xff;
        for (int part = 0; part < count; part++) {
			// drawFrame reads partIndex when it draws 1x1 solid blocks, so it must be set before
			// each part is drawn.
			this.partIndex = part;
			drawPart(g, group, part, x, y, flags);
        }
    }

    /**
     * Finds the part, builds its 10-bit frame index, mirrors its offset per flag, and on a flipped
     * axis also moves the draw point back by the frame size so the frame lands mirrored about x or
     * y; with x 100, offset 5 and width 20 it covers 105..125 unflipped and 75..95 flipped.
     */
    private void drawPart(Graphics g, int group, int part, int x, int y, int flags) {
        int offset;
        if(isCompact){
            offset = (this.groupStart[group]+part)*5;
        }else{
            offset = this.groupStart[group] + part << 2;
        }
        // The attribute is the last byte of the part in either layout.
        int attr = this.partData[offset + (isCompact?4:3)] & 0xff;
        int frame = this.partData[offset] & 0xff;
        frame |= (attr & 0xc0) << 2;
        int drawX,drawY;
        if ((flags & 0x1) != 0)
          drawX = x - this.partData[offset + 1];
        else
          drawX = x + this.partData[offset + 1];
        if ((flags & 0x2) != 0)
          drawY = y - this.partData[offset + 2];
        else
          drawY = y + this.partData[offset + 2];
        // Solid-colour frames have width and height 0, so this shift leaves them in place.
        if ((flags & 0x1) != 0)
            drawX -= this.widths[frame] & 0xffff;
        if ((flags & 0x2) != 0)
            drawY -= this.heights[frame] & 0xffff;
        // The part's flip nibble is XORed with the accumulated flags, so two flips on the same
        // axis cancel.
        drawFrame(g, frame, drawX, drawY, flags ^ attr & 0xf);
    }

    /**
     * Releases the pixel data.
     */
    final void releasePixels() {
        // buildImages needs pixels and pixelOffsets, so release them only after every image it
        // must make exists; System.gc is only a hint to the VM.
        this.pixels = null;
        this.pixelOffsets = null;
        System.gc();
    }

    /**
     * Releases the palettes.
     */
    final void releasePalettes() {
        // buildPixels reads the palette at paletteIndex, so release palettes only after all needed
        // images are built.
        if (this.palettes != null) {
            for (int i = 0; i < this.palettes.length; i++) {
                if (this.palettes[i] != null)
                    this.palettes[i] = null;
            }
            this.palettes = null;
        }
        System.gc();
    }

    /**
     * Reads the data.
     * @param fileOffset file offset
     */
    final void readData(byte[] srcData, int fileOffset, int paletteSlots, boolean loadRects) {
        // Any exception, such as reading past the end of srcData or more palettes than
        // paletteSlots, ends the load silently and leaves the fields set so far in place.
        try {
            int i = fileOffset;
            // Two header bytes are skipped before the flag word.
            i++;
            i++;
            // Multi-byte values in the block are little-endian: the byte at i is the low byte.
            int flag = (srcData[i] & 0xff) + ((srcData[i+1] & 0xff) << 8) + ((srcData[i+2] & 0xff) << 16) + ((srcData[i+3] & 0xff) << 24);
            i += 4;

            // Bit 0x4000 selects the compact 5-byte part layout; bit 0x10, tested below, selects
            // 16-bit frame sizes instead of 8-bit ones.
            if ((flag & 16384) != 0)
                this.isCompact = true;
            else
                this.isCompact = false;
            
            // frame count
            this.frameCount = (srcData[i] & 0xff) + ((srcData[i+1] & 0xff) << 8);
            i += 2;
            
            if (this.frameCount > 0) {
                this.widths = new short[this.frameCount];
                this.heights = new short[this.frameCount];
                if (loadRects)
                    this.rects = new short[this.frameCount * 6];
                for (int frame = 0; frame < this.frameCount; frame++) {
                    // A first byte of 255 or 254 marks a solid-colour block instead of an image
                    // frame; its entry then gets width and height 0, which drawFrame, drawPart and
                    // buildImages test for.
                    if (((srcData[i] & 0xff) != 255) &&  ((srcData[i] & 0xff) != 254)) {
                        if ((flag & 16) != 0) {
                            this.widths[frame] = (short) ((srcData[i] & 0xff) + ((srcData[i+1] & 0xff) << 8));
                            this.heights[frame] = (short) ((srcData[i+2] & 0xff) + ((srcData[i+3] & 0xff) << 8));
                            i += 4;
                        } else {
                            this.widths[frame] = (short) (srcData[i] & 0xff);
                            this.heights[frame] = (short) (srcData[i+1] & 0xff);
                            i += 2;
                        }
                    } else {
                        // Solid-colour block: skip the marker byte
                        i++;
                        if (loadRects) {
                            // Four single bytes, then the block width and height, which are 16-bit
                            // when flag bit 0x10 is set.
                            this.rects[frame * 6 + 0] = (short) (srcData[i] & 0xff);
                            i++;
                            this.rects[frame * 6 + 1] = (short) (srcData[i] & 0xff);
                            i++;
                            this.rects[frame * 6 + 2] = (short) (srcData[i] & 0xff);
                            i++;
                            this.rects[frame * 6 + 3] = (short) (srcData[i] & 0xff);
                            i++;
                            if ((flag & 16) != 0) {
                                this.rects[frame * 6 + 4] = (short) ((srcData[i] & 0xff) + ((srcData[i+1] & 0xff) << 8));
                                this.rects[frame * 6 + 5] = (short) ((srcData[i+2] & 0xff) + ((srcData[i+3] & 0xff) << 8));
                                i += 4;
                            } else {
                                this.rects[frame * 6 + 4] = (short) (srcData[i] & 0xff);
                                this.rects[frame * 6 + 5] = (short) (srcData[i+1] & 0xff);
                                i += 2;
                            }
                        } else {
                            // Without loadRects the same bytes are skipped: four bytes plus two
                            // sizes of 1 or 2 bytes each.
                            i += 6;
                            if ((flag & 16) != 0)
                                i += 2;
                        }
                        this.widths[frame] = 0;
                        this.heights[frame] = 0;
                    }
                }
            }
            // The count is in parts; the bytes copied are count times 4, or times 5 in the compact
            // layout.
            int partCount = (srcData[i] & 0xff) + ((srcData[i+1] & 0xff) << 8);
            i += 2;
            if (partCount > 0) {
                if (this.isCompact) {
                    this.partData = new byte[partCount * 5];
                } else {
                    this.partData = new byte[partCount << 2];
                }
                System.arraycopy(srcData, i, this.partData, 0, this.partData.length);
                i += this.partData.length;
            }
            int groupCount = (srcData[i] & 0xff) + ((srcData[i+1] & 0xff) << 8);
            i += 2;
            if (groupCount > 0) {
                this.groupCounts = new byte[groupCount];
                this.groupStart = new short[groupCount];
                for (int group = 0; group < groupCount; group++) {
                    // Each group entry is 4 bytes: the part count, one skipped byte, then a 16-bit
                    // start part.
                    this.groupCounts[group] = srcData[i];
                    i += 2;
                    this.groupStart[group] = (short) ((srcData[i] & 0xff)+((srcData[i+1] & 0xff) << 8));
                    i += 2;
                }
                // Box bytes follow all group entries, four per group.
                int boxBytes = groupCount << 2;
                this.boxes = new byte[boxBytes];
                for (int b = 0; b < boxBytes; b++) {
                    this.boxes[b] = srcData[i];
                    i++;
                }
            }
            int recordCount = (srcData[i] & 0xff) + ((srcData[i+1] & 0xff) << 8);
            i += 2;
            if (recordCount > 0) {
                this.records = new byte[recordCount * 5];
                System.arraycopy(srcData, i, this.records, 0, this.records.length);
                i += this.records.length;
            }
            // Sequence entries have the same 4-byte shape as group entries.
            int seqCount = (srcData[i] & 0xff) + ((srcData[i+1] & 0xff) << 8);
            i += 2;
            if (seqCount > 0) {
                this.seqCounts = new byte[seqCount];
                this.seqStart = new short[seqCount];
                for (int seq = 0; seq < seqCount; seq++) {
                    this.seqCounts[seq] = srcData[i];
                    i += 2;
                    this.seqStart[seq] = (short) ((srcData[i] & 0xff) + ((srcData[i+1] & 0xff) << 8));
                    i += 2;
                }
            }
            // A sheet with no frames has no palette or pixel section, so loading stops here.
            if (this.frameCount <= 0)
                return;
            short paletteFormat = (short) ((srcData[i] & 0xff) + ((srcData[i+1] & 0xff) << 8));
            i += 2;
            this.paletteCount = srcData[i] & 0xff;
            i++;
            int colorCount = srcData[i] & 0xff;// number of colours in each palette
            i++;
            // A stored count of 0 means 256 colours.
            if (colorCount == 0)
                colorCount = 256;
            // paletteSlots -1 sizes the table to the stored count; otherwise the caller picks the
            // size, and fewer slots than paletteCount throws and ends the load.
            if (paletteSlots == -1)
                this.palettes = new int[this.paletteCount][];
            else
                this.palettes = new int[paletteSlots][];
            for (int palette = 0; palette < this.paletteCount; palette++) {
                this.palettes[palette] = new int[colorCount];
                // In both decoded formats colour 0 is set to 0 and its two stored bytes are
                // skipped.
                if (paletteFormat == 17476) {
                    this.palettes[palette][0] = 0;
                    i = i+2;
                    for (int color = 1; color < colorCount; color++) {
                        // This format keeps the raw 16-bit value; the short cast makes values of
                        // 0x8000 and above negative.
                        this.palettes[palette][color] = (short) ((srcData[i] & 0xff)+((srcData[i+1] & 0xff) << 8));
                        i += 2;
                    }
                } else if (paletteFormat == 21781) {
                    this.palettes[palette][0] = 0;
                    i = i+2;
                    for (int color = 1; color < colorCount; color++) {
                        int rgb555 = (srcData[i] & 0xff) + ((srcData[i+1] & 0xff) << 8);
                        // Moves the 5-bit red, green and blue fields to the top of each 8-bit
                        // channel with full alpha; 0x7fff becomes 0xfff8f8f8.
                        this.palettes[palette][color] = 0xff000000 | (rgb555 & 0x7c00) << 9 | (rgb555 & 0x3e0) << 6 | (rgb555 & 0x1f) << 3;
                        i += 2;
                    }
                }
            }
            this.colorFormat = (short) ((srcData[i] & 0xff) + ((srcData[i+1] & 0xff) << 8));
            i += 2;
            if (this.frameCount > 0) {
                // Pixel data is one block per frame, solid-colour frames included, each a 16-bit
                // size and that many bytes; a first pass sums sizes into offsets, with the total
                // as an extra last entry, so a second pass can copy every block into one array.
                this.pixelOffsets = new short[this.frameCount + 1];
                int total = 0;
                int scan = i;
                for (int frame = 0; frame < this.frameCount; frame++) {
                    int size = (srcData[scan] & 0xff) + ((srcData[scan+1] & 0xff) << 8);
                    scan += 2;
                    // Offsets are stored as short and read back with & 0xffff, so totals up to
                    // 65535 bytes work.
                    this.pixelOffsets[frame] = (short) total;
                    scan += size;
                    total += size;
                }
                this.pixelOffsets[this.frameCount] = (short) total;
                this.pixels = new byte[total];
                for (int frame = 0; frame < this.frameCount; frame++) {
                    int size = (srcData[i] & 0xff) + ((srcData[i+1] & 0xff) << 8);
                    i += 2;
                    System.arraycopy(srcData, i, this.pixels, this.pixelOffsets[frame] & 0xffff, size);
                    i += size;
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Fills images[targetSlot] for frames firstFrame..lastFrame, where lastFrame -1 means the last
     * frame. With sourceSlot >= 0 it copies Image references from that slot instead of decoding;
     * otherwise it decodes with palette, or in the compact layout with each palette in turn, into
     * the one target slot.
     */
    final void buildImages(int palette, int firstFrame, int lastFrame, int sourceSlot, int targetSlot) {
        if (this.frameCount == 0)
            return;
        if (lastFrame == -1)
            lastFrame = this.frameCount - 1;
        if (this.images == null) {
            this.images = new Image[this.paletteCount][];
        }
        if (this.isCompact && this.partData != null) {
            int length = this.partData.length;
            if (this.frameMask == null) {
                this.frameMask = new short[this.frameCount];
                // Record which palettes each frame is used in
                for (int offset = 0; offset < length; offset += 5) {
                    int frame = this.partData[offset] & 0xff;
                    // Byte 3 of a compact part is read as the palette number; only the frame's low
                    // byte is used as the index here.
                    byte paletteBit = this.partData[offset + 3];
                    this.frameMask[frame] |= (short) (1 << paletteBit);
                }
            }
        }
        // In the compact layout the slot array is made inside the decode loop instead, so a
        // compact copy call needs the target slot to exist already.
        if (!this.isCompact && this.images[targetSlot] == null) {
            this.images[targetSlot] = new Image[this.frameCount];
        }
        if (sourceSlot >= 0) {
            for (int frame = firstFrame; frame <= lastFrame; frame++)
                this.images[targetSlot][frame] = this.images[sourceSlot][frame];
        } else {
            int paletteEnd = palette + 1;
            if (this.isCompact) {
                palette = 0;
                paletteEnd = this.paletteCount;
            }
            // buildPixels reads paletteIndex, so it is switched per pass and restored afterwards.
            int savedPalette = this.paletteIndex;
            // In the compact layout every pass writes into the same targetSlot, so a frame marked
            // for several palettes keeps the image from the highest of them.
            for (int p = palette; p < paletteEnd; p++) {
                if (this.isCompact && this.images[targetSlot] == null) {
                    this.images[targetSlot] = new Image[this.frameCount];
                }
                if (this.isCompact)
                    this.paletteIndex = p;
                else
                    this.paletteIndex = palette;
                for (int frame = firstFrame; frame <= lastFrame; frame++) {
                    // Without a mask every frame in range is decoded; with one, only frames used
                    // with palette p.
                    if (this.frameMask == null || (this.frameMask[frame] >> p & 1) != 0) {
                        int width = this.widths[frame] & 0xffff;
                        int height = this.heights[frame] & 0xffff;
                        // Solid-colour frames have size 0 and get no image.
                        if (width > 0 && height > 0) {
                            int[] rgb = buildPixels(frame);
                            if (rgb != null) {
                                if (this.isCompact) {
                                    this.images[targetSlot][frame] = Image.createRGBImage(rgb, width, height, true);
                                } else {
                                    this.images[targetSlot][frame] = Image.createRGBImage(rgb, width, height, true);
                                }
                            }
                        }
                    }
                }
            }
            this.paletteIndex = savedPalette;
        }
    }

    /**
     * Draws frame at x, y. Zero-width frames are solid blocks taken from rects and are drawn only
     * when rects were loaded; other frames need an image built into images[paletteIndex]
     * beforehand.
     */
    final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        if ((this.widths[frame] & 0xffff) <= 0) {
            if (this.rects != null) {
                int offset = frame * 6;
                int width = this.rects[offset + 4] & 0xffff;
                int height = this.rects[offset + 5] & 0xffff;
                // A 1x1 block is passed to MainCanvas with the current part index. Any exception
                // there skips the pixel.
                if (width == 1 && height == 1) {
                    try {
                        MainCanvas.drawPanelItem(g, this.partIndex, this.rects[offset + 2] & 0xff, this.rects[offset + 0] & 0xff, x, y);
                    } catch (Exception e) {
                        return;
                    }
                } else {
                    // rects holds the colour bytes in blue, green, red order.
                    g.setColor(this.rects[offset + 2] & 0xff, this.rects[offset + 1] & 0xff, this.rects[offset + 0] & 0xff);
                    g.fillRect(x, y, width, height);
                }
            }
        } else {
            Image image = null;
            if (this.images != null && this.images[this.paletteIndex] != null)
                image = this.images[this.paletteIndex][frame];
            int width = image.getWidth();
            int height = image.getHeight();
            // Flag 0x1 alone mirrors horizontally, 0x2 alone flips vertically, and both rotate by
            // 180 degrees; anchor 0 places the transformed image's top-left corner at x, y.
            if ((flags & 0x1) != 0) {
                if ((flags & 0x2) != 0) {
                	g.drawRegion(image, 0, 0, width, height, Sprite.TRANS_ROT180, x, y, 0);
                } else {
                	g.drawRegion(image, 0, 0, width, height, Sprite.TRANS_MIRROR, x, y, 0);
                }
            } else if ((flags & 0x2) != 0) {
                // TRANS_MIRROR_ROT180 is a vertical flip.
                g.drawRegion(image, 0, 0, width, height, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
            } else {
                g.drawRegion(image, 0, 0, width, height, Sprite.TRANS_NONE, x, y, 0);
            }
        }
    }

    /**
     * Decodes one frame into ARGB pixels with the palette at paletteIndex, or returns null when
     * that palette slot is empty.
     */
    private int[] buildPixels(int frame) {
        int width = this.widths[frame] & 0xffff;
        int height = this.heights[frame] & 0xffff;
        // One spare slot because the loop writes two pixels per step, so an odd pixel count writes
        // one past width * height.
        int[] rgb = new int[width * height + 1];
        int[] palette;
        if ((palette = this.palettes[this.paletteIndex]) == null)
            return null;
        byte[] source = this.pixels;
        int src = (this.pixelOffsets[frame] & 0xffff);
        int dst = 0;
        int pixelCount = width * height;
        // Only this colour format is decoded; for any other the array stays all zeros, which is
        // fully transparent.
        if (this.colorFormat == 5632) {
            // Two 4-bit colour indices per byte
            while (dst < pixelCount) {
                // High nibble first: byte 0x3A gives palette[3] and then palette[10].
                rgb[dst++] = palette[source[src] >> 4 & 0xf];
                rgb[dst++] = palette[source[src] & 0xf];
                src++;
            }
        }
        return rgb;
    }

    final void setLineSpacing(int i) {
        this.lineSpacing = i;
    }

    /**
     * Sets maxWidth to the widest line and totalHeight to the height of all lines, using frame 0's
     * size as the space width and line height and partData[1] as the gap between glyphs; '{' and
     * '}' switch bold, which adds one more gap per character.
     */
    final void measureText(String text) {
        maxWidth = 0;
        totalHeight = this.heights[0] & 0xffff;
        int lineWidth = 0;
        boolean bold = false;
        for (int index = 0; index < text.length(); index++) {
            int ch = text.charAt(index);
            if (ch == 123) {
                bold = true;
                ch = -1;
            } else if (ch == 125) {
                bold = false;
                ch = -1;
            } else if (ch > 32)
                ch = this.charMap[ch] & 0xff;
            else {
                if (ch == 32) {
                    lineWidth += (this.widths[0] & 0xffff) + this.partData[1];
                    continue;
                }
                if (ch == 10) {
                    if (lineWidth > maxWidth)
                        maxWidth = lineWidth;
                    lineWidth = 0;
                    totalHeight += this.lineSpacing + (this.heights[0] & 0xffff);
                    continue;
                }
            }
            if (ch >= 0) {
                int frame = this.partData[ch << 2] & 0xff;
                // The last character adds no trailing gap; with gap 1 and a glyph of width 6 and
                // offset 0, "AA" gives 7 + 6 = 13, then 12 after the final subtraction.
                if (index == text.length() - 1)
                    lineWidth += (this.widths[frame] & 0xffff) - this.partData[(ch << 2) + 1];
                else
                    lineWidth += ((this.widths[frame] & 0xffff) - this.partData[(ch << 2) + 1] + this.partData[1]);
            }
            if (bold)
                lineWidth += this.partData[1];
        }
        if (lineWidth > maxWidth)
            maxWidth = lineWidth;
        // One gap is taken off a non-empty result.
        if (maxWidth > 0)
            maxWidth -= this.partData[1];
    }

    /**
     * Draws text with glyph parts from group 0 using palette slot palette, which stays selected
     * afterwards; y is moved up by partData[2].
     */
    final void drawText(Graphics g, String text, int x, int y, int anchor, int palette) {
        this.paletteIndex = palette;
        int top = y - this.partData[2];
        // In MainCanvas state 20 the first '%' in the text is replaced by the fixed string shown.
        if (MainCanvas.state == 20) {
            int percent = text.indexOf(37);
            if (percent != -1) {
                text = new StringBuffer().append(text.substring(0, percent)).append("1.0.8").append(text.substring(percent + 1, text.length())).toString();
            }
        }
        boolean lineMeasured = false;
        // The anchors RIGHT, BOTTOM and VCENTER need the whole text measured. HCENTER is handled
        // per line below.
        if ((anchor & (Graphics.RIGHT | Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
            measureText(text);
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= maxWidth;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                // BOTTOM moves the block up by the full measured height plus one pixel; VCENTER
                // moves it up by half the height.
                top -= totalHeight + 1;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                top -= totalHeight >> 1;
            }
        }
        int penX = x;
        int penY = top;
        // Text between '{' and '}' is drawn bold
        boolean bold = false;
        for (int index = 0; index < text.length(); index++) {
            // With HCENTER each line is measured when its first character is reached, and the pen
            // starts half of that line's width to the left.
            if (!lineMeasured && (anchor & Graphics.HCENTER) != 0) {
                lineMeasured = true;
                int lineEnd = text.indexOf('\n', index);
                if (lineEnd != -1)
                    measureText(text.substring(index, lineEnd));
                else
                    measureText(text.substring(index, text.length()));
                penX -= maxWidth >> 1;
            }
            int ch;
            // Only the low 8 bits of each character are used, so the charMap index is 0..255.
            if ((ch = text.charAt(index) & 0xff) == 32) {
                penX += (this.widths[0] & 0xffff) + this.partData[1];
            } else if (ch == 10) {
                lineMeasured = false;
                penX = x;
                penY += this.lineSpacing + (this.heights[0] & 0xffff);
            } else {
                int glyph = 0;
                if (ch == 123) {
                    glyph = -1;
                    bold = true;
                } else if (ch == 125) {
                    glyph = -1;
                    bold = false;
                } else
                    glyph = this.charMap[ch] & 0xff;
                // Glyph 0 and the brace markers draw nothing and do not move the pen.
                if (glyph > 0) {
                    // Width is read at glyph * 4 directly while drawPart adds groupStart[0], so
                    // the two agree when group 0 starts at part 0 in the 4-byte layout.
                    int frame = this.partData[glyph << 2] & 0xff;
                    drawPart(g, 0, glyph, penX, penY, 0);
                    // Bold draws the glyph a second time one pixel to the right and widens the
                    // advance by one gap.
                    if (bold) {
                        drawPart(g, 0, glyph, penX + 1, penY, 0);
                        penX += this.partData[1];
                    }
                    // The advance is the frame width minus the glyph's x offset plus the gap, as
                    // in measureText.
                    penX += ((this.widths[frame] & 0xffff) - this.partData[(glyph << 2) + 1] + this.partData[1]);
                }
            }
        }
    }
}
