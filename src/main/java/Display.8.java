/*
 * Draws and drives the game's menu screens on a canvas. Screens picked by currentScreen are
 * painted with the shared static screenGraphics and fonts, and handleMenuInput reads the keyState
 * bits to move menuSelection, open messages or switch screens. A small sound layer keeps one
 * Player per sound id and tracks currentSound; playLimits decides whether a new request interrupts
 * the one already running, and clearAnim and resumeQueuedSound save a sound and restore it later.
 * Key sequences are matched one step per call against keyMasks. Match figures are copied from
 * BattleScreen into helpText and statValues before the statistics table is drawn.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Display extends Canvas implements Runnable {

	private static int[] layoutWidths = { 50, 30, 30, 63, 50 };

	private static int[] layoutHeights = { 54, 45, 15, 15, 55 };

	private static int[] headerTextIds = { 318, 326 };

	private static int[] labelTextIds = { 319, 328 };

	private static int[] promptTextIds = { 322, 334 };

	private static int[] captionTextIds = { 323, 335 };

	private static int[] screenTextIds = { 324, 338 };

	/**
	 * Starts null; drawScreen indexes it by the team in slotTeams[focusSlot], so it must be filled
	 * before that screen is drawn in mode 6 with confirmPending set.
	 */
	private static String[] MENU_GENERAL = null;

	public static boolean running;

	/**
	 * Every drawing method here paints through this Graphics, so it must be set before any of them
	 * runs.
	 */
	static Graphics screenGraphics;

	private static Timer leftPanel;

	private static Timer rightPanel;

	private static boolean pendingFlag;

	static Font smallFont;

	static Font spritesHighlight;

	static Font bodyFont;

	static Font infoSprite;

	private static Font headerFont;

	static Font borderSprite;

	static Font titleFont;

	static Font iconSprite;

	static Font arrowSprite;

	public static long time;

	private static long hideTimeMillis;

	/**
	 * Only element 0 is read here: the list on screen 61 starts on choice 1 when it is at least 2,
	 * otherwise on choice 0.
	 */
	static int[] PROP_VARACTIONS;

	/**
	 * Element 0 is the sound switch: playSound plays only while it is 0, and menu item 114 flips
	 * it between 0 and 1. Element 4 picks the unit text from labelTable[4] in drawStatusLine.
	 */
	static int[] attrValues;

	private static String[][] labelTable;

	static int menuCursor;

	public static int cellCol;

	private static int[] stack;

	private static boolean autoAdvance;

	private static int[] valueBuffer;

	/**
	 * Bit set of the keys for this update, tested against masks in handleMenuInput and
	 * advanceKeySequence; 0 means no key.
	 */
	static int keyState;

	private static int clearFlags;

	private static int pendingValue;

	static int currentScore;

	private static Font[] fontStyles;

	private static int tickCount;

	private static int frameCount;

	private static int frameLimit;

	private static int frameStep;

	private static int frameOffset;

	private static int fadeLevel;

	private static int animCount;

	private static int colCursor;

	static boolean busy;

	private static String playerName;

	private static int entryCount;

	private static int budget;

	private static int pendingDelta;

	private static int equipSlot;

	private static int focusSlot;

	private static int[] slotTeams;

	private static int equipLevel;

	private static int maxRank;

	private static int pageNumber;

	private static int pageCount;

	private static Timer leftButton;

	private static Timer rightButton;

	private static int menuSelection;

	private static int[] activeSprites;

	private static int currentScreen;

	/**
	 * historyScreens and historyItems at index historyDepth - 1 hold the screen and menu item that
	 * led to the current screen.
	 */
	private static int historyDepth;

	private static int[] historyScreens;

	private static int[] historyItems;

	/**
	 * drawScreen paints the lower text box only while this is set and then clears it, so the box
	 * changes only after something sets it again.
	 */
	private static boolean needsRedraw;

	static int gameMode;

	private static int[] categoryNameIds;

	private static int[] categoryScores;

	private static int fileListCursor;

	private static boolean confirmPending;

	static String[][] helpText;

	private static int[][] statValues;

	static Font bonusSprite;

	private static int drawTick;

	/**
	 * One Player per sound id, null when none was created or after a failed stop; loopCount and
	 * playLimits use the same ids.
	 */
	private static Player[] players;

	private static int[] loopCount;

	/**
	 * When a sound is requested, the running sound is replaced if its value here is larger than
	 * the new sound's, so lower values win.
	 */
	private static int[] playLimits;

	/**
	 * Sound id started last, or -1 when none.
	 */
	private static int currentSound;

	/**
	 * Sound id saved by clearAnim for resumeQueuedSound, reset to -1 once resumed.
	 */
	private static int barCounter;

	private static boolean soundEngineReady;

	/**
	 * For each sequence, the key masks that must be pressed in order; keySequencePos holds the
	 * next step and keySequenceDone latches completion.
	 */
	private static int[][] keyMasks;

	private static int[] keySequencePos;

	private static boolean[] keySequenceDone;

	/**
	 * Per options row, the level passed to drawMenuRow: -2 draws a plain row, -1 the on/off text,
	 * anything else a number.
	 */
	private static byte[] levelPicks;

	private static void drawScreen() {
		// The box is three rows tall and centred in a 160-pixel-high area: with a row height of 14
		// it is 42 high and starts at (160 - 42) >> 1 = 59.
		if (currentScreen == 61) {
			showTitle((String)null, 10, 11);
			String[] lines;
			(lines = new String[2])[0] = getString(1, 152);
			lines[1] = getString(1, 153);
			smallFont.measure(lines[1]);
			int rowHeight;
			int boxHeight = 3 * (rowHeight = borderSprite.frameHeight(14));
			drawBox(screenGraphics, 2185236, 0, 160 - boxHeight >> 1, 128, boxHeight);
			drawChoiceList(145, lines, -1, 160 - rowHeight >> 1, 117, 0, PROP_VARACTIONS[0] >= 2? 1 : 0,  true, false);
			return;
		} else if (currentScreen == 60) {
			String title = getString(0, activeSprites[0]);
			showTitle((String)null, 14, 13);
			drawBanner(title, 70, -1, -1, -1);
			return;
		} else {
			// Mode 6 is used only in game mode 6; every other mode is drawn as 3, which picks text
			// 260 over 261 and the player detail block over the team detail block.
			int mode = gameMode == 6 ? 6 : 3;
			if (needsRedraw) {
				String title;
				int leftSoftkey;
				int rightSoftkey;
				if (menuSelection == 0) {
					title = getString(0, 94);
					leftSoftkey = 10;
					rightSoftkey = 11;
				} else {
					title = getString(0, 94);
					leftSoftkey = 10;
					// On the second item the right softkey appears only while a confirmation is
					// pending.
					rightSoftkey = confirmPending ? 11 : -1;
				}

				showTitle(title, leftSoftkey, rightSoftkey);
				drawBox(screenGraphics, 6593404, 0, 82, 128, 60);
				if (menuSelection == 0) {
					String text = mode == 3 ? getString(1, 260) : getString(1, 261);
					setPhase(2);
					bodyFont.setStyle(0);
					bodyFont.drawWrapped(screenGraphics, text, 64, 89, 17, 94);
					setPhase(1);
				} else {
					Font font = smallFont;
					if (!confirmPending) {
						String text = getString(1, 38);
						bodyFont.drawWrapped(screenGraphics, text.toUpperCase(),
								64, 89, 17, 94);
					} else {
						if (mode == 3) {
							drawIcon(leftPanel, 7, 92);
							font.setStyle(1);
							font.drawString(screenGraphics, playerName, 34, 93, 20);
							font.setStyle(0);
							screenGraphics.setColor(10003877);
							screenGraphics.drawLine(32, 101, 85, 101);
							String text = getString(1, 39) + " " + levelDigits(budget);
							font.drawString(screenGraphics, text, 34, 103, 20);
							screenGraphics.drawLine(32, 111, 85, 111);
							text = getString(1, 40) + " " + (animCount + 1);
							font.drawString(screenGraphics, text, 34, 113, 20);
						} else {
							int team = slotTeams[focusSlot];
							drawIcon(leftPanel, 7, 92);
							font.setStyle(1);
							font.drawString(screenGraphics, MENU_GENERAL[team], 34, 99, 20);
							screenGraphics.setColor(10003877);
							screenGraphics.drawLine(32, 107, 85, 107);
							font.setStyle(0);
							int remaining;
							String text;
							// remaining 0 gives text 295; 1 to 3 give ids 197 down to 195; above 3
							// the next rank is shown, as ids 288 to 291 plus a space for ranks 1
							// to 4 or as the bare number, followed by id 292. Example: maxRank 10
							// and equipLevel 2 give remaining 8 and rank 3, so text 290 then text
							// 292.
							if ((remaining = maxRank - equipLevel) == 0) {
								text = getString(1, 295);
							} else if (remaining <= 3) {
								text = getString(1, 197 - (remaining - 1));
							} else {
								int rank = equipLevel + 1;
								text =
										(rank <= 4?
												getString(1, rank + 288 - 1) + " " : String.valueOf(rank)) + getString(1, 292);
							}

							font.drawString(screenGraphics, text, 34, 109, 20);
						}
					}
				}

				needsRedraw = false;
			}

			iconSprite.frameWidth(91);
			int itemHeight = iconSprite.frameHeight(91);

			// Item i starts at y = 38 + i * (itemHeight + 4), using frame 92 for the selection and
			// 91 otherwise; with itemHeight 20 the items sit at 38 and 62.
			for (int index = 0; index < activeSprites.length; ++index) {
				if (index == menuSelection) {
					iconSprite.drawFrame(screenGraphics, 92, 0, 38 + index * (itemHeight + 4), 0);
				} else {
					iconSprite.drawFrame(screenGraphics, 91, 0, 38 + index * (itemHeight + 4), 0);
				}
			}

			// Only the first two entries get labels, centred on their items, so activeSprites must
			// hold at least two ids here.
			bodyFont.drawText(getString(1, activeSprites[0]), 30, 38 + (itemHeight >> 1), 3);
			bodyFont.drawText(getString(1, activeSprites[1]), 30, 38 + (itemHeight >> 1) + 4 + itemHeight,
					3);
		}
	}

	private static void drawLevelSelect() {
		showTitle(getString(0, 34), 10, -1);
		fillRectColor(0, 0, 30, 128, 117);
		fillRectColor(3350455, 0, 18, 128, 39);
		bodyFont.setLineSpacing(infoSprite.lineSpacing);
		bodyFont.drawWrapped(screenGraphics, getString(0, 44 + pageNumber), 64, 37, 3,
				126);
		// Pages 0 and 1 use layouts 0 and 1, and higher pages use one less, so pages 1 and 2 share
		// layout 1 and page 3 uses layout 2.
		int layout = pageNumber >= 2? pageNumber-1 : pageNumber;
		int fieldTop = 59;
		int fieldHeight = 84;
		int fieldWidth = 64;
		int top = 59;
		int left = 32;
		// Pitch outline
		screenGraphics.setColor(3350455);
		screenGraphics.drawRect(32, top, 64, 84);
		screenGraphics.drawRect(42, top, 44, 84);
		screenGraphics.drawRect(42, top + 24, 44, 36);
		screenGraphics.drawLine(64, top + 24, 64, top + 84 - 24);
		// The halfway line at top + 42 splits the 84-pixel field into equal halves.
		screenGraphics.drawLine(32, top + 42, 96, top + 42);
		int playerX = 0;
		int playerY = 0;
		int ballX = 0;
		int ballY = 0;
		// Layouts beyond 2 leave the marker and ball at 0,0.
		switch (layout) {
			case 0:
				playerX = 64;
				playerY = 123;
				ballX = 64;
				ballY = 123;
				break;
			case 1:
				playerX = 64;
				playerY = 80;
				ballX = 64;
				ballY = 131;
				break;
			case 2:
				playerX = 53;
				playerY = 92;
				ballX = 75;
				ballY = 140;
				break;
			default:
				break;
		}

		drawButtonRow(playerX, playerY, layout, -1, 0, 0, 0, layout != 0, false);
		screenGraphics.setColor(16442918);
		screenGraphics.fillArc(ballX - 5, ballY - 5, 11, 11, 0, 360);
		smallFont.drawString(screenGraphics, getString(0, 21), ballX, ballY, 3);
		smallFont.setStyle(2);
		// The page counter is 1-based: page 0 of 3 shows "1/3".
		smallFont.drawString(screenGraphics, pageNumber + 1 + "/" + pageCount, 106, 112, 0);
		smallFont.setStyle(0);
		leftButton.draw(23, 85);
		rightButton.draw(105, 85);
	}

	private static void drawInfoScreen() {
		showTitle(getString(0, 78), 10, -1);
		drawBox(screenGraphics, 3350455, 0, 25, 128, 100);
		smallFont.setStyle(0);
		// Spacing is raised by one for the two text blocks and lowered again afterwards, so the
		// shared smallFont is left as it was found.
		smallFont.setLineSpacing(smallFont.getLineSpacing() + 1);
		smallFont.drawWrapped(screenGraphics, getString(0, 79), 64, 28, 17, 120);
		smallFont.drawMultiline(screenGraphics, getString(0, 80), 12, 57, 0);
		smallFont.setLineSpacing(smallFont.getLineSpacing() - 1);
	}

	/**
	 * Fills row 0 of the statistics table with the side names and scores, and rows 1 to 4 with
	 * values worked out from BattleScreen.stats and points.
	 */
	private static void initAnimation() {
		String prefix;
		if (BattleScreen.twoPlayer) {
			prefix = getString(0, 23) + " ";
			helpText[0][0] = prefix + getString(0, 21);
			helpText[0][1] = prefix + getString(0, 20);
		} else {
			helpText[0][0] = BattleScreen.homeTeam.getName();
			helpText[0][1] = BattleScreen.awayTeam.getName();
		}

		statValues[0][0] = BattleScreen.getScore(false);
		statValues[0][1] = BattleScreen.getScore(true);
		// Integer percentage of stats[1] over stats[0], forced to 0 when stats[0] is 0 so there is
		// no division by zero; 2 of 3 gives 66.
		if (BattleScreen.stats[0][0] != 0) {
			statValues[1][0] = 100 * BattleScreen.stats[1][0] / BattleScreen.stats[0][0];
		} else {
			statValues[1][0] = 0;
		}

		if (BattleScreen.stats[0][1] != 0) {
			statValues[1][1] = 100 * BattleScreen.stats[1][1] / BattleScreen.stats[0][1];
		} else {
			statValues[1][1] = 0;
		}

		// Row 2 is the sum of stats 2 and 6 for each side.
		statValues[2][0] = BattleScreen.stats[2][0] + BattleScreen.stats[6][0];
		statValues[2][1] = BattleScreen.stats[2][1] + BattleScreen.stats[6][1];
		statValues[3][0] = BattleScreen.stats[8][0];
		statValues[3][1] = BattleScreen.stats[8][1];
		statValues[4][0] = BattleScreen.getPoints(false);
		statValues[4][1] = BattleScreen.getPoints(true);
	}

	/**
	 * offsetY moves the whole table. Row 0 puts the names beside a central frame and the scores at
	 * the screen edges; rows 1 to 4 sit at 35 + row * 10 + offsetY with the label centred, so
	 * offsetY 37 puts row 1 at y 82 and row 4 at y 112.
	 */
	private static void drawStatistics(int offsetY) {
		++drawTick;
		drawPanel(screenGraphics, 1140015, 0, offsetY + 28, 128, 56);

		for (int row = 0; row < 5; ++row) {
			if (row == 0) {
				// Header row: team names and their values
				bonusSprite.setStyle(1);
				bonusSprite.drawFrame(screenGraphics, 3, 64, offsetY + 28, 0);
				bodyFont.setStyle(0);
				bodyFont.drawString(screenGraphics, helpText[0][0], 62, offsetY + 33, 10);
				bodyFont.drawString(screenGraphics, "" + statValues[0][0], 1, offsetY + 33, 6);
				bodyFont.drawString(screenGraphics, helpText[0][1], 66, offsetY + 33, 6);
				bodyFont.drawString(screenGraphics, "" + statValues[0][1], 128, offsetY + 33, 10);
			} else {
				bodyFont.drawString(screenGraphics, helpText[row][0], 64, 35 + row * 10 + offsetY, 3);
				bodyFont.drawString(screenGraphics, "" + statValues[row][0], 1, 35 + row * 10 + offsetY, 6);
				bodyFont.drawString(screenGraphics, "" + statValues[row][1], 128, 35 + row * 10 + offsetY, 10);
			}
		}

	}

	/**
	 * level chooses the row kind: -2 is a plain label, -1 shows the on/off text taken from
	 * attrValues[0], and any other value is printed as a number beside toggle arrows.
	 */
	private static void drawMenuRow(int x, int y, int w, int h, String label, boolean selected, int level) {

		if(level != -2) {

			screenGraphics.setColor(7798937);
			screenGraphics.fillRect(0, y - 2 + 2, 128, 10);
		}

		bonusSprite.setStyle(1);
		// The selected row uses frame 1 and smallFont style 0; other rows use frame 0 and style 1.
		if (selected) {
			bonusSprite.drawFrame(screenGraphics, 1, x, y, 0);
			smallFont.setStyle(0);

		} else {
			bonusSprite.drawFrame(screenGraphics, 0, x, y, 0);
			smallFont.setStyle(1);
		}

		// Plain labels end 8 pixels before the row's right edge, one pixel below its middle.
		int x1 = x + w - 8;
		int y1 = y + h / 2 + 1;

		// Level -2 marks a plain row without a value box
		if (level == -2) {
			smallFont.drawString(screenGraphics, label, x1, y1, 10);
		} else {
			int labelX = x + 78;
			screenGraphics.setColor(7798937);
			screenGraphics.fillRect(x + 91 - 3, y - 2 + 2, 78, 10);
			drawToggle(leftPanel, rightPanel, x + 91 + 4, y - 2 + 5, 26, selected);
			int valueX = x + 91 + 17;
			int valueY = y1;
			// Text 27 is shown while attrValues[0] is 0, when sound plays, and text 28 otherwise.
			int stateTextId = attrValues[0] == 0? 27 : 28;
			String value = String.valueOf(level);
			// Level -1 shows the on/off text instead of a number
			if (level == -1) {
				value = getString(0, stateTextId);
			}
			bodyFont.measure(getString(0, 28));
			bodyFont.setStyle(0);
			bodyFont.drawString(screenGraphics, value, valueX, valueY, 3);
			if (level == -1) {
				smallFont.drawString(screenGraphics, label, labelX, y1, 10);
			} else {

				bodyFont.drawString(screenGraphics, label, labelX, y1, 10);
			}
		}

	}

	/**
	 * Rows step by the row frame height plus one; item 114 is drawn as an on/off row and every
	 * other item as a plain row.
	 */
	private static void drawMenuItems(int x, int y, int table) {
		if(activeSprites == null || activeSprites.length == 0) {
			return;
		}


		int w2 = bonusSprite.frameWidth(0);
		int h2;
		int rowStep = (h2 = bonusSprite.frameHeight(0)) + 1;

		for(int index = 0; index < activeSprites.length; ++index) {
			int textId = activeSprites[index];
			drawMenuRow(0, y + rowStep * index, w2, h2, getString(table, textId), menuSelection == index,
					textId == 114? -1: -2);
		}

	}

	/**
	 * Runs in three stages on the same keyState: moving or choosing an item, where choosing an
	 * item that opens a message returns at once; then left or right changes; then back or confirm
	 * for the current screen.
	 */
	private static void handleMenuInput() {
		if (activeSprites != null) {
			if ((keyState & 33024) != 0) {
				// Moving past either end wraps, so going down from the last item selects item 0.
				++menuSelection;
				if (menuSelection >= activeSprites.length) {
					menuSelection = 0;
				}
			} else if ((keyState & 16388) != 0) {
				--menuSelection;
				if (menuSelection < 0) {
					menuSelection = activeSprites.length - 1;
				}
			} else if ((keyState & 327712) != 0) {
				switch (activeSprites[menuSelection]) {
					case 34:

						showMessage(26);
						return;
					case 78:

						showMessage(27);
						return;
					case 112:
						popScreen();
						clearPending();
						resumeQueuedSound();
						return;
					case 113:
					case 119:
						showMessage(21);
						return;
					case 115:

						showMessage(22);
						return;
					case 117:
						showMessage(23);
						return;
					case 118:
						showMessage(29);
						return;
					case 230:
						showMessage(63);
						// Rebuilds both category arrays with GameData.getCount() entries and
						// resets both cursors, so the list opens on its first entry.
						int count = GameData.getCount();
						categoryNameIds = null;
						categoryScores = null;
						categoryNameIds = new int[count];
						categoryScores = new int[count];

						for (int i = 0; i < count; i++) {
							categoryNameIds[i] = GameData.getNameId(i);
							categoryScores[i] = GameData.getScore(i);
						}

						fileListCursor = 0;
						menuSelection = 0;
						return;
					case 231:
						showMessage(64);
						fileListCursor = 0;
						return;
					default:
						break;
				}
			}
		}

		if ((keyState & 12368) != 0) {
			// Item 114 toggles the sound setting
			if (activeSprites != null && activeSprites[menuSelection] == 114) {

				// Switching to 0 turns sound on and plays sound 2; switching to 1 stops the
				// current sound.
				attrValues[0] = attrValues[0] == 0? 1 : 0;
				if (attrValues[0] == 0) {

					playSound(2, false);
				} else {
					stopCurrentSound();
				}

			} else if (currentScreen == 26) {
				if ((keyState & 4112) != 0) {
					--pageNumber;
				} else {
					++pageNumber;
				}

				// Adding pageCount keeps the result in 0..pageCount-1 for one step: page 0 going
				// back with 3 pages gives (3 - 1) % 3 = 2. pageCount must be above 0.
				pageNumber = (pageCount + pageNumber) % pageCount;
			}
		}

		// Back from screen 24 ends it and returns to the main menu; screens 20, 25 and 28 also
		// clear the pending state and resume the saved sound.
		if ((keyState & 131072) != 0) {
			if (currentScreen == 24) {
				finishScreen(true, 3);
				returnToMainMenu();
			} else if (currentScreen != 20 && currentScreen != 25 && currentScreen != 28) {
				popScreen();
			} else {
				clearPending();
				popScreen();
				resumeQueuedSound();
			}

		} else if ((keyState & 262144) != 0) {
			switch (currentScreen) {
				case 21:
					prepareLevel();
					// Looks up the item chosen on the screen that opened this one; if that item is
					// 113 the game returns to the main menu.
					if (spriteSetFor(historyDepth < 1 ? -1 : historyScreens[historyDepth - 1])[historyDepth < 1 ? -1 : historyItems[historyDepth - 1]] == 113) {
						returnToMainMenu();
						return;
					}

					if (BattleScreen.phase == 16) {
						boolean confirmed = true;
						prepareScreen(true, false);
						finishScreen(true, 3);
						GameScreen.resetState();
						resetNavigation();
						return;
					}

					showMessage(24);
					return;
				case 23:
					stopCurrentSound();
					GloftWT09.quit();
					return;
				case 24:
					returnToMainMenu();
					return;
				case 29:
					// Screen 29 starts over: no equipped slot, pendingDelta set to the upgrade
					// cost, battle reset, panels 4 and 5 set and navigation reset before going to
					// screen 26.
					stopCurrentSound();
					equipSlot = -1;
					pendingDelta = getUpgradeCost();
					BattleScreen.reset();
					setPanel(4);
					setPanel(5);
					resetNavigation();
					goToScreen(26);
					break;
				default:
					break;
			}

		}
	}

	private static void returnToMainMenu() {
		if (busy) {
			// Auto advance is cleared only while busy is set.
			autoAdvance = false;
		}

		stopCurrentSound();
		BattleScreen.reset();
		GameScreen.resetState();
		setScreen(4);
	}

	/**
	 * Any exception gives null, including data too short for the header checks, so callers must
	 * allow for a missing Player. Data that matches neither header is played as MIDI.
	 */
	private static Player createPlayer(byte[] data) {
		if (data == null) {
			return null;
		} else {
			Player player = null;

			try {
				String contentType = "audio/midi";
				// "RIFF" header means WAV, "#!AMR" header means AMR
				if (data[0] == 82 && data[1] == 73 && data[2] == 70 && data[3] == 70) {
					contentType = "audio/x-wav";
				} else if (data[0] == 35 && data[1] == 33 && data[2] == 65 && data[3] == 77 && data[4] == 82) {
					contentType = "audio/amr";
				}

				Player created = Manager.createPlayer(new ByteArrayInputStream(data), contentType);
				player = created;
			} catch (Exception ex) {
				player = null;
			}

			return player;
		}
	}

	private static void releasePlayer(int soundId) {
		if (soundId < 0) {
			return;
		}

		if (soundId <= -1 || players == null || players[soundId] == null) {
			return;
		}

		try {

			players[soundId].deallocate();
			players[soundId].close();
			players[soundId] = null;
		} catch (Exception ex) {
			;
		}

		// The slot is cleared even when deallocate or close throws.
		players[soundId] = null;
	}

	private static void clearAnim() {
		// Remember the playing sound so it can be resumed later
		if (isSoundPlaying(currentSound) && (currentSound < 3 || currentSound > 5)) {
			barCounter = currentSound;
		}

		stopCurrentSound();
	}

	private static void resumeQueuedSound() {
		// playSound ignores negative ids, so nothing plays when no sound was saved.
		playSound(barCounter, false);
		barCounter = -1;
	}

	static void stopSound(int soundId) {
		if (soundId <= -1 || players == null || players[soundId] == null) {
			return;
		}
		try {
			players[soundId].stop();
			players[soundId].deallocate();
		} catch (Exception ex) {
			new StringBuffer().append("STOP SOUND ").append(soundId).append(" FAIL").toString();
			// On failure the Player is closed and its slot cleared, so that id has no Player until
			// one is created again.
			players[soundId].close();
			players[soundId] = null;
		}
	}

	static void stopCurrentSound() {
		if (!soundEngineReady) {
			return;
		}
		stopSound(currentSound);
		currentSound = -1;
	}

	private static boolean isSoundPlaying(int soundId) {
		if (soundId <= -1 || players == null || players[soundId] == null) {
			return false;
		}

		try {
			// 400 is Player.STARTED
			return players[soundId].getState() != 400? false : true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * A request restarts playback when flag is set, when nothing plays, when the running sound
	 * stopped, or when the running sound has a larger playLimits value. Otherwise the running
	 * sound keeps playing and the request is dropped: a running sound at limit 1 is kept when a
	 * sound at limit 2 is requested.
	 */
	static void playSound(int soundId, boolean flag) {
		if (soundId < 0 || attrValues[0] != 0) {
			return;
		}
		int previous = currentSound;
		if (soundId < -1 && previous == soundId) {
			try {
				if (players[previous].getState() == 400) {
					return;
				}
			} catch (Exception ex) {
			}
		}
		// Restart when nothing plays, the new sound has priority or the old one stopped
		if (previous < 0) {
			flag = true;
		} else if (playLimits[previous]> playLimits[soundId]) {
			flag = true;
		} else {
			try {
				if (players[previous] == null || players[previous].getState() != 400) {
					flag = true;
				}
			} catch (Exception ex) {
				flag = true;
			}
		}
		if (previous >= 0 && flag) {
			stopSound(previous);
		}
		if (flag) {
			try {
				// currentSound is set before the Player calls, so it names the new id even if
				// starting it fails.
				currentSound = soundId;
				try {
					// 200 is Player.REALIZED
					int state = players[soundId].getState();
					if (state != 200) {
						players[soundId].realize();
					}
				} catch (Exception ex) {
					players[soundId].realize();
				}
				players[soundId].prefetch();
				players[soundId].setLoopCount(loopCount[soundId]);
				players[soundId].start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	static void stopAllSounds(int idx) {
		stopCurrentSound();
	}

	/**
	 * A key matching the next step advances the sequence, any other key starts it over, and no key
	 * keeps its place. Completing it sets the done latch, resets to step 0 and returns true once:
	 * the third match of a three-mask sequence reaches length 3.
	 */
	static boolean advanceKeySequence(int sequence) {

		if ((keyState & keyMasks[sequence][keySequencePos[sequence]]) != 0) {
			keySequencePos[sequence]++;
			if (keySequencePos[sequence] == keyMasks[sequence].length) {
				keySequencePos[sequence] = 0;
				keySequenceDone[sequence] = true;
				return true;
			}
		} else if (keyState != 0) {
			keySequencePos[sequence] = 0;
		}

		return false;
	}

	static boolean isKeySequenceDone(int sequence) {
		return keySequenceDone[sequence];
	}

	static void resetKeySequence(int sequence) {
		// Clears only the latch; the step position is left as it is.
		keySequenceDone[sequence] = false;
	}

	private static void drawOptionsMenu() {
		showTitleWithSub(getString(0, 95), 10, -1, null);
		int rowWidth = bonusSprite.frameWidth(0);
		int rowHeight;
		int rowStep = (rowHeight = bonusSprite.frameHeight(0)) + 1;

		for (int index = 0; index < activeSprites.length; ++index) {
			// Rows start at y 85, read their labels from text table 2 and take each row's kind
			// from levelPicks.
			drawMenuRow(0, 85 + rowStep * index, rowWidth, rowHeight, getString(2, activeSprites[index]), menuSelection == index, levelPicks[index]);
		}

	}

	static void showStatistics() {
		initAnimation();
		drawStatistics(37);
	}

	static void drawStatusLine() {
		if (GameData.isMessageActive()) {
			// A message is drawn only during its first 10 battle ticks after messageTick, and is
			// cleared once GameData reports it expired.
			if (BattleScreen.tick - GameData.messageTick < 10) {
				GameData.updateMessage();
				int[] message;
				String text;
				// A message whose second entry is 0 shows only a name; otherwise it shows a label
				// and value, with a unit for type 4 and a time format for types 13 and 14.
				if ((message = GameData.currentMessage())[1] == 0) {
					text = getString(0, GameData.getNameId(message[0]));
				} else {
					int value = GameData.getValue(message[0]);
					if (message[0] == 4) {
						text = GameData.getLabel(message[0]) + " " + value + " " + labelTable[4][attrValues[4]];
					} else if (message[0] != 13 && message[0] != 14) {
						text = GameData.getLabel(message[0]) + value;
					} else {
						text = GameData.getLabel(message[0]) + formatTime(value);
					}
				}

				arrowSprite.drawFrame(screenGraphics, 16, 64, 138, 0);
				bodyFont.setStyle(0);
				bodyFont.drawWrapped(screenGraphics, text, 64, 138, 3, 80);
			}

			if (GameData.isMessageExpired()) {
				GameData.clearMessage();
			}
		} else {
			int[] next;
			// With no active message the next one is fetched and started, and it is drawn from the
			// next call on.
			if ((next = GameData.nextMessage(0, 2)) == null) {
				return;
			}

			GameData.startMessage(next[0], next[1]);
		}

	}

	private static String formatTime(int value) {
		// 0 and 32767 mean no time recorded
		if (value == 0 || value == 32767) {
			return "--";
		}

		// The value counts tenths of minutes here: 375 gives 3750 seconds, 2 minutes after taking
		// whole hours mod 60, and 1 hour; leftover seconds are dropped.
		int seconds = value * 10;
		int minutes = seconds / 60 % 60;
		int hours = seconds / 3600;
		return "" + padNumber(hours, 2) + ":" + padNumber(minutes, 2);
	}
}
