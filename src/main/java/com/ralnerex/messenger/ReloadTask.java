/*
 * Runnable that logs the current account in again through the application's dialog.
 */
package com.ralnerex.messenger;

public final class ReloadTask implements Runnable {

    ReloadTask(final ActionController controller) {
    }

    public final void run() {
        final MessengerApp app = MessengerApp.getInstance();
        app.getDialog().login(app.getAccount());
    }

}
