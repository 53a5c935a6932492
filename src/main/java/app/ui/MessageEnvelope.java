/*
 * Holds one message: its id, date, sender, receiving account and a tree of extras. getExtra reads
 * the extras tree through dotted paths, whose Hashtables and Vectors can be nested. The read flag
 * is the only mutable field, and it is accessed under the object lock. equals and hashCode use
 * key, date, session and sender, but neither the extras nor the read flag.
 */
package app.ui;

import java.util.Hashtable;
import java.util.Vector;

public final class MessageEnvelope {

    private final String key;
    private final long date;
    private final Contact sender;
    private final UserAccount session;
    private final Hashtable extras;
    private boolean read;

    public MessageEnvelope(String key, long date, Contact sender, UserAccount session, Hashtable extras) {
        if (session == null || extras == null) {
            throw new IllegalArgumentException("session and extras cannot be null");
        }
        this.key = key;
        this.date = date;
        this.sender = sender;
        this.session = session;
        this.extras = extras;
    }

    /**
     * The cast means the extra found must be a String or null.
     */
    public final String getExtra(String key) {
        if (key == null) {
            return null;
        }
        return (String) lookup(key, extras);
    }

    /**
     * Takes the first dotted segment and an optional [n] index, then selects element n when the
     * value is a Vector. It recurses into a Hashtable with the rest of the path. Example: for
     * "items[1].body", elem is "items" and start is 1, so the second Vector element is taken and
     * "body" is looked up in it. A bare name on a Vector yields element 0.
     */
    private Object lookup(String key, Hashtable map) {
        String elem = key.substring(0, (key.indexOf(".") != -1) ? key.indexOf(".") : key.length());
        // look for array
        int start = 0;
        int idx = elem.indexOf("[");
        if (idx != -1) {
            start = Integer.parseInt(elem.substring(idx + 1, elem.indexOf("]")));
            elem = elem.substring(0, idx);
        }
        Object obj = map.get(elem);
        
        // An empty string counts as absent.
        if (obj instanceof String && "".equals(obj)) {
            return null;
        }
        if (obj instanceof Vector) {
            Vector dataArray = (Vector) obj;
            if (start < dataArray.size()) {
                obj = dataArray.elementAt(start);
            } else {
                obj = null;
            }
        } else if (start > 0) {
            obj = null;
        }
        if (obj instanceof Hashtable) {
            idx = key.indexOf(".");
            if (idx != -1) {
                obj = lookup(key.substring(idx + 1), (Hashtable) obj);
                return obj;
            }
            // A Hashtable with no path left after it is not returned, so only leaf values come
            // out.
            obj = null;
        }
        return obj;
    }

    public final synchronized boolean isRead() {
        return read;
    }

    public final synchronized void setRead(boolean read) {
        this.read = read;
    }

    public final String getId() {
        return key;
    }

    public final long getDate() {
        return date;
    }

    public final Contact getSender() {
        return sender;
    }

    public final UserAccount getSession() {
        return session;
    }

    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MessageEnvelope other = (MessageEnvelope) obj;
        if (this.key != other.key && (this.key == null || !this.key.equals(other.key))) {
            return false;
        }
        if (this.date != other.date) {
            return false;
        }
        if (this.session != other.session && (this.session == null || !this.session.equals(other.session))) {
            return false;
        }
        if (this.sender != other.sender && (this.sender == null || !this.sender.equals(other.sender))) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int hash = 5;
        hash = 23 * hash + (this.key != null ? this.key.hashCode() : 0);
        hash = 23 * hash + (int) (this.date ^ (this.date >>> 32));
        hash = 23 * hash + (this.session != null ? this.session.hashCode() : 0);
        hash = 23 * hash + (this.sender != null ? this.sender.hashCode() : 0);
        return hash;
    }
}
