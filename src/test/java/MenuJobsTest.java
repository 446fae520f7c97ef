/*
 * Drives one emulated game from its start-up prompt through the title to the main menu, then into
 * each screen that needs no world, and checks MainCanvas and GloftMMN fields by reflection after
 * each step. NAME_ASCENDING runs the tests in letter order (a1, a2, b, c, d, e), and each starts
 * where the last one left the game: a1 leaves it on the title, a2 on the main menu, and every
 * later test comes back to state 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1-3, 14, 15 and 18: start, title, main menu and the screens that need no world. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    // String ids of the main menu rows (table 7).
    static final int NEW_GAME = 3, RESUME = 4, MORE_GAMES = 5, SOUND_ON = 8, SOUND_OFF = 12, HELP = 9, CREDITS = 10, QUIT = 11;

    /**
     * Runs once, so all the tests share one emulator and one game.
     */
    @BeforeClass
    public static void startGame() {
        Game.start();
    }

    @Test
    public void a1_startPromptAsksForSoundWithTwoSoftKeys() {
        assertEquals(3, Game.state());
        assertEquals("MainCanvas", MIDletDisplay.current());
        // Answering the prompt with the right soft key leaves sound off.
        Game.press(Game.SOFT_RIGHT);
        Game.inState(5);
        assertFalse((Boolean) Game.get("GloftMMN", "soundEnabled"));
    }

    @Test
    public void a2_titleLeadsToTheMainMenu() {
        assertNotNull(Game.get("MainCanvas", "titleImage"));
        Game.press(Game.FIRE);
        Game.inState(6);
        // No save yet: no resume row; the promotion module is available.
        int[] ids = {NEW_GAME, MORE_GAMES, SOUND_OFF, HELP, CREDITS, QUIT};
        // menuState[1] holds the row count and menuIds the string id of each row, the same fields
        // Game.choose reads.
        assertEquals(ids.length, Game.num("MainCanvas", "menuState[1]"));
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], Game.num("MainCanvas", "menuIds[" + i + "]"));
        }
    }

    @Test
    public void b_soundOnPlaysTheMenuMusicThroughMmapi() {
        // Choosing the row showing SOUND_OFF turns sound on and relabels that row SOUND_ON;
        // choosing it again turns sound back off, as a1 left it.
        Game.choose(SOUND_OFF);
        assertTrue((Boolean) Game.get("GloftMMN", "soundEnabled"));
        assertEquals(SOUND_ON, Game.num("MainCanvas", "menuIds[2]"));
        assertEquals(4L, Game.num("GloftMMN", "currentSoundId"));
        assertNotNull(Game.get("GloftMMN", "musicPlayer"));
        Game.choose(SOUND_ON);
        assertFalse((Boolean) Game.get("GloftMMN", "soundEnabled"));
        assertEquals(SOUND_OFF, Game.num("MainCanvas", "menuIds[2]"));
    }

    @Test
    public void c_helpPagesAndBack() {
        Game.choose(HELP);
        Game.inState(21);
        assertEquals(0L, Game.num("MainCanvas", "substate"));
        Game.press(Game.FIRE);
        assertEquals(1L, Game.num("MainCanvas", "substate"));
        Game.press(Game.SOFT_LEFT);
        Game.inState(6);
    }

    @Test
    public void d_creditsScrollAndBack() {
        Game.choose(CREDITS);
        Game.inState(20);
        // The page lives in mode; waitFor polls every 20 ms for up to 20 s, so the credits have to
        // move on with no key pressed.
        long page = Game.num("MainCanvas", "mode");
        Game.waitFor("next credits page", () -> Game.num("MainCanvas", "mode") != page, 20000);
        Game.press(Game.SOFT_LEFT);
        Game.inState(6);
    }

    @Test
    public void e_moreGamesOpensThePromotionPageAndComesBack() {
        Game.choose(MORE_GAMES);
        Game.inState(23);
        // press has already waited five frames, so state 23 here means FIRE kept the promotion
        // page up.
        Game.press(Game.FIRE);
        assertEquals(23, Game.state());
        Game.press(Game.SOFT_LEFT);
        Game.inState(6);
    }
}
