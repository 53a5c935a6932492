package app.ui;

import com.ralnerex.messenger.MessageRole;

/**
 * A row of the recent chats standing for a contact of the contact list. What it shows is read
 * from that contact. By Contact.equals it never equals the contact it wraps.
 */
public final class DelegatingConversation extends Contact {
    private final Contact inner;

    public DelegatingConversation(Contact inner, RecentChatList list) {
        super(inner.getAccount(), inner.getId());
        this.inner = inner;
        setDisplayName(inner.getDisplayName());
        setParentList(list);
    }

    public Contact getInner() {
        return inner;
    }

    public Contact getContact() {
        return inner;
    }

    public boolean hasUnread() {
        return inner.isFlagged();
    }

    public void setParentList(RecentChatList list) {
        setGroup(list);
    }

    public String getDisplayName() {
        return inner.getDisplayName();
    }

    public MessageRole getRole() {
        return inner.getRole();
    }

    public String getStatusText() {
        return inner.getStatusText();
    }

    public String getLabel() {
        return inner.getLabel();
    }

    public long getTimestamp() {
        return inner.getTimestamp();
    }

    public boolean isFlagged() {
        return inner.isFlagged();
    }

    public boolean isTyping() {
        return inner.isTyping();
    }

    public long getLastSeen() {
        return inner.getLastSeen();
    }

    public String getPicture() {
        return inner.getPicture();
    }
}
