/*
 * Holds one login on a Network: credentials, status, presence, display name, entries and several
 * flags. Only setStatus and setUsername notify the registered AccountChangeListeners. fullId joins
 * the namespace and the lowercased username; it is built in the constructor and rebuilt only by
 * setUsername. Identity is the provider together with the username compared case-insensitively.
 */
package app.ui;

import com.ralnerex.messenger.AccountChangeListener;
import com.ralnerex.messenger.MessageRole;
import com.ralnerex.messenger.Network;

import java.util.Enumeration;
import java.util.Vector;

public final class UserAccount {

    private final Network provider;
    private final Vector listeners;
    private String namespace;
    private String username;
    private String password;
    private String displayName;
    private String resource;
    private String presence = "";
    private String fullId;
    private MessageRole mode;
    private int status;
    private Vector entries;
    private boolean valid = false;
    private boolean visible = true;
    private boolean flagged = false;
    /**
     * Volatile, so a flag written on one thread is seen by others without locking.
     */
    private volatile boolean connecting = false;

    /**
     * The username is stored as given, but fullId uses its lowercase form. A null provider or
     * username throws.
     */
    public UserAccount(Network provider, String username) {
        if (provider == null || username == null) {
            throw new NullPointerException("provider or user null");
        }
        this.provider = provider;
        this.username = username;
        fullId = getNamespace() + username.toLowerCase();
        this.entries = new Vector();
        this.mode = MessageRole.DEFAULT;
        this.resource = "";
        this.listeners = new Vector();
    }

    public final void addEntry(IdNamePair entry) {
        entries.addElement(entry);
    }

    /**
     * Returns the first entry whose id equals id, or null. Each stored entry must have a non-null
     * id.
     */
    public final IdNamePair findEntry(String id) {
        Enumeration enum1 = entries.elements();
        while (enum1.hasMoreElements()) {
            IdNamePair entry = (IdNamePair) enum1.nextElement();
            if (entry.getId().equals(id)) {
                return entry;
            }
        }
        return null;
    }

    public final void setStatus(int code) {
        this.status = code;
        notifyListeners();
    }

    /**
     * The display name is used only when the provider reports isFbConnectC() and the name is
     * non-empty; otherwise the username is returned.
     */
    public final String getName() {        
        if (provider.isFbConnectC() && displayName != null && displayName.length() > 0) {
            return displayName;
        } else {
            return username;
        }
    }

    /**
     * A listener already present is not added twice. It is still called back at once, so it can
     * sync with the current state.
     */
    public final void addListener(AccountChangeListener il) {
        if (!this.listeners.contains(il)) {
            this.listeners.addElement(il);
        }
        il.onContactChanged(this);
    }

    public final void removeListener(AccountChangeListener il) {
        this.listeners.removeElement(il);
    }

    /**
     * Listeners are called on the caller's thread, in the order they were registered.
     */
    private void notifyListeners() {
        Enumeration enum1 = this.listeners.elements();
        while (enum1.hasMoreElements()) {
            AccountChangeListener il = (AccountChangeListener) enum1.nextElement();
            il.onContactChanged(this);
        }
    }

    public final Network getProvider() {
        return provider;
    }

    public final String getUsername() {
        return username;
    }

    /**
     * The network icon and the shown name, as list headers show it.
     */
    public final String getLabel() {
        return Network.formatHeader(this);
    }

    public final String getDescription() {
        return provider.getDisplayName() + ": " + this.username;
    }

    /**
     * Unlike the constructor, this stores the name lowercased. It also rebuilds fullId and
     * notifies the listeners.
     */
    public final void setUsername(String user) {
        if (user == null) {
            throw new NullPointerException("user is null");
        }
        this.username = user.toLowerCase();
        fullId = getNamespace() + this.username;
        notifyListeners();
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final int getStatus() {
        return status;
    }

    public final Enumeration getEntries() {
        return entries.elements();
    }

    public final String getResource() {
        return resource;
    }

    public final void setResource(String res) {
        this.resource = res;
    }

    public final boolean isEnabled() {
        // True only for status codes 1 and 2.
        return status == 1 || status == 2;
    }

    public final void setMode(MessageRole mode) {
        this.mode = mode;
    }

    public final MessageRole getMode() {
        return mode;
    }

    public final String toString() {
        return provider + "_" + this.username;
    }

    public final String getPresence() {
        return presence;
    }

    public final void setPresence(String presence) {
        this.presence = presence;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final boolean isValid() {
        return valid;
    }

    public final void setValid(boolean valid) {
        this.valid = valid;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Without an explicit namespace, the provider's toString() is used.
     */
    public final String getNamespace() {
        if (namespace != null) {
            return namespace;
        } else {
            return provider.toString();
        }
    }

    /**
     * fullId is not rebuilt here, so the new namespace reaches it only through a later
     * setUsername.
     */
    public final void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public final boolean isFlagged() {
        return flagged;
    }

    public final void markFlagged(boolean flag) {
        this.flagged = flag;
    }

    public final String getFullId() {
        return fullId;
    }

    public final boolean isConnecting() {
        return connecting;
    }

    public final void setConnecting(final boolean connecting) {
        this.connecting = connecting;
    }
    
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UserAccount other = (UserAccount) obj;
        if (this.provider != other.provider && (this.provider == null || !this.provider.equals(other.provider))) {
            return false;
        }
        // Usernames are compared case-insensitively, which matches the lowercasing in hashCode.
        if (this.username != other.username && (this.username == null || !this.username.toLowerCase().equals(other.username.toLowerCase()))) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int hash = 3;
        hash = 97 * hash + (this.provider != null ? this.provider.hashCode() : 0);
        hash = 97 * hash + (this.username != null ? this.username.toLowerCase().hashCode() : 0);
        return hash;
    }
}
