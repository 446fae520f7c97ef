import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 16: quit from the main menu, with its confirmation. */
public class QuitJobTest {
    @Test
    public void quitAsksFirstThenDestroysTheMidlet() {
        Game.toMainMenu(Game.SOFT_RIGHT);
        Game.choose(MenuJobsTest.QUIT);
        Game.inState(22);
        // The right option (the default) returns to the menu.
        Game.press(Game.FIRE);
        Game.inState(6);
        Game.choose(MenuJobsTest.QUIT);
        Game.inState(22);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.waitFor("MIDlet destroyed", () -> !"GloftMMN".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()), 10000);
        assertEquals(-1L, Game.state());
    }
}
