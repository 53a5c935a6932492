/*
 * Draws a spinner image centred horizontally, with word-wrapped, centred text below it. The block
 * is centred vertically in the space between the panel's top and the bottom of its parent. Each
 * PAINT wraps the text again against the current content size and keeps only the lines that fit
 * under the spinner. It then stores them in the lines field and draws them. onResize stretches the
 * panel down to its parent's bottom, so the next paint wraps against the new height.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.Theme;

public final class SpinnerTextPanel extends StyledPanel
{

  private final Drawable spinner;
  private String text;
  private Font font;
  /**
   * The gap between the spinner and the text, counted in font heights, not pixels.
   */
  private int lineSpacing = 2;
  private Vector lines;

  public SpinnerTextPanel(String name, String text, AlertSource parent)
  {
    super(name, parent);
    font = Theme.getInstance().getFont(2);
    lines = new Vector();
    spinner = new ImageSkin("spinner", 7);
    this.text = text;
  }

  public final void PAINT(Graphics g)
  {
    // Height kept for the spinner and the gap. For example, a spinner of 20, a font of 12 and a
    // spacing of 2 give 20 + 24 = 44.
    int th = spinner.getHeight() + font.getHeight() * (lineSpacing);
    String text = this.text;
    int lineWidth = contentWidth - insetLeft;
    Font font = this.font;
    // Height left for text lines once the spinner and the gap are taken out.
    int boxHeight = contentHeight - th;
        // wrap the text at spaces into the lines that fit below the spinner
        Vector lines = new Vector();
        int len = 0;
        int i = 0;
        do
        {
            int cutPoint = 0;
            // The cut point grows a word at a time. When the piece gets too wide, the last word is
            // taken back; the piece that reaches the end of the text is checked too. A word wider
            // than the whole line is cut after the last character that fits, at least one.
            while (len + cutPoint < text.length() || font.stringWidth(text.substring(len, len + cutPoint)) > lineWidth)
            {
                if (font.stringWidth(text.substring(len, len + cutPoint)) > lineWidth)
                {
                    cutPoint -= i;
                    if (cutPoint == 0)
                    {
                        do
                        {
                            cutPoint++;
                        } while (cutPoint < i && font.stringWidth(text.substring(len, len + cutPoint + 1)) <= lineWidth);
                    }
                    break;
                }

                // Counts characters from the current cut to the next space or the end of the text.
                // i then holds the length of the next word, and it is subtracted again if that
                // word overflows.
                i = 0;
                while (text.charAt(len + cutPoint + i) != ' ')
                {
                    i++;
                    if (len + cutPoint + i == text.length())
                    {
                        break;
                    }
                }

                // The cut sits on a space, so step over that one character. Without this the loop
                // would never move forward.
                if (i == 0)
                {
                    i = 1;
                }
                cutPoint += i;
            }

            // Example: "ab cd" where "ab c" fits but "ab cd" does not. The cut grows 2, then 3,
            // then 5; at 5 it is too wide, so 2 is taken back. The first line is "ab " with its
            // trailing space, and the next pass starts at "cd".
            lines.addElement(text.substring(len, len + cutPoint));
            len = len + cutPoint;
            // Line limit is boxHeight / font height. With boxHeight 50 and font 12 that is 4
            // lines, so a fifth line is dropped and wrapping stops, leaving the rest of the text
            // unshown.
            if (lines.size() > boxHeight / font.getHeight())
            {
                lines.removeElementAt(lines.size() - 1);
                break;
            }

        } while (len < text.length());

    this.lines = lines;
    // Same sum as before, but now with the real number of wrapped lines, to size the block for
    // vertical centring.
    th = spinner.getHeight() + font.getHeight()*(lines.size()+lineSpacing);
    // Space from the panel's top to the bottom of its parent.
    int sh = getParent().getHeight() - (insetTop + posY - getParent().getY());
    int sx = insetLeft + posX + (contentWidth - spinner.getWidth()) / 2;
    // Centres the whole spinner-and-text block in that space. If the block is taller than the
    // space, sy moves above the panel's top.
    int sy = insetTop + posY + (sh - th) / 2;
    spinner.draw(g, sx, sy, Graphics.TOP | Graphics.LEFT);
    g.setFont(font);
    g.setColor(0x000000);
    int tx = insetLeft + posX;
    // Text starts below the spinner plus the gap.
    int ty = sy + (spinner.getHeight() + font.getHeight() * lineSpacing);
    for (int l = 0; l < lines.size(); l++)
    {
      String s = (String) lines.elementAt(l);
      // Each line is centred on its own: its left edge is half the content width minus half the
      // line's width.
      g.drawString(s, tx + ((contentWidth / 2) - font.stringWidth(s) / 2), ty + l * font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * The panel always reaches to the bottom of its parent, with 4 pixels below the content.
   */
  @Override
public final void onResize(int i)
  {
    super.onResize(i);
    recheckLayout();
    // Both sizes are written under the panel's lock, so code that synchronizes on this panel sees
    // them change together.
    synchronized (this)
    {
      contentHeight = getParent().getHeight() - (insetTop + posY - getParent().getY()) - 4;
      height = contentHeight + 4;
    }
  }
}
