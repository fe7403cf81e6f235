/*
 * Draws every screen of the game into a fixed 240x320 layout and loads the images and text tables
 * that the drawing needs. The loaders fill the shared images array, backgroundImage and the text
 * arrays, and the draw methods read them back by slot number, so each drawing state depends on
 * which loader ran last. paint handles App.state 0, where it shows the 240x320 buffer, and state
 * 1, the pause screen. drawState switches on GameScreen2.state and combines drawMenu, drawScroll,
 * drawScrollText, drawTitleScene and drawSoftkeys for each screen. setPaths must run before
 * loadGameTexts and loadInfoText because both build file names from resourcePath, and loadGui must
 * run before any text is drawn because it creates fontRenderer.
 */
package game;

import app.io.BitmapFont;
import app.io.ItemList;
import app.io.ListNode;
import app.io.ScrollState;
import app.io.StringTable;
import app.render.SpriteRenderer;
import app.ui.KeyCanvas;
import app.core.Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas drawing all screens in 240x320 coordinates. paint handles App.state 0 and 1, and
 * drawState draws each GameScreen2.state.
 */
public final class GameScreen extends KeyCanvas
{
	//=== Variables ========================================================================================================================
  public static Engine engine        = new Engine();
  // Double-buffering
  Image						buffer					= null;
  /**
   * Fill colour for the splash state 11, white until loadSplash parses a hex colour from
   * splash.txt.
   */
  private int					bgColor					= 0xFFFFFF;
  // GUI
  private int					softkeyY;
  /**
   * drawSymbol returns without drawing when either this or softkeyImage is null, so both images
   * must load before any symbol or softkey appears.
   */
  private Image				symbolsImage			= null;
  private Image				softkeyImage			= null;
  private Image				turnImage				= null;
  private Image				backgroundImage;
  /**
   * 36 slots, indexes 0 to 35, where 35 is the last "games" image; slots 2 to 8 are reused by more
   * than one loader.
   */
  protected Image[]			images;
  private BitmapFont			fontRenderer;
  // Strings
  protected String[][]		commonTexts				= null;
  protected String[]		gameTexts				= null;
  //
  private SpriteRenderer		overlay					= null;
  /**
   * Set by layoutMenu and added to drawMenu's starting Y of 120, so a short menu sits lower in its
   * 101-pixel area.
   */
  private int					menuOffset;												// Y offset for first item when less than a full
  // page of items.
  public ItemList				mainMenu				= null;
  // Counters
  int                 counter         = 0;
  // Widgets and scroll bars
  public ItemList				subMenu					= null;
  /**
   * Its lines come from loadInfoText and drawScrollText reads it; offset, subOffset and
   * visibleCount decide which lines are shown.
   */
  public ScrollState			aboutBox;
  /**
   * setLabel tells these apart by identity: labelBox feeds drawLabel, headerBox gives
   * headerFooter[0], and any other box gives headerFooter[1].
   */
  public ScrollState			labelBox, headerBox, footerBox;
  //
  private Font				labelFont, aboutFont;
  //
  private String[]			aboutString				= null;
  /**
   * Same array as aboutString once loadInfoText has run; drawScrollText reads only this field.
   */
  private String[]			scrollLines;
  private String				labelText;
  /**
   * Index 0 is the header text and index 1 the footer text, both drawn through drawScroll with the
   * bitmap font.
   */
  private String[]			headerFooter			= { null, null };
  // Lists
  public String[]				menuLabels;
  public ItemList				listMenu				= null;

  // Resource string paths
  public String				resourcePath			= null;
  /**
   * Only its null check in setPaths affects behaviour; no text is read from it here.
   */
  public String				localePath				= null;
  public ItemList				extraMenu				= null;
  /**
   * Controls whether softkeys, and in state 48 the countdown, are drawn in states 34 and 48.
   */
  public boolean				showOverlay;
  /**
   * A lightning flash starts at random in states 50 to 59 and 65 and stays on until App.now
   * reaches lightningEnd, 50 ms later.
   */
  private boolean lightningOn = false;
  private long lightningEnd;

  /**
   * Starts at 0, so the first draw in the states 50 to 65 group finds App.now past the toggle time
   * and turns the windows on.
   */
  private boolean windowsOn = false;
  private long windowToggleTime;

  //=== Methods ========================================================================================================================
  // Creates the image array.
  public GameScreen()
  {
    // Overlay sprite drawn only in state 1, after the screen is cleared and before the menu.
    overlay = new SpriteRenderer();

    try
    {
      // 32 plus 4 slots, enough for the highest index loadMenuImages uses, 35.
      images = new Image[32 + 4];
      for(int i = 0; i < images.length; i++)
      {
        images[i] = null;
      }
    }
    catch (Exception ex)
    {
      // All images are loaded later.
    }
  }

  // Loads splash and title screen images.
  public final void loadIntroImages()
  {
    // The first image that fails to load ends the block, so the slots after it keep their earlier
    // values.
    try
    {
      // Load splash screen images.
      images[2] = Image.createImage("/splash_bottom.png");

      // Load title screen images.
      images[4] = Image.createImage("/title.png");
      // Title scene draws slot 4 as the title and slot 3 as both ghosts; loadMenuImages later
      // replaces these two slots with start images.
      images[3] = Image.createImage("/ghost.png");
      
      // backgroundImage is also replaced by loadMenuImages, loadSplash and loadMoreGamesImage, so
      // the last of these to run decides what states 8, 11, 50 and 60 show.
      backgroundImage = Image.createImage("/background.png");
      // Slot 5 is the lightning overlay and slots 7 and 8 are the two window images, drawn at
      // fixed spots in states 50 to 65 and 60.
      images[5] = Image.createImage("/lightning.png");

      images[7] = Image.createImage("/window_1.png");
      images[8] = Image.createImage("/window_2.png");
    }
    catch (Exception ex)
    {
      // Ignore load failures.
    }
  }

  // Loads GUI images and creates the bitmap font.
  public final void loadGui()
  {
    // If any of the five images fails, the catch clears the symbol, softkey and both font slots,
    // so drawSymbol draws nothing and paint's bitmap check falls back to the system font.
    try
    {
      symbolsImage = Image.createImage("/gui_symbols.png");
      softkeyImage = Image.createImage("/softkey.png");
      turnImage = Image.createImage("/turn.png");
      images[0] = Image.createImage("/font_off.png");
      images[1] = Image.createImage("/font_on.png");
    }
    catch (Exception ex)
    {
      symbolsImage = null;
      softkeyImage = null;
      images[0] = null;
      images[1] = null;
    }

    // The softkey row is the bottom 14 pixels, so symbols are drawn at Y 306.
    softkeyY = 320 - 14;

    // Fonts
    fontRenderer = new BitmapFont();
    // The font sheet is 10 columns of 14x14 cells, with one sheet for normal text and one for
    // selected text; loadMetrics reads per-glyph data from fontmap.bin.
    fontRenderer.columns = 10;
    fontRenderer.charHeight = 14;
    fontRenderer.charWidth = 14;
    fontRenderer.normalImage = images[0];
    fontRenderer.selectedImage = images[1];
    fontRenderer.loadMetrics("/fontmap.bin");
  }

  // Loads menu images.
  public final void loadMenuImages()
  {
    try
    {
      backgroundImage = Image.createImage("/background.png");
      // Nested so that a missing lightning or window image does not stop the menu images from
      // loading.
      try
      {
        images[5] = Image.createImage("/lightning.png");

        images[7] = Image.createImage("/window_1.png");
        images[8] = Image.createImage("/window_2.png");
      }
      catch (Exception ex) {}
      
      // Menu
      images[6] = Image.createImage("/light_on.png");
      // From here slots 2, 3 and 4 hold menu images, not the intro images, and the title scene and
      // state 60 draw whatever is now in them.
      images[2] = Image.createImage("/menu_bottom.png");
      images[3] = Image.createImage("/start_40.png");
      images[4] = Image.createImage("/start_20.png");
      images[9] = Image.createImage("/start_100.png");
      images[10] = Image.createImage("/start_80.png");
      images[11] = Image.createImage("/start_60.png");

      // Options (12-23)
      images[12] = Image.createImage("/light_100.png");
      images[13] = Image.createImage("/light_80.png");
      images[14] = Image.createImage("/light_60.png");
      images[15] = Image.createImage("/sound_100.png");
      images[16] = Image.createImage("/sound_80.png");
      images[17] = Image.createImage("/sound_60.png");
      images[18] = Image.createImage("/time_100.png");
      images[19] = Image.createImage("/time_80.png");
      images[20] = Image.createImage("/time_60.png");
      images[21] = Image.createImage("/vibra_100.png");
      images[22] = Image.createImage("/vibra_80.png");
      images[23] = Image.createImage("/vibra_60.png");

      // Exit (27-29)
      images[27] = Image.createImage("/exit_100.png");
      images[28] = Image.createImage("/exit_80.png");
      images[29] = Image.createImage("/exit_60.png");

      // About (24-26)
      images[24] = Image.createImage("/about_100.png");
      images[25] = Image.createImage("/about_80.png");
      images[26] = Image.createImage("/about_60.png");

      // Help (30-32)
      images[30] = Image.createImage("/help_100.png");
      images[31] = Image.createImage("/help_80.png");
      images[32] = Image.createImage("/help_60.png");

      // Games (33-35)
      images[33] = Image.createImage("/games_100.png");
      images[34] = Image.createImage("/games_80.png");
      images[35] = Image.createImage("/games_60.png");
    }
    catch (Exception ex)
    {
      // Don't create menu.
    }
  }

  // Loads the light images for the given index.
  public final void loadLightImages(int index)
  {
    try
    {
      // Builds names from the index, for example index 2 gives "/light_on_2.png" and
      // "/light_off_2.png"; if either fails, both slots are set to null.
      images[2] = Image.createImage("/light_on_" + index + ".png");
      images[3] = Image.createImage("/light_off_" + index + ".png");
    }
    catch (Exception ex)
    {
      images[2] = null;
      images[3] = null;
    }
  }

  // Sets up locale and path strings.
  public final void setPaths(String localeString, String path)
  {
    // Both values are stored even when null; the common texts load only when both are non-null,
    // otherwise commonTexts keeps its previous value.
    localePath = localeString;

    // Set resource path.
    resourcePath = path;

    // Load common texts.
    if (localePath != null && path != null)
    {
      StringTable file;
      file = new StringTable();
      file.open(resourcePath + "/common.txt", 0);

      // The first record is the number of entries that follow.
      commonTexts = new String[Integer.parseInt(file.readNext())][];

      for (int i = 0; i < commonTexts.length; i++)
      {
        // Entries 3, 4 and 7 go through wrapByChars with 240 and 14 and may span several lines;
        // entry 7 is shown as a list in state 61. Indexes above 7 match no case and stay null.
        switch (i)
        {
          case 3:
          case 4:
          case 7:
            // Wrapped.
            commonTexts[i] = BitmapFont.wrapByChars(file.readNext(), 240, 14);
            break;

          case 0:
          case 1:
          case 2:
          case 5:
          case 6:
            // Nowrap.
            commonTexts[i] = new String[1];
            commonTexts[i][0] = file.readNext();
            break;
        }
      }

      // Close file.
      file.close();
    }
  }

  // Draws a symbol from the GUI symbol sheet.
  private void drawSymbol(Graphics off, int sym, int x, int y, boolean normal)
  {
    if (off == null || symbolsImage == null || softkeyImage == null)
    {
      return;
    }

    // Save clip area.
    int clipX = off.getClipX();
    int clipY = off.getClipY();
    int clipW = off.getClipWidth();
    int clipH = off.getClipHeight();

    // A negative symbol draws nothing, which is how callers such as drawSoftkeys(off, 0, -1) leave
    // one softkey blank.
    if (sym >= 0)
    {
      off.clipRect(x, y, 14, 14);

      // The sheet has 4 columns of 14x14 cells: column sym&3, row sym>>2. For sym 9 that is column
      // 1, row 2, so the sheet is shifted 14 left and 28 up and that cell lands at x,y.
      off.drawImage(symbolsImage, x - (sym & 3) * 14, y - (sym >> 2) * 14, Graphics.TOP | Graphics.LEFT);
    }

    // Restore clip area.
    off.setClip(clipX, clipY, clipW, clipH);
  }

  // Draws actual softkey symbols at the last row of rectangles.
  private void drawSoftkeys(Graphics off, int left, int right)
  {
    // Resets the clip to the whole screen first so that a narrow clip left by earlier drawing does
    // not hide the softkeys.
    off.setClip(0, 0, 240, 320);
    drawSymbol(off, left, 0, softkeyY, false);
    // The right symbol sits at X 226, so its 14-pixel cell ends at the screen edge.
    drawSymbol(off, right, 240 - 14, softkeyY, false);
  }

  // Loads splash screen image and background color.
  public final boolean loadSplash(int scene)
  {
    boolean complete;
    StringTable file;
    complete = true;
    file = new StringTable();

    // Any exception from the image or from parsing the colour makes the result false; bgColor
    // keeps its old value if parsing fails, and the file is closed either way.
    try
    {
      // Load background.
      backgroundImage = Image.createImage("/splash_" + scene + ".png");

      // Load background color.
      file.open("/splash.txt", scene);
      // The record is parsed in base 16, so the text holds a hex RGB value.
      bgColor = Integer.parseInt(file.readNext(), 16);
    }
    catch (Exception ex)
    {
      complete = false;
    }

    file.close();
    return complete;
  }

  // Loads label strings.
  public final void loadGameTexts()
  {
    StringTable file;

    // Load actual texts for each label.
    file = new StringTable();
    file.open(resourcePath + "/game.txt", 0);
    // The first record is the entry count and sizes the array; each later record is one entry.
    gameTexts = new String[Integer.parseInt(file.readNext())];
    for (int i = 0; i < gameTexts.length; i++)
    {
      gameTexts[i] = file.readNext();
    }

    // Close file.
    file.close();
  }
  
  // Sets up a menu list box.
  public final void layoutMenu(ItemList menu, int page)
  {
    // Count number of children.
    int count;

    // Rows come from the current window size if one is set, otherwise from the number of marked
    // items, so an earlier setWindowSize call changes the result.
    if (menu.windowSize > 0)
    {
      count = menu.windowSize;
    }
    else
    {
      count = menu.countMarked();
    }

    // Slack per row when rows are 14 pixels tall in a 101-pixel area; a count of zero throws
    // ArithmeticException.
    int spare = (101 - count * 14) / count;

    if (spare >= 2)
    {
      // Centres rows of 16 pixels: 3 rows give spare (101-42)/3=19, so the offset is
      // (101-48)/2=26. 7 rows give spare 0, so the offset is 0.
      menuOffset = (101 - (count << 4)) / 2;
    }
    else
    {
      menuOffset = 0;
    }

    // The window is then fixed at 6 rows whatever the count was.
    menu.setWindowSize(6, true);
  }

  // Draws menu.
  private void drawMenu(Graphics off, ItemList menu, int offsetX)
  {
    int posY, posYInc;
    ListNode begin, end;
    ListNode child;

    // Select draw area.
    begin = menu.first;
    end = null;

    if (menu.windowSize > 0)
    {
      begin = menu.windowTop;
      end = menu.windowBottom.next;
    }

    posY = 120 + menuOffset;
    posYInc = 16;

    // An up arrow appears when the window does not start at the first marked item; it takes one
    // 16-pixel row and pushes the items down.
    boolean above = (menu.windowSize > 0 && menu.windowTop != menu.firstMarked());

    // Draw indicators.
    if (above)
    {
      // Symbol 6 and symbol 10 alternate with App.blink to make the arrow blink.
      drawSymbol(off, 6 + ((App.blink) ? 4 : 0), 113, posY, false);
      posY += posYInc;
    }

    // Draw items.
    child = begin;
    boolean isSelected;
    
    while (child != end && child != null)
    {
      // Flag bit 2 marks visible items; unmarked items are skipped and do not advance posY.
      if ((child.flags & 2) == 2)
      {
        isSelected = (child == menu.selected);

        if (isSelected)
        {
          // The selected row shows labelBox's scrolling text, not the node's own text, so setLabel
          // must have been given the selected item's text.
          drawLabel(off, posY, true, true);
        }
        else
        {
          // Up to 17 characters are centred at X 120; longer text is cut to 14 characters plus
          // "...", also 17, and drawn left-aligned from X 0.
          if(child.lines[0].length() <= 17)
          {
            fontRenderer.drawText(child.lines[0], off, 120, posY, false, true);
          }
          else
          {
            fontRenderer.drawText(child.lines[0].substring(0, 14) + "...", off, 0, posY, false, false);
          }
        }

        posY += posYInc;
      }

      child = child.next;
    }

    // A down arrow, symbol 7 or 11, appears when the window does not end at the last marked item.
    boolean below = (menu.windowSize > 0 && menu.windowBottom != menu.lastMarked());

    // Draw indicators.
    if (below)
    {
      drawSymbol(off, 6 + 1 + ((App.blink) ? 4 : 0), 113, posY, false);
    }
  }

  /**
   * Clears the screen to black and draws each string centred, from Y 120 down, one charHeight (14)
   * apart; a null array leaves the screen black.
   */
  private void drawTextList(Graphics off, String[] texts)
  {
    int cPos = 120;
    
    // Draw texts.
    off.setClip(0, 0, 240, 320);
    off.setColor(0x000000);
    off.fillRect(0, 0, 240, 320);
    
    if(texts != null)
    {
      for(int i = 0; i< texts.length; i++)
      {
        fontRenderer.drawText(texts[i], off, 120, cPos, false, true);
        cPos += fontRenderer.charHeight;          
      }
    }
  }

  // Changes ScrollBox labels.
  public final void setLabel(ScrollState box, String label, int alignment, Font vector)
  {
    if (box == labelBox)
    {
      labelText = label;
      labelFont = vector;
    }
    else if (box == headerBox)
    {
      headerFooter[0] = label;
    }
    else
    {
      headerFooter[1] = label;
    }

    // Update itemCount needed for scrolling.
    if (label.length() > box.visibleCount)
    {
      if (vector != null)
      {
        box.itemCount = vector.stringWidth(label) / box.itemSize + 2;
      }
      else
      {
        box.itemCount = label.length() + 2;
      }
    }
    else
    {
      if (vector != null)
      {
        box.itemCount = vector.stringWidth(label) / box.itemSize;
      }
      else
      {
        box.itemCount = label.length();
      }
    }

    // spare is the pixel length of one scroll cycle; drawScroll draws the wrapped copy that far to
    // the right of the main text.
    box.spare = box.itemCount * box.itemSize;
  }

  private void drawLabel(Graphics off, int posY, boolean selected, boolean force)
  {
    // drawLabel always draws labelBox with labelText and labelFont and always forces the redraw.
    drawScroll(labelBox, labelText, off, posY, selected, true, labelFont);
  }

  // Draws a scrolling label.
  private void drawScroll(ScrollState box, String label, Graphics off, int posY, boolean selected, boolean force,
      Font vector)
  {
    // Only draw scrollbox if needed.
    if (!(box.changed || force) || label == null)
    {
      return;
    }

    int offX = 0;
    boolean centered;

    // Clearing the flag means the next unforced call skips drawing until the scroll state marks
    // the box changed again.
    box.changed = false;
    // Horizontal clip from anchor for trackLength pixels over the full height, so scrolled text is
    // cut off at both ends of the track.
    off.setClip(box.anchor, 0, box.trackLength, 320);

    // If the label is shorter than the bar size, don't scroll.
    if (box.itemCount <= box.visibleCount)
    {
      offX = box.baseline;
      centered = box.running;
    }

    // Else, scroll.
    else
    {
      // Draw wrapped-around copy of the text.
      offX = box.anchor - box.pixelOffset - box.subOffset;

      if (offX + box.spare < box.anchor + box.trackLength)
      {
        if (vector != null)
        {
          // System-font text is always drawn in white.
          off.setFont(vector);
          off.setColor(0xFFFFFF);
          off.drawString(label, offX + box.spare, posY, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
          fontRenderer.drawText(label, off, offX + box.spare, posY, selected, false);
        }
      }
      centered = false;
    }

    // Draw main text.
    if (vector != null)
    {
      off.setFont(vector);
      off.setColor(0xFFFFFF);
      off.drawString(label, offX, posY, Graphics.TOP | ((centered) ? Graphics.HCENTER : Graphics.LEFT));
    }
    else
    {
      fontRenderer.drawText(label, off, offX, posY, selected, centered);
    }
  }

  // Loads about, help or disclaimer text.
  public final void loadInfoText(int type, Font vector)
  {
    StringTable file;
    String text;

    file = new StringTable();

    if (type == 0)
    {
      // Open About.
      file.open(resourcePath + "/about.txt", 0);
      // The about text is the first record, then the MIDlet-Version property from the application
      // descriptor, then the second record.
      text = file.readNext() + App.instance.getAppProperty("MIDlet-Version") + file.readNext();
    }
    else if(type == 1)
    {
      // Open Help.
      file.open(resourcePath + "/help.txt", 0);
      // The help text is joined from help.txt, then controls.txt, then help.txt opened again with
      // 1; each open is closed before the next one.
      text = file.readNext();
      file.close();
      file.open(resourcePath + "/controls.txt", 0);
      text += file.readNext();
      file.close();
      file.open(resourcePath + "/help.txt", 1);
      text += file.readNext();
    }
    else
    {
      // Open disclaimer.
      file.open(resourcePath + "/disclaimer.txt", 0);
      text = file.readNext();      
    }

    // Close file.
    file.close();

    if (vector != null)
    {
      // Wraps to 210 pixels, leaving a 15-pixel margin on each side of the 240-pixel screen.
      aboutString = BitmapFont.wrapByWidth(text, 240 - 30, vector);
    }
    else
    {
      aboutString = BitmapFont.wrapByChars(text, 240 - 30, 14);
    }

    aboutBox.setup(120, 14, 292, (vector == null) ? 14 : vector.getHeight(), true, 292, 0, true);

    scrollLines = aboutString;
    aboutFont = Font.getDefaultFont();

    // The default font's height replaces the item size set by setup, and because aboutFont is
    // non-null, drawScrollText uses drawString, not the bitmap font.
    if (aboutFont != null)
    {
      aboutBox.itemSize = aboutFont.getHeight();
    }


    // itemCount is the number of wrapped lines; drawScrollText compares it with offset to decide
    // whether to draw the down arrow.
    aboutBox.itemCount = aboutString.length;
    aboutBox.reset(0L, 0);
  }

  // Draws scrolling text.
  private void drawScrollText(Graphics off)
  {
    // Clear background.
    off.setClip(0, 0, 240, 320);
    off.setColor(0x000000);
    off.fillRect(0, 0, 240, 320);
    
    // Draw.
    off.setClip(0, 0, 240, 320);

    try
    {
      aboutBox.changed = false;

      // Drawing starts at viewSize minus the sub-line scroll and covers visibleCount+1 lines, so a
      // partly scrolled line at the bottom is still drawn.
      int posY = aboutBox.viewSize - aboutBox.subOffset, line = 0, lines = scrollLines.length, visible = aboutBox.offset
          + aboutBox.visibleCount + 1;
      line = aboutBox.offset;

      while (line < visible)
      {
        // Lines outside the array are skipped, but posY still moves on so the other lines stay in
        // place.
        if (line >= 0 && line < lines)
        {
          // Clips to the vertical band starting at viewSize and trackLength tall, so lines
          // scrolling past its edges are cut off.
          off.setClip(0, aboutBox.viewSize, 240, aboutBox.trackLength);
          if (aboutFont != null)
          {
            off.setFont(aboutFont);
            off.setColor(0xFFFFFF);
            off.drawString(scrollLines[line], aboutBox.baseline, posY, Graphics.TOP
                | ((aboutBox.running) ? Graphics.HCENTER : Graphics.LEFT));
          }
          else
          {
            fontRenderer.drawText(scrollLines[line], off, aboutBox.baseline, posY, false, aboutBox.running);
          }
        }
        posY += aboutBox.itemSize;
        ++line;
      }
    }
    catch (Exception exception)
    {}

    off.setClip(0, 0, 240, 320);
    // The up arrow sits in the top row at Y 0 when lines are hidden above; the down arrow sits in
    // the bottom row at Y 306 while more lines remain below.
    if (aboutBox.offset > 0)
    {
      drawSymbol(off, 6 + ((App.blink) ? 4 : 0), 113, 0, false);
    }
    if (aboutBox.offset < aboutBox.itemCount - aboutBox.visibleCount)
    {
      drawSymbol(off, 6 + 1 + ((App.blink) ? 4 : 0), 113, 320 - 14, false);
    }
  }

  // Loads More Games image.
  public final boolean loadMoreGamesImage(int scene)
  {
    boolean complete = true;

    // Load background image.
    try
    {
      // Scene 2 gives "/moregames2.png"; on failure backgroundImage keeps its old image and false
      // is returned.
      backgroundImage = Image.createImage("/moregames" + scene + ".png");
    }
    catch (Exception exception)
    {
      complete = false;
    }

    return complete;
  }

  //=== Rendering ==========================================================================================================================

  // Toggles buffer and lcd display.
  public final void paint(Graphics off)
  {
     try
      {
        int width = getWidth();
        int height = getHeight();

        // In landscape only a black screen and the centred turn image are drawn, whatever the
        // state.
        if(width > height)
        {
        	off.setClip(0, 0, width, height);
        	off.setColor(0x000000);
        	off.fillRect(0, 0, width, height);
        	off.drawImage(turnImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        	return;
        }
        
      switch (App.state)
      {
        case 0:
          // The first paint while the canvas is shown creates the 240x320 buffer and draws nothing
          // more; later paints centre the buffer on black, so a larger screen shows black borders.
          if (buffer == null)
          {
          // Create new buffer.
            if(isShown())
            {
              buffer = Image.createImage(240, 320);
            }
          }
          else
          {
            off.setColor(0x000000);
            off.fillRect(0, 0, getWidth(), getHeight());
            off.drawImage(buffer, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
          }
          break;
          
        case 1:
          // Clear.
          off.setClip(0, 0, getWidth(), getHeight());
          off.setColor(0x000000);
          off.fillRect(0, 0, getWidth(), getHeight());

          // Determine if font is a bitmap.
          boolean bitmapFont = (fontRenderer != null && fontRenderer.selectedImage != null);

          // Draw pause label.
          String label = null;

          if (commonTexts != null)
          {
            label = commonTexts[1][0];
          }
          if (label == null)
          {
            label = "PAUSED";
          }

          if (bitmapFont)
          {
            fontRenderer.drawText(label, off, 120, 160, true, true);
          }
          else
          {
            off.setColor(0xffffff);
            off.drawString(label, 120, 160, Graphics.TOP | Graphics.HCENTER);
          }

          // Draw softkeys or text.
          if (softkeyImage != null && symbolsImage != null)
          {
            // Left softkey symbol 3 with no right softkey; without the softkey images the continue
            // text is drawn at the bottom left instead.
            drawSoftkeys(off, 3, -1);
          }
          else
          {
            off.setColor(0xffffff);

            int fontHeight;
            try
            {
              fontHeight = off.getFont().getHeight();

            }
            catch (Exception ex)
            {
              // Falls back to a line height of 16 if the current font cannot be read.
              fontHeight = 16;
            }

            String unpause;

            if (commonTexts != null)
            {
              unpause = commonTexts[2][0];
            }
            else
            {
              unpause = "CONTINUE";
            }

            off.drawString(unpause, 0, 320 - fontHeight, Graphics.TOP | Graphics.LEFT);
          }
          break;
      }
    }
      catch(Exception ex)
    {}

    off.setClip(0, 0, getWidth(), getHeight());
    off.setColor(0x000000);
  }

  //=== State Drawing ========================================================================================================================

  private final void drawTime(Graphics off, long millis, int anchorX, int anchorY)
  {
    // Show game time as m:ss
    int time = (int) millis / 1000;

    int minutes = time / 60;
    int seconds = time % 60;
    String timeString = ""+minutes+":" + ((seconds < 10) ? "0" : "")+seconds;
    fontRenderer.drawText(timeString, off, anchorX, anchorY, false, true);
  }

  /**
   * The size picks 0, 1 or 2 within a group of three images, and any other size picks 0. The key
   * picks the group: 1→18, 2→21, 3→24, 4→27, 5→30, 6→12, 7→15, 8→33, and anything else →9. Key 3
   * at size 80 gives image 25.
   */
  private static int getImageIndex(int key, int size)
  {
	 int index = 0;

	 switch(size)
	 {
	 case 100:
	 	index = 0; 
	 	break;

	 case 80:
	 	index = 1; 
	 	break;

	 case 60:
	 	index = 2; 
	 	break;
	 }
	 
    // Group bases follow loadMenuImages: 9 start, 12 light, 15 sound, 18 time, 21 vibra, 24 about,
    // 27 exit, 30 help and 33 games.
    switch (key)
    {
      default:
    	  index += 9;
        break;

      case 1:
    	  index += 18;
        break;

      case 2:
    	  index += 21;
        break;

      case 3:
    	  index += 24;
        break;

      case 4:
    	  index += 27;
        break;

      case 5:
    	  index += 30;
        break;

      case 6:
    	  index += 12;
        break;

      case 7:
    	  index += 15;
        break;

      case 8:
    	  index += 33;
        break;
    }
    
    return index;
  }

  /**
   * Draws a carousel of five menu items around one centre item, with the title and ghosts behind
   * it and the settings readout below.
   */
  private final void drawTitleScene(Graphics off, int offsetX)
  {
    int centerValue;
    int leftValue, outerLeftValue;
    int rightValue, outerRightValue;
    int imageLeft, imageOuterLeft, imageCenter, imageRight, imageOuterRight;
    // Select the centered item.
    if (GameScreen2.state == 58)
    {
      centerValue = mainMenu.findNext(mainMenu.selected.key, 3, true).key;
    }
    else if(GameScreen2.state == 59)
    {
      centerValue = mainMenu.findPrev(mainMenu.selected.key, 3, true).key;
    }
    else
    {
    	centerValue = mainMenu.selected.key;
    }
    leftValue = mainMenu.findPrev(centerValue, 3, true).key;
    outerLeftValue = mainMenu.findPrev(leftValue, 3, true).key;
    rightValue = mainMenu.findNext(centerValue, 3, true).key;
    outerRightValue = mainMenu.findNext(rightValue, 3, true).key;

    // The centre item uses its 100 image, the neighbours their 80 images and the outer items their
    // 60 images.
    imageCenter = getImageIndex(centerValue, 100);
    imageLeft = getImageIndex(leftValue, 80);
    imageOuterLeft = getImageIndex(outerLeftValue, 60);
    imageRight = getImageIndex(rightValue, 80);
    imageOuterRight = getImageIndex(outerRightValue, 60);

    // Special case: Left of leftmost
    if (offsetX < 0)
    {
      off.drawImage(images[imageOuterLeft], 0 - offsetX, 49, Graphics.TOP | Graphics.HCENTER);
    }
    // Title
    off.drawImage(images[4], 120 - offsetX, 40, Graphics.TOP | Graphics.HCENTER);
    // Left ghost
    off.drawImage(images[3], 60 - offsetX, 42, Graphics.TOP | Graphics.HCENTER);
    // Right ghost
    off.drawImage(images[3], 180 - offsetX, 42, Graphics.TOP | Graphics.HCENTER);
    // Outer items
    if(offsetX < 0)
    {
      off.drawImage(images[imageOuterRight], 240 + offsetX, 49, Graphics.TOP | Graphics.HCENTER);	
    }
    else
    {
      off.drawImage(images[imageOuterRight], 240 - offsetX, 49, Graphics.TOP | Graphics.HCENTER);
      off.drawImage(images[imageOuterLeft], offsetX, 49, Graphics.TOP | Graphics.HCENTER);
    }
    // Center
    off.drawImage(images[imageCenter], 120 + offsetX, 50, Graphics.TOP | Graphics.HCENTER);
    // Left
    off.drawImage(images[imageLeft], 60 + offsetX, 50, Graphics.TOP | Graphics.HCENTER);
    // Right
    off.drawImage(images[imageRight], 180 + offsetX, 50, Graphics.TOP | Graphics.HCENTER);
      
    // Draw lamps, level and timer.
    if (App.instance.scene.lightMode != 0)
    {
      // images[6] marks light mode on at X 45 and vibra mode on at X 205; the sound level shows
      // one higher than its stored value, at X 134.
      off.drawImage(images[6], 45, 232, Graphics.TOP | Graphics.LEFT);
    }

    fontRenderer.drawText("" + (App.instance.scene.soundLevel + 1), off, 94 + 40, 233, false, true);
    drawTime(off, App.instance.scene.timeLeft, 120, 268);

    if (App.instance.scene.vibraMode != 0)
    {
      off.drawImage(images[6], 205, 232, Graphics.TOP | Graphics.LEFT);
    }
  }

  public final void drawState(Graphics off)
  {
    switch(GameScreen2.state)
    {
      case 1:
        {
        // Clear.
          off.setClip(0, 0, 240, 320);
          off.setColor(0x000000);
          off.fillRect(0, 0, 240, 320);

          // Overlay drawn after the clear and before the menu, so menu items are drawn over it.
          overlay.draw(off, 0, 0);

        // Draw items.
          drawMenu(off, mainMenu, 240 / 2);

          drawSoftkeys(off, 0, -1);

          break;
        }

      case 6:
        drawScrollText(off);
        drawSoftkeys(off, -1, 1);
        break;

      case 8:
        off.setClip(0, 0, 240, 320);
        off.setColor(0x000000);
        off.fillRect(0, 0, 240, 320);
        off.drawImage(backgroundImage, 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
        // State 8 shows the label at the top over the centred background, with blinking side
        // arrows (symbols 5/9 and 4/8) half-way down.
        drawLabel(off, 0, false, true);
        drawSymbol(off, (App.blink) ? 9 : 5, 0, 153, false);
        drawSymbol(off, (App.blink) ? 8 : 4, 212, 146, false);
        drawSoftkeys(off, -1, 1);
        break;

      case 9:
        {
          off.setClip(0, 0, 240, 320);
          off.setColor(0x000000);
          off.fillRect(0, 0, 240, 320);
          off.setClip(0, 0, 240, 320);

          // Draw header and selector.
          drawScroll(headerBox, headerFooter[0], off, 18, true, true, null);

          // Draw items.
          int posY = 84;
          ListNode child;
          child = subMenu.first;

          // Spaces rows 21 pixels tall over 208 pixels. 4 marked items give (208-84)/4=31, so rows
          // are 52 apart from Y 84; no marked items throws ArithmeticException.
          int spare = (208 - subMenu.countMarked() * 21) / subMenu.countMarked();

          while (child != null)
          {
            if ((child.flags & 2) == 2)
            {
              off.setClip(0, 0, 240, 320);
              if (child == subMenu.selected)
              {
                drawLabel(off, posY + 3, true, true);
                // Items with key 2 or more show side arrows when selected and carry the
                // commonTexts[5] prefix when not; selecting one also removes the left softkey.
                if(child.key >= 2)
                {
                  off.setClip(0, 0, 240, 320);
                  drawSymbol(off, 9, 0, posY + 2, false);
                  drawSymbol(off, 8, 240 - 14, posY + 2, false);
                }
              }
              else
              {
                // Draw item.
                String itemText;
              
                if(child.key >= 2)
                {
                  itemText = commonTexts[5][0] + child.lines[0];
                }
                else
                {
                  itemText = child.lines[0];
                }
                
                if(itemText.length() <= 17)
                {
                  fontRenderer.drawText(itemText, off, 120, posY + 3, false, true);
                }
                else
                {
                  fontRenderer.drawText(itemText.substring(0, 14) + "...", off, 0, posY + 3, false, false);
                }
              }

              posY += spare + 21;
            }

            child = child.next;
          }

          if(subMenu.selected.key >= 2)
          {
            drawSoftkeys(off, -1, 1);
          }
          else
          {
            drawSoftkeys(off, 0, 1);
          }
          break;
        }

      case 11:
        // Splash screen.
        off.setColor(bgColor);
        // Splash fill uses bgColor from loadSplash; no clip is set here, so the current clip
        // applies.
        off.fillRect(0, 0, 240, 320);

        off.drawImage(backgroundImage, 240 / 2, 320 / 2, Graphics.HCENTER | Graphics.VCENTER);
        break;

      case 12:
        
        // Clear.
        off.setClip(0, 0, 240, 320);
        off.setColor(0x000000);
        off.fillRect(0, 0, 240, 320);

        // Draw items.
        drawMenu(off, listMenu, 240 / 2);

        drawSoftkeys(off, 0, -1);
        break;

      case 20:
        drawTextList(off, menuLabels);
        drawSoftkeys(off, 0, 12);
        break;

      case 32:
      case 33:
      case 63:
      case 64:
    	  off.setClip(0, 0, 240, 320);

        // States 32, 33, 63 and 64 draw commonTexts[0] on a band at Y 160 unless the scene's
        // screenId is 12; the band is filled with whatever colour is current.
        if(App.instance.scene.screenId != 12)
        {
        	off.fillRect(0, 160, 240, 14);
            fontRenderer.drawText(commonTexts[0][0], off, 120, 160, false, true);
        }
        break;

      case 34:
        GameScreen2.alarm.draw(off);
        if (showOverlay)
        {
          drawSoftkeys(off, -1, 1);
        }
        break;

    case 48:
      {
    // Clear.
        off.setClip(0, 0, 240, 320);
        off.setColor(0x000000);
        off.fillRect(0, 0, 240, 320);

        // Warn.
        Display.getDisplay(App.instance).flashBacklight(500);

        // Draw remaining time.
        if (showOverlay)
        {
          // Shows the time left until the scene deadline, converted by drawTime.
          drawTime(off, App.instance.scene.deadline - App.now, 120, 160);
          drawSoftkeys(off, -1, 1);
        }
      }
        break;

      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 65:
        {
          // Clear background.
      	  off.setClip(0, 0, 240, 320);
      	  off.setColor(0x000000);
      	  off.fillRect(0, 0, 240, 320);

          if(backgroundImage != null)
          {
            off.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            // The bottom strip at Y 221 is drawn only when a background image exists.
            if(images[2] != null)
            {
              off.drawImage(images[2], 0, 240 - 19, Graphics.TOP | Graphics.LEFT);
            }
          }

          if (lightningOn)
          {
            if (images[5] != null)
            {
              off.drawImage(images[5], 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            if (lightningEnd <= App.now)
            {
              lightningOn = false;
            }
          }
          else
          {
            // nextInt can be negative and Java's remainder keeps the sign, so only remainder 1
            // counts, which starts a flash on about one draw in a hundred.
            if (App.random.nextInt() % 50 == 1)
            {
              lightningOn = true;
              // The end time is checked only on later draws, so a started flash shows for at least
              // one frame.
              lightningEnd = App.now + 50;
            }
          }

          if (windowsOn)
          {
            if (images[7] != null)
            {
              off.drawImage(images[7], 19, 91, Graphics.TOP | Graphics.LEFT);
              off.drawImage(images[8], 57, 126, Graphics.TOP | Graphics.LEFT);
            }

            if (App.now >= windowToggleTime)
            {
              windowsOn = false;
              // The windows stay on, and later off, for 3000 ms plus a random remainder below 5000
              // ms before toggling again.
              windowToggleTime = App.now + 3000 + (Math.abs(App.random.nextInt()) % 5000);
            }
          }
          else
          {
            if (App.now >= windowToggleTime)
            {
              windowsOn = true;
              windowToggleTime = App.now + 3000 + (Math.abs(App.random.nextInt()) % 5000);
            }
          }

          off.setClip(0, 0, 240, 320);
          
          // Blinking arrows in the top row frame the header, which drawScroll draws next at Y 10.
          if (App.blink)
          {
            drawSymbol(off, 9, 2, 10, false);
            drawSymbol(off, 8, 240 - 14, 10, false);
          }
          else
          {
            drawSymbol(off, 5, 2, 10, false);
            drawSymbol(off, 4, 240 - 14, 10, false);
          }
          
          drawScroll(headerBox, headerFooter[0], off, 10, false, true, null);
          
          off.setClip(0, 0, 240, 320);
          
          // After the shared background and header, the state chooses the centre content and
          // softkeys.
          switch(GameScreen2.state)
          {
            case 50:
		        {
                	drawTitleScene(off, 0);

                	drawScroll(footerBox, headerFooter[1], off, 160, false, true, null);
                	drawSoftkeys(off, 0, 1);
		        }
		        break;

	          case 51:
	            {
                	drawTitleScene(off, 0);

                	if(App.blink)
                	{
                        // State 51 puts blinking up and down arrows at Y 132 and Y 188 around the
                        // time shown at Y 160.
                        drawSymbol(off, 10, 113, 132, false);
                        drawSymbol(off, 11, 113, 188, false);
                	}
                	else
                	{
                        drawSymbol(off, 6, 113, 132, false);
                        drawSymbol(off, 7, 113, 188, false);
                	}
                	
                	// Draw time.
                    drawTime(off, App.instance.scene.timeLeft, 120, 160);
                    
		        	drawSoftkeys(off, -1, 1);
	            }
                break;

	          case 52:
	          case 56:
                // Draw items.
                {
                	drawTitleScene(off, 0);
                	drawMenu(off, extraMenu, 240 / 2);
                	drawSoftkeys(off, -1, 1);
                }
                break;

	          case 53:
	          case 54:
	          case 55:
	          case 65:
		        {
                	drawTitleScene(off, 0);
                	drawScroll(footerBox, headerFooter[1], off, 160, false, true, null);
                	drawSoftkeys(off, 0, 1);
		        }
		        break;

              case 57:
			    {
                	drawTitleScene(off, 0);

                	// Draw items.
                	drawMenu(off, extraMenu, 240 / 2);
					drawSoftkeys(off, 13, 1);
			    }
		        break;
	            
              case 58:
            	  {
            		// With counter 5, offX is -30, so state 58 draws with offset 30 (items shifted
            		// right) and state 59 with -30 (items shifted left).
            		int offX = -25 - counter;
            		drawTitleScene(off, -offX);
            		drawSoftkeys(off, -1, 1);
            	  }
            	  break;

              case 59:
            	  {
            		int offX = -25 - counter;
            		drawTitleScene(off, offX);
            		drawSoftkeys(off, -1, 1);
            	  }
            	  break;
	        }
        }
        break;

    case 60:
    {
    	off.setClip(0, 0, 240, 320);
    	off.setColor(0);
  	    off.fillRect(0, 0, 240, 320);

  	    // State 60 is the intro sequence, picked by the scene's delayIndex: even values show only
  	    // the background and strip, and odd values and 8 add lightning, windows and slot images.
  	    off.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  	    off.drawImage(images[2], 0, 240-19, Graphics.TOP | Graphics.LEFT);

  	    // images[2], [3] and [4] here hold whatever the last loader put there. loadIntroImages,
  	    // loadMenuImages and loadLightImages each overwrite them.
  	    switch(App.instance.scene.delayIndex)
  	    {
	      case 0:
	      case 2:
	      case 4:
	      case 6:
	    	break;
	      	
	      case 1:
	      case 5:
		    off.drawImage(images[5], 0,  0, Graphics.TOP | Graphics.LEFT);
	      	break;
	      	
	      case 3:
	  	      off.drawImage(images[5], 0,  0, Graphics.TOP | Graphics.LEFT);	      	  	    

	  	  	off.drawImage(images[3], 91, 87, Graphics.TOP | Graphics.LEFT);
	      	break;
	      	
	      case 7:
	  	    off.drawImage(images[7], 19, 91, Graphics.TOP | Graphics.LEFT);
	  	    off.drawImage(images[8], 57, 126, Graphics.TOP | Graphics.LEFT);
	  	    break;

	      case 8:
	  	      off.drawImage(images[7], 19, 91, Graphics.TOP | Graphics.LEFT);
	  	      off.drawImage(images[8], 57, 126, Graphics.TOP | Graphics.LEFT);
	
			  off.drawImage(images[5], 0,  0, Graphics.TOP | Graphics.LEFT);	      	  	    

			  off.drawImage(images[3], 91, 87, Graphics.TOP | Graphics.LEFT);
	      	break;
	      	
	      case 9:
	  	    off.drawImage(images[7], 19, 91, Graphics.TOP | Graphics.LEFT);
	  	    off.drawImage(images[8], 57, 126, Graphics.TOP | Graphics.LEFT);
	      	off.drawImage(images[3], 91, 87, Graphics.TOP | Graphics.LEFT);

  	      	// Index 9 draws slot 4 over the bottom strip at Y 221.
  	      	off.drawImage(images[4], 0, 240-19, Graphics.TOP | Graphics.LEFT);
	      	break;
  	    }
    }
    break;

    case 61:
      // State 61 shows common text entry 7, which setPaths already split into lines.
      drawTextList(off, commonTexts[7]);
      drawSoftkeys(off, 3, -1);
      break;

    case 62:
      // Same scrolling text as state 6, but with left softkey 0 and right softkey 12.
      drawScrollText(off);
      drawSoftkeys(off, 0, 12);
      break;
  }
  }
}
