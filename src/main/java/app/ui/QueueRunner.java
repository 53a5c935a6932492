package app.ui;

/**
 * Runs the tasks taken from the given queue until it returns null.
 */
public final class QueueRunner extends Thread {

    private final TaskQueue owner;

    QueueRunner(TaskQueue queue) {
        owner = queue;
    }

    /**
     * Ends when take returns null. Tasks run one at a time on this thread.
     */
    public final void run() {
        Runnable task = null;
        while ((task = TaskQueue.take(owner)) != null) {
            task.run();
        }
    }
}
