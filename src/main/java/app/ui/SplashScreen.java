/*
 * Paints a start-up screen: the whole screen is filled white, a large bold title is centred just
 * above the vertical middle and a small grey status line is centred just below it. setStatusText
 * only stores the string, so new text shows on the next PAINT call.
 */
package app.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The start-up screen, painted before the theme is loaded: the product name and a status line,
 * centred on white.
 */
public final class SplashScreen {

    /**
     * Starts as "" so that PAINT can draw the status line before setStatusText is ever called.
     */
    private String statusText = "";

    static {
        Static.regClass(30);
        cinitclone();
    }

    public final void setStatusText(String text) {
        statusText = text;
    }

    public final void PAINT(Graphics g) {
        int width = MainCanvas.getScreenWidth();
        int height = MainCanvas.getScreenHeight();
        // Resets the clip to the full screen so the white fill covers everything, whatever clip
        // the caller left.
        g.setClip(0, 0, width, height);
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        Font title = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        Font status = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setColor(0x1f6fae);
        g.setFont(title);
        // The title's top sits one font height above the middle, so its bottom meets the middle.
        // With a height of 320 and a font height of 20, the title spans 140 to 160 and the status
        // line starts at 164.
        g.drawString("Chatline", width / 2, height / 2 - title.getHeight(), Graphics.TOP | Graphics.HCENTER);
        g.setColor(0x666666);
        g.setFont(status);
        g.drawString(statusText, width / 2, height / 2 + 4, Graphics.TOP | Graphics.HCENTER);
    }

    public static void cinitclone() {
    }

    public static void clears() {
    }
}
