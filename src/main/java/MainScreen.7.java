import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Game screen that handles level reloading, target tracking, menus, and an LZMA-style decompressor.
public final class MainScreen extends Canvas implements Runnable, PlayerListener
{
	static byte[][] levelBytes;
	static byte[] tileData;
	static int[] layoutTable = {0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};
	static short[] shortBuffer;
	static int gameState;
	static int selectedIndex;
	static boolean dirty;
	static boolean loaded;
	static Sprite[][] spriteGrid;
	static Hero[] actors;
	static Sprite[] sprites;
	static byte phase;
	static byte lastAction;
	static byte keyState = -1;
	static int pendingScreen = -1;
	static int nextScreen = -1;
	static Image backgroundImage;
	static int[] menuIds = new int[16];
	static String[] menuLabels = new String[16];
	static int[] imageCache = new int[6];
	static byte difficulty = 2;
	static boolean hasCheckpoint;
	static byte menuDirection = 0;
	static Graphics screenGraphics = null;
	static boolean actionPending;
	static int[] cursorState;
	static byte[] inBuffer;
	static int inLength;
	static long nextSaveTime;
	static long code;
	static byte[] mapData;
	static int inPos;
	private static short[] probs;
	
	private static void reloadLevel(int choice)
	{
		Hero hero = actors[0];
		// This simplifies to state[0]; the load below uses 2 * slot + 7, so slot 3 loads 13.
		int slot = (7 + 2 * hero.state[0] - 7) / 2;
		// These four equipment fields are restored after load, which would otherwise overwrite
		// them.
		int savedPrimary = hero.state[6];
		int savedSecondary = hero.state[8];
		int savedPrimaryVariant = 0xFF & hero.state[7];
		int savedSecondaryVariant = 0xFF & hero.state[9];
		if (choice > 0) {
			if ((phase >= 62) && (phase <= 64)) {
				hero.state[4] = choice - 1;
			} else if (cursorState[2] == 0) {
				int found;
				if (phase == 42) {
					hero.state[7] = cursorState[10];
				} else if ((found = Hero.findIndex(choice - 1, -1)) != -1) {
					hero.state[7] = found;
				}
				hero.state[6] = choice - 1;
			} else {
				if (phase == 42) {
					hero.state[9] = cursorState[10];
				} else {
					int found;
					if ((found = Hero.findIndex(-1, choice - 1)) != -1) {
						hero.state[9] = found;
					}
				}
				hero.state[8] = choice - 1;
			}
		}
		cursorState[11] = hero.state[8];
		cursorState[12] = (hero.state[9] & 0xFF);
		cursorState[13] = hero.state[6];
		cursorState[14] = (hero.state[7] & 0xFF);
		Hero.slotFlags[slot] = 0;
		Board.reset(0);
		// Image frames are dropped and the heap collected before loading, to free memory for the
		// new images.
		for (int row = 0; row < spriteGrid.length; row++) {
			if (spriteGrid[row] != null) {
				for (int col = 0; col < spriteGrid[row].length; col++) {
					if ((spriteGrid[row][col] != null) && (spriteGrid[row][col].frames != null)) {
						spriteGrid[row][col].frames = ((Image[][])null);
					}
				}
			}
		}
		System.gc();
		hero.load(2 * slot + 7, 0, true);
		hero.state[6] = savedPrimary;
		hero.state[8] = savedSecondary;
		hero.state[7] = savedPrimaryVariant;
		hero.state[9] = savedSecondaryVariant;
	}
	
	private static void updateTarget(Hero actor)
	{
		Hero hero = actor;
		int[] cell = new int[2];
		Board.toCell(hero.position[0], hero.position[1], cell);
		short[] marker = null;
		if ((gameState != 18) && (phase == 1))
		{
			int dx = pendingScreen - Board.cameraX;
			int dy = nextScreen - Board.cameraY;
			int dist;
			// Within 22 units the camera snaps to the target, so dist is never zero in the
			// division below.
			if ((dist = GloftMMN.sqrtFixed((long)(dx * dx + dy * dy))) < 22)
			{
				Board.cameraX = pendingScreen;
				Board.cameraY = nextScreen;
				if (keyState == -1) {
					lastAction = 0;
				} else {
					lastAction = keyState;
				}
				keyState = -1;
				return;
			}
			// Step 22 units towards the target, in 8.8 fixed point
			int dirX = (dx << 8) / dist;
			int dirY = (dy << 8) / dist;
			int stepX = dirX * 22;
			int stepY = dirY * 22;
			Board.cameraX += stepX >> 8;
			Board.cameraY += stepY >> 8;
			return;
		}
		if ((phase == 20) || (phase == 67)) {
			return;
		}
		int marked = 0;
		int cellIndex = Board.cellAt(cell);
		int moved = 0;
		if ((!Board.pressed) && (cellIndex == -1)) {
			return;
		}
		int markerIndex;
		if ((markerIndex = Board.markerAt(cell)) != -1)
		{
			marker = Board.markers[markerIndex];
			if ((marker[1] != pendingScreen) || (marker[2] != nextScreen))
			{
				pendingScreen = marker[1];
				nextScreen = marker[2];
				keyState = phase;
				lastAction = 1;
			}
		}
		if (Board.pressed)
		{
			// Moving the pointer far off the board consumes the press so it is not handled again.
			Board.pointerX = -10000;
			Board.pointerY = -10000;
			if (marker != null)
			{
				pendingScreen = marker[1];
				nextScreen = marker[2];
				Board.cameraX = pendingScreen;
				Board.cameraY = nextScreen;
			}
			else
			{
				pendingScreen = -1;
				nextScreen = -1;
			}
			if (phase == 0) {
				Board.draw(screenGraphics, true, true);
			}
		}
	}
	
	private static boolean handleMenu(int baseId, int mode)
	{
		screenGraphics.setClip(0, 0, 240, 298);
		// Because dirty is set here, the background is redrawn whenever it exists, whatever the
		// mode.
		dirty = true;
		if (mode == 1)
		{
			initMenu(3, 0, true);
			imageCache[2] = (0 + baseId);
			imageCache[3] = (1 + baseId);
			for (int i = 0; i < 3; i++) {
				menuIds[i] = (i + baseId + 2);
			}
			menuIds[3] = (10 + baseId);
			imageCache[5] = -1;
		}
		int selected = imageCache[0];
		if ((mode != 1) && (actionPending))
		{
			if (gameState == 19) {
				screenGraphics.drawImage(backgroundImage, 0, 0, 20);
			}
			if (selected == 0)
			{
				GloftMMN.soundEnabled = !GloftMMN.soundEnabled;
				if ((!GloftMMN.soundEnabled) || (baseId != 42)) {
					playSound(3);
				} else {
					playSound(26);
				}
			}
			else if (selected == 1)
			{
				menuDirection = ((byte)((menuDirection + 1) % 2));
				if (menuDirection == 1) {
					delayAction(1000);
				}
			}
			else if (selected == 2)
			{
				difficulty = ((byte)((difficulty + 1) % 3));
				hasCheckpoint = false;
			}
			else if (selected == 3)
			{
				// Only the fourth item ends the menu; the others toggle a setting and redraw.
				return true;
			}
		}
		int offset = 6;
		// String baseId + 5 labels an enabled setting and baseId + 6 a disabled one.
		if (GloftMMN.soundEnabled) {
			offset = 5;
		}
		menuLabels[0] = new StringBuffer().append(": ").append(GloftMMN.getString(baseId + offset)).toString();
		offset = 6;
		if (menuDirection == 1) {
			offset = 5;
		}
		menuLabels[1] = new StringBuffer().append(": ").append(GloftMMN.getString(baseId + offset)).toString();
		menuLabels[2] = new StringBuffer().append(": ").append(GloftMMN.getString(7 + baseId + difficulty)).toString();
		if (((mode == 1) || (dirty)) && (backgroundImage != null)) {
			screenGraphics.drawImage(backgroundImage, 120, 149, 3);
		}
		updateMenuSelection(false);
		drawMenu(screenGraphics, false, false);
		return false;
	}

	// ============================================
	// LZMA DECOMPRESSION SUPPORT METHODS
	// ============================================
	
	private static int readInputByte()
	{
		if (inPos == inLength) {
			// Reads past the end return 255 instead of throwing, so a truncated stream decodes to
			// garbage rather than failing.
			return 255;
		}
		return inBuffer[(inPos++)] & 0xFF;
	}
	
	private static void initDecoder(byte[] data, int length)
	{
		inBuffer = data;
		inLength = length;
		inPos = 0;
		code = 0L;
		// The range starts at 2^32 - 1; the five bytes below fill code, the first of them shifting
		// out past 32 bits.
		nextSaveTime = 4294967295L;
		for (int i = 0; i < 5; i++) {
			code = (code << 8 | readInputByte());
		}
	}
	
	private static int decodeBit(int index)
	{
		long bound = (nextSaveTime >> 11) * probs[index];
		if (code < bound)
		{
			nextSaveTime = bound;
			int delta = 2048 - probs[index];
			probs[index] += (delta >> 5);
			// Renormalize once the range drops below 2^24 so the top byte of the 32-bit window
			// stays filled.
			if (nextSaveTime < 16777216L)
			{
				code = (code << 8 | readInputByte());
				nextSaveTime <<= 8;
			}
			return 0;
		}
		nextSaveTime -= bound;
		code -= bound;
		probs[index] -= (probs[index] >> 5);
		if (nextSaveTime < 16777216L)
		{
			code = (code << 8 | readInputByte());
			nextSaveTime <<= 8;
		}
		return 1;
	}
	
	private static int decodeLiteral(int base, byte matchByte)
	{
		int symbol = 1;
		do
		{
			int matchBit = matchByte >> 7 & 0x1;
			matchByte <<= 1;
			int bit = decodeBit(base + (1 + matchBit << 8) + symbol);
			symbol = symbol << 1 | bit;
			// After the first bit that differs from the match byte, the rest of the symbol uses
			// the plain literal tree.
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
	
	private static int decodeSymbol(int base)
	{
		int symbol = 1;
		while ((symbol = symbol << 1 | decodeBit(base + symbol)) < 256) {}
		return symbol;
	}
	
	private static int decodeBitTree(int base, int numBits)
	{
		int m = 1;
		for (int i = numBits; i > 0; i--) {
			m = (m << 1) + decodeBit(base + m);
		}
		// Strips the leading 1 marker bit; for numBits 3 the result is 0 to 7.
		return m - (1 << numBits);
	}
	
	private static int decodeDistance(int base, int posState)
	{
		// Returns 0-7, 8-15 or 16-271 depending on the two choice bits; the caller adds 2 to this.
		if (decodeBit(base + 0) == 0) {
			return decodeBitTree(base + 2 + (posState << 3), 3);
		}
		if (decodeBit(base + 1) == 0) {
			return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
		}
		return 16 + decodeBitTree(base + 258, 8);
	}
	
	private static int decodeDirectBits(int base, int numBits)
	{
		int m = 1;
		int result = 0;
		for (int i = 0; i < numBits; i++)
		{
			int bit = decodeBit(base + m);
			m = (m << 1) + bit;
			// Bits arrive least significant first, unlike decodeBitTree.
			result |= bit << i;
		}
		return result;
	}
	
	private static int decodeDirectBitsNoProb(int numBits)
	{
		long range = nextSaveTime;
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
		nextSaveTime = range;
		code = value;
		return result;
	}
	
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
		int copied = 0;
		// The decompress caller always passes exactly numProbs * 2, so this early return cannot
		// trigger from that path.
		if (probsSize < numProbs * 2) {
			return;
		}
		for (int i = 0; i < numProbs; i++) {
			// 1024 is half of the 2048 probability scale, meaning both bits start equally likely.
			probTable[i] = 1024;
		}
		initDecoder(input, inputLength);
		while (outPos < outSize)
		{
			int posState = outPos & posMask;
			if (decodeBit(0 + (state << 4) + posState) == 0)
			{
				int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
				if (state < 4) {
					state = 0;
				} else if (state < 10) {
					state -= 3;
				} else {
					state -= 6;
				}
				if (prevIsMatch != 0)
				{
					prevByte = decodeLiteral(literalBase, mapData[(outPos - rep0)]) & 0xFF;
					prevIsMatch = 0;
				}
				else
				{
					prevByte = decodeSymbol(literalBase) & 0xFF;
				}
				mapData[(outPos++)] = ((byte)prevByte);
			}
			else
			{
				prevIsMatch = 1;
				int length;
				if (decodeBit(192 + state) == 1)
				{
					if (decodeBit(204 + state) == 0)
					{
						if (decodeBit(240 + (state << 4) + posState) == 0)
						{
							state = state < 7 ? 9 : 11;
							prevByte = mapData[(outPos - rep0)] & 0xFF;
							mapData[(outPos++)] = ((byte)prevByte);
							continue;
						}
					}
					else
					{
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
					length = decodeDistance(1332, posState);
					state = state < 7 ? 8 : 11;
				}
				else
				{
					rep3 = rep2;
					rep2 = rep1;
					rep1 = rep0;
					state = state < 7 ? 7 : 10;
					length = decodeDistance(818, posState);
					int posSlot;
					if ((posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4)
					{
						// For example posSlot 6 gives 2 extra bits and base 3 << 2 = 12, so rep0
						// becomes 12 to 15 before the increment.
						int numDirectBits = (posSlot >> 1) - 1;
						int distanceBase = (0x2 | posSlot & 0x1) << numDirectBits;
						if (posSlot < 14) {
							rep0 = distanceBase + decodeDirectBits(688 + distanceBase - posSlot - 1, numDirectBits);
						} else {
							// Large slots read the upper bits at fixed probability and only the
							// low 4 bits through the model at 802.
							rep0 = distanceBase + (decodeDirectBitsNoProb(numDirectBits - 4) << 4) + decodeDirectBits(802, 4);
						}
					}
					else
					{
						rep0 = posSlot;
					}
					// Stored distances are one-based so that outPos - rep0 addresses an earlier
					// output byte.
					rep0++;
				}
				length += 2;
				do
				{
					prevByte = mapData[(outPos - rep0)] & 0xFF;
					mapData[(outPos++)] = ((byte)prevByte);
				} while ((--length > 0) && (outPos < outSize));
			}
		}
	}
	
	// The 13-byte header holds the properties byte and the unpacked size; the packed stream follows it.
	public static byte[] decompress(byte[] packed)
	{
		byte[] header = new byte[13];
		// The 13-byte header holds the properties byte, four bytes the decoder does not read, the
		// little-endian unpacked size and four more unread bytes. Input shorter than 13 bytes
		// makes this length negative and the allocation throws.
		byte[] body = new byte[packed.length - 13];
		System.arraycopy(packed, 0, header, 0, 13);
		System.arraycopy(packed, 13, body, 0, body.length);
		int[] properties = new int[5];
		for (int i = 0; i < 5; i++) {
			properties[i] = (header[i] & 0xFF);
		}
		int outSize = 0;
		for (int i = 0; i < 4; i++) {
			// Only header bytes 5 to 8 form the size; a top byte of 0x80 or more yields a negative
			// int and the output allocation below throws.
			outSize += (header[(i + 5)] & 0xFF) << (i << 3);
		}
		int value = properties[0];
		int pb = 0;
		// Properties byte v splits as pb = v / 45, lp = (v % 45) / 9, lc = v % 9; for example 93
		// gives pb 2, lp 0, lc 3, so numProbs = 1846 + (768 << 3) = 7990.
		for (; value >= 45; value -= 45) {
			pb++;
		}
		int lp = 0;
		for (; value >= 9; value -= 9) {
			lp++;
		}
		int lc = value;
		int numProbs = 1846 + (768 << lc + lp);
		mapData = new byte[outSize];
		probs = new short[numProbs];
		decodeLzma(numProbs * 2, lc, lp, pb, body, outSize);
		probs = ((short[])null);
		inBuffer = ((byte[])null);
		return mapData;
	}
}
