/*
 * Shows a text label above a row of ten bars of rising height that display a level from 0 to 10.
 * LEFT and RIGHT commands step the level. A pointer press near either edge does the same, while a
 * press elsewhere records a drag origin, and each later drag move of more than one bar pitch steps
 * the level once. Bar sizes scale with the screen width. The arrows and a highlight band appear
 * only while the bar is focused.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.Theme;

public final class CounterBar extends StyledPanel
{
    private TextBlock textItem;
    /**
     * level stays within 0..10 through handleCommand and dragging. setLevel does not clamp, so its
     * callers must stay in range.
     */
    private int level, barWidth, barHeight, barGap;
    private Image leftArrow;
    private Image rightArrow;
    /**
     * Pointer x where the current drag step began; it is only set when a listener exists.
     */
    private int dragX;

    public CounterBar(String id, String text, AlertSource listener)
    {
        super(id, listener);
        setStyle(0);
        setFocusable(true);
        insetLeft = 4;
        insetTop = 2;
        // Each size is the screen width times a factor over 128, rounded up: a 240-pixel screen
        // gives bars 6 wide and 23 high, with gaps of 2.
        barWidth = (3 * MainCanvas.getScreenWidth() + 127) / 128;
        barHeight = (12 * MainCanvas.getScreenWidth() + 127) / 128;
        barGap = (1 * MainCanvas.getScreenWidth() + 127) / 128;
        textItem = new TextBlock("", text, null);
        textItem.setFocusable(false);
        textItem.insetLeft = 0;
        textItem.setFontStyle(1);
        textItem.setTextColor(0x666666);
        add(textItem);
        leftArrow = Theme.getInstance().getImage("arrow_left");
        rightArrow = Theme.getInstance().getImage("arrow_right");
    }

    public final void onResize(int width)
    {
        super.onResize(width);
        recheckLayout();
        // The bars take barHeight pixels under the text.
        contentHeight = textItem.posY + textItem.height + barHeight;
        height = contentHeight + 4;
    }

    public final void pointerEvent(int x, int y, int type)
    {
        if(type == 1)
        {
            // The tap zones reach 30 pixels past each arrow image, so both arrow images must
            // exist.
            if(x < 30 + leftArrow.getWidth())
            {
                handleCommand(-1, Canvas.LEFT);
            }
            else if(x > width - 30 - rightArrow.getWidth())
            {
                handleCommand(-1, Canvas.RIGHT);
            }
            else
            {
                if(listener != null)
                {
                    dragX = x;
                }
            }
            // Every press reports a UiEvent of type 1, whether or not it changed the level; drag
            // moves report nothing.
            if(listener != null)
            {
                listener.onEvent(new UiEvent(this, 1, null));
            }
        }
        else if(type == 2)
        {
            // With a pitch of 8 and dragX 100, a move to 91 lowers the level and makes 91 the new
            // origin, so each further 8 pixels steps once more.
            if(x < dragX - (barWidth + barGap))
            {
                if(level > 0)
                {
                    level--;
                }
                dragX = x;
            }
            else if(x > dragX + (barWidth + barGap))
            {
                if(level < 10)
                {
                    level++;
                }
                dragX = x;
            }
        }
    }

    /**
     * LEFT lowers the level and RIGHT raises it, and both return false when handled. Any other action
     * returns true.
     */
    public final boolean handleCommand(int keyCode, int action)
    {
        if(action == Canvas.LEFT)
        {
            if(level > 0)
            {
                level--;
            }
            return false;
        }
        else if(action == Canvas.RIGHT)
        {
            if(level < 10)
            {
                level++;
            }
            return false;
        }
        return true;
    }

    public final void PAINT(Graphics g)
    {
        super.PAINT(g);
        // This centres the ten bars. For example, contentWidth 200 and pitch 8 start at
        // posX+insetLeft+100-40.
        int x = posX + insetLeft + (contentWidth >> 1) - (10 * (barWidth + barGap) >> 1);
        // Bars grow upward from a baseline 2 pixels above the content bottom.
        int baseline = posY + insetTop + contentHeight - 2;
        if(isFocused())
        {
            Theme.fillGradient(
                    g, posX, posY + textItem.posY + textItem.height + 2,
                    width, barHeight,
                    Theme.getInstance().getColor(Theme.COLOR_HIGHLIGHT_TOP), Theme.getInstance().getColor(Theme.COLOR_HIGHLIGHT_BOTTOM));
        }
        g.setColor(0x000000);
        // Heights use 8 fractional bits: bar i is i * h1 >> 8 tall, so bar 0 is empty, and with
        // barHeight 23 bar 9 is 9 * 563 >> 8 = 19.
        int h1 = ((barHeight - 1) << 8) / 10;
        int h2 = 0;
        for(int i = 0; i < 10; i++)
        {
            g.fillRect(x, baseline - (h2 >> 8), barWidth, h2 >> 8);
            // The colour turns grey after bar index level is drawn, so bars 1 to level are black;
            // at level 10 all stay black, and at level 0 only the empty bar 0 is.
            if(i == level)
            {
                g.setColor(0xbbbbbb);
            }
            h2 += h1;
            x += barWidth + barGap;
        }
        if(isFocused())
        {
            // Arrows are centred on the bar row, 3 pixels in from each edge.
            int sy = posY + textItem.posY + textItem.height + 2 +
                    (barHeight - leftArrow.getHeight()) / 2;
            g.drawImage(leftArrow, posX + 3, sy, Graphics.LEFT | Graphics.TOP);
            g.drawImage(
                    rightArrow, posX + width - 3 - rightArrow.getWidth(), sy,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    public final int getLevel()
    {
        return level;
    }

    public final void setLevel(int level)
    {
        this.level = level;
    }
}
