/*
 * Starts one new game and clears its messages, then calls Hero, WorldScreen and Actor methods
 * directly through Game's reflection helpers to check stat clamping, rule conditions, the depth
 * sort of characters and Actor animation timing. charactersAreDrawnBackToFront puts back the list,
 * count and positions it changes; the stat tests leave stats 19, 20 and 22 changed. The class sets
 * no method order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on: stat ranges, rule checks and animation timing, in a running game. */
public class RulesTest {
    /**
     * Play must be in mode 0 with no messages queued before any test reads or changes the player.
     */
    @BeforeClass
    public static void play() {
        Game.newGame();
        Game.clearMessages();
    }

    @Test
    public void statsStayWithinTheirRanges() {
        Object player = Game.get("MainCanvas", "players[0]");
        Game.invoke(player, "addStat", 19, 1000);
        // readStat(19, 3) is taken as the stat's upper bound and readStat(19, 2) as its lower; a
        // change of 1000 either way must land on that bound.
        assertEquals(Game.call("Hero", "readStat", 19, 3), (int) Game.stat(19));
        Game.invoke(player, "addStat", 19, -1000);
        assertEquals(Game.call("Hero", "readStat", 19, 2), (int) Game.stat(19));
        // Money (stat 22) has no table range: it stops at 0.
        Game.invoke(player, "addStat", 22, -1000000);
        assertEquals(0L, Game.stat(22));
    }

    @Test
    public void rulesCheckTheirConditions() {
        Object player = Game.get("MainCanvas", "players[0]");
        // The third argument is passed as false in every check here.
        assertTrue((Boolean) Game.call("Hero", "checkRule", 1, player, false));
        assertFalse((Boolean) Game.call("Hero", "checkRule", 0, player, false));
        // Rule 6 compares with "not equal": the player's stats 19 and 20 differ.
        Game.set("MainCanvas", "players[0].stats[19]", 10);
        // 10 and 20 differ, so rule 6 holds; with both at 10 it fails.
        Game.set("MainCanvas", "players[0].stats[20]", 20);
        assertTrue((Boolean) Game.call("Hero", "checkRule", 6, player, false));
        Game.set("MainCanvas", "players[0].stats[20]", 10);
        assertFalse((Boolean) Game.call("Hero", "checkRule", 6, player, false));
    }

    @Test
    public void charactersAreDrawnBackToFront() {
        // With play paused, three characters in reverse depth order (x + y) go through one draw.
        Game.set("MainCanvas", "suspended", true);
        Game.sleep(300);
        @SuppressWarnings("unchecked")
        Vector<Object> heroes = (Vector<Object>) Game.get("WorldScreen", "visibleHeroes");
        // The copy, heroCount and the saved positions are all put back after the check.
        Vector<?> shown = (Vector<?>) heroes.clone();
        long count = Game.num("WorldScreen", "heroCount");
        String[] names = {"players[0]", "players[5]", "players[1]"};
        long[][] positions = new long[3][2];
        heroes.removeAllElements();
        for (int k = 0; k < 3; k++) {
            heroes.addElement(Game.get("MainCanvas", names[k]));
            for (int axis = 0; axis < 2; axis++) {
                String at = names[k] + ".position[" + axis + "]";
                positions[k][axis] = Game.num("MainCanvas", at);
                // k = 0, 1, 2 put players[0] at (3072, 3072), players[5] at (2048, 2048) and
                // players[1] at (1024, 1024): depths 6144, 4096, 2048, so the list starts front to
                // back.
                Game.set("MainCanvas", at, (3 - k) * 1024);
            }
        }
        Game.set("WorldScreen", "heroCount", 3);
        // renderLayer reorders visibleHeroes in place, and the loop below reads that order.
        Game.call("WorldScreen", "renderLayer", Game.get("MainCanvas", "backBuffer"), 3,
                (int) Game.num("WorldScreen", "scrollX"), (int) Game.num("WorldScreen", "scrollY"), 176, 176, 0, 10);
        for (int k = 0; k < 3; k++) {
            // After the draw the order is players[1], players[5], players[0]: smallest x + y
            // first.
            assertSame(Game.get("MainCanvas", names[2 - k]), heroes.elementAt(k));
        }
        heroes.removeAllElements();
        heroes.addAll(shown);
        Game.set("WorldScreen", "heroCount", (int) count);
        for (int k = 0; k < 3; k++) {
            for (int axis = 0; axis < 2; axis++) {
                Game.set("MainCanvas", names[k] + ".position[" + axis + "]", (int) positions[k][axis]);
            }
        }
        // Lets the game run again for the next test.
        Game.set("MainCanvas", "suspended", false);
    }

    @Test
    public void animationsLoopAndReportTheirLastTick() {
        // hudActors[0] holds a cursor animation the game itself leaves alone.
        Object actor = Game.get("MainCanvas", "hudActors[0]");
        Game.invoke(actor, "setAnim", 1);
        // animLength sums the aframe durations: with durations 2 and 3 it is 5.
        int length = (Integer) Game.invoke(actor, "animLength", 1);
        assertTrue(length > 1);
        // isDone needs the last aframe and frameTimer at its duration less one. With durations 2
        // and 3 the advances go frame 0 timer 1; frame 1 timer 0; frame 1 timer 1; frame 1 timer
        // 2, so isDone first turns true after length - 1 = 4 advances.
        for (int tick = 1; tick < length; tick++) {
            assertFalse((Boolean) Game.invoke(actor, "isDone"));
            Game.invoke(actor, "advance");
        }
        assertTrue((Boolean) Game.invoke(actor, "isDone"));
        // The fifth advance makes frameTimer reach 3, the frame index passes the count, and
        // advance sets both back to 0.
        Game.invoke(actor, "advance");
        assertEquals(0, Game.get("MainCanvas", "hudActors[0].frame"));
        assertFalse((Boolean) Game.invoke(actor, "isDone"));
    }
}
