import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * Job 13 with the pause menu's quit to title (job 12) and the new-game question over a save
 * (job 4): a save made in play comes back through the main menu's resume.
 */
public class SaveJobTest {
    static final int SAVE = 295, QUIT_TO_TITLE = 297;

    @Test
    public void savedGameResumesFromTheMainMenu() {
        Game.newGame();
        Game.clearMessages();
        Game.walkTo(5, 9);
        Game.set("MainCanvas", "players[0].stats[22]", 1234);
        long time = Game.num("WorldScreen", "gameTime");

        Game.press(Game.SOFT_RIGHT);
        Game.inMode(32);
        Game.choose(SAVE);
        Game.inMode(35);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.inMode(0);

        // Changed after the save, then left without saving again.
        Game.walkTo(7, 7);
        Game.set("MainCanvas", "players[0].stats[22]", 1);
        Game.press(Game.SOFT_RIGHT);
        Game.inMode(32);
        Game.choose(QUIT_TO_TITLE);
        Game.inMode(74);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.inMode(81);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.inState(6);

        // A new game over the save asks first; its right option keeps the save.
        Game.choose(MenuJobsTest.NEW_GAME);
        Game.inState(25);
        Game.press(Game.FIRE);
        Game.inState(6);

        Game.choose(MenuJobsTest.RESUME);
        Game.inMode(0);
        assertEquals(1234L, Game.stat(22));
        assertEquals(5, Game.x() >> 8);
        assertEquals(9, Game.y() >> 8);
        assertEquals(0L, Game.num("MainCanvas", "selectedScene"));
        assertNotEquals(0L, Game.num("WorldScreen", "gameTime"));
        assertEquals(time / 60000, Game.num("WorldScreen", "gameTime") / 60000);
    }
}
