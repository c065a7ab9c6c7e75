package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.Card;
import unnamed.Pile;

/** Variant 6, Scorpion: seven columns 1..7, the stock in piles[0], foundations in piles[1..4]. */
public class ScorpionTest extends GameHarness {
    /** The board hands gameAction to moveCursorScorpion; in MicroEmulator only the arrows carry one. */
    private static int up, down, left;

    @Before
    public void newScorpionGame() {
        backToMenu();
        up = game.getKeyCode(Canvas.UP);
        down = game.getKeyCode(Canvas.DOWN);
        left = game.getKeyCode(Canvas.LEFT);
        press(FIRE);
        while (game.selectedGame != 6)
            press(LEFT);
        press(FIRE, FIRE);
        if (game.screen == 19)
            press(DOWN, FIRE); // a new game, not the saved one
        assertEquals(17, game.screen);
        press(FIRE);
        assertEquals(12, game.screen);
    }

    /**
     * Leaves the board as the won screen's main-menu entry does. resetGame keeps selectedCard, so
     * a selection left by one test would meet the next deal: it is dropped here.
     */
    @After
    public void backToMenu() {
        game.selectedCard = null;
        game.gameType = 8;
        game.resetGame();
        game.setSoftKeys(1);
        toMainMenu();
    }

    /** Lays out column j bottom to top; each card is rank * 10 + suit, negative face down. */
    private static void column(int j, int... cards) {
        Pile p = game.tableau[j];
        while (p.size > 0)
            p.pop();
        for (int k = 0; k < cards.length; k++)
            p.push(card(Math.abs(cards[k]), cards[k] > 0, j));
        game.refreshColumn(j);
    }

    private static Card card(int v, boolean faceUp, int col) {
        Card c = new Card();
        c.rank = v / 10;
        c.suit = v % 10;
        c.flipState = faceUp ? 1 : 2;
        c.flipped = true;
        c.inTableau = true;
        c.column = col;
        c.x = col * game.columnWidth;
        return c;
    }

    private static String cards(Pile p) {
        StringBuffer b = new StringBuffer();
        for (int k = 0; k < p.size; k++) {
            Card c = p.cards[k];
            b.append(c.rank * 10 + c.suit).append(c.isFaceUp() ? "" : "d").append(c.selected ? "*" : "").append(' ');
        }
        return b.toString().trim();
    }

    private static void keys(int... ks) {
        for (int i = 0; i < ks.length; i++) {
            press(ks[i]);
            settle();
        }
    }

    private static void cursorTo(int col, int row) {
        for (int i = 0; i < 40 && !(game.inTableau && game.cursorColumn == col); i++)
            keys(game.inTableau ? left : up);
        for (int i = 0; i < 40 && game.cursorRow != row; i++)
            keys(up);
        assertEquals(col + "/" + row, game.cursorColumn + "/" + game.cursorRow);
    }

    private static void cursorToStock() {
        for (int i = 0; i < 40 && game.inTableau; i++)
            keys(up);
    }

    @Test
    public void theDealFliesSevenColumnsOfSevenFromTheStock() {
        assertTrue(game.queuedCount + game.movingCount > 40);
        Card last = game.tableau[7].cards[6];
        assertEquals(game.piles[0].column * game.columnWidth + "," + game.stockY, last.x + "," + last.y);
        settle();
        assertEquals(-1, game.tableau[0].size);
        assertEquals(-1, game.tableau[8].size);
        StringBuffer all = new StringBuffer(cards(game.piles[0]) + " ");
        for (int j = 1; j <= 7; j++) {
            assertEquals(7, game.tableau[j].size);
            for (int k = 0; k < 7; k++) {
                assertEquals("column " + j + " card " + k, j <= 3 && k < 3, !game.tableau[j].cards[k].isFaceUp());
                assertEquals(game.tableauY + k * game.cardOffset, game.tableau[j].cards[k].y);
            }
            all.append(cards(game.tableau[j])).append(' ');
        }
        assertEquals(3, game.stockCount);
        assertTrue(cards(game.piles[0]).matches("\\d+d \\d+d \\d+d"));
        for (int i = 1; i <= 4; i++)
            assertEquals(0, game.piles[i].size);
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
        column(3, -33, 52, 41);
        int moves = game.moveCount;
        cursorTo(3, 1);
        keys(FIRE, left, FIRE);
        assertEquals("11d 62 52 41", cards(game.tableau[2]));
        assertEquals("33", cards(game.tableau[3])); // the card left on top turns face up
        assertEquals(moves + 1, game.moveCount);
        assertNull(game.selectedCard);
    }

    @Test
    public void aQueenIsRefusedOnAKingOfAnotherSuitAndOnAnEmptyColumn() {
        settle();
        column(4, 131);
        column(5);
        column(6, 70, 120);
        cursorTo(6, 1);
        keys(FIRE);
        assertEquals("70 120*", cards(game.tableau[6]));
        cursorTo(4, 0);
        keys(FIRE);
        assertEquals("131", cards(game.tableau[4]));
        assertEquals("70 120", cards(game.tableau[6]));
        assertNull(game.selectedCard);
        cursorTo(6, 1);
        keys(FIRE, left, FIRE);
        assertEquals("", cards(game.tableau[5]));
        assertEquals("70 120", cards(game.tableau[6]));
        assertNull(game.selectedCard);
    }

    @Test
    public void theStockDealsOneCardToAColumnAndACompletedSuitGoesUp() {
        settle();
        column(1, 130, 120, 110, 100, 90, 80, 70, 60, 50, 40, 30, 20);
        column(2, 92);
        column(3, 83);
        Pile stock = game.piles[0];
        stock.cards[0] = card(52, false, stock.column);
        stock.cards[1] = card(41, false, stock.column);
        stock.cards[2] = card(10, false, stock.column);
        cursorToStock();
        keys(FIRE);
        assertEquals(0, game.stockCount);
        assertEquals(0, stock.size);
        assertEquals("92 41", cards(game.tableau[2]));
        assertEquals("83 52", cards(game.tableau[3]));
        assertEquals("", cards(game.tableau[1]));
        assertEquals("10 20 30 40 50 60 70 80 90 100 110 120 130", cards(game.piles[1]));
        assertEquals(1, game.completedSuits);
        assertEquals(-1, game.completedColumn);
    }

    @Test
    public void downFromTheStockStopsOnTheFirstFaceUpCardOfItsColumn() {
        settle();
        column(1, 130, 121);
        cursorToStock();
        keys(down);
        assertTrue(game.inTableau);
        assertEquals("1/0", game.cursorColumn + "/" + game.cursorRow);
    }

    @Test
    public void completingTheFourthSuitWinsAndEntersTheScore() {
        settle();
        for (int i = 1; i <= 3; i++)
            for (int r = 1; r <= 13; r++)
                game.piles[i].push(card(r * 10 + i, true, game.piles[i].column));
        game.completedSuits = 3;
        column(4, 130, 120, 110, 100, 90, 80, 70, 60, 50, 40, 30, 20);
        column(5, 10);
        cursorTo(5, 0);
        keys(FIRE, left, FIRE);
        for (int i = 0; i < 300 && game.screen == 12; i++)
            frames(1);
        assertEquals(13, game.screen);
        assertEquals(4, game.completedSuits);
        assertEquals("10 20 30 40 50 60 70 80 90 100 110 120 130", cards(game.piles[4]));
        boolean entered = false;
        for (int i = 0; i < 5; i++)
            entered |= game.midlet.pref.bestScores[6][i] == game.moveCount;
        assertTrue(entered);
    }

    private static String board() {
        String b = "";
        for (int j = 1; j <= 7; j++)
            b += j + ":" + cards(game.tableau[j]) + " [" + game.tableau[j].offset + "," + game.tableau[j].lastIndex + "]\n";
        for (int i = 0; i < 5; i++)
            b += "p" + i + ":" + cards(game.piles[i]) + "\n";
        Card sel = game.selectedCard;
        return b + game.stockCount + " " + game.completedSuits + " " + game.moveCount + " " + game.cursorColumn + "/"
                + game.cursorRow + " " + game.inTableau + " " + (sel == null ? 0 : sel.rank * 10 + sel.suit);
    }

    @Test
    public void aQuitGameResumesWithTheSamePilesCardsAndCounters() {
        settle();
        column(2, -11, 62);
        column(3, -33, 52);
        game.piles[1].push(card(10, true, game.piles[1].column));
        game.completedSuits = 1;
        cursorTo(3, 1);
        keys(FIRE, left, FIRE);
        cursorToStock();
        keys(FIRE);
        cursorTo(6, 6);
        keys(FIRE);
        String before = board();
        press(SOFT_LEFT);
        assertEquals(18, game.screen);
        press(UP, FIRE);
        assertEquals(21, game.screen);
        press(DOWN, FIRE);
        assertEquals(5, game.screen);
        press(FIRE);
        while (game.selectedGame != 6)
            press(LEFT);
        press(FIRE, FIRE);
        assertEquals(19, game.screen);
        press(FIRE, FIRE);
        assertEquals(12, game.screen);
        settle();
        assertEquals(before, board());
    }
}
