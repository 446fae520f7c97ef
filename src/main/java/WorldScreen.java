/*
 * Loads one isometric stage and then draws and runs it, keeping every piece of state in static
 * fields shared with MainCanvas, Hero and GloftMMN. loadStage must run first; runLoadStep is then
 * called once per frame until it returns true, and its steps fill actorData, worldActors, tileMap,
 * tileActors and the per-type lookup arrays that collision, hover and rendering read. Tile
 * positions are 8.8 fixed point (256 per tile), and worldToIso and isoToWorld convert between them
 * and isometric pixels. drawView paints ground, overlay and still actors into a wrapping back
 * buffer and redraws only the edge strips uncovered by a scroll. It then draws animated actors,
 * heroes and the player straight to the screen. The hover, talk, timed-action, message, clock and
 * money methods drive play through the same shared fields and MainCanvas mode values.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldScreen
{
	/**
	 * Slot 0 holds the ground tile sheet (step 15), slot 1 the overlay sheet (step 17), and slot 3
	 * + kind the sheet for actor kind 0-24 (step 9); loadStage allocates 33 slots.
	 */
	public static SpriteSheet[] layerSprites;		// level sprites
	/**
	 * Parallel to actorData; entries stay null for marker rows (kind 25 or more) and for rows
	 * whose field 5 is -127.
	 */
	public static Actor[] worldActors;		// actors
	public static boolean initialized = false;
	/**
	 * Rows of signed 16-bit fields read at step 7: field 0 is the kind, 1-2 the pixel position, 3
	 * the animation, 4 the frame set used as palette index, 5-6 the tile cell after step 11, 8 a
	 * mirror flag and 9 is -1 or -2 depending on where the cell came from.
	 */
	public static short[][] actorData;		// actor data
	public static short actorCount;			// actor count
	public static Graphics layerGraphics;		// target graphics to render into
	/**
	 * Each 90-byte stage block holds 15 ground entries of 3 bytes (frame, frame set, flag)
	 * followed at +45 by 15 overlay entries (frame, frame set, signed y offset); tile type t uses
	 * entry t - 1.
	 */
	public static byte[] tiles;				// tile type table, 90 bytes per stage
	/**
	 * Entry 3 * scene gives the ground layer index, the overlay layer index and the tile stage
	 * used to index the tiles table.
	 */
	public static byte[] stageTable;		// stage table: 3 entries per stage
	/**
	 * Byte 0 is the column count, byte 1 the row count, and the tile at (col, row) sits at 2 + col
	 * + row * cols; only the two layers the stage uses are filled.
	 */
	public static byte[][] tileLayers;		// tile layers unpacked into one byte per tile instead of packed nibbles
	/**
	 * Kind 1 is blocked, kind 2 carries an actor slot, and kind 3 is used only during step 11;
	 * tileFlags reports 1 for any position outside the map.
	 */
	public static short[] tileMap;			// per tile: bits 0-1 kind, bits 2-8 actor slot, bits 9-13 hero index
	/**
	 * 512 bytes give 128 slots of 4 actorData indices each, with -1 marking an empty place; the
	 * slot number fits the 7 bits that tileMap reserves for it.
	 */
	public static byte[] tileActors;		// actor indices per actor slot, 4 per slot
	public static Image tileImage;
	public static int tileImageWidth;
	public static int tileImageHeight;
	public static byte[] groundTiles = null;		// ground tile layer
	public static byte[] overlayTiles = null;	// overlay tile layer
	/**
	 * Copied signed from the ground layer header at step 6 and used as the row stride of the tile
	 * layers.
	 */
	public static byte mapCols = -1;		// current level, column count
	public static byte mapRows = -1;		// current level, row count
	/**
	 * Set at step 6 from the same header as mapCols and mapRows but read unsigned; tileMap uses
	 * these as its stride.
	 */
	public static int xWidth;				// map width in tiles
	public static int yHeight;				// map height in tiles
	/**
	 * Computed at step 6 as (rows + cols) * 8 + 48 pixels; for example 20 columns and 15 rows give
	 * 328.
	 */
	public static int height;
	/**
	 * 8.8 screen direction of one step along tile x; isoAxisB is the one for tile y, and
	 * worldToIso and moveHeroTo mix both.
	 */
	public static int[] isoAxisA = { 128, 128 };
	public static int[] isoAxisB = { -128, 128 };
	public static int groundLayer;
	public static int overlayLayer;
	public static int tileStage;
	/**
	 * Byte offset of the current stage block inside tiles, tileStage * 90.
	 */
	public static int stageOffset;			// offset into the tile type table
	/**
	 * Isometric pixel shown at the top-left of the 176x176 view; step 24 sets both to -1000 so the
	 * first drawView sees a large move.
	 */
	public static int scrollX;				// scroll position
	public static int scrollY;
	/**
	 * drawView compares the scroll with these to find the move since the last paint.
	 */
	public static int lastScrollX = -10000;
	public static int lastScrollY = -10000;
	public static byte[] typeTable = null;
	public static short[] typeOffsets = null;
	public static byte[] labelIndex = null;
	public static byte currentScene;
	/**
	 * Tile cells of the four corners of the rectangle renderLayer last drew; with fullRedraw false
	 * it reuses them.
	 */
	public static int[] cornerA;
	public static int[] cornerB;
	public static int[] cornerC;
	public static int[] cornerD;
	/**
	 * Per row of the drawn rectangle, the leftmost and rightmost tile x in 8.8, so at most 32 rows
	 * can be held.
	 */
	public static int[] edgeLeft;
	public static int[] edgeRight;
	/**
	 * Screen rectangle of the current renderLayer call, against which drawClipped and the layer-2
	 * actor pass test.
	 */
	public static int clipX;
	public static int clipY;
	public static int clipW;
	public static int clipH;
	/**
	 * Indices of one-frame actors that overlap the back buffer, rebuilt by drawView whenever the
	 * view moves; the byte store holds indices up to 255 and the array holds 64.
	 */
	public static byte[] visibleIdx;
	public static int visibleCount;
	/**
	 * Per-type lookups for tile types 1-15 built at step 24 from the current stage block so
	 * renderLayer need not index tiles.
	 */
	public static byte[] groundFrame;
	public static byte[] groundFrameSet;
	public static byte[] overlayFrame;
	public static byte[] overlayFrameSet;
	public static byte[] typeYOffset;
	public static byte[] typeFlag;
	/**
	 * Footprint sizes from findTypeInfo fields 1 and 2; values up to 4 are tiles, 6 is never
	 * redrawn by drawActors, 7 is always redrawn, and above 7 the actor is kept out of visibleIdx.
	 */
	public static byte[] actorSizeA;
	public static byte[] actorSizeB;
	/**
	 * Pixel bounds of each visible actor at scroll 0, filled at step 24; drawing code subtracts
	 * the scroll.
	 */
	public static int[][] actorBounds;
	/**
	 * When true, step 8 restores the game from MainCanvas.saveBuffer and the progress bar starts
	 * at 8 of 31; step 24 clears it.
	 */
	public static boolean fullReload;
	/**
	 * A dialog index that step 24 passes to Hero.updateDialog once loading ends; -1 means none.
	 */
	public static int pendingSelect;
	public static Graphics backGraphics;
	/**
	 * players index of the active hero with a body sprite nearest to the player, chosen by
	 * updateHeroes; -1 when none.
	 */
	public static byte nearestIndex;
	public static int itemCount;
	/**
	 * Items read by loadRecords; itemOffsets holds the start of each item inside itemTable, and
	 * itemDurations has one slot per item that step 8 restores.
	 */
	public static byte[] itemTable;
	public static int[] itemOffsets;
	public static long[] itemDurations;
	/**
	 * Both are cleared by talkToHero: moveDone becomes true when the target's reply ends,
	 * actorMoved when the player's animation ends.
	 */
	public static boolean moveDone;
	public static boolean actorMoved;
	public static int recordCount;
	/**
	 * 11-byte records: 0 scene or 255 for any, 1 actor kind, 5 item id, 6 player animation, 8
	 * quick bit plus step limit, 9 target slot, 10 overlay animation or 255.
	 */
	public static byte[] recordTable;
	/**
	 * hoverActor indexes actorData and selectedActor indexes MainCanvas.players; updateHover sets
	 * at most one of them and -1 means none.
	 */
	public static int hoverActor;
	public static int selectedActor;
	public static int idleTicks;
	/**
	 * Record index of the running timed action, read by updateAction and drawActionOverlay.
	 */
	public static byte actionSlot;
	/**
	 * Completed player animation loops needed to finish the action; 0 and 127 end it on the first
	 * update.
	 */
	public static byte stepLimit;
	public static int durationBase;
	public static int durationSeconds;
	/**
	 * Game time the action's clock jump lands on; updateAction copies it into gameTime.
	 */
	public static long endTime;
	public static byte stepCount;
	public static boolean quickMode;
	public static int stateTicks;
	public static Actor activeActor;
	/**
	 * Compared with actorData field 7 by findSlotActor to find the actor the action takes place
	 * at; -1 means the hovered actor itself.
	 */
	public static byte targetSlot;
	public static int savedActorAnim;
	/**
	 * Scratch result of placePlayerAtTarget and talkToHero, copied into the player's position.
	 */
	public static int[] resultPos;
	/**
	 * Groups of a 3-byte header (label, byte, count at +2) followed by entries; see
	 * behaviorOffset.
	 */
	public static byte[] behaviorTable;
	public static byte[] stateTable;
	public static byte[] entryTable;
	/**
	 * pathAction and pathFrame pick the Hero.graphData node of the current reply, targetAnim is
	 * the target's reply animation and waitTicks the frames before it plays.
	 */
	public static int pathAction;
	public static int pathFrame;
	public static int waitTicks;
	public static int targetAnim;
	/**
	 * 2 when the chosen item is in neither of the target's lists, 0 when it is in itemIds and 1
	 * when it is in rewardIds.
	 */
	public static int hitKind;
	/**
	 * actorData index of the kind-29 actor under the player found by checkExit; -1 when none.
	 */
	public static int lockedActor;
	/**
	 * Strings whose first character is a kind digit added by queueMessage; drawMessage shows the
	 * head without that digit.
	 */
	public static Vector messageQueue;
	/**
	 * Each 1000 units are shown as one game minute by updateClock and formatTime.
	 */
	public static long gameTime;
	/**
	 * Reset to 100 by steps 6 and updateAction and rescaled by startAction so an action's duration
	 * passes during its animation.
	 */
	public static long clockSpeed;
	public static int lastMinute;
	/**
	 * Four labels built by applyEffects, each a sign, a stat name, '#' and the stat number, read
	 * back by drawStatChanges.
	 */
	public static String[] actionLabels;
	/**
	 * Record indices that collectActions found for one actor; availableCount says how many are
	 * valid.
	 */
	public static int[] availableItems;
	public static int availableCount;
	/**
	 * Set once the hover cursor is drawn so drawSelectedActor draws it once per frame;
	 * updateHeroes clears it.
	 */
	public static boolean hoverPending;
	/**
	 * 16 bytes restored from the save at offset 91 and filled at step 7 from the kind-30 and
	 * kind-31 rows.
	 */
	public static byte[] flags;
	/**
	 * 32 bytes restored from the save at offset 59; index 7 holds the scene and index 2 the hour.
	 */
	public static byte[] statusBytes;
	public static int loadStep;
	/**
	 * Marks which of the 15 tile types a layer uses so steps 16 and 18 build only those frames.
	 */
	public static byte[] usedTileTypes;
	/**
	 * Scene left last, set at step 24; step 7 uses it to start at the matching kind-29 actor.
	 */
	public static byte lastScene;
	/**
	 * scrolling is true for a frame whose scroll changed; fullRedraw stays true for one more frame
	 * so the first still frame also recomputes the tile edges.
	 */
	public static boolean scrolling;
	public static boolean fullRedraw;
	/**
	 * Heroes found in view by the first layer-3 pass after collectHeroes is set, plus the player;
	 * heroCount is the list size frozen at that point.
	 */
	public static Vector visibleHeroes;
	public static boolean collectHeroes;
	public static int heroCount;
	public static byte langCode;
	public static boolean priceDirty;
	/**
	 * Pairs per stat: slot 2i holds stat i before applyEffects and slot 2i+1 after it, so
	 * drawStatChanges can animate the change.
	 */
	public static int[] stateCopy;

	/**
	 * Gives the arrays their sizes and the selections and markers their none values before any
	 * load runs.
	 */
	static
	{
		cornerA = new int[] { 0, 0 };
		cornerB = new int[] { 0, 0 };
		cornerC = new int[] { 0, 0 };
		cornerD = new int[] { 0, 0 };
		edgeLeft = new int[32];
		edgeRight = new int[32];
		visibleIdx = new byte[64];
		pendingSelect = -1;
		itemTable = null;
		itemOffsets = null;
		itemDurations = null;
		actionSlot = -1;
		resultPos = new int[] { 0, 0 };
		messageQueue = new Vector();
		lastScene = -1;
		scrolling = true;
		fullRedraw = true;
		visibleHeroes = new Vector();
		collectHeroes = true;
		heroCount = 0;
		langCode = -1;
		priceDirty = false;
	}

	/**
	 * Reads the stage table and the tile type table from resource "/7"; an exception stops reading
	 * and is dropped, leaving later fields unset.
	 */
	public static void loadStage(boolean full)
	{
		layerSprites = new SpriteSheet[33];
		try
		{
			// Entry 1 is a stage count followed by 90 bytes per stage, entry 3 an entry count
			// followed by 3 bytes per entry, and loadTypeTable reads entry 4 from the same open
			// stream.
			GloftMMN.openResource("/7");
			GloftMMN.seekEntry(1);
			int stageCount = GloftMMN.readUnsignedByte();
			int size = stageCount * 90;
			tiles = new byte[size];
			GloftMMN.readBytesAt(tiles, 0, size);
			GloftMMN.seekEntry(3);
			int entryCount = GloftMMN.readUnsignedByte();
			stageTable = new byte[entryCount * 3];
			GloftMMN.readBytesAt(stageTable, 0, stageTable.length);
			loadTypeTable();
			// With full false the stream stays open for the caller to read more entries.
			if (full)
			{
				GloftMMN.closeStream();
				System.gc();
			}
		}
		catch (Exception exception)
		{
			return;
		}
	}

	/**
	 * Loads the HUD sprites from "/9" and builds the fixed hudActors slots the rest of the code
	 * uses (1 and 2 cursors, 7 bar frame, 11 money icon, 17 and 18 effects, 19 priority marker);
	 * it returns at once when both arrays already exist or full is false.
	 */
	public static void loadActors(boolean full)
	{
		if (full)
		{
			if ((MainCanvas.iconSprites != null) && (MainCanvas.hudActors != null))
				return;
			MainCanvas.iconSprites = new SpriteSheet[5];
			MainCanvas.hudActors = new Actor[20];
			GloftMMN.openResource("/9");
			MainCanvas.loadSprite(3, MainCanvas.iconSprites, 3, true, true, 1, true);
			MainCanvas.loadSprite(1, MainCanvas.iconSprites, 1, true, true, 1, true);
			MainCanvas.loadSprite(0, MainCanvas.iconSprites, 0, true, true, 1, false);
			GloftMMN.closeStream();
			MainCanvas.hudActors[7] = new Actor(MainCanvas.iconSprites[3], 0, 0, null);
			MainCanvas.hudActors[0] = new Actor(MainCanvas.iconSprites[1], 0, 0, null);
			MainCanvas.hudActors[3] = new Actor(MainCanvas.iconSprites[1], 0, 0, null);
			MainCanvas.hudActors[4] = new Actor(MainCanvas.iconSprites[1], 0, 0, null);
			MainCanvas.hudActors[1] = new Actor(MainCanvas.iconSprites[1], 0, 0, null);
			MainCanvas.hudActors[2] = new Actor(MainCanvas.iconSprites[1], 0, 0, null);
			MainCanvas.hudActors[17] = new Actor(MainCanvas.iconSprites[0], 0, 0, null);
			MainCanvas.hudActors[17].anim = -1;
			MainCanvas.hudActors[18] = new Actor(MainCanvas.iconSprites[0], 0, 0, null);
			MainCanvas.hudActors[18].anim = -1;
			MainCanvas.hudActors[19] = new Actor(MainCanvas.iconSprites[0], 0, 0, null);
			MainCanvas.hudActors[9] = new Actor(MainCanvas.iconSprites[3], 0, 0, null);
			MainCanvas.hudActors[10] = new Actor(MainCanvas.iconSprites[3], 0, 0, null);
			MainCanvas.hudActors[8] = new Actor(MainCanvas.iconSprites[3], 88, 102, null);
			MainCanvas.hudActors[8].setAnim(9);
			MainCanvas.hudActors[11] = new Actor(MainCanvas.iconSprites[0], 0, 0, null);
			MainCanvas.hudActors[12] = new Actor(MainCanvas.iconSprites[0], 0, 0, null);
		}
	}

	/**
	 * Loads the font from "/1", builds its image sets 1 and 0, frees the pixel data and builds
	 * charMap from character code to glyph index.
	 */
	public static void initTextTable()
	{
		GloftMMN.openResource("/1");
		MainCanvas.textFont = new SpriteSheet();
		MainCanvas.textFont.readData(GloftMMN.readEntry(0), 0, 2, false);
		byte[] extraChars = { 46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, -63, -60, -61, -59, -56, -55, -54, -53, -52, -51, -50, -49, -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, 40, 41, 45, 43, 47,
				94, 40, 41, 37, 62 };
		GloftMMN.closeStream();
		MainCanvas.textFont.buildImages(1, 0, -1, -1, 0);
		MainCanvas.textFont.buildImages(0, 0, -1, -1, 1);
		MainCanvas.textFont.releasePixels();
		MainCanvas.textFont.charMap = new byte[256];
		// Letters map to 3-28 and digits to 29-38, so 'C' becomes 5 and '7' becomes 36; unmapped
		// codes stay 0.
		for (char ch = 'A'; ch <= 'Z'; ch++)
			MainCanvas.textFont.charMap[ch] = (byte) (ch - 65 + 3);
		for (char ch = '0'; ch <= '9'; ch++)
			MainCanvas.textFont.charMap[ch] = (byte) (ch - 48 + 26 + 3);
		// Each extra character gets glyph 39 plus its place in the list; a byte listed twice keeps
		// the later index.
		for (int i = 0; i < extraChars.length; i++)
			MainCanvas.textFont.charMap[extraChars[i] & 0xFF] = (byte) (39 + i);
		MainCanvas.textFont.charMap[209] = 2;
		MainCanvas.textFont.setLineSpacing(2);
	}

	/**
	 * Reads a color count, skips one byte, then reads that many 16-bit colors for each palette set
	 * of spr in turn; an error is printed and leaves the remaining sets unfilled.
	 */
	private static void loadPalettes(int record, SpriteSheet spr)
	{
		try
		{
			GloftMMN.seekEntry(record);
			int colorCount = GloftMMN.readUnsignedByte();
			GloftMMN.readUnsignedByte();
			int setCount = spr.paletteCount;
			for (int set = 0; set < setCount; set++)
			{
				spr.palettes[set] = new int[colorCount];
				for (int color = 0; color < colorCount; color++)
					spr.palettes[set][color] = rgb15ToArgb(GloftMMN.readUnsignedShort());
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Drops the per-stage maps, actors and lookup arrays; sheets 3 and up are removed, while
	 * sheets 0 and 1 keep their objects but lose their images so steps 15-18 can refill them.
	 */
	public static void releaseBuffers()
	{
		tileMap = null;
		tileActors = null;
		if (worldActors != null)
		{
			for (int i = 0; i < worldActors.length; i++)
				worldActors[i] = null;
		}
		worldActors = null;
		if (layerSprites != null)
		{
			for (int i = 3; i < layerSprites.length; i++)
				layerSprites[i] = null;
			if (layerSprites[0] != null)
				layerSprites[0].clearImages();
			if (layerSprites[1] != null)
				layerSprites[1].clearImages();
		}
		groundFrame = null;
		groundFrameSet = null;
		overlayFrame = null;
		overlayFrameSet = null;
		typeYOffset = null;
		typeFlag = null;
		actorSizeA = null;
		actorSizeB = null;
		actorBounds = null;
		activeActor = null;
		actorData = null;
		tileMap = null;
		tileActors = null;
		groundTiles = null;
		overlayTiles = null;
	}

	/**
	 * Runs one loading step per call and advances loadStep, so the caller can repaint the progress
	 * screen between steps. It returns true only when step 24 finishes, and scene is the stage
	 * index. Step 6 needs stageTable from loadStage, steps 9-11 and 24 need actorData from step 7,
	 * and step 14 needs currentScene from step 1.
	 */
	public static boolean runLoadStep(Graphics gfx, int scene)
	{
		Hero player = MainCanvas.players[0];
		switch (loadStep)
		{
			// Step 0 resets hero collection, stops the track, reloads strings and font when
			// MainCanvas.needsRedraw is set and clears the 176x204 screen.
			case 0:
				collectHeroes = true;
				visibleHeroes.removeAllElements();
				GloftMMN.stopTrack();
				if (MainCanvas.needsRedraw)
				{
					GloftMMN.loadStringTable("/2", 0);
					System.gc();
					initTextTable();
				}
				Hero.messageQueue.removeAllElements();
				if (MainCanvas.dropTileImage)
				{
					tileImage = null;
					backGraphics = null;
					System.gc();
				}
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 204);
				break;
			case 1:
				// processSpawns matches currentScene against each hero's spawnPoint[0].
				statusBytes[7] = (byte) scene;
				currentScene = (byte) scene;
				break;
			case 2:
				// Step 2 clears the pending dialog and, for any load kind but 0, resets Hero state
				// and reloads its frame sprites.
				pendingSelect = -1;
				if (MainCanvas.loadKind != 0)
				{
					Hero.resetState();
					Hero.loadFrameSprites(true);
				}
				actionLabels = new String[4];
				break;
			case 3:
				// Step 3 frees hero and sprite images before step 4 drops the stage buffers, so
				// nothing from the old stage is reached once both ran.
				freeAll();
				break;
			case 4:
				releaseBuffers();
				groundTiles = null;
				overlayTiles = null;
				tileLayers = null;
				break;
			case 5:
				for (int i = 0; i < 5; i++)
					System.gc();
				break;
			// Step 6 reads the stage's ground and overlay layers; for scene 2 the entry starts at
			// stageTable[6].
			case 6:
			{
				clockSpeed = 100L;
				int entry = 3 * scene;
				groundLayer = stageTable[entry + 0];
				overlayLayer = stageTable[entry + 1];
				tileStage = stageTable[entry + 2];
				GloftMMN.openResource("/7");
				GloftMMN.seekEntry(2);
				int layerCount = GloftMMN.readUnsignedByte();
				tileLayers = new byte[layerCount][];
				// Layers are stored back to back, so every layer up to overlayLayer is read or
				// skipped, and layers after overlayLayer are never read. groundLayer must not exceed
				// overlayLayer, or its entry stays null.
				for (int layer = 0; layer <= overlayLayer; layer++)
				{
					int cols = GloftMMN.readUnsignedByte();
					int rows = GloftMMN.readUnsignedByte();
					// Two tiles are packed per byte, high nibble first; 20x15 tiles take 150 bytes
					// and unpack to 302 bytes with the header, and an odd tile count leaves the
					// last tile 0.
					int packedSize = cols * rows >> 1;
					if (layer != groundLayer && layer != overlayLayer)
						GloftMMN.skipBytes(packedSize);
					else
					{
						int pos = 0;
						tileLayers[layer] = new byte[cols * rows + 2];
						tileLayers[layer][pos++] = (byte) cols;
						tileLayers[layer][pos++] = (byte) rows;
						for (int i = 0; i < packedSize; i++)
						{
							int packed = GloftMMN.readUnsignedByte();
							tileLayers[layer][pos++] = (byte) (packed >> 4 & 0xF);
							tileLayers[layer][pos++] = (byte) (packed & 0xF);
						}
					}
				}
				GloftMMN.closeStream();
				// When both indices are equal, groundTiles and overlayTiles share one array.
				groundTiles = tileLayers[groundLayer];
				overlayTiles = tileLayers[overlayLayer];
				mapCols = groundTiles[0];
				mapRows = groundTiles[1];
				stageOffset = tileStage * 90;
				int cols = tileLayers[groundLayer][0] & 0xFF;
				int rows = tileLayers[groundLayer][1] & 0xFF;
				xWidth = cols;
				yHeight = rows;
				// With both axes at 128 this is (rows + cols) * 8 pixels of map height.
				height = (rows * isoAxisA[1] + cols * isoAxisB[1]) * 16 >> 8;
				height += 48;
				break;
			}
			case 7:
			{
				// Step 7 reads the scene's actor rows: a field count byte, that many little-endian
				// 16-bit fields, and a zero count ending the list; at most 140 rows fit.
				GloftMMN.openResource("/12");
				GloftMMN.seekEntry(0 + scene);
				actorData = new short[140][];
				actorCount = 0;
				int fieldCount;
				while ((fieldCount = GloftMMN.readUnsignedByte()) != 0)
				{
					actorData[actorCount] = new short[fieldCount];
					for (int i = 0; i < fieldCount; i++)
						actorData[actorCount][i] = (short) (GloftMMN.readUnsignedByte() | GloftMMN.readUnsignedByte() << 8);
					actorData[actorCount][1] = (short) (actorData[actorCount][1] * 100 / 100);
					actorData[actorCount][2] = (short) (actorData[actorCount][2] * 100 / 100);
					actorCount++;
				}
				GloftMMN.closeStream();
				// flags 0-7 come from fields 4-11 of the first kind-30 row and flags 8-15 from
				// fields 3-10 of the first kind-31 row, so every scene needs both kinds or the -1
				// index throws.
				int firstFlags = findActorKind(30, -1);
				System.out.println(firstFlags);
				short[] source = actorData[firstFlags];
				for (int i = 0; i < 8; i++)
					flags[i] = (byte) source[i + 4];
				int secondFlags = findActorKind(31, -1);
				short[] secondSource = actorData[secondFlags];
				for (int i = 8; i < 16; i++)
					flags[i] = (byte) secondSource[i - 8 + 3];
				int startActor;
				// The player starts at the centre of the tile under the first kind-26 marker.
				if ((startActor = findActorKind(26, -1)) >= 0)
					actorToIsoExact(startActor, MainCanvas.players[0].position);
				// Runs after the kind-26 start, so a kind-29 actor whose field 4 equals lastScene
				// overrides the start position.
				if (lastScene >= 0)
				{
					for (int i = 0; i < actorCount; i++)
					{
						if ((actorData[i][0] == 29) && (actorData[i][4] == lastScene))
						{
							actorToIsoExact(i, MainCanvas.players[0].position);
							break;
						}
					}
				}
				break;
			}
			case 8:
			{
				// Save layout read below: stats from 2, position at 38 and 42, money at 46,
				// gameTime at 51, statusBytes at 59-90, flags at 91-106, name at 107, flagBits at
				// 119, 16 times at 125, extra at 323, item durations at 363, vars at 900-1067,
				// flagsWord at 1068, message text at 1072, playerName at 1605, and 78-byte hero
				// records from 1615.
				if (fullReload)
				{
					System.arraycopy(MainCanvas.saveBuffer, 59, statusBytes, 0, 32);
					System.arraycopy(MainCanvas.saveBuffer, 91, flags, 0, 16);
					// Stats 3, 5, 7 and 9 are stored unsigned (0-255), the others as signed bytes.
					for (int i = 0; i < Hero.statCount; i++)
					{
						if ((i < 2) || (i > 9) || (i - 2) % 2 != 1)
							player.stats[i] = MainCanvas.saveBuffer[2 + i];
						else
							player.stats[i] = MainCanvas.saveBuffer[2 + i] & 0xFF;
					}
					// stats[0] selects the player's sprite sheet.
					MainCanvas.actors[0].sprite = MainCanvas.sprites[player.stats[0]];
					player.position[0] = MainCanvas.readInt(MainCanvas.saveBuffer, 38);
					player.position[1] = MainCanvas.readInt(MainCanvas.saveBuffer, 42);
					player.stats[Hero.STAT_MONEY] = MainCanvas.readInt(MainCanvas.saveBuffer, 46);
					gameTime = MainCanvas.readLong(MainCanvas.saveBuffer, 51);
					System.arraycopy(MainCanvas.saveBuffer, 107, Hero.eventFlags, 0, Hero.eventFlags.length);
					for (int i = 0; i < Hero.eventShown.length; i++)
						Hero.eventShown[i] = MainCanvas.saveBuffer[119 + i] == 1;
					for (int i = 0; i < 16; i++)
						Hero.timers[i] = MainCanvas.readLong(MainCanvas.saveBuffer, 125 + i * 8);
					System.arraycopy(MainCanvas.saveBuffer, 323, player.slotData, 0, player.slotData.length);
					for (int i = 0; i < itemDurations.length; i++)
						itemDurations[i] = MainCanvas.readLong(MainCanvas.saveBuffer, 363 + i * 8);
					for (int i = 0; i < 168; i++)
						Hero.glyphWidths[i] = MainCanvas.saveBuffer[900 + i] & 0xFF;
					Hero.textColor = MainCanvas.readInt(MainCanvas.saveBuffer, 1068);
					Hero.textName = "";
					// Each byte up to the first zero or 200 bytes becomes one char of the saved
					// text.
					for (int i = 0; (i < 200) && (MainCanvas.saveBuffer[1072 + i] != 0); i++)
						Hero.textName = new StringBuffer().append(Hero.textName).append(String.valueOf((char) (MainCanvas.saveBuffer[1072 + i] & 0xFF))).toString();
					// Hero.textName is still the interned "" literal only when no byte was appended,
					// so this reference test means at least one character was read.
					if (Hero.textName != "")
						Hero.setText(Hero.textName, 2);
					int textLength;
					// The player name runs for up to 10 bytes, ending early at a -127 byte.
					for (textLength = 0; (textLength < 10) && (MainCanvas.saveBuffer[1605 + textLength] != -127); textLength++)
						;
					MainCanvas.playerName = new String(MainCanvas.saveBuffer, 1605, textLength);
					for (int i = 1; i < MainCanvas.players.length; i++)
						MainCanvas.players[i] = null;
					for (int i = 1; i < MainCanvas.actors.length; i++)
						MainCanvas.actors[i] = null;
					// Up to 25 hero records of 78 bytes: byte 0 the slot (0 or less is unused),
					// 1-6 skill ids, 7-12 item ids, 13-18 reward ids (-1 empty), 19-53 stats,
					// 54-74 state and 75-77 the spawn point.
					for (int record = 0; record < 25; record++)
					{
						int base = 1615 + record * 78;
						byte slot;
						if ((slot = MainCanvas.saveBuffer[base + 0]) > 0)
						{
							MainCanvas.players[slot] = null;
							System.gc();
							MainCanvas.players[slot] = new Hero(-1, -1, -1, true, true);
							Hero hero = MainCanvas.players[slot];
							int count = 0;
							// Each list counts its non -1 bytes but copies the first count bytes,
							// so the file keeps used ids at the front.
							for (int i = 0; i < 6; i++)
							{
								if (MainCanvas.saveBuffer[base + 1 + i] != -1)
									count++;
							}
							if (count > 0)
							{
								hero.skillIds = new byte[count];
								System.arraycopy(MainCanvas.saveBuffer, base + 1, hero.skillIds, 0, count);
							}
							count = 0;
							for (int i = 0; i < 6; i++)
							{
								if (MainCanvas.saveBuffer[base + 7 + i] != -1)
									count++;
							}
							if (count > 0)
							{
								hero.itemIds = new byte[count];
								System.arraycopy(MainCanvas.saveBuffer, base + 7, hero.itemIds, 0, count);
							}
							count = 0;
							for (int i = 0; i < 6; i++)
							{
								if (MainCanvas.saveBuffer[base + 13 + i] != -1)
									count++;
							}
							if (count > 0)
							{
								hero.rewardIds = new byte[count];
								for (int i = 0; i < count; i++)
									hero.rewardIds[i] = MainCanvas.saveBuffer[base + 13 + i];
							}
							for (int i = 0; i < 35; i++)
								hero.stats[i] = MainCanvas.saveBuffer[base + 19 + i];
							hero.stats[Hero.STAT_NAME] += 187;
							System.arraycopy(MainCanvas.saveBuffer, base + 54, hero.state, 0, 21);
							hero.state[Hero.STATE_PATH_NODE] = -1;
							hero.state[Hero.STATE_FLAGS] = 0;
							hero.spawnPoint = new byte[3];
							System.arraycopy(MainCanvas.saveBuffer, base + 75, hero.spawnPoint, 0, 3);
							// The hero takes the first empty actor slot; animBase and spriteIndex
							// reduce to stats[0], so stats[0] = 1 gives sprite 1.
							for (int i = 0; i < MainCanvas.actors.length; i++)
							{
								if (MainCanvas.actors[i] == null)
								{
									int animBase = 7 + hero.stats[0] * 2;
									int spriteIndex = (animBase - 7) / 2;
									hero.state[Hero.STATE_ACTOR_SLOT] = (byte) i;
									MainCanvas.actors[i] = new Actor(MainCanvas.sprites[spriteIndex], 0, 0, null);
									if (i == 0)
										MainCanvas.overlayActors[0] = new Actor(MainCanvas.sprites[spriteIndex], 0, 0, null);
									break;
								}
							}
						}
						Hero.textStart = gameTime;
					}
					MainCanvas.counters[0] = -1;
					MainCanvas.counters[1] = -1;
					MainCanvas.counters[2] = 1;
					MainCanvas.counters[3] = 0;
					MainCanvas.counters[4] = 0;
					MainCanvas.counters[5] = 0;
					MainCanvas.counters[6] = 0;
				}
				int tileType;
				if (((tileType = groundTiles[3] & 0xF) > 0) && ((tiles[stageOffset + (tileType - 1) * 3 + 2] & 0xFF) != 0))
					;
				break;
			}
			case 9:
			{
				if (fullReload)
					statusBytes[2] = MainCanvas.saveBuffer[61];
				worldActors = new Actor[actorCount];
				// Step 9 loads sprites only for actor kinds 0-24 present in this scene, each into
				// layerSprites[3 + kind].
				byte[] usedKinds = new byte[25];
				for (int i = 0; i < actorCount; i++)
				{
					short kind;
					if ((kind = actorData[i][0]) < 25)
						usedKinds[kind] = 1;
				}
				GloftMMN.openResource("/13");
				for (int i = 0; i < GloftMMN.entryCount; i++)
				{
					if ((i < 25) && (usedKinds[i] == 1))
					{
						MainCanvas.loadSprite(i, layerSprites, 3 + i, false, false, -1, false);
						SpriteSheet spr = layerSprites[3 + i];
						// Setting color 0 to 0 gives it zero alpha, so that color draws
						// transparent.
						for (int j = 0; j < spr.palettes.length; j++)
						{
							if (spr.palettes[j] != null)
								spr.palettes[j][0] = 0;
						}
					}
				}
				GloftMMN.closeStream();
				break;
			}
			case 10:
			{
				for (int i = 0; i < actorCount; i++)
				{
					short kind;
					// Step 10 makes an Actor for each non-marker row whose field 5 is not -127,
					// placed at its pixel position.
					int isMarker = ((kind = actorData[i][0]) >= 25) ? 1 : 0;
					if ((isMarker == 0) && (actorData[i][5] != -127))
					{
						short worldX = actorData[i][1];
						short worldY = actorData[i][2];
						SpriteSheet spr = layerSprites[3 + kind];
						worldActors[i] = new Actor(spr, worldX, worldY, null);
						Actor actor = worldActors[i];
						short anim = actorData[i][3];
						short frameSet = actorData[i][4];
						actorData[i][3] = anim;
						actor.setAnim(anim);
						if (actorData[i][8] == 1)
							actor.mirror = 1;
						int frameCount = actor.sprite.seqCounts[actor.anim] & 0xFF;
						actor.frameTimer = 0;
						// The start frame is the x position modulo the frame count, so copies of
						// one animation are out of step; x 37 with 4 frames starts at frame 1.
						actor.frame = worldX % frameCount;
						short set = frameSet;
						// A negative frame set picks set 0 and a random animation, and both are
						// written back to fields 3 and 4.
						if (frameSet < 0)
						{
							set = 0;
							actorData[i][4] = 0;
							int randomAnim = GloftMMN.randomInt(0, actor.sprite.seqCounts.length);
							actorData[i][3] = (short) randomAnim;
							actor.setAnim(randomAnim);
						}
						else
							actorData[i][4] = set;
						// Each frame set of a sheet is built once, even when many actors share it.
						if ((spr.images == null) || (spr.images[set] == null))
							spr.buildImages(set, 0, -1, -1, set);
					}
				}
				// Pixel data is released once all actors are built, so no later step can build
				// another set from these sheets.
				for (int i = 3; i < layerSprites.length; i++)
				{
					if (layerSprites[i] != null)
						layerSprites[i].releasePixels();
				}
				break;
			}
			case 11:
			{
				// Step 11 builds tileMap in two passes: first a blocked or free kind per tile,
				// then the actor slots.
				byte[] layer = tileLayers[groundLayer];
				tileMap = new short[xWidth * yHeight];
				tileActors = new byte[512];
				for (int row = 0; row < yHeight; row++)
				{
					for (int col = 0; col < xWidth; col++)
					{
						int cellKind = 0;
						int tileType = layer[2 + col + row * xWidth] & 0xF;
						byte overrideKind = 0;
						int i;
						// Stops at the first sceneTable row for this scene and tile type whose
						// third byte is 1; the type in the table is stored one lower than in the
						// layer.
						for (i = 0; (i < MainCanvas.sceneTable.length / 3) && ((MainCanvas.sceneTable[i * 3 + 0] != scene) || (MainCanvas.sceneTable[i * 3 + 1] + 1 != tileType) || ((overrideKind = MainCanvas.sceneTable[i * 3 + 2]) != 1)); i++)
							;
						// A matching row gives kind 3, which an actor footprint may turn into a
						// slot and which otherwise becomes blocked after the actor pass.
						if (i != MainCanvas.sceneTable.length / 3)
						{
							if (overrideKind == 1)
								cellKind = 3;
						}
						else
						{
							// Without an override, an empty tile or a type whose ground flag byte
							// is nonzero is blocked.
							if ((tileType == 0) || ((tiles[stageOffset + (tileType - 1) * 3 + 2] & 0xFF) != 0))
								cellKind = 1;
						}
						tileMap[col + row * xWidth] = (short) cellKind;
					}
				}
				int nextSlot = 0;
				for (int i = 0; i < tileActors.length; i++)
					tileActors[i] = -1;
				for (int i = 0; i < actorCount; i++)
				{
					short kind;
					int isMarker = ((kind = actorData[i][0]) >= 25) ? 1 : 0;
					int sizeA = -1;
					int sizeB = -1;
					if (isMarker == 0)
					{
						short subKind = actorData[i][3];
						sizeA = findTypeInfo(kind, 1, subKind);
						sizeB = findTypeInfo(kind, 2, subKind);
					}
					// Markers and actors whose sizeA is above 4 claim one tile only.
					if ((sizeA > 4) || (isMarker != 0))
					{
						sizeA = 1;
						sizeB = 1;
					}
					int mirrored = ((isMarker == 0) && (actorData[i][8] == 1)) ? 1 : 0;
					int[] cell = { 0, 0 };
					short tileX;
					short tileY;
					if (isMarker != 0)
					{
						tileX = -1;
						tileY = -1;
					}
					else
					{
						tileX = actorData[i][5];
						tileY = actorData[i][6];
					}
					// Given fields 5 and 6 are swapped and shifted by one to form the cell, and
					// field 9 records -1; otherwise field 9 records -2 and the cell comes from the
					// pixel position.
					if ((isMarker == 0) && (tileX != -1) && (tileY != -1))
					{
						cell[0] = actorData[i][6] + 1;
						cell[1] = actorData[i][5] + 1;
						if (isMarker == 0)
							actorData[i][9] = -1;
					}
					else
					{
						if (isMarker == 0)
							actorData[i][9] = -2;
						// The pixel point is moved 8 px toward the facing side (markers 16 px
						// right and 8 px up) before isoToWorld, and the 8.8 result is cut to whole
						// tiles.
						int worldX = actorData[i][1];
						int worldY = actorData[i][2];
						if (isMarker != 0)
						{
							worldX += 16;
							worldY -= 8;
						}
						else if (mirrored != 0)
							worldX -= 8;
						else
							worldX += 8;
						isoToWorld(worldX, worldY, cell);
						cell[0] >>= 8;
						cell[1] >>= 8;
					}
					// From here on fields 5 and 6 hold the actor's tile cell, which drawActors and
					// findApproachPoint read; negative cells are stored before the clamp.
					if (isMarker == 0)
					{
						actorData[i][5] = (short) cell[0];
						actorData[i][6] = (short) cell[1];
					}
					if (cell[0] < 0)
						cell[0] = 0;
					if (cell[1] < 0)
						cell[1] = 0;
					// A mirrored actor swaps its sizes and moves its origin; sizeA 2 and sizeB 3
					// become 3 and 2 with cell x minus 1 and cell y plus 2.
					if (mirrored != 0)
					{
						int swap = sizeA;
						sizeA = sizeB;
						sizeB = swap;
						cell[0] -= sizeB - 1;
						cell[1] += sizeA - 1;
					}
					// The footprint covers sizeB tiles along +x and sizeA tiles along -y from the
					// cell, skipping tiles off the map.
					for (int dx = 0; dx < sizeB; dx++)
					{
						for (int dy = 0; dy < sizeA; dy++)
						{
							int mapX = cell[0] + dx;
							int mapY = cell[1] - dy;
							if ((mapX >= 0) && (mapX < xWidth) && (mapY >= 0) && (mapY < yHeight))
							{
								short value;
								int slot;
								// A tile that already has a slot shares it, so up to 4 overlapping
								// actors are listed per slot and a fifth is not recorded.
								if (((value = tileMap[mapX + mapY * xWidth]) & 3) == 2)
									slot = (value & 0x1FC) >> 2;
								else
									slot = nextSlot++;
								for (int j = 0; j < 4; j++)
								{
									if (tileActors[slot * 4 + j] == -1)
									{
										tileActors[slot * 4 + j] = (byte) (i & 0xFF);
										break;
									}
								}
								short current;
								// Blocked tiles keep their value even though their slot list still
								// gets the actor.
								if (((current = tileMap[mapX + mapY * xWidth]) != 1) && (current != 16384) && (current != -32768))
									tileMap[mapX + mapY * xWidth] = (short) (2 | slot << 2);
							}
						}
					}
				}
				// Kind-3 tiles that no actor covered end up blocked.
				for (int i = 0; i < tileMap.length; i++)
				{
					if (tileMap[i] == 3)
						tileMap[i] = 1;
				}
				break;
			}
			case 12:
			{
				// Step 12 creates heroes 1-4 for a new game (load kind 2 without a save), using
				// kind 13 instead of 9 for the first when the player's stats[0] is 0.
				if (!fullReload && (MainCanvas.loadKind == 2))
				{
					int[] kinds = { 9, 11, 12, 6 };
					if (player.stats[0] == 0)
						kinds[0] = 13;
					for (int i = 1; i < 5; i++)
					{
						MainCanvas.players[i] = new Hero(-1, i, kinds[i - 1], false, false);
						MainCanvas.players[i].state[Hero.STATE_HERO] = (byte) i;
						MainCanvas.players[i].recordSpawnPoint();
					}
				}
				Hero.loadFrameSprites(false);
				// On a new game or a reload the hero images are cleared (slot 5 too on a reload)
				// and frame sprites are loaded again.
				if (fullReload || (MainCanvas.loadKind == 2))
				{
					for (int i = 1; i < 5; i++)
						refreshHeroSlot(i);
					if (fullReload)
						refreshHeroSlot(5);
					Hero.loadFrameSprites(true);
					Hero.loadFrameSprites(false);
				}
				break;
			}
			case 13:
			{
				// Step 13 loads the player's frames for sprite 7 + stats[0] * 2 and marks that
				// sprite in Hero.animFrames.
				Hero.animFrames[0] = 0;
				Hero.animFrames[1] = 0;
				MainCanvas.players[0].loadFrames(7 + MainCanvas.players[0].stats[0] * 2, 0, true);
				Hero.animFrames[MainCanvas.players[0].stats[0]] = 1;
				break;
			}
			case 14:
				processSpawns();
				break;
			case 15:
			{
				GloftMMN.openResource("/10");
				MainCanvas.loadSprite(0, layerSprites, 0, false, false, 256, false);
				loadPalettes(1, layerSprites[0]);
				GloftMMN.closeStream();
				// Step 15 loads the ground sheet from "/10" and marks each tile type present; type
				// t in the layer marks index t - 1.
				usedTileTypes = new byte[16];
				int tileCount = mapCols * mapRows;
				for (int i = 0; i < tileCount; i++)
				{
					int tileType;
					if ((tileType = groundTiles[2 + i] & 0xF) > 0)
					{
						tileType--;
						usedTileTypes[tileType] = 1;
					}
				}
				break;
			}
			case 16:
			{
				for (int i = 0; i < 15; i++)
				{
					if (usedTileTypes[i] != 0)
					{
						// Step 16 builds only the used frames; frame set 255 falls back to set 0
						// and frame 255 builds nothing.
						int frameSet = tiles[stageOffset + i * 3 + 1] & 0xFF;
						int frame = tiles[stageOffset + i * 3 + 0] & 0xFF;
						if (frameSet == 255)
							frameSet = 0;
						if (frame != 255)
							layerSprites[0].buildImages(frameSet, frame, frame, -1, frameSet);
					}
				}
				// After the used frames are built, pixels and palettes are dropped, so a frame
				// missed here cannot be added later.
				usedTileTypes = null;
				layerSprites[0].releasePixels();
				layerSprites[0].releasePalettes();
				break;
			}
			case 17:
			{
				// Steps 17 and 18 repeat 15 and 16 for the overlay sheet from "/11", reading the
				// overlay half of the stage block at +45.
				GloftMMN.openResource("/11");
				MainCanvas.loadSprite(0, layerSprites, 1, false, false, 64, false);
				loadPalettes(1, layerSprites[1]);
				GloftMMN.closeStream();
				usedTileTypes = new byte[16];
				int tileCount = mapCols * mapRows;
				for (int i = 0; i < tileCount; i++)
				{
					int tileType;
					if ((tileType = overlayTiles[2 + i] & 0xF) > 0)
					{
						tileType--;
						usedTileTypes[tileType] = 1;
					}
				}
				break;
			}
			case 18:
			{
				for (int i = 0; i < 15; i++)
				{
					if (usedTileTypes[i] != 0)
					{
						int frameSet = tiles[stageOffset + 45 + i * 3 + 1] & 0xFF;
						int frame = tiles[stageOffset + 45 + i * 3 + 0] & 0xFF;
						if (frameSet == 255)
							frameSet = 0;
						if (frame != 255)
							layerSprites[1].buildImages(frameSet, frame, frame, -1, frameSet);
					}
				}
				layerSprites[1].releasePixels();
				layerSprites[1].releasePalettes();
				break;
			}
			case 20:
				GloftMMN.loadStringTable("/2", 0);
				break;
			case 22:
				initTextTable();
				break;
			case 23:
				// Step 0 drops the back buffer when MainCanvas.dropTileImage is set, and it is
				// created again here.
				if (tileImage == null)
				{
					tileImage = Image.createImage(tileImageWidth, tileImageHeight);
					backGraphics = tileImage.getGraphics();
				}
				break;
			case 24:
			{
				// Step 24 fills the per-type lookups for the 15 tile types.
				groundFrame = new byte[15];
				groundFrameSet = new byte[15];
				overlayFrame = new byte[15];
				overlayFrameSet = new byte[15];
				typeYOffset = new byte[15];
				typeFlag = new byte[15];
				for (int i = 0; i < 15; i++)
				{
					groundFrame[i] = (byte) (tiles[stageOffset + i * 3 + 0] & 0xFF);
					groundFrameSet[i] = (byte) (tiles[stageOffset + i * 3 + 1] & 0xFF);
					overlayFrame[i] = (byte) (tiles[stageOffset + 45 + i * 3 + 0] & 0xFF);
					overlayFrameSet[i] = (byte) (tiles[stageOffset + 45 + i * 3 + 1] & 0xFF);
					// The y offset is kept signed, so overlay tiles can be lifted or lowered.
					typeYOffset[i] = (byte) (tiles[stageOffset + 45 + i * 3 + 2] * 100 / 100);
					typeFlag[i] = (byte) (tiles[stageOffset + i * 3 + 2] & 0xFF);
				}
				actorSizeA = new byte[actorCount];
				actorSizeB = new byte[actorCount];
				actorBounds = new int[actorCount][];
				for (int i = 0; i < actorCount; i++)
				{
					short[] data = actorData[i];
					Actor actor = worldActors[i];
					// Bounds are taken with the actor at its pixel position and scroll 0, then
					// turned back into whole pixels.
					if ((data[0] < 25) && (data[5] != -127))
					{
						actorSizeA[i] = (byte) findTypeInfo(data[0], 1, data[3]);
						actorSizeB[i] = (byte) findTypeInfo(data[0], 2, data[3]);
						actor.x = data[1] << 8;
						actor.y = data[2] << 8;
						int[] box = actor.bounds();
						actorBounds[i] = new int[4];
						actorBounds[i][0] = box[0] >> 8;
						actorBounds[i][1] = box[1] >> 8;
						actorBounds[i][2] = box[2] >> 8;
						actorBounds[i][3] = box[3] >> 8;
					}
				}
				Hero.talkerIndex = -1;
				lockedActor = -1;
				hoverActor = -1;
				initialized = true;
				selectedActor = -1;
				hoverActor = -1;
				// Recording the scene here lets the next stage start at the kind-29 actor that
				// names it.
				lastScene = (byte) MainCanvas.selectedScene;
				scrollX = -1000;
				scrollY = -1000;
				MainCanvas.mode = 19;
				MainCanvas.nextMode = -1;
				MainCanvas.substate = -1;
				MainCanvas.sequenceTick = 0;
				MainCanvas.frameCounter = 0;
				gfx.setClip(0, 0, 176, 204);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 204);
				if (pendingSelect >= 0)
				{
					Hero.updateDialog(pendingSelect);
					pendingSelect = -1;
				}
				if (MainCanvas.loadKind == 2)
				{
					MainCanvas.counters[0] = 0;
					MainCanvas.counters[1] = 0;
					MainCanvas.counters[2] = 0;
					MainCanvas.counters[3] = 1;
					MainCanvas.players[5].recordSpawnPoint();
				}
				// Clears bit 8 of Hero.textColor when its low byte is 0 and no save was restored.
				if (!fullReload && ((Hero.textColor & 0xFF) == 0))
					Hero.textColor &= -257;
				fullReload = false;
				MainCanvas.loadKind = 0;
				GloftMMN.closeStream();
				Hero.eventHandled = false;
				if (MainCanvas.actors[0] != null)
					MainCanvas.actors[0].setAnim(0);
				return true;
			}
			default:
				break;
		}
		// The progress screen shows the step just finished; a normal load at step 12 draws 52% and
		// a 111-px bar, while a reload draws (step + 8) / 31 of the bar.
		if (loadStep > 0)
		{
			gfx.setClip(0, 0, 176, 204);
			gfx.setColor(0);
			gfx.fillRect(0, 0, 176, 204);
			MainCanvas.textFont.drawText(gfx, GloftMMN.getString(346), 87, 92, 17, 0);
			gfx.setColor(16711680);
			if (fullReload)
			{
				MainCanvas.textFont.drawText(gfx, new StringBuffer().append("").append(100 * (loadStep + 8) / 31).append(" %").toString(), 88, 104, 17, 0);
				// The bar grows to 213 px at its end, beyond the 176-px screen width.
				gfx.fillRect(0, 194, 213 * (loadStep + 8) / 31, 2);
			}
			else
			{
				MainCanvas.textFont.drawText(gfx, new StringBuffer().append("").append(100 * loadStep / 23).append(" %").toString(), 88, 104, 17, 0);
				gfx.fillRect(0, 194, 213 * loadStep / 23, 2);
			}
		}
		loadStep++;
		return false;
	}

	/**
	 * Expands 1-5-5-5 color to ARGB: bit 15 gives alpha 0 or 255 and each 5-bit channel is scaled
	 * by 255 / 31, so 0xFFFF gives 0xFFFFFFFF and 0x7C00 gives red with zero alpha.
	 */
	public static int rgb15ToArgb(int color)
	{
		return (color >> 15 & 0x1) * 255 << 24 | (color >> 10 & 0x1F) * 255 / 31 << 16 | (color >> 5 & 0x1F) * 255 / 31 << 8 | (color >> 0 & 0x1F) * 255 / 31;
	}

	/**
	 * Returns the first actorData row of the given kind, requiring field 3 to equal subKind unless
	 * subKind is -1; -1 when none matches.
	 */
	public static int findActorKind(int kind, int subKind)
	{
		for (int i = 0; i < actorCount; i++)
		{
			if (actorData[i][0] == kind)
			{
				if (subKind == -1)
					return i;
				if (actorData[i][3] == subKind)
					return i;
			}
		}
		return -1;
	}

	// centre of the tile the actor stands on, in 8.8 tile coordinates
	public static void actorToIsoExact(int index, int[] output)
	{
		// The marker point is moved 16 px right and 8 px up, then the 8.8 result is cut to whole
		// tiles and set to tile centre, so 0x0345 becomes 0x037F.
		isoToWorld(actorData[index][1] + 16, actorData[index][2] - 8, output);
		output[0] &= ~0xFF;
		output[1] &= ~0xFF;
		output[0] += 127;
		output[1] += 127;
	}

	/**
	 * Converts an 8.8 tile position to view pixels by subtracting the scroll from its isometric
	 * pixel.
	 */
	public static void worldToScreen(int worldX, int worldY, int[] output)
	{
		worldToIso(worldX, worldY, output);
		output[0] -= scrollX;
		output[1] -= scrollY;
	}

	/**
	 * Maps an 8.8 tile position to isometric pixels: one tile along x moves 16 px right and 8 px
	 * down, one along y 16 px left and 8 px down, offset by mapRows * 16 across and 40 down.
	 */
	public static void worldToIso(int worldX, int worldY, int[] output)
	{
		int halfWidth = mapRows * 32 / 2;
		int isoX = (worldX * isoAxisA[0] + worldY * isoAxisB[0] >> 8) * 32;
		int isoY = (worldX * isoAxisA[1] + worldY * isoAxisB[1] >> 8) * 16;
		int screenX = isoX >> 8;
		int screenY = isoY >> 8;
		int x = screenX + halfWidth;
		int y = screenY + 40;
		output[0] = x;
		output[1] = y;
	}

	private static void isoToWorld(int screenX, int screenY, int[] output)
	{
		// Inverts worldToIso to 8.8 tile coordinates, 10240 being the 40-px top offset in 8.8;
		// screen (16 + mapRows * 16, 48) gives tile (256, 0), and division truncates toward zero
		// above or left of the origin.
		int halfWidth = mapRows * 32 / 2 << 8;
		int x = screenX << 8;
		int y = screenY << 8;
		output[0] = (x - halfWidth) / 32 + (y - 10240) / 16;
		output[1] = (y - 10240) / 16 - (x - halfWidth) / 32;
	}

	/**
	 * Tests the four corners of a square of side radius around (x, y); any corner off the map,
	 * blocked, or refused by tileBlocks for hero 0 makes the result true.
	 */
	public static boolean blockedCircle(int x, int y, int radius)
	{
		int topLeft = tileFlags(x - radius / 2, y - radius / 2);
		int topRight = tileFlags(x + radius / 2, y - radius / 2);
		int bottomRight = tileFlags(x + radius / 2, y + radius / 2);
		int bottomLeft = tileFlags(x - radius / 2, y + radius / 2);
		if ((topLeft != 1) && !tileBlocks(topLeft, x, y, 0, true) && (topRight != 1) && !tileBlocks(topRight, x, y, 0, true) && (bottomRight != 1) && !tileBlocks(bottomRight, x, y, 0, true) && (bottomLeft != 1) && !tileBlocks(bottomLeft, x, y, 0, true))
			return false;
		return true;
	}

	public static int tileFlags(int worldX, int worldY)
	{
		// Positions outside the map report 1 so callers treat the map edge as blocked.
		if ((worldX >= 0) && (worldX < xWidth << 8) && (worldY >= 0) && (worldY < yHeight << 8))
			return tileMap[(worldX >> 8) + (worldY >> 8) * xWidth];
		return 1;
	}

	public static boolean tileBlocks(int tileFlags, int worldX, int worldY, int heroIndex, boolean checkDistance)
	{
		// Bits 9-13 hold the hero on the tile; a position of -1 makes any hero block, and with
		// checkDistance a hero other than heroIndex blocks only when GloftMMN.sqrtFixed of the
		// squared offset is at most 128.
		if ((tileFlags & 0x3E00) != 0)
		{
			if ((worldX == -1) || (worldY == -1))
				return true;
			int occupant = (tileFlags & 0x3E00) >> 9;
			if (heroIndex != occupant)
			{
				if (!checkDistance)
					return true;
				Hero hero;
				int deltaX = (hero = MainCanvas.players[occupant]).position[0] - worldX;
				int deltaY = hero.position[1] - worldY;
				if (GloftMMN.sqrtFixed(deltaX * deltaX + deltaY * deltaY) <= 128)
					return true;
			}
		}
		// A slot tile blocks when any of its actors is a non-marker with sizeA below 5, so large
		// or special actors never block.
		if ((tileFlags & 3) == 2)
		{
			int slot = (tileFlags & 0x1FC) >> 2;
			for (int i = 0; i < 4; i++)
			{
				byte slotActor;
				if ((slotActor = tileActors[slot * 4 + i]) != -1)
				{
					int actorIndex = slotActor & 0xFF;
					if ((actorData[actorIndex][0] < 25) && (findTypeInfo(actorData[actorIndex][0], 1, actorData[actorIndex][3]) < 5))
						return true;
				}
			}
		}
		return false;
	}

	private static void drawClipped(Graphics g, Image img, int x, int y, int anchor)
	{
		// Skips images that lie wholly outside the current clip rectangle; anchor 20 is top-left.
		if (rectOverlaps(x, y, x + img.getWidth(), y + img.getHeight(), clipX, clipY, clipX + clipW, clipY + clipH))
			g.drawImage(img, x, y, anchor);
	}

	public static boolean rectOverlaps(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2)
	{
		// The right and bottom of a are tested inclusively, so a spanning 0-10 and b spanning
		// 10-20 overlap.
		if ((ax1 < bx2) && (ax2 >= bx1) && (ay1 < by2) && (ay2 >= by1))
			return true;
		return false;
	}

	/**
	 * Draws one layer for one screen rectangle: 0 ground and 1 overlay tiles and 2 one-frame
	 * actors go into layerGraphics, while 3 draws animated actors, heroes and the player straight
	 * into gfx; startWorld is the isometric pixel of the rectangle's top-left and draw the place
	 * it lands.
	 */
	private static void renderLayer(Graphics gfx, int layerIndex, int startWorldX, int startWorldY, int clipWidth, int clipHeight, int drawX, int drawY)
	{
		layerGraphics.getClipWidth();
		layerGraphics.getClipHeight();
		layerGraphics.setClip(drawX, drawY, clipWidth, clipHeight);
		clipX = drawX;
		clipY = drawY;
		clipW = clipWidth;
		clipH = clipHeight;
		// Tile layers reach 64 px further down so tall tiles whose base lies below the rectangle
		// are still found.
		if (layerIndex < 3)
			clipHeight += 64;
		int spanWidth = clipWidth;
		int spanHeight = clipHeight;
		// A span of at least 32 by 16 px makes the corners cover at least one tile step.
		if (spanWidth < 32)
			spanWidth = 32;
		if (spanHeight < 16)
			spanHeight = 16;
		if (layerIndex == 0)
		{
			layerGraphics.setColor(-13487533);
			layerGraphics.fillRect(drawX, drawY, clipWidth, clipHeight);
		}
		int rowCount;
		// With fullRedraw the corners become tile cells and each row gets its left and right tile
		// bounds; otherwise the edges from the last call are reused, which holds for the unchanged
		// layer-3 rectangle of a still frame.
		if (fullRedraw)
		{
			isoToWorld(startWorldX, startWorldY, cornerA);
			isoToWorld(startWorldX + spanWidth, startWorldY, cornerB);
			isoToWorld(startWorldX + spanWidth, startWorldY + spanHeight, cornerC);
			isoToWorld(startWorldX, startWorldY + spanHeight, cornerD);
			cornerA[0] = cornerA[0] >> 8;
			cornerA[1] = cornerA[1] >> 8;
			cornerB[0] = cornerB[0] >> 8;
			cornerB[1] = cornerB[1] >> 8;
			cornerC[0] = cornerC[0] >> 8;
			cornerC[1] = cornerC[1] >> 8;
			cornerD[0] = cornerD[0] >> 8;
			cornerD[1] = cornerD[1] >> 8;
			// Corner B (top right) has the smallest tile y and corner D (bottom left) the largest,
			// so the rows run from B to D and must fit the 32-entry edge arrays.
			rowCount = cornerD[1] - cornerB[1] + 1;
			int slopeLeftTop = (cornerA[0] - cornerB[0] << 8) / (cornerA[1] - cornerB[1]);
			int slopeRightTop = (cornerC[0] - cornerB[0] << 8) / (cornerC[1] - cornerB[1]);
			int slopeLeftBottom = (cornerD[0] - cornerA[0] << 8) / (cornerD[1] - cornerA[1]);
			int slopeRightBottom = (cornerD[0] - cornerC[0] << 8) / (cornerD[1] - cornerC[1]);
			for (int row = 0; row < rowCount; row++)
			{
				int tileY;
				if ((tileY = row + cornerB[1]) < cornerC[1])
					edgeRight[row] = (cornerB[0] << 8) + (tileY - cornerB[1]) * slopeRightTop;
				else
					edgeRight[row] = (cornerC[0] << 8) + (tileY - cornerC[1]) * slopeRightBottom;
				if (tileY < cornerA[1])
					edgeLeft[row] = (cornerB[0] << 8) + (tileY - cornerB[1]) * slopeLeftTop;
				else
					edgeLeft[row] = (cornerA[0] << 8) + (tileY - cornerA[1]) * slopeLeftBottom;
			}
		}
		else
			rowCount = cornerD[1] - cornerB[1] + 1;
		// Layer 2 draws the visibleIdx actors, shifting each from its scroll-0 position into
		// buffer coordinates.
		if (layerIndex == 2)
		{
			int offsetX = drawX - startWorldX;
			int offsetY = drawY - startWorldY;
			for (int i = 0; i < visibleCount; i++)
			{
				int index = visibleIdx[i] & 0xFF;
				int[] box;
				if (rectOverlaps((box = actorBounds[index])[0] + offsetX, box[1] + offsetY, box[2] + offsetX, box[3] + offsetY, clipX, clipY, clipX + clipW, clipY + clipH))
				{
					Actor actor = worldActors[index];
					short[] data = actorData[index];
					actor.x = offsetX + data[1] << 8;
					actor.y = offsetY + data[2] << 8;
					actor.sprite.paletteIndex = data[4];
					actor.draw(layerGraphics);
				}
			}
			return;
		}
		byte[] layerTiles = (layerIndex == 0) ? groundTiles : overlayTiles;
		int halfWidth = mapRows * 32 / 2;
		// Tile screen positions are measured from the map origin, shifted into the rectangle and
		// moved 16 px left and down to the tile's corner.
		int baseX = halfWidth + (drawX - startWorldX - 16);
		int baseY = 40 + (drawY - startWorldY + 16);
		Image[][] images = null;
		if (layerIndex == 0)
			images = layerSprites[0].images;
		else if (layerIndex == 1)
			images = layerSprites[1].images;
		// Sorts heroes by x + y so those further back are drawn first.
		if ((layerIndex == 3) && (visibleHeroes.size() != 0))
		{
			// sort heroes back to front
			for (int i = 0; i < heroCount; i++)
			{
				for (int j = 0; j < heroCount - 1 - i; j++)
				{
					Hero first = (Hero) visibleHeroes.elementAt(j);
					Hero second = (Hero) visibleHeroes.elementAt(j + 1);
					if ((first.position[0] + first.position[1]) > (second.position[0] + second.position[1]))
					{
						visibleHeroes.setElementAt(second, j);
						visibleHeroes.setElementAt(first, j + 1);
					}
				}
			}
		}
		for (int row = 0; row < rowCount; row++)
		{
			int tileY;
			if (((tileY = cornerB[1] + row) >= 0) && (tileY < mapRows))
			{
				// One extra column on each side covers tiles that overlap the row's edge.
				int firstX = (edgeLeft[row] >> 8) - 1;
				int lastX = (edgeRight[row] >> 8) + 1;
				int rowTileIndex = 2 + tileY * mapCols;
				int rowMapIndex = tileY * xWidth;
				for (int tileX = firstX; tileX <= lastX; tileX++)
				{
					if ((tileX >= 0) && (tileX < mapCols))
					{
						if (layerIndex == 3)
						{
							short cell = tileMap[tileX + rowMapIndex];
							int heroIndex;
							// Heroes on tiles in view are collected only while collectHeroes is
							// true.
							if ((collectHeroes) && ((heroIndex = (cell & 0x3E00) >> 9) > 0))
							{
								Hero hero = MainCanvas.players[heroIndex];
								visibleHeroes.addElement(hero);
							}
							// Animated actors listed in the tile's slot are drawn in tile order,
							// then drawActors redraws the still scenery that stands in front of
							// them.
							if ((cell & 3) == 2)
							{
								int slotBase = ((cell & 0x1FC) >> 2) << 2;
								byte slotActor;
								for (int i = 0; (i < 4) && ((slotActor = tileActors[slotBase + i]) != -1); i++)
								{
									int actorIndex = slotActor & 0xFF;
									short[] data;
									if ((data = actorData[actorIndex])[0] < 25)
									{
										Actor actor;
										if (((actor = worldActors[actorIndex]).sprite.seqCounts[actor.anim] & 0xFF) > 1)
										{
											gfx.setClip(0, 10, 176, 176);
											actor.x = (data[1] - scrollX + 0) << 8;
											actor.y = (data[2] - scrollY + 10) << 8;
											actor.sprite.paletteIndex = data[4];
											actor.draw(gfx);
											int[] box = actor.bounds();
											box[0] >>= 8;
											box[1] >>= 8;
											box[2] >>= 8;
											box[3] >>= 8;
											drawActors(gfx, box, tileX, tileY, null);
											actor.advance();
										}
										// The hover cursor is drawn after any actor in a slot, not
										// only animated ones.
										drawSelectedActor(gfx, actorIndex);
									}
								}
							}
						}
						else
						{
							int tileType;
							if ((layerIndex <= 2) && ((tileType = layerTiles[rowTileIndex + tileX] & 0xF) > 0))
							{
								// Tile (3, 1) lies 32 px right and 32 px down of the base point.
								int screenX = baseX + (tileX - tileY) * 32 / 2;
								int screenY = baseY + (tileX + tileY) * 16 / 2;
								int groundType;
								if (layerIndex == 0)
									groundType = tileType;
								else
									groundType = groundTiles[rowTileIndex + tileX] & 0xF;
								// A ground type whose flag byte is 1 shifts both its ground and
								// overlay tile 16 px right.
								if ((groundType > 0) && (typeFlag[groundType - 1] == 1))
									screenX += 16;
								tileType--;
								if (layerIndex == 0)
								{
									int frame = groundFrame[tileType] & 0xFF;
									Image image = images[groundFrameSet[tileType] & 0xFF][frame];
									// The image is raised by its own height so its bottom sits on
									// the tile's base line.
									drawClipped(layerGraphics, image, screenX, screenY - image.getHeight(), 20);
								}
								else
								{
									int frame;
									if ((layerIndex == 1) && ((frame = overlayFrame[tileType] & 0xFF) != 255))
									{
										Image image = images[overlayFrameSet[tileType] & 0xFF][frame];
										// Overlay frame 255 draws nothing, and the type's y offset
										// lifts the image further.
										drawClipped(layerGraphics, image, screenX, screenY - image.getHeight() - typeYOffset[tileType], 20);
									}
								}
							}
						}
					}
				}
			}
		}
		// The first collecting pass appends the player last and freezes heroCount; later frames
		// reuse the list until collectHeroes is set true again, as step 0 of runLoadStep does.
		if ((layerIndex == 3) && (collectHeroes))
		{
			visibleHeroes.addElement(MainCanvas.players[0]);
			collectHeroes = false;
			heroCount = visibleHeroes.size();
		}
		if ((layerIndex == 3) && (collectHeroes == false))
		{
			for (int i = 0; i < heroCount; i++)
			{
				Hero hero;
				if ((hero = (Hero) visibleHeroes.elementAt(i)) == MainCanvas.players[0])
				{
					// drawPlayer draws through layerGraphics, so it is pointed at the screen here.
					// drawView points it back at the back buffer on the next frame.
					layerGraphics = gfx;
					drawPlayer(true);
					drawPlayer(false);
				}
				else
				{
					hero.draw(gfx, true);
					hero.draw(gfx, false);
				}
			}
		}
	}

	/**
	 * Paints the view: the back buffer wraps both ways, so world pixel (scrollX, scrollY) sits at
	 * buffer position scroll modulo size, and only the strips a move uncovers are painted again.
	 */
	public static void drawView(Graphics gfx)
	{
		scrolling = false;
		layerGraphics = backGraphics;
		int width = tileImage.getWidth();
		int height = tileImage.getHeight();
		int offsetX;
		// Java's remainder keeps the sign, so -10 with a 192-px buffer becomes 182 after the fix.
		if ((offsetX = scrollX % width) < 0)
			offsetX += width;
		int offsetY;
		if ((offsetY = scrollY % height) < 0)
			offsetY += height;
		int restWidth = width - offsetX;
		int restHeight = height - offsetY;
		int deltaX = scrollX - lastScrollX;
		int deltaY = scrollY - lastScrollY;
		// Any move rebuilds visibleIdx from non-marker actors of sizeA 7 or less that overlap the
		// buffer area and have one-frame animations; animated ones are drawn by layer 3 instead.
		if ((deltaX != 0) || (deltaY != 0))
		{
			scrolling = true;
			fullRedraw = true;
			MainCanvas.players[0].moved = true;
			visibleCount = 0;
			for (int i = 0; i < actorCount; i++)
			{
				Actor actor = worldActors[i];
				short[] data;
				if (((data = actorData[i])[0] < 25) && (data[5] != -127) && (actorSizeA[i] <= 7))
				{
					actor.x = data[1] - scrollX << 8;
					actor.y = data[2] - scrollY << 8;
					int[] box;
					if (rectOverlaps((box = actorBounds[i])[0] - scrollX, box[1] - scrollY, box[2] - scrollX, box[3] - scrollY, 0, 0, width, height))
					{
						if ((actor.sprite.seqCounts[actor.anim] & 0xFF) == 1)
						{
							visibleIdx[visibleCount] = (byte) i;
							visibleCount++;
						}
						actor.sprite.paletteIndex = data[4];
					}
				}
			}
		}
		// A move of at most 32 px repaints one 16-px strip on the leading edge, and a larger
		// move repaints the whole buffer. The start value of -10000 for lastScrollX and
		// lastScrollY makes the first delta large, which forces a full paint.
		if ((Math.abs(deltaX) <= 32) && (Math.abs(deltaY) <= 32))
		{
			if ((deltaX > 0) || (deltaX < 0))
			{
				int destX;
				int worldX;
				// Moving right paints the 16-px column at the right end of the view, moving left
				// the one at the left end.
				if (deltaX > 0)
				{
					destX = offsetX - 16;
					worldX = scrollX + width - 16;
				}
				else
				{
					destX = offsetX;
					worldX = scrollX;
				}
				// A strip that crosses the buffer edge is painted a second time at the wrapped
				// position.
				int passes = 1;
				if ((destX < 0) || (destX + 16 >= width))
					passes = 2;
				for (int layer = 0; layer < 3; layer++)
				{
					for (int pass = 0; pass < passes; pass++)
					{
						if (pass == 1)
						{
							if (destX < 0)
								destX = width + destX;
							else if (destX + 16 >= width)
								destX = -(width - destX);
						}
						// Each column is painted in two parts, the buffer rows below offsetY and
						// the wrapped rows above it.
						renderLayer(null, layer, worldX, scrollY + restHeight, 16, offsetY, destX, 0);
						renderLayer(null, layer, worldX, scrollY, 16, restHeight, destX, offsetY);
					}
				}
				lastScrollX = scrollX;
			}
			if ((deltaY > 0) || (deltaY < 0))
			{
				int worldY;
				int destY;
				if (deltaY > 0)
				{
					worldY = scrollY + height - 16;
					destY = offsetY - 16;
				}
				else
				{
					worldY = scrollY;
					destY = offsetY;
				}
				int passes = 1;
				if ((destY < 0) || (destY + 16 >= height))
					passes = 2;
				for (int layer = 0; layer < 3; layer++)
				{
					for (int pass = 0; pass < passes; pass++)
					{
						if (pass == 1)
						{
							if (destY < 0)
								destY = height + destY;
							else if (destY + 16 >= height)
								destY = -(height - destY);
						}
						renderLayer(null, layer, scrollX, worldY, restWidth, 16, offsetX, destY);
						renderLayer(null, layer, scrollX + restWidth, worldY, offsetX, 16, 0, destY);
					}
				}
				lastScrollY = scrollY;
			}
		}
		else
		{
			// A large move paints the whole buffer as the four pieces the wrap split creates.
			for (int layer = 0; layer < 3; layer++)
			{
				renderLayer(null, layer, scrollX, scrollY, restWidth, restHeight, offsetX, offsetY);
				renderLayer(null, layer, scrollX + restWidth, scrollY + restHeight, offsetX, offsetY, 0, 0);
				renderLayer(null, layer, scrollX, scrollY + restHeight, restWidth, offsetY, offsetX, 0);
				renderLayer(null, layer, scrollX + restWidth, scrollY, offsetX, restHeight, 0, offsetY);
			}
			lastScrollX = scrollX;
			lastScrollY = scrollY;
		}
		gfx.setClip(0, 10, 176, 204);
		gfx.setColor(0, 0, 0);
		gfx.fillRect(0, 10, 176, 184);
		gfx.setClip(0, 10, 176, 176);
		// The four pieces are copied so the buffer's wrap is undone on screen: the part from
		// offsetX, offsetY lands at the view's top-left.
		copyBackBuffer(gfx, 0, 0, offsetX, offsetY, restWidth, restHeight);
		copyBackBuffer(gfx, 0, offsetY, offsetX, restHeight, restWidth, 0);
		copyBackBuffer(gfx, offsetX, 0, restWidth, offsetY, 0, restHeight);
		copyBackBuffer(gfx, offsetX, offsetY, restWidth, restHeight, 0, 0);
		gfx.setClip(0, 10, 176, 176);
		// Layer 3 draws over the copied image each frame so animated actors and heroes never enter
		// the buffer.
		renderLayer(gfx, 3, scrollX, scrollY, 176, 176, 0, 10);
		if ((fullRedraw) && (!scrolling))
			fullRedraw = false;
		drawActionOverlay(gfx);
	}

	/**
	 * Clips a copy from tileImage to the 176-px view and places it 10 px down; empty or negative
	 * regions are skipped.
	 */
	private static void copyBackBuffer(Graphics gfx, int srcX, int srcY, int width, int height, int destX, int destY)
	{
		if (width + destX >= 176)
			width -= width + destX - 176;
		if (height + destY >= 176)
			height -= height + destY - 176;
		int transform = 0;
		if ((width > 0) && (height > 0) && (srcX >= 0) && (srcY >= 0))
			gfx.drawRegion(tileImage, srcX, srcY, width, height, transform, destX + 0, destY + 10, 20);
	}

	/**
	 * Redraws still actors that stand in front of depth xTile + yTile and overlap clipBounds, so
	 * they cover an animated actor or hero drawn before them.
	 */
	private static void drawActors(Graphics gfx, int[] clipBounds, int xTile, int yTile, Hero hero)
	{
		int depth = xTile + yTile;
		int offsetX = -scrollX + 0;
		int offsetY = -scrollY + 10;
		for (int i = 0; i < visibleCount; i++)
		{
			int index = visibleIdx[i] & 0xFF;
			if (actorSizeA[index] != 6)
			{
				int[] box = actorBounds[index];
				short[] data;
				// Depth is tile x + y of the actor's cell, adjusted for mirrored actors smaller
				// than 5 toward the footprint end; a mirrored actor at (5, 8) with sizes 2 and 3
				// and field 9 of -1 gets 12 instead of 13.
				int tileX = (data = actorData[index])[5] & 0xFF;
				int tileY = data[6] & 0xFF;
				byte sizeA = actorSizeA[index];
				byte sizeB = actorSizeB[index];
				int actorDepth;
				if ((actorSizeA[index] < 5) && (data[8] == 1))
				{
					if (data[9] == -1)
						actorDepth = tileX + sizeA - 1 + (tileY - (sizeB - 1));
					else
						actorDepth = tileX - (sizeA - 1) + (tileY + (sizeB - 1));
				}
				else
					actorDepth = tileX + tileY;
				// Size-7 actors are always redrawn; others must be deeper and not entirely behind
				// the tile on both axes, or at equal depth with sizeA below sizeB.
				if (((actorSizeA[index] == 7) || (actorDepth > depth) && ((tileX >= xTile) || (tileY >= yTile)) || (actorDepth == depth) && (sizeA < sizeB))
						&& rectOverlaps(box[0] + offsetX, box[1] + offsetY, box[2] + offsetX, box[3] + offsetY, clipBounds[0], clipBounds[1], clipBounds[2], clipBounds[3]))
				{
					sizeA = actorSizeA[index];
					sizeB = actorSizeB[index];
					boolean covered = false;
					// A hero standing inside a multi-tile footprint is not covered by that actor.
					if ((hero != null) && ((sizeA > 1) || (sizeB > 1)))
					{
						int heroX = hero.position[0] >> 8;
						int heroY = hero.position[1] >> 8;
						if (data[8] == 1)
						{
							if ((heroX >= tileX) && (heroX < tileX + sizeA) && (heroY > tileY - sizeB) && (heroY <= tileY))
								covered = true;
						}
						else if ((heroX >= tileX) && (heroX < tileX + sizeB) && (heroY > tileY - sizeA) && (heroY <= tileY))
							covered = true;
					}
					if (!covered)
					{
						gfx.setClip(clipBounds[0], clipBounds[1], clipBounds[2] - clipBounds[0], clipBounds[3] - clipBounds[1]);
						gfx.clipRect(0, 10, 176, 176);
						Actor actor;
						(actor = worldActors[index]).x = (offsetX + data[1]) << 8;
						actor.y = (offsetY + data[2]) << 8;
						actor.sprite.paletteIndex = data[4];
						actor.draw(gfx);
					}
				}
			}
		}
	}

	/**
	 * Redraws the scenery in front of a hero using its screen bounds and tile.
	 */
	public static void drawHero(Graphics gfx, Hero hero)
	{
		drawActors(gfx, hero.screenRect, hero.position[0] >> 8, hero.position[1] >> 8, hero);
	}

	/**
	 * Among kind-28 rows whose 176-px square holds the view point, returns the one whose centre is
	 * nearest; -1 when none holds it.
	 */
	public static int findSlotActorForPoint(int[] point)
	{
		int worldX = point[0] + scrollX;
		int worldY = point[1] + scrollY;
		int best = -1;
		int bestDist = 100000;
		for (int i = 0; i < actorCount; i++)
		{
			short[] data;
			if (((data = actorData[i])[0] == 28) && (worldX >= data[1]) && (worldY >= data[2]) && (worldX < data[1] + 176) && (worldY < data[2] + 176))
			{
				int dx = worldX - (data[1] + 88);
				int dy = worldY - (data[2] + 88);
				int dist;
				if ((dist = dx * dx + dy * dy) < bestDist)
				{
					best = i;
					bestDist = dist;
				}
			}
		}
		return best;
	}

	/**
	 * Returns 0 for the left 11 px, 1 for the right 11 px, 2 when y is below 57 and 3 when y is
	 * above 165, tested in that order; -1 otherwise.
	 */
	public static int edgeZone(int[] point)
	{
		if (point[0] < 11)
			return 0;
		if (point[0] > 165)
			return 1;
		if (point[1] - 46 < 11)
			return 2;
		if (point[1] > 165)
			return 3;
		return -1;
	}

	/**
	 * Entry 4 holds 25 length-prefixed blocks, one per actor kind, and typeOffsets records where
	 * each starts; the stream must still be open.
	 */
	private static void loadTypeTable()
	{
		typeTable = GloftMMN.readEntry(4);
		typeOffsets = new short[25];
		int pos = 0;
		for (int i = 0; i < 25; i++)
		{
			typeOffsets[i] = (short) pos;
			int length = typeTable[pos++] & 0xFF;
			pos += length;
		}
	}

	/**
	 * Maps an actor kind to its label string; -1 in labelIndex gives the fixed placeholder text.
	 */
	private static String labelAt(int index)
	{
		if (labelIndex[index] == -1)
			return "UNKNOWN !";
		return GloftMMN.getString(labelIndex[index] & 0xFF);
	}

	/**
	 * Field 0 returns the block's entry count; for entry index, field 1 is the byte's signed value
	 * shifted right 3 and field 2 its low 3 bits, so 0x13 gives 2 and 3.
	 */
	private static int findTypeInfo(int type, int field, int index)
	{
		int base = typeOffsets[type];
		int count = typeTable[base++] & 0xFF;
		if (field == 0)
			return count;
		if (field == 1)
			return typeTable[base + index] >> 3;
		if (field == 2)
			return typeTable[base + index] & 0x7;
		return -1;
	}

	/**
	 * Called twice per frame. With interactMode true it updates hero.screenRect and draws the cursors
	 * and marker. With false it draws the player sprite and the static actors in front of it, then
	 * advances the animation.
	 */
	private static void drawPlayer(boolean interactMode)
	{
		// The player is always players[0] drawn with actors[0].
		Hero hero = MainCanvas.players[0];
		Actor actor = MainCanvas.actors[0];
		if (!interactMode)
		{
			hero.applyStatModifiers();
			int[] scrPos = { 0, 0 };
			// Quick mode only advances the animation, so the player, its bounds and the scenery in
			// front stay undrawn.
			if (quickMode)
			{
				actor.advance();
				return;
			}
			// In mode 5 with no pending mode the actor keeps the approach point startAction gave
			// it.
			if ((MainCanvas.mode != 5) || (MainCanvas.nextMode >= 0))
			{
				worldToScreen(hero.position[0], hero.position[1], scrPos);
				actor.x = (scrPos[0] + 0) << 8;
				actor.y = (scrPos[1] + 10) << 8;
			}
			actor.sprite.paletteIndex = 0;
			actor.draw(layerGraphics);
		}
		hero.screenRect = actor.bounds();
		hero.screenRect[0] >>= 8;
		hero.screenRect[1] >>= 8;
		hero.screenRect[2] >>= 8;
		hero.screenRect[3] >>= 8;
		if (interactMode)
		{
			MainCanvas.backBuffer.setClip(0, 10, 176, 176);
			// The hover and player cursors are drawn only in mode 0 while something is hovered or
			// selected.
			if ((MainCanvas.mode == 0) && ((hoverActor != -1) || (selectedActor != -1)))
				drawCursor(MainCanvas.backBuffer, null, false, true, false, null);
			Actor marker = MainCanvas.hudActors[19];
			// The marker follows the player 46 px up and restarts when Hero.currentPriority
			// changes; animation 51 stops advancing once it ends.
			if (Hero.currentPriority >= 0)
			{
				if (marker.anim != Hero.currentPriority)
				{
					marker.anim = -1;
					marker.setAnim(Hero.currentPriority);
					marker.parent = actor;
					marker.x = 0;
					marker.y = -11776;
				}
				marker.draw(MainCanvas.backBuffer);
				if ((marker.anim != 51) || (!marker.isDone()))
					marker.advance();
			}
			else
				marker.anim = -1;
		}
		// Scenery in front of the player is redrawn after the player sprite.
		if (!interactMode)
			drawHero(layerGraphics, hero);
		if ((!interactMode) && (MainCanvas.mode != 1))
			actor.advance();
	}

	/**
	 * In mode 0, draws the hover cursor once per frame over the hovered actor, placed for the
	 * current scroll.
	 */
	private static void drawSelectedActor(Graphics gfx, int index)
	{
		if ((MainCanvas.mode == 0) && (!hoverPending) && (index == hoverActor))
		{
			Actor actor = worldActors[index];
			short[] data = actorData[index];
			hoverPending = true;
			gfx.setClip(0, 10, 176, 176);
			actor.x = (data[1] - scrollX + 0) << 8;
			actor.y = (data[2] - scrollY + 10) << 8;
			drawCursor(gfx, actor, true, false, false, null);
		}
	}

	private static void drawActionOverlay(Graphics gfx)
	{
		gfx.setClip(0, 10, 176, 176);
		// In mode 5 with no pending mode, draws overlayActors[0] with the player's sprite when the
		// action's record has an overlay animation.
		if ((MainCanvas.mode == 5) && (MainCanvas.nextMode < 0) && (actionSlot > 0) && ((recordField(actionSlot, 10) & 0xFF) != 255))
		{
			Actor actor;
			(actor = MainCanvas.overlayActors[0]).sprite = MainCanvas.actors[0].sprite;
			actor.sprite.paletteIndex = MainCanvas.players[0].state[Hero.STATE_ANIM];
			actor.draw(gfx);
			actor.advance();
		}
	}

	/**
	 * Distance between two pixel points, scaled to 8.8 before GloftMMN.sqrtFixed.
	 */
	public static int pixelDist(int aX, int aY, int bX, int bY)
	{
		int dx = aX - bX << 8;
		int dy = aY - bY << 8;
		return GloftMMN.sqrtFixed(dx * dx + dy * dy);
	}

	/**
	 * Returns the first non-marker row whose field 7 equals targetSlot, or -1.
	 */
	private static int findSlotActor()
	{
		for (int i = 0; i < actorCount; i++)
		{
			if ((actorData[i][0] < 25) && (actorData[i][7] == targetSlot))
				return i;
		}
		return -1;
	}

	/**
	 * Turns a view point into 8.8 tile coordinates in place, adding the scroll and removing the
	 * 10-px top bar.
	 */
	private static void adjustToWorld(int[] point)
	{
		point[0] += scrollX - 0;
		point[1] += scrollY - 10;
		isoToWorld(point[0], point[1], point);
	}

	/**
	 * Picks a view-space point beside an actor for the player to stand; it counts active heroes
	 * inside the footprint and, with none, tries anchor points 0-3 for a tile free of blocks and
	 * heroes.
	 */
	private static int[] findApproachPoint(int actorIndex)
	{
		short[] data = actorData[actorIndex];
		short type = data[0];
		short subType = data[3];
		short tileX = data[5];
		short tileY = data[6];
		int sizeX = findTypeInfo(type, 1, subType);
		int sizeY = findTypeInfo(type, 2, subType);
		int occupied = 0;
		for (int i = 1; i < MainCanvas.players.length; i++)
		{
			if ((MainCanvas.players[i] != null) && (MainCanvas.players[i].isActive()))
			{
				int heroX = MainCanvas.players[i].position[0] >> 8;
				int heroY = MainCanvas.players[i].position[1] >> 8;
				if ((heroX >= tileX) && (heroX < tileX + sizeX) && (heroY <= tileY) && (heroY > tileY - sizeY))
					occupied++;
			}
		}
		worldActors[actorIndex].x = (data[1] - scrollX + 0) << 8;
		worldActors[actorIndex].y = (data[2] - scrollY + 10) << 8;
		// With no hero inside, anchorPoint is called again on success because adjustToWorld
		// rewrote the tested point; null means no anchor was free.
		if (occupied == 0)
		{
			for (int i = 0; i < 4; i++)
			{
				int[] point;
				if ((point = worldActors[actorIndex].anchorPoint(i)) != null)
				{
					adjustToWorld(point);
					int cell;
					if (((cell = tileFlags(point[0], point[1])) != 1) && ((cell & 0x3E00) == 0))
						return worldActors[actorIndex].anchorPoint(i);
				}
			}
			return null;
		}
		// With n heroes inside, anchor n is used, so each hero leaves the next anchor for the
		// player.
		return worldActors[actorIndex].anchorPoint(occupied);
	}

	/**
	 * Stores the tile direction and its screen direction, both normalized; the screen y sign picks
	 * the up or down animation and the x sign the mirror.
	 */
	public static void moveHeroTo(Hero hero, int deltaX, int deltaY, int animPlusX, int animMinusX)
	{
		Actor actor = MainCanvas.actors[hero.state[Hero.STATE_ACTOR_SLOT] & 0xFF];
		hero.moveInput[0] = deltaX;
		hero.moveInput[1] = deltaY;
		normalizeVec(hero.moveInput);
		hero.moveDelta[0] = deltaX * isoAxisA[0] + deltaY * isoAxisB[0] >> 8;
		hero.moveDelta[1] = deltaX * isoAxisA[1] + deltaY * isoAxisB[1] >> 8;
		normalizeVec(hero.moveDelta);
		if (hero.moveDelta[1] < 0)
			actor.setAnim(animPlusX);
		else
			actor.setAnim(animMinusX);
		if (hero.moveDelta[0] < 0)
		{
			actor.mirror = 1;
			return;
		}
		actor.mirror = 0;
	}

	private static void moveHeroToActor(int actorIndex)
	{
		Hero hero = MainCanvas.players[0];
		short[] data = actorData[actorIndex];
		// Aims at the centre of the actor's tile, or the middle of its footprint for sizes 2-4;
		// sizeX 2 and sizeY 3 add 256 and subtract 384.
		int targetX = (data[5] << 8) + 127;
		int targetY = (data[6] << 8) + 127;
		int sizeX = findTypeInfo(data[0], 1, data[3]);
		int sizeY = findTypeInfo(data[0], 2, data[3]);
		if ((sizeX > 1) && (sizeX < 5))
		{
			targetX += (sizeX << 8) / 2;
			targetY -= (sizeY << 8) / 2;
		}
		moveHeroTo(hero, targetX - ((hero.position[0] & ~0xFF) + 127), targetY - ((hero.position[1] & ~0xFF) + 127), 1, 0);
	}

	public static void setHeroTarget(Hero hero, Hero target)
	{
		moveHeroTo(hero, target.position[0] - hero.position[0], target.position[1] - hero.position[1], 1, 0);
	}

	/**
	 * Scales a vector to unit length with GloftMMN.sqrtFixed; a zero vector is left unchanged.
	 */
	public static void normalizeVec(int[] vec)
	{
		int len;
		if ((len = GloftMMN.sqrtFixed(vec[0] * vec[0] + vec[1] * vec[1])) != 0)
		{
			vec[0] = (vec[0] << 8) / len;
			vec[1] = (vec[1] << 8) / len;
		}
	}

	/**
	 * Moves the player to the approach point of the action's target-slot actor, or of the hovered
	 * actor; when none exists or its tile blocks, the player stays put.
	 */
	public static void placePlayerAtTarget(boolean keepMode)
	{
		Hero hero = MainCanvas.players[0];
		targetSlot = (byte) recordField(availableItems[MainCanvas.menuChoice], 9);
		int[] point;
		if (targetSlot >= 0)
		{
			int slotActor = findSlotActor();
			point = findApproachPoint(slotActor);
		}
		else
			point = findApproachPoint(hoverActor);
		if (point == null)
		{
			resultPos[0] = hero.position[0];
			resultPos[1] = hero.position[1];
		}
		else
		{
			adjustToWorld(point);
			int cell;
			if (((cell = tileFlags(point[0], point[1])) != 1) && !tileBlocks(cell, point[0], point[1], 0, true))
			{
				resultPos[0] = point[0];
				resultPos[1] = point[1];
			}
			else
			{
				resultPos[0] = hero.position[0];
				resultPos[1] = hero.position[1];
			}
		}
		hero.position[0] = resultPos[0];
		hero.position[1] = resultPos[1];
		if (!keepMode)
			MainCanvas.nextMode = 2;
	}

	/**
	 * With begin it places the player beside the selected hero and opens the talk menu; without
	 * it, it resolves the chosen menu path into a reply node and sets up the exchange.
	 */
	public static void talkToHero(Graphics gfx, boolean begin)
	{
		Hero target = MainCanvas.players[selectedActor];
		Hero player = MainCanvas.players[0];
		target.moved = true;
		player.moved = true;
		if (begin)
		{
			int dir;
			if (player.position[0] > target.position[0])
				dir = 1;
			else
				dir = -1;
			int baseX = target.position[0];
			int baseY = target.position[1];
			// The player goes 160 units diagonally from the target on its own side; when that tile
			// blocks or its screen x is outside 1-174, the other side is tried, and if both fail
			// the talk is dropped.
			int x = baseX + 160 * dir;
			int y = baseY - 160 * dir;
			int cell = tileFlags(x, y);
			int blocked = ((cell != 1) && !tileBlocks(cell, x, y, 0, true)) ? 0 : 1;
			int[] screenPos = { 0, 0 };
			worldToScreen(x, y, screenPos);
			if ((blocked | ((screenPos[0] > 0) && (screenPos[0] < 175) ? 0 : 1)) != 0)
			{
				int altDir = dir * -1;
				x = baseX + 160 * altDir;
				y = baseY - 160 * altDir;
				int altCell = tileFlags(x, y);
				int altBlocked = ((altCell != 1) && !tileBlocks(altCell, x, y, 0, true)) ? 0 : 1;
				worldToScreen(x, y, screenPos);
				if ((altBlocked | ((screenPos[0] > 0) && (screenPos[0] < 175) ? 0 : 1)) != 0)
				{
					Hero.messageQueue.removeAllElements();
					MainCanvas.nextMode = 0;
					return;
				}
			}
			resultPos[0] = x;
			resultPos[1] = y;
			player.position[0] = resultPos[0];
			player.position[1] = resultPos[1];
			openActionMenu(gfx, 4);
			setHeroTarget(target, player);
			return;
		}
		Actor targetActor = MainCanvas.actors[target.state[Hero.STATE_ACTOR_SLOT] & 0xFF];
		byte groupChoice = MainCanvas.lastChoices[MainCanvas.slotIndex - 2];
		byte entryChoice = MainCanvas.lastChoices[MainCanvas.slotIndex - 1];
		byte pick = MainCanvas.lastChoices[MainCanvas.slotIndex];
		byte pickIndex = pick;
		if (pick == -1)
			pickIndex = 0;
		// One counter per group, entry and pick: group 1, entry 2, pick 3 gives counter 45; the
		// count is read as 0-255.
		int counterIndex = pickIndex + (groupChoice * 28 + entryChoice * 7);
		target.choiceCounts[counterIndex]++;
		int visits = target.choiceCounts[counterIndex] & 0xFF;
		int action = -1;
		int offset = behaviorOffset(groupChoice, entryChoice);
		int conditionCount = behaviorTable[offset + 5] & 0xFF;
		int itemId = -1;
		// Sub-entries are 4 bytes (item id low and high, action, condition count) plus their
		// conditions, so each one before the pick is skipped with its conditions.
		if (pick != -1)
		{
			offset += 6 + conditionCount * 4;
			for (int i = 0; i <= pick; i++)
			{
				if (i == pick)
					itemId = (behaviorTable[offset + 0] & 0xFF) | behaviorTable[offset + 0 + 1] << 8;
				action = behaviorTable[offset + 2] & 0xFF;
				conditionCount = behaviorTable[offset + 3] & 0xFF;
				offset += 4;
				if (i != pick)
					offset += conditionCount * 4;
			}
		}
		else
		{
			action = behaviorTable[offset + 3] & 0xFF;
			conditionCount = behaviorTable[offset + 5] & 0xFF;
			offset += 6;
		}
		// A picked item sets hitKind by whether the target lists it; a match in rewardIds
		// overrides one in itemIds.
		if (itemId != -1)
		{
			hitKind = 2;
			if (target.itemIds != null)
			{
				for (int i = 0; i < target.itemIds.length; i++)
				{
					if ((target.itemIds[i] & 0xFF) == itemId)
						hitKind = 0;
				}
			}
			if (target.rewardIds != null)
			{
				for (int i = 0; i < target.rewardIds.length; i++)
				{
					if ((target.rewardIds[i] & 0xFF) == itemId)
						hitKind = 1;
				}
			}
		}
		int chosen = action;
		// Conditions are 4 bytes (negate flag, 16-bit rule, result action); the first that holds
		// replaces the action.
		for (int i = 0; i < conditionCount; i++)
		{
			int entry = offset + i * 4;
			int condition = behaviorTable[entry + 1] & 0xFF | (behaviorTable[entry + 2] & 0xFF) << 8;
			int result = behaviorTable[offset + i * 4 + 3] & 0xFF;
			int negate = behaviorTable[offset + i * 4 + 0] & 0xFF;
			boolean met = Hero.checkRule(condition, target, true);
			if (negate == 1)
				met = !met;
			if (met)
			{
				chosen = result;
				break;
			}
		}
		int choiceOffset = behaviorOffset(groupChoice, entryChoice);
		int anim;
		// Animations 35 and 36 become 1 unless the chosen action is 32, and 255 falls back to the
		// group's animation.
		if ((((anim = behaviorTable[choiceOffset + 2] & 0xFF) == 36) || (anim == 35)) && (chosen != 32))
			anim = 1;
		if (anim == 255)
		{
			int fallback = behaviorOffset(groupChoice, -1);
			anim = behaviorTable[fallback + 2] & 0xFF;
		}
		int entryOffset = Hero.readNode(chosen);
		int entryCount = Hero.graphData[entryOffset++] & 0xFF;
		int frame;
		// Picks the first frame whose visit range holds the visit count; with no match frame ends
		// at entryCount.
		for (frame = 0; frame < entryCount; frame++)
		{
			entryOffset = Hero.skipNodes(chosen, frame);
			int low = Hero.graphData[entryOffset + 0] & 0xFF;
			int high = Hero.graphData[entryOffset + 1] & 0xFF;
			if ((visits >= low) && (visits <= high))
				break;
		}
		int chosenFrame = frame;
		// A money cost above the player's money ends the talk with a message, except for group 3
		// or entry 0.
		int price = applyEffects(target, Hero.graphData, entryOffset + 10, false, true);
		if ((groupChoice != 3) && (entryChoice != 0) && (price > 0) && (price > player.stats[Hero.STAT_MONEY]))
		{
			Hero.addMessage(new StringBuffer().append(GloftMMN.getString(202)).append(" ").append(price).append("$").toString());
			MainCanvas.nextMode = 0;
			MainCanvas.slotIndex = 0;
			return;
		}
		Actor playerActor;
		(playerActor = MainCanvas.actors[0]).anim = -1;
		playerActor.setAnim(anim);
		pathAction = chosen;
		pathFrame = chosenFrame;
		int entry = Hero.skipNodes(pathAction, pathFrame);
		targetAnim = Hero.graphData[entry + 3] & 0xFF;
		waitTicks = Hero.graphData[entry + 4] & 0xFF;
		moveDone = false;
		actorMoved = false;
		targetActor.anim = -1;
		targetActor.setAnim(0);
		// The byte is a percentage of 255 units, so 40 gives 102; the player is placed diagonally
		// from the target, flipped when mirrored.
		int shift = (Hero.graphData[entry + 2] & 0xFF) * 255 / 100;
		if (playerActor.mirror == 1)
			shift *= -1;
		player.position[0] = target.position[0] - shift;
		player.position[1] = target.position[1] + shift;
		MainCanvas.nextMode = 11;
	}

	/**
	 * waitTicks counts down to 0, then the target plays targetAnim and waitTicks becomes -1 until
	 * that animation ends. The player's animation is reset separately once it finishes.
	 */
	public static void updateInteraction()
	{
		// Only the target's timeline waits on moveDone, while the player's reset depends on
		// actorMoved alone.
		Actor playerActor = MainCanvas.actors[0];
		if (!moveDone)
		{
			Hero target = MainCanvas.players[selectedActor];
			Actor targetActor = MainCanvas.actors[target.state[Hero.STATE_ACTOR_SLOT]];
			if (waitTicks == 0)
			{
				targetActor.anim = -1;
				targetActor.setAnim(targetAnim);
				waitTicks = -1;
				// In mode 11 a reply node whose byte 9 is not 255 plays that effect on
				// hudActors[17] and places hudActors[18] beside the target.
				if (MainCanvas.mode == 11)
				{
					int entry = Hero.skipNodes(pathAction, pathFrame);
					int effect;
					if ((effect = Hero.graphData[entry + 9] & 0xFF) != 255)
					{
						Hero.effectHero = target;
						MainCanvas.hudActors[17].setAnim(effect);
						MainCanvas.hudActors[17].mirror = 0;
						placeEffect(targetActor, playerActor.x > targetActor.x);
					}
				}
			}
			else if (waitTicks == -1)
			{
				if (targetActor.isDone())
				{
					moveDone = true;
					targetActor.anim = -1;
					targetActor.setAnim(0);
				}
			}
			else
				waitTicks--;
		}
		if (!actorMoved && playerActor.isDone())
		{
			actorMoved = true;
			playerActor.anim = -1;
			playerActor.setAnim(0);
		}
	}

	/**
	 * Places hudActors[18] 38 px above the actor and 4 px to the side away from the player,
	 * mirroring it when placed left.
	 */
	public static void placeEffect(Actor actor, boolean toLeft)
	{
		Actor effect;
		(effect = MainCanvas.hudActors[18]).x = actor.x;
		effect.y = actor.y - 11776 + 2048;
		if (toLeft)
		{
			effect.x -= 1024;
			effect.mirror = 1;
			return;
		}
		effect.x += 1024;
		effect.mirror = 0;
	}

	/**
	 * Drops every image of the hero's actor sprite and the set arrays holding them; the sheet
	 * itself stays.
	 */
	private static void refreshHeroSlot(int slot)
	{
		SpriteSheet sprite;
		if (((sprite = MainCanvas.actors[MainCanvas.players[slot].state[Hero.STATE_ACTOR_SLOT]].sprite) != null) && (sprite.images != null))
		{
			for (int i = 0; i < sprite.images.length; i++)
			{
				if (sprite.images[i] != null)
				{
					for (int j = 0; j < sprite.images[i].length; j++)
						sprite.images[i][j] = null;
					sprite.images[i] = null;
				}
			}
		}
	}

	/**
	 * Heroes without a script are disposed and removed. Scripted heroes stay, with their counters
	 * cleared. SpriteSheet set images are cleared frame by frame, but their arrays remain.
	 */
	public static void freeAll()
	{
		for (int i = 0; i < MainCanvas.players.length; i++)
		{
			if (MainCanvas.players[i] != null)
				refreshHeroSlot(i);
		}
		// The images of the first two shared sprites are dropped as well.
		for (int i = 0; i < 2; i++)
		{
			SpriteSheet sprite;
			if ((sprite = MainCanvas.sprites[i]) != null)
			{
				if (sprite.images != null)
				{
					for (int j = 0; j < sprite.images.length; j++)
					{
						if (sprite.images[j] != null)
						{
							for (int k = 0; k < sprite.images[j].length; k++)
								sprite.images[j][k] = null;
							sprite.images[j] = null;
						}
					}
				}
			}
		}
		MainCanvas.overlayActors[0].sprite = null;
		for (int i = 1; i < MainCanvas.players.length; i++)
		{
			Hero hero;
			if ((hero = MainCanvas.players[i]) != null)
			{
				if (hero.spawnPoint == null)
				{
					hero.release();
					MainCanvas.players[i] = null;
				}
				else
				{
					for (int j = 0; j < hero.choiceCounts.length; j++)
						hero.choiceCounts[j] = 0;
				}
			}
		}
		// Frame sprite images are cleared frame by frame, while the set arrays stay.
		for (int i = 0; i < MainCanvas.frameSprites.length; i++)
		{
			if (MainCanvas.frameSprites[i] != null)
			{
				for (int j = 0; j < MainCanvas.frameSprites[i].length; j++)
				{
					SpriteSheet sprite;
					if (((sprite = MainCanvas.frameSprites[i][j]) != null) && (sprite.images != null))
					{
						for (int k = 0; k < sprite.images.length; k++)
						{
							if (sprite.images[k] != null)
							{
								for (int m = 0; m < sprite.images[k].length; m++)
									sprite.images[k][m] = null;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Places heroes at kind-25 markers whose rules pass: the first pass reuses matching heroes and
	 * the second creates heroes for markers nothing matched.
	 */
	private static void processSpawns()
	{
		for (int i = 0; i < MainCanvas.players.length; i++)
		{
			if (MainCanvas.players[i] != null)
			{
				// state[STATE_MODE] and active are cleared for every hero, and pass 0 sets it again
				// for heroes that match a marker.
				MainCanvas.players[i].state[Hero.STATE_MODE] = 0;
				MainCanvas.players[i].visible = false;
			}
		}
		// freeSlot only moves forward, so heroes made in pass 1 fill slots in increasing order.
		int freeSlot = 1;
		// first pass reuses existing heroes, second pass creates new ones
		for (int pass = 0; pass < 2; pass++)
		{
			for (int i = 0; i < actorCount; i++)
			{
				if (actorData[i][0] == 25)
				{
					short conditionA = actorData[i][9];
					short conditionB = actorData[i][10];
					// A condition below 2 passes; otherwise rule value - 2 is checked.
					int okA = (conditionA >= 2) && !Hero.checkRule(conditionA - 2, null, false) ? 0 : 1;
					int okB = (conditionB >= 2) && !Hero.checkRule(conditionB - 2, null, false) ? 0 : 1;
					if ((okA != 0) && (okB != 0))
					{
						int slot;
						Hero hero;
						// A scripted hero matches when its state[STATE_PARENT] equals field 4
						// (unless stats[STAT_ID] is 127) or when its spawn point names this scene
						// and this marker.
						for (slot = 1; (slot < MainCanvas.players.length) && (((hero = MainCanvas.players[slot]) == null) || (hero.spawnPoint == null) || ((hero.stats[Hero.STAT_ID] == 127) || (actorData[i][4] != hero.state[Hero.STATE_PARENT])) && ((hero.spawnPoint[0] != currentScene) || ((hero.spawnPoint[1] & 0xFF) != i))); slot++)
							;
						// Pass 0 activates the matched hero at the marker's tile centre and loads
						// its frames; pass 1 skips it.
						if (slot != MainCanvas.players.length)
						{
							if (pass == 0)
							{
								MainCanvas.players[slot].state[Hero.STATE_MODE] = 1;
								MainCanvas.players[slot].state[Hero.STATE_GROUP] = (byte) i;
								MainCanvas.players[slot].state[Hero.STATE_FLAGS] = 0;
								MainCanvas.players[slot].state[Hero.STATE_PATH_NODE] = -1;
								actorToIsoExact(i, MainCanvas.players[slot].position);
								MainCanvas.players[slot].moveTo(MainCanvas.players[slot].position[0], MainCanvas.players[slot].position[1]);
								MainCanvas.players[slot].setState(actorData[i][3], actorData[i][5], -1);
								MainCanvas.players[slot].state[Hero.STATE_LAST_STATE] = -1;
								MainCanvas.players[slot].loadFrames(7 + MainCanvas.players[slot].stats[0] * 2, slot, true);
							}
						}
						else if (pass == 1)
						{
							for (; (freeSlot < MainCanvas.players.length) && (MainCanvas.players[freeSlot] != null); freeSlot++)
								;
							Hero spawned;
							(spawned = new Hero(-1, freeSlot, actorData[i][4], false, true)).state[Hero.STATE_GROUP] = (byte) i;
							MainCanvas.players[freeSlot] = spawned;
							spawned.state[Hero.STATE_HERO] = (byte) freeSlot;
							actorToIsoExact(i, MainCanvas.players[freeSlot].position);
							// A new hero of kind 7 is moved to its spot only when statusBytes[1]
							// is above 3.
							if ((actorData[i][4] != 7) || (statusBytes[1] > 3))
								MainCanvas.players[freeSlot].moveTo(MainCanvas.players[freeSlot].position[0], MainCanvas.players[freeSlot].position[1]);
							spawned.setState(actorData[i][3], actorData[i][5], -1);
						}
					}
				}
			}
		}
		// Frame sprites for all placed heroes are loaded once, after both passes.
		Hero.loadFrameSprites(true);
	}

	/**
	 * Walks the group list to the start of a group (entry -1) or of one of its entries; an entry
	 * is 6 bytes plus conditions times 4, then sub-entries of 4 bytes plus their conditions times
	 * 4.
	 */
	public static int behaviorOffset(int group, int entry)
	{
		int offset = 0;
		do
		{
			int count = behaviorTable[offset + 2] & 0xFF;
			int i = 0;
			// For (0, -1) the loop body is skipped and offset 0 is returned; for (1, 2) group 0 is
			// skipped, group drops to 0, and the next pass returns entry 2 of group 1.
			if ((group != 0) || (entry != -1))
			{
				offset += 3;
				for (; i < count; i++)
				{
					if ((group == 0) && (entry != -1) && (i == entry))
						return offset;
					int subCount = behaviorTable[offset + 4] & 0xFF;
					int conditions = behaviorTable[offset + 5] & 0xFF;
					offset += 6;
					offset += conditions * 4;
					for (; subCount > 0; subCount--)
					{
						offset += 3;
						offset += 1 + (behaviorTable[offset] & 0xFF) * 4;
					}
				}
				group--;
			}
		}
		while ((group > 0) || (group >= 0) && (entry != -1));
		return offset;
	}

	/**
	 * Each loader reads one entry of the resource stream the caller has opened.
	 */
	public static void loadBehaviors()
	{
		behaviorTable = GloftMMN.readEntry(1);
	}

	public static void loadEntries()
	{
		entryTable = GloftMMN.readEntry(3);
	}

	public static void loadStates()
	{
		stateTable = GloftMMN.readEntry(2);
	}

	/**
	 * The table starts with a state count, then a little-endian 16-bit offset per state, then a
	 * default step count; the result skips the state's kind byte and the given number of steps.
	 */
	public static int stateOffset(int state, int step)
	{
		int offset = stateTable[1 + state * 2] & 0xFF | (stateTable[1 + state * 2 + 1] & 0xFF) << 8;
		int stateCount = stateTable[0] & 0xFF;
		int defaultSteps = stateTable[1 + stateCount * 2] & 0xFF;
		offset++;
		int steps = step;
		if (step < 0)
			steps = defaultSteps;
		for (int i = 0; i < steps; i++)
		{
			byte header;
			int kind;
			// Step kind 0 has one byte after the header, kind 1 two, kind 2 the header's upper 6
			// bits (header 0x0A skips 2) and kind 3 none.
			if ((kind = (header = stateTable[offset++]) & 3) == 0)
				offset++;
			else if (kind == 1)
				offset += 2;
			else if (kind == 2)
				offset += (header & 0xFC) >> 2;
		}
		return offset;
	}

	/**
	 * Returns the signed kind byte at the state's start; drawCursor shows its icon only when this
	 * is 0 or more.
	 */
	public static int stateKind(int state)
	{
		int offset = stateTable[1 + state * 2] & 0xFF | (stateTable[1 + state * 2 + 1] & 0xFF) << 8;
		return stateTable[offset];
	}

	/**
	 * At slot 2 of the talk menu it opens the item choices and resolves the reply; otherwise it
	 * walks to the hovered actor or starts a talk, then builds the menu and sets the mode.
	 */
	public static void openActionMenu(Graphics gfx, int mode)
	{
		if ((MainCanvas.slotIndex == 2) && (mode == 4))
		{
			openSubMenu(gfx);
			MainCanvas.drawMenu(gfx, false, false);
			talkToHero(gfx, false);
			return;
		}
		if (hoverActor >= 0)
			moveHeroToActor(hoverActor);
		else if (MainCanvas.slotIndex == 0)
		{
			// Starting a talk clears the three saved choices, turns the two heroes to each other,
			// idles the target and its leader, and marks the target busy.
			MainCanvas.lastChoices[0] = -1;
			MainCanvas.lastChoices[1] = -1;
			MainCanvas.lastChoices[2] = -1;
			Hero player = MainCanvas.players[0];
			Hero target = MainCanvas.players[selectedActor];
			Actor targetActor = MainCanvas.actors[target.state[Hero.STATE_ACTOR_SLOT]];
			setHeroTarget(player, target);
			setHeroTarget(target, player);
			targetActor.setAnim(0);
			int partner;
			if ((partner = target.state[Hero.STATE_LEADER] & 0xFF) != 0)
				MainCanvas.actors[MainCanvas.players[partner].state[Hero.STATE_ACTOR_SLOT] & 0xFF].setAnim(0);
			target.busy = true;
		}
		buildMenu(mode);
		MainCanvas.nextMode = (byte) mode;
		MainCanvas.menuChoice = 0;
	}

	/**
	 * Mode 3 lists the actor's actions, mode 4 the four talk groups or the entries of the chosen
	 * group; labels are filled from the end and measured uppercase.
	 */
	private static void buildMenu(int mode)
	{
		byte group = -1;
		if (mode == 3)
			MainCanvas.menuCount = availableCount;
		else if (mode == 4)
		{
			if (MainCanvas.slotIndex == 0)
				MainCanvas.menuCount = 4;
			else if (MainCanvas.slotIndex == 1)
			{
				int offset = behaviorOffset(group = MainCanvas.lastChoices[MainCanvas.slotIndex - 1], -1);
				MainCanvas.menuCount = behaviorTable[offset + 2];
			}
		}
		if (MainCanvas.menuCount <= 0)
			return;
		MainCanvas.setupMenu(MainCanvas.menuCount, 0, true);
		for (int i = MainCanvas.menuCount - 1; i >= 0; i--)
		{
			int label = -1;
			if (mode == 3)
			{
				int item;
				// An empty action entry shows string 0, others show string id from record field 5.
				if ((item = availableItems[i]) == -1)
					label = 0;
				else
					label = recordField(item, 5);
			}
			else if (MainCanvas.slotIndex == 0)
			{
				int offset = behaviorOffset(i, -1);
				label = behaviorTable[offset + 0];
			}
			else if (MainCanvas.slotIndex == 1)
			{
				int offset = behaviorOffset(group, i);
				label = behaviorTable[offset + 0];
			}
			MainCanvas.menuIds[i] = label;
			MainCanvas.textFont.measureText(GloftMMN.getString(label).toUpperCase());
		}
	}

	/**
	 * Fills the menu with the 16-bit item ids of the entry's sub-entries and sets mode 16; with
	 * none it resolves the reply at once.
	 */
	private static void openSubMenu(Graphics gfx)
	{
		int offset = behaviorOffset(MainCanvas.lastChoices[MainCanvas.slotIndex - 2], MainCanvas.lastChoices[MainCanvas.slotIndex - 1]);
		int count = behaviorTable[offset + 4] & 0xFF;
		int entry = offset + (6 + (behaviorTable[offset + 5] & 0xFF) * 4);
		if (count <= 0)
		{
			talkToHero(gfx, false);
			return;
		}
		MainCanvas.mode = 16;
		MainCanvas.menuChoice = 0;
		MainCanvas.mode = 16;
		MainCanvas.setupMenu(count, 0, true);
		for (int i = 0; i < count; i++)
		{
			MainCanvas.menuIds[i] = (behaviorTable[entry + 0] & 0xFF) | behaviorTable[entry + 0 + 1] << 8;
			entry += 4 + (behaviorTable[entry + 3] & 0xFF) * 4;
		}
	}

	/**
	 * Searches the 3x3 tiles around (x, y): a hero or actor on the tile the player moves toward
	 * wins at once, otherwise the nearest wins, with heroes taking precedence over actors.
	 */
	public static void updateHover(int x, int y)
	{
		int prevHover = hoverActor;
		int prevSelected = selectedActor;
		hoverActor = -1;
		selectedActor = -1;
		int tileX = x >> 8;
		int tileY = y >> 8;
		int bestDist = 25600000;
		int pointX = x;
		int pointY = y;
		Hero player = MainCanvas.players[0];
		// The tile ahead is found by adding the player's move direction to the point.
		int aheadX = pointX + player.moveInput[0];
		int aheadY = pointY + player.moveInput[1];
		int aheadTileX = aheadX >> 8;
		int aheadTileY = aheadY >> 8;
		for (int cx = tileX - 1; cx <= tileX + 1; cx++)
		{
			for (int cy = tileY - 1; cy <= tileY + 1; cy++)
			{
				int cell = tileFlags(cx << 8, cy << 8);
				int centerX = (cx << 8) + 127;
				int centerY = (cy << 8) + 127;
				// Heroes whose action state is 3, who are hidden, or whose actor is off the view
				// are skipped.
				if ((cell & 0x3E00) != 0)
				{
					int heroIndex = (cell & 0x3E00) >> 9;
					// Heroes with state[STATE_ACTION] of 3, inactive heroes and heroes off the view are
					// skipped.
					if ((MainCanvas.players[heroIndex].state[Hero.STATE_ACTION] & 0xFF) != 3)
					{
						Actor actor = MainCanvas.actors[MainCanvas.players[heroIndex].state[Hero.STATE_ACTOR_SLOT] & 0xFF];
						if (MainCanvas.players[heroIndex].visible && (actor.x >> 8 > 0) && (actor.y >> 8 < 186))
						{
							int dist = ((centerX - x) * (centerX - x) >> 8) + ((centerY - y) * (centerY - y) >> 8);
							if ((cx == aheadTileX) && (cy == aheadTileY))
							{
								selectedActor = heroIndex;
								hoverActor = -1;
								// Pushing both counters past the range ends the search after this
								// cell and skips its actors.
								cx = tileX + 2;
								cy = tileY + 2;
							}
							else if (dist <= bestDist)
							{
								selectedActor = heroIndex;
								hoverActor = -1;
								bestDist = dist;
							}
						}
					}
				}
				if ((cx != tileX + 2) && (cy != tileY + 2) && ((cell & 3) == 2))
				{
					int slot = (cell & 0x1FC) >> 2;
					for (int i = 0; i < 4; i++)
					{
						byte slotActor;
						if ((slotActor = tileActors[slot * 4 + i]) != -1)
						{
							int index = slotActor & 0xFF;
							short kind;
							// Actors need a kind below 25, sizeA of 6 or less, at least one action
							// record, and for kind 2 a field 3 of 0 or less.
							if (((kind = actorData[index][0]) < 25) && (findTypeInfo(kind, 1, actorData[index][3]) <= 6) && ((kind != 2) || (actorData[index][3] <= 0)))
							{
								collectActions(index);
								if (availableCount > 0)
								{
									if ((cx == aheadTileX) && (cy == aheadTileY))
									{
										hoverActor = index;
										selectedActor = -1;
										cx = tileX + 2;
										cy = tileY + 2;
										break;
									}
									int dist;
									// An actor only replaces the choice while no hero is selected.
									if ((selectedActor == -1) && ((dist = ((centerX - x) * (centerX - x) >> 8) + ((centerY - y) * (centerY - y) >> 8)) <= bestDist))
									{
										hoverActor = index;
										selectedActor = -1;
										bestDist = dist;
									}
								}
							}
						}
					}
				}
			}
		}
		Actor cursor = MainCanvas.hudActors[1];
		Actor hoverCursor = MainCanvas.hudActors[2];
		String label = null;
		int changed;
		if (selectedActor != -1)
			changed = (prevSelected != selectedActor) ? 1 : 0;
		else
		{
			if (hoverActor == -1)
				return;
			changed = (prevHover != hoverActor) ? 1 : 0;
			// The actions of the chosen actor are collected again because scanning other actors
			// overwrote the list.
			collectActions(hoverActor);
			label = labelAt(actorData[hoverActor][0]);
		}
		// A new choice restarts the cursors and idle count, while an unchanged one holds the hover
		// animation and adds the frame time.
		if (changed != 0)
		{
			cursor.anim = -1;
			cursor.setAnim(0);
			hoverCursor.anim = -1;
			idleTicks = 0;
		}
		else
		{
			hoverCursor.setAnim(2);
			idleTicks = (int) (idleTicks + MainCanvas.elapsedMillis);
		}
		// The message head is replaced by the hovered actor's label; a hero choice only removes
		// it.
		popMessage();
		if (label != null)
			queueMessage(label, 0);
	}

	/**
	 * The hover cursor appears once Hero.lastMoveTime exceeds 500, either 46 px above the actor or at
	 * the top centre of its bounds. The player cursor sits 46 px above the player, or 16 px left
	 * and 23 px up when that would fall within 18 px of the top. Animation 1 loops.
	 */
	public static void drawCursor(Graphics gfx, Actor actor, boolean showHover, boolean showPlayer, boolean anchored, Hero hero)
	{
		Actor cursor = MainCanvas.hudActors[1];
		Actor hoverCursor = MainCanvas.hudActors[2];
		gfx.setClip(0, 10, 176, 176);
		if (showHover && (Hero.lastMoveTime > 500L))
		{
			int[] box = actor.bounds();
			if (anchored)
			{
				hoverCursor.x = actor.x;
				hoverCursor.y = actor.y - 11776;
			}
			else
			{
				hoverCursor.x = box[2] + box[0] >> 1;
				hoverCursor.y = box[1];
			}
			if (hoverCursor.anim == 0)
				hoverCursor.setAnim(2);
			if (hoverCursor.anim >= 0)
			{
				hoverCursor.draw(gfx);
				hoverCursor.advance();
			}
		}
		else
		{
			// Without the hover cursor, a hero whose parent state has a kind of 0 or more gets an
			// icon above its actor.
			if ((hero != null) && (stateKind(hero.state[Hero.STATE_PARENT]) >= 0))
			{
				gfx.setClip(0, 10, 176, 176);
				MainCanvas.iconSprites[0].drawAllParts(gfx, 57, 0, actor.x >> 8, hero.screenRect[1], 0, 0, 0);
			}
		}
		if (showPlayer)
		{
			Actor playerActor = MainCanvas.actors[0];
			cursor.x = playerActor.x;
			cursor.y = playerActor.y - 11776;
			if (cursor.y < 4608)
			{
				cursor.x = playerActor.x - 4096;
				cursor.y = playerActor.y - 5888;
			}
			cursor.draw(gfx);
			// Animation 1 of the player cursor restarts when it ends.
			if ((cursor.anim == 1) && cursor.isDone())
			{
				cursor.anim = -1;
				cursor.setAnim(1);
			}
			if (!cursor.isDone())
				cursor.advance();
		}
	}

	/**
	 * With statusBytes[31] at 0, a kind-29 actor whose field 4 is above -2 on the tile locks the
	 * cursor and queues its label; it returns false and clears the lock otherwise.
	 */
	public static boolean checkExit(int x, int y)
	{
		int cell = tileFlags(x, y);
		if ((statusBytes[31] == 0) && ((cell & 3) == 2))
		{
			int slot = (cell & 0x1FC) >> 2;
			for (int i = 0; i < 4; i++)
			{
				byte slotActor;
				if ((slotActor = tileActors[slot * 4 + i]) != -1)
				{
					int index = slotActor & 0xFF;
					short target;
					if ((actorData[index][0] == 29) && ((target = actorData[index][4]) > -2))
					{
						// The selection is cleared and the cursor animation restarted only when a
						// new actor is locked.
						if (lockedActor != index)
						{
							lockedActor = index;
							hoverActor = -1;
							selectedActor = -1;
							Actor cursor;
							(cursor = MainCanvas.hudActors[1]).anim = -1;
							cursor.setAnim(1);
						}
						popMessage();
						// Field 4 of 3 gives string 74; a value whose low byte is above 127, such
						// as -1, gives string 185.
						int targetIndex = target & 0xFF;
						int label = 71 + targetIndex;
						if (targetIndex > 127)
							label = 185;
						queueMessage(GloftMMN.getString(label), 1);
						return true;
					}
				}
			}
		}
		lockedActor = -1;
		return false;
	}

	/**
	 * Draws the top and bottom bars with hudActors[7] moved to (88, 102) and puts its position and
	 * animation back afterwards; load kind 1 draws nothing.
	 */
	public static void drawSoftkeyBars(Graphics gfx, boolean top, boolean bottom)
	{
		if (MainCanvas.loadKind == 1)
			return;
		gfx.setClip(0, 0, 176, 204);
		Actor frame;
		int savedX = (frame = MainCanvas.hudActors[7]).x;
		int savedY = frame.y;
		int savedAnim = frame.anim;
		frame.x = 22528;
		frame.y = 26112;
		if (top)
		{
			gfx.setColor(0);
			gfx.fillRect(0, 0, 176, 10);
			frame.y += 0;
			// Resetting Hero.prevValue makes the next drawMoney repaint.
			Hero.prevValue = -1;
			frame.setAnim(32);
			frame.draw(gfx);
		}
		if (bottom)
		{
			gfx.setColor(0);
			gfx.fillRect(0, 186, 176, 18);
			frame.y += 0;
			frame.setAnim(33);
			frame.draw(gfx);
		}
		frame.x = savedX;
		frame.y = savedY;
		frame.anim = savedAnim;
	}

	/**
	 * The kind must be a single digit because drawMessage drops exactly one leading character.
	 */
	public static void queueMessage(String text, int kind)
	{
		messageQueue.addElement(new StringBuffer().append(Integer.toString(kind)).append(text).toString());
	}

	/**
	 * Shows the oldest message in the bottom frame, picking its style from lock, hover or neither,
	 * with "MENU" beside it; the message stays queued.
	 */
	public static void drawMessage(Graphics gfx)
	{
		if ((messageQueue != null) && (messageQueue.size() > 0))
		{
			if (MainCanvas.needsRedraw)
				Hero.lastMoveTime = 1000L;
			gfx.setClip(0, 0, 176, 204);
			Actor frame;
			(frame = MainCanvas.hudActors[7]).x = 22528;
			frame.y = 26112;
			String text = (String) messageQueue.elementAt(0);
			// In state 8 a message needs Hero.lastMoveTime of at least 700, and modes 35, 74, 81
			// and 82 hide messages.
			if (((MainCanvas.state != 8) || (text != null) && (Hero.lastMoveTime >= 700L)) && (MainCanvas.mode != 35) && (MainCanvas.mode != 74) && (MainCanvas.mode != 81) && (MainCanvas.mode != 82))
			{
				if (lockedActor != -1)
				{
					frame.setAnim(35);
					frame.draw(gfx);
				}
				else if (hoverActor != -1)
				{
					frame.setAnim(37);
					frame.draw(gfx);
				}
				else
				{
					frame.setAnim(34);
					frame.draw(gfx);
				}
				int[] textPos = frame.anchorPoint(1);
				MainCanvas.textFont.drawText(gfx, text.substring(1), textPos[0], textPos[1], 17, 1);
				int[] menuPos = frame.anchorPoint(3);
				MainCanvas.textFont.drawText(gfx, "MENU", menuPos[0], menuPos[1], 17, 1);
			}
			frame.x = 22528;
			frame.y = 26112;
			return;
		}
		MainCanvas.hudActors[7].x = 22528;
		MainCanvas.hudActors[7].y = 26112;
	}

	/**
	 * Removes the oldest message; does nothing when the queue is empty.
	 */
	public static void popMessage()
	{
		if (messageQueue.size() > 0)
			messageQueue.removeElementAt(0);
	}

	/**
	 * Turns a 24-hour hour into a two-digit 12-hour hour with a suffix string: 0:00 gives 12 with
	 * string 306, 0 with other minutes gives 12 with 305, 1-11 use 305, 12 uses 306 and 15 gives
	 * 03 with 306.
	 */
	private static String formatHour(int hour, int minute)
	{
		int label;
		if ((minute == 0) && (hour == 0))
		{
			hour = 12;
			label = 306;
		}
		else if (hour == 0)
		{
			hour += 12;
			label = 305;
		}
		else if ((hour >= 1) && (hour <= 11))
			label = 305;
		else if ((hour >= 12) && (hour < 13))
			label = 306;
		else
		{
			hour -= 12;
			label = 306;
		}
		String suffix = GloftMMN.getString(label);
		if (hour < 10)
			return new StringBuffer().append("0").append(hour).append(suffix).toString();
		return new StringBuffer().append(hour).append(suffix).toString();
	}

	/**
	 * Formats hours and minutes from seconds, so 3725 gives 01:02; in 12-hour form the suffix's
	 * last two characters go after the minutes.
	 */
	public static String formatTime(long seconds, boolean twelveHour)
	{
		long hours = seconds / 3600L % 24L;
		long minutes = seconds / 60L % 60L;
		String minuteText = new StringBuffer().append("").append(minutes).toString();
		if (minutes < 10L)
			minuteText = new StringBuffer().append("0").append(minuteText).toString();
		String result;
		if (twelveHour)
		{
			String hourText;
			int length = (hourText = formatHour((int) hours, (int) minutes)).length();
			result = new StringBuffer().append(hourText.substring(0, length - 2)).append(":").append(minuteText).append(hourText.substring(length - 2, length)).toString();
		}
		else
		{
			String hourText = new StringBuffer().append("").append(hours).toString();
			if (hours < 10L)
				hourText = new StringBuffer().append("0").append(hours).toString();
			result = new StringBuffer().append(hourText).append(":").append(minuteText).toString();
		}
		return result;
	}

	/**
	 * Draws the game clock unless hidden, stores the hour in statusBytes[2], and on a minute
	 * change lowers each active cooldown by the minutes passed.
	 */
	public static void updateClock(Graphics gfx, boolean hidden)
	{
		if (langCode == -1)
		{
			if ("LANG".compareTo("EN") == 0)
				langCode = 1;
			else
				langCode = 0;
		}
		if (!hidden)
		{
			gfx.setClip(0, 0, 176, 204);
			MainCanvas.hudActors[7].setAnim(32);
			int[] pos = MainCanvas.hudActors[7].anchorPoint(1);
			gfx.setColor(0);
			pos[1] += 0;
			gfx.fillRect(pos[0], pos[1], 88, 9);
			// gameTime 90000 gives 5400 seconds, shown as 01:30.
			String text = formatTime(gameTime / 1000L * 60L, langCode == 1);
			MainCanvas.textFont.drawText(gfx, text, pos[0], pos[1], 20, 0);
		}
		long seconds;
		long hours = (seconds = gameTime / 1000L * 60L) / 3600L % 24L;
		long minutes = seconds / 60L % 60L;
		statusBytes[2] = (byte) hours;
		if (minutes != lastMinute)
		{
			for (int i = 0; i < 1; i++)
			{
				long elapsed;
				// A wrap past the hour is corrected, so minute 58 to minute 3 counts 5; more than
				// an hour between calls is not seen.
				if ((elapsed = minutes - lastMinute) < 0L)
					elapsed = 60L + elapsed;
				for (int j = 0; j < Hero.statCount; j++)
				{
					if (Hero.cooldowns[j] != -1L)
					{
						Hero.cooldowns[j] -= elapsed;
						if (Hero.cooldowns[j] < 0L)
							Hero.cooldowns[j] = 0L;
					}
				}
			}
		}
		lastMinute = (int) minutes;
	}

	/**
	 * Above one billion the amount becomes hundredths of a billion with a comma after the first
	 * digit and '<' appended, above one million the same with millions and '>', otherwise commas
	 * every three digits: 2500000 gives 2,50> and 12345 gives 12,345.
	 */
	public static String formatMoney(int amount)
	{
		String result = "";
		if (amount > 1000000000)
		{
			String digits;
			int length = (digits = Integer.toString((int) (amount * 100L / 1000000000L))).length();
			for (int i = 0; i < length; i++)
			{
				result = new StringBuffer().append(result).append(digits.substring(i, i + 1)).toString();
				if (i == 0)
					result = new StringBuffer().append(result).append(",").toString();
			}
			result = new StringBuffer().append(result).append("<").toString();
		}
		else if (amount > 1000000)
		{
			String digits;
			int length = (digits = Integer.toString((int) (amount * 100L / 1000000L))).length();
			for (int i = 0; i < length; i++)
			{
				result = new StringBuffer().append(result).append(digits.substring(i, i + 1)).toString();
				if (i == 0)
					result = new StringBuffer().append(result).append(",").toString();
			}
			result = new StringBuffer().append(result).append(">").toString();
		}
		else
		{
			String digits;
			int length = (digits = Integer.toString(amount)).length();
			for (int i = 0; i < digits.length(); i++)
			{
				result = new StringBuffer().append(result).append(digits.substring(i, i + 1)).toString();
				if ((i != length - 1) && ((length - 1 - i) % 3 == 0))
					result = new StringBuffer().append(result).append(",").toString();
			}
		}
		return result;
	}

	/**
	 * Repaints the money area only when forced, when money differs from the last drawn value, on a
	 * full redraw or after a price change; priceDirty is cleared either way.
	 */
	public static void drawMoney(Graphics gfx, boolean force)
	{
		Hero player = MainCanvas.players[0];
		gfx.setClip(0, 0, 176, 204);
		if (force || (player.stats[Hero.STAT_MONEY] != Hero.prevValue) || MainCanvas.needsRedraw || priceDirty)
		{
			Actor frame;
			int savedX = (frame = MainCanvas.hudActors[7]).x;
			int savedY = frame.y;
			frame.x = 22528;
			frame.y = 26112;
			frame.setAnim(32);
			int[] pos = frame.anchorPoint(2);
			gfx.setColor(0);
			pos[1] += 0;
			gfx.fillRect(pos[0], pos[1], 176 - pos[0], 9);
			MainCanvas.hudActors[11].drawAt(gfx, pos[0] << 8, pos[1] << 8, 53);
			int[] textPos = frame.anchorPoint(3);
			textPos[1] += 0;
			String text = formatMoney(player.stats[Hero.STAT_MONEY]);
			Hero.prevValue = player.stats[Hero.STAT_MONEY];
			MainCanvas.textFont.drawText(gfx, text, textPos[0], textPos[1], 24, 0);
			frame.x = savedX;
			frame.y = savedY;
		}
		priceDirty = false;
	}

	/**
	 * Reads a count and (stat, signed amount) pairs at offset; money amounts are multiplied by 5,
	 * and for the player stats before and after are kept in stateCopy.
	 */
	public static int applyEffects(Hero hero, byte[] table, int offset, boolean skipOnly, boolean priceOnly)
	{
		if (hero == MainCanvas.players[0])
		{
			if (stateCopy == null)
				stateCopy = new int[hero.stats.length * 2];
			for (int i = 0; i < hero.stats.length; i++)
				stateCopy[i * 2 + 0] = hero.stats[i];
		}
		for (int i = 0; i < actionLabels.length; i++)
			actionLabels[i] = null;
		int count = table[offset + 0] & 0xFF;
		// skipOnly returns the offset just past the list without applying anything.
		if (skipOnly)
			return offset + 1 + count * 2;
		for (int i = 0; i < count; i++)
		{
			byte stat = table[offset + 1 + i * 2 + 0];
			int amount = table[offset + 1 + i * 2 + 1];
			if (stat == Hero.STAT_MONEY)
				amount *= 5;
			if (!priceOnly)
			{
				actionLabels[i] = GloftMMN.getString(Hero.readStat(stat, 0));
				if (amount != 0)
				{
					if (amount > 0)
						actionLabels[i] = new StringBuffer().append("+").append(actionLabels[i]).toString();
					else
						actionLabels[i] = new StringBuffer().append("-").append(actionLabels[i]).toString();
				}
				// Each applied pair leaves a label such as "+name#stat" for drawStatChanges; the
				// list holds at most 4.
				actionLabels[i] = new StringBuffer().append(actionLabels[i]).append("#").append(stat).toString();
				hero.addStat(stat, amount);
			}
			else if (stat == Hero.STAT_MONEY)
			{
				if (amount < 0)
					return -amount;
				return 0;
			}
		}
		if (hero == MainCanvas.players[0])
		{
			for (int i = 0; i < hero.stats.length; i++)
				stateCopy[i * 2 + 1] = hero.stats[i];
		}
		return -1;
	}

	/**
	 * Item records start with the id byte; fields 1 and 3 are little-endian 16-bit and others
	 * single bytes, field -1 returns the item's index and a missing id gives -1.
	 */
	public static int itemField(int id, int field)
	{
		for (int i = 0; i < itemCount; i++)
		{
			int offset = itemOffsets[i];
			if ((itemTable[offset + 0] & 0xFF) == id)
			{
				if (field == -1)
					return i;
				if ((field != 1) && (field != 3))
					return itemTable[offset + field] & 0xFF;
				return itemTable[offset + field] & 0xFF | (itemTable[offset + field + 1] & 0xFF) << 8;
			}
		}
		return -1;
	}

	/**
	 * Lists the records for this actor's kind that apply to the current scene or any scene (255);
	 * the list holds at most 4.
	 */
	public static void collectActions(int actorIndex)
	{
		if (availableItems == null)
			availableItems = new int[4];
		availableCount = 0;
		short kind = actorData[actorIndex][0];
		int offset = 0;
		for (int i = 0; i < recordCount; i++)
		{
			int scene;
			if ((((scene = recordTable[offset + 0] & 0xFF) == 255) || (scene == MainCanvas.selectedScene)) && ((recordTable[offset + 1] & 0xFF) == kind))
				availableItems[availableCount++] = i;
			offset += 11;
		}
	}

	/**
	 * Reads one unsigned byte of an 11-byte action record.
	 */
	public static int recordField(int record, int field)
	{
		return recordTable[record * 11 + field] & 0xFF;
	}

	/**
	 * Starts a timed action from a record: it animates related actors, poses the player at the
	 * approach point, and scales the clock so the item's duration passes during the animation.
	 */
	public static void startAction(int record, boolean keepCounter)
	{
		if (!keepCounter)
			MainCanvas.counters[2] = 0;
		actionSlot = (byte) record;
		int kind = recordField(record, 5);
		int moveToActor = 1;
		// Record kinds 3 and 1 switch actors of kind 13 and 10; when flags[0] is set it is cleared
		// and the action ends in mode 0.
		if ((kind == 3) || (kind == 1))
		{
			int doorKind = (kind == 3) ? 13 : 10;
			for (int i = 0; i < worldActors.length; i++)
			{
				if ((worldActors[i] != null) && (actorData[i][0] == doorKind))
				{
					if (flags[0] == 0)
						worldActors[i].setAnim(1);
					else
						worldActors[i].setAnim(0);
				}
			}
			if (flags[0] != 0)
			{
				MainCanvas.mode = 0;
				flags[0] = 0;
				MainCanvas.needsRedraw = true;
				return;
			}
			moveToActor = 0;
		}
		if (kind == 2)
		{
			for (int i = 0; i < worldActors.length; i++)
			{
				if ((worldActors[i] != null) && (actorData[i][0] == 11))
				{
					if (flags[0] == 0)
						worldActors[i].setAnim(1);
					else
						worldActors[i].setAnim(0);
				}
			}
		}
		if (kind == 15)
		{
			MainCanvas.players[0].stats[17] += 3;
			MainCanvas.players[0].stats[16] += 3;
			if ((statusBytes[0] == 9) && (MainCanvas.players[0].stats[Hero.STAT_HYGIENE] > 30))
				statusBytes[0] = 10;
		}
		Actor playerActor;
		(playerActor = MainCanvas.actors[0]).setAnim(recordField(actionSlot, 6));
		MainCanvas.players[0].moved = true;
		playerActor.mirror = 0;
		activeActor = worldActors[hoverActor];
		// Bits 1-7 of field 8 are the loop count and bit 0 the quick mode.
		stepLimit = (byte) ((recordField(actionSlot, 8) & 0xFE) >> 1);
		durationBase = (stepLimit & 0xFF) * playerActor.animLength(playerActor.anim);
		// Scales the clock so the duration passes during the animation loops. For example,
		// stepLimit 2 with animation length 6 gives durationBase 12, perStep 256 and clockSpeed =
		// durationSeconds * 100. durationBase must be nonzero, or the division throws.
		durationSeconds = itemField(recordField(actionSlot, 5), 1);
		int perStep = (durationBase << 8) / 12;
		clockSpeed = (durationSeconds * 100 << 8) / perStep;
		// The end time is duration * 1000 units ahead, which the clock shows as that many minutes.
		endTime = gameTime + durationSeconds * 60L * 1000L / 60L;
		stepCount = 0;
		quickMode = (recordField(actionSlot, 8) & 1) == 1;
		targetSlot = (byte) recordField(actionSlot, 9);
		int sourceActor;
		if (targetSlot == -1)
		{
			int[] point;
			if (((point = findApproachPoint(hoverActor)) != null) && (moveToActor != 0))
			{
				playerActor.x = point[0] << 8;
				playerActor.y = point[1] << 8;
			}
			sourceActor = hoverActor;
		}
		else
		{
			int slotActor;
			int[] point;
			if ((point = findApproachPoint(slotActor = findSlotActor())) != null)
			{
				playerActor.x = point[0] << 8;
				playerActor.y = point[1] << 8;
			}
			sourceActor = slotActor;
		}
		// The player's tile position moves to the approach point, and MainCanvas.cursor restores it
		// in updateAction.
		MainCanvas.cursor[0] = MainCanvas.players[0].position[0];
		MainCanvas.cursor[1] = MainCanvas.players[0].position[1];
		// The player's tile position moves to the tile under the drawn pose.
		isoToWorld((playerActor.x >> 8) - 0 + scrollX, (playerActor.y >> 8) - 10 + scrollY, MainCanvas.players[0].position);
		int cell;
		// On a free tile the player faces the actor's centre; on a blocked tile, or for kind 24,
		// the player copies the source actor's mirror.
		if (!tileBlocks(cell = tileFlags(MainCanvas.players[0].position[0], MainCanvas.players[0].position[1]), MainCanvas.players[0].position[0], MainCanvas.players[0].position[1], -1, false) && ((cell & 3) != 1) && (actorData[hoverActor][0] != 24))
		{
			int[] box;
			int centerX = (box = worldActors[hoverActor].bounds())[0] + (box[2] - box[0]) / 2;
			if (playerActor.x > centerX)
				playerActor.mirror = 1;
			else
				playerActor.mirror = 0;
		}
		else
			playerActor.mirror = worldActors[sourceActor].mirror;
		// The actor's animation is restored from savedActorAnim when the action ends.
		savedActorAnim = activeActor.anim;
		// Kind-19 actors switch to animation 1 for the action.
		if (actorData[hoverActor][0] == 19)
			activeActor.setAnim(1);
		MainCanvas.nextMode = 5;
		stateTicks = 1;
		int overlayAnim;
		// A record overlay animation other than 255 starts on overlayActors[0] at the player's
		// pose.
		if ((overlayAnim = recordField(actionSlot, 10) & 0xFF) != 255)
		{
			MainCanvas.overlayActors[0].x = playerActor.x;
			MainCanvas.overlayActors[0].y = playerActor.y;
			MainCanvas.overlayActors[0].mirror = playerActor.mirror;
			MainCanvas.overlayActors[0].setAnim(overlayAnim);
		}
	}

	/**
	 * Counts finished loops of the player's animation and, at the limit, ends the action: the
	 * clock jumps to the end time, effects and the first matching rule apply, and the next mode is
	 * chosen.
	 */
	public static void updateAction()
	{
		Actor playerActor = MainCanvas.actors[0];
		int finished = 0;
		if ((stepLimit > 0) && (stepLimit < 127))
		{
			if (playerActor.isDone())
				stepCount++;
			if (stepCount == stepLimit)
				finished = 1;
		}
		else
			finished = 1;
		if (finished != 0)
		{
			int kind = recordField(actionSlot, 5);
			activeActor.setAnim(savedActorAnim);
			quickMode = false;
			int entry = itemOffsets[itemField(kind, -1)];
			int applyNow;
			// Effects and rules apply only when counters[2] was already 1; otherwise it is set to
			// 1 and they are skipped.
			if ((applyNow = (MainCanvas.counters[2] == 1) ? 1 : 0) == 0)
				MainCanvas.counters[2] = 1;
			clockSpeed = 100L;
			// counters[3] set to 1 keeps the clock from jumping to the end time.
			if (MainCanvas.counters[3] != 1)
				gameTime = endTime;
			if (applyNow != 0)
				applyEffects(MainCanvas.players[0], itemTable, entry + 5, false, false);
			// Rules follow the effect list: a 16-bit condition, a change count, and change pairs
			// of code and value.
			int pos = entry + (6 + (itemTable[entry + 5 + 0] & 0xFF) * 2);
			int ruleCount = itemTable[pos] & 0xFF;
			pos++;
			if (applyNow != 0)
			{
				for (int i = 0; i < ruleCount; i++)
				{
					int condition = (itemTable[pos + 0] & 0xFF) | itemTable[pos + 1] << 8;
					int changeCount = itemTable[pos + 2] & 0xFF;
					if (Hero.checkRule(condition, null, false))
					{
						pos += 3;
						for (int j = 0; j < changeCount; j++)
						{
							int code = itemTable[pos + 0] & 0xFF;
							int value = itemTable[pos + 1] & 0xFF;
							// Bit 5 picks Hero.setVisit or Hero.setFlag, mode 128 sets the value
							// and any other mode adds it; code 0xA3 with value 5 calls setVisit(3,
							// 5).
							int isVar = ((code & 0x20) != 0) ? 1 : 0;
							int mode = code & 0xC0;
							int index = code & 0x1F;
							if (isVar != 0)
							{
								if (mode == 128)
									Hero.setVisit(index, value);
								else
									Hero.setVisit(index, flags[index] + value);
							}
							else if (mode == 128)
								Hero.setFlag(index, value);
							else
								Hero.setFlag(index, statusBytes[index] + value);
							pos += 2;
						}
						break;
					}
					pos += 3 + changeCount * 2;
				}
			}
			playerActor.setAnim(0);
			MainCanvas.players[0].position[0] = MainCanvas.cursor[0];
			MainCanvas.players[0].position[1] = MainCanvas.cursor[1];
			int cell;
			// When the restored tile blocks or the actor is kind 24, the player is pushed by twice
			// the screen position of MainCanvas.targetX and targetY.
			if (tileBlocks(cell = tileFlags(MainCanvas.players[0].position[0], MainCanvas.players[0].position[1]), MainCanvas.players[0].position[0], MainCanvas.players[0].position[1], -1, false) || ((cell & 3) == 1) || (actorData[hoverActor][0] == 24))
			{
				int[] screen = { 0, 1 };
				worldToScreen(MainCanvas.targetX, MainCanvas.targetY, screen);
				MainCanvas.players[0].position[0] += 2 * screen[0];
				MainCanvas.players[0].position[1] += 2 * screen[1];
			}
			// No labels means nothing was applied, so the world resets at once.
			if (actionLabels[0] == null)
			{
				Hero.resetWorld();
				MainCanvas.needsRedraw = true;
				return;
			}
			// Slots 44 and 45 hold stat 22 before and after; a change restores the old value and
			// goes to mode 6, otherwise mode 7.
			int oldMoney = stateCopy[44];
			if (stateCopy[45] != oldMoney)
			{
				MainCanvas.players[0].stats[Hero.STAT_MONEY] = oldMoney;
				MainCanvas.nextMode = 6;
				return;
			}
			MainCanvas.nextMode = 7;
			return;
		}
		stateTicks++;
	}

	/**
	 * Shows one row per changed stat other than money, raising each row's value in turn over 20
	 * frames, then commits all after values and leaves.
	 */
	public static void drawStatChanges(Graphics gfx)
	{
		int shown = 0;
		Hero player = MainCanvas.players[0];
		// On frame 0, stats 10-18, 30 and 31 are set back to their before values so the bars start
		// there.
		if (MainCanvas.frameCounter == 0)
		{
			for (int i = 10; i < 19; i++)
				player.stats[i] = stateCopy[i * 2 + 0];
			player.stats[31] = stateCopy[62];
			player.stats[30] = stateCopy[60];
		}
		else
		{
			// Row n animates during frames 20n + 1 to 20n + 20; a change from 40 to 60 shows 50 at
			// step 10.
			int activeRow = (MainCanvas.frameCounter - 1) / 20;
			int step = MainCanvas.frameCounter - 1 - activeRow * 20;
			for (int i = 0; i < actionLabels.length; i++)
			{
				String label;
				int stat;
				if (((label = actionLabels[i]) != null) && ((stat = Integer.parseInt(label.substring(label.indexOf(35) + 1, label.length()))) != Hero.STAT_MONEY))
				{
					gfx.setClip(0, 0, 176, 204);
					int rowY = 50 + shown * 27;
					Hero.drawBox(gfx, 28, rowY, 146, 24, 12875393, 16777215, 0);
					MainCanvas.textFont.drawText(gfx, label.substring(1, label.indexOf(35)), 31, rowY + 3, 20, 0);
					if ((shown == activeRow) && (step < 20))
					{
						int from = stateCopy[stat * 2 + 0];
						int to;
						int diff = (to = stateCopy[stat * 2 + 1]) - from;
						int progress = (step << 8) / 20;
						if (diff != 0)
							player.stats[stat] = from + ((to - from) * progress >> 8);
						if (step == 19)
							player.stats[stat] = to;
					}
					int max = Hero.readStat(stat, 3);
					MainCanvas.textFont.drawText(gfx, new StringBuffer().append(String.valueOf(player.stats[stat])).append("/").append(max).toString(), 172, rowY + 3, 24, 1);
					gfx.setColor(12434932);
					gfx.fillRect(29, rowY + 3 + 10, 144, 5);
					if (player.stats[stat] < max / 4)
						gfx.setColor(16736856);
					else if (player.stats[stat] < max / 2)
						gfx.setColor(16773251);
					else
						gfx.setColor(65463);
					gfx.setClip(0, 0, 176, 204);
					// The bar width is the stat's share of 146 px less one, colored by whether it
					// is below a quarter or a half of the maximum.
					gfx.fillRect(29, rowY + 3 + 10, player.stats[stat] * 146 / max - 1, 5);
					shown++;
				}
			}
		}
		// Five frames after the last row, the after values are kept; a selected hero leads to mode
		// 15, otherwise the world resets.
		if (MainCanvas.frameCounter - 1 == shown * 20 + 5)
		{
			for (int i = 10; i < 19; i++)
				player.stats[i] = stateCopy[i * 2 + 1];
			player.stats[Hero.STAT_MONEY] = stateCopy[45];
			if (selectedActor != -1)
			{
				MainCanvas.nextMode = 15;
				return;
			}
			Hero.resetWorld();
			MainCanvas.mode = 0;
			MainCanvas.needsRedraw = true;
		}
	}

	/**
	 * Steps each active hero, ranks it by squared distance from the player scaled down by 256, and
	 * keeps the nearest with a body sprite.
	 */
	public static void updateHeroes()
	{
		int[] delta = { 0, 0 };
		nearestIndex = -1;
		for (int i = 1; i < MainCanvas.players.length; i++)
		{
			if ((MainCanvas.players[i] != null) && (MainCanvas.players[i].isActive()))
			{
				MainCanvas.players[i].stepMove();
				delta[0] = MainCanvas.players[0].position[0] - MainCanvas.players[i].position[0];
				delta[0] = delta[0] * delta[0] >> 8;
				delta[1] = MainCanvas.players[0].position[1] - MainCanvas.players[i].position[1];
				delta[1] = delta[1] * delta[1] >> 8;
				MainCanvas.players[i].rank = delta[0] + delta[1];
				if ((MainCanvas.players[i].bodySprite != null) && ((nearestIndex == -1) || (MainCanvas.players[i].rank < MainCanvas.players[nearestIndex].rank)))
					nearestIndex = (byte) i;
			}
		}
		if (statusBytes[1] == 2)
			MainCanvas.players[6].moveTo(MainCanvas.players[6].position[0], MainCanvas.players[6].position[1]);
		hoverPending = false;
	}

	/**
	 * Outside field mode nothing runs; otherwise each active hero's actor animation advances and
	 * its stat modifiers apply.
	 */
	public static void refreshHeroes()
	{
		if (!Hero.isFieldMode())
			return;
		for (int i = 1; i < MainCanvas.players.length; i++)
		{
			if ((MainCanvas.players[i] != null) && (MainCanvas.players[i].isActive()))
			{
				MainCanvas.actors[MainCanvas.players[i].state[Hero.STATE_ACTOR_SLOT]].advance();
				MainCanvas.players[i].applyStatModifiers();
			}
		}
	}

	/**
	 * Reads action records, the label index and the item table from "/8", then finds each item's
	 * start; an error is printed and stops the load.
	 */
	public static void loadRecords()
	{
		try
		{
			GloftMMN.openResource("/8");
			GloftMMN.seekEntry(0);
			recordCount = GloftMMN.readUnsignedByte();
			recordTable = new byte[recordCount * 11];
			GloftMMN.readBytes(recordTable);
			labelIndex = GloftMMN.readEntry(1);
			itemTable = GloftMMN.readEntry(2);
			itemCount = itemTable[0] & 0xFF;
			itemOffsets = new int[itemCount];
			itemDurations = new long[itemCount];
			int pos = 1;
			for (int i = 0; i < itemCount; i++)
			{
				itemOffsets[i] = pos;
				// An item is 5 header bytes, an effect count and two bytes per effect, a rule
				// count, and rules of 3 bytes plus two per change; 2 effects and one rule with 3
				// changes give 20 bytes.
				pos += 6 + (itemTable[pos + 5 + 0] & 0xFF) * 2;
				int ruleCount = itemTable[pos] & 0xFF;
				pos++;
				for (int j = 0; j < ruleCount; j++)
					pos += 3 + (itemTable[pos + 2] & 0xFF) * 2;
			}
			GloftMMN.closeStream();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
}
