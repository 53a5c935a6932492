/*
 * Shows one message envelope as a timestamped item, titled by the sender name stored under
 * from.name and marked with the provider's icon. Painting clears the sender contact's active flag,
 * and a pointer event of type 3 is handled as a FIRE press, which passes the envelope to the
 * parent as a UiEvent.
 */
package app.ui;

import com.ralnerex.messenger.MessengerApp;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class PostItem extends TimestampItem {
    private final MessageEnvelope envelope;

    public PostItem(MessageEnvelope envelope, AlertSource parent) {
        super(envelope.getExtra("from.name"), envelope.getDate(), parent);
        this.envelope = envelope;
        setIcon(new ImageSkin(envelope.getSession().getProvider().getKey(),
                1));
    }

    public final MessageEnvelope getEnvelope() {
        return envelope;
    }

    public final void PAINT(Graphics g) {
        Contact conv = envelope.getSender();
        if (conv != null) {
            conv.setActive(false);
        }
        super.PAINT(g);
    }

    public final void pointerEvent(int x, int y, int type) {
        // Focus is taken first, so the item is current before any FIRE is sent.
        if (isFocusable()) {
            MessengerApp.getInstance().getScreenManager().setFocus(this);
        }
        if (type == 3) {
            handleCommand(-1, Canvas.FIRE);
        }
    }

    /**
     * FIRE stops here: the envelope goes to the listener and the superclass never sees it.
     */
    public final boolean handleCommand(int keyCode, int action) {
        if (action == Canvas.FIRE) {
            listener.onEvent(new UiEvent(this,
                    1, envelope));
            return false;
        }
        return super.handleCommand(keyCode, action);
    }
}
