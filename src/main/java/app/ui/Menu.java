package app.ui;

import com.ralnerex.messenger.Theme;

import javax.microedition.lcdui.Canvas;

/**
 * A list of text rows in a rounded box above the soft-key bar, shown as the modal dialog. UP and
 * DOWN move the selection; FIRE or a tap closes the menu and runs the selected row.
 */
public class Menu extends ScrollPanel implements Dialog {

    protected final Desktop host;
    private final UiEvent[] actions;
    private final int slot;
    private int selection;

    /**
     * With arrow set, an arrow points at soft-key slot (0 left, 1 centre, 2 right), and the box is
     * aligned with that side of the screen.
     */
    public Menu(String id, String[] labels, UiEvent[] actions, AlertSource listener, boolean arrow, int slot, Desktop host) {
        super(id, listener, host);
        this.host = host;
        this.actions = actions;
        this.slot = slot;
        scrollable = true;
        setColors(0xffffff, 0xffffff, 0xffffff, 0, 0x333333,
                Theme.getInstance().getColor(Theme.accentColor), arrow ? slot + 1 : -1);
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                addRow(labels[i]);
            }
        }
    }

    /**
     * Appends a row showing the label.
     */
    protected TextBlock addRow(String label) {
        TextBlock row = new TextBlock("", label, null);
        add(row);
        return row;
    }

    protected void layoutPanel() {
        super.layoutPanel();
        if (slot == 1) {
            posX = (MainCanvas.getScreenWidth() - width) / 2;
        } else if (slot == 2) {
            posX = MainCanvas.getScreenWidth() - width - 2;
        } else {
            posX = 2;
        }
    }

    public final int getSelection() {
        return selection;
    }

    /**
     * Selects the row with that index and scrolls it into view.
     */
    public final void setSelection(int index) {
        if (index >= items.size()) {
            index = items.size() - 1;
        }
        if (index < 0) {
            index = 0;
        }
        selection = index;
        for (int i = 0; i < items.size(); i++) {
            Item2 row = (Item2) items.elementAt(i);
            row.setFocused(i == index);
            row.refreshHighlight();
        }
        if (index < items.size()) {
            Item2 row = (Item2) items.elementAt(index);
            scrollTo(row.posY + row.height / 2);
        }
    }

    /**
     * Closes the menu, then hands the selected row to activate.
     */
    public boolean handleCommand(int keyCode, int action) {
        if (action == Canvas.UP || action == Canvas.DOWN) {
            if (!items.isEmpty()) {
                setSelection((selection + (action == Canvas.UP ? items.size() - 1 : 1)) % items.size());
            }
            return false;
        } else if (action == Canvas.FIRE) {
            if (selection < items.size()) {
                host.getDialogs().setModal(null);
                activate(selection);
            }
            return false;
        }
        return true;
    }

    /**
     * Sends the row's action to the listener.
     */
    protected void activate(int index) {
        if (listener != null && actions != null && index < actions.length) {
            listener.onEvent(actions[index]);
        }
    }

    /**
     * A press or drag selects the row under the pointer, a release on it runs it. Drags over
     * content taller than the box scroll it.
     */
    public void pointerEvent(int x, int y, int type) {
        if (type == 2 && scrollHeight > contentHeight) {
            super.pointerEvent(x, y, type);
            return;
        }
        int ly = y - insetTop + scrollY;
        for (int i = 0; i < items.size(); i++) {
            Item2 row = (Item2) items.elementAt(i);
            if (ly >= row.posY && ly < row.posY + row.height) {
                if (i != selection) {
                    setSelection(i);
                } else if (type == 3) {
                    handleCommand(-1, Canvas.FIRE);
                }
                return;
            }
        }
    }
}
