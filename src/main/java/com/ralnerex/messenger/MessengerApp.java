/*
 * Central singleton of the messenger. create builds the one instance, which wires the screen
 * desktop, protocol handler, action controller and saved configuration, then picks a startup
 * screen from the saved session and build number. After that it holds the app-wide state that
 * other code reaches through getInstance: the current session, the signed-in account, the list of
 * transfers with the listeners told of each addition or removal, pending transfers keyed by name
 * and screen, and the contact list whose builder and sorter rebuildLayout swaps. release and
 * clears drop the instance again.
 */
package com.ralnerex.messenger;

import app.ui.BannerManager;
import app.ui.BuddyList;
import app.ui.Container;
import app.ui.ContactComparator;
import app.ui.DelegatingConversation;
import app.ui.LifestreamNotifier;
import app.ui.LoadContext;
import app.ui.MainCanvas;
import app.ui.AlertSource;
import app.ui.ChatItemRouter;
import app.ui.ChoiceField;
import app.ui.CheckBox;
import app.ui.Contact;
import app.ui.Desktop;
import app.ui.ScreenLayout;
import app.ui.ItemComparator;
import app.ui.ListBuilder;
import app.ui.NameComparator;
import app.ui.RecordStoreUtil;
import app.ui.SoftKeyBar;
import app.ui.Static;
import app.ui.StyledPanel;
import app.ui.TabBuilder;
import app.ui.TextInputField;
import app.ui.UserAccount;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public final class MessengerApp {

    /**
     * Set only by create and cleared by release and clears; all three, like getInstance and
     * isCreated, read or write it inside static synchronized methods, except clears.
     */
    private static MessengerApp instance;

    private final ImageCache store;

    /**
     * UserAccount entries; addTransfer keeps them unique, and the find methods match user names
     * ignoring case.
     */
    private final Vector transfers;
    /**
     * ContactListener objects told of each addTransfer and removeTransfer call; addListener skips
     * a listener already present.
     */
    private final Vector listeners;

    private ProtocolHandler navigator;
    private AlertSource canvasHandler;
    private LifestreamNotifier notifier;
    private LifestreamManager profileStore;

    private final Config config;

    private Desktop screenManager;

    private final MainCanvas display;
    private final String version;
    /**
     * Monitor for closeDialog, handed out by getLock so other code can serialize with it; a
     * zero-length array serves only as an object to lock on.
     */
    private final Object lock;
    private final BuddyList formList;

    /**
     * getDialog and setDialog synchronize on this instance, but several methods below read the
     * field directly.
     */
    private Session currentDialog;
    private Account account;

    private boolean exitRequested;
    private String loginName;
    private String loginPassword;

    /**
     * Screen id chosen by the constructor and shown first; create starts the login thread only
     * when it is 6.
     */
    private int startupState;
    private BannerManager popup;

    private final Vector pendingItems;
    private final LanguageLoader languageLoader;
    private final EmoticonLoader emoticonLoader;
    /**
     * active is read and written under the instance monitor, while busy and ready are plain
     * volatile flags without locking.
     */
    private volatile boolean active = false;
    private volatile boolean busy = false;
    private volatile boolean ready = false;

    private Timer refreshTimer;
    /**
     * Created lazily by putPendingTransfer and set back to null once takePendingTransfer empties
     * it, so null means no pending entries.
     */
    private Hashtable pendingTransfers;
    /**
     * One-shot callback, run and cleared at the end of refreshProviders.
     */
    private Runnable afterUpdate;
    /**
     * At most one loader is kept; startLoginThread aborts the previous one before starting
     * another.
     */
    private LanguageLoadThread loginThread;
    private Contact currentScreen;
    private boolean registering;

    static {
        Static.regClass(7);
        cinitclone();
    }

    /**
     * Order matters: Config takes the desktop's storage, so the desktop is built and initialized
     * first, and the layout, action controller binding and account fields all read the loaded
     * config.
     */
    private MessengerApp(MainCanvas display) {
        this.display = display;
        store = new ImageCache();
        lock = new byte[0];
        exitRequested = false;
        listeners = new Vector();
        transfers = new Vector();
        formList = new BuddyList(true);
        canvasHandler = new ActionController(this);
        screenManager = new Desktop(this);
        screenManager.init();
        navigator = new ProtocolHandler(this);
        config = new Config(this, screenManager.getStorage());
        config.load();
        // the saved sound level (0-10) and vibration apply from the start, as Save applies them
        SoundManager.getInstance().setVolume(100 * config.getVolume() / 10);
        SoundManager.getInstance().setVibrating(config.isVibrate() && SoundManager.getInstance().isVibrateEnabled());
        // The notifier and lifestream manager exist only when enabled in the config; otherwise
        // both stay null, which addTransfer checks.
        if (config.isLifestreamEnabled()) {
            notifier = new LifestreamNotifier(this);
            profileStore = LifestreamManager.getInstance();
            addListener(profileStore);
        }
        popup = new BannerManager();
        // Banner is 90% of the screen width and half its height, e.g. a 240x320 screen gives
        // 216x160.
        popup.setBannerSize((90 * MainCanvas.getScreenWidth()) / 100, MainCanvas.getScreenHeight() / 2);
        screenManager.getRoot().init();
        refreshScreen();
        // An existing contact list container takes the saved layout, sort mode and start tab
        // directly; without one the list is rebuilt through rebuildLayout, which then has no
        // container to refresh.
        if (screenManager.getContactList() != null) {
            screenManager.getContactList().setLayout(config.getLayoutMode(), config.getSortMode(), config.getStartTab());
        } else {
            rebuildLayout(config.getLayoutMode(), config.getSortMode());
        }
        // parseInt throws NumberFormatException if the theme's build string is not a decimal
        // integer, which aborts construction.
        int build = Integer.parseInt(Theme.getInstance().getString("build"));
        // With app property "2.1" and build 345 this gives "version 2.1 build 345".
        version = (new StringBuffer()).append("version ").append(AppMIDlet.getInstance().getAppProperty("MIDlet-Version")).append(" build ").append(build).toString();
        ((ActionController) canvasHandler).bind(screenManager, config, navigator);
        // A saved session is reused only when it was saved by this same build; otherwise every
        // record store is deleted and the session cleared before the first screen is chosen.
        if (config.hasSavedSession() && config.getSavedBuild() == build) {
            Theme.getInstance().commit();
            // With an account present its fields are filled and screen 10 shown, otherwise screen
            // 9.
            if (getAccount() != null) {
                updateAccountFields();
                startupState = 10;
            } else {
                startupState = 9;
            }
        } else {
            RecordStoreUtil.deleteAllStores();
            config.clearSession();
            updateAccountFields();
            // Screen 21 when the root is not yet initialized, else 6, which create follows with
            // the login thread.
            if (!screenManager.getRoot().isInitialized()) {
                startupState = 21;
            } else {
                startupState = 6;
            }
        }
        // During construction, instance is still null, so getInstance() throws if called from
        // anything reached from here; pendingItems, languageLoader and emoticonLoader are also
        // not assigned yet.
        screenManager.showScreen(startupState, true);
        pendingItems = new Vector();
        languageLoader = new LanguageLoader();
        emoticonLoader = new EmoticonLoader();
    }

    /**
     * Throws IllegalStateException until create has returned once.
     */
    public static synchronized MessengerApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("create(MainCanvas) should be called first");
        }
        return instance;
    }

    /**
     * Only the first call constructs; later calls ignore display and return the existing instance.
     * instance is assigned before startLoginThread, so the thread can reach the app through
     * getInstance.
     */
    public static synchronized MessengerApp create(MainCanvas display) {
        if (instance == null) {
            MessengerApp app = new MessengerApp(display);
            instance = app;
            if (instance.startupState == 6) {
                instance.startLoginThread();
            }
        }
        return instance;
    }

    public static synchronized boolean isCreated() {
        return instance != null;
    }

    /**
     * Nulls the handler, desktop and navigator of the old instance before forgetting it; a later
     * create builds a fresh one.
     */
    public static synchronized void release() {
        if (instance != null) {
            instance.canvasHandler = null;
            instance.screenManager = null;
            instance.navigator = null;
            instance = null;
        }
    }

    /**
     * Needs account and currentDialog set, else a NullPointerException. Unless the language is
     * locked or no locale is set, the locale is sent with underscores turned to hyphens, e.g.
     * "en_US" becomes "lang=en-US", and the settings are saved.
     */
    public final void setLanguage(String langType) {
        account.setLanguage(langType);
        if (!config.isLanguageLocked() && config.getLocale() != null) {
            getDialog().updateLanguage(account, (new StringBuffer()).append("lang=").append(config.getLocale().replace('_', '-')).toString());
            config.setDirty(true);
            config.saveSettings();
        }
        currentDialog.refresh();
        popup.enableRefresh(true);
    }

    /**
     * Shuts down and forgets any session under the lock, then shows screen 10 whether or not a
     * session existed.
     */
    public final void closeDialog() {
        synchronized (lock) {
            if (currentDialog != null) {
                currentDialog.shutdown(true);
                setDialog(null);
            }
            screenManager.showScreen(10, true);
        }
    }

    public final BannerManager getPopup() {
        return popup;
    }

    /**
     * The root may be absent, but the layout manager is refreshed regardless.
     */
    public final void refreshScreen() {
        SoftKeyBar root = screenManager.getRoot();
        if (root != null) {
            root.updateFontSize();
        }
        screenManager.getLayoutManager().refresh();
    }

    /**
     * The built-in file is loaded first with the flag false, then each configured file in list
     * order with the flag true.
     */
    public final void loadDataFiles() {
        DataFileLoader.load("/standard.eep", false);
        Vector dataFiles = config.getDataFiles();
        for (int index = 0; index < dataFiles.size(); index++) {
            DataFileLoader.load((String) dataFiles.elementAt(index), true);
        }

    }

    // 0 = valid, 1 = username rejected by the provider, 2 = username or password missing
    public static int validateRequest(UserAccount ea) {
        String username = ea.getUsername();
        String password = ea.getPassword();
        Network provider = ea.getProvider();
        // The missing-field check runs first, so an empty user name returns 2 even for a provider
        // that would reject it; a null user name or password throws.
        if (username.length() < 1 || password.length() < 1) {
            return 2;
        }
        if (!provider.acceptsText(username)) {
            return 1;
        }
        return 0;
    }

    /**
     * Acts only with an account not OFFLINE, with PM text, and with a session; each transfer whose
     * provider passes isGTalk gets notifyTransfer, then the account is set ONLINE and sent to the
     * session.
     */
    public final void flushTransfers() {
        if (account != null && account.getStatus() != MessageRole.OFFLINE && account.hasPmText() && currentDialog != null) {
            for (int index = 0; index < transfers.size(); index++) {
                UserAccount ea;
                if ((ea = (UserAccount) transfers.elementAt(index)).getProvider().isGTalk()) {
                    notifyTransfer(ea);
                }
            }

            account.setStatus(MessageRole.ONLINE);
            currentDialog.updateAccountStatus(account);
        }
    }

    public final void notifyTransfer(UserAccount ea) {
        // The transfer is marked ONLINE with the PM text only when its presence ends with that
        // text; account must not be null here.
        if (account.hasPmText() && ea.getPresence().endsWith(account.getPmText(false)) && account.getStatus() != MessageRole.OFFLINE && currentDialog != null) {
            currentDialog.setStatus(ea, MessageRole.ONLINE, account.getPmText(false));
        }
    }

    public final void applyLayout() {
        rebuildLayout(config.getLayoutMode(), config.getSortMode());
    }

    /**
     * Sort 0 uses names and 1 contacts; any other value leaves the sorter null and passes it on as
     * is. A layout outside 0 to 2 adds no builder. Contacts are snapshotted before the clear and
     * re-added after the new builder, so each one goes through it, with the busy flag set around
     * the re-adding.
     */
    public final void rebuildLayout(int layout, int sortType) {
        ItemComparator sorter = null;
        switch (sortType) {
            case 0:
                sorter = new NameComparator();
                break;
            case 1:
                sorter = new ContactComparator();
                break;
        }
        Vector items = formList.snapshot();
        formList.clear();
        formList.setBusy(true);
        switch (layout) {
            case 0:
                formList.addBuilder(new TabBuilder(sorter));
                break;
            case 1:
                formList.addBuilder(new ListBuilder(sorter));
                break;
            case 2:
                formList.addBuilder(new ChatItemRouter(sorter));
                break;
        }
        // The loop body is empty: its update clause adds each contact.
        for (Enumeration enum1 = items.elements(); enum1.hasMoreElements(); formList.addContact((Contact) enum1.nextElement()));
        formList.setBusy(false);
        Container container;
        if ((container = screenManager.getContactList()) != null) {
            container.refreshLayout();
        }
    }

    public final boolean isExitRequested() {
        return exitRequested;
    }

    public final void requestExit() {
        exitRequested = true;
    }

    public final MainCanvas getDisplay() {
        return display;
    }

    public final Desktop getScreenManager() {
        return screenManager;
    }

    /**
     * Synchronizes on this instance, a different monitor from lock.
     */
    public final synchronized Session getDialog() {
        return currentDialog;
    }

    public final synchronized void setDialog(Session dialog) {
        currentDialog = dialog;
    }

    /**
     * Not synchronized; builds Session(2, navigator) only when none exists and keeps it as the
     * current session.
     */
    public final Session ensureDialog() {
        if (currentDialog == null) {
            currentDialog = new Session(2, navigator);
        }
        return currentDialog;
    }

    /**
     * Drops the requests the session still has outstanding.
     */
    public final void resetRequests() {
        if (currentDialog != null) {
            currentDialog.clearSessions();
        }
    }

    public final boolean isUpdateAvailable() {
        return currentDialog != null && currentDialog.getUpdateUrl() != null;
    }

    public final void setConnectionLost(boolean lost) {
        // Throws NullPointerException when there is no session.
        currentDialog.setDisconnected(lost);
    }

    public final boolean isRegistering() {
        return registering;
    }

    public final void setRegistering(boolean flag) {
        registering = flag;
    }

    /**
     * The survey the server offered at sign-in; null when there is none.
     */
    public final String getSurveyUrl() {
        return currentDialog != null ? currentDialog.getSurveyUrl() : null;
    }

    public final String getSurveyName() {
        return currentDialog != null ? currentDialog.getSurveyName() : null;
    }

    public final Config getSettings() {
        return config;
    }

    public final ProtocolHandler getNavigator() {
        return navigator;
    }

    public final AlertSource getCanvasHandler() {
        return canvasHandler;
    }

    public final Vector getTransfers() {
        return transfers;
    }

    /**
     * Returns true at the first transfer with status 2 whose provider passes isNotFbOrHyves; an
     * empty vector gives false.
     */
    public final boolean hasActiveTransfer() {
        boolean hasActive = false;
        Enumeration itr = transfers.elements();
        while (itr.hasMoreElements()) {
            UserAccount ea;
            int status;
            if ((status = (ea = (UserAccount) itr.nextElement()).getStatus()) == 2 && ea.getProvider().isNotFbOrHyves()) {
                hasActive = true;
                break;
            }
        }
        return hasActive;
    }

    /**
     * Status 1 or 2 counts as unfinished; an empty vector gives true.
     */
    public final boolean allTransfersDone() {
        boolean allDone = true;
        Enumeration itr = transfers.elements();
        while (itr.hasMoreElements()) {
            int status;
            if ((status = ((UserAccount) itr.nextElement()).getStatus()) == 2 || status == 1) {
                allDone = false;
                break;
            }
        }
        return allDone;
    }

    /**
     * The transfer of that service with that user name, both ignoring case; null when there is none.
     */
    public final UserAccount findTransferByService(String service, String user) {
        Enumeration itr = transfers.elements();
        while (itr.hasMoreElements()) {
            UserAccount ea = (UserAccount) itr.nextElement();
            // Both sides are lower-cased before comparing, so a null service or user throws.
            if (ea.getNamespace().toLowerCase().equals(service.toLowerCase()) && ea.getUsername().toLowerCase().equals(user.toLowerCase())) {
                return ea;
            }
        }
        return null;
    }

    public final UserAccount findTransfer(String name, Network provider) {
        Enumeration itr = transfers.elements();
        while (itr.hasMoreElements()) {
            UserAccount ea;
            // The name matches ignoring case, but the provider must be the very same Network
            // object.
            if ((ea = (UserAccount) itr.nextElement()).getUsername().toLowerCase().equals(name.toLowerCase()) && ea.getProvider() == provider) {
                return ea;
            }
        }
        return null;
    }

    public final void addTransfer(UserAccount ea) {
        // The container is ensured before listeners run, so they find a contact list.
        if (screenManager.getContactList() == null) {
            screenManager.createContainer();
        }
        // and the lifestream settings form, which its listener fills with the account
        if (profileStore != null) {
            screenManager.getPanel("settings_lifestreams_main");
        }
        // The contains check and add are atomic under the vector's monitor; listeners are still
        // notified when the account was already present.
        synchronized (transfers) {
            if (!transfers.contains(ea)) {
                transfers.addElement(ea);
            }
        }
        Enumeration itr = listeners.elements();
        while (itr.hasMoreElements()) {
            ((ContactListener) itr.nextElement()).onContactAdded(ea);
        }
    }

    public final void removeTransfer(UserAccount ea) {
        // Listeners are told even if the account was not in the vector.
        transfers.removeElement(ea);
        Enumeration itr = listeners.elements();
        while (itr.hasMoreElements()) {
            ((ContactListener) itr.nextElement()).onContactRemoved(ea);
        }
    }

    public final void addListener(ContactListener listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public final void removeListener(ContactListener listener) {
        listeners.removeElement(listener);
    }

    public final void showScreen(Contact form) {
        // A DelegatingConversation is unwrapped to its inner contact, which is moved from the
        // recent chats into the contact list.
        Contact target = form instanceof DelegatingConversation ? ((DelegatingConversation) form).getInner() : form;
        RecentChats.getInstance().removeChat(target);
        formList.addContact(target);
    }

    public final UserAccount takePendingTransfer(String name, String screen) {
        if (pendingTransfers == null) {
            return null;
        }
        // The key is built as in putPendingTransfer, e.g. ("bob", "Home") becomes "bob:home"; a
        // null screen throws here once the table exists.
        UserAccount ans = (UserAccount) pendingTransfers.remove((new StringBuffer()).append(name).append(":").append(screen.toLowerCase()).toString());
        if (pendingTransfers.isEmpty()) {
            pendingTransfers = null;
        }
        return ans;
    }

    public final void putPendingTransfer(String name, String screen, UserAccount chat) {
        // A null screen stores nothing.
        if (screen != null) {
            pendingTransfers = pendingTransfers != null ? pendingTransfers : new Hashtable();
            pendingTransfers.put((new StringBuffer()).append(name).append(":").append(screen.toLowerCase()).toString(), chat);
        }
    }

    public final String getVersion() {
        return version;
    }

    public final Object getLock() {
        return lock;
    }

    public final synchronized boolean isActive() {
        return active;
    }

    public final synchronized void setActive(boolean flag) {
        active = flag;
    }

    public final synchronized LanguageLoader getLanguageLoader() {
        return languageLoader;
    }

    public final synchronized EmoticonLoader getEmoticonLoader() {
        return emoticonLoader;
    }

    public final Vector getPendingItems() {
        return pendingItems;
    }

    public final synchronized Account getAccount() {
        return account;
    }

    /**
     * The fields are filled while still holding the instance monitor; a null account leaves the
     * forms as they were.
     */
    public final synchronized void setAccount(Account accnt) {
        account = accnt;
        updateAccountFields();
    }

    public final void updateAccountFields() {
        if (account != null) {
            // Copies the account into the login fields of screen 10 and the edit panel; the
            // password goes into both password and password2 so the confirmation matches.
            ScreenLayout form = screenManager.getScreen(10);
            ((TextInputField) form.getContent().find("username")).setText(account.getUserName());
            ((TextInputField) form.getContent().find("password")).setText(account.getPassword());
            ((CheckBox) form.getContent().find("silentlogin")).setChecked(account.isSilentLogin());
            ((CheckBox) form.getContent().find("remember")).setChecked(account.isRememberPassword());
            StyledPanel panel = screenManager.getPanel("edit_ralnerex");
            ((TextInputField) panel.find("password")).setText(account.getPassword());
            ((TextInputField) panel.find("password2")).setText(account.getPassword());
            ((TextInputField) panel.find("email")).setText(account.getEmail());
            ((CheckBox) panel.find("newsletter")).setChecked(account.isNewsletter());
            screenManager.getAccountList().setAccount(account);
            screenManager.getLayoutManager().setContact(account);
        }
    }

    public final void refreshProviders() {
        loadDataFiles();
        // All three provider choice fields are cleared, refilled with every network in
        // Network.elements order, and reset to the first entry.
        ChoiceField options[] = {(ChoiceField) screenManager.getPanel("addaccount_ea").find("provider"), (ChoiceField) screenManager.getPanel("edit_network").find("provider"), (ChoiceField) screenManager.getScreen(18).getContent().find("provider")};
        for (int cfIndex = 0; cfIndex < options.length; cfIndex++) {
            options[cfIndex].getList().clear();

        }
        for (Enumeration networkIterator = Network.elements(); networkIterator.hasMoreElements();) {
            Network network = (Network) networkIterator.nextElement();
            for (int index = 0; index < options.length; index++) {
                options[index].getList().addItem(network.getHeader(), network);
            }
        }
        for (int index = 0; index < options.length; index++) {
            ChoiceField field = options[index];
            field.setSelectedIndex(0);
            field.update();
        }
        if (afterUpdate != null) {
            afterUpdate.run();
            afterUpdate = null;
        }
    }

    public final BuddyList getFormList() {
        return formList;
    }

    /**
     * Drops the contact from the contact list and from the recent chats.
     */
    public final void removeContact(Contact c) {
        formList.removeConversation(c);
        RecentChats.getInstance().removeChat(c);
    }

    public final synchronized void startLoginThread() {
        // Progress on screen 6's LoadContext is reset to 0 and any running loader aborted before
        // the new one starts.
        LoadContext context = (LoadContext) screenManager.getScreen(6).getContent();
        context.getListener().setProgress(0);
        stopLoginThread();
        loginThread = new LanguageLoadThread(this, context);
        loginThread.start();
    }

    public final synchronized void stopLoginThread() {
        if (loginThread != null) {
            loginThread.abort();
            loginThread = null;
        }
    }

    public final boolean isBusy() {
        return busy;
    }

    public final void setBusy(boolean flag) {
        busy = flag;
    }

    public final String getLoginName() {
        return loginName;
    }

    public final String getLoginPassword() {
        return loginPassword;
    }

    public final void setLoginCredentials(String name, String password) {
        loginName = name;
        loginPassword = password;
    }

    public final void setAfterUpdate(Runnable afterUpdate) {
        this.afterUpdate = afterUpdate;
    }

    public final Timer getRefreshTimer() {
        return refreshTimer;
    }

    public final void setRefreshTimer(Timer timer) {
        // The old timer is cancelled first; passing null just cancels it.
        cancelRefresh();
        refreshTimer = timer;
    }

    public final synchronized void cancelRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    public final boolean isReady() {
        return ready;
    }

    public final void setReady(boolean flag) {
        ready = flag;
    }

    public final Contact getCurrentScreen() {
        return currentScreen;
    }

    public final void setCurrentScreen(Contact form) {
        currentScreen = form;
    }

    public final LifestreamNotifier getNotifier() {
        return notifier;
    }

    public final ImageCache getStore() {
        return store;
    }

    /**
     * Package-level access to fields that have no public getter elsewhere in this class or are
     * read without the monitor.
     */
    static LanguageLoader languageLoaderOf(MessengerApp app) {
        return app.languageLoader;
    }

    static ProtocolHandler navigatorOf(MessengerApp app) {
        return app.navigator;
    }

    /**
     * Empty; invoked once from the static initializer after Static.regClass(7).
     */
    public static void cinitclone() {
    }

    /**
     * Unlike release, not synchronized and keeps the old instance's fields; only the session is
     * shut down before the instance is dropped.
     */
    public static void clears() {
        // the session of the closed messenger ends with it: its poller would go on
        if (instance != null && instance.currentDialog != null) {
            instance.currentDialog.shutdown(true);
        }
        instance = null;
    }

}
