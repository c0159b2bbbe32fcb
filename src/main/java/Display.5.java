/*
 * Runs a knockout tournament screen on a MIDP canvas and the navigation between its menu pages.
 * startBracket sets the stage size and clears the tables. fillSlots then seats the player's team
 * at a random slot and fills the other slots with real teams or generated name pairs. applyResult
 * records each match, settles the other pairings of a round by weighted draw, and builds a fresh
 * stage once the player clears one. drawBracketLines and drawTeamList paint this shared static
 * state, while showMessage, popScreen and setPage keep a bounded history of page id, selection and
 * scroll so screens can be left and resumed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Display extends Canvas implements Runnable {
    private static int frameCounter = 1;
    private static int[] barWidths = {50, 30, 30, 63, 50};
    private static int[] buttonHeights = {54, 45, 15, 15, 55};
    private static int[] frameIdsA = {318, 326};
    private static int[] frameIdsB = {319, 328};
    private static int[] slotIdsC = {320, 330};
    private static int[] enemyFrames = {321, 332};
    private static int[] bossFrames = {322, 334};
    private static int[] arrowTextIds = {323, 335};
    private static int[] frameIdsE = {324, 338};
    private static int[] menuIndices = {0, 4, 5, 6};
    private static String[] characterNames;
    private static String[] itemLabels;
    private static String[] menuTextB;
    static byte[][] frameDataA;
    static byte[][] frameDataB;
    private static byte[][] buildTables;
    static Graphics screenGraphics;
    static int[] pixelBuffer;
    static int[] previousStats;
    public static boolean enabled;
    static SpriteFont smallFont;
    private static SpriteFont titleFont;
    static SpriteFont bodyFont;
    static SpriteFont scoreFont;
    private static SpriteFont hudFont;
    static SpriteFont borderSprite;
    static SpriteFont menuSprite3;
    private static SpriteFont iconSprite;
    private static long lastTick;
    static int[] levelCounts;
    static int[] attrValues;
    static int maxSlots;
    private static int[] stack;
    private static int keyIndex;
    private static int rowCount;
    private static int cursorCol;
    private static int clearFlags;
    private static short[][] glyphTable;
    private static int nextScreen;
    static boolean busy;
    private static int levelIndex;
    private static byte[] bonusStats;
    /**
     * Right end of the player's highlighted line from the previous round, as x then y, written by
     * drawBracketLines.
     */
    private static int[] lastPoint;
    private static boolean fullyDrawn;
    /**
     * How far the current round's lines have grown; fullyDrawn becomes true once it reaches the
     * column width.
     */
    private static int drawnLength;
    /**
     * One row per bracket round with 8, 4 and 2 entries; entries 2k and 2k+1 form a pairing and
     * hold match scores, or 2 for a simulated winner against 0.
     */
    private static byte[][] cellMarks;
    /**
     * Set to 1 after the player wins a match and to -1 after a loss.
     */
    private static int equipSlot;
    /**
     * The player's team slot, or -1 until fillSlots picks one.
     */
    private static int focusSlot;
    /**
     * Team id per slot, or -1 while the slot is empty.
     */
    private static int[] slotTeams;
    /**
     * Set to 1 for each team id already placed in the current tournament.
     */
    private static byte[] usedTeams;
    /**
     * Per slot, the itemLabels and menuTextB indexes of a generated name, or -1 when the slot
     * holds a real team.
     */
    private static byte[][] matchups;
    /**
     * Number of stages the player has finished; it raises the chance of meeting real teams.
     */
    private static int matchCount;
    /**
     * Rounds the player has won in the current tournament.
     */
    private static int equipLevel;
    private static int maxRank;
    /**
     * Rounds per stage: 2 in pair mode, 3 otherwise.
     */
    private static int pageSize;
    private static int pageNumber;
    private static int[] page0Items;
    private static int[] page1ItemsLarge;
    private static int[] page1ItemsSmall;
    private static int[] page2Items;
    private static int[] page3Items;
    private static int[] page4Items;
    private static int[] page6Items;
    private static int[] levelIds;
    private static int[] page7Items;
    private static int[] page11Items;
    private static int[] page12Items;
    private static int[] page21Items;
    private static int[] page23Items;
    private static int[] page24Items;
    private static int[] page29Items;
    private static int[] page25Items;
    private static int[] page20Items;
    private static int[] page28Items;
    private static int[] page30Items;
    private static int[] page60Items;
    private static int[] page31Items;
    private static int[] page32Items;
    private static int[] page34Items;
    private static int[] page35Items;
    private static int[] page40Items;
    private static int[] page100Items;
    private static int[] page62Items;
    private static AnimatedSprite menu;
    private static int currentState;
    private static int scrollOffset;
    private static int[] activeSprites;
    private static int screenId;
    /**
     * The three history arrays are a stack indexed by historyDepth, holding page id, selection and
     * scroll for each level.
     */
    private static int historyDepth;
    private static int[] historyPages;
    private static int[] historyItems;
    private static int[] historyScrollY;
    private static boolean needsRedraw2;
    static int gameMode;
    private static int animX;
    private static int animY;
    private static int[] chosenSlots;
    private static int popupX;
    private static int popupY;
    private static int popupTimer;
    
    /**
     * Draws one row per slot downward from y 25, each a border icon with the slot's name centred
     * on it in capitals, and marks the player's row with the menu cursor.
     */
    private static void drawTeamList(int x, int y, int width, int count) {
        int glyphW = borderSprite.glyphWidth(22);
        int glyphH = borderSprite.glyphHeight(22);
        bodyFont.setMode(0);
        int rowY = 25;
        for (int row = 0; row < count + 0; row++) {
            String name = lookupName(slotTeams[row], matchups[row][0], matchups[row][1]);
            borderSprite.drawIcon(screenGraphics, 22, 0, rowY, 0);
            if (name != null) {
                bodyFont.drawText(screenGraphics, name.toUpperCase(), 0 + (glyphW >> 1), rowY + (glyphH >> 1), 3);
            }
            if (row == focusSlot) {
                // The cursor's y starts 8 below the row and gets a further offset chosen by mode,
                // by the parity of focusSlot and, in pair mode, by the parity of focusSlot / 2;
                // for example, in single mode focusSlot 3 adds glyphH / 2.
                int cursorY = rowY + 8;
                if (!isPairMode()) {
                    if (focusSlot % 2 == 1) cursorY += 0 + glyphH / 2;
                    else cursorY += glyphH / 2;
                } else if (focusSlot / 2 % 2 == 1) {
                    if (focusSlot % 2 != 1) cursorY += glyphH + 0;
                } else {
                    if (focusSlot % 2 == 1) cursorY--;
                    else cursorY += glyphH;
                }
                menu.drawCursor(glyphW + 0 - 1, cursorY);
            }
            // In pair mode an even row sits only 1 pixel above its odd partner, while every other
            // step is 2 pixels, so the two teams of a pair are drawn close together.
            if (isPairMode() && row % 2 != 1) rowY += glyphH + 1;
            else rowY += glyphH + 2;
        }
        bodyFont.setMode(0);
    }
    
    /**
     * Reports whether any entry of the round row has a mark; applyResult takes false to mean the
     * round has not been simulated yet.
     */
    private static boolean hasPick(int pick) {
        for (int i = 0; i < cellMarks[pick].length; i++)
            if (cellMarks[pick][i] != 0) return true;
        return false;
    }
    
    /**
     * Zeroes every mark in place and resets the progress counters, keeping the existing row sizes.
     */
    private static void resetBracket() {
        for (int row = 0; row < cellMarks.length; row++) {
            for (int col = 0; col < cellMarks[row].length; col++) {
                cellMarks[row][col] = 0;
            }
        }
        equipLevel = 0;
        fullyDrawn = false;
        equipSlot = 0;
        levelIndex = 0;
    }
    
    /**
     * Records the player's match for the current round. On the first result of a round, it first
     * settles every pairing of that round by weighted draw, then writes scoreA to the player's
     * entry and scoreB to the opponent's.
     */
    static void applyResult(int scoreA, int scoreB) {
        int round;
        if (!hasPick(round = currentRoundIndex())) {
            // the other matches of this round are decided at random, weighted by team strength
            int bracketRound = round;
            for (int pair = 0; pair < cellMarks[bracketRound].length; pair += 2) {
                int unusedA = 0, unusedB = 0;
                // findLeafSlot maps each entry back to its entry in the stage's first row; in pair
                // mode that is a pair number, so shifting left gives the first team slot and +1
                // gives its partner.
                int leftSlot= findLeafSlot(bracketRound, pair);
                int rightSlot= findLeafSlot(bracketRound, pair + 1);
                if (isPairMode()) {
                    leftSlot <<= 1;
                    rightSlot <<= 1;
                }
                int leftScore = 0 + matchScore(slotTeams[leftSlot], matchups[leftSlot][0] != -1);
                int rightScore = 0 + matchScore(slotTeams[rightSlot], matchups[rightSlot][0] != -1);
                if (isPairMode()) {
                    leftScore += matchScore(slotTeams[leftSlot + 1], matchups[leftSlot + 1][0] != -1);
                    rightScore += matchScore(slotTeams[rightSlot + 1], matchups[rightSlot + 1][0] != -1);
                }
                // Each side wins with a chance in proportion to its score: with leftScore 60 and
                // rightScore 40, the left entry wins roughly 60 draws in 100. The winner gets mark
                // 2 and the loser stays at 0.
                if (randomInRange(0, leftScore + rightScore) < leftScore) cellMarks[bracketRound][pair] = 2;
                else cellMarks[bracketRound][pair + 1] = 2;
            }
        }
        int winner = winnerSlot(round);
        // This runs after the simulation, so the player's real scores replace the random mark set
        // on the player's own pairing.
        cellMarks[round][winner] = (byte) scoreA;
        cellMarks[round][siblingIndex(winner)] = (byte) scoreB;

        if (scoreA > scoreB) {
            equipSlot = 1;
            equipLevel++;
            // After a win the round index wraps back to the stage's first row once pageSize rounds
            // are won. Only then, and only while rounds remain, is a new stage built. Example with
            // pageSize 3 and maxRank 6: after the third win equipLevel is 3, lastRoundLevel stays
            // 3, and both indexes are 0.
            int nextRound = currentRoundIndex();
            int expectedRound = 3 - lastRoundLevel();
            if (equipLevel < maxRank && nextRound == expectedRound) {
                // The player's team, and in pair mode its partner, is saved in pixelBuffer and
                // previousStats before clearBracket wipes the slots. It is then written back at a
                // newly drawn focusSlot, so fillSlots sees focusSlot set and only fills the empty
                // slots.
                loadSlot(pixelBuffer, focusSlot);
                if (isPairMode()) loadSlot(previousStats, siblingIndex(focusSlot));
                clearBracket();
                focusSlot = randomInRange(0, slotsInRound(lastRoundLevel()) - 1);
                storeSlot(pixelBuffer, focusSlot);
                if (isPairMode()) storeSlot(previousStats, siblingIndex(focusSlot));
                matchCount++;
                fillSlots(slotsInRound(lastRoundLevel()), -1, -1);
                if (busy) computeStatus();
            }
        } else {
            equipSlot = -1;
        }

        // In busy mode the scores and battle counters are added to bonusStats, and bonus points to
        // levelIndex, before the panels are shown.
        if (busy) {
            bonusStats[2] += scoreA;
            bonusStats[3] += scoreB;
            bonusStats[4] += BattleScreen.battleStats[2][0] + BattleScreen.battleStats[6][0];
            bonusStats[5] += BattleScreen.battleStats[9][0];
            levelIndex += BattleScreen.bonusPoints;
            beginTransition(true, 3);
            beginTransition(true, 4);
            showPanel(5);
        } else {
            beginTransition(true, 6);
            showPanel(7);
        }
    }
    
    /**
     * Prepares a tournament of newMaxRank rounds. focusSlot is set to -1 so that the next
     * fillSlots call seats the player, and usedTeams is cleared so that every team is available
     * again.
     */
    private static void startBracket(int newMaxRank) {
        maxRank = newMaxRank;
        equipLevel = 0;
        matchCount = 0;
        focusSlot = -1;
        pageSize = isPairMode() ? 2 : 3;
        for (int i = 0; i < usedTeams.length; i++) usedTeams[i] = 0;
        clearBracket();
    }
    
    /**
     * Draws the bracket column for round, then recurses into the next column to the right until
     * the final pair. In each pairing, the entry with the higher mark gets its vertical half in
     * highlightColor. An equal pair, such as an unplayed 0 against 0, is drawn entirely in
     * baseColor.
     */
    private static void drawBracketLines(int x, int y, int width, int height, byte[][] marks, int round, int baseColor, int highlightColor) {
        int countA = 0, countB = 0, countC = 0;
        int rightX = x + width;
        int lastIndex = marks[round].length - 1;
        int leftColor = baseColor, rightColor = baseColor;
        int countD = 0;
        for (int pair = 0; pair <= lastIndex; pair += 2) {
            leftColor = baseColor;
            rightColor = baseColor;
            int lineColor = highlightColor;
            if (marks[round][pair] > marks[round][pair + 1]) leftColor = highlightColor;
            else if (marks[round][pair] < marks[round][pair + 1]) rightColor = highlightColor;
            else lineColor = baseColor;
            // Entries are spread over height in lastIndex steps. With 8 entries, y 0 and height
            // 70, pair 0 spans 0 to 10, and its midpoint 5 is where the next column's first entry
            // sits.
            int yTop = y + pair * height / lastIndex;
            int yBottom = y + (pair + 1) * height / lastIndex;
            int yMid = yTop + yBottom >> 1;
            screenGraphics.setColor(lineColor);
            screenGraphics.drawLine(x, yTop, rightX, yTop);
            screenGraphics.drawLine(x, yBottom, rightX, yBottom);
            screenGraphics.setColor(leftColor);
            screenGraphics.drawLine(rightX, yTop, rightX, yMid);
            screenGraphics.setColor(rightColor);
            screenGraphics.drawLine(rightX, yBottom, rightX, yMid);
            int currentRound = currentRoundIndex();
            int winnerIdx = winnerSlot(round);
            // Records the player's winning line end from the previous round, but only when that
            // line was highlighted.
            if (round == currentRound - 1 && (pair == winnerIdx && leftColor == highlightColor || pair + 1 == winnerIdx && rightColor == highlightColor)) {
                int pointX = x + width, pointY = yMid;
                lastPoint[0] = pointX;
                lastPoint[1] = pointY;
            }
            if (round == currentRound) {
                screenGraphics.setColor(highlightColor);
                if (drawnLength < width) {// the current round's lines grow one pixel per call
                    screenGraphics.drawLine(x, yBottom, x + drawnLength, yBottom);
                    screenGraphics.drawLine(x, yTop, x + drawnLength, yTop);
                } else {
                    screenGraphics.drawLine(x, yBottom, rightX, yBottom);
                    screenGraphics.drawLine(x, yTop, rightX, yTop);
                    fullyDrawn = true;
                }
            }
        }
        // At the final pair a single line leads right from the midpoint, highlighted only when one
        // side has the higher mark.
        if (lastIndex == 1) {
            screenGraphics.setColor(leftColor == rightColor ? baseColor : highlightColor);
            int midY = y + (height >> 1);
            screenGraphics.drawLine(rightX, midY, rightX + width, midY);
        } else {
            // The next column starts at rightX, moved down half a step and shortened by one step
            // so its entries land on this column's midpoints; height 70 with lastIndex 7 gives an
            // offset of 5 and a height of 60. The recursion always reads cellMarks.
            drawBracketLines(rightX, y + height * 1 / (lastIndex << 1), width, height * (lastIndex - 1) / lastIndex, cellMarks, round + 1, baseColor, highlightColor);
        }
        // drawnLength is shared by all columns and grows at every recursion level, so one full
        // draw advances it by the number of columns drawn.
        drawnLength++;
    }
    
    /**
     * Gives the player's entry in a round row: focusSlot is halved once for each round past the
     * stage's first row, and once more in pair mode, where two team slots form one entry. Example
     * in single mode, with the stage starting at row 0: focusSlot 5 is entry 5 in row 0, entry 2
     * in row 1 and entry 1 in row 2.
     */
    private static int winnerSlot(int round) {
        return focusSlot >> round - (3 - lastRoundLevel()) + (isPairMode() ? 1 : 0);
    }
    
    /**
     * Walks down from an entry to the first-row entry that reached it, following the child with
     * the higher mark; on equal marks it takes the even child.
     */
    private static int findLeafSlot(int round, int slot) {
        if (round == 3 - lastRoundLevel()) return slot;
        int child = slot << 1;
        if (cellMarks[round - 1][child] < cellMarks[round - 1][child + 1]) child++;
        return findLeafSlot(round - 1, child);
    }
    
    /**
     * Gives the row being played: the stage's first row plus the rounds already won in this stage.
     * Example: pageSize 3, maxRank 5 and equipLevel 4 give lastRoundLevel 2 and first row 1, so
     * the index is 1 + 1 = 2.
     */
    private static int currentRoundIndex() {
        return 3 - lastRoundLevel() + equipLevel % pageSize;
    }
    
    /**
     * Gives the rounds in the current stage: a full pageSize while whole stages remain, otherwise
     * maxRank % pageSize for the last, shorter stage.
     */
    private static int lastRoundLevel() {
        if (equipLevel / pageSize < maxRank / pageSize) return pageSize;
        return maxRank % pageSize;
    }
    
    /**
     * Gives the team slots in a stage of level rounds: 2 to the power level, doubled in pair mode.
     * For example, level 3 gives 8, and level 2 in pair mode also gives 8.
     */
    private static int slotsInRound(int level) {
        return 1 << level + (isPairMode() ? 1 : 0);
    }
    
    /**
     * Copies a slot's team id and name pair into a three-element buffer; storeSlot does the
     * reverse and narrows each value to byte.
     */
    private static void loadSlot(int[] slot, int index) {
        slot[0] = slotTeams[index];
        slot[1] = matchups[index][0];
        slot[2] = matchups[index][1];
    }
    
    private static void storeSlot(int[] slot, int index) {
        slotTeams[index] = (byte) slot[0];
        matchups[index][0] = (byte) slot[1];
        matchups[index][1] = (byte) slot[2];
    }
    
    /**
     * Replaces the mark rows with new zeroed arrays of 8, 4 and 2 entries and empties every slot
     * by setting its team and name pair to -1.
     */
    private static void clearBracket() {
        (cellMarks = new byte[3][])[0] = new byte[8];
        cellMarks[1] = new byte[4];
        cellMarks[2] = new byte[2];
        for (int i = 0; i < slotTeams.length; i++) {
            slotTeams[i] = -1;
            matchups[i][0] = -1;
            matchups[i][1] = -1;
        }
    }
    
    /**
     * When flag is true, shows the same end-of-match panels as applyResult; outside busy mode it
     * also caps levelCounts[0] at 2 or resets it to 0. setPending(57) runs in either case.
     */
    private static void setFlag(boolean flag) {
        if (flag) {
            if (busy) {
                beginTransition(true, 3);
                beginTransition(true, 4);
                showPanel(5);
            } else {
                levelCounts[0] = levelCounts[0] >= 2 ? 2 : 0;
                beginTransition(true, 6);
                showPanel(7);
            }
        }
        setPending(57);
    }
    
    private static void fillSlots(int count, int teamId, int extra) {
        // Runs only after startBracket has left focusSlot at -1. The player is seated at a random
        // slot below count, teamId is drawn when -1 is passed, and in pair mode a second unused
        // team goes into the partner slot.
        if (focusSlot == -1) {
            focusSlot = randomInRange(0, count - 1);
            if (teamId == -1) teamId = randomInRange(levelCounts[0] >= 2 ? 18 : 0, (levelCounts[0] >= 2 ? 26 : 10) - 1);
            slotTeams[focusSlot] = teamId;
            usedTeams[teamId] = 1;
            if (isPairMode()) {
                int pick;
                do pick = randomInRange(levelCounts[0] >= 2 ? 18 : 0, (levelCounts[0] >= 2 ? 26 : 10) - 1);
                while (usedTeams[pick] != 0);
                slotTeams[siblingIndex(focusSlot)] = pick;
                usedTeams[pick] = 1;
            }
        }
        // rounds is the number of full stages; it bounds the draw that chooses between a real team
        // and a generated name.
        int rounds = maxRank / pageSize;
        for (int slot = 0; slot < count; slot++) {
            if (slotTeams[slot] == -1) {
                // The team pool is ids base to base + size - 1, with base 18 and size 8 when
                // levelCounts[0] is at least 2, and otherwise base 0 and size 10. Free ids are
                // counted first, then a second pass finds the pickIndex-th free one.
                int freeCount = 0;
                for (int idx = 0; idx < (levelCounts[0] >= 2 ? 8 : 10); idx++)
                    if (usedTeams[idx + (levelCounts[0] >= 2 ? 18 : 0)] == 0) freeCount++;
                int freeSlot;
                if (freeCount != 0) {
                    int pickIndex = randomInRange(0, freeCount - 1);
                    int seen = 0;
                    freeSlot = -1;
                    for (int k = 0; k < (levelCounts[0] >= 2 ? 8 : 10); k++) {
                        if (usedTeams[k + (levelCounts[0] >= 2 ? 18 : 0)] == 0) {
                            if (seen == pickIndex) {
                                freeSlot = k + (levelCounts[0] >= 2 ? 18 : 0);
                                break;
                            }
                            seen++;
                        }
                    }
                } else freeSlot = -1;
                int chosen = freeSlot;
                // A real team is used only if one is free and the draw from 1 to rounds is at most
                // matchCount + 1, so real teams become more likely after each finished stage. Only
                // in that case is the id marked used.
                if (freeSlot != -1 && randomInRange(1, rounds) <= matchCount + 1) {
                    usedTeams[chosen] = 1;
                } else {
                    // otherwise the slot gets a generated name pair not used by any other slot
                    if (chosen == -1) chosen = randomInRange(levelCounts[0] >= 2 ? 18 : 0, (levelCounts[0] >= 2 ? 26 : 10) - 1);
                    int tryCount = 0;
                    int spareCount = 0;
                    int pickA;
                    int pickB;
                    int dup;
                    // Draws label pairs until one matches no row of matchups, so no two slots
                    // share a generated name.
                    do { pickA = randomInRange(0, itemLabels.length - 1);
                         pickB = randomInRange(0, menuTextB.length - 1);
                         dup = 0;
                         while (dup < matchups.length && (matchups[dup][0] != pickA || matchups[dup][1] != pickB)) dup++; }
                    while (dup != matchups.length);
                    matchups[slot][0] = (byte) pickA;
                    matchups[slot][1] = (byte) pickB;
                }
                slotTeams[slot] = chosen;
            }
        }
    }
    
    /**
     * Gives a team's strength for the simulated draws: the sum of its five frameDataA and five
     * frameDataB values, or a fixed 100 for one id. A slot with a generated name is scaled to 66
     * percent, so a total of 150 becomes 99.
     */
    private static int matchScore(int teamId, boolean halve) {
        int total = 0;
        if (teamId == (levelCounts[0] >= 2 ? 26 : 10) + 1) return 100;
        for (int i = 0; i < 5; i++) {
            int partial;
            total = (partial = total + frameDataA[teamId][i]) + frameDataB[teamId][i];
        }
        if (halve) total = total * 66 / 100;
        return total;
    }
    
    /**
     * Flips the lowest bit to get the other entry of a pair: 4 gives 5 and 5 gives 4.
     */
    private static int siblingIndex(int index) {
        if ((index & 1) == 0) return index + 1;
        return index - 1;
    }
    
    /**
     * True only in the final round (equipLevel equal to maxRank - 1), and only when gameMode is 6
     * or busy is set.
     */
    static boolean isLastPick() {
        if (gameMode != 6 && !busy || equipLevel != maxRank - 1) return false;
        else return true;
    }
    
    /**
     * Draws a 3 by 3 keypad of digits 1 to 9 centred on x, y, with key n at column (n - 1) % 3 and
     * row (n - 1) / 3. spacing is 8 for kind 2, 14 for kind 0 and 16 for kind 1. The top and
     * bottom rows are pulled 2 pixels toward the middle and then moved by their offsets.
     */
    static void drawButtonRow(int x, int y, int kind, int selected, int topOffset, int midOffset, int bottomOffset, boolean showCenter, boolean onlyEvens) {
        int special = stack[keyIndex] == 40 ? 1 : 0;
        SpriteFont font = kind == 2 ? bodyFont : smallFont;
        int spacing = (kind == 2 ? 8 : 16) + (kind == 0 ? -2 : 0);
        int radius = kind == 2 ? 5 : 6;
        int xs[] = {x - spacing, x, x + spacing};
        int ys[] = {y - spacing + 2 + topOffset, y + midOffset, y + spacing - 2 + bottomOffset};
        screenGraphics.setColor(16442918);
        for (int idx = 0; idx < 9; idx++) {
            // Key 5 is drawn only when showCenter is set, and onlyEvens limits the pad to keys 4
            // and 6.
            if (idx + 1 != 5 || showCenter) {
                if (!onlyEvens || idx + 1 == 4 || idx + 1 == 6) {
                    // Kind 0 draws a sprite per key only when the top of stack holds 40. Frames
                    // start at 22 and skip one index at the centre, so the eight outer keys use 22
                    // to 29. The frame equal to selected is drawn in mode 1, and the mode goes
                    // back to 0 after each key.
                    if (kind == 0 && special != 0) {
                        if (selected != -1 && (22 + (idx >= 4 ? idx - 1 : idx)) == selected) menuSprite3.setMode(1);
                        menuSprite3.drawSprite(screenGraphics, 22 + (idx >= 4 ? idx - 1 : idx), 0, xs[idx % 3], ys[idx / 3]);
                        menuSprite3.setMode(0);
                    } else if (kind == 1) screenGraphics.fillArc(xs[idx % 3] - radius, ys[idx / 3] - radius, radius << 1, radius << 1, 0, 360);
                    font.drawText(screenGraphics, String.valueOf(idx + 1), xs[idx % 3], ys[idx / 3], 3);
                }
            }
        }
    }
    
    /**
     * Opens page and pushes the current page id, selection and scroll onto the history. The push
     * is skipped once depth reaches length - 1, so a deeper chain still opens the page but cannot
     * be unwound past that level.
     */
    private static void showMessage(int page) {
        flushState();
        needsRedraw2 = true;
        if (historyDepth < historyItems.length - 1) {
            historyPages[historyDepth] = screenId;
            historyItems[historyDepth] = currentState;
            historyScrollY[historyDepth] = scrollOffset;
            historyDepth++;
        }
        setPage(page);
    }
    
    private static void popScreen() {
        needsRedraw2 = true;
        flushState();
        if (historyDepth > 0) {
            historyDepth--;
            screenId = historyPages[historyDepth];
            setPage(historyPages[historyDepth]);
            // Selection and scroll are restored after setPage, which zeroes both; in the reverse
            // order they would be lost.
            currentState = historyItems[historyDepth];
            scrollOffset = historyScrollY[historyDepth];
        }
        // The slot choice, animY and pageNumber are reset even when there was no history to pop.
        resetSlots(-1, chosenSlots);
        animY = 0;
        pageNumber = 0;
    }
    
    /**
     * Clears the selection, scroll, sprite set and history without opening any page; screenId
     * becomes -1.
     */
    private static void resetNavigation() {
        currentState = 0;
        scrollOffset = 0;
        activeSprites = null;
        screenId = -1;
        historyDepth = 0;
    }
    
    /**
     * Opens page 1 and drops the whole history, so going back cannot return to earlier pages.
     */
    private static void resetToMenu(int ignored) {
        flushState();
        setPage(1);
        historyDepth = 0;
    }
    
    /**
     * Maps a page id to its sprite id array. Several ids share an array (7 and 10, 4 and 22, 23
     * and 50), page 1 depends on DeviceInfo.isLargeScreen, and 26, 27 and any id not listed give
     * null.
     */
    private static int[] spriteSetFor(int id) {
        int[] sprites = null;
        switch (id) {
            default: break;
            case 0: sprites = page0Items; break;
            case 1: if (DeviceInfo.isLargeScreen()) sprites = page1ItemsLarge; 
                    else sprites = page1ItemsSmall; break;
            case 2: sprites = page2Items; break;
            case 3: sprites = page3Items; break;
            case 4: sprites = page4Items; break;
            case 5: sprites = levelIds; break;
            case 6: sprites = page6Items; break;
            case 7: sprites = page7Items; break;
            case 10: sprites = page7Items; break;
            case 11: sprites = page11Items; break;
            case 12: sprites = page12Items; break;
            case 13: sprites = frameIdsA; break;
            case 14: sprites = frameIdsB; break;
            case 15: sprites = slotIdsC; break;
            case 16: sprites = enemyFrames; break;
            case 17: sprites = bossFrames; break;
            case 18: sprites = arrowTextIds; break;
            case 19: sprites = frameIdsE; break;
            case 20: sprites = page20Items; break;
            case 21: sprites = page21Items; break;
            case 22: sprites = page4Items; break;
            case 23: sprites = page23Items; break;
            case 24: sprites = page24Items; break;
            case 25: sprites = page25Items; break;
            case 26: sprites = null; break;
            case 27: sprites = null; break;
            case 28: sprites = page28Items; break;
            case 29: sprites = page29Items; break;
            case 30: sprites = page30Items; break;
            case 31: sprites = page31Items; break;
            case 32: sprites = page32Items; break;
            case 34: sprites = page34Items; break;
            case 35: sprites = page35Items; break;
            case 40: sprites = page40Items; break;
            case 50: sprites = page23Items; break;
            case 60: sprites = page60Items; break;
            case 62: sprites = page62Items; break;
            case 100: sprites = page100Items;
            
        }
        return sprites;
    }
    
    /**
     * Makes pageId the current page with selection and scroll at 0. Page 1 also restarts its popup
     * position and timer each time it is entered.
     */
    private static void setPage(int pageId) {
        currentState = 0;
        scrollOffset = 0;
        screenId = pageId;
        activeSprites = spriteSetFor(pageId);
        if (pageId == 1) {
            animX = -1;
            popupX = -65;
            popupY = 125;
            popupTimer = 84;
        }
    }

}
