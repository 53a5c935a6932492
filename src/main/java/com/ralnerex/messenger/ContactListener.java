/*
 * Callback interface receiving the UserAccount of a contact that was added or removed.
 */
package com.ralnerex.messenger;

import app.ui.UserAccount;

public interface ContactListener
{
  void onContactAdded(UserAccount account);

  void onContactRemoved(UserAccount account);
}
