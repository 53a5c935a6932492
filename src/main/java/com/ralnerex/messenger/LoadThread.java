/*
 * Loads a language on a background thread and reports progress to the bar held by navigator screen
 * 8's LoadContext. If it runs out of memory it shows the out-of-memory display and returns early,
 * so the bar is never set to 100.
 */
package com.ralnerex.messenger;

import app.ui.LoadContext;
import app.ui.ProgressBar;

public final class LoadThread extends Thread {
    private final ActionController owner;
    private final LanguageLoader loader;
    private final String name;

    LoadThread(ActionController owner, LanguageLoader loader, String name) {
        this.owner = owner;
        this.loader = loader;
        this.name = name;
    }

    public final void run() {
        LoadContext loadContext = (LoadContext) ActionController.getNavigator(owner).getScreen(8).getContent();
        ProgressBar listener = loadContext.getListener();
        try {
            loader.loadLanguage(owner, name, listener);
        } catch (OutOfMemoryError ome) {
            ActionController.getApp(owner).getDisplay().showOutOfMemory();

            return;
        }
        listener.setProgress(100);
    }

}
