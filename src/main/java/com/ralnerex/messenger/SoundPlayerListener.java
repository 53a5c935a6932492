/*
 * Releases a player's resources when it reaches end of media or is stopped, so it must be
 * prefetched again before its next start.
 */
package com.ralnerex.messenger;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayerListener implements PlayerListener {

  SoundPlayerListener(SoundManager soundManager) {
    
  }
  
  public final void playerUpdate(Player player, String event, Object data) {
    if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event)) {
      player.deallocate();
    }
  }

}
