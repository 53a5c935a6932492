package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every widget and container. Children are laid out top to bottom in the content area,
 * which starts insetLeft/insetTop inside the item; posX and posY are relative to the parent's
 * content origin, and scrollY shifts the children of a scrollable item. User actions are reported
 * to the listener as UiEvents.
 */
public class Item2 implements Widget {

    protected String id;
    protected AlertSource listener;
    protected Item2 parent;
    protected Vector items = new Vector();
    protected int posX;
    protected int posY;
    protected int width;
    protected int height;
    protected int insetLeft;
    protected int insetTop;
    protected int contentWidth;
    protected int contentHeight;
    /**
     * Total height of the laid-out children, the scroll range.
     */
    protected int scrollHeight;
    /**
     * Clamped to 0..scrollHeight - contentHeight.
     */
    protected int scrollY;
    /**
     * scrollY in 16.16 fixed point.
     */
    protected int scrollFixed;
    protected boolean scrollable;
    protected boolean focusable;
    protected boolean focused;
    protected boolean visible;
    protected boolean showFocus;
    protected Object data;
    protected int align;
    protected int valign;

    /**
     * Only stores the values: subclasses may not be ready for overridden methods yet.
     */
    public Item2(String id, AlertSource listener) {
        this.id = id;
        this.listener = listener;
        visible = true;
    }

    public String toString() {
        return id;
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setWidth(int width) {
        this.width = width;
        updateLayout();
        recheckLayout();
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setOffsetX(int x) {
        posX = x;
    }

    public void setOffsetY(int y) {
        posY = y;
    }

    public void setInsetLeft(int i) {
        insetLeft = i;
    }

    public void setInsetTop(int i) {
        insetTop = i;
    }

    /**
     * Computes the content size from the outer size and the insets.
     */
    protected void updateLayout() {
        contentWidth = width - 2 * insetLeft;
        contentHeight = height - 2 * insetTop;
    }

    /**
     * Sizes the item to the width and lays it out.
     */
    public void setContentWidth(int w) {
        setWidth(w);
    }

    /**
     * The outer height is the content height plus the top and bottom inset.
     */
    public void setContentHeight(int h) {
        contentHeight = h;
        onContentChanged(h + 2 * insetTop);
    }

    public void onContentChanged(int newHeight) {
        height = newHeight;
    }

    /**
     * Called by the parent's layout with the width available to this item.
     */
    public void onResize(int availableWidth) {
        setWidth(availableWidth);
    }

    /**
     * Places the visible children top to bottom and sizes them to the content width. A child
     * aligned HCENTER is centred, one aligned VCENTER sits in the middle of a scrollable item's
     * view when there is room (others grow with their children, so they have no middle). A non-scrollable item then grows to fit its children; a scrollable one keeps its size
     * and clamps the scroll offset.
     */
    public void recheckLayout() {
        int y = 0;
        for (int i = 0; i < items.size(); i++) {
            Item2 child = (Item2) items.elementAt(i);
            if (!child.visible) {
                continue;
            }
            child.posY = y;
            if ((child.align & Graphics.HCENTER) != 0) {
                child.onResize(contentWidth);
                child.posX = (contentWidth - child.width) / 2;
            } else {
                child.onResize(contentWidth - child.posX);
            }
            if (scrollable && (child.valign & Graphics.VCENTER) != 0 && (contentHeight - child.height) / 2 > y) {
                child.posY = (contentHeight - child.height) / 2;
            }
            y = child.posY + child.height;
        }
        adjustHeight();
        if (scrollable) {
            setScroll(scrollY);
        } else if (!items.isEmpty()) {
            contentHeight = scrollHeight;
            height = contentHeight + 2 * insetTop;
        }
    }

    /**
     * Sets scrollHeight to the bottom of the last visible child.
     */
    protected void adjustHeight() {
        scrollHeight = 0;
        for (int i = items.size() - 1; i >= 0; i--) {
            Item2 child = (Item2) items.elementAt(i);
            if (child.visible) {
                scrollHeight = child.posY + child.height;
                break;
            }
        }
    }

    private void setScroll(int y) {
        int max = Math.max(0, scrollHeight - contentHeight);
        scrollY = y < 0 ? 0 : (y > max ? max : y);
        scrollFixed = scrollY << 16;
    }

    /**
     * Scrolls so that content y sits in the middle of the view.
     */
    public void scrollTo(int y) {
        setScroll(y - contentHeight / 2);
    }

    /**
     * Paints the visible children translated to the content origin. A scrollable item clips them
     * to its content area and skips those outside the view.
     */
    public void PAINT(Graphics g) {
        if (items.isEmpty()) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if (scrollable) {
            g.clipRect(posX + insetLeft, posY + insetTop, contentWidth, contentHeight);
        }
        int ox = posX + insetLeft;
        int oy = posY + insetTop - scrollY;
        g.translate(ox, oy);
        for (int i = 0; i < items.size(); i++) {
            Item2 child = (Item2) items.elementAt(i);
            if (!child.visible) {
                continue;
            }
            if (scrollable && (child.posY + child.height < scrollY || child.posY > scrollY + contentHeight)) {
                continue;
            }
            child.PAINT(g);
        }
        g.translate(-ox, -oy);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Coordinates are relative to this item's top-left. Types: 1 press, 2 drag, 3 release. The
     * event goes to the visible child under the point, in that child's coordinates.
     */
    public void pointerEvent(int x, int y, int type) {
        int lx = x - insetLeft;
        int ly = y - insetTop + scrollY;
        for (int i = 0; i < items.size(); i++) {
            Item2 child = (Item2) items.elementAt(i);
            if (child.visible && lx >= child.posX && lx < child.posX + child.width
                    && ly >= child.posY && ly < child.posY + child.height) {
                child.pointerEvent(lx - child.posX, ly - child.posY, type);
                return;
            }
        }
    }

    /**
     * keyCode is the raw key, action the Canvas game action (Integer.MAX_VALUE when none). Returns
     * true when the key was not consumed, so the caller may move focus or pass it on.
     */
    public boolean handleCommand(int keyCode, int action) {
        return true;
    }

    protected void processInput() {
    }

    /**
     * Called once per frame.
     */
    public void update() {
    }

    public void add(Item2 item) {
        items.addElement(item);
        item.parent = this;
    }

    public void add(Item2 item, int index) {
        items.insertElementAt(item, index);
        item.parent = this;
    }

    public void remove(Item2 item) {
        items.removeElement(item);
        item.parent = null;
    }

    public void clear() {
        for (int i = 0; i < items.size(); i++) {
            ((Item2) items.elementAt(i)).parent = null;
        }
        items.removeAllElements();
    }

    public Vector getItems() {
        return items;
    }

    /**
     * Depth-first search of the descendants; null when no item has the id.
     */
    public Item2 find(String id) {
        for (int i = 0; i < items.size(); i++) {
            Item2 child = (Item2) items.elementAt(i);
            if (id.equals(child.id)) {
                return child;
            }
            Item2 found = child.find(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public Item2 getParent() {
        return parent;
    }

    public void setParent(Item2 parent) {
        this.parent = parent;
    }

    /**
     * The topmost ancestor, or this item when it has no parent.
     */
    public Item2 getParentPanel() {
        Item2 top = this;
        while (top.parent != null) {
            top = top.parent;
        }
        return top;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocusable() {
        return focusable;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    /**
     * Called after a focus change.
     */
    public void refreshHighlight() {
    }

    public boolean isHighlightable() {
        return showFocus;
    }

    public void setIndented(boolean showFocus) {
        this.showFocus = showFocus;
    }

    public boolean isVisible() {
        return visible;
    }

    /** Showing or hiding an item lays its parent out again. */
    public void setVisible(boolean visible) {
        boolean changed = this.visible != visible;
        this.visible = visible;
        if (changed && parent != null) {
            parent.recheckLayout();
        }
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Scrolls the nearest scrollable ancestor so that content y of this item is in the middle of
     * its view.
     */
    protected void reveal(int y) {
        y += posY + insetTop - scrollY;
        Item2 p = parent;
        while (p != null && !p.scrollable) {
            y += p.posY + p.insetTop - p.scrollY;
            p = p.parent;
        }
        if (p != null) {
            p.scrollTo(y);
        }
    }

    /**
     * True when the item consumes drags itself instead of letting its container scroll.
     */
    public boolean handlesDrag() {
        return scrollable && scrollHeight > contentHeight;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public void setVerticalAlign(int valign) {
        this.valign = valign;
    }

    public int getPadX() {
        return insetLeft;
    }

    public int getPadY() {
        return insetTop;
    }

    /**
     * Maps a screen x to this item's coordinates.
     */
    public int mapX(int x) {
        x -= posX;
        for (Item2 p = parent; p != null; p = p.parent) {
            x -= p.posX + p.insetLeft;
        }
        return x;
    }

    public int mapY(int y) {
        y -= posY;
        for (Item2 p = parent; p != null; p = p.parent) {
            y -= p.posY + p.insetTop - p.scrollY;
        }
        return y;
    }
}
