/*
 * Draws the changing content of one layout item on a 240-pixel-wide canvas. drawEntry first reads
 * a layout id from the action of menu actor 7, 13 or 14, depending on the game state and on
 * cursorState[0]. It then branches on layout id, game state, phase and item id, and either draws
 * directly or picks a string id, a literal text or an icon frame. At the end a string id is turned
 * into text through GloftMMN.getString, text goes to textRenderer with the chosen anchor and font,
 * and an icon frame goes to overlays[1]. Several branches also write back into cursorState, step
 * actor animations or call reloadHero, so drawing has side effects on the shared static state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas.
 */
public final class MainScreen extends Canvas implements Runnable, PlayerListener {
    static byte[][] levelBytes;
    /**
     * Prices indexed as [hero.shortBuffer[0]][path cursorState[2]][selection cursorState[1]] and
     * passed to Board.formatValue for the price item of the shop list.
     */
    static byte[][][] itemPrices;
    /**
     * Element 0 is a rotating cursor and elements 1 onward are action ids; the animated hero in
     * game state 17 plays them in turn as each action finishes.
     */
    static byte[] idleActions;
    static int[] rangeTable = {0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};
    static short[] shortBuffer;
    /**
     * Top-level screen selector; drawEntry branches on the values 7, 8, 15, 16, 17 and 18.
     */
    static int gameState;
    /**
     * In game state 15 it is the group under the cursor; in game state 17 the value 63 marks name
     * entry, and 0, 1 and 2 pick other sub-pages.
     */
    static int selectedIndex;
    static boolean cameraMoving;
    static boolean mapMoving;
    static byte pendingKey = -1;
    static boolean dirty = false;
    static Actor[] actorSprites;
    static Sprite[][] spriteGrid;
    static Hero[] actors;
    /**
     * overlays[0] holds the group tile frames, overlays[1] the icon frames drawn for iconFrame and
     * markers, and overlays[5] the status frames.
     */
    static Sprite[] overlays;
    /**
     * Menu actors; the actions of entries 7, 13 and 14 give the layout id, while 2, 5, 10 and 17
     * are drawn as cursor, button, backdrop and frame pieces.
     */
    static Actor[] actorSprites2;
    /**
     * Sub-state inside a game state; in game states 16 and 18 it selects which group of items
     * drawEntry fills in.
     */
    static byte phase;
    static byte lastAction;
    static int cameraTargetY = -1;
    /**
     * Index into Hero.heroGroup; the group holding this hero gets a blinking marker in game state
     * 15.
     */
    static int selectedHero = 0;
    /**
     * Drives the blink of the selected group tile, which uses animTick % 12: six ticks on frame 0,
     * then six on frame 1.
     */
    static int animTick;
    /**
     * Shared renderer for every text item; drawText takes the anchor and a font number of 0 or 1.
     */
    static Sprite textRenderer;
    /**
     * Drawn at the top-left corner for item 2 of layout 47, whatever the item position.
     */
    static Image backgroundImage;
    static int[] menuState = new int[6];
    /**
     * In phase 26 of game state 16 it maps item positions to string offsets, piece ids and
     * hero.shortBuffer indices.
     */
    static int[] indexBuffer = null;
    /**
     * Eight 24-bit RGB values for Graphics.setColor; hero.shortBuffer[12] picks one for the colour
     * swatch, so that value must be 0 to 7.
     */
    static int[] palette = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
    static int gameMode;
    static boolean hasCheckpoint;
    /**
     * Holds the list values shown as numbered rows in phases 59 and 60; entry i of the list is
     * read as effectBuffer[i - 1].
     */
    static int[] effectBuffer = new int[32];
    /**
     * Inclusive upper bound on the row index drawn for layout 2, so bufferCount + 1 rows exist,
     * counting row 0.
     */
    static int bufferCount;
    static int[] messageCodes = new int[64];
    static int[] flagWords = new int[2];
    /**
     * Preformatted text shown as-is by several summary items in game states 16, 17 and 18.
     */
    static String statusText;
    static byte difficulty = 2;
    static boolean audioReady;
    /**
     * When set in phase 27, the string and button for item 4 and item 3 of the soft key bar are
     * hidden.
     */
    static boolean busy;
    static byte[] frameBuffer = null;
    static int buttonSpacing = 6;
    /**
     * Item-level blink for the selected hero's group: frameTick % 12 below 8 shows the marker for
     * eight of every twelve ticks.
     */
    static long frameTick = 0L;
    static boolean fadeActive = false;
    static boolean[][] blocked;
    /**
     * Shared menu cursor. Index 0 is the row being drawn, or -1; 1 is the selection, 2 the path, 3
     * the page of nine rows, 4 a row count, 5 the reload trigger, 6 and 7 the highlighted row
     * position, and 10, 16 and 19 colour or price values.
     */
    static int[] cursorState;
    /**
     * Four bytes per block: top frame, top palette, base frame, base palette, read at
     * Board.blockIndex * 4 + 0 to 3 and masked to 0..255.
     */
    static byte[] cellBytes;

    /**
     * Draws the dynamic content of one layout item at (x, y): a string, an icon
     * or a custom graphic, depending on the current layout and game state.
     * A value of 255 in hAlign or vAlign selects the text anchor.
     */
    static void drawEntry(Graphics g, int itemId, int hAlign, int vAlign, int x, int y) {
        // Negative iconFrame and stringId and a null text mean that nothing is drawn at the end;
        // each branch sets at most what it needs.
        int iconFrame = -1;
        int stringId = -1;
        String text = null;
        int layoutId;
        // In game state 18, menu rows set cursorState[0] to their row number while they draw, so a
        // drawEntry call made during that time reads its layout from actor 14. The frame layouts,
        // drawn with -1, use actor 13.
        if (gameState == 18) {
            if (cursorState[0] == -1) {
                layoutId = actorSprites2[13].action;
            } else {
                layoutId = actorSprites2[14].action;
            }
        } else {
            layoutId = actorSprites2[7].action;
        }
        // Font 0 is the default; branches that need the other font set 1 before choosing a string
        // or text.
        int font = 0;
        int anchor;
        // If both flags are 255, hAlign wins.
        if (hAlign == 255) {
            anchor = Graphics.TOP | Graphics.HCENTER;
        } else if (vAlign == 255) {
            anchor = Graphics.TOP | Graphics.RIGHT;
        } else {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        // Resets the clip to the whole 240 x 298 area, so a clip left by earlier drawing cannot
        // cut the item off.
        g.setClip(0, 0, 240, 298);
        // Layout 24 matches no branch, leaves all three outputs empty and draws nothing.
        if (layoutId != 24) {
            // Layout 25 is the soft key bar; items 1 to 4 are its slots. Anchors are swapped left
            // for right to match the mirrored x.
            if (layoutId == 25) {
                Actor button = actorSprites2[5];
                if (hAlign == 255) {
                    anchor = Graphics.TOP | Graphics.HCENTER;
                } else if (vAlign == 255) {
                    anchor = Graphics.TOP | Graphics.LEFT;
                } else {
                    anchor = Graphics.TOP | Graphics.RIGHT;
                }
                // soft key bar is mirrored horizontally
                x = 240 - x;
                // 1 only during name entry, which is game state 17 with selectedIndex 63; several
                // soft key items change their label then.
                int enteringName = gameState == 17 && selectedIndex == 63 ? 1 : 0;
                // noAction is 1 when lastAction is 0, phase is 0 or lastAction is 21, and 0
                // otherwise.
                int noAction = lastAction != 0 && phase != 0 && lastAction != 21 ? 0 : 1;
                // In phase 25 the soft key bar shows none of its items.
                if (phase != 25) {
                    switch (itemId) {
                        // Slot 1 shows string 908 during name entry, otherwise string 0 only in
                        // game states 15 and 16 outside phase 77, and nothing elsewhere.
                        case 1:
                            if (enteringName != 0) {
                                stringId = 908;
                                break;
                            }
                            if (gameState != 16 && gameState != 15 || phase == 77) {
                                break;
                            }
                            stringId = 0;
                            break;
                        // Slot 2 outside states 15 and 16 and outside name entry draws backdrop
                        // action 3 and then a button or a label. This happens unless the state is
                        // 17 or the phase is 67, in which case it draws nothing. In the other
                        // cases frame 31 is drawn unless the phase is 77.
                        case 2:
                            if (gameState != 16 && enteringName == 0 && gameState != 15) {
                                if (gameState != 17 && phase != 67) {
                                    actorSprites2[10].setAction(3);
                                    // Actor positions are fixed point with 8 fraction bits, so
                                    // pixel 10 becomes 2560.
                                    actorSprites2[10].x = x << 8;
                                    actorSprites2[10].y = y << 8;
                                    actorSprites2[10].draw(g);
                                    // Game state 18 and phases 3, 4, 16 and 34 get the text label
                                    // with frame 31 instead of the plain button.
                                    if (gameState != 18 && phase != 3 && phase != 4 && phase != 34 && phase != 16) {
                                        button.action = -1;
                                        button.setAction(0);
                                        button.x = x << 8;
                                        button.y = y << 8;
                                        button.draw(g);
                                        break;
                                    }
                                    // The label ends 2 px short of the 240-px right edge and its
                                    // bottom sits 8 px above y.
                                    textRenderer.drawText(g, GloftMMN.getString(0), 238, y - 8,
                                            Graphics.BOTTOM | Graphics.RIGHT, 0);
                                    button.sprite.drawEntry(g, 31, 0, x, y, 0, 0, 0);
                                }
                                break;
                            }
                            if (phase != 77) {
                                button.sprite.drawEntry(g, 31, 0, x, y, 0, 0, 0);
                            }
                            break;
                        case 3:
                            // Slot 3 skips frame 31 in state 8 when the phase is not 67 and
                            // noAction is 0. In state 16, outside phase 77, it draws only in phase
                            // 27 when not busy, progress[31] is 0, and hero 14 is unlocked and
                            // undiscovered or hero 7 or 28 is unlocked. Every other state draws
                            // it.
                            if (phase != 67 && noAction != 1 && gameState == 8 || (phase != 27 || busy || Board.progress[31] != 0
                                    || (Hero.unlockedHeroes[14] != 1 || Hero.discoveredCharacters[14]) && Hero.unlockedHeroes[7] != 1 && Hero.unlockedHeroes[28] != 1) && phase != 77
                                    && gameState == 16) {
                                break;
                            }
                            button.sprite.drawEntry(g, 31, 0, x, y, 0, 0, 0);
                            break;
                        // Slot 4 picks its string by the first matching case: state 15, name
                        // entry, state 17, phase 27, phase 77, phase 67, and last a fallback to
                        // 796.
                        case 4:
                            if (gameState == 15) {
                                stringId = 401;
                                break;
                            }
                            if (gameState == 17 && selectedIndex == 63) {
                                stringId = 849;
                                break;
                            }
                            if (gameState == 17) {
                                stringId = 848;
                                break;
                            }
                            // In phase 27 with progress[31] at 0, string 874 appears only when one
                            // of heroes 14, 7 or 28 is unlocked and the game is not busy;
                            // otherwise the slot stays empty.
                            if (phase == 27 && Board.progress[31] == 0) {
                                if (Hero.unlockedHeroes[14] != 1 && Hero.unlockedHeroes[7] != 1 && Hero.unlockedHeroes[28] != 1 || busy) {
                                    break;
                                }
                                stringId = 874;
                                break;
                            }
                            if (phase == 77) {
                                stringId = 849;
                                break;
                            }
                            if (phase == 67) {
                                stringId = 849;
                                break;
                            }
                            // Reached only when no earlier case matched; string 796 needs a state
                            // other than 16 and noAction of 1.
                            if (gameState != 16 && noAction != 0) {
                                stringId = 796;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else if (layoutId == 27 && itemId == 1) {
                iconFrame = 39;
            } else if (layoutId == 29 && itemId == 2) {
                iconFrame = 40;
            } else if (layoutId == 26 && itemId == 2) {
                // Masking with 0xff keeps the portrait frame in 0..255.
                iconFrame = Hero.portraitFrame & 0xff;
            } else if (layoutId == 47) {
                switch (itemId) {
                    case 2:
                        // Drawn at 0,0, so the background ignores the item position.
                        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        {
                            Actor heroSprite;
                            // The hero preview is skipped in game state 7, in boss fight mode, and
                            // while the hero sprite has no parts or no first part.
                            if (gameState != 7 && !Board.bossFightMode && (heroSprite = actorSprites[0]).sprite.parts != null
                                    && heroSprite.sprite.parts[0] != null) {
                                actorSprites2[17].sprite.drawEntry(g, 86, 0, x, y, 0, 0, 0);
                                heroSprite.setAction(0);
                                heroSprite.x = x << 8;
                                heroSprite.y = y << 8;
                                heroSprite.sprite.frame = actors[0].attributes[15];
                                heroSprite.draw(g);
                            }
                            break;
                        }
                    case 4:
                        if (Hero.message != null) {
                            // With bit 0x100 of EVENT_FLAGS set in game mode 0, string 913
                            // replaces the pending message.
                            if ((Hero.EVENT_FLAGS & 0x100) == 256 && gameMode == 0) {
                                text = Hero.wrapText(GloftMMN.getString(913), 215);
                            } else {
                                text = Hero.wrapText(Hero.message, 215);
                            }
                            // The message ignores the item x and is centred at 120, the middle of
                            // the 240-pixel clip, wrapped at 215.
                            anchor = Graphics.TOP | Graphics.HCENTER;
                            x = 120;
                        }
                        break;
                    default:
                        break;
                }
            } else if (layoutId == 48) {
                if (itemId == 5) {
                    font = 1;
                    text = Hero.wrapText(GloftMMN.getString(820), 229);
                }
            } else if (layoutId == 49) {
                // Item 0 is heading 821; item n maps to 822 + n - 1 when actors[0].shortBuffer[0]
                // is 0, otherwise to 925 + n - 1, so item 3 gives 824 or 927.
                if (itemId > 0) {
                    if (actors[0].shortBuffer[0] == 0) {
                        stringId = 822 + (itemId - 1);
                    } else {
                        stringId = 925 + (itemId - 1);
                    }
                } else {
                    stringId = 821;
                }
            } else if (layoutId == 50) {
                if (itemId == 1) {
                    // The player sprite is raised 21 pixels above the item position.
                    drawPlayerSprite(g, x, y - 21);
                }
            } else if (layoutId == 51) {
                if (itemId == 2) {
                    text = Hero.wrapText(GloftMMN.getString(828), 229);
                }
            } else {
                // Any other layout is filled according to the game state, and within that by
                // phase.
                switch (gameState) {
                    case 15:
                        font = 0;
                        switch (itemId) {
                            // In state 15, item 1 is the title, item 2 the status icon, item 10 is
                            // empty, and items 3 and up are group tiles for group itemId - 3.
                            case 1:
                                stringId = 862;
                                break;
                            case 2:
                                {
                                    // The checks run in order empty, full, partial, giving frames
                                    // 0, 3 and 2; if none matches the frame stays 1.
                                    int statusFrame = 1;
                                    if (Board.isStatusEmpty()) {
                                        statusFrame = 0;
                                    } else if (Board.isStatusFull()) {
                                        statusFrame = 3;
                                    } else if (Board.isStatusPartial()) {
                                        statusFrame = 2;
                                    }
                                    overlays[5].drawEntry(g, statusFrame, 0, x, y, 0, 0, 0);
                                    break;
                                }
                            case 10:
                                break;
                            default:
                                {
                                    int groupFrame = 22;
                                    int blinkFrame = 0;
                                    int availableCount = 0;
                                    // Counts heroes 0 to 38 in this tile's group that are unlocked
                                    // and flagged; a count of 0 greys the tile out.
                                    for (int heroId = 0; heroId < 39; heroId++) {
                                        if (Hero.heroGroup[heroId] == itemId - 3 && Hero.unlockedHeroes[heroId] == 1 && Hero.heroFlags[heroId] == 1) {
                                            availableCount++;
                                        }
                                    }
                                    // Frame priority: the group under the cursor is 23, the chosen
                                    // group 24 with a blink, a group with no available hero 96
                                    // from overlays[1], and any other group 22.
                                    if (selectedIndex == itemId - 3) {
                                        groupFrame = 23;
                                    } else if (Hero.selectedGroup == itemId - 3) {
                                        blinkFrame = animTick % 12 < 6 ? 0 : 1;
                                        groupFrame = 24;
                                    } else if (availableCount == 0) {
                                        groupFrame = 96;
                                    }
                                    if (groupFrame == 96) {
                                        overlays[1].drawEntry(g, 96, 0, x, y, 0, 0, 0);
                                    } else {
                                        overlays[0].drawEntry(g, groupFrame, blinkFrame, x, y, 0, 0, 0);
                                    }
                                    if (groupFrame == 24) {
                                        overlays[1].drawEntry(g, 88, blinkFrame, x, y, 0, 0, 0);
                                    }
                                    if (groupFrame == 23) {
                                        int[] bounds = {0, 0, 0, 0};
                                        // Positions are passed shifted, so bounds come back in the
                                        // same fixed-point units as actor x and y; the marker goes
                                        // to the horizontal middle of the top edge.
                                        overlays[0].getFrameBounds(bounds, groupFrame, 0, x << 8, y << 8, 0, 0, 0);
                                        Actor marker;
                                        (marker = actorSprites2[2]).x = (bounds[0] + bounds[2]) / 2;
                                        marker.y = bounds[1];
                                        marker.draw(g);
                                        // The marker advances once per draw; once action 2 has
                                        // finished it is switched to action 3.
                                        marker.update();
                                        if (marker.action == 2 && marker.isDone()) {
                                            marker.setAction(3);
                                        }
                                    }
                                    if (itemId - 3 == Hero.heroGroup[selectedHero] && frameTick % 12L < 8L) {
                                        overlays[0].drawEntry(g, 26, 0, x, y, 0, 0, 0);
                                    }
                                    // Frame 25 marks group 2 once progress[0] reaches 30, and
                                    // group 0 before that; with progress[0] at 12 it lands on item
                                    // 3.
                                    if (Board.progress[0] >= 30 && itemId - 3 == 2
                                            || Board.progress[0] < 30 && itemId - 3 == 0) {
                                        overlays[0].drawEntry(g, 25, 0, x, y, 0, 0, 0);
                                    }
                                    // When progress[25] is not -1, frame 94 marks the group of the
                                    // hero whose id is in progress[24].
                                    if (Board.progress[25] != -1) {
                                        byte heroId = Board.progress[24];
                                        if (itemId - 3 == Hero.heroGroup[heroId]) {
                                            overlays[1].drawEntry(g, 94, 0, x, y, 0, 0, 0);
                                        }
                                    }
                                    break;
                                }
                        }
                        break;
                    case 16:
                        {
                            // Game state 16 uses only phases 24 to 27 here; any other phase leaves
                            // the item empty.
                            Hero hero = actors[0];
                            switch (phase) {
                                case 24:
                                    if (layoutId == 13) {
                                        switch (itemId) {
                                            case 12:
                                                stringId = 859;
                                                break;
                                            case 13:
                                                font = 1;
                                                // The text joins string 860 with the string whose id
                                                // is stored in actors[4].shortBuffer[1].
                                                text = GloftMMN.getString(860) + " " + GloftMMN.getString(actors[4].shortBuffer[1]);
                                                break;
                                            case 14:
                                                {
                                                    font = 1;
                                                    Hero.wrapText(Hero.message, 240 - x * 2);
                                                    anchor = Graphics.TOP | Graphics.HCENTER;
                                                    // The message is centred at 112 and wrapped at 212,
                                                    // whatever the item x.
                                                    x = 112;
                                                    text = Hero.wrapText(Hero.message, 212);
                                                    break;
                                                }
                                            case 15:
                                                {
                                                    Image heroImage = Hero.portraits[3];
                                                    // Half the image size is subtracted so the portrait
                                                    // is centred on the item; a 40 x 30 image at (100,
                                                    // 50) is drawn from (80, 35).
                                                    g.drawImage(heroImage, x - heroImage.getWidth() / 2,
                                                            y - heroImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 25:
                                    if (layoutId == 15) {
                                        // cursorState[0] is a 0-based candidate index here;
                                        // candidate 0 is actors[1] and uses portraits[0].
                                        Hero target = actors[1 + cursorState[0]];
                                        font = 1;
                                        switch (itemId) {
                                            case 14:
                                                font = 0;
                                                stringId = 856;
                                                break;
                                            case 15:
                                                stringId = target.shortBuffer[1];
                                                break;
                                            case 16:
                                                // String 857 needs cursorState[2], [3] and [4] to
                                                // add up to 3, for example all three at 1; any other
                                                // sum gives 858.
                                                if (cursorState[2] + cursorState[3] + cursorState[4] == 3) {
                                                    stringId = 857;
                                                    break;
                                                }
                                                stringId = 858;
                                                break;
                                            case 17:
                                                {
                                                    Image heroImage = Hero.portraits[cursorState[0]];
                                                    g.drawImage(heroImage, x - heroImage.getWidth() / 2,
                                                            y - heroImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                                                    break;
                                                }
                                            case 18:
                                                // Candidate 2 reads string 810; the wrap width 240 -
                                                // 2x leaves equal margins, so x = 20 wraps at 200.
                                                text = Hero.wrapText(GloftMMN.getString(806 + cursorState[0] * 2), 240 - x * 2);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 26:
                                    {
                                        // Items come in blocks of four: 20–23 names, 24–27 pieces,
                                        // 33–36 values. Each block is shifted by cursorState[0],
                                        // so item 22 with cursorState[0] of 1 reads
                                        // indexBuffer[3].
                                        int dataIdx = itemId + cursorState[0];
                                        if (itemId >= 20 && itemId <= 23) {
                                            dataIdx -= 20;
                                            stringId = 180 + indexBuffer[dataIdx];
                                            break;
                                        }
                                        if (itemId >= 24 && itemId <= 27) {
                                            dataIdx -= 24;
                                            Board.drawPiece(g, indexBuffer[dataIdx], x, y, 5);
                                            break;
                                        }
                                        if (itemId >= 33 && itemId <= 36) {
                                            dataIdx -= 33;
                                            font = 1;
                                            // The value is the hero's shortBuffer entry at the
                                            // index stored in indexBuffer.
                                            text = Integer.toString(hero.shortBuffer[indexBuffer[dataIdx]]);
                                            break;
                                        }
                                        switch (itemId) {
                                            case 19:
                                                text = statusText;
                                                break;
                                            case 28:
                                                // The icon frame is offset by the hero's
                                                // shortBuffer[0]; a value of 2 gives frame 86.
                                                iconFrame = 84 + hero.shortBuffer[0];
                                                break;
                                            case 29:
                                                iconFrame = 79;
                                                break;
                                            case 30:
                                                iconFrame = 92;
                                                break;
                                            case 31:
                                                iconFrame = 62;
                                                break;
                                            case 32:
                                                iconFrame = 95;
                                                break;
                                            case 37:
                                                font = 1;
                                                text = Board.formatValue(hero.shortBuffer[35]);
                                                break;
                                            case 38:
                                                stringId = 886;
                                                break;
                                            case 39:
                                                text = Integer.toString(hero.shortBuffer[36]);
                                                break;
                                            case 40:
                                                text = Integer.toString(hero.shortBuffer[37]);
                                                break;
                                            case 41:
                                                text = Integer.toString(hero.shortBuffer[38]);
                                                break;
                                            case 42:
                                                actorSprites[0].sprite.frame = hero.attributes[15];
                                                actorSprites[0].sprite.drawEntry(g, 0, 0, x, y, 0, 0, 0);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                case 27:
                                    {
                                        // Layout 20 is the header of phase 27; every other layout
                                        // shows the hero picked through
                                        // Hero.heroIndex[cursorState[0]].
                                        if (layoutId == 20) {
                                            font = 1;
                                            switch (itemId) {
                                                case 8:
                                                    font = 0;
                                                    stringId = 802;
                                                    break;
                                                case 9:
                                                    stringId = 873;
                                                    break;
                                                case 10:
                                                    stringId = 803;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        Hero target = actors[Hero.heroIndex[cursorState[0]]];
                                        switch (itemId) {
                                            case 3:
                                                iconFrame = 84 + target.shortBuffer[0];
                                                break;
                                            case 4:
                                                // Only layout 21 switches the name to font 1.
                                                if (layoutId == 21) {
                                                    font = 1;
                                                }
                                                stringId = target.shortBuffer[1];
                                                break;
                                            case 5:
                                                Hero.drawCard(g, target, x, y);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        }
                    case 17:
                        {
                            Hero hero = actors[0];
                            // gridRow works out to exactly hero.shortBuffer[0]: a value of 2 gives
                            // cardWidth 11 and gridRow (11 - 7) / 2 = 2.
                            int cardWidth = 7 + hero.shortBuffer[0] * 2;
                            int gridRow = (cardWidth - 7) / 2;
                            // Layout 33 is the summary page of game state 17 with labels, counters
                            // and colour swatches.
                            if (layoutId == 33) {
                                switch (itemId) {
                                    case 25:
                                        stringId = 814;
                                        break;
                                    case 27:
                                        stringId = 180;
                                        break;
                                    case 29:
                                        stringId = 181;
                                        break;
                                    case 30:
                                        iconFrame = 84 + hero.shortBuffer[0];
                                        break;
                                    case 31:
                                        text = statusText;
                                        break;
                                    case 33:
                                        stringId = 884;
                                        break;
                                    case 35:
                                        // Stored counters are shown shifted: shortBuffer[4] and
                                        // [6] plus 1, shortBuffer[8] plus 2, so a stored 0 reads
                                        // as 1 or 2.
                                        text = new StringBuffer().append("").append(hero.shortBuffer[4] + 1).toString();
                                        break;
                                    case 36:
                                        text = new StringBuffer().append("").append(hero.shortBuffer[6] + 1).toString();
                                        break;
                                    case 37:
                                        text = new StringBuffer().append("").append(hero.shortBuffer[8] + 2).toString();
                                        break;
                                    case 38:
                                        // Each swatch is a 23 x 12 box. Column 5 shade 2 is
                                        // indexed by shortBuffer[5]; columns 2 and 4 shade 5 by
                                        // shortBuffer[7] and [9].
                                        g.setColor(spriteGrid[gridRow][5].colors[hero.shortBuffer[5]][2]);
                                        g.fillRect(x, y, 23, 12);
                                        break;
                                    case 39:
                                        g.setColor(spriteGrid[gridRow][2].colors[hero.shortBuffer[7]][5]);
                                        g.fillRect(x, y, 23, 12);
                                        break;
                                    case 40:
                                        g.setColor(spriteGrid[gridRow][4].colors[hero.shortBuffer[9]][5]);
                                        g.fillRect(x, y, 23, 12);
                                        break;
                                    case 42:
                                        stringId = 192;
                                        break;
                                    case 43:
                                        g.setColor(palette[hero.shortBuffer[12]]);
                                        g.fillRect(x, y, 23, 12);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Layout 34 item 1 and layout 41 item 2 show the animated hero.
                            if (layoutId == 34 && itemId == 1 || layoutId == 41 && itemId == 2) {
                                // With selectedIndex 63 the hero is not drawn or animated.
                                if (selectedIndex != 63) {
                                    Actor heroSprite;
                                    (heroSprite = actorSprites[0]).x = x << 8;
                                    heroSprite.y = y << 8;
                                    heroSprite.sprite.frame = hero.attributes[15];
                                    heroSprite.draw(g);
                                    // update runs after draw, so each draw of this item moves the
                                    // hero on by one step.
                                    heroSprite.update();
                                    if (heroSprite.isDone()) {
                                        // cycle through the idle animation list
                                        idleActions[0]++;
                                        // With four entries the cursor goes 1, 2, 0, 1 and so
                                        // plays entries 2, 3, 1, 2, never entry 0.
                                        idleActions[0] %= idleActions.length - 1;
                                        heroSprite.setAction(idleActions[idleActions[0] + 1]);
                                    }
                                }
                                break;
                            }
                            // The sub-page is chosen by selectedIndex: 0 gives a label and icon, 2
                            // gives string 884, 1 and 63 the code after this block, and any other
                            // value pages 44 and 45.
                            if (selectedIndex == 0) {
                                font = 1;
                                if (itemId == 2) {
                                    stringId = 180;
                                    break;
                                }
                                if (itemId == 3) {
                                    iconFrame = 84 + hero.shortBuffer[0];
                                }
                                break;
                            }
                            if (selectedIndex != 1 && selectedIndex != 63) {
                                if (selectedIndex == 2) {
                                    font = 1;
                                    stringId = 884;
                                    break;
                                }
                                // Layout 44 repeats the three swatches of layout 33 for items 5, 6
                                // and 7.
                                if (layoutId == 44) {
                                    if (itemId == 5) {
                                        g.setColor(spriteGrid[gridRow][5].colors[hero.shortBuffer[5]][2]);
                                        g.fillRect(x, y, 23, 12);
                                        break;
                                    }
                                    if (itemId == 6) {
                                        g.setColor(spriteGrid[gridRow][2].colors[hero.shortBuffer[7]][5]);
                                        g.fillRect(x, y, 23, 12);
                                        break;
                                    }
                                    if (itemId == 7) {
                                        g.setColor(spriteGrid[gridRow][4].colors[hero.shortBuffer[9]][5]);
                                        g.fillRect(x, y, 23, 12);
                                    }
                                    break;
                                }
                                if (layoutId == 45) {
                                    if (itemId == 3) {
                                        g.setColor(palette[hero.shortBuffer[12]]);
                                        g.fillRect(x, y, 23, 12);
                                        break;
                                    }
                                    if (itemId == 4) {
                                        font = 1;
                                        stringId = 192;
                                    }
                                }
                                break;
                            }
                            // selectedIndex 1 or 63 ends here: item 2 shows string 181 and item 3
                            // the status text.
                            font = 1;
                            if (itemId == 2) {
                                stringId = 181;
                                break;
                            }
                            if (itemId == 3) {
                                text = statusText;
                            }
                            break;
                        }
                    case 18:
                        {
                            Hero hero = actors[0];
                            int cardWidth = 7 + hero.shortBuffer[0] * 2;
                            int gridRow = (cardWidth - 7) / 2;
                            // Kept before the row loops, which overwrite cursorState[0] but not
                            // cursorState[1].
                            int activeIndex = cursorState[1];
                            switch (phase) {
                                case 40:
                                case 41:
                                case 42:
                                case 56:
                                case 59:
                                case 60:
                                case 62:
                                case 63:
                                case 64:
                                    {
                                        // firstPath is 1 when cursorState[2] is 0; it decides
                                        // whether the entry is passed as the first or the second
                                        // argument of Hero.findAdjacent.
                                        int firstPath = cursorState[2] == 0 ? 1 : 0;
                                        // -1 means the frame layouts are being drawn, not a single
                                        // row.
                                        if (cursorState[0] == -1) {
                                            if (layoutId == 2) {
                                                switch (itemId) {
                                                    case 10:
                                                        // Nine rows per page, 22 pixels apart; page 1, row 2
                                                        // is list entry 11, drawn at y + 44. The selected
                                                        // row records its position in cursorState[6] and
                                                        // [7].
                                                        for (int row = 0; row < 9; row++) {
                                                            int rowFrame = 9;
                                                            int shopItemIndex;
                                                            if ((shopItemIndex = row + cursorState[3] * 9) == cursorState[1]) {
                                                                rowFrame = 11;
                                                                cursorState[6] = x;
                                                                cursorState[7] = y + row * 22;
                                                            }
                                                            // Layout 2 draws entries up to and including
                                                            // bufferCount; rows past it stay blank.
                                                            if (shopItemIndex <= bufferCount) {
                                                                Actor menuRow;
                                                                (menuRow = actorSprites2[14]).setAction(rowFrame);
                                                                menuRow.x = x << 8;
                                                                // The shift binds after the addition, so the whole
                                                                // pixel sum y + row * 22 is converted to fixed
                                                                // point.
                                                                menuRow.y = y + row * 22 << 8;
                                                                // The row number stays in cursorState[0] only while
                                                                // the row draws, and -1 is restored after the loop
                                                                // so later items read the frame layout again.
                                                                cursorState[0] = row;
                                                                menuRow.draw(g);
                                                            }
                                                        }
                                                        cursorState[0] = -1;
                                                        // Reloads only when cursorState[5] is exactly 2.
                                                        // Entry 0 passes choice 0. Entry 3 with
                                                        // effectBuffer[2] of 5 passes choice 6.
                                                        if (cursorState[5] >= 2 && cursorState[5] == 2) {
                                                            if (activeIndex == 0) {
                                                                reloadHero(0);
                                                            } else {
                                                                reloadHero(effectBuffer[activeIndex - 1] + 1);
                                                            }
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            if (layoutId == 1) {
                                                switch (itemId) {
                                                    case 12:
                                                        for (int row = 0; row < 9; row++) {
                                                            int shopItemIndex;
                                                            int rowFrame;
                                                            if ((shopItemIndex = row + cursorState[3] * 9) == cursorState[1]) {
                                                                rowFrame = 11;
                                                                cursorState[6] = x;
                                                                cursorState[7] = y + row * 22;
                                                            } else {
                                                                rowFrame = 10;
                                                            }
                                                            // Layout 1 lists entries 0 to attributes[1] - 1 of
                                                            // the player hero; rows that are not selected use
                                                            // frame 10.
                                                            if (shopItemIndex <= actors[0].attributes[1] - 1) {
                                                                Actor menuRow;
                                                                (menuRow = actorSprites2[14]).setAction(rowFrame);
                                                                menuRow.x = x << 8;
                                                                menuRow.y = y + row * 22 << 8;
                                                                cursorState[0] = row;
                                                                menuRow.draw(g);
                                                            }
                                                        }
                                                        cursorState[0] = -1;
                                                        break;
                                                    case 13:
                                                        if (cursorState[5] >= 2 && cursorState[5] == 2) {
                                                            // Unlike layout 2, the selection index is passed
                                                            // straight to reloadHero.
                                                            reloadHero(activeIndex);
                                                        }
                                                        break;
                                                    case 14:
                                                        // Only phase 63 draws the extra row action 14, with
                                                        // cursorState[0] set to 1 for that one draw.
                                                        if (phase == 63) {
                                                            cursorState[0] = 1;
                                                            Actor menuRow;
                                                            (menuRow = actorSprites2[14]).setAction(14);
                                                            menuRow.x = x << 8;
                                                            menuRow.y = y << 8;
                                                            menuRow.draw(g);
                                                            cursorState[0] = -1;
                                                        }
                                                        break;
                                                    case 15:
                                                        // The colour swatch is hidden in phase 63 and
                                                        // otherwise shows column 5 shade 2 for the hero's
                                                        // shortBuffer[5].
                                                        if (phase != 63) {
                                                            int colorIndex = hero.shortBuffer[5];
                                                            g.setColor(spriteGrid[gridRow][5].colors[colorIndex][2]);
                                                            g.fillRect(x, y, 23, 12);
                                                        }
                                                        break;
                                                    case 16:
                                                        font = 1;
                                                        stringId = 850;
                                                        break;
                                                    case 17:
                                                        iconFrame = 79;
                                                        break;
                                                    case 18:
                                                        font = 1;
                                                        text = Board.formatValue(10);
                                                        break;
                                                    case 20:
                                                        font = 1;
                                                        stringId = 170;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            if (layoutId == 0) {
                                                switch (itemId) {
                                                    case 12:
                                                        for (int row = 0; row < 9; row++) {
                                                            int rowFrame = 9;
                                                            int shopItemIndex;
                                                            // Layout 0 rows use frame 11 when selected. They use
                                                            // frame 10 for entry 0 or when Hero.findAdjacent
                                                            // finds entry - 1 on the current path, and frame 9
                                                            // otherwise. Only entries below cursorState[4] are
                                                            // drawn.
                                                            if ((shopItemIndex = row + cursorState[3] * 9) == cursorState[1]) {
                                                                rowFrame = 11;
                                                                cursorState[6] = x;
                                                                cursorState[7] = y + row * 22;
                                                            } else if (shopItemIndex == 0 || firstPath == 1 && Hero.findAdjacent(shopItemIndex - 1, -1) != -1
                                                                    || firstPath == 0 && Hero.findAdjacent(-1, shopItemIndex - 1) != -1) {
                                                                rowFrame = 10;
                                                            }
                                                            if (shopItemIndex < cursorState[4]) {
                                                                Actor menuRow;
                                                                (menuRow = actorSprites2[14]).setAction(rowFrame);
                                                                menuRow.x = x << 8;
                                                                menuRow.y = y + row * 22 << 8;
                                                                cursorState[0] = row;
                                                                menuRow.draw(g);
                                                            }
                                                        }
                                                        cursorState[0] = -1;
                                                        break;
                                                    case 13:
                                                        if (cursorState[5] >= 2 && cursorState[5] == 2) {
                                                            reloadHero(activeIndex);
                                                        }
                                                        break;
                                                    case 14:
                                                        // Phase 42 plays the part that phase 63 has in
                                                        // layout 1: the extra row appears and the swatch is
                                                        // hidden.
                                                        if (phase == 42) {
                                                            cursorState[0] = 1;
                                                            Actor menuRow;
                                                            (menuRow = actorSprites2[14]).setAction(14);
                                                            menuRow.x = x << 8;
                                                            menuRow.y = y << 8;
                                                            menuRow.draw(g);
                                                            cursorState[0] = -1;
                                                        }
                                                        break;
                                                    case 15:
                                                        if (phase != 42) {
                                                            int variant;
                                                            // The swatch shows what findAdjacent returns for
                                                            // entry activeIndex - 1 on the current path. On -1
                                                            // it falls back to the hero's shortBuffer[7] for
                                                            // path 0 or shortBuffer[9] for the other path.
                                                            if (cursorState[2] == 0) {
                                                                variant = Hero.findAdjacent(activeIndex - 1, -1);
                                                            } else {
                                                                variant = Hero.findAdjacent(-1, activeIndex - 1);
                                                            }
                                                            if (variant == -1) {
                                                                if (cursorState[2] == 0) {
                                                                    variant = hero.shortBuffer[7];
                                                                } else {
                                                                    variant = hero.shortBuffer[9];
                                                                }
                                                            }
                                                            g.setColor(spriteGrid[gridRow][2].colors[variant & 0xff][5]);
                                                            g.fillRect(x, y, 23, 12);
                                                        }
                                                        break;
                                                    case 16:
                                                        font = 1;
                                                        stringId = 850;
                                                        break;
                                                    case 17:
                                                        iconFrame = 79;
                                                        break;
                                                    case 18:
                                                        font = 1;
                                                        // Entry 0 always costs 0; other entries read
                                                        // itemPrices for the hero's shortBuffer[0], the path
                                                        // and the selected entry.
                                                        if (cursorState[1] != 0) {
                                                            text = Board.formatValue(itemPrices[actors[0].shortBuffer[0]][cursorState[2]][cursorState[1]]);
                                                            break;
                                                        }
                                                        text = Board.formatValue(0);
                                                        break;
                                                    case 19:
                                                        {
                                                            int selected;
                                                            // String 851 appears only for a selected entry above
                                                            // 0 that findAdjacent matches on the current path.
                                                            if ((selected = cursorState[1]) > 0) {
                                                                int variant;
                                                                if (cursorState[2] == 0) {
                                                                    variant = Hero.findAdjacent(selected - 1, -1);
                                                                } else {
                                                                    variant = Hero.findAdjacent(-1, selected - 1);
                                                                }
                                                                if (variant != -1) {
                                                                    stringId = 851;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            if (layoutId == 3) {
                                                if (itemId == 1) {
                                                    drawPlayerSprite(g, x, y);
                                                }
                                                break;
                                            }
                                            // Layouts 4 and 6 show strings 852 upward: item 1 is
                                            // 852, item 2 is 853.
                                            if (layoutId != 4 && layoutId != 6) {
                                                break;
                                            }
                                            font = 1;
                                            stringId = 852 + (itemId - 1);
                                            break;
                                        }
                                        // Layout 14 item 3 colours its box from cursorState[10] in
                                        // phase 42 and from the hero's shortBuffer[5] in phase 63.
                                        if (layoutId == 14) {
                                            if (itemId == 3) {
                                                if (phase == 42) {
                                                    g.setColor(spriteGrid[gridRow][2].colors[cursorState[10]][5]);
                                                } else if (phase == 63) {
                                                    g.setColor(spriteGrid[gridRow][5].colors[hero.shortBuffer[5]][2]);
                                                }
                                                g.fillRect(x, y, 23, 12);
                                            }
                                            break;
                                        }
                                        // The row branch. listIndex counts from the start of the
                                        // list: page 1, row 2 gives 11, shown as number 10, or in
                                        // phases 59 and 60 as the stored effectBuffer[10]. Entry
                                        // 0 is always string 854.
                                        int row = cursorState[0];
                                        int listIndex = cursorState[3] * 9 + row;
                                        font = 1;
                                        if (phase == 59 || phase == 60) {
                                            if (listIndex == 0) {
                                                stringId = 854;
                                            } else {
                                                text = new StringBuffer().append(GloftMMN.getString(855)).append(" ")
                                                        .append(effectBuffer[listIndex - 1]).toString();
                                            }
                                            break;
                                        }
                                        // Phases 62, 63 and 64 label numbered rows with string 184
                                        // instead of 855; entry 0 is still 854.
                                        if (phase != 62 && phase != 64 && phase != 63) {
                                            if (listIndex == 0) {
                                                stringId = 854;
                                                break;
                                            }
                                            text = new StringBuffer().append(GloftMMN.getString(855)).append(" ").append(listIndex - 1)
                                                    .toString();
                                            break;
                                        }
                                        if (listIndex == 0) {
                                            stringId = 854;
                                            break;
                                        }
                                        text = new StringBuffer().append(GloftMMN.getString(184)).append(" ").append(listIndex - 1)
                                                .toString();
                                        break;
                                    }
                                case 48:
                                case 49:
                                    if (layoutId == 16) {
                                        switch (itemId) {
                                            case 6:
                                                {
                                                    // Frame 86 of menu actor 17 is drawn first as a
                                                    // backdrop behind the cursor preview.
                                                    actorSprites2[17].sprite.drawEntry(g, 86, 0, x, y, 0, 0, 0);
                                                    Actor cursor;
                                                    (cursor = Board.cursors[Board.cursorIndex]).x = x << 8;
                                                    cursor.y = y << 8;
                                                    // getBounds is read after the cursor is moved, so
                                                    // the box is in the same fixed-point units as x and
                                                    // y.
                                                    int[] bbox = cursor.getBounds();
                                                    // center the cursor horizontally and rest it on y
                                                    cursor.x -= bbox[0] - (x << 8);
                                                    cursor.y -= bbox[1] - (y << 8);
                                                    cursor.x -= (bbox[2] - bbox[0]) / 2;
                                                    cursor.y -= bbox[3] - bbox[1];
                                                    // The adds shift by 14 pixels (3584 = 14 << 8). A
                                                    // box 20 pixels wide and 30 high ends up with its
                                                    // left edge at x - 10 and its bottom at y + 14.
                                                    cursor.y += 3584;
                                                    cursor.draw(g);
                                                    break;
                                                }
                                            case 8:
                                                font = 1;
                                                stringId = 850;
                                                break;
                                            case 9:
                                                iconFrame = 79;
                                                break;
                                            case 10:
                                                font = 1;
                                                text = Board.formatValue(cursorState[19]);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (layoutId == 19) {
                                        switch (itemId) {
                                            case 3:
                                                {
                                                    Actor cursor;
                                                    // The cursor's own frame index picks its colour row,
                                                    // and shade 1 of that row is used.
                                                    int colorIndex = (cursor = Board.cursors[Board.cursorIndex]).sprite.frame;
                                                    g.setColor(cursor.sprite.colors[colorIndex][1]);
                                                    g.fillRect(x, y, 23, 12);
                                                    break;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 53:
                                case 54:
                                    {
                                        // Phases 53 and 54 preview the block at Board.blockIndex
                                        // with tiles from Board.sprites[0].
                                        Sprite tiles = Board.sprites[0];
                                        if (layoutId == 16) {
                                            switch (itemId) {
                                                case 6:
                                                    {
                                                        int baseFrame = cellBytes[Board.blockIndex * 4 + 2] & 0xff;
                                                        tiles.frame = cellBytes[Board.blockIndex * 4 + 3] & 0xff;
                                                        // Pairs of (dx, dy) offsets: (-22,0), (-22,22),
                                                        // (-44,11), (0,11) place four base tiles around the
                                                        // item.
                                                        int[] offsets = {-22, 0, -22, 22, -44, 11, 0, 11};
                                                        for (int tile = 0; tile < 4; tile++) {
                                                            tiles.draw(g, baseFrame, x + offsets[tile * 2 + 0],
                                                                    y + offsets[tile * 2 + 1], 0, 0, 0);
                                                        }
                                                        // The top pieces use topFrame on the left at (x-22,
                                                        // y-11) and (x-44, y), and topFrame + 1 on the right
                                                        // at (x, y-11) and (x+22, y).
                                                        int topFrame = cellBytes[Board.blockIndex * 4 + 0] & 0xff;
                                                        tiles.frame = cellBytes[Board.blockIndex * 4 + 1] & 0xff;
                                                        tiles.draw(g, topFrame, x - 22, y - 11, 0, 0, 0);
                                                        tiles.draw(g, topFrame, x - 44, y - 11 + 11, 0, 0, 0);
                                                        tiles.draw(g, topFrame + 1, x, y - 11, 0, 0, 0);
                                                        tiles.draw(g, topFrame + 1, x + 22, y - 11 + 11, 0, 0, 0);
                                                        break;
                                                    }
                                                case 8:
                                                    font = 1;
                                                    stringId = 850;
                                                    break;
                                                case 9:
                                                    iconFrame = 79;
                                                    break;
                                                case 10:
                                                    font = 1;
                                                    text = Board.formatValue(cursorState[16]);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        if (layoutId == 19) {
                                            switch (itemId) {
                                                case 3:
                                                    {
                                                        int offset = 1;
                                                        // Phase 53 takes the swatch colour from the block's
                                                        // top palette byte, offset 1; phase 54 from its base
                                                        // palette byte, offset 3; both use shade 2.
                                                        if (phase == 54) {
                                                            offset = 3;
                                                        }
                                                        g.setColor(tiles.colors[cellBytes[Board.blockIndex * 4 + offset] & 0xff][2]);
                                                        g.fillRect(x, y, 23, 12);
                                                        break;
                                                    }
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        // A string id of 0 or more replaces any text set earlier and is drawn with the same anchor
        // and font.
        if (stringId >= 0) {
            text = GloftMMN.getString(stringId);
        }
        if (text != null) {
            textRenderer.drawText(g, text, x, y, anchor, font);
        }
        // The icon is drawn after any text, so it sits on top where they overlap.
        if (iconFrame >= 0) {
            overlays[1].drawEntry(g, iconFrame, 0, x, y, 0, 0, 0);
        }
    }
}
