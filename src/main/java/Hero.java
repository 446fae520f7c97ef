/*
 * Keeps one game character's per-hero data (a byte state record, an int stats array, a fixed-point
 * tile position and frame sets built from part sprites) and a static event layer shared by all
 * heroes. Stat changes go through addStat, which clamps the value and calls applyEvent.
 * applyEvent, updateDialog, checkEvents and updateTimers then queue text with showMessage and
 * change world status bytes through setFlag. drawMessage pages the message queue, and updateScene
 * turns a non-empty queue or a pending scene into the next canvas mode. loadStatTable must
 * run before any hero is built, because statCount sizes stats. loadRules must run before
 * checkRule, and loadTables before tickTriggers or readNode.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero {

	/**
	 * Indices into stats; the stats array has statCount entries read from resource "/3", so each
	 * index used must be below that count.
	 */
	public static final int STAT_ID = 32;
	public static final int STAT_NAME = 1;
	public static final int STAT_MONEY = 22;
	public static final int STAT_STATE = 33;
	public static final int STAT_VIGOR = 29;
	public static final int STAT_CAREFUL = 26;
	public static final int STAT_ACT_AT = 27;
	public static final int STAT_PV_AT = 28;
	public static final int STAT_HEALTH = 14;
	public static final int STAT_HYGIENE = 18;
	public static final int STAT_MOUSE = 23;
	public static final int STAT_SPELL = 24;
	public static final int STAT_FIRST = 25;

	/**
	 * Highest priority raised through setPriority, or -1 when none is raised; shared by every
	 * hero.
	 */
	public static int currentPriority = -1;
	/**
	 * moveBy adds this to the action of the actor in slot 0; applyStatModifiers sets it to 4 while
	 * stat 15 of hero 0 is at least 50 and to 0 otherwise.
	 */
	public static int runOffset = 0;
	/**
	 * Fixed point with 8 fractional bits: position >> 8 gives the tile column and row that index
	 * collisionMap.
	 */
	public int[] position;

	/** The talk target whose effect (HUD actor 17) is shown above it; null when none. */
	public static Hero effectHero;
	/**
	 * 21-byte record addressed by the STATE_ constants; byte 19 has no constant but is read by
	 * isActive.
	 */
	public byte[] state;
	public int[] stats;
	public byte[] spawnPoint;
	/**
	 * One counter per sprite index: loadFrames fills frame set animFrames[spriteIndex] for a hero
	 * and then increments it, so heroes sharing a sprite each get their own set.
	 */
	public static byte[] animFrames;
	/**
	 * Created lazily in draw when the hero's type entry names an icon animation, and dropped when
	 * it names none.
	 */
	public Actor bodySprite;
	public Actor overlaySprite;
	public static final int STATE_SPRITE = 0;
	public static final int STATE_TYPE = 2;
	public static final int STATE_FLAGS = 3;
	public static final int STATE_LAST_STATE = 4;
	public static final int STATE_ACTOR_SLOT = 5;
	public static final int STATE_HERO = 6;
	public static final int STATE_LAST_FACING = 7;
	public static final int STATE_FRAME_COUNTER = 8;
	public static final int STATE_FRAME_PAUSE = 9;
	public static final int STATE_FRAMES_LEFT = 10;
	public static final int STATE_ACTION = 11;
	public static final int STATE_LEADER = 12;
	public static final int STATE_PARENT = 13;
	public static final int STATE_GROUP = 14;
	public static final int STATE_ANIM = 15;
	public static final int STATE_PATH_NODE = 18;
	public static final int STATE_MODE = 20;
	/**
	 * While set, stepMove does nothing for this hero, and heroes that follow it as leader also
	 * wait.
	 */
	public boolean busy;

	/**
	 * Target point of the current path step; stepMove fills it from the next path node before each
	 * walkTo call.
	 */
	public int[] pathPoint;
	/**
	 * Records the current WorldScreen.currentScene and the hero's group byte (its marker) as its
	 * spawn point; isActive later compares spawnPoint[0] with the current scene, and the third
	 * byte stays 0.
	 */
	public final void recordSpawnPoint() {
		spawnPoint = new byte[3];
		spawnPoint[0] = WorldScreen.currentScene;
		spawnPoint[1] = state[STATE_GROUP];
	}

	/**
	 * True only when STATE_MODE is 1 and at least one holds: no spawn point is recorded, STAT_ID is
	 * not 127, the recorded scene equals the current one, or state byte 19 is 1.
	 */
	public final boolean isActive() {
		return state[STATE_MODE] == 1 && (spawnPoint == null || stats[STAT_ID] != 127
				|| spawnPoint[0] == WorldScreen.currentScene || state[19] == 1);
	}

	public byte[] skillIds;
	public byte[] itemIds;
	public byte[] rewardIds;

	/**
	 * Filled by loadStatTable: the count byte, the raw record bytes, and the start offset of each
	 * stat record.
	 */
	public static int statCount;
	public static byte[] statData;
	public static int[] statOffsets;
	/**
	 * Pixel bounds from the last body pass of draw; visible records whether they overlapped the
	 * play area.
	 */
	public int[] screenRect;

	/**
	 * Holds the old STAT_MONEY value for the applyEvent call in addStat.
	 */
	public static int prevValue = -1;

	public static int[] glyphWidths = new int[168];
	public static int lastTalker;
	public static byte talkCount;
	public static int talkerIndex;
	public static int listLimit;

	/**
	 * Bits 9 to 13 of a collisionMap cell (mask 0x3E00) hold the STATE_HERO number of the hero
	 * standing there. The old cell is cleared, the new position stored, and unless x is -255 the
	 * new cell is tagged. Example: STATE_HERO 3 at tile (4, 2) with mapWidth 20 sets cell 44 to
	 * include 3 << 9, that is 0x600.
	 */
	public final void moveTo(int x, int y) {
		// Clear old position
		int cell = (position[0] >> 8) + ((position[1] >> 8) * WorldScreen.xWidth);
		WorldScreen.tileMap[cell] &= ~0x3E00;

		position[0] = x;
		position[1] = y;

		// -255 takes the hero off the map, as stepMove does at the end of a path; no cell is
		// tagged then.
		if (x == -255) return;

		cell = (position[0] >> 8) + ((position[1] >> 8) * WorldScreen.xWidth);
		WorldScreen.tileMap[cell] &= ~0x3E00;
		// Add the new position
		WorldScreen.tileMap[cell] |= (state[STATE_HERO] & 0xFF) << 9;
	}

	public int[] moveDelta;
	public int[] moveInput;

	public static long lastMoveTime;
	/**
	 * Static and allocated only when hero 0 is built; an entry equal to 0 runs its
	 * handler in checkCooldowns, which reloads it, and -1 marks a stat with no timer.
	 */
	public static long[] cooldowns;

	public byte[] choiceCounts;
	public boolean visible;
	public int rank;

	/**
	 * moved and lastPos let draw skip the isometric conversion when the hero has not moved since
	 * the last frame.
	 */
	public boolean moved;
	public int[] lastPos = new int[2];

	/**
	 * Runs in two passes per frame. With drawStatus false it places and draws the body, stores
	 * screenRect and sets visible; with drawStatus true it draws the markers above heroes that the
	 * body pass found visible, so the body pass must come first.
	 */
	public final void draw(Graphics g, boolean drawStatus) {
		int[] pos = { 0, 0 };
		Actor a = MainCanvas.actors[state[STATE_ACTOR_SLOT]];

		// A cached coordinate of 0 counts as not yet computed, so the conversion runs again;
		// scrolling also forces it because the screen position changes even if the hero stands
		// still.
		if (moved || lastPos[0] == 0 || lastPos[1] == 0 || WorldScreen.scrolling) {
			WorldScreen.worldToScreen(position[0], position[1], pos);
			lastPos = pos;
		} else {
			pos = lastPos;
		}
		moved = false;

		// WorldScreen.entryTable has a 1-byte header and 5 bytes per type; byte 4 names an icon
		// animation, or 0xFF for none. Example: type 2 gives entry 11, so the animation byte is
		// at 15.
		int entry = 1 + (state[STATE_TYPE] & 0xFF) * 5;
		int animIndex;

		if ((animIndex = WorldScreen.entryTable[entry + 4] & 0xFF) != 0xFF) {
			if (bodySprite == null) bodySprite = new Actor(MainCanvas.iconSprites[0], 0, -46, a);
			if (overlaySprite == null) overlaySprite = new Actor(MainCanvas.iconSprites[0], 0, 0, null);

			bodySprite.setAnim(animIndex);
			overlaySprite.setAnim(animIndex);
		} else {
			bodySprite = null;
		}

		// Actor coordinates are fixed point too, so pixel values are shifted left by 8; the body
		// is drawn 10 pixels below the converted point.
		a.x = (pos[0] + 0) << 8;
		a.y = (pos[1] + 10) << 8;

		if (!drawStatus) {
			// Bounds come back in fixed point and are shifted to pixels before the overlap test
			// against the play area that starts at y 10.
			screenRect = a.bounds();
			screenRect[0] >>= 8;
			screenRect[1] >>= 8;
			screenRect[2] >>= 8;
			screenRect[3] >>= 8;
			visible = false;
			if (WorldScreen.rectOverlaps(screenRect[0], screenRect[1], screenRect[2], screenRect[3], 0, 10, 176, 186)) {
				visible = true;

				// Heroes can share one sprite, so its set index is switched to this hero's
				// STATE_ANIM before drawing, picking the frame set loadFrames built for it.
				a.sprite.paletteIndex = state[STATE_ANIM];
				a.draw(g);
				WorldScreen.drawHero(g, this);

				// Draw cursor
				if (bodySprite != null && MainCanvas.mode == 0 && WorldScreen.nearestIndex == state[STATE_HERO]) {
					g.setClip(0, 10, 176, 176);

					// For icon actions below 33, the HUD actor in slot 18 is placed and drawn with
					// frame 4, and the overlay icon is drawn at its top-left corner; for higher
					// actions the body icon is drawn directly.
					if (bodySprite.anim < 33) {
						WorldScreen.placeEffect(a, a.mirror == 0);

						Actor effect = MainCanvas.hudActors[18];
						effect.setAnim(4);
						effect.frame = 1;
						effect.sprite.drawAllParts(g, 4, 1, effect.x >> 8, effect.y >> 8, effect.mirror, 0, 0);

						int[] b = effect.bounds();
						overlaySprite.x = b[0];
						overlaySprite.y = b[1];
						overlaySprite.draw(g);
						overlaySprite.advance();

						// Resetting the HUD action to -1 makes the status pass start its sequence
						// again from action 3.
						effect.anim = -1;
					} else {
						bodySprite.draw(g);
						bodySprite.advance();
					}
				}
			}
		} else {
			if (visible) {
				g.setClip(0, 10, 176, 176);
				// For the talk target showing an effect, the HUD actor in slot 18 steps through a
				// small sequence: from -1 it starts action 3; when action 3 reports isDone it
				// switches to 4. In both later cases action becomes 255, and the HUD actor in slot
				// 17 is then drawn at slot 18's top-left corner.
				if (this == effectHero) {
					Actor effect = MainCanvas.hudActors[18];
					int action = effect.anim;
					if (action == -1) {
						effect.setAnim(3);
					} else if (effect.isDone() && action == 3) {
						effect.setAnim(4);
						action = 255;
					} else {
						action = 255;
					}

					effect.draw(g);
					if (!effect.isDone()) effect.advance();

					if (action == 255) {
						int[] b = effect.bounds();
						Actor effectIcon = MainCanvas.hudActors[17];
						effectIcon.x = b[0];
						effectIcon.y = b[1];
						effectIcon.draw(g);

						if (!effectIcon.isDone()) effectIcon.advance();
					}
				} else {
						// Other heroes get a cursor; the three true flags are passed only when the
						// hero is the selected actor in mode 0.
						if (MainCanvas.mode == 0 && WorldScreen.selectedActor == state[STATE_HERO]) {
							WorldScreen.drawCursor(g, a, true, false, true, this);
						}
						else {
							WorldScreen.drawCursor(g, a, false, false, false, this);
						}
				}
			}
		}
	}

	/**
	 * Fills stats for a non-player hero from the row of WorldScreen.stateTable chosen by state.
	 * The table starts with a row count and rows * 2 bytes, then a column count and one stat id
	 * per column. stateOffset(state, 1) points at this row's encoded values. stats[0] is read from
	 * the row offset, so the column loop starts at 1.
	 */
	private void loadStats(int state) {
		int offset = WorldScreen.stateOffset(state, 0);

		stats[0] = WorldScreen.stateTable[offset + 1];
		int rows = WorldScreen.stateTable[0] & 0xFF;
		int cols = WorldScreen.stateTable[1 + rows * 2] & 0xFF;
		int i;
		int dataPos = WorldScreen.stateOffset(state, 1);
		for (i = 1; i < cols; ++i) {
			int statId = WorldScreen.stateTable[1 + rows * 2 + 1 + i] & 0xFF;
			int opCode = WorldScreen.stateTable[dataPos++] & 0xFF;
			// The low two bits of each code byte choose the encoding: 0 is one literal byte, 1 is
			// a low and high byte passed to randomInt with one added to the high byte, and 2 is a
			// list to pick from.
			int operation = opCode & 3;

			if (operation == 0) {
				stats[statId] = WorldScreen.stateTable[dataPos];
				dataPos++;
			} else if (operation == 1) {
				stats[statId] = GloftMMN.randomInt(WorldScreen.stateTable[dataPos],
						WorldScreen.stateTable[dataPos + 1] + 1);
				dataPos += 2;
			} else if (operation == 2) {
				// Pick one entry of the list
				int numEntries = (opCode & 0xFC) >> 2;
				int pick = GloftMMN.randomInt(0, numEntries);
				for (int j = numEntries; j > 0; j--) {
					if (pick == 0)
						stats[statId] = WorldScreen.stateTable[dataPos];
					dataPos++;
					pick--;
				}
			}
		}

		// idListOffset is a static cursor that pickIds advances, so these three calls read three
		// consecutive id lists in this order, and the reward list excludes the ids already chosen
		// as items.
		idListOffset = WorldScreen.stateOffset(state, -1);
		skillIds = pickIds(null);
		itemIds = pickIds(null);
		rewardIds = pickIds(itemIds);

		// STAT_NAME holds a text index that drawPanel and applyEvent show as the hero's name: 209
		// plus the state value when there is one, otherwise a random index from one of two ranges
		// chosen by stats[0].
		if ((offset = WorldScreen.stateKind(state)) >= 0) {
			stats[Hero.STAT_NAME] = 209 + offset;
		} else if (stats[0] == 0) {
			stats[Hero.STAT_NAME] = GloftMMN.randomInt(187, 192);
		} else {
			stats[Hero.STAT_NAME] = GloftMMN.randomInt(192, 197);
		}
	}

	/**
	 * heroNumber 0 builds the player hero from the stat table's default values and resets the shared
	 * cooldowns; any other hero number builds a hero from the stateTable row type. Exceptions
	 * are printed and swallowed, so a failure leaves the hero partly built.
	 */
	public Hero(int spriteId, int heroNumber, int type, boolean fromSave,
			boolean loadSprite) {
		try {
			screenRect = new int[4];
			this.choiceCounts = new byte[112];
			this.state = new byte[21];

			// -1 means no facing is saved; tickTriggers and restoreState only restore a facing
			// when this is not -1.
			state[STATE_LAST_FACING] = -1;

			this.stats = new int[statCount];
			this.moveDelta = new int[2];
			this.moveInput = new int[2];

			// Only fresh heroes get these defaults: -1 for no remembered type and no current path
			// node, and mode 1 so that isActive can return true.
			if (!fromSave) {
				state[STATE_LAST_STATE] = -1;
				state[STATE_HERO] = (byte) heroNumber;
				state[STATE_PATH_NODE] = -1;
				state[STATE_MODE] = 1;
			}

			if (heroNumber == 0) {
				// cooldowns is static, so building another hero with heroNumber 0 replaces every
				// running timer.
				cooldowns = new long[statCount];
				for (int i = 0; i < statCount; ++i)
					cooldowns[i] = -1;

				for (int i = 0; i < statCount; ++i) {
					// Field 4 of each stat record is its start value; STAT_MONEY is stored scaled
					// by 5, so a table value of 20 starts it at 100.
					stats[i] = readStat(i, 4);
					if (i == STAT_MONEY)
						stats[i] *= 5;
				}

				{
					// Starting periods for stats 14 to 17; stat 31 stays -1 here and gets no
					// handler run from these defaults.
					cooldowns[16] = 160;
					cooldowns[STAT_HEALTH] = 80;
					cooldowns[17] = 140;
					cooldowns[15] = 120;
				}

				if (this.slotData == null)
					this.slotData = new byte[40];

				// Marks all 8 five-byte slot records as unused; only column 0, the used flag, is
				// reset.
				for (int slot = 0; slot < 8; ++slot) {
					this.slotData[slot * 5 + 0] = 0;
				}
			} else if (!fromSave) {
				state[STATE_PARENT] = (byte) type;
				loadStats(type);
				// The sprite id is derived from stats[0], so (spriteId - 7) / 2 gives back
				// stats[0] as the sprite index. Example: stats[0] 1 gives spriteId 9 and index 1.
				spriteId = 7 + stats[0] * 2;
			}

			if (!fromSave) state[STATE_SPRITE] = (byte) spriteId;
			this.position = new int[2];
			position[0] = 0;
			position[1] = 0;

			int index = (spriteId - 7) / 2;
			if (!fromSave) {
				if (loadSprite) {
					loadFrames(spriteId, heroNumber, true);
				}

				// Takes the first empty actor slot; slot 0 also gets a second actor in
				// overlayActors[0]. If every slot is taken, STATE_ACTOR_SLOT keeps its zero fill.
				for (int i = 0; i < MainCanvas.actors.length; ++i) {
					if (MainCanvas.actors[i] == null) {
						// Add me into the array
						state[STATE_ACTOR_SLOT] = (byte) i;
						MainCanvas.actors[i] = new Actor(MainCanvas.sprites[index], 0, 0, null);
						if (i == 0) {
							MainCanvas.overlayActors[0] = new Actor(MainCanvas.sprites[index], 0, 0, null);
						}
						break;
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The actor slot is cleared before state is dropped because the slot number is stored in
	 * state; after this call the hero must not be drawn or moved.
	 */
	public final void release() {
		stats = null;
		MainCanvas.actors[state[STATE_ACTOR_SLOT]] = null;
		state = null;
		position = null;
		moveDelta = null;
		moveInput = null;
		System.gc();
	}

	/**
	 * Builds frame set animFrames[spriteIndex] of the hero's sprite from the part sprites. For
	 * each frame, MainCanvas.frameData gives the part (0 to 3) that supplies it, or -1 for a frame
	 * taken from a base sprite. setOrder holds the chosen variant plus one for each part, and
	 * refSets holds the palette set used to load it.
	 */
	public final void loadFrames(int spriteId, int heroNumber, boolean valid) {
		int spriteIndex = (spriteId - 7) / 2;
		SpriteSheet sprite = MainCanvas.sprites[spriteIndex];
		// Copy dependent sprites
		byte animation = animFrames[spriteIndex];

		// Only a valid call stores the set number in STATE_ANIM, which draw uses to select the
		// set.
		if (valid)
			state[STATE_ANIM] = animation;

		if (sprite.images == null)
			sprite.images = new Image[sprite.paletteCount][];

		int[] setOrder = new int[4];
		int[] refSets = new int[4];
		for (int i = 0; i < 4; i++)
			setOrder[i] = -1;

		// The player's parts come from its own stats 2 to 7; part 1 uses its palette set offset by
		// 40 and wrapped by part 2's set count. stats[4] is also copied into STAT_ID.
		if (heroNumber == 0) {
			setOrder[2] = stats[6] + 1;
			refSets[2] = stats[7] & 0xFF;

			setOrder[3] = stats[2] + 1;
			refSets[3] = stats[3] & 0xFF;

			setOrder[1] = 1;
			refSets[1] = ((stats[7] & 0xFF) + 40) % MainCanvas.frameSprites[spriteIndex][2].paletteCount;

			stats[STAT_ID] = stats[4];
			setOrder[0] = (stats[4]) + 1;
			refSets[0] = stats[5] & 0xFF;
		} else if (valid) {
			Hero player = MainCanvas.players[0];

			setOrder[0] = stats[4] + 1;
			refSets[0] = stats[5] & 0xFF;

			setOrder[2] = stats[6] + 1;
			refSets[2] = stats[7] & 0xFF;

			setOrder[3] = stats[2] + 1;
			refSets[3] = stats[3] & 0xFF;

			setOrder[1] = 1;
			refSets[1] = player.stats[9] & 0xFF;
		}

		int[] setIndices = new int[4];
		SpriteSheet refSprite = MainCanvas.sprites[0];
		if (sprite.images[animation] == null) sprite.images[animation] = new Image[sprite.frameCount];
		for (int i = 0; i < sprite.frameCount; ++i) {
			byte mapId;
			if ((mapId = MainCanvas.frameData[spriteIndex][i]) == -1) {
				int refMapId;
				// Base frames of sprite index 0 keep their number, while those of other sprites
				// are shifted by 3 into sprite 0's numbering. Numbers 41 to 65 are shared from
				// sprite 0's set 0, lower numbers load from the sprite's own set 0, and 66 or more
				// stay empty. Example: frame 40 of sprite 1 maps to 43 and is shared.
				if (spriteIndex == 0) {
					refMapId = i;
				} else {
					refMapId = (i - 38) + 41;
				}

				if (refMapId >= 41 && refMapId < 66) {
					if (refSprite.images == null || refSprite.images[0] == null
							|| refSprite.images[0][refMapId] == null) {
						refSprite.buildImages(0, refMapId, refMapId, -1, 0);
					}
					sprite.images[animation][i] = refSprite.images[0][refMapId];
				} else {
					boolean validIndex = true;
					if (refMapId >= 66) validIndex = false;
					if (validIndex) {
						if (sprite.images == null || sprite.images[0] == null || sprite.images[0][i] == null) {
							sprite.buildImages(0, i, i, -1, 0);
						}
						sprite.images[animation][i] = sprite.images[0][i];
					}
				}
			} else {
				// A stat value of -1 gives setOrder 0, which means the frame is taken from the
				// sprite's last set instead of from a part.
				if (setOrder[mapId] == 0) {
					int extraIndex = sprite.paletteCount - 1;
					boolean loaded = sprite.images != null && sprite.images[extraIndex] != null
							&& sprite.images[extraIndex][i] != null;
					if (!loaded) {
						sprite.buildImages(0, i, i, -1, extraIndex);
					}
					if (sprite.images[animation] == null)
						sprite.images[animation] = new Image[sprite.frameCount];

					sprite.images[animation][i] = sprite.images[extraIndex][i];
				} else {

					SpriteSheet srcSprite = MainCanvas.frameSprites[spriteIndex][mapId];
					// A part's frames are laid out variant after variant, so the k-th frame this
					// part supplies is k + (variant - 1) * frames per variant. Example: variant 2
					// with 10 frames each, third frame taken gives 2 + 10 = 12.
					int index = (setIndices[mapId]) + ((setOrder[mapId] - 1)
							* MainCanvas.frameCounts[spriteIndex][mapId]);
					boolean load = false;

					// Canvas states 17 and 18 force a fresh load even when the part frame is
					// already cached.
					if (MainCanvas.state == 17 || MainCanvas.state == 18)
						load = true;
					if (srcSprite.images == null || srcSprite.images[0] == null || srcSprite.images[0][index] == null)
						load = true;
					if (load) {
						// The loaded image is read from the part's set 0, so each hero's palette
						// overwrites that slot; the reference is copied into this hero's set right
						// after the load.
						srcSprite.buildImages(refSets[mapId], index, index, -1, 0);
					}

					if (sprite.images[animation] == null)
						sprite.images[animation] = new Image[sprite.frameCount];

					sprite.images[animation][i] = srcSprite.images[0][index];

					// Counts frames taken from each part so that the next frame from the same part
					// moves to the next image of the variant.
					++setIndices[mapId];
				}
			}
		}

		animFrames[spriteIndex]++;
	}

	/**
	 * Without reload, loads parts 0 to 3 for both sprite indices from files "/4" and "/5" and
	 * frees their loading buffers. It then reads palettes from "/6": block 0 is shared by parts 0
	 * to 2 and block 1 by part 3. With reload it only clears and rebuilds the caches of the loaded
	 * parts.
	 */
	public static void loadFrameSprites(boolean reload) {
		if (!reload) {
			MainCanvas.frameSprites = new SpriteSheet[2][];
		}
		for (int i = 0; i < 2; i++) {
			if (!reload) {
				if (i == 0) {
					GloftMMN.openResource("/4");
				} else {
					GloftMMN.openResource("/5");
				}
				MainCanvas.frameSprites[i] = new SpriteSheet[4];
			}
			for (int j = 0; j < 4; j++) {
				if (!reload) {
					MainCanvas.loadSprite(0 + j, MainCanvas.frameSprites[i], j, false, false, 1, false);
					SpriteSheet sprite = MainCanvas.frameSprites[i][j];
					// Free the loading buffers
					sprite.records = null;
					sprite.groupStart = null;
					sprite.groupCounts = null;
					sprite.boxes = null;
					sprite.partData = null;
					sprite.groupStart = null;
					sprite.palettes = null;
					sprite.rects = null;
					System.gc();
				} else {
					MainCanvas.frameSprites[i][j].clearImages();
					MainCanvas.frameSprites[i][j].rebuildCache();
				}
			}
			if (!reload) {
				GloftMMN.closeStream();
			}
		}
		if (!reload) {
			GloftMMN.openResource("/6");
			SpriteSheet sprite = MainCanvas.frameSprites[0][0];
			// A set count of 1 means the shared palettes have not been read yet; each palette is 8
			// colours stored in 16 bytes.
			if (sprite.paletteCount == 1) {
				GloftMMN.seekEntry(0);
				int count = GloftMMN.readInt();
				sprite.paletteCount = count;
				sprite.palettes = new int[count][];
				byte[] buffer = new byte[16];
				for (int i = 0; i < count; i++) {
					GloftMMN.readBytesAt(buffer, 0, 16);
					sprite.palettes[i] = new int[8];
					for (int j = 0; j < 8; j++) {
						// Each colour is a little-endian 16-bit value passed to rgb15ToArgb.
						// Example: bytes 0x34 and 0x12 give 0x1234.
						sprite.palettes[i][j] = WorldScreen.rgb15ToArgb(buffer[j * 2 + 0] & 0xFF | (buffer[j * 2 + 1] & 0xFF) << 8);
					}
				}
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 4; j++) {
						if (j != 3) {
							MainCanvas.frameSprites[i][j].palettes = MainCanvas.frameSprites[0][0].palettes;
							MainCanvas.frameSprites[i][j].paletteCount = count;
						}
					}
				}
				GloftMMN.seekEntry(1);
				int extraCount = GloftMMN.readInt();
				SpriteSheet extraSprite = MainCanvas.frameSprites[0][3];
				extraSprite.paletteCount = extraCount;
				extraSprite.palettes = new int[extraCount][];
				for (int i = 0; i < extraCount; i++) {
					GloftMMN.readBytesAt(buffer, 0, 16);
					extraSprite.palettes[i] = new int[8];
					for (int j = 0; j < 8; j++) {
						extraSprite.palettes[i][j] = WorldScreen.rgb15ToArgb(buffer[j * 2 + 0] & 0xFF | (buffer[j * 2 + 1] & 0xFF) << 8);
					}
				}
				for (int i = 0; i < 2; i++) {
					MainCanvas.frameSprites[i][3].palettes = MainCanvas.frameSprites[0][3].palettes;
					MainCanvas.frameSprites[i][3].paletteCount = extraCount;
				}
			}
			GloftMMN.closeStream();
		}
	}

	/**
	 * Frame numbers that loadAnimationFrames fills, one row per sprite index.
	 */
	public static final int[][] slotIndices = {
			{ 0, 13, 19, 20, 21, 24, 26, 29, 41, 48 },
			{ 0, 2, 4, 21, 23, 26, 29, 38, 45 },
	};

	/**
	 * A lighter version of loadFrames that always fills set 0 with the player part rules and only
	 * touches the frames listed in slotIndices. setIndices advances only on listed frames, so a
	 * part's k-th listed frame takes the k-th image of its variant.
	 */
	public final void loadAnimationFrames(int spriteId) {
		int spriteIndex = (spriteId - 7) / 2;
		SpriteSheet sprite = MainCanvas.sprites[spriteIndex];
		// Copy dependent sprites
		byte animation = 0;
		state[STATE_ANIM] = 0;

		if (sprite.images == null)
			sprite.images = new Image[sprite.paletteCount][];

		int[] setOrder = new int[4];
		int[] refSets = new int[4];

		{ // Load frames
			{
				setOrder[2] = stats[6] + 1;
				refSets[2] = stats[7] & 0xFF;

				setOrder[3] = stats[2] + 1;
				refSets[3] = stats[3] & 0xFF;

				setOrder[1] = 1;
				refSets[1] = ((stats[7] & 0xFF) + 40) % MainCanvas.frameSprites[spriteIndex][2].paletteCount;

				stats[STAT_ID] = stats[4];
				setOrder[0] = (stats[4]) + 1;
				refSets[0] = stats[5] & 0xFF;
			}

			int[] setIndices = new int[4];
			if (sprite.images[animation] == null) {
				sprite.images[animation] = new Image[sprite.frameCount];
			}

			for (int i = 0; i < slotIndices[spriteIndex].length; ++i) {
				int refMapId = slotIndices[spriteIndex][i];

				byte mapId;
				if ((mapId = MainCanvas.frameData[spriteIndex][refMapId]) == -1) {
					if (sprite.images == null || sprite.images[0] == null || sprite.images[0][refMapId] == null) {
						sprite.buildImages(0, refMapId, refMapId, -1, 0);
					}
					sprite.images[animation][refMapId] = sprite.images[0][refMapId];
				} else {
					{
						SpriteSheet srcSprite = MainCanvas.frameSprites[spriteIndex][mapId];

						int index = (setIndices[mapId]) + ((setOrder[mapId] - 1)
								* MainCanvas.frameCounts[spriteIndex][mapId]);
						boolean load = false;

						if (MainCanvas.state == 17 || MainCanvas.state == 18)
							load = true;
						if (srcSprite.images == null || srcSprite.images[0] == null || srcSprite.images[0][index] == null)
							load = true;
						if (load) {
							srcSprite.buildImages(refSets[mapId], index, index, -1, 0);
						}

						if (sprite.images[animation] == null) {
							sprite.images[animation] = new Image[sprite.frameCount];
						}

						sprite.images[animation][refMapId] = srcSprite.images[0][index];

						++setIndices[mapId];
					}

				}
			}
		}

		animFrames[spriteIndex]++;
	}

	/**
	 * STAT_MONEY is clamped to 0 through 1000000000 and always reports to applyEvent. Other stats
	 * are clamped to the table's fields 2 and 3 and report only when the value changed, except
	 * STAT_CAREFUL, which always reports. Example: min 0, max 100, value 95, add 10 gives 100 and
	 * applyEvent(index, 95, 100).
	 */
	public final void addStat(int index, int value) {

		if (index == STAT_MONEY) {

			prevValue = stats[index];
			stats[index] += value;
			if (stats[index] < 0)
				stats[index] = 0;
			if (stats[index] > 1000000000)
				stats[index] = 1000000000;
			applyEvent(index, prevValue, stats[index]);
			return;
		}

		int min = readStat(index, 2);
		int max = readStat(index, 3);

		int prev = stats[index];
		stats[index] += value;

		if (stats[index] < min)
			stats[index] = min;
		if (stats[index] > max)
			stats[index] = max;

		if (index == STAT_CAREFUL || (stats[index] != prev)) {
			applyEvent(index, prev, stats[index]);
		}
	}

	public static int idListOffset;

	/**
	 * Field 0 is a little-endian 16-bit value at the record start, and field n above 0 is the byte
	 * at offset n + 1. Fields 2 and 3, the bounds, are signed except for STAT_MOUSE, STAT_SPELL
	 * and STAT_FIRST; field 5 is the number of ranges.
	 */
	public static int readStat(int index, int field) {
		int offset = statOffsets[index];

		if (field > 0) {
			if (field == 2 || field == 3) {
				if (index == STAT_MOUSE || index == STAT_SPELL || index == STAT_FIRST) {
					return statData[offset + field + 1] & 0xFF;
				} else {
					return statData[offset + field + 1];

				}
			}
			return statData[offset + field + 1] & 0xFF;
		} else {
			return (statData[offset + 0] & 0xFF) | ((statData[offset + 1] & 0xFF) << 8);
		}
	}

	/**
	 * Ranges follow the 7-byte record head, 4 bytes each: a 16-bit message id, then signed min and
	 * max. The first range containing value gives its message id, and -1 means none matched.
	 */
	private static int findRange(int index, int value) {
		int count = readStat(index, 5);

		for (int i = 0; i < count; ++i) {
			int offset = statOffsets[index] + 7 + i * 4;
			byte min = statData[offset + 2];
			byte max = statData[offset + 3];

			int message = (statData[offset + 0] & 0xFF)
					| ((statData[offset + 1] & 0xFF) << 8);
			if (value >= min && value <= max) {
				return message;
			}
		}

		return -1;
	}

	/**
	 * Records are 7 bytes plus 4 per range, so each offset is the previous one plus 7 + 4 * range
	 * count. Example: a record with 3 ranges takes 19 bytes.
	 */
	public static void loadStatTable() {
		GloftMMN.openResource("/3");

		statData = GloftMMN.readEntry(0);
		statCount = statData[0];
		statOffsets = new int[statCount];

		int i, offset = 1;
		for (i = 0; i < statCount; ++i) {
			statOffsets[i] = offset;
			offset += statData[offset + 6] * 4;
			offset += 7;
		}
	}

	private static void showLocalized(int index, int y) {
		String message = GloftMMN.getString(index);
		setText(message, y);
	}

	public static String textName;
	public static int textColor;
	public static long textStart;

	/**
	 * Stores status text with a leading '~' removed; textColor keeps the low 8 bits of y plus bit
	 * 0x100, and textStart stamps the game time. On an empty or null message the exception is
	 * swallowed, and colour and start time keep their old values.
	 */
	public static void setText(String message, int y) {
		try {
			textName = message;
			if (textName.charAt(0) == '~')
				textName = textName.substring(1,textName.length());

			textColor = y & 0xFF | 0x100;
			textStart = WorldScreen.gameTime;
		} catch (Exception e) {
		}
	}

	public static void showMessage(int index) {
		addMessage(GloftMMN.getString(index));
	}

	private static final int MAX_TIMERS = 16;

	/**
	 * Absolute game-time deadlines, with 0 meaning not armed; updateTimers only handles the first
	 * five.
	 */
	public static long[] timers = new long[MAX_TIMERS];
	public static byte[] eventFlags = new byte[6];
	public static boolean[] eventShown = new boolean[6];

	/**
	 * Timers fire only outside dialogs, in canvas mode 0 with no mode change pending. A due timer
	 * runs its case and is cleared, unless the case sets expired false to re-arm itself.
	 */
	public static void updateTimers(boolean dialog) {
		long now = WorldScreen.gameTime;

		if (dialog)
			return;

		if (MainCanvas.mode != 0 || MainCanvas.nextMode != -1)
			return;

		for (int i = 0; i < 5; ++i) {
			if (timers[i] > 0 && now >= timers[i]) {
				boolean expired = true;
				switch (i) {
				case 0: {
					if (WorldScreen.statusBytes[6] != 3 && WorldScreen.statusBytes[0] < 40) {
						showMessage(217);
						showMessage(218);

						setFlag(0x06, 1);
						eventFlags[0] = 0;

						if (MainCanvas.selectedScene == 0) {
							MainCanvas.pendingScene = 3;
						}
						else if (MainCanvas.players[0].stats[STAT_MONEY] >= 100) MainCanvas.pendingScene = 0;

						// Timer 0 re-arms itself 4320000 time units later while its condition
						// holds; when the condition fails it is simply cleared.
						expired = false;
						timers[0] = WorldScreen.gameTime + 4320000L;
					}
					break;
				}
				case 1: {
					setFlag(1, 1);
					showMessage(348);
					showMessage(349);
					showMessage(350);
					showMessage(351);
					showMessage(352);
					showMessage(364);
					showMessage(365);
					break;
				}
				case 2: {
					showMessage(358);
					showMessage(359);
					showMessage(361);
					showMessage(362);

					showLocalized(362, 2);

					setFlag(0x00, 40);
					break;
				}
				case 3: {
					setFlag(4, 12);

					System.out.println("Hellooooooo!!");

					if (MainCanvas.selectedScene == 0) {
						showMessage(361);
					}

					setText(GloftMMN.getString(273)
							+ " " + GloftMMN.getString(274)
							+ " " + GloftMMN.getString(275), 2);
					MainCanvas.pendingScene = 3;

					break;
				}
				default: {
					break;
				}
				}

				if (expired) timers[i] = 0;
			}
		}
	}

	public static byte[] graphData;
	public static byte[] triggerTable;
	public static long scrollTicks;
	public static void resetState() {

		for (int i = 0; i < 6; ++i) {
			eventFlags[i] = 0;
		}

		eventFlags[0] = 1;

		// Sets the starting clock and speed; hero 0's STAT_MONEY is assigned directly, so no
		// applyEvent messages fire for it.
		WorldScreen.gameTime = 540000L;
		WorldScreen.clockSpeed = 100;
		timers[1] = WorldScreen.gameTime + 333;

		WorldScreen.lastMinute = -1;

		if (WorldScreen.stateCopy != null) {
			for (int i = 0 ; i < WorldScreen.stateCopy.length; ++i) WorldScreen.stateCopy[i] = 0;
		}

		MainCanvas.players[0].stats[Hero.STAT_MONEY] = 25;
	}

	/**
	 * Must run on hero 0, whose constructor set the shared cooldowns. A timer at 0 applies its
	 * stat step through addStat, so the usual clamping and events apply, and then reloads the
	 * period.
	 */
	public final void checkCooldowns() {
		for (int i = 0; i < statCount; ++i) {
			if (cooldowns[i] == 0) {
				switch (i) {
				case STAT_HEALTH: {
					addStat(STAT_HEALTH, -2);

					if (stats[Hero.STAT_HEALTH] < 40) {
						// Health below 40 after the drop asks the canvas to reinitialise through
						// needsInit.
						MainCanvas.needsInit = true;
					}

					cooldowns[STAT_HEALTH] = 80;
					break;
				}
				case 15: {
					addStat(15, -10);
					cooldowns[15] = 120;
					break;
				}
				case 16: {
					addStat(16, 10);
					cooldowns[16] = 160;
					break;
				}
				case 17: {
					Actor playerActor = MainCanvas.actors[0];
					// Stat 17 only grows while actor 0's action is not 33, but its timer is
					// reloaded either way.
					if (playerActor.anim != 33) addStat(17, 8);
					cooldowns[17] = 140;
					break;
				}
				case 31: {
					addStat(31, -1);
					cooldowns[31] = 180;
					break;
				}
				default:
					break;
				}
			}
		}
	}

	/**
	 * For heroes other than hero 0, STAT_ACT_AT becomes the average of the player's stats named in
	 * skillIds, averaged again with this hero's STAT_CAREFUL. Example: player stats 40 and 60 give
	 * 50, and with STAT_CAREFUL 20 the result is 35. For hero 0 it only updates priorities and
	 * runOffset.
	 */
	public final void applyStatModifiers() {
		boolean isPlayer = state[STATE_HERO] == 0;

		Hero player = MainCanvas.players[0];
		int modifier;
		for(int i = 0; i < statCount; ++i) {
			modifier = stats[i];

			// Average of the player's skill stats and this hero's careful stat
			{
				if (i == STAT_ACT_AT && !isPlayer) {
					modifier = 0;
					for (int j = 0; j < skillIds.length; ++j) {
						modifier += player.stats[skillIds[j]];
					}
					modifier /= skillIds.length;
					modifier += stats[Hero.STAT_CAREFUL];
					modifier /= 2;
				}
			}

			if (isPlayer) {
				if(i == STAT_HEALTH && isPlayer) {
					// Priority 0x2F is raised while health is at most 39 and dropped otherwise.
					setPriority(stats[i] <= 39, 0x2F);
				}

				if(i == 15) {

					if(stats[i] >= 50) {
						setPriority(true, 0x2E);
						runOffset = 4;
					} else {
						setPriority(false, 0x2E);
						runOffset = 0;
					}
				}
			}
			stats[i] = modifier;
		}
	}


	/**
	 * First looks for the stat in ruleTable: a one-element row names a stat, and the rows after
	 * it, up to the next header, are {low, high, message}. A message is shown when value reaches
	 * low while prevValue was below high. Example: stat 10 going from 20 to 30 shows 221 only. The
	 * hand-written cases below run only for stats without a table.
	 */
	private void applyEvent(int index, int prevValue, int value) {

		Hero player = MainCanvas.players[0];

		int i;
		for (i = 0; i < ruleTable.length; i++) {
			if (ruleTable[i].length == 1 && ruleTable[i][0] == index) {
				i++;
				for (; i < ruleTable.length; i++) {
					if (ruleTable[i].length == 1)
						break;
					if (((value >= ruleTable[i][0]) && (prevValue < ruleTable[i][1]))) {
						showMessage(ruleTable[i][2]);
					}
				}
				break;
			}
		}
		// The loop stops early only when a table was found, so i being short of the length means
		// the event is handled.
		if (i != ruleTable.length) return;

		if (index == STAT_HEALTH) {
			// A drop from above 37 to below 36 costs 4 of stat 12 and shows a message; any other
			// value under 40 costs 4 of stat 11. Both go through addStat and can fire their own
			// tables.
			if (value < 36 && prevValue > 37) {
				showMessage(0x107);
				player.addStat(12, -4);
			} else if (value < 40) {
				player.addStat(11, -4);
			}
		}

		// Stat 16 records slot 0 with message 291 when it crosses 35 upward and removes it when
		// below 35. Every change at 65 or more costs 1 of stat 18, and crossing 80 or 87 shows a
		// message.
		if (index == 16) {
			if ((value >= 35 && prevValue < 35)) {
				player.recordSlot((byte) 0, (byte) 0, 291);
			} else {
				if (value < 35) {
					player.removeSlot((byte) 0);
				}
			}

			if ((value >= 65)) {
				if (prevValue < 65)
					showMessage(267);
				player.addStat(STAT_HYGIENE, -1);
			}

			if ((value >= 80 && prevValue < 80)) {
				showMessage(241);
			} else if ((value >= 87 && prevValue < 87)) {
				showMessage(242);
			}
		}

		if (index == 17) {
			Actor playerActor = MainCanvas.actors[0];
			boolean active = playerActor.anim != 33;
			if ((value >= 55 && prevValue < 55) && active) {

				player.recordSlot((byte) 2, (byte) 0, 292);
				player.addStat(11, -1);
				showMessage(264);

			} else if ((value >= 55) && value >= prevValue && active) {
				player.addStat(11, -1);
				showMessage(264);
			} else if (value < 50) {
				player.removeSlot((byte) 2);
			}
			if ((value >= 75 && prevValue < 75) && active) {
				showMessage(243);
			}
		}

		// A rise of STAT_MONEY above 100 sets status byte 6 to 1 and queues scene 0, but only
		// while status byte 6 is 1 or status byte 0 is below 6.
		if (index == STAT_MONEY && value > 100 && value > prevValue && (WorldScreen.statusBytes[6] == 1 || WorldScreen.statusBytes[0] < 6)) {
			showMessage(251);
			setFlag(6, 1);
			if (WorldScreen.statusBytes[0] < 6)
				setFlag(0, 6);
			MainCanvas.pendingScene = 0;
		}

		// Any rise of STAT_MOUSE raises priority 51. In scene 5 with status byte 8 at 1, it also
		// counts visit 6; the first count advances status bytes 8 and 0.
		if (index == STAT_MOUSE) {
			if (value == 1 && prevValue == 0) {
				showMessage(265);
			}
			if (value > prevValue) {
				setPriority(true, 51);
				if (WorldScreen.statusBytes[8] == 1 && MainCanvas.selectedScene == 5) {
					setVisit(6, WorldScreen.flags[6] + 1);

					if (WorldScreen.flags[6] == 1) {
						setFlag(8, 4);
						showMessage(349);
						eventHandled = true;
						setFlag(0, 24);
					}
				}

				if (WorldScreen.selectedActor > 0 && WorldScreen.stateKind(MainCanvas.players[WorldScreen.selectedActor].state[STATE_PARENT]) == -1) {
					showMessage(320);
				}
			}
		}

		if (index == STAT_SPELL) {
			if (WorldScreen.selectedActor > 0 && WorldScreen.stateKind(MainCanvas.players[WorldScreen.selectedActor].state[STATE_PARENT]) == -1) {
				showMessage(320);
			}
		}

		// Reads the last two entries of MainCanvas.lastChoices, so MainCanvas.slotIndex must be at
		// least 2.
		// applyStatModifiers runs first so that STAT_ACT_AT reflects the new careful value before
		// the comparisons below.
		if (index == STAT_CAREFUL) {
			int stateValue = WorldScreen.stateKind(state[STATE_PARENT]);
			byte[] choices = MainCanvas.lastChoices;
			byte prevChoice = choices[MainCanvas.slotIndex - 2];
			byte lastChoice = choices[MainCanvas.slotIndex - 1];

			int actionIndex;
			actionIndex = WorldScreen.behaviorOffset(prevChoice, -1);

			byte prevKind = WorldScreen.behaviorTable[actionIndex + 0];
			actionIndex = WorldScreen.behaviorOffset(prevChoice, lastChoice);

			byte lastKind = WorldScreen.behaviorTable[actionIndex + 0];

			applyStatModifiers();

			// A drop while STAT_ACT_AT is below STAT_PV_AT and vigor is positive ends the vigor.
			// It gives hero 0 one STAT_FIRST and stops without checking ranges; this applies only
			// to heroes without a state value.
			if (value < prevValue && stats[Hero.STAT_ACT_AT] < stats[Hero.STAT_PV_AT] && stats[Hero.STAT_VIGOR] > 0 && stateValue == -1) {
				showMessage(284);
				player.addStat(Hero.STAT_FIRST, 1);
				stats[Hero.STAT_VIGOR] = 0;
				return;
			}

			if (!checkRule(11, this, false) && prevKind == 24 && (stats[Hero.STAT_CAREFUL] > stats[Hero.STAT_PV_AT])) {
				showMessage(255);
			}

			if (prevKind == 24 && (lastKind == 34 || lastKind == 33)) {
				if (stats[Hero.STAT_VIGOR] == 0 && stats[Hero.STAT_ACT_AT] >= stats[Hero.STAT_PV_AT] && value >= prevValue) {
					addStat(Hero.STAT_VIGOR, stats[Hero.STAT_ACT_AT]);
				}
			}

			int current = findRange(STAT_CAREFUL, prevValue);

			// value is reused to hold the range message id of the new value. Ids are compared as
			// numbers, so passing from at most 127 to above 127 raises the player's STAT_MOUSE,
			// and falling from 128 or more to at most 127 lowers it.
			if ((value = findRange(STAT_CAREFUL, value)) > current) {
					if (value > current && current < 128 && value > 127)
						player.addStat(STAT_MOUSE, 1);

					if (value == 126) {
					} else if (value == 127) {
						if (stateValue == 0) {
							showMessage(364);
							showMessage(353);
							setFlag(5, 1);
							MainCanvas.needsInit = true;
							eventHandled = true;
						} else if (WorldScreen.statusBytes[4] < 2 && (stateValue == 3 || stateValue == 7)) {
							showMessage(352);
							showMessage(353);
							setFlag(4, 2);
							showMessage(261);
							setText(GloftMMN.getString(276), 2);
							MainCanvas.pendingScene = 3;
						} else if (stateValue == 5) {
							setFlag(0, 26);
							showMessage(355);
							eventFlags[4] = 1;
							setText(GloftMMN.getString(278), 2);
							eventHandled = true;
						} else if (stateValue == -1 && WorldScreen.statusBytes[16] == 0) {
							setFlag(16, 1);
							showMessage(285);
						}
					} else if (value == 128) {
					} else if (value == 129) {
						if (stateValue == 6) {
							showMessage(356);
							showMessage(357);
							timers[2] = WorldScreen.gameTime + 1000;
							eventHandled = true;
						}
						// The hero's name comes from the STAT_NAME text index set in loadStats.
						addMessage(GloftMMN.getString(253) + " " + GloftMMN.getString(stats[STAT_NAME]));
						if (WorldScreen.selectedActor > 0 && WorldScreen.stateKind(MainCanvas.players[WorldScreen.selectedActor].state[STATE_PARENT]) == -1) {
							showMessage(320);
						}
					}
			} else if (value < current) {
				if (current >= 128 && value <= 127) {
					player.addStat(STAT_MOUSE, -1);
				}
			}
		}

		if (index == STAT_VIGOR) {
			final int stateValue = WorldScreen.stateKind(state[STATE_PARENT]);

			// The first rise of vigor from 0 gives hero 0 one STAT_SPELL; for state values 3 and 7
			// it also sets status byte 4 to 7, which setFlag turns into 8.
			if (value > 0 && prevValue == 0) {

				if (stateValue == 3 || stateValue == 7) setFlag(0x04, 7);

				player.addStat(STAT_SPELL, 1);
			}

		}
	}

	/**
	 * Chooses up to three lines of reply for the hero in players[heroIndex], based on its state value,
	 * the status bytes and the scene. eventHandled starts true and is cleared on paths that queue
	 * nothing, so updateScene may open the talk (talkToHero). Early returns queue their message directly
	 * and skip the text block at the end.
	 */
	public static void updateDialog(int heroIndex) {
		int state;

		Hero other = MainCanvas.players[heroIndex];
		Hero player = MainCanvas.players[0];

		String text1, text2, text3;
		text1 = text2 = text3 = null;

		eventHandled = true;

		// Heroes without a state value get a fixed reply for types 53, 57 and 60, or for rule 195,
		// before any other case is tried.
		if ((state = WorldScreen.stateKind(other.state[STATE_PARENT])) == -1) {
			if (other.state[STATE_TYPE] == 57 || other.state[STATE_TYPE] == 53) {
				showMessage(351);
				return;
			} else if (other.state[STATE_TYPE] == 60) {
				showMessage(254);
				eventHandled = false;
				return;
			} else if (checkRule(195, other, false)) {
				showMessage(256);
				eventHandled = false;
				return;
			}

		}

		if (WorldScreen.statusBytes[1] < 10 && state == 2) {

			if (WorldScreen.statusBytes[1] == 1) {
				text1 = GloftMMN.getString(353);
			} else {
				text1 = GloftMMN.getString(370);
			}
		}

		if (state == 1) {
			if (WorldScreen.statusBytes[0] == 0) {
				setFlag(0, 1);
				setFlag(1, 10);

				text1 = GloftMMN.getString(356);
				text2 = GloftMMN.getString(357);

				setFlag(6, 0);
				// Timer 0 is armed here for the first time; updateTimers later re-arms it itself.
				timers[0] = WorldScreen.gameTime + 4320000L;

				setText(GloftMMN.getString(268) + " " + GloftMMN.getString(269), 2);

				eventHandled = true;

			} else if (WorldScreen.statusBytes[6] == 1 && player.stats[STAT_MONEY] >= 100) {
				text1 = GloftMMN.getString(358);
				eventFlags[2] = 1;

				player.addStat(STAT_MONEY, -100);

				timers[0] = WorldScreen.gameTime + 10080000L;
				setFlag(6, 0);

				if (WorldScreen.statusBytes[0] <= 6) {
					setFlag(0, 8);

					setText(GloftMMN.getString(270) + " " + GloftMMN.getString(271) + " " + GloftMMN.getString(272), 2);
				}
			}
		} else if (WorldScreen.statusBytes[0] == 3 && state == -1) {
			setFlag(0, 4);
			text1 = GloftMMN.getString(280);
		} else if (state == 0 && (WorldScreen.statusBytes[0] > 0 && (WorldScreen.statusBytes[0] != 3)) && WorldScreen.statusBytes[5] == 0) {
			text1 = GloftMMN.getString(348);
			text2 = GloftMMN.getString(349);
			text3 = GloftMMN.getString(350);
			eventHandled = false;
		} else if (state == 2 && WorldScreen.statusBytes[1] > 9) {
			if (WorldScreen.statusBytes[0] < 3) {
				text1 = GloftMMN.getString(268);
				text2 = GloftMMN.getString(269);
			} else if (WorldScreen.statusBytes[0] >= 7 && WorldScreen.statusBytes[0] < 20) {
				text1 = GloftMMN.getString(270);
				text2 = GloftMMN.getString(271);
				text3 = GloftMMN.getString(272);
			} else if (WorldScreen.statusBytes[0] == 22) {
				showMessage(350);
				setFlag(8, 1);
				eventHandled = true;
				return;
			} else if (WorldScreen.statusBytes[0] == 24) {
				showMessage(348);
				showLocalized(348, 2);
				eventHandled = true;
				return;
			}
		} else if ((state == 3 || state == 7) && MainCanvas.selectedScene == 2) {
			if (WorldScreen.statusBytes[0] > 6 && WorldScreen.statusBytes[0] < 10) {
				text1 = GloftMMN.getString(262);
				text2 = GloftMMN.getString(350);
				setFlag(0, 9);
			} else if (WorldScreen.statusBytes[4] < 2) {
				if (WorldScreen.flags[0] == 1) {
					text1 = GloftMMN.getString(348);
					text2 = GloftMMN.getString(349);
					eventHandled = true;
				} else {
					text1 = GloftMMN.getString(354);
					eventHandled = false;
				}
			} else if (WorldScreen.statusBytes[4] < 9) {
				text1 = GloftMMN.getString(352);
				eventHandled = true;
			} else {
				text1 = GloftMMN.getString(358);
			}

		} else if (state == 5 && (WorldScreen.statusBytes[0] == 26) && MainCanvas.selectedScene == 4) {
			text1 = GloftMMN.getString(348);
			text2 = GloftMMN.getString(349);
			setFlag(0, 27);
			eventHandled = true;
		} else if (state == 5 && (WorldScreen.statusBytes[0] == 27)) {
			text1 = GloftMMN.getString(350);
			text2 = GloftMMN.getString(351);
			setFlag(0, 28);
			MainCanvas.pendingScene = 0;
			eventHandled = true;
		} else if (state == 5 && (WorldScreen.statusBytes[0] == 28)) {
			text1 = GloftMMN.getString(362);
			text2 = GloftMMN.getString(363);
			setFlag(0, 29);
			setText(GloftMMN.getString(279), 2);
		} else if (state == 5 && (WorldScreen.statusBytes[0] == 29)) {
			text1 = GloftMMN.getString(360);
		} else if (state == 6 && (WorldScreen.statusBytes[0] == 29)) {
			text1 = GloftMMN.getString(363);
			eventHandled = false;
		} else if (state == 3 || state == 7) {
			if (WorldScreen.statusBytes[0] < 20) {
				if (WorldScreen.statusBytes[4] == 2 || WorldScreen.statusBytes[4] == 3) {
					text1 = GloftMMN.getString(351);
					setFlag(4, 3);
					eventHandled = false;
				} else if (WorldScreen.statusBytes[4] == 4 && WorldScreen.flags[0] == 0) {
					text1 = GloftMMN.getString(352);
				} else if (WorldScreen.statusBytes[4] == 4 && WorldScreen.flags[0] == 1) {
					text1 = GloftMMN.getString(354);
					eventHandled = false;
				} else if (WorldScreen.statusBytes[4] == 5) {
					if (checkRule(63, other, false)) {
						text1 = GloftMMN.getString(252);
					} else {
						text1 = GloftMMN.getString(354);
					}
					eventHandled = false;
				}
			} else if (WorldScreen.statusBytes[0] < 30) {
				if (WorldScreen.statusBytes[4] == 8) {
					setFlag(4, 9);
					text1 = GloftMMN.getString(360);
					if (checkRule(195, other, false)) {
						text2 = GloftMMN.getString(256);
					}
					eventHandled = false;
				} else if (checkRule(195, other, false)) {
					showMessage(256);
					eventHandled = false;
				}
			}
		}

		// For heroes without a state value, rules 47, 158, 185 and 200 add a comment after any
		// reply chosen above.
		if (state == -1) {

			if (checkRule(47, other, false)) {
				showMessage(259);
			} else {
				if (checkRule(158, other, false) && !checkRule(185, other, false)) {
					showMessage(258);
				} else if (checkRule(200, other, false)) {
					showMessage(257);
				}
				eventHandled = false;
			}
		}


		// Lines are queued in order; when no first line was chosen, eventHandled is cleared even if a
		// branch set it.
		if (text1 != null) {
			addMessage(text1);

			if (text2 != null) {
				addMessage(text2);
			}

			if (text3 != null) {
				addMessage(text3);
			}
		} else {
			eventHandled = false;
		}
	}

	/**
	 * Runs the side effects for an id with the old byte still in place, then stores value. For id
	 * 4 with value 7, it first sets status byte 0 to 20 through a nested call and stores 8 instead
	 * of 7.
	 */
	public static void setFlag(int id, int value) {
		byte old = WorldScreen.statusBytes[id];
		switch (id) {
		case 0x01:
			if (old == 1 && value == 2) {
				eventFlags[0] = 1;
				showMessage(355);
				break;
			}
			if (old < 10 && value == 10) {
				eventFlags[3] = 1;
				eventFlags[1] = 1;
			}
			break;
		case 0x04:
			if (value == 4 && WorldScreen.flags[0] == 0) {
				showMessage(352);
				eventHandled = true;
				break;
			}
			if (value == 7) {
				setFlag(0x00, 20);
				value = 8;

				showMessage(355);
				MainCanvas.pendingScene = 0;
				setText(GloftMMN.getString(277), 2);
				WorldScreen.statusBytes[31] = 1;
			}
		break;

		case 0x05:
			if (value == 1) {
				showMessage(260);
			}
			break;
		case 0x06:
			if (value == 0 && old == 1) {
				eventFlags[0] = 1;
			}
			break;
		case 12:
			if (value == 1 && old == 0) {
				showMessage(365);
			} else {
				showMessage(282);
			}
			break;
		default:
			break;
		}
		WorldScreen.statusBytes[id] = (byte) value;
	}

	public static void setVisit(int id, int value) {
		WorldScreen.flags[id] = (byte) value;
	}

	/**
	 * Looks at three choice entries, lastChoices[slotIndex - 2] through
	 * lastChoices[slotIndex], so the array must reach index slotIndex. Several checks also
	 * require MainCanvas.lastTalkEffect above 0.
	 */
	public static void checkEvents(Hero hero) {
		Hero player = MainCanvas.players[0];

		byte[] choices = MainCanvas.lastChoices;
		byte prev2 = choices[MainCanvas.slotIndex - 2];
		byte prev = choices[MainCanvas.slotIndex - 1];
		byte last = choices[MainCanvas.slotIndex];

		int stateValue = WorldScreen.stateKind(hero.state[STATE_PARENT]);

		if (prev2 == 1 && prev == 1 && last == 0 && MainCanvas.lastTalkEffect > 0) {
			hero.addStat(15, 30);
			eventHandled = true;
			if ((stateValue == 3 || stateValue == 7) && WorldScreen.statusBytes[4] == 3) {
				setFlag(4, 4);
			}
		}

	    if (prev2 == 1 && prev == 0) {
	    	if (MainCanvas.lastTalkEffect > 0 && WorldScreen.statusBytes[4] == 4 && WorldScreen.flags[0] == 1 && (stateValue == 3 || stateValue == 7)) {
		    	setFlag(4, 5);
		    	eventHandled = true;
		    }
	    	eventHandled = true;
	    }


		if (prev2 == 2 && prev == 2 && last == -1 && MainCanvas.lastTalkEffect > 0) {
			if ((stateValue == 3 || stateValue == 7) && WorldScreen.statusBytes[4] == 9) {
				setFlag(4, 11);
				setFlag(0, 22);

				timers[3] = WorldScreen.gameTime + 7000;

				setFlag(11, 0);
			}

			eventFlags[5] = 1;
			showMessage(266);
			WorldScreen.statusBytes[31] = 0;
			hero.stats[STAT_CAREFUL] = 0;
			eventHandled = true;
		}

		if (prev2 == 2 && prev == 3 && last == -1 && hero.stats[STAT_VIGOR] > 0) {
			if ((stateValue == 3 || stateValue == 7) && WorldScreen.statusBytes[4] == 9) {
				setFlag(0x04, 12);
				showMessage(361);
				MainCanvas.pendingScene = 0x03;
				eventFlags[5] = 1;
				setText(GloftMMN.getString(273) + " " + GloftMMN.getString(274) + " " + GloftMMN.getString(275), 2);

				setFlag(0, 22);
				WorldScreen.statusBytes[31] = 0;
			}

			setFlag(11, 0);

			// Vigor is cleared through addStat rather than by assignment, so clamping and events
			// still run, and hero 0 gains one STAT_FIRST.
			hero.addStat(STAT_VIGOR, -hero.stats[STAT_VIGOR]);
			player.addStat(STAT_FIRST, 1);
		}

		if (prev2 == 1 && prev == 1 && MainCanvas.lastTalkEffect > 0 && checkRule(185, hero, false)) {
			hero.addStat(STAT_CAREFUL, -hero.stats[STAT_CAREFUL]);
		} else if (prev2 >= 0 && checkRule(185, hero, false) && WorldScreen.statusBytes[13] == 0) {
			showMessage(281);
		}

		if (prev2 == 1 && prev == 1 && last == 5 && MainCanvas.lastTalkEffect > 0 && WorldScreen.statusBytes[12] > 0) {
			setFlag(0xC, 0);
			hero.addStat(20, -1);
			showMessage(283);
		}

		if (prev2 >= 0 && MainCanvas.lastTalkEffect < 1 && checkRule(46, hero, false) && stateValue == 5) {
			showMessage(356);
			showMessage(357);
			eventHandled = true;
		}

	}

	public static String statusText;

	public static void setStatusText(String title, byte color) {
		statusText = title;
	}

	/**
	 * 8 records of 5 bytes: used flag, slot id, line, a constant 1, and message id minus 291.
	 */
	public byte[] slotData;

	/**
	 * Returns early if a used record already has this slot and line. Otherwise it writes over the
	 * last used record with the same slot, or failing that the first free record; with all 8 used
	 * and no slot match nothing is stored. Example: message 292 is stored as 1.
	 */
	private void recordSlot(byte slot, byte line, int message) {
		final int MAX_SLOTS = 8;
		int i, insertPosition;
		final int SLOT_COLUMNS = 5;
		for (i = 0, insertPosition = -1; i < MAX_SLOTS; ++i) {
			if (slotData[i * SLOT_COLUMNS + 0] == 1) {
				if (slotData[i * 5 + 1] == slot) {
					if (slotData[i * 5 + 2] == line) {
						return;
					}
					insertPosition = i;
				}
			} else if (insertPosition == -1) {
				insertPosition = i;
			}
		}

		if (insertPosition == -1) {
			return;
		}

		slotData[insertPosition * 5 + 0] = 1;
		slotData[insertPosition * 5 + 1] = slot;
		slotData[insertPosition * 5 + 2] = line;
		slotData[insertPosition * 5 + 3] = 1;
		slotData[insertPosition * 5 + 4] = (byte) (message - 291);
	}

	/**
	 * Clears the used flag of the first record whose slot byte matches; the other bytes are kept.
	 */
	private void removeSlot(byte slot) {
		final int MAX_SLOTS = 8;
		final int SLOT_COLUMNS = 5;
		for (int i = 0, j = 0; i < MAX_SLOTS; ++i, j += SLOT_COLUMNS) {
			if (slotData[j + 1] == slot) {
				slotData[j] = 0;
				return;
			}
		}
	}

	// Queues the text of the most recent active slot once no other message is pending.
	public static void checkInbox() {
		// Scans from record 7 down, so the highest-numbered used record wins. Its text is queued
		// only when both message queues are empty, and the scan stops at that record either way.
		Hero player = MainCanvas.players[0];
		byte[] data = player.slotData;
		int i;

		for (i = 7; i >= 0; --i) {
			if (data[i * 5 + 0] > 0) {
				if (WorldScreen.messageQueue.size() <= 0 && messageQueue.size() == 0) {
					WorldScreen.queueMessage(GloftMMN.getString(data[i * 5 + 4] + 291), 0);
				}
				return;
			}
		}
	}

	/**
	 * Block 4: after a 2-byte header, one little-endian 16-bit address per rule id.
	 */
	public static byte[] ruleData;
	/**
	 * Trigger ids of rules that passed during a visual check; checkRule with visual true resets
	 * the list.
	 */
	public static short[] recentIds = new short[16];
	public static byte recentCount;

	private static int readRule(int ruleId) {
		return ruleData[2 + (ruleId * 2) + 0] & 255
				| (ruleData[2 + (ruleId * 2) + 1] & 255) << 8;
	}

	public static void loadRules() {
		ruleData = GloftMMN.readEntry(4);
	}

	/**
	 * The operand byte selects a value. With low bits 0 it is this hero's stat op >> 2, with 1 it
	 * is hero 0's stat op >> 2, and with 3 bit 2 chooses flags (0) or statusBytes (1) at index op
	 * >> 3; 2 gives 0. Example: 0x1D is hero 0's stat 7, and 0x2B is flags[5].
	 */
	private static int getValue(int op, Hero hero) {
		Hero player = MainCanvas.players[0];

		int category = op & 3;
		final int statIndex = (op >> 2);
		if (category == 0) {
			return hero.stats[statIndex];
		} else if (category == 1) {
			return player.stats[statIndex];
		} else if (category == 3) {
			int flagIndex = op >> 3;
			if (((op & 4) >> 2) == 0) {
				return WorldScreen.flags[flagIndex];
			} else {
				return WorldScreen.statusBytes[flagIndex];
			}
		}
		return 0;
	}

	public static boolean checkRule(int id, Hero hero, boolean visual) {

		// Clean last trigger condition
		if (visual) {
			for (int i = 0; i < 16; ++i) {
				recentIds[i] = -1;
			}
			recentCount = 0;
		}

		return evaluateRule(id, hero, visual, false);
	}

	/**
	 * A rule has a header byte (combine mode in the low 2 bits, condition count in bits 3 and up,
	 * with 0 read as 1), a 16-bit trigger id, then the conditions. Mode 0 keeps the last result,
	 * mode 1 needs all to pass and mode 2 needs any. Opcode 0 tests a range, 7 calls another rule
	 * and negates it when its operand is 1, 8 and 9 test hitKind, 10 checks skillIds, and 1 to 6
	 * compare two operands.
	 */
	private static boolean evaluateRule(int id, Hero hero, boolean visual, boolean not) {

		int address = readRule(id);

		boolean cond = false;
		int opCodes = ruleData[address + 0] & 0xFF;
		int type = opCodes & 3;
		int count = (opCodes >> 3);
		if (count == 0)
			count = 1;

		int trigger = (ruleData[address + 1 + 0] & 255) | ((ruleData[address + 1 + 1] & 255) << 8);
		address += 3;

		// AND starts true and OR starts false, so each combine step can work on a single running
		// value.
		boolean valid = (type == 1);
		int i;
		int op;
		for (i = 0; i < count; ++i) {
			switch (op = ruleData[address++] & 255) {
			case 0: {
				int operand = ruleData[address++] & 255;
				byte min = ruleData[address++];
				byte max = ruleData[address++];

				int value = getValue(operand, hero);
				if (value < min || value > max) {
					cond = false;
				} else {
					cond = true;
				}
				break;
			}
			case 7:
				int operand = ruleData[address++] & 255;
				int refIndex = (ruleData[address++] & 255) | ((ruleData[address++] & 255) << 8);
				cond = evaluateRule(refIndex, hero, visual, operand == 1);
				break;
			case 8:
				cond = WorldScreen.hitKind == 0;
				break;
			case 9:
				cond = WorldScreen.hitKind == 1;
				break;
			case 10:
				cond  = false;

				if (hero != null) {
					final int skill = ruleData[address++] & 255;
					for (int j = 0; j < hero.skillIds.length; ++j) {
						if (hero.skillIds[j] == skill) {
							cond = true;
							break;
						}
					}
				}
				break;
			default: {
				int val1 = getValue(ruleData[address++] & 255, hero);
				int val2 = getValue(ruleData[address++] & 255, hero);

				if (op == 1) {
					cond = (val1 > val2);
				} else if (op == 2) {
					cond = (val1 >= val2);
				} else if (op == 3) {
					cond = (val1 < val2);
				} else if (op == 4) {
					cond = (val1 <= val2);
				} else if (op == 5) {
					cond = (val1 != val2);
				} else if (op == 6) {
					cond = (val1 == val2);
				}

				break;
			}
			}

			if (type == 0) valid = cond;
			else if (type == 1) valid = (valid && cond);
			else if(type == 2) valid = (valid || cond);
		}


		if (not)
			valid = !valid;

		// A trigger of 0xFFFF means the rule records nothing when it passes.
		if (visual && valid && trigger != 0xFFFF) {
			recentIds[recentCount & 0xFF] = (short) trigger;
			recentCount++;
		}

		return valid;
	}

	/**
	 * graphData has a 1-byte header followed by 16-bit node offsets.
	 */
	public static int readNode(int index) {
		return (graphData[1 + (index * 2) + 0] & 255)
				| ((graphData[1 + (index * 2) + 1] & 255) << 8);
	}

	/**
	 * Starts one byte after the node's offset. Each step lets WorldScreen.applyEffects walk an entry
	 * starting 10 bytes further on, and uses the offset it returns as the next start.
	 */
	public static int skipNodes(int index, int n) {
		int offset = readNode(index) + 1;

		int i;
		for (i = 0; i < n; ++i) {
			offset = WorldScreen.applyEffects(null, graphData, offset + 10, true, false);
		}
		return offset;
	}

	private static int triggerOffset(int index) {
		return (triggerTable[1 + (index * 2) + 0] & 255)
				| ((triggerTable[1 + (index * 2) + 1] & 255) << 8);
	}

	public static void loadTables() {
		graphData = GloftMMN.readEntry(5);
		triggerTable = GloftMMN.readEntry(6);
	}

	/**
	 * Modes in which tickTriggers runs; isFieldMode lists the wider set in which stepMove runs.
	 */
	private static boolean inDialogMode() {
		return MainCanvas.mode == 0 || MainCanvas.mode == 1 || MainCanvas.mode == 19 || MainCanvas.mode == 6;
	}

	public static boolean isFieldMode() {
		return MainCanvas.mode == 0 || MainCanvas.mode == 1 || MainCanvas.mode == 2 || MainCanvas.mode == 5
				|| MainCanvas.mode == 19 || MainCanvas.mode == 6 || MainCanvas.mode == 7
				|| MainCanvas.mode == 0xB || MainCanvas.mode == 12;
	}

	/**
	 * For each visible non-player hero, scans the trigger entries: range byte, level byte, 16-bit
	 * rule, count, then count records of a 16-bit rule and a new type. An entry is considered when
	 * the hero is already triggered or its level byte is at least the hero's own level (low 3 bits
	 * of byte 1 of its type entry). A range of 255 always matches; otherwise rank must be at most
	 * ((range << 8) / 10)^2 >> 8. Example: range 5 gives 128 and a limit of 64.
	 */
	public static void tickTriggers() {
		if (!inDialogMode()) return;

		for (int i = 1; i < MainCanvas.players.length; ++i) {
			Hero npc = MainCanvas.players[i];
			if (npc != null && npc.visible) {
				int j;
				for (j = 0; j < (triggerTable[0] & 0xFF); ++j) {
					int offset = triggerOffset(j);
					boolean cond = false;
					int heroLevel = WorldScreen.entryTable[1 + npc.state[STATE_TYPE] * 5 + 1] & 7;
					if (npc.state[STATE_FLAGS] == 1 || triggerTable[offset + 1] >= heroLevel) {
						int range = triggerTable[offset + 0] & 0xFF;
						if (range == 255) {
							cond = true;
						} else {
							int scaled = (range << 8) / 10;
							int limit = scaled * scaled >> 8;
							cond = npc.rank <= limit;
						}
					}

					if (cond && checkRule(triggerTable[offset + 2] & 0xFF | (triggerTable[offset + 3] & 0xFF) << 8, npc, false)) {
						int count = triggerTable[offset + 4] & 0xFF;
						offset += 5;
						int k = 0;
						while (k < count) {
							if (!checkRule(triggerTable[offset + 0] & 0xFF | (triggerTable[offset + 1] & 0xFF) << 8, npc, false)) {
								offset += 3;
								k++;
								continue;
							}

							// The first sub-rule that passes switches the hero to the new type.
							// The original type and facing are saved only on the first switch, so
							// chained triggers still restore the starting state.
							byte type = npc.state[STATE_TYPE];
							byte newType = triggerTable[offset + 2];
							Actor playerActor = MainCanvas.actors[0];
							Actor a = MainCanvas.actors[npc.state[STATE_ACTOR_SLOT]];

							if (newType != type) {
								npc.state[STATE_FLAGS] = 1;
								// Remember the previous state only the first time
								if (npc.state[STATE_LAST_STATE] == -1) {
									npc.state[STATE_LAST_STATE] = type;
									npc.state[STATE_LAST_FACING] = (byte) a.mirror;
								}
								npc.setState(newType, -1, -1);
							}

							// Turns the hero toward the player actor: facing 0 when the player is
							// further right.
							if (playerActor.x > a.x) {
								a.mirror = 0;
							} else {
								a.mirror = 1;
							}
							break;
						}
						if (k != count) {
							break;
						}
					}
				}

				// The scan reaching the end means no entry fired this frame, so a triggered hero
				// goes back to its saved type and facing and is marked untriggered.
				if (j == (triggerTable[0] & 0xFF) && npc.state[STATE_FLAGS] == 1) {
				    if (npc.state[STATE_LAST_FACING] != -1) {
						MainCanvas.actors[npc.state[STATE_ACTOR_SLOT]].mirror = npc.state[STATE_LAST_FACING];
						npc.state[STATE_LAST_FACING] = -1;
				    }
					npc.setState(npc.state[STATE_LAST_STATE], -1, -1);
					npc.state[STATE_LAST_STATE] = -1;
					npc.state[STATE_FLAGS] = 0;
				}
			}
		}
	}

	/**
	 * Fills the box, draws a 1-pixel border inside its edges, and draws a 2-pixel shadow offset by
	 * 2 below and to the right, outside the box. Example: a box at (2, 5) of 27 by 27 gets shadow
	 * strips at y 32 and x 29.
	 */
	public static void drawBox(Graphics g, int x, int y, int w, int h, int color, int border, int shadow) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(border);
		g.fillRect(x, y, w, 1);
		g.fillRect(x, y + h - 1, w, 1);
		g.fillRect(x, y, 1, h);
		g.fillRect(x + w - 1, y, 1, h);

		g.setColor(shadow);
		g.fillRect(x + 2, y + h, w, 2);
		g.fillRect(x + w, y + 2, 2, h);
	}

	/**
	 * Draws five empty icons 11 pixels apart and then the filled icon frame + 1 clipped over them.
	 * The frame is 37 by default, 33 when careful is negative and 41 while vigor is positive. A
	 * negative value fills 43 * |amount| / 100 + 11 pixels, so -50 fills 32. Values from 0 to 9
	 * show empty icons only.
	 */
	private static void drawStats(Graphics g, Hero hero, int x, int y) {
		g.setClip(0, 10, 176, 176);
		int frame = 37;
		if (hero.stats[Hero.STAT_CAREFUL] < 0) frame = 33;
		else if (hero.stats[Hero.STAT_VIGOR] > 0) frame = 41;

		// Display stats
		int amount = hero.stats[Hero.STAT_CAREFUL];
		int startIndex = findRange(Hero.STAT_CAREFUL, 0);
		int endIndex = findRange(Hero.STAT_CAREFUL, 10);
		int displayIndex = findRange(Hero.STAT_CAREFUL, amount);
		int rowsToDraw, px = 0;
		int i, offset;
		int max, min;
		int iMax = 5;

		for (i = 0; i < iMax; ++i) {
			MainCanvas.iconSprites[0].drawAllParts(g, frame, 0, x + 11 * i, y, 0, 0, 0);
		}

		if (amount < 0) {
			int percent = 43 * (Math.abs(amount) - 0) / 100 + 11;
			g.setClip(x, 10, percent, 176);

			for (i = 0; i < iMax; ++i) {
				MainCanvas.iconSprites[0].drawAllParts(g, frame + 1, 0, x + 11 * i, y, 0, 0, 0);
			}
		} else if (amount >= 10) {
			// Range message ids are used as ordinals here, so the difference counts whole icons
			// only when the ids of consecutive ranges differ by one; at most 4 are drawn full
			// before the partial one.
			rowsToDraw = displayIndex - endIndex;
			if (rowsToDraw > 4) rowsToDraw = 4;
			for (i = 0; i <= rowsToDraw; ++i) {
				px = x + 11 * i;
				MainCanvas.iconSprites[0].drawAllParts(g, frame + 1, 0, px, y, 0, 0, 0);
			}
			if (rowsToDraw < 4) {
				offset = statOffsets[Hero.STAT_CAREFUL] + 7 + (displayIndex - startIndex + 1) * 4;
				min = statData[offset + 2];
				max = statData[offset + 3];

				px += 11;
				// The partial icon's clip width grows with the position inside the current range.
				// Example: min 20, max 40 and amount 30 give 300 / 80 = 3 pixels.
				int width = (30 * (amount - min)) / (4 * (max - min));
				if (width < 0) width = 0;

				g.setClip(px, 10, width , 176);
				MainCanvas.iconSprites[0].drawAllParts(g, frame + 1, 0, px, y, 0, 0, 0);
			}
		}
	}

	public static void drawPanel(Graphics g, boolean close, int y) {
		g.setClip(0, 10, 176, 176);

		boolean shifted;
		// Everything is shifted down by y while the player actor is above pixel row 153 and status
		// byte 0 is at least 1; the same shift is undone at the end.
		if (shifted = (MainCanvas.actors[0].y >> 8) < 153 && WorldScreen.statusBytes[0] >= 1) {
			g.translate(0, y);
		}

		if (!close) {
			// Draw profile
			drawBox(g, 2, 5, 27, 27, 4891536, 0, 0);
			drawBox(g, 28, 18, 143, 13, 3635849, 0, 0);

			Hero hero = MainCanvas.players[WorldScreen.selectedActor];
			byte actorIndex = hero.state[Hero.STATE_ACTOR_SLOT];

			MainCanvas.actors[actorIndex].sprite.paletteIndex = hero.state[Hero.STATE_ANIM];
			MainCanvas.actors[actorIndex].sprite.drawAllParts(g, 42, 0, 15, 18, 0, 0, 0);

			String name = GloftMMN.getString(hero.stats[Hero.STAT_NAME]);
			MainCanvas.textFont.drawText(g, name, 32, 19, 20, 0);
			drawStats(g, hero, 113, 20);
			scrollTicks += MainCanvas.elapsedMillis;
		} else if (pendingText != null) {
			drawBox(g, 2, 30, 176 - 7, 51, 0xFFFFFF, 0, 0);
			pendingText = clipText(pendingText, 51, textAlign);

			// Short text blocks are centred in the 51-pixel box: a block 24 pixels high starts 13
			// pixels lower.
			MainCanvas.textFont.drawText(g, pendingText, 88, 32 + (textBlockHeight < 48 ? (51 - textBlockHeight) / 2 : 0), 17, 1);
			MainCanvas.hudActors[7].sprite.drawAllParts(g, 39, 0, 165, 77, 0, 0, 0);
		}

		if (shifted) {
			g.translate(0, -y);
		}
	}

	/**
	 * Queue entries are plain strings: a leading '#' marks a system message with title 330, a
	 * leading '~' a portrait panel, and anything else uses title 327. Only the head is drawn.
	 */
	public static String pendingText;
	public static Vector messageQueue = new Vector();
	public static boolean needsRedraw = true;
	public static int lineHeight;

	/**
	 * Draws the head of the queue only when needsRedraw is set and then clears the flag, so a
	 * caller must set it again for the next page or message.
	 */
	public static void drawMessage(Graphics g) {
		final int Y_TRANSLATION = 90;

		if (!needsRedraw) return;
		g.setClip(0, 10, 176, 176);

		if (messageQueue.size() > 0) {
			// Show box
			String message;
			String title;
			int color1, color2;

			message = (String) messageQueue.elementAt(0);

			if (message.charAt(0) == '#') {

				eventHandled = true;
				if (MainCanvas.frameCounter == 0)
					GloftMMN.playTrack(2);
				title = GloftMMN.getString(330);
				message = message.substring(1,message.length());
				color1 = 0x00FF0000;
				color2 = 0;
				textAlign = 1;
			} else if (message.charAt(0) == '~') {
				textAlign = 2;
				Hero speaker = null;

				// For a '~' message, the speaker is the selected hero. With none selected it is
				// the first active hero with a spawn point or a non-negative STAT_ID, and with
				// status byte 0 at 40 it is the first hero with STAT_ID 5. If none is found,
				// substate becomes 0xFF and nothing is drawn; selectedActor is restored afterwards.
				int old = WorldScreen.selectedActor;
				if (WorldScreen.selectedActor == -1) {
					for (int i = 1; i < MainCanvas.players.length; ++i) {
						if (MainCanvas.players[i] != null
								&& (MainCanvas.players[i].spawnPoint != null || MainCanvas.players[i].stats[Hero.STAT_ID] >= 0)
								&& MainCanvas.players[i].state[Hero.STATE_MODE] == 1) {
							speaker = MainCanvas.players[i];
							WorldScreen.selectedActor = i;
							break;
						}
					}
				} else if (WorldScreen.statusBytes[0] == 40) {
					for (int i = 1; i < MainCanvas.players.length; ++i) {
						if (MainCanvas.players[i] != null && MainCanvas.players[i].stats[Hero.STAT_ID] == 5) {
							speaker = MainCanvas.players[i];
							WorldScreen.selectedActor = i;
							break;
						}
					}
				} else {
					speaker = MainCanvas.players[WorldScreen.selectedActor];
				}

				if (speaker == null) {
					MainCanvas.substate = 0xFF;
					return;
				}

				g.setClip(0, 0, 176, 204);

				drawPanel(g, false, Y_TRANSLATION);
				pendingText = wrapText(message.substring(1,message.length()), 176 - 25);
				drawPanel(g, true, Y_TRANSLATION);

				WorldScreen.selectedActor = old;

				needsRedraw = false;
				return;
			}


			else  {
				title = GloftMMN.getString(327);
				color1 = 0;
				color2 = 11632793;
				textAlign = 0;
			}
			int boxWidth = 176 - 8;
			drawBox(g, 2, 64 + 5, boxWidth, 14, color2, color1, color1);

			MainCanvas.textFont.drawText(g, title, 88, 64 + 6, 17, 0);

			drawBox(g, 2, 64 + 5 + 12, boxWidth, 58, -1, color1, color1);

			// Wraps to 151 pixels and then clips to 58 pixels; clipText may split the message and
			// put the remainder back into the queue.
			String wrapped = wrapText(message, 176 - 25);
			message = clipText(wrapped, 58, textAlign);
			MainCanvas.textFont.drawText(g, message, 88, 83 + (textBlockHeight < 48 ? (51 - textBlockHeight) / 2 : 0), 17, 1);

			// Draw waiting button icon
			MainCanvas.hudActors[7].sprite.drawAllParts(g, 39, 0, 164, 135, 0, 0, 0);
		}

		needsRedraw = false;
	}

	/**
	 * Relies on textHeight from the wrapText call just before it and on lineHeight being non-zero.
	 * When the text is too tall, it cuts just after the newline that completes screenHeight /
	 * lineHeight lines and replaces the queue head with both pieces. Each piece gets its marker
	 * again, so the next page keeps its style. Example: line height 12 and height 58 give 4 lines
	 * per page.
	 */
	private static String clipText(String message, int screenHeight, int align) {
		if (textHeight > (screenHeight)) {
			int i, lines;
			for (i = 0, lines = 0; i < message.length(); ++i) {
				if (message.charAt(i) == '\n') ++lines;
				if (lines == (screenHeight) / lineHeight) {
					textBlockHeight = lines * lineHeight;
					String pieceA = message.substring(0, i + 1);
					String pieceB = message.substring(i + 1, message.length());
					message = pieceA;
					if (align != 0) {
						if (align == 2) {
							pieceA = "~" + pieceA;
							pieceB = "~" + pieceB;
						} else {
							pieceA = "#" + pieceA;
							pieceB = "#" + pieceB;
						}
					}

					if (messageQueue.size() > 0) {
						messageQueue.removeElementAt(0);
					}
					messageQueue.insertElementAt(pieceB, 0);
					messageQueue.insertElementAt(pieceA, 0);
					textHeight = 0;
					return message;
				}
			}
			return message;
		}
		textHeight = 0;
		return message;
	}

	public static int textBlockHeight;
	/**
	 * Set by the event handlers when they produced a reply; updateScene does not call
	 * talkToHero while it is set and clears it on every call.
	 */
	public static boolean eventHandled;
	public static int textAlign;

	public static int textHeight;

	/**
	 * Greedy wrapping: the line grows one character at a time until its measured width reaches
	 * width, then backs up to the previous space or newline and breaks there. textHeight gains
	 * lineHeight per line, and textBlockHeight keeps the total. Existing newlines only act as
	 * break points here; they do not start a line early. A word wider than the line has nothing
	 * to back up to, so its line grows past the width until the word ends.
	 */
	public static String wrapText(String message, int width) {
		int start = 0;
		int position = 1;
		String wrapped = "";


		textHeight = 0;

		do {
			MainCanvas.textFont.measureText(message.substring(start, position));
			if (SpriteSheet.maxWidth >= width) {
				int end = position;
				if (message.charAt(position) == ' ' || message.charAt(position) == '\n') --position;
				for (; position >= start && message.charAt(position) != ' ' && message.charAt(position) != '\n'; --position) {
				}
				if (position < start) {
					position = end + 1;
					continue;
				}
				wrapped += message.substring(start, position) + "\n";
				textHeight += lineHeight;

				start = position + 1;
				position = start + 1;
			} else {
				++position;
			}
		} while (position < message.length());

		wrapped += message.substring(start, message.length());
		textHeight += lineHeight;
		textBlockHeight = textHeight;

		return wrapped;
	}

	public static void addMessage(String text) {
		messageQueue.addElement(text);
	}

	/**
	 * Raising keeps the largest value; dropping clears only when the dropped value is the current
	 * one, with no memory of others. Example: raising 0x2E and then 0x2F gives 0x2F, and dropping
	 * 0x2F gives -1 even though 0x2E was never dropped.
	 */
	public static void setPriority(boolean active, int priority) {
		if (active) {
			if (priority > currentPriority) {
				currentPriority = priority;
			}
		} else {
			if (currentPriority == priority) {
				currentPriority = -1;
			}
		}
	}

	/**
	 * Called each frame: queued messages switch to mode 17, and a pending scene switches to
	 * mode 18 with that scene and is consumed. Otherwise talkToHero runs for a selected hero
	 * unless a handler set eventHandled.
	 */
	public static void updateScene(Graphics g) {

		if (messageQueue.size() > 0) {
			MainCanvas.nextMode = 17;
			return;
		}
		if (MainCanvas.pendingScene >= 0) {
			MainCanvas.nextMode = 18;
			MainCanvas.sequenceTick = 0;
			MainCanvas.selectedScene = MainCanvas.pendingScene;
			MainCanvas.pendingScene = -1;
		} else {
			if (WorldScreen.selectedActor >= 0 && !eventHandled) {
				WorldScreen.talkToHero(g, true);
			}
		}
		eventHandled = false;
	}

	/**
	 * Low and high are equal in every row, so each message fires once per upward crossing of its
	 * threshold.
	 */
	private static short[][] ruleTable = {
		{ 10, },
		{ 1, 1, 219 },
		{ 10, 10, 220 },
		{ 25, 25, 221 },
		{ 45, 45, 222 },
		{ 60, 60, 223 },
		{ 85, 85, 224 },

		{ 11, },
		{ 1, 1, 225 },
		{ 10, 10, 226 },
		{ 25, 25, 227 },
		{ 35, 35, 228 },
		{ 60, 60, 229 },
		{ 80, 80, 230 },

		{ 12, },
		{ 10, 10, 231 },
		{ 25, 25, 232 },
		{ 45, 45, 233 },
		{ 60, 60, 234 },
		{ 90, 90, 235 },

		{ 13, },
		{ 10, 10, 236 },
		{ 20, 20, 237 },
		{ 40, 40, 238 },
		{ 61, 61, 239 },
		{ 85, 85, 240 },

		{ 18, },
		{ 1, 1, 244 },
		{ 10, 10, 245 },
		{ 20, 20, 246 },
		{ 35, 35, 247 },
		{ 45, 45, 248 },
		{ 70, 70, 249 },
		{ 95, 95, 250 },
	};

	/**
	 * Reapplies the current type with a fresh animation, after restoring the saved facing when
	 * there is one.
	 */
	public final void restoreState() {
		Actor actor = MainCanvas.actors[state[STATE_ACTOR_SLOT] & 0xFF];

		if (state[STATE_LAST_FACING] != -1) actor.mirror = state[STATE_LAST_FACING];
		setState(state[STATE_TYPE], -1, -1);
	}

	/**
	 * Stores the type and mirrors it in STAT_STATE; the action comes from byte 0 of the type's
	 * 5-byte entry in WorldScreen.entryTable (type 3 reads index 16). reset -1 restarts the action
	 * and its counters. facing 0 or 1 forces a facing, and any other value keeps the current one.
	 */
	public final void setState(int type, int facing, int reset) {
		Actor actor = MainCanvas.actors[this.state[STATE_ACTOR_SLOT] & 0xFF];

		actor.anim = -1;

		this.state[STATE_TYPE] = (byte) type;
		stats[Hero.STAT_STATE] = type;

		int action = WorldScreen.entryTable[1 + type * 5 + 0] & 0xFF;
		this.state[STATE_ACTION] = (byte) action;

		if (reset == -1) {
			actor.setAnim(action);

			this.state[STATE_FRAME_COUNTER] = 0;
			this.state[STATE_FRAME_PAUSE] = 0;
			this.state[STATE_FRAMES_LEFT] = (byte) actor.animLength(action);
			this.state[STATE_LEADER] = 0;
		}

		if (facing == 0) {
			actor.mirror = 0;
			return;
		}
		if (facing == 1) {
			actor.mirror = 1;
		}
	}

	/**
	 * Per-frame behaviour for one hero. Actions other than 2 and 3 cycle the type's animation with
	 * the frame counters. Actions 2 and 3 walk a chain of path nodes from WorldScreen.actorData,
	 * but action 2 on the selected hero starts an interaction instead.
	 */
	public final void stepMove() {
		if (!isFieldMode()) return;
		if (busy) return;
		Actor actor = MainCanvas.actors[state[STATE_ACTOR_SLOT] & 0xFF];

		byte leaderIndex;
		// A hero with a leader waits while the leader is busy, and idles while the leader is
		// triggered by tickTriggers and it is not.
		if ((leaderIndex = state[STATE_LEADER]) != 0) {
			Hero leader = MainCanvas.players[leaderIndex];
			if (leader.busy) {
				return;
			}
			if (state[STATE_FLAGS] != 1 && leader.state[STATE_FLAGS] == 1) {
				actor.setAnim(0);
				return;
			}
		}

		int action;
		if ((action = state[STATE_ACTION] & 0xFF) != 0x02 && action != 0x03) {

			int counter = state[STATE_FRAME_PAUSE] & 0xFF;
			int limit;
			// Right after setState both counters are 0, so the action restarts. FRAME_PAUSE then
			// counts up each call and wraps to 0 at the action length minus one, which restarts it
			// again; on the calls in between, the actor is set to action 0 whenever isDone
			// reports true.
			if ((limit = state[STATE_FRAME_COUNTER] & 0xFF) == 0 && counter == 0 || counter == limit - 1) {
				actor.setAnim(action);
			} else {
				if (counter == (state[STATE_FRAMES_LEFT] & 0xFF) - 1) {
					state[STATE_FRAME_PAUSE] = 0;
					return;
				}
				if (actor.isDone()) {
					actor.setAnim(0);
				}
			}

			state[STATE_FRAME_PAUSE]++;
		} else {
			if (action != 0x03 && WorldScreen.selectedActor == state[STATE_HERO]) {
				actor.setAnim(0);
				WorldScreen.setHeroTarget(this, MainCanvas.players[0]);
				return;
			}

			// Path to destination
			short actorInfo[] = WorldScreen.actorData[state[STATE_GROUP] & 0xFF];

			// On the first step the path begins at the group's first node (actorData field 8). The
			// hero is moved to the group's start point, and its old collision mark is cleared
			// first.
			if (state[STATE_PATH_NODE] == -1) {

				if (pathPoint == null) {
					pathPoint = new int[2];
				}

				state[STATE_PATH_NODE] = (byte) actorInfo[8];

				WorldScreen.tileMap[(position[0] >> 8) + ((position[1] >> 8) * WorldScreen.xWidth)] &= ~0x3E00;

				WorldScreen.actorToIsoExact(state[STATE_GROUP], position);

				moveTo(position[0], position[1]);
			}

			int index;
			// The current node id is resolved to an actor index, and that actor's point becomes
			// the walk target.
			WorldScreen.actorToIsoExact(index = WorldScreen.findActorKind(0x20, state[STATE_PATH_NODE]), pathPoint);

			final int x0 = position[0], y0 = position[1];
			boolean arrived = walkTo(pathPoint);
			final int x1 = position[0], y1 = position[1];

			// When this step brings the hero from outside the 176 by 176 view into it,
			// collectHeroes is set and the visible list is emptied for rebuilding.
			if (!WorldScreen.collectHeroes) {
				int coords[] = new int[2];
				WorldScreen.worldToIso(x0, y0, coords);

				if (coords[0] < WorldScreen.scrollX || coords[0] > WorldScreen.scrollX + 176 || coords[1] < WorldScreen.scrollY
						|| coords[1] > WorldScreen.scrollY + 176) {

					WorldScreen.worldToIso(x1, y1, coords);

					WorldScreen.collectHeroes = coords[0] >= WorldScreen.scrollX && coords[0] <= WorldScreen.scrollX + 176
							&& coords[1] >= WorldScreen.scrollY && coords[1] <= (WorldScreen.scrollY + 176);
					if (WorldScreen.collectHeroes) {
						WorldScreen.visibleHeroes.removeAllElements();
					}

				}
			}

			// walkTo already wrote the new position, so the old one is put back first; moveTo can
			// then clear the old collision cell before tagging the new one.
			position[0] = x0;
			position[1] = y0;
			moveTo(x1, y1);

			// On arrival, node field 4 decides what happens next: -3 goes back to type 0, -2 takes
			// the hero off the map and sets its mode to 0, and anything else is the next node id.
			if (arrived) {
				short node;
				if ((node = (actorInfo = WorldScreen.actorData[index])[4]) == -3) {
					setState(0, -1, -1);
					return;
				}
				if (node == -2) {
					state[STATE_MODE] = 0;
					moveTo(-255, -255);
					return;
				}
				state[STATE_PATH_NODE] = (byte) (actorInfo[4]);
				return;
			}
		}

	}

	/**
	 * Reads min count, max count, row count and the row ids at idListOffset, advancing it past them.
	 * It then picks a random count in that range of distinct ids; with exclude, the count is
	 * capped by the rows that are not excluded. Example: min 1, max 3, 4 rows and one excluded
	 * match cap max at 3. It returns null when the count is 0.
	 */
	private static byte[] pickIds(byte[] exclude) {

		final int MAX_PICKS = 0x08;
		byte picks[] = new byte[MAX_PICKS];
		int index = 0;

		int minCount = WorldScreen.stateTable[idListOffset++] & 0xFF;
		int maxCount = WorldScreen.stateTable[idListOffset++] & 0xFF;
		final int rows = WorldScreen.stateTable[idListOffset++] & 0xFF;

		for (int i = 0; i < rows; ++i) {
			picks[i] = WorldScreen.stateTable[idListOffset++];
		}

		if (exclude != null) {
			int realRows = rows;

			byte value;
			for (int i = 0; i < exclude.length; ++i) {
				value = exclude[i];

				for (int k = 0; k < rows; ++k) {
					if (picks[k] == value) {
						--realRows;
					}
				}
			}

			if (maxCount > realRows) {
				maxCount = realRows;
			}

			if (minCount > maxCount) {
				minCount = maxCount;
			}
		}

		final int qty = GloftMMN.randomInt(minCount, maxCount + 1);
		if (qty > 0) {
			byte data[] = new byte[qty];

			int j;
			boolean repeat;
			for (int i = 0; i < data.length; ++i) {
				data[i] = -1;

				repeat = false;
				// A taken row is overwritten with -1, so drawing it again, or drawing an excluded
				// id, re-rolls until a fresh id comes up.
				while (data[i] == -1 || repeat) {
					index = GloftMMN.randomInt(0, rows);

					data[i] = picks[index];

					repeat = false;

					if (exclude != null) {
						for (j = 0; j < exclude.length; ++j) {
							if (data[i] == exclude[j]) {
								repeat = true;
								break;
							}
						}
					}
				}

				// Marks the chosen row as used so later picks in this call skip it.
				picks[index] = -1;
			}
			return data;
		}

		return null;
	}

	/**
	 * Normalises the direction to length 256. Within 32 units, an eighth of a tile, it snaps to
	 * the target and returns true. Otherwise a step is (direction * 120) / 1000, so about 30 units
	 * for a unit vector. It tests the straight tile and two alternatives and returns false after
	 * moving.
	 */
	private boolean walkTo(final int[] coords) {
		int dx, dy;

		moved = true;

		dx = coords[0] - position[0];
		dy = coords[1] - position[1];

		int len;
		if ((len = GloftMMN.sqrtFixed(dx * dx + dy * dy)) > 0) {
			dx = (dx << 8) / len;
			dy = (dy << 8) / len;
		}

		final int mov = 60;
		final int spd = 2;

		if (len <= 32) {
			position[0] = coords[0];
			position[1] = coords[1];
			return true;
		} else {
			int[] candidates = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

			final int px = position[0] + ((dx * mov * spd) / 1000);
			final int py = position[1] + ((dy * mov * spd) / 1000);

			final int tx = px >> 8;
			final int ty = py >> 8;
			final int x0 = position[0] >> 8;
			final int y0 = position[1] >> 8;

			final int dTx = tx - x0;
			final int dTy = ty - y0;

			candidates[0] = tx;
			candidates[1] = ty;

			// A diagonal step offers the two axis-aligned neighbours as alternatives, and a
			// straight step offers the two tiles at its sides. Example: heading east gives (x0, y0
			// + 1) and (x0, y0 - 1).
			if (dTx != 0 && dTy != 0) {
				candidates[5] = x0 + dTx;
				candidates[6] = y0;
				candidates[10] = x0;
				candidates[11] = y0 + dTy;
			} else {
				candidates[5] = x0 - dTy;
				candidates[6] = y0 + dTx;
				candidates[10] = x0 + dTy;
				candidates[11] = y0 - dTx;
			}

			int i, p;
			int testX, testY;
			for (i = 0; i < 3; ++i) {
				p = i * 5;
				// Alternatives are tested at tile centres (tile << 8 plus 127); the straight
				// candidate uses the exact next point.
				testX = (candidates[p + 0] << 8) + 127;
				testY = (candidates[p + 1] << 8) + 127;
				if (i == 0) {
					testX = px;
					testY = py;
				}

				int flags = WorldScreen.tileFlags(testX, testY);
				boolean free = flags != 1;
				boolean unblocked = !WorldScreen.tileBlocks(flags, testX, testY,
						state[STATE_HERO], this == MainCanvas.players[0]);
				boolean passable = free && unblocked;
				candidates[p + 2] = passable ? 1 : 0;

				candidates[p + 3] = WorldScreen.pixelDist(x0, y0, candidates[p + 0], candidates[p + 1]);

				candidates[p + 4] = WorldScreen.pixelDist(coords[0] >> 8, coords[1] >> 8, candidates[p + 0],
						candidates[p + 1]);

			}

			// Only when the straight step is blocked, the passable candidate closest to the goal
			// is chosen and the direction turns toward it. If none is passable, the original
			// direction is kept.
			if ((candidates[2]) != 1) {
				int best = -1;
				int bestDistance = 100000;
				for (i = 0; i < 3; ++i) {
					p = i * 5;
					if ((candidates[p + 2]) == 1 && candidates[p + 4] < bestDistance) {
						bestDistance = candidates[p + 4];
						best = i;
					}
				}
				if (best != -1) {
					p = best * 5;
					int ddx = (candidates[p + 0] - x0) << 8;
					int ddy = (candidates[p + 1] - y0) << 8;

					// Normalize the vector
					int r = GloftMMN.sqrtFixed(ddx * ddx + ddy * ddy);
					dx = (ddx << 8) / r;
					dy = (ddy << 8) / r;
				}
			}

			position[0] = position[0] + (dx * mov * spd) / 1000;
			position[1] = position[1] + (dy * mov * spd) / 1000;

			WorldScreen.moveHeroTo(this, dx, dy, 3, 2);

			return false;
		}
	}

	/**
	 * Velocities are in position units per second: elapsed milliseconds, capped at 150, scale dx
	 * and dy. Example: dx 256 over 100 ms moves 25 units. For the player actor, runOffset is added to
	 * the action, and the move is blocked when no actor is found 10 pixels ahead on the isometric
	 * side it is moving toward.
	 */
	public final void moveBy(int dx, int dy, int action, int facing) {

		Actor actor;
		boolean isPlayer = (actor = MainCanvas.actors[state[STATE_ACTOR_SLOT] & 0xFF]) == MainCanvas.actors[0];
		if (isPlayer) action += Hero.runOffset;

		if (action != -1) actor.setAnim(action);
		if (facing != -1) actor.mirror = facing;

		int displacement = (int) MainCanvas.elapsedMillis;
		final int MAX_DISPLACEMENT = 150;

		if (displacement > MAX_DISPLACEMENT) {
			displacement = MAX_DISPLACEMENT;
		}

		boolean block = false;

		final int nx = position[0] + (dx * displacement) / 1000;
		final int ny = position[1] + (dy * displacement) / 1000;

		if (isPlayer) {
			int[] coords = {0, 0};
			WorldScreen.worldToScreen(nx, ny, coords);
			if (dy < 0 || dx > 0) coords[0] += 10;
			if (dy > 0 || dx < 0) coords[0] -= 10;

			if (WorldScreen.findSlotActorForPoint(coords) == -1) block = true;
		}

		// Tries the full move, then x only, then y only, each against a blocking circle of radius
		// 127, so the hero slides along walls.
		if (!block) {
			moved = true;
			if (!WorldScreen.blockedCircle(nx, ny, 127)) {
				position[0] = nx;
				position[1] = ny;
			} else if (!WorldScreen.blockedCircle(nx, position[1], 127)) {
				position[0] = nx;
			} else if (!WorldScreen.blockedCircle(position[0], ny, 127)) {
				position[1] = ny;
			}
		}

		// Keeps the raw input direction and its projection onto the isometric axes, both
		// normalised, for later use by WorldScreen.
		moveInput[0] = dx;
		moveInput[1] = dy;
		WorldScreen.normalizeVec(moveInput);

			moveDelta[0] = (dx * WorldScreen.isoAxisA[0] + dy * WorldScreen.isoAxisB[0]) >> 8;
			moveDelta[1] = (dx * WorldScreen.isoAxisA[1] + dy * WorldScreen.isoAxisB[1]) >> 8;

			WorldScreen.normalizeVec(moveDelta);

			if (isPlayer) Hero.lastMoveTime = 0;
	}

	/**
	 * If an action slot is in use, stamps its item's duration entry with the current game time. It
	 * then idles the player actor, clears the slot, drops one message and returns to mode 0.
	 */
	public static void resetWorld() {
		if (WorldScreen.actionSlot != -1) {
			int index = WorldScreen.itemField(WorldScreen.recordField(WorldScreen.actionSlot, 5), -1);
			WorldScreen.itemDurations[index] = WorldScreen.gameTime;
		}

		MainCanvas.actors[0].setAnim(0);

		WorldScreen.actionSlot = -1;
		WorldScreen.popMessage();

		MainCanvas.nextMode = 0;
		MainCanvas.counters[3] = 0;
	}
}
