/*
 * Drives a full-screen MIDP game canvas that starts its own worker thread and keeps nearly all of
 * its state in static fields, so that thread, the canvas callbacks and the static helpers all read
 * and write the same values. The constructor switches to full-screen, clears key state, opens
 * screen 0, starts the thread on this object and then prepares the record store. Two frame-stepped
 * effects are shown: startTransition arms a bar transition that stepTransition advances, and
 * resetWipe clears the counters that drawWipe advances. Each draws one step per call and returns
 * true once it has finished.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static int seedA = 716130;
    private static int seedB = 295480;
    private static int seedC = 77836;
    private static int barLeftWidth = 5;
    private static int barMiddleWidth = 3;
    private static int barRightWidth = 1;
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
    private static byte[] slotOrder = new byte[] { 2, 6, 3, 5, 4 };
    static Graphics screenGraphics;
    static int poolCount;
    static int[] rowOffsets = new int[32];
    static int[] cellBufferA = new int[8];
    static int[] cellBufferB = new int[8];
    static int[] statValues = new int[8];
    private static Sprite activeMenuA;
    private static Sprite activeMenuB;
    private static Sprite activeMenuC;
    public static boolean running;
    private static boolean painting = false;
    private static Thread gameThread;
    static BitmapFont smallFont;
    private static BitmapFont bottomPainter;
    static BitmapFont buttonImage;
    static BitmapFont bodyFont;
    static BitmapFont bodyFont2;
    static BitmapFont dimPainter;
    private static BitmapFont buttonFont;
    static BitmapFont headerPainter;
    private static BitmapFont arrowSprites;
    static BitmapFont labelFont;
    private static BitmapFont iconSheet;
    static BitmapFont arrowImage;
    static BitmapFont arrowImage2;
    static BitmapFont statusFont;
    static BitmapFont titleFont;
    private static BitmapFont footerImage;
    private static Image logoImage;
    public static long frameTime;
    private static long elapsedTime = -1L;
    static Cache connection;
    static GameData2 gameModel;
    static int[] seatCounts = new int[5];
    private static String[][] menuLabelsG;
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
    private static boolean transitionReverse;
    private static byte saveVersion;
    /**
     * Holds fifteen slots, the same count as poolFlags below, so the two can be indexed in
     * parallel.
     */
    private static Object[] cachedObjects = new Object[15];
    private static byte[] poolFlags = new byte[15];
    /**
     * Seeded from the clock at class initialisation, so the sequence differs from run to run.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    static int tickCount;
    /**
     * The only instance field here; every other timing and state value is static and shared across
     * instances.
     */
    private long lastFrameTime = -1L;
    private static boolean suspended = false;
    private static int entryCount;
    private static int loadedUpTo;
    private static int[] entryOffsets;
    private static byte[][] cacheBytes;
    private static InputStream resourceStream;
    private static int fadeLevel = -1;
    private static int phase = 0;
    private static boolean wrapFlag = false;
    private static boolean showCursor = true;
    private static int[] commandCodes = new int[8];
    private static int stateIndex = 0;
    static int commandStep;
    private static boolean queueBusy;
    static int screenId;
    private static int menuSel;
    private static boolean chargingFlag;
    private static boolean dialogOpen;
    static boolean busyFlag;
    private static int choiceIdx = 0;
    private static int[] cheatTable;
    private static BitmapFont overlay;
    private static boolean exitFlag;
    static int saveIndex;
    static int tileCount;
    private static int scrollCount;
    static int keysReleased;
    private static byte[][] loadedFlags = new byte[5][];
    private static short[][] cardTable = new short[5][];
    static String[][] decodedStrings = new String[5][];
    private static int alertStartTick;
    private static int pendingAction3;
    private static boolean paintBlock;
    private static int alertY = -1;
    private static boolean quizActive = false;
    private static int animStep = 1;
    private static int currentFrame;
    static int currentAsset;
    private static int currentAssetB;
    private static int currentAssetC;
    private static int[] indexTable2 = new int[3];
    private static int quizIndex;
    private static int quizTimeLimit = 0;
    static boolean quizVisible;
    private static int quizTimerLeft = -1;
    private static String[] popupTexts = new String[8];
    private static BitmapFont[] formatBoxes = new BitmapFont[8];
    private static int[][] popupPositions = new int[8][5];
    private static int controlMode = -1;
    private static Image backBuffer;
    static boolean dirtyFlag = true;
    static BitmapFont nextPanel;
    static BitmapFont[] paletteSets;
    private static int[][] colorTable;
    private static byte[] levelIndex = new byte[7];
    private static byte[] paletteB = new byte[] { 4, 0, -1, 0, -1, 0, -1 };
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
    private static int[] pathTable;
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
    private static int highlightRow;
    private static int highlightCol;
    static boolean selectionDone;
    private static String playerName = "";
    static byte selectedCols;
    private static byte difficultyByte;
    static byte caseMode;
    private static byte languageByte = 100;
    private static int bonusTurns;
    private static int counterB;
    static boolean isLastTurn;
    private static int counterC = 20;
    private static int[] currentStats = new int[6];
    private static int[] bestScores = new int[6];
    private static byte[] countA = new byte[6];
    private static byte[] extraBytes = new byte[29];
    private static String inputBuffer = "";
    private static int charIdx;
    private static int charRepeat;
    private static int charTimer;
    /**
     * Each row is indexed by a keypad digit: 0 gives a space, 1 a hyphen, and 2 to 9 list their
     * letters in order, with four letters on 7 and 9.
     */
    private static char[][] charMap = new char[][] { { ' ' }, { '-' }, { 'A', 'B', 'C' }, { 'D', 'E', 'F' }, { 'G', 'H', 'I' }, { 'J', 'K', 'L' }, { 'M', 'N', 'O' }, { 'P', 'Q', 'R', 'S' }, { 'T', 'U', 'V' }, { 'W', 'X', 'Y', 'Z' } };
    private static boolean inputActive = false;
    private static byte[][] slotLevels;
    private static BitmapFont mapView;
    private static Sprite animatorD;
    private static int cameraX;
    private static int cameraY;
    private static int priceDelta = 0;
    private static int priceTrend = 0;
    private static int[] boundsBuffer = new int[2];
    private static boolean pendingFlag;
    private static int drawCounter;
    private static byte[][] gridFlags = new byte[][] { new byte[8], new byte[4], new byte[2] };
    private static BitmapFont[] spriteArrayC;
    private static int lastDirection;
    private static int maxCol;
    private static int[] cardIds = new int[8];
    private static byte[] slotNames = new byte[25];
    private static byte[][] cardRanks = new byte[8][2];
    private static int flagA;
    private static int currentRound;
    private static int flagC;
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
    private static Sprite effectSprite;
    private static Sprite cursorSprite;
    private static Sprite iconSprite;
    private static Sprite arrowSprite;
    private static Sprite titleSprite;
    private static Sprite panelSprite;
    private static Sprite markerSprite;
    private static int listTop;
    private static int listSize;
    private static int[] listItems;
    private static int listIndex;
    private static int listCount;
    private static int[] savedMenuIds = new int[8];
    private static int[] savedItemA = new int[8];
    private static int[] savedItemB = new int[8];
    private static boolean needsRedraw = true;
    static int menuDepth;
    private static int[] menuStack;
    private static int blinkIndex = 0;
    private static int blinkX = 0;
    private static int blinkY = 0;
    private static int splashY = -1;
    private static String[][] menuTableE = null;
    private static int[] choiceArr = new int[] { 0, 0, 0, 0, 2 };
    /**
     * Shares the barCounts array, so changes made through either name show in both.
     */
    private static int[] itemIconIds = barCounts;
    private static String[][] itemHints = null;
    private static int hintIndex;
    private static int[] rootMenu = new int[4];
    private static int[] fileIds = null;
    private static int[] fileSizes = null;
    private static int[] fileFlags = null;
    private static int fileScrollOffset = 0;
    private static int[] textX = new int[] { 480, 480 };
    private static boolean statsShown;
    static String[][] statTexts = null;
    private static int[][] statValuesTable = new int[5][2];
    static BitmapFont helpPanel;
    private static int drawTick;
    private static Player[] players;
    private static byte[][] soundData;
    private static int[] soundFlags;
    private static int[] soundPriorities;
    private static int currentSoundSlot = -1;
    private static int lastStage = -1;
    private static boolean soundBusy = false;
    private static int[] soundIndexes = new int[] { 0 };
    /**
     * Twelve sequences of five key bit values; comboProgress and soundMuted each hold one slot per
     * sequence.
     */
    private static int[][] keyCombos = new int[][] { { 1024, 2, 512, 256, 1 }, { 1024, 2, 512, 256, 2 }, { 1024, 2, 512, 256, 4 }, { 1024, 2, 512, 256, 8 }, { 1024, 2, 512, 256, 16 }, { 1024, 2, 512, 256, 32 }, { 1024, 2, 512, 256, 64 }, { 1024, 2, 512, 256, 128 }, { 1024, 2, 512, 256, 256 }, { 1024, 2, 512, 256, 512 }, { 1024, 2, 512, 512, 1 }, { 1024, 2, 4, 8, 16 } };
    private static int[] comboProgress = new int[12];
    private static boolean[] soundMuted = new boolean[12];
    private static byte[] levelChoices = new byte[5];
    private static int popupX = 0;
    private static int popupY = 0;
    private static int popupTimer = 84;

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
            ensureRecordStore();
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
            bodyFont2.refresh();
            bodyFont2.setPosition(bodyFont2.getPosition() + delta);
        }
    }

    // Creates a sprite instance bound to the footer image.
    private static Sprite newRootNode() {
        // All three local names refer to this one instance, so binding the font through sprite
        // also changes the result returned.
        final Sprite instance = new Sprite(null, 0, 0);
        final Sprite result = instance;
        final Sprite sprite = instance;
        // The footer image is bound only if the constructor left no font in place.
        if (sprite.font == null) {
            sprite.setFont(footerImage, 0, 0);
        }
        return result;
    }
}
