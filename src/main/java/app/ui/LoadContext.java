package app.ui;

/**
 * The content of the loading screens: a logo panel, a status text and a progress bar.
 */
public final class LoadContext extends StyledPanel {

    static {
        Static.regClass(16);
        cinitclone();
    }

    public LoadContext(String id, AlertSource listener) {
        super(id, listener);
    }

    /**
     * The progress bar, the child with id "progress".
     */
    public final ProgressBar getListener() {
        return (ProgressBar) find("progress");
    }

    public static void cinitclone() {
    }

    public static void clears() {
    }
}
