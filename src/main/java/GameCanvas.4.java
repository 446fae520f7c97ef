import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

     static boolean initialized = false;
     static int language;
     static byte[][] dataBlocks;
    // Animation sequence: [0] is the current position, the rest are animation ids
     static byte[] animFrames;
             static int[] counters;
     static byte[] frameBuffer;
    // Current screen/state id (a negative value ends the game loop)
     static int screenState;
     static boolean needsRedraw;
     static boolean justShown;
     static Sprite2[] sprites;
     static AnimData[] levelList;
    // UI sprite list
     static Sprite2[] hudSprites;
    // Vibration toggle
     static byte vibrateEnabled;
    // Current graphics context (set per frame)
     static Graphics currentGraphics;

    // Constructor: allocates the key buffers and runs the startup steps
    GameCanvas() {
        // Per-key state (0 = idle, >0 = held frames, <0 = released)
        keyStates = new byte[15];
        // Per-key pending state (used to accumulate input between frames)
        keyStates2 = new byte[15];

        setScene(0);
        initSettingsStore();
        loadSettingValues();
    }
    // Called when the device hides the app: pause and try to pause media
     private long loopStart;
    public final void hideNotify() {
        paused = true;
        clearKeys();
        if (GloftMMN.currentSound >= 0 && GloftMMN.isSoundPlaying(GloftMMN.currentSound)) {
            GloftMMN.stopSound(GloftMMN.currentSound);
            // Sound is resumed on show only if it was actually playing when hidden.
            resumeNeeded = true;
        }
    }

    // Called when the app becomes visible: resume loop and media
     static boolean resumeNeeded;
     /** When true, the game loop should not update gameplay/logic. */
 static boolean paused;
    public final void showNotify() {
        if (resumeNeeded) {
            resumeNeeded = false;
            // The paused sound is not restarted on these screen states. resumeNeeded is still
            // cleared.
            if (screenState != 6
                    && screenState != 5
                    && screenState != 20 && screenState != 21 && screenState != 19) {
               GloftMMN.playSound(GloftMMN.currentSound);
            }
        }
        needsRedraw = true;
        paused = false;
        justShown = true;
        // Resetting this keeps the first frameDelta after a resume from including the time spent
        // hidden.
        lastFrameTime = System.currentTimeMillis();
    }

    // Signal the loop to exit gracefully
    static void requestExit() {
        // The loop exits after the current iteration finishes, not immediately.
        screenState = -1;
    }
    // Frame timing state
     static long frameTime;
     private boolean started = false;

 static long frameCount;
    // Milliseconds elapsed for current frame

 static long frameDelta;
    // Timestamp of the previous frame
    private static long lastFrameTime;
    // Set once paint has finished drawing a frame
       private boolean frameDone;
    public static Image keypadImage;
  /** True while the screen is in portrait orientation (width < height). */
 public static boolean portrait;
    // Main game loop: runs as a thread, drives render + timing
    public final void run() {
        try {
            // keypadImage stays null if loading fails, and the next run() tries again.
            if (keypadImage == null) {
                keypadImage = Image.createImage("keypad.png");
            }
        }
        catch (Exception e)
        {

        }
        System.out.println("/keypad.png ");
        setFullScreenMode(true);
        // The static flag keeps the panel from being initialized again if run() is started again.
        if (!initialized) {
        	System.out.println(" IGP INITIALIZED  ");
            InGamePanel.initialize(
               GloftMMN.instance, GloftMMN.canvas, 320,
                222);
            initialized = true;
        }



        started = true;
        // Loop until exit is requested
        while (screenState >= 0) {
            loopStart = System.currentTimeMillis();
            if (!paused) {
                frameDone = false;
                // While paused there is no repaint, and the loop only sleeps to the frame
                // interval.
                repaint();

                // Wait until paint completes to avoid overlapping renders
                while (!frameDone) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {
                    }
                }
            }

            long elapsed;
            // A negative elapsed time (clock moved back) or a frame of 1 second or more skips the
            // wait, so the loop never stalls on a bad clock.
            if ((elapsed = System.currentTimeMillis() - loopStart) < 1000L) {
                if (elapsed >= 0L) {
                    // Target ~15 FPS (66ms per frame)
                    while (System.currentTimeMillis() - loopStart < 66L) {
                        try {
                            Thread.sleep(1L);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        // This is reached only after screenState goes negative.
        GloftMMN.instance.destroyApp(true);
    }
    // Main render entry point (called by LCDUI)
    public final void paint(Graphics graphics) {
            if (getWidth() < getHeight()) {
                // Portrait mode: draw warning and stop gameplay from running
                drawPortraitWarning(graphics);
                // The portrait flag makes this edge-triggered. hideNotify runs once on entering
                // portrait and showNotify runs once on leaving it, not on every repaint.
                if (!portrait){
                    portrait = true;
                    hideNotify();
                }

                return;
            }
            if (portrait) {portrait = false;
            	showNotify();
            }

            // Landscape mode: render normal frame
            paintFrame(graphics);
    }

    private void drawPortraitWarning(Graphics g) {
        try {
            g.setColor(0x000000);
            g.setClip(0, 0, getWidth(), getHeight());
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFFFFF);
            int x = getWidth() >> 1;
            int y = getHeight() >> 1;
            // Anchor 17 is HCENTER|TOP. Lines are spaced 20 px around the screen center. Any
            // language above 6 leaves only the black fill.
            if (language == 0) {
                // English message
                g.drawString("THIS GAME", x, y - 70, 17);
                g.drawString("IS NOT SUPPORTED", x, y - 50, 17);
                g.drawString("IN PORTRAIT MODE.", x, y - 30, 17);
                g.drawString("PLEASE SWITCH", x, y - 10, 17);
                g.drawString("YOUR DEVICE", x, y + 10, 17);
                g.drawString("BACK TO", x, y + 30, 17);
                g.drawString("LANDSCAPE", x, y + 50, 17);
                g.drawString("MODE.", x, y + 70, 17);
                return;
            }
            if (language == 1) {
                // German message
                g.drawString("DIESES SPIEL", x, y - 50, 17);
                g.drawString("FUNKTIONIERT", x, y - 30, 17);
                g.drawString("NICHT IM", x, y - 10, 17);
                g.drawString("HOCHFORMAT.", x, y + 10, 17);
                g.drawString("STELLE DAS", x, y + 30, 17);
                g.drawString("DISPLAY AUF", x, y + 50, 17);
                g.drawString("QUERFORMAT UM.", x, y + 70, 17);
                return;
            }
            if (language == 2) {
                // French message
                g.drawString("CE JEU", x, y - 70, 17);
                g.drawString("N'EST PAS", x, y - 50, 17);
                g.drawString("SUPPORTÉ EN", x, y - 30, 17);
                g.drawString("MODE PORTRAIT.", x, y - 10, 17);
                g.drawString("VEUILLEZ", x, y + 10, 17);
                g.drawString("PASSER", x, y + 30, 17);
                g.drawString("EN MODE", x, y + 50, 17);
                g.drawString("PAYSAGE.", x, y + 70, 17);
                return;
            }
            if (language == 3) {
                // Spanish message
                g.drawString("EL JUEGO NO", x, y - 70, 17);
                g.drawString("ES COMPATIBLE", x, y - 50, 17);
                g.drawString("CON EL MODO", x, y - 30, 17);
                g.drawString("RETRATO.", x, y - 10, 17);
                g.drawString("POR FAVOR,", x, y + 10, 17);
                g.drawString("CAMBIA TU", x, y + 30, 17);
                g.drawString("DISPOSITIVO A", x, y + 50, 17);
                g.drawString("MODO APAISADO.", x, y + 70, 17);
                return;
            }
            if (language == 4) {
                // Italian message
                g.drawString("QUESTO GIOCO", x, y - 70, 17);
                g.drawString("NON SUPPORTA", x, y - 50, 17);
                g.drawString("LA MODALITÀ", x, y - 30, 17);
                g.drawString("PORTRAIT.", x, y - 10, 17);
                g.drawString("RIPORTA IL", x, y + 10, 17);
                g.drawString("TUO DISPOSITIVO", x, y + 30, 17);
                g.drawString("IN MODALITÀ", x, y + 50, 17);
                g.drawString("LANDSCAPE.", x, y + 70, 17);
                return;
            }
            if (language == 5) {
                // Portuguese message
                System.out.println(" inside portugues");
                g.drawString("ESTE JOGO", x, y - 70, 17);
                g.drawString("NÃO É SUPORTADO", x, y - 50, 17);
                g.drawString("EM MODO", x, y - 30, 17);
                g.drawString("VERTICAL.", x, y - 10, 17);
                g.drawString("POR FAVOR,", x, y + 10, 17);
                g.drawString("TROCA O TEU", x, y + 30, 17);
                g.drawString("DISPOSITIVO PARA", x, y + 50, 17);
                g.drawString("O MODO HORIZONTAL.", x, y + 70, 17);
                return;
            }
            if (language == 6) {
                // Brazilian Portuguese message
                System.out.println(" inside BR");
                g.drawString("ESTE JOGO", x, y - 70, 17);
                g.drawString("NÃO RODA NO ", x, y - 50, 17);
                g.drawString("MODO RETRATO.", x, y - 30, 17);
                g.drawString("FAVOR MUDAR", x, y - 10, 17);
                g.drawString("SEU APARELHO", x, y + 10, 17);
                g.drawString("PARA O", x, y + 30, 17);
                g.drawString("MODO", x, y + 50, 17);
                g.drawString("PAISAGEM.", x, y + 70, 17);
                return;
            }

        } catch (Exception e) {

            System.out.println("ERROR in LANDSCAPE : " + e);
        }
    }

    // Renders one frame and tells the game loop that painting is done
    private void paintFrame(Graphics g) {
        updateAndRender(g);

        frameDone = true;
    }
    // Updates gameplay and renders the current screen
    private void updateAndRender(Graphics g) {
        // paint can be delivered before run() reaches the loop. Until started is set, nothing is
        // updated, but paintFrame still marks the frame done.
        if(!started)
            return ;
        // Do not update gameplay/logic while paused.
        if (paused) return;

        frameTime = System.currentTimeMillis();
        frameDelta = frameTime - lastFrameTime;
        lastFrameTime = frameTime;
        frameCount += 1L;

        // Render current screen, with error logging
        try {
            currentGraphics = g;
            paintState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The snapshot is taken after the screen update, so paintState reads the keys captured
        // at the end of the previous frame.
        updateKeys();
        GloftMMN.endFrame();
        // needsRedraw and justShown last for exactly one updated frame.
        needsRedraw = false;
        justShown = false;
    }

    protected final void keyPressed(int key){
        byte keyIndex = mapKey(key);

        // A key that is already held ignores auto-repeat presses. A release that has not been
        // consumed yet (negative) is restarted at 1.
        if (keyStates2[keyIndex] > 0)
        {

        }
        else{


            if (keyStates2[keyIndex] < 0)
                keyStates2[keyIndex] = 0;

            // The cap of 126 keeps the byte from overflowing, since updateKeys also stops
            // incrementing at 126.
            if (keyStates2[keyIndex] < 126)
                keyStates2[keyIndex]++;


        }



    }

    protected final void keyReleased(int key){
        byte keyIndex = mapKey(key);
        {
            if (keyStates2[keyIndex] > 0)
            {
                if (keyStates2[keyIndex] == 1)
                {
                    tappedKey = keyIndex;
                }

                // The hold count becomes negative, so the release keeps its duration.
                // tappedKey is set only when the key is released while its count is still 1.
                keyStates2[keyIndex]  *=   -1  ;

            }
            else
            {

            }
        }
    }

    static int tappedKey;
    static boolean selectPressed;
    private static byte mapKey(int key){


        // Every call clears navigationKey. Only UP/DOWN/LEFT/RIGHT/CENTER game-action codes set it
        // again, so the numeric keys leave it false.
        navigationKey = false;
        if (key == -6) {
        	return 14;
        }
        if (key == -7) {
            return 13;
        }
        // This check runs before Math.abs, so 53 maps to 5 without setting navigationKey. -5 maps
        // to 5 with navigationKey set.
        if (key == 53) { // num 5
        return 5;}
        {
        // After abs, a negative code such as -1 matches the same branch as 1.
        int gameKey = Math.abs(key);

          if (gameKey == 1) {
        	  navigationKey = true; //UP
        	  return 1;
        	  }
          if (gameKey == 3) {
        	  navigationKey = true; //LEFT
        	  return 3;
        	  }
          if (gameKey == 4) {
        	  navigationKey = true; //RIGHT
        	return 4; 
        	  }
          if (gameKey == 2) {
        	  navigationKey = true; //DOWN
        	return 2; 
        	  }
          
          if (gameKey == 5) {
        	  navigationKey = true; //CENTER
        	  return 5;
        	  }

          //    num 0-9, * and #
            if (gameKey == 35) {
            	
                return 12; //#
            }
           if (gameKey == 42) {
	        	
	            return 11; // *
	        }
            if (gameKey == 48) {
            	//0
              return 6 ;
            }
           if (gameKey == 49) {
	        	//1 
	            return 7;
	        }
           if (gameKey == 50) {
	        	//2 
	            return 1;
	        }
           if (gameKey == 51) {
	        	//3
	           return 8;
	        }
           if (gameKey == 52) {
	        	//4 
	       	return 3;
	       }  
           if (gameKey == 54) {
	        	//6 
	       	return 4;
	       }
           if (gameKey == 55) {
	        	//7 
	       	return 9;
	       }
           if (gameKey == 56) {
	        	//8
	       	return 2;
	       }
           if (gameKey == 57) {
	        	//9 
	           return 10;
	       }

        }


    	// Unmapped keys all share slot 0, so index 0 is never tied to a single key.
    	return 0; 
    }
     // Input storage arrays
     static byte[] keyStates;
     static byte[] keyStates2;
     static boolean navigationKey;
    // keyStates2 (pending) -> keyStates (stable for this frame)
    private static void updateKeys() {

        // Run once per frame. A negative (released) count is visible in keyStates for exactly one
        // frame and then becomes 0. A held count climbs by 1 per frame up to 126.
        for (int i = 0; i < 15; i++) {
            keyStates[i] = keyStates2[i];
            if (i == 5)
            {
                selectPressed = false;
                // selectPressed is true only on the first frame of the key at index 5, or on a release
                // that happened at count 1.
                if (keyStates2[i] == 1 || keyStates2[i] == -1)
                {
                    selectPressed = true;
                }
            }

            if (keyStates2[i] != 0) {
                if (keyStates2[i] < 0) {
                    keyStates2[i] = 0;
                } else if (keyStates2[i] < 126) {
                    keyStates2[i]++;
                    // Soft keys count as released right after one frame
                    if (i >= 13)
                        keyStates2[i] *= -1;
                }
            }
        }
    }

    // Clear all buffered key states
    private static void clearKeys() {
        for (int i = 0; i < 15; i++) {
            keyStates[i] = 0;
            keyStates2[i] = 0;
        }
    }

    // Draws HUD frame 86 and the animated sprite at (screenX, screenY), advancing its animation sequence

    private static void drawSprite(Graphics g, int screenX, int screenY) {

        hudSprites[17].d.paintAnimFrame(g, 86, 0, screenX, screenY, 0, 0, 0);

        Sprite2 sprite = sprites[0];
        // Sprite coordinates have 8 fractional bits, so screen x 10 is stored as 2560.
        sprite.x=(screenX)<<8;
        sprite.y=(screenY)<<8;
        sprite.d.currentPalette = levelList[0].data[15];
        sprite.paint(g);
        sprite.update();



        if (sprite.isAnimDone()) {
            animFrames[0]++;
            // The position in [0] wraps over the ids stored after it. With length 4, positions
            // 0..2 select ids at indexes 1..3. The array needs length >= 2 or the modulo divides
            // by zero.
            animFrames[0] %= (animFrames.length - 1);
            sprite.setAnim(animFrames[animFrames[0] + 1]);
        }

    }

    private static void vibrate(int duration) {
        // Vibration runs only when the setting is exactly 1. Failures from the display are
        // ignored.
        if (vibrateEnabled ==1)
        try
        {
        Display.getDisplay(GloftMMN.instance).vibrate(duration);
        }
        catch(Exception e)
        {
        }

    }


}
