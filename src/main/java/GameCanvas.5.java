/*
 * Draws one numbered element of the current menu layout into a 320x222 clip. drawMenuItem first
 * chooses a layout id from menuSprites (screen 18 switches between two of them on menuParams[0]),
 * then branches on layout id, screenState, gameState and item id. Most branches only pick a string
 * id, a literal text or a UI frame index, and the shared tail draws whatever was picked. Other
 * branches draw at once: swatches, sprites, tiles or list rows. The method also writes shared
 * state as it draws: list painting sets menuParams[0], [6] and [7], and the preview animation
 * advances animSequence.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
static byte[][] byteTables;
/**
 * Prices read as [player.started[0]][menuParams[2]][menuParams[1]] and passed to
 * GameSettings.formatValue.
 */
static byte[][][] itemPrices;
/**
 * Slot 0 is a running position; the later slots hold the frame numbers that the character preview
 * cycles through.
 */
static byte[] animSequence;
static int[] intTable;
static int screenState;
static int phase;
static Sprite2[] playerSprites;
static Sprite[][] partSprites;
static AnimData[] animList;
static Sprite[] uiSprites;
static Sprite2[] menuSprites;
static byte gameState;
static byte subState;
static int cursorItem;
static int frameCounter;
static Sprite font;
static Image background;
/**
 * Maps the four visible stat rows on gameState 26 to indexes into the player's started array.
 */
static int[] statIndices;
/**
 * Colours picked by player.started[12] for a 22x12 swatch.
 */
static int[] colorTable;
static int pageIndex;
/**
 * Per-entry values shown and selected for list entries above 0 in gameStates 59 and 60.
 */
static int[] itemLevels;
/**
 * Highest list entry that gets a row on layout 2.
 */
static int maxListIndex;
static String playerName;
static boolean listEmpty;
static long tickCount;
/**
 * Shared menu scratch: [0] is a row number or -1, [1] the selected entry, [3] the page, and
 * [6]/[7] receive the pixel position of the selected row.
 */
static int[] menuParams;
static byte[] missionTiles;

/**
 * centerFlag 255 gives anchor 17 (HCENTER|TOP) and rightFlag 255 gives 24 (RIGHT|TOP), otherwise
 * 20 (LEFT|TOP). A branch picks at most one of textId, text and spriteIndex; a textId of 0 or more
 * replaces any text, and the UI sprite frame is drawn last, over the text.
 */
static void drawMenuItem(Graphics g, int itemId, int centerFlag, int rightFlag, int x, int y) {
int spriteIndex = -1;
int textId = -1;
String text = null;
int layoutId;

// The layout id is read from the index of a menu Sprite2, so it follows whichever animation that
// sprite currently holds.
if (screenState == 18) {
if (menuParams[0] == -1) {
layoutId = menuSprites[13].index;
}else{
layoutId = menuSprites[14].index;
}
}
else {
layoutId = menuSprites[7].index;
}

int textStyle = 0;
// Wrap width for texts on layout 47.
final int drawSize = 296;
int anchor; if (centerFlag == 255) anchor = 17; else if (rightFlag == 255) anchor = 24; else anchor = 20;
// Clips all drawing to the 320x222 area, including the direct fills and sprite paints below.
g.setClip(0, 0, 320, 222);

//Render Menus
if (layoutId != 24) {
// Layout 25 mirrors the soft-key bar. Anchors swap left for right, and x is measured from the
// right edge.
if (layoutId == 25) {
Sprite2 button = menuSprites[5];
if (centerFlag == 255) anchor = 17; else if (rightFlag == 255) anchor = 20;
else anchor = 24;
// For example, x = 20 becomes 300. Items 1 and 2 then move 40 pixels right of that, and items 3
// and 4 move 40 pixels left.
x = 320 - x;
final boolean enteringName = (screenState == 17 && phase == 63);
// noAction holds when subState is 0, gameState is 0, or subState is 21.
final boolean noAction = !(subState != 0 && gameState != 0 && subState != 21);
// gameState 25 shows no soft keys at all.
if (gameState != 25) {
switch (itemId) {
case 1:
x += 40;
if (enteringName) {
textId = 908;
}else if ((screenState == 16 || screenState == 15) && gameState != 77) {
textId = 0;
}break;
case 3:
x -= 40;
// The button icon at frame 31 is drawn only when this combined test fails. That test depends on
// gameState, screenState, the noAction rule, listEmpty, gameVars[31] and the states of items 7, 14
// and 28.
if (gameState != 67 && !noAction && screenState == 8
|| (gameState != 27 || listEmpty || GameSettings.gameVars[31] != 0
	 || (AnimData.itemStates[14] != 1 || AnimData.itemMarks[14]) && AnimData.itemStates[7] != 1 && AnimData.itemStates[28] != 1)
	 && gameState != 77 && screenState == 16) {
break;
}
button.sprite.drawFrame(g, 31, 0, x, y, 0, 0, 0);
break;
case 2:
x += 40;
if (screenState == 16 || enteringName || screenState == 15) {
if (gameState != 77) {
button.sprite.drawFrame(g, 31, 0, x, y, 0, 0, 0);
}
} else if (screenState == 17 || gameState == 67) {
// no icon on these screens
}else if (screenState == 18 || gameState == 3 || gameState == 4 || gameState == 34 || gameState == 16) {
font.drawText(g, GloftMMN.getString(0), 318, y -8, 40, 0);
button.sprite.drawFrame(g, 31, 0, x, y, 0, 0, 0);
}
else if ((AnimData.flags & 0x100) != 256 && gameState != 20 && gameState != 19) {
button.index = -1;
button.setFrame(0);
// Sprite2 positions are 8-bit fixed point: x = 40 is stored as 10240.
button.posX = x << 8;
button.posY = y << 8;
button.paint(g);
}break;
case 4:
x -= 40;
if (screenState == 15) {
textId = 401;
}else if( screenState == 17 && phase == 63 ) { 
	textId = 849; 
}else if(screenState == 17 ) { 
	textId = 848; 
}else if(gameState==27 && GameSettings.gameVars[31] == 0 ) 
{ if(AnimData.itemStates[14] == 1 || AnimData.itemStates[7] == 1 || AnimData.itemStates[28] == 1) 
	if (!listEmpty) 
	{ 	textId = 874; 	} 
}else if(gameState==77) {
							            textId = 849; }
else if(gameState==67) { 
textId = 849; }
else if (screenState != 16 && noAction) {
  textId = 796;}
break;
default: break;
}
}
} else if (layoutId == 27 && itemId == 1) {
spriteIndex = 39;
} else if (layoutId == 29 && itemId == 2) {
spriteIndex = 40;
} else if (layoutId == 26 && itemId == 2) {
// Masking keeps only the low eight bits, so a stored byte of -1 selects frame 255.
spriteIndex = AnimData.iconIndex & 0xff;
} else if (layoutId == 47) {
switch (itemId) {
case 2:
g.drawImage(background, 0, 0, 20);
break;
case 3:
if (screenState != 7 && !GameSettings.returnToMenu) {
final Sprite2 sprite = playerSprites[0];
// The preview paints only after the player sprite's frame data is loaded.
if (sprite.sprite.frames != null && sprite.sprite.frames[0] != null) {
menuSprites[17].sprite.drawFrame(g, 86, 0, x, y, 0, 0, 0);
sprite.setFrame(0);
sprite.posX = x << 8;
sprite.posY = y << 8;
// Sets the player sprite's frame from byte 15 of the player's AnimData before painting.
sprite.sprite.frame = animList[0].bytes[15];
sprite.paint(g);
}
}
break;
case 4:
if (AnimData.regsData != null) {
// With bit 0x100 set, page 0 shows string 913 instead of regsData. The text is then centred at x =
// 160, the middle of the 320-pixel width.
if ((AnimData.flags & 0x100) == 256 && pageIndex == 0) {
text = AnimData.wrapText(GloftMMN.getString(913), drawSize);
} else {
text = AnimData.wrapText(AnimData.regsData, drawSize);
}anchor = 17;x = 160;
}
break;
default: break;
}
} else if (layoutId == 48) {
if (itemId == 5) {
textStyle = 1;
text = AnimData.wrapText(GloftMMN.getString(820), 309);
}
} else if (layoutId == 49) {
if (itemId > 0) {
if (animList[0].started[0] == 0) {
// itemId 1 maps to 822, or to 925 once started[0] is non-zero.
textId = 822 + (itemId - 1);
}else {
textId = 925 + (itemId - 1);
}
}else {
textId = 821;
}
} else if (layoutId == 50) {
if (itemId == 1) {
drawCharacterPreview(g, x, y - 20);
}
} else if (layoutId == 51) {
if (itemId == 2) {
text = AnimData.wrapText(GloftMMN.getString(828), 309);
}
} else {
switch (screenState) {
case 15:
textStyle = 0;
switch (itemId) {
case 1:
textId = 862;
break;
case 2: {
int frame = 1;
// Checks run in the order zero, three, two; if none matches, frame 1 is drawn.
if (GameSettings.isIconZero()) {
frame = 0;
} else if (GameSettings.isIconThree()) {
frame = 3;
} else if (GameSettings.isIconTwo()) {
frame = 2;
}
uiSprites[5].drawFrame(g, frame, 0, x, y, 0, 0, 0);
break;
}
case 10:
break;
default: {
// category tab: itemId - 3 is the category shown
int frame = 22;
int blink = 0;
int available = 0;
for (int i = 0; i < 39; i++) {
// This counts the items in category itemId - 3 that have state 1 and are available. If there are
// none, the tab draws greyed (frame 96).
if (AnimData.itemCategory[i] == itemId - 3 && AnimData.itemStates[i] == 1 && AnimData.itemAvailable[i] == 1) {
available++;
}
}
// Frame priority is: 23 when the tab matches phase, 24 for AnimData.selectedCategory, 96 when
// nothing is available, and 22 otherwise. The blink value is 0 for six frames and 1 for the next
// six.
if (phase == itemId - 3) {
frame = 23;
} else if (AnimData.selectedCategory == itemId - 3) {
blink = frameCounter % 12 < 6 ? 0 : 1;
frame = 24;
} else if (available == 0) {
frame = 96;
}
if (frame == 96) {
uiSprites[1].drawFrame(g, 96, 0, x, y, 0, 0, 0);
} else {
uiSprites[0].drawFrame(g, frame, blink, x, y, 0, 0, 0);
}
if (frame == 24) {
uiSprites[1].drawFrame(g, 88, blink, x, y, 0, 0, 0);
}
if (frame == 23) {
// getFrameRect is given fixed-point coordinates, so rect comes back in the same units. The cursor
// is set straight from it, centred over the tab and sitting on its top edge.
final int[] rect = {0, 0, 0, 0};
uiSprites[0].getFrameRect(rect, frame, 0, x << 8, y << 8, 0, 0, 0);
final Sprite2 cursor = menuSprites[2];
cursor.posX = (rect[0] + rect[2]) / 2;
cursor.posY = rect[1];
cursor.paint(g);
cursor.update();
// When animation 2 of the cursor ends, it switches to animation 3, so the intro plays once before
// the next one.
if (cursor.index == 2 && cursor.isFinished()) {
cursor.setFrame(3);
}
}
// Marks the category of cursorItem for 8 of every 12 ticks.
if (itemId - 3 == AnimData.itemCategory[cursorItem] && tickCount % 12L < 8L) {
uiSprites[0].drawFrame(g, 26, 0, x, y, 0, 0, 0);
}
// Once gameVars[0] reaches 30 the marker moves from category 0 to category 2.
final boolean unlocked = GameSettings.gameVars[0] >= 30;
if (unlocked && itemId - 3 == 2 || !unlocked && itemId - 3 == 0) {
uiSprites[0].drawFrame(g, 25, 0, x, y, 0, 0, 0);
}
// While gameVars[25] is not -1, the category that holds item gameVars[24] gets frame 94.
if (GameSettings.gameVars[25] != -1) {
final byte item = GameSettings.gameVars[24];
if (itemId - 3 == AnimData.itemCategory[item]) {
uiSprites[1].drawFrame(g, 94, 0, x, y, 0, 0, 0);
}
}
break;
}
}
break;
case 16: {
final AnimData player = animList[0];
switch (gameState) {
case 24:
if (layoutId == 13) {
switch (itemId) {
case 12: textId = 859; break;
case 13:
textStyle = 1;
text = GloftMMN.getString(860) + " " + GloftMMN.getString(animList[4].started[1]);
break;
case 14:
textStyle = 1;
AnimData.wrapText(AnimData.regsData, 320 - x * 2);
// Item 14 is centred at x = 152 and wrapped to 202 pixels.
anchor = 17;x = 152;
text = AnimData.wrapText(AnimData.regsData, 202);
break;
case 15:
final Image image = AnimData.portraits[3];
g.drawImage(image, x - image.getWidth() / 2, y - image.getHeight() / 2, 20); break;
default: break;
}
}
break;
case 25:
if (layoutId == 15) {
// menuParams[0] selects the AnimData after the player, so 0 reads animList[1].
final AnimData animData = animList[1 + menuParams[0]];
textStyle = 1;
switch (itemId) {
case 14:
textStyle = 0;textId = 856;
break;
case 15:
textId = animData.started[1];
break;
case 16:
// String 857 appears only when menuParams[2..4] add up to exactly 3, for example 1+1+1; any other
// sum gives 858.
if (menuParams[2] + menuParams[3] + menuParams[4] == 3) {
textId = 857;
}else{
textId = 858;
}break;
case 17:
final Image portrait = AnimData.portraits[menuParams[0]];
g.drawImage(portrait, x - portrait.getWidth() / 2, y - portrait.getHeight() / 2, 20);
break;
case 18:
// Each menuParams[0] step moves two strings, so 2 reads string 810. The wrap width keeps an equal
// margin x on both sides.
text = AnimData.wrapText(GloftMMN.getString(806 + menuParams[0] * 2), 320 - x * 2);
break;
default: break;
}
}
break;
case 26: {
int index = itemId + menuParams[0];
// Items 20-23, 24-27 and 33-36 each cover four stat rows shifted by menuParams[0]. For example,
// itemId 22 with menuParams[0] = 1 reads statIndices[3].
if (itemId >= 20 && itemId <= 23) {
index -= 20;
textId = 180 + statIndices[index];
break;
}
if (itemId >= 24 && itemId <= 27) {
index -= 24;
GameSettings.drawItemIcon(g, statIndices[index], x, y, 5);
break;
}
if (itemId >= 33 && itemId <= 36) {
index -= 33;
textStyle = 1;
text = Integer.toString(player.started[statIndices[index]]);
break;
}
switch (itemId) {
case 19: text = playerName; break;
// Frame 84 plus player.started[0]; the same offset is used for this icon on other screens.
case 28: spriteIndex = 84 + player.started[0]; break;
case 29: spriteIndex = 79; break;
case 30: spriteIndex = 92; break;
case 31: spriteIndex = 62; break;
case 32: spriteIndex = 95; break;
case 37:
textStyle = 1;
text = GameSettings.formatValue(player.started[35]); 
break;
case 38: textId = 886; break;
case 39: text = Integer.toString(player.started[36]); break;
case 40: text = Integer.toString(player.started[37]); break;
case 41: text = Integer.toString(player.started[38]); break;
case 42:
playerSprites[0].sprite.frame = player.bytes[15];
playerSprites[0].sprite.drawFrame(g, 0, 0, x, y, 0, 0, 0);
break;
default: break;
}
break;
}
case 27: {
if (layoutId == 20) {
textStyle = 1;
switch (itemId) {
case 8: textStyle = 0; textId = 802; break;
case 9: textId = 873; break;
case 10: textId = 803; break;
default: break;
}
break;
}
// The unit shown is found through AnimData.teamSlots, so menuParams[0] is a team slot, not an
// animList index.
final AnimData unit = animList[AnimData.teamSlots[menuParams[0]]];
switch (itemId) {
case 3: spriteIndex = 84 + unit.started[0]; break;
case 4:
if (layoutId == 21) {
textStyle = 1;
}
textId = unit.started[1];
break;
case 5: AnimData.drawUnitInfo(g, unit, x, y); break;
default: break;
}
break;
}
default: break;
}
break;
}
case 17: {
final AnimData player = animList[0];
// This reduces to player.started[0]; for example, 1 gives (7 + 2 - 7) / 2 = 1. It selects the
// partSprites set whose palettes fill the colour swatches.
final int partSet = (7 + player.started[0] * 2 - 7) / 2;
if (layoutId == 33) {
switch (itemId) {
case 25: textId = 814; break;
case 27: textId = 180; break;
case 29:
g.setColor(16755359);
g.fillRect(43, 42, 106, 17);
textId = 181;
break;
case 30:
spriteIndex = 84 + player.started[0];
break;
case 31:
g.setColor(16775323);
g.fillRect(150, 42, 126, 17);
g.setColor(0);
text = playerName;
break;
case 33: textId = 884; break;
// Values appear offset by one, or by two for started[8]; for example, started[4] = 0 shows "1".
case 35: text = "" + (player.started[4] + 1); break;
case 36: text = "" + (player.started[6] + 1); break;
case 37: text = "" + (player.started[8] + 2); break;
// Each swatch is a 22x12 rectangle filled with one palette entry. The entry is chosen by the
// player's colour index, taking column 2 for part 5 and column 5 for parts 2 and 4.
case 38: g.setColor(partSprites[partSet][5].colors[player.started[5]][2]); g.fillRect(x, y, 22, 12); break;
case 39: g.setColor(partSprites[partSet][2].colors[player.started[7]][5]); g.fillRect(x, y, 22, 12); break;
case 40: g.setColor(partSprites[partSet][4].colors[player.started[9]][5]); g.fillRect(x, y, 22, 12); break;
case 42: textId = 192; break;
case 43: g.setColor(colorTable[player.started[12]]); g.fillRect(x, y, 22, 12); break;
default: break;
}
break;
}
if (layoutId == 34 && itemId == 1 || layoutId == 41 && itemId == 2) {
final Sprite2 playerSprite = playerSprites[0];
playerSprite.posX = x << 8;
playerSprite.posY = y << 8;
playerSprite.sprite.frame = player.bytes[15];
playerSprite.paint(g);
playerSprite.update();
if (playerSprite.isFinished()) {
// step through the animation list kept after the counter in slot 0
animSequence[0]++;
// With an array length of 5, the counter cycles 0..3 and the frames come from slots 1..4.
animSequence[0] %= animSequence.length - 1;
playerSprite.setFrame(animSequence[animSequence[0] + 1]);
}
break;
}
// phase 0 shows the heading and the icon, and phase 2 shows string 884. Phases 1 and 63 fall
// through to the name rows at the end, and other phases use layouts 44 and 45.
if (phase == 0) {
textStyle = 1;
if (itemId == 2) {
textId = 180;
break;
}
if (itemId == 3) {
spriteIndex = 84 + player.started[0];
}
break;
}
if (phase != 1 && phase != 63) {
if (phase == 2) {
textStyle = 1;
textId = 884;
break;
}
if (layoutId == 44) {
if (itemId == 5) {
g.setColor(partSprites[partSet][5].colors[player.started[5]][2]);
g.fillRect(x, y, 22, 12);
break;
}
if (itemId == 6) {
g.setColor(partSprites[partSet][2].colors[player.started[7]][5]);
g.fillRect(x, y, 22, 12);
break;
}
if (itemId == 7) {
g.setColor(partSprites[partSet][4].colors[player.started[9]][5]);
g.fillRect(x, y, 22, 12);
}
break;
}
if (layoutId == 45) {
if (itemId == 3) {
g.setColor(colorTable[player.started[12]]);
g.fillRect(x, y, 22, 12);
break;
}
if (itemId == 4) {
textStyle = 1;
textId = 192;
}
}
break;
}
textStyle = 1;
if (itemId == 2) {
textId = 181;
break;
}
if (itemId == 3) {
text = playerName;
}
break;
}
case 18: {
final AnimData player = animList[0];
final int partSet = (7 + player.started[0] * 2 - 7) / 2;
final int selected = menuParams[1];
switch (gameState) {
case 40:
case 41:
case 42:
case 56:
case 59:
case 60:
case 62:
case 63:
case 64: {
// menuParams[2] chooses which findItem argument the entry number goes into and which part palette,
// 2 or 4, is used.
final boolean firstSlot = menuParams[2] == 0;
if (menuParams[0] == -1) {
if (layoutId == 2) {
if (itemId == 10) {
// list rows, seven per page
for (int line = 0; line < 7; ++line) {
int frame = 9;
final int entry = line + menuParams[3] * 7;
if (entry == menuParams[1]) {
frame = 11;
menuParams[6] = x;
menuParams[7] = y + line * 21;
}if (entry <= maxListIndex) {
final Sprite2 row = menuSprites[14];
row.setFrame(frame);
row.posX = x << 8;
row.posY = (y + line * 21) << 8;
// menuParams[0] holds the row number only while that row paints and is put back to -1 after the
// loop, because this method's own layoutId choice for screen 18 tests menuParams[0] == -1; leaving a row
// number there would draw the next element with the other layoutId.
menuParams[0] = line;
row.paint(g);
}
}
menuParams[0] = -1;
// Both tests together hold only when menuParams[5] is exactly 2.
if (menuParams[5] >= 2 && menuParams[5] == 2) {
if (selected == 0) {
selectListItem(0);
} else {
// A selected entry above 0 selects one past itemLevels[selected - 1]; entry 0 selects 0.
selectListItem(itemLevels[selected - 1] + 1);
}
}
}
break;
}
if (layoutId == 1) {
switch (itemId) {
case 12:
for (int line = 0; line < 7; ++line) {
int frame;
final int entry = line + menuParams[3] * 7;
if (entry == menuParams[1]) {
frame = 11;
menuParams[6] = x;
menuParams[7] = y + line * 21;
}
else {
frame = 10;
}if (entry <= animList[0].bytes[1] - 1) {
final Sprite2 row = menuSprites[14];
row.setFrame(frame);
row.posX = x << 8;
row.posY = (y + line * 21) << 8;
menuParams[0] = line;
row.paint(g);
}
}
menuParams[0] = -1;
break;
case 13:
if (menuParams[5] >= 2 && menuParams[5] == 2) {
selectListItem(selected);
}
break;
case 14:
if (gameState == 63) {
// Uses the same temporary row number as the list loop, here fixed at 1, and puts back -1 after
// painting.
menuParams[0] = 1;
final Sprite2 row = menuSprites[14];
row.setFrame(14);
row.posX = x << 8;
row.posY = y << 8;
row.paint(g);
menuParams[0] = -1;
}
break;
case 15:
if (gameState != 63) {
final int colorIndex = player.started[5];
g.setColor(partSprites[partSet][5].colors[colorIndex][2]);
g.fillRect(x, y, 22, 12);
}
break;
case 16:
textStyle = 1;
textId = 850;
break;
case 17:
spriteIndex = 79;
break;
case 18:
textStyle = 1;
text = GameSettings.formatValue(10);
break;
case 20:
textStyle = 1;
textId = 170;
break;
default: break;
}
break;
}
if (layoutId == 0) {
switch (itemId) {
case 12:
for (int line = 0; line < 7; ++line) {
int frame = 9;
final int entry = line + menuParams[3] * 7;
if (entry == menuParams[1]) {
frame = 11;
menuParams[6] = x;
menuParams[7] = y + line * 21;
}else if (entry == 0 || (firstSlot && AnimData.findItem(entry - 1, -1) != -1) || (!firstSlot 
		&& AnimData.findItem(-1, entry - 1) != -1)) {
frame = 10;
}if (entry < menuParams[4]) {
final Sprite2 row = menuSprites[14];
row.setFrame(frame);
row.posX = x << 8;
row.posY = (y + line * 21) << 8;
menuParams[0] = line;
row.paint(g);
}
}
menuParams[0] = -1;
break;
case 13:
if (menuParams[5] >= 2 && menuParams[5] == 2) {
selectListItem(selected);
}
break;
case 14:
if (gameState == 42) {
menuParams[0] = 1;
final Sprite2 row = menuSprites[14];
row.setFrame(14);
row.posX = x << 8;
row.posY = y << 8;
row.paint(g);
menuParams[0] = -1;
}
break;
case 15:
if (gameState != 42) {
int colorIndex;
if (menuParams[2] == 0) {
colorIndex = AnimData.findItem(selected - 1, -1);
}else {
colorIndex = AnimData.findItem(-1, selected - 1);
}if (colorIndex == -1) {
if (menuParams[2] == 0) {
colorIndex = player.started[7];
}else {
colorIndex = player.started[9];
}
}
g.setColor(partSprites[partSet][menuParams[2] == 0 ? 2 : 4].colors[colorIndex & 0xFF][5]);
g.fillRect(x, y, 22, 12);
}
break;
case 16:
textStyle = 1;
textId = 850;
break;
case 17:
spriteIndex = 79;
break;
case 18:
textStyle = 1;
if (menuParams[1] != 0) {
// Entry 0 is priced 0; other entries look up itemPrices by player, menuParams[2] and the entry
// number.
text = GameSettings.formatValue(itemPrices[animList[0].started[0]][menuParams[2]][menuParams[1]]);
break;
}
text = GameSettings.formatValue(0);
break;
case 19: {
final int entry = menuParams[1];
if (entry > 0) {
final int found = (menuParams[2] == 0) ? AnimData.findItem(entry - 1, -1) : AnimData.findItem(-1, entry - 1);
if (found != -1) {
textId = 851;
}
}
break;
}
default: break;
}
break;
}
if (layoutId == 3) {
if (itemId == 1) {
drawCharacterPreview(g, x, y);
}
break;
}
// Layouts other than 4 and 6 draw nothing here; those two map item 1 to string 852, item 2 to 853,
// and so on.
if (layoutId != 4 && layoutId != 6) {
break;
}
textStyle = 1;
textId = 852 + (itemId - 1);
break;
}
if (layoutId == 14) {
if (itemId == 3) {
// State 42 shows the palette colour in menuParams[10], and state 63 the player's part-5 colour;
// any other state fills with the colour currently set.
if (gameState == 42) {
g.setColor(partSprites[partSet][menuParams[2] == 0 ? 2 : 4].colors[menuParams[10]][5]);
} else if (gameState == 63) {
g.setColor(partSprites[partSet][5].colors[player.started[5]][2]);
}
g.fillRect(x, y, 22, 12);
}
break;
}
final int row = menuParams[0];
// Entry index is page * 7 + row. Index 0 shows string 854 and later entries are numbered from
// index - 1, or in states 59 and 60 by itemLevels[index - 1].
final int index = menuParams[3] * 7 + row;
textStyle = 1;
if (gameState == 59 || gameState == 60) {
if (index == 0) {
textId = 854;
} else {
text = GloftMMN.getString(855) + " " + itemLevels[index - 1];
}
break;
}
// States 62, 63 and 64 label entries with string 184, and other states use 855.
if (gameState != 62 && gameState != 64 && gameState != 63) {
if (index == 0) {
textId = 854;
break;
}
text = GloftMMN.getString(855) + " " + (index - 1);
break;
}
if (index == 0) {
textId = 854;
break;
}
text = GloftMMN.getString(184) + " " + (index - 1);
break;
}
case 48:
case 49:
if (layoutId == 16) {
switch (itemId) {
case 6:
menuSprites[17].sprite.drawFrame(g, 86, 0, x, y, 0, 0, 0);
final Sprite2 itemSprite = GameSettings.ws[GameSettings._mer];
itemSprite.posX = x << 8;
itemSprite.posY = y << 8;
// The rect is in fixed point. These steps put the rect's left edge at x and centre it, put its
// bottom at y, then move it 13 pixels down. A 10-pixel-wide rect (2560) moves left by 1280.
final int[] rect = itemSprite.getRect();
itemSprite.posX -= rect[0] - (x << 8);
itemSprite.posY -= rect[1] - (y << 8);
itemSprite.posX -= (rect[2] - rect[0]) / 2;
itemSprite.posY -= rect[3] - rect[1];
itemSprite.posY += 13 << 8;
itemSprite.paint(g);
break;
case 8:
textStyle = 1;
textId = 850;
break;
case 9:
spriteIndex = 79;
break;
case 10:
textStyle = 1;
text = GameSettings.formatValue(menuParams[19]);
break;
default: break;
}
break;
}
if (layoutId == 19) {
if (itemId == 3) {
final Sprite2 itemSprite = GameSettings.ws[GameSettings._mer];
final int frame = itemSprite.sprite.frame;
// The swatch colour is column 1 of the palette at the item sprite's current frame.
g.setColor(itemSprite.sprite.colors[frame][1]);
g.fillRect(x, y, 22, 12);
}
}
break;
case 53:
case 54: {
final Sprite tiles = GameSettings.sprites[0];
if (layoutId == 16) {
switch (itemId) {
case 6:
// missionTiles holds four bytes per mission: a module and frame for the four base tiles (+2, +3),
// then a module and frame for the four upper tiles (+0, +1). All are read as unsigned.
final int baseModule = missionTiles[GameSettings.missionIndex * 4 + 2] & 0xff;
tiles.frame = missionTiles[GameSettings.missionIndex * 4 + 3] & 0xff;
// (dx, dy) pairs for the four base tiles: (-21,0), (-21,21), (-42,10) and (0,10).
final int[] tileOffsets = { -21, 0, -21, 21, -42, 10, 0, 10 };
for (int i = 0; i < 4; ++i) {
tiles.drawModule(g, baseModule, x + tileOffsets[i * 2 + 0], y + tileOffsets[i * 2 + 1], 0, 0, 0);
}
final int upperModule = missionTiles[GameSettings.missionIndex * 4 + 0] & 0xff;
tiles.frame = missionTiles[GameSettings.missionIndex * 4 + 1] & 0xff;
// The upper tiles use two adjacent modules, the first for the left pair and the next for the right
// pair, each placed 11 pixels higher than the base row.
tiles.drawModule(g, upperModule, x - 21, y - 11, 0, 0, 0);
tiles.drawModule(g, upperModule, x - 42, y - 11 + 10, 0, 0, 0);
tiles.drawModule(g, upperModule + 1, x, y - 11, 0, 0, 0);
tiles.drawModule(g, upperModule + 1, x + 21, y - 11 + 10, 0, 0, 0);
break;
case 8:
textStyle = 1;
textId = 850;
break;
case 9:
spriteIndex = 79;
break;
case 10:
textStyle = 1;
text = GameSettings.formatValue(menuParams[16]);
break;
default: break;
}
break;
}
if (layoutId == 19) {
if (itemId == 3) {
int frameOffset = 1;
// gameState 54 takes the palette from the base-tile frame byte (+3), and gameState 53 from the
// upper-tile frame byte (+1).
if (gameState == 54) {
frameOffset = 3;
}
g.setColor(tiles.colors[missionTiles[GameSettings.missionIndex * 4 + frameOffset] & 0xff][2]);
g.fillRect(x, y, 22, 12);
}
}
break;
}
default: break;
}
break;
}
default: break;
}
}
}

// The shared tail draws what a branch picked. The string id is turned into text first, the text is
// drawn with the chosen anchor and style, and then the UI frame is drawn over it.
if (textId >= 0) {
text = GloftMMN.getString(textId);
}
if (text != null) {
font.drawText(g, text, x, y, anchor, textStyle);
}
if (spriteIndex >= 0) {
uiSprites[1].drawFrame(g, spriteIndex, 0, x, y, 0, 0, 0);
}
}

}
