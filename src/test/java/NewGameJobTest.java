import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 4 and 5: a new game loads the world, then the character creator starts play. */
public class NewGameJobTest {
    @Test
    public void newGameLoadsTheWorldAndTheCreatorStartsPlay() {
        // The start-up prompt's left soft key turns sound on.
        Game.toMainMenu(Game.SOFT_LEFT);
        assertTrue((Boolean) Game.get("GloftMMN", "soundEnabled"));
        Game.choose(MenuJobsTest.NEW_GAME);
        Game.waitFor("world loading", () -> Game.state() == 7, 5000);
        Game.inState(17);
        // Row 0: the character; left and right switch between the two hero sprites.
        assertEquals(0L, Game.num("MainCanvas", "substate"));
        long hero = Game.stat(0);
        Game.press(Game.RIGHT);
        assertEquals(1 - hero, Game.stat(0));
        // Row 1 is skipped; row 2 picks part 3's variant, row 3 its colour in steps of 3.
        Game.press(Game.DOWN);
        assertEquals(2L, Game.num("MainCanvas", "substate"));
        long variant = Game.stat(2);
        Game.press(Game.RIGHT);
        assertEquals(variant + 1, Game.stat(2));
        Game.press(Game.DOWN);
        long colour = Game.stat(3);
        Game.press(Game.RIGHT);
        assertEquals(colour + 3, Game.stat(3));
        // The confirmation's right option goes back to the creator.
        Game.press(Game.SOFT_RIGHT);
        assertNotNull(Game.get("Hero", "statusText"));
        Game.press(Game.FIRE);
        Game.frames(3);
        assertEquals(17, Game.state());
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.inMode(0);
        assertEquals(0L, Game.num("MainCanvas", "selectedScene"));
        assertEquals(1 - hero, Game.stat(0));
        // Scene 0's character joins as players[5].
        assertNotNull(Game.get("MainCanvas", "players[5]"));
    }
}
