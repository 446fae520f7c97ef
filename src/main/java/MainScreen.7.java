/*
 * Handles three jobs on the game screen: rebuilding the hero after a choice, moving the camera
 * toward a marker, and running a four-item options menu. reloadHero writes the choice into the
 * hero's state, mirrors slots 6 to 9 into cursorState 11 to 14, drops every cached sprite frame,
 * reloads the hero and then restores the four slots it saved first. updateTarget either glides the
 * camera toward cameraTargetX/Y or, on a press or a hit cell, picks a new target from a board
 * marker. handleMenu must first run with mode 1 to set up its ids; later calls apply the selected
 * item and redraw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Game screen part: reloading the hero's look after a choice, camera target tracking and the options menu.
public final class MainScreen extends Canvas implements Runnable, PlayerListener
{
	static byte[][] levelBytes;
	static byte[] idleActions;
	static int[] layoutTable = {0, 25, -1, 1, 25, 35, -1, 1, 35, 40, -1, 2, 40, 100, -1, 2, 50, 100, 100, 2};
	static short[] shortBuffer;
	static int gameState;
	static int selectedIndex;
	static boolean dirty;
	static boolean loaded;
	static Sprite[][] spriteGrid;
	static Hero[] actors;
	static Sprite[] sprites;
	static byte phase;
	static byte lastAction;
	static byte pendingAction = -1;
	static int cameraTargetX = -1;
	static int cameraTargetY = -1;
	static Image backgroundImage;
	static int[] menuTextIds = new int[16];
	static String[] menuLabels = new String[16];
	static int[] menuState = new int[6];
	static byte difficulty = 2;
	static boolean hasCheckpoint;
	static byte vibration = 0;
	static Graphics screenGraphics = null;
	static boolean actionPending;
	static int[] cursorState;
	
	private static void reloadHero(int choice)
	{
		Hero hero = actors[0];
		// The arithmetic cancels to hero.state[0]; for example, state[0] = 3 gives slot 3, and the
		// hero reloads from 2 * 3 + 7 = 13.
		int slot = (7 + 2 * hero.state[0] - 7) / 2;
		// These four values are restored after the load, so the new choice only remains in
		// cursorState 11 to 14.
		int savedPrimary = hero.state[6];
		int savedSecondary = hero.state[8];
		int savedPrimaryVariant = 0xFF & hero.state[7];
		int savedSecondaryVariant = 0xFF & hero.state[9];
		if (choice > 0) {
			// In phases 62 to 64 the choice goes into state[4] instead; that slot is not saved and
			// restored.
			if ((phase >= 62) && (phase <= 64)) {
				hero.state[4] = choice - 1;
			} else if (cursorState[2] == 0) {
				int found;
				if (phase == 42) {
					hero.state[7] = cursorState[10];
				} else if ((found = Hero.findIndex(choice - 1, -1)) != -1) {
					hero.state[7] = found;
				}
				hero.state[6] = choice - 1;
			} else {
				if (phase == 42) {
					hero.state[9] = cursorState[10];
				} else {
					int found;
					if ((found = Hero.findIndex(-1, choice - 1)) != -1) {
						hero.state[9] = found;
					}
				}
				hero.state[8] = choice - 1;
			}
		}
		cursorState[11] = hero.state[8];
		cursorState[12] = (hero.state[9] & 0xFF);
		cursorState[13] = hero.state[6];
		cursorState[14] = (hero.state[7] & 0xFF);
		// Every sprite's frames are cleared and System.gc is requested before hero.load, so old
		// images can be freed before new ones are loaded.
		Hero.slotFlags[slot] = 0;
		Board.reset(0);
		for (int row = 0; row < spriteGrid.length; row++) {
			if (spriteGrid[row] != null) {
				for (int col = 0; col < spriteGrid[row].length; col++) {
					if ((spriteGrid[row][col] != null) && (spriteGrid[row][col].frames != null)) {
						spriteGrid[row][col].frames = null;
					}
				}
			}
		}
		System.gc();
		hero.load(2 * slot + 7, 0, true);
		hero.state[6] = savedPrimary;
		hero.state[8] = savedSecondary;
		hero.state[7] = savedPrimaryVariant;
		hero.state[9] = savedSecondaryVariant;
	}
	
	private static void updateTarget(Hero hero)
	{
		int[] cell = new int[2];
		Board.toCell(hero.position[0], hero.position[1], cell);
		short[] marker = null;
		// While the camera has a target in phase 1, each call moves it one step and returns
		// without reading input.
		if ((gameState != 18) && (phase == 1))
		{
			int dx = cameraTargetX - Board.cameraX;
			int dy = cameraTargetY - Board.cameraY;
			int dist;
			// A distance under 22 snaps the camera onto the target, which also avoids dividing by
			// a zero distance below.
			if ((dist = GloftMMN.sqrtFixed(dx * dx + dy * dy)) < 22)
			{
				Board.cameraX = cameraTargetX;
				Board.cameraY = cameraTargetY;
				// When the glide ends, lastAction takes the phase saved when the target was
				// chosen, or 0 if none was saved, and the saved value is then cleared.
				if (pendingAction == -1) {
					lastAction = 0;
				} else {
					lastAction = pendingAction;
				}
				pendingAction = -1;
				return;
			}
			// Step 22 units towards the target, in 8.8 fixed point
			int dirX = (dx << 8) / dist;
			int dirY = (dy << 8) / dist;
			int stepX = dirX * 22;
			int stepY = dirY * 22;
			Board.cameraX += stepX >> 8;
			Board.cameraY += stepY >> 8;
			return;
		}
		if ((phase == 20) || (phase == 67)) {
			return;
		}
		int cellIndex = Board.cellAt(cell);
		if ((!Board.pressed) && (cellIndex == -1)) {
			return;
		}
		int markerIndex;
		if ((markerIndex = Board.markerAt(cell)) != -1)
		{
			marker = Board.markers[markerIndex];
			// A marker changes the target only if it differs from the current one.
			if ((marker[1] != cameraTargetX) || (marker[2] != cameraTargetY))
			{
				cameraTargetX = marker[1];
				cameraTargetY = marker[2];
				pendingAction = phase;
				lastAction = 1;
			}
		}
		if (Board.pressed)
		{
			// The pointer is moved far outside the board, and a press jumps the camera straight to
			// the marker, or clears the target if no marker was found.
			Board.pointerX = -10000;
			Board.pointerY = -10000;
			if (marker != null)
			{
				cameraTargetX = marker[1];
				cameraTargetY = marker[2];
				Board.cameraX = cameraTargetX;
				Board.cameraY = cameraTargetY;
			}
			else
			{
				cameraTargetX = -1;
				cameraTargetY = -1;
			}
			if (phase == 0) {
				Board.draw(screenGraphics, true, true);
			}
		}
	}
	
	private static boolean handleMenu(int baseId, int mode)
	{
		screenGraphics.setClip(0, 0, 240, 298);
		dirty = true;
		if (mode == 1)
		{
			initMenu(3, 0, true);
			menuState[2] = (0 + baseId);
			menuState[3] = (1 + baseId);
			for (int i = 0; i < 3; i++) {
				menuTextIds[i] = (i + baseId + 2);
			}
			menuTextIds[3] = (10 + baseId);
			menuState[5] = -1;
		}
		// On mode 1 no item is applied; the call only sets up the menu and draws it.
		int selected = menuState[0];
		if ((mode != 1) && (actionPending))
		{
			if (gameState == 19) {
				screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			if (selected == 0)
			{
				GloftMMN.soundEnabled = !GloftMMN.soundEnabled;
				if ((!GloftMMN.soundEnabled) || (baseId != 42)) {
					playSound(3);
				} else {
					playSound(26);
				}
			}
			else if (selected == 1)
			{
				vibration = ((byte)((vibration + 1) % 2));
				if (vibration == 1) {
					vibrate(1000);
				}
			}
			else if (selected == 2)
			{
				// Difficulty cycles 0, 1, 2, 0, and any change clears hasCheckpoint.
				difficulty = ((byte)((difficulty + 1) % 3));
				hasCheckpoint = false;
			}
			else if (selected == 3)
			{
				return true;
			}
		}
		// A setting that is on uses string baseId + 5, and one that is off uses baseId + 6.
		int offset = 6;
		if (GloftMMN.soundEnabled) {
			offset = 5;
		}
		menuLabels[0] = new StringBuffer().append(": ").append(GloftMMN.getString(baseId + offset)).toString();
		offset = 6;
		if (vibration == 1) {
			offset = 5;
		}
		menuLabels[1] = new StringBuffer().append(": ").append(GloftMMN.getString(baseId + offset)).toString();
		menuLabels[2] = new StringBuffer().append(": ").append(GloftMMN.getString(7 + baseId + difficulty)).toString();
		if (((mode == 1) || (dirty)) && (backgroundImage != null)) {
			screenGraphics.drawImage(backgroundImage, 120, 149, Graphics.VCENTER | Graphics.HCENTER);
		}
		updateMenuSelection(false);
		drawMenu(screenGraphics, false, false);
		return false;
	}
}
