/*
 * Runs the game canvas and its loop thread. run() repaints each frame while the canvas is visible
 * and waits until paintDone becomes true. It then pads the frame to 100 ms, and destroys the app
 * once stopGame makes gameState negative. hideNotify and showNotify save and restore the current
 * sound id across visibility changes, and replay it only in game states 5 and 6. The static touch
 * fields feed hitArea, which tests a rectangle and can consume the touch.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class MainScreen extends Canvas implements Runnable, PlayerListener {
   static byte[] idleActions;
   static short[] shortBuffer;
   static int gameState;
   static boolean dirty;
   static boolean loaded;
   static byte vibration = 0;
   private long frameStartTime;
   static byte[] inputState;
   static byte[] inputBuffer;
   static boolean soundPlaying;
   static int currentSoundId = -1;
   static int savedSoundId = -1;
   static boolean hidden = false;
   static boolean isPaused = false;
   private boolean ready = false;
   private static long lastFrameTime2 = 0L;
   private boolean paintDone;
   public static boolean landscape = false;
   static boolean touchPending;
   static int pointerY;
   static int touchX;
   static int touchY;

   private static void vibrate(int duration) {
      // Vibrates only when vibration is 1; failures are ignored.
      if (vibration == 1) {
         try {
            Display.getDisplay(GloftMMN.instance).vibrate(duration);
         } catch (Exception e) {
         }
      }
   }

   private static void drawProgressBar(Graphics g, int progress, int maxProgress) {
      System.out.println(":::Ana:111111111::::");
      // The clip width scales with progress: at 50 of 100 it is 231*50/100 = 115 pixels, so only
      // that much of the bar shows. maxProgress must be nonzero.
      g.setClip(0, 0, 231 * progress / maxProgress, 298);
      g.setColor(16711680);
      g.fillRect(7, 279, 240, 3);
   }

   MainScreen() {
      inputState = new byte[15];
      inputBuffer = new byte[15];
      setCurrentScene(0);
   }

   public final void hideNotify() {
      System.out.println(new StringBuffer().append("hideNotify:::::::::::::::::::::current_snd_id:::::::").append(currentSoundId).toString());
      hidden = true;
      // Saved before soundOff so showNotify can restore it into currentSoundId.
      savedSoundId = currentSoundId;
      GloftMMN.soundOff();
      clearKeys();
      // Pausing needs both a non-negative pendingCode and isEnabled.
      if (GloftMMN.pendingCode >= 0 && GloftMMN.isEnabled()) {
         isPaused = true;
      }

   }

   public final void showNotify() {
      if (isPaused) {
         isPaused = false;
      }

      dirty = true;
      hidden = false;
      loaded = true;
      lastFrameTime2 = System.currentTimeMillis();
      currentSoundId = savedSoundId;
      if (soundPlaying && currentSoundId != -1) {
         if (gameState == 5 || gameState == 6) {
            playSound(currentSoundId);
         }
      }

   }

   static void stopGame() {
      gameState = -1;
   }

   public final void run() {
      this.setFullScreenMode(true);
      this.ready = true;

      while(gameState >= 0) {
         // Landscape means height is less than width. Returning to portrait clears paintDone and
         // reruns showNotify, which marks the screen dirty and may resume sound.
         if (this.getHeight() < this.getWidth()) {
            if (!landscape) {
               landscape = true;
            }
         } else if (landscape) {
            landscape = false;
            this.paintDone = false;
            this.showNotify();
         }

         this.frameStartTime = System.currentTimeMillis();
         if (!hidden) {
            this.paintDone = false;
            this.repaint();

            // wait until the paint cycle signals completion
            while(!this.paintDone) {
               try {
                  Thread.sleep(1L);
               } catch (Exception e) {
               }
            }
         }

         // cap the frame rate at one frame per 100 ms
         long elapsed;
         // Padding applies only when elapsed is from 0 to 999 ms. For example, a 30 ms frame
         // sleeps about 70 ms more, while a negative elapsed or a frame of a second or longer
         // skips the wait.
         if ((elapsed = System.currentTimeMillis() - this.frameStartTime) < 1000L && elapsed >= 0L) {
            while(System.currentTimeMillis() - this.frameStartTime < 100L) {
               try {
                  Thread.sleep(1L);
               } catch (Exception e) {
               }
            }
         }
      }

      GloftMMN.instance.destroyApp(true);
   }

   private static boolean hitArea(int x, int y, int width, int height, boolean autoReset) {
      // Touches with pointerY of 298 or more count as no touch. Bounds are inclusive: with x 10
      // and width 20, touchX from 10 through 30 matches.
      if (!touchPending || pointerY >= 298) {
         return false;
      } else if (touchX >= x && touchX <= x + width && touchY >= y && touchY <= y + height) {
         // Clearing the touch makes it match only once, so later checks see no pending touch.
         if (autoReset) {
            touchX = -1;
            touchY = -1;
            touchPending = false;
         }

         return true;
      } else {
         return false;
      }
   }
}
