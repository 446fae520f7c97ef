import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on: stat ranges, rule checks and animation timing, in a running game. */
public class RulesTest {
    @BeforeClass
    public static void play() {
        Game.newGame();
        Game.clearMessages();
    }

    @Test
    public void statsStayWithinTheirRanges() {
        Object player = Game.get("MainCanvas", "players[0]");
        Game.invoke(player, "addStat", 19, 1000);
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
        assertTrue((Boolean) Game.call("Hero", "checkRule", 1, player, false));
        assertFalse((Boolean) Game.call("Hero", "checkRule", 0, player, false));
    }

    @Test
    public void animationsLoopAndReportTheirLastTick() {
        // hudActors[0] holds a cursor animation the game itself leaves alone.
        Object actor = Game.get("MainCanvas", "hudActors[0]");
        Game.invoke(actor, "setAnim", 1);
        int length = (Integer) Game.invoke(actor, "animLength", 1);
        assertTrue(length > 1);
        for (int tick = 1; tick < length; tick++) {
            assertFalse((Boolean) Game.invoke(actor, "isDone"));
            Game.invoke(actor, "advance");
        }
        assertTrue((Boolean) Game.invoke(actor, "isDone"));
        Game.invoke(actor, "advance");
        assertEquals(0, Game.get("MainCanvas", "hudActors[0].frame"));
        assertFalse((Boolean) Game.invoke(actor, "isDone"));
    }
}
