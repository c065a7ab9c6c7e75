/*
 * Runs eight solitaire variants on a MIDP canvas: the screen field decides which paint method and
 * key handler are live, keyPressed and onSoftKey route input to them, and setScreen moves between
 * screens. gameType 0 to 7 picks the variant in every per-variant switch, and 8 means no game is
 * in progress. On the board, paintBoard deals or restores the layout, draws the variant, steps the
 * card and cursor animations once per repaint and ends the game once nothing is moving. saveGame
 * and loadGame move a shared header plus a variant block through record gameType + 2, so each
 * saveX and loadX pair must keep the same field order.
 */
package temp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Card;
import unnamed.Pile;
import unnamed.SolitaireCanvas;

/**
 * Extends SolitaireCanvas, which supplies the screen state, card piles, layout sizes, frame tables
 * and drawing helpers that the methods below read and change directly.
 */
public class Game extends SolitaireCanvas
{

  public Game(EXLSolitaire8x1 midlet)
  {
    super(midlet);
  }

  /**
   * Turns a soft-key command id into a screen action. Each branch returns once it has matched, and
   * an id that matches nothing leaves the state untouched. Select and Ok forward KEY_NUM5 to the
   * current screen's key handler, and each handler reached this way treats KEY_NUM5 as its confirm
   * key, so a soft key and the middle key take the same path.
   */
  public final void onSoftKey(int command)
  {
    if (command == commandMenu) {
      advanceScreen();
      return;
    }
    if (command == commandSelect) {
      // the select command acts like the fire key of the current screen
      switch (screen) {
      case 3:
        handleLanguageKey(KEY_NUM5);
        return;
      case 4:
        handleSoundKey(KEY_NUM5);
        return;
      case 5:
        handleMainMenuKey(KEY_NUM5);
        return;
      case 7:
        handleExitKey(KEY_NUM5);
        return;
      case 10:
        handleOptionsKey(KEY_NUM5);
        return;
      case 15:
        handleResetScoresKey(KEY_NUM5);
        return;
      case 19:
        handleResumeKey(KEY_NUM5);
        return;
      case 20:
        handleRestartKey(KEY_NUM5);
        return;
      case 21:
        handleQuitKey(KEY_NUM5);
        return;
      }
      // Screens missing from this switch, such as the board, ignore Select.
      return;
    }
    if (command == commandExit) {
      // Selection 0 puts the focus on the first yes/no item, which handleExitKey treats as
      // staying; only selection 1 quits.
      selection = 0;
      setScreen(7);
      return;
    }
    if (command == commandBack) {
      // Back climbs one level: the sound, language and reset-scores screens return to options, the
      // top-level pages return to the main menu, and the restart and quit prompts return to the
      // pause screen.
      switch (screen) {
      case 3:
      case 4:
      case 15:
        selection = 0;
        setScreen(10);
        break;
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
        selection = 0;
        setScreen(5);
        break;
      case 16:
        selection = 0;
        // From the controls screen, Back goes to the main menu when no game is in progress
        // (gameType 8) and to the rules screen otherwise.
        if (gameType == 8)
          setScreen(5);
        else
          setScreen(9);
        break;
      case 17:
        // Leaving the rules shown before a game drops the chosen variant: gameType returns to 8
        // and the state is reset before game selection comes back.
        gameType = 8;
        resetGame();
        selection = 0;
        setScreen(6);
        break;
      case 18:
        // Back from the pause screen resumes play; clearing gameFinished lets paintBoard run the
        // timer again when timerMode allows it.
        gameFinished = false;
        setScreen(12);
        break;
      case 19:
        // Declining the resume prompt with Back also clears the chosen variant and returns to the
        // main menu, without touching the saved record.
        gameType = 8;
        selection = 0;
        setScreen(5);
        break;
      case 20:
      case 21:
        selection = 0;
        setScreen(18);
        break;
      }
      return;
    }
    if (command == commandRules) {
      setScreen(9);
      return;
    }
    if (command == commandOk) {
      switch (screen) {
      case 6:
        // Ok on game selection commits the timer choice first; unless the Start item is already
        // focused it only moves the focus there, so a second Ok starts the game.
        timerMode = timerChoice;
        if (selection == 2) {
          handleGameSelectKey(KEY_NUM5);
          return;
        }
        selection = 2;
        return;
      // Both result screens, win (13) and loss (14), share one handler.
      case 13:
      case 14:
        handleResultKey(KEY_NUM5);
        return;
      case 17:
        handleGameRulesKey(KEY_NUM5);
        return;
      case 18:
        handlePauseKey(KEY_NUM5);
        return;
      }
      return;
    }
    if (command == commandControls) {
      setScreen(16);
      return;
    }
    // Pause is ignored while the cursor is gliding, a deal is running or any card is moving or
    // queued, so pauseGame is only reached with the board at rest.
    if (command == commandPause && !cursorMoving && !dealing && movingCount == 0 && queuedCount == 0) {
      pauseGame();
    }
  }

  /**
   * Clears the whole screen, then draws the active screen and finally the soft-key labels on top.
   * While paintSuspended is set only the clearing fill runs. Screens 13, 14, 18, 20 and 21 repaint
   * the live board underneath their menus through their own paint methods.
   */
  public void paint(Graphics g)
  {
    // The fill uses whatever colour the Graphics object already holds.
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (!paintSuspended) {
      switch (screen) {
       case 0:
        paintLoading(g);
        break;
       case 1:
        paintSplash(g);
        break;
       case 2:
        if (!paintSuspended) {
          paintLogoSplash(g);
        }
        break;
       case 3:
        if (!paintSuspended) {
          paintLanguage(g);
        }
        break;
       case 4:
        if (!paintSuspended) {
          paintSound(g);
        }
        break;
       case 5:
        if (!paintSuspended) {
          paintMainMenu(g);
        }
        break;
       case 6:
        if (!paintSuspended) {
          paintGameSelect(g);
        }
        break;
       case 7:
        paintExit(g);
        break;
       case 8:
        paintAbout(g);
        break;
       case 9:
        paintRules(g);
        break;
       case 10:
        paintOptions(g);
        break;
       case 11:
        paintScores(g);
        break;
       case 12:
        if (!paintSuspended) {
          paintBoard(g);
        }
        break;
       case 13:
       case 14:
        paintResult(g);
        break;
       case 15:
        paintResetScores(g);
        break;
       case 16:
        paintControls(g);
        break;
       case 17:
        paintGameRules(g);
        break;
       case 18:
        paintPause(g);
        break;
       case 19:
        paintResume(g);
        break;
       case 20:
        paintRestart(g);
        break;
       case 21:
        paintQuit(g);
        break;
      }

    }
    // Soft-key labels are drawn on every screen, splash and loading included, unless painting is
    // suspended.
    if (!paintSuspended) {
      paintSoftKeys(g);
    }
  }


  /**
   * Handles each key press: soft keys go to onSoftKey, and any other key is passed with its raw
   * code to the current screen's handler, which also reads the gameAction field set here.
   */
  public void keyPressed(int keyCode)
  {
    // Key code -10 is dropped before anything else runs.
    if (keyCode == -10) {
      return;
    }
    // The player's state is queried and the result discarded; an exception from the player is only
    // logged, so the key is still handled.
    try {
      if (player != null)
        player.getState();
    }
    catch (Exception e) {
      System.out.println("erreur keyPressed");
    }
    try {
      // getGameAction throws for codes that are not valid key codes; -10000 matches no game
      // action, so handlers then react to keyCode comparisons alone.
      gameAction = getGameAction(keyCode);
    } catch (Exception e) {
      gameAction = -10000;
    }
    // left and right soft keys
    if (keyCode == -6)
    {
      // Codes -6 and -7 are taken as the left and right soft keys and never reach the screen
      // handlers; each side sends whichever command is currently assigned to it.
      onSoftKey(leftSoftCommand);
      return;
    } else if (keyCode == -7)
    {
      onSoftKey(rightSoftCommand);
      return;
    }

    // Screen 0, the loading screen, has no case, so keys pressed while loading are ignored.
    switch (screen) {
    case 1:
      handleSplashKey(keyCode);
      break;
    case 2:
      handleLogoSplashKey(keyCode);
      break;
    case 3:
      handleLanguageKey(keyCode);
      break;
    case 4:
      handleSoundKey(keyCode);
      break;
    case 5:
      handleMainMenuKey(keyCode);
      break;
    case 6:
      handleGameSelectKey(keyCode);
      break;
    case 7:
      handleExitKey(keyCode);
      break;
    case 8:
      handleAboutKey(keyCode);
      break;
    case 9:
      handleRulesKey(keyCode);
      break;
    case 10:
      handleOptionsKey(keyCode);
      break;
    case 11:
      handleScoresKey(keyCode);
      break;
    case 12:
      handleBoardKey(keyCode);
      break;
    case 13:
    case 14:
      handleResultKey(keyCode);
      break;
    case 15:
      handleResetScoresKey(keyCode);
      break;
    case 16:
      handleControlsKey(keyCode);
      break;
    case 17:
      handleGameRulesKey(keyCode);
      break;
    case 18:
      handlePauseKey(keyCode);
      break;
    case 19:
      handleResumeKey(keyCode);
      break;
    case 20:
      handleRestartKey(keyCode);
      break;
    case 21:
      handleQuitKey(keyCode);
      break;
    }
  }

  /**
   * Draws the About page: the background, title row 17, the logo band, and text 52 as a scrolling
   * block whose window is moved by handleAboutKey.
   */
  private final void paintAbout(Graphics g)
  {
    paintBackground(g);
    paintRow(g, 0, (2 * spacing + headerHeight), 17, true);
    g.setClip(0, 0, screenWidth, screenHeight);
    int j = 0;
    // Fills the band either side of the centred logo with border tiles, one pair per pass, until
    // the logo plus 2j tiles reaches the screen width. Example: screen 240, logo 160 and tile 16
    // give passes at j = 0, 1 and 2 (160, 192 and 224 are below 240), so three tiles per side.
    while((titleImageWidth + (2 * j) * borderTileWidth) < screenWidth) {
      g.drawImage(images[12], j * borderTileWidth, spacing, 0);
      g.drawImage(images[12], screenWidth - (j + 1) * borderTileWidth, spacing, 0);
      j++;
    }
    g.drawImage(images[3], screenWidth / 2, spacing, Graphics.TOP | Graphics.HCENTER);
    // The text starts below a one-line title block: the heights of the top border (frame 2), one
    // text row (frame 14) and the bottom border (frame 3) are added to the title's y.
    paintRow(g, 0, (2 * spacing + headerHeight + frames[2][3] + frames[3][3] + frames[14][3]), 52, false);
  }

  /**
   * Moves the About text window by one line. Up is refused unless scrollFirst is above 1, so from
   * 2 it moves to 1 and a further Up does nothing; Down stops once scrollLast reaches scrollTotal.
   * Both ends move together, keeping the window size fixed.
   */
  private final void handleAboutKey(int keyCode) {
    if (keyCode == KEY_NUM2 || gameAction == UP) {
      if (scrollFirst - 1 > 0) {
        scrollFirst--;
        scrollLast--;
      }
    } else if ((keyCode == KEY_NUM8 || gameAction == DOWN) && scrollLast + 1 <= scrollTotal) {
      scrollFirst++;
      scrollLast++;
    }
  }

  /**
   * Draws game selection with three focusable items: a carousel of variant previews, the timer
   * toggle and the Start line; selection picks which of them carries the highlight bar.
   */
  private final void paintGameSelect(Graphics g)
  {
	  paintBackground(g);
	  g.setClip(0, 0, screenWidth, screenHeight);
	  int j = 0;
	    while((titleImageWidth + (2 * j) * borderTileWidth) < screenWidth) {
	      g.drawImage(images[12], j * borderTileWidth, spacing, 0);
	      g.drawImage(images[12], screenWidth - (j + 1) * borderTileWidth, spacing, 0);
	      j++;
	    }
	  g.drawImage(images[3], screenWidth / 2, spacing, Graphics.TOP | Graphics.HCENTER);
	  paintRow(g, 0, 2 * spacing + headerHeight, titleGameSelect, true);
	  int y = (3 * spacing + headerHeight + frames[2][3] + frames[3][3] + frames[14][3]);
	  // highlight bar under the selected line
	  int barY;
	  // The bar's y follows the focused item: on the carousel it is centred on the preview, on the
	  // timer line it sits half a spacing below the preview, and on Start it sits one bar height
	  // and a further quarter spacing lower.
	  if(selection == 0)
		  barY = y + (previewHeight - frames[17][3]) / 2;
	  else
		  if(selection == 1)
			  barY = y + previewHeight + spacing / 2;
	  else
		  if(selection == 2)
			  barY = y + previewHeight + spacing / 2 + frames[17][3] + spacing / 4;
	  else
		  barY = y + previewHeight + spacing / 2 + frames[17][3]*2 + spacing / 2;

	  // One tile beyond screenWidth / tile width covers the remainder at the right edge when the
	  // width is not a multiple of the tile.
	  for(j = 0; j < screenWidth/frames[17][2]+1; j++)
		    drawFrame(g, images[2], frames[17], j*frames[17][2], barY);
	  // The chosen variant is centred and its neighbours are drawn half off screen, (selectedGame
	  // + 1) % 8 on the left and (selectedGame + 7) % 8 on the right. With selectedGame 0 that is
	  // 1 on the left and 7 on the right, so LEFT, which adds 1, brings the left preview to the
	  // centre.
	  drawFrame(g, images[10], previewFrame(selectedGame), (screenWidth - previewWidth) / 2, y);
	  drawFrame(g, images[10], previewFrame((selectedGame + 1) % 8), (0 - previewWidth) / 2, y);
	  drawFrame(g, images[10], previewFrame((selectedGame + 7) % 8), screenWidth - previewWidth / 2, y);
	  // The arrow frames 12 and 13 sit beside the centred preview and are vertically centred on
	  // it.
	  drawFrame(g, images[2], frames[12], (screenWidth - previewWidth) / 2 - 2 * frames[12][2], y + (previewHeight - frames[12][3]) / 2);
	  drawFrame(g, images[2], frames[13], (screenWidth - previewWidth) / 2 + previewWidth + frames[13][2], y + (previewHeight - frames[13][3]) / 2);

	  y += previewHeight+spacing/2;
	  // The timer line is text 35 followed by the yes or no label for timerChoice; the width
	  // measured next places the arrows just outside that text.
	  midlet.font.drawText(g, screenWidth / 2, y+(frames[14][3]-ImageFont.lineHeight)/2, screenWidth, 1, 1, new StringBuffer().append(midlet.font.strings[35]).append(midlet.font.strings[yesNoItems[timerChoice]]).toString(), true);
      int textWidth = ImageFont.stringWidth(new StringBuffer().append(midlet.font.strings[35]).append(midlet.font.strings[yesNoItems[timerChoice]]).toString());

      drawFrame(g, images[2], frames[12], (screenWidth - textWidth) / 2 - 3 * frames[12][2], y+ (frames[14][3] - frames[12][3]) / 2);
      drawFrame(g, images[2], frames[13], (screenWidth + textWidth) / 2 + 2 * frames[13][2], y+(frames[14][3]-frames[13][3])/2);

	  // Steps down to the Start line by one bar height plus a quarter spacing, the same step used
	  // for the bar when Start is focused.
	  y += frames[17][3] + spacing/4;
      midlet.font.drawText(g, screenWidth / 2, y+ (frames[14][3] - ImageFont.lineHeight) / 2, screenWidth, 1, 1, midlet.font.strings[13], true);

  }

  /**
   * Key handler of game selection. Fire copies timerChoice into timerMode on every press; on Start
   * it records the variant in gameType and goes to the resume prompt (19) when hasSavedGame
   * reports a stored game, else to the rules shown before play (17).
   */
  private final void handleGameSelectKey(int keyCode) {

   	  if (KEY_NUM5 == keyCode || FIRE == gameAction) {
   		timerMode = timerChoice;
  		if (selection == 2) {
  			gameType = selectedGame;
  			selection = 0;
  			if(hasSavedGame())
  				setScreen(19);
  			else
  				setScreen(17);
  			return;
 	      } else
 	    	  selection = 2;
 	      return;
	    } else if ((KEY_NUM6 == keyCode) || (RIGHT == gameAction)) {
	      if (selection == 0) {
	    	  // Adding 7 steps back by one only when gameNames has 8 entries. This matches
	    	  // paintGameSelect, which draws (selectedGame + 7) % 8 on the right.
	    	  selectedGame = (selectedGame + 7) % gameNames.length;
		  }
	      else if (selection == 1)
	    	  timerChoice = (timerChoice + 1) % 2;
	      // Left and Right flip timerChoice between 0 and 1 on the timer item and do nothing on
	      // Start.
	      return;
	    } else if ((KEY_NUM4 == keyCode) || (LEFT == gameAction)) {
	      if (selection == 0) {
	    	  selectedGame = (selectedGame + 1) % gameNames.length;
		  }
	      else if (selection == 1)
	    	  timerChoice = (timerChoice + 1) % 2;
	      return;
	    } else if ((KEY_NUM2 == keyCode) || (UP == gameAction)) {
	    	// Adding 2 modulo 3 steps up with wrap-around: 0 goes to 2, 2 to 1 and 1 to 0.
	    	selection = (selection + 2) % 3;
	      return;
	    } else if ((KEY_NUM8 == keyCode) || (DOWN == gameAction)) {
	      selection = (selection + 1) % 3;
	      return;
	    } else {
	      return;
	    }

  }

  /**
   * Draws the first splash: the splash colour over the whole screen with images[1] centred.
   */
  private final void paintSplash(Graphics g) {
    paintBackdrop(g, splashColor, images[1]);
  }

  /**
   * Fire leaves the splash for the next screen in the start-up sequence kept by advanceScreen.
   */
  private final void handleSplashKey(int keyCode) {
    if (KEY_NUM5 == keyCode || (FIRE == gameAction)) {
      advanceScreen();
    }
  }

  /**
   * Draws the restart prompt over the live board so the game stays visible behind it.
   */
  private final void paintRestart(Graphics g) {
	    paintBoard(g);
	    paintRow(g, 0, 2 * spacing, titleRestart, true);
	    drawMenu(g, images[2], yesNoItems, spacing + itemHeight, selection);
	  }

  /**
   * Yes (item 1) resets the deal and returns to the board with gameFinished cleared; No returns to
   * the pause screen. selection is reset to 0 either way, and Up or Down toggles between the two
   * items.
   */
  private final void handleRestartKey(int keyCode) {
    if (keyCode == KEY_NUM5 || (FIRE == gameAction)) {
      if (selection == 1) {
        resetGame();
        loadImages(-1);
        gameFinished = false;
        setScreen(12);
      } else {
        setScreen(18);
      }
      selection = 0;
    } else if ((KEY_NUM2 == keyCode) || (UP == gameAction) || (KEY_NUM8 == keyCode) || (DOWN == gameAction)) {
      selection = (selection + 1) % 2;
    }
  }

  private final void paintQuit(Graphics g) {
	    paintBoard(g);
	    paintRow(g, 0, 2 * spacing, titleQuit, true);
	    drawMenu(g, images[2], yesNoItems, spacing + itemHeight, selection);
	  }

  /**
   * Yes saves the game before anything is cleared, because saveGame picks both the record id and
   * the variant block from gameType; with gameType already 8 it would write only the header, into
   * record 10. No returns to the pause screen.
   */
  private final void handleQuitKey(int keyCode) {

	    if (KEY_NUM5 == keyCode || (FIRE == gameAction)) {
	      if (selection == 1) {
	        saveGame();
	        gameType = 8;
	        resetGame();
	        gameFinished = false;
	        selection = 0;
	        loadImages(1);
	        setScreen(5);

	      } else
	        setScreen(18);

	      selection = 0;

	      return;
	    } else if ((KEY_NUM2 == keyCode) || (UP == gameAction) || (KEY_NUM8 == keyCode) || (DOWN == gameAction)) {
	    	selection = (selection + 1) % 2;
	    }
	  }

  /**
   * Draws and advances the board by one frame: it syncs the timer flag, lays out card frames,
   * deals or restores on first use, paints the scene, checks for the end of the game, then steps
   * the cursor and card animations. The pause, restart, quit and result screens call it too, so
   * all of this also runs on each of their repaints.
   */
  private final void paintBoard(Graphics g) {
	    // With timerMode 0 the clock stays paused; otherwise it runs whenever the game is
	    // unfinished and no deal is running.
	    if (timerMode == 0)
	      timerPaused = true;
	    else if (!gameFinished && !dealing) {
	      timerPaused = false;
	    }
	    buildCardFrames();


	    // bottomBarY is measured up from the screen bottom: the status box height, frames[10][2],
	    // one card height and the height of images[13] are subtracted in turn.
	    bottomBarY = screenHeight - statusBoxHeight - frames[10][2] - cardHeight;
	    bottomBarY -= images[13].getHeight();
	    // restored is set by loadGame and consumed on the first board paint, so the loaded layout
	    // is kept instead of a fresh deal. Without it the first paint deals a new game, and
	    // boardReady stops later paints from dealing again.
	    if (restored) {
	      restored = false;
	      boardReady = true;
	    }
	    else if (!boardReady) {
	      dealNewGame();
	      boardReady = true;
	    }
	    paintScene(g);

	    // The end of the game is judged only when no card is moving or queued, so nothing is
	    // decided mid-animation. The screen != 13 and != 14 tests stop a result screen, which
	    // repaints the board every frame, from running this block again.
	    if ((movingCount == 0) && (queuedCount == 0)) {
	      if (isGameWon() && screen != 13) {
	        resultTitle = titleWin;
	        // Record gameType + 2 is the one saveGame writes for this variant, so a finished game
	        // leaves nothing to resume. Only a win stores a score; both outcomes freeze the timer
	        // and keep the elapsed time in resultTime.
	        deleteRecord(gameType + 2);
	        resultTime = elapsedTime;
	        saveScore();
	        timerPaused = true;
	        gameFinished = true;
	        setScreen(13);
	      } else if (isGameLost() && !isGameWon() && screen != 14) {
	        resultTitle = titleLose;
	        deleteRecord(gameType + 2);
	        resultTime = elapsedTime;
	        timerPaused = true;
	        gameFinished = true;
	        setScreen(14);
	      }
	    }

	    // moveCursor returning true ends the glide. TriPeaks draws its cursor from images[8],
	    // Monte Carlo uses the grid cursor and the others use paintCursor; paintScene draws the
	    // cursor itself only when it is not moving.
	    if (cursorMoving) {
	      if (moveCursor())
	    	  cursorMoving = false;
	      if (gameType == 2)
	        drawFrame(g, images[8], cursorFrame(false), cursorX, cursorY);
	      else if (gameType != 7)
	        paintCursor(g);
	      else
	        paintGridCursor(g);
	    }
	    // start the next queued card once nothing is moving
	    if ((queuedCount != 0) && (movingCount == 0)) {
	    	// Queued cards start one at a time: the head of queuedCards moves into movingCards
	    	// only when movingCards is empty, and the rest of the queue shifts down one slot.
	    	// Example: with three cards queued, the second starts only after the first has landed
	    	// and left movingCards.
	    	movingCards[movingCount++] = queuedCards[0];
	      System.arraycopy(queuedCards, 1, queuedCards, 0, --queuedCount);
	    }
	    if (movingCount != 0)
	    {
	      // A null entry marks the end of a deal or stock run (tapGolf, tapScorpion and tapSpider
	      // add one); once it reaches slot 0 it sets dealFinished and is removed.
	      for (int j = 0; j < movingCount; j++) {
	        if (movingCards[j] == null)
	        {
	          if (j == 0) {
	            dealFinished = true;
	            System.arraycopy(movingCards, 1, movingCards, 0, --movingCount);
	          }

	        }
	        else
	        {
	          Card card = movingCards[j];
	          // A flipping card shows four quarter phases by step: the back (type 0), frame type
	          // 1, frame type 2, then the face. Example with steps 4: steps 0, 1, 2 and 3 show the
	          // back, type 1, type 2 and the face.
	          if (card.flipping) {
	            if (card.step >= 3 * card.steps / 4)
	            {
	              drawCard(g, card, true, false);
	            } else if (card.step >= card.steps / 2)
	            {
	              paintCard(g, card, 2);
	            }
	            else if (card.step >= card.steps / 4)
	            	paintCard(g, card, 1);
	            else
	            	paintCard(g, card, 0);
	          }
	          else if (card.isFaceUp()) {
	            drawCard(g, card, true, false);
	          } else if ((card.flipState == 0) && (!card.landed))
	          {
	            // A flying card with flipState 0 turns over during the move: type 1 for the first
	            // half, type 2 for the third quarter and the face from three quarters on.
	            if (card.step >= 3 * card.steps / 4)
	              drawCard(g, card, true, false);
	            else if (card.step >= card.steps / 2)
	            	paintCard(g, card, 2);
	            else
	            	paintCard(g, card, 1);
	          }
	          else if (card.flipState == -1) {
	            // flipState -1 runs the same sequence backwards: the face until half way, then
	            // type 2, then type 1 in the last quarter.
	            if (card.step >= 3 * card.steps / 4)
	            	paintCard(g, card, 1);
	            else if (card.step >= card.steps / 2)
	            	paintCard(g, card, 2);
	            else
	              drawCard(g, card, true, false);

	          }
	          else {
	            // Any other card travels face down.
	            drawCardBack(g, card.x, card.y);
	          }
	          // moveStep advances a non-flipping card, and a true result ends its flight: the
	          // later entries shift down over it, it is marked landed, and its flipState moves one
	          // stage (-1 to 0, 0 to 1). dealing ends when a card lands with nothing left in the
	          // queue.
	          if ((!card.flipping) && (card.moveStep())) {
	            System.arraycopy(movingCards, j + 1, movingCards, j, --movingCount - j);
	            card.moving = false;
	            card.landed = true;
	            if (queuedCount == 0)
	              dealing = false;
	            card.step = 0;
	            if (card.flipState == -1)
	              card.flipState = 0;
	            else if (card.flipState == 0)
	              card.flipState = 1;
	          }
	          else if ((card.flipping) && (card.landed)) {
	            // A landed flipping card advances one step per frame; when step reaches steps it
	            // becomes face up (flipState 1) and leaves movingCards.
	            if (++card.step == card.steps) {
	              card.flipState = 1;
	              card.flipping = false;
	              card.moving = false;
	              card.step = 0;
	              System.arraycopy(movingCards, j + 1, movingCards, j, --movingCount - j);
	            }
	          }
	        }
	      }
	    }
	  }

  /**
   * Board keys are ignored while any card is moving or queued and while completedColumn holds a
   * column index instead of -1; otherwise the key goes to the current variant's handler.
   */
  private final void handleBoardKey(int keyCode) {
    if ((movingCount != 0) || (queuedCount != 0) || (completedColumn != -1)) {
      return;
    }
    switch (gameType) {
    case 0:
      handleKlondikeKey(keyCode);
      break;
    case 1:
      handleSpiderKey(keyCode);
      break;
    case 2:
      handleTriPeaksKey(keyCode);
      break;
    case 3:
      handleFreeCellKey(keyCode);
      break;
    case 4:
      handleGolfKey(keyCode);
      break;
    case 5:
      handleCanfieldKey(keyCode);
      break;
    case 6:
      handleScorpionKey(keyCode);
      break;
    case 7:
      handleMonteCarloKey(keyCode);
    }
  }

  /**
   * Draws the board of the current variant: background, stock, the variant's piles, the cursor
   * when idle, and the status bar last so it stays on top.
   */
  public final void paintScene(Graphics g)
  {
    paintBackground(g);
    // FreeCell, Monte Carlo and TriPeaks skip the shared stock here, and TriPeaks draws its own.
    // Klondike and Canfield pass stockVisible as the count to show; the others pass stockCount.
    if ((gameType != 3) && (gameType != 7) && (gameType != 2))
    {
    	paintStock(g, gameType != 5 && gameType != 0 ? stockCount : stockVisible, piles[0].column * columnWidth, stockY, true);
    }
    switch (gameType) {
     case 0:
      paintKlondike(g);
      break;
     case 1:
      paintSpider(g);
      break;
     case 2:
      paintTriPeaksStock(g);
      paintTriPeaks(g);
      break;
     case 3:
      paintFreeCell(g);
      break;
     case 4:
      paintGolf(g);
      break;
     case 5:
      paintCanfield(g);
      break;
     case 6:
      paintScorpion(g);
      break;
     case 7:
      paintMonteCarlo(g);
      break;
    }

    // While the cursor glides or a deal runs, paintBoard draws the cursor instead, so it is never
    // drawn twice.
    if ((!cursorMoving) && (!dealing)) {
      if (gameType == 2) {
        drawFrame(g, images[8], cursorFrame(false), cursorX, cursorY);
      }
      else if (gameType != 7)
        paintCursor(g);
      else {
        paintGridCursor(g);
      }
    }

    paintStatusBar(g);
  }

  /**
   * Draws Canfield in layers: the base frames, the tableau cards, one step of a pending deal
   * animation, then the waste on top.
   */
  public final void paintCanfield(Graphics g)
  {
    paintCanfieldBase(g);
    paintCanfieldCards(g);
    if (dealAnimationPending)
      animateCanfieldDeal();
    paintCanfieldWaste(g);
  }

  /**
   * Fire taps at the cursor unless it is still gliding. Direction keys move the cursor only with
   * no card moving or queued, and the direction is passed as gameAction, so the digit keys steer
   * through the game action the device maps them to.
   */
  private final void handleCanfieldKey(int keyCode)
  {
    if ((keyCode == KEY_NUM5 || (FIRE == gameAction)) && (!cursorMoving)) {
      tapCanfield();
    } else if (((keyCode == KEY_NUM6 || (RIGHT == gameAction)) ||
    			(keyCode == KEY_NUM4 || (LEFT == gameAction)) ||
    			(keyCode == KEY_NUM2 || (UP == gameAction)) ||
    			(keyCode == KEY_NUM8 || (DOWN == gameAction))
    		) &&
    		(movingCount == 0 && queuedCount == 0)) {
      moveCursorCanfield(gameAction);
    }
  }

  /**
   * Writes the Canfield block after the common header. Each pile is preceded by its length as 16 +
   * size * 29, computed rather than taken from the bytes, so it matches only while toBytes writes
   * 16 bytes plus 29 per card; loadCanfield reads exactly that many. Example: a 4-card pile is
   * prefixed with 132.
   */
  public final void saveCanfield()
  {
    try {
      dataOut.writeInt(tableauStart);
      dataOut.writeLong(lastTapTime);
      dataOut.writeBoolean(inTableau);
      dataOut.writeInt(spreadLimit);
      dataOut.writeInt(stockCount);
      dataOut.writeInt(stockVisible);
      dataOut.writeInt(drawCount);
      dataOut.writeInt(firstFoundation);
      dataOut.writeInt(foundationBase);
      dataOut.writeBoolean(dealFinished);
      for (int j = 0; j < tableau.length; j++) {
        // Only slot tableauStart and slots tableauStart + 3 to tableauStart + 6 are stored.
        // loadCanfield uses the same test and marks every other slot unused with size -1.
        if ((j == tableauStart) || ((j > (tableauStart + 2)) && (j < (tableauStart + 7)))) {
          dataOut.writeInt(16 + tableau[j].size * 29);
          dataOut.write(tableau[j].toBytes());
        }
      }

      tableau = null;
      // The drawn cards are saved as one flag and, when the first slot is set, all three cards
      // with no per-card flag, so the loader expects all three to be present.
      if (drawnCards[0] == null)
        dataOut.writeBoolean(false);
      else {
        dataOut.writeBoolean(true);
        for (int j = 0; j < drawnCards.length; j++) {
          dataOut.write(drawnCards[j].toBytes());
        }
      }
      drawnCards = null;
      // loadCanfield reads back six column values, so pileColumns must hold six entries here.
      for (int j = 0; j < pileColumns.length; j++) {
        dataOut.writeInt(pileColumns[j]);
      }
      // Only the stock is written ahead of the foundations; piles from 1 up to firstFoundation - 1
      // are skipped, and loadCanfield rebuilds piles[1] from the stock instead.
      dataOut.writeInt(16 + piles[0].size * 29);
      dataOut.write(piles[0].toBytes());
      int j;
      for (j = firstFoundation; j < piles.length; j++) {
        dataOut.writeInt(16 + piles[j].size * 29);
        dataOut.write(piles[j].toBytes());
        piles[j] = null;
      }
      piles = null;
    } catch (Exception e) {
      System.out.println("ERREUR PENDANT LA SAUVEGARDE DU JEU");
      e.printStackTrace();
    }
  }

  public final void loadCanfield()
  {
    // Fixed sizes for this type: 3 drawn cards, 6 pile columns and 6 piles. These must match what
    // saveCanfield wrote.
    drawnCards = new Card[3];
    pileColumns = new int[6];
    piles = new Pile[6];
    try {
      tableauStart = dataIn.readInt();
      lastTapTime = dataIn.readLong();
      inTableau = dataIn.readBoolean();
      spreadLimit = dataIn.readInt();
      stockCount = dataIn.readInt();
      stockVisible = dataIn.readInt();
      drawCount = dataIn.readInt();
      firstFoundation = dataIn.readInt();
      foundationBase = dataIn.readInt();
      dealFinished = dataIn.readBoolean();
      // tableau must already be allocated, as loadGame does with tableauSize entries; every slot
      // gets a fresh 13-card pile and slots not stored get size -1.
      for (int j = 0; j < tableau.length; j++) {
        tableau[j] = new Pile(13, j);
        if ((j == tableauStart) || ((j > (tableauStart + 2)) && (j < (tableauStart + 7)))) {
          int len = dataIn.readInt();
          byte[] tmp = new byte[len];
          dataIn.readFully(tmp);
          tableau[j].fromBytes(tmp);
        } else {
          tableau[j].size = -1;
        }
      }
      if (dataIn.readBoolean()) {
        for (int j = 0; j < drawnCards.length; j++) {
          drawnCards[j] = new Card();
          byte[] tmp = new byte[29];
          dataIn.readFully(tmp);
          drawnCards[j].fromBytes(tmp);
        }
      }
      for (int j = 0; j < pileColumns.length; j++) {
        pileColumns[j] = dataIn.readInt();
      }
      // The stock holds up to 35 cards at column tableauStart and the waste sits one column to its
      // right.
      piles[0] = new Pile(35, tableauStart);
      piles[1] = new Pile(35, tableauStart + 1);
      int len = dataIn.readInt();
      byte[] tmp = new byte[len];
      dataIn.readFully(tmp);
      piles[0].fromBytes(tmp);
      // rebuild the waste from the top of the stock
      for (int j = 1; j <= (stockCount - stockVisible); j++) {
        // Example: stockCount 10 and stockVisible 7 push cards[9], cards[8] and cards[7] in that
        // order, so cards[7] ends on top of the waste.
        piles[1].push(piles[0].cards[(stockCount - j)]);
      }
      for (int j = firstFoundation; j < piles.length; j++) {
        // Foundation j sits at column j + tableauStart + 1, the numbering tapCanfield uses to map
        // a card's column back to its pile index.
        piles[j] = new Pile(13, j + tableauStart + 1);
        // The length prefix read here is the 16 + size * 29 value written by saveCanfield.
        len = dataIn.readInt();
        tmp = new byte[len];
        dataIn.readFully(tmp);
        piles[j].fromBytes(tmp);
      }
    }
    catch (Exception e) {
      System.out.println("ERREUR PENDANT LE CHARGEMENT DU JEU");
      e.printStackTrace();
    }
  }

  /**
   * Handles Fire in Canfield. On the stock column outside the tableau, a non-empty stock draws
   * drawCount cards and an empty one turns the tap into cancelling the current selection;
   * everywhere else selectCanfieldColumn takes the tap.
   */
  public final void tapCanfield()
  {
    if ((!inTableau) && (cursorColumn == piles[0].column)) {
      if (piles[0].size > 0) {
        drawFromStock(drawCount);
        return;
      }

      if (selectedCard == null)
      {
        return;
      }
      if (selectedCard.inTableau)
      {
        Pile pile = tableau[selectedCard.column];
        // A tableau selection is a run at the top of its column, so clearing walks down from the
        // top while cards are still selected.
        for (int j = pile.size - 1; j >= 0 && pile.cards[j].selected; j--) {
          pile.cards[j].selected = false;
        }
      } else {
        // With foundation piles[j] at column j + tableauStart + 1, subtracting tableauStart + 1
        // gives j; with tableauStart 0, a card in column 3 maps to piles[2].
        piles[(selectedCard.column - tableauStart - 1)].top().selected = false;
      }
      selectedCard = null;
      return;
    }
    selectCanfieldColumn();
  }

  /**
   * Draws Golf: the foundations in mode 0, one step of a pending deal animation, then the tableau
   * cards.
   */
  public final void paintGolf(Graphics g) {
    paintFoundations(g, 0);
    if (dealAnimationPending)
      animateGolfDeal();
    paintGolfCards(g);
  }

  /**
   * Same routing as the other variants: Fire taps when the cursor is still, and directions move
   * the cursor only with no card moving or queued.
   */
  private final void handleGolfKey(int keyCode)
  {
    if ((keyCode == KEY_NUM5 || (FIRE == gameAction)) && (!cursorMoving))
      tapGolf();
    else if (((keyCode == KEY_NUM6 || (RIGHT == gameAction)) ||
			(keyCode == KEY_NUM4 || (LEFT == gameAction)) ||
			(keyCode == KEY_NUM2 || (UP == gameAction)) ||
			(keyCode == KEY_NUM8 || (DOWN == gameAction))
		) &&
		(movingCount == 0 && queuedCount == 0))
      moveCursorGolf(gameAction);
  }

  /**
   * Writes the Golf block: four scalar fields, tableau columns 1 to 7, pileColumns, then both
   * piles, each with the 16 + size * 29 length prefix that loadGolf reads back.
   */
  public final void saveGolf()
  {
    try
    {
      dataOut.writeBoolean(inTableau);
      dataOut.writeInt(stockCount);
      dataOut.writeInt(drawCount);
      dataOut.writeInt(firstFoundation);
      for (int j = 0; j < tableau.length; j++)
      {
        // Only tableau slots 1 to 7 are stored. loadGolf marks slot 0 and any slot above 7 as
        // unused with size -1.
        if ((j > 0) && (j < 8)) {
          dataOut.writeInt(16 + tableau[j].size * 29);
          dataOut.write(tableau[j].toBytes());
        }
      }
      tableau = null;
      for (int j = 0; j < pileColumns.length; j++)
        dataOut.writeInt(pileColumns[j]);
      for (int j = 0; j < piles.length; j++)
      {
        dataOut.writeInt(16 + piles[j].size * 29);
        dataOut.write(piles[j].toBytes());
      }
      piles = null;
    }
    catch (Exception e) {
      System.out.println("ERREUR PENDANT LA SAUVEGARDE DU JEU");
      e.printStackTrace();
    }
  }

  /**
   * Reads the Golf block into two piles and two pile columns. Each loaded tableau column gets a
   * 20-card capacity and its run start rebuilt by updateRunStart.
   */
  public final void loadGolf()
  {
    pileColumns = new int[2];
    piles = new Pile[2];
    try {
      inTableau = dataIn.readBoolean();
      stockCount = dataIn.readInt();
      drawCount = dataIn.readInt();
      firstFoundation = dataIn.readInt();
      for (int j = 0; j < tableau.length; j++) {
        tableau[j] = new Pile(20, j);
        if ((j < 1) || (j > 7))
          tableau[j].size = -1;
        else {
          int len = dataIn.readInt();
          byte[] tmp = new byte[len];
          dataIn.readFully(tmp);
          tableau[j].fromBytes(tmp);
          updateRunStart(j);
        }
      }
      for (int j = 0; j < pileColumns.length; j++) {
        pileColumns[j] = dataIn.readInt();
      }
      // The stock is sized to the saved stockCount at column 3 and the foundation holds up to 52
      // at column 5; firstFoundation is set to 1 whatever value was read.
      piles[0] = new Pile(stockCount, 3);
      firstFoundation = 1; piles[1] = new Pile(52, 5);

      for (int j = 0; j < piles.length; j++) {
        int len = dataIn.readInt();
        byte[] tmp = new byte[len];
        dataIn.readFully(tmp);
        piles[j].fromBytes(tmp);
      }
    }
    catch (Exception e) {
      System.out.println("ERREUR PENDANT LE CHARGEMENT DU JEU");
      e.printStackTrace();
    }
  }

  /**
   * Golf is won when the foundation holds all 52 cards or no tableau column has a card; slots with
   * size -1 count as empty.
   */
  public final boolean isGolfWon()
  {
    if (piles[1].size == 52)
      return true;
    for (int j = 0; j < tableau.length; j++) {
      if (tableau[j].size > 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Golf is lost only with the stock empty and no column whose top card fitsGolf on the foundation
   * top; while the stock has cards the game goes on.
   */
  public final boolean isGolfLost()
  {
    if (stockCount == 0)
    {
      for (int j = 0; j < tableau.length; j++) {
        if ((tableau[j].size > 0) &&
          fitsGolf(tableau[j].top(), piles[1].top())) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Handles Fire in Golf. On the stock, the top card goes to the foundation when nothing is
   * moving; once the stock is empty, each such tap also appends a null to movingCards, the marker
   * paintBoard turns into dealFinished.
   */
  public final void tapGolf()
  {
    if (!inTableau) {
      if ((movingCount == 0) && (stockCount > 0)) {
        sendToPile(piles[0].top(), false);
      }
      if (stockCount == 0)
        movingCards[(movingCount++)] = null;
    } else if (tableau[cursorColumn].size > 0) {
      Pile pile = tableau[cursorColumn];
      // A tableau card moves only if it fits the foundation top and nothing is moving or queued.
      // The cursor target uses pile.size as it stands after sendToPile: with tableauY 50,
      // cardOffset 10 and 3 cards left, targetY is 80; an empty column gives tableauY +
      // cardOffset.
      if ((movingCount == 0) && (queuedCount == 0) && fitsGolf(pile.top(), piles[1].top())) {
        sendToPile(pile.top(), false);
        targetY = (tableauY + (pile.size == 0 ? cardOffset : pile.size * cardOffset));
        setCursorTarget((cursorColumn * columnWidth) + 6, targetY);
        cursorRow -= 1;
      }
    }
  }

  /**
   * Draws Klondike: the tableau cards, one step of a pending deal animation, the foundations in
   * mode 1, then the waste.
   */
  public final void paintKlondike(Graphics g) {
    paintKlondikeCards(g);
    if (dealAnimationPending)
      animateKlondikeDeal();
    paintFoundations(g, 1);
    paintKlondikeWaste(g);
  }

  private final void handleKlondikeKey(int keyCode)
  {
    if ((keyCode == KEY_NUM5 || (FIRE == gameAction)) && (!cursorMoving))
      tapKlondike();
    else if (((keyCode == KEY_NUM6 || (RIGHT == gameAction)) ||
			(keyCode == KEY_NUM4 || (LEFT == gameAction)) ||
			(keyCode == KEY_NUM2 || (UP == gameAction)) ||
			(keyCode == KEY_NUM8 || (DOWN == gameAction))
		) &&
		(movingCount == 0 && queuedCount == 0))
      moveCursorKlondike(gameAction);
  }

  /**
   * Writes the Klondike block in the order loadKlondike reads: scalar state, the seven tableau
   * columns, the drawn cards, pileColumns, the stock, then the foundations. It matches
   * saveCanfield except that foundationBase is not stored.
   */
  public final void saveKlondike()
  {
    try {
      dataOut.writeInt(tableauStart);
      dataOut.writeLong(lastTapTime);
      dataOut.writeBoolean(inTableau);
      dataOut.writeInt(spreadLimit);
      dataOut.writeInt(stockCount);
      dataOut.writeInt(stockVisible);
      dataOut.writeInt(drawCount);
      dataOut.writeInt(firstFoundation);
      dataOut.writeBoolean(dealFinished);
      for (int j = 0; j < tableau.length; j++) {
        // Stores the seven tableau slots tableauStart to tableauStart + 6. loadKlondike reads the
        // same range and marks the rest unused.
        if ((j < tableauStart) || (j > (tableauStart + 6)))
          continue;
        dataOut.writeInt(16 + tableau[j].size * 29);
        dataOut.write(tableau[j].toBytes());
      }


      tableau = null;
      // As in saveCanfield, the three drawn cards follow a single flag only when the first slot is
      // set.
      if (drawnCards[0] == null)
        dataOut.writeBoolean(false);
      else {
        dataOut.writeBoolean(true);
        for (int j = 0; j < drawnCards.length; j++) {
          dataOut.write(drawnCards[j].toBytes());
        }
      }
      drawnCards = null;
      for (int j = 0; j < pileColumns.length; j++) {
        dataOut.writeInt(pileColumns[j]);
      }
      dataOut.writeInt(16 + piles[0].size * 29);
      dataOut.write(piles[0].toBytes());
      int j;
      for (j = firstFoundation; j < piles.length; j++) {
        dataOut.writeInt(16 + piles[j].size * 29);
        dataOut.write(piles[j].toBytes());
      }
      piles = null;
    }
    catch (Exception e) {
      System.out.println("ERREUR PENDANT LA SAUVEGARDE DU JEU");
      e.printStackTrace();
    }
  }

  /**
   * Reads the Klondike block. It follows loadCanfield except that tableau columns hold up to 20
   * cards and no foundationBase is read, so the two block formats cannot stand in for each other.
   */
  public final void loadKlondike()
  {
    drawnCards = new Card[3];
    pileColumns = new int[6];
    piles = new Pile[6];
    try {
      tableauStart = dataIn.readInt();
      lastTapTime = dataIn.readLong();
      inTableau = dataIn.readBoolean();
      spreadLimit = dataIn.readInt();
      stockCount = dataIn.readInt();
      stockVisible = dataIn.readInt();
      drawCount = dataIn.readInt();
      firstFoundation = dataIn.readInt();
      dealFinished = dataIn.readBoolean();
      for (int j = 0; j < tableau.length; j++) {
        tableau[j] = new Pile(20, j);
        if ((j >= tableauStart) && (j <= (tableauStart + 6))) {
          int len = dataIn.readInt();
          byte[] tmp = new byte[len];
          dataIn.readFully(tmp);
          tableau[j].fromBytes(tmp);
        } else {
          tableau[j].size = -1;
        }
      }
      if (dataIn.readBoolean()) {
        for (int j = 0; j < drawnCards.length; j++) {
          drawnCards[j] = new Card();
          byte[] tmp = new byte[29];
          dataIn.readFully(tmp);
          drawnCards[j].fromBytes(tmp);
        }
      }
      for (int j = 0; j < pileColumns.length; j++) {
        pileColumns[j] = dataIn.readInt();
      }
      // Stock and waste sit at columns tableauStart and tableauStart + 1, and foundation j at
      // column j + tableauStart + 1.
      piles[0] = new Pile(35, tableauStart);
      piles[1] = new Pile(35, tableauStart + 1);
      int len = dataIn.readInt();
      byte[] tmp = new byte[len];
      dataIn.readFully(tmp);
      piles[0].fromBytes(tmp);
      // Same waste rebuild as in loadCanfield: the top stockCount - stockVisible stock cards are
      // pushed back onto piles[1].
      for (int j = 1; j <= (stockCount - stockVisible); j++) {
        piles[1].push(piles[0].cards[(stockCount - j)]);
      }
      for (int j = firstFoundation; j < piles.length; j++) {
        piles[j] = new Pile(13, j + tableauStart + 1);
        len = dataIn.readInt();
        tmp = new byte[len];
        dataIn.readFully(tmp);
        piles[j].fromBytes(tmp);
      }
    }
    catch (Exception e) {
      System.out.println("ERREUR PENDANT LE CHARGEMENT DU JEU");
      e.printStackTrace();
    }
  }

  /**
   * Handles Fire in Klondike the same way tapCanfield does, differing only in how a foundation
   * card's column maps to a pile index.
   */
  public final void tapKlondike()
  {
    if ((!inTableau) && (cursorColumn == piles[0].column)) {
      if (piles[0].size > 0) {
        drawFromStock(drawCount);
        return;
      }

      if (selectedCard == null)
      {
        return;
      }
      if (selectedCard.inTableau)
      {
        Pile pile = tableau[selectedCard.column];
        for (int j = pile.size - 1; j >= 0 && pile.cards[j].selected; j--) {
          pile.cards[j].selected = false;
        }
      } else {
        // Foundation columns are counted from the column of piles[firstFoundation]. Example:
        // firstFoundation 2, piles[2].column 6 and a card in column 8 give piles[4].
        piles[(firstFoundation + selectedCard.column - piles[firstFoundation].column)].top().selected = false;
      }
      selectedCard = null;
      return;
    }
    selectKlondikeColumn();
  }

  public final void paintTriPeaks(Graphics g) {
    paintFoundations(g, 0);
    if (dealAnimationPending)
      animateTriPeaksDeal();
    paintTriPeaksCards(g);
  }

  private final void handleTriPeaksKey(int keyCode)
  {
    if ((keyCode == KEY_NUM5 || (FIRE == gameAction)) && (!cursorMoving))
      tapTriPeaks();
    else if (((keyCode == KEY_NUM6 || (RIGHT == gameAction)) ||
			(keyCode == KEY_NUM4 || (LEFT == gameAction)) ||
			(keyCode == KEY_NUM2 || (UP == gameAction)) ||
			(keyCode == KEY_NUM8 || (DOWN == gameAction))
		) &&
		(movingCount == 0 && queuedCount == 0))
      moveCursorTriPeaks(gameAction);
  }

  /**
   * Writes the TriPeaks block: scalars including peaksCleared, pileColumns, the stock and
   * foundation piles, then the 4 x 10 peak grid row by row. No tableau is written for this
   * variant.
   */
  public final void saveTriPeaks()
  {
    try {
      dataOut.writeBoolean(inTableau);
      dataOut.writeInt(spreadLimit);
      dataOut.writeInt(stockCount);
      dataOut.writeInt(drawCount);
      dataOut.writeInt(firstFoundation);
      dataOut.writeInt(peaksCleared);
      for (int j = 0; j < pileColumns.length; j++) {
        dataOut.writeInt(pileColumns[j]);
      }
      for (int j = 0; j < piles.length; j++) {
        dataOut.writeInt(16 + piles[j].size * 29);
        dataOut.write(piles[j].toBytes());
      }
      piles = null;
      // one flag per slot, followed by the card when the slot is used
      for (int j = 0; j < peakCards.length; j++) {
        for (int k = 0; k < peakCards[j].length; k++) {
          if (peakCards[j][k] != null) {
            dataOut.writeBoolean(true);
            dataOut.write(peakCards[j][k].toBytes());
            peakCards[j][k] = null;
          } else {
            dataOut.writeBoolean(false);
          }
        }
      }
      peakCards = null;
    }
    catch (Exception e) {
      System.out.println("ERREUR PENDANT LA SAUVEGARDE DU JEU");
      e.printStackTrace();
    }
  }


  /**
   * Reads the TriPeaks block. The grid is rebuilt as 4 rows of 10, read rows outer and columns
   * inner exactly as saveTriPeaks wrote them, 40 flags in all.
   */
  public final void loadTriPeaks()
  {
    piles = new Pile[9];
    peakCards = new Card[4][10];
    pileColumns = new int[2];
    try {
      inTableau = dataIn.readBoolean();
      spreadLimit = dataIn.readInt();
      stockCount = dataIn.readInt();
      drawCount = dataIn.readInt();
      firstFoundation = dataIn.readInt();
      peaksCleared = dataIn.readInt();
      for (int j = 0; j < pileColumns.length; j++) {
        pileColumns[j] = dataIn.readInt();
      }
      // piles ends up with two entries, stock and foundation, whatever was allocated above. This
      // matches the two piles that saveTriPeaks writes for this layout.
      piles = new Pile[2];
      // The stock's capacity is the saved stockCount, and firstFoundation is set to 1 whatever was
      // read, so the foundation is piles[1], the pile isGameWon checks.
      piles[0] = new Pile(stockCount, pileColumns[0]);
      firstFoundation = 1; piles[1] = new Pile(52, pileColumns[1]);

      for (int j = 0; j < piles.length; j++) {
        int len = dataIn.readInt();
        byte[] tmp = new byte[len];
        dataIn.readFully(tmp);
        piles[j].fromBytes(tmp);
      }
      for (int j = 0; j < peakCards.length; j++) {
        for (int k = 0; k < peakCards[j].length; k++) {
          if (dataIn.readBoolean()) {
            peakCards[j][k] = new Card();
            byte[] tmp = new byte[29];
            dataIn.readFully(tmp);
            peakCards[j][k].fromBytes(tmp);
          } else {
            peakCards[j][k] = null;
          }
        }
      }
    }
    catch (Exception e) {
      System.out.println("ERREUR PENDANT LE CHARGEMENT DU JEU");
      e.printStackTrace();
    }
  }



  /**
   * Handles Fire in TriPeaks. On the stock, the top card is played to the foundation and the
   * cursor moves to the new stock top, or up into the grid once the stock is empty. In the grid, a
   * card plays only when isNextRank accepts it against the foundation top and nothing is moving or
   * queued.
   */
  public final void tapTriPeaks()
  {
    if (!inTableau) {
      if ((movingCount == 0) && (stockCount > 0)) {
        playPeakCard(piles[0].top());
      }
      if (stockCount != 0)
      {
        // The stock is fanned 2 pixels per card, so the cursor x follows the last card: with the
        // stock in column 0 and 5 cards left, targetX is 0 + 8 + 6 = 14.
        targetX = (piles[0].column * columnWidth) + ((stockCount - 1) * 2) + 6;
        targetY = stockY + cardOffset;
        setCursorTarget(targetX, targetY);
      }
      else
      {
        moveCursorTriPeaks(UP);
      }
    } else if ((movingCount == 0) && (queuedCount == 0) &&
      isNextRank(peakCards[cursorRow][cursorColumn], piles[1].top())) {
      playPeakCard(peakCards[cursorRow][cursorColumn]);

      // Row 3 holds the three peak tops, so playing a card there counts one more cleared peak.
      // Three cleared peaks is a win in isGameWon.
      if (cursorRow == 3)
        peaksCleared += 1;
      // uncover the cards resting on the one just played
      if ((cursorColumn != 0) && (cursorRow != 3) && (peakCards[cursorRow][(cursorColumn - 1)] == null) && (peakCards[(cursorRow + 1)][(cursorColumn - 1)] != null))
      {
        // The card at row r + 1, column c - 1 rests on cells (r, c - 1) and (r, c), so it turns
        // face up once both are empty. Example: playing (0, 4) with (0, 3) already empty uncovers
        // (1, 3). Row 3 has no row 4, and columns 0 and 9 lack a neighbour on one side, hence the
        // guards.
        turnFaceUp(peakCards[(cursorRow + 1)][(cursorColumn - 1)]);
      }
      if ((cursorColumn != 9) && (cursorRow != 3) && (peakCards[cursorRow][(cursorColumn + 1)] == null) && (peakCards[(cursorRow + 1)][cursorColumn] != null))
      {
        // Likewise the card at (r + 1, c) rests on (r, c) and (r, c + 1) and is uncovered when (r,
        // c + 1) is already empty.
        turnFaceUp(peakCards[(cursorRow + 1)][cursorColumn]);
      }
      // The argument picks the cursor move direction after a play: RIGHT when on the left half of
      // the grid (column below 5), LEFT otherwise, and DOWN once all three peaks are cleared.
      if (peaksCleared != 3)
        if (cursorColumn < 5)
          moveCursorTriPeaks(RIGHT);
        else
          moveCursorTriPeaks(LEFT);
      else
        moveCursorTriPeaks(DOWN);
    }
  }

  /**
   * Draws Scorpion: its columns, one step of a pending deal animation, then the foundation tops.
   */
  public final void paintScorpion(Graphics g) {
    paintScorpionColumns(g);
    if (dealAnimationPending)
      animateScorpionDeal();
    paintFoundationTops(g);
  }

  private final void handleScorpionKey(int keyCode)
  {
    if ((keyCode == KEY_NUM5 || (FIRE == gameAction)) && (!cursorMoving))
      tapScorpion();
    else if (((keyCode == KEY_NUM6 || (RIGHT == gameAction)) ||
			(keyCode == KEY_NUM4 || (LEFT == gameAction)) ||
			(keyCode == KEY_NUM2 || (UP == gameAction)) ||
			(keyCode == KEY_NUM8 || (DOWN == gameAction))
		) &&
		(movingCount == 0 && queuedCount == 0))
      moveCursorScorpion(gameAction);
  }

  /**
   * Writes the Scorpion block: scalar state including completedSuits and completedColumn, the
   * seven columns from tableauStart, then every pile with its length prefix.
   */
  public final void saveScorpion()
  {
    try {
      dataOut.writeInt(tableauStart);
      dataOut.writeLong(lastTapTime);
      dataOut.writeBoolean(inTableau);
      dataOut.writeInt(spreadLimit);
      dataOut.writeInt(stockCount);
      dataOut.writeInt(firstFoundation);
      dataOut.writeInt(completedSuits);
      dataOut.writeInt(completedColumn);
      dataOut.writeBoolean(dealFinished);
      for (int j = 0; j < tableau.length; j++) {
        // This test is the same range as tableauStart to tableauStart + 6 used by loadScorpion.
        if ((j > (tableauStart - 1)) && (j < (tableauStart + 7))) {
          dataOut.writeInt(16 + tableau[j].size * 29);
          dataOut.write(tableau[j].toBytes());
        }
      }
      tableau = null;
      for (int j = 0; j < piles.length; j++) {
        dataOut.writeInt(16 + piles[j].size * 29);
        dataOut.write(piles[j].toBytes());
      }
      piles = null;
    }
    catch (Exception e) {
      System.out.println("ERREUR PENDANT LA SAUVEGARDE DU JEU");
      e.printStackTrace();
    }
  }

  /**
   * Reads the Scorpion block. Stored columns get a 104-card capacity and other slots are default
   * piles with size -1. The stock's capacity is the saved stockCount, foundations from
   * firstFoundation hold 13 at column j + tableauStart + 2, and all five piles are then read in
   * index order.
   */
  public final void loadScorpion()
  {
    piles = new Pile[5];
    try {
      tableauStart = dataIn.readInt();
      lastTapTime = dataIn.readLong();
      inTableau = dataIn.readBoolean();
      spreadLimit = dataIn.readInt();
      stockCount = dataIn.readInt();
      firstFoundation = dataIn.readInt();
      completedSuits = dataIn.readInt();
      completedColumn = dataIn.readInt();
      dealFinished = dataIn.readBoolean();
      for (int j = 0; j < tableau.length; j++) {
        if ((j >= tableauStart) && (j <= (tableauStart + 6))) {
          tableau[j] = new Pile(104, j);
          int len = dataIn.readInt();
          byte[] tmp = new byte[len];
          dataIn.readFully(tmp);
          tableau[j].fromBytes(tmp);
        } else {
          tableau[j] = new Pile();
          tableau[j].size = -1;
        }
      }
      piles[0] = new Pile(stockCount, tableauStart);
      for (int j = firstFoundation; j < piles.length; j++) {
        piles[j] = new Pile(13, j + tableauStart + 2);
      }
      for (int j = 0; j < piles.length; j++) {
        int len = dataIn.readInt();
        byte[] tmp = new byte[len];
        dataIn.readFully(tmp);
        piles[j].fromBytes(tmp);
      }
    }
    catch (Exception e) {
      System.out.println("ERREUR PENDANT LE CHARGEMENT DU JEU");
      e.printStackTrace();
    }
  }



  /**
   * Handles Fire in Scorpion. In the tableau it selects a run, drops it on a target column or
   * cancels; on the stock it deals the remaining stock across the columns and then checks each
   * column for a finished run.
   */
  public final void tapScorpion()
  {
    Pile pile = tableau[cursorColumn];

    if (inTableau) {
      if (selectedCard != null) {
        // tapping the selected run again drops the selection
        if ((pile.size > 0) && (pile.top().selected)) {
          for (int j = pile.size - 1; j >= 0 && pile.cards[j].selected; j--) {
            pile.cards[j].selected = false;
          }
          selectedCard = null;
          return;
        }

        // A drop is accepted when the target is empty and the run starts with a king (rank 13), or
        // when the target has cards and fitsScorpion accepts the selected card on its top.
        // Anything else only clears the selection in its source column.
        if (((pile.size != 0) || (selectedCard.rank != 13)) && ((pile.size <= 0) || !fitsScorpion(selectedCard, pile.top()))) {
          Pile pi_ = tableau[selectedCard.column];
          for (int j = pi_.size - 1; j >= 0 && pi_.cards[j].selected; j--) {
            pi_.cards[j].selected = false;
          }
          selectedCard = null;
          return;
        }

        dropSelection();
        // After dropSelection, cursorRow is recomputed relative to the visible part of the target
        // column, and the cursor glides to one card offset below it.
        cursorRow = (pile.lastIndex - pile.offset);
        setCursorTarget(cursorX, tableauY + (cursorRow + 1) * cardOffset);
        // When the moved run leaves an ace on top, the scan walks down while each card is face up
        // and fits on the one below; stopping on a king means a complete king-to-ace run. Example:
        // K down to A in order, all face up, ends the scan on the king, so completedColumn is set
        // and completedSuits rises by one.
        if ((pile.size > 0) && (pile.top().rank == 1)) {
          int j;
          for (j = pile.size - 1; (j > 0) &&
            pile.cards[(j - 1)].isFaceUp() &&
            fitsScorpion(pile.cards[j], pile.cards[(j - 1)]); j--);
          if (pile.cards[j].rank == 13) {
            completedColumn = cursorColumn;
            completedSuits += 1;
          }
          return;
        }
      } else if (pile.size > 0) {
        // Selects from the cursor card to the top of the column. cursorRow is relative to the
        // visible part, so pile.offset is added to get the array index.
        for (int j = cursorRow + pile.offset; j < pile.size; j++) {
          pile.cards[j].selected = true;
        }
        selectedCard = pile.cards[cursorRow + pile.offset];
        return;
      }
      return;
    }

    // Tapping the stock first drops any selection.
    if (selectedCard != null) {
      Pile pi_ = tableau[selectedCard.column];
      for (int j = pi_.size - 1; j >= 0 && pi_.cards[j].selected; j--) {
        pi_.cards[j].selected = false;
      }
      selectedCard = null;
    }
    // deal the remaining stock, one card to each used column
    int j = 0;
    // Columns are walked from 0, skipping slots with size -1, giving one card per used column
    // until stockCount reaches 0.
    while (stockCount > 0) {
      Pile column = tableau[j];
      if (column.size != -1) {
        Card card = piles[0].top();
        stockCount -= 1;
        column.push(card);
        piles[0].pop();
        // Positions are kept in 24.8 fixed point: shifting left by 8 multiplies by 256.
        card.fixedX = (card.x << 8);
        card.fixedY = (card.y << 8);
        card.targetX = (j * columnWidth);
        // The first card of a column lands at tableauY. Otherwise it lands one cardOffset below
        // the last visible card when the column is within spreadLimit and that card is the one
        // just beneath, else directly on it.
        card.targetY = (column.size == 1 ? tableauY : ((column.size - 1 <= spreadLimit) && (column.lastIndex + column.offset == column.size - 2) ? column.cards[column.lastIndex].y + cardOffset : column.cards[column.lastIndex].y));
        card.steps = 2;
        card.step = 0;
        // Subtraction binds tighter than the shift, so the distance is shifted and then split over
        // the steps. Example: from x 0 to target 60 in 2 steps, stepX is 15360 / 2 = 7680, or 30
        // pixels per step.
        card.stepX = (card.targetX - card.x << 8) / card.steps;
        card.stepY = (card.targetY - card.y << 8) / card.steps;
        // flipState 1 makes the card fly face up. It joins the queue so paintBoard starts the
        // cards one after another, and a null follows the last stock card as the end marker.
        card.flipState = 1;
        card.inTableau = true;
        card.selected = false;
        card.column = j;
        card.moving = true;
        queuedCards[(queuedCount++)] = card;
        refreshColumn(j);
        if (piles[0].size == 0) {
          queuedCards[(queuedCount++)] = null;
        }
      }
      j++;
    }
    // look for a finished king to ace run in every column
    for (j = 0; j < tableauSize; j++) {
      Pile column = tableau[j];
      if ((column.size > 0) && (column.top().rank == 1))
      {
        int k;
        for (k = column.size - 1; (k > 0) &&
          column.cards[(k - 1)].isFaceUp() &&
          fitsScorpion(column.cards[k], column.cards[(k - 1)]); k--);

        // Each column found complete moves the cursor onto it and counts one suit; with several,
        // the cursor ends on the last one found.
        if (column.cards[k].rank == 13)
        {
          cursorColumn = j;
          cursorRow = (tableau[j].size - 1);
          inTableau = true;
          setCursorTarget(cursorColumn * columnWidth, tableauY + cursorRow * cardOffset + cardOffset);
          completedColumn = j;
          completedSuits += 1;
        }
      }
    }
  }

  /**
   * Draws Spider: its columns, one step of a pending deal animation, then the foundation tops.
   */
  public final void paintSpider(Graphics g) {
    paintSpiderColumns(g);
    if (dealAnimationPending)
      animateSpiderDeal();
    paintFoundationTops(g);
  }

  private final void handleSpiderKey(int keyCode)
  {
    if ((keyCode == KEY_NUM5 || (FIRE == gameAction)) && (!cursorMoving))
      tapSpider();
    else if (((keyCode == KEY_NUM6 || (RIGHT == gameAction)) ||
			(keyCode == KEY_NUM4 || (LEFT == gameAction)) ||
			(keyCode == KEY_NUM2 || (UP == gameAction)) ||
			(keyCode == KEY_NUM8 || (DOWN == gameAction))
		) &&
		(movingCount == 0 && queuedCount == 0))
      moveCursorSpider(gameAction);
  }

  /**
   * Writes the Spider block: timing and counters, every tableau column with no slot skipped, then
   * all nine piles.
   */
  public final void saveSpider()
  {
    try {
      dataOut.writeLong(lastTapTime);
      dataOut.writeBoolean(inTableau);
      dataOut.writeInt(spreadLimit);
      dataOut.writeInt(stockCount);
      dataOut.writeInt(firstFoundation);
      dataOut.writeInt(completedSuits);
      dataOut.writeInt(completedColumn);
      dataOut.writeBoolean(dealFinished);
      for (int j = 0; j < tableau.length; j++) {
        dataOut.writeInt(16 + tableau[j].size * 29);
        dataOut.write(tableau[j].toBytes());
      }
      tableau = null;
      for (int j = 0; j < piles.length; j++) {
        dataOut.writeInt(16 + piles[j].size * 29);
        dataOut.write(piles[j].toBytes());
      }
      piles = null;
    }
    catch (Exception e) {
      System.out.println("ERREUR PENDANT LA SAUVEGARDE DU JEU");
      e.printStackTrace();
    }
  }

  /**
   * Reads the Spider block: every column gets a 104-card capacity and its same-suit run start
   * rebuilt; the stock holds up to 50 at column 0 and foundations from firstFoundation hold 13 at
   * column j + 1. All nine piles are then read in order.
   */
  public final void loadSpider()
  {
    piles = new Pile[9];
    try {
      lastTapTime = dataIn.readLong();
      inTableau = dataIn.readBoolean();
      spreadLimit = dataIn.readInt();
      stockCount = dataIn.readInt();
      firstFoundation = dataIn.readInt();
      completedSuits = dataIn.readInt();
      completedColumn = dataIn.readInt();
      dealFinished = dataIn.readBoolean();
      for (int j = 0; j < tableau.length; j++) {
        tableau[j] = new Pile(104, j);
        int len = dataIn.readInt();
        byte[] tmp = new byte[len];
        dataIn.readFully(tmp);
        tableau[j].fromBytes(tmp);
        updateSuitRunStart(j);
      }
      piles[0] = new Pile(50, 0);
      for (int j = firstFoundation; j < piles.length; j++) {
        piles[j] = new Pile(13, j + 1);
      }
      for (int j = 0; j < piles.length; j++) {
        int len = dataIn.readInt();
        byte[] tmp = new byte[len];
        dataIn.readFully(tmp);
        piles[j].fromBytes(tmp);
      }
    }
    catch (Exception e) {
      System.out.println("ERREUR PENDANT LE CHARGEMENT DU JEU");
      e.printStackTrace();
    }
  }

  /**
   * Handles Fire in Spider, following the Scorpion flow with Spider's rules: any run may go to an
   * empty column, and after each move or deal the run starts of the columns involved are rebuilt
   * to spot a complete suit.
   */
  public final void tapSpider()
  {
    Pile pile = tableau[cursorColumn];

    if (inTableau) {
      if (selectedCard != null) {
        if ((pile.size > 0) && (pile.top().selected)) {
          for (int j = pile.size - 1; j >= 0 && pile.cards[j].selected; j--) {
            pile.cards[j].selected = false;
          }
          selectedCard = null;
          return;
        }
        // A drop is refused only when the target has cards and fitsSpider rejects the selected
        // card on its top, so an empty column takes any run.
        if ((pile.size != 0) && ((pile.size <= 0) || !fitsSpider(selectedCard, pile.top()))) {
          Pile pi_ = tableau[selectedCard.column];
          for (int j = pi_.size - 1; j >= 0 && pi_.cards[j].selected; j--) {
            pi_.cards[j].selected = false;
          }
          selectedCard = null;
          return;
        }
        // The source column is read before dropSelection so both columns' run starts can be
        // recomputed after the move.
        int source = selectedCard.column;
        dropSelection();
        cursorRow = (pile.lastIndex - pile.offset);
        setCursorTarget(cursorX, tableauY + (cursorRow + 1) * cardOffset);
        updateSuitRunStart(source);
        updateSuitRunStart(cursorColumn);
        // A column is complete when its same-suit run starts with a king and ends with an ace on
        // top, both of one suit.
        if ((pile.runStart.rank == 13) && (pile.top().rank == 1) && (pile.runStart.suit == pile.top().suit)) {
          completedColumn = cursorColumn;
          completedSuits += 1;
        }
        return;
      }
      if (pile.size > 0) {
        selectSpiderRun();
      }
      return;
    }

    if (selectedCard != null) {
      Pile pi_ = tableau[selectedCard.column];
      for (int j = pi_.size - 1; j >= 0 && pi_.cards[j].selected; j--) {
        pi_.cards[j].selected = false;
      }
      selectedCard = null;
    }
    // Dealing needs a non-empty stock to start and then gives one card to each of the tableauSize
    // columns in order.
    if (piles[0].size > 0) {
      // deal one card from the stock to every column
      for (int j = 0; j < tableauSize; j++) {
        Card card = piles[0].top();
        Pile column = tableau[j];
        stockCount -= 1;
        column.push(card);
        updateSuitRunStart(j);
        piles[0].pop();
        card.fixedX = (card.x << 8);
        card.fixedY = (card.y << 8);
        card.targetX = (j * columnWidth);
        card.targetY = (column.size == 1 ? tableauY : ((column.size - 1 <= spreadLimit) && (column.lastIndex + column.offset == column.size - 2) ? column.cards[column.lastIndex].y + cardOffset : column.cards[column.lastIndex].y));
        // travelDistance records the Manhattan distance of this card's flight; the flight itself
        // always takes 4 steps.
        travelDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
        card.steps = 4;
        card.step = 0;
        card.stepX = (card.targetX - card.x << 8) / card.steps;
        card.stepY = (card.targetY - card.y << 8) / card.steps;
        // flipState 0 makes the card turn over while it flies, using the phases drawn in
        // paintBoard.
        card.flipState = 0;
        card.inTableau = true;
        card.selected = false;
        card.column = j;
        card.moving = true;
        queuedCards[(queuedCount++)] = card;
        refreshColumn(j);
        if (piles[0].size == 0) {
          queuedCards[(queuedCount++)] = null;
        }
      }
      // After the deal, each column is checked for a complete suit, since a dealt card can finish
      // one.
      for (int j = 0; j < tableauSize; j++) {
        Pile column = tableau[j];
        if ((column.runStart.rank == 13) && (column.top().rank == 1) && (column.runStart.suit == column.top().suit)) {
          cursorColumn = j;
          cursorRow = (tableau[j].size - 1);
          inTableau = true;
          setCursorTarget(cursorColumn * columnWidth, tableauY + cursorRow * cardOffset + cardOffset);
          completedColumn = j;
          completedSuits += 1;
        }
      }
    }
  }

  /**
   * Draws FreeCell: the tableau, the foundations in mode 1, one step of a pending deal animation,
   * then the free cells.
   */
  public final void paintFreeCell(Graphics g)
  {
    paintFreeCellTableau(g);
    paintFoundations(g, 1);
    if (dealAnimationPending)
      animateFreeCellDeal();
    paintFreeCells(g);
  }

  /**
   * Fire goes to selectFreeCell when the cursor is still; directions go to moveCursorFreeCell only
   * with no card moving or queued.
   */
  private final void handleFreeCellKey(int keyCode)
  {
    if ((keyCode == KEY_NUM5 || (FIRE == gameAction)) && (!cursorMoving))
      selectFreeCell();
    else if (((keyCode == KEY_NUM6 || (RIGHT == gameAction)) ||
			(keyCode == KEY_NUM4 || (LEFT == gameAction)) ||
			(keyCode == KEY_NUM2 || (UP == gameAction)) ||
			(keyCode == KEY_NUM8 || (DOWN == gameAction))
		) &&
		(movingCount == 0 && queuedCount == 0))
      moveCursorFreeCell(gameAction);
  }



  /**
   * Writes the FreeCell block: scalars including the run limits, the stored tableau columns,
   * pileColumns, then all cells and foundations.
   */
  public final void saveFreeCell()
  {
    try {
      dataOut.writeInt(tableauStart);
      dataOut.writeLong(lastTapTime);
      dataOut.writeBoolean(inTableau);
      dataOut.writeInt(spreadLimit);
      dataOut.writeInt(firstFoundation);
      dataOut.writeInt(maxRunLength);
      dataOut.writeInt(selectedRunLength);
      dataOut.writeInt(emptyColumnCount);
      for (int j = 0; j < tableau.length; j++) {
        // Stores every slot except tableauStart - 1 and tableauStart + 8. loadFreeCell uses the
        // inverse test.
        if ((j != (tableauStart - 1)) && (j != (tableauStart + 8))) {
          dataOut.writeInt(16 + tableau[j].size * 29);
          dataOut.write(tableau[j].toBytes());
        }
      }
      tableau = null;
      for (int j = 0; j < pileColumns.length; j++) {
        dataOut.writeInt(pileColumns[j]);
      }
      for (int j = 0; j < piles.length; j++) {
        dataOut.writeInt(16 + piles[j].size * 29);
        dataOut.write(piles[j].toBytes());
      }
      piles = null;
    }
    catch (Exception e) {
      System.out.println("ERREUR PENDANT LA SAUVEGARDE DU JEU");
      e.printStackTrace();
    }
  }


  /**
   * Reads the FreeCell block. Every tableau slot gets a 20-card capacity; loaded ones have their
   * run start rebuilt and the two skipped slots get size -1.
   */
  public final void loadFreeCell()
  {
    pileColumns = new int[8];
    piles = new Pile[8];
    try {
      tableauStart = dataIn.readInt();
      lastTapTime = dataIn.readLong();
      inTableau = dataIn.readBoolean();
      spreadLimit = dataIn.readInt();
      firstFoundation = dataIn.readInt();
      maxRunLength = dataIn.readInt();
      selectedRunLength = dataIn.readInt();
      emptyColumnCount = dataIn.readInt();
      for (int j = 0; j < tableau.length; j++) {
        tableau[j] = new Pile(20, j);
        if ((j == (tableauStart - 1)) || (j == (tableauStart + 8))) {
          tableau[j].size = -1;
        } else {
          int len = dataIn.readInt();
          byte[] tmp = new byte[len];
          dataIn.readFully(tmp);
          tableau[j].fromBytes(tmp);
          updateRunStart(j);
        }
      }
      for (int j = 0; j < pileColumns.length; j++) {
        pileColumns[j] = dataIn.readInt();
      }
      // single-card cells come before the foundations
      for (int j = 0; j < firstFoundation; j++) {
        // Example: firstFoundation 4 makes piles 0 to 3 one-card cells and piles 4 to 7
        // thirteen-card foundations, each at the column saved in pileColumns.
        piles[j] = new Pile(1, pileColumns[j]);
      }
      for (int j = firstFoundation; j < piles.length; j++) {
        piles[j] = new Pile(13, pileColumns[j]);
      }
      for (int j = 0; j < piles.length; j++) {
        int len = dataIn.readInt();
        byte[] tmp = new byte[len];
        dataIn.readFully(tmp);
        piles[j].fromBytes(tmp);
      }
    }
    catch (Exception e) {
      System.out.println("ERREUR PENDANT LE CHARGEMENT DU JEU");
      e.printStackTrace();
    }
  }


  /**
   * Draws Monte Carlo: the grid, one step of a pending deal animation, then the discard pile.
   */
  public final void paintMonteCarlo(Graphics g) {
    paintMonteCarloGrid(g);
    if (dealAnimationPending)
      animateMonteCarloDeal();
    paintMonteCarloDiscard(g);
  }

  /**
   * Same routing as the other variants: Fire taps when the cursor is still, and directions move
   * the grid cursor only with no card moving or queued.
   */
  private final void handleMonteCarloKey(int keyCode)
  {
    if ((keyCode == KEY_NUM5 || (FIRE == gameAction)) && (!cursorMoving))
      tapMonteCarlo();
    else if (((keyCode == KEY_NUM6 || (RIGHT == gameAction)) ||
			(keyCode == KEY_NUM4 || (LEFT == gameAction)) ||
			(keyCode == KEY_NUM2 || (UP == gameAction)) ||
			(keyCode == KEY_NUM8 || (DOWN == gameAction))
		) &&
		(movingCount == 0 && queuedCount == 0))
      moveCursorMonteCarlo(gameAction);
  }



  /**
   * Writes the Monte Carlo block: inTableau, firstFoundation, selectedRow, the 16 grid cells with
   * the first index outer, then the discard pile.
   */
  public final void saveMonteCarlo()
  {
    try {
      dataOut.writeBoolean(inTableau);
      dataOut.writeInt(firstFoundation);
      dataOut.writeInt(selectedRow);
      for (int j = 0; j < gridPiles.length; j++) {
        for (int k = 0; k < gridPiles[j].length; k++) {
          dataOut.writeInt(16 + gridPiles[j][k].size * 29);
          dataOut.write(gridPiles[j][k].toBytes());
        }
      }
      gridPiles = null;
      for (int j = 0; j < piles.length; j++) {
        dataOut.writeInt(16 + piles[j].size * 29);
        dataOut.write(piles[j].toBytes());
      }
      piles = null;
    }
    catch (Exception e) {
      System.out.println("ERREUR PENDANT LA SAUVEGARDE DU JEU");
      e.printStackTrace();
    }
  }


  public final void loadMonteCarlo()
  {
    piles = new Pile[1];
    // A 4 x 4 grid of two-card piles. The foundation pile holds up to 32 cards, and reaching 32 is
    // the win test in isGameWon.
    gridPiles = new Pile[4][4];
    try {
      inTableau = dataIn.readBoolean();
      firstFoundation = dataIn.readInt();
      selectedRow = dataIn.readInt();
      for (int j = 0; j < gridPiles.length; j++) {
        for (int k = 0; k < gridPiles[j].length; k++) {
          // Each grid cell holds at most two cards and is given the column value j + 2.
          gridPiles[j][k] = new Pile(2, j + 2);
          int len = dataIn.readInt();
          byte[] tmp = new byte[len];
          dataIn.readFully(tmp);
          gridPiles[j][k].fromBytes(tmp);
        }
      }
      // The discard pile holds up to 32 cards at column 8.
      piles[0] = new Pile(32, 8);
      for (int j = 0; j < piles.length; j++) {
        int len = dataIn.readInt();
        byte[] tmp = new byte[len];
        dataIn.readFully(tmp);
        piles[j].fromBytes(tmp);
      }
    }
    catch (Exception e) {
      System.out.println("ERREUR PENDANT LE CHARGEMENT DU JEU");
      e.printStackTrace();
    }
  }



  /**
   * Handles Fire in Monte Carlo, where cards leave the grid in pairs. With nothing selected, a tap
   * selects the top card of a non-empty cell and remembers its row; with a card selected, tapping
   * it again deselects, tapping a top that isPair accepts discards both, and any other tap, one on
   * an empty cell included, just deselects.
   */
  public final void tapMonteCarlo()
  {
    Pile pile = gridPiles[cursorColumn][cursorRow];
    if (selectedCard != null)
    {
      if ((pile.size > 0) && (pile.top().selected))
      {
        pile.top().selected = false;
        selectedCard = null;
        selectedRow = -1;
      } else if ((pile.size > 0) &&
        isPair(selectedCard, pile.top())) {
        // Save the selected card's column before the moves, because discardGridCard may change it.
        int j = selectedCard.column;
        // The first card is discarded with its row and the second with -1; afterwards, a cell left
        // with one card has that card turned face up.
        discardGridCard(selectedCard, selectedRow);
        discardGridCard(pile.top(), -1);
        if (gridPiles[j][selectedRow].size == 1)
        {
          turnFaceUp(gridPiles[j][selectedRow].top());
        }
        if (pile.size == 1) {
          turnFaceUp(pile.top());
          // Each grid row takes cardHeight + 2 * rowGap. Example: tableauY 40, cardHeight 30,
          // rowGap 4, cursorRow 2 and cardOffset 10 give 40 + 76 + 4 + 10 = 130.
          setCursorTarget((pile.column * columnWidth) + 6, tableauY + cursorRow * (cardHeight + 2 * rowGap) + rowGap + cardOffset);
        }
        selectedCard = null;
        selectedRow = -1;
      } else {
        // Deselecting finds the source cell from selectedCard.column and selectedRow.
        gridPiles[selectedCard.column][selectedRow].top().selected = false;
        selectedCard = null;
        selectedRow = -1;
      }
    } else {
      if (pile.size <= 0) {
        return;
      }
      pile.top().selected = true;
      selectedCard = pile.top();
      selectedRow = cursorRow;
    }
  }

  /**
   * Draws the rules page. With no game in progress (gameType 8) the list shows the variant picked
   * by selection, with arrows for changing it; during a game it is fixed to the current variant.
   */
  private final void paintRules(Graphics g) {
    paintBackground(g);
    paintRow(g, 0, (2 * spacing + headerHeight), titleRules, true);
    g.setClip(0, 0, screenWidth, screenHeight);
    int j = 0;
    while((titleImageWidth + (2 * j) * borderTileWidth) < screenWidth)
    {
      g.drawImage(images[12], j * borderTileWidth, spacing, 0);
      g.drawImage(images[12], screenWidth - (j + 1) * borderTileWidth, spacing, 0);
      j++;
    }
    g.drawImage(images[3], screenWidth / 2, spacing, Graphics.TOP | Graphics.HCENTER);

    if(gameType == 8)
  	   paintList(g, 0, (2 * spacing + headerHeight + frames[2][3] + frames[3][3] + frames[14][3]), rulesTexts, selection, false);
   else
	   paintList(g, 0, (2 * spacing + headerHeight + frames[2][3] + frames[3][3] + frames[14][3]), rulesTexts, gameType, true);


  }

  /**
   * Scrolls the rules text like the About page; Left and Right change the variant only when no
   * game is in progress.
   */
  private final void handleRulesKey(int keyCode)
  {
    if (KEY_NUM2 == keyCode || (UP == gameAction))
    {
      if (scrollFirst - 1 > 0)
      {
          scrollFirst -= 1;
          scrollLast -= 1;
      }
    }
    else if (KEY_NUM8 == keyCode || (DOWN == gameAction))
    {
      if (scrollLast + 1 <= scrollTotal)
      {
          scrollFirst += 1;
          scrollLast += 1;
      }
    }
    else if (((KEY_NUM6 == keyCode) || (RIGHT == gameAction)) && gameType == 8)
    {
    	selection = (selection + 1) % rulesTexts.length;
    	// After a variant change the text is reflowed for the height left below the title, the
    	// variant header row and their borders.
    	prepareText(screenHeight - (headerHeight / 2 + 2 * spacing + headerHeight + frames[2][3] + frames[3][3] + frames[14][3] + frames[2][3] + frames[14][3]), rulesTexts[selection]);
    }
    else if (((KEY_NUM4 == keyCode) || (LEFT == gameAction)) && gameType == 8)
    {
    	// With 8 rules texts, adding 7 steps back by one: selection 0 becomes 7.
    	selection = (selection + 7) % rulesTexts.length;
    	prepareText(screenHeight - (headerHeight / 2 + 2 * spacing + headerHeight + frames[2][3] + frames[3][3] + frames[14][3] + frames[2][3] + frames[14][3]), rulesTexts[selection]);
    }
  }

  /**
   * Draws the rules shown before a game starts, fixed to selectedGame with no variant arrows.
   */
  private final void paintGameRules(Graphics g) {
    paintBackground(g);
    paintRow(g, 0, (2 * spacing + headerHeight), titleRules, true);
    g.setClip(0, 0, screenWidth, screenHeight);
    int j = 0;
    while((titleImageWidth + (2 * j) * borderTileWidth) < screenWidth)
    {
      g.drawImage(images[12], j * borderTileWidth, spacing, 0);
      g.drawImage(images[12], screenWidth - (j + 1) * borderTileWidth, spacing, 0);
      j++;
    }
    g.drawImage(images[3], screenWidth / 2, spacing, Graphics.TOP | Graphics.HCENTER);

    paintList(g, 0, (2 * spacing + headerHeight) + (frames[2][3] + frames[3][3] + frames[14][3]), rulesTexts, selectedGame, true);
  }

  /**
   * Fire calls loadImages(2) and opens the board. The handler goes on to the scroll checks
   * afterwards, but a Fire key matches neither Up nor Down.
   */
  private final void handleGameRulesKey(int keyCode) {
    if (keyCode == KEY_NUM5 || (FIRE == gameAction)) {
      loadImages(2);
      setScreen(12);
    }
    if ((KEY_NUM2 == keyCode) || (UP == gameAction)) {
        if (scrollFirst - 1 > 0)
        {
            scrollFirst -= 1;
            scrollLast -= 1;
        }
    } else if ((KEY_NUM8 == keyCode) || (DOWN == gameAction)) {
    	if (scrollLast + 1 <= scrollTotal)
	      {
	          scrollFirst += 1;
	          scrollLast += 1;
	      }
    }

  }

  /**
   * Draws the controls page for the variant picked by selection when no game is in progress, else
   * for the current variant.
   */
  private final void paintControls(Graphics g) {
	    paintBackground(g);
	    paintRow(g, 0, (2 * spacing + headerHeight), titleControls, true);
	    g.setClip(0, 0, screenWidth, screenHeight);
	    int j = 0;
	    while((titleImageWidth + (2 * j) * borderTileWidth) < screenWidth)
	    {
	      g.drawImage(images[12], j * borderTileWidth, spacing, 0);
	      g.drawImage(images[12], screenWidth - (j + 1) * borderTileWidth, spacing, 0);
	      j++;
	    }
	    g.drawImage(images[3], screenWidth / 2, spacing, Graphics.TOP | Graphics.HCENTER);
	      	if(gameType == 8)
	  	   paintRow(g, 0, (2 * spacing + headerHeight + frames[2][3] + frames[3][3] + frames[14][3]), controlsTexts[selection], false);
	  	else
	  		paintRow(g, 0, (2 * spacing + headerHeight + frames[2][3] + frames[3][3] + frames[14][3]), controlsTexts[gameType], false);
	  }

  /**
   * Only scrolls; leaving the page goes through the Back soft key.
   */
  private final void handleControlsKey(int keyCode) {
	    if ((KEY_NUM2 == keyCode) || (UP == gameAction)) {
	        if (scrollFirst - 1 > 0)
	        {
	            scrollFirst -= 1;
	            scrollLast -= 1;
	        }

	    } else if ((KEY_NUM8 == keyCode) || (DOWN == gameAction)) {
	      if (scrollLast + 1 <= scrollTotal)
	      {
	          scrollFirst += 1;
	          scrollLast += 1;
	      }
	    }
	  }



  /**
   * Draws the prompt offering to resume a saved game, reached from game selection when
   * hasSavedGame is true.
   */
  private final void paintResume(Graphics g) {
    paintBackground(g);
    paintRow(g, 0, (2 * spacing + headerHeight), titleResume, true);
    drawMenu(g, images[2], resumeItems, spacing + 3 * itemHeight, selection);
  }

  /**
   * Item 0 loads the saved record before moving on; item 1 keeps the fresh state. Both go to
   * screen 17, whose Fire opens the board, where a restored game skips the deal.
   */
  private final void handleResumeKey(int keyCode) {
    if (keyCode == KEY_NUM5 || (FIRE == gameAction)) {
      if (selection == 0)
        loadGame();
      setScreen(17);
    } else if ((KEY_NUM2 == keyCode) || (UP == gameAction) || (KEY_NUM8 == keyCode) || (DOWN == gameAction)) {
      selection = (selection + 1) % 2;
    }
  }

  /**
   * Draws the reset-scores question, text 42, wrapped over lineCount rows, followed by the two
   * yes/no rows with the highlight bar on the focused one.
   */
  private final void paintResetScores(Graphics g) {
    paintBackground(g);
    paintRow(g, 0, (2 * spacing + headerHeight), titleResetScores, true);
    g.setClip(0, 0, screenWidth, screenHeight);
    int j = 0;
    while((titleImageWidth + (2 * j) * borderTileWidth) < screenWidth)
    {
      g.drawImage(images[12], j * borderTileWidth, spacing, 0);
      g.drawImage(images[12], screenWidth - (j + 1) * borderTileWidth, spacing, 0);
      j++;
    }
    g.drawImage(images[3], screenWidth / 2, spacing, Graphics.TOP | Graphics.HCENTER);

    int lineCount = ImageFont.countLines(screenWidth, midlet.font.strings[42]);

    int y = (2 * spacing + headerHeight + frames[2][3] + frames[3][3] + frames[14][3]);
    paintBackgroundTiles(g, 0, y, -1, -1);
    y += frames[2][3];

    midlet.font.drawText(g, screenWidth / 2, y+ (frames[14][3] - ImageFont.lineHeight) / 2, screenWidth, 1, lineCount, midlet.font.strings[42], true);
    // The bar lies below the question rows and one row lower for item 1. Example: a 2-line
    // question with 20-pixel rows puts it at y + 40 for item 0 and y + 60 for item 1.
    for (j = 0; j < screenWidth/frames[17][2]; j++)
      drawFrame(g, images[2], frames[17], j*frames[17][2], y+ lineCount*frames[14][3] + selection*frames[14][3]);
    midlet.font.drawText(g, screenWidth / 2, y+ lineCount*frames[14][3]+ (frames[14][3] - ImageFont.lineHeight) / 2, screenWidth, 1, lineCount, midlet.font.strings[yesNoItems[0]], true);
    midlet.font.drawText(g, screenWidth / 2, y+ (lineCount+1)*frames[14][3]+ (frames[14][3] - ImageFont.lineHeight) / 2, screenWidth, 1, lineCount, midlet.font.strings[yesNoItems[1]], true);

  }

  /**
   * Item 1 clears the stored scores; either answer returns to the options screen.
   */
  private final void handleResetScoresKey(int keyCode) {
    if (keyCode == KEY_NUM5 || (FIRE == gameAction)) {
      if (selection == 1) {
	        selection = 0;
	        resetScores();
      }
      setScreen(10);
    } else if ((KEY_NUM2 == keyCode) || (UP == gameAction) || (KEY_NUM8 == keyCode) || (DOWN == gameAction)) {
      selection = (selection + 1) % 2;
    }
  }

  /**
   * Draws the exit question as a yes/no menu.
   */
  private final void paintExit(Graphics g) {
    paintBackground(g);
    paintRow(g, 0, (2 * spacing + headerHeight), titleExit, true);
    drawMenu(g, images[2], yesNoItems, spacing + itemHeight, selection);
  }

  /**
   * Yes stops the sound before the MIDlet quits; No returns to the main menu.
   */
  private final void handleExitKey(int keyCode) {
    if (keyCode == KEY_NUM5 || (FIRE == gameAction)) {
      if (selection == 1) {
        stopSound();
        EXLSolitaire8x1.quitApp();
      } else {
        selection = 0;
        setScreen(5);
      }
    } else if ((KEY_NUM2 == keyCode) || (UP == gameAction) || (KEY_NUM8 == keyCode) || (DOWN == gameAction)) {
      selection = (selection + 1) % 2;
    }
  }
  /**
   * Draws the main menu directly below the header, with no title row.
   */
  private final void paintMainMenu(Graphics g) {
    paintBackground(g);
    g.setClip(0, 0, screenWidth, screenHeight);


   drawMenu(g, images[2], mainMenuItems, headerHeight, selection);
  }

  /**
   * Fire opens the screen of the focused item: 0 game selection, 1 scores, 2 options, 3 rules, 4
   * about, 5 exit; selection is then reset for the next screen. Up and Down wrap round
   * mainMenuItems.
   */
  private final void handleMainMenuKey(int keyCode) {
    if (keyCode == KEY_NUM5 || (FIRE == gameAction)) {
      switch (selection) {
      case 0:
        setScreen(6); break;
      case 1:
        setScreen(11); break;
      case 2:
        setScreen(10); break;
      case 3:
        // The rules screen shows the first variant: its text is prepared for selection 0.
        selection = 0;
        setScreen(9); break;
      case 4:
        setScreen(8); break;
      case 5:
        setScreen(7);
      }

      selection = 0;
    }
    else if ((KEY_NUM2 == keyCode) || (UP == gameAction)) {
      selection--;
      if (selection < 0)
        selection = mainMenuItems.length - 1;
    }
    else if ((KEY_NUM8 == keyCode) || (DOWN == gameAction)) {
      selection = ((selection + 1) % mainMenuItems.length);
    }
  }

  /**
   * Draws the options menu under its title.
   */
  private final void paintOptions(Graphics g) {
    paintBackground(g);
    paintRow(g, 0, (2 * spacing + headerHeight), titleOptions, true);

   drawMenu(g, images[2], optionItems, spacing + itemHeight, selection);
  }

  /**
   * Fire maps the focused item to a screen. With optionsOffset -1, item 0 opens sound and item 1
   * reset scores; otherwise selection plus optionsOffset picks sound (0), language (1) or reset
   * scores (2), so with offset 1 the first item opens language.
   */
  private final void handleOptionsKey(int keyCode) {
    if (keyCode == KEY_NUM5 || (FIRE == gameAction)) {
      if (optionsOffset == -1)
      {
        switch (selection) {
        case 0:
          setScreen(4);
          break;
        case 1:
          setScreen(15);
        }
        selection = 0;
      }
      else
      {

        switch (selection + optionsOffset) {
        case 0:
    	  selection = 0;
          setScreen(4);
          break;
        case 1:
          selection = 0;
          setScreen(3);
          break;
        case 2:
          selection = 0;
          setScreen(15);
        }

      }

    } else if ((KEY_NUM2 == keyCode) || (UP == gameAction)) {
      // Adding length - 1 before the modulo steps back one without going negative.
      selection = ((selection + optionItems.length - 1) % optionItems.length);
    }
    else if ((KEY_NUM8 == keyCode) || (DOWN == gameAction)) {
      selection = ((selection + 1) % optionItems.length);
    }
  }

  /**
   * Draws the pause menu over the live board; item 1 shows the sound setting between arrows and
   * the others are plain labels.
   */
  private final void paintPause(Graphics g) {
    paintBoard(g);

    paintRow(g, 0, (2 * spacing), titlePause, true);
    int width = menuWidth(pauseItems);
    int y;
    y = (2 * spacing + frames[14][3] + 2 * frames[2][3]);
    // Centres the menu box in the space below the title. Example: start y 60, screen 220, padding
    // 10, four 20-pixel items and borders of 8 and 8 leave 220 - 166 = 54, so the box starts at
    // 87.
    y += (screenHeight - (y + menuPadding + itemHeight*pauseItems.length + frames[4][3] + frames[5][3]))/2;

    g.setClip(0, 0, screenWidth, screenHeight);
    if ((screen != 18) && (screen != 13) && (screen != 14))
    {
      int j = 0;
      while((titleImageWidth + (2 * j) * borderTileWidth) < screenWidth)
      {
        g.drawImage(images[12], j * borderTileWidth, spacing, 0);
        g.drawImage(images[12], screenWidth - (j + 1) * borderTileWidth, spacing, 0);
        j++;
      }
      g.drawImage(images[3], screenWidth / 2, spacing, Graphics.TOP | Graphics.HCENTER);
    }
    drawMenuFrame(g, images[2], (screenWidth - width) / 2, y, width, selection, pauseItems.length);

    // the second line shows the sound setting with arrows around it
    for (int k = 0; k < pauseItems.length; k++)
      if (k == 1)
      {
        // Line 1 shows the sound setting with arrows. It is toggled with left and right in
        // handlePauseKey.
        midlet.font.drawText(g, screenWidth / 2, y+ frames[2][3]+ k*frames[14][3] + (frames[14][3] - ImageFont.lineHeight) / 2, width - frames[0][2] - frames[1][2], 1, pauseItems.length, new StringBuffer().append(midlet.font.strings[pauseItems[k]]).append(midlet.font.strings[yesNoItems[soundChoice]]).toString(), true);

        int textWidth = ImageFont.stringWidth(new StringBuffer().append(midlet.font.strings[pauseItems[k]]).append(midlet.font.strings[yesNoItems[soundChoice]]).toString());
        drawFrame(g, images[2], frames[12], (screenWidth - textWidth) / 2 - 3 * frames[12][2], y+frames[2][3] + k*frames[14][3] + (frames[14][3] - frames[12][3]) / 2);
        drawFrame(g, images[2], frames[13], (screenWidth +textWidth) / 2 + 2 * frames[13][2], y+frames[2][3] + k*frames[14][3] +(frames[14][3]-frames[13][3])/2);
      }
      else
        midlet.font.drawText(g, screenWidth / 2, y+frames[2][3] + k*frames[14][3]+ (frames[14][3] - ImageFont.lineHeight) / 2, width - frames[0][2] - frames[1][2], 1, pauseItems.length, midlet.font.strings[pauseItems[k]], true);
  }

  /**
   * Item 0 resumes play, restarting the timer only when timerMode is 1; the last two items open
   * the restart (20) and quit (21) prompts.
   */
  private final void handlePauseKey(int keyCode) {
    if (keyCode == KEY_NUM5 || (FIRE == gameAction)) {
      if (selection == 0) {
        if (timerMode == 1) {
          timerPaused = false;
        }
        gameFinished = false;
        setScreen(12);
        return;
      }
      if (selection == pauseItems.length - 2) {
        selection = 0;
        setScreen(20);
        return;
      }
      if (selection == pauseItems.length - 1) {
        selection = 0;
        setScreen(21);
      }
    }
    else if ((KEY_NUM6 == keyCode) || (RIGHT == gameAction) || (KEY_NUM4 == keyCode) || (LEFT == gameAction)) {
      // Left or Right flips soundChoice only on item 1, but on any item the preference is then set
      // from soundChoice and sound is started or stopped to match.
      if (selection == 1)
        soundChoice = ((soundChoice + 1) % 2);
      midlet.pref.soundOn = soundChoice == 1;
      if (midlet.pref.soundOn) {
        playSound(1);
        return;
      }
      stopSound();
    }
    else if (KEY_NUM2 == keyCode || (UP == gameAction)) {
      // Up and Down wrap round pauseItems.
      selection = ((selection + pauseItems.length - 1) % pauseItems.length);
    }
    else if (KEY_NUM8 == keyCode || (DOWN == gameAction)) {
      selection = ((selection + 1) % pauseItems.length);
    }
  }

/**
 * Draws the logo splash: the logo colour over the whole screen with images[0] centred.
 */
private final void paintLogoSplash(Graphics g) {
    paintBackdrop(g, logoColor, images[0]);
  }
  /**
   * Fire moves on in the start-up sequence.
   */
  private final void handleLogoSplashKey(int keyCode) {
    if (keyCode == KEY_NUM5 || (FIRE == gameAction)) {
      advanceScreen();
    }
  }

  /**
   * Draws the language list below a one-line title block.
   */
  private final void paintLanguage(Graphics g) {
    paintBackground(g);
    paintRow(g, 0, (2 * spacing + headerHeight), titleLanguage, true);

    drawMenu(g, images[2], languageItems, (2 * spacing + headerHeight + frames[14][3] + 2 * frames[2][3]), selection);
  }

  /**
   * Fire switches language only when it differs, reloading the font strings. From the options
   * screen it returns there; during start-up it moves on through advanceScreen.
   */
  private final void handleLanguageKey(int keyCode) {
    if ((keyCode == KEY_NUM5 || (FIRE == gameAction))) {
      if (TemplatePrefClass.language != selection) {
        TemplatePrefClass.language = selection;
        midlet.font.loadLanguage(TemplatePrefClass.language);
      }
      selection = 0;
      if (fromOptions)
        setScreen(10);
      else {
        advanceScreen();
      }
    } else if ((KEY_NUM2 == keyCode) || (UP == gameAction))
      selection = ((selection + languageItems.length - 1) % languageItems.length);
	else if((KEY_NUM8 == keyCode) || (DOWN == gameAction))
      selection = ((selection + 1) % languageItems.length);
  }

  /**
   * Draws the sound question as a yes/no menu.
   */
  private final void paintSound(Graphics g) {
    paintBackground(g);
    paintRow(g, 0, (2 * spacing + headerHeight), titleSound, true);
    drawMenu(g, images[2], yesNoItems, spacing + itemHeight, selection);

  }

  /**
   * Fire stores the choice, item 1 meaning sound on, and plays sound 1 or stops sound at once.
   * From options it returns there; during start-up it calls loadImages(1) and opens the main menu.
   */
  private final void handleSoundKey(int keyCode) {
    if (keyCode == KEY_NUM5 || (FIRE == gameAction)) {
      midlet.pref.soundOn = selection == 1;
      if (midlet.pref.soundOn) {
        playSound(1);
      }
      else {
        stopSound();
      }
      selection = 0;

      if (fromOptions)
        setScreen(10);
      else {
        loadImages(1);
        setScreen(5);
      }

    }
    else if ((KEY_NUM2 == keyCode) || (UP == gameAction) || (KEY_NUM8 == keyCode) || (DOWN == gameAction)) {
      selection = (selection + 1) % 2;
    }
  }

  /**
   * Draws the best results for the variant picked by selection: a header row with the variant name
   * between arrows, then a five-row table of rank, score and time.
   */
  private final void paintScores(Graphics g) {
	    paintBackground(g);
	    paintRow(g, 0, (2 * spacing + headerHeight), titleScores, true);
	    g.setClip(0, 0, screenWidth, screenHeight);
	    int j = 0;
	    while((titleImageWidth + (2 * j) * borderTileWidth) < screenWidth)
	    {
	      g.drawImage(images[12], j * borderTileWidth, spacing, 0);
	      g.drawImage(images[12], screenWidth - (j + 1) * borderTileWidth, spacing, 0);
	      j++;
	    }
	    g.drawImage(images[3], screenWidth / 2, spacing, Graphics.TOP | Graphics.HCENTER);

	    int y = (2 * spacing + headerHeight + frames[2][3] + frames[3][3] + frames[14][3]);
	    int k;
	    for(k = 0; k < screenWidth/frames[17][2] + 1; k++)
	      drawFrame(g, images[2], frames[17], k*frames[17][2], y);

	    midlet.font.drawText(g, screenWidth >> 1, y+ (frames[14][3]-ImageFont.lineHeight) / 2, screenWidth, 1, 1, midlet.font.strings[gameNames[selection]], true);
	    drawFrame(g, images[2], frames[12], (screenWidth - ImageFont.stringWidth(midlet.font.strings[gameNames[selection]])) / 2 - 3 * frames[12][2], y+ (frames[14][3] - frames[12][3]) / 2);
	    drawFrame(g, images[2], frames[13], (screenWidth + ImageFont.stringWidth(midlet.font.strings[gameNames[selection]])) / 2 + 2 * frames[13][2], y+(frames[14][3]-frames[12][3])/2);
	    y = (3 * spacing + headerHeight + frames[2][3] + frames[3][3] + frames[14][3]+ frames[17][3]);

	    // rank, best score and best time of the selected game
	    Object[][] values = new Object[3][5];

	    // A stored score of 999 shows as --- and a time of 00:00 as --:--, both read as empty
	    // slots.
	    for (k = 0; k < 5; k++) {
	      values[0][k] = new Integer(k + 1);
	      String name = new Integer(midlet.pref.bestScores[selection][k]).toString();
	      if (name.equals("999"))
	        values[1][k] = "---";
	      else
	        values[1][k] = name;
	      if (midlet.pref.bestTimes[selection][k].equals("00:00"))
	        values[2][k] = "--:--";
	      else
	        values[2][k] = midlet.pref.bestTimes[selection][k];
	    }

	    drawTable(g, y, frames, scoreColumns, 6, values);

	  }

  /**
   * Left and Right cycle the variant; with 8 names, adding 7 steps back one.
   */
  private final void handleScoresKey(int keyCode) {
    if ((KEY_NUM6 == keyCode) || (RIGHT == gameAction)) {
      selection = ((selection + 1) % gameNames.length);
    }
    else if ((KEY_NUM4 == keyCode) || (LEFT == gameAction)) {
      selection = ((selection + 7) % gameNames.length);
    }
  }

  /**
   * Draws the loading screen: text 0 centred, then an outlined bar below it whose inner fill grows
   * with loadedSteps out of totalSteps.
   */
  private final void paintLoading(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(loadingBackground);
    g.fillRect(0, 0, screenWidth, screenHeight);
    midlet.font.drawCentered(g, screenWidth / 2, screenHeight / 2, midlet.font.strings[0]);

    g.setClip(0, 0, screenWidth, screenHeight);

    // loading bar
    g.setColor(barColor);
    g.drawRect(sideMargin, screenHeight / 2 + ImageFont.lineHeight, screenWidth - 2 * sideMargin, 6);
    g.setColor(barFill);

    g.fillRect(sideMargin + 1, screenHeight / 2 + ImageFont.lineHeight + 1, screenWidth - (2 * sideMargin + 1), 5);

    g.setColor(barColor);
    // Multiplying before dividing keeps integer precision. Example: screen 176 and margin 20 give
    // an inner width of 133; with 3 of 6 steps loaded the fill is 399 / 6 = 66 pixels.
    g.fillRect(sideMargin + 2, screenHeight / 2 + ImageFont.lineHeight + 2, (screenWidth - (2 * sideMargin + 3)) * loadedSteps / totalSteps, 3);
  }

  /**
   * Draws the win or loss result over the final board, using resultTitle and the item focused by
   * resultSelection.
   */
  public final void paintResult(Graphics g) {
	    paintBoard(g);
	    paintRow(g, 0, (2 * spacing), resultTitle, true);
	    drawMenu(g, images[2], resultItems, 2 * spacing + frames[14][3] + 2 * frames[2][3], resultSelection);
  }

  /**
   * resultSelection holds 3 or 4, and Up or Down swaps between them. 3 replays the same variant
   * from a fresh deal; 4 leaves for the main menu with no game in progress and sets 3 again for
   * the next result.
   */
  private final void handleResultKey(int keyCode) {
	    if (keyCode == KEY_NUM5 || (FIRE == gameAction)) {
	      if (resultSelection == 3) {
	        resetGame();
	        gameFinished = false;
	        loadImages(-1);
	        setScreen(12);
	      } else if (resultSelection == 4) {
	        gameType = 8;
	        resetGame();
	        gameFinished = false;
	        loadImages(1);
	        resultSelection = 3;
	        setScreen(5);
	      }

	    }
	    else if ((KEY_NUM2 == keyCode) || (UP == gameAction) || (KEY_NUM8 == keyCode) || (DOWN == gameAction)) {
	      resultSelection = (resultSelection == 3 ? 4 : 3);
	    }
	  }
  /**
   * Draws a full-width band of text. As a title it lays out lineCount rows between top and bottom
   * borders with the text centred in the first row; otherwise the tiles run to the screen bottom
   * and textId is shown through the scroll window.
   */
  private final void paintRow(Graphics g, int x, int y, int textId, boolean title) {
    int lineCount = ImageFont.countLines(screenWidth, midlet.font.strings[textId]);
    int textY = (y + frames[2][3] + (frames[14][3] - ImageFont.lineHeight) / 2);
    if (title) {
      paintBackgroundTiles(g, x, y, lineCount, -1);
      midlet.font.drawText(g, screenWidth >> 1, textY, screenWidth, 1, lineCount, midlet.font.strings[textId], title);
    } else {
      paintBackgroundTiles(g, x, y, -1, -1);
      drawScrollText(g, textAreaY, textId, scrollFirst, scrollLast, scrollVisible, scrollTotal, false);
    }

  }

  /**
   * Draws a rules-style list. Without fixedGame the first row is highlighted and carries the
   * variant name between arrows; with fixedGame only the scrolling text is shown. selection here
   * is the parameter, which shadows the field.
   */
  private final void paintList(Graphics g, int x, int y, int []  textIds, int selection, boolean fixedGame) {
	    int rowY = (y + frames[2][3]);
	    ImageFont.countLines(screenWidth - 2 * sideMargin, midlet.font.strings[textIds[selection]]);
	    if (!fixedGame) {
	      paintBackgroundTiles(g, x, y, -1, selection);
	      midlet.font.drawText(g, screenWidth >> 1, rowY+ (frames[14][3]-ImageFont.lineHeight) / 2, screenWidth, 1, 1, midlet.font.strings[gameNames[selection]], true);
	      drawFrame(g, images[2], frames[12], (screenWidth - ImageFont.stringWidth(midlet.font.strings[gameNames[selection]])) / 2 - 3 * frames[12][2], rowY+ (frames[14][3] - frames[12][3]) / 2);
	      drawFrame(g, images[2], frames[13], (screenWidth + ImageFont.stringWidth(midlet.font.strings[gameNames[selection]])) / 2 + 2 * frames[13][2], rowY+(frames[14][3]-frames[13][3])/2);
	      drawScrollText(g, textAreaY, textIds[selection], scrollFirst, scrollLast, scrollVisible, scrollTotal, true);
	    } else {
	      paintBackgroundTiles(g, x, y, -1, -1);
	      drawScrollText(g, textAreaY, textIds[selection], scrollFirst, scrollLast, scrollVisible, scrollTotal, false);
	    }

	  }

  /**
   * Picks the image for a flip phase: 0 the back through drawCardBack, 1 backFrames[1], and any
   * other type blankFrames[1].
   */
  public final void paintCard(Graphics g, Card card, int type)
  {
    if (type == 0)
    {
      drawCardBack(g, card.x, card.y);
      return;
    }
    if (type == 1)
      drawFrame(g, cardsImage, backFrames[1], card.x, card.y);
    else
      drawFrame(g, cardsImage, blankFrames[1], card.x, card.y);
  }

  /**
   * Lays a top border and rows of tiles across the screen. A lineCount of 0 or more draws that
   * many rows and a bottom border; a negative one fills down to the screen bottom instead. A
   * highlight of 0 or more draws the first row with frame 17.
   */
  public final void paintBackgroundTiles(Graphics g, int x, int y, int lineCount, int highlight)
  {
    for (int j = 0; j < (screenWidth / frames[2][2]) + 1; j++) {
      drawFrame(g, images[2], frames[2], x + j * frames[2][2], y);
    }

    if (lineCount >= 0) {
      for (int j = 0; j < (screenWidth / frames[3][2]) + 1; j++) {
        drawFrame(g, images[2], frames[3], x + j * frames[3][2], y + frames[2][3] + lineCount * frames[14][3]);
      }

    }
    else
    {
    	// One row more than fits lets the last partial row reach the bottom. Example: screen 220,
    	// y 60, border 10 and rows of 20 give 150 / 20 + 1 = 8 rows.
    	lineCount = ((screenHeight - y - frames[2][3]) / frames[14][3]) + 1;
    }
    for (int j = 0; j < lineCount; j++)
      for (int k = 0; k < (screenWidth / frames[14][2]) + 1; k++)
        if ((j == 0) && (highlight >= 0))
        {
          drawFrame(g, images[2], frames[17], x + k * frames[17][2], y + frames[2][3]);
        }
        else
          drawFrame(g, images[2], frames[14], x + k * frames[14][2], y + frames[2][3] + j * frames[14][3]);
  }

  /**
   * Fills the screen with one colour and centres the given image on it; both splash screens use
   * it.
   */
  public final void paintBackdrop(Graphics g, int color, Image middleLogo)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(color);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.drawImage(middleLogo, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
  }

  public final void paintBackground(Graphics g)
  {
    // paintBackground builds a new frame array on every call.
    backgroundFrame = new int[4];
    // Frames are x, y, width and height in the image, here images[4] with the tiles on one strip
    // at y 0. Types share tiles in pairs: 0 and 1 use x offset tileWidth, 2 and 3 twice that, 4
    // and 5 three times, 6 and 7 four times, and any other type, 8 included, offset 0.
    backgroundFrame[1] = 0;
    backgroundFrame[2] = tileWidth;
    backgroundFrame[3] = tileHeight;
    // each game type has its own background tile
    backgroundFrame[0] = (gameType == 0 ? tileWidth : (gameType == 1 ? tileWidth : (gameType == 2 ? 2 * tileWidth : (gameType == 3 ? 2 * tileWidth : (gameType == 4 ? 3 * tileWidth : (gameType == 5 ? 3 * tileWidth : (gameType == 6 ? 4 * tileWidth : (gameType == 7 ? 4 * tileWidth : 0))))))));

    int y = 0;
    for (int x = 0; x < screenWidth; x += backgroundFrame[2])
    {
      drawFrame(g, images[4], backgroundFrame, x, y);

      // At the end of a row, x is set to minus one tile so the loop increment brings it back to
      // 0, and y moves down one tile. The loop stops once y passes the screen height.
      if ((x + backgroundFrame[2]) >= screenWidth && y <= screenHeight) {
        x = 0 - backgroundFrame[2];
        y += backgroundFrame[3];
      }

    }

  }



  /**
   * Serialises the current game into record gameType + 2: a true flag, the variant, layout,
   * cursor, timer and animation state, the selected card if any, then the variant block. The
   * selected card and the moving and queued arrays are released after writing, and loadGame
   * reallocates them.
   */
  public final void saveGame()
  {
    byteOut = new ByteArrayOutputStream();
    dataOut = new DataOutputStream(byteOut);
    try
    {
      // loadGame copies this flag into restored, so a loaded game skips the fresh deal.
      dataOut.writeBoolean(true);
      dataOut.writeInt(gameType);

      dataOut.writeInt(tableauSize);
      dataOut.writeInt(columnWidth);
      dataOut.writeBoolean(dealAnimationPending);
      dataOut.writeInt(stockY);
      dataOut.writeInt(tableauY);

      dataOut.writeInt(verticalStep);
      dataOut.writeInt(cursorColumn);
      dataOut.writeInt(cursorRow);
      dataOut.writeInt(returnColumn);
      dataOut.writeInt(cursorX);
      dataOut.writeInt(cursorY);
      dataOut.writeInt(targetX);
      dataOut.writeInt(targetY);

      dataOut.writeInt(timerMode);

      dataOut.writeInt(rowGap);

      dataOut.writeLong(startTime);
      dataOut.writeLong(previousTick);
      dataOut.writeLong(elapsedMillis);
      dataOut.writeLong(lastTick);
      dataOut.writeLong(minuteTens);
      dataOut.writeLong(minuteUnits);
      dataOut.writeLong(secondTens);
      dataOut.writeLong(secondUnits);

      dataOut.writeInt(movingCount);
      dataOut.writeInt(queuedCount);

      dataOut.writeInt(moveCount);
      dataOut.writeBoolean(dealing);
      dataOut.writeInt(hintCount);

      // The selected card follows a flag as its 29 bytes, the size loadGame reads back.
      if (selectedCard == null)
        dataOut.writeBoolean(false);
      else {
        dataOut.writeBoolean(true);
        dataOut.write(selectedCard.toBytes());
        selectedCard = null;
      }

      movingCards = null;
      queuedCards = null;
    }
    catch (Exception e) {
      // A failure in the header is only logged; the variant block and the record write still run.
      System.out.println("ERREUR LORS DE LA SAUVEGARDE 1");
      e.printStackTrace();
    }

    switch (gameType)
    {
    case 0:
      saveKlondike();
      break;
    case 1:
      saveSpider();
      break;
    case 2:
      saveTriPeaks();
      break;
    case 3:
      saveFreeCell();
      break;
    case 4:
      saveGolf();
      break;
    case 5:
      saveCanfield();
      break;
    case 6:
      saveScorpion();
      break;
    case 7:
      saveMonteCarlo();
    }

    try {
      dataOut.close();
      // The store is opened with create set; setRecord replaces an existing record, so record
      // gameType + 2 must already exist.
      recordStore = RecordStore.openRecordStore(recordStoreName, true);
      byte[] data = byteOut.toByteArray();
      // When the data would not fit in the space left, a one-byte false flag is stored instead;
      // loadGame treats any record of one byte or less as no saved game.
      if (data.length < recordStore.getSizeAvailable()) {
        recordStore.setRecord(gameType + 2, data, 0, data.length);
      } else {
        // not enough room: store a single "no saved game" flag
        byteOut = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(byteOut);
        dataOut.writeBoolean(false);
        recordStore.setRecord(gameType + 2, byteOut.toByteArray(), 0, 1);
        byteOut.close();
        dataOut.close();
      }
      byteOut.close();
      recordStore.closeRecordStore();
    }
    catch (Exception e) {
      System.out.println("ERREUR LORS DE LA SAUVEGARDE 2");
      e.printStackTrace();
    }
  }

  /**
   * Reads record gameType + 2 back into the game. Returns true when the record holds more than one
   * byte and the header reads without error; errors inside a variant loader are logged there and
   * do not change the result. A missing record throws, is logged, and gives false.
   */
  public final boolean loadGame() {
	    try {
	      recordStore = RecordStore.openRecordStore(recordStoreName, true);
	      byte[] data = recordStore.getRecord(gameType + 2);
	      if (data.length > 1) {
	        byteIn = new ByteArrayInputStream(data);
	        dataIn = new DataInputStream(byteIn);
	        restored = dataIn.readBoolean();
	        gameType = dataIn.readInt();

	        tableauSize = dataIn.readInt();
	        // tableau is allocated with the saved size here because the variant loaders fill it
	        // slot by slot.
	        tableau = new Pile[tableauSize];
	        columnWidth = dataIn.readInt();
	        dealAnimationPending = dataIn.readBoolean();
	        stockY = dataIn.readInt();
	        tableauY = dataIn.readInt();
	        verticalStep = dataIn.readInt();
	        cursorColumn = dataIn.readInt();
	        cursorRow = dataIn.readInt();
	        returnColumn = dataIn.readInt();
	        cursorX = dataIn.readInt();
	        cursorY = dataIn.readInt();
	        targetX = dataIn.readInt();
	        targetY = dataIn.readInt();
	        timerMode = dataIn.readInt();
	        rowGap = dataIn.readInt();
	        startTime = dataIn.readLong();
	        previousTick = dataIn.readLong();
	        elapsedMillis = dataIn.readLong();
	        lastTick = dataIn.readLong();
	        minuteTens = dataIn.readLong();
	        minuteUnits = dataIn.readLong();
	        secondTens = dataIn.readLong();
	        secondUnits = dataIn.readLong();
	        movingCount = dataIn.readInt();
	        queuedCount = dataIn.readInt();
	        moveCount = dataIn.readInt();
	        dealing = dataIn.readBoolean();
	        hintCount = dataIn.readInt();
	        // The arrays released by saveGame are recreated: 52 moving slots, and 104 queued slots
	        // for Spider (type 1) against 52 for the rest.
	        movingCards = new Card[52];
	        queuedCards = new Card[gameType == 1 ? 104 : 52];
	        if (dataIn.readBoolean()) {
	          selectedCard = new Card();
	          byte[] tmp = new byte[29];
	          dataIn.readFully(tmp);
	          selectedCard.fromBytes(tmp);
	        }
	        switch (gameType)
	        {
	        case 0:
	          loadKlondike();
	          break;
	        case 1:
	          loadSpider();
	          break;
	        case 2:
	          loadTriPeaks();
	          break;
	        case 3:
	          loadFreeCell();
	          break;
	        case 4:
	          loadGolf();
	          break;
	        case 5:
	          loadCanfield();
	          break;
	        case 6:
	          loadScorpion();
	          break;
	        case 7:
	        	loadMonteCarlo();

	        }
	        dataIn.close();
	        byteIn.close();
	        recordStore.closeRecordStore();
	        return true;
	      }

	      recordStore.closeRecordStore();
	    }
	    catch (Exception e) {
	      System.out.println("ERREUR LORS DU CHARGEMENT");
	      e.printStackTrace();
	    }

	    return false;
	  }



  /**
   * Each variant has its own win test: Klondike, FreeCell and Canfield need all 52 cards on the
   * foundations, Golf defers to isGolfWon, Monte Carlo needs 32 cards discarded, Spider eight
   * completed suits, Scorpion four, and TriPeaks 51 foundation cards or three cleared peaks. With
   * no game (8) it is false.
   */
  public final boolean isGameWon()
  {
    switch (gameType)
    {
    case 0:
      return allOnFoundations();
    case 3:
      return allOnFoundations();
    case 5:
      return allOnFoundations();
    case 4:
      return isGolfWon();
    case 7:
      if (piles[0].size == 32)
        return true;
      return false;
    case 1:
      if (completedSuits == 8)
        return true;
      return false;
    case 6:
      if (completedSuits == 4)
        return true;
      return false;
    case 2:
      if ((piles[1].size == 51) || (peaksCleared == 3))
        return true;
      return false;
    }
    return false;
  }

  /**
   * Only Golf has a loss test; the other variants return false here.
   */
  public final boolean isGameLost()
  {
    switch (gameType) {
    case 4:
      return isGolfLost();
    }
    return false;
  }

  /**
   * Sums the cards on piles from firstFoundation to the end. Example: FreeCell with
   * firstFoundation 4 sums piles 4 to 7, and 13 in each gives 52.
   */
  public final boolean allOnFoundations()
  {
    int cardsLeft = 0;
    for (int j = firstFoundation; j < piles.length; j++) {
      cardsLeft += piles[j].size;
    }
    if (cardsLeft == 52) {
      return true;
    }
    return false;
  }

}
