/*
 * Draws and runs an upgrade-tree screen on a fixed 128×160 canvas, plus a character summary menu
 * and an animated stats screen. Each tick, StopUpgradingTree reads keys, moves colCursor along the
 * current row of treeNodes and eases the map offset toward the chosen node. paintScreen then draws
 * the wrapped map, the node name, the character panel and a scrolling description. Each node is a
 * block of ten shorts in nodeData, and treeNodes holds, for each page animCount, the node indices
 * the cursor can visit. prepareScreen turns the chosen node's cost into an experience delta and
 * switches to screen 26, where animateStats and drawStatScreen count experience and stats toward
 * their targets.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Display extends Canvas
  implements Runnable
{
  private static int levelCount = 5;
  private static int[] column1Width = { 50, 30, 30, 63, 50 };
  private static int[] triangleFrames = { 318, 326 };
  private static int[] squareFrames = { 319, 328 };
  private static int[] circleFrames = { 322, 334 };
  private static String[] characterNames;

  static byte[] dataBytes;

  static byte[][] dataTables;

  private static String[] helpLabels;
  private static int pendingState;
  static Graphics gfx;
  private static Timer rightPanel;
  private static Timer bottomPanel;
  static Font titleFont;
  static Font textFont;
  static Font smallFont;
  static Font headerFont;
  private static Font panelSprites;
  static Font uiSprites;
  static Font numberFont;
  static Font iconSprites;
  private static Font cursorFont;
  public static long startTime;
  static int[] BudgetValues;
  public static int levelNumber;
  private static int scrollX;
  private static int scrollY;
  private static int scrollLimit;
  private static int scrollSpeed;
  private static InputStream dataStream;
  private static int lastScreen;
  private static int menuTop;
  private static int menuBottom;
  static int keyState;
  private static int[][] EnemyAttackUp;
  private static byte[] cursorRows;
  private static int[] itemIds;
  private static int columnShift;
  private static boolean EnterProtectedDirectory;
  private static int[] sortedNodes;
  private static byte[][] treeNodes;
  // ten shorts per node; index 4 and 5 hold the node's position on the map
  private static short[] nodeData;
  /**
   * Holds an (x, y) pair per levelIndex; updateCharacterNode copies one pair into node 28's
   * position.
   */
  private static short[] characterNodePositions;
  /**
   * Each cycle adds 52 to the page number that drawPanelFrame shows.
   */
  private static int treeCycle;
  /**
   * Current page: the row of treeNodes in use, shown to the player as animCount + 1.
   */
  private static int animCount;
  /**
   * Index into treeNodes[animCount], not a node number; the node under the cursor is
   * treeNodes[animCount][colCursor].
   */
  private static int colCursor;
  private static String theName;
  static byte levelIndex;
  private static byte rankIndex;
  private static int volumeLevel;
  private static int experience;
  /**
   * Values that displayedStats counts up to; clampDelta caps them at tierThresholds[4].
   */
  private static int[] targetStats;
  private static int[] displayedStats;
  /**
   * Read as ascending bounds: tiers 1 to 4 lie between neighbouring entries and tier 5 starts at
   * entry 4.
   */
  private static short[] tierThresholds;
  private static byte[] equipmentStats;
  private static Font treeMapSprites;
  private static Timer cursorAnim;
  /**
   * Offset at which the map image is drawn; StopUpgradingTree eases it toward the selected node.
   */
  private static int mapX;
  private static int mapY;
  private static boolean isLoading;
  /**
   * Experience still to be added by animateStats; initialDelta keeps its starting value so the
   * step size stays fixed.
   */
  private static int experienceDelta;
  private static int initialDelta;
  private static int costMode;
  private static int costColumn;
  private static int costRow;
  private static byte[] costTable;
  private static Timer leftButton;
  private static Timer menuItemF;
  private static Timer leftArrow;
  private static Timer rightArrow;
  private static int currentState;
  private static int[] screenData;
  private static int screen;
  /**
   * While set, paintScreen repaints the lower character panel and then clears it, so later frames
   * only redraw the top 70 rows.
   */
  private static boolean fullRedraw;

  private static void paintScreen()
  {
    isLoading = false;
    // Screen 32 shows only a caption and a banner built from screenData[0].
    if ( Display.screen == 32)
    {
      drawCaption((String)null, 14, 13);
      drawBanner(getString( 1,  Display.screenData[0]), -1, 15, -1, -1);
      return;
    }
    if ( Display.screen == 35)
    {
      if (Display.fullRedraw)
      {
        gfx.setColor(16777215);
        gfx.fillRect(0, 0, 128, 160);
        drawMessage(getString( 1, 363), 10, -1, null);
      }
    }
    else
    {
      // On a partial redraw the clip keeps the clear inside the top 70 rows, so the panel painted
      // earlier below stays on screen.
      if (Display.fullRedraw)
        gfx.setClip(0, 0, 128, 160);
      else
        gfx.setClip(0, 0, 128, 70);
      gfx.setColor(16777215);
      gfx.fillRect(0, 0, 128, 160);
      drawMessage(getString( 1, 363), 10, 9, null);
    }


    isLoading = true;
    // Map drawing is clipped to the window from row 10 to row 69.
    gfx.setClip(0, 10, 128, 60);
    // the map is drawn twice so that it wraps around horizontally
    int mapWidth = treeMapSprites.getFrameWidth(0);
    // A second copy goes on the side left bare: with map width 200 and mapX 30, copies at -170 and
    // 30 cover x -170 to 229.
    if (Display.mapX >= 0)
    {
      drawTree(Display.mapX - mapWidth, Display.mapY);
    }
    else
    {
      drawTree(Display.mapX + mapWidth, Display.mapY);
    }
    drawTree(Display.mapX, Display.mapY);

    gfx.setClip(0, 0, 128, 160);
    leftArrow.DrawImage(12, 40);
    rightArrow.DrawImage(115, 40);

    int titleHeight = uiSprites.getFrameHeight(93);
    String str1 = getString( 1, 361) + " " + (Display.animCount + 1);
    int savedPalette = headerFont.getPalette();
    headerFont.setPalette(3);
    int titleWidth = uiSprites.getFrameWidth(93);
    uiSprites.paintFrame(gfx, 93, 0, 10, 0);
    titleFont.drawString(gfx, getString( 1, 361) + " " + (Display.animCount + 1), 0 + titleWidth / 2, 10 + titleHeight / 2, 3);

    headerFont.setPalette(savedPalette);
    uiSprites.paintFrame(gfx, 90, 0, 70, 0);

    // The node under the cursor decides the name strip and, further down, the description text at
    // offset 6.
    byte node = Display.treeNodes[Display.animCount][Display.colCursor];
    String str2 = getString( 1, Display.nodeData[(node * 10)]);
    // Nodes 23 to 27 show a level taken from LevelUpTree.levelProgress[node - 23] plus one, capped
    // at 5.
    if ((node >= 23) && (node <= 27))
    {
      int level = LevelUpTree.levelProgress[(node - 23)] + 1;

      if ((node == 23) && (level > 5))
      {
        level = 5;
      }
      else if ((node == 24) && (level > 5))
      {
        level = 5;
      }
      else if ((node == 25) && (level > 5))
      {
        level = 5;
      }
      else if ((node == 26) && (level > 5))
      {
        level = 5;
      }
      else if ((node == 27) && (level > 5))
      {
        level = 5;
      }
      str2 = str2 + " " + getString( 1, 24) + " " + level;
    }
    int nameHeight = uiSprites.getFrameHeight(90);
    textFont.setPalette(0);
    // Clipped to the name strip so the centred text cannot spill over the map or the panel.
    gfx.setClip(0, 70, 128, nameHeight);
    drawCenteredText(textFont, str2, 64, 70 + nameHeight / 2 - 3, 0, 4);
    gfx.setClip(0, 0, 128, 160);
    panelSprites.paintFrame(gfx, 3, 1, 106, 0);

    drawPanelAt(bottomPanel, 5, 110);
    rightPanel.setAnimation(cursorFont, 0, 0);

    if (Display.fullRedraw)
    {
      textFont.setPalette(0);
      uiSprites.paintFrame(gfx, 93, 33, 112, 0);
      textFont.drawString(gfx, Display.theName.toUpperCase(), 34, 115, 0);
      drawFrame(gfx, 5658507, 33, 122, 59, 9);
      String str3 = getString( 1, 182 + Display.rankIndex);
      textFont.drawString(gfx, str3.toUpperCase(), 34, 124, 0);
      textFont.setPalette(7);
      iconSprites.paintFrame(gfx, 36 + Display.levelIndex, 5, 83, 0);
      textFont.drawString(gfx, Display.characterNames[Display.levelIndex].toUpperCase(), 2, 90, 0);
      textFont.drawString(gfx, getString( 1, 175).toUpperCase(), 22, 90, 0);
      textFont.drawString(gfx, (String.valueOf(delayForLevel(Display.experience)) + "/" + 200).toUpperCase(), 58, 90, 0);
      drawFrame(gfx, 3390412, 2, 97, 1, 1);
      drawFrame(gfx, 3390412, 5, 97, 87, 1);

      // Six stat rows, 10 pixels apart from y 82, use label strings 131 to 136 and show
      // getStatPercent of the displayed value.
      for (int stat = 0; stat < 6; stat++)
      {
        String str4 = getString( 1, stat + 131);
        textFont.drawString(gfx, str4, 94, 82 + stat * 10, 0);
        int percent = getStatPercent(Display.displayedStats[stat]);
        textFont.drawString(gfx, "" + percent, 114, 82 + stat * 10, 0);
        drawFrame(gfx, 3390412, 94, 82 + stat * 10 + 7, 1, 1);
        drawFrame(gfx, 3390412, 97, 82 + stat * 10 + 7, 31, 1);
      }

      Display.fullRedraw = false;
    }

    String str5 = getString( 1, Display.nodeData[(Display.treeNodes[Display.animCount][Display.colCursor] * 10 + 6)]);
    // Centres the 10-pixel strip on the text line: with line height 14 it starts at 142 + 2.
    Display.fillColorRect(gfx, 2174723, 0, 142 + (textFont.getLineHeight() - 10 >> 1), 128, 10);
    textFont.setPalette(0);
    drawScrollText(textFont, str5, 128, 142, 0, 4, 1);
    if ( Display.screen == 35)
    {
      String str6 = getString( 1,  Display.screenData[0]);
      drawBanner(str6, 34, -1, -1, -1);
    }

  }

  /**
   * Runs once per tick: handles left and right keys, then moves the view one easing step and
   * advances the cursor animation.
   */
  private static void StopUpgradingTree()
  {
    int mapWidth = treeMapSprites.getFrameWidth(0);
    int mapHeight = treeMapSprites.getFrameHeight(0);
    byte node = Display.treeNodes[Display.animCount][Display.colCursor];
    // The view offset that puts the node at screen x 64 and y 40, that is 30 pixels below the top
    // of the map window.
    int targetX = -Display.nodeData[(node * 10 + 4)] + 64;
    int targetY = -Display.nodeData[(node * 10 + 5)] + 10 + 30;

    // Moves the cursor one column left, wrapping to the last column and passing over hidden nodes.
    if ((Display.keyState & 0x5014) != 0)
    {
      do
      {
        Display.colCursor -= 1; if (Display.colCursor < 0) Display.colCursor = (Display.treeNodes[Display.animCount].length - 1);
      }
      while (Display.isNodeHidden(Display.treeNodes[Display.animCount][Display.colCursor]))
        ;
      node = Display.treeNodes[Display.animCount][Display.colCursor];
      targetX = -Display.nodeData[(node * 10 + 4)] + 64;
      targetY = -Display.nodeData[(node * 10 + 5)] + 10 + 30;
      // Rows are sorted by x, so a target to the left of the view means the cursor wrapped to the
      // far right node; shifting mapX by a map width lets the view keep scrolling through the
      // wrapped copy.
      if (targetX < Display.mapX)
        Display.mapX -= mapWidth;
      Display.resetColumns();
    }
    else if ((Display.keyState & 0xa140) != 0)
    {
      do
      {
        Display.colCursor += 1; if (Display.colCursor > (Display.treeNodes[Display.animCount].length - 1)) Display.colCursor = 0;
      }
      while (Display.isNodeHidden(Display.treeNodes[Display.animCount][Display.colCursor]))
        ;
      node = Display.treeNodes[Display.animCount][Display.colCursor];
      targetX = -Display.nodeData[(node * 10 + 4)] + 64;
      targetY = -Display.nodeData[(node * 10 + 5)] + 10 + 30;
      // Mirror of the left case for a wrap from the last column back to the first.
      if (targetX > Display.mapX)
        Display.mapX += mapWidth;
      Display.resetColumns();
    }

    // move the view a seventh of the way towards the selected node, at least one pixel
    int stepX = (targetX - Display.mapX) / 7;
    // With target 100 and mapX 30 the step is 10; with a gap of 5, 5 / 7 is 0, so the step becomes
    // 1 and the view still arrives.
    if (stepX == 0)
    {
      stepX = targetX - Display.mapX > 0 ? 1 : targetX - Display.mapX == 0 ? 0 : -1;
    }
    Display.mapX += stepX;

    int stepY = (targetY - Display.mapY) / 7;
    if (stepY == 0)
    {
      stepY = targetY - Display.mapY > 0 ? 1 : targetY - Display.mapY == 0 ? 0 : -1;
    }
    Display.mapY += stepY;

    // Keeps the map covering the whole window: its top never below y 10 and its bottom never above
    // y 70.
    if (Display.mapY > 10)
    {
      Display.mapY = 10;
    }
    else if (Display.mapY + mapHeight < 70)
    {
      Display.mapY = (70 - mapHeight);
    }

    // The animation is only restarted when the node's animation id at offset 3 changes, so moving
    // within the same kind of node keeps it playing.
    if (Display.cursorAnim.animationId != Display.nodeData[(node * 10 + 3)]) {
      Display.cursorAnim.setAnimation(Display.uiSprites, Display.nodeData[(node * 10 + 3)], 0);
    }
    Display.cursorAnim.update(null, 0, 0);
  }

  /**
   * Paints the map at (x, y) and then every visible node, using the frame at offset 2 for nodes on
   * the current row and offset 1 for the rest.
   */
  private static void drawTree(int x, int y)
  {
    Display.treeMapSprites.paintFrame(gfx, 0, x, y, 0);
    for (int i = 0; i < Display.sortedNodes.length; i++) {
      // A negative column is treated as the node not being on the current row.
      int column = Display.indexOfValue(Display.treeNodes[Display.animCount], i);

      if (!isNodeHidden(i))
      {
        short frame = Display.nodeData[(i * 10 + (column >= 0 ? 2 : 1))];
        short nodeX = Display.nodeData[(i * 10 + 4)];
        short nodeY = Display.nodeData[(i * 10 + 5)];

        if ((Display.animCount < 5) && (i >= 23) && (i <= 27) && (i - 23 == Display.animCount))
        {
          Display.uiSprites.paintFrame(gfx, 84, nodeX + x, nodeY + y, 0);
        }

        // The node under the cursor is skipped here because cursorAnim draws it below.
        if (column != Display.colCursor)
        {
          Display.uiSprites.paintFrame(gfx, frame, nodeX + x, nodeY + y, 0);
        }

      }

    }

    // The cursor is drawn after every node so it stays on top.
    short cursorX = Display.nodeData[(Display.treeNodes[Display.animCount][Display.colCursor] * 10 + 4)];
    short cursorY = Display.nodeData[(Display.treeNodes[Display.animCount][Display.colCursor] * 10 + 5)];
    Display.cursorAnim.draw(gfx, cursorX + x, cursorY + y);

    byte selected = Display.treeNodes[Display.animCount][Display.colCursor];
    if ((Display.animCount < 5) && (selected >= 23) && (selected <= 27) && (selected - 23 == Display.animCount)) {
      Display.uiSprites.paintFrame(gfx, 84, cursorX + x, cursorY + y, 0);
    }
  }

  private static void updateCharacterNode()
  {
    // Index 284 is 28 * 10 + 4, node 28's x; for levelIndex 2 the pair is read from entries 4 and
    // 5.
    nodeData[284] = characterNodePositions[levelIndex << 1];
    nodeData[285] = characterNodePositions[(levelIndex << 1) + 1];
  }

  // insertion sort of the nodes by their x position
  private static void sortNodes()
  {
    // Orders sortedNodes by each node's x at offset 4.
    for (int i = 0; i < sortedNodes.length; i++) {
      for (int j = i; (j > 0) && (nodeData[(sortedNodes[(j - 1)] * 10 + 4)] > nodeData[(sortedNodes[j] * 10 + 4)]); j--) {
        swapEntries(sortedNodes, j, j - 1);
      }
    }
    // Each page row is also sorted by x, so moving colCursor by one reaches the next node to the
    // left or right, and the wrap check in StopUpgradingTree depends on this.
    for (int i = 0; i < treeNodes.length; i++) {
      byte[] row = treeNodes[i];
      for (int j = 0; j < row.length; j++)
        for (int j2 = j; (j2 > 0) && (nodeData[(row[(j2 - 1)] * 10 + 4)] > nodeData[(row[j2] * 10 + 4)]); j2--)
          swapEntries((Object)row, j2, j2 - 1);
    }
  }

  /**
   * Returns the first column whose node is below 23 and visible; if there is none, the column
   * holding node 28, or 0 when that is missing too.
   */
  private static int findDefaultColumn()
  {
    int i = -1;
    for (int j = 0; j < treeNodes[Display.animCount].length; j++) {
      if ((treeNodes[Display.animCount][j] < 23) && 
        (!Display.isNodeHidden(treeNodes[Display.animCount][j])))
      {
        i = j;
        break;
      }

    }

    if (i < 0)
    {
      i = 0;
      for (int j = 0; j < treeNodes[Display.animCount].length; j++) {
        if (treeNodes[Display.animCount][j] == 28)
        {
          i = j;
          break;
        }
      }
    }

    return i;
  }

  private static void paintMenu()
  {
    // Screen 31: two option rows with the currentState row highlighted, above a seven-line box of
    // name and stats.
    if ( Display.screen == 31)
    {
      gfx.setColor(16777215);
      gfx.fillRect(0, 0, 128, 160);
      drawMessage(getString( 1, 360), 10, 9, null);
      int rowHeight = uiSprites.getFrameHeight(91);
      for (int row = 0; row < Display.screenData.length; row++)
      {
        if (row == Display.currentState)
          uiSprites.paintFrame(gfx, 92, 0, 27 + row * (rowHeight + 1), 0);
        else {
          uiSprites.paintFrame(gfx, 91, 0, 27 + row * (rowHeight + 1), 0);
        }

      }

      textFont.drawText(getString( 1,  Display.screenData[0]), 33, 28 + (rowHeight >> 1), 3);
      textFont.drawText(getString( 1,  Display.screenData[1]), 33, 28 + (rowHeight >> 1) + 1 + rowHeight, 3);

      drawFrame(gfx, 397209, 1, 65, 126, 74);
      drawFrame(gfx, 6578550, 3, 67, 122, 70);

      for (int line = 0; line < 7; line++)
      {
        fillColorRect(gfx, 2631720, 4, 71 + line * 9, 120, 8);
        String str2 = "";

        switch (line)
        {
        case 1:
          str2 = String.valueOf(delayForLevel(Display.experience)) + "/" + 200;
          break;
        case 2:
          str2 = String.valueOf(Display.equipmentStats[0]);
          break;
        case 3:
          str2 = String.valueOf(Display.equipmentStats[1]);
          break;
        case 4:
          // Entries 2 and 3 are shown together as a range, written "a - b".
          str2 = Display.equipmentStats[2] + " - " + Display.equipmentStats[3];
          break;
        case 5:
          str2 = String.valueOf(Display.equipmentStats[4]);
          break;
        case 6:
          str2 = String.valueOf(Display.equipmentStats[5]);
          break;
        default:
          break;
        }

        if (line != 0)
        {
          textFont.drawString(gfx, getString( 1, line + 264 - 1) + " " + str2, 6, 71 + line * 9 + 2, 0);
        }
        else
        {
          textFont.drawString(gfx, Display.theName, 6, 73, 0);
        }

      }

      panelSprites.paintFrame(gfx, 3, 80, 20, 0);

      drawPanelAt(bottomPanel, 85, 22);
      rightPanel.setAnimation(cursorFont, 0, 0);
      return;
    }
    // Screen 34: the character panel and a list of items, one 9-pixel row each, with the
    // currentState row highlighted.
    if ( Display.screen == 34)
    {
      drawCaption(getString( 1, 360), 10, -1);

      panelSprites.paintFrame(gfx, 3, 5, 40, 0);

      drawPanelAt(bottomPanel, 10, 42);
      rightPanel.setAnimation(cursorFont, 0, 0);

      drawPanelFrame(45, 39);

      for (int row = 0; row < Display.itemIds.length; row++)
      {
        if (Display.currentState == row)
        {
          fillColorRect(gfx, 7185541, 5, 80 + row * 9, 128, 8);
          Display.leftButton.DrawImage(69, 82 + row * 9);
          Display.menuItemF.DrawImage(121, 82 + row * 9);
        }
        else
        {
          fillColorRect(gfx, 2115632, 5, 80 + row * 9, 128, 8);
          iconSprites.paintFrame(gfx, 59, 69, 82 + row * 9, 0);
          iconSprites.paintFrame(gfx, 61, 121, 82 + row * 9, 0);
        }

        int item = Display.itemIds[row];

        // Each row's colour bar is chosen by that item's current entry in cursorRows.
        int color = Display.EnemyAttackUp[item][Display.cursorRows[item]];
        fillColorRect(gfx, color, 83, 83 + row * 9, 26, 3);

        int textId = Display.screenData[row];
        // Once BudgetValues[0] reaches 2, text 188 is replaced by 193.
        if ((Display.BudgetValues[0] >= 2) && (textId == 188)) textId = 193;
        textFont.drawString(gfx, getString( 1, textId), 9, 80 + row * 9 + 4, 6);
      }

    }
    else
    {
      // All other screens get only a caption and a banner built from screenData[0].
      drawCaption((String)null, 14, 13);
      drawBanner(getString( 1,  Display.screenData[0]), -1, 15, -1, -1);
    }
  }

  /**
   * Draws the character box at the fixed spot (45, 39): an outline with its corner pixels left
   * out, three filled rows, then the name, the class with its icon, and the page number animCount
   * + 1 + 52 * treeCycle.
   */
  private static void drawPanelFrame(int x, int y) {
    Graphics g2 = gfx;
    int height = 35;
    int width = 67;
    int y2 = 39;
    int x2 = 45;
    int color = 2115632;

    g2.setColor(color);
    g2.drawLine(x2 + 1, y2, x2 + width - 2, y2); g2.drawLine(x2 + 1, y2 + height - 1, x2 + width - 2, y2 + height - 1); g2.drawLine(x2, y2 + 1, x2, y2 + height - 2); g2.drawLine(x2 + width - 1, y2 + 1, x2 + width - 1, y2 + height - 2);

    for (int i5 = 0; i5 < 3; i5++)
      fillColorRect(gfx, 2115632, 48, 42 + i5 * 10, 60, 9);
    textFont.drawString(gfx, Display.theName, 75, 46, 3);
    textFont.drawString(gfx, Display.characterNames[Display.levelIndex], 52, 56, 6);

    iconSprites.setPalette(0);
    iconSprites.paintFrame(gfx, 36 + Display.levelIndex, 96, 54, 0);
    textFont.drawString(gfx, getString( 1, 361), 52, 66, 6);
    textFont.drawString(gfx, String.valueOf(Display.animCount + 1 + 52 * Display.treeCycle), 101, 66, 10);
  }

  /**
   * Returns -1 below tierThresholds[0], k + 1 for a value in [t[k], t[k+1]), and 5 at or above
   * t[4]; with thresholds 0, 10, 30, 60, 100 the value 45 is tier 3.
   */
  private static int getStatTier(int value)
  {
    if (value < Display.tierThresholds[0])
      return -1;
    for (int index = 0; index < 4; index++) {
      if ((value >= Display.tierThresholds[index]) && (value < Display.tierThresholds[(index + 1)]))
        return index + 1;
    }
    return 5;
  }

  /**
   * Each tier is worth 20 percent, divided linearly: with thresholds 0, 10, 30, 60, 100 the value
   * 45 gives 60 + 20 * 15 / 30 = 70, and integer division truncates the result.
   */
  private static int getStatPercent(int value)
  {
    if (value < Display.tierThresholds[0])
      return -1;
    for (int index = 0; index < 4; index++) {
      if ((value >= Display.tierThresholds[index]) && (value < Display.tierThresholds[(index + 1)]))
      {
        return 20 * (index + 1) + 20 * (value - Display.tierThresholds[index]) / (Display.tierThresholds[(index + 1)] - Display.tierThresholds[index]);
      }
    }

    return 100;
  }

  /**
   * Tier of each of the six target stats, narrowed to bytes.
   */
  static byte[] getStatTiers()
  {
    byte[] arrayOfByte = new byte[6];
    for (int j = 0; j < 6; j++)
      arrayOfByte[j] = ((byte)getStatTier(Display.targetStats[j]));
    return arrayOfByte;
  }

  /**
   * Limits experience plus delta to the range between levelFromDelay(1) and levelFromDelay(200),
   * records the result as initialDelta, and caps target stats at the 100 percent point.
   */
  private static void clampDelta()
  {
    if (Display.experience + Display.experienceDelta > levelFromDelay(1))
      Display.experienceDelta = (levelFromDelay(1) - Display.experience);
    else if (Display.experience + Display.experienceDelta < levelFromDelay(200))
      Display.experienceDelta = (levelFromDelay(200) - Display.experience);
    Display.initialDelta = Display.experienceDelta;

    for (int j = 0; j < Display.helpLabels.length; j++)
      if (Display.targetStats[j] > Display.tierThresholds[4])
        Display.targetStats[j] = Display.tierThresholds[4];
  }

  private static void animateStats()
  {
    // The direction comes from initialDelta so it stays the same while experienceDelta shrinks.
    boolean decreasing = Display.initialDelta < 0;
    if (Display.experienceDelta != 0)
    {
      // One twentieth of the starting delta, at least 1 in size, so the count ends in about 20
      // ticks: a delta of 130 moves 6 per tick.
      int step = Display.initialDelta / 20;
      if (step == 0)
      {
        step = decreasing ? -1 : 1;
      }

      // The last step adds only what remains, so with 4 left and a step of 6 experience grows by
      // exactly 4 and never overshoots.
      if (((!decreasing) && (Display.experienceDelta - step <= 0)) || ((decreasing) && (Display.experienceDelta - step >= 0)))
      {
        Display.experience += Display.experienceDelta;
        Display.experienceDelta = 0;
      }
      else
      {
        Display.experience += step;
        Display.experienceDelta -= step;
      }
    }
    else
    {
      boolean animationDone = true;
      for (int stat = 0; stat < 6; stat++) {
        if (Display.displayedStats[stat] != Display.targetStats[stat])
        {
          animationDone = false;
        }
      }
      // Only after experience and every stat have reached their targets can a key in the mask
      // leave for screen 99.
      if ((animationDone) && ((Display.keyState & 0x50020) != 0))
      {
        Display.setScreen(99);
      }

    }

    // Stats rise 3 per tick and snap to the target within 3; a displayed value above its target
    // snaps down at once.
    for (int j = 0; j < 6; j++)
      if (Display.displayedStats[j] + 3 >= Display.targetStats[j])
        Display.displayedStats[j] = Display.targetStats[j];
      else
        Display.displayedStats[j] += 3;
  }

  /**
   * Draws the stats screen: an experience block with a level bar, then one row per stat with its
   * percent and a bar for its tier.
   */
  private static void drawStatScreen() {
    int levelBarParts = Display.uiSprites.getModuleCount(9);
    int statBarParts = Display.uiSprites.getModuleCount(8);
    boolean isAnimFinished = true;

    if (Display.experienceDelta != 0)
    {
      isAnimFinished = false;
    }

    int headerHeight = Display.uiSprites.getFrameHeight(69);
    int barHeight = Display.uiSprites.getFrameHeight(12);

    fillColorRect(gfx, 0, 0, 0, 128, 160);

    drawCaption(getString(0, 99), -1, -1);

    int animWorldId = delayForLevel(Display.experience);
    int startAnim = levelFromDelay(animWorldId);
    int endAnim = levelFromDelay(animWorldId - 1);

    drawBorder(1, 27, 125, 40, -1);
    textFont.setPalette(0);

    textFont.drawString(gfx, Display.theName, 63, 27 + (headerHeight >> 1), 3);
    drawRows(3, headerHeight + 27 + 2, 121, 9, 1, 3, 3350455);

    int rowY = headerHeight + 27 + 2 + 4;
    String str = getString(0, 101) + " " + Display.experienceDelta;
    textFont.drawString(gfx, str, 4, rowY, 6);

    rowY += 10;
    if (animWorldId > 1)
    {
      // Bar frame in proportion to progress through the level: 11 parts, experience 150, bounds
      // 100 and 200 give 10 * 50 / 100 = 5.
      int levelBarPart = (levelBarParts - 1) * (Display.experience - startAnim) / (endAnim - startAnim);

      uiSprites.drawModule(gfx, 9, levelBarPart, 4, rowY - (barHeight >> 1));
    }

    rowY += 10;
    str = getString(0, 102) + ": " + animWorldId + "/" + 200;
    textFont.drawString(gfx, str, 4, rowY, 6);

    drawBorder(1, 69, 125, 70, -1);
    textFont.drawString(gfx, Display.theName, 63, 27 + (headerHeight >> 1), 3);
    drawRows(3, headerHeight + 69 + 2, 121, 9, 1, 6, 3350455);

    rowY = headerHeight + 69 + 4;
    int tierStart = 0;
    int tierEnd = 0;

    for (int j = 0; j < Display.helpLabels.length; j++)
    {
      if (Display.displayedStats[j] != Display.targetStats[j]) {
        isAnimFinished = false;
      }
      int tier = getStatTier(Display.displayedStats[j]);
      int percent = getStatPercent(Display.displayedStats[j]);

      // Tier 5 is the top, so it has no upper bound and gets no bar.
      if (tier != 5) {
        tierStart = Display.tierThresholds[(tier - 1)];
        tierEnd = Display.tierThresholds[tier];
      }
      StringBuffer  tempBuffer = new StringBuffer(Display.helpLabels[j]).append(" ").append(" ").append(percent);
      textFont.drawString(gfx, tempBuffer.toString(), 4, rowY + 2, 6);

      if (tier != 5) {
        int statBarPart = (statBarParts - 1) * (Display.displayedStats[j] - tierStart) / (tierEnd - tierStart);

        uiSprites.drawModule(gfx, 8, statBarPart, 69, rowY + 2 - (barHeight >> 1));
      }

      rowY += 10;
    }

    // The second argument is 11 only when nothing is still counting.
    applyPick(-1, isAnimFinished ? 11 : -1, true);
  }

  static void exitLevel(boolean sound)
  {
    // Goes straight to screen 26 instead of passing through queueScreen.
    prepareScreen(sound, false);
  }

  private static void prepareScreen(boolean stopExistingSound, boolean pullAsset)
  {
    // Only nodes below 23 set an experience delta from the cost table; for other nodes the
    // existing delta is kept.
    byte node = Display.treeNodes[Display.animCount][Display.colCursor];

    if (node < 23)
    {
      Display.experienceDelta = getUpgradeCost();
    }

    Display.clampVolume(Display.volumeLevel);
    Display.resetPanels();

    // When the flag is false, the current sound is stopped and sound 0 is played.
    if (!stopExistingSound)
    {
      Display.stopCurrentSound();
      Display.playSound(0, false);
    }

    // When pullAsset is set, the switch goes through queueScreen, which may show screen 61 first.
    if (pullAsset)
    {
      queueScreen(26);
    }
    else
    {
      Display.setScreen(26);
    }

    Display.clearSlot(4);
    Display.clearSlot(5);
  }

  /**
   * costTable rows are 11 bytes long; with costMode -1 the column is 7 + costColumn, with 1 it is
   * 10, and any other mode costs 0; costRow 2 and mode 1 read entry 32 and return ten times it.
   */
  private static int getUpgradeCost()
  {

    int costOffset = 7;
    if (costMode == -1)
      costOffset = 7 + costColumn;
    else if (costMode == 1)
      costOffset += 3;
    else costOffset = -1;

    if (costOffset != -1)
    {
      return 10 * costTable[(costRow * 11 + costOffset)];
    }
    return 0;
  }

  static void fillRectColor(int color, int x, int y, int w, int h)
  {
    gfx.setColor(color);
    gfx.fillRect(x, y, w, h);
  }

  private static void queueScreen(int nextScreen)
  {
    // Without the flag, the target is kept in lastScreen and screen 61 is shown first.
    if (!Display.EnterProtectedDirectory)
    {
      Display.lastScreen = nextScreen;
      Display.setScreen(61);
      return;
    }
    Display.setScreen(nextScreen);
  }
}
