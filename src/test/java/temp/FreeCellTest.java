/*
 * Tests for the FreeCell variant (gameType 3) that drive the game through the harness's key
 * presses and taps and read its piles back. arrange replaces the dealt board with cards given as
 * codes, so each rule can be tried on a known layout. rankSuitLetters and snapshot turn piles and
 * counters into strings for comparison. After each test, leaveBoard runs leaveBoardAsPlayer. Every
 * test starts its own deal before using the static game.
 */
package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import unnamed.Card;
import unnamed.Pile;

/** Variant 3 (FreeCell): 4 free cells piles[0..3], 4 suit piles piles[4..7], 8 columns. */
public class FreeCellTest extends GameHarness {
    /**
     * An empty code list, which leaves its pile empty.
     */
    private static final int[] NONE = {};

    @After
    public void leaveBoard() {
        leaveBoardAsPlayer();
    }

    /** Replaces the dealt board: codes are rank * 10 + suit, bottom card first; top row, then columns. */
    private static void arrange(int[][] top, int[][] cols) {
        // Waits for the deal's cards to stop before the piles are emptied.
        waitUntilNothingMoves();
        for (int i = 0; i < 16; i++) {
            // Indexes 0 to 7 are the top row (free cells, then suit piles) and 8 to 15 are tableau
            // columns 0 to 7.
            Pile p = i < 8 ? game.piles[i] : game.tableau[i - 8];
            int[] codes = i < 8 ? top[i] : cols[i - 8];
            while (p.size > 0)
                p.pop();
            for (int k = 0; k < codes.length; k++) {
                // Code 91 gives value 1 * 13 + 9 = 22. Card(22) then gives rank 21 % 13 + 1 = 9
                // and suit 21 / 13 = 1, which is "9b".
                Card c = new Card(codes[k] % 10 * 13 + codes[k] / 10, 1);
                c.landed = true;
                c.inTableau = i >= 8;
                c.column = p.column;
                c.x = p.column * game.columnWidth;
                c.y = game.stockY;
                p.push(c);
            }
            // The window spans the whole pile, and lastIndex is -1 when the pile is empty.
            p.offset = 0;
            p.lastIndex = p.size - 1;
            // Only non-empty columns are laid out, but every column gets its run start recomputed.
            if (i >= 8 && p.size > 0)
                game.layoutPile(p);
            if (i >= 8)
                game.updateRunStart(i - 8);
        }
        frames(1);
    }

    /** The cards as rank and suit letter (a to d), * when selected: "13a 9b*". */
    private static String rankSuitLetters(Pile p) {
        // Suit 0 prints as 'a' and suit 3 as 'd'. Selected cards get a trailing '*'.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < p.size; i++)
            b.append(i == 0 ? "" : " ").append(p.cards[i].rank).append("abcd".charAt(p.cards[i].suit))
                    .append(p.cards[i].selected ? "*" : "");
        return b.toString();
    }

    /** The cursor onto tableau column col. */
    private static void go(int col) {
        // One press to the right, then presses to the left until the cursor reaches col. Nothing
        // bounds this loop, so col must be reachable by moving left.
        press(RIGHT);
        while (game.cursorColumn != col)
            press(LEFT);
    }

    @Test
    public void dealsEightColumnsOfSevenAndSixThatLandFaceUp() {
        startGame(FREECELL, 0, false);
        assertEquals(12, game.screen);
        assertEquals(3, game.gameType);
        assertEquals(8, game.tableau.length);
        for (int j = 0; j < 8; j++)
            assertEquals(j < 4 ? 7 : 6, game.tableau[j].size);
        for (int i = 0; i < 8; i++)
            assertEquals(0, game.piles[i].size);
        // Right after the start, cards are still queued, so the piles counted above may not be
        // final.
        assertTrue(game.queuedCount > 0);
        waitUntilNothingMoves(); // landed face up; aces (and twos on them) went up to the suit piles
        // The index suit * 13 + rank covers 1 to 52, once for each card. A count of 52 with every
        // index seen means no card is missing or doubled.
        boolean[] seen = new boolean[53];
        int count = 0;
        for (int i = 0; i < 16; i++) {
            Pile p = i < 8 ? game.piles[i] : game.tableau[i - 8];
            // The four free cells must end the deal empty. Suit piles may hold cards that moved
            // up.
            assertTrue(i >= 4 || p.size == 0);
            for (int k = 0; k < p.size; k++, count++) {
                assertTrue(p.cards[k].isFaceUp());
                seen[p.cards[k].suit * 13 + p.cards[k].rank] = true;
            }
        }
        assertEquals(52, count);
        for (int v = 1; v <= 52; v++)
            assertTrue(seen[v]);
    }

    @Test
    public void aRunGoesOntoTheOtherColourOneUpButNotOntoTheSameColour() {
        startGame(FREECELL, 0, false);
        arrange(new int[][] {NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE}, new int[][] {{130, 100},
                {131, 91, 80}, {132, 93}, {133, 81}, {120, 71}, {121, 61}, {122, 51}, {123, 41}});
        // 9d onto 10a is refused: suits 3 and 0 are the same colour.
        go(2);
        fireSingleTap();
        go(0);
        fireSingleTap();
        assertEquals("13a 10a", rankSuitLetters(game.tableau[0]));
        assertEquals("13c 9d", rankSuitLetters(game.tableau[2]));
        assertNull(game.selectedCard);
        go(1);
        // A tap on 9b selects the run 9b 8a. 9b, of suit 1, is the other colour and one below 10a,
        // so the whole run moves.
        fireSingleTap();
        assertEquals("13b 9b* 8a*", rankSuitLetters(game.tableau[1]));
        go(0);
        fireSingleTap();
        assertEquals("13a 10a 9b 8a", rankSuitLetters(game.tableau[0]));
        assertEquals("13b", rankSuitLetters(game.tableau[1]));
    }

    @Test
    public void aRunLongerThanTheEmptyCellsAllowStays() {
        startGame(FREECELL, 0, false);
        // All four cells are filled, so the two-card run 9b 8a has nowhere to stand while moving
        // and stays put.
        arrange(new int[][] {{130}, {131}, {132}, {133}, NONE, NONE, NONE, NONE}, new int[][] {{120, 100},
                {121, 91, 80}, {122, 93}, {123, 81}, {110, 71}, {111, 61}, {112, 51}, {113, 41}});
        go(1);
        fireSingleTap();
        go(0);
        fireSingleTap();
        assertEquals("12a 10a", rankSuitLetters(game.tableau[0]));
        assertEquals("12b 9b 8a", rankSuitLetters(game.tableau[1]));
    }

    @Test
    public void aCardGoesToAFreeCellNotOntoAnOccupiedOneAndFromThereOntoAColumn() {
        startGame(FREECELL, 0, false);
        arrange(new int[][] {NONE, NONE, {81}, NONE, NONE, NONE, NONE, NONE}, new int[][] {{130, 100},
                {131, 91}, {132, 93}, {133, 83}, {120, 71}, {121, 61}, {122, 51}, {123, 41}});
        go(1);
        fireSingleTap();
        // UP from column 1 reaches the free cell above it, piles[1], and the tap there places 9b.
        press(UP);
        assertFalse(game.inTableau);
        fireSingleTap();
        assertEquals("9b", rankSuitLetters(game.piles[1]));
        assertEquals("13b", rankSuitLetters(game.tableau[1]));
        // This tap picks 9b up again from its cell before the move to the right.
        fireSingleTap();
        press(RIGHT);
        fireSingleTap(); // refused: a cell holds one card, though 9b follows 8b by suit
        assertEquals("8b", rankSuitLetters(game.piles[2]));
        assertEquals("9b", rankSuitLetters(game.piles[1]));
        press(LEFT);
        fireSingleTap();
        // DOWN takes the cursor back into the columns, where 9b lands on 10a of the other colour.
        press(DOWN);
        go(0);
        fireSingleTap();
        assertEquals("13a 10a 9b", rankSuitLetters(game.tableau[0]));
        assertEquals(0, game.piles[1].size);
    }

    @Test
    public void afterRestartFireOnAColumnPicksItsCardNotTheOldDealsCellCard() {
        startGame(FREECELL, 0, false);
        int[][] cols = {{130, 100}, {131, 91}, {132, 93}, {133, 83}, {120, 71}, {121, 61}, {122, 51}, {123, 41}};
        arrange(new int[][] {NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE}, cols);
        go(1);
        fireSingleTap();
        press(UP);
        fireSingleTap();
        fireSingleTap();
        assertTrue(game.piles[1].top().selected);
        press(SOFT_LEFT, DOWN, DOWN, FIRE, DOWN, FIRE); // pause, Restart, Yes
        assertNull(game.selectedCard); // checked before the new deal's aces, going up, drop any selection
        waitUntilNothingMoves();
        arrange(new int[][] {NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE}, cols);
        go(2);
        fireSingleTap();
        // The tap must select column 2's own top card, 9d. Any selection held over from the
        // earlier deal is gone.
        assertEquals("13c 9d*", rankSuitLetters(game.tableau[2]));
        assertTrue(game.selectedCard == game.tableau[2].top());
    }

    @Test
    public void aSuitPileTakesOnlyTheNextCardOfItsSuit() {
        startGame(FREECELL, 0, false);
        arrange(new int[][] {{30}, NONE, NONE, NONE, {10, 20}, NONE, NONE, NONE}, new int[][] {{130, 100},
                {131, 91}, {132, 93}, {133, 81}, {120, 71}, {121, 61}, {122, 51}, {123, 41}});
        go(4);
        fireSingleTap();
        press(UP);
        assertEquals(4, game.cursorColumn);
        // The cursor is on piles[4], holding 1a 2a. 7b is not the next card of that suit, so both
        // piles stay as they were.
        fireSingleTap(); // 7b from a column onto the first suit pile
        assertEquals("1a 2a", rankSuitLetters(game.piles[4]));
        assertEquals("12a 7b", rankSuitLetters(game.tableau[4]));
        // Four presses to the left reach cell 0 holding 3a, and four to the right come back to
        // suit pile 4, where 3a follows 2a.
        press(LEFT, LEFT, LEFT, LEFT);
        fireSingleTap();
        press(RIGHT, RIGHT, RIGHT, RIGHT);
        fireSingleTap(); // 3a from a cell
        assertEquals("1a 2a 3a", rankSuitLetters(game.piles[4]));
        assertEquals(0, game.piles[0].size);
    }

    @Test
    public void movingTheLastCardsUpWinsAndEntersTheScore() {
        startGame(FREECELL, 0, false);
        // Suit piles 4 to 6 hold A to K of suits a to c, and pile 7 holds 1d to 11d. Column 0
        // keeps 12d under 13d.
        int[][] top = {NONE, NONE, NONE, NONE, new int[13], new int[13], new int[13], new int[11]};
        for (int s = 4; s < 8; s++)
            for (int r = 1; r <= top[s].length; r++)
                top[s][r - 1] = r * 10 + s - 4;
        arrange(top,
                new int[][] {{123, 133}, NONE, NONE, NONE, NONE, NONE, NONE, NONE});
        // best is the stored array itself, while old is a copy taken before play. The count check
        // below shows exactly one more entry equal to moveCount after the win.
        int[] best = game.midlet.pref.bestScores[3], old = (int[]) best.clone();
        go(0);
        fireSingleTap(); // the king, then up to a free cell
        press(UP);
        fireSingleTap();
        assertEquals(13, game.screen);
        // After the single move to a cell, both diamonds reached suit pile 7, bringing the total
        // to 52.
        assertEquals(52, game.piles[4].size + game.piles[5].size + game.piles[6].size + game.piles[7].size);
        int before = 0, after = 0;
        for (int i = 0; i < 5; i++) {
            before += old[i] == game.moveCount ? 1 : 0;
            after += best[i] == game.moveCount ? 1 : 0;
        }
        assertEquals(before + 1, after);
    }

    /** The counters and the piles that saveGame/saveFreeCell write, card by card. */
    private static String snapshot() {
        // Cursor, counters and the limits on run moves come first, then every cell, suit pile and
        // column with each card's value, face state, place and position.
        StringBuffer b = new StringBuffer(game.cursorColumn + "," + game.cursorRow + "," + game.inTableau + ","
                + game.moveCount + "," + game.maxRunLength + "," + game.selectedRunLength + "," + game.emptyColumnCount + ","
                + game.firstFoundation + "," + game.spreadLimit);
        for (int i = 0; i < 16; i++) {
            Pile p = i < 8 ? game.piles[i] : game.tableau[i - 8];
            b.append("\n" + p.column + "/" + p.offset + "/" + p.lastIndex + ":");
            for (int k = 0; k < p.size; k++) {
                Card c = p.cards[k];
                b.append(" " + c.rank + "," + c.suit + "," + c.flipState + c.inTableau + c.column + "@" + c.x + "," + c.y);
            }
        }
        return b.toString();
    }

    @Test
    public void quittingSavesTheBoardAndResumingGivesItBack() {
        startGame(FREECELL, 0, false);
        waitUntilNothingMoves();
        go(0);
        // DOWN until cursorRow + offset points at the column's top card, index size - 1.
        while (game.cursorRow + game.tableau[0].offset < game.tableau[0].size - 1)
            press(DOWN);
        fireSingleTap();
        press(DOWN); // past the top card to the free cell above
        fireSingleTap();
        assertEquals(1, game.piles[0].size);
        String saved = snapshot();
        quitToMainMenu();
        // This checks the value gameType holds after the quit, before the resume starts FreeCell
        // again.
        assertEquals(8, game.gameType);
        startGame(FREECELL, 0, true);
        waitUntilNothingMoves();
        // The resumed board must match the snapshot, including the card in cell 0.
        assertEquals(saved, snapshot());
    }

    @Test
    public void theCursorGoesFromTheTopRowIntoAColumnEmptiedByPlay() {
        startGame(FREECELL, 0, false);
        // Column 1 holds only 9b, so moving it onto 10a leaves that column empty.
        arrange(new int[][] {NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE}, new int[][] {{130, 100}, {91},
                {132, 93}, {133, 81}, {120, 71}, {121, 61}, {122, 51}, {123, 41}});
        go(1);
        fireSingleTap();
        go(0);
        fireSingleTap(); // 9b onto 10a empties column 1
        assertEquals(0, game.tableau[1].size);
        go(1);
        press(UP, UP); // to the cell above, then back into the empty column
        assertTrue(game.inTableau);
        assertEquals(1, game.cursorColumn);
        press(UP);
        assertFalse(game.inTableau);
    }
}
