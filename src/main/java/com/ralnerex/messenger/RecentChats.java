package com.ralnerex.messenger;

import app.ui.ChatComparator;
import app.ui.ChatPanel;
import app.ui.Contact;
import app.ui.MessageItem;
import app.ui.TabBar;
import app.ui.RecentChatList;
import app.ui.RecordStoreUtil;
import app.ui.SortedElementSet;
import app.ui.Static;
import app.ui.UserAccount;
import app.ui.XmlNode;
import app.ui.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps the list of <code>Contact</code> objects shown in the
 * <i>recent chats</i> panel, sorted in a <code>SortedElementSet</code>.
 */
public final class RecentChats {
    /**
     * chatList is the on-screen view; recentChats is the backing set, kept in ChatComparator
     * order, that chatList is rebuilt from.
     */
    private final RecentChatList chatList;
    private final SortedElementSet recentChats;
    private static RecentChats instance;
    /**
     * Maps an account full ID to a Hashtable of chat ID to Long last-activity time. Stays null
     * until the first putTimestamp call.
     */
    private Hashtable timestamps;
    /**
     * Timestamp of the last conversation visited by refreshChatList. addOrUpdateChat redraws only
     * for chats newer than this.
     */
    private long lastTimestamp;
    private static Theme strings;

    static {
        Static.regClass(8);
        // Runs after regClass so that strings is set before the constructor reads it.
        cinitclone();
    }

    /**
     * Returns the single <code>RecentChats</code> instance.
     * @return the single <code>RecentChats</code> instance
     */
    public static RecentChats getInstance() {
        if (instance == null) {
            instance = new RecentChats();
        }
        return instance;
    }

    /**
     * Constructs a new <code>RecentChats</code>.
     */
    private RecentChats() {
        recentChats = new SortedElementSet(new ChatComparator());
        // strings must be set here. After clears() it is null until cinitclone() runs again.
        chatList = new RecentChatList(strings.getString("%TXT_MOST_RECENT_CHATS%"));
    }

    /**
     * Returns the <code>RecentChatList</code> that displays the users
     * <i>recent chats</i>.
     *
     * @return The <code>RecentChatList</code> that displays the users
     *         <i>recent chats</i>
     */
    public final RecentChatList getChatList() {
        return chatList;
    }

    /**
     * Adds the specified <code>Contact</code> to the set of
     * recent chats and refreshes the chat list.
     *
     * @param add the <code>Contact</code> to add
     */
    public final void addChat(final Contact add) {
        if (add == null) {
            return;
        }
        // Uses the current time. updateTimestamp ignores it unless it is later than the chat's
        // stored value.
        long timestamp = System.currentTimeMillis();
        updateTimestamp(add, timestamp);
        refreshChatList();
    }

    /**
     * Deletes all the rows displayed in the recent chats panel and
     * repopulates the chat list with the most recent
     * <code>Contact</code>s held in <code>recentChats</code>.
     */
    public final void refreshChatList() {
        // The list is marked busy while it is cleared and refilled. The redraw happens only after
        // the busy flag is dropped.
        chatList.setBusy(true);
        chatList.clear();
        int count = 0;
        // Makes at most five passes from the first element in set order. An item with a timestamp
        // of 0 or less is not shown and the loop does not move past it, but the counter still
        // rises.
        Contact item = (Contact) recentChats.firstElement();
        while (item != null) {
            // Ends as the timestamp of the last item visited, which addOrUpdateChat later compares
            // against.
            lastTimestamp = item.getTimestamp();
            if (item.getTimestamp() > 0) {
                chatList.addChat(item);
                item = (Contact) recentChats.get(item);
            }
            count++;
            if (count >= 5) {
                break;
            }
        }
        chatList.setBusy(false);
        chatList.refresh();
    }

    /**
     * Sets a flag to determine whether the chat list is busy or not.
     *
     * @param busy whether the chat list is busy
     */
    public final void setBusy(final boolean busy) {
        chatList.setBusy(busy);
    }

    /**
     * Updates the <i>last activity</i> timestamp of the passed conversation
     * if the new timestamp is later than the current one.
     *
     * @param chat the <code>Contact</code> with which the temporally
     *        most recent interaction occured.
     * @param timestamp the UTC <i>last activity</i> timestamp
     * @return true if the timestamp was updated
     */
    public final boolean updateTimestamp(final Contact chat, final long timestamp) {
        // Only a strictly later timestamp counts; an equal one returns false. Removing and
        // re-adding places the chat at its position for the new time.
        if (timestamp > chat.getTimestamp()) {
            chat.setTimestamp(timestamp);
            recentChats.remove(chat);
            recentChats.add(chat);
            return true;
        }
        return false;
    }

    /**
     * Updates the UTC time the specified chat was last active for the
     * specified account.
     *
     * @param accountID the ID of the account to which the
     *        specified <code>Contact</code> belongs.
     * @param chatID the ID of the <code>Contact</code>
     * @param timestamp the UTC <i>last activity</i> timestamp
     */
    private void putTimestamp(final String accountID, final String chatID, final long timestamp) {
        // Create a timestamp table if none exists
        timestamps = (timestamps == null) ? new Hashtable() : timestamps;

        // Locate the correct timestamp table for this account
        Hashtable hash = (Hashtable) timestamps.get(accountID);

        // A per-account table is made on the first timestamp for that account.
        if (hash == null) {
            hash = new Hashtable(5);
            timestamps.put(accountID, hash);
        }

        // Update the hashtable only if the timestamp is later than
        // the value currently in the table
        Long value = (Long) hash.get(chatID);

        // Keeps the larger value. For example, with 1000 stored, 900 is ignored and 1200 replaces
        // it.
        if (value == null || value != null && value.longValue() < timestamp) {
            hash.put(chatID, new Long(timestamp));
        }
    }

    /**
     * Updates the last time a conversation was active for the
     * specified <code>UserAccount</code>.
     *
     * @param account - the <code>UserAccount</code>
     * @param chatID the ID of the <code>Contact</code>
     * @param timestamp the UTC <i>last activity</i> timestamp
     */
    public final void putTimestamp(final UserAccount account, final String chatID,
            final long timestamp) {
        // Keyed by getFullId(), the same key that addOrUpdateChat and buildContactNode look up.
        putTimestamp(account.getFullId(), chatID, timestamp);
    }

    /**
     * Rebuilds the timestamp table for a given account.
     * @param account the <code>UserAccount</code> for which the
     *        chat timeframes need to be refreshed.
     */
    public final void loadContactChats(final UserAccount account) {

    	// Get a list of the chats for this account
    	Vector intChats = new Vector(5);

    	Contact chatlogic = null;
    	Enumeration eU = recentChats.elements();

    	while (eU.hasMoreElements()) {
    		chatlogic = (Contact)eU.nextElement();
    		// Compares by reference, so only chats holding this exact UserAccount object are
    		// collected.
    		if (chatlogic.getAccount() != account) {
    			continue;
    		}
    		// A zero timestamp ends the scan. Chats after it in set order are not collected even
    		// if they have times.
    		if (chatlogic.getTimestamp() == 0) {
    			break;
    		}
    		intChats.addElement(chatlogic);
    		// Collects at most five chats per account.
    		if (intChats.size() >= 5) {
    			break;
    		}
    	}

    	// Update the timestamp table for this account.
    	for (int i = 0; i < intChats.size(); i++) {
    		chatlogic = (Contact)intChats.elementAt(i);
    		putTimestamp(account, chatlogic.getId(), chatlogic.getTimestamp());
    	}
    }

    /**
     * Inserts the specified <code>Contact</code> into the set of
     * recent chats if it is not already there.
     *
     * @param chat the <code>Contact</code> to add
     */
    public final void addOrUpdateChat(final Contact chat) {
        if (chat == null) {
            return;
        }
        // Update the timestamp.
        // If it already exists don't try to add it again.

        boolean timestampFound  = false;
        Hashtable accountTable  = null;

        // Update the timestamp if necessary
        if (timestamps != null) {
            // chat.getAccount() must be non-null once any timestamp has been stored.
            accountTable = (Hashtable) timestamps.get(chat.getAccount().getFullId());
            if (accountTable != null) {
                Long timestamp = (Long) accountTable.get(chat.getId());

                if (timestamp != null) {
                    // True only when the stored time was later and the chat was re-added at its
                    // new position.
                    timestampFound = updateTimestamp(chat, timestamp.longValue());
                }
            }
        }

        // A chat whose stored time was missing or not later is added only if the set lacks it.
        if (!timestampFound) {
            // Don't add it again if it is already there
            if (!recentChats.contains(chat)) {
                recentChats.add(chat);
            }
        }

        // A chat no newer than the last visited entry leaves the displayed list unchanged.
        if (chat.getTimestamp() > lastTimestamp) {
            refreshChatList();
        }
    }

    /**
     * Removes the specified <code>Contact</code> from the recent chats
     * and refreshes the chat list.
     * @param chat the <code>Contact</code> to remove
     */
    public final void removeChat(final Contact chat) {
        deleteChat(chat, true);
    }

    /**
     * With updateList false, the set changes but the display does not until refreshChatList runs.
     * Stored timestamps for the chat are kept.
     */
    public final void deleteChat(final Contact chat, final boolean updateList) {
    	recentChats.remove(chat);

    	if (updateList) {
    		refreshChatList();
        }
    }

    /**
     * Builds an <code>XmlNode</code> for the specified account.
     *
     * @param account -
     * @return an <code>XmlNode</code> for the specified account
     */
    private XmlNode buildContactNode(final UserAccount account) {
        // A null return makes saveRecentChats write an empty node for the account.
        if (timestamps == null) {
            return null;
        }
        Hashtable chats = (Hashtable) timestamps.get(account.getFullId());
        if (chats == null) {
            return null;
        }
        // The node is named by the account full ID, with one child per stored chat in Hashtable
        // enumeration order.
        XmlNode user = new XmlNode(account.getFullId(), null, null);
        Enumeration e = chats.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            // Gives decimal digits, for example 1200 becomes "1200", which loadRecentChats reads
            // back with Long.parseLong.
            String value = String.valueOf((Long) chats.get(key));
            user.addChild(buildChatNode(key, value));
        }
        return user;
    }

    /**
     * Builds an <code>XmlNode</code> for the specified chat object.
     *
     * @param key -
     * @param value -
     * @return Builds an <code>XmlNode</code> for the specified chat object.
     */
    private static XmlNode buildChatNode(final String key, final String value) {
        Hashtable chat = new Hashtable();
        chat.put("userID", key);
        // The attributes userID and lastChat are the names loadRecentChats reads.
        chat.put("lastChat", String.valueOf(value));
        return new XmlNode("contact", null, chat);
    }

    /**
     * Saves the <i>most recent chats</i> to a <code>RecordStore</code>.
     *
     * @param account -
     */
    public final void saveRecentChats(final Account account) {
        if (account == null) {
            return;
        }
        XmlNode chatNode = new XmlNode("recentchats", null, null);
        // Tags the data with the user so that loadRecentChats can discard a record written for
        // another user.
        chatNode.setAttribute("accountID", account.getUserName());
        // Build a list of the current friends
        Vector friends = MessengerApp.getInstance().getTransfers();
        if (friends == null) {
            return;
        }
        Hashtable firsts = new Hashtable();
        for (int i = 0; i < friends.size(); i++) {
            UserAccount acct = (UserAccount)friends.elementAt(i);
            XmlNode contactNode = null;
            // Include the stored timestamps unless the account has status 2
            if (acct.getStatus() != 2) {
	            // Build a contact node
	            contactNode = buildContactNode(acct);
            }
            if (contactNode != null) {
                chatNode.addChild(contactNode);
            } else {
                chatNode.addChild(new XmlNode(acct.getFullId(), null, null));
            }
            // Per-account count of live chats appended, capped at five below.
            firsts.put(acct.getFullId(), new Integer(0));
        }
        // Chats whose account is not in the transfers list are skipped. The same userID can appear
        // both from stored and live data; on load, putTimestamp keeps the later value.
        Enumeration e = recentChats.elements();
        while (e.hasMoreElements()) {
            Contact chat = (Contact) e.nextElement();
            String jabberID = chat.getAccount().getFullId();
            Object obj = firsts.get(jabberID);
            if (obj == null) {
                continue;
            }
            int numChats = ((Integer) obj).intValue();
            if (numChats >= 5) {
                continue;
            }
            // Every key in firsts got a child node named by the same full ID in the loop above.
            XmlNode friend = chatNode.findChild(jabberID);
            friend.addChild(buildChatNode(chat.getId(), String.valueOf(chat
                    .getTimestamp())));
            firsts.put(jabberID, new Integer(++numChats));
        }
        // One record holds every account for this user and is overwritten on each save. getBytes
        // and the InputStreamReader used on load both use the platform default encoding.
        RecordStoreUtil.saveBytes("recentchats", chatNode.toString().getBytes());
    }

    /**
     * Loads the <i>most recent chats</i> from a <code>RecordStore</code>.
     *
     * @param account -
     */
    public final void loadRecentChats(final Account account) {
        if (account == null) {
            return;
        }
        byte[] xml = RecordStoreUtil.loadBytes("recentchats");
        if (xml != null) {
            XmlNode chatNode = XmlParser.parse(new InputStreamReader(new ByteArrayInputStream(xml)));
            if (chatNode != null) {
                String accountID = chatNode.getAttribute("accountID");
                // A missing or different accountID deletes the record and loads nothing.
                if (!account.getUserName().equals(accountID)) {
                    RecordStoreUtil.deleteStore("recentchats");
                    return;
                }
                Vector friends = chatNode.getChildren();
                if (friends == null) {
                    return;
                }
                for (int i = 0; i < friends.size(); i++) {
                    XmlNode friend = (XmlNode) friends.elementAt(i);
                    // Node names are the account full IDs written by saveRecentChats.
                    String jabberID = friend.getName();
                    Vector chats = friend.getChildren();
                    if (chats == null) {
                        continue;
                    }
                    for (int j = 0; j < chats.size(); j++) {
                        // A missing or unparsable lastChat skips only that entry. Loaded values go
                        // into the timestamp table only; addOrUpdateChat applies them to chats
                        // later.
                        try {
                            XmlNode chat = (XmlNode) chats.elementAt(j);
                            String lastChat = chat.getAttribute("lastChat");
                            putTimestamp(jabberID, chat.getAttribute("userID"),
                                    Long.parseLong(lastChat));
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes the list of <i>recent chats</i> from the items of the
     * active profile.
     */
    public final void refreshFromContacts() {
        TabBar profile = MessengerApp.getInstance().getScreenManager().getTabs();
        if (profile == null) {
            return;
        }
        Enumeration e = profile.getItems().elements();
        while (e.hasMoreElements()) {
            MessageItem item = (MessageItem) e.nextElement();
            if (item instanceof ChatPanel) {
                ChatPanel panel = (ChatPanel) item;
                // The pending flag is cleared on every chat panel, ready or not.
                if (panel.isPending()) {
                    panel.setPending(false);
                }

                if (!panel.isReady()) {
                    continue;
                }

                Object obj = item.getAttachment();

                if (obj instanceof Conversation) {
                    Conversation conversation = (Conversation) obj;
                    Contact chat = conversation.getContact();

                    if (chat != null) {
                        // Each chat is stamped with the current time and the list is redrawn once
                        // per chat.
                        addChat(chat);
                    }
                }
            }
        }
    }

    /**
     * Called from the static initializer and needed again after clears().
     */
    public static void cinitclone() {
        strings = Theme.getInstance();
    }

    /**
     * After this, getInstance() fails in the constructor unless cinitclone() has run again.
     */
    public static void clears() {
        instance = null;
        strings = null;
    }
}
