/*
 * Holds the shared static state of a Canvas-based game screen, converts numbers to and from
 * big-endian bytes, keeps settings and a fixed-layout save block in two RMS record stores, and
 * draws a two-choice dialog. syncSettings and syncSaveData each open their store and use the first
 * record the enumeration returns. They either copy it into commandTable or saveBuffer, or write
 * the buffer back, replacing that record or adding one when the store is empty. Their finally
 * blocks release the enumeration and the store on every path. paintDialog draws from menuIndex
 * before reading keys, so a key press shows on the next paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class FontRenderer extends Canvas implements Runnable {
   static byte[] sharedBuffer;
   static byte[] decodeBuffer;
   static byte[] animTable;
   static int screenState;
   static int menuIndex;
   static boolean isRunning;
   static Hero[] entities;
   static Sprite[] actors;
   static byte lastSetting;
   static int menuPage;
   static SpriteSheet fontSheet;
   static int[] indices;
   static String playerName;
   static byte langCode;
   static byte difficulty;
   static final byte[] commandTable;
   /**
    * Allocated on first use at 3982 bytes and reused by every later save and load.
    */
   static byte[] saveBuffer;
   public static boolean errorShown;
   public static int returnIndex;
   static byte vibrationSetting;
   static byte[] keyStates;
   static long blinkCounter;
   static boolean actionPressed;
   static byte[] tileStyles;

   // Moves the cursor in indices[0] through indices[1] entries, wrapping at both ends
   private static void updateMenuState(boolean checkSelection) {
      // On action, when indices[4] is -1, indices[5] is copied into lastSetting before any cursor
      // movement.
      if(checkSelection && actionPressed) {
         if(indices[4] == -1) {
            lastSetting = (byte)indices[5];
         }

      }
      // A negative key state counts as pressed, and both directions are checked in the same call.
      // For example, with indices[1] = 4 and the cursor at 0, pressing key 1 moves it to 3.
      if(keyStates[1] < 0) {
         if(indices[0] > 0) {
            --indices[0];
         } else {
            indices[0] = indices[1] - 1;
         }
      }

      if(keyStates[2] < 0) {
         if(indices[0] < indices[1]-1) {
            ++indices[0];
         } else {
            indices[0] = 0;
         }
      }

   }

   // Big-endian encoding helpers
   private static void writeShort(short value, byte[] buffer, int offset) {
      // For example, 0x1234 becomes 0x12 at offset and 0x34 at offset + 1.
      buffer[offset] = (byte)(value >>> 8);
      buffer[offset + 1] = (byte)(value & 255);
   }

   private static void writeInt(int value, byte[] buffer, int offset) {
      buffer[offset] = (byte)(value >>> 24);
      buffer[offset + 1] = (byte)(value >>> 16);
      buffer[offset + 2] = (byte)(value >>> 8);
      buffer[offset + 3] = (byte)(value & 255);
   }

   static int readInt(byte[] buffer, int offset) {
      // Each byte is masked with 255 so that a negative byte does not sign-extend and overwrite
      // the higher bits.
      return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
   }

   private static void writeLong(long value, byte[] buffer, int offset) {
      buffer[offset] = (byte)(value >>> 56);
      buffer[offset + 1] = (byte)(value >>> 48);
      buffer[offset + 2] = (byte)(value >>> 40);
      buffer[offset + 3] = (byte)(value >>> 32);
      buffer[offset + 4] = (byte)(value >>> 24);
      buffer[offset + 5] = (byte)(value >>> 16);
      buffer[offset + 6] = (byte)(value >>> 8);
      buffer[offset + 7] = (byte)(value & 255L);
   }

   static long readLong(byte[] buffer, int offset) {
      // Each byte is cast to long before shifting, because an int shift by 56 would be taken
      // modulo 32.
      return (long)(buffer[offset + 0] & 255) << 56 | (long)(buffer[offset + 1] & 255) << 48 | (long)(buffer[offset + 2] & 255) << 40 | (long)(buffer[offset + 3] & 255) << 32 | (long)(buffer[offset + 4] & 255) << 24 | (long)(buffer[offset + 5] & 255) << 16 | (long)(buffer[offset + 6] & 255) << 8 | buffer[offset + 7] & 255;
   }

   // Settings record: byte 0 holds the language code
   private static boolean syncSettings(boolean save, boolean loadOnly) {
      RecordStore store = null;
      RecordEnumeration enu = null;

      try {
         store = RecordStore.openRecordStore("MiamiNights" + 1, true);
         enu = store.enumerateRecords(null, null, false);
         // Reads whenever loadOnly is set or save is false; writes only when save is true and
         // loadOnly is false.
         if(loadOnly || !save) {
            try {
               // nextRecordId throws InvalidRecordIDException when the store has no records, which
               // is handled below as a failed load.
               byte[] data = store.getRecord(enu.nextRecordId());
               if(data.length < 1) {
                  return false;
               }

               // A record longer than commandTable makes arraycopy throw, and the outer catch
               // turns that into false.
               System.arraycopy(data, 0, commandTable, 0, data.length);
               langCode = commandTable[0];
               if(!loadOnly) {
                  return true;
               }

               return true;
            } catch (InvalidRecordIDException ex) {
               enu.reset();
               return false;
            }
         }

         // The current language code is written into byte 0 before the whole table is stored.
         commandTable[0] = langCode;
         if(enu.hasNextElement()) {
            // The first existing record is overwritten in place; only an empty store gets a new
            // record added.
            store.setRecord(enu.nextRecordId(), commandTable, 0, commandTable.length);
            return true;
         }

         store.addRecord(commandTable, 0, commandTable.length);
      } catch (Exception e) {
         return false;
      } finally {
         if(enu != null) {
            enu.destroy();
         }

         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException ex) {
               ;
            }
         }

         System.gc();
      }

      return true;
   }

   private static boolean syncSaveData(boolean save, boolean loadOnly, boolean keepState) {
      RecordStore store = null;
      RecordEnumeration enu = null;

      boolean result;
      try {
         if(saveBuffer == null) {
            saveBuffer = new byte[3982];
         }

         // Store index 0 holds the save block and store index 1 holds the settings.
         store = RecordStore.openRecordStore("MiamiNights" + 0, true);
         enu = store.enumerateRecords(null, null, false);
         if(!loadOnly && save) {
            Hero player = entities[0];
            saveBuffer[0] = vibrationSetting;
            saveBuffer[1] = difficulty;

            int i;
            // Player stats start at offset 2. The fixed fields that follow start at 49, so
            // statCount must not exceed 47.
            for(i = 0; i < Hero.statCount; ++i) {
               saveBuffer[2 + i] = (byte)player.stats[i];
            }

            // The offsets are fixed, so changing the size of any block shifts every later field
            // and makes records saved earlier unreadable.
            writeInt(player.counters[0], saveBuffer, 49);
            writeInt(player.counters[1], saveBuffer, 53);
            writeInt(player.stats[35], saveBuffer, 57);
            saveBuffer[61] = (byte)menuPage;
            writeLong(GameLogic.playTime, saveBuffer, 62);

            for(i = 0; i < 32; ++i) {
               saveBuffer[70 + i] = GameLogic.progressFlags[i];
            }

            for(i = 0; i < 16; ++i) {
               saveBuffer[102 + i] = GameLogic.unlockFlags[i];
            }

            for(i = 0; i < 39; ++i) {
               saveBuffer[118 + i] = Hero.slotValues[i];
               saveBuffer[157 + i] = Hero.slotExtras[i];
            }

            for(i = 0; i < 39; ++i) {
               saveBuffer[196 + i] = (byte)(Hero.slotUnlocked[i] ? 1 : 0);
            }

            for(i = 0; i < 16; ++i) {
               writeLong(Hero.timers[i], saveBuffer, 235 + i * 8);
            }

            for(i = 0; i < 46; ++i) {
               writeShort((short)Hero.amounts[i], saveBuffer, 363 + i * 2);
            }

            for(i = 0; i < player.flags.length; ++i) {
               saveBuffer[455 + i] = player.flags[i];
            }

            for(i = 0; i < 64; ++i) {
               if(i < GameLogic.records.length) {
                  writeLong(GameLogic.records[i], saveBuffer, 495 + i * 8);
               }
            }

            for(i = 0; i < 25; ++i) {
               saveBuffer[1007 + i] = (byte)Hero.statusTable[i];
            }

            for(i = 0; i < 168; ++i) {
               saveBuffer[1032 + i] = (byte)Hero.eventTable[i];
            }

            writeInt(Hero.totalCount, saveBuffer, 1200);

            for(i = 0; i < 200; ++i) {
               if(i < Hero.notesText.length()) {
                  // The notes text is padded with 0 up to 200 bytes, while the name below is
                  // padded with -127. Characters are truncated to their low byte.
                  saveBuffer[1204 + i] = (byte)Hero.notesText.charAt(i);
               } else {
                  saveBuffer[1204 + i] = 0;
               }
            }

            saveBuffer[1404] = Hero.currentMode;

            for(i = 0; i < 252; ++i) {
               saveBuffer[1405 + i] = decodeBuffer[i];
            }

            for(i = 0; i < 64; ++i) {
               saveBuffer[1657 + i] = animTable[i];
            }

            for(i = 0; i < 16; ++i) {
               saveBuffer[1721 + i] = tileStyles[i];
            }

            for(i = 0; i < 10; ++i) {
               if(i < playerName.length()) {
                  saveBuffer[1737 + i] = (byte)playerName.charAt(i);
               } else {
                  saveBuffer[1737 + i] = -127;
               }
            }

            // Each further entity takes 89 bytes starting at offset 1747, at most 25 of them
            int count = 0;
            // Scanning starts at 1 because entities[0] is the player, already written above. The
            // slot index goes into each entry's first byte.
            i = 1;
            do {
               if(i < entities.length) {
                  Hero hero = entities[i];
                  int base = 1747 + count * 89;
                  // Null slots and slots with null ids are skipped without using an entry, so
                  // entries are packed by count, not by slot. For example, the third stored hero
                  // has base 1747 + 2 * 89 = 1925.
                  if(hero == null || hero.ids == null) {
                     ++i;
                     continue;
                  }

                  // A 26th storable hero abandons the save with nothing written. The last allowed
                  // base, 1747 + 24 * 89 = 3883, ends at byte 3971, inside the 3982-byte buffer.
                  if(count >= 25) {
                     return false;
                  }

                  saveBuffer[base + 0] = (byte)i;
                  int k;
                  if(hero.firstParts != null) {
                     for(k = 0; k < 6; ++k) {
                        if(k < hero.firstParts.length) {
                           saveBuffer[base + 1 + k] = hero.firstParts[k];
                        }
                     }
                  }

                  if(hero.secondParts != null) {
                     for(k = 0; k < 6; ++k) {
                        if(k < hero.secondParts.length) {
                           saveBuffer[base + 7 + k] = hero.secondParts[k];
                        }
                     }
                  }

                  if(hero.thirdParts != null) {
                     for(k = 0; k < 6; ++k) {
                        if(k < hero.thirdParts.length) {
                           saveBuffer[base + 13 + k] = hero.thirdParts[k];
                        }
                     }
                  }

                  for(k = 0; k < 46; ++k) {
                     saveBuffer[base + 19 + k] = (byte)hero.stats[k];
                     // The second stat is stored shifted by 402
                     if(k == 1) {
                        saveBuffer[base + 19 + k] = (byte)(saveBuffer[base + 19 + k] - 402);
                     }
                  }

                  for(k = 0; k < 21; ++k) {
                     saveBuffer[base + 65 + k] = hero.attributes[k];
                  }

                  for(k = 0; k < 3; ++k) {
                     saveBuffer[base + 86 + k] = hero.ids[k];
                  }

                  ++count;
                  ++i;
                  continue;
               }

               // Reached once every entity slot has been scanned; the whole buffer is then written
               // as one record.
               if(enu.hasNextElement()) {
                  store.setRecord(enu.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                  return true;
               }

               store.addRecord(saveBuffer, 0, saveBuffer.length);
               break;
            } while(true);
         } else {
            try {
               byte[] data = store.getRecord(enu.nextRecordId());
               // Shorter records are rejected, and longer ones overflow saveBuffer in arraycopy
               // and are caught as failures, so only a record of exactly 3982 bytes loads.
               if(data.length < 3982) {
                  return false;
               }

               System.arraycopy(data, 0, saveBuffer, 0, data.length);
               // With loadOnly, the bytes stay in saveBuffer for other code to read, and no static
               // field is changed.
               if(loadOnly) {
                  return true;
               }

               vibrationSetting = saveBuffer[0];
               difficulty = saveBuffer[1];
               // When keepState is set, the vibration setting and difficulty are restored but the
               // menu page and the loaded marker are left unchanged.
               if(!keepState) {
                  menuPage = saveBuffer[61];
                  GameLogic.dataLoaded = true;
                  return true;
               }

               result = true;
            } catch (InvalidRecordIDException ex) {
               // Reached when the store is empty. The enumeration is reset, and the load reports
               // false.
               enu.reset();
               return false;
            }

            return result;
         }
      } catch (Exception e) {
         return false;
      } finally {
         if(enu != null) {
            enu.destroy();
         }

         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException ex) {
               ;
            }
         }

         System.gc();
      }

      return true;
   }

   // Two-choice confirmation dialog
   private static void paintDialog(Graphics graphics) {
      // Screen state 16 also blacks out a 10-pixel strip at the bottom.
      if(16 == screenState) {
         graphics.setColor(0);
         graphics.fillRect(0, 230, 320, 10);
      }

      Hero.drawBox(graphics, 13, 63, 293, 90, 16777215, 0, 0);
      graphics.setColor(296700);
      graphics.fillRect(14, 64, 291, 18);
      graphics.setColor(16777215);
      // While isRunning is set, the selection is forced to the right-hand choice on every frame.
      if(isRunning) {
         menuIndex = 0;
      }

      // The selected button gets the 296700 fill and the other gets white. menuIndex 1 marks the
      // left button, and menuIndex 0 marks the right one.
      if(menuIndex == 1) {
         graphics.setColor(296700);
      }

      graphics.fillRect(14, 131, 145, 21);
      if(menuIndex == 0) {
         graphics.setColor(296700);
      } else {
         graphics.setColor(16777215);
      }

      graphics.fillRect(160, 131, 145, 21);
      graphics.setColor(0);
      graphics.fillRect(13, 82, 293, 1);
      int titleId = 835;
      int leftId = 276;
      int rightId = 275;
      // Screens 6 and 23 show a different title and button texts from the default ones.
      if(6 == screenState || screenState == 23) {
         titleId = 41;
         leftId = 13;
         rightId = 14;
      }

      fontSheet.drawText(graphics, GloftMMN.getText(titleId), 160, 64, 17, 0);
      if(Hero.pendingMessage != null) {
         String message = Hero.wrapText(Hero.pendingMessage, 253);
         fontSheet.drawText(graphics, message, 160, 83, 17, 1);
      }

      // The last argument is 1 - menuIndex for the left label and menuIndex for the right, so the
      // two labels always use opposite styles.
      fontSheet.drawText(graphics, GloftMMN.getText(leftId), 27, 132, 20, 1 - menuIndex);
      fontSheet.drawText(graphics, GloftMMN.getText(rightId), 292, 132, 24, menuIndex);
      int cursorX = 20;
      if(menuIndex == 0) {
         cursorX = 298;
      }

      // The cursor is drawn for 8 of every 12 counter values, giving a blink. It sits at x = 20
      // beside the left choice or at x = 298 beside the right one.
      if(blinkCounter % 12L < 8L) {
         actors[5].animation.drawFrame(graphics, 31, 0, cursorX, 126, 0, 0, 0);
      }

      // Key 3 selects left (1) and key 4 selects right (0). When both are pressed, key 4 wins
      // because it is checked last.
      if(keyStates[3] < 0) {
         menuIndex = 1;
      }

      if(keyStates[4] < 0) {
         menuIndex = 0;
      }

      if(screenState != 23) {
         if(actionPressed && 6 != screenState) {
            // The pending action is masked to 0–255, and true is passed when the left choice is
            // selected. Screen 6 ignores the action key here.
            Hero.handleChoice(Hero.pendingAction & 255, menuIndex == 1);
            Hero.pendingMessage = null;
         }
      } else {
         // On screen 23, action or key 14 restores menuIndex from returnIndex and clears
         // errorShown. Only the right choice also clears the pending message.
         if(actionPressed || keyStates[14] < 0) {
            if(menuIndex == 1) {
               menuIndex = returnIndex;
               errorShown = false;
            } else {
               menuIndex = returnIndex;
               errorShown = false;
               Hero.pendingMessage = null;
            }
         }
      }

   }
}
