/*
 * Items that paint at an anchored point and report their size.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public interface Drawable {
    public void draw(final Graphics g, final int x, final int y, final int anchor);
    
    public int getHeight();
    
    public int getWidth();
}
