package app.ui;

/**
 * A contact-list entry that runs an action when chosen.
 */
public interface ActionEntry {

    void open();
}
