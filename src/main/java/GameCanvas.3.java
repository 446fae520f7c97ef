/*
 * Runs the whole game one frame at a time: paintState switches on the static scene number `state`
 * and either advances a loading sequence or handles input and drawing for the current screen. The
 * screens are the sound prompt, the title, the main menu, the game loader, the world loop with its
 * many sub-states, the city map, the phone-style pages, avatar creation with an on-screen keypad,
 * the shops, options, scrolling credits, help pages and the Igp screen. Nearly all progress lives
 * in shared statics (`step`, `subState`, `nextSubState`, `frame`, `timer`, `work`, `menuParams`),
 * so a screen keeps its place between frames only through them. Other screens start through
 * setScene, and most loaders do one `step` per frame so the screen repaints between heavy calls.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Picks the hard-coded loading and keypad-hint texts in this class; values 0 to 6 are tested,
     * and 5 and 6 share the same loading text.
     */
    static int language;
    /**
     * Head tables per gender, read from entry 1 of pack "/20"; in avatar creation, length / 3 - 4
     * gives the number of selectable heads.
     */
    static byte[][] headData;
    /**
     * Clothes prices as [gender][category][row], from entries 2 and 3 of pack "/20"; the shop
     * indexes it with player.stats[0], work[2] and work[1].
     */
    static byte[][][] clothesPrices;
    /**
     * Byte list from entry 4 of pack "/20"; opening the shop clears element 0.
     */
    static byte[] animFrames;
    static int[] counters;
    static byte[] frameBuffer;
    /**
     * One packed byte per decor slot, read as decorData[slot - 1]: the high nibble is the style
     * (palette) and the low nibble the colour column.
     */
    static byte[] decorData;
    /**
     * Rows of 17 shorts, at most 64 rows: column 0 area, 1 building kind, 2 decor slot, and from
     * column 3 one price per colour, where a negative price marks a colour that cannot be chosen.
     */
    static short[] decorTable;
    /**
     * Scene number that paintState switches on; most changes go through setScene.
     */
    static int state;
    /**
     * Multi-purpose per-scene counter: the loading step in scenes 4, 7 and 68, the highlighted
     * answer under a confirm box, a list cursor, a scroll offset in the credits, or a district on
     * the map.
     */
    static int step;
    /**
     * When set, screens repaint in full; several of them also reset step so that their first-frame
     * setup runs again.
     */
    static boolean repaintAll;
    static boolean hasSave;
    /**
     * World actors; slot 0 is the player's avatar. The game loader allocates 28 slots.
     */
    static Actor[] actors;
    /**
     * Body sprite sets indexed by gender, 0 or 1.
     */
    static Sprite[] bodySprites;
    /**
     * Part sprite sets as [gender][part type]; avatar creation reads types 2, 4 and 5.
     */
    static Sprite[][] partSprites;
    /**
     * Per-gender byte map read from the pack entry after each body sprite; every non-negative
     * entry is a part type and is counted into partCounts.
     */
    static byte[][] partMaps;
    /**
     * Per-gender count of map entries for each of the six part types; module count divided by this
     * gives the number of options for a part.
     */
    static byte[][] partCounts;
    /**
     * Everyone in the game; slot 0 is the player.
     */
    static Person[] people;
    /**
     * Pixel offsets of each keypad cell as [row][col][x or y]; the cursor box adds 40 and 60 to
     * them.
     */
    public static final int[][][] keypadCells;
    /**
     * Characters of the on-screen keypad, looked up as row * 10 + col.
     */
    public static final char[] keypadChars;
    public static int keypadRow;
    public static int keypadCol;
    public static char keypadChar;
    /**
     * When set, the next keypad draw moves the cursor back to row 0, column 0 and the first
     * character.
     */
    public static boolean keypadReset;
    static Actor[] extraActors;
    static Sprite[] uiSprites;
    /**
     * Shared actor slots reused by many screens: slot 7 is the centred full-screen panel, slots 13
     * to 16 exist only while the shop is loaded, and others hold markers, cursors and overlays.
     */
    static Actor[] uiActors;
    /**
     * Effect byte of the finished dialog line (record offset 8), added to the NPC's stat 39 and
     * used to choose vibration.
     */
    static byte talkResult;
    static byte talkLevel;
    /**
     * Sub-screen within scenes 8, 15, 16 and 18; -1 stops the world frame early.
     */
    static byte subState;
    /**
     * Queued sub-state, -1 for none; scenes 8 and 16 apply it at the end of the frame and reset
     * frame to 0, so a new sub-state always starts on frame 0.
     */
    static byte nextSubState;
    /**
     * Highlighted option of the talk and action menus; also the index into World.menuActions.
     */
    static byte menuChoice;
    /**
     * Number of options in the four-way talk menu; it gates which directions can select slots 1, 2
     * and 3.
     */
    static int choiceCount;
    /**
     * Depth in menuPath of the nested talk menu; 0 is the root, and the depth never passes 3.
     */
    static int menuLevel;
    /**
     * Chosen option at each menu depth; the talk code compares entries 0 and 1 to spot certain
     * menu branches.
     */
    static byte[] menuPath;
    static int location;
    /**
     * Location in use when the shop opened; the shop's exit sequence restores it.
     */
    static int savedLocation;
    /**
     * When set, opening the shop drops World.backBuffer first.
     */
    static boolean lowMemory;
    /**
     * Frames since the current sub-state began; many sub-states do setup only on frame 0.
     */
    static int frame;
    /**
     * Wait counter for the timed world sub-states 18 and 19, and the pause counter in the credits.
     */
    static int timer;
    static Sprite font;
    /**
     * Queue of world commands: [0] building to enter when >= 0, [1] its menu choice, [3] non-zero
     * freezes the clock, [4] forced avatar animation when > 0, and [6] a script position counted
     * up to [5] during the tutorial.
     */
    static int[] pending;
    /**
     * When set, closing a talk opens the phone's contacts page (scene 16, sub-state 27) instead of
     * going back to the world.
     */
    static boolean contactsAfterTalk;
    /**
     * When set, dismissing a message opens the contacts page instead of going back to the world.
     */
    static boolean contactsAfterMessage;
    static Image background;
    /**
     * String ids of the current menu's entries, filled before drawMenu; 400 is placed as the last
     * entry in several lists.
     */
    static int[] menuItems;
    /**
     * Icon per menu entry; values 7, 21, 25 and 26 are set as markers in this file.
     */
    static int[] menuIcons;
    /**
     * Standard menu state: [0] highlighted index and [1] entry count, so [0] == [1] - 1 means the
     * last entry; [2] and [3] hold string ids and [5] one more setting.
     */
    static int[] menuParams;
    /**
     * Built on first use on the stats page: indexes of the stats whose item info (field 1) has bit
     * 0 clear.
     */
    static int[] statList;
    /**
     * Only its length is used here: the shade stat 12 runs from 1 to length - 1.
     */
    static int[] shadeColors;
    /**
     * 1 while the scripted start runs, 2 when that script has finished, 0 otherwise; the world HUD
     * is hidden while it is 1.
     */
    static int tutorialStage;
    /**
     * Chooses what the quit flow does: true goes back to the title through the loader, false exits
     * the app.
     */
    static boolean restartGame;
    /**
     * Set on the way back from a game to the title; the loader then shows loading text and skips
     * the sound prompt.
     */
    static boolean returnToMenu;
    /**
     * Set when an arrow key moves the talk-menu highlight to another slot.
     */
    static boolean choiceChanged;
    /**
     * Row numbers of the items the player owns in the current shop category, filled for sub-state
     * 59.
     */
    static int[] ownedItems;
    static int ownedCount;
    /**
     * Pairs of (building index, decor slot) for the decor shop, work[13] pairs long.
     */
    static int[] decorTargets;
    /**
     * Always 10 characters while it is being edited, with '-' for an empty place and '?' as the
     * blinking cursor mark.
     */
    static String playerName;
    /**
     * Name as it was before the blinking '?' was written in, so the next frame can restore it.
     */
    static String nameBackup;
    /**
     * Saved through accessSettings; while it is 0 the Igp menu entry carries icon 26.
     */
    static byte igpVisited;
    /**
     * Selects hint question 905 + hintId - 1; 0 means no hint.
     */
    static byte hintId;
    static boolean hintPending;
    /**
     * Set when the contacts list has no entries.
     */
    static boolean noContacts;
    /**
     * False until avatar creation has set its defaults; the game loader clears it for a new game.
     */
    static boolean creationReady;
    static boolean reloaded;
    static byte[] saveData;
    /**
     * Only printed in this file.
     */
    static byte vibrateEnabled;
    static Graphics graphics;
    /**
     * Per-key input values by key slot; the code tests a negative value as a press this frame, and
     * 1 or a positive value as held.
     */
    static byte[] keys;
    /**
     * Frame count used for blinking: frameCounter % 4 < 2 is true two frames out of every four.
     */
    static long frameCounter;
    /**
     * Time of the last frame, added to the game clock, idle time and timers each frame.
     */
    static long deltaTime;
    private static int creditWidth;
    private static int creditHeight;
    /**
     * Vertical slide of the music credit box; it counts down to below 2, then back up past
     * creditHeight.
     */
    private static int creditOffset;
    private static int creditTop;
    private static boolean creditSlidingIn;
    private static boolean creditVisible;
    public static Image keypadImage;
    /**
     * Set elsewhere to 1 or 2 to stand for an up or down tap in the shop list; cleared once used.
     */
    static int tappedKey;
    /**
     * True on frames where the select action fired; nearly every screen tests it to confirm.
     */
    static boolean selectPressed;
    /**
     * Tells a select that came from a navigation key apart from one that should type a keypad
     * character.
     */
    static boolean navigationKey;
    /**
     * Scratch integers shared by the shop, phone and keypad screens; each sub-state gives the
     * slots its own meaning.
     */
    static int[] work;
    /**
     * Four bytes per home, found at World.homeIndex * 4: furniture item, its variant, floor item,
     * its variant.
     */
    static byte[] homeDecor;
    /**
     * Rows of 23 ints: item, price, default variant, then 20 variant columns where a negative
     * value is unused.
     */
    static int[] furnitureTable;
    /**
     * Rows of 22 ints: item, default variant, then 20 variant columns where a negative value is
     * unused.
     */
    static int[] floorTable;

    // Runs and draws one frame of the current state.
    private void paintState() {
        graphics.translate(0, 0);
        // Each case runs exactly one frame of its scene; loaders advance one step and return so
        // the display updates between slow calls.
        switch (state) {
            case 0:
                // Scene 0 does nothing on its own and hands straight over to the loader.
                setScene(4);
                return;
            case 3:
                // Sound prompt: the question in the middle and two soft-key labels in the corners;
                // either answer goes to the title with step 0.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 222);
                font.drawString(graphics, GloftMMN.getString(0), 160, 111, Graphics.VCENTER | Graphics.HCENTER, 0);
                font.drawString(graphics, GloftMMN.getString(15), 319, 221, Graphics.BOTTOM | Graphics.RIGHT, 0);
                font.drawString(graphics, GloftMMN.getString(14), 3, 221, Graphics.BOTTOM | Graphics.LEFT, 0);
                // The left soft key turns sound off. Both keys are checked without an else, so if
                // both fire in one frame the right key wins and sound ends up on.
                if (keys[13] < 0) {
                    GloftMMN.soundOn = false;
                    setScene(5);
                    step = 0;
                }
                if (keys[14] < 0) {
                    GloftMMN.soundOn = true;
                    setScene(5);
                    step = 0;
                    return;
                }
                break;
            case 4:
                // On the way back from a game there is no splash image, so localized loading text
                // is drawn over black instead.
                if (returnToMenu) {
                    System.out.println(" THIS IS LOADING RETURN TO MAIN MENU ");
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, 240);
                    graphics.setColor(16777215);
                    if (language == 0) {
                        graphics.drawString("LOADING...", 110, 111, 0);
                    }
                    // Language 1 has its own text; the others are plain ASCII.
                    if (language == 1) {
                        graphics.drawString("L\ufffdDT...", 110, 111, 0);
                    }
                    if (language == 2) {
                        graphics.drawString("CHARGEMENT...", 110, 111, 0);
                    }
                    if (language == 3) {
                        graphics.drawString("CARGANDO...", 110, 111, 0);
                    }
                    if (language == 4) {
                        graphics.drawString("CARICAMENTO...", 110, 111, 0);
                    }
                    if (language == 6) {
                        graphics.drawString("CARREGANDO...", 110, 111, 0);
                    }
                    if (language == 5) {
                        graphics.drawString("CARREGANDO...", 110, 111, 0);
                    }
                }
                // A full repaint restarts loading from step 0, so interrupted loads redo every
                // step.
                if (repaintAll) {
                    step = 0;
                }
                switch (step) {
                    case 0:
                        {
                            // Drops every screen's sprites, actors and people first, so memory is
                            // free before new data is loaded.
                            people = null;
                            bodySprites = null;
                            actors = null;
                            partSprites = null;
                            uiSprites = null;
                            font = null;
                            extraActors = null;
                            Person.portrait = null;
                            Person.speechBubble = null;
                            Person.iconImages = new Image[4];
                            Person.overlayImage = null;
                            Person.scrollDelay = 10;
                            // -1 matches no area, so the world has to load its area again later.
                            World.currentArea = -1;
                            bodySprites = new Sprite[2];
                            actors = null;
                            graphics.setColor(16777215);
                            System.out.println(" SCREEN_WIDTH 320");
                            System.out.println(" SCREEN_HEIGHT 222");
                            graphics.fillRect(0, 0, 320, 222);
                            // Pack "/0" stays open through steps 1 to 3; step 2 reads entry 1 from
                            // it without reopening, and it is closed only in step 4 before "/20"
                            // opens.
                            GloftMMN.openPack("/0");
                            byte[] imageData = GloftMMN.readPackEntry(0);
                            background = Image.createImage(imageData, 0, imageData.length);
                            // The splash image is drawn only on a cold start; on a return the
                            // loading text stays on screen.
                            if (!returnToMenu) {
                                graphics.drawImage(background, 160, 111, Graphics.VCENTER | Graphics.HCENTER);
                            }
                            break;
                        }
                    case 1:
                        World.currentArea = -1;
                        frame = 0;
                        // Every pending slot is set to 0, not -1.
                        for (int index = 0; index < pending.length; index++) {
                            pending[index] = 0;
                        }
                        break;
                    case 2:
                        {
                            byte[] imageData = GloftMMN.readPackEntry(1);
                            background = Image.createImage(imageData, 0, imageData.length);
                            break;
                        }
                    case 3:
                        // The true argument is the one also passed when a game loads or resumes;
                        // false is passed when resources are reloaded for sprites.
                        World.loadResources(true);
                        break;
                    case 4:
                        {
                            // The string set is loaded and the still-open pack is closed before
                            // "/20" opens, since only one pack is read at a time here.
                            World.init();
                            // Strings, location flags, head data, clothes price tables, the
                            // avatar's animation list and the decor table all come from pack
                            // "/20". They must be read in this order while the pack is open.
                            GloftMMN.loadStrings("/3", 1);
                            GloftMMN.closePack();
                            GloftMMN.openPack("/20");
                            Person.locationOpen = GloftMMN.readBytes(0);
                            headData = GloftMMN.readByteTable(1);
                            clothesPrices = new byte[2][][];
                            clothesPrices[0] = GloftMMN.readByteTable(2);
                            clothesPrices[1] = GloftMMN.readByteTable(3);
                            clothesPrices[1] = GloftMMN.readByteTable(3);
                            animFrames = GloftMMN.readBytes(4);
                            decorTable = GloftMMN.readShorts(5);
                            GloftMMN.closePack();
                            // Two flags, one per gender; avatar creation clears both on every
                            // frame.
                            Person.genderFlags = new byte[2];
                            break;
                        }
                    case 5:
                        {
                            // The five sounds are loaded in one pass while "/18" is open.
                            GloftMMN.initSounds();
                            GloftMMN.openPack("/18");
                            GloftMMN.loadSound(0);
                            GloftMMN.loadSound(1);
                            GloftMMN.loadSound(2);
                            GloftMMN.loadSound(3);
                            GloftMMN.loadSound(4);
                            GloftMMN.closePack();
                            // Setting step to -1 before the shared step++ at the end of this case
                            // leaves step at 0 when the sound prompt takes over.
                            step = -1;
                            setScene(3);
                            // keep the splash screen up for two seconds
                            long splashStart = System.currentTimeMillis();
                            while (System.currentTimeMillis() - splashStart < 2000L) {}
                            // Returning players skip the sound prompt and land on the title; the
                            // flag is cleared so the next cold load shows the splash again.
                            if (returnToMenu) {
                                setScene(5);
                                returnToMenu = false;
                            }
                            break;
                        }
                    default:
                        break;
                }
                step++;
                return;
            case 5:
                // Step 0 loads and starts the title music once; step 1 then only draws.
                if (step == 0) {
                    GloftMMN.openPack("/19");
                    GloftMMN.loadSound(20);
                    GloftMMN.closePack();
                    GloftMMN.playSound(5, -1);
                    step = 1;
                }
                graphics.drawImage(background, 160, 111, Graphics.VCENTER | Graphics.HCENTER);
                if (frameCounter % 4L < 2L) {
                    // Drawn twice, one pixel apart and in two font styles, to give the text a
                    // shadow.
                    font.drawString(graphics, GloftMMN.getString(1), 161, 170, Graphics.VCENTER | Graphics.HCENTER, 1);
                    font.drawString(graphics, GloftMMN.getString(1), 160, 169, Graphics.VCENTER | Graphics.HCENTER, 0);
                }
                // Step -1 makes the main menu rebuild its entries on its first frame.
                if (selectPressed) {
                    step = -1;
                    setScene(6);
                }
                // music credit box slides in, then out again
                if (creditVisible && GloftMMN.soundOn) {
                    // Sliding in lowers creditOffset by one per frame until it is below 2; sliding
                    // out raises it until it passes creditHeight, and then the box is hidden for
                    // good.
                    if (creditSlidingIn) {
                        creditOffset--;
                        if (creditOffset < 2) {
                            creditSlidingIn = false;
                        }
                    } else {
                        creditOffset++;
                        if (creditOffset > creditHeight) {
                            creditVisible = false;
                        }
                    }
                    graphics.setColor(255, 255, 255);
                    // Two rounded boxes, white then black one pixel inside, make a framed panel;
                    // its height grows with the offset as it slides.
                    graphics.fillRoundRect(2, creditTop + 1 + creditOffset, creditWidth - 2, creditHeight + creditOffset - 2, 2, 2);
                    graphics.setColor(0);
                    graphics.fillRoundRect(3, creditTop + 2 + creditOffset, creditWidth - 4, creditHeight + creditOffset - 4, 2, 2);
                    graphics.setColor(180, 180, 255);
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    graphics.drawString("I LIKE TO MOVE IT", 5, creditTop + 3 + creditOffset + 3, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("BY REAL AND REEL.", 5, creditTop + 14 + creditOffset + 7, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(255, 150, 150);
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    graphics.drawString("E.Morillo, M.Quashie", 4, creditTop + 25 + creditOffset + 11, Graphics.TOP | Graphics.LEFT);
                    // While the box moves, each frame sleeps 20 ms and returns early, so the code
                    // after this case does not run.
                    try {
                        Thread.sleep(20L);
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
                }
                break;
            case 6:
                // A repaint forces the menu to rebuild, since step -1 is the build code.
                if (repaintAll) {
                    step = -1;
                }
                // While the quit question is open only the confirm box is handled. The answer is
                // read from step after drawConfirmBox: 0 closes the question and rebuilds the
                // menu, 1 exits the app.
                if (Person.question != null) {
                    if (repaintAll) {
                        graphics.drawImage(background, 160, 111, Graphics.VCENTER | Graphics.HCENTER);
                        drawMenu(graphics, false, false);
                    }
                    drawConfirmBox(graphics);
                    if (selectPressed) {
                        if (step == 0) {
                            Person.question = null;
                            step = -1;
                            return;
                        }
                        if (step == 1) {
                            GloftMMN.instance.destroyApp(true);
                        }
                    }
                    return;
                }
                // Build pass. It reads the save (loading its data only when none is held), sizes
                // the menu and lists its entries.
                if (step == -1) {
                    graphics.drawImage(background, 160, 111, Graphics.VCENTER | Graphics.HCENTER);
                    if (saveData == null) {
                        hasSave = accessSave(false, true, true);
                    } else {
                        hasSave = accessSave(false, true, false);
                    }
                    // The entry count is 8 with both Igp and Glive, 7 with one of them and 6 with
                    // neither, and one less without a save; for example Igp only and no save gives
                    // 6.
                    if (Igp.isIgpAvailable() && Igp.isGliveAvailable()) {
                        step = 8;
                        if (!hasSave) {
                            step--;
                        }
                    } else if (!Igp.isIgpAvailable() && !Igp.isGliveAvailable()) {
                        step = 6;
                        if (!hasSave) {
                            step--;
                        }
                    } else {
                        step = 7;
                        if (!hasSave) {
                            step--;
                        }
                    }
                    setMenu(step, 0, false);
                    boolean settingsLoaded = accessSettings(false, true);
                    int itemCount = 0;
                    // Item ids run from 3 to 11, skipping 7: 3 always, 4 only with a save, 5 only
                    // with Igp, 6 only with Glive, and 8 to 11 always. With both and a save that
                    // gives 3, 4, 5, 6, 8, 9, 10, 11, eight entries.
                    for (int itemId = 3; itemId <= 11; itemId++) {
                        if (itemId != 7 && (hasSave && itemId == 4 || itemId >= 8 || itemId == 3
                                || itemId == 5 && Igp.isIgpAvailable() || itemId == 6 && Igp.isGliveAvailable())) {
                            menuItems[itemCount] = itemId;
                            // Icon 26 marks the Igp entry when the settings could not be read or
                            // it was never visited, and the Glive entry when Glive reports no
                            // visit.
                            if (itemId == 5 && (!settingsLoaded || igpVisited == 0)) {
                                menuIcons[itemCount] = 26;
                            }
                            if (itemId == 6 && !Igp.wasGliveVisited()) {
                                menuIcons[itemCount] = 26;
                            }
                            itemCount++;
                        }
                    }
                    menuParams[2] = 12;
                    menuParams[3] = 13;
                    menuParams[5] = -1;
                    step = 0;
                }
                updateSelection(false);
                drawMenu(graphics, false, false);
                if (selectPressed) {
                    // The highlighted position is turned into an action: 0 new, 1 continue, 2 Igp,
                    // 3 Glive, 4 options, 5 help, 6 credits, 7 quit. Entries that are missing
                    // shift later positions, so an offset is added back.
                    int selection = menuParams[0];
                    System.out.println(new StringBuffer().append(" :: menuSel :: ").append(selection)
                            .append(" :: m_iStdMenuParams[STD_MENU_NB_ELMTS] :: ").append(menuParams[1])
                            .append(" :: QUIT_ID :: ").append(7).toString());
                    // With neither Igp nor Glive, positions after continue move up by 2 (with a
                    // save) or, without a save, positions after the first move up by 3; for
                    // example position 1 with no save becomes 4, options.
                    if (!Igp.isIgpAvailable() && !Igp.isGliveAvailable()) {
                        if (menuParams[1] <= 7 && selection > 1 && hasSave) {
                            selection += 2;
                        } else if (menuParams[1] <= 7 && selection > 0 && !hasSave) {
                            selection += 3;
                        }
                    } else if (!Igp.isIgpAvailable() && Igp.isGliveAvailable() || Igp.isIgpAvailable() && !Igp.isGliveAvailable()) {
                        if (menuParams[1] <= 7 && selection > 1 && hasSave) {
                            selection++;
                        } else if (menuParams[1] <= 7 && selection > 0 && !hasSave) {
                            selection += 2;
                        }
                    } else if (menuParams[1] <= 7 && selection > 0) {
                        selection++;
                    }
                    System.out.println(new StringBuffer().append(" MENU SELECT :: ").append(selection).append(" IGP_ID == ")
                            .append(2).toString());
                    if (selection == 3 && !Igp.isGliveAvailable()) {
                        selection = 2;
                    }
                    switch (selection) {
                        case 0:
                            // New game: start the game loader and stop the title music.
                            setScene(7);
                            GloftMMN.stopSound(5);
                            GloftMMN.stopAllSounds();
                            break;
                        case 1:
                            // Continue uses the same loader with resumeGame set, which makes it
                            // read the save at the end.
                            World.resumeGame = true;
                            setScene(7);
                            GloftMMN.stopSound(5);
                            GloftMMN.stopAllSounds();
                            break;
                        case 2:
                            {
                                System.out.println(" ENTER IGP ");
                                Igp.enterIgp(" ", 0);
                                // The visit is stored at once so the Igp entry loses its marker
                                // next time.
                                igpVisited = 1;
                                accessSettings(true, false);
                                setScene(23);
                                GloftMMN.stopAllSounds();
                                break;
                            }
                        case 3:
                            System.out.println(" ENTER GLIVE  ");
                            GloftMMN.stopAllSounds();
                            Igp.enterGlive(" ", 0);
                            step = 0;
                            setScene(23);
                            break;
                        case 4:
                            {
                                // Mode 1 sets up the options screen; scene 19 then calls mode 2
                                // each frame until it reports done.
                                handleOptionsMenu(29, 1);
                                setScene(19);
                                break;
                            }
                        case 5:
                            setScene(21);
                            step = -1;
                            break;
                        case 6:
                            setScene(20);
                            step = -1;
                            break;
                        case 7:
                            GloftMMN.stopAllSounds();
                            // The 40 passed with the question is the same value the phone's
                            // questions use; scene 6 handles the answer at its top.
                            Person.askQuestion(GloftMMN.getString(41), 40);
                            break;
                        default:
                            break;
                    }
                }
                // Blinking footer: on the off frames the strip under it is cleared by redrawing
                // the background clipped to rows 198 to 229.
                if (frameCounter % 4L < 2L) {
                    font.drawString(graphics, GloftMMN.getString(40), 160, 198, Graphics.TOP | Graphics.HCENTER, 1);
                    font.drawString(graphics, GloftMMN.getString(40), 160, 198, Graphics.TOP | Graphics.HCENTER, 0);
                    return;
                }
                graphics.setClip(0, 198, 320, 32);
                graphics.drawImage(background, 160, 111, Graphics.VCENTER | Graphics.HCENTER);
                return;
            case 7:
                // Game loader: one step per frame, with a progress bar drawn at the end of each
                // frame.
                if (repaintAll) {
                    graphics.setClip(0, 0, 320, 222);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, 222);
                }
                // An exception in any step is swallowed; step still advances and the bar is still
                // drawn.
                try {
                    graphics.setClip(0, 0, 320, 222);
                    if (step == 0) {
                        // Step 0 marks the scripted start as running and clears a 444-pixel-tall
                        // area.
                        tutorialStage = 1;
                        graphics.setClip(0, 0, 320, 444);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 320, 444);
                    }
                    if (step == 1) {
                        GloftMMN.loadStrings("/3", 0);
                        // Objective text 752 for a new game and 753 for a resume; a resume also
                        // clears flag 0x100.
                        Person.setObjective(GloftMMN.getString(!World.resumeGame ? 752 : 753), 2);
                        if (World.resumeGame) {
                            Person.flags &= ~0x100;
                        }
                        GloftMMN.openPack("/1");
                        byte[] imageData = GloftMMN.readPackEntry(1);
                        GloftMMN.closePack();
                        background = Image.createImage(imageData, 0, imageData.length);
                        Actor loadingActor = uiActors[7];
                        // Actor positions are fixed point with 8 fraction bits: 40960 is 160 << 8
                        // and 28416 is 111 << 8, the screen centre.
                        loadingActor.posX = 40960;
                        loadingActor.posY = 28416;
                        loadingActor.setAnim(47);
                        loadingActor.draw(graphics);
                    }
                    if (step == 2) {
                        World.bufferWidth = 0;
                        // Room for 28 actors and 28 people; bufferWidth is 0 until step 4 sets the
                        // size.
                        actors = new Actor[28];
                        extraActors = new Actor[1];
                        people = new Person[28];
                    }
                    if (step == 3) {
                        // Seeded from the clock, so each game gets a different random sequence.
                        GloftMMN.random = new Random(System.currentTimeMillis());
                    }
                    if (step == 4) {
                        World.bufferWidth = 400;
                        World.bufferHeight = 300;
                    }
                    if (step == 5) {
                        // World state is reset before map, buildings and routes are set up, and
                        // contacts and events after them.
                        Person.resetState();
                        World.setupMap();
                        World.setupBuildings();
                        World.setupRoutes();
                        Person.resetContacts();
                        Person.resetEvents();
                    }
                    if (step == 6) {
                        partMaps = new byte[2][];
                        partCounts = new byte[2][];
                        // Sprite ids 7 and 9 give genders 0 and 1, since (id - 7) / 2 is 0 or 1;
                        // each body set comes with a part map in the next entry.
                        for (int spriteId = 7; spriteId <= 9; spriteId += 2) {
                            int gender = (spriteId - 7) / 2;
                            loadSpriteSet(spriteId + 0, bodySprites, gender, false, false, -1, false);
                            partMaps[gender] = GloftMMN.readPackEntry(spriteId + 1);
                            partCounts[gender] = new byte[6];
                            // Counts map entries per part type; for example a map {2, -1, 2, 5}
                            // gives counts[2] = 2 and counts[5] = 1, and -1 is skipped.
                            for (int index = 0; index < partMaps[gender].length; index++) {
                                byte partType = partMaps[gender][index];
                                if (partType >= 0) {
                                    partCounts[gender][partType]++;
                                }
                            }
                        }
                        GloftMMN.closePack();
                        Person.loadGraphics(false);
                        // The player is always people[0], built from look id 9.
                        people[0] = new Person(9, 0, 0, false, false);
                        GloftMMN.closePack();
                    }
                    if (step == 7) {
                        World.loadResources(false);
                        World.tempVars = new byte[16];
                        // Game variables come from entry 6 of whatever pack loadResources(false)
                        // left open, and the pack is closed right after.
                        World.gameVars = GloftMMN.readPackEntry(6);
                        GloftMMN.closePack();
                    }
                    if (step == 8) {
                        // Final step: start the day and load the world, then either restore the
                        // save and load the location (sub-state 20) or go to avatar creation.
                        tutorialStage = 0;
                        World.startDay();
                        World.loadResources(true);
                        if (World.resumeGame) {
                            setScene(8);
                            accessSave(false, false, false);
                            subState = 20;
                            timer = 0;
                            nextSubState = -1;
                        } else {
                            setScene(17);
                            creationReady = false;
                            // -2 plus the step++ at the end of this case leaves step at -1 when
                            // creation starts.
                            step = -2;
                        }
                    }
                } catch (Exception ex) {}
                // Progress bar width: for a new game 221 * (step + 2) / 7, so step 0 gives 63 and
                // step 5 gives 221; a resume uses step / 30, so step 8 gives 58.
                if (World.resumeGame) {
                    graphics.setClip(0, 0, 221 * step / 30, 222);
                } else {
                    graphics.setClip(0, 0, 221 * (step + 2) / 7, 222);
                }
                graphics.setColor(16711680);
                graphics.fillRect(7, 205, 320, 3);
                step++;
                return;
            case 8:
                {
                    // World loop. The first switch handles input and logic for the sub-state, the
                    // code after it decides what to repaint, the second switch draws and follows
                    // up, and the end applies nextSubState.
                    Actor playerActor = actors[0];
                    Person player = people[0];
                    // A queued building visit is replayed only in sub-state 0 or 19 while no full
                    // redraw is due: enter the building, run the stored choice, apply the
                    // resulting sub-state and clear the queue.
                    if (!World.fullRedraw && (subState == 0 || subState == 19)) {
                        if (pending[0] >= 0) {
                            World.selectedBuilding = pending[0];
                            World.enterBuilding(World.selectedBuilding);
                            menuChoice = (byte) pending[1];
                            World.transition(true, true);
                            World.performAction(World.menuActions[menuChoice], true);
                            subState = nextSubState;
                            nextSubState = -1;
                            pending[0] = -1;
                            World.redraw(graphics, true, true);
                        }
                        // A positive forced animation is applied every frame, and the walking code
                        // below ignores input while one is set.
                        if (pending[4] > 0) {
                            actors[0].setAnim(pending[4]);
                        }
                    }
                    if (subState == 0 || subState == 5) {
                        if (pending[3] == 0) {
                            // The game clock moves only while nothing freezes it: deltaTime *
                            // timeScale / 100, so 50 with a scale of 600 adds 300. While resting
                            // it stops at dayEnd.
                            World.gameTime += deltaTime * World.timeScale / 100L;
                            if (subState == 5 && World.gameTime > World.dayEnd) {
                                World.gameTime = World.dayEnd;
                            }
                            player.update();
                            Person.updateAll(false);
                        }
                        // Scripted start: pending[6] goes up by one each frame. When it reaches
                        // pending[5] the script ends, the tutorial moves to stage 2, location 1
                        // loads and restartGame is set; until then each position runs one script
                        // step.
                        if (tutorialStage == 1) {
                            pending[6]++;
                            if (pending[6] >= pending[5]) {
                                pending[4] = -1;
                                tutorialStage = 2;
                                location = 1;
                                timer = 0;
                                subState = 20;
                                restartGame = true;
                                nextSubState = -1;
                            } else {
                                Person.runScript(pending[6]);
                                // Messages from the script open the message sub-state at once, not
                                // through nextSubState.
                                if (!World.fullRedraw && Person.messages.size() > 0) {
                                    subState = 17;
                                }
                            }
                        }
                    }
                    switch (subState) {
                        case 0:
                            // Walking. Diagonal presses or keys 7 to 10 move along one map axis by
                            // 721; single directions move 512 or 768 on both axes. Left and right
                            // set the facing, while up and down keep the current one.
                            if (pending[4] <= 0) {
                                Person.idleTime += deltaTime;
                                boolean left = keys[3] > 0;
                                boolean right = keys[4] > 0;
                                boolean up = keys[1] > 0;
                                boolean down = keys[2] > 0;
                                if (up && right || keys[8] > 0) {
                                    player.walk(0, -721, 6, 0);
                                } else if (up && left || keys[7] > 0) {
                                    player.walk(-721, 0, 6, 1);
                                } else if (down && right || keys[10] > 0) {
                                    player.walk(721, 0, 4, 0);
                                } else if (down && left || keys[9] > 0) {
                                    player.walk(0, 721, 4, 1);
                                } else if (right) {
                                    player.walk(512, -512, 4, 0);
                                } else if (left) {
                                    player.walk(-512, 512, 4, 1);
                                } else if (up) {
                                    player.walk(-768, -768, 7, playerActor.facing);
                                } else if (down) {
                                    player.walk(768, 768, 5, playerActor.facing);
                                }
                            }
                            Person.updateNpcs();
                            // Select acts on the nearest thing in a fixed order: a nearby NPC
                            // first, then a selected building, then a door.
                            if (selectPressed) {
                                menuLevel = 0;
                                if (World.nearNpc >= 0) {
                                    Person npc = people[World.nearNpc];
                                    byte partner = World.gameVars[25];
                                    // gameVars[25] holds the person booked from the contacts page
                                    // and gameVars[24] the booked location; that person will not
                                    // talk anywhere else and shows message 780 instead.
                                    if (partner > 0 && npc.data[6] == partner && World.gameVars[24] != location) {
                                        Person.showMessage(780);
                                        Person.closeAfterTalk = true;
                                    } else {
                                        // Stores the NPC's facing the first time it is engaged,
                                        // while data[7] is still -1.
                                        if (npc.data[7] == -1) {
                                            npc.data[7] = (byte) actors[npc.data[5]].facing;
                                        }
                                        Person.interact(World.nearNpc);
                                        if (!Person.closeAfterTalk) {
                                            World.openActionMenu(graphics, true);
                                        }
                                    }
                                } else if (World.selectedBuilding >= 0) {
                                    World.openMenu(graphics, 3);
                                } else if (World.nearDoor >= 0) {
                                    // Column 4 of the door's building row chooses: >= 0 is a
                                    // destination and opens a two-entry menu, -2 does nothing, and
                                    // any other negative value opens the city map.
                                    short destination = World.buildings[World.nearDoor][4];
                                    if (destination >= 0) {
                                        setMenu(2, 0, true);
                                        menuItems[0] = 141 + destination;
                                        menuItems[1] = 400;
                                    } else if (destination != -2) {
                                        step = -1;
                                        setScene(15);
                                        break;
                                    }
                                    if (destination >= 0) {
                                        step = 0;
                                        menuParams[2] = 401;
                                        menuParams[3] = 781;
                                        menuParams[5] = 21;
                                        nextSubState = 22;
                                    }
                                }
                            }
                            // Stays in the world unless the back key (13) fired without select, or
                            // flag 0x100 is set and at least 2000 of game time have passed since
                            // the last hint; either case falls through to open the phone.
                            if (keys[13] >= 0 && ((Person.flags & 0x100) != 256 || World.gameTime - Person.lastHintTime < 2000L) || selectPressed) {
                                // Right soft key or a repaint opens the in-game menu. repaintAll
                                // is set just before the test, so step is always -2, which puts
                                // the cursor on the last entry.
                                if (keys[14] < 0 || repaintAll) {
                                    subState = 32;
                                    repaintAll = true;
                                    if (repaintAll) {
                                        step = -2;
                                    } else {
                                        step = -1;
                                    }
                                }
                                // Idle animation. Move modes 85 and 91 have their own moving and
                                // standing pairs; other non-zero modes add 8 to the basic ids.
                                // After 6000 of idle time animation 3 plays, and after 7000 each
                                // finished loop picks 3 or 2 (25% each) or 0 (50%).
                                if (Person.idleTime > 0L) {
                                    boolean moving = Person.isMovingAnim(playerActor.anim);
                                    if (Person.moveMode == 85) {
                                        playerActor.setAnim(moving ? 88 : 87);
                                    } else if (Person.moveMode == 91) {
                                        playerActor.setAnim(moving ? 94 : 93);
                                    } else {
                                        boolean special = Person.moveMode != 0;
                                        int animOffset = 0;
                                        if (special) {
                                            animOffset = 8;
                                        }
                                        if (!special && Person.idleTime >= 6000L) {
                                            if (Person.idleTime < 7000L && playerActor.isAnimEnded()) {
                                                playerActor.setAnim(3);
                                            } else if (Person.idleTime >= 7000L && playerActor.isAnimEnded()) {
                                                int roll = GloftMMN.randomInt(0, 100);
                                                if (roll < 25) {
                                                    playerActor.setAnim(3);
                                                } else if (roll < 50) {
                                                    playerActor.setAnim(2);
                                                } else {
                                                    playerActor.setAnim(0);
                                                }
                                            }
                                        } else if (Person.isMovingAnim(playerActor.anim)) {
                                            playerActor.setAnim(1 + animOffset);
                                        } else {
                                            playerActor.setAnim(0 + animOffset);
                                        }
                                    }
                                }
                                // With nothing queued, walking in a normal mode (6 or below) marks
                                // the tile as visited; in other modes the NPC and building
                                // selections are cleared.
                                if (nextSubState == -1) {
                                    if (Person.moveMode <= 6) {
                                        if (!World.isVisited(player.tile[0], player.tile[1])) {
                                            World.visit(player.tile[0], player.tile[1]);
                                        }
                                    } else {
                                        World.nearNpc = -1;
                                        World.selectedBuilding = -1;
                                    }
                                }
                                // Messages waiting after frame 0 open the message sub-state; a
                                // question opens the confirm sub-state 33 with step 0.
                                if (frame > 0 && !World.fullRedraw && Person.messages.size() > 0) {
                                    nextSubState = 17;
                                } else if (Person.question != null) {
                                    step = 0;
                                    nextSubState = 33;
                                }
                                if (subState == 0 && nextSubState == -1) {
                                    // Tile bit 0x4000 switches to mode 85 and any bit above 0x7fff
                                    // to mode 91. The previous mode is saved only when it is 6 or
                                    // below, so going straight from 85 to 91 keeps the original to
                                    // restore.
                                    int tileFlags = World.getTileFlags(player.tile[0], player.tile[1]);
                                    if ((tileFlags & 0x4000) != 0) {
                                        if (Person.moveMode <= 6) {
                                            Person.savedMoveMode = Person.moveMode;
                                        }
                                        Person.moveMode = 85;
                                    } else if ((tileFlags & ~0x7fff) != 0) {
                                        if (Person.moveMode <= 6) {
                                            Person.savedMoveMode = Person.moveMode;
                                        }
                                        Person.moveMode = 91;
                                    } else {
                                        Person.moveMode = Person.savedMoveMode;
                                    }
                                }
                                // A hint waits until the world has been on screen for a frame and
                                // no repaint is due, then opens the hint question, sub-state 76.
                                if (hintPending && hintId != 0 && frame > 0 && !repaintAll) {
                                    nextSubState = 76;
                                    hintPending = false;
                                }
                                break;
                            }
                            // Reached when the test at the top of this case fails: open the phone
                            // at page 24 and clear flag 0x100 so it does not reopen at once.
                            GloftMMN.playSfx(3);
                            setScene(16);
                            subState = 24;
                            Person.flags &= ~0x100;
                            frame = 0;
                            break;
                        case 2:
                            // Runs the chosen action after the transition ends. Its cost is
                            // checked against money (stat 35), then whether it is allowed, then
                            // its cooldown.
                            if (frame == 0) {
                                World.redraw(graphics, false, true);
                            }
                            if (World.transition(false, false)) {
                                int actionParam = World.getActionParam(World.menuActions[menuChoice], 5);
                                int costIndex = World.actionCosts[World.getActionInfo(actionParam, -1)];
                                // applyEffects with a true last argument is used here to work out
                                // the cost without applying it; when that is more than stat 35,
                                // text 434 is shown.
                                if (World.applyEffects(people[0], World.actionData, costIndex + 6, false, true) > player.stats[35]) {
                                    Person.showText(GloftMMN.getString(434));
                                    nextSubState = 0;
                                    break;
                                }
                                int action = World.menuActions[menuChoice];
                                int param = World.getActionParam(action, 5);
                                int slot = World.getActionInfo(param, -1);
                                int cooldown = World.getActionInfo(param, 4);
                                long lastTime = World.lastActionTime[slot];
                                // Ready time is lastTime + cooldown * 60 * 1000 / 60, that is
                                // cooldown * 1000; a cooldown of 30 gives 30000 after the last
                                // use.
                                long readyTime = lastTime + cooldown * 60L * 1000L / 60L;
                                if (!Person.canPerform(param)) {
                                    nextSubState = 0;
                                    break;
                                }
                                // An action still cooling down runs with false, a use that has
                                // never happened (lastTime 0) always runs with true.
                                if (lastTime != 0L && World.gameTime < readyTime) {
                                    World.performAction(action, false);
                                    break;
                                }
                                World.performAction(action, true);
                            }
                            break;
                        case 3:
                        case 4:
                        case 16:
                            // Sub-state 16 is a vertical list. Its size is the byte at offset 5 of
                            // the menu node found from the last two path entries, and up from the
                            // first entry wraps to the last.
                            if (subState == 16) {
                                int optionCount = World.menuTree[World.findMenuNode(menuPath[menuLevel - 2], menuPath[menuLevel - 1]) + 5] & 0xff;
                                if (keys[1] < 0) {
                                    menuChoice--;
                                    if (menuChoice < 0) {
                                        menuChoice += optionCount;
                                    }
                                } else if (keys[2] < 0) {
                                    menuChoice++;
                                    menuChoice %= optionCount;
                                } else if (keys[13] >= 0 && keys[6] >= 0) {
                                    if (selectPressed) {
                                        menuPath[menuLevel] = menuChoice;
                                        World.openActionMenu(graphics, false);
                                    }
                                } else {
                                    GloftMMN.playSfx(3);
                                    menuLevel--;
                                    World.openMenu(graphics, 4);
                                }
                            } else if (frame >= 3) {
                                if (keys[3] < 0 && choiceCount >= 2) {
                                    if (menuChoice != 1) {
                                        choiceChanged = true;
                                        menuChoice = 1;
                                    }
                                } else if (keys[4] < 0 && choiceCount >= 3) {
                                    if (menuChoice != 2) {
                                        menuChoice = 2;
                                        choiceChanged = true;
                                    }
                                } else if (keys[1] < 0) {
                                    if (menuChoice != 0) {
                                        menuChoice = 0;
                                        choiceChanged = true;
                                    }
                                } else if (keys[2] < 0 && choiceCount >= 4) {
                                    if (menuChoice != 3) {
                                        menuChoice = 3;
                                        choiceChanged = true;
                                    }
                                } else if (selectPressed) {
                                    // Select hands over to the panel animation (sub-state 34),
                                    // with step carrying the sub-state that started it.
                                    step = subState;
                                    nextSubState = 34;
                                } else if (keys[13] < 0 || keys[6] < 0) {
                                    GloftMMN.playSfx(3);
                                    // Back from sub-state 3 returns to walking; from deeper menus
                                    // it goes up a level, or ends the talk (15) at the root.
                                    if (subState == 3) {
                                        subState = 0;
                                        repaintAll = true;
                                    } else if (menuLevel <= 0) {
                                        nextSubState = 15;
                                    } else {
                                        menuLevel--;
                                        World.openMenu(graphics, 4);
                                    }
                                }
                            }
                            if (frame == 0) {
                                World.redraw(graphics, false, true);
                            }
                            // Idle time restarts while any of these menus is open.
                            Person.idleTime = 0L;
                            break;
                        case 5:
                            if (frame == 0) {
                                World.redraw(graphics, false, true);
                            }
                            World.updateRest();
                            break;
                        case 10:
                            if (World.transition(false, false)) {
                                World.openMenu(graphics, 4);
                            }
                            break;
                        case 11:
                            {
                                // Dialog record fields used here: +5 player animation, +6 NPC
                                // animation, +7 NPC facing, +8 effect. Both actors must report
                                // ready before the next line starts.
                                int dialogIndex = Person.findDialog(World.talkNpc, World.talkTopic);
                                byte effect = Person.dialogData[dialogIndex + 8];
                                if (World.npcReady && World.playerReady) {
                                    World.npcAnim = Person.dialogData[dialogIndex + 6] & 0xff;
                                    World.npcFacing = Person.dialogData[dialogIndex + 7] & 0xff;
                                    // Clearing anim first makes setAnim restart the animation even
                                    // when the id is unchanged.
                                    playerActor.anim = -1;
                                    playerActor.setAnim(Person.dialogData[dialogIndex + 5] & 0xff);
                                    World.npcReady = false;
                                    World.playerReady = false;
                                    World.updateTalk();
                                    // A positive effect opens panel 76 and plays sound effect 0.
                                    if (effect > 0) {
                                        Person.answerChoice = -1;
                                        Person.setPanel(true, 76);
                                        GloftMMN.playSfx(0);
                                    }
                                    nextSubState = 12;
                                    break;
                                }
                                World.updateTalk();
                                break;
                            }
                        case 12:
                            if (World.npcReady && World.playerReady) {
                                Person.setPanel(false, 76);
                                nextSubState = 14;
                                if (Person.answerCount > 0) {
                                    short topic = Person.answers[0];
                                    // The repeat counter goes up when the same answer topic comes
                                    // back and resets on a new topic or a different NPC than last
                                    // time.
                                    if (topic == Person.lastTopic) {
                                        Person.topicRepeats++;
                                    } else {
                                        Person.lastTopic = topic;
                                        Person.topicRepeats = 0;
                                    }
                                    Person.findDialog(World.talkNpc, World.talkTopic);
                                    if (Person.lastNpc != World.nearNpc) {
                                        Person.topicRepeats = 0;
                                    }
                                    Person.text = null;
                                    Person.textProgress = 0;
                                    Person.lastTopic = topic;
                                    // Answer text is wrapped to width 199 and revealed from
                                    // progress 0.
                                    Person.text = Person.wrapText(GloftMMN.getString(topic), 199);
                                    nextSubState = 13;
                                }
                                break;
                            }
                            World.updateTalk();
                            break;
                        case 13:
                            if (selectPressed) {
                                nextSubState = 14;
                                if (Person.text != null) {
                                    // Text progress counts two per character, so a 40-character
                                    // line is complete at 80. The first select shows it all, the
                                    // next one moves on.
                                    int textEnd = Person.text.length() << 1;
                                    if (Person.textProgress < textEnd) {
                                        Person.textProgress = textEnd;
                                        nextSubState = 13;
                                    }
                                }
                                if (nextSubState == 14) {
                                    Person.textProgress = 0;
                                    Person.text = null;
                                }
                            }
                            break;
                        case 14:
                            {
                                Person.currentTalk = null;
                                Person npc = people[World.nearNpc];
                                int dialogIndex = Person.findDialog(World.talkNpc, World.talkTopic);
                                // Effects start at offset 10 of the dialog record and go to the
                                // player; the effect byte is added to the NPC's stat 39.
                                World.applyEffects(player, Person.dialogData, dialogIndex + 10, false, false);
                                talkResult = Person.dialogData[dialogIndex + 8];
                                npc.adjustStat(39, talkResult);
                                System.out.println(new StringBuffer().append("s_vibrateEnable=").append(vibrateEnabled).toString());
                                if (talkResult != 0) {
                                    vibrate(1000);
                                }
                                // The cursor returns to the last choice slot for the next menu.
                                menuChoice = (byte) (choiceCount - 1);
                                Person.textProgress = 0;
                                // A negative result on menu path (2, 2) from talk level 2 up, or
                                // on path (3, 0), can trigger event 13. The chance is stat 24 - 20
                                // with a floor of 10: stat 24 = 25 gives 5, raised to 10, so a
                                // roll of 0 to 10 triggers.
                                if (talkResult < 0 && (menuPath[0] == 2 && menuPath[1] == 2 && talkLevel >= 2 || menuPath[0] == 3 && menuPath[1] == 0)) {
                                    int roll = GloftMMN.randomInt(0, 100);
                                    int chance = people[0].stats[24] - 20;
                                    if (chance < 10) {
                                        chance = 10;
                                    }
                                    if (World.gameVars[31] == 0 && chance > 0 && roll <= chance) {
                                        Person.triggerEvent(13, 1);
                                    }
                                }
                                nextSubState = 7;
                                break;
                            }
                        case 15:
                            {
                                // Ends a talk: reset the avatar and NPC, then choose where to go.
                                Person npc = people[World.nearNpc];
                                Person.lastNpc = World.nearNpc;
                                playerActor.setAnim(0);
                                World.clearSelection();
                                Person.currentTalk = null;
                                uiActors[18].anim = -1;
                                npc.engaged = false;
                                // At the root level there is nothing to return to: release the NPC
                                // and go back to walking.
                                if (menuLevel <= 0) {
                                    menuLevel = 0;
                                    nextSubState = 0;
                                    repaintAll = true;
                                    npc.release();
                                    break;
                                }
                                Person.finishTalk(npc);
                                menuLevel = 0;
                                // Contacts requested during the talk: release the NPC and jump
                                // straight to the contacts page.
                                if (contactsAfterTalk) {
                                    npc.release();
                                    state = 16;
                                    subState = 27;
                                    contactsAfterTalk = false;
                                    Person.closeAfterTalk = false;
                                    break;
                                }
                                if (Person.messages.size() > 0) {
                                    nextSubState = 17;
                                    break;
                                }
                                // A talk that must close releases the NPC and forgets it;
                                // otherwise the menu reopens one level up.
                                if (Person.closeAfterTalk) {
                                    npc.release();
                                    nextSubState = 0;
                                    repaintAll = true;
                                    World.nearNpc = -1;
                                    Person.closeAfterTalk = false;
                                    break;
                                }
                                World.openMenu(graphics, 4);
                                break;
                            }
                        case 17:
                            {
                                int size = Person.messages.size();
                                // For the first four frames a press is only latched (step 255) so
                                // it is not lost; afterwards the box waits for select or the
                                // latch.
                                if (frame < 4 && size > 0) {
                                    if (selectPressed) {
                                        step = 255;
                                    }
                                    break;
                                }
                                if (size > 0 && !selectPressed && step != 255) {
                                    break;
                                }
                                step = 0;
                                Person.textProgress = 0;
                                Person.text = null;
                                // Dismisses the first message; nextEvent may queue a new
                                // sub-state, and the map is redrawn only when it queued none.
                                if (size > 0) {
                                    Person.messages.removeElementAt(0);
                                }
                                if (contactsAfterMessage) {
                                    contactsAfterMessage = false;
                                    state = 16;
                                    subState = 27;
                                    Person.closeAfterTalk = true;
                                    nextSubState = -1;
                                    frame = 0;
                                    break;
                                }
                                if (tutorialStage == 1) {
                                    nextSubState = 5;
                                    break;
                                }
                                nextSubState = 0;
                                Person.nextEvent(graphics);
                                if (nextSubState == 0) {
                                    World.redraw(graphics, false, true);
                                }
                                break;
                            }
                        case 22:
                            updateSelection(true);
                            if (nextSubState >= 0) {
                                World.redraw(graphics, false, true);
                            }
                            break;
                        case 32:
                            System.out.println(" INGAME MENU  ");
                            GloftMMN.pauseSounds();
                            if (step < 0) {
                                // Builds the five-entry in-game menu once; step -2 starts the
                                // cursor on the last entry.
                                setMenu(5, 0, true);
                                if (step == -2) {
                                    menuParams[0] = menuParams[1] - 1;
                                }
                                menuParams[2] = 790;
                                menuParams[3] = 791;
                                menuParams[5] = 0;
                                menuItems[0] = 400;
                                menuItems[1] = 792;
                                menuItems[2] = 889;
                                menuItems[3] = 794;
                                menuItems[4] = 795;
                                step = 0;
                                World.redraw(graphics, false, true);
                            }
                            updateSelection(false);
                            // A repaint while open rebuilds the menu next frame.
                            if (repaintAll) {
                                step = -2;
                                break;
                            }
                            if (selectPressed) {
                                int selection = menuParams[0];
                                // 2 options, 1 save, 0 city map (only while gameVars[31] is 0,
                                // otherwise message 902), 3 restart and 4 quit; restart and quit
                                // share the confirm sub-state 74 and differ only in restartGame.
                                if (selection == 2) {
                                    handleOptionsMenu(889, 1);
                                    nextSubState = 73;
                                    break;
                                }
                                if (selection == 1) {
                                    nextSubState = 35;
                                    break;
                                }
                                if (selection == 0) {
                                    if (World.gameVars[31] == 0) {
                                        step = -1;
                                        setScene(15);
                                        break;
                                    }
                                    Person.showMessage(902);
                                    nextSubState = 0;
                                    break;
                                }
                                if (selection == 3) {
                                    restartGame = true;
                                    nextSubState = 74;
                                    break;
                                }
                                if (selection == 4) {
                                    restartGame = false;
                                    nextSubState = 74;
                                    break;
                                }
                                repaintAll = true;
                                World.menuClosed = true;
                                subState = 0;
                                Person.highlighted = -1;
                                World.redraw(graphics, true, true);
                            }
                            break;
                        case 35:
                            if (frame == 0) {
                                // Save confirm. Step 0 cancels; step 1 moves to step 2 and
                                // restarts frame so the saving text appears a frame before the
                                // save runs.
                                Person.askQuestion(GloftMMN.getString(865), -56);
                            }
                            if (step < 2) {
                                drawConfirmBox(graphics);
                                if (selectPressed) {
                                    if (step == 0) {
                                        step = 0;
                                        nextSubState = 0;
                                        repaintAll = true;
                                    } else if (step == 1) {
                                        step = 2;
                                        frame = 0;
                                    }
                                }
                            }
                            if (step >= 2) {
                                // Frame 0 draws "saving", frame 1 saves and frame 2 returns to
                                // walking, so the text is on screen while accessSave blocks.
                                if (frame == 0) {
                                    graphics.setClip(0, 0, 320, 222);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 110, 320, Sprite.textHeight + 5);
                                    font.drawString(graphics, GloftMMN.getString(834), 160, 111, Graphics.TOP | Graphics.HCENTER, 0);
                                    break;
                                }
                                if (frame == 1) {
                                    accessSave(true, false, false);
                                    break;
                                }
                                nextSubState = 0;
                                repaintAll = true;
                            }
                            break;
                        case 67:
                            {
                                if (repaintAll) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 320, -12);
                                }
                                // The back buffer is created on demand, since other screens free
                                // it.
                                if (World.backBuffer == null) {
                                    World.backBuffer = Image.createImage(World.bufferWidth, World.bufferHeight);
                                    World.backGraphics = World.backBuffer.getGraphics();
                                }
                                Graphics buffer = World.backGraphics;
                                buffer.translate(0, 0);
                                Actor screenActor = uiActors[7];
                                boolean confirmed = selectPressed || keys[14] < 0;
                                Actor cursorActor = uiActors[17];
                                // Step flow: frame 0 draws the intro panel and sets step -1; -1
                                // waits for confirm; 0 to 5 is the row being chosen; -2 plays the
                                // chosen cursor animation.
                                if (step != -2) {
                                    if (frame == 0) {
                                        buffer.setColor(6052500);
                                        buffer.fillRect(0, 0, 320, 222);
                                        World.redraw(buffer, false, true);
                                        screenActor.setAnim(48);
                                        screenActor.posX = 40960;
                                        screenActor.posY = 28416;
                                        screenActor.draw(buffer);
                                        Person.setObjective(GloftMMN.getString(828), 2);
                                        Person.flags &= ~0x100;
                                        step = -1;
                                    } else if (step == -1) {
                                        screenActor.setAnim(51);
                                        screenActor.draw(buffer);
                                        if (confirmed) {
                                            step = 0;
                                            buffer.setColor(6052500);
                                            buffer.fillRect(0, 0, 320, 224);
                                            screenActor.setAnim(48);
                                            screenActor.draw(buffer);
                                        }
                                    } else {
                                        buffer.setColor(6052500);
                                        buffer.fillRect(0, 129, 320, 95);
                                        if (keys[1] < 0) {
                                            step--;
                                        } else if (keys[2] < 0) {
                                            step++;
                                        }
                                        // Rows wrap: up from 0 gives -1, which becomes 5, and down
                                        // from 5 gives 6, which % 6 turns into 0.
                                        if (step < 0) {
                                            step = 5;
                                        }
                                        step %= 6;
                                        screenActor.setAnim(49);
                                        int[] rect = screenActor.getRect(1 + step);
                                        buffer.setColor(16545380);
                                        // Highlight bar over the chosen row, using the y of that
                                        // row's rect from the panel.
                                        buffer.fillRect(59, rect[1] + 5 - 3, 202, 9);
                                        for (int side = 0; side < 2; side++) {
                                            // Two arrows, at x 60 and 260.
                                            uiSprites[1].drawFrame(buffer, 92 + side, 0, side * 200 + 80 - 20, rect[1] - 1, 0, 0, 0);
                                        }
                                        screenActor.draw(buffer);
                                        if (confirmed) {
                                            GloftMMN.playSfx(3);
                                            // The chosen row is kept in gameVars[29]; the cursor y
                                            // is (rect y + 5) << 8, since + binds tighter than <<.
                                            World.gameVars[29] = (byte) step;
                                            cursorActor.setAnim(89);
                                            cursorActor.posX = 40960;
                                            cursorActor.posY = rect[1] + 5 << 8;
                                            step = -2;
                                        }
                                    }
                                }
                                if (step != -2 && subState == 67) {
                                    screenActor.setAnim(50);
                                    screenActor.draw(buffer);
                                }
                                graphics.drawImage(World.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                                if (step == -2) {
                                    cursorActor.draw(graphics);
                                    // When the cursor animation ends: set the scripted start, stat
                                    // 22 = 41 and gameVars[30] = 1, then load location 36 through
                                    // sub-state 20.
                                    if (cursorActor.isAnimEnded()) {
                                        graphics.setColor(6052500);
                                        graphics.fillRect(0, 0, 320, 222);
                                        tutorialStage = 1;
                                        people[0].stats[22] = 41;
                                        World.gameVars[30] = 1;
                                        location = 36;
                                        Person.setObjective(GloftMMN.getString(753), 2);
                                        Person.flags &= ~0x100;
                                        timer = 0;
                                        subState = 20;
                                        nextSubState = -1;
                                        World.fullRedraw = true;
                                    } else {
                                        cursorActor.update();
                                    }
                                }
                                buffer.translate(0, 0);
                                break;
                            }
                        default:
                            break;
                    }
                    // The logic above may have left the world, and then nothing below applies.
                    if (state != 8) {
                        return;
                    }
                    // The camera follows the player except while loading (20), during talks and
                    // menus (11 to 16) and on the result screen (7).
                    if (subState != 20 && (subState < 11 || subState > 16) && subState != 7) {
                        centerCamera(player);
                    }
                    boolean firstFrame = frame == 0;
                    boolean drawWorld = false;
                    // Full-screen sub-states draw their own screen and never get the map. Overlay
                    // sub-states get it only on their first frame, so their boxes are not painted
                    // over every frame.
                    boolean fullScreen = subState == 35 && !repaintAll || subState == 20 || subState == 8 || subState == 75
                            || subState == 67 || subState == 68;
                    if (!fullScreen && subState != 15 && subState != 33 && subState != 3 && subState != 4 && subState != 16
                            && (firstFrame || subState != 7 && subState != 13 && subState != 17 && subState != 34
                                    && subState != 32 && subState != 73 && subState != 74 && subState != 81)) {
                        drawWorld = true;
                    }
                    // A message followed by another message redraws the map so the old box is
                    // cleared.
                    if (subState == 17 && nextSubState == 17) {
                        drawWorld = true;
                    }
                    if (drawWorld || repaintAll && !fullScreen) {
                        if (repaintAll) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 320, 222);
                        }
                        World.beginScene();
                        World.drawMap(graphics);
                        World.endScene();
                    }
                    switch (subState) {
                        case 0:
                            if (World.nearDoor >= 0) {
                                World.drawDoorInfo(graphics, null, false, true, false, null);
                            }
                            break;
                        case 3:
                        case 4:
                            if (nextSubState < 0) {
                                World.drawMenuPanel(graphics, subState);
                            }
                            break;
                        case 6:
                            // The highlight lasts ten frames before the result screen.
                            if (frame > 10) {
                                Person.highlighted = -1;
                                nextSubState = 7;
                            }
                            break;
                        case 7:
                            World.drawResult(graphics);
                            break;
                        case 8:
                            {
                                // Reward screen. Frame 0 (or a repaint) builds the static box and
                                // text; later frames animate the avatar, shadow and sparks over
                                // it.
                                Actor avatar = actors[0];
                                byte reward = player.data[17];
                                int frameColor = 16732240;
                                // The frame colour follows gender, stat 0.
                                if (people[0].stats[0] == 0) {
                                    frameColor = 656895;
                                }
                                if (frame != 0 && !repaintAll) {
                                    graphics.setColor(4472414);
                                    graphics.fillRect(4, 24, 296, 95);
                                    avatar.posX = 38912;
                                    avatar.posY = 27136;
                                    graphics.setColor(6117777);
                                    graphics.fillRect(109, 26, 89, 79);
                                    uiActors[17].sprite.drawFrame(graphics, 86, 0, avatar.posX >> 8, avatar.posY >> 8, 0, 0, 0);
                                    graphics.setColor(frameColor);
                                    graphics.fillRect(4, 12, 39, 13);
                                    graphics.fillRect(4, 199, 308, 14);
                                    avatar.draw(graphics);
                                    avatar.update();
                                    Actor shadowActor = uiActors[19];
                                    shadowActor.parent = avatar;
                                    shadowActor.posX = 0;
                                    shadowActor.posY = -15360;
                                    shadowActor.draw(graphics);
                                    shadowActor.update();
                                    Actor sparkActor = uiActors[17];
                                    sparkActor.setAnim(69);
                                    sparkActor.posX = 768;
                                    sparkActor.posY = 1792;
                                    sparkActor.draw(graphics);
                                    // 65792 is 257 << 8, so the second spark sits 257 pixels to
                                    // the right: 768 becomes 66560, that is x 3 becomes 260.
                                    sparkActor.posX += 65792;
                                    sparkActor.draw(graphics);
                                    sparkActor.posX = 34304;
                                    sparkActor.posY = 50432;
                                    sparkActor.draw(graphics);
                                    sparkActor.update();
                                    if (sparkActor.isAnimEnded()) {
                                        sparkActor.anim = -1;
                                    }
                                    // A positive data[17] is the rewarded item: its name and
                                    // picture are drawn.
                                    if (reward > 0) {
                                        font.drawString(graphics, GloftMMN.getString(Person.getItemInfo(reward, 0)), 160, 119, Graphics.TOP | Graphics.HCENTER, 0);
                                        World.drawItem(graphics, reward, 116, 133, 5);
                                    }
                                    boolean anyKey = false;
                                    for (int keyIndex = 0; keyIndex < keys.length; keyIndex++) {
                                        if (keys[keyIndex] < 0) {
                                            anyKey = true;
                                            break;
                                        }
                                    }
                                    // After five frames any key continues. A reward stat below 0
                                    // sets stats 6 and 7 from -rewardStat - 1 (-3 gives 2); above
                                    // 0 sets stats 8 and 9 from rewardStat - 1. Then graphics
                                    // reload in sub-state 68.
                                    if (anyKey && frame >= 5) {
                                        if (Person.rewardStat != 0) {
                                            if (Person.rewardStat < 0) {
                                                people[0].stats[6] = -Person.rewardStat - 1;
                                                people[0].stats[7] = Person.rewardValue & 0xff;
                                            } else {
                                                people[0].stats[8] = Person.rewardStat - 1;
                                                people[0].stats[9] = Person.rewardValue & 0xff;
                                            }
                                            Person.rewardStat = 0;
                                            nextSubState = 68;
                                            step = 0;
                                            break;
                                        }
                                        nextSubState = 75;
                                    }
                                    break;
                                }
                                nextSubState = -1;
                                // The avatar's animation is saved in data[16] so sub-state 75 can
                                // restore it.
                                player.data[16] = (byte) avatar.anim;
                                avatar.setAnim(43);
                                avatar.sprite.palette = player.data[15];
                                uiActors[19].anim = -1;
                                uiActors[19].setAnim(75);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 320, 222);
                                graphics.setClip(0, 0, 320, 224);
                                graphics.setColor(4472414);
                                graphics.fillRect(0, 0, 320, 224);
                                Person.drawBox(graphics, 3, 11, 311, 207, frameColor, 16777099, 16777099);
                                font.drawString(graphics, GloftMMN.getString(657), 152, 11, Graphics.TOP | Graphics.HCENTER, 0);
                                graphics.setColor(4472414);
                                graphics.fillRect(4, 24, 296, 121);
                                String message = (String) Person.messages.elementAt(0);
                                // The first character of the message is dropped before wrapping to
                                // width 187.
                                String wrapped = Person.wrapText(message.substring(1, message.length()), 187);
                                font.drawString(graphics, wrapped, 160, 149, Graphics.TOP | Graphics.HCENTER, 0);
                                graphics.setColor(16777099);
                                graphics.fillRect(4, 23, 296, 1);
                                if (!repaintAll) {
                                    GloftMMN.playSfx(1);
                                }
                                vibrate(1000);
                                break;
                            }
                        case 16:
                            if (nextSubState < 0) {
                                World.drawSubMenu(graphics, false);
                            }
                            break;
                        case 21:
                            {
                                // Destination menu: the last entry closes it, the one before opens
                                // the city map, and a location not yet known shows its text 435 +
                                // id (or 866 when that is null).
                                int selection = menuParams[0];
                                int locationId = menuItems[selection] - 141;
                                if (selection == menuParams[1] - 1) {
                                    nextSubState = 0;
                                    break;
                                }
                                if (selection == menuParams[1] - 2) {
                                    step = -1;
                                    setScene(15);
                                    break;
                                }
                                if (Person.locationKnown[locationId] == 0) {
                                    String text = GloftMMN.getString(435 + locationId);
                                    if (text != null) {
                                        Person.showText(text);
                                    } else {
                                        Person.showMessage(866);
                                    }
                                    nextSubState = 0;
                                    break;
                                }
                                // A known destination starts the timed wait (18), which then loads
                                // it.
                                location = locationId;
                                nextSubState = 18;
                                timer = 0;
                                break;
                            }
                        case 22:
                        case 32:
                            if (step >= 0) {
                                if (frame == 0) {
                                    World.redraw(graphics, false, true);
                                }
                                drawMenu(graphics, false, false);
                            }
                            break;
                        case 23:
                            // Entry 0 goes to the location held in menuItems[2]; any other entry
                            // goes back to walking.
                            if (menuParams[0] == 0) {
                                location = menuItems[2];
                                nextSubState = 18;
                                timer = 0;
                                break;
                            }
                            nextSubState = 0;
                            break;
                        case 33:
                            if (frame == 0) {
                                World.redraw(graphics, false, true);
                            }
                            drawConfirmBox(graphics);
                            if (selectPressed) {
                                // Any answer frees the NPC being talked to.
                                if (World.nearNpc != -1) {
                                    people[World.nearNpc].engaged = false;
                                }
                                nextSubState = 0;
                                World.redraw(graphics, false, true);
                            }
                            break;
                        case 34:
                            graphics.setClip(0, 0, 320, 224);
                            World.drawMenuPanel(graphics, step);
                            // Waits for the panel animation. A four-way menu started from
                            // sub-state 3 starts the action; others go one level deeper, at most
                            // to depth 3.
                            if (uiActors[4].isAnimEnded()) {
                                if (step == 3) {
                                    World.transition(true, false);
                                    break;
                                }
                                if (menuLevel < 3) {
                                    menuPath[menuLevel++] = menuChoice;
                                    World.openMenu(graphics, 4);
                                }
                            }
                            break;
                        case 68:
                            // Reloads graphics over several frames: 0 shows the loading text, 1
                            // frees buffers and pack caches and reloads world data, 2 and 4 reload
                            // person graphics, 3 rebuilds the player's look, and the last step
                            // recreates the back buffer.
                            if (step == 0) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 320, 222);
                                font.drawString(graphics, GloftMMN.getString(829), 160, 111, Graphics.VCENTER | Graphics.HCENTER, 0);
                            } else if (step == 1) {
                                World.backBuffer = null;
                                World.backGraphics = null;
                                GloftMMN.packCache = null;
                                GloftMMN.packOffsets = null;
                                World.loadResources(false);
                            } else if (step == 2) {
                                Person.loadGraphics(false);
                            } else if (step == 3) {
                                int gender = people[0].stats[0];
                                // The gender flag is cleared before the look is rebuilt.
                                Person.genderFlags[gender] = 0;
                                people[0].buildLook(7 + gender * 2, 0, true);
                            } else if (step == 4) {
                                Person.loadGraphics(true);
                            } else {
                                reloaded = true;
                                World.backBuffer = Image.createImage(World.bufferWidth, World.bufferHeight);
                                World.backGraphics = World.backBuffer.getGraphics();
                                GloftMMN.loadStrings("/3", 0);
                                World.loadResources(true);
                                if (Person.rewardStat == 0) {
                                    nextSubState = 75;
                                } else {
                                    nextSubState = 8;
                                }
                            }
                            step++;
                            break;
                        case 73:
                            if (selectPressed) {
                                World.drawMap(graphics);
                            }
                            // Mode 2 runs the options screen; when it reports done the in-game
                            // menu is rebuilt.
                            if (handleOptionsMenu(889, 2)) {
                                nextSubState = 32;
                                step = -1;
                            }
                            break;
                        case 74:
                            // Restart or quit confirm: 0 returns to the menu and clears
                            // restartGame, 1 goes on to the save question (81).
                            if (Person.question == null) {
                                Person.askQuestion(GloftMMN.getString(865), -56);
                                step = 0;
                            }
                            drawConfirmBox(graphics);
                            if (selectPressed) {
                                Person.question = null;
                                if (step == 0) {
                                    nextSubState = 32;
                                    restartGame = false;
                                    break;
                                }
                                if (step == 1) {
                                    nextSubState = 81;
                                }
                            }
                            break;
                        case 75:
                            {
                                // After a reward: restore the saved animation, drop the message
                                // and the item, and ask for the next event.
                                actors[0].setAnim(player.data[16]);
                                if (Person.messages.size() > 0) {
                                    Person.messages.removeElementAt(0);
                                }
                                player.data[17] = 0;
                                nextSubState = 0;
                                Person.nextEvent(graphics);
                                // Only sub-states 4 and 18 from nextEvent are kept; 18 is turned
                                // into an immediate load (20), and anything else goes back to
                                // walking.
                                if (nextSubState != 4) {
                                    if (nextSubState == 17) {
                                        nextSubState = 0;
                                    } else if (nextSubState != 18) {
                                        nextSubState = 0;
                                    }
                                }
                                if (nextSubState == 18) {
                                    timer = 0;
                                    subState = 20;
                                    nextSubState = -1;
                                } else {
                                    World.fullRedraw = true;
                                    // Far-off scroll values together with fullRedraw make the map
                                    // redraw in full.
                                    World.scrollX = -10000;
                                    World.scrollY = -10000;
                                    Person.highlighted = -1;
                                }
                                Person.idleTime = 0L;
                                break;
                            }
                        case 76:
                            if (frame == 0) {
                                // Hint text is 905 + hintId - 1, so hint 2 asks string 906; answer
                                // 1 leads to the save confirm.
                                Person.askQuestion(GloftMMN.getString(905 + hintId - 1), -56);
                                step = 0;
                                break;
                            }
                            if (frame > 3) {
                                drawConfirmBox(graphics);
                                if (selectPressed) {
                                    if (step == 0) {
                                        nextSubState = 0;
                                        break;
                                    }
                                    if (step == 1) {
                                        nextSubState = 35;
                                    }
                                }
                            }
                            break;
                        case 81:
                            // Answer 1 saves first (83); any other answer goes straight to 82.
                            if (Person.question == null) {
                                Person.askQuestion(GloftMMN.getString(920), -56);
                                step = 0;
                            }
                            drawConfirmBox(graphics);
                            if (selectPressed) {
                                Person.question = null;
                                if (step == 1) {
                                    nextSubState = 83;
                                    break;
                                }
                                nextSubState = 82;
                            }
                            break;
                        case 82:
                            {
                                // Without restartGame the app exits; otherwise the loader runs
                                // again in return mode and the location is unloaded.
                                if (!restartGame) {
                                    GloftMMN.instance.destroyApp(true);
                                    break;
                                }
                                returnToMenu = true;
                                setScene(4);
                                World.loadPhase = 0;
                                World.loadLocation(graphics, location);
                                World.unloadLocation();
                                World.freeMemory();
                                step = 0;
                                // -1 makes this frame stop right after the switch.
                                subState = -1;
                                break;
                            }
                        case 83:
                            graphics.setClip(0, 0, 320, 222);
                            graphics.setColor(0);
                            graphics.fillRect(0, 110, 320, Sprite.textHeight + 5);
                            font.drawString(graphics, GloftMMN.getString(834), 160, 111, Graphics.TOP | Graphics.HCENTER, 0);
                            // Frame 0 shows the saving text, frame 1 saves, then quit or restart
                            // follows.
                            if (frame == 1) {
                                accessSave(true, false, false);
                            }
                            if (frame > 1) {
                                nextSubState = 82;
                            }
                            break;
                        default:
                            break;
                    }
                    if (subState == -1) {
                        return;
                    }
                    // A full redraw blacks out the screen, and the flag stays set while a
                    // sub-state change is queued so the new one redraws too.
                    if (World.fullRedraw && subState != 20) {
                        graphics.setClip(0, 0, 320, 224);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 320, 224);
                        if (nextSubState == -1) {
                            World.fullRedraw = false;
                        }
                    } else if (subState == 18) {
                        if (frame == 0) {
                            graphics.setClip(0, 0, 320, 222);
                        }
                        // Waits until checkTimer reports timer 0 done (or a repaint), then starts
                        // loading.
                        if (!checkTimer(timer, 0) && !repaintAll) {
                            timer += deltaTime;
                        } else {
                            timer = 0;
                            nextSubState = 20;
                        }
                    } else if (subState == 20) {
                        // timer is a phase here: 0 resets the load phase, and from 1 on
                        // loadLocation runs each frame.
                        if (timer == 0) {
                            World.loadPhase = 0;
                            timer = 1;
                        } else if (timer == 1) {
                            World.loadLocation(graphics, location);
                        }
                    } else if (subState == 19) {
                        if (nextSubState == -1) {
                            // While a building visit is queued, the screen stays black; otherwise
                            // it waits on checkTimer for timer 1 before walking starts.
                            if (pending[0] >= 0) {
                                graphics.setClip(0, 0, 320, 222);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 320, 222);
                            } else if (!checkTimer(timer, 1) && !repaintAll) {
                                timer += deltaTime;
                            } else {
                                nextSubState = 0;
                                World.redraw(graphics, true, true);
                                uiActors[6].draw(graphics);
                            }
                        }
                    } else if (subState != 67) {
                        if (subState == 17) {
                            if (frame == 0) {
                                World.redraw(graphics, false, true);
                            }
                            Person.drawMessage(graphics);
                        }
                        // The HUD is hidden during the scripted start and on the reward screens.
                        boolean rewardScreen = subState == 8 || subState == 68;
                        if (tutorialStage != 1 && !rewardScreen) {
                            int phase = frame % 10;
                            if (repaintAll) {
                                World.redraw(graphics, true, true);
                            }
                            boolean hintShown = (Person.flags & 0x100) == 256;
                            graphics.setClip(0, 0, 320, 222);
                            Actor hintIcon = uiActors[5];
                            Actor hintArrow = uiActors[6];
                            // Flag 0x100 set while walking plays the hint icon, and the arrow
                            // copies its frame and timer so both move in step.
                            if (hintShown && subState == 0 && frame != 0 && !repaintAll && nextSubState <= 0) {
                                hintIcon.setAnim(1);
                                hintIcon.draw(graphics);
                                hintArrow.setAnim(5);
                                hintArrow.frame = hintIcon.frame;
                                hintArrow.frameTimer = hintIcon.frameTimer;
                                hintArrow.draw(graphics);
                                hintIcon.update();
                            } else {
                                hintArrow.setAnim(4);
                                if (subState != 3 && subState != 4 && subState != 16 && subState != 34 && subState != 75) {
                                    if (hintIcon.anim == 1 || frame == 0) {
                                        hintIcon.setAnim(0);
                                        hintIcon.draw(graphics);
                                    }
                                    graphics.setClip(0, 0, 320, 222);
                                    hintArrow.draw(graphics);
                                }
                            }
                            World.drawObjects(graphics);
                            if ((phase & 1) == 0 || repaintAll) {
                                World.drawObjects(graphics);
                            }
                            World.clearSelection();
                            // People and status are drawn unless a building visit is pending in
                            // sub-state 1.
                            if (subState != 1 || pending[0] < 0) {
                                if (phase != 0 && subState != 5 && !repaintAll) {
                                    World.drawPeople(graphics);
                                    World.drawStatus(graphics, subState == 6);
                                } else if (nextSubState < 0) {
                                    if (subState != 5 && !repaintAll) {
                                        World.drawPeople(graphics);
                                        World.drawStatus(graphics, subState == 6);
                                    } else {
                                        World.drawPeople(graphics);
                                        World.drawStatus(graphics, subState == 6);
                                    }
                                }
                                if (nextSubState < 0) {
                                    World.drawStatus(graphics, subState == 6);
                                }
                                if (subState == 0) {
                                    Person.drawHud(graphics);
                                }
                            }
                            // With answers, two dialog boxes at height 74; a plain line uses one
                            // at 186.
                            if (subState == 13) {
                                if (Person.answerCount > 0) {
                                    Person.drawDialog(graphics, false, 74, false);
                                    Person.drawDialog(graphics, true, 74, false);
                                } else {
                                    Person.drawDialog(graphics, false, 186, false);
                                }
                                Person.dialogTimer = 0L;
                            } else if (subState == 11 || subState == 12 || subState == 14 || subState == 7 && World.nearNpc != -1
                                    || Person.idleTime != 0L && World.nearNpc != -1 && subState != 16 && subState != 17) {
                                if (subState == 0 && uiActors[2].anim != 3) {
                                    Person.dialogTimer = 0L;
                                } else {
                                    Person.drawDialog(graphics, false, 186, subState == 0);
                                }
                            }
                            // Preview of the highlighted action: its duration (minutes times 60
                            // given to formatTime) and its cost, both worked out without applying
                            // the action.
                            if (World.selectedBuilding != -1 && subState == 3) {
                                graphics.setClip(0, 0, 320, 224);
                                int action = World.menuActions[menuChoice];
                                int param = World.getActionParam(action, 5);
                                int duration = World.getActionInfo(World.getActionParam(action, 5), 2);
                                if (duration > 0) {
                                    Person.drawBox(graphics, 0, 23, 115, 20, 13092848, 16777215, 0);
                                    font.drawString(graphics, World.formatTime(duration * 60L, false), 3, 25, Graphics.TOP | Graphics.LEFT, 1);
                                }
                                int costIndex = World.actionCosts[World.getActionInfo(param, -1)];
                                int cost = World.applyEffects(people[0], World.actionData, costIndex + 6, false, true);
                                if (cost > 0) {
                                    Person.drawBox(graphics, 115, 23, 115, 20, 16768667, 16777215, 0);
                                    font.drawString(graphics, new StringBuffer().append("-").append(World.formatMoney(cost)).append("$").toString(), 227,
                                            25, Graphics.TOP | Graphics.RIGHT, 1);
                                }
                            }
                        }
                    }
                    if (state == 8) {
                        // These sub-states redraw the screen at the end of the frame unless
                        // sub-state 19 is queued.
                        if ((subState == 17 || subState == 6 || subState == 36 || subState == 16 || subState == 11 || subState == 12 || subState == 1 || subState == 0
                                || subState == 67 || subState == 2 || subState == 3 || subState == 4 || subState == 5 || subState == 22) && nextSubState != 19) {
                            World.redraw(graphics, true, true);
                        }
                        frame++;
                        // The queued sub-state takes effect only here, so each sub-state runs at
                        // least one whole frame.
                        if (nextSubState >= 0) {
                            subState = nextSubState;
                            nextSubState = -1;
                            frame = 0;
                        }
                    }
                    break;
                }
            case 15:
                {
                    // City map. step encodes the mode: -1 clears the screen, -2 loads the map and
                    // picks the current district, -3 and below shows a message, 0 to 6 is the
                    // district shown.
                    Actor mapActor = uiActors[7];
                    Actor markerActor = uiActors[2];
                    if (repaintAll) {
                        World.redraw(graphics, true, true);
                        int anim = mapActor.anim;
                        World.drawPeople(graphics);
                        mapActor.setAnim(anim);
                        mapActor.draw(graphics);
                    }
                    if (step == -1) {
                        graphics.setClip(0, 0, 320, 222);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 320, 222);
                        step = -2;
                        World.redraw(graphics, false, true);
                    }
                    if (step == -2) {
                        World.freeMemory();
                        World.backBuffer = null;
                        World.backGraphics = null;
                        GloftMMN.openPack("/1");
                        byte[] imageData = GloftMMN.readPackEntry(2);
                        background = Image.createImage(imageData, 0, imageData.length);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 320, 222);
                        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                        GloftMMN.closePack();
                        // The map opens on the current location's district.
                        step = Person.locationDistrict[location];
                        subState = 30;
                        World.redraw(graphics, true, true);
                        World.drawPeople(graphics);
                        mapActor.setAnim(32);
                        mapActor.posX = 40960;
                        mapActor.posY = 28416;
                        markerActor.anim = -1;
                    } else if (step <= -3) {
                        // A message encodes the district d as -d - 3; for example district 2
                        // becomes -5, and -(-5) - 3 gives 2 back when it is dismissed.
                        Person.drawMessage(graphics);
                        if (selectPressed) {
                            GloftMMN.playSfx(3);
                            subState = 30;
                            step = -step - 3;
                        }
                    } else {
                        if (subState != 31) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 320, 222);
                            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
                        // The title string follows the district: 783 + district.
                        menuParams[2] = 783 + step;
                        // The back key closes the map and reloads the current location.
                        if (keys[13] < 0) {
                            GloftMMN.playSfx(3);
                            setScene(8);
                            subState = 20;
                            restartGame = true;
                            timer = 0;
                        }
                        if (subState == 31) {
                            updateSelection(false);
                            drawMenu(graphics, false, true);
                            if (selectPressed || keys[14] < 0) {
                                if (menuParams[0] == menuParams[1] - 1) {
                                    subState = 30;
                                } else {
                                    int target = menuItems[menuParams[0]] - 141;
                                    if (Person.locationKnown[target] == 0) {
                                        Person.showMessage(866);
                                        step *= -1;
                                        step -= 3;
                                    } else {
                                        // Travel time comes from a 7-by-7 table of minutes, [from
                                        // district * 7 + to]; the clock gains minutes * 1000, so
                                        // 15 adds 15000.
                                        int minutes = Person.travelTimes[Person.locationDistrict[location] * 7 + step] & 0xff;
                                        World.gameTime += minutes * 60L * 1000L / 60L;
                                        // Called with a null Graphics just before the location
                                        // changes.
                                        World.drawPeople((Graphics) null);
                                        location = target;
                                        setScene(8);
                                        subState = 20;
                                        timer = 0;
                                    }
                                }
                            }
                        } else if (subState == 30) {
                            mapActor.draw(graphics);
                            boolean left = keys[3] < 0;
                            boolean right = keys[4] < 0;
                            boolean up = keys[1] < 0;
                            boolean down = keys[2] < 0;
                            // neighbouring district for each district: left, right, up, down
                            byte[] neighbours = {6, 1, 3, 3, 0, 2, 0, 4, 1, 5, 1, 5, 0, 4, 0, 0, 3, 5, 1, 0, 4, 6, 2, 0, 5, 0,
                                    2, 0};
                            int previous = step;
                            int next = step;
                            // Four neighbours per district, in the order left, right, up, down;
                            // district 1 holds {0, 2, 0, 4}, so left goes to district 0.
                            if (left) {
                                next = neighbours[step * 4 + 0];
                            } else if (right) {
                                next = neighbours[step * 4 + 1];
                            } else if (up) {
                                next = neighbours[step * 4 + 2];
                            } else if (down) {
                                next = neighbours[step * 4 + 3];
                            }
                            if (next != previous) {
                                markerActor.anim = -1;
                                step = next;
                            }
                            int count = 0;
                            // Two passes over locationOrder: the first counts the open locations
                            // in the district and sizes the menu, the second fills the ids (141 +
                            // location) and icons.
                            for (int pass = 0; pass < 2; pass++) {
                                for (int index = 0; index < Person.locationDistrict.length; index++) {
                                    byte loc = Person.locationOrder[index];
                                    if (Person.locationDistrict[loc] == step && Person.locationOpen[loc] == 1) {
                                        if (pass == 1) {
                                            menuItems[count] = 141 + loc;
                                            // Icon 7 marks the booked location, and icon 25 a
                                            // location not yet known, which takes over when both
                                            // apply.
                                            if (World.gameVars[25] != -1 && loc == World.gameVars[24]) {
                                                menuIcons[count] = 7;
                                            }
                                            if (Person.locationKnown[loc] == 0) {
                                                menuIcons[count] = 25;
                                            }
                                        }
                                        count++;
                                    }
                                }
                                if (pass == 0) {
                                    setMenu(count, 0, true);
                                    // Back entry 400 goes after the last location.
                                    menuItems[count] = 400;
                                    count = 0;
                                }
                            }
                            menuParams[3] = 401;
                            menuParams[5] = -1;
                            // Select opens the location list only when no arrow fired on the same
                            // frame.
                            if ((selectPressed || keys[14] < 0) && !left && !up && !right && !down) {
                                subState = 31;
                            }
                            drawMenu(graphics, true, true);
                            byte district = Person.locationDistrict[location];
                            // Shows the travel time from the current district to the one shown,
                            // when it is not zero.
                            int travelMinutes = Person.travelTimes[district * 7 + step] & 0xff;
                            if (travelMinutes > 0) {
                                Person.drawBox(graphics, 115, 199, 115, 20, 13092848, 16777215, 0);
                                font.drawString(graphics, World.formatTime(travelMinutes * 60L, false), 118, 201, Graphics.TOP | Graphics.LEFT, 1);
                            }
                        }
                    }
                    graphics.setClip(0, 0, 320, 222);
                    if (markerActor.anim == -1) {
                        markerActor.setAnim(2);
                    }
                    // Leaving the map frees its image and sprite set.
                    if (state != 15) {
                        uiSprites[5] = null;
                        background = null;
                        System.gc();
                    }
                    frame++;
                    World.redraw(graphics, true, true);
                    if (subState != 20) {
                        // gameTime / 1000 * 60 is given to formatTime as the clock value.
                        String clock = World.formatTime(World.gameTime / 1000L * 60L, World.clockMode == 1);
                        font.drawString(graphics, clock, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
                        return;
                    }
                    break;
                }
            case 16:
                {
                    // Phone pages 24 to 27. Sub-state -1 goes back to the world.
                    if (frame == 0) {
                        graphics.setColor(6052500);
                        graphics.fillRect(0, 0, 320, 222);
                    }
                    Actor screenActor = uiActors[7];
                    switch (subState) {
                        case -1:
                            graphics.setColor(6052500);
                            graphics.fillRect(0, 0, 320, 222);
                            GloftMMN.playSfx(3);
                            setScene(8);
                            subState = 0;
                            World.redraw(graphics, true, true);
                            Person.idleTime = 1000L;
                            World.pendingEvent = null;
                            frame = 0;
                            break;
                        case 24:
                            if (frame == 0 || repaintAll) {
                                screenActor.posX = 40960;
                                screenActor.posY = 28416;
                                screenActor.setAnim(13);
                                screenActor.draw(graphics);
                            }
                            // Select or the back key closes page 24; flag 0x200 first leads to
                            // page 25 with its counters cleared.
                            if (keys[13] >= 0 && !selectPressed) {
                                break;
                            }
                            subState = -1;
                            if ((Person.flags & 0x200) != 0) {
                                work[2] = 0;
                                work[3] = 0;
                                work[4] = 0;
                                work[0] = 0;
                                work[1] = 0;
                                subState = 25;
                                frame = -1;
                                Person.flags &= ~0x200;
                            }
                            break;
                        case 25:
                            {
                                if (frame == 0 || repaintAll) {
                                    screenActor.posX = 40960;
                                    screenActor.posY = 28416;
                                    screenActor.setAnim(15);
                                    screenActor.draw(graphics);
                                }
                                // Once the choice menu is up, select triggers event 11 with 1 +
                                // the chosen index and closes.
                                if (work[1] == 1) {
                                    updateSelection(false);
                                    drawMenu(graphics, false, false);
                                    if (selectPressed) {
                                        Person.triggerEvent(11, 1 + menuParams[0]);
                                        subState = -1;
                                    }
                                    break;
                                }
                                Actor overlay = uiActors[9];
                                overlay.setAnim(17);
                                overlay.posX = 40960;
                                overlay.posY = 28416;
                                overlay.draw(graphics);
                                overlay.update();
                                // work[0] is the panel shown (0 to 2) and work[2..4] record which
                                // panels were seen. Select when all three were seen opens a menu
                                // of people 1 to 3; otherwise select acts as right.
                                work[2 + work[0]] = 1;
                                if (selectPressed) {
                                    if (work[2] + work[3] + work[4] == 3) {
                                        setMenu(3, 0, false);
                                        menuItems[0] = people[1].stats[1];
                                        menuItems[1] = people[2].stats[1];
                                        menuItems[2] = people[3].stats[1];
                                        menuParams[2] = 812;
                                        menuParams[3] = 813;
                                        menuParams[5] = 25;
                                        work[1] = 1;
                                    } else {
                                        keys[4] = -1;
                                    }
                                }
                                if (keys[3] < 0) {
                                    frame = -1;
                                    work[0]--;
                                    if (work[0] < 0) {
                                        work[0] = 2;
                                    }
                                }
                                if (keys[4] < 0) {
                                    frame = -1;
                                    work[0]++;
                                    work[0] %= 3;
                                }
                                break;
                            }
                        case 26:
                            {
                                graphics.setClip(0, 0, 320, 222);
                                boolean redraw = repaintAll;
                                if (frame == 0) {
                                    redraw = true;
                                    work[0] = 0;
                                }
                                // Built on first use: the first pass counts stats whose item info
                                // has bit 0 clear, the second fills them.
                                if (statList == null) {
                                    int count = 0;
                                    for (int pass = 0; pass < 2; pass++) {
                                        for (int stat = 0; stat < people[0].stats.length; stat++) {
                                            if ((Person.getItemInfo(stat, 1) & 1) != 1) {
                                                if (pass == 1) {
                                                    statList[count] = stat;
                                                }
                                                count++;
                                            }
                                        }
                                        if (pass == 0) {
                                            statList = new int[count];
                                            count = 0;
                                        }
                                    }
                                }
                                // Scrolls two entries at a time, from 0 up to length - 4; for
                                // example 10 stats stop at 6.
                                if (keys[1] < 0) {
                                    redraw = true;
                                    work[0] -= 2;
                                    if (work[0] < 0) {
                                        work[0] = 0;
                                    }
                                }
                                if (keys[2] < 0) {
                                    redraw = true;
                                    work[0] += 2;
                                    if (work[0] >= statList.length - 1 - 3) {
                                        work[0] = statList.length - 1 - 3;
                                    }
                                }
                                if (redraw) {
                                    screenActor.posX = 40960;
                                    screenActor.posY = 28416;
                                    screenActor.setAnim(18);
                                    screenActor.draw(graphics);
                                }
                                Actor overlay = uiActors[9];
                                overlay.setAnim(19);
                                overlay.posX = 40960;
                                overlay.posY = 28416;
                                overlay.draw(graphics);
                                overlay.update();
                                if (keys[13] >= 0 && keys[6] >= 0) {
                                    break;
                                }
                                subState = -1;
                                break;
                            }
                        case 27:
                            {
                                Person contact = null;
                                int listIndex = work[1];
                                int personIndex = -1;
                                // work[1] is the selected slot in Person.contacts, work[2] the
                                // cursor among the entries shown and work[4] the slot shown
                                // before, which is -1 to draw every entry.
                                if (listIndex >= 0) {
                                    personIndex = Person.contacts[listIndex];
                                }
                                if (personIndex >= 0) {
                                    contact = people[personIndex];
                                }
                                if (frame != 0 && !repaintAll) {
                                    // menuParams[1] > 0 means the meeting-place list is open; its
                                    // last entry closes it.
                                    if (menuParams[1] > 0) {
                                        drawMenu(graphics, false, false);
                                        updateSelection(false);
                                        if (keys[14] >= 0 && !selectPressed) {
                                            break;
                                        }
                                        if (menuParams[0] == menuParams[1] - 1) {
                                            frame = -1;
                                            break;
                                        }
                                        work[3] = menuItems[menuParams[0]] - 141;
                                        menuParams[1] = -1;
                                        // A booking already held makes the question use text 881;
                                        // otherwise it names the person and place.
                                        if (World.gameVars[25] > 0) {
                                            Person.askQuestion(GloftMMN.getString(881), 40);
                                        } else {
                                            Person.askQuestion(new StringBuffer().append(GloftMMN.getString(877)).append(GloftMMN.getString(contact.stats[1]))
                                                    .append(GloftMMN.getString(876)).append(GloftMMN.getString(141 + work[3]))
                                                    .append(GloftMMN.getString(878)).toString(), 40);
                                        }
                                        step = 0;
                                        break;
                                    }
                                    // menuParams[1] < 0 means the booking question is open; answer
                                    // 1 stores the person in gameVars[25] and the place in
                                    // gameVars[24].
                                    if (menuParams[1] < 0) {
                                        drawConfirmBox(graphics);
                                        if (selectPressed) {
                                            if (step == 0) {
                                                frame = -1;
                                                break;
                                            }
                                            if (step == 1) {
                                                World.gameVars[25] = (byte) personIndex;
                                                World.gameVars[24] = (byte) work[3];
                                                Person.showText(new StringBuffer().append(GloftMMN.getString(contact.stats[1]))
                                                        .append(GloftMMN.getString(875)).append(GloftMMN.getString(141 + work[3]))
                                                        .toString());
                                                Person.closeAfterTalk = true;
                                                subState = -1;
                                            }
                                        }
                                        break;
                                    }
                                    screenActor.posX = 40960;
                                    screenActor.posY = 28416;
                                    screenActor.setAnim(20);
                                    int[] origin = screenActor.getRect(11);
                                    screenActor.posX = origin[0] << 8;
                                    int shown = 0;
                                    int slot;
                                    // The list ends at the first slot below 1. Only people whose
                                    // data[13] gives -1 from lookupIndex are shown; after the
                                    // first frames only the old and new selection are redrawn.
                                    for (slot = 0; slot < Person.contacts.length && Person.contacts[slot] >= 1; slot++) {
                                        graphics.setClip(0, 0, 320, 222);
                                        Person other = people[Person.contacts[slot]];
                                        if (World.lookupIndex(other.data[13]) == -1) {
                                            if (work[2] == shown) {
                                                screenActor.setAnim(21);
                                                work[1] = slot;
                                            } else {
                                                screenActor.setAnim(22 + shown % 2);
                                            }
                                            int[] bounds = screenActor.getBounds();
                                            GloftMMN.getString(other.stats[1]);
                                            work[0] = slot;
                                            screenActor.posY = (origin[1] << 8) + shown * (bounds[3] - bounds[1]);
                                            if (work[0] == work[1] || work[0] == work[4] || frame <= 3 || work[4] == -1) {
                                                screenActor.draw(graphics);
                                            }
                                            shown++;
                                        }
                                    }
                                    if (work[4] == -1) {
                                        work[4] = 0;
                                    }
                                    // slot is 0 only when the first contact slot is empty.
                                    if (slot == 0) {
                                        noContacts = true;
                                        font.drawString(graphics, GloftMMN.getString(805), 160, 111, Graphics.VCENTER | Graphics.HCENTER, 0);
                                    } else {
                                        noContacts = false;
                                    }
                                    // The cursor wraps over the entries shown: up from 0 goes to
                                    // the last.
                                    if (shown > 0) {
                                        if (keys[1] < 0) {
                                            work[4] = work[1];
                                            work[2]--;
                                        }
                                        if (keys[2] < 0) {
                                            work[4] = work[1];
                                            work[2]++;
                                        }
                                        if (work[2] < 0) {
                                            work[2] = shown - 1;
                                        }
                                        work[2] %= shown;
                                        // While gameVars[31] is 0 and place 14, 7 or 28 is known,
                                        // select or the right soft key opens the manage menu (77).
                                        if (World.gameVars[31] == 0 && (Person.locationKnown[14] == 1 || Person.locationKnown[7] == 1 || Person.locationKnown[28] == 1)
                                                && (keys[14] < 0 || selectPressed)) {
                                            setMenu(2, 0, true);
                                            menuParams[2] = 802;
                                            menuParams[3] = 791;
                                            menuParams[5] = -1;
                                            menuItems[0] = 907;
                                            menuItems[1] = 908;
                                            nextSubState = 77;
                                        }
                                    }
                                    if (keys[13] >= 0 && keys[6] >= 0) {
                                        break;
                                    }
                                    subState = -1;
                                    break;
                                }
                                // First frame (or repaint) of the list: draw the page, reset the
                                // cursor and menu, count the entries shown and ask for a full
                                // draw.
                                screenActor.posX = 40960;
                                screenActor.posY = 28416;
                                screenActor.setAnim(20);
                                screenActor.draw(graphics);
                                if (!repaintAll) {
                                    work[2] = 0;
                                    menuParams[1] = 0;
                                }
                                int shown = 0;
                                for (int slot = 0; slot < Person.contacts.length && Person.contacts[slot] >= 1; slot++) {
                                    Person other = people[Person.contacts[slot]];
                                    if (World.lookupIndex(other.data[13]) == -1) {
                                        shown++;
                                    }
                                }
                                noContacts = shown == 0;
                                work[4] = -1;
                                break;
                            }
                        case 77:
                            {
                                drawMenu(graphics, false, false);
                                updateSelection(false);
                                World.redraw(graphics, false, true);
                                if (keys[14] >= 0 && !selectPressed) {
                                    break;
                                }
                                // Last entry goes back to the list.
                                if (menuParams[0] == menuParams[1] - 1) {
                                    menuParams[1] = 0;
                                    repaintAll = true;
                                    subState = 27;
                                    frame = -1;
                                    break;
                                }
                                // Entry 0 lists the known meeting places 7, 28 and 14 (14 only
                                // while not yet used) by their names 141 + place, followed by one
                                // more entry with icon 21.
                                if (menuParams[0] == 0) {
                                    setMenu(3, 0, true);
                                    menuParams[2] = 907;
                                    menuParams[3] = 781;
                                    menuParams[5] = -1;
                                    int count = 0;
                                    if (World.gameVars[31] == 0) {
                                        if (Person.locationKnown[7] == 1) {
                                            menuItems[count++] = 148;
                                        }
                                        if (Person.locationKnown[28] == 1) {
                                            menuItems[count++] = 169;
                                        }
                                        if (Person.locationKnown[14] == 1 && !Person.locationUsed[14]) {
                                            menuItems[count++] = 155;
                                        }
                                        if (count != 0) {
                                            menuItems[count] = 0;
                                            menuIcons[count] = 21;
                                            count++;
                                        }
                                    }
                                    menuParams[1] = count;
                                    repaintAll = true;
                                    subState = 27;
                                    frame = 0;
                                    break;
                                }
                                int personIndex = Person.contacts[work[1]];
                                Person contact = people[personIndex];
                                // Anyone but the booked people (gameVars[25] and [26]) can be
                                // removed after a question; a booked person only gets a message.
                                if (personIndex != World.gameVars[25] && personIndex != World.gameVars[26]) {
                                    step = 0;
                                    Person.askQuestion(new StringBuffer().append(GloftMMN.getString(909)).append("{")
                                            .append(GloftMMN.getString(contact.stats[1])).append("}").toString(), 40);
                                    subState = 78;
                                } else {
                                    Person.showText(new StringBuffer().append(GloftMMN.getString(910)).append("{")
                                            .append(GloftMMN.getString(contact.stats[1])).append("} ").append(GloftMMN.getString(911))
                                            .toString());
                                    subState = 79;
                                }
                                frame = 0;
                                break;
                            }
                        case 78:
                            drawConfirmBox(graphics);
                            if (selectPressed) {
                                if (step == 1) {
                                    // Removal unlinks the person and shifts the later slots one
                                    // place left, up to slot 24.
                                    people[Person.contacts[work[1]]].link = null;
                                    for (int slot = work[1]; slot < 24; slot++) {
                                        Person.contacts[slot] = Person.contacts[slot + 1];
                                    }
                                }
                                subState = 27;
                                frame = -1;
                                menuParams[1] = 0;
                                repaintAll = true;
                            }
                            break;
                        case 79:
                            Person.drawMessage(graphics);
                            if (selectPressed) {
                                Person.messages.removeAllElements();
                                subState = 27;
                                frame = -1;
                                menuParams[1] = 0;
                                repaintAll = true;
                            }
                            break;
                        default:
                            break;
                    }
                    graphics.setClip(0, 0, 320, 222);
                    // Outside the world, frame 0 or a repaint redraws the page background.
                    if (state != 8 && (frame == 0 || repaintAll)) {
                        if (subState != 27 && subState < 77) {
                            World.redraw(graphics, true, true);
                        } else {
                            World.redraw(graphics, true, subState < 77 && menuParams[1] == 0);
                        }
                        Actor screen = uiActors[7];
                        int savedX = screen.posX;
                        int savedY = screen.posY;
                        int savedAnim = screen.anim;
                        screen.posX = 40960;
                        screen.posY = 28416;
                        World.hoverIndex = -1;
                        Person.highlighted = -1;
                        screen.posX = savedX;
                        screen.posY = savedY;
                        screen.anim = savedAnim;
                    }
                    if (state != 8 && subState >= 0 && subState != 77 && subState != 78 && subState != 79) {
                        // Page tab animation: sub-states above 25 count one lower, so 24 gives 8,
                        // 26 gives 10 and 27 gives 12.
                        if (subState != 25 && subState > 0) {
                            int page = subState;
                            if (page > 25) {
                                page--;
                            }
                            uiActors[8].setAnim(8 + (page - 24) * 2);
                            uiActors[8].posX = 40960;
                            uiActors[8].posY = 28416;
                            uiActors[8].sprite.drawFrame(graphics, uiActors[8].anim - 1, 0, 160, 111, 0, 0, 0);
                            uiActors[8].draw(graphics);
                            uiActors[8].update();
                        }
                        // Left and right page through 24, 26 and 27, skipping 25 and wrapping at
                        // both ends; paging is off while flag 0x200 is set, on page 25, or while a
                        // question is open.
                        if ((Person.flags & 0x200) == 0 && subState != 25 && Person.question == null) {
                            if (keys[3] == 1) {
                                nextSubState = (byte) (subState - 1);
                                if (nextSubState == 25) {
                                    nextSubState--;
                                }
                                if (nextSubState < 24) {
                                    nextSubState = 27;
                                }
                            }
                            if (keys[4] == 1) {
                                nextSubState = (byte) (subState + 1);
                                if (nextSubState == 25) {
                                    nextSubState++;
                                }
                                if (nextSubState > 27) {
                                    nextSubState = 24;
                                }
                            }
                        }
                        if (nextSubState >= 0) {
                            subState = nextSubState;
                            nextSubState = -1;
                            frame = 0;
                            return;
                        }
                        frame++;
                        return;
                    }
                    break;
                }
            case 17:
                {
                    Person player = people[0];
                    Actor avatar = actors[0];
                    Actor panel = uiActors[7];
                    Actor highlight = uiActors[8];
                    graphics.setClip(0, 0, 320, 222);
                    // One-time setup: clear the outfit stats 4 to 11, set defaults, and fold shade
                    // 1 into both colours: 17 / 8 * 8 + 1 stays 17 and 41 / 8 * 8 + 1 stays 41.
                    if (!creationReady) {
                        background = null;
                        Person.loadGraphics(false);
                        for (int slot = 4; slot <= 10; slot += 2) {
                            player.stats[slot] = 0;
                            player.stats[slot + 1] = 0;
                        }
                        player.stats[6] = 0;
                        player.stats[4] = 0;
                        player.stats[5] = 9;
                        player.stats[9] = 17;
                        player.stats[7] = 41;
                        player.stats[12] = 1;
                        int bottomColor = player.stats[9] / 8;
                        player.stats[9] = bottomColor * 8 + player.stats[12];
                        int topColor = player.stats[7] / 8;
                        player.stats[7] = topColor * 8 + player.stats[12];
                        player.buildLook(7 + player.stats[0] * 2, 0, true);
                        playerName = GloftMMN.getString(417);
                        step = 0;
                        repaintAll = true;
                        GloftMMN.openPack("/18");
                        GloftMMN.loadSound(5);
                        GloftMMN.closePack();
                        GloftMMN.playSound(5, 1);
                        creationReady = true;
                    }
                    // A full redraw also resets the default name to match the gender.
                    if (step == -1 || repaintAll) {
                        graphics.setColor(9806814);
                        graphics.fillRect(0, 0, 320, 222);
                        if (repaintAll) {
                            if (player.stats[0] == 0) {
                                playerName = GloftMMN.getString(402);
                            } else {
                                playerName = GloftMMN.getString(417);
                            }
                        }
                        step = 0;
                        panel.posX = 40960;
                        panel.posY = 28416;
                        panel.setAnim(33);
                        panel.draw(graphics);
                        World.redraw(graphics, true, true);
                    }
                    Person.genderFlags[0] = 0;
                    Person.genderFlags[1] = 0;
                    boolean nameConfirmed = false;
                    boolean showKeypad = false;
                    if (step == -1) {
                        return;
                    }
                    // Confirm question from the right soft key: answer 0 returns to editing,
                    // answer 1 stops the music and starts the intro screen (sub-state 67).
                    if (Person.question != null) {
                        drawConfirmBox(graphics);
                        graphics.setColor(9806814);
                        graphics.fillRect(0, 204, 320, 21);
                        if (selectPressed) {
                            if (step == 0) {
                                Person.question = null;
                                step = -1;
                                return;
                            }
                            GloftMMN.stopSound(5);
                            Person.loadGraphics(true);
                            setScene(8);
                            subState = 67;
                            frame = 0;
                            nextSubState = -1;
                            step = 0;
                            return;
                        }
                        break;
                    }
                    int lookId = 7 + player.stats[0] * 2;
                    int gender = (lookId - 7) / 2;
                    boolean left = keys[3] == 1;
                    boolean right = keys[4] == 1;
                    boolean up = keys[1] == 1;
                    // Select moves down a row, except on the name row (1) and the random row (2),
                    // which use it themselves.
                    boolean down = keys[2] == 1 || selectPressed && step != 2 && step != 1;
                    // keys[5] on the name row opens name editing (step 63) with ten empty places.
                    if (step == 1 && keys[5] < 0) {
                        step = 63;
                        work[2] = 0;
                        work[3] = -1;
                        work[4] = -1;
                        work[5] = -1;
                        playerName = "----------";
                        nameBackup = null;
                        clearKeys();
                    } else if (step != 63) {
                        if (up) {
                            step--;
                        }
                        if (down) {
                            step++;
                        }
                        if (step < 0) {
                            step = 9;
                        }
                        if (step > 9) {
                            step = 0;
                        }
                    }
                    boolean changed = false;
                    int highlightAnim = 0;
                    int[] rect = null;
                    panel.posX = 40960;
                    panel.posY = 28416;
                    panel.anim = -1;
                    panel.setAnim(33);
                    int partType = -1;
                    int optionCount = -1;
                    // Rows 3 and 6 edit part type 5, rows 4 and 7 type 2, rows 5 and 8 type 4.
                    if (step == 3 || step == 6) {
                        partType = 5;
                    }
                    if (step == 4 || step == 7) {
                        partType = 2;
                    }
                    if (step == 5 || step == 8) {
                        partType = 4;
                    }
                    if (partType != -1) {
                        // Options for a part: 1 + module count / count of that part type, so 24
                        // modules over 4 gives 7; type 5 adds the gender's extra style list minus
                        // one.
                        optionCount = 1 + partSprites[gender][partType].moduleCount / partCounts[gender][partType];
                        if (partType == 5) {
                            if (player.stats[0] == 0) {
                                optionCount += Person.firstStyles.length - 1;
                            } else {
                                optionCount += Person.secondStyles.length - 1;
                            }
                        }
                        work[0] = optionCount;
                        work[1] = partType;
                    }
                    if (step == 0) {
                        highlightAnim = 35;
                        rect = panel.getRect(26);
                        // Changing gender swaps the default name only when it is still the other
                        // default, then resets the outfit.
                        if (left || right) {
                            if (player.stats[0] == 1 && playerName.compareTo(GloftMMN.getString(417)) == 0) {
                                playerName = GloftMMN.getString(402);
                            } else if (player.stats[0] == 0 && playerName.compareTo(GloftMMN.getString(402)) == 0) {
                                playerName = GloftMMN.getString(417);
                            }
                            player.stats[0] = (player.stats[0] + 1) % 2;
                            lookId = 7 + player.stats[0] * 2;
                            gender = (lookId - 7) / 2;
                            avatar.sprite = bodySprites[gender];
                            for (int slot = 4; slot <= 10; slot += 2) {
                                player.stats[slot] = 0;
                                player.stats[slot + 1] = 0;
                            }
                            player.stats[4] = 0;
                            player.stats[5] = 9;
                            player.stats[9] = 17;
                            player.stats[7] = 41;
                            changed = true;
                        }
                    } else if (step == 1) {
                        highlightAnim = 37;
                        rect = panel.getRect(28);
                    } else if (step == 63) {
                        if (nameBackup == null) {
                            nameBackup = playerName;
                        } else {
                            playerName = nameBackup;
                        }
                        char[][] keypadMap = {{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
                                'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', ' ', '#', '1', '2', '3', '4', '5',
                                '6', '7', '8', '9', '0'}, {' '}};
                        highlightAnim = 37;
                        rect = panel.getRect(28);
                        World.redraw(graphics, false, true);
                        int charSet = -1;
                        if (work[2] <= 9) {
                            // A select that did not come from a navigation key types the keypad's
                            // current character; if a character was already placed, the cursor
                            // first moves on.
                            if (!navigationKey && selectPressed) {
                                charSet = 0;
                            }
                            showKeypad = true;
                            if (charSet == -1) {
                                work[4] = (int) (work[4] + deltaTime);
                            } else {
                                if (work[5] >= 0) {
                                    work[2]++;
                                }
                                work[3] = indexOfChar(keypadChar);
                                work[5] = charSet;
                                work[4] = 0;
                            }
                        }
                        // The current character is written at the cursor each frame, and after
                        // 1000 of idle time the cursor moves on.
                        if (work[2] <= 9 && work[5] >= 0) {
                            System.out.println(new StringBuffer().append(" one =").append(playerName.substring(0, work[2]))
                                    .toString());
                            System.out.println(new StringBuffer().append(" two =").append(keypadMap[work[5]][work[3]]).toString());
                            System.out.println(new StringBuffer().append(" three =")
                                    .append(playerName.substring(work[2] + 1, playerName.length())).toString());
                            playerName = new StringBuffer().append(playerName.substring(0, work[2])).append(keypadMap[work[5]][work[3]])
                                    .append(playerName.substring(work[2] + 1, playerName.length())).toString();
                            if (work[4] > 1000) {
                                work[2]++;
                                work[4] = 0;
                                work[5] = -1;
                            }
                        }
                        // While no character is pending, a '?' blinks at the cursor; on other
                        // frames the name without the mark is saved for restoring.
                        if (frameCounter % 4L < 2L && work[5] < 0 && work[2] <= 9) {
                            playerName = new StringBuffer().append(playerName.substring(0, work[2])).append("?")
                                    .append(playerName.substring(work[2] + 1, playerName.length())).toString();
                        } else {
                            nameBackup = playerName;
                        }
                        if (playerName.charAt(9) != '-') {
                            showKeypad = true;
                        }
                        // Back erases: at place 10 it clears the last character, otherwise it
                        // steps back and writes "--" over two places; "AB?-------" at place 2
                        // becomes "A---------".
                        if (keys[13] < 0) {
                            if (work[2] > 0) {
                                if (work[2] == 10) {
                                    work[2]--;
                                    playerName = new StringBuffer().append(playerName.substring(0, playerName.length() - 1)).append("-")
                                            .toString();
                                } else {
                                    work[2]--;
                                    playerName = new StringBuffer().append(playerName.substring(0, work[2])).append("--")
                                            .append(playerName.substring(work[2] + 2, playerName.length())).toString();
                                }
                                work[4] = 0;
                                work[5] = -1;
                                nameBackup = playerName;
                            }
                        } else if (keys[14] < 0 || selectPressed && navigationKey) {
                            int terminator = 45;
                            if (playerName.indexOf(63) >= 0) {
                                terminator = 63;
                            }
                            int cut = playerName.indexOf(terminator);
                            if (cut >= 0) {
                                playerName = playerName.substring(0, cut);
                            }
                            if (playerName.length() <= 2) {
                                if (player.stats[0] == 1) {
                                    playerName = GloftMMN.getString(417);
                                } else {
                                    playerName = GloftMMN.getString(402);
                                }
                                step = 1;
                            } else {
                                step = 2;
                            }
                            World.redraw(graphics, true, true);
                            clearKeys();
                            nameConfirmed = true;
                            keypadReset = true;
                            showKeypad = false;
                            repaint();
                            // A simulated key 2 press is sent after the keypad closes.
                            keyPressed(KEY_NUM2);
                        }
                    } else if (step == 2) {
                        highlightAnim = 38;
                        rect = panel.getRect(32);
                        if (selectPressed) {
                            // Random look: style, hair palette, head, top colour, bottom item and
                            // bottom colour are all drawn within their ranges.
                            int styleCount = 1 + partSprites[gender][5].moduleCount / partCounts[gender][5];
                            int maxStyle;
                            if (player.stats[0] == 0) {
                                maxStyle = styleCount + (Person.firstStyles.length - 1);
                            } else {
                                maxStyle = styleCount + (Person.secondStyles.length - 1);
                            }
                            maxStyle--;
                            if (player.stats[0] == 0) {
                                maxStyle--;
                            }
                            player.stats[4] = GloftMMN.randomInt(0, maxStyle);
                            player.stats[5] = GloftMMN.randomInt(0, partSprites[gender][5].paletteCount);
                            player.stats[6] = GloftMMN.randomInt(0, headData[gender].length / 3 - 4);
                            player.stats[7] = GloftMMN.randomInt(0, partSprites[gender][2].paletteCount);
                            player.stats[8] = GloftMMN.randomInt(0, partSprites[gender][4].moduleCount / partCounts[gender][4]);
                            player.stats[9] = GloftMMN.randomInt(0, partSprites[gender][4].paletteCount);
                            changed = true;
                        }
                    } else if (step == 3) {
                        highlightAnim = 39;
                        rect = panel.getRect(34);
                        if (left) {
                            player.stats[4]--;
                        }
                        if (right) {
                            player.stats[4]++;
                        }
                        // Styles wrap between 0 and optionCount - 2, or optionCount - 3 for gender
                        // 0; 7 options and gender 0 give 0 to 4.
                        int offset = -2;
                        if (player.stats[0] == 0) {
                            offset = -3;
                        }
                        if (player.stats[4] < 0) {
                            player.stats[4] = optionCount + offset;
                        }
                        if (player.stats[4] > optionCount + offset) {
                            player.stats[4] = 0;
                        }
                        if (left || right) {
                            changed = true;
                        }
                    } else if (step == 4) {
                        highlightAnim = 39;
                        rect = panel.getRect(34);
                        rect[1] += 20;
                        // Head choices: table length / 3 - 4, wrapping at both ends.
                        int headCount = headData[gender].length / 3;
                        headCount -= 4;
                        if (left) {
                            player.stats[6]--;
                        }
                        if (right) {
                            player.stats[6]++;
                        }
                        if (player.stats[6] < 0) {
                            player.stats[6] = headCount - 1;
                        }
                        if (player.stats[6] > headCount - 1) {
                            player.stats[6] = 0;
                        }
                        if (left || right) {
                            changed = true;
                        }
                    } else if (step == 5) {
                        highlightAnim = 39;
                        rect = panel.getRect(34);
                        rect[1] += 40;
                        if (left) {
                            player.stats[8]--;
                        }
                        if (right) {
                            player.stats[8]++;
                        }
                        // Bottoms run from -1 to optionCount - 2 and wrap.
                        if (player.stats[8] < -1) {
                            player.stats[8] = optionCount - 2;
                        }
                        if (player.stats[8] >= optionCount - 1) {
                            player.stats[8] = -1;
                        }
                        if (left || right) {
                            changed = true;
                        }
                    } else if (step == 6) {
                        highlightAnim = 42;
                        rect = panel.getRect(34);
                        int paletteCount = partSprites[gender][5].paletteCount;
                        if (left) {
                            player.stats[5]--;
                        }
                        if (right) {
                            player.stats[5]++;
                        }
                        if (player.stats[5] < 0) {
                            player.stats[5] = paletteCount - 1;
                        }
                        if (player.stats[5] > paletteCount - 1) {
                            player.stats[5] = 0;
                        }
                        if (left || right) {
                            changed = true;
                        }
                    } else if (step == 7) {
                        highlightAnim = 42;
                        rect = panel.getRect(34);
                        rect[1] += 20;
                        int paletteCount = partSprites[gender][2].paletteCount;
                        // Colours step by 8 so the shade in the low three bits stays; with 48
                        // palettes, left from 1 wraps to 41.
                        if (left) {
                            player.stats[7] -= 8;
                        }
                        if (right) {
                            player.stats[7] += 8;
                        }
                        if (player.stats[7] < 1) {
                            player.stats[7] = paletteCount - 8 + 1;
                        }
                        if (player.stats[7] > paletteCount - 1) {
                            player.stats[7] = 1;
                        }
                        if (left || right) {
                            changed = true;
                        }
                    } else if (step == 8) {
                        highlightAnim = 42;
                        rect = panel.getRect(34);
                        rect[1] += 40;
                        int paletteCount = partSprites[gender][4].paletteCount;
                        if (left) {
                            player.stats[9] -= 8;
                        }
                        if (right) {
                            player.stats[9] += 8;
                        }
                        if (player.stats[9] < 1) {
                            player.stats[9] = paletteCount - 8 + 1;
                        }
                        if (player.stats[9] > paletteCount - 1) {
                            player.stats[9] = 1;
                        }
                        if (left || right) {
                            changed = true;
                        }
                    } else if (step == 9) {
                        highlightAnim = 45;
                        rect = panel.getRect(41);
                        if (left) {
                            player.stats[12]--;
                        }
                        if (right) {
                            player.stats[12]++;
                        }
                        // Shade runs from 1 to shadeColors.length - 1, and each change rewrites
                        // the low bits of both colours: bottom 17 with shade 3 becomes 2 * 8 + 3 =
                        // 19.
                        if (player.stats[12] < 1) {
                            player.stats[12] = shadeColors.length - 1;
                        }
                        if (player.stats[12] >= shadeColors.length) {
                            player.stats[12] = 1;
                        }
                        if (left || right) {
                            int bottomColor = player.stats[9] / 8;
                            player.stats[9] = bottomColor * 8 + player.stats[12];
                            int topColor = player.stats[7] / 8;
                            player.stats[7] = topColor * 8 + player.stats[12];
                            changed = true;
                        }
                    }
                    if (step != 63 && (up || down || changed || nameConfirmed)) {
                        panel.posX = 40960;
                        panel.posY = 28416;
                        panel.setAnim(33);
                        panel.draw(graphics);
                    }
                    if (!nameConfirmed) {
                        if (rect != null && highlightAnim != 39 && highlightAnim != 42) {
                            graphics.setClip(0, 0, 320, 222);
                            panel.posX = rect[0] << 8;
                            panel.posY = rect[1] << 8;
                            panel.anim = -1;
                            panel.setAnim(highlightAnim);
                            panel.draw(graphics);
                            if (step == 0 || step == 9) {
                                if (step == 0) {
                                    highlight.setAnim(36);
                                } else {
                                    highlight.setAnim(46);
                                }
                                highlight.posX = panel.posX;
                                highlight.posY = panel.posY;
                                highlight.draw(graphics);
                                highlight.update();
                            }
                        }
                        graphics.setClip(0, 0, 320, 222);
                        // Cached part images are dropped before the look is rebuilt, so the new
                        // choice is drawn.
                        if (changed) {
                            for (int set = 0; set < partSprites.length; set++) {
                                for (int part = 0; part < partSprites[set].length; part++) {
                                    if (partSprites[gender][part] != null) {
                                        partSprites[gender][part].imageCache = null;
                                    }
                                }
                            }
                            player.buildLook(lookId, 0, true);
                        }
                        panel.posX = 40960;
                        panel.posY = 28416;
                        // Part rows (39) and colour rows (42) draw their own panel and highlight
                        // below; other rows were highlighted above.
                        if (highlightAnim == 39) {
                            panel.setAnim(41);
                        } else {
                            panel.setAnim(34);
                        }
                        panel.draw(graphics);
                        if ((highlightAnim == 39 || highlightAnim == 42) && rect != null) {
                            graphics.setClip(0, 0, 320, 222);
                            if (highlightAnim == 42) {
                                panel.setAnim(44);
                                panel.draw(graphics);
                            }
                            panel.posX = rect[0] << 8;
                            panel.posY = rect[1] << 8;
                            panel.anim = -1;
                            panel.setAnim(highlightAnim);
                            panel.draw(graphics);
                            highlight.posX = panel.posX;
                            highlight.posY = panel.posY;
                            if (highlightAnim == 39) {
                                highlight.setAnim(40);
                            } else {
                                highlight.setAnim(43);
                            }
                            highlight.draw(graphics);
                            highlight.update();
                        }
                    }
                    // The right soft key asks to confirm the look, outside name editing.
                    if (step != 63 && keys[14] < 0) {
                        Person.askQuestion(GloftMMN.getString(865), -56);
                        step = 0;
                    }
                    System.out.println(new StringBuffer().append(" drawVKeyPad =").append(showKeypad).toString());
                    if (showKeypad) {
                        graphics.setClip(0, 60, 320, 160);
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(41, 61, 238, 138);
                        graphics.setColor(189, 177, 222);
                        graphics.setClip(0, 60, 320, 160);
                        // Grid of 18-pixel cells, 20 across and 23 down: rows 0 and 1 have 10
                        // cells each and row 2 only 7 (x offset up to 120).
                        for (int col = 0; col < 200; col += 20) {
                            for (int row = 0; row < 69; row += 23) {
                                if (row != 46 || col <= 120) {
                                    graphics.fillRect(62 + col, 22 + row + 60, 18, 18);
                                }
                            }
                        }
                        graphics.drawImage(keypadImage, 160, 125, Graphics.VCENTER | Graphics.HCENTER);
                        if (language == 0) {
                            graphics.drawString("Press 5 to select", 150, 165, Graphics.TOP | Graphics.HCENTER);
                        } else if (language == 1) {
                            graphics.drawString("5: Auswahl", 150, 165, Graphics.TOP | Graphics.HCENTER);
                        } else if (language == 3) {
                            graphics.drawString("5 para elegir", 150, 165, Graphics.TOP | Graphics.HCENTER);
                        } else if (language == 2) {
                            graphics.drawString("5 pour choisir", 150, 165, Graphics.TOP | Graphics.HCENTER);
                        } else if (language == 4) {
                            graphics.drawString("Premi 5 per scegliere", 150, 165, Graphics.TOP | Graphics.HCENTER);
                        } else if (language == 5) {
                            graphics.drawString("Press 5 to select", 150, 165, Graphics.TOP | Graphics.HCENTER);
                        } else if (language == 6) {
                            graphics.drawString("5 para selecionar", 150, 165, Graphics.TOP | Graphics.HCENTER);
                        }
                        int rowShift = 0;
                        // On row 3 the right limit is two columns lower.
                        if (keypadRow == 3) {
                            rowShift = 2;
                        }
                        if (keys[3] < 0) {
                            System.out.println("LEFT pressed");
                            // keypadChar is read again as row * 10 + col after every move.
                            if (keypadCol > 0 & keypadCol < 10 - rowShift) {
                                keypadCol--;
                            }
                            keypadChar = keypadChars[keypadRow * 10 + keypadCol];
                        }
                        if (keys[4] < 0) {
                            System.out.println("RIGHT pressed");
                            if ((keypadCol > -1 & keypadCol < 9 - rowShift) && (keypadRow != 2 || keypadCol <= 5)) {
                                keypadCol++;
                            }
                            keypadChar = keypadChars[keypadRow * 10 + keypadCol];
                        }
                        if (keys[1] < 0) {
                            System.out.println("UP pressed");
                            if (keypadRow > 0 & keypadRow < 4) {
                                // Moving up from row 3 also moves one column right.
                                if (keypadRow == 3) {
                                    keypadCol++;
                                }
                                keypadRow--;
                            }
                            keypadChar = keypadChars[keypadRow * 10 + keypadCol];
                        }
                        if (keys[2] < 0) {
                            System.out.println("DOWN pressed");
                            if (keypadRow > -1 & keypadRow < 2) {
                                // Down is allowed only from rows 0 and 1, and from row 1 only up
                                // to column 6, matching the shorter third row.
                                if (keypadRow != 1 || keypadCol <= 6) {
                                    keypadRow++;
                                }
                                keypadChar = keypadChars[keypadRow * 10 + keypadCol];
                            }
                            System.out.println(new StringBuffer().append(" curKeyChar =").append(keypadChar).toString());
                        }
                        if (keypadReset) {
                            keypadRow = 0;
                            keypadCol = 0;
                            graphics.setColor(255, 0, 0);
                            graphics.drawRect(keypadCells[keypadRow][keypadCol][0] + 40, keypadCells[keypadRow][keypadCol][1] + 60, 17, 17);
                            keypadChar = keypadChars[0];
                            keypadReset = false;
                        } else {
                            graphics.setColor(255, 0, 0);
                            graphics.drawRect(keypadCells[keypadRow][keypadCol][0] + 40, keypadCells[keypadRow][keypadCol][1] + 60, 17, 17);
                        }
                        System.out.println(new StringBuffer().append(" curKeyChar =").append(keypadChar).toString());
                        return;
                    }
                    break;
                }
            case 18:
                {
                    // Shop. Sub-states: 36 load, 37 and 38 the type menu, 40, 59 and 62 the item
                    // lists, 42 and 63 the colour pickers, 43, 50, 55 and 65 purchases, 45 to 50
                    // building decor, 52 to 55 home decor, 66 exit.
                    Actor shopPanel = uiActors[13];
                    Actor shopCursor = uiActors[15];
                    Actor shopHint = uiActors[16];
                    Person player = people[0];
                    boolean skipOverlay = false;
                    if (shopPanel != null) {
                        shopPanel.posX = 40960;
                        shopPanel.posY = 28416;
                    }
                    boolean moved = true;
                    // List navigation for the three list screens. Left or right picks the category
                    // (work[2]) and resets the cursor; work[4] is the list size for the category
                    // and gender.
                    if (subState == 40 || subState == 59 || subState == 62) {
                        if (keys[3] < 0) {
                            work[1] = 0;
                            work[2] = 0;
                            work[5] = 2;
                        } else if (keys[4] < 0) {
                            work[1] = 0;
                            work[2] = 1;
                            work[5] = 2;
                        }
                        if (subState == 62) {
                            // List 62 uses data[1] - 1 entries; the others use 43 or 48, or 12 or
                            // 15, by category and gender.
                            work[4] = people[0].data[1] - 1;
                        } else if (work[2] == 0) {
                            if (people[0].stats[0] == 0) {
                                work[4] = 43;
                            } else {
                                work[4] = 48;
                            }
                        } else if (people[0].stats[0] == 0) {
                            work[4] = 12;
                        } else {
                            work[4] = 15;
                        }
                        // One row is added to the size for the leading entry, except in the owned
                        // list.
                        if (subState != 59) {
                            work[4]++;
                        }
                        if (subState == 59) {
                            // The owned list keeps only the rows found by findOwned, plus one
                            // leading row.
                            ownedCount = 0;
                            for (int item = 0; item < work[4]; item++) {
                                int owned;
                                if (work[2] == 0) {
                                    owned = Person.findOwned(item, -1);
                                } else {
                                    owned = Person.findOwned(-1, item);
                                }
                                if (owned != -1) {
                                    ownedItems[ownedCount++] = item;
                                }
                            }
                            work[4] = ownedCount + 1;
                        }
                        // The cursor moves up when keys[1] is 1 or above 2 or tappedKey is 1, and
                        // down the same way for keys[2] and 2. Nothing pressed after the first
                        // frame leaves moved false, which skips redrawing the panel.
                        if (keys[1] <= 2 && keys[1] != 1 && tappedKey != 1) {
                            if (keys[2] <= 2 && keys[2] != 1 && tappedKey != 2) {
                                if (step != 0 && keys[3] >= 0 && keys[4] >= 0) {
                                    moved = false;
                                }
                            } else {
                                tappedKey = 0;
                                if (work[1] < work[4] - 1) {
                                    work[5] = 0;
                                    work[1]++;
                                }
                            }
                        } else {
                            tappedKey = 0;
                            if (work[1] > 0) {
                                work[5] = 0;
                                work[1]--;
                            }
                        }
                        boolean fresh = false;
                        // state is set to 16 around the redraw so it draws the background as for
                        // the phone pages, then set back.
                        if (step == 0 || repaintAll) {
                            state = 16;
                            World.redraw(graphics, true, true);
                            state = 18;
                            World.drawPeople(graphics);
                            graphics.setClip(0, 0, 320, 225);
                            graphics.setColor(0);
                            graphics.fillRect(250, 0, 70, 13);
                            World.drawStatus(graphics, false);
                            step = 1;
                            fresh = true;
                        }
                        // Seven rows per page: item 15 is on page 2, row 15 - 14 = 1.
                        work[3] = work[1] / 7;
                        if (moved || work[5] == 2 || fresh) {
                            if (subState == 59) {
                                shopPanel.setAnim(2);
                            } else if (subState == 62) {
                                shopPanel.setAnim(1);
                            } else {
                                graphics.setColor(0);
                                graphics.fillRect(10, 58, 290, 95);
                                shopPanel.setAnim(0);
                            }
                            shopPanel.draw(graphics);
                        }
                        if (subState != 62) {
                            shopPanel.setAnim(4 + work[2] * 2);
                            shopPanel.draw(graphics);
                        }
                        if (subState != 62) {
                            shopCursor.posX = 40960;
                            shopCursor.posY = 28416;
                            shopCursor.setAnim(4 + work[2] * 2 + 1);
                            shopCursor.draw(graphics);
                            shopCursor.update();
                        }
                        shopHint.posX = 40960;
                        shopHint.posY = 28416;
                        shopHint.setAnim(8);
                        shopHint.draw(graphics);
                        shopHint.update();
                        work[5]++;
                    }
                    int decorValue = -1;
                    int decorSlot = -1;
                    int decorColor = -1;
                    int decorStyle = -1;
                    int decorRow = -1;
                    Actor building = null;
                    // For a decor target: the building is the entry's index, the decor slot gives
                    // the packed byte, and the table row whose slot matches gives the price of the
                    // colour. Byte 0x23 means style 2 and colour 3.
                    if (subState == 47 || subState == 48 || subState == 49 || subState == 50) {
                        int entry = work[12];
                        World.selectedBuilding = decorTargets[entry * 2 + 0];
                        building = World.buildingActors[World.selectedBuilding];
                        decorSlot = decorTargets[work[12] * 2 + 1];
                        decorValue = decorData[decorSlot - 1] & 0xff;
                        decorStyle = (decorValue & 0xf0) >> 4;
                        building.sprite.palette = decorStyle;
                        work[14] = decorStyle;
                        decorColor = (decorValue & 0xf) >> 0;
                        building.setAnim(World.getBuildingAnim(World.buildings[World.selectedBuilding][0], decorColor));
                        building.getBounds();
                        short price = -1;
                        int offset;
                        for (int row = 0; row < 64 && (offset = row * 17) < decorTable.length; row++) {
                            if (decorTable[offset + 2] == decorSlot) {
                                decorRow = row;
                                price = decorTable[offset + 3 + decorColor];
                                break;
                            }
                        }
                        work[19] = price;
                        // The building's images are built for the style when they are not cached
                        // yet.
                        if (building.sprite.imageCache == null || building.sprite.imageCache[decorStyle] == null) {
                            building.sprite.imageCache = null;
                            building.sprite.buildCache(decorStyle, 0, -1, -1, decorStyle);
                        }
                    }
                    switch (subState) {
                        case 36:
                            {
                                // Loading: step 0 shows the text; the next frame loads the shop
                                // sprites into four actors and moves on to the queued sub-state.
                                if (step == 0) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 320, 222);
                                    font.drawString(graphics, GloftMMN.getString(829), 160, 111, Graphics.VCENTER | Graphics.HCENTER, 0);
                                    step++;
                                    break;
                                }
                                step = 0;
                                if (lowMemory) {
                                    World.backBuffer = null;
                                }
                                GloftMMN.openPack("/10");
                                loadSpriteSet(4, uiSprites, 4, true, true, 1, true);
                                GloftMMN.closePack();
                                uiActors[13] = new Actor(uiSprites[4], 0, 0, null);
                                uiActors[14] = new Actor(uiSprites[4], 0, 0, null);
                                uiActors[15] = new Actor(uiSprites[4], 0, 0, null);
                                uiActors[16] = new Actor(uiSprites[4], 0, 0, null);
                                subState = nextSubState;
                                animFrames[0] = 0;
                                savedLocation = location;
                                break;
                            }
                        case 37:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 320, 222);
                            // Three shop types, strings 815 to 817.
                            setMenu(3, 0, false);
                            for (int index = 0; index < 3; index++) {
                                menuItems[index] = 815 + index;
                            }
                            menuParams[2] = 818;
                            menuParams[3] = 819;
                            menuParams[5] = -1;
                            step = 0;
                            subState = 38;
                            break;
                        case 38:
                            if (repaintAll) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 320, 222);
                            }
                            updateSelection(false);
                            drawMenu(graphics, false, false);
                            if (selectPressed) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 320, 222);
                                font.drawString(graphics, GloftMMN.getString(829), 160, 111, Graphics.VCENTER | Graphics.HCENTER, 0);
                                int selection = menuParams[0];
                                // Entry 0 opens clothes; 1 and 2 first pick an area (45) and then
                                // go on to building decor (46) or home decor (52).
                                if (selection == 0) {
                                    subState = 39;
                                    break;
                                }
                                work[20] = location;
                                step = -1;
                                subState = 45;
                                if (selection == 1) {
                                    nextSubState = 46;
                                    break;
                                }
                                nextSubState = 52;
                            }
                            break;
                        case 39:
                        case 58:
                        case 61:
                            // Frees cached data and reloads before a list. 61 keeps stats 4 and 5
                            // in work[15] and [16] so they can be restored.
                            GloftMMN.packCache = null;
                            GloftMMN.packOffsets = null;
                            World.freeMemory();
                            Person.loadGraphics(false);
                            GloftMMN.loadStrings("/3", 0);
                            if (subState == 58) {
                                subState = 59;
                            } else if (subState == 61) {
                                work[15] = player.stats[4];
                                work[16] = player.stats[5];
                                subState = 62;
                            } else {
                                subState = 40;
                            }
                            work[0] = -1;
                            work[1] = 0;
                            work[2] = 0;
                            work[5] = 2;
                            step = 0;
                            break;
                        case 40:
                            if (selectPressed) {
                                subState = 41;
                                int part = 7;
                                if (work[2] == 1) {
                                    part = 9;
                                }
                                // The colour being edited starts from the current top (stat 7) or
                                // bottom (stat 9).
                                work[10] = people[0].stats[part];
                            }
                            break;
                        case 41:
                        case 60:
                        case 64:
                            {
                                Actor progress = uiActors[14];
                                // Row on the page is work[1] - page * 7.
                                int row = work[1] - work[3] * 7;
                                work[0] = row;
                                progress.setAnim(12);
                                progress.posX = work[6] << 8;
                                progress.posY = work[7] << 8;
                                progress.draw(graphics);
                                progress.update();
                                work[0] = -1;
                                if (subState != 64) {
                                    shopPanel.draw(graphics);
                                }
                                shopHint.draw(graphics);
                                shopHint.update();
                                // When the animation ends: 64 goes on if money is at least 10, 60
                                // puts on the stored outfit, and a purchase checks the price
                                // against money (stat 35) before the colour picker.
                                if (progress.isAnimEnded()) {
                                    if (subState == 64) {
                                        if (player.stats[35] >= 10) {
                                            subState = 63;
                                            step = 0;
                                            break;
                                        }
                                        subState = 57;
                                        nextSubState = 62;
                                        Person.showMessage(434);
                                        break;
                                    }
                                    if (subState == 60) {
                                        player.stats[8] = work[11];
                                        player.stats[9] = work[12];
                                        player.stats[6] = work[13];
                                        player.stats[7] = work[14];
                                        work[1] = 0;
                                        subState = 59;
                                        step = 0;
                                        World.gameVars[14] = 1;
                                        break;
                                    }
                                    byte price = clothesPrices[player.stats[0]][work[2]][work[1]];
                                    if (player.stats[35] >= price) {
                                        subState = 42;
                                        step = 0;
                                        break;
                                    }
                                    subState = 57;
                                    nextSubState = 40;
                                    Person.showMessage(434);
                                }
                                break;
                            }
                        case 42:
                            {
                                boolean stepped = true;
                                // Colour and shade are split as / 8 and % 8 so only the colour
                                // changes; 19 with right and 4 colours becomes 3 * 8 + 3 = 27.
                                int color = work[10] / 8;
                                int shade = work[10] % 8;
                                if (keys[3] < 0) {
                                    color--;
                                } else if (keys[4] < 0) {
                                    color++;
                                } else {
                                    stepped = false;
                                }
                                Sprite sprite;
                                if (work[2] == 1) {
                                    sprite = partSprites[player.stats[0]][4];
                                } else {
                                    sprite = partSprites[player.stats[0]][2];
                                }
                                int colorCount = sprite.paletteCount / 8;
                                if (color >= colorCount) {
                                    color = 0;
                                }
                                if (color < 0) {
                                    color = colorCount - 1;
                                }
                                work[10] = color * 8 + shade;
                                if (stepped || step == 0) {
                                    work[5] = 2;
                                    step = 1;
                                    graphics.setColor(0);
                                    graphics.fillRect(10, 58, 290, 95);
                                    shopPanel.setAnim(0);
                                    shopPanel.draw(graphics);
                                }
                                shopPanel.setAnim(4 + work[2] * 2);
                                shopPanel.draw(graphics);
                                shopHint.setAnim(15);
                                shopHint.draw(graphics);
                                shopHint.update();
                                if (selectPressed) {
                                    subState = 43;
                                    step = -1;
                                }
                                break;
                            }
                        case 43:
                            {
                                byte price = clothesPrices[player.stats[0]][work[2]][work[1]];
                                if (step == -1) {
                                    Person.askQuestion(new StringBuffer().append(GloftMMN.getString(864)).append(" $").append(World.formatMoney(price))
                                            .toString(), -56);
                                    step = 0;
                                    break;
                                }
                                drawConfirmBox(graphics);
                                if (selectPressed) {
                                    if (step == 0) {
                                        skipOverlay = true;
                                        subState = 42;
                                        break;
                                    }
                                    if (step == 1) {
                                        // Row 0 of the list is not an item, so the item is work[1]
                                        // - 1; the category chooses the argument slot.
                                        int item = work[1] - 1;
                                        if (work[2] == 0) {
                                            Person.buyItem(item, -1, (byte) work[10]);
                                        } else {
                                            Person.buyItem(-1, item, (byte) work[10]);
                                        }
                                        subState = 56;
                                        nextSubState = 44;
                                        step = -1;
                                        frame = 0;
                                        // Money before and after are saved; sub-state 56 then sets
                                        // money to the after value.
                                        World.savedValues[70] = player.stats[35];
                                        World.savedValues[71] = player.stats[35] - price;
                                    }
                                }
                                break;
                            }
                        case 44:
                            if (step == -1) {
                                Person.askQuestion(GloftMMN.getString(863), -56);
                                step = 0;
                                break;
                            }
                            drawConfirmBox(graphics);
                            if (selectPressed) {
                                // The true answer copies work[11] to [14] into stats 8, 9, 6 and 7
                                // and marks gameVars[14].
                                if (step != 0 && step == 1) {
                                    player.stats[8] = work[11];
                                    player.stats[9] = work[12];
                                    player.stats[6] = work[13];
                                    player.stats[7] = work[14];
                                    World.gameVars[14] = 1;
                                }
                                work[1] = 0;
                                subState = 40;
                                step = 0;
                                skipOverlay = true;
                            }
                            break;
                        case 45:
                            if (step == -1) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 320, 222);
                                setMenu(2, 0, true);
                                menuParams[2] = 830;
                                menuParams[3] = 831;
                                menuItems[0] = 832;
                                menuItems[1] = 833;
                                step = 0;
                                break;
                            }
                            updateSelection(false);
                            drawMenu(graphics, false, false);
                            if (selectPressed) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 320, 222);
                                font.drawString(graphics, GloftMMN.getString(829), 160, 111, Graphics.VCENTER | Graphics.HCENTER, 0);
                                int selection = menuParams[0];
                                if (selection == 0) {
                                    // Areas depend on progress: gameVars[0] at 30 or more picks 22
                                    // or 34, otherwise 0 or 1.
                                    if (World.gameVars[0] >= 30) {
                                        work[11] = 22;
                                    } else {
                                        work[11] = 0;
                                    }
                                    World.loadPhase = 0;
                                    subState = nextSubState;
                                    break;
                                }
                                if (selection == 1) {
                                    if (World.gameVars[0] >= 30) {
                                        work[11] = 34;
                                    } else {
                                        work[11] = 1;
                                    }
                                    World.loadPhase = 0;
                                    subState = nextSubState;
                                    break;
                                }
                                subState = 66;
                            }
                            break;
                        case 46:
                            location = work[11];
                            if (World.loadPhase == 0) {
                                Person.text = GloftMMN.getString(829);
                            }
                            // Once the area is loaded, every table row whose area, kind and slot
                            // match a building adds a (building, slot) pair; work[13] counts them.
                            if (World.loadLocation(graphics, location)) {
                                subState = 47;
                                World.fullRedraw = true;
                                work[0] = -1;
                                work[12] = 0;
                                work[13] = 0;
                                int offset;
                                for (int row = 0; row < 64 && (offset = row * 17) < decorTable.length; row++) {
                                    short area = decorTable[offset + 0];
                                    short kind = decorTable[offset + 1];
                                    for (int index = 0; index < World.buildingCount; index++) {
                                        if ((World.buildings[index][0] & 0xff) == kind && location == area
                                                && decorTable[offset + 2] == World.buildings[index][10]) {
                                            int target = work[13];
                                            decorTargets[target * 2 + 0] = index;
                                            decorTargets[target * 2 + 1] = decorTable[offset + 2];
                                            work[13]++;
                                        }
                                    }
                                }
                                state = 16;
                                World.redraw(graphics, true, true);
                                state = 18;
                                World.drawStatus(graphics, false);
                                Person.text = null;
                                break;
                            }
                            // In load phase 1 the loading text is drawn.
                            if (World.loadPhase == 1) {
                                graphics.setClip(0, 0, 320, 222);
                                font.drawString(graphics, Person.text, 160, 111, Graphics.VCENTER | Graphics.HCENTER, 0);
                            }
                            break;
                        case 47:
                            {
                                // The player is moved to the building and the camera follows, so
                                // the map scrolls to it.
                                short bx = World.buildings[World.selectedBuilding][1];
                                short by = World.buildings[World.selectedBuilding][2];
                                World.moveTo(bx, by, player.tile);
                                centerCamera(player);
                                World.drawMap(graphics);
                                World.fullRedraw = false;
                                // (bx - cameraX) << 8 puts the building in screen fixed point; the
                                // marker sits above the middle of its bounds.
                                building.posX = bx - World.cameraX + 0 << 8;
                                building.posY = by - World.cameraY + 0 << 8;
                                int[] bounds = building.getBounds();
                                Actor marker = uiActors[2];
                                marker.posX = bounds[2] + bounds[0] >> 1;
                                marker.posY = bounds[1];
                                marker.setAnim(27);
                                marker.draw(graphics);
                                marker.update();
                                if (frameCounter % 4L < 2L && bounds[2] - bounds[0] != 0) {
                                    int[] rect = building.getBounds();
                                    graphics.setColor(16711680);
                                    graphics.drawRect(rect[0] >> 8, rect[1] >> 8, rect[2] - rect[0] >> 8, rect[3] - rect[1] >> 8);
                                }
                                // Left and right cycle the targets with wrap and force a full
                                // redraw.
                                if (keys[3] < 0) {
                                    World.scrollX = -1000;
                                    World.fullRedraw = true;
                                    work[12]--;
                                }
                                if (keys[4] < 0) {
                                    World.scrollX = -1000;
                                    World.fullRedraw = true;
                                    work[12]++;
                                }
                                if (work[12] < 0) {
                                    work[12] = work[13] - 1;
                                }
                                if (work[12] >= work[13]) {
                                    work[12] = 0;
                                }
                                // Back leaves for the area menu; select keeps the original byte in
                                // work[18] for undo.
                                if (keys[13] < 0 || keys[11] < 0) {
                                    GloftMMN.playSfx(3);
                                    subState = 45;
                                    nextSubState = 46;
                                    step = -1;
                                }
                                if (selectPressed) {
                                    work[18] = decorValue;
                                    subState = 48;
                                }
                                break;
                            }
                        case 48:
                            {
                                // Colour columns with a negative price are skipped, both when
                                // starting and when moving left or right.
                                int variantCount = World.getBuildingValue(World.buildings[World.selectedBuilding][0], 3, -1);
                                while (decorTable[decorRow * 17 + 3 + decorColor] < 0) {
                                    if (++decorColor >= variantCount) {
                                        decorColor = 0;
                                    }
                                }
                                shopPanel.setAnim(16);
                                shopPanel.draw(graphics);
                                shopCursor.posX = shopPanel.posX;
                                shopCursor.posY = shopPanel.posY;
                                shopCursor.setAnim(18);
                                shopCursor.draw(graphics);
                                shopCursor.update();
                                shopPanel.setAnim(19);
                                shopPanel.draw(graphics);
                                // Back restores the original byte.
                                if (keys[13] < 0) {
                                    GloftMMN.playSfx(3);
                                    decorData[decorSlot - 1] = (byte) work[18];
                                    subState = 47;
                                    break;
                                }
                                if (!selectPressed && keys[14] >= 0) {
                                    if (keys[3] < 0) {
                                        do {
                                            if (--decorColor < 0) {
                                                decorColor = variantCount - 1;
                                            }
                                        } while (decorTable[decorRow * 17 + 3 + decorColor] < 0);
                                    }
                                    if (keys[4] < 0) {
                                        do {
                                            if (++decorColor >= variantCount) {
                                                decorColor = 0;
                                            }
                                        } while (decorTable[decorRow * 17 + 3 + decorColor] < 0);
                                    }
                                    // Only the low nibble is replaced, so the style stays.
                                    decorData[decorSlot - 1] &= 0xf0;
                                    decorData[decorSlot - 1] |= decorColor << 0;
                                    break;
                                }
                                subState = 49;
                                break;
                            }
                        case 49:
                            {
                                shopPanel.setAnim(16);
                                shopPanel.draw(graphics);
                                shopPanel.setAnim(19);
                                shopPanel.draw(graphics);
                                shopCursor.posX = shopPanel.posX;
                                shopCursor.posY = shopPanel.posY;
                                shopCursor.setAnim(20);
                                shopCursor.draw(graphics);
                                shopCursor.update();
                                if (keys[3] < 0 || keys[4] < 0) {
                                    if (keys[3] < 0) {
                                        decorStyle--;
                                    }
                                    if (keys[4] < 0) {
                                        decorStyle++;
                                    }
                                    // Styles are palette count / 3, wrapping at both ends; the
                                    // high nibble is replaced.
                                    if (decorStyle >= building.sprite.paletteCount / 3) {
                                        decorStyle = 0;
                                    } else if (decorStyle < 0) {
                                        decorStyle = building.sprite.paletteCount / 3 - 1;
                                    }
                                    decorData[decorSlot - 1] &= 0xf;
                                    decorData[decorSlot - 1] |= decorStyle << 4;
                                    // After a new style is built, cached images are kept only for
                                    // styles used by buildings sharing this sprite; the rest are
                                    // freed.
                                    byte[] used = new byte[building.sprite.imageCache.length];
                                    building.sprite.buildCache(decorStyle, 0, -1, -1, decorStyle);
                                    used[decorStyle] = 1;
                                    for (int index = 0; index < World.buildingActors.length; index++) {
                                        Actor other = World.buildingActors[index];
                                        if (other != null && other.sprite == building.sprite) {
                                            short style = World.buildings[index][4];
                                            if (style >= 0) {
                                                used[style] = 1;
                                            }
                                        }
                                    }
                                    for (int index = 0; index < building.sprite.imageCache.length; index++) {
                                        if (used[index] == 0) {
                                            building.sprite.imageCache[index] = null;
                                        }
                                    }
                                    System.gc();
                                }
                                if (keys[13] < 0) {
                                    GloftMMN.playSfx(3);
                                    decorData[decorSlot - 1] = (byte) work[18];
                                    subState = 48;
                                }
                                if (!selectPressed && keys[14] >= 0) {
                                    break;
                                }
                                subState = 50;
                                step = -1;
                                break;
                            }
                        case 50:
                            {
                                int price = work[19];
                                // Too little money shows message 434 and restores the original on
                                // select.
                                if (player.stats[35] < price) {
                                    if (step == -1) {
                                        Person.showMessage(434);
                                        step = 0;
                                    }
                                    Person.drawMessage(graphics);
                                    if (selectPressed) {
                                        decorData[decorSlot - 1] = (byte) work[18];
                                        Person.messages.removeAllElements();
                                        subState = 47;
                                    }
                                    break;
                                }
                                if (step == -1) {
                                    Person.askQuestion(new StringBuffer().append(GloftMMN.getString(864)).append(" $").append(World.formatMoney(price))
                                            .toString(), -56);
                                    step = 0;
                                    break;
                                }
                                drawConfirmBox(graphics);
                                if (selectPressed) {
                                    if (step == 0) {
                                        decorData[decorSlot - 1] = (byte) work[18];
                                        subState = 47;
                                        break;
                                    }
                                    if (step == 1) {
                                        // Paying stores the new palette in the building row,
                                        // updates its level, rating and screen bounds, and forces
                                        // a full redraw.
                                        player.stats[35] -= price;
                                        subState = 47;
                                        short[] info = World.buildings[World.selectedBuilding];
                                        info[4] = (short) building.sprite.palette;
                                        World.buildingLevel[World.selectedBuilding] = (byte) World.getBuildingValue(info[0], 1, info[3]);
                                        World.buildingRating[World.selectedBuilding] = (byte) World.getBuildingValue(info[0], 2, info[3]);
                                        building.posX = info[1] << 8;
                                        building.posY = info[2] << 8;
                                        int[] bounds = building.getBounds();
                                        World.buildingBounds[World.selectedBuilding][0] = bounds[0] >> 8;
                                        World.buildingBounds[World.selectedBuilding][1] = bounds[1] >> 8;
                                        World.buildingBounds[World.selectedBuilding][2] = bounds[2] >> 8;
                                        World.buildingBounds[World.selectedBuilding][3] = bounds[3] >> 8;
                                        World.drawStatus(graphics, false);
                                        World.scrollX = -1000;
                                        World.fullRedraw = true;
                                        repaintAll = true;
                                    }
                                }
                                break;
                            }
                        case 52:
                            location = work[11];
                            if (World.loadLocation(graphics, location)) {
                                subState = 53;
                                World.fullRedraw = true;
                                work[0] = -1;
                                state = 16;
                                World.redraw(graphics, true, true);
                                state = 18;
                                World.drawPeople(graphics);
                                World.drawStatus(graphics, false);
                                centerCamera(player);
                                World.drawMap(graphics);
                                World.fullRedraw = false;
                                // The home's four decor bytes are copied to work[11..14] so a
                                // cancel can restore them.
                                int base = World.homeIndex * 4;
                                work[11] = homeDecor[base + 0] & 0xff;
                                work[12] = homeDecor[base + 1] & 0xff;
                                work[13] = homeDecor[base + 2] & 0xff;
                                work[14] = homeDecor[base + 3] & 0xff;
                                work[15] = 0;
                                step = 0;
                            }
                            break;
                        case 53:
                            {
                                if (step == -1) {
                                    World.fullRedraw = true;
                                    World.drawMap(graphics);
                                    World.fullRedraw = false;
                                    step = 0;
                                }
                                shopPanel.setAnim(16);
                                shopPanel.draw(graphics);
                                shopPanel.setAnim(19);
                                shopPanel.draw(graphics);
                                shopCursor.posX = shopPanel.posX;
                                shopCursor.posY = shopPanel.posY;
                                // work[15] is the mode: 0 picks the furniture item, 1 its variant.
                                if (work[15] == 1) {
                                    shopCursor.setAnim(20);
                                } else {
                                    shopCursor.setAnim(17);
                                }
                                shopCursor.draw(graphics);
                                shopCursor.update();
                                int base = World.homeIndex * 4;
                                int item = homeDecor[base + 0] & 0xff;
                                int variant = homeDecor[base + 1] & 0xff;
                                // Back in item mode restores the two furniture bytes and leaves;
                                // in variant mode it goes back to item mode.
                                if (keys[13] < 0) {
                                    GloftMMN.playSfx(3);
                                    if (work[15] == 0) {
                                        subState = 45;
                                        nextSubState = 52;
                                        step = -1;
                                        homeDecor[base + 0] = (byte) work[11];
                                        homeDecor[base + 1] = (byte) work[12];
                                        break;
                                    }
                                    work[15] = 0;
                                    break;
                                }
                                if (!selectPressed && keys[14] >= 0) {
                                    int row = -1;
                                    int rowCount = furnitureTable.length / 23;
                                    for (int pos = 0; pos < furnitureTable.length; pos += 23) {
                                        if (furnitureTable[pos + 0] == item) {
                                            row = pos / 23;
                                            break;
                                        }
                                    }
                                    // The price comes from column 1 of the item's furniture row.
                                    work[16] = furnitureTable[row * 23 + 1];
                                    boolean changed = true;
                                    int oldItem = -1;
                                    int oldVariant = -1;
                                    if (work[15] == 1) {
                                        int current = -1;
                                        int variants = 0;
                                        // Counts the valid variant columns and finds the current
                                        // one; left and right wrap over that count.
                                        for (int option = 0; option < 20; option++) {
                                            int value = furnitureTable[row * 23 + 3 + option];
                                            if (value >= 0) {
                                                variants++;
                                            }
                                            if (variant == value) {
                                                current = option;
                                            }
                                        }
                                        if (keys[3] < 0) {
                                            current--;
                                        } else if (keys[4] < 0) {
                                            current++;
                                        } else {
                                            changed = false;
                                        }
                                        if (changed) {
                                            oldItem = item;
                                            oldVariant = variant;
                                            if (current < 0) {
                                                current = variants - 1;
                                            }
                                            if (current >= variants) {
                                                current = 0;
                                            }
                                            int chosen = furnitureTable[row * 23 + 3 + current];
                                            homeDecor[base + 1] = (byte) chosen;
                                        }
                                    } else {
                                        if (keys[3] < 0) {
                                            row--;
                                        } else if (keys[4] < 0) {
                                            row++;
                                        } else {
                                            changed = false;
                                        }
                                        if (row < 0) {
                                            row = rowCount - 1;
                                        }
                                        if (row >= rowCount) {
                                            row = 0;
                                        }
                                        if (changed) {
                                            oldItem = item;
                                            oldVariant = variant;
                                            int newItem = furnitureTable[row * 23 + 0];
                                            int defaultVariant = furnitureTable[row * 23 + 2];
                                            homeDecor[base + 0] = (byte) newItem;
                                            // Going back to the original item restores its
                                            // original variant; any other item takes its default.
                                            if (newItem == work[11]) {
                                                homeDecor[base + 1] = (byte) work[12];
                                            } else {
                                                homeDecor[base + 1] = (byte) defaultVariant;
                                            }
                                        }
                                    }
                                    if (changed) {
                                        // Furniture uses two images (item and item + 1): the old
                                        // pair is freed and the new pair built.
                                        for (int half = 0; half < 2; half++) {
                                            if (oldItem != -1 && oldVariant != -1) {
                                                World.sprites[0].imageCache[oldVariant][oldItem + half] = null;
                                            }
                                            World.sprites[0].buildCache(homeDecor[base + 1] & 0xff, (homeDecor[base + 0] & 0xff) + half,
                                                    (homeDecor[base + 0] & 0xff) + half, -1, homeDecor[base + 1] & 0xff);
                                            System.gc();
                                        }
                                    }
                                    break;
                                }
                                if (work[15] == 0) {
                                    work[15] = 1;
                                    break;
                                }
                                work[15] = 0;
                                subState = 54;
                                break;
                            }
                        case 54:
                            {
                                shopPanel.setAnim(16);
                                shopPanel.draw(graphics);
                                shopPanel.setAnim(19);
                                shopPanel.draw(graphics);
                                if (work[15] == 1) {
                                    shopCursor.setAnim(20);
                                } else {
                                    shopCursor.setAnim(18);
                                }
                                shopCursor.draw(graphics);
                                shopCursor.update();
                                int base = World.homeIndex * 4;
                                int item = homeDecor[base + 2] & 0xff;
                                int variant = homeDecor[base + 3] & 0xff;
                                // Back in floor item mode returns to furniture in variant mode; in
                                // variant mode it goes back to item mode.
                                if (keys[13] < 0) {
                                    GloftMMN.playSfx(3);
                                    if (work[15] == 0) {
                                        work[15] = 1;
                                        subState = 53;
                                        break;
                                    }
                                    work[15] = 0;
                                    break;
                                }
                                // Select in item mode switches to variant mode; in variant mode it
                                // goes to payment.
                                if (selectPressed) {
                                    if (work[15] == 0) {
                                        work[15] = 1;
                                        break;
                                    }
                                    subState = 55;
                                    step = -1;
                                    break;
                                }
                                int row = -1;
                                int rowCount = floorTable.length / 22;
                                for (int pos = 0; pos < floorTable.length; pos += 22) {
                                    if (floorTable[pos + 0] == item) {
                                        row = pos / 22;
                                        break;
                                    }
                                }
                                boolean changed = true;
                                int oldItem = -1;
                                int oldVariant = -1;
                                if (work[15] == 0) {
                                    if (keys[3] < 0) {
                                        row--;
                                    } else if (keys[4] < 0) {
                                        row++;
                                    } else {
                                        changed = false;
                                    }
                                    if (row < 0) {
                                        row = rowCount - 1;
                                    }
                                    if (row >= rowCount) {
                                        row = 0;
                                    }
                                    if (changed) {
                                        oldItem = item;
                                        oldVariant = variant;
                                        int newItem = floorTable[row * 22 + 0];
                                        int defaultVariant = floorTable[row * 22 + 1];
                                        homeDecor[base + 2] = (byte) newItem;
                                        // Going back to the original floor restores its variant.
                                        if (newItem == work[13]) {
                                            homeDecor[base + 3] = (byte) work[14];
                                        } else {
                                            homeDecor[base + 3] = (byte) defaultVariant;
                                        }
                                    }
                                } else {
                                    int current = -1;
                                    int variants = 0;
                                    for (int option = 0; option < 20; option++) {
                                        int value = floorTable[row * 22 + 2 + option];
                                        if (value >= 0) {
                                            variants++;
                                        }
                                        if (variant == value) {
                                            current = option;
                                        }
                                    }
                                    if (keys[3] < 0) {
                                        current--;
                                    } else if (keys[4] < 0) {
                                        current++;
                                    } else {
                                        changed = false;
                                    }
                                    if (changed) {
                                        oldItem = item;
                                        oldVariant = variant;
                                        if (current < 0) {
                                            current = variants - 1;
                                        }
                                        if (current >= variants) {
                                            current = 0;
                                        }
                                        int chosen = floorTable[row * 22 + 2 + current];
                                        homeDecor[base + 3] = (byte) chosen;
                                    }
                                }
                                if (changed) {
                                    if (oldItem != -1 && oldVariant != -1) {
                                        World.sprites[0].imageCache[oldVariant][oldItem] = null;
                                    }
                                    World.sprites[0].buildCache(homeDecor[base + 3] & 0xff, homeDecor[base + 2] & 0xff, homeDecor[base + 2] & 0xff, -1,
                                            homeDecor[base + 3] & 0xff);
                                    System.gc();
                                }
                                break;
                            }
                        case 55:
                            {
                                int price = work[16];
                                // Too little money shows 434; select returns to editing.
                                if (player.stats[35] < price) {
                                    if (step == -1) {
                                        Person.showMessage(434);
                                        step = 0;
                                    }
                                    Person.drawMessage(graphics);
                                    if (selectPressed) {
                                        Person.messages.removeAllElements();
                                        subState = 53;
                                    }
                                } else if (step == -1) {
                                    Person.askQuestion(new StringBuffer().append(GloftMMN.getString(864)).append(" $").append(World.formatMoney(price))
                                            .toString(), -56);
                                    step = 0;
                                } else {
                                    drawConfirmBox(graphics);
                                    if (selectPressed) {
                                        if (step == 0) {
                                            subState = 53;
                                        } else if (step == 1) {
                                            player.stats[35] -= price;
                                            subState = 66;
                                        }
                                    }
                                }
                                // Back to editing (cancel or no money) restores the original
                                // furniture and floor and rebuilds their images.
                                if (subState == 53) {
                                    step = -1;
                                    int base = World.homeIndex * 4;
                                    int oldItem = homeDecor[base + 0] & 0xff;
                                    int oldVariant = homeDecor[base + 1] & 0xff;
                                    homeDecor[base + 0] = (byte) work[11];
                                    homeDecor[base + 1] = (byte) work[12];
                                    for (int half = 0; half < 2; half++) {
                                        if (oldItem != -1 && oldVariant != -1) {
                                            World.sprites[0].imageCache[oldVariant][oldItem + half] = null;
                                        }
                                        World.sprites[0].buildCache(homeDecor[base + 1] & 0xff, (homeDecor[base + 0] & 0xff) + half,
                                                (homeDecor[base + 0] & 0xff) + half, -1, homeDecor[base + 1] & 0xff);
                                    }
                                    int oldFloor = homeDecor[base + 2] & 0xff;
                                    int oldFloorVariant = homeDecor[base + 3] & 0xff;
                                    homeDecor[base + 2] = (byte) work[13];
                                    homeDecor[base + 3] = (byte) work[14];
                                    if (oldFloor != -1 && oldFloorVariant != -1) {
                                        World.sprites[0].imageCache[oldFloorVariant][oldFloor] = null;
                                    }
                                    World.sprites[0].buildCache(homeDecor[base + 3] & 0xff, homeDecor[base + 2] & 0xff, homeDecor[base + 2] & 0xff, -1,
                                            homeDecor[base + 3] & 0xff);
                                    System.gc();
                                }
                                break;
                            }
                        case 56:
                            // Money is set to the after value saved at purchase.
                            player.stats[35] = World.savedValues[71];
                            step = -1;
                            subState = nextSubState;
                            nextSubState = -1;
                            break;
                        case 57:
                            Person.drawMessage(graphics);
                            if (selectPressed) {
                                subState = nextSubState;
                                step = 0;
                            }
                            break;
                        case 59:
                            if (selectPressed) {
                                subState = 60;
                            }
                            break;
                        case 62:
                            if (selectPressed) {
                                subState = 64;
                            }
                            break;
                        case 63:
                            {
                                boolean stepped = true;
                                // Hair palette wraps over the part's palette count.
                                int paletteCount = partSprites[player.stats[0]][5].paletteCount;
                                int palette = player.stats[5];
                                if (keys[3] < 0) {
                                    palette--;
                                } else if (keys[4] < 0) {
                                    palette++;
                                } else {
                                    stepped = false;
                                }
                                if (palette < 0) {
                                    palette = paletteCount - 1;
                                }
                                if (palette >= paletteCount) {
                                    palette = 0;
                                }
                                player.stats[5] = palette;
                                if (stepped || step == 0) {
                                    work[5] = 2;
                                    step = 1;
                                    shopPanel.setAnim(1);
                                    shopPanel.draw(graphics);
                                }
                                shopHint.setAnim(15);
                                shopHint.draw(graphics);
                                shopHint.update();
                                if (selectPressed) {
                                    subState = 65;
                                    step = -1;
                                }
                                // Back, up or down cancels and restores the palette saved in
                                // work[16].
                                if (keys[13] >= 0 && keys[1] >= 0 && keys[2] >= 0) {
                                    break;
                                }
                                GloftMMN.playSfx(3);
                                subState = 62;
                                keys[13] = 0;
                                player.stats[5] = work[16];
                                break;
                            }
                        case 65:
                            if (step == -1) {
                                // The confirm price is fixed at 10.
                                Person.askQuestion(new StringBuffer().append(GloftMMN.getString(864)).append(" $").append(World.formatMoney(10)).toString(),
                                        -56);
                                step = 0;
                                break;
                            }
                            drawConfirmBox(graphics);
                            if (selectPressed) {
                                if (step == 0) {
                                    player.stats[5] = work[16];
                                    subState = 63;
                                    break;
                                }
                                if (step == 1) {
                                    subState = 66;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Overlay animation 3 is drawn over the list and colour screens, except on
                    // frames just returned from a question.
                    if (shopPanel != null && !skipOverlay && step != 0 && (subState == 59 || subState == 62 || subState == 63 || subState > 39 && subState < 43)) {
                        int anim = shopPanel.anim;
                        shopPanel.setAnim(3);
                        shopPanel.draw(graphics);
                        shopPanel.setAnim(anim);
                    }
                    if (subState != 40 && subState != 59 && subState != 62) {
                        // On the colour screens back, up or down returns to the list.
                        if ((subState == 42 || subState == 63) && (keys[13] < 0 || keys[1] < 0 || keys[2] < 0)) {
                            GloftMMN.playSfx(3);
                            if (subState == 42) {
                                subState = 40;
                                step = 0;
                            } else {
                                subState = 62;
                            }
                        }
                    } else if (keys[13] < 0) {
                        GloftMMN.playSfx(3);
                        // Leaving a list: 62 restores style and palette, and 40 and 59 restore the
                        // outfit.
                        if (subState != 40 && subState != 59) {
                            if (subState == 62) {
                                player.stats[4] = work[15];
                                player.stats[5] = work[16];
                            }
                        } else {
                            Person.restoreOutfit();
                        }
                        subState = 66;
                    }
                    if (subState == 66) {
                        // Exit runs one step per frame: drop the shop sprites (resetting step),
                        // reload person graphics, free parts, unload the location, free sprite
                        // sets and memory, then reload the saved location.
                        if (uiSprites[4] != null) {
                            step = 0;
                            uiSprites[4] = null;
                            uiActors[13] = null;
                            uiActors[14] = null;
                            uiActors[15] = null;
                            uiActors[16] = null;
                        } else if (step == 1) {
                            Person.loadGraphics(true);
                        } else if (step == 2) {
                            partSprites[0] = null;
                            partSprites[1] = null;
                        } else if (step == 3) {
                            World.unloadLocation();
                        } else if (step == 4) {
                            if (World.sprites[0] != null) {
                                World.sprites[0].freeCache();
                                World.sprites[0].freeModules();
                                World.sprites[0] = null;
                            }
                        } else if (step == 5) {
                            for (int index = 3; index < World.sprites.length; index++) {
                                if (World.sprites[index] != null) {
                                    World.sprites[index].freeCache();
                                    World.sprites[index].freeModules();
                                    World.sprites[index] = null;
                                }
                            }
                        } else if (step == 6) {
                            World.freeMemory();
                        } else if (step == 7) {
                            location = savedLocation;
                            setScene(8);
                            subState = 20;
                            nextSubState = -1;
                            timer = 0;
                            World.loadPhase = 0;
                        }
                        // Step 7 switches scene and is not counted up any further.
                        if (step != 7) {
                            step++;
                        }
                    }
                    // The decor screens also redraw the background, clock and status each frame,
                    // with state set to 16 for the redraw.
                    if (subState != 47 && subState != 49 && subState != 50 && subState != 48 && subState != 54 && subState != 53 && subState != 55) {
                        break;
                    }
                    state = 16;
                    World.redraw(graphics, true, true);
                    state = 18;
                    String clock = World.formatTime(World.gameTime / 1000L * 60L, World.clockMode == 1);
                    font.drawString(graphics, clock, 1, 0, Graphics.TOP | Graphics.LEFT, 0);
                    World.drawStatus(graphics, false);
                    return;
                }
            case 19:
                // Mode 2 runs the options screen each frame; done returns to the main menu.
                if (handleOptionsMenu(29, 2)) {
                    setScene(6);
                    step = -1;
                    return;
                }
                break;
            case 20:
                {
                    // Credits: step is the scroll offset and frame the height of the line. 444 at
                    // the start is over 222 + 0, so the first line is made at once.
                    if (step == -1) {
                        step = 444;
                        subState = -1;
                        timer = 0;
                        frame = 0;
                        GloftMMN.loadStrings("/3", 2);
                        GloftMMN.closePack();
                        World.backBuffer = Image.createImage(320, 222);
                        World.backGraphics = World.backBuffer.getGraphics();
                    }
                    graphics.setClip(0, 0, 320, 222);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, 222);
                    // The next line is made when the current one has scrolled out (step >= 222 +
                    // its height); lines go from 0 to 16 and then wrap.
                    if (step >= 222 + frame) {
                        timer = 0;
                        step = 0;
                        subState++;
                        if (0 + subState == 17) {
                            subState = 0;
                        }
                        Graphics buffer = World.backGraphics;
                        buffer.setColor(0);
                        buffer.fillRect(0, 0, 320, 222);
                        String line = GloftMMN.getString(0 + subState);
                        font.measureText(line);
                        frame = Sprite.textHeight;
                        font.drawString(buffer, line, 160, 0, Graphics.TOP | Graphics.HCENTER, 0);
                    }
                    boolean paused = false;
                    // A line stops when its middle reaches y 111, for up to 1500 of timer at 83
                    // per frame; with height 20 that is step 121.
                    if (timer < 1500 && 222 - step + frame / 2 <= 111) {
                        timer += 83;
                        step = 222 + frame / 2 - 111;
                        paused = true;
                    }
                    font.drawString(graphics, GloftMMN.getString(18), 319, 217, Graphics.BOTTOM | Graphics.RIGHT, 0);
                    uiSprites[3].drawFrame(graphics, 31, 0, 304, 221, 0, 0, 0);
                    graphics.setClip(0, 0, 320, 204);
                    graphics.drawImage(World.backBuffer, 0, 222 - step, Graphics.TOP | Graphics.LEFT);
                    if (!paused) {
                        step += 5;
                    }
                    // Back returns to the menu and reloads the menu's strings.
                    if (keys[13] < 0) {
                        step = -1;
                        subState = -1;
                        timer = -1;
                        setScene(6);
                        GloftMMN.loadStrings("/3", 1);
                        GloftMMN.closePack();
                        World.backBuffer = null;
                        World.backGraphics = null;
                        return;
                    }
                    break;
                }
            case 21:
                {
                    // Help pages 754 and 755; the right soft key moves to the next one and wraps.
                    short[] pages = {754, 755};
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, 222);
                    if (step == -1) {
                        step = 0;
                        GloftMMN.loadStrings("/3", 0);
                        GloftMMN.closePack();
                    }
                    font.drawString(graphics, Person.wrapText(GloftMMN.getString(pages[step]), 256), 160, 111, Graphics.VCENTER | Graphics.HCENTER, 0);
                    font.drawString(graphics, GloftMMN.getString(794), 319, 217, Graphics.BOTTOM | Graphics.RIGHT, 0);
                    uiSprites[3].drawFrame(graphics, 31, 0, 304, 221, 0, 0, 0);
                    font.drawString(graphics, GloftMMN.getString(900), 1, 217, Graphics.BOTTOM | Graphics.LEFT, 0);
                    uiSprites[3].drawFrame(graphics, 31, 0, 16, 221, 0, 0, 0);
                    if (keys[14] < 0) {
                        step++;
                        step %= pages.length;
                    }
                    if (keys[13] < 0) {
                        step = -1;
                        setScene(6);
                        GloftMMN.loadStrings("/3", 1);
                        GloftMMN.closePack();
                        return;
                    }
                    break;
                }
            case 23:
                {
                    System.out.println(" PAINT IGP  ");
                    // Input is turned into Igp key codes: directions, then the right soft key or
                    // keys[5] as 25 and the back key as 26.
                    int igpKey = 0;
                    if (keys[1] < 0) {
                        igpKey = 21;
                    } else if (keys[2] < 0) {
                        igpKey = 32;
                    } else if (keys[3] < 0) {
                        igpKey = 23;
                    } else if (keys[4] < 0) {
                        igpKey = 24;
                    } else if (keys[5] >= 0 && keys[14] >= 0) {
                        if (keys[13] < 0) {
                            igpKey = 26;
                        }
                    } else {
                        igpKey = 25;
                    }
                    // When Igp reports done, the menu background is reloaded and the main menu
                    // rebuilds.
                    if (Igp.update(igpKey)) {
                        GloftMMN.playSfx(5);
                        GloftMMN.openPack("/0");
                        byte[] imageData = GloftMMN.readPackEntry(1);
                        GloftMMN.closePack();
                        background = Image.createImage(imageData, 0, imageData.length);
                        setScene(6);
                        step = -1;
                    }
                    Igp.paint(graphics);
                    return;
                }
            default:
                break;
        }
    }
}
