/*
 * Sign-in timeout check run by a Timer. If the refresh timer is still set and the navigator shows
 * screen 12, it disconnects and raises a timeout warning alert. It cancels the refresh in every
 * case.
 */
package com.ralnerex.messenger;

import app.ui.NotificationItem;

import java.util.TimerTask;

public final class SignInTimeoutTask extends TimerTask {
    private final ActionController owner;

    SignInTimeoutTask(ActionController owner) {
        this.owner = owner;
    }

    public final void run() {
        if (ActionController.getApp(owner).getRefreshTimer() != null) {
            if (ActionController.getNavigator(owner).getCurrentScreen() == 12) {
                ActionController.runDisconnect(owner);
                ActionController.getAlerts(owner).showAlert(new NotificationItem("sigin_timeout", ActionController.getLocalizer(owner).getString("%TXT_TIMEOUT%"), ActionController.getLocalizer(owner).getString("%TXT_SIGNIN_TIMEOUT%"), "warning", 0, owner, null));
            }
        }
        ActionController.getApp(owner).cancelRefresh();
    }

}
