/*
 * Drives Tri Peaks end to end. Each test starts a deal, rigs ranks, face states or counters
 * directly on game fields, presses keys and settles, then checks the stock in piles[0], the waste
 * in piles[1], the 4x10 peakCards grid and the counters. moveCount reads 1 after a refused play
 * and 3 after two plays, so it starts at 1 and rises by one per accepted play. Most tests end with
 * quitToMainMenu, while the win test leaves through the score screen.
 */
package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Card;

/** Variant 2, Tri Peaks: deal, plays, stock, win, and the saved game. */
public class TriPeaksTest extends GameHarness {

    /** A new Tri Peaks deal or the saved game resumed, landed. */
    private static void startTriPeaks(boolean resume) {
        startGame(TRI_PEAKS, 0, resume);
        settle();
    }

    /**
     * Flattens the stock, the waste, all 40 peak slots, the counters and the cursor into one
     * string, so a save and resume can be compared with a single equality.
     */
    private static String board() {
        StringBuffer sb = new StringBuffer(cards(game.piles[0]) + "|" + cards(game.piles[1]) + "|");
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 10; c++)
                sb.append(card(game.peakCards[r][c]));
        return sb + "| stock " + game.stockCount + " cleared " + game.peaksCleared + " moves " + game.moveCount
                + " cursor " + game.cursorRow + "," + game.cursorColumn + " " + game.inTableau;
    }

    @Test
    public void theDealBuildsThreePeaksWithTheBottomRowFaceUp() {
        startTriPeaks(false);
        assertEquals(22, game.piles[0].size);
        assertEquals(22, game.stockCount);
        assertEquals(1, game.piles[1].size);
        assertTrue(game.piles[1].top().isFaceUp());
        // Rows of 10, 9, 6 and 3 hold 28 peak cards. Row 3 is the top of the peaks.
        int[] perRow = {10, 9, 6, 3};
        // Each card is indexed by suit * 13 + rank, so 53 slots cover suit 3 with rank 13 at index
        // 52.
        boolean[] seen = new boolean[53];
        for (int r = 0; r < 4; r++) {
            int n = 0;
            for (int c = 0; c < 10; c++) {
                Card k = game.peakCards[r][c];
                if (k == null)
                    continue;
                n++;
                // Only row 0 is dealt face up.
                assertEquals("row " + r + " col " + c, r == 0, k.isFaceUp());
                seen[k.suit * 13 + k.rank] = true;
            }
            assertEquals("row " + r, perRow[r], n);
        }
        assertTrue(game.peakCards[3][0] != null && game.peakCards[3][3] != null && game.peakCards[3][6] != null);
        for (int i = 0; i < 22; i++)
            seen[game.piles[0].cards[i].suit * 13 + game.piles[0].cards[i].rank] = true;
        seen[game.piles[1].top().suit * 13 + game.piles[1].top().rank] = true;
        int distinct = 0;
        for (int i = 0; i < seen.length; i++)
            distinct += seen[i] ? 1 : 0;
        // 28 peak cards, 22 stock cards and 1 waste card make 51, so no card was dealt twice.
        assertEquals(51, distinct);
        quitToMainMenu();
    }

    @Test
    public void aCardOneRankFromTheWasteIsPlayedWrappingKingToAceAndUncoversTheCardAbove() {
        startTriPeaks(false);
        // A king on the waste lets the ace play, because 13 wraps to 1. The two then plays on the
        // ace.
        game.piles[1].top().rank = 13;
        game.peakCards[0][5].rank = 1;
        game.peakCards[0][4].rank = 2;
        Card above = game.peakCards[1][4], beside = game.peakCards[1][3];
        press(FIRE); // the ace at (0,5), the cursor moves left to (0,4)
        settle();
        assertEquals(4, game.cursorColumn);
        press(FIRE); // the two
        settle();
        assertEquals(3, game.piles[1].size);
        assertEquals(2, game.piles[1].top().rank);
        assertNull(game.peakCards[0][4]);
        assertNull(game.peakCards[0][5]);
        // The row 1 card at column 4 turns up once both row 0 cards under it are gone. Its
        // neighbour at column 3 stays down.
        assertTrue(above.isFaceUp());
        assertFalse(beside.isFaceUp());
        assertEquals(3, game.moveCount);
        quitToMainMenu();
    }

    @Test
    public void aCardNotOneRankFromTheWasteIsRefused() {
        startTriPeaks(false);
        game.piles[1].top().rank = 7;
        Card c = game.peakCards[0][5];
        // 9 is two ranks from 7, so the play is refused and nothing moves.
        c.rank = 9;
        press(FIRE);
        settle();
        assertEquals(1, game.piles[1].size);
        assertSame(c, game.peakCards[0][5]);
        assertEquals(22, game.stockCount);
        assertEquals(1, game.moveCount);
        quitToMainMenu();
    }

    @Test
    public void theStockTurnsOneCardAtATimeThenTheCursorGoesBackToThePeaks() {
        startTriPeaks(false);
        // UP leaves the peaks for the stock, which inTableau false shows.
        press(UP);
        settle();
        assertFalse(game.inTableau);
        Card next = game.piles[0].top();
        press(FIRE);
        settle();
        assertEquals(21, game.stockCount);
        assertEquals(21, game.piles[0].size);
        assertSame(next, game.piles[1].top());
        assertTrue(next.isFaceUp());
        // The other 21 turns empty the stock, leaving 1 + 22 = 23 waste cards. The cursor then
        // returns to the peaks at column 5.
        for (int i = 0; i < 21; i++) {
            press(FIRE);
            settle();
        }
        assertEquals(0, game.piles[0].size);
        assertEquals(23, game.piles[1].size);
        assertTrue(game.inTableau);
        assertEquals(5, game.cursorColumn);
        quitToMainMenu();
    }

    @Test
    public void playingTheLastPeakTopWinsAndEntersTheScore() {
        startTriPeaks(false);
        clearBestScores(TRI_PEAKS);
        // Leaves only the top of the third peak, with two peaks already counted as cleared.
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 10; c++)
                if (r != 3 || c != 6)
                    game.peakCards[r][c] = null;
        game.peaksCleared = 2;
        game.peakCards[3][6].flipState = 1;
        // This sets a rank one above the waste, wrapping with % 13 + 1. For example, a waste king
        // gives 13 % 13 + 1 = 1.
        game.peakCards[3][6].rank = game.piles[1].top().rank % 13 + 1;
        // RIGHT from column 5 lands on the only card left, at (3,6).
        press(RIGHT);
        settle();
        assertEquals(3, game.cursorRow);
        assertEquals(6, game.cursorColumn);
        press(FIRE);
        settle();
        assertEquals(3, game.peaksCleared);
        // Screen 13 is the score screen. The move count of 2 is stored as the first best score of
        // variant 2.
        assertEquals(13, game.screen);
        assertEquals(2, game.moveCount);
        assertEquals(2, game.midlet.pref.bestScores[2][0]);
        press(DOWN, FIRE); // main menu
        assertEquals(5, game.screen);
    }

    @Test
    public void aQuitGameIsSavedAndResumesWithTheSamePilesCardsCountersAndCursorColumn() {
        startTriPeaks(false);
        // Plays an ace, then turns one stock card. Setting peaksCleared to 1 checks that this
        // counter is saved too.
        game.piles[1].top().rank = 13;
        game.peakCards[0][5].rank = 1;
        press(FIRE); // a peak card
        settle();
        press(UP);
        settle();
        press(FIRE); // a stock card, the cursor stays on the stock
        settle();
        assertEquals(21, game.stockCount);
        game.peaksCleared = 1;
        String before = board();
        quitToMainMenu();
        startGame(GOLF, 0, false); // Golf's cursor leaves column 5 for its stock
        settle();
        // Golf moves the cursor in between, so the resumed board must bring back the Tri Peaks
        // cursor rather than keep the last one.
        pressAndWait(RIGHT, UP);
        quitToMainMenu();
        startTriPeaks(true);
        assertEquals(before, board());
        press(DOWN); // back to the column the cursor left before the save, and the board plays on
        settle();
        assertTrue(game.inTableau);
        assertEquals(4, game.cursorColumn);
        quitToMainMenu();
    }
}
