/*
 * Holds static state shared across a 320 by 240 canvas and renders one row of a menu for each call
 * to drawMenuEntry. The method reads a layout id from the current animation of a menu actor. It
 * then branches on that layout, screenState, battleState and the row number. A branch either
 * paints directly (sprites, portraits, colour swatches, tile previews) or queues one output: a
 * text id, a literal string or an icon frame. After the branches, a queued text id is resolved
 * through GloftMMN.getText, the string is drawn with textFont and the icon frame with
 * menuSprites[1]. Besides reading Hero, GameLogic and the arrays here, the method writes shared
 * state: menuState slots 0, 6 and 7, the animSequence cursor, sprite positions and palettes, and
 * it may call reloadHero.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer extends Canvas implements Runnable {

	public static int keyMask = 0;

	static int frameCounter;

	/**
	 * Prices read as costTable[stats[0]][menuState[2]][menuState[1]] and passed to
	 * GameLogic.formatPrice when a list entry other than 0 is selected.
	 */
	static byte[][][] costTable;

	/**
	 * Element 0 is a cursor and the remaining elements are animation ids that the preview sprite
	 * plays in turn.
	 */
	static byte[]  animSequence;
	static byte[]  decodeBuffer;
	static short[] entryTable;

	static int    screenState;
	static int    menuIndex;

	static boolean needsRedraw;
	static boolean isRunning;

	static Sprite[] sprites;
	static SpriteSheet[] layers;
	/**
	 * Indexed as [bodyType][layer]; layers 2, 4 and 5 supply the palettes that colour the swatch
	 * boxes.
	 */
	static SpriteSheet[][] layerGrid;
	static Hero[] entities;
	static SpriteSheet[] menuSprites;
	static Sprite[] actors;

	static byte battleState;

	static byte lastSetting;
	static byte gridCode;
	static int menuPage;
	static int frameTick;

	static SpriteSheet textFont;
	static boolean boldText;

	static Image background;
	static int[] menuOrder;

	/**
	 * Colours indexed by hero.stats[12] for the 23 by 12 swatch.
	 */
	static int[] colors;

	static int cutsceneStep;

	static boolean dirty;
	static boolean hasSave;

	/**
	 * Numbers shown in the list labels for battle states 59 and 60 and used to pick the hero
	 * passed to reloadHero.
	 */
	static int[] entryValues;

	static int entryCount;
	static int[] pixelBuffer;

	static String playerName;

	static boolean isTutorial;
	static boolean rewardTaken;
	public static int selection;
	static long tickCount;
	/**
	 * In drawMenuEntry, slot 0 is -1 or a line or party index, slot 1 the selected entry, slot 2 a
	 * 0/1 choice, slot 3 the page of seven lines, slot 4 a list length, slot 5 the value that
	 * triggers a reload at 2, and slots 6 and 7 receive the highlighted line's position.
	 */
	static int[] menuState;
	/**
	 * Read four bytes per tile set, indexed by GameLogic.tileSet * 4.
	 */
	static byte[] tileStyles;

	// Draws a single menu entry, choosing its text, icon or picture from the current
	// screen state, the menu layout and the row. Sprite positions are 24.8 fixed point.
	static void drawMenuEntry(Graphics g, int row, int centerMark, int rightMark, int x, int y)
	{
		// -1 and null mean nothing is queued; the drawing at the end acts only on values a branch
		// has set.
		int iconFrame = -1;
		int entryId = -1;
		String text = null;
		int layout;
		// Screen 18 reads the layout from actors[13] while menuState[0] is -1 and from actors[14]
		// while a list line is being drawn.
		if(screenState == 18)
		{
			if(menuState[0] == -1)
			{
				layout = actors[13].animation;
			} else
			{
				layout = actors[14].animation;
			}
		} else
		{
			layout = actors[7].animation;
		}
		int fontStyle = 0;
		int halign;
		// The values are MIDP Graphics anchors: 17 is HCENTER|TOP, 24 is RIGHT|TOP and 20 is
		// LEFT|TOP. So a centre mark of 255 centres the text, and a right mark of 255 right-aligns
		// it.
		if(centerMark == 255)
		{
			halign = 17;
		} else if(rightMark == 255)
		{
			halign = 24;
		} else
		{
			halign = 20;
		}
		g.setClip(0, 0, 320, 240);
		// Layout 24 draws nothing at all.
		if(layout != 24)
		{
			// Layout 25 mirrors the entry: left and right anchors swap and x is reflected, so x =
			// 20 becomes 300. Each row then moves 40 px inward or outward.
			if(layout == 25)
			{
				Sprite marker = actors[5];
				if(centerMark == 255)
				{
					halign = 17;
				} else if(rightMark == 255)
				{
					halign = 20;
				} else
				{
					halign = 24;
				}
				x = 320 - x;
				// editing is 1 only on screen 17 with menuIndex 63; idle is 1 when lastSetting or
				// battleState is 0, or lastSetting is 21.
				int editing = screenState == 17 && menuIndex == 63 ? 1 : 0;
				int idle = lastSetting != 0 && battleState != 0 && lastSetting != 21 ? 0 : 1;
				// Battle state 25 leaves all four mirrored rows empty.
				if(battleState != 25)
				{
					switch(row)
					{
					case 1:
						x += 40;
						if(editing != 0)
						{
							entryId = 908;
							break;
						}
						// Row 1 shows text 0 only on screens 15 and 16, and not in battle state
						// 77.
						if(screenState != 16 && screenState != 15 || battleState == 77)
						{
							break;
						}
						entryId = 0;
						break;
					case 2:
						x += 40;
						if(screenState != 16 && editing == 0 && screenState != 15)
						{
							if(screenState != 17 && battleState != 67)
							{
								if(screenState != 18 && battleState != 3 && battleState != 4 && battleState != 34 && battleState != 16)
								{
									// Mask 0x100 tests bit 8 of Hero.flags; the marker sprite is
									// drawn only while that bit is clear.
									if((Hero.flags & 0x100) != 256 && battleState != 20 && battleState != 19)
									{
										marker.animation = -1;
										marker.setAnimation(0);
										marker.x = x << 8;
										marker.y = y << 8;
										marker.draw(g);
									}
									break;
								}
								// Anchor 40 is RIGHT|BOTTOM, so text 0 ends at x 315 with its
								// bottom 8 px above the row.
								textFont.drawString(g, GloftMMN.getText(0), 315, y - 8, 40, 0);
								marker.sheet.paintAnimFrame(g, 31, 0, x, y, 0, 0, 0);
							}
							break;
						}
						if(battleState != 77)
						{
							marker.sheet.paintAnimFrame(g, 31, 0, x, y, 0, 0, 0);
						}
						break;
					case 3:
						x -= 40;
						// Because && binds tighter than ||, the first three tests form one skip
						// rule for screen 8, and the rest form a second skip rule for screen 16.
						// Frame 31 is drawn only when neither rule matches.
						if(battleState != 67 && idle != 1 && screenState == 8 || (battleState != 27 || rewardTaken || GameLogic.progress[31] != 0
								|| (Hero.eventState[14] != 1 || Hero.eventDone[14]) && Hero.eventState[7] != 1 && Hero.eventState[28] != 1) && battleState != 77
								&& screenState == 16)
						{
							break;
						}
						marker.sheet.paintAnimFrame(g, 31, 0, x, y, 0, 0, 0);
						break;
					case 4:
						x -= 40;
						// The first matching test wins. Screen 17 with menuIndex 63 must be tested
						// before plain screen 17, or it would get 848 instead of 849.
						if(screenState == 15)
						{
							entryId = 401;
							break;
						}
						if(screenState == 17 && menuIndex == 63)
						{
							entryId = 849;
							break;
						}
						if(screenState == 17)
						{
							entryId = 848;
							break;
						}
						// Here text 874 appears only if event 14, 7 or 28 has state 1 and the
						// reward is not taken. Otherwise the row stays empty and the later tests
						// are skipped.
						if(battleState == 27 && GameLogic.progress[31] == 0)
						{
							if(Hero.eventState[14] != 1 && Hero.eventState[7] != 1 && Hero.eventState[28] != 1 || rewardTaken)
							{
								break;
							}
							entryId = 874;
							break;
						}
						if(battleState == 77)
						{
							entryId = 849;
							break;
						}
						if(battleState == 67)
						{
							entryId = 849;
							break;
						}
						// Fallback text 796, shown outside screen 16 only when idle is 1.
						if(screenState != 16 && idle != 0)
						{
							entryId = 796;
						}
						break;
					default:
						break;
					}
				}
			} else if(layout == 27 && row == 1)
			{
				iconFrame = 39;
			} else if(layout == 29 && row == 2)
			{
				iconFrame = 40;
			} else if(layout == 26 && row == 2)
			{
				// Masking keeps the icon id in 0..255 even if iconId is a signed byte.
				iconFrame = Hero.iconId & 0xff;
			} else if(layout == 47)
			{
				switch(row)
				{
				case 2:
					g.drawImage(background, 0, 0, 20);
					break;
				case 3:
					{
						Sprite player;
						// The player sprite is drawn only when its sheet has loaded images, and it
						// takes entity 0's palette from attributes[15].
						if(screenState != 7 && !GameLogic.inCutscene && (player = sprites[0]).sheet.images != null && player.sheet.images[0] != null)
						{
							actors[17].sheet.paintAnimFrame(g, 86, 0, x, y, 0, 0, 0);
							player.setAnimation(0);
							player.x = x << 8;
							player.y = y << 8;
							player.sheet.palette = entities[0].attributes[15];
							player.draw(g);
						}
						break;
					}
				case 4:
					// When flag bit 8 is set and cutsceneStep is 0, text 913 replaces the message.
					// Both are wrapped to 295 px and centred at x 160, half the screen width.
					if(Hero.message != null)
					{
						if((Hero.flags & 0x100) == 256 && cutsceneStep == 0)
						{
							text = Hero.wrapText(GloftMMN.getText(913), 295);
						} else
						{
							text = Hero.wrapText(Hero.message, 295);
						}
						halign = 17;
						x = 160;
					}
					break;
				default:
					break;
				}
			} else if(layout == 48)
			{
				if(row == 5)
				{
					fontStyle = 1;
					text = Hero.wrapText(GloftMMN.getText(820), 309);
				}
			} else if(layout == 49)
			{
				// Row 0 gives text 821. Other rows count from 822, or from 925 when stats[0] is
				// not 0; for example, row 3 gives 824 or 927.
				if(row > 0)
				{
					if(entities[0].stats[0] == 0)
					{
						entryId = 822 + (row - 1);
					} else
					{
						entryId = 925 + (row - 1);
					}
				} else
				{
					entryId = 821;
				}
			} else if(layout == 50)
			{
				if(row == 1)
				{
					// The animation frame is drawn 21 px above the row position.
					drawAnimFrame(g, x, y - 21);
				}
			} else if(layout == 51)
			{
				if(row == 2)
				{
					text = Hero.wrapText(GloftMMN.getText(828), 309);
				}
			} else
			{
				switch(screenState)
				{
				case 15:
					fontStyle = 0;
					switch(row)
					{
					case 1:
						entryId = 862;
						break;
					case 2:
						{
							// Frame 1 is the default; night, evening and morning are tested in
							// that order and pick frames 0, 3 and 2.
							int timeFrame = 1;
							if(GameLogic.isNight())
							{
								timeFrame = 0;
							} else if(GameLogic.isEvening())
							{
								timeFrame = 3;
							} else if(GameLogic.isMorning())
							{
								timeFrame = 2;
							}
							menuSprites[5].paintAnimFrame(g, timeFrame, 0, x, y, 0, 0, 0);
							break;
						}
					case 10:
						break;
					default:
						{
							int frame = 22;
							int blink = 0;
							int activeEvents = 0;
							// Rows from 3 up stand for areas numbered row - 3. This counts events
							// in that area whose state and enabled flag are both 1.
							for(int event = 0; event < 39; event++)
							{
								if(Hero.eventArea[event] == row - 3 && Hero.eventState[event] == 1 && Hero.eventEnabled[event] == 1)
								{
									activeEvents++;
								}
							}
							// Precedence is: selected area gives frame 23, target area gives
							// blinking frame 24, and an area with no active events gives frame 96
							// from the second sheet. The event count matters only in the last
							// case.
							if(menuIndex == row - 3)
							{
								frame = 23;
							} else if(Hero.targetArea == row - 3)
							{
								// frameTick % 12 < 6 keeps blink at 0 for six ticks and 1 for the
								// next six.
								blink = frameTick % 12 < 6 ? 0 : 1;
								frame = 24;
							} else if(activeEvents == 0)
							{
								frame = 96;
							}
							if(frame == 96)
							{
								menuSprites[1].paintAnimFrame(g, 96, 0, x, y, 0, 0, 0);
							} else
							{
								menuSprites[0].paintAnimFrame(g, frame, blink, x, y, 0, 0, 0);
							}
							if(frame == 24)
							{
								menuSprites[1].paintAnimFrame(g, 88, blink, x, y, 0, 0, 0);
							}
							if(frame == 23)
							{
								int[] rect = {0, 0, 0, 0};
								// The rect is computed from fixed-point inputs, and the pointer is
								// placed at the midpoint of rect[0] and rect[2] and at rect[1] in
								// those units. When its animation 2 finishes, it switches to 3.
								menuSprites[0].getAnimFrameRect(rect, frame, 0, x << 8, y << 8, 0, 0, 0);
								Sprite pointer;
								(pointer = actors[2]).x = (rect[0] + rect[2]) / 2;
								pointer.y = rect[1];
								pointer.draw(g);
								pointer.update();
								if(pointer.animation == 2 && pointer.isAnimationDone())
								{
									pointer.setAnimation(3);
								}
							}
							// Frame 26 marks the area of event menuPage; tickCount % 12 < 8 shows
							// it for 8 of every 12 ticks.
							if(row - 3 == Hero.eventArea[menuPage] && tickCount % 12L < 8L)
							{
								menuSprites[0].paintAnimFrame(g, 26, 0, x, y, 0, 0, 0);
							}
							// Frame 25 marks area 2 once progress[0] reaches 30, and area 0 before
							// that.
							if((GameLogic.progress[0] >= 30 ? 1 : 0) == 1 && row - 3 == 2
									|| (GameLogic.progress[0] >= 30 ? 1 : 0) == 0 && row - 3 == 0)
							{
								menuSprites[0].paintAnimFrame(g, 25, 0, x, y, 0, 0, 0);
							}
							// When progress[25] is not -1, frame 94 marks the area of the event
							// whose index is progress[24].
							if(GameLogic.progress[25] != -1)
							{
								byte eventIndex = GameLogic.progress[24];
								if(row - 3 == Hero.eventArea[eventIndex])
								{
									menuSprites[1].paintAnimFrame(g, 94, 0, x, y, 0, 0, 0);
								}
							}
							break;
						}
					}
					break;
				case 16:
					{
						Hero hero = entities[0];
						switch(battleState)
						{
						case 24:
							if(layout == 13)
							{
								switch(row)
								{
								case 12:
									entryId = 859;
									break;
								case 13:
									fontStyle = 1;
									// Joins text 860 with the text whose id is stored in
									// entities[4].stats[1].
									text = new StringBuffer().append(GloftMMN.getText(860)).append(" ")
											.append(GloftMMN.getText(entities[4].stats[1])).toString();
									break;
								case 14:
									{
										fontStyle = 1;
										Hero.wrapText(Hero.message, 320 - x * 2);
										halign = 17;
										x = 152;
										text = Hero.wrapText(Hero.message, 212);
										break;
									}
								case 15:
									{
										Image image = Hero.portraits[3];
										// Subtracting half the width and height centres the
										// portrait on (x, y) despite the top-left anchor 20.
										g.drawImage(image, x - image.getWidth() / 2, y - image.getHeight() / 2, 20);
										break;
									}
								default:
									break;
								}
							}
							break;
						case 25:
							if(layout == 15)
							{
								// The party member shown is entities[1 + menuState[0]], so
								// menuState[0] must stay within the entity array.
								Hero member = entities[1 + menuState[0]];
								fontStyle = 1;
								switch(row)
								{
								case 14:
									fontStyle = 0;
									entryId = 856;
									break;
								case 15:
									entryId = member.stats[1];
									break;
								case 16:
									// Text 857 appears only when menuState[2], [3] and [4] add up
									// to exactly 3; any other sum gives 858.
									if(menuState[2] + menuState[3] + menuState[4] == 3)
									{
										entryId = 857;
										break;
									}
									entryId = 858;
									break;
								case 17:
									{
										Image image = Hero.portraits[menuState[0]];
										g.drawImage(image, x - image.getWidth() / 2, y - image.getHeight() / 2, 20);
										break;
									}
								case 18:
									// Two text ids per member, so member 1 reads text 808.
									text = Hero.wrapText(GloftMMN.getText(806 + menuState[0] * 2), 320 - x * 2);
									break;
								default:
									break;
								}
							}
							break;
						case 26:
							{
								// Rows 20 to 23, 24 to 27 and 33 to 36 are three columns of four,
								// scrolled by menuState[0] and mapped through menuOrder. For
								// example, row 22 with menuState[0] = 1 gives slot 3 and text 180
								// + menuOrder[3].
								int slot = row + menuState[0];
								if(row >= 20 && row <= 23)
								{
									slot -= 20;
									entryId = 180 + menuOrder[slot];
									break;
								}
								if(row >= 24 && row <= 27)
								{
									slot -= 24;
									GameLogic.drawStatIcon(g, menuOrder[slot], x, y, 5);
									break;
								}
								if(row >= 33 && row <= 36)
								{
									slot -= 33;
									fontStyle = 1;
									text = Integer.toString(hero.stats[menuOrder[slot]]);
									break;
								}
								switch(row)
								{
								case 19:
									text = playerName;
									break;
								case 28:
									// Icon frames from 84 on follow stats[0], so stats[0] = 2
									// shows frame 86.
									iconFrame = 84 + hero.stats[0];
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
									fontStyle = 1;
									text = GameLogic.formatPrice(hero.stats[35]);
									break;
								case 38:
									entryId = 886;
									break;
								case 39:
									text = Integer.toString(hero.stats[36]);
									break;
								case 40:
									text = Integer.toString(hero.stats[37]);
									break;
								case 41:
									text = Integer.toString(hero.stats[38]);
									break;
								case 42:
									sprites[0].sheet.palette = hero.attributes[15];
									sprites[0].sheet.paintAnimFrame(g, 0, 0, x, y, 0, 0, 0);
									break;
								default:
									break;
								}
								break;
							}
						case 27:
							{
								if(layout == 20)
								{
									// Bold font is the default here; row 8 switches back to style
									// 0.
									fontStyle = 1;
									switch(row)
									{
									case 8:
										fontStyle = 0;
										entryId = 802;
										break;
									case 9:
										entryId = 873;
										break;
									case 10:
										entryId = 803;
										break;
									default:
										break;
									}
									break;
								}
								// The member is looked up through Hero.partyOrder, not taken
								// directly from menuState[0].
								Hero member = entities[Hero.partyOrder[menuState[0]]];
								switch(row)
								{
								case 3:
									iconFrame = 84 + member.stats[0];
									break;
								case 4:
									if(layout == 21)
									{
										fontStyle = 1;
									}
									entryId = member.stats[1];
									break;
								case 5:
									Hero.drawSummary(g, member, x, y);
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
						Hero hero = entities[0];
						// bodyType always comes out equal to stats[0]. For stats[0] = 1 it is
						// (9 - 7) / 2 = 1. It selects the row of layerGrid whose palettes colour the
						// swatches.
						int bodyType = (7 + hero.stats[0] * 2 - 7) / 2;
						if(layout == 33)
						{
							switch(row)
							{
							case 25:
								entryId = 814;
								break;
							case 27:
								entryId = 180;
								break;
							case 29:
								entryId = 181;
								break;
							case 30:
								iconFrame = 84 + hero.stats[0];
								break;
							case 31:
								text = playerName;
								break;
							case 33:
								entryId = 884;
								break;
							case 35:
								// These rows print the stats offset by 1 or 2, so stats[8] = 3
								// prints 5.
								text = new StringBuffer().append("").append(hero.stats[4] + 1).toString();
								break;
							case 36:
								text = new StringBuffer().append("").append(hero.stats[6] + 1).toString();
								break;
							case 37:
								text = new StringBuffer().append("").append(hero.stats[8] + 2).toString();
								break;
							case 38:
								// Layer 5 swatches use palette entry 2, while layers 2 and 4 use
								// entry 5.
								g.setColor(layerGrid[bodyType][5].palettes[hero.stats[5]][2]);
								g.fillRect(x, y, 23, 12);
								break;
							case 39:
								g.setColor(layerGrid[bodyType][2].palettes[hero.stats[7]][5]);
								g.fillRect(x, y, 23, 12);
								break;
							case 40:
								g.setColor(layerGrid[bodyType][4].palettes[hero.stats[9]][5]);
								g.fillRect(x, y, 23, 12);
								break;
							case 42:
								entryId = 192;
								break;
							case 43:
								g.setColor(colors[hero.stats[12]]);
								g.fillRect(x, y, 23, 12);
								break;
							default:
								break;
							}
							break;
						}
						if(layout == 34 && row == 1 || layout == 41 && row == 2)
						{
							Sprite player;
							(player = sprites[0]).x = x << 8;
							player.y = y << 8;
							player.sheet.palette = hero.attributes[15];
							player.draw(g);
							player.update();
							if(player.isAnimationDone())
							{
								// The cursor wraps modulo length - 1, and the animation is read
								// one slot past it. With a length of 4, the cursor runs 0, 1, 2,
								// and a cursor of 2 wraps to 0 and plays animSequence[1].
								animSequence[0]++;
								animSequence[0] %= animSequence.length - 1;
								player.setAnimation(animSequence[animSequence[0] + 1]);
							}
							break;
						}
						// menuIndex picks the page: 0, 2, 1 or 63, and for any other value the
						// layout decides between 44 and 45.
						if(menuIndex == 0)
						{
							fontStyle = 1;
							if(row == 2)
							{
								entryId = 180;
								break;
							}
							if(row == 3)
							{
								iconFrame = 84 + hero.stats[0];
							}
							break;
						}
						if(menuIndex != 1 && menuIndex != 63)
						{
							if(menuIndex == 2)
							{
								fontStyle = 1;
								entryId = 884;
								break;
							}
							if(layout == 44)
							{
								if(row == 5)
								{
									g.setColor(layerGrid[bodyType][5].palettes[hero.stats[5]][2]);
									g.fillRect(x, y, 23, 12);
									break;
								}
								if(row == 6)
								{
									g.setColor(layerGrid[bodyType][2].palettes[hero.stats[7]][5]);
									g.fillRect(x, y, 23, 12);
									break;
								}
								if(row == 7)
								{
									g.setColor(layerGrid[bodyType][4].palettes[hero.stats[9]][5]);
									g.fillRect(x, y, 23, 12);
								}
								break;
							}
							if(layout == 45)
							{
								if(row == 3)
								{
									g.setColor(colors[hero.stats[12]]);
									g.fillRect(x, y, 23, 12);
									break;
								}
								if(row == 4)
								{
									fontStyle = 1;
									entryId = 192;
								}
							}
							break;
						}
						fontStyle = 1;
						if(row == 2)
						{
							entryId = 181;
							break;
						}
						if(row == 3)
						{
							text = playerName;
						}
						break;
					}
				case 18:
					{
						Hero hero = entities[0];
						int bodyType = (7 + hero.stats[0] * 2 - 7) / 2;
						int selected = menuState[1];
						switch(battleState)
						{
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
								// primarySlot is 1 when menuState[2] is 0, and it selects which
								// argument of Hero.findOwned carries the entry.
								int primarySlot = menuState[2] == 0 ? 1 : 0;
								if(menuState[0] == -1)
								{
									if(layout == 2)
									{
										switch(row)
										{
										case 10:
											for(int line = 0; line < 7; line++)
											{
												int frame = 9;
												int entry;
												if((entry = line + menuState[3] * 7) == menuState[1])
												{
													frame = 11;
													menuState[6] = x;
													menuState[7] = y + line * 22;
												}
												// Entry 0 is an extra first row, so the valid range
												// is 0..entryCount inclusive. Entry n > 0 maps to
												// entryValues[n - 1].
												if(entry <= entryCount)
												{
													Sprite item;
													(item = actors[14]).setAnimation(frame);
													item.x = x << 8;
													item.y = y + line * 22 << 8;
													// menuState[0] holds the line only while the item
													// sprite draws and is reset to -1 after the loop. In
													// this method, a value other than -1 sends screen 18
													// to actors[14]'s layout and to the per-line label
													// branch.
													menuState[0] = line;
													item.draw(g);
												}
											}
											menuState[0] = -1;
											// Entry 0 reloads hero 0; entry n reloads
											// entryValues[n - 1] + 1, so selected = 3 loads
											// entryValues[2] + 1.
											if(menuState[5] >= 2 && menuState[5] == 2)
											{
												if(selected == 0)
												{
													reloadHero(0);
												} else
												{
													reloadHero(entryValues[selected - 1] + 1);
												}
											}
											break;
										default:
											break;
										}
										break;
									}
									if(layout == 1)
									{
										switch(row)
										{
										case 12:
											for(int line = 0; line < 7; line++)
											{
												int entry;
												int frame;
												if((entry = line + menuState[3] * 7) == menuState[1])
												{
													frame = 11;
													menuState[6] = x;
													menuState[7] = y + line * 22;
												} else
												{
													frame = 10;
												}
												// This list stops after attributes[1] entries of
												// entity 0.
												if(entry <= entities[0].attributes[1] - 1)
												{
													Sprite item;
													(item = actors[14]).setAnimation(frame);
													item.x = x << 8;
													item.y = y + line * 22 << 8;
													menuState[0] = line;
													item.draw(g);
												}
											}
											menuState[0] = -1;
											break;
										case 13:
											if(menuState[5] >= 2 && menuState[5] == 2)
											{
												reloadHero(selected);
											}
											break;
										case 14:
											if(battleState == 63)
											{
												menuState[0] = 1;
												Sprite item;
												(item = actors[14]).setAnimation(14);
												item.x = x << 8;
												item.y = y << 8;
												item.draw(g);
												menuState[0] = -1;
											}
											break;
										case 15:
											if(battleState != 63)
											{
												int dye = hero.stats[5];
												g.setColor(layerGrid[bodyType][5].palettes[dye][2]);
												g.fillRect(x, y, 23, 12);
											}
											break;
										case 16:
											fontStyle = 1;
											entryId = 850;
											break;
										case 17:
											iconFrame = 79;
											break;
										case 18:
											fontStyle = 1;
											text = GameLogic.formatPrice(10);
											break;
										case 20:
											fontStyle = 1;
											entryId = 170;
											break;
										default:
											break;
										}
										break;
									}
									if(layout == 0)
									{
										switch(row)
										{
										case 12:
											for(int line = 0; line < 7; line++)
											{
												int frame = 9;
												int entry;
												// Frame 9 marks entries not yet owned, frame 10
												// entry 0 or an owned entry, and frame 11 the
												// highlighted line. Lines are drawn while entry <
												// menuState[4].
												if((entry = line + menuState[3] * 7) == menuState[1])
												{
													frame = 11;
													menuState[6] = x;
													menuState[7] = y + line * 22;
												} else if(entry == 0 || primarySlot == 1 && Hero.findOwned(entry - 1, -1) != -1
														|| primarySlot == 0 && Hero.findOwned(-1, entry - 1) != -1)
												{
													frame = 10;
												}
												if(entry < menuState[4])
												{
													Sprite item;
													(item = actors[14]).setAnimation(frame);
													item.x = x << 8;
													item.y = y + line * 22 << 8;
													menuState[0] = line;
													item.draw(g);
												}
											}
											menuState[0] = -1;
											break;
										case 13:
											if(menuState[5] >= 2 && menuState[5] == 2)
											{
												reloadHero(selected);
											}
											break;
										case 14:
											if(battleState == 42)
											{
												menuState[0] = 1;
												Sprite item;
												(item = actors[14]).setAnimation(14);
												item.x = x << 8;
												item.y = y << 8;
												item.draw(g);
												menuState[0] = -1;
											}
											break;
										case 15:
											if(battleState != 42)
											{
												int dye;
												if(menuState[2] == 0)
												{
													dye = Hero.findOwned(selected - 1, -1);
												} else
												{
													dye = Hero.findOwned(-1, selected - 1);
												}
												// When the selected dye is not owned, the swatch
												// falls back to the hero's current stats[7] or
												// stats[9]. The result is masked to 0..255.
												if(dye == -1)
												{
													if(menuState[2] == 0)
													{
														dye = hero.stats[7];
													} else
													{
														dye = hero.stats[9];
													}
												}
												g.setColor(layerGrid[bodyType][2].palettes[dye & 0xff][5]);
												g.fillRect(x, y, 23, 12);
											}
											break;
										case 16:
											fontStyle = 1;
											entryId = 850;
											break;
										case 17:
											iconFrame = 79;
											break;
										case 18:
											fontStyle = 1;
											// Entry 0 always costs 0; other entries read
											// costTable.
											if(menuState[1] != 0)
											{
												text = GameLogic.formatPrice(costTable[entities[0].stats[0]][menuState[2]][menuState[1]]);
												break;
											}
											text = GameLogic.formatPrice(0);
											break;
										case 19:
											{
												int chosen;
												// Text 851 appears only when the chosen entry is
												// above 0 and findOwned reports it owned.
												if((chosen = menuState[1]) > 0)
												{
													int dye;
													if(menuState[2] == 0)
													{
														dye = Hero.findOwned(chosen - 1, -1);
													} else
													{
														dye = Hero.findOwned(-1, chosen - 1);
													}
													if(dye != -1)
													{
														entryId = 851;
													}
												}
												break;
											}
										default:
											break;
										}
										break;
									}
									if(layout == 3)
									{
										if(row == 1)
										{
											drawAnimFrame(g, x, y);
										}
										break;
									}
									// Layouts 4 and 6 map row n to text 852 + n - 1.
									if(layout != 4 && layout != 6)
									{
										break;
									}
									fontStyle = 1;
									entryId = 852 + (row - 1);
									break;
								}
								if(layout == 14)
								{
									if(row == 3)
									{
										if(battleState == 42)
										{
											// The swatch colour comes from menuState[10] in state
											// 42, and from the hero's stats[5] in state 63.
											g.setColor(layerGrid[bodyType][2].palettes[menuState[10]][5]);
										} else if(battleState == 63)
										{
											g.setColor(layerGrid[bodyType][5].palettes[hero.stats[5]][2]);
										}
										g.fillRect(x, y, 23, 12);
									}
									break;
								}
								// Uses the same paging formula as the list loop, with the line
								// stored in menuState[0] while the item draws.
								int line = menuState[0];
								int entry = menuState[3] * 7 + line;
								fontStyle = 1;
								// For states 59 and 60 the label number is read from
								// entryValues[entry - 1]. The other states print entry - 1 itself,
								// and entry 0 always gets text 854.
								if(battleState == 59 || battleState == 60)
								{
									if(entry == 0)
									{
										entryId = 854;
									} else
									{
										text = new StringBuffer().append(GloftMMN.getText(855)).append(" ")
												.append(entryValues[entry - 1]).toString();
									}
									break;
								}
								if(battleState != 62 && battleState != 64 && battleState != 63)
								{
									if(entry == 0)
									{
										entryId = 854;
										break;
									}
									text = new StringBuffer().append(GloftMMN.getText(855)).append(" ").append(entry - 1)
											.toString();
									break;
								}
								if(entry == 0)
								{
									entryId = 854;
									break;
								}
								// States 62, 63 and 64 use text 184 where the others use 855;
								// entry 5 prints that text followed by 4.
								text = new StringBuffer().append(GloftMMN.getText(184)).append(" ").append(entry - 1)
										.toString();
								break;
							}
						case 48:
						case 49:
							if(layout == 16)
							{
								switch(row)
								{
								case 6:
									{
										actors[17].sheet.paintAnimFrame(g, 86, 0, x, y, 0, 0, 0);
										Sprite npc;
										(npc = GameLogic.npcSprites[GameLogic.currentNpc]).x = x << 8;
										npc.y = y << 8;
										// Treating the bounds as left, top, right and bottom,
										// these steps centre the sprite horizontally on x and rest
										// its bottom on y. Then 3584, which is 14 << 8, moves it
										// 14 px down.
										int[] bounds = npc.getBounds();
										npc.x -= bounds[0] - (x << 8);
										npc.y -= bounds[1] - (y << 8);
										npc.x -= (bounds[2] - bounds[0]) / 2;
										npc.y -= bounds[3] - bounds[1];
										npc.y += 3584;
										npc.draw(g);
										break;
									}
								case 8:
									fontStyle = 1;
									entryId = 850;
									break;
								case 9:
									iconFrame = 79;
									break;
								case 10:
									fontStyle = 1;
									text = GameLogic.formatPrice(menuState[19]);
									break;
								default:
									break;
								}
								break;
							}
							if(layout == 19)
							{
								switch(row)
								{
								case 3:
									{
										Sprite npc;
										// The swatch shows entry 1 of the NPC sheet's current
										// palette.
										int palette = (npc = GameLogic.npcSprites[GameLogic.currentNpc]).sheet.palette;
										g.setColor(npc.sheet.palettes[palette][1]);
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
								SpriteSheet tiles = GameLogic.tileSheets[0];
								if(layout == 16)
								{
									switch(row)
									{
									case 6:
										{
											// tileStyles holds 4 bytes per tile set: wall frame, wall
											// palette, floor frame, floor palette. Each is masked
											// to read as 0..255.
											int floorFrame = tileStyles[GameLogic.tileSet * 4 + 2] & 0xff;
											tiles.palette = tileStyles[GameLogic.tileSet * 4 + 3] & 0xff;
											// The pairs are x, y offsets for four floor tiles:
											// (-22, 0), (-22, 22), (-44, 11) and (0, 11). Floors
											// are drawn before the walls, which are then painted
											// over them.
											int[] offsets = {-22, 0, -22, 22, -44, 11, 0, 11};
											for(int tile = 0; tile < 4; tile++)
											{
												tiles.paintFrame(g, floorFrame, x + offsets[tile * 2 + 0],
														y + offsets[tile * 2 + 1], 0, 0, 0);
											}
											int wallFrame = tileStyles[GameLogic.tileSet * 4 + 0] & 0xff;
											tiles.palette = tileStyles[GameLogic.tileSet * 4 + 1] & 0xff;
											// wallFrame is used for the two left wall pieces and
											// wallFrame + 1 for the two right ones. Each piece is
											// 22 px apart horizontally and 11 px apart vertically.
											tiles.paintFrame(g, wallFrame, x - 22, y - 11, 0, 0, 0);
											tiles.paintFrame(g, wallFrame, x - 44, y - 11 + 11, 0, 0, 0);
											tiles.paintFrame(g, wallFrame + 1, x, y - 11, 0, 0, 0);
											tiles.paintFrame(g, wallFrame + 1, x + 22, y - 11 + 11, 0, 0, 0);
											break;
										}
									case 8:
										fontStyle = 1;
										entryId = 850;
										break;
									case 9:
										iconFrame = 79;
										break;
									case 10:
										fontStyle = 1;
										text = GameLogic.formatPrice(menuState[16]);
										break;
									default:
										break;
									}
									break;
								}
								if(layout == 19)
								{
									switch(row)
									{
									case 3:
										{
											// State 53 shows the wall palette (byte 1) and state
											// 54 the floor palette (byte 3), both using palette
											// entry 2.
											int paletteSlot = 1;
											if(battleState == 54)
											{
												paletteSlot = 3;
											}
											g.setColor(tiles.palettes[tileStyles[GameLogic.tileSet * 4 + paletteSlot] & 0xff][2]);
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
		// A queued text id replaces any literal string set earlier.
		if(entryId >= 0)
		{
			text = GloftMMN.getText(entryId);
		}
		if(text != null)
		{
			int shift = 0;
			// Text 0 is nudged 4 px left on screens 15, 16 and 18.
			if(text.equals(GloftMMN.getText(0)) && (screenState == 18 || screenState == 16 || screenState == 15))
			{
				shift = -4;
			}
			textFont.drawString(g, text, x + shift, y, halign, fontStyle);
		}
		// The icon is drawn after the text, at the same x and y, so it paints over any overlap.
		if(iconFrame >= 0)
		{
			menuSprites[1].paintAnimFrame(g, iconFrame, 0, x, y, 0, 0, 0);
		}
	}

}
