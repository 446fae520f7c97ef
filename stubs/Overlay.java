import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the "more games" promotion module, an ad service that is not part of this
 * project. It answers as an available module would: the main menu shows its entry, state 23
 * shows a plain page through draw, and the back key (input code 26) ends it. It holds only the
 * members that MainCanvas calls.
 */
final class Overlay {

    private static boolean ready;
    private static boolean visited;
    private static String text = "";
    private static int width;
    private static int height;

    static void init(MIDlet midlet, Display display, int screenWidth, int screenHeight) {
        width = screenWidth;
        height = screenHeight;
        ready = midlet != null && display != null;
    }

    static boolean isVisible() {
        return ready;
    }

    static boolean isDone() {
        return visited;
    }

    static void showText(String message, int unused) {
        text = message;
    }

    /**
     * 26 is the back key; every other code keeps the page open.
     */
    static boolean handleChoice(int choice) {
        if (choice == 26) {
            visited = true;
            return true;
        }
        return false;
    }

    static void draw(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        g.setFont(Font.getDefaultFont());
        g.drawString("MORE GAMES", width / 2, height / 3, Graphics.HCENTER | Graphics.TOP);
        g.drawString(text, width / 2, height / 2, Graphics.HCENTER | Graphics.TOP);
        g.drawString("BACK", 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
    }
}
