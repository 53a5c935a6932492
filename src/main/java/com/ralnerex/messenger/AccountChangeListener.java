package com.ralnerex.messenger;

import app.ui.UserAccount;

/**
 * A listener interface for receiving events regarding changes to a
 * <code>UserAccount</code>.
 */
public interface AccountChangeListener {
    /**
     * Called when the specified account changed.
     *
     * @param account the <code>UserAccount</code> that changed.
     */
    void onContactChanged(UserAccount account);
}
