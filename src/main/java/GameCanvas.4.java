/*
 * Drives every screen of a game on a 240 by 320 canvas as one static state machine. handleScreen
 * dispatches on a state number and a phase code: enter, update, paint or leave. Each state reads
 * the shared keyState bitmask, moves to other states through pushState, popState, pushState2,
 * popState2 and enterStage, and paints into screenGraphics. Almost all data lives in static fields
 * that every state shares: fonts and sprite sheets, decoded string tables read through
 * getStringAt(table, id), cursors, and save records moved by saveOrLoad. Loading is spread over
 * many frames, first in the phased startup of state 0 and later in state 11, which polls a loader
 * until it reports -1.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    private static int barLeft  = 716130;
    private static int barMiddle            = 295480;
    private static int barRight           = 77836;
    private static int barMiddleWidth               = 3;
    private static int panelColor          = 21289;
    private static int maxLives          = 50;
    /**
     * Five rows of colour values; the first row has three entries and the others five, so code
     * must not assume the rows have equal length.
     */
    private static int[][]  levelColors  = {
	{ 14342874, 10724259, 5460819 }, 
             { 3064831, 2274295, 2267630, 2266075, 1143233 }, 
             { 9430362, 10015822, 8569924, 40971, 4427342 }, 
             { 16568686, 16562231, 16098054, 15235400, 12744458 }, 
             { 16533252, 16713489, 12460800, 11536899, 5637376 }  
    };
    /**
     * Parallel to barCounts: both hold five entries, one per position.
     */
    private static int[]    barWidths = { 50, 30, 30, 90, 50 }; 
    private static int[]    barCounts      = { 1, 1, 1, 1, 1 }; 
    private static int[]    buttonFades  = { 311, 319 };
    private static int[]    buttonGems   = { 313, 323 };
    private static int[]    cursorOffsets     = { 314, 325 };
    private static int[]    optionLabelPair = { 315, 327 };
    private static int[]    infoLabelPair   = { 317, 331 };
    private static int[]    menuIndices = { 0, 4, 5, 6 };
    private static String[] labelTexts;
    static byte[]          byteTableA;
    static byte[]          byteTableB;
    static short[]         flagShorts;
    static String[]     displayNames = null;
    private static String[] helpLines;               
    private static String[] aboutLines;              
    static byte[]          byteTableD;
    static byte[][]        byteTable2DA;
    static byte[][]        byteTable2DB;
    private static int  frameCounter                 = 0;
    private static int  fadeCounter                = 0;
    private static int     cCtrl;                        
    public static boolean  debug;
    static Graphics screenGraphics;
    static int[]    rowOffsets;
    static int[]     cellBufferA;
    private static Sprite activeMenuA;
    private static Sprite activeMenuB;
    private static Sprite activeMenuC;
    static BitmapFont smallFont;
    private static BitmapFont bottomPainter;
    static BitmapFont buttonImage;
    static BitmapFont bodyFont;
    static BitmapFont bodyFont2;
    static BitmapFont dimPainter;
    private static BitmapFont overlayPanel;
    static BitmapFont buttonFont;
    private static BitmapFont dialogPanel;
    static BitmapFont headerPainter;
    private static BitmapFont arrowSprites;
    static BitmapFont labelFont;
    static BitmapFont iconSheet;
    static BitmapFont arrowImage;
    static BitmapFont arrowImage2;
    private static BitmapFont footerImage;
    private static Image      logoImage;
    /**
     * Set to -1 when the splash is entered and replaced by the real clock on the first update, so
     * the splash's minimum display time counts from its first update.
     */
    public static long   frameTime;
    static Cache cache;
    static GameData2   gameModel;
    static int[]    seatCounts;
    static int[]      flagsArr;
    static int     currentChoice;
    public static int    cursorRow;
    public static int    randomB;
    public static int    cursorA;
    public static int    cursorB;
    public static int    sourceA;
    public static int    cursorC;
    public static int    cursorD;
    public static int    altA;
    public static int    altB;
    public static int    altC;
    private static int     pendingAction;
    static int menuState;
    private static final Random random;
    static int animTick;
    private static int     pendingAction2;
    private static int     pendingAction3;
    private static int     returnState;
    /**
     * Startup load step counter, incremented once per update of state 0; values above 4 load
     * nothing.
     */
    private static int    phase;
    private static boolean pendingLoad;
    private static boolean loadFlag;
    /**
     * The entry at stateIndex is compared with a requested state so that a state equal to that
     * entry is not pushed again.
     */
    private static int[]  commandCodes;
    private static int  stateIndex;
    static int  commandStep;
    private static boolean  chargingFlag;
    /**
     * The state that state 11 pushes once loading ends; it also selects which loader state 11
     * polls.
     */
    static int    screenId;
    /**
     * Progress reported by the current loader; -1 means finished, and state 11 caps other values
     * at 100.
     */
    private static int     loadProgress;
    private static boolean pendingLoad2;
    private static boolean  dialogOpen;
    /**
     * Lets state 11 see the end-of-load value -1 twice before it moves on; see the update code of
     * state 11.
     */
    static boolean  busyFlag;
    private static int     tipIndex;
    private static BitmapFont   overlay;
    private static boolean exitFlag;
    /**
     * Bitmask of keys for the current frame, tested by update and sometimes paint code against
     * masks such as 131072, 262144 and 0x50020.
     */
    static int keyState;
    private static int     lastResult;
    private static byte[][] loadedFlags;
    static String[][] decodedStrings;
    private static int timerValue;
    private static int timerLimit;
    private static int offsetX;
    private static int offsetY;
    private static int scrollValue;
    private static int[] extraValues;
    private static int scrollLimit;
    private static int itemCount;
    private static int itemOffset;
    private static int menuMode;
    /**
     * Off-screen image that state 3 and state 4 draw the overlay into once, so later frames only
     * need to blit this image.
     */
    private static Image              backBuffer;
    static boolean dirtyFlag;
    static BitmapFont popupPanel; 
    private static int[][] colorOptions;
    /**
     * One chosen index per colour slot; each value stays within 0 to colorOptions[slot].length - 1
     * because the editor in state 24 wraps at both ends.
     */
    private static byte[] colorChoices;
    private static int[] slotValues;
    private static int[] colorSlots;
    private static int controlMode;
    private static int shakeX;
    private static int shakeY;
    private static boolean gameOver;
    private static int animFrame;
    private static int[][] pairTable;
    private static int animDelay;
    private static int shakeCount;
    private static byte[][] actionTable;
    private static short[] costTableA;
    private static short[] costTableB;
    private static int animLimit;
    private static int actionRow;
    private static int cursorSlot;
    static boolean audioAvailable;
    private static String   playerName;
    static byte caseMode; 
    private static int    optionCount;
    private static int    playerRating;
    private static byte[] countA;
    private static byte[] extraBytes;
    /**
     * Holds the committed name plus the pending multi-tap character; playerName holds only the
     * committed part.
     */
    private static String   inputBuffer;
    private static int     charIdx;
    private static int     charRepeat;
    /**
     * Frames left before the pending multi-tap character is committed; 0 means no character is
     * pending.
     */
    private static int     charTimer;
    /**
     * One row of characters per numeric key; repeated presses of the same key step through its
     * row.
     */
    private static char[][] charMap;
    private static boolean inputActive;
    private static byte[][] slotLevels;
    /**
     * Two ints that are cleared before drawBracket; a non-zero first entry afterwards gives the x
     * and y where state 57 draws its label.
     */
    private static int[]   boundsBuffer; 
    private static boolean promptVisible;
    private static int promptTimer;
    private static byte[][] gridFlags;
    private static BitmapFont[] spriteArrayC;
    private static int lastDirection;
    private static int selectedCard;
    private static int[]   cardIds;
    private static byte[][] cardRanks;
    private static int cardsDealt;
    private static int cardsTotal;
    private static int cardsPerRound;
    static int currentRecord; 
    private static byte[] menuBytes;
    private static int    scrollPos;
    private static int    scrollMax;
    private static String creditText;
    private static String playerName2;
    /**
     * Pages of paginated help text; index 0 is left null and the pages sit at 1 and above, so page
     * n is shown when cursorIndex is n - 1.
     */
    private static String[]  lines;
    /**
     * Shared selection index used by most screens; each state sets, clamps or wraps it for its own
     * list, so entering a state must not rely on the previous value.
     */
    private static int     cursorIndex;
    /**
     * String ids of the current list; states 5, 10, 42 and 51 index it with cursorIndex.
     */
    private static int[] menuItemIds;
    /**
     * Sub-screen inside a state, such as list versus page in state 10 or the panels 31, 32, 34 and
     * 35 in states 23 and 24.
     */
    private static int   screenState;
    /**
     * Paint branches draw their static layout only while this is set and then clear it, so only
     * the parts outside those blocks repaint on every frame.
     */
    private static boolean needsRedraw;
    static int    gameMode;
    /**
     * Current x of each of up to eight sliding menu rows in state 5.
     */
    private static int[] slideX;
    /**
     * Per row of state 51, the chosen index into that row of itemHints.
     */
    private static int[] choiceArr;
    private static String[][] itemHints;
    private static boolean confirmed;
    static BitmapFont helpPanel;
    /**
     * Per row of the state 42 level menu, a value kept between 1 and 6.
     */
    private static byte[] levelChoices;

    // code: 0 enters a state, 1 updates it, 2 paints it, 3 leaves it
    private static void handleScreen(int state, int code){
	// Every case handles only the codes it needs; any other code reaches the case's closing break
	// and does nothing.
	switch (state) {
	case 0: 
	    if (code == 0) {
		// The reset and init here are paired with the dispose call in code 3, which frees the
		// loader again when the splash is left.
		BitmapFont.reset();
		BitmapFont.init();
		try {
		    // Any exception is ignored, so startup continues and logoImage stays null.
		    logoImage = Image.createImage("/logo.png");
		} catch (Exception e) {
		}
		// Marks the splash timer as not started; the first update stores the current time.
		frameTime        = -1L;
		enterStage(-1);
		break;
	    }
	    if (code == 1) {
		if (frameTime == -1L) {
		    frameTime        = System.currentTimeMillis();
		}
		// Each update runs one load phase so each frame does bounded work: phase 1 loads header
		// sprites from /d1, phase 2 the small font, and phases 3 and 4 string tables from /st.
		int i = 0;
		if (phase == 1) {
		    loadPackFile("/d1", false);
		    // headerPainter is kept if it already exists, so only the first pass loads it; the /d1
		    // pack is opened and closed within this phase.
		    if (headerPainter == null) {
			headerPainter = loadSprite(null, false, 0, false, 2);
		    }
		    closePackFile();
		}
		if (phase == 2) {
		    smallFont    = loadSprite("/ft", true, 3, false, 3);
		    // The glyph data comes from entry 1 of the pack that loadSprite just opened;
		    // loadProgress is set to -1 so later loading starts from the finished marker.
		    smallFont.glyphData = readPackEntry(1, true, null);
		    smallFont.startPlaying();
		    loadProgress = -1;
		} else if (phase == 3) {
		    loadPackFile("/st", false);
		    // A filled loadedFlags[0] skips decoding, so coming back through this phase does not
		    // parse table 0 twice.
		    if (loadedFlags[0] == null) {
			loadStrings(0, readPackEntry(0, false, null),
				    readPackEntry(1, false, null));
			// Help and about text are copied out of table 0 as the ranges that start at ids 48 and
			// 63.
			helpLines        = getStringRange(0, 48, 62);
			aboutLines        = getStringRange(0, 63, 77);
		    }
		} else if (phase == 4) {
		    // Phase 4 reads entries 2 and 3 from the /st pack that phase 3 left open and closes it
		    // only here, so phases 3 and 4 must run on consecutive updates.
		    if (loadedFlags[1] == null) {
			loadStrings(1, readPackEntry(2, false, null),
				    readPackEntry(3, false, null));
			loadMenuTables();
		    }
		    closePackFile();
		}
		// Collecting garbage after every phase keeps peak memory low while the large tables are
		// decoded.
		System.gc();
		// Leaving needs every phase done and at least 3000 ms since the first update. For example,
		// if loading ends after 1200 ms, phase keeps rising with empty updates until the clock
		// reaches 3000 ms, and then state 2 is pushed.
		if (++phase > 4 && System.currentTimeMillis() - frameTime >= 3000L) {
		    pushState(2);
		    // Records 2 and 15 are loaded before the title screen runs, but only when they exist.
		    if (hasRecord(2))
			saveOrLoad(false, 2);
		    if (hasRecord(15))
			saveOrLoad(false, 15);
		}
		break;
	    }
	    if (code == 2) {
		// The logo is painted once, centred at 120, 160, and not again until needsRedraw is set.
		if (needsRedraw) {
		    fillRect(screenGraphics, 0xffffff, 0, 0, 240, 320);
		    screenGraphics.drawImage(logoImage, 120, 160, 3);
		    needsRedraw = false;
		}
		break;
	    }
	    if (code == 3) {
		// The logo and the loader are released on leaving; the logo is not used again after the
		// splash.
		logoImage = null;
		BitmapFont.dispose();
		System.gc();
	    }
	    break;
	case 2: 
	    if (code == 1) {
		// 393216 is 262144 plus 131072, so either bit leaves the title; flagsArr[0] records which
		// one: 0 for bit 262144 and 1 otherwise.
		if ((keyState & 393216) != 0) {
		    flagsArr[0]      = (keyState & 262144) != 0 ? 0 : 1;
		    pushState(62);
		}
		break;
	    }
	    if (code == 2) {
		if (needsRedraw) {
		    fillRect(screenGraphics, 0, 0, 0, 240, 320);
		    drawFilledBox(screenGraphics, 4086790, 0, 130, 240, 60);
		    smallFont.drawTextAt(screenGraphics, getStringAt(1, 1), 120, 160, 
								 3);
		    headerPainter.draw(screenGraphics, 0, 0, 305, 0);
		    smallFont.drawTextAt(screenGraphics, getStringAt(0, 13), 1, 319, 
								 36);
		    smallFont.drawTextAt(screenGraphics, getStringAt(0, 14), 239, 319, 
								 40);
		}
		break;
	    }
	    if (code == 3) {
		// Leaving clears the screen and draws the bar at 0, so the loading state 62 starts from an
		// empty bar.
		fillRect(screenGraphics, 0, 0, 0, 240, 320);
		drawBars(296, 120, 0);
	    }
	    break;
	case 3: 
	    if (code == 0) {
		// Sound starts only when flagsArr[0] is 0; pendingLoad tells state 5 that the sound is
		// already playing, so it does not start it a second time.
		if (flagsArr[0] == 0) {
		    stopCurrentSound();
		    playSound(0, false);
		    pendingLoad      = true;
		}
		break;
	    }
	    if (code == 1) {
		// 0x10020 combines bits 65536 and 32; either one continues.
		if ((keyState & 0x10020) != 0) {
		    // Record 2 is rewritten only when currentChoice differs from the stored flagsArr[4],
		    // which avoids a store write when nothing changed.
		    if (hasRecord(2)) {
			saveOrLoad(false, 2);
			if (currentChoice != flagsArr[4]) {
			    flagsArr[4]     = currentChoice;
			    saveOrLoad(true, 2);
			}
		    }
		    // The loader is restarted around one draw of the overlay into backBuffer, after which
		    // the overlay is dropped and only backBuffer remains.
		    BitmapFont.reset();
		    BitmapFont.init();
		    overlay.setAlign(1);
		    overlay.draw(backBuffer.getGraphics(), 0, 0, 0, 0);
		    overlay          = null;
		    BitmapFont.dispose();
		    pushState(5);
		}
		break;
	    }
	    if (code == 2) {
		setClipArea(screenGraphics, 0, 0, 240, 320);
		screenGraphics.drawImage(backBuffer, 0, 0, 0);
		fillRect(screenGraphics, 2174723, 0, 100, 240, 14);
		// animTick % 12 < 6 blinks the prompt: it shows for six ticks and hides for six.
		if (animTick % 12 < 6) {
		    smallFont.setAlign(0);
		    smallFont.drawTextAt(screenGraphics, getStringAt(0, 16), 120, 107, 
								 3);
		}
		bodyFont2.setAlign(0);
		bodyFont2.drawTextAt(screenGraphics, getStringAt(1, 287), 120, 316, 33);
		break;
	    }
	    break;
	case 4: 
	    if (code == 0) {
		// As in state 3, the overlay is baked into backBuffer once, and only when both exist,
		// before the main menu is entered.
		exitFlag         = true;
		if (overlay != null && backBuffer != null) {
		    overlay.draw(backBuffer.getGraphics(), 0, 0, 0, 0);
		    overlay          = null;
		}
		enterStage(5); 
		break;
	    }
	    break;
	case 5: 
	    if (code == 0) {
		// The array is created only once, with the rows parked off the right edge at 240, 250 and
		// so on up to 310. Because it is kept, later entries find the rows already at rest and the
		// slide ends at once.
		if (slideX == null) {
		    slideX = new int[8];
		    for (int i = 0; i < 8; i++) {
			slideX[i]        = 240 + i * 10;
		    }
		}
		resetCursors();
		activeMenuB = null;
		activeMenuA = null;
		resetToState(1);
		// The menu sound starts here unless state 3 already started it; the flag is cleared in
		// either case.
		if (!pendingLoad && flagsArr[0] == 0) {
		    playSound(0, false);
		}
		pendingLoad      = false;
		break;
	    }
	    if (code == 2) {
		drawDialog(null, -1, -1);
		iconSheet.draw(screenGraphics, 4, 0, 20, 0);
		headerPainter.draw(screenGraphics, 3, 0, 0, 0);
		iconSheet.draw(screenGraphics, 1, 0, 212, 0);
		bottomPainter.drawTextCentered(screenGraphics, getStringAt(0, 94), 
								85, 5, 0);
		iconSheet.draw(screenGraphics, 5, 0, 0, 0);
		headerPainter.setAlign(1);
		// At most eight rows are drawn, matching the length of slideX.
		int i = 8 < menuItemIds.length ? 8
		    : menuItemIds.length;
		for (int j = 0; j < i; j++) {
		    int k = 72 + j * 23;
		    iconSheet.draw(screenGraphics, 2, slideX[j] - 10, 
								   k, 0);
		    smallFont.drawTextAt(screenGraphics, getStringAt(1, menuItemIds[j]), 
									 slideX[j] + 25 - 10, k + 6, 20);
		    // Each frame moves a row 35 px left and clamps it at 60 + 5 * j. For example, row 0
		    // goes 240, 205, 170, 135, 100, 65, then 30, which is clamped to 60; row 7 starts at
		    // 310 and reaches its stop of 95 on the seventh frame.
		    slideX[j] -= 35;
		    if (slideX[j] <= 60 - j * -5) {
			slideX[j] = 60 - j * -5;
		    }
		}
		// The last drawn row starts farthest right and arrives last, so its arrival hands control
		// to state 6; menuItemIds must not be empty here.
		if (slideX[i - 1] <= 60 - (i - 1) * -5) {
		    pushState(6); 
		}
		break;
	    }
	    break;
	case 6: 
	    if (code == 0) {
		exitFlag         = true;
		resetCursors();
		activeMenuB = null;
		activeMenuA = null;
		resetToState(1);
		// audioAvailable is cleared on entry and around each update, so state 6 always runs with
		// it false.
		audioAvailable     = false;
		break;
	    }
	    if (code == 2) {
		drawCurrentScreen();
		break;
	    }
	    if (code == 1) {
		handleInput();
		audioAvailable      = false;
		// A completed key combination numbered 10 loads the palette.
		if (advanceKeyCombo(10)) {
		    ensurePaletteLoaded();
		}
		audioAvailable      = false;
		break;
	    }
	    break;
	case 8: 
	    if (code == 1) {
		handleInput();
		break;
	    }
	    if (code == 2) {
		drawCurrentScreen();
		break;
	    }
	    break;
	case 9: 
	    if (code == 0) {
		break;
	    }
	    if (code == 2) {
		// This screen reads keys in its paint code. Bit 131072 closes it and clears scrollPos and
		// creditText, so the next visit rebuilds page 0.
		if ((keyState & 131072) != 0) {
		    popState2();
		    scrollPos        = 0;
		    creditText       = null;
		    setClipArea(screenGraphics, 0, 0, 240, 320);
		    break;
		}
		// Bit 262144 steps to the next page; the last page index is scrollMax - 1, which is 10.
		if ((keyState & 262144) != 0 && 
		    scrollPos < scrollMax - 1) {
		    scrollPos++;
		}
		// Page 0 is built once per visit from table 1 ids 267, 279 and 268, in upper case, with
		// the player name added after 279 when one is set.
		if (scrollPos == 0 && creditText == null) {
		    scrollMax        = 11;
		    creditText       = decodedStrings[1][267].toUpperCase();
		    creditText         = new StringBuffer().append(creditText).append("^")
			.append(decodedStrings[1][279].toUpperCase())
			.toString();
		    if (playerName2 != null) {
			creditText = new StringBuffer().append(creditText)
			    .append(new StringBuffer().append("  ").append(playerName2).toString().toUpperCase()).toString();
		    }
		    creditText = new StringBuffer().append(creditText).append("^^")
			.append(decodedStrings[1][268].toUpperCase())
			.toString();
		}
		setClipArea(screenGraphics, 0, 0, 240, 320);
		// The right soft key, 11, is left out on the last page. For example, scrollPos 10 gives 10
		// + 1 >= 11.
		if (scrollPos + 1 >= scrollMax) {
		    drawDialog(decodedStrings[1][13], 10, -1);
		} else {
		    drawDialog(decodedStrings[1][13], 10, 
								  11);
		}
		fillScreenRect(16776960, 2, 37, 236, 257);
		fillScreenRect(2518340, 3, 38, 234, 255);
		screenGraphics.setClip(0, 41, 240, 249);
		// Pages after the first read id 268 + scrollPos, so pages 1 to 10 show ids 269 to 278.
		bodyFont2.drawTextBox(screenGraphics, scrollPos == 0 ? creditText 
				     : decodedStrings[1][268 + scrollPos], 
							 120, 160, 3, 232);
		break;
	    }
	    break;
	case 10: 
	    if (code == 0) {
		break;
	    }
	    if (code == 1) {
		// screenState 12 is the topic list; any other value shows pages of one topic.
		if (screenState == 12) {
		    if ((keyState & 131072) != 0) {
			popState();
			popState2();
			break;
		    }
		    if ((keyState & 16388) != 0) {
			// Up and down wrap: moving up from 0 selects the last topic, and moving down from the
			// last selects 0.
			cursorIndex = cursorIndex - 1 < 0 ? menuItemIds.length - 1 : cursorIndex - 1;
			resetTextPositions();
			break;
		    }
		    if ((keyState & 33024) != 0) {
			cursorIndex = cursorIndex + 1 >= menuItemIds.length ? 0 : cursorIndex + 1;
			resetTextPositions();
			break;
		    }
		    if ((keyState & 0x50020) != 0) {
			pushState2(13 + cursorIndex);
			if (menuItemIds != null && menuItemIds.length > 1) {
			    scrollBy(3);
			    String s = getStringAt(1, menuItemIds[1]);
			    dimPainter.wrapText(s, 194);
			    // Lines per page equal 185 / (line height + gap + 1), minus one. wrapText leaves
			    // BitmapFont.charCount entries, each with a start and end offset in charOffsets,
			    // and pages are counted by rounding up. For example, a height of 10 and gap of 2
			    // give 185 / 13 = 14, so 13 per page, and 30 entries make 3 pages.
			    int i = 185 / (dimPainter.lineHeight() + dimPainter.gap + 1);
			    i--;
			    int j = BitmapFont.charCount / i + (BitmapFont.charCount % i == 0 ? 0 : 1);
			    lines = new String[j + 1];
			    lines[0]       = null;
			    for (int l = 0; l < j; l++) {
				int i1 = l * i;
				// The last page is cut at the final entry; each page is the substring from the
				// start of its first entry to the end of its last.
				int j1 = (l + 1) * i - 1;
				if (j1 > BitmapFont.charCount - 1) {
				    j1 = BitmapFont.charCount - 1;
				}
				lines[l + 1]           = s.substring(BitmapFont.charOffsets[i1 << 1], BitmapFont.charOffsets[(j1 << 1) + 1]);
			    }
			}
		    }
		    break;
		}
		// Leaving a page frees the pages and resets cursorIndex, so reopening starts at page one.
		if ((keyState & 131072) != 0) {
		    popState();
		    lines            = null;
		    cursorIndex      = 0;
		    break;
		}
		// cursorIndex stops at lines.length - 2, the last page, because index 0 of lines is empty.
		if ((keyState & 262144) != 0 && cursorIndex < lines.length - 2) {
		    cursorIndex++;
		}
		break;
	    }
	    if (code == 2) {
		if (screenState == 12) {
		    if (needsRedraw) {
			drawDialog(null, 10, 11);
			iconSheet.draw(screenGraphics, 4, 0, 20, 0);
			headerPainter.draw(screenGraphics, 3, 0, 0, 0);
			bottomPainter.drawTextCentered(screenGraphics, getStringAt(0, 94), 
								85, 5, 0);
			// List rows are spaced by the height of frame 64 plus 3 px, starting at y 80; frame 65
			// marks the selected row.
			int i = iconSheet.frameHeight(64);
			for (int j = 0; j < menuItemIds.length; j++) {
			    String s = getStringAt(1, menuItemIds[j]);
			    int k = cursorIndex == j ? 1 : 0;
			    int j1 = 80 + j * (i + 3);
			    int i1 = 0;
			    String s1 = s;
			    BitmapFont bitmapfont = smallFont;
			    iconSheet.draw(screenGraphics, k != 0 ? 65 : 64, 0, j1, 0);
			    if (s1 != null) {
				bitmapfont.setAlign(0);
				bitmapfont.drawTextAt(screenGraphics, s1.toUpperCase(), 5, j1 + 10, 
									6);
			    }
			}
			needsRedraw = false;
		    }
		    // The bottom strip at y 289 is redrawn on every frame, outside the needsRedraw block,
		    // so its text can scroll.
		    screenGraphics.setClip(0, 289, 240, 13);
		    drawDialog(null, 10, 11);
		    fillRect(screenGraphics, 2174723, 0, 289, 240, 13);
		    drawScrollingText(bodyFont2, getStringAt(1, menuItemIds[cursorIndex]), 240, 293, 0, 4);
		    break;
		}
		int j = lines.length - 1;
		if (needsRedraw) {
		    drawDialog(null, 10, cursorIndex < j - 1 ? 11 : -1);
		    iconSheet.draw(screenGraphics, 4, 0, 20, 0);
		    headerPainter.draw(screenGraphics, 3, 0, 0, 0);
		    fillRect(screenGraphics, 0xffffff, 19, 62, 205, 206);
		    String s2 = lines[cursorIndex + 1];
		    setClipArea(screenGraphics, 27, 62, 240, 188);
		    dimPainter.setAlign(1);
		    dimPainter.drawTextBox(screenGraphics, s2, 27, 68, 0, 193);
		    setClipArea(screenGraphics, 0, 0, 240, 320);
		    // The counter shows the current page number out of j, the page count. For example,
		    // with 3 pages and cursorIndex 1 it shows 2/3.
		    String s3 = new StringBuffer().append(getStringAt(0, 98)).append(" ").append(cursorIndex + 1).append("/").append(j).toString();
		    dimPainter.measure(s3);
		    dimPainter.drawTextAt(screenGraphics, s3, 120, 258, 17);
		    smallFont.setAlign(0);
		    smallFont.drawTextBox(screenGraphics, getStringAt(1, menuItemIds[0]), 120, 10, 
								 3, 240);
		    dimPainter.setAlign(0);
		    needsRedraw = true;
		}
		screenGraphics.setClip(0, 289, 240, 13);
		drawDialog(null, 10, 11);
		fillRect(screenGraphics, 2174723, 0, 289, 240, 13);
		drawScrollingText(bodyFont2, getStringAt(1, menuItemIds[0]), 240, 293, 0, 4);
		break;
	    }
	    if (code == 3) {
		break;
	    }
	    break;
	case 11: 
	    if (code == 0) {
		// Entering resets progress and the finish latch; screen 40 also decodes table 2 from /st
		// entries 6 and 7 before polling starts.
		loadProgress = 0;
		busyFlag         = false;
		if (screenId == 40) {
		    loadPackFile("/st", false);
		    loadStrings(2, readPackEntry(6, false, null),
				readPackEntry(7, false, null));
		    closePackFile();
		}
		break;
	    }
	    if (code == 1) {
		// The loader depends on the target: screen 40 polls Cache, screen 44 polls GameData2, and
		// all others call runLoadStep.
		switch (screenId) {
		case 23: 
		    pendingLoad2       = true;
		    if ((loadProgress = runLoadStep()) >= 28) {
			pendingLoad2     = false;
		    }
		    break;
		case 40: 
		    loadProgress = Cache.pollValue();
		    break;
		case 44: 
		    // Once the latch is set, screen 44 stops calling nextState and reports -1 directly.
		    if (!busyFlag) {
			loadProgress = GameData2.nextState();
		    } else {
			loadProgress = -1;
		    }
		    break;
		default:
		    if ((loadProgress = runLoadStep()) >= 28) {
			pendingLoad2     = false;
		    }
		    break;
		}
		// The first -1 only sets busyFlag; the next update's -1 pushes screenId. For screen 44,
		// nextState returning -1 sets the latch, and on the next frame the forced -1 performs the
		// push.
		if (loadProgress == -1) {
		    if (busyFlag) {
			if (screenId == 44 || screenId == 40) {
			    resetSprites();
			}
			pushState(screenId);
			// Sound restarts only when the current entry is 6 and chargingFlag is set; the flag is
			// cleared so this happens once.
			if (commandCodes[stateIndex] == 6 && chargingFlag) {
			    chargingFlag = false;
			    playSound(0, false);
			}
			scrollBy(1);
		    }
		    busyFlag         = true;
		} else {
		    if (loadProgress >= 100) {
			loadProgress = 100;
		    }
		}
		break;
	    }
	    if (code == 2) {
		// While a dialog is open, only the progress bar is drawn; the screen is cleared only while
		// progress is 0 or more.
		if (dialogOpen) {
		    if (loadProgress >= 0) {
			fillRect(screenGraphics, 0, 0, 0, 240, 320);
		    }
		    drawBars(296, 120, loadProgress);
		    break;
		}
		int j = 0;
		if (needsRedraw) {
		    // Other screens show the panel only once commandStep reaches 3; screens 40 and 44 show
		    // it from step 0.
		    if (screenId != 40 && screenId != 44) {
			j = 3;
		    }
		    Object obj = null;
		    // The tip panel needs iconSheet and is drawn only for screens 40 and 44; every other
		    // case takes the else branch and shows only the bar and caption.
		    if (iconSheet != null && (screenId == 44 || screenId == 40)) {
			fillRect(screenGraphics, 0, 0, 0, 240, 320);
			iconSheet.draw(screenGraphics, 4, 0, 20, 0);
			if (commandStep >= j) {
			    iconSheet.draw(screenGraphics, 5, 0, 0, 0);
			    smallFont.setAlign(0);
			    smallFont.drawTextCentered(screenGraphics, getStringAt(0, 94), 
								    85, 5, 0);
			    fillRect(screenGraphics, panelColor, 0, 110, 240, 150);
			    int j1 = iconSheet.frameWidth(14);
			    iconSheet.draw(screenGraphics, 14, 240 - j1 >> 1, 100, 0);
			}
			switch (screenId) {
			case 40: 
			    if (commandStep == 0) {
				// The tip is chosen once, at step 0: randomInRange(0, 11) with table 2 ids from 79
				// for gameMode 7, and randomInRange(0, 4) with ids from 28 otherwise.
				if (gameMode == 7) {
				    tipIndex = randomInRange(0, 11);
				} else {
				    tipIndex = randomInRange(0, 4);
				}
			    }
			    if (commandStep >= 0) {
				smallFont.drawTextAt(screenGraphics, getStringAt(0, 100), 70, 105, 
									     17);
				if (gameMode == 7) {
				    drawLabel(getStringAt(2, 79 + tipIndex), true);
				    needsRedraw = false;
				} else {
				    drawLabel(getStringAt(2, 28 + tipIndex), true);
				    needsRedraw = false;
				}
			    }
			    // The menu sprite is drawn only when the tip text just drawn leaves
			    // BitmapFont.charCount at 5 or less.
			    if (commandStep >= j && BitmapFont.charCount <= 5) {
				activeMenuA.drawAt(screenGraphics, 80, 220);
			    }
			    break;
			case 44: 
			    if (decodedStrings[3] != null) {
				// The hint id comes from GameData2.hintIds at hintCursor, and is used only once
				// table 3 has been decoded.
				String s1 = getStringAt(3, GameData2.hintIds[GameData2.hintCursor]);
				smallFont.drawTextAt(screenGraphics, getStringAt(0, 29), 70, 105, 
								     17);
				drawLabel(s1, false);
				needsRedraw = false;
			    }
			    break;
			default:
			    if (commandStep == 2) {
				tipIndex = randomInRange(0, 5);
			    }
			    if (commandStep >= 0 && decodedStrings[1] != null) {
				smallFont.drawTextAt(screenGraphics, getStringAt(0, 29), 70, 105, 
								     17);
				String s = getStringAt(1, 202 + tipIndex);
				drawLabel(s, true);
				needsRedraw = false;
			    }
			    break;
			}
		    } else {
			fillRect(screenGraphics, 0, 0, 0, 240, 320);
			drawBars(227, 120, loadProgress);
			bodyFont2.setAlign(0);
			bodyFont2.drawTextAt(screenGraphics, getStringAt(0, 96).toUpperCase(), 120, 227 - bodyFont2.lineHeight() - 3, 17);
			// This break skips the caption and bar below, which this branch has already drawn.
			break;
		    }
		}
		// Whenever the panel path was taken, the caption and bar are drawn on every paint, even
		// after needsRedraw is cleared.
		bodyFont2.setAlign(0);
		bodyFont2.drawTextAt(screenGraphics, getStringAt(0, 96).toUpperCase(), 120, 227 - bodyFont2.lineHeight() - 3, 17);
		bodyFont2.setAlign(0);
		drawBars(227, 120, loadProgress);
		break;
	    }
	    if (code == 3) {
		dialogPanel      = null;
		dialogOpen      = false;
		activeMenuA = null;
		break;
	    }
	    break;
	case 12: 
	    if (code == 0) {
		new Sprite(iconSheet, 4, 0);
		break;
	    }
	    if (code == 1) {
		break;
	    }
	    if (code == 2) {
		break;
	    }
	    if (code == 3) {
		break;
	    }
	    break;
	case 20: 
	    if (code == 0) {
		// A saved record 3 restores the look of the player sprite: the palette is rebuilt from
		// colorChoices, and the sprite is flipped when caseMode is 0.
		if (hasRecord(3)) {
		    cursorIndex      = 1;
		    saveOrLoad(false, 3);
		    initCursorSprite();
		    activeMenuA = newRootNode();
		    activeMenuA.painter.setAlign(0);
		    int[] palette = buildPalette(rowOffsets, colorChoices);
		    activeMenuA.painter.setPixels(palette, 0, null);
		    activeMenuA.flipped = caseMode == 0;
		    confirmed        = true;
		} else {
		    cursorIndex      = 0;
		    confirmed        = false;
		}
		break;
	    }
	    if (code == 1) {
		handleInput();
		break;
	    }
	    if (code == 2) {
		drawCurrentScreen();
		break;
	    }
	    break;
	case 21: 
	    if (code == 0) {
		// Entering starts an empty name with caseMode 0 and typing turned off.
		inputBuffer      = "";
		playerName           = "";
		caseMode   = 0;
		inputActive     = false;
		seatCounts[0]       = 0;
		cursorIndex          = 0;
		break;
	    }
	    if (code == 1) {
		// While not typing, bits 4112 or 8256 toggle caseMode between 0 and 1: (0 + 3) % 2 is 1
		// and (1 + 3) % 2 is 0.
		if ((keyState & 16384) != 0 || (keyState & 33024) != 0);
		else if (((keyState & 4112) != 0 || (keyState & 8256) != 0) &&
		    !inputActive) {
		    if (!inputActive) {
			caseMode   = (byte) ((caseMode + 1 + 2) % 2);
		    }
		    seatCounts[0]       = 0;
		} else if ((keyState & 0x50020) != 0 && !inputActive) {
		    inputActive     = true;
		    break;
		}
		// Bit 131072 first deletes the last character, then leaves typing once the buffer is
		// empty, and outside typing clears the entry and pops both stacks.
		if ((keyState & 131072) != 0) {
		    if (inputActive) {
			if (inputBuffer.length() == 0) {
			    playerName           = "";
			    inputBuffer      = "";
			    charIdx         = 0;
			    charRepeat   = 0;
			    charTimer       = 0;
			    inputActive     = false;
			    break;
			} else {
			    playerName           = inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
			    resetNameEntry();
			    break;
			}
		    } else {
			playerName           = "";
			caseMode   = 0;
			inputBuffer      = "";
			charIdx         = 0;
			charRepeat   = 0;
			charTimer       = 0;
			popState();
			popState2();
			break;
		    }
		}
		if (inputActive) {
		    // Bits 1 to 512 select key rows 0 to 9 of charMap; later tests override earlier ones,
		    // so the highest set bit wins.
		    int i = -1;
		    if ((keyState & 1) != 0) {
			i      = 0;
		    }
		    if ((keyState & 2) != 0) {
			i      = 1;
		    }
		    if ((keyState & 4) != 0) {
			i      = 2;
		    }
		    if ((keyState & 8) != 0) {
			i      = 3;
		    }
		    if ((keyState & 16) != 0) {
			i      = 4;
		    }
		    if ((keyState & 32) != 0) {
			i      = 5;
		    }
		    if ((keyState & 64) != 0) {
			i      = 6;
		    }
		    if ((keyState & 128) != 0) {
			i      = 7;
		    }
		    if ((keyState & 256) != 0) {
			i      = 8;
		    }
		    if ((keyState & 512) != 0) {
			i      = 9;
		    }
		    if (i >= 0) {
			// Pressing the same key again cycles charRepeat within that key's row, while another
			// key commits the pending character first. For example, a row of three characters
			// gives indices 0, 1, 2, 0.
			if (i == charIdx) {
			    charRepeat   = (charRepeat + 1) % charMap[charIdx].length;
			} else {
			    saveName();
			    charRepeat   = 0;
			}
			charIdx         = i;
			char c;
			char c1 = c = charMap[charIdx][charRepeat];
			// A character is only shown while the committed name is shorter than 8, which caps the
			// name at 8 characters; the pending character waits 8 frames.
			if (playerName.length() < 8) {
			    charTimer       = 8;
			    inputBuffer      = new StringBuffer().append(playerName).append(c1).toString();
			}
			// A row with a single character is committed on the next frame.
			if (charMap[charIdx].length <= 1) {
			    charTimer       = 1;
			}
		    } else if (charTimer > 0) {
			// The pending character is committed when its timer runs out or when bit 8192 is set.
			if (--charTimer == 0 || (keyState & 8192) != 0) {
			    saveName();
			}
		    }
		    // Bit 262144 copies inputBuffer into playerName and accepts it only if at least 3
		    // characters remain after trimming; caseMode is then stored at byteTableD[11].
		    if ((keyState & 262144) != 0 && 
			(playerName = inputBuffer).trim().length() >= 3) {
			cursorRow              = 11;
			byteTableD[cursorRow]              = caseMode;
			pushValue(22);
		    }
		    break;
		}
		break;
	    }
	    if (code == 2) {
		drawListScreen();
		break;
	    }
	    break;
	case 22: 
	    if (code == 0) {
		activeMenuA = new Sprite(footerImage, 0, 0);
		int[] palette = buildPalette(rowOffsets, colorChoices);
		activeMenuA.painter.setPixels(palette, 0, null);
		activeMenuA.flipped = byteTableD[11] == 0;
		// slotLevels is created only once: slot 0 holds the number of label texts, slot 1 holds 3,
		// and slots 2 to 8 hold 1.
		if (slotLevels == null) {
		    slotLevels               = new byte[9][2];
		    slotLevels[0][1]         = (byte) labelTexts.length;
		    slotLevels[1][1]                 = 3;
		    for (int l = 2; l < slotLevels.length; l++) {
			slotLevels[l][1]               = 1;
		    }
		}
		break;
	    }
	    if (code == 1) {
		updateAlert();
		break;
	    }
	    if (code == 2) {
		drawStatusBar();
		break;
	    }
	    break;
	case 23: 
	    if (code == 0) {
		activeMenuC  = new Sprite(footerImage, 0, 0);
		int[] palette = buildPalette(rowOffsets, colorChoices);
		activeMenuC.painter.setPixels(palette, 0, null);
		activeMenuA = new Sprite(headerPainter, 5, 0);
		activeMenuB = new Sprite(headerPainter, 6, 0);
		// Record 3 is saved on entry, before the tables are synced and sorted and the first
		// selectable slot is found.
		saveOrLoad(true, 3);
		activeMenuC.flipped = caseMode == 0;
		syncLevelColors();
		sortTables();
		cursorSlot            = findNextSelectable();
		break;
	    }
	    if (code == 1) {
		if (screenState == 35) {
		    if ((keyState & 131072) != 0) {
			popState();
			break;
		    }
		} else if (screenState == 32) {
		    if ((keyState & 131072) != 0) {
			popState();
			break;
		    }
		    if ((keyState & 0x50020) != 0) {
			saveOrLoad(true, 3);
			pushState(6);
			cursorIndex      = 2;
			pushState2(11);
			pushValue(100);
			break;
		    }
		} else {
		    updateCursor();
		    // The code at the cursor selects the action: 28 opens sub-screen 31, 23 to 27 pick
		    // rewards 0 to 4, and any other code is an item with ten shorts per entry in
		    // costTableA. For example, code 3 compares against entry 37.
		    byte byte0 = actionTable[actionRow][cursorSlot];
		    if ((keyState & 131072) != 0) {
			pushState2(32);
		    } else if ((keyState & 0x50020) != 0) {
			if (byte0 == 28) {
			    pushValue(24);
			    pushState2(31);
			} else if (byte0 >= 23 && byte0 <= 27) {
			    GameData2.selectReward((byte) (byte0 - 23));
			    byte byte1 = GameData2.rewards[byte0 - 23];
			    GameData2.applyReward(byte1);
			    pushValue(43);
			    stopCurrentSound();
			} else {
			    // The item is taken only when ratingToDelay(playerRating) is no more than field 7
			    // of its entry; otherwise sub-screen 35 is shown.
			    int i1 = ratingToDelay(playerRating);
			    if (i1 <= costTableA[byte0 * 10 + 7]) {
				updateTurn(true);
				byte byte2 = byte0;
				// Item codes above 0 that fall within extraBytes are marked as taken.
				if (byte0 > 0 && byte2 < extraBytes.length) {
				    extraBytes[byte2] = 1;
				}
			    } else {
				pushState2(35);
			    }
			}
		    }
		    if (advanceKeyCombo(11)) {
			advanceFrame();
		    }
		    break;
		}
		break;
	    }
	    if (code == 2) {
		drawRankingScreen();
		break;
	    }
	    break;
	case 24: 
	    if (code == 0) {
		resetHistory();
		break;
	    }
	    if (code == 1) {
		// Left and right move between the two entries of sub-screen 31 and stop at 0 and 1 without
		// wrapping.
		if ((keyState & 16388) != 0 && screenState == 31) {
		    if (cursorIndex > 0) {
			cursorIndex--;
		    }
		} else if ((keyState & 33024) != 0 && screenState == 31) {
		    if (cursorIndex < 1) {
			cursorIndex++;
		    }
		} else if ((keyState & 131072) != 0) {
		    if (screenState == 31) {
			popState2();
			popState();
		    } else if (screenState == 32) {
			popState();
		    } else if (screenState == 34) {
			popState();
		    }
		} else if ((keyState & 0x50020) != 0) {
		    switch (screenState) {
		    case 31: 
			if (cursorIndex == 0) {
			    pushState2(32);
			} else if (cursorIndex == 1) {
			    pushState2(34);
			}
			break;
		    case 32: 
			// Confirming sub-screen 32 saves record 3 and queues states 6, 11 and 100 with
			// cursorIndex 2, the same steps as sub-screen 32 of state 23.
			saveOrLoad(true, 3);
			pushState(6);
			cursorIndex      = 2;
			pushState2(11);
			pushValue(100);
			break;
		    }
		}
		// Sub-screen 34 edits colours: up and down move between colorSlots, and left and right
		// cycle that slot's choice with wrapping. For example, with 4 options, moving left from 0
		// gives 3; the sprite palette is rebuilt after each change.
		if (screenState == 34) {
		    int slot = colorSlots[cursorIndex];
		    int length = colorOptions[slot].length;
		    if ((keyState & 16388) != 0) {
			if (cursorIndex > 0) {
			    cursorIndex--;
			    break;
			}
		    } else if ((keyState & 33024) != 0) {
			if (cursorIndex < colorSlots.length - 1) {
			    cursorIndex++;
			    break;
			}
		    } else {
			if ((keyState & 4112) != 0) {
			    if (colorChoices[slot] > 0) {
				colorChoices[slot]--;
			    } else {
				colorChoices[slot] = (byte) (length - 1);
			    }
			    int[] palette = buildPalette(rowOffsets, colorChoices);
			    activeMenuA.painter.setPixels(palette, 0, null);
			    break;
			}
			if ((keyState & 8256) != 0) {
			    if (colorChoices[slot] < length - 1) {
				colorChoices[slot]++;
			    } else {
				colorChoices[slot] = 0;
			    }
			    int[] palette = buildPalette(rowOffsets, colorChoices);
			    activeMenuA.painter.setPixels(palette, 0, null);
			}
		    }
		}
		break;
	    }
	    if (code == 2) {
		drawSummaryScreen();
		break;
	    }
	    break;
	case 26: 
	    if (code == 0) {
		drawPageScreen();
		break;
	    }
	    if (code == 1) {
		drawQuizPanel();
		break;
	    }
	    if (code == 2) {
		drawSetup();
		break;
	    }
	    break;
	case 30: 
	    if (code == 0) { 
		// The sound starts only when audioAvailable is false.
		if (!audioAvailable) playSound(0, false);
		setMode(5);
		break;
	    }
	    if (code == 1) {
		handleInput();
		break;
	    }
	    if (code == 2) {
		drawCurrentScreen();
		break;
	    }
	    break;
	case 31: 
	    if (code == 0) {
		break;
	    }
	    if (code == 1) {
		// A completed key combination numbered 0 sets GameData2.stage to 4 before input is
		// handled.
		if (advanceKeyCombo(0)) {
		    GameData2.stage = 4;
		}
		handleInput();
		break;
	    }
	    if (code == 2) {
		drawCurrentScreen();
		break;
	    }
	    break;
	case 40: 
	    if (code == 0) {
		// The previous game model is dropped before the cache is moved toward state 3; the sound
		// is restarted unless the cache is already in state 1.
		gameModel = null;
		if (Cache.state != 1) {
		    playSound(-1, false);
		}
		Cache.targetState   = 3; 
		break;
	    }
	    if (code == 1) {
		Cache.ticks++;
		break;
	    }
	    if (code == 2) {
		int next;
		// The response is polled in paint; the first value other than -1 frees the cache and
		// pushes that state unless it equals the current entry.
		if ((next = cache.pollResponse()) != -1) {
		    Cache.clear();
		    cache = null;
		    collectGarbage();
		    if (commandCodes[stateIndex] != next) {
			pushState(next);
		    }
		}
		break;
	    }
	    break;
	case 41: 
	    if (code == 1) {
		switch (controlMode) {
		case 3: 
		    // Control mode 3 shakes the view by random offsets of -5 to 5 for five updates and
		    // then ends through stepPriceTowardTarget; any other mode pops right away.
		    shakeCount++;
		    shakeX = randomInRange(-5, 5);
		    shakeY = randomInRange(-5, 5);
		    if (shakeCount >= 5) {
			gameOver  = true;
			stepPriceTowardTarget();
		    }
		    break;
		default:
		    popState2();
		    break;
		}
		if (gameOver) {
		    popState2();
		}
		break;
	    }
	    if (code == 2) {
		fillRect(screenGraphics, 0, 0, 0, 240, 320);
		screenGraphics.setClip(0, 0, 240, 320);
		if (!gameOver) {
		    drawSoftKeys(17, -1, false);
		}
		// Bit 131072 ends the shake early, except in control mode 2.
		if ((keyState & 131072) != 0 && controlMode != 2) {
		    gameOver  = true;
		    stepPriceTowardTarget();
		}
		break;
	    }
	    break;
	case 42: 
	    if (code == 1) {
		switch (menuMode) {
		case 0: 
		    handleKeyInput();
		    break;
		case 1: 
		    if ((keyState & 33024) != 0) {
			cursorIndex++;
			// The cursor wraps in both directions, and each level stays between 1 and 6.
			if (cursorIndex >= menuItemIds.length) {
			    cursorIndex      = 0;
			    break;
			}
		    } else if ((keyState & 16388) != 0) {
			cursorIndex--;
			if (cursorIndex < 0) {
			    cursorIndex      = menuItemIds.length - 1;
			    break;
			}
		    } else if ((keyState & 4112) != 0) {
			levelChoices[cursorIndex]--;
			if (levelChoices[cursorIndex] < 1) {
			    levelChoices[cursorIndex] = 1;
			    break;
			}
		    } else if ((keyState & 8256) != 0) {
			levelChoices[cursorIndex]++;
			if (levelChoices[cursorIndex] > 6) {
			    levelChoices[cursorIndex] = 6;
			    break;
			}
		    } else if ((keyState & 131072) != 0) {
			// Leaving stores levelChoices through Cache.store before popping both stacks.
			Cache.store.save(levelChoices);
			popState();
			popState2();
		    }
		    break;
		default:
		    break;
		}
		break;
	    }
	    if (code == 2) {
		fillRect(screenGraphics, 3417482, 0, 0, 240, 320);
		menuSwitch: switch (menuMode) {
		case 0: 
		    String s = getStringAt(0, 31);
		    switch (screenState) {
		    case 21: 
			drawTitledDialog(null, 14, 13, getStringAt(0, menuItemIds[0]));
			break menuSwitch;
		    case 29: 
			drawTitledDialog(null, 14, 13,
				   getStringAt(2, menuItemIds[0]));
			break menuSwitch;
		    case 23: 
			drawTitledDialog(null, 14, 13, getStringAt(0, menuItemIds[0]));
			break menuSwitch;
		    case 20: 
		    case 28: 
			// The right soft key is hidden while the selected item id is 114.
			drawTitledDialog(s, 10, menuItemIds[cursorIndex] == 114 ? -1 : 11, null);
			arrowImage.draw(screenGraphics, 4, 3, 46, 0);
			fillRect(screenGraphics, 3554362, 0, 52, 240, 13);
			bodyFont2.setAlign(0);
			String s1 = getStringAt(2, 96);
			// '#' is replaced by the digit of Cache.selected + 1. For example, selected 0 gives
			// char 49, '1'; this holds only for single digits.
			s1 = s1.replace('#', (char) (48 + Cache.selected + 1));
			bodyFont2.drawTextAt(screenGraphics, s1, 120, 58, 3);
			drawStatisticsPage(0);
			drawMenuItems(0, 174, 2);
			break menuSwitch;
		    case 25: 
			drawTitledDialog(s, 10, menuItemIds[cursorIndex] == 114 ? -1 : 11, null);
			drawMenuItems(0, 137, 2);
			break menuSwitch;
		    case 22: 
			drawTitledDialog(getStringAt(0, 4), 10, 11, null);
			drawMenuItems(0, 147, 0);
			break menuSwitch;
		    case 24: 
			drawTitledDialog(null, 14, 13, getStringAt(2, menuItemIds[0]));
			break menuSwitch;
		    case 26: 
			drawSpeedPanel();
			break menuSwitch;
		    case 27: 
			drawPriceChart();
			break;
		    }
		    break;
		case 1: 
		    drawMenuScreen();
		    break;
		default:
		    break;
		}
		break;
	    }
	    break;
	case 43: 
	    if (code == 0) {
		if (GameData2.state == 0) {
		    saveSlot();
		    cache          = null;
		    collectGarbage();
		}
		stopCurrentSound();
		enterStage(44);         
		gameModel          = null;
		gameModel         = new GameData2(); 
		break;
	    }
	    break;
	case 44: 
	    if (code == 1) {
		Cache.ticks++;
		if (commandCodes[stateIndex] < 30) {
		    collectGarbage();
		}
		break;
	    }
	    if (code == 2) {
		int i = gameModel.pollState();
		if (commandCodes[stateIndex] != 42 && i != commandCodes[stateIndex]) {
		    pushState(i);
		}
		break;
	    }
	    break;
	case 51: 
	    if (code == 0) {
		// Record 13 is loaded when present, but choiceArr[4] is always forced to 2 afterwards.
		if (hasRecord(13)) {
		    saveOrLoad(false, 13);
		}
		choiceArr[4]     = 2;
		break;
	    }
	    if (code == 1) {
		if ((keyState & 16388) != 0) {
		    cursorIndex--;
		    if (cursorIndex < 0) {
			cursorIndex      = 0;
		    }
		    resetTextX(0);
		    break;
		}
		if ((keyState & 33024) != 0) {
		    cursorIndex++;
		    // Down stops at the last row rather than wrapping, while left and right below wrap
		    // within itemHints[row].
		    if (cursorIndex >= menuItemIds.length - 1) {
			cursorIndex      = menuItemIds.length - 1;
		    }
		    resetTextX(0);
		    break;
		}
		if ((keyState & 4112) != 0) {
		    int i;
		    int j;
		    if ((j = (i = choiceArr[cursorIndex]) - 1) < 0) {
			choiceArr[cursorIndex]     = itemHints[cursorIndex].length - 1;
			break;
		    }
		    choiceArr[cursorIndex]     = j;
		    break;
		}
		if ((keyState & 8256) != 0) {
		    int j;
		    int k;
		    if ((k = (j = choiceArr[cursorIndex]) + 1) >= itemHints[cursorIndex].length) {
			choiceArr[cursorIndex]     = 0;
			break;
		    }
		    choiceArr[cursorIndex]     = k;
		    break;
		}
		if ((keyState & 131072) != 0) {
		    popState();
		    popState2();
		} else if ((keyState & 0x50020) != 0) {
		    // Confirming saves record 2; game mode 5 also saves record 13 and copies the first
		    // five choices into seatCounts, and mode 6 queues state 54.
		    saveOrLoad(true, 2);
		    if (gameMode == 5) {
			pushState2(8);
			saveOrLoad(true, 13);
			System.arraycopy(choiceArr, 0, seatCounts, 0, 5);
			initResources();
			resetSelection();
		    } else if (gameMode == 6) {
			pushState2(9);
			pushValue(54);
		    }
		}
		break;
	    }
	    if (code == 2) {
		drawNumberPadScreen();
		break;
	    }
	    break;
	case 52: 
	    if (code == 1) {
		handleNavigation();
		break;
	    }
	    if (code == 2) {
		drawSetupPanel();
		break;
	    }
	    break;
	case 53: 
	    if (code == 0) {
		if (hasRecord(6)) {
		    cursorIndex      = 1;
		    saveOrLoad(false, 6);
		    initCursorSprite();
		    activeMenuA = newRootNode();
		    // Same as state 20, but using record 6, with the colour table built from the selected
		    // card id.
		    int k = cardIds[selectedCard];
		    footerImage.setAlign(0);
		    footerImage.setPixels(buildColorTable(k), 0, null);
		    activeMenuA.flipped = byteTableD[k] == 0;
		    confirmed        = true;
		} else {
		    cursorIndex      = 0;
		    confirmed        = false;
		}
		// currentRecord is 2 on every entry, whether or not record 6 exists.
		currentRecord              = 2;
		break;
	    }
	    if (code == 1) {
		handleInput();
		break;
	    }
	    if (code == 2) {
		drawCurrentScreen();
		break;
	    }
	    break;
	case 54: 
	    if (code == 0) {
		resetSelection();
		break;
	    }
	    if (code == 1) {
		handleNavigation();
		break;
	    }
	    if (code == 2) {
		drawSetupPanel();
		break;
	    }
	    break;
	case 55: 
	    if (code == 0) {
		enterStage(56); 
		break;
	    }
	    break;
	case 56: 
	    if (code == 0) {
		startQuiz(true);
		break;
	    }
	    break;
	case 57: 
	    if (code == 0) {
		// menuBytes holds 11 bytes per record: byte 5 picks the sprite in spriteArrayC and byte 6
		// its alignment.
		spriteArrayC[menuBytes[currentRecord * 11 + 5]].setAlign(menuBytes[currentRecord * 11 + 6]);
		promptVisible = false;
		promptTimer = 0;
		break;
	    }
	    if (code == 1) {
		boolean flag = isPlaying();
		int j = 3 - dealerOffset();
		int k = currentSeat();
		int k1 = 0;
		boolean flag1 = false;
		// lastDirection 0 or all cards dealt means a result; when cards ran out, dealerOffset is
		// read with cardsDealt lowered by one, which gives the offset of the last deal, and k1
		// marks that case.
		if (lastDirection == 0 || cardsDealt >= cardsTotal) {
		    if (lastDirection != 0) {
			k1 = 1;
			flag1 = true;
			promptVisible = true;
			cardsDealt--;
			j = 3 - dealerOffset();
			cardsDealt++;
		    }
		} else if (lastDirection > 0) {
		    flag1 = true;
		} else {
		    promptVisible = true;
		}
		if (promptVisible) {
		    if ((keyState & 0x50020) != 0) {
			if (lastDirection == 0 || flag1 && k1 == 0
			    || !flag1 && !audioAvailable) {
			    // The marks of the current seat and its partner slot are cleared before the next
			    // pairing.
			    if (hasMarks(k)) {
				int l1 = slotOf(k);
				gridFlags[k][l1]       = 0;
				gridFlags[k][partnerOf(l1)] = 0;
			    }
			    int unusedSlot = 0;
			    int i;
			    if (k == j) {
				i = partnerOf(selectedCard);
			    } else {
				i = winnerSlot(k, 
							 partnerOf(slotOf(k)));
			    }
			    cursorRow              = cardIds[selectedCard];
			    if (flag) {
				if (k == j) {
				    // When isPlaying is true, the chosen index moves within its block of four to
				    // the other pair. For example, 5 becomes 6 and 7 becomes 4; off the dealer
				    // seat the index is doubled.
				    int k2 = i / 4;
				    if (i % 4 < 2) {
					i      = (k2 << 2) + 2;
				    } else {
					i      = k2 << 2;
				    }
				} else {
				    i      <<= 1;
				}
				// The partners of the chosen slot and of the selected card fill the alt and source
				// fields, and slot i fills randomB, cursorA and cursorB.
				int i2 = partnerOf(i);
				int j2 = partnerOf(selectedCard);
				sourceA       = cardIds[j2];
				cursorC     = cardRanks[j2][0];
				cursorD     = cardRanks[j2][1];
				altA        = cardIds[i2];
				altB          = cardRanks[i2][0];
				altC          = cardRanks[i2][1];
			    }
			    randomB             = cardIds[i];
			    cursorA               = cardRanks[i][0];
			    cursorB               = cardRanks[i][1];
			    updateTurnPrep();
			} else if (k1 != 0) {
			    if (audioAvailable) {
				// countA index 0 is used for records above 3 and index 1 otherwise; the record is
				// saved before the stage reloads.
				int j1 = currentRecord > 3 ? 0 : 1;
				countA[j1]++;
				saveOrLoad(true, 3);
				reloadStage(false, true);
			    } else {
				boolean flag4 = currentRecord == 2;
				// Record 2 leads to state 59 when the platform reports more; otherwise screen 6 is
				// queued.
				if (flag4 && PlatformInfo.hasMore()) {
				    pushState(59); 
				} else {
				    queueScreen(6);
				}
				resetRecord(6);
			    }
			} else if (k1 == 0) {
			    if (hasMarks(k)) {
				int l = slotOf(k);
				gridFlags[k][l]       = 0;
				gridFlags[k][partnerOf(l)] = 0;
			    }
			    if (audioAvailable) {
				boolean flag3 = false;
				reloadStage(false, false);
			    }
			}
		    } else if ((keyState & 131072) != 0) {
			if (!flag1 && !audioAvailable &&
			    lastDirection != 0) {
			    clearChoice();
			    playSound(0, false);
			    pushState(6);
			}
		    }
		}
		break;
	    }
	    if (code == 2) {
		int showLabel = 0;
		boolean flag5 = isPlaying();
		int j = 3 - dealerOffset();
		int k = currentSeat();
		int leftKey = -1;
		int rightKey = 11;
		int messageId = -1;
		// Choose which message and soft keys go with the current direction and deal count; with
		// cards left, a positive direction shows the bracket label and seat 3 adds message 200.
		if (lastDirection != 0) {
		    if (cardsDealt < cardsTotal) {
			if (lastDirection > 0) {
			    showLabel = 1;
			    if (k == 3) {
				messageId = 200;
			    }
			} else if (audioAvailable) {
			    messageId = 199;
			    leftKey = -1;
			} else {
			    messageId = 196;
			    leftKey = 14;
			    rightKey = 13;
			}
		    } else {
			messageId = 197;
			showLabel = 1;
			cardsDealt--;
			j = 3 - dealerOffset();
			cardsDealt++;
		    }
		}
		if (!promptVisible) {
		    leftKey = -1;
		    rightKey = -1;
		}
		drawFilledBox(screenGraphics, 0, 0, 0, 240, 320);
		drawTitledDialog(getStringAt(1, 35), leftKey, rightKey, null);
		// The shift binds after the subtraction, so rows equal 1 << (3 - j), doubled when playing.
		// For example, j 0 gives 8 rows, and k2 centres them: with a frame height of 30, (320 - 8
		// * 35) / 2 = 20.
		int i = 1 << 3 - j + (flag5 ? 1 : 0);
		int l = 0;
		int i2 = headerPainter.frameWidth(2);
		int j2 = headerPainter.frameHeight(2);
		int k2 = 320 - i * (j2 + 5) >> 1;
		int l2 = flag5 ? i * j2 + ((i >> 1) - 1) * 6 - j2 * 2 : i * j2 + (i - 1) * 5 - j2;
		drawHand(0, k2, 0, i);
		int[] bounds = boundsBuffer;
		boundsBuffer[1] = 0;
		bounds[0] = 0;
		int i3 = i2 + 0;
		drawBracket(i3, k2 + (flag5 ? j2 : j2 >> 1), (198 - i3) / (4 - j), l2, 
						    gridFlags, j, 255, 16711680);
		int temp;
		// temp is the size of the final round, or a full round when the total divides evenly. For
		// example, 15 cards at 4 per round give 3, so the sprite appears once 3 or fewer cards
		// remain, and always while playing.
		if ((temp = cardsTotal % cardsPerRound) == 0) {
		    temp = cardsPerRound;
		}
		if (cardsTotal - cardsDealt <= temp || flag5) {
		    BitmapFont bitmapfont = spriteArrayC[menuBytes[currentRecord * 11 + 5]];
		    bitmapfont.drawFrameCentered(screenGraphics, 0, 0, 198 + bitmapfont.frameWidth(0) / 2, 174 + bitmapfont.frameHeight(0));
		}
		if (boundsBuffer[0] != 0 && showLabel != 0) {
		    int i5 = boundsBuffer[0];
		    int j5 = boundsBuffer[1];
		    int k5 = i5;
		    String s = getStringAt(1, 170).toUpperCase();
		    int l5 = bodyFont2.measure(s) + 3;
		    // The label box is centred on the x that drawBracket reported, 3 px wider than the
		    // text and placed 4 px above the reported y.
		    int i6 = k5 - l5 / 2;
		    int j6 = j5 - 4;
		    screenGraphics.setColor(16776960);
		    screenGraphics.drawRect(i6, j6, l5, 8);
		    fillScreenRect(3350455, i6 + 1, j6 + 1, l5 - 1, 7);
		    bodyFont2.drawTextAt(screenGraphics, s, i6 + 2, j6 + 2, 20);
		}
		if (promptVisible && lastDirection != 0 && 
		    messageId != -1) {
		    String s1 = getStringAt(1, messageId);
		    smallFont.measureText(s1);
		    // The message box is centred on screen with 8 px of padding on each side of the
		    // measured text.
		    int j5 = (240 - (BitmapFont.textWidth + 16)) / 2;
		    int l5 = (320 - (BitmapFont.textHeight + 16)) / 2;
		    screenGraphics.setColor(1613039);
		    screenGraphics.drawRect(j5, l5, BitmapFont.textWidth + 16, BitmapFont.textHeight + 16);
		    fillScreenRect(6052956, j5 + 1, l5 + 1, BitmapFont.textWidth + 15, BitmapFont.textHeight + 15);
		    smallFont.setAlign(0);
		    smallFont.drawTextCentered(screenGraphics, s1, 120, l5 + 10, 17);
		}
		break;
	    }
	    break;
	case 58: 
	    if (code == 0) {
		stopCurrentSound();
		// Leaving play frees every font and sheet and the session, then saves record 15, before
		// the platform dialog is shown.
		BitmapFont.reset();
		saveSlot();
		smallFont    = null;
		iconSheet   = null;
		bodyFont2    = null;
		headerPainter= null;
		buttonImage= null;
		GameData2.session    = null;
		buttonFont = null;
		labelFont   = null;
		arrowImage2      = null;
		popupPanel   = null;
		helpPanel = null;
		collectGarbage();
		loadFlag  = false;
		dialogOpen      = true;
		saveOrLoad(true, 15);
		PlatformInfo.showDialog(getStringAt(0, 96), 0);
		break;
	    }
	    if (code == 1) {
		int j = 0;
		// Key bits map to codes for PlatformInfo.isEnabled; the first mask that matches decides,
		// and the transition runs only when the platform enables that code.
		if ((keyState & 65568) != 0) {
		    j      = 25;
		} else if ((keyState & 0x50020) != 0) {
		    j      = 25;
		} else if ((keyState & 0x20000) != 0) {
		    j      = 26;
		} else if ((keyState & 0x4004) != 0) {
		    j      = 21;
		} else if ((keyState & 0x8100) != 0) {
		    j      = 32;
		} else if ((keyState & 0x1010) != 0) {
		    j      = 23;
		} else if ((keyState & 0x2040) != 0) {
		    j      = 24;
		} else if ((keyState & 4) != 0) {
		    j      = 21;
		} else if ((keyState & 0x10) != 0) {
		    j      = 23;
		} else if ((keyState & 0x20) != 0) {
		    j      = 25;
		} else if ((keyState & 0x40) != 0) {
		    j      = 24;
		} else if ((keyState & 0x100) != 0) {
		    j      = 32;
		}
		boolean flag2;
		if (flag2 = PlatformInfo.isEnabled(j)) {
		    stepTransition();
		}
		break;
	    }
	    if (code == 2) {
		Graphics graphics = screenGraphics;
		PlatformInfo.paint(graphics);
		break;
	    }
	    break;
	case 59: 
	    if (code == 1) {
		// Any key continues to state 58, while the second line blinks on the same six-tick cycle
		// as the other prompts.
		if (keyState != 0) {
		    pushState(58); 
		}
		break;
	    }
	    if (code == 2) {
		drawDialog(null, -1, -1);
		String s2 = getStringAt(1, 357);
		fillRect(screenGraphics, 2185236, 0, 65, 240, 190);
		smallFont.setAlign(0);
		smallFont.drawTextWrapped(screenGraphics, s2, 120, 160, 3, 225, true);
		if (animTick % 12 < 6) {
		    String s4 = getStringAt(1, 358);
		    smallFont.drawTextWrapped(screenGraphics, s4, 120, 230, 3, 225, true);
		}
		break;
	    }
	    break;
	case 61: 
	    if (code == 1) {
		// Confirming loads the palette and returns to the state saved in returnState.
		if ((keyState & 0x50020) != 0) {
		    ensurePaletteLoaded();
		    pushState(returnState);
		}
		break;
	    }
	    if (code == 2) {
		drawDialog(null, -1, 9);
		String s3 = getStringAt(1, 350);
		fillRect(screenGraphics, 2185236, 0, 65, 240, 190);
		smallFont.setAlign(0);
		smallFont.drawTextWrapped(screenGraphics, s3, 120, 160, 3, 235, true);
		break;
	    }
	    break;
	case 62: 
	    if (code == 1) {
		// runLoadStep is called once per update until it reports -1, then state 3 is pushed; the
		// bar is painted only while progress is 0 or more.
		loadProgress = runLoadStep();
		if (loadProgress == -1) {
		    pushState(3);
		}
		break;
	    }
	    if (code == 2) {
		if (loadProgress >= 0) {
		    fillRect(screenGraphics, 0, 0, 0, 240, 320);
		    int i = 0;
		    smallFont.drawTextAt(screenGraphics, getStringAt(0, 96).toUpperCase(), 120, 207 - smallFont.lineHeight() - 3, 17);
		    drawBars(296, 240, loadProgress);
		}
		break;
	    }
	    break;
	case 99: 
	    if (code == 0) {
		enterStage(23); 
		break;
	    }
	    break;
	case 100: 
	    if (code == 0) {
		// pendingLoad2 is cleared before main state 6 is entered.
		pendingLoad2 = false;
		enterStage(6);
		break;
	    }
	    break;
	default:
	    break;
	}
    }
}
