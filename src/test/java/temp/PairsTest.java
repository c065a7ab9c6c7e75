/*
 * Plays variant 7, a grid of 4 × 4 cells held in gridPiles[column][row] with a discard pile in
 * piles[0], through the harness's startGame, press, pressAndWait and settle. A cell index is
 * column + 4 * row, e.g. cell 6 is column 2, row 1; goTo and tap reach any cell by pressing RIGHT
 * and DOWN only, which works because the cursor wraps at the edges. board() writes every cell, the
 * discard and the move count into one string, so a test can check that a move left the whole board
 * unchanged or that a resumed game has the same board.
 */
package temp;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Card;
import unnamed.Pile;

/** Variant 7, the pairs game on a 4 x 4 grid, driven from the main menu by keys and frames. */
public class PairsTest extends GameHarness {

    private static void goTo(int column, int row) {
        // RIGHT from column 3 wraps to column 0 and DOWN from row 3 to row 0, so these two loops
        // reach any cell.
        while (game.cursorColumn != column)
            pressAndWait(RIGHT);
        while (game.cursorRow != row)
            pressAndWait(DOWN);
    }

    /** Cells a, b (index column + 4 * row) whose top cards are of the same rank (pair) or not. */
    private static int[] findTops(boolean pair) {
        // Pairs are tried in index order with a < b, and the first match is returned; empty cells
        // are skipped.
        for (int a = 0; a < 16; a++)
            for (int b = a + 1; b < 16; b++) {
                Pile pa = game.gridPiles[a % 4][a / 4], pb = game.gridPiles[b % 4][b / 4];
                if (pa.size > 0 && pb.size > 0 && (pa.top().rank == pb.top().rank) == pair)
                    return new int[] {a, b};
            }
        // Thrown when no two non-empty cells match the requested case.
        throw new AssertionError("no such cells");
    }

    private static void tap(int cell) {
        goTo(cell % 4, cell / 4);
        // settle() after FIRE lets the cards finish moving before the next check.
        press(FIRE);
        settle();
    }

    private static String board() {
        StringBuffer b = new StringBuffer();
        for (int c = 0; c < 4; c++)
            for (int r = 0; r < 4; r++)
                b.append(cardsWithColumns(game.gridPiles[c][r])).append('|');
        // The 16 cells come column by column, then the discard pile and the move count.
        return b.append(cardsWithColumns(game.piles[0])).append(" moves ").append(game.moveCount).toString();
    }

    /** The pile's column, then each card: rank/suit, u face up or d down, * when selected, @x,y and #column. */
    private static String cardsWithColumns(Pile p) {
        StringBuffer b = new StringBuffer(p.column + ":");
        for (int i = 0; i < p.size; i++) {
            Card k = p.cards[i];
            // E.g. rank 12, suit 3, face up and selected gives "12/3u*" followed by its position
            // and column.
            b.append(k.rank).append('/').append(k.suit).append(k.isFaceUp() ? "u" : "d").append(k.selected ? "*" : "")
                    .append('@').append(k.x).append(',').append(k.y).append('#').append(k.column).append(' ');
        }
        return b.toString();
    }

    @Test
    public void dealsAnimatedGridOfTwoCardPilesTopsFaceUp() {
        startGame(PAIRS, 0, false);
        // Right after the start the deal is still animated: some cards are queued or moving.
        assertTrue("the deal flies", game.dealing && game.queuedCount + game.movingCount > 0);
        settle();
        // After settling every card has left the discard pile, which stands in column 8.
        assertEquals(0, game.piles[0].size);
        assertEquals(8, game.piles[0].column);
        boolean[] seen = new boolean[53];
        for (int c = 0; c < 4; c++)
            for (int r = 0; r < 4; r++) {
                Pile p = game.gridPiles[c][r];
                assertEquals(2, p.size);
                // Grid column c is drawn in screen column c + 2.
                assertEquals(c + 2, p.column);
                assertFalse(p.cards[0].isFaceUp());
                assertTrue(p.cards[1].isFaceUp());
                // The top of row r is at tableauY + r * (cardHeight + 2 * rowGap); the face-down
                // card below it lies one rowGap lower, e.g. row 0 at tableauY and tableauY +
                // rowGap.
                int y = game.tableauY + r * (game.cardHeight + 2 * game.rowGap);
                assertEquals(p.column * game.columnWidth, p.cards[1].x);
                assertEquals(y, p.cards[1].y);
                assertEquals(y + game.rowGap, p.cards[0].y);
                for (int i = 0; i < 2; i++) {
                    Card k = p.cards[i];
                    // Ranks A and 7 to K in four suits are 32 cards, two for each of the 16 cells.
                    assertTrue("A or 7..K", k.rank == 1 || k.rank >= 7);
                    // suit * 13 + rank is at most 3 * 13 + 13 = 52, hence the array of 53; a
                    // second card with the same value would fail the next check.
                    int v = k.suit * 13 + k.rank;
                    assertFalse("one deck", seen[v]);
                    seen[v] = true;
                }
            }
    }

    @Test
    public void cursorWrapsOverTheGrid() {
        startGame(PAIRS, 0, false);
        settle();
        // LEFT from column 0 and UP from row 0 wrap to column 3 and row 3.
        pressAndWait(LEFT);
        pressAndWait(UP);
        assertEquals(3, game.cursorColumn);
        assertEquals(3, game.cursorRow);
        // Grid column 3 is drawn in column 5, so the cursor is 6 pixels right of 5 * columnWidth;
        // its y is row 3's top plus cardOffset.
        assertEquals(5 * game.columnWidth + 6, game.cursorX);
        assertEquals(game.tableauY + 3 * (game.cardHeight + 2 * game.rowGap) + game.cardOffset, game.cursorY);
        // RIGHT and DOWN wrap back to cell 0.
        pressAndWait(RIGHT);
        pressAndWait(DOWN);
        assertEquals(0, game.cursorColumn);
        assertEquals(0, game.cursorRow);
    }

    @Test
    public void pairGoesToTheDiscardAndUncoveredCardsTurnUp() {
        startGame(PAIRS, 0, false);
        settle();
        int[] ab = findTops(true);
        Pile pa = game.gridPiles[ab[0] % 4][ab[0] / 4], pb = game.gridPiles[ab[1] % 4][ab[1] / 4];
        Card a = pa.top(), b = pb.top();
        // The first tap selects the top card of cell a; the second, on a card of the same rank,
        // sends both to the discard.
        tap(ab[0]);
        assertSame(a, game.selectedCard);
        tap(ab[1]);
        assertNull(game.selectedCard);
        assertEquals(2, game.piles[0].size);
        // a lies under b, and b lands on the discard at column 8, row tableauY.
        assertSame(a, game.piles[0].cards[0]);
        assertSame(b, game.piles[0].cards[1]);
        assertEquals(8 * game.columnWidth, b.x);
        assertEquals(game.tableauY, b.y);
        assertEquals(1, pa.size);
        assertEquals(1, pb.size);
        // Each cell had two cards, so one is left in each, and it is now face up.
        assertTrue(pa.top().isFaceUp());
        assertTrue(pb.top().isFaceUp());
        // Moving the pair adds two to the move count.
        assertEquals(2, game.moveCount);
    }

    @Test
    public void tapsThatDoNotPairDropTheSelection() {
        startGame(PAIRS, 0, false);
        settle();
        // The whole board, move count included, is kept to show that neither case below changes
        // it.
        String before = board();
        int[] ab = findTops(false);
        // Tapping the selected card again drops the selection.
        tap(ab[0]);
        tap(ab[0]);
        assertNull("the selected card again", game.selectedCard);
        assertEquals(before, board());
        // A card of another rank also drops the selection instead of moving anything.
        tap(ab[0]);
        tap(ab[1]);
        assertNull("a card of another rank", game.selectedCard);
        assertEquals(before, board());
    }

    @Test
    public void lastPairWinsAndEntersTheBestScores() {
        startGame(PAIRS, 0, false);
        settle();
        // Keep one pair on the board, each card alone in its cell; the other 30 on the discard.
        int[] ab = findTops(true);
        Card[] pair = {game.gridPiles[ab[0] % 4][ab[0] / 4].top(), game.gridPiles[ab[1] % 4][ab[1] / 4].top()};
        for (int c = 0; c < 4; c++)
            for (int r = 0; r < 4; r++)
                for (Pile p = game.gridPiles[c][r]; p.size > 0;) {
                    Card k = p.pop();
                    if (k != pair[0] && k != pair[1]) {
                        // Each removed card is laid as if it had landed on the discard: its x, y
                        // and column are the discard's and flipState 1 shows it face up.
                        k.x = game.piles[0].column * game.columnWidth;
                        k.y = game.tableauY;
                        k.column = game.piles[0].column;
                        k.flipState = 1;
                        k.inTableau = false;
                        game.piles[0].push(k);
                    }
                }
        for (int i = 0; i < 2; i++) {
            // The pair goes into cells (0,0) and (1,0), drawn in columns 2 and 3, one rowGap down
            // as a card of the lower layer.
            pair[i].x = (i + 2) * game.columnWidth;
            pair[i].y = game.tableauY + game.rowGap;
            pair[i].column = i;
            game.gridPiles[i][0].push(pair[i]);
        }
        // 32 cards minus the pair leaves 30 on the discard.
        assertEquals(30, game.piles[0].size);
        tap(0);
        // With one card selected and one left, the game is still on screen 12.
        frames(1);
        assertEquals(12, game.screen);
        tap(1);
        // The last pair brings all 32 cards to the discard; the game moves to screen 13 and the
        // move count enters the Pairs table.
        assertEquals(32, game.piles[0].size);
        assertEquals(13, game.screen);
        assertTrue(inBestScores(PAIRS, game.moveCount));
    }

    @Test
    public void quitSavesTheBoardAndStartResumesIt() {
        startGame(PAIRS, 0, false);
        settle();
        int[] ab = findTops(true);
        // After one pair is removed, cell 15 is tapped to leave a card selected, so the saved game
        // must also hold a selection.
        tap(ab[0]);
        tap(ab[1]);
        tap(15);
        // The snapshot holds the board, the cursor cell and position, the selected card,
        // selectedRow and firstFoundation.
        String before = board() + " cursor " + game.cursorColumn + "," + game.cursorRow + " " + game.cursorX + ","
                + game.cursorY + " selected " + game.selectedCard.rank + "/" + game.selectedCard.suit + " row "
                + game.selectedRow + " " + game.firstFoundation;
        quitToMainMenu();
        // resume true starts from the game saved when quitting; the same snapshot must follow.
        startGame(PAIRS, 0, true);
        assertEquals(before, board() + " cursor " + game.cursorColumn + "," + game.cursorRow + " " + game.cursorX + ","
                + game.cursorY + " selected " + game.selectedCard.rank + "/" + game.selectedCard.suit + " row "
                + game.selectedRow + " " + game.firstFoundation);
        // The resumed board plays on: its selection drops when tapped again.
        press(FIRE);
        assertNull(game.selectedCard);
    }
}
