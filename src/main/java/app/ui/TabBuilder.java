package app.ui;

import com.ralnerex.messenger.MessageRole;

import java.util.Enumeration;

/**
 * Builder for hierarchical structures of tabs.
 */
public final class TabBuilder implements GroupingStrategy {
    private ItemComparator owner;

    /**
     * Constructor for the <code>TabBuilder</code> class.
     *
     * @param owner owner of the builder
     * @throws IllegalArgumentException if <var>owner</var> is <var>null</var>
     */
    public TabBuilder(ItemComparator owner) {
        if (owner == null) {
            throw new IllegalArgumentException();
        }
        this.owner = owner;
    }

    /**
     * Adds the default tabs to start working with.
     *
     * @param parent the tabs parent
     */
    public void addDefaultTabs(BuddyList parent) {
        // DEFAULT is created first, then SPECIAL. SPECIAL starts collapsed, the same rule attachTo
        // uses for tabs it creates.
        MessageRole role = MessageRole.DEFAULT;
        BuddyList tab = new BuddyList(role.getName(), owner, parent);
        tab.setKind(1);
        tab.setData(role);
        parent.addChild(tab);

        role = MessageRole.SPECIAL;
        tab = new BuddyList(role.getName(), owner, parent);
        tab.setKind(1);
        tab.setData(role);
        tab.setOpen(false);
        parent.addChild(tab);
    }

    /**
     * Attaches an item to a tab based on the role of the item.
     *
     * @param item the item to attach
     * @param siblings the tabs to where the item should be attached
     * @param parent the parent list
     */
    public void attachTo(Contact item, SortedElementSet siblings, BuddyList parent) {
        // Any role other than SPECIAL goes to the DEFAULT tab.
        MessageRole role = item.getRole() == MessageRole.SPECIAL ? MessageRole.SPECIAL : MessageRole.DEFAULT;

        Enumeration items = siblings.elements();
        while (items.hasMoreElements()) {
            BuddyList tab = (BuddyList)items.nextElement();
            MessageRole srole = (MessageRole)tab.getData();
            if (srole == role) {
                tab.addContact(item);
                return;
            }
        }

        // tab for item type does not exist yet
        BuddyList tab = new BuddyList(role.getName(), owner, parent);
        tab.setKind(1);
        tab.setData(role);
        tab.setOpen(role != MessageRole.SPECIAL);
        parent.addChild(tab);
        tab.addContact(item);
    }

    /**
     * Returns the comparison result of two tabs.
     *
     * @param current the current tab
     * @param existing an existing tab
     */
    public int compareTabs(Object current, Object existing) {
        // DEFAULT sorts before SPECIAL and equal roles give 0. Every other pair gives 1, so
        // SPECIAL against DEFAULT also gives 1.
        MessageRole r1 = (MessageRole)((BuddyList)current).getData();
        MessageRole r2 = (MessageRole)((BuddyList)existing).getData();
        if (r1 == MessageRole.DEFAULT && r2 == MessageRole.SPECIAL) {
            return -1;
        }
        if (r1 == r2) {
            return 0;
        }
        return 1;
    }
}
