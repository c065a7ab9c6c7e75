package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public abstract class SolitaireCanvas extends FullCanvas implements Runnable {
    public static String recordStoreName = "RS_SOL_8x1";
    public RecordStore recordStore;
    public int cellCount = 8;
    public int moveCount = 0;
    public int cardOverlap = 2;
    public int topMargin = 0;
    public int anchorX;
    public int anchorY;
    public int boardRight;
    public int boardBottom2;
    public int dragX2;
    public int dragY2;
    public int exitItem;
    public int animSpeed;
    public int focusColumn = -1;
    public int hoverItem = -1;
    public int cardOffset = 8;
    public int columnCount = 10;
    public int frameDelay = 3;
    public int margin = 5;
    public boolean animating = false;
    public int dealIndex = 0;
    public int dragOffsetX = 0;
    public int dragOffsetY = 0;
    public int dragX = 0;
    public int dragY = 0;
    public int dealCount = 0;
    public int helpKeyCode = 47;
    public int dealPile = 2;
    public int dealSlot = 0;
    public int stockPileIndex = 19;
    public int[] sizeValues = {48, 70};
    public int[] extraIds = {20, 21, 22};
    public int borderWidth;
    private int[] deckValues;
    private int bufferLength;
    private Card[] cardPool;
    private Card[] dealCards;
    public Pile[] piles;
    public Card selectedCard;
    public Pile[] tableau2;
    public Card[] cardBuffer;
    public int[] pileCounts;
    public int deckSize;
    public int pileHeightA;
    public int fanSize;
    public int totalCards;
    public int cardCapacity;
    public int columnWidth;
    public int baseY;
    public int baseY2;
    public int firstColumn;
    public int cursorColumn;
    public int cursorDepth;
    public int cursorX;
    public int cursorY;
    public boolean carrying;
    public boolean dealPending;
    public int moveSteps;
    public int moveDistance;
    public int canvasHeight;
    public int maxVisibleCards;
    public int firstTableau;
    public Card[] movingCards;
    public Card[] animQueue;
    public int movingCount;
    public int animLift;
    public boolean autoPlay;
    public int maxMoveDistance;
    public int cursorHomeX;
    public int cursorHomeY;
    public int moveTotal;

    public final void shuffleDeck() {
        Random random = new Random();
        for (int pass = 0; pass < 3; pass++) {
            for (int k = 0; k < totalCards; k++) {
                // Each pass swaps a random slot from the unshuffled front into the back, and the
                // pass runs three times. totalCards must not exceed deckValues.length, or the
                // modulus reaches zero. nextInt % n lies in (-n, n), so the abs gives 0 to n - 1.
                int j = Math.abs(random.nextInt() % (deckValues.length - k));
                int temp = deckValues[j];
                deckValues[j] = deckValues[deckValues.length - 1 - k];
                deckValues[deckValues.length - 1 - k] = temp;
            }
        }
    }

    /**
     * Copies the first dealCards.length pool entries. It must run before dealStock nulls cardPool.
     */
    public final void copyPoolToDeal() {
        for (int i = 0; i < dealCards.length; i++) {
            dealCards[i] = cardPool[i];
        }
    }

    public final void dealStock() {
        // Takes the deckSize pool cards after the first cardCapacity, face down at the stock
        // position. The pool is released afterwards.
        int index = cardCapacity;
        do {
            if (index >= cardCapacity + deckSize) {
                pileHeightA = deckSize;
                cardPool = null;
                return;
            }
            Card card = cardPool[index];
            card.onTableau = false;
            card.faceUp = false;
            card.column = piles[0].id;
            card.x = piles[0].id * columnWidth;
            card.y = baseY;
            piles[0].add(card);
            index++;
        } while (true);
    }

    public final void createCards() {
        deckValues = new int[52];
        for (int i = 0; i < deckValues.length; i++) {
            deckValues[i] = i + 1;
        }
        shuffleDeck();
        int j = 0;
        do {
            if (j >= totalCards) {
                // deckValues is needed only while dealing and is released here.
                deckValues = null;
                return;
            }
            cardPool[j] = new Card(deckValues[j], 0);
            j++;
        } while (true);
    }

    public final void layoutPile(Pile pile) {
        // Cards up to firstVisible stack upward from baseY2 and scroll off the top. With
        // firstVisible 2, baseY2 30 and offset 8, cards 0 to 3 sit at y 14, 22, 30 and 38. Moving
        // cards keep their animated y.
        for (int k = pile.firstVisible; k >= 0; k--) {
            if (!pile.cards[k].moving) {
                pile.cards[k].y = baseY2 + 0 - (pile.firstVisible - k) * cardOffset;
            }
        }
        for (int i = pile.firstVisible + 1; i < pile.size; i++) {
            if (!pile.cards[i].moving) {
                pile.cards[i].y = baseY2 + (i - pile.firstVisible) * cardOffset;
            }
        }
    }

    public final void prepareCard(Card card) {
        card.stepCount = 8;
        card.stepIndex = 0;
        card.moveDir = 1;
        card.selected = false;
        card.moving = true;
        card.dealt = true;
        // animQueue holds 52 entries, so at most 52 cards can be queued before animLift is reset.
        animQueue[animLift++] = card;
    }

    public final void undealLast(int count) {
        if (deckSize > 0 && selectedCard != null) {
            if (selectedCard.onTableau) {
                Pile pile = tableau2[selectedCard.column];
                for (int k = pile.size - 1; k >= 0; k--) {
                    if (pile.cards[k].selected) {
                        pile.cards[k].selected = false;
                        selectedCard = null;
                        break;
                    }
                }
            } else {
                int index;
                if (piles[1].size > 0 && selectedCard.column == piles[1].id) {
                    index = 1;
                } else {
                    index = firstColumn + selectedCard.column - piles[firstColumn].id;
                }
                piles[index].top().selected = false;
            }
            selectedCard = null;
        }
        Card card = null;
        Card card1 = null;
        if (pileHeightA > 0) {
            // Shift the cards already showing on the waste pile to make room
            if (piles[1].size > 0 && piles[1].top().x == piles[1].id * columnWidth + cardOffset) {
                card = piles[1].top();
            } else if (piles[1].size > 0 && piles[1].top().x == piles[1].id * columnWidth + 2 * cardOffset) {
                card = piles[1].cards[piles[1].size - 2];
                card1 = piles[1].top();
                card1.fixedX = card1.x << 8;
                card1.fixedY = card1.y << 8;
                // If more than one stock card remains, the slot-2 card slides two offsets to slot
                // 0. If exactly one remains, it slides one offset to slot 1.
                card1.targetX = pileHeightA != 1 ? card1.x - 2 * cardOffset : card1.x - cardOffset;
                card1.stepCount = 4;
                // Positions animate in 8-bit fixed point. Shift binds looser than minus, so this
                // is (targetX - x) * 256 / steps; moving 40 px in 4 steps gives stepX 2560, which
                // is 10 px per step.
                card1.stepX = (card1.targetX - card1.x << 8) / card1.stepCount;
                card1.stepY = (card1.targetY - card1.y << 8) / card1.stepCount;
                card1.stepIndex = 0;
                card1.moving = true;
            }
            if (card != null) {
                card.fixedX = card.x << 8;
                card.fixedY = card.y << 8;
                card.targetX = card.x - cardOffset;
                card.stepCount = 4;
                card.stepX = (card.targetX - card.x << 8) / card.stepCount;
                card.stepY = (card.targetY - card.y << 8) / card.stepCount;
                card.moving = true;
                card.stepIndex = 0;
                movingCards[movingCount++] = card;
                if (card1 != null) {
                    movingCards[movingCount++] = card1;
                }
            }
            int slot = 0;
            // With two stock cards left they land in slots 1 and 2; with one left it lands in slot
            // 2. Otherwise drawing starts at slot 0.
            if (pileHeightA == 2 && deckSize > 2) {
                slot = 1;
            } else if (pileHeightA == 1 && deckSize > 1) {
                slot = 2;
            }
            // The loop ends when count reaches zero or the stock runs out, whichever comes first.
            do {
                if (pileHeightA <= 0) {
                    break;
                }
                // piles[0] keeps every stock card, drawn or not. pileHeightA counts how many at
                // its front are still undrawn, so a draw only lowers that count and adds the card
                // to piles[1]; it never removes it from piles[0]. Index pileHeightA - 1 means the
                // last card of piles[0] is drawn first.
                piles[0].cards[--pileHeightA].moveDir = 0;
                Card card3 = piles[0].cards[pileHeightA];
                piles[1].add(card3);
                card3.fixedX = card3.x << 8;
                card3.fixedY = card3.y << 8;
                card3.targetX = piles[1].id * columnWidth + slot * cardOffset;
                card3.targetY = baseY;
                moveSteps = 4;
                card3.stepX = (card3.targetX - card3.x << 8) / moveSteps;
                card3.stepY = (card3.targetY - card3.y << 8) / moveSteps;
                card3.stepIndex = 0;
                card3.stepCount = moveSteps;
                card3.column = piles[1].id;
                card3.selected = false;
                card3.onTableau = false;
                card3.faceUp = false;
                card3.moving = true;
                animQueue[animLift++] = card3;
                count--;
                slot++;
                if (pileHeightA == 0) {
                    movingCards[movingCount++] = null;
                }
            } while (count != 0);
        } else {
            // Stock is empty: return the waste pile to the stock
            for (int k = deckSize - 1; k >= 0; k--) {
                Card card2 = piles[1].cards[k];
                pileHeightA++;
                piles[1].remove(card2);
                card2.fixedX = card2.x << 8;
                card2.fixedY = card2.y << 8;
                card2.targetX = piles[0].id * columnWidth;
                moveDistance = Math.abs(card2.targetX - card2.x) + Math.abs(card2.targetY - card2.y);
                moveSteps = 2;
                card2.stepX = (card2.targetX - card2.x << 8) / moveSteps;
                card2.stepY = (card2.targetY - card2.y << 8) / moveSteps;
                card2.stepIndex = 0;
                card2.stepCount = moveSteps;
                card2.column = piles[0].id;
                card2.moveDir = -1;
                card2.moving = true;
                animQueue[animLift++] = card2;
                autoPlay = false;
            }
            piles[1] = new Pile(deckSize, piles[1].id);
        }
        moveTotal++;
    }

    public final void moveRunToCursor() {
        int moved = 0;
        int sourceColumn = selectedCard.column;
        Pile target = tableau2[cursorColumn];
        Pile source = tableau2[sourceColumn];
        for (int j = 0; j < source.size; j++) {
            if (source.cards[j].selected) {
                Card card = source.cards[j];
                target.add(card);
                card.fixedX = card.x << 8;
                card.fixedY = card.y << 8;
                card.targetX = cursorColumn * columnWidth;
                card.targetY = baseY2 + (target.size - 1) * cardOffset;
                moveSteps = 6;
                card.stepX = (card.targetX - card.x << 8) / moveSteps;
                card.stepY = (card.targetY - card.y << 8) / moveSteps;
                card.stepCount = moveSteps;
                card.column = cursorColumn;
                card.onTableau = true;
                card.selected = false;
                card.moving = true;
                movingCards[movingCount++] = card;
                moved++;
            }
        }
        beginMove((cursorColumn * columnWidth) + 6, baseY2 + (target.size * cardOffset));
        // Removal waits until the copy loop is done, so source indices stay fixed during the scan.
        // It drops the top `moved` cards, so the selected cards must be the top run of the source.
        for (int j = moved; j > 0; j--) {
            source.remove(source.cards[source.size - j]);
        }
        cursorDepth = target.size - 1;
        moveTotal++;
        selectedCard = null;
    }

    public final void moveRunWithSpacing() {
        int moved = 0;
        int sourceColumn = selectedCard.column;
        boolean emptyFlag = false;
        Pile target = tableau2[cursorColumn];
        Pile source = tableau2[sourceColumn];
        int overlap = target.size - target.topIndex;
        if (target.size == 0) {
            emptyFlag = true;
        }
        int targetY = 1, movedCount = 0;
        for (int k = 0; k < source.size; k++) {
            if (source.cards[k].selected) {
                targetY++;
                movedCount++;
                Card card = source.cards[k];
                target.add(card);
                card.fixedX = card.x << 8;
                card.fixedY = card.y << 8;
                card.targetX = cursorColumn * columnWidth;
                if (emptyFlag) {
                    card.targetY = baseY2 + (target.size - 1) * cardOffset;
                } else {
                    // size - targetY always indexes the target's original top card, so every moved
                    // card is placed relative to it. With overlap 1 the first moved card lands one
                    // cardOffset below it, the second two offsets below, and so on.
                    card.targetY = target.cards[target.size - targetY].y + (targetY - overlap) * cardOffset;
                    // Once a card passes the visible limit, every card moved so far shifts up one
                    // offset. overlap grows as well, so later cards also land one offset higher
                    // and the run's end stays at the limit.
                    if (card.targetY > baseY2 + maxVisibleCards * cardOffset) {
                        for (int m = movedCount; m > 0; m--) {
                            target.cards[target.size - m].targetY -= cardOffset;
                        }
                        overlap++;
                    }
                }
                moved++;
            }
        }
        // A run dropped on an empty column that is longer than the limit is lifted so its last
        // card sits at the limit. With limit 10 and 13 cards it is lifted 2 offsets, and card 12
        // ends at baseY2 + 10 * cardOffset.
        if (emptyFlag == true && moved > maxVisibleCards) {
            for (int k = target.size - moved; k < target.size; k++) {
                target.cards[k].targetY -= (moved - maxVisibleCards - 1) * cardOffset;
            }
        }
        beginMove((cursorColumn * columnWidth) + 6, baseY2 + (target.size * cardOffset));
        for (int k = moved; k > 0; k--) {
            Card card = source.cards[source.size - k];
            // Cards lifted above baseY2 are off screen, so they jump straight to their target
            // instead of animating.
            if (card.targetY >= baseY2) {
                moveSteps = 6;
                card.stepX = (card.targetX - card.x << 8) / moveSteps;
                card.stepY = (card.targetY - card.y << 8) / moveSteps;
                card.stepCount = moveSteps;
                card.column = cursorColumn;
                card.selected = false;
                card.moving = true;
                movingCards[movingCount++] = card;
            } else {
                card.selected = false;
                card.column = cursorColumn;
                card.y = card.targetY;
                card.x = card.targetX;
            }
            source.remove(card);
        }
        updatePileRange(sourceColumn);
        updatePileRange(cursorColumn);
        cursorDepth = target.topIndex - target.firstVisible;
        selectedCard = null;
        moveTotal++;
    }

    public final void placeOnCursorColumn(Card card) {
        boolean emptyFlag = false;
        Pile target = tableau2[cursorColumn];
        int overlap = target.size - target.topIndex;
        if (target.size == 0) {
            emptyFlag = true;
        }
        target.add(card);
        target.topIndex = target.size - 1;
        if (target.topIndex - maxVisibleCards > 0) {
            target.firstVisible = target.topIndex - maxVisibleCards;
        } else {
            target.firstVisible = 0;
        }
        if (cellCount == 0) {
            // A waste card is held by both piles[0] and piles[1], so it must leave both. deckSize
            // drops by one to keep the stock count matching what piles[0] holds.
            if (card.column == piles[1].id) {
                piles[0].remove(card);
                piles[1].remove(card);
                deckSize--;
            } else {
                piles[firstColumn + card.column - piles[firstColumn].id].remove(card);
            }
        } else {
            for (int k = 1; k < piles.length; k++) {
                if (card.column == piles[k].id) {
                    piles[k].remove(card);
                    if (k < firstColumn) {
                        piles[0].remove(card);
                    }
                }
            }
        }
        card.fixedX = card.x << 8;
        card.fixedY = card.y << 8;
        card.targetX = cursorColumn * columnWidth;
        if (emptyFlag) {
            card.targetY = baseY2 + (target.size - 1) * cardOffset;
        } else {
            card.targetY = target.cards[target.size - 2].y + (2 - overlap) * cardOffset;
            if (card.targetY > baseY2 + maxVisibleCards * cardOffset) {
                // cards[size - 1] is the card just added, so this raises the placed card's own
                // target by one offset to keep it within the visible limit.
                Card previous = target.cards[target.size - 1];
                previous.targetY -= cardOffset;
            }
        }
        // Longer moves get more animation steps
        moveDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
        // With maxMoveDistance 200, moves over 150 px take 12 steps, over 100 take 10, over 50
        // take 8, and anything shorter takes 6.
        if (moveDistance > 3 * maxMoveDistance / 4) {
            moveSteps = 12;
        } else if (moveDistance > maxMoveDistance / 2) {
            moveSteps = 10;
        } else if (moveDistance > maxMoveDistance / 4) {
            moveSteps = 8;
        } else {
            moveSteps = 6;
        }
        card.stepX = (card.targetX - card.x << 8) / moveSteps;
        card.stepY = (card.targetY - card.y << 8) / moveSteps;
        card.stepCount = moveSteps;
        card.moveDir = 1;
        card.onTableau = true;
        card.selected = false;
        card.column = cursorColumn;
        card.moving = true;
        movingCards[movingCount++] = card;
        selectedCard = null;
        moveTotal++;
    }

    public final void updatePileRange(int column) {
        Pile pile = tableau2[column];
        pile.topIndex = pile.size - 1;
        if (pile.size == 0) {
            pile.firstVisible = -1;
        } else {
            // firstVisible is topIndex - maxVisibleCards, but never below 0; with 15 cards and
            // limit 10 it is 4.
            if (pile.topIndex - maxVisibleCards > 0) {
                pile.firstVisible = pile.topIndex - maxVisibleCards;
            } else {
                pile.firstVisible = 0;
            }
        }
        layoutPile(pile);
    }

    public final void updateFanCards() {
        int overlap = 0;
        for (int k = 0; k < fanSize; k++) {
            Pile pile = piles[1];
            // Missing cards leave null slots at the front, and x counts only the cards present.
            // With fanSize 3 and two waste cards, slot 0 is null, slot 1 sits at offset 0 and slot
            // 2 at offset 1.
            if (pile.size - fanSize + k >= 0) {
                cardBuffer[k] = pile.cards[pile.size - fanSize + k];
                cardBuffer[k].x = pile.id * columnWidth + overlap * cardOffset;
                overlap++;
            } else {
                cardBuffer[k] = null;
            }
        }
    }

    public static boolean isStackable(Card c1, Card c2, boolean alternate) {
        if (alternate) {
            // Argument order matters. In alternate mode c1 must be one rank below c2 and of the
            // other colour. Otherwise c1 must be one rank above c2 in the same suit.
            if (!c1.sameColor(c2) && c2.rank != 1 && c1.rank + 1 == c2.rank) {
                return true;
            }
        } else {
            if (c1.suit == c2.suit && c1.rank == c2.rank + 1) {
                return true;
            }
        }
        return false;
    }

    public final void updateRunTop(int column) {
        Pile pile = tableau2[column];
        int k;
        for (k = pile.size - 1; k > 0; k--) {
            // Walks down from the top while each card is one rank below the card under it and of
            // the other colour. The loop stops at index 0 at the latest.
            if (pile.cards[k].sameColor(pile.cards[k - 1]) || pile.cards[k].rank + 1 != pile.cards[k - 1].rank) {
                break;
            }
        }
        // An empty pile leaves k at -1, so runTop becomes null.
        pile.runTop = k >= 0 ? pile.cards[k] : null;
    }

    public final boolean hasSavedGame() {
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            try {
                // The record id depends on cellCount. Any failure, including a missing record,
                // yields false. The store is created if absent and is always closed.
                byte[] record = recordStore.getRecord(cellCount + 2);
                if (record.length > 1) {
                    return true;
                }
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
        return false;
    }

    public final void initBoard() {
        baseY = 15;
        baseY2 = 2 * baseY + borderWidth;
        movingCards = new Card[52];
        animQueue = new Card[52];
        totalCards = 52;
        cardCapacity = 35;
        deckSize = 17;
        fanSize = 1;
        pileCounts = new int[2];
        pileCounts[0] = 3;
        pileCounts[1] = 5;
        cardPool = new Card[totalCards];
        dealCards = new Card[cardCapacity];
        piles = new Pile[2];
        piles[0] = new Pile(deckSize, 3);
        firstColumn = 1;
        piles[1] = new Pile(52, 5);
        for (int i = 0; i < tableau2.length; i++) {
            tableau2[i] = new Pile();
            // Columns outside 1 to 7 get size -1, which marks them unused; every deal, draw and
            // cursor loop skips them.
            if (i < 1 || i > 7) {
                tableau2[i].size = -1;
            }
        }
        // Order matters: the pool is filled, its first cardCapacity cards go to the tableau, and
        // dealStock takes the rest before nulling the pool. 35 tableau cards plus 17 stock cards
        // make 52.
        createDealPool();
        copyPoolToDeal();
        dealTableauRows();
        dealStock();
        dealCards = null;
        cursorColumn = 4;
        cursorDepth = tableau2[cursorColumn].size - 1;
        cursorHomeX = cursorX = cursorColumn * columnWidth + 6;
        cursorHomeY = cursorY = baseY2 + tableau2[cursorColumn].size * cardOffset;
        placeCard(piles[0].top(), false);
    }

    public final void createDealPool() {
        deckValues = new int[52];
        for (int i = 0; i < deckValues.length; i++) {
            deckValues[i] = i + 1;
        }
        shuffleDeck();
        for (int i = 0; i < cardCapacity + deckSize; i++) {
            cardPool[i] = new Card(deckValues[i], 0);
        }
        deckValues = null;
    }

    public final void dealTableauRows() {
        for (int i = 0; i < tableau2.length; i++) {
            if (tableau2[i].size != -1) {
                tableau2[i] = new Pile(5, i + 2);
            }
        }
        int index = 0;
        // Deals row by row across the used columns. This needs 5 times the used-column count to be
        // at most cardCapacity.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < tableau2.length; col++) {
                if (tableau2[col].size != -1) {
                    Card card = dealCards[index++];
                    card.x = piles[0].id * columnWidth;
                    card.y = baseY;
                    card.column = col;
                    card.onTableau = true;
                    card.faceUp = false;
                    tableau2[col].add(card);
                }
            }
        }
    }

    public final void finishDealing() {
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < tableau2.length; col++) {
                // Assumes each used column holds at least 5 cards. dealPending clears on the last
                // column of row 4, whatever that card's state.
                if (tableau2[col].size != -1 && !tableau2[col].cards[row].faceUp) {
                    Card card = tableau2[col].cards[row];
                    card.fixedX = card.x << 8;
                    card.fixedY = card.y << 8;
                    card.targetX = col * columnWidth;
                    card.targetY = baseY2 + row * cardOffset;
                    card.stepCount = 2;
                    card.stepX = (card.targetX - card.x << 8) / card.stepCount;
                    card.stepY = (card.targetY - card.y << 8) / card.stepCount;
                    card.moving = true;
                    animQueue[animLift++] = card;
                }
                if (col == tableau2.length - 1 && row == 4) {
                    dealPending = false;
                }
            }
        }
    }

    public final void drawTableau(Graphics graphics) {
        for (int i = 0; i < columnCount; i++) {
            Pile pile = tableau2[i];
            // A column whose bottom card is face down shows as an empty slot, and unused columns
            // (size -1) draw nothing.
            if (pile.size == 0 || (pile.size != -1 && !pile.cards[0].faceUp)) {
                drawEmptySlot(graphics, i * columnWidth, baseY2);
            } else if (pile.size > 0) {
                pile.draw(graphics);
            }
        }
    }

    public static boolean isBuildable(Card c1, Card c2) {
        // True when the ranks differ by one in either direction, whatever the suits. King and ace
        // do not wrap.
        if ((c2.rank == 1 && c1.rank == 2) || (c2.rank == 13 && c1.rank == 12) || c1.rank == c2.rank + 1 || c1.rank == c2.rank - 1) {
            return true;
        }
        return false;
    }

    public final void handleSoftKey(int key) {
        if (key == LEFT) {
            if (carrying) {
                do {
                    // At least one column must hold cards, or this loop never ends. Empty and
                    // unused columns are both skipped.
                    cursorColumn = (cursorColumn + columnCount - 1) % columnCount;
                } while (tableau2[cursorColumn].size <= 0);
                cursorDepth = tableau2[cursorColumn].size - 1;
                cursorX = cursorColumn * columnWidth + 6;
                cursorY = baseY2 + tableau2[cursorColumn].size * cardOffset;
            }
        } else if (key == RIGHT) {
            if (carrying) {
                do {
                    cursorColumn = ++cursorColumn % columnCount;
                } while (tableau2[cursorColumn].size <= 0);
                cursorDepth = tableau2[cursorColumn].size - 1;
                cursorX = cursorColumn * columnWidth + 6;
                cursorY = baseY2 + tableau2[cursorColumn].size * cardOffset;
            }
        } else if (key == UP) {
            if (!carrying) {
                // Return to the last used tableau column, skipping empty ones
                cursorColumn = bufferLength;
                while (tableau2[cursorColumn].size <= 0) {
                    cursorColumn = (cursorColumn + 1) % columnCount;
                }
                cursorDepth = tableau2[cursorColumn].size - 1;
                cursorX = cursorColumn * columnWidth + 6;
                cursorY = baseY2 + tableau2[cursorColumn].size * cardOffset;
                carrying = true;
            } else {
                // bufferLength remembers the tableau column, so the next UP or DOWN returns to it.
                bufferLength = cursorColumn;
                cursorColumn = piles[0].id;
                cursorX = piles[0].id * columnWidth + 6;
                cursorY = baseY + 4;
                carrying = false;
                cursorDepth = -1;
            }
        } else if (key == DOWN) {
            if (!carrying) {
                cursorColumn = bufferLength;
                while (tableau2[cursorColumn].size <= 0) {
                    cursorColumn = (cursorColumn + 1) % columnCount;
                }
                cursorDepth = tableau2[cursorColumn].size - 1;
                cursorX = cursorColumn * columnWidth + 6;
                cursorY = baseY2 + tableau2[cursorColumn].size * cardOffset;
                carrying = true;
            } else {
                bufferLength = cursorColumn;
                cursorColumn = piles[0].id;
                cursorX = piles[0].id * columnWidth + 2 + 6;
                cursorY = baseY + 4;
                carrying = false;
                cursorDepth = -1;
            }
        }
        beginMove(cursorX, cursorY);
    }

    public final void initTableauBoard() {
        baseY = 10;
        baseY2 = 2 * baseY + borderWidth;
        movingCards = new Card[52];
        animQueue = new Card[52];
        // Number of card offsets that fit below baseY2. With height 208, border 0 and offset 8 it
        // gives (208 - 20) / 8 = 23. canvasHeight and borderWidth must be set before this runs.
        maxVisibleCards = (canvasHeight - baseY2) / cardOffset;
        totalCards = 52;
        cardCapacity = 28;
        deckSize = 24;
        fanSize = 3;
        cardBuffer = new Card[3];
        cardBuffer[0] = cardBuffer[1] = cardBuffer[2] = null;
        firstTableau = 1;
        pileCounts = new int[6];
        pileCounts[0] = firstTableau;
        pileCounts[1] = firstTableau + 1;
        for (int i = 2; i < 6; i++) {
            pileCounts[i] = i + firstTableau + 1;
        }
        cardPool = new Card[totalCards];
        dealCards = new Card[cardCapacity];
        firstColumn = 2;
        piles = new Pile[6];
        piles[0] = new Pile(deckSize, firstTableau);
        piles[1] = new Pile(deckSize, firstTableau + 1);
        for (int col = firstColumn; col < piles.length; col++) {
            // Pile ids double as x slots in the top row: stock 1, waste 2, foundations 4 to 7,
            // with slot 3 left empty.
            piles[col] = new Pile(13, col + firstTableau + 1);
        }
        for (int i = 0; i < tableau2.length; i++) {
            tableau2[i] = new Pile();
            if (i < firstTableau || i > firstTableau + 6) {
                tableau2[i].size = -1;
            }
        }
        // dealStock nulls cardPool, so it must come after the tableau has been dealt from
        // dealCards. 28 tableau cards plus 24 stock cards make 52.
        initDeck();
        copyPoolToDeal();
        dealTableau();
        dealStock();
        cursorColumn = firstTableau + 3;
        cursorHomeX = cursorX = cursorColumn * columnWidth + 6;
        cursorHomeY = cursorY = baseY2 + tableau2[cursorColumn].size * cardOffset;
        cursorDepth = tableau2[cursorColumn].size - 1;
    }
}
