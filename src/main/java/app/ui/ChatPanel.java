package app.ui;

import com.ralnerex.messenger.Conversation;
import com.ralnerex.messenger.MessengerApp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A chat tab: the lines of one conversation, and with direct text input an inline field under them
 * that keys type into. FIRE sends the typed text as event 23.
 */
public final class ChatPanel extends MessageItem {

    private final ChatInputField input;
    private boolean inputVisible;
    private boolean pending = true;

    public ChatPanel(String id, String title, AlertSource listener) {
        super(id, title, title, listener);
        input = new ChatInputField("chatinput", "", listener);
        input.setParent(this);
    }

    public final ChatInputField getInput() {
        return input;
    }

    public final void setInputVisible(boolean visible) {
        inputVisible = visible;
        input.setFocused(visible);
    }

    public final boolean hasDraft() {
        return input.getText().length() > 0;
    }

    /**
     * Whether the chat is still to be entered in the recent chats.
     */
    public final boolean isPending() {
        return pending;
    }

    public final void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * A chat with lines in it counts for the recent chats.
     */
    public final boolean isReady() {
        return !getItems().isEmpty();
    }

    /**
     * A one-to-one chat with lines in it is among the recent chats; a conference is not.
     */
    public final boolean isRecent() {
        return isReady() && getAttachment() instanceof Conversation && ((Conversation) getAttachment()).getContact() != null;
    }

    public final boolean handleCommand(int keyCode, int action) {
        if (!MessengerApp.getInstance().getSettings().isDirectTextInput() || input.isLocked()) {
            return super.handleCommand(keyCode, action);
        }
        if (action == Canvas.FIRE && inputVisible) {
            if (hasDraft()) {
                listener.onEvent(new UiEvent(this, 23, input.getText()));
            }
            return false;
        }
        if (keyCode > 0 && !input.handleCommand(keyCode, action)) {
            setInputVisible(true);
            return false;
        }
        return super.handleCommand(keyCode, action);
    }

    public void PAINT(Graphics g) {
        super.PAINT(g);
        if (inputVisible) {
            if (input.getWidth() != width) {
                input.onResize(width);
            }
            input.posX = posX;
            input.posY = posY + height - input.getHeight();
            input.PAINT(g);
        }
    }
}
