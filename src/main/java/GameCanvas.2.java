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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so one set of game state is shared by all callers.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The three bar colours and heights below draw one progress bar as three stacked fills: outer,
     * middle and inner.
     */
    private static int barInnerColor = 716130;
    private static int barMiddleColor = 295480;
    private static int barOuterColor = 77836;
    private static int barOuterHeight = 5;
    private static int barMiddleHeight = 3;
    private static int barInnerHeight = 1;
    /**
     * Assigned inside the initializer of barInnerOffset: (5 - 3) >> 1 = 1, so barInnerOffset = 1 +
     * 1 = 2, and the one-pixel inner line sits on row 2 of the five-pixel outer bar.
     */
    private static int barMiddleOffset;
    /** 中层与内层都居中于外层 */
    private static int barInnerOffset = (barMiddleOffset = barOuterHeight - barMiddleHeight >> 1) + (barOuterHeight - barMiddleHeight >> 1);
    /**
     * Row index is the tier ((value - 1) / 20) and column index is the box number in
     * drawTierColumns. Row 0 holds only three colours because a tier-0 value (20 or less) draws at
     * most one box.
     */
    private static int[][] tierColors = {{14342874, 10724259, 5460819}, {3064831, 2274295, 2267630, 2266075, 1143233},
            {9430362, 10015822, 8569924, 40971, 4427342}, {16568686, 16562231, 16098054, 15235400, 12744458},
            {16533252, 16713489, 12460800, 11536899, 5637376}};
    /**
     * Widths per bar, indexed in parallel with the id tables that follow.
     */
    private static int[] HEALTH_BAR_WIDTH = {50, 30, 30, 90, 50};
    private static int[] HEALTH_BAR_IDS = {311, 319};
    private static int[] HEALTH_BAR_BG_IDS = {315, 327};
    private static int[] PLAYER_ACTION_IDS = {0, 4, 5, 6};
    private static String[] captions;
    static byte[] flagBytes;
    static short[] valueTable;
    private static String[] labels = null;
    static String[] messages = null;
    private static String[] namePrefixes;
    private static String[] nameSuffixes;
    static byte[] slotRanks;
    /**
     * Number-font palette for each tier, indexed the same way as the rows of tierColors.
     */
    private static byte[] tierPalettes = {2, 6, 3, 5, 4};
    static Graphics graphics;
    static int savedScore;
    static int[] counters;
    private static Sprite leftSprite;
    private static Sprite rightSprite;
    static SpriteSheet menuFont;
    static SpriteSheet numberFont;
    static SpriteSheet barSheet;
    private static SpriteSheet iconSheet;
    static SpriteSheet borderSheet;
    static SpriteSheet buttonSheet;
    static SpriteSheet characterSheet;
    private static SpriteSheet effectSheet;
    public static long lastTime;
    static Battle battle;
    /**
     * Slot 0 holds the run state (isInProgress treats 1 and 3 as running). Slots 1 to 3 are copied
     * from options, and slot 4 becomes Battle.stageType.
     */
    static int[] progress;
    static int[] options;
    static int selectedOption;
    public static int currentSlot;
    public static int selectedMode;
    public static int selectedCharacter;
    public static int selectedOpponent;
    public static int selectedStage;
    public static int selectedRound;
    public static int selectedItem;
    private static byte saveVersion;
    private static boolean soundEnabled;
    /**
     * layoutIds[layoutIndex] chooses the title alignment in drawScreen.
     */
    private static int[] layoutIds;
    private static int layoutIndex;
    private static int[] frameIds;
    private static int frameIndex;
    private static Image backgroundImage;
    private static byte[] characterLevels;
    private static boolean vibrationEnabled;
    private static int draws;
    private static int wins;
    private static int losses;
    private static String playerName;
    static byte difficulty;
    private static byte profileType;
    static byte playerRank;
    private static byte tutorialStep;
    private static int stageIndex;
    private static int stageTime;
    private static int experience;
    private static int[] stats;
    private static int[] baseStats;
    private static byte[] equipment;
    private static byte[] achievements;
    private static byte[][] inventory;
    private static int stepCount;
    private static int stepLimit;
    private static int[] teamMembers;
    private static byte[] mapCells;
    private static byte[][] teamStats;
    private static int cursorX;
    private static int cursorY;
    private static int scrollX;
    private static int scrollY;
    static int turn;
    private static int[] highScores;

    /**
     * -1 marks every selection as unchosen. Progress is then rebuilt from the current options, so
     * options must be loaded before this runs.
     */
    private static void resetSelection() {
        selectedMode = -1;
        selectedCharacter = -1;
        selectedOpponent = -1;
        selectedStage = -1;
        selectedRound = -1;
        selectedItem = -1;
        stepCount = 0;
        turn = 0;
        resetProgress();
    }

    /**
     * The old battle is dropped and collected before the new one is allocated, so both are never
     * held at the same time. Resources and images are released first for the same reason.
     */
    private static void startBattle() {
        releaseResources();
        unloadImages();
        battle = null;
        collectGarbage();
        battle = new Battle();
        // progress[4] must already be valid, because resetProgress sets it to 2 and record 4/6
        // loads restore it.
        Battle.stageType = progress[4];
        setState(40);
    }

    /**
     * With animated true, each sprite draws itself through Sprite.draw. Otherwise the sprite's
     * current frame is painted straight from its sheet, so it does not advance. The second sprite
     * is placed gap pixels to the right of the first.
     */
    private static void drawSpritePair(Sprite first, Sprite second, int x, int y, int gap, boolean animated) {
        if (animated) {
            first.draw(x, y);
            second.draw(x + gap, y);
            return;
        }
        first.sheet.paintFrame(graphics, first.frame, 0, x, y);
        second.sheet.paintFrame(graphics, second.frame, 0, x + gap, y);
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
        if (22 == layoutIds[layoutIndex]) {
            anchor = 24;
            titleX = 235;
        } else {
            anchor = 17;
            titleX = 120;
        }
        if (title != null) {
            // Without both bar sheets, a plain filled strip 20 pixels high stands in for the title
            // bar.
            if (barSheet != null && borderSheet != null) {
                borderSheet.drawFrame(graphics, 4, 0, 20, 0);
                barSheet.drawFrame(graphics, 3, 0, 0, 0);
                borderSheet.drawFrame(graphics, 1, 0, 212, 0);
            } else {
                fillArea(806405, 0, 0, 240, 20);
            }
            // measureString leaves its result in the static SpriteSheet.measuredWidth, which the
            // next line reads.
            menuFont.measureString(title);
            /** 标题过宽时左对齐 */
            if (120 - (SpriteSheet.measuredWidth >> 1) < 0) {
                menuFont.drawString(graphics, title, 0, 5, 20);
            } else {
                menuFont.drawString(graphics, title, titleX, 5, anchor);
            }
        }
        drawSoftKeys(rightKey, leftKey, true);
        if (footer != null) {
            fillPanel(graphics, 3350455, 0, 145, 240, 30);
            // Spacing is widened by one only for the footer and restored straight after. Both
            // calls must stay paired, or every later string on the shared font is drawn with the
            // wrong spacing.
            menuFont.setSpacing(menuFont.getSpacing() + 1);
            menuFont.drawWrappedString(graphics, footer, 120, 160, 3, 240);
            menuFont.setSpacing(menuFont.getSpacing() - 1);
        }
    }

    /**
     * Draws the background image, or fills the whole 240x320 screen when none is loaded, then
     * draws the title and soft keys with no footer.
     */
    private static void drawScreenWithBackground(String title, int rightKey, int leftKey) {
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 0);
        } else {
            fillBox(graphics, 0, 0, 0, 240, 320);
        }
        drawScreen(title, rightKey, leftKey, null);
    }

    /**
     * The bar is centred on the 240-pixel screen and filled to percent of width, and -1 is drawn
     * as full. For width 200 and percent 50, x = 20 and every layer is 100 pixels wide.
     */
    private static void drawProgressBar(int y, int width, int percent) {
        graphics.setColor(4399492);
        int x = (240 - width) / 2;
        if (percent == -1) {
            percent = 100;
        }
        fillArea(barOuterColor, x, y, percent * width / 100, barOuterHeight);
        fillArea(barMiddleColor, x, y + barMiddleOffset, percent * width / 100, barMiddleHeight);
        fillArea(barInnerColor, x, y + barInnerOffset, percent * width / 100, barInnerHeight);
    }

    /**
     * The soft-key bar occupies y 305 to 320. With withBar false only the key labels are drawn,
     * over whatever is already there.
     */
    static void drawSoftKeys(int rightKey, int leftKey, boolean withBar) {
        if (withBar && barSheet != null) {
            barSheet.setPalette(0);
            barSheet.drawFrame(graphics, 0, 0, 305, 0);
            barSheet.setPalette(0);
        } else if (withBar && barSheet == null) {
            fillArea(806405, 0, 305, 240, 15);
        }
        menuFont.setPalette(0);
        if (rightKey != -1) {
            // When the right key is id 39 and Battle.cursor is -1, button frame 9 is drawn instead
            // of text.
            if (rightKey == 39 && Battle.cursor == -1) {
                buttonSheet.drawFrame(graphics, 9, 227, 311, 0);
            } else {
                menuFont.drawString(graphics, getText(0, rightKey), 237, 318, 40);
            }
        }
        if (leftKey != -1) {
            // The test reads rightKey, so the left side shows the button frame only under the same
            // rightKey condition, and then returns early.
            if (rightKey == 39 && Battle.cursor == -1) {
                buttonSheet.drawFrame(graphics, 9, 1, 311, 0);
                return;
            }
            menuFont.drawString(graphics, getText(0, leftKey), 3, 318, 36);
        }
    }

    /**
     * Setting slot 0 to 0 makes isInProgress return false until a run state of 1 or 3 is stored
     * there.
     */
    private static void resetProgress() {
        progress[0] = 0;
        progress[1] = options[3];
        progress[2] = options[1];
        progress[3] = options[2];
        progress[4] = 2;
    }

    /**
     * The clip is limited to the 48x48 inside of a 50x50 frame so the sprite cannot spill outside
     * it. The full-screen clip is restored afterwards, and later draws rely on that.
     */
    private static void drawPortrait(Sprite sprite, int x, int y) {
        graphics.setClip(x + 1, y + 1, 48, 48);
        sprite.draw(x + 25, y + 45);
        resetClip(graphics, 0, 0, 240, 320);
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
            return labels[index];
        }
        return new StringBuffer().append(namePrefixes[prefix]).append(nameSuffixes[suffix]).toString();
    }

    public static boolean isInProgress() {
        if (progress[0] != 1 && progress[0] != 3) {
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
                numberFont.setPalette(tierPalettes[tier]);
                numberFont.drawString(graphics, text, x, y + i * 12, 20);
                // Left boxes start 23 pixels right of the number and grow rightwards, 10 pixels
                // each on a 12-pixel row pitch.
                for (int j = 0; j < left[i] / 20; j++) {
                    fillBox(graphics, tierColors[tier][j], x + 23 + j * 10, y + i * 12, 10, 3);
                }
            }
        }
        if (right != null) {
            for (int i = 0; i < right.length; i++) {
                String text = new StringBuffer().append("").append(right[i]).toString();
                int tier = (right[i] - 1) / 20;
                numberFont.setPalette(tierPalettes[tier]);
                numberFont.drawString(graphics, text, 240 - x, y + i * 12, 24);
                for (int j = 0; j < right[i] / 20; j++) {
                    // Right boxes mirror the left ones. The first starts at 207 - x and each next
                    // box moves 10 pixels further left.
                    fillBox(graphics, tierColors[tier][j], 207 - x - j * 10, y + i * 12, 10, 3);
                }
            }
        }
    }

    /**
     * characterSheet must be loaded before this runs. Both sprites start on animation 0 with the
     * second argument false.
     */
    private static void createSprites() {
        leftSprite = null;
        rightSprite = null;
        leftSprite = new Sprite(characterSheet, 32, 0);
        rightSprite = new Sprite(characterSheet, 33, 0);
        leftSprite.setAnimation(0, false);
        rightSprite.setAnimation(0, false);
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
                    RecordStore.deleteRecordStore("rms_wb08");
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
                resetProfile();
                break;
            case 4:
            case 6:
                resetProgressData();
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
        try {
            RecordStore store = RecordStore.openRecordStore("rms_wb08", true);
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
                        byte[] data = new byte[7];
                        if (save) {
                            // The score is stored as a short at bytes 0 and 1, and options 0 to 4
                            // are stored one byte each from byte 2.
                            writeShort(data, 0, (short) savedScore);
                            data[4] = (byte) selectedOption;
                            for (int i = 0; i < 5; i++) {
                                data[i + 2] = (byte) options[i];
                            }
                            store.setRecord(recordId, data, 0, 7);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        savedScore = readShort(data, 0);
                        selectedOption = data[4];
                        for (int i = 0; i < 5; i++) {
                            // options[0] is never restored and keeps its in-memory value.
                            if (i != 0) {
                                options[i] = data[i + 2];
                            }
                        }
                        break;
                    }
                case 3:
                    {
                        byte[] data = new byte[84];
                        if (save) {
                            data[0] = profileType;
                            data[1] = playerRank;
                            data[16] = difficulty;
                            data[17] = (byte) wins;
                            data[18] = (byte) losses;
                            data[19] = (byte) draws;
                            data[42] = tutorialStep;
                            writeInt(data, 20, experience);
                            System.arraycopy(characterLevels, 0, data, 10, 6);
                            System.arraycopy(equipment, 0, data, 43, 6);
                            System.arraycopy(Ranking.grades, 0, data, 49, 5);
                            for (int i = 0; i < 6; i++) {
                                writeShort(data, 30 + i * 2, (short) stats[i]);
                            }
                            // The name is stored as the low byte of each character from byte 2. On
                            // load, 8 bytes are read back and trimmed, which strips the zero
                            // padding.
                            for (int i = 0; i < playerName.length(); i++) {
                                data[i + 2] = (byte) playerName.charAt(i);
                            }
                            data[54] = 0;
                            System.arraycopy(achievements, 0, data, 55, 29);
                            store.setRecord(recordId, data, 0, 84);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        StringBuffer buffer = new StringBuffer();
                        for (int i = 0; i < 8; i++) {
                            buffer.append((char) data[i + 2]);
                        }
                        playerName = buffer.toString().trim();
                        profileType = data[0];
                        playerRank = data[1];
                        // currentSlot must already name the slot being loaded, because its rank
                        // entry is updated here.
                        slotRanks[currentSlot] = playerRank;
                        difficulty = data[16];
                        wins = data[17];
                        losses = data[18];
                        draws = data[19];
                        tutorialStep = data[42];
                        experience = readInt(data, 20);
                        for (int i = 0; i < 6; i++) {
                            stats[i] = readShort(data, 30 + i * 2);
                            // baseStats starts as a copy of the loaded stats.
                            baseStats[i] = stats[i];
                        }
                        System.arraycopy(data, 10, characterLevels, 0, 6);
                        System.arraycopy(data, 43, equipment, 0, 6);
                        System.arraycopy(data, 49, Ranking.grades, 0, 5);
                        progress[0] = 0;
                        System.arraycopy(data, 55, achievements, 0, 29);
                        // Keeps getLabel(11, ...) and labels[11] in step with the loaded name.
                        labels[11] = playerName;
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
                            data[0] = (byte) stageIndex;
                            data[6] = (byte) turn;
                            data[7] = (byte) stepCount;
                            data[8] = (byte) stepLimit;
                            data[71] = (byte) cursorX;
                            data[72] = (byte) cursorY;
                            data[73] = (byte) scrollX;
                            data[74] = (byte) scrollY;
                            writeShort(data, 75, (short) stageTime);
                            System.arraycopy(mapCells, 0, data, 17, 24);
                            System.arraycopy(inventory[0], 0, data, 57, 8);
                            System.arraycopy(inventory[1], 0, data, 65, 4);
                            System.arraycopy(inventory[2], 0, data, 69, 2);
                            for (int i = 0; i < 8; i++) {
                                if (i < 5) {
                                    data[i + 1] = (byte) progress[i];
                                }
                                data[i + 9] = (byte) teamMembers[i];
                                data[41 + i * 2] = teamStats[i][0];
                                data[41 + i * 2 + 1] = teamStats[i][1];
                            }
                            data[77] = (byte) progress[0];
                            store.setRecord(recordId, data, 0, 78);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        stageIndex = data[0];
                        turn = data[6];
                        stepCount = data[7];
                        stepLimit = data[8];
                        cursorX = data[71];
                        cursorY = data[72];
                        scrollX = data[73];
                        scrollY = data[74];
                        stageTime = readShort(data, 75);
                        System.arraycopy(data, 17, mapCells, 0, 24);
                        System.arraycopy(data, 57, inventory[0], 0, 8);
                        System.arraycopy(data, 65, inventory[1], 0, 4);
                        System.arraycopy(data, 69, inventory[2], 0, 2);
                        for (int i = 0; i < 8; i++) {
                            if (i < 5) {
                                progress[i] = data[i + 1];
                            }
                            teamMembers[i] = data[i + 9];
                            teamStats[i][0] = data[41 + i * 2];
                            teamStats[i][1] = data[41 + i * 2 + 1];
                        }
                        // Byte 77 is read last, so it overrides the progress[0] value read from
                        // byte 1.
                        progress[0] = data[77];
                        break;
                    }
                case 5:
                case 7:
                    {
                        // 183 bytes: a flag at 0, four ints at 1 to 16, 20 ranking ints at 17 to
                        // 96, wins at 97, stage results at 99 and records at 105.
                        byte[] data = new byte[183];
                        if (save) {
                            data[0] = (byte) (Battle.alternate ? 1 : 0);
                            writeInt(data, 1, Battle.score);
                            writeInt(data, 5, Battle.level);
                            writeInt(data, 9, Battle.stage);
                            writeInt(data, 13, Battle.bonus);
                            System.arraycopy(Battle.wins, 0, data, 97, 2);
                            System.arraycopy(Battle.records, 0, data, 105, 78);
                            for (int i = 0; i < 3; i++) {
                                System.arraycopy(Battle.stageResults[i], 0, data, 99 + i * 2, 2);
                            }
                            for (int i = 0; i < 20; i++) {
                                // The first ten ints fill column 0 of the ranking rows and the
                                // next ten fill column 1. For i = 13 that is row 3, column 1, at
                                // byte 17 + 52 = 69.
                                int row = i < 10 ? i : i - 10;
                                writeInt(data, 17 + i * 4, Battle.rankings[row][i < 10 ? 0 : 1]);
                            }
                            store.setRecord(recordId, data, 0, 183);
                        } else {
                            store.getRecord(recordId, data, 0);
                            Battle.alternate = data[0] == 1;
                            Battle.score = readInt(data, 1);
                            Battle.level = readInt(data, 5);
                            Battle.stage = readInt(data, 9);
                            Battle.bonus = readInt(data, 13);
                            System.arraycopy(data, 97, Battle.wins, 0, 2);
                            System.arraycopy(data, 105, Battle.records, 0, 78);
                            // Only stage results 0 through Battle.stage are loaded. Battle.stage
                            // was read above from byte 9, so this order must stay.
                            for (int i = 0; i <= Battle.stage; i++) {
                                System.arraycopy(data, 99 + i * 2, Battle.stageResults[i], 0, 2);
                            }
                            for (int i = 0; i < 20; i++) {
                                int row = i < 10 ? i : i - 10;
                                Battle.rankings[row][i < 10 ? 0 : 1] = readInt(data, 17 + i * 4);
                            }
                        }
                        // Runs after both save and load, choosing the active table from the
                        // alternate flag.
                        if (Battle.alternate) {
                            Battle.activeTable = Battle.alternateTable;
                            break;
                        }
                        Battle.activeTable = Battle.defaultTable;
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
                            data[10] = Ranking.grades[Ranking.currentIndex];
                            for (int i = 0; i < 5; i++) {
                                // Scores are divided by 10 to fit a short and multiplied back on
                                // load, so the last digit is lost: 1234 is saved as 123 and read
                                // back as 1230.
                                writeShort(data, 0 + i * 2, (short) (Ranking.scores[i] / 10));
                            }
                            store.setRecord(recordId, data, 0, 11);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        Ranking.grades[Ranking.currentIndex] = data[10];
                        for (int i = 0; i < 5; i++) {
                            Ranking.scores[i] = readShort(data, 0 + i * 2) * 10;
                        }
                        break;
                    }
                case 13:
                    {
                        byte[] data = new byte[5];
                        if (save) {
                            for (int i = 0; i < 5; i++) {
                                // Each high score is kept as a single byte.
                                data[i] = (byte) highScores[i];
                            }
                            store.setRecord(recordId, data, 0, 5);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        for (int i = 0; i < 5; i++) {
                            highScores[i] = data[i];
                        }
                        break;
                    }
                case 14:
                    {
                        // The buffer holds the replay data followed by 4 bytes for frame count and
                        // seed and 32 bytes for 16 key-state shorts. With a length of 100 it is
                        // 136 bytes, and key state 3 sits at 100 + 6 + 4 = 110.
                        int length = Replay.getDataLength();
                        byte[] data = new byte[length + 4 + 32];
                        if (save) {
                            System.arraycopy(Replay.data, 0, data, 0, length);
                            writeShort(data, length, (short) Replay.frameCount);
                            writeShort(data, length + 2, (short) Replay.seed);
                            for (int i = 0; i < 16; i++) {
                                writeShort(data, length + (i << 1) + 4, (short) Replay.keyStates[i]);
                            }
                            store.setRecord(recordId, data, 0, data.length);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        System.arraycopy(data, 0, Replay.data, 0, length);
                        Replay.frameCount = readShort(data, length);
                        Replay.seed = readShort(data, length + 2);
                        for (int i = 0; i < 16; i++) {
                            Replay.keyStates[i] = readShort(data, length + (i << 1) + 4);
                        }
                        break;
                    }
                case 15:
                    {
                        byte[] data = new byte[2];
                        if (save) {
                            data[0] = (byte) (vibrationEnabled ? 1 : 0);
                            // Sound is stored inverted, so 0 means on, while vibration uses 1 for
                            // on.
                            data[1] = (byte) (soundEnabled ? 0 : 1);
                            store.setRecord(recordId, data, 0, 2);
                            break;
                        }
                        store.getRecord(recordId, data, 0);
                        soundEnabled = data[1] == 0;
                        vibrationEnabled = data[0] == 1;
                        break;
                    }
                default:
                    break;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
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
}
