package app.ui;

import java.util.Vector;

import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.Theme;

/**
 * A styled panel that shows a title/body pair, with an optional highlight
 * tag, a pressed state and a list of attached items.
 *
 * <p>A press started with {@link #startHold()} clears itself after 3500 ms,
 * checked in {@link #isPressed()}.</p>
 */
public class MessageItem extends StyledPanel {

    private Object[] titleLines;
    private Object[] bodyLines;
    private String fullText;
    private String subText;
    private String highlightTag;
    private int titleWidth;
    private int bodyLineWidth;
    private int titleGap;
    private int bodyWidth;
    private int bodyGap;
    private int bodyHeight;
    protected Item2 owner;
    private Object attachment;
    private boolean pressed;
    private boolean holdActive;
    private long holdStartMs;
    private final Vector children;

    /**
     * Creates a message item with {@code text2} as the title markup and
     * {@code subText} as the body markup.
     */
    public MessageItem(String text, String text2, String subText, AlertSource dispatcher) {
        super(text, dispatcher);
        highlightTag = null;
        pressed = false;
        holdActive = false;
        setStyle(1);
        setFillBackground(true);
        setTexts(text2, subText);
        children = new Vector();
    }

    /**
     * Replaces both text fields and re-lays out the title/body line caches.
     */
    public final void setTexts(String text, String text2) {
        this.fullText = text;
        this.subText = text2;
        layoutTexts(text, text2);
    }

    /**
     * The title width is padded by 10 and the body line width by 2. bodyGap holds the measured
     * title height.
     */
    private void layoutTexts(String title, String body) {
        Theme theme = Theme.getInstance();
        RichText richText = new RichText(title);
        titleLines = richText.toLines(false);
        titleWidth = theme.measureWidth(titleLines, 0);
        titleWidth += 10;
        titleGap = 5;
        bodyGap = theme.measureHeight(titleLines, 0);
        richText = new RichText(body);
        bodyLines = richText.toLines(false);
        bodyLineWidth = theme.measureWidth(bodyLines, 0);
        bodyLineWidth += 2;
        bodyWidth = 1;
        bodyHeight = theme.measureHeight(bodyLines, 0);
    }

    /**
     * Replaces the leading markup tag of the title with an {@code `i} tag
     * carrying {@code tag}; {@code null} restores the original title.
     */
    public final void setHighlight(String tag) {
        // Relayout happens only when the tag changes. fullText is never rewritten, so null brings
        // back the untouched title.
        if (tag == null && highlightTag != null
            || tag != null && !tag.equals(highlightTag)) {
            highlightTag = tag;
            if (tag != null) {
                // This is the second backtick, which closes the leading tag. "`c0`Bob" with tag
                // "ff0000" becomes "`iff0000`Bob". With fewer than two backticks it is -1, and the
                // whole title follows the new tag.
                int openTag2 = fullText.indexOf("`", fullText.indexOf("`") + 1);
                String color = new StringBuffer().append("`i").append(tag).append("`").toString();
                layoutTexts(new StringBuffer().append(color).append(fullText.substring(openTag2 + 1)).toString(), subText);
            } else {
                layoutTexts(fullText, subText);
            }
        }
    }

    /**
     * Marks the tab as having something new to read (a message, a few new posts) with the
     * theme's "unread" icon, or clears the mark.
     */
    public final void setUnread(boolean unread) {
        setHighlight(unread ? "unread" : null);
    }

    /**
     * Adds {@code child} to this container and remembers the first child
     * added as the owner.
     */
    public void add(Item2 child) {
        super.add(child);
        // Only the first child becomes owner. setOwnerItem() can replace it later.
        if (owner == null) {
            owner = child;
        }
    }

    public final Object[] getTitleLines() {
        return titleLines;
    }

    public final Object[] getBodyLines() {
        return bodyLines;
    }

    public final int getTitleWidth() {
        return titleWidth;
    }

    public final int getBodyLineWidth() {
        return bodyLineWidth;
    }

    public final int getTitleGap() {
        return titleGap;
    }

    public final int getBodyWidth() {
        return bodyWidth;
    }

    public final int getBodyGap() {
        return bodyGap;
    }

    public final int getBodyHeight() {
        return bodyHeight;
    }

    public Item2 getOwner() {
        return owner;
    }

    public final void setOwnerItem(Item2 item) {
        owner = item;
    }

    public final Object getAttachment() {
        return attachment;
    }

    public final void setAttachment(Object obj) {
        attachment = obj;
    }

    /**
     * Returns whether this item is in the pressed state; a press started with
     * {@link #startHold()} is cleared once more than 3500 ms have passed.
     */
    public final boolean isPressed() {
        // Only a press begun by startHold() expires, and only when this is called.
        // setPressed(true) alone stays pressed.
        if (holdActive && holdElapsedMs() > 3500L) {
            pressed = false;
            holdActive = false;
            holdStartMs = 0L;
        }
        return pressed;
    }

    public final void setPressed(boolean state) {
        pressed = state;
        if (state) {
            // setPressed(false) leaves holdStartMs unchanged.
            holdStartMs = MainCanvas.getElapsedMillis();
        }
    }

    public final void startHold() {
        setPressed(true);
        holdActive = true;
    }

    /** Returns the milliseconds since the last {@code setPressed(true)} as an {@code int}. */
    public final int holdElapsedMs() {
        // The int cast holds differences up to 2^31-1 ms, about 24.8 days.
        return (int) (MainCanvas.getElapsedMillis() - holdStartMs);
    }

    public final Vector getChildren() {
        return children;
    }

    /**
     * Makes the vector the item list, for example a list kept aside, and lays it out.
     */
    public final void setItems(Vector items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            ((Item2) items.elementAt(i)).setParent(this);
        }
        recheckLayout();
    }
}
