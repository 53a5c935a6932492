/*
 * Shows a panel with an icon to the left of a text block, and removes itself from its DialogStack
 * on a timer. The timer starts lazily: the first PAINT made while not animating sets the deadline
 * to the elapsed clock plus durationMs, and a later non-animating PAINT past that deadline calls
 * removeItem. After dismiss, the next handleCommand also removes it. recheckLayout places the
 * label beside the icon and then fixes the panel height.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Theme;

public final class AutoDismissNotice extends ScrollPanel implements Dialog {

    private final Object payload;
    private final TextBlock label;
    private final ImageSkin icon;
    private boolean dismissed;
    private int durationMs;
    private long deadlineMs;
    private final DialogStack stack;

    public AutoDismissNotice(
            String title, String text, String icon,
            AlertSource dispatcher, Object payload, DialogStack stack) {

        super(title, dispatcher, MessengerApp.getInstance().getScreenManager());

        this.dismissed = false;
        // Default lifetime of 2000 ms. setDuration only has an effect before PAINT fixes the
        // deadline.
        this.durationMs = 2000;

        setColors(0xffffff, 0xffffff, 0xffffff, 0x000000, 0x333333,
                  Theme.getInstance().getColor(Theme.accentColor), 0x000000);

        this.payload = payload;
        this.stack = stack;
        this.icon = new ImageSkin(icon, 1);
        this.label = new TextBlock("", text, dispatcher);
        this.label.setFontStyle(2);
        this.label.setIndented(false);
        add(this.label);

        setOffsetX(2);
        setWidth(MainCanvas.getScreenWidth() - 4);
    }

    protected final void adjustHeight() {
        super.adjustHeight();
        this.scrollHeight += 3;
        // Keeps the panel at least 10 pixels taller than the icon; for example, a 32-pixel icon
        // forces a height of at least 42.
        if (this.scrollHeight < this.icon.getHeight() + 10) {
            this.scrollHeight = this.icon.getHeight() + 10;
        }
    }

    public final void recheckLayout() {
        this.label.setWidth(this.contentWidth - this.icon.getWidth() - 4);
        this.label.setOffsetX(this.icon.getWidth() + 4);
        int nh;
        // A label shorter than the icon is centred against it. An icon of 30 and a label of 12
        // give offsetY 5 + 9 = 14, which matches the 5-pixel inset the icon is drawn at.
        if ((nh = this.label.getHeight()) < this.icon.getHeight()) {
            this.label.setOffsetY(5 + (this.icon.getHeight() - nh) / 2);
        } else {
            this.label.setOffsetY(3);
        }
        adjustHeight();
    }

    public final boolean handleCommand(int keyCode, int action) {
        // Once dismiss has set the flag, any key removes the notice and returns false; before
        // that, every key returns true.
        if (this.dismissed) {
            this.stack.removeItem(this);
            return false;
        }
        return true;
    }

    public final void pointerEvent(int x, int y, int type) {
        super.pointerEvent(x, y, type);
    }

    public final void PAINT(Graphics graphics) {
        super.PAINT(graphics);
        if (animating) {
            // The icon follows slideOffset during the animation, and the translation is undone
            // straight after so later painting is not shifted.
            graphics.translate(0, slideOffset);
        }
        this.icon.draw(graphics, posX + insetLeft + 5, posY + insetTop + 5, Graphics.TOP | Graphics.LEFT);

        if (animating) {
            graphics.translate(0, -slideOffset);
        }

        // A deadline of 0 means the timer has not started. While animating, the timer neither
        // starts nor expires.
        if (!animating && this.deadlineMs == 0L) {
            this.deadlineMs = MainCanvas.getElapsedMillis() + this.durationMs;
        } else if (!animating && this.deadlineMs < MainCanvas.getElapsedMillis()) {
            this.stack.removeItem(this);
        }

    }

    public final Object getData() {
        return this.payload;
    }

    public final void setDuration(int n) {
        this.durationMs = n;
    }

    public final void dismiss(boolean b) {
        this.dismissed = true;
    }

    public final void relayout() {
        setOffsetX(2);
        setWidth(MainCanvas.getScreenWidth() - 4);
    }
}
