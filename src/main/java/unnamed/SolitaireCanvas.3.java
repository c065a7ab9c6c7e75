package unnamed;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class SolitaireCanvas extends FullCanvas implements Runnable {

	public static String recordStoreName = "RS_SOL_8x1";

	public int cellCount = 8;
	public int moveCount = 0;
	public int gameVariant = 2;
	public int boardTop2 = 0;
	public int width;
	public int height;
	public int focusColumn = -1;
	public int backgroundColor = 0xFFFFFF;
	public int colorSecondary = 0;
	public int cardHeight = 12;
	public int cardOffset = 8;
	public int columnCount = 10;
	public boolean animating = false;
	public int dragOffsetX = 0;
	public int dragOffsetY = 0;
	public int dealSlot = 0;
	public int[] tableauIds = { 13, 14, 15, 16, 17, 18 };
	public int stockPileIndex = 19;
	public int emptyColumnTarget = 69;
	public int lastWasteId = 22;
	public int cursorMode = 0;
	public int[] wasteIds = { 20, 21, 22 };
	public int foundationCount = 15;
	public int buttonSlot = 0;
	private int[] deckValues;
	public long lastTapTime;
	public boolean doubleTapPending;

	private Card[] cardPool;

	/**
	 * Builds the card pool from the values 1 to 52, so cardCapacity + deckSize must not exceed 52.
	 * The value array is dropped at the end.
	 */
	public final void initDeck() {
		this.deckValues = new int[52];

		for (int i = 0; i < this.deckValues.length; i++)
			this.deckValues[i] = i + 1;

		clearCardPool();

		// i walks the triangular offsets 0, 2, 5, 9, 14, 20, 27, ... (step 2, then 3, 4, ...).
		// Only the card at each of those indices gets state 0; every other card below cardCapacity
		// gets state 2.
		int i = 0;
		for (int j = 2, k = 0; k < this.cardCapacity; k++)
			if (k == i) {
				this.cardPool[k] = new Card(this.deckValues[k], 0);
				i += (j++);
			} else
				this.cardPool[k] = new Card(this.deckValues[k], 2);

		// Every card past cardCapacity, up to cardCapacity + deckSize, gets state 0.
		for (int k = this.cardCapacity; k < this.cardCapacity + this.deckSize; k++)
			this.cardPool[k] = new Card(this.deckValues[k], 0);

		this.deckValues = null;
	}

	private Card[] dealCards;
	public Pile[] piles;

	public Card selectedCard;
	public int fanSize;
	public int cardCapacity;
	public int deckSize;
	public int columnWidth;
	public int baseY;
	public int baseY2;
	public int firstColumn;
	public int cursorColumn;
	public int cursorDepth;
	public int cursorX;
	public int cursorY;
	public boolean carrying;
	public boolean dealing;
	public int maxVisibleCards;
	public int firstTableau;
	public int[] cellsUsed;
	public int anchorX;

	/**
	 * Deals a growing staircase into the used columns. A column whose size is -1 is unused and is
	 * skipped throughout. With n used columns, dealCards must hold at least 1 + 2 + ... + n cards;
	 * for 7 columns that is 28.
	 */
	public final void dealTableau() {

		// Each used column is replaced by a fresh empty pile with capacity 20.
		for (int i = 0; i < this.tableau2.length; i++)
			if (this.tableau2[i].size != -1)
				this.tableau2[i] = new Pile(20, i);

		int i = 0;

		// each used column gets one card more than the used column before it
		for (int j = 0, k = 1; j < this.tableau2.length; j++) {
			Pile pile = this.tableau2[j];

			if (pile.size != -1) {
				for (int l = 0; l < k; l++) {
					Card card = this.dealCards[i++];
					// Every dealt card starts at the stock's position, unplaced.
					// collectMovableCards then slides it into its column.
					card.x = this.piles[0].position * this.columnWidth;
					card.y = this.baseY;
					card.inTableau = true;
					card.placed = false;
					card.column = j;
					pile.add(card);
				}

				// A freshly dealt column is fully in view.
				pile.firstVisible = 0;
				pile.lastVisible = pile.size - 1;
				k++;
			}
		}

		// dealCards is released here, so it has to be filled again before the next call.
		this.dealCards = null;

	}

	public Pile[] tableau2;

	public Card[] cardBuffer;

	public Card[] animQueue;
	public int animLift;
	public int movingCount;

	/**
	 * Queues the slide of every unplaced card in the first seven rows. Rows go outer and columns
	 * inner, so cards leave row by row, left to right. animQueue needs room for every such card.
	 */
	public final void collectMovableCards() {
		for (int depth = 0; depth < 7; depth++) {
			for (int i = 0; i < this.tableau2.length; i++) {
				Pile pile = this.tableau2[i];

				if ((pile.size != -1) && (depth < pile.size)
						&& (!pile.cards[depth].placed)) {
					Card card = pile.cards[depth];
					// positions are kept in fixed point (8 fraction bits) while the card slides
					card.animX = (card.x << 8);
					card.animY = (card.y << 8);
					card.targetX = (i * this.columnWidth);
					card.targetY = (this.baseY2 + depth * this.cardOffset);
					card.steps = 2;

					// The shift binds after the subtraction, so this is ((target - x) << 8) /
					// steps. For example, x = 0 and targetX = 30 give 3840 per step, which is 15
					// pixels.
					card.stepX = ((card.targetX - card.x << 8) / card.steps);
					card.stepY = ((card.targetY - card.y << 8) / card.steps);
					card.moving = true;
					this.animQueue[(this.movingCount++)] = card;
				}

				// dealing is cleared once the last column of the last row has been visited,
				// whether or not anything was queued.
				if ((i == this.tableau2.length - 1) && (depth == 6))
					this.dealing = false;

			}

		}
	}

	/**
	 * Walks columnCount columns of tableau2, so tableau2 needs at least that many entries.
	 */
	public final void paintTableau(Graphics g) {
		Pile pile;
		for (int colIndex = 0; colIndex < this.columnCount; colIndex++)
			if ((pile = this.tableau2[colIndex]).size != -1) {
				// While anything moves, the card below the top is painted when the column fully
				// fits and its bottom card isn't moving; otherwise an empty slot is painted.
				if ((this.animLift != 0) || (this.movingCount != 0)) {
					if ((pile.size > 1)
							&& (pile.firstVisible + pile.lastVisible == pile.size - 1)
							&& (pile.cards[0].moving == false)) {
						pile.cards[(pile.size - 2)].draw(g, true);
					}

					else {
						drawEmptySlot(g, colIndex * this.columnWidth,
								this.baseY2);
					}
				}

				if ((pile.size != 0) && (pile.cards[0].placed)) {
					// An ace (rank 1) on top goes to its foundation automatically, but only when
					// nothing is animating, so one move finishes before the next starts.
					if ((this.animLift == 0) && (this.movingCount == 0)
							&& (pile.top().rank == 1) && (pile.top().isFaceUp())) {
						placeCard(pile.top(), true);

						if (pile.lastVisible < pile.size - 1) {
							turnOverPile(colIndex);
						}
						// The view loses one card. If the column was scrolled, it scrolls back by
						// one; otherwise a cursor on this column moves up one.
						if (pile.lastVisible > 0) {
							pile.lastVisible--;
						}
						if (pile.firstVisible > 0) {
							pile.firstVisible--;
							fitPile(pile);
						} else if ((colIndex == this.cursorColumn)
								&& (pile.firstVisible == 0))
							this.cursorDepth -= 1;

						if (colIndex == this.cursorColumn) {
							this.cursorY = (this.baseY2 + (pile.size == 0 ? this.cardOffset
									: (this.cursorDepth + 1) * this.cardOffset));
							beginMove(this.cursorX, this.cursorY);
						}
					} else {
						// liftCard is only called for a face-down top card, and only when nothing
						// is moving.
						if ((this.movingCount == 0) && (this.animLift == 0)
								&& (pile.size > 0) && (!pile.top().isFaceUp())) {
							liftCard(pile.top());
						}
						pile.draw(g);
					}
				} else {
					// An empty column, or one whose bottom card is still in flight from the deal,
					// shows an empty slot.
					drawEmptySlot(g, colIndex * this.columnWidth, this.baseY2);
				}
				// Arrow 1 marks cards hidden above the view, and arrow 0 marks cards hidden below
				// it.
				if (pile.firstVisible > 0) {
					drawScrollArrow(g, colIndex * this.columnWidth,
							this.baseY2, 1);
				}
				if (pile.lastVisible < pile.size - 1)
					drawScrollArrow(g, colIndex * this.columnWidth,
							this.baseY2, 0);
			}
	}

	/**
	 * Draws the waste pile, piles[1].
	 */
	public final void paintWaste(Graphics g) {
		Pile pile = this.piles[1];
		// Fills cardBuffer with the last cardBuffer.length waste cards, leaving out any still
		// moving. Shorter piles are padded with null in front: with size 2 and length 3 the buffer
		// holds [null, cards[0], cards[1]]. fanSize must not exceed cardBuffer.length.
		for (int i = 0; i < this.fanSize; i++) {
			this.cardBuffer[i] = ((pile.size - this.cardBuffer.length + i - this.movingCount >= 0) ? pile.cards[(pile.size
					- this.cardBuffer.length + i - this.movingCount)]
					: null);
		}

		if ((pile.size != 0) && (this.animLift == 0) && (this.movingCount == 0)
				&& (this.fanSize > 0) && (pile.top().rank == 1)) {
			placeCard(pile.top(), true);
			revealTopCard();

			if ((this.carrying == false)
					&& (this.cursorColumn == pile.position)) {
				if (pile.size == 0)
					this.cursorColumn = this.piles[0].position;
				// The cursor follows the waste fan. An empty waste sends it to the stock at +6.
				// Fewer than 3 cards place it at size * 5 + 2, for example +12 for two cards.
				// Three or more cards place it at +21.
				this.cursorX = (pile.size == 0 ? this.cursorColumn
						* this.columnWidth + 6 : pile.size < 3 ? this.cursorColumn
						* this.columnWidth + pile.size * 5 + 2 : this.cursorColumn
						* this.columnWidth + 15 + 6);
				beginMove(this.cursorX, this.cursorY);
			}
		} else {
			if (pile.size == 0) {
				drawEmptySlot(g, pile.position * this.columnWidth, this.baseY);
			} else {
				// Only the top card is drawn with true.
				for (int i = 0; i < this.cardBuffer.length; i++) {
					Card card = this.cardBuffer[i];
					if ((card != null) && (card.isFaceUp()))
						card.draw(g, card == pile.top());
				}
			}
		}
	}

	public final void handleKey(int keyCode) {

		switch (keyCode) {
		case Canvas.UP:
			moveCursorUp();
			break;
		case Canvas.LEFT:
			moveCursor(0);
			break;
		case Canvas.RIGHT:
			moveCursor(1);
			break;
		case Canvas.DOWN:
			moveCursorDown();
			break;
		default:
			break;
		}

		// Runs for every key, including unhandled ones, so the cursor animation is always
		// refreshed.
		beginMove(this.cursorX, this.cursorY);
	}

	/**
	 * carrying means the cursor is in the tableau row. cursorDepth is -1 while it is in the top
	 * row.
	 */
	public final void moveCursor(int right) {
		if (this.carrying) {
			// Adding columnCount - 1 steps left without a negative remainder. At least one column
			// must be in use, or the loop never ends.
			int direction = right == 0 ? this.columnCount - 1 : 1;
			do
				this.cursorColumn = ((this.cursorColumn + direction) % this.columnCount);
			while (this.tableau2[this.cursorColumn].size == -1);

			Pile pile = this.tableau2[this.cursorColumn];
			// Scrolls the column to show its bottom card, with maxVisibleCards + 1 cards in view.
			// For example, size 12 and maxVisibleCards 8 give lastVisible 11 and firstVisible 3.
			if (pile.lastVisible < pile.size - 1) {
				pile.lastVisible = (pile.size - 1);
				pile.firstVisible = (pile.lastVisible > this.maxVisibleCards ? pile.lastVisible
						- this.maxVisibleCards : 0);
				fitPile(pile);
			}
			this.cursorDepth = (pile.lastVisible - pile.firstVisible);
			this.cursorX = (this.cursorColumn * this.columnWidth + 6);
			this.cursorY = (this.baseY2 + (pile.size == 0 ? this.cardOffset
					: (this.cursorDepth + 1) * this.cardOffset));

		} else {
			Pile pile = this.piles[1];

			if (right == 0) {
				// The loop doesn't stop after a move. The next pass matches the new column and
				// steps again, so empty top-row piles are skipped. The stock always stops the
				// scan, and so does a non-empty waste or any non-empty pile from index 2 on.
				for (int i = this.cellsUsed.length - 1; i >= 0; i--) {
					if (this.cursorColumn == this.cellsUsed[((i + 1)
							% this.piles.length)]) {
						this.cursorColumn = this.cellsUsed[i];
						if (((this.cursorColumn == pile.position) && (pile.size != 0))
								|| (this.cursorColumn == this.piles[0].position)) {
							break;
						}
						if ((i >= 2) && (this.piles[i].size != 0))
							break;
					}
				}
			} else {
				for (int i = 0; i < this.cellsUsed.length; i++)
					if (this.cursorColumn == this.cellsUsed[i]) {
						this.cursorColumn = this.cellsUsed[((i + 1)
								% this.piles.length)];
						if (((this.cursorColumn == pile.position) && (pile.size != 0))
								|| (this.cursorColumn == this.piles[0].position)) {
							break;
						}
						if (((i + 1) % 6 >= 2) && (this.piles[((i + 1) % 6)].size != 0))
							break;
					}
			}
			// Same waste offsets as in paintWaste.
			this.cursorX = (this.cursorColumn == pile.position ? pile.size >= 3 ? this.cursorColumn
					* this.columnWidth + 15 + 6
					: this.cursorColumn * this.columnWidth + pile.size * 5 + 2
					: this.cursorColumn * this.columnWidth + 6);

			this.cursorY = (this.baseY + this.cardOffset);
			this.cursorDepth = -1;
		}
	}

	/**
	 * Moves up a card inside the tableau, scrolls the column, or leaves the tableau for the top
	 * row. From the top row it enters the tableau at the column's bottom card.
	 */
	public final void moveCursorUp() {
		Pile pile2 = this.piles[1];
		if (this.carrying) {
			Pile pile1 = this.tableau2[this.cursorColumn];
			if ((this.cursorDepth > 0)
					&& (pile1.cards[(this.cursorDepth + pile1.firstVisible - 1)].isFaceUp())) {
				// A card that isn't last shows only a strip, so the cursor sits half an offset
				// into it.
				this.cursorY = (this.baseY2 + --this.cursorDepth
						* this.cardOffset + this.cardOffset / 2);
			} else {
				if (pile1.firstVisible > 0) {
					pile1.firstVisible -= 1;
					pile1.lastVisible -= 1;

					// A face-down card scrolled into view moves the depth down by one.
					if (!pile1.cards[pile1.firstVisible].isFaceUp())
						this.cursorDepth += 1;

					this.cursorY = (this.baseY2 + this.cursorDepth
							* this.cardOffset + (this.cursorDepth == pile1.lastVisible
							- pile1.firstVisible ? this.cardOffset : this.cardOffset / 2));

					fitPile(pile1);
				} else {
					// leave the tableau for the top row
					if (this.cursorColumn == this.piles[0].position)
						this.cursorX = (this.cursorColumn * this.columnWidth + 6);
					else if (((this.cursorColumn == this.firstTableau + 2)
							|| (this.cursorColumn == pile2.position)) && (pile2.size != 0)) {
						this.cursorColumn = pile2.position;
						this.cursorX = (pile2.size >= 3 ? this.cursorColumn
								* this.columnWidth + 15 + 6
								: this.cursorColumn * this.columnWidth
										+ pile2.size * 5 + 2);
					} else if (this.cursorColumn >= this.firstTableau + 3) {
						// Steps left with wrap over 8 top slots ((c + 7) % 8). It stops on a
						// non-empty pile at index c - firstTableau - 1, on the stock, or on a
						// non-empty waste.
						while ((this.cursorColumn < this.firstTableau + 3 || this.piles[(this.cursorColumn
								- this.firstTableau - 1)].size == 0)
								&& (this.cursorColumn != this.piles[0].position)
								&& ((this.cursorColumn != pile2.position) || (pile2.size == 0)))
							this.cursorColumn = ((this.cursorColumn + 7) % 8);

						if (this.cursorColumn == pile2.position)
							this.cursorX = (pile2.size >= 3 ? this.cursorColumn
									* this.columnWidth + 15 + 6
									: this.cursorColumn * this.columnWidth
											+ pile2.size * 5 + 2);
						else {
							this.cursorX = (this.cursorColumn * this.columnWidth + 6);
						}
					} else {
						this.cursorColumn = this.piles[0].position;
						this.cursorX = (this.cursorColumn * this.columnWidth + 6);
					}
					this.cursorY = (this.baseY + this.cardOffset);
					this.carrying = false;
					this.cursorDepth = -1;
				}
			}
		} else {
			// The waste's column enters the tableau at column firstTableau + 1.
			if (this.cursorColumn == pile2.position) {
				this.cursorColumn = (this.firstTableau + 1);
				this.cursorX = (this.cursorColumn * this.columnWidth + 6);
			}
			Pile pile1;
			if ((pile1 = this.tableau2[this.cursorColumn]).lastVisible < pile1.size - 1) {
				pile1.lastVisible = (pile1.size - 1);
				pile1.firstVisible = (pile1.lastVisible > this.maxVisibleCards ? pile1.lastVisible
						- this.maxVisibleCards : 0);
				fitPile(pile1);
			}
			this.cursorDepth = (pile1.lastVisible - pile1.firstVisible);
			this.cursorX = (this.cursorColumn * this.columnWidth + 6);
			this.cursorY = (this.baseY2 + (pile1.size == 0 ? this.cardOffset
					: (this.cursorDepth + 1) * this.cardOffset));
			this.carrying = true;
		}
	}

	/**
	 * Down from the bottom card wraps to the top row. At depth maxVisibleCards with cards hidden
	 * below, the column scrolls instead of moving the cursor.
	 */
	public final void moveCursorDown() {
		Pile pile1 = this.tableau2[this.cursorColumn];
		Pile pile2 = this.piles[1];
		if (this.carrying) {
			if ((this.cursorDepth + pile1.firstVisible >= pile1.size - 1)
					|| (this.cursorDepth + pile1.firstVisible < 0)) {
				// leave the tableau for the top row
				if (this.cursorColumn == this.piles[0].position)
					this.cursorX = (this.cursorColumn * this.columnWidth + 6);
				else if (((this.cursorColumn == this.firstTableau + 2)
						|| (this.cursorColumn == pile2.position)) && (pile2.size != 0)) {
					this.cursorColumn = pile2.position;

					this.cursorX = (pile2.size < 3 ? this.cursorColumn
							* this.columnWidth + pile2.size * 5 + 2
							: this.cursorColumn * this.columnWidth + 15 + 6);
				} else if (this.cursorColumn >= this.firstTableau + 3) {
					while ((this.cursorColumn < this.firstTableau + 3 || this.piles[(this.cursorColumn
							- this.firstTableau - 1)].size == 0)
							&& (this.cursorColumn != this.piles[0].position)
							&& ((this.cursorColumn != pile2.position) || (pile2.size == 0)))
						this.cursorColumn = ((this.cursorColumn + 7) % 8);

					if (this.cursorColumn == pile2.position)
						this.cursorX = (pile2.size < 3 ? this.cursorColumn
								* this.columnWidth + pile2.size * 5 + 2
								: this.cursorColumn * this.columnWidth + 15 + 6);
					else {
						this.cursorX = (this.cursorColumn * this.columnWidth + 6);
					}
				} else {
					this.cursorColumn = this.piles[0].position;
					this.cursorX = (this.cursorColumn * this.columnWidth + 6);
				}
				this.cursorY = (this.baseY + this.cardOffset);
				this.carrying = false;
				this.cursorDepth = -1;
			} else if (this.cursorDepth == this.maxVisibleCards
					&& this.cursorDepth + pile1.firstVisible != pile1.size - 1) {
				// The window slides by one and the cursor keeps its depth.
				pile1.firstVisible += 1;
				pile1.lastVisible += 1;
				fitPile(pile1);
			} else {
				this.cursorDepth += 1;

				this.cursorY = (this.baseY2 + this.cursorDepth * this.cardOffset + (this.cursorDepth == pile1.lastVisible
						- pile1.firstVisible ? this.cardOffset : this.cardOffset / 2));
			}
		} else {
			if (this.cursorColumn == pile2.position) {
				this.cursorColumn = (this.firstTableau + 1);
			}
			Pile pile3;
			if ((pile3 = this.tableau2[this.cursorColumn]).lastVisible < pile3.size - 1) {
				pile3.lastVisible = (pile3.size - 1);
				pile3.firstVisible = (pile3.lastVisible > this.maxVisibleCards ? pile3.lastVisible
						- this.maxVisibleCards : 0);
				fitPile(pile3);
			}
			this.cursorDepth = (pile3.lastVisible - pile3.firstVisible);
			this.cursorX = (this.cursorColumn * this.columnWidth + 6);
			this.cursorY = (this.baseY2 + (pile3.size == 0 ? this.cardOffset
					: (this.cursorDepth + 1) * this.cardOffset));
			this.carrying = true;
		}
	}

	/**
	 * Handles the select key. The first press selects, a press on the selection deselects, and a
	 * press elsewhere tries to move the selection there.
	 */
	public final void handleFire() {

		// a second press within 300 ms counts as a double tap
		if (System.currentTimeMillis() - this.lastTapTime < 300L)
			this.doubleTapPending = true;
		// Updated on every press, so a third quick press counts as another double tap.
		this.lastTapTime = System.currentTimeMillis();
		Pile pile1 = this.tableau2[this.cursorColumn];
		Pile pile2 = this.piles[1];
		if (this.carrying) {
			// A double tap tries to send the top card to the foundation of its suit,
			// piles[firstColumn + suit]. That foundation must already hold a card, since aces go
			// there automatically. It then returns without touching the selection.
			if (this.doubleTapPending) {
				if ((this.animLift == 0) && (this.selectedCard == pile1.top())
						&& (pile1.size > 0)
						&& (this.piles[(this.firstColumn + pile1.top().suit)].size > 0)
						&& (canStack(
								pile1.top(),
								this.piles[(this.firstColumn + pile1.top().suit)]
										.top(), false))) {
					placeCard(pile1.top(), true);

					if (pile1.lastVisible > 0) {
						pile1.lastVisible -= 1;
					}
					if (pile1.firstVisible > 0) {
						pile1.firstVisible -= 1;
						fitPile(pile1);
					} else if (pile1.firstVisible == 0) {
						this.cursorDepth -= 1;
					}
					this.cursorY = (this.baseY2 + (pile1.size == 0 ? this.cardOffset
							: (this.cursorDepth + 1) * this.cardOffset));
					beginMove(this.cursorX, this.cursorY);
				}
				this.doubleTapPending = false;
				return;
			}

			// Deselects the run from the top down, stopping at the first unselected card.
			if ((pile1.size > 0) && (pile1.top().selected)) {
				for (int i = pile1.size - 1; (i >= 0) && (pile1.cards[i].selected); i--)
					pile1.cards[i].selected = false;

				this.selectedCard = null;
			} else if (this.selectedCard == null) {
				if (pile1.size > 0) {
					selectRun();
				}
			} else if (this.selectedCard.inTableau) {
				// Only a king (rank 13) may go to an empty column.
				if (((pile1.size > 0) && (canStack(this.selectedCard,
						pile1.top(), true)))
						|| ((pile1.size == 0) && (this.selectedCard.rank == 13))) {
					placeSelectedRun();
					this.cursorDepth = (pile1.lastVisible - pile1.firstVisible);
					beginMove(this.anchorX, this.baseY2
							+ (this.cursorDepth + 1) * this.cardOffset);
				} else {
					pile1 = this.tableau2[this.selectedCard.column];
					for (int i = pile1.size - 1; i >= 0; i--)
						if (pile1.cards[i].selected)
							pile1.cards[i].selected = false;

					this.selectedCard = null;
				}
			} else if ((pile2.size > 0) && (pile2.top().selected)) {
				if (pile1.size > 0) {
					if (canStack(pile2.top(), pile1.top(), true)) {
						moveCardToPile(pile2.top());
						revealTopCard();
						fitPile(pile1);
						this.cursorDepth = (pile1.lastVisible - pile1.firstVisible);
						beginMove(this.cursorColumn * this.columnWidth + 6,
								this.baseY2 + (this.cursorDepth + 1)
										* this.cardOffset);
					} else {
						pile2.top().selected = false;
						this.selectedCard = null;
					}
				} else if (pile2.top().rank == 13) {
					moveCardToPile(pile2.top());
					revealTopCard();
					fitPile(pile1);
					this.cursorDepth = (pile1.lastVisible - pile1.firstVisible);
					beginMove(this.cursorColumn * this.columnWidth + 6,
							this.baseY2 + (this.cursorDepth + 1)
									* this.cardOffset);
				} else {
					pile2.top().selected = false;
					this.selectedCard = null;
				}
			} else if (((pile1.size > 0) && (canStack(
					this.piles[(this.firstColumn + this.selectedCard.column
							- this.piles[this.firstColumn].position)].top(),
					pile1.top(), true)))
					|| ((pile1.size == 0) && (this.selectedCard.rank == 13))) {
				// firstColumn + column - piles[firstColumn].position turns a screen column into a
				// piles index. For example, position 4 and column 6 give firstColumn + 2.
				moveCardToPile(this.piles[(this.firstColumn
						+ this.selectedCard.column - this.piles[this.firstColumn].position)]
						.top());

				fitPile(pile1);
				this.cursorDepth = (pile1.lastVisible - pile1.firstVisible);
				beginMove(this.cursorColumn * this.columnWidth + 6,
						this.baseY2 + (this.cursorDepth + 1) * this.cardOffset);
			} else {
				this.piles[(this.firstColumn + this.selectedCard.column - this.piles[this.firstColumn].position)]
						.top().selected = false;

				this.selectedCard = null;
			}

		} else if (this.cursorColumn == this.piles[1].position) {
			if (this.doubleTapPending) {
				if ((this.animLift == 0)
						&& (pile2.size != 0)
						&& (this.piles[(this.firstColumn + pile2.top().suit)].size > 0)
						&& (canStack(
								pile2.top(),
								this.piles[(this.firstColumn + pile2.top().suit)]
										.top(), false))) {
					placeCard(pile2.top(), true);
					revealTopCard();
					this.cursorDepth -= 1;
				}
				this.doubleTapPending = false;

				// Re-aims the cursor at the waste's new size. An emptied waste sends it to the
				// stock.
				if (pile2.size == 0) {
					this.cursorX = (this.piles[0].position * this.columnWidth + 6);
					beginMove(this.cursorX, this.cursorY);
					this.cursorColumn = this.piles[0].position;
				} else if (pile2.size < 3) {
					this.cursorX = (this.cursorColumn * this.columnWidth
							+ pile2.size * 5 + 2);
					beginMove(this.cursorX, this.cursorY);
				} else {
					this.cursorX = (this.cursorColumn * this.columnWidth + 15 + 6);
					beginMove(this.cursorX, this.cursorY);
				}
			} else if (pile2.top().selected) {
				pile2.top().selected = false;
				this.selectedCard = null;
			} else if (this.selectedCard != null) {
				if (this.selectedCard.inTableau) {
					pile1 = this.tableau2[this.selectedCard.column];
					for (int i = pile1.size - 1; i >= 0; i--) {
						if (pile1.cards[i].selected) {
							pile1.cards[i].selected = false;
						}
					}
					this.selectedCard = null;
				} else {
					this.piles[(this.firstColumn + this.selectedCard.column - this.piles[this.firstColumn].position)]
							.top().selected = false;

					this.selectedCard = null;
				}
			} else {
				pile2.top().selected = true;
				this.selectedCard = pile2.top();
			}
		} else if ((this.piles[(this.firstColumn + this.cursorColumn - this.piles[this.firstColumn].position)].size > 0)
				&& (this.piles[(this.firstColumn + this.cursorColumn - this.piles[this.firstColumn].position)]
						.top().selected)) {
			this.piles[(this.firstColumn + this.cursorColumn - this.piles[this.firstColumn].position)]
					.top().selected = false;

			this.selectedCard = null;
		} else if (this.selectedCard != null) {
			if (this.selectedCard.inTableau) {
				pile1 = this.tableau2[this.selectedCard.column];

				// The target is the top-row pile under the cursor, piles[cursorColumn -
				// firstTableau - 1]. It must already hold a card.
				if ((this.animLift == 0)
						&& (this.piles[(this.cursorColumn - this.firstTableau - 1)].size > 0)
						&& (canStack(
								this.tableau2[this.selectedCard.column].top(),
								this.piles[(this.cursorColumn
										- this.firstTableau - 1)].top(), false))) {
					placeCard(pile1.top(), true);

					if (pile1.lastVisible > 0) {
						pile1.lastVisible -= 1;
					}
					if (pile1.firstVisible > 0) {
						pile1.firstVisible -= 1;
						fitPile(pile1);
					}

					this.cursorDepth -= 1;
				} else {
					for (int i = pile1.size - 1; i >= 0; i--)
						if (pile1.cards[i].selected)
							pile1.cards[i].selected = false;

					this.selectedCard = null;
				}
			} else if (this.selectedCard.column == pile2.position) {
				if ((this.animLift == 0)
						&& (this.piles[(this.cursorColumn - this.firstTableau - 1)].size > 0)
						&& (canStack(
								this.piles[1].top(),
								this.piles[(this.cursorColumn
										- this.firstTableau - 1)].top(), false))) {
					placeCard(pile2.top(), true);
					revealTopCard();
				} else {
					pile2.top().selected = false;
					this.selectedCard = null;
				}
			} else {
				this.piles[(this.firstColumn + this.selectedCard.column - this.piles[this.firstColumn].position)]
						.top().selected = false;

				this.selectedCard = null;
			}
		} else {
			// An empty top-row pile can't be selected.
			if (this.piles[(this.firstColumn + this.cursorColumn - this.piles[this.firstColumn].position)].size <= 0)
				return;
			this.piles[(this.firstColumn + this.cursorColumn
					- this.piles[this.firstColumn].position)].top().selected = true;
			this.selectedCard = this.piles[(this.firstColumn + this.cursorColumn - this.piles[this.firstColumn].position)]
					.top();
		}
	}

}
