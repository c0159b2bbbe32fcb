/*
 * Drives a full-screen MIDP game canvas that starts its own worker thread and keeps nearly all of
 * its state in static fields, so that thread, the canvas callbacks and the static helpers all read
 * and write the same values. The constructor switches to full-screen, clears key state, opens
 * screen 0, starts the thread on this object and then prepares the record store. Two frame-stepped
 * effects are shown: startTransition arms a bar transition that stepTransition advances, and
 * resetWipe clears the counters that drawWipe advances. Each draws one step per call and returns
 * true once it has finished.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The three bar colours and heights below draw one progress bar as three stacked fills: outer,
     * middle and inner.
     */
    private static int seedA = 716130;
    private static int seedB = 295480;
    private static int seedC = 77836;
    private static int barLeftWidth = 5;
    private static int barMiddleWidth = 3;
    private static int barRightWidth = 1;
    /**
     * Assigned inside the initializer of barInnerOffset: (5 - 3) >> 1 = 1, so barInnerOffset = 1 +
     * 1 = 2, and the one-pixel inner line sits on row 2 of the five-pixel outer bar.
     */
    private static int levelOffset;
    /**
     * Minus binds tighter than shift, so levelOffset is (5 - 3) >> 1 = 1 and centerOffset adds the
     * same term again, giving 2; changing the bar widths changes both.
     */
    private static int centerOffset = (levelOffset = barLeftWidth - barMiddleWidth >> 1) + (barLeftWidth - barMiddleWidth >> 1);
    private static int bonusTotal = 21289;
    private static int maxLives = 50;
    /**
     * The first row has three entries and the other rows have five, so a column index of 3 or 4 is
     * only valid from the second row on.
     */
    private static int[][] levelColors = { { 14342874, 10724259, 5460819 }, { 3064831, 2274295, 2267630, 2266075, 1143233 }, { 9430362, 10015822, 8569924, 40971, 4427342 }, { 16568686, 16562231, 16098054, 15235400, 12744458 }, { 16533252, 16713489, 12460800, 11536899, 5637376 } };
    /**
     * Widths per bar, indexed in parallel with the id tables that follow.
     */
    private static int[] barWidths = new int[] { 50, 30, 30, 90, 50 };
    private static int[] barCounts = new int[] { 1, 1, 1, 1, 1 };
    /**
     * This array and the six after it each hold two entries, one per column of a pair.
     */
    private static int[] barPositions = new int[] { 311, 319 };
    private static int[] slotIconsB = new int[] { 312, 321 };
    private static int[] buttonIds = new int[] { 313, 323 };
    private static int[] gemIdsC = new int[] { 314, 325 };
    private static int[] cursorIds = new int[] { 315, 327 };
    private static int[] barOffsets = new int[] { 316, 328 };
    private static int[] gemIdsE = new int[] { 317, 331 };
    /**
     * costTableB is assigned this same array object, so a write through either name is seen
     * through the other.
     */
    private static short[] shortData = new short[] { 251, 77, 499, 244, 65, 83, 239, 82, 223, 83, 299, 101, 258, 84, 115, 235, 231, 54, 322, 60, 260, 67, 249, 67, 327, 53, 258, 81, 260, 76 };
    // Maps an options row to its slot in flagsArr
    private static int[] menuIndices = new int[] { 0, 4, 5, 6 };
    private static String[] labelTexts = null;
    static byte[] byteTableA = null;
    static byte[] byteTableB = null;
    static short[] flagShorts = null;
    static byte[] byteTableC = null;
    private static String[] itemNames = null;
    static String[] displayNames = null;
    private static String[] helpLines = null;
    private static String[] aboutLines = null;
    static byte[] byteTableD = null;
    static byte[][] byteTable2DA = null;
    static byte[][] byteTable2DB = null;
    static byte[][] byteTable2DC = null;
    static byte[][] byteTable2DD = null;
    static byte[] byteTableE = null;
    private static String[] menuLabelsF = null;
    private static byte[][] byteTable2DE = null;
    private static int frameCounter = 0;
    private static int pendingAction = 0;
    private static int lastKey = 0;
    public static boolean paused = false;
    /**
     * Number-font palette for each tier, indexed the same way as the rows of tierColors.
     */
    private static byte[] slotOrder = new byte[] { 2, 6, 3, 5, 4 };
    /**
     * Every draw method here paints through this Graphics, so it has to be set before any of them
     * runs.
     */
    static Graphics screenGraphics;
    static int poolCount;
    static int[] rowOffsets = new int[32];
    /**
     * Shared with other code; not read or written in the methods below.
     */
    static int[] cellBufferA = new int[8];
    static int[] cellBufferB = new int[8];
    static int[] statValues = new int[8];
    private static Animation activeMenuA;
    private static Animation activeMenuB;
    private static Animation activeMenuC;
    public static boolean running;
    /**
     * Guards paint against running again while a paint is already in progress; it is set on entry
     * and cleared at the end.
     */
    private static boolean painting = false;
    private static Thread gameThread;
    static SpriteSheet smallFont;
    private static SpriteSheet bottomPainter;
    static SpriteSheet buttonImage;
    static SpriteSheet bodyFont;
    static SpriteSheet bodyFont2;
    static SpriteSheet dimPainter;
    static SpriteSheet buttonFont;
    static SpriteSheet headerPainter;
    private static SpriteSheet arrowSprites;
    static SpriteSheet labelFont;
    private static SpriteSheet iconSheet;
    static SpriteSheet arrowImage;
    static SpriteSheet arrowImage2;
    static SpriteSheet statusFont;
    static SpriteSheet titleFont;
    private static SpriteSheet footerImage;
    /**
     * The eighth font (/ft entry 8), sharing buttonFont's character map; RaceRider draws its
     * labels with it.
     */
    static SpriteSheet font;
    private static Image logoImage;
    /**
     * Set to -1 when the splash is entered and replaced by the real clock on the first update, so
     * the splash's minimum display time counts from its first update.
     */
    public static long frameTime;
    /**
     * Time at which hideNotify ran; showNotify adds the time since then to frameTime and resets
     * this to -1.
     */
    private static long elapsedTime = -1L;
    static BattleScreen connection;
    static GameScreen gameModel;
    /**
     * Slot 0 holds the run state (isInProgress treats 1 and 3 as running). Slots 1 to 3 are copied
     * from options, and slot 4 becomes Battle.stageType.
     */
    static int[] seatCounts = new int[5];
    /**
     * Localised strings grouped by table; read through getStringAt(group, id).
     */
    private static String[][] menuLabelsG;
    /**
     * Holds option values that menuIndices maps to from options rows; slot 0 also decides whether
     * playSound(3, false) or playMusic runs after that value changes.
     */
    static int[] flagsArr = new int[] { 0, 1, 0, 0, 0, 0, 0 };
    private static String[][] labelText;
    static int currentChoice = 0;
    public static int cursorRow;
    public static int randomB;
    public static int cursorA;
    public static int cursorB;
    public static int sourceA;
    public static int cursorC;
    public static int cursorD;
    public static int altA;
    public static int altB;
    public static int altC;
    private static int[] savedIndices = new int[4];
    private static int pendingAction2;
    static int menuState;
    static boolean transitionReverse;
    private static byte saveVersion;
    /**
     * Holds fifteen slots, the same count as poolFlags below, so the two can be indexed in
     * parallel.
     */
    private static Object[] cachedObjects = new Object[15];
    /**
     * Flag per pool slot: -1 released (findPooled may hand it out), 1 locked, 0 empty.
     */
    private static byte[] poolFlags = new byte[15];
    /**
     * Seeded from the clock at class initialisation, so the sequence differs from run to run.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * Counts completed paint calls; it is incremented once per frame.
     */
    static int tickCount;
    /**
     * The only instance field here; every other timing and state value is static and shared across
     * instances.
     */
    private long lastFrameTime = -1L;
    /**
     * While true, run only yields and does not repaint.
     */
    private static boolean suspended = false;
    /**
     * Number of entries in the open pack. loadSprite only drops cached entries whose index is
     * below packEntryCount - 1.
     */
    private static int entryCount;
    /**
     * Index of the next entry an uncached stream can return; entries below it have already been
     * passed.
     */
    private static int loadedUpTo;
    /**
     * layoutIds[layoutIndex] chooses the title alignment in drawScreen.
     */
    private static int[] entryOffsets;
    /**
     * Entry bytes held in memory when the pack was loaded with uncache set; otherwise null.
     */
    private static byte[][] cacheBytes;
    private static InputStream resourceStream;
    private static int fadeLevel = -1;
    /**
     * Startup load step counter, incremented once per update of state 0; values above 4 load
     * nothing.
     */
    private static int phase = 0;
    private static boolean wrapFlag = false;
    private static boolean showCursor = true;
    /**
     * The entry at stateIndex is compared with a requested state so that a state equal to that
     * entry is not pushed again.
     */
    private static int[] commandCodes = new int[8];
    private static int stateIndex = 0;
    /**
     * Index of the step runLoadStep runs next. enterStage resets it to 0. Values 0 to 24 are
     * steps, and 25 means loading is finished.
     */
    static int commandStep;
    private static boolean queueBusy;
    /**
     * The state that state 11 pushes once loading ends; it also selects which loader state 11
     * polls.
     */
    static int screenId;
    /**
     * Progress of the running loader in percent, capped at 100; -1 once it has finished.
     */
    private static int loadPercent;
    /**
     * When set, loading skips the background image and stage map and loads the /d2 overlay
     * instead.
     */
    private static boolean chargingFlag;
    private static boolean dialogOpen;
    /**
     * Lets state 11 see the end-of-load value -1 twice before it moves on; see the update code of
     * state 11.
     */
    static boolean busyFlag;
    private static int choiceIdx = 0;
    /**
     * Permutation built by loadMenuTables that lists stored name indices in alphabetical order.
     */
    private static int[] cheatTable;
    private static SpriteSheet overlay;
    /**
     * When set, step 1 drops the intro sprite once it has been drawn into the background image.
     */
    private static boolean exitFlag;
    /**
     * Bitmask of keys for the current frame, tested by update and sometimes paint code against
     * masks such as 131072, 262144 and 0x50020.
     */
    static int keysPressed;
    /**
     * Bits of presses already recorded. A set bit stops further presses of that key from counting
     * until clearKeyState runs.
     */
    static int keysHeld;
    /**
     * Gets a bit on every release, whether or not the press was seen.
     */
    private static int releasedMask;
    /**
     * Gets a bit only for releases that follow a press recorded since the last clear.
     */
    static int keysReleased;
    /**
     * Loaded string banks by number. A null slot makes loading steps 3 and 4 read the bank again,
     * and releaseAssets clears bank 1.
     */
    private static byte[][] loadedFlags = new byte[5][];
    /**
     * End offset of every string in the raw block for a key, one past its zero terminator; it exists
     * only while loadStrings runs.
     */
    private static short[][] cardTable = new short[5][];
    /**
     * Decoded, upper-cased strings per key; the only string data kept after loadStrings returns.
     */
    static String[][] decodedStrings = new String[5][];
    private static int scoreStripStartTick;
    private static int scoreStripTicks;
    private static boolean scoreStripVisible;
    private static int scoreStripFade = -1;
    private static boolean speedRolling = false;
    private static int rollStage = 1;
    // 1 = start, 2 = animate ones, 3 = animate tens, 4 = animate hundreds
    static int measuredSpeed;
    static int shownSpeed;
    private static int rollTicksPerDigit;
    private static int rollTicks;
    /**
     * Digits of the rolling readout: index 0 hundreds, 1 tens, 2 ones.
     */
    private static int[] speedDigits = new int[3];
    private static int speedStartTick;
    private static int speedShowTicks = 0;
    static boolean speedVisible;
    private static int speedFade = -1;
    /**
     * popupTexts, formatBoxes and popupPositions are parallel arrays of eight popup slots; a
     * position row holds x, y, duration, start tick and style.
     */
    private static String[] popupTexts = new String[8];
    private static SpriteSheet[] formatBoxes = new SpriteSheet[8];
    private static int[][] popupPositions = new int[8][5];
    private static int controlMode = -1;
    /**
     * Off-screen image that state 3 and state 4 draw the overlay into once, so later frames only
     * need to blit this image.
     */
    static Image backBuffer;
    static boolean dirtyFlag = true;
    static SpriteSheet nextPanel;
    static SpriteSheet[] paletteSets;
    private static int[][] colorTable;
    /**
     * One chosen index per colour slot; each value stays within 0 to colorOptions[slot].length - 1
     * because the editor in state 24 wraps at both ends.
     */
    private static byte[] levelIndex = new byte[7];
    private static byte[] paletteB = new byte[] { 4, 0, -1, 0, -1, 0, -1 };
    /**
     * Each row is {first palette index, colour count} for one of the seven replaceable palette
     * slots.
     */
    private static int[][] paletteSlots = new int[][] { { 2, 6 }, { 13, 6 }, { 27, 5 }, { 25, 2 }, { 8, 5 }, { 21, 4 }, { 19, 2 } };
    private static int[] defaultPalette = new int[] { 2, 0, 1, 5, 4, 3, 6 };
    private static int[] menuItems = new int[] { 0, 1, 5, 3, 6 };
    private static int[] tempPalette = new int[] { 0, 1, 5, 3 };
    private static int cursorY = -1;
    private static int spinAngle;
    private static int spinRadius;
    private static boolean spinning;
    private static boolean clockwise;
    private static int spinCenterX;
    private static int spinCenterY;
    private static int[][] pathPoints;
    private static int pathLength;
    static int[] pathTable;
    /**
     * Sixteen entries rise from 0 to 65536, with 32768 at index 5, forming a quarter wave in fixed
     * point where 65536 stands for one.
     */
    private static int[] sinTable = new int[] { 0, 6850, 13626, 20252, 26656, 32768, 38521, 43852, 48703, 53020, 56756, 59870, 62328, 64104, 65177, 65536 };
    private static int sinIndex;
    private static boolean sinReverse;

    static {
        new StringBuffer();
        // Eight direction vectors at 45 degree steps, scaled so a straight step has length 256;
        // the diagonals use 181, which is 256 times 0.707 rounded.
        int[][] directions = new int[][] { { 0, -256 }, { 181, -181 }, { 256, 0 }, { 181, 181 }, { 0, 256 }, { -181, 181 }, { -256, 0 }, { -181, -181 } };
        // Seventeen values falling from 90 to 0, with steps that widen towards the end of the
        // table.
        int[] arcSteps = new int[] { 90, 86, 82, 79, 75, 71, 67, 64, 60, 55, 51, 46, 41, 35, 28, 20, 0 };
    }

    /**
     * Contains each value from 0 to 28 exactly once, with 23 to 28 moved ahead of 13 to 22; its
     * length of 29 matches extraBytes.
     */
    private static int[] sortedIndices = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 23, 24, 25, 26, 27, 28, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22 };
    /**
     * Rows vary in length from two to eight, and every entry falls in 0 to 28, the same range
     * covered by sortedIndices.
     */
    private static byte[][] actionTable = new byte[][] { { 23, 28 }, { 23, 24, 28 }, { 23, 24, 25, 28, 4 }, { 23, 24, 25, 26, 28, 4 }, { 23, 24, 25, 26, 27, 28, 4, 16 }, { 23, 24, 25, 26, 27, 28, 16 }, { 23, 24, 25, 26, 27, 28, 16, 17 }, { 23, 25, 26, 28, 17 }, { 23, 25, 26, 28, 17, 18 }, { 23, 24, 25, 26, 27, 28, 18 }, { 23, 24, 25, 26, 27, 28, 18, 19 }, { 23, 24, 25, 26, 27, 28, 19 }, { 23, 24, 25, 26, 27, 28, 19, 20 }, { 23, 24, 25, 26, 27, 28, 20 }, { 23, 24, 25, 28, 20, 21 }, { 23, 24, 25, 28, 21 }, { 23, 24, 25, 26, 27, 28, 21, 22 }, { 23, 24, 25, 26, 27, 28, 22 }, { 23, 24, 25, 26, 27, 28, 22, 8 }, { 23, 24, 25, 26, 27, 28, 8 }, { 23, 24, 25, 26, 27, 28, 8 }, { 23, 24, 25, 26, 27, 28, 8, 10 }, { 23, 24, 25, 26, 27, 28, 10 }, { 23, 24, 25, 28, 10, 5 }, { 23, 24, 25, 28, 5 }, { 23, 24, 25, 26, 27, 28, 5, 1 }, { 23, 24, 25, 26, 27, 28, 1 }, { 23, 24, 25, 26, 27, 28, 1 }, { 23, 24, 25, 26, 27, 28, 1, 13 }, { 23, 24, 25, 26, 27, 28, 13 }, { 23, 24, 25, 26, 27, 28, 13, 3 }, { 23, 24, 27, 28, 3 }, { 23, 24, 27, 28, 3, 2 }, { 23, 24, 25, 26, 27, 28, 2 }, { 23, 24, 25, 26, 27, 28, 2, 12 }, { 23, 24, 25, 26, 27, 28, 12 }, { 23, 24, 25, 26, 27, 28, 12, 14 }, { 23, 25, 26, 28, 14 }, { 23, 25, 26, 28, 14 }, { 23, 25, 26, 28, 14, 7 }, { 23, 24, 25, 26, 27, 28, 7 }, { 23, 24, 25, 26, 27, 28, 7, 11 }, { 23, 24, 25, 26, 27, 28, 11 }, { 23, 24, 25, 26, 27, 28, 11, 0 }, { 23, 24, 25, 28, 0 }, { 23, 24, 25, 28, 0 }, { 23, 24, 25, 28, 0, 9 }, { 23, 24, 25, 26, 27, 28, 9 }, { 23, 24, 25, 26, 27, 28, 9, 13 }, { 23, 24, 25, 26, 27, 28, 13 }, { 23, 24, 25, 26, 27, 28, 13, 6 }, { 23, 26, 27, 28, 6, 15 }, { 23, 26, 27, 28, 15 }, { 23, 24, 25, 26, 27, 28, 15 } };
    /**
     * Laid out as consecutive records of ten shorts each, so record n starts at index n * 10.
     */
    private static short[] costTableA = new short[] { 209, 0, 9, 2, 87, 88, 227, 110, 2, 0, 210, 0, 9, 2, 522, 260, 228, 140, 2, 0, 211, 0, 9, 2, 233, 59, 229, 110, 2, 0, 212, 0, 9, 2, 242, 73, 230, 100, 2, 0, 220, 0, 9, 2, 233, 59, 238, 200, 0, 0, 213, 0, 9, 2, 389, 122, 231, 200, 1, 0, 214, 0, 9, 2, 245, 77, 232, 200, 1, 0, 215, 0, 9, 2, 248, 83, 233, 200, 1, 0, 216, 0, 9, 2, 265, 90, 234, 200, 1, 0, 217, 0, 9, 2, 257, 67, 235, 200, 1, 0, 218, 0, 9, 2, 80, 79, 236, 200, 1, 0, 219, 0, 9, 2, 228, 90, 237, 200, 1, 0, 221, 0, 9, 2, 111, 71, 239, 200, 0, 0, 223, 0, 9, 2, 34, 77, 243, 200, 1, 1, 224, 0, 9, 2, 235, 61, 244, 200, 1, 0, 225, 0, 9, 2, 434, 163, 245, 10, 0, 0, 221, 0, 9, 2, 62, 39, 239, 200, 0, 0, 224, 0, 9, 2, 131, 34, 246, 195, 0, 0, 215, 0, 9, 2, 139, 46, 233, 200, 0, 0, 219, 0, 9, 2, 127, 50, 237, 200, 0, 0, 209, 0, 9, 2, 48, 49, 247, 190, 0, 0, 217, 0, 9, 2, 144, 37, 235, 200, 0, 0, 214, 0, 9, 2, 137, 43, 232, 200, 0, 0, 334, 0, 7, 0, 301, 73, 240, 200, 0, 0, 335, 0, 7, 0, 56, 35, 240, 200, 0, 0, 336, 0, 7, 0, 104, 199, 240, 200, 0, 0, 338, 0, 7, 0, 517, 238, 240, 200, 0, 0, 337, 0, 7, 0, 486, 102, 240, 200, 0, 0, 226, 0, 8, 1, 239, 82, 241, 100, 0, 0 };
    /**
     * This is an alias of shortData and not a copy.
     */
    private static short[] costTableB = shortData;
    private static int selectedRows;
    /**
     * Index of the current day; it selects the row of actionTable and is shown one-based, so index
     * 0 reads as day 1.
     */
    private static int highlightRow;
    /**
     * A slot index into actionTable[highlightRow], not an entry number; the entry is
     * actionTable[highlightRow][highlightCol].
     */
    private static int highlightCol;
    static boolean selectionDone;
    private static String playerName = "";
    static byte selectedCols;
    static byte difficultyByte;
    static byte caseMode;
    private static byte languageByte = 100;
    private static int bonusTurns;
    private static int counterB;
    static boolean isLastTurn;
    private static int counterC = 20;
    private static int[] currentStats = new int[6];
    private static int[] bestScores = new int[6];
    private static short[] itemCosts;
    private static short[] itemBonuses;
    private static byte[] countA = new byte[6];
    private static byte[] extraBytes = new byte[29];
    /**
     * Holds the committed name plus the pending multi-tap character; playerName holds only the
     * committed part.
     */
    private static String inputBuffer = "";
    private static int charIdx;
    private static int charRepeat;
    /**
     * Frames left before the pending multi-tap character is committed; 0 means no character is
     * pending.
     */
    private static int charTimer;
    /**
     * Each row is indexed by a keypad digit: 0 gives a space, 1 a hyphen, and 2 to 9 list their
     * letters in order, with four letters on 7 and 9.
     */
    private static char[][] charMap = new char[][] { { ' ' }, { '-' }, { 'A', 'B', 'C' }, { 'D', 'E', 'F' }, { 'G', 'H', 'I' }, { 'J', 'K', 'L' }, { 'M', 'N', 'O' }, { 'P', 'Q', 'R', 'S' }, { 'T', 'U', 'V' }, { 'W', 'X', 'Y', 'Z' } };
    private static boolean inputActive = false;
    private static byte[][] slotLevels;
    private static SpriteSheet mapView;
    private static Animation animatorD;
    /**
     * Offset at which the map is drawn; updateCursor keeps the vertical part so the map covers the
     * band from y 21 to 151.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Amount still to be added to counterC; stepPriceTowardTarget drains it a slice per call.
     */
    private static int priceDelta = 0;
    /**
     * Snapshot of priceDelta taken in clampPrices; its sign and size fix the step used while
     * priceDelta drains.
     */
    private static int priceTrend = 0;
    /**
     * Two ints that are cleared before drawBracket; a non-zero first entry afterwards gives the x
     * and y where state 57 draws its label.
     */
    private static int[] boundsBuffer = new int[2];
    /**
     * Set by drawBracket once the current-match animation has fully risen to its joint; clearMarks
     * resets it.
     */
    private static boolean pendingFlag;
    /**
     * Animation progress in pixels; drawBracket adds one for each level it draws.
     */
    private static int drawCounter;
    /**
     * Scores per bracket level (8, 4 and 2 entries). Entries 2k and 2k+1 form a match and the
     * higher one wins; 0 means not played yet.
     */
    private static byte[][] gridFlags = new byte[][] { new byte[8], new byte[4], new byte[2] };
    private static SpriteSheet[] spriteArrayC;
    /**
     * Set to 1 after a won match, -1 after a lost or tied one, and 0 by clearMarks.
     */
    private static int lastDirection;
    /**
     * Card index of the player's slot, or -1 until dealCards picks one; in pair play the slot at
     * partnerOf(bonusLeft) holds the second card.
     */
    private static int maxCol;
    /**
     * Card kind per slot, 0 to 9, or -1 for an empty slot.
     */
    private static int[] cardIds = new int[8];
    /**
     * Flag per card kind, set to 1 once the kind is dealt; only startRound clears it, so kinds
     * stay taken across cycles.
     */
    private static byte[] slotNames = new byte[25];
    /**
     * Per slot, a pair of name indexes, or -1 and -1 for an unnamed card; a named card scores at
     * 66 %.
     */
    private static byte[][] cardRanks = new byte[8][2];
    /**
     * Counts the cycles dealt after the first; in dealCards it raises the chance of unnamed cards.
     */
    private static int flagA;
    /**
     * Matches won since startRound or clearMarks; it selects the current level through
     * currentSeat.
     */
    private static int currentRound;
    /**
     * Number of matches in the run, set by startRound.
     */
    private static int flagC;
    /**
     * Levels in a full cycle: 2 in pair play, 3 otherwise.
     */
    private static int flagD;
    static int currentRecord;
    private static byte[] menuBytes;
    private static int animFrame;
    private static int pageCount = 4;
    private static int scrollPos;
    private static int scrollMax;
    private static String creditText;
    /**
     * Read during class initialisation, so GloftWT09.instance must already be set when GameCanvas
     * is first used, or the cast call throws and class loading fails.
     */
    private static String appVersion = ((MIDlet) GloftWT09.instance).getAppProperty("MIDlet-Version");
    /**
     * Pages of paginated help text; index 0 is left null and the pages sit at 1 and above, so page
     * n is shown when cursorIndex is n - 1.
     */
    private static String[] lines;
    private static int[] menuItemsA = new int[0];
    private static int[] menuItemsB = new int[] { 5, 6, 7, 292, 10, 11, 14, 15 };
    private static int[] menuItemsC = new int[] { 5, 6, 7, 10, 11, 14, 15 };
    private static int[] menuItemsD = new int[] { 165, 166, 12, 13 };
    private static int[] menuItemsE = new int[0];
    private static int[] menuItemsF = new int[] { 34, 78 };
    private static int[] menuItemsG = new int[] { 25, 26, 27, 28, 29 };
    private static int[] costs = new int[] { 18, 19, 20, 21, 22 };
    private static int[] menuItemsI = new int[] { 140, 141, 142, 143, 144 };
    private static int[] menuItemsJ = new int[] { 255, 256 };
    private static int[] menuItemsK = new int[] { 311, 312, 313, 314, 315, 316 };
    private static int[] menuItemsL = new int[] { 32 };
    private static int[] menuItemsM = new int[] { 32 };
    private static int[] menuItemsN = new int[] { 70 };
    private static int[] menuItemsO = new int[] { 104 };
    private static int[] menuItemsP = new int[] { 112, 114, 115, 119, 113, 117 };
    private static int[] menuItemsQ = new int[] { 112, 114, 115, 113, 117 };
    private static int[] menuItemsR = new int[] { 112, 118, 114, 115, 113, 117 };
    private static int[] menuItemsS = new int[] { 259 };
    private static int[] menuItemsT = new int[] { 32 };
    private static int[] menuItemsU = new int[] { 254, 333 };
    private static int[] menuItemsV = new int[] { 242 };
    private static int[] menuItemsW = new int[] { 184, 185, 186, 188, 189 };
    private static int[] menuItemsX = new int[] { 250 };
    private static int[] menuItemsY = new int[] { 32 };
    private static int[] menuItemsZ = new int[] { 73, 74, 75, 76, 77 };
    private static int[] menuItemsAA = new int[] { 226, 227 };
    private static Animation effectSprite;
    static Animation cursorSprite;
    private static Animation iconSprite;
    private static Animation arrowSprite;
    private static Animation titleSprite;
    private static Animation panelSprite;
    private static Animation markerSprite;
    /**
     * Shared selection index used by most screens; each state sets, clamps or wraps it for its own
     * list, so entering a state must not rely on the previous value.
     */
    private static int listTop;
    /**
     * Index of the first item drawn in the eight-row main list; the wrap logic in handleMenuInput
     * keeps it between 0 and length - 8.
     */
    private static int listSize;
    /**
     * String ids of the current list; states 5, 10, 42 and 51 index it with cursorIndex.
     */
    private static int[] listItems;
    /**
     * Sub-screen inside a state, such as list versus page in state 10 or the panels 31, 32, 34 and
     * 35 in states 23 and 24.
     */
    private static int listIndex;
    /**
     * Number of entries saved in the three history arrays below, which are indexed in parallel.
     */
    private static int listCount;
    private static int[] savedMenuIds = new int[8];
    private static int[] savedItemA = new int[8];
    private static int[] savedItemB = new int[8];
    /**
     * Paint branches draw their static layout only while this is set and then clear it, so only
     * the parts outside those blocks repaint on every frame.
     */
    private static boolean needsRedraw = true;
    static int menuDepth;
    /**
     * Current x of each of up to eight sliding menu rows in state 5.
     */
    private static int[] menuStack;
    /**
     * blinkIndex, blinkX and blinkY record where the row with item 292 was last drawn, so the
     * blinking marker can be placed there on frames that do not redraw the row.
     */
    private static int blinkIndex = 0;
    private static int blinkX = 0;
    private static int blinkY = 0;
    /**
     * In state 1 a negative value lets the list take navigation keys, a positive value counts down
     * one per input call as the selection animation, and 0 means the chosen item acts on the next
     * call.
     */
    private static int splashY = -1;
    private static String[][] menuTableE = null;
    /**
     * Per row of state 51, the chosen index into that row of itemHints.
     */
    static int[] choiceArr = new int[] { 0, 0, 0, 0, 2 };
    /**
     * Shares the barCounts array, so changes made through either name show in both.
     */
    private static int[] itemIconIds = barCounts;
    private static String[][] itemHints = null;
    private static int hintIndex;
    private static int[] rootMenu = new int[4];
    /**
     * fileIds, fileSizes and fileFlags are parallel, one entry per list row, and fileScrollOffset
     * is the first row shown.
     */
    private static int[] fileIds = null;
    private static int[] fileSizes = null;
    private static int[] fileFlags = null;
    /**
     * Scroll offset shared by the record list (state 63) and the entry list (state 64);
     * cursorIndex is then the row inside the visible window.
     */
    private static int fileScrollOffset = 0;
    // 480 marks a ticker that restarts from its start position
    private static int[] textX = new int[] { 480, 480 };
    /**
     * Chooses in queueScreen whether a screen is pushed directly or by way of state 61.
     */
    private static boolean statsShown;
    static String[][] statTexts = null;
    /**
     * Five rows by two columns; column 0 comes from the false variant of each Cache query and
     * column 1 from the true variant.
     */
    private static int[][] statValuesTable = new int[5][2];
    static SpriteSheet helpPanel;
    private static int drawTick;
    /**
     * players, soundSlots, soundLoopCounts and soundPriorities are indexed by the same sound slot
     * number.
     */
    private static Player[] players;
    /**
     * Raw data of the five sounds read from /m0 in loading step 20. Slots already filled are kept
     * on later passes.
     */
    private static byte[][] soundData;
    private static int[] soundFlags;
    private static int[] soundPriorities;
    /**
     * Slot of the active Player, or -1 when none is active.
     */
    private static int currentSoundSlot = -1;
    /**
     * Slot to resume after a menu closes; -1 means none, and playSound ignores it.
     */
    private static int lastStage = -1;
    /**
     * True once all five sound entries were read without an exception. It also stops players and
     * soundData from being allocated again.
     */
    private static boolean soundBusy = false;
    /**
     * Sound ids passed to releaseSound by releaseAssets.
     */
    private static int[] soundIndexes = new int[] { 0 };
    /**
     * Twelve sequences of five key bit values; comboProgress and soundMuted each hold one slot per
     * sequence.
     */
    private static int[][] keyCombos = new int[][] { { 1024, 2, 512, 256, 1 }, { 1024, 2, 512, 256, 2 }, { 1024, 2, 512, 256, 4 }, { 1024, 2, 512, 256, 8 }, { 1024, 2, 512, 256, 16 }, { 1024, 2, 512, 256, 32 }, { 1024, 2, 512, 256, 64 }, { 1024, 2, 512, 256, 128 }, { 1024, 2, 512, 256, 256 }, { 1024, 2, 512, 256, 512 }, { 1024, 2, 512, 512, 1 }, { 1024, 2, 4, 8, 16 } };
    private static int[] comboProgress = new int[12];
    private static boolean[] soundMuted = new boolean[12];
    /**
     * Per row of the state 42 level menu, a value kept between 1 and 6.
     */
    private static byte[] levelChoices = new byte[5];
    private static int popupX = 0;
    private static int popupY = 0;
    /**
     * While popupTimer is 0 or more, the points and rank popup is drawn and slides in from a
     * negative popupX.
     */
    static int popupTimer = 84;

    /**
     * Sets running before anything else, so the thread started below sees it already true.
     */
    public GameCanvas() {
        running = true;
        try {
            // Any exception from these steps is caught and printed, which leaves the canvas built
            // but possibly without a running thread or record store.
            this.setFullScreenMode(true);
            clearKeyState();
            stateIndex = 0;
            commandCodes[0] = 0;
            // The first screen is set up before the thread starts, so the thread's first pass sees
            // screen 0 already in place.
            this.handleScreen(0, 0);
            (gameThread = new Thread(this)).start();
            // Runs after the thread has started, so the thread can execute while the record store
            // is still being prepared.
            initRecordStore();
            // Reset last, after the thread is already running.
            lastStage = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always arms a forward transition of 12 steps and rewinds the step counter to 0.
     */
    public static void startTransition(int frames, boolean reverse) {
        menuState = 12;
        transitionReverse = false;
        pendingAction2 = 0;
    }

    // Draws the top and bottom bars of the screen transition; returns true once it has finished.
    public static boolean stepTransition() {
        // A zero step count means no transition is armed, so callers can poll this every frame at
        // no cost.
        if (menuState == 0) {
            return true;
        }
        // Integer division truncates, so with 12 steps each step is 13 pixels: step 3 gives 39,
        // and the forward direction turns that into 160 - 39 = 121.
        int i = 160 / menuState * pendingAction2;
        if (!transitionReverse) {
            i = 160 - i;
        }
        // Both calls get the same band size i, and the second is placed at 320 - i, so the two
        // bands mirror each other at opposite ends.
        fillScreenRect(0, 0, 0, 240, i);
        fillScreenRect(0, 0, 320 - i, 240, i);
        // On the 12th call the counter reaches the step count and everything is cleared. Because
        // of truncation, the last forward frame still draws 160 - 143 = 17 pixels rather than 0.
        if (++pendingAction2 == menuState) {
            menuState = 0;
            pendingAction2 = 0;
            return true;
        }
        return false;
    }

    /**
     * Setting paused makes any later reveal call to drawWipe return at once until a non-reveal
     * call clears it.
     */
    public static void resetWipe() {
        paused = true;
        frameCounter = 0;
        pendingAction = 0;
        lastKey = 0;
    }

    // Animates lines across a horizontal band; returns true once they span the screen width.
    public static boolean drawWipe(int y, int height, int color, int fillColor, boolean reveal) {
        // The band is never thinner than 18 pixels, which keeps the per-frame growth of height >>
        // 3 at 2 or more.
        if (height < 18) {
            height = 18;
        }
        // A non-reveal call always clears paused. A reveal call keeps the current value and
        // returns without drawing while it is set.
        if ((paused &= reveal)) {
            return false;
        }
        // The centre line has crossed the full 240-pixel width, so the effect marks itself paused.
        // Only a non-reveal call also rewinds the counters.
        if (pendingAction >= 240) {
            paused = true;
            if (!reveal) {
                frameCounter = 0;
                pendingAction = 0;
                lastKey = 0;
            }
        }
        // The clip is limited to the band, one pixel taller than height, so the lines and fill
        // cannot spill outside it.
        screenGraphics.setClip(0, y, 240, height + 1);
        screenGraphics.setColor(color);
        // In reveal mode the edge lines step towards the middle. With height 40 the limit is 19
        // and the step is 5, so frameCounter goes 5, 10, 15, 20 and then stops growing.
        if (reveal && frameCounter <= (height >> 1) - 1) {
            frameCounter += (height >> 3);
        }
        // Once the edges meet, a centre line is drawn from pendingAction to the right edge, and
        // pendingAction moves 80 pixels per call, reaching 240 after three calls.
        if (reveal && frameCounter >= (height >> 1) - 1) {
            screenGraphics.drawLine(pendingAction, y + height / 2, 240, y + height / 2);
            pendingAction += 80;
        } else {
            // Two lines grow 36 pixels per call from opposite sides: the upper one from the left
            // and the lower one from the right.
            screenGraphics.drawLine(0, y + frameCounter, lastKey * 36, y + frameCounter);
            screenGraphics.drawLine(240 - lastKey * 36, y + height - frameCounter, 240, y + height - frameCounter);
        }
        // The fill covers only the rows between the two lines and starts on the eighth call. In
        // non-reveal mode frameCounter is 0, so it fills the whole band interior.
        if (lastKey > 6 && fillColor >= 0) {
            fillRect(screenGraphics, fillColor, 0, y + 1 + frameCounter, 240, height - 1 - (frameCounter << 1));
        }
        // Counted after drawing, so the first call draws zero-length edge lines.
        ++lastKey;
        // The clip is restored to the full 240 by 320 area so later drawing is not limited to the
        // band.
        setClipArea(screenGraphics, 0, 0, 240, 320);
        // The function returns true from the seventh call on, because 7 * 36 = 252 is the first
        // product reaching 240.
        if (240 > lastKey * 36)
            return false;
        return true;
    }

    static void scrollBodyFont(final int delta) {
        // Does nothing when bodyFont2 has not been created. Otherwise refresh runs before the
        // position is read, and the position it then reports is shifted by delta.
        if (bodyFont2 != null) {
            bodyFont2.computeLetterSpacing();
            bodyFont2.setLetterSpacing(bodyFont2.getLetterSpacing() + delta);
        }
    }

    // Creates a sprite instance bound to the footer image.
    private static Animation newRootNode() {
        // All three local names refer to this one instance, so binding the font through sprite
        // also changes the result returned.
        final Animation instance = new Animation(null, 0, 0);
        final Animation result = instance;
        final Animation sprite = instance;
        // The footer image is bound only if the constructor left no font in place.
        if (sprite.sequence == null) {
            sprite.setFrame(footerImage, 0, 0);
        }
        return result;
    }

    // ---- from GameCanvas.2.java ----
    /*
     * Draws the game's menu screens, progress bars and stat columns with shared static sprite sheets
     * on the current graphics context, and saves and loads the game state in the record store
     * "rms_wb08". Game state lives in static fields that the drawing code, the record code and other
     * classes such as Battle, Ranking and Replay all read and write. accessRecord maps each record id
     * to a fixed byte layout, and its save and load branches use the same offsets so data round-trips.
     * initRecordStore must run before any other record call, because setRecord only works on record
     * ids that already exist. Drawing helpers assume graphics, menuFont and the sheets they use have
     * been set and loaded first.
     */

    /**
     * -1 marks every selection as unchosen. Progress is then rebuilt from the current options, so
     * options must be loaded before this runs.
     */
    private static void resetCursors() {
        cursorA = -1;
        cursorB = -1;
        cursorC = -1;
        cursorD = -1;
        altB = -1;
        altC = -1;
        lastDirection = 0;
        currentRecord = 0;
        resetProgress();
    }

    /**
     * The old battle is dropped and collected before the new one is allocated, so both are never
     * held at the same time. Resources and images are released first for the same reason.
     */
    private static void startBattle() {
        stopCurrentSound();
        releaseAssets();
        connection = null;
        collectGarbage();
        connection = new BattleScreen();
        // progress[4] must already be valid, because resetProgress sets it to 2 and record 4/6
        // loads restore it.
        BattleScreen.courtType = seatCounts[4];
        enterStage(40);
    }

    /**
     * With animated true, each sprite draws itself through Sprite.draw. Otherwise the sprite's
     * current frame is painted straight from its sheet, so it does not advance. The second sprite
     * is placed gap pixels to the right of the first.
     */
    private static void drawSpritePair(Animation first, Animation second, int x, int y, int gap, boolean animated) {
        if (animated) {
            first.advanceWith(x, y);
            second.advanceWith(x + gap, y);
            return;
        }
        first.sequence.drawFrameAt(screenGraphics, first.frame, 0, x, y);
        second.sequence.drawFrameAt(screenGraphics, second.frame, 0, x + gap, y);
    }

    /**
     * Draws the title bar, then the soft keys, then an optional wrapped footer panel. rightKey and
     * leftKey are text ids looked up in text table 0, and -1 hides that key.
     */
    static void drawScreen(String title, int rightKey, int leftKey, String footer) {
        int anchor;
        int titleX;
        // Layout 22 right-aligns the title at x 235. Other layouts centre it at x 120 with anchor
        // 17, the same value as HCENTER | TOP.
        if (22 == commandCodes[stateIndex]) {
            anchor = 24;
            titleX = 235;
        } else {
            anchor = 17;
            titleX = 120;
        }
        if (title != null) {
            // Without both bar sheets, a plain filled strip 20 pixels high stands in for the title
            // bar.
            if (labelFont != null && arrowImage2 != null) {
                arrowImage2.drawFrameDefault(screenGraphics, 4, 0, 20, 0);
                labelFont.drawFrameDefault(screenGraphics, 3, 0, 0, 0);
                arrowImage2.drawFrameDefault(screenGraphics, 1, 0, 212, 0);
            } else {
                fillScreenRect(806405, 0, 0, 240, 20);
            }
            // measureText leaves its result in the static SpriteSheet.textWidth, which the
            // next line reads.
            smallFont.measureText(title);
            /** 标题过宽时左对齐 */
            if (120 - (SpriteSheet.textWidth >> 1) < 0) {
                smallFont.drawTextAt(screenGraphics, title, 0, 5, 20);
            } else {
                smallFont.drawTextAt(screenGraphics, title, titleX, 5, anchor);
            }
        }
        drawSoftKeys(rightKey, leftKey, true);
        if (footer != null) {
            fillRect(screenGraphics, 3350455, 0, 145, 240, 30);
            // Spacing is widened by one only for the footer and restored straight after. Both
            // calls must stay paired, or every later string on the shared font is drawn with the
            // wrong spacing.
            smallFont.setLetterSpacing(smallFont.getLetterSpacing() + 1);
            smallFont.drawTextWithAlign(screenGraphics, footer, 120, 160, 3, 240);
            smallFont.setLetterSpacing(smallFont.getLetterSpacing() - 1);
        }
    }

    /**
     * Draws the background image, or fills the whole 240x320 screen when none is loaded, then
     * draws the title and soft keys with no footer.
     */
    private static void drawScreenWithBackground(String title, int rightKey, int leftKey) {
        if (backBuffer != null) {
            screenGraphics.drawImage(backBuffer, 0, 0, 0);
        } else {
            fillRect(screenGraphics, 0, 0, 0, 240, 320);
        }
        drawScreen(title, rightKey, leftKey, null);
    }

    /**
     * The bar is centred on the 240-pixel screen and filled to percent of width, and -1 is drawn
     * as full. For width 200 and percent 50, x = 20 and every layer is 100 pixels wide.
     */
    private static void drawProgressBar(int y, int width, int percent) {
        screenGraphics.setColor(4399492);
        int x = (240 - width) / 2;
        if (percent == -1) {
            percent = 100;
        }
        fillScreenRect(seedC, x, y, percent * width / 100, barLeftWidth);
        fillScreenRect(seedB, x, y + levelOffset, percent * width / 100, barMiddleWidth);
        fillScreenRect(seedA, x, y + centerOffset, percent * width / 100, barRightWidth);
    }

    /**
     * The soft-key bar occupies y 305 to 320. With withBar false only the key labels are drawn,
     * over whatever is already there.
     */
    static void drawSoftKeys(int rightKey, int leftKey, boolean withBar) {
        if (withBar && labelFont != null) {
            labelFont.setFrame(0);
            labelFont.drawFrameDefault(screenGraphics, 0, 0, 305, 0);
            labelFont.setFrame(0);
        } else if (withBar && labelFont == null) {
            fillScreenRect(806405, 0, 305, 240, 15);
        }
        smallFont.setFrame(0);
        if (rightKey != -1) {
            // When the right key is id 39 and Battle.cursor is -1, button frame 9 is drawn instead
            // of text.
            if (rightKey == 39 && BattleScreen.lesson == -1) {
                statusFont.drawFrameDefault(screenGraphics, 9, 227, 311, 0);
            } else {
                smallFont.drawTextAt(screenGraphics, getStringAt(0, rightKey), 237, 318, 40);
            }
        }
        if (leftKey != -1) {
            // The test reads rightKey, so the left side shows the button frame only under the same
            // rightKey condition, and then returns early.
            if (rightKey == 39 && BattleScreen.lesson == -1) {
                statusFont.drawFrameDefault(screenGraphics, 9, 1, 311, 0);
                return;
            }
            smallFont.drawTextAt(screenGraphics, getStringAt(0, leftKey), 3, 318, 36);
        }
    }

    /**
     * Setting slot 0 to 0 makes isInProgress return false until a run state of 1 or 3 is stored
     * there.
     */
    private static void resetProgress() {
        seatCounts[0] = 0;
        seatCounts[1] = flagsArr[3];
        seatCounts[2] = flagsArr[1];
        seatCounts[3] = flagsArr[2];
        seatCounts[4] = 2;
    }

    /**
     * The clip is limited to the 48x48 inside of a 50x50 frame so the sprite cannot spill outside
     * it. The full-screen clip is restored afterwards, and later draws rely on that.
     */
    private static void drawPortrait(Animation sprite, int x, int y) {
        screenGraphics.setClip(x + 1, y + 1, 48, 48);
        sprite.advanceWith(x + 25, y + 45);
        setClipArea(screenGraphics, 0, 0, 240, 320);
    }

    /**
     * A prefix of -1 picks a fixed label, and index 11 always returns the current player name. Any
     * other prefix builds a name by joining namePrefixes[prefix] and nameSuffixes[suffix].
     */
    static String getLabel(int index, int prefix, int suffix) {
        if (prefix == -1) {
            if (index == 11) {
                return playerName;
            }
            return itemNames[index];
        }
        return new StringBuffer().append(helpLines[prefix]).append(aboutLines[suffix]).toString();
    }

    public static boolean isInProgress() {
        if (seatCounts[0] != 1 && seatCounts[0] != 3) {
            return false;
        }
        return true;
    }

    /** 左列左对齐、右列右对齐，每20点画一段色块 */
    private static void drawTierColumns(int x, int y, byte[] left, byte[] right) {
        // Values must be at most 100, because a tier above 4 has no palette or colour row. For a
        // value of 45, tier = 44 / 20 = 2, so palette 3 is used and 45 / 20 = 2 boxes are drawn
        // with tierColors[2][0] and [1].
        if (left != null) {
            for (int i = 0; i < left.length; i++) {
                String text = new StringBuffer().append("").append(left[i]).toString();
                int tier = (left[i] - 1) / 20;
                bodyFont2.setFrame(slotOrder[tier]);
                bodyFont2.drawTextAt(screenGraphics, text, x, y + i * 12, 20);
                // Left boxes start 23 pixels right of the number and grow rightwards, 10 pixels
                // each on a 12-pixel row pitch.
                for (int j = 0; j < left[i] / 20; j++) {
                    fillRect(screenGraphics, levelColors[tier][j], x + 23 + j * 10, y + i * 12, 10, 3);
                }
            }
        }
        if (right != null) {
            for (int i = 0; i < right.length; i++) {
                String text = new StringBuffer().append("").append(right[i]).toString();
                int tier = (right[i] - 1) / 20;
                bodyFont2.setFrame(slotOrder[tier]);
                bodyFont2.drawTextAt(screenGraphics, text, 240 - x, y + i * 12, 24);
                for (int j = 0; j < right[i] / 20; j++) {
                    // Right boxes mirror the left ones. The first starts at 207 - x and each next
                    // box moves 10 pixels further left.
                    fillRect(screenGraphics, levelColors[tier][j], 207 - x - j * 10, y + i * 12, 10, 3);
                }
            }
        }
    }

    /**
     * characterSheet must be loaded before this runs. Both sprites start on animation 0 with the
     * second argument false.
     */
    private static void createSprites() {
        activeMenuA = null;
        activeMenuB = null;
        activeMenuA = new Animation(titleFont, 32, 0);
        activeMenuB = new Animation(titleFont, 33, 0);
        activeMenuA.rewind(0, false);
        activeMenuB.rewind(0, false);
    }

    /** 存档版本不符时重建15条空记录 */
    private static void initRecordStore() {
        try {
            // Loads the stored version byte into saveVersion when record 1 exists. Otherwise
            // saveVersion keeps its prior value, and the check below rebuilds the store.
            if (hasRecord(1)) {
                accessRecord(false, 1);
            }
            RecordStore store = RecordStore.openRecordStore("rms_wb08", true);
            int numRecords = store.getNumRecords();
            if (saveVersion != 106) {
                if (numRecords != 0) {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("rms_wb08");
                    store = RecordStore.openRecordStore("rms_wb08", true);
                }
                // Fifteen empty records give ids 1 to 15, the range accessRecord and resetRecord
                // use. setRecord cannot create a missing id.
                for (int i = 0; i < 15; i++) {
                    store.addRecord(new byte[0], 0, 0);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        // Runs even after an exception, stamping version 106 so the next start does not rebuild.
        accessRecord(true, 1);
    }

    /**
     * Returns false when the record is null or zero bytes long, or when any exception occurs, such
     * as a missing id. Opening with create set to true also creates the store if it is absent.
     */
    static boolean hasRecord(int recordId) {
        new StringBuffer().append("RMS : CHECK <").append(recordId).append(">").toString();
        boolean exists = true;
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore("rms_wb08", true)).getRecord(recordId) == null
                    || store.getRecordSize(recordId) == 0) {
                exists = false;
            }
        } catch (Exception e) {
            exists = false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {}
        }
        return exists;
    }

    /**
     * Resets the matching in-memory data first, then blanks the record to zero bytes, so hasRecord
     * reports it as absent afterwards. Failures are ignored.
     */
    private static void resetRecord(int recordId) {
        new StringBuffer().append("RMS : RESET <").append(recordId).append(">").toString();
        RecordStore store = null;
        switch (recordId) {
            case 3:
                resetState();
                break;
            case 4:
            case 6:
                resetProgress();
                break;
            default:
                break;
        }
        try {
            (store = RecordStore.openRecordStore("rms_wb08", true)).setRecord(recordId, new byte[0], 0, 0);
        } catch (Exception e) {
            return;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {}
        }
    }

    /** save 为 true 时写入记录，否则读取 */
    static boolean accessRecord(boolean save, int recordId) {
        new StringBuffer().append("RMS : ").append(save ? "SAVE" : "LOAD").append(" <").append(recordId).append(">").toString();
        boolean ok = true;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("rms_wb08", true);
            switch (recordId) {
                case 1:
                    {
                        byte[] data = new byte[1];
                        if (save) {
                            data[0] = 106;
                            store.setRecord(recordId, data, 0, 1);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        saveVersion = data[0];
                        break;
                    }
                case 2:
                    {
                        byte[] data = new byte[8];
                        if (save) {
                            // The score is stored as a short at bytes 0 and 1, options 0 to 4
                            // one byte each from byte 2, and currentChoice at byte 7.
                            writeShort(data, 0, (short) poolCount);
                            data[7] = (byte) currentChoice;
                            for (int i = 0; i < 5; i++) {
                                data[i + 2] = (byte) flagsArr[i];
                            }
                            store.setRecord(recordId, data, 0, 8);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        poolCount = readShort(data, 0);
                        currentChoice = data[7];
                        for (int i = 0; i < 5; i++) {
                            // options[0] is never restored and keeps its in-memory value.
                            if (i != 0) {
                                flagsArr[i] = data[i + 2];
                            }
                        }
                        break;
                    }
                case 3:
                    {
                        byte[] data = new byte[84];
                        if (save) {
                            data[0] = difficultyByte;
                            data[1] = caseMode;
                            data[16] = selectedCols;
                            data[17] = (byte) highlightRow;
                            data[18] = (byte) highlightCol;
                            data[19] = (byte) selectedRows;
                            data[42] = languageByte;
                            writeInt(data, 20, counterC);
                            System.arraycopy(levelIndex, 0, data, 10, 6);
                            System.arraycopy(countA, 0, data, 43, 6);
                            System.arraycopy(GameScreen.levelProgress, 0, data, 49, 5);
                            for (int i = 0; i < 6; i++) {
                                writeShort(data, 30 + i * 2, (short) currentStats[i]);
                            }
                            // The name is stored as the low byte of each character from byte 2. On
                            // load, 8 bytes are read back and trimmed, which strips the zero
                            // padding.
                            for (int i = 0; i < playerName.length(); i++) {
                                data[i + 2] = (byte) playerName.charAt(i);
                            }
                            data[54] = 0;
                            System.arraycopy(extraBytes, 0, data, 55, 29);
                            store.setRecord(recordId, data, 0, 84);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        StringBuffer buffer = new StringBuffer();
                        for (int i = 0; i < 8; i++) {
                            buffer.append((char) data[i + 2]);
                        }
                        playerName = buffer.toString().trim();
                        difficultyByte = data[0];
                        caseMode = data[1];
                        // currentSlot must already name the slot being loaded, because its rank
                        // entry is updated here.
                        byteTableD[cursorRow] = caseMode;
                        selectedCols = data[16];
                        highlightRow = data[17];
                        highlightCol = data[18];
                        selectedRows = data[19];
                        languageByte = data[42];
                        counterC = readInt(data, 20);
                        for (int i = 0; i < 6; i++) {
                            currentStats[i] = readShort(data, 30 + i * 2);
                            // baseStats starts as a copy of the loaded stats.
                            bestScores[i] = currentStats[i];
                        }
                        System.arraycopy(data, 10, levelIndex, 0, 6);
                        System.arraycopy(data, 43, countA, 0, 6);
                        System.arraycopy(data, 49, GameScreen.levelProgress, 0, 5);
                        seatCounts[0] = 0;
                        System.arraycopy(data, 55, extraBytes, 0, 29);
                        // Keeps getLabel(11, ...) and labels[11] in step with the loaded name.
                        itemNames[11] = playerName;
                        break;
                    }
                case 4:
                case 6:
                    {
                        // Ids 4 and 6 share a 78-byte layout. Bytes 1 to 5 hold progress, 9 to 16
                        // team members, 17 to 40 map cells, 41 to 56 two stat bytes per team
                        // member, 57 to 70 the three inventory rows, 71 to 74 cursor and scroll,
                        // and 75 to 76 the stage time.
                        byte[] data = new byte[78];
                        if (save) {
                            data[0] = (byte) bonusTurns;
                            data[6] = (byte) currentRecord;
                            data[7] = (byte) lastDirection;
                            data[8] = (byte) maxCol;
                            data[71] = (byte) flagA;
                            data[72] = (byte) currentRound;
                            data[73] = (byte) flagC;
                            data[74] = (byte) flagD;
                            writeShort(data, 75, (short) counterB);
                            System.arraycopy(slotNames, 0, data, 17, 24);
                            System.arraycopy(gridFlags[0], 0, data, 57, 8);
                            System.arraycopy(gridFlags[1], 0, data, 65, 4);
                            System.arraycopy(gridFlags[2], 0, data, 69, 2);
                            for (int i = 0; i < 8; i++) {
                                if (i < 5) {
                                    data[i + 1] = (byte) seatCounts[i];
                                }
                                data[i + 9] = (byte) cardIds[i];
                                data[41 + i * 2] = cardRanks[i][0];
                                data[41 + i * 2 + 1] = cardRanks[i][1];
                            }
                            data[77] = (byte) seatCounts[0];
                            store.setRecord(recordId, data, 0, 78);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        bonusTurns = data[0];
                        currentRecord = data[6];
                        lastDirection = data[7];
                        maxCol = data[8];
                        flagA = data[71];
                        currentRound = data[72];
                        flagC = data[73];
                        flagD = data[74];
                        counterB = readShort(data, 75);
                        System.arraycopy(data, 17, slotNames, 0, 24);
                        System.arraycopy(data, 57, gridFlags[0], 0, 8);
                        System.arraycopy(data, 65, gridFlags[1], 0, 4);
                        System.arraycopy(data, 69, gridFlags[2], 0, 2);
                        for (int i = 0; i < 8; i++) {
                            if (i < 5) {
                                seatCounts[i] = data[i + 1];
                            }
                            cardIds[i] = data[i + 9];
                            cardRanks[i][0] = data[41 + i * 2];
                            cardRanks[i][1] = data[41 + i * 2 + 1];
                        }
                        // Byte 77 is read last, so it overrides the progress[0] value read from
                        // byte 1.
                        seatCounts[0] = data[77];
                        break;
                    }
                case 5:
                case 7:
                    {
                        // 183 bytes: a flag at 0, four ints at 1 to 16, 20 ranking ints at 17 to
                        // 96, wins at 97, stage results at 99 and records at 105.
                        byte[] data = new byte[183];
                        if (save) {
                            data[0] = (byte) (BattleScreen.altCourt ? 1 : 0);
                            writeInt(data, 1, BattleScreen.gameIndex);
                            writeInt(data, 5, BattleScreen.courtEnd);
                            writeInt(data, 9, BattleScreen.setIndex);
                            writeInt(data, 13, BattleScreen.totalShots);
                            System.arraycopy(BattleScreen.setsWon, 0, data, 97, 2);
                            System.arraycopy(BattleScreen.gameScores, 0, data, 105, 78);
                            for (int i = 0; i < 3; i++) {
                                System.arraycopy(BattleScreen.setGames[i], 0, data, 99 + i * 2, 2);
                            }
                            for (int i = 0; i < 20; i++) {
                                // The first ten ints fill column 0 of the ranking rows and the
                                // next ten fill column 1. For i = 13 that is row 3, column 1, at
                                // byte 17 + 52 = 69.
                                int row = i < 10 ? i : i - 10;
                                writeInt(data, 17 + i * 4, BattleScreen.matchStats[row][i < 10 ? 0 : 1]);
                            }
                            store.setRecord(recordId, data, 0, 183);
                        } else {
                            store.getRecord(recordId, data, 0);
                            BattleScreen.altCourt = data[0] == 1;
                            BattleScreen.gameIndex = readInt(data, 1);
                            BattleScreen.courtEnd = readInt(data, 5);
                            BattleScreen.setIndex = readInt(data, 9);
                            BattleScreen.totalShots = readInt(data, 13);
                            System.arraycopy(data, 97, BattleScreen.setsWon, 0, 2);
                            System.arraycopy(data, 105, BattleScreen.gameScores, 0, 78);
                            // Only stage results 0 through Battle.stage are loaded. Battle.stage
                            // was read above from byte 9, so this order must stay.
                            for (int i = 0; i <= BattleScreen.setIndex; i++) {
                                System.arraycopy(data, 99 + i * 2, BattleScreen.setGames[i], 0, 2);
                            }
                            for (int i = 0; i < 20; i++) {
                                int row = i < 10 ? i : i - 10;
                                BattleScreen.matchStats[row][i < 10 ? 0 : 1] = readInt(data, 17 + i * 4);
                            }
                        }
                        // Runs after both save and load, choosing the active table from the
                        // alternate flag.
                        if (BattleScreen.altCourt) {
                            BattleScreen.savedServer = BattleScreen.opponent;
                            break;
                        }
                        BattleScreen.savedServer = BattleScreen.player;
                        break;
                    }
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    {
                        // Ids 8 to 12 share this layout. Ranking.currentIndex must match the
                        // record being accessed, because the grade at byte 10 belongs to that
                        // index.
                        byte[] data = new byte[11];
                        if (save) {
                            data[10] = GameScreen.levelProgress[GameScreen.mode];
                            for (int i = 0; i < 5; i++) {
                                // Scores are divided by 10 to fit a short and multiplied back on
                                // load, so the last digit is lost: 1234 is saved as 123 and read
                                // back as 1230.
                                writeShort(data, 0 + i * 2, (short) (GameScreen.levelBest[i] / 10));
                            }
                            store.setRecord(recordId, data, 0, 11);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        GameScreen.levelProgress[GameScreen.mode] = data[10];
                        for (int i = 0; i < 5; i++) {
                            GameScreen.levelBest[i] = readShort(data, 0 + i * 2) * 10;
                        }
                        break;
                    }
                case 13:
                    {
                        byte[] data = new byte[5];
                        if (save) {
                            for (int i = 0; i < 5; i++) {
                                // Each setting is kept as a single byte.
                                data[i] = (byte) choiceArr[i];
                            }
                            store.setRecord(recordId, data, 0, 5);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        for (int i = 0; i < 5; i++) {
                            choiceArr[i] = data[i];
                        }
                        break;
                    }
                case 14:
                    {
                        // The buffer holds the replay data followed by 4 bytes for frame count and
                        // seed and 32 bytes for 16 key-state shorts. With a length of 100 it is
                        // 136 bytes, and key state 3 sits at 100 + 6 + 4 = 110.
                        int length = Effects.getEntryCount();
                        byte[] data = new byte[length + 4 + 32];
                        if (save) {
                            System.arraycopy(Effects.flags, 0, data, 0, length);
                            writeShort(data, length, (short) Effects.score);
                            writeShort(data, length + 2, (short) Effects.streak);
                            for (int i = 0; i < 16; i++) {
                                writeShort(data, length + (i << 1) + 4, (short) Effects.levels[i]);
                            }
                            store.setRecord(recordId, data, 0, data.length);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        System.arraycopy(data, 0, Effects.flags, 0, length);
                        Effects.score = readShort(data, length);
                        Effects.streak = readShort(data, length + 2);
                        for (int i = 0; i < 16; i++) {
                            Effects.levels[i] = readShort(data, length + (i << 1) + 4);
                        }
                        break;
                    }
                case 15:
                    {
                        byte[] data = new byte[2];
                        if (save) {
                            data[0] = (byte) (sinReverse ? 1 : 0);
                            // Sound is stored inverted, so 0 means on, while vibration uses 1 for
                            // on.
                            data[1] = (byte) (suspended ? 0 : 1);
                            store.setRecord(recordId, data, 0, 2);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        suspended = data[1] == 0;
                        sinReverse = data[0] == 1;
                        break;
                    }
                default:
                    break;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignoreClose) {
            }
        }
        return ok;
    }

    /** 从 offset 起按8字节一组，统计类型字节相同且高位值相同的连续条目数 */
    private static int countMatchingEntries(int offset, int ignoredBytes, byte[] data) {
        int key = (readInt(data, offset + 1) >>> (ignoredBytes << 3)) << (ignoredBytes << 3);
        byte type = data[offset];
        int count;
        for (count = 0; offset + (count << 3) < data.length && type == data[offset + (count << 3)]
                && (readInt(data, offset + 1 + (count << 3)) >>> (ignoredBytes << 3)) << (ignoredBytes << 3) == key; count++) {}
        return count;
    }

    // ---- from GameCanvas.3.java ----
    /*
     * Runs a fixed-rate canvas loop and provides static helpers for the rest of the game: decoding
     * packed arrays, converting array element types, a 15-slot object pool, integer trigonometry and
     * square roots, and reading resource packs. The run thread repaints about every 83 ms. paint
     * passes the current state code to handleScreen and then clears the key values kept for that
     * frame, while hideNotify and showNotify pause the loop and record how long it was hidden.
     * loadPackFile must be called before readPackEntry. An uncached pack is read from an open stream,
     * so its entries must be requested in increasing order. Each slot in cachedObjects has a matching
     * flag in poolFlags: -1 means released and reusable, 1 means locked, 0 means empty.
     */

    /**
     * Reads a packed array of dimension i from the index table xbuf (8 bytes per entry)
     * and the data table dbuf, then converts it to the element type k.
     */
    private static Object readArray(int i, int off, int type, int k, byte[] xbuf, byte[] dbuf)
    {
        // For one dimension the element count is the byte at off+5 of the 8-byte index entry (type
        // byte at off, 4-byte key at off+1).
        int num = 0;
        if(i == 1)
            num = xbuf[off+1+4];
        else
        {
            // count the entries that share this entry's type byte and key prefix
            int byts = (i-1)<<3;
            int last = 0;
            byte t = xbuf[off];
            // t1 is this entry's key with its low byts bits cleared, which is the group prefix.
            int t1 = (readInt(xbuf, off+1)>>>byts)<<byts;
            int kb;
            // Scans consecutive 8-byte entries while they stay in the group. last keeps key byte
            // i-2 of the last matching entry; for example, with i == 2 and keys 0x0500, 0x0501,
            // 0x0502, last ends at 2, so num is 3.
            for(int n = 0; off+(n<<3) < xbuf.length && t == xbuf[off+(n<<3)]
                    && ((kb = readInt(xbuf, off+1+(n<<3)))>>>byts)<<byts == t1; n++)
                last = kb >>> (i-2<<3) & 0xff;
            num = last + 1;
        }
        Object obj = null;
        switch(i)
        {
        case 1: // '\001'
        {
            // Leaf case: reads num elements from dbuf, starting at the 2-byte data offset stored
            // at off+6.
            int arr[] = new int[num];
            int off1 = readShort(xbuf, (off+1+4)+1);
            for(int i1 = 0; i1 < arr.length; i1++)
            {
                // The element encoding is read from xbuf at index type: 0 is one signed byte, 1 is
                // a little-endian short, 2 is a little-endian int, and the data offset moves
                // forward by that width.
                switch(xbuf[type])
                {
                case 0: // '\0'
                    arr[i1] = dbuf[off1++];
                    break;

                case 1: // '\001'
                    arr[i1] = readShort(dbuf, off1);
                    off1 += 2;
                    break;

                case 2: // '\002'
                    arr[i1] = readInt(dbuf, off1);
                    off1 += 4;
                    break;
                }
            }

            obj = arr;
            break;
        }

        case 2: // '\002'
        {
            // Each row of a 2-D array is a one-dimensional entry, and the rows are consecutive
            // 8-byte index entries.
            int as[][] = new int[num][];
            for(int i1 = 0; i1 < as.length; i1++)
                as[i1] = (int[])readArray(1, off+i1*8, type, 2, xbuf, dbuf);

            obj = as;
            break;
        }

        case 3: // '\003'
        {
            // d counts index entries consumed so far. Each sub-array starts at off + d*8, and d
            // grows by the amount countRepeats returns for that block.
            int d = 0;
            int as[][][] = new int[num][][];
            for(int i1 = 0; i1 < as.length; i1++)
            {
                as[i1] = (int[][])readArray(2, off+d*8, type, 2, xbuf, dbuf);
                d += countMatchingEntries(off+d*8, 1, xbuf);
            }

            obj = as;
            break;
        }

        case 4: // '\004'
        {
            int d = 0;
            int as[][][][] = new int[num][][][];
            for(int i1 = 0; i1 < as.length; i1++)
            {
                as[i1] = (int[][][])readArray(3, off+d*8, type, 2, xbuf, dbuf);
                d += countMatchingEntries(off+d*8, 2, xbuf);
            }

            obj = as;
            break;
        }
        }
        // The whole result is built with int elements and narrowed once here to the requested kind
        // k.
        return convertArray(obj, k);
    }

    /**
     * Flattens an int array of up to four dimensions into one new array in row order, recursing
     * per dimension and joining with concatArrays; {{1,2},{3}} becomes {1,2,3}. A 1-D input is
     * returned as is, and an empty outer array returns null.
     */
    private static int[] flattenArray(Object obj)
    {
        int mat[] = null;
        switch(countDimensions(obj))
        {
        case 1: // '\001'
            mat = (int[])(int[])obj;
            break;

        case 2: // '\002'
            int m[][] = (int[][])obj;
            for(int i = 0; i < m.length; i++)
                mat = concatArrays(mat, flattenArray(((Object) (m[i]))));

            break;

        case 3: // '\003'
            int mm[][][] = (int[][][])obj;
            for(int i = 0; i < mm.length; i++)
                mat = concatArrays(mat, flattenArray(((Object) (mm[i]))));

            break;

        case 4: // '\004'
            int mmm[][][][] = (int[][][][])obj;
            for(int i = 0; i < mmm.length; i++)
                mat = concatArrays(mat, flattenArray(((Object) (mmm[i]))));

            break;
        }
        return mat;
    }

    /**
     * Converts an int array of any dimension to byte (dd == 0) or short (dd == 1) elements;
     * dd == 2 keeps the int array.
     */
    private static Object convertArray(Object obj, int dd)
    {
        // Recurses one dimension at a time and narrows only the innermost int[] rows with
        // copyArray. The cast truncates, so 300 becomes 44 as a byte.
        int i = countDimensions(obj);
        Object obb = null;
        switch(dd)
        {
        case 0: // '\0'
        	int len = 0;
        	byte mat[];
        	byte mmm2[][][];
            switch(i)
            {
            case 1: // '\001'
            	len = ((int[])(int[])obj).length;
                mat = new byte[len];
                // The new byte row has the source length, so copyArray's int-to-byte branch
                // converts every element.
                copyArray(obj, 0, mat, 0, len);
                obb = mat;
                break;

            case 2: // '\002'
            	len = ((int[][])obj).length;
                byte mm[][] = new byte[len][];
                for(int j = 0; j < mm.length; j++)
                    mm[j] = (byte[])convertArray(((Object) (((int[][])obj)[j])), dd);

                obb = mm;
                break;

            case 3: // '\003'
            	len = ((int[][][])obj).length;
                mmm2 = new byte[len][][];
                for(int j = 0; j < mmm2.length; j++)
                    mmm2[j] = (byte[][])convertArray(((Object) (((int[][][])obj)[j])), dd);

                obb = mmm2;
                break;

            case 4: // '\004'
            	len = ((int[][][][])obj).length;
                byte byte1[][][][] = new byte[len][][][];
                for(int j = 0; j < byte1.length; j++)
                    byte1[j] = (byte[][][])convertArray(((Object) (((int[][][][])obj)[j])), dd);

                obb = byte1;
                break;
            }
            break;

        case 1: // '\001'
        	int len2 = 0;
        	short as[];
        	short as1[][][];
            switch(i)
            {
            case 1: // '\001'
            	len2 = ((int[])(int[])obj).length;
                as = new short[len2];
                copyArray(obj, 0, as, 0, len2);
                obb = as;
                break;

            case 2: // '\002'
            	len2 = ((int[][])obj).length;
                short as2[][] = new short[len2][];
                for(int j = 0; j < as2.length; j++)
                    as2[j] = (short[])convertArray(((Object) (((int[][])obj)[j])), dd);

                obb = as2;
                break;

            case 3: // '\003'
            	len2 = ((int[][][])obj).length;
                as1 = new short[len2][][];
                for(int j = 0; j < as1.length; j++)
                    as1[j] = (short[][])convertArray(((Object) (((int[][][])obj)[j])), dd);

                obb = as1;
                break;

            case 4: // '\004'
            	len2 = ((int[][][][])obj).length;
                short as21[][][][] = new short[len2][][][];
                for(int j = 0; j < as21.length; j++)
                    as21[j] = (short[][][])convertArray(((Object) (((int[][][][])obj)[j])), dd);

                obb = as21;
                break;
            }
            break;

        case 2: // '\002'
            obb = ((Object) (obj));
            break;
        }
        return obb;
    }

    /**
     * Counts '[' in the class name, so int[][] ("[[I") gives 2; null and non-arrays give 0.
     */
    private static int countDimensions(Object obj)
    {
        Class class1 = obj != null ? obj.getClass() : null;
        String s = class1 == null ? "" : class1.getName();
        int i = 0;
        for(int j = 0; j < s.length(); j++)
            if(s.charAt(j) == '[')
                i++;

        return i;
    }

    /**
     * Returns 0 for byte, 1 for short, 2 for int and 3 for other element types; -1 if not an array.
     */
    private static int arrayElementKind(Object obj)
    {
        Class class1 = obj != null ? obj.getClass() : null;
        String s = class1 == null ? "" : class1.getName();
        // The result depends on the last character of the class name: 'I', 'S' or 'B' for
        // primitive arrays, while object arrays end with ';' and fall into the default case.
        int i = 3;
        if(!class1.isArray())
            i = -1;
        else
            switch(s.charAt(s.length() - 1))
            {
            case 73: // 'I'
                i = 2;
                break;

            case 83: // 'S'
                i = 1;
                break;

            case 66: // 'B'
                i = 0;
                break;

            default:
                i = 3;
                break;
            }
        return i;
    }

    /**
     * Always returns a new array holding ai followed by ai1; a null argument counts as empty.
     */
    private static int[] concatArrays(int ai[], int ai1[])
    {
        int i = 0;
        int j = 0;
        if(ai != null)
            i = ai.length;
        if(ai1 != null)
            j = ai1.length;
        int ai2[] = new int[i + j];
        if(ai != null)
        {
            copyArray(ai, 0, ai2, 0, i);
        }
        if(ai1 != null)
        {
            copyArray(ai1, 0, ai2, i, j);
        }
        return ai2;
    }

    /**
     * Copies k elements between arrays of the same dimension. Arrays of the same element kind use
     * System.arraycopy, and a 1-D int source fills a byte or short destination element by element
     * with a narrowing cast.
     */
    private static void copyArray(Object obj, int i, Object obj1, int j, int k)
    {
        // A null source, the same array as source and destination, or a zero length leaves the
        // destination untouched.
        if(obj == obj1 || obj == null || k == 0){
        } else{
	        int l = countDimensions(obj);
	        int i1 = countDimensions(obj1);
	        int j1 = arrayElementKind(obj);
	        int k1 = arrayElementKind(obj1);
	        if(l == i1)
	            if(k1 == j1)
	                System.arraycopy(obj, 0, obj1, j, k);
	            else
	            if(j1 == 2 && l == 1)
	            {
	                // This branch walks the full destination length, so the source must have at
	                // least that many elements.
	                int ai[] = (int[])(int[])obj;
	                switch(k1)
	                {
	                case 0: // '\0'
	                    byte abyte0[] = (byte[])(byte[])obj1;
	                    for(int l1 = 0; l1 < abyte0.length; l1++)
	                        abyte0[l1] = (byte)ai[l1];
	
	                    break;
	
	                case 1: // '\001'
	                    short aword0[] = (short[])(short[])obj1;
	                    for(int l1 = 0; l1 < aword0.length; l1++)
	                        aword0[l1] = (short)ai[l1];
	
	                    break;
	                }
	            }else{
                	// Reached when the dimensions match but the kinds do not and the source is not
                	// a 1-D int array.
                	throw new ArrayStoreException();
                }
        }
    }

    /**
     * Writes little-endian, low byte first, and returns the offset just past the written bytes so
     * writes can be chained.
     */
    private static int writeShort(byte abyte0[], int i, short word0)
    {
        abyte0[i++] = (byte)word0;
        abyte0[i++] = (byte)(word0 >>> 8);
        return i;
    }

    private static int writeInt(byte abyte0[], int i, int j)
    {
        abyte0[i++] = (byte)j;
        abyte0[i++] = (byte)(j >>> 8);
        abyte0[i++] = (byte)(j >>> 16);
        abyte0[i++] = (byte)(j >>> 24);
        return i;
    }

    /**
     * Little-endian: the bytes {0x34, 0x12} give 0x1234; the result is sign-extended through
     * short.
     */
    static short readShort(byte abyte0[], int i)
    {
        return (short)((abyte0[i++] & 0xff) | (abyte0[i] & 0xff) << 8);
    }

    /**
     * Little-endian 32-bit read; each byte is masked so negative bytes do not spread their sign
     * into higher bytes.
     */
    private static int readInt(byte abyte0[], int i)
    {
        return abyte0[i++] & 0xff | (abyte0[i++] & 0xff) << 8 | (abyte0[i++] & 0xff) << 16 | (abyte0[i] & 0xff) << 24;
    }

    /**
     * Requests a collection and sleeps 1 ms to give the collector time to run; any exception,
     * including an interrupt, is ignored.
     */
    static void collectGarbage()
    {
        try
        {
            for(int i = 0; i < 1; i++)
                System.gc();

            Thread.sleep(1L);
        }
        catch(Exception exception) 
        {
        }
    }

    /**
     * Reuses a released Sprite from the pool, or creates one and registers it. The returned sprite
     * keeps flag -1, so a later call can return the same sprite unless the caller locks it with
     * lockPoolEntry.
     */
    public static Animation obtainObject()
    {
        Animation sprite;
        if((sprite = (Animation)findPooled(1)) == null)
        	addPoolEntry(sprite = new Animation(null, 0, 0));
        return sprite;
    }

    public static int countNonNull(Object aobj[])
    {
        int i = 0;
        for(int j = 0; j < aobj.length; j++)
            if(aobj[j] != null)
                i++;

        return i;
    }

    /**
     * Compares by reference, not equals, and always scans from index 0; it returns -1 when the
     * object is absent.
     */
    public static int indexOfIdentity(Object aobj[], Object obj, int i)
    {
        for(int j = 0; j < aobj.length; j++)
            if(aobj[j] == obj)
                return j;

        return -1;
    }

    /**
     * Puts the object back in its existing slot if it is already there, otherwise in the first
     * null slot.
     */
    public static int addToPool(Object aobj[], Object obj)
    {
        int i;
        if((i = indexOfIdentity(aobj, obj, 0)) < 0)
            i = indexOfIdentity(aobj, null, 0);
        new StringBuffer().append("Object Pool overflow @").append(aobj).toString();
        // When the object is absent and no slot is null, i is -1 and this store throws
        // ArrayIndexOutOfBoundsException.
        aobj[i] = obj;
        return i;
    }

    /**
     * Returns the slot that was cleared, or -1 if the object was not in the array.
     */
    public static int removeFromPool(Object aobj[], Object obj)
    {
        int i;
        if((i = indexOfIdentity(aobj, obj, 0)) >= 0)
            aobj[i] = null;
        return i;
    }

    /**
     * Empties every slot and resets every flag to 0.
     */
    public static void clearPool()
    {
        for(int i = 0; i < 15; i++){
            cachedObjects[i] = null;
            poolFlags[i] = 0;
        }

    }

    /**
     * Marks every occupied slot as released, locked ones included, and every empty slot as 0.
     */
    public static void updatePoolFlags()
    {
        for(int i = 0; i < 15; i++)
            if(cachedObjects[i] != null)
                poolFlags[i] = -1;
            else
                poolFlags[i] = 0;

    }

    /**
     * Makes an object already in the pool available to findPooled; objects not in the pool are
     * ignored.
     */
    public static void releasePoolEntry(Object obj)
    {
        if(obj == null)
            return;
        int i;
        if((i = indexOfIdentity(cachedObjects, obj, 0)) >= 0)
            poolFlags[i] = -1;
    }

    /**
     * Registers the object if needed and then locks it, so findPooled skips it.
     */
    public static void lockPoolEntry(Object obj)
    {
        if(obj == null)
            return;
	    int i;
	    if((i = indexOfIdentity(cachedObjects, obj, 0)) < 0)
	        i = addPoolEntry(obj);
	    poolFlags[i] = 1;
    }

    /**
     * Returns a released pool entry of the requested kind, or null.
     */
    public static Object findPooled(int i)
    {
        // Only released slots (-1) are considered, and the first match in slot order wins.
        for(int j = 0; j < 15; j++)
            if(poolFlags[j] == -1)
                switch(i)
                {
                // Kind 0 accepts a ResourceEntry whose kind is 6 or 10, and kind 2 accepts any
                // other ResourceEntry, so the two kinds never return the same entry.
                case 0: // '\0'
                    if((cachedObjects[j] instanceof Projectile) && ((((Projectile)cachedObjects[j]).mode == 6) ||
                        (((Projectile)cachedObjects[j]).mode == 10)))
                        return cachedObjects[j];
                    break;

                case 1: // '\001'
                    if(cachedObjects[j] instanceof Animation)
                        return cachedObjects[j];
                    break;

                case 2: // '\002'
                	Projectile objman;
                    if((cachedObjects[j] instanceof Projectile) && (((objman = (Projectile)cachedObjects[j]).mode != 6) &&
                        (objman.mode != 10)))
                        return cachedObjects[j];
                    break;

                case 3: // '\003'
                    if(cachedObjects[j] instanceof int[])
                        return cachedObjects[j];
                    break;
                }
        return null;
    }

    /**
     * Returns the slot index, or -1 for null.
     */
    public static int addPoolEntry(Object obj)
    {
        if(obj == null)
            return -1;
        int i = addToPool(cachedObjects, obj);
        // A locked slot stays locked; anything else becomes released.
        if(poolFlags[i] != 1)
            poolFlags[i] = -1;
        return i;
    }

    /**
     * Returns a pseudo-random value from i to j inclusive, or j when the bounds are equal.
     */
    static int randomInRange(int i, int j)
    {
        if(j != i)
        {
            int k = 0;
            if((k = random.nextInt()) < 0)
                k = -k;
            // The absolute value modulo the range size gives the offset; for i=2 and j=5 the size
            // is 4, so the result is 2 to 5.
            return i + k % (j - i + 1);
        } else
        {
            return j;
        }
    }
    
    // polynomial approximation, scaled by 128
    static int sineValue(int i)
    {
        // tmp is the angle scaled by 804/3600; for i=900, tmp is 201.
        int tmp = (i*804)/3600;
        // Two-term odd series with divisor 6*128*128 = 98304; for i=900 the result is 201 - 82 =
        // 119.
        return tmp - tmp * tmp * tmp / 98304;
    }

    /**
     * Two-term even series on the same tmp: 128 - tmp*tmp/256 gives 128 at i=0 and -29 at i=900.
     */
    static int cosValue(int i)
    {
        int tmp = (i * 804) / 3600;
        return 128 - tmp * tmp / 256;
    }

    /**
     * Fixed-point integer square root of i with up to j fractional bits.
     */
    static int isqrt(long i, int j)
    {
        if(i < 0L || j < 0)
            return 0;
        if(j > 30)
            j = 30;
        // bits is chosen from the first power of 16 above i; for i=16, 16 < 256 on the second
        // pass, so bits is 3.
        int bits = 30;
	    for(int i2 = 1; i2 <= 15; i2++){
	    	if(i < 1L<<(i2<<2))
	    	{
	    		bits = (i2<<1)-1;
	    		break;
	    	}
	    }
        // k is an even right shift that makes the input smaller before the digit loop; half of it
        // is shifted back at the end. For i=16 and j=0, l=4 and k=4, so rem=1.
        int l = (bits-1<<1) - j;
        int k = l < 0 ? 0 : (l%2==0 ? l : l - 1);
        long rem = i >>> k;
        int resultShift = k >>> 1;
        int bit = Math.min(j, bits);
        long root = 0L;
        long step = 1 << bit;
        // Binary digit-by-digit root: each pass tries to add step to root and subtracts
        // (2*root+step)<<b from rem when it fits. For i=16 and j=0 a single pass makes root 1.
        do
        {
            int b = bit;
            bit = b - 1;
            long trial;
            if(rem >= (trial = (root << 1) + step << b))
            {
                root += step;
                rem -= trial;
            }
        } while((step >>= 1) > 0L);
        // Restores the scale removed earlier; the example gives 1<<2 = 4.
        return (int)(root << resultShift);
    }

    /**
     * Swaps two elements of a primitive 1-D array in place; arrays of more than one dimension and
     * object arrays are swapped as Object[].
     */
    private static void swapElements(Object obj, int i, int j)
    {
        int k = arrayElementKind(obj);
        if(k >= 0 && countDimensions(obj) > 1)
            k = 3;
        switch(k)
        {
        case 0: // '\0'
        	byte abyte0[];
            byte temp;
            temp = (abyte0 = (byte[])(byte[])obj)[i];
            abyte0[i] = abyte0[j];
            abyte0[j] = temp;
            break;

        case 1: // '\001'
        	short aword1[];
            short temp1;
            temp1 = (aword1 = (short[])(short[])obj)[i];
            aword1[i] = aword1[j];
            aword1[j] = temp1;
            break;

        case 2: // '\002'
        	int ai1[];
            int temp2;
            temp2 = (ai1 = (int[])(int[])obj)[i];
            ai1[i] = ai1[j];
            ai1[j] = temp2;
            break;

        case 3: // '\003'
        	Object aobj[];
            Object temp2obj;
            temp2obj = (aobj = (Object[])(Object[])obj)[i];
            aobj[i] = aobj[j];
            aobj[j] = temp2obj;
            return;
        }
    }

    // sorts obj1 by the keys in index, from position 0 to endI
    static void insertionSort(Object[] obj1, int[] index, int startI, int endI)
    {
        (new StringBuffer("fromIndex(")).append(0).append(") > toIndex(").append(endI).append(")").toString();
        (new StringBuffer("Array index out of range: ")).append(0).toString();
        (new StringBuffer("Array index out of range: ")).append(index.length).toString();
        // Stable insertion sort on index ascending. Every swap of keys is repeated on obj1 so the
        // pairs stay together: index {3,1,2} with {a,b,c} becomes {1,2,3} with {b,c,a}.
        for(int j = 0; j <= endI; j++)
        {
            // Only a strictly greater key moves, so equal keys keep their order.
            for(int i = j; i > 0 && index[i - 1] > index[i]; i--)
            {
                swapElements(index, i, i - 1);
                swapElements(obj1, i, i - 1);
            }
        }
    }

    /**
     * Returns the first position holding value i in a byte, short or int array, or -1 for null,
     * for other element types or when the value is not found.
     */
    private static int indexOfValue(Object obj, int i)
    {
        if(obj == null)
            return -1;
        int aint[];
        int i1;
        switch(i1 = arrayElementKind(obj))
        {
        case 0: // '\0'
            byte abyte0[] = (byte[])(byte[])obj;
            // A byte element is widened before comparing, so a value of i outside -128..127 never
            // matches a byte array.
            for(i1 = 0; i1 < abyte0.length; i1++)
                if(abyte0[i1] == i)
                    return i1;

            break;

        case 1: // '\001'
            short aword0[] = (short[])(short[])obj;
            for(i1 = 0; i1 < aword0.length; i1++)
                if(aword0[i1] == i)
                    return i1;
            break;

        case 2: // '\002'
            aint = (int[])(int[])obj;
            for(i1 = 0; i1 < aint.length; i1++)
                if(aint[i1] == i)
                    return i1;
            break;
        }
        return -1;
    }

    // maps 1..8 to its pair (1<->2, 3<->4, ...)
    static int pairedIndex(int n)
    {
        if(n >= 1 && n <= 8)
            if((n & 1) == 0)
                return n-1;
            else
                return n+1;
        return n;
    }

    /**
     * Draws one frame: a re-entry guard, a fixed 240x320 clip, two handleScreen passes for the
     * current state, then the clearing of key values kept for the frame.
     */
    protected final void paint(Graphics _screenGraphics)
    {
        try
        {
        if(painting)
            return;

        _screenGraphics.setClip(0,0,240, 320);
        painting = true;
        screenGraphics = _screenGraphics;
        // Both passes use the same state code, the one with argument 2 first and then the one with
        // argument 1.
        handleScreen(commandCodes[stateIndex], 2);
        handleScreen(commandCodes[stateIndex], 1);
        needsRedraw = needsRedraw;
        setClipArea(screenGraphics, 0, 0, 240, 320);
        // Any key activity in this frame requests a redraw.
        if(keysPressed != 0)
            needsRedraw = true;
        keyReleased(-6);
        keyReleased(-7);
        // Removes the bits in releasedMask from keysHeld, then clears the other per-frame key
        // values, so each one lasts a single frame.
        keysHeld &= 0xffffffff ^ releasedMask;
        keysPressed = 0;
        releasedMask = 0;
        keysReleased = 0;
        tickCount++;
        painting = false;
        }
        catch(Exception exception){exception.printStackTrace();}
    }

    /**
     * Frame loop. It yields while suspended; otherwise it repaints synchronously, waits until 83
     * ms have passed since the frame started (about 12 frames per second), and then sleeps 10 ms.
     */
    public final void run()
    {
        try
        {   long time;
            while (running)
            {
                if(suspended)
                {
                    Thread.yield();
                    continue;
                }
                time = System.currentTimeMillis();
                // A gap of more than 3 s (always true on the first frame, because
                // lastRepaintMillis starts at -1) runs the hide and show handlers so timing and
                // redraw state are reset.
                if(System.currentTimeMillis()-lastFrameTime > 3000L)
                {
                    hideNotify();
                    showNotify();
                }
                lastFrameTime = time;
                ((Canvas)this).repaint();
                ((Canvas)this).serviceRepaints();
                // wait out the rest of the frame; also stops if the clock goes backwards
                for(long now = System.currentTimeMillis(); Math.abs(now-time) <= 83L &&
                      now >= time; now = System.currentTimeMillis())
                 {
                Thread.yield();
                 }
                // Sleeping here lets other threads run even when the wait loop above finished at
                // once.
                try{Thread.sleep(10L);}catch(Exception ice){}
            }
        }
        catch(Exception ice){return;}
    }

    /**
     * Called when the canvas is hidden. It drops held keys, stops the run loop from repainting and
     * records when hiding began.
     */
    protected final void hideNotify()
    {
        clearKeyState();
        suspended = true;

        // State code 42 skips saving the queued sound.
        if(commandCodes[stateIndex] != 42) {
            saveQueuedSound();
        }

        if(isCommandAvailable())
            setControlMode(0);
        elapsedTime = System.currentTimeMillis();
    }

    /**
     * Restarts the run loop and marks the screen for a full redraw.
     */
    protected final void showNotify()
    {
        suspended = false;
        if(isCommandAvailable()){
            setControlMode(0);
        }
        // Adds the hidden time to frameTime just once; setting elapsedTime to -1 makes a repeated
        // showNotify add nothing.
        if(elapsedTime > 0L)
        {
            frameTime += System.currentTimeMillis() - elapsedTime;
            elapsedTime = -1L;
        }
        needsRedraw = true;
    }

	/**
	 * Opens a resource pack: a little-endian entry count followed by the entry offsets.
	 * With uncache set, every entry is read into memory and the stream is closed.
	 */
	static void loadPackFile(String path, boolean uncache)
	{
	    try{
	        closePackFile();
	        resourceStream = ((Object) GloftWT09.instance).getClass().getResourceAsStream(path);
	        // Header: a 2-byte little-endian entry count, then one 4-byte little-endian offset per
	        // entry.
	        entryCount = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
	        entryOffsets = new int[entryCount];
	        for(int i = 0; i < entryCount; i++)
	        {
	            entryOffsets[i] = resourceStream.read() & 0xff;
	            entryOffsets[i] += (resourceStream.read() & 0xff) << 8;
	            entryOffsets[i] += (resourceStream.read() & 0xff) << 16;
	            entryOffsets[i] += (resourceStream.read() & 0xff) << 24;
	        }
	
	        if(uncache)
	        {
	            cacheBytes = new byte[entryCount][];
	            // There are entryCount-1 real entries because the last offset only marks the end
	            // of the data. Entries of zero length stay null.
	            for(int i = 0; i < entryCount - 1; i++)
	            {
	                int a = entryOffsets[i + 1] - entryOffsets[i];
	                if(a > 0)
	                {
	                    cacheBytes[i] = new byte[a];
	                    resourceStream.read(cacheBytes[i]);
	                }
	            }
	
	            resourceStream.close();
	            resourceStream = null;
	            System.gc();
	        } else
	        {
	            // The stream stays open just after the header; readPackEntry moves forward from
	            // here.
	            loadedUpTo = 0;
	        }
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	    }
	    System.gc();
	}

	/**
	 * Clears the pack state; the stream is set to null even if closing it fails.
	 */
	static void closePackFile()
	{
		entryOffsets = null;
	    cacheBytes = null;
	    entryCount = 0;
	    if(resourceStream != null)
	    {
	        try
	        {
	            resourceStream.close();
	        }
	        catch(Exception e)
	        {
	            e.printStackTrace();
	        }
	        finally
	        {
	            resourceStream = null;
	        }
	    }
	    System.gc();
	}

	/**
	 * Returns the bytes of a pack entry; an uncached pack can only be read forwards.
	 */
	static byte[] readPackEntry(int index, boolean decompress, byte[] byteToQ)
	{
		byte[] dst = (byte[]) null;
		// Valid indices run from 0 to entryCount-2; anything else, including a pack that was never
		// opened, logs an error and returns null.
		if(index >= 0 && index < entryCount - 1)
		{
			int bytes;
	        // An entry of zero length returns null in both modes.
	        if((bytes = entryOffsets[index + 1] - entryOffsets[index]) == 0)
	            return (byte[]) null;
	        if(cacheBytes == null)
	        {
	            try
	            {
	                // The stream cannot move back, so entries below loadedUpTo return null. With
	                // offsets {0,10,25}, reading entry 1 first skips 10 bytes and reads 15; after
	                // that, entry 0 returns null.
	                if(index < loadedUpTo)
	                    return (byte[]) null;
	                int skip;
	                // The skip is measured from the start of entry loadedUpTo, which is where the
	                // stream stands after the previous read.
	                if((skip = entryOffsets[index] - entryOffsets[loadedUpTo]) > 0)
	                {
	                    for(; skip > 0; skip--)
	                        resourceStream.read();
	
	                }
	                dst = new byte[bytes];
	                resourceStream.read(dst);
	                // The next entry is the earliest one still available.
	                loadedUpTo = index + 1;
	            }
	            catch(Exception e)
	            {
	                e.printStackTrace();
	            }
	            System.gc();
	            return dst;
	        }
	        // In cached mode any valid index can be read in any order, and the cached array is
	        // returned directly.
	        dst = cacheBytes[index];
	        return dst;
		}
		System.err.println("index Out of Pack border error!");
		return (byte[]) null;
	}

    // ---- from GameCanvas.4.java ----
    /*
     * Drives every screen of a game on a 240 by 320 canvas as one static state machine. handleScreen
     * dispatches on a state number and a phase code: enter, update, paint or leave. Each state reads
     * the shared keyState bitmask, moves to other states through setState, pushState, popState,
     * pushState2, popState2 and enterStage, and paints into screenGraphics. Almost all data lives in
     * static fields that every state shares: fonts and sprite sheets, decoded string tables read through
     * getStringAt(table, id), cursors, and save records moved by accessRecord. Loading is spread over
     * many frames, first in the phased startup of state 0 and later in state 11, which polls a loader
     * until it reports -1.
     */

    // code: 0 enters a state, 1 updates it, 2 paints it, 3 leaves it
    private static void handleScreen(int state, int code){
	// Every case handles only the codes it needs; any other code reaches the case's closing break
	// and does nothing.
	switch (state) {
	case 0: 
	    if (code == 0) {
		// The reset and init here are paired with the dispose call in code 3, which frees the
		// loader again when the splash is left.
		SpriteSheet.freeSharedBuffers();
		SpriteSheet.allocSharedBuffers();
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
		    if (labelFont == null) {
			labelFont = loadSprite(null, false, 0, false, 2);
		    }
		    closePackFile();
		}
		if (phase == 2) {
		    smallFont    = loadSprite("/ft", true, 3, false, 3);
		    // The glyph data comes from entry 1 of the pack that loadSprite just opened;
		    // loadProgress is set to -1 so later loading starts from the finished marker.
		    smallFont.charMap = readPackEntry(1, true, null);
		    smallFont.computeLetterSpacing();
		    loadPercent = -1;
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
		    setState(2);
		    // Records 2 and 15 are loaded before the title screen runs, but only when they exist.
		    if (hasRecord(2))
			accessRecord(false, 2);
		    if (hasRecord(15))
			accessRecord(false, 15);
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
		SpriteSheet.prepareSharedBuffers();
		System.gc();
	    }
	    break;
	case 2: 
	    if (code == 1) {
		// 393216 is 262144 plus 131072, so either bit leaves the title; flagsArr[0] records which
		// one: 0 for bit 262144 and 1 otherwise.
		if ((keysPressed & 393216) != 0) {
		    flagsArr[0]      = (keysPressed & 262144) != 0 ? 0 : 1;
		    setState(62);
		}
		break;
	    }
	    if (code == 2) {
		if (needsRedraw) {
		    fillRect(screenGraphics, 0, 0, 0, 240, 320);
		    drawFilledBox(screenGraphics, 4086790, 0, 130, 240, 60);
		    smallFont.drawTextAt(screenGraphics, getStringAt(1, 1), 120, 160, 
								 3);
		    labelFont.drawFrameDefault(screenGraphics, 0, 0, 305, 0);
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
		drawProgressBar(296, 120, 0);
	    }
	    break;
	case 3: 
	    if (code == 0) {
		// Sound starts only when flagsArr[0] is 0; pendingLoad tells state 5 that the sound is
		// already playing, so it does not start it a second time.
		if (flagsArr[0] == 0) {
		    stopCurrentSound();
		    playSound(0, false);
		    wrapFlag      = true;
		}
		break;
	    }
	    if (code == 1) {
		// 0x10020 combines bits 65536 and 32; either one continues.
		if ((keysPressed & 0x10020) != 0) {
		    // Record 2 is rewritten only when currentChoice differs from the stored flagsArr[4],
		    // which avoids a store write when nothing changed.
		    if (hasRecord(2)) {
			accessRecord(false, 2);
			if (currentChoice != flagsArr[4]) {
			    flagsArr[4]     = currentChoice;
			    accessRecord(true, 2);
			}
		    }
		    // The loader is restarted around one draw of the overlay into backBuffer, after which
		    // the overlay is dropped and only backBuffer remains.
		    SpriteSheet.freeSharedBuffers();
		    SpriteSheet.allocSharedBuffers();
		    overlay.setFrame(1);
		    overlay.drawFrameDefault(backBuffer.getGraphics(), 0, 0, 0, 0);
		    overlay          = null;
		    SpriteSheet.prepareSharedBuffers();
		    setState(5);
		}
		break;
	    }
	    if (code == 2) {
		setClipArea(screenGraphics, 0, 0, 240, 320);
		screenGraphics.drawImage(backBuffer, 0, 0, 0);
		fillRect(screenGraphics, 2174723, 0, 100, 240, 14);
		// animTick % 12 < 6 blinks the prompt: it shows for six ticks and hides for six.
		if (tickCount % 12 < 6) {
		    smallFont.setFrame(0);
		    smallFont.drawTextAt(screenGraphics, getStringAt(0, 16), 120, 107, 
								 3);
		}
		bodyFont2.setFrame(0);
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
		    overlay.drawFrameDefault(backBuffer.getGraphics(), 0, 0, 0, 0);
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
		if (menuStack == null) {
		    menuStack = new int[8];
		    for (int i = 0; i < 8; i++) {
			menuStack[i]        = 240 + i * 10;
		    }
		}
		resetCursors();
		activeMenuB = null;
		activeMenuA = null;
		resetToState(1);
		// The menu sound starts here unless state 3 already started it; the flag is cleared in
		// either case.
		if (!wrapFlag && flagsArr[0] == 0) {
		    playSound(0, false);
		}
		wrapFlag      = false;
		break;
	    }
	    if (code == 2) {
		drawScreenWithBackground(null, -1, -1);
		arrowImage2.drawFrameDefault(screenGraphics, 4, 0, 20, 0);
		labelFont.drawFrameDefault(screenGraphics, 3, 0, 0, 0);
		arrowImage2.drawFrameDefault(screenGraphics, 1, 0, 212, 0);
		bottomPainter.drawTextDefaultColor(screenGraphics, getStringAt(0, 94), 
								85, 5, 0);
		arrowImage2.drawFrameDefault(screenGraphics, 5, 0, 0, 0);
		labelFont.setFrame(1);
		// At most eight rows are drawn, matching the length of slideX.
		int i = 8 < listItems.length ? 8
		    : listItems.length;
		for (int j = 0; j < i; j++) {
		    int k = 72 + j * 23;
		    arrowImage2.drawFrameDefault(screenGraphics, 2, menuStack[j] - 10, 
								   k, 0);
		    smallFont.drawTextAt(screenGraphics, getStringAt(1, listItems[j]), 
									 menuStack[j] + 25 - 10, k + 6, 20);
		    // Each frame moves a row 35 px left and clamps it at 60 + 5 * j. For example, row 0
		    // goes 240, 205, 170, 135, 100, 65, then 30, which is clamped to 60; row 7 starts at
		    // 310 and reaches its stop of 95 on the seventh frame.
		    menuStack[j] -= 35;
		    if (menuStack[j] <= 60 - j * -5) {
			menuStack[j] = 60 - j * -5;
		    }
		}
		// The last drawn row starts farthest right and arrives last, so its arrival hands control
		// to state 6; menuItemIds must not be empty here.
		if (menuStack[i - 1] <= 60 - (i - 1) * -5) {
		    setState(6); 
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
		selectionDone     = false;
		break;
	    }
	    if (code == 2) {
		paintMenu();
		break;
	    }
	    if (code == 1) {
		handleMenuInput();
		selectionDone      = false;
		// A completed key combination numbered 10 loads the palette.
		if (advanceKeyCombo(10)) {
		    ensurePaletteLoaded();
		}
		selectionDone      = false;
		break;
	    }
	    break;
	case 8: 
	    if (code == 1) {
		handleMenuInput();
		break;
	    }
	    if (code == 2) {
		paintMenu();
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
		if ((keysPressed & 131072) != 0) {
		    popState();
		    scrollPos        = 0;
		    creditText       = null;
		    setClipArea(screenGraphics, 0, 0, 240, 320);
		    break;
		}
		// Bit 262144 steps to the next page; the last page index is scrollMax - 1, which is 10.
		if ((keysPressed & 262144) != 0 && 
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
		    if (appVersion != null) {
			creditText = new StringBuffer().append(creditText)
			    .append(new StringBuffer().append("  ").append(appVersion).toString().toUpperCase()).toString();
		    }
		    creditText = new StringBuffer().append(creditText).append("^^")
			.append(decodedStrings[1][268].toUpperCase())
			.toString();
		}
		setClipArea(screenGraphics, 0, 0, 240, 320);
		// The right soft key, 11, is left out on the last page. For example, scrollPos 10 gives 10
		// + 1 >= 11.
		if (scrollPos + 1 >= scrollMax) {
		    drawScreenWithBackground(decodedStrings[1][13], 10, -1);
		} else {
		    drawScreenWithBackground(decodedStrings[1][13], 10, 
								  11);
		}
		fillScreenRect(16776960, 2, 37, 236, 257);
		fillScreenRect(2518340, 3, 38, 234, 255);
		screenGraphics.setClip(0, 41, 240, 249);
		// Pages after the first read id 268 + scrollPos, so pages 1 to 10 show ids 269 to 278.
		bodyFont2.drawTextWithAlign(screenGraphics, scrollPos == 0 ? creditText 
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
		if (listIndex == 12) {
		    if ((keysPressed & 131072) != 0) {
			popState2();
			popState();
			break;
		    }
		    if ((keysPressed & 16388) != 0) {
			// Up and down wrap: moving up from 0 selects the last topic, and moving down from the
			// last selects 0.
			listTop = listTop - 1 < 0 ? listItems.length - 1 : listTop - 1;
			resetTextPositions();
			break;
		    }
		    if ((keysPressed & 33024) != 0) {
			listTop = listTop + 1 >= listItems.length ? 0 : listTop + 1;
			resetTextPositions();
			break;
		    }
		    if ((keysPressed & 0x50020) != 0) {
			pushState2(13 + listTop);
			if (listItems != null && listItems.length > 1) {
			    scrollBodyFont(3);
			    String s = getStringAt(1, listItems[1]);
			    dimPainter.wrapText(s, 194);
			    // Lines per page equal 185 / (line height + gap + 1), minus one. wrapText leaves
			    // SpriteSheet.lineCount entries, each with a start and end offset in lineOffsets,
			    // and pages are counted by rounding up. For example, a height of 10 and gap of 2
			    // give 185 / 13 = 14, so 13 per page, and 30 entries make 3 pages.
			    int i = 185 / (dimPainter.getLineHeight() + dimPainter.getLetterSpacing() + 1);
			    i--;
			    int j = SpriteSheet.lineCount / i + (SpriteSheet.lineCount % i == 0 ? 0 : 1);
			    lines = new String[j + 1];
			    lines[0]       = null;
			    for (int l = 0; l < j; l++) {
				int i1 = l * i;
				// The last page is cut at the final entry; each page is the substring from the
				// start of its first entry to the end of its last.
				int j1 = (l + 1) * i - 1;
				if (j1 > SpriteSheet.lineCount - 1) {
				    j1 = SpriteSheet.lineCount - 1;
				}
				lines[l + 1]           = s.substring(SpriteSheet.lineOffsets[i1 << 1], SpriteSheet.lineOffsets[(j1 << 1) + 1]);
			    }
			}
		    }
		    break;
		}
		// Leaving a page frees the pages and resets cursorIndex, so reopening starts at page one.
		if ((keysPressed & 131072) != 0) {
		    popState2();
		    lines            = null;
		    listTop      = 0;
		    break;
		}
		// cursorIndex stops at lines.length - 2, the last page, because index 0 of lines is empty.
		if ((keysPressed & 262144) != 0 && listTop < lines.length - 2) {
		    listTop++;
		}
		break;
	    }
	    if (code == 2) {
		if (listIndex == 12) {
		    if (needsRedraw) {
			drawScreenWithBackground(null, 10, 11);
			arrowImage2.drawFrameDefault(screenGraphics, 4, 0, 20, 0);
			labelFont.drawFrameDefault(screenGraphics, 3, 0, 0, 0);
			bottomPainter.drawTextDefaultColor(screenGraphics, getStringAt(0, 94), 
								85, 5, 0);
			// List rows are spaced by the height of frame 64 plus 3 px, starting at y 80; frame 65
			// marks the selected row.
			int i = arrowImage2.getMaxY(64);
			for (int j = 0; j < listItems.length; j++) {
			    String s = getStringAt(1, listItems[j]);
			    int k = listTop == j ? 1 : 0;
			    int j1 = 80 + j * (i + 3);
			    int i1 = 0;
			    String s1 = s;
			    SpriteSheet bitmapfont = smallFont;
			    arrowImage2.drawFrameDefault(screenGraphics, k != 0 ? 65 : 64, 0, j1, 0);
			    if (s1 != null) {
				bitmapfont.setFrame(0);
				bitmapfont.drawTextAt(screenGraphics, s1.toUpperCase(), 5, j1 + 10, 
									6);
			    }
			}
			needsRedraw = false;
		    }
		    // The bottom strip at y 289 is redrawn on every frame, outside the needsRedraw block,
		    // so its text can scroll.
		    screenGraphics.setClip(0, 289, 240, 13);
		    drawScreenWithBackground(null, 10, 11);
		    fillRect(screenGraphics, 2174723, 0, 289, 240, 13);
		    draw_scrolling_line(bodyFont2, getStringAt(1, listItems[listTop]), 240, 293, 0, 4);
		    break;
		}
		int j = lines.length - 1;
		if (needsRedraw) {
		    drawScreenWithBackground(null, 10, listTop < j - 1 ? 11 : -1);
		    arrowImage2.drawFrameDefault(screenGraphics, 4, 0, 20, 0);
		    labelFont.drawFrameDefault(screenGraphics, 3, 0, 0, 0);
		    fillRect(screenGraphics, 0xffffff, 19, 62, 205, 206);
		    String s2 = lines[listTop + 1];
		    setClipArea(screenGraphics, 27, 62, 240, 188);
		    dimPainter.setFrame(1);
		    dimPainter.drawTextWithAlign(screenGraphics, s2, 27, 68, 0, 193);
		    setClipArea(screenGraphics, 0, 0, 240, 320);
		    // The counter shows the current page number out of j, the page count. For example,
		    // with 3 pages and cursorIndex 1 it shows 2/3.
		    String s3 = new StringBuffer().append(getStringAt(0, 98)).append(" ").append(listTop + 1).append("/").append(j).toString();
		    dimPainter.getTextWidth(s3);
		    dimPainter.drawTextAt(screenGraphics, s3, 120, 258, 17);
		    smallFont.setFrame(0);
		    smallFont.drawTextWithAlign(screenGraphics, getStringAt(1, listItems[0]), 120, 10, 
								 3, 240);
		    dimPainter.setFrame(0);
		    needsRedraw = true;
		}
		screenGraphics.setClip(0, 289, 240, 13);
		drawScreenWithBackground(null, 10, 11);
		fillRect(screenGraphics, 2174723, 0, 289, 240, 13);
		draw_scrolling_line(bodyFont2, getStringAt(1, listItems[0]), 240, 293, 0, 4);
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
		loadPercent = 0;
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
		    chargingFlag       = true;
		    if ((loadPercent = runLoadStep()) >= 28) {
			chargingFlag     = false;
		    }
		    break;
		case 40: 
		    loadPercent = BattleScreen.loadStep();
		    break;
		case 44: 
		    // Once the latch is set, screen 44 stops calling loadProgress and reports -1 directly.
		    if (!busyFlag) {
			loadPercent = GameScreen.loadProgress();
		    } else {
			loadPercent = -1;
		    }
		    break;
		default:
		    if ((loadPercent = runLoadStep()) >= 28) {
			chargingFlag     = false;
		    }
		    break;
		}
		// The first -1 only sets busyFlag; the next update's -1 pushes screenId. For screen 44,
		// loadProgress returning -1 sets the latch, and on the next frame the forced -1 performs the
		// push.
		if (loadPercent == -1) {
		    if (busyFlag) {
			if (screenId == 44 || screenId == 40) {
			    resetSprites();
			}
			setState(screenId);
			// Sound restarts only when the current entry is 6 and chargingFlag is set; the flag is
			// cleared so this happens once.
			if (commandCodes[stateIndex] == 6 && queueBusy) {
			    queueBusy = false;
			    playSound(0, false);
			}
			scrollBodyFont(1);
		    }
		    busyFlag         = true;
		} else {
		    if (loadPercent >= 100) {
			loadPercent = 100;
		    }
		}
		break;
	    }
	    if (code == 2) {
		// While a dialog is open, only the progress bar is drawn; the screen is cleared only while
		// progress is 0 or more.
		if (dialogOpen) {
		    if (loadPercent >= 0) {
			fillRect(screenGraphics, 0, 0, 0, 240, 320);
		    }
		    drawProgressBar(296, 120, loadPercent);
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
		    if (arrowImage2 != null && (screenId == 44 || screenId == 40)) {
			fillRect(screenGraphics, 0, 0, 0, 240, 320);
			arrowImage2.drawFrameDefault(screenGraphics, 4, 0, 20, 0);
			if (commandStep >= j) {
			    arrowImage2.drawFrameDefault(screenGraphics, 5, 0, 0, 0);
			    smallFont.setFrame(0);
			    smallFont.drawTextDefaultColor(screenGraphics, getStringAt(0, 94), 
								    85, 5, 0);
			    fillRect(screenGraphics, bonusTotal, 0, 110, 240, 150);
			    int j1 = arrowImage2.getMaxX(14);
			    arrowImage2.drawFrameDefault(screenGraphics, 14, 240 - j1 >> 1, 100, 0);
			}
			switch (screenId) {
			case 40: 
			    if (commandStep == 0) {
				// The tip is chosen once, at step 0: randomInRange(0, 11) with table 2 ids from 79
				// for gameMode 7, and randomInRange(0, 4) with ids from 28 otherwise.
				if (menuDepth == 7) {
				    choiceIdx = randomInRange(0, 11);
				} else {
				    choiceIdx = randomInRange(0, 4);
				}
			    }
			    if (commandStep >= 0) {
				smallFont.drawTextAt(screenGraphics, getStringAt(0, 100), 70, 105, 
									     17);
				if (menuDepth == 7) {
				    drawLabel(getStringAt(2, 79 + choiceIdx), true);
				    needsRedraw = false;
				} else {
				    drawLabel(getStringAt(2, 28 + choiceIdx), true);
				    needsRedraw = false;
				}
			    }
			    // The menu sprite is drawn only when the tip text just drawn leaves
			    // SpriteSheet.lineCount at 5 or less.
			    if (commandStep >= j && SpriteSheet.lineCount <= 5) {
				activeMenuA.step(screenGraphics, 80, 220);
			    }
			    break;
			case 44: 
			    if (decodedStrings[3] != null) {
				// The hint id comes from GameScreen.levelCodes at the mode, and is used only once
				// table 3 has been decoded.
				String s1 = getStringAt(3, GameScreen.levelCodes[GameScreen.mode]);
				smallFont.drawTextAt(screenGraphics, getStringAt(0, 29), 70, 105, 
								     17);
				drawLabel(s1, false);
				needsRedraw = false;
			    }
			    break;
			default:
			    if (commandStep == 2) {
				choiceIdx = randomInRange(0, 5);
			    }
			    if (commandStep >= 0 && decodedStrings[1] != null) {
				smallFont.drawTextAt(screenGraphics, getStringAt(0, 29), 70, 105, 
								     17);
				String s = getStringAt(1, 202 + choiceIdx);
				drawLabel(s, true);
				needsRedraw = false;
			    }
			    break;
			}
		    } else {
			fillRect(screenGraphics, 0, 0, 0, 240, 320);
			drawProgressBar(227, 120, loadPercent);
			bodyFont2.setFrame(0);
			bodyFont2.drawTextAt(screenGraphics, getStringAt(0, 96).toUpperCase(), 120, 227 - bodyFont2.getLineHeight() - 3, 17);
			// This break skips the caption and bar below, which this branch has already drawn.
			break;
		    }
		}
		// Whenever the panel path was taken, the caption and bar are drawn on every paint, even
		// after needsRedraw is cleared.
		bodyFont2.setFrame(0);
		bodyFont2.drawTextAt(screenGraphics, getStringAt(0, 96).toUpperCase(), 120, 227 - bodyFont2.getLineHeight() - 3, 17);
		bodyFont2.setFrame(0);
		drawProgressBar(227, 120, loadPercent);
		break;
	    }
	    if (code == 3) {
		arrowSprites      = null;
		dialogOpen      = false;
		activeMenuA = null;
		break;
	    }
	    break;
	case 12: 
	    if (code == 0) {
		new Animation(arrowImage2, 4, 0);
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
		    listTop      = 1;
		    accessRecord(false, 3);
		    initCursorSprite();
		    activeMenuA = newRootNode();
		    activeMenuA.sequence.setFrame(0);
		    int[] palette = buildPalette(rowOffsets, levelIndex);
		    activeMenuA.sequence.setPalette(palette, 0, null);
		    activeMenuA.useMapping = caseMode == 0;
		    statsShown        = true;
		} else {
		    listTop      = 0;
		    statsShown        = false;
		}
		break;
	    }
	    if (code == 1) {
		handleMenuInput();
		break;
	    }
	    if (code == 2) {
		paintMenu();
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
		listTop          = 0;
		break;
	    }
	    if (code == 1) {
		// While not typing, bits 4112 or 8256 toggle caseMode between 0 and 1: (0 + 3) % 2 is 1
		// and (1 + 3) % 2 is 0.
		if ((keysPressed & 16384) != 0 || (keysPressed & 33024) != 0);
		else if (((keysPressed & 4112) != 0 || (keysPressed & 8256) != 0) &&
		    !inputActive) {
		    if (!inputActive) {
			caseMode   = (byte) ((caseMode + 1 + 2) % 2);
		    }
		    seatCounts[0]       = 0;
		} else if ((keysPressed & 0x50020) != 0 && !inputActive) {
		    inputActive     = true;
		    break;
		}
		// Bit 131072 first deletes the last character, then leaves typing once the buffer is
		// empty, and outside typing clears the entry and pops both stacks.
		if ((keysPressed & 131072) != 0) {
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
			popState2();
			popState();
			break;
		    }
		}
		if (inputActive) {
		    // Bits 1 to 512 select key rows 0 to 9 of charMap; later tests override earlier ones,
		    // so the highest set bit wins.
		    int i = -1;
		    if ((keysPressed & 1) != 0) {
			i      = 0;
		    }
		    if ((keysPressed & 2) != 0) {
			i      = 1;
		    }
		    if ((keysPressed & 4) != 0) {
			i      = 2;
		    }
		    if ((keysPressed & 8) != 0) {
			i      = 3;
		    }
		    if ((keysPressed & 16) != 0) {
			i      = 4;
		    }
		    if ((keysPressed & 32) != 0) {
			i      = 5;
		    }
		    if ((keysPressed & 64) != 0) {
			i      = 6;
		    }
		    if ((keysPressed & 128) != 0) {
			i      = 7;
		    }
		    if ((keysPressed & 256) != 0) {
			i      = 8;
		    }
		    if ((keysPressed & 512) != 0) {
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
			if (--charTimer == 0 || (keysPressed & 8192) != 0) {
			    saveName();
			}
		    }
		    // Bit 262144 copies inputBuffer into playerName and accepts it only if at least 3
		    // characters remain after trimming; caseMode is then stored at byteTableD[11].
		    if ((keysPressed & 262144) != 0 && 
			(playerName = inputBuffer).trim().length() >= 3) {
			cursorRow              = 11;
			byteTableD[cursorRow]              = caseMode;
			pushState(22);
		    }
		    break;
		}
		break;
	    }
	    if (code == 2) {
		drawLineupScreen();
		break;
	    }
	    break;
	case 22: 
	    if (code == 0) {
		activeMenuA = new Animation(footerImage, 0, 0);
		int[] palette = buildPalette(rowOffsets, levelIndex);
		activeMenuA.sequence.setPalette(palette, 0, null);
		activeMenuA.useMapping = byteTableD[11] == 0;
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
		handleKeys();
		break;
	    }
	    if (code == 2) {
		drawTeamSheet();
		break;
	    }
	    break;
	case 23: 
	    if (code == 0) {
		activeMenuC  = new Animation(footerImage, 0, 0);
		int[] palette = buildPalette(rowOffsets, levelIndex);
		activeMenuC.sequence.setPalette(palette, 0, null);
		activeMenuA = new Animation(labelFont, 5, 0);
		activeMenuB = new Animation(labelFont, 6, 0);
		// Record 3 is saved on entry, before the tables are synced and sorted and the first
		// selectable slot is found.
		accessRecord(true, 3);
		activeMenuC.useMapping = caseMode == 0;
		syncLevelColors();
		sortTables();
		highlightCol            = findNextSelectable();
		break;
	    }
	    if (code == 1) {
		if (listIndex == 35) {
		    if ((keysPressed & 131072) != 0) {
			popState2();
			break;
		    }
		} else if (listIndex == 32) {
		    if ((keysPressed & 131072) != 0) {
			popState2();
			break;
		    }
		    if ((keysPressed & 0x50020) != 0) {
			accessRecord(true, 3);
			setState(6);
			listTop      = 2;
			pushState2(11);
			pushState(100);
			break;
		    }
		} else {
		    updateCursor();
		    // The code at the cursor selects the action: 28 opens sub-screen 31, 23 to 27 pick
		    // rewards 0 to 4, and any other code is an item with ten shorts per entry in
		    // costTableA. For example, code 3 compares against entry 37.
		    byte byte0 = actionTable[highlightRow][highlightCol];
		    if ((keysPressed & 131072) != 0) {
			pushState2(32);
		    } else if ((keysPressed & 0x50020) != 0) {
			if (byte0 == 28) {
			    pushState(24);
			    pushState2(31);
			} else if (byte0 >= 23 && byte0 <= 27) {
			    GameScreen.setMode((byte) (byte0 - 23));
			    byte byte1 = GameScreen.levelProgress[byte0 - 23];
			    GameScreen.setLevel(byte1);
			    pushState(43);
			    stopCurrentSound();
			} else {
			    // The item is taken only when ratingToDelay(playerRating) is no more than field 7
			    // of its entry; otherwise sub-screen 35 is shown.
			    int i1 = ratingToDelay(counterC);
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
		drawStage();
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
		if ((keysPressed & 16388) != 0 && listIndex == 31) {
		    if (listTop > 0) {
			listTop--;
		    }
		} else if ((keysPressed & 33024) != 0 && listIndex == 31) {
		    if (listTop < 1) {
			listTop++;
		    }
		} else if ((keysPressed & 131072) != 0) {
		    if (listIndex == 31) {
			popState();
			popState2();
		    } else if (listIndex == 32) {
			popState2();
		    } else if (listIndex == 34) {
			popState2();
		    }
		} else if ((keysPressed & 0x50020) != 0) {
		    switch (listIndex) {
		    case 31: 
			if (listTop == 0) {
			    pushState2(32);
			} else if (listTop == 1) {
			    pushState2(34);
			}
			break;
		    case 32: 
			// Confirming sub-screen 32 saves record 3 and queues states 6, 11 and 100 with
			// cursorIndex 2, the same steps as sub-screen 32 of state 23.
			accessRecord(true, 3);
			setState(6);
			listTop      = 2;
			pushState2(11);
			pushState(100);
			break;
		    }
		}
		// Sub-screen 34 edits colours: up and down move between colorSlots, and left and right
		// cycle that slot's choice with wrapping. For example, with 4 options, moving left from 0
		// gives 3; the sprite palette is rebuilt after each change.
		if (listIndex == 34) {
		    int slot = menuItems[listTop];
		    int length = colorTable[slot].length;
		    if ((keysPressed & 16388) != 0) {
			if (listTop > 0) {
			    listTop--;
			    break;
			}
		    } else if ((keysPressed & 33024) != 0) {
			if (listTop < menuItems.length - 1) {
			    listTop++;
			    break;
			}
		    } else {
			if ((keysPressed & 4112) != 0) {
			    if (levelIndex[slot] > 0) {
				levelIndex[slot]--;
			    } else {
				levelIndex[slot] = (byte) (length - 1);
			    }
			    int[] palette = buildPalette(rowOffsets, levelIndex);
			    activeMenuA.sequence.setPalette(palette, 0, null);
			    break;
			}
			if ((keysPressed & 8256) != 0) {
			    if (levelIndex[slot] < length - 1) {
				levelIndex[slot]++;
			    } else {
				levelIndex[slot] = 0;
			    }
			    int[] palette = buildPalette(rowOffsets, levelIndex);
			    activeMenuA.sequence.setPalette(palette, 0, null);
			}
		    }
		}
		break;
	    }
	    if (code == 2) {
		drawMenuScreen();
		break;
	    }
	    break;
	case 26: 
	    if (code == 0) {
		clampPrices();
		break;
	    }
	    if (code == 1) {
		stepPriceTowardTarget();
		break;
	    }
	    if (code == 2) {
		drawPriceChart();
		break;
	    }
	    break;
	case 30: 
	    if (code == 0) { 
		// The sound starts only when audioAvailable is false.
		if (!selectionDone) playSound(0, false);
		enterScreen(5);
		break;
	    }
	    if (code == 1) {
		handleMenuInput();
		break;
	    }
	    if (code == 2) {
		paintMenu();
		break;
	    }
	    break;
	case 31: 
	    if (code == 0) {
		break;
	    }
	    if (code == 1) {
		// A completed key combination numbered 0 sets GameScreen.maxLevel to 4 before input is
		// handled.
		if (advanceKeyCombo(0)) {
		    GameScreen.maxLevel = 4;
		}
		handleMenuInput();
		break;
	    }
	    if (code == 2) {
		paintMenu();
		break;
	    }
	    break;
	case 40: 
	    if (code == 0) {
		// The previous game model is dropped before the cache is moved toward state 3; the sound
		// is restarted unless the cache is already in state 1.
		gameModel = null;
		if (BattleScreen.state != 1) {
		    playSound(-1, false);
		}
		BattleScreen.difficulty   = 3; 
		break;
	    }
	    if (code == 1) {
		BattleScreen.animFrame++;
		break;
	    }
	    if (code == 2) {
		int next;
		// The response is polled in paint; the first value other than -1 frees the cache and
		// pushes that state unless it equals the current entry.
		if ((next = connection.update()) != -1) {
		    BattleScreen.unload();
		    connection = null;
		    collectGarbage();
		    if (commandCodes[stateIndex] != next) {
			setState(next);
		    }
		}
		break;
	    }
	    break;
	case 41: 
	    if (code == 1) {
		switch (cursorY) {
		case 3: 
		    // Control mode 3 shakes the view by random offsets of -5 to 5 for five updates and
		    // then ends through stepPriceTowardTarget; any other mode pops right away.
		    sinIndex++;
		    spinAngle = randomInRange(-5, 5);
		    spinRadius = randomInRange(-5, 5);
		    if (sinIndex >= 5) {
			spinning  = true;
			stepPriceTowardTarget();
		    }
		    break;
		default:
		    popState();
		    break;
		}
		if (spinning) {
		    popState();
		}
		break;
	    }
	    if (code == 2) {
		fillRect(screenGraphics, 0, 0, 0, 240, 320);
		screenGraphics.setClip(0, 0, 240, 320);
		if (!spinning) {
		    drawSoftKeys(17, -1, false);
		}
		// Bit 131072 ends the shake early, except in control mode 2.
		if ((keysPressed & 131072) != 0 && cursorY != 2) {
		    spinning  = true;
		    stepPriceTowardTarget();
		}
		break;
	    }
	    break;
	case 42: 
	    if (code == 1) {
		switch (controlMode) {
		case 0: 
		    handleKeyInput();
		    break;
		case 1: 
		    if ((keysPressed & 33024) != 0) {
			listTop++;
			// The cursor wraps in both directions, and each level stays between 1 and 6.
			if (listTop >= listItems.length) {
			    listTop      = 0;
			    break;
			}
		    } else if ((keysPressed & 16388) != 0) {
			listTop--;
			if (listTop < 0) {
			    listTop      = listItems.length - 1;
			    break;
			}
		    } else if ((keysPressed & 4112) != 0) {
			levelChoices[listTop]--;
			if (levelChoices[listTop] < 1) {
			    levelChoices[listTop] = 1;
			    break;
			}
		    } else if ((keysPressed & 8256) != 0) {
			levelChoices[listTop]++;
			if (levelChoices[listTop] > 6) {
			    levelChoices[listTop] = 6;
			    break;
			}
		    } else if ((keysPressed & 131072) != 0) {
			// Leaving stores levelChoices back into the player's skills before popping both stacks.
			BattleScreen.player.loadStats(levelChoices);
			popState2();
			popState();
		    }
		    break;
		default:
		    break;
		}
		break;
	    }
	    if (code == 2) {
		fillRect(screenGraphics, 3417482, 0, 0, 240, 320);
		menuSwitch: switch (controlMode) {
		case 0: 
		    String s = getStringAt(0, 31);
		    switch (listIndex) {
		    case 21: 
			drawScreen(null, 14, 13, getStringAt(0, listItems[0]));
			break menuSwitch;
		    case 29: 
			drawScreen(null, 14, 13,
				   getStringAt(2, listItems[0]));
			break menuSwitch;
		    case 23: 
			drawScreen(null, 14, 13, getStringAt(0, listItems[0]));
			break menuSwitch;
		    case 20: 
		    case 28: 
			// The right soft key is hidden while the selected item id is 114.
			drawScreen(s, 10, listItems[listTop] == 114 ? -1 : 11, null);
			statusFont.drawFrameDefault(screenGraphics, 4, 3, 46, 0);
			fillRect(screenGraphics, 3554362, 0, 52, 240, 13);
			bodyFont2.setFrame(0);
			String s1 = getStringAt(2, 96);
			// '#' is replaced by the digit of BattleScreen.setIndex + 1. For example, setIndex 0 gives
			// char 49, '1'; this holds only for single digits.
			s1 = s1.replace('#', (char) (48 + BattleScreen.setIndex + 1));
			bodyFont2.drawTextAt(screenGraphics, s1, 120, 58, 3);
			drawStatisticsPage(0);
			drawMenuItems(0, 174, 2);
			break menuSwitch;
		    case 25: 
			drawScreen(s, 10, listItems[listTop] == 114 ? -1 : 11, null);
			drawMenuItems(0, 137, 2);
			break menuSwitch;
		    case 22: 
			drawScreen(getStringAt(0, 4), 10, 11, null);
			drawMenuItems(0, 147, 0);
			break menuSwitch;
		    case 24: 
			drawScreen(null, 14, 13, getStringAt(2, listItems[0]));
			break menuSwitch;
		    case 26: 
			drawPageScreen();
			break menuSwitch;
		    case 27: 
			drawStatusBar();
			break;
		    }
		    break;
		case 1: 
		    drawOptionList();
		    break;
		default:
		    break;
		}
		break;
	    }
	    break;
	case 43: 
	    if (code == 0) {
		if (GameScreen.state == 0) {
		    saveQueuedSound();
		    connection          = null;
		    collectGarbage();
		}
		stopCurrentSound();
		enterStage(44);         
		gameModel          = null;
		gameModel         = new GameScreen(); 
		break;
	    }
	    break;
	case 44: 
	    if (code == 1) {
		BattleScreen.animFrame++;
		if (commandCodes[stateIndex] < 30) {
		    collectGarbage();
		}
		break;
	    }
	    if (code == 2) {
		int i = gameModel.update();
		if (commandCodes[stateIndex] != 42 && i != commandCodes[stateIndex]) {
		    setState(i);
		}
		break;
	    }
	    break;
	case 51: 
	    if (code == 0) {
		// Record 13 is loaded when present, but choiceArr[4] is always forced to 2 afterwards.
		if (hasRecord(13)) {
		    accessRecord(false, 13);
		}
		choiceArr[4]     = 2;
		break;
	    }
	    if (code == 1) {
		if ((keysPressed & 16388) != 0) {
		    listTop--;
		    if (listTop < 0) {
			listTop      = 0;
		    }
		    resetTextX(0);
		    break;
		}
		if ((keysPressed & 33024) != 0) {
		    listTop++;
		    // Down stops at the last row rather than wrapping, while left and right below wrap
		    // within itemHints[row].
		    if (listTop >= listItems.length - 1) {
			listTop      = listItems.length - 1;
		    }
		    resetTextX(0);
		    break;
		}
		if ((keysPressed & 4112) != 0) {
		    int i;
		    int j;
		    if ((j = (i = choiceArr[listTop]) - 1) < 0) {
			choiceArr[listTop]     = itemHints[listTop].length - 1;
			break;
		    }
		    choiceArr[listTop]     = j;
		    break;
		}
		if ((keysPressed & 8256) != 0) {
		    int j;
		    int k;
		    if ((k = (j = choiceArr[listTop]) + 1) >= itemHints[listTop].length) {
			choiceArr[listTop]     = 0;
			break;
		    }
		    choiceArr[listTop]     = k;
		    break;
		}
		if ((keysPressed & 131072) != 0) {
		    popState2();
		    popState();
		} else if ((keysPressed & 0x50020) != 0) {
		    // Confirming saves record 2; game mode 5 also saves record 13 and copies the first
		    // five choices into seatCounts, and mode 6 queues state 54.
		    accessRecord(true, 2);
		    if (menuDepth == 5) {
			pushState2(8);
			accessRecord(true, 13);
			System.arraycopy(choiceArr, 0, seatCounts, 0, 5);
			prepareSelection();
			resetSelection();
		    } else if (menuDepth == 6) {
			pushState2(9);
			pushState(54);
		    }
		}
		break;
	    }
	    if (code == 2) {
		drawSettingsScreen();
		break;
	    }
	    break;
	case 52: 
	    if (code == 1) {
		handleNavigation();
		break;
	    }
	    if (code == 2) {
		drawSetup();
		break;
	    }
	    break;
	case 53: 
	    if (code == 0) {
		if (hasRecord(6)) {
		    listTop      = 1;
		    accessRecord(false, 6);
		    initCursorSprite();
		    activeMenuA = newRootNode();
		    // Same as state 20, but using record 6, with the colour table built from the selected
		    // card id.
		    int k = cardIds[maxCol];
		    footerImage.setFrame(0);
		    footerImage.setPalette(buildColorTable(k), 0, null);
		    activeMenuA.useMapping = byteTableD[k] == 0;
		    statsShown        = true;
		} else {
		    listTop      = 0;
		    statsShown        = false;
		}
		// currentRecord is 2 on every entry, whether or not record 6 exists.
		currentRecord              = 2;
		break;
	    }
	    if (code == 1) {
		handleMenuInput();
		break;
	    }
	    if (code == 2) {
		paintMenu();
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
		drawSetup();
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
		finishRound(true);
		break;
	    }
	    break;
	case 57: 
	    if (code == 0) {
		// menuBytes holds 11 bytes per record: byte 5 picks the sprite in spriteArrayC and byte 6
		// its alignment.
		spriteArrayC[menuBytes[currentRecord * 11 + 5]].setFrame(menuBytes[currentRecord * 11 + 6]);
		pendingFlag = false;
		drawCounter = 0;
		break;
	    }
	    if (code == 1) {
		boolean flag = isInProgress();
		int j = 3 - dealerOffset();
		int k = currentSeat();
		int k1 = 0;
		boolean flag1 = false;
		// lastDirection 0 or all cards dealt means a result; when cards ran out, dealerOffset is
		// read with cardsDealt lowered by one, which gives the offset of the last deal, and k1
		// marks that case.
		if (lastDirection == 0 || currentRound >= flagC) {
		    if (lastDirection != 0) {
			k1 = 1;
			flag1 = true;
			pendingFlag = true;
			currentRound--;
			j = 3 - dealerOffset();
			currentRound++;
		    }
		} else if (lastDirection > 0) {
		    flag1 = true;
		} else {
		    pendingFlag = true;
		}
		if (pendingFlag) {
		    if ((keysPressed & 0x50020) != 0) {
			if (lastDirection == 0 || flag1 && k1 == 0
			    || !flag1 && !selectionDone) {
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
				i = partnerOf(maxCol);
			    } else {
				i = winnerSlot(k, 
							 partnerOf(slotOf(k)));
			    }
			    cursorRow              = cardIds[maxCol];
			    if (flag) {
				if (k == j) {
				    // When isInProgress is true, the chosen index moves within its block of four to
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
				int j2 = partnerOf(maxCol);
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
			    startBattle();
			} else if (k1 != 0) {
			    if (selectionDone) {
				// countA index 0 is used for records above 3 and index 1 otherwise; the record is
				// saved before the stage reloads.
				int j1 = currentRecord > 3 ? 0 : 1;
				countA[j1]++;
				accessRecord(true, 3);
				reloadStage(false, true);
			    } else {
				boolean flag4 = currentRecord == 2;
				// Record 2 leads to state 59 when the platform reports more; otherwise screen 6 is
				// queued.
				if (flag4 && PlatformInfo.hasMore()) {
				    setState(59); 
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
			    if (selectionDone) {
				boolean flag3 = false;
				reloadStage(false, false);
			    }
			}
		    } else if ((keysPressed & 131072) != 0) {
			if (!flag1 && !selectionDone &&
			    lastDirection != 0) {
			    clearMarks();
			    playSound(0, false);
			    setState(6);
			}
		    }
		}
		break;
	    }
	    if (code == 2) {
		int showLabel = 0;
		boolean flag5 = isInProgress();
		int j = 3 - dealerOffset();
		int k = currentSeat();
		int leftKey = -1;
		int rightKey = 11;
		int messageId = -1;
		// Choose which message and soft keys go with the current direction and deal count; with
		// cards left, a positive direction shows the bracket label and seat 3 adds message 200.
		if (lastDirection != 0) {
		    if (currentRound < flagC) {
			if (lastDirection > 0) {
			    showLabel = 1;
			    if (k == 3) {
				messageId = 200;
			    }
			} else if (selectionDone) {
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
			currentRound--;
			j = 3 - dealerOffset();
			currentRound++;
		    }
		}
		if (!pendingFlag) {
		    leftKey = -1;
		    rightKey = -1;
		}
		drawFilledBox(screenGraphics, 0, 0, 0, 240, 320);
		drawScreen(getStringAt(1, 35), leftKey, rightKey, null);
		// The shift binds after the subtraction, so rows equal 1 << (3 - j), doubled when playing.
		// For example, j 0 gives 8 rows, and k2 centres them: with a frame height of 30, (320 - 8
		// * 35) / 2 = 20.
		int i = 1 << 3 - j + (flag5 ? 1 : 0);
		int l = 0;
		int i2 = labelFont.getMaxX(2);
		int j2 = labelFont.getMaxY(2);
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
		if ((temp = flagC % flagD) == 0) {
		    temp = flagD;
		}
		if (flagC - currentRound <= temp || flag5) {
		    SpriteSheet bitmapfont = spriteArrayC[menuBytes[currentRecord * 11 + 5]];
		    bitmapfont.drawFrameAt(screenGraphics, 0, 0, 198 + bitmapfont.getMaxX(0) / 2, 174 + bitmapfont.getMaxY(0));
		}
		if (boundsBuffer[0] != 0 && showLabel != 0) {
		    int i5 = boundsBuffer[0];
		    int j5 = boundsBuffer[1];
		    int k5 = i5;
		    String s = getStringAt(1, 170).toUpperCase();
		    int l5 = bodyFont2.getTextWidth(s) + 3;
		    // The label box is centred on the x that drawBracket reported, 3 px wider than the
		    // text and placed 4 px above the reported y.
		    int i6 = k5 - l5 / 2;
		    int j6 = j5 - 4;
		    screenGraphics.setColor(16776960);
		    screenGraphics.drawRect(i6, j6, l5, 8);
		    fillScreenRect(3350455, i6 + 1, j6 + 1, l5 - 1, 7);
		    bodyFont2.drawTextAt(screenGraphics, s, i6 + 2, j6 + 2, 20);
		}
		if (pendingFlag && lastDirection != 0 && 
		    messageId != -1) {
		    String s1 = getStringAt(1, messageId);
		    smallFont.measureText(s1);
		    // The message box is centred on screen with 8 px of padding on each side of the
		    // measured text.
		    int j5 = (240 - (SpriteSheet.textWidth + 16)) / 2;
		    int l5 = (320 - (SpriteSheet.textHeight + 16)) / 2;
		    screenGraphics.setColor(1613039);
		    screenGraphics.drawRect(j5, l5, SpriteSheet.textWidth + 16, SpriteSheet.textHeight + 16);
		    fillScreenRect(6052956, j5 + 1, l5 + 1, SpriteSheet.textWidth + 15, SpriteSheet.textHeight + 15);
		    smallFont.setFrame(0);
		    smallFont.drawTextDefaultColor(screenGraphics, s1, 120, l5 + 10, 17);
		}
		break;
	    }
	    break;
	case 58: 
	    if (code == 0) {
		stopCurrentSound();
		// Leaving play frees every font and sheet and the session, then saves record 15, before
		// the platform dialog is shown.
		SpriteSheet.freeSharedBuffers();
		saveQueuedSound();
		smallFont    = null;
		arrowImage2   = null;
		bodyFont2    = null;
		labelFont= null;
		buttonImage= null;
		GameScreen.messageFont    = null;
		headerPainter = null;
		arrowImage   = null;
		titleFont      = null;
		nextPanel   = null;
		helpPanel = null;
		collectGarbage();
		showCursor  = false;
		dialogOpen      = true;
		accessRecord(true, 15);
		PlatformInfo.showDialog(getStringAt(0, 96), 0);
		break;
	    }
	    if (code == 1) {
		int j = 0;
		// Key bits map to codes for PlatformInfo.isEnabled; the first mask that matches decides.
		// Once the platform reports the overlay closed, state 4 takes the game back to the main
		// menu through the loader, which loads again the fonts and sheets freed on entry.
		if ((keysPressed & 65568) != 0) {
		    j      = 25;
		} else if ((keysPressed & 0x50020) != 0) {
		    j      = 25;
		} else if ((keysPressed & 0x20000) != 0) {
		    j      = 26;
		} else if ((keysPressed & 0x4004) != 0) {
		    j      = 21;
		} else if ((keysPressed & 0x8100) != 0) {
		    j      = 32;
		} else if ((keysPressed & 0x1010) != 0) {
		    j      = 23;
		} else if ((keysPressed & 0x2040) != 0) {
		    j      = 24;
		} else if ((keysPressed & 4) != 0) {
		    j      = 21;
		} else if ((keysPressed & 0x10) != 0) {
		    j      = 23;
		} else if ((keysPressed & 0x20) != 0) {
		    j      = 25;
		} else if ((keysPressed & 0x40) != 0) {
		    j      = 24;
		} else if ((keysPressed & 0x100) != 0) {
		    j      = 32;
		}
		boolean flag2;
		if (flag2 = PlatformInfo.isEnabled(j)) {
		    setState(4);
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
		if (keysPressed != 0) {
		    setState(58); 
		}
		break;
	    }
	    if (code == 2) {
		drawScreenWithBackground(null, -1, -1);
		String s2 = getStringAt(1, 357);
		fillRect(screenGraphics, 2185236, 0, 65, 240, 190);
		smallFont.setFrame(0);
		smallFont.drawTextWithAlign(screenGraphics, s2, 120, 160, 3, 225);
		if (tickCount % 12 < 6) {
		    String s4 = getStringAt(1, 358);
		    smallFont.drawTextWithAlign(screenGraphics, s4, 120, 230, 3, 225);
		}
		break;
	    }
	    break;
	case 61: 
	    if (code == 1) {
		// Confirming loads the palette and returns to the state saved in returnState.
		if ((keysPressed & 0x50020) != 0) {
		    ensurePaletteLoaded();
		    setState(fadeLevel);
		}
		break;
	    }
	    if (code == 2) {
		drawScreenWithBackground(null, -1, 9);
		String s3 = getStringAt(1, 350);
		fillRect(screenGraphics, 2185236, 0, 65, 240, 190);
		smallFont.setFrame(0);
		smallFont.drawTextWithAlign(screenGraphics, s3, 120, 160, 3, 235);
		break;
	    }
	    break;
	case 62: 
	    if (code == 1) {
		// runLoadStep is called once per update until it reports -1, then state 3 is pushed; the
		// bar is painted only while progress is 0 or more.
		loadPercent = runLoadStep();
		if (loadPercent == -1) {
		    setState(3);
		}
		break;
	    }
	    if (code == 2) {
		if (loadPercent >= 0) {
		    fillRect(screenGraphics, 0, 0, 0, 240, 320);
		    int i = 0;
		    smallFont.drawTextAt(screenGraphics, getStringAt(0, 96).toUpperCase(), 120, 207 - smallFont.getLineHeight() - 3, 17);
		    drawProgressBar(296, 240, loadPercent);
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
		chargingFlag = false;
		enterStage(6);
		break;
	    }
	    break;
	default:
	    break;
	}
    }

    // ---- from GameCanvas.5.java ----
    /*
     * Runs the game's screens as a stack of state ids, loads resources in small steps, and turns key
     * events into bit masks. setState, pushState and popState send handleScreen code 0 when a screen
     * is entered and code 3 when it is left. runLoadStep does one loading step per call, reads from
     * pack files, and returns a progress percentage. Several steps leave a pack open for the step
     * after them. Nearly all state is static and shared. releaseAssets drops the heavy parts so the
     * next loading pass builds them again.
     */

    /**
     * Gives PlatformInfo the application instance and display with a 240 by 320 screen size.
     * Loading step 9 calls it.
     */
    static void drawSplash() {
        PlatformInfo.setup(GloftWT09.instance, GloftWT09.display, 240, 320);
    }

    // Replaces the whole state stack with a single state.
    private static void setState(int state) {
        needsRedraw = true;
        // Key masks are cleared before any handler runs, so a key press cannot reach both the old
        // and the new screen.
        clearKeyState();
        // Only the current top is told it exits (code 3). Lower entries are dropped without a
        // call.
        handleScreen(commandCodes[stateIndex], 3);
        stateIndex = 0;
        commandCodes[stateIndex] = state;
        // The entry code is sent after the new state is stored, so currentState already returns it
        // inside handleScreen.
        handleScreen(state, 0);
    }

    /**
     * Puts a screen on top without sending the old top an exit code, so that screen resumes after
     * popState. stateTop must stay below the stack length.
     */
    private static void pushState(int state) {
        needsRedraw = true;
        clearKeyState();
        commandCodes[++stateIndex] = state;
        handleScreen(state, 0);
    }

    /**
     * Sends exit code 3 to the top screen, resets its slot to -1 and uncovers the screen below,
     * which gets no new entry call. It must not be called with a single screen on the stack, or
     * stateTop drops to -1.
     */
    private static void popState() {
        needsRedraw = true;
        clearKeyState();
        handleScreen(commandCodes[stateIndex], 3);
        commandCodes[stateIndex--] = -1;
    }

    static int currentState() {
        return commandCodes[stateIndex];
    }

    /**
     * Wraps text to 168 pixels in the label font with palette 0 and draws it around a vertical
     * centre that depends on the box height.
     */
    private static void drawLabel(String text, boolean compact) {
        bodyFont2.setFrame(0);
        bodyFont2.wrapText(text, 168);
        int height;
        // Height is the wrapped line count, plus one spare line unless compact, times the line
        // height, plus 24, and never below 25. For example, two lines of 12 pixels, not compact,
        // give 3 * 12 + 24 = 60. lineCount is read right after wrapText on the same text.
        if ((height = (SpriteSheet.lineCount + (compact ? 0 : 1)) * bodyFont2.getLineHeight() + 24) < 25) {
            height = 25;
        }
        // The centre is at 114 plus half the height, so the 60 pixel example lands at 144.
        bodyFont2.drawTextWithAlign(screenGraphics, text, 38, 114 + height / 2, 6, 168);
    }

    /**
     * Fills the name, menu and short label tables from string bank 1, so bank 1 must already be
     * loaded; loading step 4 calls this right after reading it. It records the alphabetical order
     * of the names in sortOrder and leaves nameList in its stored order.
     */
    private static void loadMenuTables() {
        // Starts as the identity permutation with ten slots, so the name range can hold at most
        // ten strings.
        cheatTable = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        labelTexts = getStringRange(1, 42, 51);
        itemNames = getStringRange(1, 57, 78);
        displayNames = getStringRange(1, 94, 115);
        menuLabelsF = getStringRange(1, 131, 136);
        // Slot 11 of menuTexts is replaced by the bank 1 string at difficultyByte counted from
        // 179.
        if (selectionDone) {
            displayNames[11] = getStringAt(1, difficultyByte + 179);
        }

        // Insertion sort of the names, carrying their indices along in sortOrder.
        for (int i = 0; i < labelTexts.length; ++i) {
            for (int j = i; j > 0 && labelTexts[j - 1].compareTo(labelTexts[j]) > 0; --j) {
                // XOR swap of two indices. It works because j and j - 1 always differ. Example:
                // names b, c, a end as a, b, c with sortOrder 2, 0, 1.
                cheatTable[j] ^= cheatTable[j - 1];
                cheatTable[j - 1] ^= cheatTable[j];
                cheatTable[j] ^= cheatTable[j - 1];
                String name = labelTexts[j];
                labelTexts[j] = labelTexts[j - 1];
                labelTexts[j - 1] = name;
            }
        }

        // The names are read again in stored order, so sortOrder[k] is the stored index of the
        // k-th name in alphabetical order.
        labelTexts = getStringRange(1, 42, 51);
    }

    /**
     * Stops the current sound and rewinds the loader to step 0. For a non-negative stage it also
     * replaces the stack with state 11 and stores the stage in nextStage. A negative stage reruns
     * loading for the stage already in nextStage and leaves the stack as it is. Stages 23, 20, 40
     * and 6 first drop the heavy assets so the loading pass rebuilds them.
     */
    static void enterStage(int stage) {
        lastStage = -1;
        stopCurrentSound();
        commandStep = 0;
        if (stage >= 0) {
            screenId = stage;
            setState(11);
        }

        scrollBodyFont(2);
        collectGarbage();
        if (stage == 23 || stage == 20 || stage == 40) {
            releaseAssets();
            backBuffer = null;
        }

        if (stage == 6) {
            releaseAssets();
        }

        // Stage 40 needs a stage sprite. It reuses the cursor sprite when one is loaded, since
        // both come from entry 1 of /s9, and otherwise loads that entry now.
        if (screenId == 40) {
            if (arrowSprites == null) {
                if (footerImage != null) {
                    arrowSprites = footerImage;
                } else {
                    arrowSprites = loadSpriteDefault("/s9", false, 1, true);
                }
            }

            // An existing animation is reset onto the sprite instead of being allocated again.
            if (activeMenuA == null) {
                activeMenuA = new Animation(arrowSprites, 1, 0);
            } else {
                activeMenuA.setFrame(arrowSprites, 1, 0);
            }
        }

    }

    /**
     * Reads one pack entry and decodes it into a SpriteSheet. With a null path the caller must
     * already have opened the pack, as the loading steps do. If the pack stays open, the entry's
     * slot in packEntries is cleared, except for the last entry or a negative index.
     */
    static SpriteSheet loadSprite(String path, boolean packFlag, int index, boolean closePack, int palette) {
        if (path != null) {
            loadPackFile(path, packFlag);
        }

        byte[] data = readPackEntry(index, false, null);
        if (closePack) {
            closePackFile();
        } else {
            int entry = index;
            if (index >= 0 && entry < entryCount - 1 && cacheBytes != null) {
                cacheBytes[entry] = null;
            }
        }

        SpriteSheet sprite;
        (sprite = new SpriteSheet()).load(data, 0);
        return sprite;
    }

    /**
     * Shorthand used by most loading steps: default palette -1 and no image cache.
     */
    static SpriteSheet loadSpriteDefault(String path, boolean packFlag, int index, boolean closePack) {
        return loadSprite(path, false, index, closePack, -1);
    }

    /**
     * Same as loadSpriteDefault, except that cacheImages decides whether frame images are built
     * and the raw data is freed.
     */
    static SpriteSheet loadSpriteFlagged(String path, boolean packFlag, int index, boolean closePack, boolean cacheImages) {
        return loadSpriteFull(path, false, index, closePack, -1, cacheImages);
    }

    /**
     * The raw data is released only after the image cache has been built.
     */
    static SpriteSheet loadSpriteFull(String path, boolean packFlag, int index, boolean closePack, int palette, boolean cacheImages) {
        SpriteSheet sprite = loadSprite(path, packFlag, index, closePack, palette);
        if (cacheImages) {
            sprite.buildFrameImages(0, 0, -1, -1);
            sprite.release();
        }

        return sprite;
    }

    // Performs one step of resource loading; returns the progress in percent, or -1 when done.
    private static int runLoadStep() {
        // Steps run strictly in order, one per call. Steps 3 to 4 share /st, 7 to 8 share /it, and
        // 14 to 16 share /ft, so their order must not change.
        switch (commandStep) {
            // Rebuilds the shared font buffers and draws the intro picture into a 240 by 320
            // offscreen image that is kept across passes.
            case 1:
                SpriteSheet.freeSharedBuffers();
                SpriteSheet.allocSharedBuffers();
                if (!chargingFlag && !chargingFlag) {
                    if (backBuffer == null) {
                        backBuffer = Image.createImage(240, 320);
                    }

                    overlay = loadSpriteDefault("/it", false, 0, true);
                    // Screens 62 and 101 keep the sprite's default palette; every other screen
                    // draws it with palette 1.
                    if (commandCodes[stateIndex] != 62 && commandCodes[stateIndex] != 101) {
                        overlay.setFrame(1);
                    }

                    overlay.drawFrameDefault(backBuffer.getGraphics(), 0, 0, 0, 0);
                    if (exitFlag) {
                        overlay = null;
                    }
                }

                // For screens 62 and 101, a second intro frame from entry 1 is painted over the
                // background.
                if (commandCodes[stateIndex] == 62 || commandCodes[stateIndex] == 101) {
                    SpriteSheet sprite = loadSpriteDefault("/it", false, 1, true);
                    sprite.drawFrameDefault(backBuffer.getGraphics(), 0, 0, 0, 0);
                }
                break;
            // The dialog sprite comes from entry 3 of /d1 without an image cache. Step 13 builds
            // its animation.
            case 2:
                arrowImage2 = loadSpriteFlagged("/d1", false, 3, false, false);
                closePackFile();
                break;
            // Opens the string pack and reads bank 0 from entries 0 and 1 only if it is not loaded
            // yet. The pack stays open for step 4.
            case 3:
                loadPackFile("/st", false);
                if (loadedFlags[0] == null) {
                    loadStrings(0, readPackEntry(0, false, null), readPackEntry(1, false, null));
                    helpLines = getStringRange(0, 48, 62);
                    aboutLines = getStringRange(0, 63, 77);
                }
                break;
            // Bank 1 comes from entries 2 and 3 of the pack opened in step 3, and the menu tables
            // are built from it at once. The pack is closed whether or not the bank was loaded.
            case 4:
                if (loadedFlags[1] == null) {
                    loadStrings(1, readPackEntry(2, false, null), readPackEntry(3, false, null));
                    loadMenuTables();
                }

                closePackFile();
                break;
            // The main font takes its glyphs from entry 3 and its character data from entry 1.
            // Later fonts share this charMap, so this step must run before step 14.
            case 5:
                loadPackFile("/ft", true);
                if (smallFont == null) {
                    smallFont = loadSprite(null, false, 3, false, 3);
                    smallFont.charMap = readPackEntry(1, false, null);
                    smallFont.computeLetterSpacing();
                }

                closePackFile();
                break;
            // Skipped when both icon tables exist; resetSprites clears them to force a reload.
            // Entries 0 to 6 of /s1 become the seven icon sprites, and entry 7 becomes the sheet.
            case 6:
                if (paletteSets != null && nextPanel != null) {
                    break;
                }
                paletteSets = new SpriteSheet[7];
                loadPackFile("/s1", false);
                for (int i = 0; i < 7; ++i) {
                    paletteSets[i] = new SpriteSheet();
                    paletteSets[i].load(readPackEntry(i + 0, false, null), 0);
                }

                (nextPanel = new SpriteSheet()).load(readPackEntry(7, false, null), 0);
                closePackFile();
                break;
            // Reads the game tables from entries 2 and 3 of /it. The casts show what the arguments
            // mean: the first gives the number of dimensions, and the fourth gives the element
            // type, 0 for byte, 1 for short, 2 for int. The pack stays open for step 8.
            case 7: {
                loadPackFile("/it", false);
                byte[] data = readPackEntry(2, false, null);
                byte[] layout = readPackEntry(3, false, null);
                int[][] indexTable = (int[][]) readArray(2, 190, 187, 2, layout, data);
                // The two-dimensional int index table is flattened and converted to a byte array.
                menuBytes = (byte[]) convertArray(flattenArray(indexTable), 0);
                flagShorts = (short[]) readArray(1, 377, 374, 1, layout, data);
                byteTableC = (byte[]) readArray(1, 388, 385, 0, layout, data);
                byteTableB = (byte[]) readArray(1, 399, 396, 0, layout, data);
                byteTableA = (byte[]) readArray(1, 410, 407, 0, layout, data);
                readArray(1, 421, 418, 0, layout, data);
                byteTableD = (byte[]) readArray(1, 432, 429, 0, layout, data);
                byteTable2DA = (byte[][]) readArray(2, 443, 440, 0, layout, data);
                byteTable2DB = (byte[][]) readArray(2, 622, 619, 0, layout, data);
                byteTable2DC = (byte[][]) readArray(2, 801, 798, 0, layout, data);
                byteTable2DD = (byte[][]) readArray(2, 828, 825, 0, layout, data);
                byteTableE = (byte[]) readArray(1, 855, 852, 0, layout, data);
                byteTable2DE = (byte[][]) readArray(2, 866, 863, 0, layout, data);
                colorTable = (int[][]) readArray(2, 893, 890, 2, layout, data);
                itemCosts = (short[]) readArray(1, 979, 976, 1, layout, data);
                itemBonuses = (short[]) readArray(1, 990, 987, 1, layout, data);
                RaceRider.rankBytes = (byte[]) readArray(1, 1001, 998, 0, layout, data);
                RaceRider.upperBounds = (int[]) readArray(1, 1012, 1009, 2, layout, data);
                RaceRider.lowerBounds = (short[]) readArray(1, 1023, 1020, 1, layout, data);
                RaceRider.scaleTable = (short[]) readArray(1, 1034, 1031, 1, layout, data);
                RaceRider.scaleC = (byte[]) readArray(1, 1045, 1042, 0, layout, data);
                RaceRider.maxOdds = (int[]) readArray(1, 1056, 1053, 2, layout, data);
                RaceRider.maxSpeed = (short[]) readArray(1, 1067, 1064, 1, layout, data);
                RaceRider.maxSpeed4 = (short[]) readArray(1, 1078, 1075, 1, layout, data);
                RaceRider.minSpeed = (int[]) readArray(1, 1089, 1086, 2, layout, data);
                RaceRider.weights = (short[]) readArray(1, 1100, 1097, 1, layout, data);
                RaceRider.weights4 = (short[]) readArray(1, 1111, 1108, 1, layout, data);
                RaceRider.dataD = (byte[]) readArray(1, 1122, 1119, 0, layout, data);
                RaceRider.dataE = (byte[]) readArray(1, 1133, 1130, 0, layout, data);
                RaceRider.dataF = (byte[]) readArray(1, 1144, 1141, 0, layout, data);
                RaceRider.dataG = (byte[]) readArray(1, 1155, 1152, 0, layout, data);
                RaceRider.dataH = (byte[]) readArray(1, 1166, 1163, 0, layout, data);
                RaceRider.dataI = (byte[]) readArray(1, 1177, 1174, 0, layout, data);
                RaceRider.dataA = (byte[]) readArray(1, 1188, 1185, 0, layout, data);
                RaceRider.lowsA = (short[]) readArray(1, 1199, 1196, 1, layout, data);
                RaceRider.heightsA = (short[]) readArray(1, 1210, 1207, 1, layout, data);
                RaceRider.stepsA = (short[]) readArray(1, 1221, 1218, 1, layout, data);
                RaceRider.levelTable = (byte[][]) readArray(2, 1232, 1229, 0, layout, data);
                RaceRider.aimX = (short[]) readArray(1, 1275, 1272, 1, layout, data);
                RaceRider.aimY = (short[]) readArray(1, 1286, 1283, 1, layout, data);
                RaceRider.aimZ = (short[]) readArray(1, 1297, 1294, 1, layout, data);
                RaceRider.rangeA = (short[]) readArray(1, 1308, 1305, 1, layout, data);
                RaceRider.rangeB = (short[]) readArray(1, 1319, 1316, 1, layout, data);
                RaceRider.trackA = (byte[][]) readArray(2, 1330, 1327, 0, layout, data);
                RaceRider.trackB = (byte[][]) readArray(2, 1413, 1410, 0, layout, data);
                RaceRider.trackC = (byte[][]) readArray(2, 1496, 1493, 0, layout, data);
                RaceRider.zoneCodes = (byte[]) readArray(1, 1531, 1528, 0, layout, data);
                RaceRider.payouts = (byte[][][][]) readArray(4, 1542, 1539, 0, layout, data);
                RaceRider.chart = (short[][]) readArray(2, 2185, 2182, 1, layout, data);
                RaceRider.oddsA = (byte[][]) readArray(2, 2220, 2217, 0, layout, data);
                RaceRider.oddsB = (byte[][]) readArray(2, 2255, 2252, 0, layout, data);
                RaceRider.playbackData = (byte[][][]) readArray(3, 2334, 2331, 0, layout, data);
                BattleScreen.zoneTable = (byte[][]) readArray(2, 2465, 2462, 0, layout, data);
                BattleScreen.surfaceParams = (byte[]) readArray(1, 2508, 2505, 0, layout, data);
                break;
            }
            // Reads the intro data from entry 4 of the pack step 7 left open, then closes it.
            case 8:
                Effects.load(readPackEntry(4, false, null));
                closePackFile();
                break;
            case 9:
                drawSplash();
                break;
            // Header and choice lists are built once and kept across passes. Choices 2 and 3 hold
            // fixed digit labels.
            case 10:
                if (menuTableE == null) {
                    menuTableE = new String[2][];
                    menuTableE[0] = getStringRange(0, 27, 28);
                    menuTableE[1] = getStringRange(1, 168, 169);
                }

                collectGarbage();
                if (itemHints == null) {
                    itemHints = new String[5][];
                    itemHints[0] = getStringRange(1, 147, 148);
                    itemHints[1] = getStringRange(1, 157, 159);
                    itemHints[2] = new String[5];
                    itemHints[2][0] = "2";
                    itemHints[2][1] = "3";
                    itemHints[2][2] = "4";
                    itemHints[2][3] = "5";
                    itemHints[2][4] = "6";
                    itemHints[3] = new String[2];
                    itemHints[3][0] = "1";
                    itemHints[3][1] = "3";
                    itemHints[4] = getStringRange(1, 161, 163);
                }
                break;
            // Loads buttons, panels, frames and arrows from entries 0, 1, 2 and 4 of /d1. Panels
            // and frames get image caches, and the pack closes at the end.
            case 11:
                loadPackFile("/d1", false);
                if (labelFont == null) {
                    labelFont = loadSprite(null, false, 0, false, 2);
                }

                iconSheet = loadSpriteFlagged(null, false, 1, false, true);
                arrowImage = loadSpriteFlagged(null, false, 2, false, true);
                titleFont = loadSpriteDefault(null, false, 4, false);
                closePackFile();
                break;
            // The overlay sprite, with an image cache, is loaded only in compact mode.
            case 12:
                if (chargingFlag) {
                    mapView = loadSpriteFlagged("/d2", false, 0, true, true);
                    closePackFile();
                }
                break;
            // Builds animations from sprites loaded in steps 2 and 11, so it must follow them.
            // Both arrow animations start at frame 0.
            case 13:
                animatorD = new Animation(arrowImage2, 0, 0);
                titleSprite = new Animation(titleFont, 32, 0);
                panelSprite = new Animation(titleFont, 33, 0);
                titleSprite.rewind(0, false);
                panelSprite.rewind(0, false);
                iconSprite = new Animation(labelFont, 0, 0);
                arrowSprite = new Animation(labelFont, 1, 0);
                effectSprite = new Animation(iconSheet, 0, 0);
                cursorSprite = new Animation(iconSheet, 1, 0);
                if (statusFont == null) {
                    statusFont = loadSpriteFlagged("/s8", false, 4, true, false);
                    markerSprite = new Animation(statusFont, 3, 0);
                    closePackFile();
                }
                break;
            // Reopens /ft, which stays open through step 16. The small and label fonts share the
            // main font's charMap, so step 5 must have run. menuFont and titleFont point to fonts
            // that are already loaded.
            case 14:
                loadPackFile("/ft", true);
                if (bodyFont == null) {
                    bodyFont = loadSprite(null, false, 4, false, 2);
                    bodyFont.charMap = smallFont.charMap;
                    bodyFont.computeLetterSpacing();
                }

                bottomPainter = smallFont;
                buttonImage = bodyFont;
                if (bodyFont2 == null) {
                    bodyFont2 = loadSpriteDefault(null, false, 5, false);
                    bodyFont2.charMap = smallFont.charMap;
                    scrollBodyFont(3);
                }

                dimPainter = bodyFont2;
                break;
            // The big font gets its own character data from entry 2. The score and HUD fonts in
            // step 16 share it.
            case 15:
                if (buttonFont == null) {
                    buttonFont = loadSpriteDefault(null, false, 6, false);
                    buttonFont.charMap = readPackEntry(2, false, null);
                }
                break;
            case 16:
                if (headerPainter == null) {
                    headerPainter = loadSpriteDefault(null, false, 7, false);
                    headerPainter.charMap = buttonFont.charMap;
                }

                if (font == null) {
                    font = loadSpriteDefault(null, false, 8, false);
                    font.charMap = buttonFont.charMap;
                }

                // textFont was set in step 14. The font pack closes here.
                buttonImage.setFrame(0);
                closePackFile();
                break;
            // These steps do nothing but still count toward progress.
            case 17:
            case 23:
                break;
            // Rebuilt on every pass, since releaseAssets clears settingChoices.
            case 18:
                menuLabelsG = new String[5][];
                menuLabelsG[0] = getStringRange(1, 147, 148);
                menuLabelsG[1] = getStringRange(1, 157, 159);
                menuLabelsG[2] = new String[5];

                // Values 2 to 6 become the five labels "2" to "6".
                for (int value = 2; value <= 6; ++value) {
                    menuLabelsG[2][value - 2] = String.valueOf(value);
                }

                menuLabelsG[3] = new String[2];

                // Runs for 1 and 3 only; value / 2 puts them in slots 0 and 1.
                for (int value = 1; value <= 3; value += 2) {
                    menuLabelsG[3][value / 2] = String.valueOf(value);
                }

                menuLabelsG[4] = getStringRange(1, 161, 163);
                // Rows hold references to the choice arrays, so a change to a choice label shows
                // in the matching row too.
                labelText = new String[5][];
                labelText[0] = getStringRange(0, 27, 28);
                labelText[1] = menuLabelsG[2];
                labelText[2] = menuLabelsG[3];
                labelText[3] = menuLabelsG[1];
                labelText[4] = getStringRange(1, 168, 169);
                break;
            // Entries 1 to 6 of /d2 become the six dialog sprites. Entry 0 is the overlay loaded
            // in step 12.
            case 19:
                loadPackFile("/d2", false);
                spriteArrayC = new SpriteSheet[6];

                for (int i = 0; i < 6; ++i) {
                    spriteArrayC[i] = loadSpriteDefault(null, false, i + 1, false);
                }

                closePackFile();
                break;
            // Arrays are created only until a full load succeeds, so sound data already read
            // survives later passes and only empty slots are read.
            case 20: {
                if (!soundBusy) {
                    players = new Player[5];
                    soundData = new byte[5][];
                }

                loadPackFile("/m0", true);
                int index = 0;

                // Any exception leaves soundsLoaded false, so the next pass tries the empty slots
                // again. The finally block closes the pack in both cases.
                try {
                    while (true) {
                        if (index >= 5) {
                            soundBusy = true;
                            break;
                        }

                        if (soundData[index] == null && index >= 0) {
                            byte[] entry = readPackEntry(index, false, null);
                            soundData[index] = entry;
                        }

                        ++index;
                    }
                } catch (Exception e) {
                    soundBusy = false;
                } finally {
                    closePackFile();
                }

                // Flags and priorities are rebuilt on every pass. Every flag is 1, and after the
                // assignments below every priority ends as 1.
                soundFlags = new int[5];
                soundPriorities = new int[5];

                for (int i = 0; i < 5; ++i) {
                    soundFlags[i] = 1;
                    soundPriorities[i] = 2;
                }

                soundPriorities[0] = 1;
                soundPriorities[3] = 1;
                soundPriorities[4] = 1;
                soundPriorities[3] = 1;
                soundPriorities[3] = 1;
                soundPriorities[1] = 1;
                soundPriorities[2] = 1;
                break;
            }
            // The stage map is skipped in compact mode.
            case 21:
                if (!chargingFlag) {
                    helpPanel = loadSprite("/s8", false, 3, true, 0);
                }
                break;
            // enterStage reuses the cursor sprite loaded here for stage 40.
            case 22:
                initCursorSprite();
                break;
            case 24:
                SpriteSheet.prepareSharedBuffers();
                break;
            // Step 0 and any step without a case only run garbage collection.
            default:
                collectGarbage();
                break;
        }

        // Progress is computed after the increment. After step 11, loadStep is 12 and the result
        // is 12 * 100 / 24 = 50. After step 24 the value 25 returns -1.
        ++commandStep;
        if (commandStep >= 25) {
            return -1;
        } else {
            return commandStep * 100 / 24;
        }
    }

    /**
     * Makes loading step 6 read the icon tables again.
     */
    static void resetSprites() {
        paletteSets = null;
        nextPanel = null;
    }

    /**
     * Drops the heavy assets so the next loading pass reloads them. Fonts other than menuFont, the
     * icon tables and string bank 0 are kept. Loading steps rebuild what is null here; for
     * example, step 4 reloads bank 1 and step 22 the cursor.
     */
    private static void releaseAssets() {
        SpriteSheet.freeSharedBuffers();
        backBuffer = null;
        helpPanel = null;
        menuLabelsG = null;
        clearStrings(1);
        footerImage = null;

        for (int i = 0; i < soundIndexes.length; ++i) {
            releaseSound(soundIndexes[i]);
        }

        spriteArrayC = null;
        activeMenuA = null;
        activeMenuB = null;
        activeMenuC = null;
        mapView = null;
        iconSheet = null;
        bottomPainter = null;
        animatorD = null;
        effectSprite = null;
        cursorSprite = null;
        collectGarbage();
    }

    /**
     * Loads the cursor sprite once and recolours it with colour mode 4 and colour table 0. Later
     * calls keep the existing sprite.
     */
    private static void initCursorSprite() {
        if (footerImage == null) {
            footerImage = loadSpriteDefault("/s9", false, 1, true);
            footerImage.setPaletteCount(4);
            footerImage.setPalette(buildColorTable(0), 0, null);
        }

    }

    /**
     * Every release sets releasedMask, but keysReleased only gets the bit if the press was
     * recorded since the last clear. keysHeld is left set here.
     */
    protected final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        if ((keysHeld & mask) != 0) {
            keysReleased |= mask;
        }

        releasedMask |= mask;
    }

    /**
     * A press counts only if its bit is not in keysHeld, so repeated press events for a held key
     * are ignored. Unknown keys map to 0 and change nothing.
     */
    protected final void keyPressed(int keyCode) {
        int mask = keyToMask(keyCode);
        if ((keysHeld & mask) == 0) {
            keysPressed |= mask;
            keysHeld |= mask;
        }

    }

    static void clearKeyState() {
        keysPressed = 0;
        keysHeld = 0;
        releasedMask = 0;
        keysReleased = 0;
    }

    // Maps a device key code to its bit in the key masks.
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case -7:
                return 131072;
            case -6:
                return 262144;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 2048;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * The clip spans the 240 pixel screen width from (x, y) for height rows. Calling clipRect with
     * the same rectangle leaves it unchanged.
     */
    static void setClipArea(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, 240, height);
        graphics.clipRect(x, y, 240, height);
    }

    /**
     * Does nothing for zero width or height, and restores the previous colour so callers keep
     * their current colour.
     */
    private static void drawFilledBox(Graphics graphics, int color, int x, int y, int width, int height) {
        if (width != 0 && height != 0) {
            int previousColor = graphics.getColor();
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(previousColor);
        }
    }

    /**
     * Lets other classes use drawFilledBox.
     */
    static void fillRect(Graphics graphics, int color, int x, int y, int width, int height) {
        drawFilledBox(graphics, color, x, y, width, height);
    }

    /**
     * Returns a new mutable 196 by 73 image.
     */
    static Image createBlankImage(int width, int height) {
        return Image.createImage(196, 73);
    }

    // ---- from GameCanvas.6.java ----
    /*
     * A full-screen canvas whose static helpers draw framed boxes, banded rows and headers, load and
     * look up string tables, and format numbers. They also animate a rolling speed readout, show a
     * score strip, float short-lived text popups, switch control modes and build colour palettes. All
     * helpers share static state and take their timing from BattleScreen.animFrame. screenGraphics and the fonts
     * must be assigned before any drawing helper runs. loadStrings must fill a key before getStringAt
     * can return its strings. startSpeedReadout sets up the readout that updateSpeedReadout then advances once per
     * tick.
     */
  
  private static void drawFrame(int x, int y, int width, int height, int lineWeight)
  {
    // Corner measurements
    int leftCornerW = headerPainter.getMaxX(49);
    // Both left corners are measured from frame 49 and both right corners from frame 54. The
    // right-hand corners are placed using those same widths.
    int leftCornerH = headerPainter.getMaxY(49);
    int rightCornerW = headerPainter.getMaxX(54);
    int rightCornerH = headerPainter.getMaxY(54);

    headerPainter.getMaxY(52);
    headerPainter.getMaxX(53);
    
    // Base tile for borders
    int baseX = 47;

    // Draw corners
    headerPainter.drawFrameDefault(screenGraphics, 49, baseX, y, 0);                       // Top-left
    // The frame is always drawn between x 47 and 192, whatever x and width are passed.
    headerPainter.drawFrameDefault(screenGraphics, 50, 192 - leftCornerW, y, 0);                // Top-right
    headerPainter.drawFrameDefault(screenGraphics, 54, baseX, y + height - rightCornerH, 0);                 // Bottom-left
    headerPainter.drawFrameDefault(screenGraphics, 55, 192 - rightCornerW, y + height - rightCornerH, 0);          // Bottom-right

    // Tile top border
    int topTilesWidth = 145 - leftCornerW * 2;
    int topTileW = headerPainter.getMaxX(51);
    int offsetX = baseX + leftCornerW;

    // Tiles are laid from the left. Once the remaining width is no more than one tile, a last tile
    // is drawn flush against the right corner, so it may overlap its neighbour instead of running
    // past the corner. For example, with a corner width of 8 and a tile width of 10, 129 pixels
    // remain. After twelve tiles 9 remain, and the last tile goes at 192-10-8 = 174.
    while (topTilesWidth > 0)
    {
      headerPainter.drawFrameDefault(screenGraphics, 51, offsetX, y, 0);
      topTilesWidth -= topTileW;
      if (topTilesWidth <= topTileW)
      {
        int lastX = 192 - topTileW - leftCornerW;
        headerPainter.drawFrameDefault(screenGraphics, 51, lastX, y, 0);
        break;
      }
      offsetX += topTileW;
    }

    // Tile left/right borders
    int sideBorderH = height - leftCornerH - rightCornerH;
    int verticalTileH = headerPainter.getMaxY(52);
    int offsetY = y + leftCornerH;

    // Same tiling rule vertically, drawn at both x 47 and x 191. The last tile is pinned just
    // above the bottom corners.
    while (sideBorderH > 0)
    {
      headerPainter.drawFrameDefault(screenGraphics, 52, baseX, offsetY, 0);
      headerPainter.drawFrameDefault(screenGraphics, 52, 191, offsetY, 0);
      sideBorderH -= verticalTileH;

      if (sideBorderH <= verticalTileH)
      {
        int finalY = y + height - verticalTileH - rightCornerH;
        headerPainter.drawFrameDefault(screenGraphics, 52, baseX, finalY, 0);
        headerPainter.drawFrameDefault(screenGraphics, 52, 191, finalY, 0);
        break;
      }
      offsetY += verticalTileH;
    }

    // Tile bottom border
    int bottomTilesWidth = 145 - rightCornerW * 2;
    int bottomTileW = headerPainter.getMaxX(53);
    int bottomOffsetX = baseX + rightCornerW;

    while (bottomTilesWidth > 0)
    {
      // The bottom edge sits on the box's last row, y+height-1.
      headerPainter.drawFrameDefault(screenGraphics, 53, bottomOffsetX, y + height - 1, 0);
      bottomTilesWidth -= bottomTileW;
      if (bottomTilesWidth <= bottomTileW)
      {
        int lastBottomX = 192 - bottomTileW - rightCornerW;
        headerPainter.drawFrameDefault(screenGraphics, 53, lastBottomX, y + height - 1, 0);
        return;
      }
      bottomOffsetX += bottomTileW;
    }
  }

  private static void drawRepeatedRows(int startX, int startY, int width, int rowHeight, int backgroundColor, int yourNumber, int color)
  {
    // Only the row count and colour are used. Rows are 10 pixels tall on an 11-pixel pitch, so a
    // 1-pixel gap shows between bands spanning x 49 to 190.
    for (int i = 0; i < yourNumber; i++)
    {
      int y = startY + i * 11;
      fillRect(screenGraphics, color, 49, y, 141, 10);
    }
  }
  
  private static void drawHeader(String label, int y, int x, int width, int height)
  {
    SpriteSheet font = smallFont;
    int padding = 10;

    // Wrap the text to the box width
    font.wrapText(label, 230);
    // lineCount is read right after wrapText, so the two calls must stay in this order. For
    // example, two lines of height 12 with gap 2 give 20+28 = 48 pixels, and a y of -1 then
    // centres the box at (320-48)>>1 = 136.
    int totalHeight = padding * 2 + SpriteSheet.lineCount * (font.getLineHeight() + font.getLetterSpacing());

    // Center the text block if y is -1
    int startY = (y == -1) ? ((320 - totalHeight) >> 1) : y;
  
    // Fill the background
    fillRect(screenGraphics, 0x215814, 0, startY, 240, totalHeight);

    font.drawTextWithAlign(screenGraphics, label, 240 >> 1, startY + (totalHeight >> 1), 3, 240);
  }
  
  static void loadStrings(int key, byte[] data, byte[] headers )
  {
    // The raw bytes are parked in loadedFlags because readString reads from there. They and the
    // offsets are dropped at the end, so only decodedStrings survives.
    loadedFlags[key] = data;                      // This is raw data

    int numWords, iter;
    String[] strings_t;
    
    if (headers != null)
    {
      // With headers, the count is a little-endian 16-bit value followed by that many
      // little-endian 16-bit end offsets. Those offsets must follow the same one-past-terminator
      // rule as the scan below, because readString subtracts one.
      numWords = headers[0] & 0xFF | (headers[1] & 0xFF) << 8;
      cardTable[key] = new short[numWords];
      
      int pos = 2;
      for (int i = 0; i < numWords; i++)
      {
        cardTable[key][i] = (short) ((headers[pos++] & 0xFF) + ((headers[pos++] & 0xFF ) << 8));  
      }
    }
    else
    {
      numWords = 0;
      for (int i = 0; i < loadedFlags[key].length; i++)      // count zero terminators
      {
        if (loadedFlags[key][i] == 0) numWords++;
      }
      // Without headers the count is the number of zero bytes. For example, the data A,B,0,C,0
      // yields offsets 3 and 5.
      cardTable[key] = new short[numWords];              // end offset of each string
      int ss = 0;
      for (int i = 0; i < loadedFlags[key].length; i++)
      {
        if (loadedFlags[key][i] == 0) cardTable[key][ss++] = (short) (i+1);
      } 
    }

    decodedStrings[key] = new String[numWords];
    for (int i = 0; i < numWords; i++)
    {
      strings_t = decodedStrings[key];
      String src = readString(key, i);
      
      String token = "\"";
      String marker = "#$";
      
      String result = src;
      // Every "#$" pair is replaced by a double-quote character; text without the marker is kept
      // as is before upper-casing.
      if ((iter = src.indexOf(marker)) >= 0)
      {
        int cursor = 0;
        StringBuffer buffer = new StringBuffer();
        
        while (iter >= 0) 
        {
          buffer.append(src.substring(cursor, iter));
          buffer.append(token);
          cursor = iter + marker.length();
          iter = src.indexOf(marker, cursor); 
        }
        
        buffer.append(src.substring(cursor));
        result = buffer.toString();
      }
    
      strings_t[i] = result.toUpperCase();
    }
    loadedFlags[key] = null;
    cardTable[key] = null;
  } // loadStrings
  
  static void clearStrings(int key)
  {
    cardTable[key] = null;
    loadedFlags[key] = null;
    decodedStrings[key] = null;
  }
  
  private static String readString(int langIndex, int codeIndex)
  {
    // An index outside the offset table gives "" rather than failing. It needs cardTable for the
    // key, so it only works during loadStrings.
    if (codeIndex < 0 || codeIndex >= cardTable[langIndex].length) return "";
      
    // The start is the previous string's end offset. The length excludes the terminator. For
    // offsets 3 and 5, string 1 starts at 3 with length 5-3-1 = 1, and a bare terminator gives an
    // empty length and "".
    int t = codeIndex == 0 ? 0 : cardTable[langIndex][codeIndex-1] & 0xFFFF; 
    int end;
    if ((end = (cardTable[langIndex][codeIndex] & 0xFFFF)-t-1) == 0) return "";
    try
    {
      return new String(loadedFlags[langIndex], t, end, "UTF-8");
    }
    catch (Exception e)
    {
      // If the UTF-8 conversion throws, the same bytes are decoded with the platform's default
      // charset.
      return new String(loadedFlags[langIndex], t, end);
    }
  }
  
  static void clearStringRange(int langIndex, int from, int to)
  {
    // The range is inclusive; a to of -1 clears only the entry at from.
    for (int i = from, limit = (to == -1 ? from : to); i <= limit; i++)
      decodedStrings[langIndex][i] = null;
  }
  
  static String getStringAt(int langIndex, int codeIndex)
  {
    // Gives null when no tables or no table for this key are loaded. The index itself is not
    // range-checked here.
    return decodedStrings != null ? (decodedStrings[langIndex] != null ? decodedStrings[langIndex][codeIndex] : null) : null;
  }
  
  private static String[] getStringRange(int langIndex, int from, int to)
  {
    // Both ends are inclusive, so from 3 to 5 returns three strings.
    String[] res = new String[to-from+1];
    for (int i = 0; i < res.length; i++) res[i] = getStringAt(langIndex, i+from);
    return res;
  }
  
  public static String padNumber(int number, int fixedWidth)
  {
    String junk = Integer.toString(number);
    int needZero = fixedWidth - junk.length();
    // Adds leading zeros until the width is reached; a longer number is never cut. For example, 7
    // with width 3 gives "007".
    for (int i = 0; i < needZero; i++) junk = new StringBuffer().append("0").append(junk).toString();

    return junk;
  }
  
  public static String formatThousands(int number)
  {
    int positiveNumber = (number < 0 ? -number : number);
    String cleanNumber = Integer.toString(positiveNumber);
    
    StringBuffer formattedNumber = new StringBuffer();
    
    if (number < 0) formattedNumber.append('-');

    int len = cleanNumber.length();
    int i = 0;
   
    while (i < len)
    {
      char c = cleanNumber.charAt(i);
      formattedNumber.append(c);
      
      // A space follows each digit that has a multiple of three digits after it. For example,
      // 1234567 has length 7, so spaces follow i = 0 and i = 3, giving "1 234 567".
      if ((len - i) % 3 == 1 && i != len - 1) formattedNumber.append(' ');
      
      i++;
    }
    
    return formattedNumber.toString();
  }
  
  static void startReadout(int mode, int code)
  {
    // Mode 0 starts the speed readout with code as its display time in ticks. Mode 1 starts the
    // score strip, which stays for code ticks before it retracts. Any other mode is ignored.
    switch (mode)
    {
      case 0:
      startSpeedReadout(code);
      return;
      
      case 1:
      scoreStripStartTick = BattleScreen.animFrame;
      scoreStripVisible = true;
      scoreStripFade = -1;
      scoreStripTicks = code;
      break;   
    } 
  }
  
  static void updateReadouts()
  {
    // The readout is not advanced while BattleScreen.state is 1, but the score strip still counts down.
    if (BattleScreen.state != 1) updateSpeedReadout();
    if (scoreStripVisible)
    {
      int end = scoreStripStartTick+scoreStripTicks; 
      if (BattleScreen.animFrame > end)
      {
        // After the hold ends, scoreStripFade drops 5 per tick from 100, so the strip ends 20 ticks later.
        // For example, a start at tick 50 with code 30 gives scoreStripFade 50 at tick 90, and the strip
        // is off at tick 100.
        scoreStripFade = 100-(BattleScreen.animFrame-end)*5;
        if (scoreStripFade <= 0) scoreStripVisible = false;
      }
    }
  }
  
  static void drawReadouts()
  {
    // The readout box moves to the left edge when the server is the human-controlled rider (mode
    // 0) and is on its leftStart side.
    if (speedVisible) drawSpeedReadout(BattleScreen.server.leftStart && BattleScreen.server.mode == 0);
    
    if (scoreStripVisible && BattleScreen.lesson == -1)
    {
      String roleLabel1, roleLabel2;
      if (BattleScreen.doubles)
      {
        String prefixArena = new StringBuffer().append(getStringAt(0, 23)).append(" ").toString();
        roleLabel1 = new StringBuffer().append(prefixArena).append(getStringAt(0, 21)).toString();
        roleLabel2 = new StringBuffer().append(prefixArena).append(getStringAt(0, 20)).toString();
      }
      else
      {
        roleLabel1 = BattleScreen.player.displayName();
        roleLabel2 = BattleScreen.opponent.displayName();
      }
      
      int[] vmin = new int[BattleScreen.bestOf];
      int[] vmax = new int[BattleScreen.bestOf];
      
      for (int i = 0; i < BattleScreen.bestOf; i++)
      {
        // Sets with both scores at zero keep the array's default zeros.
        if (BattleScreen.setGames[i][0] != 0 || BattleScreen.setGames[i][1] != 0)
        {
          vmin[i] = BattleScreen.setGames[i][0];
          vmax[i] = BattleScreen.setGames[i][1];
        }
      }
      
      // The point pair for the current row and column sits at (setIndex*2)*13 + gameIndex*2,
      // with the second side's value in the next byte.
      byte dayVal = BattleScreen.gameScores[((BattleScreen.setIndex << 1) * 13 + (BattleScreen.gameIndex << 1))];
      byte nightVal = BattleScreen.gameScores[((BattleScreen.setIndex << 1) * 13 + (BattleScreen.gameIndex << 1)+1)];
      
      String dialA_val0, dialB_val0;
      if (!BattleScreen.isTiebreak())
      {
        dialA_val0 = BattleScreen.timeLabels[3];
        dialB_val0 = BattleScreen.timeLabels[3];
        // Values under 4 map straight to timeLabels. Otherwise the larger side gets string 69 of
        // table 2 and the other gets timeLabels[3]. On a tie both keep timeLabels[3].
        if (dayVal < 4 && nightVal < 4)
        {
          dialA_val0 = BattleScreen.timeLabels[dayVal];
          dialB_val0 = BattleScreen.timeLabels[nightVal];
        }
        else
        {
          String counted = getStringAt(2, 69);
          if (dayVal > nightVal)
          {
            dialA_val0 = counted;
            dialB_val0 = BattleScreen.timeLabels[3];
          }
          else if (dayVal < nightVal)
          {
            dialA_val0 = BattleScreen.timeLabels[3];
            dialB_val0 = counted;
          }
        }
      }
      else
      {
        dialA_val0 = Integer.toString(dayVal);
        dialB_val0 = Integer.toString(nightVal);
      }

      drawAnswerRow(roleLabel1, vmin, dialA_val0, BattleScreen.server.homeSide, 2);
      drawAnswerRow(roleLabel2, vmax, dialB_val0, !BattleScreen.server.homeSide, 14);
    }

    if (BattleScreen.scoreDirty && (currentRecord == 2 || currentRecord == 4) && (selectionDone || menuDepth == 6) && BattleScreen.courtEnd == 2)
    {
      // Repeats the point labels onto the scoreboard image, clearing each 12x10 box with the
      // background colour so earlier text does not show through.
      Graphics graphics = BattleScreen.courtImage.getGraphics();
      
      byte valA = BattleScreen.gameScores[((BattleScreen.setIndex << 1) * 13 + (BattleScreen.gameIndex << 1))];
      byte valB = BattleScreen.gameScores[((BattleScreen.setIndex << 1) * 13 + (BattleScreen.gameIndex << 1)+1)];
      String valALabel;
      String valBLabel;
      if (!BattleScreen.isTiebreak())
      {
        valALabel = BattleScreen.timeLabels[3];
        valBLabel = BattleScreen.timeLabels[3];
        if (valA < 4 && valB < 4)
        {
          valALabel = BattleScreen.timeLabels[valA];
          valBLabel = BattleScreen.timeLabels[valB];
        }
        else
        {
          String label_uwh = getStringAt(2, 69);
          if (valA > valB)
          {
            valALabel = label_uwh;
            valBLabel = BattleScreen.timeLabels[3];
          }
          else if (valA < valB)
          {
            valALabel = BattleScreen.timeLabels[3];
            valBLabel = label_uwh;
          }
        }
      }
      else
      {
        valALabel = Integer.toString(valA);
        valBLabel = Integer.toString(valB);
      }
      
      graphics.setColor(0x313C39);                  // Fill the background first
      
      graphics.fillRect(35, 30, 12, 10);
      graphics.fillRect(81, 30, 12, 10);
      bodyFont2.setFrame(3);
      
      bodyFont2.drawTextAt(graphics, valALabel.toUpperCase(), 46, 33, 24);
      bodyFont2.drawTextAt(graphics, valBLabel.toUpperCase(), 92, 33, 24);
      bodyFont2.setFrame(0); // reset
    }
  }

  private static void drawAnswerRow(String label, int[] values, String result, boolean isActive, int y)
  {
    int color2 = 0xFFFFFF;
    bodyFont2.setFrame(0);
    
    fillRect(screenGraphics, 0, 2, y, 90, 11);
    
    if (isActive) BattleScreen.hudSprite.drawFrameWithFlags(61, 7, y+5, 0);
    
    String label_t = label != null ? label : "-";
    bodyFont2.drawTextAt(screenGraphics, label_t.toUpperCase(), 12, y+5, 6);
    
    // Set cells are 10 pixels wide with a 1-pixel gap, starting at x 93. With three sets the cells
    // start at 93, 104 and 115, and the white result cell starts at 126.
    int cellX = 92;
    
    for (int i = 0; i < values.length; i++)
    {
      cellX++;
      fillRect(screenGraphics, 0, cellX, y, 10, 11);
      bodyFont2.drawTextAt(screenGraphics, String.valueOf(values[i]), cellX+5, y+5, 3);
      cellX += 10;
    }
      
    cellX++;
    fillRect(screenGraphics, color2, cellX, y, 18, 11);
    bodyFont2.setFrame(1);
    bodyFont2.drawTextAt(screenGraphics, result, cellX+9, y+5, 3);
    bodyFont2.setFrame(0);
  }
  
  private static int digitAt(int place) 
  {
    // Place 1 gives the ones digit, 2 the tens and 3 the hundreds of measuredSpeed; place 0 gives 0.
    // For example, 147 gives 7, 4 and 1.
    int rest = measuredSpeed; 
    int lead = 0; 
    
    for (int i = 0; i < place; i++)
    {
      lead = rest % 10; 
      rest /= 10; 
    }
    
    return lead; 
  }
  
  static void updateSpeedReadout()
  {
    if (!speedVisible) return;
    
    if (speedRolling)
    {
      switch (rollStage)
      {
        case 1:
        {
          rollStage = 2;
          // rollTicksPerDigit is 1, so each reel moves on every tick that updateSpeedReadout runs.
          rollTicksPerDigit = 1;        
          speedDigits[2] = 0;
        }
        break;
        
        case 2:
        {
          rollTicks++;
          
          shownSpeed = 100*randomInRange(0, 9)+10*randomInRange(0, 9)+speedDigits[2];                   // random
          
          if (rollTicks == rollTicksPerDigit)
          {
            rollTicks = 0;
            
            // The ones reel climbs by 2 per step while the tens and hundreds show random digits.
            // Once it reaches or passes the target digit it snaps to it. For a target of 147 the
            // ones digit goes 0, 2, 4, 6, 8, then settles on 7.
            if (speedDigits[2] >= digitAt(1))
            {
              rollStage = 3;
              speedDigits[1] = 0;
              rollTicks = 0;
              speedDigits[2] = digitAt(1);
            }
            else
            { 
              speedDigits[2] += 2;
            }
          }  
          
        }
        break;

        case 3:
        {
          rollTicks++;
          shownSpeed = 100*randomInRange(0, 9)+10*speedDigits[1]+speedDigits[2];
          
          if (rollTicks == rollTicksPerDigit)
          {
            rollTicks = 0;
            if (speedDigits[1] >= digitAt(2))
            {
              rollStage = 4;
              speedDigits[0] = 0;
              rollTicks = 0;
              speedDigits[1] = digitAt(2);
            }
            else
            { 
              speedDigits[1] += 2;
            }
          }
        }
        break;

        case 4:
        {
          rollTicks++;
          // Once the tens digit is settled, the hundreds digit climbs the same way and the shown
          // value stops being random.
          shownSpeed = 100*speedDigits[0]+10*speedDigits[1]+speedDigits[2];
          if (rollTicks == rollTicksPerDigit)
          {
            rollTicks = 0;
            if (speedDigits[0] >= digitAt(3))
            {
              speedRolling = false;
              rollTicks = 0;
              speedDigits[0] = digitAt(3);
              shownSpeed = 100*speedDigits[0]+10*speedDigits[1]+speedDigits[2];
              
              // Final values are recorded and saved only for the player's own shots. Achievement 7
              // is tested below 120 and 6 otherwise, 5 every time, and stat 4 keeps the best.
              if (BattleScreen.server == BattleScreen.player)
              {
                if (shownSpeed < 120) Effects.findWhenValue(7, shownSpeed);
                else Effects.findWhenValue(6, shownSpeed);
                Effects.findWhenValue(5, shownSpeed);
                Effects.setLevelValue(4, shownSpeed);
                Effects.applyDirty();  
              }
            }
            else
            { 
              speedDigits[0] += 2;
            }
          }
        }
        break;
      }
    }
    // The readout fades once speedShowTicks ticks have passed since startSpeedReadout. speedFade drops
    // by 5 per tick from 100, and the readout is hidden after 20 more ticks.
    int fadeStart = speedStartTick+speedShowTicks;
    if (BattleScreen.animFrame > fadeStart) 
    {
      speedFade = 100-(BattleScreen.animFrame-fadeStart)*5;
      if (speedFade <= 0) speedVisible = false;
    }

  }
  
  static void drawSpeedReadout(boolean atLeft)
  {
    // shownSpeed is copied before the visibility test, so the drawn number is the value at call
    // time.
    int val = shownSpeed;  
    
    if (!speedVisible) return; 

    int pad = 10;
    SpriteSheet f = arrowImage; 
    int boxWid = f.getMaxX(2), boxHei = f.getMaxY(2);
    int headerHei = f.getMaxY(3); 
    // The box sits at the right edge, ending at x 230, with its bottom at y 305. The label is
    // centred in frame 2, and the value with its unit is centred under it in frame 3.
    int boxX = 230-boxWid;
    int boxY = 305-(boxHei+headerHei);
    
    if (atLeft) boxX = pad;
    
    f.drawFrameDefault(screenGraphics, 2, boxX, boxY, 0);
    f.drawFrameDefault(screenGraphics, 3, boxX, boxY+boxHei, 0);

    bodyFont2.setFrame(0);
    bodyFont2.drawTextAt(screenGraphics, getStringAt(0, 97).toUpperCase(), boxX+boxWid/2, boxY+boxHei/2, 3);
    
    bodyFont2.setFrame(1);
    String unit = labelText[4][flagsArr[4]];
    bodyFont2.drawTextAt(screenGraphics, val+" "+unit, boxX+boxWid/2, boxY+boxHei+headerHei/2-4, 3);
    bodyFont2.setFrame(0);
  }
  
  static void startSpeedReadout(int code)
  {
    speedStartTick = BattleScreen.animFrame;
    speedVisible = true;
    speedFade = -1;
    speedShowTicks = code;
    
    // The speed comes from the magnitude of the ball's three velocity components.
    int speed = Projectile.magnitude(BattleScreen.ball.velocityX, BattleScreen.ball.velocityY, BattleScreen.ball.velocityZ, 12);

    // Speeds up to 55555 are raised by half. For example, 50000 becomes 75000, and 75000*36/10000
    // = 270. When flagsArr[4] is 0 this becomes 270*1000/1609 = 167, which is then capped at 145.
    // Otherwise the value is capped at 234.
    if (speed <= 55555) speed = speed*3/2;
    // 1609: metres per mile
    int shown = flagsArr[4] == 0 ? speed*36/10000*1000/1609 : speed*36/10000; 
    
    int boostedHigh = flagsArr[4] == 0 ? 154 : 249;
    int boostedLow = flagsArr[4] == 0 ? 149 : 240;
    int cap = flagsArr[4] == 0 ? 145 : 234;
    
    // A boosted, perfectly timed player shot with hasExtraSlot set skips the cap. It shows boostedLow
    // plus randomInRange(0, boostedHigh-boostedLow) instead.
    if (BattleScreen.server == BattleScreen.player && sinReverse && BattleScreen.player.wildcard && BattleScreen.player.lastRow)
    {
      shown = boostedLow+randomInRange(0, boostedHigh-boostedLow);
    }
    else if (shown > cap) shown = cap;
    
    measuredSpeed = shown;
    shownSpeed = 0;
    speedRolling = true;
    rollStage = 1;
    
    // The reels restart from zero so every readout rolls up from 000.
    speedDigits[0] = 0;
    speedDigits[1] = 0;
    speedDigits[2] = 0;
  }

  /**
   * Draws the active popups and frees the expired ones.
   * Returns true when no popup is showing.
   */
  static boolean updatePopups()
  {   
    // A slot is drawn only while 0 <= tick - start < duration. Slots whose delay has not yet run
    // out are kept but neither drawn nor counted as showing.
    int val = BattleScreen.animFrame;
    boolean canExit = true;
    
    for (int i = 0; i < 8; i++)
    {
      int tip = popupPositions[i][3]; 
      int frame = popupPositions[i][2]; 
      int valA = popupPositions[i][0];
      int valB = popupPositions[i][1];
      
      if (popupTexts[i] != null)
      {
        if (val-tip < frame && val-tip >= 0)
        {
          int rule = valA-BattleScreen.cameraX;
          int rule3 = valB-BattleScreen.cameraY;
          formatBoxes[i].measureText(popupTexts[i]);
          // For the first two ticks the anchor is clamped so the measured text fits: horizontally
          // within 240, and vertically between its height and 320. The clamped value is written
          // back in world coordinates. measureText must run first because the clamp reads
          // SpriteSheet's measured size.
          if (val-tip <= 1)
          {
            rule = Math.min(Math.max(SpriteSheet.textWidth/2, rule), 240-SpriteSheet.textWidth/2); 
            popupPositions[i][0] = rule+BattleScreen.cameraX;
            rule3 = Math.min(Math.max(SpriteSheet.textHeight, rule3), 320);
            popupPositions[i][1] = rule3+BattleScreen.cameraY;
          }
          formatBoxes[i].setFrame(popupPositions[i][4]);
          formatBoxes[i].drawTextAt(screenGraphics, popupTexts[i], rule-SpriteSheet.textWidth/2, rule3-SpriteSheet.textHeight, 0);
          // The stored y drops by one each drawn tick, so the text drifts up a pixel per frame.
          popupPositions[i][1]--;
          canExit = false;
        }
        else if (val-tip >= 0)
        {
          popupTexts[i] = null;
          formatBoxes[i] = null; 
        }  
      }
    }
    return canExit;
  }
  
  static void addPopup(String text, SpriteSheet fontIn, int par, int par2, int par3, int par4, int par5)
  {
    int replace = -1;
    // The first slot that is empty, or whose duration has passed as measured against animTick, is
    // reused.
    for (int i = 0; i < 8; i++)
    {
      int t = popupPositions[i][3];
      int maxT = popupPositions[i][2];
      int task = tickCount;
      if (popupTexts[i] == null || task-t > maxT)
      {
        replace = i;
        break;
      }
    }
    
    popupTexts[replace] = text;
    formatBoxes[replace] = fontIn; 
    popupPositions[replace][0] = par2;    // x-position
    popupPositions[replace][1] = par3;    // y-position
    popupPositions[replace][2] = par4;    // duration
    popupPositions[replace][3] = BattleScreen.animFrame+par5;    // start tick
    popupPositions[replace][4] = par;
  }
  
  private static boolean isCommandAvailable()
  {
    // Command 40 is allowed only on screen 39 with menuState 0, in state 2 without an open dialog
    // or in state 5, and not with screen 17 pending. Command 44 is allowed only while
    // GameScreen.state is 0. Any other code is refused.
    if (commandCodes[stateIndex] == 40)
    {
      if (((BattleScreen.state == 2 && BattleScreen.dialogText == null) || BattleScreen.state == 5) && BattleScreen.rightSoftkey == 39 && menuState == 0 && BattleScreen.leftSoftkey != 17)
      {
        return true;
      }
      
      return false;
    }
    else if (commandCodes[stateIndex] == 44)
    {
      if (GameScreen.state == 0)
      {
        return true;
      }
      return false;
    }
    return false;
  }
  
  static void setControlMode(int mode)
  {
    // controlMode is stored even when mode 0 finds its command unavailable and does nothing else.
    controlMode = mode;
    switch (mode)
    {
      case 0:
      {
        if (isCommandAvailable()) 
        {
          saveQueuedSound();
          commandStep = 0;
          
          createSprites();
          
          // Command 44 pushes state 25. Otherwise state 28 or 20 is chosen by audioAvailable, and
          // the statistics are refreshed. Value 42 is pushed after the state in every branch.
          if (commandCodes[stateIndex] == 44)
          {
            pushState2(25);                
          }
          else if (selectionDone) 
          {
            pushState2(28);
            refreshStatistics();
          }
          else
          {
            pushState2(20);                
            refreshStatistics();
          }
          pushState(42);                    
          drawTick = 0; 
          return;
        }
      }
      break;
     
      case 1:
      fillRect(screenGraphics, 0, 0 , 0, 240, 320);
      createSprites();
      
      if (BattleScreen.player != null)
      {
        // The player's five attributes are narrowed to bytes, so values outside the byte range
        // will wrap.
        levelChoices[0] = (byte) BattleScreen.player.skillA;
        levelChoices[1] = (byte) BattleScreen.player.skillB;
        levelChoices[2] = (byte) BattleScreen.player.skillC;
        levelChoices[3] = (byte) BattleScreen.player.skillD;
        levelChoices[4] = (byte) BattleScreen.player.skillE;
      
        pushState2(100);
        pushState(42);
      }
      break;
    }
  }
  
  private static int[] buildPalette(int[] baseColors, byte[] levelIndices)
  {
    return buildPaletteWith(baseColors, levelIndices, defaultPalette);
  }
  
  private static int[] buildPaletteWith(int[] palIn, byte[] levelIndices, int[] overrideMask)
  {
    int[] mappedPal = palIn;
    int colorCapacity = 34;
    int targetSlotCount = 7;
    int magicFill = 0xff00ff;
    int solidBlack = 0xFF000000;
    int skyDarkMaybe = 0xFFCF7F38;
    int skyDefault = 0xFFAB5A12;

    // Arrays shorter than 34 are replaced by a grown copy, so callers must use the returned array.
    // A 34-entry array is filled in place.
    if (mappedPal == null || mappedPal.length < colorCapacity)
    {
      int[] resized = new int[colorCapacity];
      if (mappedPal != null) System.arraycopy(mappedPal, 0, resized, 0, mappedPal.length);
      mappedPal = resized;
    }
    
    mappedPal[0] = magicFill; 
    mappedPal[1] = solidBlack;
    mappedPal[32] = skyDarkMaybe; 
    mappedPal[33] = skyDefault; 

    SLOT_CONT:
    for (int target = 0; target < targetSlotCount; target++)
    {
      // Only slots that containsIndex accepts for overrideMask are overwritten. Each copies count
      // colours from the palette chosen by levelIndices[target] into the range starting at
      // firstIndex.
      if (!containsIndex(target, overrideMask)) continue SLOT_CONT;
      int firstIndex = paletteSlots[target][0];
      int count = paletteSlots[target][1];
      int[] source = paletteSets[target].getPalette(levelIndices[target]);
      System.arraycopy(source, 0, mappedPal, firstIndex, count);
    }
    
    return mappedPal;
  }
  
  static int[] buildColorTable(int paletteIndex)
  {
    int[] result = new int[34];
    boolean important = (selectionDone || menuDepth == 6);
    boolean isClear = currentRecord == 4 || currentRecord == 2;
    boolean maid = isClear && important;
    
    // result is already 34 long, so buildPalette fills it in place and its return value is not
    // needed. A palette from popupPanel must be no longer than 34 entries.
    if (paletteIndex == 11 && selectionDone) buildPalette(result, levelIndex);
    else
    {
      int[] source = nextPanel.getPalette(paletteIndex);
      System.arraycopy(source, 0, result, 0, source.length);
    }
    // In records 2 and 4, when audio is available or gameMode is 6, the slots selected by
    // tempPalette are overlaid from paletteB.
    if (maid) buildPaletteWith(result, paletteB, tempPalette);
    return result;
  }
  
  private static void ensurePaletteLoaded()
  {
    if (!sinReverse)     
    {
      // The flag is set before loading so the content load runs at most once.
      sinReverse = true; 
      accessRecord(true, 15);
    }
  }
  
  // Scales the first two entries of srcPalette by alpha/256 into dstPalette
  private static void scalePalette(int alpha, int[] srcPalette, int[] dstPalette)
  {
    // The long multiply keeps alpha times colour from overflowing. An alpha of 256 leaves a value
    // unchanged, and 128 halves it.
    dstPalette[0] = (int) ((long) alpha*srcPalette[0] >> 8);
    dstPalette[1] = (int) ((long) alpha*srcPalette[1] >> 8);
  }
  
  private static void fillHueTable(int c, int angle, int[] dst)
  {
    // The multiply by 256 and the shift by 8 cancel, so each entry is the sin result shifted right
    // by 8. The first entry uses the complementary angle 90-angle; c is not used.
    dst[0] = (int) (((long) 256)*(sin(90-angle) >> 8) >> 8);
    dst[1] = (int) (((long) 256)*(sin(angle) >> 8) >> 8);
  }

    // ---- from GameCanvas.7.java ----
    /*
     * Runs several game screens from shared static state: a burst of line particles, a name-entry
     * lineup screen, a team sheet with option rows, and per-turn stat updates. For particles,
     * startParticles allocates 30 lines of 16 ints each, resetParticles seeds them from screenSize,
     * and renderParticles moves and draws them each frame until particleFrame passes countdown, when
     * stopParticles drops the grid. For turns, advanceFrame walks dayIndex through the rows of
     * pendingActions and rolls over into chapter, and updateTurn reads that day's action into
     * handResult and seatCounts. On the team sheet, drawTeamSheet draws what handleKeys edits in
     * slotLevels and levelIndex, and confirming copies the chosen set into stats and sets state 99.
     */

	/**
	 * Inclusive on both ends: for (-30, 30) the modulus is 61, so the result runs from -30 to 30.
	 */
	private static int randomInRange2(int min, int max) {
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Sets up a burst that lasts 20 frames, with 30 lines of 16 slots each; the origin falls back
	 * to (120, 160) only when setScreenSize has not been called.
	 */
	public static void startParticles(int speed, int col) {
		spinning = true;
		spinCenterX = 0;
		spinCenterY = 20;
		// Default to the centre of the screen
		if (pathTable == null) pathTable = new int[] { 120, 160 };
		pathPoints = new int[30][16];
		pathLength = 0;
		resetParticles();
	}

	public static void stopParticles() {
		spinning = false;
		pathPoints = null;
	}
	
	/**
	 * Slot layout of each line: 0 alive flag, 1-2 leading point offset, 3-4 trailing point offset,
	 * 5-6 position, 7-8 velocity, 9-10 added to the velocity each frame, 11 age, 12 lifetime, 13
	 * colour, 14-15 end position. Positions and velocities are fixed point with 8 fraction bits.
	 */
	private static void resetParticles() {
		// loop through all lines
		for(int p = 0; p < pathPoints.length; p++) {
			// calculate the base angle for this line
			int baseAngle = p * 360 / pathPoints.length;
			int angle = baseAngle + randomInRange2(-30, 30);
			if(angle == 90 || angle == 270) angle += 4;
			// base velocity
			int speed = 60 * 256 + randomInRange2(-10 * 256, 10 * 256);
			// set data for the line
			int[] line = pathPoints[p];
			// Zeroing every slot first keeps slots 9 and 10 at zero and stops values from an
			// earlier burst carrying over.
			for(int i = 0; i < line.length; i++) line[i] = 0;
			// end position
			int[] direction = new int[2];
			fillHueTable(256, angle, direction);
			int[] endOffset = new int[2];
			scalePalette(speed >> 2, direction, endOffset);
			// Shifting the origin left by 8 puts whole pixels into the same fixed-point scale as
			// the offsets, which renderParticles undoes with >> 8.
			line[14] = (pathTable[0] << 8) + endOffset[0];
			line[15] = (pathTable[1] << 8) + endOffset[1];
			// start position
			int[] heading = new int[2];
			fillHueTable(256, angle, heading);
			int[] startOffset = new int[2];
			// The start offset is scaled by speed << 1, eight times the speed >> 2 used for the
			// end offset, with speed between 12800 and 17920.
			scalePalette(speed << 1, heading, startOffset);
			line[5] = (pathTable[0] << 8) + startOffset[0];
			line[6] = (pathTable[1] << 8) + startOffset[1];
			// velocity
			int[] tmpPos = new int[2];
			int velocity = 40 * 256 + randomInRange2(-2 * 256, 2 * 256);
			// The velocity is scaled by the negated value, between 9728 and 10752.
			scalePalette(-velocity, heading, tmpPos);
			line[7] = tmpPos[0];
			line[8] = tmpPos[1];
			// tail length
			int tailLength = 40 + randomInRange2(-20, 20);
			tmpPos[0] = tailLength * heading[0];
			tmpPos[1] = tailLength * heading[1];
			// leading point (relative to position)
			line[1] = 0;
			line[2] = 0;
			// trailing point (relative to position)
			line[3] = tmpPos[0] >> 8;
			line[4] = tmpPos[1] >> 8;
			// start life
			line[11] = 0;
			// set lifetime
			line[12] = 40 + randomInRange2(-30, 30);
			// Lifetime is 10 to 70 frames, and every line is white.
			line[13] = 0xffffff;
			line[0] = 1;
			// one more live line
			pathLength++;
		}
	}

	/**
	 * Each frame ages and moves the live lines, starts a fresh set once none are left alive, and
	 * stops the whole effect after countdown frames.
	 */
	public static void renderParticles(Graphics g) {
		if(!spinning) return;

		// Update particle data
		for(int i = 0; i < pathPoints.length; i++) {
			if(pathPoints[i][0] == 1) {
				pathPoints[i][11]++;
				// A line dies on the frame its age first passes its lifetime: a lifetime of 10
				// keeps it alive for ten updates.
				if(pathPoints[i][11] > pathPoints[i][12]) {
					pathPoints[i][0] = 0;
					pathLength--;
				}
				else if((pathPoints[i][7] < 0 ? pathPoints[i][5] >= pathPoints[i][14] : pathPoints[i][5] <= pathPoints[i][14]) && (pathPoints[i][8] < 0 ? pathPoints[i][6] >= pathPoints[i][15] : pathPoints[i][6] <= pathPoints[i][15])) {
					// Velocity is added to position, and then slots 9-10 are added to velocity.
					pathPoints[i][5] += pathPoints[i][7];
					pathPoints[i][6] += pathPoints[i][8];
					pathPoints[i][7] += pathPoints[i][9];
					pathPoints[i][8] += pathPoints[i][10];
				}
				else {
					pathPoints[i][0] = 0;
					pathLength--;
				}
			}
		}
		
		// Start a new burst once every line has died
		if(pathLength <= 0) {
			resetParticles();
		}

		// With countdown 20, the 21st call stops the effect and draws nothing.
		if(++spinCenterX > spinCenterY) stopParticles();

		// Needed because stopParticles has just set boardGrid to null, and the drawing loop would
		// otherwise read it.
		if(!spinning) return;
		// Widens the clip to the full 240 by 320 area so that a clip left by an earlier bar does
		// not cut the lines.
		screenGraphics.setClip(0, 0, 240, 320);
		// Draw particles
		for(int i = 0; i < pathPoints.length; i++) {
			if(pathPoints[i][0] == 1) {
				g.setColor(pathPoints[i][13]);
				int x = pathPoints[i][5] >> 8;
				int y = pathPoints[i][6] >> 8;
				g.drawLine(x + pathPoints[i][1], y + pathPoints[i][2], x + pathPoints[i][3], y + pathPoints[i][4]);
			}
		}
	}

	/**
	 * Copies the two values into a new array, so later changes to the caller's array do not move
	 * the burst origin.
	 */
	public static void setScreenSize(int[] is) {
		pathTable = new int[2];
		pathTable[0] = is[0];
		pathTable[1] = is[1];
	}

	/**
	 * Brings any angle into 0 to 359 and folds it onto the first quadrant: 200 degrees becomes
	 * -sinQuarter(20).
	 */
	private static int sin(int degrees) {
		degrees %= 360;
		if(degrees < 0) degrees += 360;
		if(degrees <= 90) return sinQuarter(degrees);
		else if(degrees <= 180) return sinQuarter(180 - degrees);
		else if(degrees <= 270) return -sinQuarter(degrees - 180);
		else return -sinQuarter(360 - degrees);
	}
	
	// Linear interpolation in a table sampled every 6 degrees
	private static int sinQuarter(int degrees) {
		// 90 is handled apart because degrees / 6 would be 15 and read sinTable[16]. Other angles
		// read entries 0 to 15 only. For 45 degrees the result is sinTable[7] + 3 * (sinTable[8] -
		// sinTable[7]) / 6.
		if(degrees == 90) return sinTable[15];
		int step = degrees / 6;
		int remain = degrees % 6;
		int stepSize = sinTable[step + 1] - sinTable[step];
		int result = sinTable[step] + remain * stepSize / 6;
		return result;
	}

	private static void advanceFrame() {
		// With 7 rows of actions, day 6 rolls over to day 0 of the next chapter.
		if(++highlightRow > actionTable.length - 1) {
			// Advance to the next chapter, clear day counter
			highlightRow = 0;
			selectedRows++;
			// Clear all flags whenever we advance
			clearFlags();
		}
		highlightCol = findNextSelectable();
	}

	private static void clearFlags() {
		for(int i = 0; i < extraBytes.length; i++) extraBytes[i] = 0;
	}
	
	private static boolean isFlagSet(int flag) {
		// Index 0 and indexes out of range always report false, and only a stored 1 counts as set.
		if(flag <= 0 || flag >= extraBytes.length) return false;
		if(extraBytes[flag] == 1) return true;
		return false;
	}
	
	static int identity(int v) {
		return v;
	}

	static void clampMorale(int morale) {
		// Holds data_BoardEntryY within 0 to 100.
		if(languageByte < 0) languageByte = 0;
		else if(languageByte > 100) languageByte = 100;
	}
	
	private static int ratingToDelay(int counterC) {
		// Rating 20 gives the longest delay, 200, and rating 1000 gives 200 - 98 = 102. From
		// rating 2010 on, the delay stays at 1.
		int delay = 200 - (counterC - 20) / 10;
		if(delay < 1) delay = 1;
		return delay;
	}
	
	private static int delayToRating(int delay) {
		if(delay <= 0) delay = 1;
		// Roughly undoes ratingToDelay, but the remainder is lost: rating 1005 gives delay 102,
		// which maps back to 1000. A delay of 0 or less counts as 1 and gives 2010.
		return 20 + (200 - delay) * 10;
	}
	
	static void applyModifier(int type, int intensity) {
		// Keep the previous values
		for(int i = 0; i < 5; i++) bestScores[i] = currentStats[i];
		// intensity indexes data_MainsetValues. Each type adds that value to one or two fixed stat
		// slots.
		int value = itemCosts[intensity];
		switch(type) {
		case 0:
			currentStats[2] += value;
			currentStats[4] += value;
			break;
		case 1:
			currentStats[3] += value;
			currentStats[1] += value;
			break;
		case 2:
			currentStats[0] += value;
			break;
		case 3:
			currentStats[3] += value;
			break;
		case 4:
			currentStats[0] += value;
			currentStats[4] += value;
			break;
		}
	}

	private static void updateTurn(boolean doEffects) {
		if(doEffects) {
			// Only with effects does the turn read the action for the current day and slot.
			// finishRound runs in both cases.
			currentRecord = actionTable[highlightRow][highlightCol];
			updateTeamStats();
			startRound(menuBytes[currentRecord * 11 + 3]);
			dealCards(bitForLevel(dealerOffset()), cursorRow, -1);
		}
		finishRound(doEffects);
	}
	
	private static void updateTeamStats() {
		int delay = ratingToDelay(counterC);
		int handSize = bonusTurns;
		// A shorter delay, that is a higher rating, adds extra turns: under 10 adds two, under 50
		// adds one.
		if(delay < 10) handSize += 2;
		else if(delay < 50) handSize++;
		// Worked out before the clamp: with bonusTurns 1 and delay 5 the hand size is 3, so the
		// flag is set on the round before the last, and seatCounts[1] still gets 2.
		isLastTurn = handSize > 2 && currentRound == flagC - 1;
		if(handSize > 2) handSize = 2;
		seatCounts[1] = handSize;
		// Each handResult owns an 11-byte record in data_BallSetVals (offsets 0 to 3 are used here
		// and in updateTurn) and a 10-entry record in data_MainsetAnims, of which offset 9 is
		// used.
		seatCounts[2] = menuBytes[currentRecord * 11 + 1];
		seatCounts[3] = menuBytes[currentRecord * 11 + 2];
		seatCounts[4] = menuBytes[currentRecord * 11];
		seatCounts[0] = costTableA[currentRecord * 10 + 9];
	}
	
	private static void resetState() {
		selectedCols = 0;
		highlightRow = 0;
		selectedRows = 0;
		highlightCol = 0;
		// 20 is the lowest rating, which ratingToDelay turns into the longest delay, 200.
		counterC = 20;
		for(int i = 0; i < 5; i++) {
			currentStats[i] = 0;
			bestScores[i] = 0;
		}
		languageByte = 100;
		for(int i = 0; i < 5; i++) {
			countA[i] = 0;
			GameScreen.levelProgress[i] = 0;
			GameScreen.levelBest[i] = 0;
		}
		playerName = "";
		caseMode = 0;
		// levelIndex starts with all seven option levels at 0. slotLevels has to be rebuilt before
		// the team sheet is drawn or takes keys, since both index it.
		levelIndex = new byte[7];
		slotLevels = null;
		// Reset all flags
		clearFlags();
	}

	private static void drawLineupScreen() {
		// Outside typing, colour 10 and solid 9 are used. While typing, an empty buffer gives 10
		// and -1, "ab" gives 30 and -1, and "abc" gives 30 and 9, since solid needs at least 3
		// characters after trimming.
		int color = 10;
		int solid = -1;
		if(!inputActive) {
			solid = 9;
		}
		else {
			if(inputBuffer.length() != 0) {
				color = 30;
				if(inputBuffer.trim().length() >= 3) solid = 9;
			}
		}
		// The message is drawn in full only once per redraw request, and again below under the
		// bottom-bar clip.
		if(needsRedraw) {
			drawScreenWithBackground(getStringAt(1, 355), color, solid);
			needsRedraw = false;
		}
		if(!inputActive) arrowImage2.drawFrameDefault(screenGraphics, 59, 0, 80, 0);
		else arrowImage2.drawFrameDefault(screenGraphics, 58, 0, 80, 0);
		smallFont.drawTextAt(screenGraphics, getStringAt(0, 240), 15, 86, 20);
		String text = caseMode == 0 ? getStringAt(0, 241) : getStringAt(0, 242);
		smallFont.drawTextAt(screenGraphics, text, 175, 86, 17);
		// Adds 10 pixels to the label width so the two animated sprites sit on either side of the
		// label centred at x 175.
		int width = smallFont.getTextWidth(text) + 6 + 4;
		drawSpritePair(titleSprite, panelSprite, 175 - width / 2, 90, width, !inputActive);
		arrowImage2.drawFrameDefault(screenGraphics, 12, 0, 140, 0);
		smallFont.drawTextAt(screenGraphics, getStringAt(1, 252), 15, 146, 20);
		// Draw name input
		int i = 0;
		// The caret shows only while typing and while the name is under 8 characters. It sits in
		// 18-pixel cells from x 43 and blinks with the parity of animTick.
		if(inputActive && (i = playerName.length()) < 8) {
			// Draw caret
			arrowImage2.drawFrameDefault(screenGraphics, 24, 43 + i * 18, 174, 0);
			arrowImage2.drawFrameDefault(screenGraphics, tickCount % 2 == 0 ? 11 : 10, 43 + i * 18 - 2, 172, 0);
		}
		if(inputBuffer != null) {
			for(i = 0; i < inputBuffer.length(); i++) {
				// Each buffered character is drawn centred in its own 18-pixel cell, 9 pixels in
				// from the cell's left edge.
				smallFont.drawTextAt(screenGraphics, new StringBuffer().append("").append(inputBuffer.charAt(i)).toString(), 43 + i * 18 + 9, 177, 17);
			}
		}
		// Draw message
		screenGraphics.setClip(0, 289, 240, 13);
		drawScreenWithBackground(getStringAt(1, 355), color, solid);
		// Fill the bar background
		fillRect(screenGraphics, 0x212F03, 0, 289, 240, 13);
		// Draw scrolling message
		draw_scrolling_line(bodyFont2, inputActive ? getStringAt(1, 252) : getStringAt(1, 349), 240, 293, 0, 4);
	}

	private static void saveName() {
		// resetNameEntry then reloads inputBuffer from the name just saved and clears the
		// character timers.
		playerName = inputBuffer;
		resetNameEntry();
	}
	
	private static void resetNameEntry() {
		charTimer = 0;
		charIdx = -1;
		charRepeat = 0;
		inputBuffer = playerName;
	}

	private static void drawTeamSheet() {
		final int color = 0x6DA485;// green
		// State 30 is the confirm view: it draws only the message for messageIds[0] and a header,
		// and returns before the list.
		if(listIndex == 30) {
			String v = getStringAt(1, listItems[0]);
			drawScreenWithBackground((String) null, 14, 13);
			drawHeader(v, 140, -1, -1, -1);
			return;
		}
		String v = getStringAt(1, 253);
		drawScreenWithBackground(v, 10, 9);
		iconSheet.drawFrameDefault(screenGraphics, 2, 18, 79, 0);
		drawPortrait(activeMenuA, 24, 91);

		arrowImage2.drawFrameDefault(screenGraphics, 5, 0, 0, 0);
		arrowImage2.drawFrameDefault(screenGraphics, 60, 100, 50, 0);
		// Draw data
		bodyFont2.setFrame(0);
		bodyFont2.drawTextAt(screenGraphics, playerName.toUpperCase(), 130, 56, 3);
		drawFilledBox(screenGraphics, color, 100, 67, 140, 77);
		for(int i = 0; i < 6; i++) {
			v = getStringAt(1, i + 131);
			bodyFont2.drawTextAt(screenGraphics, v, 120, 74 + i * 12, 17);
		}
		// Draws the value rows of the set chosen on row 0.
		drawTierColumns(150, 74, byteTable2DE[slotLevels[1][0]], null);
		bodyFont2.setFrame(0);
		// Draw data
		for(int i = 0; i < 9; i++) {
			// index is always 0, so the first branch always covers row 0 and the second covers row
			// 1.
			int index = 0;
			// The row at cursorIndex gets the bright fill and the animated arrows, moved to its y.
			// Other rows get static arrow icons.
			if(listTop == i && listIndex != 30) {
				fillRect(screenGraphics, color, 20, 155 + i * 14, 240 - 40 + 10, 13);
				titleSprite.advanceWith(96, 161 + i * 14);
				panelSprite.advanceWith(175, 161 + i * 14);
			}
			else {
				fillRect(screenGraphics, 0x204830, 20, 155 + i * 14, 240 - 40 + 10, 13);
				titleFont.drawFrameDefault(screenGraphics, 45, 96, 161 + i * 14, 0);
				titleFont.drawFrameDefault(screenGraphics, 47, 175, 161 + i * 14, 0);
			}
			// Draw data
			if(i == index) {
				bodyFont2.drawTextAt(screenGraphics, getStringAt(1, 351).toUpperCase(), 25, 155 + 0 * 14 + 6, 6);
				// Draw team
				bodyFont2.drawTextAt(screenGraphics, getStringAt(1, 179 + slotLevels[1][0]).toUpperCase(), 137, 161, 3);
			}
			else if(i == index + 1) {
				bodyFont2.drawTextAt(screenGraphics, getStringAt(1, 352).toUpperCase(), 25, 155 + 1 * 14 + 6, 6);
				bodyFont2.drawTextAt(screenGraphics, labelTexts[cheatTable[slotLevels[0][0]]].toUpperCase(), 124, 155 + 1 * 14 + 6, 6);
				// Draw teamsheet sprite
				titleFont.drawFrameDefault(screenGraphics, 22 + cheatTable[slotLevels[0][0]], 145, 171, 0);
			}
			else {
				// Rows 2 to 8 map through defaultPalette to an option set, and a swatch shows the
				// colour stored for that set's current level.
				int setIndex = defaultPalette[i - 2];
				// The table holds the colour shown for this option's current level
				int optionColor = colorTable[setIndex][levelIndex[setIndex]];
				fillRect(screenGraphics, optionColor, 96 + 17, 160 + i * 14, 49, 6);
				bodyFont2.drawTextAt(screenGraphics, getStringAt(1, 183 + (i - 2)).toUpperCase(), 25, 155 + i * 14 + 6, 6);
			}
		}
		// Clear the background
		fillRect(screenGraphics, 0x212F03, 0, 289, 240, 13);
		// The help line follows the cursor, using string 340 + cursorIndex for rows 0 to 8.
		draw_scrolling_line(bodyFont2, getStringAt(1, 340 + listTop), 240, 293, 0, 4);
	}

	private static void handleKeys() {
		if(listIndex == 30) {
			if((keysPressed & 0x20000) != 0) {
				popState2(); // Back
				return;
			}
			if((keysPressed & 0x50020) != 0) {
				// Set the correct metadata
				System.arraycopy(byteTable2DE[slotLevels[1][0]], 0, computeBandLevels(), 0, 5);
				difficultyByte = slotLevels[1][0];
				for(int i = 0; i < 6; i++) {
					currentStats[i] = itemBonuses[byteTable2DE[difficultyByte][i] / 20 - 1];
					bestScores[i] = currentStats[i];
				}
				// Set team stats
				itemNames[11] = playerName;
				displayNames[11] = getStringAt(1, 179 + slotLevels[1][0]);
				selectedCols = (byte)cheatTable[slotLevels[0][0]];
				// Clear all flags
				clearFlags();
				// Advance
				setState(99);
				return;
			}
		}
		else {
			// The first two rows are shown in swapped order
			int team = listTop;
			// Row 0 edits slotLevels[1] and row 1 edits slotLevels[0], matching how drawTeamSheet
			// shows them. Every other row edits its own index.
			if(listTop == 0) team = 1;
			else if(listTop == 1) team = 0;
			if((keysPressed & 0x4004) != 0) {
				// cursorIndex stays within 0 to 8, the nine drawn rows. Moving also restarts the
				// scrolling text.
				if(--listTop < 0) listTop = 0;
				resetTextPositions();
				return;
			}
			if((keysPressed & 0x8100) != 0) {
				if(++listTop >= 8) listTop = 8;
				resetTextPositions();
				return;
			}
			if((keysPressed & 0x1010) != 0) {
				// slotLevels[team][1] holds the option count, and stepping wraps: with 4 options,
				// 0 goes to 3.
				if(slotLevels[team][0] > 0) slotLevels[team][0]--;
				else slotLevels[team][0] = (byte)(slotLevels[team][1] - 1);
				// Rows 2 to 8 change the preview's look
				if(listTop >= 2 && listTop <= 8) {
					int setIndex = defaultPalette[listTop - 2];
					int levelCount = colorTable[setIndex].length;

					// Here levelIndex moves the opposite way to slotLevels and wraps at the set's
					// colour count. The preview is then re-rendered with the rebuilt palette.
					if(levelIndex[setIndex] < levelCount - 1) levelIndex[setIndex]++;
					else levelIndex[setIndex] = 0;

					int[] ball = buildPalette(rowOffsets, levelIndex);
					activeMenuA.sequence.setPalette(ball, 0, null);
					return;
				}
			}
			else if((keysPressed & 0x2040) != 0) {
				// Steps up and wraps from the last option back to 0.
				if(slotLevels[team][0] < slotLevels[team][1] - 1) slotLevels[team][0]++;
				else slotLevels[team][0] = 0;
				// Rows 2 to 8 change the preview's look
				if(listTop >= 2 && listTop <= 8) {
					int setIndex = defaultPalette[listTop - 2];
					int levelCount = colorTable[setIndex].length;

					if(levelIndex[setIndex] > 0) levelIndex[setIndex]--;
					else levelIndex[setIndex] = (byte)(levelCount - 1);

					int[] ball = buildPalette(rowOffsets, levelIndex);
					activeMenuA.sequence.setPalette(ball, 0, null);
					return;
				}
			}
			else {
				if((keysPressed & 0x20000) != 0) {
					popState(); // Back
					return;
				}
				// Confirm from the list moves to state 30, which the top branch then handles.
				if((keysPressed & 0x50020) != 0) {
					pushState2(30);
				}
			}
		}
	}

    // ---- from GameCanvas.8.java ----
    /*
     * Draws and drives a day-by-day map screen, plus a menu screen and a price chart, all sharing
     * static state. Entries live in costTableA as rows of ten shorts, and actionTable lists, per day,
     * which entries are reachable and in what order. updateCursor moves cursorSlot along the current
     * day's row and eases cameraX/cameraY toward the selected entry. drawStage then paints the wrapped
     * map, name bar, footer and info panels from that state. A second flow moves counterC and
     * bestScores toward their targets a step per call in stepPriceTowardTarget, and drawPriceChart
     * shows them against the thresholds in priceBands.
     */

    private static void drawStage() {
        String s;
        // State 32 paints only a message box and a header titled by the first menu item, and
        // returns without the map.
        if(listIndex == 32)
        {
            drawScreenWithBackground((String)null, 14, 13);
            String title = getStringAt(1, listItems[0]);
            drawHeader(title, -1, 30, -1, -1);
            return;
        }
        // In state 35 the background and dialog are repainted only on a full redraw; the header is
        // drawn at the end, over everything else.
        if(listIndex == 35)
        {
            if(needsRedraw)
            {
                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRect(0, 0, 240, 320);
                String cardTitle = getStringAt(1, 356);
                drawScreen(cardTitle, 10, -1, (String)null);
            }
        } else
        {
            // On a partial redraw the clip covers only the top 151 rows, so the white fill and
            // dialog leave the lower panels as they were.
            if(needsRedraw)
				screenGraphics.setClip(0, 0, 240, 320);
			else
				screenGraphics.setClip(0, 0, 240, 151);

			screenGraphics.setColor(0xffffff);
			screenGraphics.fillRect(0, 0, 240, 320);

			String cardTitle = getStringAt(1, 356);
			drawScreen(cardTitle, 10, 9, (String)null);
        }

		// The map band is 130 rows high, from y 21 to 151.
		screenGraphics.setClip(0, 21, 240, 130);

		// the map is drawn twice, the second copy shifted by its width so it wraps around
		int off = mapView.getMaxX(0);
		// The second copy sits one map width to the left when cameraX is non-negative, and to the
		// right otherwise. With a width of 400 and cameraX 30, copies at -370 and 30 leave no gap.
		if(cameraX >= 0) {
			drawMap(cameraX - off, cameraY);
		} else {
			drawMap(cameraX + off, cameraY);
		}
		drawMap(cameraX, cameraY);
		screenGraphics.setClip(0, 0, 240, 320);

		int targetX = 0;
		int targetY = 21;

		int i1 = arrowImage2.getMaxY(63);
		s = (new StringBuffer()).append(getStringAt(1, 354)).append(" ").append(highlightRow + 1).toString();
		// headerPainter is switched to palette 3 around the day label and restored afterwards, so
		// other users of it keep their palette.
		int s1 = labelFont.getCurrentFrame();
		labelFont.setFrame(3);
		int i3 = arrowImage2.getMaxX(63);
		arrowImage2.drawFrameDefault(screenGraphics, 63, targetX, targetY, 0);
		smallFont.drawTextAt(screenGraphics, (new StringBuffer()).append(getStringAt(1, 354)).append(" ").append(highlightRow + 1).toString(), targetX + i3 / 2, targetY + i1 / 2, 3);
		labelFont.setFrame(s1);

		targetX = 0;
		targetY = 151;
		arrowImage2.drawFrameDefault(screenGraphics, 60, targetX, targetY, 0);

		// The entry under the cursor; its column 0 gives the name shown in the bar at y 151.
		byte byte0 = actionTable[highlightRow][highlightCol];
		s = getStringAt(1, costTableA[byte0 * 10]);


		// Entries 23 to 27 get a level suffix: PlayerData.levels[entry - 23] plus one, capped at
		// 5. For example, a stored level 6 becomes 7 and shows as 5.
		if(byte0 >= 23 && byte0 <= 27) {
			int j2 = GameScreen.levelProgress[byte0 - 23] + 1;

			if(byte0 == 23 && j2 > 5)
				j2 = 5;
			else if(byte0 == 24 && j2 > 5)
				j2 = 5;
			else if(byte0 == 25 && j2 > 5)
				j2 = 5;
			else if(byte0 == 26 && j2 > 5)
				j2 = 5;
			else if(byte0 == 27 && j2 > 5)
				j2 = 5;

			s = (new StringBuffer()).append(s).append(" ").append(getStringAt(1, 24)).append(" ").append(j2).toString();
		}

		int i4 = arrowImage2.getMaxY(60);
		smallFont.setFrame(0);
		// A name wider than 196 pixels scrolls inside a clip from x 22 to 218; a shorter one is
		// drawn centred at x 120.
		if(smallFont.getTextWidth(s) > 196) {
			// too wide for the bar: scroll it inside a clipped area
			screenGraphics.setClip(22, targetY, 196, i4);
			draw_scrolling_line(smallFont, s, targetX + 120, targetY + (i4 / 2) - 5, 0, 3);
			screenGraphics.setClip(0, 0, 240, 320);
		} else {
			smallFont.drawTextAt(screenGraphics, s, targetX + 120, targetY + (i4 / 2), 3);
		}
		smallFont.setFrame(0);
		iconSheet.drawFrameDefault(screenGraphics, 2, 10, 205, 0);
		drawPortrait(activeMenuC, 20, 217);
		activeMenuA.setFrame(footerImage, 0, 0);
		// The lower panel is static, so it is painted only on a full redraw.
		if(needsRedraw)
		{
			bodyFont2.setFrame(0);
			arrowImage2.drawFrameDefault(screenGraphics, 63, 81, 216, 0);
			bodyFont2.drawTextAt(screenGraphics, playerName.toUpperCase(), 84, 222, 0);
			drawFilledBox(screenGraphics, 5658507, 81, 233, 79, 15);
			// The difficulty text id is 179 offset by difficultyByte.
			String s7 = getStringAt(1, 179 + difficultyByte);
			bodyFont2.drawTextAt(screenGraphics, s7.toUpperCase(), 84, 238, 0);
			bodyFont2.setFrame(1);
			titleFont.drawFrameDefault(screenGraphics, 22 + selectedCols, 6, 181, 0);
			bodyFont2.drawTextAt(screenGraphics, labelTexts[selectedCols].toUpperCase(), 20, 184, 0);
			s7 = getStringAt(1, 172);
			bodyFont2.drawTextAt(screenGraphics, s7.toUpperCase(), 50, 184, 0);
			// ratingToDelay turns counterC into the level shown out of 200.
			int k2 = ratingToDelay(counterC);
			s7 = (new StringBuffer()).append(String.valueOf(k2)).append("/").append(200).toString();
			bodyFont2.drawTextAt(screenGraphics, s7.toUpperCase(), 90, 184, 0);
			drawFilledBox(screenGraphics, 0x33bbcc, 3, 191, 1, 1);
			drawFilledBox(screenGraphics, 0x33bbcc, 6, 191, 130, 1);
			int j3 = 0;
			s7 = null;
			// Six rows 14 pixels apart from y 188, each with text id 131 to 136 and the
			// bandProgress of bestScores. bandProgress gives -1 below the first band.
			for(int i5 = 0; i5 < 6; i5++)
			{
				s7 = getStringAt(1, i5 + 131);
				bodyFont2.drawTextAt(screenGraphics, s7, 175, 188 + i5 * 14, 0);
				j3 = bandProgress(bestScores[i5]);
				bodyFont2.drawTextAt(screenGraphics, (new StringBuffer()).append("").append(j3).toString(), 200, 188 + i5 * 14, 0);
				drawFilledBox(screenGraphics, 0x33bbcc, 172, (188 + i5 * 14) + 7, 1, 1);
				drawFilledBox(screenGraphics, 0x33bbcc, 175, (188 + i5 * 14) + 7, 39, 1);
			}

			// Cleared so that later frames repaint only the top 151 rows.
			needsRedraw = false;
		}
		targetX = 0;
		// Centres the 15-pixel footer bar on the font's line height. For example, a line height of
		// 19 gives 290 + (4 >> 1) = 292.
		targetY = 290 + (bodyFont2.getLineHeight() - 15 >> 1);
		byte byte10 = actionTable[highlightRow][highlightCol];
		// Column 6 of the selected entry is the footer text that scrolls across the bar.
		String s6 = getStringAt(1, costTableA[byte10 * 10 + 6]);
		fillRect(screenGraphics, 0x212f03, targetX, targetY, 240, 15);
		bodyFont2.setFrame(0);
		draw_scrolling_line(bodyFont2, s6, targetX + 240, 290, 0, 3, 1);
		// Drawn last in state 35 so the header lies on top of the map and panels.
		if(listIndex == 35)
        {
            String title = getStringAt(1, listItems[0]);
            drawHeader(title, 69, -1, -1, -1);
        }
    }

    private static void updateCursor() {
        int off = mapView.getMaxX(0);
        int off2 = mapView.getMaxY(0);
        byte byte1 = actionTable[highlightRow][highlightCol];
        // The target camera puts the entry's column 4 x at screen x 120 and its column 5 y at 86,
        // which is 65 rows into the map band.
        int targetX = (-costTableA[byte1 * 10 + 4]) + 120;
        int targetY = (-costTableA[byte1 * 10 + 5]) + 21 + 65;
        // One key mask steps back and the other steps forward. Both wrap around the row and skip
        // entries for which isFlagSet is true, so at least one entry in the row must be unflagged
        // for the loop to stop.
        if((keysPressed & 0x5014) != 0)
        {
            do
            {
                if(--highlightCol < 0) highlightCol = actionTable[highlightRow].length - 1;
            } while(isFlagSet(actionTable[highlightRow][highlightCol]));
            byte1 = actionTable[highlightRow][highlightCol];
            targetX = (-costTableA[byte1 * 10 + 4]) + 120;
            targetY = (-costTableA[byte1 * 10 + 5]) + 21 + 65;
            // The row is sorted by x, so stepping back normally raises targetX. A lower value
            // means the selection wrapped to the far end, and cameraX is shifted one map width to
            // match the wrapped copy.
            if(targetX < cameraX)
                cameraX -= off;
            resetTextPositions();
        } else
        if((keysPressed & 0xa140) != 0)
        {
            do
            {
                if(++highlightCol > actionTable[highlightRow].length - 1) highlightCol = 0;
            } while(isFlagSet(actionTable[highlightRow][highlightCol]));
            byte1 = actionTable[highlightRow][highlightCol];
            targetX = (-costTableA[byte1 * 10 + 4]) + 120;
            targetY = (-costTableA[byte1 * 10 + 5]) + 21 + 65;
            // The mirror case for stepping forward: a higher targetX after a wrap shifts cameraX
            // one map width the other way.
            if(targetX > cameraX)
                cameraX += off;
            resetTextPositions();
        }
        // ease the camera towards the target, at least one pixel per step
        int i2;
        // Easing moves a seventh of the remaining distance, but at least one pixel. A distance of
        // 20 moves 2; a distance of 5 or -5 truncates to 0, so it moves 1 or -1.
        if((i2 = (targetX - cameraX) / 7) == 0)
            if(targetX - cameraX > 0) i2 = 1;
            else if(targetX - cameraX == 0) i2 = 0;
            else i2 = -1;
        cameraX += i2;
        if((i2 = (targetY - cameraY) / 7) == 0)
            if(targetY - cameraY > 0) i2 = 1;
            else if(targetY - cameraY == 0) i2 = 0;
            else i2 = -1;
        cameraY += i2;
        // Keeps the map's top edge at or above y 21; otherwise keeps its bottom edge (cameraY plus
        // height) at or below y 151.
        if(cameraY > 21) cameraY = 21;
        else
        if(cameraY + off2 < 151) cameraY = 151 - off2;
        // The cursor animation restarts only when column 3 changes, so entries that share an
        // animation keep it running.
        if(animatorD.index != costTableA[byte1 * 10 + 3])
            animatorD.setFrame(arrowImage2, costTableA[byte1 * 10 + 3], 0);
        animatorD.step(null, 0, 0);
    }

    private static void drawMap(int w, int h) {
        mapView.drawFrameDefault(screenGraphics, 0, w, h, 0);
        // Visits every entry in turn, not just today's row; flagged entries are skipped.
        for(int i1 = 0; i1 < sortedIndices.length; i1++) {
            // j1 is the entry's slot in today's row, or -1 when the entry is absent, which picks
            // column 1 instead of 2.
            int j1 = indexOfValue(actionTable[highlightRow], i1);
            if(isFlagSet(i1))
                continue;
            int l = costTableA[i1 * 10 + (j1 < 0 ? 1 : 2)];
            int j = costTableA[i1 * 10 + 4];
            int k = costTableA[i1 * 10 + 5];
            if(highlightRow < 5 && i1 >= 23 && i1 <= 27 && i1 - 23 == highlightRow)
                arrowImage2.drawFrameDefault(screenGraphics, 57, j + w, k + h, 0);
            // The entry at the cursor slot is left out here and drawn as animatorD below, so it
            // appears on top.
            if(j1 != highlightCol)
                arrowImage2.drawFrameDefault(screenGraphics, l, j + w, k + h, 0);
        }

        int l1 = costTableA[actionTable[highlightRow][highlightCol] * 10 + 4];
        int i2 = costTableA[actionTable[highlightRow][highlightCol] * 10 + 5];
        animatorD.draw(screenGraphics, l1 + w, i2 + h);
        byte byte0 = actionTable[highlightRow][highlightCol];
        // Frame 57 marks the cursor entry when it is entry 23 + dayIndex, during the first five
        // days only.
        if(highlightRow < 5 && byte0 >= 23 && byte0 <= 27 && byte0 - 23 == highlightRow)
            arrowImage2.drawFrameDefault(screenGraphics, 57, l1 + w, i2 + h, 0);
    }

    private static void syncLevelColors() {
        // Indexes 284 and 285 are columns 4 and 5 of entry 28 (28 * 10 + 4), so entry 28's map
        // position comes from costTableB. For example, sceneId 3 reads indexes 6 and 7.
        costTableA[284] = costTableB[selectedCols << 1];
        costTableA[285] = costTableB[(selectedCols << 1) + 1];
    }

    // insertion sort of the entries by their x position
    private static void sortTables()
    {
        // The comparison is strict, so entries with equal x keep their order.
        for(int k1 = 0; k1 < sortedIndices.length; k1++)
        {
            int i = k1;
            while(i > 0 && costTableA[sortedIndices[i - 1] * 10 + 4] > costTableA[sortedIndices[i] * 10 + 4])
            {
                swapElements(sortedIndices, i, i - 1);
                i--;
            }
        }

        // Each day's row is sorted the same way, so stepping cursorSlot moves left to right across
        // the map.
        for(int l1 = 0; l1 < actionTable.length; l1++)
        {
            byte abyte0[] = actionTable[l1];
            for(int l = 0; l < abyte0.length; l++)
            {
                int i = l;
                while(i > 0 && costTableA[abyte0[i - 1] * 10 + 4] > costTableA[abyte0[i] * 10 + 4])
                {
                    swapElements(abyte0, i, i - 1);
                    i--;
                }
            }
        }

    }

    /**
     * Returns the first slot holding an unflagged entry below 23. Failing that, it returns the
     * first slot holding entry 28, and failing that, 0. For example, with row {24, 28, 5} and
     * entry 5 flagged, the result is 1.
     */
    private static int findNextSelectable()
    {
        int i = -1;
        for(int k = 0; k < actionTable[highlightRow].length; k++)
        {
            if(actionTable[highlightRow][k] >= 23)
                continue;
            if(!isFlagSet(actionTable[highlightRow][k]))
            {
                i = k;
                break;
            }
        }

        if(i < 0)
        {
            for(int l = 0; l < actionTable[highlightRow].length; l++)
            {
                if(actionTable[highlightRow][l] != 28)
                    continue;
                i = l;
                break;
            }

            if(i < 0)
                i = 0;
        }
        return i;
    }


    private static void drawMenuScreen() {
        if(listIndex == 31) {
			screenGraphics.setColor(16777215);

			screenGraphics.fillRect(0, 0, 240, 320);

			String cardTitle = getStringAt(1, 353);
			drawScreen(cardTitle, 10, 9, (String)null);
            String text = null;

            int i5 = arrowImage2.getMaxY(61);
            // The cursorIndex row uses frame 62 and the others frame 61. Rows are one pixel more
            // than the frame height apart, starting at y 73.
            for(int k3 = 0; k3 < listItems.length; k3++) {
                if(k3 == listTop) {
                    arrowImage2.drawFrameDefault(screenGraphics, 62, 0, 73 + k3 * (i5 + 1), 0);
                } else {
                    arrowImage2.drawFrameDefault(screenGraphics, 61, 0, 73 + k3 * (i5 + 1), 0);
                }
            }

            // Only the first two labels are drawn, so menuItemIds needs at least two entries here.
            text = getStringAt(1, listItems[0]);
            bodyFont2.drawTextDefault(text, 43, 74 + (i5 >> 1), 3);
            int i = i5 >> 1;
            text = getStringAt(1, listItems[1]);
            bodyFont2.drawTextDefault(text, 43, 74 + i + 1 + i5, 3);
            drawFilledBox(screenGraphics, 397209, 20, 144, 200, 137);
            drawFilledBox(screenGraphics, 6578550, 22, 146, 196, 133);
            int j3 = 0;
            // Seven rows 16 pixels apart from y 157. Row 0 shows the player name; rows 1 to 6 show
            // text id 260 + row followed by a value, where row 4 is a range from countA[2] to
            // countA[3].
            for(int l3 = 0; l3 < 7; l3++) {
                fillRect(screenGraphics, 2631720, 35, 157 + l3 * 16, 170, 15);
                String s = "";
                switch(l3) {
                    case 1:
                        j3 = ratingToDelay(counterC);
                        s = (new StringBuffer()).append(String.valueOf(j3)).append("/").append(200).toString();
                        break;

                    case 4:
                        s = (new StringBuffer()).append(countA[2]).append(" - ").append(countA[3]).toString();
                        break;

                    case 2:
                        s = String.valueOf(countA[0]);
                        break;

                    case 3:
                        s = String.valueOf(countA[1]);
                        break;

                    case 5:
                        s = String.valueOf(countA[4]);
                        break;

                    case 6:
                        s = String.valueOf(countA[5]);
                        break;
                }
                if(l3 != 0){
                    bodyFont2.drawTextAt(screenGraphics, (new StringBuffer()).append(getStringAt(1, (l3 + 261) - 1)).append(" ").append(s).toString(), 39, 157 + l3 * 16 + 5, 0);
                }else{
                    bodyFont2.drawTextAt(screenGraphics, playerName, 39, 160 + 2, 0);
                }
            }

            iconSheet.drawFrameDefault(screenGraphics, 2, 160, 60, 0);
            drawPortrait(activeMenuC, 170, 72);
            activeMenuA.setFrame(footerImage, 0, 0);
        } else
            if(listIndex == 34)
            {
                String cardTitle = getStringAt(1, 353);
				drawScreenWithBackground(cardTitle, 10, -1);

                iconSheet.drawFrameDefault(screenGraphics, 2, 29, 100, 0);
                drawPortrait(activeMenuC, 39, 112);
                activeMenuA.setFrame(footerImage, 0, 0);
                drawStatsPanel(125, 105);
                // One row per menu item, 14 pixels apart from y 184. The selected row draws its
                // arrows from the two animators; the others draw still frames 45 and 47.
                for(int j1 = 0; j1 < menuItems.length; j1++)
                {
                    if(listTop == j1)
                    {
                        fillRect(screenGraphics, 7185541, 15, 184 + j1 * 14, 210, 13);
                        titleSprite.advanceWith(91, 190 + j1 * 14);
                        panelSprite.advanceWith(170, 190 + j1 * 14);
                    } else
                    {
                        fillRect(screenGraphics, 2115632, 15, 184 + j1 * 14, 210, 13);
                        titleFont.drawFrameDefault(screenGraphics, 45, 91, 190 + j1 * 14, 0);
                        titleFont.drawFrameDefault(screenGraphics, 47, 170, 190 + j1 * 14, 0);
                    }
                    int l1 = menuItems[j1];
                    // The bar colour is chosen by the item's current level in levelIndex.
                    int j2 = colorTable[l1][levelIndex[l1]];
                    fillRect(screenGraphics, j2, 108, 189 + j1 * 14, 49, 6);
                    int l2 = listItems[j1];
                    bodyFont2.drawTextAt(screenGraphics, getStringAt(1, l2), 23, 184 + j1 * 14 + 6, 6);
                }
            } else
            {
                drawScreenWithBackground((String)null, 14, 13);
                String title = getStringAt(1, listItems[0]);
                drawHeader(title, -1, 30, -1, -1);
            }
    }

    private static void drawStatsPanel(int x, int y) {
        int k1 = 87;
        int l1 = 47;
        int i2 = 105;
        int j2 = 125;
        int l2 = 0x204830;
        Graphics g = screenGraphics;
        int i = j2;
        int j = i2;
        int k = k1;
        int l = l1;
        int i1 = l2;
        // outline with the corners left out
        g.setColor(i1);
        // Each edge stops one pixel short of the corners of the 87 by 47 box at (125, 105).
        g.drawLine(1 + i, j, (i + k) - 2, j);
        g.drawLine(1 + i, (j + l) - 1, (i + k) - 2, (j + l) - 1);
        g.drawLine(i, 1 + j, i, (j + l) - 2);
        g.drawLine((i + k) - 1, 1 + j, (i + k) - 1, (j + l) - 2);

        int i3;
        for(i3 = 0; i3 < 3; i3++) {
            fillRect(screenGraphics, 2115632, 127, 108 + i3 * 14, 83, 13);
        }
        bodyFont2.drawTextAt(screenGraphics, playerName, 166, 115, 3);
        bodyFont2.drawTextAt(screenGraphics, labelTexts[selectedCols], 132, 129, 6);
        titleFont.setFrame(0);
        titleFont.drawFrameDefault(screenGraphics, 22 + selectedCols, 185, 124, 0);
        bodyFont2.drawTextAt(screenGraphics, getStringAt(1, 354), 132, 143, 6);
        // The shown day counts 52 per chapter; for example, chapter 1 with dayIndex 3 shows 56.
        bodyFont2.drawTextAt(screenGraphics, String.valueOf(highlightRow + 1 + selectedRows * 52), 196, 143, 10);
    }

    /**
     * Returns -1 below priceBands[0], j + 1 for a value in [priceBands[j], priceBands[j + 1]), and
     * 5 at or above priceBands[4]. With bands {0, 100, 200, 300, 400}, 150 gives 2.
     */
    private static int bandIndexOf(int i)
    {
        if(i < itemBonuses[0])
            return -1;
        for(int j = 0; j < 4; j++)
        {
            if(i >= itemBonuses[j] && i < itemBonuses[j + 1])
                return j + 1;
        }

        return 5;
    }

    /**
     * Gives 20 per band passed plus a linear share of the current band, so results run from 20 to
     * 99, with 100 at the top. With bands {0, 100, 200, 300, 400}, 150 gives 1 * 20 + 20 + 50 * 20
     * / 100 = 50.
     */
    private static int bandProgress(int i)
    {
        if(i < itemBonuses[0])
            return -1;
        for(int j = 0; j < 4; j++)
        {
            if(i >= itemBonuses[j] && i < itemBonuses[j + 1])
                return j * 20 + 20 + (i - itemBonuses[j]) * 20 / (itemBonuses[j + 1] - itemBonuses[j]);
        }

        return 100;
    }

    /**
     * One band index per stat for the first six currentStats; -1 for a value below the first
     * threshold is stored as byte -1.
     */
    static byte[] computeBandLevels()
    {
        byte byte0 = 6;
        byte abyte0[] = new byte[byte0];
        for(int i = 0; i < byte0; i++)
            abyte0[i] = (byte)bandIndexOf(currentStats[i]);

        return abyte0;
    }

    private static void clampPrices()
    {
        // Bounds counterC + priceDelta between delayToRating(200) and delayToRating(1) by trimming
        // priceDelta, leaving counterC itself unchanged.
        if(counterC + priceDelta > delayToRating(1))
            priceDelta = delayToRating(1) - counterC;
        else
        if(counterC + priceDelta < delayToRating(200))
            priceDelta = delayToRating(200) - counterC;
        priceTrend = priceDelta;
        // Stats above the top threshold are capped at priceBands[4].
        for(int i = 0; i < menuLabelsF.length; i++)
            if(currentStats[i] > itemBonuses[4])
                currentStats[i] = itemBonuses[4];

    }

    private static void stepPriceTowardTarget()
    {
        // i is 1 while the price is falling.
        int i = priceTrend < 0 ? 1 : 0;
        if(priceDelta != 0)
        {
            int j;
            // The step is a 24th of the original change, with at least one unit in its direction.
            // A trend of 100 steps by 4, and a trend of 10 steps by 1.
            if((j = priceTrend / 24) == 0)
                j = i != 0 ? -1 : 1;
            // When the next step would reach or pass zero, the whole remainder is applied, so
            // counterC lands exactly on its target.
            if((i == 0 && priceDelta - j <= 0) || (i != 0 && priceDelta - j >= 0))
            {
                counterC += priceDelta;
                priceDelta = 0;
            } else
            {
                counterC += j;
                priceDelta -= j;
            }
        } else
        {
            int k = 1;
            // Only once the price has settled and every shown stat has caught up does a key in the
            // mask set state 99.
            for(int l = 0; l < 6; l++)
                if(bestScores[l] != currentStats[l])
                    k = 0;

            if(k != 0 && (keysPressed & 0x50020) != 0)
                setState(99);
        }
        // bestScores climbs by 3 per call toward currentStats and snaps when within 3. A value
        // above its target also snaps down at once, because the +3 test then holds.
        for(int i1 = 0; i1 < 6; i1++)
        {
            if(bestScores[i1] + 3 >= currentStats[i1])
                bestScores[i1] = currentStats[i1];
            else
                bestScores[i1] += 3;
        }

    }

    private static void drawPriceChart()
    {
        int barWidthA = arrowImage2.getPartCount(8);
        int barWidthB = arrowImage2.getPartCount(7);
        boolean allSettled = priceDelta == 0;
        int lineHeight = arrowImage2.getMaxY(49);
        int barHeight = arrowImage2.getMaxY(6);
        int stat = 0;
        String label = null;
        fillRect(screenGraphics, 0, 0, 0, 240, 320);
        drawScreenWithBackground(getStringAt(0, 99), -1, -1);

        // counterC lies between the ratings of the current level and the level below, which bound
        // the level bar.
        int priceLevel = ratingToDelay(counterC);
        int rangeLow = delayToRating(priceLevel);
        int rangeHigh = delayToRating(priceLevel - 1);
        drawFrame(47, 88, 145, 48, -1);
        bodyFont2.setFrame(0);
        bodyFont2.drawTextAt(screenGraphics, playerName, 47 + 145 / 2, 88 + (lineHeight >> 1), 3);
        drawRepeatedRows(47 + 2, 88 + lineHeight + 2, 141, 10, 1, 3, 0x331fb7);
        int j2 = 88 + lineHeight + 1 + 5;
        label = (new StringBuffer()).append(getStringAt(0, 101)).append(" ").append(priceDelta).toString();
        bodyFont2.drawTextAt(screenGraphics, label, 47 + 2 + 2, j2, 6);
        j2 += 11;
        int k2 = 0;
        if(priceLevel > 1)
        {
            // Fills the bar in proportion to counterC's place in that range. For example, with 11
            // steps, a range of 0 to 50 and counterC 25, the fill is 10 * 25 / 50 = 5. There is no
            // bar at level 1.
            k2 = (barWidthA - 1) * (counterC - rangeLow) / (rangeHigh - rangeLow);
            arrowImage2.drawFrameAt(screenGraphics, 8, k2, 47 + 2 + 2, j2 - (barHeight >> 1));
        }
        j2 += 11;
        label = (new StringBuffer()).append(getStringAt(0, 102)).append(": ").append(priceLevel).append("/").append(200).toString();
        bodyFont2.drawTextAt(screenGraphics, label, 47 + 2 + 2, j2, 6);
        drawFrame(47, 150, 145, 81, -1);
        bodyFont2.drawTextAt(screenGraphics, playerName, 47 + 145 / 2, 88 + (lineHeight >> 1), 3);
        drawRepeatedRows(47 + 2, lineHeight + 150 + 2, 141, 10, 1, 6, 0x331fb7);
        j2 = lineHeight + 150 + 2 + 5;
        int k = 0;
        int nextBand = 0;
        int low = 0;
        int high = 0;
        for(int i = 0; i < menuLabelsF.length; i++)
        {
            if(bestScores[i] != currentStats[i])
                allSettled = false;
            // Each stat bar shows progress within its current band and is left out at the top
            // band, 5.
            k = bandIndexOf(bestScores[i]);
            nextBand = bandProgress(bestScores[i]);
            if(k != 5)
            {
                low = itemBonuses[k - 1];
                high = itemBonuses[k];
            }
            StringBuffer sb = new StringBuffer(menuLabelsF[i]).append(" ").append(" ").append(nextBand);
            bodyFont2.drawTextAt(screenGraphics, sb.toString(), 47 + 2 + 2, j2, 6);
            if(k != 5)
            {
                stat = (barWidthB - 1) * (bestScores[i] - low) / (high - low);
                arrowImage2.drawFrameAt(screenGraphics, 7, stat, 47 + 2 + 2 + 77, j2 - (barHeight >> 1));
            }
            j2 += 11;
        }

        // Soft key 11 appears only when the price has settled and every stat has caught up.
        drawSoftKeys(-1, allSettled ? 11 : -1, true);
    }

    static void resume(boolean flag) {
        reloadStage(flag, false);
    }

    private static void reloadStage(boolean flag, boolean flag1)
    {
        byte byte0;
        // priceDelta is recomputed only when the selected entry is below 23; otherwise the
        // existing value goes into clamping.
        if((byte0 = actionTable[highlightRow][highlightCol]) < 23) priceDelta = computePriceDelta();
        clampMorale(counterB);
        advanceFrame();
        // When flag is false, the current sound is stopped and sound 0 is started.
        if(!flag)
        {
            stopCurrentSound();
            playSound(0, false);
        }
        // flag1 sends screen 26 through queueScreen; otherwise state 26 is set directly.
        if(flag1) queueScreen(26);
        else
            setState(26);
        resetRecord(4);
        resetRecord(5);
    }

    private static int computePriceDelta()
    {
        // Picks a column in the 11-byte record at currentRecord: 7 + currentRound for direction
        // -1, 10 for direction 1, and none otherwise. For example, record 2 with direction 1
        // returns 10 * menuBytes[32].
        int idx = 7;
        if(lastDirection == -1)
            idx += currentRound;
        else
        if(lastDirection == 1) idx += 3;
        else
            idx = -1;
        if(idx != -1)
            return 10 * menuBytes[currentRecord * 11 + idx];
        else
            return 0;

    }

    static void fillScreenRect(int i, int j, int k, int l, int i1)
    {
        // The colour stays set on screenGraphics for whatever draws next.
        screenGraphics.setColor(i);
        screenGraphics.fillRect(j, k, l, i1);
    }
    private static void queueScreen(int i)
    {
        // When false, the target is kept in pendingScreen and state 61 is set in its place.
        if(!sinReverse)
        {
            fadeLevel = i;
            setState(61);
        } else
        {
            setState(i);
        }
    }

    // ---- from GameCanvas.9.java ----
    /*
     * Runs the menu screens and a knockout bracket of card matches for a Canvas game, all through
     * static state. startRound prepares a run and dealCards fills the card slots in cardIds and
     * cardRanks. playTrick then writes each result into the per-level scores in gridFlags, simulating
     * the other matches weighted by cardScore. When a cycle of levels completes, playTrick deals a new
     * bracket that keeps the player's cards. drawBracket and drawHand paint that shared state. Screen
     * navigation keeps a fixed-size history: pushState2 saves cursor and scroll before enterScreen
     * zeroes them, and popState2 restores them afterwards.
     */

    /**
     * Draws the cards top to bottom at the left edge, reading slots 0 to cardCount - 1. Each card
     * is frame 2 of headerPainter with its label centred on it, and animatorK is placed just right
     * of the card at bonusLeft.
     */
    private static void drawHand(int startX, int startY, int startCardIndex, int cardCount) {
        int cardWidth = labelFont.getMaxX(2);
        int cardHeight = labelFont.getMaxY(2);

        bodyFont2.setFrame(0);

        int cardY = startY;
        for (int i = 0; i < cardCount + 0; i++)
        {
            String word = getLabel(cardIds[i], cardRanks[i][0], cardRanks[i][1]);

            labelFont.drawFrameDefault(screenGraphics, 2, 0, cardY, 0);

            // A slot whose label is null gets only its frame.
            if (word != null) {
                bodyFont2.drawTextAt(screenGraphics, word.toUpperCase(), 0 + (cardWidth >> 1), cardY + (cardHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }

            if (i == maxCol) {
                int handY = cardY;

                // Outside pair play the pointer sits at the card's vertical middle, 12 px lower
                // for odd slots; e.g. cardHeight 20 and slot 3 give cardY + 22.
                if (!isInProgress())
                {
                    if (maxCol % 2 == 1)
                    {
                        handY += 12 + cardHeight / 2;
                    } else {
                        handY += cardHeight / 2;
                    }
                } else {
                    // In pair play the offset depends on whether the pair index bonusLeft / 2 is
                    // odd and on which card of the pair this is. E.g. slot 3, the second card of
                    // pair 1, gives cardY + 12, and slot 2 gives cardY + cardHeight + 12.
                    if (maxCol / 2 % 2 == 1) {
                        if (maxCol % 2 == 1) {
                            handY += 12;
                        } else {
                            handY += cardHeight + 12;
                        }
                    } else {
                        if (maxCol % 2 == 1) {
                            handY += -1;
                        } else {
                            handY += cardHeight + 0;
                        }
                    }
                }

                markerSprite.advanceWith(cardWidth + 0, handY);
            }

            // in pair play the two cards of a pair sit closer together
            if ((isInProgress()) && (i % 2 != 1)) {
                // With card height 20 in pair play the cards start at 0, 21, 46 and 67.
                cardY += cardHeight + 1;
            } else {
                cardY += cardHeight + 5;
            }
        }

        bodyFont2.setFrame(0);
    }

    /**
     * True when any match at this level has a recorded score; playTrick uses it so a level's other
     * matches are simulated only once.
     */
    private static boolean hasMarks(int seatIndex) {
        for (int p = 0; p < gridFlags[seatIndex].length; p++) {
            if (gridFlags[seatIndex][p] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zeroes every score and resets the round counters, but leaves the dealt cards, bonusLeft,
     * flagA and flagC as they are, so the next playTrick starts again at the first level.
     */
    private static void clearMarks() {
        for (int seatIndex = 0; seatIndex < gridFlags.length; seatIndex++) {
            for (int pegIndex = 0; pegIndex < gridFlags[seatIndex].length; pegIndex++) {
                gridFlags[seatIndex][pegIndex] = 0;
            }
        }

        currentRound = 0;
        pendingFlag = false;
        lastDirection = 0;
        counterB = 0;
    }

    /**
     * Records the result of the current match; the other matches of the round
     * are decided at random, weighted by the card scores.
     */
    static void playTrick(int trickScore1, int trickScore2) {
        int seatIndex;

        // The first result at a level simulates every match there, including the player's, whose
        // two entries are overwritten below.
        if (!hasMarks((seatIndex = currentSeat()))) {
            for (int p = 0; p < gridFlags[seatIndex].length; p += 2) {
                int m = 0;
                int o = 0;
                // winnerSlot traces which first-level entry reached each side of match p at this
                // level.
                int patchRent = winnerSlot(seatIndex, p);
                int lastPatch = winnerSlot(seatIndex, p + 1);

                // In pair play a first-level entry is two cards, at indexes 2k and 2k + 1, and
                // both card scores are summed.
                if (isInProgress()) {
                    patchRent <<= 1;
                    lastPatch <<= 1;
                }

                m += cardScore(cardIds[patchRent], cardRanks[patchRent][0] != -1);
                o += cardScore(cardIds[lastPatch], cardRanks[lastPatch][0] != -1);
                if (isInProgress()) {
                    m += cardScore(cardIds[patchRent + 1], cardRanks[patchRent + 1][0] != -1);
                    o += cardScore(cardIds[lastPatch + 1], cardRanks[lastPatch + 1][0] != -1);
                }

                // Side p wins when the random draw lands below m, so m 60 against o 40 gives it
                // about a 60 % chance; the winner is marked 2 and the loser stays 0.
                if (randomInRange(0, m + o) < m) {
                    gridFlags[seatIndex][p] = 2;
                } else {
                    gridFlags[seatIndex][p + 1] = 2;
                }
            }
        }

        // The player's own match takes the given scores: trickScore1 for the player's entry and
        // trickScore2 for the opponent.
        int f = slotOf(seatIndex);
        gridFlags[seatIndex][f] = (byte) trickScore1;
        gridFlags[seatIndex][partnerOf(f)] = (byte) trickScore2;

        // Only a strict win advances the round; a tie counts as a loss.
        if (trickScore1 > trickScore2) {
            lastDirection = 1;
            currentRound++;

            // When the next round lands back on the first level of a cycle and rounds remain, a
            // new bracket is dealt that keeps the player's cards.
            int nextSeat = currentSeat();
            int firstSeat = 3 - dealerOffset();
            if (currentRound < flagC && nextSeat == firstSeat) {
                // The player's card triples are copied out first because clearSlots empties every
                // slot.
                loadSlot(cellBufferA, maxCol);
                if (isInProgress()) {
                    loadSlot(cellBufferB, partnerOf(maxCol));
                }

                clearSlots();
                // The player may land on any card index of the new deal, e.g. 0 to 7 for a full
                // three-level cycle outside pair play.
                maxCol = randomInRange(0, bitForLevel(dealerOffset()) - 1);

                storeSlot(cellBufferA, maxCol);

                if (isInProgress()) {
                    storeSlot(cellBufferB, partnerOf(maxCol));
                }

                // flagA rises before the deal, so unnamed opponent cards become more likely from
                // now on.
                flagA++;
                // bonusLeft is already set here, so dealCards fills only the other slots.
                dealCards(bitForLevel(dealerOffset()), -1, -1);

                if (selectionDone) {
                    updateTeamStats();
                }
            }
        } else {
            lastDirection = -1;
        }

        // With audio available the scores and Cache values are added into countA and counterB
        // before the calls with codes 3, 4 and 5; otherwise codes 6 and 7 are used.
        if (selectionDone) {
            countA[2] += trickScore1;
            countA[3] += trickScore2;
            countA[4] += (BattleScreen.matchStats[2][0] + BattleScreen.matchStats[6][0]);
            countA[5] += BattleScreen.matchStats[9][0];
            counterB += BattleScreen.totalShots;

            accessRecord(true, 3);
            accessRecord(true, 4);
            resetRecord(5);
            return;
        }

        accessRecord(true, 6);
        resetRecord(7);
    }

    /**
     * Prepares a run of targetRound matches: it sets the levels per cycle for the play mode, frees
     * all card kinds and empties the bracket and the slots. bonusLeft -1 makes the next dealCards
     * choose the player's slot. It has to run before the level methods, which divide by flagD.
     */
    private static void startRound(int targetRound) {
        flagC = targetRound;
        currentRound = 0;
        flagA = 0;
        maxCol = -1;

        // E.g. targetRound 6 outside pair play gives two full cycles of three levels.
        flagD = isInProgress() ? 2 : 3;

        for (int i = 0; i < slotNames.length; i++) {
            slotNames[i] = 0;
        }

        clearSlots();
    }

    /**
     * Draws one level of the bracket and recurses into the next level.
     * @param x            left edge of this level
     * @param y            top edge of this level
     * @param width        horizontal length of a level
     * @param height       height of this level
     * @param bracketScore scores per level and slot
     * @param level        level to draw
     * @param color1       colour of lines not yet won
     * @param color2       colour of the winner's lines
     */
    private static void drawBracket(int x, int y, int width, int height,
                                    byte[][] bracketScore, int level, int color1, int color2) {

        int barX = x + width;

        // slot is the last index at this level, step is the gap between entries and halfStep is
        // half of it, rounded up; e.g. height 70 with 8 entries gives step 10 and halfStep 5.
        int slot = bracketScore[level].length - 1;
        int step = height / slot;
        int halfStep = step + 1 >> 1;

        for (int i = 0; i <= slot; i += 2) {
            int topColor = color1;
            int bottomColor = color1;

            // the winner of a pair gets the highlight colour
            if (bracketScore[level][i] > bracketScore[level][i + 1]) {
                topColor = color2;
            } else if (bracketScore[level][i] < bracketScore[level][i + 1]) {
                bottomColor = color2;
            }

            // Entry positions divide the height evenly; with height 70 and slot 7, pair 0/1 sits
            // at y and y + 10 and joins at y + 5.
            int barY1 = y + i * height / slot;
            int barY2 = y + (i + 1) * height / slot;
            int midY = (barY1 + barY2) >> 1;

            screenGraphics.setColor(topColor);
            screenGraphics.drawLine(x, barY1, barX, barY1);
            screenGraphics.drawLine(barX, barY1, barX, midY);

            screenGraphics.setColor(bottomColor);
            screenGraphics.drawLine(x, barY2, barX, barY2);
            screenGraphics.drawLine(barX, barY2, barX, midY);

            int currSeat = currentSeat();
            int playerSlot = slotOf(level);

            // One level below the current one, the joint of the match the player's entry won
            // becomes the marker point.
            if ((level == currSeat - 1) && (((i == playerSlot) && (topColor == color2)) || ((i + 1 == playerSlot) && (bottomColor == color2)))) {
                int markerX = x + width;
                int markerY = midY;
                boundsBuffer[0] = markerX;
                boundsBuffer[1] = markerY;
            }

            // the current match is drawn growing with the animation progress
            if (level == currSeat && (i == playerSlot || i + 1 == playerSlot)) {
                screenGraphics.setColor(color2);
                // The horizontal lines grow first; once bracketProgress passes width, both
                // verticals rise toward the joint, capped at halfStep.
                if (drawCounter < width) {
                    screenGraphics.drawLine(x, barY2, x + drawCounter, barY2);
                    screenGraphics.drawLine(x, barY1, x + drawCounter, barY1);
                } else {
                    int rise = drawCounter - width;

                    if (rise >= halfStep) {
                        rise = halfStep;
                    }

                    screenGraphics.drawLine(x, barY2, barX, barY2);
                    screenGraphics.drawLine(barX, barY2, barX, barY2 - rise);
                    screenGraphics.drawLine(x, barY1, barX, barY1);
                    screenGraphics.drawLine(barX, barY1, barX, barY1 + rise);

                    if (rise == halfStep) {
                        pendingFlag = true;
                    }
                }
            }
        }

        // The last level, with two entries, draws the final line to the right. Otherwise the next
        // level starts half a gap lower and one gap shorter, so its entries sit on this level's
        // joints. With the numbers above, y + 5 and height 60 place four entries at y + 5, y + 25,
        // y + 45 and y + 65. The recursion reads gridFlags whatever array was passed in.
        if (slot == 1) {
            screenGraphics.setColor(color1);
            int midY = y + (height >> 1);
            screenGraphics.drawLine(barX, midY, barX + width, midY);
        } else {
            drawBracket(barX, y + height * 1 / (slot << 1),
                width, height * (slot - 1) / slot, gridFlags, level + 1, color1, color2);
        }

        // This runs once per level drawn, so a frame that draws three levels advances the
        // animation by three.
        drawCounter++;
    }

    /**
     * Gives the player's entry at a level: bonusLeft is shifted right once per level above the
     * cycle's first, plus once more in pair play. + binds tighter than >>, so in pair play
     * bonusLeft 5 at level 2, with first level 1, gives 5 >> 2 = 1.
     */
    private static int slotOf(int level) {
        return maxCol >> (level - (3 - dealerOffset())) + (isInProgress() ? 1 : 0);
    }

    /**
     * Follows the winners back down to the cycle's first level and returns a first-level entry
     * index. At each lower level the higher of entries 2k and 2k + 1 wins, and a tie goes to 2k.
     * E.g. level 1, score 1 compares level-0 entries 2 and 3 and returns 3 if 3 is higher.
     */
    private static int winnerSlot(int level, int score) {
        if (level == 3 - dealerOffset()) {
            return score;
        }

        int opponent_score = score << 1;

        if (gridFlags[level - 1][opponent_score] < gridFlags[level - 1][opponent_score + 1]) {
            opponent_score++;
        }

        return winnerSlot(level - 1, opponent_score);
    }

    /**
     * Gives the bracket level of the current match: the cycle's first level plus the round within
     * the cycle. E.g. flagC 3 outside pair play maps rounds 0, 1 and 2 to levels 0, 1 and 2.
     */
    private static int currentSeat() {
        return (3 - dealerOffset()) + (currentRound % flagD);
    }

    /**
     * Gives the number of levels in the current cycle: a full flagD while whole cycles remain,
     * then the remainder. E.g. flagD 3 and flagC 4 give 3 for rounds 0 to 2, and 1 for round 3,
     * which is then only the final at level 2.
     */
    private static int dealerOffset() {
        if (currentRound / flagD < flagC / flagD) {
            return flagD;
        } else {
            return flagC % flagD;
        }
    }

    /**
     * Gives the card slots in a bracket of this many levels: 2 to the power of the levels, doubled
     * in pair play; e.g. 3 levels give 8, and pair play with 2 levels also gives 8.
     */
    private static int bitForLevel(int level) {
        return 1 << (level + (isInProgress() ? 1 : 0));
    }

    /**
     * Copies a slot's kind and name pair into a three-element buffer; storeSlot writes such a
     * buffer back, narrowing each value to a byte.
     */
    private static void loadSlot(int[] dst, int idx) {
        dst[0] = cardIds[idx];
        dst[1] = cardRanks[idx][0];
        dst[2] = cardRanks[idx][1];
    }

    private static void storeSlot(int[] src, int idx) {
        cardIds[idx] = (byte) src[0];
        cardRanks[idx][0] = (byte) src[1];
        cardRanks[idx][1] = (byte) src[2];
    }

    /**
     * Allocates new zeroed score arrays of 8, 4 and 2 entries and marks every card slot empty with
     * -1. slotNames is kept, so kinds dealt earlier stay out of the free count.
     */
    private static void clearSlots() {
        gridFlags = new byte[3][];
        gridFlags[0] = new byte[8];
        gridFlags[1] = new byte[4];
        gridFlags[2] = new byte[2];

        for (int i = 0; i < cardIds.length; i++) {
            cardIds[i] = -1;
            cardRanks[i][0] = -1;
            cardRanks[i][1] = -1;
        }
    }

    /**
     * When forced, makes the same end-of-match calls as playTrick and, without audio, also zeroes
     * menuState[0]; pushState(57) runs in every case.
     */
    private static void finishRound(boolean forceStageClear) {
        if (forceStageClear) {
            if (selectionDone) {
                accessRecord(true, 3);
                accessRecord(true, 4);
                resetRecord(5);
            } else {
                seatCounts[0] = 0;
                accessRecord(true, 6);
                resetRecord(7);
            }
        }

        pushState(57);
    }

    /**
     * Deals the cards of the round.
     * @param cardCount     number of slots to fill
     * @param requiredLevel card kind for the player's slot, or -1 for a random one
     * @param requiredRank  not used
     */
    private static void dealCards(int cardCount, int requiredLevel, int requiredRank) {
        // Only the first deal of a run picks the player's slot and kind; later cycles arrive with
        // bonusLeft already placed by playTrick.
        if (maxCol == -1) {
            maxCol = randomInRange(0, cardCount - 1);
            if (requiredLevel == -1) {
                requiredLevel = randomInRange(0, 9);
            }

            cardIds[maxCol] = requiredLevel;
            slotNames[requiredLevel] = 1;

            if (isInProgress()) {
                int tmp;

                // In pair play the partner card gets another kind, drawn again and again until
                // slotNames shows it unused.
                do {
                    tmp = randomInRange(0, 9);
                } while (slotNames[tmp] != 0);

                cardIds[partnerOf(maxCol)] = tmp;
                slotNames[tmp] = 1;
            }
        }

        // maxMeld is the number of full cycles, e.g. 2 for flagC 6 and flagD 3.
        int maxMeld = flagC / flagD;

        for (int i = 0; i < cardCount; i++) {
            if (cardIds[i] == -1) {
                // Counts the unused kinds, then takes the r-th of them, so each free kind is
                // equally likely; e.g. with kinds 0, 2 and 5 free, r 1 gives kind 2.
                int free = 0;
                for (int k = 0; k < 10; k++) {
                    if (slotNames[k] == 0) {
                        free++;
                    }
                }

                int choice = -1;
                if (free != 0) {
                    int r = randomInRange(0, free - 1);
                    int pick = 0;

                    for (int k = 0; k < 10; k++) {
                        if (slotNames[k] != 0) {
                            continue;
                        }
                        if (pick == r) {
                            choice = k;
                            break;
                        }
                        pick++;
                    }
                }

                // A free kind is dealt unnamed with a chance of about (flagA + 1) / maxMeld and is
                // then marked used; with maxMeld 2 that is about half in the first cycle and
                // certain from the second.
                boolean useThreat = (choice != -1) && (randomInRange(1, maxMeld) <= flagA + 1);
                if (useThreat) {
                    slotNames[choice] = 1;
                } else {
                    // Otherwise the card gets a name and its kind is not marked used; if all ten
                    // kinds are taken, the kind is random and may repeat.
                    if (choice == -1) {
                        choice = randomInRange(0, 9);
                    }

                    int levelFlag = 0;
                    int cardFlag = 0;

                    // pick a name pair that no slot uses yet
                    do {
                        levelFlag = randomInRange(0, helpLines.length - 1);
                        cardFlag = randomInRange(0, aboutLines.length - 1);

                        int s;
                        for (s = 0; s < cardRanks.length; s++) {
                            if ((int) cardRanks[s][0] == levelFlag && (int) cardRanks[s][1] == cardFlag) {
                                break;
                            }
                        }

                        if (s == cardRanks.length) {
                            cardRanks[i][0] = (byte) levelFlag;
                            cardRanks[i][1] = (byte) cardFlag;
                            break;
                        }
                    } while (true);
                }

                cardIds[i] = choice;
            }
        }
    }

    /**
     * Returns the strength of a card; reduced to 66 % when the flag is set.
     */
    private static int cardScore(int cardType, boolean hoverFocus) {
        int earned = 0;

        // Kind 11 has a fixed strength of 100 without a table lookup.
        if (cardType == 11) {
            return 100;
        }

        // The strength is the sum of five entries from each table row; e.g. a sum of 60 drops to
        // 39 when named, because of integer division.
        for (int probe = 0; probe < 5; probe++) {
            earned += byteTable2DA[cardType][probe];
            earned += byteTable2DB[cardType][probe];
        }

        if (hoverFocus) {
            earned = earned * 66 / 100;
        }

        return earned;
    }

    /**
     * Gives the other member of an even/odd pair: 4 and 5, or 7 and 6.
     */
    private static int partnerOf(int i) {
        return (i & 1) == 0 ? i + 1 : i - 1;
    }

    /**
     * Applies only in mode 6 or when audio is available; true while the current match is the last
     * of the run, e.g. flagC 3 with currentRound 2.
     */
    static boolean isRoundOver() {
        if (menuDepth != 6 && !selectionDone) {
            return false;
        }

        return currentRound == flagC - 1;
    }

    /**
     * Draws the 3x3 number pad centred on the given point.
     */
    static void drawNumberPad(int centerX, int centerY, int kind, int highlightedIndex, int leftOffset, int centerOffset, int rightOffset, boolean includeZero, boolean onlyDirectionals) {
        // Arrow sprites are used only when kind is 0 and the command code at stateIndex is 40.
        boolean useArrows = commandCodes[stateIndex] == 40;
        SpriteSheet font = kind == 2 ? bodyFont2 : smallFont;
        // Keys are 12 px apart for kind 2, 23 px for kind 0 and 20 px otherwise; height is the
        // circle radius used by kind 1.
        int spacing = kind == 2 ? 12 : 20;

        if (kind == 0) {
            spacing += 3;
        }

        int height = (kind == 2) ? 5 : 9;

        int[] xOff = new int[]{centerX - spacing, centerX, centerX + spacing};
        // leftOffset moves the top row, centerOffset the middle row and rightOffset the bottom
        // row; the two outer rows are pulled 2 px toward the centre.
        int[] yOff = new int[]{(centerY - spacing) + 2 + leftOffset, centerY + centerOffset, centerY + spacing - 2 + rightOffset};

        screenGraphics.setColor(16755989);

        // Index i is key i + 1, in column i % 3 and row i / 3; e.g. i 5 is key 6, at the right of
        // the middle row.
        for (int i = 0; i < 9; i++) {
            // Key 5 is drawn only when includeZero is set, and onlyDirectionals keeps just keys 4
            // and 6.
            if ((!((i + 1 == 5) && !includeZero)) && ((!onlyDirectionals) || (i + 1 == 4 || i + 1 == 6))) {

                if (kind == 0 && useArrows) {
                    if (highlightedIndex != -1) {
                        // Sprite numbers skip the centre key, so keys 1 to 4 map to 22 to 25 and
                        // keys 6 to 9 to 26 to 29. The matching sprite is drawn in style 1, and
                        // the style is reset right after.
                        if (22 + (i >= 4 ? i - 1 : i) == highlightedIndex) {
                            titleFont.setFrame(1);
                        }
                    }

                    titleFont.drawFrameAt(screenGraphics, 22 + (i >= 4 ? i - 1 : i), 0, xOff[i % 3], yOff[i / 3]);
                    titleFont.setFrame(0);
                } else if (kind == 1) {
                    // Kind 1 draws a filled circle of radius height behind each digit, in the
                    // colour set above.
                    screenGraphics.fillArc(xOff[i % 3] - height, yOff[i / 3] - height, height << 1, height << 1, 0, 360);
                }

                // Anchor 3 is HCENTER | VCENTER, which centres the digit on the key point.
                font.drawTextAt(screenGraphics, String.valueOf(i + 1), xOff[i % 3], yOff[i / 3], 3);
            }
        }
    }

    /**
     * Opens a screen and remembers the current one, saving its id, cursor and scroll before
     * enterScreen zeroes them. The last array slot is never filled, so at the limit the new screen
     * opens without saving the one it replaced.
     */
    private static void pushState2(int pendingState) {
        clearKeyState();

        needsRedraw = true;

        if (listCount < (savedItemA.length - 1)) {
            savedMenuIds[listCount] = listIndex;
            savedItemA[listCount] = listTop;
            savedItemB[listCount] = listSize;
            listCount++;
        }

        enterScreen(pendingState);
    }

    /**
     * Returns to the last saved screen, restoring cursor and scroll after enterScreen because it
     * zeroes them. With an empty history the current screen stays, but selections, scroll offset
     * and animation frame are still reset.
     */
    private static void popState2() {
        needsRedraw = true;

        clearKeyState();

        if (listCount > 0) {
            listCount--;

            listIndex = savedMenuIds[listCount];
            enterScreen(savedMenuIds[listCount]);

            listTop = savedItemA[listCount];
            listSize = savedItemB[listCount];
        }

        clearSelections(-1, rootMenu);
        hintIndex = 0;
        animFrame = 0;
    }

    /**
     * Forgets the current screen and the history: no item table, screen -1 and depth 0.
     */
    private static void resetHistory() {
        listTop = 0;
        listSize = 0;
        listItems = null;
        listIndex = -1;
        listCount = 0;
    }

    /**
     * Goes to screen 1 whatever targetState is and empties the history by zeroing screenDepth;
     * later pushes overwrite the old saved entries.
     */
    private static void resetToState(int targetState) {
        clearKeyState();
        enterScreen(1);
        listCount = 0;
    }

    /**
     * Maps a screen id to its item table. Screen 1 depends on PlatformInfo.isEnabled(), and some
     * ids share a table (7 and 10, 4 and 22, 23 and 50). Ids 26 and 27 and any unlisted id give
     * null, so those screens have no item list.
     */
    private static int[] selectTable(int listIndex) {
        int[] entry = null;

        switch (listIndex) {
            case 0:
                entry = menuItemsA;
                break;
            case 1:
                if (PlatformInfo.isEnabled()) {
                    entry = menuItemsB;
                    break;
                }
                entry = menuItemsC;
                break;
            case 2:
                entry = menuItemsD;
                break;
            case 3:
                entry = menuItemsE;
                break;
            case 4:
                entry = menuItemsF;
                break;
            case 5:
                entry = costs;
                break;
            case 6:
                entry = menuItemsG;
                break;
            case 7:
                entry = menuItemsI;
                break;
            case 10:
                entry = menuItemsI;
                break;
            case 11:
                entry = menuItemsJ;
                break;
            case 12:
                entry = menuItemsK;
                break;
            case 13:
                entry = barPositions;
                break;
            case 14:
                entry = slotIconsB;
                break;
            case 15:
                entry = buttonIds;
                break;
            case 16:
                entry = gemIdsC;
                break;
            case 17:
                entry = cursorIds;
                break;
            case 18:
                entry = barOffsets;
                break;
            case 19:
                entry = gemIdsE;
                break;
            case 20:
                entry = menuItemsQ;
                break;
            case 21:
                entry = menuItemsL;
                break;
            case 22:
                entry = menuItemsF;
                break;
            case 23:
                entry = menuItemsM;
                break;
            case 24:
                entry = menuItemsN;
                break;
            case 25:
                entry = menuItemsP;
                break;
            case 26:
                entry = null;
                break;
            case 27:
                entry = null;
                break;
            case 28:
                entry = menuItemsR;
                break;
            case 29:
                entry = menuItemsO;
                break;
            case 30:
                entry = menuItemsS;
                break;
            case 31:
                entry = menuItemsU;
                break;
            case 32:
                entry = menuItemsV;
                break;
            case 34:
                entry = menuItemsW;
                break;
            case 35:
                entry = menuItemsX;
                break;
            case 40:
                entry = menuItemsY;
                break;
            case 50:
                entry = menuItemsM;
                break;
            case 60:
                entry = menuItemsT;
                break;
            case 62:
                entry = menuItemsAA;
                break;
            case 100:
                entry = menuItemsZ;
                break;
            default:
                break;
        }

        return entry;
    }

    /**
     * Switches to a new screen.
     * @param screen new screen
     */
    private static void enterScreen(int screen) {
        // Every screen change starts at the first item with no scroll, which is why popState2
        // restores cursor and scroll only afterwards.
        listTop = 0;
        listSize = 0;
        listIndex = screen;
        listItems = selectTable(screen);

        // Entering screen 1 also sets the starting values of the splash and popup fields.
        if ((screen == 1)) {
            splashY = -1;
            popupX = -83;
            popupY = 250;
            popupTimer = 84;
        }
    }

    // ---- from GameCanvas.10.java ----
    /*
     * Runs a menu system on a 240 by 320 canvas, in which paintMenu draws the current screen and
     * handleMenuInput reacts to the bits set in keyState, both switching on screenState. The two share
     * static state: menuItemIds holds the string ids of the current list, cursorIndex and scrollTop
     * track the position in it, and needsRedraw chooses between a full repaint and a partial one.
     * Input handlers move between screens through pushState2, pushState, popState2 and popState, and
     * write option values into flagsArr, which accessRecord persists. Helper drawers such as
     * drawOptionsScreen and drawMenuItem build the rows that both paths rely on.
     */

    // Draws the screen of the current menu state
    private static void paintMenu() {
        // Every case returns after drawing, so only one screen is painted per call.
        switch (listIndex) {
            case 50: {
                // State 50 shows a single message whose string id is the first entry of
                // menuItemIds.
                String message = getStringAt(0, listItems[0]);
                drawScreenWithBackground((String) null, 14, 13);
                drawHeader(message, -1, -1, -1, -1);
                return;
            }
            case 1: {
                Graphics graphics = screenGraphics;
                // The header art and title are drawn only on a full redraw; the clip reset below
                // then undoes any clip left by the partial draws of earlier frames.
                if (needsRedraw) {
                    drawScreenWithBackground((String) null, -1, 11);
                    arrowImage2.drawFrameDefault(screenGraphics, 4, 0, 20, 0);
                    labelFont.drawFrameDefault(screenGraphics, 3, 0, 0, 0);
                    arrowImage2.drawFrameDefault(screenGraphics, 1, 0, 212, 0);
                    arrowImage2.drawFrameDefault(screenGraphics, 5, 0, 0, 0);
                    bottomPainter.setFrame(0);
                    String title = getStringAt(0, 94).toUpperCase();
                    bottomPainter.drawTextAt(screenGraphics, title, 85, 5, 0);
                }
                graphics.setClip(0, 0, 240, 320);
                // At most eight rows are shown, and a shorter list shows all of its rows; for 5
                // items count is 5, and for 12 items it is 8.
                int count = 8 < listItems.length ? 8 : listItems.length;
                for (int i = 0; i < count; ) {
                    // Rows are 23 px apart from y 72, so row 2 sits at y 118.
                    int rowY = 72 + i * 23;
                    smallFont.getTextWidth(getStringAt(1, listItems[i + listSize]));
                    // Subtracting i * -5 adds 5 px per row, so the rows step to the right: row 0
                    // text starts at x 75 and row 3 at x 90.
                    int textX = 75 - i * -5;
                    String str = getStringAt(1, listItems[i + listSize]);
                    int textWidth = bottomPainter.getTextWidth(str);
                    // Rows are redrawn on a full redraw or when their text has to scroll
                    if (!(needsRedraw | textX + textWidth > 240)) {
                        i++;
                        continue;
                    }
                    // While splashY is positive, the selected row shows frame
                    // getPartCount(10) - splashY - 1 of animation 10, so the animation plays
                    // forward as splashY counts down; e.g. with 8 frames and splashY 3 it shows
                    // frame 4.
                    if (listTop == i + listSize) {
                        if (splashY > 0) {
                            arrowImage2.drawFrameAt(graphics, 10, arrowImage2.getPartCount(10) - splashY - 1, 40, rowY);
                        } else {
                            arrowImage2.drawFrameDefault(graphics, 3, 40 - i * -5, rowY, 0);
                        }
                    } else {
                        arrowImage2.drawFrameDefault(graphics, 2, 50 - i * -5, rowY, 0);
                    }
                    // Item 292 is drawn in palette 5, which is then reset to 1; it never takes the
                    // scrolling path below.
                    if (listItems[i + listSize] == 292) {
                        smallFont.setFrame(5);
                        smallFont.drawTextAt(graphics, str, textX, rowY + 6, 20);
                        smallFont.setFrame(1);
                    } else {
                        bottomPainter.setFrame(0);
                        // Text that would run past x 240 scrolls inside a clip running from textX
                        // to the right edge; e.g. row 1 at textX 80 with text 170 px wide ends at
                        // 250, so it scrolls.
                        if (textX + textWidth > 240) {
                            screenGraphics.setClip(textX, rowY, 240, 23);
                            draw_scrolling_line(smallFont, str, 240, rowY + 6, textX, 3, 1);
                            screenGraphics.setClip(0, 0, 240, 320);
                        } else {
                            smallFont.drawTextAt(graphics, str, textX, rowY + 6, 20);
                        }
                    }
                    if (listItems[i + listSize] == 292) {
                        blinkIndex = i;
                        // blinkX is 15 + 5 * i, the same rightward step as the row text.
                        blinkX = 15 - i * -5;
                        blinkY = rowY + 2;
                    }
                    i++;
                }
                // Cleared only after the loop, so every row is drawn during a full redraw before
                // later frames fall back to partial repaints.
                needsRedraw = false;
                // The area under the marker is restored through a small clip on every frame, and
                // the marker is then drawn only when animTick % 7 is 0 to 4, which is 5 frames out
                // of every 7.
                if (showCursor && listItems[blinkIndex + listSize] == 292) {
                    screenGraphics.setClip(blinkX - 4 - 16, blinkY, 31, 12);
                    drawScreenWithBackground((String) null, -1, 11);
                    arrowImage2.drawFrameDefault(screenGraphics, 1, 0, 212, 0);
                    screenGraphics.setClip(0, 0, 240, 320);
                    if (tickCount % 7 < 5) {
                        arrowImage2.drawFrameDefault(screenGraphics, 57, blinkX - 4, blinkY, 0);
                    }
                }
                if (popupTimer >= 0) {
                    fillRect(screenGraphics, 1613039, popupX, popupY, 83, 12);
                    fillRect(screenGraphics, 5486335, popupX, popupY + 12, 83, 22);
                    bodyFont2.setFrame(0);
                    bodyFont2.drawTextAt(screenGraphics, getStringAt(0, 229), popupX + 41, popupY + 4, 17);
                    bodyFont2.drawTextAt(screenGraphics, "" + Effects.score + " " + getStringAt(0, 230), popupX + 41, popupY + 15, 17);
                    String rankLine = getStringAt(0, 232) + getStringAt(0, 233 + Effects.getLevel());
                    bodyFont2.drawTextAt(screenGraphics, rankLine, popupX + 41, popupY + 25, 17);
                    // The popup moves right by 2 px per paint and stops at 0; from -5 it goes to
                    // -3, then -1, then 1, which is clamped to 0.
                    if (popupX < 0 && (popupX += 2) > 0) {
                        popupX = 0;
                    }
                    // On its last frame the popup requests a full redraw so the next paint erases
                    // it; popupTimer then falls to -1 and the popup stops drawing.
                    if (popupTimer == 0) {
                        needsRedraw = true;
                    }
                    popupTimer--;
                }
                labelFont.setFrame(0);
                // The up and down arrows appear only when the list holds more than the eight
                // visible rows, and each is drawn over its own freshly restored background.
                if (listItems.length > 8) {
                    screenGraphics.setClip(135, 53, 17, 12);
                    drawScreenWithBackground((String) null, -1, 11);
                    iconSprite.advanceWith(135, 53);
                    screenGraphics.setClip(135, 238, 17, 12);
                    drawScreenWithBackground((String) null, -1, 11);
                    arrowSprite.advanceWith(135, 238);
                }
                // The footer strip is restored and filled on every frame because its help text
                // follows the cursor.
                screenGraphics.setClip(0, 289, 240, 13);
                drawScreenWithBackground((String) null, -1, 11);
                fillRect(screenGraphics, 2174723, 0, 289, 240, 13);
                int textOffset = 0;
                // When PlatformInfo.isEnabled() is false, rows from 3 on take the string one id
                // further along.
                if (listTop >= 3 && !PlatformInfo.isEnabled()) {
                    textOffset = 1;
                }
                // The first two rows swap their ids: cursor 0 gives 299, cursor 1 gives 298,
                // cursor 2 gives 300, and cursor 3 gives 301, or 302 with the offset.
                int textId = 298 + listTop + textOffset;
                if (listTop == 0) {
                    textId = textOffset + 299;
                } else if (listTop == 1) {
                    textId = 298 + textOffset;
                }
                draw_scrolling_line(bodyFont2, getStringAt(1, textId), 240, 293, 0, 4);
                return;
            }
            case 2: {
                drawOptionsScreen();
                return;
            }
            case 63: {
                drawRankingScreen();
                return;
            }
            case 5:
            case 6: {
                // States 5 and 6 share a layout and differ only in the title, string 17 or 24.
                drawScreenWithBackground(getStringAt(1, listIndex == 5 ? 17 : 24), 10, 11);
                int rowY = 110;
                for (int i = 0; i < listItems.length; i++) {
                    int itemId = listItems[i];
                    boolean selected = listTop == i;
                    // Rows are 25 px apart from y 110, and every row is redrawn on every paint.
                    drawMenuItem(itemId, null, -1, rowY, 221, -1, -1, selected, true);
                    rowY += 25;
                }
                fillRect(screenGraphics, 2174723, 0, 289, 240, 13);
                return;
            }
            case 11:
            case 60: {
                drawMessageScreen();
                return;
            }
            case 64: {
                drawSummaryScreen();
                return;
            }
            case 62: {
                drawScreenWithBackground(getStringAt(1, 14), 10, 11);
                drawMenuItems(0, 147, 0);
                return;
            }
            case 26: {
                drawPageScreen();
                return;
            }
            case 27: {
                drawStatusBar();
                return;
            }
            case 4: {
                drawScreenWithBackground(getStringAt(0, 4), 10, 11);
                drawMenuItems(0, 147, 0);
                return;
            }
        }
    }

    // Handles key input for the current menu state
    private static void handleMenuInput() {
        switch (listIndex) {
            case 50: {
                // In state 50 one bit pops back to the previous state and another calls
                // GloftWT09.quit; any other key does nothing.
                if ((keysPressed & 0x20000) != 0) {
                    popState2();
                    return;
                }
                if ((keysPressed & 0x40000) != 0) {
                    GloftWT09.quit();
                    return;
                }
                return;
            }
            case 1: {
                // Navigation runs only while splashY is negative; when no selection is in
                // progress, other keys are ignored.
                if (splashY < 0) {
                    if ((keysPressed & 0x4004) != 0) {
                        --listTop;
                        // Moving up from the first item wraps to the last one and shows the final
                        // page; with 10 items, scrollTop becomes 2 and cursorIndex 9.
                        int visibleRows = 8 < listItems.length ? 8 : listItems.length;
                        if (listTop < 0) {
                            listSize = listItems.length - visibleRows;
                            listTop = listItems.length - 1;
                        } else if (listTop < listSize) {
                            --listSize;
                        }
                        resetTextX(0);
                    } else if ((keysPressed & 33024) != 0) {
                        // Moving down past the last item wraps to the top and resets the window.
                        if (++listTop > listItems.length - 1) {
                            listTop = 0;
                            listSize = 0;
                        } else if (listTop >= listSize + 8) {
                            ++listSize;
                        }
                        resetTextX(0);
                    } else if ((keysPressed & 327712) != 0) {
                        // Setting splashY to 0 makes the chosen item act on the next input call,
                        // since neither branch above applies then.
                        splashY = 0;
                    }
                    return;
                }
                // Positive values count down one step per call and force a full redraw, so the
                // highlight animation is repainted at every step.
                if (splashY != 0) {
                    --splashY;
                    needsRedraw = true;
                    return;
                }
                // gameMode keeps the chosen item id; states 11 and 60 read it later, and id 6
                // picks slot 6 there.
                menuDepth = listItems[listTop];
                switch (listItems[listTop]) {
                    case 4:
                    case 8: {
                        resetCursors();
                        // cursorRow and randomB are drawn from the same range, and randomB is
                        // redrawn until it differs from cursorRow.
                        cursorRow = randomInRange(0, 9);
                        while ((randomB = randomInRange(0, 9)) == cursorRow) {
                        }
                        startBattle();
                        return;
                    }
                    case 5: {
                        resetTextPositions();
                        // The arguments evaluate to pushState2(7) and pushState(51).
                        pushState2(10 - 3);
                        pushState(46 + 5);
                        return;
                    }
                    case 6: {
                        activeMenuA = newRootNode();
                        // The arguments evaluate to pushState2(11) and pushState(53), after a new
                        // sprite has been stored in activeMenuA.
                        pushState2(10 + 1);
                        pushState(49 + 4);
                        return;
                    }
                    case 7: {
                        // The arguments evaluate to pushState2(11) and pushState(20).
                        pushState2(10 + 1);
                        pushState(19 + 1);
                        return;
                    }
                    case 9: {
                        pushState(29 + 1);
                        return;
                    }
                    case 10: {
                        // The arguments evaluate to pushState2(12) and pushState(10).
                        pushState2(9 + 3);
                        pushState(10);
                        return;
                    }
                    case 11: {
                        resetTextPositions();
                        // The arguments evaluate to pushState2(2) and pushState(8).
                        pushState2(47 + 11 - 56);
                        pushState(13 - 5);
                        return;
                    }
                    case 12: {
                        pushState2(3 + 1);
                        return;
                    }
                    case 13: {
                        pushState(9);
                        return;
                    }
                    case 14: {
                        pushState2(62);
                        return;
                    }
                    case 15: {
                        pushState2(50);
                        return;
                    }
                    case 292: {
                        // Item 292 opens dialog 58 and puts splashY back to -1, so the list takes
                        // navigation keys again without leaving state 1.
                        setState(58);
                        splashY = -1;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 2: {
                if ((keysPressed & 0x4004) != 0) {
                    // Unlike the main list, the options list stops at its first and last rows
                    // instead of wrapping.
                    if (--listTop < 0) {
                        listTop = 0;
                    }
                    resetTextX(0);
                    return;
                }
                if ((keysPressed & 33024) != 0) {
                    if (++listTop >= listItems.length - 1) {
                        listTop = listItems.length - 1;
                    }
                    resetTextX(0);
                    return;
                }
                // Only rows 0 and 1 have adjustable values, and stepping down from 0 wraps to the
                // last label; with three labels, 0 becomes 2.
                if ((keysPressed & 4112) != 0) {
                    if (listTop > 1) return;
                    int value = flagsArr[menuIndices[listTop]];
                    if (--value < 0) {
                        flagsArr[menuIndices[listTop]] = menuTableE[listTop].length - 1;
                    } else {
                        flagsArr[menuIndices[listTop]] = value;
                    }
                    // After a change, a value of 0 in flagsArr[0] (sound on) plays sound 3 and
                    // any other value stops the current sound.
                    if (listTop == 0) {
                        if (flagsArr[0] == 0) {
                            playSound(3, false);
                        } else {
                            stopCurrentSound();
                        }
                    } else if (listTop == 4) {
                        currentChoice = flagsArr[listTop];
                    }
                    // Every value change is written out at once through accessRecord(true, 2).
                    accessRecord(true, 2);
                    return;
                }
                if ((keysPressed & '\u2040') != 0) {
                    if (listTop > 1) return;
                    int value = flagsArr[menuIndices[listTop]];
                    // Stepping up past the last label wraps back to 0.
                    if (++value >= menuTableE[listTop].length) {
                        flagsArr[menuIndices[listTop]] = 0;
                    } else {
                        flagsArr[menuIndices[listTop]] = value;
                    }
                    if (listTop == 0) {
                        if (flagsArr[0] == 0) {
                            playSound(3, false);
                        } else {
                            stopCurrentSound();
                        }
                    } else if (listTop == 4) {
                        currentChoice = flagsArr[listTop];
                    }
                    accessRecord(true, 2);
                    return;
                }
                // Confirming a row acts only through its item id: id 12 opens menu 4 and id 13
                // changes to state 9.
                if ((keysPressed & 65568) != 0 || (keysPressed & 0x40000) != 0) {
                    switch (listItems[listTop]) {
                        case 12: {
                            pushState2(3 + 1);
                            return;
                        }
                        case 13: {
                            pushState(9);
                            return;
                        }
                    }
                    return;
                }
                // Backing out saves both the options and Profile before popping both state stacks.
                if ((keysPressed & 0x20000) != 0) {
                    accessRecord(true, 2);
                    Effects.applyDirty();
                    popState2();
                    popState();
                    return;
                }
                return;
            }
            case 5:
            case 6: {
                if ((keysPressed & 0x4004) != 0) {
                    if (--listTop < 0) {
                        listTop = 0;
                    }
                    return;
                }
                if ((keysPressed & 33024) != 0) {
                    // State 5 stops at the last item, while state 6 instead stops at
                    // GameScreen.maxLevel.
                    if (++listTop >= listItems.length - 1 && listIndex == 5) {
                        listTop = listItems.length - 1;
                        return;
                    }
                    if (listTop >= GameScreen.maxLevel && listIndex == 6) {
                        listTop = GameScreen.maxLevel;
                        return;
                    }
                    return;
                }
                if ((keysPressed & 327712) != 0) {
                    if (listIndex == 5) {
                        // The team passed on is the costs entry for the row minus 18; a costs
                        // entry of 20 gives team 2.
                        GameScreen.setMode((byte) (costs[listTop] - 18));
                        pushState2(6);
                        pushState(31);
                        return;
                    }
                    if (listIndex == 6) {
                        // In state 6 the stage is simply the cursor row.
                        GameScreen.setLevel((byte) listTop);
                        pushState(43);
                        stopCurrentSound();
                        return;
                    }
                    return;
                }
                if ((keysPressed & 0x20000) != 0) {
                    popState2();
                    popState();
                    return;
                }
                return;
            }
            case 63:
                // The record list shows four rows (cursor 0 to 3); moving past either edge shifts
                // fileScrollOffset instead of the cursor, and the back check below runs even after
                // a move.
                if ((keysPressed & 0x4004) != 0) {
                    if (--listTop < 0) {
                        listTop = 0;
                        if (fileScrollOffset > 0) {
                            --fileScrollOffset;
                        }
                    }
                } else if ((keysPressed & 33024) != 0 && ++listTop > 3) {
                    listTop = 3;
                    // Scrolling stops once the window reaches the last record; with 6 records,
                    // fileScrollOffset stops at 2, leaving records 2 to 5 visible.
                    if (3 + fileScrollOffset < Effects.getEntryCount() - 1) {
                        ++fileScrollOffset;
                    }
                }
                if ((keysPressed & 0x20000) != 0) {
                    popState2();
                    return;
                }
                return;
            case 64:
                // The entry list has a six-row window (cursor 0 to 5) over a fixed range, and the
                // same edge scrolling applies.
                if ((keysPressed & 0x4004) != 0) {
                    if (--listTop < 0) {
                        listTop = 0;
                        if (fileScrollOffset > 0) {
                            --fileScrollOffset;
                        }
                    }
                } else if ((keysPressed & 33024) != 0 && ++listTop > 5) {
                    listTop = 5;
                    // fileScrollOffset rises to at most 9, which shows entries 9 to 14.
                    if (5 + fileScrollOffset < 14) {
                        ++fileScrollOffset;
                    }
                }
                if ((keysPressed & 0x20000) != 0) {
                    popState2();
                    return;
                }
                return;
            case 11:
            case 60: {
                // gameMode 6 uses slot 6 and also clears slot 7; every other mode uses slot 3 and
                // also clears slots 4 and 5.
                int slot = menuDepth == 6 ? 6 : 3;
                // State 60 is the confirmation step opened from state 11: confirming clears the
                // slots, pops back, and then starts fresh.
                if (listIndex == 60) {
                    if ((keysPressed & 0x20000) != 0) {
                        popState2();
                        return;
                    }
                    if ((keysPressed & 327712) != 0) {
                        statsShown = false;
                        resetRecord(slot);
                        if (slot == 3) {
                            resetRecord(4);
                            resetRecord(5);
                        } else {
                            resetRecord(7);
                        }
                        popState2();
                        if (slot != 3) {
                            // For slot 6 a fresh start creates a new sprite, opens menu 9 and goes
                            // to state 54; for slot 3 it sets the flags and goes to state 21 with
                            // menu 36.
                            activeMenuA = newRootNode();
                            pushState2(9);
                            pushState(54);
                            return;
                        }
                        selectionDone = true;
                        dialogOpen = false;
                        chargingFlag = true;
                        pushState(21);
                        pushState2(36);
                        return;
                    }
                    return;
                } else {
                    if ((keysPressed & 0x4004) != 0) {
                        if (--listTop < 0) {
                            listTop = 0;
                            return;
                        }
                        return;
                    }
                    if ((keysPressed & 33024) != 0) {
                        if (++listTop >= listItems.length - 1) {
                            listTop = listItems.length - 1;
                            return;
                        }
                        return;
                    }
                    if ((keysPressed & 327712) != 0) {
                        // Row 0 starts anew: slot 3 asks through menu 60 only when confirmed is
                        // set and otherwise starts at once, while slot 6 always asks.
                        if (listTop == 0) {
                            if (slot == 3) {
                                if (statsShown) {
                                    pushState2(60);
                                } else {
                                    selectionDone = true;
                                    chargingFlag = true;
                                    pushState(21);
                                    pushState2(36);
                                }
                            } else {
                                pushState2(60);
                            }
                        } else if (statsShown) {
                            if (slot == 3) {
                                selectionDone = true;
                                dialogOpen = false;
                                chargingFlag = true;
                                cursorRow = 11;
                                if (hasRecord(4)) {
                                    accessRecord(false, 4);
                                    syncLevelColors();
                                    sortTables();
                                    // The order matters: the data is read from slot 4, then the
                                    // map entries are placed and sorted, and only then does the
                                    // event resume.
                                    updateTurn(false);
                                } else {
                                    setState(99);
                                }
                            } else {
                                finishRound(false);
                            }
                        }
                        return;
                    }
                    if ((keysPressed & 0x20000) != 0) {
                        // Leaving this screen resets the state and the round before popping both
                        // stacks.
                        resetState();
                        clearMarks();
                        popState2();
                        popState();
                        return;
                    }
                    return;
                }
            }
            case 62:
            case 4:
            case 26:
            case 27: {
                // The plain text pages all share one input handler.
                handleKeyInput();
                return;
            }
        }
    }

    /**
     * Draws the options list; the header is drawn only on a full redraw, and the background takes
     * variant 11 only when the cursor is on row 2 or lower.
     */
    private static void drawOptionsScreen() {
        if (needsRedraw) {
            drawScreenWithBackground((String) null, 10, listTop >= 2 ? 11 : -1);
            arrowImage2.drawFrameDefault(screenGraphics, 4, 0, 20, 0);
            labelFont.drawFrameDefault(screenGraphics, 3, 0, 0, 0);
            labelFont.drawFrameDefault(screenGraphics, 3, 0, 0, 0);
            bottomPainter.setFrame(0);
            bottomPainter.drawTextAt(screenGraphics, getStringAt(1, 11).toUpperCase(), 120, 5, 17);
        }
        int rowY = 105;
        for (int i = 0; i < listItems.length; i++) {
            // Between full redraws only the selected row is repainted, with rows 25 px apart from
            // y 105.
            if (needsRedraw || listTop == i) {
                // Only rows that have an optionLabels entry get a value label, and whether its box
                // is hidden comes from indexOfValue(null, i).
                drawMenuItem(listItems[i], i < menuTableE.length ? menuTableE[i] : null, -1, rowY, 221, 0, flagsArr[menuIndices[i]], listTop == i, indexOfValue(null, i) >= 0);
            }
            rowY += 25;
        }
        needsRedraw = false;
        fillRect(screenGraphics, 2174723, 0, 289, 240, 13);
        // Rows 0 and 1 share help string 303, row 2 uses 306 and row 3 uses 307.
        int textId = 303;
        if (listTop == 2) {
            textId = 303 + 3;
        } else if (listTop == 3) {
            textId = 303 + 4;
        }
        draw_scrolling_line(bodyFont2, getStringAt(1, textId), 240, 293, 0, 4);
    }

    // Draws one menu row with its label and, if given, its current value in a box
    private static void drawMenuItem(int textId, String[] values, int x, int y, int width, int boxWidth, int valueIndex, boolean selected, boolean hideBox) {
        int rowY = y;
        // Frame 58 is the row background, and the selected row gets frame 59 drawn over it.
        arrowImage2.drawFrameDefault(screenGraphics, 58, 0, rowY - 2, 0);
        if (selected) {
            arrowImage2.drawFrameDefault(screenGraphics, 59, 0, rowY - 2, 0);
        }
        SpriteSheet font = smallFont;
        font.setFrame(0);
        String s;
        if ((s = getStringAt(1, textId)) != null) {
            font.setFrame(0);
            // The label starts 20 px right of x, so the usual x of -1 puts it at 19.
            font.drawTextAt(screenGraphics, s, x + 20, y + 3 + 1, 20);
        }
        if (values != null) {
            int arrowWidth = titleFont.getMaxX(45);
            // The box must fit the value text, two arrow widths and 4 px; text 40 px wide with 6
            // px arrows needs at least 56, whatever boxWidth was passed.
            int minWidth = bodyFont2.getTextWidth(values[valueIndex]) + arrowWidth * 2 + 4;
            if (boxWidth < minWidth) {
                boxWidth = minWidth;
            }
            if (!hideBox) {
                // The box's right edge is fixed at x 220, so a longer value makes it grow to the
                // left.
                drawSpritePair(titleSprite, panelSprite, 220 - boxWidth, y + 8, boxWidth, selected);
            }
            bodyFont2.setFrame(0);
            // The value is upper-cased and anchored with 24, which in MIDP Graphics is TOP|RIGHT,
            // at the arrow width plus 2 px inside the box's right edge.
            bodyFont2.drawTextAt(screenGraphics, values[valueIndex].toUpperCase(), 220 - arrowWidth - 2, y + 3 + 1 + 2, 24);
        }
        labelFont.setFrame(0);
    }

    /**
     * Draws the same row layout as the options screen from y 110, with labels from itemHints,
     * values from choiceArr and box widths from itemIconIds; its footer shows the selected item's
     * own string.
     */
    private static void drawSettingsScreen() {
        drawScreenWithBackground(getStringAt(1, 138), 10, 9);
        int rowY = 110;
        for (int i = 0; i < listItems.length; i++) {
            drawMenuItem(listItems[i], i < itemHints.length ? itemHints[i] : null, -1, rowY, 221, itemIconIds[i], choiceArr[i], listTop == i, indexOfValue(null, i) >= 0);
            rowY += 25;
        }
        fillRect(screenGraphics, 2174723, 0, 289, 240, 13);
        draw_scrolling_line(bodyFont2, getStringAt(1, listItems[listTop]), 240, 293, 0, 4);
    }

    /**
     * Creates fresh sprites for the three active menu slots, fills footerImage palette 0 from
     * colour table 0, and resets the four savedIndices entries to -1 before it enters state 52.
     */
    private static void prepareSelection() {
        activeMenuA = newRootNode();
        activeMenuB = newRootNode();
        activeMenuC = newRootNode();
        newRootNode();
        footerImage.setPalette(buildColorTable(0), 0, null);
        for (int i = 0; i < 4; ++i) {
            savedIndices[i] = -1;
        }
        pushState(52);
    }

    // ---- from GameCanvas.11.java ----
    /*
     * Draws and drives the game's static menu screens on one Canvas, with all state held in static
     * fields. On the character-select screen, handleNavigation turns keyState bits into moves of
     * cursor, scrollOffset and the selected slots, and drawSetup paints from those same fields.
     * drawRankingScreen and drawSummaryScreen page through Effects with cursor and listOffset.
     * drawMessageScreen and drawPageScreen draw the result and help views. needsRedraw gates
     * repainting of the static background, and tickerX keeps the positions of scrolling text between
     * frames, so the draw methods rely on being called once per frame after input has been handled.
     */

    /**
     * Paints the select screen for the current selectionStep. When needsRedraw is set it first
     * draws the title, the stat panel and the rating rows, then each frame it draws the slot
     * cards, the four-column icon strip with markers on picked characters, the cursor sprite
     * position and the scroll markers.
     */
    private static void drawSetup() {
        if (hintIndex >= 4) {
            return;
        }
        int character = listTop;
        if (needsRedraw) {
            String title = "";
            switch (hintIndex) {
                case 0:
                    title = getStringAt(1, 32);
                    break;
                case 1:
                    // Step 1 uses a different title when isInProgress() is true.
                    title = isInProgress() ? getStringAt(1, 33) : getStringAt(1, 34);
                    break;
                case 2:
                case 3:
                    title = getStringAt(1, 34);
                    break;
                default:
                    break;
            }
            drawScreenWithBackground(title, 10, 9);
            arrowImage2.drawFrameDefault(screenGraphics, 60, 0, 125, 0);
            fillRect(screenGraphics, 11814724, 0, 140, 240, 57);
            fillRect(screenGraphics, 1336367, 0, 197, 240, 82);
            bodyFont2.setFrame(0);
            bodyFont2.drawTextAt(screenGraphics, getStringAt(1, 290).toUpperCase(), 120, 148, 17);
            bodyFont2.drawTextAt(screenGraphics, getStringAt(1, 291).toUpperCase(), 120, 160, 17);
            for (int line = 0; line < 6; line++) {
                String text = getStringAt(1, line + 131);
                bodyFont2.drawTextAt(screenGraphics, text, 120, 205 + line * 12, 17);
            }
            // Steps 1 and 3 compare the previous slot's ratings with the character under the
            // cursor; steps 0 and 2 show only the cursor's ratings.
            if (hintIndex != 1 && hintIndex != 3) {
                if (hintIndex == 0 || hintIndex == 2) {
                    drawTierColumns(10, 205, byteTable2DA[character], null);
                }
            } else {
                drawTierColumns(10, 205, byteTable2DA[rootMenu[hintIndex - 1]], null);
                drawTierColumns(10, 205, null, byteTable2DA[character]);
            }
            needsRedraw = false;
        }
        int index = 0;
        // Slots 0 and 1 are drawn only before step 2. From step 2 on, slots 2 and 3 reuse the same
        // left (x 30) and right (x 212) card positions. An empty slot previews the character under
        // the cursor.
        for (int slot = 0; slot <= hintIndex; slot++) {
            if (slot == 0 && hintIndex < 2) {
                activeMenuA.sequence.setFrame(0);
                drawCharacterCard(rootMenu[slot] == -1 ? character : rootMenu[slot], 30, 125, false, false, true);
            } else if (slot == 1 && hintIndex < 2) {
                activeMenuB.sequence.setFrame(1);
                drawCharacterCard(rootMenu[slot] == -1 ? character : rootMenu[slot], 212, 125, false, true, true);
            } else if (slot == 2) {
                drawCharacterCard(rootMenu[slot] == -1 ? character : rootMenu[slot], 30, 125, false, false, true);
            } else if (slot == 3) {
                drawCharacterCard(rootMenu[slot] == -1 ? character : rootMenu[slot], 212, 125, false, true, true);
            }
        }
        titleFont.setFrame(1);
        // Visible columns start at x 20 and are 51 px apart; characters that are picked or under
        // the cursor are skipped here and drawn later in style 0.
        for (int column = 0; column < 4; column++) {
            if (!containsIndex(column + listSize, rootMenu) && listTop != column + listSize) {
                titleFont.drawFrameDefault(screenGraphics, column + listSize, 20 + column * 51, 70, 0);
            }
        }
        titleFont.setFrame(0);
        for (int slot = 0; slot < rootMenu.length; slot++) {
            int column;
            // Only picks inside the visible window get drawn. For example, selected[slot] 5 with
            // scrollOffset 3 gives column 2 at x 20 + 102 = 122, while an empty slot (-1) gives a
            // negative column and is skipped.
            if ((column = rootMenu[slot] - listSize) >= 0 && column < 4) {
                // Marker 5 frames slot 0, and also slot 1 when isInProgress() is true; every other
                // slot gets marker 6.
                if (slot != 0 && (!isInProgress() || slot != 1)) {
                    iconSheet.drawFrameDefault(screenGraphics, 6, 19 + column * 51, 69, 0);
                } else {
                    iconSheet.drawFrameDefault(screenGraphics, 5, 19 + column * 51, 69, 0);
                }
                titleFont.drawFrameDefault(screenGraphics, rootMenu[slot], 20 + column * 51, 70, 0);
                if (slot == 0) {
                    iconSheet.drawFrameDefault(screenGraphics, 7, 19 + column * 51, 69, 0);
                } else {
                    iconSheet.drawFrameDefault(screenGraphics, 8, 19 + column * 51, 69, 0);
                }
            }
        }
        titleFont.drawFrameDefault(screenGraphics, character, 20 + (listTop - listSize) * 51, 70, 0);
        // cursorMain is used in step 0, and in step 1 when isInProgress() is true; every other step
        // moves cursorOther instead.
        if (hintIndex != 0 && (hintIndex != 1 || !isInProgress())) {
            cursorSprite.advanceWith(19 + (listTop - listSize) * 51, 69);
        } else {
            effectSprite.advanceWith(19 + (listTop - listSize) * 51, 69);
        }
        // Markers 4 and 3 appear only while the cursor can still move toward a lower or a higher
        // index.
        if (listTop > 0) {
            iconSheet.drawFrameDefault(screenGraphics, 4, 10, 82, 0);
        }
        if (listTop < 10 + (sinReverse ? 1 : 0) - 1) {
            iconSheet.drawFrameDefault(screenGraphics, 3, 226, 82, 0);
        }
    }

    /**
     * Draws one character card: name, icon, height, weight, info text and role. When mirrored is
     * set, direction becomes -1 and the anchor becomes 24 (TOP|RIGHT) instead of 20 (TOP|LEFT), so
     * the text grows leftward from x and a right-side card mirrors a left-side one.
     */
    private static void drawCharacterCard(int character, int x, int y, boolean highlighted, boolean mirrored,
            boolean showStats) {
        int left = x;
        if (!mirrored) {
            left = x;
        } else if (mirrored) {
            left = x;
        }
        int extraX = 0;
        int extraY = 0;
        int direction;
        int anchor;
        if (mirrored) {
            direction = -1;
            anchor = 24;
        } else {
            direction = 1;
            anchor = 20;
        }
        smallFont.setFrame(0);
        smallFont.drawTextAt(screenGraphics, getStringAt(1, character + 57), left + direction * 3, 128, anchor);
        bodyFont2.setFrame(1);
        int iconOffset = mirrored ? 9 : -22;
        // Card icons sit in the icons font starting at frame 22, offset by the character's icon
        // value.
        titleFont.drawFrameDefault(screenGraphics, 22 + byteTableA[character], left + iconOffset, 125, 0);
        bodyFont2.drawTextAt(screenGraphics, new StringBuffer().append(flagShorts[character]).append(" ")
                .append(getStringAt(0, 36)).toString().toUpperCase(), left + direction * -20, 148, anchor);
        bodyFont2.drawTextAt(screenGraphics, new StringBuffer().append(byteTableC[character]).append(" ")
                .append(getStringAt(0, 37)).toString().toUpperCase(), left + direction * -20, 160, anchor);
        String info = displayNames[character].toUpperCase();
        int width;
        // Info text 86 px or wider scrolls inside an 86 by 12 box instead of being drawn in place.
        if ((width = bodyFont2.getTextWidth(info)) >= 86) {
            // too wide for the box: scroll it inside a clipped area
            int clipX;
            // With left 30 and direction 1, the clip starts at 10 and the text starts at 96.
            // Mirrored with left 212, startX is 232 and the clip moves to 146, so the box still
            // spans the 86 px beside the card.
            int startX = (clipX = left + direction * -20) + 86;
            if (direction == -1) {
                startX = clipX;
                clipX -= 86;
            }
            // The box is refilled every frame because the moving text would otherwise leave traces
            // of earlier positions.
            screenGraphics.setClip(clipX, 169, 86, 12);
            fillRect(screenGraphics, 11814724, clipX, 169, 86, 12);
            // Ticker slot 0 serves the unmirrored card and slot 1 the mirrored one, so both cards
            // scroll independently.
            draw_scrolling_line(bodyFont2, info, startX, 172, clipX, 3, direction == 1 ? 0 : 1);
            // Restores the full 240 by 320 clip so that later drawing is not cut to the box.
            screenGraphics.setClip(0, 0, 240, 320);
        } else {
            bodyFont2.drawTextAt(screenGraphics, info, left + direction * -20, 172, anchor);
        }
        // Role names sit in string table 0, starting at index 241.
        String role = getStringAt(0, 241 + byteTableD[character]).toUpperCase();
        bodyFont2.drawTextAt(screenGraphics, role, left + direction * -20, 184, anchor);
    }

    private static void clearSelections(int marker, int[] slots) {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }
    }

    /**
     * Linear scan of the slots; empty slots hold -1, so any real character index never matches
     * them.
     */
    private static boolean containsIndex(int value, int[] slots) {
        for (int i = 0; i < slots.length; i++) {
            if (value == slots[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Steps from index in the current direction until it reaches an index not in taken (and, after
     * step 0, not 10), reversing at 0 and at limit - 1. For example, with taken {3, 4, -1, -1},
     * starting index 3 moving forward and limit 10, it returns 5. The loop ends only when an
     * acceptable index exists in range.
     */
    private static int findFreeIndex(int index, int min, int limit, int[] taken, boolean backwards) {
        // character 10 can only be picked in the first step
        while (containsIndex(index, taken) || hintIndex != 0 && index == 10) {
            if (backwards) {
                if (--index < 0) {
                    index = 0;
                    backwards = false;
                }
                continue;
            }
            if (++index >= limit) {
                index = limit - 1;
                backwards = true;
            }
        }
        return index;
    }

    /**
     * Handles one frame of select-screen input. Moving the cursor down, moving it up, cancelling
     * and confirming are checked in that order, and the first group that matches wins.
     */
    private static void handleNavigation() {
        if ((keysPressed & 0x1010) != 0) {
            // The cursor is clamped at 0 first, then findFreeIndex skips picked characters,
            // bouncing forward if everything below is taken; the window follows when the cursor
            // falls left of scrollOffset.
            if (--listTop < 0) {
                listTop = 0;
            }
            if ((listTop = findFreeIndex(listTop, 0, 10 + (sinReverse ? 1 : 0), rootMenu, true)) < listSize) {
                listSize = listTop;
            }
            // When every index below the cursor is already picked, the window snaps back to 0 so
            // those picked leftmost columns stay visible.
            if (listTop == 1 && containsIndex(0, rootMenu) || listTop == 2 && containsIndex(0, rootMenu) && containsIndex(1, rootMenu)
                    || listTop == 3 && containsIndex(0, rootMenu) && containsIndex(1, rootMenu) && containsIndex(2, rootMenu)) {
                listSize = 0;
            }
            // The portrait palette and the ticker of the card now showing the new character are
            // reset.
            footerImage.setPalette(buildColorTable(listTop), hintIndex, null);
            resetTextX(hintIndex % 2);
            return;
        }
        if ((keysPressed & 0x2040) != 0) {
            if (++listTop > 10 + (sinReverse ? 1 : 0) - 1) {
                listTop = 10 + (sinReverse ? 1 : 0) - 1;
            }
            // Keeps the cursor in the rightmost column. For example, cursor 4 with scrollOffset 0
            // gives scrollOffset 1, so the window shows 1..4.
            if ((listTop = findFreeIndex(listTop, 0, 10 + (sinReverse ? 1 : 0), rootMenu, false)) >= 4 + listSize) {
                listSize = listTop - 4 + 1;
            }
            // When the highest indices are picked, the window is pinned to its last position
            // (count - 4) so it ends at the final character.
            if (containsIndex(10 + (sinReverse ? 1 : 0) - 1, rootMenu) && listTop == 8) {
                listSize = 10 + (sinReverse ? 1 : 0) - 4;
            }
            if (listTop == 8 && containsIndex(10 + (sinReverse ? 1 : 0) - 1, rootMenu)
                    || listTop == 7 && containsIndex(10 + (sinReverse ? 1 : 0) - 1, rootMenu)
                    && containsIndex(10 + (sinReverse ? 1 : 0) - 2, rootMenu) || listTop == 6
                    && containsIndex(10 + (sinReverse ? 1 : 0) - 1, rootMenu)
                    && containsIndex(10 + (sinReverse ? 1 : 0) - 2, rootMenu)
                    && containsIndex(10 + (sinReverse ? 1 : 0) - 3, rootMenu)) {
                listSize = 10 + (sinReverse ? 1 : 0) - 4;
            }
            footerImage.setPalette(buildColorTable(listTop), hintIndex, null);
            resetTextX(hintIndex % 2);
            return;
        }
        // Cancel goes back in the menu history, leaves this screen, rebuilds the sprites and
        // empties every slot.
        if ((keysPressed & 0x20000) != 0) {
            popState2();
            popState();
            createSprites();
            resetSelection();
            return;
        }
        // Confirm stores the cursor in the current slot, then moves the cursor to the next free
        // index and shifts the window by one if needed.
        if ((keysPressed & 0x50020) != 0) {
            rootMenu[hintIndex] = listTop;
            if (++listTop > 10 + (sinReverse ? 1 : 0) - 1) {
                listTop = 10 + (sinReverse ? 1 : 0) - 1;
            }
            if ((listTop = findFreeIndex(listTop, 0, 10 + (sinReverse ? 1 : 0), rootMenu, false)) >= 4 + listSize) {
                listSize++;
            }
            // In state 54 each cup has an 11-byte record in cupData. Byte 4 (or byte 3 when
            // isInProgress() is false) starts the round, and bytes 1, 2 and 0 fill matchSettings 2, 3
            // and 4.
            if (commandCodes[stateIndex] == 54) {
                maxCol = -1;
                startRound(menuBytes[currentRecord * 11 + (isInProgress() ? 4 : 3)]);
                dealCards(bitForLevel(dealerOffset()), rootMenu[0], -1);
                seatCounts[1] = 1;
                seatCounts[2] = menuBytes[currentRecord * 11 + 1];
                seatCounts[3] = menuBytes[currentRecord * 11 + 2];
                seatCounts[4] = menuBytes[currentRecord * 11];
                finishRound(true);
            }
            // When isInProgress() is false, two picks form the teams once slot 1 is filled; otherwise
            // all four picks are assigned after slot 3.
            if (!isInProgress() && hintIndex > 0) {
                cursorRow = rootMenu[0];
                randomB = rootMenu[1];
            } else if (hintIndex > 2) {
                cursorRow = rootMenu[0];
                sourceA = rootMenu[1];
                randomB = rootMenu[2];
                altA = rootMenu[3];
            }
            savedIndices[hintIndex] = listTop;
            // The palette is updated only while a slot remains to be filled.
            if (++hintIndex < 4) {
                footerImage.setPalette(buildColorTable(listTop), hintIndex, null);
            }
            // In gameMode 5 the session starts as soon as the last needed slot is filled: two
            // slots when isInProgress() is false, four otherwise.
            if ((!isInProgress() && hintIndex > 1 || hintIndex > 3) && menuDepth == 5) {
                startBattle();
            }
        }
    }

    private static void resetSelection() {
        clearSelections(-1, rootMenu);
        hintIndex = 0;
        listTop = 0;
        listSize = 0;
    }

    /**
     * Lists four records starting at listOffset, with the cursor row highlighted 25 px per row.
     * Locked records are drawn in style 1 on grey. Below the list come a scrollbar, the selected
     * record's description, the rank and the total points.
     */
    private static void drawRankingScreen() {
        int index = 0;
        drawScreenWithBackground(getStringAt(0, 226), 10, -1);
        fillScreenRect(16776960, 2, 52, 236, 110);
        fillScreenRect(2518340, 3, 53, 234, 108);
        fillScreenRect(65352, 5, 58 + listTop * 25 - 1, 222, 24);
        for (int row = 0; row < 4; row++) {
            if (!Effects.isFlagged(fileScrollOffset + row)) {
                bodyFont2.setFrame(1);
                fillScreenRect(7710858, 6, 58 + row * 25, 220, 22);
            } else {
                bodyFont2.setFrame(0);
                fillScreenRect(3391234, 6, 58 + row * 25, 220, 22);
            }
            String title = getStringAt(0, fileIds[fileScrollOffset + row]).toUpperCase();
            bodyFont2.drawTextWithAlign(screenGraphics, title, 8, 61 + row * 25, 20, 160);
            // Only the low 16 bits of each point value are shown, read as unsigned.
            String pointsText = new StringBuffer().append("").append(fileSizes[fileScrollOffset + row] & 0xffff).append(" ")
                    .append(getStringAt(0, 230)).toString();
            bodyFont2.drawTextAt(screenGraphics, pointsText, 224, 61 + row * 25 + 10, 24);
        }
        if (listTop > 0 || fileScrollOffset > 0) {
            iconSprite.advanceWith(111, 34);
        }
        if (listTop + fileScrollOffset < Effects.getEntryCount() - 1) {
            arrowSprite.advanceWith(111, 172);
        }
        // Thumb height is 388 / count and it travels track = 97 - height - 2 px. With 20 records
        // the height is 19 and the track 76, so at the last position (listOffset 16) the thumb
        // sits at y 58 + 1 + 76 = 135 and ends at 154, inside the 58..155 groove.
        int barHeight = 388 / Effects.getEntryCount();
        int track = 97 - barHeight - 2;
        fillScreenRect(0, 229, 58, 5, 97);
        fillScreenRect(16776960, 230, track * fileScrollOffset / (Effects.getEntryCount() - 4) + 58 + 1, 3, barHeight);
        fillScreenRect(7710858, 0, 185, 240, 70);
        arrowImage2.drawFrameDefault(screenGraphics, 63, 0, 177, 0);
        arrowImage2.drawFrameDefault(screenGraphics, 60, 0, 255, 0);
        // The description follows the record under the cursor, listOffset + cursor, not the first
        // visible one.
        String description = getStringAt(0, Effects.getWidth(fileScrollOffset + listTop)).toUpperCase();
        bodyFont2.setFrame(0);
        bodyFont2.measureText(description);
        bodyFont2.drawTextAt(screenGraphics, getStringAt(0, 228).toUpperCase(), 3, 185, 6);
        bodyFont2.drawTextWithAlign(screenGraphics, description, 14, 197, 20, 212);
        String rankText = new StringBuffer().append(getStringAt(0, 232)).append(" ")
                .append(getStringAt(0, 233 + Effects.getLevel())).toString();
        smallFont.drawTextAt(screenGraphics, rankText, 5, 263, 6);
        String totalText = new StringBuffer().append("").append(Effects.score).append(" ").append(getStringAt(0, 230))
                .toString();
        smallFont.measureText(totalText);
        smallFont.drawTextAt(screenGraphics, totalText, 230, 263, 10);
    }

    /**
     * Shows six of the fifteen summary entries (0..14) from listOffset, 30 px per row, with a
     * value right-aligned on each row, a scrollbar, the rank and the total points.
     */
    private static void drawSummaryScreen() {
        drawScreenWithBackground(getStringAt(0, 227), 10, -1);
        fillScreenRect(16776960, 2, 53, 236, 185);
        fillScreenRect(2518340, 3, 54, 234, 183);
        int index = 0;
        for (int row = 0; row < 6; row++) {
            if (row == listTop) {
                fillScreenRect(3391234, 3, 58 + row * 30, 225, 26);
            } else {
                fillScreenRect(7710858, 3, 58 + row * 30, 225, 26);
            }
            String name = Effects.getName(fileScrollOffset + row).toUpperCase();
            bodyFont2.drawTextWithAlign(screenGraphics, name, 6, 61 + row * 30, 20, 222);
            int value = Effects.getSetting(row + fileScrollOffset);
            // entries 13 and 14 hold times
            String valueText = new StringBuffer().append("")
                    .append(fileScrollOffset + row != 13 && fileScrollOffset + row != 14
                    ? new StringBuffer().append("").append(value).toString()
                    : formatTime(value)).toString();
            String suffix = " ";
            // Entry 4 gets a unit word chosen by options[4].
            if (fileScrollOffset + row == 4) {
                suffix = new StringBuffer().append(" ").append(getStringAt(0, 244 + flagsArr[4])).toString();
            }
            smallFont.measureText(new StringBuffer().append(valueText).append(suffix).toString());
            smallFont.drawTextAt(screenGraphics, new StringBuffer().append(valueText).append(suffix).toString(), 217, 70 + row * 30, 24);
        }
        if (listTop > 0 || fileScrollOffset > 0) {
            iconSprite.advanceWith(111, 39);
        }
        if (listTop + fileScrollOffset < 14) {
            arrowSprite.advanceWith(111, 244);
        }
        fillScreenRect(0, 230, 58, 5, 176);
        // listOffset runs 0..9 (15 entries minus 6 visible), so at 9 the 70 px thumb sits at y 58
        // + 1 + 104 = 163 and ends at 233, inside the 176 px groove.
        fillScreenRect(16776960, 231, 104 * fileScrollOffset / 9 + 58 + 1, 3, 70);
        arrowImage2.drawFrameDefault(screenGraphics, 60, 0, 255, 0);
        String rankText = new StringBuffer().append(getStringAt(0, 232)).append(" ")
                .append(getStringAt(0, 233 + Effects.getLevel())).toString();
        smallFont.drawTextAt(screenGraphics, rankText, 5, 263, 6);
        String totalText = new StringBuffer().append("").append(Effects.score).append(" ").append(getStringAt(0, 230))
                .toString();
        smallFont.measureText(totalText);
        smallFont.drawTextAt(screenGraphics, totalText, 230, 263, 10);
    }

    /**
     * Puts both tickers back to 480, so each one restarts at its startX on the next draw.
     */
    private static void resetTextPositions() {
        textX[0] = 480;
        textX[1] = 480;
    }

    private static void resetTextX(int index) {
        textX[index] = 480;
    }

    /**
     * Uses ticker slot 0 with a left limit of 0.
     */
    private static boolean draw_scrolling_line(SpriteSheet font, String message, int startX, int startY, int minX,
            int scrollSpeed) {
        return draw_scrolling_line(font, message, startX, startY, 0, scrollSpeed, 0);
    }

    /**
     * Draws message at the ticker's x, then moves it left by scrollSpeed. Once the right edge
     * passes minX it resets to 480 and returns true. For example, startX 96, width 120, minX 10
     * and speed 3 restart after 69 calls, when x reaches -111 and -111 + 120 = 9 is below 10.
     */
    private static boolean draw_scrolling_line(SpriteSheet font, String message, int startX, int startY, int minX,
            int scrollSpeed, int index) {
        String text = message.toUpperCase();
        // A ticker right of startX also restarts, so a slot reused with a new startX does not
        // begin off position.
        if (textX[index] == 480 || textX[index] > startX) {
            textX[index] = startX;
        }
        font.drawTextAt(screenGraphics, text, textX[index], startY, 20);
        textX[index] -= scrollSpeed;
        if (textX[index] + font.getTextWidth(text) < minX) {
            textX[index] = 480;
            return true;
        }
        return false;
    }

    /**
     * Draws either a plain message (dialogState 60) or a two-item menu. Its top panel shows help
     * text when the first item is under the cursor, and otherwise the result details or a fallback
     * text. Mode 6 is used in gameMode 6 and mode 3 in every other mode.
     */
    private static void drawMessageScreen() {
        if (listIndex == 60) {
            String message = getStringAt(0, listItems[0]);
            drawScreenWithBackground((String) null, 14, 13);
            drawHeader(message, 140, -1, -1, -1);
            return;
        }
        int mode = menuDepth == 6 ? 6 : 3;
        if (needsRedraw) {
            String title;
            int leftKey;
            int rightKey;
            if (listTop == 0) {
                title = getStringAt(0, 94);
                leftKey = 10;
                rightKey = 11;
            } else {
                title = getStringAt(0, 94);
                leftKey = 10;
                // The right soft key (11) is offered on the second item only when there is a
                // result to act on.
                rightKey = statsShown ? 11 : -1;
            }
            drawScreenWithBackground(title, leftKey, rightKey);
            fillRect(screenGraphics, 6593404, 0, 165, 240, 77);
            if (listTop == 0) {
                String text = mode == 3 ? getStringAt(1, 257) : getStringAt(1, 258);
                scrollBodyFont(2);
                bodyFont2.setFrame(0);
                bodyFont2.drawTextWithAlign(screenGraphics, text, 120, 179, 17, 172);
                scrollBodyFont(1);
            } else {
                SpriteSheet font = smallFont;
                if (statsShown) {
                    // Mode 3 shows the player name, the delay derived from score, and roundNumber
                    // + 1 as a 1-based round.
                    if (mode == 3) {
                        drawPortrait(activeMenuA, 35, 169);
                        font.setFrame(0);
                        font.drawTextAt(screenGraphics, playerName, 76, 172, 20);
                        font.setFrame(0);
                        screenGraphics.setColor(10003877);
                        screenGraphics.drawLine(71, 184, 135, 184);
                        String scoreText = new StringBuffer().append(getStringAt(1, 39)).append(" ")
                                .append(ratingToDelay(counterC)).toString();
                        font.drawTextAt(screenGraphics, scoreText, 76, 189, 20);
                        screenGraphics.drawLine(71, 201, 135, 201);
                        String roundText = new StringBuffer().append(getStringAt(1, 40)).append(" ")
                                .append(selectedRows + 1).toString();
                        font.drawTextAt(screenGraphics, roundText, 76, 206, 20);
                    } else {
                        int opponent = cardIds[maxCol];
                        drawPortrait(activeMenuA, 35, 169);
                        font.setFrame(0);
                        font.drawTextAt(screenGraphics, itemNames[opponent], 94, 189, 20);
                        screenGraphics.setColor(10003877);
                        screenGraphics.drawLine(85, 201, 149, 201);
                        font.setFrame(0);
                        int roundsLeft;
                        String roundText;
                        // With 0 rounds left, string 288 is shown. With 1..3 left, strings 194,
                        // 193 and 192 are shown. Otherwise rounds 1..4 use strings 281..284 plus a
                        // space and later rounds use the number, each followed by string 285. For
                        // example, totalRounds 8 and currentRound 2 leave 6, giving round 3 and
                        // string 283.
                        if ((roundsLeft = flagC - currentRound) == 0) {
                            roundText = getStringAt(1, 288);
                        } else if (roundsLeft <= 3) {
                            roundText = getStringAt(1, 194 - (roundsLeft - 1));
                        } else {
                            int round;
                            roundText = new StringBuffer()
                                    .append((round = currentRound + 1) <= 4
                                    ? new StringBuffer().append(getStringAt(1, round + 281 - 1)).append(" ").toString()
                                    : String.valueOf(round)).append(getStringAt(1, 285)).toString();
                        }
                        font.drawTextAt(screenGraphics, roundText, 94, 206, 20);
                    }
                } else {
                    String text = getStringAt(1, 38);
                    bodyFont2.drawTextWithAlign(screenGraphics, text.toUpperCase(), 120, 179, 17, 172);
                }
            }
            needsRedraw = false;
        }
        // Items stack from y 97, itemHeight + 4 apart, and the item under the cursor uses panel 62
        // instead of 61.
        arrowImage2.getMaxX(61);
        int itemHeight = arrowImage2.getMaxY(61);
        for (int item = 0; item < listItems.length; item++) {
            if (item == listTop) {
                arrowImage2.drawFrameDefault(screenGraphics, 62, 0, 97 + item * (itemHeight + 4), 0);
            } else {
                arrowImage2.drawFrameDefault(screenGraphics, 61, 0, 97 + item * (itemHeight + 4), 0);
            }
        }
        // Labels are vertically centred in their panels, and only the first two items get text.
        bodyFont2.drawTextDefault(getStringAt(1, listItems[0]), 30, 97 + (itemHeight >> 1), 3);
        bodyFont2.drawTextDefault(getStringAt(1, listItems[1]), 30, 97 + (itemHeight >> 1) + 4 + itemHeight, 3);
    }

    /**
     * Draws one help page: its text, an outlined frame, a layout diagram chosen from helpPage, a
     * circled label at the target point, the page counter and the page arrows.
     */
    private static void drawPageScreen() {
        drawScreenWithBackground(getStringAt(0, 34), 10, -1);
        fillScreenRect(0, 0, 20, 240, 285);
        fillScreenRect(3350455, 45, 60, 150, 53);
        bodyFont2.drawTextWithAlign(screenGraphics, getStringAt(0, 44 + animFrame), 120, 86, 3, 145);
        // Pages 1 and 2 share layout 1, so helpPage 3 maps to layout 2.
        int layout = animFrame >= 2 ? animFrame - 1 : animFrame;
        int centerX = 120;
        int height = 119;
        int width = 88;
        int top = 120;
        int left = 76;
        screenGraphics.setColor(3350455);
        // An 88 by 119 frame at (76, 120) with an inner 68 px box and centre lines; x 120 is the
        // frame's midline.
        screenGraphics.drawRect(76, top, 88, 119);
        screenGraphics.drawRect(86, top, 68, 119);
        screenGraphics.drawRect(86, top + 24, 68, 71);
        screenGraphics.drawLine(120, top + 24, 120, top + 119 - 24);
        screenGraphics.drawLine(76, top + 59, 164, top + 59);
        int fromX = 0;
        int fromY = 0;
        int toX = 0;
        int toY = 0;
        // Each layout sets a start point and a target point; in layout 0 both are the same point
        // (120, 208).
        switch (layout) {
            case 0:
                fromX = 120;
                fromY = 208;
                toX = 120;
                toY = 208;
                break;
            case 1:
                fromX = 120;
                fromY = 148;
                toX = 120;
                toY = 221;
                break;
            case 2:
                fromX = 103;
                fromY = 160;
                toX = 139;
                toY = 228;
                break;
            default:
                break;
        }
        drawNumberPad(fromX, fromY, layout, -1, 0, 0, 0, layout != 0, false);
        screenGraphics.setColor(16755989);
        // A circle of radius 9 is centred on the target point, with string 21 drawn at its centre.
        screenGraphics.fillArc(toX - 9, toY - 9, 18, 18, 0, 360);
        smallFont.drawTextAt(screenGraphics, getStringAt(0, 21), toX, toY, 3);
        smallFont.setFrame(2);
        // Shows the page as 1-based "n/count".
        smallFont.drawTextAt(screenGraphics, new StringBuffer().append(animFrame + 1).append("/").append(pageCount).toString(), 204, 226, 0);
        smallFont.setFrame(0);
        titleSprite.advanceWith(39, 165);
        panelSprite.advanceWith(201, 165);
    }

    // ---- from GameCanvas.12.java ----
    /*
     * Draws the game's menu, dialog, statistics and file-list screens, turns key bits into menu
     * navigation and screen changes, and runs a small sound engine on MIDP Players. Everything is
     * static and shared. keyState carries the current input, menuItems and menuIndex hold the visible
     * list and its cursor, and currentScreen picks which confirm and back rules apply. Sound goes one
     * way: bytes in soundSlots are built into players[slot], and only currentSoundSlot is treated as
     * active. saveQueuedSound and playQueuedSound bracket menus so background music can resume after
     * them.
     */
    
	private static void drawStatusBar()
	{
		drawScreenWithBackground(getStringAt(0, 78), 10, -1);
		fillRect(screenGraphics, 3350455, 13, 51, 219, 162);
		smallFont.setFrame(0);
		// Letter spacing is raised only around these two draws and lowered afterward, so the font
		// leaves in the state it arrived in.
		smallFont.setLetterSpacing(smallFont.getLetterSpacing() + 1);
		smallFont.drawTextWithAlign(screenGraphics, getStringAt(0, 79), 120, 56, 17,
				168);
		smallFont.drawTextDefaultColor(screenGraphics, getStringAt(0, 80), 36, 104,
				0);
		smallFont.setLetterSpacing(smallFont.getLetterSpacing() - 1);
	}
	private static void refreshStatistics()
	{
		if (BattleScreen.doubles)
		{
			statTexts[0][0] = (String) new StringBuffer().append(getStringAt(0, 23))
					.append(" ").append(getStringAt(0, 21)).toString();
			statTexts[0][1] = (String) new StringBuffer().append(getStringAt(0, 23))
					.append(" ").append(getStringAt(0, 20)).toString();
		} else
		{
			statTexts[0][0] = BattleScreen.player.displayName();
			statTexts[0][1] = BattleScreen.opponent.displayName();
		}
		statValuesTable[0][0] = BattleScreen.totalPoints(false);
		statValuesTable[0][1] = BattleScreen.totalPoints(true);
		// Percentage from integer division with a zero guard, e.g. counts[1][0]=3 and
		// counts[0][0]=4 give 300/4 = 75; an empty denominator gives 0, not an exception.
		if (BattleScreen.matchStats[0][0] != 0)
			statValuesTable[1][0] = (100 * BattleScreen.matchStats[1][0]) / BattleScreen.matchStats[0][0];
		else
			statValuesTable[1][0] = 0;
		if (BattleScreen.matchStats[0][1] != 0)
			statValuesTable[1][1] = (100 * BattleScreen.matchStats[1][1]) / BattleScreen.matchStats[0][1];
		else
			statValuesTable[1][1] = 0;
		// Rows 2 and 3 are raw counters; row 2 adds counter 2 and counter 6 together.
		statValuesTable[2][0] = BattleScreen.matchStats[2][0] + BattleScreen.matchStats[6][0];
		statValuesTable[2][1] = BattleScreen.matchStats[2][1] + BattleScreen.matchStats[6][1];
		statValuesTable[3][0] = BattleScreen.matchStats[8][0];
		statValuesTable[3][1] = BattleScreen.matchStats[8][1];
		statValuesTable[4][0] = BattleScreen.totalGames(false);
		statValuesTable[4][1] = BattleScreen.totalGames(true);
	}
	
	private static void drawStatisticsPage(int i)
	{
		drawTick++;
		fillRect(screenGraphics, 1140015, 0, i + 67, 240, 98);
		// Row 0 is a framed header with a label and a value for each side; rows 1 to 4 share one
		// centred label with the two values at x 20 and 220.
		for (int l = 0; l < 5; l++)
		{
			if (l == 0)
			{
				helpPanel.setFrame(1);
				helpPanel.drawFrameDefault(screenGraphics, 4, 120, i + 65, 0);
				bodyFont2.setFrame(0);
				bodyFont2.drawTextAt(screenGraphics, statTexts[0][0], 110, i + 72, 10);
				bodyFont2.drawTextAt(screenGraphics, (String) new StringBuffer()
						.append("").append(statValuesTable[0][0]).toString(), 20, i + 72,
						6);
				bodyFont2.drawTextAt(screenGraphics, statTexts[0][1], 130, i + 72, 6);
				bodyFont2.drawTextAt(screenGraphics, (String) new StringBuffer()
						.append("").append(statValuesTable[0][1]).toString(), 220, i + 72,
						10);
			} else
			{
				// Rows step 16 pixels: with i = 37, as passed by showStatistics, row 1 is at y 133
				// and row 4 at y 181.
				bodyFont2.drawTextAt(screenGraphics, statTexts[l][0], 120, 80 + (l << 4) + i,
						3);
				bodyFont2.drawTextAt(screenGraphics, (String) new StringBuffer()
						.append("").append(statValuesTable[l][0]).toString(), 20, 80 + (l << 4)
						+ i, 6);
				bodyFont2.drawTextAt(screenGraphics, (String) new StringBuffer()
						.append("").append(statValuesTable[l][1]).toString(), 220, 80 + (l << 4)
						+ i, 10);
			}
		}
	}
	
	// value: -2 draws only the label, -1 shows the sound on/off text, otherwise the number
	private static void drawMenuRow(int x, int y, int w, int h, String name,
			boolean selected, int value)
	{
		helpPanel.setFrame(1);
		if (selected)
		{
			helpPanel.drawFrameDefault(screenGraphics, 3, x, y, 0);
			smallFont.setFrame(0);
		} else
		{
			helpPanel.drawFrameDefault(screenGraphics, 1, x, y, 0);
			smallFont.setFrame(0);
		}
		// The label anchor sits 8 pixels inside the row's right edge, and it is used only for
		// label-only rows.
		int ix = x + w - 8;
		int iy = y + h / 2;
		if (value == -2)
		{
			smallFont.drawTextAt(screenGraphics, name, ix, iy, 10);
			return;
		}
		int labelX = x + 134;
		screenGraphics.setColor(3417482);
		screenGraphics.fillRect(x + 146 - 2, y + 5, 90, 14);
		drawSpritePair(activeMenuA, activeMenuB, x + 146 + 17, y + 5 + 5, 45, selected);
		int valueX = x + 146 + 40;
		int valueY = iy;
		int textId = flagsArr[0] == 0 ? 27 : 28;
		String s = String.valueOf(value);
		if (value == -1)
		{
			s = getStringAt(0, textId);
		}
		// The cleared box is sized from string 28, not from s, so the same box is used whichever
		// sound text is shown.
		int sw = bodyFont2.getTextWidth(getStringAt(0, 28));
		int sh = bodyFont2.getLineHeight();
		fillRect(screenGraphics, 3417482, valueX - (sw >> 1), valueY - (sh >> 1), sw, sh);
		bodyFont2.setFrame(0);
		bodyFont2.drawTextAt(screenGraphics, s, valueX, valueY, 3);
		// The sound row draws its label in smallFont; numeric rows use mainFont.
		if (value == -1)
		{
			smallFont.drawTextAt(screenGraphics, name, labelX, iy, 10);
			return;
		}
		bodyFont2.drawTextAt(screenGraphics, name, labelX, iy, 10);
	}
	
	private static void drawMenuItems(int x, int y, int strGroup)
	{
		if (listItems == null || listItems.length == 0)
			return;
		int w = helpPanel.getMaxX(1);
		int h = helpPanel.getMaxY(1);
		// Rows stack one pixel apart, so row l starts at y + l*(h+1).
		int h1 = h + 1;
		for (int l = 0; l < listItems.length; l++)
		{
			int resId = listItems[l];
			// Item 114 is the sound toggle and gets -1 to show its on/off text; every other item
			// is label-only.
			drawMenuRow(0, y + (h1 * l), w, h, getStringAt(strGroup, resId),
					listTop == l, resId == 114 ? -1 : -2);
		}
	}
    
	private static void handleKeyInput()
	{
	    if (listItems != null)
	    {
	        // Cursor moves wrap around, so going down from the last item returns to 0 and going up
	        // from 0 goes to the last item.
	        if ((keysPressed & 0x8100) != 0)
	        {
	            listTop++;
	            if (listTop >= listItems.length)
	            {
	                listTop = 0;
	            }
	        }
	        else
	        if ((keysPressed & 0x4004) != 0)
	        {
	            listTop--;
	            if (listTop < 0)
	            {
	                listTop = listItems.length - 1;
	            }
	        }
	        else
	        if ((keysPressed & 0x50020) != 0)
	        {
                // Confirm-type keys look up the chosen item's resource id and open the screen
                // mapped to it; unmapped ids fall through to the checks below.
                switch (listItems[listTop])
                {
	                case 34:
	                {
	                    pushState2(26);
	                    return;
	                }
	                case 78:
	                {
	                    pushState2(27);
	                    return;
	                }
	                case 112:
	                {
	                    // Closing the menu pops both state stacks, then resumes the music saved
	                    // when it opened.
	                    popState2();
	                    popState();
	                    playQueuedSound();
	                    return;
	                }
	                case 113:
	                case 119:
	                {
	                    pushState2(21);
	                    return;
	                }
	                case 115:
	                {
	                    pushState2(22);
	                    return;
	                }
	                case 117:
	                {
	                    pushState2(23);
	                    return;
	                }
	                case 118:
	                {
	                    pushState2(29);
	                    return;
	                }
	                case 226:
	                {
	                    pushState2(63);
	                    int count = Effects.getEntryCount();
	                    int k = 0;
	                    fileIds = null;
	                    fileSizes = null;
	                    // Both arrays are rebuilt to Effects.getEntryCount() entries and the cursor and
	                    // scroll start from the top.
	                    fileIds = new int[count];
	                    fileSizes = new int[count];
	                    for (int l = 0; l < count; l++)
	                    {
	                        fileIds[l] = Effects.getRank(l);
	                        fileSizes[l] = Effects.getHeight(l);
	                    }
	                    fileScrollOffset = 0;
	                    listTop = k;
	                    return;
	                }
	                case 227:
	                {
	                    pushState2(64);
	                    fileScrollOffset = 0;
	                    return;
	                }
	                default:
	                    break;
	            }
	        }
	    }
		// Side keys either flip the sound switch on item 114 or step selectedValue on screen 26.
		if ((keysPressed & 0x3050) != 0)
		{
			if (listItems != null && listItems[listTop] == 114)
			{
				// Turning sound on plays slot 3 right away; turning it off stops whatever is
				// playing.
				flagsArr[0] = flagsArr[0] == 0 ? 1 : 0;
				if (flagsArr[0] == 0)
				{
					playSound(3, false);
				} else
					stopCurrentSound();
			} else if (listIndex == 26)
			{
				if ((keysPressed & 0x1010) != 0)
				{
					animFrame--;
				} else
				{
					animFrame++;
				}
				// Adding valueCount before the modulo keeps the result non-negative, e.g. 0 - 1
				// with valueCount 4 gives 3; valueCount must be non-zero.
				animFrame = (pageCount + animFrame) % pageCount;
			}
		}
		
		// Back key: screen 24 restarts the level, screens 20, 25 and 28 leave both stacks and
		// resume music, and any other screen pops one state.
		if ((keysPressed & 0x20000) != 0)
		{
			if (listIndex == 24)
			{
				accessRecord(true, 3);
				returnToMainMenu();
				return;
			}
			if (listIndex != 20 && listIndex != 25 && listIndex != 28)
			{
				popState2();
				return;
			}
			popState();
			popState2();
			playQueuedSound();
			return;
		}
		
		if ((keysPressed & 0x40000) != 0)
		{
			switch (listIndex)
			{
				case 21:
				{
					clearKeyState();
					// The top history entry holds the menu and row that opened this dialog, which
					// tells whether it came from item 113.
					int menuType = listCount < 1 ? -1 : savedMenuIds[listCount - 1];
					int optionIndex = listCount < 1 ? -1 : savedItemA[listCount - 1];
					if (selectTable(menuType)[optionIndex] == 113)
					{
						returnToMainMenu();
						return;
					}
					// With any last state other than 16 the player is asked to confirm on screen
					// 24 before the stage is reloaded.
					if (BattleScreen.matchMode != 16)
					{
						pushState2(24);
						return;
					}
					boolean flag = true;
					reloadStage(true, false);
					accessRecord(true, 3);
					GameScreen.loadTeamConfig();
					resetHistory();
					return;
				}
				case 23:
					stopCurrentSound();
					GloftWT09.quit();
					return;
				case 24:
					returnToMainMenu();
					return;
				case 29:
					stopCurrentSound();
					lastDirection = -1;
					// The price delta is computed before BattleScreen.unload and the record resets,
					// which run next.
					priceDelta = computePriceDelta();
					BattleScreen.unload();
					resetRecord(4);
					resetRecord(5);
					resetHistory();
					enterStage(26);
					break;
				default:
					break;
			}
		}
	}

	private static void returnToMainMenu()
	{
		// Resume is disabled only while a session is active; the rest runs in every case.
		if (speedVisible)
			wrapFlag = false;
		stopCurrentSound();
		BattleScreen.unload();
		GameScreen.loadTeamConfig();
		setState(4);
	}

	private static Player createPlayerFromBytes(byte ab[])
	{
		if (ab == null)
			return null;
		// Arrays shorter than the header checks throw inside the try and produce null, just as an
		// unsupported format does.
		try
		{
			// "RIFF" header marks WAV data, "#!AMR" marks AMR, anything else is MIDI
			String s = "audio/midi";
			if (ab[0] == 82 && ab[1] == 73 && ab[2] == 70 && ab[3] == 70)
				s = "audio/x-wav";
			else if (ab[0] == 35 && ab[1] == 33 && ab[2] == 65 && ab[3] == 77
					&& ab[4] == 82)
				s = "audio/amr";
			// Failures are reported as null, so callers must check for it before using the Player.
			return Manager.createPlayer(new ByteArrayInputStream(ab), s);
		} catch (Exception exception)
		{
			return null;
		}
	}

	private static void releaseSound(int i)
	{
		if (i < 0)
			return;
		if (i > -1 && players != null && players[i] != null)
		{
			try
			{
				// The Player is deallocated before it is closed, and the slot is cleared even if
				// either call throws.
				players[i].deallocate();
				players[i].close();
				players[i] = null;
			} catch (Exception _ex)
			{
			}
			players[i] = null;
		}
		// The sound bytes are dropped too, so the slot cannot be played again until soundSlots[i]
		// is refilled.
		soundData[i] = null;
	}

	private static void saveQueuedSound()
	{
		// The active slot is remembered only if it is really playing and is not one of slots 2 to
		// 4; it is then stopped either way.
		if (isSoundPlaying(currentSoundSlot) && (currentSoundSlot < 2 || currentSoundSlot > 4))
			lastStage = currentSoundSlot;
		stopCurrentSound();
	}

	private static void playQueuedSound()
	{
		playSound(lastStage, false);
		lastStage = -1;
	}

	static void stopSound(int soundID)
	{
		// A failed stop still closes the Player and clears its entry, so the slot never keeps a
		// broken Player.
		if (soundID > -1 && players != null && players[soundID] != null)
			try
			{
				players[soundID].stop();
				players[soundID].deallocate();
				players[soundID].close();
				players[soundID] = null;
			} catch (Exception _ex)
			{
				(new StringBuffer()).append("STOP SOUND ").append(soundID)
						.append(" FAIL").toString();
				players[soundID].close();
				players[soundID] = null;
			}
	}

	static void stopCurrentSound()
	{
		// Without soundBusy this does nothing and currentSoundSlot stays as it is.
		if (!soundBusy)
		{
			return;
		} else
		{
			stopSound(currentSoundSlot);
			currentSoundSlot = -1;
			return;
		}
	}

	private static boolean isSoundPlaying(int soundID)
	{
		if (soundID > -1 && players != null && players[soundID] != null)
			try
			{
				// A realized or prefetched Player counts as not playing.
				if (players[soundID].getState() != Player.STARTED)
					return false;
				return true;
			} catch (Exception _ex)
			{
				return false;
			}
		return false;
	}

	// Replaces the current sound only when it is missing, stopped or of higher priority value
	static void playSound(int soundID, boolean flag)
	{
		if (soundID < 0 || flagsArr[0] != 0)
			return;
		int i = currentSoundSlot;
		if (soundID < -1 && i == soundID)
			try
			{
				if (players[i].getState() == Player.STARTED)
					return;
			} catch (Exception _ex)
			{
			}
		// A true flag from the caller forces a restart; otherwise a new sound plays only when
		// nothing is active, the active Player is gone or not started, or the priority check
		// allows it.
		if (i < 0)
			flag = true;
		else if (soundPriorities[i] > soundPriorities[soundID])
			flag = true;
		else
			try
			{
				if (players[i] == null
						|| players[i].getState() != Player.STARTED)
					flag = true;
			} catch (Exception _ex)
			{
				flag = true;
			}
		if (i >= 0 && flag && i != soundID)
			stopSound(i);
		try
		{
			if (flag)
			{
				// Replaying the same slot only calls start again; any other slot gets a new Player
				// built from its bytes, which is realized, prefetched and given its loop count
				// first.
				if (i != soundID)
				{
					players[soundID] = createPlayerFromBytes(soundData[soundID]);
					if (players[soundID] == null)
					{
						System.out.println("Sound not created right");
						return;
					}
					currentSoundSlot = soundID;
					try
					{
						// realize is skipped when the Player is already realized.
						if (players[soundID].getState() != Player.REALIZED)
							players[soundID].realize();
					} catch (Exception _ex)
					{
						players[soundID].realize();
					}
					players[soundID].prefetch();
					players[soundID].setLoopCount(soundFlags[soundID]);
				}
				players[soundID].start();
			}
		} catch (Exception exception1)
		{
			exception1.printStackTrace();
		}
	}

	static void playSound(int soundID)
	{
		playSound(soundID, false);
	}

	static void stopAllSound(int param)
	{
		stopCurrentSound();
	}

	// Advances the key sequence; returns true once the whole sequence was entered
	static boolean advanceKeyCombo(int comboIndex)
	{
		// A matching key advances the sequence; any other non-zero key restarts it from step 0,
		// and a tick with no key leaves the progress unchanged.
		if ((keysPressed & keyCombos[comboIndex][comboProgress[comboIndex]]) != 0)
		{
			comboProgress[comboIndex]++;
			// On completion progress wraps to 0 and comboDone stays true until clearComboDone is
			// called.
			if (comboProgress[comboIndex] == keyCombos[comboIndex].length)
			{
				comboProgress[comboIndex] = 0;
				soundMuted[comboIndex] = true;
				return true;
			}
		} else if (keysPressed != 0)
		{
			comboProgress[comboIndex] = 0;
		}
		return false;
	}

	static boolean isComboDone(int comboIndex)
	{
		return soundMuted[comboIndex];
	}

	static void clearComboDone(int comboIndex)
	{
		soundMuted[comboIndex] = false;
	}

	private static void drawOptionList()
	{
		drawScreen(getStringAt(0, 95), 10, -1, null);
		int x = 0;
		// Option rows start at y 174 and draw labels from string group 2 with their own
		// optionValues entry.
		int y = 174;
		int w = helpPanel.getMaxX(1);
		int h = helpPanel.getMaxY(1);
		int h1 = h + 1;
		for (int l = 0; l < listItems.length; l++)
		{
			drawMenuRow(x, y + (h1 * l), w, h,
					getStringAt(2, listItems[l]), listTop == l,
					levelChoices[l]);
		}
	}

	static void showStatistics()
	{
		refreshStatistics();
		drawStatisticsPage(37);
	}
	
	static void drawFileSelector()
	{
		// When Effects has an entry to show, one line is drawn at the bottom of the screen;
		// otherwise a new pair is picked and selected for later frames.
		if (Effects.hasPending())
		{
			Effects.updateTimeBonus();
			int i[] = Effects.getPending();
			String s;
			// i[1] == 0 shows a localised string; any other value builds the name plus a value,
			// with ids 13 and 14 shown as time and id 4 followed by the label for options[4].
			if (i[1] == 0)
			{
				s = getStringAt(0, Effects.getRank(i[0]));
			} else
			{
				int j = Effects.getSetting(i[0]);
				if (i[0] != 4)
					if (i[0] == 13 || i[0] == 14)
						s = Effects.getName(i[0]) + formatTime(j);
					else
						s = (String) new StringBuffer().append(Effects.getName(i[0])).append(j).toString();
				else
					s = (new StringBuffer()).append(Effects.getName(i[0])).append(" ").append(j).append(" ").append(labelText[4][flagsArr[4]]).toString();
			}
			arrowImage.drawFrameDefault(screenGraphics, 17, 120, 305, 0);
			bodyFont2.setFrame(0);
			bodyFont2.drawTextWithAlign(screenGraphics, s, 120, 305, 3, 105);
			if (Effects.isExpired())
				Effects.clearPending();
			return;
		}
		int next[];
		if ((next = Effects.takeTwo(0, 2)) == null)
			return;
		Effects.setPending(next[0], next[1]);
	}

	static void loadFileList(int i, int j) {
		int k;
		int entries[] = Effects.collect(1, j);
		// Entries come in id/flag pairs, so the row count is half the array length, and a null
		// result gives an empty list.
		int l = entries != null ? entries.length >> 1 : 0;
		fileIds = null;
		fileSizes = null;
		fileIds = new int[l];
		fileSizes = new int[l];
		fileFlags = new int[l];
		for (k = 0; k < l; k++) {
			fileIds[k] = entries[k << 1];
			fileFlags[k] = entries[(k << 1) + 1];
			// j chooses the number shown in each row: Effects.getSetting when non-zero,
			// Effects.getHeight when zero.
			fileSizes[k] = j != 0 ? Effects.getSetting(fileIds[k]) : Effects
					.getHeight(fileIds[k]);
		}

		fileScrollOffset = 0;
		listTop = 0;
	}

	static void drawFileDetails(int i, int j) {
		fillRect(screenGraphics, 1532802, 20, 60, 200, 200);
		smallFont.setFrame(0);
		smallFont.drawTextDefault(getStringAt(0, j + 226),
				120, 72, 3);
		smallFont.drawTextAt(screenGraphics,
				(new StringBuffer()).append("").append(Effects.score).append(
						" ").append(getStringAt(0, 230)).toString(),
				(220 - 2), 240, 24);

		String s = (String) new StringBuffer().append(
				getStringAt(0, 232)).append(
				getStringAt(0, (233 + Effects.getLevel())))
				.toString();
		smallFont.drawTextAt(screenGraphics, s, 23, 240, 20);

		bodyFont2.setFrame(0);
		bodyFont2.drawTextWithAlign(screenGraphics, getStringAt(2, j + 106), 120,
				107, 3, 180);

		int k = fileIds.length;
		// At most three rows are shown; longer lists get a scroll bar and scroll instead.
		int l = k > 3 ? 1 : 0;
		int i1 = k;
		if (l != 0) {
			// scroll bar for lists longer than three rows
			i1 = 3;
			// Thumb height is 75/k and the travel is 81 - height - 2, e.g. k=5 gives a 15-pixel
			// thumb that moves 64*offset/2, so at offset 2 it starts at y 205.
			int j1 = 75 / k;
			int k1 = 81 - j1 - 2;
			fillScreenRect(0, 212, 140, 5, 81);
			fillScreenRect(16776960, 213, k1 * fileScrollOffset / (k - 3)
					+ 140 + 1, 3, j1);
		}

		// The cursor is clamped to the visible rows; pushing past the top or bottom edge scrolls
		// the window by one instead, stopping at the first and last entries.
		if ((keysPressed & 0x4004) != 0) {
			listTop--;
			if (listTop < 0) {
				listTop = 0;
				if (fileScrollOffset > 0)
					fileScrollOffset--;
			}
		} else if ((keysPressed & 0x8100) != 0) {
			listTop++;
			if (listTop > i1 - 1) {
				listTop = i1 - 1;
				if (listTop + fileScrollOffset < k - 1)
					fileScrollOffset++;
			}
		}

		for (int l1 = 0; l1 < i1; l1++) {
			int i2 = fileScrollOffset + l1;
			fillScreenRect(1524562, 23, 140 + (l1 * 28), 216 - 30,
					56 - 31);
			if (listTop == l1) {
				screenGraphics.setColor(16776960);
				screenGraphics.drawRect(22, 140
						+ (l1 * 28) - 1, 187, 26);
			}
			String s1;
			// A flag of 0 means the name comes from the string table; otherwise Effects supplies it
			// directly.
			if (i2 < fileFlags.length && fileFlags[i2] == 0)
				s1 = getStringAt(0, Effects.getRank(fileIds[i2]));
			else
				s1 = Effects.getName(fileIds[i2]);
			bodyFont2.drawTextWithAlign(screenGraphics, s1.toUpperCase(), 25, 142
					+ (l1 * 28), 20, 150);

			// Only the low 16 bits of the stored size are shown.
			s1 = (new StringBuffer()).append("")
					.append(fileSizes[fileScrollOffset + l1] & 65535)
					.append(" ").append(getStringAt(0, 230)).toString();
			bodyFont2.drawTextAt(screenGraphics, s1, (220 - 15),
					(140 + 15) + (l1 * 28), 24);
		}
	}

	// Formats as hh:mm, "--" for no value
	private static String formatTime(int i) {
		String s = "";
		// 0 and 32767 both mean no value. Others are taken as ten-second units, e.g. 450 gives
		// 4500 seconds, so 1 hour and 75 % 60 = 15 minutes, shown as hours:minutes after
		// padNumber.
		if (i != 0 && i != 32767) {
			int j = i * 10;
			int k = j / 60 % 60;
			int l = j / 3600;
			s = (new StringBuffer()).append("").append(padNumber(l, 2))
					.append(":").append(padNumber(k, 2)).toString();
		} else {
			s = "--";
		}
		return s;
	}


    // ---- members that the other classes call and no piece holds ----

    /**
     * The language SpriteSheet maps characters for: 9 maps the Turkish dotted and dotless i, 10
     * maps Cyrillic, and any other value keeps Latin only.
     */
    static int language;

    /**
     * Called once by the MIDlet right after the canvas is built. The constructor has already done
     * the setup, so there is nothing left to do here.
     */
    static void init() {
    }

    /**
     * Sine for SpriteSheet's rotated drawing: 4096 angle units make a full turn and the result is
     * scaled by 4096, so sinFixed(1024) is 4096. Any int angle is accepted, negative ones too.
     */
    static int sinFixed(int angle) {
        return (int) Math.floor(Math.sin(angle * Math.PI / 2048) * 4096 + 0.5);
    }

    /**
     * Cosine in the same units as sinFixed.
     */
    static int cos(int angle) {
        return sinFixed(angle + 1024);
    }

    /**
     * The angle of the vector (x, y) in 0..4095, in sinFixed's units, so that cos is x / r and
     * sin is y / r. Found by halving within the vector's quadrant.
     */
    static int atan2(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        int base = 0;
        long ax = x;
        long ay = y;
        // Turn the vector by quarter turns into the first quadrant (ax > 0, ay >= 0).
        while (ax <= 0 || ay < 0) {
            long t = ax;
            ax = ay;
            ay = -t;
            base += 1024;
        }
        int low = 0;
        int high = 1024;
        while (high - low > 1) {
            int mid = (low + high) >> 1;
            // The vector lies above angle mid while ay * cos(mid) > ax * sin(mid).
            if (ay * cos(mid) > ax * sinFixed(mid)) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return base + low & 4095;
    }

    /**
     * Reduces an angle into 0..4095.
     */
    static int normalizeAngle(int angle) {
        return angle & 4095;
    }

    /**
     * Floor of the square root of a non-negative int.
     */
    static int sqrt(int value) {
        int root = (int) Math.sqrt(value);
        while ((long) root * root > value) {
            root--;
        }
        while ((long) (root + 1) * (root + 1) <= value) {
            root++;
        }
        return root;
    }

    /**
     * SpriteSheet calls this after replacing its pixel buffer; the old one is collected.
     */
    static void resetBuffers() {
        collectGarbage();
    }

    /**
     * Fills a rectangle at a sheet's fade level: -1 fills opaque, 0 draws nothing, and 1..100 is
     * the opacity in percent. The colour's own alpha byte is ignored.
     */
    static void fillRect(Graphics graphics, int color, int x, int y, int width, int height, int alpha) {
        if (alpha == -1) {
            fillRect(graphics, color, x, y, width, height);
            return;
        }
        if (alpha <= 0 || width <= 0 || height <= 0) {
            return;
        }
        int[] row = new int[width];
        int argb = (alpha > 100 ? 255 : alpha * 255 / 100) << 24 | color & 0xFFFFFF;
        for (int i = 0; i < width; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < height; j++) {
            graphics.drawRGB(row, 0, width, x, y + j, width, 1, true);
        }
    }

    /**
     * Whether the device has a touch screen, and whether it is being touched. This build reads no
     * pointer events, so both stay false and the computer players keep their idle waits.
     */
    static boolean touchEnabled;
    static boolean touchActive;

    /**
     * Skill levels added to a computer player's first pick at the hardest match levels, by the
     * difficulty setting (easy, normal, hard).
     */
    static int[] levelBonus = new int[] { 0, 1, 2 };

    /**
     * On clay a sliding rider leaves a faint mark under its feet, facing the way it last slid.
     */
    static void drawTrail(RaceRider rider, boolean right) {
        BattleScreen.iconSprite.setBlendAlpha(40);
        BattleScreen.iconSprite.drawFrameDefault(screenGraphics, right ? 58 : 57, rider.screenPos[0], rider.screenPos[1], 0);
        BattleScreen.iconSprite.setBlendAlpha(-1);
    }

    /**
     * True in a cup or career tournament match, the two modes whose court shows the scoreboard.
     */
    static boolean isSimpleMode() {
        return (currentRecord == 2 || currentRecord == 4) && (selectionDone || menuDepth == 6);
    }

    /**
     * The loading screen's picture and text, dropped when the match loader finishes; this canvas's
     * loader draws from the string tables directly, so they stay null.
     */
    static Image loadingImage;
    static String loadingText;

    /**
     * The speed-unit option as it was when the court was last built.
     */
    static int optionSnapshot;
}
