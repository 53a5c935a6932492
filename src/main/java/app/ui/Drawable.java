package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Something painted into a given area that reports its own size.
 */
public interface Drawable {
    public void paint(final Graphics g, final int width, final int height, final int posOverride);
    
    public int getHeight();
    
    public int getWidth();
}
