/*
 * Holds the game's global state and drives its screens, resources and input from static fields on
 * one canvas. Screens live on a small stack: setScreen replaces it, setPending pushes, popState
 * pops, and each change clears the key masks and notifies the screens involved. enterScene resets
 * optionIndex so that loadStep can then be called repeatedly; each call runs one numbered step
 * that opens resource packs, builds sprite sheets and fonts, decodes data tables and string banks,
 * and creates sound players. Several steps depend on packs or objects left by earlier steps, so
 * the step order matters. Key presses are folded into bit masks, one bit per key.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Uses a single 128x160 screen size throughout; nearly all state is static, so the instance
 * methods below write the same fields the static code reads.
 */
public final class MainCanvas extends Canvas implements Runnable {

	private static int packedValue = 716130;

	private static int[] MENU_WIDTH = { 50, 30, 30, 63, 50 };
	
	private static int[] MENU_HEIGHT = { 54, 45, 15, 15, 55 };
	
	private static int[] SPRITE_IDS_1 = { 319, 328 };
	
	private static int[] SPRITE_IDS_2 = { 321, 332 };
	
	private static int[] SPRITE_IDS_3 = { 322, 334 };

	/**
	 * Fourteen names from string bank 1, entries 42 to 55, kept in their stored order; see
	 * loadMenuTables.
	 */
	private static String[] characterNames;

	static byte[] dataA;

	static byte[] dataB;

	/**
	 * Decoded as a short table in load step 7; counts, dataA, dataB, dataD and dataE come from the
	 * same step as byte tables.
	 */
	static short[] scores;

	static byte[] counts;

	private static String[] menuLabels = null;

	static String[] labels = null;

	private static String[] itemLabels;

	private static String[] menuTextB;

	static byte[] dataD;

	/**
	 * frameDataA, frameDataB, frameDataC, packedRows and buildTables are two-dimensional byte
	 * tables, all set in load step 7.
	 */
	static byte[][] frameDataA;

	static byte[][] frameDataB;

	static byte[][] frameDataC;

	static byte[][] packedRows;

	static byte[] dataE;

	private static String[] helpLabels;

	private static byte[][] buildTables;

	public static boolean running;

	/**
	 * Target of drawCaption; it must be set before a caption is drawn.
	 */
	static Graphics screenGraphics;

	static int[] intBuffer;

	private static SpriteAnim leftPanel;

	private static SpriteAnim sprites2;

	private static SpriteAnim bottomPanel;

	private static Thread gameThread;

	static SpriteSheet smallFont;

	private static SpriteSheet titleFont;

	static SpriteSheet hudSprite;

	static SpriteSheet hudBackSprite;

	static SpriteSheet bodyFont;

	static SpriteSheet infoSprite;

	private static SpriteSheet headerFont;

	static SpriteSheet boldFont;

	static SpriteSheet menuSprite;

	private static SpriteSheet cursorSprite;

	static SpriteSheet frameSprite;

	static SpriteSheet icons;

	static SpriteSheet arrowSprite;

	static SpriteSheet buttonSprite;

	private static SpriteSheet cursorFont;

	public static long timestamp;

	static BattleScreen gameSession;

	/**
	 * Entry 0 chooses between two variants: when it is 2 or more, loadMenuTables replaces label
	 * slot 27 instead of 11, and initCursor loads sprite 2 instead of 1.
	 */
	static int[] levelCounts;

	private static String[][] menuItems;

	private static String[][] labelTable;

	private static final Random random = new Random();

	private static int cursorX;

	private static byte[][] cachedResources;

	/**
	 * Screen stack; keyIndex is the top slot. popState writes -1 into each slot it leaves, but
	 * setScreen does not clear slots above 0.
	 */
	private static int[] stack;

	private static int keyIndex;

	/**
	 * Loading step counter: enterScene sets it to 0 and each loadStep call runs step optionIndex
	 * and then adds one.
	 */
	static int optionIndex;

	static int currentScene;

	/**
	 * When set, load step 1 skips the title image, step 12 loads extraSprite and step 21 skips
	 * bonusSprite.
	 */
	private static boolean autoAdvance;

	/**
	 * After loadMenuTables, entry k holds the stored index of the k-th name in sorted order.
	 */
	private static int[] mainMenuOrder;

	private static SpriteSheet tempFont;

	private static boolean abortFlag;

	/**
	 * keyState and dirtyFlags collect press bits, clearFlags and justReleased collect release
	 * bits; all four use the bits from keyToMask and are cleared together by resetInput.
	 */
	static int keyState;

	static int dirtyFlags;

	private static int clearFlags;

	static int justReleased;

	/**
	 * One slot per string bank; load steps 3 and 4 load banks 0 and 1 only while their slot is
	 * null.
	 */
	private static byte[][] stringData;

	static int counter;

	/**
	 * Off-screen 128x160 image; load step 1 creates it only if it is null and draws the loading
	 * art into it.
	 */
	private static Image backBuffer;

	static SpriteSheet dialogSprite2;

	static SpriteSheet[] spriteArray;

	private static int[][] bufferMain;

	private static int[] barWidths;

	private static int[] buttonHeights;

	static boolean busy;

	private static byte levelOffset;

	private static short[] offsetsA;

	private static short[] offsetsB;

	private static SpriteSheet extraSprite;

	private static SpriteAnim heroMenu;

	private static SpriteSheet[] fontArray;

	private static byte[] levelData1;

	private static SpriteAnim cursorSingle;

	private static SpriteAnim cursorDouble;

	private static SpriteAnim menuItemC;

	private static SpriteAnim downButton;

	private static SpriteAnim leftButton;

	private static SpriteAnim menuItemF;

	private static SpriteAnim menu;

	private static SpriteAnim leftTab;

	private static SpriteAnim menuItemI;

	/**
	 * Set on every screen stack change.
	 */
	private static boolean needsRedraw2;

	private static String[][] helpText;

	private static String[][] itemDescriptions;

	static SpriteSheet bonusSprite;

	/**
	 * Six sound players built from pack /m0 in load step 20; only empty slots are filled, so a
	 * second run keeps existing players.
	 */
	private static Player[] players;

	private static int[] loopCounts;

	private static int[] playLimits;

	private static int barCounter;

	private static boolean soundEngineReady;

	/**
	 * Sound indices passed to releasePlayer by resetSession.
	 */
	private static int[] orderList;

	static void clearAll() {
		// Runs as load step 9 and sets up the display helper with the fixed 128x160 size.
		DisplayHelper.init(GloftWT09.midlet,
				GloftWT09.display, 128, 160);
	}

	/**
	 * Clears the whole stack down to one screen. The outgoing top gets event 3 before keyIndex is
	 * reset; after the reset the old top could no longer be found. Then the new screen gets event
	 * 0.
	 */
	private static void setScreen(int stateId) {
		needsRedraw2 = true;
		resetInput();

		onScreenEvent(stack[keyIndex], 3);
		keyIndex = 0;
		stack[keyIndex] = stateId;
		onScreenEvent(stateId, 0);
	}
	
	/**
	 * Pushes without sending event 3 to the screen underneath, so that screen stays live under the
	 * new one. The stack must have room for one more entry.
	 */
	private static void setPending(int stateId) {
		needsRedraw2 = true;
		resetInput();

		keyIndex++;
		stack[keyIndex] = stateId;
		onScreenEvent(stateId, 0);
	}

	/**
	 * Sends event 3 to the top screen, marks its slot -1 and then lowers keyIndex, since the
	 * decrement is postfix; with keyIndex 2, slot 2 becomes -1 and keyIndex 1. The screen now on
	 * top gets no event.
	 */
	private static void popState() {
		needsRedraw2 = true;
		resetInput();

		onScreenEvent(stack[keyIndex], 3);
		stack[keyIndex--] = -1;
	}

	static int topScreen() {
		return stack[keyIndex];
	}

	/**
	 * wrapText splits the caption at 110 pixels and leaves the line count in
	 * SpriteSheet.lineCount. With 2 lines of height 10 and align false, halfLines is 3, h is
	 * 3*10+16+8 = 54 and the text is drawn at y = 16+27 = 43; with align true, h is 44 and y is
	 * 38. h never drops below 25.
	 */
	private static void drawCaption(String caption, boolean align) {
		bodyFont.setPalette(0);
		bodyFont.wrapText(caption, 110);
		int halfLines = SpriteSheet.lineCount + (align ? 0 : 1);
		int h = (halfLines * bodyFont.getLineHeight()) + 16;
		h += 8;
		if (h < 25) {
			h = 25;
		}

		bodyFont.drawWrappedText(screenGraphics, caption, 8, 16 + h / 2, 6, 110);
	}

	/**
	 * Needs string bank 1, so it runs from load step 4 after that bank is loaded. The ranges are
	 * inclusive: 42 to 55 gives the fourteen names that match the fourteen order slots.
	 */
	private static void loadMenuTables() {
		mainMenuOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
		characterNames = getStringRange(1, 42, 55);
		menuLabels = getStringRange(1, 57, 92);
		labels = getStringRange(1, 94, 129);
		helpLabels = getStringRange(1, 131, 136);
		// When busy is set, one label is replaced by string 182 plus levelOffset, at slot 27 or 11
		// depending on levelCounts[0].
		if (busy) {
			labels[((levelCounts[0] >= 2) ? 26 : 10) + 1] = getString(1, 182 + levelOffset);
		}

		// Insertion sort of the names, keeping the order table in step
		for (int i = 0; i < characterNames.length; i++) {
			// compareTo orders by UTF-16 code unit. Each swap of two names is repeated on
			// mainMenuOrder, so for names B, A, C the table becomes 1, 0, 2.
			for (int j = i; j > 0 && characterNames[j - 1].compareTo(characterNames[j]) > 0; j--) {
				swapElements(mainMenuOrder, j, j - 1);
				swapElements(characterNames, j, j - 1);
			}
		}

		// Reloading restores the stored order of the names, so the sort leaves its result only in
		// mainMenuOrder.
		characterNames = getStringRange(1, 42, 55);
	}

	/**
	 * Restarts loading: optionIndex 0 makes the next loadStep call begin at step 0. A negative
	 * sceneId keeps currentScene and the screen stack; any other id records the scene and replaces
	 * the stack with screen 11.
	 */
	static void enterScene(int sceneId) {
		barCounter = -1;
		stopCurrentSound();
		optionIndex = 0;
		if (sceneId >= 0) {
			currentScene = sceneId;
			setScreen(11);
		}

		runPhase(2);
		freeMemory();
		// Scenes 23, 20 and 40 release session resources and the back buffer, and scene 6 releases
		// the session as well; the other scenes keep what is loaded.
		if (sceneId == 23 || sceneId == 20 || sceneId == 40) {
			resetSession();
			backBuffer = null;
		}

		if (sceneId == 6) {
			resetSession();
		}

	}

	/**
	 * With a null packPath the entry is read from the pack already open, which lets load steps
	 * read several entries from one open pack. When cacheData is true the pack is closed after the
	 * read; otherwise, for an index below cursorX - 1, that entry's cachedResources slot is
	 * cleared.
	 */
	static SpriteSheet loadSprite(String packPath, boolean isBG, int index, boolean cacheData, int flag) {
		if (packPath != null) {
			loadPack(packPath, isBG);
		}

		byte[] data = readPackEntry(index, false, null);
		if (cacheData) {
			closePack();
		} else {
			int entry = index;
			if (index >= 0 && entry < cursorX - 1 && cachedResources != null) {
				cachedResources[entry] = null;
			}
		}

		SpriteSheet sprite;
		(sprite = new SpriteSheet()).load(data, 0);
		return sprite;
	}

	/**
	 * Forwards with false as the loadPack flag and -1 as flag.
	 */
	static SpriteSheet loadSprite(String packPath, boolean isSpriteSheet, int index, boolean cacheData) {
		return loadSprite(packPath, false, index, cacheData, -1);
	}

	static SpriteSheet loadSprite(String packPath, boolean isSpriteSheet, int index, boolean cacheData, boolean processAlpha) {
		return loadSprite(packPath, false, index, cacheData, -1, processAlpha);
	}

	/**
	 * With processAlpha, images are built for the whole sheet (the -1 arguments) and freeRawData
	 * is then called on it.
	 */
	static SpriteSheet loadSprite(String packPath, boolean isSpriteSheet, int index, boolean cacheData, int flag, boolean processAlpha) {
		SpriteSheet sp = loadSprite(packPath, isSpriteSheet, index, cacheData, flag);
		if (processAlpha) {
			sp.buildImages(0, 0, -1, -1);
			sp.freeRawData();
		}

		return sp;
	}

	// Runs one loading step; returns the progress in percent, or -1 once all steps are done
	private static int loadStep() {
		// Steps 0 and any number without a case fall to default and only call freeMemory.
		switch (optionIndex) {
			case 1:
				SpriteSheet.clearCache();
				SpriteSheet.initCache();
				if (!autoAdvance) {
					if (backBuffer == null) {
						backBuffer = Image.createImage(128, 160);
					}

					tempFont = loadSprite("/it", false, 0, true);
					// Screens 62 and 101 keep the default palette and also get image entry 1 drawn
					// at (64, 108); every other screen gets palette 1 and only entry 0.
					if (stack[keyIndex] != 62 && stack[keyIndex] != 101) {
						tempFont.setPalette(1);
					}

					tempFont.drawFrame(backBuffer.getGraphics(), 0, 0, 0, 0);
					if (abortFlag) {
						tempFont = null;
					}
				}

				if (stack[keyIndex] == 62 || stack[keyIndex] == 101) {
					SpriteSheet sprite;
					(sprite = loadSprite("/it", false, 1, true)).drawFrame(backBuffer.getGraphics(), 0, 64, 108, 0);
				}
				break;

			case 2:
				if (icons == null) {
					icons = loadSprite("/d1", false, 3, false, false);
				}

				icons.buildImages(0, 0, -1, -1);
				closePack();
				break;

			case 3:
				// The /st pack stays open after this step; step 4 reads entries 2 and 3 from it
				// and only then closes it.
				loadPack("/st", false);
				if (stringData[0] == null) {
					loadStrings(0, readPackEntry(0, false, null), readPackEntry(1, false, null));
					itemLabels = getStringRange(0, 48, 62);
					menuTextB = getStringRange(0, 63, 77);
				}
				break;

			case 4:
				if (stringData[1] == null) {
					loadStrings(1, readPackEntry(2, false, null), readPackEntry(3, false, null));
					loadMenuTables();
				}

				closePack();
				break;

			case 5:
				if (smallFont == null) {
					// Step 14 relies on smallFont from here: it becomes hudBackSprite and
					// titleFont, and infoSprite shares its character map.
					loadPack("/ft", true);

					smallFont = loadSprite(null, false, 2, false, 3);
					smallFont.buildImages(0, 0, -1, -1);
					smallFont.charMap = readPackEntry(0, false, null);
					smallFont.initFont();
					closePack();
				}
				break;

			case 6:
				if (spriteArray == null || dialogSprite2 == null) {
					spriteArray = new SpriteSheet[7];
					loadPack("/s1", false);
					for (int i = 0; i < 7; i++) {
						spriteArray[i] = new SpriteSheet();
						spriteArray[i].loadRaw(readPackEntry(i + 0, false, null), 0);
					}

					(dialogSprite2 = new SpriteSheet()).load(readPackEntry(7, false, null), 0);
					closePack();
				}
				break;

			case 7:
				if (levelData1 == null) {
					loadPack("/it", false);
					byte[] constr = readPackEntry(2, false, null);
					byte[] desc = readPackEntry(3, false, null);

					// The first argument matches the rank of each cast (1 to 4 dimensions) and the
					// fourth the element type (0 byte, 1 short, 2 int); desc and constr are the
					// two entries read just above. levelData1 is the int table flattened and
					// converted to type 0.
					int[][] ints = (int[][]) decodeArray(2, 190, 187, 2, desc, constr);
					levelData1 = (byte[]) convertArrayType((Object) flattenToInts((Object) ints), 0);
					scores = (short[]) decodeArray(1, 377, 374, 1, desc, constr);
					counts = (byte[]) decodeArray(1, 388, 385, 0, desc, constr);
					dataB = (byte[]) decodeArray(1, 399, 396, 0, desc, constr);
					dataA = (byte[]) decodeArray(1, 410, 407, 0, desc, constr);
					decodeArray(1, 421, 418, 0, desc, constr);
					dataD = (byte[]) decodeArray(1, 432, 429, 0, desc, constr);
					frameDataA = (byte[][]) decodeArray(2, 443, 440, 0, desc, constr);
					frameDataB = (byte[][]) decodeArray(2, 734, 731, 0, desc, constr);
					frameDataC = (byte[][]) decodeArray(2, 1025, 1022, 0, desc, constr);
					packedRows = (byte[][]) decodeArray(2, 1052, 1049, 0, desc, constr);
					dataE = (byte[]) decodeArray(1, 1079, 1076, 0, desc, constr);
					buildTables = (byte[][]) decodeArray(2, 1090, 1087, 0, desc, constr);
					bufferMain = (int[][]) decodeArray(2, 1117, 1114, 2, desc, constr);
					offsetsA = (short[]) decodeArray(1, 1203, 1200, 1, desc, constr);
					offsetsB = (short[]) decodeArray(1, 1214, 1211, 1, desc, constr);
					GameTables.table1225 = (byte[]) decodeArray(1, 1225, 1222, 0, desc, constr);
					GameTables.table1236 = (int[]) decodeArray(1, 1236, 1233, 2, desc, constr);
					GameTables.table1247 = (short[]) decodeArray(1, 1247, 1244, 1, desc, constr);
					GameTables.table1258 = (short[]) decodeArray(1, 1258, 1255, 1, desc, constr);
					GameTables.table1269 = (byte[]) decodeArray(1, 1269, 1266, 0, desc, constr);
					GameTables.table1280 = (int[]) decodeArray(1, 1280, 1277, 2, desc, constr);
					GameTables.table1291 = (short[]) decodeArray(1, 1291, 1288, 1, desc, constr);
					GameTables.table1302 = (short[]) decodeArray(1, 1302, 1299, 1, desc, constr);
					GameTables.table1313 = (int[]) decodeArray(1, 1313, 1310, 2, desc, constr);
					GameTables.table1324 = (short[]) decodeArray(1, 1324, 1321, 1, desc, constr);
					GameTables.table1335 = (short[]) decodeArray(1, 1335, 1332, 1, desc, constr);
					GameTables.table1346 = (byte[]) decodeArray(1, 1346, 1343, 0, desc, constr);
					GameTables.table1357 = (byte[]) decodeArray(1, 1357, 1354, 0, desc, constr);
					GameTables.table1368 = (byte[]) decodeArray(1, 1368, 1365, 0, desc, constr);
					GameTables.table1379 = (byte[]) decodeArray(1, 1379, 1376, 0, desc, constr);
					GameTables.table1390 = (byte[]) decodeArray(1, 1390, 1387, 0, desc, constr);
					GameTables.table1401 = (byte[]) decodeArray(1, 1401, 1398, 0, desc, constr);
					decodeArray(1, 1412, 1409, 0, desc, constr);
					GameTables.table1423 = (short[]) decodeArray(1, 1423, 1420, 1, desc, constr);
					GameTables.table1434 = (short[]) decodeArray(1, 1434, 1431, 1, desc, constr);
					GameTables.table1445 = (short[]) decodeArray(1, 1445, 1442, 1, desc, constr);
					GameTables.table1456 = (byte[][]) decodeArray(2, 1456, 1453, 0, desc, constr);
					GameTables.table1499 = (short[]) decodeArray(1, 1499, 1496, 1, desc, constr);
					GameTables.table1510 = (short[]) decodeArray(1, 1510, 1507, 1, desc, constr);
					GameTables.table1521 = (short[]) decodeArray(1, 1521, 1518, 1, desc, constr);
					GameTables.table1532 = (short[]) decodeArray(1, 1532, 1529, 1, desc, constr);
					GameTables.table1543 = (short[]) decodeArray(1, 1543, 1540, 1, desc, constr);
					GameTables.table1554 = (byte[][]) decodeArray(2, 1554, 1551, 0, desc, constr);
					GameTables.table1637 = (byte[][]) decodeArray(2, 1637, 1634, 0, desc, constr);
					GameTables.table1720 = (byte[][]) decodeArray(2, 1720, 1717, 0, desc, constr);
					GameTables.table1755 = (byte[]) decodeArray(1, 1755, 1752, 0, desc, constr);
					GameTables.table1766 = (byte[][][][]) decodeArray(4, 1766, 1763, 0, desc, constr);
					GameTables.table2409 = (short[][]) decodeArray(2, 2409, 2406, 1, desc, constr);
					GameTables.table2444 = (byte[][]) decodeArray(2, 2444, 2441, 0, desc, constr);
					GameTables.table2479 = (byte[][]) decodeArray(2, 2479, 2476, 0, desc, constr);
					GameTables.table2558 = (byte[][][]) decodeArray(3, 2558, 2555, 0, desc, constr);
					BattleScreen.table2689 = (byte[][]) decodeArray(2, 2689, 2686, 0, desc, constr);
					BattleScreen.table2732 = (byte[]) decodeArray(1, 2732, 2729, 0, desc, constr);
				}
				break;

			case 8:
				// Reads entry 4 from the pack that step 7 opened, so this step must directly
				// follow step 7.
				if (GameData.count() <= 0) {
					GameData.load(readPackEntry(4, false, null));
					closePack();
				}
				break;

			case 9:
				clearAll();
				break;

			case 10:
				if (helpText == null) {
					(helpText = new String[2][] )[0] = getStringRange(0, 27, 28);
					helpText[1] = getStringRange(1, 171, 172);
				}
				freeMemory();
				if (itemDescriptions == null) {
					(itemDescriptions = new String[5][] )[0] = getStringRange(1, 147, 150);
					itemDescriptions[1] = getStringRange(1, 157, 159);
					itemDescriptions[2] = new String[5];
					itemDescriptions[2][0] = "2";
					itemDescriptions[2][1] = "3";
					itemDescriptions[2][2] = "4";
					itemDescriptions[2][3] = "5";
					itemDescriptions[2][4] = "6";
					itemDescriptions[3] = new String[2];
					itemDescriptions[3][0] = "1";
					itemDescriptions[3][1] = "3";
					String[] temp = getStringRange(1, 161, 166);
					itemDescriptions[4] = new String[6];
					itemDescriptions[4][0] = temp[0];
					itemDescriptions[4][1] = temp[3];
					itemDescriptions[4][2] = temp[1];
					itemDescriptions[4][3] = temp[4];
					itemDescriptions[4][4] = temp[2];
					itemDescriptions[4][5] = temp[5];
				}
				break;

			case 11:
				loadPack("/d1", false);
				if (menuSprite == null) {
					menuSprite = loadSprite(null, false, 0, false, 2);
				}

				if (cursorSprite == null) {
					cursorSprite = loadSprite(null, false, 1, false, true);
				}

				if (frameSprite == null) {
					frameSprite = loadSprite(null, false, 2, false, true);
				}

				if (buttonSprite == null) {
					buttonSprite = loadSprite(null, false, 4, false);
				}

				closePack();
				break;

			case 12:
				if (autoAdvance) {
					extraSprite = loadSprite("/d2", false, 0, true, true);
					closePack();
				}
				break;

			case 13:
				// Uses icons from step 2 and menuSprite, buttonSprite and cursorSprite from step
				// 11, so it must run after both.
				heroMenu = new SpriteAnim(icons, 0, 0);
				leftButton = new SpriteAnim(buttonSprite, 32, 0);
				menuItemF = new SpriteAnim(buttonSprite, 33, 0);
				leftButton.setAnim(0, false);
				menuItemF.setAnim(0, false);
				menuItemC = new SpriteAnim(menuSprite, 4, 0);
				downButton = new SpriteAnim(menuSprite, 5, 0);
				leftTab = new SpriteAnim(menuSprite, 25, 0);
				menuItemI = new SpriteAnim(menuSprite, 26, 0);
				cursorSingle = new SpriteAnim(cursorSprite, 2, 0);
				cursorDouble = new SpriteAnim(cursorSprite, 3, 0);
				if (arrowSprite == null) {
					(arrowSprite = loadSprite("/s8", false, 4, true, false)).buildImages(0, 0, -1, -1);
					menu = new SpriteAnim(arrowSprite, 3, 0);
					closePack();
				}
				break;

			case 14:
				// The /ft pack stays open through steps 15 and 16, which read entries 4, 5 and 1
				// from it; step 16 closes it.
				loadPack("/ft", true);
				if (hudBackSprite == null) {
					hudBackSprite = smallFont;
				}

				titleFont = smallFont;
				hudSprite = hudBackSprite;
				if (infoSprite == null) {
					infoSprite = loadSprite(null, false, 3, false);
					infoSprite.buildImages(0, 0, -1, -1);
					infoSprite.buildImages(4, 0, -1, -1);
					infoSprite.charMap = smallFont.charMap;
					infoSprite.initFont();
					// The font is given 3 extra pixels of line height, and baseHeight records the
					// enlarged value.
					infoSprite.setCharHeight(infoSprite.getCharHeight() + 3);
					infoSprite.baseHeight = infoSprite.getCharHeight();
				}
				bodyFont = infoSprite;
				break;

			case 15:
				if (headerFont == null) {
					headerFont = loadSprite(null, false, 4, false);
					headerFont.charMap = readPackEntry(1, false, null);
				}
				break;

			case 16:
				if (boldFont == null) {
					boldFont = loadSprite(null, false, 5, false);
					boldFont.charMap = headerFont.charMap;
				}

				hudSprite.setPalette(0);
				closePack();
			// Step 16 falls through here and ends at the shared break.
			case 17:
			case 23:
				break;

			case 18: {
				menuItems = new String[5][] ;
				menuItems[0] = getStringRange(1, 147, 148);
				menuItems[1] = getStringRange(1, 157, 159);
				menuItems[2] = new String[5];

				for (int i = 2; i <= 6; i++) {
					menuItems[2][i - 2] = String.valueOf(i);
				}

				menuItems[3] = new String[2];

				for (int i = 1; i <= 3; i += 2) {
					menuItems[3][i / 2] = String.valueOf(i);
				}

				String[] temp = getStringRange(1, 161, 166);
				menuItems[4] = new String[6];
				menuItems[4][0] = temp[0];
				menuItems[4][1] = temp[3];
				menuItems[4][2] = temp[1];
				menuItems[4][3] = temp[4];
				menuItems[4][4] = temp[2];
				menuItems[4][5] = temp[5];
				// labelTable holds the same array objects as menuItems for slots 1 to 3, so a
				// change to one shows in the other.
				labelTable = new String[5][];

				labelTable[0] = getStringRange(0, 27, 28);
				labelTable[1] = menuItems[2];
				labelTable[2] = menuItems[3];
				labelTable[3] = menuItems[1];
				labelTable[4] = getStringRange(1, 171, 172);
				break;
			}

			case 19:
				loadPack("/d2", false);
				fontArray = new SpriteSheet[6];
				for (int i = 0; i < 6; i++) {
					fontArray[i] = loadSprite(null, false, i + 1, false);
				}

				closePack();
				break;

			case 20: {
				if (players == null) {
					players = new Player[6];
				}

				loadPack("/m0", true);

				// Any exception while building a player marks sound as not ready, and the finally
				// block still closes the pack.
				try {
					for (int index = 0; index < 6; index++) {
						if (players[index] == null) {
							byte[] data = readPackEntry(index, false, null);
							players[index] = createPlayer(data);
						}
					}

					soundEngineReady = true;
				} catch (Exception ex) {
					soundEngineReady = false;
				} finally {
					closePack();
				}

				loopCounts = new int[6];
				playLimits = new int[6];

				for (int i = 0; i < 6; i++) {
					loopCounts[i] = 1;
					playLimits[i] = 2;
				}

				// After these lines, slot 2 is the only one left with a limit of 2; all other
				// slots have 1.
				playLimits[0] = 1;
				playLimits[4] = 1;
				playLimits[5] = 1;
				playLimits[4] = 1;
				playLimits[4] = 1;
				playLimits[1] = 1;
				playLimits[3] = 1;
				break;
			}

			case 21:
				if (!autoAdvance) {
					bonusSprite = loadSprite("/s8", false, 3, true, 0);
				}
				break;

			case 22:
				initCursor();
				break;

			case 24:
				SpriteSheet.finishLoading();
				break;

			default:
				freeMemory();
				break;
		}

		// The step count is 25 and the percentage is based on 24: after step 0 it is 1*100/24 = 4,
		// after step 23 it is 100, and after step 24 the result is -1.
		++optionIndex;
		if (optionIndex >= 25) {
			return -1;
		} else {
			return optionIndex * 100 / 24;
		}
	}

	static void releaseSprites() {
		// Load step 6 rebuilds both when either one is null.
		dialogSprite2 = null;
		spriteArray = null;
	}

	/**
	 * Unlike the other sheets set up by loading, icons, menuSprite, frameSprite and buttonSprite
	 * are kept, so the load steps that build them skip the work on the next load.
	 */
	private static void resetSession() {
		SpriteSheet.clearCache();
		backBuffer = null;
		bonusSprite = null;
		menuItems = null;
		clearStrings(1);
		cursorFont = null;
		int start = 1;
		for (int i = 0; i < orderList.length; i++) {
			releasePlayer(orderList[i]);
		}

		fontArray = null;
		leftPanel = null;
		sprites2 = null;
		bottomPanel = null;
		extraSprite = null;
		cursorSprite = null;
		titleFont = null;
		heroMenu = null;
		cursorSingle = null;
		cursorDouble = null;
		freeMemory();
	}

	private static void initCursor() {
		cursorFont = null;
		int spriteIndex = 1;
		// Entry 2 of /s9 is used when levelCounts[0] is 2 or more, otherwise entry 1; the pack is
		// closed after the read.
		if (levelCounts[0] >= 2) {
			spriteIndex = 2;
		}

		cursorFont = loadSprite("/s9", false, spriteIndex, true);
		cursorFont.allocPalettes(4);
		cursorFont.applyFrame(makeFrame(0), 0, null);
	}

	/**
	 * justReleased is set only for a key whose press was recorded in dirtyFlags; clearFlags is set
	 * for every mapped key.
	 */
	protected final void keyReleased(int keyCode) {
		int mask = keyToMask(keyCode);
		if ((this.dirtyFlags & mask) != 0) {
			this.justReleased |= mask;
		}

		this.clearFlags |= mask;
	}

	protected final void keyPressed(int keyCode) {
		int mask = keyToMask(keyCode);
		// While the bit stays in dirtyFlags, repeat presses of the same key are ignored;
		// resetInput is one place that clears it.
		if ((this.dirtyFlags & mask) == 0) {
			this.keyState |= mask;
			this.dirtyFlags |= mask;
		}

	}

	/**
	 * Runs on every screen stack change, so a key held across a change does not act on the new
	 * screen.
	 */
	static void resetInput() {
		keyState = 0;
		dirtyFlags = 0;
		clearFlags = 0;
		justReleased = 0;
	}

	// Maps a device key code to its bit in the key masks
	private static int keyToMask(int keyCode) {
		// Codes 48 to 57 are the standard digit keys 0 to 9 and take bits 0 to 9; 35 (#) and 42
		// (*) take bits 10 and 11. Negative device key codes take bits 12 to 18. Any other code
		// gives 0, which leaves every mask unchanged.
		switch (keyCode) {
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

			case 35:
				return 1024;

			case 42:
				return 2048;

			case -7:
				return 131072;

			case -6:
				return 262144;

			case -1:
				return 16384;

			case -2:
				return 32768;

			case -5:
				return 65536;

			case -3:
				return 4096;

			case -4:
				return 8192;

			default:
				return 0;
		}
	}

	private static void resetClip(Graphics graphics, int x, int y, int width, int height) {
		// The clip always becomes the full 128x160 screen; the rectangle arguments do not narrow
		// it.
		graphics.setClip(0, 0, 128, 160);
		graphics.clipRect(0, 0, 128, 160);
	}

	private static void fillColoredRect(Graphics graphics, int color, int x, int y, int width, int height) {
		// A zero width or height draws nothing. The caller's current color is restored afterwards,
		// so drawing code around this call keeps its color.
		if (width != 0 && height != 0) {
			int previousColor = graphics.getColor();
			graphics.setColor(color);
			graphics.fillRect(x, y, width, height);
			graphics.setColor(previousColor);
		}
	}

	static void fillRect(Graphics graphics, int color, int x, int y, int width, int height) {
		fillColoredRect(graphics, color, x, y, width, height);
	}

	static Image createBackdropImage(int width, int height) {
		// Always returns a new mutable 196x73 image, whatever size is asked for.
		return Image.createImage(196, 73);
	}
}
