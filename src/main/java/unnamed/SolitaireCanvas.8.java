package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import temp.EXLSolitaire8x1;
import temp.ImageFont;

// Solitaire game canvas: card dealing, cursor movement, the card animation queues, the background
// music and the menu and table drawing.
public abstract class SolitaireCanvas extends FullCanvas implements Runnable {
	public EXLSolitaire8x1				game;
	public static String				recordStoreName	= "RS_SOL_8x1";
	public InputStream					inStream;
	public int							screenId		= 0;

	public int							cellCount		= 8;
	public int							moveCount		= 0;
	public int							cardOverlap		= 2;

	public int							topMargin		= 0;

	public int							anchorX;
	public int							anchorY;
	public int							boardRight;
	public int							boardBottom2;

	public int							dragX2;
	public int							dragY2;
	public int							animSpeed;

	public int							focusColumn		= -1;
	public int							colorShadow		= 0xFFFFFF;
	public int							lineColor		= 0;
	public int							cardSpacing		= ImageFont.height + 2;
	public int							cardFont		= ImageFont.charWidth;
	public int							rowSpacing		= 10;
	public int							cardHeight2		= 12;
	public int							cardInsetY		= 9;
	public int							cardOffset		= 8;
	public int							columnCount		= 10;
	public int							margin			= 5;

	public boolean						animating		= false;
	public int							dealCount		= 0;
	public int[]						wasteIds		= { 0x14, 0x15, 0x16 };

	public Image[]						images;

	public int							cellHeightPx;
	public int							borderWidth;
	public int							bandW;
	public int							cardGapY;
	public int							cadreW;
	public int							cadreH;
	public int							countWidth;
	public int							countHeight;
	public boolean						clockStopped;
	public String						statusText;
	public boolean						finished;
	public int							deckX;
	public int							deckY;

	public int							fadeFloor;
	public int							screenWidth;
	public int							screenHeight;
	private int							bufferLength;

	public int							columnGap;
	public int							moveDirection;
	public Card[][]						tableau;
	private Card[]						cardPool;
	public Pile[]						piles;
	public Card							selectedCard;

	public Pile[][]						columns;
	public int[]						cellsUsed;
	public int							deckSize;
	public int							fanSize;
	public int							totalCards;
	public int							cardCapacity;
	public int							columnWidth;
	public int							baseY;
	public int							baseY2;
	public int							firstColumn;
	public int							cursorColumn;
	public int							cursorDepth;
	public int							cursorX;
	public int							cursorY;
	public boolean						carrying;
	public boolean						dealPending;
	public int							moveSteps;
	public int							moveDistance;
	public int							canvasHeight;
	public int							maxVisibleCards;
	public Card[]						movingCards;
	public Card[]						animQueue;
	public int							movingCount;
	public int							animLift;
	public int							maxMoveDistance;
	public int							cursorHomeX;
	public int							cursorHomeY;
	public boolean						busy;
	public int							moveTotal;
	public Player						music;

	public final void moveCursorDepth(int direction) {
		int step = (direction == 0 ? 3 : 1);
		// Adding 3 modulo 4 moves up one level and adding 1 moves down one, so depth stays in 0..3
		// and wraps at both ends.
		this.cursorDepth = (this.cursorDepth + step) % 4;
		this.cursorY = this.baseY2 + this.cursorDepth * (this.borderWidth + 2 * this.columnGap) + this.cardOffset;
		// A pile holding fewer than two cards puts the cursor an extra columnGap lower.
		if ((this.columns[this.cursorColumn][this.cursorDepth]).count < 2) {
			this.cursorY += this.columnGap;
		}
	}

	public final void animateToPile(Card card, int depth) {
		Pile[] column;
		int index;
		// A depth of -1 takes the card from the cursor's pile. Any other depth takes it from that
		// index in the selected card's column.
		if (depth == -1) {
			column = this.columns[this.cursorColumn];
			index = this.cursorDepth;
		} else {
			column = this.columns[this.selectedCard.column];
			index = depth;
		}
		column[index].pop();
		this.piles[0].add(card);
		card.fixedX = card.x << 8;
		card.fixedY = card.y << 8;
		card.targetX = this.piles[0].column * this.columnWidth;
		card.targetY = this.baseY2;
		this.moveSteps = 6;
		// Positions are fixed point with 8 fraction bits. Minus binds tighter than the shift, so
		// this is (target - x) * 256 / steps, and the division truncates. Example: 50 px over 6
		// steps gives 12800 / 6 = 2133 per step.
		card.stepX = (card.targetX - card.x << 8) / this.moveSteps;
		card.stepY = (card.targetY - card.y << 8) / this.moveSteps;
		card.steps = this.moveSteps;
		card.column = this.piles[0].column;
		card.state = 1;
		card.onTableau = false;
		card.selected = false;
		card.moving = true;
		// animQueue holds 52 entries, so animLift must stay below 52 or this store throws.
		this.animQueue[this.animLift++] = card;
		this.moveTotal++;
	}

	public final void initGame() {
		this.baseY2 = 25;
		this.baseY = 2 * (this.baseY2 + this.borderWidth);
		this.movingCards = new Card[52];
		this.animQueue = new Card[52];
		this.maxVisibleCards = (this.canvasHeight - this.baseY2) / this.cardOffset;
		this.moveDirection = 0;
		this.deckSize = 23;
		this.fanSize = 1;
		this.totalCards = 52;
		this.cardCapacity = 28;
		this.cardPool = new Card[this.totalCards];
		this.cellsUsed = new int[2];
		this.cellsUsed[0] = 2;
		this.cellsUsed[1] = 7;
		this.piles = new Pile[2];
		this.piles[0] = new Pile(this.deckSize, this.cellsUsed[0]);
		this.firstColumn = 1;
		this.piles[1] = new Pile(52, this.cellsUsed[1]);
		this.tableau = new Card[4][10];
		this.resetTableau();
		// Order matters: dealTableau2 reads cardPool and dealStock sets it to null, so the tableau
		// has to be dealt first.
		this.dealTableau2();
		this.dealStock();
		this.cursorColumn = (int) 5;
		this.cursorDepth = 0;
		this.cursorHomeX = this.cursorX = this.cursorColumn * this.columnWidth + 6;
		this.cursorHomeY = this.cursorY = this.baseY2 + 3 * this.borderWidth / 2 + this.cardOffset;
		this.placeCard(this.piles[0].top(), false);
	}

	/**
	 * Fills 28 of the 40 slots: 3 stay empty in column 9, 6 in columns 2, 5, 8 and 3 in columns 1,
	 * 4, 7. That count must equal cardCapacity, because dealStock starts reading the pool at that
	 * index.
	 */
	public final void dealTableau2() {
		int next = 0;

		for (int row = 0; row < this.tableau.length; ++row) {
			for (int col = 0; col < this.tableau[row].length; ++col) {
				// Positions that stay empty in the lower rows of the layout
				if ((row > 0 && col == 9)
						|| (row > 1 && (col == 2 || col == 5 || col == 8)) || (row > 2 && (col == 1 || col == 4 || col == 7))) {
					this.tableau[row][col] = null;
				} else {
					(this.cardPool[next]).state = (row == 0 ? 1 : 2);
					(this.cardPool[next]).x = this.piles[0].column * this.columnWidth + (this.deckSize - 1) * 2;
					(this.cardPool[next]).y = this.baseY;
					(this.cardPool[next]).column = col;
					(this.cardPool[next]).onTableau = true;
					(this.cardPool[next]).settled = false;
					this.tableau[row][col] = this.cardPool[next++];
				}
			}
		}
	}

	public final void dealStock() {
		// Pool entries 28 through 50 go to the stock, each 2 px to the right of the one before it.
		for (int index = this.cardCapacity; index < this.cardCapacity + this.deckSize; ++index) {
			(this.cardPool[index]).onTableau = false;
			(this.cardPool[index]).settled = false;
			(this.cardPool[index]).x = this.piles[0].column * this.columnWidth + (index - this.cardCapacity) * 2;
			(this.cardPool[index]).y = this.baseY;
			(this.cardPool[index]).column = this.piles[0].column;
			this.piles[0].add(this.cardPool[index]);
		}
		this.cardPool = null;
	}

	public final void collectCards() {
		for (int row = this.tableau.length - 1; row >= 0; --row) {
			int col;
			for (col = this.tableau[row].length - 1; col >= 0; --col) {
				Card card;
				if ((card = this.tableau[row][col]) != null && !card.settled) {
					card.fixedX = card.x << 8;
					card.fixedY = card.y << 8;
					// Each deeper row is drawn half a cellHeightPx to the right and half a
					// borderWidth higher. Example: row 3 lands at baseY2, and row 0 lands 1.5
					// borderWidth lower.
					card.targetX = col * this.columnWidth + row * this.cellHeightPx / 2;
					card.targetY = this.baseY2 + (3 - row) * this.borderWidth / 2;
					card.steps = 2;
					card.stepX = (card.targetX - card.x << 8) / card.steps;
					card.stepY = (card.targetY - card.y << 8) / card.steps;
					card.moving = true;
					this.animQueue[this.animLift++] = card;
				}

				// Cleared when the scan reaches row 0, column 0, which is visited last whether or
				// not a card is there.
				if (row == 0 && col == 0) {
					this.dealPending = false;
				}
			}
		}
	}

	public final void drawTableau(Graphics graphics) {
		// Rows are drawn from the bottom up, so row 0 is painted last and ends up on top.
		for (int row = this.tableau.length - 1; row >= 0; --row) {
			for (int col = this.tableau[row].length - 1; col >= 0; --col) {
				Card card;
				if ((card = this.tableau[row][col]) != null) {
					// Face-down cards show the deck back. Hidden cards also do, except the one at
					// movingCards[0].
					if ((card.state != -1 && !card.isFaceUp())
							|| (card.hidden && this.movingCards[0] != card)) {
						this.drawDeckSlot(graphics, card.x, card.y);
					} else if (card.isFaceUp()) {
						card.draw(graphics, true);
					}
				}
			}
		}
	}

	public final void drawStock(Graphics graphics) {
		if (this.deckSize != 0) {
			for (int i = 0; i < deckSize; ++i) {
				this.drawCardAt(graphics, this.deckSize, this.piles[0].cards[i].x, this.baseY, false);
			}
		} else {
			this.drawEmptySlot(graphics, this.piles[0].column * this.columnWidth, this.baseY);
		}
	}

	/** Return true when the two cards' ranks are one apart, wrapping between King and Ace. */
	public static boolean isAdjacentRank(Card first, Card second) {
		// Ranks are taken as 1..13. The first test is the rank after second and the second test is
		// the rank before it. Example: second = 13 gives 1 and 12; second = 1 gives 2 and 13.
		return first.rank == second.rank % 13 + 1 || first.rank == (second.rank + 11) % 13 + 1;
	}

	public final void moveCursorDirection(int key) {

		if (key == 2) {
			if (this.carrying) {
				int column = this.cursorColumn;
				boolean found = false;


				// Scans rows 0..span-1 of each column further left, growing span up to 4. The loop
				// ends only when it finds a face-up card, so one must exist somewhere in reach.
				for (int span = this.cursorDepth + 1; !found; span = (span < 4 ? span + 1 : span)) {
					column = (column + columnCount - 1) % columnCount;
					int row = 0;

					for (int i = 0; i < span; ++i) {
						if (this.tableau[row][column] != null
								&& this.tableau[row][column].isFaceUp()) {
							this.cursorColumn = column;
							this.cursorDepth = row;
							found = true;
							break;
						}

						++row;
					}
				}

				this.cursorX = this.tableau[this.cursorDepth][this.cursorColumn].x + 6;
				this.cursorY = this.tableau[this.cursorDepth][this.cursorColumn].y + this.cardOffset;
			}
		} else if (key == 5) {
			if (this.carrying) {
				int column = this.cursorColumn;
				boolean found = false;


				// The rightward search walks a diagonal. It starts at the next column in row 0,
				// then moves one row down and one column back at each step.
				for (int span = 1; !found; span = (span < 4 ? span + 1 : span)) {
					column = (column + 1) % columnCount;
					int col = column;
					int row = 0;

					for (int i = 0; i < span; ++i) {
						if (this.tableau[row][col] != null
								&& this.tableau[row][col].isFaceUp()) {
							this.cursorColumn = col;
							this.cursorDepth = row;
							found = true;
							break;
						}

						col = (col + columnCount - 1) % columnCount;
						++row;
					}
				}

				this.cursorX = this.tableau[this.cursorDepth][this.cursorColumn].x + 6;
				this.cursorY = this.tableau[this.cursorDepth][this.cursorColumn].y + this.cardOffset;
			}
		} else if (key == 1 || key == 6) {
			if (this.carrying && this.piles[0].count != 0) {
				// bufferLength holds the tableau column to return to when the cursor leaves the
				// stock.
				this.bufferLength = this.cursorColumn;
				this.cursorColumn = this.piles[0].column;
				this.cursorX = this.piles[0].top().x + 6;
				this.cursorY = this.baseY + this.cardOffset;
				this.carrying = false;
			} else if (!this.carrying && this.moveDirection < 3) {
				this.cursorColumn = this.bufferLength;
				this.cursorX = this.tableau[this.cursorDepth][this.cursorColumn].x + 6;
				this.cursorY = this.tableau[this.cursorDepth][this.cursorColumn].y + this.cardOffset;
				this.carrying = true;
			}
		}

		// beginMove runs for every key, including keys that did not move the cursor.
		this.beginMove(this.cursorX, this.cursorY);
	}

	public final void moveCardHome(Card card) {
		this.piles[this.firstColumn].add(card);
		// A stock card leaves piles[0] and lowers deckSize. A tableau card is cleared at the
		// cursor's slot, so the cursor must be on that card.
		if (!card.onTableau) {
			this.piles[0].remove(card);
			--this.deckSize;
		} else {
			this.tableau[this.cursorDepth][this.cursorColumn] = null;
		}

		card.fixedX = card.x << 8;
		card.fixedY = card.y << 8;
		card.targetX = this.piles[this.firstColumn].column * this.columnWidth;
		card.targetY = this.baseY;
		this.moveDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
		// Longer trips get more steps. Example: with maxMoveDistance 200, a distance of 160 takes
		// 12 steps, 120 takes 10, 90 takes 8 and 40 takes 6.
		this.moveSteps = (this.moveDistance > 3 * this.maxMoveDistance / 4 ? 12
				: (this.moveDistance > this.maxMoveDistance / 2 ? 10
					: (this.moveDistance > this.maxMoveDistance / 4 ? 8
						: 6)));
		card.stepX = (card.targetX - card.x << 8) / this.moveSteps;
		card.stepY = (card.targetY - card.y << 8) / this.moveSteps;
		card.steps = this.moveSteps;
		card.column = this.piles[this.firstColumn].column;
		card.selected = false;
		card.onTableau = false;
		card.moving = true;
		this.movingCards[this.movingCount++] = card;
		this.moveTotal++;
		this.selectedCard = null;
	}

	public final void playMusic(int mode) {
		if (EXLSolitaire8x1.instance.pref.soundEnabled) {
			try {
				// Any earlier player is stopped first, so only one player runs at a time.
				this.stopMusic();
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.inStream = this.getClass().getResourceAsStream("/midi/solitaire.mid");

			try {
				this.music = Manager.createPlayer(this.inStream, "audio/midi");
				this.music.addPlayerListener(new PlayerListener() {
					public final void playerUpdate(Player player, String event, Object data) {
						if (EXLSolitaire8x1.instance.pref.soundEnabled) {
							try {
								// The music stops when the audio device is taken away and resumes
								// when it returns, but only while sound is enabled.
								if (event.equals("deviceUnavailable")) {
									player.stop();
								} else if (event.equals("deviceAvailable")) {
									player.start();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				});
				this.music.realize();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// A loop count of -1 repeats the MIDI without end.
				this.music.setLoopCount(-1);
				this.music.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public final void stopMusic() {
		try {
			if (this.music != null) {
				this.music.stop();

				try {
					this.music.deallocate();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The reference is cleared even when deallocate fails, so later calls do nothing.
				this.music = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void restartIfAllowed() {
		if (this.busy) {
			this.clockStopped = true;
			this.finished = true;
			this.dealCount = 0;
			this.setState(18);
		}
	}

	public final void playMusicForScreen() {
		// Screens 0 through 4 and 12 play no music.
		if (this.screenId != 12 && this.screenId != 0 && this.screenId != 1 && this.screenId != 2 && this.screenId != 3 && this.screenId != 4) {
			this.playMusic(0);
		}

	}

	/**
	 * rect holds the sprite's x, y, width and height on the sheet. Shifting the image by -x, -y
	 * puts that region at (x, y). The clip is left set, so plain drawing afterwards must reset it.
	 */
	public static final void drawImageClipped(Graphics graphics, Image image, int[] rect, int x, int y) {
		graphics.setClip(x, y, rect[2], rect[3]);
		graphics.drawImage(image, x - rect[0], y - rect[1], Graphics.LEFT | Graphics.TOP);
	}

	private static int boolToInt(boolean value) {
		return value ? 1 : 0;
	}

	private int maxFontWidth(int[] textIds) {
		int width = 0;

		for (int i = 0; i < textIds.length; ++i) {
			width = Math.max(width, ImageFont.stringWidth(this.game.font.texts[textIds[i]]));
		}

		return width;
	}

	public final int measureMenuWidth(int[] textIds) {
		int textWidth = this.maxFontWidth(textIds);
		// The width is the screen minus margins or the widest text plus padding, whichever is
		// larger. It is then rounded up to whole tiles, and both corner widths are added. Example:
		// 100 with 16 px tiles gives 7 tiles, which is 112.
		int width = Math.max(this.getWidth() - 2 * this.rowSpacing, textWidth + 2 * this.cardFont);
		int tiles = 0;
		// A zero tile width leaves tiles at 0 and avoids dividing by zero.
		if (this.spriteRects[2][2] != 0) {
			tiles = width / this.spriteRects[2][2] + boolToInt(width % this.spriteRects[2][2] != 0);
		}

		return tiles * this.spriteRects[2][2] + this.spriteRects[4][2] + this.spriteRects[5][2];
	}

	public final void drawPanel(Graphics graphics, Image image, int x, int y, int width, int selected, int rows) {
		int height = this.spriteRects[2][3] + this.spriteRects[3][3] + rows * this.spriteRects[14][3];
		// This reverses measureMenuWidth, so the width passed in should come from it.
		int tiles = (width - this.spriteRects[4][2] - this.spriteRects[5][2]) / this.spriteRects[2][2];
		drawImageClipped(graphics, image, this.spriteRects[4], x, y);
		drawImageClipped(graphics, image, this.spriteRects[5], x + width - this.spriteRects[5][2], y);
		drawImageClipped(graphics, image, this.spriteRects[6], x, y + height - this.spriteRects[6][3]);
		drawImageClipped(graphics, image, this.spriteRects[7], x + width - this.spriteRects[7][2], y + height - this.spriteRects[7][3]);

		int i;
		for (i = 0; i < tiles; ++i) {
			drawImageClipped(graphics, image, this.spriteRects[2], x + this.spriteRects[4][2] + i * this.spriteRects[2][2], y);
			drawImageClipped(graphics, image, this.spriteRects[3], x + this.spriteRects[6][2] + i * this.spriteRects[3][2], y + height - this.spriteRects[3][3]);
		}

		for (i = 0; i < rows; ++i) {
			drawImageClipped(graphics, image, this.spriteRects[0], x, y + this.spriteRects[4][3] + i * this.spriteRects[0][3]);
			drawImageClipped(graphics, image, this.spriteRects[1], x + width - this.spriteRects[1][2], y + this.spriteRects[5][3] + i * this.spriteRects[1][3]);
		}

		for (i = 0; i < rows; ++i) {
			for (int j = 0; j < tiles; ++j) {
				// The selected row uses sprite 17 in place of the normal fill sprite 14.
				if (i == selected) {
					drawImageClipped(graphics, image, this.spriteRects[17], x + this.spriteRects[0][2] + j * this.spriteRects[14][2], y + this.spriteRects[2][3] + i * this.spriteRects[14][3]);
				} else {
					drawImageClipped(graphics, image, this.spriteRects[14], x + this.spriteRects[0][2] + j * this.spriteRects[14][2], y + this.spriteRects[2][3] + i * this.spriteRects[14][3]);
				}
			}
		}

	}

	public final void drawMenu(Graphics graphics, Image image, int[] textIds, int top, int selected) {
		int width = this.measureMenuWidth(textIds);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		// These screens have no header band. Elsewhere the band is tiled inward from both edges
		// until it would pass bandW.
		if (this.screenId != 18 && this.screenId != 13 && this.screenId != 14 && this.screenId != 20 && this.screenId != 21) {
			for (int i = 0; this.bandW + 2 * i * this.cardGapY < this.screenWidth; ++i) {
				graphics.drawImage(this.images[12], 0 + i * this.cardGapY, this.cardHeight2, 0);
				graphics.drawImage(this.images[12], this.screenWidth - (i + 1) * this.cardGapY, this.cardHeight2, 0);
			}

			graphics.drawImage(this.images[3], this.screenWidth / 2, this.cardHeight2, 17);
		}

		int panelY;
		// Screens 13 and 14 show one extra row: the move count, the status, a blank line and then
		// two labels. textIds must therefore have at least 4 entries.
		if (this.screenId != 13 && this.screenId != 14) {
			// Centres the panel vertically in the space below top.
			panelY = top + (this.screenHeight - (top + this.topMargin + this.cardSpacing * textIds.length + this.spriteRects[4][3] + this.spriteRects[5][3])) / 2;
			this.drawPanel(graphics, image, (this.screenWidth - width) / 2, panelY, width, selected, textIds.length);

			for (int line = 0; line < textIds.length; ++line) {
				this.game.font.drawBoxedString(graphics, this.screenWidth / 2, panelY + this.spriteRects[2][3] + line * this.spriteRects[14][3] + (this.spriteRects[14][3] - ImageFont.height) / 2, width - this.spriteRects[0][2] - this.spriteRects[1][2], 1, textIds.length, this.game.font.texts[textIds[line]], true);
			}
		} else {
			panelY = top + (this.screenHeight - (top + this.topMargin + this.cardSpacing * (textIds.length + 1) + this.spriteRects[4][3] + this.spriteRects[5][3])) / 2;
			this.drawPanel(graphics, image, (this.screenWidth - width) / 2, panelY, width, selected, textIds.length + 1);
			this.game.font.drawBoxedString(graphics, this.screenWidth / 2, panelY + this.spriteRects[2][3] + (this.spriteRects[14][3] - ImageFont.height) / 2, width - this.spriteRects[0][2] - this.spriteRects[1][2], 1, textIds.length, this.game.font.texts[textIds[0]] + " : " + this.moveTotal, true);
			this.game.font.drawBoxedString(graphics, this.screenWidth / 2, panelY + this.spriteRects[2][3] + this.spriteRects[14][3] + (this.spriteRects[14][3] - ImageFont.height) / 2, width - this.spriteRects[0][2] - this.spriteRects[1][2], 1, textIds.length, this.game.font.texts[textIds[1]] + " : " + this.statusText, true);
			this.game.font.drawBoxedString(graphics, this.screenWidth / 2, panelY + this.spriteRects[2][3] + 2 * this.spriteRects[14][3] + (this.spriteRects[14][3] - ImageFont.height) / 2, width - this.spriteRects[0][2] - this.spriteRects[1][2], 1, textIds.length, "", true);
			this.game.font.drawBoxedString(graphics, this.screenWidth / 2, panelY + this.spriteRects[2][3] + 3 * this.spriteRects[14][3] + (this.spriteRects[14][3] - ImageFont.height) / 2, width - this.spriteRects[0][2] - this.spriteRects[1][2], 1, textIds.length, this.game.font.texts[textIds[2]], true);
			this.game.font.drawBoxedString(graphics, this.screenWidth / 2, panelY + this.spriteRects[2][3] + 4 * this.spriteRects[14][3] + (this.spriteRects[14][3] - ImageFont.height) / 2, width - this.spriteRects[0][2] - this.spriteRects[1][2], 1, textIds.length, this.game.font.texts[textIds[3]], true);
		}

	}

	public final void drawTable(Graphics graphics, int top, int[][] rects, int[] headerIds, int rows, Object[][] cells) {
		int[] colWidths = new int[headerIds.length];
		// Only three column positions are kept, so headerIds may hold at most three entries.
		int[] colX = { 0, 0, 0 };
		int total = 0;

		for (int i = 0; i < headerIds.length; ++i) {
			colWidths[i] = ImageFont.stringWidth(this.game.font.texts[headerIds[i]]) + 15;
			total += colWidths[i];
		}

		// Round the table width up to whole background tiles
		int tiles;
		for (tiles = 0; tiles * rects[14][2] < total; ++tiles) {
			;
		}

		int tableWidth = tiles * rects[14][2];
		int left = (this.screenWidth - tableWidth) / 2;
		int height = rows * rects[14][3];

		int row;
		for (row = 0; row < height / rects[14][3]; ++row) {
			for (int tile = 0; tile < tableWidth / rects[14][2]; ++tile) {
				drawImageClipped(graphics, this.images[2], rects[14], left + tile * rects[14][2], top + row * rects[14][3]);
			}

			// Lines are drawn at the top of rows 0 and 1, which frames the header row.
			if (row == 0 || row == 1) {
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(0);
				graphics.drawLine(left, top + row * rects[14][3], left + tableWidth, top + row * rects[14][3]);
			}
		}

		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(0);
		graphics.drawLine(left, top + height, left + tableWidth, top + height);

		for (int col = 0; col < colWidths.length; ++col) {
			colX[col] = col > 0 ? colX[col - 1] + colWidths[col - 1] : left;
			graphics.drawLine(colX[col], top, colX[col], top + height);
		}

		graphics.drawLine(left + tableWidth, top, left + tableWidth, top + height);
		this.drawTableRows(graphics, top, rects, headerIds, colWidths, colX, cells);
	}

	private void drawTableRows(Graphics graphics, int top, int[][] rects, int[] headerIds, int[] colWidths, int[] colX, Object[][] cells) {
		// Always draws a header and 5 data rows whatever rows was, so each cells[col] needs at
		// least 5 entries.
		for (int row = 0; row <= 5; ++row) {
			int textY = top + row * rects[14][3] + (rects[14][3] - ImageFont.height) / 2;
			if (row == 0) {
				for (int col = 0; col < colWidths.length; ++col) {
					this.game.font.drawString(graphics, colX[col] + colWidths[col] / 2, top + (rects[14][3] - ImageFont.height) / 2, this.game.font.texts[headerIds[col]]);
				}
			} else {
				for (int col = 0; col < cells.length; ++col) {
					this.game.font.drawString(graphics, colX[col] + colWidths[col] / 2, textY, "" + cells[col][row - 1]);
				}
			}
		}

	}

	private void drawBox(Graphics graphics, int x, int y, int width, int height, int fill, int border) {
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		graphics.setColor(fill);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(border);
		// drawRect covers width + 1 pixels, so subtracting 1 keeps the outline inside the filled
		// area. The three rectangles give a border line, a fill-coloured gap and a second border
		// line.
		graphics.drawRect(x, y, width - 1, height - 1);
		graphics.setColor(fill);
		graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
		graphics.setColor(border);
		graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
	}
}
