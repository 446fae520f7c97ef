import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMMN extends MIDlet {

    static boolean active = false;
    static GloftMMN instance;
    static MainCanvas screen = null;
    static Display display = null;
    static String platformUrl = null;
    static int pendingCode = -1;

    private static byte[] buffer;
    static InputStream inputStream;
    static byte[] preloadedA;
    static byte[] preloadedB;
    static byte[] preloadedC;
    private static String currentName;
    static int entryCount;
    private static int[] entryOffsets;
    private static int headerSize;
    static int[] entrySizes;
    private static int streamPos;

    static byte[] stringData;
    static int[] stringOffsets;
    static int tableCount;
    
    static Random random;

    static {
        String[] mimeTypes = {"?", "audio/x-wav", "audio/midi"};
    }

    public GloftMMN() {
        instance = this;
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay((MIDlet) this);
        }
        if (screen == null) {
            screen = new MainCanvas();
            display.setCurrent(screen);
            new Thread(screen).start();
        } else {
            display.setCurrent(screen);
            screen.showNotify();
        }
    }
    
    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (screen != null) {
            MainCanvas.release();
        }
        notifyDestroyed();
	// The platform request is made after notifyDestroyed, and any failure is ignored.
	if (!(platformUrl == null)) {
            try {
                System.out.println(("URL=" + platformUrl));
                instance.platformRequest(platformUrl);
            } catch (Exception exception) {
            }
        }
    }

    static void shutdownScreen() {
        MainCanvas.shutdown();
    }

    static boolean isEnabled() {
        return false;
    }

    static void resetScreen() {
        MainCanvas.shutdown();
    }

    static final short[] readShortArray(int i) {
        short[] da = null;
        seekEntry(i);
        readUnsignedByte();
        da = new short[readInt()];
        for (int j = 0; j < da.length; ++j) {
            da[j] = (short) readUnsignedShort();
        }
        return da;
    }

    static final byte[] readByteArray(int i) {
        byte[] da = null;
        seekEntry(i);
        // Each array entry begins with one more byte after the entry marker, read and ignored,
        // before the little-endian element count.
        readUnsignedByte();
        da = new byte[readInt()];
        for (int j = 0; j < da.length; ++j) {
            da[j] = (byte) readUnsignedByte();
        }
        return da;
    }

    static final byte[][] readByteArrays(int i) {
        byte[][] da = null;
        seekEntry(i);
        readUnsignedByte();
        da = new byte[readInt()][];
        for (int j = 0; j < da.length; ++j) {
            int len = readInt();
            // A zero length leaves that row null instead of holding an empty array.
            if (len != 0) {
                da[j] = new byte[len];
                for (int k = 0; k < da[j].length; ++k) {
                    da[j][k] = (byte) readUnsignedByte();
                }
            }
        }
        return da;
    }

    static boolean openResource(String name) {
        // Reference comparison: reopening the file already open keeps the stream, its position and
        // the entry tables as they are.
        if (name == currentName) {
            return true;
        }
        if (inputStream != null) {
            closeStream();
        }
        currentName = name;
        try {
            // Names are compared by reference, so the preloaded buffers are used only when the
            // caller passes these same interned literals; an equal string built at run time goes
            // through loadResource instead.
            if (preloadedA != null && currentName == "/5") {
                inputStream = new ByteArrayInputStream(preloadedA);
            } else if (preloadedB != null && currentName == "/6") {
                inputStream = new ByteArrayInputStream(preloadedB);
            } else if (preloadedC != null && currentName == "/7") {
                inputStream = new ByteArrayInputStream(preloadedC);
            } else {
                inputStream = new ByteArrayInputStream(loadResource(name));
            }
        } catch (Exception ex) {
        }
        streamPos = 0;
        // Header layout: a little-endian entry count, then one end offset per entry, all relative
        // to the end of the header; headerSize ends as 4 + 4 * count.
        entryCount = readInt();
        headerSize = 4;
        if (entryOffsets != null) {
            entryOffsets = null;
        }
        entryOffsets = new int[entryCount + 1];
        if (entrySizes != null) {
            entrySizes = null;
        }
        entrySizes = new int[entryCount];
        entryOffsets[0] = 0;
        for (int i = 0; i < entryCount; ++i) {
            entryOffsets[i + 1] = readInt();
            headerSize += 4;
            // Each entry starts with one byte that seekEntry consumes, so the payload is one byte
            // shorter than the gap between offsets; offsets 0 and 10 give a size of 9.
            entrySizes[i] = entryOffsets[i + 1] - entryOffsets[i] - 1;
        }
        return true;
    }

    static void seekEntry(int i) {
        // Streams only go forward, so seeking backward reloads the whole resource and skips from
        // its start, while seeking forward just skips the difference.
        int offset = (entryOffsets[i] + headerSize);
        if (streamPos == offset) {
            // Already at the entry start, so only its leading byte is consumed, the same as after
            // a skip.
            readUnsignedByte();
            return;
        }
        int skip = 0;
        if (streamPos > offset) {
            inputStream = new ByteArrayInputStream(loadResource(currentName));
            streamPos = 0;
            skip = offset;
        } else {
            skip = (offset - streamPos);
        }
        skipBytes(skip);
        readUnsignedByte();
    }

    static void skipBytes(int n) {
        try {
            if (buffer == null) {
                buffer = new byte[256];
            }
            // Skipping goes through a shared 256-byte scratch buffer; a 600-byte skip reads 256,
            // 256 and then 88 bytes. streamPos assumes each read filled the whole request.
            while (n > 256) {
                inputStream.read(buffer, 0, 256);
                streamPos += 256;
                n -= 256;
            }
            if (n > 0) {
                inputStream.read(buffer, 0, n);
                streamPos += n;
            }
        } catch (Exception e) {
        }
    }

    static void closeStream() {
        try {
            if (currentName != null) {
                currentName = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            // With no stream open, -1 matches no entry offset, so the next seekEntry never takes
            // the already-in-place shortcut.
            streamPos = -1;
            System.gc();
        } catch (Exception e) {
        }
    }

    static int readUnsignedByte() {
        int v = 0;
        try {
            v = inputStream.read();
            ++streamPos;
        } catch (Exception ex) {
        }
        // At end of stream read returns -1, which the mask turns into 255, so callers never see
        // -1.
        return v & 0xff;
    }

    static int readBytes(byte[] bp) {
        int n = 0;
        try {
            n = inputStream.read(bp);
            streamPos += n;
        } catch (Exception ex) {
        }
        return n;
    }

    static int readBytesAt(byte[] bp, int i, int n) {
        int bytesRead = 0;
        try {
            bytesRead = inputStream.read(bp, i, n);
            streamPos += bytesRead;
        } catch (Exception ex) {
        }
        return bytesRead;
    }

    static byte[] readEntry(int i) {
        byte[] da = null;
        try {
            int bytesRead = 0;
            if (i < 0 || i >= entryCount) {
                return null;
            }
            seekEntry(i);
            da = new byte[entrySizes[i]];
            bytesRead = inputStream.read(da);
            streamPos += bytesRead;
        } catch (Exception ex) {
        }
        return da;
    }

    static int readUnsignedShort() {
        // Values are little-endian: the bytes 0x34 then 0x12 give 0x1234.
        return (readUnsignedByte() | readUnsignedByte() << 8);
    }

    private static int readInt() {
        return (readUnsignedByte() | readUnsignedByte() << 8 | readUnsignedByte() << 16 | readUnsignedByte() << 24);
    }

    static int randomInt(int min, int max) {
        int x = min;
	if (max != min) {
            int r = random.nextInt();
            // Negating Integer.MIN_VALUE leaves it negative, which would give a result below min;
            // otherwise the result lies in [min, max), with max returned only when max equals min.
            if (r < 0) {
                r *= -1;
            }
            x += r % (max - min);
	} else {
            x = (int) max;
        }
        return x;
    }

    static int randomIntExcluding(int min, int max, int excl) {
        int x;
        while ((x = randomInt(min, max)) == excl);
        return x;
    }

    // Integer square root, computed bit by bit from the highest result bit down.
    static int sqrtFixed(long n) {
        long d = 0L;
        long r = 32768L;
        long s = 15L;
        do {
            // Tries adding the bit r to the root d: v is (2d + r) << s, and since r = 1 << s this
            // equals (2d + r) * r; r starts at 1 << 15, so results stay below 65536. For n = 10
            // the result is 3.
            long v = (d << 1) + r << (int) s--;
            if (n < v) {
                continue;
            }
            d += r;
            n -= v;
        } while ((r >>= 1) > 0);
        return (int) d;
    }

    static void loadStringTable(String file, int index) {
        openResource(file);
        seekEntry(index);
        stringData = null;
        stringOffsets = null;
        tableCount = 0;
        tableCount = readInt();
        if (stringOffsets != null) {
            stringOffsets = null;
        }
        stringOffsets = new int[tableCount + 1];
        // Slot 0 stays 0, so string i spans from stringOffsets[i] to stringOffsets[i + 1], and the
        // last offset is the total size of the text data.
        for (int i = 1; i < tableCount + 1; ++i) {
            stringOffsets[i] = readInt();
        }
        if (stringData != null) {
            stringData = null;
        }
        stringData = new byte[stringOffsets[tableCount]];
        readBytes(stringData);
        closeStream();
    }

    static String getString(int index) {
        try {
            int start;
            int len = stringOffsets[index + 1] - stringOffsets[index];
            if (len == 0) {
                return null;
            }
            start = stringOffsets[index];
            String s = new String(stringData, start, 1, "ISO-8859-1");
            // A leading '@' marks a string that is replaced by the next one when the first flag of
            // section 0 is 1; otherwise the marker is dropped.
            if (s.compareTo("@") == 0) {
                if (MainCanvas.sections[0].flags[0] == 1) {
                    return getString(index + 1);
                }
                --len;
                ++start;
            }
            if (MainCanvas.textMode == 20) {
                byte[] data = new byte[len];
                for (int i = 0; i < len; ++i) {
                    // In text mode 20, '|' (124) becomes a newline (10).
                    if (stringData[start + i] == 124) {
                        data[i] = 10;
                        continue;
                    }
                    data[i] = stringData[start + i];
                }
                return new String(data, 0, len, "ISO-8859-1");
            }
            return new String(stringData, start, len, "ISO-8859-1");
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] loadResource(String name) {
        try {
            int size = 0;
            byte[] data = null;
            // Throws when nothing is open, because currentName is null; the catch then returns
            // null.
            DataInputStream stream = new DataInputStream(currentName.getClass().getResourceAsStream(name));
            // The resource starts with a big-endian 32-bit length, unlike the little-endian fields
            // inside the data.
            size = stream.readByte() << 24 & ~0xFFFFFF | stream.readByte() << 16 & 0xFF0000 | stream.readByte() << 8 & 0xFF00 | stream.readByte() & 0xFF ;
            data = new byte[size];
            stream.readFully(data);
            System.gc();
            return MainCanvas.decode(data);
        } catch (Exception ex) {
            return null;
        }
    }

}
