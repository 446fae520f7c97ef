/*
 * Holds the options menu, a page reload for the current level, pointer and cursor handling, and an
 * LZMA range decoder that unpacks packed data. The menu, the reload and the pointer code share the
 * static game state: gameState, cursor and anchor positions, pendingState and lastMenuId, and
 * gameVars. The decoder methods share inputBuffer, inputPos, rangeValue, rangeCode, probs and
 * outputBuffer. decompress must allocate probs and outputBuffer before decodeLzma runs, and it
 * releases the decoder arrays once decoding ends.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Part of the GameCanvas class: the options menu, the reloading of a level page, the pointer
// handling and the range decoder that unpacks data.
// Members used here that are declared in other parts of the class:
//   private static void updateSelection(boolean selected)
//   private static void setMenu(int count, int start, boolean flag)
//   private static void drawMenu(Graphics graphics, boolean flag1, boolean flag2)
//   private static void vibrate(int duration)
//   private static boolean saveSettingValue(int value)
public final class GameCanvas extends Canvas implements Runnable {
	static byte[][] byteTables;
	static int[] intValues;
	static byte[] byteValues;
	static boolean needsRedraw;
	static Sprite[][] frameSets;
	static AnimData[] levelList;
	static int[] menuParams;
	static byte gameState;
	static byte lastMenuId;
	static byte pendingState;
	static int cursorX;
	static int cursorY;
	static Image backgroundImage;
	static int[] menuItemIds;
	static String[] menuLabels;
	static boolean confirmPending;
	static Graphics currentGraphics;
	static boolean selectPressed;
	static int[] gameVars;
	public static final char[] charTable;

	/**
	 * Reloads level 0's data block 7 + 2 * values[0] after dropping every cached sprite image.
	 * Indices 6..9 of values are saved first and written back after load, so the anim ends with
	 * its old page and frame values. Any new page chosen here survives only in gameVars 11..14.
	 */
	private static void reloadPage(int page) {
		AnimData anim = levelList[0];
		int loadId = 7 + 2 * anim.values[0];
		int countIndex = (loadId - 7) / 2;
		int savedPageA = anim.values[6];
		int savedPageB = anim.values[8];
		int savedFrameA = anim.values[7] & 255;
		int savedFrameB = anim.values[9] & 255;

		// With page 3 and gameVars[2] == 0 (outside states 62..64), values[6] becomes 2. Its frame
		// comes from gameVars[10] in state 42, or from findFrame, which changes it only when the
		// result is not -1. A page of 0 or less changes nothing here and only forces the reload.
		if (page > 0) {
			if (gameState >= 62 && gameState <= 64) {
				anim.values[4] = page - 1;
			} else {
				if (gameVars[2] == 0) {
					if (gameState == 42) {
						anim.values[7] = gameVars[10];
					} else {
						int frame;
						if ((frame = AnimData.findFrame(page - 1, -1)) != -1) {
							anim.values[7] = frame;
						}
					}
					anim.values[6] = page - 1;
				} else {
					if (gameState == 42) {
						anim.values[9] = gameVars[10];
					} else {
						int frame;
						if ((frame = AnimData.findFrame(-1, page - 1)) != -1) {
							anim.values[9] = frame;
						}
					}
					anim.values[8] = page - 1;
				}
			}
		}
		// The frame values are masked to their low 8 bits, so gameVars 12 and 14 always hold
		// 0..255.
		gameVars[11] = anim.values[8];
		gameVars[12] = anim.values[9] & 255;
		gameVars[13] = anim.values[6];
		gameVars[14] = anim.values[7] & 255;
		AnimData.frameCounts[countIndex] = 0;
		GameSettings.clearHits(0);

		// Drop the cached sprite images so the page can be loaded again
		for (int row = 0; row < frameSets.length; row++) {
			if (frameSets[row] != null) {

				for (int col = 0; col < frameSets[row].length; col++) {
					if (frameSets[row][col] != null
							&& frameSets[row][col].images != null) {
						frameSets[row][col].images = null;
					}
				}
			}
		}

		// Collecting garbage after releasing the images leaves as much heap free as possible
		// before load allocates the new page.
		System.gc();
		anim.load(loadId, 0, true);
		anim.values[6] = savedPageA;
		anim.values[8] = savedPageB;
		anim.values[7] = savedFrameA;
		anim.values[9] = savedFrameB;
	}

	/**
	 * Does one of two jobs. In gameState 1, unless screenState is 18, it moves the anchor toward
	 * the cursor one step per call. Otherwise it hit-tests the pointer against
	 * GameSettings.hitAreas and moves the cursor onto the hit area.
	 */
	private static void handlePointer(AnimData anim) {

		int rect[] = new int[2];
		GameSettings.prepare(anim.positions[0], anim.positions[1], rect);

		short area[] = null;

		if (screenState != 18 && gameState == 1) {
			int dx = GameCanvas.cursorX - GameSettings.anchorX;
			int dy = GameCanvas.cursorY - GameSettings.anchorY;
			int dist;
			// Once the anchor is within 21 pixels it snaps onto the cursor. Then lastMenuId takes
			// the remembered pendingState, or 0 if none was set, and pendingState is cleared back
			// to -1.
			if ((dist = GloftMMN.isqrt((long)(dx * dx + dy * dy)))<21) {
				GameSettings.anchorX = GameCanvas.cursorX;
				GameSettings.anchorY = GameCanvas.cursorY;
				if (pendingState == -1) {
					lastMenuId = 0;
				} else {
					lastMenuId = pendingState;
				}
				pendingState = -1;
				return;
			}
			// Move the anchor 21 pixels towards the cursor (8.8 fixed point)
			int dirX = 256 * dx / dist;
			int dirY = 256 * dy / dist;
			int stepX = 21 * dirX;
			int stepY = 21 * dirY;
			// If dx = 30, dy = 40 and isqrt gives 50, dirX = 153 and dirY = 204, so the anchor
			// moves by (3213 >> 8, 4284 >> 8) = (12, 16). Integer truncation makes each step
			// slightly shorter than 21.
			GameSettings.anchorX = GameSettings.anchorX + (stepX >> 8);
			GameSettings.anchorY = GameSettings.anchorY + (stepY >> 8);

			return;
		}
		// States 20 and 67 ignore the pointer entirely.
		if (gameState == 20 || gameState == 67) {
			return;
		}

		// area is set whenever hitTest finds an index, even when the cursor is already on it. Only
		// a real move records gameState in pendingState and sets lastMenuId to 1.
		int touched = GameSettings.touchTest(rect);
		if (GameSettings.dragging || touched != -1) {
			int index;
			if ((index = GameSettings.hitTest(rect)) != -1 &&
					((area = GameSettings.hitAreas[index])[1] != GameCanvas.cursorX || area[2] != GameCanvas.cursorY)) {
				GameCanvas.cursorX = area[1];
				GameCanvas.cursorY = area[2];
				pendingState = gameState;
				lastMenuId = 1;
			}
			// While dragging, the hover point is pushed to -10000 and the cursor snaps to the hit
			// area and anchor. With no hit, the cursor becomes (-1, -1).
			if (GameSettings.dragging) {
				GameSettings.hoverX = -10000;
				GameSettings.hoverY = -10000;
				if (area != null) {
					GameCanvas.cursorX = area[1];
					GameCanvas.cursorY = area[2];
					GameSettings.anchorX = GameCanvas.cursorX;
					GameSettings.anchorY = GameCanvas.cursorY;
				} else {
					GameCanvas.cursorX = -1;
					GameCanvas.cursorY = -1;
				}
				if (gameState == 0) {
					GameSettings.drawOverlay(currentGraphics, true, true);
				}
			}
		}
	}

	/**
	 * A character not found in charTable gives 0, the same result as charTable[0].
	 */
	private static int indexOfChar(char c) {
		for (int i = 0; i < charTable.length; i++) {
			if (c == charTable[i]) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Returns true only when item 3 is chosen with select pressed. Every other call redraws the
	 * menu and returns false.
	 */
	private static boolean handleOptionsMenu(int menuId, int setup) {
		currentGraphics.setClip(0, 0, 320, 222);
		needsRedraw = true;

		// Mode 1 builds the menu. Items 0..2 use ids menuId+2..+4 and the fourth uses
		// menuId+10.
		if (setup == 1) {
			setMenu(3, 0, true);
			menuParams[2] = menuId + 0;
			menuParams[3] = menuId + 1;
			for (int slot = 0; slot < 3; slot++) {
				menuItemIds[slot] = menuId + 2 + slot;
			}
			menuItemIds[3] = menuId + 10;
			menuParams[5] = -1;
		}
		int selectedIndex = menuParams[0];
		// The setup call never applies a choice, so a select still held when the menu opens does
		// not toggle anything.
		if (setup != 1 && selectPressed) {

			if (screenState == 19) {
				currentGraphics.drawImage(backgroundImage, 0, 0, 20);
			}
			if (selectedIndex == 0) {
				// Turn musics on or off
				GloftMMN.soundEnabled = !GloftMMN.soundEnabled;
				System.out.println(" SOUND ENABLED  == " + GloftMMN.soundEnabled);
				if (GloftMMN.soundEnabled) {
					GloftMMN.playTrack(3);
				} else {
					GloftMMN.stopTrack();
				}
			} else if (selectedIndex == 1) {
				// Turn vibration off/on
				vibrateEnabled = (byte) ((vibrateEnabled + 1) % 2);
				if (vibrateEnabled == 1) {
					vibrate(500);
				}
				saveSettingValue(1);
			} else if (selectedIndex == 2) {
				// Cycle through the three saving modes
				rewardKind = (byte) ((rewardKind + 1) % 3);
				confirmPending = false;
				System.out.println(" m_bSavingMode =" + rewardKind);
				saveSettingValue(2);
			} else if (selectedIndex == 3) {
				// Leave the options menu
				return true;
			}
		}
		// Text id menuId + 5 is shown for an enabled option and menuId + 6 for a disabled one.
		int labelOffset = 6;
		if (GloftMMN.soundEnabled)
			labelOffset = 5;
		menuLabels[0] = (new StringBuffer()).append(": ").append(GloftMMN.formatLabel(menuId + labelOffset)).toString();

		labelOffset = 6;
		if (vibrateEnabled == 1)
			labelOffset = 5;
		menuLabels[1] = (new StringBuffer()).append(": ").append(GloftMMN.formatLabel(menuId + labelOffset)).toString();

		// rewardKind 0, 1 and 2 select text ids menuId + 7, + 8 and + 9.
		menuLabels[2] = (new StringBuffer()).append(": ").append(
				GloftMMN.formatLabel((menuId + 8) - 1 + rewardKind)).toString();
		if (setup == 1 || needsRedraw) {
			if (backgroundImage != null)
				currentGraphics.drawImage(backgroundImage, 160, 111, 3);
		}
		updateSelection(false);
		drawMenu(currentGraphics, false, false);
		return false;
	}

	static byte[] equipSlots;
	static byte rewardKind;
	static byte vibrateEnabled;

	static int screenState;

	static byte[] inputBuffer;
	static int inputLength;
	static long rangeValue;
	static long rangeCode;
	static byte[] outputBuffer;
	static int inputPos;

	/**
	 * Past the end of the input it returns 255 rather than failing, so the decoder can keep
	 * shifting in bytes.
	 */
	private static int readInputByte() {
		if (inputPos == inputLength)
			return 255;
		else
			return inputBuffer[inputPos++] & 255;
	}

	/**
	 * The range starts at its full 32-bit width, and the code is filled with the first five input
	 * bytes.
	 */
	private static void initRangeDecoder(byte[] data, int dataLen) {
		inputBuffer = data;
		inputLength = dataLen;
		inputPos = 0;
		rangeCode = 0L;
		rangeValue = 0xffffffffL;
		for (int i = 0; i < 5; i++)
			rangeCode = (rangeCode << 8) | readInputByte();
	}

	/**
	 * Probabilities are 11-bit (2048 means certainty) and start at 1024, an even chance. Decoding
	 * a 0 raises the probability by 1/32 of its gap to 2048, and decoding a 1 lowers it by 1/32 of
	 * itself.
	 */
	private static int decodeBit(int probIndex) {
		long bound = (rangeValue >> 11) * probs[probIndex];
		if (rangeCode < bound) {
			rangeValue = bound;
			int delta = (1 << 11) - probs[probIndex];
			probs[probIndex] += delta >> 5;
			// Keeping the range at 2^24 or more keeps enough precision for the next bound.
			if (rangeValue < (1 << 24)) {
				rangeCode = (rangeCode << 8) | readInputByte();
				rangeValue <<= 8;
			}
			return 0;
		} else {
			rangeValue -= bound;
			rangeCode -= bound;
			probs[probIndex] -= probs[probIndex] >> 5;
			if (rangeValue < (1 << 24)) {
				rangeCode = (rangeCode << 8) | readInputByte();
				rangeValue <<= 8;
			}
			return 1;
		}
	}

	/**
	 * Each table has three 256-entry trees. The plain tree is at +0, and the trees for a match bit
	 * of 0 and 1 are at +256 and +512. While decoded bits agree with the match byte the matched
	 * trees are used; after the first mismatch the rest is read from the plain tree. The result is
	 * 256..511, and callers mask it to a byte.
	 */
	private static int decodeMatchedByte(int probIndex, byte matchByte) {
		int matchBit;
		int bit;
		int slot = 1;
		do {
			matchBit = (matchByte >> 7) & 1;
			matchByte <<= 1;
			bit = decodeBit(probIndex + ((1 + matchBit) << 8) + slot);
			slot = (slot << 1) | bit;
		} while (matchBit == bit && slot < 256);
		while (slot < 256)
			slot = (slot << 1) | decodeBit(probIndex + slot);
		return slot;
	}

	/**
	 * Reads eight bits MSB first down a 256-node tree, returning 256..511.
	 */
	private static int decodeLiteralTree(int probIndex) {
		int slot = 1;
		do {
			slot = (slot << 1) | decodeBit(probIndex + slot);
		} while (slot < 256);
		return slot;
	}

	/**
	 * Reads numBits bits MSB first. The leading 1 is removed at the end, so 3 bits give 0..7.
	 */
	private static int decodeBitTree(int probIndex, int numBits) {
		int model = 1;
		for (int i = numBits; i > 0; i--)
			model = (model << 1) + decodeBit(probIndex + model);
		return model - (1 << numBits);
	}

	/**
	 * The first choice bit picks 0..7 from the low tree for this posState. The second picks 8..15
	 * from the mid tree. Otherwise it reads 16..271 from the shared 8-bit high tree.
	 */
	private static int decodeLength(int probIndex, int posState) {
		if (decodeBit(probIndex + 0) == 0)
			return decodeBitTree(probIndex + 2 + (posState << 3), 3);
		if (decodeBit(probIndex + 1) == 0)
			return 8 + decodeBitTree(probIndex + 130 + (posState << 3), 3);
		return 16 + decodeBitTree(probIndex + 258, 8);
	}

	/**
	 * Same tree walk as decodeBitTree, but each bit is placed from the least significant end.
	 */
	private static int decodeReverseBitTree(int probIndex, int numBits) {
		int model = 1;
		int value = 0;
		for (int i = 0; i < numBits; i++) {
			int bit = decodeBit(probIndex + model);
			model = (model << 1) + bit;
			value |= bit << i;
		}
		return value;
	}

	/**
	 * These bits carry a fixed even chance: the range is halved for each bit and no probability is
	 * updated.
	 */
	private static int decodeDirectBits(int numBits) {
		int value = 0;
		long range = rangeValue;
		long code = rangeCode;
		for (int i = numBits; i > 0; i--) {
			range >>= 1;
			value <<= 1;
			if (code >= range) {
				code -= range;
				value |= 1;
			}
			if (range < (1 << 24)) {
				range <<= 8;
				code = (code << 8) | readInputByte();
			}
		}
		rangeValue = range;
		rangeCode = code;
		return value;
	}

	/**
	 * Adaptive bit probabilities. They are allocated only for the length of one decompress call.
	 */
	private static short[] probs;

	/**
	 * The table starts with fixed models at offsets 0..1845, followed by one 768-entry literal
	 * table per context. state runs 0..11 and records the recent mix of literals, matches and
	 * repeats. rep0..rep3 hold the last four match distances, counted from 1.
	 */
	private static void decodeLzma(int probsSize, int numLc, int numLp,
								   int numPb, byte[] input, int outSize) {
		int numProbs = 1846 + (768 << (numLc + numLp));
		short[] probs = GameCanvas.probs;
		int state = 0;
		int prevByte = 0;
		int posState;
		int outPos = 0;
		boolean prevIsMatch = false;
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int len = 0;
		int posMask = (1 << numPb) - 1;
		int literalPosMask = (1 << numLp) - 1;
		// probsSize is measured in bytes. If it is too small, nothing is decoded and outputBuffer
		// keeps its zeroes.
		if (probsSize < numProbs * 2) {
			return;
		}
		for (int i = 0; i < numProbs; i++)
			probs[i] = 1 << 10;
		initRangeDecoder(input, input.length);
		while (outPos < outSize) {
			posState = outPos & posMask;
			if (decodeBit(0 + (state << 4) + posState) == 0) {
				// With lc = 3, lp = 0 and prevByte 0xE0, the context is 224 >> 5 = 7, giving table
				// 1846 + 768 * 7 = 7222.
				int probIndex = 1846
						+ 768 * (((outPos & literalPosMask) << numLc) + ((prevByte & 255) >> (8 - numLc)));
				// After a literal, states 0..3 go to 0, 4..9 drop by 3 and 10..11 drop by 6.
				if (state < 4)
					state = 0;
				else if (state < 10)
					state -= 3;
				else
					state -= 6;
				// The first literal after any match is decoded against the byte at distance rep0.
				if (prevIsMatch) {
					byte matchByte = outputBuffer[(outPos - rep0)];
					prevByte = decodeMatchedByte(probIndex, matchByte) & 255;
					prevIsMatch = false;
				} else {
					prevByte = decodeLiteralTree(probIndex) & 255;
				}
				outputBuffer[outPos++] = (byte) prevByte;
				continue;
			}
			prevIsMatch = true;
			// Repeat match. A 0 at 204 reuses rep0, and a further 0 at 240 means a single repeated
			// byte with no length. Otherwise rep1, rep2 or rep3 moves to the front, shifting the
			// ones before it down.
			if (decodeBit(192 + state) == 1) {
				if (decodeBit(204 + state) == 0) {
					if (decodeBit(240 + (state << 4) + posState) == 0) {
						state = state < 7 ? 9 : 11;
						prevByte = outputBuffer[(outPos - rep0)] & 255;
						outputBuffer[outPos++] = (byte) prevByte;
						continue;
					}
				} else {
					int distance;
					if (decodeBit(216 + state) == 0) {
						distance = rep1;
					} else {
						if (decodeBit(228 + state) == 0)
							distance = rep2;
						else {
							distance = rep3;
							rep3 = rep2;
						}
						rep2 = rep1;
					}
					rep1 = rep0;
					rep0 = distance;
				}
				len = decodeLength(1332, posState);
				state = state < 7 ? 8 : 11;
			} else {
				// New match. Distances shift down, and the length comes from the table at 818.
				rep3 = rep2;
				rep2 = rep1;
				rep1 = rep0;
				state = state < 7 ? 7 : 10;
				len = decodeLength(818, posState);
				// The distance slot tree is chosen by min(len, 3). For posSlot 9, three extra bits
				// are read from offset 702 above base 24, giving 24..31, and rep0++ then makes it
				// 25..32.
				int posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6);
				int distanceBase = 0;
				if (posSlot >= 4) {
					int numDirectBits = (posSlot >> 1) - 1;
					distanceBase = ((2 | (posSlot & 1)) << numDirectBits);
					if (posSlot < 14) {
						rep0 = distanceBase
								+ decodeReverseBitTree(688 + distanceBase
								- posSlot - 1, numDirectBits);
					} else {
						rep0 = distanceBase + (decodeDirectBits(numDirectBits - 4) << 4)
								+ decodeReverseBitTree(802, 4);
					}
				} else
					rep0 = posSlot;
				rep0++;
			}
			// Lengths run 2..273. The copy stops early at outSize even if the match is longer.
			len += 2;
			do {
				prevByte = outputBuffer[(outPos - rep0)] & 255;
				outputBuffer[outPos++] = (byte) prevByte;
			} while (--len > 0 && outPos < outSize);
		}
	}

	/**
	 * Header layout: byte 0 packs lc, lp and pb; bytes 5..8 hold the output size as little-endian;
	 * bytes 1..4 and 9..12 are not read here.
	 */
	public static byte[] decompress(byte[] data) {
		// first 13 bytes are the encoder properties
		byte[] props = new byte[13];
		byte[] compressedData = new byte[data.length - 13];
		System.arraycopy(data, 0, props, 0, 13);
		System.arraycopy(data, 13, compressedData, 0, compressedData.length);

		int[] propList = new int[5];
		for (int i = 0; i < 5; i++)
			propList[i] = props[i] & 0xFF;

		int outputSize = 0;
		for (int i = 0; i < 4; i++) {
			outputSize += (props[i + 5] & 0xFF) << (i * 8);
		}

		int properties = propList[0];
		int numPb = 0;

		// The properties byte equals (pb * 5 + lp) * 9 + lc. For 93, this gives pb = 2, lp = 0 and
		// lc = 3, so 1846 + (768 << 3) = 7990 probabilities.
		while (properties >= (9 * 5)) {
			numPb++;
			properties -= (9 * 5);
		}
		int numLp = 0;
		while (properties >= 9) {
			numLp++;
			properties -= 9;
		}
		int numLc = properties;
		int numProbs = 1846 + (768 << (numLc + numLp));
		outputBuffer = new byte[outputSize];
		probs = new short[numProbs];
		decodeLzma(numProbs * 2, numLc, numLp, numPb,
				compressedData, outputSize);
		// Only outputBuffer stays referenced after the call. It is also the array returned.
		probs = null;
		inputBuffer = null;
		System.gc();
		return outputBuffer;

	}

}
