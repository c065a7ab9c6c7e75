package unnamed;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import temp.ImageFont;

/**
 * Abstract full-screen canvas holding the solitaire layout, the cursor and the selection state.
 * The cursor is in the tableau while carrying is true and in the top row while it is false. In the
 * top row cursorDepth is -1.
 */
public abstract class SolitaireCanvas extends FullCanvas
  implements Runnable
{
    public static String recordStoreName = "RS_SOL_8x1";
    public int gridColumns = 8;
    public int screenState = 0;
    public int optionLevel = 2;
    public int menuIndex = 0;
    public int frameCount;
    public int lastKey = -1;
    public int lastAction = -1;
    public int backgroundColor = 0xffffff;
    public int colorSecondary = 0;
    public int feltColor = 0x962400;
    public int lineColor = 0;
    /**
     * Each text line is the font height plus 2 pixels of spacing.
     */
    public int lineHeight = ImageFont.height + 2;
    public int cardSpacing = 12;
    public int cardOffset = 8;
    public int columnCount = 10;
    public boolean started = false;
    public int moveCount = 0;
    public int score = 0;
    public int elapsed = 0;
    public int tableauSlots[] = {
        13, 14, 15, 16, 17, 18
    };
    public int reserveSlots[] = {
        20, 21, 22
    };
    public int originX;
    public int originY;
    public int scrollOffset;
    public long lastSelectTime;
    public boolean doubleClick;
    public int foundationBase;
    public Pile[] piles;
    public Card selectedCard;
    public Pile[] tableau2;
    public Card[] cardBuffer;
    public int cellsUsed[];
    public int deckSize;
    public int fanSize;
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
    public int maxVisibleCards;
    public int firstTableau;
    public int movingCount;
    public int animLift;

    public final void paintTableau3(Graphics g)
    {
        for(int j = 0; j < columnCount; j++)
        {
            Pile pile = tableau2[j];
            Pile stockPile = tableau2[firstTableau];
            if(pile.count != -1)
            {
                // While a card is lifted or moving, the slot beneath it is painted instead of the
                // moving card.
                if(animLift != 0 || movingCount != 0)
                    if(pile.count > 1 && (pile.firstVisible + pile.lastVisible) == (pile.count - 1) && !pile.cards[0].inFlight)
                        pile.cards[pile.lastVisible - 1].paint(g, true);
                    else
                        paintEmptySlot(g, j * columnWidth, baseY2);
                // An empty column is refilled from the pile at firstTableau, but only when no
                // animation is running. Otherwise it stays painted empty.
                if(pile.count == 0)
                {
                    if(stockPile.count == 0)
                        paintEmptySlot(g, j * columnWidth, baseY2);
                    else
                    if(movingCount == 0 && animLift == 0)
                    {
                        dealToColumn(j);
                        pile.lastVisible++;
                        if(pile.lastVisible > maxVisibleCards)
                            pile.firstVisible++;
                        refreshColumn(j);
                    }
                } else
                if(movingCount == 0 && animLift == 0 && pile.top().isFaceUp() && (pile.top().rank == foundationBase || piles[firstColumn + pile.top().suit].count > 0 && (pile.top().rank + (13 - foundationBase)) % 13 + 1 <= maxDepth + 1 && canStack(pile.top(), piles[firstColumn + pile.top().suit].top(), false)))
                {
                    placeCard(pile.top(), true);
                    // The pile at firstTableau keeps its visible window. Other columns shrink
                    // theirs by one card after losing the top card.
                    if(j != firstTableau)
                    {
                        if(pile.lastVisible < pile.count - 1)
                            refreshColumn(j);
                        pile.lastVisible--;
                        if(pile.firstVisible > 0)
                        {
                            pile.firstVisible--;
                            if(j == firstTableau)
                                pile.cards[pile.firstVisible].faceUp = true;
                        }
                        if(pile.firstVisible > 0 || pile.firstVisible == 0 && pile.lastVisible == maxVisibleCards)
                            refreshPile(pile);
                    }
                    if(pile.count > 0)
                        pile.paint(g);
                    else
                        paintEmptySlot(g, j * columnWidth, baseY2);
                    if(j == cursorColumn && carrying)
                    {
                        if(pile.count == 0)
                            cursorY = baseY2 + cardOffset;
                        else
                            cursorY = baseY2 + cardOffset * cursorDepth--;
                        setCursor(6 + j * columnWidth, cursorY);
                    }
                } else
                {
                    // When the top card of the firstTableau pile is face down, it is turned up one
                    // card per frame, and only between animations.
                    if(animLift == 0 && movingCount == 0 && stockPile.count != 0 && !stockPile.top().isFaceUp())
                    {
                        stockPile.lastVisible--;
                        if(stockPile.firstVisible > 0)
                        {
                            stockPile.firstVisible--;
                            stockPile.cards[stockPile.firstVisible].faceUp = true;
                            if(stockPile.firstVisible >= 0 || stockPile.lastVisible == stockPile.count - 1)
                                refreshPile(stockPile);
                        }
                        revealCard(stockPile.top());
                    }
                    pile.paint(g);
                }
            }
            // Arrow 1 marks cards hidden above the visible window. Arrow 0, below, marks cards
            // hidden beneath it.
            if(pile.firstVisible > 0)
                paintScrollArrow(g, j * columnWidth, baseY2, 1);
            if(pile.lastVisible < pile.count - 1)
                paintScrollArrow(g, j * columnWidth, baseY2, 0);
        }

    }

    public final void paintReserveSlots(Graphics g)
    {
        for(int j = firstColumn; j < cellsUsed.length; j++)
        {
            Pile pile;
            if((pile = piles[j]).count > 0)
                maxDepth = Math.max(maxDepth, (pile.top().rank + (13 - foundationBase)) % 13 + 1);
        }

        for(int k = firstColumn; k < piles.length; k++)
        {
            Pile pile;
            if((pile = piles[k]).count > 0 && pile.top().inFlight)
            {
                if(pile.count > 1)
                    pile.cards[pile.count - 2].paint(g, true);
                else
                    paintFoundationSlot(g, pile.column * columnWidth, baseY, foundationBase, true);
            } else
            {
                if(pile.count > 0)
                {
                    pile.top().paint(g, true);
                    // maxDepth ends as the lowest height among the painted foundations. Cards are
                    // moved automatically only up to one height above it.
                    maxDepth = Math.min(maxDepth, (pile.top().rank + (13 - foundationBase)) % 13 + 1);
                    continue;
                }
                paintFoundationSlot(g, pile.column * columnWidth, baseY, foundationBase + (k - firstColumn) * 13, true);
                // This is always 1, since (foundationBase + 13 - foundationBase) % 13 is 0. Any
                // empty foundation therefore pulls maxDepth down to 1 for the automatic moves.
                maxDepth = (foundationBase + (13 - foundationBase)) % 13 + 1;
            }
        }

    }

    public final void paintWaste2(Graphics g)
    {
        Pile pile = piles[1];
        // cardBuffer holds the last cardBuffer.length waste cards, shifted back by animLift. Slots
        // before the first card stay null. With count 2, length 3 and animLift 0, the slots are
        // null, cards[0], cards[1].
        for(int j = 0; j < fanSize; j++)
            cardBuffer[j] = pile.count - cardBuffer.length + j - animLift < 0 ? null : pile.cards[(pile.count - cardBuffer.length + j) - animLift];

        // For the waste, a base-rank card is sent up only when fanSize is positive. Otherwise the
        // same height rule as the tableau applies.
        if(pile.count != 0 && movingCount == 0 && animLift == 0 && (fanSize > 0 && pile.top().rank == foundationBase || piles[firstColumn + pile.top().suit].count > 0 && (pile.top().rank + (13 - foundationBase)) % 13 + 1 <= maxDepth + 1 && canStack(pile.top(), piles[firstColumn + pile.top().suit].top(), false)))
        {
            placeCard(pile.top(), true);
            updateWaste();
            if(!carrying && cursorColumn == piles[1].column)
                if(pile.count == 0)
                {
                    // Once the waste is empty, the cursor moves to piles[0] so it never rests on
                    // an empty waste.
                    cursorColumn = piles[0].column;
                    cursorX = 6 + cursorColumn * columnWidth;
                    setCursor(cursorX, cursorY);
                } else
                if(piles[1].count < 3)
                {
                    // The cursor follows the waste fan, 5 pixels per card while fewer than 3 cards
                    // show. From 3 cards on it sits a fixed 15 pixels further right than the usual
                    // 6-pixel inset.
                    cursorX = 2 + cursorColumn * columnWidth + pile.count * 5;
                    setCursor(cursorX, cursorY);
                } else
                {
                    cursorX = 6 + (cursorColumn * columnWidth + 15);
                    setCursor(cursorX, cursorY);
                }
        } else
        if(pile.count != 0)
        {
            for(int k = 0; k < cardBuffer.length; k++)
                if(cardBuffer[k] != null)
                    if(cardBuffer[k].isFaceUp())
                        cardBuffer[k].paint(g, cardBuffer[k] == pile.top());

        } else
        {
            paintEmptySlot(g, pile.column * columnWidth, baseY);
        }
    }

    // With alternateColors the card must be one rank below the other in the opposite colour (tableau build);
    // otherwise it must be one rank above the other in the same suit (foundation build). Ranks wrap around.
    public static boolean canStack(Card card, Card other, boolean alternateColors)
    {
        if(alternateColors)
        {
            if(!card.sameColor(other) && (other.rank != 1 && card.rank + 1 == other.rank || other.rank == 1 && card.rank == 13))
                return true;
        } else
        if(card.suit == other.suit && (other.rank != 13 && card.rank == other.rank + 1 || other.rank == 13 && card.rank == 1))
            return true;
        return false;
    }

    public final void handleKey2(int gameAction)
    {
        // These are the MIDP game actions: 1 up, 5 right, 6 down, 2 left. The cursor is
        // repositioned after every key, including keys not handled here.
        switch(gameAction)
        {
        case 1:
            selectPrevCard();
            break;

        case 5:
            moveCursor4(1);
            break;

        case 6:
            selectNextCard();
            break;

        case 2:
            moveCursor4(0);
            break;
        }
        setCursor(cursorX, cursorY);
    }

    public final void moveCursor4(int direction)
    {
        int j;
        if(carrying)
        {
            // columnCount - 1 steps one column left modulo columnCount. Columns whose count is -1
            // are skipped in both directions.
            j = direction != 0 ? 1 : columnCount - 1;
            do
                cursorColumn = (cursorColumn + j) % columnCount;
            while(tableau2[cursorColumn].count == -1);
            cursorDepth = tableau2[cursorColumn].lastVisible - tableau2[cursorColumn].firstVisible;
            cursorX = 6 + cursorColumn * columnWidth;
            // An empty column has depth -1, so the cursor goes to the first card position.
            // Otherwise it goes one offset below the last visible card.
            if(cursorDepth < 0)
                cursorY = baseY2 + cardOffset;
            else
                cursorY = baseY2 + cardOffset * (cursorDepth + 1);
            return;
        }
        if(direction == 0)
        {
            for(int k = cellsUsed.length - 1; k >= 0; k--)
            {
                // The scan looks for the entry that follows the current column, so the cursor
                // moves to the one before it. Only piles[0], a non-empty piles[1], or a qualifying
                // non-empty pile stops the search.
                if(cursorColumn != cellsUsed[(k + 1) % piles.length])
                    continue;
                cursorColumn = cellsUsed[k];
                if(cursorColumn == piles[1].column && piles[1].count != 0 || cursorColumn == piles[0].column || k >= firstTableau && piles[k].count != 0)
                    break;
            }

        } else
        {
            for(int l = 0; l < cellsUsed.length; l++)
            {
                if(cursorColumn != cellsUsed[l])
                    continue;
                cursorColumn = cellsUsed[(l + 1) % piles.length];
                if(cursorColumn == piles[1].column && piles[1].count != 0 || cursorColumn == piles[0].column || (l + 1) % 6 >= firstTableau && piles[(l + 1) % 6].count != 0)
                    break;
            }

        }
        if(cursorColumn == piles[1].column)
        {
            if(piles[1].count < 3)
                cursorX = 2 + cursorColumn * columnWidth + piles[1].count * 5;
            else
                cursorX = 6 + (cursorColumn * columnWidth + 15);
        } else
        {
            cursorX = 6 + cursorColumn * columnWidth;
        }
        cursorY = baseY + cardOffset;
        cursorDepth = -1;
    }

    public final void selectPrevCard()
    {
        Pile pile = tableau2[cursorColumn];
        if(carrying)
        {
            // A face-up card above the cursor is stepped onto. Cursors over covered cards sit half
            // an offset down, and only the last card gets the full offset.
            if(cursorDepth > 0 && pile.cards[cursorDepth - 1].isFaceUp())
            {
                cursorDepth--;
                cursorY = baseY2 + cardOffset * cursorDepth + cardOffset / 2;
                return;
            }
            // At the top of a scrolled window, the window moves up one card instead of the cursor.
            if(cursorDepth == 0 && pile.firstVisible > 0)
            {
                pile.firstVisible--;
                pile.lastVisible--;
                refreshPile(pile);
                return;
            }
            if(cursorColumn != piles[0].column)
            {
                do
                {
                    if((cursorColumn >= firstTableau + 3 && piles[(cursorColumn - firstTableau) - 1].count != 0) || cursorColumn == piles[0].column || cursorColumn == piles[1].column && piles[1].count != 0)
                        break;
                    // This steps one column left, wrapping within 8 columns, until a column the
                    // top row can hold the cursor on is found.
                    cursorColumn = (cursorColumn + 8) - 1;
                    cursorColumn %= 8;
                } while(true);
                if(cursorColumn == piles[1].column)
                {
                    if(piles[1].count < 3)
                        cursorX = 2 + cursorColumn * columnWidth + piles[1].count * 5;
                    else
                        cursorX = 6 + (cursorColumn * columnWidth + 15);
                } else
                {
                    cursorX = 6 + cursorColumn * columnWidth;
                }
            } else
            {
                cursorX = 6 + cursorColumn * columnWidth;
            }
            cursorY = baseY + cardOffset;
            carrying = false;
            cursorDepth = -1;
            return;
        }
        // The waste has no tableau column below it, so entry goes through the column of
        // piles[firstColumn].
        if(cursorColumn == piles[1].column)
        {
            cursorColumn = piles[firstColumn].column;
            cursorX = 6 + cursorColumn * columnWidth;
        }
        // When entering the tableau, the window shows the last maxVisibleCards + 1 cards and the
        // cursor lands on the last. With count 20 and maxVisibleCards 10, this gives lastVisible
        // 19, firstVisible 9 and cursorDepth 10.
        pile = tableau2[cursorColumn];
        pile.lastVisible = pile.count - 1;
        pile.firstVisible = pile.lastVisible - maxVisibleCards <= 0 ? 0 : pile.lastVisible - maxVisibleCards;
        refreshPile(pile);
        cursorDepth = pile.lastVisible - pile.firstVisible;
        cursorY = (baseY2 + cursorDepth * cardOffset) + cardOffset;
        carrying = true;
    }

    public final void selectNextCard()
    {
        Pile pile = tableau2[cursorColumn];
        if(carrying)
        {
            if(cursorDepth < pile.lastVisible - pile.firstVisible && cursorColumn != piles[0].column)
            {
                if(cursorDepth == (pile.lastVisible - pile.firstVisible) - 1)
                {
                    cursorDepth++;
                    cursorY = baseY2 + cardOffset * cursorDepth + cardOffset;
                    return;
                }
                cursorDepth++;
                cursorY = baseY2 + cardOffset * cursorDepth + cardOffset / 2;
                return;
            }
            // At the bottom of a full window with more cards below, the window scrolls down one
            // card.
            if(cursorDepth == maxVisibleCards && (cursorDepth + pile.firstVisible) < pile.count - 1)
            {
                pile.firstVisible++;
                pile.lastVisible++;
                refreshPile(pile);
                return;
            }
            if(cursorColumn != piles[0].column)
            {
                do
                {
                    if((cursorColumn >= firstTableau + 3 && piles[(cursorColumn - firstTableau) - 1].count != 0) || cursorColumn == piles[0].column || cursorColumn == piles[1].column && piles[1].count != 0)
                        break;
                    // With columnCount 10 this is (c + 7) % 8, one column to the left with
                    // wrapping, the same step as selectPrevCard.
                    cursorColumn = (cursorColumn + columnCount) - 3;
                    cursorColumn %= columnCount - 2;
                } while(true);
                if(cursorColumn == piles[1].column)
                {
                    if(piles[1].count < 3)
                        cursorX = 2 + cursorColumn * columnWidth + piles[1].count * 5;
                    else
                        cursorX = 6 + (cursorColumn * columnWidth + 15);
                } else
                {
                    cursorX = 6 + cursorColumn * columnWidth;
                }
            } else
            {
                cursorX = 6 + cursorColumn * columnWidth;
            }
            cursorY = baseY + cardOffset;
            carrying = false;
            cursorDepth = -1;
            return;
        }
        if(cursorColumn == piles[1].column)
        {
            cursorColumn = piles[firstColumn].column;
            cursorX = 6 + cursorColumn * columnWidth;
        }
        pile = tableau2[cursorColumn];
        pile.lastVisible = pile.count - 1;
        pile.firstVisible = pile.lastVisible - maxVisibleCards <= 0 ? 0 : pile.lastVisible - maxVisibleCards;
        // An empty column is not refreshed. Its lastVisible is -1, so cursorDepth is -1 and the
        // cursor Y becomes baseY2.
        if(pile.count > 0)
            refreshPile(pile);
        cursorDepth = pile.lastVisible - pile.firstVisible;
        cursorY = (baseY2 + cardOffset * cursorDepth) + cardOffset;
        carrying = true;
    }

    public final void activateSelection()
    {
        // two presses within 300 ms count as a double click
        if(System.currentTimeMillis() - lastSelectTime < 300L)
            doubleClick = true;
        lastSelectTime = System.currentTimeMillis();
        Pile src = tableau2[cursorColumn];
        // In the tableau, a double click only tries to send the selected top card to its
        // foundation. It never starts or moves a run.
        if(carrying)
        {
            if(doubleClick)
            {
                if(selectedCard != null)
                {
                    if(selectedCard == src.top() && src.count > 0 && piles[firstColumn + src.top().suit].count > 0 && canStack(src.top(), piles[firstColumn + src.top().suit].top(), false))
                    {
                        placeCard(src.top(), true);
                        if(cursorColumn != firstTableau)
                        {
                            src.lastVisible--;
                            if(src.firstVisible > 0 || src.firstVisible == 0 && src.lastVisible == maxVisibleCards)
                            {
                                src.firstVisible--;
                                refreshPile(src);
                            }
                        }
                        if(src.lastVisible < maxVisibleCards)
                            cursorDepth--;
                        if(src.count == 0)
                            cursorY = baseY2 + cardOffset;
                        else
                            cursorY = (baseY2 + cursorDepth * cardOffset) + cardOffset;
                        setCursor(cursorX, cursorY);
                    }
                }
                doubleClick = false;
                return;
            }
            // Pressing on a selected run clears every selected card from the bottom up and drops
            // the selection.
            if(src.count > 0 && src.top().selected)
            {
                for(int k = src.count - 1; k >= 0 && src.cards[k].selected; k--)
                    src.cards[k].selected = false;

                selectedCard = null;
                return;
            }
            if(selectedCard != null)
            {
                if(selectedCard.fromTableau)
                {
                    int from = selectedCard.column;
                    Pile sourcePile = tableau2[from];
                    // The firstTableau column never accepts a move. An empty column accepts any
                    // card, and a non-empty one needs an alternate-colour build onto its top card.
                    if(cursorColumn == firstTableau || src.count != 0 && (src.count <= 0 || !canStack(selectedCard, src.top(), true)))
                    {
                        for(int k = sourcePile.count - 1; k >= 0; k--)
                            if(sourcePile.cards[k].selected)
                                sourcePile.cards[k].selected = false;

                        selectedCard = null;
                        return;
                    }
                    // The move from the firstTableau pile is direct only while the target has room
                    // in its window. Otherwise the scrolled move is used, and the source window
                    // grows by one.
                    if(from == firstTableau && src.count < maxVisibleCards)
                        moveSelectionDirect();
                    else
                    {
                        moveSelectionScrolled();
                        if(from == firstTableau)
                            tableau2[firstTableau].lastVisible++;
                    }
                    if(from != firstTableau)
                        refreshColumn(from);
                    refreshColumn(cursorColumn);
                    if(from != firstTableau && (sourcePile.firstVisible > 0 || sourcePile.lastVisible == sourcePile.count - 1))
                    {
                        refreshColumn(from);
                        if(sourcePile.count == 0)
                            sourcePile.firstVisible++;
                    }
                    cursorDepth = src.lastVisible - src.firstVisible;
                    setCursor(6 + cursorColumn * columnWidth, (baseY2 + cursorDepth * cardOffset) + cardOffset);
                    return;
                }
                if(selectedCard.column == piles[1].column)
                {
                    if(cursorColumn == firstTableau || (tableau2[firstTableau].count != 0 || src.count != 0) && (piles[1].count <= 0 || !piles[1].top().selected || !canStack(piles[1].top(), src.top(), true)))
                    {
                        piles[1].top().selected = false;
                        selectedCard = null;
                        return;
                    }
                    moveCardToColumn(piles[1].top());
                    cursorDepth = src.lastVisible - src.firstVisible;
                    setCursor(6 + cursorColumn * columnWidth, baseY2 + (cursorDepth + 1) * cardOffset);
                    if(src.firstVisible > 0)
                        refreshPile(src);
                    // A card taken from the waste leaves the deck count and the waste fan, so both
                    // are updated.
                    deckSize--;
                    updateWaste();
                } else
                {
                    if(cursorColumn == firstTableau || src.count != 0 && (src.count <= 0 || !canStack(piles[(selectedCard.column - firstTableau) - 1].top(), src.top(), true)))
                    {
                        piles[(selectedCard.column - firstTableau) - 1].top().selected = false;
                        selectedCard = null;
                        return;
                    }
                    moveCardToColumn(piles[(selectedCard.column - firstTableau) - 1].top());
                    cursorDepth = src.lastVisible - src.firstVisible;
                    setCursor(6 + cursorColumn * columnWidth, baseY2 + (cursorDepth + 1) * cardOffset);
                    if(src.firstVisible > 0)
                        refreshPile(src);
                }
            } else
            {
                if(src.count <= 0)
                    return;
                // Selecting marks every card from the cursor to the bottom. selectedCard is the
                // topmost of that run.
                for(int j = cursorDepth + src.firstVisible; j < src.count; j++)
                    src.cards[j].selected = true;

                selectedCard = src.cards[cursorDepth + src.firstVisible];
            }
        } else
        if(cursorColumn == piles[1].column)
        {
            if(doubleClick)
            {
                if(piles[1].count != 0 && piles[firstColumn + piles[1].top().suit].count > 0 && canStack(piles[1].top(), piles[firstColumn + piles[1].top().suit].top(), false))
                {
                    placeCard(piles[1].top(), true);
                    updateWaste();
                    cursorDepth--;
                }
                doubleClick = false;
                // After a double click on the waste, the cursor is realigned to the remaining fan,
                // or sent to piles[0] when the waste is empty.
                if(piles[1].count == 0)
                {
                    cursorColumn = piles[0].column;
                    cursorX = 6 + cursorColumn * columnWidth;
                    setCursor(cursorX, cursorY);
                } else
                if(piles[1].count < 3)
                {
                    cursorX = 2 + cursorColumn * columnWidth + piles[1].count * 5;
                    setCursor(cursorX, cursorY);
                } else
                {
                    cursorX = 6 + (cursorColumn * columnWidth + 15);
                    setCursor(cursorX, cursorY);
                }
                return;
            }
            if(piles[1].top().selected)
            {
                piles[1].top().selected = false;
                selectedCard = null;
            } else
            if(selectedCard != null)
                if(selectedCard.fromTableau)
                {
                    Pile sourcePile = tableau2[selectedCard.column];
                    for(int k = sourcePile.count - 1; k >= 0; k--)
                        if(sourcePile.cards[k].selected)
                            sourcePile.cards[k].selected = false;

                    selectedCard = null;
                } else
                {
                    piles[firstColumn + (selectedCard.column - piles[firstColumn].column)].top().selected = false;
                    selectedCard = null;
                }
            else
            {
                piles[1].top().selected = true;
                selectedCard = piles[1].top();
            }
        } else
        if(piles[firstColumn + (cursorColumn - piles[firstColumn].column)].count > 0 && piles[firstColumn + (cursorColumn - piles[firstColumn].column)].top().selected)
        {
            piles[firstColumn + (cursorColumn - piles[firstColumn].column)].top().selected = false;
            selectedCard = null;
        } else
        if(selectedCard != null)
        {
            int from = selectedCard.column;
            Pile dst = tableau2[from];
            if(selectedCard.fromTableau)
            {
                // A tableau card goes onto this foundation only if it fits. If it does not, all
                // selected cards in its column are cleared.
                if(piles[firstColumn + (cursorColumn - piles[firstColumn].column)].count > 0 && canStack(tableau2[selectedCard.column].top(), piles[firstColumn + (cursorColumn - piles[firstColumn].column)].top(), false))
                {
                    placeCard(dst.top(), true);
                    dst.lastVisible--;
                    if(dst.firstVisible > 0 || dst.firstVisible == 0 && dst.lastVisible == maxVisibleCards)
                    {
                        dst.firstVisible--;
                        refreshPile(dst);
                    }
                    cursorDepth--;
                    return;
                }
                for(int k = dst.count - 1; k >= 0; k--)
                    if(dst.cards[k].selected)
                        dst.cards[k].selected = false;

            } else
            if(selectedCard.column == piles[1].column)
            {
                if(piles[firstColumn + (cursorColumn - piles[firstColumn].column)].count > 0 && canStack(piles[1].top(), piles[firstColumn + (cursorColumn - piles[firstColumn].column)].top(), false))
                {
                    placeCard(piles[1].top(), true);
                    updateWaste();
                    return;
                }
                piles[1].top().selected = false;
            } else
            {
                piles[firstColumn + (selectedCard.column - piles[firstColumn].column)].top().selected = false;
            }
            selectedCard = null;
        } else
        {
            // Pressing an empty foundation with nothing selected does nothing.
            if(piles[firstColumn + (cursorColumn - piles[firstColumn].column)].count <= 0)
                return;
            piles[firstColumn + (cursorColumn - piles[firstColumn].column)].top().selected = true;
            selectedCard = piles[firstColumn + (cursorColumn - piles[firstColumn].column)].top();
        }
    }

}
