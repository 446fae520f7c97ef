/*
 * Runs the MIDlet lifecycle and holds the static services that the game canvas shares: packed
 * resource archives, string tables, random numbers and MIDI sound. loadResource reads a jar
 * resource that starts with a length prefix and unpacks it with the range decoder at the end of
 * the class. openResource parses the unpacked archive's offset header, and seekEntry and the read
 * helpers then walk forward through one shared stream, tracking streamPos so that a backward seek
 * can reload and skip. Sound ids index parallel arrays, so initLoad must run before playTrack can
 * find any stream. All of this state is static and shared, so every seek or read moves the
 * position that later reads start from.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GloftMMN extends MIDlet implements PlayerListener {

    /**
     * Checked by playTrack; while false no track starts, though the current one is still stopped.
     */
    static boolean soundEnabled = false;
    /**
     * Set by the constructor; it serves as the listener for every player and makes platformRequest
     * on exit.
     */
    static GloftMMN instance;
    static MainCanvas screen = null;
    static Display display = null;
    /**
     * When set, destroyApp passes it to platformRequest after notifyDestroyed.
     */
    static String platformUrl = null;
    static int pendingCode = -1;

    /**
     * Scratch space for skipBytes, allocated once at 256 bytes; its contents are thrown away.
     */
    private static byte[] buffer;
    /**
     * Stream over the unpacked archive named by currentName; every read helper advances it and
     * streamPos together.
     */
    static InputStream inputStream;
    /**
     * When non-null, these already unpacked archives serve "/5", "/6" and "/7" in openResource in
     * place of loadResource; a backward seek still reloads through loadResource.
     */
    static byte[] preloadedA;
    static byte[] preloadedB;
    static byte[] preloadedC;
    /**
     * Compared by reference in openResource to skip reopening the same archive.
     */
    private static String currentName;
    static int entryCount;
    /**
     * Has entryCount + 1 offsets measured from the end of the header; entry i spans
     * entryOffsets[i] up to entryOffsets[i+1].
     */
    private static int[] entryOffsets;
    /**
     * Bytes before entry 0: the 4-byte count plus 4 per offset, so 3 entries give 16.
     */
    private static int headerSize;
    /**
     * Payload length of each entry, one less than its span because each entry starts with a byte
     * that seekEntry consumes.
     */
    static int[] entrySizes;
    /**
     * Bytes consumed from inputStream; seekEntry compares it with the target offset, and
     * closeStream sets it to -1.
     */
    private static int streamPos;

    /**
     * Concatenated bytes of every string in the loaded table; string i lies between
     * stringOffsets[i] and stringOffsets[i+1], with stringOffsets[0] left at 0.
     */
    static byte[] stringData;
    static int[] stringOffsets;
    static int tableCount;
    
    /**
     * randomInt dereferences this, so it has to be assigned before the first call.
     */
    static Random random;

    /**
     * Set and cleared by playerUpdate on STARTED and END_OF_MEDIA events.
     */
    static boolean soundPlaying;
    /**
     * Id from the last playTrack that reached start; reset to -1 at end of media.
     */
    static int currentSoundId = -1;
    // ── Music / SFX ───────────────────────────────────────────────────────────
    static Player  musicPlayer;
    /**
     * Switches read by createPlayer and stopSound; playerStarted is overwritten by each stopSound.
     */
    static boolean realizeOnLoad;
    static boolean prefetchOnLoad;
    static boolean playerStarted;
    static boolean closeOnStop;
    static boolean recreatePlayer;
    static boolean deallocateOnStop;
    /**
     * VolumeControl level from 0 to 100 applied to each new player; 0 leaves the device level
     * untouched.
     */
    static int     volumeLevel;

    static final boolean[] trackEnabled;

    // Sound file resource paths
    static final String[] soundFiles;

    // MIME types (aligned with soundFiles)
    static final String[] mimeTypes;

    /**
     * In-memory streams filled by initLoad; a null slot makes createPlayer do nothing.
     */
    static InputStream[] soundStreams;
    static boolean resourcesLoaded;

    static {
        // Every player is realized and prefetched when created and is fully torn down on stop, so
        // each play builds a fresh player.
        realizeOnLoad = true;
        playerStarted = true;
        recreatePlayer = true;
        prefetchOnLoad = true;
        closeOnStop = true;
        deallocateOnStop = true;
        volumeLevel = 100;
        // trackEnabled, soundFiles, mimeTypes and soundStreams each have 27 entries indexed by
        // the same sound id; they must stay the same length.
        trackEnabled = new boolean[]{true, true, true, true, true, true, false, false, false, false, false, false, false, true,
                true, true, true, true, true, true, false, false, false, false, false, false, true};
        // Slot 13 reuses "/s04", so ids 4 and 13 play the same file.
        soundFiles = new String[]{"/s00", "/s01", "/s02", "/s03", "/s04", "/s05", "/s06", "/s07", "/s08", "/s09", "/s10",
                "/s11", "/s12", "/s04", "/s14", "/s15", "/s16", "/s17", "/s18", "/s19", "/s20", "/s21", "/s22", "/s23",
                "/s24", "/s25", "/s26"};
        mimeTypes = new String[]{"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi",
                "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi",
                "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi",
                "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi"};
        soundStreams = new InputStream[27];
    }

    /**
     * Records the single instance for the static helpers.
     */
    public GloftMMN() {
        instance = this;
    }

    /**
     * On first start this creates the canvas and runs it on its own thread; on resume it only
     * shows it again and calls showNotify, so no second thread starts.
     */
    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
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

    /**
     * Asks the canvas to exit, tells the system the MIDlet is destroyed, and only then issues any
     * pending platform request, whose failure is ignored.
     */
    public final void destroyApp(boolean unconditional) {
        if (screen != null) {
            MainCanvas.requestExit();
        }
        notifyDestroyed();
	if (platformUrl != null) {
            try {
                System.out.println("URL=" + platformUrl);
                instance.platformRequest(platformUrl);
            } catch (Exception exception) {
            }
        }
    }

    /**
     * soundOff and stopTrack both just delegate to stopSound.
     */
    static void soundOff() {
        stopSound();
    }

    static boolean isEnabled() {
        return false;
    }

    static void stopTrack() {
        stopSound();
    }

    /**
     * The entry holds one extra byte, a little-endian int count, then count unsigned 16-bit
     * little-endian values; seekEntry consumes the entry's first byte and this method one more.
     * Values above 32767 become negative shorts.
     */
    static final short[] readShortArray(int i) {
        seekEntry(i);
        readUnsignedByte();
        short[] values = new short[readInt()];
        for (int j = 0; j < values.length; ++j) {
            values[j] = (short) readUnsignedShort();
        }
        return values;
    }

    /**
     * Same layout as readShortArray, with one byte per value.
     */
    static final byte[] readByteArray(int i) {
        seekEntry(i);
        readUnsignedByte();
        byte[] values = new byte[readInt()];
        for (int j = 0; j < values.length; ++j) {
            values[j] = (byte) readUnsignedByte();
        }
        return values;
    }

    /**
     * Reads a count, then for each sub-array its own int length and bytes; a length of 0 leaves
     * that slot null rather than an empty array.
     */
    static final byte[][] readByteArrays(int i) {
        seekEntry(i);
        readUnsignedByte();
        byte[][] values = new byte[readInt()][];
        for (int j = 0; j < values.length; ++j) {
            int len = readInt();
            if (len != 0) {
                values[j] = new byte[len];
                for (int k = 0; k < values[j].length; ++k) {
                    values[j][k] = (byte) readUnsignedByte();
                }
            }
        }
        return values;
    }

    /**
     * The header is a little-endian count followed by one end offset per entry. Example: count 2
     * with offsets 5 and 9 gives entryOffsets {0,5,9}, entrySizes {4,3} and headerSize 12.
     */
    static boolean openResource(String name) {
        if (name == currentName) {
            return true;
        }
        if (inputStream != null) {
            closeStream();
        }
        currentName = name;
        try {
            if (preloadedA != null && currentName == "/5") {
                inputStream = new ByteArrayInputStream(preloadedA);
            } else if (preloadedB != null && currentName == "/6") {
                inputStream = new ByteArrayInputStream(preloadedB);
            } else if (preloadedC != null && currentName == "/7") {
                inputStream = new ByteArrayInputStream(preloadedC);
            } else {
                // Any other name is read from the jar and unpacked on each open.
                inputStream = new ByteArrayInputStream(loadResource(name));
            }
        } catch (Exception ex) {
        }
        // Position restarts at 0 because the new stream is at its start.
        streamPos = 0;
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
            entrySizes[i] = entryOffsets[i + 1] - entryOffsets[i] - 1;
        }
        return true;
    }

    /**
     * Moves to entry i's first byte at headerSize + entryOffsets[i] and consumes that byte.
     * Forward moves skip; a target behind the current position loads and unpacks the archive again
     * and skips from 0, so backward access costs a full reload.
     */
    static void seekEntry(int i) {
        int offset = (entryOffsets[i] + headerSize);
        if (streamPos == offset) {
            readUnsignedByte();
            return;
        }
        int skip;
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

    /**
     * Reads and discards in 256-byte chunks; streamPos grows by the requested amounts rather than
     * by the counts that read returns.
     */
    static void skipBytes(int n) {
        try {
            if (buffer == null) {
                buffer = new byte[256];
            }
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

    /**
     * Forgetting the name makes the next openResource reload even for the same archive.
     */
    static void closeStream() {
        try {
            if (currentName != null) {
                currentName = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            streamPos = -1;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * At end of stream read gives -1, which the mask turns into 255; streamPos still advances.
     */
    static int readUnsignedByte() {
        int v = 0;
        try {
            v = inputStream.read();
            ++streamPos;
        } catch (Exception ex) {
        }
        return v & 0xff;
    }

    /**
     * Returns the count from a single read call, which may be less than dest.length.
     */
    static int readBytes(byte[] dest) {
        int n = 0;
        try {
            n = inputStream.read(dest);
            streamPos += n;
        } catch (Exception ex) {
        }
        return n;
    }

    static int readBytesAt(byte[] dest, int offset, int n) {
        int bytesRead = 0;
        try {
            bytesRead = inputStream.read(dest, offset, n);
            streamPos += bytesRead;
        } catch (Exception ex) {
        }
        return bytesRead;
    }

    /**
     * Returns a new array with entry i's payload after its leading byte, or null for an index
     * outside 0 to entryCount - 1.
     */
    static byte[] readEntry(int i) {
        byte[] data = null;
        try {
            if (i < 0 || i >= entryCount) {
                return null;
            }
            seekEntry(i);
            data = new byte[entrySizes[i]];
            int bytesRead = inputStream.read(data);
            streamPos += bytesRead;
        } catch (Exception ex) {
        }
        return data;
    }

    /**
     * Little-endian, low byte first: bytes 0x34 then 0x12 give 0x1234.
     */
    static int readUnsignedShort() {
        return (readUnsignedByte() | readUnsignedByte() << 8);
    }

    /**
     * Little-endian 32-bit; a top byte of 0x80 or more gives a negative int.
     */
    static int readInt() {
        return (readUnsignedByte() | readUnsignedByte() << 8 | readUnsignedByte() << 16 | readUnsignedByte() << 24);
    }

    /**
     * Example: min 3, max 7 and r = -10 turn r into 9; 9 % 4 = 1, so the result is 4.
     */
    static int randomInt(int min, int max) {
        int x = min;
	if (max != min) {
            int r = random.nextInt();
            // A negative r maps to -(r + 1), so Integer.MIN_VALUE too gives a value of 0 or more;
            // the result lies in [min, max), with max returned only when max equals min.
            if (r < 0) {
                r = -(r + 1);
            }
            x += r % (max - min);
	} else {
            x = max;
        }
        return x;
    }

    /**
     * Draws again until the value differs from excl; if every value in the range equals excl, for
     * example min, max and excl all equal, it never returns.
     */
    static int randomIntExcluding(int min, int max, int excl) {
        int x;
        while ((x = randomInt(min, max)) == excl);
        return x;
    }

    // Integer square root, computed bit by bit from the highest result bit down.
    static int sqrtFixed(long n) {
        // From bit 15 down, each step adds bit r to d only if the square stays within n; v is (2d
        // + r) * r, the amount the square grows by. Results fit in 16 bits, so n should be below
        // 2^32. Example: n = 10 ends with d = 3.
        long d = 0L;
        long r = 32768L;
        long s = 15L;
        do {
            long v = (d << 1) + r << (int) s--;
            if (n < v) {
                continue;
            }
            d += r;
            n -= v;
        } while ((r >>= 1) > 0);
        return (int) d;
    }

    /**
     * Reads a count and that many end offsets from the entry, then all string bytes in one call,
     * and closes the stream, so the archive is not left open.
     */
    static void loadStringTable(String file, int index) {
        openResource(file);
        seekEntry(index);
        stringData = null;
        stringOffsets = null;
        tableCount = readInt();
        stringOffsets = new int[tableCount + 1];
        for (int i = 1; i < tableCount + 1; ++i) {
            stringOffsets[i] = readInt();
        }
        stringData = new byte[stringOffsets[tableCount]];
        readBytes(stringData);
        closeStream();
    }

    /**
     * Returns null for an empty string or on any exception, including an index outside the table.
     */
    static String getString(int index) {
        try {
            int len = stringOffsets[index + 1] - stringOffsets[index];
            if (len == 0) {
                return null;
            }
            int start = stringOffsets[index];
            // Only the first byte is decoded here, to test for the marker.
            String s = new String(stringData, start, 1, "ISO-8859-1");
            // A leading '@' marks a string that is replaced by the next one when the player's
            // stats[0] (the hero sprite chosen) is 1; otherwise the marker is dropped.
            if (s.compareTo("@") == 0) {
                if (MainCanvas.players[0].stats[0] == 1) {
                    return getString(index + 1);
                }
                --len;
                ++start;
            }
            if (MainCanvas.state == 20) {
                byte[] data = new byte[len];
                for (int i = 0; i < len; ++i) {
                    // In state 20 (the credits), '|' (124) becomes a newline (10).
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

    /**
     * The jar resource starts with a 4-byte big-endian packed length; that many bytes are read
     * fully and then unpacked. Any failure returns null, and the stream is closed either way.
     */
    static byte[] loadResource(String name) {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream("a".getClass().getResourceAsStream(name));
            // Each signed byte is masked to its own position so sign extension cannot spill into
            // higher bits; bytes 0, 0, 1, 2 give 258.
            int size = stream.readByte() << 24 & ~0xFFFFFF | stream.readByte() << 16 & 0xFF0000 | stream.readByte() << 8 & 0xFF00 | stream.readByte() & 0xFF ;
            byte[] data = new byte[size];
            stream.readFully(data);
            System.gc();
            return decompress(data);
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                if (stream != null) stream.close();
            } catch (Exception ex) {}
        }
    }

    // ── Pre-load all enabled sound resources ─────────────────────────────────
    static void initLoad() {
        // The loop is fixed at 27 slots, so trackEnabled, soundFiles, soundStreams and mimeTypes
        // need at least that many entries. Each enabled file is kept whole in memory so
        // createPlayer can rewind it.
        for (int i = 0; i < 27; i++) {
            // Clearing first means a failed load leaves the slot null, which createPlayer then
            // skips.
            soundStreams[i] = null;
            if (trackEnabled[i]) {
                try {
                    soundStreams[i] = new ByteArrayInputStream(loadResource(soundFiles[i]));
                    // Also closes any open archive, so the next openResource reloads from the jar.
                    GloftMMN.closeStream();
                    System.gc();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        resourcesLoaded = true;
    }

    // ── Create a player for slot i ────────────────────────────────────────────
    private static void createPlayer(int i) {
        if (soundStreams[i] == null) return;
        try {
            // Rewinding lets the same in-memory bytes feed every new player.
            soundStreams[i].reset();
            if (recreatePlayer) musicPlayer = null;
            musicPlayer = Manager.createPlayer(soundStreams[i], mimeTypes[i]);
            musicPlayer.addPlayerListener(GloftMMN.instance);
            if (realizeOnLoad)  musicPlayer.realize();
            if (prefetchOnLoad) musicPlayer.prefetch();
            // VolumeControl is looked up by name; a level of 0 is never applied.
            if (volumeLevel > 0)
                ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volumeLevel);
            System.gc();
        } catch (Exception ex) {}
    }

    // ── Play a sound ──────────────────────────────────────────────────────────
    static void playTrack(int id) {
        System.out.println(":::::::::::::::::::::::current_snd_id:" + currentSoundId);
        // Any current sound is stopped even when the new one is then refused because sound is off
        // (soundEnabled false) or the track is disabled (trackEnabled false).
        stopSound();
        if (!GloftMMN.soundEnabled) return;
        if (!trackEnabled[id]) return;
        createPlayer(id);
        try {
            // The id is recorded before start so that the STARTED event can log it.
            currentSoundId = id;
            musicPlayer.start();
        } catch (Exception ex) {}
    }

    // ── Stop the current sound ────────────────────────────────────────────────
    static void stopSound() {
        // Nothing to do when no player exists, as after an earlier stop with recreatePlayer set.
        if (musicPlayer == null) return;
        try {
            // stop() is sent only to a player that is running.
            playerStarted = musicPlayer.getState() == Player.STARTED;
            if (playerStarted)    musicPlayer.stop();
            // After close a player cannot be reused, which is why createPlayer always builds a new
            // one.
            if (deallocateOnStop) musicPlayer.deallocate();
            if (closeOnStop)     musicPlayer.close();
            if (recreatePlayer)  musicPlayer = null;
            System.gc();
        } catch (Exception ex) {}
    }

    // ── PlayerListener ────────────────────────────────────────────────────────
    public final void playerUpdate(Player p, String event, Object eventData) {
        // Events are compared by reference with the interface constants.
        if (event == PlayerListener.STARTED) {
            System.out.println("Started:::::::::::::current_snd_id::::::::::::::::::::" + currentSoundId);
            soundPlaying = true;
        }
        if (event == PlayerListener.END_OF_MEDIA) {
            System.out.println("End Of Media:::::::::::::::::::::::::::::::::");
            soundPlaying   = false;
            currentSoundId = -1;
        }
    }

	/**
	 * Range decoder state: inBuffer, inLength and inPos are the packed input, range and code the
	 * coder's interval and value, outBuffer the unpacked output and probs the adaptive bit
	 * probabilities.
	 */
	static byte[] inBuffer;
	static int inLength;
	static long range;
	static long code;
	static byte[] outBuffer;
	static int inPos;
	private static short[] probs;
	// ============================================
	// LZMA DECOMPRESSION SUPPORT METHODS
	// ============================================
	
	private static int readInputByte()
	{
		// Past the end the input is padded with 255 instead of failing.
		if (inPos == inLength) {
			return 255;
		}
		return inBuffer[(inPos++)] & 0xFF;
	}
	
	/**
	 * The first five bytes fill code; range starts at 2^32 - 1.
	 */
	private static void initDecoder(byte[] data, int length)
	{
		inBuffer = data;
		inLength = length;
		inPos = 0;
		code = 0L;
		range = 4294967295L;
		for (int i = 0; i < 5; i++) {
			code = (code << 8 | readInputByte());
		}
	}
	
	/**
	 * Probabilities are 11-bit, with 1024 meaning one half. bound splits range by probs[index]: a
	 * 0 takes the lower part and moves the probability 1/32 of the way toward 2048, a 1 takes the
	 * upper part and moves it toward 0. When range drops below 2^24 one more input byte is shifted
	 * in.
	 */
	private static int decodeBit(int index)
	{
		long bound = (range >> 11) * probs[index];
		if (code < bound)
		{
			range = bound;
			int delta = 2048 - probs[index];
			probs[index] += (delta >> 5);
			if (range < 16777216L)
			{
				code = (code << 8 | readInputByte());
				range <<= 8;
			}
			return 0;
		}
		range -= bound;
		code -= bound;
		probs[index] -= (probs[index] >> 5);
		if (range < 16777216L)
		{
			code = (code << 8 | readInputByte());
			range <<= 8;
		}
		return 1;
	}
	
	/**
	 * Decodes a byte bit by bit against matchByte, the byte at the last match distance: while the
	 * bits agree, the probability sets at +0x100 or +0x200 are used, and after the first
	 * disagreement the rest comes from the plain tree. The result is 256 plus the byte.
	 */
	private static int decodeLiteral(int base, byte matchByte)
	{
		int symbol = 1;
		do
		{
			int matchBit = matchByte >> 7 & 0x1;
			matchByte <<= 1;
			int bit = decodeBit(base + (1 + matchBit << 8) + symbol);
			symbol = symbol << 1 | bit;
			if (matchBit != bit)
			{
				while (symbol < 256) {
					symbol = symbol << 1 | decodeBit(base + symbol);
				}
				break;
			}
		} while (symbol < 256);
		return symbol;
	}
	
	/**
	 * Plain eight-bit tree that returns 256 plus the byte, which callers mask with 0xFF.
	 */
	private static int decodeSymbol(int base)
	{
		int symbol = 1;
		while ((symbol = symbol << 1 | decodeBit(base + symbol)) < 256) {}
		return symbol;
	}
	
	/**
	 * Reads numBits bits most significant first; 3 bits 1, 0, 1 leave m = 13, and 13 - 8 = 5.
	 */
	private static int decodeBitTree(int base, int numBits)
	{
		int m = 1;
		for (int i = numBits; i > 0; i--) {
			m = (m << 1) + decodeBit(base + m);
		}
		return m - (1 << numBits);
	}
	
	/**
	 * Lengths 0 to 7 and 8 to 15 use 3-bit trees per posState, and 16 to 271 a shared 8-bit tree;
	 * callers add 2.
	 */
	private static int decodeLength(int base, int posState)
	{
		if (decodeBit(base + 0) == 0) {
			return decodeBitTree(base + 2 + (posState << 3), 3);
		}
		if (decodeBit(base + 1) == 0) {
			return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
		}
		return 16 + decodeBitTree(base + 258, 8);
	}
	
	/**
	 * Bits arrive least significant first; 1, 1, 0 give 3.
	 */
	private static int decodeReverseBitTree(int base, int numBits)
	{
		int m = 1;
		int result = 0;
		for (int i = 0; i < numBits; i++)
		{
			int bit = decodeBit(base + m);
			m = (m << 1) + bit;
			result |= bit << i;
		}
		return result;
	}
	
	/**
	 * Bits at a fixed one-half probability, found by halving range and comparing; it works on
	 * local copies and writes range and code back at the end.
	 */
	private static int decodeDirectBits(int numBits)
	{
		long range = GloftMMN.range;
		long value = code;
		int result = 0;
		for (int i = numBits; i > 0; i--)
		{
			range >>= 1;
			result <<= 1;
			if (value >= range)
			{
				value -= range;
				result |= 0x1;
			}
			if (range < 16777216L)
			{
				range <<= 8;
				value = value << 8 | readInputByte();
			}
		}
		GloftMMN.range = range;
		code = value;
		return result;
	}
	
	/**
	 * Each step decodes a literal or a match into outBuffer until outSize bytes exist. state, from
	 * 0 to 11, records recent literals and matches and picks probability sets; rep0 to rep3 keep
	 * the last four match distances.
	 */
	private static void decodeLzma(int probsSize, int lc, int lp, int pb, byte[] input, int outSize)
	{
		int inputLength = input.length;
		int numProbs = 1846 + (768 << lc + lp);
		short[] probTable = probs;
		int state = 0;
		int prevIsMatch = 0;
		int prevByte = 0;
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int outPos = 0;
		int posMask = (1 << pb) - 1;
		int literalPosMask = (1 << lp) - 1;
		// Returns without decoding if the table is too small, leaving outBuffer zero-filled.
		if (probsSize < numProbs * 2) {
			return;
		}
		for (int i = 0; i < numProbs; i++) {
			probTable[i] = 1024;
		}
		initDecoder(input, inputLength);
		while (outPos < outSize)
		{
			int posState = outPos & posMask;
			if (decodeBit(0 + (state << 4) + posState) == 0)
			{
				// The top lc bits of the previous byte and the low lp bits of the position pick a
				// 768-entry set; with lc 3, lp 0 and prevByte 0xE5 that is set 7, base 1846 +
				// 5376.
				int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
				// After a literal the state falls toward 0: below 4 to 0, 4 to 9 minus 3, 10 and
				// 11 minus 6.
				if (state < 4) {
					state = 0;
				} else if (state < 10) {
					state -= 3;
				} else {
					state -= 6;
				}
				if (prevIsMatch != 0)
				{
					prevByte = decodeLiteral(literalBase, outBuffer[(outPos - rep0)]) & 0xFF;
					prevIsMatch = 0;
				}
				else
				{
					prevByte = decodeSymbol(literalBase) & 0xFF;
				}
				outBuffer[(outPos++)] = ((byte)prevByte);
			}
			else
			{
				prevIsMatch = 1;
				int length;
				if (decodeBit(192 + state) == 1)
				{
					if (decodeBit(204 + state) == 0)
					{
						// A short rep copies one byte from distance rep0, then the loop continues.
						if (decodeBit(240 + (state << 4) + posState) == 0)
						{
							state = state < 7 ? 9 : 11;
							prevByte = outBuffer[(outPos - rep0)] & 0xFF;
							outBuffer[(outPos++)] = ((byte)prevByte);
							continue;
						}
					}
					else
					{
						// A rep match with an older distance moves that distance to rep0 and
						// shifts the others down.
						int distance;
						if (decodeBit(216 + state) == 0)
						{
							distance = rep1;
						}
						else
						{
							if (decodeBit(228 + state) == 0)
							{
								distance = rep2;
							}
							else
							{
								distance = rep3;
								rep3 = rep2;
							}
							rep2 = rep1;
						}
						rep1 = rep0;
						rep0 = distance;
					}
					length = decodeLength(1332, posState);
					state = state < 7 ? 8 : 11;
				}
				else
				{
					// A new match shifts the old distances down before rep0 is decoded.
					rep3 = rep2;
					rep2 = rep1;
					rep1 = rep0;
					state = state < 7 ? 7 : 10;
					length = decodeLength(818, posState);
					int posSlot;
					// The distance slot comes from one of four 6-bit trees chosen by length capped
					// at 3; slots 0 to 3 are the distance itself.
					if ((posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4)
					{
						// Slot 9 gives 3 extra bits and base (2|1) << 3 = 24, so distances 24 to
						// 31 before the +1.
						int numDirectBits = (posSlot >> 1) - 1;
						int distanceBase = (0x2 | posSlot & 0x1) << numDirectBits;
						// Slots below 14 read all extra bits with per-slot reverse trees; larger
						// ones read the high bits directly and the low 4 through the shared tree
						// at 802.
						if (posSlot < 14) {
							rep0 = distanceBase + decodeReverseBitTree(688 + distanceBase - posSlot - 1, numDirectBits);
						} else {
							rep0 = distanceBase + (decodeDirectBits(numDirectBits - 4) << 4) + decodeReverseBitTree(802, 4);
						}
					}
					else
					{
						rep0 = posSlot;
					}
					// Stored distances are one less than the real one.
					rep0++;
				}
				length += 2;
				// Copying byte by byte lets a distance shorter than the length repeat recent
				// bytes; copying stops at outSize.
				do
				{
					prevByte = outBuffer[(outPos - rep0)] & 0xFF;
					outBuffer[(outPos++)] = ((byte)prevByte);
				} while ((--length > 0) && (outPos < outSize));
			}
		}
	}
	
	// The 13-byte header holds the properties byte and the unpacked size; the packed stream follows it.
	public static byte[] decompress(byte[] packed)
	{
		byte[] header = new byte[13];
		byte[] body = new byte[packed.length - 13];
		System.arraycopy(packed, 0, header, 0, 13);
		System.arraycopy(packed, 13, body, 0, body.length);
		int[] properties = new int[5];
		for (int i = 0; i < 5; i++) {
			properties[i] = (header[i] & 0xFF);
		}
		int outSize = 0;
		// Header bytes 5 to 8 hold the unpacked size little-endian; bytes 9 to 12 are not read.
		for (int i = 0; i < 4; i++) {
			outSize += (header[(i + 5)] & 0xFF) << (i << 3);
		}
		// The properties byte packs (pb * 5 + lp) * 9 + lc; 93 gives pb 2, lp 0 and lc 3.
		int value = properties[0];
		int pb = 0;
		for (; value >= 45; value -= 45) {
			pb++;
		}
		int lp = 0;
		for (; value >= 9; value -= 9) {
			lp++;
		}
		int lc = value;
		int numProbs = 1846 + (768 << lc + lp);
		// The returned array is outBuffer itself, which the next decompress call replaces.
		outBuffer = new byte[outSize];
		probs = new short[numProbs];
		decodeLzma(numProbs * 2, lc, lp, pb, body, outSize);
		// Dropping the table and input lets their memory be collected between loads.
		probs = null;
		inBuffer = null;
		return outBuffer;
	}
}
