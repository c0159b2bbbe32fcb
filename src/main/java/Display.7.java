/*
 * Runs the character-selection screen, two scrolling list screens and clipped, horizontally
 * scrolling text, all on a Canvas whose state sits in static fields. handleKeyInput moves the
 * cursor (currentState) and the scroll position (scrollOffset) and records each pick in
 * chosenSlots. drawSelectionScreen reads the same fields to draw four visible columns and the
 * player cards. animY counts the picks made so far, and both methods stop acting on picks once it
 * reaches 4. When levelCounts[0] is at least 2, slot ids are offset by 18 and only 8 rows exist
 * instead of 10, plus one when hasExtraRow is set.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Display extends Canvas implements Runnable {
   private static int[] barWidths = {50, 30, 30, 63, 50};
   private static int[] enemyFrames = {321, 332};
   private static int[] arrowTextIds = {323, 335};
   private static String[] characterNames;
   static byte[] dataA;
   static short[] scores;
   static byte[] secondaryStats;
   static String[] labels = null;
   static byte[] dataD;
   static byte[][] frameDataA;
   static Graphics screenGraphics;
   private static Timer leftPanel;
   private static Timer sprites2;
   private static Timer bottomPanel;
   static Font smallFont;
   private static Font titleFont;
   static Font bodyFont;
   private static Font arrowIcons;
   static Font iconSprite;
   static Font menuSprite3;
   private static Font cursorFont;
   public static long startTime;
   /**
    * Index 0 picks the roster variant: at 2 or more it adds an 18 offset and gives 8 rows. Indices
    * 1 to 4 are filled from levelData when the bracket starts in handleKeyInput.
    */
   static int[] levelCounts;
   static int[] attrValues;
   public static int firstPick;
   public static int cellValue;
   public static int groupAValue;
   public static int fourthPick;
   /**
    * Stores the cursor row left after each of the four picks; initPanels sets every entry to -1.
    */
   private static int[] selectionHistory;
   private static final Random random = new Random();
   private static int[] keyStates;
   private static int[] stack;
   private static int keyIndex;
   /**
    * Bit mask of pressed keys; handleKeyInput tests it against combined masks, so each branch
    * reacts to several keys.
    */
   static int keyState;
   private static int clearFlags;
   static String[][] optionTexts;
   static int roundNumber;
   private static int leftX;
   private static int rightX;
   private static int dayOffset;
   private static int gameDay;
   private static Font[] extraFonts;
   private static int cursorTick;
   private static int animFrame;
   private static int restartState;
   private static boolean hasExtraRow;
   /**
    * Set to -1 when the bracket starts after the final pick.
    */
   private static int focusSlot;
   private static int characterIndex;
   private static byte[] levelData;
   private static Timer cursorSingle;
   private static Timer cursorDouble;
   private static Timer menuItemC;
   private static Timer downButton;
   private static Timer leftButton;
   private static Timer menuItemF;
   /**
    * Cursor row on the selection screen, from 0 to the row count minus one, with no 18 offset; it
    * is also the highlighted row on the list screens.
    */
   private static int currentState;
   /**
    * Index of the first of the four visible columns.
    */
   private static int scrollOffset;
   private static boolean needsRedraw2;
   static int gameMode;
   /**
    * Number of picks already confirmed; it selects the title, the cards shown and the pick being
    * edited.
    */
   private static int animY;
   /**
    * Picked slot ids with the 18 offset already added, and -1 for a pick not yet made.
    */
   private static int[] chosenSlots;
   private static int[] categoryNameIds;
   private static int[] categoryScores;
   private static int pageIndex;
   private static int pageCount2;
   private static String[] textLines;
   private static int fileListCursor;
   /**
    * Current x of the scrolling text in each of two columns; 256 means restart at the entry's
    * start x.
    */
   private static int[] columnX;

   /**
    * Builds the panels, points the cursor font at row 0 and clears the pick history. The fourth
    * panel is created but not kept.
    */
   private static void initPanels() {
      leftPanel = createPanel();
      sprites2 = createPanel();
      bottomPanel = createPanel();
      createPanel();
      cursorFont.showRow(makeFrame(0), 0, null);

      for(int i = 0; i < 4; ++i) {
         selectionHistory[i] = -1;
      }

      setPending(52);
   }

   /**
    * Nothing is drawn once all four picks are made. selected is the roster id under the cursor,
    * including the 18 offset.
    */
   private static void drawSelectionScreen() {
      if(animY < 4) {
         int selected = currentState + (levelCounts[0] >= 2?18:0);
         // This method always ends by setting needsRedraw2 to false, so the full background is
         // drawn only when it was set true elsewhere since the last call.
         if(needsRedraw2) {
            String str = "";
            // Pick 0 has its own title, pick 1 depends on two-player mode, and picks 2 and 3 share
            // one title.
            switch(animY) {
            case 0:
               str = getString(1, 32);
               break;
            case 1:
               str = isTwoPlayer()?getString(1, 33):getString(1, 34);
               break;
            case 2:
            case 3:
               str = getString(1, 34);
               break;
            }

            drawTitle(str, 10, 9);
            iconSprite.drawImage(screenGraphics, 90, 0, 29, 0);
            drawFilledBox(screenGraphics, 11814724, 0, 38, 128, 36);
            drawFilledBox(screenGraphics, 1336367, 0, 74, 128, 56);
            iconSprite.drawImage(screenGraphics, 90, 0, 130, 0);
            bodyFont.setMode(0);
            bodyFont.drawText(screenGraphics, getString(1, 297).toUpperCase(), 64, 41, 17);
            bodyFont.drawText(screenGraphics, getString(1, 298).toUpperCase(), 64, 50, 17);

            // Six fixed info strings, 131 to 136, one every 8 pixels from y 79.
            for(int h = 0; h < 3 + 3; ++h) {
               String y = getString(1, 131 + h);
               bodyFont.drawText(screenGraphics, y, 64, 79 + h * 8, 17);
            }

            if(animY == 1 || animY == 3) {
               // second player of a pair: show the partner's frames next to the current choice
               drawFrames(8, 80, frameDataA[chosenSlots[animY - 1]], null);
               drawFrames(8, 80, null, frameDataA[selected]);
            } else if(animY == 0 || animY == 2) {
               drawFrames(8, 80, frameDataA[selected], null);
            }
         }

         int slotIndex = 0;
         needsRedraw2 = true;
         if(true != false) {
            // Draws one card per pick so far, including the current one. Cards 0 and 1 appear only
            // while animY is below 2, so cards 2 and 3 take over the same left (x 11) and right (x
            // 118) places. An unfilled pick previews the entry under the cursor.
            for(int card = 0; card <= animY; ++card) {
               if(card == 0 && animY < 2) {
                  leftPanel.textFont.setMode(0);
                  drawPlayerCard(chosenSlots[card] == -1?selected:chosenSlots[card], 11, 29, false, false, true);
               } else if(card == 1 && animY < 2) {
                  sprites2.textFont.setMode(1);
                  drawPlayerCard(chosenSlots[card] == -1?selected:chosenSlots[card], 118, 29, false, true, true);
               } else if(card == 2) {
                  drawPlayerCard(chosenSlots[card] == -1?selected:chosenSlots[card], 11, 29, false, false, true);
               } else if(card == 3) {
                  drawPlayerCard(chosenSlots[card] == -1?selected:chosenSlots[card], 118, 29, false, true, true);
               }
            }

            menuSprite3.setMode(1);

            // Entries neither picked nor under the cursor are drawn first in mode 1; picked
            // entries and the cursor entry follow in mode 0.
            for(int col = 0; col < 4; ++col) {
               if(!containsSlot(col + scrollOffset + (levelCounts[0] >= 2?18:0), chosenSlots) && currentState != col + scrollOffset) {
                  menuSprite3.drawImage(screenGraphics, col + scrollOffset + (levelCounts[0] >= 2?18:0), 11 + col * 29, 12, 0);
               }
            }

            menuSprite3.setMode(0);

            for(int slot = 0; slot < chosenSlots.length; ++slot) {
               int pos;
               // pos is the pick's column on screen, and only columns 0 to 3 are drawn. Example:
               // with the 18 offset, pick 20 and scrollOffset 1 give pos 1, so x is 11 + 29 = 40.
               if((pos = chosenSlots[slot] - scrollOffset - (levelCounts[0] >= 2?18:0)) >= 0 && pos < 4) {
                  // Markers 9 and 11 tell the first player's picks from the rest, and markers 16
                  // and 17 tell pick 0 from the others.
                  if(slot == 0 || isTwoPlayer() && slot == 1) {
                     arrowIcons.drawImage(screenGraphics, 9, 10 + pos * 29, 12, 0);
                  } else {
                     arrowIcons.drawImage(screenGraphics, 11, 10 + pos * 29, 12, 0);
                  }

                  menuSprite3.drawImage(screenGraphics, chosenSlots[slot], 11 + pos * 29, 12, 0);
                  if(slot == 0) {
                     arrowIcons.drawImage(screenGraphics, 16, 10 + pos * 29, 12, 0);
                  } else {
                     arrowIcons.drawImage(screenGraphics, 17, 10 + pos * 29, 12, 0);
                  }
               }
            }

            menuSprite3.drawImage(screenGraphics, selected, 11 + (currentState - scrollOffset) * 29, 12, 0);
            // && binds first, so the single cursor is used for pick 0, and for pick 1 only in
            // two-player mode.
            if(animY == 0 || animY == 1 && isTwoPlayer()) {
               cursorSingle.drawAt(10 + (currentState - scrollOffset) * 29, 12);
            } else {
               cursorDouble.drawAt(10 + (currentState - scrollOffset) * 29, 12);
            }

            // Arrows point to rows hidden off either side; the right arrow stays until the cursor
            // reaches the last row.
            if(currentState > 0) {
               arrowIcons.drawImage(screenGraphics, 6, 4, 29, 0);
            }

            if(currentState < (levelCounts[0] >= 2?8:10) + (hasExtraRow?1:0) - 1) {
               arrowIcons.drawImage(screenGraphics, 5, 123, 29, 0);
            }

            needsRedraw2 = false;
         }

      }
   }

   /**
    * mirrored sets dir to -1 and the anchor to 24 (TOP|RIGHT) instead of 20 (TOP|LEFT), so the
    * right-hand card's text grows leftward from x.
    */
   private static void drawPlayerCard(int index, int x, int y, boolean isLeft, boolean mirrored, boolean showBar) {
      int baseX = x;
      if(!mirrored) {
         baseX = x;
      } else if(mirrored) {
         baseX = x;
      }

      int padA = 0;
      int padB = 0;
      int dir;
      int anchor;
      if(mirrored) {
         dir = -1;
         anchor = 24;
      } else {
         dir = 1;
         anchor = 20;
      }

      bodyFont.setMode(0);
      // dir << 1 moves the heading 2 pixels inward, toward the card's text side.
      bodyFont.drawText(screenGraphics, getString(1, index + 57).toUpperCase(), baseX + (dir << 1), 31, anchor);
      bodyFont.setMode(1);
      int statText = mirrored?-1:-5;
      menuSprite3.drawImage(screenGraphics, 36 + dataA[index], baseX + statText, 31, 0);
      bodyFont.drawText(screenGraphics, (scores[index] + " " + getString(0, 36)).toUpperCase(), baseX + dir * -10, 41, anchor);
      bodyFont.drawText(screenGraphics, (secondaryStats[index] + " " + getString(0, 37)).toUpperCase(), baseX + dir * -10, 50, anchor);
      String name = labels[index].toUpperCase();
      int textX;
      if((textX = bodyFont.textWidth(name)) >= 60) {
         // too wide for its slot: scroll the name inside a clipped 60px box
         int rightEdge = baseX + dir * -10;
         int clipX = rightEdge;
         int slotWidth = rightEdge + 60;
         if(dir == -1) {
            slotWidth = rightEdge;
            clipX = rightEdge - 60;
         }

         screenGraphics.setClip(clipX, 56, 60, 12);
         drawFilledBox(screenGraphics, 11814724, clipX, 56, 60, 12);
         // textX is reused as the scroll column, 0 for the left card and 1 for the mirrored one,
         // so both names scroll on their own.
         textX = dir == 1?0:1;
         drawColumnEntry(bodyFont, name, slotWidth, 59, clipX, 4, textX);
         // Restores the full 128x160 clip for later drawing.
         screenGraphics.setClip(0, 0, 128, 160);
      } else {
         bodyFont.drawText(screenGraphics, name, baseX + dir * -10, 59, anchor);
      }

      String line = getString(0, 245 + dataD[index]).toUpperCase();
      bodyFont.drawText(screenGraphics, line, baseX + dir * -10, 67, anchor);
   }

   /**
    * Every entry becomes -1 whatever value is passed.
    */
   private static void resetSlots(int value, int[] slots) {
      for(int h = 0; h < slots.length; ++h) {
         slots[h] = -1;
      }

   }

   /**
    * Linear search, so passing -1 returns true whenever any pick is still empty.
    */
   private static boolean containsSlot(int slot, int[] slots) {
      for(int h = 0; h < slots.length; ++h) {
         if(slot == slots[h]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Steps from start in the searchUp direction, turning back at row 0 and at limit-1, until start
    * plus offset is not already picked. After the first pick it also skips row 10, or 26 with the
    * offset. Example: picks {3,-1,-1,-1}, offset 0, start 3 going up returns 2. If every row is
    * blocked, the loop does not end.
    */
   private static int findFreeRow(int start, int offset, int limit, int[] slots, boolean searchUp) {
      while(containsSlot(start + offset, slots) || animY != 0 && start + offset == (levelCounts[0] >= 2?26:10)) {
         if(searchUp) {
            if(--start < 0) {
               start = 0;
               searchUp = false;
            }
         } else if(++start >= limit) {
            start = limit - 1;
            searchUp = true;
         }
      }

      return start;
   }

   private static void handleKeyInput() {
      // Moving back: step one row, skip taken rows going up (turning back down at row 0), then
      // scroll left if the cursor went off screen.
      if((keyState & 4112) != 0) {
         if(--currentState < 0) {
            currentState = 0;
         }

         if((currentState = findFreeRow(currentState, levelCounts[0] >= 2?18:0, (levelCounts[0] >= 2?8:10) + (hasExtraRow?1:0), chosenSlots, true)) < scrollOffset) {
            scrollOffset = currentState;
         }

         // When every row before the cursor is already picked, scrolls back to the start.
         if(currentState == 1 && containsSlot(0, chosenSlots) || currentState == 2 && containsSlot(0, chosenSlots) && containsSlot(1, chosenSlots) || currentState == 3 && containsSlot(0, chosenSlots) && containsSlot(1, chosenSlots) && containsSlot(2, chosenSlots)) {
            scrollOffset = 0;
         }

         // The cursor font row follows the new cursor, and the name scroll for this pick's side
         // restarts.
         cursorFont.showRow(makeFrame(currentState + (levelCounts[0] >= 2?18:0)), animY, null);
         resetColumn(animY % 2);
      } else {
         if((keyState & 8256) != 0) {
            if(++currentState > (levelCounts[0] >= 2?8:10) + (hasExtraRow?1:0) - 1) {
               currentState = (levelCounts[0] >= 2?8:10) + (hasExtraRow?1:0) - 1;
            }

            // Keeps the cursor in the last visible column. Example: cursor 5 with scrollOffset 1
            // gives 5 >= 5, so scrollOffset becomes 2 and rows 2..5 show.
            if((currentState = findFreeRow(currentState, levelCounts[0] >= 2?18:0, (levelCounts[0] >= 2?8:10) + (hasExtraRow?1:0), chosenSlots, false)) >= 4 + scrollOffset) {
               scrollOffset = currentState - 4 + 1;
            }

            if(containsSlot((levelCounts[0] >= 2?8:10) + (hasExtraRow?1:0) - 1, chosenSlots) && currentState == 8) {
               scrollOffset = (levelCounts[0] >= 2?8:10) + (hasExtraRow?1:0) - 4;
            }

            // When every row after the cursor is picked, the view is pinned to the last four rows.
            if(currentState == 8 && containsSlot((levelCounts[0] >= 2?8:10) + (hasExtraRow?1:0) - 1, chosenSlots) || currentState == 7 && containsSlot((levelCounts[0] >= 2?8:10) + (hasExtraRow?1:0) - 1, chosenSlots) && containsSlot((levelCounts[0] >= 2?8:10) + (hasExtraRow?1:0) - 2, chosenSlots) || currentState == 6 && containsSlot((levelCounts[0] >= 2?8:10) + (hasExtraRow?1:0) - 1, chosenSlots) && containsSlot((levelCounts[0] >= 2?8:10) + (hasExtraRow?1:0) - 2, chosenSlots) && containsSlot((levelCounts[0] >= 2?8:10) + (hasExtraRow?1:0) - 3, chosenSlots)) {
               scrollOffset = (levelCounts[0] >= 2?8:10) + (hasExtraRow?1:0) - 4;
            }

            cursorFont.showRow(makeFrame(currentState + (levelCounts[0] >= 2?18:0)), animY, null);
            resetColumn(animY % 2);
         } else {
            if((keyState & 131072) != 0) {
               // Back out: leave this screen, then reset timers, state and picks.
               popScreen();
               resetTimers();
               resetState2();
               resetPicks();
            } else if((keyState & 327712) != 0) {
               // Confirm: store the pick with its offset, then move the cursor to the next free
               // row to the right.
               chosenSlots[animY] = currentState + (levelCounts[0] >= 2?18:0);
               if(++currentState > (levelCounts[0] >= 2?8:10) + (hasExtraRow?1:0) - 1) {
                  currentState = (levelCounts[0] >= 2?8:10) + (hasExtraRow?1:0) - 1;
               }

               if((currentState = findFreeRow(currentState, levelCounts[0] >= 2?18:0, (levelCounts[0] >= 2?8:10) + (hasExtraRow?1:0), chosenSlots, false)) >= 4 + scrollOffset) {
                  ++scrollOffset;
               }

               if(stack[keyIndex] == 54) {
                  focusSlot = -1;
                  // Bracket setup reads an 11-byte record per characterIndex. Byte 3 or 4 is
                  // chosen by player mode, and bytes 1, 2 and 0 go into levelCounts.
                  startBracket(levelData[characterIndex * 11 + (isTwoPlayer()?4:3)]);
                  fillSlots(slotsInRound(lastRoundLevel()), chosenSlots[0], -1);
                  levelCounts[1] = 1;
                  levelCounts[2] = levelData[characterIndex * 11 + 1];
                  levelCounts[3] = levelData[characterIndex * 11 + 2];
                  levelCounts[4] = levelData[characterIndex * 11];
                  setFlag(true);
               }

               // Copies picks to the public fields: after the second pick in single player, or on
               // the fourth pick otherwise.
               if(!isTwoPlayer() && animY > 0) {
                  firstPick = chosenSlots[0];
                  cellValue = chosenSlots[1];
               } else if(animY > 2) {
                  firstPick = chosenSlots[0];
                  groupAValue = chosenSlots[1];
                  cellValue = chosenSlots[2];
                  fourthPick = chosenSlots[3];
               }

               // Stores the cursor row after it has moved on, not the row just picked.
               selectionHistory[animY] = currentState;
               if(++animY < 4) {
                  cursorFont.showRow(makeFrame(currentState + (levelCounts[0] >= 2?18:0)), animY, null);
               }

               // Picking ends after two picks in single player, or four in two-player, and
               // advances the round only in mode 5.
               if((!isTwoPlayer() && animY > 1 || animY > 3) && gameMode == 5) {
                  advanceRound();
               }
            }
         }
      }
   }

   private static void resetPicks() {
      resetSlots(-1, chosenSlots);
      animY = 0;
      currentState = 0;
      scrollOffset = 0;
   }

   /**
    * Shows two entries from fileListCursor on, with currentState (0 or 1) highlighted. Locked
    * entries use font mode 1 and a gray fill.
    */
   private static void drawStatsScreen() {
      int headers = 0;
      String caption = getString(0, 230);
      drawTitle(caption, 10, -1);
      fillRectColor(16776960, 0, 20, 128, 58);
      fillRectColor(2518340, 1, 21, 126, 56);
      fillRectColor(65352, 2, 26 + currentState * 24 - 1, 119, 22);

      for(int h = 0; h < 2; ++h) {
         if(!GameData.isUnlocked(fileListCursor + h)) {
            bodyFont.setMode(1);
            fillRectColor(7710858, 3, 26 + h * 24, 117, 20);
         } else {
            bodyFont.setMode(0);
            fillRectColor(3391234, 3, 26 + h * 24, 117, 20);
         }

         String title = getString(0, categoryNameIds[fileListCursor + h]).toUpperCase();
         bodyFont.drawText(screenGraphics, title, 4, 29 + h * 24, 20, 117);
         // Only the low 16 bits of the stored score are shown.
         String scoreRemainder = "" + (categoryScores[fileListCursor + h] & 0xffff) + " " + getString(0, 234);
         bodyFont.drawText(screenGraphics, scoreRemainder, 112, 29 + h * 24 + 8, 24);
      }

      if(currentState > 0 || fileListCursor > 0) {
         menuItemC.drawAt(58, 12);
      }

      if(currentState + fileListCursor < GameData.countEntries() - 1) {
         downButton.drawAt(58, 80);
      }

      // scroll bar thumb for the entry list
      int thumbHeight = 88 / GameData.countEntries();
      int trackSpace = 44 - thumbHeight - 2;
      fillRectColor(0, 122, 26, 4, 44);
      fillRectColor(16776960, 123, trackSpace * fileListCursor / (GameData.countEntries() - 2) + 26 + 1, 2, thumbHeight);
      fillRectColor(7710858, 0, 96, 128, 43);
      iconSprite.drawImage(screenGraphics, 93, 0, 88, 0);
      iconSprite.drawImage(screenGraphics, 90, 0, 139, 0);
      String description = getString(0, GameData.labelIdOf(fileListCursor + currentState)).toUpperCase();
      bodyFont.setMode(0);
      bodyFont.setText(description);
      bodyFont.drawText(screenGraphics, getString(0, 232).toUpperCase(), 3, 93, 6);
      // Pages are built only in a frame where textLines is null and drawn in later frames; it must
      // go back to null before another entry's text can be shown.
      if(textLines == null) {
         // split the wrapped description into pages of three lines
         String remainingText = bodyFont.wrapText(description, 110);
         int length = remainingText.length();
         int lineCount = 0;

         for(int x = 0; x < length; ++x) {
            if(remainingText.charAt(x) == '\n') {
               ++lineCount;
            }
         }

         // One slot per newline plus one. Each page joins up to three lines with spaces, and pages
         // past the text stay empty.
         textLines = new String[lineCount + 1];

         for(int x = 0; x < textLines.length; ++x) {
            try {
               String page = "";

               for(int j = 0; j < 3 && x * 3 + j < lineCount; ++j) {
                  int yPos = remainingText.indexOf("\n");
                  String lineStr = remainingText.substring(0, yPos);
                  page = page + lineStr + " ";
                  remainingText = remainingText.substring(yPos + 1);
               }

               textLines[x] = page;
               length = x;
            } catch (Exception ignored) {
            }
         }

         // length ends as lineCount, giving lineCount/3 + 1 pages. Example: 3 newlines make 2
         // pages, but the second is empty, so the count drops to 1.
         pageCount2 = length / 3 + 1;
         if(textLines[pageCount2 - 1].length() == 0) {
            --pageCount2;
         }
      } else {
         bodyFont.drawText(screenGraphics, textLines[pageIndex], 6, 118, 6, 110);
         if(pageIndex > 0) {
            leftButton.drawAt(6, 117);
         }

         if(pageIndex < pageCount2 - 1) {
            menuItemF.drawAt(121, 117);
         }
      }

      String footer = getString(0, 236) + " " + getString(0, 237 + GameData.difficultyLevel());
      smallFont.drawText(screenGraphics, footer, 5, 144, 6);
      String total = "" + GameData.totalCount + " " + getString(0, 234);
      smallFont.setText(total);
      smallFont.drawText(screenGraphics, total, 118, 144, 10);
   }

   /**
    * Shows four of 15 entries from fileListCursor on, with the row at currentState highlighted.
    */
   private static void drawTeamScreen() {
      String title = getString(0, 231);
      drawTitle(title, 10, -1);
      fillRectColor(16776960, 2, 25, 124, 102);
      fillRectColor(2518340, 3, 26, 122, 100);
      int existingKills = 0;

      for(int row = 0; row < 4; ++row) {
         if(row == currentState) {
            fillRectColor(3391234, 3, 30 + row * 24, 113, 20);
         } else {
            fillRectColor(7710858, 3, 30 + row * 24, 113, 20);
         }

         String name = GameData.entryName(fileListCursor + row).toUpperCase();
         bodyFont.drawText(screenGraphics, name, 6, 34 + row * 24, 20, 110);
         int score = GameData.scoreOf(row + fileListCursor);
         // entries 13 and 14 hold times rather than plain counts
         String valueText = "" + (fileListCursor + row != 13 && fileListCursor + row != 14?"" + score:formatTime(score));
         String suffix = " ";
         if(fileListCursor + row == 4) {
            // Entry 4 also shows a label chosen by attrValues[4].
            suffix = " " + getString(0, 248 + attrValues[4]);
         }

         smallFont.setText(valueText + suffix);
         smallFont.drawText(screenGraphics, valueText + suffix, 115, 40 + row * 24, 24);
      }

      if(currentState > 0 || fileListCursor > 0) {
         menuItemC.drawAt(58, 17);
      }

      if(currentState + fileListCursor < 14) {
         downButton.drawAt(58, 129);
      }

      fillRectColor(0, 118, 30, 5, 92);
      // The thumb moves 6 pixels per step; at the last start, 11, it reaches y 97 and its 24-pixel
      // length ends at 121, inside the track.
      fillRectColor(16776960, 119, 66 * fileListCursor / 11 + 30 + 1, 3, 24);
      iconSprite.drawImage(screenGraphics, 90, 0, 139, 0);
      String footer = getString(0, 236) + " " + getString(0, 237 + GameData.difficultyLevel());
      smallFont.drawText(screenGraphics, footer, 5, 144, 6);
      String total = "" + GameData.totalCount + " " + getString(0, 234);
      smallFont.setText(total);
      smallFont.drawText(screenGraphics, total, 118, 144, 10);
   }

   /**
    * Both scrolling columns restart on their next draw.
    */
   private static void resetColumns() {
      columnX[0] = 256;
      columnX[1] = 256;
   }

   private static void resetColumn(int column) {
      columnX[column] = 256;
   }

   /**
    * Scrolls in column 0 with a left limit of 0; the fifth parameter is not read.
    */
   private static boolean drawColumnText(Font font, String text, int x, int y, int unused1, int step) {
      return drawColumnEntry(font, text, x, y, 0, step, 0);
   }

   // Draws scrolling text; 256 marks a column whose scroll position is reset.
   private static boolean drawColumnEntry(Font font, String text, int x, int y, int minX, int step, int column) {
      // Position snaps to x on reset, or if it is right of x, then moves left by step on each
      // call. It returns true once the text's right end passes minX and restarts from x on the
      // next call. Example: x 61, step 4, width 80, minX 1 finish on call 36.
      String upper = text.toUpperCase();
      if(columnX[column] == 256 || columnX[column] > x) {
         columnX[column] = x;
      }

      font.drawText(screenGraphics, upper, columnX[column], y, 20);
      columnX[column] -= step;
      if(columnX[column] + font.textWidth(upper) < minX) {
         columnX[column] = 256;
         return true;
      } else {
         return false;
      }
   }
}
