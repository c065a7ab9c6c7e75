package temp;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import unnamed.Card;
import unnamed.Pile;

/**
 * Starts the MIDlet once in MicroEmulator's headless mode (record stores in memory, MIDlet classes
 * on the test's class loader), follows its frame loop to the first screen that waits for a key,
 * then stops the loop and fires its way to the main menu: tests drive the game with its own keys
 * and frames.
 */
public abstract class GameHarness {
    /**
     * Fire is the 5 key. The soft keys use the emulator's negative codes, and soft left on the
     * board opens the pause menu (screen 18, see quitToMainMenu).
     */
    protected static final int FIRE = Canvas.KEY_NUM5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * The arrow keys. In MicroEmulator only they carry a game action (the digit keys have none):
     * the boards move their cursors by game action alone, the menus take a digit or a game action.
     */
    protected static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /** The variants as game select numbers them (Game.gameType; 8 is no game). */
    protected static final int KLONDIKE = 0, SPIDER = 1, TRI_PEAKS = 2, FREECELL = 3, GOLF = 4, CANFIELD = 5,
            SCORPION = 6, PAIRS = 7;

    /**
     * Shared by every test class in the JVM: startMidlet starts the MIDlet once, and later classes
     * find this set and return early.
     */
    protected static Game game;
    /** The screens the frame loop went through at the start. */
    protected static Vector startScreens = new Vector();
    /**
     * Graphics of an off-screen image the size of the canvas, so the tests' frames are drawn off
     * the display.
     */
    private static Graphics g;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // A second test class reuses the running MIDlet and whatever board state the previous
        // class left behind.
        if (game != null)
            return;
        Headless.main(new String[] {"--appclassloader", "system", "temp.EXLSolitaire8x1"});
        // Sixty seconds to reach a key screen, after which the class fails and lists the screens
        // it saw.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            EXLSolitaire8x1 midlet = EXLSolitaire8x1.instance;
            if (midlet != null && midlet.canvas != null) {
                Integer screen = new Integer(midlet.canvas.screen);
                // A screen is added only when it differs from the last one, so a screen held for
                // many frames appears once. For example, 1, 1, 2, 3 is recorded as [1, 2, 3].
                if (startScreens.isEmpty() || !startScreens.lastElement().equals(screen))
                    startScreens.addElement(screen);
                // Screens 3 and 4 wait for a key, and polling stops at whichever comes first.
                if (screen.intValue() == 3 || screen.intValue() == 4)
                    break;
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no key screen reached: " + startScreens);
            // The poll is short so that a screen shown for only a few frames is still recorded.
            Thread.sleep(2);
        }
        game = EXLSolitaire8x1.instance.canvas;
        // UP to RIGHT are sent as raw key codes, and the boards move only by game action, so the
        // two must agree or every cursor test would press dead keys.
        if (game.getKeyCode(Canvas.UP) != UP || game.getKeyCode(Canvas.DOWN) != DOWN
                || game.getKeyCode(Canvas.LEFT) != LEFT || game.getKeyCode(Canvas.RIGHT) != RIGHT)
            throw new AssertionError("the emulator's arrow keys are not -1 to -4");
        // The game's own loop is stopped and its thread joined first, so only the tests call
        // keyPressed and paint, and nothing changes between a test's steps.
        game.running = false;
        game.loopThread.join();
        // The emulator no longer paints the canvas: the tests' frames are the only ones.
        Display.getDisplay(EXLSolitaire8x1.instance).setCurrent(new Form(""));
        // setCurrent takes effect later, so wait until the canvas is hidden before the tests paint
        // frames.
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
        // One frame after each key, as the game's loop would run between presses.
        for (int i = 0; i < keys.length; i++) {
            game.keyPressed(keys[i]);
            frames(1);
        }
    }

    protected static void frames(int count) {
        for (int i = 0; i < count; i++)
            game.paint(g);
    }

    /**
     * Frames until nothing moves, is queued or deals and no completed column waits (the board
     * takes no key until then), two frames running.
     */
    protected static void settle() {
        // idle counts quiet frames in a row, and any activity resets it to 0. After 5000 frames
        // the method returns without failing.
        for (int i = 0, idle = 0; i < 5000 && idle < 2; i++) {
            frames(1);
            idle = game.dealAnimationPending || game.dealing || game.cursorMoving || game.movingCount != 0
                    || game.queuedCount != 0 || game.completedColumn != -1 ? 0 : idle + 1;
        }
    }

    /**
     * settle() again while cards still move or wait to: a frame can start moves by itself (an ace
     * to its foundation, a reserve card to an emptied column).
     */
    protected static void waitUntilNothingMoves() {
        // At most 20 settle rounds. If moves keep starting, it returns without failing.
        for (int i = 0; i < 20; i++) {
            settle();
            if (game.movingCount == 0 && game.queuedCount == 0 && !game.cursorMoving)
                return;
        }
    }

    /** Presses each key, then waits until nothing moves. */
    protected static void pressAndWait(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            waitUntilNothingMoves();
        }
    }

    /**
     * Fire as a single tap once nothing moves: the last fire's time, by which a second press
     * within 300 ms counts as a double tap, is set long past. Then waits until nothing moves.
     */
    protected static void fireSingleTap() {
        waitUntilNothingMoves();
        game.lastTapTime = 0;
        press(FIRE);
        waitUntilNothingMoves();
    }

    /**
     * To the main menu with no game, the way the result screen's main menu entry leads there: the
     * board dropped unsaved, and the menu art loaded.
     */
    protected static void toMainMenu() {
        game.gameType = 8;
        game.resetGame();
        game.loadImages(1);
        // With selection 0, the first fire from the menu opens New game (screen 6, checked in
        // startGame).
        game.selection = 0;
        game.setScreen(5);
        frames(1);
    }

    /**
     * From the main menu as a player starts a game: New game, the variant type picked with left,
     * the timer (0 off, 1 on), start; the resume question, when a saved game is offered, answered
     * with resume (which then must be offered) or a new deal; past the rules to the first board
     * frame. The deal has just begun: settle() lets it land.
     */
    protected static void startGame(int type, int timer, boolean resume) {
        toMainMenu();
        press(FIRE);
        assertEquals(6, game.screen);
        // Left steps through the variants until selectedGame matches type.
        while (game.selectedGame != type)
            press(LEFT);
        press(DOWN);
        // One left is enough to switch the timer between 0 and 1.
        if (game.timerChoice != timer)
            press(LEFT);
        press(DOWN, FIRE);
        if (resume)
            assertEquals(19, game.screen);
        // Fire on the resume question's first entry resumes, and down then fire asks for a new
        // deal.
        if (game.screen == 19)
            press(resume ? new int[] {FIRE} : new int[] {DOWN, FIRE});
        // 17 is the rules screen, and fire there leads to the board (12).
        assertEquals(17, game.screen);
        press(FIRE);
        assertEquals(12, game.screen);
    }

    /** Pause, quit, yes, as a player quits a game: the game saves it and the main menu comes back. */
    protected static void quitToMainMenu() {
        press(SOFT_LEFT);
        assertEquals(18, game.screen);
        // Quit is the last pause entry. Screen 21 asks for confirmation, and down then fire
        // answers yes.
        while (game.selection != game.pauseItems.length - 1)
            press(DOWN);
        press(FIRE);
        assertEquals(21, game.screen);
        press(DOWN, FIRE);
        assertEquals(5, game.screen);
    }

    /**
     * After a test, off the board the way a player leaves it: quit from the pause menu (which
     * saves the game), or the result screen's main menu entry.
     */
    protected static void leaveBoardAsPlayer() {
        // Each step falls through to the next, so one call leaves the board, the pause menu or a
        // result screen.
        if (game.screen == 12) {
            waitUntilNothingMoves();
            press(SOFT_LEFT);
        }
        if (game.screen == 18) {
            while (game.selection != game.pauseItems.length - 1)
                press(DOWN);
            press(FIRE, DOWN, FIRE);
        }
        // 13 and 14 are the result screens (a win and a loss in GolfTest). A single down is taken
        // to reach the main menu entry, 4.
        if (game.screen == 13 || game.screen == 14) {
            if (game.resultSelection != 4)
                press(DOWN);
            press(FIRE);
        }
    }

    /** Empties the best scores of variant type (999 is a free slot). */
    protected static void clearBestScores(int type) {
        // Writes straight into the preferences' score array, so no earlier win can take a slot a
        // test expects.
        for (int i = 0; i < game.midlet.pref.bestScores[type].length; i++)
            game.midlet.pref.bestScores[type][i] = 999;
    }

    /** Whether the best scores of variant type list score. */
    protected static boolean inBestScores(int type, int score) {
        int[] best = game.midlet.pref.bestScores[type];
        for (int i = 0; i < best.length; i++)
            if (best[i] == score)
                return true;
        return false;
    }

    /** Each card of the pile as card(Card) gives it, bottom first. */
    protected static String cards(Pile p) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < p.size; i++)
            b.append(card(p.cards[i]));
        return b.toString();
    }

    /** " rank/suit", U face up or d down, * when selected, "@x,y"; " -" for no card. */
    protected static String card(Card c) {
        return c == null ? " -" : " " + c.rank + "/" + c.suit + (c.isFaceUp() ? "U" : "d") + (c.selected ? "*" : "")
                + "@" + c.x + "," + c.y;
    }
}
