/*
 * Keeps one shared table of event counts, created lazily by getInstance. trackEvent and getCount
 * are synchronized, so updates from different threads are not lost. clears drops the instance, and
 * the next getInstance starts again with empty counts.
 */
package com.ralnerex.messenger;

import app.ui.Static;

import java.util.Hashtable;

/**
 * Counts how often each tracked user action happened in this run.
 */
public final class Analytics {

    private static Analytics instance;

    private final Hashtable counts = new Hashtable();

    static {
        Static.regClass(10);
        cinitclone();
    }

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public final synchronized void trackEvent(String name) {
        Integer count = (Integer) counts.get(name);
        // The first event for a name stores 1; each later one replaces the stored value with a new
        // Integer one higher.
        counts.put(name, new Integer(count == null ? 1 : count.intValue() + 1));
    }

    public final synchronized int getCount(String name) {
        Integer count = (Integer) counts.get(name);
        return count == null ? 0 : count.intValue();
    }

    public static void cinitclone() {
    }

    public static void clears() {
        instance = null;
    }
}
