import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainScreen extends Canvas implements Runnable, PlayerListener {

    static byte[] keyTable = new byte[252];
    static short[] valueTable;
    static int gameState;
    static int selectedOption;
    static boolean resetSelection;
    static Hero[] heroes;
    static Actor[] actors;
    static int level = 0;
    static Sprite font;
    static String playerName;
    static byte difficulty = 2;
    static byte[] saveBuffer = null;
    static byte savedOption = 0;
    static byte[] keyStates;
    static long frameCount = 0L;
    static boolean confirmPressed;
    static byte[] cellBytes;

    /**
     * Writes when isActualSave is set and areTheresRecordsOnDisc is clear. Otherwise it reads the
     * first record: a probe (areTheresRecordsOnDisc) only fills saveBuffer, and a full load also
     * restores the option and difficulty. Any exception gives false, and an empty store also gives
     * false.
     */
    private static boolean saveOrLoad(boolean isActualSave, boolean areTheresRecordsOnDisc, boolean howDoWeLaunchThis) {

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
            if (!areTheresRecordsOnDisc && isActualSave) {
                // serialize the player and the global state into the save buffer
                Hero lf = heroes[0];
                saveBuffer[0] = savedOption;
                saveBuffer[1] = difficulty;

                for (int i1 = 0; i1 < Hero.statCount; i1++) {
                    saveBuffer[i1 + 2] = (byte) lf.stats[i1];
                }

                // Fixed layout, for example: scores use an 8-byte stride at 235 to 362, attributes
                // use 2 bytes each at 363 to 454, and timers use an 8-byte stride at 495 to 1006.
                // Any offset change must move every later field and the load code with it.
                writeInt(lf.counters[0], saveBuffer, 49);
                writeInt(lf.counters[1], saveBuffer, 53);
                writeInt(lf.stats[35], saveBuffer, 57);
                saveBuffer[61] = (byte) level;
                writeInt(Board.money, saveBuffer, 62);
                for (int i1 = 0; i1 < 32; i1++) {
                    saveBuffer[i1 + 70] = Board.tileStates[i1];
                }
                for (int i1 = 0; i1 < 16; i1++) {
                    saveBuffer[i1 + 102] = Board.slotStates[i1];
                }
                for (int i1 = 0; i1 < 39; i1++) {
                    saveBuffer[i1 + 118] = Hero.itemStates[i1];
                    saveBuffer[i1 + 157] = Hero.itemCounts[i1];
                }
                for (int i1 = 0; i1 < 39; i1++) {
                    saveBuffer[i1 + 196] = Hero.itemUnlocked[i1] ? (byte) 1 : (byte) 0;
                }
                for (int i1 = 0; i1 < 16; i1++) {
                    writeInt(Hero.scores[i1], saveBuffer, i1 * 8 + 235);
                }
                for (int i1 = 0; i1 < 46; i1++) {
                    // Attributes are cut to 16 bits.
                    writeShort((short) (int) Hero.attributes[i1], saveBuffer, i1 * 2 + 363);
                }
                for (int i1 = 0; i1 < lf.inventory.length; i1++) {
                    saveBuffer[i1 + 455] = lf.inventory[i1];
                }
                for (int i1 = 0; i1 < 64; i1++) {
                    if (i1 < Board.timers.length) {
                        writeInt(Board.timers[i1], saveBuffer, i1 * 8 + 495);
                    }
                }
                for (int i1 = 0; i1 < 25; i1++) {
                    saveBuffer[i1 + 1007] = (byte) Hero.questStates[i1];
                }
                for (int i1 = 0; i1 < 168; i1++) {
                    saveBuffer[i1 + 1032] = (byte) Hero.eventStates[i1];
                }
                writeInt(Hero.progress, saveBuffer, 1200);
                for (int i1 = 0; i1 < 200; i1++) {
                    // Notes are cut to 200 chars and padded with 0. Each char keeps only its low 8
                    // bits.
                    if (i1 < Hero.notes.length()) {
                        saveBuffer[i1 + 1204] = (byte) Hero.notes.charAt(i1);
                    } else {
                        saveBuffer[i1 + 1204] = 0;
                    }
                }
                saveBuffer[1404] = Hero.stage;
                for (int i1 = 0; i1 < 252; i1++) {
                    saveBuffer[i1 + 1405] = keyTable[i1];
                }
                for (int i1 = 0; i1 < 64; i1++) {
                    saveBuffer[i1 + 1657] = flagTable[i1];
                }
                for (int i1 = 0; i1 < 16; i1++) {
                    saveBuffer[i1 + 1721] = cellBytes[i1];
                }
                for (int i1 = 0; i1 < 10; i1++) {
                    if (i1 < playerName.length()) {
                        saveBuffer[i1 + 1737] = (byte) playerName.charAt(i1);
                    } else {
                        // The name is padded with 129 rather than 0, up to 10 bytes.
                        saveBuffer[i1 + 1737] = (byte) 129;
                    }
                }
                // other heroes: 89 bytes each, at most 25 of them
                int parseIndex = 0;
                // Slot bytes: 0 is the hero index, 1 to 18 are three 6-byte part arrays, 19 to 64
                // are stats, 65 to 85 are relations, and 86 to 88 are traits.
                for (int i2 = 1; i2 < heroes.length; i2++) {
                    lf = heroes[i2];
                    int i2x = 1747 + parseIndex * 89;
                    // Heroes that are null or have no traits take no slot, so slots stay packed.
                    if (lf == null || lf.traits == null) {
                        continue;
                    }
                    if ((parseIndex >= 25)) {
                        // A 26th hero aborts the save before anything is written to the store.
                        return false;
                    }
                    saveBuffer[i2x + 0] = (byte) i2;
                    if (lf.headParts != null) {
                        for (int i1 = 0; i1 < 6; i1++) {
                            if (i1 < lf.headParts.length) {
                                saveBuffer[i2x + 1 + i1] = lf.headParts[i1];
                            }
                        }
                    }
                    if (lf.bodyParts != null) {
                        for (int i1 = 0; i1 < 6; i1++) {
                            if (i1 < lf.bodyParts.length) {
                                saveBuffer[i2x + 7 + i1] = lf.bodyParts[i1];
                            }
                        }
                    }
                    if (lf.legParts != null) {
                        for (int i1 = 0; i1 < 6; i1++) {
                            if (i1 < lf.legParts.length) {
                                saveBuffer[i2x + 13 + i1] = lf.legParts[i1];
                            }
                        }
                    }
                    for (int i1 = 0; i1 < 46; i1++) {
                        saveBuffer[i2x + 19 + i1] = (byte) lf.stats[i1];
                        if (i1 == 1) {
                            saveBuffer[i2x + 19 + i1] -= 402;
                        }
                    }
                    for (int i1 = 0; i1 < 21; i1++) {
                        saveBuffer[i2x + 65 + i1] = lf.relations[i1];
                    }
                    for (int i2i = 0; i2i < 3; i2i++) {
                        saveBuffer[i2x + 86 + i2i] = lf.traits[i2i];
                    }
                    parseIndex++;
                }
                // Slots past the last hero are zeroed as in a new buffer, so heroes left there by
                // an earlier save or load are not written again; index byte 0 marks an empty slot.
                for (int i1 = 1747 + parseIndex * 89; i1 < 1747 + 25 * 89; i1++) {
                    saveBuffer[i1] = 0;
                }

                if (recordEnumeration.hasNextElement()) {
                    // Overwrites the first record so the store keeps a single save.
                    recordStore.setRecord(recordEnumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                } else {
                    recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
                return true;
            }
            try {
                byte[] data = recordStore.getRecord(recordEnumeration.nextRecordId());
                // Short records are rejected. A record longer than the buffer makes arraycopy
                // throw, and the outer catch then returns false.
                if (data.length < 3982) {
                    return false;
                }

                System.arraycopy(data, 0, saveBuffer, 0, data.length);
                if (areTheresRecordsOnDisc) {
                    return true;
                }
                savedOption = saveBuffer[0];
                difficulty = saveBuffer[1];
                // Only this path sets Board.restored and level. When howDoWeLaunchThis is set,
                // only the buffer, option and difficulty are loaded.
                if (!howDoWeLaunchThis) {
                    Board.restored = true;
                    level = saveBuffer[61];
                    return true;
                }
                success = true;
            } catch (InvalidRecordIDException e) {
                // Reached when the store has no records. success stays false.
                recordEnumeration.reset();
            }
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every return, so the store is always closed.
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

    private static void drawSelectionMenu(Graphics g) {
        if (gameState == 16) {
            g.setColor(0);
            g.fillRect(0, 278, 240, 20);
        }
        Hero.drawBox(g, 3, 111, 233, 90, 16777215, 0, 0);
        g.setColor(296700);
        g.fillRect(4, 112, 231, 18);
        g.setColor(16777215);
        // While resetSelection is set, every frame forces the left option.
        if (resetSelection) {
            selectedOption = 0;
        }

        // The left button takes the 296700 fill when option 1 is selected, and the right button
        // takes it when option 0 is selected.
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

        int text1 = 835;
        int prof = 276;
        int play = 275;
        // State 6 swaps in a different title and button text.
        if (6 == gameState) {
            text1 = 55;
            prof = 14;
            play = 15;
        }
        font.drawString(g, GloftMMN.getString(text1), 120, 112, Graphics.TOP | Graphics.HCENTER, 0);
        if (Hero.pendingMessage != null) {
            String s4 = Hero.wrapText(Hero.pendingMessage, 213);
            font.drawString(g, s4, 120, 131, Graphics.TOP | Graphics.HCENTER, 1);
        }

        //button labels
        font.drawString(g, GloftMMN.getString(prof), 17, 180, Graphics.TOP | Graphics.LEFT, 1 - selectedOption);
        font.drawString(g, GloftMMN.getString(play), 222, 180, Graphics.TOP | Graphics.RIGHT, selectedOption);

        //blinking arrow
        int arrowY = 10;
        if (selectedOption == 0) {
            arrowY = 228;
        }
        // Blinks the arrow so it shows for 8 of every 12 frames.
        if (frameCount % 12L < 8L) {
            actors[5].sprite.drawFrame(g, 31, 0, arrowY, 174, 0, 0, 0);
        }
        // Input is read after drawing, so a change appears on the next frame.
        if (keyStates[3] < 0) {
            selectedOption = 1;
        }
        if (keyStates[4] < 0) {
            selectedOption = 0;
        }
        // In state 6, confirming never answers the prompt. Elsewhere the prompt id is masked to 0
        // to 255, and option 1 is passed as true.
        if (confirmPressed && 6 != gameState) {
            Hero.answerPrompt(Hero.pendingPromptId & 0xff, selectedOption == 1);
            Hero.pendingMessage = null;
        }
    }
}
