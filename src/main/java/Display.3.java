/*
 * Runs a phone game screen on a 128x160 canvas, holding nearly all game state in static fields
 * shared by its drawing, key-handling and career-logic methods. A fireworks effect keeps
 * fixed-point particles in small int arrays: startFireworks allocates them, spawnParticles seeds a
 * burst, and drawFireworks steps and draws them each frame until the tick budget runs out. Career
 * logic walks a day-by-slot schedule, turns points into ranks and fills playerInfo before an event
 * scene loads. The name-entry and customization screens each pair a draw method with a key handler
 * that reads keyState bit masks and shared cursor fields such as selectedRow, listTop and
 * dialogState.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Display extends Canvas implements Runnable {
    private static int buildCode = 77836;
    private static int gridSize = 5;
    private static int visibleSize = 3;
    private static int gridStep = 1;
    private static int gridMargin;
    /**
     * Shift binds looser than minus, so this is (5 - 3) >> 1 = 1 for gridMargin, and gridPadding
     * becomes 1 + 1 = 2.
     */
    private static int gridPadding = (gridMargin = gridSize - visibleSize >> 1) + (gridSize - visibleSize >> 1);
    private static int baseSeed = 21289;
    private static int defaultAmount = 50;
    private static int[] presetStatsFirst = {50, 30, 30, 63, 50};
    private static int[] presetStatsSecond = {54, 45, 15, 15, 55};
    private static int[] textIdsFirst = {318, 326};
    private static int[] textIdsSecond = {321, 332};
    private static int[] textIdsThird = {323, 335};
    private static String[] categoryNames;
    private static String[] nameTable = null;
    static String[] typeNameTable = null;
    static byte[] rawData;
    static byte[][] rawTables;
    private static byte[][] statPresets;
    private static int auxCounter = 0;
    private static int auxIndex = 0;
    static Graphics gfx;
    static int[] baseColors;
    static int[] secondaryColors;
    static int[] tertiaryColors;
    private static Animation previewAnimation;
    private static Animation secondaryAnimation;
    private static Animation tertiaryAnimation;
    static SpriteSet labelFont;
    private static SpriteSet iconSprites;
    static SpriteSet menuSprites;
    static SpriteSet textFont;
    private static SpriteSet effectSprites;
    static SpriteSet hudSprites;
    static SpriteSet titleFont;
    private static SpriteSet portraitSprites;
    static SpriteSet frameSprites;
    static SpriteSet buttonSprites;
    static SpriteSet arrowSprites;
    public static long startTime;
    static int[] playerInfo;
    static int[] scoreTable;
    public static int activeTrack;
    static int frameCounter;
    private static InputStream resourceStream;
    private static int[] categoryIndex;
    static int keyState;
    private static int stateTimer;
    static int subState;
    /**
     * Indexed by color slot, then by option; colorChoice holds the chosen option per slot and
     * colorSlotMap turns a customization row (minus 2) into its slot.
     */
    private static int[][] colorOptions;
    private static byte[] colorChoice;
    private static int[] colorSlotMap;
    private static int menuTimer;
    private static boolean fireworksActive;
    private static int fireworksTicks;
    private static int fireworksDuration;
    private static int[][] particles;
    private static int activeParticles;
    private static int[] fireworksOrigin;
    private static int[] sineTable;
    private static byte[][] schedule;
    private static short[] typeData;
    private static int cycle;
    private static int scheduleDay;
    private static int scheduleSlot;
    static boolean demoMode;
    private static String playerName;
    static byte playerCategory;
    private static byte presetIndex;
    static byte selectedOption;
    private static byte energy;
    private static int rankBonus;
    static boolean promotionReady;
    private static int points;
    private static int[] attributes;
    private static int[] previousAttributes;
    private static short[] trainingGains;
    private static short[] presetValues;
    private static byte[] slotCounters;
    private static byte[] usedFlags;
    private static String nameInput;
    private static int cursorKey;
    private static int cursorRepeat;
    private static int cursorIndex;
    private static int nameFocus;
    /**
     * Each entry pairs a current value [0] with a count [1]; the key handler wraps the value
     * within 0 to count - 1.
     */
    private static byte[][] selectors;
    private static int listTop;
    private static int listVisible;
    private static int stageIndex;
    private static int stageCount;
    private static int eventType;
    private static byte[] eventData;
    private static Animation upArrow;
    private static Animation downArrow;
    private static Animation leftArrow;
    private static Animation rightArrow;
    private static int selectedRow;
    private static int[] messageIds;
    private static int dialogState;
    private static boolean inputDirty;
    static int gameMode;

    /**
     * Origin is only defaulted to screen centre (64, 80) when nothing set it earlier, so an origin
     * given through setFireworksOrigin survives later starts; the burst lasts while fireworksTicks
     * stays within 20.
     */
    public static void startFireworks(int x, int y) {
        fireworksActive = true;
        fireworksTicks = 0;
        fireworksDuration = 20;
        if (fireworksOrigin == null) {
            int[] origin = new int[2];
            origin[0] = 64;
            origin[1] = 80;
            fireworksOrigin = origin;
        }
        // Thirty particles of 16 ints each, matching the loop bounds used by spawnParticles and
        // drawFireworks.
        particles = new int[30][];
        for (int i = 0; i < 30; i++) {
            particles[i] = new int[16];
        }
        activeParticles = 0;
        spawnParticles();
    }

    /**
     * Clearing the flag first matters: drawFireworks returns before touching particles whenever
     * the flag is false, so the nulled array is never read.
     */
    public static void stopFireworks() {
        fireworksActive = false;
        particles = null;
    }

    // Particle slots: 0 alive, 1-4 line offsets, 5-6 position, 7-8 velocity,
    // 9-10 acceleration, 11 age, 12 lifetime, 13 color, 14-15 target position.
    private static void spawnParticles() {
        for (int i = 0; i < 30; i++) {
            // Spreads the 30 particles 12 degrees apart with jitter from random(-30, 30); for
            // example particle 5 gets 60 plus jitter.
            int angle = i * 360 / 30 + random(-30, 30);
            // Exactly 90 or 270 degrees are moved by 4 degrees.
            if (angle == 90 || angle == 270) {
                angle += 4;
            }
            // Positions carry 8 fractional bits (drawing shifts them right by 8), so 7680 is 30
            // pixels, give or take 5.
            int radius = 7680 + random(-1280, 1280);
            int[] particle = particles[i];
            for (int field = 0; field < particle.length; field++) {
                particle[field] = 0;
            }
            int[] direction = new int[2];
            angleVector(128, angle, direction);
            int[] targetOffset = new int[2];
            scaleVector(radius >> 2, direction, targetOffset);
            // Target point lies at a quarter of the radius from the origin, both in the same
            // 1/256-pixel units.
            particle[14] = (fireworksOrigin[0] << 8) + targetOffset[0];
            particle[15] = (fireworksOrigin[1] << 8) + targetOffset[1];
            int[] unit = new int[2];
            angleVector(128, angle, unit);
            int[] startOffset = new int[2];
            // Start point lies at twice the radius out, and the negative speed below makes the
            // particle move back toward the origin.
            scaleVector(radius << 1, unit, startOffset);
            particle[5] = (fireworksOrigin[0] << 8) + startOffset[0];
            particle[6] = (fireworksOrigin[1] << 8) + startOffset[1];
            int[] velocity = new int[2];
            int speed = 5120 + random(-256, 256);
            scaleVector(-speed, unit, velocity);
            particle[7] = velocity[0];
            particle[8] = velocity[1];
            int tailLength = 40 + random(-20, 20);
            // Tail vector is scaled from the same direction, then shifted down by 8 to whole
            // pixels before it is stored as the far end of the drawn line.
            velocity[0] = tailLength * unit[0];
            velocity[1] = tailLength * unit[1];
            particle[1] = 0;
            particle[2] = 0;
            particle[3] = velocity[0] >> 8;
            particle[4] = velocity[1] >> 8;
            particle[11] = 0;
            particle[12] = 40 + random(-30, 30);
            // Opaque white as an RGB value for setColor; acceleration slots 9 and 10 stay zero
            // from the clear above.
            particle[13] = 16777215;
            particle[0] = 1;
            activeParticles++;
        }
    }

    /**
     * Updates and then draws in one call, so each call is one frame; ages advance before anything
     * is drawn.
     */
    public static void drawFireworks(Graphics graphics) {
        if (!fireworksActive) {
            return;
        }
        for (int i = 0; i < 30; i++) {
            if (particles[i][0] == 1) {
                int[] particle = particles[i];
                particle[11]++;
                // A particle dies once its age passes its lifetime, which spawnParticles set to 40
                // plus or minus 30 frames.
                if (particle[11] > particle[12]) {
                    particle[0] = 0;
                    activeParticles--;
                } else if ((particle[7] < 0 ? particle[5] >= particle[14] : particle[5] <= particle[14]) && (particle[8] < 0 ? particle[6] >= particle[15] : particle[6] <= particle[15])) {
                    particle[5] += particle[7];
                    particle[6] += particle[8];
                    particle[7] += particle[9];
                    particle[8] += particle[10];
                } else {
                    particle[0] = 0;
                    activeParticles--;
                }
            }
        }
        // When every particle has died a fresh burst of all 30 is spawned, so the effect keeps
        // going until the tick limit.
        if (activeParticles <= 0) {
            spawnParticles();
        }
        // The limit is checked after the update, so with a duration of 20 the effect lasts 21
        // calls, and the final call draws nothing.
        if (++fireworksTicks > fireworksDuration) {
            stopFireworks();
        }
        if (!fireworksActive) {
            return;
        }
        gfx.setClip(0, 0, 128, 160);
        for (int i = 0; i < 30; i++) {
            if (particles[i][0] == 1) {
                int[] particle = particles[i];
                graphics.setColor(particle[13]);
                int x = particle[5] >> 8;
                int y = particle[6] >> 8;
                // Drawn as a short line from the particle position plus offsets 1-2 to the
                // position plus offsets 3-4, in whole pixels.
                graphics.drawLine(x + particle[1], y + particle[2], x + particle[3], y + particle[4]);
            }
        }
    }

    /**
     * Copies the two coordinates into a new array, so later edits to the caller's array do not
     * move the burst; it applies to bursts spawned afterwards.
     */
    public static void setFireworksOrigin(int[] position) {
        int[] origin = new int[2];
        fireworksOrigin = origin;
        origin[0] = position[0];
        origin[1] = position[1];
    }

    /**
     * Folds any whole-degree angle into the first quadrant and fixes the sign; for example -30
     * becomes 330, which returns -sinQuadrant(30).
     */
    private static int sin(int degrees) {
        int angle;
        if ((angle = degrees % 360) < 0) {
            angle += 360;
        }
        if (angle <= 90) {
            return sinQuadrant(angle);
        }
        if (angle <= 180) {
            return sinQuadrant(180 - angle);
        }
        if (angle <= 270) {
            return -sinQuadrant(angle - 180);
        }
        return -sinQuadrant(360 - angle);
    }

    // Table holds values in 6 degree steps; values in between are interpolated.
    private static int sinQuadrant(int degrees) {
        // Handled apart because the general path would read sineTable[16]; the table needs at
        // least 16 entries, index 15 being 90 degrees.
        if (degrees == 90) {
            return sineTable[15];
        }
        int step = degrees / 6;
        int rest = degrees % 6;
        int delta = sineTable[step + 1] - sineTable[step];
        // Linear interpolation: 45 degrees gives step 7, rest 3, so the result is sineTable[7]
        // plus half the gap to sineTable[8].
        return sineTable[step] + rest * delta / 6;
    }

    /**
     * Input counts only while App.state is 2 and not paused; then it needs either normal play (not
     * demo and gameMode not 6) or an event of type 2 or 4, since && binds tighter than ||.
     */
    static boolean isInteractive() {
        if (App.state == 2 && !App.paused) {
            if (!demoMode && gameMode != 6 || eventType == 2 || eventType == 4) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Days wrap after the last schedule row; each wrap starts a new cycle and clears the used
     * flags before the next slot is picked.
     */
    private static void advanceSchedule() {
        if (++scheduleDay > schedule.length - 1) {
            scheduleDay = 0;
            cycle++;
            clearUsedFlags();
        }
        scheduleSlot = nextScheduleSlot();
    }

    private static void clearUsedFlags() {
        for (int i = 0; i < usedFlags.length; i++) {
            usedFlags[i] = 0;
        }
    }

    /**
     * Index 0 and indexes outside the array always report false.
     */
    private static boolean isUsed(int index) {
        if (index > 0 && index < usedFlags.length) {
            if (usedFlags[index] == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    static int toIndex(int value) {
        return value;
    }

    static void clampEnergy(int value) {
        if (energy < 0) {
            energy = 0;
            return;
        }
        if (energy > 100) {
            energy = 100;
        }
    }

    /**
     * Inverse of rankToPoints: 20 points is rank 200, each 10 points above that is one rank
     * higher, and the result is floored at 1, e.g. 520 points gives rank 150.
     */
    private static int pointsToRank(int value) {
        int rank;
        if ((rank = 200 - (value - 20) / 10) < 1) {
            rank = 1;
        }
        return rank;
    }

    /**
     * Rank 1 gives 20 + 199 * 10 = 2010 points; ranks of 0 or below are treated as rank 1.
     */
    private static int rankToPoints(int rank) {
        if (rank <= 0) {
            rank = 1;
        }
        return 20 + (200 - rank) * 10;
    }

    /**
     * Saves the old values first so previousAttributes holds the state before this gain; the gain
     * comes from trainingGains indexed by level and each type raises one or two fixed attributes.
     */
    static void applyTraining(int type, int level) {
        for (int i = 0; i < 5; i++) {
            previousAttributes[i] = attributes[i];
        }
        short gain = trainingGains[level];
        switch (type) {
            case 0:
                attributes[2] += gain;
                attributes[4] += gain;
                return;
            case 1:
                attributes[3] += gain;
                attributes[1] += gain;
                return;
            case 2:
                attributes[0] += gain;
                return;
            case 3:
                attributes[3] += gain;
                return;
            case 4:
                attributes[0] += gain;
                attributes[4] += gain;
                break;
            default:
                break;
        }
    }

    /**
     * On start, the event type is read from today's schedule slot, playerInfo is filled, then the
     * scene and track load; finishEventSetup runs in both cases.
     */
    private static void beginEvent(boolean start) {
        if (start) {
            eventType = schedule[scheduleDay][scheduleSlot];
            prepareEventInfo();
            // Each event type owns 11 bytes in eventData; byte 3 or byte 4 selects the scene
            // depending on isAlternateMode.
            loadScene(eventData[eventType * 11 + (isAlternateMode() ? 4 : 3)]);
            playTrack(mapTrack(selectTrack()), activeTrack, -1);
        }
        finishEventSetup(start);
    }

    /**
     * Works from points and rankBonus, so both must be current before an event begins.
     */
    private static void prepareEventInfo() {
        int rank = pointsToRank(points);
        int bonus = rankBonus;
        // Rank under 10 adds 2 and under 50 adds 1; promotion is judged before the clamp, e.g.
        // rankBonus 1 at rank 5 gives 3, which on the last stage sets promotionReady, then 2 is
        // stored.
        if (rank < 10) {
            bonus += 2;
        } else if (rank < 50) {
            bonus++;
        }
        promotionReady = bonus > 2 && stageIndex == stageCount - 1;
        if (bonus > 2) {
            bonus = 2;
        }
        playerInfo[1] = bonus;
        playerInfo[2] = eventData[eventType * 11 + 1];
        playerInfo[3] = eventData[eventType * 11 + 2];
        playerInfo[4] = eventData[eventType * 11];
        // The old playerInfo[0] is read before it is overwritten, so a value of 2 or more carries
        // into the new one as +2; typeData holds 10 shorts per event type.
        playerInfo[0] = typeData[eventType * 10 + 9] + (playerInfo[0] >= 2 ? 2 : 0);
    }

    /**
     * Starting at 20 points puts the career at rank 200, the lowest.
     */
    private static void resetCareer() {
        playerCategory = 0;
        scheduleDay = 0;
        cycle = 0;
        scheduleSlot = 0;
        points = 20;
        for (int i = 0; i < 5; i++) {
            attributes[i] = 0;
            previousAttributes[i] = 0;
        }
        energy = 100;
        for (int i = 0; i < 5; i++) {
            slotCounters[i] = 0;
            Stats.counts[i] = 0;
            Stats.totals[i] = 0;
        }
        playerName = "";
        selectedOption = 0;
        colorChoice = new byte[7];
        selectors = null;
        clearUsedFlags();
    }

    private static void drawNameEntry() {
        int leftKey = 10;
        int rightKey = -1;
        // Soft keys depend on focus: on the text field the left key changes once text exists and
        // the right key appears only with at least 3 non-blank characters.
        if (nameFocus == 2) {
            if (nameInput.length() != 0) {
                leftKey = 30;
                if (nameInput.trim().length() >= 3) {
                    rightKey = 9;
                }
            }
        } else {
            rightKey = 11;
        }
        if (inputDirty) {
            setSoftKeys(getText(1, 362), leftKey, rightKey);
            inputDirty = false;
        }
        String label = getText(0, 244);
        String value = selectedOption == 0 ? getText(0, 245) : getText(0, 246);
        boolean focused = nameFocus == 1;
        frameSprites.drawFrame(gfx, 88, 0, 72, 0);
        if (focused) {
            frameSprites.drawFrame(gfx, 89, 0, 72, 0);
        }
        SpriteSet font = textFont;
        font.setPalette(0);
        if (label != null) {
            font.setPalette(0);
            font.drawString(gfx, label, 2, 75, 20);
        }
        if (value != null) {
            int arrowWidth = arrowSprites.getFrameWidth(59);
            int valueWidth = textFont.stringWidth(value);
            boolean clipped = false;
            // Values wider than 57 pixels are clipped to a window and drawn through
            // drawAlignedText instead of a plain drawString.
            if (valueWidth > 57) {
                valueWidth = 57;
                clipped = true;
            }
            int boxWidth = valueWidth + 4;
            drawSelector(leftArrow, rightArrow, 121 - boxWidth, 76, boxWidth, focused);
            textFont.setPalette(0);
            int textX = 126 - arrowWidth - 2;
            if (clipped) {
                gfx.setClip(60, 70, 61, textFont.getHeight() + 10);
                drawAlignedText(textFont, value.toUpperCase(), textX, 75, 0, 1);
                // Clip goes back to the full screen so later drawing is not cut off.
                gfx.setClip(0, 0, 128, 160);
            } else {
                textFont.drawString(gfx, value.toUpperCase(), textX, 75, 24);
            }
        }
        titleFont.setPalette(0);
        frameSprites.drawFrame(gfx, 22, 0, 90, 0);
        labelFont.drawString(gfx, getText(1, 255), 2, 93, 20);
        int length;
        // The cursor box only shows while the name is shorter than 6 characters, one 9-pixel cell
        // per character.
        if (nameFocus == 2 && (length = playerName.length()) < 6) {
            frameSprites.drawFrame(gfx, 44, 22 + length * 9, 110, 0);
            // blinking cursor
            frameSprites.drawFrame(gfx, frameCounter % 2 == 0 ? 21 : 20, 22 + length * 9 - 2, 108, 0);
        }
        String[] options = new String[2];
        options[0] = getText(1, 152);
        options[1] = getText(1, 153);
        drawOptionRow(145, options, 0, 52, 117, -1, playerInfo[0] >= 2 ? 1 : 0, nameFocus == 0, false);
        if (nameInput != null) {
            for (int i = 0; i < nameInput.length(); i++) {
                // Characters are drawn one at a time at a fixed 9-pixel pitch rather than as a
                // single string.
                labelFont.drawString(gfx, "" + nameInput.charAt(i), 22 + i * 9 + 4, 110, 17);
            }
        }
        gfx.setClip(0, 140, 128, 9);
        setSoftKeys(getText(1, 362), leftKey, rightKey);
        fillBox(gfx, 2174723, 0, 140, 128, 9);
        drawAlignedText(textFont, nameFocus == 2 ? getText(1, 255) : getText(1, 356), 128, 143, 0, 4);
    }

    /**
     * Saves the edited text, then resetNameInput reloads it as the new starting input with the
     * cursor reset.
     */
    private static void commitName() {
        playerName = nameInput;
        resetNameInput();
    }

    private static void resetNameInput() {
        cursorIndex = 0;
        cursorKey = -1;
        cursorRepeat = 0;
        nameInput = playerName;
    }

    private static void drawCustomization() {
        // Dialog state 30 is the confirm prompt; it replaces the whole screen and skips the rest
        // of the drawing.
        if (dialogState == 30) {
            String message = getText(1, messageIds[0]);
            setSoftKeys(null, 14, 13);
            showMessage(message, 70, -1, -1, -1);
            return;
        }
        String title = getText(1, 256);
        setSoftKeys(title, 10, 9);
        portraitSprites.drawFrame(gfx, 3, 5, 43, 0);
        drawAnimation(previewAnimation, 8, 45);
        frameSprites.drawFrame(gfx, 6, 0, 0, 0);
        frameSprites.drawFrame(gfx, 90, 50, 15, 0);
        textFont.setPalette(0);
        textFont.drawString(gfx, playerName.toUpperCase(), 80, 19, 3);
        drawBox(gfx, 7185541, 50, 25, 110, 52);
        for (int i = 0; i < 6; i++) {
            String statName = getText(1, i + 131);
            textFont.drawString(gfx, statName, 64, 28 + i * 8, 17);
        }
        // Bars show the preset picked by selectors[1], so they update as that row changes.
        drawStatBars(100, 29, statPresets[selectors[1][0]], null);
        textFont.setPalette(0);
        int top = listTop;
        // Up to listVisible of the 9 rows are drawn from listTop; the selected row gets the
        // highlight and animated arrows.
        for (int row = listTop; row < listTop + listVisible && row < 9; row++) {
            if (selectedRow == row && dialogState != 30) {
                fillBox(gfx, 7185541, 0, 86 + (row - top) * 9, 128, 8);
                leftArrow.draw(64, 88 + (row - top) * 9);
                rightArrow.draw(116, 88 + (row - top) * 9);
            } else {
                fillBox(gfx, 2115632, 0, 86 + (row - top) * 9, 128, 8);
                arrowSprites.drawFrame(gfx, 59, 64, 88 + (row - top) * 9, 0);
                arrowSprites.drawFrame(gfx, 61, 116, 88 + (row - top) * 9, 0);
                // Scroll arrows: only up at the last row, only down at the first, both in between.
                if (selectedRow == 8) {
                    upArrow.draw(60, 78);
                }
                if (selectedRow == 0) {
                    downArrow.draw(60, 132);
                }
                if (selectedRow > 0 && selectedRow < 8) {
                    upArrow.draw(60, 78);
                    downArrow.draw(60, 132);
                }
            }
            // Row 0 shows the preset chosen by selectors[1] and row 1 the category chosen by
            // selectors[0]; rows 2-8 show color swatches.
            if (row == 0) {
                textFont.drawString(gfx, getText(1, 358).toUpperCase(), 5, 86 + row * 9 + 4, 6);
                textFont.drawString(gfx, getText(1, 182 + selectors[1][0]).toUpperCase(), 90, 90, 3);
            } else if (row == 1) {
                textFont.drawString(gfx, getText(1, 359).toUpperCase(), 5, 86 + row * 9 + 4, 6);
                textFont.drawString(gfx, categoryNames[categoryIndex[selectors[0][0]]].toUpperCase(), 77, 86 + row * 9 + 4, 6);
                arrowSprites.drawFrame(gfx, 36 + categoryIndex[selectors[0][0]], 95, 97, 0);
            } else {
                int slot = colorSlotMap[row - 2];
                int color = colorOptions[slot][colorChoice[slot]];
                fillBox(gfx, color, 78, 89 + (row - top) * 9, 26, 3);
                int textId = 186 + (row - 2);
                // When playerInfo[0] is 2 or more, the label of row 4 is taken from text 193
                // instead of 188.
                if (playerInfo[0] >= 2 && textId == 188) {
                    textId = 193;
                }
                textFont.drawString(gfx, getText(1, textId).toUpperCase(), 5, 86 + (row - top) * 9 + 4, 6);
            }
        }
        fillBox(gfx, 2174723, 0, 140, 128, 9);
        // Help text at the bottom follows the selected row, from text 347 for row 0 to 355 for row
        // 8.
        drawAlignedText(textFont, getText(1, 347 + selectedRow), 128, 143, 0, 4);
    }

    private static void handleCustomizationKeys() {
        if (dialogState == 30) {
            // Bit 0x20000 backs out of the prompt; any bit in 0x50020 confirms.
            if ((keyState & 0x20000) != 0) {
                closeDialog();
                return;
            }
            if ((keyState & 0x50020) != 0) {
                System.arraycopy(statPresets[selectors[1][0]], 0, statsBuffer(), 0, 5);
                presetIndex = selectors[1][0];
                for (int i = 0; i < 6; i++) {
                    // Each preset stat maps to presetValues by stat / 20 - 1, so a stat of 60
                    // takes presetValues[2]; previous values match so no change shows.
                    attributes[i] = presetValues[statPresets[presetIndex][i] / 20 - 1];
                    previousAttributes[i] = attributes[i];
                }
                // Slot 11, or 27 when playerInfo[0] is 2 or more, receives the player's name and
                // preset type name.
                nameTable[(playerInfo[0] >= 2 ? 26 : 10) + 1] = playerName;
                typeNameTable[(playerInfo[0] >= 2 ? 26 : 10) + 1] = getText(1, 182 + selectors[1][0]);
                playerCategory = (byte) categoryIndex[selectors[0][0]];
                clearUsedFlags();
                changeState(99);
                return;
            }
        } else {
            // the first two rows are shown in swapped order
            int selector = selectedRow;
            if (selectedRow == 0) {
                selector = 1;
            } else if (selectedRow == 1) {
                selector = 0;
            }
            // Up moves the row with a floor of 0; reaching row 2 or 5 scrolls listTop back to 0 or
            // 3.
            if ((keyState & 0x4004) != 0) {
                if (--selectedRow < 0) {
                    selectedRow = 0;
                }
                if (selectedRow == 2 || selectedRow == 5) {
                    listTop = selectedRow - 2;
                }
                onSelectionChanged();
                return;
            }
            if ((keyState & 0x8100) != 0) {
                // Down scrolls when the new row falls below the visible rows, keeping it as the
                // last visible row; the row is capped at 8.
                if (++selectedRow >= listTop + listVisible && selectedRow <= 8) {
                    listTop = selectedRow - listVisible + 1;
                }
                if (selectedRow >= 8) {
                    selectedRow = 8;
                }
                onSelectionChanged();
                return;
            }
            // Left steps the row's selector down, wrapping from 0 to its count minus 1; on color
            // rows it also steps that slot's color choice forward with wrap.
            if ((keyState & 0x1010) != 0) {
                if (selectors[selector][0] > 0) {
                    selectors[selector][0]--;
                } else {
                    selectors[selector][0] = (byte) (selectors[selector][1] - 1);
                }
                if (selectedRow >= 2 && selectedRow <= 8) {
                    int slot = colorSlotMap[selectedRow - 2];
                    int length = colorOptions[slot].length;
                    if (colorChoice[slot] < length - 1) {
                        colorChoice[slot]++;
                    } else {
                        colorChoice[slot] = 0;
                    }
                    // The palette is rebuilt from the base colors and every slot's choice, then
                    // pushed into the preview animation so the change shows at once.
                    int[] palette = buildPalette(baseColors, colorChoice);
                    previewAnimation.sprite.applyColors(palette, 0, null);
                    return;
                }
            } else if ((keyState & 0x2040) != 0) {
                // Right steps the selector up with wrap to 0; on color rows it steps the color
                // choice backward, wrapping to the last option.
                if (selectors[selector][0] < selectors[selector][1] - 1) {
                    selectors[selector][0]++;
                } else {
                    selectors[selector][0] = 0;
                }
                if (selectedRow >= 2 && selectedRow <= 8) {
                    int slot = colorSlotMap[selectedRow - 2];
                    int length = colorOptions[slot].length;
                    if (colorChoice[slot] > 0) {
                        colorChoice[slot]--;
                    } else {
                        colorChoice[slot] = (byte) (length - 1);
                    }
                    int[] palette = buildPalette(baseColors, colorChoice);
                    previewAnimation.sprite.applyColors(palette, 0, null);
                    return;
                }
            } else {
                // Back restores the earlier selections and returns the list to its first row.
                if ((keyState & 0x20000) != 0) {
                    revertSelection();
                    listTop = 0;
                    selectedRow = 0;
                    return;
                }
                if ((keyState & 0x50020) != 0) {
                    openDialog(30);
                }
            }
        }
    }
}
