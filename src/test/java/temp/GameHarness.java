package temp;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless mode (record stores in memory, MIDlet classes
 * on the test's class loader), follows its frame loop to the first screen that waits for a key,
 * then stops the loop and fires its way to the main menu: tests drive the game with its own keys
 * and frames.
 */
public abstract class GameHarness {
    protected static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8,
            LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    protected static Game game;
    /** The screens the frame loop went through at the start. */
    protected static Vector startScreens = new Vector();
    private static Graphics g;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (game != null)
            return;
        Headless.main(new String[] {"--appclassloader", "system", "temp.EXLSolitaire8x1"});
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            EXLSolitaire8x1 midlet = EXLSolitaire8x1.instance;
            if (midlet != null && midlet.canvas != null) {
                Integer screen = new Integer(midlet.canvas.screen);
                if (startScreens.isEmpty() || !startScreens.lastElement().equals(screen))
                    startScreens.addElement(screen);
                if (screen.intValue() == 3 || screen.intValue() == 4)
                    break;
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no key screen reached: " + startScreens);
            Thread.sleep(2);
        }
        game = EXLSolitaire8x1.instance.canvas;
        game.running = false;
        game.loopThread.join();
        // The emulator no longer paints the canvas: the tests' frames are the only ones.
        Display.getDisplay(EXLSolitaire8x1.instance).setCurrent(new Form(""));
        while (game.isShown())
            Thread.sleep(5);
        g = Image.createImage(game.screenWidth, game.screenHeight).getGraphics();
        // Fire on the language and sound screens leads to the main menu.
        while (game.screen != 5 && startScreens.size() < 8) {
            press(FIRE);
            startScreens.addElement(new Integer(game.screen));
        }
    }

    /** Presses each key, with a frame after each. */
    protected static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            game.keyPressed(keys[i]);
            frames(1);
        }
    }

    protected static void frames(int count) {
        for (int i = 0; i < count; i++)
            game.paint(g);
    }

    /** Frames until nothing moves, is queued or deals, two frames running. */
    protected static void settle() {
        for (int i = 0, idle = 0; i < 5000 && idle < 2; i++) {
            frames(1);
            idle = game.showHints || game.dealing || game.cursorMoving || game.movingCount != 0
                    || game.queuedCount != 0 ? 0 : idle + 1;
        }
    }

    /** To the main menu with no game, the way quitting a game leads there. */
    protected static void toMainMenu() {
        game.gameType = 8;
        game.resetGame();
        game.selection = 0;
        game.setSoftKeys(1);
        game.setScreen(5);
        frames(1);
    }
}
