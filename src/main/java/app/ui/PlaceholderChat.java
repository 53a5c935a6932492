package app.ui;

/**
 * The one row of an empty recent chats list, showing a text.
 */
public final class PlaceholderChat implements Cacheable {
    private final String text;
    private RecentChatList owner;

    public PlaceholderChat(String text) {
        this.text = text;
    }

    public void setOwner(RecentChatList owner) {
        this.owner = owner;
    }

    public RecentChatList getOwner() {
        return owner;
    }

    public String getText() {
        return text;
    }
}
