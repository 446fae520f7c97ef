/*
 * Holds the game's shared static state on a Canvas that is also a Runnable, and gives it its
 * starting values and fixed tables in the static block. Its methods load sprite sheets from
 * resources, paint a black left-to-right wipe, and build and draw a popup menu, all clipped to a
 * 320x240 area. buildMenu resets the shared menuIds, menuIcons, menuLabels and indices arrays, and
 * drawMenu reads them. A caller therefore builds the menu first, sets the title text ids in
 * indices[2] and indices[3] and any row texts or icons, and then draws. drawMenu also reads
 * frameTick and blinkCounter to animate the highlight and icons.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer extends Canvas implements Runnable {

  public static int keyMask = 0;
  static boolean initialized = false;
  static int frameCounter;
  static byte[][] tableData;
  static byte[][][] costTable;
  static byte[] animSequence;
  static int stageBounds[] = {0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};
  static byte[] decodeBuffer = new byte[252];
  static byte[] animTable = {0x16,0x10,0,0,0x07,2,1,3,1,0,2,5,-1,-1,-1,-1,-1,-1,-1,0,0,4,0,6,3,-1,-1,-1,-1,0x12,0x18,6,0,8,0x10,4,4,1,2,5,2,1,7,1,7,7,7,1,-1,0,1,5,6,5,7,6,4,4,4,-1,-1,-1,-1,-1};
  static short[] entryTable;
  static int screenState;
  static int menuIndex;
  static boolean needsRedraw;
  static boolean isRunning;
  static byte lastDirection;
  static boolean canContinue;
  static boolean menuBusy;
  static boolean firstFrame;
  static Sprite[] sprites;
  static SpriteSheet[] layers;
  static SpriteSheet[][] layerGrid;
  static byte[][] frameData;
  static byte[][] frameCounts;
  static Hero entities[];
  static Sprite[] effects;
  static SpriteSheet menuSprites[];
  static Sprite actors[];
  static byte paletteA;
  static byte level;
  static byte battleState;
  static byte lastSetting;
  static byte cursorKey;
  static byte gridCode;
  static int itemCount;
  static int historyDepth;
  static byte[] cursorPos;
  static int cursorX;
  static int cursorY;
  static int menuPage;
  static int lastItem;
  static boolean imagesLoaded;
  static int frameTick;
  static int animTick;
  static SpriteSheet fontSheet;
  static int[] fontWidths;
  static boolean skipRequested;
  static boolean boldText;
  static Image background;
  static int[] menuIds;
  static int[] menuIcons;
  static String[] menuLabels;
  /**
   * Menu layout slots: [0] selected row, [1] row count, [2] title text id, [3] subtitle text id;
   * buildMenu sets [4] and [5] to -1.
   */
  static int[] indices;
  static int[] menuOrder;
  static int[] colors;
  static int cutsceneStep;
  static boolean dirty;
  static boolean hasSave;
  static boolean cursorMoved;
  static int entryValues[];
  static int entryCount;
  static int pixelBuffer[];
  static int pairBuffer[];
  static String playerName;
  static String savedText;
  static byte langCode;
  static byte difficulty;
  static boolean bonusPending;
  static byte[] commandTable = new byte[]{12, 11, 1, 18, 11, 1, 11, 10, 1, 11, 11, 1, 11, 9, 1, 11, 6, 5, 11, 7, 5, 11, 8, 4, 28, 9, 1, 28, 6, 5, 28, 7, 5, 28, 8, 4, 30, 9, 1, 30, 10, 1, 30, 6, 5, 30, 7, 5, 30, 8, 4, 31, 9, 1, 31, 6, 5, 31, 7, 5, 31, 8, 4, 6, 11, 1, 25, 1, 1, 25, 2, 1, 23, 3, 4, 23, 5, 4, 14, 4, 1, 14, 9, 1, 19, 4, 1};
  static boolean busyFlag;
  static boolean holdFlag;
  static boolean waitFlag;
  public static Image backgroundImage = null;
  public static int currentPlayer = 0;
  static final byte[] directionTable;
  static byte[] saveBuffer;
  public static boolean errorShown;
  public static int returnIndex;
  static byte vibrationSetting;
  static Graphics graphics;
  private long frameStartTime;
  static byte[] keyStates;
  static byte[] keyCounts;
  static boolean dialogOpen;
  static boolean flashOn;
  static boolean hidden;
  static boolean restoreOnShow;
  static long currentTime;
  private boolean started = false;
  static long blinkCounter;
  static long elapsedTicks;
  private static long lastFrameTime;
  private boolean frameDone;
  static int tappedKey;
  static boolean actionPressed;
  static boolean gameKeyPressed;
  static int[] menuState;
  static byte[] byteTable;
  static int[] stageRules;
  static int[] sideRules;
  static byte[] stateBytes;
  static int stateIndex;
  static long markTime;
  static long savedTime;
  static byte[] extraBytes;
  static int extraCount;
  private static short[] shortTable;

  static {
    frameCounter = 0;
    lastDirection = -1;
    canContinue = false;
    menuBusy = false;
    firstFrame = true;
    cursorKey = -1;
    cursorPos = new byte[]{-1, -1, -1};
    cursorX = -1;
    cursorY = -1;
    menuPage = 0;
    lastItem = -1;
    imagesLoaded = true;
    fontWidths = new int[]{-1, -1, 1, 0, 0, 0, 0};
    skipRequested = false;
    boldText = false;

    menuIds = new int[16];
    menuIcons = new int[16];
    menuLabels = new String[16];
    indices = new int[6];
    menuOrder = null;

      // Eight colors written as 0xRRGGBB values.
      colors = new int[]{0xffa600, 0xffffff, 0x0, 0xff3545, 0xff73ff, 0x90ff, 0xf000, 0xffff00};

    entryValues = new int[0x20];
    pixelBuffer = new int[0x40];
    pairBuffer = new int[2];
    difficulty = 2;
    directionTable = new byte[1];
    saveBuffer = null;
    vibrationSetting = 0;
    graphics = null;
    dialogOpen = false;
    flashOn = false;
    hidden = false;
    restoreOnShow = false;
    blinkCounter = 0L;
    elapsedTicks = 0L;
    lastFrameTime = 0L;
    menuState = new int[0x15];
    byteTable = new byte[]{67, 10, 16, 66, 47, 70, 2, 0, 69, -56, 19, 66, 47, -56, 2, 70};
    // Laid out in rows of 23 values, each short row padded at its end with -1.
    stageRules = new int[]{41, 10, 71, 13, 64, 71, 80, 98, 130, 148, 160, 194, 201, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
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
    // Laid out in rows of 22 values, each short row padded at its end with -1.
    sideRules = new int[]{2, 0, 0, 13, 70, 80, 82, 86, 97, 100, 101, 136, 144, 145, 148, 162, 163, 192, 196, -1, -1, -1, 6,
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

  static void setScreenState(int state) {
    screenState = state;
  }

  /**
   * Parses the loaded resource bytes into a new sheet that replaces whatever sits in sheets[slot];
   * paletteCount goes both to the parser and, when positive, to the sheet's palette field.
   */
  static void loadSprite(int resId, SpriteSheet[] sheets, int slot, boolean makeImages, boolean releasePixelsAfter, int paletteCount, boolean compact) {
    byte[] data = GloftMMN.loadResource(resId);
    sheets[slot] = new SpriteSheet();
    sheets[slot].readData(data, 0, paletteCount, compact);
    // Images are only built when makeImages is set, and pixels are released only after such a
    // build.
    if (makeImages) {
      sheets[slot].buildImages(0, 0, -1, -1, 0);
    }
    if (makeImages && releasePixelsAfter) {
      sheets[slot].releasePixels();
    }
    // A zero or negative paletteCount leaves the palette value that readData produced.
    if (paletteCount > 0) {
      sheets[slot].palette = paletteCount;
    }
  }

  // Covers the screen with black from the left in proportion to value (0..500); mode 1 instead
  // opens it from the left, keeping black only right of that width. Returns true at 500.
  private static boolean drawWipe(int value, int mode) {
    // Resets the clip to the full 320x240 screen so the fill is not cut short by a clip left from
    // earlier drawing.
    graphics.setClip(0, 0, 320, 240);
    graphics.setColor(0);
    if (value > 500) {
      value = 500;
    }
    // scale is the progress in 256ths: value 250 gives 250*256/500 = 128, and the clamped value
    // 500 gives 256, a full 320-pixel width.
    int scale = (value << 8) / 500;
    // Every mode except 1 fills the left part here; mode 0 fills the same rectangle again below,
    // and any other mode, such as 2, gets only this fill.
    if (mode != 1) {
      graphics.fillRect(0, 0, 320 * scale >> 8, 240);
    }
    if (mode == 0) {
      graphics.fillRect(0, 0, 320 * scale >> 8, 240);
    } else if (mode == 1) {
      // Width right of the proportional width, still black; with scale 128 this is 160.
      int remaining = 320 - (320 * scale >> 8);
      graphics.fillRect(320 - remaining, 0, remaining, 240);
    }
    // Reaching the clamped 500 tells the caller the wipe has finished; smaller values return false
    // so the caller keeps stepping.
    if (value >= 500) {
      return true;
    }
    return false;
  }

  // Resets the menu entries; with hasBack an extra last entry (text 0, icon 21) is added.
  private static void buildMenu(int count, int selected, boolean hasBack) {

    // count covers only the caller's rows; the back row is added on top of it.
    if (hasBack) {
      count++;
    }
    indices[1] = count;
    indices[0] = selected;
    // Each row starts with text id 226, no icon and no suffix until the caller fills it in. The
    // arrays hold 16 rows, so count including the back row must stay at or below 16.
    for (int idx = 0; idx < count; idx++) {
      menuIds[idx] = 226;
      menuIcons[idx] = -1;
      menuLabels[idx] = null;
    }
    if (hasBack) {
      menuIds[count - 1] = 0;
      menuIcons[count - 1] = 21;
    }
    // indices[2] and indices[3] are left untouched, so the title ids from the previous menu stay
    // unless the caller sets new ones.
    indices[4] = -1;
    indices[5] = -1;
  }

  /**
   * Sizes the box from the widest text, then draws the frame, title bar, subtitle bar, flickering
   * highlight and rows. compact stops after the title bar. anchored places the box by actor 7
   * instead of centering it.
   */
  private static void drawMenu(Graphics graphics, boolean compact, boolean anchored) {

    graphics.setClip(0, 0, 320, 240);
    int maxW = 0;
    // Finds the widest row text, suffix included, skipping rows whose id is negative; measureText
    // reports its width through SpriteSheet.maxWidth.
    for (int idx = 0; idx < indices[1]; idx++) {
      if (menuIds[idx] >= 0) {
        String label = GloftMMN.getText(menuIds[idx]);
        if (menuLabels[idx] != null) {
          label = new StringBuffer().append(label).append(menuLabels[idx]).toString();
        }
        fontSheet.measureText(label);
        if (SpriteSheet.maxWidth > maxW) {
          maxW = SpriteSheet.maxWidth;
        }
      }
    }
    // The subtitle only counts toward the width when it will be drawn, which compact mode skips.
    if (!compact) {
      fontSheet.measureText(GloftMMN.getText(indices[3]));
      if (SpriteSheet.maxWidth > maxW) {
        maxW = SpriteSheet.maxWidth;
      }
    }
    fontSheet.measureText(GloftMMN.getText(indices[2]));
    if (SpriteSheet.maxWidth > maxW) {
      maxW = SpriteSheet.maxWidth;
    }
    // Row height is 7/4 of the font height. With a 12-pixel font, rows are 21 pixels and four rows
    // give 4*21+37 = 121, so y = (240-121)/2 = 59.
    int lineH = SpriteSheet.totalHeight * 7 / 4;
    int totalH = indices[1] * lineH + 18 + 18 + 1;
    // The extra 52 pixels leave room for the 25-pixel text indent and the icons on the left.
    maxW += 52;
    int x = (320 - maxW) / 2;
    int y = (240 - totalH) / 2;
    if (anchored) {
      // Place the menu next to a point of actor 7
      int[] pos;
      y = (pos = actors[7].getAnchor(10))[1];
      // The box's right edge lands 2 pixels past the anchor x, and its top sits at the anchor y.
      x = pos[0] - maxW + 2;
    }
    if (!compact) {
        Hero.drawPanel(graphics, x, y, maxW, totalH, 0xffb796, 0xffffff, 0);
    }
    // From here on maxW is the inner width inside the 1-pixel border.
    maxW -= 2;
    graphics.setColor(0xffffff);
    if (compact) {
        Hero.drawPanel(graphics, x, y, maxW + 1, 18, 0xffffff, 0xffffff, 0);
    } else {
      graphics.fillRect(x + 1, y + 1, maxW, 18);
    }
    // Anchor 17 is Graphics.HCENTER|TOP, so the title is centered on the bar; 20 below is
    // TOP|LEFT.
    fontSheet.drawText(graphics, GloftMMN.getText(indices[2]), x + maxW / 2, y + 1, 17, 1);
    if (compact) {
      return;
    }
    graphics.setColor(0xc7a29b);
    graphics.fillRect(x + 1, y + 18, maxW, 18);
    fontSheet.drawText(graphics, GloftMMN.getText(indices[3]), x + 1 + 25, y + 18 + 1, 20, 0);
    // Highlight of the selected row flickers
    graphics.setColor(0xffde99);
    // The highlight shows the lighter color for 6 of every 8 frameTick counts and the darker one
    // for the other 2.
    if (frameTick % 8 < 6) {
      graphics.setColor(0xfff89b);
    }
    // Rows start below the two 18-pixel bars, so the selected row's top is y+36 plus
    // selected*lineH.
    graphics.fillRect(x + 1, y + 18 + 18 + indices[0] * lineH, maxW, lineH);
    for (int row = 0; row < indices[1]; row++) {
      int rowY = y + 18 + 18 + row * lineH;
      String rowText = GloftMMN.getText(menuIds[row]);
        System.out.println(new StringBuffer().append("menu element ").append(rowText).toString());

      // Row text id 5 is swapped for text 48 or 49 depending on the current Options mode; other
      // modes keep the original text.
      if (menuIds[row] == 5) {
        switch (Options.getMode()) {
          case 1:
            rowText = GloftMMN.getText(48);
            break;

          case 2:
            rowText = GloftMMN.getText(49);
            break;

          default:
            break;
        }
      }
        System.out.println(new StringBuffer().append("menu element ").append(rowText).toString());
      if (menuLabels[row] != null) {
        rowText = new StringBuffer().append(rowText).append(menuLabels[row]).toString();
      }
      fontSheet.drawText(graphics, rowText, x + 1 + 25, rowY + 1, 20, 1);
      // An icon of -1 means the row has none.
      if (menuIcons[row] != -1) {
        // With blinking on, only icon 26 blinks, shown while blinkCounter%4 is 0 or 1; with
        // blinking off, every icon is drawn each frame.
        if (Options.isBlinkEnabled()) {
          if (menuIcons[row] != 26 || blinkCounter % 4L < 2L) {
            // Icons are drawn at x-2, starting just left of the box, and 7 pixels above the row
            // top.
            menuSprites[1].drawSequence(graphics, menuIcons[row], 0, x - 2, rowY - 7, 0, 0, 0);
          }
        } else {
          menuSprites[1].drawSequence(graphics, menuIcons[row], 0, x - 2, rowY - 7, 0, 0, 0);
        }
      }
    }
  }

}
