package app.ui;

import java.util.Vector;

/**
 * The options of a ChoiceField: one text row per option, each with optional data. It opens as
 * the modal menu; choosing a row makes it the field's selection.
 */
public final class ChoiceList extends Menu {

    private final ChoiceField field;
    private final Vector values = new Vector();
    private int selectedIndex;
    private boolean open;

    ChoiceList(ChoiceField field, Desktop host) {
        super("", null, null, null, false, 1, host);
        this.field = field;
    }

    public final void addItem(String label, Object data) {
        addRow(label);
        values.addElement(data);
    }

    public final void addLabel(String label) {
        addItem(label, null);
    }

    /**
     * Removes every option.
     */
    public final void clear() {
        super.clear();
        values.removeAllElements();
        selectedIndex = 0;
    }

    public final void reset() {
        clear();
    }

    public final Object getItemData(int index) {
        return values.elementAt(index);
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    final void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Data of the selected option, null when there is none.
     */
    public final Object getSelectedData() {
        return selectedIndex >= 0 && selectedIndex < values.size() ? values.elementAt(selectedIndex) : null;
    }

    final String getLabel(int index) {
        return ((TextBlock) items.elementAt(index)).getText();
    }

    final int indexOf(Object data) {
        return values.indexOf(data);
    }

    /**
     * Shows the options above the soft-key bar with the current selection highlighted.
     */
    final void show() {
        open = true;
        setWidth((MainCanvas.getScreenWidth() * 80) / 100);
        setSelection(selectedIndex);
        host.showMenu(this);
    }

    /**
     * True while the options are shown.
     */
    public final boolean isVisible() {
        return open && host.isMenuOpen();
    }

    protected final void activate(int index) {
        open = false;
        selectedIndex = index;
        field.choose(getLabel(index));
    }
}
