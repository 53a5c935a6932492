package com.ralnerex.messenger;

import app.ui.Static;

/**
 * The fixed set of presence roles, made in cinitclone. The wire code is what the server sends and
 * expects. DEFAULT and SPECIAL are the first and the collapsed contact tab, that is ONLINE and
 * OFFLINE under a second name.
 */
public final class MessageRole {
    public static MessageRole ONLINE;
    public static MessageRole ONLINE_BI;
    public static MessageRole AWAY;
    public static MessageRole BUSY;
    public static MessageRole BE_RIGHT_BACK;
    public static MessageRole ON_THE_PHONE;
    public static MessageRole INVISIBLE;
    public static MessageRole OFFLINE;
    public static MessageRole PENDING;
    public static MessageRole BLOCKED;
    public static MessageRole CUSTOM_STATUS;
    public static MessageRole PERSONAL_MESSAGE;
    public static MessageRole DEFAULT;
    public static MessageRole SPECIAL;
    private static MessageRole[] all;
    /**
     * Row ordinal + 1 holds the roles offered for that network, the last row those of the main
     * account.
     */
    private static MessageRole[][] table;
    private final String code;

    static {
        Static.regClass(0);
        cinitclone();
    }

    private MessageRole(String code) {
        this.code = code;
    }

    /**
     * Unknown or null codes give OFFLINE.
     */
    public static MessageRole fromString(String code) {
        if (code != null) {
            for (int i = 0; i < all.length; i++) {
                if (all[i].code.equals(code.toLowerCase())) {
                    return all[i];
                }
            }
        }
        return OFFLINE;
    }

    public static MessageRole[][] getTable() {
        return table;
    }

    public static MessageRole fromIndex(int i, Network n) {
        return table[n == null ? table.length - 1 : n.getOrdinal() + 1][i];
    }

    public String getCode() {
        return code;
    }

    /**
     * The translated label, e.g. "%TXT_AWAY%".
     */
    public String getName() {
        return Theme.getInstance().getString("%TXT_" + code.toUpperCase() + "%");
    }

    /**
     * The image name of the main account's status icon.
     */
    public String getText() {
        return "status_" + code + "_ralnerex";
    }

    public String toString() {
        return code;
    }

    public static void cinitclone() {
        ONLINE = new MessageRole("online");
        ONLINE_BI = new MessageRole("online_bi");
        AWAY = new MessageRole("away");
        BUSY = new MessageRole("busy");
        BE_RIGHT_BACK = new MessageRole("brb");
        ON_THE_PHONE = new MessageRole("phone");
        INVISIBLE = new MessageRole("invisible");
        OFFLINE = new MessageRole("offline");
        PENDING = new MessageRole("pending");
        BLOCKED = new MessageRole("blocked");
        CUSTOM_STATUS = new MessageRole("custom");
        PERSONAL_MESSAGE = new MessageRole("pm");
        DEFAULT = ONLINE;
        SPECIAL = OFFLINE;
        all = new MessageRole[] { ONLINE, ONLINE_BI, AWAY, BUSY, BE_RIGHT_BACK, ON_THE_PHONE, INVISIBLE, OFFLINE, PENDING, BLOCKED, CUSTOM_STATUS, PERSONAL_MESSAGE };
        MessageRole[] offered = { ONLINE, AWAY, BUSY, BE_RIGHT_BACK, ON_THE_PHONE, INVISIBLE, OFFLINE };
        table = new MessageRole[Network.getCount() + 2][];
        for (int i = 0; i < table.length; i++) {
            table[i] = offered;
        }
    }

    public static void clears() {
        ONLINE = ONLINE_BI = AWAY = BUSY = BE_RIGHT_BACK = ON_THE_PHONE = INVISIBLE = OFFLINE = null;
        PENDING = BLOCKED = CUSTOM_STATUS = PERSONAL_MESSAGE = DEFAULT = SPECIAL = null;
        all = null;
        table = null;
    }
}
