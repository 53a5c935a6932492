/*
 * Runs the language-list download on its own thread. When the controller's loader has no query
 * yet, it gathers the device name, the app version joined with the build, and the left and right
 * soft-key codes, and has a query built from them. It then calls loadMatrix with the context's
 * progress listener. The run counts as loaded only when at least one file name came back and no
 * SecurityException or IOException escaped. abort() only sets a flag, which run reads once after
 * the download; if the flag is set, run skips the final 100% step and the navigator callback, and
 * otherwise it reports the result through onLanguageChanged.
 */
package com.ralnerex.messenger;

import app.ui.LoadContext;

import java.io.IOException;

public final class LanguageLoadThread extends Thread {
    private final MessengerApp controller;
    private final LoadContext context;
    private boolean aborted;

    public LanguageLoadThread(final MessengerApp controller, final LoadContext context) {
        this.controller = controller;
        this.aborted = false;
        this.context = context;
    }

    /**
     * Does not stop loadMatrix; it only keeps run from reporting progress or a result once the
     * download ends.
     */
    public synchronized void abort() { this.aborted = true; }

    public void run() {
        this.context.getListener().setProgress(0);
        final LanguageLoader loader = this.controller.getLanguageLoader();
        boolean loaded = false;
        try {
            // loadMatrix passes I/O errors on without declaring them
            if (false) {
                throw (IOException) null;
            }
            boolean functionalResult = true;
            if (!loader.hasQuery()) {
                final String build = Theme.getInstance().getString("build");
                final String version = new StringBuffer().append(AppMIDlet.getInstance().getAppProperty("MIDlet-Version")).append("-").append(build).toString();
                final String device = Theme.getInstance().getString("device");
                final String leftKey = Integer.toString(this.controller.getSettings().getLeftKey());
                final String rightKey = Integer.toString(this.controller.getSettings().getRightKey());
                MessengerApp.languageLoaderOf(this.controller).buildQuery(device, version, leftKey, rightKey);
            }
            loader.loadMatrix(this.context.getListener());
            // An empty file list counts as failure, as does a SecurityException or I/O error, each
            // of which leaves loaded false.
            if (loader.getFiles().isEmpty()) {
                functionalResult = false;
            }
            loaded = functionalResult;
        }
        catch (SecurityException ex3) {
        }
        catch (IOException ex) {}
        final boolean wasAborted;
        synchronized (this) {
            wasAborted = this.aborted;
        }
        if (!wasAborted && loaded) {
            this.context.getListener().setProgress(100);
            try {
                Thread.sleep(500L);
            }
            catch (InterruptedException ex2) {}
        }
        if (!wasAborted) {
            MessengerApp.navigatorOf(this.controller).onLanguageChanged(loaded);
        }
    }
}
