/*
 * Runs MainCanvas.initApp for its owner canvas on a thread of its own.
 */
package app.ui;

public final class WorkerThread extends Thread {
    private final MainCanvas owner;
    
    WorkerThread(MainCanvas owner) {
        this.owner = owner;
    }
    public final void run() {
        MainCanvas.initApp(owner);
    }
}
