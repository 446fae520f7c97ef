import static org.junit.Assert.*;
import org.junit.Test;

public class ScratchMenuTest {
    static void menuTo(int row) {
        while (Game.num("MainCanvas", "menuState[0]") != row) Game.press(Game.DOWN);
    }
    @Test
    public void walk() {
        Game.start();
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("title", () -> Game.num("MainCanvas", "state") == 5, 5000);
        Game.press(Game.FIRE);
        Game.waitFor("menu", () -> Game.num("MainCanvas", "state") == 6, 5000);
        Game.frames(3);
        System.out.println("ROWS " + Game.num("MainCanvas", "menuState[1]") + " hard " + Game.get("GloftMMN","hardMode"));
        for (int i = 0; i < 6; i++) System.out.println("ROW " + i + " id " + Game.get("MainCanvas", "menuIds[" + i + "]"));
        // more games = row 1
        menuTo(1); Game.press(Game.FIRE);
        Game.waitFor("more", () -> Game.num("MainCanvas", "state") == 23, 5000);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("menu", () -> Game.num("MainCanvas", "state") == 6, 5000);
        Game.frames(3);
        menuTo(2); Game.press(Game.FIRE);
        Game.frames(3);
        System.out.println("sound now " + Game.get("GloftMMN","hardMode") + " label " + Game.get("MainCanvas","menuIds[2]"));
        menuTo(3); Game.press(Game.FIRE);
        Game.waitFor("help", () -> Game.num("MainCanvas", "state") == 21, 5000);
        Game.press(Game.FIRE);
        System.out.println("help page " + Game.get("MainCanvas","substate"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("menu", () -> Game.num("MainCanvas", "state") == 6, 5000);
        Game.frames(3);
        menuTo(4); Game.press(Game.FIRE);
        Game.waitFor("credits", () -> Game.num("MainCanvas", "state") == 20, 5000);
        Game.frames(40);
        System.out.println("credits page " + Game.get("MainCanvas","mode"));
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("menu", () -> Game.num("MainCanvas", "state") == 6, 5000);
        Game.frames(3);
        menuTo(5); Game.press(Game.FIRE);
        Game.waitFor("quit", () -> Game.num("MainCanvas", "state") == 22, 5000);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.sleep(2000);
        System.out.println("after quit state " + Game.get("MainCanvas","state"));
    }
}
