/*
 * Loads AnimatedIcon objects one at a time on a single worker thread owned by a lazily created
 * singleton. enqueue appends an icon and starts the worker if none is running; the worker loads
 * the first pending icon, moves it to the done list and repeats. When nothing is pending it
 * expires finished icons while free memory is low, sleeps 200 ms, then rechecks under the lock and
 * clears worker before exiting, so a later enqueue starts a new thread.
 */
package com.ralnerex.messenger;

import app.ui.AnimatedIcon;
import app.ui.Static;

import java.util.Vector;

public final class BackgroundTaskQueue implements Runnable {

    private Vector pendingTasks = new Vector();
    private Vector doneTasks = new Vector();
    private Thread worker;
    private static BackgroundTaskQueue instance;

    static {
        Static.regClass(9);
        cinitclone();
    }

    private BackgroundTaskQueue() {

    }

    public static synchronized BackgroundTaskQueue getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskQueue();
        }
        return (instance);
    }

    public void run() {
        while (true) {
            if (pendingTasks.isEmpty()) {
                // With no pending tasks, expire stale finished tasks
                // while free memory is low.
                System.gc();
                for (int i = 0; i < doneTasks.size(); i++) {
                    // Expiry stops at the first check where free memory is back at or above 5120
                    // bytes.
                    if (Runtime.getRuntime().freeMemory() < 5120L) {
                        AnimatedIcon ic = (AnimatedIcon) doneTasks.elementAt(i);
                        boolean expired = ic.expireIfStale();
                        if (expired) {
                            doneTasks.removeElement(ic);
                            System.gc();
                        }
                    } else {
                        break;
                    }

                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {

                }
                // The recheck and the clearing of worker share enqueue's lock, so an icon added
                // during the sleep is either picked up here or starts a fresh worker.
                synchronized (this) {
                    if (!pendingTasks.isEmpty()) {
                        continue;
                    }
                    worker = null;
                }
                break;
            }
            AnimatedIcon ic = (AnimatedIcon) pendingTasks.firstElement();
            ic.load();
            pendingTasks.removeElement(ic);
            doneTasks.addElement(ic);
        }
    }

    public synchronized void enqueue(final AnimatedIcon icon) {
        pendingTasks.addElement(icon);
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    public static void cinitclone() {

    }

    public static void clears() {
      instance = null;
    }

}
