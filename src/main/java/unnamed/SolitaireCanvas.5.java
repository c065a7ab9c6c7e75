package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

public abstract class SolitaireCanvas extends FullCanvas implements Runnable{

	public static String recordStoreName = "RS_SOL_8x1";

	public int menuItems = 8, menuIndex = 0, difficulty = 2, topMargin = 0;

	public int canvasWidth, cardWidth, cardHeight,
		boardWidth, boardLeft, boardRight,
		boardBottom, canvasHalfHeight;

	public int hoverItem = -1, loadProgress = 0;

	public int cardOffset = 8, columnCount = 10, cardOverlap = 3;

	public boolean animating = false;

	public int[] tableauIds = new int[] {13, 14, 15, 16, 17, 18},

	wasteIds = new int[] {20,21,22};

	public int anchorX, anchorY, buttonW, buttonH,
		dragX2, dragY2, focusColumn, exitItem,
		cornerCount, bonusCount, borderColor;

	public int borderWidth;

	private int[] deckValues;

	public int dragStartX, freeColumn, heldColumn;

	private Card[] cardPool;

	private Card[] dealCards;

	public Pile[] piles;

	public Card selectedCard;

	public Pile[] tableau2;

	public Card[] cardBuffer;

	public int[] cellsUsed;

	public int deckSize, fanSize, totalCards, cardCapacity,
		columnWidth, baseY, baseY2, firstColumn,
		cursorColumn, cursorDepth, cursorX, cursorY;

	public boolean carrying, dealPending;

	public int moveSteps, moveDistance, canvasHeight,
		maxVisibleCards, firstTableau;

	public Card[] movingCards, animQueue;

	public int movingCount, animLift, maxMoveDistance,
		cursorHomeX, cursorHomeY, moveTotal;

	/**
	 * Moves a card onto the column under the cursor and starts its flight
	 */
	public final void moveCardToColumn(Card card) {
		Pile targetCol = tableau2[cursorColumn];
		// Both values are read before add(), so they describe the column as it was. oldTopIndex is
		// 1 when the old top card was the last visible one.
		final int oldTopIndex = targetCol.count - targetCol.lastVisible;
		final boolean hadNoCards = targetCol.count == 0;

		// Move card between arrays
		targetCol.add(card);
		piles[card.column - firstTableau].remove(card);

		// Update visible top card index
		targetCol.lastVisible = targetCol.count - 1;
		// The window shows at most maxVisibleCards + 1 cards and is clamped at 0. For example,
		// lastVisible 12 with 10 visible gives firstVisible 2.
		targetCol.firstVisible = targetCol.lastVisible - maxVisibleCards > 0 ? targetCol.lastVisible - maxVisibleCards : 0;

		// Set up animation: start at old position, end at new column
		card.fixedX = card.x << 8;
		card.fixedY = card.y << 8;
		card.targetX = cursorColumn * columnWidth;

		if (hadNoCards) {
			// Target column was empty – stack from the top of the board
			card.targetY = baseY2 + (targetCol.count - 1) * cardOffset;
		} else {
			// Place relative to the card below it in the target column
			card.targetY = targetCol.cards[targetCol.count - 2].y + (2 - oldTopIndex) * cardOffset;
			// If card lands beyond visible area, pull it back by one offset
			if (card.targetY > baseY2 + maxVisibleCards * cardOffset) {
				// The card was just added, so cards[count - 1] is this card; its target is
				// adjusted before the step deltas are taken from it.
				targetCol.cards[targetCol.count - 1].targetY -= cardOffset;
			}
		}

		// Step count based on distance travelled
		moveDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
		// The step count is tiered by distance. With maxMoveDistance 200, the cutoffs are 150, 100
		// and 50, so a 60 px move takes 8 steps and a 40 px move takes 6.
		moveSteps = moveDistance > 3 * maxMoveDistance / 4 ? 12
				: moveDistance > maxMoveDistance / 2 ? 10
				: moveDistance > maxMoveDistance / 4 ? 8 : 6;

		// Per-step deltas in 8-bit fixed point
		card.stepX = (card.targetX - card.x << 8) / moveSteps;
		card.stepY = (card.targetY - card.y << 8) / moveSteps;
		card.stepsLeft = moveSteps;

		// Mark as flying card
		card.animState  = 1;
		card.inTableau = true;
		card.selected = false;
		card.column = cursorColumn;
		card.moving = true;
		movingCards[movingCount++] = card;
		selectedCard = null;
		moveTotal++;
	}
	
	public final void setupBoard() {
		
		baseY = 10;
		baseY2 = 2*baseY+borderWidth;
		
		movingCards = new Card[52];
		
		animQueue = new Card[104];

		// For example, a 208 px canvas with baseY2 24 and an 8 px offset gives 23.
		maxVisibleCards = (canvasHeight - baseY2) / cardOffset;

		freeColumn = 0;

		// Two 52-card decks give 104. With ten columns the deal is 5 full rows plus 4 cards, which
		// is 54, and the stock gets the remaining 50.
		totalCards = 104;
		
		cardCapacity = 54;
		
		deckSize = 50;
		
		cardPool = new Card[totalCards];

		piles = new Pile[9];

		piles[0] = new Pile(deckSize, 2);
		piles[0].position = 0;
		
		firstColumn = 1;
		
		for (int i2 = firstColumn; i2 < piles.length; i2++)
			piles[i2] = new Pile(13, i2 + 1);

		for (int i3 = 0; i3 < tableau2.length; i3++)
			tableau2[i3] = new Pile();

		buildCardPool();

		dealTableau3();

		setupPiles();

		cursorColumn = 5;
		cursorX = cursorColumn * columnWidth + 6;
		cursorHomeX = cursorX;
		cursorY = baseY2 + tableau2[cursorColumn].count * cardOffset;
		cursorHomeY = cursorY;
		cursorDepth = tableau2[cursorColumn].count - 1;

		heldColumn = -1;
	}

	public final void buildCardPool() {
		deckValues = new int[104];

		// Each value from 1 to 52 is written twice, once in each half.
		for (int i = 0; i < deckValues.length / 2; i++) {
			deckValues[i] = i + 1;
			deckValues[deckValues.length / 2 + i] = i + 1;
		}

		shuffleDeck();

		// The last ten dealt cards, indices 44 to 53, are exactly the top card of each column: row
		// 4 of columns 4 to 9 and row 5 of columns 0 to 3. Only these get 0.
		for (int i2 = 0; i2 < cardCapacity - 10; i2++)
			cardPool[i2] = new Card(deckValues[i2], 2);

		for (int i2 = cardCapacity - 10; i2 < cardCapacity; i2++)
			cardPool[i2] = new Card(deckValues[i2], 0);

		for (int i2 = cardCapacity; i2 < cardCapacity + deckSize; i2++)
			cardPool[i2] = new Card(deckValues[i2], 0);

		// The values are needed only while the cards are built.
		deckValues = null;
	}

	public final void dealTableau3() {
		for (int i = 0; i < tableau2.length; i++) {
			// A column whose count is -1 is marked unused and is left as it is.
			if (tableau2[i].count != -1)
				tableau2[i] = new Pile(104, i);
		}

		int i2 = 0;
		for (int i3 = 0; i3 < 6; i3++) {
			for (int i4 = 0; i4 < tableau2.length; i4++) {
				// In the sixth row, only columns 0 to 3 get a card.
				if (i4 > 3 && i3 == 5)
					continue;

				final Card card = cardPool[i2++];
				card.x = piles[0].position * columnWidth;
				card.y = baseY;
				card.inTableau = true;
				card.column = i4;
				card.placed = false;
				tableau2[i4].add(card);
			}
		}

		for (int i5 = 0; i5 < columnCount; i5++) {
			final Pile pile = tableau2[i5];
			pile.runStart = pile.top();
			pile.firstVisible = 0;
			pile.lastVisible = pile.count - 1;
		}

		dealCards = null;
	}

	public final void collectFlyingCards() {
		for (int i = 0; i < 6; i++) {
			for (int i2 = 0; i2 < tableau2.length; i2++) {
				final Card card = tableau2[i2].cards[i];
				// This is the first undealt slot in the last row, so the deal is finished.
				if (i2 > 3 && i == 5) {
					dealPending = false;
					break;
				}
				if (!card.placed) {
					card.fixedX = card.x << 8;
					card.fixedY = card.y << 8;
					card.targetX = i2 * columnWidth;
					card.targetY = baseY2 + i * cardOffset;
					// A single step means the card jumps the whole way in one frame.
					card.stepsLeft = 1;
					card.stepX = (card.targetX - card.x << 8) / card.stepsLeft;
					card.stepY = (card.targetY - card.y << 8) / card.stepsLeft;
					card.moving = true;
					animQueue[animLift++] = card;
				}
			}
		}
	}

	/**
	 * Paint board – columns and visible cards
	 */
	public final void paintBoard(final Graphics g) {
		// Loop through all columns
		for (int col = 0; col < columnCount; col++) {

			Pile column = tableau2[col];

			// While cards are flying, draw what lies beneath them
			if (movingCount != 0 || animLift != 0)
				if (column.count > 1 && column.firstVisible + column.lastVisible == column.count - 1 && !column.cards[0].moving)
					column.cards[column.count - 2].draw(g, true);
				else
					drawEmptySlot(g, col * columnWidth, baseY2);

			if (column.count != 0 && column.cards[0].placed) {
				// Update selectable/sequential flags
				if (animLift == 0 && movingCount == 0)
					if (column.count > 0 && !column.top().isFaceUp()) // Turn the top card face up
						revealCard(column.top());
					else if (heldColumn == col) {
						if (column.top().rank == 13)
							heldColumn = -1;
						sendToFoundation(column.top());
						updateTopCard(col);
					}
				
				if (column.count != 0)
					column.paint(g);
				else
					drawEmptySlot(g, col * columnWidth, baseY2);
			} else 
				drawEmptySlot(g, col * columnWidth, baseY2);

			// Cards hidden above the window
			if (column.firstVisible > 0 && !(column.top()).moving)
				drawScrollArrow(g, col * columnWidth, baseY2, 1);

			// Cards hidden below the window
			if (column.lastVisible < column.count - 1 && !(column.top()).moving)
				drawScrollArrow(g, col * columnWidth, baseY2, 0);
		}
	}

	/**
	 * True when the second card ranks one above the first
	 */
	public static boolean isSequential(Card topCard, Card nextCard) {
		if ((topCard.rank + 1 == nextCard.rank))
			return true;
		
		return false;
	}

	public final void handleCommand(final int arg) {
		switch (arg) {
		case 1:
			moveSelectionLeft();
			break;
		case 6:
			moveSelectionRight();
			break;
		case 2:
			moveCursor3(0);
			break;
		case 5:
			moveCursor3(1);
			break;
		}
		// Every command ends by starting a cursor move to the current position, even a code that
		// matched no case.
		beginMove(cursorX, cursorY);
	}

	public final void moveCursor3(final int arg) {

		if (carrying)
		{
			// Adding columnCount - 1 wraps left without a negative remainder. For example, column
			// 0 goes to (0 + 9) % 10 = 9.
			cursorColumn = (arg == 0 ? cursorColumn + columnCount - 1 : cursorColumn + 1) % columnCount;

			final Pile pile = tableau2[cursorColumn];

			if (pile.count != 0) {
				cursorDepth = pile.count - 1;
				
				while (!pile.isSelectable(cursorDepth))
					cursorDepth--;

				cursorDepth -= pile.firstVisible;

				// The last visible card shows its full face, so the cursor sits a whole offset
				// lower. Elsewhere it sits half an offset lower. For example, depth 3 with offset
				// 8 and baseY2 24 gives 56 or 52.
				cursorY = cursorDepth == pile.lastVisible - pile.firstVisible ? baseY2 + cursorDepth * cardOffset + cardOffset: baseY2 + cursorDepth * cardOffset + cardOffset / 2;
			} else {
				cursorDepth = -1;
				cursorY = baseY2 + cardOffset;
			}
		
		}

		// Move horizontally
		cursorX = cursorColumn * columnWidth + 6;
	}

	/**
	 * Moves the cursor up within the column, or picks up the column when not carrying
	 */
	public final void moveSelectionLeft() {
		
		Pile pile = tableau2[cursorColumn];
		
		if (!carrying)
		{
			
			cursorDepth = pile.count - 1;
			// cursorDepth ends at -1 when no card in the column is selectable.
			while (cursorDepth >= 0 && !pile.isSelectable(cursorDepth))
				cursorDepth--;

			// If the picked card lies below the window, scroll so the top card is shown.
			if (cursorDepth > pile.lastVisible) {
				pile.lastVisible = pile.count - 1;
				pile.firstVisible = pile.count == 0 ? -1 : pile.lastVisible - maxVisibleCards > 0 ? pile.lastVisible - maxVisibleCards : 0;
				refreshColumn(pile);
			}

			// From here on, cursorDepth is relative to firstVisible.
			cursorDepth -= pile.firstVisible;
			
			cursorY = cursorDepth == pile.lastVisible - pile.firstVisible ? baseY2 + cursorDepth * cardOffset
					+ cardOffset : baseY2 + cursorDepth * cardOffset + cardOffset / 2;

			carrying  = true;
		
		} else
		
		if (cursorDepth + pile.firstVisible > 0 && !pile.isSelectable(cursorDepth + pile.firstVisible)) {
			
			cursorDepth--;
			cursorY = baseY2 + cursorDepth * cardOffset + cardOffset / 2;
		
		} else

			if (cursorDepth + pile.firstVisible > 0 && pile.firstVisible > 0 && cursorDepth + pile.firstVisible != pile.lastVisible)
			{
				pile.firstVisible--;
				pile.lastVisible--;
				if (cursorDepth != pile.lastVisible - pile.firstVisible)
					cursorDepth++;
				cursorY = cursorDepth == pile.lastVisible - pile.firstVisible ? baseY2 + cursorDepth * cardOffset + cardOffset
						: baseY2 + cursorDepth * cardOffset + cardOffset / 2;
				refreshColumn(pile);
			}
			else
			{
				// Leaving the column returns the cursor to the stock position and drops the carry.
				cursorColumn = piles[0].position;
				cursorDepth = -1;
				cursorX = cursorColumn * columnWidth + 6;
				cursorY = baseY + cardOffset;
				carrying  = false;
			}
		}

	/**
	 * Moves the cursor down within the column, or picks up the column when not carrying
	 */
	public final void moveSelectionRight() {
		
		Pile pile = tableau2[cursorColumn];
		if (!carrying)
		{
			cursorDepth = pile.count - 1;
			while (cursorDepth >= 0 && !pile.isSelectable(cursorDepth))
				cursorDepth--;
			
				cursorDepth -= pile.firstVisible;
		        cursorY = cursorDepth == pile.lastVisible - pile.firstVisible ? baseY2 + cursorDepth * cardOffset + cardOffset 
		        		: baseY2 + cursorDepth * cardOffset + cardOffset / 2;
			
				carrying  = true;
				
		} else
			
			// Step down one card
			if (cursorDepth + pile.firstVisible < pile.count - 1 && cursorDepth + pile.firstVisible >= 0) {
				// At the bottom edge of the window, scroll by one instead of moving the cursor.
				if (cursorDepth == maxVisibleCards
						&& pile.cards[cursorDepth + pile.firstVisible] != pile.top()) {
					pile.firstVisible++;
					pile.lastVisible++;
					refreshColumn(pile);
					return;
				}
				
				cursorDepth++;
				
				cursorY = cursorDepth == pile.lastVisible - pile.firstVisible ? baseY2 + cursorDepth * cardOffset
						+ cardOffset : baseY2 + cursorDepth * cardOffset + cardOffset / 2;
				
			} else
			{
				pile.lastVisible  = pile.count - 1;
				pile.firstVisible = pile.count == 0 ? -1 : pile.lastVisible - maxVisibleCards > 0 ? pile.lastVisible - maxVisibleCards : 0;
				refreshColumn(pile);
				cursorColumn = piles[0].position;
				cursorDepth = -1;
				cursorX = cursorColumn * columnWidth + 6;
				cursorY = baseY + cardOffset;
				carrying  = false;
			}
	}

	public final void flagSortedRun() {
		final Pile column = tableau2[cursorColumn];
		final int startIndex = cursorDepth + column.firstVisible;
		// Only a card at or below the start of the column's run can be picked up
		if (column.cards[startIndex].y >= column.runStart.y) {
			// Flag every card from startIndex to top as selected
			for (int i = startIndex; i < column.count; i++)
				column.cards[i].selected = true;
			selectedCard = column.cards[startIndex];
		}
	}

	/**
	 * Move a card from the cursor column to the free foundation
	 */
	public final void sendToFoundation(final Card card) {
		
		tableau2[cursorColumn].removeTop();
		piles[freeColumn].add(card);
		card.fixedX = card.x << 8;
		card.fixedY = card.y << 8;
		card.targetX = (freeColumn + 1) * columnWidth;
		card.targetY = baseY;
		// Moves to the foundation always take a fixed 4 steps.
		moveSteps = 4;
		card.stepX = (card.targetX - card.x << 8) / moveSteps;
		card.stepY = (card.targetY - card.y << 8) / moveSteps;
		card.stepsLeft = moveSteps;
		card.column = freeColumn + 2;
		card.animState = 1;
		card.inTableau = false;
		card.selected = false;
		card.moving = true;
		animQueue[animLift++] = card;
		lockColumn(cursorColumn);
		cursorDepth = tableau2[cursorColumn].lastVisible - tableau2[cursorColumn].firstVisible;
		// Depth is capped at maxVisibleCards. For example, depth 30 with a cap of 23 gives baseY2
		// + 24 * cardOffset.
		cursorY = cursorDepth < 0 ? baseY2 + cardOffset
				: baseY2 + ((cursorDepth < maxVisibleCards ? cursorDepth : maxVisibleCards) + 1) * cardOffset;
		beginMove(cursorColumn * columnWidth + 6, cursorY);
	}

	public final void updateTopCard(final int columnIndex) {
		final Pile column = tableau2[columnIndex];

		int topCardIndex = column.count - 1;

		// Work down the column looking for a valid sequence
		while (topCardIndex > 0 && column.cards[topCardIndex - 1].isFaceUp() && (column.cards[topCardIndex].suit == column.cards[topCardIndex - 1].suit) && column.cards[topCardIndex].rank + 1 == column.cards[topCardIndex - 1].rank)
			topCardIndex--;

		// Remember where the run starts (or null if column is empty)
		column.runStart = topCardIndex >= 0 ? column.cards[topCardIndex] : null;
	}

	public final void setupReserveBoard() {
		baseY = 10;
		baseY2 = 2*baseY+borderWidth;
		movingCards = new Card[52];
		animQueue = new Card[52];
		maxVisibleCards = (canvasHeight - baseY2) / cardOffset;
		totalCards = 52;
		cardCapacity = 17;
		// 52 cards minus the 17 dealt leaves 35 for the stock.
		deckSize = 35;
		fanSize = 3;
		cardBuffer = new Card[3];
		cardBuffer[0] = cardBuffer[1] = cardBuffer[2] = null;
		firstTableau = 1;
		cellsUsed = new int[6];
		cellsUsed[0] = firstTableau;
		cellsUsed[1] = firstTableau + 1;
		// This gives cells {1, 2, 4, 5, 6, 7}.
		for (int i2 = 2; i2 < 6; i2++)
			cellsUsed[i2] = i2 + firstTableau + 1;
		cardPool = new Card[totalCards];
		dealCards = new Card[cardCapacity];
		piles = new Pile[6];
		piles[0] = new Pile(deckSize, firstTableau);
		piles[1] = new Pile(deckSize, firstTableau + 1);
		firstColumn = 2;
		for (int j = firstColumn; j < piles.length; j++)
			piles[j] = new Pile(13, j + firstTableau + 1);
		for (int i = 0; i < tableau2.length; i++) {
			tableau2[i] = new Pile();
			// Only column firstTableau and columns firstTableau + 3 to firstTableau + 6 stay in
			// play. Every other column is marked -1.
			if (i != firstTableau && (i < firstTableau + 3 || i > firstTableau + 6))
				tableau2[i].count = -1;
		}
		buildSeededDeck();
		setupFoundations();
		dealInitialCards();
		setupPiles();
		cursorColumn = firstTableau + 4;
		cursorDepth = tableau2[cursorColumn].count - 1;
		cursorHomeX = cursorX = cursorColumn * columnWidth + 6;
		cursorHomeY = cursorY = baseY2 + tableau2[cursorColumn].count * cardOffset;
	}

	public final void buildSeededDeck() {
		deckValues = new int[52];
		for (int i = 0; i < deckValues.length; i++)
			deckValues[i] = i + 1;
		shuffleDeck();
		// The remainder can be negative, so abs maps it to 0..12, and the result is 1..13.
		dragStartX = Math.abs(new Random().nextInt() % 13) + 1;
		for (int i = 0; i < cardCapacity; i++) {
			// Of the 17 dealt cards, only the last 5 get 0.
			if (i < cardCapacity - 5)
				cardPool[i] = new Card(deckValues[i], 2);
			else
				cardPool[i] = new Card(deckValues[i], 0);
		}
		for (int i = cardCapacity; i < totalCards; i++)
			cardPool[i] = new Card(deckValues[i], 0);
		deckValues = null;
	}

	public final void dealInitialCards() {
		for (int i = 0; i < tableau2.length; i++) {
			if (tableau2[i].count != -1)
				tableau2[i] = new Pile(13, i);
		}
		int i = 0;
		for (int i2 = 0; i2 < tableau2.length; i2++) {
			final Pile column = tableau2[i2];
			if (column.count != -1) {
				if (i2 == firstTableau) {
					// The first column is filled to its card array's length. Every other column in
					// play gets a single card.
					for (int j = 0; j < column.cards.length; j++) {
						final Card card = dealCards[i++];
						card.x = piles[0].position * columnWidth;
						card.y = baseY;
						card.inTableau = true;
						card.placed = false;
						card.column = firstTableau;
						column.add(card);
					}
					column.lastVisible = column.count - 1;
					// The window is kept on the newest cards when the column is taller than the
					// screen.
					if (column.lastVisible > maxVisibleCards)
						column.firstVisible = column.lastVisible - maxVisibleCards;
					else
						column.firstVisible = 0;
				} else {
					final Card card = dealCards[i++];
					card.x = piles[0].position * columnWidth;
					card.y = baseY;
					card.inTableau = true;
					card.placed = false;
					card.column = i2;
					column.add(card);
					column.firstVisible = 0;
					column.lastVisible = 0;
				}
			}
		}
		dealCards = null;
	}
	
	public final void prepareMoveAnimation() {
		
		for (int i = 0; i < tableau2.length; i++) {
			for (int ii = 0; ii < 13; ii++) {
				if (tableau2[i].count != -1 && ii < tableau2[i].count && !tableau2[i].cards[ii].placed) {
					final Card card = tableau2[i].cards[ii];
					card.fixedX = card.x << 8;
					card.fixedY = card.y << 8;
					card.targetX = i * columnWidth;
					// In the first column, cards above the window are not queued for animation.
					if (i == firstTableau && ii >= tableau2[firstTableau].firstVisible)
						card.targetY = baseY2 + (ii - tableau2[firstTableau].firstVisible) * cardOffset;
					else if (i == firstTableau)
						card.y = 0;
					else
						card.targetY = baseY2;
					// The deal animation takes 2 steps.
					card.stepsLeft = 2;
					card.stepX = (card.targetX - card.x << 8) / card.stepsLeft;
					card.stepY = (card.targetY - card.y << 8) / card.stepsLeft;
					card.inTableau = true;
					if (i != firstTableau || (i == firstTableau && ii >= tableau2[firstTableau].firstVisible)) {
						card.moving = true;
						animQueue[animLift++] = card;
					}
				}
				if (i == tableau2.length - 1) {
					dealPending = false;
					break;
				}
			}
		}
	}

}
