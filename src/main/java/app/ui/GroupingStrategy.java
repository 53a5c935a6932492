package app.ui;

/**
 * How a contact list is split into child lists (tabs, groups or accounts).
 */
public interface GroupingStrategy {

    /**
     * Creates the child lists that exist from the start.
     */
    public void addDefaultTabs(BuddyList root);

    /**
     * Places item into the fitting child list among siblings, creating it under parent if missing.
     */
    public void attachTo(Contact item, SortedElementSet siblings, BuddyList parent);

    /**
     * Orders two child lists.
     */
    public int compareTabs(Object current, Object existing);
}
