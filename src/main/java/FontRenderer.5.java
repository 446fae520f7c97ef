/*
 * Holds shared static state for four jobs: reloading the hero after a style or colour choice,
 * panning the view toward a cursor node, running a three-option settings menu, and decoding
 * LZMA-compressed data. decompress parses the header and allocates outputData and probabilities,
 * then decodeLzma primes the range decoder and drives decodeBit through the tree helpers. The
 * decoder's range, code and input position live in static fields, so only one decode can run at a
 * time. The menu and cursor code share battleState, screenState and menuState with the rest of the
 * game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer extends Canvas implements Runnable {

	/**
	 * A choice of 0 only refreshes menuState and reloads. Otherwise choice-1 is the index used.
	 * When battleState is 62..64 it goes to stats[4]; otherwise menuState[2] picks the first slot
	 * (stats 6/7) or the second (8/9). The saved values are written back after load, so the hero
	 * keeps its old style and colour stats and only menuState[11..14] carries the new ones.
	 */
	private static void reloadHero(int choice) {
		Hero hero = entities[0];
		int heroKind = hero.stats[0];
		// This evaluates to heroKind, the slot reset so load reloads the type.
		int bodyType = (0x7 + heroKind * 2 - 7) / 2;
		int savedFirstStyle = hero.stats[6];
		int savedSecondStyle = hero.stats[8];
		int savedFirstColor = hero.stats[7] & 0xff;
		int savedSecondColor = hero.stats[9] & 0xff;

		if (choice > 0) {
			if (battleState >= 62 && battleState <= 64) {
				hero.stats[4] = choice - 1;
			} else {
				boolean firstSlot = 0 == menuState[2];
				if (firstSlot) {
					if (battleState == 42) {
						hero.stats[7] = menuState[10];
					} else {
						// When findMaxSkill returns -1 the current colour is kept and only the
						// style index changes.
						int color = Hero.findMaxSkill(choice - 1, -1);
						if (color != -1) {
							hero.stats[7] = color;
						}
					}
					hero.stats[6] = choice - 1;
				} else {
					if (battleState == 42) {
						hero.stats[9] = menuState[10];
					} else {
						int color = Hero.findMaxSkill(-1, choice - 1);
						if (color != -1) {
							hero.stats[9] = color;
						}
					}
					hero.stats[8] = choice - 1;
				}
			}
		}
		// Stores the second slot first (11, 12), then the first slot (13, 14), each colour masked
		// to 0..255.
		menuState[11] = hero.stats[8];
		menuState[12] = hero.stats[9] & 0xff;
		menuState[13] = hero.stats[6];
		menuState[14] = hero.stats[7] & 0xff;

		Hero.loadedTypes[bodyType] = 0;

		// Frees slot 0 and drops every layerGrid image before System.gc(), so memory is released
		// before load allocates again.
		GameLogic.release(0);
		for (int row = 0; row < layerGrid.length; row++) {
			if (layerGrid[row] != null) {
				for (int col = 0; col < layerGrid[row].length; col++) {
					if (layerGrid[row][col] != null
							&& layerGrid[row][col].images != null) {
						layerGrid[row][col].images = null;
					}
				}
			}
		}
		System.gc();
		// For example heroKind 3 loads type 13 while bodyType is 3.
		hero.load(0x7 + heroKind * 2, 0, true);
		hero.stats[6] = savedFirstStyle;
		hero.stats[8] = savedSecondStyle;
		hero.stats[7] = savedFirstColor;
		hero.stats[9] = savedSecondColor;
	}

	/**
	 * With screenState not 18 and battleState 1, each call pans the view up to 22 pixels toward
	 * (cursorX, cursorY). In that mode, except for battleState 20 and 67, it looks for a target
	 * and node at the hero's screen position and may retarget the cursor.
	 */
	private static void updateCursor(Hero hero) {
		int[] screenPos = new int[2];
		GameLogic.toScreen(hero.position[0], hero.position[1], screenPos);

		short[] node = null;
		if (screenState != 18 && battleState == 1) {
			int diffX = (cursorX - GameLogic.viewX);
			int diffY = (cursorY - GameLogic.viewY);
			// Any distance under 22, including 0, snaps and returns, so the divisions below never
			// see zero.
			int distance = GloftMMN.sqrt((long) (diffX * diffX + diffY * diffY));
			if (distance < 22) {
				GameLogic.viewX = cursorX;
				GameLogic.viewY = cursorY;
				// lastSetting takes the saved cursorKey, or 0 when none was saved, and cursorKey
				// is cleared to -1.
				if (cursorKey == -1) {
					lastSetting = 0;
				} else {
					lastSetting = cursorKey;
				}
				cursorKey = -1;
				return;
			}
			// move the view 22 pixels towards the cursor (8.8 fixed point)
			int stepX = ((diffX << 8) / distance);
			int stepY = ((diffY << 8) / distance);
			stepX *= 22;
			stepY *= 22;
			GameLogic.viewX += stepX >> 8;
			GameLogic.viewY += stepY >> 8;
		} else {
			if (battleState != 20 && battleState != 67) {
				int target = GameLogic.findTarget(screenPos);
				// Continues when a selection is active or a target was found.
				if (!(!GameLogic.hasSelection && target == -1)) {
					int nodeIndex;
					if ((nodeIndex = GameLogic.findNode(screenPos)) != -1) {
						node = GameLogic.nodes[nodeIndex];
						// Only a move to a different node records battleState in cursorKey and
						// sets lastSetting to 1.
						if (node[1] != cursorX || node[2] != cursorY) {
							cursorX = node[1];
							cursorY = node[2];
							cursorKey = battleState;
							lastSetting = 1;
						}
					}
					if (GameLogic.hasSelection) {
						GameLogic.pointerX = -10000;
						GameLogic.pointerY = -10000;
						if (node != null) {
							cursorX = node[1];
							cursorY = node[2];
							GameLogic.viewX = cursorX;
							GameLogic.viewY = cursorY;
						} else {
							// -1 in both coordinates marks that no node is under the hero.
							cursorY = -1;
							cursorX = -1;
						}
						if (battleState == 0) {
							GameLogic.draw(graphics, true, true);
						}
					}
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Call once with setup 1 to build the menu, then each frame with other values. When
	 * actionPressed is set, indices[0] picks the item: 0 toggles sound, 1 toggles vibration, 2
	 * cycles difficulty, and 3 returns true to leave. Every other call returns false.
	 */
	private static boolean runMenu(int textBase, int setup) {
		graphics.setClip(0, 0, 320, 240);
		needsRedraw = true;

		if (setup == 1) {
			buildMenu(3, 0, true);
			indices[2] = textBase + 0;
			indices[3] = textBase + 1;
			// Item ids are textBase+2..+4, and the exit item is textBase+10.
			for (int i = 0; i < 3; i++) {
				menuIds[i] = textBase + i + 2;
			}
			menuIds[3] = textBase + 10;
			indices[5] = -1;
		}

		int selected = indices[0];

		if (setup != 1 && actionPressed) {
			if (screenState == 19) {
				graphics.drawImage(background, 0, 0, 20);
			}
			if (selected == 0) {
				GloftMMN.soundEnabled = !GloftMMN.soundEnabled;

				if (GloftMMN.soundEnabled) {
					if (textBase == 28) {
						GloftMMN.playSound(5);
					}
					if (textBase == 889) {
						GloftMMN.playSound(2);
					}
				} else {
					GloftMMN.stopSound();
				}

			} else if (selected == 1) {
				// Toggles between 0 and 1, vibrating for 1000 ms as feedback when it turns on.
				vibrationSetting = (byte) ((vibrationSetting + 1) % 2);
				if (vibrationSetting == 1) {
					vibrate(1000);
				}
			} else if (selected == 2) {
				// Cycles 0, 1, 2, 0 and clears bonusPending.
				difficulty = (byte) ((difficulty + 1) % 3);
				bonusPending = false;
			} else if (selected == 3) {
				return true;
			}
		}

		//update string value - depend on user selection
		//1. sound on/off
		menuLabels[0] = ": " + GloftMMN.getString(6 + textBase + (GloftMMN.soundEnabled ? -1 : 0));
		// On picks textBase+5 and off picks textBase+6. With textBase 28 that is strings 33/34,
		// and difficulty uses 35..37.
		menuLabels[1] = ": " + GloftMMN.getString(6 + textBase + (vibrationSetting == 1 ? -1 : 0));
		//3. difficulty
		menuLabels[2] = ": " + GloftMMN.getString(7 + textBase + difficulty);

		// needsRedraw is set at the top, so the background is drawn centred (anchor 3) whenever it
		// exists.
		if ((setup == 1 || needsRedraw) && background != null) {

			graphics.drawImage(background,  160, 120, 3);	
		}
		updateMenuState(false);
		drawMenu(graphics, false, false);

		return false;
	}

	/**
	 * Past the end it returns 0xff instead of failing, so the decoder can normalise beyond the
	 * last byte.
	 */
	private static int readInputByte() {
		if (inputPos == inputLength) {
			return 0xff;
		}
		return inputBuffer[inputPos++] & 0xff;
	}

	/**
	 * Must run before any decodeBit call, since it resets all shared decoder state.
	 */
	private static void initRangeDecoder(byte[] input, int length) {
		inputBuffer = input;
		inputLength = length;
		inputPos = 0;
		code = 0;
		// codeRange starts at full 32 bits, and the first five bytes prime the code value.
		codeRange = 4294967295L;
		for (int i = 0; i < 5; i++) {
			code = code << 8 | readInputByte();
		}
	}

	/**
	 * probabilities[index] is an 11-bit chance of a 0 bit (out of 2048). Example: p 1024 splits
	 * the range in half. On 0 the range shrinks to bound and p moves 1/32 toward 2048; on 1 both
	 * values drop by bound and p moves 1/32 toward 0. The range is shifted back up once it falls
	 * below 2^24.
	 */
	private static int decodeBit(int index) {
		long bound = (codeRange >> 11) * probabilities[index];
		if (code < bound) {
			codeRange = bound;
			probabilities[index] += 2048 - probabilities[index] >> 5;
			if (codeRange < 16777216L) {
				code = code << 8 | readInputByte();
				codeRange <<= 8;
			}
			return 0;
		}
		codeRange -= bound;
		code -= bound;
		probabilities[index] -= probabilities[index] >> 5;
		if (codeRange < 16777216L) {
			code = code << 8 | readInputByte();
			codeRange <<= 8;
		}
		return 1;
	}

	/**
	 * Matched literal: while decoded bits agree with the byte at distance rep0, probabilities at
	 * offset 0x100 or 0x200 (by the match bit) are used. After the first mismatch it continues as
	 * a plain tree. The result is 256..511, and the caller masks it with 255.
	 */
	private static int decodeLiteral(int base, byte matchByte) {
		int symbol = 1;
		do {
			int matchBit = matchByte >> 7 & 0x1;
			matchByte <<= 1;
			int bit = decodeBit(base + (1 + matchBit << 8) + symbol);
			symbol = symbol << 1 | bit;
			if (matchBit != bit) {
				while (symbol < 256) {
					symbol = symbol << 1 | decodeBit(base + symbol);
				}
				break;
			}
		}
		while (symbol < 256);
		return symbol;
	}

	/**
	 * Eight-bit tree, MSB first: symbol starts at 1 and ends at 256..511.
	 */
	private static int decodeByte(int base) {
		int symbol = 1;
		while (symbol < 256) {
			symbol = symbol << 1 | decodeBit(base + symbol);
		}
		return symbol;
	}

	/**
	 * Example with numBits 3: symbol ends at 8..15 and the result is 0..7.
	 */
	private static int decodeBits(int base, int numBits) {
		int symbol = 1;
		for (int i = numBits; i > 0; i--) {
			symbol = (symbol << 1) + decodeBit(base + symbol);
		}
		return symbol - (1 << numBits);
	}

	/**
	 * Lengths 0..7 use the low tree for this posState, 8..15 the mid tree (base+130), and 16..271
	 * the 8-bit high tree. The caller adds 2, giving lengths 2..273.
	 */
	private static int decodeLength(int base, int posState) {
		if (decodeBit(base + 0) == 0) {
			return decodeBits(base + 2 + (posState << 3), 3);
		}
		if (decodeBit(base + 1) == 0) {
			return 8 + decodeBits(base + 130 + (posState << 3), 3);
		}
		return 16 + decodeBits(base + 258, 8);
	}

	/**
	 * Like decodeBits, but the first decoded bit is the least significant.
	 */
	private static int decodeReverseBits(int base, int numBits) {
		int index = 1;
		int result = 0;
		for (int i = 0; i < numBits; i++) {
			int bit = decodeBit(base + index);
			index = (index << 1) + bit;
			result |= bit << i;
		}
		return result;
	}

	/**
	 * Bits with a fixed one-half probability: each halves the range and compares without touching
	 * the probability table.
	 */
	private static int decodeDirectBits(int numBits) {
		long range = codeRange;
		long value = code;
		int result = 0;
		for (int i = numBits; i > 0; i--) {
			range >>= 1;
			result <<= 1;
			if (value >= range) {
				value -= range;
				result |= 1;
			}
			if (range < 16777216L) {
				range <<= 8;
				value = value << 8 | readInputByte();
			}
		}
		codeRange = range;
		code = value;
		return result;
	}

	/**
	 * Probability offsets: 0 is-match (state*16+posState), 192/204/216/228 rep choices, 240
	 * short-rep, 432 distance slots, 688 and 802 distance bits, 818 match lengths, 1332 rep
	 * lengths, 1846 literals. state stays in 0..11.
	 */
	private static void decodeLzma(int probSize, int lc, int lp, int pb, byte[] input, int outSize) {
		int numProbs = 1846 + (768 << lc + lp);
		short[] probabilities = FontRenderer.probabilities;
		int state = 0;
		int prevByte = 0;
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		boolean afterMatch = false;
		int posMask = (1 << pb) - 1;
		int literalPosMask = (1 << lp) - 1;
		int outPos = 0;
		// If the probability table is too small, nothing is decoded and outputData stays
		// zero-filled.
		if (probSize < numProbs * 2) {
			return;
		}
		for (int i = 0; i < numProbs; i++) {
			probabilities[i] = 1024;
		}
		initRangeDecoder(input, input.length);
		while (outPos < outSize) {
			int posState = outPos & posMask;
			if (decodeBit(0 + (state << 4) + posState) == 0) {
				// Example with lc 3, lp 0: prevByte 0xE5 gives context 7 and base 1846+768*7 =
				// 7222.
				int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 255) >> 8 - lc));
				if (state < 4) {
					state = 0;
				} else if (state < 10) {
					state -= 3;
				} else {
					state -= 6;
				}
				// After a match, the byte at rep0 guides the next literal.
				if (afterMatch) {
					prevByte = (decodeLiteral(literalBase, outputData[outPos - rep0]) & 255);
					afterMatch = false;
				} else {
					prevByte = (decodeByte(literalBase) & 255);
				}
				outputData[outPos++] = (byte) prevByte;
			} else {
				afterMatch = true;
				int len;
				if (decodeBit(192 + state) == 1) {
					if (decodeBit(204 + state) == 0) {
						// Short rep: copies one byte from rep0 without reading a length.
						if (decodeBit(240 + (state << 4) + posState) == 0) {
							state = state < 7 ? 9 : 11;
							prevByte = outputData[outPos - rep0] & 255;
							outputData[outPos++] = (byte) prevByte;
							continue;
						}
					} else {
						// Rotates the rep history so the chosen distance becomes rep0 and the
						// others shift down.
						int distance;
						if (decodeBit(216 + state) == 0) {
							distance = rep1;
						} else {
							if (decodeBit(228 + state) == 0) {
								distance = rep2;
							} else {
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
					rep3 = rep2;
					rep2 = rep1;
					rep1 = rep0;
					state = state < 7 ? 7 : 10;
					len = decodeLength(818, posState);
					int lenState = len < 4 ? len : 3;
					// lenState is min(len, 3), so short lengths get their own slot trees.
					int posSlot = decodeBits(432 + (lenState << 6), 6);
					if (posSlot >= 4) {
						// Example posSlot 9: 3 extra bits, base (2|1)<<3 = 24, reverse tree at 702
						// adds 0..7.
						int numDirectBits = (posSlot >> 1) - 1;
						int distance = (2 | posSlot & 1) << numDirectBits;
						if (posSlot < 14) {
							distance += decodeReverseBits(688 + distance - posSlot - 1,
									numDirectBits);
						} else {
							// From slot 14 up, the middle bits are direct and the low 4 come from
							// the tree at 802.
							distance += decodeDirectBits(numDirectBits - 4) << 4;
							distance += decodeReverseBits(802, 4);
						}
						rep0 = distance;
					} else {
						rep0 = posSlot;
					}
					// rep0 holds distance+1, so outputData[outPos - rep0] reads an earlier byte.
					rep0++;
				}
				len += 2;
				// Copies len+2 bytes but stops at outSize.
				do {
					prevByte = outputData[outPos - rep0] & 255;
					outputData[outPos++] = (byte) prevByte;
				}
				while (--len > 0 && outPos < outSize);
			}
		}
	}

	// 13-byte header: properties byte at 0, little-endian output size at 5..8
	public static byte[] decompress(byte[] data) {
		// Only the first header byte is used as properties, and only bytes 5..8 of the size are
		// read.
		byte[] header = new byte[13];
		byte[] body = new byte[data.length - 13];
		System.arraycopy(data, 0, header, 0, 13);
		System.arraycopy(data, 13, body, 0, body.length);
		int[] props = new int[5];
		for (int i = 0; i < 5; i++) {
			props[i] = header[i] & 0xff;
		}
		int outSize = 0;
		for (int i = 0; i < 4; i++) {
			outSize += (header[i + 5] & 0xff) << (i << 3);
		}
		// Properties byte = (pb*5+lp)*9+lc. Example: 93 gives pb 2, lp 0, lc 3, so 7990
		// probabilities.
		int remainder = props[0];
		int pb = 0;
		for (; remainder >= 45; remainder -= 45) {
			pb++;
		}
		int lp = 0;
		for (; remainder >= 9; remainder -= 9) {
			lp++;
		}
		int lc = remainder;
		int numProbs = 1846 + (768 << lc + lp);
		outputData = new byte[outSize];
		probabilities = new short[numProbs];
		// Passing numProbs*2 keeps decodeLzma's size check from rejecting this table.
		decodeLzma(numProbs * 2, lc, lp, pb, body, outSize);
		// The result stays in outputData, and the next call replaces it.
		probabilities = null;
		inputBuffer = null;
		System.gc();
		return outputData;
	}

	static int tappedKey;
	static byte[] resourceBytes;
	static int[] valueTable;
	static byte[] byteTable;

	static boolean needsRedraw;

	static SpriteSheet[][] layerGrid;

	static int cursorX;
	static int cursorY;
	/**
	 * -1 means no saved key; otherwise it holds the battleState from the last cursor retarget.
	 */
	static byte cursorKey;
	static byte lastSetting;

	static Image background;

	static byte vibrationSetting;
	static boolean actionPressed;

	static byte difficulty;
	static boolean bonusPending;

	static Graphics graphics;

	static int[] menuIds;
	static String[] menuLabels;

	static int[] indices;

	static Hero[] entities;

	static byte battleState;

	static int screenState;

	/**
	 * Slots 11..14 hold the chosen styles and colours written by reloadHero.
	 */
	static int[] menuState;
	static byte[] inputBuffer;
	static int inputLength;
	/**
	 * 32-bit unsigned range kept in a long so shifts and comparisons stay non-negative.
	 */
	static long codeRange;
	static long code;
	static byte[] outputData;
	static int inputPos;

	/**
	 * Allocated only while decompress runs and set to null afterwards.
	 */
	private static short[] probabilities;
}
