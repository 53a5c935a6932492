/*
 * Logs the account in through the dialog, refreshing the dialog first only when the settings
 * report a saved session.
 */
package com.ralnerex.messenger;

public final class StatusUpdateTask implements Runnable {
    private final Account account;

    StatusUpdateTask(ActionController owner, Account account) {
        this.account = account;
    }

    public final void run() {
        boolean settingsReady = MessengerApp.getInstance().getSettings().hasSavedSession();
        if (settingsReady) {
            MessengerApp.getInstance().getDialog().refresh();
        }
        MessengerApp.getInstance().getDialog().login(account);
    }

}
