/*
 * Runs a canvas game whose frame loop lives in paint: while ready is set, each repaint either
 * times and runs one game frame through runFrame and then ages the key buffers, or, in landscape
 * mode, draws four centred text lines and counts overlay paints down. Key and pointer callbacks
 * write per-action counters into inputBuffer, and updateKeys snapshots them into inputState once
 * per frame: positive values count held frames, negative values mark a release. For the bot,
 * computePath turns a screen point into a target tile, builds an obstacle map, flood-fills step
 * distances from the hero's tile and walks back from the target into pathNodes. steerBot then
 * follows those nodes by calling the same keyPressed and keyReleased handlers a player would. All
 * of this state sits in static fields shared by these methods.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MainScreen extends Canvas implements Runnable, PlayerListener {

    static byte[] idleActions;
    static int[]  layoutTable = {0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};
    static short[] shortBuffer;

    // ── Game state ────────────────────────────────────────────────────────────
    static int gameState;
    static int selectedIndex;
    static boolean dirty;
    static boolean loaded;

    // ── Sprite/actor arrays ───────────────────────────────────────────────────
    static Actor[] actorSprites;
    /**
     * actors[0] is the hero; the bot code reads its position, where shifting right by 8 gives the
     * tile index.
     */
    static Hero[]  actors;
    static Actor[] buttons;
    static Sprite[] overlays;
    static Actor[] actorSprites2;

    // ── Numeric state ─────────────────────────────────────────────────────────
    static byte phase;
    /**
     * Used as an array index, so it also selects a slot in inputBuffer; keyToAction returns 0 to
     * 14, and 0 means no action.
     */
    static int itemCount;
    static int elapsedTime;
    /**
     * Set by keyPressed through keyToIndex, even while gameState is 23 and the action buffer
     * ignores keys; keyReleased never changes it.
     */
    public static int lastKeyIndex = 0;

    // ── Graphics/input ────────────────────────────────────────────────────────
    static javax.microedition.lcdui.Graphics screenGraphics = null;
    /**
     * Fifteen entries, one per action index. Each is copied from inputBuffer by updateKeys at the
     * end of a game frame.
     */
    static byte[] inputState;
    /**
     * Per-action counter: 0 is idle, a positive value counts frames held and stops at 126, a
     * negative value marks a release that updateKeys clears on the next frame.
     */
    static byte[] inputBuffer;
    /**
     * When true and landscape is false, renderFrame returns before any timing or key ageing, so
     * held counters do not advance.
     */
    static boolean hidden = false;

    // ── Timing ────────────────────────────────────────────────────────────────
    static long frameTime;
    /**
     * Until this is true, renderFrame draws nothing and the key buffers are not aged.
     */
    private boolean ready  = false;
    static long animTick2  = 0L;
    /**
     * Milliseconds between two game frames. On the first frame lastFrameTime2 is still 0, so this
     * holds the whole clock value.
     */
    static long elapsedMillis = 0L;
    private static long lastFrameTime2 = 0L;
    static boolean touchReleased = false;
    private boolean paintDone;

    // ── Text overlay screen ───────────────────────────────────────────────────
    public static boolean landscape = false;   // true = show the four text lines instead of the game
    /**
     * Each overlay paint decrements this. At 0 it is reset to 5 and hideNotify is called, so
     * hideNotify runs on every fifth overlay paint.
     */
    public static int  overlayPaintsLeft = 5;

    public static String infoText1 = null;
    public static String infoText2 = null;
    public static String infoText3 = null;
    public static String infoText4 = null;

    // ── Bot pathfinding ───────────────────────────────────────────────────────
    static boolean[][] blocked;                   // obstacle / wall map
    /**
     * rows plus cols. pathNodes is sized at twice this, which also caps the number of backtracking
     * rounds in computePath.
     */
    static int      boardSpan;
    /**
     * Two ints, x then y. They come in as a screen position and computePath rewrites them in place
     * as tile indices.
     */
    static int[]    botTarget;
    static int      pathLength;
    /**
     * Entry 0 is the target tile, and each higher entry is one step closer to the hero. Unused
     * entries hold -1. steerBot walks pathIndex downward toward entry 0.
     */
    static int[][]  pathNodes;                    // path node storage
    /**
     * Indexed by the direction of the next node: 0 when its y is one greater, 1 when its x is one
     * greater, 2 when its x is one less, 3 when its y is one less.
     */
    private static final int[] steerKeys;
    static int      botKey;
    /**
     * While true, steerBot does nothing. computePath clears it only when it builds a path with
     * pathLength above 0.
     */
    static boolean  botStuck;
    static int[]    nextNode;
    static int      pathIndex;                    // counters / cursors
    /**
     * The hero's tile, recomputed on each steerBot call as position >> 8; e.g. a position of 1300
     * gives tile 5.
     */
    static int[]    botTile;
    static int[]    lastHeroPos;
    /**
     * Counts consecutive steerBot calls on the target or on nextNode; the call after it passes 2
     * acts on it.
     */
    static int      waitCount;
    /**
     * Rises by one on each normal steering call. Once it exceeds 5, an unchanged hero position
     * stops the bot.
     */
    static int      stepCount;

    // ── Input state ───────────────────────────────────────────────────────────
    static int     lastDirection;
    static boolean actionPending;
    /**
     * keyToAction clears this on every call and sets it only for key codes whose absolute value is
     * 1 to 5.
     */
    static boolean altSelectHeld;
    static boolean touchPending;
    static int     pointerX;
    static int     pointerY;
    static int     touchX;
    static int     touchY;
    /**
     * pointerPressed clears it and pointerReleased sets it. While it is false, both key handlers
     * drop KEY_NUM5, -6 and -7.
     */
    static boolean acceptAllKeys;
    /**
     * While true, each pointer press, drag and release is also passed on to Licensing.
     */
    static boolean backToMenu;

    /**
     * Each call first checks for a stall or arrival and stops the bot on either. On the current
     * path node it waits, then advances pathIndex toward entry 0 and presses the matching key.
     * Otherwise it presses the key toward nextNode. If the node differs on neither axis by exactly
     * one, botKey keeps its old value.
     */
    private void steerBot() {
        if (botStuck) return;

        // Check if hero is stuck on same tile
        if (lastHeroPos[0] == actors[0].position[0]
         && lastHeroPos[1] == actors[0].position[1]
         && stepCount > 5) {
            // The raw position is unchanged since the previous call after more than five steering
            // presses. All four steering keys are released so that none stays held in inputBuffer.
            botStuck = true;
            for (int i = 0; i < 4; i++)
                keyReleased(steerKeys[i]);
            waitCount = 0;
            stepCount = 0;
            return;
        }

        lastHeroPos[0] = actors[0].position[0];
        lastHeroPos[1] = actors[0].position[1];
        botTile[0]  = actors[0].position[0] >> 8;
        botTile[1]  = actors[0].position[1] >> 8;

        // On the target tile, the third call there stops the bot, because waitCount must exceed 2.
        if (botTile[0] == botTarget[0] && botTile[1] == botTarget[1]) {
            waitCount++;
            if (waitCount > 2) {
                botStuck = true;
                for (int i = 0; i < 4; i++)
                    keyReleased(steerKeys[i]);
                waitCount = 0;
                return;
            }
        } else if (nextNode[0] == botTile[0] && nextNode[1] == botTile[1]) {
            waitCount++;
            if (waitCount > 2) {
                keyReleased(botKey);
                waitCount = 0;
                stepCount = 0;
                pathIndex--;
                nextNode[0] = pathNodes[pathIndex][0];
                nextNode[1] = pathNodes[pathIndex][1];

                // The sign of the tile difference picks the key. An x one greater than the node
                // means the node lies to the left and gives steerKeys[2]; one less gives
                // steerKeys[1]; the y differences give steerKeys[3] and steerKeys[0]. Only
                // one axis is acted on per step.
                if ((botTile[0] - nextNode[0]) == 1)
                    { botKey = steerKeys[2]; waitCount = 0; }
                else if ((botTile[0] - nextNode[0]) == -1)
                    { botKey = steerKeys[1]; waitCount = 0; }
                else if ((botTile[1] - nextNode[1]) == 1)
                    { botKey = steerKeys[3]; waitCount = 0; }
                else if ((botTile[1] - nextNode[1]) == -1)
                    { botKey = steerKeys[0]; waitCount = 0; }

                keyPressed(botKey);
                return;
            }
        } else {
            // Normal step — move towards next path node
            if ((botTile[0] - nextNode[0]) == 1)
                botKey = steerKeys[2];
            else if ((botTile[0] - nextNode[0]) == -1)
                botKey = steerKeys[1];
            else if ((botTile[1] - nextNode[1]) == 1)
                botKey = steerKeys[3];
            else if ((botTile[1] - nextNode[1]) == -1)
                botKey = steerKeys[0];

            // While the key is still held, keyPressed leaves inputBuffer unchanged because it
            // ignores actions above zero. stepCount still rises on every call.
            keyPressed(botKey);
            stepCount++;
        }
    }

    /**
     * Acts only when the target tile is blocked. It picks the open tile nearest by Manhattan
     * distance that has at least one open 4-neighbour; ties keep the first tile in row-major
     * order. Tiles 200 or more away are never chosen, and if nothing qualifies botTarget is left as
     * it was.
     */
    private static void findNearestOpen() {
        int[] nearest = {0, 0};
        // Row 0 always throws on its first neighbour read and the catch skips that tile. Elsewhere
        // the && chain stops at the first open neighbour, so an out-of-range read only happens
        // when the earlier neighbours are blocked.
        if (blocked[botTarget[1]][botTarget[0]]) {
            nearest[0] = botTarget[0];
            nearest[1] = botTarget[1];
            int bestDist = 200;
            for (int i = 0; i < Board.rows; i++) {
                for (int j = 0; j < Board.cols; j++) {
                    if (blocked[i][j]) continue;
                    if (bestDist <= (Math.abs(i - botTarget[1])
                                + Math.abs(j - botTarget[0]))) continue;
                    try {
                        // If all neighbours also blocked, mark this tile blocked too
                        if (blocked[i-1][j] && blocked[i][j-1]
                         && blocked[i+1][j] && blocked[i][j+1]) {
                            // This writes into the shared map, so the flood fill in computePath
                            // also treats the enclosed tile as a wall.
                            blocked[i][j] = true;
                        } else {
                            bestDist = Math.abs(i - botTarget[1])
                                           + Math.abs(j - botTarget[0]);
                            nearest[0] = j;
                            nearest[1] = i;
                        }
                    } catch (Exception ex) {}
                }
            }
            botTarget[1] = nearest[1];
            botTarget[0] = nearest[0];
        }
    }

    /**
     * Fills pathNodes with a route from the target back to the hero's tile. Its last filled entry
     * becomes nextNode, which steerBot consumes.
     */
    private void computePath() {
        pathLength = 0;
        int[] startTile = {0, 0};
        int[] cell   = {0, 0};

        int heroTx = actors[0].position[0] >> 8;
        int heroTy = actors[0].position[1] >> 8;

        // botTarget comes in as a screen position and is rewritten in place to tile indices.
        botTarget[0] += Board.offsetX;
        botTarget[1] += (-40 + Board.offsetY);
        // botTarget is passed both as the coordinates and as the array given to Board.toTile. The
        // shifts that follow turn the result into tile indices.
        Board.toTile(botTarget[0], botTarget[1], botTarget);
        botTarget[0] >>= 8;
        botTarget[1] >>= 8;

        // A negative tile leaves pathLength at 0 and keeps nextNode, pathIndex and botStuck as
        // they were.
        if (botTarget[0] < 0 || botTarget[1] < 0) return;

        startTile[0] = heroTx;
        startTile[1] = heroTy;
        // The map is rebuilt on every call. Tile value 1 counts as blocked directly, and every
        // other value is decided by Board.isBlocked.
        blocked = new boolean[Board.rows][Board.cols];

        for (int i = 0; i < Board.rows; i++) {
            for (int j = 0; j < Board.cols; j++) {
                short tile = Board.tiles[j + i * Board.cols];
                if (tile == 1) {
                    blocked[i][j] = true;
                } else {
                    blocked[i][j] = Board.isBlocked(tile, -25600, -25600, 0, false);
                }
            }
        }

        // If bot tile is blocked or has no open neighbours, find nearest open tile
        if (blocked[botTarget[1]][botTarget[0]]
                || ((blocked[(botTarget[1] - 1)][botTarget[0]]
                        && blocked[botTarget[1]][(botTarget[0] - 1)])
                        && (blocked[(botTarget[1] + 1)][botTarget[0]]
                                && blocked[botTarget[1]][(botTarget[0] + 1)]))) {
            // Marking the target blocked guarantees that findNearestOpen acts, since it only
            // searches when the target tile is blocked.
            blocked[botTarget[1]][botTarget[0]] = true;
            findNearestOpen();
        }
        boardSpan = Board.rows + Board.cols;
        // The fill runs a fixed number of passes, one per board cell. Each pass scans every cell,
        // so a 10 by 12 board gives 120 passes of 120 cells each, even after the target has been
        // reached.
        int maxDepth = Board.rows * Board.cols;

        int[][] depthMap = new int[Board.rows][Board.cols];
        for (int i = 0; i < Board.rows; i++)
            for (int j = 0; j < Board.cols; j++)
                depthMap[i][j] = -2;

        // cell and startTile are now the same array. startTile is only read before the fill first
        // writes into cell.
        cell = startTile;
        int d   = 0;   // current depth counter
        depthMap[cell[1]][cell[0]] = d;

        boolean tracing = true;
        boolean filling = true;
        // When the hero already stands on the target, neither loop runs, pathLength stays 0 and
        // botStuck is not changed.
        if (startTile[1] == botTarget[1] && startTile[0] == botTarget[0]) {
            filling = false;
            tracing = false;
        }

        // ── Flood fill: compute step distance from start to all tiles ─────────
        while (filling) {
            d++;
            for (int i = 0; i < Board.rows; i++) {
                for (int j = 0; j < Board.cols; j++) {
                    try {
                        if (depthMap[i][j] != d - 1) {
                            // not at previous depth — skip
                        } else {
                            cell[0] = j;
                            cell[1] = i;
                            if (!blocked[cell[1] - 1][cell[0]] && cell[1] - 1 >= 0)
                                if (depthMap[cell[1] - 1][cell[0]] > d
                                        || depthMap[cell[1] - 1][cell[0]] == -2)
                                    depthMap[cell[1] - 1][cell[0]] = d;
                            if (!blocked[cell[1]][cell[0] - 1] && cell[0] - 1 >= 0)
                                if (depthMap[cell[1]][cell[0] - 1] > d
                                        || depthMap[cell[1]][cell[0] - 1] == -2)
                                    depthMap[cell[1]][cell[0] - 1] = d;
                            if (!blocked[cell[1]][cell[0] + 1] && cell[0] + 1 < Board.cols)
                                if (depthMap[cell[1]][cell[0] + 1] > d
                                        || depthMap[cell[1]][cell[0] + 1] == -2)
                                    depthMap[cell[1]][cell[0] + 1] = d;
                            if (!blocked[cell[1] + 1][cell[0]] && cell[1] + 1 < Board.rows)
                                if (depthMap[cell[1] + 1][cell[0]] > d
                                        || depthMap[cell[1] + 1][cell[0]] == -2)
                                    depthMap[cell[1] + 1][cell[0]] = d;
                        }
                    } catch (Exception ex) {
                        System.out.println("i=" + d + " j=" + i + " k=" + j);
                    }
                }
            }
            if (d >= maxDepth) filling = false;
        }

        // ── Backtrack: walk from target tile back to hero tile ────────────────
        cell[0] = botTarget[0];
        cell[1] = botTarget[1];
        pathNodes = new int[boardSpan * 2][2];
        for (int i = 0; i < boardSpan * 2; i++) {
            pathNodes[i][0] = -1;
            pathNodes[i][1] = -1;
        }
        pathNodes[pathLength][0] = botTarget[0];
        pathNodes[pathLength][1] = botTarget[1];

        while (tracing) {
            pathLength++;
            for (int i = 0; i < Board.rows; i++) {
                for (int j = 0; j < Board.cols; j++) {
                    try {
                        if (Math.abs(i - cell[1]) > 1 || Math.abs(j - cell[0]) > 1) continue;
                        if (depthMap[i][j] == depthMap[cell[1]][cell[0]] - 1) {
                            pathNodes[pathLength][0] = j;
                            pathNodes[pathLength][1] = i;
                        }
                    } catch (Exception ex) {
                        System.out.println("i=" + pathLength + " j=" + i + " k=" + j);
                    }
                }
            }
            if (pathLength >= boardSpan * 2) tracing = false;
            try {
                cell[0] = pathNodes[pathLength][0];
                cell[1] = pathNodes[pathLength][1];
                // The walk stops at depth 0, which is the hero's tile, or at the size cap. For a
                // target at depth 5, entries 0 to 5 hold depths 5 down to 0 and pathLength ends at
                // 5.
                if (depthMap[cell[1]][cell[0]] != 0 && pathLength < boardSpan * 2) {
                    continue;
                }
                tracing = false;
            } catch (Exception ex) {
                System.out.println("46exception");
            }
        }

        if (pathLength > 0) {
            botStuck = false;
            // nextNode starts at the hero's own tile, depth 0. steerBot therefore finds the hero
            // already on nextNode and, after its wait, steps pathIndex down to the depth-1 node.
            nextNode[0] = pathNodes[pathLength][0];
            nextNode[1] = pathNodes[pathLength][1];
            pathIndex = pathLength;
        }

        // Debug rows of the depth map and the obstacle map (built, never printed)
        for (int i = 0; i < Board.rows; i++) {
            String row = "";
            for (int j = 0; j < Board.cols; j++) {
                if (j == heroTx && i == heroTy)
                    row += " X";
                else if (j == botTarget[0] && i == botTarget[1])
                    row += " $";
                else
                    row += "  " + depthMap[i][j];
            }
        }
        for (int i = 0; i < Board.rows; i++) {
            String row = "";
            for (int j = 0; j < Board.cols; j++) {
                if (j == heroTx && i == heroTy)
                    row += " X";
                else if (j == botTarget[0] && i == botTarget[1])
                    row += " $";
                else if (blocked[i][j])
                    row += " O";
                else
                    row += " #";
            }
        }
    }

    /**
     * Any exception from drawing is swallowed, and paintDone is set after every paint, even one
     * that drew nothing.
     */
    public final void paint(Graphics graphics) {
        try {
            renderFrame(graphics);
        } catch (Exception ex) {}
        paintDone = true;
    }

    private void renderFrame(Graphics graphics) {
        if (!ready) return;

        if (!landscape) {
            if (hidden) return;

            System.currentTimeMillis();
            frameTime    = System.currentTimeMillis();
            elapsedMillis  = frameTime - lastFrameTime2;
            lastFrameTime2 = frameTime;
            animTick2++;

            try {
                screenGraphics = graphics;
                // An exception in the frame is caught here, so updateKeys still ages the key
                // buffers on that frame.
                runFrame();
            } catch (Exception ex) {}
            updateKeys();
            // These two flags are cleared after every game frame, so anything that sets them only
            // lasts until the end of the next frame.
            dirty = false;
            loaded = false;
        } else {
            // Text overlay: white background + 4 lines of text
            graphics.setColor(0xFFFFFF);
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0x000000);
            // Each line is centred, with 20 px spacing around mid-screen.
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString(infoText1, getWidth() >> 1, (getHeight() >> 1) - 40, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(infoText2, getWidth() >> 1, (getHeight() >> 1) - 20, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(infoText3, getWidth() >> 1, (getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(infoText4, getWidth() >> 1, (getHeight() >> 1) + 20, Graphics.TOP | Graphics.HCENTER);

            overlayPaintsLeft--;
            if (overlayPaintsLeft <= 0) {
                overlayPaintsLeft = 5;
                hideNotify();
            }
        }
    }

    /**
     * Reads a 4-byte big-endian length, reads that many bytes, and returns them passed through
     * decompress. On any exception while reading, it prints the trace and returns null.
     */
    private static byte[] loadResource(String path) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(
                    "a".getClass().getResourceAsStream(path));
            // readByte sign-extends, so each mask keeps only that byte's 8 bits in its slot.
            // Header bytes 00 00 01 2C give 300.
            int originalSize = dis.readByte() << 24 & 0xFF000000
                | dis.readByte() << 16 & 0x00FF0000
                | dis.readByte() << 8  & 0x0000FF00
                | dis.readByte()       & 0x000000FF;

            byte[] buffer = new byte[originalSize];
            dis.readFully(buffer);
            System.gc();
            return decompress(buffer);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                if (dis != null) dis.close();
            } catch (Exception ex) {}
        }
    }

    // ── Input handlers ────────────────────────────────────────────────────────
    protected final void keyPressed(int rawKey) {
        if (!acceptAllKeys) {
            if (rawKey == KEY_NUM5 || rawKey == -6 || rawKey == -7)
                return;
        }

        // lastKeyIndex is set before the gameState 23 check, so it still tracks the last key while the
        // action buffer is frozen.
        lastKeyIndex = keyToIndex(rawKey);
        if (gameState == 23) return;

        int keyCode = rawKey; // default: use raw code
        int gameAction = getGameAction(rawKey);
        if (gameAction != 0) {
            switch (gameAction) {
                case UP:    keyCode = KEY_NUM2; break;   // 50
                case DOWN:  keyCode = KEY_NUM8; break;   // 56
                case LEFT:  keyCode = KEY_NUM4; break;   // 52
                case RIGHT: keyCode = KEY_NUM6; break;   // 54
                case FIRE:  keyCode = KEY_NUM5; break;   // 53
            }
        }

        byte action = keyToAction(keyCode);
        if (inputBuffer[action] > 0) return;
        if (inputBuffer[action] < 0) inputBuffer[action] = 0;
        if (inputBuffer[action] < 126) inputBuffer[action]++;
    }

    /**
     * Only a held action (above 0) changes: its counter is negated, so a key held to 4 becomes -4
     * and is cleared by updateKeys on the next frame.
     */
    protected final void keyReleased(int rawKey) {
        if (!acceptAllKeys) {
            if (rawKey == KEY_NUM5 || rawKey == -6 || rawKey == -7)
                return;
        }
        if (gameState == 23) return;

        int keyCode = rawKey;
        int gameAction = getGameAction(rawKey);
        if (gameAction != 0) {
            switch (gameAction) {
                case UP:    keyCode = KEY_NUM2; break;
                case DOWN:  keyCode = KEY_NUM8; break;
                case LEFT:  keyCode = KEY_NUM4; break;
                case RIGHT: keyCode = KEY_NUM6; break;
                case FIRE:  keyCode = KEY_NUM5; break;
            }
        }

        byte action = keyToAction(keyCode);
        if (inputBuffer[action] > 0) {
            if (inputBuffer[action] == 1) lastDirection = action;
            inputBuffer[action] *= -1;
        }
    }

    // ── Key → internal action index (0-14) ───────────────────────────────────
    private static byte keyToAction(int keyCode) {
        altSelectHeld = false;

        // Soft keys
        if (keyCode == -6 || keyCode == -6 || keyCode == 6) return 14;
        if (keyCode == -7 || keyCode == -7 || keyCode == 7) return 13;

        // Direct NUM key codes
        if (keyCode == KEY_NUM5) return 5;

        // Small key codes → movement / alt-select
        int abs = Math.abs(keyCode);
        if (abs == 1)  { altSelectHeld = true; return 1; }
        if (abs == 3)  { altSelectHeld = true; return 3; }
        if (abs == 4)  { altSelectHeld = true; return 4; }
        if (abs == 2)  { altSelectHeld = true; return 2; }
        if (abs == 5)  { altSelectHeld = true; return 5; }

        // Keypad codes
        if (abs == KEY_POUND) return 12;
        if (abs == KEY_STAR) return 11;
        if (abs == KEY_NUM0) return 6;
        if (abs == KEY_NUM1) return 7;
        if (abs == KEY_NUM2) return 1;
        if (abs == KEY_NUM3) return 8;
        if (abs == KEY_NUM4) return 3;
        if (abs == KEY_NUM6) return 4;
        if (abs == KEY_NUM7) return 9;
        if (abs == KEY_NUM8) return 2;
        if (abs == KEY_NUM9) return 10;

        return 0;
    }

    // ── Key → App/system select index ────────────────────────────────────────
    private static int keyToIndex(int keyCode) {
        switch (keyCode) {
            case -4:                    return 24;
            case -5:                    return 25;
            case -6:                    return 25;
            case -2:                    return 32;
            case -3:                    return 23;
            case -7:                    return 26;
            case -1:                    return 21;
            case KEY_NUM0:              return 1;
            case KEY_NUM1:              return 2;
            case KEY_NUM2:              return 3;
            case KEY_NUM3:              return 4;
            case KEY_NUM4:              return 5;
            case KEY_NUM5:              return 6;
            case KEY_NUM6:              return 7;
            case KEY_NUM7:              return 8;
            case KEY_NUM8:              return 9;
            case KEY_NUM9:              return 10;
            case KEY_POUND: case KEY_STAR: return 11;
            default:                    return 0;
        }
    }

    /**
     * pointerX and pointerY are always updated here, but touchX and touchY only in the listed
     * states. Key filtering is switched on until the pointer is released.
     */
    protected final void pointerPressed(int x, int y) {
        touchReleased = false;
        pointerX = x;
        pointerY = y;

        // Pointer coordinates go to touchX and touchY only in these states; the -1 below
        // marks them as unset.
        if (gameState == 6 || gameState == 19 || phase == 32 || phase == 73) {
            touchX = x;
            touchY = y;
        }

        acceptAllKeys = false;

        if (backToMenu) Licensing.onPressed(x, y);

        // Overrides any coordinates set above, so this state always reports an unset touch on
        // press.
        if (gameState == 17 && selectedIndex == 63) {
            touchX = -1;
            touchY = -1;
        }
        touchPending = true;
    }

    protected final void pointerDragged(int x, int y) {
        touchReleased = false;
        // Drags while gameState is 8 and phase is 0 update no coordinates and set no pending
        // touch.
        if (gameState != 8 || phase != 0) {
            pointerX  = x;
            pointerY  = y;
            touchX = x;
            touchY = y;
            touchPending   = true;
        }
        if ((gameState == 17 && selectedIndex == 63) || gameState == 16) {
            touchX = -1;
            touchY = -1;
        }
        if (backToMenu) Licensing.onDragged(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        // Re-enables KEY_NUM5 and the -6 and -7 codes in the key handlers. The release position is
        // recorded in every state.
        acceptAllKeys = true;
        touchReleased      = true;
        touchX     = x;
        touchY     = y;
        touchPending       = true;

        if (backToMenu) Licensing.onReleased(x, y);
    }

    // ── Update key buffers each frame ─────────────────────────────────────────
    private void updateKeys() {
        handleInput();
        for (int i = 0; i < 15; i++) {
            inputState[i] = inputBuffer[i];
            if (i == 5) {
                actionPending = false;
                // Action 5 is pending only on the first frame of a press, or for a tap released
                // before any frame aged it, which leaves -1.
                if (inputBuffer[i] == 1 || inputBuffer[i] == -1) actionPending = true;
            }

            if (inputBuffer[i] != 0) {
                if (inputBuffer[i] < 0) {
                    // Released this frame → fully release after one frame
                    inputBuffer[i] = 0;
                } else if (inputBuffer[i] < 126) {
                    inputBuffer[i]++;
                    // Actions 13 and 14 become negative right after their first aged frame. A soft
                    // key press goes 1 to -2 and is cleared on the next frame, so it reads as held
                    // for only one frame.
                    if (i >= 13) inputBuffer[i] *= -1;
                }
            }
        }
    }

    // ── Clear all key states ──────────────────────────────────────────────────
    private static void clearKeys() {
        for (int i = 0; i < 15; i++) {
            inputState[i]  = 0;
            inputBuffer[i] = 0;
        }
    }

    // ── Draw the player character at (screenX, screenY) ──────────────────────
    private static void drawPlayerSprite(Graphics g, int screenX, int screenY) {
        // Draw character background frame (frame index 86)
        actorSprites2[17].animation.drawFrame(g, 86, 0, screenX, screenY, 0, 0, 0);

        // Draw the sprite on top
        Actor sprite = actorSprites[0];
        sprite.posX = screenX << 8;
        sprite.posY = screenY << 8;
        sprite.animation.frame = actors[0].frames[15];
        sprite.draw(g);
        sprite.update();

        // idleActions[0] is a cursor and entries 1 onward are animation ids. The modulo keeps the
        // cursor in 0..length-2, e.g. with length 4 it cycles entries 1, 2, 3. idleActions needs at
        // least 2 entries, or the modulo divides by zero.
        if (sprite.isFinished()) {
            idleActions[0]++;
            idleActions[0] %= idleActions.length - 1;
            sprite.setAnimation(idleActions[idleActions[0] + 1]);
        }
    }
}
