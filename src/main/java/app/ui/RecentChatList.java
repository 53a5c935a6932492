/*
 * Keeps the recent chats as one root list ordered by ChatComparator, with a placeholder row
 * whenever it holds no chats. List state 0 means only the placeholder is present. Adding a chat
 * removes it and moves to state 2, and clearing or removing the last chat brings it back.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Vector;

import com.ralnerex.messenger.Theme;

public final class RecentChatList extends BuddyList {
    private final PlaceholderChat emptyPlaceholder = new PlaceholderChat(Theme.getInstance().getString("%TXT_EMPTY_RECENT_CHAT_LIST%"));

    public RecentChatList(final String name) {
        super(name, new ChatComparator(), null);
        emptyPlaceholder.setOwner(this);
        items.add(emptyPlaceholder);
        // state 0 shows the empty placeholder
        setListState(0);
    }

    public final void addChat(final Contact conv) {
        if (getListState() == 0) {
            setListState(2);
            items.remove(emptyPlaceholder);
        }

        // Plain contacts are wrapped in a DelegatingConversation tied to this list; unread chats
        // also raise unreadCount.
        DelegatingConversation chat = conv instanceof DelegatingConversation
        ? (DelegatingConversation) conv : new DelegatingConversation(conv, this);

        items.add(chat);
        itemCount++;
        chat.setParentList(this);

        if (chat.hasUnread()) {
            unreadCount++;
        }
        // During a batch update the view is not refreshed for each chat.
        if (!batchUpdate && parentView != null) {
            parentView.refresh(false);
        }
    }
    
    public final void clear() {
        super.clear();
        items.add(emptyPlaceholder);
        setListState(0);
    }
    
	public final int getKind() {
		return 0;
	}

	/**
	 * An open list reports one more than size(), so 3 gives 4; a closed list reports 1.
	 */
	public final int getItemCount(final boolean treeView) {
		return isOpen() ? size() + 1 : 1;
	}

	/**
	 * The placeholder sits in items, so this is false even when no chats are shown.
	 */
	public final boolean isEmpty() {
		return items.isEmpty();
	}

	public final boolean removeChat(final Contact chat) {
		final boolean success = super.removeChat(chat);
		if (success && items.isEmpty() && getListState() != 0) {
			items.add(emptyPlaceholder);
			setListState(0);
		}
		return success;
	}

	public final Cacheable getFirstChat() {
		return (Cacheable) items.firstElement();
	}
	
	public final Vector getChildren() {
	    final Vector children = new Vector(1);
	    children.addElement(this);
		return children;
	}

	public final boolean isRoot() {
		return true;
	}

	/**
	 * Null gives 0 and an absent chat gives -1; otherwise the position is found by identity.
	 */
	public final int indexOfChat(final Cacheable chat, final boolean delegating) {
		if (null == chat) {
			return 0;
		}
		int i = 0;

		if (!items.contains(chat)) {
			return -1;
		}

		for (final Enumeration elements = items.elements(); elements
				.hasMoreElements(); i++) {
			if (elements.nextElement() == chat) {
				return i;
			}
		}
		return i;
	}
}
