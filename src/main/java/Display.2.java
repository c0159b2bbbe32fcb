/*
 * Draws the in-match overlays for a 128-by-160 canvas and holds the UI state they share: string
 * tables decoded from packed byte blocks, a scoreboard panel, a ball-speed readout that counts up
 * one digit at a time, floating text labels, and sprite palettes built from parts. Timers run on
 * BattleScreen.frameTime. handleEvent or startPhase records a start frame and a duration,
 * updateTimers and updateCountdown advance them each frame, and drawHud, drawResultBar and
 * updateSprites paint the current state through screenGraphics. loadStrings must fill optionTexts
 * before getString, drawHud or drawResultBar read text from it.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so all callers share one copy of the fonts, timers, string tables,
 * label slots and screen stack.
 */
public final class Display
extends Canvas
		implements Runnable {
    private static int gameCode = 295480;
    private static int[] defaultStats = {50, 30, 30, 63, 50};
    private static int[] lowBounds = {318, 326};
    private static int[] midBounds = {319, 328};
    private static int[] highBounds = {321, 332};
    private static String[] extraLabels = null;
    static byte[] resourceData;
    static byte[][] resourceBlocks;
    static byte[] resourceFlags;
    private static byte[] statOrder = {2, 6, 3, 5, 4};
    static Graphics screenGraphics;
    private static Entity currentEntity;
    static SpriteFont textFont;
    static SpriteFont bodyFont;
    private static SpriteFont titleFont;
    static SpriteFont frameFont;
    static SpriteFont dialogSprite;
    private static Image bufferImage;
    public static long startTime;
    static BattleScreen gameSession;
    static GameScreen gameScreen;
    /**
     * Entry 0 decides which palette frame makeFrame replaces with the custom palette: frame 27
     * when it is at least 2, otherwise frame 11.
     */
    static int[] levelCounts;
    /**
     * Entry 4 is the speed-unit setting. A value of 0 selects the miles-per-hour conversion and
     * caps in startPhase, and the value also indexes optionLabels[4] for the unit text drawn after
     * the speed.
     */
    static int[] attrValues;
    private static String[][] optionLabels;
    /**
     * canResume allows resuming from screen 40 only while this is 0.
     */
    static int maxSlots;
    private static Object[] objectPool;
    private static final Random random = new Random();
    /**
     * addSprite compares this counter with each slot's start frame to decide whether the slot has
     * expired.
     */
    static int frameCounter;
    /**
     * The entry at stackTop decides which resume rule canResume applies (screen 40 or 44).
     */
    private static int[] screenStack;
    private static int stackTop;
    static int optionIndex;
    /**
     * Holds the raw text bytes for each table only while loadStrings runs; loadStrings nulls the
     * entry again before it returns.
     */
    private static byte[][] assetBlocks;
    /**
     * Per table, the end position of each string: the index just past its zero terminator.
     * readString derives offset and length from two neighbouring entries.
     */
    private static short[][] glyphTable;
    /**
     * Decoded, upper-cased strings per table, read through getString.
     */
    static String[][] optionTexts;
    /**
     * Frame at which the scoreboard was shown; its duration is counted in frames from here.
     */
    private static int scoreBoardStart;
    private static int scoreBoardDuration;
    private static boolean scoreBoardVisible;
    /**
     * Stays -1 while the scoreboard is fully shown. After the duration ends it falls from 100
     * toward 0, and updateTimers hides the panel once it reaches 0.
     */
    private static int scoreBoardFade;
    private static boolean countingUp;
    /**
     * Step of the count-up animation: 1 sets up, 2 rolls the units digit, 3 the tens, 4 the
     * hundreds.
     */
    private static int countPhase;
    /**
     * Final speed that the count-up settles on; shownSpeed is the value drawn on the current
     * frame.
     */
    static int targetSpeed;
    static int shownSpeed;
    private static int digitDelay;
    private static int digitTicks;
    /**
     * digits[0] holds the hundreds, digits[1] the tens and digits[2] the units while they are
     * revealed.
     */
    private static int[] digits;
    private static int speedShownAt;
    private static int speedDuration;
    /**
     * While true, updateCountdown advances the readout and drawResultBar draws it.
     */
    static boolean speedVisible;
    private static int speedFade;
    /**
     * Eight floating-label slots. spriteText is the label, fontStyles its font, and spriteParams
     * holds x and y in world coordinates, duration, start frame and style, in that order.
     */
    private static String[] spriteText;
    private static SpriteFont[] fontStyles;
    private static int[][] spriteParams;
    private static int menuState;
    static SpriteFont paletteSprite;
    static SpriteFont[] paletteSprites;
    private static byte[] customPalette;
    private static byte[] overlayPalette;
    private static int[][] paletteRanges;
    private static int[] customSlots;
    private static int[] overlaySlots;
    private static int animCounter;
    /**
     * Set once by ensureInit. While it is set, a power and perfect shot by the human player lets
     * startPhase report a speed above the normal cap.
     */
    private static boolean bonusUnlocked;
    private static int menuCounter;
    static boolean customEnabled;
    private static int pauseTicks;
    /**
     * Snapshot of the human player's five stats, taken when the menu enters state 1.
     */
    private static byte[] savedStats;

    /**
     * Tiles a frame around the screen from frameFont pieces: corners from frames 69, 70, 74 and
     * 75, the top edge from 71, the sides from 72 at x 1 and x 125, and the bottom edge from 73.
     * Each edge loop places pieces side by side. When the length left fits in one piece, it puts a
     * last piece flush against the far corner, which may overlap the previous piece, so the edge
     * has no gap.
     */
    private static void drawBorder(int x, int y, int width, int height, int type) {
        int left = Display.frameFont.frameWidth(69);
        int top = Display.frameFont.frameHeight(69);
        int right = Display.frameFont.frameWidth(74);
        int bottom = Display.frameFont.frameHeight(74);
        Display.frameFont.frameHeight(72);
        Display.frameFont.frameWidth(73);
        Display.frameFont.drawFrame(Display.screenGraphics, 69, 1, y, 0);
        Display.frameFont.drawFrame(Display.screenGraphics, 70, 126 - left, y, 0);
        Display.frameFont.drawFrame(Display.screenGraphics, 74, 1, y + height - bottom, 0);
        Display.frameFont.drawFrame(Display.screenGraphics, 75, 126 - right, y + height - bottom, 0);
        // Top-edge span between the corners, taken from the width of frame 69 on both sides. With
        // left 5 and piece width 10 the span is 115, pieces go at 6, 16, … 106, and the closing
        // piece goes at 126-10-5 = 111.
        int l = 125 - (left << 1);
        int midLL = Display.frameFont.frameWidth(71);
        int midY = left + 1;
        int midYY = y;
        while (l > 0) {
            Display.frameFont.drawFrame(Display.screenGraphics, 71, midY, midYY, 0);
            l -= midLL;
            if (l <= midLL) {
                Display.frameFont.drawFrame(Display.screenGraphics, 71, 126 - midLL - left, midYY, 0);
                break;
            }
            midY += midLL;
        }
        // The side span excludes the top and bottom corner heights, and the closing side piece is
        // anchored just above the bottom corner.
        int l2 = height - top - bottom;
        int midL = Display.frameFont.frameHeight(72);
        int midX = y + top;
        while (l2 > 0) {
            Display.frameFont.drawFrame(Display.screenGraphics, 72, 1, midX, 0);
            Display.frameFont.drawFrame(Display.screenGraphics, 72, 125, midX, 0);
            l2 -= midL;
            if (l2 <= midL) {
                Display.frameFont.drawFrame(Display.screenGraphics, 72, 1, y + height - midL - bottom, 0);
                Display.frameFont.drawFrame(Display.screenGraphics, 72, 125, y + height - midL - bottom, 0);
                break;
            }
            midX += midL;
        }
        // The bottom edge sits on the last row of the box (y + height - 1) and uses the width of
        // frame 75 for both corners.
        int l3 = 125 - (right << 1);
        int topL = Display.frameFont.frameWidth(73);
        int topX = right + 1;
        int topY = y + height - 1;
        while (l3 > 0) {
            Display.frameFont.drawFrame(Display.screenGraphics, 73, topX, topY, 0);
            l3 -= topL;
            if (l3 <= topL) {
                Display.frameFont.drawFrame(Display.screenGraphics, 73, 126 - topL - right, topY, 0);
                break;
            }
            topX += topL;
        }
    }

    /**
     * Draws count boxes 121 pixels wide and 9 high at x 3, stacked every 10 pixels down from the
     * row given in x, filled with spriteId.
     */
    private static void drawRepeatedRows(int type, int x, int y, int srcY, int height, int count, int spriteId) {
        for (int i = 0; i < count; ++i) {
            Display.fillBox(Display.screenGraphics, spriteId, 3, x + i * 10, 121, 9);
        }
    }

    /**
     * Wraps the text at 118 pixels and sizes the box to 10 plus lineCount times (lineHeight plus
     * line spacing), across the full 128-pixel width.
     */
    private static void drawBanner(String wrap, int ticks, int height, int col, int width) {
        SpriteFont f = Display.textFont;
        f.wrap(wrap, 118);
        int h = 10 + SpriteFont.lineCount * (f.lineHeight + f.lineSpacing());
        // -1 centres the box vertically. Subtraction binds tighter than the shift, so two lines of
        // 12 pixels give h = 34 and y = (160-34)>>1 = 63.
        if (ticks == -1) {
            ticks = 160 - h >> 1;
        }
        Display.fillBox(Display.screenGraphics, 2185236, 0, ticks, 128, h);
        f.drawWrapped(Display.screenGraphics, wrap, 64, ticks + (h >> 1), 3, 128, false);
    }

    /**
     * Builds the string table for one slot from a block of zero-terminated strings. The end
     * positions come either from offsets (a 16-bit little-endian count, then that many 16-bit
     * little-endian entries) or, when offsets is null, from scanning the zero bytes. Each string
     * is then decoded, "#$" is replaced and the text is upper-cased into optionTexts.
     */
    static void loadStrings(int slot, byte[] strings, byte[] offsets) {
        Display.assetBlocks[slot] = strings;
        int l;
        if (offsets != null) {
            l = offsets[0] & 0xFF | (offsets[1] & 0xFF) << 8;
            Display.glyphTable[slot] = new short[l];
            int i = 2;
            int j = 0;
            while (j < l) {
                Display.glyphTable[slot][j] = (short) ((offsets[i++] & 0xFF) + ((offsets[i++] & 0xFF) << 8));
                ++j;
            }
        } else {
            // Two passes: the first counts the terminators to size the array, the second records
            // each terminator position plus one. For "AB\0C\0" the entries are 3 and 5, which
            // readString turns into "AB" and "C".
            l = 0;
            int i = 0;
            while (i < Display.assetBlocks[slot].length) {
                if (Display.assetBlocks[slot][i] == 0) {
                    ++l;
                }
                ++i;
            }
            Display.glyphTable[slot] = new short[l];
            int j = 0;
            int i2 = 0;
            while (i2 < Display.assetBlocks[slot].length) {
                if (Display.assetBlocks[slot][i2] == 0) {
                    Display.glyphTable[slot][j++] = (short)(i2 + 1);
                }
                ++i2;
            }
        }
        Display.optionTexts[slot] = new String[l];
        int i3 = 0;
        while (i3 < l) {
            String[] texts = Display.optionTexts[slot];
            int n = i3;
            String s = Display.readString(slot, i3);
            // every "#$" in the text stands for a double quote
            String replacement = "\"";
            String pattern = "#$";
            int idx = 0;
            int last = 0;
            StringBuffer sb = new StringBuffer();
            String result;
            // When the pattern does not occur, the string is used as is and no buffer is built.
            if ((idx = s.indexOf(pattern)) < 0) {
                result = s;
            } else {
                while (idx >= 0) {
                    sb.append(s.substring(last, idx));
                    sb.append(replacement);
                    last = idx + pattern.length();
                    idx = s.indexOf(pattern, last);
                }
                sb.append(s.substring(last));
                result = sb.toString();
            }
            texts[n] = result.toUpperCase();
            ++i3;
        }
        // The raw bytes and end positions are dropped once decoded, so readString works for this
        // slot only during loadStrings.
        Display.assetBlocks[slot] = null;
        Display.glyphTable[slot] = null;
    }

    /**
     * Releases all three arrays for a table; getString then returns null for that table.
     */
    static void clearStrings(int framesInTable) {
        Display.glyphTable[framesInTable] = null;
        Display.assetBlocks[framesInTable] = null;
        Display.optionTexts[framesInTable] = null;
    }

    /**
     * String k starts where entry k-1 ends (or at 0 for k 0) and runs up to, but not including,
     * its terminator. An index outside the table gives "".
     */
    private static String readString(int framesInTable, int frame) {
        if (frame < 0 || frame >= Display.glyphTable[framesInTable].length) {
            return "";
        }
        int offset = frame == 0 ? 0 : Display.glyphTable[framesInTable][frame - 1] & 0xFFFF;
        int len = (Display.glyphTable[framesInTable][frame] & 0xFFFF) - offset - 1;
        // An entry directly after the previous terminator stands for an empty string.
        if (len == 0) {
            return "";
        }
        try {
            return new String(Display.assetBlocks[framesInTable], offset, len, "UTF-8");
        }
        catch (Exception e) {
            // If the runtime rejects the UTF-8 charset name, the bytes are decoded with the
            // platform default encoding.
            return new String(Display.assetBlocks[framesInTable], offset, len);
        }
    }

    /**
     * Clears entries min to max inclusive; max -1 means only min.
     */
    static void clearStringRange(int table, int min, int max) {
        if (max == -1) {
            max = min;
        }
        int i = min;
        while (i <= max) {
            Display.optionTexts[table][i] = null;
            ++i;
        }
    }

    /**
     * Returns null when no tables exist or the table is not loaded. An index past the table's
     * length throws ArrayIndexOutOfBoundsException.
     */
    static String getString(int frame, int string) {
        if (Display.optionTexts == null || Display.optionTexts[frame] == null) {
            return null;
        }
        return Display.optionTexts[frame][string];
    }

    /**
     * Inclusive range, so min 3 and max 5 give a three-element array of entries 3, 4 and 5.
     */
    private static String[] getStringRange(int table, int min, int max) {
        String[] s = new String[max - min + 1];
        int i = 0;
        while (i < s.length) {
            s[i] = Display.getString(table, i + min);
            ++i;
        }
        return s;
    }

    /**
     * Adds zeros in front until the text reaches length, so (7, 3) gives "007". A number that is
     * already long enough is returned unchanged.
     */
    public static String padNumber(int n, int length) {
        String s = Integer.toString(n);
        int count = length - s.length();
        int i = 0;
        while (i < count) {
            s = new StringBuffer().append("0").append(s).toString();
            ++i;
        }
        return s;
    }

    /**
     * Puts a space before every group of three digits, counted from the right.
     */
    public static String formatThousands(int n) {
        String s = Integer.toString(n < 0 ? - n : n);
        StringBuffer sb = new StringBuffer();
        if (n < 0) {
            sb.append('-');
        }
        int i = 0;
        while (i < s.length()) {
            sb.append(s.charAt(i));
            // A space follows a digit when the digits left, including it, number 1 more than a
            // multiple of 3 and it is not the last digit. 1234567 therefore becomes "1 234 567".
            if ((s.length() - i) % 3 == 1 && i != s.length() - 1) {
                sb.append(' ');
            }
            ++i;
        }
        return sb.toString();
    }

    /**
     * Action 0 starts the speed readout and action 1 shows the scoreboard; in both cases id is the
     * display time in frames. Other actions do nothing.
     */
    static void handleEvent(int action, int id) {
        switch (action) {
            case 0: {
                Display.startPhase(id);
                break;
            }
            case 1: {
                Display.scoreBoardStart = BattleScreen.frameTime;
                Display.scoreBoardVisible = true;
                Display.scoreBoardFade = -1;
                Display.scoreBoardDuration = id;
            }
        }
    }

    static void updateTimers() {
        // In game mode 1 the speed readout neither counts nor fades.
        if (BattleScreen.gameMode != 1) {
            Display.updateCountdown();
        }
        if (Display.scoreBoardVisible) {
            int end = Display.scoreBoardStart + Display.scoreBoardDuration;
            if (BattleScreen.frameTime > end) {
                // Fades by 15 points per frame past the end: 3 frames late gives 55, and 7 frames
                // late gives -5, which hides the panel.
                Display.scoreBoardFade = 100 - (BattleScreen.frameTime - end) * 5 * 3;
                if (Display.scoreBoardFade <= 0) {
                    Display.scoreBoardVisible = false;
                }
            }
        }
    }

    static void drawHud() {
        if (Display.speedVisible) {
            // The readout moves to the left side when the active player faces left in phase 0.
            Display.drawResultBar(BattleScreen.activePlayer.facingLeft && BattleScreen.activePlayer.phase == 0);
        }
        // The scoreboard is skipped while an overlay is up, and in mode 5 while the rival is the
        // active player.
        if (Display.scoreBoardVisible && BattleScreen.overlayId == -1 && (BattleScreen.gameMode != 5 || BattleScreen.activePlayer != BattleScreen.rivalPlayer)) {
            String player1Name;
            String player2Name;
            if (BattleScreen.demoMode) {
                String prefix = new StringBuffer().append(Display.getString(0, 23)).append(" ").toString();
                player1Name = new StringBuffer().append(prefix).append(Display.getString(0, 21)).toString();
                player2Name = new StringBuffer().append(prefix).append(Display.getString(0, 20)).toString();
            } else {
                player1Name = BattleScreen.humanPlayer.getName();
                player2Name = BattleScreen.rivalPlayer.getName();
            }
            int[] p1 = new int[BattleScreen.setCount];
            int[] p2 = new int[BattleScreen.setCount];
            int i = 0;
            while (i < BattleScreen.setCount) {
                // Sets where both scores are still zero keep the array's default of zero.
                if (BattleScreen.setScores[i][0] != 0 || BattleScreen.setScores[i][1] != 0) {
                    p1[i] = BattleScreen.setScores[i][0];
                    p2[i] = BattleScreen.setScores[i][1];
                }
                ++i;
            }
            // gameScores is flat, with 26 bytes per set: two bytes per game, player one then
            // player two. Set 1, game 2 reads indices 30 and 31.
            byte m1 = BattleScreen.gameScores[(BattleScreen.setIndex << 1) * 13 + (BattleScreen.gameIndex << 1)];
            byte m2 = BattleScreen.gameScores[(BattleScreen.setIndex << 1) * 13 + (BattleScreen.gameIndex << 1) + 1];
            String ms1;
            String ms2;
            // In special rounds the raw point counts are shown. Otherwise counts below 4 index
            // timeLabels. Once either side reaches 4, the leader shows string 69 of table 2, the
            // other shows timeLabels[3], and a tie shows timeLabels[3] for both.
            if (BattleScreen.isSpecialRound()) {
                ms1 = Integer.toString(m1);
                ms2 = Integer.toString(m2);
            } else {
                ms1 = BattleScreen.timeLabels[3];
                ms2 = BattleScreen.timeLabels[3];
                if (m1 >= 4 || m2 >= 4) {
                    String sval = Display.getString(2, 69);
                    if (m1 > m2) {
                        ms1 = sval;
                        ms2 = BattleScreen.timeLabels[3];
                    } else if (m1 < m2) {
                        ms1 = BattleScreen.timeLabels[3];
                        ms2 = sval;
                    }
                } else {
                    ms1 = BattleScreen.timeLabels[m1];
                    ms2 = BattleScreen.timeLabels[m2];
                }
            }
            // The first panel sits at y 2 and the second at y 14, and the serve marker goes to
            // whichever side the active player's serving flag points at.
            Display.drawPanel(player1Name, p1, ms1, BattleScreen.activePlayer.serving, 2);
            Display.drawPanel(player2Name, p2, ms2, !BattleScreen.activePlayer.serving, 14);
        }
        // The compact score is drawn into BattleScreen's offscreen image, not the screen, and only
        // in view mode 2.
        if (BattleScreen.miniHudEnabled && Display.canContinue() && BattleScreen.viewMode == 2) {
            Graphics g = BattleScreen.offscreenImage.getGraphics();
            byte m1 = BattleScreen.gameScores[(BattleScreen.setIndex << 1) * 13 + (BattleScreen.gameIndex << 1)];
            byte m2 = BattleScreen.gameScores[(BattleScreen.setIndex << 1) * 13 + (BattleScreen.gameIndex << 1) + 1];
            String ms1S;
            String ms2S;
            if (BattleScreen.isSpecialRound()) {
                ms1S = Integer.toString(m1);
                ms2S = Integer.toString(m2);
            } else {
                ms1S = BattleScreen.timeLabels[3];
                ms2S = BattleScreen.timeLabels[3];
                if (m1 >= 4 || m2 >= 4) {
                    String sval2 = Display.getString(2, 69);
                    if (m1 > m2) {
                        ms1S = sval2;
                        ms2S = BattleScreen.timeLabels[3];
                    } else if (m1 < m2) {
                        ms1S = BattleScreen.timeLabels[3];
                        ms2S = sval2;
                    }
                } else {
                    ms1S = BattleScreen.timeLabels[m1];
                    ms2S = BattleScreen.timeLabels[m2];
                }
            }
            g.setColor(3226681);
            g.fillRect(0, 14, 9, 7);
            g.fillRect(25, 14, 9, 7);
            Display.bodyFont.setStyle(3);
            Display.bodyFont.drawString(g, ms1S.toUpperCase(), 10, 15, 24);
            Display.bodyFont.drawString(g, ms2S.toUpperCase(), 35, 15, 24);
            // Style goes back to 0 so later text calls start from the default style.
            Display.bodyFont.setStyle(0);
        }
    }

    /**
     * Lays out one scoreboard row: a 70-pixel name box at x 2, then 10-pixel score cells each
     * after a 1-pixel gap from x 72, then an 18-pixel point cell. With two sets the cells fall at
     * 73 and 84 and the point cell at 95.
     */
    private static void drawPanel(String name, int[] scores, String time, boolean active, int y) {
        int w = 0;
        int h = 11;
        int spacing = 1;
        Display.bodyFont.setStyle(0);
        Display.fillBox(Display.screenGraphics, 0, 2, y, 70, h);
        if (active) {
            BattleScreen.hudSprite.drawIcon(62, 7, y + 5, 0);
        }
        if (name == null) {
            name = "-";
        }
        Display.bodyFont.drawString(Display.screenGraphics, name.toUpperCase(), 12, y + 5, 6);
        int x = 72;
        int i = 0;
        while (i < scores.length) {
            w = 10;
            x += spacing;
            Display.fillBox(Display.screenGraphics, 0, x, y, w, h);
            Display.bodyFont.drawString(Display.screenGraphics, String.valueOf(scores[i]), x + (w >> 1), y + (h >> 1), 3);
            x += w;
            ++i;
        }
        w = 18;
        x += spacing;
        Display.fillBox(Display.screenGraphics, 0xFFFFFF, x, y, w, h);
        Display.bodyFont.setStyle(7);
        Display.bodyFont.drawString(Display.screenGraphics, time, x + (w >> 1), y + (h >> 1), 3);
        Display.bodyFont.setStyle(0);
    }

    /**
     * Returns the pos-th decimal digit of targetSpeed counted from the right, starting at 1; pos 0
     * returns 0. For 157, positions 1, 2 and 3 give 7, 5 and 1.
     */
    private static int digitAt(int pos) {
        int n = Display.targetSpeed;
        int digit = 0;
        int i = 0;
        while (i < pos) {
            digit = n % 10;
            n /= 10;
            ++i;
        }
        return digit;
    }

    /**
     * Runs the count-up one frame at a time. Each step raises one digit by 2 every digitDelay
     * frames, while the digits not yet reached are drawn from randomRange(0, 9). Once the digit
     * reaches or passes its target it snaps to the target and the next step starts. For a target
     * of 157 the units show 0, 2, 4, 6, 8 and then settle at 7.
     */
    static void updateCountdown() {
        if (!Display.speedVisible) {
            return;
        }
        if (Display.countingUp) {
            switch (Display.countPhase) {
                case 1: {
                    Display.countPhase = 2;
                    Display.digitDelay = 1;
                    Display.digits[2] = 0;
                    break;
                }
                case 2: {
                    ++Display.digitTicks;
                    Display.shownSpeed = Display.randomRange(0, 9) * 100 + Display.randomRange(0, 9) * 10 + Display.digits[2];
                    if (Display.digitTicks == Display.digitDelay) {
                        Display.digitTicks = 0;
                        if (Display.digits[2] >= Display.digitAt(1)) {
                            Display.countPhase = 3;
                            Display.digits[1] = 0;
                            Display.digitTicks = 0;
                            Display.digits[2] = Display.digitAt(1);
                            break;
                        }
                        Display.digits[2] += 2;
                    }
                    break;
                }
                case 3: {
                    ++Display.digitTicks;
                    Display.shownSpeed = Display.randomRange(0, 9) * 100 + Display.digits[1] * 10 + Display.digits[2];
                    if (Display.digitTicks == Display.digitDelay) {
                        Display.digitTicks = 0;
                        if (Display.digits[1] >= Display.digitAt(2)) {
                            Display.countPhase = 4;
                            Display.digits[0] = 0;
                            Display.digitTicks = 0;
                            Display.digits[1] = Display.digitAt(2);
                            break;
                        }
                        Display.digits[1] += 2;
                    }
                    break;
                }
                case 4: {
                    ++Display.digitTicks;
                    Display.shownSpeed = Display.digits[0] * 100 + Display.digits[1] * 10 + Display.digits[2];
                    if (Display.digitTicks == Display.digitDelay) {
                        Display.digitTicks = 0;
                        if (Display.digits[0] >= Display.digitAt(3)) {
                            Display.countingUp = false;
                            Display.digitTicks = 0;
                            Display.digits[0] = Display.digitAt(3);
                            Display.shownSpeed = Display.digits[0] * 100 + Display.digits[1] * 10 + Display.digits[2];
                            // Only the human player's final speed is recorded: stat 7 below 120,
                            // otherwise stat 6, plus stat 5 and the best in slot 4 every time, and
                            // then the data is saved.
                            if (BattleScreen.activePlayer == BattleScreen.humanPlayer) {
                                if (Display.shownSpeed < 120) {
                                    GameData.updateStat(7, Display.shownSpeed);
                                } else {
                                    GameData.updateStat(6, Display.shownSpeed);
                                }
                                GameData.updateStat(5, Display.shownSpeed);
                                GameData.updateBest(4, Display.shownSpeed);
                                GameData.save();
                            }
                            break;
                        }
                        Display.digits[0] += 2;
                    }
                    break;
                }
            }
        }
        // The fade runs apart from the count-up, losing 5 points per frame past the end, so the
        // readout disappears 20 frames after its duration ends.
        int end = Display.speedShownAt + Display.speedDuration;
        if (BattleScreen.frameTime > end) {
            Display.speedFade = 100 - (BattleScreen.frameTime - end) * 5;
            if (Display.speedFade <= 0) {
                Display.speedVisible = false;
            }
        }
    }

    /**
     * Stacks dialog frames 2 and 3 at y 130, right-aligned so they end at x 118, or at x 10 when
     * animate is set. It writes the label (string 97 of table 0) in the top frame and the current
     * speed with its unit in the lower one.
     */
    static void drawResultBar(boolean animate) {
        int score = Display.shownSpeed;
        if (!Display.speedVisible) {
            return;
        }
        int imgW = Display.dialogSprite.frameWidth(2);
        int imgH = Display.dialogSprite.frameHeight(2);
        int imgH2 = Display.dialogSprite.frameHeight(3);
        int tx = 118 - imgW;
        int ty = 130;
        if (animate) {
            tx = 10;
        }
        Display.dialogSprite.drawFrame(Display.screenGraphics, 2, tx, ty, 0);
        Display.dialogSprite.drawFrame(Display.screenGraphics, 3, tx, ty + imgH, 0);
        Display.bodyFont.setStyle(0);
        Display.bodyFont.drawString(Display.screenGraphics, Display.getString(0, 97).toUpperCase(), tx + imgW / 2, ty + imgH / 2, 3);
        Display.bodyFont.setStyle(4);
        String unit = Display.optionLabels[4][Display.attrValues[4]];
        String scoreText = new StringBuffer().append(score).append(" ").append(unit).toString();
        Display.bodyFont.drawString(Display.screenGraphics, scoreText, tx + imgW / 2, imgH + ty + imgH2 / 2 - 3, 3);
        Display.bodyFont.setStyle(0);
    }

    /**
     * Starts the speed readout from the ball's velocity magnitude. Magnitudes up to 55555 are
     * scaled by 3/2, and the result is multiplied by 36/10000, plus 1000/1609 for unit 0. For
     * example, 40000 becomes 60000, then 216, or 134 for unit 0. The result is capped at 145 (unit
     * 0) or 234, unless the bonus shot rule picks a value from 149–154 or 240–249.
     */
    static void startPhase(int time) {
        Display.speedShownAt = BattleScreen.frameTime;
        Display.speedVisible = true;
        Display.speedFade = -1;
        Display.speedDuration = time;
        int finalScore = Body.magnitude((long)BattleScreen.ball.velocityX, (long)BattleScreen.ball.velocityY, (long)((Body)BattleScreen.ball).velocityZ, 12);
        if (finalScore <= 55555) {
            finalScore = finalScore * 3 / 2;
        }
        // unit setting 0 converts to miles per hour
        finalScore = Display.attrValues[4] == 0 ? finalScore * 36 / 10000 * 1000 / 1609 : finalScore * 36 / 10000;
        int sc = Display.attrValues[4] == 0 ? 154 : 249;
        int ex = Display.attrValues[4] == 0 ? 149 : 240;
        int normalHigh = Display.attrValues[4] == 0 ? 145 : 234;
        if (BattleScreen.activePlayer == BattleScreen.humanPlayer && Display.bonusUnlocked && BattleScreen.humanPlayer.powerShot && BattleScreen.humanPlayer.perfectShot) {
            finalScore = ex + Display.randomRange(0, sc - ex);
        } else if (finalScore > normalHigh) {
            finalScore = normalHigh;
        }
        // Clears the digits and restarts at phase 1 so updateCountdown always counts up from zero.
        Display.targetSpeed = finalScore;
        Display.shownSpeed = 0;
        Display.countingUp = true;
        Display.countPhase = 1;
        Display.digits[0] = 0;
        Display.digits[1] = 0;
        Display.digits[2] = 0;
    }

    /**
     * Draws the live floating labels and reports whether none were drawn. A slot is live while its
     * elapsed time is at least 0 and below its duration. A slot whose start frame is still ahead
     * (delay) is kept but not drawn, so the method can return true while labels are pending.
     */
    static boolean updateSprites() {
        int currentTime = BattleScreen.frameTime;
        boolean allDead = true;
        int i = 0;
        while (i < 8) {
            int startTime = Display.spriteParams[i][3];
            int endTime = Display.spriteParams[i][2];
            if (Display.spriteText[i] != null) {
                if (currentTime - startTime < endTime && currentTime - startTime >= 0) {
                    int sx = Display.spriteParams[i][0];
                    int sy = Display.spriteParams[i][1];
                    sx -= BattleScreen.cameraX;
                    sy -= BattleScreen.cameraY;
                    Display.fontStyles[i].measure(Display.spriteText[i]);
                    // On the first two frames of a label its screen position is clamped so the
                    // text fits within the 128-pixel width and below the top, then written back to
                    // world coordinates. Width 40 at x 5 becomes x 20.
                    if (currentTime - startTime <= 1) {
                        sx = Math.min(Math.max(SpriteFont.measuredWidth / 2, sx), 128 - SpriteFont.measuredWidth / 2);
                        Display.spriteParams[i][0] = sx + BattleScreen.cameraX;
                        sy = Math.min(Math.max(SpriteFont.measuredHeight, sy), 160);
                        Display.spriteParams[i][1] = sy + BattleScreen.cameraY;
                    }
                    Display.fontStyles[i].setStyle(Display.spriteParams[i][4]);
                    Display.fontStyles[i].drawString(Display.screenGraphics, Display.spriteText[i], sx - SpriteFont.measuredWidth / 2, sy - SpriteFont.measuredHeight, 0);
                    // Each drawn frame moves the label one pixel up in world space, so it drifts
                    // upward.
                    Display.spriteParams[i][1] = Display.spriteParams[i][1] - 1;
                    allDead = false;
                } else if (currentTime - startTime >= 0) {
                    Display.spriteText[i] = null;
                    Display.fontStyles[i] = null;
                }
            }
            ++i;
        }
        return allDead;
    }

    /**
     * Takes the first slot that is empty or has run past its duration, judged by frameCounter. The
     * start frame is frameTime plus delay, so the label appears delay frames later.
     */
    static void addSprite(String text, SpriteFont font, int decoration, int x, int y, int duration, int delay) {
        int i = 0;
        int j = -1;
        while (i < 8) {
            int idleTime = Display.spriteParams[i][3];
            int maxDuration = Display.spriteParams[i][2];
            int now = Display.frameCounter;
            if (Display.spriteText[i] == null || now - idleTime > maxDuration) {
                j = i;
                break;
            }
            ++i;
        }
        if (j < 0) {
            return;
        }
        Display.spriteText[j] = text;
        Display.fontStyles[j] = font;
        Display.spriteParams[j][0] = x;
        Display.spriteParams[j][1] = y;
        Display.spriteParams[j][2] = duration;
        Display.spriteParams[j][3] = BattleScreen.frameTime + delay;
        Display.spriteParams[j][4] = decoration;
    }

    /**
     * Screen 40 allows resuming only in mode 2 with no pending dialog, or in mode 5, and only with
     * matchState 39, maxSlots 0 and subState not 17. Screen 44 allows it when GameScreen.state is
     * 0. Any other screen refuses.
     */
    private static boolean canResume() {
        if (Display.screenStack[Display.stackTop] == 40) {
            if ((BattleScreen.gameMode == 2 && BattleScreen.pendingDialog == null || BattleScreen.gameMode == 5) && BattleScreen.matchState == 39 && Display.maxSlots == 0 && BattleScreen.subState != 17) {
                return true;
            }
            return false;
        }
        if (Display.screenStack[Display.stackTop] == 44) {
            if (GameScreen.state == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Stores the state, then acts on states 0 and 1 only. State 0 does nothing unless canResume
     * agrees, then resets the screen and picks message 25, 28 or 20 by screen and custom setting.
     * State 1 blanks the whole screen and, when there is a human player, snapshots the player's
     * stats and shows message 100.
     */
    static void onMenuState(int state) {
        Display.menuState = state;
        switch (state) {
            case 0: {
                if (!Display.canResume()) break;
                Display.clearAnim();
                Display.optionIndex = 0;
                Display.resetScreen();
                if (Display.screenStack[Display.stackTop] == 44) {
                    Display.showMessage(25);
                } else if (Display.customEnabled) {
                    Display.showMessage(28);
                    Display.initAnimation();
                } else {
                    Display.showMessage(20);
                    Display.initAnimation();
                }
                Display.setPending(42);
                Display.pauseTicks = 0;
                break;
            }
            case 1: {
                Display.fillBox(Display.screenGraphics, 0, 0, 0, 128, 160);
                Display.resetScreen();
                if (BattleScreen.humanPlayer != null) {
                    // Stats are cast to byte, so values outside -128..127 wrap.
                    Display.savedStats[0] = (byte)BattleScreen.humanPlayer.statPower;
                    Display.savedStats[1] = (byte)BattleScreen.humanPlayer.statSpeed;
                    Display.savedStats[2] = (byte)BattleScreen.humanPlayer.statAccuracy;
                    Display.savedStats[3] = (byte)BattleScreen.humanPlayer.statStamina;
                    Display.savedStats[4] = (byte)BattleScreen.humanPlayer.statTechnique;
                    Display.showMessage(100);
                    Display.setPending(42);
                }
            }
        }
    }

    private static int[] buildIcons(int[] out, byte[] indices) {
        return Display.buildIconsWith(out, indices, Display.customSlots);
    }

    /**
     * Makes sure the palette array has 34 entries, copying any existing ones into a new array if
     * it is shorter. It sets fixed entries 0, 1, 32 and 33, then copies the palette of each of the
     * seven parts listed in slots into that part's start and length range from paletteRanges.
     * Callers must use the returned array, since it can be a new one.
     */
    private static int[] buildIconsWith(int[] out, byte[] indices, int[] slots) {
        int[] reuse = out;
        if (out == null || reuse.length < 34) {
            reuse = new int[34];
            if (out != null) {
                System.arraycopy(out, 0, reuse, 0, out.length);
            }
        }
        reuse[0] = 16711935;
        reuse[1] = -16777216;
        reuse[32] = -3178696;
        reuse[33] = -5547502;
        int i = 0;
        while (i < 7) {
            if (Display.containsSlot(i, slots)) {
                int dstStart = Display.paletteRanges[i][0];
                int length = Display.paletteRanges[i][1];
                System.arraycopy(Display.paletteSprites[i].getPalette(indices[i]), 0, reuse, dstStart, length);
            }
            ++i;
        }
        return reuse;
    }

    /**
     * Builds a fresh 34-entry palette for a frame. The custom frame gets the palette assembled
     * from parts when custom mode is on; any other frame copies paletteSprite's palette. When
     * canContinue holds, the overlay parts are then written over it.
     */
    static int[] makeFrame(int frameId) {
        int[] out = new int[34];
        if (frameId == (Display.levelCounts[0] >= 2 ? 26 : 10) + 1 && Display.customEnabled) {
            Display.buildIcons(out, Display.customPalette);
        } else {
            int[] src = Display.paletteSprite.getPalette(frameId);
            System.arraycopy(src, 0, out, 0, src.length);
        }
        if (Display.canContinue()) {
            Display.buildIconsWith(out, Display.overlayPalette, Display.overlaySlots);
        }
        return out;
    }

    /**
     * Sets bonusUnlocked and signals the unlock only on the first call; later calls do nothing.
     */
    private static void ensureInit() {
        if (!Display.bonusUnlocked) {
            Display.bonusUnlocked = true;
            Display.signalUnlock(true, 15);
        }
    }

    /**
     * Multiplies in 8.8 fixed point with long math so the product does not overflow; scale 384 and
     * component 100 give 150.
     */
    private static void scaleVector(int scale, int[] v, int[] out) {
        out[0] = (int)((long)scale * (long)v[0] >> 8);
        out[1] = (int)((long)scale * (long)v[1] >> 8);
    }

    /**
     * Takes x from sine(90 - angle) and y from sine(angle). Each is shifted down 8 bits,
     * multiplied by 128 and shifted down 8 bits again.
     */
    private static void computeVector(int scale, int angle, int[] out) {
        out[0] = (int)((long)128 * (long)(Display.sine(90 - angle) >> 8) >> 8);
        out[1] = (int)((long)128 * (long)(Display.sine(angle) >> 8) >> 8);
    }

    /**
     * Returns a value from min to max inclusive; (3, 5) gives 3, 4 or 5.
     */
    private static int randomRange(int min, int max) {
        return Math.abs(Display.random.nextInt()) % (max - min + 1) + min;
    }
}
