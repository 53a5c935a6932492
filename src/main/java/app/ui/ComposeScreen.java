package app.ui;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Theme;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Ticker;

import lib.Display;
import lib.TextBox;

/**
 * The message composer (screen 1): a native text box for a chat message, a comment on a post (when
 * a reply target is set) or a lifestream post (mode 2). Its commands reach the listener as events
 * without a source, with the text as data: send 4, 6 or 8, cancel 5, 7 or 9, emoticons 2 and
 * quick texts 3.
 */
public final class ComposeScreen extends StyledPanel implements CommandListener {

    private UserAccount session;
    private Contact contact;
    private String recipientId;
    private MessageEnvelope replyTarget;
    private int mode;
    private String text = "";
    private String previousMessage = "";
    private TextBox textBox;
    private Displayable previousDisplay;
    private Command sendCommand;
    private Command cancelCommand;
    private Command emoticonsCommand;
    private Command quickTextsCommand;

    static {
        Static.regClass(29);
        cinitclone();
    }

    public ComposeScreen(String id, AlertSource listener) {
        super(id, listener);
    }

    /**
     * Addresses a chat: the account, the contact (null in a conference) and the contact or room
     * id. This also leaves the post mode.
     */
    public final void setRecipient(UserAccount session, Contact contact, String to) {
        this.session = session;
        this.contact = contact;
        this.recipientId = to;
        mode = 0;
    }

    public final UserAccount getSession() {
        return session;
    }

    public final Contact getContact() {
        return contact;
    }

    public final String getRecipientId() {
        return recipientId;
    }

    public final MessageEnvelope getReplyTarget() {
        return replyTarget;
    }

    public final void setReplyTarget(MessageEnvelope target) {
        replyTarget = target;
    }

    /**
     * 2 composes a lifestream post.
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setString(String text) {
        this.text = text;
        if (textBox != null) {
            textBox.setString(text);
        }
    }

    public final void insertText(String s) {
        setString(text + s);
    }

    /**
     * The message being answered, shown above the text box.
     */
    public final void setPreviousMessage(String message) {
        previousMessage = message == null ? "" : message;
    }

    /**
     * Opens the text box in place of the canvas.
     */
    public final void show() {
        Theme theme = Theme.getInstance();
        String title = contact != null ? contact.getShownName() : (recipientId != null ? recipientId : "");
        if (replyTarget != null || mode == 2) {
            title = theme.getString("%TXT_WHATS_ON_MIND%");
        }
        Display display = Display.getDisplay(AppMIDlet.getInstance());
        if (textBox == null) {
            previousDisplay = display.getCurrent();
        }
        textBox = new TextBox(title, text, 1000, 0);
        if (previousMessage.length() > 0 && replyTarget == null && mode != 2) {
            textBox.setTicker(new Ticker(previousMessage));
        }
        sendCommand = new Command(theme.getString("%TXT_SEND%"), Command.OK, 1);
        cancelCommand = new Command(theme.getString("%TXT_CANCEL%"), Command.BACK, 2);
        emoticonsCommand = new Command(theme.getString("%TXT_EMOTICONS%"), Command.SCREEN, 3);
        quickTextsCommand = new Command(theme.getString("%TXT_QUICKTEXTS%"), Command.SCREEN, 4);
        textBox.addCommand(sendCommand);
        textBox.addCommand(cancelCommand);
        textBox.addCommand(emoticonsCommand);
        textBox.addCommand(quickTextsCommand);
        textBox.setCommandListener(this);
        display.setCurrent(textBox);
    }

    public final void commandAction(Command command, Displayable displayable) {
        text = textBox.getString();
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previousDisplay);
        textBox = null;
        previousDisplay = null;
        int code;
        if (command == sendCommand) {
            code = replyTarget != null ? 6 : (mode == 2 ? 8 : 4);
        } else if (command == cancelCommand) {
            code = replyTarget != null ? 7 : (mode == 2 ? 9 : 5);
        } else if (command == emoticonsCommand) {
            code = 2;
        } else {
            code = 3;
        }
        listener.onEvent(new UiEvent(null, code, text));
    }

    public static void cinitclone() {
    }

    public static void clears() {
    }
}
