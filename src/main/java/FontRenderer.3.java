/*
 * Runs the game loop on its own thread and turns key events into per-key press counters read once
 * per frame. run() calls repaint, waits until paint sets frameDone, then pads the frame to at
 * least 66 ms. paint goes through paintFrame, which updates timing, calls renderFrame, then has
 * updateKeys copy keyCounts into keyStates and age them. keyPressed and keyReleased write
 * keyCounts from event callbacks. hideNotify clears the keys and stops the current sound, and
 * showNotify restores sound and forces a full redraw. The loop ends once gameState is negative, as
 * quit() sets it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class FontRenderer extends Canvas implements Runnable {

  // bits of the direction, fire and soft keys currently held
  public static int keyMask = 0;
  static boolean initialized = false;
  static int subState;
  static byte[] animSequence;
  static int gameState;
  static boolean fullRedraw;
  static boolean resumed;
  static boolean partialRedraw;
  static Sprite[] sprites;
  static Entity[] entities;
  static Sprite[] actors;
  static byte battleState;
  static byte vibrationSetting;
  static Graphics currentGraphics;

  private static final int KEY_CLEAR = -50;

   /**
    * Both arrays hold 42 entries, matching the loops in updateKeys and clearKeys; keyToIndex
    * returns at most 41.
    */
   FontRenderer() {
      keyStates = new byte[42];

      keyCounts = new byte[42];
      setScreenState(0);
   }

   // key states seen by the current frame
   static byte[] keyStates;
   // press counters per key index; negative once released
   static byte[] keyCounts;
   static boolean actionPressed;
   static int tappedKey;
   static boolean gameKeyPressed;

   static boolean hidden;
   static boolean soundInterrupted;
   static long currentTime;
   private boolean started = false;
   static long frameCount;
   static long frameDelta;
   private static long lastFrameTime;

   /**
    * Only vibrates when vibrationSetting is 1, and any exception from the display is ignored.
    */
   private static void vibrate(int duration) {
      if (vibrationSetting == 1) {
         try {
            Display.getDisplay(GloftMMN.instance).vibrate(duration);
         } catch (Exception e) {
         }
      }

   }

  public final void hideNotify() {
    hidden = true;
    // Dropping all counters means a key held when the canvas was hidden is not still counted as
    // held when it returns.
    clearKeys();
    GloftMMN.pauseSounds();
    // soundInterrupted records that this sound was stopped, so showNotify knows to restart sound.
    if (GloftMMN.currentSound >= 0 && GloftMMN.isSoundPlaying(GloftMMN.currentSound)) {
      GloftMMN.stopSound(GloftMMN.currentSound);
      soundInterrupted = true;
    }
  }


  public final void showNotify() {
    GloftMMN.updateSounds();
    if (soundInterrupted) {
      soundInterrupted = false;
      // In these game states sound is not resumed; sounds are reloaded from pack "/19" and sound 5
      // is played instead.
      if (gameState == 6 || gameState == 5 || gameState == 20 || gameState == 21 || gameState == 19) {
        GloftMMN.pauseSounds();
        GloftMMN.openPack("/19");
        GloftMMN.loadSounds(20);
        GloftMMN.closePack();
        GloftMMN.playSound(5, -1);
      } else {
        GloftMMN.resumeSound(GloftMMN.currentSound);
      }
    }
    fullRedraw = true;
    hidden = false;
    resumed = true;
    // Resetting the frame clock keeps the time spent hidden out of the next frameDelta.
    lastFrameTime = System.currentTimeMillis();
  }

   static void quit() {
      gameState = -1;
   }

  public final void run() {
    setFullScreenMode(true);
    try {
      if (!initialized) {
        Dialog.init(GloftMMN.instance, GloftMMN.gameCanvas, 320, 240);
        initialized = true;
      }
      this.started = true;
      // quit() ends this loop by setting -1, and the app is then destroyed.
      while (gameState >= 0) {
            this.frameStartTime = System.currentTimeMillis();
            if (!hidden)
            {
               this.frameDone = false;
               repaint();
               // paint sets frameDone even when paintFrame returns early, so this wait ends once
               // per repaint.
               while (!this.frameDone)
                  try {
                     Thread.sleep(1L);
                  } catch (Exception e) {
                  }
            }

            // Pads each frame to 66 ms: a frame that took 20 ms sleeps about 46 ms more. A
            // negative elapsed time, or one of a second or more, skips the padding.
            long timeSpended = System.currentTimeMillis() - this.frameStartTime;
            long minFrameTime = 66L;
            if (timeSpended < 1000L && timeSpended >= 0L) {
               while (System.currentTimeMillis() - this.frameStartTime < minFrameTime)
                  try {
                     Thread.sleep(1L);
                  } catch (Exception e) { }
                }

      }

      // Any exception in the loop skips this and ends the thread without a message.
      GloftMMN.instance.destroyApp(true);
    } catch (Exception e)  {
    }

  }

  private long frameStartTime; // frame time start
  private boolean frameDone; // set once the frame has been painted


  public final void paint(Graphics g)
  {

    // In gameState 8 with battleState 33, every frame is forced to a full redraw.
    if (gameState == 8 && battleState == 33)  {
      fullRedraw = true;
      partialRedraw = false;
    }

    paintFrame(g);
    this.frameDone = true;
  }

   private void paintFrame(Graphics g)
   {
      if (!this.started) {
         return;
      }

      if (hidden)  {
         return;
      }

      currentTime = System.currentTimeMillis();
      // frameDelta is the time since the previous painted frame, or since showNotify reset the
      // clock.
      frameDelta = currentTime - lastFrameTime;
      lastFrameTime = currentTime;
      ++frameCount;

      try {
         currentGraphics = g;
         renderFrame();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      // Keys are copied after rendering, so renderFrame reads keyStates copied at the end of the
      // previous frame.
      updateKeys();

      GloftMMN.updateSounds();

      // These flags are cleared after the frame, so each stays set for exactly one painted frame.
      fullRedraw = false;
      resumed = false;
   }


  protected final void keyPressed(int keyCode) {
    if (keyCode == KEY_CLEAR) {
      return;
    }
    // keyMask is replaced, not combined, so it holds only the bit of the latest pressed key.
    keyMask = keyToBit(keyCode);
    byte keyIndex = keyToIndex(keyCode);
    // A positive count means the key is still held, so repeat events are ignored. A negative count
    // means it was released but not yet aged, and the new press restarts at 1.
    if (keyCounts[keyIndex] > 0) {
      return;
    }

    if (keyCounts[keyIndex] < 0) {
      keyCounts[keyIndex] = 0;
    }

    if (keyCounts[keyIndex] < 126) {
      keyCounts[keyIndex]++;
    }
  }

  protected final void keyReleased(int keyCode) {

    int keyBit = keyToBit(keyCode);
    keyMask &= ~keyBit;
    byte keyIndex = keyToIndex(keyCode);

    // A count of 1 means the key was released before any frame aged it, which records it as
    // tappedKey. Negating keeps the magnitude; pressed for one frame (count 2) then released gives
    // -2.
    if (keyCounts[keyIndex] > 0) {
      if (keyCounts[keyIndex] == 1) {
        tappedKey = keyIndex;
      }
      keyCounts[keyIndex] *= -1;
    }
  }

  /**
   * Soft, fire and digit keys share bits with the -1 to -4 codes. -1 and 2 give 1, -2 and 8 give
   * 16, -3 and 4 give 256, -4 and 6 give 4096. -5, -6, 42, 53 and 5 give 65536. Unlisted codes
   * give 0.
   */
  private static int keyToBit(int keyCode) {
    switch (keyCode) {
    case -7:
    case 35: // #
      return 1048576;
    case -6:
    case 42: // *
      return 65536;
    case -5:
      return 65536;
    case -4:
      return 4096;
    case -3:
      return 256;
    case -2:
      return 16;
    case -1:
      return 1;
    case 48: // 0
      return 0;
    case 49: // 1
      return 0;
    case 50: // 2
      return 1;
    case 51: // 3
      return 0;
    case 52: // 4
      return 256;
    case 53: // 5
      return 65536;
    case 54: // 6
      return 4096;
    case 55: // 7
      return 0;
    case 56: // 8
      return 16;
    case 57: // 9
      return 0;
    default:
      return 0;
    }
  }

  private static byte keyToIndex(int keyCode) {
    byte keyIndex = 0;
    // Reset on every call, so it is true only after a code whose absolute value is 1 to 5.
    gameKeyPressed = false;

    switch (keyCode) {
    case -6: {
      keyIndex = 14;
      return keyIndex;
    }
    case -7: {
      keyIndex = 13;
      return keyIndex;
    }
    case 53: {
      keyIndex = 5;
      return keyIndex;
    }
    }

    // Using the absolute value maps codes such as -3 to index 3 with gameKeyPressed set. Unlisted
    // codes fall through to index 0.
    switch (Math.abs(keyCode)) {

      case -6:

         keyIndex = 13;

         break;
      case -7:

         keyIndex = 14;

         break;
      case 103: // g
         keyIndex = 5;

         break;
      case 104: // h
         keyIndex = 4;

         break;
      case 102: // f
         keyIndex = 3;

         break;
      case 116: // t
         keyIndex = 1;

         break;
      case 121: // y
         keyIndex = 8;

         break;
      case 114: // r
         keyIndex = 7;

         break;
      case 118: // v
         keyIndex = 9;

         break;
      case 98: // b
         keyIndex = 2;

         break;
      case 110: // n
         keyIndex = 10;

         break;
      case 109: // m
         keyIndex = 6;

         break;
      case 106: // j

         keyIndex = 12;

         break;
      case 117: // u

         keyIndex = 11;

         break;
      case 97: // a

         keyIndex = 15;

         break;
      case 99: // c

         keyIndex = 17;

         break;
      case 100: // d

         keyIndex = 18;

         break;
      case 101: // e

         keyIndex = 19;

         break;
      case 105: // i

         keyIndex = 23;

         break;
      case 107: // k

         keyIndex = 25;

         break;
      case 108: // l

         keyIndex = 26;

         break;
      case 111: // o

         keyIndex = 29;

         break;
      case 112: // p

         keyIndex = 30;

         break;
      case 113: // q

         keyIndex = 31;

         break;
      case 115: // s

         keyIndex = 33;

         break;
      case 119: // w

         keyIndex = 37;

         break;
      case 120: // x

         keyIndex = 38;

         break;
      case 122: // z

         keyIndex = 40;

         break;
      case 32: // space

         keyIndex = 41;

         break;
      case 1:

         gameKeyPressed = true;

         keyIndex = 1;

         break;
      case 3:

         gameKeyPressed = true;

         keyIndex = 3;

         break;
      case 4:

         gameKeyPressed = true;

         keyIndex = 4;

         break;
      case 2:

         gameKeyPressed = true;

         keyIndex = 2;

         break;
      case 5:

         gameKeyPressed = true;

         keyIndex = 5;

         break;
      case 35: // #

         keyIndex = 12;

         break;
      case 42: // *

         keyIndex = 11;

         break;
      case 48: // 0

         keyIndex = 6;

         break;
      case 49: // 1

         keyIndex = 7;

         break;
      case 50: // 2

         keyIndex = 1;

         break;
      case 51: // 3

         keyIndex = 8;

         break;
      case 52: // 4

         keyIndex = 3;

         break;
      case 54: // 6

         keyIndex = 4;

         break;
      case 55: // 7

         keyIndex = 9;

         break;
      case 56: // 8

         keyIndex = 2;

         break;
      case 57: // 9

         keyIndex = 10;

         break;
      case 53: // 5

         keyIndex = 5;

      }

    return keyIndex;

  }

  private static void updateKeys() {
    actionPressed = false;
    for (int i = 0; i < 42; i++) {
      // keyStates sees the counter before aging: positive while held, negative on the frame a
      // release is reported.
      keyStates[i] = keyCounts[i];

      if (i == 5) {
        // True on the first frame index 5 is pressed (count 1), or when it was released before any
        // aging (count -1).
        actionPressed = keyCounts[i] == 1 || keyCounts[i] == -1;
      }

      if (keyCounts[i] != 0) {
        if (keyCounts[i] < 0) {
          keyCounts[i] = 0;
        } else if (keyCounts[i] < 126) {

          keyCounts[i]++;

          // A key from index 13 on goes 1, then -2, then 0 across frames, so it is reported as
          // pressed once even while held.
          if (i >= 13) // keys from index 13 on count as released after one frame
            keyCounts[i] *= -1;
        }
      }

    }
  }

  private static void clearKeys() {
    for (int i = 0; i < 42; i++) {
      keyCounts[i] = 0;
      keyStates[i] = 0;
    }
  }

   private static void drawAnimFrame(Graphics g, int x, int y)
   {
      // Draws frame 86 of actors[17]'s sheet at x, y, then moves sprite 0 there in fixed point (x
      // << 8).
      actors[17].sheet.drawFrame(g, 86, 0, x, y, 0, 0, 0);

      Sprite s;
      (s = sprites[0]).posX = x << 8;
      s.posY = y << 8;

      // Sprite 0 takes palette 15 of entity 0 before it is painted and advanced.
      s.sheet.palette = entities[0].palettes[15];

      s.paint(g);
      s.update();

      if (s.isFinished()) {
         // Element 0 is a cursor over the animation ids that follow. With length 4 it cycles 0, 1,
         // 2 and picks animSequence[1..3].
         animSequence[0]++;
         // Taking the index modulo length - 1 keeps it within 0 to length - 2, so the +1 read
         // stays inside the array.
         animSequence[0] %= animSequence.length - 1;
         s.setAnimation(animSequence[animSequence[0] + 1]);
      }
   }

}
