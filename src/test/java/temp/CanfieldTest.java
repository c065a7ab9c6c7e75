/*
 * Tests for the Canfield variant that drive the game through the harness's key presses and taps,
 * then read its piles and counters directly. Each test starts a deal with startGame, and most then
 * fix card values with knownDeal so results do not depend on the shuffle. set trades values
 * between two cards, so the deck still holds each rank and suit once. board and rankSuitFaces turn
 * the state into strings, so a saved board can be compared with the resumed one. All helpers work
 * on the one static game from the harness, so a test must start a deal before calling them.
 */
package temp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Card;
import unnamed.Pile;

/** Variant 5, Canfield: reserve at column 1, stock/waste piles[0..1], foundations piles[2..5], columns 4..7. */
public class CanfieldTest extends GameHarness {
    /** Gives the card in slot the value rank/suit by trading values with the card that holds it. */
    private static void set(Card slot, int rank, int suit) {
        // Piles come first, then columns, and the first card found with the wanted value takes the
        // slot's old value. Example: slot 3/2 and a stock card 7/2 become 7/2 and 3/2. If the slot
        // already holds the value, the trade changes nothing. If no card holds it, nothing
        // changes.
        Pile[] all = all();
        for (int p = 0; p < all.length; p++)
            for (int i = 0; i < all[p].size; i++) {
                Card c = all[p].cards[i];
                if (c.rank == rank && c.suit == suit) {
                    c.rank = slot.rank;
                    c.suit = slot.suit;
                    slot.rank = rank;
                    slot.suit = suit;
                    return;
                }
            }
    }

    /**
     * Indexes below piles.length are the top-row piles; the rest are tableau columns in column
     * order.
     */
    private static Pile[] all() {
        Pile[] all = new Pile[game.piles.length + game.tableau.length];
        System.arraycopy(game.piles, 0, all, 0, game.piles.length);
        System.arraycopy(game.tableau, 0, all, game.piles.length, game.tableau.length);
        return all;
    }

    /** Up to the top row, then left until the cursor stands on column col. */
    private static void topRowTo(int col) {
        if (game.inTableau)
            press(UP);
        // At most eight presses, so a cursor that never reaches col ends the loop and the asserts
        // below fail instead of hanging.
        for (int i = 0; i < 8 && game.cursorColumn != col; i++)
            press(LEFT);
        assertFalse(game.inTableau);
        assertEquals(col, game.cursorColumn);
    }

    /**
     * A new deal with a known base (5) and known tops: reserve 7/2 over 8/1 (no base card turns up
     * when the top leaves), columns 4..7 A/1, K/0, 10/0, 9/3; the stock's next three are 4/3, 3/3, 2/3.
     */
    private static void knownDeal() {
        startGame(CANFIELD, 0, false);
        frames(1);
        // With base 5, none of the ranks set below (1, 2, 3, 4, 7, 8, 9, 10, 13) is a base card,
        // so none of them leaves for a foundation on its own.
        game.foundationBase = 5;
        set(game.tableau[1].top(), 7, 2);
        set(game.tableau[1].cards[game.tableau[1].size - 2], 8, 1);
        set(game.tableau[4].top(), 1, 1);
        set(game.tableau[5].top(), 13, 0);
        set(game.tableau[6].top(), 10, 0);
        set(game.tableau[7].top(), 9, 3);
        // Slots 32, 33 and 34 get ranks 2, 3 and 4 of suit 3. Index 34, the top, holds 4/3, so a
        // draw lays 4/3 first and it ends up lowest on the waste.
        for (int i = 32; i < 35; i++)
            set(game.piles[0].cards[i], i - 30, 3);
        waitUntilNothingMoves();
    }

    /** Each card as rank/suit, + face up or - down, * when selected. */
    private static String rankSuitFaces(Pile p) {
        // For example, a face-up, unselected seven of suit 2 reads "7/2+ ". Each card ends with a
        // space, including the last.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < p.size; i++)
            b.append(p.cards[i].rank).append('/').append(p.cards[i].suit).append(p.cards[i].isFaceUp() ? "+" : "-")
                    .append(p.cards[i].selected ? "* " : " ");
        return b.toString();
    }

    /** Piles in play (column, size, window, cards), fan and counters. */
    private static String board() {
        // The counters, cursor and every pile's window go into one string, so any field that
        // resume fails to restore makes the equality check fail.
        StringBuffer b = new StringBuffer("base " + game.foundationBase + " stock " + game.stockCount + "/"
                + game.stockVisible + " moves " + game.moveCount + " cursor " + game.cursorColumn + "," + game.cursorRow);
        Pile[] all = all();
        // Columns marked with size -1 are not in play and are left out.
        for (int i = 0; i < all.length; i++)
            if (all[i].size != -1)
                b.append("\n").append(all[i].column).append(" [").append(all[i].size).append(' ').append(all[i].offset)
                        .append(' ').append(all[i].lastIndex).append("] ").append(rankSuitFaces(all[i]));
        // Each fan slot prints "-" when it is empty.
        for (int i = 0; i < game.drawnCards.length; i++)
            b.append(" fan ").append(game.drawnCards[i] == null ? "-" : game.drawnCards[i].rank + "/" + game.drawnCards[i].suit);
        return b.toString();
    }

    @Test
    public void theDealLaysOutReserveColumnsAndStock() {
        startGame(CANFIELD, 0, false);
        waitUntilNothingMoves();
        // Once the board is still, no card should be moving or waiting in the queue.
        assertEquals(0, game.movingCount + game.queuedCount);
        assertTrue(game.foundationBase >= 1 && game.foundationBase <= 13);
        // 35 face-down cards in the stock; 13 in the reserve, one in each column, base-rank cards the
        // deal turned up go on to the foundations.
        int dealt = 0;
        // Foundations are piles[2..5]. Base cards that the deal turned up are counted here.
        for (int i = 2; i < 6; i++)
            dealt += game.piles[i].size;
        assertEquals(35, game.piles[0].size);
        assertEquals(35, game.stockVisible);
        assertEquals(0, game.piles[1].size);
        for (int i = 0; i < 35; i++)
            assertFalse(game.piles[0].cards[i].isFaceUp());
        for (int c = 0; c < game.tableau.length; c++) {
            Pile p = game.tableau[c];
            // Only the reserve (column 1) and columns 4 to 7 are used. Every other column keeps
            // size -1.
            if (c == 1 || (c >= 4 && c <= 7)) {
                assertTrue(p.size >= 1 && p.top().isFaceUp());
                dealt += p.size;
            } else
                assertEquals(-1, p.size);
        }
        // In the reserve, only the top card is face up.
        for (int i = 0; i < game.tableau[1].size - 1; i++)
            assertFalse(game.tableau[1].cards[i].isFaceUp());
        // 52 cards minus the 35 in the stock leaves 17, whichever foundation the base cards went
        // to.
        assertEquals(17, dealt);
    }

    @Test
    public void aKingGoesOnAnAceOfTheOtherColourAndTheReserveRefillsItsColumn() {
        knownDeal();
        Card king = game.tableau[5].top();
        // After knownDeal the cursor stands on column 5, so the first tap picks the king.
        fireSingleTap();
        assertSame(king, game.selectedCard);
        press(LEFT);
        fireSingleTap();
        assertEquals("1/1+ 13/0+ ", rankSuitFaces(game.tableau[4]));
        // The emptied column takes the reserve's top, and the next reserve card turns up.
        assertEquals("7/2+ ", rankSuitFaces(game.tableau[5]));
        // The reserve falls from 13 to 12 cards because 7/2 left for column 5, and 8/1 is now its
        // face-up top.
        assertEquals(12, game.tableau[1].size);
        assertTrue(game.tableau[1].top().isFaceUp());
        assertNull(game.selectedCard);
    }

    @Test
    public void aCardOfTheSameColourIsRefused() {
        knownDeal();
        // Two presses to the right take the cursor from column 5 to column 7.
        press(RIGHT, RIGHT);
        assertEquals(7, game.cursorColumn);
        fireSingleTap();
        press(LEFT);
        // 9/3 onto 10/0 is refused: suits 3 and 0 both give suit % 3 == 0, so sameColor is true.
        fireSingleTap();
        assertEquals("10/0+ ", rankSuitFaces(game.tableau[6]));
        assertEquals("9/3+ ", rankSuitFaces(game.tableau[7]));
        // A refused move also clears the selection.
        assertFalse(game.tableau[7].top().selected);
        assertNull(game.selectedCard);
    }

    @Test
    public void theStockDealsThreeToTheWasteAndTakesTheWasteBackWhenEmpty() {
        knownDeal();
        topRowTo(1);
        fireSingleTap();
        // Each draw moves three cards: 35 - 3 = 32 stay in the stock.
        assertEquals(32, game.stockVisible);
        assertEquals("4/3+ 3/3+ 2/3+ ", rankSuitFaces(game.piles[1]));
        // The fan's last slot holds the card now on top of the waste.
        assertSame(game.piles[1].top(), game.drawnCards[2]);
        while (game.stockVisible > 0)
            fireSingleTap();
        // Once the stock is empty, one more tap turns the whole waste back into a face-down stock.
        fireSingleTap();
        assertEquals(0, game.piles[1].size);
        assertEquals(game.stockCount, game.stockVisible);
        assertEquals(game.stockCount, game.piles[0].size);
        for (int i = 0; i < game.stockCount; i++)
            assertFalse(game.piles[0].cards[i].isFaceUp());
    }

    @Test
    public void fireOnTheEmptyStockDropsASelectedFoundationCard() {
        knownDeal();
        // The stock is played out; foundation 2 (column 4) holds the base card of suit 0.
        set(game.piles[0].top(), 5, 0);
        // The top card, just set to 5/0 (the base rank for suit 0), leaves the stock to become
        // foundation 2's only card.
        Card base = game.piles[0].pop();
        base.flipState = 1;
        base.column = game.piles[2].column;
        base.x = base.column * game.columnWidth;
        game.piles[2].push(base);
        // A fresh pile keeps the stock's column but has size 0, which plays out the stock.
        game.piles[0] = new Pile(35, game.piles[0].column);
        game.stockCount = game.stockVisible = 0;
        frames(1);
        topRowTo(4);
        fireSingleTap();
        assertTrue(base.selected);
        topRowTo(1);
        fireSingleTap();
        // A tap on the empty stock only drops the selection. The foundation still holds its one
        // card.
        assertFalse(base.selected);
        assertNull(game.selectedCard);
        assertEquals(1, game.piles[2].size);
    }

    @Test
    public void drawingTheLastCardWinsAndEntersTheScore() {
        knownDeal();
        // All 52 cards but the last of suit 3 on the foundations, each suit up from the base, K to A.
        Card last = null;
        int base = game.foundationBase;
        for (int s = 0; s < 4; s++) {
            Pile f = game.piles[2 + s];
            for (int h = 0; h < 13; h++) {
                // Ranks climb from the base and wrap: with base 5, h = 0 gives 5, h = 8 gives 13,
                // h = 9 gives 1 and h = 12 gives 4.
                int rank = (base - 1 + h) % 13 + 1;
                Card c = new Card(rank + 13 * s, 1);
                c.column = f.column;
                c.x = f.column * game.columnWidth;
                c.y = game.stockY;
                c.landed = true;
                if (s == 3 && h == 12)
                    last = c;
                else
                    f.push(c);
            }
        }
        game.piles[0] = new Pile(35, game.piles[0].column);
        last.column = game.piles[0].column;
        // The held-back card goes into the stock with flipState 0, so it turns face up during its
        // next move.
        last.flipState = 0;
        game.piles[0].push(last);
        game.stockCount = game.stockVisible = 1;
        // Columns in play are emptied to size 0, not marked -1, so they stay in play.
        for (int c = 0; c < game.tableau.length; c++)
            if (game.tableau[c].size != -1)
                game.tableau[c] = new Pile(13, c);
        frames(1);
        assertEquals(12, game.screen);
        topRowTo(1);
        fireSingleTap();
        // Drawing the last card fills foundation piles[5] to 13 and moves the screen from 12 to
        // 13.
        assertEquals(13, game.screen);
        assertEquals(13, game.piles[5].size);
        assertTrue(inBestScores(CANFIELD, game.moveCount));
    }

    @Test
    public void quittingSavesTheBoardAndResumingGivesItBack() {
        knownDeal();
        topRowTo(1);
        fireSingleTap();
        press(RIGHT);
        assertEquals(2, game.cursorColumn);
        // The tap on column 2 selects the waste's top card, 2/3.
        fireSingleTap();
        String before = board();
        assertSame(game.piles[1].top(), game.selectedCard);
        quitToMainMenu();
        startGame(CANFIELD, 0, true);
        // The resumed board must match the saved one, including counters, windows, faces and
        // selection flags.
        assertEquals(before, board());
        assertEquals(2, game.selectedCard.rank);
        // The resumed board plays on: the stock deals its next three.
        topRowTo(1);
        fireSingleTap();
        // The stock stood at 32 when saved, so the next draw leaves 29.
        assertEquals(29, game.stockVisible);
        assertEquals(game.stockCount - game.stockVisible, game.piles[1].size);
    }

    @Test
    public void upFromTheStockGoesIntoTheReserveColumnEmptiedByPlay() {
        knownDeal();
        Pile reserve = game.tableau[1];
        // The reserve is cut down to its top card, and refreshColumn(1) makes the game take in the
        // edited pile.
        Card top = reserve.pop();
        while (reserve.size > 0)
            reserve.pop();
        reserve.push(top);
        game.refreshColumn(1);
        fireSingleTap();
        press(LEFT);
        fireSingleTap(); // the king onto the ace: the reserve's last card fills column 5
        assertEquals(0, reserve.size);
        press(UP); // from the king to the ace
        topRowTo(1);
        // The reserve column is now empty, yet UP from the stock still enters it.
        press(UP);
        assertTrue(game.inTableau);
        assertEquals(1, game.cursorColumn);
        press(UP);
        assertFalse(game.inTableau);
    }
}
