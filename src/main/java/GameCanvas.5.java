/*
 * Runs the game's screens as a stack of state ids, loads resources in small steps, and turns key
 * events into bit masks. setState, pushState and popState send handleScreen code 0 when a screen
 * is entered and code 3 when it is left. runLoadStep does one loading step per call, reads from
 * pack files, and returns a progress percentage. Several steps leave a pack open for the step
 * after them. Nearly all state is static and shared. releaseAssets drops the heavy parts so the
 * next loading pass builds them again.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every field and helper shown is static, and so are the masks that the instance key callbacks
 * write, so screens, assets and input exist as one shared copy.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int idBase = 716130;
    private static int idExtra = 295480;
    private static int[] stepDurations = {50, 30, 30, 90, 50};
    private static int[] stepScales = {1, 1, 1, 1, 1};
    private static int[] labelIdsFirst = {311, 319};
    private static int[] labelIdsSecond = {313, 323};
    private static int[] labelIdsThird = {314, 325};
    private static int[] labelIdsFourth = {315, 327};
    private static String[] nameList;
    static byte[] itemFlags;
    static byte[] itemClasses;
    static short[] itemValues;
    static byte[] itemTypes;
    private static String[] menuLabels = null;
    static String[] menuTexts = null;
    private static String[] helpTitles;
    private static String[] helpTexts;
    static byte[] itemLevels;
    static byte[][] itemGroups;
    static byte[][] itemLinks;
    static byte[][] itemSets;
    static byte[][] itemOptions;
    static byte[] itemRates;
    private static String[] shortLabels;
    private static byte[][] itemLayers;
    static Graphics screenGraphics;
    static int[] colorBuffer;
    private static Sprite stageAnim;
    private static Sprite overlayAnim;
    private static Sprite extraAnim;
    private static Thread gameThread;
    static BitmapFont mainFont;
    private static BitmapFont menuFont;
    static BitmapFont textFont;
    static BitmapFont smallFont;
    static BitmapFont labelFont;
    static BitmapFont titleFont;
    private static BitmapFont bigFont;
    static BitmapFont scoreFont;
    private static BitmapFont stageSprite;
    static BitmapFont buttonSprite;
    private static BitmapFont panelSprite;
    static BitmapFont frameSprite;
    static BitmapFont dialogSprite;
    static BitmapFont stageIconSprite;
    static BitmapFont arrowSprite;
    private static BitmapFont cursorSprite;
    public static long lastTick;
    static Cache cache;
    private static String[][] settingChoices;
    private static String[][] settingRows;
    private static final Random random;
    /**
     * Number of entries in the open pack. loadSprite only drops cached entries whose index is
     * below packEntryCount - 1.
     */
    private static int packEntryCount;
    /**
     * Entry data of the open pack. When loadSprite keeps the pack open, it clears the slot of the
     * entry it just decoded.
     */
    private static byte[][] packEntries;
    /**
     * Stack of screen state ids. stateTop indexes the current screen, and popped slots are reset
     * to -1.
     */
    private static int[] stateStack;
    private static int stateTop;
    /**
     * Index of the step runLoadStep runs next. enterStage resets it to 0. Values 0 to 24 are
     * steps, and 25 means loading is finished.
     */
    static int loadStep;
    /**
     * Set only when enterStage gets a non-negative stage. A negative argument keeps the previous
     * value.
     */
    static int nextStage;
    /**
     * When set, loading skips the background image and stage map and loads the /d2 overlay
     * instead.
     */
    private static boolean compactMode;
    /**
     * Permutation built by loadMenuTables that lists stored name indices in alphabetical order.
     */
    private static int[] sortOrder;
    private static BitmapFont introSprite;
    /**
     * When set, step 1 drops the intro sprite once it has been drawn into the background image.
     */
    private static boolean freeAfterDraw;
    /**
     * One bit per key as given by keyToMask, set for each press counted since the last
     * clearKeyState.
     */
    static int keyState;
    /**
     * Bits of presses already recorded. A set bit stops further presses of that key from counting
     * until clearKeyState runs.
     */
    static int keyFlags;
    /**
     * Gets a bit on every release, whether or not the press was seen.
     */
    private static int releasedBits;
    /**
     * Gets a bit only for releases that follow a press recorded since the last clear.
     */
    static int keysReleased;
    /**
     * Loaded string banks by number. A null slot makes loading steps 3 and 4 read the bank again,
     * and releaseAssets clears bank 1.
     */
    private static byte[][] stringBanks;
    private static int[] scratchValues;
    private static Image backgroundImage;
    static BitmapFont iconSheet;
    static BitmapFont[] iconSprites;
    private static int[][] itemGrid;
    private static int[] counters;
    static boolean useDifficultyLabel;
    private static byte difficultyByte;
    private static short[] itemCosts;
    private static short[] itemBonuses;
    private static BitmapFont overlaySprite;
    private static Sprite dialogAnim;
    private static BitmapFont[] dialogSprites;
    private static byte[] itemIndices;
    private static Sprite panelAnim;
    private static Sprite panelAltAnim;
    private static Sprite buttonAnim;
    private static Sprite buttonAltAnim;
    private static Sprite leftArrowAnim;
    private static Sprite rightArrowAnim;
    private static Sprite stageIconAnim;
    private static boolean stateChanged;
    private static String[][] menuHeaders;
    private static String[][] menuChoices;
    static BitmapFont stageMapSprite;
    private static Player[] players;
    /**
     * Raw data of the five sounds read from /m0 in loading step 20. Slots already filled are kept
     * on later passes.
     */
    private static byte[][] soundData;
    private static int[] soundFlags;
    private static int[] soundPriorities;
    private static int pendingAction;
    /**
     * True once all five sound entries were read without an exception. It also stops players and
     * soundData from being allocated again.
     */
    private static boolean soundsLoaded;
    /**
     * Sound ids passed to releaseSound by releaseAssets.
     */
    private static int[] loadedSoundIds;

    /**
     * Gives PlatformInfo the application instance and display with a 240 by 320 screen size.
     * Loading step 9 calls it.
     */
    static void drawSplash() {
        PlatformInfo.setup(GloftWT09.instance, GloftWT09.display, 240, 320);
    }

    // Replaces the whole state stack with a single state.
    private static void setState(int state) {
        stateChanged = true;
        // Key masks are cleared before any handler runs, so a key press cannot reach both the old
        // and the new screen.
        clearKeyState();
        // Only the current top is told it exits (code 3). Lower entries are dropped without a
        // call.
        handleScreen(stateStack[stateTop], 3);
        stateTop = 0;
        stateStack[stateTop] = state;
        // The entry code is sent after the new state is stored, so currentState already returns it
        // inside handleScreen.
        handleScreen(state, 0);
    }

    /**
     * Puts a screen on top without sending the old top an exit code, so that screen resumes after
     * popState. stateTop must stay below the stack length.
     */
    private static void pushState(int state) {
        stateChanged = true;
        clearKeyState();
        stateStack[++stateTop] = state;
        handleScreen(state, 0);
    }

    /**
     * Sends exit code 3 to the top screen, resets its slot to -1 and uncovers the screen below,
     * which gets no new entry call. It must not be called with a single screen on the stack, or
     * stateTop drops to -1.
     */
    private static void popState() {
        stateChanged = true;
        clearKeyState();
        handleScreen(stateStack[stateTop], 3);
        stateStack[stateTop--] = -1;
    }

    static int currentState() {
        return stateStack[stateTop];
    }

    /**
     * Wraps text to 168 pixels in the label font with palette 0 and draws it around a vertical
     * centre that depends on the box height.
     */
    private static void drawLabel(String text, boolean compact) {
        labelFont.setPalette(0);
        labelFont.wrapText(text, 168);
        int height;
        // Height is the wrapped line count, plus one spare line unless compact, times the line
        // height, plus 24, and never below 25. For example, two lines of 12 pixels, not compact,
        // give 3 * 12 + 24 = 60. lineCount is read right after wrapText on the same text.
        if ((height = (BitmapFont.lineCount + (compact ? 0 : 1)) * labelFont.getLineHeight() + 24) < 25) {
            height = 25;
        }
        // The centre is at 114 plus half the height, so the 60 pixel example lands at 144.
        labelFont.drawWrappedText(screenGraphics, text, 38, 114 + height / 2, 6, 168);
    }

    /**
     * Fills the name, menu and short label tables from string bank 1, so bank 1 must already be
     * loaded; loading step 4 calls this right after reading it. It records the alphabetical order
     * of the names in sortOrder and leaves nameList in its stored order.
     */
    private static void loadMenuTables() {
        // Starts as the identity permutation with ten slots, so the name range can hold at most
        // ten strings.
        sortOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        nameList = getStringRange(1, 42, 51);
        menuLabels = getStringRange(1, 57, 78);
        menuTexts = getStringRange(1, 94, 115);
        shortLabels = getStringRange(1, 131, 136);
        // Slot 11 of menuTexts is replaced by the bank 1 string at difficultyByte counted from
        // 179.
        if (useDifficultyLabel) {
            menuTexts[11] = getStringAt(1, difficultyByte + 179);
        }

        // Insertion sort of the names, carrying their indices along in sortOrder.
        for (int i = 0; i < nameList.length; ++i) {
            for (int j = i; j > 0 && nameList[j - 1].compareTo(nameList[j]) > 0; --j) {
                // XOR swap of two indices. It works because j and j - 1 always differ. Example:
                // names b, c, a end as a, b, c with sortOrder 2, 0, 1.
                sortOrder[j] ^= sortOrder[j - 1];
                sortOrder[j - 1] ^= sortOrder[j];
                sortOrder[j] ^= sortOrder[j - 1];
                String name = nameList[j];
                nameList[j] = nameList[j - 1];
                nameList[j - 1] = name;
            }
        }

        // The names are read again in stored order, so sortOrder[k] is the stored index of the
        // k-th name in alphabetical order.
        nameList = getStringRange(1, 42, 51);
    }

    /**
     * Stops the current sound and rewinds the loader to step 0. For a non-negative stage it also
     * replaces the stack with state 11 and stores the stage in nextStage. A negative stage reruns
     * loading for the stage already in nextStage and leaves the stack as it is. Stages 23, 20, 40
     * and 6 first drop the heavy assets so the loading pass rebuilds them.
     */
    static void enterStage(int stage) {
        pendingAction = -1;
        stopCurrentSound();
        loadStep = 0;
        if (stage >= 0) {
            nextStage = stage;
            setState(11);
        }

        setDisplayMode(2);
        collectGarbage();
        if (stage == 23 || stage == 20 || stage == 40) {
            releaseAssets();
            backgroundImage = null;
        }

        if (stage == 6) {
            releaseAssets();
        }

        // Stage 40 needs a stage sprite. It reuses the cursor sprite when one is loaded, since
        // both come from entry 1 of /s9, and otherwise loads that entry now.
        if (nextStage == 40) {
            if (stageSprite == null) {
                if (cursorSprite != null) {
                    stageSprite = cursorSprite;
                } else {
                    stageSprite = loadSpriteDefault("/s9", false, 1, true);
                }
            }

            // An existing animation is reset onto the sprite instead of being allocated again.
            if (stageAnim == null) {
                stageAnim = new Sprite(stageSprite, 1, 0);
            } else {
                stageAnim.reset(stageSprite, 1, 0);
            }
        }

    }

    /**
     * Reads one pack entry and decodes it into a BitmapFont. With a null path the caller must
     * already have opened the pack, as the loading steps do. If the pack stays open, the entry's
     * slot in packEntries is cleared, except for the last entry or a negative index.
     */
    static BitmapFont loadSprite(String path, boolean packFlag, int index, boolean closePack, int palette) {
        if (path != null) {
            loadPackFile(path, packFlag);
        }

        byte[] data = readPackEntry(index, false, null);
        if (closePack) {
            closePackFile();
        } else {
            int entry = index;
            if (index >= 0 && entry < packEntryCount - 1 && packEntries != null) {
                packEntries[entry] = null;
            }
        }

        BitmapFont sprite;
        (sprite = new BitmapFont()).load(data, 0);
        return sprite;
    }

    /**
     * Shorthand used by most loading steps: default palette -1 and no image cache.
     */
    static BitmapFont loadSpriteDefault(String path, boolean packFlag, int index, boolean closePack) {
        return loadSprite(path, false, index, closePack, -1);
    }

    /**
     * Same as loadSpriteDefault, except that cacheImages decides whether frame images are built
     * and the raw data is freed.
     */
    static BitmapFont loadSpriteFlagged(String path, boolean packFlag, int index, boolean closePack, boolean cacheImages) {
        return loadSpriteFull(path, false, index, closePack, -1, cacheImages);
    }

    /**
     * The raw data is released only after the image cache has been built.
     */
    static BitmapFont loadSpriteFull(String path, boolean packFlag, int index, boolean closePack, int palette, boolean cacheImages) {
        BitmapFont sprite = loadSprite(path, packFlag, index, closePack, palette);
        if (cacheImages) {
            sprite.buildImageCache(0, 0, -1, -1);
            sprite.releaseRawData();
        }

        return sprite;
    }

    // Performs one step of resource loading; returns the progress in percent, or -1 when done.
    private static int runLoadStep() {
        // Steps run strictly in order, one per call. Steps 3 to 4 share /st, 7 to 8 share /it, and
        // 14 to 16 share /ft, so their order must not change.
        switch (loadStep) {
            // Rebuilds the shared font buffers and draws the intro picture into a 240 by 320
            // offscreen image that is kept across passes.
            case 1:
                BitmapFont.freeSharedBuffers();
                BitmapFont.allocSharedBuffers();
                if (!compactMode && !compactMode) {
                    if (backgroundImage == null) {
                        backgroundImage = Image.createImage(240, 320);
                    }

                    introSprite = loadSpriteDefault("/it", false, 0, true);
                    // Screens 62 and 101 keep the sprite's default palette; every other screen
                    // draws it with palette 1.
                    if (stateStack[stateTop] != 62 && stateStack[stateTop] != 101) {
                        introSprite.setPalette(1);
                    }

                    introSprite.drawFrame(backgroundImage.getGraphics(), 0, 0, 0, 0);
                    if (freeAfterDraw) {
                        introSprite = null;
                    }
                }

                // For screens 62 and 101, a second intro frame from entry 1 is painted over the
                // background.
                if (stateStack[stateTop] == 62 || stateStack[stateTop] == 101) {
                    BitmapFont sprite = loadSpriteDefault("/it", false, 1, true);
                    sprite.drawFrame(backgroundImage.getGraphics(), 0, 0, 0, 0);
                }
                break;
            // The dialog sprite comes from entry 3 of /d1 without an image cache. Step 13 builds
            // its animation.
            case 2:
                dialogSprite = loadSpriteFlagged("/d1", false, 3, false, false);
                closePackFile();
                break;
            // Opens the string pack and reads bank 0 from entries 0 and 1 only if it is not loaded
            // yet. The pack stays open for step 4.
            case 3:
                loadPackFile("/st", false);
                if (stringBanks[0] == null) {
                    loadStrings(0, readPackEntry(0, false, null), readPackEntry(1, false, null));
                    helpTitles = getStringRange(0, 48, 62);
                    helpTexts = getStringRange(0, 63, 77);
                }
                break;
            // Bank 1 comes from entries 2 and 3 of the pack opened in step 3, and the menu tables
            // are built from it at once. The pack is closed whether or not the bank was loaded.
            case 4:
                if (stringBanks[1] == null) {
                    loadStrings(1, readPackEntry(2, false, null), readPackEntry(3, false, null));
                    loadMenuTables();
                }

                closePackFile();
                break;
            // The main font takes its glyphs from entry 3 and its character data from entry 1.
            // Later fonts share this charData, so this step must run before step 14.
            case 5:
                loadPackFile("/ft", true);
                if (mainFont == null) {
                    mainFont = loadSprite(null, false, 3, false, 3);
                    mainFont.charData = readPackEntry(1, false, null);
                    mainFont.prepareFont();
                }

                closePackFile();
                break;
            // Skipped when both icon tables exist; resetSprites clears them to force a reload.
            // Entries 0 to 6 of /s1 become the seven icon sprites, and entry 7 becomes the sheet.
            case 6:
                if (iconSprites != null && iconSheet != null) {
                    break;
                }
                iconSprites = new BitmapFont[7];
                loadPackFile("/s1", false);
                for (int i = 0; i < 7; ++i) {
                    iconSprites[i] = new BitmapFont();
                    iconSprites[i].loadRaw(readPackEntry(i + 0, false, null), 0);
                }

                (iconSheet = new BitmapFont()).load(readPackEntry(7, false, null), 0);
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
                itemIndices = (byte[]) convertArray(flattenArray(indexTable), 0);
                itemValues = (short[]) readArray(1, 377, 374, 1, layout, data);
                itemTypes = (byte[]) readArray(1, 388, 385, 0, layout, data);
                itemClasses = (byte[]) readArray(1, 399, 396, 0, layout, data);
                itemFlags = (byte[]) readArray(1, 410, 407, 0, layout, data);
                readArray(1, 421, 418, 0, layout, data);
                itemLevels = (byte[]) readArray(1, 432, 429, 0, layout, data);
                itemGroups = (byte[][]) readArray(2, 443, 440, 0, layout, data);
                itemLinks = (byte[][]) readArray(2, 622, 619, 0, layout, data);
                itemSets = (byte[][]) readArray(2, 801, 798, 0, layout, data);
                itemOptions = (byte[][]) readArray(2, 828, 825, 0, layout, data);
                itemRates = (byte[]) readArray(1, 855, 852, 0, layout, data);
                itemLayers = (byte[][]) readArray(2, 866, 863, 0, layout, data);
                itemGrid = (int[][]) readArray(2, 893, 890, 2, layout, data);
                itemCosts = (short[]) readArray(1, 979, 976, 1, layout, data);
                itemBonuses = (short[]) readArray(1, 990, 987, 1, layout, data);
                GameData.kinds = (byte[]) readArray(1, 1001, 998, 0, layout, data);
                GameData.masks = (int[]) readArray(1, 1012, 1009, 2, layout, data);
                GameData.baseValues = (short[]) readArray(1, 1023, 1020, 1, layout, data);
                GameData.maxValues = (short[]) readArray(1, 1034, 1031, 1, layout, data);
                GameData.levels = (byte[]) readArray(1, 1045, 1042, 0, layout, data);
                GameData.colors = (int[]) readArray(1, 1056, 1053, 2, layout, data);
                GameData.widths = (short[]) readArray(1, 1067, 1064, 1, layout, data);
                GameData.heights = (short[]) readArray(1, 1078, 1075, 1, layout, data);
                GameData.flags = (int[]) readArray(1, 1089, 1086, 2, layout, data);
                GameData.offsetsX = (short[]) readArray(1, 1100, 1097, 1, layout, data);
                GameData.offsetsY = (short[]) readArray(1, 1111, 1108, 1, layout, data);
                GameData.frames = (byte[]) readArray(1, 1122, 1119, 0, layout, data);
                GameData.speeds = (byte[]) readArray(1, 1133, 1130, 0, layout, data);
                GameData.ranks = (byte[]) readArray(1, 1144, 1141, 0, layout, data);
                GameData.groups = (byte[]) readArray(1, 1155, 1152, 0, layout, data);
                GameData.slots = (byte[]) readArray(1, 1166, 1163, 0, layout, data);
                GameData.modes = (byte[]) readArray(1, 1177, 1174, 0, layout, data);
                readArray(1, 1188, 1185, 0, layout, data);
                GameData.scores = (short[]) readArray(1, 1199, 1196, 1, layout, data);
                GameData.bonuses = (short[]) readArray(1, 1210, 1207, 1, layout, data);
                GameData.limits = (short[]) readArray(1, 1221, 1218, 1, layout, data);
                GameData.sequences = (byte[][]) readArray(2, 1232, 1229, 0, layout, data);
                GameData.startTimes = (short[]) readArray(1, 1275, 1272, 1, layout, data);
                GameData.endTimes = (short[]) readArray(1, 1286, 1283, 1, layout, data);
                GameData.durations = (short[]) readArray(1, 1297, 1294, 1, layout, data);
                GameData.delays = (short[]) readArray(1, 1308, 1305, 1, layout, data);
                GameData.intervals = (short[]) readArray(1, 1319, 1316, 1, layout, data);
                GameData.layouts = (byte[][]) readArray(2, 1330, 1327, 0, layout, data);
                GameData.patterns = (byte[][]) readArray(2, 1413, 1410, 0, layout, data);
                GameData.paths = (byte[][]) readArray(2, 1496, 1493, 0, layout, data);
                GameData.pathLengths = (byte[]) readArray(1, 1531, 1528, 0, layout, data);
                GameData.schedules = (byte[][][][]) readArray(4, 1542, 1539, 0, layout, data);
                GameData.rewards = (short[][]) readArray(2, 2185, 2182, 1, layout, data);
                GameData.rules = (byte[][]) readArray(2, 2220, 2217, 0, layout, data);
                GameData.conditions = (byte[][]) readArray(2, 2255, 2252, 0, layout, data);
                GameData.brackets = (byte[][][]) readArray(3, 2334, 2331, 0, layout, data);
                Cache.blocks = (byte[][]) readArray(2, 2465, 2462, 0, layout, data);
                Cache.blockFlags = (byte[]) readArray(1, 2508, 2505, 0, layout, data);
                break;
            }
            // Reads the intro data from entry 4 of the pack step 7 left open, then closes it.
            case 8:
                Intro.load(readPackEntry(4, false, null));
                closePackFile();
                break;
            case 9:
                drawSplash();
                break;
            // Header and choice lists are built once and kept across passes. Choices 2 and 3 hold
            // fixed digit labels.
            case 10:
                if (menuHeaders == null) {
                    menuHeaders = new String[2][];
                    menuHeaders[0] = getStringRange(0, 27, 28);
                    menuHeaders[1] = getStringRange(1, 168, 169);
                }

                collectGarbage();
                if (menuChoices == null) {
                    menuChoices = new String[5][];
                    menuChoices[0] = getStringRange(1, 147, 148);
                    menuChoices[1] = getStringRange(1, 157, 159);
                    menuChoices[2] = new String[5];
                    menuChoices[2][0] = "2";
                    menuChoices[2][1] = "3";
                    menuChoices[2][2] = "4";
                    menuChoices[2][3] = "5";
                    menuChoices[2][4] = "6";
                    menuChoices[3] = new String[2];
                    menuChoices[3][0] = "1";
                    menuChoices[3][1] = "3";
                    menuChoices[4] = getStringRange(1, 161, 163);
                }
                break;
            // Loads buttons, panels, frames and arrows from entries 0, 1, 2 and 4 of /d1. Panels
            // and frames get image caches, and the pack closes at the end.
            case 11:
                loadPackFile("/d1", false);
                if (buttonSprite == null) {
                    buttonSprite = loadSprite(null, false, 0, false, 2);
                }

                panelSprite = loadSpriteFlagged(null, false, 1, false, true);
                frameSprite = loadSpriteFlagged(null, false, 2, false, true);
                arrowSprite = loadSpriteDefault(null, false, 4, false);
                closePackFile();
                break;
            // The overlay sprite, with an image cache, is loaded only in compact mode.
            case 12:
                if (compactMode) {
                    overlaySprite = loadSpriteFlagged("/d2", false, 0, true, true);
                    closePackFile();
                }
                break;
            // Builds animations from sprites loaded in steps 2 and 11, so it must follow them.
            // Both arrow animations start at frame 0.
            case 13:
                dialogAnim = new Sprite(dialogSprite, 0, 0);
                leftArrowAnim = new Sprite(arrowSprite, 32, 0);
                rightArrowAnim = new Sprite(arrowSprite, 33, 0);
                leftArrowAnim.setFrame(0, false);
                rightArrowAnim.setFrame(0, false);
                buttonAnim = new Sprite(buttonSprite, 0, 0);
                buttonAltAnim = new Sprite(buttonSprite, 1, 0);
                panelAnim = new Sprite(panelSprite, 0, 0);
                panelAltAnim = new Sprite(panelSprite, 1, 0);
                if (stageIconSprite == null) {
                    stageIconSprite = loadSpriteFlagged("/s8", false, 4, true, false);
                    stageIconAnim = new Sprite(stageIconSprite, 3, 0);
                    closePackFile();
                }
                break;
            // Reopens /ft, which stays open through step 16. The small and label fonts share the
            // main font's charData, so step 5 must have run. menuFont and titleFont point to fonts
            // that are already loaded.
            case 14:
                loadPackFile("/ft", true);
                if (smallFont == null) {
                    smallFont = loadSprite(null, false, 4, false, 2);
                    smallFont.charData = mainFont.charData;
                    smallFont.prepareFont();
                }

                menuFont = mainFont;
                textFont = smallFont;
                if (labelFont == null) {
                    labelFont = loadSpriteDefault(null, false, 5, false);
                    labelFont.charData = mainFont.charData;
                    setDisplayMode(3);
                }

                titleFont = labelFont;
                break;
            // The big font gets its own character data from entry 2. The score and HUD fonts in
            // step 16 share it.
            case 15:
                if (bigFont == null) {
                    bigFont = loadSpriteDefault(null, false, 6, false);
                    bigFont.charData = readPackEntry(2, false, null);
                }
                break;
            case 16:
                if (scoreFont == null) {
                    scoreFont = loadSpriteDefault(null, false, 7, false);
                    scoreFont.charData = bigFont.charData;
                }

                if (Hud.font == null) {
                    Hud.font = loadSpriteDefault(null, false, 8, false);
                    Hud.font.charData = bigFont.charData;
                }

                // textFont was set in step 14. The font pack closes here.
                textFont.setPalette(0);
                closePackFile();
                break;
            // These steps do nothing but still count toward progress.
            case 17:
            case 23:
                break;
            // Rebuilt on every pass, since releaseAssets clears settingChoices.
            case 18:
                settingChoices = new String[5][];
                settingChoices[0] = getStringRange(1, 147, 148);
                settingChoices[1] = getStringRange(1, 157, 159);
                settingChoices[2] = new String[5];

                // Values 2 to 6 become the five labels "2" to "6".
                for (int value = 2; value <= 6; ++value) {
                    settingChoices[2][value - 2] = String.valueOf(value);
                }

                settingChoices[3] = new String[2];

                // Runs for 1 and 3 only; value / 2 puts them in slots 0 and 1.
                for (int value = 1; value <= 3; value += 2) {
                    settingChoices[3][value / 2] = String.valueOf(value);
                }

                settingChoices[4] = getStringRange(1, 161, 163);
                // Rows hold references to the choice arrays, so a change to a choice label shows
                // in the matching row too.
                settingRows = new String[5][];
                settingRows[0] = getStringRange(0, 27, 28);
                settingRows[1] = settingChoices[2];
                settingRows[2] = settingChoices[3];
                settingRows[3] = settingChoices[1];
                settingRows[4] = getStringRange(1, 168, 169);
                break;
            // Entries 1 to 6 of /d2 become the six dialog sprites. Entry 0 is the overlay loaded
            // in step 12.
            case 19:
                loadPackFile("/d2", false);
                dialogSprites = new BitmapFont[6];

                for (int i = 0; i < 6; ++i) {
                    dialogSprites[i] = loadSpriteDefault(null, false, i + 1, false);
                }

                closePackFile();
                break;
            // Arrays are created only until a full load succeeds, so sound data already read
            // survives later passes and only empty slots are read.
            case 20: {
                if (!soundsLoaded) {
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
                            soundsLoaded = true;
                            break;
                        }

                        if (soundData[index] == null && index >= 0) {
                            byte[] entry = readPackEntry(index, false, null);
                            soundData[index] = entry;
                        }

                        ++index;
                    }
                } catch (Exception e) {
                    soundsLoaded = false;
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
                if (!compactMode) {
                    stageMapSprite = loadSprite("/s8", false, 3, true, 0);
                }
                break;
            // enterStage reuses the cursor sprite loaded here for stage 40.
            case 22:
                initCursorSprite();
                break;
            case 24:
                BitmapFont.prepareSharedBuffers();
                break;
            // Step 0 and any step without a case only run garbage collection.
            default:
                collectGarbage();
                break;
        }

        // Progress is computed after the increment. After step 11, loadStep is 12 and the result
        // is 12 * 100 / 24 = 50. After step 24 the value 25 returns -1.
        ++loadStep;
        if (loadStep >= 25) {
            return -1;
        } else {
            return loadStep * 100 / 24;
        }
    }

    /**
     * Makes loading step 6 read the icon tables again.
     */
    static void resetSprites() {
        iconSprites = null;
        iconSheet = null;
    }

    /**
     * Drops the heavy assets so the next loading pass reloads them. Fonts other than menuFont, the
     * icon tables and string bank 0 are kept. Loading steps rebuild what is null here; for
     * example, step 4 reloads bank 1 and step 22 the cursor.
     */
    private static void releaseAssets() {
        BitmapFont.freeSharedBuffers();
        backgroundImage = null;
        stageMapSprite = null;
        settingChoices = null;
        clearStrings(1);
        cursorSprite = null;

        for (int i = 0; i < loadedSoundIds.length; ++i) {
            releaseSound(loadedSoundIds[i]);
        }

        dialogSprites = null;
        stageAnim = null;
        overlayAnim = null;
        extraAnim = null;
        overlaySprite = null;
        panelSprite = null;
        menuFont = null;
        dialogAnim = null;
        panelAnim = null;
        panelAltAnim = null;
        collectGarbage();
    }

    /**
     * Loads the cursor sprite once and recolours it with colour mode 4 and colour table 0. Later
     * calls keep the existing sprite.
     */
    private static void initCursorSprite() {
        if (cursorSprite == null) {
            cursorSprite = loadSpriteDefault("/s9", false, 1, true);
            cursorSprite.setColorMode(4);
            cursorSprite.applyColors(buildColorTable(0), 0, null);
        }

    }

    /**
     * Every release sets releasedBits, but keysReleased only gets the bit if the press was
     * recorded since the last clear. keyFlags is left set here.
     */
    protected final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        if ((keyFlags & mask) != 0) {
            keysReleased |= mask;
        }

        releasedBits |= mask;
    }

    /**
     * A press counts only if its bit is not in keyFlags, so repeated press events for a held key
     * are ignored. Unknown keys map to 0 and change nothing.
     */
    protected final void keyPressed(int keyCode) {
        int mask = keyToMask(keyCode);
        if ((keyFlags & mask) == 0) {
            keyState |= mask;
            keyFlags |= mask;
        }

    }

    static void clearKeyState() {
        keyState = 0;
        keyFlags = 0;
        releasedBits = 0;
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
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * The clip spans the 240 pixel screen width from (x, y) for height rows. Calling clipRect with
     * the same rectangle leaves it unchanged.
     */
    private static void setClipArea(Graphics graphics, int x, int y, int width, int height) {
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
}
