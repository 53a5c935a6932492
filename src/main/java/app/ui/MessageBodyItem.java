/*
 * Shows the trimmed "body" extra of a message as post content. The two-argument constructor caps
 * it at two lines.
 */
package app.ui;

public final class MessageBodyItem extends PostItem {

    public MessageBodyItem(MessageEnvelope message, AlertSource owner) {
        this(message, owner, 2);
    }

    public MessageBodyItem(MessageEnvelope message, AlertSource owner, int lines) {
        super(message, owner);
        String body = message.getExtra("body");
        // A missing body is passed on as null.
        if (body != null) {
            body = body.trim();
        }
        setContentText(body, lines);
    }
}
