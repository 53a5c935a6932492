package app.ui;

import java.util.Vector;

/**
 * Runs its tasks one at a time, in the order added, on one QueueRunner thread that lives while
 * tasks are waiting.
 */
public final class TaskQueue {
    private final Vector tasks = new Vector();
    private QueueRunner runner;

    public synchronized void add(Runnable task) {
        tasks.addElement(task);
        if (runner == null) {
            runner = new QueueRunner(this);
            runner.start();
        }
    }

    /**
     * Drops the tasks not yet started; the running one finishes.
     */
    public synchronized void clear() {
        tasks.removeAllElements();
    }

    private synchronized Runnable next() {
        if (tasks.isEmpty()) {
            runner = null;
            return null;
        }
        Runnable task = (Runnable) tasks.firstElement();
        tasks.removeElementAt(0);
        return task;
    }

    static Runnable take(TaskQueue queue) {
        return queue.next();
    }
}
