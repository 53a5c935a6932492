package app.ui;

import java.util.Vector;

/**
 * Holds objects in the order they were pushed: pop returns the oldest one, so each reply pairs
 * with the request pushed first.
 */
public final class ObjectStack {

    private final Vector items = new Vector();

    public synchronized void push(Object o) {
        items.addElement(o);
    }

    /**
     * The oldest object, or null when empty.
     */
    public synchronized Object pop() {
        if (items.isEmpty()) {
            return null;
        }
        Object o = items.elementAt(0);
        items.removeElementAt(0);
        return o;
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }
}
