package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.DataFileLoader;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Theme;

/**
 * Grid of the emoticons that have a code for the current network. The arrow keys move the
 * selection; FIRE, or a tap on the selected cell, reports code 1 with the emoticon's code. While a
 * pack downloads a notice is shown above the grid. Code 2 from a pack loader reloads the set.
 */
public final class EmoticonPicker extends StyledPanel implements AlertSource {

    private Network network;
    private MessageItem target;
    private final Vector icons = new Vector();
    private TextBlock notice;
    private int selected;
    private int cell;
    private int columns = 1;
    private int gridTop;

    public EmoticonPicker(String id, AlertSource listener) {
        super(id, listener);
        setFocusable(true);
    }

    /**
     * The network whose codes are offered, and the chat tab to send into (null for the
     * composer).
     */
    public final void setNetwork(Network network, MessageItem target) {
        this.network = network;
        this.target = target;
        reload();
    }

    public final MessageItem getTargetItem() {
        return target;
    }

    /**
     * The current network's code of the selected emoticon, null without one.
     */
    public final String getSelectedCode() {
        return selected < icons.size() ? ((AnimatedIcon) icons.elementAt(selected)).getValue(network) : null;
    }

    /**
     * The extra pack of the current network.
     */
    public final String getPackId() {
        return network == null ? null : network.getExtraPackName();
    }

    public final void setDownloading(boolean downloading) {
        if (downloading && notice == null) {
            notice = new TextBlock("", Theme.getInstance().getString("%TXT_DOWNLOADING_EMO%"), null);
            notice.setFocusable(false);
            notice.setFontStyle(2);
            add(notice);
        } else if (!downloading && notice != null) {
            remove(notice);
            notice = null;
        }
        recheckLayout();
    }

    /**
     * Code 2: a pack was loaded, so the set is read again.
     */
    public final void onEvent(UiEvent event) {
        if (event.getCode() == 2) {
            reload();
        }
    }

    private void reload() {
        icons.removeAllElements();
        cell = 0;
        Vector all = DataFileLoader.getEmoticons();
        for (int i = 0; i < all.size(); i++) {
            AnimatedIcon icon = (AnimatedIcon) all.elementAt(i);
            if (network != null && icon.getValue(network) != null) {
                icons.addElement(icon);
                cell = Math.max(cell, Math.max(icon.getWidth(), icon.getHeight()));
            }
        }
        cell += 6;
        if (selected >= icons.size()) {
            selected = 0;
        }
        recheckLayout();
    }

    /**
     * The grid follows the other items and fills the content width.
     */
    public final void recheckLayout() {
        super.recheckLayout();
        gridTop = items.isEmpty() ? 0 : scrollHeight;
        columns = Math.max(1, contentWidth / Math.max(1, cell));
        int rows = (icons.size() + columns - 1) / columns;
        scrollHeight = gridTop + rows * cell;
        contentHeight = scrollHeight;
        height = contentHeight + 2 * insetTop;
    }

    public final boolean handleCommand(int keyCode, int action) {
        int next = selected;
        if (action == Canvas.FIRE) {
            if (selected < icons.size() && listener != null) {
                listener.onEvent(new UiEvent(this, 1, getSelectedCode()));
            }
            return false;
        } else if (action == Canvas.LEFT) {
            next = selected - 1;
        } else if (action == Canvas.RIGHT) {
            next = selected + 1;
        } else if (action == Canvas.UP) {
            next = selected - columns;
        } else if (action == Canvas.DOWN) {
            next = selected + columns;
        }
        if (next == selected || next < 0 || next >= icons.size()) {
            return true;
        }
        select(next);
        return false;
    }

    private void select(int index) {
        selected = index;
        reveal(gridTop + (index / columns) * cell + cell / 2);
    }

    public final void pointerEvent(int x, int y, int type) {
        int col = (x - insetLeft) / Math.max(1, cell);
        int row = (y - insetTop - gridTop) / Math.max(1, cell);
        int index = row * columns + col;
        if (y - insetTop < gridTop || col >= columns || index >= icons.size()) {
            return;
        }
        if (type == 3 && index == selected) {
            handleCommand(-1, Canvas.FIRE);
        } else {
            select(index);
        }
    }

    public final void PAINT(Graphics g) {
        super.PAINT(g);
        Theme theme = Theme.getInstance();
        int x0 = posX + insetLeft;
        int y0 = posY + insetTop + gridTop;
        for (int i = 0; i < icons.size(); i++) {
            AnimatedIcon icon = (AnimatedIcon) icons.elementAt(i);
            int x = x0 + (i % columns) * cell;
            int y = y0 + (i / columns) * cell;
            if (i == selected && isFocused()) {
                Theme.fillGradient(g, x, y, cell, cell, theme.getColor(Theme.COLOR_HIGHLIGHT_TOP),
                        theme.getColor(Theme.COLOR_HIGHLIGHT_BOTTOM));
            }
            icon.draw(g, x + (cell - icon.getWidth()) / 2, y + (cell - icon.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
