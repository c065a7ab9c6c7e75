/*
 * Plays variant 1, Spider, with ten tableau columns, piles[0] as the stock and piles[1] to
 * piles[8] as the eight foundations. arrange() replaces a column with a new Pile of cards given as
 * suit * 13 + rank, with a minus sign for face down, then calls refreshColumn and
 * updateSuitRunStart so the column's layout and runStart fit the new cards. toColumn and toStock
 * move the cursor by key presses, and board() writes the counters, the cursor and every pile into
 * one string to compare a quit game with its resumed board. @After leaves the board for the menu
 * after every test.
 */
package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import unnamed.Card;
import unnamed.Pile;

/** Variant 1 (Spider), from New game to its end, and its saved game. */
public class SpiderTest extends GameHarness {
    /** Back to the menu as the won screen's "main menu" entry leads there (unsaved). */
    @After
    public void leaveBoard() {
        toMainMenu();
    }

    /** A new Spider deal or the saved game resumed, landed. */
    private static void startSpider(boolean resume) {
        startGame(SPIDER, 0, resume);
        // waitUntilNothingMoves() lets the deal or the resumed board land before the test starts.
        waitUntilNothingMoves();
    }

    /** Right until the cursor stands on column col, on the start of its run. */
    private static void toColumn(int col) {
        // From the stock, DOWN first enters the tableau.
        if (!game.inTableau)
            pressAndWait(DOWN);
        // guard == 0 forces at least one RIGHT; RIGHT then repeats until column col, at most 20
        // presses.
        for (int guard = 0; guard == 0 || (game.cursorColumn != col && guard < 20); guard++)
            pressAndWait(RIGHT);
    }

    private static void toStock() {
        // UP until the cursor leaves the tableau, at most 40 presses.
        for (int guard = 0; game.inTableau && guard < 40; guard++)
            pressAndWait(UP);
    }

    /** Puts cards in column col, as the board holds them: value suit * 13 + rank, negative face down. */
    private static void arrange(int col, int[] values) {
        // 104 cards is the size of two decks, enough for any column.
        Pile p = new Pile(104, col);
        for (int i = 0; i < values.length; i++) {
            // 18 is suit 1, rank 5 (13 + 5); -13 is rank 13 of suit 0 face down.
            Card c = new Card(Math.abs(values[i]), values[i] > 0 ? 1 : 2);
            c.x = col * game.columnWidth;
            c.inTableau = true;
            c.landed = true;
            c.column = col;
            p.push(c);
        }
        game.tableau[col] = p;
        game.refreshColumn(col);
        // runStart is recomputed for the new cards.
        game.updateSuitRunStart(col);
    }

    /** The piles, their cards and the counters. */
    private static String board() {
        StringBuffer sb = new StringBuffer("stock " + game.stockCount + " done " + game.completedSuits + " moves "
                + game.moveCount + " cursor " + game.cursorColumn + "/" + game.cursorRow + " " + game.inTableau + "\n");
        for (int i = 0; i < game.tableau.length + game.piles.length; i++) {
            // Indexes below tableau.length are columns, the rest are piles[0] to piles[8].
            Pile p = i < game.tableau.length ? game.tableau[i] : game.piles[i - game.tableau.length];
            sb.append(p.size + "@" + p.column + " [" + p.offset + "," + p.lastIndex + "] run "
                    + (p.runStart == null ? "-" : p.runStart.rank + "/" + p.runStart.suit) + ":" + cards(p) + "\n");
        }
        return sb.toString();
    }

    @Test
    public void newGameDealsTenColumnsAndAFiftyCardStock() {
        startSpider(false);
        assertEquals(1, game.gameType);
        assertEquals(10, game.tableau.length);
        assertEquals(50, game.piles[0].size);
        assertEquals(50, game.stockCount);
        int[] seen = new int[52];
        for (int i = 0; i < 10; i++) {
            Pile p = game.tableau[i];
            // Columns 0 to 3 get six cards and the others five: 24 + 30 = 54, plus 50 in the stock
            // is 104.
            assertEquals("column " + i, i < 4 ? 6 : 5, p.size);
            for (int k = 0; k < p.size; k++) {
                assertEquals("column " + i + " card " + k, k == p.size - 1, p.cards[k].isFaceUp());
                // suit * 13 + rank - 1 runs from 0 to 51, and each value must appear twice, once
                // per deck.
                seen[p.cards[k].suit * 13 + p.cards[k].rank - 1]++;
            }
        }
        for (int k = 0; k < 50; k++) {
            Card c = game.piles[0].cards[k];
            assertFalse(c.isFaceUp());
            seen[c.suit * 13 + c.rank - 1]++;
        }
        for (int v = 0; v < 52; v++)
            assertEquals("card value " + (v + 1), 2, seen[v]);
        for (int f = 1; f <= 8; f++)
            assertEquals(0, game.piles[f].size);
    }

    @Test
    public void aRunMovesOntoACardOneRankHigherAndTheCardUnderItTurnsUp() {
        startSpider(false);
        // Column 0: a face-down K, then 5 and 4 of suit 1; column 1: -20 is the 7 of suit 1 face
        // down, under the 6 of suit 0.
        arrange(0, new int[] {-13, 18, 17}); // K down, 5 and 4 of suit 1
        arrange(1, new int[] {-20, 6}); // 6 of suit 0
        int moves = game.moveCount;
        toColumn(0);
        pressAndWait(FIRE);
        // FIRE on column 0 selects the 5, the start of the run 5, 4.
        assertSame(game.tableau[0].cards[1], game.selectedCard);
        toColumn(1);
        // The run goes onto the 6 though its suit differs, and the K under it turns face up.
        pressAndWait(FIRE);
        int x = game.columnWidth, y = game.tableauY, o = game.cardOffset;
        assertEquals(" 13/0U@0," + y, cards(game.tableau[0]));
        assertEquals(" 7/1d@" + x + "," + y + " 6/0U@" + x + "," + (y + o) + " 5/1U@" + x + "," + (y + 2 * o)
                + " 4/1U@" + x + "," + (y + 3 * o), cards(game.tableau[1]));
        // runStart is now the 5: the 6 of suit 0 does not share the run's suit.
        assertSame(game.tableau[1].cards[2], game.tableau[1].runStart);
        assertNull(game.selectedCard);
        assertEquals(moves + 1, game.moveCount);
    }

    @Test
    public void aRunIsRefusedOnACardThatDoesNotFollowIt() {
        startSpider(false);
        // A 5 of suit 0 cannot go onto the 8 of suit 1; the board and move count stay and the
        // selection is dropped.
        arrange(0, new int[] {-13, 5}); // 5 of suit 0
        arrange(1, new int[] {-13, 21}); // 8 of suit 1
        String before = cards(game.tableau[0]) + "|" + cards(game.tableau[1]);
        int moves = game.moveCount;
        toColumn(0);
        pressAndWait(FIRE);
        assertTrue(game.tableau[0].top().selected);
        toColumn(1);
        pressAndWait(FIRE);
        assertEquals(before, cards(game.tableau[0]) + "|" + cards(game.tableau[1]));
        assertNull(game.selectedCard);
        assertEquals(moves, game.moveCount);
    }

    @Test
    public void theStockDealsOneCardFaceUpToEveryColumn() {
        startSpider(false);
        Card[] next = new Card[10];
        int[] sizes = new int[10];
        for (int j = 0; j < 10; j++) {
            // cards[49] is the stock's top: it goes to column 0, the next to column 1, and so on.
            next[j] = game.piles[0].cards[49 - j];
            sizes[j] = game.tableau[j].size;
        }
        toStock();
        // On the stock the cursor reports column 0.
        assertEquals(0, game.cursorColumn);
        pressAndWait(FIRE);
        // Ten cards are dealt, 50 → 40.
        assertEquals(40, game.piles[0].size);
        assertEquals(40, game.stockCount);
        for (int j = 0; j < 10; j++) {
            Pile p = game.tableau[j];
            assertEquals(sizes[j] + 1, p.size);
            assertSame(next[j], p.top());
            assertTrue(p.top().isFaceUp());
            assertEquals(j * game.columnWidth, p.top().x);
            assertEquals(game.tableauY + (p.size - 1) * game.cardOffset, p.top().y);
        }
    }

    @Test
    public void completingTheEighthSuitWinsAndEntersTheBestScores() {
        startSpider(false);
        // Foundations 1 to 7 are filled with A to K of suit 1 (13 + r) and completedSuits set to
        // 7.
        for (int f = 1; f <= 7; f++)
            for (int r = 1; r <= 13; r++)
                game.piles[f].push(new Card(13 + r, 1));
        game.completedSuits = 7;
        int[] run = new int[12];
        for (int r = 13; r >= 2; r--)
            run[13 - r] = 26 + r; // K..2 of suit 2
        arrange(0, run);
        arrange(1, new int[] {27}); // its ace
        for (int c = 2; c < 10; c++)
            arrange(c, new int[0]);
        // An empty stock, so nothing is left to deal.
        game.piles[0] = new Pile(50, 0);
        game.stockCount = 0;
        toColumn(1);
        pressAndWait(FIRE);
        toColumn(0);
        assertEquals(12, game.screen);
        // The ace goes onto the 2 and completes the eighth suit: the run moves to piles[8], the
        // game shows screen 13 and the move count fills slot 0 of table 1.
        pressAndWait(FIRE);
        assertEquals(13, game.screen);
        assertEquals(8, game.completedSuits);
        assertEquals(0, game.tableau[0].size);
        assertEquals(13, game.piles[8].size);
        assertEquals(13, game.piles[8].top().rank);
        assertEquals(game.moveCount, game.midlet.pref.bestScores[1][0]);
    }

    @Test
    public void aQuitGameIsSavedAndResumesWithTheSamePilesAndCounters() {
        startSpider(false);
        arrange(0, new int[] {-13, 5}); // 5 of suit 0
        arrange(1, new int[] {-13, 19}); // 6 of suit 1
        // Moves 5 of suit 0 onto 6 of suit 1, deals the stock, then selects a run in column 3
        // before quitting.
        toColumn(0);
        pressAndWait(FIRE);
        toColumn(1);
        pressAndWait(FIRE);
        toStock();
        pressAndWait(FIRE);
        toColumn(3);
        pressAndWait(FIRE); // a run stays selected
        String before = board();
        quitToMainMenu();
        // After quitting, gameType is 8.
        assertEquals(8, game.gameType);
        startSpider(true);
        assertEquals(before, board());
        // The resumed board also keeps the selected card marked.
        assertTrue(game.selectedCard.selected);
        // The resumed board plays on: the stock deals its next row.
        toStock();
        pressAndWait(FIRE);
        // The stock held 40 after the earlier deal; the next row leaves 30.
        assertEquals(30, game.piles[0].size);
    }
}
