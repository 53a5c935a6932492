package com.ralnerex.messenger;

import app.ui.ByteData;

public final class CloseThread extends Thread {
    private final ActionController owner;
    private final ByteData request;

    CloseThread(ActionController owner, ByteData request) {
        this.owner = owner;
        this.request = request;
    }

    /**
     * The close runs on this thread, so the caller does not wait on it.
     */
    public final void run() {
        ActionController.getApp(owner).getDialog().uploadProfilePicture(request);
    }

}
