/*
 * Runs the menu screens and a knockout bracket of card matches for a Canvas game, all through
 * static state. startRound prepares a run and dealCards fills the card slots in cardIds and
 * cardRanks. playTrick then writes each result into the per-level scores in gridFlags, simulating
 * the other matches weighted by cardScore. When a cycle of levels completes, playTrick deals a new
 * bracket that keeps the player's cards. drawBracket and drawHand paint that shared state. Screen
 * navigation keeps a fixed-size history: pushState2 saves cursor and scroll before enterScreen
 * zeroes them, and popState restores them afterwards.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All fields and methods shown are static, so the screen and bracket state is shared by every
 * instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int levelOffset;
    private static int[] speedByClick = {50, 30, 30, 90, 50};
    private static int[] thresholdByClick = {1, 1, 1, 1, 1};
    /**
     * These two-element id tables, down to gemIdsE, are returned by selectTable as the items of
     * screens 13 to 19.
     */
    private static int[] barPositions = {311, 319};
    private static int[] slotIconsB = {312, 321};
    private static int[] buttonIds = {313, 323};
    private static int[] gemIdsC = {314, 325};
    private static int[] cursorIds = {315, 327};
    private static int[] barOffsets = {316, 328};
    private static int[] gemIdsE = {317, 331};
    private static int[] modeIds = {0, 4, 5, 6};
    private static String[] finishMessages;
    private static String[] helpLines;
    private static String[] aboutLines;
    static byte[][] byteTable2DA;
    static byte[][] byteTable2DB;
    /**
     * Every draw method here paints through this Graphics, so it has to be set before any of them
     * runs.
     */
    static Graphics screenGraphics;
    static int[] cellBufferA;
    static int[] cellBufferB;
    static BitmapFont smallFont;
    private static BitmapFont titleFont;
    static BitmapFont menuFont;
    static BitmapFont bodyFont2;
    static BitmapFont largeFont;
    private static BitmapFont hudFont;
    static BitmapFont labelFont;
    static BitmapFont headerPainter;
    private static BitmapFont extraFont;
    static BitmapFont arrowImage2;
    private static long lastTime;
    static int[] menuState;
    static int gameState;
    private static int[] commandCodes;
    private static int stateIndex;
    private static int secondaryIndex;
    private static short[][] shortTable;
    private static int tickCount;
    private static int frameTimer;
    private static int frameDelay;
    static boolean audioAvailable;
    private static int counterB;
    private static byte[] countA;
    /**
     * Holds x and y, written by drawBracket at the joint of the match the player's entry won one
     * level below the current one.
     */
    private static int[] markerPosition;
    /**
     * Set by drawBracket once the current-match animation has fully risen to its joint; clearMarks
     * resets it.
     */
    private static boolean pendingFlag;
    /**
     * Animation progress in pixels; drawBracket adds one for each level it draws.
     */
    private static int bracketProgress;
    /**
     * Scores per bracket level (8, 4 and 2 entries). Entries 2k and 2k+1 form a match and the
     * higher one wins; 0 means not played yet.
     */
    private static byte[][] gridFlags;
    /**
     * Set to 1 after a won match, -1 after a lost or tied one, and 0 by clearMarks.
     */
    private static int lastDirection;
    /**
     * Card index of the player's slot, or -1 until dealCards picks one; in pair play the slot at
     * partnerOf(bonusLeft) holds the second card.
     */
    private static int bonusLeft;
    /**
     * Card kind per slot, 0 to 9, or -1 for an empty slot.
     */
    private static int[] cardIds;
    /**
     * Flag per card kind, set to 1 once the kind is dealt; only startRound clears it, so kinds
     * stay taken across cycles.
     */
    private static byte[] slotNames;
    /**
     * Per slot, a pair of name indexes, or -1 and -1 for an unnamed card; a named card scores at
     * 66 %.
     */
    private static byte[][] cardRanks;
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
    private static int animFrame;
    private static int[] menuItemsA;
    private static int[] menuItemsB;
    private static int[] menuItemsC;
    private static int[] menuItemsD;
    private static int[] menuItemsE;
    private static int[] menuItemsF;
    private static int[] menuItemsG;
    private static int[] costs;
    private static int[] menuItemsI;
    private static int[] menuItemsJ;
    private static int[] menuItemsK;
    private static int[] menuItemsL;
    private static int[] menuItemsM;
    private static int[] menuItemsN;
    private static int[] menuItemsO;
    private static int[] menuItemsP;
    private static int[] menuItemsQ;
    private static int[] menuItemsR;
    private static int[] menuItemsS;
    private static int[] menuItemsT;
    private static int[] menuItemsU;
    private static int[] menuItemsV;
    private static int[] menuItemsW;
    private static int[] menuItemsX;
    private static int[] menuItemsY;
    private static int[] menuItemsZ;
    private static int[] menuItemsAA;
    private static Animator animatorK;
    private static int cursorIndex;
    private static int scrollTop;
    private static int[] menuItemIds;
    private static int screenState;
    /**
     * Number of entries saved in the three history arrays below, which are indexed in parallel.
     */
    private static int screenDepth;
    private static int[] savedMenuIds;
    private static int[] savedItemA;
    private static int[] savedItemB;
    private static boolean needsRedraw;
    static int gameMode;
    private static int splashY;
    private static int scrollOffset;
    private static int[] rootMenu;
    private static int popupX;
    private static int popupY;
    private static int popupTimer;

    /**
     * Draws the cards top to bottom at the left edge, reading slots 0 to cardCount - 1. Each card
     * is frame 2 of headerPainter with its label centred on it, and animatorK is placed just right
     * of the card at bonusLeft.
     */
    private static void drawHand(int startX, int startY, int startCardIndex, int cardCount) {
        int cardWidth = headerPainter.getWidth(2);
        int cardHeight = headerPainter.getHeight(2);

        bodyFont2.setStyle(0);

        int cardY = startY;
        for (int i = 0; i < cardCount + 0; i++)
        {
            String word = buildLabel(cardIds[i], cardRanks[i][0], cardRanks[i][1]);

            headerPainter.drawFrame(screenGraphics, 2, 0, cardY, 0);

            // A slot whose label is null gets only its frame.
            if (word != null) {
                bodyFont2.drawText(screenGraphics, word.toUpperCase(), 0 + (cardWidth >> 1), cardY + (cardHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }

            if (i == bonusLeft) {
                int handY = cardY;

                // Outside pair play the pointer sits at the card's vertical middle, 12 px lower
                // for odd slots; e.g. cardHeight 20 and slot 3 give cardY + 22.
                if (!isPlaying())
                {
                    if (bonusLeft % 2 == 1)
                    {
                        handY += 12 + cardHeight / 2;
                    } else {
                        handY += cardHeight / 2;
                    }
                } else {
                    // In pair play the offset depends on whether the pair index bonusLeft / 2 is
                    // odd and on which card of the pair this is. E.g. slot 3, the second card of
                    // pair 1, gives cardY + 12, and slot 2 gives cardY + cardHeight + 12.
                    if (bonusLeft / 2 % 2 == 1) {
                        if (bonusLeft % 2 == 1) {
                            handY += 12;
                        } else {
                            handY += cardHeight + 12;
                        }
                    } else {
                        if (bonusLeft % 2 == 1) {
                            handY += -1;
                        } else {
                            handY += cardHeight + 0;
                        }
                    }
                }

                animatorK.setPosition(cardWidth + 0, handY);
            }

            // in pair play the two cards of a pair sit closer together
            if ((isPlaying()) && (i % 2 != 1)) {
                // With card height 20 in pair play the cards start at 0, 21, 46 and 67.
                cardY += cardHeight + 1;
            } else {
                cardY += cardHeight + 5;
            }
        }

        bodyFont2.setStyle(0);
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
                if (isPlaying()) {
                    patchRent <<= 1;
                    lastPatch <<= 1;
                }

                m += cardScore(cardIds[patchRent], cardRanks[patchRent][0] != -1);
                o += cardScore(cardIds[lastPatch], cardRanks[lastPatch][0] != -1);
                if (isPlaying()) {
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
                loadSlot(cellBufferA, bonusLeft);
                if (isPlaying()) {
                    loadSlot(cellBufferB, partnerOf(bonusLeft));
                }

                clearSlots();
                // The player may land on any card index of the new deal, e.g. 0 to 7 for a full
                // three-level cycle outside pair play.
                bonusLeft = randomInRange(0, bitForLevel(dealerOffset()) - 1);

                storeSlot(cellBufferA, bonusLeft);

                if (isPlaying()) {
                    storeSlot(cellBufferB, partnerOf(bonusLeft));
                }

                // flagA rises before the deal, so unnamed opponent cards become more likely from
                // now on.
                flagA++;
                // bonusLeft is already set here, so dealCards fills only the other slots.
                dealCards(bitForLevel(dealerOffset()), -1, -1);

                if (audioAvailable) {
                    updateScoreboard();
                }
            }
        } else {
            lastDirection = -1;
        }

        // With audio available the scores and Cache values are added into countA and counterB
        // before the calls with codes 3, 4 and 5; otherwise codes 6 and 7 are used.
        if (audioAvailable) {
            countA[2] += trickScore1;
            countA[3] += trickScore2;
            countA[4] += (Cache.values[2][0] + Cache.values[6][0]);
            countA[5] += Cache.values[9][0];
            counterB += Cache.bonus;

            drawNumberPadScreen(true, 3);
            drawNumberPadScreen(true, 4);
            resetRecord(5);
            return;
        }

        drawNumberPadScreen(true, 6);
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
        bonusLeft = -1;

        // E.g. targetRound 6 outside pair play gives two full cycles of three levels.
        flagD = isPlaying() ? 2 : 3;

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
                markerPosition[0] = markerX;
                markerPosition[1] = markerY;
            }

            // the current match is drawn growing with the animation progress
            if (level == currSeat && (i == playerSlot || i + 1 == playerSlot)) {
                screenGraphics.setColor(color2);
                // The horizontal lines grow first; once bracketProgress passes width, both
                // verticals rise toward the joint, capped at halfStep.
                if (bracketProgress < width) {
                    screenGraphics.drawLine(x, barY2, x + bracketProgress, barY2);
                    screenGraphics.drawLine(x, barY1, x + bracketProgress, barY1);
                } else {
                    int rise = bracketProgress - width;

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
        bracketProgress++;
    }

    /**
     * Gives the player's entry at a level: bonusLeft is shifted right once per level above the
     * cycle's first, plus once more in pair play. + binds tighter than >>, so in pair play
     * bonusLeft 5 at level 2, with first level 1, gives 5 >> 2 = 1.
     */
    private static int slotOf(int level) {
        return bonusLeft >> (level - (3 - dealerOffset())) + (isPlaying() ? 1 : 0);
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
        return 1 << (level + (isPlaying() ? 1 : 0));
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
     * menuState[0]; pushValue(57) runs in every case.
     */
    private static void finishRound(boolean forceStageClear) {
        if (forceStageClear) {
            if (audioAvailable) {
                drawNumberPadScreen(true, 3);
                drawNumberPadScreen(true, 4);
                resetRecord(5);
            } else {
                menuState[0] = 0;
                drawNumberPadScreen(true, 6);
                resetRecord(7);
            }
        }

        pushValue(57);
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
        if (bonusLeft == -1) {
            bonusLeft = randomInRange(0, cardCount - 1);
            if (requiredLevel == -1) {
                requiredLevel = randomInRange(0, 9);
            }

            cardIds[bonusLeft] = requiredLevel;
            slotNames[requiredLevel] = 1;

            if (isPlaying()) {
                int tmp;

                // In pair play the partner card gets another kind, drawn again and again until
                // slotNames shows it unused.
                do {
                    tmp = randomInRange(0, 9);
                } while (slotNames[tmp] != 0);

                cardIds[partnerOf(bonusLeft)] = tmp;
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
        if (gameMode != 6 && !audioAvailable) {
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
        BitmapFont font = kind == 2 ? bodyFont2 : smallFont;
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
                            arrowImage2.setStyle(1);
                        }
                    }

                    arrowImage2.drawSprite(screenGraphics, 22 + (i >= 4 ? i - 1 : i), 0, xOff[i % 3], yOff[i / 3]);
                    arrowImage2.setStyle(0);
                } else if (kind == 1) {
                    // Kind 1 draws a filled circle of radius height behind each digit, in the
                    // colour set above.
                    screenGraphics.fillArc(xOff[i % 3] - height, yOff[i / 3] - height, height << 1, height << 1, 0, 360);
                }

                // Anchor 3 is HCENTER | VCENTER, which centres the digit on the key point.
                font.drawText(screenGraphics, String.valueOf(i + 1), xOff[i % 3], yOff[i / 3], 3);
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

        if (screenDepth < (savedItemA.length - 1)) {
            savedMenuIds[screenDepth] = screenState;
            savedItemA[screenDepth] = cursorIndex;
            savedItemB[screenDepth] = scrollTop;
            screenDepth++;
        }

        enterScreen(pendingState);
    }

    /**
     * Returns to the last saved screen, restoring cursor and scroll after enterScreen because it
     * zeroes them. With an empty history the current screen stays, but selections, scroll offset
     * and animation frame are still reset.
     */
    private static void popState() {
        needsRedraw = true;

        clearKeyState();

        if (screenDepth > 0) {
            screenDepth--;

            screenState = savedMenuIds[screenDepth];
            enterScreen(savedMenuIds[screenDepth]);

            cursorIndex = savedItemA[screenDepth];
            scrollTop = savedItemB[screenDepth];
        }

        clearSelections(-1, rootMenu);
        scrollOffset = 0;
        animFrame = 0;
    }

    /**
     * Forgets the current screen and the history: no item table, screen -1 and depth 0.
     */
    private static void resetHistory() {
        cursorIndex = 0;
        scrollTop = 0;
        menuItemIds = null;
        screenState = -1;
        screenDepth = 0;
    }

    /**
     * Goes to screen 1 whatever targetState is and empties the history by zeroing screenDepth;
     * later pushes overwrite the old saved entries.
     */
    private static void resetToState(int targetState) {
        clearKeyState();
        enterScreen(1);
        screenDepth = 0;
    }

    /**
     * Maps a screen id to its item table. Screen 1 depends on PlatformInfo.isEnabled(), and some
     * ids share a table (7 and 10, 4 and 22, 23 and 50). Ids 26 and 27 and any unlisted id give
     * null, so those screens have no item list.
     */
    private static int[] selectTable(int screenState) {
        int[] entry = null;

        switch (screenState) {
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
        // Every screen change starts at the first item with no scroll, which is why popState
        // restores cursor and scroll only afterwards.
        cursorIndex = 0;
        scrollTop = 0;
        screenState = screen;
        menuItemIds = selectTable(screen);

        // Entering screen 1 also sets the starting values of the splash and popup fields.
        if ((screen == 1)) {
            splashY = -1;
            popupX = -83;
            popupY = 250;
            popupTimer = 84;
        }
    }
}
