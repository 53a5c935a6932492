/*
 * Off the caller's thread, makes the contact the app's current screen and then sends the request
 * bytes to it through the dialog, which reports to the given progress bar. The constructor's
 * gateway and progress become channel and callback.
 */
package com.ralnerex.messenger;

import app.ui.ByteData;
import app.ui.Contact;
import app.ui.ProgressBar;

public final class SessionThread extends Thread {
    private final ActionController owner;
    private final Contact channel;
    private final ByteData request;
    private final ProgressBar callback;

    SessionThread(ActionController owner, Contact gateway, ByteData request, ProgressBar progress) {
        this.owner = owner;
        channel = gateway;
        this.request = request;
        callback = progress;
    }

    public final void run() {
        ActionController.getApp(owner).setCurrentScreen(channel);
        ActionController.getApp(owner).getDialog().send(request, channel, callback);
    }

}
