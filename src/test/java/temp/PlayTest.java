/*
 * Checks on a Klondike board the pause screen 18, the won screen 13, the restart question on
 * screen 20, the game clock and the game saved on quit. Screens and piles change through key
 * presses and the harness's frames(); the clock only advances while runClock runs the game's own
 * loop on a second thread. runClock starts that loop, sleeps, clears running and joins the thread,
 * so no frame runs while the test checks elapsedTime.
 */
package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.Pile;
import unnamed.SolitaireCanvas;

/** The pause menu, the result screens, the timer and the resume question, on a Klondike board. */
public class PlayTest extends GameHarness {

    /** A new Klondike deal with the timer off (0) or on (1), landed. */
    private static void startKlondike(int timer) {
        startGame(KLONDIKE, timer, false);
        settle();
        // Screen 12 is the board; the deal has landed after settle().
        assertEquals(12, game.screen);
    }

    /** Runs the game's own frame loop, which keeps the clock, for ms. */
    private static void runClock(long ms) throws InterruptedException {
        // running is set before the thread starts and cleared after the sleep; join() waits until
        // the loop has ended.
        game.running = true;
        Thread loop = new Thread(game);
        loop.start();
        Thread.sleep(ms);
        game.running = false;
        loop.join();
    }

    @Test
    public void theSoftKeyPausesAndResumeRunsTheTimerAgain() throws Exception {
        startKlondike(1);
        // SOFT_LEFT on the board opens screen 18 and pauses the timer.
        press(SOFT_LEFT);
        assertEquals(18, game.screen);
        assertTrue(game.timerPaused);
        String paused = game.elapsedTime;
        // Two seconds of the loop while paused leave elapsedTime as it was.
        runClock(2000);
        assertEquals(paused, game.elapsedTime);
        // FIRE on the first line of screen 18 returns to the board and restarts the timer.
        press(FIRE);
        assertEquals(12, game.screen);
        assertFalse(game.timerPaused);
        runClock(2000);
        assertNotEquals(paused, game.elapsedTime);
    }

    @Test
    public void theTimeOfAWonGameGoesIntoItsBestScores() throws Exception {
        startKlondike(1);
        // Empties the tables so this game's time takes slot 0.
        game.resetScores();
        runClock(2000);
        Pile foundation = game.piles[game.firstFoundation];
        // Moves every card of the piles before firstFoundation, then every tableau card, onto the
        // first foundation; the next frame finds the game won and shows screen 13.
        for (int i = 0; i < game.firstFoundation; i++)
            while (game.piles[i].size > 0)
                foundation.push(game.piles[i].pop());
        for (int i = 0; i < game.tableau.length; i++)
            while (game.tableau[i].size > 0)
                foundation.push(game.tableau[i].pop());
        frames(1);
        assertEquals(13, game.screen);
        assertNotEquals("00:00", game.elapsedTime);
        // The time of the won game is in slot 0 of table 0, Klondike's.
        assertEquals(game.elapsedTime, game.midlet.pref.bestTimes[0][0]);
    }

    @Test
    public void withTheTimerOffNoTimeRuns() throws Exception {
        startKlondike(0);
        String before = game.elapsedTime;
        runClock(2000);
        frames(1);
        // With the timer off, the timer stays paused and two seconds of the loop leave elapsedTime
        // unchanged.
        assertTrue(game.timerPaused);
        assertEquals(before, game.elapsedTime);
    }

    @Test
    public void theExtraCommandIsIgnoredWhileCardsMove() {
        startKlondike(0);
        // While movingCount is not 0, the pause command is ignored and the board stays.
        game.movingCount = 1;
        game.onSoftKey(game.commandPause);
        assertEquals(12, game.screen);
        game.movingCount = 0;
        // With nothing moving, hideNotify, which MIDP calls when the canvas is hidden, opens the
        // pause screen.
        game.hideNotify();
        assertEquals(18, game.screen);
    }

    @Test
    public void soundIsToggledOnItsLineAndKept() {
        startKlondike(0);
        // The second line of screen 18 is the sound setting; RIGHT and LEFT each flip it.
        press(SOFT_LEFT, DOWN);
        boolean before = game.midlet.pref.soundOn;
        press(RIGHT);
        assertEquals(!before, game.midlet.pref.soundOn);
        press(LEFT);
        assertEquals(before, game.midlet.pref.soundOn);
    }

    @Test
    public void restartDealsANewGameOfTheSameVariant() {
        startKlondike(0);
        // The top card of the seventh column is kept to tell the new deal from this one.
        unnamed.Card top = game.tableau[game.tableauStart + 6].top();
        // The third line of screen 18 opens screen 20; FIRE on its first answer returns to 18.
        press(SOFT_LEFT, DOWN, DOWN, FIRE);
        assertEquals(20, game.screen);
        press(FIRE);
        assertEquals(18, game.screen);
        // The same line again, then the second answer, deals a new game of the same variant.
        press(DOWN, DOWN, FIRE, DOWN, FIRE);
        settle();
        assertEquals(12, game.screen);
        assertEquals(0, game.gameType);
        assertNotEquals(top, game.tableau[game.tableauStart + 6].top());
    }

    @Test
    public void quitSavesTheGameAndTheResumeQuestionLoadsIt() throws Exception {
        startKlondike(0);
        int stock = game.piles[0].size;
        quitToMainMenu();
        // Quitting wrote record 2 of the game's store; false opens the store without creating it.
        RecordStore store = RecordStore.openRecordStore(SolitaireCanvas.recordStoreName, false);
        assertTrue(store.getRecord(2).length > 1);
        store.closeRecordStore();

        // resume true loads that record; the stock has the same number of cards.
        startGame(KLONDIKE, 0, true);
        settle();
        assertEquals(12, game.screen);
        assertEquals(stock, game.piles[0].size);
    }

    @Test
    public void theWonScreenOffersANewGameOrTheMenu() {
        startKlondike(0);
        // setScreen(13) opens the won screen directly; its first entry deals a new game.
        game.setScreen(13);
        press(FIRE);
        settle();
        assertEquals(12, game.screen);
        game.setScreen(13);
        // Its second entry goes to screen 5 and leaves gameType at 8, as quitting does in
        // SpiderTest.
        press(DOWN, FIRE);
        assertEquals(5, game.screen);
        assertEquals(8, game.gameType);
    }
}
