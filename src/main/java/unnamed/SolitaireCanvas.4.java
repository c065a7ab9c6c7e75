package unnamed;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Card game canvas with four holding piles and four per-suit piles in piles, and the tableau in
 * tableau2. Screen positions come from columnWidth, cardOffset, baseY and baseY2. Animated moves
 * step in 8-bit fixed point.
 */
public abstract class SolitaireCanvas extends FullCanvas implements Runnable {
    public static String recordStoreName = "RS_SOL_8x1";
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
    public int animSpeed;
    public int focusColumn = -1;
    public int backColor = 16777215;
    public int colorShadow = 16777215;
    public int cardOffset = 8;
    public int columnCount = 10;
    public int margin = 5;
    public boolean animating = false;
    public int dragOffsetX = 0;
    public int[] tableauIds = {13, 14, 15, 16, 17, 18};
    public int[] wasteIds = {20, 21, 22};
    public int buttonSlot = 0;
    public int buttonKeyCode = 34;
    public int boardX;
    public int boardY;
    public int keyCountA;
    public int keyCodeBase;
    public int keyCodeExtra;
    public int keyCodeC;
    public int borderWidth;
    public long lastTapTime;
    public boolean doubleTapPending;
    public int dealCount2;
    public int dragOffsetX2;
    public int dragOffsetY2;
    private Card[] cardPool;
    private Card[] spareCards;
    public Pile[] piles;
    public Card selectedCard;
    public Pile[] tableau2;
    public int[] cellsUsed;
    public int totalCards;
    public int cardCapacity;
    public int maxDepth;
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
    public int maxMoveDistance;
    public int cursorHomeX;
    public int cursorHomeY;
    public int moveTotal;

    public final void selectRun() {
        Pile column = this.tableau2[this.cursorColumn];
        boolean allValid = true;
        // canStack(lower card, upper card, true) is checked for every pair from the cursor to the
        // top. One failing pair leaves the whole run unmarked.
        for (int i = this.cursorDepth + column.firstVisible; i < column.count - 1; i++) {
            if (!canStack(column.cards[i + 1], column.cards[i], true)) {
                allValid = false;
            }
        }
        if (allValid) {
            for (int i = this.cursorDepth + column.firstVisible; i < column.count; i++) {
                column.cards[i].selected = true;
            }
        }
        // Set whether or not the run was marked.
        this.selectedCard = column.cards[this.cursorDepth + column.firstVisible];
    }

    public final void initLayout() {
        this.baseY = 10;
        this.baseY2 = this.baseY * 2 + this.borderWidth;
        this.movingCards = new Card[52];
        this.animQueue = new Card[52];
        // Rows that fit below the top row. With canvasHeight 200, borderWidth 0 and cardOffset 8:
        // baseY2 = 20, and (200 - 20) / 8 = 22.
        this.maxVisibleCards = (this.canvasHeight - this.baseY2) / this.cardOffset;
        this.totalCards = 52;
        this.cardCapacity = 52;
        this.dealCount2 = 0;
        this.dragOffsetY2 = 0;
        this.maxDepth = 1;
        this.cardPool = new Card[this.totalCards];
        this.firstTableau = 0;
        this.cellsUsed = new int[8];
        for (int i = 0; i < this.cellsUsed.length; i++) {
            this.cellsUsed[i] = i + this.firstTableau;
        }
        this.firstColumn = 4;
        this.piles = new Pile[8];
        for (int i = 0; i < this.firstColumn; i++) {
            // The first firstColumn piles are single-card holding piles. The rest are the per-suit
            // piles, always reached as piles[firstColumn + suit].
            this.piles[i] = new Pile(1, this.cellsUsed[i]);
        }
        int ci = this.firstColumn;
        while (ci < this.piles.length) {
            this.piles[ci] = new Pile(13, this.cellsUsed[ci]);
            ci++;
        }
        for (int i = 0; i < this.tableau2.length; i++) {
            this.tableau2[i] = new Pile();
            // firstTableau - 1 is -1 and never matches while firstTableau is 0, so only slot
            // firstTableau + 8 is marked. A count of -1 flags a slot that is not a column; the
            // deal, paint and cursor code skip it.
            if (i == this.firstTableau - 1 || i == this.firstTableau + 8) {
                this.tableau2[i].count = -1;
            }
        }
        this.initPiles();
        this.dealCards();
        this.cursorColumn = this.firstTableau + 3;
        this.cursorDepth = this.tableau2[this.cursorColumn].count - 1;
        // Cursor x is the column's left edge plus 6 pixels; the same rule is used wherever the
        // cursor changes column.
        this.cursorHomeX = this.cursorX = this.cursorColumn * this.columnWidth + 6;
        this.cursorHomeY = this.cursorY = this.baseY2 + this.tableau2[this.cursorColumn].count * this.cardOffset;
    }

    public final void dealCards() {
        for (int i = 0; i < this.tableau2.length; i++) {
            if (this.tableau2[i].count != -1) {
                this.tableau2[i] = new Pile(20, i);
            }
        }
        // Four columns of 7 and four of 6 use exactly the 52 cards of cardPool. dealt indexes the
        // pool, so more live slots would run past it.
        int dealt = 0;
        for (int i = 0; i < this.tableau2.length; i++) {
            if (this.tableau2[i].count != -1) {
                for (int row = 0; row < 7; row++) {
                    // columns from firstTableau + 4 on get one card less
                    if (i < this.firstTableau + 4 || row != 6) {
                        Card card = this.cardPool[dealt];
                        card.inTableau = true;
                        card.pileIndex = i;
                        card.dealt = false;
                        this.tableau2[i].add(card);
                        dealt++;
                    }
                }
            }
            this.flipTopCard(i);
        }
        for (int i = 0; i < this.columnCount; i++) {
            this.tableau2[i].firstVisible = 0;
            this.tableau2[i].lastVisible = this.tableau2[i].count - 1;
        }
        this.spareCards = null;
    }

    public final void initCardMoves() {
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < this.tableau2.length; j++) {
                // Columns from firstTableau + 4 hold only six cards, so row 6 stops at the first
                // of them. Rows are walked before columns, so by then every undealt card has been
                // queued.
                if (j >= this.firstTableau + 4 && i == 6) {
                    this.dealPending = false;
                    return;
                }
                if (this.tableau2[j].count != -1 && !this.tableau2[j].cards[i].dealt) {
                    Card card = this.tableau2[j].cards[i];
                    // positions and steps are kept in 8-bit fixed point
                    card.fixedX = card.x << 8;
                    card.fixedY = card.y << 8;
                    card.targetX = j * this.columnWidth;
                    card.targetY = this.baseY2 + i * this.cardOffset;
                    card.steps = 2;
                    // Shift binds looser than minus, so this is (targetX - x) << 8 split over two
                    // frames. A 30-pixel trip gives 7680 / 2 = 3840 per step, that is 15 pixels.
                    card.stepX = (card.targetX - card.x << 8) / card.steps;
                    card.stepY = (card.targetY - card.y << 8) / card.steps;
                    card.moving = true;
                    this.animQueue[this.animLift++] = card;
                }
            }
        }
    }

    public final void paintTableau2(Graphics g) {
        // Recounted on every paint: each empty live column adds one. handleTap builds its
        // run-length cap from this, so a tap relies on at least one paint having run.
        this.dragOffsetY2 = 0;
        for (int i = 0; i < this.tableau2.length; i++) {
            if (this.tableau2[i].count != -1) {
                Pile column = this.tableau2[i];
                if (this.movingCount != 0 || this.animLift != 0) {
                    if (column.count > 1 && column.firstVisible + column.lastVisible == column.count - 1 && !column.cards[0].moving) {
                        column.cards[column.count - 2].draw(g, true);
                    } else {
                        this.drawEmptySlot(g, i * this.columnWidth, this.baseY2);
                    }
                }
                if (column.count != 0 && column.cards[0].dealt) {
                    // Only while nothing is animating, and only during paint, a top card goes to
                    // its suit pile automatically. That applies to an ace, or to a card of rank up
                    // to maxDepth + 1 that canStack accepts on a non-empty suit pile. With
                    // maxDepth 1 that means aces and twos.
                    if (this.movingCount == 0 && this.animLift == 0 && (column.top().rank == 1 || this.piles[this.firstColumn + column.top().suit].count > 0 && column.top().rank <= this.maxDepth + 1 && canStack(column.top(), this.piles[this.firstColumn + column.top().suit].top(), false))) {
                        this.sendToFoundation(column.top(), true);
                        if (column.lastVisible < column.count - 1) {
                            this.hideBuriedCards(i);
                        }
                        this.flipTopCard(i);
                        if (column.lastVisible > 0) {
                            Pile pile = column;
                            pile.lastVisible--;
                        }
                        // Once the top card is gone, the view scrolls up one if it was scrolled or
                        // exactly full. This keeps the window packed to the bottom.
                        if (column.firstVisible > 0 || column.firstVisible == 0 && column.lastVisible == this.maxVisibleCards) {
                            Pile pile = column;
                            pile.firstVisible--;
                            this.updateVisibleCards(column);
                        }
                        if (column.count > 0) {
                            column.draw(g);
                        } else {
                            ++this.dragOffsetY2;
                            this.drawEmptySlot(g, i * this.columnWidth, this.baseY2);
                        }
                        // If the cursor is in this column, it follows the new bottom card. On an
                        // empty column it rests one cardOffset below baseY2.
                        if (i == this.cursorColumn && this.carrying) {
                            if (column.firstVisible == 0) {
                                --this.cursorDepth;
                            }
                            this.cursorY = column.count == 0 ? this.baseY2 + this.cardOffset : this.baseY2 + (this.cursorDepth + 1) * this.cardOffset;
                            this.beginMove(i * this.columnWidth + 6, this.cursorY);
                        }
                    } else {
                        column.draw(g);
                    }
                } else {
                    if (column.count == 0) {
                        ++this.dragOffsetY2;
                    }
                    this.drawEmptySlot(g, i * this.columnWidth, this.baseY2);
                }
                if (column.firstVisible > 0) {
                    this.drawScrollArrow(g, i * this.columnWidth, this.baseY2, 1);
                }
                if (column.lastVisible >= column.count - 1) continue;
                this.drawScrollArrow(g, i * this.columnWidth, this.baseY2, 0);
            }
        }
    }

    public final void paintSourcePiles(Graphics g) {
        // Starts at 5 and drops by one for each holding pile that held a card when this frame
        // began. It ends as 1 plus the number of empty ones, which handleTap reads as its move
        // cap.
        this.dealCount2 = 5;
        for (int i = 0; i < this.firstColumn; i++) {
            Pile pile = this.piles[i];
            this.drawEmptySlot(g, pile.index * this.columnWidth, this.baseY);
            if (this.movingCount == 0 && pile.count > 0 && this.piles[this.firstColumn + pile.top().suit].count > 0 && pile.top().rank <= this.maxDepth + 1 && canStack(pile.top(), this.piles[this.firstColumn + pile.top().suit].top(), false)) {
                this.transferCard(pile.top(), this.piles[this.firstColumn + pile.top().suit].top());
                this.dealCount2--;
            } else if (pile.count > 0) {
                pile.top().draw(g, true);
                this.dealCount2--;
                continue;
            }
            this.drawEmptySlot(g, pile.index * this.columnWidth, this.baseY);
        }
    }

    public final void handleTap() {
        // Taps under 300 ms apart count as a double tap, which tries to send the top card straight
        // to its suit pile.
        if (System.currentTimeMillis() - this.lastTapTime < 300) {
            this.doubleTapPending = true;
        }
        this.lastTapTime = System.currentTimeMillis();
        Pile column = this.tableau2[this.cursorColumn];
        // carrying is true while the cursor is in the tableau row and false on the top row of
        // piles.
        if (this.carrying) {
            if (this.doubleTapPending) {
                if (this.movingCount == 0 && this.selectedCard == column.top() && column.count > 0 && this.piles[this.firstColumn + column.top().suit].count > 0 && canStack(column.top(), this.piles[this.firstColumn + column.top().suit].top(), false)) {
                    this.sendToFoundation(column.top(), true);
                    this.flipTopCard(this.cursorColumn);
                    if (column.lastVisible > 0) {
                        Pile pile = column;
                        pile.lastVisible--;
                    }
                    if (column.firstVisible > 0 || column.firstVisible == 0 && column.lastVisible == this.maxVisibleCards) {
                        Pile pile = column;
                        pile.firstVisible--;
                        this.updateVisibleCards(column);
                    }
                    if (column.firstVisible == 0) {
                        --this.cursorDepth;
                    }
                    this.cursorY = column.count == 0 ? this.baseY2 + this.cardOffset : this.baseY2 + (this.cursorDepth + 1) * this.cardOffset;
                    this.beginMove(this.cursorColumn * this.columnWidth + 6, this.cursorY);
                }
                this.doubleTapPending = false;
            } else if (column.count > 0 && column.top().selected) {
                // Clears the selected run from the top down, stopping at the first unselected
                // card.
                for (int i = column.count - 1; i >= 0 && column.cards[i].selected; --i) {
                    column.cards[i].selected = false;
                }
                this.selectedCard = null;
            } else if (this.selectedCard == null) {
                if (column.count > 0) {
                    this.findMovableRun();
                }
            } else if (this.selectedCard.inTableau) {
                // Caps how many cards may move, using values the last paint left behind.
                // dealCount2 is 1 plus the number of empty holding piles, and dragOffsetY2 is the
                // number of empty columns. With 2 empty holding piles and 1 empty column, the cap
                // is 3 × 2 = 6 cards onto a non-empty column. It is 3 × 1 = 3 when the target is
                // that empty column. The product is stored back into dealCount2, so a second tap
                // before the next paint multiplies again.
                this.dealCount2 *= column.count > 0 ? this.dragOffsetY2 + 1 : this.dragOffsetY2;
                if (this.dragOffsetX2 <= this.dealCount2 && (column.count == 0 || column.count > 0 && canStack(this.selectedCard, column.top(), true))) {
                    int n = this.selectedCard.pileIndex;
                    this.clearSelection();
                    this.cursorDepth = column.lastVisible - column.firstVisible;
                    this.beginMove(this.cursorHomeX, this.baseY2 + (this.cursorDepth + 1) * this.cardOffset);
                    this.flipTopCard(n);
                    this.flipTopCard(this.cursorColumn);
                } else {
                    Pile pile;
                    int i = (pile = this.tableau2[this.selectedCard.pileIndex]).count - 1; while (i >= 0) {
                        if (pile.cards[i].selected) {
                            pile.cards[i].selected = false;
                        }
                        --i;
                    }
                    this.selectedCard = null;
                }
            } else if (column.count == 0 || canStack(this.piles[this.selectedCard.pileIndex - this.firstTableau].top(), column.top(), true)) {
                this.moveCardToColumn(this.piles[this.selectedCard.pileIndex - this.firstTableau].top());
                this.updateVisibleCards(column);
                if (column.count == 1) {
                    this.flipTopCard(this.cursorColumn);
                }
                this.cursorDepth = column.lastVisible - column.firstVisible;
                this.beginMove(this.cursorColumn * this.columnWidth + 6, this.baseY2 + (this.cursorDepth + 1) * this.cardOffset);
            } else {
                this.piles[this.selectedCard.pileIndex - this.firstTableau].top().selected = false;
                this.selectedCard = null;
            }
        } else {
            Pile stockCol = this.piles[this.cursorColumn - this.firstTableau];
            if (this.doubleTapPending) {
                if (this.cursorColumn - this.firstTableau < this.firstColumn && stockCol.count != 0 && this.piles[this.firstColumn + stockCol.top().suit].count > 0 && canStack(stockCol.top(), this.piles[this.firstColumn + stockCol.top().suit].top(), false)) {
                    this.transferCard(stockCol.top(), this.piles[this.firstColumn + stockCol.top().suit].top());
                }
                this.doubleTapPending = false;
            } else if (stockCol.count > 0 && stockCol.top().selected) {
                stockCol.top().selected = false;
                this.selectedCard = null;
            } else if (this.selectedCard == null) {
                // A top card of rank 1 cannot be picked up from the top row.
                if (stockCol.count > 0 && stockCol.top().rank != 1) {
                    stockCol.top().selected = true;
                    this.selectedCard = stockCol.top();
                }
            } else if (this.selectedCard.inTableau) {
                int cardId = this.selectedCard.pileIndex;
                Pile column2 = this.tableau2[cardId];
                // Right of firstColumn the target is a suit pile, so the tableau top card must
                // pass canStack against that pile's top.
                if (this.cursorColumn > this.firstColumn) {
                    if (this.movingCount == 0 && stockCol.count > 0 && canStack(column2.top(), stockCol.top(), false)) {
                        this.sendToFoundation(column2.top(), true);
                        if (column2.lastVisible > 0) {
                            Pile pile = column2;
                            pile.lastVisible--;
                        }
                        if (column2.firstVisible > 0 || column2.firstVisible == 0 && column2.lastVisible == this.maxVisibleCards) {
                            Pile pile = column2;
                            pile.firstVisible--;
                            this.updateVisibleCards(column2);
                        }
                        --this.cursorDepth;
                        this.flipTopCard(cardId);
                    } else {
                        Pile pile;
                        int i = (pile = this.tableau2[cardId]).count - 1; while (i >= 0) {
                            if (pile.cards[i].selected) {
                                pile.cards[i].selected = false;
                            }
                            --i;
                        }
                        this.selectedCard = null;
                    }
                } else if (stockCol.count == 1 || this.dragOffsetX2 != 1) {
                    Pile pile;
                    int i = (pile = this.tableau2[cardId]).count - 1; while (i >= 0) {
                        if (pile.cards[i].selected) {
                            pile.cards[i].selected = false;
                        }
                        --i;
                    }
                    this.selectedCard = null;
                } else {
                    this.placeCard(column2.top());
                    if (column2.lastVisible > 0) {
                        Pile pile = column2;
                        pile.lastVisible--;
                    }
                    if (column2.firstVisible > 0 || column2.firstVisible == 0 && column2.lastVisible == this.maxVisibleCards) {
                        Pile pile = column2;
                        pile.firstVisible--;
                        this.updateVisibleCards(column2);
                    }
                    --this.cursorDepth;
                    this.flipTopCard(cardId);
                }
            } else if ((this.selectedCard.pileIndex <= this.firstColumn || this.cursorColumn <= this.firstColumn) && (stockCol.count == 0 || canStack(stockCol.top(), stockCol.top(), false))) {
                this.placeCard(this.piles[this.selectedCard.pileIndex - this.firstTableau].top());
            } else {
                this.piles[this.selectedCard.pileIndex - this.firstTableau].top().selected = false;
                this.selectedCard = null;
            }
        }
        // Stamped again so the 300 ms window runs from the end of this tap's handling.
        this.lastTapTime = System.currentTimeMillis();
    }

    public final void handleGameAction(int action) {
        switch (action) {
            case 1: {
                this.moveCursorUpCard();
                break;
            }
            case 2: {
                this.moveCursor2(0);
                break;
            }
            case 5: {
                this.moveCursor2(1);
                break;
            }
            case 6: {
                this.moveCursorDownCard();
                break;
            }
        }
        this.beginMove(this.cursorX, this.cursorY);
    }

    public final void moveCursor2(int direction) {
        if (this.carrying) {
            int step;
            // A step of columnCount - 1 is -1 modulo columnCount, so with 10 columns, column 0
            // goes to 9. Slots with count -1 are stepped over.
            step = direction == 0 ? this.columnCount - 1 : 1;
            do {
                this.cursorColumn = (this.cursorColumn + step) % this.columnCount;
            } while (this.tableau2[this.cursorColumn].count == -1);
            if (this.tableau2[this.cursorColumn].count == 0) {
                this.cursorY = this.baseY2 + this.cardOffset;
                this.cursorDepth = -1;
            } else {
                this.cursorDepth = this.tableau2[this.cursorColumn].count - 1;
                // The cursor lands on the first card of the bottom run; cursorDepth is then made
                // relative to firstVisible.
                while (this.cursorDepth > this.tableau2[this.cursorColumn].firstVisible && !this.tableau2[this.cursorColumn].isRunStart(this.cursorDepth)) {
                    this.cursorDepth--;
                }
                this.cursorDepth -= this.tableau2[this.cursorColumn].firstVisible;
                // On the last visible card the cursor sits a full cardOffset down, otherwise half
                // an offset into the exposed strip. With baseY2 20, cardOffset 8 and depth 3, that
                // is 52 or 48.
                this.cursorY = this.cursorDepth == this.tableau2[this.cursorColumn].lastVisible - this.tableau2[this.cursorColumn].firstVisible ? this.baseY2 + this.cursorDepth * this.cardOffset + this.cardOffset : this.baseY2 + this.cursorDepth * this.cardOffset + this.cardOffset / 2;
            }
        } else {
            if (direction == 0) {
                do {
                    // Wraps left within the top row; with firstTableau 0 and 8 piles, slot 0 goes
                    // to 7. Empty suit piles are skipped. Holding piles always stop the loop, so
                    // it ends.
                    this.cursorColumn = (this.cursorColumn + this.piles.length - this.firstTableau - 1) % this.piles.length + this.firstTableau;
                } while (this.piles[this.cursorColumn - this.firstTableau].count == 0 && this.cursorColumn - this.firstTableau >= this.firstColumn);
            } else {
                do {
                    // With firstTableau 0 the step is 1.
                    this.cursorColumn = (this.cursorColumn + (this.firstTableau + 1) % 2) % this.piles.length + this.firstTableau;
                } while (this.piles[this.cursorColumn - this.firstTableau].count == 0 && this.cursorColumn - this.firstTableau >= this.firstColumn);
            }
            this.cursorY = this.baseY + this.cardOffset;
            this.cursorDepth = -1;
        }
        this.cursorX = this.cursorColumn * this.columnWidth + 6;
    }

    public final void moveCursorUpCard() {
        Pile column = this.tableau2[this.cursorColumn];
        if (this.carrying) {
            // Moves up one card while still inside the bottom run. Otherwise it scrolls the window
            // up if it can, and at the very top it leaves for the top row.
            if (this.cursorDepth > 0 && !column.isRunStart(this.cursorDepth + column.firstVisible)) {
                this.cursorY = this.baseY2 + --this.cursorDepth * this.cardOffset + this.cardOffset / 2;
            } else if (this.cursorDepth + column.firstVisible > 0 && column.firstVisible > 0 && this.cursorDepth + column.firstVisible != column.lastVisible) {
                Pile pile = column;
                pile.firstVisible--;
                Pile pile2 = column;
                pile2.lastVisible--;
                if (this.cursorDepth != column.lastVisible - column.firstVisible) {
                    ++this.cursorDepth;
                }
                this.cursorY = this.cursorDepth == column.lastVisible - column.firstVisible ? this.baseY2 + this.cursorDepth * this.cardOffset + this.cardOffset : this.baseY2 + this.cursorDepth * this.cardOffset + this.cardOffset / 2;
                this.updateVisibleCards(column);
            } else {
                while (this.piles[this.cursorColumn - this.firstTableau].count == 0 && this.cursorColumn - this.firstTableau >= this.firstColumn) {
                    this.cursorColumn = (this.cursorColumn + this.piles.length - this.firstTableau - 1) % this.piles.length + this.firstTableau;
                }
                this.cursorX = this.cursorColumn * this.columnWidth + 6;
                this.cursorY = this.baseY + this.cardOffset;
                this.carrying = false;
                this.cursorDepth = -1;
            }
        } else {
            this.cursorDepth = column.count > 0 ? column.count - 1 : 0;
            while (this.cursorDepth > column.firstVisible && !column.isRunStart(this.cursorDepth)) {
                this.cursorDepth--;
            }
            if (this.cursorDepth > column.lastVisible) {
                column.lastVisible = column.count - 1;
                // Rescrolls so the window ends at the top card: 30 cards and maxVisibleCards 22
                // give firstVisible 7.
                column.firstVisible = column.lastVisible - this.maxVisibleCards > 0 ? column.lastVisible - this.maxVisibleCards : 0;
                this.updateVisibleCards(column);
            }
            this.cursorDepth -= column.firstVisible;
            this.cursorY = this.cursorDepth == column.lastVisible - column.firstVisible ? this.baseY2 + this.cursorDepth * this.cardOffset + this.cardOffset : this.baseY2 + this.cursorDepth * this.cardOffset + this.cardOffset / 2;
            this.carrying = true;
        }
    }

    public final void moveCursorDownCard() {
        Pile column = this.tableau2[this.cursorColumn];
        if (this.carrying) {
            if (this.cursorDepth + column.firstVisible < column.count - 1 && this.cursorDepth + column.firstVisible >= 0) {
                // At the bottom edge of the window, and not on the top card, the view scrolls down
                // instead of moving the cursor.
                if (this.cursorDepth == this.maxVisibleCards && column.cards[this.cursorDepth + column.firstVisible] != column.top()) {
                    Pile pile = column;
                    pile.firstVisible++;
                    Pile pile2 = column;
                    pile2.lastVisible++;
                    this.updateVisibleCards(column);
                } else {
                    this.cursorY = ++this.cursorDepth == column.lastVisible - column.firstVisible ? this.baseY2 + this.cursorDepth * this.cardOffset + this.cardOffset : this.baseY2 + this.cursorDepth * this.cardOffset + this.cardOffset / 2;
                }
            } else {
                // Past the last card the cursor leaves the tableau for the top row, stepping left
                // past empty suit piles.
                while (this.piles[this.cursorColumn - this.firstTableau].count == 0 && this.cursorColumn - this.firstTableau >= this.firstColumn) {
                    this.cursorColumn = (this.cursorColumn + this.piles.length - this.firstTableau - 1) % this.piles.length + this.firstTableau;
                }
                this.cursorX = this.cursorColumn * this.columnWidth + 6;
                this.cursorY = this.baseY + this.cardOffset;
                this.carrying = false;
                this.cursorDepth = -1;
            }
        } else {
            this.cursorDepth = column.count > 0 ? column.count - 1 : 0;
            while (this.cursorDepth > column.firstVisible && !column.isRunStart(this.cursorDepth)) {
                this.cursorDepth--;
            }
            this.cursorDepth -= column.firstVisible;
            this.cursorY = this.cursorDepth == column.lastVisible - column.firstVisible ? this.baseY2 + this.cursorDepth * this.cardOffset + this.cardOffset : this.baseY2 + this.cursorDepth * this.cardOffset + this.cardOffset / 2;
            this.carrying = true;
        }
    }

    public final void findMovableRun() {
        this.dragOffsetX2 = 0;
        Pile column = this.tableau2[this.cursorColumn];
        boolean allValid = true;
        // Same check as selectRun, but here the run length is also counted into dragOffsetX2. It
        // stays 0 and selectedCard is left alone when the run fails.
        for (int i = this.cursorDepth + column.firstVisible; i < column.count - 1; i++) {
            if (!canStack(column.cards[i + 1], column.cards[i], true)) {
                allValid = false;
            }
        }
        if (allValid) {
            for (int i = this.cursorDepth + column.firstVisible; i < column.count; i++) {
                column.cards[i].selected = true;
                this.dragOffsetX2++;
            }
            this.selectedCard = column.cards[this.cursorDepth + column.firstVisible];
        }
    }

    public final void placeCard(Card card) {
        // The card is added to the target before it leaves the source. The removal is keyed by
        // card.pileIndex, which must still name the source, so it is overwritten only further
        // down.
        this.piles[this.cursorColumn - this.firstTableau].add(card);
        if (card.inTableau) {
            this.tableau2[card.pileIndex].remove(card);
        } else {
            this.piles[card.pileIndex - this.firstTableau].remove(card);
        }
        card.targetX = this.piles[this.cursorColumn - this.firstTableau].index * this.columnWidth;
        card.targetY = this.baseY;
        card.fixedX = card.x << 8;
        card.fixedY = card.y << 8;
        this.moveDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
        // longer trips take more animation steps
        this.moveSteps = this.moveDistance > 3 * this.maxMoveDistance / 4 ? 12 : (this.moveDistance > this.maxMoveDistance / 2 ? 10 : (this.moveDistance > this.maxMoveDistance / 4 ? 8 : 6));
        card.stepX = (card.targetX - card.x << 8) / this.moveSteps;
        card.stepY = (card.targetY - card.y << 8) / this.moveSteps;
        card.steps = this.moveSteps;
        card.pileIndex = this.piles[this.cursorColumn - this.firstTableau].index;
        card.state = 1;
        card.selected = false;
        card.inTableau = false;
        card.moving = true;
        // movingCards holds up to 52 cards. While movingCount is non-zero, the automatic sends in
        // paint are held back.
        this.movingCards[this.movingCount++] = card;
        this.selectedCard = null;
        ++this.moveTotal;
    }

    public final void transferCard(Card card, Card dest) {
        Pile pile = this.piles[dest.pileIndex - this.firstTableau];
        pile.add(card);
        this.piles[card.pileIndex - this.firstTableau].remove(card);
        // After add, card is re-read as the target pile's top; dest only picks the target pile.
        // The source removal uses card.pileIndex before it changes below.
        card = pile.top();
        card.fixedX = card.x << 8;
        card.fixedY = card.y << 8;
        card.targetX = pile.index * this.columnWidth;
        card.targetY = this.baseY;
        this.moveDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
        this.moveSteps = this.moveDistance > 3 * this.maxMoveDistance / 4 ? 12 : (this.moveDistance > this.maxMoveDistance / 2 ? 10 : (this.moveDistance > this.maxMoveDistance / 4 ? 8 : 6));
        card.stepX = (card.targetX - card.x << 8) / this.moveSteps;
        card.stepY = (card.targetY - card.y << 8) / this.moveSteps;
        card.steps = this.moveSteps;
        card.pileIndex = pile.index;
        card.state = 1;
        card.selected = false;
        card.inTableau = false;
        card.moving = true;
        this.movingCards[this.movingCount++] = card;
        this.selectedCard = null;
        ++this.moveTotal;
    }

}
