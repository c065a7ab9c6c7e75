package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import temp.ImageFont;

public abstract class SolitaireCanvas extends FullCanvas implements Runnable {

    /** Record store name used for the saved game. */
    public static String RS_NAME = "RS_SOL_8x1";
    public ByteArrayOutputStream bytes;
    public int cellCount = 8;
    public int gameState = 0;
    public int drawMode = 2;
    public int menuIndex = 0;
    public int dragX;
    public int dragY;
    public int dragX2;
    public int dragY2;
    public int anchorX;
    public int anchorY;
    public int dealSpeed;
    public int selectedIndex = -1;
    public int colorSecondary = 0;
    public int backColor = 0xFFFFFF;
    public int colorShadow = 0xFFFFFF;
    public int textColor = 0;
    public int highlightColor = 9839616;
    public int outlineColor = 0;
    public int fontHeight = ImageFont.height;
    public int innerLeft = 10;
    public int innerTop = 12;
    public int innerRight = 8;
    public int cardOffset = 8;
    public int columnCount = 10;
    public int innerHeight = 3;
    public boolean animating = false;
    public int[] deckIdx = {13, 14, 15, 16, 17, 18};
    public int[] foundIdx = {48, 70};
    public int[] wasteIdx = {20, 21, 22};
    public Image[] images;
    public int cardWidth;
    public int cardInset;
    public int cacheWidth;
    public int cacheHeight;
    public int scaledWidth;
    public int scaledHeight;
    public int cardHeight;
    public int gameSpeed;
    public int dealSequence;
    public int animInterval;

    // --- cards ---
    private int[] deckValues;
    public int columnGap;
    public int freeColumn;
    public int heldColumn;
    private Card[] cardPool;
    private Card[] dealCards;

    public Pile[] piles;
    public Pile[] tableau2;
    public Pile[][] columns;
    public int deckSize;
    public int totalCards;
    public int cardCapacity;
    public int columnWidth;
    public int baseY;

    /** The top of the tableau columns, just below the row of upper piles. */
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

    // --- move queue arrays ---
    public Card[] movingCards;
    public Card[] animQueue;
    public int movingCount;
    public int animLift;
    public boolean firstMove;
    public int maxMoveDistance;
    public int cursorHomeX;
    public int cursorHomeY;
    public int moveTotal;

    public final void dealToColumn(int col) {
        // The top card is read before the push and pop, so it is still known after it leaves the
        // source pile. The pop must come after top(), or a different card would be moved.
        Card card = tableau2[firstTableau].top();
        tableau2[col].push(card);
        tableau2[firstTableau].pop();

        card.fixedX = card.x;

        card.fixedY = card.y;
        // Positions are fixed point with 8 fractional bits, so per-step increments below one pixel
        // still add up. For example, x 0 to target 30 in 6 steps gives stepX (30 << 8) / 6 = 1280,
        // which is 5 pixels per step.
        card.fixedX <<= 8;

        card.fixedY <<= 8;
        card.targetX = col * columnWidth;

        card.targetY = baseY2;
        int steps;
        moveDistance = (Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y));

        // Longer flights get more animation steps.
        if (moveDistance > (3 * maxMoveDistance) / 4) {
            steps = 12;

        } else if (moveDistance > maxMoveDistance / 2) {
            steps = 10;
        } else if (moveDistance > maxMoveDistance / 4) {
            steps = 8;

        } else {
            steps = 6;
        }
        moveSteps = steps;

        card.stepX = ((card.targetX - card.x) << 8) / moveSteps;

        card.stepY = ((card.targetY - card.y) << 8) / moveSteps;

        card.stepsLeft = moveSteps;
        card.pileIndex = col;
        card.animState = 1;
        card.selected = false;
        card.onTableau = true;
        card.moving = true;

        animQueue[animLift++] = card;
        moveTotal++;

        // A card landing on the column under the cursor lengthens it, so the cursor depth follows
        // it down by one.
        if (cursorColumn == col) {
            cursorDepth++;
        }

    }

    public final void initKlondike() {
        baseY = 10;
        // The tableau starts one card height plus two baseY margins down, below the upper row
        // drawn at baseY. For example, baseY 10 and cardHeight 40 give 60.
        baseY2 = 2 * baseY + cardHeight;
        movingCards = new Card[52];
        animQueue = new Card[52];

        // This is how many card offsets fit between the tableau top and the canvas bottom. A
        // column's visible window spans up to this many + 1 cards.
        maxVisibleCards = (canvasHeight - baseY2) / cardOffset;

        totalCards = 52;
        cardCapacity = 49;
        deckSize = 3;

        freeColumn = 0;
        cardPool = new Card[totalCards];
        firstTableau = 1;

        piles = new Pile[5];
        // piles[0] holds at most deckSize cards. Piles 1 to 4 hold 13 cards each and sit at board
        // columns col + firstTableau + 2, which is 4 to 7 when firstTableau is 1.
        piles[0] = new Pile(deckSize, firstTableau);

        firstColumn = 1;
        for (int col = firstColumn; col < piles.length; col++) {
            piles[col] = new Pile(13, col + firstTableau + 2);
        }
        int i;
        // Columns outside firstTableau..firstTableau+6 are marked with count -1. This leaves seven
        // playable columns. The marking must happen before dealCards2, which only rebuilds and
        // deals to piles whose count is not -1.
        for (i = 0; i < tableau2.length; i++) {
            tableau2[i] = new Pile();
            if (i < firstTableau || i > firstTableau + 6) {
                tableau2[i].count = -1;
            }
        }

        buildDeck();
        dealCards2();

        resetColumns();

        cursorColumn = firstTableau + 3;

        cursorHomeX = cursorX = cursorColumn * columnWidth + 6;

        cursorHomeY = cursorY = baseY2 + tableau2[cursorColumn].count * cardOffset;

        cursorDepth = tableau2[cursorColumn].count - 1;
        heldColumn = -1;
    }

    public final void buildDeck() {
        deckValues = new int[totalCards];
        int i;
        for (i = 0; i < deckValues.length; i++) {
            deckValues[i] = i + 1;
        }

        shuffleDeck();

        int row, column, indexIntoDeck;

        for (row = 0; row < 7; row++) {
            for (column = 0; column < 7; column++) {
                // Grid position maps to cardPool index 7*row + column, which matches the
                // row-by-row order dealCards2 deals in. Grid columns 0 to 2 therefore become
                // tableau columns firstTableau to firstTableau+2.
                indexIntoDeck = 7 * row + column;
                if (row < 3 && column < firstTableau + 2) {
                    cardPool[indexIntoDeck] = new Card(deckValues[indexIntoDeck], 2);
                } else {
                    cardPool[indexIntoDeck] = new Card(deckValues[indexIntoDeck], 0);
                }
            }
        }
        // The cards from index cardCapacity (49) to 51 are created but lie outside the 7x7 deal.
        for (i = cardCapacity; i < totalCards; i++) {
            cardPool[i] = new Card(deckValues[i], 0);
        }
        deckValues = null;
    }

    public final void dealCards2() {
        int col, row, index;
        for (col = 0; col < tableau2.length; col++) {
            if (tableau2[col].count != -1) {
                tableau2[col] = new Pile(52, col);
            }
        }
        index = 0;
        for (row = 0; row < 7; row++) {
            for (col = 0; col < tableau2.length; col++) {
                if (tableau2[col].count != -1) {
                    Card card = cardPool[index];
                    // Every card starts at the piles[0] position, so the deal animation flies each
                    // card out from there.
                    card.x = piles[0].column * columnWidth;
                    card.y = baseY;
                    card.onTableau = true;

                    card.pileIndex = col;

                    card.placed = false;
                    tableau2[col].push(card);
                    index++;
                }
            }
        }
        for (col = 0; col < columnCount; col++) {
            tableau2[col].scrollTop = 0;
            tableau2[col].scrollBottom = tableau2[col].count - 1;
        }
        dealCards = null;
    }

    // Deal animation: sends each card of the first seven rows that is not placed yet to its board slot.
    public final void gatherFaceUp() {
        for (int visRow = 0; visRow < 7; visRow++) {
            for (int col = 0; col < tableau2.length; col++) {
                if (tableau2[col].count != -1) {
                    if (!tableau2[col].cards[visRow].placed) {
                        Card card = tableau2[col].cards[visRow];
                        card.fixedX = card.x;
                        card.fixedY = card.y;

                        int steps;
                        card.fixedX <<= 8;
                        card.fixedY <<= 8;
                        card.targetX = col * columnWidth;

                        card.targetY = baseY2 + (visRow * cardOffset);
                        // Each dealt card reaches its slot in only 2 animation steps.
                        steps = 2;

                        card.stepsLeft = steps;
                        card.stepX = ((card.targetX - card.x) << 8) / steps;
                        card.stepY = ((card.targetY - card.y) << 8) / steps;
                        card.moving = true;
                        animQueue[animLift++] = card;

                    }
                }
                // After the last active column of row 6 the deal is complete. The inner break also
                // ends the outer loop, because visRow is already 6.
                if ((col == firstTableau + 6) && visRow == 6) {
                    dealPending = false;
                    break;
                }
            }
        }
    }

    public final void paintPiles(Graphics g) {
        int i;
        for (i = 0; i < tableau2.length; i++) {
            Pile column = tableau2[i];
            if (column.count != -1) {
                // While anything is animating, the slot under a column is repainted with the card
                // below the top, or left empty.
                if ((movingCount != 0) || animLift != 0) {
                    if ((column.count <= 1) || (column.scrollTop + column.scrollBottom != column.count - 1)
                            || (column.cards[0].moving)) {
                        drawEmptySlot(g, i * columnWidth, baseY2);
                    } else {
                        column.cards[column.count - 2].draw(g, true);
                    }
                }

                if ((column.count != 0) && (column.cards[0].placed)) {
                    // Automatic moves only run when no card is animating. A face-down top card is
                    // lifted, and in heldColumn face-up tops keep going to an upper pile. This
                    // stops once a rank 13 card is sent, which resets heldColumn to -1.
                    if ((animLift == 0) && (movingCount == 0)) {
                        if ((column.count <= 0) || (column.top().isFaceUp())) {
                            if (heldColumn == i) {
                                if (column.top().rank == 13) {
                                    heldColumn = -1;
                                }
                                moveToFoundation(column.top());
                            }
                        } else {
                            liftCard(column.top());
                        }
                    }
                    if (column.count != 0) {
                        column.drawSpread(g);
                    } else {
                        drawEmptySlot(g, i * columnWidth, baseY2);
                    }
                } else {
                    drawEmptySlot(g, i * columnWidth, baseY2);
                }
                if ((column.scrollTop > 0)
                        && (!column.top().moving)) {
                    drawScrollArrow(g, i * columnWidth, baseY2, 1);
                }
                if ((column.scrollBottom < column.count - 1)
                        && (!column.top().moving)) {
                    drawScrollArrow(g, i * columnWidth, baseY2,
                            0);
                }
            }
        }
    }

    /**
     * True only when card2 is the same suit and exactly one rank above card.
     */
    public static boolean isNextRank(Card card, Card card2) {
        if (((card.rank + 1 == card2.rank) && (card.suit == card2.suit))) {
            return true;
        }
        return false;
    }

    public final void handleAction(int actionType) {
        switch (actionType) {
            case 1:
                moveCursorUp();
                break;
            case 2:
                moveCursorColumn(0);
                break;
            case 5:
                moveCursorColumn(1);
                break;
            case 6:
                moveCursorDown2();
                break;
            default:
                break;
        }

        // The cursor animation starts for every action code, including unknown ones.
        beginMove(cursorX, cursorY);
    }

    public final void moveCursorColumn(int dir) {
        int delta;
        if (carrying) {

            if (dir == 0) {
                // columnCount - 1 acts as -1 modulo columnCount, which keeps the remainder
                // non-negative. With 10 columns, column 0 wraps to 9.
                delta = columnCount - 1;
            } else {
                delta = 1;
            }

            // Skip the unused columns.
            do {
                cursorColumn = (cursorColumn + delta) % columnCount;
            } while (tableau2[cursorColumn].count == -1);
            Pile column;
            column = tableau2[cursorColumn];

            if (column.count == 0) {
                cursorY = baseY2 + cardOffset;
                cursorDepth = -1;

            } else {

                if (cursorDepth >= column.count) {
                    cursorDepth = column.count - 1;
                    cursorY = baseY2 + (cursorDepth + 1) * cardOffset;
                } else {

                    if (cursorDepth < 0) {
                        cursorDepth = 0;
                    }
                    if (column.count != 0) {

                        // Steps down past face-down cards. This relies on a face-up card lying at
                        // or below the current depth.
                        while (!column.cards[cursorDepth + column.scrollTop].isFaceUp()) {
                            cursorDepth++;
                        }

                        // The cursor sits half a card offset into a covered card, but a full
                        // offset below the top of the last card.
                        if (cursorDepth + column.scrollTop != column.count - 1) {
                            cursorY = baseY2 + cursorDepth * cardOffset + cardOffset / 2;
                        } else {
                            cursorY = baseY2 + cursorDepth * cardOffset + cardOffset;
                        }

                    } else {
                        cursorY = baseY2 + cardOffset;
                    }

                }
            }
        }
        cursorX = cursorColumn * columnWidth + 6;
    }

    public final void moveCursorUp() {
        Pile column;

        if (carrying) {
            column = tableau2[cursorColumn];

            // While carrying, up moves within the face-up run first, then scrolls the window up,
            // then jumps to piles[0] if it has cards, and otherwise snaps to the bottom of the
            // column.
            if ((cursorDepth > 0)
                    && (column.cards[cursorDepth + column.scrollTop - 1].isFaceUp())) {
                cursorDepth--;
                cursorY = baseY2 + cursorDepth * cardOffset + cardOffset / 2;
            } else if (column.scrollTop > 0) {
                column.scrollTop--;
                column.scrollBottom--;
                if (!column.cards[column.scrollTop].isFaceUp()) {
                    cursorDepth++;
                }
                if (cursorDepth == column.scrollBottom - column.scrollTop) {
                    cursorY = baseY2 + cursorDepth * cardOffset + cardOffset;

                } else {
                    cursorY = baseY2 + cursorDepth * cardOffset + cardOffset / 2;
                }
                updatePileScroll(column);

            }
            else if (piles[0].count > 0) {
                cursorColumn = piles[0].column;
                cursorDepth = -1;
                cursorX = cursorColumn * columnWidth + 6;
                cursorY = baseY + cardOffset;
                carrying = false;
            } else if (column.count > 0) {
                if (column.scrollBottom < column.count - 1) {
                    column.scrollBottom = column.count - 1;

                    if (column.scrollBottom > maxVisibleCards) {
                        column.scrollTop = column.scrollBottom - maxVisibleCards;
                    } else {
                        column.scrollTop = 0;
                    }
                    updatePileScroll(column);
                }

                cursorDepth = column.scrollBottom - column.scrollTop;
                cursorX = cursorColumn * columnWidth + 6;

                if (column.count == 0) {
                    cursorY = baseY2 + cardOffset;
                } else {
                    cursorY = baseY2 + (cursorDepth + 1) * cardOffset;
                }
            }
        } else {
            column = tableau2[cursorColumn];
            // The window is re-anchored to end on the last card. For example, 20 cards with
            // maxVisibleCards 12 gives scrollBottom 19 and scrollTop 7.
            if (column.scrollBottom < column.count - 1) {
                column.scrollBottom = column.count - 1;

                if (column.scrollBottom > maxVisibleCards) {
                    column.scrollTop = column.scrollBottom - maxVisibleCards;
                } else {
                    column.scrollTop = 0;
                }
                updatePileScroll(column);
            }
            cursorDepth = column.scrollBottom - column.scrollTop;
            cursorX = cursorColumn * columnWidth + 6;

            if (column.count == 0) {
                cursorY = baseY2 + cardOffset;
            } else {
                cursorY = baseY2 + (cursorDepth + 1) * cardOffset;
            }
            carrying = true;
        }
    }

    // Cursor down: moves one card down the column, scrolling its visible window at the bottom.
    public final void moveCursorDown2() {
        Pile p;
        if (carrying) {
            p = tableau2[cursorColumn];

            if ((cursorDepth + p.scrollTop < p.count - 1)
                    && (cursorDepth + p.scrollTop >= 0)) {
                // At the last visible row with cards still below, the window scrolls down instead
                // of the cursor moving.
                if ((cursorDepth == maxVisibleCards)
                        && (cursorDepth + p.scrollTop != p.count - 1)) {
                    p.scrollTop++;
                    p.scrollBottom++;
                    updatePileScroll(p);
                } else if (((p.count - 1 >= maxVisibleCards)
                        && (cursorDepth == maxVisibleCards - 1))
                        || ((p.count - 1 < maxVisibleCards)
                            && (cursorDepth == p.count - 2))) {

                    cursorDepth++;
                    cursorY = baseY2 + cursorDepth * cardOffset + cardOffset;
                } else {

                    cursorDepth++;
                    cursorY = baseY2 + cursorDepth * cardOffset + cardOffset / 2;
                }

            } else if (piles[0].count > 0) {
                cursorColumn = piles[0].column;
                cursorDepth = -1;
                cursorX = cursorColumn * columnWidth + 6;
                cursorY = baseY + cardOffset;
                carrying = false;
            } else if (tableau2[cursorColumn].count > 0) {
                cursorDepth = 0;
                p.scrollTop = 0;

                if (p.count - 1 < maxVisibleCards) {
                    p.scrollBottom = p.count - 1;
                } else {
                    p.scrollBottom = maxVisibleCards;
                }
                updatePileScroll(p);
                while (!p.cards[cursorDepth].isFaceUp()) {

                    cursorDepth++;
                }

                cursorX = cursorColumn * columnWidth + 6;

                if (p.count == 0) {
                    cursorY = baseY2 + cardOffset;
                } else if (cursorDepth + p.scrollTop == p.count - 1) {
                    cursorY = baseY2 + (cursorDepth + 1) * cardOffset;
                } else {

                    cursorY = baseY2 + cursorDepth * cardOffset + cardOffset / 2;

                }
            }
        } else {
            p = tableau2[cursorColumn];

            cursorDepth = 0;
            p.scrollTop = 0;

            if (p.count - 1 < maxVisibleCards) {
                p.scrollBottom = p.count - 1;
            } else {
                p.scrollBottom = maxVisibleCards;
            }
            updatePileScroll(p);

            while (!p.cards[++cursorDepth].isFaceUp()) {
                ;
            }

            cursorX = cursorColumn * columnWidth + 6;
            if (p.count == 0) {
                cursorY = baseY2 + cardOffset;
            } else if (cursorDepth + p.scrollTop == p.count - 1) {

                cursorY = baseY2 + (cursorDepth + 1) * cardOffset;
            } else {

                cursorY = baseY2 + cursorDepth * cardOffset + cardOffset / 2;
            }
            carrying = true;
        }
    }

    // Animates a card from the cursor's tableau column up to an upper pile
    // and then reveals the card beneath it in the source column.
    public final void moveToFoundation(Card card) {
        Pile cursorColumnData;

        cursorColumnData = tableau2[cursorColumn];
        // The card is assumed to be the top of the cursor's column, because that column is popped
        // rather than the card's own.
        cursorColumnData.pop();
        piles[freeColumn].push(card);
        card.fixedX = card.x;

        card.fixedY = card.y;

        card.fixedX <<= 8;

        card.fixedY <<= 8;

        card.targetX = piles[freeColumn].column * columnWidth;
        card.targetY = baseY;
        // The move to an upper pile always takes 4 steps, whatever the distance.
        moveSteps = 4;
        card.stepX = ((card.targetX - card.x) << 8) / moveSteps;
        card.stepY = ((card.targetY - card.y) << 8) / moveSteps;

        card.stepsLeft = moveSteps;

        card.pileIndex = piles[freeColumn].column;

        card.animState = 1;
        card.onTableau = false;
        card.selected = false;
        card.moving = true;

        animQueue[animLift++] = card;
        // The column's top card is handled only after the pop, so the card beneath is the one
        // affected.
        flipTopCard(cursorColumn);
        cursorDepth = cursorColumnData.scrollBottom - cursorColumnData.scrollTop;

        // The cursor is placed below the new last card. It is clamped to maxVisibleCards + 1
        // offsets, and an emptied column puts it one offset down.
        if (cursorDepth < 0) {
            cursorY = baseY2 + cardOffset;
        } else if (cursorDepth < maxVisibleCards) {
            cursorY = baseY2 + (cursorDepth + 1) * cardOffset;
        } else {
            cursorY = baseY2 + (maxVisibleCards + 1) * cardOffset;
        }

        beginMove(cursorColumn * columnWidth + 6, cursorY);
    }

    // --- FreeCell ---
    public final void initFreeCell() {

        baseY2 = 10;
        totalCards = 32;
        cardCapacity = 32;

        movingCards = new Card[52];
        animQueue = new Card[32];

        cardPool = new Card[totalCards];
        piles = new Pile[1];
        firstColumn = 0;

        piles[0] = new Pile(32, 8);

        // A 4x4 grid of two-card piles. Every pile in row r sits at board column r + 2.
        columns = new Pile[4][4];
        for (int row = 0; row < columns.length; row++) {
            for (int col = 0; col < columns[row].length; col++) {
                columns[row][col] = new Pile(2, row + 2);
            }
        }

        buildFreeCellDeck();
        dealFreeCell();

        // columnGap is set before the cursor home position below uses it. Grid rows are spaced
        // cardHeight + 2 * columnGap apart.
        columnGap = 2;
        cursorColumn = 0;
        cursorDepth = 0;
        cursorHomeX = cursorX = columns[cursorColumn][cursorDepth].column * columnWidth + 6;
        cursorHomeY = cursorY = baseY2 + cursorDepth * (cardHeight + 2 * columnGap) + cardOffset;
    }

    public final void buildFreeCellDeck() {
        deckValues = new int[totalCards];

        int i, deckCount;

        deckCount = 0;
        // Leave out ranks 2 to 6 of every suit.
        for (i = 0; i < 52; i++) {
            if ((i % 13 >= 1) && (i % 13 <= 5)) { continue; }

            deckValues[deckCount++] = i + 1;
        }

        shuffleDeck();

        for (i = 0; i < totalCards; i++) {
            // The first half of the pool is created with 2 and the second half with 0.
            if (i < totalCards / 2) {
                cardPool[i] = new Card(deckValues[i], 2);
            } else {
                cardPool[i] = new Card(deckValues[i], 0);
            }
        }
        deckValues = null;
    }

    public final void dealFreeCell() {
        int index;
        int row, col;
        index = 0;

        for (row = 0; row < columns.length; row++) {
            for (col = 0; col < columns[row].length; col++) {
                // Each of the 16 piles gets cardPool[index] at the bottom and cardPool[index + 16]
                // on top. This fills all 32 cards and exactly fills each pile's capacity of 2.
                Card warn = cardPool[index];
                Card card = cardPool[index + totalCards / 2];
                Pile column = columns[row][col];
                warn.x = card.x = piles[0].column * columnWidth;
                warn.y = card.y = baseY2;
                card.onTableau = true;

                warn.onTableau = true;

                card.pileIndex = warn.pileIndex = row;

                card.placed = warn.placed = false;
                column.push(warn);
                column.push(card);
                index++;
            }
        }

        dealCards = null;
    }

    public final void layoutFreeCell() {

        for (int visRow = 0; visRow < 2; visRow++) {
            for (int col = 0; col < columns[0].length; col++) {
                for (int row = 0; row < columns.length; row++) {
                    Pile column = columns[row][col];
                    Card card = column.cards[visRow];

                    if (column.count != -1) {
                        if (!card.placed) {
                            card.fixedX = card.x;
                            card.fixedY = card.y;
                            card.fixedX <<= 8;
                            card.fixedY <<= 8;
                            card.targetX = column.column * columnWidth;

                            // The bottom card lands columnGap lower than the top card of the same
                            // pile.
                            if (visRow == 0) {
                                card.targetY = baseY2 + col * (cardHeight + 2 * columnGap) + columnGap;
                            } else {
                                card.targetY = baseY2 + col * (cardHeight + 2 * columnGap);
                            }
                            int steps;
                            steps = 2;

                            card.stepsLeft = steps;
                            card.stepX = ((card.targetX - card.x) << 8) / steps;
                            card.stepY = ((card.targetY - card.y) << 8) / steps;
                            card.moving = true;

                            animQueue[animLift++] = card;
                        }
                    }
                    // The column index is compared against columns.length. This equals
                    // columns[0].length only because the grid is square.
                    if ((visRow == 1) && (row == columns.length - 1) && (col == columns.length - 1)) {
                        dealPending = false;
                    }
                }
            }
        }
    }

    public final void paintFreeCell(Graphics g) {
        int i, j;
        for (i = 0; i < columns.length; i++) {
            for (j = 0; j < columns[i].length; j++) {
                Pile c = columns[i][j];

                if (movingCount != 0 || animLift != 0) {

                    // While animating, an empty, unplaced, or just-lifted single-card pile paints
                    // as an empty slot. Otherwise a deck slot is painted under it.
                    if (c.count == 0 || !c.cards[0].placed || c.count == 1 && c.cards[0].lifted
                            && movingCards[0] == c.cards[0]) {
                        drawEmptySlot(g, c.column * columnWidth, baseY2 + j * (cardHeight + 2 * columnGap) + columnGap);
                    } else if (c.count == 1 && animLift > 0 && !animQueue[0].lifted
                            && animQueue[animLift - 1] == c.top()) {
                        drawDeckSlot(g, c.column * columnWidth, baseY2 + j * (cardHeight + 2 * columnGap) + columnGap);
                        drawCard(g, piles[0].top(), true, false);
                    } else {
                        drawDeckSlot(g, c.column * columnWidth, baseY2 + j * (cardHeight + 2 * columnGap) + columnGap);
                    }
                }
                // An empty cell whose column lines up with piles[0]'s top card shows that card in
                // its place.
                if (c.count == 0 && piles[0].count > 0 && piles[0].top().x == c.column * columnWidth) {
                    drawCard(g, piles[0].top(), true, false);
                } else if (c.count != 0 && c.cards[0].placed) {
                    c.draw(g);
                } else {
                    drawEmptySlot(g, c.column * columnWidth, baseY2 + j * (cardHeight + 2 * columnGap) + columnGap);
                }
            }
        }
    }

    /** Paints the first pile, showing the card below while its top card is moving. */
    public final void paintWaste3(Graphics g) {
        Pile pile1 = piles[0];
        if (firstMove) {
            drawDeckSlot(g, pile1.column * columnWidth, baseY2);
            return;
        }
        if (pile1.count > 0 && pile1.top().moving) {
            // While the top card is moving, the card below is shown instead, or the one below that
            // if it is moving too.
            if (pile1.count >= 2 && !pile1.cards[0].moving) {
                if (pile1.cards[pile1.count - 2].moving) {
                    drawCard(g, pile1.cards[pile1.count - 3], true, false);
                } else {
                    drawCard(g, pile1.cards[pile1.count - 2], true, false);
                }
                return;
            }
            drawFoundations(g, pile1.column * columnWidth, baseY2);
            return;
        }
        if (pile1.count > 0) {
            pile1.top().draw(g, true);
        } else {
            drawFoundations(g, pile1.column * columnWidth, baseY2);
        }
    }

    public final void paintHeldStack(Graphics g) {
        Pile pile;
        boolean carry;
        pile = columns[cursorColumn][cursorDepth];
        // The same image is drawn at the cursor home in both cases. Only the bounds change with
        // whether the cell's top card is selected.
        if (pile.count > 0 && pile.top().selected) {
            carry = true;
            drawImageClipped(g, images[8], countBounds(carry), cursorHomeX, cursorHomeY);
            return;
        }
        carry = false;
        drawImageClipped(g, images[8], countBounds(carry), cursorHomeX, cursorHomeY);
    }

    public static boolean sameRank(Card card, Card card3) {
        if (card.rank == card3.rank) {
            return true;
        }
        return false;
    }

    public final void handleFreeCellAction(int actionType) {

        // Codes 1 and 6 move the cursor up and down between rows, and codes 2 and 5 move it left
        // and right.
        switch (actionType) {
            case 1:
                moveCursorVertical(0);
                break;
            case 2:
                moveCursorFreeCell(0);
                break;
            case 5:
                moveCursorFreeCell(1);
                break;
            case 6:
                moveCursorVertical(1);
                break;
        }

        beginMove(cursorX, cursorY);
    }

    public final void moveCursorFreeCell(int direction) {
        int delta;

        if (direction == 0) {
            // 3 acts as -1 modulo 4, so moving left from column 0 wraps to 3. The row index
            // cursorDepth is kept.
            delta = 3;
        } else {
            delta = 1;
        }

        cursorColumn = (cursorColumn + delta) % 4;
        cursorX = columns[cursorColumn][cursorDepth].column * columnWidth + 6;
    }
}
