/*
 * Presents a recent chat list followed by a buddy list as one navigable list: index 0 is the
 * recent chat list itself, its chats come next, then the buddy list's items. The node attaches
 * itself to both lists, and observers and event sinks are forwarded to both.
 */
package app.ui;

import java.util.Vector;

/**
 * A node that lists the items of a recent chat list ahead of those of a buddy list.
 */
public final class ChainedNode extends BuddyList {

    private BuddyList secondary;
    private RecentChatList primary;

    /**
     * Constructor for the <code>ChainedNode</code> class.
     */
    public ChainedNode(RecentChatList primary, BuddyList secondary) {
        this.primary = primary;
        this.primary.attach(this);
        this.secondary = secondary;
        this.secondary.attach(this);
    }

    public boolean isFocusable() {
        return secondary.isFocusable();
    }

    /**
     * The recent chat list sits at 0 only while it is not empty; the two chat types are looked up
     * inside it, and other targets are offset by its item count when it has items.
     */
    public int indexOf2(Cacheable target, boolean withSeparators) {
        boolean empty = primary.isEmpty();
        if (!empty && target == primary) {
            return 0;
        }
        if (target instanceof DelegatingConversation || target instanceof PlaceholderChat) {
            return primary.indexOfChat(target, withSeparators);
        }
        return empty ? secondary.indexOf2(target, withSeparators) : primary.getItemCount(withSeparators) + secondary.indexOf2(target, withSeparators);
    }

    public Cacheable nextAfter(Cacheable item) {
        if (item == primary) {
            return secondary.getPrimary();
        }
        return secondary.nextAfter(item);
    }

    public Cacheable previousBefore(Cacheable item) {
        if (item == primary) {
            return null;
        }
        return secondary.previousBefore(item);
    }

    public void addObserver(Container observer) {
        primary.addObserver(observer);
        secondary.addObserver(observer);
    }

    public void addEventSink(LabelCache sink) {
        primary.addEventSink(sink);
        secondary.addEventSink(sink);
    }

    /**
     * Returns 0 whenever the buddy list is empty, even if recent chats exist.
     */
    public int getSize(boolean countLeaves) {
        int sz = secondary.getSize(countLeaves);
        if (sz > 0) {
            sz += primary.getItemCount(countLeaves);
        }
        return sz;
    }

    public Cacheable getPrimary() {
        return primary;
    }

    public Cacheable getTail(boolean includeLeaves) {
        return secondary.getTail(includeLeaves);
    }

    public Vector getChildren() {
        Vector results = secondary.getChildren();
        results.insertElementAt(primary, 0);
        return results;
    }

    /**
     * Prefers the matching entry from the recent chat list, found by indexOf, over the chat's
     * inner contact.
     */
    public Contact resolveFor(DelegatingConversation chat) {
        Vector matches = primary.getChats();
        int located = matches.indexOf(chat);

        if (located != -1) {
            return (Contact)matches.elementAt(located);
        }

        return chat.getInner();
    }

    /**
     * With the recent list open and 4 items, indices 1 to 3 give chats 0 to 2 and index 4 maps to
     * buddy list index 0; when it is closed, index 1 maps to buddy list index 0.
     */
    public Cacheable getItemAt(int idx, boolean includeLeaves) {
        if (idx > getSize(includeLeaves)) {
            return null;
        }

        if (idx == 0) {
            return primary;
        }

        int index = 1;
        if (primary.isOpen()) {
            int itemCount = primary.getItemCount(false);
            if (idx - 1 < itemCount - 1) {
                return primary.getChatAt(idx - 1, false);
            }
            index = 1 + (itemCount - 1);
        }

        return secondary.getItemAt(idx - index, includeLeaves);
    }
    
     public int getKind() {
        return 0;
    }
}
