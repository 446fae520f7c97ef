/*
 * Runs the whole game on one full-screen canvas: run() paces frames to at least 50 ms and carries
 * out requested saves, while paint() measures elapsed time, has updateAndDraw() draw the frame
 * into the offscreen image through backBuffer, shows it and then advances the key counters.
 * updateAndDraw() is a state machine on state, with substate and mode as steps inside each screen:
 * resource loading, sound prompt, title, main menu, game data loading, play (state 8), scene
 * select, info pages, character editor, text pages and confirmation popups. During play a screen
 * asks for another mode through nextMode, which takes effect only at the end of the frame, where
 * frameCounter restarts. All of this state sits in public static fields, so the menu, popup and
 * input helpers share it without parameters. saveLoadGame() packs the player, world flags and up
 * to 25 other characters into one fixed 3575-byte record and reads it back.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so that run() can serve as the frame loop; paint() does the work of each
 * frame.
 */
public final class MainCanvas extends Canvas implements Runnable {
   /**
    * Top-level screen that updateAndDraw() switches on; any negative value ends run()'s loop.
    */
   public static int state;
   /**
    * Step inside the current screen, with a meaning per state and mode: a loading step in states 4
    * and 7, a popup choice (0 right option, 1 left), an editor row in state 17 or a scroll
    * distance in state 20.
    */
   public static int substate;
   /**
    * Raised by showNotify() and by screens that need a full redraw; paint() clears it after every
    * frame, so it lasts exactly one frame.
    */
   public static boolean needsRedraw;
   public static boolean justShown;
   public static byte pendingScene;
   /**
    * Whether the probe in state 6 found a record of full length; it adds a menu row and moves the
    * menu box down.
    */
   public static boolean hasSave;
   public static Actor[] actors;
   public static SpriteSheet[] sprites;
   public static SpriteSheet[][] frameSprites;
   /**
    * frameData and frameCounts are indexed by sprite 0 or 1 and filled in load step 6; frameCounts
    * holds, per part 0 to 3, how many frame entries belong to it.
    */
   public static byte[][] frameData;
   public static byte[][] frameCounts;
   /**
    * players[0] is the player; other indices are characters and are saved only when their
    * spawnPoint is set.
    */
   public static Hero[] players;
   public static boolean needsInit;
   public static Actor[] overlayActors;
   public static SpriteSheet[] iconSprites;
   public static Actor[] hudActors;
   public static byte lastTalkEffect;
   /**
    * Sub-mode of play in state 8, page index in states 16 and 20, and 31 while state 15 lists
    * scenes; -1 marks an empty or finished mode.
    */
   public static byte mode;
   /**
    * Mode requested for the next frame, or -1; a state 8 or 16 frame applies it at its end and
    * resets it.
    */
   public static byte nextMode;
   /**
    * Mode to return to once the mode 1 camera scroll arrives; -1 means mode 0.
    */
   public static byte savedMode;
   /**
    * Chosen row of a list menu, clamped so it never points at the back row.
    */
   public static byte menuChoice;
   public static int menuCount;
   /**
    * Depth in the nested action menus; lastChoices keeps one choice per depth, up to 3.
    */
   public static int slotIndex;
   public static byte[] lastChoices;
   /**
    * Scroll target for the mode 1 camera move, taken from an actor's data.
    */
   public static int targetX;
   public static int targetY;
   public static int selectedScene;
   /**
    * Always true: each world load drops WorldScreen.tileImage at its first step and creates it
    * again near the end.
    */
   public static boolean dropTileImage;
   /**
    * Frames since the current mode started; state 20 reuses it as the height of the current page.
    */
   public static int frameCounter;
   /**
    * Milliseconds of a wipe in modes 18 and 19, a step flag in mode 20, and pause time in state
    * 20.
    */
   public static int sequenceTick;
   public static SpriteSheet textFont;
   /**
    * [0] is an actor whose action is replayed when play starts, -1 for none; [1] its choice; [3]
    * stops game time while nonzero; [4] forces a hero animation while positive.
    */
   public static int[] counters;
   public static Image titleImage;
   public static Image overlayImage;
   public static int[] menuIds;
   public static int[] menuFlags;
   public static String[] menuLabels;
   /**
    * [0] selected row, [1] row count, [2] title string id, [3] another string id, [4] must be -1
    * for a confirm to take its mode from [5].
    */
   public static int[] menuState;
   /**
    * Stat indices listed on info page 25, built on its first draw.
    */
   public static int[] scrollList;
   /**
    * 0 in play; 1 while state 7 loads the game data (soft key bars and the scene are not drawn);
    * 2 from starting a new game in the editor until its first world load ends.
    */
   public static int loadKind;
   public static boolean inMenu;
   public static boolean imageLoaded;
   public static int[] cursor;
   public static String playerName;
   public static byte[] sceneTable;
   public static boolean redrawNeeded;
   public static boolean showItemDetails;
   /**
    * Image of the 3575-byte save record, allocated on first use and kept.
    */
   public static byte[] saveBuffer;
   /**
    * Graphics of offscreen for the current frame, fetched again at the start of every paint().
    */
   public static Graphics backBuffer;
   private long frameStart;
   // Key states seen by the current frame
   public static byte[] keyState;
   // Held frame count per key; negative once the key was released
   public static byte[] keyCounts;
   public static boolean suspended;
   public static long nowMillis;
   private boolean running;
   public static long frameNumber;
   public static long elapsedMillis;
   private static long lastFrameMillis;
   /**
    * 1 asks run() to save and then set mode 0, 2 to save and then set mode 82; run() acts on it
    * before the next repaint.
    */
   public int pendingTransition;
   public static Image offscreen;
   /**
    * True on the frame where the fire key count reads 1 or -1.
    */
   public static boolean selectPressed;
   /**
    * [0] is the first visible row of the page 25 list, or the variant count in the editor; [1] is
    * the part edited in the editor.
    */
   public static int[] scrollOffsets;

   /**
    * Loads a sprite into target[index]. A positive paletteSlots overrides the loaded palette
    * count, and dropPixels applies only together with cacheImages.
    */
   public static void loadSprite(int resourceId, SpriteSheet[] target, int index, boolean cacheImages, boolean dropPixels, int paletteSlots, boolean withRects) {
      // The raw resource bytes are parsed from offset 0 into a new sheet that replaces whatever
      // target[index] held.
      byte[] data = GloftMMN.readEntry(resourceId);
      target[index] = new SpriteSheet();
      target[index].readData(data, 0, paletteSlots, withRects);
      if (cacheImages) {
         target[index].buildImages(0, 0, -1, -1, 0);
      }

      // Pixels are released only after buildImages has made the images from them, so these two
      // steps must stay in this order.
      if (cacheImages && dropPixels) {
         target[index].releasePixels();
      }

      // Applied after readData so it overrides the count from the data, e.g. 4 gives paletteCount
      // 4; state 7 passes -1, which keeps the loaded count.
      if (paletteSlots > 0) {
         target[index].paletteCount = paletteSlots;
      }

   }

   /**
    * Draws a black wipe for the elapsed milliseconds and reports when it is complete. progress
    * scales time to 0..256, so at 250 ms it is 128 and the bar is 176*128>>8 = 88 pixels.
    * Direction 0 covers the screen from the left as time grows; direction 1 leaves a black strip
    * on the right that shrinks, 88 wide at 250 ms and 0 at 500 ms. Times above 500 are clamped,
    * and the result is true from 500 on, which modes 18 and 19 use to move on.
    */
   private static boolean drawWipeProgress(int time, int direction) {
      backBuffer.setClip(0, 0, 176, 204);
      backBuffer.setColor(0);
      if (time > 500) {
         time = 500;
      }

      int progress = (time << 8) / 500;
      if (direction != 1) {
         backBuffer.fillRect(0, 0, 176 * progress >> 8, 204);
      }
      if (direction == 0) {
         backBuffer.fillRect(0, 0, 176 * progress >> 8, 204);
      } else if (direction == 1) {
         int width = 176 - (176 * progress >> 8);
         backBuffer.fillRect(176 - width, 0, width, 204);
      }

      return time >= 500;
   }

   /**
    * Resets the first count rows to the placeholder string 112 with no flag or label. withBack
    * adds a last row with string 0 and flag 0, which confirmSelection and mode 21 treat as back.
    * menuState[4] and [5] become -1, so a confirm changes no mode until a caller sets [5]. count,
    * plus one with back, must fit the 16 slots of the menu arrays.
    */
   public static void setupMenu(int count, int selected, boolean withBack) {
      if (withBack) {
         ++count;
      }

      menuState[1] = count;
      menuState[0] = selected;

      for (int i = 0; i < count; ++i) {
         menuIds[i] = 112;
         menuFlags[i] = -1;
         menuLabels[i] = null;
      }

      if (withBack) {
         menuIds[count - 1] = 0;
         menuFlags[count - 1] = 0;
      }

      menuState[4] = -1;
      menuState[5] = -1;
   }

   /**
    * Draws the current menu centred on screen, first redrawing the world behind it once when
    * redrawNeeded is set and a tile image exists. The width is the widest label (at least 88 on
    * the title menu and in pause mode 32) plus 38; rows are 7/4 of the font height. Example: font
    * height 12 gives rows of 21, so three rows with a title are 3*21+13+1 = 77 high and start at
    * (204-77)/2 = 63.
    */
   public static void drawMenu(Graphics graphics, boolean withArrows, boolean withTitle) {
      graphics.setClip(0, 0, 176, 204);
      if (WorldScreen.tileImage != null && redrawNeeded) {
         WorldScreen.updateHeroes();
         WorldScreen.drawView(graphics);
         WorldScreen.refreshHeroes();
         redrawNeeded = false;
      }

      int width = 0;
      if (state == 6 || mode == 32) {
         width = 88;
      }

      for (int i = 0; i < menuState[1]; ++i) {
         if (menuIds[i] >= 0) {
            textFont.measureText(GloftMMN.getString(menuIds[i]));
            if (SpriteSheet.maxWidth > width) {
               width = SpriteSheet.maxWidth;
            }
         }
      }

      int titleHeight = 0;
      if (withTitle) {
         textFont.measureText(GloftMMN.getString(menuState[2]));
         if (SpriteSheet.maxWidth > width) {
            width = SpriteSheet.maxWidth;
         }

         titleHeight = 13;
      }

      int rowHeight = SpriteSheet.totalHeight * 7 / 4;
      int height = menuState[1] * rowHeight + titleHeight + 0 + 1;
      width += 38;
      int left = (176 - width) / 2;
      int top = (204 - height) / 2;
      // On the title menu the box moves down, further when a save row is present.
      if (state == 6) {
         if (hasSave) {
            top += 21;
         } else {
            top += 15;
         }
      }

      Hero.drawBox(graphics, left, top, width, height, 16758678, 16777215, 0);
      width -= 2;
      if (withTitle) {
         graphics.setColor(16777215);
         graphics.fillRect(left + 1, top + 1, width, titleHeight);
         textFont.drawText(graphics, GloftMMN.getString(menuState[2]), left + width / 2, top + 1, 17, 1);
      }

      // Highlight bar blinks between two colors
      graphics.setColor(16768665);
      if (frameCounter % 8 < 6) {
         graphics.setColor(16775323);
      }

      // The highlight covers the row at menuState[0], below the title strip.
      graphics.fillRect(left + 1, top + titleHeight + 0 + menuState[0] * rowHeight, width, rowHeight);

      for (int i = 0; i < menuState[1]; ++i) {
         int rowY = top + titleHeight + 0 + i * rowHeight + 1;
         textFont.drawText(graphics, GloftMMN.getString(menuIds[i]), left + 1 + 18 + 1, rowY + 1, 20, 1);
         // On the title menu the row with string 5 gets a blinking image while the overlay is
         // visible and not done.
         if (state == 6 && Overlay.isVisible() && !Overlay.isDone() && frameNumber % 12L < 6L && menuIds[i] == 5) {
            graphics.drawImage(overlayImage, left + 2, rowY + 1 + 1, 20);
         }

         // A '>' marks rows that lead further; the last row never gets one. At depth 1 the code
         // lastChoices[0] + row*16 is looked up in the blocked list, e.g. lastChoices[0] of 2
         // hides the arrow on row 0 (code 2) and row 1 (code 18).
         if (withArrows && i < menuState[1] - 1) {
            boolean showArrow = true;
            if (slotIndex == 1) {
               int[] blocked = new int[]{32, 1, 2, 18, 34, 50, 3, 19};
               int code = lastChoices[0] + (i << 4);

               for (int j = 0; j < blocked.length; ++j) {
                  if (blocked[j] == code) {
                     showArrow = false;
                     break;
                  }
               }
            }

            if (showArrow) {
               textFont.drawText(graphics, ">", left + 1 + width - 6, rowY + 1, 20, 1);
            }
         }
      }

   }

   /**
    * Shared input for simple menus. A confirm, when allowed and menuState[4] is -1, requests the
    * mode in menuState[5], so the -1 left by setupMenu means no change; it also marks the world
    * for redraw. Up and down act on release (negative keyState) and wrap: adding the row count
    * before the modulo keeps the index non-negative, e.g. with 4 rows -1 becomes (-1+4)%4 = 3.
    * menuState[1] must be above zero.
    */
   private static void handleMenuInput(boolean confirmable) {
      if (confirmable && selectPressed) {
         if (menuState[4] == -1) {
            nextMode = (byte) menuState[5];
         }

         redrawNeeded = true;
      }

      if (keyState[1] < 0) {
         --menuState[0];
      }

      if (keyState[2] < 0) {
         ++menuState[0];
      }

      menuState[0] = (menuState[0] + menuState[1]) % menuState[1];
   }

   /**
    * Acts on the chosen row of a nested action menu. The last row is back: at the first level it
    * leaves mode 3 for play, at depth 0 it asks for mode 15 to end the talk, otherwise it goes up
    * one level and reopens the menu at level 4. Any other row at the first level keeps the current
    * mode in substate and asks for mode 34; at deeper levels it stores menuChoice for the current
    * depth and hands over to talkToHero.
    */
   private static void confirmSelection(boolean firstLevel) {
      if (menuState[0] == menuState[1] - 1) {
         if (firstLevel) {
            if (mode == 3) {
               nextMode = 0;
               return;
            }

            if (slotIndex <= 0) {
               nextMode = 15;
               return;
            }

            --slotIndex;
            WorldScreen.openActionMenu(backBuffer, 4);
            return;
         }

         --slotIndex;
         WorldScreen.openActionMenu(backBuffer, 4);
         return;
      }

      if (firstLevel) {
         substate = mode;
         nextMode = 34;
         return;
      }

      lastChoices[slotIndex] = menuChoice;
      WorldScreen.talkToHero(backBuffer, false);
   }

   /**
    * Moves through a list menu and confirms with fire or the right soft key. menuChoice follows
    * the row but is clamped to 0..count-2 so it never names the back row, e.g. with 4 rows row 3
    * gives choice 2. In modes 4 and 16 the right key confirms the current row and the left key
    * jumps to back and confirms it; both set selectPressed first so the confirm reads like a fire
    * press.
    */
   private static void handleListInput(boolean firstLevel) {
      if (selectPressed || keyState[14] < 0) {
         confirmSelection(firstLevel);
         redrawNeeded = true;
      }

      if (keyState[1] < 0) {
         if (menuState[0] > 0) {
            --menuState[0];
         } else {
            menuState[0] = menuState[1] - 1;
         }

         redrawNeeded = true;
         menuChoice = (byte) Math.max(0, Math.min(menuState[0], menuState[1] - 2));
      }

      if (keyState[2] < 0) {
         if (menuState[0] < menuState[1] - 1) {
            ++menuState[0];
         } else {
            menuState[0] = 0;
         }

         redrawNeeded = true;
         menuChoice = (byte) (menuState[0] < menuState[1] - 2 ? menuState[0] : menuState[1] - 2);
      }

      if (keyState[4] < 0 && (mode == 4 || mode == 16)) {
         selectPressed = true;
         redrawNeeded = true;
         confirmSelection(firstLevel);
      }

      if (keyState[3] < 0 && (mode == 4 || mode == 16)) {
         menuState[0] = menuState[1] - 1;
         selectPressed = true;
         redrawNeeded = true;
         confirmSelection(firstLevel);
      }

   }

   /**
    * Big-endian, high byte first: 0x1234 is stored as 0x12 then 0x34.
    */
   private static void writeShort(short value, byte[] buffer, int offset) {
      buffer[offset] = (byte) (value >>> 8);
      buffer[offset + 1] = (byte) (value & 255);
   }

   /**
    * Big-endian, most significant byte at offset, matching readInt.
    */
   private static void writeInt(int value, byte[] buffer, int offset) {
      buffer[offset] = (byte) (value >>> 24);
      buffer[offset + 1] = (byte) (value >>> 16);
      buffer[offset + 2] = (byte) (value >>> 8);
      buffer[offset + 3] = (byte) (value & 255);
   }

   /**
    * Masking each byte with 255 stops sign extension, so stored bytes -1, 0, 0, 1 read back as
    * 0xFF000001.
    */
   public static int readInt(byte[] buffer, int offset) {
      return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
   }

   /**
    * Eight bytes, most significant first: the shift 56 - 8*i picks byte i, matching readLong.
    */
   private static void writeLong(long value, byte[] buffer, int offset) {
      for (int i = 0; i < 8; ++i) {
         buffer[offset + i] = (byte) (value >>> 56 - i * 8);
      }

   }

   /**
    * Widening each masked byte to long before shifting keeps the upper 32 bits from being lost.
    */
   public static long readLong(byte[] buffer, int offset) {
      return (long) (buffer[offset + 0] & 255) << 56 | (long) (buffer[offset + 1] & 255) << 48 | (long) (buffer[offset + 2] & 255) << 40 | (long) (buffer[offset + 3] & 255) << 32 | (long) (buffer[offset + 4] & 255) << 24 | (long) (buffer[offset + 5] & 255) << 16 | (long) (buffer[offset + 6] & 255) << 8 | buffer[offset + 7] & 255;
   }

   // Writes the game into the record store, or reads the stored record back into saveBuffer
   private static boolean saveLoadGame(boolean save, boolean probeOnly, boolean keepState) {
      RecordStore store = null;
      RecordEnumeration records = null;
      boolean result;

      try {
         // Kept between calls, so a probe leaves the stored record here for later reads.
         if (saveBuffer == null) {
            saveBuffer = new byte[3575];
         }

         // Opens the game's record store, creating it if missing; only the first enumerated record
         // is used.
         records = (store = RecordStore.openRecordStore(new StringBuffer().append("Miami Nights").append(0).toString(), true)).enumerateRecords(null, null, false);
         // Save path. Layout of the 3575 bytes: player stats from offset 2 (Hero.statCount bytes,
         // so they must end before 38), position ints at 38 and 42, money at 46, scene at 50,
         // gameTime at 51, 32 status bytes at 59, 16 flags at 91, 6 event flags at 107, 6 shown
         // flags at 119, 16 timer longs at 125, 35 cooldown shorts at 253, slot data at 323, 64
         // duration longs at 363, glyph widths at 900, text colour at 1068, 200 text characters at
         // 1072, the name at 1605 and character blocks from 1615.
         if (!probeOnly && save) {
            Hero player = players[0];

            for (int i = 0; i < Hero.statCount; ++i) {
               saveBuffer[2 + i] = (byte) player.stats[i];
            }

            writeInt(player.position[0], saveBuffer, 38);
            writeInt(player.position[1], saveBuffer, 42);
            // Stats above are cut to one byte each; money gets a full int of its own so values
            // such as 10000 survive.
            writeInt(player.stats[Hero.STAT_MONEY], saveBuffer, 46);
            saveBuffer[50] = (byte) selectedScene;
            writeLong(WorldScreen.gameTime, saveBuffer, 51);
            System.arraycopy(WorldScreen.statusBytes, 0, saveBuffer, 59, 32);
            System.arraycopy(WorldScreen.flags, 0, saveBuffer, 91, 16);
            System.arraycopy(Hero.eventFlags, 0, saveBuffer, 107, 6);

            for (int i = 0; i < 6; ++i) {
               saveBuffer[119 + i] = Hero.eventShown[i] ? (byte) 1 : (byte) 0;
            }

            for (int i = 0; i < 16; ++i) {
               writeLong(Hero.timers[i], saveBuffer, 125 + i * 8);
            }

            for (int i = 0; i < 35; ++i) {
               writeShort((short) Hero.cooldowns[i], saveBuffer, 253 + i * 2);
            }

            // player.slotData must fit in the 40 bytes before offset 363.
            System.arraycopy(player.slotData, 0, saveBuffer, 323, player.slotData.length);

            // Only durations that exist are written; later slots keep whatever saveBuffer already
            // held.
            for (int i = 0; i < 64; ++i) {
               if (i < WorldScreen.itemDurations.length) {
                  writeLong(WorldScreen.itemDurations[i], saveBuffer, 363 + i * 8);
               }
            }

            for (int i = 0; i < 168; ++i) {
               saveBuffer[900 + i] = (byte) Hero.glyphWidths[i];
            }

            writeInt(Hero.textColor, saveBuffer, 1068);

            for (int i = 0; i < 200; ++i) {
               if (Hero.textName != null && i < Hero.textName.length()) {
                  // Each character is cut to its low byte, so only 8-bit text survives; positions
                  // past the text are zero.
                  saveBuffer[1072 + i] = (byte) Hero.textName.charAt(i);
               } else {
                  saveBuffer[1072 + i] = 0;
               }
            }

            // The name is padded with -127 rather than zero; playerName must not be null here.
            for (int i = 0; i < 10; ++i) {
               if (i < playerName.length()) {
                  saveBuffer[1605 + i] = (byte) playerName.charAt(i);
               } else {
                  saveBuffer[1605 + i] = -127;
               }
            }

            // Other characters take 78 bytes each, at most 25 of them
            int savedCount = 0;

            // Only characters with a spawn point are saved. Each block starts with the
            // character's index in players, so gaps in the array survive a reload.
            for (int i = 1; i < players.length; ++i) {
               Hero other = players[i];
               // base counts saved blocks, not i, so blocks are packed: 25 blocks of 78 bytes end
               // at 1615 + 1950 = 3565, inside the record.
               int base = 1615 + savedCount * 78;
               if (other != null && other.spawnPoint != null) {
                  // A 26th character ends the save before anything reaches the store; the finally
                  // block still closes it.
                  if (savedCount >= 25) {
                     return false;
                  }

                  saveBuffer[base + 0] = (byte) i;
                  if (other.skillIds != null) {
                     System.arraycopy(other.skillIds, 0, saveBuffer, base + 1, Math.min(6, other.skillIds.length));
                  }

                  if (other.itemIds != null) {
                     System.arraycopy(other.itemIds, 0, saveBuffer, base + 7, Math.min(6, other.itemIds.length));
                  }

                  if (other.rewardIds != null) {
                     System.arraycopy(other.rewardIds, 0, saveBuffer, base + 13, Math.min(6, other.rewardIds.length));
                  }

                  for (int j = 0; j < 35; ++j) {
                     saveBuffer[base + 19 + j] = (byte) other.stats[j];
                     if (j == Hero.STAT_NAME) {
                        // The name stat is stored offset by -187 with byte wrap-around, so a
                        // reader has to add it back.
                        saveBuffer[base + 19 + j] -= 187;
                     }
                  }

                  System.arraycopy(other.state, 0, saveBuffer, base + 54, 21);

                  for (int j = 0; j < 3; ++j) {
                     saveBuffer[base + 75 + j] = other.spawnPoint[j];
                  }

                  ++savedCount;
               }
            }

            // Overwrites the first existing record so the store holds one save; the first save
            // adds it instead.
            if (records.hasNextElement()) {
               store.setRecord(records.nextRecordId(), saveBuffer, 0, saveBuffer.length);
               return true;
            }

            store.addRecord(saveBuffer, 0, saveBuffer.length);
            return true;
         }

         // Load and probe path. With no record, nextRecordId throws InvalidRecordIDException,
         // which resets the enumeration and reports no save.
         try {
            byte[] record;
            // A record shorter than the layout counts as no save.
            if ((record = store.getRecord(records.nextRecordId())).length < 3575) {
               return false;
            }

            System.arraycopy(record, 0, saveBuffer, 0, record.length);
            // A probe only needs to know a full record exists, though the bytes are still copied
            // into saveBuffer.
            if (probeOnly) {
               return true;
            }

            // A real load takes the scene from byte 50 and marks a full reload; the other fields
            // stay in saveBuffer.
            if (!keepState) {
               selectedScene = saveBuffer[50];
               WorldScreen.fullReload = true;
               return true;
            }

            result = true;
         } catch (InvalidRecordIDException e) {
            records.reset();
            return false;
         }
      } catch (Exception e) {
         // Any other failure, such as a store that cannot be opened, reports false.
         return false;
      } finally {
         // Runs on every path, the early returns included, so the enumeration and the store are
         // released each time.
         if (records != null) {
            records.destroy();
         }

         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
         }

         System.gc();
      }

      return result;
   }

   /**
    * Draws the two-option popup with Hero.statusText's text and handles its choice. The left key sets
    * substate 1 (arrow at x 7), the right key 0 (arrow at x 168). justShown resets it to 0 after
    * the canvas returns. States 22 and 25 use other labels, and fire does not clear the popup
    * there.
    */
   private static void drawConfirmPopup(Graphics graphics) {
      if (22 != state && 25 != state) {
         WorldScreen.drawSoftkeyBars(graphics, false, true);
      }

      if (state == 16) {
         graphics.setColor(0);
         graphics.fillRect(0, 189, 176, 16);
      }

      Hero.drawBox(graphics, 2, 34, 172, 66, 16777215, 0, 0);
      graphics.setColor(296700);
      graphics.fillRect(3, 35, 170, 13);
      graphics.setColor(16777215);
      if (justShown) {
         substate = 0;
      }

      // The left button is drawn dark when substate is 1 and the right one when it is 0; the other
      // stays white.
      if (substate == 1) {
         graphics.setColor(296700);
      }

      graphics.fillRect(3, 84, 85, 15);
      if (substate == 0) {
         graphics.setColor(296700);
      } else {
         graphics.setColor(16777215);
      }

      graphics.fillRect(89, 84, 84, 15);
      graphics.setColor(0);
      graphics.fillRect(2, 48, 172, 1);
      int titleId = 312;
      int leftId = 123;
      int rightId = 122;
      if (22 == state || 25 == state) {
         titleId = 31;
         leftId = 15;
         rightId = 16;
      }

      textFont.drawText(graphics, GloftMMN.getString(titleId), 88, 35, 17, 0);
      if (Hero.statusText != null) {
         String text;
         // Wrapped text longer than 20 characters starts at y 52 instead of 58, leaving room below
         // it.
         if ((text = Hero.wrapText(Hero.statusText, 158)).length() > 20) {
            textFont.drawText(graphics, text, 88, 52, 17, 1);
         } else {
            textFont.drawText(graphics, text, 88, 58, 17, 1);
         }
      }

      textFont.drawText(graphics, GloftMMN.getString(leftId), 12, 85, 20, 1);
      textFont.drawText(graphics, GloftMMN.getString(rightId), 164, 85, 24, 1);
      int arrowX = 7;
      if (substate == 0) {
         arrowX = 168;
      }

      // The arrow shows on 8 of every 12 frames.
      if (frameNumber % 12L < 8L) {
         hudActors[7].sprite.drawAllParts(graphics, 39, 0, arrowX, 81, 0, 0, 0);
      }

      // Left and right act on release (negative keyState), so one press changes the choice once.
      if (keyState[3] < 0) {
         substate = 1;
      }

      if (keyState[4] < 0) {
         substate = 0;
      }

      if (selectPressed && 22 != state && 25 != state) {
         Hero.statusText = null;
      }

   }

   /**
    * Runs one frame of the current state on backBuffer. State changes made here show from the next
    * frame; inside state 8 a requested nextMode is applied at the end of this same frame.
    */
   private void updateAndDraw() {
      backBuffer.translate(0, 0);
      switch (state) {
      // State 0 only hands over to the loading state 4.
      case 0:
         state = 4;
         return;
      // Either soft key sets GloftMMN.soundEnabled and moves on to the title.
      case 3:
         backBuffer.setColor(0);
         backBuffer.fillRect(0, 0, 176, 204);
         textFont.drawText(backBuffer, GloftMMN.getString(0), 88, 102, 3, 0);
         textFont.drawText(backBuffer, GloftMMN.getString(15), 1, 203, 36, 0);
         textFont.drawText(backBuffer, GloftMMN.getString(16), 174, 203, 40, 0);
         if (keyState[14] < 0) {
            GloftMMN.soundEnabled = false;
            state = 5;
         }

         if (keyState[13] < 0) {
            GloftMMN.soundEnabled = true;
            state = 5;
            return;
         }
         break;
      // Resource loading, one step per frame for substate 0 to 5. The progress text (substate*20
      // %) and bar are drawn only when inMenu is false, which is the case when play returns here
      // through mode 82; the first start shows the image from entry 0 instead.
      case 4:
         if (!inMenu) {
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 118, 176, 86);
            if (substate <= 2) {
               textFont.drawText(backBuffer, GloftMMN.getString(346), 88, 102, 17, 0);
            }

            textFont.drawText(backBuffer, new StringBuffer().append("").append(substate * 20).append(" %").toString(), 88, 118, 17, 0);
            backBuffer.setColor(16711680);
            backBuffer.fillRect(0, 194, 213 * substate / 5, 2);
         }

         switch (substate) {
         case 0: {
            // Drops the game objects so the load starts from nothing; the font is dropped only
            // when inMenu is set.
            players = null;
            sprites = null;
            actors = null;
            frameSprites = null;
            iconSprites = null;
            if (inMenu) {
               textFont = null;
            }

            overlayActors = null;
            Hero.listLimit = 10;
            sprites = new SpriteSheet[2];
            actors = null;
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 176, 204);
            GloftMMN.openResource("/0");
            byte[] data;
            titleImage = Image.createImage(data = GloftMMN.readEntry(0), 0, data.length);
            if (inMenu && !imageLoaded) {
               backBuffer.drawImage(titleImage, 88, 102, 3);
            }
            break;
         }
         case 1:
            overlayImage = null;
            frameCounter = 0;

            for (int i = 0; i < counters.length; ++i) {
               counters[i] = 0;
            }
            break;
         case 2: {
            byte[] titleData;
            // The image from entry 0 shown in step 0 is replaced by entry 1, which the title and
            // menu screens draw.
            titleImage = Image.createImage(titleData = GloftMMN.readEntry(1), 0, titleData.length);
            byte[] overlayData;
            overlayImage = Image.createImage(overlayData = GloftMMN.readEntry(2), 0, overlayData.length);
            break;
         }
         case 3:
            WorldScreen.loadActors(true);
            break;
         case 4:
            if (inMenu) {
               WorldScreen.initTextTable();
            }

            Overlay.init(GloftMMN.instance, GloftMMN.display, 176, 204);
            GloftMMN.loadStringTable("/2", 7);
            GloftMMN.closeStream();
            Hero.animFrames = new byte[2];

            try {
               // Holds this step for four seconds, blocking the frame loop with the loading screen
               // up.
               Thread.sleep(4000L);
            } catch (Exception e) {
            }
            break;
         // Last step: with inMenu the sound prompt follows, state 3 with substate -1+1 = 0;
         // otherwise the menu follows, state 6 with -2+1 = -1, which makes it build its rows.
         case 5:
            GloftMMN.initLoad();
            Hero.lineHeight = textFont.lineSpacing + (textFont.heights[0] & 255);
            Hero.textBlockHeight = Hero.lineHeight;
            substate = -1;
            state = 3;
            if (!inMenu) {
               state = 6;
               substate = -2;
            }
            break;
         default:
            break;
         }

         ++substate;
         return;
      // Title: the title track starts once on entry, the prompt blinks with a one-pixel shadow,
      // and a fire release opens the menu with substate -1 so it builds itself.
      case 5:
         if (substate == 0) {
            GloftMMN.playTrack(4);
            substate = 1;
         }

         backBuffer.drawImage(titleImage, 88, 102, 3);
         if (frameNumber % 4L < 2L) {
            textFont.drawText(backBuffer, GloftMMN.getString(1), 89, 159, 3, 1);
            textFont.drawText(backBuffer, GloftMMN.getString(1), 88, 158, 3, 0);
         }

         if (keyState[5] < 0) {
            substate = -1;
            state = 6;
            return;
         }
         break;
      // Main menu. needsRedraw or substate -1 rebuilds the rows; while Hero.statusText is set, the
      // popup takes the frame instead.
      case 6:
         if (needsRedraw) {
            substate = -1;
         }

         if (needsRedraw) {
            backBuffer.drawImage(titleImage, 88, 102, 3);
            drawMenu(backBuffer, false, true);
         }

         if (Hero.statusText != null) {
            drawConfirmPopup(backBuffer);
            // Fire on the right option (0) closes the popup and rebuilds the menu; the left option
            // (1) moves to the quit popup of state 22.
            if (keyState[5] < 0) {
               if (substate == 0) {
                  Hero.statusText = null;
                  substate = -1;
                  return;
               }

               if (substate == 1) {
                  state = 22;
               }
            }

            return;
         }

         // Rebuild: probes the store for a save, sizes the menu as 5 rows plus one for a save and
         // one while the overlay is visible, then fills the rows in entry order.
         if (substate == -1) {
            backBuffer.drawImage(titleImage, 88, 102, 3);
            if (saveBuffer == null) {
               hasSave = saveLoadGame(false, true, true);
            } else {
               hasSave = saveLoadGame(false, true, false);
            }

            substate = 5;
            if (hasSave) {
               ++substate;
            }

            if (Overlay.isVisible()) {
               ++substate;
            }

            setupMenu(substate, 0, false);
            int row = 0;

            for (int entry = 3; entry <= 11; ++entry) {
               // Entries 3 and 8 to 11 always show; 4 only with a save, 5 only while the overlay
               // is visible. Entry 8 uses string 12 while soundEnabled is off.
               if (hasSave && entry == 4 || entry >= 8 || entry == 3 || entry == 5 && Overlay.isVisible()) {
                  if (entry == 8 && !GloftMMN.soundEnabled) {
                     menuIds[row] = 12;
                  } else {
                     menuIds[row] = entry;
                  }

                  ++row;
               }
            }

            menuState[2] = 13;
            menuState[3] = 14;
            menuState[5] = -1;
            substate = 0;
            if (GloftMMN.soundEnabled) {
               GloftMMN.playTrack(4);
            }
         }

         handleMenuInput(false);
         drawMenu(backBuffer, false, true);
         if (keyState[5] < 0 || keyState[14] < 0) {
            // Map the visible row back to the full list of entries
            int choice = menuState[0];
            // Example: with no save and no overlay, visible row 1 becomes 2, then 3, the soundEnabled
            // toggle.
            if (!hasSave && choice > 0) {
               ++choice;
            }

            if (!Overlay.isVisible() && choice > 1) {
               ++choice;
            }

            // By full index: 0 goes to state 7 without fullReload, which ends in the character
            // editor, and asks first in state 25 when a save exists; 1 loads the save; 2 opens the
            // overlay; 3 toggles sound; 4 opens the text pages of state 21; 5 the scrolling pages
            // of state 20; 6 the quit popup.
            switch (choice) {
            case 0:
               if (hasSave) {
                  Hero.setStatusText(GloftMMN.getString(33), (byte) 40);
                  state = 25;
                  break;
               }

               state = 7;
               substate = -1;
               break;
            case 1:
               WorldScreen.fullReload = true;
               state = 7;
               substate = -1;
               break;
            case 2:
               Overlay.showText("Loading...", 0);
               state = 23;
               GloftMMN.stopTrack();
               break;
            case 3: {
               GloftMMN.soundEnabled = !GloftMMN.soundEnabled;
               // The sound row sits at full index 3, moved up one for each missing optional row.
               int soundRow = 3;
               if (!hasSave) {
                  --soundRow;
               }

               if (!Overlay.isVisible()) {
                  --soundRow;
               }

               if (GloftMMN.soundEnabled) {
                  GloftMMN.playTrack(4);
                  menuIds[soundRow] = 8;
                  break;
               }

               menuIds[soundRow] = 12;
               GloftMMN.soundOff();
               break;
            }
            case 4:
               state = 21;
               substate = -1;
               GloftMMN.stopTrack();
               break;
            case 5:
               state = 20;
               substate = -1;
               GloftMMN.stopTrack();
               break;
            case 6:
               Hero.setStatusText(GloftMMN.getString(33), (byte) 40);
               state = 22;
               break;
            default:
               break;
            }
         }

         // The label at the bottom right alternates its style every two frames.
         textFont.drawText(backBuffer, GloftMMN.getString(14), 163, 185, 24, frameNumber % 4L < 2L ? 0 : 1);
         return;
      // Loads the game data one step per frame, substate -1 to 8. Exceptions from any step are
      // swallowed and the step count still advances; loadKind 1 marks this load until step 8.
      case 7:
         if (needsRedraw) {
            backBuffer.setClip(0, 0, 176, 204);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 176, 204);
         }

         try {
            backBuffer.setClip(0, 0, 176, 204);
            if (substate == 0) {
               GloftMMN.stopTrack();
               GloftMMN.loadStringTable("/2", 0);
               loadKind = 1;
               backBuffer.setClip(0, 0, 176, 408);
               backBuffer.setColor(0);
               backBuffer.fillRect(0, 0, 176, 408);
            }

            if (substate == 2) {
               WorldScreen.tileImageWidth = 0;
               actors = new Actor[28];
               overlayActors = new Actor[1];
               players = new Hero[28];
            }

            if (substate == 3) {
               GloftMMN.random = new Random(System.currentTimeMillis());
            }

            if (substate == 4) {
               WorldScreen.tileImageWidth = 208;
               WorldScreen.tileImageHeight = 208;
            }

            if (substate == 5) {
               Hero.loadStatTable();
               WorldScreen.loadBehaviors();
               WorldScreen.loadStates();
               WorldScreen.loadEntries();
               Hero.loadRules();
               Hero.loadTables();
            }

            if (substate == 6) {
               frameData = new byte[2][];
               frameCounts = new byte[2][];

               // Loads resources 7 and 9 as sprites 0 and 1 with 8 and 10 as their frame tables.
               // frameCounts counts the frames of each of four parts; negative entries are skipped
               // and every other entry must be below 4.
               for (int resourceId = 7; resourceId <= 9; resourceId += 2) {
                  int index = (resourceId - 7) / 2;
                  loadSprite(resourceId + 0, sprites, index, false, false, -1, false);
                  frameData[index] = GloftMMN.readEntry(resourceId + 1);
                  frameCounts[index] = new byte[4];

                  for (int i = 0; i < frameData[index].length; ++i) {
                     byte part;
                     if ((part = frameData[index][i]) >= 0) {
                        frameCounts[index][part]++;
                     }
                  }
               }

               GloftMMN.closeStream();
               Hero.loadFrameSprites(false);
               players[0] = new Hero(9, 0, 0, false, false);
               GloftMMN.closeStream();
            }

            if (substate == 7) {
               WorldScreen.loadStage(false);
               WorldScreen.flags = new byte[16];
               WorldScreen.statusBytes = GloftMMN.readEntry(5);
               GloftMMN.closeStream();
            }

            // Last step: a full reload reads the saved record and enters play through mode 20;
            // otherwise the editor starts, its substate -2 becoming the setup value -1 after the
            // increment below.
            if (substate == 8) {
               loadKind = 0;
               WorldScreen.loadRecords();
               WorldScreen.loadActors(true);
               if (WorldScreen.fullReload) {
                  state = 8;
                  saveLoadGame(false, false, false);
                  mode = 20;
                  sequenceTick = 0;
                  nextMode = -1;
               } else {
                  state = 17;
                  substate = -2;
               }
            }
         } catch (Exception e) {
         }

         // Progress reads 3 % until substate 1, then counts out of 32 steps on a reload and out of
         // 7 otherwise, e.g. substate 7 shows 21 % on a reload and 100 % without one.
         if (substate > -2) {
            backBuffer.setClip(0, 0, 176, 204);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 176, 204);
            textFont.drawText(backBuffer, GloftMMN.getString(substate == -1 ? 40 : 346), 87, 92, 17, 0);
            backBuffer.setColor(16711680);
            if (substate <= 0) {
               textFont.drawText(backBuffer, "3 %", 88, 104, 17, 0);
               backBuffer.fillRect(0, 194, 2, 2);
            } else if (WorldScreen.fullReload) {
               textFont.drawText(backBuffer, new StringBuffer().append("").append(100 * substate / 32).append(" %").toString(), 88, 104, 17, 0);
               backBuffer.fillRect(0, 194, 213 * substate / 32, 2);
            } else {
               textFont.drawText(backBuffer, new StringBuffer().append("").append(100 * substate / 7).append(" %").toString(), 88, 104, 17, 0);
               backBuffer.fillRect(0, 194, 213 * substate / 7, 2);
            }
         }

         ++substate;
         return;
      // Play: per-mode input and logic first, then the world is redrawn when the mode needs it,
      // then per-mode drawing, the HUD and the switch to nextMode.
      case 8: {
         Actor heroActor = actors[0];
         Hero player = players[0];
         // A stored action (counters[0] is an actor) is replayed on the first frame the world is
         // ready: actions are collected for that actor, the stored choice starts, and counters[0]
         // returns to -1 so it runs once.
         if (!WorldScreen.initialized && (mode == 0 || mode == 19)) {
            if (counters[0] >= 0) {
               WorldScreen.hoverActor = counters[0];
               WorldScreen.collectActions(WorldScreen.hoverActor);
               menuChoice = (byte) counters[1];
               WorldScreen.placePlayerAtTarget(true);
               WorldScreen.startAction(WorldScreen.availableItems[menuChoice], true);
               mode = nextMode;
               nextMode = -1;
               counters[0] = -1;
               WorldScreen.drawSoftkeyBars(backBuffer, true, true);
            }

            if (counters[4] > 0) {
               actors[0].setAnim(counters[4]);
            }
         }

         // Game time runs only in modes 0 and 5, while counters[3] is 0. clockSpeed is a
         // percentage: 100 is real time and 6000 runs 60 times faster, e.g. a 50 ms frame adds
         // 3000 ms. Mode 5 never runs past endTime.
         if ((mode == 0 || mode == 5) && counters[3] == 0) {
            WorldScreen.gameTime += elapsedMillis * WorldScreen.clockSpeed / 100L;
            if (mode == 5 && WorldScreen.gameTime > WorldScreen.endTime) {
               WorldScreen.gameTime = WorldScreen.endTime;
            }

            player.checkCooldowns();
            Hero.updateTimers(false);
         }

         switch (mode) {
         case 0:
            // Keypad 0 (index 6): while an actor is locked, releasing it sets every event flag,
            // status byte 0 to 26 and money to 10000; otherwise holding it runs the clock at 6000.
            if (WorldScreen.lockedActor != -1) {
               if (keyState[6] < 0) {
                  for (int i = 0; i < Hero.eventFlags.length; ++i) {
                     Hero.eventFlags[i] = 1;
                  }

                  Hero.addMessage("{DEBUG} ALL SCENES ACCESIBLE AND SCENARIO 26 AND MONEY");
                  WorldScreen.statusBytes[0] = 26;
                  players[0].stats[Hero.STAT_MONEY] = 10000;
                  players[0].stats[20] = 1;
               }
            } else if (keyState[6] > 0) {
               WorldScreen.clockSpeed = 6000L;
            } else {
               WorldScreen.clockSpeed = 100L;
            }

            // Movement, only while no animation is forced. Diagonal combinations and keypad 1, 3,
            // 7 and 9 move along one world axis by 721; a single direction moves on both axes by
            // 512 or 768. The last argument is the facing; up and down keep the actor's current
            // mirror.
            if (counters[4] <= 0) {
               Hero.lastMoveTime += elapsedMillis;
               boolean left = keyState[3] > 0;
               boolean right = keyState[4] > 0;
               boolean up = keyState[1] > 0;
               boolean down = keyState[2] > 0;
               if (up && right || keyState[8] > 0) {
                  player.moveBy(0, -721, 3, 0);
               } else if (up && left || keyState[7] > 0) {
                  player.moveBy(-721, 0, 3, 1);
               } else if (down && right || keyState[10] > 0) {
                  player.moveBy(721, 0, 2, 0);
               } else if (down && left || keyState[9] > 0) {
                  player.moveBy(0, 721, 2, 1);
               } else if (right) {
                  player.moveBy(512, -512, 2, 0);
               } else if (left) {
                  player.moveBy(-512, 512, 2, 1);
               } else if (up) {
                  player.moveBy(-768, -768, 3, heroActor.mirror);
               } else if (down) {
                  player.moveBy(768, 768, 2, heroActor.mirror);
               }
            }

            // needsInit makes checkInbox run once on the next mode 0 frame, at the start and after
            // every select.
            if (needsInit) {
               Hero.checkInbox();
               needsInit = false;
            }

            // Select acts on the first target found: a selected character starts a talk,
            // remembering its facing if none is stored; a hover actor opens the action menu; a
            // locked actor leads to scenes.
            if (selectPressed) {
               slotIndex = 0;
               needsInit = true;
               if (WorldScreen.selectedActor >= 0) {
                  Hero target;
                  if ((target = players[WorldScreen.selectedActor]).state[Hero.STATE_LAST_FACING] == -1) {
                     target.state[Hero.STATE_LAST_FACING] = (byte) actors[target.state[Hero.STATE_ACTOR_SLOT]].mirror;
                  }

                  Hero.updateDialog(WorldScreen.selectedActor);
                  if (!Hero.eventHandled) {
                     WorldScreen.talkToHero(backBuffer, true);
                  }
               } else if (WorldScreen.hoverActor >= 0) {
                  WorldScreen.openActionMenu(backBuffer, 3);
               } else if (WorldScreen.lockedActor >= 0) {
                  // Status byte 1 below 3 blocks scenes with message 353 + value - 1, e.g. value 2
                  // shows string 354.
                  if (WorldScreen.statusBytes[1] < 3) {
                     Hero.addMessage(GloftMMN.getString(353 + WorldScreen.statusBytes[1] - 1));
                     break;
                  }

                  short sceneId;
                  // A scene id of 0 or more builds a menu of that scene, string 185 and back,
                  // whose confirm leads to mode 21; -2 does nothing; any other negative id opens
                  // scene select (state 15).
                  if ((sceneId = WorldScreen.actorData[WorldScreen.lockedActor][4]) >= 0) {
                     setupMenu(2, 0, true);
                     menuIds[0] = 71 + sceneId;
                     menuIds[1] = 185;
                  } else if (sceneId != -2) {
                     substate = -1;
                     state = 15;
                     break;
                  }

                  if (sceneId >= 0) {
                     substate = 0;
                     menuState[2] = 186;
                     menuState[5] = 21;
                     nextMode = 22;
                  }
               }
            }

            // Play continues while the left soft key is not released and either bit 256 of
            // textColor is clear or less than 2000 ms of game time have passed since textStart; a
            // fire press also keeps play. Otherwise the info pages open (state 16, mode 24) and
            // the bit is cleared.
            if (keyState[13] >= 0 && ((Hero.textColor & 256) != 256 || WorldScreen.gameTime - Hero.textStart < 2000L) || selectPressed) {
               // The right soft key opens the pause menu; a needsRedraw frame, such as the first
               // after showNotify, does too, with substate -2 so back is preselected.
               if (keyState[14] < 0 || needsRedraw) {
                  mode = 32;
                  if (needsRedraw) {
                     substate = -2;
                  } else {
                     substate = -1;
                  }
               }

               // Idle animation: after 6000 ms without movement the hero returns to animation 0
               // once the current one ends; otherwise the animation keeps its odd or even parity,
               // offset by 4 while runOffset is set.
               if (Hero.lastMoveTime > 0L) {
                  boolean runAnim = Hero.runOffset != 0;
                  int animOffset = 0;
                  if (runAnim) {
                     animOffset = 4;
                  }

                  if (!runAnim && Hero.lastMoveTime >= 6000L) {
                     if (heroActor.isDone()) {
                        heroActor.setAnim(0);
                     }
                  } else if ((heroActor.anim & 1) == 1) {
                     heroActor.setAnim(1 + animOffset);
                  } else {
                     heroActor.setAnim(0 + animOffset);
                  }
               }

               // Exits are checked only when no mode change is pending; hover is updated only if
               // no exit was taken.
               if (nextMode == -1 && !WorldScreen.checkExit(player.position[0], player.position[1])) {
                  WorldScreen.updateHover(player.position[0], player.position[1]);
               }

               // Queued messages switch to message mode 17, but not on the first frame of the
               // mode.
               if (frameCounter > 0 && !WorldScreen.initialized && Hero.messageQueue.size() > 0) {
                  nextMode = 17;
               }
               break;
            }

            GloftMMN.playTrack(3);
            state = 16;
            mode = 24;
            Hero.textColor &= ~256;
            frameCounter = 0;
            break;
         // Uses the chosen item. Its price comes from applyEffects on the item table; above the
         // player's money, message 202 is shown and play resumes.
         case 2: {
            if (frameCounter == 0) {
               WorldScreen.drawSoftkeyBars(backBuffer, false, true);
            }

            int code = WorldScreen.recordField(WorldScreen.availableItems[menuChoice], 5);
            int offset = WorldScreen.itemOffsets[WorldScreen.itemField(code, -1)];
            int price;
            if ((price = WorldScreen.applyEffects(players[0], WorldScreen.itemTable, offset + 5, false, true)) > player.stats[Hero.STAT_MONEY]) {
               Hero.addMessage(GloftMMN.getString(202));
               nextMode = 0;
               break;
            }

            int item;
            int itemCode;
            int durationIndex = WorldScreen.itemField(itemCode = WorldScreen.recordField(item = WorldScreen.availableItems[menuChoice], 5), -1);
            int minutes = WorldScreen.itemField(itemCode, 3);
            long startedAt;
            // readyAt is the start time plus minutes*60*1000/60 ms, that is minutes*1000 ms of
            // game time; e.g. 5 minutes started at 20000 is ready at 25000. startedAt 0 means
            // never started. Before readyAt, unless status byte 1 is 2, the action starts with
            // false.
            long readyAt = (startedAt = WorldScreen.itemDurations[durationIndex]) + minutes * 60L * 1000L / 60L;
            if (startedAt != 0L && WorldScreen.gameTime < readyAt && WorldScreen.statusBytes[1] != 2) {
               WorldScreen.startAction(item, false);
               break;
            }

            WorldScreen.startAction(item, true);
            break;
         }
         // List menus: 3 and 4 are first levels, 16 a deeper one. The world and bars are drawn on
         // the first frame only and the menu itself in the second switch below; zeroing
         // lastMoveTime restarts the idle timer.
         case 3:
         case 4:
         case 16:
            if (mode == 16) {
               handleListInput(false);
            } else {
               handleListInput(true);
            }

            if (frameCounter == 0) {
               WorldScreen.drawView(backBuffer);
               WorldScreen.drawSoftkeyBars(backBuffer, false, true);
            }

            Hero.lastMoveTime = 0L;
            break;
         case 5:
            if (frameCounter == 0) {
               WorldScreen.drawSoftkeyBars(backBuffer, false, true);
            }

            WorldScreen.updateAction();
            break;
         // Walk step of an interaction: record is the graph record for pathAction and pathFrame,
         // whose bytes 5 to 8 give the hero animation, target animation, wait ticks and a flag.
         // When the walk and the actor's move are both done the hero starts that animation and
         // mode 12 follows; a positive flag also raises priority 51 and plays track 0.
         case 11: {
            int record = Hero.skipNodes(WorldScreen.pathAction, WorldScreen.pathFrame);
            byte recordFlag = Hero.graphData[record + 8];
            if (WorldScreen.moveDone && WorldScreen.actorMoved) {
               WorldScreen.targetAnim = Hero.graphData[record + 6] & 255;
               WorldScreen.waitTicks = Hero.graphData[record + 7] & 255;
               heroActor.anim = -1;
               heroActor.setAnim(Hero.graphData[record + 5] & 255);
               WorldScreen.moveDone = false;
               WorldScreen.actorMoved = false;
               WorldScreen.updateInteraction();
               if (recordFlag > 0) {
                  Hero.currentPriority = -1;
                  Hero.setPriority(true, 51);
                  GloftMMN.playTrack(0);
               }

               nextMode = 12;
               break;
            }

            WorldScreen.updateInteraction();
            break;
         }
         // When the second move is done priority 51 drops and, if recent lines exist, the first
         // one becomes the pending text wrapped to 151 pixels. talkCount counts consecutive
         // repeats of the same line and restarts when the line or the talker changes. A leading
         // '#' or '~' sets alignment 1 or 2. Without recent lines mode 14 follows directly.
         case 12:
            if (WorldScreen.moveDone && WorldScreen.actorMoved) {
               Hero.setPriority(false, 51);
               nextMode = 14;
               if (Hero.recentCount > 0) {
                  short lineId;
                  if ((lineId = Hero.recentIds[0]) == Hero.lastTalker) {
                     ++Hero.talkCount;
                  } else {
                     Hero.lastTalker = lineId;
                     Hero.talkCount = 0;
                  }

                  Hero.skipNodes(WorldScreen.pathAction, WorldScreen.pathFrame);
                  if (Hero.talkerIndex != WorldScreen.selectedActor) {
                     Hero.talkCount = 0;
                  }

                  Hero.pendingText = null;
                  Hero.lastTalker = lineId;
                  Hero.pendingText = Hero.wrapText(GloftMMN.getString(lineId), 151);
                  Hero.textAlign = 0;
                  if (Hero.pendingText.charAt(0) == '#') {
                     Hero.textAlign = 1;
                  }

                  if (Hero.pendingText.charAt(0) == '~') {
                     Hero.textAlign = 2;
                  }

                  nextMode = 13;
               }
               break;
            }

            WorldScreen.updateInteraction();
            break;
         // Waits for fire; with more than one queued message the second one becomes the text and
         // the queue is emptied, so the dialog ends after it.
         case 13:
            if (selectPressed) {
               if (Hero.messageQueue.size() > 1) {
                  Hero.pendingText = (String) Hero.messageQueue.elementAt(1);
                  Hero.messageQueue.removeAllElements();
                  break;
               }

               nextMode = 14;
               Hero.pendingText = null;
            }
            break;
         // Applies the dialog record's effects from byte 10 to the player, adds byte 8 to the
         // partner's STAT_CAREFUL and keeps it in lastTalkEffect, then moves to the stat changes
         // of mode 7 with menuChoice on the last of menuCount rows.
         case 14: {
            Hero.effectHero = null;
            Hero target = players[WorldScreen.selectedActor];
            int record = Hero.skipNodes(WorldScreen.pathAction, WorldScreen.pathFrame);
            WorldScreen.applyEffects(player, Hero.graphData, record + 10, false, false);
            lastTalkEffect = Hero.graphData[record + 8];
            target.addStat(Hero.STAT_CAREFUL, lastTalkEffect);
            menuChoice = (byte) (menuCount - 1);
            nextMode = 7;
            break;
         }
         // Ends a talk. At depth 0 play resumes and the partner's state is restored; otherwise
         // events are checked: queued messages go to mode 17, a handled event resumes play and
         // clears the selection, and otherwise the action menu reopens at level 4.
         case 15: {
            Hero target = players[WorldScreen.selectedActor];
            Hero.talkerIndex = WorldScreen.selectedActor;
            heroActor.setAnim(0);
            WorldScreen.popMessage();
            Hero.effectHero = null;
            hudActors[18].anim = -1;
            target.busy = false;
            if (slotIndex <= 0) {
               slotIndex = 0;
               nextMode = 0;
               needsRedraw = true;
               target.restoreState();
               break;
            }

            Hero.checkEvents(target);
            slotIndex = 0;
            if (Hero.messageQueue.size() > 0) {
               nextMode = 17;
               break;
            }

            if (Hero.eventHandled) {
               target.restoreState();
               nextMode = 0;
               needsRedraw = true;
               WorldScreen.selectedActor = -1;
               Hero.eventHandled = false;
               break;
            }

            WorldScreen.openActionMenu(backBuffer, 4);
            break;
         }
         // Input during the first 4 frames of a message is remembered as substate 255, so the
         // press still advances it once the delay is over. Removing the last message while status
         // byte 0 is 40 sets it to 41. loadKind 1 continues in mode 5.
         case 17: {
            int size = Hero.messageQueue.size();
            if (frameCounter < 4 && size > 0) {
               if (selectPressed) {
                  substate = 255;
               }
               break;
            }

            if (size > 0 && !selectPressed && substate != 255) {
               break;
            }

            substate = 0;
            Hero.pendingText = null;
            if (size > 0) {
               Hero.messageQueue.removeElementAt(0);
               Hero.needsRedraw = true;
               if (WorldScreen.statusBytes[0] == 40 && Hero.messageQueue.size() == 0) {
                  WorldScreen.statusBytes[0] = 41;
                  WorldScreen.statusBytes[6] = 3;
               }
            }

            if (loadKind == 1) {
               nextMode = 5;
               break;
            }

            nextMode = 0;
            Hero.updateScene(backBuffer);
            if (nextMode == 0) {
               WorldScreen.drawSoftkeyBars(backBuffer, false, true);
            }
            break;
         }
         // Plain menu whose confirm takes its mode from menuState[5], e.g. 21 for the scene menu
         // built in mode 0.
         case 22:
            handleMenuInput(true);
            if (nextMode >= 0) {
               WorldScreen.drawSoftkeyBars(backBuffer, false, true);
            }
            break;
         // Pause menu with five entries and back; substate below 0 rebuilds it, and -2 selects
         // back. Entry 2 toggles soundEnabled and its label. Entry 1 opens saving (mode 35). Entry 0
         // opens scene select only while statusBytes[31] is 0. Entries 3 and 4 open the quit popup
         // with inMenu true or false. Back resumes play.
         case 32: {
            if (substate < 0) {
               setupMenu(5, 0, true);
               if (substate == -2) {
                  menuState[0] = menuState[1] - 1;
               }

               menuState[2] = 293;
               menuState[5] = 0;
               menuIds[0] = 185;
               menuIds[1] = 295;
               if (GloftMMN.soundEnabled) {
                  menuIds[2] = 331;
               } else {
                  menuIds[2] = 342;
               }

               menuIds[3] = 297;
               menuIds[4] = 298;
               substate = 0;
               WorldScreen.drawSoftkeyBars(backBuffer, false, true);
            }

            handleMenuInput(false);
            // A needsRedraw frame rebuilds the menu next frame with back selected.
            if (needsRedraw) {
               substate = -2;
               break;
            }

            // Only a fire press or a right soft key release acts on the chosen row.
            if (!selectPressed && keyState[14] >= 0) {
               break;
            }

            int choice;
            if ((choice = menuState[0]) == 2) {
               GloftMMN.soundEnabled = !GloftMMN.soundEnabled;
               GloftMMN.playTrack(3);
               if (GloftMMN.soundEnabled) {
                  menuIds[2] = 331;
                  break;
               }

               menuIds[2] = 342;
               break;
            }

            if (choice == 1) {
               nextMode = 35;
               break;
            }

            if (choice == 0) {
               if (WorldScreen.statusBytes[31] == 0) {
                  substate = -1;
                  state = 15;
               }
               break;
            }

            if (choice == 3) {
               inMenu = true;
               nextMode = 74;
               break;
            }

            if (choice == 4) {
               inMenu = false;
               nextMode = 74;
               break;
            }

            needsRedraw = true;
            WorldScreen.priceDirty = true;
            mode = 0;
            Hero.prevValue = -1;
            WorldScreen.drawSoftkeyBars(backBuffer, true, true);
            break;
         }
         // Save confirmation: the right option (0) returns to the pause menu, the left (1) shows
         // the saving text and sets pendingTransition 1, so run() saves after this frame is on
         // screen and then sets mode 0. The early return skips the end-of-frame code.
         case 35:
            WorldScreen.drawSoftkeyBars(backBuffer, false, true);
            if (frameCounter == 0) {
               needsRedraw = true;
               Hero.setStatusText(GloftMMN.getString(313), (byte) -56);
            }

            if (substate < 2) {
               drawConfirmPopup(backBuffer);
               if (selectPressed) {
                  if (substate == 0) {
                     substate = 0;
                     nextMode = 32;
                     needsRedraw = true;
                  } else if (substate == 1) {
                     substate = 2;
                     frameCounter = 0;
                  }
               }
            }

            if (substate >= 2) {
               backBuffer.setClip(0, 0, 176, 204);
               backBuffer.setColor(0);
               backBuffer.fillRect(0, 101, 176, SpriteSheet.totalHeight + 5);
               textFont.drawText(backBuffer, GloftMMN.getString(316), 88, 102, 17, 0);
               pendingTransition = 1;
               return;
            }
            break;
         default:
            break;
         }

         // A mode may have left state 8, e.g. for 15 or 16; the rest of the frame belongs to play.
         if (state != 8) {
            return;
         }

         // The camera follows the player except while loading (20), during talk modes 11 to 16 and
         // while stat changes show (7).
         if (mode != 20 && (mode < 11 || mode > 16) && mode != 7) {
            updateCamera(player);
         }

         // World redraw rule: the overlay modes 20, 8, 75, and 35 without needsRedraw, never
         // redraw it; list modes 3, 4, 15 and 16 draw it themselves; modes 7, 13, 17, 32, 34, 73,
         // 74 and 81 redraw it on their first frame only; all other modes every frame.
         boolean firstFrame = frameCounter == 0;
         boolean redrawWorld = false;
         boolean overlayMode;
         if (!(overlayMode = mode == 35 && !needsRedraw || mode == 20 || mode == 8 || mode == 75) && mode != 15
               && mode != 3 && mode != 4 && mode != 16 && (firstFrame || mode != 7 && mode != 13 && mode != 17
               && mode != 34 && mode != 32 && mode != 73 && mode != 74 && mode != 81)) {
            redrawWorld = true;
         }

         if (mode == 17 && nextMode == 17) {
            redrawWorld = true;
         }

         // needsRedraw first blanks the screen; the bars are drawn only from the third frame of a
         // mode on.
         if (redrawWorld || needsRedraw && !overlayMode) {
            if (needsRedraw) {
               backBuffer.setColor(0);
               backBuffer.fillRect(0, 0, 176, 204);
            }

            WorldScreen.updateHeroes();
            if (mode == 17) {
               Hero.needsRedraw = true;
            }

            WorldScreen.drawView(backBuffer);
            if (frameCounter >= 2) {
               WorldScreen.drawSoftkeyBars(backBuffer, false, true);
            }

            WorldScreen.refreshHeroes();
         }

         switch (mode) {
         case 0:
            if (WorldScreen.lockedActor >= 0) {
               WorldScreen.drawCursor(backBuffer, null, false, true, false, null);
            }
            break;
         case 3:
         case 4:
            if (nextMode < 0) {
               drawMenu(backBuffer, mode != 3, false);
            }
            break;
         // Mode 6 stays until frameCounter passes 10, then stat changes (mode 7) follow.
         case 6:
            if (frameCounter > 10) {
               Hero.prevValue = -1;
               nextMode = 7;
            }
            break;
         case 7:
            WorldScreen.drawStatChanges(backBuffer);
            break;
         case 16:
            if (nextMode < 0) {
               drawMenu(backBuffer, false, false);
            }
            break;
         // Scene menu from mode 0: back resumes play, the second-last row (string 185) opens scene
         // select, and the scene row starts the scene only when its event flag is set; otherwise
         // string 203 + scene is shown, or message 317 when that is null.
         case 21: {
            int row = menuState[0];
            int scene = menuIds[row] - 71;
            if (row == menuState[1] - 1) {
               nextMode = 0;
               break;
            }

            if (row == menuState[1] - 2) {
               substate = -1;
               state = 15;
               break;
            }

            if (Hero.eventFlags[scene] == 0) {
               String text;
               if ((text = GloftMMN.getString(203 + scene)) != null) {
                  Hero.addMessage(text);
               } else {
                  Hero.showMessage(317);
               }

               nextMode = 0;
               break;
            }

            selectedScene = scene;
            nextMode = 18;
            sequenceTick = 0;
            break;
         }
         case 22:
         case 32:
            if (substate >= 0) {
               if (frameCounter == 0) {
                  WorldScreen.drawSoftkeyBars(backBuffer, false, true);
               }

               WorldScreen.updateHeroes();
               WorldScreen.drawView(backBuffer);
               WorldScreen.refreshHeroes();
               drawMenu(backBuffer, false, true);
            }
            break;
         // Row 0 starts the scene stored in menuIds[2] with a wipe; any other row resumes play.
         case 23:
            if (menuState[0] == 0) {
               selectedScene = menuIds[2];
               nextMode = 18;
               sequenceTick = 0;
               break;
            }

            nextMode = 0;
            break;
         // Waits for hudActors[4]'s animation to end. With substate 3 the player is placed at the
         // target; otherwise the choice is stored for this depth and the next level opens, up to
         // depth 3.
         case 34:
            backBuffer.setClip(0, 10, 176, 176);
            if (hudActors[4].isDone()) {
               if (substate == 3) {
                  WorldScreen.placePlayerAtTarget(false);
                  break;
               }

               if (slotIndex < 3) {
                  lastChoices[slotIndex++] = menuChoice;
                  WorldScreen.openActionMenu(backBuffer, 4);
               }
            }
            break;
         // Quit popup from the pause menu: the right option (0) returns to it and clears inMenu,
         // the left asks in mode 81 whether to save.
         case 74:
            if (Hero.statusText == null) {
               Hero.setStatusText(GloftMMN.getString(313), (byte) -56);
               substate = 0;
            }

            drawConfirmPopup(backBuffer);
            if (selectPressed) {
               Hero.statusText = null;
               if (substate == 0) {
                  nextMode = 32;
                  inMenu = false;
                  break;
               }

               if (substate == 1) {
                  nextMode = 81;
               }
            }
            break;
         // The left option saves first (mode 83). The right option leaves without saving and
         // resets playerName.
         case 81:
            if (Hero.statusText == null) {
               Hero.setStatusText(GloftMMN.getString(347), (byte) -56);
               substate = 0;
            }

            drawConfirmPopup(backBuffer);
            if (selectPressed) {
               Hero.statusText = null;
               if (substate == 1) {
                  nextMode = 83;
                  break;
               }

               nextMode = 82;
               playerName = GloftMMN.getString(192);
            }
            break;
         // With inMenu false the application ends; with it set (pause entry 3) the world is freed
         // and loading restarts in state 4 with inMenu false, so the progress bar shows and the
         // main menu follows.
         case 82:
            if (!inMenu) {
               GloftMMN.instance.destroyApp(true);
               break;
            }

            state = 4;
            inMenu = false;
            WorldScreen.loadStep = 0;
            WorldScreen.runLoadStep(backBuffer, selectedScene);
            WorldScreen.freeAll();
            WorldScreen.releaseBuffers();
            substate = 0;
            mode = -1;
            break;
         // Shows the saving text and sets pendingTransition 2, so run() saves and then sets mode
         // 82.
         case 83:
            backBuffer.setClip(0, 0, 176, 204);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 101, 176, SpriteSheet.totalHeight + 5);
            textFont.drawText(backBuffer, GloftMMN.getString(316), 88, 102, 17, 0);
            pendingTransition = 2;
            break;
         default:
            break;
         }

         // mode -1, set by mode 82 for the return to loading, skips the rest of the frame.
         if (mode != -1) {
            // While a save waits for run(), the mode must not change.
            if (pendingTransition > 0) {
               return;
            }

            // While the world is being set up the play area is kept black; the flag is cleared
            // once no mode change is pending.
            if (WorldScreen.initialized && mode != 20) {
               backBuffer.setClip(0, 10, 176, 176);
               backBuffer.setColor(0);
               backBuffer.fillRect(0, 10, 176, 176);
               if (nextMode == -1) {
                  WorldScreen.initialized = false;
               }
            } else if (mode == 18) {
               if (!drawWipeProgress(sequenceTick, 0) && !needsRedraw) {
                  sequenceTick += (int) elapsedMillis;
               } else {
                  sequenceTick = 0;
                  nextMode = 20;
               }
            } else if (mode == 20) {
               if (sequenceTick == 0) {
                  WorldScreen.loadStep = 0;
                  sequenceTick = 1;
               } else if (sequenceTick == 1) {
                  WorldScreen.runLoadStep(backBuffer, selectedScene);
               }
            } else if (mode == 19) {
               if (nextMode == -1) {
                  if (counters[0] >= 0) {
                     backBuffer.setClip(0, 0, 176, 204);
                     backBuffer.setColor(0);
                     backBuffer.fillRect(0, 0, 176, 204);
                  } else if (!drawWipeProgress(sequenceTick, 1) && !needsRedraw) {
                     sequenceTick += (int) elapsedMillis;
                  } else {
                     nextMode = 0;
                     WorldScreen.drawSoftkeyBars(backBuffer, true, true);
                  }
               }
            } else {
               if (mode == 17) {
                  if (frameCounter == 0) {
                     WorldScreen.drawSoftkeyBars(backBuffer, false, true);
                  }

                  Hero.drawMessage(backBuffer);
               }

               // HUD for play, skipped in the pause menu, in mode 8 and while loadKind is 1.
               boolean sceneMode = mode == 8;
               if (mode != 32 && loadKind != 1 && !sceneMode) {
                  int phase = frameCounter % 30;
                  if (needsRedraw) {
                     WorldScreen.drawSoftkeyBars(backBuffer, true, true);
                  }

                  WorldScreen.drawMessage(backBuffer);
                  WorldScreen.popMessage();
                  // updateClock runs with true on 29 of every 30 frames and with false on every
                  // 30th, in mode 5 or on a needsRedraw frame, the latter only when no mode change
                  // is pending. In mode 1 with an action waiting to be replayed, clock, money and
                  // triggers are all skipped.
                  if (mode != 1 || counters[0] < 0) {
                     if (phase != 0 && mode != 5 && !needsRedraw) {
                        WorldScreen.updateClock(backBuffer, true);
                     } else if (nextMode < 0) {
                        WorldScreen.updateClock(backBuffer, false);
                     }

                     if (nextMode < 0) {
                        WorldScreen.drawMoney(backBuffer, mode == 6);
                     }

                     if (mode == 0) {
                        Hero.tickTriggers();
                     }
                  }

                  // Dialog panels: two at 90 when recent lines exist, otherwise one at 143;
                  // scrollTicks restarts.
                  if (mode == 13) {
                     if (Hero.recentCount > 0) {
                        Hero.drawPanel(backBuffer, false, 90);
                        Hero.drawPanel(backBuffer, true, 90);
                     } else {
                        Hero.drawPanel(backBuffer, false, 143);
                     }

                     Hero.scrollTicks = 0L;
                  } else if (mode == 11 || mode == 12 || mode == 14 || mode == 7 && WorldScreen.selectedActor != -1
                        || Hero.lastMoveTime != 0L && WorldScreen.selectedActor != -1 && mode != 16 && mode != 17) {
                     if (mode == 0 && hudActors[2].anim != 2) {
                        Hero.scrollTicks = 0L;
                     } else if (mode != 32 && mode != 33 && mode != 35 && mode != 74 && mode != 73
                           && mode != 81 && mode != 35 && mode != 74) {
                        Hero.drawPanel(backBuffer, false, 143);
                     }
                  }

                  // Item details in mode 3: a duration box (minutes*60 passed to formatTime) and a
                  // price box, both hidden while the back row is chosen.
                  if (WorldScreen.hoverActor != -1 && mode == 3 && showItemDetails) {
                     backBuffer.setClip(0, 10, 176, 176);
                     WorldScreen.drawView(backBuffer);
                     drawMenu(backBuffer, false, false);
                     textFont.drawText(backBuffer, "OK", 168, 192, 24, 0);
                     int item;
                     int code = WorldScreen.recordField(item = WorldScreen.availableItems[menuChoice], 5);
                     int minutes;
                     if ((minutes = WorldScreen.itemField(WorldScreen.recordField(item, 5), 1)) > 0 && menuState[0] != menuState[1] - 1) {
                        Hero.drawBox(backBuffer, 0, 12, 88, 15, 13092848, 16777215, 0);
                        textFont.drawText(backBuffer, WorldScreen.formatTime(minutes * 60L, false), 3, 14, 20, 1);
                     }

                     int offset = WorldScreen.itemOffsets[WorldScreen.itemField(code, -1)];
                     int price;
                     if ((price = WorldScreen.applyEffects(players[0], WorldScreen.itemTable, offset + 5, false, true)) > 0 && menuState[0] != menuState[1] - 1) {
                        Hero.drawBox(backBuffer, 88, 12, 88, 15, 16768667, 16777215, 0);
                        textFont.drawText(backBuffer, new StringBuffer().append("$-").append(WorldScreen.formatMoney(price)).toString(), 162, 14, 24, 1);
                     }
                  }
               }
            }

            // End of a play frame: a requested nextMode takes over with frameCounter 0, so every
            // mode sees frameCounter 0 on its first frame.
            if (state == 8) {
               ++frameCounter;
               if (nextMode >= 0) {
                  mode = nextMode;
                  nextMode = -1;
                  frameCounter = 0;
               }
            }
         }
         break;
      }
      // Scene select. Substate -1 blanks the screen and, in the same frame, -2 releases the world
      // images and lists every scene whose event flag is 1 as string 71 + index; substate then
      // holds the scene selected before. Choosing a row reloads the world through mode 20 with
      // that scene.
      case 15:
         WorldScreen.drawSoftkeyBars(backBuffer, true, true);
         if (substate == -1) {
            backBuffer.setClip(0, 0, 176, 204);
            backBuffer.setColor(0);
            backBuffer.fillRect(0, 0, 176, 204);
            substate = -2;
            WorldScreen.drawSoftkeyBars(backBuffer, false, true);
         }

         if (substate == -2) {
            WorldScreen.releaseBuffers();
            WorldScreen.tileImage = null;
            WorldScreen.backGraphics = null;
            substate = selectedScene;
            mode = 31;
            int unlockedCount = 0;

            for (int i = Hero.eventFlags.length - 1; i >= 0; --i) {
               if (Hero.eventFlags[i] == 1) {
                  ++unlockedCount;
               }
            }

            setupMenu(unlockedCount, 0, false);
            int row = 0;

            for (int i = 0; i < Hero.eventFlags.length; ++i) {
               if (Hero.eventFlags[i] == 1) {
                  menuIds[row++] = 71 + i;
               }
            }

            menuState[3] = 186;
            menuState[5] = -1;
         } else {
            menuState[2] = 290;
            // The left soft key reloads the scene already selected.
            if (keyState[13] < 0) {
               GloftMMN.playTrack(3);
               state = 8;
               mode = 20;
               inMenu = true;
               sequenceTick = 0;
            }

            if (mode == 31) {
               handleMenuInput(false);
               drawMenu(backBuffer, false, true);
               if (selectPressed || keyState[14] < 0) {
                  selectedScene = menuIds[menuState[0]] - 71;
                  state = 8;
                  mode = 20;
                  inMenu = true;
                  sequenceTick = 0;
               }
            }
         }

         ++frameCounter;
         return;
      // Info pages 24 and 25; mode -1 returns to play with lastMoveTime 1000. The shared HUD is
      // redrawn on the first frame or after needsRedraw, with hudActors[7]'s position and
      // animation saved and restored around it.
      case 16: {
         Actor backdrop = hudActors[7];
         switch (mode) {
         case -1:
            GloftMMN.playTrack(3);
            state = 8;
            mode = 0;
            WorldScreen.drawSoftkeyBars(backBuffer, true, true);
            Hero.lastMoveTime = 1000L;
            frameCounter = 0;
            break;
         case 24: {
            if (frameCounter == 0 || needsRedraw) {
               backBuffer.setClip(0, 0, 176, 204);
               backBuffer.setColor(0);
               backBuffer.fillRect(0, 10, 176, 184);
               backdrop.x = 22528;
               backdrop.y = 26112;
               backdrop.setAnim(14);
               backdrop.draw(backBuffer);
            }

            // Leaving page 24 sets status byte 11 to 1.
            if (keyState[13] < 0) {
               mode = -1;
               WorldScreen.statusBytes[11] = 1;
            }

            backBuffer.setClip(0, 0, 176, 204);
            Actor frameActor;
            (frameActor = hudActors[9]).setAnim(22);
            frameActor.x = 22528;
            frameActor.y = 26112;
            frameActor.draw(backBuffer);
            frameActor.advance();
            WorldScreen.drawSoftkeyBars(backBuffer, false, false);
            break;
         }
         case 25: {
            if (frameCounter == 0) {
               scrollOffsets[0] = 0;
            }

            backdrop.x = 22528;
            backdrop.y = 26112;
            backdrop.setAnim(21);
            backdrop.draw(backBuffer);
            backBuffer.setClip(0, 0, 176, 204);
            Actor frameActor;
            (frameActor = hudActors[9]).setAnim(22);
            frameActor.x = 22528;
            frameActor.y = 26112;
            frameActor.draw(backBuffer);
            frameActor.advance();
            // Page 25 scrolls the stat list 5 rows per release, clamped to 0..length-5; input
            // starts on its second frame.
            if (frameCounter > 0) {
               if (keyState[2] < 0) {
                  scrollOffsets[0] += 5;
                  if (scrollOffsets[0] >= scrollList.length - 5) {
                     scrollOffsets[0] = scrollList.length - 5;
                  }
               }

               if (keyState[1] < 0) {
                  scrollOffsets[0] -= 5;
                  if (scrollOffsets[0] < 0) {
                     scrollOffsets[0] = 0;
                  }
               }

               if (keyState[13] < 0) {
                  mode = -1;
               }
            }
            break;
         }
         default:
            break;
         }

         backBuffer.setClip(0, 0, 176, 204);
         if (state != 8 && (frameCounter == 0 || needsRedraw)) {
            WorldScreen.drawSoftkeyBars(backBuffer, true, true);
            Actor panel;
            int savedX = (panel = hudActors[7]).x;
            int savedY = panel.y;
            int savedFrame = panel.anim;
            panel.x = 22528;
            panel.y = 26112;
            WorldScreen.nearestIndex = -1;
            WorldScreen.updateClock(backBuffer, false);
            Hero.prevValue = -1;
            WorldScreen.drawMoney(backBuffer, false);
            panel.x = savedX;
            panel.y = savedY;
            panel.anim = savedFrame;
         }

         if (state != 8 && mode >= 0) {
            if (mode > 0) {
               // Page animation 9 for page 24 and 12 for page 25.
               int anim = 9 + 3 * (mode - 24);
               hudActors[8].setAnim(anim);
               hudActors[8].x = 22528;
               hudActors[8].y = 26112;
               hudActors[8].sprite.drawAllParts(backBuffer, hudActors[8].anim - 1, 0, 88, 102, 0, 0, 0);
               hudActors[8].draw(backBuffer);
               hudActors[8].advance();
            }

            // Left and right switch between the two info pages
            if ((Hero.textColor & 512) == 0 && Hero.statusText == null) {
               // keyState 1 is the first frame of a press; pages wrap, 24 back to 25 and 25 on to
               // 24.
               if (keyState[3] == 1) {
                  nextMode = (byte) (mode - 1);
                  if (nextMode < 24) {
                     nextMode = 25;
                  }
               }

               if (keyState[4] == 1) {
                  nextMode = (byte) (mode + 1);
                  if (nextMode > 25) {
                     nextMode = 24;
                  }
               }
            }

            if (nextMode >= 0) {
               mode = nextMode;
               nextMode = -1;
               frameCounter = 0;
               return;
            }

            ++frameCounter;
            return;
         }
         break;
      }
      // Character editor. Substate -1 sets defaults and draws the panel; rows 0 to 7 are then
      // chosen with up and down, substate 63 stops navigation, and a popup confirms the result.
      case 17: {
         Hero player = players[0];
         Actor heroActor = actors[0];
         Actor panel = hudActors[7];
         Actor highlight = hudActors[8];
         backBuffer.setClip(0, 0, 176, 204);
         Hero.animFrames[0] = 0;
         Hero.animFrames[1] = 0;
         if (substate == -1) {
            titleImage = null;
            Hero.loadFrameSprites(false);

            for (int i = 2; i <= 8; i += 2) {
               player.stats[i] = 0;
               player.stats[i + 1] = 0;
            }

            // Defaults: variants 0 and colour values 9, 41 and 17. Rounding 17 and 41 to 8*n+1
            // keeps them (17/8 = 2, 2*8+1 = 17), matching the step of 8 used when editing.
            player.stats[4] = 0;
            player.stats[2] = 0;
            player.stats[3] = 9;
            player.stats[7] = 17;
            player.stats[5] = 41;
            int shade = player.stats[7] / 8;
            player.stats[7] = shade * 8 + 1;
            int tone = player.stats[5] / 8;
            player.stats[5] = tone * 8 + 1;
            player.loadAnimationFrames(7 + player.stats[0] * 2);
            backBuffer.setColor(9806814);
            backBuffer.fillRect(0, 0, 176, 204);
            playerName = GloftMMN.getString(192);
            substate = 0;
            panel.drawAt(backBuffer, 22528, 26112, 40);
            WorldScreen.drawSoftkeyBars(backBuffer, false, true);
            return;
         }

         if (needsRedraw) {
            backBuffer.setColor(9806814);
            backBuffer.fillRect(0, 0, 176, 204);
            panel.drawAt(backBuffer, 22528, 26112, 40);
            if (Hero.statusText != null) {
               panel.drawAt(backBuffer, 22528, 26112, 41);
            }
         }

         if (Hero.statusText != null) {
            drawConfirmPopup(backBuffer);
            backBuffer.fillRect(0, 194, 176, 10);
            // The right option (0) returns to editing through substate -1, which resets the
            // defaults; the left one starts play on scene 0 with loadKind 2 through mode 20.
            if (selectPressed) {
               if (substate == 0) {
                  Hero.statusText = null;
                  substate = -1;
                  return;
               }

               Hero.loadFrameSprites(true);
               selectedScene = 0;
               loadKind = 2;
               Hero.resetState();
               Hero.textName = "";
               state = 8;
               sequenceTick = 0;
               inMenu = true;
               mode = 20;
               nextMode = -1;
               return;
            }
            break;
         }

         int spriteId = 7 + player.stats[0] * 2;
         int gender = player.stats[0];
         // Keys act only on the first frame of a press (count 1).
         boolean left = keyState[3] == 1;
         boolean right = keyState[4] == 1;
         boolean up = keyState[1] == 1;
         boolean down = keyState[2] == 1;
         if (substate != 63) {
            // Row 1 is never selectable
            if (up) {
               do {
                  // Adding 8 before the modulo wraps 0 to 7; the loop steps past row 1, e.g. up
                  // from 2 lands on 0.
                  substate = (substate - 1 + 8) % 8;
               } while (substate == 1);
            }

            if (down) {
               do {
                  substate = (substate + 1) % 8;
               } while (substate == 1);
            }
         }

         boolean changed = false;
         int anim = 0;
         int[] anchor = null;
         panel.x = 22528;
         panel.y = 26112;
         panel.anim = -1;
         panel.setAnim(40);
         int part = -1;
         int variants = -1;
         // Rows 2 and 3 edit part 3, rows 4 and 5 part 0, rows 6 and 7 part 2; in each pair the
         // first row is a variant and the second a colour.
         if (substate != 2 && substate != 3) {
            if (substate != 4 && substate != 5) {
               if (substate == 6 || substate == 7) {
                  part = 2;
               }
            } else {
               part = 0;
            }
         } else {
            part = 3;
         }

         if (part != -1) {
            // variants is the part's frame count divided by its frames per variant, e.g. 12 frames
            // with 4 per variant give 3; both values go to scrollOffsets for drawPanelItem.
            variants = frameSprites[gender][part].frameCount / frameCounts[gender][part];
            scrollOffsets[0] = variants;
            scrollOffsets[1] = part;
         }

         // Row 0 flips stats[0] between 0 and 1; a name still equal to the old value's default
         // becomes the other default, the appearance stats reset and the hero sprite follows the
         // new value.
         if (substate == 0) {
            anim = 43;
            anchor = panel.anchorPoint(37);
            if (left || right) {
               if (player.stats[0] == 1 && playerName.compareTo(GloftMMN.getString(192)) == 0) {
                  playerName = GloftMMN.getString(187);
               } else if (player.stats[0] == 0 && playerName.compareTo(GloftMMN.getString(187)) == 0) {
                  playerName = GloftMMN.getString(192);
               }

               player.stats[0] = player.stats[0] + 1 & 1;
               gender = ((spriteId = 7 + player.stats[0] * 2) - 7) / 2;
               heroActor.sprite = sprites[gender];

               for (int i = 2; i <= 8; i += 2) {
                  player.stats[i] = 0;
                  player.stats[i + 1] = 0;
               }

               player.stats[2] = 0;
               player.stats[3] = 9;
               player.stats[7] = 17;
               player.stats[5] = 41;
               changed = true;
            }
         } else if (substate == 1) {
            anim = 45;
            anchor = panel.anchorPoint(31);
         } else if (substate != 63) {
            // Per field (substate - 2): even fields step the variant through 0..variants-1 by 1;
            // field 1 steps 0..32 by 3; fields 3 and 5 step 1..177 by 8. Values wrap at both ends,
            // e.g. 177 + 8 = 185 becomes 1 and 1 - 8 = -7 becomes 177. Field f edits stats[f + 2].
            int[] maxValues = new int[]{variants - 1, 32, variants - 1, 177, variants - 1, 177};
            int[] minValues = new int[]{0, 0, 0, 1, 0, 1};
            int[] steps = new int[]{1, 3, 1, 8, 1, 8};
            int field;
            anim = ((field = substate - 2) & 1) == 0 ? 46 : 48;
            anchor = panel.anchorPoint(32);
            switch (part) {
            case 0:
               anchor[1] += 15 * (field / 2) + 10;
               break;
            case 2:
               anchor[1] += 15 * (field / 2) + 6;
               break;
            case 3:
               anchor[1] += 15 * (field / 2) + 14;
               break;
            default:
               break;
            }

            if (left) {
               player.stats[field + 2] -= steps[field];
            } else if (right) {
               player.stats[field + 2] += steps[field];
            }

            // Values wrap around at both ends
            if (player.stats[field + 2] < minValues[field]) {
               player.stats[field + 2] = maxValues[field];
            }

            if (player.stats[field + 2] > maxValues[field]) {
               player.stats[field + 2] = minValues[field];
            }

            changed = left || right;
         }

         if (substate != 63 && (up || down || changed)) {
            panel.drawAt(backBuffer, 22528, 26112, 40);
         }

         if (anchor != null) {
            backBuffer.setClip(0, 0, 176, 204);
            panel.x = anchor[0] << 8;
            panel.y = anchor[1] << 8;
            panel.anim = -1;
            panel.drawAt(backBuffer, anchor[0] << 8, anchor[1] << 8, anim);
            if (anim != 45) {
               backBuffer.setClip(0, 0, 176, 204);
               highlight.drawAt(backBuffer, panel.x, panel.y, anim + 1);
               highlight.advance();
            }
         }

         backBuffer.setClip(0, 0, 176, 204);
         // After a change the cached images of the edited part are dropped and the frames
         // reloaded, so the preview shows the new values.
         if (changed) {
            int[] partForRow = new int[]{3, 0, 2};
            if (substate > 1 && frameSprites[gender][partForRow[substate / 2 - 1]] != null) {
               frameSprites[gender][partForRow[substate / 2 - 1]].images = null;
            }

            player.loadAnimationFrames(spriteId);
         }

         panel.x = 22528;
         panel.y = 26112;
         if (anim == 46) {
            panel.setAnim(46);
         } else {
            panel.setAnim(41);
         }

         panel.drawAt(backBuffer, 22528, 26112, 41);
         // The right soft key asks for confirmation with string 313, starting on the right option.
         if (substate != 63 && keyState[14] < 0) {
            Hero.setStatusText(GloftMMN.getString(313), (byte) -56);
            substate = 0;
            needsRedraw = true;
         }

         WorldScreen.drawSoftkeyBars(backBuffer, false, true);
         return;
      }
      // Scrolling text pages: each page is rendered into WorldScreen.tileImage and scrolled up 5
      // pixels per frame above the bars. substate is the scroll distance, mode the page (0 to 22,
      // wrapping) and frameCounter the page's text height; string table 8 is loaded on entry.
      case 20: {
         if (substate == -1) {
            // 408 is past the first threshold of 204 + 0, so the first frame renders page 0 (mode
            // -1 + 1).
            substate = 408;
            mode = -1;
            sequenceTick = 0;
            frameCounter = 0;
            GloftMMN.loadStringTable("/2", 8);
            GloftMMN.closeStream();
            WorldScreen.tileImage = Image.createImage(176, 204);
            WorldScreen.backGraphics = WorldScreen.tileImage.getGraphics();
         }

         backBuffer.setClip(0, 0, 176, 204);
         backBuffer.setColor(0);
         backBuffer.fillRect(0, 0, 176, 204);
         // Once a page has scrolled out, render the next one into the scroll buffer
         if (substate >= 204 + frameCounter) {
            sequenceTick = 0;
            substate = 0;
            ++mode;
            if (0 + mode == 23) {
               mode = 0;
            }

            Graphics pageGraphics;
            (pageGraphics = WorldScreen.backGraphics).setColor(0);
            pageGraphics.fillRect(0, 0, 176, 204);
            String text = GloftMMN.getString(0 + mode);
            // Page height is one line plus one line step per newline, e.g. two newlines with
            // 10-pixel glyphs and spacing 2 give 10 + 2*12 = 34.
            frameCounter = textFont.heights[0] & 255;
            int length = text.length();

            for (int i = 0; i < length; ++i) {
               if ('\n' == text.charAt(i)) {
                  frameCounter += textFont.lineSpacing + (textFont.heights[0] & 255);
               }
            }

            textFont.drawText(pageGraphics, text, 88, 0, 17, 0);
         }

         boolean paused = false;
         // When the page centre reaches the screen middle (204 - substate + height/2 is at most
         // 102), scrolling holds for 19 frames of 83 until sequenceTick reaches 1500. E.g. height
         // 34 stops at substate 204 + 17 - 102 = 119.
         if (sequenceTick < 1500 && 204 - substate + frameCounter / 2 <= 102) {
            sequenceTick += 83;
            substate = 204 + frameCounter / 2 - 102;
            paused = true;
         }

         backBuffer.setClip(0, 0, 176, 191);
         backBuffer.drawImage(WorldScreen.tileImage, 0, 204 - substate, 20);
         backBuffer.setClip(0, 184, 20, 20);
         iconSprites[0].drawAllParts(backBuffer, 0, 0, 0, 190, 0, 0, 0);
         if (!paused) {
            substate += 5;
         }

         // The left soft key returns to the menu, restores string table 7 and drops the scroll
         // buffer.
         if (keyState[13] < 0) {
            substate = -1;
            mode = -1;
            sequenceTick = -1;
            state = 6;
            GloftMMN.loadStringTable("/2", 7);
            GloftMMN.closeStream();
            WorldScreen.tileImage = null;
            WorldScreen.backGraphics = null;
            return;
         }
         break;
      }
      // Two text pages toggled by fire or the right soft key; string table 1 is loaded on entry
      // and table 7 restored when the left soft key leaves.
      case 21: {
         short[] textIds = new short[]{364, 365};
         backBuffer.setColor(0);
         backBuffer.fillRect(0, 0, 176, 204);
         if (substate == -1) {
            substate = 0;
            GloftMMN.loadStringTable("/2", 1);
            GloftMMN.closeStream();
         }

         textFont.drawText(backBuffer, Hero.wrapText(GloftMMN.getString(textIds[substate]), 140), 88, 102, 3, 0);
         backBuffer.setColor(16777215);
         backBuffer.drawString(GloftMMN.getString(371), 1, 200, 36);
         backBuffer.setColor(16777215);
         backBuffer.drawString(GloftMMN.getString(372), 175, 200, 40);
         if (keyState[14] < 0 || keyState[5] < 0) {
            ++substate;
            substate %= textIds.length;
         }

         if (keyState[13] < 0) {
            substate = -1;
            state = 6;
            GloftMMN.loadStringTable("/2", 7);
            GloftMMN.closeStream();
            return;
         }
         break;
      }
      // Quit popup from the menu: fire on the right option returns to it, on the left ends the
      // application.
      case 22:
         if (Hero.statusText == null) {
            Hero.setStatusText(GloftMMN.getString(32), (byte) -56);
            substate = 0;
         }

         drawConfirmPopup(backBuffer);
         backBuffer.setClip(131, 185, 40, 10);
         backBuffer.drawImage(titleImage, 88, 102, 3);
         if (keyState[5] < 0) {
            if (substate == 0) {
               state = 6;
               Hero.statusText = null;
               substate = -1;
               return;
            }

            GloftMMN.instance.destroyApp(true);
            return;
         }
         break;
      // Maps keys to overlay codes: up 21, down 32, left 23, right 24, fire or right soft key
      // release 25, left soft key 26, otherwise -1; the first match in this order wins.
      case 23: {
         int choice = -1;
         if (keyState[1] < 0) {
            choice = 21;
         } else if (keyState[2] < 0) {
            choice = 32;
         } else if (keyState[3] < 0) {
            choice = 23;
         } else if (keyState[4] < 0) {
            choice = 24;
         } else if (keyState[5] >= 0 && keyState[14] >= 0) {
            if (keyState[13] < 0) {
               choice = 26;
            }
         } else {
            choice = 25;
         }

         boolean done = Overlay.handleChoice(choice);
         Overlay.draw(backBuffer);
         if (done) {
            substate = -1;
            state = 6;
            GloftMMN.loadStringTable("/2", 7);
            GloftMMN.closeStream();
            return;
         }
         break;
      }
      // Asks before starting over when a save exists: the left option leads to the data load of
      // state 7, the right back to the menu.
      case 25:
         drawConfirmPopup(backBuffer);
         backBuffer.setClip(131, 185, 40, 10);
         backBuffer.drawImage(titleImage, 88, 102, 3);
         if (keyState[5] < 0) {
            Hero.statusText = null;
            if (substate == 0) {
               state = 6;
               Hero.statusText = null;
               substate = -1;
               return;
            }

            state = 7;
            substate = -1;
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Starts in state 0 with inMenu set, so the first load shows the title image and then the sound
    * prompt; the key arrays hold one slot per index of keyToIndex, 0 to 14.
    */
   public MainCanvas() {
      setFullScreenMode(true);
      this.running = false;
      keyState = new byte[15];
      keyCounts = new byte[15];
      inMenu = true;
      state = 0;
   }

   /**
    * Drops all key counts so no key stays held while hidden, and stops the sound.
    */
   public final void hideNotify() {
      clearKeys();
      GloftMMN.soundOff();
      GloftMMN.soundOff();
   }

   /**
    * Marks the next frame for a full redraw (in play mode 0 this opens the pause menu), resets the
    * popup choice and restarts frame timing so the hidden time is not counted as elapsed. Menu
    * screens restart the title track.
    */
   public final void showNotify() {
      needsRedraw = true;
      suspended = false;
      justShown = true;
      lastFrameMillis = System.currentTimeMillis();
      if (state == 6 || state == 5 || state == 22 || state == 25) {
         GloftMMN.playTrack(4);
      }

   }

   /**
    * A negative state ends run()'s loop, which then calls destroyApp.
    */
   public static void requestExit() {
      state = -1;
   }

   /**
    * Frame loop: while state is non-negative it performs a pending save outside painting, then
    * repaints and waits through serviceRepaints until paint() has finished.
    */
   public final void run() {
      setCommandListener(null);
      setFullScreenMode(true);
      this.running = true;

      while (state >= 0) {
         frameStart = System.currentTimeMillis();
         if (!suspended) {
            // Save asked for by mode 35: the saving text is already on screen; the loop continues
            // at once, skipping this frame's repaint and wait.
            if (pendingTransition == 1) {
               mode = 0;
               pendingTransition = 0;
               saveLoadGame(true, false, false);
               continue;
            }

            // Save asked for by mode 83; mode 82 then quits or returns to loading.
            if (pendingTransition == 2) {
               mode = 82;
               pendingTransition = 0;
               saveLoadGame(true, false, false);
            }

            repaint();
            serviceRepaints();
         }

         // Each frame takes at least 50 ms
         long elapsed;
         // The wait is skipped if a frame took 1000 ms or more or the clock went backwards; e.g. a
         // 30 ms frame then sleeps in 1 ms steps for about 20 ms.
         if ((elapsed = System.currentTimeMillis() - frameStart) < 1000L && elapsed >= 0L) {
            while (System.currentTimeMillis() - frameStart < 50L) {
               try {
                  Thread.sleep(1L);
               } catch (Exception e) {
               }
            }
         }
      }

      GloftMMN.instance.destroyApp(true);
   }

   /**
    * Does one frame: elapsedMillis is the time since the last frame or showNotify, the frame is
    * drawn offscreen and copied, and key counts advance only after drawing, so every handler of
    * the frame sees the same keyState. An exception is printed and the frame still finishes.
    */
   public final void paint(Graphics graphics) {
      if (!this.running) {
         return;
      }

      if (suspended) {
         return;
      }

      nowMillis = System.currentTimeMillis();
      elapsedMillis = nowMillis - lastFrameMillis;
      lastFrameMillis = nowMillis;
      ++frameNumber;

      try {
         backBuffer = offscreen.getGraphics();
         this.updateAndDraw();
         graphics.drawImage(offscreen, 0, 0, 0);
      } catch (Exception e) {
         e.printStackTrace();
      }

      updateKeys();
      // needsRedraw and justShown last exactly one frame.
      needsRedraw = false;
      justShown = false;
   }

   /**
    * Repeats of a held key are ignored; a release not yet seen by a frame is dropped, and the
    * count becomes 1, a fresh press.
    */
   public final void keyPressed(int keyCode) {
      byte index = keyToIndex(keyCode);
      if (keyCounts[index] > 0) {
         return;
      }

      if (keyCounts[index] < 0) {
         keyCounts[index] = 0;
      }

      if (keyCounts[index] < 126) {
         ++keyCounts[index];
      }
   }

   /**
    * A held key's count turns negative, e.g. 3 becomes -3; updateKeys shows it once as negative,
    * the release signal most screens act on.
    */
   public final void keyReleased(int keyCode) {
      byte index = keyToIndex(keyCode);
      if (keyCounts[index] > 0) {
         keyCounts[index] *= -1;
      }

   }

   // 1 up, 2 down, 3 left, 4 right, 5 fire, 13 and 14 soft keys
   private static byte keyToIndex(int keyCode) {
      // Unknown codes map to 0; keypad 1, 3, 7 and 9 map to 7 to 10, keypad 0 to 6, star to 11 and
      // pound to 12, while 2, 4, 6, 8 and 5 share the indices of the direction keys and fire.
      if (keyCode == -1) {
         return 1;
      }
      if (keyCode == -2) {
         return 3;
      }
      if (keyCode == -5) {
         return 4;
      }
      if (keyCode == -6) {
         return 2;
      }
      if (keyCode == -20) {
         return 5;
      }
      if (keyCode == -21) {
         return 13;
      }
      if (keyCode == -22) {
         return 14;
      }
      if (keyCode == 49) {
         return 7;
      }
      if (keyCode == 50) {
         return 1;
      }
      if (keyCode == 51) {
         return 8;
      }
      if (keyCode == 52) {
         return 3;
      }
      if (keyCode == 53) {
         return 5;
      }
      if (keyCode == 54) {
         return 4;
      }
      if (keyCode == 55) {
         return 9;
      }
      if (keyCode == 56) {
         return 2;
      }
      if (keyCode == 57) {
         return 10;
      }
      if (keyCode == 48) {
         return 6;
      }
      if (keyCode == 35) {
         return 12;
      }
      if (keyCode == 42) {
         return 11;
      }
      return 0;
   }

   /**
    * Copies the counts into keyState, then advances them: a release (negative) is cleared and a
    * held key counts up to 126. A press reads 1 on its first frame, then 2, 3 and so on, and
    * negative once on release. Soft keys 13 and 14 are negated right after the increment, so they
    * read 1 and then -2 on the next frame even when held. selectPressed covers a fire count of 1
    * or -1, the latter a press and release between frames.
    */
   private static void updateKeys() {
      for (int i = 0; i < 15; ++i) {
         keyState[i] = keyCounts[i];
         if (i == 5) {
            selectPressed = false;
            if (keyCounts[i] == 1 || keyCounts[i] == -1) {
               selectPressed = true;
            }
         }

         if (keyCounts[i] != 0) {
            if (keyCounts[i] < 0) {
               keyCounts[i] = 0;
            } else if (keyCounts[i] < 126) {
               ++keyCounts[i];
               if (i >= 13) {
                  keyCounts[i] = (byte) (keyCounts[i] * -1);
               }
            }
         }
      }

   }

   private static void clearKeys() {
      for (int i = 0; i < 15; ++i) {
         keyState[i] = 0;
         keyCounts[i] = 0;
      }

   }

   /**
    * Draws one item of a panel animation. An alignCenter or alignRight of 255 picks the text
    * anchor: 17 is HCENTER|TOP, 24 RIGHT|TOP, 20 LEFT|TOP. What is drawn depends on the panel's
    * current animation (hudActors[7].anim), the state and the mode.
    */
   public static void drawPanelItem(Graphics graphics, int item, int alignCenter, int alignRight, int x, int y) {
      int iconFrame = -1;
      int textId = -1;
      String text = null;
      int panelAnim = hudActors[7].anim;
      int textStyle = 0;
      int anchor;
      if (alignCenter == 255) {
         anchor = 17;
      } else if (alignRight == 255) {
         anchor = 24;
      } else {
         anchor = 20;
      }

      graphics.setClip(0, 0, 176, 204);
      // Panel 32 draws nothing. Panel 33 holds bar items: items 1 and 4 are labels chosen by state
      // and mode, item 2 draws hudActors[10] outside the info pages, scene select and the editor.
      if (panelAnim != 32) {
         if (panelAnim == 33) {
            boolean editorDone = state == 17 && substate == 63;
            // True when play is in or returning to mode 0, or heading for the scene menu mode 21.
            boolean idle = nextMode == 0 || mode == 0 || nextMode == 21;
            switch (item) {
            case 1:
               if (state == 16) {
                  textId = 0;
                  break;
               }

               if (state != 16 && idle && state != 17) {
                  textId = 301;
                  break;
               }

               if (state == 15) {
                  textId = 0;
               }
               break;
            case 2:
               if (state != 16 && !editorDone && state != 15 && state != 17 && mode != 67) {
                  hudActors[10].setAnim(3);
                  hudActors[10].x = x << 8;
                  hudActors[10].y = y << 8;
                  hudActors[10].draw(graphics);
               }
               break;
            case 4:
               if (state == 15) {
                  textId = 315;
                  break;
               }

               if (state == 17 && substate == 63) {
                  textId = 315;
                  break;
               }

               if (state == 17) {
                  textId = 314;
                  break;
               }

               if (mode != 67 && mode != 3 && mode != 4 && mode != 34 && mode != 16 && mode != 32) {
                  if (state != 16 && idle) {
                     textId = 302;
                     break;
                  }

                  if (mode == 32) {
                     textId = 343;
                  }
                  break;
               }

               textId = 315;
               break;
            default:
               break;
            }
         } else if (panelAnim == 35 && item == 2) {
            iconFrame = 8;
         } else if (panelAnim != 37 && panelAnim != 34 || item != 2) {
            switch (state) {
            case 16: {
               Hero player = players[0];
               switch (mode) {
               case 24:
                  WorldScreen.drawSoftkeyBars(graphics, false, false);
                  if (panelAnim == 14) {
                     switch (item) {
                     case 12:
                        textId = 318;
                        break;
                     case 13:
                        textStyle = 1;
                        text = new StringBuffer().append(GloftMMN.getString(322)).append(" ").append(GloftMMN.getString(players[5].stats[Hero.STAT_NAME])).toString();
                        break;
                     case 14:
                        textStyle = 1;
                        text = Hero.wrapText(Hero.textName, 176 - x * 2);
                        break;
                     case 15:
                        iconFrame = 58;
                        break;
                     default:
                        break;
                     }
                  }
                  break;
               case 25: {
                  // First pass counts the listed stats, second pass fills the list
                  if (scrollList == null) {
                     int count = 0;

                     for (int pass = 0; pass < 2; ++pass) {
                        for (int stat = 0; stat < player.stats.length; ++stat) {
                           // A stat is listed when bit 0 of readStat(stat, 1) is clear.
                           if ((Hero.readStat(stat, 1) & 1) != 1) {
                              if (pass == 1) {
                                 scrollList[count] = stat;
                              }

                              ++count;
                           }
                        }

                        if (pass == 0) {
                           scrollList = new int[count];
                           count = 0;
                        }
                     }
                  }

                  if (item == 19) {
                     textId = 300;
                     break;
                  }

                  // Items from 20 form a grid of 5 rows: row (item-20)%5 plus the scroll offset
                  // picks the stat, column (item-20)/5 picks what to draw: 0 the stat's name
                  // (string 77 + stat), 1 nothing, 2 a bar with the value text.
                  int listIndex = (item - 20) % 5 + scrollOffsets[0];
                  int statIndex = scrollList[listIndex];
                  int column = (item - 20) / 5;
                  if (listIndex < scrollList.length) {
                     if (column == 0) {
                        textId = 77 + scrollList[listIndex];
                     } else if (column != 1) {
                        int max = Hero.readStat(statIndex, 3);
                        int value = players[0].stats[statIndex];
                        // Bar width is 50*|value|/max, coloured by whether the value is below a
                        // quarter of max, below a half, or higher; e.g. 30 of 100 gives 15 pixels
                        // and the middle colour. The text sits 60 pixels to the right.
                        int barWidth = 50 * Math.abs(value) / max;
                        graphics.setColor(12434932);
                        graphics.fillRect(x, y, 50, 5);
                        if (value < max / 4) {
                           graphics.setColor(16736856);
                        } else if (value < max / 2) {
                           graphics.setColor(16773251);
                        } else {
                           graphics.setColor(65463);
                        }

                        graphics.fillRect(x, y, barWidth, 5);
                        x += 60;
                        graphics.setClip(x, y - 1, 100, 15);
                        textFont.drawText(graphics, new StringBuffer().append(String.valueOf(value)).append(" / ").append(String.valueOf(max)).toString(), x, y - 2, 0, 1);
                     }
                  }
                  break;
               }
               default:
                  break;
               }
               break;
            }
            case 17: {
               Hero player = players[0];
               int gender = (7 + player.stats[0] * 2 - 7) / 2;
               int part = scrollOffsets[1];
               // Editor main panel: items 24 to 26 show variant stats 2, 4 and 6 counted from 1,
               // 27 the label for stats[0], 28 to 30 swatches from the palette entry of colour
               // stats 3, 5 and 7, and 36 the icon for stats[0].
               if (panelAnim == 40) {
                  switch (item) {
                  case 22:
                     textId = 299;
                     break;
                  case 23:
                     textId = 78;
                     break;
                  case 24:
                     text = new StringBuffer().append("").append(player.stats[2] + 1).toString();
                     break;
                  case 25:
                     text = new StringBuffer().append("").append(player.stats[4] + 1).toString();
                     break;
                  case 26:
                     text = new StringBuffer().append("").append(player.stats[6] + 1).toString();
                     break;
                  case 27:
                     if (player.stats[0] == 1) {
                        textId = 192;
                        break;
                     }

                     textId = 187;
                     break;
                  case 28:
                     graphics.setColor(frameSprites[gender][3].palettes[player.stats[3]][2]);
                     graphics.fillRect(x, y, 17, 9);
                     break;
                  case 29:
                     graphics.setColor(frameSprites[gender][0].palettes[player.stats[5]][5]);
                     graphics.fillRect(x, y, 17, 9);
                     break;
                  case 30:
                     graphics.setColor(frameSprites[gender][2].palettes[player.stats[7]][5]);
                     graphics.fillRect(x, y, 17, 9);
                     break;
                  case 33:
                     text = GloftMMN.getString(344);
                     break;
                  case 35:
                     textId = 77;
                     break;
                  case 36:
                     iconFrame = 55 + player.stats[0];
                     break;
                  default:
                     break;
                  }
               } else if (panelAnim == 41 && item == 0 || panelAnim == 46 && item == 2) {
                  actors[0].drawAt(graphics, x << 8, y << 8, 0);
               } else if (substate == 0) {
                  textStyle = 1;
                  if (item == 2) {
                     textId = 77;
                  } else if (item == 3) {
                     iconFrame = 55 + player.stats[0];
                  }
               } else if (substate == 1) {
                  textStyle = 1;
                  if (item == 2) {
                     textId = 78;
                  } else if (item == 3) {
                     text = playerName;
                  }
               }

               // Rows 2 to 7 add a swatch (item 4) and a variant number (item 5): row =
               // (substate-2)/2 picks colour stat 3, 5 or 7 and variant stat 2, 4 or 6; the part
               // comes from scrollOffsets[1].
               if (substate != 2 && substate != 3 && substate != 4 && substate != 5 && substate != 6 && substate != 7) {
                  break;
               }

               int row = (substate - 2) / 2;
               if (item == 4) {
                  graphics.setColor(frameSprites[gender][part].palettes[player.stats[(row + 1) * 2 + 1]][row == 0 ? 2 : 5]);
                  graphics.fillRect(x, y, 17, 9);
                  break;
               }

               if (item == 5) {
                  textStyle = 1;
                  text = String.valueOf(player.stats[2 * (row + 1)] + 1);
               }
               break;
            }
            default:
               break;
            }
         } else {
            iconFrame = 9;
         }
      }

      if (textId >= 0) {
         text = GloftMMN.getString(textId);
      }

      if (text != null) {
         // Item 14 of page 24 is drawn 5 pixels further left.
         if (mode == 24 && item == 14) {
            textFont.drawText(graphics, text, x - 5, y, anchor, textStyle);
         } else {
            textFont.drawText(graphics, text, x, y, anchor, textStyle);
         }
      }

      if (iconFrame >= 0) {
         iconSprites[0].drawAllParts(graphics, iconFrame, 0, x, y, 0, 0, 0);
      }

   }

   /**
    * Moves the view. In mode 1 it scrolls towards targetX and targetY by 16 pixels per frame, then
    * returns to savedMode or mode 0. In other modes except 20 and 67, an edge zone or a freshly
    * set-up world makes the slot actor under the player the target, which starts a mode 1 scroll
    * unless the state is 18.
    */
   private static void updateCamera(Hero player) {
      int[] iso = new int[2];
      WorldScreen.worldToScreen(player.position[0], player.position[1], iso);
      short[] actorInfo = null;
      if (mode == 1) {
         // Scroll the view towards the target in steps of 16 pixels
         int dx = targetX - WorldScreen.scrollX;
         int dy = targetY - WorldScreen.scrollY;
         int distance;
         // Less than 16 pixels away, the view snaps onto the target.
         if ((distance = GloftMMN.sqrtFixed(dx * dx + dy * dy)) < 16) {
            WorldScreen.scrollX = targetX;
            WorldScreen.scrollY = targetY;
            if (savedMode == -1) {
               nextMode = 0;
            } else {
               nextMode = savedMode;
            }

            savedMode = -1;
            return;
         }

         // The visible heroes are collected anew while the view moves.
         WorldScreen.collectHeroes = true;
         WorldScreen.visibleHeroes.removeAllElements();
         // Unit direction in 8.8 fixed point times 16: e.g. dx 30, dy 40 with a distance of 50
         // give 153 and 204, which move 9 and 12 pixels.
         int stepX = (dx << 8) / distance;
         int stepY = (dy << 8) / distance;
         int moveX = stepX * 16;
         int moveY = stepY * 16;
         WorldScreen.scrollX += moveX >> 8;
         WorldScreen.scrollY += moveY >> 8;
         return;
      }

      if (mode != 20 && mode != 67) {
         int zone = WorldScreen.edgeZone(iso);
         if (WorldScreen.initialized || zone != -1) {
            int actorIndex;
            if ((actorIndex = WorldScreen.findSlotActorForPoint(iso)) != -1 && ((actorInfo = WorldScreen.actorData[actorIndex])[1] != targetX || actorInfo[2] != targetY)) {
               targetX = actorInfo[1];
               targetY = actorInfo[2];
               if (state != 18) {
                  savedMode = mode;
                  nextMode = 1;
               }
            }

            // A freshly set-up world jumps straight to the target; lastScrollX and lastScrollY are
            // set to -10000, away from the current scroll.
            if (WorldScreen.initialized) {
               WorldScreen.lastScrollX = -10000;
               WorldScreen.lastScrollY = -10000;
               if (actorInfo != null) {
                  targetX = actorInfo[1];
                  targetY = actorInfo[2];
                  WorldScreen.scrollX = targetX;
                  WorldScreen.scrollY = targetY;
               }

               if (mode == 0) {
                  WorldScreen.drawSoftkeyBars(backBuffer, true, true);
               }
            }
         }
      }

   }

   static {
      // counters starts with -1 in [0] and [1], so no action waits to be replayed; lastChoices is
      // -1 per depth, and the offscreen image exists before any paint().
      pendingScene = -1;
      hasSave = false;
      needsInit = true;
      savedMode = -1;
      lastChoices = new byte[]{-1, -1, -1};
      targetX = -1;
      targetY = -1;
      selectedScene = 0;
      dropTileImage = true;
      counters = new int[]{-1, -1, 1, 0, 0, 0, 0};
      menuIds = new int[16];
      menuFlags = new int[16];
      menuLabels = new String[16];
      menuState = new int[6];
      scrollList = null;
      cursor = new int[2];
      sceneTable = new byte[]{3, 11, 1, 2, 2, 1, 5, 1, 1, 5, 4, 1};
      redrawNeeded = false;
      showItemDetails = true;
      saveBuffer = null;
      backBuffer = null;
      suspended = false;
      frameNumber = 0L;
      elapsedMillis = 0L;
      lastFrameMillis = 0L;
      offscreen = Image.createImage(176, 204);
      scrollOffsets = new int[21];
   }
}
