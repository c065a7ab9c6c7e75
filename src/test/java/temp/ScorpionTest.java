/*
 * Plays variant 6 from a fresh deal that @Before starts for every test, and @After leaves the
 * board for the menu. column() replaces a column with cards given as compact codes, rank * 10 +
 * suit with a minus sign for face down, and cardCodes() turns a pile back into these codes, so a
 * pile can be checked against one string. cursorTo and cursorToStock reach a place by pressing UP
 * or LEFT up to 40 times. board() writes every column, pile, counter, the cursor and the selected
 * card into one string to compare a game before quitting with the same game resumed.
 */
package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.Card;
import unnamed.Pile;

/** Variant 6, Scorpion: seven columns 1..7, the stock in piles[0], foundations in piles[1..4]. */
public class ScorpionTest extends GameHarness {
    @Before
    public void newScorpionGame() {
        startGame(SCORPION, 0, false);
    }

    /** Leaves the board as the won screen's main-menu entry does (unsaved). */
    @After
    public void backToMenu() {
        toMainMenu();
    }

    /** Lays out column j bottom to top; each card is rank * 10 + suit, negative face down. */
    private static void column(int j, int... cards) {
        Pile p = game.tableau[j];
        // Empties the column before pushing the new cards; refreshColumn then lets the game update
        // the column for them.
        while (p.size > 0)
            p.pop();
        for (int k = 0; k < cards.length; k++)
            p.push(card(Math.abs(cards[k]), cards[k] > 0, j));
        game.refreshColumn(j);
    }

    private static Card card(int v, boolean faceUp, int col) {
        Card c = new Card();
        // 130 gives rank 13, suit 0; 41 gives rank 4, suit 1.
        c.rank = v / 10;
        c.suit = v % 10;
        // flipState 1 is face up and 2 face down; the card counts as landed in the tableau at the
        // column's x.
        c.flipState = faceUp ? 1 : 2;
        c.landed = true;
        c.inTableau = true;
        c.column = col;
        c.x = col * game.columnWidth;
        return c;
    }

    /** Each card as its code, rank * 10 + suit, d when face down, * when selected: "11d 62*". */
    private static String cardCodes(Pile p) {
        StringBuffer b = new StringBuffer();
        for (int k = 0; k < p.size; k++) {
            Card c = p.cards[k];
            b.append(c.rank * 10 + c.suit).append(c.isFaceUp() ? "" : "d").append(c.selected ? "*" : "").append(' ');
        }
        // trim() drops the last space, so an empty pile gives "".
        return b.toString().trim();
    }

    private static void cursorTo(int col, int row) {
        // Presses LEFT while in the tableau and UP otherwise until the cursor is on column col;
        // each loop stops after 40 presses, and the assert then shows where the cursor is.
        for (int i = 0; i < 40 && !(game.inTableau && game.cursorColumn == col); i++)
            pressAndWait(game.inTableau ? LEFT : UP);
        for (int i = 0; i < 40 && game.cursorRow != row; i++)
            pressAndWait(UP);
        assertEquals(col + "/" + row, game.cursorColumn + "/" + game.cursorRow);
    }

    private static void cursorToStock() {
        // UP is pressed until the cursor leaves the tableau for the stock.
        for (int i = 0; i < 40 && game.inTableau; i++)
            pressAndWait(UP);
    }

    @Test
    public void theDealFliesSevenColumnsOfSevenFromTheStock() {
        // Right after the start 49 cards are still to be dealt, so more than 40 are queued or
        // moving.
        assertTrue(game.queuedCount + game.movingCount > 40);
        Card last = game.tableau[7].cards[6];
        // The last card of column 7 is still at the stock's position until the deal settles.
        assertEquals(game.piles[0].column * game.columnWidth + "," + game.stockY, last.x + "," + last.y);
        settle();
        // Columns 0 and 8 are unused and report size -1.
        assertEquals(-1, game.tableau[0].size);
        assertEquals(-1, game.tableau[8].size);
        StringBuffer all = new StringBuffer(cardCodes(game.piles[0]) + " ");
        for (int j = 1; j <= 7; j++) {
            assertEquals(7, game.tableau[j].size);
            for (int k = 0; k < 7; k++) {
                // In columns 1 to 3 the first three cards are face down; every other card is face
                // up, each cardOffset below the last.
                assertEquals("column " + j + " card " + k, j <= 3 && k < 3, !game.tableau[j].cards[k].isFaceUp());
                assertEquals(game.tableauY + k * game.cardOffset, game.tableau[j].cards[k].y);
            }
            all.append(cardCodes(game.tableau[j])).append(' ');
        }
        // 49 cards are dealt and 3 stay face down in the stock, 52 in all.
        assertEquals(3, game.stockCount);
        assertTrue(cardCodes(game.piles[0]).matches("\\d+d \\d+d \\d+d"));
        for (int i = 1; i <= 4; i++)
            assertEquals(0, game.piles[i].size);
        // Codes run from 10 to 133; only codes with suit 0 to 3 are cards, and each must appear
        // once.
        int[] seen = new int[134];
        String[] dealt = all.toString().trim().split(" ");
        for (int k = 0; k < dealt.length; k++)
            seen[Integer.parseInt(dealt[k].replace("d", ""))]++;
        for (int v = 10; v <= 133; v++) // each of the 52 cards once
            assertEquals("card " + v, v % 10 < 4 ? 1 : 0, seen[v]);
    }

    @Test
    public void aCardMovesWithTheCardsAboveItOntoTheNextRankOfItsSuit() {
        settle();
        column(2, -11, 62);
        // Column 3 holds a face-down 33 under 52 and 41; the cursor on row 1 picks 52 with 41
        // above it.
        column(3, -33, 52, 41);
        int moves = game.moveCount;
        cursorTo(3, 1);
        // 52 goes onto 62, the next rank of suit 2, and takes 41 with it as one move.
        pressAndWait(FIRE, LEFT, FIRE);
        assertEquals("11d 62 52 41", cardCodes(game.tableau[2]));
        assertEquals("33", cardCodes(game.tableau[3])); // the card left on top turns face up
        assertEquals(moves + 1, game.moveCount);
        assertNull(game.selectedCard);
    }

    @Test
    public void aQueenIsRefusedOnAKingOfAnotherSuitAndOnAnEmptyColumn() {
        settle();
        // A king of suit 1 in column 4, an empty column 5 and a queen of suit 0 on top of column
        // 6.
        column(4, 131);
        column(5);
        column(6, 70, 120);
        cursorTo(6, 1);
        pressAndWait(FIRE);
        assertEquals("70 120*", cardCodes(game.tableau[6]));
        cursorTo(4, 0);
        // The queen is refused on a king of another suit; the selection is dropped.
        pressAndWait(FIRE);
        assertEquals("131", cardCodes(game.tableau[4]));
        assertEquals("70 120", cardCodes(game.tableau[6]));
        assertNull(game.selectedCard);
        cursorTo(6, 1);
        // The queen is also refused on the empty column 5.
        pressAndWait(FIRE, LEFT, FIRE);
        assertEquals("", cardCodes(game.tableau[5]));
        assertEquals("70 120", cardCodes(game.tableau[6]));
        assertNull(game.selectedCard);
    }

    @Test
    public void theStockDealsOneCardToAColumnAndACompletedSuitGoesUp() {
        settle();
        // Column 1 holds K to 2 of suit 0; the stock's three cards are replaced by 52, 41 and 10.
        column(1, 130, 120, 110, 100, 90, 80, 70, 60, 50, 40, 30, 20);
        column(2, 92);
        column(3, 83);
        Pile stock = game.piles[0];
        stock.cards[0] = card(52, false, stock.column);
        stock.cards[1] = card(41, false, stock.column);
        stock.cards[2] = card(10, false, stock.column);
        cursorToStock();
        // The stock deals from its top: 10 to column 1, 41 to column 2, 52 to column 3.
        pressAndWait(FIRE);
        assertEquals(0, game.stockCount);
        assertEquals(0, stock.size);
        assertEquals("92 41", cardCodes(game.tableau[2]));
        assertEquals("83 52", cardCodes(game.tableau[3]));
        // The ace completes K to A of suit 0 in column 1, which goes to piles[1] with the ace at
        // the bottom; completedColumn is back to -1 after it.
        assertEquals("", cardCodes(game.tableau[1]));
        assertEquals("10 20 30 40 50 60 70 80 90 100 110 120 130", cardCodes(game.piles[1]));
        assertEquals(1, game.completedSuits);
        assertEquals(-1, game.completedColumn);
    }

    @Test
    public void downFromTheStockStopsOnTheFirstFaceUpCardOfItsColumn() {
        settle();
        // Both cards are face up, so the first face-up card is row 0.
        column(1, 130, 121);
        cursorToStock();
        pressAndWait(DOWN);
        assertTrue(game.inTableau);
        assertEquals("1/0", game.cursorColumn + "/" + game.cursorRow);
    }

    @Test
    public void completingTheFourthSuitWinsAndEntersTheScore() {
        settle();
        // Foundations 1 to 3 are filled with A to K of suits 1 to 3 and completedSuits set to 3.
        for (int i = 1; i <= 3; i++)
            for (int r = 1; r <= 13; r++)
                game.piles[i].push(card(r * 10 + i, true, game.piles[i].column));
        game.completedSuits = 3;
        column(4, 130, 120, 110, 100, 90, 80, 70, 60, 50, 40, 30, 20);
        column(5, 10);
        cursorTo(5, 0);
        // The ace of suit 0 goes onto the 2 at the end of column 4, which completes the fourth
        // suit.
        pressAndWait(FIRE, LEFT, FIRE);
        // Frames run until the game leaves screen 12, at most 300.
        for (int i = 0; i < 300 && game.screen == 12; i++)
            frames(1);
        assertEquals(13, game.screen);
        assertEquals(4, game.completedSuits);
        assertEquals("10 20 30 40 50 60 70 80 90 100 110 120 130", cardCodes(game.piles[4]));
        assertTrue(inBestScores(SCORPION, game.moveCount));
    }

    private static String board() {
        String b = "";
        for (int j = 1; j <= 7; j++)
            b += j + ":" + cardCodes(game.tableau[j]) + " [" + game.tableau[j].offset + "," + game.tableau[j].lastIndex
                    + "]\n";
        for (int i = 0; i < 5; i++)
            b += "p" + i + ":" + cardCodes(game.piles[i]) + "\n";
        Card sel = game.selectedCard;
        return b + game.stockCount + " " + game.completedSuits + " " + game.moveCount + " " + game.cursorColumn + "/"
                + game.cursorRow + " " + game.inTableau + " " + (sel == null ? 0 : sel.rank * 10 + sel.suit);
    }

    @Test
    public void afterRestartTheFirstFirePicksTheCardUnderTheCursor() {
        // After this first FIRE a card is selected.
        fireSingleTap();
        assertTrue(game.selectedCard != null);
        press(SOFT_LEFT, DOWN, DOWN, FIRE, DOWN, FIRE); // pause, Restart, Yes
        // The new deal must land before FIRE is tested again.
        waitUntilNothingMoves();
        fireSingleTap();
        Card top = game.tableau[game.cursorColumn].top();
        // The first FIRE after the restart selects the top card of the cursor's column, not a
        // selection from before.
        assertTrue(top.selected);
        assertTrue(game.selectedCard == top);
    }

    @Test
    public void aQuitGameResumesWithTheSamePilesCardsAndCounters() {
        settle();
        column(2, -11, 62);
        column(3, -33, 52);
        // An ace of suit 0 is put on foundation 1 and completedSuits set to 1, so the counters are
        // not at their start values.
        game.piles[1].push(card(10, true, game.piles[1].column));
        game.completedSuits = 1;
        cursorTo(3, 1);
        // Moves 52 onto 62, deals the stock and selects a card in column 6, so the saved game
        // holds a move, a deal and a selection.
        pressAndWait(FIRE, LEFT, FIRE);
        cursorToStock();
        pressAndWait(FIRE);
        cursorTo(6, 6);
        pressAndWait(FIRE);
        String before = board();
        quitToMainMenu();
        startGame(SCORPION, 0, true);
        settle();
        assertEquals(before, board());
    }

    @Test
    public void downFromTheStockGoesIntoAFirstColumnEmptiedByPlay() {
        settle();
        column(1, 52);
        column(2, 62);
        cursorTo(1, 0);
        // Moving 52 from column 1 onto 62 empties column 1.
        pressAndWait(FIRE, RIGHT, FIRE);
        assertEquals("62 52", cardCodes(game.tableau[2]));
        cursorToStock();
        // DOWN from the stock enters column 1 even though it is empty; UP leaves it again.
        pressAndWait(DOWN);
        assertTrue(game.inTableau);
        assertEquals(1, game.cursorColumn);
        pressAndWait(UP);
        assertFalse(game.inTableau);
    }
}
