/*
 * Plays short sounds through MMAPI players built from application resources, with one lazily
 * created instance. Theme properties fix at construction the file extension, MIME type, silent
 * mode (an empty extension), whether vibration can be used, and whether players are prefetched
 * once when created or before each play with a listener that deallocates them afterwards. getSound
 * creates and caches one player per name; playSound stops the previous player, applies the volume
 * and starts the new one.
 */
package com.ralnerex.messenger;

import app.ui.Static;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import lib.AlertType;
import lib.Display;

public final class SoundManager {

  private static SoundManager instance;
  private final boolean vibrateEnabled;
  private final String mimeType;
  private final String soundExt;
  private final boolean silent;
  private final boolean useStartPrefetch;
  private final PlayerListener playerListener;

  private Player currentPlayer = null;
  private Player[] players = new Player[0];
  private String[] playerNames = new String[0];
  private int volume = 100;
  private boolean vibrating = false;

  static {
    Static.regClass(6);
    cinitclone();
  }

  private SoundManager() {
    final Theme prefs = Theme.getInstance();
    soundExt = prefs.getProperty("soundext");
    mimeType = prefs.getProperty("soundmime");
    silent = soundExt.equals("");
    // Vibration counts as enabled only if the property is "1" and a zero-length vibrate call,
    // which also stops any running vibration, reports that the device supports it.
    vibrateEnabled = (prefs.getProperty("vibrate").equals("1")) && Display.getDisplay(AppMIDlet.getInstance()).vibrate(0);
    // Devices whose series starts with "S40" prefetch before every play and release players
    // through the listener; all others prefetch once.
    useStartPrefetch = !Theme.getInstance().getProperty("series").startsWith("S40");
    if (useStartPrefetch) {
      playerListener = null;
    } else {
      playerListener = new SoundPlayerListener(this);
    }
  }

  public static synchronized SoundManager getInstance() {
    if (instance == null) {
      instance = new SoundManager();
    }
    return instance;
  }

  public void vibrate() {
    // Vibrates for 500 ms only after setVibrating(true).
    if (vibrating) {
      Display.getDisplay(AppMIDlet.getInstance()).vibrate(500);
    }
  }

  private synchronized Player findPlayer(final String name) {
    for (int i = 0; i < playerNames.length; i++) {
      // Names match exactly, and index i of playerNames always names players[i].
      if (name.compareTo(playerNames[i]) == 0) {
        return players[i];
      }
    }
    return null;
  }

  private synchronized void storePlayer(final String name, final Player player) {
    final int len = players.length;
    // Each new sound copies both arrays into ones a slot longer, so they stay the same length.
    final Player[] temp1 = new Player[len + 1];
    final String[] temp2 = new String[len + 1];
    System.arraycopy(players, 0, temp1, 0, len);
    System.arraycopy(playerNames, 0, temp2, 0, len);
    players = temp1;
    playerNames = temp2;
    players[len] = player;
    playerNames[len] = name;
  }

  public final Object getSound(final String name) {
    if (silent) {
      return null;
    }
    try {
      Player player = findPlayer(name);
      if (player == null) {
        // The resource name is the sound name plus the extension, e.g. "msg" with "amr" gives
        // "msg.amr".
        player = Manager.createPlayer(getClass().getResourceAsStream(name + '.' + soundExt), mimeType);
        player.realize();
        if (useStartPrefetch) {
          player.prefetch();
        } else {
          player.addPlayerListener(playerListener);
        }
        storePlayer(name, player);
      }
      return player;
    } catch (MediaException ex) {
      return null;
    } catch (IOException ex) {
      return null;
    } catch (IllegalArgumentException ex) {
      // A platform without a matching sound line, or a missing resource, refuses the player.
      return null;
    }
  }

  public final synchronized void playSound(final Object soundObj) {
    // A volume of 0 mutes everything, including the alert played in silent mode.
    if (volume == 0) {
      return;
    }
    if (silent) {
      AlertType.INFO.playSound(Display.getDisplay(AppMIDlet.getInstance()));
      return;
    }
    try {
      // stop any currently running player
      if (currentPlayer != null) {
        // Stopping the previous player first means only one sound plays at a time.
        currentPlayer.stop();
        currentPlayer = null;
      }
      if (soundObj == null) {
        return;
      }
      final VolumeControl vc = (VolumeControl) ((Player) soundObj).getControl("VolumeControl");
      if (vc != null) {
        vc.setLevel(volume);
      }
      final Player player = (Player) soundObj;
      if (!useStartPrefetch) {
        // On the listener path the player was deallocated after its last play, so it must be
        // prefetched again before start.
        player.prefetch();
      }
      player.start();
      currentPlayer = player;
    } catch (MediaException ex) {
    }
  }

  public void setVolume(final int volume) {
    this.volume = volume;
  }

  public boolean isVibrateEnabled() {
    return vibrateEnabled;
  }

  public void setVibrating(final boolean vibrating) {
    this.vibrating = vibrating;
  }

  public static void cinitclone() {
    instance = null;
  }

  public static void clears() {
    instance = null;
  }

}
