/*
 * Keeps the user's settings in memory and moves them to and from a SettingsStore. Integer options
 * are stored as plain keys, with flags written as 1 or 0. Strings, quick texts, data file names
 * and the main account each go into their own Hashtable under one key. load() fills the fields,
 * pushes the colour preset to Theme and hands any saved account to MessengerApp; saveSettings()
 * writes the same keys back and commits. The setters change memory only, except setQuickText, so
 * saveSettings() must run before a value can survive a restart.
 */
package com.ralnerex.messenger;

import app.ui.SettingsStore;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The user's settings, kept in the "settings" store: contact list options, sound, soft keys, the
 * language state, quick texts, downloaded data files and the main account.
 */
public final class Config {

    /**
     * Sizes the quickTexts array and the keys "qt0" to "qt4"; the default labels are numbered from
     * 1, as in "%TXT_QT_1%".
     */
    private static final int QUICK_TEXTS = 5;

    private final MessengerApp app;
    private final SettingsStore store;
    /**
     * Set from outside through setDirty and cleared by each saveSettings().
     */
    private boolean dirty;

    private boolean languageReady;
    private int build;
    private String locale;
    private String photoDir;
    private int layoutMode;
    private int sortMode;
    private int startTab;
    private boolean hideOffline;
    private boolean directInput;
    private int colorPreset;
    private int volume;
    private boolean vibrate;
    private boolean showPictures;
    private boolean blockSpam;
    private boolean recentChats;
    private boolean tips;
    private boolean silentWarning;
    private int leftKey;
    private int rightKey;
    private final String[] quickTexts = new String[QUICK_TEXTS];
    /**
     * Names of downloaded data files, stored as "df0", "df1" and so on in the "datafiles" table.
     */
    private final Vector dataFiles = new Vector();

    public Config(MessengerApp app, SettingsStore store) {
        this.app = app;
        this.store = store;
    }

    /**
     * Reads every value, applies the colour preset and restores the saved main account.
     */
    public final void load() {
        // A missing key gives the second argument, so a fresh store leaves every flag with the
        // default that clearSession() also uses.
        languageReady = store.getInt("langready", 0) == 1;
        build = store.getInt("build", 0);
        layoutMode = store.getInt("layout", 0);
        sortMode = store.getInt("sort", 0);
        startTab = store.getInt("starttab", 0);
        hideOffline = store.getInt("hideoffline", 0) == 1;
        directInput = store.getInt("directinput", 0) == 1;
        colorPreset = store.getInt("colorpreset", 0);
        volume = store.getInt("volume", 5);
        vibrate = store.getInt("vibrate", 1) == 1;
        showPictures = store.getInt("showdp", 1) == 1;
        blockSpam = store.getInt("blockspam", 0) == 1;
        recentChats = store.getInt("recentchats", 1) == 1;
        tips = store.getInt("tips", 1) == 1;
        silentWarning = store.getInt("silentwarn", 1) == 1;
        leftKey = store.getInt("leftkey", 0);
        rightKey = store.getInt("rightkey", 0);
        // table() gives an empty Hashtable for a missing key, so locale and photoDir stay null
        // rather than failing.
        Hashtable strings = table("strings");
        locale = (String) strings.get("locale");
        photoDir = (String) strings.get("photodir");
        Hashtable texts = table("quicktexts");
        for (int i = 0; i < QUICK_TEXTS; i++) {
            String text = (String) texts.get("qt" + i);
            // A quick text that was never saved falls back to the theme's numbered default, so
            // index 0 reads "%TXT_QT_1%".
            quickTexts[i] = text != null ? text : Theme.getInstance().getString("%TXT_QT_" + (i + 1) + "%");
        }
        // Cleared first so that calling load() twice does not list the same files twice.
        dataFiles.removeAllElements();
        Hashtable files = table("datafiles");
        // Reading stops at the first missing index: with "df0" and "df1" present and "df2" absent,
        // two files are listed. The "count" entry that saveSettings() writes is not read here.
        for (int i = 0; files.get("df" + i) != null; i++) {
            dataFiles.addElement(files.get("df" + i));
        }
        // Applied after the preset has been read, so Theme matches the stored value before any
        // screen draws.
        Theme.getInstance().applyColorPreset(colorPreset);
        Hashtable saved = store.getTable("account");
        // An account is rebuilt only when a user name was stored; otherwise app keeps whatever
        // account it already has.
        if (saved != null && saved.get("user") != null) {
            String password = (String) saved.get("pass");
            // The password is absent whenever remember was off at save time, and it becomes ""
            // here.
            Account account = new Account((String) saved.get("user"), password != null ? password : "");
            if (saved.get("email") != null) {
                account.setEmail((String) saved.get("email"));
            }
            account.setRememberPassword("1".equals(saved.get("remember")));
            account.setSilentLogin("1".equals(saved.get("silent")));
            account.setNewsletter("1".equals(saved.get("newsletter")));
            // MessageRole.fromString turns an unknown or missing code into OFFLINE.
            account.setStatus(MessageRole.fromString((String) saved.get("status")));
            app.setAccount(account);
        }
    }

    /**
     * Never returns null, so callers can use get() directly.
     */
    private Hashtable table(String key) {
        Hashtable table = store.getTable(key);
        return table != null ? table : new Hashtable();
    }

    /**
     * Writes every value and the main account (its password only when it is to be remembered).
     */
    public final void saveSettings() {
        // Keys and encodings here must stay the same as in load(), or values will read back as
        // their defaults.
        store.putInt("langready", languageReady ? 1 : 0);
        store.putInt("build", build);
        store.putInt("layout", layoutMode);
        store.putInt("sort", sortMode);
        store.putInt("starttab", startTab);
        store.putInt("hideoffline", hideOffline ? 1 : 0);
        store.putInt("directinput", directInput ? 1 : 0);
        store.putInt("colorpreset", colorPreset);
        store.putInt("volume", volume);
        store.putInt("vibrate", vibrate ? 1 : 0);
        store.putInt("showdp", showPictures ? 1 : 0);
        store.putInt("blockspam", blockSpam ? 1 : 0);
        store.putInt("recentchats", recentChats ? 1 : 0);
        store.putInt("tips", tips ? 1 : 0);
        store.putInt("silentwarn", silentWarning ? 1 : 0);
        store.putInt("leftkey", leftKey);
        store.putInt("rightkey", rightKey);
        // Each table keeps at least one entry.
        Hashtable strings = new Hashtable();
        strings.put("set", "1");
        if (locale != null) {
            strings.put("locale", locale);
        }
        if (photoDir != null) {
            strings.put("photodir", photoDir);
        }
        store.putTable("strings", strings);
        Hashtable texts = new Hashtable();
        for (int i = 0; i < QUICK_TEXTS; i++) {
            // All five texts are written, so the next load() takes them from the store instead of
            // the theme defaults.
            texts.put("qt" + i, quickTexts[i]);
        }
        store.putTable("quicktexts", texts);
        Hashtable files = new Hashtable();
        // Keeps the table non-empty even with no data files; load() uses the absence of the next
        // "df" key to stop.
        files.put("count", String.valueOf(dataFiles.size()));
        for (int i = 0; i < dataFiles.size(); i++) {
            files.put("df" + i, dataFiles.elementAt(i));
        }
        store.putTable("datafiles", files);
        Account account = app.getAccount();
        // With no account, the "account" table is not touched by this call, so an earlier saved
        // account stays in the store.
        if (account != null) {
            Hashtable saved = new Hashtable();
            saved.put("user", account.getUserName());
            if (account.isRememberPassword()) {
                // Leaving "pass" out is what makes load() restore an empty password for accounts
                // that do not remember it.
                saved.put("pass", account.getPassword());
            }
            if (account.getEmail() != null) {
                saved.put("email", account.getEmail());
            }
            saved.put("remember", account.isRememberPassword() ? "1" : "0");
            saved.put("silent", account.isSilentLogin() ? "1" : "0");
            saved.put("newsletter", account.isNewsletter() ? "1" : "0");
            saved.put("status", account.getStatus().getCode());
            store.putTable("account", saved);
        }
        // Committed once, after every put, so a single save() writes the whole set.
        store.save();
        dirty = false;
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Back to the defaults after every record store was wiped; captured soft keys are kept.
     */
    public final void clearSession() {
        // Only memory is reset; the store changes when saveSettings() runs next.
        int left = leftKey;
        int right = rightKey;
        languageReady = false;
        build = 0;
        locale = null;
        photoDir = null;
        layoutMode = 0;
        sortMode = 0;
        startTab = 0;
        hideOffline = false;
        directInput = false;
        colorPreset = 0;
        volume = 5;
        vibrate = true;
        showPictures = true;
        blockSpam = false;
        recentChats = true;
        tips = true;
        silentWarning = true;
        for (int i = 0; i < QUICK_TEXTS; i++) {
            quickTexts[i] = Theme.getInstance().getString("%TXT_QT_" + (i + 1) + "%");
        }
        dataFiles.removeAllElements();
        leftKey = left;
        rightKey = right;
        // Applies preset 0 so the colours on screen match colorPreset, which was just set to 0.
        Theme.getInstance().applyColorPreset(0);
    }

    public final boolean hasSavedSession() {
        return languageReady;
    }

    public final void setLanguageReady(boolean ready) {
        languageReady = ready;
    }

    public final int getSavedBuild() {
        return build;
    }

    public final void setBuildNumber(int build) {
        this.build = build;
    }

    public final String getLocale() {
        return locale;
    }

    public final void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Nothing in the program locks the language.
     */
    public final boolean isLanguageLocked() {
        return false;
    }

    public final int getLayoutMode() {
        return layoutMode;
    }

    public final int getSortMode() {
        return sortMode;
    }

    public final int getStartTab() {
        return startTab;
    }

    public final boolean isHideOffline() {
        return hideOffline;
    }

    /**
     * The three values are set together without saving; the caller saves.
     */
    public final void setContactListOptions(int sort, int layout, boolean hideOffline) {
        sortMode = sort;
        layoutMode = layout;
        this.hideOffline = hideOffline;
    }

    /**
     * Turned on by the theme property "lifestream".
     */
    public final boolean isLifestreamEnabled() {
        return "1".equals(Theme.getInstance().getProperty("lifestream"));
    }

    public final boolean isDirectTextInput() {
        return directInput;
    }

    public final void setDirectTextInput(boolean direct) {
        directInput = direct;
    }

    public final int getColorPreset() {
        return colorPreset;
    }

    public final void setColorPreset(int preset) {
        colorPreset = preset;
    }

    public final int getVolume() {
        return volume;
    }

    public final void setVolume(int volume) {
        this.volume = volume;
    }

    public final boolean isVibrate() {
        return vibrate;
    }

    public final void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public final boolean isShowPictures() {
        return showPictures;
    }

    public final void setShowPictures(boolean show) {
        showPictures = show;
    }

    public static boolean supportsPictures() {
        return true;
    }

    public final boolean isBlockSpam() {
        return blockSpam;
    }

    public final void setBlockSpam(boolean block) {
        blockSpam = block;
    }

    public final boolean isShowRecentChats() {
        return recentChats;
    }

    public final void setShowRecentChats(boolean show) {
        recentChats = show;
    }

    public final boolean isShowTips() {
        return tips;
    }

    public final void setShowTips(boolean show) {
        tips = show;
    }

    public final boolean isSilentWarningEnabled() {
        return silentWarning;
    }

    public final void setSilentWarningEnabled(boolean enabled) {
        silentWarning = enabled;
    }

    /**
     * The captured left soft key, 0 when none was captured.
     */
    public final int getLeftKey() {
        return leftKey;
    }

    public final void setLeftKey(int key) {
        leftKey = key;
    }

    public final int getRightKey() {
        return rightKey;
    }

    public final void setRightKey(int key) {
        rightKey = key;
    }

    public final int getQuickTextCount() {
        return QUICK_TEXTS;
    }

    public final String getQuickText(int index) {
        // Valid indexes are 0 to getQuickTextCount() - 1; any other index throws
        // ArrayIndexOutOfBoundsException.
        return quickTexts[index];
    }

    public final void setQuickText(int index, String text) {
        quickTexts[index] = text;
        // Unlike the other setters, this saves the whole settings store at once.
        saveSettings();
    }

    public final Vector getDataFiles() {
        // The live Vector is returned, so a caller's changes to it are what saveSettings() writes.
        return dataFiles;
    }

    public final void addDataFile(String name) {
        // Vector.contains compares with equals, so a name already listed is added only once.
        if (!dataFiles.contains(name)) {
            dataFiles.addElement(name);
        }
    }

    public final String getPhotoDir() {
        return photoDir;
    }

    public final void setPhotoDir(String dir) {
        photoDir = dir;
    }

    /**
     * Chats with offline contacts are allowed where the network allows them.
     */
    public final boolean isOfflineChatEnabled() {
        return true;
    }
}
