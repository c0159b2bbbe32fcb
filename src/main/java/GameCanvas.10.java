/*
 * Runs a menu system on a 240 by 320 canvas, in which paintMenu draws the current screen and
 * handleMenuInput reacts to the bits set in keyState, both switching on screenState. The two share
 * static state: menuItemIds holds the string ids of the current list, cursorIndex and scrollTop
 * track the position in it, and needsRedraw chooses between a full repaint and a partial one.
 * Input handlers move between screens through openMenu, changeState, popState and popState2, and
 * write option values into flagsArr, which storeData persists. Helper drawers such as
 * drawOptionsScreen and drawMenuItem build the rows that both paths rely on.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field and method shown is static, so all screens share one cursor, one scroll position and
 * one item list, and a screen must set them up before it is painted.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // Twice the half margin between the two extents
    private static int doubleMargin = (halfMargin = outerExtent - innerExtent >> 1) + (outerExtent - innerExtent >> 1);
    private static int[] delayTable = {50, 30, 30, 90, 50};
    private static int[] firstIdPair = {313, 323};
    private static int[] secondIdPair = {314, 325};
    private static int[] thirdIdPair = {315, 327};
    // Maps an options row to its slot in flagsArr
    private static int[] menuIndices = {0, 4, 5, 6};
    static short[] flagShorts;
    static Graphics screenGraphics;
    private static Sprite activeMenuA;
    private static Sprite activeMenuB;
    private static Sprite activeMenuC;
    static BitmapFont smallFont;
    private static BitmapFont bottomPainter;
    static BitmapFont bodyFont2;
    private static BitmapFont spareFont;
    static BitmapFont headerPainter;
    private static BitmapFont extraFont;
    static BitmapFont iconSheet;
    static BitmapFont arrowImage2;
    private static BitmapFont footerImage;
    public static long frameTime;
    /**
     * Holds option values that menuIndices maps to from options rows; slot 0 also decides whether
     * playSound(3, false) or playMusic runs after that value changes.
     */
    static int[] flagsArr;
    static int currentChoice;
    public static int cursorRow;
    public static int randomB;
    private static int[] savedIndices;
    private static final Random random;
    static int animTick;
    private static int pendingStep;
    private static int pendingCount;
    private static boolean showCursor;
    private static int[] scratchTable;
    private static boolean pendingLoad2;
    private static boolean chargingFlag;
    static int keyState;
    private static int stepCount;
    private static int stepLimit;
    private static int offsetX;
    private static int offsetY;
    private static int areaWidth;
    private static int areaHeight;
    private static int[] valueTable;
    private static int tickCount;
    private static int tickLimit;
    private static int phase;
    private static int phaseTimer;
    private static int selection;
    private static int selectionCount;
    private static int waitTimer;
    static boolean audioAvailable;
    private static int[] costs;
    private static Sprite upArrowSprite;
    private static Sprite downArrowSprite;
    private static Sprite valueBoxLeftSprite;
    private static Sprite valueBoxRightSprite;
    /**
     * Absolute index into menuItemIds, not an on-screen row; in the main list the visible row is
     * cursorIndex - scrollTop.
     */
    private static int cursorIndex;
    /**
     * Index of the first item drawn in the eight-row main list; the wrap logic in handleMenuInput
     * keeps it between 0 and length - 8.
     */
    private static int scrollTop;
    private static int[] menuItemIds;
    /**
     * Chooses the branch taken by both paintMenu and handleMenuInput, so each state needs a case
     * in both.
     */
    private static int screenState;
    /**
     * When true, the next paint redraws the background and every row; paints clear it so that
     * later frames repaint only rows whose text scrolls, the blink marker, the popup and the
     * footer.
     */
    private static boolean needsRedraw;
    static int gameMode;
    /**
     * blinkIndex, blinkX and blinkY record where the row with item 292 was last drawn, so the
     * blinking marker can be placed there on frames that do not redraw the row.
     */
    private static int blinkIndex;
    private static int blinkX;
    private static int blinkY;
    /**
     * In state 1 a negative value lets the list take navigation keys, a positive value counts down
     * one per input call as the selection animation, and 0 means the chosen item acts on the next
     * call.
     */
    private static int splashY;
    private static String[][] optionLabels;
    private static int[] choiceArr;
    private static int[] itemIconIds;
    private static String[][] itemHints;
    /**
     * Scroll offset shared by the record list (state 63) and the entry list (state 64);
     * cursorIndex is then the row inside the visible window.
     */
    private static int fileScrollOffset;
    /**
     * In states 11 and 60 this decides whether the first row first asks through menu 60 and
     * whether the other rows do anything at all.
     */
    private static boolean confirmed;
    private static int popupX;
    private static int popupY;
    /**
     * While popupTimer is 0 or more, the points and rank popup is drawn and slides in from a
     * negative popupX.
     */
    private static int popupTimer;

    // Draws the screen of the current menu state
    private static void paintMenu() {
        // Every case returns after drawing, so only one screen is painted per call.
        switch (screenState) {
            case 50: {
                // State 50 shows a single message whose string id is the first entry of
                // menuItemIds.
                String message = getString(0, menuItemIds[0]);
                drawBackground((String) null, 14, 13);
                drawMessageBox(message, -1, -1, -1, -1);
                return;
            }
            case 1: {
                Graphics graphics = screenGraphics;
                // The header art and title are drawn only on a full redraw; the clip reset below
                // then undoes any clip left by the partial draws of earlier frames.
                if (needsRedraw) {
                    drawBackground((String) null, -1, 11);
                    iconSheet.drawFrame(screenGraphics, 4, 0, 20, 0);
                    headerPainter.drawFrame(screenGraphics, 3, 0, 0, 0);
                    iconSheet.drawFrame(screenGraphics, 1, 0, 212, 0);
                    iconSheet.drawFrame(screenGraphics, 5, 0, 0, 0);
                    bottomPainter.setPalette(0);
                    String title = getString(0, 94).toUpperCase();
                    bottomPainter.drawOutlined(screenGraphics, title, 85, 5, 0);
                }
                graphics.setClip(0, 0, 240, 320);
                // At most eight rows are shown, and a shorter list shows all of its rows; for 5
                // items count is 5, and for 12 items it is 8.
                int count = 8 < menuItemIds.length ? 8 : menuItemIds.length;
                for (int i = 0; i < count; ) {
                    // Rows are 23 px apart from y 72, so row 2 sits at y 118.
                    int rowY = 72 + i * 23;
                    smallFont.stringWidth(getString(1, menuItemIds[i + scrollTop]));
                    // Subtracting i * -5 adds 5 px per row, so the rows step to the right: row 0
                    // text starts at x 75 and row 3 at x 90.
                    int textX = 75 - i * -5;
                    String str = getString(1, menuItemIds[i + scrollTop]);
                    int textWidth = bottomPainter.stringWidth(str);
                    // Rows are redrawn on a full redraw or when their text has to scroll
                    if (!(needsRedraw | textX + textWidth > 240)) {
                        i++;
                        continue;
                    }
                    // While splashY is positive, the selected row shows part of frame 10 whose
                    // width is frameWidth(10) - splashY - 1, so it widens as splashY counts down;
                    // e.g. a frame 100 px wide with splashY 30 draws 69 px.
                    if (cursorIndex == i + scrollTop) {
                        if (splashY > 0) {
                            iconSheet.drawFramePart(graphics, 10, iconSheet.frameWidth(10) - splashY - 1, 40, rowY);
                        } else {
                            iconSheet.drawFrame(graphics, 3, 40 - i * -5, rowY, 0);
                        }
                    } else {
                        iconSheet.drawFrame(graphics, 2, 50 - i * -5, rowY, 0);
                    }
                    // Item 292 is drawn in palette 5, which is then reset to 1; it never takes the
                    // scrolling path below.
                    if (menuItemIds[i + scrollTop] == 292) {
                        smallFont.setPalette(5);
                        smallFont.drawString(graphics, str, textX, rowY + 6, 20);
                        smallFont.setPalette(1);
                    } else {
                        bottomPainter.setPalette(0);
                        // Text that would run past x 240 scrolls inside a clip running from textX
                        // to the right edge; e.g. row 1 at textX 80 with text 170 px wide ends at
                        // 250, so it scrolls.
                        if (textX + textWidth > 240) {
                            screenGraphics.setClip(textX, rowY, 240, 23);
                            drawScrollingText(smallFont, str, 240, rowY + 6, textX, 3, 1);
                            screenGraphics.setClip(0, 0, 240, 320);
                        } else {
                            smallFont.drawString(graphics, str, textX, rowY + 6, 20);
                        }
                    }
                    if (menuItemIds[i + scrollTop] == 292) {
                        blinkIndex = i;
                        // blinkX is 15 + 5 * i, the same rightward step as the row text.
                        blinkX = 15 - i * -5;
                        blinkY = rowY + 2;
                    }
                    i++;
                }
                // Cleared only after the loop, so every row is drawn during a full redraw before
                // later frames fall back to partial repaints.
                needsRedraw = false;
                // The area under the marker is restored through a small clip on every frame, and
                // the marker is then drawn only when animTick % 7 is 0 to 4, which is 5 frames out
                // of every 7.
                if (showCursor && menuItemIds[blinkIndex + scrollTop] == 292) {
                    screenGraphics.setClip(blinkX - 4 - 16, blinkY, 31, 12);
                    drawBackground((String) null, -1, 11);
                    iconSheet.drawFrame(screenGraphics, 1, 0, 212, 0);
                    screenGraphics.setClip(0, 0, 240, 320);
                    if (animTick % 7 < 5) {
                        iconSheet.drawFrame(screenGraphics, 57, blinkX - 4, blinkY, 0);
                    }
                }
                if (popupTimer >= 0) {
                    fillPanel(screenGraphics, 1613039, popupX, popupY, 83, 12);
                    fillPanel(screenGraphics, 5486335, popupX, popupY + 12, 83, 22);
                    bodyFont2.setPalette(0);
                    bodyFont2.drawString(screenGraphics, getString(0, 229), popupX + 41, popupY + 4, 17);
                    bodyFont2.drawString(screenGraphics, "" + Profile.points + " " + getString(0, 230), popupX + 41, popupY + 15, 17);
                    String rankLine = getString(0, 232) + getString(0, 233 + Profile.getRank());
                    bodyFont2.drawString(screenGraphics, rankLine, popupX + 41, popupY + 25, 17);
                    // The popup moves right by 2 px per paint and stops at 0; from -5 it goes to
                    // -3, then -1, then 1, which is clamped to 0.
                    if (popupX < 0 && (popupX += 2) > 0) {
                        popupX = 0;
                    }
                    // On its last frame the popup requests a full redraw so the next paint erases
                    // it; popupTimer then falls to -1 and the popup stops drawing.
                    if (popupTimer == 0) {
                        needsRedraw = true;
                    }
                    popupTimer--;
                }
                headerPainter.setPalette(0);
                // The up and down arrows appear only when the list holds more than the eight
                // visible rows, and each is drawn over its own freshly restored background.
                if (menuItemIds.length > 8) {
                    screenGraphics.setClip(135, 53, 17, 12);
                    drawBackground((String) null, -1, 11);
                    upArrowSprite.draw(135, 53);
                    screenGraphics.setClip(135, 238, 17, 12);
                    drawBackground((String) null, -1, 11);
                    downArrowSprite.draw(135, 238);
                }
                // The footer strip is restored and filled on every frame because its help text
                // follows the cursor.
                screenGraphics.setClip(0, 289, 240, 13);
                drawBackground((String) null, -1, 11);
                fillBar(screenGraphics, 2174723, 0, 289, 240, 13);
                int textOffset = 0;
                // When Device.isFeatureEnabled() is false, rows from 3 on take the string one id
                // further along.
                if (cursorIndex >= 3 && !Device.isFeatureEnabled()) {
                    textOffset = 1;
                }
                // The first two rows swap their ids: cursor 0 gives 299, cursor 1 gives 298,
                // cursor 2 gives 300, and cursor 3 gives 301, or 302 with the offset.
                int textId = 298 + cursorIndex + textOffset;
                if (cursorIndex == 0) {
                    textId = textOffset + 299;
                } else if (cursorIndex == 1) {
                    textId = 298 + textOffset;
                }
                drawCenteredText(bodyFont2, getString(1, textId), 240, 293, 0, 4);
                return;
            }
            case 2: {
                drawOptionsScreen();
                return;
            }
            case 63: {
                drawRecordList();
                return;
            }
            case 5:
            case 6: {
                // States 5 and 6 share a layout and differ only in the title, string 17 or 24.
                drawBackground(getString(1, screenState == 5 ? 17 : 24), 10, 11);
                int rowY = 110;
                for (int i = 0; i < menuItemIds.length; i++) {
                    int itemId = menuItemIds[i];
                    boolean selected = cursorIndex == i;
                    // Rows are 25 px apart from y 110, and every row is redrawn on every paint.
                    drawMenuItem(itemId, null, -1, rowY, 221, -1, -1, selected, true);
                    rowY += 25;
                }
                fillBar(screenGraphics, 2174723, 0, 289, 240, 13);
                return;
            }
            case 11:
            case 60: {
                drawStartMenu();
                return;
            }
            case 64: {
                drawEntryList();
                return;
            }
            case 62: {
                drawBackground(getString(1, 14), 10, 11);
                drawTextBlock(0, 147, 0);
                return;
            }
            case 26: {
                drawInfoPage();
                return;
            }
            case 27: {
                drawExtraPage();
                return;
            }
            case 4: {
                drawBackground(getString(0, 4), 10, 11);
                drawTextBlock(0, 147, 0);
                return;
            }
        }
    }

    // Handles key input for the current menu state
    private static void handleMenuInput() {
        switch (screenState) {
            case 50: {
                // In state 50 one bit pops back to the previous state and another calls
                // GloftWT09.quit; any other key does nothing.
                if ((keyState & 0x20000) != 0) {
                    popState();
                    return;
                }
                if ((keyState & 0x40000) != 0) {
                    GloftWT09.quit();
                    return;
                }
                return;
            }
            case 1: {
                // Navigation runs only while splashY is negative; when no selection is in
                // progress, other keys are ignored.
                if (splashY < 0) {
                    if ((keyState & 0x4004) != 0) {
                        --cursorIndex;
                        // Moving up from the first item wraps to the last one and shows the final
                        // page; with 10 items, scrollTop becomes 2 and cursorIndex 9.
                        int visibleRows = 8 < menuItemIds.length ? 8 : menuItemIds.length;
                        if (cursorIndex < 0) {
                            scrollTop = menuItemIds.length - visibleRows;
                            cursorIndex = menuItemIds.length - 1;
                        } else if (cursorIndex < scrollTop) {
                            --scrollTop;
                        }
                        onCursorMoved(0);
                    } else if ((keyState & 33024) != 0) {
                        // Moving down past the last item wraps to the top and resets the window.
                        if (++cursorIndex > menuItemIds.length - 1) {
                            cursorIndex = 0;
                            scrollTop = 0;
                        } else if (cursorIndex >= scrollTop + 8) {
                            ++scrollTop;
                        }
                        onCursorMoved(0);
                    } else if ((keyState & 327712) != 0) {
                        // Setting splashY to 0 makes the chosen item act on the next input call,
                        // since neither branch above applies then.
                        splashY = 0;
                    }
                    return;
                }
                // Positive values count down one step per call and force a full redraw, so the
                // highlight animation is repainted at every step.
                if (splashY != 0) {
                    --splashY;
                    needsRedraw = true;
                    return;
                }
                // gameMode keeps the chosen item id; states 11 and 60 read it later, and id 6
                // picks slot 6 there.
                gameMode = menuItemIds[cursorIndex];
                switch (menuItemIds[cursorIndex]) {
                    case 4:
                    case 8: {
                        prepareRound();
                        // cursorRow and randomB are drawn from the same range, and randomB is
                        // redrawn until it differs from cursorRow.
                        cursorRow = randomInRange(0, 9);
                        while ((randomB = randomInRange(0, 9)) == cursorRow) {
                        }
                        startMatch();
                        return;
                    }
                    case 5: {
                        prepareMode();
                        // The arguments evaluate to openMenu(7) and changeState(51).
                        openMenu(10 - 3);
                        changeState(46 + 5);
                        return;
                    }
                    case 6: {
                        activeMenuA = createSprite();
                        // The arguments evaluate to openMenu(11) and changeState(53), after a new
                        // sprite has been stored in activeMenuA.
                        openMenu(10 + 1);
                        changeState(49 + 4);
                        return;
                    }
                    case 7: {
                        // The arguments evaluate to openMenu(11) and changeState(20).
                        openMenu(10 + 1);
                        changeState(19 + 1);
                        return;
                    }
                    case 9: {
                        changeState(29 + 1);
                        return;
                    }
                    case 10: {
                        // The arguments evaluate to openMenu(12) and changeState(10).
                        openMenu(9 + 3);
                        changeState(10);
                        return;
                    }
                    case 11: {
                        prepareMode();
                        // The arguments evaluate to openMenu(2) and changeState(8).
                        openMenu(47 + 11 - 56);
                        changeState(13 - 5);
                        return;
                    }
                    case 12: {
                        openMenu(3 + 1);
                        return;
                    }
                    case 13: {
                        changeState(9);
                        return;
                    }
                    case 14: {
                        openMenu(62);
                        return;
                    }
                    case 15: {
                        openMenu(50);
                        return;
                    }
                    case 292: {
                        // Item 292 opens dialog 58 and puts splashY back to -1, so the list takes
                        // navigation keys again without leaving state 1.
                        showDialog(58);
                        splashY = -1;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 2: {
                if ((keyState & 0x4004) != 0) {
                    // Unlike the main list, the options list stops at its first and last rows
                    // instead of wrapping.
                    if (--cursorIndex < 0) {
                        cursorIndex = 0;
                    }
                    onCursorMoved(0);
                    return;
                }
                if ((keyState & 33024) != 0) {
                    if (++cursorIndex >= menuItemIds.length - 1) {
                        cursorIndex = menuItemIds.length - 1;
                    }
                    onCursorMoved(0);
                    return;
                }
                // Only rows 0 and 1 have adjustable values, and stepping down from 0 wraps to the
                // last label; with three labels, 0 becomes 2.
                if ((keyState & 4112) != 0) {
                    if (cursorIndex > 1) return;
                    int value = flagsArr[menuIndices[cursorIndex]];
                    if (--value < 0) {
                        flagsArr[menuIndices[cursorIndex]] = optionLabels[cursorIndex].length - 1;
                    } else {
                        flagsArr[menuIndices[cursorIndex]] = value;
                    }
                    // After a change, a value of 0 in flagsArr[0] plays sound 3 and any other
                    // value starts the music.
                    if (cursorIndex == 0) {
                        if (flagsArr[0] == 0) {
                            playSound(3, false);
                        } else {
                            playMusic();
                        }
                    } else if (cursorIndex == 4) {
                        currentChoice = flagsArr[cursorIndex];
                    }
                    // Every value change is written out at once through storeData(true, 2).
                    storeData(true, 2);
                    return;
                }
                if ((keyState & '\u2040') != 0) {
                    if (cursorIndex > 1) return;
                    int value = flagsArr[menuIndices[cursorIndex]];
                    // Stepping up past the last label wraps back to 0.
                    if (++value >= optionLabels[cursorIndex].length) {
                        flagsArr[menuIndices[cursorIndex]] = 0;
                    } else {
                        flagsArr[menuIndices[cursorIndex]] = value;
                    }
                    if (cursorIndex == 0) {
                        if (flagsArr[0] == 0) {
                            playSound(3, false);
                        } else {
                            playMusic();
                        }
                    } else if (cursorIndex == 4) {
                        currentChoice = flagsArr[cursorIndex];
                    }
                    storeData(true, 2);
                    return;
                }
                // Confirming a row acts only through its item id: id 12 opens menu 4 and id 13
                // changes to state 9.
                if ((keyState & 65568) != 0 || (keyState & 0x40000) != 0) {
                    switch (menuItemIds[cursorIndex]) {
                        case 12: {
                            openMenu(3 + 1);
                            return;
                        }
                        case 13: {
                            changeState(9);
                            return;
                        }
                    }
                    return;
                }
                // Backing out saves both the options and Profile before popping both state stacks.
                if ((keyState & 0x20000) != 0) {
                    storeData(true, 2);
                    Profile.save();
                    popState();
                    popState2();
                    return;
                }
                return;
            }
            case 5:
            case 6: {
                if ((keyState & 0x4004) != 0) {
                    if (--cursorIndex < 0) {
                        cursorIndex = 0;
                    }
                    return;
                }
                if ((keyState & 33024) != 0) {
                    // State 5 stops at the last item, while state 6 instead stops at
                    // Tournament.unlockedCount.
                    if (++cursorIndex >= menuItemIds.length - 1 && screenState == 5) {
                        cursorIndex = menuItemIds.length - 1;
                        return;
                    }
                    if (cursorIndex >= Tournament.unlockedCount && screenState == 6) {
                        cursorIndex = Tournament.unlockedCount;
                        return;
                    }
                    return;
                }
                if ((keyState & 327712) != 0) {
                    if (screenState == 5) {
                        // The team passed on is the costs entry for the row minus 18; a costs
                        // entry of 20 gives team 2.
                        Tournament.selectTeam((byte) (costs[cursorIndex] - 18));
                        openMenu(6);
                        changeState(31);
                        return;
                    }
                    if (screenState == 6) {
                        // In state 6 the stage is simply the cursor row.
                        Tournament.selectStage((byte) cursorIndex);
                        changeState(43);
                        playMusic();
                        return;
                    }
                    return;
                }
                if ((keyState & 0x20000) != 0) {
                    popState();
                    popState2();
                    return;
                }
                return;
            }
            case 63:
                // The record list shows four rows (cursor 0 to 3); moving past either edge shifts
                // fileScrollOffset instead of the cursor, and the back check below runs even after
                // a move.
                if ((keyState & 0x4004) != 0) {
                    if (--cursorIndex < 0) {
                        cursorIndex = 0;
                        if (fileScrollOffset > 0) {
                            --fileScrollOffset;
                        }
                    }
                } else if ((keyState & 33024) != 0 && ++cursorIndex > 3) {
                    cursorIndex = 3;
                    // Scrolling stops once the window reaches the last record; with 6 records,
                    // fileScrollOffset stops at 2, leaving records 2 to 5 visible.
                    if (3 + fileScrollOffset < Profile.getRecordCount() - 1) {
                        ++fileScrollOffset;
                    }
                }
                if ((keyState & 0x20000) != 0) {
                    popState();
                    return;
                }
                return;
            case 64:
                // The entry list has a six-row window (cursor 0 to 5) over a fixed range, and the
                // same edge scrolling applies.
                if ((keyState & 0x4004) != 0) {
                    if (--cursorIndex < 0) {
                        cursorIndex = 0;
                        if (fileScrollOffset > 0) {
                            --fileScrollOffset;
                        }
                    }
                } else if ((keyState & 33024) != 0 && ++cursorIndex > 5) {
                    cursorIndex = 5;
                    // fileScrollOffset rises to at most 9, which shows entries 9 to 14.
                    if (5 + fileScrollOffset < 14) {
                        ++fileScrollOffset;
                    }
                }
                if ((keyState & 0x20000) != 0) {
                    popState();
                    return;
                }
                return;
            case 11:
            case 60: {
                // gameMode 6 uses slot 6 and also clears slot 7; every other mode uses slot 3 and
                // also clears slots 4 and 5.
                int slot = gameMode == 6 ? 6 : 3;
                // State 60 is the confirmation step opened from state 11: confirming clears the
                // slots, pops back, and then starts fresh.
                if (screenState == 60) {
                    if ((keyState & 0x20000) != 0) {
                        popState();
                        return;
                    }
                    if ((keyState & 327712) != 0) {
                        confirmed = false;
                        resetSlot(slot);
                        if (slot == 3) {
                            resetSlot(4);
                            resetSlot(5);
                        } else {
                            resetSlot(7);
                        }
                        popState();
                        if (slot != 3) {
                            // For slot 6 a fresh start creates a new sprite, opens menu 9 and goes
                            // to state 54; for slot 3 it sets the flags and goes to state 21 with
                            // menu 36.
                            activeMenuA = createSprite();
                            openMenu(9);
                            changeState(54);
                            return;
                        }
                        audioAvailable = true;
                        chargingFlag = false;
                        pendingLoad2 = true;
                        changeState(21);
                        openMenu(36);
                        return;
                    }
                    return;
                } else {
                    if ((keyState & 0x4004) != 0) {
                        if (--cursorIndex < 0) {
                            cursorIndex = 0;
                            return;
                        }
                        return;
                    }
                    if ((keyState & 33024) != 0) {
                        if (++cursorIndex >= menuItemIds.length - 1) {
                            cursorIndex = menuItemIds.length - 1;
                            return;
                        }
                        return;
                    }
                    if ((keyState & 327712) != 0) {
                        // Row 0 starts anew: slot 3 asks through menu 60 only when confirmed is
                        // set and otherwise starts at once, while slot 6 always asks.
                        if (cursorIndex == 0) {
                            if (slot == 3) {
                                if (confirmed) {
                                    openMenu(60);
                                } else {
                                    audioAvailable = true;
                                    pendingLoad2 = true;
                                    changeState(21);
                                    openMenu(36);
                                }
                            } else {
                                openMenu(60);
                            }
                        } else if (confirmed) {
                            if (slot == 3) {
                                audioAvailable = true;
                                chargingFlag = false;
                                pendingLoad2 = true;
                                cursorRow = 11;
                                if (isLoaded(4)) {
                                    storeData(false, 4);
                                    loadStage();
                                    loadActors();
                                    // The order matters: the data is read from slot 4, then the
                                    // stage and actors are loaded, and only then does the game
                                    // start.
                                    startGame(false);
                                } else {
                                    showDialog(99);
                                }
                            } else {
                                resumeGame(false);
                            }
                        }
                        return;
                    }
                    if ((keyState & 0x20000) != 0) {
                        // Leaving this screen resets the state and the round before popping both
                        // stacks.
                        resetState();
                        clearRound();
                        popState();
                        popState2();
                        return;
                    }
                    return;
                }
            }
            case 62:
            case 4:
            case 26:
            case 27: {
                // The plain text pages all share one input handler.
                handleTextPageInput();
                return;
            }
        }
    }

    /**
     * Draws the options list; the header is drawn only on a full redraw, and the background takes
     * variant 11 only when the cursor is on row 2 or lower.
     */
    private static void drawOptionsScreen() {
        if (needsRedraw) {
            drawBackground((String) null, 10, cursorIndex >= 2 ? 11 : -1);
            iconSheet.drawFrame(screenGraphics, 4, 0, 20, 0);
            headerPainter.drawFrame(screenGraphics, 3, 0, 0, 0);
            headerPainter.drawFrame(screenGraphics, 3, 0, 0, 0);
            bottomPainter.setPalette(0);
            bottomPainter.drawOutlined(screenGraphics, getString(1, 11).toUpperCase(), 120, 5, 17);
        }
        int rowY = 105;
        for (int i = 0; i < menuItemIds.length; i++) {
            // Between full redraws only the selected row is repainted, with rows 25 px apart from
            // y 105.
            if (needsRedraw || cursorIndex == i) {
                // Only rows that have an optionLabels entry get a value label, and whether its box
                // is hidden comes from indexOfValue(null, i).
                drawMenuItem(menuItemIds[i], i < optionLabels.length ? optionLabels[i] : null, -1, rowY, 221, 0, flagsArr[menuIndices[i]], cursorIndex == i, indexOfValue(null, i) >= 0);
            }
            rowY += 25;
        }
        needsRedraw = false;
        fillBar(screenGraphics, 2174723, 0, 289, 240, 13);
        // Rows 0 and 1 share help string 303, row 2 uses 306 and row 3 uses 307.
        int textId = 303;
        if (cursorIndex == 2) {
            textId = 303 + 3;
        } else if (cursorIndex == 3) {
            textId = 303 + 4;
        }
        drawCenteredText(bodyFont2, getString(1, textId), 240, 293, 0, 4);
    }

    // Draws one menu row with its label and, if given, its current value in a box
    private static void drawMenuItem(int textId, String[] values, int x, int y, int width, int boxWidth, int valueIndex, boolean selected, boolean hideBox) {
        int rowY = y;
        // Frame 58 is the row background, and the selected row gets frame 59 drawn over it.
        iconSheet.drawFrame(screenGraphics, 58, 0, rowY - 2, 0);
        if (selected) {
            iconSheet.drawFrame(screenGraphics, 59, 0, rowY - 2, 0);
        }
        BitmapFont font = smallFont;
        font.setPalette(0);
        String s;
        if ((s = getString(1, textId)) != null) {
            font.setPalette(0);
            // The label starts 20 px right of x, so the usual x of -1 puts it at 19.
            font.drawString(screenGraphics, s, x + 20, y + 3 + 1, 20);
        }
        if (values != null) {
            int arrowWidth = arrowImage2.charWidth(45);
            // The box must fit the value text, two arrow widths and 4 px; text 40 px wide with 6
            // px arrows needs at least 56, whatever boxWidth was passed.
            int minWidth = bodyFont2.stringWidth(values[valueIndex]) + arrowWidth * 2 + 4;
            if (boxWidth < minWidth) {
                boxWidth = minWidth;
            }
            if (!hideBox) {
                // The box's right edge is fixed at x 220, so a longer value makes it grow to the
                // left.
                drawValueBox(valueBoxLeftSprite, valueBoxRightSprite, 220 - boxWidth, y + 8, boxWidth, selected);
            }
            bodyFont2.setPalette(0);
            // The value is upper-cased and anchored with 24, which in MIDP Graphics is TOP|RIGHT,
            // at the arrow width plus 2 px inside the box's right edge.
            bodyFont2.drawString(screenGraphics, values[valueIndex].toUpperCase(), 220 - arrowWidth - 2, y + 3 + 1 + 2, 24);
        }
        headerPainter.setPalette(0);
    }

    /**
     * Draws the same row layout as the options screen from y 110, with labels from itemHints,
     * values from choiceArr and box widths from itemIconIds; its footer shows the selected item's
     * own string.
     */
    private static void drawSettingsScreen() {
        drawBackground(getString(1, 138), 10, 9);
        int rowY = 110;
        for (int i = 0; i < menuItemIds.length; i++) {
            drawMenuItem(menuItemIds[i], i < itemHints.length ? itemHints[i] : null, -1, rowY, 221, itemIconIds[i], choiceArr[i], cursorIndex == i, indexOfValue(null, i) >= 0);
            rowY += 25;
        }
        fillBar(screenGraphics, 2174723, 0, 289, 240, 13);
        drawCenteredText(bodyFont2, getString(1, menuItemIds[cursorIndex]), 240, 293, 0, 4);
    }

    /**
     * Creates fresh sprites for the three active menu slots, loads footerImage frames from int
     * table 0, and resets the four savedIndices entries to -1 before it enters state 52.
     */
    private static void prepareSelection() {
        activeMenuA = createSprite();
        activeMenuB = createSprite();
        activeMenuC = createSprite();
        createSprite();
        footerImage.loadFrames(getIntTable(0), 0, null);
        for (int i = 0; i < 4; ++i) {
            savedIndices[i] = -1;
        }
        changeState(52);
    }
}
