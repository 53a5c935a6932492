/*
 * Base panel that takes a numbered visual style. setStyle sets the insets, and for some styles
 * posX, then updateLayout works out the content size from width and height minus the insets and a
 * frame that depends on the style. When scrollable content overflows, 4 more pixels are set aside
 * for a scrollbar. PAINT draws the style's background or frame, lets the superclass paint the
 * contents, then draws a scrollbar over them. pointerEvent turns drags into scrolling, either on
 * the scrollbar strip or on the body, and passes short touches on to the superclass. fontScale and
 * buttonImages are static and shared by all panels; clears resets both.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Theme;

public class StyledPanel extends Item2
{

  /**
   * Set by cinitclone; the starting value 25 is overwritten right away.
   */
  public static int fontScale;
  protected int style = 0;
  /**
   * Shared by all panels and loaded on the first setStyle(6). Entries 0 to 2 are the idle left
   * cap, repeater and right cap; entries 3 to 5 are the pressed versions.
   */
  protected static Image[] buttonImages;
  private boolean fillBackground = false;
  private boolean detached;
  /**
   * Y of the last pointer event handled. Drag deltas are measured from it.
   */
  private int lastPointerY;
  /**
   * True while updateLayout has taken 4 pixels off contentWidth for the scrollbar.
   */
  private boolean scrollbarActive;
  /**
   * Set in PAINT from the scroll position. Style 9 also uses the value from the previous paint to
   * shift its header gradient.
   */
  private int scrollThumbOffset;
  private int scrollThumbHeight;
  /**
   * When set, a scrollbar that is already active stays active even when the content no longer
   * overflows.
   */
  private boolean scrollForced = false;
  private boolean noBorder = false;
  /**
   * Pixels dragged on the body since the last event that was not a drag. It decides whether the
   * next such event is passed on.
   */
  private int dragDistance = 0;

  static
  {
    // Runs once when the class loads, so fontScale is ready before any panel exists.
    Static.regClass(27);
    cinitclone();
  }

  /**
   * Starts unfocusable with 2-pixel insets; setStyle may replace the insets.
   */
  public StyledPanel(String id, AlertSource listener)
  {
    super(id, listener);
    setFocusable(false);
    insetLeft = 2;
    insetTop = 2;
  }

  /**
   * Styles with no case here keep their current insets. Every call ends in updateLayout, so the
   * content size always reflects the new style.
   */
  public void setStyle(int style)
  {
    this.style = style;
    switch (style)
    {
      case 0:
      case 1:
      case 15:
        insetLeft = 0;
        insetTop = 1;
        break;
      case 5:
      case 14:
        posX = 4;
        insetLeft = 6;
        break;
      case 6:
        // Loaded only once. After clears the array is null again, so the next style-6 panel
        // reloads it.
        if (buttonImages == null)
        {
            buttonImages = new Image[6];
          Theme theme = Theme.getInstance();
          buttonImages[0] = theme.getImage("btn_blue_idle_left");
          buttonImages[1] = theme.getImage("btn_blue_idle_repeater");
          buttonImages[2] = theme.getImage("btn_blue_idle_right");
          buttonImages[3] = theme.getImage("btn_blue_hit_left");
          buttonImages[4] = theme.getImage("btn_blue_hit_repeater");
          buttonImages[5] = theme.getImage("btn_blue_hit_right");
        }
        posX = 0;
        insetLeft = 20;
        insetTop = 0;
        break;
      case 8:
        // Depends on isHighlightable at the time setStyle runs. A later change to that flag does
        // not move the inset.
        insetLeft = isHighlightable() ? 8 : 3;
        insetTop = 3;
        break;
      case 9:
        insetLeft = 0;
        insetTop = 0;
        break;
      case 10:
        posX = 4;
        insetLeft = 4;
        insetTop = 4;
        break;
      case 11:
        insetLeft = 0;
        insetTop = 0;
    }
    updateLayout();
  }

  public final int getStyle()
  {
    return style;
  }

  /**
   * Example for style 8 with width 100, insetLeft 8, height 30 and insetTop 3: contentWidth = 100
   * - 4 - 8 = 88, contentHeight = 30 - 4 - 3 - 2 = 21.
   */
  protected void updateLayout()
  {
    switch (style)
    {
      case 0:
      case 1:
      case 9:
      case 11:
      case 13:
      case 15:
        contentWidth = width - insetLeft;
        contentHeight = height - insetTop;
        break;
      case 4:
      case 10:
      case 12:
        contentWidth = width - 2 * insetLeft;
        contentHeight = height - 2 - insetTop;
        break;
      case 5:
      case 6:
      case 14:
        contentWidth = width - 2 - insetLeft;
        contentHeight = height - 2 - insetTop;
        break;
      case 8:
        contentWidth = width - 4 - insetLeft;
        contentHeight = height - 4 - insetTop - 2;
        break;
      default:
        contentWidth = width - 2 - insetLeft;
        contentHeight = height - 2 - insetTop;
    }
    // reserve room for the scrollbar when the content does not fit
    if (scrollable && (scrollHeight > contentHeight && contentHeight > 0 || scrollForced && scrollbarActive))
    {
      // contentWidth has just been worked out again from width, so the 4 pixels are taken off only
      // once, no matter how often this runs.
      scrollbarActive = true;
      contentWidth -= 4;
    	return;
    }
    scrollbarActive = false;
  }

  /**
   * When the scrollbar state disagrees with whether the content overflows, this runs layout again
   * and then checks again with the new width, until the two agree. Content exactly as tall as the
   * area changes nothing, and a forced scrollbar is never taken away here.
   */
  public void recheckLayout()
  {
    super.recheckLayout();
    if (scrollable && (scrollHeight > contentHeight) && contentHeight > 0 && !scrollbarActive)
    {
      updateLayout();
      recheckLayout();
    }
    else if(scrollable && (scrollHeight < contentHeight) && scrollbarActive && !scrollForced)
    {
      updateLayout();
      recheckLayout();
    }
  }

  public final void setInsetLeft(int i)
  {
    // Content size depends on the insets, so layout is worked out again.
    super.setInsetLeft(i);
    updateLayout();
  }

  public final void setInsetTop(int i)
  {
    super.setInsetTop(i);
    updateLayout();
  }

  @Override
public void onResize(int i)
  {
    super.onResize(i);
    updateLayout();
  }

  @Override
public void onContentChanged(int i)
  {
    super.onContentChanged(i);
    updateLayout();
  }

  @Override
public void pointerEvent(int x, int y, int evt)
  {
    // The focused item decides below whether a body drag may scroll this panel.
    Item2 activeItem = MessengerApp.getInstance().getScreenManager().getFocused();
    // touches on the scrollbar strip move the thumb directly
   	if (scrollable && ((x > ((insetLeft + contentWidth) - 2))) && scrollHeight > contentHeight && scrollHeight > 0)
   	{
      // Event code 1 records the start; code 2 moves the thumb. A thumb drag moves twice as far as
      // the finger, in the same direction: 10 pixels down adds 20 to scrollY.
      if (evt == 1)
        lastPointerY = y;
      else if (evt == 2)
      {
        scrollY += (y - lastPointerY) << 1;
        lastPointerY = y;
        // scrollY is kept between 0 and scrollHeight - contentHeight. Clamping returns at once,
        // because lastPointerY is already updated.
        if (scrollY < 0)
        {
          scrollY = 0;
          return;
        }
        if (scrollY > scrollHeight - contentHeight)
        {
          scrollY = scrollHeight - contentHeight;
          return;
        }
      }
    }
    else if (scrollable && evt == 2 && scrollHeight > contentHeight && scrollHeight > 0 && (activeItem == null || activeItem == this || activeItem != null && !(activeItem.handlesDrag())))
    {
      // Content follows the finger, so dragging down lowers scrollY, unlike a thumb drag. Strip
      // drags do not add to dragDistance.
      scrollY -= y - lastPointerY;
      dragDistance += Math.abs(y - lastPointerY);
      lastPointerY = y;
      if (scrollY < 0)
      {
        scrollY = 0;
        return;
      }
      if (scrollY > scrollHeight - contentHeight)
      {
        scrollY = scrollHeight - contentHeight;
        return;
      }
    }
    else
    {
      // Every other event resets the drag origin and, after being passed on or not, the drag
      // distance.
      lastPointerY = y;
      // a long drag is not passed on as a tap
      if (dragDistance < 5)
        super.pointerEvent(x, y, evt);
      dragDistance = 0;
    }
  }

  @Override
public void PAINT(Graphics g)
  {
    // The background or frame for the style is drawn first, so children painted by super appear on
    // top. Styles without a case draw nothing here.
    switch (style)
    {
      case 0:
      case 1:
      case 11:
        if (fillBackground)
        {
          g.setColor(0xffffff);
          g.fillRect(posX, posY, width, height);
        }
        break;
      case 2:
        g.setColor(0xe1e1e3);
        g.drawRect(posX, posY, width - 1, height - 1);
        // Style 2 is a light grey frame, filled with the highlight colour when focused and white
        // otherwise.
        g.setColor(isFocused() ? Theme.getInstance().getColor(Theme.COLOR_HIGHLIGHT_TOP) : 0xffffff);
        g.fillRect(posX + 1, posY + 1, width - 2, height - 2);
        break;
      case 3:
      case 7:
      case 15:
        if (fillBackground || isFocused())
        {
          g.setColor(0xffffff);
          g.fillRect(posX, posY, width, height);
        }
        if (isFocused() && !noBorder)
          Theme.fillGradient(g, posX, posY, width, height,
                  Theme.getInstance().getColor(Theme.COLOR_HIGHLIGHT_TOP),
                  Theme.getInstance().getColor(Theme.COLOR_HIGHLIGHT_BOTTOM));
        break;
      case 4:
      case 12:
        // Style 4 and 12 are highlighted when this panel or its parent is focused. They turn dark
        // grey while the parent ChoiceField's popup is showing.
        if ((getParent() != null && getParent().isFocused()) || isFocused())
        {
          if (getParent() instanceof ChoiceField && ((ChoiceField) getParent()).getPopup().isVisible())
          {
            Theme.fillGradient(g, posX, posY, width, height,
                    0xb0b0b0, 0x5c5c5c);
          }
          else
          {
            Theme.fillGradient(g, posX, posY, width, height,
                    Theme.getInstance().getColor(Theme.COLOR_HIGHLIGHT_TOP),
                    Theme.getInstance().getColor(Theme.COLOR_HIGHLIGHT_BOTTOM));
          }
        }
        else if (this instanceof CheckItem)
        {
          if (((CheckItem) this).isChecked())
          {
            Theme.fillGradient(g, posX, posY, width, height,
                    0xe0e0e0, 0x999999);
          }
        }
        // A white box with a frame around the content, starting 4 pixels left of it.
        int x = (posX + insetLeft) - 4;
        int y = posY + 2;
        int w = contentWidth + 7;
        int h = height - 5;
        g.setColor(0xffffff);
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
        g.setColor(0x666666);
        if (style == 4)
          g.drawRect(x, y, w, h);
        else
        {
          // Style 12 draws four separate lines that stop 2 pixels short of each corner, so the
          // corners stay open.
          g.drawLine(x + 2, y, (x + w) - 2, y);
          g.drawLine(x + 2, y + h, (x + w) - 2, y + h);
          g.drawLine(x, y + 2, x, (y + h) - 2);
          g.drawLine(x + w, y + 2, x + w, (y + h) - 2);
        }
        break;
      case 5:
      case 14:
        int fc, bc;
        if (isFocused())
        {
          fc = Theme.getInstance().getColor(Theme.COLOR_HIGHLIGHT_TOP);
          bc = Theme.getInstance().getColor(Theme.COLOR_HIGHLIGHT_BOTTOM);
        }
        else
        {
          fc = 0xfefefe;
          bc = 0xbebebe;
        }
        int ew = width;
        // For a TextBlock the shape takes the width of its text plus 10, not the full panel width.
        if (this instanceof TextBlock)
        {
          ew = ((TextBlock) this).getContentWidth() + 10;
        }
        Theme.fillGradient(g, posX + 1, posY + 1, ew - 3, height - 2, fc, bc);
        g.setColor(isFocused() ? 0x000000 : 0x666666);
        // The outline uses short diagonal lines to cut off the corners.
        g.drawLine(posX, posY + 2, posX + 2, posY);
        g.drawLine(posX + 3, posY, posX + ew - 3, posY);
        g.drawLine(posX + ew - 3, posY, posX + ew - 2, posY + 1);
        g.drawLine(posX, posY + 3, posX, posY + height - 3);
        g.drawLine(posX + ew - 1, posY + 2, posX + ew - 1, posY + height - 4);
        g.drawLine(posX + 1, posY + height - 2, posX + 2, posY + height - 1);
        g.drawLine(posX + 3, posY + height - 1, posX + ew - 3, posY + height - 1);
        g.drawLine(posX + ew - 1, posY + height - 3, posX + ew - 3, posY + height - 1);
        break;
      case 6:
        int w1 = width;
        int offx = posX;
        // A TextBlock button is its text width plus 40 wide, and is centred in the parent when the
        // block is centred.
        if (this instanceof TextBlock)
        {
          w1 = ((TextBlock) this).getContentWidth () + 40;
          if (((TextBlock)this).isCentered())
          {
            offx = (getParent().getWidth() - w1) / 2 - 2;
          }
        }

        if (isFocused())
        {
          Theme.fillGradient(g, posX, posY, width, height - 2,
                  Theme.getInstance().getColor(Theme.COLOR_HIGHLIGHT_TOP),
                  Theme.getInstance().getColor(Theme.COLOR_HIGHLIGHT_BOTTOM));
        }

        // the pressed images follow the three idle images
        int btnOffs = isFocused() ? 3 : 0;

        // The caps keep their own widths and the repeater fills the gap. With w1 100 and caps of
        // 10 each, 80 pixels are tiled from offx+10 and the right cap sits at offx+90.
        int leftwidth = buttonImages[btnOffs].getWidth();
        int rightwidth = buttonImages[btnOffs+2].getWidth();

        g.drawImage(buttonImages[btnOffs], offx, posY + 2, Graphics.TOP | Graphics.LEFT);
        Theme.drawTiled(buttonImages[btnOffs + 1], offx + leftwidth, posY + 2, w1 - leftwidth - rightwidth, g);
        g.drawImage(buttonImages[btnOffs + 2], offx + leftwidth + (w1 - leftwidth - rightwidth), posY + 2, Graphics.TOP | Graphics.LEFT);
        break;

      case 8:
        if (fillBackground)
        {
          g.setColor(0xffffff);
          g.fillRect(posX, posY, width, height);
        }
        // The highlight box covers the content area starting 4 pixels in, with a grey shadow on
        // the right and bottom.
        if (isHighlightable() && isFocused())
        {
          g.setColor(0xeff5f7);
          g.fillRect(posX + 4, posY + 2, (insetLeft + contentWidth) - 4, height - 4);
          g.setColor(0x6dd0f7);
          g.drawRect(posX + 4, posY + 2, (insetLeft + contentWidth) - 4, height - 4);
          g.setColor(0x999999);
          g.drawLine(posX + (insetLeft + contentWidth) + 1, posY + 3,
                  posX + (insetLeft + contentWidth) + 1, (posY + height) - 1);
          g.drawLine(posX + 5, (posY + height) - 1,
                  posX + (insetLeft + contentWidth) + 1, (posY + height) - 1);
        }
        break;
      case 9:
        g.setColor(0xffffff);
        g.fillRect(posX, posY, width, height);
        // The header gradient covers the top third and moves up by the thumb offset from the last
        // paint.
        Theme.fillGradient(g, posX, posY - scrollThumbOffset, width, height / 3,
                Theme.getInstance().getColor(Theme.COLOR_HEADER_TOP),
                Theme.getInstance().getColor(Theme.COLOR_HEADER_BOTTOM));
        break;
      case 10:
        if (fillBackground || isFocused())
        {
          g.setColor(0xffffff);
          g.fillRect(posX, posY, width, height);
        }
        if (isFocused() && !noBorder)
          Theme.fillGradient(g, posX - 4, posY, width, height,
                  Theme.getInstance().getColor(Theme.COLOR_HIGHLIGHT_TOP),
                  Theme.getInstance().getColor(Theme.COLOR_HIGHLIGHT_BOTTOM));
        g.setColor(0xe0e0e0);
        // A grey bar the width of the content, framed in darker grey.
        g.fillRect(posX, posY + 2, contentWidth, height - 4);
        g.setColor(0x666666);
        g.drawRect(posX, posY + 2, contentWidth, height - 5);
        break;
      case 13:
        if (fillBackground || isFocused())
        {
          g.setColor(0xffffff);
          g.fillRect(posX, posY, width, height);
        }
        int highlightHeight = height;
        boolean isExpandablePanel = this instanceof ExpandablePanel;
        boolean isExpanded;
        // Only ExpandablePanel can be expanded. An expanded panel is filled with the panel title
        // colour.
        if ((isExpanded = isExpandablePanel
                && ((ExpandablePanel) this).isExpanded()))
        {
          // only the title row of an expanded panel is highlighted
          highlightHeight = find("ex_panel_title_name").height;
          g.setColor(Theme.getInstance().getColor(
                  Theme.COLOR_PANEL_TITLE));
          g.fillRect(posX, posY, width, height + 2);
        }
        if (isFocused() && !noBorder)
        {
          g.setColor(0xffffff);
          Theme.fillGradient(g, posX, posY, width, highlightHeight,
                  Theme.getInstance().getColor(Theme.COLOR_HIGHLIGHT_TOP),
                  Theme.getInstance().getColor(Theme.COLOR_HIGHLIGHT_BOTTOM));
        }
        break;
      default:
        break;
    }
    super.PAINT(g);
    // Thumb height = contentHeight² / scrollHeight. Example: contentHeight 100, scrollHeight 400,
    // scrollY 150 give a thumb of 25 and an offset of (75 × 150) / 300 = 37. The thumb is never
    // shorter than a sixteenth of the screen height, which is 20 on a 320-pixel screen.
    if (scrollable && ((scrollHeight > contentHeight && scrollHeight != 0) || (scrollForced && scrollbarActive && (scrollHeight > contentHeight))))
    {
      int innerScrollHeight = scrollHeight - contentHeight;
      scrollThumbHeight = (contentHeight * contentHeight) / scrollHeight;
      scrollThumbOffset = ((contentHeight - scrollThumbHeight) * scrollY) / innerScrollHeight;
      if (scrollThumbHeight < (MainCanvas.getScreenHeight() >> 4))
        scrollThumbHeight = (MainCanvas.getScreenHeight() >> 4);
      g.setColor(0xffffff);
      // The bar is a framed white strip 5 pixels wide on the right edge, with a black thumb 3
      // pixels wide.
      g.fillRect((posX + width) - 5, posY, 5, height);
      g.setColor(0xacacac);
      g.drawLine((posX + width) - 5, posY, (posX + width) - 5, posY + height);
      g.drawLine((posX + width) - 5, posY, (posX + width) - 1, posY);
      g.drawLine((posX + width) - 1, posY, (posX + width) - 1, posY + height);
      g.setColor(0x000000);
      g.fillRect((posX + width) - 4, (posY + 1) + scrollThumbOffset, 3, scrollThumbHeight);
    }
  }

  public final void setFillBackground(boolean fillBackground)
  {
    this.fillBackground = fillBackground;
  }

  /**
   * Only keeps an active scrollbar; it does not switch one on when the content fits.
   */
  public final void forceScroll(boolean scrollForced)
  {
    this.scrollForced = scrollForced;
  }

  public final boolean getNoBorder()
  {
    return noBorder;
  }

  public final void setNoBorder(boolean noBorder)
  {
    this.noBorder = noBorder;
  }

  public final boolean getDetached()
  {
    return detached;
  }

  public final void setDetached(boolean detached)
  {
    this.detached = detached;
  }

  /**
   * fontScale is twice the height of theme font 0, minus 4 unless the fontsize property is "3". A
   * base of 14 gives 28 with "3" and 24 otherwise. It can be called again after clears.
   */
  public static void cinitclone()
  {
    fontScale = 25;
    int baseSize = Theme.getInstance().getFontHeight(0);
    String fontsetting = Theme.getInstance().getProperty("fontsize");
    if (String.valueOf(3).equals(fontsetting))
      fontScale = 2 * baseSize;
    else
      fontScale = 2 * baseSize - 4;
  }

  /**
   * Afterwards fontScale stays 0 until cinitclone runs again, and the next setStyle(6) reloads the
   * button images.
   */
  public static void clears()
  {
    fontScale = 0;
    buttonImages = null;
  }
}
