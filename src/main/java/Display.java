/*
 * Draws the shared parts of every screen and saves and loads game state in the record store
 * "rms_wb08". Nearly all state is held in static fields, so the drawing helpers, the store code
 * and other screens (BattleScreen, GameScreen, GameShare) all read and write the same values
 * directly. initSaveStore must run first: it checks the one-byte marker in record 1 and builds a
 * fresh store of 15 blank records when the marker is not 106. After that, saveOrLoadRecord copies
 * each record to or from its own fixed byte layout. The drawing helpers all paint through the
 * shared gfx, so gfx must be set before any of them is called.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All members are static, so callers use them through the class without an instance. Selection
 * indices, level counts and the persisted player, session and battle values live here between
 * screens.
 */
public final class Display extends Canvas implements Runnable {
    private static int barInnerColor = 716130;
    private static int barMiddleColor = 295480;
    private static int barOuterColor = 77836;
    private static int barOuterHeight = 5;
    private static int barMiddleHeight = 3;
    private static int barInnerHeight = 1;
    private static int barMiddleOffset;
    /**
     * The shift binds looser than the minus, so the middle offset is (5 - 3) >> 1 = 1, and the
     * inner offset is 1 + 1 = 2. The 3-row middle bar fills rows 1..3 and the 1-row inner bar sits
     * on row 2, which keeps both centred in the 5-row outer bar.
     */
    private static int barInnerOffset = (barMiddleOffset = barOuterHeight - barMiddleHeight >> 1) + (barOuterHeight - barMiddleHeight >> 1);
    /**
     * Rows are score bands, taken as (score - 1) / 20, and columns are segment numbers. A band-k
     * score has at most k + 1 segments, so row 0 needs only index 0 and row 4 needs index 4.
     * Scores from 0 to 100 keep every index in bounds.
     */
    private static int[][] barSegmentColors = {{14342874, 10724259, 5460819}, {3064831, 2274295, 2267630, 2266075, 1143233},
            {9430362, 10015822, 8569924, 40971, 4427342}, {16568686, 16562231, 16098054, 15235400, 12744458},
            {16533252, 16713489, 12460800, 11536899, 5637376}};
    private static int[] baseValues = {50, 30, 30, 63, 50};
    private static int[] firstIds = {319, 328};
    private static int[] secondIds = {322, 334};
    private static int[] slotOrder = {0, 4, 5, 6};
    private static String[] labels;
    static byte[] dataBytes;
    static short[] dataShorts;
    private static String[] menuTexts = null;
    static String[] texts = null;
    private static String[] txtCompetition;
    private static String[] txtRemarks;
    static byte[] picks;
    public static boolean active;
    /**
     * Holds one palette per score band, indexed by the same band number as the rows of
     * barSegmentColors.
     */
    private static byte[] scorePalettes = {2, 6, 3, 5, 4};
    static Graphics gfx;
    static int counter;
    private static Timer prevArrow;
    private static Timer nextArrow;
    static Font mainFont;
    static Font scoreFont;
    static Font uiSprite;
    static Font headerSprite;
    static Font iconSprite;
    static Font arrowSprite;
    private static Font defaultSprite;
    public static long timestamp;
    static BattleScreen battle;
    /**
     * Slot 0 is a session state: 1 or 3 counts as active, and 2 or more moves the menu text block
     * from 10 to 26. Slots 1..3 are seeded from attrValues, and slot 4 is split into battle pairs
     * by initGameSession.
     */
    static int[] levelCounts;
    /**
     * Five attribute bytes kept in record 2; a load refreshes every slot except index 0.
     */
    static int[] attrValues;
    static int settingValue;
    public static int firstPick;
    public static int selectedItem;
    public static int selectedSlot;
    public static int selectedRow;
    public static int selectedColumn;
    public static int selectedTarget;
    public static int selectedOption;
    /**
     * Set only by loading record 1 and compared with 106 in initSaveStore.
     */
    private static byte storeVersion;
    private static int[] layoutValues;
    private static boolean bgType;
    private static int[] screenModes;
    private static int screenIndex;
    private static int screenDepth;
    private static int[] tableValues;
    private static Image backgroundImage;
    private static byte[] playerStats;
    private static int[] offsets;
    private static boolean enableBg;
    private static int playerLosses;
    private static int playerRank;
    private static int playerWins;
    private static String playerName;
    static byte playerClass;
    private static byte playerType;
    static byte playerPick;
    private static byte playerTitle;
    private static int sessionStage;
    private static int sessionScore;
    private static int playerPoints;
    private static int[] playerValues;
    private static int[] originalValues;
    private static byte[] playerItems;
    private static byte[] playerFlags;
    private static boolean showHeaderIcon;
    private static byte[][] sessionGroups;
    private static int sessionRound;
    private static int sessionTurn;
    private static int[] sessionValues;
    private static byte[] sessionFlags;
    private static byte[][] sessionPairs;
    private static int sessionMode;
    private static int sessionLevel;
    private static int sessionBonus;
    private static int sessionLimit;
    private static int sessionStep;
    /**
     * Five option values, persisted as single bytes in record 13, so each must fit in a byte.
     */
    private static int[] txtUI;

    /**
     * Applies the delta to whatever spacing reset() leaves, not to the spacing from before the
     * call; without scoreFont loaded this does nothing.
     */
    static void adjustFontSpacing(int delta) {
        if (scoreFont != null) {
            scoreFont.reset();
            scoreFont.setSpacing(scoreFont.getSpacing() + delta);
        }
    }

    /**
     * A Timer built with no sprite gets defaultSprite if its sprite is still null. Later draw
     * calls then always have a sprite to paint.
     */
    private static Timer createEmptyAnimation() {
        Timer animation = new Timer(null, 0, 0);
        if (animation.sprite == null) {
            animation.setSprite(defaultSprite, 0, 0);
        }
        return animation;
    }

    /**
     * Sets every selection index to -1, meaning nothing is chosen. It also reseeds levelCounts
     * from attrValues, so attrValues must already be loaded.
     */
    private static void resetCursorState() {
        selectedItem = -1;
        selectedSlot = -1;
        selectedRow = -1;
        selectedColumn = -1;
        selectedTarget = -1;
        selectedOption = -1;
        sessionRound = 0;
        sessionStep = 0;
        resetLevelCounts();
    }

    /**
     * The old BattleScreen reference is dropped before gcAndSleep, so it can be reclaimed before
     * the new one is allocated. Slot 4 of levelCounts is split into pairs plus an odd extra: 5
     * gives pairCount 2 with hasExtra true, and the default 2 from resetLevelCounts gives one pair
     * and no extra.
     */
    private static void initGameSession() {
        stopCurrentSound();
        clearDisplayData();
        battle = null;
        gcAndSleep();
        battle = new BattleScreen();
        int levelCount = levelCounts[4];
        BattleScreen.pairCount = levelCount / 2;
        BattleScreen.hasExtra = (levelCount & 1) == 1;
        beginLevel(40);
    }

    /**
     * With useCoords each Timer draws itself. Otherwise only the current frame of each sprite is
     * painted directly. Either way the second panel sits dx pixels to the right of the first.
     */
    private static void placePanelPair(Timer first, Timer second, int x, int y, int dx, boolean useCoords) {
        if (useCoords) {
            first.draw(x, y);
            second.draw(x + dx, y);
            return;
        }
        first.sprite.drawFrameAt(gfx, first.frame, 0, x, y);
        second.sprite.drawFrameAt(gfx, second.frame, 0, x + dx, y);
    }

    static void drawScreenFrame(String title, int rightKey, int leftKey, String message) {
        int left = 0;
        int top = 0;
        int titleAnchor;
        int titleX;
        // Screen mode 22 anchors the title with value 24 at x 123; every other mode uses anchor 17
        // at x 64, the middle of the 128-pixel screen.
        if (22 == screenModes[screenIndex]) {
            titleAnchor = 24;
            titleX = 123;
        } else {
            titleAnchor = 17;
            titleX = 64;
        }
        if (title != null) {
            // Without both header sprites the header falls back to a solid 128x30 fill, so this
            // still works before the sprites are loaded.
            if (uiSprite != null && headerSprite != null) {
                headerSprite.drawFrame(gfx, 5, left, 11, 0);
                uiSprite.drawFrame(gfx, 26, left, 0, 0);
                if (showHeaderIcon) {
                    headerSprite.drawFrame(gfx, 1, left, 105, 0);
                }
            } else {
                fillRectColor(806405, left, top, 128, 30);
            }
            // measure() leaves its result in the static Font.textWidth, which the next test reads,
            // so the two calls must stay in this order. For a width of 140, 64 - 70 = -6, so the
            // title is drawn from x 0; for a width of 100, 64 - 50 = 14, so it keeps the mode's
            // normal anchor. The test always uses 64, even in mode 22.
            mainFont.measure(title);
            // Titles wider than the screen are left-aligned instead of centred
            if (64 - (Font.textWidth >> 1) < 0) {
                mainFont.drawString(gfx, title, left, 4, 20);
            } else {
                mainFont.drawString(gfx, title, titleX, 4, titleAnchor);
            }
        }
        // The soft-key bar is redrawn with every frame, with its background strip enabled.
        drawNamePair(rightKey, leftKey, true);
        if (message != null) {
            // The message box is a 30-pixel panel from y 65. The spacing is raised by one for the
            // wrapped text and lowered again afterwards, so these two calls must stay paired or
            // mainFont keeps the wider spacing for every later string.
            fillPanel(gfx, 3350455, left, 65, 128, 30);
            mainFont.setSpacing(mainFont.getSpacing() + 1);
            mainFont.drawWrapped(gfx, message, 64, 80, 3, 124);
            mainFont.setSpacing(mainFont.getSpacing() - 1);
        }
    }

    /**
     * Uses the loaded background image if there is one, else a full-screen 128x160 border, then
     * the header and soft keys with no message box.
     */
    private static void drawScreenWithBackground(String title, int rightKey, int leftKey) {
        if (backgroundImage != null) {
            gfx.drawImage(backgroundImage, 0, 0, 0);
        } else {
            drawBorder(gfx, 0, 0, 0, 128, 160);
        }
        drawScreenFrame(title, rightKey, leftKey, null);
    }

    /**
     * All three bars span percent of the 128-pixel width, computed as (percent << 7) / 100: 50
     * gives 6400 / 100 = 64 pixels. -1 means full width, 128. Values above 100 reach past the
     * screen edge.
     */
    private static void drawBars(int y, int x, int percent) {
        gfx.setColor(4399492);
        if (percent == -1) {
            percent = 100;
        }
        fillRectColor(barOuterColor, 0, y, (percent << 7) / 100, barOuterHeight);
        fillRectColor(barMiddleColor, 0, y + barMiddleOffset, (percent << 7) / 100, barMiddleHeight);
        fillRectColor(barInnerColor, 0, y + barInnerOffset, (percent << 7) / 100, barInnerHeight);
    }

    /**
     * A key of -1 leaves its slot empty; any other key becomes a label through getString(0, key).
     * The right label is drawn at x 125 and the left one at x 3, both on y 158. Both slots change
     * to icon frame 9 under the same test, rightKey 39 with BattleScreen.selectedIndex -1.
     */
    static void drawNamePair(int rightKey, int leftKey, boolean withBar) {
        // The bar strip comes from frame 0 of uiSprite at y 149, or a 13-pixel solid fill from y
        // 147 when uiSprite is not loaded.
        if (withBar && uiSprite != null) {
            uiSprite.setPalette(0);
            uiSprite.drawFrame(gfx, 0, 0, 149, 0);
            uiSprite.setPalette(0);
        } else if (withBar && uiSprite == null) {
            fillRectColor(806405, 0, 147, 128, 13);
        }
        mainFont.setPalette(0);
        if (rightKey != -1) {
            if (rightKey == 39 && BattleScreen.selectedIndex == -1) {
                iconSprite.drawFrame(gfx, 9, 115, 151, 0);
            } else {
                mainFont.drawString(gfx, getString(0, rightKey), 125, 158, 40);
            }
        }
        if (leftKey != -1) {
            if (rightKey == 39 && BattleScreen.selectedIndex == -1) {
                iconSprite.drawFrame(gfx, 9, 1, 151, 0);
                return;
            }
            mainFont.drawString(gfx, getString(0, leftKey), 3, 158, 36);
        }
    }

    /**
     * Marks the session inactive (slot 0 = 0) and copies attributes 3, 1 and 2, in that order,
     * into slots 1..3. Slot 4 is reset to 2 battles.
     */
    private static void resetLevelCounts() {
        levelCounts[0] = 0;
        levelCounts[1] = attrValues[3];
        levelCounts[2] = attrValues[1];
        levelCounts[3] = attrValues[2];
        levelCounts[4] = 2;
    }

    /**
     * The clip limits the animation to a 24x23 box one pixel inside (x, y). The full-screen clip
     * must be restored afterwards, or every later draw in the frame would be cut to this box.
     */
    private static void drawClippedAnimation(Timer animation, int x, int y) {
        gfx.setClip(x + 1, y + 1, 24, 23);
        animation.draw(x + 13, y + 22);
        restoreClip(gfx, 0, 0, 128, 160);
    }

    /**
     * With type -1 the label is a menu text, except slot 11 (or 27 once levelCounts[0] >= 2),
     * which returns the player's name. That is the same slot a player-record load writes the name
     * into. Any other type joins a competition text and a remark text.
     */
    static String buildLabel(int index, int type, int sub) {
        if (type == -1) {
            if (index == (levelCounts[0] >= 2 ? 26 : 10) + 1) {
                return playerName;
            }
            return menuTexts[index];
        }
        return new StringBuffer().append(txtCompetition[type]).append(txtRemarks[sub]).toString();
    }

    public static boolean isSessionActive() {
        return levelCounts[0] == 1 || levelCounts[0] == 3;
    }

    /**
     * Each score is printed as a number followed by score / 20 segments of 7x3 pixels, with rows 8
     * pixels apart. For 47 the band is 46 / 20 = 2, so it uses scorePalettes[2] and two segments
     * from barSegmentColors[2]. The left column grows rightwards from x + 12; the right column
     * mirrors it from 128 - x, with segments growing leftwards from 108 - x.
     */
    private static void drawScoreColumns(int x, int y, byte[] leftScores, byte[] rightScores) {
        if (leftScores != null) {
            for (int idx = 0; idx < leftScores.length; ++idx) {
                String countText = new StringBuffer().append("").append(leftScores[idx]).toString();
                int band = (leftScores[idx] - 1) / 20;
                scoreFont.setPalette(scorePalettes[band]);
                scoreFont.drawString(gfx, countText, x, y + (idx << 3), 20);
                for (int b = 0; b < leftScores[idx] / 20; ++b) {
                    drawBorder(gfx, barSegmentColors[band][b], x + 12 + b * 7, y + (idx << 3), 7, 3);
                }
            }
        }
        if (rightScores != null) {
            for (int idx = 0; idx < rightScores.length; ++idx) {
                String countText = new StringBuffer().append("").append(rightScores[idx]).toString();
                int band = (rightScores[idx] - 1) / 20;
                scoreFont.setPalette(scorePalettes[band]);
                scoreFont.drawString(gfx, countText, 128 - x, y + (idx << 3), 24);
                for (int b = 0; b < rightScores[idx] / 20; ++b) {
                    drawBorder(gfx, barSegmentColors[band][b], 108 - x - b * 7, y + (idx << 3), 7, 3);
                }
            }
        }
    }

    /**
     * Rebuilds both arrow timers from arrowSprite, so arrowSprite must be loaded before this runs.
     */
    private static void resetState2() {
        prevArrow = null;
        nextArrow = null;
        prevArrow = new Timer(arrowSprite, 32, 0);
        nextArrow = new Timer(arrowSprite, 33, 0);
        prevArrow.setAnimation(0, false);
        nextArrow.setAnimation(0, false);
    }

    /**
     * Exceptions inside the try are swallowed, so the marker write at the end runs even when
     * opening or rebuilding the store fails.
     */
    private static void initSaveStore() {
        try {
            // A blank record 1 is not loaded, so storeVersion keeps the value it already had and
            // the rebuild below takes place.
            if (hasRecord(1)) {
                saveOrLoadRecord(false, 1);
            }
            RecordStore recordStore = null;
            recordStore = RecordStore.openRecordStore("rms_wb08", true);
            int num = recordStore.getNumRecords();
            // A store without the current version marker is recreated with 15 empty records
            if (storeVersion != 106) {
                if (num != 0) {
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore("rms_wb08");
                    recordStore = RecordStore.openRecordStore("rms_wb08", true);
                }
                // A new store numbers records from 1, so these blanks become IDs 1..15, one for
                // each case in saveOrLoadRecord.
                for (int n = 0; n < 15; ++n) {
                    recordStore.addRecord(new byte[0], 0, 0);
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception ignore) {
        }
        // Writing the marker here lets the next start pass the version check and keep the saved
        // records.
        saveOrLoadRecord(true, 1);
    }

    /**
     * Returns true only when the record exists and is non-empty. Any exception, such as an ID that
     * is not in the store, counts as absent. The store is closed in every case.
     */
    static boolean hasRecord(int recordId) {
        new StringBuffer().append("RMS : CHECK <").append(recordId).append(">").toString();
        boolean exists = true;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("rms_wb08", true);
            if (recordStore.getRecord(recordId) == null || recordStore.getRecordSize(recordId) == 0) {
                exists = false;
            }
        } catch (Exception ignore) {
            exists = false;
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ignoreClose) {
            }
        }
        return exists;
    }

    /**
     * Records 3, 4 and 6 first run their own clearing routine. The record is then replaced by zero
     * bytes, so hasRecord reports it absent afterwards. Failures are ignored.
     */
    private static void resetRecord(int recordId) {
        new StringBuffer().append("RMS : RESET <").append(recordId).append(">").toString();
        RecordStore recordStore = null;
        switch (recordId) {
            case 4:
            case 6:
                sleepAndClear();
                break;
            case 3:
                sleepAndResetRecord();
                break;
        }
        try {
            recordStore = RecordStore.openRecordStore("rms_wb08", true);
            recordStore.setRecord(recordId, new byte[0], 0, 0);
        } catch (Exception ignore) {
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ignoreClose) {
            }
        }
    }

    // Saves or loads one record of the store; returns false if anything fails.
    static boolean saveOrLoadRecord(boolean save, int recordId) {
        new StringBuffer().append("RMS : ").append(save ? "SAVE" : "LOAD").append(" <").append(recordId).append(">").toString();
        // Each case reads and writes the same offsets, so a layout change must be made in both
        // branches, and records saved with an older layout are read with the new offsets. A blank
        // or shorter record leaves the rest of the buffer zero, so its fields load as 0.
        boolean success = true;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("rms_wb08", true);
            switch (recordId) {
                case 1:
                    byte[] liveBuf = new byte[1];
                    if (save) {
                        liveBuf[0] = 106;
                        rs.setRecord(recordId, liveBuf, 0, 1);
                    } else {
                        rs.getRecord(recordId, liveBuf, 0);
                        storeVersion = liveBuf[0];
                    }
                    break;
                // Layout: counter as a short at 0, attrValues[0..4] at bytes 2..6, then settingValue
                // at byte 7.
                case 2:
                    byte[] misc = new byte[8];
                    if (save) {
                        writeShort(misc, 0, (short) counter);
                        misc[7] = (byte) settingValue;
                        for (int wi = 0; wi < 5; ++wi) {
                            misc[wi + 2] = (byte) attrValues[wi];
                        }
                        rs.setRecord(recordId, misc, 0, 8);
                    } else {
                        rs.getRecord(recordId, misc, 0);
                        counter = readShort(misc, 0);
                        settingValue = misc[7];
                        for (int wi = 0; wi < 5; ++wi) {
                            if (wi != 0) {
                                attrValues[wi] = misc[wi + 2];
                            }
                        }
                    }
                    break;
                // Layout: type 0, pick 1, name 2..7, stats 8..13, class 14, rank, wins and losses
                // 15..17 as single bytes, points as an int at 18, six shorts at 28..39, title 40,
                // items 41..46, level progress 47..51, the session flag 52 and flags 53..81.
                case 3:
                    byte[] player = new byte[82];
                    if (save) {
                        player[0] = playerType;
                        player[1] = playerPick;
                        player[14] = playerClass;
                        player[15] = (byte) playerRank;
                        player[16] = (byte) playerWins;
                        player[17] = (byte) playerLosses;
                        player[40] = playerTitle;
                        writeInt(player, 18, playerPoints);
                        System.arraycopy(playerStats, 0, player, 8, 6);
                        System.arraycopy(playerItems, 0, player, 41, 6);
                        System.arraycopy(GameScreen.levelProgress, 0, player, 47, 5);
                        for (int slot = 0; slot < 6; ++slot) {
                            writeShort(player, 28 + slot * 2, (short) playerValues[slot]);
                        }
                        for (int c = 0; c < playerName.length(); ++c) {
                            player[c + 2] = (byte) playerName.charAt(c);
                        }
                        // Only whether levelCounts[0] reached 2 is kept, so a load restores slot 0
                        // as 0 or 2, never 1 or 3.
                        player[52] = (byte) (levelCounts[0] >= 2 ? 1 : 0);
                        System.arraycopy(playerFlags, 0, player, 53, 29);
                        rs.setRecord(recordId, player, 0, 82);
                    } else {
                        rs.getRecord(recordId, player, 0);
                        StringBuffer nameBuf = new StringBuffer();
                        // Exactly six bytes are read back, one character each, and trim() removes
                        // the space padding.
                        for (int c = 0; c < 6; ++c) {
                            nameBuf.append((char) player[c + 2]);
                        }
                        playerName = nameBuf.toString().trim();
                        playerType = player[0];
                        playerPick = player[1];
                        picks[firstPick] = playerPick;
                        playerClass = player[14];
                        playerRank = player[15];
                        playerWins = player[16];
                        playerLosses = player[17];
                        playerTitle = player[40];
                        playerPoints = readInt(player, 18);
                        for (int slot = 0; slot < 6; ++slot) {
                            playerValues[slot] = readShort(player, 28 + slot * 2);
                            // originalValues keeps a copy of the loaded values, separate from
                            // playerValues, which later play may change.
                            originalValues[slot] = playerValues[slot];
                        }
                        System.arraycopy(player, 8, playerStats, 0, 6);
                        System.arraycopy(player, 41, playerItems, 0, 6);
                        System.arraycopy(player, 47, GameScreen.levelProgress, 0, 5);
                        levelCounts[0] = player[52] == 0 ? 0 : 2;
                        System.arraycopy(player, 53, playerFlags, 0, 29);
                        // Puts the loaded name in the menu slot that buildLabel returns for the
                        // name entry.
                        menuTexts[(levelCounts[0] >= 2 ? 26 : 10) + 1] = playerName;
                    }
                    break;
                // Records 4 and 6 share this layout. levelCounts[0..4] at 1..5, session values
                // 9..16, flags 17..54, eight pairs 55..70, groups 71..84, mode, level, bonus and
                // limit 85..88, score as a short at 89. levelCounts[0] is also stored at 91.
                case 4:
                case 6:
                    byte[] session = new byte[92];
                    if (save) {
                        session[0] = (byte) sessionStage;
                        session[6] = (byte) sessionStep;
                        session[7] = (byte) sessionRound;
                        session[8] = (byte) sessionTurn;
                        session[85] = (byte) sessionMode;
                        session[86] = (byte) sessionLevel;
                        session[87] = (byte) sessionBonus;
                        session[88] = (byte) sessionLimit;
                        writeShort(session, 89, (short) sessionScore);
                        System.arraycopy(sessionFlags, 0, session, 17, 38);
                        System.arraycopy(sessionGroups[0], 0, session, 71, 8);
                        System.arraycopy(sessionGroups[1], 0, session, 79, 4);
                        System.arraycopy(sessionGroups[2], 0, session, 83, 2);
                        for (int k = 0; k < 8; ++k) {
                            if (k < 5) {
                                session[k + 1] = (byte) levelCounts[k];
                            }
                            session[k + 9] = (byte) sessionValues[k];
                            session[55 + k * 2] = sessionPairs[k][0];
                            session[55 + k * 2 + 1] = sessionPairs[k][1];
                        }
                        session[91] = (byte) levelCounts[0];
                        rs.setRecord(recordId, session, 0, 92);
                    } else {
                        rs.getRecord(recordId, session, 0);
                        sessionStage = session[0];
                        sessionStep = session[6];
                        sessionRound = session[7];
                        sessionTurn = session[8];
                        sessionMode = session[85];
                        sessionLevel = session[86];
                        sessionBonus = session[87];
                        sessionLimit = session[88];
                        sessionScore = readShort(session, 89);
                        System.arraycopy(session, 17, sessionFlags, 0, 38);
                        System.arraycopy(session, 71, sessionGroups[0], 0, 8);
                        System.arraycopy(session, 79, sessionGroups[1], 0, 4);
                        System.arraycopy(session, 83, sessionGroups[2], 0, 2);
                        for (int k = 0; k < 8; ++k) {
                            if (k < 5) {
                                levelCounts[k] = session[k + 1];
                            }
                            sessionValues[k] = session[k + 9];
                            sessionPairs[k][0] = session[55 + k * 2];
                            sessionPairs[k][1] = session[55 + k * 2 + 1];
                        }
                        // Byte 91 is applied after the loop, so it overrides the copy of slot 0
                        // read from byte 1.
                        levelCounts[0] = session[91];
                    }
                    break;
                // Records 5 and 7 hold battle state: a mode flag at 0, four ints at 1..16, twenty
                // record ints at 17..96, last position 97..98, three stage pairs 99..104 and level
                // flags 105..182.
                case 5:
                case 7:
                    byte[] p = new byte[183];
                    if (save) {
                        p[0] = (byte) (BattleScreen.alternateMode ? 1 : 0);
                        writeInt(p, 1, BattleScreen.scoreTotal);
                        writeInt(p, 5, BattleScreen.moveCount);
                        writeInt(p, 9, BattleScreen.stage);
                        writeInt(p, 13, BattleScreen.timeTotal);
                        System.arraycopy(BattleScreen.lastPosition, 0, p, 97, 2);
                        System.arraycopy(BattleScreen.levelFlags, 0, p, 105, 78);
                        for (int k = 0; k < 3; ++k) {
                            System.arraycopy(BattleScreen.stageData[k], 0, p, 99 + k * 2, 2);
                        }
                        for (int k = 0; k < 20; ++k) {
                            // Entries 0..9 fill column 0 and entries 10..19 fill column 1 of the
                            // same ten rows: k = 13 maps to records[3][1] at offset 17 + 52 = 69.
                            int row = k < 10 ? k : k - 10;
                            writeInt(p, 17 + k * 4, BattleScreen.records[row][k < 10 ? 0 : 1]);
                        }
                        rs.setRecord(recordId, p, 0, 183);
                    } else {
                        rs.getRecord(recordId, p, 0);
                        BattleScreen.alternateMode = p[0] == 1;
                        BattleScreen.scoreTotal = readInt(p, 1);
                        BattleScreen.moveCount = readInt(p, 5);
                        BattleScreen.stage = readInt(p, 9);
                        BattleScreen.timeTotal = readInt(p, 13);
                        System.arraycopy(p, 97, BattleScreen.lastPosition, 0, 2);
                        System.arraycopy(p, 105, BattleScreen.levelFlags, 0, 78);
                        // Only stage pairs up to the saved stage are copied back, so the stage
                        // must be 0..2 to stay within stageData.
                        for (int k = 0; k <= BattleScreen.stage; ++k) {
                            System.arraycopy(p, 99 + k * 2, BattleScreen.stageData[k], 0, 2);
                        }
                        for (int k = 0; k < 20; ++k) {
                            int row = k < 10 ? k : k - 10;
                            BattleScreen.records[row][k < 10 ? 0 : 1] = readInt(p, 17 + k * 4);
                        }
                    }
                    // Runs after both save and load, so the active table always matches the mode
                    // flag.
                    if (BattleScreen.alternateMode) {
                        BattleScreen.activeTable = BattleScreen.alternateTable;
                    } else {
                        BattleScreen.activeTable = BattleScreen.defaultTable;
                    }
                    break;
                // Records 8..12 share this layout, but the progress byte always follows
                // GameScreen.mode, not the record ID. Five high scores are stored divided by 10 as
                // shorts: 12345 is saved as 1234 and loads as 12340. This caps each score at
                // 327670.
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    byte[] prog = new byte[11];
                    if (save) {
                        prog[10] = GameScreen.levelProgress[GameScreen.mode];
                        for (int k = 0; k < 5; ++k) {
                            writeShort(prog, 0 + k * 2, (short) (GameScreen.highScores[k] / 10));
                        }
                        rs.setRecord(recordId, prog, 0, 11);
                    } else {
                        rs.getRecord(recordId, prog, 0);
                        GameScreen.levelProgress[GameScreen.mode] = prog[10];
                        for (int k = 0; k < 5; ++k) {
                            GameScreen.highScores[k] = readShort(prog, 0 + k * 2) * 10;
                        }
                    }
                    break;
                case 13:
                    byte[] opt = new byte[5];
                    if (save) {
                        for (int k = 0; k < 5; ++k) {
                            opt[k] = (byte) txtUI[k];
                        }
                        rs.setRecord(recordId, opt, 0, 5);
                    } else {
                        rs.getRecord(recordId, opt, 0);
                        for (int k = 0; k < 5; ++k) {
                            txtUI[k] = opt[k];
                        }
                    }
                    break;
                // The buffer size comes from the current level count: 20 levels give 56 bytes,
                // with the selected and unlocked shorts at 20 and 22 and the 16 score shorts at
                // 24..55. A record saved with a different count does not line up with these
                // offsets.
                case 14:
                    int levelCount = GameShare.levelCount();
                    byte[] replay = new byte[levelCount + 4 + 32];
                    if (save) {
                        System.arraycopy(GameShare.levelData, 0, replay, 0, levelCount);
                        writeShort(replay, levelCount, (short) GameShare.selectedLevel);
                        writeShort(replay, levelCount + 2, (short) GameShare.unlockedLevel);
                        for (int k = 0; k < 16; ++k) {
                            writeShort(replay, levelCount + (k << 1) + 4, (short) GameShare.levelScores[k]);
                        }
                        rs.setRecord(recordId, replay, 0, replay.length);
                    } else {
                        rs.getRecord(recordId, replay, 0);
                        System.arraycopy(replay, 0, GameShare.levelData, 0, levelCount);
                        GameShare.selectedLevel = readShort(replay, levelCount);
                        GameShare.unlockedLevel = readShort(replay, levelCount + 2);
                        for (int k = 0; k < 16; ++k) {
                            GameShare.levelScores[k] = readShort(replay, levelCount + (k << 1) + 4);
                        }
                    }
                    break;
                case 15:
                    byte[] fg = new byte[2];
                    if (save) {
                        fg[0] = (byte) (enableBg ? 1 : 0);
                        // bgType is stored inverted, 0 when true, and the load below matches this.
                        fg[1] = (byte) (bgType ? 0 : 1);
                        rs.setRecord(recordId, fg, 0, 2);
                    } else {
                        rs.getRecord(recordId, fg, 0);
                        bgType = fg[1] == 0;
                        enableBg = fg[0] == 1;
                    }
                    break;
                default:
                    break;
            }
            // Reached only when the case succeeds; an exception jumps to the catch, which reports
            // failure.
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ignoreClose) {
            }
        }
        return success;
    }

    // Counts the consecutive 8-byte entries from offset whose tag byte and value
    // (ignoring the lowest ignoredBytes bytes) match those of the first entry.
    private static int countMatchingEntries(int offset, int ignoredBytes, byte[] scores) {
        // Each entry is 8 bytes: a tag byte, then an int read from the next bytes. Shifting right
        // and then back clears the lowest ignoredBytes bytes: with 1, values 513 and 600 both
        // become 512 and count as matches. A value of 4 shifts by 32, which Java reduces to 0, so
        // the whole value is compared.
        int firstValue = (readInt(scores, offset + 1) >>> (ignoredBytes << 3));
        int firstMasked = (firstValue << (ignoredBytes << 3));
        int count = 0;
        byte tag = scores[offset];
        int entryValue;
        // The first entry always matches itself, so any offset inside the array gives at least 1.
        // Counting stops at the first differing tag or value, or at the end of the array.
        while (offset + (count << 3) < scores.length) {
            if (tag == (scores[offset + (count << 3)])) {
                entryValue = readInt(scores, offset + 1 + (count << 3));
                int shifted = (entryValue >>> (ignoredBytes << 3));
                int masked = (shifted << (ignoredBytes << 3));
                if (masked == firstMasked) {
                    count++;
                    continue;
                }
            }
            break;
        }
        return count;
    }
}
