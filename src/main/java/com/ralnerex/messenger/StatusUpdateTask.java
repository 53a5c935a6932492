package com.ralnerex.messenger;

public final class StatusUpdateTask implements Runnable {
    private final Account screen;

    StatusUpdateTask(ActionController owner, Account screen) {
        this.screen = screen;
    }

    /**
     * Pending config is flushed only once settings are ready, and the account update runs either
     * way.
     */
    public final void run() {
        boolean settingsReady = MessengerApp.getInstance().getSettings().hasSavedSession();
        if (settingsReady) {
            MessengerApp.getInstance().getDialog().refresh();
        }
        MessengerApp.getInstance().getDialog().login(screen);
    }

}
