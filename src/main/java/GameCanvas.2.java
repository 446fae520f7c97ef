/*
 * Saves and loads game state through MIDP record stores, and drives a menu cursor and a two-button
 * confirm dialog. The write helpers and readInt/readLong pack and unpack values big-endian in byte
 * arrays. accessSave lays player stats, shared tables and up to 25 fixed-size entry blocks into
 * one 3982-byte record, while accessSettings keeps a one-byte record in a second store. A third
 * store holds the vibrate and reward values as decimal-text records 1 and 2, created by
 * initSettingsStore and later rewritten or read by id. All state lives in static fields shared by
 * the storage and drawing code.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    static byte[][] dataBlocks;
    static int[] counters;
    static byte[] frameBuffer;
    static byte[] equipSlots;
    static int screenState;
    static int phase;
    static boolean justShown;
    static AnimData[] levelList;
    static Sprite2[] hudSprites;
    static byte lastMenuId;
    static int focusIndex;
    static Sprite font;
    static int[] menuParams;
    static String playerName;
    static byte igpVisited;
    static byte rewardKind;
    /**
     * One-byte scratch record for accessSettings; its only byte mirrors igpVisited.
     */
    static final byte[] recordBuffer = new byte[1];
    /**
     * Created lazily on the first accessSave call at the full 3982-byte record size, then reused
     * by every later save and load.
     */
    static byte[] saveBuffer;
    public static RecordStore gameStore;
    static byte vibrateEnabled;
    /**
     * A negative entry means the key is pressed; index 1 moves the cursor up, 2 down, 3 and 4 pick
     * the confirm button.
     */
    static byte[] keyStates;
    static long frameCount;
    static boolean selectPressed;
    static byte[] missionTiles;

    /**
     * menuParams[0] is the cursor index and menuParams[1] the item count; the index wraps at both
     * ends, so with 4 items, up from 0 gives 3 and down from 3 gives 0.
     */
    private static void updateSelection(boolean pressed) {
        // A select press is recorded into lastMenuId only when menuParams[4] is -1, with
        // menuParams[5] as the id stored.
        if (pressed && selectPressed && menuParams[4] == -1) {
            lastMenuId = (byte) menuParams[5];
        }
        if (keyStates[1] < 0) {
            if (menuParams[0] > 0) {
                menuParams[0]--;
            } else {
                menuParams[0] = menuParams[1] - 1;
            }
        }
        if (keyStates[2] < 0) {
            if (menuParams[0] < menuParams[1] - 1) {
                menuParams[0]++;
            } else {
                menuParams[0] = 0;
            }
        }
    }

    /**
     * Big-endian: 258 is written as 0x01 then 0x02.
     */
    private static void writeShort(short value, byte[] buf, int pos) {
        buf[pos] = (byte) (value >>> 8);
        buf[pos + 1] = (byte) (value & 0xFF);
    }

    private static void writeInt(int value, byte[] buf, int pos) {
        buf[pos] = (byte) (value >>> 24);
        buf[pos + 1] = (byte) (value >>> 16);
        buf[pos + 2] = (byte) (value >>> 8);
        buf[pos + 3] = (byte) (value & 0xFF);
    }

    /**
     * Each byte is masked with 255 so sign extension cannot leak into the higher bits; bytes 00 00
     * 01 02 read back as 258.
     */
    static int readInt(byte [] buf, int pos) {
        return (int) ((((long) (buf[pos] & 255)) << 24) | (((long) (buf[pos + 1] & 255)) << 16) | (((long) (buf[pos + 2] & 255)) << 8) | ((long) (buf[pos + 3] & 255)));
    }

    /**
     * Most significant byte first, matching readLong, so a value written at an offset reads back
     * unchanged from the same offset.
     */
    private static void writeLong(long value, byte[] buf, int pos) {
        buf[pos] = (byte) (value >>> 56);
        buf[pos + 1] = (byte) (value >>> 48);
        buf[pos + 2] = (byte) (value >>> 40);
        buf[pos + 3] = (byte) (value >>> 32);
        buf[pos + 4] = (byte) (value >>> 24);
        buf[pos + 5] = (byte) (value >>> 16);
        buf[pos + 6] = (byte) (value >>> 8);
        buf[pos + 7] = (byte) (value & 255);
    }

    static long readLong(byte [] buf, int pos) {
        return ((long) (buf[pos + 0] & 255) << 56) | ((long) (buf[pos + 1] & 255) << 48)
                | ((long) (buf[pos + 2] & 255) << 40) | ((long) (buf[pos + 3] & 255) << 32)
                | ((long) (buf[pos + 4] & 255) << 24) | ((long) (buf[pos + 5] & 255) << 16)
                | ((long) (buf[pos + 6] & 255) << 8) | (long) (buf[pos + 7] & 255);
    }

    /**
     * With save set and readOnly clear, writes igpVisited as a single-byte record; otherwise it
     * reads that record back into igpVisited. Any exception makes the result false, and the
     * finally block always releases the enumeration and closes the store.
     */
    private static boolean accessSettings(boolean save, boolean readOnly) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            // The second argument creates the store if it does not exist yet, so a first run finds
            // it empty.
            store = RecordStore.openRecordStore(
                new StringBuffer().append("MiamiNights").append(1).toString(), true);
            enumeration = store.enumerateRecords(null, null, false);
            if (!readOnly && save) {
                recordBuffer[0] = igpVisited;

                // The first record found is overwritten; a new one is added only when the store is
                // empty, so the store keeps a single record.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), recordBuffer, 0, recordBuffer.length);
                } else {
                    store.addRecord(recordBuffer, 0, recordBuffer.length);
                }
                return true;
            } else {
                try {
                    // On an empty store nextRecordId throws InvalidRecordIDException, which is
                    // reported as false.
                    byte[] record = store.getRecord(enumeration.nextRecordId());

                    if (record.length < 1) {
                        return false;
                    }

                    // The copy length is the record's own length, so a record longer than the
                    // one-byte buffer throws and the outer catch returns false.
                    System.arraycopy(record, 0, recordBuffer, 0, record.length);
                    igpVisited = recordBuffer[0];

                    if (!readOnly) {
                        return true;
                    }
                } catch (InvalidRecordIDException ex) {
                    enumeration.reset();
                    return false;
                }
            }
        } catch (Exception ex) {
            return false;
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
            System.gc();
        }
        return true;
    }

    /**
     * Save mode (save set, readOnly clear) serializes the shared state into saveBuffer and writes
     * it as the store's single record. Otherwise the record is read into saveBuffer: readOnly
     * stops there, and the other paths restore vibrateEnabled and rewardKind, with restore clear
     * also restoring focusIndex and setting GameSettings.loaded.
     */
    private static boolean accessSave(boolean save, boolean readOnly, boolean restore) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            if (saveBuffer == null) {
                saveBuffer = new byte[3982];
            }

            store = RecordStore.openRecordStore(
                new StringBuffer().append("MiamiNights").append(0).toString(), true);
            enumeration = store.enumerateRecords(null, null, false);
            if (!readOnly && save) {
                AnimData player = levelList[0];
                saveBuffer[0] = vibrateEnabled;
                saveBuffer[1] = rewardKind;

                // Stats start at offset 2; the next field is at 49, so statCount must not exceed
                // 47 or it overlaps the coordinates.
                for (int i = 0; i < AnimData.statCount; i++) {
                    saveBuffer[2 + i] = (byte) player.stats[i];
                }

                writeInt(player.coords[0], saveBuffer, 49);
                writeInt(player.coords[1], saveBuffer, 53);
                // Stat 35 is stored again in full here, since the loop above keeps only the low 8
                // bits of each stat.
                writeInt(player.stats[35], saveBuffer, 57);
                saveBuffer[61] = (byte) focusIndex;
                writeLong(GameSettings.savedTime, saveBuffer, 62);

                for (int i = 0; i < 32; i++) {
                    saveBuffer[70 + i] = GameSettings.settingsBytes[i];
                }

                for (int i = 0; i < 16; i++) {
                    saveBuffer[102 + i] = GameSettings.extraBytes[i];
                }

                for (int i = 0; i < 39; i++) {
                    saveBuffer[118 + i] = AnimData.entryValues[i];
                    saveBuffer[157 + i] = AnimData.entryExtras[i];
                }

                for (int i = 0; i < 39; i++) {
                    saveBuffer[196 + i] = AnimData.entryFlags[i] ? (byte) 1 : (byte) 0;
                }

                for (int i = 0; i < 16; i++) {
                    writeLong(AnimData.savedLongs[i], saveBuffer, 235 + i * 8);
                }

                for (int i = 0; i < 46; i++) {
                    writeShort((short) AnimData.shortValues[i], saveBuffer, 363 + i * 2);
                }

                for (int i = 0; i < player.extraBytes.length; i++) {
                    saveBuffer[455 + i] = player.extraBytes[i];
                }

                // 64 slots of 8 bytes fill offsets 495 to 1006; slots past the array length keep
                // whatever the buffer already held.
                for (int i = 0; i < 64; i++) {
                    if (i < GameSettings.longValues.length) {
                        writeLong(GameSettings.longValues[i], saveBuffer, 495 + i * 8);
                    }
                }

                for (int i = 0; i < 25; i++) {
                    saveBuffer[1007 + i] = (byte) AnimData.slotTable[i];
                }

                for (int i = 0; i < 168; i++) {
                    saveBuffer[1032 + i] = (byte) AnimData.gridTable[i];
                }

                writeInt(AnimData.savedInt, saveBuffer, 1200);

                // Characters are truncated to their low 8 bits, and the text is padded with zeros
                // up to 200 bytes.
                for (int i = 0; i < 200; i++) {
                    if (i < AnimData.savedText.length()) {
                        saveBuffer[1204 + i] = (byte) AnimData.savedText.charAt(i);
                    } else {
                        saveBuffer[1204 + i] = 0;
                    }
                }

                saveBuffer[1404] = AnimData.savedFlag;

                for (int i = 0; i < 252; i++) {
                    saveBuffer[1405 + i] = frameBuffer[i];
                }

                for (int i = 0; i < 64; i++) {
                    saveBuffer[1657 + i] = equipSlots[i];
                }

                for (int i = 0; i < 16; i++) {
                    saveBuffer[1721 + i] = missionTiles[i];
                }

                // Names longer than 10 characters are cut; shorter ones are padded with -127
                // bytes.
                for (int i = 0; i < 10; i++) {
                    if (i < playerName.length()) {
                        saveBuffer[1737 + i] = (byte) playerName.charAt(i);
                    } else {
                        saveBuffer[1737 + i] = -127;
                    }
                }

                // Each further entry takes an 89-byte block starting at offset 1747
                int count = 0;
                // Index 0 is the player, saved above; only entries with extraData take a block.
                // Blocks are packed in order, so the third qualifying entry starts at 1747 + 2 *
                // 89 = 1925.
                for (int i = 1; i < levelList.length; i++) {
                    AnimData person = levelList[i];
                    int base = 1747 + count * 89;
                    if (person != null && person.extraData != null) {
                        // The 25th block ends at 1747 + 25 * 89 = 3972, inside the 3982-byte
                        // buffer; a 26th qualifying entry aborts the save before any record is
                        // written and returns false.
                        if (count >= 25) {
                            return false;
                        }

                        // The first block byte holds the entry's index in levelList; only its low
                        // 8 bits are kept.
                        saveBuffer[base + 0] = (byte) i;
                        // Each part array gets six bytes at block offsets 1, 7 and 13; a null or
                        // shorter array leaves those bytes as they were in the reused buffer.
                        if (person.firstParts != null) {
                            for (int j = 0; j < 6; j++) {
                                if (j < person.firstParts.length) {
                                    saveBuffer[base + 1 + j] = person.firstParts[j];
                                }
                            }
                        }

                        if (person.secondParts != null) {
                            for (int j = 0; j < 6; j++) {
                                if (j < person.secondParts.length) {
                                    saveBuffer[base + 7 + j] = person.secondParts[j];
                                }
                            }
                        }

                        if (person.thirdParts != null) {
                            for (int j = 0; j < 6; j++) {
                                if (j < person.thirdParts.length) {
                                    saveBuffer[base + 13 + j] = person.thirdParts[j];
                                }
                            }
                        }

                        for (int j = 0; j < 46; j++) {
                            saveBuffer[base + 19 + j] = (byte) person.stats[j];
                            if (j == 1) {
                                saveBuffer[base + 19 + j] -= 402;
                            }
                        }

                        for (int j = 0; j < 21; j++) {
                            saveBuffer[base + 65 + j] = person.attributes[j];
                        }

                        for (int j = 0; j < 3; j++) {
                            saveBuffer[base + 86 + j] = person.extraData[j];
                        }

                        count++;
                    }
                }

                // Same single-record rule as accessSettings: the first record is overwritten, or
                // one is added to an empty store.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                } else {
                    store.addRecord(saveBuffer, 0, saveBuffer.length);
                }
                return true;
            } else {
                byte[] record;
                try {
                    record = store.getRecord(enumeration.nextRecordId());
                } catch (InvalidRecordIDException ex) {
                    enumeration.reset();
                    return false;
                }

                // Records shorter than the full layout are rejected; a longer one would make the
                // copy below throw, which also returns false.
                if (record.length < 3982) {
                    return false;
                }

                System.arraycopy(record, 0, saveBuffer, 0, record.length);

                if (readOnly) {
                    return true;
                }

                vibrateEnabled = saveBuffer[0];
                rewardKind = saveBuffer[1];

                // Only focusIndex is restored here; with restore set, the method returns true
                // after restoring the first two bytes.
                if (!restore) {
                    focusIndex = saveBuffer[61];
                    GameSettings.loaded = true;
                    return true;
                }
            }
        } catch (Exception ex) {
            return false;
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
            System.gc();
        }
        return true;
    }

    /**
     * Returns false only when the store was empty and has just been seeded; errors are printed and
     * still give true.
     */
    private static boolean initSettingsStore() {
        try {
            gameStore = RecordStore.openRecordStore("gstor", true);

            int numRecords = gameStore.getNumRecords();
            if (numRecords <= 0) {
                // The values are stored as decimal text, vibrate first, so in a newly created
                // store they get record ids 1 and 2, which saveSettingValue and loadSettingValues
                // address directly.
                String str = Integer.toString(vibrateEnabled);
                byte[] byteVal = str.getBytes();
                gameStore.addRecord(byteVal, 0, byteVal.length);
                System.out.println(" rs.getNumRecords() " + gameStore.getNumRecords());

                str = Integer.toString(rewardKind);
                byteVal = str.getBytes();
                gameStore.addRecord(byteVal, 0, byteVal.length);

                System.out.println("no record exists" + gameStore.getNumRecords());
                gameStore.closeRecordStore();

                return false;
            }
            gameStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Exception in load records" + e);
        }
        return true;
    }

    /**
     * Leaves the store open in gameStore; each caller closes it in its own finally block.
     */
    private static void openSettingsStore() {
        try {
            gameStore = RecordStore.openRecordStore("gstor", true);
        } catch (Exception e) {
            System.out.println("Exception in load records" + e);
        }
    }

    /**
     * Setting 1 rewrites the vibrate record (id 1); any other value rewrites the reward record (id
     * 2). Both records must already exist, as initSettingsStore creates them, or setRecord throws
     * and the result is false.
     */
    private static boolean saveSettingValue(int setting) {
        openSettingsStore();
        try {
            System.out.println(" rsgetNumRecords =" + gameStore.getNumRecords());

            int len;
            if (setting == 1) {
                String str = Integer.toString(vibrateEnabled);
                byte[] byteVal = str.getBytes();
                System.out.println(" setting");
                len = byteVal.length;
                gameStore.setRecord(1, byteVal, 0, len);
            } else {
                String str = Integer.toString(rewardKind);
                byte[] byteVal = str.getBytes();
                System.out.println(" setting");
                len = byteVal.length;
                gameStore.setRecord(2, byteVal, 0, len);
            }
        } catch (Exception e) {
            System.out.println("Exception in save record" + e);
            return false;
        } finally {
            try {
                gameStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return true;
    }

    private static void loadSettingValues() {
        openSettingsStore();
        try {
            int numRecords = gameStore.getNumRecords();
            if (numRecords > 0) {
                byte[] data = gameStore.getRecord(1);
                String str = new String(data);

                // A record that is not a decimal number throws NumberFormatException, which is
                // printed, leaving both fields unchanged.
                int value = Integer.parseInt(str);

                // Any stored value other than 1 turns vibration off.
                if (value == 1) {
                    vibrateEnabled = 1;
                } else {
                    vibrateEnabled = 0;
                }

                data = gameStore.getRecord(2);
                str = new String(data);
                value = Integer.parseInt(str);

                System.out.println(" tmp = " + value);

                rewardKind = (byte) value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                gameStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * phase 0 or 1 selects the right or left button. Drawing uses the phase as it stands, then the
     * left and right keys update it, so a change shows on the next frame. Select applies the
     * choice except on screen state 6, which uses its own title and labels.
     */
    private static void drawConfirmBox(Graphics graphics) {
        if (screenState == 16) {
            graphics.setColor(0);
            graphics.fillRect(0, 230, 320, -8);
        }
        AnimData.drawBox(graphics, 13, 65, 282, 86, 0xFFFFFF, 0, 0);
        graphics.setColor(0x0486FC);
        graphics.fillRect(14, 66, 280, 17);

        graphics.setColor(0xFFFFFF);
        // A newly shown dialog always opens with phase 0, the right button.
        if (justShown) {
            phase = 0;
        }
        // The highlighted button is filled blue: the left one when phase is 1, the right one when
        // phase is 0.
        if (phase == 1) {
            graphics.setColor(0x0486FC);
        }
        graphics.fillRect(14, 130, 140, 20);
        if (phase == 0) {
            graphics.setColor(0x0486FC);
        } else {
            graphics.setColor(0xFFFFFF);
        }
        graphics.fillRect(155, 130, 140, 20);
        graphics.setColor(0);
        graphics.fillRect(13, 83, 282, 1);
        int titleId = 835;
        int leftId = 276;
        int rightId = 275;
        if (6 == screenState) {
            titleId = 42;
            leftId = 14;
            rightId = 15;
        }
        // Anchor 17 is HCENTER|TOP, so the title is centred on x 160; the labels below use 20
        // (LEFT|TOP) and 24 (RIGHT|TOP).
        font.drawString(graphics, GloftMMN.getString(titleId), 160, 66, 17, 0);
        if (AnimData.pendingMessage != null) {
            String wrapped = AnimData.wrapText(AnimData.pendingMessage, 243);
            font.drawString(graphics, wrapped, 160, 84, 17, 1);
        }
        // The last argument is 1 - phase for the left label and phase for the right, so the two
        // labels always differ in that value and swap when the selection changes.
        font.drawString(graphics, GloftMMN.getString(leftId), 26, 131, 20, 1 - phase);
        font.drawString(graphics, GloftMMN.getString(rightId), 282, 131, 24, phase);
        int cursorX = 20;
        if (phase == 0) {
            cursorX = 287;
        }
        // Blinking cursor
        if (frameCount % 12L < 8L) {
            hudSprites[5].anim.drawFrame(graphics, 31, 0, cursorX, 126, 0, 0, 0);
        }

        if (keyStates[3] < 0) {
            phase = 1;
        }
        if (keyStates[4] < 0) {
            phase = 0;
        }

        if (selectPressed && 6 != screenState) {
            // Masking with 0xFF turns a negative byte id into 0 to 255, so -1 becomes 255.
            int slotId = AnimData.pendingChoiceId & 0xFF;
            AnimData.applyChoice(slotId, phase == 1);
            // Clearing the message stops the wrapped text from being drawn on later frames.
            AnimData.pendingMessage = null;
        }
    }
}
