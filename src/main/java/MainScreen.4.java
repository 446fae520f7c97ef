/*
 * Converts a touch into synthetic keyPressed and keyReleased calls by testing fixed screen
 * rectangles through hitArea, so every touch goes through the canvas's key handlers. handleInput
 * first checks buttons that apply in every state and the two-choice prompt, then branches on
 * gameState and, inside several states, on phase, and each branch has its own rectangle layout.
 * Most taps press and release a key in the same call. Arrow-style areas only press the key and
 * raise num2Held, num4Held, num6Held or num8Held, and a later call that reaches the end of the
 * same gameState branch sends the matching release. Selection lives in static fields such as
 * menuState, selectedIndex, selectedOption and cursorState, which this method both reads and
 * overwrites.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas screen that turns touch positions into the same key codes the keypad sends (the
 * comments name them by value: 52, 53, 54, 50 and 56 are KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM2
 * and KEY_NUM8), so touch and keys share one input path.
 */
public final class MainScreen extends Canvas implements Runnable, PlayerListener {

    static int[] rangeTable = {0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};
    static short[] shortBuffer;
    /**
     * Picks the branch of the switch in handleInput. The values handled there are 5, 6, 8, 15, 16,
     * 17, 18 and 19, and any other value only reaches the closing hitArea call.
     */
    static int gameState;
    /**
     * Index 0 is the highlighted row of the current list and index 1 is its row count. Every list
     * loop below runs from 0 to menuState[1] - 1, so with a count of 0 no row can be hit.
     */
    static int[] menuState = new int[6];
    static boolean audioReady;
    /**
     * Anchor of the NUM2 button used in gameState 17 when selectedIndex is 63. Its x moves by
     * buttonSpacing for each step of cursorState[2].
     */
    static int hudX = 170;
    static int hudY = 79;
    /**
     * Takes the initial hudX value of 170 when the class initializes, so a later change to hudX
     * does not move this button.
     */
    static int altButtonX = hudX;
    static int altButtonY = 97;
    /**
     * Horizontal step, in pixels, applied per unit of cursorState[2] to both buttons of the
     * selectedIndex 63 layout.
     */
    static int buttonSpacing = 6;
    /**
     * handleInput reads entries 13 and 14. A negative value in either one answers an open prompt
     * with the right or the left option without any touch.
     */
    static byte[] inputState;
    /**
     * Records that handleInput pressed NUM8 and has not released it yet. The release is sent by a
     * later call that reaches the tail of the branch, as for num2Held, num4Held and num6Held.
     */
    static boolean num8Held = false;
    /**
     * Must be -1 before taps on the marker, arrow or panel in gameState 8 phase 0 are tested at
     * all.
     */
    static int activeMenuItem;
    /**
     * handleInput reads index 1 as the current entry, 2 as a step count for button positions, 3 as
     * the page of nine rows, and 4 as the total number of entries.
     */
    static int[] cursorState;
    /**
     * Read from index 0 to 3. Each of these key codes is released when path computation throws, so
     * no steering key is left down.
     */
    private static final int[] steerKeys;
    /**
     * Set or toggled by confirm taps in gameState 16 and 18. It is also set true when a row is
     * picked directly in the nine-row list.
     */
    static boolean fadeActive = false;
    /**
     * Chooses what the two small boxes on the first row of gameState 17 do.
     */
    static boolean touchReleased = false;
    static boolean num4Held = false;
    static boolean num6Held = false;
    /**
     * Latch for the inputState-driven prompt answers near the top of handleInput. In gameState 17
     * those answers run only while this is true.
     */
    static boolean autoAdvanced = false;
    /**
     * Sub-state within gameState. Several branches both test it and overwrite it; for example, the
     * tab strip in gameState 16 writes 24, 26 or 27.
     */
    static byte phase;
    /**
     * Highlighted action in gameState 8: 0 to 3 in phases 3 and 4, and 0 to actionCount - 1 in
     * phase 16.
     */
    static byte actionIndex;
    /**
     * Point, x then y, that the marker's hit boxes are placed around: offset by -5 and -25 in
     * gameState 8 phase 0, and used directly with left and right neighbours in gameState 18.
     */
    static int[] markerPos = {0, 0};
    static boolean markerVisible = false;
    static int[] arrowPos = {0, 0};
    static boolean arrowVisible = false;
    /**
     * Two corners in one array: x and y of the 37-pixel icon in entries 0 and 1, and x and y of
     * the bar in entries 2 and 3.
     */
    static int[] panelRect = {0, 0, 0, 0};
    static boolean panelActive = false;
    /**
     * Number of stacked entries in gameState 8 phase 16. With 0 the loop starts at -1 and tests
     * nothing.
     */
    static int actionCount = 0;
    static boolean num2Held = false;
    /**
     * Shared by several states. In gameState 15 a negative value makes any tap confirm. In 17 it
     * is the highlighted row, and 63 switches to the two-button layout. In gameState 8 phase 67 it
     * must be non-negative before the six rows are tested.
     */
    static int selectedIndex;
    /**
     * -1 is the default. gameState 16 uses -20 to allow taps on its list. gameState 8 phases 3 and
     * 4 store the confirmed action 0 to 3 here, which phase 16 reads to offset its entries.
     */
    static int selectedOption = -1;
    /**
     * Two entries, x then y, filled from the touch just before computePath runs.
     */
    static int[] botTarget;
    /**
     * Set when computePath throws. Nothing in handleInput clears it.
     */
    static boolean botStuck;
    /**
     * Touch coordinates that handleInput copies into botTarget.
     */
    static int touchX;
    static int touchY;

    /**
     * Input dispatcher
     */
    private void handleInput() {
        // Tests run from the top down and the first match wins, so earlier boxes hide any later
        // box they overlap. A match returns at once. Only branches that end in break reach the
        // closing hitArea call, and only the tails of gameState 8, 16, 17 and 18 release held
        // keys. The current phase is printed on every call.
        System.out.println("m_bGameSubState  " + phase + "");
        // The two bottom corners send key codes -6 and -7 in every state before anything else is
        // tested, so no state can use those areas for its own buttons.
        if (hitArea(0, 265, 81, 29, true)) {
            this.keyPressed(-6);
            this.keyReleased(-6);
            return;
        }
        if (hitArea(159, 265, 81, 29, true)) {
            this.keyPressed(-7);
            this.keyReleased(-7);
            return;
        }
        // While a prompt is shown, the left half (x 1 to 117) picks the left option and the right
        // half (x 119 to 238) picks the right one. Each sends its direction key and then NUM5, so
        // one tap both moves to the option and confirms it. Both halves span y 1 to 310, so the
        // prompt boxes inside gameState 16 and 18 are reached only when these tests fail.
        if (GameData.choicePrompt != null && hitArea(1, 1, 117, 310, true)) {
            this.keyPressed(KEY_NUM4);
            this.keyReleased(KEY_NUM4);
            this.keyPressed(KEY_NUM5);
            this.keyReleased(KEY_NUM5);
            return;
        }
        if (GameData.choicePrompt != null && hitArea(119, 1, 120, 310, true)) {
            this.keyPressed(KEY_NUM6);
            this.keyReleased(KEY_NUM6);
            this.keyPressed(KEY_NUM5);
            this.keyReleased(KEY_NUM5);
            return;
        }
        // Lets the inputState entries answer a prompt without a touch, using the same key sequence
        // as the touch halves above. Outside gameState 17 firing sets autoAdvanced, and only then
        // can a later pass in gameState 17 fire as well. In gameState 17 with the latch false,
        // neither branch runs.
        if (GameData.choicePrompt != null && MainScreen.inputState[14] < 0 && (gameState != 17 || MainScreen.autoAdvanced)) {
            MainScreen.autoAdvanced = true;
            this.keyPressed(KEY_NUM4);
            this.keyReleased(KEY_NUM4);
            this.keyPressed(KEY_NUM5);
            this.keyReleased(KEY_NUM5);
            return;
        }
        if (GameData.choicePrompt != null && MainScreen.inputState[13] < 0 && (gameState != 17 || MainScreen.autoAdvanced)) {
            MainScreen.autoAdvanced = true;
            this.keyPressed(KEY_NUM6);
            this.keyReleased(KEY_NUM6);
            this.keyPressed(KEY_NUM5);
            this.keyReleased(KEY_NUM5);
            return;
        }
        switch (gameState) {
            default: {
                break;
            }
            case 15: {
                // With no spot selected (negative selectedIndex), a tap anywhere in this
                // screen-sized box confirms. The box starts 12 pixels above the top.
                if (selectedIndex < 0 && hitArea(1, -12, 240, 320, true)) {
                    this.keyPressed(KEY_NUM5);
                    this.keyReleased(KEY_NUM5);
                    return;
                }
                if (phase == 31) {
                    // Rows are 19 pixels tall starting at y 80, so row 2 spans y 118 to 136. The
                    // test after the write always holds, so one tap writes the row into
                    // menuState[0] and confirms it in the same call.
                    for (int i = 0; i < menuState[1]; i++) {
                        if (hitArea(100, 80 + i * 19, 140, 19, true)) {
                            menuState[0] = i;
                            if (menuState[0] == i) {
                                this.keyPressed(KEY_NUM5);
                                this.keyReleased(KEY_NUM5);
                                return;
                            }
                        }
                    }
                }
                if (phase == 30) {
                    // Seven separate spots, each with its own box. A first tap makes the spot
                    // selectedIndex and returns. A second tap on the spot that is already selected
                    // confirms with NUM5.
                    if (hitArea(1, 60, 30, 51, true)) {
                        if (selectedIndex == 0) {
                            this.keyPressed(KEY_NUM5);
                            this.keyReleased(KEY_NUM5);
                            return;
                        }
                        selectedIndex = 0;
                        return;
                    } else if (hitArea(54, 53, 26, 42, true)) {
                        if (selectedIndex == 1) {
                            this.keyPressed(KEY_NUM5);
                            this.keyReleased(KEY_NUM5);
                            return;
                        }
                        selectedIndex = 1;
                        return;
                    } else if (hitArea(126, 97, 24, 40, true)) {
                        if (selectedIndex == 2) {
                            this.keyPressed(KEY_NUM5);
                            this.keyReleased(KEY_NUM5);
                            return;
                        }
                        selectedIndex = 2;
                        return;
                    } else if (hitArea(17, 213, 31, 46, true)) {
                        if (selectedIndex == 3) {
                            this.keyPressed(KEY_NUM5);
                            this.keyReleased(KEY_NUM5);
                            return;
                        }
                        selectedIndex = 3;
                        return;
                    } else if (hitArea(93, 181, 33, 47, true)) {
                        if (selectedIndex == 4) {
                            this.keyPressed(KEY_NUM5);
                            this.keyReleased(KEY_NUM5);
                            return;
                        }
                        selectedIndex = 4;
                        return;
                    } else if (hitArea(156, 161, 28, 42, true)) {
                        if (selectedIndex == 5) {
                            this.keyPressed(KEY_NUM5);
                            this.keyReleased(KEY_NUM5);
                            return;
                        }
                        selectedIndex = 5;
                        return;
                    } else if (hitArea(199, 167, 26, 45, true)) {
                        if (selectedIndex == 6) {
                            this.keyPressed(KEY_NUM5);
                            this.keyReleased(KEY_NUM5);
                            return;
                        }
                        selectedIndex = 6;
                        return;
                    }
                    break;
                }
                break;
            }
            case 6: {
                // The list is centred vertically between y 36 and y 298. With 4 rows the first row
                // starts at 36 + (298 - 112) / 2 = 129 and the rows end at 205, centred on 167.
                // Integer division rounds down, so with 5 rows the start is 119. One tap selects
                // and confirms a row, because the check after the write always holds.
                for (int i = 0; i < menuState[1]; i++) {
                    if (hitArea(35, 36 + (298 - (36 + menuState[1] * 19)) / 2 + i * 19, 140, 19, true)) {
                        menuState[0] = i;
                        if (menuState[0] == i) {
                            this.keyPressed(KEY_NUM5);
                            this.keyReleased(KEY_NUM5);
                            return;
                        }
                    }
                }
                // The bar near the bottom confirms whatever row is already highlighted.
                if (hitArea(50, 280, 140, 15, true)) {
                    this.keyPressed(KEY_NUM5);
                    this.keyReleased(KEY_NUM5);
                    return;
                }
                break;
            }
            case 16: {
                // The prompt buttons in this state also store the answer in fadeActive: false for
                // the left option, true for the right.
                if (GameData.choicePrompt != null) {
                    if (hitArea(4, 166, 115, 20, true)) {
                        this.keyPressed(KEY_NUM4);
                        this.keyReleased(KEY_NUM4);
                        this.keyPressed(KEY_NUM5);
                        this.keyReleased(KEY_NUM5);
                        MainScreen.fadeActive = false;
                        return;
                    }
                    if (hitArea(119, 166, 115, 20, true)) {
                        this.keyPressed(KEY_NUM6);
                        this.keyReleased(KEY_NUM6);
                        this.keyPressed(KEY_NUM5);
                        this.keyReleased(KEY_NUM5);
                        MainScreen.fadeActive = true;
                        return;
                    }
                }
                // This box overlaps the -6 area tested at the top (y 265 to 293). It is reached
                // only when that earlier test fails, as is the key code 14 box below, which
                // overlaps the -7 area.
                if (hitArea(1, 265, 48, 42, true)) {
                    this.keyPressed(-6);
                    this.keyReleased(-6);
                    return;
                }
                if (hitArea(193, 265, 47, 42, true)) {
                    this.keyPressed(14);
                    this.keyReleased(14);
                    return;
                }
                // In phase 25 the two top halves press NUM4 or NUM6 and leave them held. A later
                // call that reaches the tail releases them.
                if (phase == 25) {
                    if (hitArea(2, 47, 117, 43, true)) {
                        this.keyPressed(KEY_NUM4);
                        MainScreen.num4Held = true;
                        return;
                    }
                    if (hitArea(120, 47, 117, 43, true)) {
                        this.keyPressed(KEY_NUM6);
                        MainScreen.num6Held = true;
                        return;
                    }
                    // The bar at y 241 confirms and sets selectedOption to -20, which turns on the
                    // list test below for later calls.
                    if (hitArea(1, 241, 237, 20, true)) {
                        this.keyPressed(KEY_NUM5);
                        this.keyReleased(KEY_NUM5);
                        selectedOption = -20;
                        return;
                    }
                    // Here a list needs two taps: the first tap moves menuState[0] to the row, and
                    // a second tap on the highlighted row confirms. The write does not return, so
                    // the loop and the tests after it keep running.
                    if (selectedOption == -20) {
                        for (int i = 0; i < menuState[1]; i++) {
                            if (hitArea(63, 36 + (298 - (36 + menuState[1] * 19)) / 2 + i * 19, 140, 19, true)) {
                                if (menuState[0] == i) {
                                    this.keyPressed(KEY_NUM5);
                                    this.keyReleased(KEY_NUM5);
                                    return;
                                }
                                menuState[0] = i;
                            }
                        }
                    }
                    // A tap on the middle area turns on the list without confirming anything. The
                    // next test returns on any other tap on the screen, so in phase 25 a tap that
                    // matches it never reaches the tab strip or the release tail.
                    if (hitArea(1, 91, 237, 150, true)) {
                        selectedOption = -20;
                        return;
                    }
                    if (hitArea(1, 1, 240, 298, true)) {
                        return;
                    }
                }
                // Tab strip at y 24. The outer boxes (x 1 to 77 and 164 to 238) press NUM4 or NUM6
                // and leave them held.
                if (hitArea(1, 24, 77, 16, true)) {
                    this.keyPressed(KEY_NUM4);
                    MainScreen.num4Held = true;
                    return;
                }
                if (hitArea(164, 24, 75, 16, true)) {
                    this.keyPressed(KEY_NUM6);
                    MainScreen.num6Held = true;
                    return;
                }
                // The three middle tabs first set phase and then press a held direction key. For
                // example, from phase 26 a tap at x 145 sets phase 24 and presses NUM4. When phase
                // is already 24, the first tab does nothing and the second tab presses NUM6
                // instead of changing phase.
                if (hitArea(79, 24, 24, 16, true)) {
                    if (phase != 24) {
                        phase = 26;
                        this.keyPressed(KEY_NUM4);
                        MainScreen.num4Held = true;
                    }
                    return;
                } else if (hitArea(104, 24, 34, 16, true)) {
                    if (phase == 24) {
                        this.keyPressed(KEY_NUM6);
                        MainScreen.num6Held = true;
                        return;
                    }
                    phase = 27;
                    this.keyPressed(KEY_NUM4);
                    MainScreen.num4Held = true;
                    return;
                } else if (hitArea(139, 24, 24, 16, true)) {
                    if (phase == 24) {
                        this.keyPressed(KEY_NUM4);
                        MainScreen.num4Held = true;
                        return;
                    }
                    phase = 24;
                    this.keyPressed(KEY_NUM4);
                    MainScreen.num4Held = true;
                    return;
                }
                if (phase == 26) {
                    // The scroll strip on the right holds 50 or 56 only for the length of this
                    // call: it is pressed and released with num2Held or num8Held set in
                    // between. The raised flag is cleared on the next pass that reaches the tail.
                    if (hitArea(223, 59, 14, 67, true)) {
                        this.keyPressed(KEY_NUM2);
                        this.num2Held = true;
                        this.keyReleased(KEY_NUM2);
                        return;
                    } else if (hitArea(223, 127, 14, 75, true)) {
                        this.keyPressed(KEY_NUM8);
                        MainScreen.num8Held = true;
                        this.keyReleased(KEY_NUM8);
                        return;
                    }
                }
                // Two-tap list at x 63 for phases 27 and 77. Confirming also resets selectedOption
                // to -1, which turns the phase 25 list test off again.
                if (phase == 27 || phase == 77) {
                    for (int i = 0; i < menuState[1]; i++) {
                        if (hitArea(63, 36 + (298 - (36 + menuState[1] * 19)) / 2 + i * 19, 140, 19, true)) {
                            if (menuState[0] == i) {
                                this.keyPressed(KEY_NUM5);
                                this.keyReleased(KEY_NUM5);
                                selectedOption = -1;
                                return;
                            }
                            menuState[0] = i;
                        }
                    }
                }
                // Release tail. A pending NUM2 release returns straight away, so held NUM4, NUM6
                // and NUM8 keys wait for the next call that reaches this point.
                if (this.num2Held) {
                    this.keyReleased(KEY_NUM2);
                    this.num2Held = false;
                    return;
                }
                if (MainScreen.num4Held) {
                    this.keyReleased(KEY_NUM4);
                    MainScreen.num4Held = false;
                }
                if (MainScreen.num6Held) {
                    this.keyReleased(KEY_NUM6);
                    MainScreen.num6Held = false;
                }
                if (MainScreen.num8Held) {
                    this.keyReleased(KEY_NUM8);
                    MainScreen.num8Held = false;
                    break;
                }
                break;
            }
            case 18: {
                if (GameData.choicePrompt != null) {
                    if (hitArea(4, 166, 115, 20, true)) {
                        this.keyPressed(KEY_NUM4);
                        this.keyReleased(KEY_NUM4);
                        this.keyPressed(KEY_NUM5);
                        this.keyReleased(KEY_NUM5);
                        MainScreen.fadeActive = false;
                        return;
                    }
                    if (hitArea(119, 166, 115, 20, true)) {
                        this.keyPressed(KEY_NUM6);
                        this.keyReleased(KEY_NUM6);
                        this.keyPressed(KEY_NUM5);
                        this.keyReleased(KEY_NUM5);
                        MainScreen.fadeActive = true;
                        return;
                    }
                }
                if (hitArea(1, 265, 48, 42, true)) {
                    this.keyPressed(-6);
                    this.keyReleased(-6);
                    return;
                }
                // Same lower-right key code 14 as in gameState 16, but here each tap also flips
                // fadeActive.
                if (hitArea(193, 265, 47, 42, true)) {
                    this.keyPressed(14);
                    this.keyReleased(14);
                    MainScreen.fadeActive = !MainScreen.fadeActive;
                    return;
                }
                // In phases 50, 55 and 57 a tap anywhere on the screen confirms. These phases are
                // also listed at the marker test below, which they reach only when this wider test
                // fails.
                if (phase == 55 || phase == 50 || phase == 57) {
                    if (hitArea(1, 1, 240, 300, true)) {
                        this.keyPressed(KEY_NUM5);
                        this.keyReleased(KEY_NUM5);
                        return;
                    }
                }
                if (phase == 38) {
                    // Two-tap list at x 46 for phase 38. Phase 45 below uses the same rule at x
                    // 42, and both reset selectedOption to -1 on confirm.
                    for (int i = 0; i < menuState[1]; i++) {
                        if (hitArea(46, 36 + (298 - (36 + menuState[1] * 19)) / 2 + i * 19, 140, 19, true)) {
                            if (menuState[0] == i) {
                                this.keyPressed(KEY_NUM5);
                                this.keyReleased(KEY_NUM5);
                                selectedOption = -1;
                                return;
                            }
                            menuState[0] = i;
                        }
                    }
                }
                if (phase == 45) {
                    for (int i = 0; i < menuState[1]; i++) {
                        if (hitArea(42, 36 + (298 - (36 + menuState[1] * 19)) / 2 + i * 19, 140, 19, true)) {
                            if (menuState[0] == i) {
                                this.keyPressed(KEY_NUM5);
                                this.keyReleased(KEY_NUM5);
                                selectedOption = -1;
                                return;
                            }
                            menuState[0] = i;
                        }
                    }
                }
                // Three 20 by 30 boxes around markerPos: the centre confirms, the box 16 pixels to
                // the left sends NUM4, and the box 21 pixels to the right sends NUM6. With
                // markerPos at (100, 150) they cover x 100 to 119, 84 to 103 and 121 to 140. The
                // overlap at x 100 to 103 goes to the centre box, because it is tested first.
                if (phase == 47 || phase == 50 || phase == 55 || phase == 57) {
                    if (hitArea(this.markerPos[0], this.markerPos[1], 20, 30, true)) {
                        this.keyPressed(KEY_NUM5);
                        this.keyReleased(KEY_NUM5);
                        return;
                    }
                    if (hitArea(this.markerPos[0] - 16, this.markerPos[1], 20, 30, true)) {
                        this.keyPressed(KEY_NUM4);
                        this.keyReleased(KEY_NUM4);
                        return;
                    }
                    if (hitArea(this.markerPos[0] + 21, this.markerPos[1], 20, 30, true)) {
                        this.keyPressed(KEY_NUM6);
                        this.keyReleased(KEY_NUM6);
                        return;
                    }
                }
                if (phase == 53 || phase == 54) {

                    // The panel splits into halves 58 pixels wide starting at x 61 and x 120,
                    // which hold NUM4 or NUM6. The bar below confirms and flips fadeActive. Phases
                    // 48 and 49 repeat this layout with different heights.
                    if (hitArea(61, 50, 58, 162, true)) {
                        this.keyPressed(KEY_NUM4);
                        MainScreen.num4Held = true;
                        return;
                    }
                    if (hitArea(120, 50, 58, 162, true)) {
                        this.keyPressed(KEY_NUM6);
                        MainScreen.num6Held = true;
                        return;
                    }
                    if (hitArea(61, 214, 117, 40, true)) {
                        this.keyPressed(KEY_NUM5);
                        this.keyReleased(KEY_NUM5);
                        MainScreen.fadeActive = !MainScreen.fadeActive;
                        return;
                    }
                }
                if (phase == 48) {

                    if (hitArea(61, 50, 58, 134, true)) {
                        this.keyPressed(KEY_NUM4);
                        MainScreen.num4Held = true;
                        return;
                    }
                    if (hitArea(120, 50, 58, 134, true)) {
                        this.keyPressed(KEY_NUM6);
                        MainScreen.num6Held = true;
                        return;
                    }
                    if (hitArea(61, 186, 117, 62, true)) {
                        this.keyPressed(KEY_NUM5);
                        this.keyReleased(KEY_NUM5);
                        MainScreen.fadeActive = !MainScreen.fadeActive;
                        return;
                    }
                }
                if (phase == 49) {

                    if (hitArea(61, 186, 58, 23, true)) {
                        this.keyPressed(KEY_NUM4);
                        MainScreen.num4Held = true;
                        return;
                    }
                    if (hitArea(120, 186, 58, 23, true)) {
                        this.keyPressed(KEY_NUM6);
                        MainScreen.num6Held = true;
                        return;
                    }
                    if (hitArea(61, 214, 117, 34, true)) {
                        this.keyPressed(KEY_NUM5);
                        this.keyReleased(KEY_NUM5);
                        MainScreen.fadeActive = !MainScreen.fadeActive;
                        return;
                    }
                }

                // Phases 40, 59 and 62 share one layout: tab halves at y 26, a scroll strip at x
                // 2, a detail panel on the right, and a nine-row list.
                if (phase == 40 || phase == 59 || phase == 62) {
                    if (hitArea(2, 26, 117, 20, true)) {
                        this.keyPressed(KEY_NUM4);
                        MainScreen.num4Held = true;
                        return;
                    }
                    if (hitArea(120, 26, 119, 20, true)) {
                        this.keyPressed(KEY_NUM6);
                        MainScreen.num6Held = true;
                        return;
                    }

                    // The scroll strip leaves NUM2 or NUM8 held, unlike the strip in gameState 16,
                    // which releases within the same call.
                    if (hitArea(2, 56, 13, 100, true)) {
                        this.keyPressed(KEY_NUM2);
                        this.num2Held = true;
                        return;
                    } else if (hitArea(2, 157, 13, 100, true)) {
                        this.keyPressed(KEY_NUM8);
                        MainScreen.num8Held = true;
                        return;
                    }

                    // A tap on the right-hand panel confirms the current entry.
                    if (hitArea(137, 58, 102, 199, true)) {
                        this.keyPressed(KEY_NUM5);
                        this.keyReleased(KEY_NUM5);
                        return;
                    }

                    // Rows are 22 pixels tall from y 58. The absolute entry is cursorState[3] * 9
                    // + i, so on page 2 the fifth row (i = 4) is entry 22. A tap on the current
                    // entry confirms, and a tap past cursorState[4] entries is ignored. For
                    // example, entry 22 with 20 entries returns without any change.
                    for (int i = 0; i < 9; i++) {
                        if (hitArea(16, 58 + i * 22, 120, 22, true)) {
                            if (MainScreen.cursorState[1] == MainScreen.cursorState[3] * 9 + i) {
                                this.keyPressed(KEY_NUM5);
                                this.keyReleased(KEY_NUM5);
                                return;
                            }
                            if (MainScreen.cursorState[3] * 9 + i >= MainScreen.cursorState[4]) {
                                return;
                            }
                            // In phase 59 the cursor is not set to the tapped entry. It is placed
                            // one entry away, and a held key is pressed: for entry 0 the cursor
                            // goes to 1 with NUM2, for any other entry to entry - 1 with NUM8.
                            if (phase == 59) {
                                if (MainScreen.cursorState[3] * 9 + i == 0) {
                                    MainScreen.cursorState[1] = MainScreen.cursorState[3] * 9 + i + 1;
                                    this.keyPressed(KEY_NUM2);
                                    this.num2Held = true;
                                    return;
                                } else {
                                    MainScreen.cursorState[1] = MainScreen.cursorState[3] * 9 + i - 1;
                                    this.keyPressed(KEY_NUM8);
                                    MainScreen.num8Held = true;
                                    return;
                                }
                            }
                            // Other phases set the cursor directly and raise fadeActive. There is
                            // no return, so the loop goes on through the remaining rows.
                            MainScreen.cursorState[1] = MainScreen.cursorState[3] * 9 + i;
                            MainScreen.fadeActive = true;
                        }
                    }
                }
                // Phases 42 and 63 have two small buttons at y 194 that hold NUM4 or NUM6, and a
                // confirm bar below them.
                if (phase == 42 || phase == 63) {
                    if (hitArea(137, 194, 50, 23, true)) {
                        this.keyPressed(KEY_NUM4);
                        MainScreen.num4Held = true;
                        return;
                    }
                    if (hitArea(188, 194, 50, 23, true)) {
                        this.keyPressed(KEY_NUM6);
                        MainScreen.num6Held = true;
                        return;
                    }

                    if (hitArea(137, 222, 102, 35, true)) {
                        this.keyPressed(KEY_NUM5);
                        this.keyReleased(KEY_NUM5);
                        return;
                    }
                }
                // Same release tail as gameState 16: a pending NUM2 release returns first, and the
                // other held keys are released on a later call.
                if (this.num2Held) {
                    this.keyReleased(KEY_NUM2);
                    this.num2Held = false;
                    return;
                }
                if (num4Held) {
                    this.keyReleased(KEY_NUM4);
                    MainScreen.num4Held = false;
                }
                if (num6Held) {
                    this.keyReleased(KEY_NUM6);
                    MainScreen.num6Held = false;
                }
                if (num8Held) {
                    this.keyReleased(KEY_NUM8);
                    MainScreen.num8Held = false;
                }
                break;
            }
            case 17: {
                // In the selectedIndex 63 layout, two 10 by 18 buttons move right with
                // cursorState[2]. With cursorState[2] = 3 both have x 188; the NUM8 button covers
                // y 88 to 105 and the NUM2 button y 69 to 86. Any tap returns here, so none of the
                // row layout below is tested.
                if (selectedIndex == 63) {
                    if (hitArea(altButtonX + buttonSpacing * cursorState[2], altButtonY - 9, 10, 18, true)) {
                        this.keyPressed(KEY_NUM8);
                        this.keyReleased(KEY_NUM8);
                        return;
                    }
                    if (hitArea(hudX + buttonSpacing * cursorState[2], hudY - 10, 10, 18, true)) {
                        this.keyPressed(KEY_NUM2);
                        this.keyReleased(KEY_NUM2);
                    }
                    return;
                }
                // With touchReleased set, the two small boxes on the first row act as left and right
                // while row 0 is selected. Otherwise they select the row like the wide area below.
                if (MainScreen.touchReleased) {
                    if (hitArea(110, 61, 23, 16, true)) {
                        if (selectedIndex == 0) {
                            this.keyPressed(KEY_NUM4);
                            MainScreen.num4Held = true;
                            return;
                        }
                        selectedIndex = 1;
                        this.num2Held = true;
                        this.keyPressed(KEY_NUM2);

                        return;
                    } else if (hitArea(213, 61, 25, 16, true)) {
                        if (selectedIndex == 0) {
                            this.keyPressed(KEY_NUM6);
                            MainScreen.num6Held = true;
                            return;
                        }
                        selectedIndex = 1;
                        this.num2Held = true;
                        this.keyPressed(KEY_NUM2);

                        return;
                    }
                }
                // The rows below follow one rule. A row's box fires the key meant for it when
                // selectedIndex already equals a given value. Otherwise it writes that value plus
                // one into selectedIndex and presses NUM2, leaving it held. For example, the row
                // at y 80 confirms when selectedIndex is 1 and otherwise writes 2.
                if (hitArea(2, 61, 236, 16, true)) {
                    selectedIndex = 1;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                } else if (hitArea(2, 80, 236, 18, true)) {
                    if (selectedIndex == 1) {
                        this.keyPressed(KEY_NUM5);
                        this.keyReleased(KEY_NUM5);
                        return;
                    }
                    selectedIndex = 2;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                } else if (hitArea(2, 107, 236, 20, true)) {
                    if (selectedIndex == 2) {
                        this.keyPressed(KEY_NUM5);
                        this.keyReleased(KEY_NUM5);
                        return;
                    }
                    selectedIndex = 3;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                }
                // Rows from y 139 down have a left and a right box that send NUM4 or NUM6 when the
                // previous index is selected. A wide label box then covers the rest of the row.
                // The narrow boxes are tested first, so they win where the boxes overlap.
                if (hitArea(86, 139, 34, 31, true)) {
                    if (selectedIndex == 3) {
                        this.keyPressed(KEY_NUM4);
                        MainScreen.num4Held = true;
                        return;
                    }
                    selectedIndex = 4;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                } else if (hitArea(121, 139, 35, 31, true)) {
                    if (selectedIndex == 3) {
                        this.keyPressed(KEY_NUM6);
                        MainScreen.num6Held = true;
                        return;
                    }
                    selectedIndex = 4;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                } else if (hitArea(1, 136, 81, 34, true)) {
                    selectedIndex = 4;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                }
                if (hitArea(86, 171, 34, 19, true)) {
                    if (selectedIndex == 4) {
                        this.keyPressed(KEY_NUM4);
                        MainScreen.num4Held = true;
                        return;
                    }
                    selectedIndex = 5;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                } else if (hitArea(121, 171, 35, 19, true)) {
                    if (selectedIndex == 4) {
                        this.keyPressed(KEY_NUM6);
                        MainScreen.num6Held = true;
                        return;
                    }
                    selectedIndex = 5;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                } else if (hitArea(1, 171, 81, 19, true)) {
                    selectedIndex = 5;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                }
                if (hitArea(86, 191, 34, 27, true)) {
                    if (selectedIndex == 5) {
                        this.keyPressed(KEY_NUM4);
                        MainScreen.num4Held = true;
                        return;
                    }
                    selectedIndex = 6;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                } else if (hitArea(121, 191, 35, 27, true)) {
                    if (selectedIndex == 5) {
                        this.keyPressed(KEY_NUM6);
                        MainScreen.num6Held = true;
                        return;
                    }
                    selectedIndex = 6;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                } else if (hitArea(1, 191, 81, 27, true)) {
                    selectedIndex = 6;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                }
                // The right column repeats the rule for indices 7 to 9. Its wide box at x 160
                // contains both narrow boxes, so it is reached only when neither of them matched.
                if (hitArea(160, 139, 37, 31, true)) {
                    if (selectedIndex == 6) {
                        this.keyPressed(KEY_NUM4);
                        MainScreen.num4Held = true;
                        return;
                    }
                    selectedIndex = 7;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                } else if (hitArea(198, 139, 37, 31, true)) {
                    if (selectedIndex == 6) {
                        this.keyPressed(KEY_NUM6);
                        MainScreen.num6Held = true;
                        return;
                    }
                    selectedIndex = 7;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                } else if (hitArea(160, 136, 76, 34, true)) {
                    selectedIndex = 7;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                }
                if (hitArea(160, 171, 37, 19, true)) {
                    if (selectedIndex == 7) {
                        this.keyPressed(KEY_NUM4);
                        MainScreen.num4Held = true;
                        return;
                    }
                    selectedIndex = 8;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                } else if (hitArea(198, 171, 37, 19, true)) {
                    if (selectedIndex == 7) {
                        this.keyPressed(KEY_NUM6);
                        MainScreen.num6Held = true;
                        return;
                    }
                    selectedIndex = 8;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                } else if (hitArea(160, 171, 76, 19, true)) {
                    selectedIndex = 8;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);
                    return;
                }
                if (hitArea(160, 191, 37, 27, true)) {
                    if (selectedIndex == 8) {
                        this.keyPressed(KEY_NUM4);
                        MainScreen.num4Held = true;
                        return;
                    }
                    selectedIndex = 9;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                } else if (hitArea(198, 191, 37, 27, true)) {
                    if (selectedIndex == 8) {
                        this.keyPressed(KEY_NUM6);
                        MainScreen.num6Held = true;
                        return;
                    }
                    selectedIndex = 9;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                } else if (hitArea(160, 191, 76, 27, true)) {
                    selectedIndex = 9;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                }
                // The last row splits at x 121 for NUM4 and NUM6 when selectedIndex is 9. The
                // larger box around it, from y 225, selects index 10.
                if (hitArea(3, 237, 117, 18, true)) {
                    if (selectedIndex == 9) {
                        this.keyPressed(KEY_NUM4);
                        MainScreen.num4Held = true;
                        return;
                    }
                    selectedIndex = 10;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                } else if (hitArea(121, 237, 113, 18, true)) {
                    if (selectedIndex == 9) {
                        this.keyPressed(KEY_NUM6);
                        MainScreen.num6Held = true;
                        return;
                    }
                    selectedIndex = 10;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                } else if (hitArea(1, 225, 235, 36, true)) {
                    selectedIndex = 10;
                    this.num2Held = true;
                    this.keyPressed(KEY_NUM2);

                    return;
                }
                // This tail has no NUM8 release; apart from that it behaves like the tails of
                // gameState 16 and 18.
                if (this.num2Held) {
                    this.keyReleased(KEY_NUM2);
                    this.num2Held = false;
                    return;
                }
                if (MainScreen.num4Held) {
                    this.keyReleased(KEY_NUM4);
                    MainScreen.num4Held = false;
                }
                if (MainScreen.num6Held) {
                    this.keyReleased(KEY_NUM6);
                    MainScreen.num6Held = false;
                }
                break;
            }
            case 5: {
                // Any tap above y 298 confirms.
                if (hitArea(0, 0, 240, 298, true)) {
                    this.keyPressed(KEY_NUM5);
                    this.keyReleased(KEY_NUM5);
                    return;
                }
                break;
            }
            case 8: {
                // The bottom button confirms in every phase of gameState 8, before the phase
                // switch.
                if (hitArea(57, 266, 126, 41, true)) {
                    this.keyPressed(KEY_NUM5);
                    this.keyReleased(KEY_NUM5);
                    return;
                }
                switch (phase) {
                    case 0: {
                        // steerBot runs on every pass through phase 0, before any tap is tested.
                        steerBot();
                        // While the marker shows and no menu item is open (-1), a tap on the
                        // marker confirms. Any other tap hides the marker.
                        if (markerVisible && activeMenuItem == -1) {
                            if (hitArea(markerPos[0] - 5, markerPos[1] - 25, 20, 28, true)) {
                                this.keyPressed(KEY_NUM5);
                                this.keyReleased(KEY_NUM5);
                                return;
                            }
                            markerVisible = false;
                        }
                        if (arrowVisible && activeMenuItem == -1) {
                            if (hitArea(arrowPos[0] - 5, arrowPos[1] - 25, 20, 28, true)) {
                                this.keyPressed(KEY_NUM5);
                                this.keyReleased(KEY_NUM5);
                                return;
                            }
                            arrowVisible = false;
                        }

                        // The panel has a 37-pixel icon at panelRect[0..1] and a 197 by 18 bar at
                        // panelRect[2..3]. A tap on either one confirms, and a tap anywhere else
                        // closes the panel.
                        if (panelActive && activeMenuItem == -1) {
                            if (hitArea(panelRect[0], panelRect[1], 37, 37, true)) {
                                this.keyPressed(KEY_NUM5);
                                this.keyReleased(KEY_NUM5);
                                return;
                            }
                            if (hitArea(panelRect[2], panelRect[3], 197, 18, true)) {
                                this.keyPressed(KEY_NUM5);
                                this.keyReleased(KEY_NUM5);
                                return;
                            }
                            panelActive = false;
                        }
                        // A tap in the play area becomes the path target. hitArea is tested with
                        // false first, and the same area is tested again with true only after the
                        // path work.
                        if (hitArea(0, 24, 240, 236, false)) {
                            this.botTarget[0] = this.touchX;
                            // The target point sits 13 pixels below touchY.
                            this.botTarget[1] = this.touchY + 13;
                            try {
                                this.computePath();
                            } catch (Exception exception) {
                                this.botStuck = true;
                                for (int j = 0; j < 4; j++) {
                                    this.keyReleased(steerKeys[j]);
                                }
                            }
                            hitArea(0, 24, 240, 236, true);
                        }
                        break;
                    }
                    case 8: {
                        // Phases 8, 13 and 17 each confirm on a tap anywhere in one large box.
                        if (hitArea(3, 40, 232, 230, true)) {
                            this.keyPressed(KEY_NUM5);
                            this.keyReleased(KEY_NUM5);
                            return;
                        }
                        break;
                    }
                    case 13:
                    case 17: {
                        if (hitArea(4, 27, 235, 220, true)) {
                            this.keyPressed(KEY_NUM5);
                            this.keyReleased(KEY_NUM5);
                            return;
                        }
                        break;
                    }
                    case 32: {
                        // One-tap lists for phases 32, 22 and 73, at x 66, 60 and 50 with widths
                        // 108, 119 and 150. They use the same centring formula as the other lists.
                        for (int i = 0; i < menuState[1]; i++) {
                            if (hitArea(66, 36 + (298 - (36 + menuState[1] * 19)) / 2 + i * 19, 108, 19, true)) {
                                menuState[0] = i;
                                if (menuState[0] == i) {
                                    this.keyPressed(KEY_NUM5);
                                    this.keyReleased(KEY_NUM5);
                                    return;
                                }
                            }
                        }
                        break;
                    }
                    case 22: {
                        for (int i = 0; i < menuState[1]; i++) {
                            if (hitArea(60, 36 + (298 - (36 + menuState[1] * 19)) / 2 + i * 19, 119, 19, true)) {
                                menuState[0] = i;
                                if (menuState[0] == i) {
                                    this.keyPressed(KEY_NUM5);
                                    this.keyReleased(KEY_NUM5);
                                    return;
                                }
                            }
                        }
                        break;
                    }
                    case 73: {
                        for (int i = 0; i < menuState[1]; i++) {
                            if (hitArea(50, 36 + (298 - (36 + menuState[1] * 19)) / 2 + i * 19, 150, 19, true)) {
                                menuState[0] = i;
                                if (menuState[0] == i) {
                                    this.keyPressed(KEY_NUM5);
                                    this.keyReleased(KEY_NUM5);
                                    return;
                                }
                            }
                        }
                        break;
                    }
                    case 67: {
                        // Six rows 15 pixels tall from y 173, tested only while selectedIndex is
                        // non-negative. The check after the write always holds, so a tap stores
                        // the row and sends -6 at once.
                        if (selectedIndex >= 0) {
                            for (int i = 0; i < 6; i++) {
                                if (hitArea(1, 173 + i * 15, 238, 14, true)) {
                                    this.selectedIndex = i;
                                    if (this.selectedIndex == i) {
                                        this.keyPressed(-6);
                                        this.keyReleased(-6);
                                        return;
                                    }
                                    this.selectedIndex = i;
                                    return;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 3:
                    case 4: {
                        // Four actions, each with a bar and an icon box. When an action is
                        // highlighted, a tap on its bar or icon confirms it and stores its index
                        // in selectedOption. Otherwise a tap on its icon sends a direction key:
                        // icon 0 NUM2, icon 1 NUM4, icon 2 NUM6, icon 3 NUM8. For example, with
                        // actionIndex 2, a tap at (30, 200) sends NUM4.
                        if (actionIndex == 0) {
                            if (hitArea(51, 172, 148, 16, true)
                                    || hitArea(51, 159, 34, 29, true)) {
                                this.keyPressed(KEY_NUM5);
                                this.keyReleased(KEY_NUM5);
                                this.selectedOption = 0;
                                return;
                            }
                        }
                        if (hitArea(51, 159, 34, 29, true)) {
                            this.keyPressed(KEY_NUM2);
                            this.keyReleased(KEY_NUM2);
                            return;
                        }
                        if (actionIndex == 1) {
                            if (hitArea(22, 202, 143, 22, true)
                                    || hitArea(22, 189, 29, 35, true)) {
                                System.out.println("in " + " selected action 1 ");
                                this.keyPressed(KEY_NUM5);
                                this.keyReleased(KEY_NUM5);
                                this.selectedOption = 1;
                                return;
                            }
                        }
                        if (hitArea(22, 189, 29, 35, true)) {
                            this.keyPressed(KEY_NUM4);
                            this.keyReleased(KEY_NUM4);
                            return;
                        }
                        if (actionIndex == 2) {
                            if (hitArea(86, 201, 143, 23, true)
                                    || hitArea(86, 188, 29, 36, true)) {
                                this.keyPressed(KEY_NUM5);
                                this.keyReleased(KEY_NUM5);
                                this.selectedOption = 2;
                                return;
                            }
                        }

                        if (hitArea(86, 188, 29, 36, true)) {
                            this.keyPressed(KEY_NUM6);
                            this.keyReleased(KEY_NUM6);
                            return;
                        }
                        if (actionIndex == 3) {
                            if (hitArea(51, 238, 149, 14, true)
                                    || hitArea(51, 225, 35, 27, true)) {
                                this.keyPressed(KEY_NUM5);
                                this.keyReleased(KEY_NUM5);
                                this.selectedOption = 3;
                                return;
                            }
                        }
                        if (hitArea(51, 225, 35, 27, true)) {
                            this.keyPressed(KEY_NUM8);
                            this.keyReleased(KEY_NUM8);
                            return;
                        }
                        break;
                    }
                    case 16: {
                        int dx = 0;
                        int dy = 0;
                        // Actions 0 and 3 shift the stacked entries 31 pixels right and 31 up or
                        // 30 down. With selectedOption 0 and three entries, entry 2 starts at x
                        // 87, y 157.
                        if (selectedOption == 0) {
                            dx = 31;
                            dy = -31;
                        }
                        if (selectedOption == 3) {
                            dx = 31;
                            dy = 30;
                        }
                        // Entries stack upward from y 188 + dy, each 18 pixels apart. With 3
                        // entries and no offset, entry 0 starts at 152 and entry 2 at 188. The
                        // counter is a byte, so it stays correct only while actionCount is at most
                        // 128.
                        for (byte i = (byte) (actionCount - 1); i >= 0; i--) {
                            // The check after writing actionIndex always holds, so one tap selects
                            // and confirms. The loop runs from the last entry to the first, so the
                            // later entry wins where boxes overlap.
                            if (hitArea(56 + dx, 201 - (actionCount - 1) * 18 + i * 18 + dy - 13, 115, 17, true)) {
                                actionIndex = i;
                                if (actionIndex == i) {
                                    this.keyPressed(KEY_NUM5);
                                    this.keyReleased(KEY_NUM5);
                                    return;
                                }
                            }
                        }
                        break;
                    }
                }
                // gameState 8 releases only NUM2 here. Keys held in its phases are released by the
                // press-and-release pairs themselves.
                if (num2Held) {
                    this.keyReleased(KEY_NUM2);
                    this.num2Held = false;
                    return;
                }
                break;
            }
            case 19: {
                // One-tap list at x 50, width 150, using the same centring formula as the other
                // lists.
                for (int i = 0; i < menuState[1]; i++) {
                    if (hitArea(50, 36 + (298 - (36 + menuState[1] * 19)) / 2 + i * 19, 150, 19, true)) {
                        menuState[0] = i;
                        if (menuState[0] == i) {
                            this.keyPressed(KEY_NUM5);
                            this.keyReleased(KEY_NUM5);
                            return;
                        }
                    }
                }
                break;
            }
        }
        // Runs only when a branch ended with break. It tests almost the whole screen with true,
        // after every specific area in that branch has failed.
        hitArea(1, 1, 239, 298, true);
    }
}
