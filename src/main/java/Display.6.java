/*
 * Runs the front-end menu screens of a game on a fixed 128 by 160 pixel canvas. All menu state is
 * static, and menuState selects the screen. paintMenu switches on menuState to draw the current
 * screen through the shared screenGraphics and SpriteFont objects, and updateMenu switches on it
 * to read the keysPressed bit mask and move selectedIndex, scrollTop, listTop or settings. The two
 * methods talk only through this state: redrawAll, set while updating, makes the next paint redraw
 * the whole background instead of only the highlighted row. Screen changes go through openMenu,
 * setNextState, goBack and switchState, and changed options are written out at once through
 * saveData.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas subclass whose menu state lives entirely in static fields, shared by the drawing and
 * input methods below.
 */
public final class Display extends Canvas implements Runnable {
    private static int baseColor = 716130;
    private static int frameDelay;
    private static int[] startValues = {50, 30, 30, 63, 50};
    private static int[] titleStringIds = {319, 328};
    private static int[] infoStringIds = {321, 332};
    private static int[] hintStringIds = {322, 334};
    // maps an options-menu row to its slot in the settings array
    private static int[] optionSettingIndex = {0, 4, 5, 6};
    /**
     * Offsets used when looking up strings by table and id.
     */
    static short[] stringOffsets;
    static Graphics screenGraphics;
    private static Animation menuAnimation;
    static SpriteFont menuFont;
    private static SpriteFont titleFont;
    static SpriteFont bodyFont;
    private static SpriteFont auxSprite;
    static SpriteFont borderSprite;
    static SpriteFont iconSprite;
    static SpriteFont smallFont;
    private static SpriteFont panelSprite;
    public static long timeStamp;
    static int[] gameOptions;
    /**
     * Option values indexed through optionSettingIndex: slot 0 switches music on or off in the
     * options screen, and slot 4 receives pendingSetting.
     */
    static int[] settings;
    static int settingValue;
    public static int homeTeam;
    public static int awayTeam;
    private static int loadStep;
    static int frameCounter;
    private static int menuMode;
    private static int[] rowValues;
    private static boolean showNewBadge;
    private static int[] itemValues;
    private static boolean startRequested;
    private static int menuResult;
    private static boolean matchPaused;
    static int keysPressed;
    private static int scrollOffset;
    private static int viewTop;
    private static int viewHeight;
    private static int viewWidth;
    static int menuCounter;
    private static int cursorY;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelStep;
    private static int panelTimer;
    static boolean gameActive;
    private static int[] teamIds;
    private static Animation upArrow;
    private static Animation downArrow;
    private static Animation leftButton;
    private static Animation rightButton;
    /**
     * In the main and options menus this is an absolute index into menuItems; in list screens 63
     * and 64 it is the row inside the visible window, and the entry shown is listTop plus this
     * value.
     */
    private static int selectedIndex;
    /**
     * Index of the first main-menu item drawn when there are more than eight items; kept so that
     * selectedIndex stays between scrollTop and scrollTop + 7.
     */
    private static int scrollTop;
    private static int[] menuItems;
    private static int menuState;
    /**
     * Set when the whole screen must be repainted; cleared after a paint, which otherwise redraws
     * only the rows that change.
     */
    private static boolean redrawAll;
    /**
     * Item last acted on in the main menu; the new-game screen reads it to pick its save record (6
     * selects record 6, any other value record 3).
     */
    static int chosenItem;
    /**
     * Row, and the pixel position below, where item 299 was last drawn, so its blinking badge can
     * be repainted alone.
     */
    private static int badgeRow;
    private static int badgeX;
    private static int badgeY;
    /**
     * Negative while the main menu takes navigation keys; zero makes the next update act on the
     * highlighted item; positive values count down by one per update and force full redraws, and
     * paint shows a partial highlight frame while they last.
     */
    private static int selectAnimStep;
    /**
     * -1 means nothing pending; any other value is copied into settings[4] at the next main-menu
     * update.
     */
    static int pendingSetting;
    private static String[][] optionLabels;
    private static int[] settingSelections;
    private static int[] settingFlags;
    private static String[][] settingLabels;
    /**
     * Horizontal text position for the selected entry of list screen 63, kept between 0 and
     * textScrollMax - 1 by the left and right keys.
     */
    private static int textScroll;
    private static int textScrollMax;
    /**
     * Entry whose text is currently laid out in entryLines; -1 after leaving the screen, so the
     * text is laid out again next time.
     */
    private static int shownEntry;
    private static String[] entryLines;
    private static int listTop;
    private static boolean saveExists;
    /**
     * Score popup slides in while popupX is negative and stays on screen while popupTimer is 0 or
     * more.
     */
    private static int popupX;
    private static int popupY;
    private static int popupTimer;

    /**
     * Draws the screen for the current menuState, and for the main menu also plays its small
     * per-frame animations: the selection highlight, the blinking badge and the sliding score
     * popup. Several screens repaint their background only when redrawAll is set, so this method
     * must be called every frame after updateMenu.
     */
    private static void paintMenu() {
        switch (menuState) {
            case 1:
            case 50:
                {
                    Graphics graphics = screenGraphics;
                    // State 50 reuses this case to show a single text block for menuItems[0] and
                    // skips the rest of the menu.
                    if (menuState == 50) {
                        String text = getString(0, menuItems[0]);
                        setTitle((String) null, 14, 13);
                        drawTextBlock(text, -1, -1, -1, -1);
                        break;
                    }
                    // The background and frame are redrawn only on a full redraw; the rows below
                    // are repainted every frame on top of them.
                    if (redrawAll) {
                        setTitle((String) null, -1, 11);
                        iconSprite.drawFrame(screenGraphics, 5, 0, 11, 0);
                        borderSprite.drawFrame(screenGraphics, 26, 0, 0, 0);
                        iconSprite.drawFrame(screenGraphics, 1, 0, 105, 0);
                        iconSprite.drawFrame(screenGraphics, 6, 0, 0, 0);
                    }
                    titleFont.setPalette(0);
                    titleFont.drawTitleString(screenGraphics, getString(0, 94).toUpperCase(), 37, 5, 0);
                    screenGraphics.setClip(0, 0, 128, 160);
                    // At most eight rows fit on screen; with 11 items, scrollTop ranges from 0 to
                    // 3 and the rows show items scrollTop to scrollTop + 7.
                    int visibleRows = 8 < menuItems.length ? 8 : menuItems.length;
                    for (int row = 0; row < visibleRows; row++) {
                        // Rows step 13 px down and 7 px right, giving a diagonal layout: row 3 is
                        // at y 76 with its text at x 47.
                        int rowY = 37 + row * 13;
                        int textX = 26 + row * 7;
                        int item = menuItems[row + scrollTop];
                        int labelWidth;
                        // Label widths are rounded up to at least 24 or 32 px: a width of 20
                        // becomes 24, 28 becomes 32, and 40 stays 40.
                        if ((labelWidth = menuFont.getStringWidth(getString(1, item))) < 24) {
                            labelWidth = 24;
                        } else if (labelWidth < 32) {
                            labelWidth = 32;
                        }
                        // labels running past the screen edge are drawn scrolling inside a clip
                        boolean scrolling = false;
                        // For row 7 the text starts at x 75, so a 60 px label would reach 135; it
                        // is cut to 53 px and drawn as scrolling text inside a clip.
                        if (textX + labelWidth > 128) {
                            labelWidth = 128 - textX;
                            scrolling = true;
                        }
                        // Highlighted row: a partial frame while selectAnimStep is positive,
                        // otherwise the full selected frame.
                        if (selectedIndex == row + scrollTop) {
                            if (selectAnimStep > 0) {
                                iconSprite.drawPartialFrame(screenGraphics, 11,
                                        iconSprite.getFrameWidth(11) - selectAnimStep - 1, 20, rowY);
                                titleFont.setPalette(1);
                            } else {
                                iconSprite.drawFrame(screenGraphics, 3, 20 + row * 7, rowY, 0);
                                titleFont.setPalette(2);
                            }
                            titleFont.setPalette(2);
                        } else {
                            iconSprite.drawFrame(screenGraphics, 2, 20 + row * 7, rowY, 0);
                            menuFont.setPalette(1);
                        }
                        // Item 299 is drawn in palette 5, with the same clipping and scrolling
                        // rule as the other labels.
                        if (item == 299) {
                            menuFont.setPalette(5);
                            if (scrolling) {
                                screenGraphics.setClip(textX, rowY + 5 - 5, labelWidth, bodyFont.getLineHeight() + 10);
                                drawColumnText(menuFont, getString(1, item), textX, rowY + 5, 0, 1);
                                screenGraphics.setClip(0, 0, 128, 160);
                            } else {
                                menuFont.drawString(graphics, getString(1, item), textX, rowY + 5, 20);
                            }
                            menuFont.setPalette(1);
                        } else if (scrolling) {
                            screenGraphics.setClip(textX, rowY + 5 - 5, labelWidth, bodyFont.getLineHeight() + 10);
                            drawColumnText(bodyFont, getString(1, item), textX, rowY + 5, 0, 1);
                            screenGraphics.setClip(0, 0, 128, 160);
                        } else {
                            menuFont.drawString(graphics, getString(1, item), textX, rowY + 5, 20);
                        }
                        // Remembers where item 299 sits so the badge can be drawn next to it.
                        if (item == 299) {
                            badgeRow = row;
                            badgeX = 5 + row * 7;
                            badgeY = rowY + 3;
                        }
                    }
                    redrawAll = false;
                    // The badge is drawn only while the remembered row still holds item 299 after
                    // scrolling; its small area is first repainted with the background so the
                    // previous blink frame disappears.
                    if (showNewBadge && menuItems[badgeRow + scrollTop] == 299) {
                        screenGraphics.setClip(badgeX - 4, badgeY, 18, 8);
                        setTitle((String) null, -1, 11);
                        iconSprite.drawFrame(screenGraphics, 1, 0, 105, 0);
                        screenGraphics.setClip(0, 0, 128, 160);
                        // blinking badge
                        if (frameCounter % 7 < 5) {
                            // frameCounter % 7 is 0 to 4 on five frames of every seven, so the
                            // badge is shown on those and hidden on the other two.
                            iconSprite.drawFrame(screenGraphics, 84, badgeX - 4, badgeY, 0);
                        }
                    }
                    // popupTimer drops by one per paint; when it reaches 0 a full redraw is
                    // requested so the next frame erases the popup, and at -1 it is no longer
                    // drawn.
                    if (popupTimer >= 0) {
                        fillPanel(screenGraphics, 1613039, popupX, popupY, 65, 7);
                        fillPanel(screenGraphics, 5486335, popupX, popupY + 7, 65, 8);
                        bodyFont.setPalette(0);
                        bodyFont.drawString(screenGraphics, "" + Profile.score + " " + getString(0, 234),
                                popupX + 32, popupY + 1, 17);
                        String rankText = getString(0, 236) + getString(0, 237 + Profile.getRank());
                        bodyFont.drawString(screenGraphics, rankText, popupX + 1, popupY + 9, 20);
                        // slide the popup in from the left
                        if (popupX < 0 && (popupX += 2) > 0) {
                            // popupX moves 2 px per frame and is clamped to 0: from -5 it goes to
                            // -3, then -1, then 1, which becomes 0.
                            popupX = 0;
                        }
                        if (popupTimer == 0) {
                            redrawAll = true;
                        }
                        popupTimer--;
                    }
                    borderSprite.setPalette(0);
                    // Scroll arrows appear only when the menu has more than eight items; each is
                    // drawn inside its own clip after that area is repainted.
                    if (menuItems.length > 8) {
                        screenGraphics.setClip(72, 34, 9, 8);
                        setTitle((String) null, -1, 11);
                        upArrow.drawAt(72, 34);
                        screenGraphics.setClip(72, 127, 9, 8);
                        setTitle((String) null, -1, 11);
                        downArrow.drawAt(72, 127);
                    }
                    // Hint bar at the bottom: cleared with a fill, then the hint text for the
                    // selected item is drawn at y 143.
                    screenGraphics.setClip(0, 140, 128, 9);
                    setTitle((String) null, -1, 11);
                    fillArea(screenGraphics, 2174723, 0, 140, 128, 9);
                    int hintShift = 0;
                    // When the platform check is off, items from index 3 on use the hint one id
                    // later.
                    if (selectedIndex >= 3 && !Platform.isEnabled()) {
                        hintShift = 1;
                    }
                    // Index 0 uses 306 plus the shift, index 1 uses 305 plus the shift, indexes 2
                    // to 4 use 305 plus index plus shift, and 5 or more add 2 more; for example,
                    // index 3 with the platform off gives 309, and index 5 with it on gives 312.
                    int hintId = 305 + selectedIndex + hintShift;
                    if (selectedIndex == 0) {
                        hintId = hintShift + 306;
                    } else if (selectedIndex == 1) {
                        hintId = hintShift + 305;
                    } else if (selectedIndex >= 5) {
                        hintId += 2;
                    }
                    drawColumnText(bodyFont, getString(1, hintId), 128, 143, 0, 4);
                    return;
                }
            case 2:
                drawOptionsMenu();
                return;
            case 4:
                setTitle(getString(0, 4), 10, 11);
                drawTextPage(0, 65, 0);
                return;
            case 5:
            case 6:
                {
                    // States 5 and 6 share one layout of 13 px rows starting at y 55 and differ
                    // only in their title string.
                    setTitle(getString(1, menuState == 5 ? 17 : 24), 10, 11);
                    int rowY = 55;
                    for (int i = 0; i < menuItems.length; i++) {
                        drawMenuRow(menuItems[i], null, 0, rowY, 117, -1, -1, selectedIndex == i, true);
                        rowY += 13;
                    }
                    fillArea(screenGraphics, 2174723, 0, 140, 128, 9);
                    return;
                }
            case 11:
            case 60:
            case 61:
                drawNewGameScreen();
                return;
            case 26:
                drawInfoPage();
                return;
            case 27:
                drawInfoDetails();
                return;
            // Text page with a footer showing the profile rank, left-aligned, and the score,
            // right-aligned.
            case 62:
                {
                    setTitle(getString(1, 14), 10, 11);
                    drawTextPage(0, 50, 0);
                    iconSprite.drawFrame(screenGraphics, 90, 0, 135, 0);
                    String rankText = getString(0, 236) + getString(0, 237 + Profile.getRank());
                    bodyFont.drawString(screenGraphics, rankText, 5, 137, 20);
                    bodyFont.drawString(screenGraphics, "" + Profile.score + " " + getString(0, 234), 123, 137, 24);
                    return;
                }
            case 63:
                drawScrollListScreen();
                return;
            case 64:
                drawPagedListScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Applies one frame of key input to the current menu screen and starts screen changes. It
     * reads keysPressed, in which each group of bits stands for a key, and changes the state that
     * paintMenu draws from.
     */
    private static void updateMenu() {
        switch (menuState) {
            case 1:
            case 50:
                // A pending value is applied before any key is handled, so the main menu always
                // sees the current settings[4].
                if (pendingSetting != -1) {
                    settings[4] = pendingSetting;
                    pendingSetting = -1;
                }
                if (menuState == 50) {
                    // Confirm screen 50: one key bit goes back, another ends the application.
                    if ((keysPressed & 0x20000) != 0) {
                        goBack();
                        break;
                    }
                    if ((keysPressed & 0x40000) != 0) {
                        GloftWT09.exitApp();
                        break;
                    }
                } else if (selectAnimStep < 0) {
                    // up
                    if ((keysPressed & 0x4004) != 0) {
                        selectedIndex--;
                        // Moving up from the first item wraps to the last item and scrolls so the
                        // last page is shown: with 11 items this gives scrollTop 3 and
                        // selectedIndex 10.
                        int visibleRows = 8 < menuItems.length ? 8 : menuItems.length;
                        if (selectedIndex < 0) {
                            scrollTop = menuItems.length - visibleRows;
                            selectedIndex = menuItems.length - 1;
                        } else if (selectedIndex < scrollTop) {
                            scrollTop--;
                        }
                        playSound(0);
                        break;
                    }
                    // down
                    if ((keysPressed & 0x8100) != 0) {
                        // Moving down past the last item wraps to the top; the list scrolls by one
                        // once the selection passes scrollTop + 7.
                        if (++selectedIndex > menuItems.length - 1) {
                            selectedIndex = 0;
                            scrollTop = 0;
                        } else if (selectedIndex >= scrollTop + 8) {
                            scrollTop++;
                        }
                        playSound(0);
                        break;
                    }
                    // select
                    if ((keysPressed & 0x50020) != 0) {
                        // Selecting does not act at once: a zero step makes the next update run
                        // the item's action.
                        selectAnimStep = 0;
                        break;
                    }
                } else if (selectAnimStep == 0) {
                    // Remembered before the action, because later screens read chosenItem.
                    chosenItem = menuItems[selectedIndex];
                    switch (menuItems[selectedIndex]) {
                        case 4:
                        case 8:
                            resetMatchData();
                            // The arguments to pickRandom depend on whether gameOptions[0] is at
                            // least 2; the loop draws awayTeam again until it differs from
                            // homeTeam, so the range must give at least two results or the loop
                            // never ends.
                            homeTeam = pickRandom(gameOptions[0] >= 2 ? 18 : 0, (gameOptions[0] >= 2 ? 8 : 10) - 1);
                            while ((awayTeam = pickRandom(gameOptions[0] >= 2 ? 18 : 0,
                                    (gameOptions[0] >= 2 ? 8 : 10) - 1)) == homeTeam) {}
                            startQuickMatch();
                            break;
                        case 5:
                            resetMenuData();
                            openMenu(7);
                            setNextState(51);
                            break;
                        case 6:
                            menuAnimation = createAnimation();
                            openMenu(11);
                            setNextState(53);
                            break;
                        case 7:
                            openMenu(11);
                            setNextState(20);
                            break;
                        case 9:
                            setNextState(30);
                            break;
                        case 10:
                            openMenu(12);
                            setNextState(10);
                            break;
                        case 11:
                            resetMenuData();
                            openMenu(2);
                            setNextState(8);
                            break;
                        case 12:
                            openMenu(4);
                            break;
                        case 13:
                            setNextState(9);
                            break;
                        case 14:
                            openMenu(62);
                            break;
                        case 15:
                            openMenu(50);
                            return;
                        case 299:
                            // Item 299 sets selectAnimStep back to -1 itself after changing state.
                            switchState(58);
                            selectAnimStep = -1;
                            break;
                        default:
                            return;
                    }
                } else {
                    // Counts the positive step down toward zero; each step forces a full repaint.
                    selectAnimStep--;
                    redrawAll = true;
                }
                return;
            case 2:
                // In the options screen, up and down clamp at the ends instead of wrapping.
                if ((keysPressed & 0x4004) != 0) {
                    if (--selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                    playSound(0);
                    break;
                }
                if ((keysPressed & 0x8100) != 0) {
                    if (++selectedIndex >= menuItems.length - 1) {
                        selectedIndex = menuItems.length - 1;
                    }
                    playSound(0);
                    break;
                }
                // left: previous value
                if ((keysPressed & 0x1010) != 0) {
                    // Only rows 0 and 1 have values to cycle; stepping left from 0 wraps to the
                    // last label, so with two labels 0 becomes 1.
                    if (selectedIndex <= 1) {
                        // Row 0 edits settings[0] and row 1 edits settings[4], through
                        // optionSettingIndex.
                        int value = settings[optionSettingIndex[selectedIndex]];
                        if (--value < 0) {
                            settings[optionSettingIndex[selectedIndex]] = optionLabels[selectedIndex].length - 1;
                        } else {
                            settings[optionSettingIndex[selectedIndex]] = value;
                        }
                        // Row 0 turns the music off when its value is 0 and starts it for any
                        // other value.
                        if (selectedIndex == 0) {
                            if (settings[0] == 0) {
                                stopSound(2, false);
                            } else {
                                playMusic();
                            }
                        } else if (selectedIndex == 4) {
                            settingValue = settings[selectedIndex];
                        }
                        // Every change is saved at once, not only when leaving the screen.
                        saveData(true, 2);
                        break;
                    }
                // right: next value
                } else if ((keysPressed & 0x2040) != 0) {
                    if (selectedIndex <= 1) {
                        int value = settings[optionSettingIndex[selectedIndex]];
                        value++;
                        // Stepping right past the last label wraps back to 0.
                        if (value >= optionLabels[selectedIndex].length) {
                            settings[optionSettingIndex[selectedIndex]] = 0;
                        } else {
                            settings[optionSettingIndex[selectedIndex]] = value;
                        }
                        if (selectedIndex == 0) {
                            if (settings[0] == 0) {
                                stopSound(2, false);
                            } else {
                                playMusic();
                            }
                        } else if (selectedIndex == 4) {
                            settingValue = settings[selectedIndex];
                        }
                        saveData(true, 2);
                        break;
                    }
                } else if ((keysPressed & 0x10020) == 0 && (keysPressed & 0x40000) == 0) {
                    if ((keysPressed & 0x20000) != 0) {
                        saveData(true, 2);
                        Profile.store();
                        goBack();
                        refreshScreen();
                    }
                } else {
                    switch (menuItems[selectedIndex]) {
                        case 12:
                            openMenu(4);
                            break;
                        case 13:
                            setNextState(9);
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 4:
            case 26:
            case 27:
                // These text screens share one key handler.
                handleTextScreenKeys();
                return;
            case 5:
            case 6:
                // States 5 and 6 clamp at the top without wrapping.
                if ((keysPressed & 0x4004) != 0) {
                    if (--selectedIndex < 0) {
                        selectedIndex = 0;
                        return;
                    }
                    break;
                }
                if ((keysPressed & 0x8100) != 0) {
                    selectedIndex++;
                    // State 5 stops at the last team; state 6 stops at Roster.count, so one index
                    // past the last roster slot can be selected.
                    if (menuState == 5) {
                        if (selectedIndex >= menuItems.length - 1) {
                            selectedIndex = menuItems.length - 1;
                            return;
                        }
                        break;
                    }
                    if (menuState == 6 && selectedIndex >= Roster.count) {
                        selectedIndex = Roster.count;
                        return;
                    }
                    break;
                }
                if ((keysPressed & 0x50020) != 0) {
                    if (menuState == 5) {
                        // Team ids are stored with an offset of 18, which is removed before the
                        // value is narrowed to a byte: an entry of 20 selects 2.
                        Roster.selectTeam((byte) (teamIds[selectedIndex] - 18));
                        openMenu(6);
                        setNextState(31);
                        return;
                    }
                    if (menuState == 6) {
                        Roster.selectSlot((byte) selectedIndex);
                        setNextState(43);
                        playMusic();
                        return;
                    }
                    break;
                }
                if ((keysPressed & 0x20000) != 0) {
                    goBack();
                    refreshScreen();
                    return;
                }
                break;
            case 11:
            case 60:
            case 61:
                {
                    // A chosenItem of 6 uses record 6 (and clears 7 with it); anything else uses
                    // record 3 (and clears 4 and 5 with it).
                    int saveSlot = chosenItem == 6 ? 6 : 3;
                    // State 61: left or right switches gameOptions[0] between 0 and 2, and
                    // selecting moves to the confirm screen 60.
                    if (menuState == 61) {
                        if ((keysPressed & 0x1010) != 0 || (keysPressed & 0x2040) != 0) {
                            if (gameOptions[0] >= 2) {
                                gameOptions[0] = 0;
                                break;
                            }
                            gameOptions[0] = 2;
                            break;
                        }
                        if ((keysPressed & 0x20000) != 0) {
                            goBack();
                            break;
                        }
                        if ((keysPressed & 0x50020) != 0) {
                            openMenu(60);
                            break;
                        }
                    } else if (menuState == 60) {
                        if ((keysPressed & 0x20000) != 0) {
                            goBack();
                            break;
                        }
                        if ((keysPressed & 0x50020) != 0) {
                            // Confirming erases the chosen save records before the new game
                            // starts, so saveExists is cleared first.
                            saveExists = false;
                            clearRecord(saveSlot);
                            if (saveSlot == 3) {
                                clearRecord(4);
                                clearRecord(5);
                            } else {
                                clearRecord(7);
                            }
                            goBack();
                            // Record 6 goes back two screens and resets progress for a new season
                            // in mode 2; record 3 starts a game at once through state 21 and menu
                            // 36.
                            if (saveSlot != 3) {
                                goBack();
                                resetProgress();
                                menuAnimation = createAnimation();
                                openMenu(9);
                                setNextState(54);
                                Match.mode = 2;
                                break;
                            }
                            gameActive = true;
                            matchPaused = false;
                            startRequested = true;
                            setNextState(21);
                            openMenu(36);
                        }
                    } else if ((keysPressed & 0x4004) != 0) {
                        if (--selectedIndex < 0) {
                            selectedIndex = 0;
                            break;
                        }
                    } else if ((keysPressed & 0x8100) != 0) {
                        if (++selectedIndex >= menuItems.length - 1) {
                            selectedIndex = menuItems.length - 1;
                            break;
                        }
                    } else if ((keysPressed & 0x50020) != 0) {
                        // First row: record 3 asks for confirmation if a save exists and otherwise
                        // starts straight away; record 6 opens screen 61 with the row already
                        // matching gameOptions[0].
                        if (selectedIndex == 0) {
                            if (saveSlot == 3) {
                                if (saveExists) {
                                    openMenu(60);
                                    break;
                                }
                                gameActive = true;
                                startRequested = true;
                                setNextState(21);
                                openMenu(36);
                                break;
                            }
                            openMenu(61);
                            selectedIndex = gameOptions[0] >= 2 ? 1 : 0;
                            break;
                        }
                        // Other rows do something only when a save exists: record 3 resumes from
                        // record 4 if it is present and otherwise switches to state 99; record 6
                        // continues the season.
                        if (saveExists) {
                            if (saveSlot == 3) {
                                gameActive = true;
                                matchPaused = false;
                                startRequested = true;
                                homeTeam = (gameOptions[0] >= 2 ? 26 : 10) + 1;
                                if (hasRecord(4)) {
                                    saveData(false, 4);
                                    loadSavedGame();
                                    restoreState();
                                    resumeGame(false);
                                    break;
                                }
                                switchState(99);
                                break;
                            }
                            beginSeason(false);
                            break;
                        }
                    } else if ((keysPressed & 0x20000) != 0) {
                        // Leaving this screen frees its menu data and images before going back.
                        releaseMenuData();
                        releaseImages();
                        goBack();
                        refreshScreen();
                    }
                    return;
                }
            case 62:
                handleTextScreenKeys();
                return;
            case 63:
                // A two-row window over Profile.getCount() entries; listTop scrolls when the
                // selection hits an edge. With 5 entries listTop stops at 3, so the last row shows
                // entry 4.
                if ((keysPressed & 0x4004) != 0) {
                    if (--selectedIndex < 0) {
                        selectedIndex = 0;
                        if (listTop > 0) {
                            listTop--;
                        }
                    }
                } else if ((keysPressed & 0x8100) != 0 && ++selectedIndex > 1) {
                    selectedIndex = 1;
                    if (1 + listTop < Profile.getCount() - 1) {
                        listTop++;
                    }
                }
                // Left and right scroll the text only on updates without up or down; otherwise a
                // change of selection resets the scroll and discards the laid-out lines.
                if ((keysPressed & 0x4004) == 0 && (keysPressed & 0x8100) == 0) {
                    if ((keysPressed & 0x1010) != 0) {
                        if (--textScroll < 0) {
                            textScroll = 0;
                        }
                    } else if ((keysPressed & 0x2040) != 0 && ++textScroll > textScrollMax - 1) {
                        textScroll = textScrollMax - 1;
                    }
                } else if (listTop + selectedIndex != shownEntry) {
                    // another entry was selected: its text has to be laid out again
                    textScroll = 0;
                    textScrollMax = 0;
                    entryLines = null;
                    shownEntry = listTop + selectedIndex;
                }
                // Leaving resets shownEntry to -1, so the next visit lays out the text again even
                // for the same entry.
                if ((keysPressed & 0x20000) != 0) {
                    goBack();
                    textScroll = 0;
                    textScrollMax = 0;
                    shownEntry = -1;
                    entryLines = null;
                }
                return;
            case 64:
                // A four-row window: listTop stops at 11, so the rows can reach entries 0 to 14.
                if ((keysPressed & 0x4004) != 0) {
                    if (--selectedIndex < 0) {
                        selectedIndex = 0;
                        if (listTop > 0) {
                            listTop--;
                        }
                    }
                } else if ((keysPressed & 0x8100) != 0 && ++selectedIndex > 3) {
                    selectedIndex = 3;
                    if (3 + listTop < 14) {
                        listTop++;
                    }
                }
                if ((keysPressed & 0x20000) != 0) {
                    goBack();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the options screen; when no full redraw is pending it repaints only the highlighted
     * row, which is enough because a key press changes at most the selection or that row's value.
     * menuItems must not be longer than optionSettingIndex, which has four entries.
     */
    private static void drawOptionsMenu() {
        if (redrawAll) {
            setTitle((String) null, 10, selectedIndex >= 2 ? 11 : -1);
            iconSprite.drawFrame(screenGraphics, 5, 0, 11, 0);
            borderSprite.drawFrame(screenGraphics, 26, 0, 0, 0);
            borderSprite.drawFrame(screenGraphics, 26, 0, 0, 0);
            titleFont.setPalette(0);
            titleFont.drawTitleString(screenGraphics, getString(1, 11).toUpperCase(), 64, 5, 17);
        }
        int rowY = 50;
        for (int i = 0; i < menuItems.length; i++) {
            // only the selected row is repainted unless a full redraw is pending
            if (redrawAll || selectedIndex == i) {
                // Rows past optionLabels get no value text; the current value comes from settings
                // through optionSettingIndex, and the arrows are hidden when indexOfValue(null, i)
                // is 0 or more.
                drawMenuRow(menuItems[i], i < optionLabels.length ? optionLabels[i] : null, 0, rowY, 117, 0,
                        settings[optionSettingIndex[i]], selectedIndex == i, indexOfValue(null, i) >= 0);
            }
            rowY += 13;
        }
        redrawAll = false;
        fillArea(screenGraphics, 2174723, 0, 140, 128, 9);
        // Hint 310 is the default; rows 2 and 3 use 311 and 312.
        int hintId = 310;
        if (selectedIndex == 2) {
            hintId = 311;
        } else if (selectedIndex == 3) {
            hintId = 312;
        }
        drawColumnText(bodyFont, getString(1, hintId), 128, 143, 0, 4);
    }

    /**
     * Draws one 13 px list row: a background frame, a selected overlay, the label on the left and,
     * if options are given, the current option right-aligned inside a box that can have left and
     * right buttons. The value text is right-anchored (Graphics RIGHT|TOP, 24) and the label
     * left-anchored (LEFT|TOP, 20).
     */
    private static void drawMenuRow(int labelId, String[] options, int x, int y, int width, int flags, int optionIndex, boolean selected, boolean hideArrows) {
      int rowY = y;
      iconSprite.drawFrame(screenGraphics, 88, 0, rowY - 1, 0);
      if (selected) {
            iconSprite.drawFrame(screenGraphics, 89, 0, rowY - 1, 0);
      }
      SpriteFont font = bodyFont;
      font.setPalette(0);
      String rowText;
      if ((rowText = getString(1, labelId)) != null) {
          font.setPalette(0);
          font.drawString(screenGraphics, rowText, x + 2, y + 2, 20);
      }
      // The option text is capped at 57 px and the box is 4 px wider, so a 70 px value gives a 61
      // px box starting at x 60.
      if (options != null) {
          int okWidth = smallFont.getTextWidth(59);
          int optionWidth = bodyFont.getStringWidth(options[optionIndex]);
          int clipped = 0;
          if (optionWidth > 57) {
              optionWidth = 57;
              clipped = 1;
          }
          int boxWidth = optionWidth + 4;
          if (!hideArrows) {
              drawButtonPair(leftButton, rightButton, 121 - boxWidth, y + 3, boxWidth, selected);
          }

          bodyFont.setPalette(0);
          // The value ends this many pixels in from the right, leaving room for the width of the
          // small-font glyph 59.
          int textRight = 126 - okWidth - 2;

          if (clipped != 0) {
              // Cut-off values are drawn as scrolling text inside the box's clip, and the clip is
              // then reset to the full screen for the next drawing.
              screenGraphics.setClip(121 - boxWidth, y + 2 - 5, boxWidth, bodyFont.getLineHeight() + 10);
              drawColumnText(bodyFont, options[optionIndex].toUpperCase(), textRight, y + 2, 0, 1);
              screenGraphics.setClip(0, 0, 128, 160);
          } else {
              bodyFont.drawString(screenGraphics, options[optionIndex].toUpperCase(), textRight, y + 2, 24);
          }
      }
      borderSprite.setPalette(0);
  }

    /**
     * Draws the settings list with the same rows as the options screen, but takes each row's value
     * from settingSelections and its flags from settingFlags, and uses the selected item's own
     * label as the hint. Every row is redrawn each frame; redrawAll controls only the title.
     */
    private static void drawSettingsList() {
        if (redrawAll) {
            setTitle(getString(1, 138), 10, 9);
        }
        int rowY = 55;
        for (int i = 0; i < menuItems.length; i++) {
            drawMenuRow(menuItems[i], i < settingLabels.length ? settingLabels[i] : null, 0, rowY, 117, settingFlags[i],
                    settingSelections[i], selectedIndex == i, indexOfValue(null, i) >= 0);
            rowY += 13;
        }
        redrawAll = false;
        fillArea(screenGraphics, 2174723, 0, 140, 128, 9);
        drawColumnText(bodyFont, getString(1, menuItems[selectedIndex]), 128, 143, 0, 4);
    }
}
