package com.ralnerex.messenger;

import app.ui.TaskQueue;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Fetches the image data ImageCache asks for, one URL at a time on a single worker thread.
 */
public final class ImageLoader {

    private final ImageCache owner;
    /** URL to the Integer count of failed fetches. */
    private final Hashtable failures = new Hashtable();
    /** URLs scheduled and not yet done. */
    private final Vector queue = new Vector();
    private final TaskQueue tasks = new TaskQueue();

    ImageLoader(ImageCache owner) {
        this.owner = owner;
    }

    /**
     * A URL already queued, or one that has failed three times, is not scheduled again.
     */
    public synchronized void schedule(String url) {
        Integer failed = (Integer) failures.get(url);
        if (queue.contains(url) || (failed != null && failed.intValue() >= 3)) {
            return;
        }
        queue.addElement(url);
        tasks.add(new ImageFetchTask(this, url, failed));
    }

    static ImageCache getOwner(ImageLoader loader) {
        return loader.owner;
    }

    static Hashtable getFailures(ImageLoader loader) {
        return loader.failures;
    }

    static Vector getQueue(ImageLoader loader) {
        return loader.queue;
    }
}
