/*
 * Plays one new game through the jobs of scenes 0, 1 and 3 in the letter order of the test names,
 * each test starting where the last one left the hero, so the order carries state: e's first talk
 * opens the exit that b finds refused and g uses, and c's coffee starts the cooldown da checks.
 * Keys go through Game's emulated display and results are read by reflection from MainCanvas,
 * WorldScreen, Hero and GloftMMN. Positions are in 8.8 fixed point, so >> 8 gives the tile. Tests
 * that may leave a message or objective page up call clearMessages, so the next one starts in mode
 * 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 6-11, 17 and 19 in one new game, in order: scene 0 of the data holds the start (7,7), a
 * coffee machine used from (5,5), the character Jane at (10,8) and an exit to scene 1 at (12,5).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldJobsTest {
    // String ids of table 0.
    static final int NOT_ENOUGH_MONEY = 202, TALK_FIRST = 353, FIRST_LINE = 356;

    /**
     * Every walk and key below assumes play in mode 0 with the message queue empty.
     */
    @BeforeClass
    public static void play() {
        Game.newGame();
        Game.clearMessages();
    }

    /**
     * Game text by string id, compared with what the message queue holds.
     */
    static String string(int id) {
        return (String) Game.call("GloftMMN", "getString", id);
    }

    @Test
    public void a_walksEightWaysWithTheCameraAndWalls() {
        // The four arrows plus 1, 3, 7 and 9, which walkTo uses along the map axes; each key held
        // 300 ms has to change x or y.
        int[] keys = {Game.RIGHT, Game.LEFT, Game.UP, Game.DOWN, Game.KEY1, Game.KEY3, Game.KEY7, Game.KEY9};
        for (int key : keys) {
            long x = Game.x(), y = Game.y();
            Game.hold(key, 300);
            assertTrue("key " + key + " moves", x != Game.x() || y != Game.y());
        }
        long scrollX = Game.num("WorldScreen", "scrollX"), scrollY = Game.num("WorldScreen", "scrollY");
        // The long walk to (12, 11) has to scroll the view, and the ten frames give the camera
        // time to follow.
        Game.walkTo(12, 11);
        Game.frames(10);
        assertTrue("the camera follows", scrollX != Game.num("WorldScreen", "scrollX") || scrollY != Game.num("WorldScreen", "scrollY"));
        // Tiles (9,3) and (10,3) are walls.
        Game.walkTo(9, 5);
        // KEY3 walks along -y; at about 720 units a second, 2 s is near 1440 units, far past row
        // 3, so ending on row 4 shows the wall row stopped the hero.
        Game.hold(Game.KEY3, 2000);
        assertEquals(4, Game.y() >> 8);
        // Standing still, the idle time grows.
        long idle = Game.num("Hero", "lastMoveTime");
        // Ten frames with no key held: the value has to grow.
        Game.frames(10);
        assertTrue(Game.num("Hero", "lastMoveTime") > idle);
    }

    @Test
    public void ab_aJumpOfTheViewRepaintsItWhole() {
        // With play paused, the view's buffer is painted white and the view moved 64 px left.
        Game.set("MainCanvas", "suspended", true);
        Game.sleep(300);
        Image buffer = (Image) Game.get("WorldScreen", "tileImage");
        int width = buffer.getWidth(), height = buffer.getHeight();
        Graphics g = buffer.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        Game.set("WorldScreen", "scrollX", (int) Game.num("WorldScreen", "scrollX") - 64);
        Game.set("MainCanvas", "suspended", false);
        Game.frames(3);
        int[] pixels = new int[width * height];
        buffer.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int pixel : pixels) {
            assertNotEquals(0xFFFFFF, pixel & 0xFFFFFF);
        }
        // Leaves play in mode 0 for the exit test.
        Game.clearMessages();
    }

    @Test
    public void b_exitRefusesBeforeTheFirstTalk() {
        // At the exit tile lockedActor is 7; FIRE then shows TALK_FIRST as message 0 in mode 17,
        // and the scene stays 0.
        Game.walkTo(12, 5);
        assertEquals(7L, Game.num("WorldScreen", "lockedActor"));
        Game.press(Game.FIRE);
        Game.inMode(17);
        assertEquals(string(TALK_FIRST), Game.message(0));
        Game.clearMessages();
        assertEquals(0L, Game.num("MainCanvas", "selectedScene"));
    }

    @Test
    public void c_usesTheCoffeeMachine() {
        // hoverActor 0 at (5, 5) is the coffee machine.
        Game.walkTo(5, 5);
        assertEquals(0L, Game.num("WorldScreen", "hoverActor"));
        // The new game's opening ran this action: two game hours pass (key 0 held) before its
        // 120-minute cooldown ends.
        long opened = Game.num("WorldScreen", "gameTime");
        // Holding KEY0 speeds the clock (k shows 6000 against 100). Waiting for gameTime to pass
        // opened + 121000 ms, 121 game minutes, puts the 120-minute cooldown behind.
        Game.down(Game.KEY0);
        Game.waitFor("two game hours", () -> Game.num("WorldScreen", "gameTime") > opened + 121000, 20000);
        Game.up(Game.KEY0);
        long money = Game.stat(22), energy = Game.stat(19), time = Game.num("WorldScreen", "gameTime");
        byte uses = ((byte[]) Game.get("WorldScreen", "statusBytes"))[20];
        // FIRE opens the action menu (mode 3) and a second FIRE runs its first entry; play goes
        // through mode 5 while the action runs and mode 7 for the result panel before mode 0.
        Game.press(Game.FIRE);
        Game.inMode(3);
        Game.press(Game.FIRE);
        Game.waitFor("the action", () -> Game.mode() == 5, 10000);
        Game.waitFor("the result panel", () -> Game.mode() == 7, 20000);
        Game.inMode(0);
        // The coffee costs 5 from stat 22 and adds 10 to stat 19.
        assertEquals(money - 5, Game.stat(22));
        assertEquals(energy + 10, Game.stat(19));
        // The item's rule adds 1 to status byte 20.
        assertEquals(uses + 1, ((byte[]) Game.get("WorldScreen", "statusBytes"))[20]);
        // 30 game minutes: 1000 ms of game time is one game minute.
        assertTrue(Game.num("WorldScreen", "gameTime") - time >= 30000);
    }

    @Test
    public void d_actionRefusedWithoutMoney() {
        Game.clearMessages();
        // With no money the same action is refused: NOT_ENOUGH_MONEY is queued and stats 22 and 19
        // stay as they were. Money is set to 100 at the end for the later tests.
        Game.set("MainCanvas", "players[0].stats[22]", 0);
        long energy = Game.stat(19);
        Game.press(Game.FIRE);
        Game.inMode(3);
        Game.press(Game.FIRE);
        Game.waitFor("the refusal", () -> Game.messages() > 0, 10000);
        assertEquals(string(NOT_ENOUGH_MONEY), Game.message(0));
        Game.clearMessages();
        assertEquals(0L, Game.stat(22));
        assertEquals(energy, Game.stat(19));
        Game.set("MainCanvas", "players[0].stats[22]", 100);
    }

    @Test
    public void da_actionWithinItsCooldownGivesNothing() {
        // The coffee's cooldown is 120 game minutes (2 minutes of play) from its last use.
        long money = Game.stat(22), energy = Game.stat(19);
        // Still inside c's cooldown: the action runs through mode 5 back to mode 0 with no change
        // to money or stat 19.
        Game.press(Game.FIRE);
        Game.inMode(3);
        Game.press(Game.FIRE);
        Game.waitFor("the action", () -> Game.mode() == 5, 10000);
        Game.waitFor("the end of the action", () -> Game.mode() == 0, 20000);
        assertEquals(money, Game.stat(22));
        assertEquals(energy, Game.stat(19));
    }

    @Test
    public void db_actionOnASlotWithNoRoomRunsInPlace() {
        // The second action works on the tank in slot 1, on a tile no one can stand beside.
        long x = Game.x(), y = Game.y();
        Game.press(Game.FIRE);
        Game.inMode(3);
        // DOWN picks the second action. Only the tile is compared, so a change in the low 8 bits
        // of x or y still passes.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("the action", () -> Game.mode() == 5, 10000);
        Game.waitFor("the end of the action", () -> Game.mode() == 0, 20000);
        assertEquals(x >> 8, Game.x() >> 8);
        assertEquals(y >> 8, Game.y() >> 8);
    }

    @Test
    public void e_firstTalkQueuesMessagesAndOpensPlaces() {
        // (9, 8) is next to Jane at (10, 8); selectedActor 5 shows she is the one FIRE will use.
        Game.walkTo(9, 8);
        assertEquals(5L, Game.num("WorldScreen", "selectedActor"));
        Game.press(Game.FIRE);
        Game.inMode(17);
        assertEquals(string(FIRST_LINE), Game.message(0));
        int queued = Game.messages();
        // One FIRE takes one message off the queue.
        Game.press(Game.FIRE);
        Game.frames(6);
        assertEquals(queued - 1, Game.messages());
        Game.clearMessages();
        // The first talk sets statusBytes[1] to 10 and eventFlags[1] to 1; h finds the places it
        // opened on the map.
        assertEquals(10, ((byte[]) Game.get("WorldScreen", "statusBytes"))[1]);
        assertEquals(1, ((byte[]) Game.get("Hero", "eventFlags"))[1]);
    }

    @Test
    public void f_talkMenuRunsAChoice() {
        Game.walkTo(9, 8);
        long friendship = Game.stat(13);
        // After the first talk, FIRE opens the talk menu (mode 4) instead of messages; two more
        // FIRE presses reach mode 13 showing string 121, and the choice adds 5 to stat 13.
        Game.press(Game.FIRE);
        Game.inMode(4);
        Game.press(Game.FIRE);
        Game.frames(6);
        Game.press(Game.FIRE);
        Game.inMode(13);
        assertEquals(string(121), Game.get("Hero", "pendingText"));
        Game.press(Game.FIRE);
        Game.waitFor("back in the talk menu", () -> Game.mode() == 4, 20000);
        assertEquals(friendship + 5, Game.stat(13));
        // LEFT leaves the talk menu for play.
        Game.press(Game.LEFT);
        Game.inMode(0);
    }

    @Test
    public void g_exitTravelsThereAndBack() {
        Game.walkTo(12, 5);
        Game.press(Game.FIRE);
        Game.inMode(22);
        // With the first talk done the exit offers a menu whose first row is string 72. FIRE lands
        // in scene 1 at tile (5, 2), and the same menu there brings the hero back to (12, 5) in
        // scene 0.
        assertEquals(72L, Game.num("MainCanvas", "menuIds[0]"));
        Game.press(Game.FIRE);
        Game.waitFor("scene 1", () -> Game.num("MainCanvas", "selectedScene") == 1 && Game.mode() == 0, 20000);
        assertEquals(5, Game.x() >> 8);
        assertEquals(2, Game.y() >> 8);
        Game.press(Game.FIRE);
        Game.inMode(22);
        Game.press(Game.FIRE);
        Game.waitFor("scene 0", () -> Game.num("MainCanvas", "selectedScene") == 0 && Game.mode() == 0, 20000);
        assertEquals(12, Game.x() >> 8);
        assertEquals(5, Game.y() >> 8);
    }

    @Test
    public void h_mapTravelsToAnOpenPlace() {
        Game.clearMessages();
        Game.press(Game.SOFT_RIGHT);
        Game.inMode(32);
        // The pause menu's first row opens the map (state 15).
        Game.press(Game.FIRE);
        Game.inState(15);
        // The places opened so far: 0, 1 and 3 (strings 71 + place).
        assertEquals(3L, Game.num("MainCanvas", "menuState[1]"));
        // Row 2 is string 74, place 3; two DOWN presses select it.
        assertEquals(74L, Game.num("MainCanvas", "menuIds[2]"));
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("scene 3", () -> Game.num("MainCanvas", "selectedScene") == 3 && Game.mode() == 0, 20000);
        Game.press(Game.SOFT_RIGHT);
        Game.inMode(32);
        Game.press(Game.FIRE);
        Game.inState(15);
        // The map reopens on row 0, so FIRE alone picks place 0.
        Game.press(Game.FIRE);
        Game.waitFor("scene 0", () -> Game.num("MainCanvas", "selectedScene") == 0 && Game.mode() == 0, 20000);
    }

    @Test
    public void i_infoPagesPageLeftAndRight() {
        Game.clearMessages();
        // The left soft key opens the info pages: state 16, mode 24. RIGHT goes to 25 and, with
        // DOWN pressed between, RIGHT from 25 comes back to 24 and LEFT goes forward to 25 again,
        // so there are two pages.
        Game.press(Game.SOFT_LEFT);
        Game.inState(16);
        assertEquals(24L, Game.mode());
        Game.press(Game.RIGHT);
        assertEquals(25L, Game.mode());
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        assertEquals(24L, Game.mode());
        Game.press(Game.LEFT);
        assertEquals(25L, Game.mode());
        Game.press(Game.SOFT_LEFT);
        Game.inMode(0);
    }

    @Test
    public void j_pauseMenuTogglesSoundAndResumes() {
        Game.press(Game.SOFT_RIGHT);
        Game.inMode(32);
        // With sound off, row 2 shows 342; choosing it turns sound on and relabels the row 331,
        // and choosing 331 toggles it back.
        assertEquals(342L, Game.num("MainCanvas", "menuIds[2]"));
        Game.choose(342);
        assertTrue((Boolean) Game.get("GloftMMN", "soundEnabled"));
        assertEquals(331L, Game.num("MainCanvas", "menuIds[2]"));
        Game.choose(331);
        // The row with string id 0 resumes play.
        Game.choose(0);
        Game.inMode(0);
    }

    @Test
    public void k_keyZeroAtADoorOpensEveryPlace() {
        // Held away from a door, it speeds time up.
        Game.walkTo(7, 7);
        // Held away from a door, KEY0 sets clockSpeed to 6000; up waits three frames, by which
        // time it is back to 100.
        Game.down(Game.KEY0);
        Game.frames(4);
        assertEquals(6000L, Game.num("WorldScreen", "clockSpeed"));
        Game.up(Game.KEY0);
        assertEquals(100L, Game.num("WorldScreen", "clockSpeed"));
        Game.walkTo(12, 5);
        // A tap of KEY0 on the exit tile sets every eventFlags byte to 1, stat 22 to 10000 and
        // statusBytes[0] to 26.
        Game.press(Game.KEY0);
        for (byte open : (byte[]) Game.get("Hero", "eventFlags")) {
            assertEquals(1, open);
        }
        assertEquals(10000L, Game.stat(22));
        assertEquals(26, ((byte[]) Game.get("WorldScreen", "statusBytes"))[0]);
        Game.clearMessages();
    }

    @Test
    public void l_hiddenAndShownItPausesPlay() {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        // Showing a Form hides the canvas; once it is current again the game has to stand in the
        // pause menu (mode 32), and its row 0 resumes play.
        display.setCurrent(new Form("call"));
        Game.sleep(300);
        display.setCurrent(canvas);
        Game.inMode(32);
        Game.choose(0);
        Game.inMode(0);
    }
}
