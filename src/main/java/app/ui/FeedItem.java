package app.ui;

/**
 * A contact's latest lifestream post shown in the chat with that contact: two lines of the post
 * while collapsed, the whole post once its details are shown.
 */
public final class FeedItem extends TextBlock {

    private boolean expanded;

    public FeedItem(MessageEnvelope post, AlertSource listener) {
        super("feed", post.getExtra("from.name") + ": " + post.getExtra("body"), listener);
        setFocusable(true);
        setMaxLines(2);
    }

    public final boolean isExpanded() {
        return expanded;
    }

    public final void toggleDetails() {
        expanded = !expanded;
        setMaxLines(expanded ? -1 : 2);
        setText(getText());
    }
}
