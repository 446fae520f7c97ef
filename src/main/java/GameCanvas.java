/*
 * GameCanvas is an MIDP Canvas that keeps the game's state in static fields: input and key repeat,
 * the on-screen keyboard tables, sprite arrays, menu contents, timing, and the record store
 * handle. The helpers shown work on a fixed 320x222 drawing area. setScene only records the next
 * screen state. loadSprite decodes a resource into a Sprite slot. fillProgress draws one step of a
 * black wipe and reports when it has finished. setMenu fills the shared menu arrays, and drawMenu
 * later reads them to lay out and draw the list. setMenu leaves menuParams[2] and menuParams[3]
 * untouched, so drawMenu uses whatever header string ids those two slots already hold.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    static boolean initialized = false;

    static int language = 0;
    static byte[][] dataBlocks;
    static byte[][][] priceTable;
    static byte[] animFrames;
    static int[] counters = new int[]{0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};
    static byte[] frameBuffer = new byte[252];
    static byte[] equipSlots = new byte[]{22, 16, 0, 0, 7, 2, 1, 3, 1, 0, 2, 5, -1, -1, -1, -1, -1, -1, -1, 0, 0, 4, 0, 6, 3, -1, -1, -1,
            -1, 18, 24, 6, 0, 8, 16, 4, 4, 1, 2, 5, 2, 1, 7, 1, 7, 7, 7, 1, -1, 0, 1, 5, 6, 5, 7, 6, 4, 4, 4, -1,
            -1, -1, -1, -1};
    static short[] shortValues;
    static int screenState;
    static int subState;
    static boolean screenInitialized;
    static boolean screenChanged;
    static byte lastKey = -1;
    static boolean hasOption = false;

    static Sprite2[] sprites;
    static Sprite[] images;
    static Sprite[][] frameSets;
    static byte[][] animData2;
    static byte[][] animCounts;
    static AnimData[] levelList;

    // -------------------------------------------------------------------------
    // On-screen keyboard: key positions per row and the characters they type
    // -------------------------------------------------------------------------
    public static final int[][][] keyCoords = new int[][][]{{{22, 22}, {42, 22}, {62, 22}, {82, 22}, {102, 22}, {122, 22}, {142, 22}, {162, 22},
            {182, 22}, {202, 22}},
            {{22, 45}, {42, 45}, {62, 45}, {82, 45}, {102, 45}, {122, 45}, {142, 45}, {162, 45}, {182, 45},
            {202, 45}},
            {{22, 68}, {42, 68}, {62, 68}, {82, 68}, {102, 68}, {122, 68}, {142, 68}, {162, 68}, {182, 68},
            {202, 68}},
            {{42, 91}, {62, 91}, {82, 91}, {102, 91}, {122, 91}, {142, 91}, {162, 91}, {182, 91}, {0, 0}, {0, 0}}};
    /**
     * The table holds 38 characters, which equals the 10 + 10 + 10 + 8 real positions in
     * keyCoords. The two {0, 0} entries at the end of the last row have no character to match.
     */
    public static final char[] charTable = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
            'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '_', '#', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
    /**
     * keyRow and keyCol index the first two levels of keyCoords, so they stay within 0..3 and
     * 0..9.
     */
    public static int keyRow = 0;
    public static int keyCol = 0;
    public static char keyChar = ' ';
    public static boolean keyboardEnabled = true;

    static Sprite2[] hudItems;
    static Sprite[] menuImages;
    static Sprite2[] hudSprites;
    static byte inputMode;
    static byte inputIndex;
    static byte inputLength;
    static byte inputCursor;
    static byte inputLastKey = -1;
    static byte inputRepeat;
    static int inputTimer;
    static int inputDelay;
    static byte[] inputHistory = new byte[]{-1, -1, -1};
    static int pressedKey = -1;
    static int releasedKey = -1;
    static int heldTime = 0;
    static int repeatKey = -1;
    static boolean inputEnabled = true;
    static int frameCounter;
    static int tickCounter;
    static Sprite fontSprite;
    static int[] softKeys = new int[]{-1, -1, 1, 0, 0, 0, 0};
    static boolean softKeysChanged = false;
    static boolean softKeysHidden = false;

    static Image backgroundImage;

    // -------------------------------------------------------------------------
    // Menu: item string ids, icon frames, label suffixes and layout parameters
    // -------------------------------------------------------------------------
    static int[] menuItemIds = new int[16];
    /**
     * A value of -1 means the row has no icon. Any other value is a frame index in menuImages[1],
     * and frame 26 is drawn blinking.
     */
    static int[] menuFlags = new int[16];
    /**
     * A non-null entry is appended to the row's string when the row is measured and drawn.
     */
    static String[] menuLabels = new String[16];
    /**
     * Slot 0 is the highlighted row and slot 1 the row count. Slots 2 and 3 are the string ids of
     * the title and subtitle bands. setMenu resets slots 4 and 5 to -1.
     */
    static int[] menuParams = new int[6];
    static int[] menuOrder = null;
    static int[] paletteColors = new int[]{16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
    static int mode;
    static boolean returnToMenu;
    static boolean inGame;
    static boolean loading;
    static int[] levelCosts = new int[32];
    static int maxSlot;
    static int[] slotPairs = new int[64];
    static int[] rowTable = new int[2];
    static String playerName;
    static String playerNameBackup;
    static byte musicVolume;
    static byte rewardKind = 2;
    static boolean confirmPending;
    static byte[] scriptData = new byte[]{12, 11, 1, 18, 11, 1, 11, 10, 1, 11, 11, 1, 11, 9, 1, 11, 6, 5, 11, 7, 5, 11, 8, 4, 28, 9, 1,
            28, 6, 5, 28, 7, 5, 28, 8, 4, 30, 9, 1, 30, 10, 1, 30, 6, 5, 30, 7, 5, 30, 8, 4, 31, 9, 1, 31, 6, 5, 31,
            7, 5, 31, 8, 4, 6, 11, 1, 25, 1, 1, 25, 2, 1, 23, 3, 4, 23, 5, 4, 14, 4, 1, 14, 9, 1, 19, 4, 1};
    static boolean listEmpty;
    static boolean introDone;
    static boolean pendingRestart;

    static final byte[] recordBuffer = new byte[1];
    static byte[] saveBuffer = null;
    public static RecordStore gameStore = null;

    static byte vibrateEnabled = 0;
    static Graphics currentGraphics = null;
    private long lastTime;
    static byte[] keyStates;
    static byte[] keyStates2;
    static boolean paused = false;
    static boolean resumeNeeded = false;
    static long frameTime;
    private boolean started = false;
    static long frameCount = 0L;
    static long frameDelta = 0L;
    private static long lastFrameTime = 0L;

    private static int screenWidthBase = 288;
    private static int barMin = 56;
    private static int barValue = barMin;
    /**
     * With barMin at 56 this gives 222 - 56 = 166, and barValue starts at the minimum.
     */
    private static int barMax = 222 - barMin;
    private static boolean clipEnabled = true;
    private static boolean clipActive = true;
    private boolean frameDone;

    public static Image keypadImage = null;
    public static boolean logoShown = false;

    static int fadeLevel;
    static boolean fadeIn;
    static boolean fadeOut;
    static int[] spriteOffsets = new int[21];

    static byte[] stringCodes = new byte[]{67, 10, 16, 66, 47, 70, 2, 0, 69, -56, 19, 66, 47, -56, 2, 70};

    static int[] levelLayout = new int[]{41, 10, 71, 13, 64, 71, 80, 98, 130, 148, 160, 194, 201, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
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
    static int[] enemyLayout = new int[]{2, 0, 0, 13, 70, 80, 82, 86, 97, 100, 101, 136, 144, 145, 148, 162, 163, 192, 196, -1, -1, -1, 6,
            6, 5, 6, 10, 64, 70, 71, 80, 82, 98, 101, 148, 194, 201, -1, -1, -1, -1, -1, -1, -1, 9, 81, 6, 9, 13,
            81, 97, 100, 101, 148, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 14, 100, 13, 98, 100, 148, 194,
            197, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 16, 66, 5, 9, 13, 66, 72, 80, 83, 97, 100,
            101, 136, 144, 148, 160, 192, 194, 197, -1, -1, -1, 19, 66, 5, 9, 13, 66, 72, 80, 83, 97, 100, 101, 136,
            144, 148, 160, 192, 194, 197, -1, -1, -1, 29, 132, 4, 13, 64, 81, 101, 132, 134, 136, 137, 148, 162,
            194, 196, 197, -1, -1, -1, -1, -1, -1, 30, 81, 4, 13, 64, 81, 101, 132, 134, 136, 137, 148, 162, 194,
            196, 197, -1, -1, -1, -1, -1, -1, 32, 136, 4, 9, 13, 64, 80, 97, 100, 136, 148, 160, 194, 198, 201, -1,
            -1, -1, -1, -1, -1, -1, 33, 101, 1, 13, 12, 12, 80, 97, 100, 101, 135, 136, 148, 162, 194, -1, -1, -1,
            -1, -1, -1, -1};

    static byte[] tileFlags;

    static int loadStep;
    static long totalTime;
    static long lastSave;

    static byte[] rawBuffer;
    static int rawCount;
    private static short[] probs;

    // =========================================================================
    // Static helpers
    // =========================================================================
    static void setScene(int state) {
        // Only the state number changes here; screenChanged and screenInitialized are left as they
        // are.
        screenState = state;
    }

    static void loadSprite(int resId, Sprite[] sprites, int index,
            boolean withOrigin, boolean reset, int frames, boolean looping) {
        // The sprite is loaded from offset 0 of the resource bytes, using the requested frame
        // count and looping flag.
        byte[] bytes = GloftMMN.loadBytes(resId);
        sprites[index] = new Sprite();
        sprites[index].load(bytes, 0, frames, looping);
        if (withOrigin) sprites[index].buildCache(0, 0, -1, -1, 0);
        // The source data is released only after a cache has been built from it, so reset has no
        // effect when withOrigin is false.
        if (withOrigin && reset) sprites[index].freeSource();
        // A positive frames value overrides the frame count that load produced; zero or less keeps
        // the loaded value.
        if (frames > 0) sprites[index].frameCount = frames;
    }

    // =========================================================================
    // Screen wipe transition; returns true once complete
    // =========================================================================
    private static boolean fillProgress(int percent, int side) {
        // The clip is widened to the whole 320x222 area, so an earlier clip cannot cut off the
        // wipe.
        currentGraphics.setClip(0, 0, 320, 222);
        currentGraphics.setColor(0);
        // Values above 500 are clamped, so the width fraction never goes past 256.
        if (percent > 500) percent = 500;
        // The fraction is fixed point out of 256. For example, percent 250 gives (250 << 8) / 500
        // = 128, which covers 320 * 128 >> 8 = 160 pixels.
        int fraction = (percent << 8) / 500;
        // For every side except 1, the covered width is filled starting from the left edge.
        if (side != 1) currentGraphics.fillRect(0, 0, 320 * fraction >> 8, 222);

        if (side == 0) {
            currentGraphics.fillRect(0, 0, 320 * fraction >> 8, 222);
        } else if (side == 1) {
            // The fill width is the part of the 320-pixel width right of the covered width, so it
            // always ends at the right edge and shrinks to nothing at 500.
            int width = 320 - (320 * fraction >> 8);
            // At percent 250 the width is 320 - 160 = 160, so the rectangle runs from x 160 to the
            // right edge.
            currentGraphics.fillRect(320 - width, 0, width, 222);
        }
        // The caller can keep stepping the wipe until this returns true, because any value of 500
        // or more reports the wipe complete.
        return percent >= 500;
    }

    // =========================================================================
    // Menu setup and drawing
    // =========================================================================
    private static void setMenu(int count, int selectedRow, boolean hasBack) {
        // The back row is counted in menuParams[1], so the caller's count plus this extra row must
        // fit the 16-entry arrays.
        if (hasBack) count++;
        menuParams[1] = count;
        menuParams[0] = selectedRow;
        // Each visible row is reset to string id 226, no icon and no suffix, so nothing from an
        // earlier menu shows through. Entries past count are left alone, but drawMenu reads only
        // menuParams[1] rows.
        for (int i = 0; i < count; i++) {
            menuItemIds[i] = 226;
            menuFlags[i] = -1;
            menuLabels[i] = null;
        }
        if (hasBack) {
            // The back row is always the last row and uses string id 0 with icon frame 21.
            menuItemIds[count - 1] = 0;
            menuFlags[count - 1] = 21;
        }
        menuParams[4] = -1;
        menuParams[5] = -1;
    }

    private static void drawMenu(Graphics g, boolean is_ingame, boolean is_shop) {
        g.setClip(0, 0, 320, 222);
        // The first pass finds the widest text among the rows, the subtitle and the title, so the
        // panel fits all of them.
        int maxLen = 0;
        for (int i = 0; i < menuParams[1]; i++) {
            // Rows with a negative string id are left out of the width measurement.
            if (menuItemIds[i] >= 0) {
                String label = GloftMMN.getString(menuItemIds[i]);
                if (menuLabels[i] != null) label = label + menuLabels[i];
                fontSprite.measureText(label);
                if (Sprite.textWidth > maxLen) maxLen = Sprite.textWidth;
            }
        }
        // The subtitle is measured only outside the game, because it is drawn only in that case.
        if (!is_ingame) {
            fontSprite.measureText(GloftMMN.getString(menuParams[3]));
            if (Sprite.textWidth > maxLen) maxLen = Sprite.textWidth;
        }
        fontSprite.measureText(GloftMMN.getString(menuParams[2]));
        if (Sprite.textWidth > maxLen) maxLen = Sprite.textWidth;

        // Each row is 1.75 text lines tall, using integer math; a line height of 16 gives 16 * 7 /
        // 4 = 28.
        int rowH = Sprite.lineHeight * 7 / 4;
        int listH = menuParams[1] * rowH;
        // The total height is one border pixel, the rows, and two 17-pixel bands for the title and
        // subtitle.
        int totalH = 1 + listH + 17 + 17;
        // The extra 50 pixels leave room for the 24-pixel text indent and the icon drawn to its
        // left.
        maxLen += 50;
        int x = (320 - maxLen) / 2;
        // The panel is centred and then raised by 12. For example, a width of 150 gives x = (320 -
        // 150) / 2 = 85.
        int y = (222 - totalH) / 2 - 12;

        // In the shop, the panel is anchored to the first two values returned by getBounds(10) on
        // hudSprites[7]. Its right side sits 13 pixels left of that x value.
        if (is_shop) {
            Sprite2 shopSprite = hudSprites[7];
            int[] bounds = shopSprite.getBounds(10);
            y = bounds[1] + 9;
            x = bounds[0] - maxLen + 2 - 15;
        }

        // The framed background is drawn only outside the game; in the game only the title band
        // gets a panel.
        if (!is_ingame) {
            AnimData.drawPanel(g, x, y, maxLen, totalH,
                    16758678, 16777215, 0);
        }

        int headerW = maxLen - 2;
        g.setColor(16777215);
        if (is_ingame) {
            AnimData.drawPanel(g, x, y, headerW + 1, 17,
                    16777215, 16777215, 0);
        } else {
            g.fillRect(1 + x, 1 + y, headerW, 17);
        }
        fontSprite.drawText(g, GloftMMN.getString(menuParams[2]),
                x + headerW / 2, y + 1, 17, 1);

        // In the game the menu stops after the title band, so the subtitle, highlight and rows are
        // not drawn.
        if (is_ingame) return;

        g.setColor(13083291);
        g.fillRect(1 + x, y + 17, headerW, 17);
        fontSprite.drawText(g, GloftMMN.getString(menuParams[3]),
                1 + x + 24, 1 + y + 17 + 1 - 1 + 1 - 1, 20, 0);

        g.setColor(16768665);
        // The highlight blinks: for 6 out of every 8 frames it uses the second colour.
        if (frameCounter % 8 < 6) g.setColor(16775323);
        // The highlight starts below the two 17-pixel bands and is offset by the selected row
        // times the row height.
        g.fillRect(1 + x, y + 17 + 17 + menuParams[0] * rowH, headerW, rowH);

        for (int i = 0; i < menuParams[1]; i++) {
            int rowY = y + 17 + 17 + i * rowH;
            String label = GloftMMN.getString(menuItemIds[i]);
            if (menuLabels[i] != null) label = label + menuLabels[i];
            int textStyle = 1;
            // Items with string id 5 or 6 are drawn in text style 0 instead of 1.
            if (menuItemIds[i] == 5) textStyle = 0;
            if (menuItemIds[i] == 6) textStyle = 0;
            fontSprite.drawText(g, label, 1 + x + 24, rowY + 1,
                    20, textStyle);
            // The icon is shown only when the row has one and InGamePanel reports active or
            // visible. Frame 26 is also hidden on every other pair of frames, because frameCount %
            // 4 < 2 holds for 2 frames out of 4.
            if (menuFlags[i] != -1
                    && (InGamePanel.isActive() || InGamePanel.isVisible())
                    && (menuFlags[i] != 26 || frameCount % 4L < 2L)) {
                Sprite icons = menuImages[1];
                // The icon sits at x - 1, left of the text, and 7 pixels above the row top.
                icons.drawFrame(g, menuFlags[i], 0, x - 1, rowY - 7,
                        0, 0, 0);
            }
        }
    }
}
