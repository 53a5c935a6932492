package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.Theme;

/**
 * Tab container: a header row with one cell per tab (MessageItem) and the current tab below it,
 * filling the rest of the height. The current tab's cell shows its body text, the others their
 * title; a pressed tab (new messages) is drawn in the accent colour. LEFT and RIGHT switch tabs.
 * Making a tab current reports code 1 with the tab; tapping the current tab's cell reports code 2.
 */
public final class TabBar extends StyledPanel {

    private MessageItem current;
    /**
     * Horizontal scroll of the header, so that the current cell is visible.
     */
    private int headerScroll;

    public TabBar(String id, AlertSource listener) {
        super(id, listener);
        setStyle(11);
    }

    public final MessageItem getCurrent() {
        return current;
    }

    /**
     * The tabs in header order.
     */
    public final Vector getOpenItems() {
        return items;
    }

    /**
     * The first tab added becomes current.
     */
    public final void add(Item2 tab) {
        super.add(tab);
        adopt(tab);
    }

    public final void add(Item2 tab, int index) {
        super.add(tab, index);
        adopt(tab);
    }

    private void adopt(Item2 tab) {
        tab.visible = current == null;
        if (current == null) {
            current = (MessageItem) tab;
        }
    }

    /**
     * Removing the current tab makes the first remaining one current.
     */
    public final void remove(Item2 tab) {
        super.remove(tab);
        if (tab == current) {
            current = items.isEmpty() ? null : (MessageItem) items.firstElement();
            if (current != null) {
                current.visible = true;
            }
        }
        recheckLayout();
    }

    /**
     * Makes the tab current; the current tab stays as it is.
     */
    public final void select(MessageItem tab) {
        if (tab == current) {
            return;
        }
        if (current != null) {
            current.visible = false;
        }
        current = tab;
        tab.visible = true;
        recheckLayout();
        if (listener != null) {
            listener.onEvent(new UiEvent(this, 1, tab));
        }
    }

    /**
     * The tab's texts changed: the header is laid out again.
     */
    public final void update(MessageItem tab) {
        recheckLayout();
    }

    private int cellWidth(MessageItem tab) {
        if (tab == current) {
            return 2 * tab.getTitleGap() + Theme.getInstance().measureWidth(tab.getBodyLines(), 0);
        }
        return tab.getTitleWidth();
    }

    /**
     * The header is the top inset; the current tab is sized to the content area and scrolls its
     * own content.
     */
    public final void recheckLayout() {
        int header = 0;
        int x = 0;
        int currentX = 0;
        for (int i = 0; i < items.size(); i++) {
            MessageItem tab = (MessageItem) items.elementAt(i);
            header = Math.max(header, Math.max(tab.getBodyGap(), tab.getBodyHeight()) + 2 * tab.getTitleGap());
            if (tab == current) {
                currentX = x;
            }
            x += cellWidth(tab);
        }
        insetTop = header;
        updateLayout();
        if (current != null) {
            int w = cellWidth(current);
            if (currentX - headerScroll < 0) {
                headerScroll = currentX;
            } else if (currentX + w - headerScroll > width) {
                headerScroll = currentX + w - width;
            }
            current.posX = 0;
            current.posY = 0;
            current.scrollable = true;
            current.height = contentHeight;
            current.onResize(contentWidth);
        }
        scrollHeight = contentHeight;
    }

    /**
     * LEFT and RIGHT make the previous or next tab current.
     */
    public final boolean handleCommand(int keyCode, int action) {
        if ((action == Canvas.LEFT || action == Canvas.RIGHT) && current != null && items.size() > 1) {
            int i = items.indexOf(current) + (action == Canvas.LEFT ? items.size() - 1 : 1);
            select((MessageItem) items.elementAt(i % items.size()));
            return false;
        }
        return true;
    }

    /**
     * A tap in the header selects the tab under it.
     */
    public final void pointerEvent(int x, int y, int type) {
        if (y >= insetTop) {
            super.pointerEvent(x, y, type);
            return;
        }
        if (type == 3) {
            int cx = -headerScroll;
            for (int i = 0; i < items.size(); i++) {
                MessageItem tab = (MessageItem) items.elementAt(i);
                int w = cellWidth(tab);
                if (x >= cx && x < cx + w) {
                    if (tab == current && listener != null) {
                        listener.onEvent(new UiEvent(this, 2, tab));
                    }
                    select(tab);
                    return;
                }
                cx += w;
            }
        }
    }

    public final void PAINT(Graphics g) {
        super.PAINT(g);
        Theme theme = Theme.getInstance();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(posX, posY, width, insetTop);
        Theme.fillGradient(g, posX, posY, width, insetTop,
                theme.getColor(Theme.COLOR_HEADER_TOP), theme.getColor(Theme.COLOR_HEADER_BOTTOM));
        int x = posX - headerScroll;
        for (int i = 0; i < items.size(); i++) {
            MessageItem tab = (MessageItem) items.elementAt(i);
            int w = cellWidth(tab);
            if (tab == current) {
                Theme.fillGradient(g, x, posY + 2, w, insetTop - 2,
                        theme.getColor(Theme.COLOR_HIGHLIGHT_TOP), theme.getColor(Theme.COLOR_HIGHLIGHT_BOTTOM));
            }
            theme.setColor(tab.isPressed() ? theme.getColor(Theme.accentColor) : (tab == current ? 0xffffff : 0x000000));
            theme.drawLine(g, tab == current ? tab.getBodyLines() : tab.getTitleLines(),
                    x + tab.getTitleGap(), posY + insetTop / 2, false, true, 0);
            x += w;
            g.setColor(0x666666);
            g.drawLine(x - 1, posY + 2, x - 1, posY + insetTop - 1);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * The tab bar keeps no static state.
     */
    public static void cinitclone() {
    }

    public static void clears() {
    }
}
