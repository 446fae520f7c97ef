import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resource-pack reader and its LZMA decoder (GloftMMN), run in the MIDlet's class loader while
 * the game waits on its start-up prompt and reads no pack.
 */
public class PackReaderTest {
    @BeforeClass
    public static void startGame() {
        Game.start();
    }

    @Test
    public void entriesReadForwardAndBackAlike() {
        Game.call("GloftMMN", "openResource", "/2");
        assertEquals(9L, Game.num("GloftMMN", "entryCount"));
        byte[] seven = (byte[]) Game.call("GloftMMN", "readEntry", 7);
        assertNotNull(Game.call("GloftMMN", "readEntry", 8));
        // Seeking backwards decodes the pack again from its start.
        assertArrayEquals(seven, (byte[]) Game.call("GloftMMN", "readEntry", 7));
        assertNull(Game.call("GloftMMN", "readEntry", 9));
        assertNull(Game.call("GloftMMN", "readEntry", -1));
        Game.call("GloftMMN", "closeStream");
    }

    @Test
    public void missingPackHasNoEntries() {
        assertNull(Game.call("GloftMMN", "loadResource", "/99"));
        Game.call("GloftMMN", "openResource", "/99");
        assertEquals(0L, Game.num("GloftMMN", "entryCount"));
        assertNull(Game.call("GloftMMN", "readEntry", 0));
        Game.call("GloftMMN", "closeStream");
    }

    @Test
    public void decoderRefusesInputShorterThanItsHeader() {
        try {
            Game.call("GloftMMN", "decompress", (Object) new byte[12]);
            fail("a 12-byte stream has no room for the 13-byte header");
        } catch (AssertionError e) {
            assertEquals(NegativeArraySizeException.class, e.getCause().getClass());
        }
    }
}
