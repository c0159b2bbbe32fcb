/*
 * Draws and drives the game's static menu screens on one Canvas, with all state held in static
 * fields. On the character-select screen, handleNavigation turns keyState bits into moves of
 * cursor, scrollOffset and the selected slots, and drawSetup paints from those same fields.
 * drawRankingScreen and drawSummaryScreen page through Records with cursor and listOffset.
 * drawMessageScreen and drawPageScreen draw the result and help views. needsRedraw gates
 * repainting of the static background, and tickerX keeps the positions of scrolling text between
 * frames, so the draw methods rely on being called once per frame after input has been handled.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] stepDelays = {50, 30, 30, 90, 50};
    private static int[] lineYs = {311, 319};
    private static int[] lineYsAlt = {316, 328};
    private static String[] labels;
    static byte[] characterIcons;
    static short[] characterHeights;
    static byte[] characterWeights;
    private static String[] opponentNames = null;
    static String[] characterInfo = null;
    static byte[] characterRoles;
    static byte[][] characterRatings;
    static Graphics graphics;
    private static Sprite homeSprite;
    private static Sprite awaySprite;
    static BitmapFont smallFont;
    private static BitmapFont titleFont;
    static BitmapFont textFont;
    static BitmapFont bigFont;
    private static BitmapFont markers;
    static BitmapFont panels;
    static BitmapFont icons;
    private static BitmapFont portraits;
    public static long timestamp;
    static int[] matchSettings;
    static int[] options;
    public static int teamAFirst;
    public static int teamBFirst;
    public static int teamASecond;
    public static int teamBSecond;
    private static int[] savedCursors;
    private static final Random random;
    /**
     * handleNavigation reads the entry at stateDepth, and the value 54 triggers cup round setup
     * when a pick is confirmed.
     */
    private static int[] stateStack;
    private static int stateDepth;
    /**
     * Bit mask of pressed keys, tested against groups such as 0x1010 and 0x2040 so that several
     * key codes share one action.
     */
    static int keyState;
    static String[][] textTables;
    private static int tick;
    private static int[] scores;
    private static int frameCount;
    private static int menuIndex;
    private static BitmapFont[] fonts;
    private static int scrollStep;
    private static int flashTimer;
    private static int blinkTimer;
    private static int waitTimer;
    private static int idleTimer;
    private static int repeatTimer;
    private static boolean extraCharacterUnlocked;
    private static int roundNumber;
    private static String playerName;
    private static int score;
    private static int opponentIndex;
    private static int[] opponentOrder;
    private static int currentRound;
    private static int totalRounds;
    static int cupIndex;
    private static byte[] cupData;
    private static int helpPage;
    private static int helpPageCount;
    private static Sprite cursorMain;
    private static Sprite cursorOther;
    private static Sprite arrowUp;
    private static Sprite arrowDown;
    private static Sprite arrowLeft;
    private static Sprite arrowRight;
    /**
     * On the select screen this is the character index under the cursor, kept within 0..9, or
     * 0..10 when extraCharacterUnlocked is set; on the list screens it is the row inside the
     * visible window.
     */
    private static int cursor;
    /**
     * Character index shown in the leftmost of the four visible icon columns, so column c shows
     * character scrollOffset + c.
     */
    private static int scrollOffset;
    private static int[] menuItems;
    private static int dialogState;
    /**
     * Set false once drawSetup or drawMessageScreen has painted its static background, so later
     * frames repaint only the parts that change.
     */
    private static boolean needsRedraw;
    static int gameMode;
    /**
     * Number of slots already filled, from 0 to 4; it also picks which slot the next confirm
     * writes, and drawSetup draws nothing once it reaches 4.
     */
    private static int selectionStep;
    /**
     * Character chosen for each slot, or -1 while the slot is empty (see resetSelection).
     */
    private static int[] selected;
    private static int[] entryTitles;
    private static int[] entryPoints;
    /**
     * Index of the first record in the visible window of the ranking and summary lists.
     */
    private static int listOffset;
    // 480 marks a ticker that restarts from its start position
    private static int[] tickerX;
    /**
     * Decides whether the message screen shows result details and the right soft key when the
     * second item is under the cursor.
     */
    private static boolean hasResult;

    /**
     * Paints the select screen for the current selectionStep. When needsRedraw is set it first
     * draws the title, the stat panel and the rating rows, then each frame it draws the slot
     * cards, the four-column icon strip with markers on picked characters, the cursor sprite
     * position and the scroll markers.
     */
    private static void drawSetup() {
        if (selectionStep >= 4) {
            return;
        }
        int character = cursor;
        if (needsRedraw) {
            String title = "";
            switch (selectionStep) {
                case 0:
                    title = getStringAt(1, 32);
                    break;
                case 1:
                    // Step 1 uses a different title when isPlaying() is true.
                    title = isPlaying() ? getStringAt(1, 33) : getStringAt(1, 34);
                    break;
                case 2:
                case 3:
                    title = getStringAt(1, 34);
                    break;
                default:
                    break;
            }
            drawHeader(title, 10, 9);
            panels.draw(graphics, 60, 0, 125, 0);
            fillRect(graphics, 11814724, 0, 140, 240, 57);
            fillRect(graphics, 1336367, 0, 197, 240, 82);
            textFont.setStyle(0);
            textFont.draw(graphics, getStringAt(1, 290).toUpperCase(), 120, 148, 17);
            textFont.draw(graphics, getStringAt(1, 291).toUpperCase(), 120, 160, 17);
            for (int line = 0; line < 6; line++) {
                String text = getStringAt(1, line + 131);
                textFont.draw(graphics, text, 120, 205 + line * 12, 17);
            }
            // Steps 1 and 3 compare the previous slot's ratings with the character under the
            // cursor; steps 0 and 2 show only the cursor's ratings.
            if (selectionStep != 1 && selectionStep != 3) {
                if (selectionStep == 0 || selectionStep == 2) {
                    drawScoreRows(10, 205, characterRatings[character], null);
                }
            } else {
                drawScoreRows(10, 205, characterRatings[selected[selectionStep - 1]], null);
                drawScoreRows(10, 205, null, characterRatings[character]);
            }
            needsRedraw = false;
        }
        int index = 0;
        // Slots 0 and 1 are drawn only before step 2. From step 2 on, slots 2 and 3 reuse the same
        // left (x 30) and right (x 212) card positions. An empty slot previews the character under
        // the cursor.
        for (int slot = 0; slot <= selectionStep; slot++) {
            if (slot == 0 && selectionStep < 2) {
                homeSprite.font.setStyle(0);
                drawCharacterCard(selected[slot] == -1 ? character : selected[slot], 30, 125, false, false, true);
            } else if (slot == 1 && selectionStep < 2) {
                awaySprite.font.setStyle(1);
                drawCharacterCard(selected[slot] == -1 ? character : selected[slot], 212, 125, false, true, true);
            } else if (slot == 2) {
                drawCharacterCard(selected[slot] == -1 ? character : selected[slot], 30, 125, false, false, true);
            } else if (slot == 3) {
                drawCharacterCard(selected[slot] == -1 ? character : selected[slot], 212, 125, false, true, true);
            }
        }
        icons.setStyle(1);
        // Visible columns start at x 20 and are 51 px apart; characters that are picked or under
        // the cursor are skipped here and drawn later in style 0.
        for (int column = 0; column < 4; column++) {
            if (!containsIndex(column + scrollOffset, selected) && cursor != column + scrollOffset) {
                icons.draw(graphics, column + scrollOffset, 20 + column * 51, 70, 0);
            }
        }
        icons.setStyle(0);
        for (int slot = 0; slot < selected.length; slot++) {
            int column;
            // Only picks inside the visible window get drawn. For example, selected[slot] 5 with
            // scrollOffset 3 gives column 2 at x 20 + 102 = 122, while an empty slot (-1) gives a
            // negative column and is skipped.
            if ((column = selected[slot] - scrollOffset) >= 0 && column < 4) {
                // Marker 5 frames slot 0, and also slot 1 when isPlaying() is true; every other
                // slot gets marker 6.
                if (slot != 0 && (!isPlaying() || slot != 1)) {
                    markers.draw(graphics, 6, 19 + column * 51, 69, 0);
                } else {
                    markers.draw(graphics, 5, 19 + column * 51, 69, 0);
                }
                icons.draw(graphics, selected[slot], 20 + column * 51, 70, 0);
                if (slot == 0) {
                    markers.draw(graphics, 7, 19 + column * 51, 69, 0);
                } else {
                    markers.draw(graphics, 8, 19 + column * 51, 69, 0);
                }
            }
        }
        icons.draw(graphics, character, 20 + (cursor - scrollOffset) * 51, 70, 0);
        // cursorMain is used in step 0, and in step 1 when isPlaying() is true; every other step
        // moves cursorOther instead.
        if (selectionStep != 0 && (selectionStep != 1 || !isPlaying())) {
            cursorOther.setPosition(19 + (cursor - scrollOffset) * 51, 69);
        } else {
            cursorMain.setPosition(19 + (cursor - scrollOffset) * 51, 69);
        }
        // Markers 4 and 3 appear only while the cursor can still move toward a lower or a higher
        // index.
        if (cursor > 0) {
            markers.draw(graphics, 4, 10, 82, 0);
        }
        if (cursor < 10 + (extraCharacterUnlocked ? 1 : 0) - 1) {
            markers.draw(graphics, 3, 226, 82, 0);
        }
    }

    /**
     * Draws one character card: name, icon, height, weight, info text and role. When mirrored is
     * set, direction becomes -1 and the anchor becomes 24 (TOP|RIGHT) instead of 20 (TOP|LEFT), so
     * the text grows leftward from x and a right-side card mirrors a left-side one.
     */
    private static void drawCharacterCard(int character, int x, int y, boolean highlighted, boolean mirrored,
            boolean showStats) {
        int left = x;
        if (!mirrored) {
            left = x;
        } else if (mirrored) {
            left = x;
        }
        int extraX = 0;
        int extraY = 0;
        int direction;
        int anchor;
        if (mirrored) {
            direction = -1;
            anchor = 24;
        } else {
            direction = 1;
            anchor = 20;
        }
        smallFont.setStyle(0);
        smallFont.draw(graphics, getStringAt(1, character + 57), left + direction * 3, 128, anchor);
        textFont.setStyle(1);
        int iconOffset = mirrored ? 9 : -22;
        // Card icons sit in the icons font starting at frame 22, offset by the character's icon
        // value.
        icons.draw(graphics, 22 + characterIcons[character], left + iconOffset, 125, 0);
        textFont.draw(graphics, new StringBuffer().append(characterHeights[character]).append(" ")
                .append(getStringAt(0, 36)).toString().toUpperCase(), left + direction * -20, 148, anchor);
        textFont.draw(graphics, new StringBuffer().append(characterWeights[character]).append(" ")
                .append(getStringAt(0, 37)).toString().toUpperCase(), left + direction * -20, 160, anchor);
        String info = characterInfo[character].toUpperCase();
        int width;
        // Info text 86 px or wider scrolls inside an 86 by 12 box instead of being drawn in place.
        if ((width = textFont.textWidth(info)) >= 86) {
            // too wide for the box: scroll it inside a clipped area
            int clipX;
            // With left 30 and direction 1, the clip starts at 10 and the text starts at 96.
            // Mirrored with left 212, startX is 232 and the clip moves to 146, so the box still
            // spans the 86 px beside the card.
            int startX = (clipX = left + direction * -20) + 86;
            if (direction == -1) {
                startX = clipX;
                clipX -= 86;
            }
            // The box is refilled every frame because the moving text would otherwise leave traces
            // of earlier positions.
            graphics.setClip(clipX, 169, 86, 12);
            fillRect(graphics, 11814724, clipX, 169, 86, 12);
            // Ticker slot 0 serves the unmirrored card and slot 1 the mirrored one, so both cards
            // scroll independently.
            draw_scrolling_line(textFont, info, startX, 172, clipX, 3, direction == 1 ? 0 : 1);
            // Restores the full 240 by 320 clip so that later drawing is not cut to the box.
            graphics.setClip(0, 0, 240, 320);
        } else {
            textFont.draw(graphics, info, left + direction * -20, 172, anchor);
        }
        // Role names sit in string table 0, starting at index 241.
        String role = getStringAt(0, 241 + characterRoles[character]).toUpperCase();
        textFont.draw(graphics, role, left + direction * -20, 184, anchor);
    }

    private static void clearSelections(int marker, int[] slots) {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1;
        }
    }

    /**
     * Linear scan of the slots; empty slots hold -1, so any real character index never matches
     * them.
     */
    private static boolean containsIndex(int value, int[] slots) {
        for (int i = 0; i < slots.length; i++) {
            if (value == slots[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Steps from index in the current direction until it reaches an index not in taken (and, after
     * step 0, not 10), reversing at 0 and at limit - 1. For example, with taken {3, 4, -1, -1},
     * starting index 3 moving forward and limit 10, it returns 5. The loop ends only when an
     * acceptable index exists in range.
     */
    private static int findFreeIndex(int index, int min, int limit, int[] taken, boolean backwards) {
        // character 10 can only be picked in the first step
        while (containsIndex(index, taken) || selectionStep != 0 && index == 10) {
            if (backwards) {
                if (--index < 0) {
                    index = 0;
                    backwards = false;
                }
                continue;
            }
            if (++index >= limit) {
                index = limit - 1;
                backwards = true;
            }
        }
        return index;
    }

    /**
     * Handles one frame of select-screen input. Moving the cursor down, moving it up, cancelling
     * and confirming are checked in that order, and the first group that matches wins.
     */
    private static void handleNavigation() {
        if ((keyState & 0x1010) != 0) {
            // The cursor is clamped at 0 first, then findFreeIndex skips picked characters,
            // bouncing forward if everything below is taken; the window follows when the cursor
            // falls left of scrollOffset.
            if (--cursor < 0) {
                cursor = 0;
            }
            if ((cursor = findFreeIndex(cursor, 0, 10 + (extraCharacterUnlocked ? 1 : 0), selected, true)) < scrollOffset) {
                scrollOffset = cursor;
            }
            // When every index below the cursor is already picked, the window snaps back to 0 so
            // those picked leftmost columns stay visible.
            if (cursor == 1 && containsIndex(0, selected) || cursor == 2 && containsIndex(0, selected) && containsIndex(1, selected)
                    || cursor == 3 && containsIndex(0, selected) && containsIndex(1, selected) && containsIndex(2, selected)) {
                scrollOffset = 0;
            }
            // The portrait palette and the ticker of the card now showing the new character are
            // reset.
            portraits.setPalette(paletteFor(cursor), selectionStep, null);
            resetTextX(selectionStep % 2);
            return;
        }
        if ((keyState & 0x2040) != 0) {
            if (++cursor > 10 + (extraCharacterUnlocked ? 1 : 0) - 1) {
                cursor = 10 + (extraCharacterUnlocked ? 1 : 0) - 1;
            }
            // Keeps the cursor in the rightmost column. For example, cursor 4 with scrollOffset 0
            // gives scrollOffset 1, so the window shows 1..4.
            if ((cursor = findFreeIndex(cursor, 0, 10 + (extraCharacterUnlocked ? 1 : 0), selected, false)) >= 4 + scrollOffset) {
                scrollOffset = cursor - 4 + 1;
            }
            // When the highest indices are picked, the window is pinned to its last position
            // (count - 4) so it ends at the final character.
            if (containsIndex(10 + (extraCharacterUnlocked ? 1 : 0) - 1, selected) && cursor == 8) {
                scrollOffset = 10 + (extraCharacterUnlocked ? 1 : 0) - 4;
            }
            if (cursor == 8 && containsIndex(10 + (extraCharacterUnlocked ? 1 : 0) - 1, selected)
                    || cursor == 7 && containsIndex(10 + (extraCharacterUnlocked ? 1 : 0) - 1, selected)
                    && containsIndex(10 + (extraCharacterUnlocked ? 1 : 0) - 2, selected) || cursor == 6
                    && containsIndex(10 + (extraCharacterUnlocked ? 1 : 0) - 1, selected)
                    && containsIndex(10 + (extraCharacterUnlocked ? 1 : 0) - 2, selected)
                    && containsIndex(10 + (extraCharacterUnlocked ? 1 : 0) - 3, selected)) {
                scrollOffset = 10 + (extraCharacterUnlocked ? 1 : 0) - 4;
            }
            portraits.setPalette(paletteFor(cursor), selectionStep, null);
            resetTextX(selectionStep % 2);
            return;
        }
        // Cancel clears any pending action, returns to the previous state, rebuilds the sprites
        // and empties every slot.
        if ((keyState & 0x20000) != 0) {
            cancelPending();
            popState();
            initSprites();
            resetSelection();
            return;
        }
        // Confirm stores the cursor in the current slot, then moves the cursor to the next free
        // index and shifts the window by one if needed.
        if ((keyState & 0x50020) != 0) {
            selected[selectionStep] = cursor;
            if (++cursor > 10 + (extraCharacterUnlocked ? 1 : 0) - 1) {
                cursor = 10 + (extraCharacterUnlocked ? 1 : 0) - 1;
            }
            if ((cursor = findFreeIndex(cursor, 0, 10 + (extraCharacterUnlocked ? 1 : 0), selected, false)) >= 4 + scrollOffset) {
                scrollOffset++;
            }
            // In state 54 each cup has an 11-byte record in cupData. Byte 4 (or byte 3 when
            // isPlaying() is false) starts the round, and bytes 1, 2 and 0 fill matchSettings 2, 3
            // and 4.
            if (stateStack[stateDepth] == 54) {
                opponentIndex = -1;
                startRound(cupData[cupIndex * 11 + (isPlaying() ? 4 : 3)]);
                dealCards(bitForLevel(dealerOffset()), selected[0], -1);
                matchSettings[1] = 1;
                matchSettings[2] = cupData[cupIndex * 11 + 1];
                matchSettings[3] = cupData[cupIndex * 11 + 2];
                matchSettings[4] = cupData[cupIndex * 11];
                finishRound(true);
            }
            // When isPlaying() is false, two picks form the teams once slot 1 is filled; otherwise
            // all four picks are assigned after slot 3.
            if (!isPlaying() && selectionStep > 0) {
                teamAFirst = selected[0];
                teamBFirst = selected[1];
            } else if (selectionStep > 2) {
                teamAFirst = selected[0];
                teamASecond = selected[1];
                teamBFirst = selected[2];
                teamBSecond = selected[3];
            }
            savedCursors[selectionStep] = cursor;
            // The palette is updated only while a slot remains to be filled.
            if (++selectionStep < 4) {
                portraits.setPalette(paletteFor(cursor), selectionStep, null);
            }
            // In gameMode 5 the session starts as soon as the last needed slot is filled: two
            // slots when isPlaying() is false, four otherwise.
            if ((!isPlaying() && selectionStep > 1 || selectionStep > 3) && gameMode == 5) {
                initSession();
            }
        }
    }

    private static void resetSelection() {
        clearSelections(-1, selected);
        selectionStep = 0;
        cursor = 0;
        scrollOffset = 0;
    }

    /**
     * Lists four records starting at listOffset, with the cursor row highlighted 25 px per row.
     * Locked records are drawn in style 1 on grey. Below the list come a scrollbar, the selected
     * record's description, the rank and the total points.
     */
    private static void drawRankingScreen() {
        int index = 0;
        drawHeader(getStringAt(0, 226), 10, -1);
        fillScreenRect(16776960, 2, 52, 236, 110);
        fillScreenRect(2518340, 3, 53, 234, 108);
        fillScreenRect(65352, 5, 58 + cursor * 25 - 1, 222, 24);
        for (int row = 0; row < 4; row++) {
            if (!Records.isUnlocked(listOffset + row)) {
                textFont.setStyle(1);
                fillScreenRect(7710858, 6, 58 + row * 25, 220, 22);
            } else {
                textFont.setStyle(0);
                fillScreenRect(3391234, 6, 58 + row * 25, 220, 22);
            }
            String title = getStringAt(0, entryTitles[listOffset + row]).toUpperCase();
            textFont.draw(graphics, title, 8, 61 + row * 25, 20, 160);
            // Only the low 16 bits of each point value are shown, read as unsigned.
            String pointsText = new StringBuffer().append("").append(entryPoints[listOffset + row] & 0xffff).append(" ")
                    .append(getStringAt(0, 230)).toString();
            textFont.draw(graphics, pointsText, 224, 61 + row * 25 + 10, 24);
        }
        if (cursor > 0 || listOffset > 0) {
            arrowUp.setPosition(111, 34);
        }
        if (cursor + listOffset < Records.count() - 1) {
            arrowDown.setPosition(111, 172);
        }
        // Thumb height is 388 / count and it travels track = 97 - height - 2 px. With 20 records
        // the height is 19 and the track 76, so at the last position (listOffset 16) the thumb
        // sits at y 58 + 1 + 76 = 135 and ends at 154, inside the 58..155 groove.
        int barHeight = 388 / Records.count();
        int track = 97 - barHeight - 2;
        fillScreenRect(0, 229, 58, 5, 97);
        fillScreenRect(16776960, 230, track * listOffset / (Records.count() - 4) + 58 + 1, 3, barHeight);
        fillScreenRect(7710858, 0, 185, 240, 70);
        panels.draw(graphics, 63, 0, 177, 0);
        panels.draw(graphics, 60, 0, 255, 0);
        // The description follows the record under the cursor, listOffset + cursor, not the first
        // visible one.
        String description = getStringAt(0, Records.getNameIndex(listOffset + cursor)).toUpperCase();
        textFont.setStyle(0);
        textFont.setText(description);
        textFont.draw(graphics, getStringAt(0, 228).toUpperCase(), 3, 185, 6);
        textFont.draw(graphics, description, 14, 197, 20, 212);
        String rankText = new StringBuffer().append(getStringAt(0, 232)).append(" ")
                .append(getStringAt(0, 233 + Records.getLevelIndex())).toString();
        smallFont.draw(graphics, rankText, 5, 263, 6);
        String totalText = new StringBuffer().append("").append(Records.points).append(" ").append(getStringAt(0, 230))
                .toString();
        smallFont.setText(totalText);
        smallFont.draw(graphics, totalText, 230, 263, 10);
    }

    /**
     * Shows six of the fifteen summary entries (0..14) from listOffset, 30 px per row, with a
     * value right-aligned on each row, a scrollbar, the rank and the total points.
     */
    private static void drawSummaryScreen() {
        drawHeader(getStringAt(0, 227), 10, -1);
        fillScreenRect(16776960, 2, 53, 236, 185);
        fillScreenRect(2518340, 3, 54, 234, 183);
        int index = 0;
        for (int row = 0; row < 6; row++) {
            if (row == cursor) {
                fillScreenRect(3391234, 3, 58 + row * 30, 225, 26);
            } else {
                fillScreenRect(7710858, 3, 58 + row * 30, 225, 26);
            }
            String name = Records.fileNameAt(listOffset + row).toUpperCase();
            textFont.draw(graphics, name, 6, 61 + row * 30, 20, 222);
            int value = Records.getValue(row + listOffset);
            // entries 13 and 14 hold times
            String valueText = new StringBuffer().append("")
                    .append(listOffset + row != 13 && listOffset + row != 14
                    ? new StringBuffer().append("").append(value).toString()
                    : formatTime(value)).toString();
            String suffix = " ";
            // Entry 4 gets a unit word chosen by options[4].
            if (listOffset + row == 4) {
                suffix = new StringBuffer().append(" ").append(getStringAt(0, 244 + options[4])).toString();
            }
            smallFont.setText(new StringBuffer().append(valueText).append(suffix).toString());
            smallFont.draw(graphics, new StringBuffer().append(valueText).append(suffix).toString(), 217, 70 + row * 30, 24);
        }
        if (cursor > 0 || listOffset > 0) {
            arrowUp.setPosition(111, 39);
        }
        if (cursor + listOffset < 14) {
            arrowDown.setPosition(111, 244);
        }
        fillScreenRect(0, 230, 58, 5, 176);
        // listOffset runs 0..9 (15 entries minus 6 visible), so at 9 the 70 px thumb sits at y 58
        // + 1 + 104 = 163 and ends at 233, inside the 176 px groove.
        fillScreenRect(16776960, 231, 104 * listOffset / 9 + 58 + 1, 3, 70);
        panels.draw(graphics, 60, 0, 255, 0);
        String rankText = new StringBuffer().append(getStringAt(0, 232)).append(" ")
                .append(getStringAt(0, 233 + Records.getLevelIndex())).toString();
        smallFont.draw(graphics, rankText, 5, 263, 6);
        String totalText = new StringBuffer().append("").append(Records.points).append(" ").append(getStringAt(0, 230))
                .toString();
        smallFont.setText(totalText);
        smallFont.draw(graphics, totalText, 230, 263, 10);
    }

    /**
     * Puts both tickers back to 480, so each one restarts at its startX on the next draw.
     */
    private static void resetTextPositions() {
        tickerX[0] = 480;
        tickerX[1] = 480;
    }

    private static void resetTextX(int index) {
        tickerX[index] = 480;
    }

    /**
     * Uses ticker slot 0 with a left limit of 0.
     */
    private static boolean draw_scrolling_line(BitmapFont font, String message, int startX, int startY, int minX,
            int scrollSpeed) {
        return draw_scrolling_line(font, message, startX, startY, 0, scrollSpeed, 0);
    }

    /**
     * Draws message at the ticker's x, then moves it left by scrollSpeed. Once the right edge
     * passes minX it resets to 480 and returns true. For example, startX 96, width 120, minX 10
     * and speed 3 restart after 69 calls, when x reaches -111 and -111 + 120 = 9 is below 10.
     */
    private static boolean draw_scrolling_line(BitmapFont font, String message, int startX, int startY, int minX,
            int scrollSpeed, int index) {
        String text = message.toUpperCase();
        // A ticker right of startX also restarts, so a slot reused with a new startX does not
        // begin off position.
        if (tickerX[index] == 480 || tickerX[index] > startX) {
            tickerX[index] = startX;
        }
        font.draw(graphics, text, tickerX[index], startY, 20);
        tickerX[index] -= scrollSpeed;
        if (tickerX[index] + font.textWidth(text) < minX) {
            tickerX[index] = 480;
            return true;
        }
        return false;
    }

    /**
     * Draws either a plain message (dialogState 60) or a two-item menu. Its top panel shows help
     * text when the first item is under the cursor, and otherwise the result details or a fallback
     * text. Mode 6 is used in gameMode 6 and mode 3 in every other mode.
     */
    private static void drawMessageScreen() {
        if (dialogState == 60) {
            String message = getStringAt(0, menuItems[0]);
            drawHeader((String) null, 14, 13);
            showMessage(message, 140, -1, -1, -1);
            return;
        }
        int mode = gameMode == 6 ? 6 : 3;
        if (needsRedraw) {
            String title;
            int leftKey;
            int rightKey;
            if (cursor == 0) {
                title = getStringAt(0, 94);
                leftKey = 10;
                rightKey = 11;
            } else {
                title = getStringAt(0, 94);
                leftKey = 10;
                // The right soft key (11) is offered on the second item only when there is a
                // result to act on.
                rightKey = hasResult ? 11 : -1;
            }
            drawHeader(title, leftKey, rightKey);
            fillBox(graphics, 6593404, 0, 165, 240, 77);
            if (cursor == 0) {
                String text = mode == 3 ? getStringAt(1, 257) : getStringAt(1, 258);
                scrollBy(2);
                textFont.setStyle(0);
                textFont.draw(graphics, text, 120, 179, 17, 172);
                scrollBy(1);
            } else {
                BitmapFont font = smallFont;
                if (hasResult) {
                    // Mode 3 shows the player name, the delay derived from score, and roundNumber
                    // + 1 as a 1-based round.
                    if (mode == 3) {
                        drawSpriteAt(homeSprite, 35, 169);
                        font.setStyle(0);
                        font.draw(graphics, playerName, 76, 172, 20);
                        font.setStyle(0);
                        graphics.setColor(10003877);
                        graphics.drawLine(71, 184, 135, 184);
                        String scoreText = new StringBuffer().append(getStringAt(1, 39)).append(" ")
                                .append(ratingToDelay(score)).toString();
                        font.draw(graphics, scoreText, 76, 189, 20);
                        graphics.drawLine(71, 201, 135, 201);
                        String roundText = new StringBuffer().append(getStringAt(1, 40)).append(" ")
                                .append(roundNumber + 1).toString();
                        font.draw(graphics, roundText, 76, 206, 20);
                    } else {
                        int opponent = opponentOrder[opponentIndex];
                        drawSpriteAt(homeSprite, 35, 169);
                        font.setStyle(0);
                        font.draw(graphics, opponentNames[opponent], 94, 189, 20);
                        graphics.setColor(10003877);
                        graphics.drawLine(85, 201, 149, 201);
                        font.setStyle(0);
                        int roundsLeft;
                        String roundText;
                        // With 0 rounds left, string 288 is shown. With 1..3 left, strings 194,
                        // 193 and 192 are shown. Otherwise rounds 1..4 use strings 281..284 plus a
                        // space and later rounds use the number, each followed by string 285. For
                        // example, totalRounds 8 and currentRound 2 leave 6, giving round 3 and
                        // string 283.
                        if ((roundsLeft = totalRounds - currentRound) == 0) {
                            roundText = getStringAt(1, 288);
                        } else if (roundsLeft <= 3) {
                            roundText = getStringAt(1, 194 - (roundsLeft - 1));
                        } else {
                            int round;
                            roundText = new StringBuffer()
                                    .append((round = currentRound + 1) <= 4
                                    ? new StringBuffer().append(getStringAt(1, round + 281 - 1)).append(" ").toString()
                                    : String.valueOf(round)).append(getStringAt(1, 285)).toString();
                        }
                        font.draw(graphics, roundText, 94, 206, 20);
                    }
                } else {
                    String text = getStringAt(1, 38);
                    textFont.draw(graphics, text.toUpperCase(), 120, 179, 17, 172);
                }
            }
            needsRedraw = false;
        }
        // Items stack from y 97, itemHeight + 4 apart, and the item under the cursor uses panel 62
        // instead of 61.
        panels.select(61);
        int itemHeight = panels.getHeight(61);
        for (int item = 0; item < menuItems.length; item++) {
            if (item == cursor) {
                panels.draw(graphics, 62, 0, 97 + item * (itemHeight + 4), 0);
            } else {
                panels.draw(graphics, 61, 0, 97 + item * (itemHeight + 4), 0);
            }
        }
        // Labels are vertically centred in their panels, and only the first two items get text.
        textFont.draw(getStringAt(1, menuItems[0]), 30, 97 + (itemHeight >> 1), 3);
        textFont.draw(getStringAt(1, menuItems[1]), 30, 97 + (itemHeight >> 1) + 4 + itemHeight, 3);
    }

    /**
     * Draws one help page: its text, an outlined frame, a layout diagram chosen from helpPage, a
     * circled label at the target point, the page counter and the page arrows.
     */
    private static void drawPageScreen() {
        drawHeader(getStringAt(0, 34), 10, -1);
        fillScreenRect(0, 0, 20, 240, 285);
        fillScreenRect(3350455, 45, 60, 150, 53);
        textFont.draw(graphics, getStringAt(0, 44 + helpPage), 120, 86, 3, 145);
        // Pages 1 and 2 share layout 1, so helpPage 3 maps to layout 2.
        int layout = helpPage >= 2 ? helpPage - 1 : helpPage;
        int centerX = 120;
        int height = 119;
        int width = 88;
        int top = 120;
        int left = 76;
        graphics.setColor(3350455);
        // An 88 by 119 frame at (76, 120) with an inner 68 px box and centre lines; x 120 is the
        // frame's midline.
        graphics.drawRect(76, top, 88, 119);
        graphics.drawRect(86, top, 68, 119);
        graphics.drawRect(86, top + 24, 68, 71);
        graphics.drawLine(120, top + 24, 120, top + 119 - 24);
        graphics.drawLine(76, top + 59, 164, top + 59);
        int fromX = 0;
        int fromY = 0;
        int toX = 0;
        int toY = 0;
        // Each layout sets a start point and a target point; in layout 0 both are the same point
        // (120, 208).
        switch (layout) {
            case 0:
                fromX = 120;
                fromY = 208;
                toX = 120;
                toY = 208;
                break;
            case 1:
                fromX = 120;
                fromY = 148;
                toX = 120;
                toY = 221;
                break;
            case 2:
                fromX = 103;
                fromY = 160;
                toX = 139;
                toY = 228;
                break;
            default:
                break;
        }
        drawNumberPad(fromX, fromY, layout, -1, 0, 0, 0, layout != 0, false);
        graphics.setColor(16755989);
        // A circle of radius 9 is centred on the target point, with string 21 drawn at its centre.
        graphics.fillArc(toX - 9, toY - 9, 18, 18, 0, 360);
        smallFont.draw(graphics, getStringAt(0, 21), toX, toY, 3);
        smallFont.setStyle(2);
        // Shows the page as 1-based "n/count".
        smallFont.draw(graphics, new StringBuffer().append(helpPage + 1).append("/").append(helpPageCount).toString(), 204, 226, 0);
        smallFont.setStyle(0);
        arrowLeft.setPosition(39, 165);
        arrowRight.setPosition(201, 165);
    }
}
