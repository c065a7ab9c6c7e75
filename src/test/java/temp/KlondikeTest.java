/*
 * Plays Klondike through the harness. Each test starts a game from the main menu, and most then
 * replace the dealt piles with ones written as short strings (put, board) and check the result in
 * the same notation (pile, column). Column j is tableau[tableauStart + j]. piles[0] is the stock
 * and piles[1] the waste, and the four foundations, spades, hearts, diamonds and clubs in order,
 * start at firstFoundation. state() prints every counter and card field, so a quit and resume can
 * be compared field by field.
 */
package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

import unnamed.Card;
import unnamed.Pile;

/** Variant 0, Klondike: deal, moves, stock, win, save and resume. */
public class KlondikeTest extends GameHarness {
    @After
    public void leaveBoard() {
        leaveBoardAsPlayer();
    }

    /**
     * Pushes the cards as the game holds them: "7h" is the seven of hearts, "-7h" lies face down
     * (suits s h d c are 0 to 3; s and c share a colour).
     */
    private static void put(Pile p, String cards, int y, int dy, boolean tableau, int down) {
        // A blank string gives no cards rather than one empty token.
        String[] c = cards.trim().length() == 0 ? new String[0] : cards.trim().split(" ");
        for (int i = 0; i < c.length; i++) {
            String v = c[i].replace("-", "");
            // "7h" becomes 1 * 13 + 7 = 20. The second argument is 1 for a face-up card and down
            // for a card marked "-".
            Card k = new Card("shdc".indexOf(v.charAt(v.length() - 1)) * 13
                    + Integer.parseInt(v.substring(0, v.length() - 1)), c[i].startsWith("-") ? down : 1);
            k.x = p.column * game.columnWidth;
            k.y = y + i * dy;
            k.column = p.column;
            k.inTableau = tableau;
            // Only the state 2 that board passes for laid cards marks them landed; stock cards get
            // 0.
            k.landed = down == 2;
            p.push(k);
        }
    }

    /**
     * Once the deal has ended, lays the columns 1 to 7, fills each foundation up to the given
     * rank and puts the stock cards face down, the last on top; the waste is empty.
     */
    private static void board(String[] columns, int[] foundations, String stock) {
        waitUntilNothingMoves();
        for (int j = 0; j < 7; j++) {
            // New piles of capacity 20 replace the dealt columns, and lastIndex is set to each new
            // top.
            Pile p = game.tableau[game.tableauStart + j] = new Pile(20, game.tableauStart + j);
            put(p, columns[j], game.tableauY, game.cardOffset, true, 2);
            p.lastIndex = p.size - 1;
        }
        for (int s = 0; s < 4; s++) {
            String cards = "";
            for (int r = 1; r <= foundations[s]; r++)
                cards += " " + r + "shdc".charAt(s);
            // Foundation s receives ace up to the given rank, all at stockY with no offset between
            // them.
            put(game.piles[game.firstFoundation + s] = new Pile(13, game.piles[game.firstFoundation + s].column),
                    cards, game.stockY, 0, false, 2);
        }
        // The regex puts "-" before every token, so the whole stock lies face down with state 0.
        put(game.piles[0] = new Pile(24, game.piles[0].column), stock.replaceAll("(\\S+)", "-$1"), game.stockY, 0,
                false, 0);
        game.piles[1] = new Pile(24, game.piles[1].column);
        game.stockCount = game.stockVisible = game.piles[0].size;
        // A selection left from the deal would point into the discarded piles.
        game.selectedCard = null;
        pressAndWait(RIGHT, LEFT); // the cursor back on column 4, over its top card
    }

    private static String pile(Pile p) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < p.size; i++)
            b.append(i == 0 ? "" : " ").append(p.cards[i].isFaceUp() ? "" : "-")
                    .append(p.cards[i].rank).append("shdc".charAt(p.cards[i].suit));
        return b.toString();
    }

    private static String column(int j) {
        return pile(game.tableau[game.tableauStart + j]);
    }

    @Test
    public void newGameDealsTheStaircase() {
        startGame(KLONDIKE, 0, false); // the first board frame has dealt; the cards still sit on the stock
        for (int j = 0; j < 7; j++) {
            Pile p = game.tableau[game.tableauStart + j];
            // Column j holds j + 1 cards; only its last has flipState 0, the rest 2.
            assertEquals(j + 1, p.size);
            for (int i = 0; i < p.size; i++)
                assertEquals(i == j ? 0 : 2, p.cards[i].flipState);
        }
        assertEquals(-1, game.tableau[0].size);
        assertEquals(-1, game.tableau[8].size);
        assertEquals(24, game.piles[0].size);
        assertEquals(24, game.stockVisible);
        assertEquals(0, game.piles[1].size);
        waitUntilNothingMoves();
        int cards = game.piles[0].size;
        for (int j = 0; j < 7; j++) {
            Pile p = game.tableau[game.tableauStart + j];
            cards += p.size;
            if (p.size > 0) { // a lone ace has gone up
                assertTrue(p.top().isFaceUp());
                assertEquals(game.tableauY + (p.size - 1) * game.cardOffset, p.top().y);
            }
        }
        for (int s = 0; s < 4; s++)
            cards += game.piles[game.firstFoundation + s].size;
        // Once the deal lands, the stock, columns and foundations hold all 52 cards, however many
        // aces went up.
        assertEquals(52, cards);
    }

    @Test
    public void aCardGoesOnTheOtherColourOneRankUp() {
        startGame(KLONDIKE, 0, false);
        board(new String[] {"", "", "", "-12s 7h", "-3d 8c", "", ""}, new int[] {0, 0, 0, 0}, "");
        // Fire selects 7h under the cursor; RIGHT and fire then put it on 8c.
        fireSingleTap();
        assertTrue(game.selectedCard.selected);
        pressAndWait(RIGHT);
        fireSingleTap();
        assertEquals("-3d 8c 7h", column(4));
        assertEquals("12s", column(3)); // its new top turned up
        assertNull(game.selectedCard);
    }

    @Test
    public void aCardOnTheSameColourIsRefused() {
        startGame(KLONDIKE, 0, false);
        // 8d is red like 7h, so the move is refused and no card stays selected.
        board(new String[] {"", "", "", "-12s 7h", "-3d 8d", "", ""}, new int[] {0, 0, 0, 0}, "");
        fireSingleTap();
        pressAndWait(RIGHT);
        fireSingleTap();
        assertEquals("-12s 7h", column(3));
        assertEquals("-3d 8d", column(4));
        assertFalse(game.tableau[4].top().selected);
        assertNull(game.selectedCard);
    }

    @Test
    public void theStockDealsThreeAndTurnsOverWhenEmpty() {
        startGame(KLONDIKE, 0, false);
        // 9c is the stock's top, so the first draw turns 9c, 5d and 3h in that order.
        board(new String[] {"", "", "", "9d", "", "", ""}, new int[] {0, 0, 0, 0}, "2s 3h 5d 9c");
        pressAndWait(UP);
        assertEquals(game.piles[0].column, game.cursorColumn);
        fireSingleTap();
        assertEquals("9c 5d 3h", pile(game.piles[1]));
        assertEquals(1, game.stockVisible);
        fireSingleTap();
        assertEquals("9c 5d 3h 2s", pile(game.piles[1]));
        assertEquals(0, game.stockVisible);
        // Fire on the empty stock turns the waste back over face down in its original order, and
        // the next draw deals the same three cards.
        fireSingleTap();
        assertEquals(0, game.piles[1].size);
        assertEquals(4, game.stockVisible);
        assertEquals("-2s -3h -5d -9c", pile(game.piles[0]));
        fireSingleTap();
        assertEquals("9c 5d 3h", pile(game.piles[1]));
    }

    @Test
    public void theLastKingOnItsFoundationWins() {
        startGame(KLONDIKE, 0, false);
        // Only the king of spades is missing from the foundations.
        board(new String[] {"", "", "", "13s", "", "", ""}, new int[] {12, 13, 13, 13}, "");
        clearBestScores(KLONDIKE); // no better score from another test's win
        fireSingleTap();
        pressAndWait(UP);
        fireSingleTap();
        assertEquals(13, game.screen);
        // Every slot was 999, so this win's move count takes the first slot.
        assertEquals(game.moveCount, game.midlet.pref.bestScores[0][0]);
    }

    /** The counters, then every pile and card, field by field. */
    private static String state() {
        StringBuilder b = new StringBuilder(game.tableauStart + " " + game.inTableau + " " + game.spreadLimit + " "
                + game.stockCount + " " + game.stockVisible + " " + game.drawCount + " " + game.firstFoundation + " "
                + game.dealFinished + " " + game.cursorColumn + " " + game.cursorRow + " " + game.moveCount + " "
                + java.util.Arrays.toString(game.pileColumns) + cardFields(game.selectedCard)
                + cardFields(game.drawnCards[0]) + cardFields(game.drawnCards[1]) + cardFields(game.drawnCards[2]));
        for (int j = 0; j < 13; j++) {
            // For j from 7 to 12 the loop reads piles[0] to piles[5], the six piles from the stock
            // on.
            Pile p = j < 7 ? game.tableau[game.tableauStart + j] : game.piles[j - 7];
            b.append("\n" + p.size + " " + p.column + " " + p.offset + " " + p.lastIndex + ":");
            for (int i = 0; i < p.size; i++)
                b.append(cardFields(p.cards[i]));
        }
        return b.toString();
    }

    private static String cardFields(Card k) {
        return k == null ? " -" : " " + k.rank + "/" + k.suit + "@" + k.x + "," + k.y + "c" + k.column
                + "f" + k.flipState + (k.inTableau ? "t" : "") + (k.landed ? "l" : "") + (k.selected ? "s" : "");
    }

    @Test
    public void aQuitGameResumesAsItWas() {
        startGame(KLONDIKE, 0, false);
        waitUntilNothingMoves();
        pressAndWait(UP);
        fireSingleTap(); // three cards to the waste
        pressAndWait(RIGHT);
        if (game.piles[1].size > 0)
            fireSingleTap(); // the waste top selected
        String before = state();
        quitToMainMenu();
        startGame(KLONDIKE, 0, true);
        // The resumed board must match in every field state() prints, flip states and positions
        // included.
        assertEquals(before, state());
    }

    @Test
    public void drawingFromTheStockDropsTheWholeSelectedRun() {
        startGame(KLONDIKE, 0, false);
        board(new String[] {"", "", "", "-12s 8c 7h", "-3d 8s", "", ""}, new int[] {0, 0, 0, 0}, "2s 3h 5d 9c");
        pressAndWait(UP);
        fireSingleTap(); // the run 8c 7h
        pressAndWait(UP);
        fireSingleTap(); // on the stock: draws, and the selection is dropped
        assertNull(game.selectedCard);
        pressAndWait(DOWN);
        pressAndWait(RIGHT, RIGHT, RIGHT);
        fireSingleTap(); // 7h alone
        pressAndWait(RIGHT);
        fireSingleTap();
        assertEquals("-12s 8c", column(3));
        // Only 7h moved while 8c stayed behind, so the draw dropped the run and the new selection
        // held 7h alone.
        assertEquals("-3d 8s 7h", column(4));
    }

    @Test
    public void anAcePlayedBelowTheTopRowCursorLeavesItThere() {
        startGame(KLONDIKE, 0, false);
        // Hearts hold their ace, so 2h can go up; under it lies the face-down ace of spades.
        board(new String[] {"", "", "", "9d", "-1s 2h", "", ""}, new int[] {0, 1, 0, 0}, "");
        pressAndWait(RIGHT);
        fireSingleTap();
        pressAndWait(UP); // over the hearts
        fireSingleTap(); // 2h goes up, then the ace below it
        // Once 2h left, the ace turned up and reached the first foundation with no key pressed.
        assertEquals("1s", pile(game.piles[game.firstFoundation]));
        assertFalse(game.inTableau);
        // The cursor stays in the top row at this height instead of following the play down.
        assertEquals(game.stockY + game.cardOffset, game.cursorY);
    }

    @Test
    public void theCursorShowsTheSelectionInAScrolledColumn() throws Exception {
        startGame(KLONDIKE, 0, false);
        // Column 3 has 7 cards topped by 13h, and column 4 a run of 11 from 12s down to 2s. Ten
        // presses of UP climb from 2s to 12s.
        board(new String[] {"", "", "", "-1s -2s -3s -4s -5s -6s 13h", "12s 11h 10s 9h 8s 7h 6s 5h 4s 3h 2s", "", ""},
                new int[] {0, 0, 0, 0}, "");
        pressAndWait(RIGHT);
        for (int i = 0; i < 10; i++)
            pressAndWait(UP);
        fireSingleTap();
        pressAndWait(LEFT);
        fireSingleTap(); // 18 cards: the column scrolls
        // The moved run gives column 3 7 + 11 = 18 cards.
        assertTrue(game.tableau[4].offset > 0);
        fireSingleTap(); // the top card alone
        pressAndWait(UP);
        press(DOWN); // a frame of the glide back to it draws the cursor last
        // tempRects is private, so it is read by reflection. After this frame its first entry must
        // equal the cursor's width.
        Field rect = unnamed.SolitaireCanvas.class.getDeclaredField("tempRects");
        rect.setAccessible(true);
        assertEquals(game.cursorWidth, ((int[]) rect.get(game))[0]); // the pressed cursor frame
    }
}
