package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Theme;

import lib.Display;
import lib.TextBox;

/**
 * Form field: a title, the value in a framed box and an optional red message below. FIRE, or a
 * tap once focused, edits the value in a native TextBox. The validation state (Selectable index:
 * 0 unchecked, 1 invalid, 2 valid, 3 awaiting the server) is kept as the title's mode, so an
 * invalid field shows a red title.
 */
public class TextInputField extends StyledPanel implements Selectable, CommandListener {

    protected final TextBlock titleLabel;
    protected final TextBlock valueBox;
    private TextBlock footer;
    protected String text;
    private String title;
    private int constraints;
    private boolean modified;
    private boolean locked;
    private boolean validated;
    private boolean pressedFocused;
    private Displayable previousDisplay;
    private TextBox textBox;
    private Command okCommand;
    private Command cancelCommand;

    public TextInputField(String id, String title, AlertSource listener) {
        super(id, listener);
        setFocusable(true);
        insetLeft = 4;
        text = "";
        this.title = title;
        titleLabel = new TextBlock("", title, null);
        titleLabel.setFocusable(false);
        titleLabel.setTextColor(0x666666);
        titleLabel.setFontStyle(1);
        titleLabel.insetLeft = 0;
        add(titleLabel);
        valueBox = new TextBlock("", "", null);
        valueBox.setFocusable(false);
        valueBox.setStyle(4);
        add(valueBox);
    }

    public final String getText() {
        return text;
    }

    /**
     * Shows the text; the field counts as unmodified afterwards.
     */
    public final void setText(String text) {
        this.text = text == null ? "" : text;
        modified = false;
        showText();
    }

    /**
     * True when the user changed the text since the last setText.
     */
    public final boolean isModified() {
        return modified;
    }

    public final void setTitle(String title) {
        this.title = title;
        titleLabel.setText(title);
        relayout();
    }

    /**
     * TextField constraints for editing, such as TextField.PASSWORD or TextField.NUMERIC. A
     * password is shown as asterisks.
     */
    public final void setConstraints(int constraints) {
        this.constraints = constraints;
        showText();
    }

    /**
     * A locked field keeps its text: it does not open for editing.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final boolean isLocked() {
        return locked;
    }

    /**
     * Puts the text into the value box and lays the form out again.
     */
    protected final void showText() {
        String shown = text;
        if ((constraints & TextField.PASSWORD) != 0) {
            StringBuffer stars = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                stars.append('*');
            }
            shown = stars.toString();
        }
        valueBox.setText(shown);
        relayout();
    }

    /**
     * Lays out the whole form again, once it has a size.
     */
    private void relayout() {
        Item2 top = getParentPanel();
        if (top.getWidth() > 0) {
            top.recheckLayout();
        }
    }

    /**
     * Changes the text as the user's input: the field becomes modified and the listener hears code
     * 1.
     */
    protected final void changeText(String text) {
        this.text = text;
        modified = true;
        showText();
        if (listener != null) {
            listener.onEvent(new UiEvent(this, 1, null));
        }
    }

    public boolean handleCommand(int keyCode, int action) {
        if (action == Canvas.FIRE && !locked) {
            edit();
            return false;
        }
        return true;
    }

    /**
     * A press asks the listener for focus (code 2); a release on a field that was already focused
     * at the press opens it for editing.
     */
    public void pointerEvent(int x, int y, int type) {
        if (type == 1) {
            pressedFocused = isFocused();
            if (!pressedFocused && listener != null) {
                listener.onEvent(new UiEvent(this, 2, null));
            }
        } else if (type == 3 && pressedFocused) {
            handleCommand(-1, Canvas.FIRE);
        }
    }

    /**
     * Replaces the screen with a TextBox holding the text; commandAction returns to it.
     */
    private void edit() {
        Display display = Display.getDisplay(AppMIDlet.getInstance());
        previousDisplay = display.getCurrent();
        Theme t = Theme.getInstance();
        okCommand = new Command(t.getString("%TXT_OK%"), Command.OK, 1);
        cancelCommand = new Command(t.getString("%TXT_CANCEL%"), Command.CANCEL, 2);
        textBox = new TextBox(title, text, 500, constraints);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        display.setCurrent(textBox);
    }

    /**
     * OK takes the new text and, for a field that takes part in validation, checks it again.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            String value = textBox.getString();
            if (!value.equals(text)) {
                changeText(value);
                if (validated) {
                    setIndex(0);
                    SignupValidator.validate(this);
                }
            }
        }
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previousDisplay);
        previousDisplay = null;
        textBox = null;
        okCommand = null;
        cancelCommand = null;
    }

    public final int getIndex() {
        return titleLabel.getMode();
    }

    /**
     * 1 marks the field invalid; any other state also removes the message.
     */
    public final void setIndex(int index) {
        titleLabel.setMode(index);
        if (index == 1) {
            setFillBackground(true);
        } else {
            setErrorMessage(null);
            setFillBackground(false);
        }
    }

    public final boolean isValidated() {
        return validated;
    }

    /**
     * Whether the field takes part in validation.
     */
    public final void setValidated(boolean validated) {
        this.validated = validated;
    }

    /**
     * Non-empty text shows the red message below the box; null or empty text removes it.
     */
    public final void setErrorMessage(String message) {
        if (message != null && message.length() > 0) {
            if (footer == null) {
                footer = new TextBlock("", message, null);
                footer.setFocusable(false);
                footer.setTextColor(0x9E0B0F);
                footer.setFontStyle(1);
                footer.insetLeft = 4;
                add(footer);
            } else {
                footer.setText(message);
            }
            relayout();
        } else if (footer != null) {
            remove(footer);
            footer = null;
            relayout();
        }
    }
}
