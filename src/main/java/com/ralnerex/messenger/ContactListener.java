package com.ralnerex.messenger;

import app.ui.UserAccount;

/**
 * Notified with the account of each contact added or removed.
 */
public abstract interface ContactListener
{
  public abstract void onContactAdded(UserAccount paramUserAccount);

  public abstract void onContactRemoved(UserAccount paramUserAccount);
}
