/*
 * Draws and drives a day-by-day map screen, plus a menu screen and a price chart, all sharing
 * static state. Entries live in costTableA as rows of ten shorts, and actionTable lists, per day,
 * which entries are reachable and in what order. updateCursor moves cursorSlot along the current
 * day's row and eases cameraX/cameraY toward the selected entry. drawStage then paints the wrapped
 * map, name bar, footer and info panels from that state. A second flow moves counterC and
 * bestScores toward their targets a step per call in stepPriceTowardTarget, and drawPriceChart
 * shows them against the thresholds in priceBands.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private static int barMiddleWidth = 3;
    private static int[] barWidths = {50, 30, 30, 90, 50};
    private static int[] barCounts = {1, 1, 1, 1, 1};
    private static int[] barPositions = {311, 319};
    private static int[] buttonIds = {313, 323};
    private static int[] cursorIds = {315, 327};
    /**
     * Index of the current day; it selects the row of actionTable and is shown one-based, so index
     * 0 reads as day 1.
     */
    private static int dayIndex;
    private static String[] labelTexts;
    static byte[] byteTableD;
    private static String[] menuLabelsF;
    private static byte[] slotOrder = {2, 6, 3, 5, 4};
    static Graphics screenGraphics;
    static int[] statValues;
    private static Animator activeMenuA;
    private static Animator activeMenuC;
    static SpriteSheet smallFont;
    static SpriteSheet bodyFont2;
    static SpriteSheet headerPainter;
    private static SpriteSheet arrowSprites;
    static SpriteSheet iconSheet;
    static SpriteSheet arrowImage;
    static SpriteSheet arrowImage2;
    private static SpriteSheet footerImage;
    public static long frameTime;
    public static int altC;
    private static int pendingAction2;
    private static int entryCount;
    private static int loadedUpTo;
    private static InputStream resourceStream;
    private static int pendingScreen;
    private static int stateTimer;
    private static int blinkCounter;
    private static int scrollOffset;
    private static int selectionTimer;
    /**
     * Bit mask of pressed keys, tested against fixed masks in updateCursor and
     * stepPriceTowardTarget.
     */
    static int keyState;
    private static int[][] colorTable;
    private static byte[] levelIndex;
    private static int[] menuItems;

    private static int fadeLevel2;
    private static int[] sortedIndices;
    /**
     * One row per day, each holding entry numbers; an entry's data starts at costTableA[entry *
     * 10].
     */
    private static byte[][] actionTable;
    /**
     * Ten shorts per entry. Column 0 is the name text id, 1 and 2 are map frames (2 when the entry
     * is in today's row), 3 is the cursor animation, 4 and 5 are map x/y, and 6 is the footer text
     * id.
     */
    private static short[] costTableA;
    private static short[] costTableB;
    private static int chapter;
    /**
     * A slot index into actionTable[dayIndex], not an entry number; the entry is
     * actionTable[dayIndex][cursorSlot].
     */
    private static int cursorSlot;
    private static String playerName;

    static byte sceneId;
    private static byte difficultyByte;
    private static int counterB;
    private static int counterC;
    private static int[] currentStats;
    private static int[] bestScores;
    /**
     * Read as five ascending thresholds by bandIndexOf and bandProgress; the last one also caps
     * currentStats in clampPrices.
     */
    private static short[] priceBands;
    private static byte[] countA;
    private static SpriteSheet mapView;
    private static Animator animatorD;
    /**
     * Offset at which the map is drawn; updateCursor keeps the vertical part so the map covers the
     * band from y 21 to 151.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Amount still to be added to counterC; stepPriceTowardTarget drains it a slice per call.
     */
    private static int priceDelta;
    /**
     * Snapshot of priceDelta taken in clampPrices; its sign and size fix the step used while
     * priceDelta drains.
     */
    private static int priceTrend;
    private static int lastDirection;
    private static int currentRound;
    static int currentRecord;
    private static byte[] menuBytes;
    private static Animator animatorI;

    private static Animator animatorJ;
    private static int cursorIndex;
    private static int[] menuItemIds;
    private static int screenState;
    /**
     * When true, the whole screen, including the lower panels, is repainted; drawStage clears it
     * once those panels are drawn.
     */
    private static boolean needsRedraw;

    private static void drawStage() {
        String s;
        // State 32 paints only a message box and a header titled by the first menu item, and
        // returns without the map.
        if(screenState == 32)
        {
            drawMessage((String)null, 14, 13);
            String title = getStringAt(1, menuItemIds[0]);
            drawHeader(title, -1, 30, -1, -1);
            return;
        }
        // In state 35 the background and dialog are repainted only on a full redraw; the header is
        // drawn at the end, over everything else.
        if(screenState == 35)
        {
            if(needsRedraw)
            {
                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRect(0, 0, 240, 320);
                String cardTitle = getStringAt(1, 356);
                drawDialog(cardTitle, 10, -1, (String)null);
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
			drawDialog(cardTitle, 10, 9, (String)null);
        }

		// The map band is 130 rows high, from y 21 to 151.
		screenGraphics.setClip(0, 21, 240, 130);

		// the map is drawn twice, the second copy shifted by its width so it wraps around
		int off = mapView.getFrameWidth(0);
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

		int i1 = iconSheet.getFrameHeight(63);
		s = (new StringBuffer()).append(getStringAt(1, 354)).append(" ").append(dayIndex + 1).toString();
		// headerPainter is switched to palette 3 around the day label and restored afterwards, so
		// other users of it keep their palette.
		int s1 = headerPainter.getPalette();
		headerPainter.setPalette(3);
		int i3 = iconSheet.getFrameWidth(63);
		iconSheet.drawFrame(screenGraphics, 63, targetX, targetY, 0);
		smallFont.drawString(screenGraphics, (new StringBuffer()).append(getStringAt(1, 354)).append(" ").append(dayIndex + 1).toString(), targetX + i3 / 2, targetY + i1 / 2, 3);
		headerPainter.setPalette(s1);

		targetX = 0;
		targetY = 151;
		iconSheet.drawFrame(screenGraphics, 60, targetX, targetY, 0);

		// The entry under the cursor; its column 0 gives the name shown in the bar at y 151.
		byte byte0 = actionTable[dayIndex][cursorSlot];
		s = getStringAt(1, costTableA[byte0 * 10]);


		// Entries 23 to 27 get a level suffix: PlayerData.levels[entry - 23] plus one, capped at
		// 5. For example, a stored level 6 becomes 7 and shows as 5.
		if(byte0 >= 23 && byte0 <= 27) {
			int j2 = PlayerData.levels[byte0 - 23] + 1;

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

		int i4 = iconSheet.getFrameHeight(60);
		smallFont.setPalette(0);
		// A name wider than 196 pixels scrolls inside a clip from x 22 to 218; a shorter one is
		// drawn centred at x 120.
		if(smallFont.stringWidth(s) > 196) {
			// too wide for the bar: scroll it inside a clipped area
			screenGraphics.setClip(22, targetY, 196, i4);
			drawScrollingText(smallFont, s, targetX + 120, targetY + (i4 / 2) - 5, 0, 3);
			screenGraphics.setClip(0, 0, 240, 320);
		} else {
			smallFont.drawString(screenGraphics, s, targetX + 120, targetY + (i4 / 2), 3);
		}
		smallFont.setPalette(0);
		arrowSprites.drawFrame(screenGraphics, 2, 10, 205, 0);
		drawSpriteAt(activeMenuC, 20, 217);
		activeMenuA.setAnimation(footerImage, 0, 0);
		// The lower panel is static, so it is painted only on a full redraw.
		if(needsRedraw)
		{
			bodyFont2.setPalette(0);
			iconSheet.drawFrame(screenGraphics, 63, 81, 216, 0);
			bodyFont2.drawString(screenGraphics, playerName.toUpperCase(), 84, 222, 0);
			drawFilledBox(screenGraphics, 5658507, 81, 233, 79, 15);
			// The difficulty text id is 179 offset by difficultyByte.
			String s7 = getStringAt(1, 179 + difficultyByte);
			bodyFont2.drawString(screenGraphics, s7.toUpperCase(), 84, 238, 0);
			bodyFont2.setPalette(1);
			arrowImage2.drawFrame(screenGraphics, 22 + sceneId, 6, 181, 0);
			bodyFont2.drawString(screenGraphics, labelTexts[sceneId].toUpperCase(), 20, 184, 0);
			s7 = getStringAt(1, 172);
			bodyFont2.drawString(screenGraphics, s7.toUpperCase(), 50, 184, 0);
			// ratingToDelay turns counterC into the level shown out of 200.
			int k2 = ratingToDelay(counterC);
			s7 = (new StringBuffer()).append(String.valueOf(k2)).append("/").append(200).toString();
			bodyFont2.drawString(screenGraphics, s7.toUpperCase(), 90, 184, 0);
			drawFilledBox(screenGraphics, 0x33bbcc, 3, 191, 1, 1);
			drawFilledBox(screenGraphics, 0x33bbcc, 6, 191, 130, 1);
			int j3 = 0;
			s7 = null;
			// Six rows 14 pixels apart from y 188, each with text id 131 to 136 and the
			// bandProgress of bestScores. bandProgress gives -1 below the first band.
			for(int i5 = 0; i5 < 6; i5++)
			{
				s7 = getStringAt(1, i5 + 131);
				bodyFont2.drawString(screenGraphics, s7, 175, 188 + i5 * 14, 0);
				j3 = bandProgress(bestScores[i5]);
				bodyFont2.drawString(screenGraphics, (new StringBuffer()).append("").append(j3).toString(), 200, 188 + i5 * 14, 0);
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
		byte byte10 = actionTable[dayIndex][cursorSlot];
		// Column 6 of the selected entry is the footer text that scrolls across the bar.
		String s6 = getStringAt(1, costTableA[byte10 * 10 + 6]);
		fillRect(screenGraphics, 0x212f03, targetX, targetY, 240, 15);
		bodyFont2.setPalette(0);
		drawScrollingLine(bodyFont2, s6, targetX + 240, 290, 0, 3, 1);
		// Drawn last in state 35 so the header lies on top of the map and panels.
		if(screenState == 35)
        {
            String title = getStringAt(1, menuItemIds[0]);
            drawHeader(title, 69, -1, -1, -1);
        }
    }

    private static void updateCursor() {
        int off = mapView.getFrameWidth(0);
        int off2 = mapView.getFrameHeight(0);
        byte byte1 = actionTable[dayIndex][cursorSlot];
        // The target camera puts the entry's column 4 x at screen x 120 and its column 5 y at 86,
        // which is 65 rows into the map band.
        int targetX = (-costTableA[byte1 * 10 + 4]) + 120;
        int targetY = (-costTableA[byte1 * 10 + 5]) + 21 + 65;
        // One key mask steps back and the other steps forward. Both wrap around the row and skip
        // entries for which isFlagSet is true, so at least one entry in the row must be unflagged
        // for the loop to stop.
        if((keyState & 0x5014) != 0)
        {
            do
            {
                if(--cursorSlot < 0) cursorSlot = actionTable[dayIndex].length - 1;
            } while(isFlagSet(actionTable[dayIndex][cursorSlot]));
            byte1 = actionTable[dayIndex][cursorSlot];
            targetX = (-costTableA[byte1 * 10 + 4]) + 120;
            targetY = (-costTableA[byte1 * 10 + 5]) + 21 + 65;
            // The row is sorted by x, so stepping back normally raises targetX. A lower value
            // means the selection wrapped to the far end, and cameraX is shifted one map width to
            // match the wrapped copy.
            if(targetX < cameraX)
                cameraX -= off;
            resetTextPositions();
        } else
        if((keyState & 0xa140) != 0)
        {
            do
            {
                if(++cursorSlot > actionTable[dayIndex].length - 1) cursorSlot = 0;
            } while(isFlagSet(actionTable[dayIndex][cursorSlot]));
            byte1 = actionTable[dayIndex][cursorSlot];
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
        if(animatorD.currentAnimation != costTableA[byte1 * 10 + 3])
            animatorD.setAnimation(iconSheet, costTableA[byte1 * 10 + 3], 0);
        Animator i1;
        (i1 = animatorD).update((SpriteSheet)null, 0, 0);
    }

    private static void drawMap(int w, int h) {
        mapView.drawFrame(screenGraphics, 0, w, h, 0);
        // Visits every entry in turn, not just today's row; flagged entries are skipped.
        for(int i1 = 0; i1 < sortedIndices.length; i1++) {
            // j1 is the entry's slot in today's row, or -1 when the entry is absent, which picks
            // column 1 instead of 2.
            int j1 = indexOfValue(actionTable[dayIndex], i1);
            if(isFlagSet(i1))
                continue;
            int l = costTableA[i1 * 10 + (j1 < 0 ? 1 : 2)];
            int j = costTableA[i1 * 10 + 4];
            int k = costTableA[i1 * 10 + 5];
            if(dayIndex < 5 && j1 >= 23 && j1 <= 27 && j1 - 23 == dayIndex)
                iconSheet.drawFrame(screenGraphics, 57, j + w, k + h, 0);
            // The entry at the cursor slot is left out here and drawn as animatorD below, so it
            // appears on top.
            if(j1 != cursorSlot)
                iconSheet.drawFrame(screenGraphics, l, j + w, k + h, 0);
        }

        int l1 = costTableA[actionTable[dayIndex][cursorSlot] * 10 + 4];
        int i2 = costTableA[actionTable[dayIndex][cursorSlot] * 10 + 5];
        animatorD.paint(screenGraphics, l1 + w, i2 + h);
        byte byte0 = actionTable[dayIndex][cursorSlot];
        // Frame 57 marks the cursor entry when it is entry 23 + dayIndex, during the first five
        // days only.
        if(dayIndex < 5 && byte0 >= 23 && byte0 <= 27 && byte0 - 23 == dayIndex)
            iconSheet.drawFrame(screenGraphics, 57, l1 + w, i2 + h, 0);
    }

    private static void syncLevelColors() {
        // Indexes 284 and 285 are columns 4 and 5 of entry 28 (28 * 10 + 4), so entry 28's map
        // position comes from costTableB. For example, sceneId 3 reads indexes 6 and 7.
        costTableA[284] = costTableB[sceneId << 1];
        costTableA[285] = costTableB[(sceneId << 1) + 1];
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
                swapEntries(sortedIndices, i, i - 1);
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
                    swapEntries(abyte0, i, i - 1);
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
        for(int k = 0; k < actionTable[dayIndex].length; k++)
        {
            if(actionTable[dayIndex][k] >= 23)
                continue;
            if(!isFlagSet(actionTable[dayIndex][k]))
            {
                i = k;
                break;
            }
        }

        if(i < 0)
        {
            for(int l = 0; l < actionTable[dayIndex].length; l++)
            {
                if(actionTable[dayIndex][l] != 28)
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
        if(screenState == 31) {
			screenGraphics.setColor(16777215);

			screenGraphics.fillRect(0, 0, 240, 320);

			String cardTitle = getStringAt(1, 353);
			drawDialog(cardTitle, 10, 9, (String)null);
            String text = null;

            int i5 = iconSheet.getFrameHeight(61);
            // The cursorIndex row uses frame 62 and the others frame 61. Rows are one pixel more
            // than the frame height apart, starting at y 73.
            for(int k3 = 0; k3 < menuItemIds.length; k3++) {
                if(k3 == cursorIndex) {
                    iconSheet.drawFrame(screenGraphics, 62, 0, 73 + k3 * (i5 + 1), 0);
                } else {
                    iconSheet.drawFrame(screenGraphics, 61, 0, 73 + k3 * (i5 + 1), 0);
                }
            }

            // Only the first two labels are drawn, so menuItemIds needs at least two entries here.
            text = getStringAt(1, menuItemIds[0]);
            bodyFont2.drawString(text, 43, 74 + (i5 >> 1), 3);
            int i = i5 >> 1;
            text = getStringAt(1, menuItemIds[1]);
            bodyFont2.drawString(text, 43, 74 + i + 1 + i5, 3);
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
                    bodyFont2.drawString(screenGraphics, (new StringBuffer()).append(getStringAt(1, (l3 + 261) - 1)).append(" ").append(s).toString(), 39, 157 + l3 * 16 + 5, 0);
                }else{
                    bodyFont2.drawString(screenGraphics, playerName, 39, 160 + 2, 0);
                }
            }

            arrowSprites.drawFrame(screenGraphics, 2, 160, 60, 0);
            drawSpriteAt(activeMenuC, 170, 72);
            activeMenuA.setAnimation(footerImage, 0, 0);
        } else
            if(screenState == 34)
            {
                String cardTitle = getStringAt(1, 353);
				drawMessage(cardTitle, 10, -1);

                arrowSprites.drawFrame(screenGraphics, 2, 29, 100, 0);
                drawSpriteAt(activeMenuC, 39, 112);
                activeMenuA.setAnimation(footerImage, 0, 0);
                drawStatsPanel(125, 105);
                // One row per menu item, 14 pixels apart from y 184. The selected row draws its
                // arrows from the two animators; the others draw still frames 45 and 47.
                for(int j1 = 0; j1 < menuItems.length; j1++)
                {
                    if(cursorIndex == j1)
                    {
                        fillRect(screenGraphics, 7185541, 15, 184 + j1 * 14, 210, 13);
                        animatorI.drawAt(91, 190 + j1 * 14);
                        animatorJ.drawAt(170, 190 + j1 * 14);
                    } else
                    {
                        fillRect(screenGraphics, 2115632, 15, 184 + j1 * 14, 210, 13);
                        arrowImage2.drawFrame(screenGraphics, 45, 91, 190 + j1 * 14, 0);
                        arrowImage2.drawFrame(screenGraphics, 47, 170, 190 + j1 * 14, 0);
                    }
                    int l1 = menuItems[j1];
                    // The bar colour is chosen by the item's current level in levelIndex.
                    int j2 = colorTable[l1][levelIndex[l1]];
                    fillRect(screenGraphics, j2, 108, 189 + j1 * 14, 49, 6);
                    int l2 = menuItemIds[j1];
                    bodyFont2.drawString(screenGraphics, getStringAt(1, l2), 23, 184 + j1 * 14 + 6, 6);
                }
            } else
            {
                drawMessage((String)null, 14, 13);
                String title = getStringAt(1, menuItemIds[0]);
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
        bodyFont2.drawString(screenGraphics, playerName, 166, 115, 3);
        bodyFont2.drawString(screenGraphics, labelTexts[sceneId], 132, 129, 6);
        arrowImage2.setPalette(0);
        arrowImage2.drawFrame(screenGraphics, 22 + sceneId, 185, 124, 0);
        bodyFont2.drawString(screenGraphics, getStringAt(1, 354), 132, 143, 6);
        // The shown day counts 52 per chapter; for example, chapter 1 with dayIndex 3 shows 56.
        bodyFont2.drawString(screenGraphics, String.valueOf(dayIndex + 1 + chapter * 52), 196, 143, 10);
    }

    /**
     * Returns -1 below priceBands[0], j + 1 for a value in [priceBands[j], priceBands[j + 1]), and
     * 5 at or above priceBands[4]. With bands {0, 100, 200, 300, 400}, 150 gives 2.
     */
    private static int bandIndexOf(int i)
    {
        if(i < priceBands[0])
            return -1;
        for(int j = 0; j < 4; j++)
        {
            if(i >= priceBands[j] && i < priceBands[j + 1])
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
        if(i < priceBands[0])
            return -1;
        for(int j = 0; j < 4; j++)
        {
            if(i >= priceBands[j] && i < priceBands[j + 1])
                return j * 20 + 20 + (i - priceBands[j]) * 20 / (priceBands[j + 1] - priceBands[j]);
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
            if(currentStats[i] > priceBands[4])
                currentStats[i] = priceBands[4];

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
            // mask push state 99.
            for(int l = 0; l < 6; l++)
                if(bestScores[l] != currentStats[l])
                    k = 0;

            if(k != 0 && (keyState & 0x50020) != 0)
                pushState(99);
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
        int barWidthA = iconSheet.getStepCount(8);
        int barWidthB = iconSheet.getStepCount(7);
        boolean allSettled = priceDelta == 0;
        int lineHeight = iconSheet.getFrameHeight(49);
        int barHeight = iconSheet.getFrameHeight(6);
        int stat = 0;
        String label = null;
        fillRect(screenGraphics, 0, 0, 0, 240, 320);
        drawMessage(getStringAt(0, 99), -1, -1);

        // counterC lies between the ratings of the current level and the level below, which bound
        // the level bar.
        int priceLevel = ratingToDelay(counterC);
        int rangeLow = delayToRating(priceLevel);
        int rangeHigh = delayToRating(priceLevel - 1);
        drawFrame(47, 88, 145, 48, -1);
        bodyFont2.setPalette(0);
        bodyFont2.drawString(screenGraphics, playerName, 47 + 145 / 2, 88 + (lineHeight >> 1), 3);
        drawRepeatedRows(47 + 2, 88 + lineHeight + 2, 141, 10, 1, 3, 0x331fb7);
        int j2 = 88 + lineHeight + 1 + 5;
        label = (new StringBuffer()).append(getStringAt(0, 101)).append(" ").append(priceDelta).toString();
        bodyFont2.drawString(screenGraphics, label, 47 + 2 + 2, j2, 6);
        j2 += 11;
        int k2 = 0;
        if(priceLevel > 1)
        {
            // Fills the bar in proportion to counterC's place in that range. For example, with 11
            // steps, a range of 0 to 50 and counterC 25, the fill is 10 * 25 / 50 = 5. There is no
            // bar at level 1.
            k2 = (barWidthA - 1) * (counterC - rangeLow) / (rangeHigh - rangeLow);
            iconSheet.drawStep(screenGraphics, 8, k2, 47 + 2 + 2, j2 - (barHeight >> 1));
        }
        j2 += 11;
        label = (new StringBuffer()).append(getStringAt(0, 102)).append(": ").append(priceLevel).append("/").append(200).toString();
        bodyFont2.drawString(screenGraphics, label, 47 + 2 + 2, j2, 6);
        drawFrame(47, 150, 145, 81, -1);
        bodyFont2.drawString(screenGraphics, playerName, 47 + 145 / 2, 88 + (lineHeight >> 1), 3);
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
                low = priceBands[k - 1];
                high = priceBands[k];
            }
            StringBuffer sb = new StringBuffer(menuLabelsF[i]).append(" ").append(" ").append(nextBand);
            bodyFont2.drawString(screenGraphics, sb.toString(), 47 + 2 + 2, j2, 6);
            if(k != 5)
            {
                stat = (barWidthB - 1) * (bestScores[i] - low) / (high - low);
                iconSheet.drawStep(screenGraphics, 7, stat, 47 + 2 + 2 + 77, j2 - (barHeight >> 1));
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
        if((byte0 = actionTable[dayIndex][cursorSlot]) < 23) priceDelta = computePriceDelta();
        clampMorale(counterB);
        advanceFrame();
        // When flag is false, the current sound is stopped and sound 0 is started.
        if(!flag)
        {
            stopCurrentSound();
            playSound(0, false);
        }
        // flag1 sends screen 26 through queueScreen; otherwise state 26 is pushed directly.
        if(flag1) queueScreen(26);
        else
            pushState(26);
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

    /**
     * Chooses in queueScreen whether a screen is pushed directly or by way of state 61.
     */
    private static boolean counterA;
    private static void queueScreen(int i)
    {
        // When false, the target is kept in pendingScreen and state 61 is pushed in its place.
        if(!counterA)
        {
            pendingScreen = i;
            pushState(61);
        } else
        {
            pushState(i);
        }
    }

}
