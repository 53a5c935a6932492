package app.ui;

import com.ralnerex.messenger.MessageRole;
import com.ralnerex.messenger.MessengerApp;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A node of the contact tree, and at the root (BuddyList(true)) the store of every contact.
 * A node holds contacts, or child nodes made by its grouping strategy (tabs, groups, accounts).
 * The view walks the tree as rows: each child node is one row followed, while it is open, by the
 * rows under it; each contact is one row. The root itself has no row.
 */
public class BuddyList implements Cacheable, ItemComparator {
    /**
     * Contacts and child nodes, child nodes first; contacts in the order of the comparator.
     */
    protected final SortedElementSet items;
    /**
     * Contacts held directly by this node, and how many of them were unread when placed.
     */
    protected int itemCount;
    protected int unreadCount;
    /**
     * While set, changes do not redraw the view.
     */
    protected boolean batchUpdate;
    protected Container parentView;
    private final String name;
    private final ItemComparator order;
    private final BuddyList parent;
    private final boolean root;
    /**
     * Every contact of the tree; only the root has it.
     */
    private final Vector contacts;
    private GroupingStrategy strategy;
    private LabelCache sink;
    private BuddyList holder;
    private Object data;
    private int kind;
    private int listState;
    private boolean open = true;

    public BuddyList(boolean root) {
        this(null, null, null, root);
    }

    public BuddyList() {
        this(null, null, null, false);
    }

    public BuddyList(String name, ItemComparator order, BuddyList parent) {
        this(name, order, parent, false);
    }

    private BuddyList(String name, ItemComparator order, BuddyList parent, boolean root) {
        this.name = name;
        this.order = order;
        this.parent = parent;
        this.root = root;
        contacts = root ? new Vector() : null;
        items = new SortedElementSet(this);
    }

    /**
     * Child nodes in the order of the grouping strategy and before contacts; contacts in the
     * order of the comparator given to this node (insertion order without one).
     */
    public int compare(Object o1, Object o2) {
        boolean list1 = o1 instanceof BuddyList;
        boolean list2 = o2 instanceof BuddyList;
        if (list1 && list2) {
            return strategy == null ? 0 : strategy.compareTabs(o1, o2);
        }
        if (list1 || list2) {
            return list1 ? -1 : 1;
        }
        return order == null ? 0 : order.compare(o1, o2);
    }

    // ---- store (root) ----

    /**
     * The contact of that account whose id equals user ignoring case, or null.
     */
    public Contact findContact(String user, UserAccount account) {
        for (int i = 0; i < contacts.size(); i++) {
            Contact c = (Contact) contacts.elementAt(i);
            if (c.getAccount() == account && c.getId().toLowerCase().equals(user.toLowerCase())) {
                return c;
            }
        }
        return null;
    }

    public Vector getContacts() {
        return contacts;
    }

    /**
     * A copy of every contact of the store.
     */
    public Vector snapshot() {
        Vector copy = new Vector(contacts.size());
        for (int i = 0; i < contacts.size(); i++) {
            copy.addElement(contacts.elementAt(i));
        }
        return copy;
    }

    /**
     * Takes the contact out of the store and out of its node.
     */
    public void removeConversation(Contact c) {
        contacts.removeElement(c);
        if (c.getGroup() != null) {
            c.getGroup().removeChat(c);
        }
    }

    // ---- tree ----

    /**
     * Stores the contact (at the root) and places it: through the grouping strategy when this
     * node has one, else into this node, leaving the node it was in. Placing it again re-sorts it
     * after a change of name or presence.
     */
    public void addContact(Contact c) {
        if (contacts != null && !contacts.contains(c)) {
            contacts.addElement(c);
        }
        if (strategy != null) {
            strategy.attachTo(c, items, this);
            return;
        }
        BuddyList old = c.getGroup();
        if (old == this) {
            items.remove(c);
            items.add(c);
        } else {
            if (old != null) {
                old.removeChat(c);
            }
            items.add(c);
            itemCount++;
            if (c.isFlagged()) {
                unreadCount++;
            }
            c.setGroup(this);
            c.setLabelCache(getTop().sink);
        }
        changed();
    }

    /**
     * Takes the item out of this node; false when it was not here.
     */
    public boolean removeChat(Contact c) {
        if (!items.remove(c)) {
            return false;
        }
        itemCount--;
        if (c.isFlagged() && unreadCount > 0) {
            unreadCount--;
        }
        if (c.getGroup() == this) {
            c.setGroup(null);
        }
        changed();
        return true;
    }

    /**
     * Called by a contact of this node whose online state flipped: the store places it again, as
     * it may belong to another tab now.
     */
    public void onConversationChanged(Contact c) {
        BuddyList top = getTop();
        if (top.contacts != null && top.contacts.contains(c)) {
            top.addContact(c);
        }
    }

    /**
     * Sets the grouping strategy, which makes its first child nodes.
     */
    public void addBuilder(GroupingStrategy builder) {
        strategy = builder;
        builder.addDefaultTabs(this);
    }

    public void addChild(BuddyList child) {
        items.add(child);
        changed();
    }

    /**
     * Empties the tree below this node (and the store at the root) and drops the grouping
     * strategy.
     */
    public void clear() {
        items.clear();
        itemCount = 0;
        unreadCount = 0;
        strategy = null;
        if (contacts != null) {
            contacts.removeAllElements();
        }
        changed();
    }

    /**
     * Items directly in this node: child nodes and contacts.
     */
    public Vector getChildren() {
        return getChats();
    }

    /**
     * The items of this node, in order (also where getChildren is overridden).
     */
    public Vector getChats() {
        Vector v = new Vector(items.size());
        items.copyTo(v);
        return v;
    }

    public Cacheable getChatAt(int index, boolean includeLeaves) {
        return (Cacheable) getChats().elementAt(index);
    }

    public int size() {
        return items.size();
    }

    public String getName() {
        return name;
    }

    public BuddyList getParent() {
        return parent;
    }

    public boolean isRoot() {
        return root;
    }

    public int getDepth() {
        return parent == null ? 0 : parent.getDepth() + 1;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    /**
     * What the node stands for in the view: 0 recent chats, 1 status tab, 2 account.
     */
    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getKind() {
        return kind;
    }

    public void setOpen(boolean open) {
        this.open = open;
        changed();
    }

    public boolean isOpen() {
        return open;
    }

    public void setListState(int state) {
        listState = state;
    }

    public int getListState() {
        return listState;
    }

    public int getItemCount() {
        return itemCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    // ---- rows for the view ----

    /**
     * Rows this node takes: its own row, and the rows under it while open.
     */
    public int getItemCount(boolean includeLeaves) {
        return open ? 1 + getSize(includeLeaves) : 1;
    }

    /**
     * Rows under this node.
     */
    public int getSize(boolean includeLeaves) {
        return rows(includeLeaves).size();
    }

    public Cacheable getItemAt(int index, boolean includeLeaves) {
        Vector rows = rows(includeLeaves);
        return index >= 0 && index < rows.size() ? (Cacheable) rows.elementAt(index) : null;
    }

    /**
     * Row index of target, or -1.
     */
    public int indexOf2(Cacheable target, boolean includeLeaves) {
        return rows(includeLeaves).indexOf(target);
    }

    public Cacheable nextAfter(Cacheable item) {
        Vector rows = rows(true);
        int i = rows.indexOf(item);
        return i >= 0 && i + 1 < rows.size() ? (Cacheable) rows.elementAt(i + 1) : null;
    }

    public Cacheable previousBefore(Cacheable item) {
        Vector rows = rows(true);
        int i = rows.indexOf(item);
        return i > 0 ? (Cacheable) rows.elementAt(i - 1) : null;
    }

    /**
     * The first row, or null.
     */
    public Cacheable getPrimary() {
        return getItemAt(0, true);
    }

    /**
     * The last row, or null.
     */
    public Cacheable getTail(boolean includeLeaves) {
        Vector rows = rows(includeLeaves);
        return rows.isEmpty() ? null : (Cacheable) rows.lastElement();
    }

    public boolean isFocusable() {
        return getSize(true) > 0;
    }

    /**
     * includeLeaves false leaves contacts out. Offline contacts are left out while the settings
     * hide them.
     */
    private Vector rows(boolean includeLeaves) {
        Vector rows = new Vector();
        boolean hideOffline = MessengerApp.isCreated() && MessengerApp.getInstance().getSettings().isHideOffline();
        collect(rows, includeLeaves, hideOffline);
        return rows;
    }

    private void collect(Vector rows, boolean includeLeaves, boolean hideOffline) {
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            if (o instanceof BuddyList) {
                BuddyList node = (BuddyList) o;
                rows.addElement(node);
                if (node.open) {
                    node.collect(rows, includeLeaves, hideOffline);
                }
            } else if (includeLeaves && !(hideOffline && o instanceof Contact
                    && ((Contact) o).getRole() == MessageRole.OFFLINE)) {
                rows.addElement(o);
            }
        }
    }

    // ---- view ----

    public void addObserver(Container view) {
        parentView = view;
    }

    /**
     * Gives every contact of the tree, now and later, the label cache of the view.
     */
    public void addEventSink(LabelCache cache) {
        sink = cache;
        Vector all = contacts != null ? contacts : getChats();
        for (int i = 0; i < all.size(); i++) {
            if (all.elementAt(i) instanceof Contact) {
                ((Contact) all.elementAt(i)).setLabelCache(cache);
            }
        }
    }

    /**
     * Registers the node that shows this list inside another (the chained recent-chats view),
     * which hears of its changes too.
     */
    public void attach(BuddyList holder) {
        this.holder = holder;
    }

    public void setBusy(boolean busy) {
        getTop().batchUpdate = busy;
    }

    /**
     * Redraws the view now, unless a batch update runs.
     */
    public void refresh() {
        changed();
    }

    private void changed() {
        BuddyList top = getTop();
        if (top.sink != null) {
            top.sink.invalidate(this);
        }
        if (!top.batchUpdate && top.parentView != null) {
            top.parentView.refresh(false);
        }
        if (top.holder != null) {
            top.holder.changed();
        }
    }

    private BuddyList getTop() {
        BuddyList top = this;
        while (top.parent != null) {
            top = top.parent;
        }
        return top;
    }
}
