/*
 * Plays Golf through the harness. Each test starts a fresh deal from the main menu, then
 * rearranges the piles directly with the helpers below before pressing keys and running frames.
 * Columns 1 to 7 of the tableau hold the deal, piles[0] is the stock and piles[1] the waste. The
 * helpers give each pushed card the column, x and y the deal would give it, so the cursor and the
 * moves treat it like a dealt card. After each test, leaveBoardAsPlayer takes the board off as a
 * player would.
 */
package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import unnamed.Card;
import unnamed.Pile;

/** Variant 4 (Golf), played from the main menu with the game's keys and frames. */
public class GolfTest extends GameHarness {
    @After
    public void leaveBoard() {
        leaveBoardAsPlayer();
    }

    /** A new Golf deal, landed. */
    private static void newGolf() {
        startGame(GOLF, 0, false);
        settle();
    }

    /**
     * A face-up card of this rank, marked landed. The first argument packs suit times 13 plus
     * rank, the way the Klondike tests build it, so every card made here is a spade.
     */
    private static Card card(int rank) {
        Card c = new Card(rank, 1);
        c.landed = true;
        return c;
    }

    /** Puts a card on top of tableau column col, as the deal lays it. */
    private static Card onColumn(int col, int rank) {
        Card c = card(rank);
        Pile p = game.tableau[col];
        c.inTableau = true;
        c.column = col;
        c.x = col * game.columnWidth;
        // The y is taken before the push, so the card lies one offset below the old top: on a
        // dealt column of 5 it becomes index 5 at tableauY + 5 * cardOffset.
        c.y = game.tableauY + p.size * game.cardOffset;
        p.push(c);
        return c;
    }

    private static Card onWaste(int rank) {
        Card c = card(rank);
        // The card sits in the waste's own column at the stock row, where drawn cards lie.
        c.column = game.piles[1].column;
        c.x = c.column * game.columnWidth;
        c.y = game.stockY;
        game.piles[1].push(c);
        return c;
    }

    private static void emptyColumns() {
        // Only columns 1 to 7 are emptied, because tableau[0] and tableau[8] keep size -1 in Golf.
        for (int i = 1; i < 8; i++)
            while (game.tableau[i].size > 0)
                game.tableau[i].pop();
    }

    /**
     * Prints the counters, then columns 1 to 7, the stock and the waste, with each card's face,
     * selection and position. Equal snapshots mean a resume restored all of these.
     */
    private static String snapshot() {
        StringBuffer b = new StringBuffer();
        b.append(game.stockCount).append(' ').append(game.drawCount).append(' ').append(game.moveCount).append(' ').append(game.inTableau).append(' ')
                .append(game.cursorColumn).append(' ').append(game.cursorRow).append('\n');
        Pile[] all = new Pile[9];
        System.arraycopy(game.tableau, 1, all, 0, 7);
        System.arraycopy(game.piles, 0, all, 7, 2);
        for (int i = 0; i < all.length; i++)
            b.append(all[i].column).append(':').append(cards(all[i])).append('\n');
        return b.toString();
    }

    @Test
    public void dealsSevenColumnsOfFiveFaceUpAStockAndOneWasteCard() {
        newGolf();
        boolean[] seen = new boolean[52];
        for (int i = 0; i < game.tableau.length; i++) {
            Pile p = game.tableau[i];
            // Indices outside 1 to 7 are not used by Golf.
            if (i < 1 || i > 7) {
                assertEquals(-1, p.size);
                continue;
            }
            assertEquals(5, p.size);
            for (int j = 0; j < 5; j++) {
                assertTrue(p.cards[j].isFaceUp());
                assertEquals(game.tableauY + j * game.cardOffset, p.cards[j].y);
                // suit * 13 + rank - 1 gives each of the 52 cards its own slot. With 35 + 16 + 1 =
                // 52 cards dealt, the final loop also rules out duplicates.
                seen[p.cards[j].suit * 13 + p.cards[j].rank - 1] = true;
            }
        }
        assertEquals(16, game.stockCount);
        assertEquals(16, game.piles[0].size);
        for (int j = 0; j < 16; j++) {
            assertFalse(game.piles[0].cards[j].isFaceUp());
            seen[game.piles[0].cards[j].suit * 13 + game.piles[0].cards[j].rank - 1] = true;
        }
        assertEquals(1, game.piles[1].size);
        assertTrue(game.piles[1].top().isFaceUp());
        seen[game.piles[1].top().suit * 13 + game.piles[1].top().rank - 1] = true;
        for (int k = 0; k < 52; k++)
            assertTrue("card " + k, seen[k]);
    }

    @Test
    public void columnTopOneRankFromTheWasteGoesToTheWaste() {
        newGolf();
        // The cursor starts over column 4's top. The waste now ends in a 6, and column 4 ends in a
        // 7, one rank above it.
        onWaste(6);
        Card seven = onColumn(4, 7);
        press(FIRE);
        settle();
        assertSame(seven, game.piles[1].top());
        // One dealt waste card plus the 6 and the 7 make 3. Column 4 is back to its 5 dealt cards.
        assertEquals(3, game.piles[1].size);
        assertEquals(5, game.tableau[4].size);
        // The cursor keeps the seven's old height, tableauY + 5 * cardOffset.
        assertEquals(game.tableauY + 5 * game.cardOffset, game.cursorY);
        assertEquals(game.stockY, seven.y);
        assertEquals(12, game.screen);
    }

    @Test
    public void kingDoesNotGoOnAnAce() {
        newGolf();
        Card ace = onWaste(1);
        // Ranks do not wrap, so both cards stay and column 4 still holds 6.
        Card king = onColumn(4, 13);
        press(FIRE);
        settle();
        assertSame(ace, game.piles[1].top());
        assertSame(king, game.tableau[4].top());
        assertEquals(6, game.tableau[4].size);
    }

    @Test
    public void fireOnTheStockTurnsItsTopOntoTheWaste() {
        newGolf();
        Card top = game.piles[0].top();
        // UP takes the cursor from the columns to the stock row.
        press(UP);
        settle();
        assertFalse(game.inTableau);
        assertEquals(game.piles[0].column, game.cursorColumn);
        press(FIRE);
        settle();
        assertEquals(15, game.stockCount);
        assertEquals(15, game.piles[0].size);
        assertEquals(2, game.piles[1].size);
        assertSame(top, game.piles[1].top());
        assertTrue(top.isFaceUp());
        press(DOWN);
        settle();
        assertTrue(game.inTableau);
        // DOWN brings the cursor back to column 4.
        assertEquals(4, game.cursorColumn);
    }

    @Test
    public void cursorSkipsEmptyColumnsAndWraps() {
        newGolf();
        // With column 5 empty, RIGHT from column 4 must skip it.
        while (game.tableau[5].size > 0)
            game.tableau[5].pop();
        press(RIGHT);
        settle();
        assertEquals(6, game.cursorColumn);
        // Row 4 is the top of column 6's five dealt cards.
        assertEquals(4, game.cursorRow);
        press(RIGHT, RIGHT);
        settle();
        // From column 6, RIGHT reaches column 7 and the next RIGHT wraps to column 1.
        assertEquals(1, game.cursorColumn);
        assertEquals(game.columnWidth + 6, game.cursorX);
    }

    /** With the stock gone too, no top fits the waste: the cleared board stays won, its score entered once. */
    @Test
    public void clearingTheLastColumnWinsAndEntersTheScore() {
        newGolf();
        clearBestScores(GOLF);
        emptyColumns();
        while (game.piles[0].size > 0)
            game.piles[0].pop();
        // The counter is kept in step with the emptied stock pile.
        game.stockCount = 0;
        onWaste(4);
        // The 5 is the last card in the columns and fits on the waste's 4, so one fire clears the
        // board.
        onColumn(4, 5);
        press(FIRE);
        settle();
        frames(3);
        assertEquals(13, game.screen);
        assertEquals(game.titleWin, game.resultTitle);
        assertTrue(inBestScores(GOLF, game.moveCount));
        // Every slot was set to 999, so slot 1 still being free shows the score went in only once.
        assertEquals(999, game.midlet.pref.bestScores[GOLF][1]);
    }

    @Test
    public void emptyStockWithNoFittingTopLoses() {
        newGolf();
        emptyColumns();
        // Column 4 holds a single 2, the stock is cut to one card forced to rank 9, and the waste
        // ends in a queen.
        onColumn(4, 2);
        while (game.piles[0].size > 1)
            game.piles[0].pop();
        game.stockCount = 1;
        game.piles[0].top().rank = 9;
        onWaste(12);
        press(UP);
        settle();
        // Before this fire the stock still held the 9, so no loss was possible. Drawing it empties
        // the stock, and a 2 is not one rank from 9, so screen 14 follows.
        press(FIRE);
        settle();
        assertEquals(0, game.stockCount);
        assertEquals(9, game.piles[1].top().rank);
        assertEquals(14, game.screen);
    }

    @Test
    public void quitSavesAndContinueResumesTheSameBoard() {
        newGolf();
        // One card is drawn first, so the saved stock of 15 differs from a new deal's.
        press(UP);
        settle();
        press(FIRE);
        settle();
        String before = snapshot();
        quitToMainMenu();
        startGame(GOLF, 0, true);
        frames(2);
        assertEquals(before, snapshot());
        // The cursor was left on the stock, so after the resume one more fire draws again, taking
        // the stock from 15 to 14.
        press(FIRE);
        settle();
        assertEquals(14, game.stockCount);
    }
}
