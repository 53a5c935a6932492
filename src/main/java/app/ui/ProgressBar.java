/*
 * The panel's content is a fixed 10-pixel strip that draws a grey outline and a bar in the chosen
 * colour. setProgress stores the value that PAINT draws and sends the listener its events.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Progress bar. Reaching 100 percent reports code 1 to the listener, a negative value (failure)
 * reports code 2; each is reported once.
 */
public final class ProgressBar extends StyledPanel {

    private int progress;
    private int color;
    private boolean reported;

    public ProgressBar(String id, AlertSource listener) {
        super(id, listener);
        color = 0x000000;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final int getProgress() {
        return progress;
    }

    public final void setProgress(int percent) {
        progress = percent;
        // A value from 0 to 99 allows reporting again, so 100, then 100, then 50, then 100 reports
        // twice. Any value above 100 also counts as completion.
        if (percent < 100 && percent >= 0) {
            reported = false;
        } else if (!reported && listener != null) {
            reported = true;
            listener.onEvent(new UiEvent(this, percent < 0 ? 2 : 1, null));
        }
    }

    public final void onResize(int w) {
        super.onResize(w);
        setContentHeight(10);
    }

    public final void PAINT(Graphics g) {
        super.PAINT(g);
        int x = posX + insetLeft;
        int y = posY + insetTop;
        g.setColor(0x666666);
        g.drawRect(x, y, contentWidth - 1, contentHeight - 1);
        // Out-of-range values are clamped, so -5 draws empty and 150 draws full. With contentWidth
        // 104 and progress 50, the fill is 100*50/100 = 50 pixels, inset 2 pixels.
        int done = progress < 0 ? 0 : Math.min(progress, 100);
        g.setColor(color);
        g.fillRect(x + 2, y + 2, (contentWidth - 4) * done / 100, contentHeight - 4);
    }
}
