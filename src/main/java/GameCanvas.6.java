/*
 * A full-screen canvas whose static helpers draw framed boxes, banded rows and headers, load and
 * look up string tables, and format numbers. They also animate a rolling speed readout, show a
 * score strip, float short-lived text popups, switch control modes and build colour palettes. All
 * helpers share static state and take their timing from Game.tick. screenGraphics and the fonts
 * must be assigned before any drawing helper runs. loadStrings must fill a key before getStringAt
 * can return its strings. startQuiz sets up the readout that updateQuiz then advances once per
 * tick.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
  private static int BAR_INIT = 77836;
  private static int[] BAR_BLOCKS = {50, 30, 30, 90, 50};
  private static int[] BLOCK_INDICES = {311, 319};
  private static int[] BUTTON_INDICES = {313, 323};
  private static int[] FULL_INDICES = {314, 325};
  private static String[] stringList = null;
  static byte[][] byteTables;
  static byte[] byteBuffer;
  private static byte[][] byteChunks;
  static Graphics screenGraphics;
  static BitmapFont smallFont;
  static BitmapFont bodyFont2;
  private static BitmapFont hudFont;
  static BitmapFont iconSheet;
  static BitmapFont arrowImage;
  private static Image logoImage;
  public static long frameTime;
  static Game connection;
  static GameData2 gameModel;
  static int[] flagsArr;
  private static String[][] labelText;
  static int menuState;
  private static Object[] cachedObjects;
  private static final Random random = new Random();
  static int animTick;
  private static int[] commandCodes;
  private static int stateIndex;
  static int commandStep;
  private static byte[][] loadedFlags;
  /**
   * End offset of every string in the raw block for a key, one past its zero terminator; it exists
   * only while loadStrings runs.
   */
  private static short[][] cardTable;
  /**
   * Decoded, upper-cased strings per key; the only string data kept after loadStrings returns.
   */
  static String[][] decodedStrings;
  private static int alertStartTick;
  private static int pendingAction3;
  private static boolean alertActive;
  private static int alertY;
  private static boolean quizActive;
  private static int animStep;     // 1 = start, 2 = animate ones, 3 = animate tens, 4 = animate hundreds
  private static int quizLimit;
  static int quizValue;
  private static int quizStepTarget;
  private static int queueCount;
  /**
   * Digits of the rolling readout: index 0 hundreds, 1 tens, 2 ones.
   */
  private static int[] indexTable2;
  private static int cursorX;
  private static int quizTimeLimit;
  static boolean quizVisible;
  private static int quizTimerLeft;
  /**
   * popupTexts, formatBoxes and popupPositions are parallel arrays of eight popup slots; a
   * position row holds x, y, duration, start tick and style.
   */
  private static String[] popupTexts;
  private static BitmapFont[] formatBoxes;
  private static int[][] popupPositions;
  private static int controlMode;
  static BitmapFont popupPanel;
  static BitmapFont[] paletteSets;
  private static byte[] levelIndex;
  private static byte[] paletteB;
  /**
   * Each row is {first palette index, colour count} for one of the seven replaceable palette
   * slots.
   */
  private static int[][] paletteSlots;
  private static int[] defaultPalette;
  private static int[] tempPalette;
  private static int fadeLevel3;
  private static boolean hasExtraSlot;
  private static int cursorSlot;
  static boolean audioAvailable;
  static int currentRecord;
  static int gameMode;
  private static int drawTick;
  private static byte[] levelChoices;
  
  private static void drawFrame(int x, int y, int width, int height, int lineWeight)
  {
    // Corner measurements
    int leftCornerW = iconSheet.frameWidth(49);
    // Both left corners are measured from frame 49 and both right corners from frame 54. The
    // right-hand corners are placed using those same widths.
    int leftCornerH = iconSheet.frameHeight(49);
    int rightCornerW = iconSheet.frameWidth(54);
    int rightCornerH = iconSheet.frameHeight(54);

    iconSheet.frameHeight(52);
    iconSheet.frameWidth(53);
    
    // Base tile for borders
    int baseX = 47;

    // Draw corners
    iconSheet.drawFrame(screenGraphics, 49, baseX, y, 0);                       // Top-left
    // The frame is always drawn between x 47 and 192, whatever x and width are passed.
    iconSheet.drawFrame(screenGraphics, 50, 192 - leftCornerW, y, 0);                // Top-right
    iconSheet.drawFrame(screenGraphics, 54, baseX, y + height - rightCornerH, 0);                 // Bottom-left
    iconSheet.drawFrame(screenGraphics, 55, 192 - rightCornerW, y + height - rightCornerH, 0);          // Bottom-right

    // Tile top border
    int topTilesWidth = 145 - leftCornerW * 2;
    int topTileW = iconSheet.frameWidth(51);
    int offsetX = baseX + leftCornerW;

    // Tiles are laid from the left. Once the remaining width is no more than one tile, a last tile
    // is drawn flush against the right corner, so it may overlap its neighbour instead of running
    // past the corner. For example, with a corner width of 8 and a tile width of 10, 129 pixels
    // remain. After twelve tiles 9 remain, and the last tile goes at 192-10-8 = 174.
    while (topTilesWidth > 0)
    {
      iconSheet.drawFrame(screenGraphics, 51, offsetX, y, 0);
      topTilesWidth -= topTileW;
      if (topTilesWidth <= topTileW)
      {
        int lastX = 192 - topTileW - leftCornerW;
        iconSheet.drawFrame(screenGraphics, 51, lastX, y, 0);
        break;
      }
      offsetX += topTileW;
    }

    // Tile left/right borders
    int sideBorderH = height - leftCornerH - rightCornerH;
    int verticalTileH = iconSheet.frameHeight(52);
    int offsetY = y + leftCornerH;

    // Same tiling rule vertically, drawn at both x 47 and x 191. The last tile is pinned just
    // above the bottom corners.
    while (sideBorderH > 0)
    {
      iconSheet.drawFrame(screenGraphics, 52, baseX, offsetY, 0);
      iconSheet.drawFrame(screenGraphics, 52, 191, offsetY, 0);
      sideBorderH -= verticalTileH;

      if (sideBorderH <= verticalTileH)
      {
        int finalY = y + height - verticalTileH - rightCornerH;
        iconSheet.drawFrame(screenGraphics, 52, baseX, finalY, 0);
        iconSheet.drawFrame(screenGraphics, 52, 191, finalY, 0);
        break;
      }
      offsetY += verticalTileH;
    }

    // Tile bottom border
    int bottomTilesWidth = 145 - rightCornerW * 2;
    int bottomTileW = iconSheet.frameWidth(53);
    int bottomOffsetX = baseX + rightCornerW;

    while (bottomTilesWidth > 0)
    {
      // The bottom edge sits on the box's last row, y+height-1.
      iconSheet.drawFrame(screenGraphics, 53, bottomOffsetX, y + height - 1, 0);
      bottomTilesWidth -= bottomTileW;
      if (bottomTilesWidth <= bottomTileW)
      {
        int lastBottomX = 192 - bottomTileW - rightCornerW;
        iconSheet.drawFrame(screenGraphics, 53, lastBottomX, y + height - 1, 0);
        return;
      }
      bottomOffsetX += bottomTileW;
    }
  }

  private static void drawRepeatedRows(int startX, int startY, int width, int rowHeight, int backgroundColor, int yourNumber, int color)
  {
    // Only the row count and colour are used. Rows are 10 pixels tall on an 11-pixel pitch, so a
    // 1-pixel gap shows between bands spanning x 49 to 190.
    for (int i = 0; i < yourNumber; i++)
    {
      int y = startY + i * 11;
      fillRect(screenGraphics, color, 49, y, 141, 10);
    }
  }
  
  private static void drawHeader(String label, int y, int x, int width, int height)
  {
    BitmapFont font = smallFont;
    int padding = 10;

    // Wrap the text to the box width
    font.wrapText(label, 230);
    // lineCount is read right after wrapText, so the two calls must stay in this order. For
    // example, two lines of height 12 with gap 2 give 20+28 = 48 pixels, and a y of -1 then
    // centres the box at (320-48)>>1 = 136.
    int totalHeight = padding * 2 + BitmapFont.lineCount * (font.lineHeight + font.lineGap());

    // Center the text block if y is -1
    int startY = (y == -1) ? ((320 - totalHeight) >> 1) : y;
  
    // Fill the background
    fillRect(screenGraphics, 0x215814, 0, startY, 240, totalHeight);

    font.drawText(screenGraphics, label, 240 >> 1, startY + (totalHeight >> 1), 3, 240, false);
  }
  
  static void loadStrings(int key, byte[] data, byte[] headers )
  {
    // The raw bytes are parked in loadedFlags because readString reads from there. They and the
    // offsets are dropped at the end, so only decodedStrings survives.
    loadedFlags[key] = data;                      // This is raw data

    int numWords, iter;
    String[] strings_t;
    
    if (headers != null)
    {
      // With headers, the count is a little-endian 16-bit value followed by that many
      // little-endian 16-bit end offsets. Those offsets must follow the same one-past-terminator
      // rule as the scan below, because readString subtracts one.
      numWords = headers[0] & 0xFF | (headers[1] & 0xFF) << 8;
      cardTable[key] = new short[numWords];
      
      int pos = 2;
      for (int i = 0; i < numWords; i++)
      {
        cardTable[key][i] = (short) ((headers[pos++] & 0xFF) + ((headers[pos++] & 0xFF ) << 8));  
      }
    }
    else
    {
      numWords = 0;
      for (int i = 0; i < loadedFlags[key].length; i++)      // count zero terminators
      {
        if (loadedFlags[key][i] == 0) numWords++;
      }
      // Without headers the count is the number of zero bytes. For example, the data A,B,0,C,0
      // yields offsets 3 and 5.
      cardTable[key] = new short[numWords];              // end offset of each string
      int ss = 0;
      for (int i = 0; i < loadedFlags[key].length; i++)
      {
        if (loadedFlags[key][i] == 0) cardTable[key][ss++] = (short) (i+1);
      } 
    }

    decodedStrings[key] = new String[numWords];
    for (int i = 0; i < numWords; i++)
    {
      strings_t = decodedStrings[key];
      String src = readString(key, i);
      
      String token = "\"";
      String marker = "#$";
      
      String result = src;
      // Every "#$" pair is replaced by a double-quote character; text without the marker is kept
      // as is before upper-casing.
      if ((iter = src.indexOf(marker)) >= 0)
      {
        int cursor = 0;
        StringBuffer buffer = new StringBuffer();
        
        while (iter >= 0) 
        {
          buffer.append(src.substring(cursor, iter));
          buffer.append(token);
          cursor = iter + marker.length();
          iter = src.indexOf(marker, cursor); 
        }
        
        buffer.append(src.substring(cursor));
        result = buffer.toString();
      }
    
      strings_t[i] = result.toUpperCase();
    }
    loadedFlags[key] = null;
    cardTable[key] = null;
  } // loadStrings
  
  static void clearStrings(int key)
  {
    cardTable[key] = null;
    loadedFlags[key] = null;
    decodedStrings[key] = null;
  }
  
  private static String readString(int langIndex, int codeIndex)
  {
    // An index outside the offset table gives "" rather than failing. It needs cardTable for the
    // key, so it only works during loadStrings.
    if (codeIndex < 0 || codeIndex >= cardTable[langIndex].length) return "";
      
    // The start is the previous string's end offset. The length excludes the terminator. For
    // offsets 3 and 5, string 1 starts at 3 with length 5-3-1 = 1, and a bare terminator gives an
    // empty length and "".
    int t = codeIndex == 0 ? 0 : cardTable[langIndex][codeIndex-1] & 0xFFFF; 
    int end;
    if ((end = (cardTable[langIndex][codeIndex] & 0xFFFF)-t-1) == 0) return "";
    try
    {
      return new String(loadedFlags[langIndex], t, end, "UTF-8");
    }
    catch (Exception e)
    {
      // If the UTF-8 conversion throws, the same bytes are decoded with the platform's default
      // charset.
      return new String(loadedFlags[langIndex], t, end);
    }
  }
  
  static void clearStringRange(int langIndex, int from, int to)
  {
    // The range is inclusive; a to of -1 clears only the entry at from.
    for (int i = from, limit = (to == -1 ? from : to); i <= limit; i++)
      decodedStrings[langIndex][i] = null;
  }
  
  static String getStringAt(int langIndex, int codeIndex)
  {
    // Gives null when no tables or no table for this key are loaded. The index itself is not
    // range-checked here.
    return decodedStrings != null ? (decodedStrings[langIndex] != null ? decodedStrings[langIndex][codeIndex] : null) : null;
  }
  
  private static String[] getStringRange(int langIndex, int from, int to)
  {
    // Both ends are inclusive, so from 3 to 5 returns three strings.
    String[] res = new String[to-from+1];
    for (int i = 0; i < res.length; i++) res[i] = getStringAt(langIndex, i+from);
    return res;
  }
  
  public static String padNumber(int number, int fixedWidth)
  {
    String junk = Integer.toString(number);
    int needZero = fixedWidth - junk.length();
    // Adds leading zeros until the width is reached; a longer number is never cut. For example, 7
    // with width 3 gives "007".
    for (int i = 0; i < needZero; i++) junk = new StringBuffer().append("0").append(junk).toString();

    return junk;
  }
  
  public static String formatThousands(int number)
  {
    int positiveNumber = (number < 0 ? -number : number);
    String cleanNumber = Integer.toString(positiveNumber);
    
    StringBuffer formattedNumber = new StringBuffer();
    
    if (number < 0) formattedNumber.append('-');

    int len = cleanNumber.length();
    int i = 0;
   
    while (i < len)
    {
      char c = cleanNumber.charAt(i);
      formattedNumber.append(c);
      
      // A space follows each digit that has a multiple of three digits after it. For example,
      // 1234567 has length 7, so spaces follow i = 0 and i = 3, giving "1 234 567".
      if ((len - i) % 3 == 1 && i != len - 1) formattedNumber.append(' ');
      
      i++;
    }
    
    return formattedNumber.toString();
  }
  
  static void triggerAlert(int mode, int code)
  {
    // Mode 0 starts the speed readout with code as its display time in ticks. Mode 1 starts the
    // score strip, which stays for code ticks before it retracts. Any other mode is ignored.
    switch (mode)
    {
      case 0:
      startQuiz(code);
      return;
      
      case 1:
      alertStartTick = Game.tick;
      alertActive = true;
      alertY = -1;
      pendingAction3 = code;
      break;   
    } 
  }
  
  static void updateAlert()
  {
    // The readout is not advanced while Game.state is 1, but the score strip still counts down.
    if (Game.state != 1) updateQuiz();
    if (alertActive)
    {
      int end = alertStartTick+pendingAction3; 
      if (Game.tick > end)
      {
        // After the hold ends, alertY drops 5 per tick from 100, so the strip ends 20 ticks later.
        // For example, a start at tick 50 with code 30 gives alertY 50 at tick 90, and the strip
        // is off at tick 100.
        alertY = 100-(Game.tick-end)*5;
        if (alertY <= 0) alertActive = false;
      }
    }
  }
  
  static void drawQuizPanel()
  {
    // The readout box moves to the left edge when the active player is human on controller 0.
    if (quizVisible) drawQuizHeader(Game.activePlayer.human && Game.activePlayer.controller == 0);
    
    if (alertActive && Game.overlayId == -1)
    {
      String roleLabel1, roleLabel2;
      if (Game.demoMode)
      {
        String prefixArena = new StringBuffer().append(getStringAt(0, 23)).append(" ").toString();
        roleLabel1 = new StringBuffer().append(prefixArena).append(getStringAt(0, 21)).toString();
        roleLabel2 = new StringBuffer().append(prefixArena).append(getStringAt(0, 20)).toString();
      }
      else
      {
        roleLabel1 = Game.player.getName();
        roleLabel2 = Game.opponent.getName();
      }
      
      int[] vmin = new int[Game.setCount];
      int[] vmax = new int[Game.setCount];
      
      for (int i = 0; i < Game.setCount; i++)
      {
        // Sets with both scores at zero keep the array's default zeros.
        if (Game.setScores[i][0] != 0 || Game.setScores[i][1] != 0)
        {
          vmin[i] = Game.setScores[i][0];
          vmax[i] = Game.setScores[i][1];
        }
      }
      
      // The point pair for the current row and column sits at (scoreRow*2)*13 + scoreColumn*2,
      // with the second side's value in the next byte.
      byte dayVal = Game.pointScores[((Game.scoreRow << 1) * 13 + (Game.scoreColumn << 1))];
      byte nightVal = Game.pointScores[((Game.scoreRow << 1) * 13 + (Game.scoreColumn << 1)+1)];
      
      String dialA_val0, dialB_val0;
      if (!Game.isNumericScore())
      {
        dialA_val0 = Game.scoreLabels[3];
        dialB_val0 = Game.scoreLabels[3];
        // Values under 4 map straight to scoreLabels. Otherwise the larger side gets string 69 of
        // table 2 and the other gets scoreLabels[3]. On a tie both keep scoreLabels[3].
        if (dayVal < 4 && nightVal < 4)
        {
          dialA_val0 = Game.scoreLabels[dayVal];
          dialB_val0 = Game.scoreLabels[nightVal];
        }
        else
        {
          String counted = getStringAt(2, 69);
          if (dayVal > nightVal)
          {
            dialA_val0 = counted;
            dialB_val0 = Game.scoreLabels[3];
          }
          else if (dayVal < nightVal)
          {
            dialA_val0 = Game.scoreLabels[3];
            dialB_val0 = counted;
          }
        }
      }
      else
      {
        dialA_val0 = Integer.toString(dayVal);
        dialB_val0 = Integer.toString(nightVal);
      }

      drawAnswerRow(roleLabel1, vmin, dialA_val0, Game.activePlayer.serving, 2);
      drawAnswerRow(roleLabel2, vmax, dialB_val0, !Game.activePlayer.serving, 14);
    }

    if (Game.scoreboardShown && (currentRecord == 2 || currentRecord == 4) && (audioAvailable || gameMode == 6) && Game.scoreboardMode == 2)
    {
      // Repeats the point labels onto the scoreboard image, clearing each 12x10 box with the
      // background colour so earlier text does not show through.
      Graphics graphics = Game.scoreboardImage.getGraphics();
      
      byte valA = Game.pointScores[((Game.scoreRow << 1) * 13 + (Game.scoreColumn << 1))];
      byte valB = Game.pointScores[((Game.scoreRow << 1) * 13 + (Game.scoreColumn << 1)+1)];
      String valALabel;
      String valBLabel;
      if (!Game.isNumericScore())
      {
        valALabel = Game.scoreLabels[3];
        valBLabel = Game.scoreLabels[3];
        if (valA < 4 && valB < 4)
        {
          valALabel = Game.scoreLabels[valA];
          valBLabel = Game.scoreLabels[valB];
        }
        else
        {
          String label_uwh = getStringAt(2, 69);
          if (valA > valB)
          {
            valALabel = label_uwh;
            valBLabel = Game.scoreLabels[3];
          }
          else if (valA < valB)
          {
            valALabel = Game.scoreLabels[3];
            valBLabel = label_uwh;
          }
        }
      }
      else
      {
        valALabel = Integer.toString(valA);
        valBLabel = Integer.toString(valB);
      }
      
      graphics.setColor(0x313C39);                  // Fill the background first
      
      graphics.fillRect(35, 30, 12, 10);
      graphics.fillRect(81, 30, 12, 10);
      bodyFont2.setStyle(3);
      
      bodyFont2.drawString(graphics, valALabel.toUpperCase(), 46, 33, 24);
      bodyFont2.drawString(graphics, valBLabel.toUpperCase(), 92, 33, 24);
      bodyFont2.setStyle(0); // reset
    }
  }

  private static void drawAnswerRow(String label, int[] values, String result, boolean isActive, int y)
  {
    int color2 = 0xFFFFFF;
    bodyFont2.setStyle(0);
    
    fillRect(screenGraphics, 0, 2, y, 90, 11);
    
    if (isActive) Game.markerSprite.drawMarker(61, 7, y+5, 0);
    
    String label_t = label != null ? label : "-";
    bodyFont2.drawString(screenGraphics, label_t.toUpperCase(), 12, y+5, 6);
    
    // Set cells are 10 pixels wide with a 1-pixel gap, starting at x 93. With three sets the cells
    // start at 93, 104 and 115, and the white result cell starts at 126.
    int fill_min = 92;
    
    for (int i = 0; i < values.length; i++)
    {
      fill_min++;
      fillRect(screenGraphics, 0, fill_min, y, 10, 11);
      bodyFont2.drawString(screenGraphics, String.valueOf(values[i]), fill_min+5, y+5, 3);
      fill_min += 10;
    }
      
    fill_min++;
    fillRect(screenGraphics, color2, fill_min, y, 18, 11);
    bodyFont2.setStyle(1);
    bodyFont2.drawString(screenGraphics, result, fill_min+9, y+5, 3);
    bodyFont2.setStyle(0);
  }
  
  private static int digitAt(int place) 
  {
    // Place 1 gives the ones digit, 2 the tens and 3 the hundreds of quizLimit; place 0 gives 0.
    // For example, 147 gives 7, 4 and 1.
    int andler = quizLimit; 
    int lead = 0; 
    
    for (int i = 0; i < place; i++)
    {
      lead = andler % 10; 
      andler /= 10; 
    }
    
    return lead; 
  }
  
  static void updateQuiz()
  {
    if (!quizVisible) return;
    
    if (quizActive)
    {
      switch (animStep)
      {
        case 1:
        {
          animStep = 2;
          // quizStepTarget is 1, so each reel moves on every tick that updateQuiz runs.
          quizStepTarget = 1;        
          indexTable2[2] = 0;
        }
        break;
        
        case 2:
        {
          queueCount++;
          
          quizValue = 100*randomInRange(0, 9)+10*randomInRange(0, 9)+indexTable2[2];                   // random
          
          if (queueCount == quizStepTarget)
          {
            queueCount = 0;
            
            // The ones reel climbs by 2 per step while the tens and hundreds show random digits.
            // Once it reaches or passes the target digit it snaps to it. For a target of 147 the
            // ones digit goes 0, 2, 4, 6, 8, then settles on 7.
            if (indexTable2[2] >= digitAt(1))
            {
              animStep = 3;
              indexTable2[1] = 0;
              queueCount = 0;
              indexTable2[2] = digitAt(1);
            }
            else
            { 
              indexTable2[2] += 2;
            }
          }  
          
        }
        break;

        case 3:
        {
          queueCount++;
          quizValue = 100*randomInRange(0, 9)+10*indexTable2[1]+indexTable2[2];
          
          if (queueCount == quizStepTarget)
          {
            queueCount = 0;
            if (indexTable2[1] >= digitAt(2))
            {
              animStep = 4;
              indexTable2[0] = 0;
              queueCount = 0;
              indexTable2[1] = digitAt(2);
            }
            else
            { 
              indexTable2[1] += 2;
            }
          }
        }
        break;

        case 4:
        {
          queueCount++;
          // Once the tens digit is settled, the hundreds digit climbs the same way and the shown
          // value stops being random.
          quizValue = 100*indexTable2[0]+10*indexTable2[1]+indexTable2[2];
          if (queueCount == quizStepTarget)
          {
            queueCount = 0;
            if (indexTable2[0] >= digitAt(3))
            {
              quizActive = false;
              queueCount = 0;
              indexTable2[0] = digitAt(3);
              quizValue = 100*indexTable2[0]+10*indexTable2[1]+indexTable2[2];
              
              // Final values are recorded and saved only for the player's own shots. Slot 7 is
              // used below 120 and slot 6 otherwise, and slots 5 and 4 are updated every time.
              if (Game.activePlayer == Game.player)
              {
                if (quizValue < 120) Intro.record(7, quizValue);
                else Intro.record(6, quizValue);
                Intro.record(5, quizValue);
                Intro.recordBest(4, quizValue);
                Intro.save();  
              }
            }
            else
            { 
              indexTable2[0] += 2;
            }
          }
        }
        break;
      }
    }
    // The readout fades once quizTimeLimit ticks have passed since startQuiz. quizTimerLeft drops
    // by 5 per tick from 100, and the readout is hidden after 20 more ticks.
    int min_scope = cursorX+quizTimeLimit;
    if (Game.tick > min_scope) 
    {
      quizTimerLeft = 100-(Game.tick-min_scope)*5;
      if (quizTimerLeft <= 0) quizVisible = false;
    }

  }
  
  static void drawQuizHeader(boolean isActive)
  {
    // quizValue is copied before the visibility test, so the drawn number is the value at call
    // time.
    int val = quizValue;  
    
    if (!quizVisible) return; 

    int pad = 10;
    BitmapFont f = arrowImage; 
    int boxWid = f.frameWidth(2), boxHei = f.frameHeight(2);
    int headerHei = f.frameHeight(3); 
    // The box sits at the right edge, ending at x 230, with its bottom at y 305. The label is
    // centred in frame 2, and the value with its unit is centred under it in frame 3.
    int fill_min = 230-boxWid;
    int fill_left = 305-(boxHei+headerHei);
    
    if (isActive) fill_min = pad;
    
    f.drawFrame(screenGraphics, 2, fill_min, fill_left, 0);
    f.drawFrame(screenGraphics, 3, fill_min, fill_left, 0);

    bodyFont2.setStyle(0);
    bodyFont2.drawString(screenGraphics, getStringAt(0, 97).toUpperCase(), fill_min+boxWid/2, fill_left+boxHei/2, 3);
    
    bodyFont2.setStyle(1);
    String unit = labelText[4][flagsArr[4]];
    bodyFont2.drawString(screenGraphics, val+" "+unit, fill_min+boxWid/2, fill_left+boxHei+headerHei/2-4, 3);
    bodyFont2.setStyle(0);
  }
  
  static void startQuiz(int code)
  {
    cursorX = Game.tick;
    quizVisible = true;
    quizTimerLeft = -1;
    quizTimeLimit = code;
    
    // The speed comes from the magnitude of the ball's three velocity components.
    int vK = Ball.magnitude((long)Game.ball.velocityX, (long)Game.ball.velocityY, (long)((Ball)Game.ball).velocityZ, 12);

    // Speeds up to 55555 are raised by half. For example, 50000 becomes 75000, and 75000*36/10000
    // = 270. When flagsArr[4] is 0 this becomes 270*1000/1609 = 167, which is then capped at 145.
    // Otherwise the value is capped at 234.
    if (vK <= 55555) vK = vK*3/2;
    // 1609: metres per mile
    int maxChars = flagsArr[4] == 0 ? vK*36/10000*1000/1609 : vK*36/10000; 
    
    int hibot = flagsArr[4] == 0 ? 154 : 249;
    int lobot = flagsArr[4] == 0 ? 149 : 240;
    int cons2 = flagsArr[4] == 0 ? 145 : 234;
    
    // A boosted, perfectly timed player shot with hasExtraSlot set skips the cap. It shows lobot
    // plus randomInRange(0, hibot-lobot) instead.
    if (Game.activePlayer == Game.player && hasExtraSlot && Game.player.boosted && Game.player.perfectTiming)
    {
      maxChars = lobot+randomInRange(0, hibot-lobot);
    }
    else if (maxChars > cons2) maxChars = cons2;
    
    quizLimit = maxChars;
    quizValue = 0;
    quizActive = true;
    animStep = 1;
    
    // The reels restart from zero so every readout rolls up from 000.
    indexTable2[0] = 0;
    indexTable2[1] = 0;
    indexTable2[2] = 0;
  }

  /**
   * Draws the active popups and frees the expired ones.
   * Returns true when no popup is showing.
   */
  static boolean updatePopups()
  {   
    // A slot is drawn only while 0 <= tick - start < duration. Slots whose delay has not yet run
    // out are kept but neither drawn nor counted as showing.
    int val = Game.tick;
    boolean canExit = true;
    
    for (int i = 0; i < 8; i++)
    {
      int tip = popupPositions[i][3]; 
      int frame = popupPositions[i][2]; 
      int valA = popupPositions[i][0];
      int valB = popupPositions[i][1];
      
      if (popupTexts[i] != null)
      {
        if (val-tip < frame && val-tip >= 0)
        {
          int rule = valA-Game.cameraX;
          int rule3 = valB-Game.cameraY;
          formatBoxes[i].measure(popupTexts[i]);
          // For the first two ticks the anchor is clamped so the measured text fits: horizontally
          // within 240, and vertically between its height and 320. The clamped value is written
          // back in world coordinates. measure must run first because the clamp reads BitmapFont's
          // measured size.
          if (val-tip <= 1)
          {
            rule = Math.min(Math.max(BitmapFont.measuredWidth/2, rule), 240-BitmapFont.measuredWidth/2); 
            popupPositions[i][0] = rule+Game.cameraX;
            rule3 = Math.min(Math.max(BitmapFont.measuredHeight, rule3), 320);
            popupPositions[i][1] = rule3+Game.cameraY;
          }
          formatBoxes[i].setStyle(popupPositions[i][4]);
          formatBoxes[i].drawString(screenGraphics, popupTexts[i], rule-BitmapFont.measuredWidth/2, rule3-BitmapFont.measuredHeight, 0);
          // The stored y drops by one each drawn tick, so the text drifts up a pixel per frame.
          popupPositions[i][1]--;
          canExit = false;
        }
        else if (val-tip >= 0)
        {
          popupTexts[i] = null;
          formatBoxes[i] = null; 
        }  
      }
    }
    return canExit;
  }
  
  static void addPopup(String text, BitmapFont fontIn, int par, int par2, int par3, int par4, int par5)
  {
    int replace = -1;
    // The first slot that is empty, or whose duration has passed as measured against animTick, is
    // reused.
    for (int i = 0; i < 8; i++)
    {
      int t = popupPositions[i][3];
      int maxT = popupPositions[i][2];
      int task = animTick;
      if (popupTexts[i] == null || task-t > maxT)
      {
        replace = i;
        break;
      }
    }
    
    popupTexts[replace] = text;
    formatBoxes[replace] = fontIn; 
    popupPositions[replace][0] = par2;    // x-position
    popupPositions[replace][1] = par3;    // y-position
    popupPositions[replace][2] = par4;    // duration
    popupPositions[replace][3] = Game.tick+par5;    // start tick
    popupPositions[replace][4] = par;
  }
  
  private static boolean isCommandAvailable()
  {
    // Command 40 is allowed only on screen 39 with menuState 0, in state 2 without an open dialog
    // or in state 5, and not with screen 17 pending. Command 44 is allowed only while
    // GameData2.busyCount is 0. Any other code is refused.
    if (commandCodes[stateIndex] == 40)
    {
      if (((Game.state == 2 && Game.activeDialog == null) || Game.state == 5) && Game.screen == 39 && menuState == 0 && Game.pendingScreen != 17)
      {
        return true;
      }
      
      return false;
    }
    else if (commandCodes[stateIndex] == 44)
    {
      if (GameData2.busyCount == 0)
      {
        return true;
      }
      return false;
    }
    return false;
  }
  
  static void setControlMode(int mode)
  {
    // controlMode is stored even when mode 0 finds its command unavailable and does nothing else.
    controlMode = mode;
    switch (mode)
    {
      case 0:
      {
        if (isCommandAvailable()) 
        {
          saveQueuedSound();
          commandStep = 0;
          
          initSprites();
          
          // Command 44 pushes state 25. Otherwise state 28 or 20 is chosen by audioAvailable, and
          // the statistics are refreshed. Value 42 is pushed after the state in every branch.
          if (commandCodes[stateIndex] == 44)
          {
            pushState2(25);                
          }
          else if (audioAvailable) 
          {
            pushState2(28);
            refreshStatistics();
          }
          else
          {
            pushState2(20);                
            refreshStatistics();
          }
          pushValue(42);                    
          drawTick = 0; 
          return;
        }
      }
      break;
     
      case 1:
      fillRect(screenGraphics, 0, 0 , 0, 240, 320);
      initSprites();
      
      if (Game.player != null)
      {
        // The player's five attributes are narrowed to bytes, so values outside the byte range
        // will wrap.
        levelChoices[0] = (byte) Game.player.power;
        levelChoices[1] = (byte) Game.player.speed;
        levelChoices[2] = (byte) Game.player.accuracy;
        levelChoices[3] = (byte) Game.player.stamina;
        levelChoices[4] = (byte) Game.player.technique;
      
        pushState2(100);
        pushValue(42);
      }
      break;
    }
  }
  
  private static int[] buildPalette(int[] baseColors, byte[] levelIndices)
  {
    return buildPaletteWith(baseColors, levelIndices, defaultPalette);
  }
  
  private static int[] buildPaletteWith(int[] palIn, byte[] levelIndices, int[] overrideMask)
  {
    int[] mappedPal = palIn;
    int colorCapacity = 34;
    int targetSlotCount = 7;
    int magicFill = 0xff00ff;
    int solidBlack = 0xFF000000;
    int skyDarkMaybe = 0xFFCF7F38;
    int skyDefault = 0xFFAB5A12;

    // Arrays shorter than 34 are replaced by a grown copy, so callers must use the returned array.
    // A 34-entry array is filled in place.
    if (mappedPal == null || mappedPal.length < colorCapacity)
    {
      int[] resized = new int[colorCapacity];
      if (mappedPal != null) System.arraycopy(mappedPal, 0, resized, 0, mappedPal.length);
      mappedPal = resized;
    }
    
    mappedPal[0] = magicFill; 
    mappedPal[1] = solidBlack;
    mappedPal[32] = skyDarkMaybe; 
    mappedPal[33] = skyDefault; 

    SLOT_CONT:
    for (int target = 0; target < targetSlotCount; target++)
    {
      // Only slots that containsIndex accepts for overrideMask are overwritten. Each copies count
      // colours from the palette chosen by levelIndices[target] into the range starting at
      // firstIndex.
      if (!containsIndex(target, overrideMask)) continue SLOT_CONT;
      int firstIndex = paletteSlots[target][0];
      int count = paletteSlots[target][1];
      int[] source = paletteSets[target].getPalette(levelIndices[target]);
      System.arraycopy(source, 0, mappedPal, firstIndex, count);
    }
    
    return mappedPal;
  }
  
  static int[] buildColorTable(int paletteIndex)
  {
    int[] result = new int[34];
    boolean important = (audioAvailable || gameMode == 6);
    boolean isClear = currentRecord == 4 || currentRecord == 2;
    boolean maid = isClear && important;
    
    // result is already 34 long, so buildPalette fills it in place and its return value is not
    // needed. A palette from popupPanel must be no longer than 34 entries.
    if (paletteIndex == 11 && audioAvailable) buildPalette(result, levelIndex);
    else
    {
      int[] source = popupPanel.getPalette(paletteIndex);
      System.arraycopy(source, 0, result, 0, source.length);
    }
    // In records 2 and 4, when audio is available or gameMode is 6, the slots selected by
    // tempPalette are overlaid from paletteB.
    if (maid) buildPaletteWith(result, paletteB, tempPalette);
    return result;
  }
  
  private static void ensurePaletteLoaded()
  {
    if (!hasExtraSlot)     
    {
      // The flag is set before loading so the content load runs at most once.
      hasExtraSlot = true; 
      loadGameContent(true, 15);
    }
  }
  
  // Scales the first two entries of srcPalette by alpha/256 into dstPalette
  private static void scalePalette(int alpha, int[] srcPalette, int[] dstPalette)
  {
    // The long multiply keeps alpha times colour from overflowing. An alpha of 256 leaves a value
    // unchanged, and 128 halves it.
    dstPalette[0] = (int) ((long) alpha*srcPalette[0] >> 8);
    dstPalette[1] = (int) ((long) alpha*srcPalette[1] >> 8);
  }
  
  private static void fillHueTable(int c, int angle, int[] dst)
  {
    // The multiply by 256 and the shift by 8 cancel, so each entry is the sin result shifted right
    // by 8. The first entry uses the complementary angle 90-angle; c is not used.
    dst[0] = (int) (((long) 256)*(sin(90-angle) >> 8) >> 8);
    dst[1] = (int) (((long) 256)*(sin(angle) >> 8) >> 8);
  }
}
