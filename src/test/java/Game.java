import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet as a phone does: MicroEmulator headless in this JVM, the program loaded by the
 * emulator's MIDlet class loader, keys sent to the canvas through the display. The game's state is
 * read through that class loader. Each test class runs in a JVM of its own (see pom.xml).
 */
final class Game {
    // The key codes MainCanvas.keyToIndex reads.
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    private static ClassLoader loader;

    static void start() {
        Headless.main(new String[] {"--resizableDevice", "176", "208", "GloftMMN"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("start-up prompt", () -> num("MainCanvas", "state") == 3, 30000);
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a static field, following ".name" and "[i]" steps: get("Hero", "timers[0]"). */
    static Object get(String cls, String path) {
        try {
            Object value = null;
            Class<?> owner = type(cls);
            for (String step : path.replace("[", ".[").split("\\.")) {
                if (step.startsWith("[")) {
                    value = Array.get(value, Integer.parseInt(step.substring(1, step.length() - 1)));
                } else {
                    Field f = field(value == null ? owner : value.getClass(), step);
                    value = f.get(value);
                }
            }
            return value;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static long num(String cls, String path) {
        return ((Number) get(cls, path)).longValue();
    }

    static void set(String cls, String name, Object value) {
        try {
            field(type(cls), name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(String cls, String name, Object... args) {
        try {
            for (Method m : type(cls).getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new AssertionError("no method " + cls + "." + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static long frame() {
        return num("MainCanvas", "frameNumber");
    }

    static void frames(int n) {
        long until = frame() + n;
        // A destroyed game (state -1) paints no more frames.
        waitFor(n + " frames", () -> frame() >= until || state() < 0, 20000);
    }

    /** Presses and releases a key over a few frames, as a player's tap. */
    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        frames(2);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        frames(3);
    }

    /** Holds a key for the given time in milliseconds. */
    static void hold(int keyCode, long millis) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        frames(3);
    }

    static long state() {
        return num("MainCanvas", "state");
    }

    /** Waits until MainCanvas.state is the given one. */
    static void inState(int state) {
        waitFor("state " + state, () -> state() == state, 15000);
        frames(2);
    }

    /** Moves the selection of the shared menu to the row showing string id and confirms it. */
    static void choose(int stringId) {
        int rows = (int) num("MainCanvas", "menuState[1]");
        for (int i = 0; i < rows && num("MainCanvas", "menuIds[" + num("MainCanvas", "menuState[0]") + "]") != stringId; i++) {
            press(DOWN);
        }
        if (num("MainCanvas", "menuIds[" + num("MainCanvas", "menuState[0]") + "]") != stringId) {
            throw new AssertionError("no menu row " + stringId);
        }
        press(FIRE);
    }

    /** From the start: sound prompt answered with the given soft key, title, main menu. */
    static void toMainMenu(int softKey) {
        start();
        press(softKey);
        inState(5);
        press(FIRE);
        inState(6);
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + get("MainCanvas", "state")
                        + ", mode " + get("MainCanvas", "mode") + ")");
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
