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
    // Number keys: 0, and 1, 3, 7, 9 walk along the map's axes (-x, -y, +y, +x).
    static final int KEY0 = 48, KEY1 = 49, KEY3 = 51, KEY7 = 55, KEY9 = 57;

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

    /** Sets a static field, or an element at the end of a path: set("MainCanvas", "players[0].stats[22]", 0). */
    static void set(String cls, String path, Object value) {
        try {
            int cut = path.lastIndexOf('[');
            if (cut > 0 && path.endsWith("]") && path.lastIndexOf('.') < cut) {
                Array.set(get(cls, path.substring(0, cut)), Integer.parseInt(path.substring(cut + 1, path.length() - 1)), value);
                return;
            }
            field(type(cls), path).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(String cls, String name, Object... args) {
        return run(type(cls), null, name, args);
    }

    /** Calls an instance method of the program: invoke(actor, "setAnim", 1). */
    static Object invoke(Object target, String name, Object... args) {
        return run(target.getClass(), target, name, args);
    }

    private static Object run(Class<?> owner, Object target, String name, Object... args) {
        try {
            for (Method m : owner.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
            throw new AssertionError("no method " + owner.getName() + "." + name);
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
        down(keyCode);
        sleep(millis);
        up(keyCode);
    }

    static void down(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void up(int keyCode) {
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

    static long mode() {
        return num("MainCanvas", "mode");
    }

    /** Waits for play (state 8) in the given mode. */
    static void inMode(int mode) {
        waitFor("mode " + mode, () -> state() == 8 && mode() == mode, 20000);
        frames(2);
    }

    static long x() {
        return num("MainCanvas", "players[0].position[0]");
    }

    static long y() {
        return num("MainCanvas", "players[0].position[1]");
    }

    static long stat(int i) {
        return num("MainCanvas", "players[0].stats[" + i + "]");
    }

    static int messages() {
        return ((java.util.Vector<?>) get("Hero", "messageQueue")).size();
    }

    static Object message(int i) {
        return ((java.util.Vector<?>) get("Hero", "messageQueue")).elementAt(i);
    }

    /** Main menu, new game, the character creator confirmed as it opens: play in scene 0. */
    static void newGame() {
        toMainMenu(SOFT_RIGHT);
        choose(MenuJobsTest.NEW_GAME);
        inState(17);
        press(SOFT_RIGHT);
        press(LEFT);
        press(FIRE);
        inMode(0);
    }

    /** Pages through queued messages and objective pages until play goes on in mode 0. */
    static void clearMessages() {
        for (int quiet = 0; quiet < 10; ) {
            frames(4);
            if (state() == 16) {
                press(SOFT_LEFT);
                quiet = 0;
            } else if (mode() == 17) {
                press(FIRE);
                quiet = 0;
            } else if (mode() == 0 && messages() == 0) {
                quiet++;
            }
        }
    }

    /** Walks along the map axes to the centre of tile (tx, ty), around what blocks one axis. */
    static void walkTo(int tx, int ty) {
        long gx = (tx << 8) + 127, gy = (ty << 8) + 127;
        boolean other = false;
        for (int i = 0; i < 60; i++) {
            if (mode() != 0) {
                clearMessages();
            }
            long dx = gx - x(), dy = gy - y();
            if (Math.abs(dx) < 50 && Math.abs(dy) < 50) {
                frames(3);
                return;
            }
            long x = x(), y = y();
            // About 720 units (2.8 tiles) a second along an axis.
            boolean alongX = (Math.abs(dx) >= Math.abs(dy)) != other && Math.abs(dx) >= 50 || Math.abs(dy) < 50;
            long d = alongX ? dx : dy;
            hold(alongX ? (d > 0 ? KEY9 : KEY1) : (d > 0 ? KEY7 : KEY3), Math.max(40, Math.min(700, Math.abs(d) * 1000 / 720)));
            other = x == x() && y == y() && !other;
        }
        throw new AssertionError("could not walk to " + tx + "," + ty + ", at " + (x() >> 8) + "," + (y() >> 8));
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
