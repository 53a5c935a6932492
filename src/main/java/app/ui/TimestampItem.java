/*
 * Shows a bold title, a grey relative age such as minutes or days ago, and optional text content.
 * The age is the session's server time minus the stored timestamp, and PAINT recomputes it at most
 * once per minute of elapsed time. Each paint passes the focus state to the labels as their locked
 * flag, and the height follows the bottom of the age label.
 */
package app.ui;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Theme;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TimestampItem extends StyledPanel {

    private final TextBlock titleLabel;
    private final TextBlock timeLabel;
    private Item2 content;
    /**
     * Elapsed-millis time of the last age update; it starts at 0, so the first repaint refresh
     * waits until elapsed time passes one minute, while the constructor sets the initial text.
     */
    private long lastRefresh;
    private final long timestamp;
    private AlertSource source;

    public TimestampItem(String title, long timestamp, AlertSource source) {
        super("", source);
        this.timestamp = timestamp;
        this.source = source;

        this.titleLabel = new TextBlock("", "", source);
        titleLabel.setFontStyle(1);
        titleLabel.setFocusable(false);
        add(titleLabel);

        this.timeLabel = new TextBlock("", formatAge(), source);
        timeLabel.setFocusable(false);
        timeLabel.setFontStyle(2);
        timeLabel.setTextColor(0x666666);
        add(timeLabel);

        titleLabel.setText(title);
        focusable = false;
        setStyle(3);
        setFocusable(true);
    }

    public final void setIcon(ImageSkin icon) {
        titleLabel.setIcon(icon);
    }

    // ---------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------

    private String formatAge() {
        // The server time string is parsed as a decimal long, and dividing the difference by 1000
        // gives diff.
        final long now  = Long.parseLong(
                MessengerApp.getInstance().getDialog().getServerTime());
        final long diff = (now - timestamp) / 1000L;

        // The ranges are: under 60 just now, under 3600 minutes, under 86400 hours, and days
        // otherwise; 7200 gives 7200 / 3600 = 2 hours.
        if (diff < 60L) {
            return " " + Theme.getInstance().getString("%TXT_JUST_NOW%");
        }
        if (diff < 3600L) {
            return (diff / 60L) + " " + Theme.getInstance().getString("%TXT_MINUTES_AGO%");
        }
        if (diff < 86400L) {
            return (diff / 3600L) + " " + Theme.getInstance().getString("%TXT_HOURS_AGO%");
        }
        return (diff / 86400L) + " " + Theme.getInstance().getString("%TXT_DAYS_AGO%");
    }

    @Override
    public void PAINT(Graphics g) {
        final long now = MainCanvas.getElapsedMillis();
        // Re-formatting happens at most once per 60000 ms of elapsed time, since the label shows
        // whole minutes at best.
        if (now - lastRefresh > 60000L) {
            timeLabel.setText(formatAge());
            lastRefresh = now;
        }

        if (isVisible()) {
            // The locked flag mirrors focus for the title, the age and text content.
            titleLabel.setLocked(isFocused());
            timeLabel.setLocked(isFocused());
            if (content instanceof TextBlock) {
                ((TextBlock) content).setLocked(isFocused());
            }
        }

        super.PAINT(g);
    }

    public void pointerEvent(int x, int y, int type) {
        // Any pointer event takes focus when the item is focusable, and type 3 also acts as FIRE.
        if (isFocusable()) {
            MessengerApp.getInstance().getScreenManager().setFocus(this);
        }
        if (type == 3) {
            handleCommand(-1, Canvas.FIRE);
        }
    }

    @Override
    public final void onResize(int parentWidth) {
        super.onResize(parentWidth);
        recheckLayout();
        // Content ends 2 pixels below the age label, and the outer height adds 4.
        contentHeight = timeLabel.getY() + timeLabel.getHeight() + 2;
        height = contentHeight + 4;
    }

    // ---------------------------------------------------------------------------
    // Content management
    // ---------------------------------------------------------------------------

    private void setContent(Item2 child) {
        // The old content is removed before the new one is inserted at position 1.
        if (content != null) {
            remove(content);
        }
        content = child;
        if (child != null) {
            add(child, 1);
        }
    }

    public final void setContentText(String text, int maxLines) {
        // Null or whitespace-only text removes the content.
        if (text == null || "".equals(text.trim())) {
            setContent(null);
            return;
        }

        final TextBlock label = new TextBlock("", "", source);
        label.setUseFixedHeight(false);
        label.setFocusable(false);
        // maxLines caps how many lines the content shows.
        label.setMaxLines(maxLines);
        setContent(label);
        // The text is set after the label has been added as a child.
        label.setText(text);
    }
}
