/*
 * Contacts are filed by group name, and a contact with no group goes into a list named by the
 * empty string. attachTo reuses a matching child list or makes one, and compareTabs orders those
 * lists by name. addDefaultTabs adds no lists.
 */
package app.ui;

import java.util.Enumeration;

/**
 * Groups contacts under one child list per contact group, titled with the group name.
 */
public final class ListBuilder implements GroupingStrategy {

    private final ItemComparator owner;

    public ListBuilder(ItemComparator owner) {
        if (owner == null) {
            throw new IllegalArgumentException();
        }
        this.owner = owner;
    }

    public void addDefaultTabs(BuddyList root) {
    }

    /**
     * Every element of siblings is cast to BuddyList, so the set must hold only such lists.
     */
    public void attachTo(Contact item, SortedElementSet siblings, BuddyList parent) {
        IdNamePair group = item.getIdName();
        String name = group != null ? group.getName() : "";
        Enumeration e = siblings.elements();
        while (e.hasMoreElements()) {
            BuddyList list = (BuddyList) e.nextElement();
            // This is a linear scan: the first sibling whose data equals the name takes the
            // contact, and it returns at once.
            if (name.equals(list.getData())) {
                list.addContact(item);
                return;
            }
        }
        // A new list keeps its name in data, so later contacts of the same group find it here and
        // compareTabs can sort it.
        BuddyList list = new BuddyList(name, owner, parent);
        list.setData(name);
        list.setKind(1);
        parent.addChild(list);
        list.addContact(item);
    }

    public int compareTabs(Object current, Object existing) {
        return ((String) ((BuddyList) current).getData()).compareTo((String) ((BuddyList) existing).getData());
    }
}
