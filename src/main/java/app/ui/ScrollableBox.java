package app.ui;

import com.ralnerex.messenger.Theme;

import javax.microedition.lcdui.Canvas;

/**
 * A text block that can be scrolled if its text is too long.
 */

public final class ScrollableBox extends TextBlock {

    public ScrollableBox(String id, String text, AlertSource listener) {
        super(id, text, listener);
        showFocus = false;
        setStyle(1);
        setUseFixedHeight(false);
        insetLeft = 4;
    }

    /**
     * Scrolls one line per key press. scrollFixed is 16.16 fixed point: font height 12 adds
     * 786432. The value is clamped to posY..posY + height - contentHeight, and scrollY takes its
     * integer part.
     */
    public boolean handleCommand(int keyCode, int action) {
        if (action == Canvas.UP || action == Canvas.DOWN) {
            // Content that fits the view resets scrolling to 0.
            if (height <= getParent().contentHeight) {
                getParent().scrollTo(0);
                return false;
            } else if (action == Canvas.UP) {
                getParent().scrollFixed -= Theme.getInstance().getFontHeight(0) << 16;
                if (getParent().scrollFixed < (posY << 16)) {
                    getParent().scrollFixed = (posY << 16);
                }
                getParent().scrollY = getParent().scrollFixed >> 16;
                return false;
            } else if (action == Canvas.DOWN) {
                getParent().scrollFixed += Theme.getInstance().getFontHeight(0) << 16;
                if (getParent().scrollFixed > ((posY + height - getParent().contentHeight) << 16)) {
                    getParent().scrollFixed = ((posY + height - getParent().contentHeight) << 16);
                }
                getParent().scrollY = getParent().scrollFixed >> 16;
                return false;
            }
        }
        return true;
    }
}
