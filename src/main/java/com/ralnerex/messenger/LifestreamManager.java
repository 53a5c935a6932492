/*
 * Builds and runs one shared settings panel that lets the user pick which accounts post updates
 * and how many items to fetch. init fills the form with a header and a limit chooser, and each
 * contact added with emoji support gets a checkbox inserted just above that chooser. Each
 * account's choices are kept in a table that is loaded from and saved to the SettingsStore under
 * settingKey, and cached in enabledStates. saveChanges writes the checkbox and chooser state back,
 * then pushes any changed limit to accounts that are online. init must run before the contact
 * callbacks, since they all use form.
 */
package com.ralnerex.messenger;

import app.ui.Static;
import app.ui.SettingsStore;
import app.ui.AlertSource;
import app.ui.UiEvent;
import app.ui.ChoiceField;
import app.ui.ImageSkin;
import app.ui.CheckBox;
import app.ui.StyledPanel;
import app.ui.TextBlock;
import app.ui.UserAccount;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class LifestreamManager
        implements AlertSource, ContactListener, AccountChangeListener {
    private static LifestreamManager instance;
    /**
     * Allowed item counts; the chooser has one more option after these for unlimited, which is
     * stored as -1.
     */
    private static int[] limits;
    /**
     * Maps each tracked UserAccount to its settings table, whose "enabled" entry is the string
     * "true" by default or a Boolean once saveChanges has run.
     */
    private final Hashtable enabledStates;
    private final SettingsStore settings;
    private StyledPanel form;

    public static synchronized LifestreamManager getInstance() {
        if (instance == null) {
            instance = new LifestreamManager();
        }
        return instance;
    }

    private LifestreamManager() {
        enabledStates = new Hashtable();
        settings = new SettingsStore("lifestream_settings");
    }

    public final void init(StyledPanel form) {
        this.form = form;
        Theme theme = Theme.getInstance();

        String label = theme.getString("%TXT_SEE_UPD_FRM%");
        TextBlock lbl = new TextBlock("header", label, this);
        lbl.setTextColor(0x666666);
        lbl.setStyle(7);
        lbl.setFontStyle(1);
        lbl.setBgColor(0xFFFFFF);
        lbl.setFocusable(false);
        lbl.setUseFixedHeight(true);
        this.form.add(lbl);
        this.form.recheckLayout();

        label = theme.getString("%TXT_LIFESTREAM_AMOUNT%");
        // With limits {10, 20, 30} this yields "10", "20", "30" and the unlimited text, so chooser
        // index 3 means unlimited.
        String opts[] = new String[limits.length + 1];

        for (int i = 0; i < opts.length; i++) {
            if (i == opts.length - 1) {
                opts[i] = theme.getString("%TXT_UNLIMITED%");
            } else {
                opts[i] = String.valueOf(limits[i]);
            }
        }

        ChoiceField box = new ChoiceField("header", label, opts, this);

        this.form.add(box);
        this.form.recheckLayout();
    }

    public final boolean isEnabled(UserAccount user) {
        if (!user.getProvider().supportsEmoji()) {
            return false;
        }

        // This relies on onContactAdded having stored a table for this user.
        Hashtable table = (Hashtable) enabledStates.get(user);

        return isEnabledFlag(table);
    }

    /**
     * String.valueOf turns both the string "true" and Boolean.TRUE into "true", so either stored
     * form counts as enabled; a missing entry gives "null" and reads as disabled.
     */
    private static boolean isEnabledFlag(Hashtable table) {
        Object o = table.get("enabled");
        String s = String.valueOf(o);

        return "true".equals(s);
    }

    /**
     * -1 means unlimited, which is also what you get when nothing has been saved.
     */
    public final int getLimit() {
        return settings.getInt("lifestream_limit", -1);
    }

    public final void onContactAdded(UserAccount user) {
        if (!user.getProvider().supportsEmoji()) {
            return;
        }

        user.addListener(this);

        Hashtable table = settings.getTable(settingKey(user));

        // An account with no saved table starts enabled.
        if (table == null) {
            table = new Hashtable();
            table.put("enabled", "true");
        }

        boolean enabled = isEnabledFlag(table);
        CheckBox cb = new CheckBox("session", user.getName(), 0, new ImageSkin(user.getProvider().getKey(), 1), new ImageSkin(user.getProvider().getKey() + "_grey", 1), this);
        // Only status 2 makes the checkbox usable; with any other status it is shown but disabled.
        boolean active = user.getStatus() == 2;

        cb.setEnabled(active);
        cb.setValue(user);
        cb.setChecked(enabled);
        // Inserting before the last item keeps the limit chooser from init at the bottom, below
        // every account checkbox.
        form.add(cb, form.getItems().size() - 1);
        form.recheckLayout();
        enabledStates.put(user, table);
    }

    public final void onContactRemoved(UserAccount user) {
        if (!user.getProvider().supportsEmoji()) {
            return;
        }

        Vector items = form.getItems();

        for (int i = 0; i < items.size(); i++) {
            StyledPanel obj = (StyledPanel) items.elementAt(i);

            if (obj instanceof CheckBox) {
                CheckBox cb = (CheckBox) obj;
                Object val = cb.getValue();

                if (user.equals(val)) {
                    form.remove(cb);
                    form.recheckLayout();

                    // Checked before this user is removed from enabledStates, so accounts are
                    // refreshed only when at least one other account is still tracked.
                    if (enabledStates.size() > 1) {
                        MessengerApp.getInstance().getScreenManager().refreshAccounts();
                    }
                }
            }
        }
        user.removeListener(this);
        enabledStates.remove(user);
    }

    /**
     * Retitles only the first checkbox bound to this user, and does nothing if init has not
     * supplied a form yet.
     */
    public final void updateTitle(UserAccount user) {
        CheckBox finder = null;

        if (form != null) {
            Vector items = form.getItems();

            for (int i = 0; i < items.size(); i++) {
                Object obj = items.elementAt(i);

                if ((obj instanceof CheckBox) && user.equals(((CheckBox) obj).getValue())) {
                    finder = (CheckBox) obj;
                    break;
                }
            }
        }

        if (finder != null) {
            finder.setTitle(user.getName());
        }
    }

    /**
     * Resets every checkbox and the chooser to the stored values, which throws away unsaved edits
     * on the form.
     */
    public final void refreshItems() {
        Vector items = form.getItems();

        for (int i = 0; i < items.size(); i++) {
            StyledPanel obj = (StyledPanel) items.elementAt(i);

            if (obj instanceof CheckBox) {
                CheckBox cb = (CheckBox) obj;

                if (cb.getValue() instanceof UserAccount) {
                    UserAccount user = (UserAccount) cb.getValue();
                    Hashtable table = (Hashtable) enabledStates.get(user);
                    boolean enabled = isEnabledFlag(table);

                    cb.setChecked(enabled);
                }
            } else if (obj instanceof ChoiceField) {
                ChoiceField choice = (ChoiceField) obj;
                int lim = getLimit();
                // the stored limit's entry; -1 selects the trailing "unlimited" option
                int index = limits.length;

                // A limit that is not in the list, for example 25, leaves index at 3, so it also
                // selects unlimited.
                for (int k = 0; k < limits.length; k++) {
                    if (limits[k] == lim) {
                        index = k;
                    }
                }

                choice.setSelectedIndex(index);
            }
        }
    }

    public final void onEvent(UiEvent event) {
    }

    /**
     * Returns true if any checkbox or the limit differs from what was stored. Every account table
     * is rewritten even when it is unchanged, and settings are saved once at the end.
     */
    public final boolean saveChanges() {
        boolean changed = false;
        Vector items = form.getItems();

        for (int i = 0; i < items.size(); i++) {
            StyledPanel obj = (StyledPanel) items.elementAt(i);

            if (obj instanceof CheckBox) {
                CheckBox cb = (CheckBox) obj;
                Object val = cb.getValue();

                if (val instanceof UserAccount) {
                    UserAccount user = (UserAccount) val;
                    Hashtable table = (Hashtable) enabledStates.get(user);
                    boolean oldEnabled = isEnabledFlag(table);
                    boolean newEnabled = cb.isChecked();

                    // Overwrites the default string "true" with a Boolean; isEnabledFlag reads
                    // both the same way.
                    table.put("enabled", new Boolean(newEnabled));
                    settings.putTable(settingKey(user), table);
                    enabledStates.put(user, table);

                    if (newEnabled != oldEnabled) {
                        if (!changed) {
                            changed = true;
                        }

                        boolean available = user.getStatus() == 2;
                        String resource = user.getResource();

                        // The new setting is sent only to accounts that are online (status 2) and
                        // have a resource.
                        if (available && (resource != null)) {
                            int lim = getLimit();
                            MessengerApp.getInstance().getDialog().setAccountLimit(user, newEnabled, lim);
                        }
                    }
                }
            } else if (obj instanceof ChoiceField) {
                ChoiceField choice = (ChoiceField) obj;
                int oldLim = settings.getInt("lifestream_limit", -1);
                int idx = choice.getList().getSelectedIndex();
                // Index limits.length maps back to -1, so with {10, 20, 30} index 3 gives -1 and
                // index 0 gives 10.
                int newLim = (idx == limits.length) ? (-1) : limits[idx];

                if (oldLim != newLim) {
                    if (!changed) {
                        changed = true;
                    }

                    settings.putInt("lifestream_limit", newLim);

                    // Checkboxes come before the chooser in the form, so the isEnabled checks
                    // below already see the flags saved earlier in this loop.
                    Enumeration groups = MessengerApp.getInstance().getTransfers().elements();

                    while (groups.hasMoreElements()) {
                        UserAccount user = (UserAccount) groups.nextElement();
                        boolean enabled = isEnabled(user);
                        boolean available = user.getStatus() == 2;
                        String resource = user.getResource();

                        if (enabled && available && (resource != null)) {
                            MessengerApp.getInstance().getDialog().setAccountLimit(user, true, newLim);
                        }
                    }
                }
            }
        }

        settings.save();

        return changed;
    }

    /**
     * Makes the user's checkbox usable only while the status is 2.
     */
    public final void onContactChanged(UserAccount user) {
        Vector items = form.getItems();

        for (int i = 0; i < items.size(); i++) {
            StyledPanel obj = (StyledPanel) items.elementAt(i);

            if (obj instanceof CheckBox) {
                CheckBox cb = (CheckBox) obj;

                if (user.equals(cb.getValue())) {
                    cb.setEnabled(user.getStatus() == 2);

                    break;
                }
            }
        }
    }

    private static String settingKey(UserAccount user) {
        // Swaps each '.' for '!', so "a.b" is stored under "a!b".
        return user.toString().replace('.', '!');
    }

    /**
     * Sets the default limits and clears the singleton; clears undoes both, and init needs limits
     * to be set.
     */
    public static void cinitclone() {
        instance = null;
        limits = new int[]{10, 20, 30};
    }

    public static void clears() {
        instance = null;
        limits = null;
    }

    static {
        Static.regClass(11);
        // Runs at class load, so limits is filled in before any instance is created.
        cinitclone();
    }

}
