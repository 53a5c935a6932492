package app.ui;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A bounded cache. A byte[] weighs its length and anything else weighs 1; above maxSize the
 * least recently used entries are dropped. ImageCache keeps 250 KB of image data in one and 50
 * scaled images in another.
 */
public final class ObjectCache {

    private final int maxSize;
    private final Hashtable entries = new Hashtable();
    /** Keys, least recently used first. */
    private final Vector order = new Vector();
    private int size;

    public ObjectCache(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized Object get(String key) {
        Object value = entries.get(key);
        if (value != null) {
            order.removeElement(key);
            order.addElement(key);
        }
        return value;
    }

    /**
     * A null value removes the key.
     */
    public synchronized void put(String key, Object value) {
        Object old = entries.remove(key);
        if (old != null) {
            order.removeElement(key);
            size -= weigh(old);
        }
        if (value == null) {
            return;
        }
        entries.put(key, value);
        order.addElement(key);
        size += weigh(value);
        while (size > maxSize && order.size() > 1) {
            Object eldest = order.elementAt(0);
            order.removeElementAt(0);
            size -= weigh(entries.remove(eldest));
        }
    }

    public synchronized void clear() {
        entries.clear();
        order.removeAllElements();
        size = 0;
    }

    private static int weigh(Object value) {
        return value instanceof byte[] ? ((byte[]) value).length : 1;
    }
}
