package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import temp.EXLSolitaire8x1;
import temp.ImageFont;

public abstract class SolitaireCanvas
    extends FullCanvas
    implements Runnable
{

	public EXLSolitaire8x1 game;
	public static String RS_ROOT = "RS_SOL_8x1";
	public RecordStore recordStore;
	public ByteArrayOutputStream byteStream;
	public DataOutputStream dataStream;

	/**
	 * Variante de jeu (index dans la table des scores)
	 */
	public int variant = 8;

	/**
	 * Partie chronométrée si égal à 1
	 */
	public int timedMode = 0;
	public int stackOffsetX = 2;
	public int state = 0;
	public int cursorX;
	public int cursorY;
	public int scrollBarColor = 0;
	public int lineSpacing = 10;
	public int textTopMargin = 12;
	public int suitOffsetX = 8;
	public int suitOffsetY = 9;
	public int spacingX = 8;
	public int spacingY = 10;
	public int scrollPadding = 3;
	public int textMargin = 5;
	public boolean overlayShown = false;

	// Défilement de la boite de texte
	public int textLineCount = 0;
	public int visibleLines = 0;
	public int scrollPos = 0;
	public int scrollEnd = 0;
	public int textAreaHeight = 0;

	/**
	 * Les images du jeu
	 */
	public Image[] images;

	/**
	 * Dimensions des sprites
	 */
	public int rankWidth;
	public int rankHeight;
	public int suitWidth;
	public int suitHeight;
	public int bigRankWidth;
	public int bigRankHeight;
	public int fanWidth;
	public int fanHeight;
	public int statusBarMargin;
	public int cardWidth;
	public int cardHeight;
	public int statusBoxWidth;
	public int statusBoxHeight;
	public int buttonWidth;
	public int buttonHeight;
	public Image cardImage;
	public Image rankImage;
	public Image bigRankImage;

	/**
	 * Rectangles des cartes dans le spritesheet
	 */
	public int[][] backRects;
	public int[][] blankRects;
	public int[] highlightRect;
	public int[] emptyRect;

	/**
	 * Tableau de rectangles temporaires
	 */
	private int[] tempRect;
	public int[] spareRect;

	/**
	 * Variables de temps
	 */
	public long startTime;
	public long lastUpdateTime;
	public long elapsedTime;
	public long timerBase;

	/**
	 * Chaine représentant le temps passé sur la partie
	 */
	public String timeText;
	public String recordTime;

	/**
	 * Variables de temps pour les minutes et les secondes
	 */
	public long minutesTens;
	public long minutesUnits;
	public long secondsTens;
	public long secondsUnits;
	public boolean finished;
	public int screenWidth;
	public int screenHeight;
	public int originX;
	public int originY;
	public Card[][] columns;
	private Card[] deck;
	private Card[] waste;
	public Pile[] foundations;
	public Pile[] cells;
	public Pile[][] pileGroups;
	public Card[] movingCards;
	public int[] columnCounts;
	public boolean redrawAll;
	public int moveDistance;
	public int bottomRowY;
	public Card[] undoCards;
	public Card[] selectedCards;
	public int moveCount;
	public int hintCount;
	public boolean redrawBoard;

	/**
	 * Distance de référence pour la durée d'un mouvement
	 */
	public int maxDistance;
	public boolean animating;

	/**
	 * Position, cible et pas de la carte en mouvement (virgule fixe sur 8 bits)
	 */
	public int animX;
	public int animY;
	public int targetX;
	public int targetY;
	public int stepX;
	public int stepY;
	public int fixedX;
	public int fixedY;
	public int stepsLeft;
	public boolean dragging;

	/**
	 * Score actuel
	 */
	public int score;


	/**
	 * Affiche une carte avec sa valeur et sa couleur
	 */
	public final void drawCard(Graphics g, Card card, boolean flag, boolean flag1)
	{
		// Resets any clip left by earlier drawing so the whole card can be drawn.
		g.setClip(0, 0, screenWidth, screenHeight);
		// The selection highlight takes priority over the schematic background.
		if(card.selected)
			drawImageClipped(g, cardImage, highlightRect, card.x, card.y);
		else
		if(!flag1)
			drawBlankSlot(g, card.x, card.y);
		else
			drawEmptySlot(g, card.x, card.y);
		drawImageClipped(g, rankImage, cardBounds(card.rank, card.suit, flag1), card.x + 2, card.y + 2);
		if(flag)
		{
			drawImageClipped(g, images[7], slotBounds(card.suit, flag1), card.x + suitOffsetX, card.y + 1);
			drawImageClipped(g, bigRankImage, stackOffsetBounds(card.rank, card.suit, flag1), card.x + stackOffsetX, card.y + 10);
		} else
		{
			drawImageClipped(g, images[7], slotBounds(card.suit, flag1), card.x + 1, card.y + suitOffsetY);
		}
	}

	/**
	 * affiche l'image de carte par défaut
	 */
	public final void drawBlankSlot(Graphics g, int x, int y)
	{
		drawImageClipped(g, cardImage, blankRects[0], x, y);
	}

	/**
	 * Dessine l'emplacement d'une fondation, vide ou avec sa carte
	 */
	public final void drawPileCard(Graphics g, int x, int y, int suit, boolean filled)
	{
		if(!filled)
		{
			drawEmptySlot(g, x, y);
			drawImageClipped(g, images[7], slotBounds(suit, true), x + (cardWidth - suitWidth) / 2, y + (cardHeight - suitHeight) / 2);
			return;
		}
		Card card;
		(card = new Card(suit, 1)).x = x;
		card.y = y;
		drawCard(g, card, true, true);
	}

	/**
	 * Affiche un emplacement vide avec les 4 couleurs
	 */
	public final void drawFoundations(Graphics g, int x, int y)
	{
		drawEmptySlot(g, x, y);
		for(int i = 0; i < 4; i++)
		{
			// The four suit icons sit in a 2x2 grid, and the right column is moved 1 px left. For
			// example, with cardWidth 20 and suitWidth 6, the icons land at x + 2 and x + 11.
			int j = x + (i % 2) * (cardWidth / 2) + cardWidth / 4 - suitWidth / 2 + (i % 2) * -1;
			int k = y + cardHeight / 4 - suitHeight / 2;
			// Suits 2 and 3 go in the lower row.
			if(i > 1)
				k += cardHeight / 2;
			drawImageClipped(g, images[7], slotBounds(i, true), j, k);
		}

	}

	/**
	 * Flèche de défilement: vers le haut si direction vaut 1, sinon vers le bas
	 */
	public final void drawScrollArrow(Graphics g, int x, int y, int direction)
	{
		if(direction == 1)
			drawImageClipped(g, images[2], spriteRects[11], x + (cardWidth - spriteRects[11][2]) / 2, y - 3 * spriteRects[11][3] / 2);
		else
			drawImageClipped(g, images[2], spriteRects[10], x + (cardWidth - spriteRects[10][2]) / 2, bottomRowY + cardHeight + spriteRects[10][3] / 3);
	}

	/**
	 * Affiche un emplacement vide
	 */
	public final void drawEmptySlot(Graphics g, int x, int y)
	{
		drawImageClipped(g, cardImage, emptyRect, x, y);
	}

	/**
	 * Affiche le dos de carte
	 */
	public final void drawCardBack(Graphics g, int x, int y)
	{
		drawImageClipped(g, cardImage, backRects[0], x, y);
	}

	/**
	 * Initialise le défilement de la boite de texte
	 */
	public final void initTextScroll(int height, int textIndex)
	{
		// The wrap width leaves room for the scroll arrows on the right.
		textLineCount = ImageFont.countLines(screenWidth - 2 * textMargin - spriteRects[10][2], game.font.texts[textIndex]);
		textAreaHeight = height;
		// One pixel is kept back before dividing. For example, a height of 61 with a font height
		// of 10 shows 6 lines.
		visibleLines = (textAreaHeight - 1) / ImageFont.height;
		// Line positions are 1-based.
		scrollPos = 1;
		scrollEnd = visibleLines;
	}

	/**
	 * Dessine le texte et, s'il dépasse la boite, la barre de défilement à droite
	 */
	public final void drawScrollList(Graphics g, int height, int textIndex, int firstLine, int lastLine, int visibleCount, int lineCount, boolean withTitle)
	{
		int i = 2 * textTopMargin + images[3].getHeight() + 2 * spriteRects[2][3] + spriteRects[3][3] + spriteRects[14][3];
		if(withTitle)
			i += spriteRects[14][3];
		game.font.drawText(g, textMargin, i, screenWidth - 2 * textMargin - spriteRects[10][2], firstLine, lastLine, game.font.texts[textIndex], false);
		if(lineCount > visibleCount)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(scrollBarColor);
			g.drawLine(screenWidth - spriteRects[11][2] / 2 - 2, i + scrollPadding, screenWidth - spriteRects[11][2] / 2 - 2, i - scrollPadding + height + 2);
			// The thumb is drawn only when lineCount exceeds visibleCount, so the divisor is
			// always 2 or more.
			g.fillRect(screenWidth - spriteRects[11][2] / 2 - 3, i + scrollPadding + spriteRects[11][3] + (firstLine - 1) * (height - 2 * spriteRects[10][3] / 2) / (lineCount - visibleCount + 1), 3, (height - 3 * spriteRects[10][3]) / (lineCount - visibleCount + 1));
			drawImageClipped(g, images[2], spriteRects[11], screenWidth - spriteRects[11][2] - 1, i + scrollPadding);
			drawImageClipped(g, images[2], spriteRects[10], screenWidth - spriteRects[10][2] - 1, i + height + 1);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Rectangle d'un bouton, décalé quand il est enfoncé
	 */
	public final int[] buttonBounds(boolean pressed)
	{
		// Each bounds method returns a new array, so a rectangle passed to a draw call is not
		// overwritten by the next bounds call.
		tempRect = new int[4];
		if(pressed)
			tempRect[0] = buttonWidth;
		else
			tempRect[0] = 0;
		tempRect[1] = 0;
		tempRect[2] = buttonWidth;
		tempRect[3] = buttonHeight;
		return tempRect;
	}

	/**
	 * Affiche la barre de statuts: le chrono et les points
	 */
	public final void drawStatusBar(Graphics g)
	{
		tempRect = new int[4];
		tempRect[0] = 0;
		tempRect[1] = 0;
		tempRect[2] = statusBoxWidth;
		tempRect[3] = statusBoxHeight;
		// The two boxes sit statusBarMargin above the bottom edge, time on the left and score on
		// the right.
		int i = screenHeight - tempRect[3];
		int j = i - statusBarMargin;
		drawImageClipped(g, images[11], tempRect, 0, j);
		drawImageClipped(g, images[11], tempRect, screenWidth - tempRect[2], j);
		// When the game is not timed, a placeholder is shown instead of the clock.
		if(timedMode == 1)
			game.font.drawCentered(g, tempRect[2] / 2, j + (tempRect[3] - ImageFont.height) / 2, timeText);
		else
			game.font.drawCentered(g, tempRect[2] / 2, j + (tempRect[3] - ImageFont.height) / 2, "--:--");
		game.font.drawCentered(g, screenWidth - tempRect[2] / 2, j + (tempRect[3] - ImageFont.height) / 2, "" + score + " PTS");
		tempRect = null;
	}

	/**
	 * Rectangle de la valeur d'une carte dans le spritesheet
	 */
	public final int[] cardBounds(int rank, int suit, boolean isschematic)
	{
		tempRect = new int[4];
		// Ace (rank 1) maps to the last column and rank 2 to the first: for rank 1, (-1) % 13 is
		// -1, which is not above zero, so 13 is added and the result is 12. For rank 2 the product
		// is 0, which gives (0 + 13) % 13 = 0.
		tempRect[0] = ((rank - 2) % 13 * rankWidth > 0 ? rank - 2 : rank - 2 + 13) % 13 * rankWidth;
		if(!isschematic)
			tempRect[1] = suit % 3 != 0 ? rankHeight : 0;
		else
			tempRect[1] = 2 * rankHeight;
		tempRect[2] = rankWidth;
		tempRect[3] = rankHeight;
		return tempRect;
	}

	/**
	 * Rectangle d'un sprite selon son index
	 */
	public final int[] fanBounds(int column)
	{
		tempRect = new int[4];
		// Columns go in pairs on one row, and odd columns take the right half. Columns 0-1 use the
		// bottom row and 6-7 the top; above 7 the row stays 0.
		tempRect[0] = column % 2 != 0 ? fanWidth : 0;
		if(column <= 1)
			tempRect[1] = 3 * fanHeight;
		else
		if(column <= 3)
			tempRect[1] = 2 * fanHeight;
		else
		if(column <= 5)
			tempRect[1] = 1 * fanHeight;
		else
		if(column <= 7)
			tempRect[1] = 0;
		tempRect[2] = fanWidth;
		tempRect[3] = fanHeight;
		return tempRect;
	}

	/**
	 * Rectangle de l'icône d'une couleur
	 */
	public final int[] slotBounds(int n, boolean emptySlot)
	{
		tempRect = new int[4];
		// Suits 2 and 3 take swapped columns in the sheet.
		if(n == 0 || n == 1)
			tempRect[0] = n * suitWidth;
		else
		if(n == 2)
			tempRect[0] = 3 * suitWidth;
		else
		if(n == 3)
			tempRect[0] = 2 * suitWidth;
		// The second row holds the icon shown on empty slots and schematic cards.
		if(emptySlot)
			tempRect[1] = suitHeight;
		else
			tempRect[1] = 0;
		tempRect[2] = suitWidth;
		tempRect[3] = suitHeight;
		return tempRect;
	}

	/**
	 * Rectangle de la grande valeur d'une carte
	 */
	public final int[] stackOffsetBounds(int rank, int suit, boolean isschematic)
	{
		tempRect = new int[4];
		// Rank 1 is in the first column here, unlike the small ranks.
		tempRect[0] = (rank - 1) * bigRankWidth;
		if(!isschematic)
			tempRect[1] = suit % 3 != 0 ? bigRankHeight : 0;
		else
			tempRect[1] = 2 * bigRankHeight;
		tempRect[2] = bigRankWidth;
		tempRect[3] = bigRankHeight;
		return tempRect;
	}

	/**
	 * Calcule les rectangles des cartes dans le spritesheet
	 */
	public final void initLayout2()
	{
		backRects = new int[2][4];
		// Each pair of variants has its own card-back column. Any other variant leaves x at 0.
		switch(variant)
		{
			case 0: // '\0'
			case 1: // '\001'
			    backRects[0][0] = backRects[1][0] = 2 * cardWidth;
			    break;

			case 2: // '\002'
			case 3: // '\003'
			    backRects[0][0] = backRects[1][0] = 3 * cardWidth;
			    break;

			case 4: // '\004'
			case 5: // '\005'
			    backRects[0][0] = backRects[1][0] = 4 * cardWidth;
			    break;

			case 6: // '\006'
			case 7: // '\007'
			    backRects[0][0] = backRects[1][0] = 5 * cardWidth;
			    break;

			default:
			    break;
		}
		backRects[0][1] = 0;
		backRects[1][1] = cardHeight;
		backRects[0][2] = backRects[1][2] = cardWidth;
		backRects[0][3] = backRects[1][3] = cardHeight;
		blankRects = new int[2][4];
		blankRects[0][0] = backRects[1][0] = 0;
		blankRects[0][1] = 0;
		blankRects[1][1] = cardHeight;
		blankRects[0][2] = blankRects[1][2] = cardWidth;
		blankRects[0][3] = blankRects[1][3] = cardHeight;
		highlightRect = new int[4];
		highlightRect[0] = cardWidth;
		highlightRect[1] = 0;
		highlightRect[2] = cardWidth;
		highlightRect[3] = cardHeight;
		emptyRect = new int[4];
		emptyRect[0] = emptyRect[2] = cardWidth;
		emptyRect[1] = emptyRect[3] = cardHeight;
	}

	/**
	 * Convertit une durée en millisecondes en chaine mm:ss
	 */
	private void formatTime(long millis)
	{
		// For example, 754000 ms gives 1, 2, 3 and 4, that is "12:34". From 100 minutes on, the
		// tens digit becomes "10" and the string grows longer.
		minutesTens = millis / 60000L / 10L; // minute (dizaine)
		minutesUnits = millis / 60000L % 10L; // minute (unité)
		secondsTens = millis % 60000L / 10000L; // seconde (dizaine)
		secondsUnits = millis % 10000L / 1000L; // seconde (unité)
		timeText = (new StringBuffer()).append(Long.toString(minutesTens)).append(Long.toString(minutesUnits)).append(":").append(Long.toString(secondsTens)).append(Long.toString(secondsUnits)).toString();
	}

	/**
	 * Insère le score dans le classement de la variante
	 */
	public final void recordScore()
	{
		int i = 0;
		if(timedMode == 0)
		{
			// The walk stops at the first entry with a higher score, or at a zero entry, so the
			// lower score ranks first.
			for(; i < 5 && score >= game.pref.scores[variant][i] && game.pref.scores[variant][i] != 0; i++) {}
		} else
		{
			// Timed mode ranks equal scores by time. The lexical compare of "mm:ss" strings
			// follows time order while minutes stay two digits. Entries reading "00:00" count as
			// empty, so a new score is placed before them.
			for(; i < 5 && score >= game.pref.scores[variant][i] && (score != game.pref.scores[variant][i] || recordTime.compareTo(game.pref.times[variant][i]) >= 0 && game.pref.times[variant][i].compareTo("00:00") != 0); i++) {}
		}
		if(i < 5)
		{
			// Moves the entries below slot i down by one. The fifth entry is dropped, and when i
			// is 5 nothing is stored.
			for(int j = 4; j > i; j--)
			{
				game.pref.scores[variant][j] = game.pref.scores[variant][j - 1];
				game.pref.times[variant][j] = game.pref.times[variant][j - 1];
			}

			game.pref.scores[variant][i] = score;
			game.pref.times[variant][i] = recordTime;
		}
	}


	/**
	 * Nettoie les scores
	 */
	public final void clearScores()
	{
		// Clears 8 variants with 5 slots each. 999 with "00:00" marks a free slot for recordScore.
		for(int i = 0; i < 8; i++)
		{
			for(int j = 0; j < 5; j++)
			{
				game.pref.scores[i][j] = 999;
				game.pref.times[i][j] = "00:00";
			}
		}
	}

	/**
	 * Réinitialise un enregistrement
	 */
	public final void saveRecord(int cellId)
	{
		try
		{
			recordStore = RecordStore.openRecordStore(RS_ROOT, true);
			byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);
			dataStream.writeBoolean(false);
			// Writes only the single false byte. The id must already exist in the store; if it
			// does not, the exception is only printed.
			recordStore.setRecord(cellId, byteStream.toByteArray(), 0, 1);
			byteStream.close();
			dataStream.close();
			recordStore.closeRecordStore();
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("INIT RECORD => ").append(cellId).toString());
			e.printStackTrace();
		}
	}

	/**
	 * Réinitialise l'état de la partie
	 */
	public final void resetGame()
	{
		dragging = false;
		overlayShown = false;
		score = 0;
		moveCount = 0;
		hintCount = 0;
		redrawAll = true;
		redrawBoard = true;
		finished = false;
		elapsedTime = 0L;
		// All three time anchors start together, so the elapsed time starts from zero.
		if(timedMode == 1)
		{
			startTime = System.currentTimeMillis();
			lastUpdateTime = startTime;
			timerBase = startTime;
			timeText = "00:00";
		}
		// Layout arrays and images are dropped here so they can be rebuilt for the current
		// variant.
		backRects = (int[][])null;
		blankRects = (int[][])null;
		highlightRect = null;
		emptyRect = null;
		tempRect = null;
		spareRect = null;
		columns = (Card[][])null;
		deck = null;
		waste = null;
		foundations = null;
		cells = null;
		pileGroups = (Pile[][])null;
		movingCards = null;
		columnCounts = null;
		undoCards = null;
		selectedCards = null;
		cardImage = null;
		rankImage = null;
		bigRankImage = null;
		// Variant 8 keeps the spacing values it already has. Variants 1 and 2 use the smaller
		// offsets.
		if(variant != 8)
		{
			if(variant != 1 && variant != 2)
			{
				suitOffsetX = 10;
				suitOffsetY = 12;
				spacingX = 9;
				stackOffsetX = 3;
				if(variant == 3)
					spacingY = 8;
				else
					spacingY = 9;
			} else
			{
				suitOffsetX = 8;
				suitOffsetY = 9;
				spacingX = 8;
				stackOffsetX = 2;
				spacingY = 10;
			}
		}
	}

	/**
	 * Prépare le déplacement animé d'une carte vers (x, y);
	 * le nombre d'étapes dépend de la distance à parcourir
	 */
	public final void beginMove(int x, int y)
	{
		// Positions are kept in 8-bit fixed point so that sub-pixel steps add up correctly.
		fixedX = animX << 8;
		fixedY = animY << 8;
		targetX = x;
		targetY = y;
		moveDistance = Math.abs(targetX - animX) + Math.abs(targetY - animY);
		if(moveDistance > 3 * maxDistance / 4) // au dessus de 3/4 du mouvement
			stepsLeft = 12;
		else
		if(moveDistance > maxDistance / 2)
			stepsLeft = 10;
		else
		if(moveDistance > maxDistance / 4)
			stepsLeft = 8;
		else
			stepsLeft = 6;
		// The subtraction binds before the shift, so the difference is shifted. For example, animX
		// 10 to targetX 110 with maxDistance 160 gives a distance of 100, which is over 80, so 10
		// steps of 2560 (10 px).
		stepX = (targetX - animX << 8) / stepsLeft; // X
		stepY = (targetY - animY << 8) / stepsLeft; // Y
		animating = true;
	}

	/**
	 * Calcul et effectue physiquement le déplacement
	 */
	public final boolean stepAnimation()
	{
		fixedX += stepX;
		fixedY += stepY;
		animX = fixedX >> 8;
		animY = fixedY >> 8;
		// The last step snaps to the target, so integer-division remainders never leave the card
		// short. Call this only after beginMove; with stepsLeft already at 0 it goes negative and
		// never returns true.
		if(--stepsLeft == 0)
		{
			animX = targetX;
			animY = targetY;
			return true;
		}
		return false;
	}

	public void paint(Graphics g)
	{
	}
}
