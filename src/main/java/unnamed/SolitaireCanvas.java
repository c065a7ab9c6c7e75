package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import temp.EXLSolitaire8x1;
import temp.ImageFont;



/**
 * Abstract full-screen canvas that drives its own frame loop through run(). It holds screen state,
 * soft-key items, loaded images and card piles.
 */
public abstract class SolitaireCanvas extends FullCanvas implements Runnable {
    public EXLSolitaire8x1 midlet;

    public static String recordStoreName = "RS_SOL_8x1";
    public RecordStore recordStore;

    public ByteArrayOutputStream byteOut;
    public ByteArrayInputStream byteIn;
    public DataInputStream dataIn;
    public InputStream inStream;
    public DataOutputStream dataOut;

    public int screen = 0;
    public int gameType = 8;
    public int timerMode = 0;
    public int faceOffsetX = 2;
    public Vector menuItems;
    public int menuPadding = 0;
    public int commandMenu;
    public int commandSelect;
    public int commandBack;
    public int commandExit;
    public int commandControls;
    public int commandRules;
    public int commandOk;
    public int commandPause;

    public int leftSoftCommand = -1;
    public int rightSoftCommand = -1;
    public int gameAction;

    /**
     * 16777215 is 0xFFFFFF, white in RGB. 9839616 below is 0x962400.
     */
    public int loadingBackground = 16777215;
    public int barColor = 0;
    public int barFill = 16777215;
    public int splashColor = 16777215;
    public int logoColor = 0;
    public int feltColor = 9839616;
    public int lineColor = 0;

    public int itemHeight = ImageFont.lineHeight + 2;
    public int menuTextPadding = ImageFont.charWidth;
    public int menuMargin = 10;

    public int spacing = 12;

    public int cardInsetX = 8;
    public int cardInsetY = 9;
    public int cardOffset = 8;
    public int tableauSize = 10;

    /**
     * setScreen adds element 3 of rows 2, 3 and 14 into a height.
     */
    public int[][] frames = {
        {0, 4, 4, 13},
        {14, 4, 4, 13},
        {4, 0, 10, 4},
        {4, 17, 10, 4},
        {0, 0, 4, 4},
        {14, 0, 4, 4},
        {0, 17, 4, 4},
        {14, 17, 4, 4},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {18, 4, 7, 5},
        {18, 0, 7, 5},
        {18, 9, 5, 7},
        {22, 9, 5, 7},
        {4, 4, 10, 13},
        {0, 21, 4, 13},
        {14, 21, 4, 13},
        {4, 21, 10, 13}
    };

    public int boxPadding = 3;
    public int sideMargin = 5;
    public boolean fromOptions;
    public boolean restored = false;
    public int scrollTotal = 0;
    public int scrollVisible = 0;
    public int scrollFirst = 0;
    public int scrollLast = 0;
    public int textAreaY = 0;
    public int selection = 0;
    public int titleLanguage = 47;

    public int[] languageItems = {5, 6, 7, 8, 9};
    public int[] yesNoItems = {3, 4};
    public int titleSound = 2;
    public int soundChoice = 0;
    public int[] mainMenuItems = {13, 14, 15, 16, 17, 18};
    public int titleExit = 19;
    public int[] resumeItems = {48, 70};
    public int titleResume = 69;
    public int titleResetScores = 22;
    public int optionsOffset = 0;
    public int[] optionItems = {20, 21, 22};
    public int[] pauseItems = {48, 49, 43, 50};
    public int titleOptions = 15;
    public int[] gameNames = {26, 27, 28, 29, 30, 31, 32, 33};
    public int selectedGame = 0;
    public int titleGameSelect = 34;
    public int[] rulesTexts;
    public int titleRules;
    public int[] controlsTexts;
    public int titleControls;
    public int[] scoreColumns;
    public int titleScores;
    public int timerChoice;
    public int titlePause;
    public int[] resultItems;
    public int titleWin;
    public int titleLose;
    public int resultTitle;
    public int resultSelection;
    public int titleRestart;
    public int titleQuit;

    private String[][] imageNames;
    public Image[] images;
    public int loadedSteps;
    public int totalSteps;

    public int digitWidth;
    public int digitHeight;
    public int suitIconWidth;
    public int suitIconHeight;
    public int cardFaceWidth;
    public int cardFaceHeight;
    public int tileWidth;
    public int tileHeight;
    public int previewWidth;
    public int previewHeight;
    public int softKeyIconsWidth;
    public int softKeyIconHeight;
    public int cardWidth;
    public int cardHeight;
    public int titleImageWidth;
    public int headerHeight;
    public int borderTileWidth;
    public int statusBoxWidth;
    public int statusBoxHeight;
    public int cursorWidth;
    public int cursorHeight;

    public Image cardsImage;
    public Image ranksImage;
    public Image faceImage;
    public int[][] backFrames;
    public int[][] blankFrames;
    public int[] selectedFrame;
    public int[] emptySlotFrame;
    private int[] tempRects;
    public int[] backgroundFrame;

    // Timekeeping
    public long startTime;
    public long previousTick;
    public long elapsedMillis;
    public long lastTick;
    public long frameStart;
    public boolean timerPaused;
    public String elapsedTime;
    public String resultTime;
    public long minuteTens;
    public long minuteUnits;
    public long secondTens;
    public long secondUnits;

    public Thread loopThread;
    public boolean running;
    public boolean gameFinished;
    public int splashDuration;
    public int splashCountdown;
    public int fadeFloor;
    public int screenWidth;
    public int screenHeight;
    private int[] cardValues;
    public long lastTapTime;
    public boolean doubleTapPending;
    public int maxRunLength;
    public int selectedRunLength;
    public int emptyColumnCount;
    public int foundationBase;
    public int returnColumn;
    public int rowGap;
    public int peaksCleared;
    public int completedSuits;
    public int completedColumn;
    public int selectedRow;

    public Card[][] peakCards;
    private Card[] cardBuffer;
    private Card[] tableauCards;
    public Pile[] piles;
    public Card selectedCard;
    public Pile[] tableau;
    public Pile[][] gridPiles;
    public Card[] drawnCards;
    public int[] pileColumns;
    public int stockCount;
    public int stockVisible;
    public int drawCount;
    public int deckSize;
    public int tableauDealCount;
    public int foundationFloor;
    public int columnWidth;
    public int stockY;
    public int tableauY;
    public int verticalStep;
    public int firstFoundation;
    public int cursorColumn;
    public int cursorRow;
    public int targetX;
    public int targetY;
    public boolean inTableau;
    public boolean dealAnimationPending;
    public int moveSteps;
    public int travelDistance;
    public int bottomBarY;
    public int spreadLimit;
    public int tableauStart;
    public Card[] movingCards;
    public Card[] queuedCards;
    public int movingCount;
    public int queuedCount;
    public boolean dealFinished;
    public boolean dealing;
    public int maxMoveDistance;
    public boolean cursorMoving;
    public int cursorX;
    public int cursorY;
    public int cursorTargetX;
    public int cursorTargetY;
    public int cursorStepX;
    public int cursorStepY;
    public int cursorFixedX;
    public int cursorFixedY;
    public int cursorStepsLeft;
    public boolean paintSuspended;
    public boolean boardReady;
    public int moveCount;
    public int hintCount;
    public Player player;

    /**
     * menuItems must exist before createCommands. images[1] is set only after loadImages(0) has
     * created the array, and set 0 leaves that slot empty.
     */
    public SolitaireCanvas(EXLSolitaire8x1 midlet) {
        rulesTexts = new int[]{53, 55, 57, 59, 61, 63, 65, 67};
        titleRules = 16;
        controlsTexts = new int[]{54, 56, 58, 60, 62, 64, 66, 68};
        titleControls = 24;
        scoreColumns = new int[]{44, 45, 38};
        titleScores = 14;
        timerChoice = 0;
        titlePause = 51;
        resultItems = new int[]{39, 38, 43, 50};
        titleWin = 40;
        titleLose = 41;
        resultSelection = 3;
        titleRestart = 71;
        titleQuit = 72;

        // One image list per load step; empty entries are skipped
        imageNames = new String[][] {
            {"ex.png", "", "", "", "",
             "", "", "", "", "",
             "", "", "", "signes.png", "",
             "", ""
            },

            {"", "", "menu.png", "bandeau.png", "textures.png",
             "", "", "", "", "",
             "titresjeux.png", "", "bandeausuite.png", "signes.png", "",
             "", ""
            },

            {"", "", "menu.png", "", "textures.png",
             "cartes.png", "chiffres.png", "couleur.png", "curseur.png",
             "intcarte.png", "", "cadre.png", "", "signes.png",
             "cartesgf.png", "chiffresgf.png", "intcartegf.png"
            }
        };

        loadedSteps = 0;
        totalSteps = 3;

        backFrames = new int[2][4];
        tempRects = new int[4];

        // Timekeeping
        startTime = System.currentTimeMillis();
        previousTick = startTime;
        elapsedMillis = 0L;
        lastTick = startTime;
        // The clock starts stopped, so run() absorbs all time until timerPaused is cleared.
        timerPaused = true;
        elapsedTime = "00:00";

        running = true;
        gameFinished = false;

        splashDuration = 2000;
        splashCountdown = splashDuration;
        fadeFloor = -10000;

        completedColumn = -1;

        dealFinished = false;
        dealing = true;
        cursorMoving = false;
        paintSuspended = false;
        boardReady = false;

        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();

        menuItems = new Vector();

        // itemHeight is the font height plus 2 px.
        menuPadding = itemHeight;

        createCommands();

        // The thread is created but not started here.
        loopThread = new Thread(this);

        loadImages(0);

        try {
            images[1] = Image.createImage("/images/208x208.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideNotify()
    {
        pauseGame();
    }

    public void showNotify() { playMusicForScreen(); }

    public final int addItem(int labelId, int icon) {
        // Values of 1000 and above also carry an icon index
        if (icon > 0) { labelId += 1000 * icon; }

        menuItems.addElement(new Integer(labelId));

        // The returned index is what the layout fields hold and what setSlot receives.
        return menuItems.size() - 1;
    }

    public final void setSlot(short slot, int command) {

        switch(slot)
        {
        case 0:
            // Slot 0 drives the left soft key and slot 2 the right one. Slot 1 is accepted and
            // ignored.
            leftSoftCommand = command; return;
        case 1:
            return;
        case 2:
            rightSoftCommand = command; break;
        default:
            break;
        }
    }

    private void clearSlots() {
        leftSoftCommand = -1;
        rightSoftCommand = -1;
    }

    public final void paintSoftKeys(Graphics g) {

        // Right soft key
        if (rightSoftCommand != -1){
            int rightLabel = ((Integer)menuItems.elementAt(rightSoftCommand)).intValue();

            if(rightLabel<1000) { // Text label
                // The box is the text width plus boxPadding of padding on each side and 2 px more,
                // in the bottom-right corner.
                drawBox(g, screenWidth - (ImageFont.stringWidth(midlet.font.strings[rightLabel]) +
                            2 * boxPadding + 2), screenHeight - (ImageFont.lineHeight + 2 * boxPadding),
                            ImageFont.stringWidth(midlet.font.strings[rightLabel]) + 2 * boxPadding + 2,
                            ImageFont.lineHeight + 2 * boxPadding, feltColor, lineColor);

                midlet.font.drawString(g, screenWidth - (ImageFont.stringWidth(midlet.font.strings[rightLabel])+boxPadding+1),
                            screenHeight - (ImageFont.lineHeight + boxPadding), midlet.font.strings[rightLabel]);
            }
            else {
                // Each icon is one fifth of images[13]. The strip is shifted left by imageId cells
                // under a one-cell clip. Example: with softKeyIconsWidth = 100 and imageId 2, it is drawn at
                // screenWidth - 20 - 40.
                int imageId = (rightLabel/1000)-1;

                try {
                    g.setClip(screenWidth - softKeyIconsWidth/5, screenHeight - softKeyIconHeight, softKeyIconsWidth/5, softKeyIconHeight);
                    g.drawImage(images[13], screenWidth - softKeyIconsWidth/5 - softKeyIconsWidth/5*imageId, screenHeight - softKeyIconHeight, Graphics.TOP | Graphics.LEFT);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Left soft key
        if (leftSoftCommand != -1) {
            int leftLabel = ((Integer)menuItems.elementAt(leftSoftCommand)).intValue();
            if (leftLabel < 1000) {
                drawBox(g, 0, screenHeight - (ImageFont.lineHeight + 2 * boxPadding), ImageFont.stringWidth(midlet.font.strings[leftLabel]) + 2 * boxPadding + 2, ImageFont.lineHeight + 2 * boxPadding, feltColor, lineColor);
                midlet.font.drawString(g, boxPadding + 1, screenHeight - (ImageFont.lineHeight + boxPadding), midlet.font.strings[leftLabel]);
            }
            else {
                int imageId = (leftLabel / 1000) - 1;

                g.setClip(0, screenHeight - softKeyIconHeight, softKeyIconsWidth/5, softKeyIconHeight);
                g.drawImage(images[13], 0 - softKeyIconsWidth/5 * imageId, screenHeight - softKeyIconHeight, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Restores the full clip, or later painting stays confined to the last soft-key cell.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void createCommands() {

        clearSlots();

        // Emptying the vector restarts indexes at 0, so the item fields stored below match the new
        // positions.
        menuItems.setSize(0);

        commandMenu = addItem(1, 3);
        commandSelect = addItem(10, 4);
        commandBack = addItem(11, 5);

        commandPause = addItem(15, 1);

        commandExit = addItem(18, 2);
        commandControls = addItem(24, 4);

        commandRules = addItem(25, 4);

        commandOk = addItem(46, 4);

        refreshSoftKeys();
    }

    public final void refreshSoftKeys() {

        // Clearing first leaves a soft key blank on any screen that no rule below names.
        clearSlots();

        if (screen == 1 || screen == 2)
            setSlot((short)2, commandMenu);

        if (screen == 5)
            setSlot((short)0, commandExit);

        if (screen == 5 || screen == 7 || screen == 10 || screen == 4 || screen == 3 || screen == 15 || screen == 19 || screen == 20 || screen == 21)
            setSlot((short)2, commandSelect);

        // Screens 3 and 4 get the left key only after the intro has been seen.
        if (screen == 7 || screen == 8 || screen == 16 || screen == 9 || screen == 10 || (screen == 4 && fromOptions) || screen == 15 || (screen == 3 && fromOptions) || screen == 11 || screen == 6 || screen == 17 || screen == 18 || screen == 19 || screen == 20 || screen == 21)
            setSlot((short)0, commandBack);

        if (screen == 9)
            setSlot((short)2, commandControls);

        if (screen == 16)
            setSlot((short)2, commandRules);

        if (screen == 17 || screen == 6 || screen == 18 || screen == 14 || screen == 13)
            setSlot((short)2, commandOk);

        if (screen == 12)
            setSlot((short)0, commandPause);
    }

    private void bumpLoadProgress() {
        loadedSteps ++;
        repaint();
    }

    public final void loadImages(int startId) {
        paintSuspended = true;

        // Declared outside the try so the catch can name the file that failed.
        int i = 0; // To hold the index value when it errors
        try { // To catch image load error

            // A startId of -1 loads nothing and only recomputes sizes from the images already
            // held.
            if (startId != -1) {
                bumpLoadProgress(); // Repaint the loading screen

                images = new Image[imageNames[startId].length];

                for (i = 0; i < imageNames[startId].length; i++) {
                    if (imageNames[startId][i] != "") { // If not loading a blank string
                        // Progress rises once per set plus once per named file. Set 0 adds 3.
                        bumpLoadProgress();
                        images[i] = Image.createImage("/images/medium/" + imageNames[startId][i]);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Loading stops at the failed entry, and later entries stay null.
            System.out.println("Failure: /images/medium/" + imageNames[startId][i]);
        }

        // Sizes taken from the loaded images

        if (startId != 0) {
            // images[4] is read as a strip of 5 equal cells.
            tileWidth = images[4].getWidth()/5;
            tileHeight = images[4].getHeight();
        }

        if (startId == 1) {

            titleImageWidth = images[3].getWidth();
            headerHeight = images[3].getHeight();
            borderTileWidth = images[12].getWidth();

            previewWidth = images[10].getWidth()/2;
            previewHeight = images[10].getHeight()/4;
        }
        else if (startId == 2 || startId == -1) { // If loading card images

            statusBoxWidth = images[11].getWidth();
            statusBoxHeight = images[11].getHeight();

            suitIconWidth = images[7].getWidth()/4;
            suitIconHeight = images[7].getHeight()/2;

            cursorWidth = images[8].getWidth()/2;
            cursorHeight = images[8].getHeight();

            // Game types 1 and 2 use the smaller art set. All others use the larger set, with
            // wider insets and faceOffsetX 3.
            if (gameType == 1 || gameType == 2) {
                cardsImage = images[5];
                cardHeight = cardsImage.getHeight()/2;
                cardWidth = cardsImage.getWidth()/6;

                ranksImage = images[6];
                // The image is 13 columns by 3 rows. The +2 lets a strip 2 px short of 13 full
                // cells divide evenly: a width of 128 gives 130/13 = 10.
                digitWidth = (ranksImage.getWidth()+2)/13;
                digitHeight = ranksImage.getHeight()/3;

                faceImage = images[9];
                cardFaceWidth = faceImage.getWidth()/13;
                cardFaceHeight = faceImage.getHeight()/3;

                cardInsetX = 8;
                cardInsetY = 9;
                cardOffset = 8;
                faceOffsetX = 2;
                tableauSize = 10;
            }
            else {
                cardsImage = images[14];
                cardHeight = cardsImage.getHeight()/2;
                cardWidth = cardsImage.getWidth()/6;

                ranksImage = images[15];
                digitWidth = (ranksImage.getWidth()+2)/13;
                digitHeight = ranksImage.getHeight()/3;

                faceImage = images[16];
                cardFaceWidth = faceImage.getWidth()/13;
                cardFaceHeight = faceImage.getHeight()/3;

                cardInsetX = 10;
                cardInsetY = 12;
                cardOffset = 9;
                faceOffsetX = 3;
                if (gameType == 3) {
                    tableauSize = 8;
                }
                else {
                    tableauSize = 9;
                }
            }
        }
        else if (startId == 0) {
            softKeyIconsWidth = images[13].getWidth();
            softKeyIconHeight = images[13].getHeight();

            // Set 0 ends by leaving the initial screen. advanceScreen may call loadImages(1) from
            // inside this call.
            advanceScreen();
        }

        // This runs after any nested load, so paintSuspended is false once the outermost call returns.
        paintSuspended = false;
    }

    /**
     * Screens 2 and 3 load image set 1 before moving on to the next screen.
     */
    public final void advanceScreen() {
        if(screen == 1) {
            setScreen(2);
        }
        else {
            if (screen == 2) {
                loadImages(1);
            }

            if (screen == 3) {
                loadImages(1);
            }

            setScreen(screen+1);
        }
    }

    public final void setScreen(int mode) {
        this.screen = mode;

        int fixedHeight = 0;

        if (screen == 9 || screen == 17 || screen == 16 || screen == 8) {
            // Sum of fixed heights on the scrolling-text screens. The scroll area gets what is
            // left of screenHeight.
            fixedHeight = 2*spacing + headerHeight + frames[2][3] + frames[3][3] + frames[14][3] + spacing;
        }

        switch(screen) {
        case 1:
            // splashCountdown restarts at splashDuration (2000), and run() drops it by 40 each frame of at least 40
            // ms. The screen therefore advances after 50 frames, at least 2 s.
            splashCountdown = splashDuration;
            break;
        case 2:
            splashCountdown = splashDuration;
            break;
        case 3:
            if(!fromOptions) {
                // On any launch but the first, screen 3 goes straight to 4. The nested setScreen
                // finishes before this call's own refreshSoftKeys runs.
                if (!midlet.pref.firstLaunch) {
                    setScreen(screen + 1);
                }

                midlet.pref.firstLaunch = false;
            }
            break;

        case 5:
            fromOptions = true;
            break;
        case 8:
            prepareText(screenHeight - fixedHeight, 52);
            break;
        case 9:
            // rulesTexts and controlsTexts hold 8 entries, so the index used here must be 0 to 7.
            if (gameType == 8)
                prepareText(screenHeight - fixedHeight - frames[2][3] - frames[14][3], rulesTexts[selection]);
            else {
                prepareText(screenHeight - fixedHeight, rulesTexts[gameType]);
            }
            break;
        case 16:
            if (gameType == 8)
                prepareText(screenHeight - fixedHeight, controlsTexts[selection]);
            else {
                prepareText(screenHeight - fixedHeight, controlsTexts[gameType]);
            }
            break;
        case 17:
            prepareText(screenHeight - fixedHeight, rulesTexts[gameType]);
            break;
        case 18:
            // soundChoice mirrors the stored preference each time the screen opens.
            soundChoice = midlet.pref.soundOn ? 1 : 0;
            break;
        default:
            break;
        }

        refreshSoftKeys();
    }

    public void run() {
            while (running) {
                try {
                    frameStart = System.currentTimeMillis();

                    if(!timerPaused) {
                        // elapsedMillis is taken from the previous tick, so it trails lastTick by one
                        // frame.
                        elapsedMillis = Math.abs(previousTick-startTime);
                        lastTick = System.currentTimeMillis();
                        // Skip over large jumps of the clock
                        if (lastTick - previousTick > 5000L || lastTick - previousTick < 0L){
                            // While the clock runs, a gap over 5 s or a backwards step is added to
                            // startTime, so suspends and clock changes do not count as play time.
                            startTime += lastTick-previousTick;
                        }
                        previousTick = lastTick;
                    }
                    else {
                        elapsedMillis = Math.abs(previousTick-startTime);
                        lastTick = System.currentTimeMillis();
                        // While stopped, every gap is absorbed into startTime, so elapsedMillis stays
                        // frozen at its last value.
                        startTime += lastTick-previousTick;
                        previousTick = lastTick;
                    }

                    if (screen == 1 || screen == 2) {
                        splashCountdown -= 40;

                        if (splashCountdown <= 0) {
                            advanceScreen();
                        }
                    }

                    // formatTime receives the elapsed time on every frame until gameFinished is set.
                    if(!gameFinished) {
                        formatTime(elapsedMillis);
                    }

                    repaint();

                    // Keep each frame at least 40 ms long
                    do {
                        Thread.sleep(3L);
                    } while (System.currentTimeMillis() - frameStart < 40L);

                } catch (Exception e) {}
            }
    }

    public final void dealNewGame() {
        tableau = new Pile[tableauSize];
        // Scale for picking the animation length in sendToPile.
        maxMoveDistance = screenWidth+screenHeight;

        // Integer division. Example: 176 / 8 = 22 px per column, and leftover pixels stay at the
        // right edge.
        columnWidth = screenWidth / tableauSize;

        lastTapTime = System.currentTimeMillis();
        doubleTapPending = false;
        inTableau = true;
        dealAnimationPending = true;

        switch(gameType) {
        case 0:
            setupKlondike();
            return;
        case 1:
            setupSpider();
            return;
        case 2:
            setupTriPeaks();
            // For gameType 2 the break acts like a return. Values outside 0 to 7, including the
            // default 8, set up nothing.
            break;
        case 3:
            setupFreeCell();
            return;
        case 4:
            setupGolf();
            return;
        case 5:
            setupCanfield();
            return;
        case 6:
            setupScorpion();
            return;
        case 7:
            setupMonteCarlo();
            return;
        default:
            break;
        }
    }

    public final void sendToPile(Card c, boolean bySuit) {

        // With bySuit, the target pile is chosen by the card's suit
        int j = !bySuit ? 0 : c.suit;
        Pile p = piles[firstFoundation + j];

        p.push(c);

        // This test reads c.column before it is reassigned below. A card outside the tableau that
        // sits in the column of pile 0 or 1 is taken from those piles, and stockCount shrinks.
        if (!c.inTableau && (c.column == piles[0].column || c.column == piles[1].column)) {
            piles[0].remove(c);
            // When the target is pile 1 itself, the card just added there must not be removed
            // again.
            if (firstFoundation + j != 1){
                piles[1].remove(c);
            }
            stockCount--;
        }
        else{
            tableau[c.column].remove(c);
        }

        // Positions are kept in 8.8 fixed point during the move
        c.fixedX = c.x<<8;
        c.fixedY = c.y<<8;
        c.targetX = p.column*columnWidth;
        c.targetY = stockY;

        travelDistance = Math.abs((c.targetX - c.x)) + Math.abs((c.targetY - c.y));
        // Longer trips get more frames. Example: on a 176x208 screen maxMoveDistance is 384; a
        // distance of 200 is over 192 but not over 288, so the card takes 10 steps.
        moveSteps =  travelDistance>3*maxMoveDistance/4 ? 12 :
            travelDistance>maxMoveDistance/2 ? 10 : travelDistance>maxMoveDistance/4 ? 8 : 6;

        // Example: dx = 100 over 10 steps gives (100<<8)/10 = 2560, which is 10 pixels per step in
        // 8.8.
        c.stepX = (((c.targetX - c.x)<<8)/moveSteps);
        c.stepY = (((c.targetY - c.y)<<8)/moveSteps);
        c.steps = moveSteps;

        c.column = p.column;
        c.selected = false;
        c.inTableau = false;
        c.moving = true;

        // The caller must leave a free slot in movingCards at movingCount.
        movingCards[movingCount++] = c;
        moveCount++;

        selectedCard = null;
    }

    public final void paintFoundations(Graphics g, int suitArt) {
        // The first pass raises foundationFloor to the deepest top card. The second lowers it to the
        // shallowest drawn top, or to 0 on an empty pile. One is then added.
        for (int i = firstFoundation; i < pileColumns.length; i++) {
            Pile p = piles[i];
            if (p.size > 0){
                foundationFloor = Math.max(foundationFloor, p.top().rank);
            }
        }

        for (int i = firstFoundation; i < pileColumns.length; i++) {
            Pile p = piles[i];

            // While its only card is flying, the pile shows an empty slot when suitArt is 0 and
            // its placeholder art otherwise.
            if (p.size > 0 && p.top().moving) {
                // The top card is in flight: show what lies beneath it
                if (p.size > 1) {
                    p.cards[p.size-2].draw(g, true);
                }
                else if (suitArt == 0) {
                    drawEmptySlot(g, p.column*columnWidth, stockY);
                }
                else {
                    drawPileCard(g, p.column*columnWidth, stockY, i - firstFoundation, false);
                }
            }
            else {
                if(p.size > 0){
                    p.draw(g);
                    foundationFloor = Math.min(foundationFloor, p.top().rank);
                }
                else {
                    drawPileCard(g, p.column*columnWidth, stockY, i - firstFoundation, false);
                    foundationFloor = 0;
                }
            }
        }

        foundationFloor++;
    }

    public final void paintFoundationTops(Graphics g) {
        for (int i = firstFoundation; i < piles.length; i++) {
            Pile p = piles[i];

            if(p.size > 0 && p.top().moving){
                if(p.size > 1) {
                    p.cards[p.size-2].draw(g, true);
                }
                else{
                    drawPileBase(g, p.column*columnWidth, stockY);
                }
            }
            else{
                if(p.size > 0){
                    p.top().draw(g, true);
                }
                else{
                    drawPileBase(g, p.column*columnWidth, stockY);
                }
            }
        }
    }

    public final void paintStock(Graphics g, int cardCount, int x, int y, boolean showThickness) {
        switch (gameType) {
        case 4:
            // With gameType 4 an empty slot always shows. Otherwise it
            // shows only when dealFinished is on and queuedCount is 0.
            if (cardCount <= 0) {
                drawEmptySlot(g, x, y);
                return;
            }
            drawFrame(g, cardsImage, backFrames[0], x, y);

            if (showThickness && cardCount > 1) {
                break;
            }
            return;
        default:
            if (cardCount <= 0 && dealFinished && queuedCount == 0) {
                drawEmptySlot(g, x, y);
                return;
            }
            drawFrame(g, cardsImage, backFrames[0], x, y);

            if (showThickness && cardCount > 1) {
                break;
            }
            return;
        }

        // A second back drawn slightly higher shows a thicker stack
        drawFrame(g, cardsImage, backFrames[0], x, y - 2);
    }

    public final void paintCursor(Graphics g) {

        Card c = null;

        // When inTableau is false, the cursor takes the first pile in its column that has cards. When
        // inTableau is true, it takes the card at cursorRow in the visible part of that tableau column.
        if (!inTableau) {
            for (int i = 0; i < piles.length; i++) {
                Pile p = piles[i];
                if (cursorColumn == p.column){
                    if(p.size > 0) {
                        c = p.top();
                        break;
                    }
                }
            }
        }
        else {
            Pile p = tableau[cursorColumn];
            if(p.size > 0 && cursorRow >= 0) {
                c = p.cards[cursorRow + p.offset];
            }
        }

        // cursorFrame picks the cursor frame by whether the card under it is selected.
        drawFrame(g, images[8], cursorFrame(c != null && c.selected), cursorX, cursorY);
    }



    public final void shuffleDeck() {
        Random random = new Random();
        for (int pass = 0; pass < 3; pass++) {
            for (int k = 0; k < deckSize; k++) {
                // Each pass swaps a random slot from the unshuffled front into the back, and the
                // pass runs three times. deckSize must not exceed cardValues.length, or the
                // modulus reaches zero. nextInt % n lies in (-n, n), so the abs gives 0 to n - 1.
                int j = Math.abs(random.nextInt() % (cardValues.length - k));
                int temp = cardValues[j];
                cardValues[j] = cardValues[cardValues.length - 1 - k];
                cardValues[cardValues.length - 1 - k] = temp;
            }
        }
    }

    /**
     * Copies the first tableauCards.length pool entries. It must run before dealStock nulls cardBuffer.
     */
    public final void copyPoolToDeal() {
        for (int i = 0; i < tableauCards.length; i++) {
            tableauCards[i] = cardBuffer[i];
        }
    }

    public final void dealStock() {
        // Takes the stockCount pool cards after the first tableauDealCount, face down at the stock
        // position. The pool is released afterwards.
        int index = tableauDealCount;
        do {
            if (index >= tableauDealCount + stockCount) {
                stockVisible = stockCount;
                cardBuffer = null;
                return;
            }
            Card card = cardBuffer[index];
            card.inTableau = false;
            card.landed = false;
            card.column = piles[0].column;
            card.x = piles[0].column * columnWidth;
            card.y = stockY;
            piles[0].push(card);
            index++;
        } while (true);
    }

    public final void createCards() {
        cardValues = new int[52];
        for (int i = 0; i < cardValues.length; i++) {
            cardValues[i] = i + 1;
        }
        shuffleDeck();
        int j = 0;
        do {
            if (j >= deckSize) {
                // cardValues is needed only while dealing and is released here.
                cardValues = null;
                return;
            }
            cardBuffer[j] = new Card(cardValues[j], 0);
            j++;
        } while (true);
    }

    public final void layoutPile(Pile pile) {
        // Cards up to pile.offset stack upward from tableauY and scroll off the top. With
        // pile.offset 2, tableauY 30 and offset 8, cards 0 to 3 sit at y 14, 22, 30 and 38. Moving
        // cards keep their animated y.
        for (int k = pile.offset; k >= 0; k--) {
            if (!pile.cards[k].moving) {
                pile.cards[k].y = tableauY - (pile.offset - k) * cardOffset;
            }
        }
        for (int i = pile.offset + 1; i < pile.size; i++) {
            if (!pile.cards[i].moving) {
                pile.cards[i].y = tableauY + (i - pile.offset) * cardOffset;
            }
        }
    }

    public final void turnFaceUp(Card card) {
        card.steps = 8;
        card.step = 0;
        card.flipState = 1;
        card.selected = false;
        card.moving = true;
        card.flipping = true;
        // queuedCards holds 52 entries, so at most 52 cards can be queued before queuedCount is reset.
        queuedCards[queuedCount++] = card;
    }

    public final void drawFromStock(int count) {
        if (stockCount > 0 && selectedCard != null) {
            if (selectedCard.inTableau) {
                Pile pile = tableau[selectedCard.column];
                for (int k = pile.size - 1; k >= 0; k--) {
                    if (pile.cards[k].selected) {
                        pile.cards[k].selected = false;
                        selectedCard = null;
                    }
                }
            } else {
                int index;
                if (piles[1].size > 0 && selectedCard.column == piles[1].column) {
                    index = 1;
                } else {
                    index = firstFoundation + selectedCard.column - piles[firstFoundation].column;
                }
                piles[index].top().selected = false;
            }
            selectedCard = null;
        }
        Card card = null;
        Card shiftedTop = null;
        if (stockVisible > 0) {
            // Shift the cards already showing on the waste pile to make room
            if (piles[1].size > 0 && piles[1].top().x == piles[1].column * columnWidth + cardOffset) {
                card = piles[1].top();
            } else if (piles[1].size > 0 && piles[1].top().x == piles[1].column * columnWidth + 2 * cardOffset) {
                card = piles[1].cards[piles[1].size - 2];
                shiftedTop = piles[1].top();
                shiftedTop.fixedX = shiftedTop.x << 8;
                shiftedTop.fixedY = shiftedTop.y << 8;
                // If more than one stock card remains, the slot-2 card slides two offsets to slot
                // 0. If exactly one remains, it slides one offset to slot 1.
                shiftedTop.targetX = stockVisible != 1 ? shiftedTop.x - 2 * cardOffset : shiftedTop.x - cardOffset;
                shiftedTop.steps = 4;
                // Positions animate in 8-bit fixed point. Shift binds looser than minus, so this
                // is (targetX - x) * 256 / steps; moving 40 px in 4 steps gives stepX 2560, which
                // is 10 px per step.
                shiftedTop.stepX = (shiftedTop.targetX - shiftedTop.x << 8) / shiftedTop.steps;
                shiftedTop.stepY = (shiftedTop.targetY - shiftedTop.y << 8) / shiftedTop.steps;
                shiftedTop.step = 0;
                shiftedTop.moving = true;
            }
            if (card != null) {
                card.fixedX = card.x << 8;
                card.fixedY = card.y << 8;
                card.targetX = card.x - cardOffset;
                card.steps = 4;
                card.stepX = (card.targetX - card.x << 8) / card.steps;
                card.stepY = (card.targetY - card.y << 8) / card.steps;
                card.moving = true;
                card.step = 0;
                movingCards[movingCount++] = card;
                if (shiftedTop != null) {
                    movingCards[movingCount++] = shiftedTop;
                }
            }
            int slot = 0;
            // With two stock cards left they land in slots 1 and 2; with one left it lands in slot
            // 2. Otherwise drawing starts at slot 0.
            if (stockVisible == 2 && stockCount > 2) {
                slot = 1;
            } else if (stockVisible == 1 && stockCount > 1) {
                slot = 2;
            }
            // The loop ends when count reaches zero or the stock runs out, whichever comes first.
            do {
                if (stockVisible <= 0) {
                    break;
                }
                // piles[0] keeps every stock card, drawn or not. stockVisible counts how many at
                // its front are still undrawn, so a draw only lowers that count and adds the card
                // to piles[1]; it never removes it from piles[0]. Index stockVisible - 1 means the
                // last card of piles[0] is drawn first.
                piles[0].cards[--stockVisible].flipState = 0;
                Card drawn = piles[0].cards[stockVisible];
                piles[1].push(drawn);
                drawn.fixedX = drawn.x << 8;
                drawn.fixedY = drawn.y << 8;
                drawn.targetX = piles[1].column * columnWidth + slot * cardOffset;
                drawn.targetY = stockY;
                moveSteps = 4;
                drawn.stepX = (drawn.targetX - drawn.x << 8) / moveSteps;
                drawn.stepY = (drawn.targetY - drawn.y << 8) / moveSteps;
                drawn.step = 0;
                drawn.steps = moveSteps;
                drawn.column = piles[1].column;
                drawn.selected = false;
                drawn.inTableau = false;
                drawn.landed = false;
                drawn.moving = true;
                queuedCards[queuedCount++] = drawn;
                count--;
                slot++;
                if (stockVisible == 0) {
                    movingCards[movingCount++] = null;
                }
            } while (count != 0);
        } else {
            // Stock is empty: return the waste pile to the stock
            for (int k = stockCount - 1; k >= 0; k--) {
                Card returned = piles[1].cards[k];
                stockVisible++;
                piles[1].remove(returned);
                returned.fixedX = returned.x << 8;
                returned.fixedY = returned.y << 8;
                returned.targetX = piles[0].column * columnWidth;
                travelDistance = Math.abs(returned.targetX - returned.x) + Math.abs(returned.targetY - returned.y);
                moveSteps = 2;
                returned.stepX = (returned.targetX - returned.x << 8) / moveSteps;
                returned.stepY = (returned.targetY - returned.y << 8) / moveSteps;
                returned.step = 0;
                returned.steps = moveSteps;
                returned.column = piles[0].column;
                returned.flipState = -1;
                returned.moving = true;
                queuedCards[queuedCount++] = returned;
                dealFinished = false;
            }
            piles[1] = new Pile(stockCount, piles[1].column);
        }
        moveCount++;
    }

    public final void moveRunToCursor() {
        int moved = 0;
        int sourceColumn = selectedCard.column;
        Pile target = tableau[cursorColumn];
        Pile source = tableau[sourceColumn];
        for (int j = 0; j < source.size; j++) {
            if (source.cards[j].selected) {
                Card card = source.cards[j];
                target.push(card);
                card.fixedX = card.x << 8;
                card.fixedY = card.y << 8;
                card.targetX = cursorColumn * columnWidth;
                card.targetY = tableauY + (target.size - 1) * cardOffset;
                moveSteps = 6;
                card.stepX = (card.targetX - card.x << 8) / moveSteps;
                card.stepY = (card.targetY - card.y << 8) / moveSteps;
                card.steps = moveSteps;
                card.column = cursorColumn;
                card.inTableau = true;
                card.selected = false;
                card.moving = true;
                movingCards[movingCount++] = card;
                moved++;
            }
        }
        setCursorTarget((cursorColumn * columnWidth) + 6, tableauY + (target.size * cardOffset));
        // Removal waits until the copy loop is done, so source indices stay fixed during the scan.
        // It drops the top `moved` cards, so the selected cards must be the top run of the source.
        for (int j = moved; j > 0; j--) {
            source.remove(source.cards[source.size - j]);
        }
        cursorRow = target.size - 1;
        moveCount++;
        selectedCard = null;
    }

    public final void dropSelection() {
        int moved = 0;
        int sourceColumn = selectedCard.column;
        boolean targetWasEmpty = false;
        Pile target = tableau[cursorColumn];
        Pile source = tableau[sourceColumn];
        int overlap = target.size - target.lastIndex;
        if (target.size == 0) {
            targetWasEmpty = true;
        }
        int topOffset = 1, movedCount = 0;
        for (int k = 0; k < source.size; k++) {
            if (source.cards[k].selected) {
                topOffset++;
                movedCount++;
                Card card = source.cards[k];
                target.push(card);
                card.fixedX = card.x << 8;
                card.fixedY = card.y << 8;
                card.targetX = cursorColumn * columnWidth;
                if (targetWasEmpty) {
                    card.targetY = tableauY + (target.size - 1) * cardOffset;
                } else {
                    // size - topOffset always indexes the target's original top card, so every moved
                    // card is placed relative to it. With overlap 1 the first moved card lands one
                    // cardOffset below it, the second two offsets below, and so on.
                    card.targetY = target.cards[target.size - topOffset].y + (topOffset - overlap) * cardOffset;
                    // Once a card passes the visible limit, every card moved so far shifts up one
                    // offset. overlap grows as well, so later cards also land one offset higher
                    // and the run's end stays at the limit.
                    if (card.targetY > tableauY + spreadLimit * cardOffset) {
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
        // ends at tableauY + 10 * cardOffset.
        if (targetWasEmpty == true && moved > spreadLimit) {
            for (int k = target.size - moved; k < target.size; k++) {
                target.cards[k].targetY -= (moved - spreadLimit - 1) * cardOffset;
            }
        }
        setCursorTarget((cursorColumn * columnWidth) + 6, tableauY + (target.size * cardOffset));
        for (int k = moved; k > 0; k--) {
            Card card = source.cards[source.size - k];
            // Cards lifted above tableauY are off screen, so they jump straight to their target
            // instead of animating.
            if (card.targetY >= tableauY) {
                moveSteps = 6;
                card.stepX = (card.targetX - card.x << 8) / moveSteps;
                card.stepY = (card.targetY - card.y << 8) / moveSteps;
                card.steps = moveSteps;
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
        refreshColumn(sourceColumn);
        refreshColumn(cursorColumn);
        cursorRow = target.lastIndex - target.offset;
        selectedCard = null;
        moveCount++;
    }

    public final void placeOnCursorColumn(Card card) {
        boolean targetWasEmpty = false;
        Pile target = tableau[cursorColumn];
        int overlap = target.size - target.lastIndex;
        if (target.size == 0) {
            targetWasEmpty = true;
        }
        target.push(card);
        target.lastIndex = target.size - 1;
        if (target.lastIndex - spreadLimit > 0) {
            target.offset = target.lastIndex - spreadLimit;
        } else {
            target.offset = 0;
        }
        if (gameType == 0) {
            // A waste card is held by both piles[0] and piles[1], so it must leave both. stockCount
            // drops by one to keep the stock count matching what piles[0] holds.
            if (card.column == piles[1].column) {
                piles[0].remove(card);
                piles[1].remove(card);
                stockCount--;
            } else {
                piles[firstFoundation + card.column - piles[firstFoundation].column].remove(card);
            }
        } else {
            for (int k = 1; k < piles.length; k++) {
                if (card.column == piles[k].column) {
                    piles[k].remove(card);
                    if (k < firstFoundation) {
                        piles[0].remove(card);
                    }
                }
            }
        }
        card.fixedX = card.x << 8;
        card.fixedY = card.y << 8;
        card.targetX = cursorColumn * columnWidth;
        if (targetWasEmpty) {
            card.targetY = tableauY + (target.size - 1) * cardOffset;
        } else {
            card.targetY = target.cards[target.size - 2].y + (2 - overlap) * cardOffset;
            if (card.targetY > tableauY + spreadLimit * cardOffset) {
                // This raises the placed card's target by one offset to keep it within the
                // visible limit.
                card.targetY -= cardOffset;
            }
        }
        // Longer moves get more animation steps
        travelDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
        // With maxMoveDistance 200, moves over 150 px take 12 steps, over 100 take 10, over 50
        // take 8, and anything shorter takes 6.
        if (travelDistance > 3 * maxMoveDistance / 4) {
            moveSteps = 12;
        } else if (travelDistance > maxMoveDistance / 2) {
            moveSteps = 10;
        } else if (travelDistance > maxMoveDistance / 4) {
            moveSteps = 8;
        } else {
            moveSteps = 6;
        }
        card.stepX = (card.targetX - card.x << 8) / moveSteps;
        card.stepY = (card.targetY - card.y << 8) / moveSteps;
        card.steps = moveSteps;
        card.flipState = 1;
        card.inTableau = true;
        card.selected = false;
        card.column = cursorColumn;
        card.moving = true;
        movingCards[movingCount++] = card;
        selectedCard = null;
        moveCount++;
    }

    public final void refreshColumn(int column) {
        Pile pile = tableau[column];
        pile.lastIndex = pile.size - 1;
        if (pile.size == 0) {
            pile.offset = -1;
        } else {
            // pile.offset is pile.lastIndex - spreadLimit, but never below 0; with 15 cards and
            // limit 10 it is 4.
            if (pile.lastIndex - spreadLimit > 0) {
                pile.offset = pile.lastIndex - spreadLimit;
            } else {
                pile.offset = 0;
            }
        }
        layoutPile(pile);
    }

    public final void updateFanCards() {
        int overlap = 0;
        for (int k = 0; k < drawCount; k++) {
            Pile pile = piles[1];
            // Missing cards leave null slots at the front, and x counts only the cards present.
            // With drawCount 3 and two waste cards, slot 0 is null, slot 1 sits at offset 0 and slot
            // 2 at offset 1.
            if (pile.size - drawCount + k >= 0) {
                drawnCards[k] = pile.cards[pile.size - drawCount + k];
                drawnCards[k].x = pile.column * columnWidth + overlap * cardOffset;
                overlap++;
            } else {
                drawnCards[k] = null;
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

    public final void updateRunStart(int column) {
        Pile pile = tableau[column];
        int k;
        for (k = pile.size - 1; k > 0; k--) {
            // Walks down from the top while each card is one rank below the card under it and of
            // the other colour. The loop stops at index 0 at the latest.
            if (pile.cards[k].sameColor(pile.cards[k - 1]) || pile.cards[k].rank + 1 != pile.cards[k - 1].rank) {
                break;
            }
        }
        // An empty pile leaves k at -1, so runStart becomes null.
        pile.runStart = k >= 0 ? pile.cards[k] : null;
    }

    public final boolean hasSavedGame() {
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            try {
                // The record id depends on gameType. Any failure, including a missing record,
                // yields false. The store is created if absent and is always closed.
                byte[] record = recordStore.getRecord(gameType + 2);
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

    public final void setupGolf() {
        stockY = 15;
        tableauY = 2 * stockY + cardHeight;
        movingCards = new Card[52];
        queuedCards = new Card[52];
        deckSize = 52;
        tableauDealCount = 35;
        stockCount = 17;
        drawCount = 1;
        pileColumns = new int[2];
        pileColumns[0] = 3;
        pileColumns[1] = 5;
        cardBuffer = new Card[deckSize];
        tableauCards = new Card[tableauDealCount];
        piles = new Pile[2];
        piles[0] = new Pile(stockCount, 3);
        firstFoundation = 1;
        piles[1] = new Pile(52, 5);
        for (int i = 0; i < tableau.length; i++) {
            tableau[i] = new Pile();
            // Columns outside 1 to 7 get size -1, which marks them unused; every deal, draw and
            // cursor loop skips them.
            if (i < 1 || i > 7) {
                tableau[i].size = -1;
            }
        }
        // Order matters: the pool is filled, its first tableauDealCount cards go to the tableau, and
        // dealStock takes the rest before nulling the pool. 35 tableau cards plus 17 stock cards
        // make 52.
        buildGolfDeck();
        copyPoolToDeal();
        dealGolfTableau();
        dealStock();
        tableauCards = null;
        cursorColumn = 4;
        cursorRow = tableau[cursorColumn].size - 1;
        cursorX = targetX = cursorColumn * columnWidth + 6;
        cursorY = targetY = tableauY + tableau[cursorColumn].size * cardOffset;
        sendToPile(piles[0].top(), false);
    }

    public final void buildGolfDeck() {
        cardValues = new int[52];
        for (int i = 0; i < cardValues.length; i++) {
            cardValues[i] = i + 1;
        }
        shuffleDeck();
        for (int i = 0; i < tableauDealCount + stockCount; i++) {
            cardBuffer[i] = new Card(cardValues[i], 0);
        }
        cardValues = null;
    }

    public final void dealGolfTableau() {
        for (int i = 0; i < tableau.length; i++) {
            if (tableau[i].size != -1) {
                tableau[i] = new Pile(5, i + 2);
            }
        }
        int index = 0;
        // Deals row by row across the used columns. This needs 5 times the used-column count to be
        // at most tableauDealCount.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < tableau.length; col++) {
                if (tableau[col].size != -1) {
                    Card card = tableauCards[index++];
                    card.x = piles[0].column * columnWidth;
                    card.y = stockY;
                    card.column = col;
                    card.inTableau = true;
                    card.landed = false;
                    tableau[col].push(card);
                }
            }
        }
    }

    public final void animateGolfDeal() {
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < tableau.length; col++) {
                // Assumes each used column holds at least 5 cards. dealAnimationPending clears on the last
                // column of row 4, whatever that card's state.
                if (tableau[col].size != -1 && !tableau[col].cards[row].landed) {
                    Card card = tableau[col].cards[row];
                    card.fixedX = card.x << 8;
                    card.fixedY = card.y << 8;
                    card.targetX = col * columnWidth;
                    card.targetY = tableauY + row * cardOffset;
                    card.steps = 2;
                    card.stepX = (card.targetX - card.x << 8) / card.steps;
                    card.stepY = (card.targetY - card.y << 8) / card.steps;
                    card.moving = true;
                    queuedCards[queuedCount++] = card;
                }
                if (col == tableau.length - 1 && row == 4) {
                    dealAnimationPending = false;
                }
            }
        }
    }

    public final void paintGolfCards(Graphics graphics) {
        for (int i = 0; i < tableauSize; i++) {
            Pile pile = tableau[i];
            // A column whose bottom card is face down shows as an empty slot, and unused columns
            // (size -1) draw nothing.
            if (pile.size == 0 || (pile.size != -1 && !pile.cards[0].landed)) {
                drawEmptySlot(graphics, i * columnWidth, tableauY);
            } else if (pile.size > 0) {
                pile.draw(graphics);
            }
        }
    }

    public static boolean fitsGolf(Card c1, Card c2) {
        // True when the ranks differ by one in either direction, whatever the suits. King and ace
        // do not wrap.
        if ((c2.rank == 1 && c1.rank == 2) || (c2.rank == 13 && c1.rank == 12) || c1.rank == c2.rank + 1 || c1.rank == c2.rank - 1) {
            return true;
        }
        return false;
    }

    public final void moveCursorGolf(int key) {
        if (key == LEFT) {
            if (inTableau) {
                do {
                    // At least one column must hold cards, or this loop never ends. Empty and
                    // unused columns are both skipped.
                    cursorColumn = (cursorColumn + tableauSize - 1) % tableauSize;
                } while (tableau[cursorColumn].size <= 0);
                cursorRow = tableau[cursorColumn].size - 1;
                targetX = cursorColumn * columnWidth + 6;
                targetY = tableauY + tableau[cursorColumn].size * cardOffset;
            }
        } else if (key == RIGHT) {
            if (inTableau) {
                do {
                    cursorColumn = ++cursorColumn % tableauSize;
                } while (tableau[cursorColumn].size <= 0);
                cursorRow = tableau[cursorColumn].size - 1;
                targetX = cursorColumn * columnWidth + 6;
                targetY = tableauY + tableau[cursorColumn].size * cardOffset;
            }
        } else if (key == UP) {
            if (!inTableau) {
                // Return to the last used tableau column, skipping empty ones
                cursorColumn = returnColumn;
                while (tableau[cursorColumn].size <= 0) {
                    cursorColumn = (cursorColumn + 1) % tableauSize;
                }
                cursorRow = tableau[cursorColumn].size - 1;
                targetX = cursorColumn * columnWidth + 6;
                targetY = tableauY + tableau[cursorColumn].size * cardOffset;
                inTableau = true;
            } else {
                // returnColumn remembers the tableau column, so the next UP or DOWN returns to it.
                returnColumn = cursorColumn;
                cursorColumn = piles[0].column;
                targetX = piles[0].column * columnWidth + 6;
                targetY = stockY + 4;
                inTableau = false;
                cursorRow = -1;
            }
        } else if (key == DOWN) {
            if (!inTableau) {
                cursorColumn = returnColumn;
                while (tableau[cursorColumn].size <= 0) {
                    cursorColumn = (cursorColumn + 1) % tableauSize;
                }
                cursorRow = tableau[cursorColumn].size - 1;
                targetX = cursorColumn * columnWidth + 6;
                targetY = tableauY + tableau[cursorColumn].size * cardOffset;
                inTableau = true;
            } else {
                returnColumn = cursorColumn;
                cursorColumn = piles[0].column;
                targetX = piles[0].column * columnWidth + 2 + 6;
                targetY = stockY + 4;
                inTableau = false;
                cursorRow = -1;
            }
        }
        setCursorTarget(targetX, targetY);
    }

    public final void setupKlondike() {
        stockY = 10;
        tableauY = 2 * stockY + cardHeight;
        movingCards = new Card[52];
        queuedCards = new Card[52];
        // Number of card offsets that fit below tableauY. With height 208, card height 0 and offset 8 it
        // gives (208 - 20) / 8 = 23. bottomBarY and cardHeight must be set before this runs.
        spreadLimit = (bottomBarY - tableauY) / cardOffset;
        deckSize = 52;
        tableauDealCount = 28;
        stockCount = 24;
        drawCount = 3;
        drawnCards = new Card[3];
        drawnCards[0] = drawnCards[1] = drawnCards[2] = null;
        tableauStart = 1;
        pileColumns = new int[6];
        pileColumns[0] = tableauStart;
        pileColumns[1] = tableauStart + 1;
        for (int i = 2; i < 6; i++) {
            pileColumns[i] = i + tableauStart + 1;
        }
        cardBuffer = new Card[deckSize];
        tableauCards = new Card[tableauDealCount];
        firstFoundation = 2;
        piles = new Pile[6];
        piles[0] = new Pile(stockCount, tableauStart);
        piles[1] = new Pile(stockCount, tableauStart + 1);
        for (int col = firstFoundation; col < piles.length; col++) {
            // Pile ids double as x slots in the top row: stock 1, waste 2, foundations 4 to 7,
            // with slot 3 left empty.
            piles[col] = new Pile(13, col + tableauStart + 1);
        }
        for (int i = 0; i < tableau.length; i++) {
            tableau[i] = new Pile();
            if (i < tableauStart || i > tableauStart + 6) {
                tableau[i].size = -1;
            }
        }
        // dealStock nulls cardBuffer, so it must come after the tableau has been dealt from
        // tableauCards. 28 tableau cards plus 24 stock cards make 52.
        buildKlondikeDeck();
        copyPoolToDeal();
        dealKlondikeTableau();
        dealStock();
        cursorColumn = tableauStart + 3;
        cursorX = targetX = cursorColumn * columnWidth + 6;
        cursorY = targetY = tableauY + tableau[cursorColumn].size * cardOffset;
        cursorRow = tableau[cursorColumn].size - 1;
    }


	/**
	 * Builds the card pool from the values 1 to 52, so tableauDealCount + stockCount must not exceed 52.
	 * The value array is dropped at the end.
	 */
	public final void buildKlondikeDeck() {
		this.cardValues = new int[52];

		for (int i = 0; i < this.cardValues.length; i++)
			this.cardValues[i] = i + 1;

		shuffleDeck();

		// i walks the triangular offsets 0, 2, 5, 9, 14, 20, 27, ... (step 2, then 3, 4, ...).
		// Only the card at each of those indices gets state 0; every other card below tableauDealCount
		// gets state 2.
		int i = 0;
		for (int j = 2, k = 0; k < this.tableauDealCount; k++)
			if (k == i) {
				this.cardBuffer[k] = new Card(this.cardValues[k], 0);
				i += (j++);
			} else
				this.cardBuffer[k] = new Card(this.cardValues[k], 2);

		// Every card past tableauDealCount, up to tableauDealCount + stockCount, gets state 0.
		for (int k = this.tableauDealCount; k < this.tableauDealCount + this.stockCount; k++)
			this.cardBuffer[k] = new Card(this.cardValues[k], 0);

		this.cardValues = null;
	}

	/**
	 * Deals a growing staircase into the used columns. A column whose size is -1 is unused and is
	 * skipped throughout. With n used columns, tableauCards must hold at least 1 + 2 + ... + n cards;
	 * for 7 columns that is 28.
	 */
	public final void dealKlondikeTableau() {

		// Each used column is replaced by a fresh empty pile with capacity 20.
		for (int i = 0; i < this.tableau.length; i++)
			if (this.tableau[i].size != -1)
				this.tableau[i] = new Pile(20, i);

		int i = 0;

		// each used column gets one card more than the used column before it
		for (int j = 0, k = 1; j < this.tableau.length; j++) {
			Pile pile = this.tableau[j];

			if (pile.size != -1) {
				for (int l = 0; l < k; l++) {
					Card card = this.tableauCards[i++];
					// Every dealt card starts at the stock's position, unplaced.
					// animateKlondikeDeal then slides it into its column.
					card.x = this.piles[0].column * this.columnWidth;
					card.y = this.stockY;
					card.inTableau = true;
					card.landed = false;
					card.column = j;
					pile.push(card);
				}

				// A freshly dealt column is fully in view.
				pile.offset = 0;
				pile.lastIndex = pile.size - 1;
				k++;
			}
		}

		// tableauCards is released here, so it has to be filled again before the next call.
		this.tableauCards = null;

	}

	/**
	 * Queues the slide of every unplaced card in the first seven rows. Rows go outer and columns
	 * inner, so cards leave row by row, left to right. queuedCards needs room for every such card.
	 */
	public final void animateKlondikeDeal() {
		for (int depth = 0; depth < 7; depth++) {
			for (int i = 0; i < this.tableau.length; i++) {
				Pile pile = this.tableau[i];

				if ((pile.size != -1) && (depth < pile.size)
						&& (!pile.cards[depth].landed)) {
					Card card = pile.cards[depth];
					// positions are kept in fixed point (8 fraction bits) while the card slides
					card.fixedX = (card.x << 8);
					card.fixedY = (card.y << 8);
					card.targetX = (i * this.columnWidth);
					card.targetY = (this.tableauY + depth * this.cardOffset);
					card.steps = 2;

					// The shift binds after the subtraction, so this is ((target - x) << 8) /
					// steps. For example, x = 0 and targetX = 30 give 3840 per step, which is 15
					// pixels.
					card.stepX = ((card.targetX - card.x << 8) / card.steps);
					card.stepY = ((card.targetY - card.y << 8) / card.steps);
					card.moving = true;
					this.queuedCards[(this.queuedCount++)] = card;
				}

				// dealAnimationPending is cleared once the last column of the last row has been visited,
				// whether or not anything was queued.
				if ((i == this.tableau.length - 1) && (depth == 6))
					this.dealAnimationPending = false;

			}

		}
	}

	/**
	 * Walks tableauSize columns of tableau, so tableau needs at least that many entries.
	 */
	public final void paintKlondikeCards(Graphics g) {
		Pile pile;
		for (int colIndex = 0; colIndex < this.tableauSize; colIndex++)
			if ((pile = this.tableau[colIndex]).size != -1) {
				// While anything moves, the card below the top is painted when the column fully
				// fits and its bottom card isn't moving; otherwise an empty slot is painted.
				if ((this.movingCount != 0) || (this.queuedCount != 0)) {
					if ((pile.size > 1)
							&& (pile.offset + pile.lastIndex == pile.size - 1)
							&& (pile.cards[0].moving == false)) {
						pile.cards[(pile.size - 2)].draw(g, true);
					}

					else {
						drawEmptySlot(g, colIndex * this.columnWidth,
								this.tableauY);
					}
				}

				if ((pile.size != 0) && (pile.cards[0].landed)) {
					// An ace (rank 1) on top goes to its foundation automatically, but only when
					// nothing is animating, so one move finishes before the next starts.
					if ((this.movingCount == 0) && (this.queuedCount == 0)
							&& (pile.top().rank == 1) && (pile.top().isFaceUp())) {
						sendToPile(pile.top(), true);

						if (pile.lastIndex < pile.size - 1) {
							refreshColumn(colIndex);
						}
						// The view loses one card. If the column was scrolled, it scrolls back by
						// one; otherwise a cursor on this column moves up one.
						if (pile.lastIndex > 0) {
							pile.lastIndex--;
						}
						if (pile.offset > 0) {
							pile.offset--;
							layoutPile(pile);
						} else if ((colIndex == this.cursorColumn)
								&& (pile.offset == 0))
							this.cursorRow -= 1;

						if ((colIndex == this.cursorColumn) && this.inTableau) {
							this.targetY = (this.tableauY + (pile.size == 0 ? this.cardOffset
									: (this.cursorRow + 1) * this.cardOffset));
							setCursorTarget(this.targetX, this.targetY);
						}
					} else {
						// turnFaceUp is only called for a face-down top card, and only when nothing
						// is moving.
						if ((this.queuedCount == 0) && (this.movingCount == 0)
								&& (pile.size > 0) && (!pile.top().isFaceUp())) {
							turnFaceUp(pile.top());
						}
						pile.draw(g);
					}
				} else {
					// An empty column, or one whose bottom card is still in flight from the deal,
					// shows an empty slot.
					drawEmptySlot(g, colIndex * this.columnWidth, this.tableauY);
				}
				// Arrow 1 marks cards hidden above the view, and arrow 0 marks cards hidden below
				// it.
				if (pile.offset > 0) {
					drawScrollArrow(g, colIndex * this.columnWidth,
							this.tableauY, 1);
				}
				if (pile.lastIndex < pile.size - 1)
					drawScrollArrow(g, colIndex * this.columnWidth,
							this.tableauY, 0);
			}
	}

	/**
	 * Draws the waste pile, piles[1].
	 */
	public final void paintKlondikeWaste(Graphics g) {
		Pile pile = this.piles[1];
		// Fills drawnCards with the last drawnCards.length waste cards, leaving out any still
		// moving. Shorter piles are padded with null in front: with size 2 and length 3 the buffer
		// holds [null, cards[0], cards[1]]. drawCount must not exceed drawnCards.length.
		for (int i = 0; i < this.drawCount; i++) {
			this.drawnCards[i] = ((pile.size - this.drawnCards.length + i - this.queuedCount >= 0) ? pile.cards[(pile.size
					- this.drawnCards.length + i - this.queuedCount)]
					: null);
		}

		if ((pile.size != 0) && (this.movingCount == 0) && (this.queuedCount == 0)
				&& (this.drawCount > 0) && (pile.top().rank == 1)) {
			sendToPile(pile.top(), true);
			updateFanCards();

			if ((this.inTableau == false)
					&& (this.cursorColumn == pile.column)) {
				if (pile.size == 0)
					this.cursorColumn = this.piles[0].column;
				// The cursor follows the waste fan. An empty waste sends it to the stock at +6.
				// Fewer than 3 cards place it at size * 5 + 2, for example +12 for two cards.
				// Three or more cards place it at +21.
				this.targetX = (pile.size == 0 ? this.cursorColumn
						* this.columnWidth + 6 : pile.size < 3 ? this.cursorColumn
						* this.columnWidth + pile.size * 5 + 2 : this.cursorColumn
						* this.columnWidth + 15 + 6);
				setCursorTarget(this.targetX, this.targetY);
			}
		} else {
			if (pile.size == 0) {
				drawEmptySlot(g, pile.column * this.columnWidth, this.stockY);
			} else {
				// Only the top card is drawn with true.
				for (int i = 0; i < this.drawnCards.length; i++) {
					Card card = this.drawnCards[i];
					if ((card != null) && (card.isFaceUp()))
						card.draw(g, card == pile.top());
				}
			}
		}
	}

	public final void moveCursorKlondike(int keyCode) {

		switch (keyCode) {
		case Canvas.UP:
			moveCursorUpKlondike();
			break;
		case Canvas.LEFT:
			moveCursorSideways(0);
			break;
		case Canvas.RIGHT:
			moveCursorSideways(1);
			break;
		case Canvas.DOWN:
			moveCursorDownKlondike();
			break;
		default:
			break;
		}

		// Runs for every key, including unhandled ones, so the cursor animation is always
		// refreshed.
		setCursorTarget(this.targetX, this.targetY);
	}

	/**
	 * inTableau means the cursor is in the tableau row. cursorRow is -1 while it is in the top
	 * row.
	 */
	public final void moveCursorSideways(int right) {
		if (this.inTableau) {
			// Adding tableauSize - 1 steps left without a negative remainder. At least one column
			// must be in use, or the loop never ends.
			int direction = right == 0 ? this.tableauSize - 1 : 1;
			do
				this.cursorColumn = ((this.cursorColumn + direction) % this.tableauSize);
			while (this.tableau[this.cursorColumn].size == -1);

			Pile pile = this.tableau[this.cursorColumn];
			// Scrolls the column to show its bottom card, with spreadLimit + 1 cards in view.
			// For example, size 12 and spreadLimit 8 give lastIndex 11 and offset 3.
			if (pile.lastIndex < pile.size - 1) {
				pile.lastIndex = (pile.size - 1);
				pile.offset = (pile.lastIndex > this.spreadLimit ? pile.lastIndex
						- this.spreadLimit : 0);
				layoutPile(pile);
			}
			this.cursorRow = (pile.lastIndex - pile.offset);
			this.targetX = (this.cursorColumn * this.columnWidth + 6);
			this.targetY = (this.tableauY + (pile.size == 0 ? this.cardOffset
					: (this.cursorRow + 1) * this.cardOffset));

		} else {
			Pile pile = this.piles[1];

			if (right == 0) {
				// The loop doesn't stop after a move. The next pass matches the new column and
				// steps again, so empty top-row piles are skipped. The stock always stops the
				// scan, and so does a non-empty waste or any non-empty pile from index 2 on.
				for (int i = this.pileColumns.length - 1; i >= 0; i--) {
					if (this.cursorColumn == this.pileColumns[((i + 1)
							% this.piles.length)]) {
						this.cursorColumn = this.pileColumns[i];
						if (((this.cursorColumn == pile.column) && (pile.size != 0))
								|| (this.cursorColumn == this.piles[0].column)) {
							break;
						}
						if ((i >= 2) && (this.piles[i].size != 0))
							break;
					}
				}
			} else {
				for (int i = 0; i < this.pileColumns.length; i++)
					if (this.cursorColumn == this.pileColumns[i]) {
						this.cursorColumn = this.pileColumns[((i + 1)
								% this.piles.length)];
						if (((this.cursorColumn == pile.column) && (pile.size != 0))
								|| (this.cursorColumn == this.piles[0].column)) {
							break;
						}
						if (((i + 1) % 6 >= 2) && (this.piles[((i + 1) % 6)].size != 0))
							break;
					}
			}
			// Same waste offsets as in paintKlondikeWaste.
			this.targetX = (this.cursorColumn == pile.column ? pile.size >= 3 ? this.cursorColumn
					* this.columnWidth + 15 + 6
					: this.cursorColumn * this.columnWidth + pile.size * 5 + 2
					: this.cursorColumn * this.columnWidth + 6);

			this.targetY = (this.stockY + this.cardOffset);
			this.cursorRow = -1;
		}
	}

	/**
	 * Moves up a card inside the tableau, scrolls the column, or leaves the tableau for the top
	 * row. From the top row it enters the tableau at the column's bottom card.
	 */
	public final void moveCursorUpKlondike() {
		Pile waste = this.piles[1];
		if (this.inTableau) {
			Pile column = this.tableau[this.cursorColumn];
			if ((this.cursorRow > 0)
					&& (column.cards[(this.cursorRow + column.offset - 1)].isFaceUp())) {
				// A card that isn't last shows only a strip, so the cursor sits half an offset
				// into it.
				this.targetY = (this.tableauY + --this.cursorRow
						* this.cardOffset + this.cardOffset / 2);
			} else {
				if (column.offset > 0) {
					column.offset -= 1;
					column.lastIndex -= 1;

					// A face-down card scrolled into view moves the depth down by one.
					if (!column.cards[column.offset].isFaceUp())
						this.cursorRow += 1;

					this.targetY = (this.tableauY + this.cursorRow
							* this.cardOffset + (this.cursorRow == column.lastIndex
							- column.offset ? this.cardOffset : this.cardOffset / 2));

					layoutPile(column);
				} else {
					// leave the tableau for the top row
					if (this.cursorColumn == this.piles[0].column)
						this.targetX = (this.cursorColumn * this.columnWidth + 6);
					else if (((this.cursorColumn == this.tableauStart + 2)
							|| (this.cursorColumn == waste.column)) && (waste.size != 0)) {
						this.cursorColumn = waste.column;
						this.targetX = (waste.size >= 3 ? this.cursorColumn
								* this.columnWidth + 15 + 6
								: this.cursorColumn * this.columnWidth
										+ waste.size * 5 + 2);
					} else if (this.cursorColumn >= this.tableauStart + 3) {
						// Steps left with wrap over 8 top slots ((c + 7) % 8). It stops on a
						// non-empty pile at index c - tableauStart - 1, on the stock, or on a
						// non-empty waste.
						while ((this.cursorColumn < this.tableauStart + 3 || this.piles[(this.cursorColumn
								- this.tableauStart - 1)].size == 0)
								&& (this.cursorColumn != this.piles[0].column)
								&& ((this.cursorColumn != waste.column) || (waste.size == 0)))
							this.cursorColumn = ((this.cursorColumn + 7) % 8);

						if (this.cursorColumn == waste.column)
							this.targetX = (waste.size >= 3 ? this.cursorColumn
									* this.columnWidth + 15 + 6
									: this.cursorColumn * this.columnWidth
											+ waste.size * 5 + 2);
						else {
							this.targetX = (this.cursorColumn * this.columnWidth + 6);
						}
					} else {
						this.cursorColumn = this.piles[0].column;
						this.targetX = (this.cursorColumn * this.columnWidth + 6);
					}
					this.targetY = (this.stockY + this.cardOffset);
					this.inTableau = false;
					this.cursorRow = -1;
				}
			}
		} else {
			// The waste's column enters the tableau at column tableauStart + 1.
			if (this.cursorColumn == waste.column) {
				this.cursorColumn = (this.tableauStart + 1);
				this.targetX = (this.cursorColumn * this.columnWidth + 6);
			}
			Pile column;
			if ((column = this.tableau[this.cursorColumn]).lastIndex < column.size - 1) {
				column.lastIndex = (column.size - 1);
				column.offset = (column.lastIndex > this.spreadLimit ? column.lastIndex
						- this.spreadLimit : 0);
				layoutPile(column);
			}
			this.cursorRow = (column.lastIndex - column.offset);
			this.targetX = (this.cursorColumn * this.columnWidth + 6);
			this.targetY = (this.tableauY + (column.size == 0 ? this.cardOffset
					: (this.cursorRow + 1) * this.cardOffset));
			this.inTableau = true;
		}
	}

	/**
	 * Down from the bottom card wraps to the top row. At depth spreadLimit with cards hidden
	 * below, the column scrolls instead of moving the cursor.
	 */
	public final void moveCursorDownKlondike() {
		Pile column = this.tableau[this.cursorColumn];
		Pile waste = this.piles[1];
		if (this.inTableau) {
			if ((this.cursorRow + column.offset >= column.size - 1)
					|| (this.cursorRow + column.offset < 0)) {
				// leave the tableau for the top row
				if (this.cursorColumn == this.piles[0].column)
					this.targetX = (this.cursorColumn * this.columnWidth + 6);
				else if (((this.cursorColumn == this.tableauStart + 2)
						|| (this.cursorColumn == waste.column)) && (waste.size != 0)) {
					this.cursorColumn = waste.column;

					this.targetX = (waste.size < 3 ? this.cursorColumn
							* this.columnWidth + waste.size * 5 + 2
							: this.cursorColumn * this.columnWidth + 15 + 6);
				} else if (this.cursorColumn >= this.tableauStart + 3) {
					while ((this.cursorColumn < this.tableauStart + 3 || this.piles[(this.cursorColumn
							- this.tableauStart - 1)].size == 0)
							&& (this.cursorColumn != this.piles[0].column)
							&& ((this.cursorColumn != waste.column) || (waste.size == 0)))
						this.cursorColumn = ((this.cursorColumn + 7) % 8);

					if (this.cursorColumn == waste.column)
						this.targetX = (waste.size < 3 ? this.cursorColumn
								* this.columnWidth + waste.size * 5 + 2
								: this.cursorColumn * this.columnWidth + 15 + 6);
					else {
						this.targetX = (this.cursorColumn * this.columnWidth + 6);
					}
				} else {
					this.cursorColumn = this.piles[0].column;
					this.targetX = (this.cursorColumn * this.columnWidth + 6);
				}
				this.targetY = (this.stockY + this.cardOffset);
				this.inTableau = false;
				this.cursorRow = -1;
			} else if (this.cursorRow == this.spreadLimit
					&& this.cursorRow + column.offset != column.size - 1) {
				// The window slides by one and the cursor keeps its depth.
				column.offset += 1;
				column.lastIndex += 1;
				layoutPile(column);
			} else {
				this.cursorRow += 1;

				this.targetY = (this.tableauY + this.cursorRow * this.cardOffset + (this.cursorRow == column.lastIndex
						- column.offset ? this.cardOffset : this.cardOffset / 2));
			}
		} else {
			if (this.cursorColumn == waste.column) {
				this.cursorColumn = (this.tableauStart + 1);
			}
			Pile target;
			if ((target = this.tableau[this.cursorColumn]).lastIndex < target.size - 1) {
				target.lastIndex = (target.size - 1);
				target.offset = (target.lastIndex > this.spreadLimit ? target.lastIndex
						- this.spreadLimit : 0);
				layoutPile(target);
			}
			this.cursorRow = (target.lastIndex - target.offset);
			this.targetX = (this.cursorColumn * this.columnWidth + 6);
			this.targetY = (this.tableauY + (target.size == 0 ? this.cardOffset
					: (this.cursorRow + 1) * this.cardOffset));
			this.inTableau = true;
		}
	}

	/**
	 * Handles the select key. The first press selects, a press on the selection deselects, and a
	 * press elsewhere tries to move the selection there.
	 */
	public final void selectKlondikeColumn() {

		// a second press within 300 ms counts as a double tap
		if (System.currentTimeMillis() - this.lastTapTime < 300L)
			this.doubleTapPending = true;
		// Updated on every press, so a third quick press counts as another double tap.
		this.lastTapTime = System.currentTimeMillis();
		Pile column = this.tableau[this.cursorColumn];
		Pile waste = this.piles[1];
		if (this.inTableau) {
			// A double tap tries to send the top card to the foundation of its suit,
			// piles[firstFoundation + suit]. That foundation must already hold a card, since aces go
			// there automatically. It then returns without touching the selection.
			if (this.doubleTapPending) {
				if ((this.movingCount == 0) && (this.selectedCard == column.top())
						&& (column.size > 0)
						&& (this.piles[(this.firstFoundation + column.top().suit)].size > 0)
						&& (isStackable(
								column.top(),
								this.piles[(this.firstFoundation + column.top().suit)]
										.top(), false))) {
					sendToPile(column.top(), true);

					if (column.lastIndex > 0) {
						column.lastIndex -= 1;
					}
					if (column.offset > 0) {
						column.offset -= 1;
						layoutPile(column);
					} else if (column.offset == 0) {
						this.cursorRow -= 1;
					}
					this.targetY = (this.tableauY + (column.size == 0 ? this.cardOffset
							: (this.cursorRow + 1) * this.cardOffset));
					setCursorTarget(this.targetX, this.targetY);
				}
				this.doubleTapPending = false;
				return;
			}

			// Deselects the run from the top down, stopping at the first unselected card.
			if ((column.size > 0) && (column.top().selected)) {
				for (int i = column.size - 1; (i >= 0) && (column.cards[i].selected); i--)
					column.cards[i].selected = false;

				this.selectedCard = null;
			} else if (this.selectedCard == null) {
				if (column.size > 0) {
					selectRun();
				}
			} else if (this.selectedCard.inTableau) {
				// Only a king (rank 13) may go to an empty column.
				if (((column.size > 0) && (isStackable(this.selectedCard,
						column.top(), true)))
						|| ((column.size == 0) && (this.selectedCard.rank == 13))) {
					dropSelection();
					this.cursorRow = (column.lastIndex - column.offset);
					setCursorTarget(this.cursorX, this.tableauY
							+ (this.cursorRow + 1) * this.cardOffset);
				} else {
					column = this.tableau[this.selectedCard.column];
					for (int i = column.size - 1; i >= 0; i--)
						if (column.cards[i].selected)
							column.cards[i].selected = false;

					this.selectedCard = null;
				}
			} else if ((waste.size > 0) && (waste.top().selected)) {
				if (column.size > 0) {
					if (isStackable(waste.top(), column.top(), true)) {
						placeOnCursorColumn(waste.top());
						updateFanCards();
						layoutPile(column);
						this.cursorRow = (column.lastIndex - column.offset);
						setCursorTarget(this.cursorColumn * this.columnWidth + 6,
								this.tableauY + (this.cursorRow + 1)
										* this.cardOffset);
					} else {
						waste.top().selected = false;
						this.selectedCard = null;
					}
				} else if (waste.top().rank == 13) {
					placeOnCursorColumn(waste.top());
					updateFanCards();
					layoutPile(column);
					this.cursorRow = (column.lastIndex - column.offset);
					setCursorTarget(this.cursorColumn * this.columnWidth + 6,
							this.tableauY + (this.cursorRow + 1)
									* this.cardOffset);
				} else {
					waste.top().selected = false;
					this.selectedCard = null;
				}
			} else if (((column.size > 0) && (isStackable(
					this.piles[(this.firstFoundation + this.selectedCard.column
							- this.piles[this.firstFoundation].column)].top(),
					column.top(), true)))
					|| ((column.size == 0) && (this.selectedCard.rank == 13))) {
				// firstFoundation + column - piles[firstFoundation].column turns a screen column into a
				// piles index. For example, pile column 4 and card column 6 give firstFoundation + 2.
				placeOnCursorColumn(this.piles[(this.firstFoundation
						+ this.selectedCard.column - this.piles[this.firstFoundation].column)]
						.top());

				layoutPile(column);
				this.cursorRow = (column.lastIndex - column.offset);
				setCursorTarget(this.cursorColumn * this.columnWidth + 6,
						this.tableauY + (this.cursorRow + 1) * this.cardOffset);
			} else {
				this.piles[(this.firstFoundation + this.selectedCard.column - this.piles[this.firstFoundation].column)]
						.top().selected = false;

				this.selectedCard = null;
			}

		} else if (this.cursorColumn == this.piles[1].column) {
			if (this.doubleTapPending) {
				if ((this.movingCount == 0)
						&& (waste.size != 0)
						&& (this.piles[(this.firstFoundation + waste.top().suit)].size > 0)
						&& (isStackable(
								waste.top(),
								this.piles[(this.firstFoundation + waste.top().suit)]
										.top(), false))) {
					sendToPile(waste.top(), true);
					updateFanCards();
					this.cursorRow -= 1;
				}
				this.doubleTapPending = false;

				// Re-aims the cursor at the waste's new size. An emptied waste sends it to the
				// stock.
				if (waste.size == 0) {
					this.targetX = (this.piles[0].column * this.columnWidth + 6);
					setCursorTarget(this.targetX, this.targetY);
					this.cursorColumn = this.piles[0].column;
				} else if (waste.size < 3) {
					this.targetX = (this.cursorColumn * this.columnWidth
							+ waste.size * 5 + 2);
					setCursorTarget(this.targetX, this.targetY);
				} else {
					this.targetX = (this.cursorColumn * this.columnWidth + 15 + 6);
					setCursorTarget(this.targetX, this.targetY);
				}
			} else if (waste.top().selected) {
				waste.top().selected = false;
				this.selectedCard = null;
			} else if (this.selectedCard != null) {
				if (this.selectedCard.inTableau) {
					column = this.tableau[this.selectedCard.column];
					for (int i = column.size - 1; i >= 0; i--) {
						if (column.cards[i].selected) {
							column.cards[i].selected = false;
						}
					}
					this.selectedCard = null;
				} else {
					this.piles[(this.firstFoundation + this.selectedCard.column - this.piles[this.firstFoundation].column)]
							.top().selected = false;

					this.selectedCard = null;
				}
			} else {
				waste.top().selected = true;
				this.selectedCard = waste.top();
			}
		} else if ((this.piles[(this.firstFoundation + this.cursorColumn - this.piles[this.firstFoundation].column)].size > 0)
				&& (this.piles[(this.firstFoundation + this.cursorColumn - this.piles[this.firstFoundation].column)]
						.top().selected)) {
			this.piles[(this.firstFoundation + this.cursorColumn - this.piles[this.firstFoundation].column)]
					.top().selected = false;

			this.selectedCard = null;
		} else if (this.selectedCard != null) {
			if (this.selectedCard.inTableau) {
				column = this.tableau[this.selectedCard.column];

				// The target is the top-row pile under the cursor, piles[cursorColumn -
				// tableauStart - 1]. It must already hold a card.
				if ((this.movingCount == 0)
						&& (this.piles[(this.cursorColumn - this.tableauStart - 1)].size > 0)
						&& (isStackable(
								this.tableau[this.selectedCard.column].top(),
								this.piles[(this.cursorColumn
										- this.tableauStart - 1)].top(), false))) {
					sendToPile(column.top(), true);

					if (column.lastIndex > 0) {
						column.lastIndex -= 1;
					}
					if (column.offset > 0) {
						column.offset -= 1;
						layoutPile(column);
					}

					this.cursorRow -= 1;
				} else {
					for (int i = column.size - 1; i >= 0; i--)
						if (column.cards[i].selected)
							column.cards[i].selected = false;

					this.selectedCard = null;
				}
			} else if (this.selectedCard.column == waste.column) {
				if ((this.movingCount == 0)
						&& (this.piles[(this.cursorColumn - this.tableauStart - 1)].size > 0)
						&& (isStackable(
								this.piles[1].top(),
								this.piles[(this.cursorColumn
										- this.tableauStart - 1)].top(), false))) {
					sendToPile(waste.top(), true);
					updateFanCards();
				} else {
					waste.top().selected = false;
					this.selectedCard = null;
				}
			} else {
				this.piles[(this.firstFoundation + this.selectedCard.column - this.piles[this.firstFoundation].column)]
						.top().selected = false;

				this.selectedCard = null;
			}
		} else {
			// An empty top-row pile can't be selected.
			if (this.piles[(this.firstFoundation + this.cursorColumn - this.piles[this.firstFoundation].column)].size <= 0)
				return;
			this.piles[(this.firstFoundation + this.cursorColumn
					- this.piles[this.firstFoundation].column)].top().selected = true;
			this.selectedCard = this.piles[(this.firstFoundation + this.cursorColumn - this.piles[this.firstFoundation].column)]
					.top();
		}
	}

    public int boardX;
    public int boardY;
    public int keyCountA;
    public int keyCodeBase;
    public int keyCodeExtra;
    public int keyCodeC;

    public final void selectRun() {
        Pile column = this.tableau[this.cursorColumn];
        boolean allValid = true;
        // isStackable(lower card, upper card, true) is checked for every pair from the cursor to the
        // top. One failing pair leaves the whole run unmarked.
        for (int i = this.cursorRow + column.offset; i < column.size - 1; i++) {
            if (!isStackable(column.cards[i + 1], column.cards[i], true)) {
                allValid = false;
            }
        }
        if (allValid) {
            for (int i = this.cursorRow + column.offset; i < column.size; i++) {
                column.cards[i].selected = true;
            }
        }
        // Set whether or not the run was marked.
        this.selectedCard = column.cards[this.cursorRow + column.offset];
    }

    public final void setupFreeCell() {
        this.stockY = 10;
        this.tableauY = this.stockY * 2 + this.cardHeight;
        this.movingCards = new Card[52];
        this.queuedCards = new Card[52];
        // Rows that fit below the top row. With bottomBarY 200, cardHeight 0 and cardOffset 8:
        // tableauY = 20, and (200 - 20) / 8 = 22.
        this.spreadLimit = (this.bottomBarY - this.tableauY) / this.cardOffset;
        this.deckSize = 52;
        this.tableauDealCount = 52;
        this.maxRunLength = 0;
        this.emptyColumnCount = 0;
        this.foundationFloor = 1;
        this.cardBuffer = new Card[this.deckSize];
        this.tableauStart = 0;
        this.pileColumns = new int[8];
        for (int i = 0; i < this.pileColumns.length; i++) {
            this.pileColumns[i] = i + this.tableauStart;
        }
        this.firstFoundation = 4;
        this.piles = new Pile[8];
        for (int i = 0; i < this.firstFoundation; i++) {
            // The first firstFoundation piles are single-card holding piles. The rest are the per-suit
            // piles, always reached as piles[firstFoundation + suit].
            this.piles[i] = new Pile(1, this.pileColumns[i]);
        }
        int ci = this.firstFoundation;
        while (ci < this.piles.length) {
            this.piles[ci] = new Pile(13, this.pileColumns[ci]);
            ci++;
        }
        for (int i = 0; i < this.tableau.length; i++) {
            this.tableau[i] = new Pile();
            // tableauStart - 1 is -1 and never matches while tableauStart is 0, so only slot
            // tableauStart + 8 is marked. A size of -1 flags a slot that is not a column; the
            // deal, paint and cursor code skip it.
            if (i == this.tableauStart - 1 || i == this.tableauStart + 8) {
                this.tableau[i].size = -1;
            }
        }
        this.createCards();
        this.dealFreeCellTableau();
        this.cursorColumn = this.tableauStart + 3;
        this.cursorRow = this.tableau[this.cursorColumn].size - 1;
        // Cursor x is the column's left edge plus 6 pixels; the same rule is used wherever the
        // cursor changes column.
        this.cursorX = this.targetX = this.cursorColumn * this.columnWidth + 6;
        this.cursorY = this.targetY = this.tableauY + this.tableau[this.cursorColumn].size * this.cardOffset;
    }

    public final void dealFreeCellTableau() {
        for (int i = 0; i < this.tableau.length; i++) {
            if (this.tableau[i].size != -1) {
                this.tableau[i] = new Pile(20, i);
            }
        }
        // Four columns of 7 and four of 6 use exactly the 52 cards of cardBuffer. dealt indexes the
        // pool, so more live slots would run past it.
        int dealt = 0;
        for (int i = 0; i < this.tableau.length; i++) {
            if (this.tableau[i].size != -1) {
                for (int row = 0; row < 7; row++) {
                    // columns from tableauStart + 4 on get one card less
                    if (i < this.tableauStart + 4 || row != 6) {
                        Card card = this.cardBuffer[dealt];
                        card.inTableau = true;
                        card.column = i;
                        card.landed = false;
                        this.tableau[i].push(card);
                        dealt++;
                    }
                }
            }
            this.updateRunStart(i);
        }
        for (int i = 0; i < this.tableauSize; i++) {
            this.tableau[i].offset = 0;
            this.tableau[i].lastIndex = this.tableau[i].size - 1;
        }
        this.tableauCards = null;
    }

    public final void animateFreeCellDeal() {
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < this.tableau.length; j++) {
                // Columns from tableauStart + 4 hold only six cards, so row 6 stops at the first
                // of them. Rows are walked before columns, so by then every undealt card has been
                // queued.
                if (j >= this.tableauStart + 4 && i == 6) {
                    this.dealAnimationPending = false;
                    return;
                }
                if (this.tableau[j].size != -1 && !this.tableau[j].cards[i].landed) {
                    Card card = this.tableau[j].cards[i];
                    // positions and steps are kept in 8-bit fixed point
                    card.fixedX = card.x << 8;
                    card.fixedY = card.y << 8;
                    card.targetX = j * this.columnWidth;
                    card.targetY = this.tableauY + i * this.cardOffset;
                    card.steps = 2;
                    // Shift binds looser than minus, so this is (targetX - x) << 8 split over two
                    // frames. A 30-pixel trip gives 7680 / 2 = 3840 per step, that is 15 pixels.
                    card.stepX = (card.targetX - card.x << 8) / card.steps;
                    card.stepY = (card.targetY - card.y << 8) / card.steps;
                    card.moving = true;
                    this.queuedCards[this.queuedCount++] = card;
                }
            }
        }
    }

    public final void paintFreeCellTableau(Graphics g) {
        // Recounted on every paint: each empty live column adds one. selectFreeCell builds its
        // run-length cap from this, so a tap relies on at least one paint having run.
        this.emptyColumnCount = 0;
        for (int i = 0; i < this.tableau.length; i++) {
            if (this.tableau[i].size != -1) {
                Pile column = this.tableau[i];
                if (this.movingCount != 0 || this.queuedCount != 0) {
                    if (column.size > 1 && column.offset + column.lastIndex == column.size - 1 && !column.cards[0].moving) {
                        column.cards[column.size - 2].draw(g, true);
                    } else {
                        this.drawEmptySlot(g, i * this.columnWidth, this.tableauY);
                    }
                }
                if (column.size != 0 && column.cards[0].landed) {
                    // Only while nothing is animating, and only during paint, a top card goes to
                    // its suit pile automatically. That applies to an ace, or to a card of rank up
                    // to foundationFloor + 1 that isStackable accepts on a non-empty suit pile. With
                    // foundationFloor 1 that means aces and twos.
                    if (this.movingCount == 0 && this.queuedCount == 0 && (column.top().rank == 1 || this.piles[this.firstFoundation + column.top().suit].size > 0 && column.top().rank <= this.foundationFloor + 1 && isStackable(column.top(), this.piles[this.firstFoundation + column.top().suit].top(), false))) {
                        this.sendToPile(column.top(), true);
                        if (column.lastIndex < column.size - 1) {
                            this.refreshColumn(i);
                        }
                        this.updateRunStart(i);
                        if (column.lastIndex > 0) {
                            column.lastIndex--;
                        }
                        // Once the top card is gone, the view scrolls up one if it was scrolled or
                        // exactly full. This keeps the window packed to the bottom.
                        if (column.offset > 0 || column.offset == 0 && column.lastIndex == this.spreadLimit) {
                            column.offset--;
                            this.layoutPile(column);
                        }
                        if (column.size > 0) {
                            column.draw(g);
                        } else {
                            ++this.emptyColumnCount;
                            this.drawEmptySlot(g, i * this.columnWidth, this.tableauY);
                        }
                        // If the cursor is in this column, it follows the new bottom card. On an
                        // empty column it rests one cardOffset below tableauY.
                        if (i == this.cursorColumn && this.inTableau) {
                            if (column.offset == 0) {
                                --this.cursorRow;
                            }
                            this.targetY = column.size == 0 ? this.tableauY + this.cardOffset : this.tableauY + (this.cursorRow + 1) * this.cardOffset;
                            this.setCursorTarget(i * this.columnWidth + 6, this.targetY);
                        }
                    } else {
                        column.draw(g);
                    }
                } else {
                    if (column.size == 0) {
                        ++this.emptyColumnCount;
                    }
                    this.drawEmptySlot(g, i * this.columnWidth, this.tableauY);
                }
                if (column.offset > 0) {
                    this.drawScrollArrow(g, i * this.columnWidth, this.tableauY, 1);
                }
                if (column.lastIndex >= column.size - 1) continue;
                this.drawScrollArrow(g, i * this.columnWidth, this.tableauY, 0);
            }
        }
    }

    public final void paintFreeCells(Graphics g) {
        // Starts at 5 and drops by one for each holding pile that held a card when this frame
        // began. It ends as 1 plus the number of empty ones, which selectFreeCell reads as its move
        // cap.
        this.maxRunLength = 5;
        for (int i = 0; i < this.firstFoundation; i++) {
            Pile pile = this.piles[i];
            this.drawEmptySlot(g, pile.column * this.columnWidth, this.stockY);
            if (this.movingCount == 0 && pile.size > 0 && this.piles[this.firstFoundation + pile.top().suit].size > 0 && pile.top().rank <= this.foundationFloor + 1 && isStackable(pile.top(), this.piles[this.firstFoundation + pile.top().suit].top(), false)) {
                this.transferCard(pile.top(), this.piles[this.firstFoundation + pile.top().suit].top());
                this.maxRunLength--;
            } else if (pile.size > 0) {
                pile.top().draw(g, true);
                this.maxRunLength--;
                continue;
            }
            this.drawEmptySlot(g, pile.column * this.columnWidth, this.stockY);
        }
    }

    public final void selectFreeCell() {
        // Taps under 300 ms apart count as a double tap, which tries to send the top card straight
        // to its suit pile.
        if (System.currentTimeMillis() - this.lastTapTime < 300) {
            this.doubleTapPending = true;
        }
        this.lastTapTime = System.currentTimeMillis();
        Pile column = this.tableau[this.cursorColumn];
        // inTableau is true while the cursor is in the tableau row and false on the top row of
        // piles.
        if (this.inTableau) {
            if (this.doubleTapPending) {
                if (this.movingCount == 0 && this.selectedCard == column.top() && column.size > 0 && this.piles[this.firstFoundation + column.top().suit].size > 0 && isStackable(column.top(), this.piles[this.firstFoundation + column.top().suit].top(), false)) {
                    this.sendToPile(column.top(), true);
                    this.updateRunStart(this.cursorColumn);
                    if (column.lastIndex > 0) {
                        column.lastIndex--;
                    }
                    if (column.offset > 0 || column.offset == 0 && column.lastIndex == this.spreadLimit) {
                        column.offset--;
                        this.layoutPile(column);
                    }
                    if (column.offset == 0) {
                        --this.cursorRow;
                    }
                    this.targetY = column.size == 0 ? this.tableauY + this.cardOffset : this.tableauY + (this.cursorRow + 1) * this.cardOffset;
                    this.setCursorTarget(this.cursorColumn * this.columnWidth + 6, this.targetY);
                }
                this.doubleTapPending = false;
            } else if (column.size > 0 && column.top().selected) {
                // Clears the selected run from the top down, stopping at the first unselected
                // card.
                for (int i = column.size - 1; i >= 0 && column.cards[i].selected; --i) {
                    column.cards[i].selected = false;
                }
                this.selectedCard = null;
            } else if (this.selectedCard == null) {
                if (column.size > 0) {
                    this.findMovableRun();
                }
            } else if (this.selectedCard.inTableau) {
                // Caps how many cards may move, using values the last paint left behind.
                // maxRunLength is 1 plus the number of empty holding piles, and emptyColumnCount is the
                // number of empty columns. With 2 empty holding piles and 1 empty column, the cap
                // is 3 × 2 = 6 cards onto a non-empty column. It is 3 × 1 = 3 when the target is
                // that empty column. The product is stored back into maxRunLength, so a second tap
                // before the next paint multiplies again.
                this.maxRunLength *= column.size > 0 ? this.emptyColumnCount + 1 : this.emptyColumnCount;
                if (this.selectedRunLength <= this.maxRunLength && (column.size == 0 || column.size > 0 && isStackable(this.selectedCard, column.top(), true))) {
                    int n = this.selectedCard.column;
                    this.dropSelection();
                    this.cursorRow = column.lastIndex - column.offset;
                    this.setCursorTarget(this.cursorX, this.tableauY + (this.cursorRow + 1) * this.cardOffset);
                    this.updateRunStart(n);
                    this.updateRunStart(this.cursorColumn);
                } else {
                    Pile pile;
                    int i = (pile = this.tableau[this.selectedCard.column]).size - 1; while (i >= 0) {
                        if (pile.cards[i].selected) {
                            pile.cards[i].selected = false;
                        }
                        --i;
                    }
                    this.selectedCard = null;
                }
            } else if (column.size == 0 || isStackable(this.piles[this.selectedCard.column - this.tableauStart].top(), column.top(), true)) {
                this.moveCardToColumn(this.piles[this.selectedCard.column - this.tableauStart].top());
                this.layoutPile(column);
                if (column.size == 1) {
                    this.updateRunStart(this.cursorColumn);
                }
                this.cursorRow = column.lastIndex - column.offset;
                this.setCursorTarget(this.cursorColumn * this.columnWidth + 6, this.tableauY + (this.cursorRow + 1) * this.cardOffset);
            } else {
                this.piles[this.selectedCard.column - this.tableauStart].top().selected = false;
                this.selectedCard = null;
            }
        } else {
            Pile topPile = this.piles[this.cursorColumn - this.tableauStart];
            if (this.doubleTapPending) {
                if (this.cursorColumn - this.tableauStart < this.firstFoundation && topPile.size != 0 && this.piles[this.firstFoundation + topPile.top().suit].size > 0 && isStackable(topPile.top(), this.piles[this.firstFoundation + topPile.top().suit].top(), false)) {
                    this.transferCard(topPile.top(), this.piles[this.firstFoundation + topPile.top().suit].top());
                }
                this.doubleTapPending = false;
            } else if (topPile.size > 0 && topPile.top().selected) {
                topPile.top().selected = false;
                this.selectedCard = null;
            } else if (this.selectedCard == null) {
                // A top card of rank 1 cannot be picked up from the top row.
                if (topPile.size > 0 && topPile.top().rank != 1) {
                    topPile.top().selected = true;
                    this.selectedCard = topPile.top();
                }
            } else if (this.selectedCard.inTableau) {
                int sourceColumn = this.selectedCard.column;
                Pile source = this.tableau[sourceColumn];
                // From firstFoundation on the target is a suit pile, so the tableau top card must
                // pass isStackable against that pile's top.
                if (this.cursorColumn >= this.firstFoundation) {
                    if (this.movingCount == 0 && topPile.size > 0 && isStackable(source.top(), topPile.top(), false)) {
                        this.sendToPile(source.top(), true);
                        if (source.lastIndex > 0) {
                            source.lastIndex--;
                        }
                        if (source.offset > 0 || source.offset == 0 && source.lastIndex == this.spreadLimit) {
                            source.offset--;
                            this.layoutPile(source);
                        }
                        --this.cursorRow;
                        this.updateRunStart(sourceColumn);
                    } else {
                        Pile pile;
                        int i = (pile = this.tableau[sourceColumn]).size - 1; while (i >= 0) {
                            if (pile.cards[i].selected) {
                                pile.cards[i].selected = false;
                            }
                            --i;
                        }
                        this.selectedCard = null;
                    }
                } else if (topPile.size == 1 || this.selectedRunLength != 1) {
                    Pile pile;
                    int i = (pile = this.tableau[sourceColumn]).size - 1; while (i >= 0) {
                        if (pile.cards[i].selected) {
                            pile.cards[i].selected = false;
                        }
                        --i;
                    }
                    this.selectedCard = null;
                } else {
                    this.moveCardToCell(source.top());
                    if (source.lastIndex > 0) {
                        source.lastIndex--;
                    }
                    if (source.offset > 0 || source.offset == 0 && source.lastIndex == this.spreadLimit) {
                        source.offset--;
                        this.layoutPile(source);
                    }
                    --this.cursorRow;
                    this.updateRunStart(sourceColumn);
                }
            } else if ((this.selectedCard.column <= this.firstFoundation || this.cursorColumn <= this.firstFoundation) && (topPile.size == 0 || this.cursorColumn >= this.firstFoundation && isStackable(this.selectedCard, topPile.top(), false))) {
                this.moveCardToCell(this.piles[this.selectedCard.column - this.tableauStart].top());
            } else {
                this.piles[this.selectedCard.column - this.tableauStart].top().selected = false;
                this.selectedCard = null;
            }
        }
        // Stamped again so the 300 ms window runs from the end of this tap's handling.
        this.lastTapTime = System.currentTimeMillis();
    }

    public final void moveCursorFreeCell(int action) {
        switch (action) {
            case UP: {
                this.moveCursorUpFreeCell();
                break;
            }
            case LEFT: {
                this.moveCursorSidewaysFreeCell(0);
                break;
            }
            case RIGHT: {
                this.moveCursorSidewaysFreeCell(1);
                break;
            }
            case DOWN: {
                this.moveCursorDownFreeCell();
                break;
            }
        }
        this.setCursorTarget(this.targetX, this.targetY);
    }

    public final void moveCursorSidewaysFreeCell(int direction) {
        if (this.inTableau) {
            int step;
            // A step of tableauSize - 1 is -1 modulo tableauSize, so with 10 columns, column 0
            // goes to 9. Slots with size -1 are stepped over.
            step = direction == 0 ? this.tableauSize - 1 : 1;
            do {
                this.cursorColumn = (this.cursorColumn + step) % this.tableauSize;
            } while (this.tableau[this.cursorColumn].size == -1);
            if (this.tableau[this.cursorColumn].size == 0) {
                this.targetY = this.tableauY + this.cardOffset;
                this.cursorRow = -1;
            } else {
                this.cursorRow = this.tableau[this.cursorColumn].size - 1;
                // The cursor lands on the first card of the bottom run; cursorRow is then made
                // relative to offset.
                while (this.cursorRow > this.tableau[this.cursorColumn].offset && !this.tableau[this.cursorColumn].isRunStart(this.cursorRow)) {
                    this.cursorRow--;
                }
                this.cursorRow -= this.tableau[this.cursorColumn].offset;
                // On the last visible card the cursor sits a full cardOffset down, otherwise half
                // an offset into the exposed strip. With tableauY 20, cardOffset 8 and depth 3, that
                // is 52 or 48.
                this.targetY = this.cursorRow == this.tableau[this.cursorColumn].lastIndex - this.tableau[this.cursorColumn].offset ? this.tableauY + this.cursorRow * this.cardOffset + this.cardOffset : this.tableauY + this.cursorRow * this.cardOffset + this.cardOffset / 2;
            }
        } else {
            if (direction == 0) {
                do {
                    // Wraps left within the top row; with tableauStart 0 and 8 piles, slot 0 goes
                    // to 7. Empty suit piles are skipped. Holding piles always stop the loop, so
                    // it ends.
                    this.cursorColumn = (this.cursorColumn + this.piles.length - this.tableauStart - 1) % this.piles.length + this.tableauStart;
                } while (this.piles[this.cursorColumn - this.tableauStart].size == 0 && this.cursorColumn - this.tableauStart >= this.firstFoundation);
            } else {
                do {
                    // With tableauStart 0 the step is 1.
                    this.cursorColumn = (this.cursorColumn + (this.tableauStart + 1) % 2) % this.piles.length + this.tableauStart;
                } while (this.piles[this.cursorColumn - this.tableauStart].size == 0 && this.cursorColumn - this.tableauStart >= this.firstFoundation);
            }
            this.targetY = this.stockY + this.cardOffset;
            this.cursorRow = -1;
        }
        this.targetX = this.cursorColumn * this.columnWidth + 6;
    }

    public final void moveCursorUpFreeCell() {
        Pile column = this.tableau[this.cursorColumn];
        if (this.inTableau) {
            // Moves up one card while still inside the bottom run. Otherwise it scrolls the window
            // up if it can, and at the very top it leaves for the top row.
            if (this.cursorRow > 0 && !column.isRunStart(this.cursorRow + column.offset)) {
                this.targetY = this.tableauY + --this.cursorRow * this.cardOffset + this.cardOffset / 2;
            } else if (this.cursorRow + column.offset > 0 && column.offset > 0 && this.cursorRow + column.offset != column.lastIndex) {
                column.offset--;
                column.lastIndex--;
                if (this.cursorRow != column.lastIndex - column.offset) {
                    ++this.cursorRow;
                }
                this.targetY = this.cursorRow == column.lastIndex - column.offset ? this.tableauY + this.cursorRow * this.cardOffset + this.cardOffset : this.tableauY + this.cursorRow * this.cardOffset + this.cardOffset / 2;
                this.layoutPile(column);
            } else {
                while (this.piles[this.cursorColumn - this.tableauStart].size == 0 && this.cursorColumn - this.tableauStart >= this.firstFoundation) {
                    this.cursorColumn = (this.cursorColumn + this.piles.length - this.tableauStart - 1) % this.piles.length + this.tableauStart;
                }
                this.targetX = this.cursorColumn * this.columnWidth + 6;
                this.targetY = this.stockY + this.cardOffset;
                this.inTableau = false;
                this.cursorRow = -1;
            }
        } else {
            this.cursorRow = column.size > 0 ? column.size - 1 : 0;
            while (this.cursorRow > column.offset && !column.isRunStart(this.cursorRow)) {
                this.cursorRow--;
            }
            if (this.cursorRow > column.lastIndex && column.size > 0) {
                column.lastIndex = column.size - 1;
                // Rescrolls so the window ends at the top card: 30 cards and spreadLimit 22
                // give offset 7.
                column.offset = column.lastIndex - this.spreadLimit > 0 ? column.lastIndex - this.spreadLimit : 0;
                this.layoutPile(column);
            }
            this.cursorRow -= column.offset;
            this.targetY = this.cursorRow == column.lastIndex - column.offset ? this.tableauY + this.cursorRow * this.cardOffset + this.cardOffset : this.tableauY + this.cursorRow * this.cardOffset + this.cardOffset / 2;
            this.inTableau = true;
        }
    }

    public final void moveCursorDownFreeCell() {
        Pile column = this.tableau[this.cursorColumn];
        if (this.inTableau) {
            if (this.cursorRow + column.offset < column.size - 1 && this.cursorRow + column.offset >= 0) {
                // At the bottom edge of the window, and not on the top card, the view scrolls down
                // instead of moving the cursor.
                if (this.cursorRow == this.spreadLimit && column.cards[this.cursorRow + column.offset] != column.top()) {
                    column.offset++;
                    column.lastIndex++;
                    this.layoutPile(column);
                } else {
                    this.targetY = ++this.cursorRow == column.lastIndex - column.offset ? this.tableauY + this.cursorRow * this.cardOffset + this.cardOffset : this.tableauY + this.cursorRow * this.cardOffset + this.cardOffset / 2;
                }
            } else {
                // Past the last card the cursor leaves the tableau for the top row, stepping left
                // past empty suit piles.
                while (this.piles[this.cursorColumn - this.tableauStart].size == 0 && this.cursorColumn - this.tableauStart >= this.firstFoundation) {
                    this.cursorColumn = (this.cursorColumn + this.piles.length - this.tableauStart - 1) % this.piles.length + this.tableauStart;
                }
                this.targetX = this.cursorColumn * this.columnWidth + 6;
                this.targetY = this.stockY + this.cardOffset;
                this.inTableau = false;
                this.cursorRow = -1;
            }
        } else {
            this.cursorRow = column.size > 0 ? column.size - 1 : 0;
            while (this.cursorRow > column.offset && !column.isRunStart(this.cursorRow)) {
                this.cursorRow--;
            }
            this.cursorRow -= column.offset;
            this.targetY = this.cursorRow == column.lastIndex - column.offset ? this.tableauY + this.cursorRow * this.cardOffset + this.cardOffset : this.tableauY + this.cursorRow * this.cardOffset + this.cardOffset / 2;
            this.inTableau = true;
        }
    }

    public final void findMovableRun() {
        this.selectedRunLength = 0;
        Pile column = this.tableau[this.cursorColumn];
        boolean allValid = true;
        // Same check as selectRun, but here the run length is also counted into selectedRunLength. It
        // stays 0 and selectedCard is left alone when the run fails.
        for (int i = this.cursorRow + column.offset; i < column.size - 1; i++) {
            if (!isStackable(column.cards[i + 1], column.cards[i], true)) {
                allValid = false;
            }
        }
        if (allValid) {
            for (int i = this.cursorRow + column.offset; i < column.size; i++) {
                column.cards[i].selected = true;
                this.selectedRunLength++;
            }
            this.selectedCard = column.cards[this.cursorRow + column.offset];
        }
    }

    public final void moveCardToCell(Card card) {
        // The card is added to the target before it leaves the source. The removal is keyed by
        // card.column, which must still name the source, so it is overwritten only further
        // down.
        this.piles[this.cursorColumn - this.tableauStart].push(card);
        if (card.inTableau) {
            this.tableau[card.column].remove(card);
        } else {
            this.piles[card.column - this.tableauStart].remove(card);
        }
        card.targetX = this.piles[this.cursorColumn - this.tableauStart].column * this.columnWidth;
        card.targetY = this.stockY;
        card.fixedX = card.x << 8;
        card.fixedY = card.y << 8;
        this.travelDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
        // longer trips take more animation steps
        this.moveSteps = this.travelDistance > 3 * this.maxMoveDistance / 4 ? 12 : (this.travelDistance > this.maxMoveDistance / 2 ? 10 : (this.travelDistance > this.maxMoveDistance / 4 ? 8 : 6));
        card.stepX = (card.targetX - card.x << 8) / this.moveSteps;
        card.stepY = (card.targetY - card.y << 8) / this.moveSteps;
        card.steps = this.moveSteps;
        card.column = this.piles[this.cursorColumn - this.tableauStart].column;
        card.flipState = 1;
        card.selected = false;
        card.inTableau = false;
        card.moving = true;
        // movingCards holds up to 52 cards. While movingCount is non-zero, the automatic sends in
        // paint are held back.
        this.movingCards[this.movingCount++] = card;
        this.selectedCard = null;
        ++this.moveCount;
    }

    public final void transferCard(Card card, Card dest) {
        Pile pile = this.piles[dest.column - this.tableauStart];
        pile.push(card);
        this.piles[card.column - this.tableauStart].remove(card);
        // After push, card is re-read as the target pile's top; dest only picks the target pile.
        // The source removal uses card.column before it changes below.
        card = pile.top();
        card.fixedX = card.x << 8;
        card.fixedY = card.y << 8;
        card.targetX = pile.column * this.columnWidth;
        card.targetY = this.stockY;
        this.travelDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
        this.moveSteps = this.travelDistance > 3 * this.maxMoveDistance / 4 ? 12 : (this.travelDistance > this.maxMoveDistance / 2 ? 10 : (this.travelDistance > this.maxMoveDistance / 4 ? 8 : 6));
        card.stepX = (card.targetX - card.x << 8) / this.moveSteps;
        card.stepY = (card.targetY - card.y << 8) / this.moveSteps;
        card.steps = this.moveSteps;
        card.column = pile.column;
        card.flipState = 1;
        card.selected = false;
        card.inTableau = false;
        card.moving = true;
        this.movingCards[this.movingCount++] = card;
        this.selectedCard = null;
        ++this.moveCount;
    }



	/**
	 * Moves a card onto the column under the cursor and starts its flight
	 */
	public final void moveCardToColumn(Card card) {
		Pile targetCol = tableau[cursorColumn];
		// Both values are read before push(), so they describe the column as it was. oldTopIndex is
		// 1 when the old top card was the last visible one.
		final int oldTopIndex = targetCol.size - targetCol.lastIndex;
		final boolean hadNoCards = targetCol.size == 0;

		// Move card between arrays
		targetCol.push(card);
		piles[card.column - tableauStart].remove(card);

		// Update visible top card index
		targetCol.lastIndex = targetCol.size - 1;
		// The window shows at most spreadLimit + 1 cards and is clamped at 0. For example,
		// lastIndex 12 with 10 visible gives offset 2.
		targetCol.offset = targetCol.lastIndex - spreadLimit > 0 ? targetCol.lastIndex - spreadLimit : 0;

		// Set up animation: start at old position, end at new column
		card.fixedX = card.x << 8;
		card.fixedY = card.y << 8;
		card.targetX = cursorColumn * columnWidth;

		if (hadNoCards) {
			// Target column was empty – stack from the top of the board
			card.targetY = tableauY + (targetCol.size - 1) * cardOffset;
		} else {
			// Place relative to the card below it in the target column
			card.targetY = targetCol.cards[targetCol.size - 2].y + (2 - oldTopIndex) * cardOffset;
			// If card lands beyond visible area, pull it back by one offset
			if (card.targetY > tableauY + spreadLimit * cardOffset) {
				// The card was just added, so cards[size - 1] is this card; its target is
				// adjusted before the step deltas are taken from it.
				targetCol.cards[targetCol.size - 1].targetY -= cardOffset;
			}
		}

		// Step count based on distance travelled
		travelDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
		// The step count is tiered by distance. With maxMoveDistance 200, the cutoffs are 150, 100
		// and 50, so a 60 px move takes 8 steps and a 40 px move takes 6.
		moveSteps = travelDistance > 3 * maxMoveDistance / 4 ? 12
				: travelDistance > maxMoveDistance / 2 ? 10
				: travelDistance > maxMoveDistance / 4 ? 8 : 6;

		// Per-step deltas in 8-bit fixed point
		card.stepX = (card.targetX - card.x << 8) / moveSteps;
		card.stepY = (card.targetY - card.y << 8) / moveSteps;
		card.steps = moveSteps;

		// Mark as flying card
		card.flipState  = 1;
		card.inTableau = true;
		card.selected = false;
		card.column = cursorColumn;
		card.moving = true;
		movingCards[movingCount++] = card;
		selectedCard = null;
		moveCount++;
	}
	
	public final void setupSpider() {
		
		stockY = 10;
		tableauY = 2*stockY+cardHeight;
		
		movingCards = new Card[52];
		
		queuedCards = new Card[104];

		// For example, a 208 px canvas with tableauY 24 and an 8 px offset gives 23.
		spreadLimit = (bottomBarY - tableauY) / cardOffset;

		completedSuits = 0;

		// Two 52-card decks give 104. With ten columns the deal is 5 full rows plus 4 cards, which
		// is 54, and the stock gets the remaining 50.
		deckSize = 104;
		
		tableauDealCount = 54;
		
		stockCount = 50;
		
		cardBuffer = new Card[deckSize];

		piles = new Pile[9];

		piles[0] = new Pile(stockCount, 2);
		piles[0].column = 0;
		
		firstFoundation = 1;
		
		for (int i = firstFoundation; i < piles.length; i++)
			piles[i] = new Pile(13, i + 1);

		for (int i = 0; i < tableau.length; i++)
			tableau[i] = new Pile();

		buildSpiderDeck();

		dealSpiderTableau();

		dealStock();

		cursorColumn = 5;
		targetX = cursorColumn * columnWidth + 6;
		cursorX = targetX;
		targetY = tableauY + tableau[cursorColumn].size * cardOffset;
		cursorY = targetY;
		cursorRow = tableau[cursorColumn].size - 1;

		completedColumn = -1;
	}

	public final void buildSpiderDeck() {
		cardValues = new int[104];

		// Each value from 1 to 52 is written twice, once in each half.
		for (int i = 0; i < cardValues.length / 2; i++) {
			cardValues[i] = i + 1;
			cardValues[cardValues.length / 2 + i] = i + 1;
		}

		shuffleDeck();

		// The last ten dealt cards, indices 44 to 53, are exactly the top card of each column: row
		// 4 of columns 4 to 9 and row 5 of columns 0 to 3. Only these get 0.
		for (int i = 0; i < tableauDealCount - 10; i++)
			cardBuffer[i] = new Card(cardValues[i], 2);

		for (int i = tableauDealCount - 10; i < tableauDealCount; i++)
			cardBuffer[i] = new Card(cardValues[i], 0);

		for (int i = tableauDealCount; i < tableauDealCount + stockCount; i++)
			cardBuffer[i] = new Card(cardValues[i], 0);

		// The values are needed only while the cards are built.
		cardValues = null;
	}

	public final void dealSpiderTableau() {
		for (int i = 0; i < tableau.length; i++) {
			// A column whose size is -1 is marked unused and is left as it is.
			if (tableau[i].size != -1)
				tableau[i] = new Pile(104, i);
		}

		int next = 0;
		for (int row = 0; row < 6; row++) {
			for (int col = 0; col < tableau.length; col++) {
				// In the sixth row, only columns 0 to 3 get a card.
				if (col > 3 && row == 5)
					continue;

				final Card card = cardBuffer[next++];
				card.x = piles[0].column * columnWidth;
				card.y = stockY;
				card.inTableau = true;
				card.column = col;
				card.landed = false;
				tableau[col].push(card);
			}
		}

		for (int col = 0; col < tableauSize; col++) {
			final Pile pile = tableau[col];
			pile.runStart = pile.top();
			pile.offset = 0;
			pile.lastIndex = pile.size - 1;
		}

		tableauCards = null;
	}

	public final void animateSpiderDeal() {
		for (int row = 0; row < 6; row++) {
			for (int col = 0; col < tableau.length; col++) {
				final Card card = tableau[col].cards[row];
				// This is the first undealt slot in the last row, so the deal is finished.
				if (col > 3 && row == 5) {
					dealAnimationPending = false;
					break;
				}
				if (!card.landed) {
					card.fixedX = card.x << 8;
					card.fixedY = card.y << 8;
					card.targetX = col * columnWidth;
					card.targetY = tableauY + row * cardOffset;
					// A single step means the card jumps the whole way in one frame.
					card.steps = 1;
					card.stepX = (card.targetX - card.x << 8) / card.steps;
					card.stepY = (card.targetY - card.y << 8) / card.steps;
					card.moving = true;
					queuedCards[queuedCount++] = card;
				}
			}
		}
	}

	/**
	 * Paint board – columns and visible cards
	 */
	public final void paintSpiderColumns(final Graphics g) {
		// Loop through all columns
		for (int col = 0; col < tableauSize; col++) {

			Pile column = tableau[col];

			// While cards are flying, draw what lies beneath them
			if (movingCount != 0 || queuedCount != 0)
				if (column.size > 1 && column.offset + column.lastIndex == column.size - 1 && !column.cards[0].moving)
					column.cards[column.size - 2].draw(g, true);
				else
					drawEmptySlot(g, col * columnWidth, tableauY);

			if (column.size != 0 && column.cards[0].landed) {
				// Update selectable/sequential flags
				if (queuedCount == 0 && movingCount == 0)
					if (column.size > 0 && !column.top().isFaceUp()) // Turn the top card face up
						turnFaceUp(column.top());
					else if (completedColumn == col) {
						if (column.top().rank == 13)
							completedColumn = -1;
						sendToFoundation(column.top());
						updateSuitRunStart(col);
					}
				
				if (column.size != 0)
					column.draw(g);
				else
					drawEmptySlot(g, col * columnWidth, tableauY);
			} else 
				drawEmptySlot(g, col * columnWidth, tableauY);

			// Cards hidden above the window
			if (column.offset > 0 && !(column.top()).moving)
				drawScrollArrow(g, col * columnWidth, tableauY, 1);

			// Cards hidden below the window
			if (column.lastIndex < column.size - 1 && !(column.top()).moving)
				drawScrollArrow(g, col * columnWidth, tableauY, 0);
		}
	}

	/**
	 * True when the second card ranks one above the first
	 */
	public static boolean fitsSpider(Card topCard, Card nextCard) {
		if ((topCard.rank + 1 == nextCard.rank))
			return true;
		
		return false;
	}

	public final void moveCursorSpider(final int action) {
		switch (action) {
		case UP:
			moveCursorUpSpider();
			break;
		case DOWN:
			moveCursorDownSpider();
			break;
		case LEFT:
			moveCursorSidewaysSpider(0);
			break;
		case RIGHT:
			moveCursorSidewaysSpider(1);
			break;
		}
		// Every command ends by starting a cursor move to the current position, even a code that
		// matched no case.
		setCursorTarget(targetX, targetY);
	}

	public final void moveCursorSidewaysSpider(final int direction) {

		if (inTableau)
		{
			// Adding tableauSize - 1 wraps left without a negative remainder. For example, column
			// 0 goes to (0 + 9) % 10 = 9.
			cursorColumn = (direction == 0 ? cursorColumn + tableauSize - 1 : cursorColumn + 1) % tableauSize;

			final Pile pile = tableau[cursorColumn];

			if (pile.size != 0) {
				cursorRow = pile.size - 1;
				
				while (!pile.isRunStart(cursorRow))
					cursorRow--;

				cursorRow -= pile.offset;

				// The last visible card shows its full face, so the cursor sits a whole offset
				// lower. Elsewhere it sits half an offset lower. For example, depth 3 with offset
				// 8 and tableauY 24 gives 56 or 52.
				targetY = cursorRow == pile.lastIndex - pile.offset ? tableauY + cursorRow * cardOffset + cardOffset: tableauY + cursorRow * cardOffset + cardOffset / 2;
			} else {
				cursorRow = -1;
				targetY = tableauY + cardOffset;
			}
		
		}

		// Move horizontally
		targetX = cursorColumn * columnWidth + 6;
	}

	/**
	 * Moves the cursor up within the column, or picks up the column when not inTableau
	 */
	public final void moveCursorUpSpider() {
		
		Pile pile = tableau[cursorColumn];
		
		if (!inTableau)
		{
			
			cursorRow = pile.size - 1;
			// cursorRow ends at -1 when no card in the column is selectable.
			while (cursorRow >= 0 && !pile.isRunStart(cursorRow))
				cursorRow--;

			// If the picked card lies below the window, scroll so the top card is shown.
			if (cursorRow > pile.lastIndex) {
				pile.lastIndex = pile.size - 1;
				pile.offset = pile.size == 0 ? -1 : pile.lastIndex - spreadLimit > 0 ? pile.lastIndex - spreadLimit : 0;
				layoutPile(pile);
			}

			// From here on, cursorRow is relative to offset.
			cursorRow -= pile.offset;
			
			targetY = cursorRow == pile.lastIndex - pile.offset ? tableauY + cursorRow * cardOffset
					+ cardOffset : tableauY + cursorRow * cardOffset + cardOffset / 2;

			inTableau  = true;
		
		} else
		
		if (cursorRow + pile.offset > 0 && !pile.isRunStart(cursorRow + pile.offset)) {
			
			cursorRow--;
			targetY = tableauY + cursorRow * cardOffset + cardOffset / 2;
		
		} else

			if (cursorRow + pile.offset > 0 && pile.offset > 0 && cursorRow + pile.offset != pile.lastIndex)
			{
				pile.offset--;
				pile.lastIndex--;
				if (cursorRow != pile.lastIndex - pile.offset)
					cursorRow++;
				targetY = cursorRow == pile.lastIndex - pile.offset ? tableauY + cursorRow * cardOffset + cardOffset
						: tableauY + cursorRow * cardOffset + cardOffset / 2;
				layoutPile(pile);
			}
			else
			{
				// Leaving the column returns the cursor to the stock position and drops the carry.
				cursorColumn = piles[0].column;
				cursorRow = -1;
				targetX = cursorColumn * columnWidth + 6;
				targetY = stockY + cardOffset;
				inTableau  = false;
			}
		}

	/**
	 * Moves the cursor down within the column, or picks up the column when not inTableau
	 */
	public final void moveCursorDownSpider() {
		
		Pile pile = tableau[cursorColumn];
		if (!inTableau)
		{
			cursorRow = pile.size - 1;
			while (cursorRow >= 0 && !pile.isRunStart(cursorRow))
				cursorRow--;
			
				cursorRow -= pile.offset;
		        targetY = cursorRow == pile.lastIndex - pile.offset ? tableauY + cursorRow * cardOffset + cardOffset 
		        		: tableauY + cursorRow * cardOffset + cardOffset / 2;
			
				inTableau  = true;
				
		} else
			
			// Step down one card
			if (cursorRow + pile.offset < pile.size - 1 && cursorRow + pile.offset >= 0) {
				// At the bottom edge of the window, scroll by one instead of moving the cursor.
				if (cursorRow == spreadLimit
						&& pile.cards[cursorRow + pile.offset] != pile.top()) {
					pile.offset++;
					pile.lastIndex++;
					layoutPile(pile);
					return;
				}
				
				cursorRow++;
				
				targetY = cursorRow == pile.lastIndex - pile.offset ? tableauY + cursorRow * cardOffset
						+ cardOffset : tableauY + cursorRow * cardOffset + cardOffset / 2;
				
			} else
			{
				pile.lastIndex  = pile.size - 1;
				pile.offset = pile.size == 0 ? -1 : pile.lastIndex - spreadLimit > 0 ? pile.lastIndex - spreadLimit : 0;
				layoutPile(pile);
				cursorColumn = piles[0].column;
				cursorRow = -1;
				targetX = cursorColumn * columnWidth + 6;
				targetY = stockY + cardOffset;
				inTableau  = false;
			}
	}

	public final void selectSpiderRun() {
		final Pile column = tableau[cursorColumn];
		final int startIndex = cursorRow + column.offset;
		// Only a card at or below the start of the column's run can be picked up
		if (column.cards[startIndex].y >= column.runStart.y) {
			// Flag every card from startIndex to top as selected
			for (int i = startIndex; i < column.size; i++)
				column.cards[i].selected = true;
			selectedCard = column.cards[startIndex];
		}
	}

	/**
	 * Move a card from the cursor column to the free foundation
	 */
	public final void sendToFoundation(final Card card) {
		
		tableau[cursorColumn].pop();
		piles[completedSuits].push(card);
		card.fixedX = card.x << 8;
		card.fixedY = card.y << 8;
		card.targetX = (completedSuits + 1) * columnWidth;
		card.targetY = stockY;
		// Moves to the foundation always take a fixed 4 steps.
		moveSteps = 4;
		card.stepX = (card.targetX - card.x << 8) / moveSteps;
		card.stepY = (card.targetY - card.y << 8) / moveSteps;
		card.steps = moveSteps;
		card.column = completedSuits + 2;
		card.flipState = 1;
		card.inTableau = false;
		card.selected = false;
		card.moving = true;
		queuedCards[queuedCount++] = card;
		refreshColumn(cursorColumn);
		cursorRow = tableau[cursorColumn].lastIndex - tableau[cursorColumn].offset;
		// Depth is capped at spreadLimit. For example, depth 30 with a cap of 23 gives tableauY
		// + 24 * cardOffset.
		targetY = cursorRow < 0 ? tableauY + cardOffset
				: tableauY + ((cursorRow < spreadLimit ? cursorRow : spreadLimit) + 1) * cardOffset;
		setCursorTarget(cursorColumn * columnWidth + 6, targetY);
	}

	public final void updateSuitRunStart(final int columnIndex) {
		final Pile column = tableau[columnIndex];

		int topCardIndex = column.size - 1;

		// Work down the column looking for a valid sequence
		while (topCardIndex > 0 && column.cards[topCardIndex - 1].isFaceUp() && (column.cards[topCardIndex].suit == column.cards[topCardIndex - 1].suit) && column.cards[topCardIndex].rank + 1 == column.cards[topCardIndex - 1].rank)
			topCardIndex--;

		// Remember where the run starts (or null if column is empty)
		column.runStart = topCardIndex >= 0 ? column.cards[topCardIndex] : null;
	}

	public final void setupCanfield() {
		stockY = 10;
		tableauY = 2*stockY+cardHeight;
		movingCards = new Card[52];
		queuedCards = new Card[52];
		spreadLimit = (bottomBarY - tableauY) / cardOffset;
		deckSize = 52;
		tableauDealCount = 17;
		// 52 cards minus the 17 dealt leaves 35 for the stock.
		stockCount = 35;
		drawCount = 3;
		drawnCards = new Card[3];
		drawnCards[0] = drawnCards[1] = drawnCards[2] = null;
		tableauStart = 1;
		pileColumns = new int[6];
		pileColumns[0] = tableauStart;
		pileColumns[1] = tableauStart + 1;
		// This gives cells {1, 2, 4, 5, 6, 7}.
		for (int i = 2; i < 6; i++)
			pileColumns[i] = i + tableauStart + 1;
		cardBuffer = new Card[deckSize];
		tableauCards = new Card[tableauDealCount];
		piles = new Pile[6];
		piles[0] = new Pile(stockCount, tableauStart);
		piles[1] = new Pile(stockCount, tableauStart + 1);
		firstFoundation = 2;
		for (int j = firstFoundation; j < piles.length; j++)
			piles[j] = new Pile(13, j + tableauStart + 1);
		for (int i = 0; i < tableau.length; i++) {
			tableau[i] = new Pile();
			// Only column tableauStart and columns tableauStart + 3 to tableauStart + 6 stay in
			// play. Every other column is marked -1.
			if (i != tableauStart && (i < tableauStart + 3 || i > tableauStart + 6))
				tableau[i].size = -1;
		}
		buildCanfieldDeck();
		copyPoolToDeal();
		dealCanfieldTableau();
		dealStock();
		cursorColumn = tableauStart + 4;
		cursorRow = tableau[cursorColumn].size - 1;
		cursorX = targetX = cursorColumn * columnWidth + 6;
		cursorY = targetY = tableauY + tableau[cursorColumn].size * cardOffset;
	}

	public final void buildCanfieldDeck() {
		cardValues = new int[52];
		for (int i = 0; i < cardValues.length; i++)
			cardValues[i] = i + 1;
		shuffleDeck();
		// The remainder can be negative, so abs maps it to 0..12, and the result is 1..13.
		foundationBase = Math.abs(new Random().nextInt() % 13) + 1;
		for (int i = 0; i < tableauDealCount; i++) {
			// Of the 17 dealt cards, only the last 5 get 0.
			if (i < tableauDealCount - 5)
				cardBuffer[i] = new Card(cardValues[i], 2);
			else
				cardBuffer[i] = new Card(cardValues[i], 0);
		}
		for (int i = tableauDealCount; i < deckSize; i++)
			cardBuffer[i] = new Card(cardValues[i], 0);
		cardValues = null;
	}

	public final void dealCanfieldTableau() {
		for (int i = 0; i < tableau.length; i++) {
			if (tableau[i].size != -1)
				tableau[i] = new Pile(13, i);
		}
		int i = 0;
		for (int col = 0; col < tableau.length; col++) {
			final Pile column = tableau[col];
			if (column.size != -1) {
				if (col == tableauStart) {
					// The first column is filled to its card array's length. Every other column in
					// play gets a single card.
					for (int j = 0; j < column.cards.length; j++) {
						final Card card = tableauCards[i++];
						card.x = piles[0].column * columnWidth;
						card.y = stockY;
						card.inTableau = true;
						card.landed = false;
						card.column = tableauStart;
						column.push(card);
					}
					column.lastIndex = column.size - 1;
					// The window is kept on the newest cards when the column is taller than the
					// screen.
					if (column.lastIndex > spreadLimit)
						column.offset = column.lastIndex - spreadLimit;
					else
						column.offset = 0;
				} else {
					final Card card = tableauCards[i++];
					card.x = piles[0].column * columnWidth;
					card.y = stockY;
					card.inTableau = true;
					card.landed = false;
					card.column = col;
					column.push(card);
					column.offset = 0;
					column.lastIndex = 0;
				}
			}
		}
		tableauCards = null;
	}
	
	public final void animateCanfieldDeal() {
		
		for (int col = 0; col < tableau.length; col++) {
			for (int row = 0; row < 13; row++) {
				if (tableau[col].size != -1 && row < tableau[col].size && !tableau[col].cards[row].landed) {
					final Card card = tableau[col].cards[row];
					card.fixedX = card.x << 8;
					card.fixedY = card.y << 8;
					card.targetX = col * columnWidth;
					// In the first column, cards above the window are not queued for animation.
					if (col == tableauStart && row >= tableau[tableauStart].offset)
						card.targetY = tableauY + (row - tableau[tableauStart].offset) * cardOffset;
					else if (col == tableauStart)
						card.y = 0;
					else
						card.targetY = tableauY;
					// The deal animation takes 2 steps.
					card.steps = 2;
					card.stepX = (card.targetX - card.x << 8) / card.steps;
					card.stepY = (card.targetY - card.y << 8) / card.steps;
					card.inTableau = true;
					if (col != tableauStart || (col == tableauStart && row >= tableau[tableauStart].offset)) {
						card.moving = true;
						queuedCards[queuedCount++] = card;
					}
				}
				if (col == tableau.length - 1) {
					dealAnimationPending = false;
					break;
				}
			}
		}
	}

    public int frameCount;
    public int headerMoveCount = 0;
    public int headerScore = 0;
    public int elapsed = 0;
    public int headerOriginX;
    public int headerOriginY;
    public int scrollOffset;

    public final void paintCanfieldCards(Graphics g)
    {
        for(int j = 0; j < tableauSize; j++)
        {
            Pile pile = tableau[j];
            Pile reservePile = tableau[tableauStart];
            if(pile.size != -1)
            {
                // While a card is lifted or moving, the slot beneath it is painted instead of the
                // moving card.
                if(queuedCount != 0 || movingCount != 0)
                    if(pile.size > 1 && (pile.offset + pile.lastIndex) == (pile.size - 1) && !pile.cards[0].moving)
                        pile.cards[pile.lastIndex - 1].draw(g, true);
                    else
                        drawEmptySlot(g, j * columnWidth, tableauY);
                // An empty column is refilled from the pile at tableauStart, but only when no
                // animation is running. Otherwise it stays painted empty.
                if(pile.size == 0)
                {
                    if(reservePile.size == 0)
                        drawEmptySlot(g, j * columnWidth, tableauY);
                    else
                    if(movingCount == 0 && queuedCount == 0)
                    {
                        dealToColumn(j);
                        pile.lastIndex++;
                        if(pile.lastIndex > spreadLimit)
                            pile.offset++;
                        refreshColumn(j);
                    }
                } else
                if(movingCount == 0 && queuedCount == 0 && pile.top().isFaceUp() && (pile.top().rank == foundationBase || piles[firstFoundation + pile.top().suit].size > 0 && (pile.top().rank + (13 - foundationBase)) % 13 + 1 <= foundationFloor + 1 && canStack(pile.top(), piles[firstFoundation + pile.top().suit].top(), false)))
                {
                    sendToPile(pile.top(), true);
                    // The pile at tableauStart keeps its visible window. Other columns shrink
                    // theirs by one card after losing the top card.
                    if(j != tableauStart)
                    {
                        if(pile.lastIndex < pile.size - 1)
                            refreshColumn(j);
                        pile.lastIndex--;
                        if(pile.offset > 0)
                        {
                            pile.offset--;
                            if(j == tableauStart)
                                pile.cards[pile.offset].landed = true;
                        }
                        if(pile.offset > 0 || pile.offset == 0 && pile.lastIndex == spreadLimit)
                            layoutPile(pile);
                    }
                    if(pile.size > 0)
                        pile.draw(g);
                    else
                        drawEmptySlot(g, j * columnWidth, tableauY);
                    if(j == cursorColumn && inTableau)
                    {
                        if(pile.size == 0)
                            targetY = tableauY + cardOffset;
                        else
                            targetY = tableauY + cardOffset * cursorRow--;
                        setCursorTarget(6 + j * columnWidth, targetY);
                    }
                } else
                {
                    // When the top card of the tableauStart pile is face down, it is turned up one
                    // card per frame, and only between animations, once it has landed (the deal
                    // turns the first top up in flight).
                    if(queuedCount == 0 && movingCount == 0 && reservePile.size != 0 && !reservePile.top().isFaceUp() && reservePile.top().landed)
                    {
                        reservePile.lastIndex--;
                        if(reservePile.offset > 0)
                        {
                            reservePile.offset--;
                            reservePile.cards[reservePile.offset].landed = true;
                            if(reservePile.offset >= 0 || reservePile.lastIndex == reservePile.size - 1)
                                layoutPile(reservePile);
                        }
                        turnFaceUp(reservePile.top());
                    }
                    pile.draw(g);
                }
            }
            // Arrow 1 marks cards hidden above the visible window. Arrow 0, below, marks cards
            // hidden beneath it.
            if(pile.offset > 0)
                drawScrollArrow(g, j * columnWidth, tableauY, 1);
            if(pile.lastIndex < pile.size - 1)
                drawScrollArrow(g, j * columnWidth, tableauY, 0);
        }

    }

    public final void paintCanfieldBase(Graphics g)
    {
        for(int j = firstFoundation; j < pileColumns.length; j++)
        {
            Pile pile;
            if((pile = piles[j]).size > 0)
                foundationFloor = Math.max(foundationFloor, (pile.top().rank + (13 - foundationBase)) % 13 + 1);
        }

        for(int k = firstFoundation; k < piles.length; k++)
        {
            Pile pile;
            if((pile = piles[k]).size > 0 && pile.top().moving)
            {
                if(pile.size > 1)
                    pile.cards[pile.size - 2].draw(g, true);
                else
                    drawPileCard(g, pile.column * columnWidth, stockY, foundationBase, true);
            } else
            {
                if(pile.size > 0)
                {
                    pile.top().draw(g, true);
                    // foundationFloor ends as the lowest height among the painted foundations. Cards are
                    // moved automatically only up to one height above it.
                    foundationFloor = Math.min(foundationFloor, (pile.top().rank + (13 - foundationBase)) % 13 + 1);
                    continue;
                }
                drawPileCard(g, pile.column * columnWidth, stockY, foundationBase + (k - firstFoundation) * 13, true);
                // This is always 1, since (foundationBase + 13 - foundationBase) % 13 is 0. Any
                // empty foundation therefore pulls foundationFloor down to 1 for the automatic moves.
                foundationFloor = (foundationBase + (13 - foundationBase)) % 13 + 1;
            }
        }

    }

    public final void paintCanfieldWaste(Graphics g)
    {
        Pile pile = piles[1];
        // drawnCards holds the last drawnCards.length waste cards, shifted back by queuedCount. Slots
        // before the first card stay null. With size 2, length 3 and queuedCount 0, the slots are
        // null, cards[0], cards[1].
        for(int j = 0; j < drawCount; j++)
            drawnCards[j] = pile.size - drawnCards.length + j - queuedCount < 0 ? null : pile.cards[(pile.size - drawnCards.length + j) - queuedCount];

        // For the waste, a base-rank card is sent up only when drawCount is positive. Otherwise the
        // same height rule as the tableau applies.
        if(pile.size != 0 && movingCount == 0 && queuedCount == 0 && (drawCount > 0 && pile.top().rank == foundationBase || piles[firstFoundation + pile.top().suit].size > 0 && (pile.top().rank + (13 - foundationBase)) % 13 + 1 <= foundationFloor + 1 && canStack(pile.top(), piles[firstFoundation + pile.top().suit].top(), false)))
        {
            sendToPile(pile.top(), true);
            updateFanCards();
            if(!inTableau && cursorColumn == piles[1].column)
                if(pile.size == 0)
                {
                    // Once the waste is empty, the cursor moves to piles[0] so it never rests on
                    // an empty waste.
                    cursorColumn = piles[0].column;
                    targetX = 6 + cursorColumn * columnWidth;
                    setCursorTarget(targetX, targetY);
                } else
                if(piles[1].size < 3)
                {
                    // The cursor follows the waste fan, 5 pixels per card while fewer than 3 cards
                    // show. From 3 cards on it sits a fixed 15 pixels further right than the usual
                    // 6-pixel inset.
                    targetX = 2 + cursorColumn * columnWidth + pile.size * 5;
                    setCursorTarget(targetX, targetY);
                } else
                {
                    targetX = 6 + (cursorColumn * columnWidth + 15);
                    setCursorTarget(targetX, targetY);
                }
        } else
        if(pile.size != 0)
        {
            for(int k = 0; k < drawnCards.length; k++)
                if(drawnCards[k] != null)
                    if(drawnCards[k].isFaceUp())
                        drawnCards[k].draw(g, drawnCards[k] == pile.top());

        } else
        {
            drawEmptySlot(g, pile.column * columnWidth, stockY);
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

    public final void moveCursorCanfield(int gameAction)
    {
        // The cursor is repositioned after every key, including keys not handled here.
        switch(gameAction)
        {
        case UP:
            moveCursorUpCanfield();
            break;

        case RIGHT:
            moveCursorSidewaysCanfield(1);
            break;

        case DOWN:
            moveCursorDownCanfield();
            break;

        case LEFT:
            moveCursorSidewaysCanfield(0);
            break;
        }
        setCursorTarget(targetX, targetY);
    }

    public final void moveCursorSidewaysCanfield(int direction)
    {
        int j;
        if(inTableau)
        {
            // tableauSize - 1 steps one column left modulo tableauSize. Columns whose size is -1
            // are skipped in both directions.
            j = direction != 0 ? 1 : tableauSize - 1;
            do
                cursorColumn = (cursorColumn + j) % tableauSize;
            while(tableau[cursorColumn].size == -1);
            cursorRow = tableau[cursorColumn].lastIndex - tableau[cursorColumn].offset;
            targetX = 6 + cursorColumn * columnWidth;
            // An empty column has depth -1, so the cursor goes to the first card position.
            // Otherwise it goes one offset below the last visible card.
            if(cursorRow < 0)
                targetY = tableauY + cardOffset;
            else
                targetY = tableauY + cardOffset * (cursorRow + 1);
            return;
        }
        if(direction == 0)
        {
            for(int k = pileColumns.length - 1; k >= 0; k--)
            {
                // The scan looks for the entry that follows the current column, so the cursor
                // moves to the one before it. Only piles[0], a non-empty piles[1], or a qualifying
                // non-empty pile stops the search.
                if(cursorColumn != pileColumns[(k + 1) % piles.length])
                    continue;
                cursorColumn = pileColumns[k];
                if(cursorColumn == piles[1].column && piles[1].size != 0 || cursorColumn == piles[0].column || k >= tableauStart && piles[k].size != 0)
                    break;
            }

        } else
        {
            for(int l = 0; l < pileColumns.length; l++)
            {
                if(cursorColumn != pileColumns[l])
                    continue;
                cursorColumn = pileColumns[(l + 1) % piles.length];
                if(cursorColumn == piles[1].column && piles[1].size != 0 || cursorColumn == piles[0].column || (l + 1) % 6 >= tableauStart && piles[(l + 1) % 6].size != 0)
                    break;
            }

        }
        if(cursorColumn == piles[1].column)
        {
            if(piles[1].size < 3)
                targetX = 2 + cursorColumn * columnWidth + piles[1].size * 5;
            else
                targetX = 6 + (cursorColumn * columnWidth + 15);
        } else
        {
            targetX = 6 + cursorColumn * columnWidth;
        }
        targetY = stockY + cardOffset;
        cursorRow = -1;
    }

    public final void moveCursorUpCanfield()
    {
        Pile pile = tableau[cursorColumn];
        if(inTableau)
        {
            // A face-up card above the cursor is stepped onto. Cursors over covered cards sit half
            // an offset down, and only the last card gets the full offset.
            if(cursorRow > 0 && pile.cards[cursorRow - 1].isFaceUp())
            {
                cursorRow--;
                targetY = tableauY + cardOffset * cursorRow + cardOffset / 2;
                return;
            }
            // At the top of a scrolled window, the window moves up one card instead of the cursor.
            if(cursorRow == 0 && pile.offset > 0)
            {
                pile.offset--;
                pile.lastIndex--;
                layoutPile(pile);
                return;
            }
            if(cursorColumn != piles[0].column)
            {
                do
                {
                    if((cursorColumn >= tableauStart + 3 && piles[(cursorColumn - tableauStart) - 1].size != 0) || cursorColumn == piles[0].column || cursorColumn == piles[1].column && piles[1].size != 0)
                        break;
                    // This steps one column left, wrapping within 8 columns, until a column the
                    // top row can hold the cursor on is found.
                    cursorColumn = (cursorColumn + 8) - 1;
                    cursorColumn %= 8;
                } while(true);
                if(cursorColumn == piles[1].column)
                {
                    if(piles[1].size < 3)
                        targetX = 2 + cursorColumn * columnWidth + piles[1].size * 5;
                    else
                        targetX = 6 + (cursorColumn * columnWidth + 15);
                } else
                {
                    targetX = 6 + cursorColumn * columnWidth;
                }
            } else
            {
                targetX = 6 + cursorColumn * columnWidth;
            }
            targetY = stockY + cardOffset;
            inTableau = false;
            cursorRow = -1;
            return;
        }
        // The waste has no tableau column below it, so entry goes through the column of
        // piles[firstFoundation].
        if(cursorColumn == piles[1].column)
        {
            cursorColumn = piles[firstFoundation].column;
            targetX = 6 + cursorColumn * columnWidth;
        }
        // When entering the tableau, the window shows the last spreadLimit + 1 cards and the
        // cursor lands on the last. With size 20 and spreadLimit 10, this gives lastIndex
        // 19, offset 9 and cursorRow 10.
        pile = tableau[cursorColumn];
        pile.lastIndex = pile.size - 1;
        pile.offset = pile.lastIndex - spreadLimit <= 0 ? 0 : pile.lastIndex - spreadLimit;
        if(pile.size > 0)
            layoutPile(pile);
        cursorRow = pile.lastIndex - pile.offset;
        targetY = (tableauY + cursorRow * cardOffset) + cardOffset;
        inTableau = true;
    }

    public final void moveCursorDownCanfield()
    {
        Pile pile = tableau[cursorColumn];
        if(inTableau)
        {
            if(cursorRow < pile.lastIndex - pile.offset && cursorColumn != piles[0].column)
            {
                if(cursorRow == (pile.lastIndex - pile.offset) - 1)
                {
                    cursorRow++;
                    targetY = tableauY + cardOffset * cursorRow + cardOffset;
                    return;
                }
                cursorRow++;
                targetY = tableauY + cardOffset * cursorRow + cardOffset / 2;
                return;
            }
            // At the bottom of a full window with more cards below, the window scrolls down one
            // card.
            if(cursorRow == spreadLimit && (cursorRow + pile.offset) < pile.size - 1)
            {
                pile.offset++;
                pile.lastIndex++;
                layoutPile(pile);
                return;
            }
            if(cursorColumn != piles[0].column)
            {
                do
                {
                    if((cursorColumn >= tableauStart + 3 && piles[(cursorColumn - tableauStart) - 1].size != 0) || cursorColumn == piles[0].column || cursorColumn == piles[1].column && piles[1].size != 0)
                        break;
                    // With tableauSize 10 this is (c + 7) % 8, one column to the left with
                    // wrapping, the same step as moveCursorUpCanfield.
                    cursorColumn = (cursorColumn + tableauSize) - 3;
                    cursorColumn %= tableauSize - 2;
                } while(true);
                if(cursorColumn == piles[1].column)
                {
                    if(piles[1].size < 3)
                        targetX = 2 + cursorColumn * columnWidth + piles[1].size * 5;
                    else
                        targetX = 6 + (cursorColumn * columnWidth + 15);
                } else
                {
                    targetX = 6 + cursorColumn * columnWidth;
                }
            } else
            {
                targetX = 6 + cursorColumn * columnWidth;
            }
            targetY = stockY + cardOffset;
            inTableau = false;
            cursorRow = -1;
            return;
        }
        if(cursorColumn == piles[1].column)
        {
            cursorColumn = piles[firstFoundation].column;
            targetX = 6 + cursorColumn * columnWidth;
        }
        pile = tableau[cursorColumn];
        pile.lastIndex = pile.size - 1;
        pile.offset = pile.lastIndex - spreadLimit <= 0 ? 0 : pile.lastIndex - spreadLimit;
        // An empty column is not refreshed. Its lastIndex is -1, so cursorRow is -1 and the
        // cursor Y becomes tableauY.
        if(pile.size > 0)
            layoutPile(pile);
        cursorRow = pile.lastIndex - pile.offset;
        targetY = (tableauY + cardOffset * cursorRow) + cardOffset;
        inTableau = true;
    }

    public final void selectCanfieldColumn()
    {
        // two presses within 300 ms count as a double click
        if(System.currentTimeMillis() - lastTapTime < 300L)
            doubleTapPending = true;
        lastTapTime = System.currentTimeMillis();
        Pile src = tableau[cursorColumn];
        // In the tableau, a double click only tries to send the selected top card to its
        // foundation. It never starts or moves a run.
        if(inTableau)
        {
            if(doubleTapPending)
            {
                if(selectedCard != null)
                {
                    if(selectedCard == src.top() && src.size > 0 && piles[firstFoundation + src.top().suit].size > 0 && canStack(src.top(), piles[firstFoundation + src.top().suit].top(), false))
                    {
                        sendToPile(src.top(), true);
                        if(cursorColumn != tableauStart)
                        {
                            src.lastIndex--;
                            if(src.offset > 0 || src.offset == 0 && src.lastIndex == spreadLimit)
                            {
                                src.offset--;
                                layoutPile(src);
                            }
                        }
                        if(src.lastIndex < spreadLimit)
                            cursorRow--;
                        if(src.size == 0)
                            targetY = tableauY + cardOffset;
                        else
                            targetY = (tableauY + cursorRow * cardOffset) + cardOffset;
                        setCursorTarget(targetX, targetY);
                    }
                }
                doubleTapPending = false;
                return;
            }
            // Pressing on a selected run clears every selected card from the bottom up and drops
            // the selection.
            if(src.size > 0 && src.top().selected)
            {
                for(int k = src.size - 1; k >= 0 && src.cards[k].selected; k--)
                    src.cards[k].selected = false;

                selectedCard = null;
                return;
            }
            if(selectedCard != null)
            {
                if(selectedCard.inTableau)
                {
                    int from = selectedCard.column;
                    Pile sourcePile = tableau[from];
                    // The tableauStart column never accepts a move. An empty column accepts any
                    // card, and a non-empty one needs an alternate-colour build onto its top card.
                    if(cursorColumn == tableauStart || src.size != 0 && (src.size <= 0 || !canStack(selectedCard, src.top(), true)))
                    {
                        for(int k = sourcePile.size - 1; k >= 0; k--)
                            if(sourcePile.cards[k].selected)
                                sourcePile.cards[k].selected = false;

                        selectedCard = null;
                        return;
                    }
                    // The move from the tableauStart pile is direct only while the target has room
                    // in its window. Otherwise the scrolled move is used, and the source window
                    // grows by one.
                    if(from == tableauStart && src.size < spreadLimit)
                        moveRunToCursor();
                    else
                    {
                        dropSelection();
                        if(from == tableauStart)
                            tableau[tableauStart].lastIndex++;
                    }
                    if(from != tableauStart)
                        refreshColumn(from);
                    refreshColumn(cursorColumn);
                    if(from != tableauStart && (sourcePile.offset > 0 || sourcePile.lastIndex == sourcePile.size - 1))
                    {
                        refreshColumn(from);
                        if(sourcePile.size == 0)
                            sourcePile.offset++;
                    }
                    cursorRow = src.lastIndex - src.offset;
                    setCursorTarget(6 + cursorColumn * columnWidth, (tableauY + cursorRow * cardOffset) + cardOffset);
                    return;
                }
                if(selectedCard.column == piles[1].column)
                {
                    if(cursorColumn == tableauStart || (tableau[tableauStart].size != 0 || src.size != 0) && (piles[1].size <= 0 || !piles[1].top().selected || !canStack(piles[1].top(), src.top(), true)))
                    {
                        piles[1].top().selected = false;
                        selectedCard = null;
                        return;
                    }
                    placeOnCursorColumn(piles[1].top());
                    cursorRow = src.lastIndex - src.offset;
                    setCursorTarget(6 + cursorColumn * columnWidth, tableauY + (cursorRow + 1) * cardOffset);
                    if(src.offset > 0)
                        layoutPile(src);
                    // A card taken from the waste leaves the deck count and the waste fan, so both
                    // are updated.
                    stockCount--;
                    updateFanCards();
                } else
                {
                    if(cursorColumn == tableauStart || src.size != 0 && (src.size <= 0 || !canStack(piles[(selectedCard.column - tableauStart) - 1].top(), src.top(), true)))
                    {
                        piles[(selectedCard.column - tableauStart) - 1].top().selected = false;
                        selectedCard = null;
                        return;
                    }
                    placeOnCursorColumn(piles[(selectedCard.column - tableauStart) - 1].top());
                    cursorRow = src.lastIndex - src.offset;
                    setCursorTarget(6 + cursorColumn * columnWidth, tableauY + (cursorRow + 1) * cardOffset);
                    if(src.offset > 0)
                        layoutPile(src);
                }
            } else
            {
                if(src.size <= 0)
                    return;
                // Selecting marks every card from the cursor to the bottom. selectedCard is the
                // topmost of that run.
                for(int j = cursorRow + src.offset; j < src.size; j++)
                    src.cards[j].selected = true;

                selectedCard = src.cards[cursorRow + src.offset];
            }
        } else
        if(cursorColumn == piles[1].column)
        {
            if(doubleTapPending)
            {
                if(piles[1].size != 0 && piles[firstFoundation + piles[1].top().suit].size > 0 && canStack(piles[1].top(), piles[firstFoundation + piles[1].top().suit].top(), false))
                {
                    sendToPile(piles[1].top(), true);
                    updateFanCards();
                    cursorRow--;
                }
                doubleTapPending = false;
                // After a double click on the waste, the cursor is realigned to the remaining fan,
                // or sent to piles[0] when the waste is empty.
                if(piles[1].size == 0)
                {
                    cursorColumn = piles[0].column;
                    targetX = 6 + cursorColumn * columnWidth;
                    setCursorTarget(targetX, targetY);
                } else
                if(piles[1].size < 3)
                {
                    targetX = 2 + cursorColumn * columnWidth + piles[1].size * 5;
                    setCursorTarget(targetX, targetY);
                } else
                {
                    targetX = 6 + (cursorColumn * columnWidth + 15);
                    setCursorTarget(targetX, targetY);
                }
                return;
            }
            if(piles[1].top().selected)
            {
                piles[1].top().selected = false;
                selectedCard = null;
            } else
            if(selectedCard != null)
                if(selectedCard.inTableau)
                {
                    Pile sourcePile = tableau[selectedCard.column];
                    for(int k = sourcePile.size - 1; k >= 0; k--)
                        if(sourcePile.cards[k].selected)
                            sourcePile.cards[k].selected = false;

                    selectedCard = null;
                } else
                {
                    piles[firstFoundation + (selectedCard.column - piles[firstFoundation].column)].top().selected = false;
                    selectedCard = null;
                }
            else
            {
                piles[1].top().selected = true;
                selectedCard = piles[1].top();
            }
        } else
        if(piles[firstFoundation + (cursorColumn - piles[firstFoundation].column)].size > 0 && piles[firstFoundation + (cursorColumn - piles[firstFoundation].column)].top().selected)
        {
            piles[firstFoundation + (cursorColumn - piles[firstFoundation].column)].top().selected = false;
            selectedCard = null;
        } else
        if(selectedCard != null)
        {
            int from = selectedCard.column;
            Pile dst = tableau[from];
            if(selectedCard.inTableau)
            {
                // A tableau card goes onto this foundation only if it fits. If it does not, all
                // selected cards in its column are cleared.
                if(piles[firstFoundation + (cursorColumn - piles[firstFoundation].column)].size > 0 && canStack(tableau[selectedCard.column].top(), piles[firstFoundation + (cursorColumn - piles[firstFoundation].column)].top(), false))
                {
                    sendToPile(dst.top(), true);
                    dst.lastIndex--;
                    if(dst.offset > 0 || dst.offset == 0 && dst.lastIndex == spreadLimit)
                    {
                        dst.offset--;
                        layoutPile(dst);
                    }
                    cursorRow--;
                    return;
                }
                for(int k = dst.size - 1; k >= 0; k--)
                    if(dst.cards[k].selected)
                        dst.cards[k].selected = false;

            } else
            if(selectedCard.column == piles[1].column)
            {
                if(piles[firstFoundation + (cursorColumn - piles[firstFoundation].column)].size > 0 && canStack(piles[1].top(), piles[firstFoundation + (cursorColumn - piles[firstFoundation].column)].top(), false))
                {
                    sendToPile(piles[1].top(), true);
                    updateFanCards();
                    return;
                }
                piles[1].top().selected = false;
            } else
            {
                piles[firstFoundation + (selectedCard.column - piles[firstFoundation].column)].top().selected = false;
            }
            selectedCard = null;
        } else
        {
            // Pressing an empty foundation with nothing selected does nothing.
            if(piles[firstFoundation + (cursorColumn - piles[firstFoundation].column)].size <= 0)
                return;
            piles[firstFoundation + (cursorColumn - piles[firstFoundation].column)].top().selected = true;
            selectedCard = piles[firstFoundation + (cursorColumn - piles[firstFoundation].column)].top();
        }
    }

    public int cardInset;
    public int cacheWidth;
    public int cacheHeight;
    public int scaledWidth;
    public int scaledHeight;
    public int gameSpeed;
    public int dealSequence;
    public int animInterval;

    public final void dealToColumn(int col) {
        // The top card is read before the push and pop, so it is still known after it leaves the
        // source pile. The pop must come after top(), or a different card would be moved.
        Card card = tableau[tableauStart].top();
        tableau[col].push(card);
        tableau[tableauStart].pop();

        card.fixedX = card.x;

        card.fixedY = card.y;
        // Positions are fixed point with 8 fractional bits, so per-step increments below one pixel
        // still add up. For example, x 0 to target 30 in 6 steps gives stepX (30 << 8) / 6 = 1280,
        // which is 5 pixels per step.
        card.fixedX <<= 8;

        card.fixedY <<= 8;
        card.targetX = col * columnWidth;

        card.targetY = tableauY;
        travelDistance = (Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y));

        // Longer flights get more animation steps.
        if (travelDistance > (3 * maxMoveDistance) / 4) {
            moveSteps = 12;

        } else if (travelDistance > maxMoveDistance / 2) {
            moveSteps = 10;
        } else if (travelDistance > maxMoveDistance / 4) {
            moveSteps = 8;

        } else {
            moveSteps = 6;
        }

        card.stepX = ((card.targetX - card.x) << 8) / moveSteps;

        card.stepY = ((card.targetY - card.y) << 8) / moveSteps;

        card.steps = moveSteps;
        card.column = col;
        card.flipState = 1;
        card.selected = false;
        card.inTableau = true;
        card.moving = true;

        queuedCards[queuedCount++] = card;
        moveCount++;

        // A card landing on the column under the cursor lengthens it, so the cursor depth follows
        // it down by one.
        if (cursorColumn == col) {
            cursorRow++;
        }

    }

    public final void setupScorpion() {
        stockY = 10;
        // The tableau starts one card height plus two stockY margins down, below the upper row
        // drawn at stockY. For example, stockY 10 and cardHeight 40 give 60.
        tableauY = 2 * stockY + cardHeight;
        movingCards = new Card[52];
        queuedCards = new Card[52];

        // This is how many card offsets fit between the tableau top and the canvas bottom. A
        // column's visible window spans up to this many + 1 cards.
        spreadLimit = (bottomBarY - tableauY) / cardOffset;

        deckSize = 52;
        tableauDealCount = 49;
        stockCount = 3;

        completedSuits = 0;
        cardBuffer = new Card[deckSize];
        tableauStart = 1;

        piles = new Pile[5];
        // piles[0] holds at most stockCount cards. Piles 1 to 4 hold 13 cards each and sit at board
        // columns col + tableauStart + 2, which is 4 to 7 when tableauStart is 1.
        piles[0] = new Pile(stockCount, tableauStart);

        firstFoundation = 1;
        for (int col = firstFoundation; col < piles.length; col++) {
            piles[col] = new Pile(13, col + tableauStart + 2);
        }
        int i;
        // Columns outside tableauStart..tableauStart+6 are marked with size -1. This leaves seven
        // playable columns. The marking must happen before dealScorpionTableau, which only rebuilds and
        // deals to piles whose size is not -1.
        for (i = 0; i < tableau.length; i++) {
            tableau[i] = new Pile();
            if (i < tableauStart || i > tableauStart + 6) {
                tableau[i].size = -1;
            }
        }

        buildScorpionDeck();
        dealScorpionTableau();

        dealStock();

        cursorColumn = tableauStart + 3;

        cursorX = targetX = cursorColumn * columnWidth + 6;

        cursorY = targetY = tableauY + tableau[cursorColumn].size * cardOffset;

        cursorRow = tableau[cursorColumn].size - 1;
        completedColumn = -1;
    }

    public final void buildScorpionDeck() {
        cardValues = new int[deckSize];
        int i;
        for (i = 0; i < cardValues.length; i++) {
            cardValues[i] = i + 1;
        }

        shuffleDeck();

        int row, column, indexIntoDeck;

        for (row = 0; row < 7; row++) {
            for (column = 0; column < 7; column++) {
                // Grid position maps to cardBuffer index 7*row + column, which matches the
                // row-by-row order dealScorpionTableau deals in. Grid columns 0 to 2 therefore become
                // tableau columns tableauStart to tableauStart+2.
                indexIntoDeck = 7 * row + column;
                if (row < 3 && column < tableauStart + 2) {
                    cardBuffer[indexIntoDeck] = new Card(cardValues[indexIntoDeck], 2);
                } else {
                    cardBuffer[indexIntoDeck] = new Card(cardValues[indexIntoDeck], 0);
                }
            }
        }
        // The cards from index tableauDealCount (49) to 51 are created but lie outside the 7x7 deal.
        for (i = tableauDealCount; i < deckSize; i++) {
            cardBuffer[i] = new Card(cardValues[i], 0);
        }
        cardValues = null;
    }

    public final void dealScorpionTableau() {
        int col, row, index;
        for (col = 0; col < tableau.length; col++) {
            if (tableau[col].size != -1) {
                tableau[col] = new Pile(52, col);
            }
        }
        index = 0;
        for (row = 0; row < 7; row++) {
            for (col = 0; col < tableau.length; col++) {
                if (tableau[col].size != -1) {
                    Card card = cardBuffer[index];
                    // Every card starts at the piles[0] position, so the deal animation flies each
                    // card out from there.
                    card.x = piles[0].column * columnWidth;
                    card.y = stockY;
                    card.inTableau = true;

                    card.column = col;

                    card.landed = false;
                    tableau[col].push(card);
                    index++;
                }
            }
        }
        for (col = 0; col < tableauSize; col++) {
            tableau[col].offset = 0;
            tableau[col].lastIndex = tableau[col].size - 1;
        }
        tableauCards = null;
    }

    // Deal animation: sends each card of the first seven rows that is not landed yet to its board slot.
    public final void animateScorpionDeal() {
        for (int visRow = 0; visRow < 7; visRow++) {
            for (int col = 0; col < tableau.length; col++) {
                if (tableau[col].size != -1) {
                    if (!tableau[col].cards[visRow].landed) {
                        Card card = tableau[col].cards[visRow];
                        card.fixedX = card.x;
                        card.fixedY = card.y;

                        card.fixedX <<= 8;
                        card.fixedY <<= 8;
                        card.targetX = col * columnWidth;

                        card.targetY = tableauY + (visRow * cardOffset);
                        // Each dealt card reaches its slot in only 2 animation steps.
                        card.steps = 2;
                        card.stepX = ((card.targetX - card.x) << 8) / card.steps;
                        card.stepY = ((card.targetY - card.y) << 8) / card.steps;
                        card.moving = true;
                        queuedCards[queuedCount++] = card;

                    }
                }
                // After the last active column of row 6 the deal is complete. The inner break also
                // ends the outer loop, because visRow is already 6.
                if ((col == tableauStart + 6) && visRow == 6) {
                    dealAnimationPending = false;
                    break;
                }
            }
        }
    }

    public final void paintScorpionColumns(Graphics g) {
        int i;
        for (i = 0; i < tableau.length; i++) {
            Pile column = tableau[i];
            if (column.size != -1) {
                // While anything is animating, the slot under a column is repainted with the card
                // below the top, or left empty.
                if ((movingCount != 0) || queuedCount != 0) {
                    if ((column.size <= 1) || (column.offset + column.lastIndex != column.size - 1)
                            || (column.cards[0].moving)) {
                        drawEmptySlot(g, i * columnWidth, tableauY);
                    } else {
                        column.cards[column.size - 2].draw(g, true);
                    }
                }

                if ((column.size != 0) && (column.cards[0].landed)) {
                    // Automatic moves only run when no card is animating. A face-down top card is
                    // turned face up, and in completedColumn face-up tops keep going to an upper pile. This
                    // stops once a rank 13 card is sent, which resets completedColumn to -1.
                    if ((queuedCount == 0) && (movingCount == 0)) {
                        if ((column.size <= 0) || (column.top().isFaceUp())) {
                            if (completedColumn == i) {
                                if (column.top().rank == 13) {
                                    completedColumn = -1;
                                }
                                moveToFoundation(column.top());
                            }
                        } else {
                            turnFaceUp(column.top());
                        }
                    }
                    if (column.size != 0) {
                        column.draw(g);
                    } else {
                        drawEmptySlot(g, i * columnWidth, tableauY);
                    }
                } else {
                    drawEmptySlot(g, i * columnWidth, tableauY);
                }
                if ((column.offset > 0)
                        && (!column.top().moving)) {
                    drawScrollArrow(g, i * columnWidth, tableauY, 1);
                }
                if ((column.lastIndex < column.size - 1)
                        && (!column.top().moving)) {
                    drawScrollArrow(g, i * columnWidth, tableauY,
                            0);
                }
            }
        }
    }

    /**
     * True only when card2 is the same suit and exactly one rank above card.
     */
    public static boolean fitsScorpion(Card card, Card card2) {
        if (((card.rank + 1 == card2.rank) && (card.suit == card2.suit))) {
            return true;
        }
        return false;
    }

    public final void moveCursorScorpion(int actionType) {
        switch (actionType) {
            case UP:
                moveCursorUpScorpion();
                break;
            case LEFT:
                moveCursorSidewaysScorpion(0);
                break;
            case RIGHT:
                moveCursorSidewaysScorpion(1);
                break;
            case DOWN:
                moveCursorDownScorpion();
                break;
            default:
                break;
        }

        // The cursor animation starts for every action code, including unknown ones.
        setCursorTarget(targetX, targetY);
    }

    public final void moveCursorSidewaysScorpion(int dir) {
        int delta;
        if (inTableau) {

            if (dir == 0) {
                // tableauSize - 1 acts as -1 modulo tableauSize, which keeps the remainder
                // non-negative. With 10 columns, column 0 wraps to 9.
                delta = tableauSize - 1;
            } else {
                delta = 1;
            }

            // Skip the unused columns.
            do {
                cursorColumn = (cursorColumn + delta) % tableauSize;
            } while (tableau[cursorColumn].size == -1);
            Pile column;
            column = tableau[cursorColumn];

            if (column.size == 0) {
                targetY = tableauY + cardOffset;
                cursorRow = -1;

            } else {

                if (cursorRow >= column.size) {
                    cursorRow = column.size - 1;
                    targetY = tableauY + (cursorRow + 1) * cardOffset;
                } else {

                    if (cursorRow < 0) {
                        cursorRow = 0;
                    }
                    if (column.size != 0) {

                        // Steps down past face-down cards. This relies on a face-up card lying at
                        // or below the current depth.
                        while (!column.cards[cursorRow + column.offset].isFaceUp()) {
                            cursorRow++;
                        }

                        // The cursor sits half a card offset into a covered card, but a full
                        // offset below the top of the last card.
                        if (cursorRow + column.offset != column.size - 1) {
                            targetY = tableauY + cursorRow * cardOffset + cardOffset / 2;
                        } else {
                            targetY = tableauY + cursorRow * cardOffset + cardOffset;
                        }

                    } else {
                        targetY = tableauY + cardOffset;
                    }

                }
            }
        }
        targetX = cursorColumn * columnWidth + 6;
    }

    public final void moveCursorUpScorpion() {
        Pile column;

        if (inTableau) {
            column = tableau[cursorColumn];

            // While inTableau, up moves within the face-up run first, then scrolls the window up,
            // then jumps to piles[0] if it has cards, and otherwise snaps to the bottom of the
            // column.
            if ((cursorRow > 0)
                    && (column.cards[cursorRow + column.offset - 1].isFaceUp())) {
                cursorRow--;
                targetY = tableauY + cursorRow * cardOffset + cardOffset / 2;
            } else if (column.offset > 0) {
                column.offset--;
                column.lastIndex--;
                if (!column.cards[column.offset].isFaceUp()) {
                    cursorRow++;
                }
                if (cursorRow == column.lastIndex - column.offset) {
                    targetY = tableauY + cursorRow * cardOffset + cardOffset;

                } else {
                    targetY = tableauY + cursorRow * cardOffset + cardOffset / 2;
                }
                layoutPile(column);

            }
            else if (piles[0].size > 0) {
                cursorColumn = piles[0].column;
                cursorRow = -1;
                targetX = cursorColumn * columnWidth + 6;
                targetY = stockY + cardOffset;
                inTableau = false;
            } else if (column.size > 0) {
                if (column.lastIndex < column.size - 1) {
                    column.lastIndex = column.size - 1;

                    if (column.lastIndex > spreadLimit) {
                        column.offset = column.lastIndex - spreadLimit;
                    } else {
                        column.offset = 0;
                    }
                    layoutPile(column);
                }

                cursorRow = column.lastIndex - column.offset;
                targetX = cursorColumn * columnWidth + 6;

                if (column.size == 0) {
                    targetY = tableauY + cardOffset;
                } else {
                    targetY = tableauY + (cursorRow + 1) * cardOffset;
                }
            }
        } else {
            column = tableau[cursorColumn];
            // The window is re-anchored to end on the last card. For example, 20 cards with
            // spreadLimit 12 gives lastIndex 19 and offset 7.
            if (column.lastIndex < column.size - 1) {
                column.lastIndex = column.size - 1;

                if (column.lastIndex > spreadLimit) {
                    column.offset = column.lastIndex - spreadLimit;
                } else {
                    column.offset = 0;
                }
                layoutPile(column);
            }
            cursorRow = column.lastIndex - column.offset;
            targetX = cursorColumn * columnWidth + 6;

            if (column.size == 0) {
                targetY = tableauY + cardOffset;
            } else {
                targetY = tableauY + (cursorRow + 1) * cardOffset;
            }
            inTableau = true;
        }
    }

    // Cursor down: moves one card down the column, scrolling its visible window at the bottom.
    public final void moveCursorDownScorpion() {
        Pile p;
        if (inTableau) {
            p = tableau[cursorColumn];

            if ((cursorRow + p.offset < p.size - 1)
                    && (cursorRow + p.offset >= 0)) {
                // At the last visible row with cards still below, the window scrolls down instead
                // of the cursor moving.
                if ((cursorRow == spreadLimit)
                        && (cursorRow + p.offset != p.size - 1)) {
                    p.offset++;
                    p.lastIndex++;
                    layoutPile(p);
                } else if (((p.size - 1 >= spreadLimit)
                        && (cursorRow == spreadLimit - 1))
                        || ((p.size - 1 < spreadLimit)
                            && (cursorRow == p.size - 2))) {

                    cursorRow++;
                    targetY = tableauY + cursorRow * cardOffset + cardOffset;
                } else {

                    cursorRow++;
                    targetY = tableauY + cursorRow * cardOffset + cardOffset / 2;
                }

            } else if (piles[0].size > 0) {
                cursorColumn = piles[0].column;
                cursorRow = -1;
                targetX = cursorColumn * columnWidth + 6;
                targetY = stockY + cardOffset;
                inTableau = false;
            } else if (tableau[cursorColumn].size > 0) {
                cursorRow = 0;
                p.offset = 0;

                if (p.size - 1 < spreadLimit) {
                    p.lastIndex = p.size - 1;
                } else {
                    p.lastIndex = spreadLimit;
                }
                layoutPile(p);
                while (!p.cards[cursorRow].isFaceUp()) {

                    cursorRow++;
                }

                targetX = cursorColumn * columnWidth + 6;

                if (p.size == 0) {
                    targetY = tableauY + cardOffset;
                } else if (cursorRow + p.offset == p.size - 1) {
                    targetY = tableauY + (cursorRow + 1) * cardOffset;
                } else {

                    targetY = tableauY + cursorRow * cardOffset + cardOffset / 2;

                }
            }
        } else {
            p = tableau[cursorColumn];

            cursorRow = 0;
            p.offset = 0;

            if (p.size - 1 < spreadLimit) {
                p.lastIndex = p.size - 1;
            } else {
                p.lastIndex = spreadLimit;
            }
            if (p.size > 0) {
                layoutPile(p);

                while (!p.cards[cursorRow].isFaceUp()) {
                    cursorRow++;
                }
            }

            targetX = cursorColumn * columnWidth + 6;
            if (p.size == 0) {
                targetY = tableauY + cardOffset;
            } else if (cursorRow + p.offset == p.size - 1) {

                targetY = tableauY + (cursorRow + 1) * cardOffset;
            } else {

                targetY = tableauY + cursorRow * cardOffset + cardOffset / 2;
            }
            inTableau = true;
        }
    }

    // Animates a card from the cursor's tableau column up to an upper pile
    // and then reveals the card beneath it in the source column.
    public final void moveToFoundation(Card card) {
        Pile cursorColumnData;

        cursorColumnData = tableau[cursorColumn];
        // The card is assumed to be the top of the cursor's column, because that column is popped
        // rather than the card's own.
        cursorColumnData.pop();
        piles[completedSuits].push(card);
        card.fixedX = card.x;

        card.fixedY = card.y;

        card.fixedX <<= 8;

        card.fixedY <<= 8;

        card.targetX = piles[completedSuits].column * columnWidth;
        card.targetY = stockY;
        // The move to an upper pile always takes 4 steps, whatever the distance.
        moveSteps = 4;
        card.stepX = ((card.targetX - card.x) << 8) / moveSteps;
        card.stepY = ((card.targetY - card.y) << 8) / moveSteps;

        card.steps = moveSteps;

        card.column = piles[completedSuits].column;

        card.flipState = 1;
        card.inTableau = false;
        card.selected = false;
        card.moving = true;

        queuedCards[queuedCount++] = card;
        // The column's top card is handled only after the pop, so the card beneath is the one
        // affected.
        refreshColumn(cursorColumn);
        cursorRow = cursorColumnData.lastIndex - cursorColumnData.offset;

        // The cursor is placed below the new last card. It is clamped to spreadLimit + 1
        // offsets, and an emptied column puts it one offset down.
        if (cursorRow < 0) {
            targetY = tableauY + cardOffset;
        } else if (cursorRow < spreadLimit) {
            targetY = tableauY + (cursorRow + 1) * cardOffset;
        } else {
            targetY = tableauY + (spreadLimit + 1) * cardOffset;
        }

        setCursorTarget(cursorColumn * columnWidth + 6, targetY);
    }

    // --- FreeCell ---
    public final void setupMonteCarlo() {

        tableauY = 10;
        deckSize = 32;
        tableauDealCount = 32;

        movingCards = new Card[52];
        queuedCards = new Card[32];

        cardBuffer = new Card[deckSize];
        piles = new Pile[1];
        firstFoundation = 0;

        piles[0] = new Pile(32, 8);

        // A 4x4 grid of two-card piles. Every pile in grid column c sits at board column c + 2.
        gridPiles = new Pile[4][4];
        for (int col = 0; col < gridPiles.length; col++) {
            for (int row = 0; row < gridPiles[col].length; row++) {
                gridPiles[col][row] = new Pile(2, col + 2);
            }
        }

        buildMonteCarloDeck();
        dealMonteCarloGrid();

        // rowGap is set before the cursor position (cursorX, cursorY) below uses it. Grid rows are spaced
        // cardHeight + 2 * rowGap apart.
        rowGap = 2;
        cursorColumn = 0;
        cursorRow = 0;
        cursorX = targetX = gridPiles[cursorColumn][cursorRow].column * columnWidth + 6;
        cursorY = targetY = tableauY + cursorRow * (cardHeight + 2 * rowGap) + cardOffset;
    }

    public final void buildMonteCarloDeck() {
        cardValues = new int[deckSize];

        int i, deckCount;

        deckCount = 0;
        // Leave out ranks 2 to 6 of every suit.
        for (i = 0; i < 52; i++) {
            if ((i % 13 >= 1) && (i % 13 <= 5)) { continue; }

            cardValues[deckCount++] = i + 1;
        }

        shuffleDeck();

        for (i = 0; i < deckSize; i++) {
            // The first half of the pool is created with 2 and the second half with 0.
            if (i < deckSize / 2) {
                cardBuffer[i] = new Card(cardValues[i], 2);
            } else {
                cardBuffer[i] = new Card(cardValues[i], 0);
            }
        }
        cardValues = null;
    }

    public final void dealMonteCarloGrid() {
        int index;
        int col, row;
        index = 0;

        for (col = 0; col < gridPiles.length; col++) {
            for (row = 0; row < gridPiles[col].length; row++) {
                // Each of the 16 piles gets cardBuffer[index] at the bottom and cardBuffer[index + 16]
                // on top. This fills all 32 cards and exactly fills each pile's capacity of 2.
                Card bottom = cardBuffer[index];
                Card top = cardBuffer[index + deckSize / 2];
                Pile column = gridPiles[col][row];
                bottom.x = top.x = piles[0].column * columnWidth;
                bottom.y = top.y = tableauY;
                top.inTableau = true;

                bottom.inTableau = true;

                top.column = bottom.column = col;

                top.landed = bottom.landed = false;
                column.push(bottom);
                column.push(top);
                index++;
            }
        }

        tableauCards = null;
    }

    public final void animateMonteCarloDeal() {

        for (int layer = 0; layer < 2; layer++) {
            for (int row = 0; row < gridPiles[0].length; row++) {
                for (int col = 0; col < gridPiles.length; col++) {
                    Pile column = gridPiles[col][row];
                    Card card = column.cards[layer];

                    if (column.size != -1) {
                        if (!card.landed) {
                            card.fixedX = card.x;
                            card.fixedY = card.y;
                            card.fixedX <<= 8;
                            card.fixedY <<= 8;
                            card.targetX = column.column * columnWidth;

                            // The bottom card lands rowGap lower than the top card of the same
                            // pile.
                            if (layer == 0) {
                                card.targetY = tableauY + row * (cardHeight + 2 * rowGap) + rowGap;
                            } else {
                                card.targetY = tableauY + row * (cardHeight + 2 * rowGap);
                            }
                            card.steps = 2;
                            card.stepX = ((card.targetX - card.x) << 8) / card.steps;
                            card.stepY = ((card.targetY - card.y) << 8) / card.steps;
                            card.moving = true;

                            queuedCards[queuedCount++] = card;
                        }
                    }
                    // The row index is compared against gridPiles.length. This equals
                    // gridPiles[0].length only because the grid is square.
                    if ((layer == 1) && (col == gridPiles.length - 1) && (row == gridPiles.length - 1)) {
                        dealAnimationPending = false;
                    }
                }
            }
        }
    }

    public final void paintMonteCarloGrid(Graphics g) {
        int i, j;
        for (i = 0; i < gridPiles.length; i++) {
            for (j = 0; j < gridPiles[i].length; j++) {
                Pile c = gridPiles[i][j];

                if (movingCount != 0 || queuedCount != 0) {

                    // While animating, an empty, not yet landed, or flipping single-card pile paints
                    // as an empty slot. Otherwise a deck slot is painted under it.
                    if (c.size == 0 || !c.cards[0].landed || c.size == 1 && c.cards[0].flipping
                            && movingCards[0] == c.cards[0]) {
                        drawEmptySlot(g, c.column * columnWidth, tableauY + j * (cardHeight + 2 * rowGap) + rowGap);
                    } else if (c.size == 1 && queuedCount > 0 && !queuedCards[0].flipping
                            && queuedCards[queuedCount - 1] == c.top()) {
                        drawCardBack(g, c.column * columnWidth, tableauY + j * (cardHeight + 2 * rowGap) + rowGap);
                        drawCard(g, piles[0].top(), true, false);
                    } else {
                        drawCardBack(g, c.column * columnWidth, tableauY + j * (cardHeight + 2 * rowGap) + rowGap);
                    }
                }
                // An empty cell whose column lines up with piles[0]'s top card shows that card in
                // its place.
                if (c.size == 0 && piles[0].size > 0 && piles[0].top().x == c.column * columnWidth) {
                    drawCard(g, piles[0].top(), true, false);
                } else if (c.size != 0 && c.cards[0].landed) {
                    c.draw(g);
                } else {
                    drawEmptySlot(g, c.column * columnWidth, tableauY + j * (cardHeight + 2 * rowGap) + rowGap);
                }
            }
        }
    }

    /** Paints the first pile, showing the card below while its top card is moving. */
    public final void paintMonteCarloDiscard(Graphics g) {
        Pile discard = piles[0];
        if (dealing) {
            drawCardBack(g, discard.column * columnWidth, tableauY);
            return;
        }
        if (discard.size > 0 && discard.top().moving) {
            // While the top card is moving, the card below is shown instead, or the one below that
            // if it is moving too.
            if (discard.size >= 2 && !discard.cards[0].moving) {
                if (discard.cards[discard.size - 2].moving) {
                    drawCard(g, discard.cards[discard.size - 3], true, false);
                } else {
                    drawCard(g, discard.cards[discard.size - 2], true, false);
                }
                return;
            }
            drawPileBase(g, discard.column * columnWidth, tableauY);
            return;
        }
        if (discard.size > 0) {
            discard.top().draw(g, true);
        } else {
            drawPileBase(g, discard.column * columnWidth, tableauY);
        }
    }

    public final void paintGridCursor(Graphics g) {
        Pile pile;
        pile = gridPiles[cursorColumn][cursorRow];
        // The same image is drawn at the cursor position (cursorX, cursorY) in both cases. Only the bounds change with
        // whether the cell's top card is selected.
        if (pile.size > 0 && pile.top().selected) {
            drawFrame(g, images[8], cursorFrame(true), cursorX, cursorY);
            return;
        }
        drawFrame(g, images[8], cursorFrame(false), cursorX, cursorY);
    }

    public static boolean isPair(Card card, Card other) {
        if (card.rank == other.rank) {
            return true;
        }
        return false;
    }

    public final void moveCursorMonteCarlo(int actionType) {
        switch (actionType) {
            case UP:
                moveCursorGridRow(0);
                break;
            case LEFT:
                moveCursorGridColumn(0);
                break;
            case RIGHT:
                moveCursorGridColumn(1);
                break;
            case DOWN:
                moveCursorGridRow(1);
                break;
        }

        setCursorTarget(targetX, targetY);
    }

    public final void moveCursorGridColumn(int direction) {
        int delta;

        if (direction == 0) {
            // 3 acts as -1 modulo 4, so moving left from column 0 wraps to 3. The row index
            // cursorRow is kept.
            delta = 3;
        } else {
            delta = 1;
        }

        cursorColumn = (cursorColumn + delta) % 4;
        targetX = gridPiles[cursorColumn][cursorRow].column * columnWidth + 6;
    }


	public final void moveCursorGridRow(int direction) {
		int step = (direction == 0 ? 3 : 1);
		// Adding 3 modulo 4 moves up one level and adding 1 moves down one, so depth stays in 0..3
		// and wraps at both ends.
		this.cursorRow = (this.cursorRow + step) % 4;
		this.targetY = this.tableauY + this.cursorRow * (this.cardHeight + 2 * this.rowGap) + this.cardOffset;
		// A pile holding fewer than two cards puts the cursor an extra rowGap lower.
		if ((this.gridPiles[this.cursorColumn][this.cursorRow]).size < 2) {
			this.targetY += this.rowGap;
		}
	}

	public final void discardGridCard(Card card, int row) {
		Pile[] column;
		int index;
		// A row of -1 takes the card from the cursor's pile. Any other row takes it from that
		// index in the selected card's column.
		if (row == -1) {
			column = this.gridPiles[this.cursorColumn];
			index = this.cursorRow;
		} else {
			column = this.gridPiles[this.selectedCard.column];
			index = row;
		}
		column[index].pop();
		this.piles[0].push(card);
		card.fixedX = card.x << 8;
		card.fixedY = card.y << 8;
		card.targetX = this.piles[0].column * this.columnWidth;
		card.targetY = this.tableauY;
		this.moveSteps = 6;
		// Positions are fixed point with 8 fraction bits. Minus binds tighter than the shift, so
		// this is (target - x) * 256 / steps, and the division truncates. Example: 50 px over 6
		// steps gives 12800 / 6 = 2133 per step.
		card.stepX = (card.targetX - card.x << 8) / this.moveSteps;
		card.stepY = (card.targetY - card.y << 8) / this.moveSteps;
		card.steps = this.moveSteps;
		card.column = this.piles[0].column;
		card.flipState = 1;
		card.inTableau = false;
		card.selected = false;
		card.moving = true;
		// queuedCards holds 52 entries, so queuedCount must stay below 52 or this store throws.
		this.queuedCards[this.queuedCount++] = card;
		this.moveCount++;
	}

	public final void setupTriPeaks() {
		this.tableauY = 25;
		this.stockY = 2 * (this.tableauY + this.cardHeight);
		this.movingCards = new Card[52];
		this.queuedCards = new Card[52];
		this.spreadLimit = (this.bottomBarY - this.tableauY) / this.cardOffset;
		this.peaksCleared = 0;
		this.stockCount = 23;
		this.drawCount = 1;
		this.deckSize = 52;
		this.tableauDealCount = 28;
		this.cardBuffer = new Card[this.deckSize];
		this.pileColumns = new int[2];
		this.pileColumns[0] = 2;
		this.pileColumns[1] = 7;
		this.piles = new Pile[2];
		this.piles[0] = new Pile(this.stockCount, this.pileColumns[0]);
		this.firstFoundation = 1;
		this.piles[1] = new Pile(52, this.pileColumns[1]);
		this.peakCards = new Card[4][10];
		this.createCards();
		// Order matters: dealTriPeaksTableau reads cardBuffer and dealTriPeaksStock sets it to null, so the tableau
		// has to be dealt first.
		this.dealTriPeaksTableau();
		this.dealTriPeaksStock();
		this.cursorColumn = 5;
		this.cursorRow = 0;
		this.cursorX = this.targetX = this.cursorColumn * this.columnWidth + 6;
		this.cursorY = this.targetY = this.tableauY + 3 * this.cardHeight / 2 + this.cardOffset;
		this.sendToPile(this.piles[0].top(), false);
	}

	/**
	 * Fills 28 of the 40 slots: 3 stay empty in column 9, 6 in columns 2, 5, 8 and 3 in columns 1,
	 * 4, 7. That count must equal tableauDealCount, because dealTriPeaksStock starts reading the pool at that
	 * index.
	 */
	public final void dealTriPeaksTableau() {
		int next = 0;

		for (int row = 0; row < this.peakCards.length; ++row) {
			for (int col = 0; col < this.peakCards[row].length; ++col) {
				// Positions that stay empty in the lower rows of the layout
				if ((row > 0 && col == 9)
						|| (row > 1 && (col == 2 || col == 5 || col == 8)) || (row > 2 && (col == 1 || col == 4 || col == 7))) {
					this.peakCards[row][col] = null;
				} else {
					(this.cardBuffer[next]).flipState = (row == 0 ? 1 : 2);
					(this.cardBuffer[next]).x = this.piles[0].column * this.columnWidth + (this.stockCount - 1) * 2;
					(this.cardBuffer[next]).y = this.stockY;
					(this.cardBuffer[next]).column = col;
					(this.cardBuffer[next]).inTableau = true;
					(this.cardBuffer[next]).landed = false;
					this.peakCards[row][col] = this.cardBuffer[next++];
				}
			}
		}
	}

	public final void dealTriPeaksStock() {
		// Pool entries 28 through 50 go to the stock, each 2 px to the right of the one before it.
		for (int index = this.tableauDealCount; index < this.tableauDealCount + this.stockCount; ++index) {
			(this.cardBuffer[index]).inTableau = false;
			(this.cardBuffer[index]).landed = false;
			(this.cardBuffer[index]).x = this.piles[0].column * this.columnWidth + (index - this.tableauDealCount) * 2;
			(this.cardBuffer[index]).y = this.stockY;
			(this.cardBuffer[index]).column = this.piles[0].column;
			this.piles[0].push(this.cardBuffer[index]);
		}
		this.cardBuffer = null;
	}

	public final void animateTriPeaksDeal() {
		for (int row = this.peakCards.length - 1; row >= 0; --row) {
			int col;
			for (col = this.peakCards[row].length - 1; col >= 0; --col) {
				Card card;
				if ((card = this.peakCards[row][col]) != null && !card.landed) {
					card.fixedX = card.x << 8;
					card.fixedY = card.y << 8;
					// Each deeper row is drawn half a cardWidth to the right and half a
					// cardHeight higher. Example: row 3 lands at tableauY, and row 0 lands 1.5
					// cardHeight lower.
					card.targetX = col * this.columnWidth + row * this.cardWidth / 2;
					card.targetY = this.tableauY + (3 - row) * this.cardHeight / 2;
					card.steps = 2;
					card.stepX = (card.targetX - card.x << 8) / card.steps;
					card.stepY = (card.targetY - card.y << 8) / card.steps;
					card.moving = true;
					this.queuedCards[this.queuedCount++] = card;
				}

				// Cleared when the scan reaches row 0, column 0, which is visited last whether or
				// not a card is there.
				if (row == 0 && col == 0) {
					this.dealAnimationPending = false;
				}
			}
		}
	}

	public final void paintTriPeaksCards(Graphics graphics) {
		// Rows are drawn from the bottom up, so row 0 is painted last and ends up on top.
		for (int row = this.peakCards.length - 1; row >= 0; --row) {
			for (int col = this.peakCards[row].length - 1; col >= 0; --col) {
				Card card;
				if ((card = this.peakCards[row][col]) != null) {
					// Face-down cards show the deck back. Flipping cards also do, except the one at
					// movingCards[0].
					if ((card.flipState != -1 && !card.isFaceUp())
							|| (card.flipping && this.movingCards[0] != card)) {
						this.drawCardBack(graphics, card.x, card.y);
					} else if (card.isFaceUp()) {
						card.draw(graphics, true);
					}
				}
			}
		}
	}

	public final void paintTriPeaksStock(Graphics graphics) {
		if (this.stockCount != 0) {
			for (int i = 0; i < stockCount; ++i) {
				this.paintStock(graphics, this.stockCount, this.piles[0].cards[i].x, this.stockY, false);
			}
		} else {
			this.drawEmptySlot(graphics, this.piles[0].column * this.columnWidth, this.stockY);
		}
	}

	/** Return true when the two cards' ranks are one apart, wrapping between King and Ace. */
	public static boolean isNextRank(Card first, Card second) {
		// Ranks are taken as 1..13. The first test is the rank after second and the second test is
		// the rank before it. Example: second = 13 gives 1 and 12; second = 1 gives 2 and 13.
		return first.rank == second.rank % 13 + 1 || first.rank == (second.rank + 11) % 13 + 1;
	}

	public final void moveCursorTriPeaks(int action) {

		if (action == LEFT) {
			if (this.inTableau) {
				int column = this.cursorColumn;
				boolean found = false;


				// Scans rows 0..span-1 of each column further left, growing span up to 4. The loop
				// ends only when it finds a face-up card, so one must exist somewhere in reach.
				for (int span = this.cursorRow + 1; !found; span = (span < 4 ? span + 1 : span)) {
					column = (column + tableauSize - 1) % tableauSize;
					int row = 0;

					for (int i = 0; i < span; ++i) {
						if (this.peakCards[row][column] != null
								&& this.peakCards[row][column].isFaceUp()) {
							this.cursorColumn = column;
							this.cursorRow = row;
							found = true;
							break;
						}

						++row;
					}
				}

				this.targetX = this.peakCards[this.cursorRow][this.cursorColumn].x + 6;
				this.targetY = this.peakCards[this.cursorRow][this.cursorColumn].y + this.cardOffset;
			}
		} else if (action == RIGHT) {
			if (this.inTableau) {
				int column = this.cursorColumn;
				boolean found = false;


				// The rightward search walks a diagonal. It starts at the next column in row 0,
				// then moves one row down and one column back at each step.
				for (int span = 1; !found; span = (span < 4 ? span + 1 : span)) {
					column = (column + 1) % tableauSize;
					int col = column;
					int row = 0;

					for (int i = 0; i < span; ++i) {
						if (this.peakCards[row][col] != null
								&& this.peakCards[row][col].isFaceUp()) {
							this.cursorColumn = col;
							this.cursorRow = row;
							found = true;
							break;
						}

						col = (col + tableauSize - 1) % tableauSize;
						++row;
					}
				}

				this.targetX = this.peakCards[this.cursorRow][this.cursorColumn].x + 6;
				this.targetY = this.peakCards[this.cursorRow][this.cursorColumn].y + this.cardOffset;
			}
		} else if (action == UP || action == DOWN) {
			if (this.inTableau && this.piles[0].size != 0) {
				// returnColumn holds the tableau column to return to when the cursor leaves the
				// stock.
				this.returnColumn = this.cursorColumn;
				this.cursorColumn = this.piles[0].column;
				this.targetX = this.piles[0].top().x + 6;
				this.targetY = this.stockY + this.cardOffset;
				this.inTableau = false;
			} else if (!this.inTableau && this.peaksCleared < 3) {
				this.cursorColumn = this.returnColumn;
				this.targetX = this.peakCards[this.cursorRow][this.cursorColumn].x + 6;
				this.targetY = this.peakCards[this.cursorRow][this.cursorColumn].y + this.cardOffset;
				this.inTableau = true;
			}
		}

		// setCursorTarget runs for every action, including keys that did not move the cursor.
		this.setCursorTarget(this.targetX, this.targetY);
	}

	public final void playPeakCard(Card card) {
		this.piles[this.firstFoundation].push(card);
		// A stock card leaves piles[0] and lowers stockCount. A tableau card is cleared at the
		// cursor's slot, so the cursor must be on that card.
		if (!card.inTableau) {
			this.piles[0].remove(card);
			--this.stockCount;
		} else {
			this.peakCards[this.cursorRow][this.cursorColumn] = null;
		}

		card.fixedX = card.x << 8;
		card.fixedY = card.y << 8;
		card.targetX = this.piles[this.firstFoundation].column * this.columnWidth;
		card.targetY = this.stockY;
		this.travelDistance = Math.abs(card.targetX - card.x) + Math.abs(card.targetY - card.y);
		// Longer trips get more steps. Example: with maxMoveDistance 200, a distance of 160 takes
		// 12 steps, 120 takes 10, 90 takes 8 and 40 takes 6.
		this.moveSteps = (this.travelDistance > 3 * this.maxMoveDistance / 4 ? 12
				: (this.travelDistance > this.maxMoveDistance / 2 ? 10
					: (this.travelDistance > this.maxMoveDistance / 4 ? 8
						: 6)));
		card.stepX = (card.targetX - card.x << 8) / this.moveSteps;
		card.stepY = (card.targetY - card.y << 8) / this.moveSteps;
		card.steps = this.moveSteps;
		card.column = this.piles[this.firstFoundation].column;
		card.selected = false;
		card.inTableau = false;
		card.moving = true;
		this.movingCards[this.movingCount++] = card;
		this.moveCount++;
		this.selectedCard = null;
	}

	public final void playSound(int mode) {
		if (EXLSolitaire8x1.instance.pref.soundOn) {
			try {
				// Any earlier player is stopped first, so only one player runs at a time.
				this.stopSound();
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.inStream = this.getClass().getResourceAsStream("/midi/solitaire.mid");

			try {
				this.player = Manager.createPlayer(this.inStream, "audio/midi");
				this.player.addPlayerListener(new PlayerListener() {
					public final void playerUpdate(Player player, String event, Object data) {
						if (EXLSolitaire8x1.instance.pref.soundOn) {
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
				this.player.realize();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// A loop count of -1 repeats the MIDI without end.
				this.player.setLoopCount(-1);
				this.player.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public final void stopSound() {
		try {
			if (this.player != null) {
				this.player.stop();

				try {
					this.player.deallocate();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The reference is cleared even when deallocate fails, so later calls do nothing.
				this.player = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void pauseGame() {
		if (this.boardReady) {
			this.timerPaused = true;
			this.gameFinished = true;
			this.selection = 0;
			this.setScreen(18);
		}
	}

	public final void playMusicForScreen() {
		// Screens 0 through 4 and 12 play no music.
		if (this.screen != 12 && this.screen != 0 && this.screen != 1 && this.screen != 2 && this.screen != 3 && this.screen != 4) {
			this.playSound(0);
		}

	}

	/**
	 * rect holds the sprite's x, y, width and height on the sheet. Shifting the image by -x, -y
	 * puts that region at (x, y). The clip is left set, so plain drawing afterwards must reset it.
	 */
	public static final void drawFrame(Graphics graphics, Image image, int[] rect, int x, int y) {
		graphics.setClip(x, y, rect[2], rect[3]);
		graphics.drawImage(image, x - rect[0], y - rect[1], Graphics.LEFT | Graphics.TOP);
	}

	private static int boolToInt(boolean value) {
		return value ? 1 : 0;
	}

	private int maxFontWidth(int[] textIds) {
		int width = 0;

		for (int i = 0; i < textIds.length; ++i) {
			width = Math.max(width, ImageFont.stringWidth(this.midlet.font.strings[textIds[i]]));
		}

		return width;
	}

	public final int menuWidth(int[] textIds) {
		int textWidth = this.maxFontWidth(textIds);
		// The width is the screen minus margins or the widest text plus padding, whichever is
		// larger. It is then rounded up to whole tiles, and both corner widths are added. Example:
		// 100 with 16 px tiles gives 7 tiles, which is 112.
		int width = Math.max(this.getWidth() - 2 * this.menuMargin, textWidth + 2 * this.menuTextPadding);
		int tiles = 0;
		// A zero tile width leaves tiles at 0 and avoids dividing by zero.
		if (this.frames[2][2] != 0) {
			tiles = width / this.frames[2][2] + boolToInt(width % this.frames[2][2] != 0);
		}

		return tiles * this.frames[2][2] + this.frames[4][2] + this.frames[5][2];
	}

	public final void drawMenuFrame(Graphics graphics, Image image, int x, int y, int width, int selected, int rows) {
		int height = this.frames[2][3] + this.frames[3][3] + rows * this.frames[14][3];
		// This reverses menuWidth, so the width passed in should come from it.
		int tiles = (width - this.frames[4][2] - this.frames[5][2]) / this.frames[2][2];
		drawFrame(graphics, image, this.frames[4], x, y);
		drawFrame(graphics, image, this.frames[5], x + width - this.frames[5][2], y);
		drawFrame(graphics, image, this.frames[6], x, y + height - this.frames[6][3]);
		drawFrame(graphics, image, this.frames[7], x + width - this.frames[7][2], y + height - this.frames[7][3]);

		int i;
		for (i = 0; i < tiles; ++i) {
			drawFrame(graphics, image, this.frames[2], x + this.frames[4][2] + i * this.frames[2][2], y);
			drawFrame(graphics, image, this.frames[3], x + this.frames[6][2] + i * this.frames[3][2], y + height - this.frames[3][3]);
		}

		for (i = 0; i < rows; ++i) {
			drawFrame(graphics, image, this.frames[0], x, y + this.frames[4][3] + i * this.frames[0][3]);
			drawFrame(graphics, image, this.frames[1], x + width - this.frames[1][2], y + this.frames[5][3] + i * this.frames[1][3]);
		}

		for (i = 0; i < rows; ++i) {
			for (int j = 0; j < tiles; ++j) {
				// The selected row uses sprite 17 in place of the normal fill sprite 14.
				if (i == selected) {
					drawFrame(graphics, image, this.frames[17], x + this.frames[0][2] + j * this.frames[14][2], y + this.frames[2][3] + i * this.frames[14][3]);
				} else {
					drawFrame(graphics, image, this.frames[14], x + this.frames[0][2] + j * this.frames[14][2], y + this.frames[2][3] + i * this.frames[14][3]);
				}
			}
		}

	}

	public final void drawMenu(Graphics graphics, Image image, int[] textIds, int top, int selected) {
		int width = this.menuWidth(textIds);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		// These screens have no header band. Elsewhere the band is tiled inward from both edges
		// until it would pass titleImageWidth.
		if (this.screen != 18 && this.screen != 13 && this.screen != 14 && this.screen != 20 && this.screen != 21) {
			for (int i = 0; this.titleImageWidth + 2 * i * this.borderTileWidth < this.screenWidth; ++i) {
				graphics.drawImage(this.images[12], i * this.borderTileWidth, this.spacing, 0);
				graphics.drawImage(this.images[12], this.screenWidth - (i + 1) * this.borderTileWidth, this.spacing, 0);
			}

			graphics.drawImage(this.images[3], this.screenWidth / 2, this.spacing, Graphics.TOP | Graphics.HCENTER);
		}

		int menuY;
		// Screens 13 and 14 show one extra row: the move count, the status, a blank line and then
		// two labels. textIds must therefore have at least 4 entries.
		if (this.screen != 13 && this.screen != 14) {
			// Centres the panel vertically in the space below top.
			menuY = top + (this.screenHeight - (top + this.menuPadding + this.itemHeight * textIds.length + this.frames[4][3] + this.frames[5][3])) / 2;
			this.drawMenuFrame(graphics, image, (this.screenWidth - width) / 2, menuY, width, selected, textIds.length);

			for (int line = 0; line < textIds.length; ++line) {
				this.midlet.font.drawText(graphics, this.screenWidth / 2, menuY + this.frames[2][3] + line * this.frames[14][3] + (this.frames[14][3] - ImageFont.lineHeight) / 2, width - this.frames[0][2] - this.frames[1][2], 1, textIds.length, this.midlet.font.strings[textIds[line]], true);
			}
		} else {
			menuY = top + (this.screenHeight - (top + this.menuPadding + this.itemHeight * (textIds.length + 1) + this.frames[4][3] + this.frames[5][3])) / 2;
			this.drawMenuFrame(graphics, image, (this.screenWidth - width) / 2, menuY, width, selected, textIds.length + 1);
			this.midlet.font.drawText(graphics, this.screenWidth / 2, menuY + this.frames[2][3] + (this.frames[14][3] - ImageFont.lineHeight) / 2, width - this.frames[0][2] - this.frames[1][2], 1, textIds.length, this.midlet.font.strings[textIds[0]] + " : " + this.moveCount, true);
			this.midlet.font.drawText(graphics, this.screenWidth / 2, menuY + this.frames[2][3] + this.frames[14][3] + (this.frames[14][3] - ImageFont.lineHeight) / 2, width - this.frames[0][2] - this.frames[1][2], 1, textIds.length, this.midlet.font.strings[textIds[1]] + " : " + this.resultTime, true);
			this.midlet.font.drawText(graphics, this.screenWidth / 2, menuY + this.frames[2][3] + 2 * this.frames[14][3] + (this.frames[14][3] - ImageFont.lineHeight) / 2, width - this.frames[0][2] - this.frames[1][2], 1, textIds.length, "", true);
			this.midlet.font.drawText(graphics, this.screenWidth / 2, menuY + this.frames[2][3] + 3 * this.frames[14][3] + (this.frames[14][3] - ImageFont.lineHeight) / 2, width - this.frames[0][2] - this.frames[1][2], 1, textIds.length, this.midlet.font.strings[textIds[2]], true);
			this.midlet.font.drawText(graphics, this.screenWidth / 2, menuY + this.frames[2][3] + 4 * this.frames[14][3] + (this.frames[14][3] - ImageFont.lineHeight) / 2, width - this.frames[0][2] - this.frames[1][2], 1, textIds.length, this.midlet.font.strings[textIds[3]], true);
		}

	}

	public final void drawTable(Graphics graphics, int top, int[][] rects, int[] headerIds, int rows, Object[][] cells) {
		int[] colWidths = new int[headerIds.length];
		// Only three column positions are kept, so headerIds may hold at most three entries.
		int[] colX = { 0, 0, 0 };
		int total = 0;

		for (int i = 0; i < headerIds.length; ++i) {
			colWidths[i] = ImageFont.stringWidth(this.midlet.font.strings[headerIds[i]]) + 15;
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
				drawFrame(graphics, this.images[2], rects[14], left + tile * rects[14][2], top + row * rects[14][3]);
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
			int textY = top + row * rects[14][3] + (rects[14][3] - ImageFont.lineHeight) / 2;
			if (row == 0) {
				for (int col = 0; col < colWidths.length; ++col) {
					this.midlet.font.drawCentered(graphics, colX[col] + colWidths[col] / 2, top + (rects[14][3] - ImageFont.lineHeight) / 2, this.midlet.font.strings[headerIds[col]]);
				}
			} else {
				for (int col = 0; col < cells.length; ++col) {
					this.midlet.font.drawCentered(graphics, colX[col] + colWidths[col] / 2, textY, "" + cells[col][row - 1]);
				}
			}
		}

	}

	public void drawBox(Graphics graphics, int x, int y, int width, int height, int fill, int border) {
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



	/**
	 * Affiche une carte avec sa valeur et sa couleur
	 */
	public final void drawCard(Graphics g, Card card, boolean full, boolean schematic)
	{
		// Resets any clip left by earlier drawing so the whole card can be drawn.
		g.setClip(0, 0, screenWidth, screenHeight);
		// The selection highlight takes priority over the schematic background.
		if(card.selected)
			drawFrame(g, cardsImage, selectedFrame, card.x, card.y);
		else
		if(!schematic)
			drawBlankCard(g, card.x, card.y);
		else
			drawEmptySlot(g, card.x, card.y);
		drawFrame(g, ranksImage, rankBounds(card.rank, card.suit, schematic), card.x + 2, card.y + 2);
		if(full)
		{
			drawFrame(g, images[7], suitIconBounds(card.suit, schematic), card.x + cardInsetX, card.y + 1);
			drawFrame(g, faceImage, largeRankBounds(card.rank, card.suit, schematic), card.x + faceOffsetX, card.y + 10);
		} else
		{
			drawFrame(g, images[7], suitIconBounds(card.suit, schematic), card.x + 1, card.y + cardInsetY);
		}
	}

	/**
	 * affiche l'image de carte par défaut
	 */
	public final void drawBlankCard(Graphics g, int x, int y)
	{
		drawFrame(g, cardsImage, blankFrames[0], x, y);
	}

	/**
	 * Dessine l'emplacement d'une fondation, vide ou avec sa carte
	 */
	public final void drawPileCard(Graphics g, int x, int y, int suit, boolean filled)
	{
		if(!filled)
		{
			drawEmptySlot(g, x, y);
			drawFrame(g, images[7], suitIconBounds(suit, true), x + (cardWidth - suitIconWidth) / 2, y + (cardHeight - suitIconHeight) / 2);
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
	public final void drawPileBase(Graphics g, int x, int y)
	{
		drawEmptySlot(g, x, y);
		for(int i = 0; i < 4; i++)
		{
			// The four suit icons sit in a 2x2 grid, and the right column is moved 1 px left. For
			// example, with cardWidth 20 and suitIconWidth 6, the icons land at x + 2 and x + 11.
			int iconX = x + (i % 2) * (cardWidth / 2) + cardWidth / 4 - suitIconWidth / 2 + (i % 2) * -1;
			int iconY = y + cardHeight / 4 - suitIconHeight / 2;
			// Suits 2 and 3 go in the lower row.
			if(i > 1)
				iconY += cardHeight / 2;
			drawFrame(g, images[7], suitIconBounds(i, true), iconX, iconY);
		}

	}

	/**
	 * Flèche de défilement: vers le haut si direction vaut 1, sinon vers le bas
	 */
	public final void drawScrollArrow(Graphics g, int x, int y, int direction)
	{
		if(direction == 1)
			drawFrame(g, images[2], frames[11], x + (cardWidth - frames[11][2]) / 2, y - 3 * frames[11][3] / 2);
		else
			drawFrame(g, images[2], frames[10], x + (cardWidth - frames[10][2]) / 2, bottomBarY + cardHeight + frames[10][3] / 3);
	}

	/**
	 * Affiche un emplacement vide
	 */
	public final void drawEmptySlot(Graphics g, int x, int y)
	{
		drawFrame(g, cardsImage, emptySlotFrame, x, y);
	}

	/**
	 * Affiche le dos de carte
	 */
	public final void drawCardBack(Graphics g, int x, int y)
	{
		drawFrame(g, cardsImage, backFrames[0], x, y);
	}

	/**
	 * Initialise le défilement de la boite de texte
	 */
	public final void prepareText(int height, int textIndex)
	{
		// The wrap width leaves room for the scroll arrows on the right.
		scrollTotal = ImageFont.countLines(screenWidth - 2 * sideMargin - frames[10][2], midlet.font.strings[textIndex]);
		textAreaY = height;
		// One pixel is kept back before dividing. For example, a height of 61 with a font height
		// of 10 shows 6 lines.
		scrollVisible = (textAreaY - 1) / ImageFont.lineHeight;
		// Line positions are 1-based.
		scrollFirst = 1;
		scrollLast = scrollVisible;
	}

	/**
	 * Dessine le texte et, s'il dépasse la boite, la barre de défilement à droite
	 */
	public final void drawScrollText(Graphics g, int height, int textIndex, int firstLine, int lastLine, int visibleCount, int lineCount, boolean withTitle)
	{
		int textY = 2 * spacing + images[3].getHeight() + 2 * frames[2][3] + frames[3][3] + frames[14][3];
		if(withTitle)
			textY += frames[14][3];
		midlet.font.drawText(g, sideMargin, textY, screenWidth - 2 * sideMargin - frames[10][2], firstLine, lastLine, midlet.font.strings[textIndex], false);
		if(lineCount > visibleCount)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(lineColor);
			g.drawLine(screenWidth - frames[11][2] / 2 - 2, textY + boxPadding, screenWidth - frames[11][2] / 2 - 2, textY - boxPadding + height + 2);
			// The thumb is drawn only when lineCount exceeds visibleCount, so the divisor is
			// always 2 or more.
			g.fillRect(screenWidth - frames[11][2] / 2 - 3, textY + boxPadding + frames[11][3] + (firstLine - 1) * (height - 2 * frames[10][3] / 2) / (lineCount - visibleCount + 1), 3, (height - 3 * frames[10][3]) / (lineCount - visibleCount + 1));
			drawFrame(g, images[2], frames[11], screenWidth - frames[11][2] - 1, textY + boxPadding);
			drawFrame(g, images[2], frames[10], screenWidth - frames[10][2] - 1, textY + height + 1);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Rectangle d'un bouton, décalé quand il est enfoncé
	 */
	public final int[] cursorFrame(boolean pressed)
	{
		// Each bounds method returns a new array, so a rectangle passed to a draw call is not
		// overwritten by the next bounds call.
		tempRects = new int[4];
		if(pressed)
			tempRects[0] = cursorWidth;
		else
			tempRects[0] = 0;
		tempRects[1] = 0;
		tempRects[2] = cursorWidth;
		tempRects[3] = cursorHeight;
		return tempRects;
	}

	/**
	 * Affiche la barre de statuts: le chrono et les points
	 */
	public final void paintStatusBar(Graphics g)
	{
		tempRects = new int[4];
		tempRects[0] = 0;
		tempRects[1] = 0;
		tempRects[2] = statusBoxWidth;
		tempRects[3] = statusBoxHeight;
		// The two boxes sit softKeyIconHeight above the bottom edge, time on the left and score on
		// the right.
		int boxY = screenHeight - tempRects[3] - softKeyIconHeight;
		drawFrame(g, images[11], tempRects, 0, boxY);
		drawFrame(g, images[11], tempRects, screenWidth - tempRects[2], boxY);
		// When the game is not timed, a placeholder is shown instead of the clock.
		if(timerMode == 1)
			midlet.font.drawCentered(g, tempRects[2] / 2, boxY + (tempRects[3] - ImageFont.lineHeight) / 2, elapsedTime);
		else
			midlet.font.drawCentered(g, tempRects[2] / 2, boxY + (tempRects[3] - ImageFont.lineHeight) / 2, "--:--");
		midlet.font.drawCentered(g, screenWidth - tempRects[2] / 2, boxY + (tempRects[3] - ImageFont.lineHeight) / 2, "" + moveCount + " PTS");
		tempRects = null;
	}

	/**
	 * Rectangle de la valeur d'une carte dans le spritesheet
	 */
	public final int[] rankBounds(int rank, int suit, boolean schematic)
	{
		tempRects = new int[4];
		// Ace (rank 1) maps to the last column and rank 2 to the first: for rank 1, (-1) % 13 is
		// -1, which is not above zero, so 13 is added and the result is 12. For rank 2 the product
		// is 0, which gives (0 + 13) % 13 = 0.
		tempRects[0] = ((rank - 2) % 13 * digitWidth > 0 ? rank - 2 : rank - 2 + 13) % 13 * digitWidth;
		if(!schematic)
			tempRects[1] = suit % 3 != 0 ? digitHeight : 0;
		else
			tempRects[1] = 2 * digitHeight;
		tempRects[2] = digitWidth;
		tempRects[3] = digitHeight;
		return tempRects;
	}

	/**
	 * Rectangle d'un sprite selon son index
	 */
	public final int[] previewFrame(int column)
	{
		tempRects = new int[4];
		// Columns go in pairs on one row, and odd columns take the right half. Columns 0-1 use the
		// bottom row and 6-7 the top; above 7 the row stays 0.
		tempRects[0] = column % 2 != 0 ? previewWidth : 0;
		if(column <= 1)
			tempRects[1] = 3 * previewHeight;
		else
		if(column <= 3)
			tempRects[1] = 2 * previewHeight;
		else
		if(column <= 5)
			tempRects[1] = 1 * previewHeight;
		else
		if(column <= 7)
			tempRects[1] = 0;
		tempRects[2] = previewWidth;
		tempRects[3] = previewHeight;
		return tempRects;
	}

	/**
	 * Rectangle de l'icône d'une couleur
	 */
	public final int[] suitIconBounds(int suit, boolean emptySlot)
	{
		tempRects = new int[4];
		// Suits 2 and 3 take swapped columns in the sheet.
		if(suit == 0 || suit == 1)
			tempRects[0] = suit * suitIconWidth;
		else
		if(suit == 2)
			tempRects[0] = 3 * suitIconWidth;
		else
		if(suit == 3)
			tempRects[0] = 2 * suitIconWidth;
		// The second row holds the icon shown on empty slots and schematic cards.
		if(emptySlot)
			tempRects[1] = suitIconHeight;
		else
			tempRects[1] = 0;
		tempRects[2] = suitIconWidth;
		tempRects[3] = suitIconHeight;
		return tempRects;
	}

	/**
	 * Rectangle de la grande valeur d'une carte
	 */
	public final int[] largeRankBounds(int rank, int suit, boolean schematic)
	{
		tempRects = new int[4];
		// Rank 1 is in the first column here, unlike the small ranks.
		tempRects[0] = (rank - 1) * cardFaceWidth;
		if(!schematic)
			tempRects[1] = suit % 3 != 0 ? cardFaceHeight : 0;
		else
			tempRects[1] = 2 * cardFaceHeight;
		tempRects[2] = cardFaceWidth;
		tempRects[3] = cardFaceHeight;
		return tempRects;
	}

	/**
	 * Calcule les rectangles des cartes dans le spritesheet
	 */
	public final void buildCardFrames()
	{
		backFrames = new int[2][4];
		// Each pair of variants has its own card-back column. Any other variant leaves x at 0.
		switch(gameType)
		{
			case 0:
			case 1:
			    backFrames[0][0] = backFrames[1][0] = 2 * cardWidth;
			    break;

			case 2:
			case 3:
			    backFrames[0][0] = backFrames[1][0] = 3 * cardWidth;
			    break;

			case 4:
			case 5:
			    backFrames[0][0] = backFrames[1][0] = 4 * cardWidth;
			    break;

			case 6:
			case 7:
			    backFrames[0][0] = backFrames[1][0] = 5 * cardWidth;
			    break;

			default:
			    break;
		}
		backFrames[0][1] = 0;
		backFrames[1][1] = cardHeight;
		backFrames[0][2] = backFrames[1][2] = cardWidth;
		backFrames[0][3] = backFrames[1][3] = cardHeight;
		blankFrames = new int[2][4];
		blankFrames[0][0] = backFrames[1][0] = 0;
		blankFrames[0][1] = 0;
		blankFrames[1][1] = cardHeight;
		blankFrames[0][2] = blankFrames[1][2] = cardWidth;
		blankFrames[0][3] = blankFrames[1][3] = cardHeight;
		selectedFrame = new int[4];
		selectedFrame[0] = cardWidth;
		selectedFrame[1] = 0;
		selectedFrame[2] = cardWidth;
		selectedFrame[3] = cardHeight;
		emptySlotFrame = new int[4];
		emptySlotFrame[0] = emptySlotFrame[2] = cardWidth;
		emptySlotFrame[1] = emptySlotFrame[3] = cardHeight;
	}

	/**
	 * Convertit une durée en millisecondes en chaine mm:ss
	 */
	public void formatTime(long millis)
	{
		// For example, 754000 ms gives 1, 2, 3 and 4, that is "12:34". From 100 minutes on, the
		// tens digit becomes "10" and the string grows longer.
		minuteTens = millis / 60000L / 10L; // minute (dizaine)
		minuteUnits = millis / 60000L % 10L; // minute (unité)
		secondTens = millis % 60000L / 10000L; // seconde (dizaine)
		secondUnits = millis % 10000L / 1000L; // seconde (unité)
		elapsedTime = (new StringBuffer()).append(Long.toString(minuteTens)).append(Long.toString(minuteUnits)).append(":").append(Long.toString(secondTens)).append(Long.toString(secondUnits)).toString();
	}

	/**
	 * Insère le score dans le classement de la variante
	 */
	public final void saveScore()
	{
		int i = 0;
		if(timerMode == 0)
		{
			// The walk stops at the first entry with a higher score, or at a zero entry, so the
			// lower score ranks first.
			for(; i < 5 && moveCount >= midlet.pref.bestScores[gameType][i] && midlet.pref.bestScores[gameType][i] != 0; i++) {}
		} else
		{
			// Timed mode ranks equal scores by time. The lexical compare of "mm:ss" strings
			// follows time order while minutes stay two digits. Entries reading "00:00" count as
			// empty, so a new score is placed before them.
			for(; i < 5 && moveCount >= midlet.pref.bestScores[gameType][i] && (moveCount != midlet.pref.bestScores[gameType][i] || resultTime.compareTo(midlet.pref.bestTimes[gameType][i]) >= 0 && midlet.pref.bestTimes[gameType][i].compareTo("00:00") != 0); i++) {}
		}
		if(i < 5)
		{
			// Moves the entries below slot i down by one. The fifth entry is dropped, and when i
			// is 5 nothing is stored.
			for(int j = 4; j > i; j--)
			{
				midlet.pref.bestScores[gameType][j] = midlet.pref.bestScores[gameType][j - 1];
				midlet.pref.bestTimes[gameType][j] = midlet.pref.bestTimes[gameType][j - 1];
			}

			midlet.pref.bestScores[gameType][i] = moveCount;
			midlet.pref.bestTimes[gameType][i] = resultTime;
		}
	}


	/**
	 * Nettoie les scores
	 */
	public final void resetScores()
	{
		// Clears 8 variants with 5 slots each. 999 with "00:00" marks a free slot for saveScore.
		for(int i = 0; i < 8; i++)
		{
			for(int j = 0; j < 5; j++)
			{
				midlet.pref.bestScores[i][j] = 999;
				midlet.pref.bestTimes[i][j] = "00:00";
			}
		}
	}

	/**
	 * Réinitialise un enregistrement
	 */
	public final void deleteRecord(int recordId)
	{
		try
		{
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			dataOut.writeBoolean(false);
			// Writes only the single false byte. The id must already exist in the store; if it
			// does not, the exception is only printed.
			recordStore.setRecord(recordId, byteOut.toByteArray(), 0, 1);
			byteOut.close();
			dataOut.close();
			recordStore.closeRecordStore();
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("INIT RECORD => ").append(recordId).toString());
			e.printStackTrace();
		}
	}

	/**
	 * Réinitialise l'état de la partie
	 */
	public final void resetGame()
	{
		boardReady = false;
		restored = false;
		moveCount = 0;
		movingCount = 0;
		queuedCount = 0;
		dealAnimationPending = true;
		dealing = true;
		gameFinished = false;
		elapsedMillis = 0L;
		// All three time anchors start together, so the elapsed time starts from zero.
		if(timerMode == 1)
		{
			startTime = System.currentTimeMillis();
			previousTick = startTime;
			lastTick = startTime;
			elapsedTime = "00:00";
		}
		// Layout arrays and images are dropped here so they can be rebuilt for the current
		// variant.
		backFrames = null;
		blankFrames = null;
		selectedFrame = null;
		emptySlotFrame = null;
		tempRects = null;
		backgroundFrame = null;
		peakCards = null;
		cardBuffer = null;
		tableauCards = null;
		piles = null;
		tableau = null;
		gridPiles = null;
		drawnCards = null;
		pileColumns = null;
		selectedCard = null;
		movingCards = null;
		queuedCards = null;
		cardsImage = null;
		ranksImage = null;
		faceImage = null;
		// Variant 8 keeps the spacing values it already has. Variants 1 and 2 use the smaller
		// offsets.
		if(gameType != 8)
		{
			if(gameType != 1 && gameType != 2)
			{
				cardInsetX = 10;
				cardInsetY = 12;
				cardOffset = 9;
				faceOffsetX = 3;
				if(gameType == 3)
					tableauSize = 8;
				else
					tableauSize = 9;
			} else
			{
				cardInsetX = 8;
				cardInsetY = 9;
				cardOffset = 8;
				faceOffsetX = 2;
				tableauSize = 10;
			}
		}
	}

	/**
	 * Prépare le déplacement animé d'une carte vers (x, y);
	 * le nombre d'étapes dépend de la distance à parcourir
	 */
	public final void setCursorTarget(int x, int y)
	{
		// Positions are kept in 8-bit fixed point so that sub-pixel steps add up correctly.
		cursorFixedX = cursorX << 8;
		cursorFixedY = cursorY << 8;
		cursorTargetX = x;
		cursorTargetY = y;
		travelDistance = Math.abs(cursorTargetX - cursorX) + Math.abs(cursorTargetY - cursorY);
		if(travelDistance > 3 * maxMoveDistance / 4) // au dessus de 3/4 du mouvement
			cursorStepsLeft = 12;
		else
		if(travelDistance > maxMoveDistance / 2)
			cursorStepsLeft = 10;
		else
		if(travelDistance > maxMoveDistance / 4)
			cursorStepsLeft = 8;
		else
			cursorStepsLeft = 6;
		// The subtraction binds before the shift, so the difference is shifted. For example, cursorX
		// 10 to cursorTargetX 110 with maxMoveDistance 160 gives a distance of 100, which is over 80, so 10
		// steps of 2560 (10 px).
		cursorStepX = (cursorTargetX - cursorX << 8) / cursorStepsLeft; // X
		cursorStepY = (cursorTargetY - cursorY << 8) / cursorStepsLeft; // Y
		cursorMoving = true;
	}

	/**
	 * Calcul et effectue physiquement le déplacement
	 */
	public final boolean moveCursor()
	{
		cursorFixedX += cursorStepX;
		cursorFixedY += cursorStepY;
		cursorX = cursorFixedX >> 8;
		cursorY = cursorFixedY >> 8;
		// The last step snaps to the target, so integer-division remainders never leave the card
		// short. Call this only after setCursorTarget; with cursorStepsLeft already at 0 it goes negative and
		// never returns true.
		if(--cursorStepsLeft == 0)
		{
			cursorX = cursorTargetX;
			cursorY = cursorTargetY;
			return true;
		}
		return false;
	}

	public void paint(Graphics g)
	{
	}

}
