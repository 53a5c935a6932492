/*
 * Hands emoticon pack loads and pack-size queries to AsyncLoad and PackSizeQuery objects, which
 * are started at once, and keeps a loading flag that they read and set through static accessors.
 * The emoticon base path is built lazily from the configured resource URL and cached in a static
 * field that the static initialiser and clears both reset.
 */
package com.ralnerex.messenger;

import app.ui.AlertSource;
import app.ui.AppConfig;
import app.ui.Static;

/**
 * Helper object for loading emoticons.
 */
public final class EmoticonLoader {

    public static String emoticonPath;

    static {
        Static.regClass(1);
        cinitclone();
    }

    /**
     * Volatile, so a change made on one thread is seen by the others without a lock.
     */
    private volatile boolean loading = false;

    private synchronized boolean isLoadingDone() {
    	return (false);
    }

    public void loadAsync(final AlertSource source, final String file) {
    	AsyncLoad loader = new AsyncLoad(this, file, source);
    	loader.start();
    }

    public void checkSizeAsync(final AlertSource source, final String file) {
    	PackSizeQuery loader = new PackSizeQuery(this, file, source);
    	loader.start();
    }

    static boolean isLoading(final EmoticonLoader emoticonLoader) {
        return emoticonLoader.loading;
    }

    static boolean setLoading(final EmoticonLoader emoticonLoader, final boolean loading) {
        emoticonLoader.loading = loading;
        return loading;
    }

    static boolean checkLoadingDone(final EmoticonLoader emoticonLoader) {
        return emoticonLoader.isLoadingDone();
    }

    public static void cinitclone() {
        // Worked out on first use: a restart re-runs this before AppConfig has its MIDlet.
        emoticonPath = null;
    }

    /** The configured resource URL followed by "/emos/". */
    static String getEmoticonPath() {
        // Resetting to null makes the next call rebuild the path, e.g. a resource URL "X" gives
        // "X/emos/".
        if (emoticonPath == null) {
            emoticonPath = AppConfig.getInstance().getResourceUrl() + "/emos/";
        }
        return emoticonPath;
    }

    public static void clears() {
        emoticonPath = null;
    }

}
