/*
 * On its own thread, registers the owner as a FileBrowser listener and then browses the current
 * directory again; registering first lets the owner get notified about this browse.
 */
package com.ralnerex.messenger;

import app.ui.FileBrowser;
import app.ui.FileNode;

public final class RefreshThread extends Thread {
    private final ActionController owner;

    RefreshThread(ActionController owner) {
        this.owner = owner;
    }

    public final void run() {
        FileBrowser.getInstance().addListener(owner);

        FileNode currentDir = FileBrowser.getInstance().getCurrentDir();

        FileBrowser.getInstance().browse(currentDir);
    }

}
