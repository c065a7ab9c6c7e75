package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import temp.EXLSolitaire8x1;
import temp.ImageFont;

/**
 * Abstract full-screen canvas that drives its own frame loop through run(). It holds screen state,
 * soft-key items, loaded images and card piles.
 */
public abstract class SolitaireCanvas extends FullCanvas implements Runnable {
    public EXLSolitaire8x1 game;

    public static String recordStoreName = "RS_SOL_8x1";
    public RecordStore recordStore;

    public ByteArrayOutputStream byteBuffer;
    public ByteArrayInputStream byteIn;
    public DataInputStream dataIn;
    public InputStream inStream;
    public DataOutputStream dataOut;

    public int screenId = 0;
    public int cellCount = 8;
    public int moveCount = 0;
    public int stackStep = 2;
    public Vector menuItems;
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

    /**
     * 16777215 is 0xFFFFFF, white in RGB. 9839616 below is 0x962400.
     */
    public int backgroundColor = 16777215;
    public int colorSecondary = 0;
    public int backColor = 16777215;
    public int colorShadow = 16777215;
    public int borderColor = 0;
    public int feltColor = 9839616;
    public int lineColor = 0;

    public int cardSpacing = ImageFont.height + 2;
    public int cardFont = ImageFont.charWidth;
    public int rowSpacing = 10;

    public int cardWidth2 = 12;

    public int cardInsetX = 8;
    public int cardInsetY = 9;
    public int cardOffset = 8;
    public int columnCount = 10;

    /**
     * setState adds element 3 of rows 2, 3 and 14 into a height.
     */
    public int[][] spriteRects = {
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

    public int frameDelay = 3;
    public int margin = 5;
    public boolean introDone;
    public boolean stateFlag = false;
    public int dragX = 0;
    public int dragY = 0;
    public int dragVelX = 0;
    public int dragVelY = 0;
    public int dragDelta = 0;
    public int dealCount = 0;
    public int titleTextId = 47;

    public int[] deckValues = {5, 6, 7, 8, 9};
    public int[] deckOffsets = {3, 4};
    public int optionCount = 2;
    public int optionSelection = 0;
    public int[] deckXPositions = {13, 14, 15, 16, 17, 18};
    public int deckTitleId = 19;
    public int[] handValues = {48, 70};
    public int handTitleId = 69;
    public int handTextId = 22;
    public int handSelection = 0;
    public int[] handOffsets = {20, 21, 22};
    public int[] handYPositions = {48, 49, 43, 50};
    public int statsTitleId = 15;
    public int[] handXPositions = {26, 27, 28, 29, 30, 31, 32, 33};
    public int pageSelection = 0;
    public int pageTitleId = 34;
    public int[] helpTextIds;
    public int helpTitleId;
    public int[] infoTextIds;
    public int infoTitleId;
    public int[] creditTextIds;
    public int creditsTitleId;
    public int creditsSelection;
    public int creditsTextId;
    public int[] confirmTextIds;
    public int confirmTitleId;
    public int confirmTextId;
    public int confirmSelection;
    public int confirmCount;
    public int footerTextId;
    public int footerAltTextId;

    private String[][] imageNames;
    public Image[] images;
    public int loadProgress;
    public int loadSteps;

    public int digitWidth;
    public int digitHeight;
    public int buttonW;
    public int buttonH;
    public int cardFaceWidth;
    public int cardFaceHeight;
    public int cardWidthY2;
    public int cardHeightY2;
    public int boardTop;
    public int boardWidth2;
    public int cadreW2;
    public int cadreH2;
    public int cardCounterH;
    public int wallThickness;
    public int bandW;
    public int bandH;
    public int cardGapY;
    public int cadreW;
    public int cadreH;
    public int countWidth;
    public int countHeight;

    public Image background;
    public Image selectedImage;
    public Image boardImage;
    public int[][] deckBounds;
    public int[][] blankBounds;
    public int[] emptyBounds;
    public int[] pileBounds;
    private int[] tempRects;
    public int[] pileCounts;

    // Timekeeping
    public long startTime;
    public long lastTick;
    public long elapsedMs;
    public long nowTime;
    public long frameStart;
    public boolean clockStopped;
    public String timeText;
    public String statusText;
    public long minTens;
    public long minOnes;
    public long elapsedBase;
    public long lastElapsed;

    public Thread loopThread;
    public boolean running;
    public boolean finished;
    public int deckX;
    public int deckY;
    public int fadeFloor;
    public int screenWidth;
    public int screenHeight;
    private int[] tempValues;
    public long lastTapTime;
    public boolean doubleTapPending;
    public int scrollX;
    public int scrollY;
    public int scrollLimit;
    public int scrollStep;
    private int scrollPosition;
    public int textTop;
    public int textBottom;
    public int textLines;
    public int heldColumn;
    public int heldDepth;

    public Card[][] tableau;
    private Card[] cardBuffer;
    private Card[] spareCards;
    public Pile[] piles;
    public Card selectedCard;
    public Pile[] tableau2;
    public Pile[][] pileGroups;
    public Card[] dealingCards;
    public int[] cellsUsed;
    public int deckSize;
    public int dealIndex;
    public int dealTotal;
    public int dealTimer;
    public int dealDelay;
    public int maxDepth;
    public int columnWidth;
    public int baseY;
    public int rowHeight;
    public int firstColumn;
    public int cursorColumn;
    public int cursorDepth;
    public int cursorX;
    public int cursorY;
    public boolean carrying;
    public boolean dealPending;
    public int moveSteps;
    public int moveDistance;
    public int hintColumn;
    public int hintDepth;
    public int hintTarget;
    public Card[] movingCards;
    public Card[] returningCards;
    public int movingCount;
    public int animLift;
    public boolean autoPlay;
    public boolean firstMove;
    public int maxMoveDistance;
    public boolean gameOver;
    public int cursorHomeX;
    public int cursorHomeY;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int panelRows;
    public int panelColumns;
    public int panelIndex;
    public boolean loading;
    public boolean busy;
    public int moveTotal;
    public Player music;

    static {
        String[] main = {"YOUR LANGUAGE ?", "VOTRE LANGUE ?", "IHRE SPRACHE ?", "\u00bf TU IDIOMA ?", "TUA LINGUA ?"};
    }

    /**
     * menuItems must exist before initLayout. images[1] is set only after loadImages(0) has
     * created the array, and set 0 leaves that slot empty.
     */
    public SolitaireCanvas(EXLSolitaire8x1 game) {
        int[] pair = {36, 37};

        helpTextIds = new int[]{53, 55, 57, 59, 61, 63, 65, 67};
        helpTitleId = 16;
        infoTextIds = new int[]{54, 56, 58, 60, 62, 64, 66, 68};
        infoTitleId = 24;
        creditTextIds = new int[]{44, 45, 38};
        creditsTitleId = 14;
        creditsSelection = 0;
        creditsTextId = 51;
        confirmTextIds = new int[]{39, 38, 43, 50};
        confirmTitleId = 40;
        confirmTextId = 41;
        confirmCount = 3;
        footerTextId = 71;
        footerAltTextId = 72;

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

        loadProgress = 0;
        loadSteps = 3;

        deckBounds = new int[2][4];
        tempRects = new int[4];

        // Timekeeping
        startTime = System.currentTimeMillis();
        lastTick = startTime;
        elapsedMs = 0L;
        nowTime = startTime;
        // The clock starts stopped, so run() absorbs all time until clockStopped is cleared.
        clockStopped = true;
        timeText = "00:00";

        running = true;
        finished = false;

        deckX = 2000;
        deckY = deckX;
        fadeFloor = -10000;

        heldColumn = -1;

        autoPlay = false;
        firstMove = true;
        gameOver = false;
        loading = false;
        busy = false;

        this.game = game;
        screenWidth = getWidth();
        screenHeight = getHeight();

        menuItems = new Vector();

        // cardSpacing is the font height plus 2 px.
        topMargin = cardSpacing;

        initLayout();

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
        restartIfAllowed();
    }

    public void showNotify() { playMusicForScreen(); }

    public final int addItem(int i, int j) {
        // Values of 1000 and above also carry an icon index
        if (j > 0) { i += 1000 * j; }

        menuItems.addElement(new Integer(i));

        // The returned index is what the layout fields hold and what setSlot receives.
        return menuItems.size() - 1;
    }

    public final void setSlot(short slot, int i) {

        switch(slot)
        {
        case 0:
            // Slot 0 drives the left soft key and slot 2 the right one. Slot 1 is accepted and
            // ignored.
            focusColumn = i; return;
        case 1:
            return;
        case 2:
            hoverItem = i; break;
        default:
            break;
        }
    }

    private void clearSlots() {
        focusColumn = -1;
        hoverItem = -1;
    }

    public final void paintTooltip(Graphics g) {

        // Right soft key
        if (hoverItem != -1){
            int hoverItemIndex = ((Integer)menuItems.elementAt(hoverItem)).intValue();

            if(hoverItemIndex<1000) { // Text label
                // The box is the text width plus frameDelay of padding on each side and 2 px more,
                // in the bottom-right corner.
                drawBox(g, screenWidth - (ImageFont.stringWidth(game.font.texts[hoverItemIndex]) +
                            2 * frameDelay + 2), screenHeight - (ImageFont.height + 2 * frameDelay + 0),
                            ImageFont.stringWidth(game.font.texts[hoverItemIndex]) + 2 * frameDelay + 2,
                            ImageFont.height + 2 * frameDelay + 0, feltColor, lineColor);

                game.font.drawString(g, screenWidth - (ImageFont.stringWidth(game.font.texts[hoverItemIndex])+frameDelay+1),
                            screenHeight - (ImageFont.height + frameDelay + 0), game.font.texts[hoverItemIndex]);
            }
            else {
                // Each icon is one fifth of images[13]. The strip is shifted left by imageId cells
                // under a one-cell clip. Example: with cadreW2 = 100 and imageId 2, it is drawn at
                // screenWidth - 20 - 40.
                int imageId = (hoverItemIndex/1000)-1;

                try {
                    g.setClip(screenWidth - cadreW2/5, screenHeight - cadreH2, cadreW2/5, cadreH2);
                    g.drawImage(images[13], screenWidth - cadreW2/5 - cadreW2/5*imageId, screenHeight - cadreH2, Graphics.TOP | Graphics.LEFT);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Left soft key
        if (focusColumn != -1) {
            int focusColumnIndex = ((Integer)menuItems.elementAt(focusColumn)).intValue();
            if (focusColumnIndex < 1000) {
                drawBox(g, 0, screenHeight - (ImageFont.height + 2 * frameDelay + 0), ImageFont.stringWidth(game.font.texts[focusColumnIndex]) + 2 * frameDelay + 2, ImageFont.height + 2 * frameDelay + 0, feltColor, lineColor);
                game.font.drawString(g, frameDelay + 1, screenHeight - (ImageFont.height + frameDelay + 0), game.font.texts[focusColumnIndex]);
            }
            else {
                int imageId = (focusColumnIndex / 1000) - 1;

                g.setClip(0, screenHeight - cadreH2, cadreW2/5, cadreH2);
                g.drawImage(images[13], 0 - cadreW2/5 * imageId, screenHeight - cadreH2, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Restores the full clip, or later painting stays confined to the last soft-key cell.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void initLayout() {

        clearSlots();

        // Emptying the vector restarts indexes at 0, so the item fields stored below match the new
        // positions.
        menuItems.setSize(0);

        anchorX = addItem(1, 3);
        anchorY = addItem(10, 4);
        boardRight = addItem(11, 5);

        animSpeed = addItem(15, 1);

        boardBottom2 = addItem(18, 2);
        dragX2 = addItem(24, 4);

        dragY2 = addItem(25, 4);

        exitItem = addItem(46, 4);

        refreshMenuItems();
    }

    public final void refreshMenuItems() {

        // Clearing first leaves a soft key blank on any screen that no rule below names.
        clearSlots();

        if (screenId == 1 || screenId == 2)
            setSlot((short)2, anchorX);

        if (screenId == 5)
            setSlot((short)0, boardBottom2);

        if (screenId == 5 || screenId == 7 || screenId == 10 || screenId == 4 || screenId == 3 || screenId == 15 || screenId == 19 || screenId == 20 || screenId == 21)
            setSlot((short)2, anchorY);

        // Screens 3 and 4 get the left key only after the intro has been seen.
        if (screenId == 7 || screenId == 8 || screenId == 16 || screenId == 9 || screenId == 10 || (screenId == 4 && introDone) || screenId == 15 || (screenId == 3 && introDone) || screenId == 11 || screenId == 6 || screenId == 17 || screenId == 18 || screenId == 19 || screenId == 20 || screenId == 21)
            setSlot((short)0, boardRight);

        if (screenId == 9)
            setSlot((short)2, dragX2 - 0);

        if (screenId == 16)
            setSlot((short)2, dragY2);

        if (screenId == 17 || screenId == 6 || screenId == 18 || screenId == 14 || screenId == 13)
            setSlot((short)2, exitItem);

        if (screenId == 12)
            setSlot((short)0, animSpeed);
    }

    private void bumpLoadProgress() {
        loadProgress ++;
        repaint();
    }

    public final void loadImages(int startId) {
        loading = true;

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
            cardWidthY2 = images[4].getWidth()/5;
            cardHeightY2 = images[4].getHeight();
        }

        if (startId == 1) {

            bandW = images[3].getWidth();
            bandH = images[3].getHeight();
            cardGapY = images[12].getWidth();

            images[12].getHeight();
            boardTop = images[10].getWidth()/2;
            boardWidth2 = images[10].getHeight()/4;
        }
        else if (startId == 2 || startId == -1) { // If loading card images

            cadreW = images[11].getWidth();
            cadreH = images[11].getHeight();

            buttonW = images[7].getWidth()/4;
            buttonH = images[7].getHeight()/2;

            countWidth = images[8].getWidth()/2;
            countHeight = images[8].getHeight();

            // Cell counts 1 and 2 use the smaller art set. All others use the larger set, with
            // wider insets and stackStep 3.
            if (cellCount == 1 || cellCount == 2) {
                background = images[5];
                wallThickness = background.getHeight()/2;
                cardCounterH = background.getWidth()/6;

                selectedImage = images[6];
                // The image is 13 columns by 3 rows. The +2 lets a strip 2 px short of 13 full
                // cells divide evenly: a width of 128 gives 130/13 = 10.
                digitWidth = (selectedImage.getWidth()+2)/13;
                digitHeight = selectedImage.getHeight()/3;

                boardImage = images[9];
                cardFaceWidth = boardImage.getWidth()/13;
                cardFaceHeight = boardImage.getHeight()/3;

                cardInsetX = 8;
                cardInsetY = 9;
                cardOffset = 8;
                stackStep = 2;
                columnCount = 10;
            }
            else {
                background = images[14];
                wallThickness = background.getHeight()/2;
                cardCounterH = background.getWidth()/6;

                selectedImage = images[15];
                digitWidth = (selectedImage.getWidth()+2)/13;
                digitHeight = selectedImage.getHeight()/3;

                boardImage = images[16];
                cardFaceWidth = boardImage.getWidth()/13;
                cardFaceHeight = boardImage.getHeight()/3;

                cardInsetX = 10;
                cardInsetY = 12;
                cardOffset = 9;
                stackStep = 3;
                if (cellCount == 3) {
                    columnCount = 8;
                }
                else {
                    columnCount = 9;
                }
            }
        }
        else if (startId == 0) {
            cadreW2 = images[13].getWidth();
            cadreH2 = images[13].getHeight();

            // Set 0 ends by leaving the initial screen. advanceState may call loadImages(1) from
            // inside this call.
            advanceState();
        }

        // This runs after any nested load, so loading is false once the outermost call returns.
        loading = false;
    }

    /**
     * Screens 2 and 3 load image set 1 before moving on to the next screen.
     */
    public final void advanceState() {
        if(screenId == 1) {
            setState(2);
        }
        else {
            if (screenId == 2) {
                loadImages(1);
            }

            if (screenId == 3) {
                loadImages(1);
            }

            setState(screenId+1);
        }
    }

    public final void setState(int mode) {
        this.screenId = mode;

        int suitW = 0;

        if (screenId == 9 || screenId == 17 || screenId == 16 || screenId == 8) {
            // Sum of fixed heights on the scrolling-text screens. The scroll area gets what is
            // left of screenHeight.
            suitW = 2*cardWidth2 + bandH + spriteRects[2][3] + spriteRects[3][3] + spriteRects[14][3] + cardWidth2;
        }

        switch(screenId) {
        case 1:
            // deckY restarts at deckX (2000), and run() drops it by 40 each frame of at least 40
            // ms. The screen therefore advances after 50 frames, at least 2 s.
            deckY = deckX;
            break;
        case 2:
            deckY = deckX;
            break;
        case 3:
            if(!introDone) {
                // On any launch but the first, screen 3 goes straight to 4. The nested setState
                // finishes before this call's own refreshMenuItems runs.
                if (!game.pref.firstLaunch) {
                    setState(screenId + 1);
                }

                game.pref.firstLaunch = false;
            }
            break;

        case 5:
            introDone = true;
            break;
        case 8:
            initTextScroll(screenHeight - suitW, 52);
            break;
        case 9:
            // helpTextIds and infoTextIds hold 8 entries, so the index used here must be 0 to 7.
            if (cellCount == 8)
                initTextScroll(screenHeight - suitW - spriteRects[2][3] - spriteRects[14][3], helpTextIds[dealCount]);
            else {
                initTextScroll(screenHeight - suitW, helpTextIds[cellCount]);
            }
            break;
        case 16:
            if (cellCount == 8)
                initTextScroll(screenHeight - suitW, infoTextIds[dealCount]);
            else {
                initTextScroll(screenHeight - suitW, infoTextIds[cellCount]);
            }
            break;
        case 17:
            initTextScroll(screenHeight - suitW, helpTextIds[cellCount]);
            break;
        case 18:
            // The selection mirrors the stored preference each time the screen opens.
            optionSelection = game.pref.optionEnabled ? 1 : 0;
            break;
        default:
            break;
        }

        refreshMenuItems();
    }

    public void run() {
            while (running) {
                try {
                    frameStart = System.currentTimeMillis();

                    if(!clockStopped) {
                        // elapsedMs is taken from the previous tick, so it trails nowTime by one
                        // frame.
                        elapsedMs = Math.abs(lastTick-startTime);
                        nowTime = System.currentTimeMillis();
                        // Skip over large jumps of the clock
                        if (nowTime - lastTick > 5000L || nowTime - lastTick < 0L){
                            // While the clock runs, a gap over 5 s or a backwards step is added to
                            // startTime, so suspends and clock changes do not count as play time.
                            startTime += nowTime-lastTick;
                        }
                        lastTick = nowTime;
                    }
                    else {
                        elapsedMs = Math.abs(lastTick-startTime);
                        nowTime = System.currentTimeMillis();
                        // While stopped, every gap is absorbed into startTime, so elapsedMs stays
                        // frozen at its last value.
                        startTime += nowTime-lastTick;
                        lastTick = nowTime;
                    }

                    if (screenId == 1 || screenId == 2) {
                        deckY -= 40;

                        if (deckY <= 0) {
                            advanceState();
                        }
                    }

                    // stopMusic receives the elapsed time on every frame until finished is set.
                    if(!finished) {
                        stopMusic(elapsedMs);
                    }

                    repaint();

                    // Keep each frame at least 40 ms long
                    do {
                        Thread.sleep(3L);
                    } while (System.currentTimeMillis() - frameStart < 40L);

                } catch (Exception e) {}
            }
    }

    public final void initDealState() {
        tableau2 = new Pile[columnCount];
        // Scale for picking the animation length in placeCard.
        maxMoveDistance = screenWidth+screenHeight;

        // Integer division. Example: 176 / 8 = 22 px per column, and leftover pixels stay at the
        // right edge.
        columnWidth = screenWidth / columnCount;

        lastTapTime = System.currentTimeMillis();
        doubleTapPending = false;
        carrying = true;
        dealPending = true;

        switch(cellCount) {
        case 0:
            initTitle();
            return;
        case 1:
            setupBoard();
            return;
        case 2:
            initGame();
            // For cellCount 2 the break acts like a return. Values outside 0 to 7, including the
            // default 8, set up nothing.
            break;
        case 3:
            initOptions();
            return;
        case 4:
            initHelp();
            return;
        case 5:
            setupReserveBoard();
            return;
        case 6:
            initKlondike();
            return;
        case 7:
            initFreeCell();
            return;
        default:
            break;
        }
    }

    public final void placeCard(Card c, boolean dragging) {

        // When dragging, the target pile is chosen by the card's suit
        int j = !dragging ? 0 : c.suit;
        Pile p = piles[firstColumn + j];

        p.add(c);

        // This test reads c.column before it is reassigned below. A card outside the tableau that
        // sits in the column of pile 0 or 1 is taken from those piles, and deckSize shrinks.
        if (!c.inTableau && (c.column == piles[0].column || c.column == piles[1].column)) {
            piles[0].remove(c);
            // When the target is pile 1 itself, the card just added there must not be removed
            // again.
            if (firstColumn + j != 1){
                piles[1].remove(c);
            }
            deckSize--;
        }
        else{
            tableau2[c.column].remove(c);
        }

        // Positions are kept in 8.8 fixed point during the move
        c.fixedX = c.x<<8;
        c.fixedY = c.y<<8;
        c.targetX = p.column*columnWidth;
        c.targetY = baseY;

        moveDistance = Math.abs((c.targetX - c.x)) + Math.abs((c.targetY - c.y));
        // Longer trips get more frames. Example: on a 176x208 screen maxMoveDistance is 384; a
        // distance of 200 is over 192 but not over 288, so the card takes 10 steps.
        moveSteps =  moveDistance>3*maxMoveDistance/4 ? 12 :
            moveDistance>maxMoveDistance/2 ? 10 : moveDistance>maxMoveDistance/4 ? 8 : 6;

        // Example: dx = 100 over 10 steps gives (100<<8)/10 = 2560, which is 10 pixels per step in
        // 8.8.
        c.stepX = (((c.targetX - c.x)<<8)/moveSteps);
        c.stepY = (((c.targetY - c.y)<<8)/moveSteps);
        c.stepsLeft = moveSteps;

        c.column = p.column;
        c.selected = false;
        c.inTableau = false;
        c.moving = true;

        // The caller must leave a free slot in movingCards at movingCount.
        movingCards[movingCount++] = c;
        moveTotal++;

        selectedCard = null;
    }

    public final void drawPiles(Graphics g, int drawNull) {
        // The first pass raises maxDepth to the deepest top card. The second lowers it to the
        // shallowest drawn top, or to 0 on an empty pile. One is then added.
        for (int i = firstColumn; i < cellsUsed.length; i++) {
            Pile p = piles[i];
            if (p.count > 0){
                maxDepth = Math.max(maxDepth, p.top().depth);
            }
        }

        for (int i = firstColumn; i < cellsUsed.length; i++) {
            Pile p = piles[i];

            // While its only card is flying, the pile shows an empty slot when drawNull is 0 and
            // its placeholder art otherwise.
            if (p.count > 0 && p.top().moving) {
                // The top card is in flight: show what lies beneath it
                if (p.count > 1) {
                    p.cards[p.count-2].draw(g, true);
                }
                else if (drawNull == 0) {
                    drawEmptySlot(g, p.column*columnWidth, baseY);
                }
                else {
                    drawPileCard(g, p.column*columnWidth, baseY, i - firstColumn, false);
                }
            }
            else {
                if(p.count > 0){
                    p.draw(g);
                    maxDepth = Math.min(maxDepth, p.top().depth);
                }
                else {
                    drawPileCard(g, p.column*columnWidth, baseY, i - firstColumn, false);
                    maxDepth = 0;
                }
            }
        }

        maxDepth++;
    }

    public final void drawPileTops(Graphics g) {
        for (int i = firstColumn; i < piles.length; i++) {
            Pile p = piles[i];

            if(p.count > 0 && p.top().moving){
                if(p.count > 1) {
                    p.cards[p.count-2].draw(g, true);
                }
                else{
                    drawPileBase(g, p.column*columnWidth, baseY);
                }
            }
            else{
                if(p.count > 0){
                    p.top().draw(g, true);
                }
                else{
                    drawPileBase(g, p.column*columnWidth, baseY);
                }
            }
        }
    }

    public final void drawCardAt(Graphics g, int _bpile, int x, int y, boolean largeCard) {
        switch (cellCount) {
        case 4:
            // _bpile is a card count. With cellCount 4 an empty slot always shows. Otherwise it
            // shows only when autoPlay is on and animLift is 0.
            if (_bpile <= 0) {
                drawEmptySlot(g, x, y);
                return;
            }
            drawImageClipped(g, background, deckBounds[0], x, y);

            if (largeCard && _bpile > 1) {
                break;
            }
            return;
        default:
            if (_bpile <= 0 && autoPlay && animLift == 0) {
                drawEmptySlot(g, x, y);
                return;
            }
            drawImageClipped(g, background, deckBounds[0], x, y);

            if (largeCard && _bpile > 1) {
                break;
            }
            return;
        }

        // A second back drawn slightly higher shows a thicker stack
        drawImageClipped(g, background, deckBounds[0], x, y - 2);
    }

    public final void drawSelection(Graphics g) {

        Card c = null;

        // When not carrying, the cursor takes the first pile in its column that has cards. When
        // carrying, it takes the card at cursorDepth in that tableau column.
        if (!carrying) {
            for (int i = 0; i < piles.length; i++) {
                Pile p = piles[i];
                if (cursorColumn == p.column){
                    if(p.count > 0) {
                        c = p.top();
                        break;
                    }
                }
            }
        }
        else {
            Pile p = tableau2[cursorColumn];
            if(p.count > 0 && cursorDepth >= 0) {
                c = p.cards[cursorDepth];
            }
        }

        // countBounds picks the cursor frame by whether the card under it is selected.
        drawImageClipped(g, images[8], countBounds(c != null && c.selected), cursorHomeX, cursorHomeY);
    }

}
