/*
 * Calls app.poll with one fixed parameter table on its own thread, pausing up to five seconds
 * between calls until abort sets the flag and wakes the pause.
 */
package app.ui;

import com.ralnerex.messenger.Session;

import java.util.Hashtable;

public final class Poller extends Thread {
	private boolean aborted;
	private final Hashtable params;
	private final Session app;

	public Poller(Session app, Hashtable params) {
		this.app = app;
		aborted = false;
		this.params = params;
	}

	public final synchronized void abort() {
		aborted = true;
		notifyAll();
	}

	public final void run() {
		while (true) {
			app.poll(params);
			synchronized (this) {
				try {
					wait(5000L);
				} catch (InterruptedException ex) {
				}
				// Checked only after a poll and a pause, so the loop always polls at least once.
				if (aborted)
					break;
			}
		}
	}
}
