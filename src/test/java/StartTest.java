import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnTheSoundPrompt() {
        Game.start();
        assertEquals(3L, Game.num("MainCanvas", "state"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("title", () -> Game.num("MainCanvas", "state") == 5, 5000);
        Game.press(Game.FIRE);
        Game.waitFor("main menu", () -> Game.num("MainCanvas", "state") == 6, 5000);
    }
}
