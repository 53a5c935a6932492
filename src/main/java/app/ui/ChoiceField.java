package app.ui;

import com.ralnerex.messenger.MessengerApp;

import javax.microedition.lcdui.Canvas;

/**
 * A field whose value is one of a list of options. FIRE, or a tap once focused, opens the list;
 * choosing an option shows it in the box and reports code 11 with the option's label.
 */
public final class ChoiceField extends TextInputField {

    private final ChoiceList list;

    public ChoiceField(String id, String title, String[] options, AlertSource listener) {
        super(id, title, listener);
        list = new ChoiceList(this, MessengerApp.getInstance().getScreenManager());
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                list.addLabel(options[i]);
            }
        }
        update();
    }

    public final ChoiceList getList() {
        return list;
    }

    /**
     * The list while it is open: StyledPanel paints the box grey then.
     */
    public final ChoiceList getPopup() {
        return list;
    }

    public final void setSelectedIndex(int index) {
        list.setSelectedIndex(index);
        update();
    }

    /**
     * Selects the first option with that label.
     */
    public final void setSelectedLabel(String label) {
        for (int i = 0; i < list.getItems().size(); i++) {
            if (list.getLabel(i).equals(label)) {
                setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Selects the first option whose data equals value.
     */
    public final void selectValue(Object value) {
        int index = list.indexOf(value);
        if (index >= 0) {
            setSelectedIndex(index);
        }
    }

    /**
     * Shows the selected option's label in the box (empty without options).
     */
    public final void update() {
        int index = list.getSelectedIndex();
        String label = index >= 0 && index < list.getItems().size() ? list.getLabel(index) : "";
        if (!label.equals(getText())) {
            setText(label);
        }
    }

    public final boolean handleCommand(int keyCode, int action) {
        if (action == Canvas.FIRE) {
            list.show();
            return false;
        }
        return true;
    }

    /**
     * Called by the list when an option was chosen.
     */
    final void choose(String label) {
        update();
        if (listener != null) {
            listener.onEvent(new UiEvent(this, 11, label));
        }
    }
}
