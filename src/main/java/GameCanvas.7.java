/*
 * Runs several game screens from shared static state: a burst of line particles, a name-entry
 * lineup screen, a team sheet with option rows, and per-turn stat updates. For particles,
 * startParticles allocates 30 lines of 16 ints each, resetParticles seeds them from screenSize,
 * and renderParticles moves and draws them each frame until particleFrame passes countdown, when
 * stopParticles drops the grid. For turns, advanceFrame walks dayIndex through the rows of
 * pendingActions and rolls over into chapter, and updateTurn reads that day's action into
 * handResult and seatCounts. On the team sheet, drawTeamSheet draws what handleKeys edits in
 * slotLevels and levelIndex, and confirming copies the chosen set into stats and pushes state 99.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	private static int totalColumns = 5;
	private static int shownColumns = 3;
	private static int columnStep = 1;
	/**
	 * Set inside the next initializer: with 5 total and 3 shown columns, sideMargin becomes (5 -
	 * 3) >> 1 = 1 and bothMargins becomes 2.
	 */
	private static int sideMargin;
	// Half of the hidden columns on each side, and both sides together
	private static int bothMargins = (sideMargin = (totalColumns - shownColumns) >> 1) + ((totalColumns - shownColumns) >> 1);
	private static int activeCapacity = 21289;
	private static int defaultLevel = 50;
	private static int[] initialStats = {50, 30, 30, 90, 50};
	private static int[] statWeights = {1, 1, 1, 1, 1};
	private static int[] textIdsFirst = {311, 319};
	private static int[] textIdsSecond = {313, 323};
	private static int[] textIdsThird = {314, 325};
	private static int[] textIdsFourth = {316, 328};
	private static String[] data_FinalA;
	private static String[] playerNames = null;
	static String[] teamLabels = null;
	static byte[] loadedBytes;
	static byte[][] loadedTables;
	private static byte[][] data_MainsetVals_rsh;
	private static int frameCounter = 0;
	private static int lastKey = 0;
	private static int selectedIndex;
	private static byte[] slotOrder = {2, 6, 3, 5, 4};
	static Graphics screenGraphics;
	static int[] basePalette;
	static int[] workPalette;
	private static Animator activeMenuA;
	private static Animator secondAnimator;
	public static boolean running;
	static SpriteSheet smallFont;
	private static SpriteSheet headerFont;
	static SpriteSheet bodyFont;
	static SpriteSheet bodyFont2;
	private static SpriteSheet menuFont;
	static SpriteSheet numberFont;
	private static SpriteSheet arrowSprites;
	static SpriteSheet iconSheet;
	static SpriteSheet arrowImage;
	static SpriteSheet arrowImage2;
	public static long lastFrameTime;
	static int[] seatCounts;
	public static int cursorRow;
	private static final Random random;
	static int animTick;
	private static InputStream resourceStream;
	private static int[] cheatTable;
	static int keyState;
	private static int stateTimer;
	private static int[] rowValues;
	private static int[][] colorTable;
	private static byte[] levelIndex;
	private static int[] defaultPalette;
	private static int textScroll;
	private static boolean particlesActive;
	private static int particleFrame;
	private static int countdown;
	private static int[][] boardGrid;
	private static int comboCount;
	private static int[] screenSize;
	private static int[] sinTable;
	private static byte[][] pendingActions;
	private static short[] data_MainsetAnims;
	private static int chapter;
	private static int dayIndex;
	private static int cursorSlot;
	private static String playerName;
	static byte sceneId;
	private static byte difficultyByte;
	static byte caseMode;
	private static byte data_BoardEntryY;
	private static int bonusTurns;
	static boolean isLastTurn;
	private static int rating;
	private static int[] stats;
	private static int[] bestStats;
	private static short[] data_MainsetValues;
	private static short[] statLevels;
	private static byte[] data_QualityFloat;
	private static byte[] qualities;
	private static String inputBuffer;
	private static int charIdx;
	private static int charRepeat;
	private static int charTimer;
	private static boolean inputActive;
	private static byte[][] slotLevels;
	private static int currentRound;
	private static int totalRounds;
	static int handResult;
	private static byte[] data_BallSetVals;
	private static Animator animatorI;
	private static Animator animatorJ;
	private static int cursorIndex;
	private static int[] messageIds;
	private static int screenState;
	private static boolean needsRedraw;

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
		particlesActive = true;
		particleFrame = 0;
		countdown = 20;
		// Default to the centre of the screen
		if (screenSize == null) screenSize = new int[] { 120, 160 };
		boardGrid = new int[30][16];
		comboCount = 0;
		resetParticles();
	}

	public static void stopParticles() {
		particlesActive = false;
		boardGrid = null;
	}
	
	/**
	 * Slot layout of each line: 0 alive flag, 1-2 leading point offset, 3-4 trailing point offset,
	 * 5-6 position, 7-8 velocity, 9-10 added to the velocity each frame, 11 age, 12 lifetime, 13
	 * colour, 14-15 end position. Positions and velocities are fixed point with 8 fraction bits.
	 */
	private static void resetParticles() {
		// loop through all lines
		for(int p = 0; p < boardGrid.length; p++) {
			// calculate the base angle for this line
			int baseAngle = p * 360 / boardGrid.length;
			int angle = baseAngle + randomInRange2(-30, 30);
			if(angle == 90 || angle == 270) angle += 4;
			// base velocity
			int speed = 60 * 256 + randomInRange2(-10 * 256, 10 * 256);
			// set data for the line
			int[] line = boardGrid[p];
			// Zeroing every slot first keeps slots 9 and 10 at zero and stops values from an
			// earlier burst carrying over.
			for(int i = 0; i < line.length; i++) line[i] = 0;
			// end position
			int[] direction = new int[2];
			calcDirection(256, angle, direction);
			int[] endOffset = new int[2];
			scalePoint(speed >> 2, direction, endOffset);
			// Shifting the origin left by 8 puts whole pixels into the same fixed-point scale as
			// the offsets, which renderParticles undoes with >> 8.
			line[14] = (screenSize[0] << 8) + endOffset[0];
			line[15] = (screenSize[1] << 8) + endOffset[1];
			// start position
			int[] heading = new int[2];
			calcDirection(256, angle, heading);
			int[] startOffset = new int[2];
			// The start offset is scaled by speed << 1, eight times the speed >> 2 used for the
			// end offset, with speed between 12800 and 17920.
			scalePoint(speed << 1, heading, startOffset);
			line[5] = (screenSize[0] << 8) + startOffset[0];
			line[6] = (screenSize[1] << 8) + startOffset[1];
			// velocity
			int[] tmpPos = new int[2];
			int velocity = 40 * 256 + randomInRange2(-2 * 256, 2 * 256);
			// The velocity is scaled by the negated value, between 9728 and 10752.
			scalePoint(-velocity, heading, tmpPos);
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
			comboCount++;
		}
	}

	/**
	 * Each frame ages and moves the live lines, starts a fresh set once none are left alive, and
	 * stops the whole effect after countdown frames.
	 */
	public static void renderParticles(Graphics g) {
		if(!particlesActive) return;

		// Update particle data
		for(int i = 0; i < boardGrid.length; i++) {
			if(boardGrid[i][0] == 1) {
				boardGrid[i][11]++;
				// A line dies on the frame its age first passes its lifetime: a lifetime of 10
				// keeps it alive for ten updates.
				if(boardGrid[i][11] > boardGrid[i][12]) {
					boardGrid[i][0] = 0;
					comboCount--;
				}
				else if(boardGrid[i][5] >= boardGrid[i][14] && boardGrid[i][5] <= boardGrid[i][14] && boardGrid[i][6] <= boardGrid[i][15] && boardGrid[i][6] <= boardGrid[i][15]) {
					// Velocity is added to position, and then slots 9-10 are added to velocity.
					boardGrid[i][5] += boardGrid[i][7];
					boardGrid[i][6] += boardGrid[i][8];
					boardGrid[i][7] += boardGrid[i][9];
					boardGrid[i][8] += boardGrid[i][10];
				}
				else {
					boardGrid[i][0] = 0;
					comboCount--;
				}
			}
		}
		
		// Start a new burst once every line has died
		if(comboCount <= 0) {
			resetParticles();
		}

		// With countdown 20, the 21st call stops the effect and draws nothing.
		if(++particleFrame > countdown) stopParticles();

		// Needed because stopParticles has just set boardGrid to null, and the drawing loop would
		// otherwise read it.
		if(!particlesActive) return;
		// Widens the clip to the full 240 by 320 area so that a clip left by an earlier bar does
		// not cut the lines.
		screenGraphics.setClip(0, 0, 240, 320);
		// Draw particles
		for(int i = 0; i < boardGrid.length; i++) {
			if(boardGrid[i][0] == 1) {
				g.setColor(boardGrid[i][13]);
				int x = boardGrid[i][5] >> 8;
				int y = boardGrid[i][6] >> 8;
				g.drawLine(x + boardGrid[i][1], y + boardGrid[i][2], x + boardGrid[i][3], y + boardGrid[i][4]);
			}
		}
	}

	/**
	 * Copies the two values into a new array, so later changes to the caller's array do not move
	 * the burst origin.
	 */
	public static void setScreenSize(int[] is) {
		screenSize = new int[2];
		screenSize[0] = is[0];
		screenSize[1] = is[1];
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
		if(++dayIndex > pendingActions.length - 1) {
			// Advance to the next chapter, clear day counter
			dayIndex = 0;
			chapter++;
			// Clear all flags whenever we advance
			clearFlags();
		}
		cursorSlot = nextSlotIndex();
	}

	private static void clearFlags() {
		for(int i = 0; i < qualities.length; i++) qualities[i] = 0;
	}
	
	private static boolean isFlagSet(int flag) {
		// Index 0 and indexes out of range always report false, and only a stored 1 counts as set.
		if(flag <= 0 || flag >= qualities.length) return false;
		if(qualities[flag] == 1) return true;
		return false;
	}
	
	static int identity(int v) {
		return v;
	}

	static void clampMorale(int morale) {
		// Holds data_BoardEntryY within 0 to 100.
		if(data_BoardEntryY < 0) data_BoardEntryY = 0;
		else if(data_BoardEntryY > 100) data_BoardEntryY = 100;
	}
	
	private static int ratingToDelay(int rating) {
		// Rating 20 gives the longest delay, 200, and rating 1000 gives 200 - 98 = 102. From
		// rating 2010 on, the delay stays at 1.
		int delay = 200 - (rating - 20) / 10;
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
		for(int i = 0; i < 5; i++) bestStats[i] = stats[i];
		// intensity indexes data_MainsetValues. Each type adds that value to one or two fixed stat
		// slots.
		int value = data_MainsetValues[intensity];
		switch(type) {
		case 0:
			stats[2] += value;
			stats[4] += value;
			break;
		case 1:
			stats[3] += value;
			stats[1] += value;
			break;
		case 2:
			stats[0] += value;
			break;
		case 3:
			stats[3] += value;
			break;
		case 4:
			stats[0] += value;
			stats[4] += value;
			break;
		}
	}

	private static void updateTurn(boolean doEffects) {
		if(doEffects) {
			// Only with effects does the turn read the action for the current day and slot.
			// finishRound runs in both cases.
			handResult = pendingActions[dayIndex][cursorSlot];
			updateTeamStats();
			startRound(data_BallSetVals[handResult * 11 + 3]);
			dealCards(bitForLevel(dealerOffset()), cursorRow, -1);
		}
		finishRound(doEffects);
	}
	
	private static void updateTeamStats() {
		int delay = ratingToDelay(rating);
		int handSize = bonusTurns;
		// A shorter delay, that is a higher rating, adds extra turns: under 10 adds two, under 50
		// adds one.
		if(delay < 10) handSize += 2;
		else if(delay < 50) handSize++;
		// Worked out before the clamp: with bonusTurns 1 and delay 5 the hand size is 3, so the
		// flag is set on the round before the last, and seatCounts[1] still gets 2.
		isLastTurn = handSize > 2 && currentRound == totalRounds - 1;
		if(handSize > 2) handSize = 2;
		seatCounts[1] = handSize;
		// Each handResult owns an 11-byte record in data_BallSetVals (offsets 0 to 3 are used here
		// and in updateTurn) and a 10-entry record in data_MainsetAnims, of which offset 9 is
		// used.
		seatCounts[2] = data_BallSetVals[handResult * 11 + 1];
		seatCounts[3] = data_BallSetVals[handResult * 11 + 2];
		seatCounts[4] = data_BallSetVals[handResult * 11];
		seatCounts[0] = data_MainsetAnims[handResult * 10 + 9];
	}
	
	private static void resetState() {
		sceneId = 0;
		dayIndex = 0;
		chapter = 0;
		cursorSlot = 0;
		// 20 is the lowest rating, which ratingToDelay turns into the longest delay, 200.
		rating = 20;
		for(int i = 0; i < 5; i++) {
			stats[i] = 0;
			bestStats[i] = 0;
		}
		data_BoardEntryY = 100;
		for(int i = 0; i < 5; i++) {
			data_QualityFloat[i] = 0;
			MatchState.data_FloatAxis[i] = 0;
			MatchState.data_FloatColIndex[i] = 0;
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
			drawMessage(getStringAt(1, 355), color, solid);
			needsRedraw = false;
		}
		if(!inputActive) iconSheet.drawIcon(screenGraphics, 59, 0, 80, 0);
		else iconSheet.drawIcon(screenGraphics, 58, 0, 80, 0);
		smallFont.drawText(screenGraphics, getStringAt(0, 240), 15, 86, 20);
		String text = caseMode == 0 ? getStringAt(0, 241) : getStringAt(0, 242);
		smallFont.drawText(screenGraphics, text, 175, 86, 17);
		// Adds 10 pixels to the label width so the two animated sprites sit on either side of the
		// label centred at x 175.
		int width = smallFont.textWidth(text) + 6 + 4;
		drawSpritePair(animatorI, animatorJ, 175 - width / 2, 90, width, !inputActive);
		iconSheet.drawIcon(screenGraphics, 12, 0, 140, 0);
		smallFont.drawText(screenGraphics, getStringAt(1, 252), 15, 146, 20);
		// Draw name input
		int i = 0;
		// The caret shows only while typing and while the name is under 8 characters. It sits in
		// 18-pixel cells from x 43 and blinks with the parity of animTick.
		if(inputActive && (i = playerName.length()) < 8) {
			// Draw caret
			iconSheet.drawIcon(screenGraphics, 24, 43 + i * 18, 174, 0);
			iconSheet.drawIcon(screenGraphics, animTick % 2 == 0 ? 11 : 10, 43 + i * 18 - 2, 172, 0);
		}
		if(inputBuffer != null) {
			for(i = 0; i < inputBuffer.length(); i++) {
				// Each buffered character is drawn centred in its own 18-pixel cell, 9 pixels in
				// from the cell's left edge.
				smallFont.drawText(screenGraphics, new StringBuffer().append("").append(inputBuffer.charAt(i)).toString(), 43 + i * 18 + 9, 177, 17);
			}
		}
		// Draw message
		screenGraphics.setClip(0, 289, 240, 13);
		drawMessage(getStringAt(1, 355), color, solid);
		// Fill the bar background
		fillRect(screenGraphics, 0x212F03, 0, 289, 240, 13);
		// Draw scrolling message
		drawScrollingText(bodyFont2, inputActive ? getStringAt(1, 252) : getStringAt(1, 349), 240, 293, 0, 4);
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
		if(screenState == 30) {
			String v = getStringAt(1, messageIds[0]);
			drawMessage((String) null, 14, 13);
			drawHeader(v, 140, -1, -1, -1);
			return;
		}
		String v = getStringAt(1, 253);
		drawMessage(v, 10, 9);
		arrowSprites.drawIcon(screenGraphics, 2, 18, 79, 0);
		drawSpriteAt(activeMenuA, 24, 91);

		iconSheet.drawIcon(screenGraphics, 5, 0, 0, 0);
		iconSheet.drawIcon(screenGraphics, 60, 100, 50, 0);
		// Draw data
		bodyFont2.setStyle(0);
		bodyFont2.drawText(screenGraphics, playerName.toUpperCase(), 130, 56, 3);
		drawFilledBox(screenGraphics, color, 100, 67, 140, 77);
		for(int i = 0; i < 6; i++) {
			v = getStringAt(1, i + 131);
			bodyFont2.drawText(screenGraphics, v, 120, 74 + i * 12, 17);
		}
		// Draws the value rows of the set chosen on row 0.
		drawScoreRows(150, 74, data_MainsetVals_rsh[slotLevels[1][0]], null);
		bodyFont2.setStyle(0);
		// Draw data
		for(int i = 0; i < 9; i++) {
			// index is always 0, so the first branch always covers row 0 and the second covers row
			// 1.
			int index = 0;
			// The row at cursorIndex gets the bright fill and the animated arrows, moved to its y.
			// Other rows get static arrow icons.
			if(cursorIndex == i && screenState != 30) {
				fillRect(screenGraphics, color, 20, 155 + i * 14, 240 - 40 + 10, 13);
				animatorI.setPosition(96, 161 + i * 14);
				animatorJ.setPosition(175, 161 + i * 14);
			}
			else {
				fillRect(screenGraphics, 0x204830, 20, 155 + i * 14, 240 - 40 + 10, 13);
				arrowImage2.drawIcon(screenGraphics, 45, 96, 161 + i * 14, 0);
				arrowImage2.drawIcon(screenGraphics, 47, 175, 161 + i * 14, 0);
			}
			// Draw data
			if(i == index) {
				bodyFont2.drawText(screenGraphics, getStringAt(1, 351).toUpperCase(), 25, 155 + 0 * 14 + 6, 6);
				// Draw team
				bodyFont2.drawText(screenGraphics, getStringAt(1, 179 + slotLevels[1][0]).toUpperCase(), 137, 161, 3);
			}
			else if(i == index + 1) {
				bodyFont2.drawText(screenGraphics, getStringAt(1, 352).toUpperCase(), 25, 155 + 1 * 14 + 6, 6);
				bodyFont2.drawText(screenGraphics, data_FinalA[cheatTable[slotLevels[0][0]]].toUpperCase(), 124, 155 + 1 * 14 + 6, 6);
				// Draw teamsheet sprite
				arrowImage2.drawIcon(screenGraphics, 22 + cheatTable[slotLevels[0][0]], 145, 171, 0);
			}
			else {
				// Rows 2 to 8 map through defaultPalette to an option set, and a swatch shows the
				// colour stored for that set's current level.
				int setIndex = defaultPalette[i - 2];
				// The table holds the colour shown for this option's current level
				int optionColor = colorTable[setIndex][levelIndex[setIndex]];
				fillRect(screenGraphics, optionColor, 96 + 17, 160 + i * 14, 49, 6);
				bodyFont2.drawText(screenGraphics, getStringAt(1, 183 + (i - 2)).toUpperCase(), 25, 155 + i * 14 + 6, 6);
			}
		}
		// Clear the background
		fillRect(screenGraphics, 0x212F03, 0, 289, 240, 13);
		// The help line follows the cursor, using string 340 + cursorIndex for rows 0 to 8.
		drawScrollingText(bodyFont2, getStringAt(1, 340 + cursorIndex), 240, 293, 0, 4);
	}

	private static void handleKeys() {
		if(screenState == 30) {
			if((keyState & 0x20000) != 0) {
				popState(); // Back
				return;
			}
			if((keyState & 0x50020) != 0) {
				// Set the correct metadata
				System.arraycopy(data_MainsetVals_rsh[slotLevels[1][0]], 0, currentAttributes(), 0, 5);
				difficultyByte = slotLevels[1][0];
				for(int i = 0; i < 6; i++) {
					stats[i] = statLevels[data_MainsetVals_rsh[difficultyByte][i] / 20 - 1];
					bestStats[i] = stats[i];
				}
				// Set team stats
				playerNames[11] = playerName;
				teamLabels[11] = getStringAt(1, 179 + slotLevels[1][0]);
				sceneId = (byte)cheatTable[slotLevels[0][0]];
				// Clear all flags
				clearFlags();
				// Advance
				pushState(99);
				return;
			}
		}
		else {
			// The first two rows are shown in swapped order
			int team = cursorIndex;
			// Row 0 edits slotLevels[1] and row 1 edits slotLevels[0], matching how drawTeamSheet
			// shows them. Every other row edits its own index.
			if(cursorIndex == 0) team = 1;
			else if(cursorIndex == 1) team = 0;
			if((keyState & 0x4004) != 0) {
				// cursorIndex stays within 0 to 8, the nine drawn rows. Moving also restarts the
				// scrolling text.
				if(--cursorIndex < 0) cursorIndex = 0;
				resetTextPositions();
				return;
			}
			if((keyState & 0x8100) != 0) {
				if(++cursorIndex >= 8) cursorIndex = 8;
				resetTextPositions();
				return;
			}
			if((keyState & 0x1010) != 0) {
				// slotLevels[team][1] holds the option count, and stepping wraps: with 4 options,
				// 0 goes to 3.
				if(slotLevels[team][0] > 0) slotLevels[team][0]--;
				else slotLevels[team][0] = (byte)(slotLevels[team][1] - 1);
				// Rows 2 to 8 change the preview's look
				if(cursorIndex >= 2 && cursorIndex <= 8) {
					int setIndex = defaultPalette[cursorIndex - 2];
					int levelCount = colorTable[setIndex].length;

					// Here levelIndex moves the opposite way to slotLevels and wraps at the set's
					// colour count. The preview is then re-rendered with the rebuilt palette.
					if(levelIndex[setIndex] < levelCount - 1) levelIndex[setIndex]++;
					else levelIndex[setIndex] = 0;

					int[] ball = buildPalette(basePalette, levelIndex);
					activeMenuA.renderer.render(ball, 0, null);
					return;
				}
			}
			else if((keyState & 0x2040) != 0) {
				// Steps up and wraps from the last option back to 0.
				if(slotLevels[team][0] < slotLevels[team][1] - 1) slotLevels[team][0]++;
				else slotLevels[team][0] = 0;
				// Rows 2 to 8 change the preview's look
				if(cursorIndex >= 2 && cursorIndex <= 8) {
					int setIndex = defaultPalette[cursorIndex - 2];
					int levelCount = colorTable[setIndex].length;

					if(levelIndex[setIndex] > 0) levelIndex[setIndex]--;
					else levelIndex[setIndex] = (byte)(levelCount - 1);

					int[] ball = buildPalette(basePalette, levelIndex);
					activeMenuA.renderer.render(ball, 0, null);
					return;
				}
			}
			else {
				if((keyState & 0x20000) != 0) {
					popState2(); // Back
					return;
				}
				// Confirm from the list moves to state 30, which the top branch then handles.
				if((keyState & 0x50020) != 0) {
					pushState2(30);
				}
			}
		}
	}
}
