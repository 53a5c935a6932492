/*
 * Renders one chat line as a rich-text block whose colours, header, timestamp and rules depend on
 * an integer kind chosen by setKind. setKind sets colours and rule flags, takes the header text
 * from the attached data (a String, Contact or UserAccount), builds a timestamp for kinds 0 to 5,
 * and calls layoutText2. layoutText2 fills lines with a one-row layout and wrappedLines with a
 * multi-row layout that has a header row. layoutText reruns that layout only when the width
 * changes, and setWidth places the timestamp at the right edge. PAINT draws fills, rules and,
 * while focused, the timestamp, and handleCommand scrolls the parent through a bubble taller than
 * the parent's view.
 */
package app.ui;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.Theme;

/**
 * A text block that displays a chat message in one of several kinds, with an
 * optional timestamp and optional top/bottom horizontal rules. The message
 * colors and wrapping mode change based on the selected kind.
 */
public class ChatBubble extends TextBlock {

    private boolean showTopRule;
    private boolean showBottomRule;
    private boolean showTimestamp;
    private Object[] timestampLines;
    private int timestampX;
    private int timestampY;
    /**
     * Width the current layout was built for. layoutText compares against it, and PAINT uses it as
     * the width of fills and rules.
     */
    private int cachedWidth;
    private Object data;
    protected Theme textUtil;
    private int kind;
    /**
     * Message time in epoch milliseconds, formatted in the default time zone by both timestamp
     * builders.
     */
    private long timeMillis;
    /**
     * Shared by every bubble. It holds the %TXT_ME% string, read by the first constructor that
     * gets a value other than null or the text "null", and kept until clears resets it.
     */
    private static String selfLabel;
    /**
     * Header text shown beside or above the message; secondaryText follows it in grey only when
     * the two differ.
     */
    protected String primaryText;
    protected String secondaryText;

    static {
        // Registers the class and runs cinitclone, which has an empty body here.
        Static.regClass(33);
        cinitclone();
    }

    /**
     * Creates a chat bubble with the given text, source, network, message
     * {@code kind}, attached data, and timestamp; a {@code timeMillis} of
     * {@code -1} means the current time.
     */
    public ChatBubble(String text, AlertSource source, Network network, int kind, Object data, long timeMillis) {
        // The kind is zeroed first and the real one is applied only at the end through setKind,
        // after data, timeMillis and the theme are set, because setKind reads all three.
        super("", text, source, network);
        showTopRule = false;
        showBottomRule = false;
        showTimestamp = false;
        cachedWidth = 0;
        this.kind = 0;
        this.timeMillis = -1L;
        this.data = data;
        this.timeMillis = timeMillis;
        setStyle(8);
        textUtil = Theme.getInstance();
        setIndented(true);
        // -1 is replaced with the current clock time, so the timestamp shows when the bubble was
        // created.
        if (timeMillis == -1L) {
            this.timeMillis = Calendar.getInstance().getTime().getTime();
        }
        String localText;
        if (selfLabel == null
                && (localText = this.textUtil.getString("%TXT_ME%", null)) != null
                && !"null".equals(localText)) {
            selfLabel = localText;
        }
        setKind(kind);
    }

    public final void setData(Object data) {
        this.data = data;
    }

    public final Object getData() {
        return this.data;
    }

    protected final void layoutText() {
        // Lays out again only when the width differs from cachedWidth. setKind and buildTimestamp
        // call layoutText2 directly, so they lay out regardless of width.
        if (width != cachedWidth) {
            cachedWidth = width;
            layoutText2();
        }
    }

    protected void layoutText2() {
        int prefixWidth = 0;
        Object[] prefixLines = null;
        Object[] primaryLines = new Object[0];
        String line = new StringBuffer().append(" ").append(getText()).toString();

        if (primaryText != null && !primaryText.equals("")) {
            String theme;
            // Kinds 1, 2, 4 and 5 turn the header into a prefix column limited to a quarter of
            // contentWidth, and the body gets a colon and the text-colour tag. For example,
            // contentWidth 160 allows a 40-pixel column, and the body then wraps to 160 minus
            // leftPadding minus the measured column width.
            if (kind == 5 || kind == 4 || kind == 1 || kind == 2) {
                int width = contentWidth / 4;
                theme = new StringBuffer().append("`c0`").append(primaryText).toString();
                prefixLines = RichText.layout(fontStyle, textUtil, width, theme, colors);
                prefixWidth = textUtil.measureWidth(prefixLines, fontStyle);
                line = new StringBuffer().append(":`c").append(Integer.toHexString(getTextColor())).append("`").append(line).toString();
            }

            String text = new StringBuffer().append("`c0`").append(primaryText).toString();
            // A contact whose shown name equals its id gets no second part.
            if (secondaryText != null && !primaryText.equals(secondaryText)) {
                text = new StringBuffer().append(text).append(" `c666666`").append(secondaryText).toString();
            }

            // The header row leaves room on its right for the timestamp plus 2 pixels, the same
            // margin setWidth uses when placing it.
            primaryLines = RichText.layout(fontStyle, textUtil, contentWidth - 2 - textUtil.measureWidth(timestampLines, 0), text, colors);
        }

        Object[] textLines = RichText.layout(fontStyle, textUtil, contentWidth - leftPadding - prefixWidth, line, colors);
        // lines holds a single row: the prefix column segments followed by the body segments, so
        // header and text sit side by side.
        lines = new Object[1][];

        if (prefixLines != null) {
            lines[0] = new Object[textLines.length + (prefixLines != null ? prefixLines.length : 0)];
            System.arraycopy(prefixLines, 0, lines[0], 0, prefixLines.length);
            System.arraycopy(textLines, 0, lines[0], prefixLines.length, textLines.length);
        } else {
            lines[0] = textLines;
        }

        singleHeight = textUtil.measureHeight(lines[0], fontStyle);

        // With a timestamp, row 0 of wrappedLines is the header, and each later row is one wrapped
        // body line with a leading space. wrappedHeight is the taller of header and timestamp,
        // plus each row's height.
        if (showTimestamp) {
            String[] waText = textUtil.wrapText(new StringBuffer().append("`c").append(Integer.toHexString(getTextColor())).append("`").append(getText()).toString(), contentWidth - textUtil.measureWidth(" ", Network.unknown, fontStyle), colors, 0);
            wrappedLines = new Object[waText.length + 1][];
            wrappedLines[0] = primaryLines;
            wrappedHeight = textUtil.measureHeight(primaryLines, fontStyle);
            wrappedHeight = Math.max(wrappedHeight, textUtil.measureHeight(timestampLines, fontStyle));

            for (int i = 0; i < waText.length; i++) {
                wrappedLines[i + 1] = new RichText(new StringBuffer().append(" ").append(waText[i]).toString(), colors).toLines(true);
                wrappedHeight += textUtil.measureHeight(wrappedLines[i + 1], 0);
            }
        } else {
            // Without a timestamp there is no header row, and the body wraps to contentWidth minus
            // leftPadding.
            String[] waText = textUtil.wrapText(getText(), contentWidth - leftPadding, colors, fontStyle);
            wrappedLines = new Object[waText.length][];
            wrappedHeight = 0;

            for (int i = 0; i < waText.length; i++) {
                wrappedLines[i] = new RichText(waText[i], colors).toLines(true);
                wrappedHeight += textUtil.measureHeight(wrappedLines[i], fontStyle);
            }
        }

        // Kinds 6 and 7 always use the multi-row layout in place of the single row built above.
        if (kind == 7 || kind == 6) {
            lines = wrappedLines;
            singleHeight = wrappedHeight;
        }
    }

    /**
     * Builds the short timestamp, then lays out again so the header row makes room for it.
     */
    private void buildTimestamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(this.timeMillis));
        String hour;
        // HOUR_OF_DAY (0 to 23) and MINUTE are both zero-padded, e.g. "(09:05)", in the default
        // time zone.
        int hourInt = calendar.get(Calendar.HOUR_OF_DAY);
        if (hourInt < 10) {
            hour = new StringBuffer().append("0").append(hourInt).toString();
        } else {
            hour = new StringBuffer().append("").append(hourInt).toString();
        }

        String minute;
        int minuteInt = calendar.get(Calendar.MINUTE);
        if (minuteInt < 10) {
            minute = new StringBuffer().append("0").append(minuteInt).toString();
        } else {
            minute = new StringBuffer().append("").append(minuteInt).toString();
        }

        String timestamp = new StringBuffer().append("(").append(hour).append(":").append(minute).append(")").toString();
        // Stored as rich-text lines so setWidth and layoutText2 can measure it and PAINT can draw
        // it.
        timestampLines = new RichText(timestamp, colors).toLines(false);
        showTimestamp = true;
        layoutText2();
    }

    public final void setWidth(int targetWidth) {
        // Fixed height is turned on only while the bubble is not focused.
        setUseFixedHeight(!isFocused());
        int timestampWidth = 0;
        if (showTimestamp) {
            timestampWidth = textUtil.measureWidth(timestampLines, 0);
        }

        super.setWidth(targetWidth);
        posX = 0;
        if (showTimestamp) {
            // Right-aligns the timestamp inside the content area with a 2-pixel margin. For
            // example, insetLeft 8, contentWidth 200 and a 40-pixel timestamp give timestampX = 0
            // + 8 + 200 - 40 - 2 = 166.
            timestampX = posX + insetLeft + contentWidth - timestampWidth - 2;
            timestampY = posY + insetTop;
            posX = 0;
        }
    }

    public final void onContentChanged(int newHeight) {
        // Reports 2 extra pixels, the same amount adjustHeight adds to scrollHeight.
        super.onContentChanged(newHeight + 2);
    }

    public final void setIndented(boolean indented) {
        super.setIndented(indented);
        // The inset is 8 when highlightable and 3 otherwise. It is set after the parent call, so
        // it replaces any inset that call left.
        insetLeft = isHighlightable() ? 8 : 3;
    }

    public final void refreshHighlight() {
        // The parent lays out again, and a focused bubble inside a MessageItem becomes that item's
        // owner, before the inherited refresh runs.
        if (this.getParent() != null) {
            this.getParent().recheckLayout();
            if (this.getParent() instanceof MessageItem && this.isFocused()) {
                ((MessageItem) this.getParent()).setOwnerItem(this);
            }
        }

        super.refreshHighlight();
    }

    public final void pointerEvent(int x, int y, int type) {
        // Only type 3 is handled. A focused bubble runs FIRE, otherwise event 11 is
        // dispatched.
        if (type == 3) {
            if (this.isFocused()) {
                this.handleCommand(-1, Canvas.FIRE);
            } else {
                this.listener.onEvent(new UiEvent(this, 11, null));
            }
        }
    }

    protected final void adjustHeight() {
        super.adjustHeight();
        this.scrollHeight += 2;
    }

    public final boolean handleCommand(int keyCode, int action) {
        // FIRE with text typed into the chat's inline field is the chat's: it sends that text
        if (action == Canvas.FIRE && getParent() instanceof ChatPanel && ((ChatPanel) getParent()).hasDraft()) {
            return true;
        }
        // Only a bubble taller than the parent's visible height scrolls within itself. scrollFixed
        // is 16.16 fixed point, so positions are shifted left by 16, and scrollY takes the integer
        // part back.
        if (this.height > this.getParent().contentHeight) {
            if (action == Canvas.UP) {
                int top = this.posY << 16;
                // When the view is already above this bubble's top, it returns true without
                // scrolling.
                if (this.getParent().scrollFixed < top) {
                    return true;
                } else {
                    // A step that would pass the top stops 5 pixels above it (327680 is 5 << 16).
                    // For example, with posY 100, scrollFixed at 110 and step 20, 90 is below 100,
                    // so scrollFixed becomes 95; the next UP finds 95 < 100 and returns true.
                    if (this.getParent().scrollFixed - (this.textUtil.getScrollStep(0) << 16) < top) {
                        this.getParent().scrollFixed = top - 327680;
                    } else {
                        this.getParent().scrollFixed -= this.textUtil.getScrollStep(0) << 16;
                    }

                    this.getParent().scrollY = this.getParent().scrollFixed >> 16;
                    return false;
                }
            }

            if (action == Canvas.DOWN) {
                // Shift binds looser than + and -, so bottom is (posY + height - contentHeight) <<
                // 16. For example, posY 100, height 300 and contentHeight 200 give 200.
                int bottom = this.posY + this.height - this.getParent().contentHeight << 16;
                if (this.getParent().scrollFixed > bottom) {
                    return true;
                } else {
                    // Mirrors UP: a step past bottom stops 5 pixels beyond it, and a view already
                    // past bottom returns true.
                    if (this.getParent().scrollFixed + (this.textUtil.getScrollStep(0) << 16) > bottom) {
                        this.getParent().scrollFixed = bottom + 327680;
                    } else {
                        this.getParent().scrollFixed += this.textUtil.getScrollStep(0) << 16;
                    }

                    this.getParent().scrollY = this.getParent().scrollFixed >> 16;
                    return false;
                }
            }
        }

        return super.handleCommand(keyCode, action);
    }

    public void PAINT(Graphics g) {
        // Kind 6 and kinds 1, 2 and 7 get different solid fills, painted across cachedWidth before
        // the text.
        if (kind == 6) {
            g.setColor(0xfffac2);
            g.fillRect(posX, posY, cachedWidth, height);
        } else if (kind == 1 || kind == 2 || kind == 7) {
            g.setColor(0xf0f0f0);
            g.fillRect(posX, posY, cachedWidth, height);
        }

        if (showTopRule) {
            g.setColor(0x999999);
            g.drawLine(posX, posY, posX + cachedWidth - 1, posY);
        }

        if (showBottomRule) {
            g.setColor(0x999999);
            g.drawLine(posX, posY + height - 1, posX + cachedWidth - 1, posY + height - 1);
        }

        super.PAINT(g);
        // The timestamp is drawn only while the bubble has focus, at the place setWidth computed.
        if (showTimestamp && this.isFocused()) {
            textUtil.setColor(0x666666);
            textUtil.drawLine(g, timestampLines, timestampX, timestampY, false, false, 0);
        }
    }

    /**
     * Sets text and background to the same value, so each kind's colour drives both.
     */
    private void setColor(int textColor) {
        setTextColor(textColor);
        setBgColor(textColor);
    }

    public final void setKind(int kind) {
        this.kind = kind;
        // Rule flags are cleared first, so switching kinds drops the previous kind's rules. A kind
        // not listed changes no colour but is still laid out below.
        showTopRule = false;
        showBottomRule = false;

        switch (kind) {
            case 6:
                setColor(0x666666);
                setIndented(false);
                showTopRule = true;
                showBottomRule = true;
                break;
            case 7:
                setColor(0x808080);
                setIndented(true);
                showTopRule = true;
                showBottomRule = true;
                break;
            case 5:
            case 0:
                setColor(0x008090);
                // Data that is neither String nor Contact leaves the previous primary text in
                // place.
                if (data instanceof String) {
                    primaryText = (String) data;
                } else if (data instanceof Contact) {
                    Contact conversation = (Contact) data;
                    primaryText = conversation.getShownName();
                    secondaryText = conversation.getId();
                }

                // buildTimestamp produces the form (hh:mm) and lays out itself; the layout after
                // the switch runs once more.
                buildTimestamp();
                break;
            case 2:
                // Kind 2 adds a bottom rule and falls through into kind 1.
                showBottomRule = true;
            case 1:
                setColor(0x666666);
                if (data instanceof String) {
                    primaryText = (String) data;
                } else if (data instanceof Contact) {
                    Contact conversation = (Contact) data;
                    primaryText = conversation.getShownName();
                    secondaryText = conversation.getId();
                }

                String timestamp = "(";
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(timeMillis));
                // MONTH counts from 0, hence +1. Day and month are not zero-padded.
                timestamp = new StringBuffer().append("(").append(calendar.get(Calendar.DAY_OF_MONTH)).append("/").append(calendar.get(Calendar.MONTH) + 1).append("/").append(calendar.get(Calendar.YEAR)).toString();
                String hour;
                int hourInt = calendar.get(Calendar.HOUR_OF_DAY);
                if (hourInt < 10) {
                    hour = new StringBuffer().append("0").append(hourInt).toString();
                } else {
                    hour = new StringBuffer().append("").append(hourInt).toString();
                }

                timestamp = new StringBuffer().append(timestamp).append(" ").append(hour).toString();
                String minute;
                int minuteInt = calendar.get(Calendar.MINUTE);
                if (minuteInt < 10) {
                    minute = new StringBuffer().append("0").append(minuteInt).toString();
                } else {
                    minute = new StringBuffer().append("").append(minuteInt).toString();
                }

                // The full result has the form (day/month/year hh:mm), with a four-digit year from
                // Calendar.YEAR and two-digit hour and minute.
                timestamp = new StringBuffer().append(timestamp).append(":").append(minute).toString();
                timestamp = new StringBuffer().append(timestamp).append(")").toString();
                timestampLines = new RichText(timestamp, colors).toLines(false);
                showTimestamp = true;
                layoutText2();
                break;
            case 3:
            case 4:
                setColor(0xf06000);
                // Kinds 3 and 4 require data to be a UserAccount, or the cast throws
                // ClassCastException.
                UserAccount account = (UserAccount) data;
                // The header is this user's cached label, followed by the account's username.
                primaryText = selfLabel;
                secondaryText = account.getUsername();
                buildTimestamp();
        }

        // Every kind ends with a layout, including kinds that set no timestamp.
        layoutText2();
    }

    public final int getKind() {
        return kind;
    }

    public static void cinitclone() {
    }

    public static void clears() {
        // Forgets the cached label, so the next constructor reads %TXT_ME% again.
        selfLabel = null;
    }
}
