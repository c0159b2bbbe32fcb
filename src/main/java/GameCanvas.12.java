/*
 * Draws the game's menu, dialog, statistics and file-list screens, turns key bits into menu
 * navigation and screen changes, and runs a small sound engine on MIDP Players. Everything is
 * static and shared. keyState carries the current input, menuItems and menuIndex hold the visible
 * list and its cursor, and currentScreen picks which confirm and back rules apply. Sound goes one
 * way: bytes in soundSlots are built into players[slot], and only currentSoundSlot is treated as
 * active. saveQueuedSound and playQueuedSound bracket menus so background music can resume after
 * them.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
	private static int[] levelBars = {50, 30, 30, 90, 50};
	private static int[] levelBarSteps = {1, 1, 1, 1, 1};
	
	private static int[] menuTextIds = new int[]
			{ 313, 323 };
	
	private static int[] labelTextIds = new int[]
			{ 315, 327 };
	
	private static int[] hintTextIds = new int[]
			{
	316, 328
	};
	
	private static int[] infoTextIds = new int[]
			{ 317, 331 };
	
	static Graphics screenGraphics;
	
	/**
	 * Shared with other code; not read or written in the methods below.
	 */
	static int[] cellBufferA;
	
	static int stateB[];
	
	private static Sprite firstPairSprite;
	
	private static Sprite secondPairSprite;
	
	private static boolean overlayFlag;
	
	static BitmapFont smallFont;
	
	static BitmapFont mainFont;
	
	private static BitmapFont extraFont;
	
	static BitmapFont menuFont;
	
	static BitmapFont hudFont;
	
	static BitmapFont arrowImage;
	
	public static long timeStamp;
	
	private static long lastTime;
	
	/**
	 * Localised strings grouped by table; read through getStringAt(group, id).
	 */
	private static String[][] textTable;
	
	/**
	 * options[0] is the sound switch: 0 means sound on, and playSound returns at once for any
	 * other value.
	 */
	static int[] options;
	
	private static String[][] optionLabels;
	
	static int tickCount;
	
	private static int[] stringCodes;
	
	private static boolean resumeAllowed;
	
	private static int[] keyBuffer;
	
	/**
	 * Bitmask of the keys for this tick; each handler tests it against its own masks.
	 */
	static int keyState;
	
	private static int stateValue;
	
	private static int prevStateValue;
	
	private static int[] stateStack;
	
	private static BitmapFont arrowGlyphs[];
	
	private static int posX;
	
	private static int posY;
	
	private static int animFrame;
	
	private static int animTick;
	
	private static int animLimit;
	
	static boolean sessionActive;
	
	private static int menuOffsetX;
	
	private static int menuOffsetY;
	
	private static int priceDelta;
	
	private static int lastDirection;
	
	private static int selectedValue;
	
	private static int valueCount;
	
	/**
	 * Cursor into menuItems; in the file list it is the row within the visible window, not an
	 * index into fileIds.
	 */
	private static int menuIndex;
	
	private static int[] menuItems;
	
	private static int currentScreen;
	
	/**
	 * historyMenus and historySelections are parallel stacks; the entry at historyDepth - 1
	 * records the menu and row that opened the current dialog.
	 */
	private static int historyDepth;
	
	private static int[] historyMenus;
	
	private static int[] historySelections;
	
	/**
	 * fileIds, fileSizes and fileFlags are parallel, one entry per list row, and fileScrollOffset
	 * is the first row shown.
	 */
	private static int[] fileIds;
	
	private static int[] fileSizes;
	
	private static int[] fileFlags;
	
	private static int fileScrollOffset;
	
	static String[][] statLabels;
	
	/**
	 * Five rows by two columns; column 0 comes from the false variant of each Cache query and
	 * column 1 from the true variant.
	 */
	private static int[][] statValues;
	
	static BitmapFont frameSheet;
	
	private static int statsDrawCount;
	
	/**
	 * players, soundSlots, soundLoopCounts and soundPriorities are indexed by the same sound slot
	 * number.
	 */
	private static Player[] players;
	
	private static byte[][] soundSlots;
	
	private static int[] soundLoopCounts;
	
	private static int[] soundPriorities;
	
	/**
	 * Slot of the active Player, or -1 when none is active.
	 */
	private static int currentSoundSlot;
	
	/**
	 * Slot to resume after a menu closes; -1 means none, and playSound ignores it.
	 */
	private static int queuedSound;
	
	private static boolean soundBusy;
	
	/**
	 * Each row is a sequence of key masks; comboProgress holds the next expected step and
	 * comboDone latches a completed sequence.
	 */
	private static int[][] keyCombos;
	
	private static int[] comboProgress;
	
	private static boolean[] comboDone;
	
	/**
	 * One value per options row, passed to drawMenuRow as its value argument.
	 */
	private static byte[] optionValues;
    
	private static void drawStatusBar()
	{
		drawMessage(getStringAt(0, 78), 10, -1);
		fillRect(screenGraphics, 3350455, 13, 51, 219, 162);
		smallFont.setColor(0);
		// Depth is raised only around these two draws and lowered afterward, so the font leaves in
		// the state it arrived in.
		smallFont.setDepth(smallFont.getDepth() + 1);
		smallFont.drawText(screenGraphics, getStringAt(0, 79), 120, 56, 17,
				168);
		smallFont.drawShadowText(screenGraphics, getStringAt(0, 80), 36, 104,
				0);
		smallFont.setDepth(smallFont.getDepth() - 1);
	}
	private static void refreshStatistics()
	{
		if (Cache.useDefaultNames)
		{
			statLabels[0][0] = (String) new StringBuffer().append(getStringAt(0, 23))
					.append(" ").append(getStringAt(0, 21)).toString();
			statLabels[0][1] = (String) new StringBuffer().append(getStringAt(0, 23))
					.append(" ").append(getStringAt(0, 20)).toString();
		} else
		{
			statLabels[0][0] = Cache.progress.getTitle();
			statLabels[0][1] = Cache.bestRecord.getTitle();
		}
		statValues[0][0] = Cache.getProgress(false);
		statValues[0][1] = Cache.getProgress(true);
		// Percentage from integer division with a zero guard, e.g. counts[1][0]=3 and
		// counts[0][0]=4 give 300/4 = 75; an empty denominator gives 0, not an exception.
		if (Cache.counts[0][0] != 0)
			statValues[1][0] = (100 * Cache.counts[1][0]) / Cache.counts[0][0];
		else
			statValues[1][0] = 0;
		if (Cache.counts[0][1] != 0)
			statValues[1][1] = (100 * Cache.counts[1][1]) / Cache.counts[0][1];
		else
			statValues[1][1] = 0;
		// Rows 2 and 3 are raw counters; row 2 adds counter 2 and counter 6 together.
		statValues[2][0] = Cache.counts[2][0] + Cache.counts[6][0];
		statValues[2][1] = Cache.counts[2][1] + Cache.counts[6][1];
		statValues[3][0] = Cache.counts[8][0];
		statValues[3][1] = Cache.counts[8][1];
		statValues[4][0] = Cache.getRatio(false);
		statValues[4][1] = Cache.getRatio(true);
	}
	
	private static void drawStatisticsPage(int i)
	{
		statsDrawCount++;
		fillRect(screenGraphics, 1140015, 0, i + 67, 240, 98);
		// Row 0 is a framed header with a label and a value for each side; rows 1 to 4 share one
		// centred label with the two values at x 20 and 220.
		for (int l = 0; l < 5; l++)
		{
			if (l == 0)
			{
				frameSheet.setColor(1);
				frameSheet.drawFrameImage(screenGraphics, 4, 120, i + 65, 0);
				mainFont.setColor(0);
				mainFont.drawText(screenGraphics, statLabels[0][0], 110, i + 72, 10);
				mainFont.drawText(screenGraphics, (String) new StringBuffer()
						.append("").append(statValues[0][0]).toString(), 20, i + 72,
						6);
				mainFont.drawText(screenGraphics, statLabels[0][1], 130, i + 72, 6);
				mainFont.drawText(screenGraphics, (String) new StringBuffer()
						.append("").append(statValues[0][1]).toString(), 220, i + 72,
						10);
			} else
			{
				// Rows step 16 pixels: with i = 37, as passed by showStatistics, row 1 is at y 133
				// and row 4 at y 181.
				mainFont.drawText(screenGraphics, statLabels[l][0], 120, 80 + (l << 4) + i,
						3);
				mainFont.drawText(screenGraphics, (String) new StringBuffer()
						.append("").append(statValues[l][0]).toString(), 20, 80 + (l << 4)
						+ i, 6);
				mainFont.drawText(screenGraphics, (String) new StringBuffer()
						.append("").append(statValues[l][1]).toString(), 220, 80 + (l << 4)
						+ i, 10);
			}
		}
	}
	
	// value: -2 draws only the label, -1 shows the sound on/off text, otherwise the number
	private static void drawMenuRow(int x, int y, int w, int h, String name,
			boolean selected, int value)
	{
		frameSheet.setColor(1);
		if (selected)
		{
			frameSheet.drawFrameImage(screenGraphics, 3, x, y, 0);
			smallFont.setColor(0);
		} else
		{
			frameSheet.drawFrameImage(screenGraphics, 1, x, y, 0);
			smallFont.setColor(0);
		}
		// The label anchor sits 8 pixels inside the row's right edge, and it is used only for
		// label-only rows.
		int ix = x + w - 8;
		int iy = y + h / 2;
		if (value == -2)
		{
			smallFont.drawText(screenGraphics, name, ix, iy, 10);
			return;
		}
		int labelX = x + 134;
		screenGraphics.setColor(3417482);
		screenGraphics.fillRect(x + 146 - 2, y + 5, 90, 14);
		drawSpritePair(firstPairSprite, secondPairSprite, x + 146 + 17, y + 5 + 5, 45, selected);
		int valueX = x + 146 + 40;
		int valueY = iy;
		int textId = options[0] == 0 ? 27 : 28;
		String s = String.valueOf(value);
		if (value == -1)
		{
			s = getStringAt(0, textId);
		}
		// The cleared box is sized from string 28, not from s, so the same box is used whichever
		// sound text is shown.
		int sw = mainFont.getWidth(getStringAt(0, 28));
		int sh = mainFont.getHeight();
		fillRect(screenGraphics, 3417482, valueX - (sw >> 1), valueY - (sh >> 1), sw, sh);
		mainFont.setColor(0);
		mainFont.drawText(screenGraphics, s, valueX, valueY, 3);
		// The sound row draws its label in smallFont; numeric rows use mainFont.
		if (value == -1)
		{
			smallFont.drawText(screenGraphics, name, labelX, iy, 10);
			return;
		}
		mainFont.drawText(screenGraphics, name, labelX, iy, 10);
	}
	
	private static void drawMenuItems(int x, int y, int strGroup)
	{
		if (menuItems == null || menuItems.length == 0)
			return;
		int w = frameSheet.getCellWidth(1);
		int h = frameSheet.getCellHeight(1);
		// Rows stack one pixel apart, so row l starts at y + l*(h+1).
		int h1 = h + 1;
		for (int l = 0; l < menuItems.length; l++)
		{
			int resId = menuItems[l];
			// Item 114 is the sound toggle and gets -1 to show its on/off text; every other item
			// is label-only.
			drawMenuRow(0, y + (h1 * l), w, h, getStringAt(strGroup, resId),
					menuIndex == l, resId == 114 ? -1 : -2);
		}
	}
    
	private static void handleKeyInput()
	{
	    if (menuItems != null)
	    {
	        // Cursor moves wrap around, so going down from the last item returns to 0 and going up
	        // from 0 goes to the last item.
	        if ((keyState & 0x8100) != 0)
	        {
	            menuIndex++;
	            if (menuIndex >= menuItems.length)
	            {
	                menuIndex = 0;
	            }
	        }
	        else
	        if ((keyState & 0x4004) != 0)
	        {
	            menuIndex--;
	            if (menuIndex < 0)
	            {
	                menuIndex = menuItems.length - 1;
	            }
	        }
	        else
	        if ((keyState & 0x50020) != 0)
	        {
                // Confirm-type keys look up the chosen item's resource id and open the screen
                // mapped to it; unmapped ids fall through to the checks below.
                switch (menuItems[menuIndex])
                {
	                case 34:
	                {
	                    pushState2(26);
	                    return;
	                }
	                case 78:
	                {
	                    pushState2(27);
	                    return;
	                }
	                case 112:
	                {
	                    // Closing the menu pops both state stacks, then resumes the music saved
	                    // when it opened.
	                    popState();
	                    popState2();
	                    playQueuedSound();
	                    return;
	                }
	                case 113:
	                case 119:
	                {
	                    pushState2(21);
	                    return;
	                }
	                case 115:
	                {
	                    pushState2(22);
	                    return;
	                }
	                case 117:
	                {
	                    pushState2(23);
	                    return;
	                }
	                case 118:
	                {
	                    pushState2(29);
	                    return;
	                }
	                case 226:
	                {
	                    pushState2(63);
	                    int count = Intro.count();
	                    int k = 0;
	                    fileIds = null;
	                    fileSizes = null;
	                    // Both arrays are rebuilt to Intro.count() entries and the cursor and
	                    // scroll start from the top.
	                    fileIds = new int[count];
	                    fileSizes = new int[count];
	                    for (int l = 0; l < count; l++)
	                    {
	                        fileIds[l] = Intro.idAt(l);
	                        fileSizes[l] = Intro.sizeOf(l);
	                    }
	                    fileScrollOffset = 0;
	                    menuIndex = k;
	                    return;
	                }
	                case 227:
	                {
	                    pushState2(64);
	                    fileScrollOffset = 0;
	                    return;
	                }
	                default:
	                    break;
	            }
	        }
	    }
		// Side keys either flip the sound switch on item 114 or step selectedValue on screen 26.
		if ((keyState & 0x3050) != 0)
		{
			if (menuItems != null && menuItems[menuIndex] == 114)
			{
				// Turning sound on plays slot 3 right away; turning it off stops whatever is
				// playing.
				options[0] = options[0] == 0 ? 1 : 0;
				if (options[0] == 0)
				{
					playSound(3, false);
				} else
					stopCurrentSound();
			} else if (currentScreen == 26)
			{
				if ((keyState & 0x1010) != 0)
				{
					selectedValue--;
				} else
				{
					selectedValue++;
				}
				// Adding valueCount before the modulo keeps the result non-negative, e.g. 0 - 1
				// with valueCount 4 gives 3; valueCount must be non-zero.
				selectedValue = (valueCount + selectedValue) % valueCount;
			}
		}
		
		// Back key: screen 24 restarts the level, screens 20, 25 and 28 leave both stacks and
		// resume music, and any other screen pops one state.
		if ((keyState & 0x20000) != 0)
		{
			if (currentScreen == 24)
			{
				resetLevel(true, 3);
				resetState();
				return;
			}
			if (currentScreen != 20 && currentScreen != 25 && currentScreen != 28)
			{
				popState();
				return;
			}
			popState2();
			popState();
			playQueuedSound();
			return;
		}
		
		if ((keyState & 0x40000) != 0)
		{
			switch (currentScreen)
			{
				case 21:
				{
					clearKeyState();
					// The top history entry holds the menu and row that opened this dialog, which
					// tells whether it came from item 113.
					int menuType = historyDepth < 1 ? -1 : historyMenus[historyDepth - 1];
					int optionIndex = historyDepth < 1 ? -1 : historySelections[historyDepth - 1];
					if (selectTable(menuType)[optionIndex] == 113)
					{
						resetState();
						return;
					}
					// With any last state other than 16 the player is asked to confirm on screen
					// 24 before the stage is reloaded.
					if (Cache.lastState != 16)
					{
						pushState2(24);
						return;
					}
					boolean flag = true;
					reloadStage(true, false);
					resetLevel(true, 3);
					GameData2.clearState();
					closeMenu();
					return;
				}
				case 23:
					stopCurrentSound();
					GloftWT09.quitApp();
					return;
				case 24:
					resetState();
					return;
				case 29:
					stopCurrentSound();
					lastDirection = -1;
					// The price delta is computed before Cache.reset and the record resets, which
					// run next.
					priceDelta = computePriceDelta();
					Cache.reset();
					resetRecord(4);
					resetRecord(5);
					closeMenu();
					enterStage(26);
					break;
				default:
					break;
			}
		}
	}

	private static void resetState()
	{
		// Resume is disabled only while a session is active; the rest runs in every case.
		if (sessionActive)
			resumeAllowed = false;
		stopCurrentSound();
		Cache.reset();
		GameData2.clearState();
		pushState(4);
	}

	private static Player createPlayerFromBytes(byte ab[])
	{
		if (ab == null)
			return null;
		// Arrays shorter than the header checks throw inside the try and produce null, just as an
		// unsupported format does.
		try
		{
			// "RIFF" header marks WAV data, "#!AMR" marks AMR, anything else is MIDI
			String s = "audio/midi";
			if (ab[0] == 82 && ab[1] == 73 && ab[2] == 70 && ab[3] == 70)
				s = "audio/x-wav";
			else if (ab[0] == 35 && ab[1] == 33 && ab[2] == 65 && ab[3] == 77
					&& ab[4] == 82)
				s = "audio/amr";
			// Failures are reported as null, so callers must check for it before using the Player.
			return Manager.createPlayer(new ByteArrayInputStream(ab), s);
		} catch (Exception exception)
		{
			return null;
		}
	}

	private static void releaseSound(int i)
	{
		if (i < 0)
			return;
		if (i > -1 && players != null && players[i] != null)
		{
			try
			{
				// The Player is deallocated before it is closed, and the slot is cleared even if
				// either call throws.
				players[i].deallocate();
				players[i].close();
				players[i] = null;
			} catch (Exception _ex)
			{
			}
			players[i] = null;
		}
		// The sound bytes are dropped too, so the slot cannot be played again until soundSlots[i]
		// is refilled.
		soundSlots[i] = null;
	}

	private static void saveQueuedSound()
	{
		// The active slot is remembered only if it is really playing and is not one of slots 2 to
		// 4; it is then stopped either way.
		if (isSoundPlaying(currentSoundSlot) && (currentSoundSlot < 2 || currentSoundSlot > 4))
			queuedSound = currentSoundSlot;
		stopCurrentSound();
	}

	private static void playQueuedSound()
	{
		playSound(queuedSound, false);
		queuedSound = -1;
	}

	static void stopSound(int soundID)
	{
		// A failed stop still closes the Player and clears its entry, so the slot never keeps a
		// broken Player.
		if (soundID > -1 && players != null && players[soundID] != null)
			try
			{
				players[soundID].stop();
				players[soundID].deallocate();
				players[soundID].close();
				players[soundID] = null;
			} catch (Exception _ex)
			{
				(new StringBuffer()).append("STOP SOUND ").append(soundID)
						.append(" FAIL").toString();
				players[soundID].close();
				players[soundID] = null;
			}
	}

	static void stopCurrentSound()
	{
		// Without soundBusy this does nothing and currentSoundSlot stays as it is.
		if (!soundBusy)
		{
			return;
		} else
		{
			stopSound(currentSoundSlot);
			currentSoundSlot = -1;
			return;
		}
	}

	private static boolean isSoundPlaying(int soundID)
	{
		if (soundID > -1 && players != null && players[soundID] != null)
			try
			{
				// 400 is Player.STARTED, so a realized or prefetched Player counts as not playing.
				if (players[soundID].getState() != 400 )
					return false;
				return true;
			} catch (Exception _ex)
			{
				return false;
			}
		return false;
	}

	// Replaces the current sound only when it is missing, stopped or of higher priority value
	static void playSound(int soundID, boolean flag)
	{
		if (soundID < 0 || options[0] != 0)
			return;
		int i = currentSoundSlot;
		if (soundID < -1 && i == soundID)
			try
			{
				if (players[i].getState() == 400 )
					return;
			} catch (Exception _ex)
			{
			}
		// A true flag from the caller forces a restart; otherwise a new sound plays only when
		// nothing is active, the active Player is gone or not started, or the priority check
		// allows it.
		if (i < 0)
			flag = true;
		else if (soundPriorities[i] > soundPriorities[soundID])
			flag = true;
		else
			try
			{
				if (players[i] == null
						|| players[i].getState() != 400 )
					flag = true;
			} catch (Exception _ex)
			{
				flag = true;
			}
		if (i >= 0 && flag && i != soundID)
			stopSound(i);
		try
		{
			if (flag)
			{
				// Replaying the same slot only calls start again; any other slot gets a new Player
				// built from its bytes, which is realized, prefetched and given its loop count
				// first.
				if (i != soundID)
				{
					players[soundID] = createPlayerFromBytes(soundSlots[soundID]);
					if (players[soundID] == null)
					{
						System.out.println("Sound not created right");
						return;
					}
					currentSoundSlot = soundID;
					try
					{
						// 200 is Player.REALIZED; realize is skipped when the Player is already in
						// that state.
						if (players[soundID].getState() != 200)
							players[soundID].realize();
					} catch (Exception _ex)
					{
						players[soundID].realize();
					}
					players[soundID].prefetch();
					players[soundID].setLoopCount(soundLoopCounts[soundID]);
				}
				players[soundID].start();
			}
		} catch (Exception exception1)
		{
			exception1.printStackTrace();
		}
	}

	static void stopAllSound(int param)
	{
		playSound(-1, false);
	}

	// Advances the key sequence; returns true once the whole sequence was entered
	static boolean advanceKeyCombo(int comboIndex)
	{
		// A matching key advances the sequence; any other non-zero key restarts it from step 0,
		// and a tick with no key leaves the progress unchanged.
		if ((keyState & keyCombos[comboIndex][comboProgress[comboIndex]]) != 0)
		{
			comboProgress[comboIndex]++;
			// On completion progress wraps to 0 and comboDone stays true until clearComboDone is
			// called.
			if (comboProgress[comboIndex] == keyCombos[comboIndex].length)
			{
				comboProgress[comboIndex] = 0;
				comboDone[comboIndex] = true;
				return true;
			}
		} else if (keyState != 0)
		{
			comboProgress[comboIndex] = 0;
		}
		return false;
	}

	static boolean isComboDone(int comboIndex)
	{
		return comboDone[comboIndex];
	}

	static void clearComboDone(int comboIndex)
	{
		comboDone[comboIndex] = false;
	}

	private static void drawOptionList()
	{
		drawDialog(getStringAt(0, 95), 10, -1, null);
		int x = 0;
		// Option rows start at y 174 and draw labels from string group 2 with their own
		// optionValues entry.
		int y = 174;
		int w = frameSheet.getCellWidth(1);
		int h = frameSheet.getCellHeight(1);
		int h1 = h + 1;
		for (int l = 0; l < menuItems.length; l++)
		{
			drawMenuRow(x, y + (h1 * l), w, h,
					getStringAt(2, menuItems[l]), menuIndex == l,
					optionValues[l]);
		}
	}

	static void showStatistics()
	{
		refreshStatistics();
		drawStatisticsPage(37);
	}
	
	static void drawFileSelector()
	{
		// When Intro has an entry to show, one line is drawn at the bottom of the screen;
		// otherwise a new pair is picked and selected for later frames.
		if (Intro.hasNext())
		{
			Intro.advance();
			int i[] = Intro.current();
			String s;
			// i[1] == 0 shows a localised string; any other value builds the name plus a value,
			// with ids 13 and 14 shown as time and id 4 followed by the label for options[4].
			if (i[1] == 0)
			{
				s = getStringAt(0, Intro.idAt(i[0]));
			} else
			{
				int j = Intro.valueOf(i[0]);
				if (i[0] != 4)
					if (i[0] == 13 || i[0] == 14)
						s = Intro.nameOf(i[0]) + formatTime(j);
					else
						s = (String) new StringBuffer().append(Intro.nameOf(i[0])).append(j).toString();
				else
					s = (new StringBuffer()).append(Intro.nameOf(i[0])).append(" ").append(j).append(" ").append(optionLabels[4][options[4]]).toString();
			}
			arrowImage.drawFrameImage(screenGraphics, 17, 120, 305, 0);
			mainFont.setColor(0);
			mainFont.drawText(screenGraphics, s, 120, 305, 3, 105);
			if (Intro.hasMore())
				Intro.consume();
			return;
		}
		int next[];
		if ((next = Intro.pick(0, 2)) == null)
			return;
		Intro.select(next[0], next[1]);
	}

	static void loadFileList(int i, int j) {
		int k;
		int entries[] = Intro.lookup(1, j);
		// Entries come in id/flag pairs, so the row count is half the array length, and a null
		// result gives an empty list.
		int l = entries != null ? entries.length >> 1 : 0;
		fileIds = null;
		fileSizes = null;
		fileIds = new int[l];
		fileSizes = new int[l];
		fileFlags = new int[l];
		for (k = 0; k < l; k++) {
			fileIds[k] = entries[k << 1];
			fileFlags[k] = entries[(k << 1) + 1];
			// j chooses the number shown in each row: Intro.valueOf when non-zero, Intro.sizeOf
			// when zero.
			fileSizes[k] = j != 0 ? Intro.valueOf(fileIds[k]) : Intro
					.sizeOf(fileIds[k]);
		}

		fileScrollOffset = 0;
		menuIndex = 0;
	}

	static void drawFileDetails(int i, int j) {
		fillRect(screenGraphics, 1532802, 20, 60, 200, 200);
		smallFont.setColor(0);
		smallFont.drawTextAt(getStringAt(0, j + 226),
				120, 72, 3);
		smallFont.drawText(screenGraphics,
				(new StringBuffer()).append("").append(Intro.total).append(
						" ").append(getStringAt(0, 230)).toString(),
				(220 - 2), 240, 24);

		String s = (String) new StringBuffer().append(
				getStringAt(0, 232)).append(
				getStringAt(0, (233 + Intro.stage())))
				.toString();
		smallFont.drawText(screenGraphics, s, 23, 240, 20);

		mainFont.setColor(0);
		mainFont.drawText(screenGraphics, getStringAt(2, j + 106), 120,
				107, 3, 180);

		int k = fileIds.length;
		// At most three rows are shown; longer lists get a scroll bar and scroll instead.
		int l = k > 3 ? 1 : 0;
		int i1 = k;
		if (l != 0) {
			// scroll bar for lists longer than three rows
			i1 = 3;
			// Thumb height is 75/k and the travel is 81 - height - 2, e.g. k=5 gives a 15-pixel
			// thumb that moves 64*offset/2, so at offset 2 it starts at y 205.
			int j1 = 75 / k;
			int k1 = 81 - j1 - 2;
			fillScreenRect(0, 212, 140, 5, 81);
			fillScreenRect(16776960, 213, k1 * fileScrollOffset / (k - 3)
					+ 140 + 1, 3, j1);
		}

		// The cursor is clamped to the visible rows; pushing past the top or bottom edge scrolls
		// the window by one instead, stopping at the first and last entries.
		if ((keyState & 0x4004) != 0) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 0;
				if (fileScrollOffset > 0)
					fileScrollOffset--;
			}
		} else if ((keyState & 0x8100) != 0) {
			menuIndex++;
			if (menuIndex > i1 - 1) {
				menuIndex = i1 - 1;
				if (menuIndex + fileScrollOffset < k - 1)
					fileScrollOffset++;
			}
		}

		for (int l1 = 0; l1 < i1; l1++) {
			int i2 = fileScrollOffset + l1;
			fillScreenRect(1524562, 23, 140 + (l1 * 28), 216 - 30,
					56 - 31);
			if (menuIndex == l1) {
				screenGraphics.setColor(16776960);
				screenGraphics.drawRect(22, 140
						+ (l1 * 28) - 1, 187, 26);
			}
			String s1;
			// A flag of 0 means the name comes from the string table; otherwise Intro supplies it
			// directly.
			if (i2 < fileFlags.length && fileFlags[i2] == 0)
				s1 = getStringAt(0, Intro.idAt(fileIds[i2]));
			else
				s1 = Intro.nameOf(fileIds[i2]);
			mainFont.drawText(screenGraphics, s1.toUpperCase(), 25, 142
					+ (l1 * 28), 20, 150);

			// Only the low 16 bits of the stored size are shown.
			s1 = (new StringBuffer()).append("")
					.append(fileSizes[fileScrollOffset + l1] & 65535)
					.append(" ").append(getStringAt(0, 230)).toString();
			mainFont.drawText(screenGraphics, s1, (220 - 15),
					(140 + 15) + (l1 * 28), 24);
		}
	}

	// Formats as hh:mm, "--" for no value
	private static String formatTime(int i) {
		String s = "";
		// 0 and 32767 both mean no value. Others are taken as ten-second units, e.g. 450 gives
		// 4500 seconds, so 1 hour and 75 % 60 = 15 minutes, shown as hours:minutes after
		// padNumber.
		if (i != 0 && i != 32767) {
			int j = i * 10;
			int k = j / 60 % 60;
			int l = j / 3600;
			s = (new StringBuffer()).append("").append(padNumber(l, 2))
					.append(":").append(padNumber(k, 2)).toString();
		} else {
			s = "--";
		}
		return s;
	}
	
}
