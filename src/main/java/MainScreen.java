/*
 * Holds the game's shared state as static fields and provides the canvas helpers for sprite
 * loading, a horizontal screen wipe, a text menu, big-endian byte packing and a one-byte saved
 * setting. The menu works through shared arrays: initMenu sizes and clears the rows in
 * menuTextIds, menuIconIds and menuLabels and sets menuState, and drawMenu and updateMenuSelection
 * then read and change them. menuState[0] is the selected row, [1] the row count, [2] the title
 * string id and [3] the options line id; initMenu does not set [2] or [3], so the caller must.
 * drawFadeProgress needs screenGraphics, and drawMenu needs textRenderer, overlays and, when used
 * in game, buttons to be loaded first. saveOrLoadRecord moves saveValue through saveBuffer to and
 * from the first record of a record store.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainScreen extends Canvas
    implements Runnable, PlayerListener {
    static byte[][] dataTables;
    static byte[][][] itemPrices;
    static byte[] idleActions;
    static int[] rangeTable = {0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};
    static byte[] stateBuffer = new byte[252];
    static byte[] layoutTable = {22, 16, 0, 0, 7, 2, 1, 3, 1, 0, 2, 5, -1, -1, -1, -1, -1, -1, -1, 0, 0, 4, 0, 6, 3, -1, -1, -1,
            -1, 18, 24, 6, 0, 8, 16, 4, 4, 1, 2, 5, 2, 1, 7, 1, 7, 7, 7, 1, -1, 0, 1, 5, 6, 5, 7, 6, 4, 4, 4, -1, -1,
            -1, -1, -1};
    static short[] valueTable;
    static int gameState;
    static int subState;
    static boolean stateChanged;
    static boolean loading;
    static byte loadStep = -1;
    static boolean dirty = false;
    static Actor[] sceneActors;
    static Sprite[] spriteGrid;
    static Sprite[][] spriteSets;
    static byte[][] mapLayers;
    static byte[][] mapFlags;
    static Hero[] actors;
    static Actor[] extraActors;
    static Sprite[] overlays;
    static Actor[] buttons;
    static byte levelIndex;
    static byte areaIndex;
    static byte roomIndex;
    static byte lastAction;
    static byte pendingAction = -1;
    static byte actionIndex;
    static int frameCounter;
    static int tickCounter;
    static byte[] slotIds = {-1, -1, -1};
    static int selectedSlot = -1;
    static int selectedItem = -1;
    static int itemCount = 0;
    static int hoverIndex = -1;
    static boolean firstRun = true;
    static int animTick;
    static int animFrame;
    static Sprite textRenderer;
    static int[] statusValues = {-1, -1, 1, 0, 0, 0, 0};
    static boolean isActive = false;
    static boolean isBusy = false;
    static Image backgroundImage;
    static int[] menuTextIds = new int[16];
    static int[] menuIconIds = new int[16];
    static String[] menuLabels = new String[16];
    static int[] menuState = new int[6];
    static int[] customColors = null;
    static int[] colorTable = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
    static int colorIndex;
    static boolean hudVisible;
    static boolean hintVisible;
    static boolean popupVisible;
    static int[] eventQueue = new int[32];
    static int eventCount;
    static int[] workBuffer = new int[64];
    static int[] pointerPos = new int[2];
    static String statusText;
    static byte saveValue;
    static byte difficulty = 2;
    static boolean soundReady;
    static byte[] triggerTable = {12, 11, 1, 18, 11, 1, 11, 10, 1, 11, 11, 1, 11, 9, 1, 11, 6, 5, 11, 7, 5, 11, 8, 4, 28, 9, 1,
            28, 6, 5, 28, 7, 5, 28, 8, 4, 30, 9, 1, 30, 10, 1, 30, 6, 5, 30, 7, 5, 30, 8, 4, 31, 9, 1, 31, 6, 5, 31, 7,
            5, 31, 8, 4, 6, 11, 1, 25, 1, 1, 25, 2, 1, 23, 3, 4, 23, 5, 4, 14, 4, 1, 14, 9, 1, 19, 4, 1};
    static boolean keyHeld;
    static boolean keyReleased;
    static boolean keyRepeat;
    /**
     * One-byte buffer that carries saveValue to and from the record store in saveOrLoadRecord.
     */
    static final byte[] saveBuffer = new byte[1];
    static byte[] loadedData = null;
    public static int displayMode = 0;
    static int boxX = 170;
    static int boxY = 79;
    /**
     * Copied from boxX once, at class initialisation, so later changes to boxX do not move
     * boxLeft.
     */
    static int boxLeft = boxX;
    static int boxTop = 97;
    static int boxPadding = 6;
    static byte cursorIndex = 0;
    static int scrollOffset = 0;
    static int visibleRows = 9;
    static boolean firstDraw = true;
    static String inputText = "";
    static Graphics screenGraphics = null;
    private long lastFrameTime;
    static byte[] inputState;
    static byte[] prevInputState;
    static boolean keyPressed;
    static int lastKeyCode = -1;
    static int lastGameAction = -1;
    static boolean pointerDown = false;
    static boolean pointerDragged = false;
    static long startTime;
    private boolean painting = false;
    static long animTick2 = 0L;
    static long elapsedTime = 0L;
    private static long resumeMillis = 0L;
    private static int viewWidth = 240;
    private static int barHeight = 52;
    private static int barOffset = barHeight;
    /**
     * Worked out at class initialisation: 298 - 52 + 1 = 247, so the bar's top edge sits 52 pixels
     * above the bottom of the 298-pixel-high view.
     */
    private static int barY = 298 - barHeight + 1;
    private static boolean drawLeftKey = true;
    private static boolean drawRightKey = true;
    private static boolean drawCenterKey = true;
    private static int softKeyState = 0;
    static boolean showSoftKeys = false;
    private boolean shown;
    public static boolean landscape = false;
    public static int overlayPaintsLeft = 5;
    public static String infoText1 = null;
    public static String infoText2 = null;
    public static String infoText3 = null;
    public static String infoText4 = null;
    static boolean markerVisible = false;
    static int[] markerPos = {0, 0};
    static boolean arrowVisible = false;
    static int[] arrowPos = {0, 0};
    static boolean panelActive = false;
    static int[] panelRect = {0, 0, 0, 0};
    static boolean tutorialShown = false;
    static boolean hintShown = false;
    static boolean dialogOpen = false;
    static boolean confirmOpen = false;
    static boolean transitionActive = false;
    static int transitionStep = 0;
    static boolean exitRequested = false;
    static int popupId = -1;
    static int selectedOption;
    static boolean[][] blocked;
    static int boardSpan;
    static int[] botTarget;
    static int pathLength;
    static int[][] pathNodes;
    /**
     * Holds the keypad constants 7, 9, 1 and 3 from Canvas, filled in by the static block below.
     */
    private static final int[] steerKeys;
    static int botKey;
    static boolean botStuck;
    static int[] nextNode;
    static int pathIndex;
    static int[] botTile;
    static int[] lastHeroPos;
    static int waitCount;
    static int stepCount;
    static Player musicPlayer;
    static boolean playerAlive;
    static boolean aiEnabled;
    static boolean recreatePlayer;
    static boolean musicEnabled;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static int volume;
    static final boolean[] trackLooping;
    static final String[] soundFiles;
    static final String[] soundTypes;
    static InputStream[] soundStreams;
    static boolean touchPending;
    static int loadedSound;
    static boolean actionPending;
    static boolean backToMenu;
    static boolean soundPaused;
    static int pendingSound;
    static int playingSound;
    static int queuedSound;
    static int lastSound;
    static boolean canPlay;
    static boolean soundError;
    static int[] scoreTable;
    static byte[] cellBytes;
    static int[] spriteFrames;
    static int[] animFrames;
    static byte[] inBuffer;
    static int inLength;
    static long lastUpdate;
    static long nextUpdate;
    static byte[] outBuffer;
    static int outLength;
    private static short[] probs;

    static {
        // Fields declared without initialisers above get their starting values here, when the
        // class is first loaded.
        selectedOption = -1;
        botTarget = new int[]{0, 0};
        steerKeys = new int[]{KEY_NUM7, KEY_NUM9, KEY_NUM1, KEY_NUM3};
        botKey = -1;
        botStuck = true;
        nextNode = new int[]{-1, -1};
        botTile = new int[]{0, 0};
        lastHeroPos = new int[]{0, 0};
        waitCount = 0;
        stepCount = 0;
        System.currentTimeMillis();
        touchPending = false;
        soundPaused = false;
        pendingSound = -1;
        playingSound = -1;
        queuedSound = -1;
        lastSound = -1;
        canPlay = true;
        soundError = false;
        scoreTable = new int[21];
        cellBytes = new byte[]{67, 10, 16, 66, 47, 70, 2, 0, 69, -56, 19, 66, 47, -56, 2, 70};
        spriteFrames = new int[]{41, 10, 71, 13, 64, 71, 80, 98, 130, 148, 160, 194, 201, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                43, 10, 128, 9, 13, 64, 80, 85, 97, 101, 128, 136, 137, 146, 160, 192, 194, 195, 200, 201, -1, -1, -1,
                45, 10, 97, 9, 13, 64, 80, 97, 101, 136, 137, 146, 160, 192, 194, 195, 200, 201, -1, -1, -1, -1, -1, 47,
                10, 1, 1, 10, 12, 13, 64, 70, 71, 80, 82, 85, 98, 101, 132, 200, -1, -1, -1, -1, -1, -1, 49, 10, 86, 10,
                70, 81, 85, 86, 98, 101, 128, 136, 137, 147, 163, 194, 196, 197, 200, 201, -1, -1, -1, 51, 10, 13, 13,
                64, 80, 97, 101, 137, 146, 192, 194, 196, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 53, 10, 13, 13, 64,
                80, 97, 131, 136, 146, 160, 192, 194, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 55, 10, 9, 9, 13, 64, 81,
                96, 101, 131, 136, 137, 146, 160, 192, 194, 196, 201, -1, -1, -1, -1, -1, 57, 10, 13, 13, 8, 64, 81, 98,
                101, 136, 137, 147, 160, 192, 194, 196, 201, -1, -1, -1, -1, -1, -1, 61, 10, 13, 4, 13, 64, 71, 81, 97,
                101, 135, 136, 137, 145, 146, 193, 194, 196, 197, 201, -1, -1, -1, 65, 10, 199, 12, 13, 64, 80, 97, 136,
                137, 146, 160, 192, 194, 196, 199, 201, -1, -1, -1, -1, -1, -1, 67, 10, 10, 10, 4, 13, 64, 71, 81, 82,
                97, 147, 160, 192, 194, 196, 200, -1, -1, -1, -1, -1, -1, 69, 10, 200, 1, 10, 64, 81, 82, 85, 98, 128,
                136, 137, 146, 160, 194, 196, 197, 200, 201, -1, -1, -1};
        animFrames = new int[]{2, 0, 0, 13, 70, 80, 82, 86, 97, 100, 101, 136, 144, 145, 148, 162, 163, 192, 196, -1, -1, -1, 6,
                6, 5, 6, 10, 64, 70, 71, 80, 82, 98, 101, 148, 194, 201, -1, -1, -1, -1, -1, -1, -1, 9, 81, 6, 9, 13,
                81, 97, 100, 101, 148, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 14, 100, 13, 98, 100, 148, 194,
                197, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 16, 66, 5, 9, 13, 66, 72, 80, 83, 97, 100,
                101, 136, 144, 148, 160, 192, 194, 197, -1, -1, -1, 19, 66, 5, 9, 13, 66, 72, 80, 83, 97, 100, 101, 136,
                144, 148, 160, 192, 194, 197, -1, -1, -1, 29, 132, 4, 13, 64, 81, 101, 132, 134, 136, 137, 148, 162,
                194, 196, 197, -1, -1, -1, -1, -1, -1, 30, 81, 4, 13, 64, 81, 101, 132, 134, 136, 137, 148, 162, 194,
                196, 197, -1, -1, -1, -1, -1, -1, 32, 136, 4, 9, 13, 64, 80, 97, 100, 136, 148, 160, 194, 198, 201, -1,
                -1, -1, -1, -1, -1, -1, 33, 101, 1, 13, 12, 12, 80, 97, 100, 101, 135, 136, 148, 162, 194, -1, -1, -1,
                -1, -1, -1, -1};
    }

    /**
     * Only records the new scene number; it does not set stateChanged or any other flag.
     */
    static void setCurrentScene(int i) {
        gameState = i;
    }

    /**
     * This replaces whatever sprite was at sprites[idx]. The cache is freed only when memFromJar is
     * also true, so passMemory has no effect without it. loadOptions is set only for a positive
     * pOPT; otherwise the sprite keeps its own value.
     */
    static void loadSpriteInto(int res, Sprite[] sprites, int idx, boolean memFromJar, boolean passMemory, int pOPT, boolean skipFrames) {
        // If readEntry throws, the old sprite stays in place; once the slot is given a new Sprite,
        // a failure in loadData leaves that fresh, unloaded Sprite in the slot.
        byte[] arr = GloftMMN.readEntry(res);
        sprites[idx] = new Sprite();
        sprites[idx].loadData(arr, 0, pOPT, skipFrames);
        if (memFromJar) {
            sprites[idx].buildCacheImages(0, 0, -1, -1, 0);
        }
        if (memFromJar && passMemory) {
            sprites[idx].freeCacheData();
        }
        if (pOPT > 0) {
            sprites[idx].loadOptions = pOPT;
        }
    }

    /**
     * This draws one frame of a wipe that takes 500 step units. Step is clamped, then scaled to a
     * 0..256 fraction. For step 250, fraction = (250 << 8) / 500 = 128, and the covered width
     * is 240 * 128 >> 8 = 120, filled from the left edge. Action 1 fills only the rest, up to the
     * right edge: w = 240 - 120 gives a rect from x = 120, so its black shrinks away as step
     * grows. The method returns true once step reaches 500 (fraction = 256, full width), which
     * tells the caller the wipe is finished. screenGraphics must already be set.
     */
    private static boolean drawFadeProgress(int step, int action) {
        // Resets the clip to the full 240x298 screen so that a clip left by earlier drawing cannot
        // cut off the wipe.
        screenGraphics.setClip(0, 0, 240, 298);
        screenGraphics.setColor(0);
        if (step > 500) {
            step = 500;
        }
        // progress in 8.8 fixed point
        int fraction = (step << 8) / 500;
        if (action != 1) {
            screenGraphics.fillRect(0, 0, 240 * fraction >> 8, 298);
        }
        if (action == 0) {
            screenGraphics.fillRect(0, 0, 240 * fraction >> 8, 298);
        } else
        if (action == 1) {
            int w = 240 - (240 * fraction >> 8);
            screenGraphics.fillRect(240 - w, 0, w, 298);
        }
        if (step >= 500) {
            return true;
        }
        return false;
    }

    /**
     * itemsCount excludes the back row; with hasBackButton it grows by one, so 3 items become 4
     * rows and the back row is index 3, with text id 0 and icon 21. The final row count must not
     * exceed 16, the length of the row arrays.
     */
    private static void initMenu(int itemsCount, int itemIdx, boolean hasBackButton) {
        if (hasBackButton) {
            itemsCount++;
        }
        menuState[1] = itemsCount;
        menuState[0] = itemIdx;
        // Every row starts as a placeholder with no icon and no suffix; the caller overwrites the
        // entries it needs after this call.
        for (int i = 0; i < itemsCount; i++) {
            menuTextIds[i] = 226; // placeholder text id
            menuIconIds[i] = -1;  // -1 = no icon
            menuLabels[i] = null; // suffix appended to the item text
        }

        if (hasBackButton) {
            menuTextIds[itemsCount - 1] = 0;
            menuIconIds[itemsCount - 1] = 21;
        }
        // Clears both slots; updateMenuSelection copies menuState[5] into lastAction only while
        // menuState[4] is still -1.
        menuState[4] = -1;
        menuState[5] = -1;
    }

    private static void drawMenu(Graphics g, boolean m_noOptions, boolean isIngame) {
        g.setClip(0, 0, 240, 298);
        // The width is the widest of the item texts with their suffixes, the options line (unless
        // m_noOptions is set) and the title. Each width is taken from Sprite.lastTextWidth after
        // updateStringSize.
        int menuW = 0; //output width
        for (int n = 0; n < menuState[1]; n++) {
            if (menuTextIds[n] >= 0) {
                String str = GloftMMN.getString(menuTextIds[n]);
                if (menuLabels[n] != null) {
                    str = new StringBuffer().append(str).append(menuLabels[n]).toString();
                }
                textRenderer.updateStringSize(str);
                if (Sprite.lastTextWidth > menuW) {
                    menuW = Sprite.lastTextWidth;
                }
            }
        }
        if (!m_noOptions) {
            textRenderer.updateStringSize(GloftMMN.getString(menuState[3]));
            if (Sprite.lastTextWidth > menuW) {
                menuW = Sprite.lastTextWidth;
            }
        }
        textRenderer.updateStringSize(GloftMMN.getString(menuState[2])); //title
        if (Sprite.lastTextWidth > menuW) {
            menuW = Sprite.lastTextWidth;
        }
        // Each row is 7/4 of the font height; with fontHeight 16 a row is 28 pixels.
        final int menuItemHeight = (Sprite.fontHeight * 7) / 4;
        //full menu height
        int menuTotalHeight = menuState[1] * menuItemHeight;
        // The height is all rows plus two 18-pixel header bands and 1 pixel. For 4 rows of 28,
        // that is 112 + 37 = 149, and c_y = (298 - 149) / 2 = 74.
        int output_height = menuTotalHeight + 18 + 18 + 1;
        // 52 pixels of padding are added; a widest text of 100 gives menuW 152 and c_x = (240 -
        // 152) / 2 = 44.
        menuW += 52;
        int c_x = (240 - menuW) / 2;
        int c_y = (298 - output_height) / 2;
        if (isIngame) {
            // anchor the menu to the button's position
            int p[] = buttons[7].getPosition(10);
            c_y = p[1];
            // In game the centring is replaced: the menu's top is at the point from
            // buttons[7].getPosition(10), and its right edge sits 2 pixels right of that point's
            // x.
            c_x = p[0] - menuW + 2;
        }
        if (!m_noOptions) {
            Hero.drawPanel(g, c_x, c_y, menuW, output_height, 16758678, 16777215, 0);
        }
        // Shrinking by 2 keeps the inner fills, which start at c_x + 1, one pixel inside each side
        // of the panel drawn with the full width.
        menuW -= 2;
        g.setColor(16777215); //draw background
        if (m_noOptions) {
            Hero.drawPanel(g, c_x, c_y, menuW + 1, 18, 16777215, 16777215, 0); //Show only title
        } else {
            g.fillRect(c_x + 1, c_y + 1, menuW, 18);
        }
        textRenderer.drawString(g, GloftMMN.getString(menuState[2]), c_x + menuW / 2, c_y + 1, Graphics.TOP | Graphics.HCENTER, 1);
        // With m_noOptions only the title strip is drawn, and no rows, highlight or icons follow.
        if (m_noOptions) {
            return;
        }
        g.setColor(13083291);
        g.fillRect(c_x + 1, c_y + 18, menuW, 18);
        textRenderer.drawString(g, GloftMMN.getString(menuState[3]), c_x + 1 + 25, c_y + 18 + 1, Graphics.TOP | Graphics.LEFT, 0);
        g.setColor(16768665);
        // The highlight colour blinks: for 6 of every 8 animTick values it uses the second colour,
        // otherwise the first.
        if (animTick % 8 < 6) {
            g.setColor(16775323);
        }
        // The highlight covers row menuState[0], placed below the two 18-pixel header bands.
        g.fillRect(c_x + 1, c_y + 18 + 18 + menuState[0] * menuItemHeight, menuW, menuItemHeight);
        int itemOffset = 0;
        for (int n = 0; n < menuState[1]; n++) {
            int rowY = c_y + 18 + 18 + (n + itemOffset) * menuItemHeight;
            String label = GloftMMN.getString(menuTextIds[n]);
            // without licensing the "more games" entry is skipped
            if (label.compareTo("{GET MORE GAMES!}") == 0 && !Licensing.isEnabled()) {
                n++;
                label = GloftMMN.getString(menuTextIds[n]);
                itemOffset = -1;
                rowY = c_y + 18 + 18 + (n - 1) * menuItemHeight;
            }
            if (menuLabels[n] != null) {
                label = new StringBuffer().append(label).append(menuLabels[n]).toString();
            }

            textRenderer.drawString(g, label, c_x + 1 + 25, rowY + 1, Graphics.TOP | Graphics.LEFT, 1);

            // Icons are drawn only when Licensing.isEnabled() is true; icon 26 is drawn only when
            // animTick2 % 4 is 0 or 1, so it blinks.
            if (menuIconIds[n] != -1 && Licensing.isEnabled()) {
                if (menuIconIds[n] != 26 || animTick2 % 4L < 2L) {
                    overlays[1].paintFrame(g, menuIconIds[n], 0, c_x - 2, rowY - 7, 0, 0, 0);
                }
            }
        }
    }

    private static void updateMenuSelection(boolean bProcessKeys) {
        // The pending menu action is copied only when keys are processed, an action is pending and
        // menuState[4] is still -1, the value initMenu leaves there.
        if (bProcessKeys && actionPending && menuState[4] == -1) {
            lastAction = (byte) menuState[5];
        }
        // A negative inputState[1] moves up and a negative inputState[2] moves down, wrapping at
        // both ends: with 4 rows, up from 0 gives 3 and down from 3 gives 0. Both checks run in
        // the same call, so pressing up and down together leaves the selection where it was.
        if (inputState[1] < 0) {
            if (menuState[0] > 0) { //Up
                menuState[0]--;
            } else {
                menuState[0] = menuState[1] - 1;
            }
        }
        if (inputState[2] < 0) { //Down
            if (menuState[0] < menuState[1] - 1) {
                menuState[0]++;
            } else {
                menuState[0] = 0;
            }

        }
    }

    // big-endian encoding helpers

    private static void writeShort(short value, byte[] buffer, int offset) {
        // Writes the high byte first, so 0x1234 is stored as 0x12 then 0x34.
        buffer[offset] = (byte) (value >>> 8);
        buffer[offset + 1] = (byte) (value & 255);
    }

    /**
     * Writes four bytes from pos to pos + 3, most significant byte first, the order readInt
     * expects.
     */
    private static void writeInt(int value, byte buffer[], int pos) {
        buffer[pos] = (byte) (value >>> 24);
        buffer[pos + 1] = (byte) (value >>> 16);
        buffer[pos + 2] = (byte) (value >>> 8);
        buffer[pos + 3] = (byte) value;
    }

    static int readInt(byte[] b, int pos) {
        // Each byte is masked with 0xff so its sign is not extended; bytes 0, 0, 1, -128 give
        // 0x00000180 = 384 rather than a negative value.
        int ch1 = b[pos] & 0xff;
        int ch2 = b[pos + 1] & 0xff;
        int ch3 = b[pos + 2] & 0xff;
        int ch4 = b[pos + 3] & 0xff;
        return ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | ch4);
    }

    /**
     * Writes eight bytes from pos to pos + 7, most significant byte first, the layout readLong
     * reads back.
     */
    private static void writeLong(long value, byte[] buffer, int pos) {

        buffer[pos + 0] = (byte) (value >>> 56);
        buffer[pos + 1] = (byte) (value >>> 48);
        buffer[pos + 2] = (byte) (value >>> 40);
        buffer[pos + 3] = (byte) (value >>> 32);
        buffer[pos + 4] = (byte) (value >>> 24);
        buffer[pos + 5] = (byte) (value >>> 16);
        buffer[pos + 6] = (byte) (value >>> 8);
        buffer[pos + 7] = (byte) value;

    }

    static long readLong(byte b[], int i) {
        // Each byte is widened to long before it is shifted; shifting an int by 56 would in Java
        // shift by only 56 % 32 = 24.
        return ((((long) b[i + 0] & 255L) << 56) |
                (((long) b[i + 1] & 255L) << 48) |
                (((long) b[i + 2] & 255L) << 40) |
                (((long) b[i + 3] & 255L) << 32) |
                (((long) b[i + 4] & 255L) << 24) |
                (((long) b[i + 5] & 255L) << 16) |
                (((long) b[i + 6] & 255L) << 8) |
                (((long) b[i + 7] & 255L)));
    }

    /**
     * Saves when update is true and fromSave is false. Every other call loads, and both load paths
     * return true on success. Only the first record in the enumeration is used.
     */
    private static boolean saveOrLoadRecord(boolean update, boolean fromSave) {
        boolean result;
        RecordStore recordstore = null;
        RecordEnumeration recordenumeration = null;
        try {
            // The store name is a fixed prefix followed by 1, and the true argument creates the
            // store if it does not exist yet.
            recordstore = RecordStore.openRecordStore(new StringBuffer().append("MiamiNights").append(1).toString(), true);
            recordenumeration = recordstore.enumerateRecords(null, null, false);
            if (!fromSave && update) {
                //Fill array with save data
                saveBuffer[0] = saveValue;
                // An existing first record is overwritten in place; otherwise a new record is
                // added, so the store keeps a single record.
                if (recordenumeration.hasNextElement()) {
                    recordstore.setRecord(recordenumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                    return true;
                }
                recordstore.addRecord(saveBuffer, 0, saveBuffer.length);
                return true;
            }
            try {
                // On an empty store nextRecordId throws InvalidRecordIDException, so loading from
                // a new store returns false below and saveValue is left unchanged.
                byte[] dataBuffer = recordstore.getRecord(recordenumeration.nextRecordId());
                if (dataBuffer.length < 1) {
                    return false;
                }
                System.arraycopy(dataBuffer, 0, saveBuffer, 0, dataBuffer.length);
                saveValue = saveBuffer[0];
                if (!fromSave) {
                    return true;
                }
                result = true;
            } catch (InvalidRecordIDException invalidrecordidexception) {
                // The enumeration is reset before the method returns false; the finally block
                // still destroys it.
                recordenumeration.reset();
                return false;
            }

        } catch (Exception exception) {
            // Any other failure while opening the store, enumerating or reading is reported only
            // as false.
            return false;
        } finally {
            // Runs on every return path above: the enumeration is destroyed, the store is closed
            // with close errors ignored, and a garbage collection is requested.
            if (recordenumeration != null) {
                recordenumeration.destroy();
            }
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (RecordStoreException recordstoreexception) {
                }
            }
            System.gc();
        }
        return result;

    }


}
