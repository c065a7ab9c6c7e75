/*
 * Unit tests for Pile and Card on their own: a byte round trip of a pile with its window and
 * per-card flags, a fixed-point move that must finish exactly on its target, and removal from the
 * middle of a pile.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CardPileTest {

    /**
     * Builds a pile in column 4 whose last card has flipState 1, which reads as face up, and whose
     * others have 2, which reads as face down.
     */
    private static Pile pile(int... values) {
        Pile pile = new Pile(values.length, 4);
        for (int i = 0; i < values.length; i++)
            pile.push(new Card(values[i], i == values.length - 1 ? 1 : 2));
        return pile;
    }

    @Test
    public void aPileReadBackFromItsBytesHasTheSameCardsWindowAndFlags() {
        Pile pile = pile(1, 26, 40);
        pile.offset = 1;
        pile.lastIndex = 2;
        Card top = pile.top();
        top.x = 30;
        top.y = 77;
        top.inTableau = true;
        top.landed = true;
        top.selected = true;
        byte[] bytes = pile.toBytes();
        // Each pile serializes as 16 header bytes plus 29 bytes per card.
        assertEquals(16 + 3 * 29, bytes.length);
        assertEquals(29, top.toBytes().length);

        // An empty pile is enough, because size, column and the cards all come back from the
        // bytes.
        Pile back = new Pile(0, 0);
        back.fromBytes(bytes);
        assertEquals(3, back.size);
        assertEquals(4, back.column);
        assertEquals(1, back.offset);
        assertEquals(2, back.lastIndex);
        for (int i = 0; i < 3; i++) {
            assertEquals(pile.cards[i].rank, back.cards[i].rank);
            assertEquals(pile.cards[i].suit, back.cards[i].suit);
            assertEquals(pile.cards[i].flipState, back.cards[i].flipState);
        }
        Card card = back.top();
        // The value 40 reads back as rank 1, suit 3.
        assertEquals(1, card.rank);
        assertEquals(3, card.suit);
        assertEquals(30, card.x);
        assertEquals(77, card.y);
        assertTrue(card.inTableau && card.landed && card.selected && card.isFaceUp());
        assertFalse(back.cards[0].isFaceUp());
    }

    @Test
    public void moveStepEndsExactlyOnTheTarget() {
        Card card = new Card(5, 1);
        // Positions carry 8 fraction bits. 10 << 8 = 2560 plus 3 steps of 1792 / 3 = 597 gives
        // 4351, which shifts to 16, not 17. The last step must therefore snap to the target, while
        // stepY's 2304 / 3 = 768 divides exactly.
        card.fixedX = 10 << 8;
        card.fixedY = 0;
        card.targetX = 17;
        card.targetY = 9;
        card.steps = 3;
        card.stepX = (7 << 8) / 3;
        card.stepY = (9 << 8) / 3;
        // moveStep returns true only on the step that ends the move.
        assertFalse(card.moveStep());
        assertFalse(card.moveStep());
        assertTrue(card.moveStep());
        assertEquals(17, card.x);
        assertEquals(9, card.y);
    }

    @Test
    public void removeTakesACardFromTheMiddle() {
        Pile pile = pile(1, 2, 3, 4);
        Card second = pile.cards[1];
        // Later cards shift down one place, the freed slot becomes null, and top follows the new
        // last card.
        pile.remove(second);
        assertEquals(3, pile.size);
        assertEquals(1, pile.cards[0].rank);
        assertEquals(3, pile.cards[1].rank);
        assertSame(pile.top(), pile.cards[2]);
        assertNull(pile.cards[3]);
        // Removing a card that is no longer in the pile leaves the size unchanged.
        pile.remove(second);
        assertEquals(3, pile.size);
    }
}
