package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * An ad item that can paint itself.
 */
public interface PaintableItem {

    void paintItem(Graphics g);
}
