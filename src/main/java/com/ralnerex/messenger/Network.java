/*
 * Defines a fixed set of chat networks as singleton instances carrying capability flags, all built
 * by cinitclone, whose creation order sets each ordinal. Every instance except those named
 * "Unknown" and "Facebook" joins registry. filterEnabled copies the registry entries named in a
 * comma list into enabled, which elements, getAt, findByName and describeEnabled read. Most
 * capability checks compare this with the static instances by identity, so they hold only for
 * instances from the latest cinitclone. The class also builds per-network chat room names and
 * status-message prefixes.
 */
package com.ralnerex.messenger;

import app.ui.Contact;
import app.ui.Static;
import app.ui.UserAccount;
import app.ui.SignupValidator;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public final class Network {
    /**
     * Counts every instance built, unknown and facebook included, so getCount returns 10 after
     * cinitclone whatever is enabled.
     */
    private static int nextOrdinal;
    /**
     * The eight selectable networks in creation order: MSN, Yahoo, AIM, GTalk, MySpace, ICQ,
     * FBCONNECT, Hyves.
     */
    private static Vector registry;
    /**
     * A subset of registry in registry order, empty until filterEnabled runs.
     */
    private static Vector enabled;
    private static Network msn;
    private static Network yahoo;
    private static Network aim;
    private static Network gtalk;
    private static Network myspace;
    private static Network icq;
    /**
     * fbConnect and facebook share the key "facebook" and the label "Facebook" but differ in name,
     * so equals tells them apart.
     */
    public static Network fbConnect;
    private static Network hyves;
    public static Network facebook;
    public static Network unknown;
    private final String name;
    private final String key;
    private final String label;
    private final int ordinal;
    private final boolean plainLogin;
    private final boolean groupChat;
    private final boolean fileSend;
    private final boolean voice;
    private final boolean video;
    private final boolean emoji;
    private Account settings;
    private final Random random;

    static {
        Static.regClass(12);
        cinitclone();
    }

    private Network(final String name, final String label, final String key, final boolean plainLogin, final boolean groupChat, final boolean fileSend, final boolean voice, final boolean video, final boolean emoji) {
        this.ordinal = Network.nextOrdinal++;
        this.name = name;
        this.key = key;
        this.label = label;
        this.plainLogin = plainLogin;
        this.groupChat = groupChat;
        this.fileSend = fileSend;
        this.voice = voice;
        this.video = video;
        this.emoji = emoji;
        this.random = new Random();
        // Keeps unknown and facebook out of registry, so filterEnabled never enables them.
        if (!name.equals("Unknown") && !name.equals("Facebook")) {
            Network.registry.addElement(this);
        }
    }

    public static Enumeration elements() {
        return Network.enabled.elements();
    }

    /**
     * Null selects all eight. Matching is a case-insensitive substring test of each name against
     * the whole string, so "icq,msn" enables MSN then ICQ, in registry order. The previous
     * selection is discarded first.
     */
    public static void filterEnabled(String string) {
        if (string == null) {
            string = "MSN,YAHOO,AIM,GTALK,ICQ,FBCONNECT,MYSPACE,HYVES";
        }
        final String upperCase = string.toUpperCase();
        Network.enabled.removeAllElements();
        final Enumeration elements = Network.registry.elements();
        while (elements.hasMoreElements()) {
            final Network network = (Network) elements.nextElement();
            if (upperCase.indexOf(network.toString().toUpperCase()) == -1) {
                continue;
            }
            Network.enabled.addElement(network);
        }
    }

    public static String describeEnabled() {
        final Theme instance = Theme.getInstance();
        // Joins the theme strings keyed by upper-case names, such as "MSN", with ", ".
        // firstElement throws NoSuchElementException when nothing is enabled.
        String s = instance.getString(Network.enabled.firstElement().toString().toUpperCase());
        for (int n = 1; n < Network.enabled.size(); ++n) {
            s = new StringBuffer().append(s).append(", ").append(instance.getString(Network.enabled.elementAt(n).toString().toUpperCase())).toString();
        }
        return s;
    }

    /**
     * Returns the first enabled network, in registry order, whose name occurs in s ignoring case,
     * so a string containing "gtalk" gives GTalk when it is enabled; otherwise it returns unknown.
     */
    public static Network findByName(final String s) {
        final Enumeration elements = Network.enabled.elements();
        while (elements.hasMoreElements()) {
            final Network network2 = (Network) elements.nextElement();
            if (s.toLowerCase().indexOf(network2.toString().toLowerCase()) != -1) {
                return network2;
            }
        }
        return Network.unknown;
    }

    /**
     * n indexes enabled, not the ordinal.
     */
    public static Network getAt(final int n) {
        return (Network) Network.enabled.elementAt(n);
    }

    public static int getCount() {
        return Network.nextOrdinal;
    }

    /**
     * MSN and Hyves are available whatever b is; Yahoo and MySpace only when b is false; all
     * others never.
     */
    public boolean isAvailable(final boolean b) {
        return this == Network.msn || this == Network.hyves || (this == Network.yahoo && !b) || (this == Network.myspace && !b);
    }

    public boolean supportsGroupChat() {
        return this.groupChat;
    }

    public boolean supportsFileSend() {
        return this.fileSend;
    }

    public boolean supportsVoice() {
        return this.voice;
    }

    public boolean supportsVideo() {
        return this.video;
    }

    public boolean supportsEmoji() {
        return this.emoji;
    }

    public boolean isMsnOrYahoo() {
        return this == Network.yahoo || this == Network.msn;
    }

    /**
     * Null is refused. MSN and GTalk also need a valid email, while other networks accept any
     * non-null string.
     */
    public boolean acceptsText(final String s) {
        return s != null && (this != Network.msn && this != Network.gtalk || SignupValidator.isValidEmail(s));
    }

    public boolean isSpecial() {
        return this == Network.msn || this == Network.gtalk || this == Network.fbConnect || this == Network.facebook;
    }

    /**
     * For example "msnxtrapack.eep" for MSN and "fbconnectxtrapack.eep" for fbConnect; null for
     * unknown.
     */
    public String getExtraPackName() {
        if (this == Network.unknown) {
            return null;
        }
        return this.name.toLowerCase() + "xtrapack.eep";
    }

    public String toString() {
        return this.name;
    }

    public String getDisplayName() {
        return this.label;
    }

    public String getKey() {
        return this.key;
    }

    public int getOrdinal() {
        return this.ordinal;
    }

    public String getHeader() {
        // For example "`imsn` " followed by the theme string for "%TXT_MSN%".
        return "`i" + this.key + "` " + Theme.getInstance().getString("%TXT_" + this.key.toUpperCase() + "%");
    }

    public int compareTo(final Object o) {
        // Orders by creation order, with MSN first.
        return this.ordinal - ((Network) o).ordinal;
    }

    public boolean isPlainLogin() {
        return this.plainLogin;
    }

    public Account getSettings() {
        return this.settings;
    }

    void setSettings(final Account settings) {
        this.settings = settings;
    }

    /**
     * Yahoo with a contact gives the username before the first '@' (the whole name when '@' is
     * absent or first), plus "-" and the last ten digits of the current millis: "bob" at
     * 1234567890123 gives "bob-4567890123". AIM and ICQ give "Chat " plus eleven values taken from
     * a random int's decimal digits, lowest first. Otherwise the result is the contact's chat
     * name, or "" when contact is null.
     */
    public String buildChatName(final Contact contact) {
        String chatName = "";
        if (this == Network.yahoo && contact != null) {
            final String userName = contact.getAccount().getUsername();
            String substring;
            if (userName.indexOf('@') > 0) {
                substring = userName.substring(0, userName.indexOf('@'));
            }
            else {
                substring = userName;
            }
            final String value = String.valueOf(System.currentTimeMillis());
            chatName = substring + "-" + value.substring(value.length() - 10);
        }
        else if (this == Network.aim || this == Network.icq) {
            chatName = "Chat ";
            int nextInt = this.random.nextInt();
            for (int i = 0; i < 11; ++i) {
                chatName = chatName + (nextInt % 10 & 0xF);
                nextInt /= 10;
            }
        }
        else if (contact != null) {
            chatName = contact.getChatName();
        }
        return chatName;
    }

    public boolean isNotMsn() {
        return this != Network.msn;
    }

    public boolean needsLeaveOnClose() {
        return this == Network.msn;
    }

    public boolean supportsNickname() {
        return this == Network.msn;
    }

    public boolean needsTextFilter() {
        return this == Network.msn;
    }

    public boolean reportsTypingOff() {
        return this != Network.msn;
    }

    public boolean isFbConnectA() {
        return this == Network.fbConnect;
    }

    boolean isFbConnectB() {
        return this == Network.fbConnect;
    }

    boolean isNotFbOrHyves() {
        return this != Network.fbConnect && this != Network.hyves;
    }

    public boolean isFbConnectC() {
        return this == Network.fbConnect;
    }

    public boolean supportsAddContact() {
        return this != Network.fbConnect && this != Network.hyves;
    }

    public boolean supportsRole(final MessageRole messageRole) {
        // MSN supports no role; AIM only AWAY; Yahoo every role but INVISIBLE; the rest every
        // role.
        return this != Network.msn && (this != Network.aim || messageRole == MessageRole.AWAY) && (this != Network.yahoo || messageRole != MessageRole.INVISIBLE);
    }

    /**
     * Returns "[" + role name + "] " + s only when n == 2, for these cases: Yahoo with non-empty s
     * and any role but INVISIBLE; AIM with BUSY; GTalk with AWAY; GTalk, AIM or MySpace with
     * BE_RIGHT_BACK or ON_THE_PHONE. Otherwise it returns null.
     */
    public String formatPrefix(final MessageRole messageRole, final int n, final String s) {
        String s2 = null;
        if (s != null && !s.equals("") && messageRole != MessageRole.INVISIBLE && this == Network.yahoo && n == 2) {
            s2 = "[" + messageRole.getName() + "] " + s;
        }
        else if (messageRole == MessageRole.BUSY) {
            if (this == Network.aim && n == 2) {
                s2 = "[" + messageRole.getName() + "] " + s;
            }
        }
        else if (messageRole == MessageRole.AWAY) {
            if (this == Network.gtalk && n == 2) {
                s2 = "[" + messageRole.getName() + "] " + s;
            }
        }
        else if ((messageRole == MessageRole.BE_RIGHT_BACK || messageRole == MessageRole.ON_THE_PHONE) && (this == Network.gtalk || this == Network.aim || this == Network.myspace) && n == 2) {
            s2 = "[" + messageRole.getName() + "] " + s;
        }
        return s2;
    }

    public static String formatHeader(final UserAccount userAccount) {
        final String name = userAccount.getName();
        // Same "`i" + key + "` " shape as getHeader, using the account's name and its provider's
        // key.
        return "`i" + userAccount.getProvider().key + "` " + name;
    }

    /**
     * The networks whose buildChatName makes a new room name (MSN's is the contact's chat name),
     * so an invitation opens the room first.
     */
    public boolean opensChatOnInvite() {
        return this == Network.yahoo || this == Network.aim || this == Network.icq || this == Network.msn;
    }

    public boolean isGTalk() {
        return this == Network.gtalk;
    }

    /**
     * Equal when both are of the same class and their names are both null or equal strings, so two
     * builds of the same network match even where identity checks do not.
     */
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        if (this.getClass() != o.getClass()) {
            return false;
        }
        final Network network = (Network) o;
        Label_0062:
        {
            if (this.name != network.name) {
                if (this.name == null) {
                    break Label_0062;
                }
                if (!this.name.equals(network.name)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public int hashCode() {
        // 415 plus the name's hash, matching equals, which compares names only.
        return 5 * 83 + ((this.name != null) ? this.name.hashCode() : 0);
    }

    /**
     * Rebuilds every instance with ordinals from 0 (MSN) to 9 (unknown) and an empty enabled list.
     * References kept from before no longer pass identity checks, and Accounts attached with
     * setSettings are not carried over.
     */
    public static void cinitclone() {
        Network.nextOrdinal = 0;
        Network.registry = new Vector();
        Network.enabled = new Vector();
        Network.msn = new Network("MSN", "MSN", "msn", true, true, true, true, true, false);
        Network.yahoo = new Network("Yahoo", "Yahoo", "yahoo", true, false, true, true, false, false);
        Network.aim = new Network("AIM", "AIM", "aim", true, true, true, true, false, false);
        Network.gtalk = new Network("GTalk", "GTalk", "gtalk", true, true, false, true, false, false);
        Network.myspace = new Network("MySpace", "MySpace", "myspace", true, true, false, true, false, false);
        Network.icq = new Network("ICQ", "ICQ", "icq", true, true, true, true, false, false);
        Network.fbConnect = new Network("FBCONNECT", "Facebook", "facebook", false, false, false, false, false, true);
        Network.hyves = new Network("Hyves", "Hyves", "hyves", false, false, false, false, false, false);
        Network.facebook = new Network("Facebook", "Facebook", "facebook", false, false, false, false, false, false);
        Network.unknown = new Network("Unknown", "Unsupported", "unsupported_network", true, false, false, true, false, false);
    }

    /**
     * Afterwards the lists are null: comparisons such as isGTalk() match nothing, and list methods
     * throw NullPointerException until cinitclone runs.
     */
    public static void clears() {
        Network.nextOrdinal = 0;
        Network.registry = null;
        Network.enabled = null;
        Network.msn = null;
        Network.yahoo = null;
        Network.aim = null;
        Network.gtalk = null;
        Network.myspace = null;
        Network.icq = null;
        Network.fbConnect = null;
        Network.hyves = null;
        Network.facebook = null;
        Network.unknown = null;
    }
}
