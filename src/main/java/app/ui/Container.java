package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.RecentChats;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.Theme;

/**
 * The contact list: one row per entry of the contact tree (group nodes and contacts; with the
 * recent-chats option the recent chats first), below an optional ad banner. UP and DOWN move the
 * selection, FIRE (or a tap on the selected row) opens or closes a node and reports code 32 with
 * the entry; code 33 asks for a repaint after the tree changed. Keys 2 to 9 and typed letters go
 * to the quick search, which jumps to the first contact starting with the letter.
 */
public final class Container extends StyledPanel {

    private BuddyList model;
    private final LabelCache labels = new LabelCache();
    private final QuickSearch search;
    private final Object[] openIcon;
    private final Object[] closedIcon;
    /**
     * The entries shown, read from the model on refresh.
     */
    private Vector rows = new Vector();
    private Item2 banner;
    private boolean bannerVisible = true;
    private int selected;
    private int rowsTop;

    public Container(String id, AlertSource listener) {
        super(id, listener);
        setFocusable(true);
        search = new QuickSearch(this);
        openIcon = new RichText("`itree.3/1`").toLines(false);
        closedIcon = new RichText("`itree.3/0`").toLines(false);
        MessengerApp.getInstance().getPopup().addListener(this, 0);
        refreshLayout();
    }

    /**
     * Rebuilds the contact tree with the layout (0 status tabs, 1 plain list, 2 per account) and
     * sort order (0 name, 1 contact order), then selects the node of the start tab.
     */
    public final void setLayout(int layoutMode, int sortMode, int startTab) {
        MessengerApp.getInstance().rebuildLayout(layoutMode, sortMode);
        int tab = 0;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.elementAt(i) instanceof BuddyList && tab++ == startTab) {
                selected = i;
                break;
            }
        }
    }

    /**
     * Applies the contact list settings; rebuild makes the tree again with the new layout and
     * sort order, otherwise only the rows are read again (offline contacts shown or hidden).
     */
    public final void applyOptions(int sortBy, int showBy, boolean hideOffline, boolean rebuild) {
        if (rebuild) {
            MessengerApp.getInstance().rebuildLayout(showBy, sortBy);
        } else {
            refresh();
        }
    }

    /**
     * Shows the contact tree, preceded by the recent chats while that option is on, and observes
     * it.
     */
    public final void refreshLayout() {
        MessengerApp app = MessengerApp.getInstance();
        BuddyList contacts = app.getFormList();
        model = app.getSettings().isShowRecentChats()
                ? new ChainedNode(RecentChats.getInstance().getChatList(), contacts) : contacts;
        model.addObserver(this);
        labels.clear();
        model.addEventSink(labels);
        refresh(false);
    }

    public final void refresh() {
        refresh(true);
    }

    /**
     * Reads the rows again and keeps the selected entry when it is still shown, then lays the
     * screen out again and asks for a repaint (code 33). reveal also scrolls the selection into
     * view.
     */
    public final void refresh(boolean reveal) {
        Object current = getSelected();
        Vector next = new Vector();
        int size = model.getSize(true);
        for (int i = 0; i < size; i++) {
            Cacheable item = model.getItemAt(i, true);
            if (item != null) {
                next.addElement(item);
            }
        }
        rows = next;
        int index = current == null ? -1 : next.indexOf(current);
        if (index >= 0) {
            selected = index;
        } else if (selected >= next.size()) {
            selected = Math.max(0, next.size() - 1);
        }
        // Before its first layout the view is not shown, so there is nothing to redraw.
        if (width > 0) {
            synchronized (MessengerApp.getInstance().getLock()) {
                getParentPanel().recheckLayout();
            }
            if (reveal) {
                revealSelected();
            }
            if (listener != null) {
                listener.onEvent(new UiEvent(this, 33, null));
            }
        }
    }

    /**
     * The selected entry: a Contact, a BuddyList node or another list entry; null for an empty
     * list.
     */
    public final Object getSelected() {
        Vector shown = rows;
        return selected < shown.size() ? shown.elementAt(selected) : null;
    }

    public final boolean isFocusable() {
        return super.isFocusable() && !rows.isEmpty();
    }

    public final void setBanner(AdModel ad) {
        if (banner != null) {
            remove(banner);
        }
        banner = ad.getType() == 1 ? (Item2) new BlockedAdPanel(ad) : new TextAdItem(ad);
        banner.setFocusable(false);
        banner.visible = bannerVisible;
        add(banner, 0);
        if (width > 0) {
            recheckLayout();
        }
    }

    public final void setBannerVisible(boolean visible) {
        bannerVisible = visible;
        if (banner != null) {
            banner.visible = visible;
            if (width > 0) {
                recheckLayout();
            }
        }
    }

    /**
     * Selects the first contact whose name starts with the letter, ignoring case.
     */
    public final void typeLetter(char letter) {
        String prefix = String.valueOf(letter).toLowerCase();
        Vector shown = rows;
        for (int i = 0; i < shown.size(); i++) {
            Object item = shown.elementAt(i);
            if (item instanceof Contact && ((Contact) item).getShownName().toLowerCase().startsWith(prefix)) {
                selected = i;
                revealSelected();
                return;
            }
        }
    }

    private int rowHeight() {
        return StyledPanel.fontScale;
    }

    private void revealSelected() {
        reveal(rowsTop + selected * rowHeight() + rowHeight() / 2);
    }

    /**
     * The rows follow the banner.
     */
    public final void recheckLayout() {
        super.recheckLayout();
        rowsTop = items.isEmpty() ? 0 : scrollHeight;
        scrollHeight = rowsTop + rows.size() * rowHeight();
        contentHeight = scrollHeight;
        height = contentHeight + 2 * insetTop;
    }

    public final boolean handleCommand(int keyCode, int action) {
        Vector shown = rows;
        if (action == Canvas.UP || action == Canvas.DOWN) {
            int next = selected + (action == Canvas.UP ? -1 : 1);
            if (next < 0 || next >= shown.size()) {
                return true;
            }
            selected = next;
            revealSelected();
            return false;
        } else if (action == Canvas.FIRE) {
            Object item = getSelected();
            if (item == null) {
                return true;
            }
            if (item instanceof BuddyList) {
                BuddyList node = (BuddyList) item;
                node.setOpen(!node.isOpen());
            }
            if (listener != null) {
                listener.onEvent(new UiEvent(this, 32, item));
            }
            return false;
        }
        return search.onKeyPressed(keyCode);
    }

    /**
     * A press selects the row under it; a release on the selected row opens it.
     */
    public final void pointerEvent(int x, int y, int type) {
        int row = (y - insetTop - rowsTop) / rowHeight();
        if (y - insetTop < rowsTop) {
            super.pointerEvent(x, y, type);
        } else if (row < rows.size()) {
            if (type == 3 && row == selected) {
                handleCommand(-1, Canvas.FIRE);
            } else if (type == 1) {
                selected = row;
            }
        }
    }

    public final void PAINT(Graphics g) {
        super.PAINT(g);
        Theme theme = Theme.getInstance();
        Vector shown = rows;
        int h = rowHeight();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(posX, posY, width, height);
        int x0 = posX + insetLeft;
        int y = posY + insetTop + rowsTop;
        for (int i = 0; i < shown.size(); i++, y += h) {
            Object item = shown.elementAt(i);
            boolean highlight = i == selected && isFocused();
            if (highlight) {
                Theme.fillGradient(g, posX, y, width, h, theme.getColor(Theme.COLOR_HIGHLIGHT_TOP),
                        theme.getColor(Theme.COLOR_HIGHLIGHT_BOTTOM));
            } else if (item instanceof BuddyList) {
                Theme.fillGradient(g, posX, y, width, h, theme.getColor(Theme.COLOR_HEADER_TOP),
                        theme.getColor(Theme.COLOR_HEADER_BOTTOM));
            }
            int x = x0;
            int style = 0;
            if (item instanceof BuddyList) {
                BuddyList node = (BuddyList) item;
                Object[] icon = node.isOpen() ? openIcon : closedIcon;
                x += Math.max(0, node.getDepth() - 1) * 8;
                theme.setColor(highlight ? 0xffffff : 0x000000);
                theme.drawLine(g, icon, x, y + h / 2, false, true, 0);
                x += theme.measureWidth(icon, 0) + 2;
                style = 1;
            } else if (item instanceof Contact) {
                x += Math.max(0, ((Contact) item).getDepth() - 1) * 8;
            }
            ListCache cache = labels.getCache((Cacheable) item);
            Object[] line = cache.getCached(width - (x - posX), false, 0);
            theme.setColor(highlight ? 0xffffff : 0x000000);
            theme.drawLine(g, line, x, y + h / 2, false, true, style);
            if (item instanceof Contact) {
                // the status follows the name in grey
                theme.setColor(highlight ? 0xffffff : 0x666666);
                theme.drawLine(g, cache.getCached(width, false, 2), x + theme.measureWidth(line, style) + 4, y + h / 2,
                        false, true, 2);
            }
        }
        g.setClip(cx, cy, cw, ch);
        search.paint(g);
    }
}
