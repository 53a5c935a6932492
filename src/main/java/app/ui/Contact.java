/*
 * Holds one roster entry of an account: its id, display name, presence role, status text and flags
 * such as typing, blocked and flagged. Several setters call invalidate, which asks the attached
 * LabelCache to drop this contact's cached label, and a change of online state also notifies each
 * BuddyList listener through onConversationChanged. setGroup keeps the listener list in step with
 * the group, so the contact reports to the group that holds it. Identity is the account plus the
 * id compared without case, so other state can change without altering equals or hashCode.
 */
package app.ui;

import com.ralnerex.messenger.MessageRole;
import java.util.Vector;

public class Contact implements Cacheable {
    private String displayName;
    private MessageRole role;
    private String statusText;
    private boolean flagged;
    private String iconName;
    private long lastSeen;
    private boolean typing;
    private final UserAccount account;
    private boolean active;
    private Vector listeners;
    private boolean online;
    private long timestamp;
    private final String id;
    private LabelCache labelCache;
    private BuddyList group;
    private boolean showId;
    private IdNamePair idName;
    private String picture;
    private boolean blocked;

    public Contact(UserAccount account, String id) {
        this.displayName = "";
        this.statusText = "";
        this.flagged = false;
        this.lastSeen = 0L;
        this.typing = false;
        this.active = false;
        this.online = false;
        // Both are required: the id is the contact's identity and the account supplies the
        // provider used by getLabel and showId.
        if (account == null || id == null) {
            throw new IllegalArgumentException();
        } else {
            this.id = id;
            this.account = account;
            // Until a name arrives the id doubles as display name, the same fallback
            // setDisplayName uses for null or empty input.
            this.displayName = id;
            listeners = new Vector(1, 1);
            // Set once here; when true, getShownName gives the id whatever display name is set
            // later.
            showId = this.account.getProvider().isFbConnectC();
            return;
        }
    }

    public void addListener(BuddyList listener) {
        // A listener added twice is kept once, so each BuddyList is notified at most once per
        // change.
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removeListener(BuddyList listener) {
        if (listeners.contains(listener)) {
            listeners.removeElement(listener);
        }
    }

    public void clearListeners() {
        listeners.removeAllElements();
    }

    public String getId() {
        return id;
    }

    public final String getShownName() {
        return showId ? id : displayName;
    }

    public UserAccount getAccount() {
        return account;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isTyping() {
        return typing;
    }

    public void setDisplayName(String s) {
        if (s == null || s.equals(""))
            displayName = id;
        else
            displayName = s;
        invalidate();
    }

    public void setRole(MessageRole role0) {
        if (role != role0) {
            role = role0;
            // Online state follows the role: only MessageRole.ONLINE counts as online, and
            // setOnline notifies listeners only when that state flips.
            setOnline(role == MessageRole.ONLINE);
            invalidate();
        }
    }

    public MessageRole getRole() {
        return role;
    }

    public void setLastSeen(long lastactive) {
        lastSeen = lastactive;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String imageName) {
        iconName = imageName;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
        invalidate();
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flag) {
        if (flagged != flag) {
            flagged = flag;
            invalidate();
        }
    }

    public IdNamePair getIdName() {
        return idName;
    }

    public void setIdName(IdNamePair idName) {
        this.idName = idName;
    }

    public String getLabel() {
        // Builds a backquoted icon tag, made of i, the role code, an underscore and the provider
        // key, then a space and the role name; for CUSTOM_STATUS and PERSONAL_MESSAGE the status
        // text takes the role name's place.
        return role != MessageRole.CUSTOM_STATUS && role != MessageRole.PERSONAL_MESSAGE ? new StringBuffer()
                .append("`i").append(role.getCode()).append("_")
                .append(account.getProvider().getKey()).append("` ")
                .append(role.getName()).toString()
                : new StringBuffer().append("`i").append(role.getCode())
                .append("_").append(account.getProvider().getKey())
                .append("` ").append(getStatusText()).toString();
    }

    /**
     * -1 shows typing until it is turned off, 0 ends it, any other value is the time it ends at.
     */
    public void setTypingUntil(long time) {
        // lastSeen doubles as the typing deadline; -1 also sets typing on, since only 0 turns it
        // off.
        setLastSeen(time);
        setTyping(time != 0L);
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String url) {
        picture = url;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean flag) {
        blocked = flag;
        invalidate();
    }

    /**
     * The contact behind this list entry; a wrapper gives its inner contact.
     */
    public Contact getContact() {
        return this;
    }

    /**
     * A fresh conference name for networks without their own room names.
     */
    public String getChatName() {
        return getId() + "-" + System.currentTimeMillis();
    }

    public void setTyping(boolean flag) {
        typing = flag;
        invalidate();
    }

    public void setGroup(BuddyList group) {
        // All listeners are dropped first, so after a move only the new group is notified, and
        // none when group is null.
        clearListeners();
        if (group != null) {
            addListener(group);
        }
        this.group = group;
    }

    public BuddyList getGroup() {
        return group;
    }

    public int getDepth() {
        // A contact outside any group has depth 1; one inside a group of depth 2 has depth 3.
        return group == null ? 1 : group.getDepth() + 1;
    }

    public void setLabelCache(LabelCache labelCache) {
        this.labelCache = labelCache;
    }

    private void invalidate() {
        if (labelCache != null) {
            labelCache.invalidate(this);
        }
    }

    public void setOnline(boolean flag) {
        if (online != flag) {
            online = flag;
            // Listeners are told before the label is invalidated, so their handlers still see the
            // old cached label.
            for (int i = 0; i < listeners.size(); i++) {
                ((BuddyList) listeners.elementAt(i))
                        .onConversationChanged(this);
            }
            invalidate();
        }
    }

    public boolean isOnline() {
        return online;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long l) {
        timestamp = l;
    }

    public final void setActive(boolean flag) {
        active = flag;
    }

    public final boolean isActive() {
        return active;
    }

    public int hashCode() {
        // The id is lower-cased here as in equals, so ids Bob and bob on the same account hash
        // alike and are equal.
        int i = 31 + (account != null ? account.hashCode() : 0);
        i = i * 31 + (id != null ? id.toLowerCase().hashCode() : 0);
        return i;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match: a subclass instance never equals a plain Contact.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Contact other = (Contact) obj;
        if (account == null) {
            if (other.account != null) {
                return false;
            }
        } else if (!account.equals(other.account)) {
            return false;
        }
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.toLowerCase().equals(other.id.toLowerCase())) {
            return false;
        }
        return true;
    }
}
