package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * An item shown by DialogStack above the current screen. toString() gives the dialog id.
 */
public interface Dialog extends Widget {

    void PAINT(Graphics g);

    Object getData();

    boolean handleCommand(int keyCode, int action);

    void update();
}
