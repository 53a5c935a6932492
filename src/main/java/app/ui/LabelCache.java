package app.ui;

import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.Theme;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps one ListCache (the rendered text lines) per row of the contact list, and builds the texts
 * of a row. A contact that changes calls invalidate, so its lines are made again.
 */
public final class LabelCache {
    private final Hashtable caches = new Hashtable();

    /**
     * The lines cache of a row, made on first use.
     */
    public ListCache getCache(Cacheable item) {
        ListCache cache = (ListCache) caches.get(item);
        if (cache == null) {
            cache = new ListCache(item);
            caches.put(item, cache);
        }
        return cache;
    }

    /**
     * Marks the lines of a row to be made again: a contact that changed, or a node whose count
     * changed.
     */
    public void invalidate(Cacheable item) {
        ListCache cache = (ListCache) caches.get(item);
        if (cache != null) {
            cache.invalidate();
        }
        // a recent-chats row shows its contact, so it changes with it
        for (Enumeration e = caches.keys(); e.hasMoreElements();) {
            Object row = e.nextElement();
            if (row instanceof DelegatingConversation && ((DelegatingConversation) row).getInner() == item) {
                ((ListCache) caches.get(row)).invalidate();
            }
        }
    }

    public void clear() {
        caches.clear();
    }

    /**
     * The status line of a contact: status icon and role name, or the status text. With typing,
     * a contact typing now gets " ..." after it (-1 means until turned off, any other time is when
     * it ends).
     */
    public static String buildLabel(Contact contact, boolean typing) {
        String label = contact.getLabel();
        if (typing && contact.isTyping()
                && (contact.getLastSeen() == -1L || contact.getLastSeen() > System.currentTimeMillis())) {
            label = label + " ...";
        }
        return label;
    }

    /**
     * The main line of a row, cut to width: a contact's name, a node's title with
     * its count of contacts, or a placeholder's text.
     */
    public static Object[] formatText(Cacheable item, int width, boolean lifestream) {
        String text;
        Network network = null;
        if (item instanceof Contact) {
            Contact contact = (Contact) item;
            network = contact.getAccount().getProvider();
            // the status icon comes with the status label after the name
            text = contact.getShownName();
        } else if (item instanceof BuddyList) {
            BuddyList node = (BuddyList) item;
            text = node.getName() + " (" + node.getItemCount() + ")";
        } else if (item instanceof PlaceholderChat) {
            text = ((PlaceholderChat) item).getText();
        } else {
            text = String.valueOf(item);
        }
        return RichText.layout(0, Theme.getInstance(), width, text, network);
    }
}
