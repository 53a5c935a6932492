package app.ui;

/**
 * Rebuilds the posts of a lifestream panel when its delayed refresh fires.
 */
public final class RebuildTask implements Runnable {

    private final LifestreamPanel panel;

    RebuildTask(final LifestreamPanel panel) {
        this.panel = panel;
    }

    public final void run() {
        LifestreamPanel.triggerRebuild(panel);
    }

}
