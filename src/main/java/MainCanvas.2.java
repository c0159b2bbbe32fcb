/*
 * Runs the game's screens as a state machine: stateEvent takes a state id and a phase, and each
 * case loads what that screen needs, reads the keys pressed this tick from keyState, paints to the
 * shared Graphics gfx and moves on through setState, changeStateNow, loadState, pushSubState or
 * popSubState. Almost all data sits in static fields shared by every state (fonts and sprites,
 * text tables, record-backed settings and profile bytes, shop and bracket tables), so one state
 * fills in what a later state reads. Long loads are split into one step per tick: the splash
 * builds its fonts over several ticks, and the loading state polls a loader until it returns -1
 * before it jumps to targetState. Most screens draw their static parts only while redraw is set,
 * and repaint small strips such as tickers and progress bars on every frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
    private static int keyBase = 716130;
    private static int keyStep = 295480;
    private static int keyMix = 77836;
    private static int frameOuter = 5;
    /**
     * Reaching static fields through a cast null reference is legal Java: the access is resolved
     * by type, so null is never dereferenced. The expression stores half of (frameOuter -
     * frameInner) into frameHalfGap and adds that half again, so frameGap is the difference
     * rounded down to an even number; a difference of 5 gives 2 + 2 = 4.
     */
    private static int frameGap = (((MainCanvas) null).frameHalfGap = ((MainCanvas) null).frameOuter - ((MainCanvas) null).frameInner >> 1) + (((MainCanvas) null).frameOuter - ((MainCanvas) null).frameInner >> 1);
    private static int panelColor = 21289;
    private static int splashSpan = 50;
    /**
     * Five rows of RGB colours written as decimal ints; the first row has three entries and the
     * others five, so any reader must use each row's own length.
     */
    private static int[][] colorRamps = {{14342874, 10724259, 5460819}, {3064831, 2274295, 2267630, 2266075, 1143233},
            {9430362, 10015822, 8569924, 40971, 4427342}, {16568686, 16562231, 16098054, 15235400, 12744458},
            {16533252, 16713489, 12460800, 11536899, 5637376}};
    private static int[] slotWidths = {50, 30, 30, 63, 50};
    private static int[] slotHeights = {54, 45, 15, 15, 55};
    private static int[] modeTextIds = {318, 326};
    private static int[] levelTextIds = {319, 328};
    private static int[] areaTextIds = {321, 332};
    private static int[] soundTextIds = {322, 334};
    private static int[] speedTextIds = {324, 338};
    private static int[] stageOrder = {0, 4, 5, 6};
    private static String[] nameList;
    static byte[] resourceBytes;
    static byte[] auxBytes;
    static short[] shortTable;
    private static String[] menuTexts = null;
    static String[] textBlock = null;
    private static String[] hintLines;
    private static String[] helpLines;
    static byte[] profileBytes;
    static byte[][] frameSets;
    static byte[][] moveData;
    static byte[][] levelData;
    private static byte[][] mapData;
    static boolean loaded;
    private static int pauseTicks = 0;
    private static int idleTicks = 0;
    private static int lastKey;
    public static boolean paused;
    static Graphics gfx;
    static int[] paletteColors;
    static int[] extraColors;
    private static SpriteAnimation mainAnim;
    private static SpriteAnimation secondAnim;
    private static SpriteAnimation previewAnim;
    public static boolean soundOn;
    private static boolean initialized;
    static SpriteFont mainFont;
    private static SpriteFont titleFont;
    static SpriteFont iconFont;
    static SpriteFont smallFont;
    static SpriteFont textFont;
    private static SpriteFont arrowFont;
    static SpriteFont borderFont;
    static SpriteFont frameSprite;
    static SpriteFont hudSprite;
    static SpriteFont menuSprite;
    static SpriteFont badgeSprite;
    static SpriteFont barSprite;
    private static SpriteFont characterSprite;
    private static Image logoImage;
    public static long startTime;
    static BattleScreen battle;
    static GameScreen game;
    /**
     * settings[0] chooses between two profiles: at 2 or more, states 21 and 22 use profile index
     * 27 (26 + 1), otherwise 11 (10 + 1). State 51 overwrites the first five entries from choices.
     */
    static int[] settings;
    /**
     * options[0] == 0 lets states 3 and 5 start menu music. State 3 copies language into
     * options[4] and writes record 2 back only when the two differ.
     */
    static int[] options;
    static int language;
    /**
     * The player, rival and partner fields are filled in by the tournament state (57) just before
     * startMatch. The partner and rival-partner fields are set only for doubles.
     */
    public static int playerId;
    public static int rivalId;
    public static int rivalLevel;
    public static int rivalTeam;
    public static int partnerId;
    public static int partnerLevel;
    public static int partnerTeam;
    public static int rivalPartnerId;
    public static int rivalPartnerLevel;
    public static int rivalPartnerTeam;
    private static int tickRate;
    static int scrollOffset;
    private static final Random random;
    private static int loadStage;
    static int frameCount;
    private static int cursorX;
    private static int cursorY;
    private static int[] stateArgs;
    private static int returnState;
    private static int loadStep;
    private static boolean musicStarted;
    private static boolean inGame;
    /**
     * stateStack[stateDepth] is read as the state currently on top; the loading, battle and game
     * states compare it against their next state before they switch.
     */
    private static int[] stateStack;
    private static int stateDepth;
    /**
     * The loading screen compares stateTicks with small numbers to pick a tip on a chosen tick and
     * to hold back parts of its header.
     */
    static int stateTicks;
    private static boolean resumeMusic;
    /**
     * The state that the loading state (11) enters once its loader has reported -1 on two ticks.
     */
    static int targetState;
    /**
     * Loader result for the current tick: a percentage, capped at 100 by the loading state, or -1
     * when loading is over.
     */
    private static int progress;
    private static boolean loadingBusy;
    private static boolean plainLoading;
    static boolean loadDone;
    private static int tipIndex;
    private static SpriteFont backgroundSprite;
    private static boolean introDone;
    static int keyState;
    private static int savedSubState;
    /**
     * Indexed by the slot number passed to buildFont (0, 1 or 2); the splash checks slots 0 and 1
     * for null so that re-entering it does not rebuild them.
     */
    private static byte[][] fontSlots;
    private static short[][] shortTables;
    static String[][] texts;
    private static int menuScroll;
    private static int menuFirst;
    private static int menuLast;
    static int menuItemCount;
    private static int listTop;
    private static int listBottom;
    private static int listCursor;
    private static int listScroll;
    private static int listSize;
    private static int optionsPage;
    private static Image backgroundImage;
    static SpriteFont labelSprite;
    /**
     * Wardrobe tables: partSlots maps a wardrobe row to a part, partOptions[part].length is how
     * many choices that part has, and partChoices[part] holds the chosen index that mixColors
     * turns into sprite colours.
     */
    private static int[][] partOptions;
    private static byte[] partChoices;
    private static int[][] partColors;
    private static int[] partOrder;
    private static int[] partSlots;
    private static int effectType;
    private static int shakeX;
    private static int shakeY;
    private static boolean effectDone;
    private static int effectFrame;
    private static int effectLength;
    private static int shakeCount;
    /**
     * Indexed [shopRow][shopColumn], each cell holds an item code: 28 opens the wardrobe, 23 to 27
     * choose a game slot, and other codes are items that can be bought.
     */
    private static byte[][] shopGrid;
    /**
     * Ten shorts per item: the shop compares entry item * 10 + 7 with recordValue(recordSlot)
     * before a purchase.
     */
    private static short[] itemTable;
    private static int shopPage;
    private static int shopRow;
    private static int shopColumn;
    static boolean exhibitionMode;
    private static String nameText;
    static byte appearance;
    private static int pageIndex;
    private static int recordSlot;
    private static byte[] winCounts;
    private static byte[] ownedItems;
    private static String typedName;
    private static int keyIndex;
    private static int charIndex;
    private static int commitTimer;
    /**
     * keyChars[d] lists the characters that number key d cycles through during name entry.
     */
    private static char[][] keyChars;
    private static int nameField;
    /**
     * Nine rows whose second column is filled once by state 22: row 0 gets nameList.length, row 1
     * gets 3 and rows 2 to 8 get 1; the first column stays 0.
     */
    private static byte[][] editLimits;
    private static int[] bracketFlags;
    private static boolean promptVisible;
    private static int promptTimer;
    /**
     * bracket[round][slot] marks bracket places; the tournament state writes 0 into both places of
     * a pairing when that match is played.
     */
    private static byte[][] bracket;
    private static SpriteFont[] portraits;
    private static int matchResult;
    private static int playerSlotIndex;
    private static int[] entrants;
    private static byte[][] entrantStats;
    private static int roundNumber;
    private static int totalRounds;
    private static int roundsPerStage;
    private static int tourType;
    /**
     * Eleven bytes per tournament type, read at tourType * 11 + offset; offsets 5 and 6 choose the
     * portrait sprite and its palette.
     */
    private static byte[] tourTable;
    private static int page;
    private static int pageCount;
    private static String aboutText;
    private static String versionText;
    /**
     * Slot 0 always stays null and help page n is stored at index n + 1, so pages.length - 1 is
     * the page count.
     */
    private static String[] pages;
    private static int cursor;
    private static int[] menuIds;
    private static int subState;
    private static boolean redraw;
    static int menuMode;
    private static int[] slideX;
    /**
     * choices[i] is an index into choiceTexts[i]; state 51 wraps it at both ends, and its first
     * five entries are copied into settings when a tournament starts.
     */
    private static int[] choices;
    private static String[][] choiceTexts;
    private static boolean hasSave;
    static String[][] extraTexts;
    static SpriteFont flagSprite;
    /**
     * Per-row values for the level page of state 42, kept between 1 and 6.
     */
    private static byte[] levels;

    /**
     * Runs one phase of a screen state: 0 enters it, 1 updates it, 2 paints it and 3 leaves it.
     */
    private static void stateEvent(int state, int phase) {
        // A state with no case here, and a phase a case does not handle, does nothing and returns.
        switch (state) {
            case 0:
                // Entering the splash drops cached sprites and opens a batch that the leaving
                // phase closes. If the logo cannot be read the exception is swallowed and
                // logoImage keeps its earlier value.
                if (phase == 0) {
                    SpriteFont.releaseCache();
                    SpriteFont.beginBatch();
                    try {
                        logoImage = Image.createImage("/logo.png");
                    } catch (Exception e) {}
                    // -1 marks the start time as unset, so the first update tick records the real
                    // time and the three-second minimum is counted from the first update rather
                    // than from entry.
                    startTime = -1L;
                    changeStateNow(-1);
                    return;
                }
                if (phase == 1) {
                    if (startTime == -1L) {
                        startTime = System.currentTimeMillis();
                    }
                    int index = 0;
                    // Each update tick runs one load step and then increments loadStep: 1 loads
                    // the frame sprite, 2 the main font, 3 and 4 build font slots 0 and 1. Step 3
                    // opens the /st pack and step 4 closes it, so those two must run on
                    // consecutive ticks in this order.
                    if (loadStep == 1) {
                        openPack("/d1", false);
                        if (frameSprite == null) {
                            frameSprite = loadSprite(null, false, 0, false, 2);
                        }
                        closePack();
                    }
                    if (loadStep == 2) {
                        (mainFont = loadSprite("/ft", true, 2, false, 3)).setRegion(0, 0, -1, -1);
                        // The glyph data is attached before prepare() is called, so prepare works
                        // on a font that already has its glyphs.
                        mainFont.glyphData = loadChunk(0, true, null);
                        mainFont.prepare();
                        progress = -1;
                    } else if (loadStep == 3) {
                        openPack("/st", false);
                        if (fontSlots[0] == null) {
                            buildFont(0, loadChunk(0, false, null), loadChunk(1, false, null));
                            // Hint and help lines come from two neighbouring ranges of text group
                            // 0, read right after font slot 0 is built from the same pack.
                            hintLines = textRange(0, 48, 62);
                            helpLines = textRange(0, 63, 77);
                        }
                    } else if (loadStep == 4) {
                        if (fontSlots[1] == null) {
                            buildFont(1, loadChunk(2, false, null), loadChunk(3, false, null));
                            loadPalettes();
                        }
                        closePack();
                    }
                    // A collection runs after every step so each step starts with the memory freed
                    // by the one before.
                    System.gc();
                    // the splash stays for at least three seconds
                    if (++loadStep > 4 && System.currentTimeMillis() - startTime >= 3000L) {
                        setState(2);
                        // Saved records 2 and 15 are read only when they exist, so a first launch
                        // keeps the default options.
                        if (hasRecord(2)) {
                            accessRecord(false, 2);
                        }
                        if (hasRecord(15)) {
                            accessRecord(false, 15);
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    // The white screen and logo are painted only once per redraw request. Anchor 3
                    // is HCENTER | VCENTER, so the logo is centred on (64, 80), the middle of the
                    // 128 by 160 screen.
                    if (redraw) {
                        fillRect(gfx, 16777215, 0, 0, 128, 160);
                        gfx.drawImage(logoImage, 64, 80, 3);
                        redraw = false;
                    }
                    return;
                }
                if (phase == 3) {
                    // Leaving the splash drops the logo and closes the batch that phase 0 opened.
                    logoImage = null;
                    SpriteFont.endBatch();
                    System.gc();
                    return;
                }
                return;
            case 2:
                if (phase == 1) {
                    // The mask joins the 0x40000 and 0x20000 bits: 0x40000 stores 0 in options[0]
                    // and the other stores 1. States 3 and 5 start music only when options[0] is
                    // 0.
                    if ((keyState & 0x60000) != 0) {
                        options[0] = (keyState & 0x40000) != 0 ? 0 : 1;
                        setState(62);
                    }
                    return;
                }
                if (phase == 2) {
                    if (redraw) {
                        fillRect(gfx, 0, 0, 0, 128, 160);
                        fillBand(gfx, 4086790, 0, 50, 128, 60);
                        mainFont.drawString(gfx, text(1, 1), 64, 80, 3);
                        frameSprite.drawFrame(gfx, 0, 0, 149, 0);
                        mainFont.drawString(gfx, text(0, 13), 1, 159, 36);
                        mainFont.drawString(gfx, text(0, 14), 127, 159, 40);
                    }
                    return;
                }
                if (phase == 3) {
                    // Leaving clears the screen and shows an empty progress bar, which is what
                    // state 62 shows before its loader reports any progress.
                    fillRect(gfx, 0, 0, 0, 128, 160);
                    drawProgress(136, 128, 0);
                    return;
                }
                return;
            case 3:
                if (phase == 0) {
                    // musicStarted tells state 5 that the track is already playing, so it is not
                    // started again when the menu opens.
                    if (options[0] == 0) {
                        stopMusic();
                        playMusic(0, false);
                        musicStarted = true;
                    }
                    return;
                }
                if (phase == 1) {
                    if ((keyState & 0x10020) != 0) {
                        // Before leaving, the saved options are reread and the current language is
                        // written back, but only when it differs from the stored value.
                        if (hasRecord(2)) {
                            accessRecord(false, 2);
                            if (language != options[4]) {
                                options[4] = language;
                                accessRecord(true, 2);
                            }
                        }
                        // The background sprite is drawn once with palette 1 into backgroundImage
                        // and then dropped; from then on only the baked image is drawn, inside its
                        // own sprite batch.
                        SpriteFont.releaseCache();
                        SpriteFont.beginBatch();
                        backgroundSprite.setPalette(1);
                        backgroundSprite.drawFrame(backgroundImage.getGraphics(), 0, 0, 0, 0);
                        backgroundSprite = null;
                        SpriteFont.endBatch();
                        setState(5);
                    }
                    return;
                }
                if (phase == 2) {
                    // 128 by 160 is the full screen used by every state. The prompt blinks:
                    // frameCount % 6 < 3 shows it on three frames out of every six.
                    clipTo(gfx, 0, 0, 128, 160);
                    gfx.drawImage(backgroundImage, 0, 0, 0);
                    fillRect(gfx, 2174723, 0, 50, 128, 12);
                    if (frameCount % 6 < 3) {
                        mainFont.setPalette(0);
                        mainFont.drawString(gfx, text(0, 16), 64, 56, 3);
                    }
                    smallFont.setPalette(0);
                    smallFont.drawString(gfx, text(1, 294), 64, 158, 33);
                    return;
                }
                return;
            case 4:
                if (phase == 0) {
                    introDone = true;
                    // The background is baked here as well when state 3 did not do it, so state 5
                    // always finds backgroundImage ready.
                    if (backgroundSprite != null && backgroundImage != null) {
                        backgroundSprite.drawFrame(backgroundImage.getGraphics(), 0, 0, 0, 0);
                        backgroundSprite = null;
                    }
                    changeStateNow(5);
                    return;
                }
                return;
            case 5:
                if (phase == 0) {
                    // Rows begin off the right edge at 128 + 10 * row, so each row starts further
                    // out than the one above it: row 0 at 128, row 7 at 198.
                    if (slideX == null) {
                        slideX = new int[8];
                        for (int index = 0; index < 8; index++) {
                            slideX[index] = 128 + index * 10;
                        }
                    }
                    releaseMenu();
                    secondAnim = null;
                    mainAnim = null;
                    loadMenuAssets(1);
                    // Music starts here only if state 3 did not already start it; the flag is then
                    // cleared so a later entry into this state plays it again.
                    if (!musicStarted && options[0] == 0) {
                        playMusic(0, false);
                    }
                    musicStarted = false;
                    return;
                }
                if (phase == 2) {
                    drawSoftKeys((String) null, -1, -1);
                    menuSprite.drawFrame(gfx, 5, 0, 11, 0);
                    frameSprite.drawFrame(gfx, 26, 0, 0, 0);
                    menuSprite.drawFrame(gfx, 1, 0, 105, 0);
                    titleFont.drawOutlinedString(gfx, text(0, 94), 37, 5, 0);
                    menuSprite.drawFrame(gfx, 6, 0, 0, 0);
                    frameSprite.setPalette(1);
                    // At most eight rows animate, matching the eight entries of slideX.
                    int visible = 8 < menuIds.length ? 8 : menuIds.length;
                    // menu rows slide in from the right until they reach their resting place
                    for (int row = 0; row < visible; row++) {
                        int y = 37 + row * 13;
                        menuSprite.drawFrame(gfx, 2, slideX[row], y, 0);
                        mainFont.drawString(gfx, text(1, menuIds[row]), slideX[row] + 6, y + 5, 20);
                        // Each frame moves a row 35 pixels left and clamps it at 20 + 7 * row. Row
                        // 2 starts at 148 and is drawn at 148, 113, 78 and 43, then clamps to 34
                        // and stays there.
                        slideX[row] -= 35;
                        if (slideX[row] <= 20 - row * -7) {
                            slideX[row] = 20 - row * -7;
                        }
                    }
                    // The last visible row has the longest way to go (108 + 3 * row pixels), so
                    // once it rests every row rests and the real menu state 6 takes over.
                    if (slideX[visible - 1] <= 20 - (visible - 1) * -7) {
                        setState(6);
                    }
                    return;
                }
                return;
            case 6:
                if (phase == 0) {
                    introDone = true;
                    releaseMenu();
                    secondAnim = null;
                    mainAnim = null;
                    loadMenuAssets(1);
                    // exhibitionMode is cleared on entry and again around confirmAction, so it is
                    // false whenever the main menu hands control to another state.
                    exhibitionMode = false;
                    return;
                }
                if (phase == 2) {
                    drawMenu();
                    return;
                }
                if (phase == 1) {
                    updateMenu();
                    exhibitionMode = false;
                    if (softKeyPressed(10)) {
                        confirmAction();
                    }
                    exhibitionMode = false;
                    return;
                }
                return;
            case 8:
                if (phase == 1) {
                    updateMenu();
                    return;
                }
                if (phase == 2) {
                    drawMenu();
                    return;
                }
                return;
            case 9:
                if (phase == 0) {
                    return;
                }
                if (phase == 2) {
                    // This screen reads its keys in the paint phase. Going back also resets page
                    // and aboutText, so the next visit starts on page 0 and rebuilds the text.
                    if ((keyState & 0x20000) != 0) {
                        returnToMenu();
                        page = 0;
                        aboutText = null;
                        clipTo(gfx, 0, 0, 128, 160);
                        return;
                    }
                    // The 0x40000 bit moves to the next page and stops at the last one. On the
                    // very first paint pageCount is still 0, so the test fails until the text
                    // below sets it to 15.
                    if ((keyState & 0x40000) != 0 && page < pageCount - 1) {
                        page++;
                    }
                    // Page 0 is built once: text 270, a caret, text 286, an optional version line,
                    // two carets and text 271, all in upper case.
                    if (page == 0 && aboutText == null) {
                        pageCount = 15;
                        aboutText = texts[1][270].toUpperCase();
                        aboutText = new StringBuffer().append(aboutText).append("^").append(texts[1][286].toUpperCase()).toString();
                        if (versionText != null) {
                            aboutText = new StringBuffer().append(aboutText)
                                    .append(new StringBuffer().append("  ").append(versionText).toString().toUpperCase())
                                    .toString();
                        }
                        aboutText = new StringBuffer().append(aboutText).append("^^").append(texts[1][271].toUpperCase())
                                .toString();
                    }
                    clipTo(gfx, 0, 0, 128, 160);
                    // On the last page the right soft key is left out, since there is no further
                    // page.
                    if (page + 1 >= pageCount) {
                        drawSoftKeys(texts[1][13], 10, -1);
                    } else {
                        drawSoftKeys(texts[1][13], 10, 11);
                    }
                    fillBox(16776960, 2, 19, 124, 122);
                    fillBox(2518340, 3, 20, 122, 120);
                    // Page n > 0 shows texts[1][271 + n], so pages 1 to 14 use ids 272 to 285.
                    smallFont.drawWrapped(gfx, page == 0 ? aboutText : texts[1][271 + page], 64, 80, 3, 120);
                    return;
                }
                return;
            case 10:
                if (phase == 0) {
                    return;
                }
                if (phase == 1) {
                    // Sub-state 12 is the list of topics; the cursor wraps at both ends, so up
                    // from 0 goes to the last entry of menuIds.
                    if (subState == 12) {
                        if ((keyState & 0x20000) != 0) {
                            popSubState();
                            returnToMenu();
                            return;
                        }
                        if ((keyState & 0x4004) != 0) {
                            cursor = cursor - 1 < 0 ? menuIds.length - 1 : cursor - 1;
                            refreshHelp();
                            return;
                        }
                        if ((keyState & 0x8100) != 0) {
                            cursor = cursor + 1 >= menuIds.length ? 0 : cursor + 1;
                            refreshHelp();
                            return;
                        }
                        // Choosing a topic pushes sub-state 13 + cursor and splits the text of
                        // menuIds[1] into pages once, here, instead of on every paint.
                        if ((keyState & 0x50020) != 0) {
                            pushSubState(13 + cursor);
                            if (menuIds != null && menuIds.length > 1) {
                                String body = text(1, menuIds[1]);
                                textFont.wrap(body, 113);
                                // Lines per page is 75 / (lineHeight + 8) minus one; a line height
                                // of 7 gives 75 / 15 = 5, so 4 lines fit.
                                int linesPerPage = 75 / (textFont.lineHeight() + 8);
                                linesPerPage--;
                                int pageTotal;
                                // split the wrapped text into pages; slot 0 stays empty
                                (pages = new String[(pageTotal = SpriteFont.lineCount / linesPerPage + (SpriteFont.lineCount % linesPerPage == 0 ? 0 : 1)) + 1])[0] = null;
                                for (int pageNumber = 0; pageNumber < pageTotal; pageNumber++) {
                                    int firstLine = pageNumber * linesPerPage;
                                    int lastLine;
                                    if ((lastLine = (pageNumber + 1) * linesPerPage - 1) > SpriteFont.lineCount - 1) {
                                        lastLine = SpriteFont.lineCount - 1;
                                    }
                                    pages[pageNumber + 1] = body.substring(SpriteFont.lineBreaks[firstLine << 1], SpriteFont.lineBreaks[(lastLine << 1) + 1]);
                                }
                                cursor = 0;
                                return;
                            }
                        }
                    } else {
                        // Inside a topic, going back pops the sub-state and drops the pages.
                        // Advancing stops at pages.length - 2, the last page, because slot 0 is
                        // empty.
                        if ((keyState & 0x20000) != 0) {
                            popSubState();
                            pages = null;
                            cursor = 0;
                            return;
                        }
                        if ((keyState & 0x40000) != 0 && cursor < pages.length - 2) {
                            cursor++;
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    // Topic rows are drawn only on redraw, with frame 95 for the selected row and
                    // 94 for the others; the 9-pixel ticker strip at y 140 is clipped and
                    // repainted every frame so that only it scrolls.
                    if (subState == 12) {
                        if (redraw) {
                            drawSoftKeys((String) null, 10, 11);
                            menuSprite.drawFrame(gfx, 5, 0, 11, 0);
                            frameSprite.drawFrame(gfx, 26, 0, 0, 0);
                            titleFont.drawOutlinedString(gfx, text(0, 94), 64, 5, 17);
                            int rowHeight = menuSprite.frameHeight(94);
                            for (int row = 0; row < menuIds.length; row++) {
                                String label;
                                String title = label = text(1, menuIds[row]);
                                int selected = cursor == row ? 1 : 0;
                                int y = 32 + row * (rowHeight + 1);
                                int x = 0;
                                String caption = title;
                                SpriteFont font = textFont;
                                menuSprite.drawFrame(gfx, selected != 0 ? 95 : 94, 0, y, 0);
                                if (caption != null) {
                                    font.setPalette(0);
                                    font.drawString(gfx, caption.toUpperCase(), 2, y + 5, 6);
                                }
                            }
                            redraw = false;
                        }
                        gfx.setClip(0, 140, 128, 9);
                        drawSoftKeys((String) null, 10, 11);
                        fillRect(gfx, 2174723, 0, 140, 128, 9);
                        drawTicker(smallFont, text(1, menuIds[cursor]), 128, 143, 0, 4);
                        return;
                    }
                    // The page counter shows cursor + 1 out of pages.length - 1. The font's line
                    // spacing is saved, set to 8 for the body and then restored, so other users of
                    // textFont keep their spacing.
                    int pageTotal = pages.length - 1;
                    if (redraw) {
                        drawSoftKeys((String) null, 10, cursor < pageTotal - 1 ? 11 : -1);
                        menuSprite.drawFrame(gfx, 5, 0, 11, 0);
                        frameSprite.drawFrame(gfx, 26, 0, 0, 0);
                        fillRect(gfx, 16777215, 2, 44, 124, 96);
                        String body = pages[cursor + 1];
                        textFont.setPalette(7);
                        int spacing = textFont.getLineSpacing();
                        textFont.setLineSpacing(8);
                        textFont.drawWrapped(gfx, body, 10, 50, 0, 112);
                        textFont.setLineSpacing(spacing);
                        clipTo(gfx, 0, 0, 128, 160);
                        String counter = new StringBuffer().append(text(0, 98)).append(" ").append(cursor + 1).append("/")
                                .append(pageTotal).toString();
                        textFont.stringWidth(counter);
                        textFont.drawString(gfx, counter, 64, 129, 17);
                        textFont.setPalette(0);
                        textFont.drawWrapped(gfx, text(1, menuIds[0]), 64, 5, 3, 125);
                        textFont.setPalette(0);
                        redraw = false;
                    }
                    gfx.setClip(0, 140, 128, 9);
                    drawSoftKeys((String) null, 10, 11);
                    fillRect(gfx, 2174723, 0, 140, 128, 9);
                    drawTicker(smallFont, text(1, menuIds[0]), 128, 143, 0, 4);
                    return;
                }
                if (phase == 3) {
                    return;
                }
                return;
            case 11:
                if (phase == 0) {
                    // Each load starts with progress 0 and loadDone false; a battle target also
                    // builds font slot 2 from chunks 6 and 7 of the /st pack before the loader
                    // runs.
                    progress = 0;
                    loadDone = false;
                    if (targetState == 40) {
                        openPack("/st", false);
                        buildFont(2, loadChunk(6, false, null), loadChunk(7, false, null));
                        closePack();
                    }
                    return;
                }
                if (phase == 1) {
                    // Each target has its own loader, which returns a percentage or -1. Targets 23
                    // and the default clear loadingBusy once progress reaches 28; target 44 stops
                    // calling its loader once loadDone is set and reports -1 instead.
                    switch (targetState) {
                        case 23:
                            loadingBusy = true;
                            if ((progress = loadNext()) >= 28) {
                                loadingBusy = false;
                            }
                            break;
                        case 40:
                            progress = BattleScreen.loadStep();
                            break;
                        case 44:
                            if (!loadDone) {
                                progress = GameScreen.loadStep();
                                break;
                            }
                            progress = -1;
                            break;
                        default:
                            if ((progress = loadNext()) >= 28) {
                                loadingBusy = false;
                            }
                            break;
                    }
                    // Finishing takes two -1 ticks: the first only sets loadDone, and the second,
                    // with loadDone already true, switches to targetState. Battle and game targets
                    // get finishLoading first, menu music restarts when the new top state is 6 and
                    // resumeMusic was set, and input is reset.
                    if (progress == -1) {
                        if (loadDone) {
                            if (targetState == 44 || targetState == 40) {
                                finishLoading();
                            }
                            setState(targetState);
                            if (stateStack[stateDepth] == 6 && resumeMusic) {
                                resumeMusic = false;
                                playMusic(0, false);
                            }
                            resetInput(1);
                        }
                        loadDone = true;
                        return;
                    }
                    if (progress >= 100) {
                        progress = 100;
                    }
                    return;
                }
                if (phase == 2) {
                    // In plain mode only the bar is drawn; a negative progress leaves the last
                    // frame on screen.
                    if (plainLoading) {
                        if (progress >= 0) {
                            fillRect(gfx, 0, 0, 0, 128, 160);
                        }
                        drawProgress(136, 128, progress);
                        return;
                    }
                    int firstTick = 0;
                    if (redraw) {
                        if (targetState != 40 && targetState != 44) {
                            firstTick = 3;
                        }
                        Object pending = null;
                        // The themed screen is used only when menuSprite is loaded and the target
                        // is 40 or 44. Any other case draws a black screen, the bar at y 152 and
                        // the caption, and returns.
                        if (menuSprite == null || targetState != 44 && targetState != 40) {
                            fillRect(gfx, 0, 0, 0, 128, 160);
                            drawProgress(152, 128, progress);
                            smallFont.setPalette(0);
                            // Subtracting -40 adds 40, so the caption sits at 149 - lineHeight; a
                            // line height of 8 puts it at y 141.
                            smallFont.drawString(gfx, text(0, 96).toUpperCase(), 64, 109 - smallFont.lineHeight() - -40, 17);
                            return;
                        }
                        fillRect(gfx, 0, 0, 0, 128, 160);
                        menuSprite.drawFrame(gfx, 5, 0, 11, 0);
                        if (stateTicks >= firstTick) {
                            mainFont.setPalette(0);
                            mainFont.drawOutlinedString(gfx, text(0, 94), 37, 5, 0);
                            fillRect(gfx, panelColor, 4, 17, 118, 122);
                            menuSprite.drawFrame(gfx, 27, 0, 12, 0);
                        }
                        switch (targetState) {
                            case 40:
                                // The tip is picked once, on stateTicks 0. In mode 7 it comes from
                                // group 2 starting at id 79 with randomRange(0, 11), otherwise
                                // from id 28 with randomRange(0, 4).
                                if (stateTicks == 0) {
                                    if (menuMode == 7) {
                                        tipIndex = randomRange(0, 11);
                                    } else {
                                        tipIndex = randomRange(0, 4);
                                    }
                                }
                                if (stateTicks >= 0) {
                                    mainFont.drawString(gfx, text(0, 100), 32, 15, 17);
                                    if (menuMode == 7) {
                                        drawTip(text(2, 79 + tipIndex), true);
                                        redraw = false;
                                        break;
                                    }
                                    drawTip(text(2, 28 + tipIndex), true);
                                    redraw = false;
                                }
                                break;
                            case 44:
                                // For the game target the tip is the title of the current
                                // GameScreen entry; it is drawn, and redraw cleared, only once
                                // text group 3 exists.
                                if (texts[3] != null) {
                                    String tip = text(3, GameScreen.titleIds[GameScreen.current]);
                                    mainFont.drawString(gfx, text(0, 29), 32, 15, 17);
                                    drawTip(tip, false);
                                    redraw = false;
                                }
                                break;
                            default:
                                if (stateTicks == 2) {
                                    tipIndex = randomRange(0, 5);
                                }
                                if (stateTicks >= 0 && texts[1] != null) {
                                    mainFont.drawString(gfx, text(0, 29), 32, 15, 17);
                                    String tip;
                                    drawTip(tip = text(1, 205 + tipIndex), true);
                                    redraw = false;
                                }
                                break;
                        }
                    }
                    // The caption and bar are drawn on every frame, so the bar advances while the
                    // header and tip stay from the single redraw.
                    smallFont.setPalette(0);
                    smallFont.drawString(gfx, text(0, 96).toUpperCase(), 64, 109 - smallFont.lineHeight() - -40, 17);
                    smallFont.setPalette(0);
                    drawProgress(152, 128, progress);
                    return;
                }
                if (phase == 3) {
                    // plainLoading is reset on leaving, so the next loading screen is themed
                    // unless state 58 sets it again.
                    plainLoading = false;
                    mainAnim = null;
                    return;
                }
                return;
            case 12:
                if (phase == 0) {
                    new SpriteAnimation(menuSprite, 4, 0);
                    return;
                }
                if (phase == 1) {
                    return;
                }
                if (phase == 2) {
                    return;
                }
                if (phase == 3) {
                    return;
                }
                return;
            case 20:
                if (phase == 0) {
                    // With saved record 3 present, the cursor starts on the second entry and the
                    // saved player is shown with colours mixed from paletteColors and partChoices;
                    // hasSave tells the menu which entries apply.
                    if (hasRecord(3)) {
                        cursor = 1;
                        accessRecord(false, 3);
                        applyProfile();
                        (mainAnim = createPlayerAnim()).sprite.setPalette(0);
                        int[] colors = mixColors(paletteColors, partChoices);
                        mainAnim.sprite.setColors(colors, 0, null);
                        mainAnim.primaryStyle = appearance == 0;
                        hasSave = true;
                        return;
                    }
                    cursor = 0;
                    hasSave = false;
                    return;
                }
                if (phase == 1) {
                    updateMenu();
                    return;
                }
                if (phase == 2) {
                    drawMenu();
                    return;
                }
                return;
            case 21:
                if (phase == 0) {
                    // Entry clears the name, the appearance and settings[0], so the cursor line
                    // that follows always yields 0.
                    typedName = "";
                    nameText = "";
                    appearance = 0;
                    settings[0] = 0;
                    cursor = settings[0] >= 2 ? 1 : 0;
                    return;
                }
                if (phase == 1) {
                    // nameField 0 switches settings[0] between 0 and 2, field 1 flips appearance,
                    // and field 2 is text entry. Up, down, left and right are ignored in field 2,
                    // and the confirm bits move to the next field, wrapping with (n + 1 + 3) % 3.
                    if (((keyState & 0x4004) == 0 || nameField == 2) && ((keyState & 0x8100) == 0 || nameField == 2)) {
                        if ((keyState & 0x1010) == 0 && (keyState & 0x2040) == 0 || nameField == 2) {
                            if ((keyState & 0x50020) != 0 && nameField != 2) {
                                nameField = (nameField + 1 + 3) % 3;
                                if (keyState != 0) {
                                    redraw = true;
                                }
                                return;
                            }
                        } else if (nameField == 0) {
                            if (settings[0] >= 2) {
                                settings[0] = 0;
                            } else {
                                settings[0] = 2;
                            }
                        } else if (nameField == 1) {
                            // (appearance + 1 + 2) % 2 flips between 0 and 1, so left and right do
                            // the same thing here.
                            appearance = (byte) ((appearance + 1 + 2) % 2);
                        }
                    }
                    if ((keyState & 0x20000) != 0) {
                        // Back in field 2 deletes the last character, or, when the name is empty,
                        // resets the typing state and returns to field 1. Back in field 1 goes to
                        // field 0, and back in field 0 clears everything and leaves the screen.
                        if (nameField == 2) {
                            if (typedName.length() == 0) {
                                nameText = "";
                                typedName = "";
                                keyIndex = 0;
                                charIndex = 0;
                                commitTimer = 0;
                                nameField = (nameField - 1 + 3) % 3;
                            } else {
                                nameText = typedName = typedName.substring(0, typedName.length() - 1);
                                resyncCursor();
                            }
                        } else if (nameField != 0) {
                            nameField = (nameField - 1 + 3) % 3;
                        } else {
                            nameText = "";
                            typedName = "";
                            appearance = 0;
                            keyIndex = 0;
                            charIndex = 0;
                            commitTimer = 0;
                            popSubState();
                            returnToMenu();
                        }
                    } else if (nameField == 2) {
                        // number keys 0 to 9 cycle through the letters printed on them
                        int digit = -1;
                        // If several digit bits are set at once, the last test wins, so the
                        // highest digit is used.
                        if ((keyState & 1) != 0) {
                            digit = 0;
                        }
                        if ((keyState & 2) != 0) {
                            digit = 1;
                        }
                        if ((keyState & 4) != 0) {
                            digit = 2;
                        }
                        if ((keyState & 8) != 0) {
                            digit = 3;
                        }
                        if ((keyState & 0x10) != 0) {
                            digit = 4;
                        }
                        if ((keyState & 0x20) != 0) {
                            digit = 5;
                        }
                        if ((keyState & 0x40) != 0) {
                            digit = 6;
                        }
                        if ((keyState & 0x80) != 0) {
                            digit = 7;
                        }
                        if ((keyState & 0x100) != 0) {
                            digit = 8;
                        }
                        if ((keyState & 0x200) != 0) {
                            digit = 9;
                        }
                        if (digit >= 0) {
                            // Pressing the same key again moves to its next character, wrapping
                            // over keyChars[keyIndex]; a different key first commits the pending
                            // character and starts at index 0 of its own list.
                            if (digit == keyIndex) {
                                charIndex = (charIndex + 1) % keyChars[keyIndex].length;
                            } else {
                                commitChar();
                                charIndex = 0;
                            }
                            keyIndex = digit;
                            char letter;
                            char typed = letter = keyChars[keyIndex][charIndex];
                            // The candidate is the committed name plus one character, and it is
                            // added only while the committed name is under 6 characters, so names
                            // stop at 6. It commits after 8 idle ticks, or on the next tick when
                            // the key has a single character.
                            if (nameText.length() < 6) {
                                commitTimer = 8;
                                typedName = new StringBuffer().append(nameText).append(typed).toString();
                            }
                            if (keyChars[keyIndex].length <= 1) {
                                commitTimer = 1;
                            }
                        } else if (commitTimer > 0 && (--commitTimer == 0 || (keyState & 0x2000) != 0)) {
                            commitChar();
                        }
                        // nameText takes typedName before the length test, even when the test then
                        // fails. The name needs at least 3 characters once leading and trailing
                        // spaces are trimmed; on success the appearance is stored in profile 11 or
                        // 27 and the editor state 22 is loaded.
                        if ((keyState & 0x40000) != 0 && (nameText = typedName).trim().length() >= 3) {
                            playerId = (settings[0] >= 2 ? 26 : 10) + 1;
                            profileBytes[playerId] = appearance;
                            applyProfile();
                            loadState(22);
                        }
                    }
                    if (keyState != 0) {
                        redraw = true;
                    }
                    return;
                }
                if (phase == 2) {
                    drawNameEntry();
                    return;
                }
                return;
            case 22:
                if (phase == 0) {
                    mainAnim = new SpriteAnimation(characterSprite, 0, 0);
                    int[] colors = mixColors(paletteColors, partChoices);
                    mainAnim.sprite.setColors(colors, 0, null);
                    // Uses the same profile index as name entry, 11 or 27 depending on
                    // settings[0], so the editor previews the appearance chosen there.
                    int profileIndex = (settings[0] >= 2 ? 26 : 10) + 1;
                    mainAnim.primaryStyle = profileBytes[profileIndex] == 0;
                    if (editLimits == null) {
                        (editLimits = new byte[9][2])[0][1] = (byte) nameList.length;
                        editLimits[1][1] = 3;
                        for (int row = 2; row < editLimits.length; row++) {
                            editLimits[row][1] = 1;
                        }
                    }
                    return;
                }
                if (phase == 1) {
                    updateEditor();
                    return;
                }
                if (phase == 2) {
                    drawEditor();
                    return;
                }
                return;
            case 23:
                if (phase == 0) {
                    // Record 3 is written on entry. The shop must be loaded and laid out before
                    // currentColumn is read, since that reads the grid.
                    previewAnim = new SpriteAnimation(characterSprite, 0, 0);
                    int[] colors = mixColors(paletteColors, partChoices);
                    previewAnim.sprite.setColors(colors, 0, null);
                    mainAnim = new SpriteAnimation(frameSprite, 5, 0);
                    secondAnim = new SpriteAnimation(frameSprite, 6, 0);
                    accessRecord(true, 3);
                    previewAnim.primaryStyle = appearance == 0;
                    loadShop();
                    layoutShop();
                    shopColumn = currentColumn();
                    return;
                }
                if (phase == 1) {
                    // Sub-state 35 is a notice closed only by going back. Sub-state 32 asks
                    // whether to leave: confirming saves record 3, marks state 6 with cursor 2
                    // under sub-state 11, and goes through state 100, which returns to the menu.
                    if (subState == 35) {
                        if ((keyState & 0x20000) != 0) {
                            popSubState();
                            return;
                        }
                    } else if (subState == 32) {
                        if ((keyState & 0x20000) != 0) {
                            popSubState();
                            return;
                        }
                        if ((keyState & 0x50020) != 0) {
                            accessRecord(true, 3);
                            setState(6);
                            cursor = 2;
                            pushSubState(11);
                            loadState(100);
                            return;
                        }
                    } else {
                        // After the cursor moves, the item under it decides what confirm does: 28
                        // opens the wardrobe in sub-state 31, 23 to 27 choose game slot item - 23
                        // (item 25 gives slot 2) and load the game, and other items are bought
                        // when recordValue(recordSlot) <= itemTable[item * 10 + 7]; item 3 reads
                        // entry 37.
                        moveShopCursor();
                        byte item = shopGrid[shopRow][shopColumn];
                        if ((keyState & 0x20000) != 0) {
                            pushSubState(32);
                        } else if ((keyState & 0x50020) != 0) {
                            if (item == 28) {
                                loadState(24);
                                pushSubState(31);
                            } else if (item >= 23 && item <= 27) {
                                GameScreen.selectSlot((byte) (item - 23));
                                byte value;
                                GameScreen.setCharacter((byte) (value = GameScreen.slotValues[item - 23]));
                                loadState(43);
                                stopMusic();
                            } else if (recordValue(recordSlot) <= itemTable[item * 10 + 7]) {
                                buyItem(true);
                                byte owned = item;
                                // Only codes above 0 that fit in ownedItems are marked as owned.
                                if (item > 0 && owned < ownedItems.length) {
                                    ownedItems[owned] = 1;
                                }
                            } else {
                                pushSubState(35);
                            }
                        }
                        if (softKeyPressed(11)) {
                            openShopHelp();
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    drawShop();
                    return;
                }
                return;
            case 24:
                if (phase == 0) {
                    loadWardrobe();
                    return;
                }
                if (phase == 1) {
                    // In sub-state 31 the cursor moves over two entries: 0 opens the leave prompt
                    // (32) and 1 opens part editing (34). Confirming in 32 saves and returns
                    // through state 100, as in the shop.
                    if ((keyState & 0x4004) != 0 && subState == 31) {
                        if (cursor > 0) {
                            cursor--;
                        }
                    } else if ((keyState & 0x8100) != 0 && subState == 31) {
                        if (cursor < 1) {
                            cursor++;
                        }
                    } else if ((keyState & 0x20000) != 0) {
                        if (subState == 31) {
                            returnToMenu();
                            popSubState();
                        } else if (subState == 32) {
                            popSubState();
                        } else if (subState == 34) {
                            popSubState();
                        }
                    } else if ((keyState & 0x50020) != 0) {
                        switch (subState) {
                            case 31:
                                if (cursor == 0) {
                                    pushSubState(32);
                                    break;
                                }
                                if (cursor == 1) {
                                    pushSubState(34);
                                }
                                break;
                            case 32:
                                {
                                    accessRecord(true, 3);
                                    setState(6);
                                    cursor = 2;
                                    pushSubState(11);
                                    loadState(100);
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                    // In part editing, up and down move over partSlots and left and right cycle
                    // the chosen value with wraparound: with 4 options, left from 0 gives 3.
                    // Colours are mixed again at once so the preview shows the change.
                    if (subState == 34) {
                        int part = partSlots[cursor];
                        int length = partOptions[part].length;
                        if ((keyState & 0x4004) != 0) {
                            if (cursor > 0) {
                                cursor--;
                                return;
                            }
                        } else if ((keyState & 0x8100) != 0) {
                            if (cursor < partSlots.length - 1) {
                                cursor++;
                                return;
                            }
                        } else {
                            if ((keyState & 0x1010) != 0) {
                                if (partChoices[part] > 0) {
                                    partChoices[part]--;
                                } else {
                                    partChoices[part] = (byte) (length - 1);
                                }
                                int[] colors = mixColors(paletteColors, partChoices);
                                mainAnim.sprite.setColors(colors, 0, null);
                                return;
                            }
                            if ((keyState & 0x2040) != 0) {
                                if (partChoices[part] < length - 1) {
                                    partChoices[part]++;
                                } else {
                                    partChoices[part] = 0;
                                }
                                int[] colors = mixColors(paletteColors, partChoices);
                                mainAnim.sprite.setColors(colors, 0, null);
                            }
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    drawWardrobe();
                    return;
                }
                return;
            case 26:
                if (phase == 0) {
                    enterRecords();
                    return;
                }
                if (phase == 1) {
                    updateRecords();
                    return;
                }
                if (phase == 2) {
                    drawRecords();
                    return;
                }
                return;
            case 30:
                if (phase == 0) {
                    // Music restarts only outside exhibition mode before the five-count starts.
                    if (!exhibitionMode) {
                        playMusic(0, false);
                    }
                    startCountdown(5);
                    return;
                }
                if (phase == 1) {
                    updateMenu();
                    return;
                }
                if (phase == 2) {
                    drawMenu();
                    return;
                }
                return;
            case 31:
                if (phase == 0) {
                    return;
                }
                if (phase == 1) {
                    // Soft key 0 sets GameScreen.pendingAction to 4 before the menu handles the
                    // same keys.
                    if (softKeyPressed(0)) {
                        GameScreen.pendingAction = 4;
                    }
                    updateMenu();
                    return;
                }
                if (phase == 2) {
                    drawMenu();
                    return;
                }
                return;
            case 40:
                if (phase == 0) {
                    // The game screen object is dropped before the battle runs. BattleScreen mode
                    // 1 keeps the current music; other modes call playMusic with -1.
                    game = null;
                    if (BattleScreen.mode != 1) {
                        playMusic(-1, false);
                    }
                    BattleScreen.state = 3;
                    return;
                }
                if (phase == 1) {
                    BattleScreen.tick++;
                    return;
                }
                if (phase == 2) {
                    // The battle is advanced from the paint phase. When nextState is not -1, the
                    // battle is unloaded and memory released before switching, and no switch is
                    // made when that state is already on top.
                    int next;
                    if ((next = battle.nextState()) != -1) {
                        BattleScreen.unload();
                        battle = null;
                        releaseMemory();
                        if (stateStack[stateDepth] != next) {
                            setState(next);
                        }
                    }
                    return;
                }
                return;
            case 41:
                if (phase == 1) {
                    // Effect type 3 shakes the screen with random offsets from randomRange(-5, 5)
                    // for five ticks and then ends; any other type returns to the menu on its
                    // first tick.
                    switch (effectType) {
                        case 3:
                            shakeCount++;
                            shakeX = randomRange(-5, 5);
                            shakeY = randomRange(-5, 5);
                            if (shakeCount >= 5) {
                                effectDone = true;
                                endEffect();
                            }
                            break;
                        default:
                            returnToMenu();
                            break;
                    }
                    if (effectDone) {
                        returnToMenu();
                    }
                    return;
                }
                if (phase == 2) {
                    fillRect(gfx, 0, 0, 0, 128, 160);
                    gfx.setClip(0, 0, 128, 160);
                    if (!effectDone) {
                        drawEffect(17, -1, false);
                    }
                    // Going back in the paint phase ends every effect except type 2.
                    if ((keyState & 0x20000) != 0 && effectType != 2) {
                        effectDone = true;
                        endEffect();
                    }
                    return;
                }
                return;
            case 42:
                if (phase == 1) {
                    switch (optionsPage) {
                        case 0:
                            updateOptions();
                            return;
                        case 1:
                            // The level page wraps the cursor over menuIds and keeps each level
                            // between 1 and 6: right at 6 makes 7, which is set back to 6. Going
                            // back hands the levels to BattleScreen.config before leaving.
                            if ((keyState & 0x8100) != 0) {
                                if (++cursor >= menuIds.length) {
                                    cursor = 0;
                                    return;
                                }
                                break;
                            }
                            if ((keyState & 0x4004) != 0) {
                                if (--cursor < 0) {
                                    cursor = menuIds.length - 1;
                                    return;
                                }
                                break;
                            }
                            if ((keyState & 0x1010) != 0) {
                                levels[cursor]--;
                                if (levels[cursor] < 1) {
                                    levels[cursor] = 1;
                                    return;
                                }
                                break;
                            }
                            if ((keyState & 0x2040) != 0) {
                                levels[cursor]++;
                                if (levels[cursor] > 6) {
                                    levels[cursor] = 6;
                                    return;
                                }
                                break;
                            }
                            if ((keyState & 0x20000) != 0) {
                                BattleScreen.config.apply(levels);
                                popSubState();
                                returnToMenu();
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (phase == 2) {
                    // The background is filled only on redraw; the drawn label lets a sub-state
                    // case leave the outer switch directly.
                    if (redraw) {
                        fillRect(gfx, 3417482, 0, 0, 128, 160);
                    }
                    drawn: switch (optionsPage) {
                        case 0:
                            {
                                String title = text(0, 31);
                                switch (subState) {
                                    case 20:
                                    case 28:
                                        if (redraw) {
                                            // The right soft key is hidden while the highlighted
                                            // entry is id 114.
                                            drawHeader(title, 10, menuIds[cursor] == 114 ? -1 : 11, null);
                                            badgeSprite.drawFrame(gfx, 4, 3, 0, 0);
                                            fillRect(gfx, 3554362, 0, 10, 128, 9);
                                            smallFont.setPalette(0);
                                            String pattern;
                                            // The '#' in the caption is replaced by the character
                                            // 48 + roundIndex + 1, so roundIndex 0 shows '1'; the
                                            // result is a digit only while roundIndex + 1 is from
                                            // 0 to 9.
                                            String caption = (pattern = text(2, 96)).replace('#', (char) (48 + BattleScreen.roundIndex + 1));
                                            smallFont.drawString(gfx, caption, 64, 14, 3);
                                            drawOptionRows(0);
                                            redraw = false;
                                        }
                                        drawOptionList(0, 85, 2);
                                        break drawn;
                                    case 21:
                                        drawHeader(null, 14, 13, text(0, menuIds[0]));
                                        break drawn;
                                    case 22:
                                        drawHeader(text(0, 4), 10, 11, null);
                                        drawOptionList(0, 65, 0);
                                        break drawn;
                                    case 23:
                                        drawHeader(null, 14, 13, text(0, menuIds[0]));
                                        break drawn;
                                    case 24:
                                        drawHeader(null, 14, 13, text(2, menuIds[0]));
                                        break drawn;
                                    case 25:
                                        drawHeader(title, 10, menuIds[cursor] == 114 ? -1 : 11, null);
                                        drawOptionList(0, 45, 2);
                                        break drawn;
                                    case 26:
                                        drawRecordsPage();
                                        break drawn;
                                    case 27:
                                        drawInfoPage();
                                        break;
                                    case 29:
                                        drawHeader(null, 14, 13, text(2, menuIds[0]));
                                        break drawn;
                                    default:
                                        break;
                                }
                                return;
                            }
                        case 1:
                            drawLevelPage();
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 43:
                if (phase == 0) {
                    // GameScreen stage 0 also stops audio and frees the battle. The switch to 44
                    // happens at once, and the old game object is released before a new GameScreen
                    // is built, so both are never held by this field together.
                    if (GameScreen.stage == 0) {
                        stopAudio();
                        battle = null;
                        releaseMemory();
                    }
                    stopMusic();
                    changeStateNow(44);
                    game = null;
                    BattleScreen.running = false;
                    game = new GameScreen();
                    return;
                }
                return;
            case 44:
                if (phase == 1) {
                    BattleScreen.tick++;
                    if (stateStack[stateDepth] < 30) {
                        releaseMemory();
                    }
                    return;
                }
                if (phase == 2) {
                    // The game decides the next state from the paint phase; no switch happens
                    // while state 42 is on top or when the state would not change.
                    int next = game.nextState();
                    if (stateStack[stateDepth] != 42 && next != stateStack[stateDepth]) {
                        setState(next);
                    }
                    return;
                }
                return;
            case 51:
                if (phase == 0) {
                    // Saved choices come from record 13 when present; choices[4] is then set to 2
                    // and shifted left, giving 4.
                    if (hasRecord(13)) {
                        accessRecord(false, 13);
                    }
                    choices[4] = 2;
                    choices[4] = choices[4] << 1;
                    return;
                }
                if (phase == 1) {
                    // Up and down stop at the ends instead of wrapping, and each move calls
                    // scrollChoices; left and right wrap over the texts of the current row.
                    if ((keyState & 0x4004) != 0) {
                        if (--cursor < 0) {
                            cursor = 0;
                        }
                        scrollChoices(0);
                        return;
                    }
                    if ((keyState & 0x8100) != 0) {
                        if (++cursor >= menuIds.length - 1) {
                            cursor = menuIds.length - 1;
                        }
                        scrollChoices(0);
                        return;
                    }
                    if ((keyState & 0x1010) != 0) {
                        int current;
                        int previous;
                        if ((previous = (current = choices[cursor]) - 1) < 0) {
                            choices[cursor] = choiceTexts[cursor].length - 1;
                            return;
                        }
                        choices[cursor] = previous;
                        return;
                    }
                    if ((keyState & 0x2040) != 0) {
                        int current;
                        int following;
                        if ((following = (current = choices[cursor]) + 1) >= choiceTexts[cursor].length) {
                            choices[cursor] = 0;
                            return;
                        }
                        choices[cursor] = following;
                        return;
                    }
                    if ((keyState & 0x20000) != 0) {
                        popSubState();
                        returnToMenu();
                        return;
                    }
                    // Confirm saves record 2. Mode 5 saves record 13, copies the first five
                    // choices into settings and prepares a fresh tournament bracket; mode 6 loads
                    // state 54 instead.
                    if ((keyState & 0x50020) != 0) {
                        accessRecord(true, 2);
                        if (menuMode == 5) {
                            pushSubState(8);
                            accessRecord(true, 13);
                            System.arraycopy(choices, 0, settings, 0, 5);
                            applyProfile();
                            prepareTournament();
                            setupBracket();
                            return;
                        }
                        if (menuMode == 6) {
                            pushSubState(9);
                            loadState(54);
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    drawChoices();
                    return;
                }
                return;
            case 52:
                if (phase == 1) {
                    updateBracket();
                    return;
                }
                if (phase == 2) {
                    drawBracket();
                    return;
                }
                return;
            case 53:
                if (phase == 0) {
                    // A saved tournament in record 6 moves the cursor to the second entry and
                    // shows the player's entrant with its own colours and style; tourType is set
                    // to 2 either way.
                    if (hasRecord(6)) {
                        cursor = 1;
                        accessRecord(false, 6);
                        applyProfile();
                        mainAnim = createPlayerAnim();
                        int entrant = entrants[playerSlotIndex];
                        characterSprite.setPalette(0);
                        characterSprite.setColors(characterColors(entrant), 0, null);
                        mainAnim.primaryStyle = profileBytes[entrant] == 0;
                        hasSave = true;
                    } else {
                        cursor = 0;
                        hasSave = false;
                    }
                    tourType = 2;
                    return;
                }
                if (phase == 1) {
                    updateMenu();
                    return;
                }
                if (phase == 2) {
                    drawMenu();
                    return;
                }
                return;
            case 54:
                if (phase == 0) {
                    setupBracket();
                    return;
                }
                if (phase == 1) {
                    updateBracket();
                    return;
                }
                if (phase == 2) {
                    drawBracket();
                    return;
                }
                return;
            case 55:
                if (phase == 0) {
                    changeStateNow(56);
                    return;
                }
                return;
            case 56:
                if (phase == 0) {
                    startBattle(true);
                    return;
                }
                return;
            case 57:
                if (phase == 0) {
                    // The portrait and its palette come from entries 5 and 6 of this tournament
                    // type's row in tourTable.
                    portraits[tourTable[tourType * 11 + 5]].setPalette(tourTable[tourType * 11 + 6]);
                    promptVisible = false;
                    promptTimer = 0;
                    return;
                }
                if (phase == 1) {
                    boolean doubles = isDoubles();
                    int finalRound = 3 - stageDepth();
                    int round = currentRound();
                    int finished = 0;
                    int advanced = 0;
                    // A positive matchResult means the player advanced and a negative one shows
                    // the prompt. Once roundNumber reaches totalRounds the tournament is finished;
                    // roundNumber is lowered by one around stageDepth so finalRound is worked out
                    // for the last round played, then restored.
                    if (matchResult != 0 && roundNumber < totalRounds) {
                        if (matchResult > 0) {
                            advanced = 1;
                        } else {
                            promptVisible = true;
                        }
                    } else if (matchResult != 0) {
                        finished = 1;
                        advanced = 1;
                        promptVisible = true;
                        roundNumber--;
                        finalRound = 3 - stageDepth();
                        roundNumber++;
                    }
                    if (promptVisible) {
                        if ((keyState & 0x50020) != 0) {
                            // A match starts when there is no result yet, after a win that is not
                            // the last round, or after a loss outside exhibition mode. The played
                            // pair is cleared in the bracket, and the rival is the player's pair
                            // in the final round, or otherwise the slot paired with the player's
                            // slot in this round.
                            if (matchResult == 0 || advanced != 0 && finished == 0 || advanced == 0 && !exhibitionMode) {
                                if (hasPendingMatch(round)) {
                                    int slot = playerSlot(round);
                                    bracket[round][slot] = 0;
                                    bracket[round][pairedSlot(slot)] = 0;
                                }
                                int spare = 0;
                                int rival;
                                if (round == finalRound) {
                                    rival = pairedSlot(playerSlotIndex);
                                } else {
                                    rival = slotInRound(round, pairedSlot(playerSlot(round)));
                                }
                                playerId = entrants[playerSlotIndex];
                                if (doubles) {
                                    if (round == finalRound) {
                                        // In a doubles final the rival is moved to the other pair
                                        // of its group of four: rival 5 is in group 1 with 5 % 4 =
                                        // 1, so it becomes 6, while rival 6 becomes 4. In earlier
                                        // doubles rounds the index is doubled.
                                        int group = rival / 4;
                                        if (rival % 4 < 2) {
                                            rival = (group << 2) + 2;
                                        } else {
                                            rival = group << 2;
                                        }
                                    } else {
                                        rival <<= 1;
                                    }
                                    int rivalPartner = pairedSlot(rival);
                                    int partner = pairedSlot(playerSlotIndex);
                                    partnerId = entrants[partner];
                                    partnerLevel = entrantStats[partner][0];
                                    partnerTeam = entrantStats[partner][1];
                                    rivalPartnerId = entrants[rivalPartner];
                                    rivalPartnerLevel = entrantStats[rivalPartner][0];
                                    rivalPartnerTeam = entrantStats[rivalPartner][1];
                                }
                                rivalId = entrants[rival];
                                rivalLevel = entrantStats[rival][0];
                                rivalTeam = entrantStats[rival][1];
                                startMatch();
                                return;
                            }
                            // A finished exhibition adds a win to winCounts[0] when tourType > 3
                            // and to winCounts[1] otherwise, saves record 3 and ends. A normal
                            // finish goes to state 59 for tournament type 2 when the overlay is
                            // available, otherwise it queues the menu, and fades either way.
                            if (finished != 0) {
                                if (exhibitionMode) {
                                    int winner = tourType > 3 ? 0 : 1;
                                    winCounts[winner]++;
                                    accessRecord(true, 3);
                                    finishMatch(false, true);
                                    return;
                                }
                                int special;
                                if ((special = tourType == 2 ? 1 : 0) != 0 && OverlayScreen.isAvailable()) {
                                    setState(59);
                                } else {
                                    queueState(6);
                                }
                                fadeTo(6);
                                return;
                            }
                            if (hasPendingMatch(round)) {
                                int slot = playerSlot(round);
                                bracket[round][slot] = 0;
                                bracket[round][pairedSlot(slot)] = 0;
                            }
                            if (exhibitionMode) {
                                boolean won = false;
                                finishMatch(false, false);
                                return;
                            }
                        } else if ((keyState & 0x20000) != 0 && advanced == 0 && !exhibitionMode && matchResult != 0) {
                            abandonTournament();
                            playMusic(0, false);
                            setState(6);
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    int showBadge = 0;
                    boolean doubles = isDoubles();
                    int finalRound = 3 - stageDepth();
                    int round = currentRound();
                    int leftKey = -1;
                    int rightKey = 11;
                    int messageId = -1;
                    // Message 203 marks a win in round 3, 202 an exhibition loss, 199 a normal
                    // loss with soft keys 14 and 13, and 200 the finish. Soft keys stay hidden
                    // until the prompt shows.
                    if (matchResult != 0) {
                        if (roundNumber < totalRounds) {
                            if (matchResult > 0) {
                                showBadge = 1;
                                if (round == 3) {
                                    messageId = 203;
                                }
                            } else if (exhibitionMode) {
                                messageId = 202;
                                leftKey = -1;
                            } else {
                                messageId = 199;
                                leftKey = 14;
                                rightKey = 13;
                            }
                        } else {
                            messageId = 200;
                            showBadge = 1;
                            roundNumber--;
                            finalRound = 3 - stageDepth();
                            roundNumber++;
                        }
                    }
                    if (!promptVisible) {
                        leftKey = -1;
                        rightKey = -1;
                    }
                    fillBand(gfx, 0, 0, 0, 128, 160);
                    drawHeader(text(1, 35), leftKey, rightKey, null);
                    // The shift binds after the addition, so slots = 1 << (3 - finalRound +
                    // doubles): finalRound 0 gives 8 slots, or 16 in doubles.
                    int slots = 1 << 3 - finalRound + (doubles ? 1 : 0);
                    int frameW = frameSprite.frameWidth(22);
                    int frameH = frameSprite.frameHeight(22);
                    // With frame height 10, a singles tree of 8 slots is 80 + 14 - 10 = 84 pixels
                    // tall, and a doubles tree of 16 slots is 160 + 21 - 20 = 161.
                    int treeHeight = doubles ? slots * frameH + ((slots >> 1) - 1) * 3 - frameH * 2 : slots * frameH + (slots - 1 << 1) - frameH;
                    layoutBracket(0, 25, 0, slots);
                    int[] flags = bracketFlags;
                    // Both flags are cleared before the tree is drawn; flag 0 set during drawing
                    // is what lets the badge appear.
                    bracketFlags[1] = 0;
                    flags[0] = 0;
                    int left = frameW + 0;
                    drawBracketTree(left, 25 + (doubles ? frameH : frameH >> 1), (96 - left) / (4 - finalRound), treeHeight, bracket, finalRound, 16711680, 255);
                    int stageRound;
                    // stageRound is the number of rounds in the last stage: 7 rounds at 3 per
                    // stage gives 1, and 6 rounds gives 3. The portrait shows during those rounds,
                    // and always in doubles.
                    if ((stageRound = totalRounds % roundsPerStage) == 0) {
                        stageRound = roundsPerStage;
                    }
                    if (totalRounds - roundNumber <= stageRound || doubles) {
                        SpriteFont portrait;
                        (portrait = portraits[settings[0] >= 2 && useAltPortrait() ? tourTable[tourType * 11 + 5] + 1 : (int) tourTable[tourType * 11 + 5]])
                                .drawFrameAnchored(gfx, 0, 0, 96 + portrait.frameWidth(0) / 2, 90 + portrait.frameHeight(0));
                    }
                    if (bracketFlags[0] != 0 && showBadge != 0) {
                        int badgeX = 100;
                        int badgeY = 91;
                        String label = text(1, 173).toUpperCase();
                        int width = smallFont.stringWidth(label) + 3;
                        // The badge box is centred on x 101: a label 40 wide gives a width of 43
                        // and x = 91 - 21 + 10 = 80.
                        int x = 91 - width / 2 + 10;
                        gfx.setColor(16776960);
                        gfx.drawRect(x, 94, width, 12);
                        fillBox(3350455, x + 1, 95, width - 1, 11);
                        smallFont.drawString(gfx, label, x + 2, 98, 20);
                    }
                    if (promptVisible && matchResult != 0 && messageId != -1) {
                        String message = text(1, messageId);
                        mainFont.measure(message);
                        // The message box is the measured text plus 16 on each axis, centred: a
                        // width of 80 makes a 96-wide box at x (128 - 96) / 2 = 16.
                        int x = (128 - (SpriteFont.measuredWidth + 16)) / 2;
                        int y = (160 - (SpriteFont.measuredHeight + 16)) / 2;
                        gfx.setColor(1613039);
                        gfx.drawRect(x, y, SpriteFont.measuredWidth + 16, SpriteFont.measuredHeight + 16);
                        fillBox(6052956, x + 1, y + 1, SpriteFont.measuredWidth + 15, SpriteFont.measuredHeight + 15);
                        mainFont.setPalette(1);
                        mainFont.drawOutlinedString(gfx, message, 64, y + 10, 17);
                    }
                    return;
                }
                return;
            case 58:
                if (phase == 0) {
                    // Opening the overlay frees most sprites and fonts, including smallFont, so
                    // plainLoading is set and a later loading screen draws only its bar. Record 15
                    // is saved before the overlay opens.
                    stopMusic();
                    SpriteFont.releaseCache();
                    stopAudio();
                    mainFont = null;
                    menuSprite = null;
                    smallFont = null;
                    frameSprite = null;
                    iconFont = null;
                    borderFont = null;
                    hudSprite = null;
                    barSprite = null;
                    labelSprite = null;
                    flagSprite = null;
                    releaseMemory();
                    inGame = false;
                    plainLoading = true;
                    accessRecord(true, 15);
                    OverlayScreen.open(text(0, 96), 0);
                    return;
                }
                if (phase == 1) {
                    // translate the pressed keys into the key codes the overlay screen expects
                    int key = 0;
                    // The first matching mask wins, so direction bits are read only when no
                    // confirm or back bit is set; keyState 0 sends key 0.
                    if ((keyState & 0x10020) != 0) {
                        key = 25;
                    } else if ((keyState & 0x50020) != 0) {
                        key = 25;
                    } else if ((keyState & 0x20000) != 0) {
                        key = 26;
                    } else if ((keyState & 0x4004) != 0) {
                        key = 21;
                    } else if ((keyState & 0x8100) != 0) {
                        key = 32;
                    } else if ((keyState & 0x1010) != 0) {
                        key = 23;
                    } else if ((keyState & 0x2040) != 0) {
                        key = 24;
                    } else if ((keyState & 4) != 0) {
                        key = 21;
                    } else if ((keyState & 0x10) != 0) {
                        key = 23;
                    } else if ((keyState & 0x20) != 0) {
                        key = 25;
                    } else if ((keyState & 0x40) != 0) {
                        key = 24;
                    } else if ((keyState & 0x100) != 0) {
                        key = 32;
                    }
                    boolean closed;
                    // handleKey returning true means the overlay has closed.
                    if (closed = OverlayScreen.handleKey(key)) {
                        closeOverlay();
                    }
                    return;
                }
                if (phase == 2) {
                    Graphics graphics;
                    OverlayScreen.draw(graphics = gfx);
                    return;
                }
                return;
            case 59:
                if (phase == 1) {
                    // Any key goes on to the overlay. The second message blinks on six frames out
                    // of twelve.
                    if (keyState != 0) {
                        setState(58);
                    }
                    return;
                }
                if (phase == 2) {
                    drawSoftKeys((String) null, -1, -1);
                    String message = text(1, 364);
                    fillRect(gfx, 2185236, 0, 0, 128, 149);
                    mainFont.setPalette(0);
                    mainFont.drawWrappedText(gfx, message, 64, 80, 3, 113, true);
                    if (frameCount % 12 < 6) {
                        mainFont.drawWrappedText(gfx, text(1, 365), 64, 120, 3, 113, true);
                    }
                    return;
                }
                return;
            case 61:
                if (phase == 1) {
                    // Confirm runs the pending action and then returns to returnState.
                    if ((keyState & 0x50020) != 0) {
                        confirmAction();
                        setState(returnState);
                    }
                    return;
                }
                if (phase == 2) {
                    drawSoftKeys((String) null, -1, 9);
                    String message = text(1, 357);
                    fillRect(gfx, 2185236, 0, 0, 128, 149);
                    mainFont.setPalette(0);
                    mainFont.drawWrappedText(gfx, message, 64, 80, 3, 123, true);
                    return;
                }
                return;
            case 62:
                if (phase == 1) {
                    // The start-up loader runs until it reports -1, then the title state follows.
                    // The screen is drawn only while progress is 0 or more, so the final -1 tick
                    // leaves the last frame.
                    if ((progress = loadNext()) == -1) {
                        setState(3);
                    }
                    return;
                }
                if (phase == 2) {
                    if (progress >= 0) {
                        fillRect(gfx, 0, 0, 0, 128, 160);
                        int offset = 0;
                        // Subtracting -40 adds 40, so the caption sits at 129 - lineHeight.
                        mainFont.drawString(gfx, text(0, 96).toUpperCase(), 64, 89 - mainFont.lineHeight() - -40, 17);
                        drawProgress(136, 128, progress);
                    }
                    return;
                }
                return;
            case 99:
                if (phase == 0) {
                    // State 99 passes straight on to the shop.
                    changeStateNow(23);
                    return;
                }
                return;
            case 100:
                if (phase == 0) {
                    // State 100 clears loadingBusy and passes straight on to the main menu.
                    loadingBusy = false;
                    changeStateNow(6);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
