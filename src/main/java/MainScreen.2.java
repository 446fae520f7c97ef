/*
 * Part of a game canvas whose state lives in static fields shared by its methods. saveOrLoad packs
 * the player, board, item, quest and text state, plus up to 25 other heroes, into one fixed
 * 3982-byte buffer and stores it as a single record in a record store. When called to load
 * instead, it reads that record back into the same buffer and applies some of it right away.
 * drawSelectionMenu runs once per frame to draw a two-button prompt, reads key states to move the
 * selection, and answers the pending prompt when confirm is pressed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainScreen extends Canvas implements Runnable, PlayerListener {

    /**
     * Saved byte for byte at offsets 1405 to 1656, so changing its length means changing the save
     * layout and buffer size with it.
     */
    static byte[] keyTable = new byte[252];
    static short[] valueTable;
    static int gameState;
    static int selectedOption;
    static boolean resetSelection;
    /**
     * Index 0 is the player and goes into the fixed fields; heroes from index 1 go into the
     * 89-byte slots, and each slot keeps its index as a single byte.
     */
    static Hero[] heroes;
    static Actor[] actors;
    static int level = 0;
    static Sprite font;
    /**
     * A save keeps only the first 10 characters, each cut to its low 8 bits, and pads shorter
     * names with byte 129.
     */
    static String playerName;
    static byte difficulty = 2;
    /**
     * Allocated on the first saveOrLoad call and kept afterwards. Saves rebuild it and loads copy
     * the record into it, so it holds the last record written or read.
     */
    static byte[] saveBuffer = null;
    static byte vibration = 0;
    /**
     * drawSelectionMenu treats a negative entry as pressed.
     */
    static byte[] keyStates;
    /**
     * Drives the arrow blink in drawSelectionMenu: frameCount % 12 below 8 shows it for 8 of every
     * 12 frames.
     */
    static long frameCount = 0L;
    static boolean confirmPressed;
    static byte[] cellBytes;

    /**
     * A save happens only when isActualSave is true and areTheresRecordsOnDisc is false; every
     * other combination reads the first record. Returns false on any exception, an empty store, a
     * short record or too many heroes.
     */
    private static boolean saveOrLoad(boolean isActualSave, boolean areTheresRecordsOnDisc, boolean howDoWeLaunchThis) {

        // String concatenation appends the digit, so the store name ends in 0.
        String rsName = "MiamiNights" + 0;

        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        boolean success = false;
        try {
            if (saveBuffer == null) {
                // 3982 bytes hold the fixed fields (0 to 1746) plus 25 hero slots of 89 bytes,
                // which end at 3971. The buffer is reused; a save zeroes the slots it leaves
                // unused.
                saveBuffer = new byte[3982];
            }

            recordStore = RecordStore.openRecordStore(rsName, true);
            recordEnumeration = recordStore.enumerateRecords(null, null, false);
            // If both flags are true, the load branch below runs and reports whether a valid
            // record exists.
            if (!areTheresRecordsOnDisc && isActualSave) {
                // serialize the player and the global state into the save buffer
                Hero hero = heroes[0];
                saveBuffer[0] = vibration;
                saveBuffer[1] = difficulty;

                // Each stat is cast to byte, so only its low 8 bits survive.
                for (int i = 0; i < Hero.statCount; i++) {
                    saveBuffer[i + 2] = (byte) hero.stats[i];
                }

                writeInt(hero.counters[0], saveBuffer, 49);
                writeInt(hero.counters[1], saveBuffer, 53);
                writeInt(hero.stats[35], saveBuffer, 57);
                saveBuffer[61] = (byte) level;
                writeInt(Board.money, saveBuffer, 62);
                // Money sits at 62 and the tile states start at 70, leaving 8 bytes for the int,
                // the same stride the score and timer loops use.
                for (int i = 0; i < 32; i++) {
                    saveBuffer[i + 70] = Board.tileStates[i];
                }
                for (int i = 0; i < 16; i++) {
                    saveBuffer[i + 102] = Board.slotStates[i];
                }
                for (int i = 0; i < 39; i++) {
                    saveBuffer[i + 118] = Hero.itemStates[i];
                    saveBuffer[i + 157] = Hero.itemCounts[i];
                }
                for (int i = 0; i < 39; i++) {
                    saveBuffer[i + 196] = Hero.itemUnlocked[i] ? (byte) 1 : (byte) 0;
                }
                for (int i = 0; i < 16; i++) {
                    writeInt(Hero.scores[i], saveBuffer, i * 8 + 235);
                }
                for (int i = 0; i < 46; i++) {
                    writeShort((short) (int) Hero.attributes[i], saveBuffer, i * 2 + 363);
                }
                for (int i = 0; i < hero.inventory.length; i++) {
                    saveBuffer[i + 455] = hero.inventory[i];
                }
                for (int i = 0; i < 64; i++) {
                    if (i < Board.timers.length) {
                        writeInt(Board.timers[i], saveBuffer, i * 8 + 495);
                    }
                }
                for (int i = 0; i < 25; i++) {
                    saveBuffer[i + 1007] = (byte) Hero.questStates[i];
                }
                for (int i = 0; i < 168; i++) {
                    saveBuffer[i + 1032] = (byte) Hero.eventStates[i];
                }
                writeInt(Hero.progress, saveBuffer, 1200);
                // Notes are cut or zero-padded to exactly 200 bytes at 1204 to 1403, with no
                // separate length stored.
                for (int i = 0; i < 200; i++) {
                    if (i < Hero.notes.length()) {
                        saveBuffer[i + 1204] = (byte) Hero.notes.charAt(i);
                    } else {
                        saveBuffer[i + 1204] = 0;
                    }
                }
                saveBuffer[1404] = Hero.stage;
                for (int i = 0; i < 252; i++) {
                    saveBuffer[i + 1405] = keyTable[i];
                }
                for (int i = 0; i < 64; i++) {
                    saveBuffer[i + 1657] = flagTable[i];
                }
                for (int i = 0; i < 16; i++) {
                    saveBuffer[i + 1721] = cellBytes[i];
                }
                for (int i = 0; i < 10; i++) {
                    if (i < playerName.length()) {
                        saveBuffer[i + 1737] = (byte) playerName.charAt(i);
                    } else {
                        saveBuffer[i + 1737] = (byte) 129;
                    }
                }
                // other heroes: 89 bytes each, at most 25 of them
                int slotCount = 0;
                for (int heroIndex = 1; heroIndex < heroes.length; heroIndex++) {
                    hero = heroes[heroIndex];
                    // slotCount grows only for heroes that are written, so slots stay packed. For
                    // example, with heroes[1] null and heroes[2] present, hero 2 lands at 1747.
                    int slotStart = 1747 + slotCount * 89;
                    if (hero == null || hero.traits == null) {
                        continue;
                    }
                    // The 26th hero to write aborts the save before any record is stored; the
                    // finally block still closes the store.
                    if ((slotCount >= 25)) {
                        return false;
                    }
                    saveBuffer[slotStart + 0] = (byte) heroIndex;
                    if (hero.headParts != null) {
                        for (int i = 0; i < 6; i++) {
                            if (i < hero.headParts.length) {
                                saveBuffer[slotStart + 1 + i] = hero.headParts[i];
                            }
                        }
                    }
                    if (hero.bodyParts != null) {
                        for (int i = 0; i < 6; i++) {
                            if (i < hero.bodyParts.length) {
                                saveBuffer[slotStart + 7 + i] = hero.bodyParts[i];
                            }
                        }
                    }
                    if (hero.legParts != null) {
                        for (int i = 0; i < 6; i++) {
                            if (i < hero.legParts.length) {
                                saveBuffer[slotStart + 13 + i] = hero.legParts[i];
                            }
                        }
                    }
                    for (int i = 0; i < 46; i++) {
                        saveBuffer[slotStart + 19 + i] = (byte) hero.stats[i];
                        if (i == 1) {
                            // The compound assignment narrows back to byte, so the slot holds the
                            // low 8 bits of stat minus 402. For example, 500 casts to -12, and -12
                            // - 402 = -414 narrows to 98, which is 500 - 402.
                            saveBuffer[slotStart + 19 + i] -= 402;
                        }
                    }
                    for (int i = 0; i < 21; i++) {
                        saveBuffer[slotStart + 65 + i] = hero.relations[i];
                    }
                    for (int i = 0; i < 3; i++) {
                        saveBuffer[slotStart + 86 + i] = hero.traits[i];
                    }
                    slotCount++;
                }
                // Slots past the last hero are zeroed as in a new buffer, so heroes left there by
                // an earlier save or load are not written again; index byte 0 marks an empty slot.
                for (int i = 1747 + slotCount * 89; i < 1747 + 25 * 89; i++) {
                    saveBuffer[i] = 0;
                }

                // Only the first record in the enumeration is kept current, and its contents are
                // overwritten in place.
                if (recordEnumeration.hasNextElement()) {
                    recordStore.setRecord(recordEnumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                } else {
                    recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
                return true;
            }
            try {
                // On an empty store nextRecordId throws InvalidRecordIDException, which is handled
                // below and leaves success false.
                byte[] data = recordStore.getRecord(recordEnumeration.nextRecordId());
                // A record longer than the buffer makes arraycopy throw, which the outer catch
                // turns into false, so only exactly 3982-byte records load.
                if (data.length < 3982) {
                    return false;
                }

                System.arraycopy(data, 0, saveBuffer, 0, data.length);
                // Probe mode stops here: the record is valid and now sits in saveBuffer, but no
                // state is applied.
                if (areTheresRecordsOnDisc) {
                    return true;
                }
                vibration = saveBuffer[0];
                difficulty = saveBuffer[1];
                // When howDoWeLaunchThis is false, it marks the board as restored and takes the
                // level. When it is true, only the two settings are applied, and success is
                // returned after the finally block.
                if (!howDoWeLaunchThis) {
                    Board.restored = true;
                    level = saveBuffer[61];
                    return true;
                }
                success = true;
            } catch (InvalidRecordIDException e) {
                recordEnumeration.reset();
            }
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every return path above, so the enumeration and store are released even
            // after an early return or an exception.
            if (recordEnumeration != null) {
                recordEnumeration.destroy();
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
            System.gc();
        }
        return success;
    }

    /**
     * Draws one frame of the prompt box and then updates selectedOption from keys, so a change is
     * drawn on the following frame.
     */
    private static void drawSelectionMenu(Graphics g) {
        // State 16 also blanks a black strip 20 pixels high at y 278 across the 240-pixel width.
        if (gameState == 16) {
            g.setColor(0);
            g.fillRect(0, 278, 240, 20);
        }
        Hero.drawBox(g, 3, 111, 233, 90, 16777215, 0, 0);
        g.setColor(296700);
        g.fillRect(4, 112, 231, 18);
        g.setColor(16777215);
        // While the flag stays set, every frame forces the first option back, which also undoes
        // the key moves made in the previous frame.
        if (resetSelection) {
            selectedOption = 0;
        }

        // The left button takes the title bar color when option 1 is selected and stays white
        // otherwise, since white was set just above.
        if (selectedOption == 1) {
            g.setColor(296700);
        }

        //left button
        g.fillRect(4, 179, 115, 21);

        if (selectedOption == 0) {
            g.setColor(296700);
        } else {
            g.setColor(16777215);
        }

        //right button
        g.fillRect(120, 179, 115, 21);

        //black horizontal line
        g.setColor(0);
        g.fillRect(3, 130, 233, 1);

        int titleId = 835;
        int leftTextId = 276;
        int rightTextId = 275;
        // State 6 swaps in a different title and button labels.
        if (6 == gameState) {
            titleId = 55;
            leftTextId = 14;
            rightTextId = 15;
        }
        font.drawString(g, GloftMMN.getString(titleId), 120, 112, Graphics.TOP | Graphics.HCENTER, 0);
        if (Hero.pendingMessage != null) {
            String wrapped = Hero.wrapText(Hero.pendingMessage, 213);
            font.drawString(g, wrapped, 120, 131, Graphics.TOP | Graphics.HCENTER, 1);
        }

        //button labels
        font.drawString(g, GloftMMN.getString(leftTextId), 17, 180, Graphics.TOP | Graphics.LEFT, 1 - selectedOption);
        font.drawString(g, GloftMMN.getString(rightTextId), 222, 180, Graphics.TOP | Graphics.RIGHT, selectedOption);

        //blinking arrow
        int arrowY = 10;
        if (selectedOption == 0) {
            arrowY = 228;
        }
        if (frameCount % 12L < 8L) {
            actors[5].sprite.drawFrame(g, 31, 0, arrowY, 174, 0, 0, 0);
        }
        // If both keys read pressed, the second check wins and option 0 is chosen.
        if (keyStates[3] < 0) {
            selectedOption = 1;
        }
        if (keyStates[4] < 0) {
            selectedOption = 0;
        }
        // In state 6, confirm does not answer here. Otherwise the prompt id is masked to 0 to 255,
        // the answer is true when option 1 is selected, and the message is cleared so the box
        // stops drawing its text.
        if (confirmPressed && 6 != gameState) {
            Hero.answerPrompt(Hero.pendingPromptId & 0xff, selectedOption == 1);
            Hero.pendingMessage = null;
        }
    }
}
