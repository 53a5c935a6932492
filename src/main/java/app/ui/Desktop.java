package app.ui;

import com.ralnerex.messenger.Account;
import com.ralnerex.messenger.Config;
import com.ralnerex.messenger.Conversation;
import com.ralnerex.messenger.LifestreamManager;
import com.ralnerex.messenger.MessageRole;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Theme;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen manager: builds the screens and panels of the theme layout on first use, shows one
 * screen at a time between the header row and the soft-key bar, keeps the focus, the chat tabs and
 * the dialogs, and hands paint, key and pointer input to them.
 */
public final class Desktop {

    /**
     * The item that took the current pointer gesture, and the soft-key bar when it took it.
     */
    public static Widget activePanel;
    public static SoftKeys activeSoftKeys;

    private final MessengerApp app;
    private SettingsStore storage;
    private SoftKeyBar softKeyBar;
    private ContactListItem header;
    private DialogStack dialogs;
    private final Hashtable screens = new Hashtable();
    private final Hashtable panels = new Hashtable();
    private final Hashtable keySets = new Hashtable();
    private final Vector conversations = new Vector();
    private Container contactList;
    private AccountListManager accountList;
    private int current = -1;
    private int previous = -1;
    private boolean updating;
    private boolean offlineMode;
    private int signupState;
    private int editMode;
    private int laidOutWidth;
    private int laidOutHeight;

    static {
        Static.regClass(26);
        cinitclone();
    }

    public Desktop(MessengerApp app) {
        this.app = app;
    }

    /**
     * Drops every built screen and panel and every dialog, so they are built again with the
     * current texts. The settings store, the soft-key bar, the header and the dialog stack are made
     * once: the controllers keep them.
     */
    public final void init() {
        updating = true;
        if (storage == null) {
            storage = new SettingsStore("settings");
            softKeyBar = new SoftKeyBar(this, app);
            header = new ContactListItem(this);
            dialogs = new DialogStack(this);
        }
        dialogs.dismiss(true);
        screens.clear();
        panels.clear();
        keySets.clear();
        contactList = null;
        accountList = null;
        current = -1;
        laidOutWidth = MainCanvas.getScreenWidth();
        laidOutHeight = MainCanvas.getScreenHeight();
        updating = false;
    }

    public final SettingsStore getStorage() {
        return storage;
    }

    public final SoftKeyBar getRoot() {
        return softKeyBar;
    }

    /**
     * The header row: the screen title, or the main account on the main and settings screens.
     */
    public final ContactListItem getLayoutManager() {
        return header;
    }

    public final DialogStack getDialogs() {
        return dialogs;
    }

    public final boolean isUpdating() {
        return updating;
    }

    // ---------------------------------------------------------------- screens

    /**
     * The screen with that id, built from the layout node "screen" + id on first use (once, by
     * whichever thread asks first).
     */
    public final synchronized ScreenLayout getScreen(int id) {
        Integer key = new Integer(id);
        ScreenLayout screen = (ScreenLayout) screens.get(key);
        if (screen == null) {
            screen = new ScreenLayout("screen" + id, app.getCanvasHandler());
            screens.put(key, screen);
            Item2 content = screen.getContent();
            if (id == 0) {
                if (app.getSettings().isLifestreamEnabled()) {
                    MessageItem tab = new MessageItem("lifestream", Theme.getInstance().getString("%TXT_LIFESTREAM%"), Theme.getInstance().getString("%TXT_LIFESTREAM%"), app.getCanvasHandler());
                    content.add(tab);
                    panels.put("lifestream_main", new LifestreamPanel("lifestream_main", tab, app.getCanvasHandler()));
                }
            } else if (id == 2 && app.getSettings().isLifestreamEnabled()) {
                content.add(new MessageItem("settings_lifestreams", Theme.getInstance().getString("%TXT_LIFESTREAM%"), Theme.getInstance().getString("%TXT_LIFESTREAM%"), app.getCanvasHandler()));
            }
            if (content instanceof TabBar) {
                Vector tabs = content.getItems();
                for (int i = 0; i < tabs.size(); i++) {
                    MessageItem tab = (MessageItem) tabs.elementAt(i);
                    setTabPanel(tab, getPanel(tab.toString() + "_main"));
                }
                ((TabBar) content).select((MessageItem) tabs.firstElement());
            }
            layoutScreen(screen);
        }
        return screen;
    }

    /**
     * Places the screen's content between the header and the soft-key bar.
     */
    private void layoutScreen(ScreenLayout screen) {
        Item2 content = screen.getContent();
        int top = header.getHeight();
        content.posX = 0;
        content.posY = top;
        content.scrollable = !(content instanceof TabBar);
        content.height = MainCanvas.getScreenHeight() - top - softKeyBar.getBarHeight();
        content.setWidth(MainCanvas.getScreenWidth());
    }

    /**
     * Shows a screen; with remember the current one becomes the previous one.
     */
    public final void showScreen(int id, boolean remember) {
        if (remember && id != current) {
            previous = current;
        }
        current = id;
        ScreenLayout screen = getScreen(id);
        hideOverlay();
        header.setSelected(false);
        header.setVisible(screen.isTitleVisible());
        Account account = app.getAccount();
        if ((id == 0 || id == 2) && account != null) {
            header.setContact(account);
        } else {
            header.setText(screen.getTitle() != null ? screen.getTitle() : "");
        }
        layoutScreen(screen);
        if (id == 1) {
            getComposer().show();
        }
        restoreFocus();
        repaint();
    }

    public final void showMainScreen() {
        showScreen(0, true);
    }

    public final int getCurrentScreen() {
        return current;
    }

    public final int getPreviousScreen() {
        return previous;
    }

    public final void setPreviousScreen(int id) {
        previous = id;
    }

    // ---------------------------------------------------------------- panels and tabs

    /**
     * The named panel, built from its layout node on first use.
     */
    public final StyledPanel getPanel(String name) {
        StyledPanel panel = (StyledPanel) panels.get(name);
        if (panel == null && "lifestream_main".equals(name)) {
            getScreen(0);
            return (StyledPanel) panels.get(name);
        }
        if (panel == null) {
            panel = (StyledPanel) Theme.getInstance().loadItem(Theme.getInstance().findNode(name, null), app.getCanvasHandler());
            panels.put(name, panel);
            if ("contactstree_main".equals(name)) {
                panel.add(createContainer());
            } else if ("quicktexts".equals(name)) {
                Config config = app.getSettings();
                for (int i = 0; i < config.getQuickTextCount(); i++) {
                    panel.add(new EditTextItem("qt" + i, i, Theme.getInstance().getString("%TXT_QUICKTEXT%"), config.getQuickText(i), app.getCanvasHandler(), Network.unknown));
                }
            } else if ("aboutpanel".equals(name)) {
                ((TextBlock) panel.find("version")).setText(app.getVersion());
            } else if ("settings_lifestreams_main".equals(name)) {
                LifestreamManager.getInstance().init(panel);
            }
        }
        return panel;
    }

    private void setTabPanel(MessageItem tab, StyledPanel panel) {
        if (tab.getItems().size() != 1 || tab.getItems().firstElement() != panel) {
            tab.clear();
            tab.add(panel);
            tab.setOwnerItem(panel);
        }
    }

    private static MessageItem findTab(TabBar tabs, String id) {
        Vector items = tabs.getOpenItems();
        for (int i = 0; i < items.size(); i++) {
            MessageItem tab = (MessageItem) items.elementAt(i);
            if (id.equals(tab.toString())) {
                return tab;
            }
        }
        return null;
    }

    /**
     * The panel shown in a tab, or null for a chat tab.
     */
    private String panelOf(MessageItem tab) {
        if (tab == null || tab.getItems().size() != 1 || !(tab.getItems().firstElement() instanceof StyledPanel)) {
            return null;
        }
        Object panel = tab.getItems().firstElement();
        return panels.contains(panel) ? panel.toString() : null;
    }

    /**
     * Shows the main screen with the panel in the tab.
     */
    public final void showPanel(String tab, String panel, boolean remember) {
        TabBar tabs = getTabs();
        MessageItem item = findTab(tabs, tab);
        setTabPanel(item, getPanel(panel));
        tabs.select(item);
        takeFocus(getScreen(0), item.getOwner());
        showScreen(0, remember && current != 0);
    }

    public final boolean isActivePanel(String panel) {
        return current == 0 && panel.equals(panelOf(getTabs().getCurrent()));
    }

    /**
     * Shows the settings screen with the panel in the tab.
     */
    public final void showSettingsPanel(String tab, String panel) {
        TabBar tabs = (TabBar) getScreen(2).getContent();
        MessageItem item = findTab(tabs, tab);
        setTabPanel(item, getPanel(panel));
        tabs.select(item);
        takeFocus(getScreen(2), item.getOwner());
        showScreen(2, current != 2);
    }

    public final boolean isSettingsPanel(String panel) {
        return current == 2 && panel.equals(panelOf(((TabBar) getScreen(2).getContent()).getCurrent()));
    }

    public final void closeSettings() {
        showScreen(previous == -1 || previous == 2 ? 0 : previous, false);
    }

    /**
     * Puts the settings into the general and profile settings panels.
     */
    public final void loadGeneralSettings() {
        Config config = app.getSettings();
        StyledPanel general = getPanel("settings_general_main");
        ((CheckBox) general.find("hideoffline")).setChecked(config.isHideOffline());
        ((CheckBox) general.find("directTextInput")).setChecked(config.isDirectTextInput());
        ((CheckBox) general.find("vibra")).setChecked(config.isVibrate());
        ((CheckBox) general.find("showdp")).setChecked(config.isShowPictures());
        ((CheckBox) general.find("blockSpimMsgs")).setChecked(config.isBlockSpam());
        ((CheckBox) general.find("showrecentchats")).setChecked(config.isShowRecentChats());
        ((CheckBox) general.find("showdyk")).setChecked(config.isShowTips());
        selectIndex((ChoiceField) general.find("sortby"), config.getSortMode());
        selectIndex((ChoiceField) general.find("showby"), config.getLayoutMode());
        selectIndex((ChoiceField) general.find("customColor"), config.getColorPreset());
        ((CounterBar) general.find("sound")).setLevel(config.getVolume());
        if (config.isLifestreamEnabled()) {
            getPanel("settings_lifestreams_main");
            LifestreamManager.getInstance().refreshItems();
        }
        Account account = app.getAccount();
        if (account != null) {
            StyledPanel profile = getPanel("settings_ea_main");
            MessageRole[] roles = MessageRole.getTable()[MessageRole.getTable().length - 1];
            for (int i = 0; i < roles.length; i++) {
                if (roles[i] == account.getStatus()) {
                    selectIndex((ChoiceField) profile.find("status"), i);
                }
            }
            ((TextInputField) profile.find("custom")).setText(account.getPmText(false));
        }
    }

    private static void selectIndex(ChoiceField field, int index) {
        field.setSelectedIndex(index);
        field.update();
    }

    public final TabBar getTabs() {
        return (TabBar) getScreen(0).getContent();
    }

    public final ComposeScreen getComposer() {
        return (ComposeScreen) getScreen(1).getContent();
    }

    /**
     * The contact tree, or null before it was made.
     */
    public final Container getContactList() {
        return contactList;
    }

    public final Container createContainer() {
        if (contactList == null) {
            contactList = new Container("contactlist", app.getCanvasHandler());
        }
        return contactList;
    }

    public final AccountListManager getAccountList() {
        if (accountList == null) {
            accountList = new AccountListManager(app, getPanel("settings_accounts_main"));
        }
        return accountList;
    }

    public final void refreshAccounts() {
        getPanel("settings_accounts_main").recheckLayout();
        if (panels.get("settings_lifestreams_main") != null) {
            getPanel("settings_lifestreams_main").recheckLayout();
        }
        repaint();
    }

    public final void selectAccountIndex(int index) {
        Vector rows = getPanel("settings_accounts_main").getItems();
        if (index < rows.size()) {
            setFocus((Item2) rows.elementAt(index));
        }
    }

    public final void rebuildContactList() {
        app.applyLayout();
    }

    // ---------------------------------------------------------------- chats

    public final Vector getConversations() {
        return conversations;
    }

    /**
     * The chat tab of that account with that contact or room id, or null.
     */
    public final MessageItem findChat(UserAccount session, String id) {
        for (int i = 0; i < conversations.size(); i++) {
            Conversation chat = (Conversation) conversations.elementAt(i);
            if (chat.getSession() == session && (id.equals(chat.getId()) || id.equals(chat.getRecipient()))) {
                return chat.getItem();
            }
        }
        return null;
    }

    /**
     * Opens a chat tab with its conversation.
     */
    public final MessageItem openChatItem(String id, UserAccount session, String title) {
        ChatPanel item = new ChatPanel(id, title, app.getCanvasHandler());
        Conversation chat = new Conversation(session, id, item);
        item.setData(chat);
        item.setAttachment(chat);
        conversations.addElement(chat);
        getTabs().add(item);
        getTabs().recheckLayout();
        return item;
    }

    /**
     * Adds a received line to a chat: sender null makes it a notice, an Image text a picture.
     */
    public final void appendToChat(MessageItem item, Object text, Object sender) {
        addTimedMessage(item, text, sender, -1L);
    }

    public final void addTimedMessage(MessageItem item, Object text, Object sender, long time) {
        Item2 line;
        if (text instanceof Image) {
            line = new EmoticonItem("", (Image) text, app.getCanvasHandler());
        } else {
            line = new ChatBubble((String) text, app.getCanvasHandler(), networkOf(item), sender == null ? 7 : 0, sender, time);
        }
        addLine(item, line);
    }

    /**
     * Adds an own line to a chat; null adds nothing.
     */
    public final void addSentMessage(String text, MessageItem item) {
        if (text != null) {
            Conversation chat = (Conversation) item.getAttachment();
            addLine(item, new ChatBubble(text, app.getCanvasHandler(), networkOf(item), 3, chat.getSession(), -1L));
        }
    }

    private void addLine(MessageItem item, Item2 line) {
        line.setFocusable(true);
        item.add(line);
        if (item == getTabs().getCurrent() && current == 0) {
            setFocus(line);
        }
        getTabs().recheckLayout();
        repaint();
    }

    private static Network networkOf(MessageItem item) {
        Object chat = item.getAttachment();
        return chat instanceof Conversation ? ((Conversation) chat).getSession().getProvider() : Network.unknown;
    }

    // ---------------------------------------------------------------- focus

    public final Item2 getFocused() {
        return current == -1 ? null : getScreen(current).getCurrent();
    }

    /**
     * Moves the focus to the item, or to the first focusable item inside it. An item in a tab
     * that is not shown becomes that tab's focus for when it is selected (a tab rebuilt in the
     * background does not take the keys).
     */
    public final void setFocus(Item2 item) {
        if (item == null) {
            return;
        }
        for (Item2 p = item; p.getParent() != null; p = p.getParent()) {
            if (p.getParent() instanceof TabBar && ((TabBar) p.getParent()).getCurrent() != p) {
                ((MessageItem) p).setOwnerItem(item);
                return;
            }
        }
        if (!item.isFocusable()) {
            Item2 inner = nextFocusable(item, null, true);
            if (inner != null) {
                item = inner;
            }
        }
        takeFocus(screenOf(item), item);
        item.setFocused(true);
        item.refreshHighlight();
        scrollIntoView(item);
        repaint();
    }

    /**
     * Makes the item the screen's focus; the old one loses its highlight.
     */
    private static void takeFocus(ScreenLayout screen, Item2 item) {
        Item2 old = screen.getCurrent();
        if (old != null && old != item) {
            old.setFocused(false);
            old.refreshHighlight();
        }
        screen.focus(item);
    }

    /**
     * The built screen whose content holds the item, else the current screen.
     */
    private ScreenLayout screenOf(Item2 item) {
        Item2 top = item.getParentPanel();
        java.util.Enumeration e = screens.elements();
        while (e.hasMoreElements()) {
            ScreenLayout screen = (ScreenLayout) e.nextElement();
            if (screen.getContent() == top) {
                return screen;
            }
        }
        return getScreen(current == -1 ? 0 : current);
    }

    /**
     * Focuses the current screen's item again.
     */
    public final void restoreFocus() {
        header.setSelected(false);
        Item2 item = getFocused();
        if (item != null) {
            Item2 scope = focusScope();
            if (item != scope && !item.isFocusable() || !isInside(item, scope)) {
                item = scope;
            }
            setFocus(item);
        }
    }

    private static boolean isInside(Item2 item, Item2 scope) {
        for (Item2 i = item; i != null; i = i.getParent()) {
            if (i == scope) {
                return true;
            }
        }
        return false;
    }

    /**
     * Where focus moves: the current tab of a tab screen, else the screen's content.
     */
    private Item2 focusScope() {
        Item2 content = getScreen(current).getContent();
        if (content instanceof TabBar && ((TabBar) content).getCurrent() != null) {
            return ((TabBar) content).getCurrent();
        }
        return content;
    }

    /**
     * The next (or previous) visible focusable item after from within scope in depth-first order;
     * from null gives the first (or last).
     */
    private static Item2 nextFocusable(Item2 scope, Item2 from, boolean forward) {
        Vector list = new Vector();
        collectFocusable(scope, list);
        if (list.isEmpty()) {
            return null;
        }
        int index = from == null ? -1 : list.indexOf(from);
        if (index == -1) {
            return (Item2) (forward ? list.firstElement() : list.lastElement());
        }
        index += forward ? 1 : -1;
        return index < 0 || index >= list.size() ? null : (Item2) list.elementAt(index);
    }

    private static void collectFocusable(Item2 item, Vector list) {
        Vector children = item.getItems();
        for (int i = 0; i < children.size(); i++) {
            Item2 child = (Item2) children.elementAt(i);
            if (!child.isVisible()) {
                continue;
            }
            if (child.isFocusable()) {
                list.addElement(child);
            } else {
                collectFocusable(child, list);
            }
        }
    }

    /**
     * Scrolls the nearest scrolling ancestor so that the item is in view.
     */
    private static void scrollIntoView(Item2 item) {
        int y = item.posY;
        Item2 p = item.getParent();
        while (p != null && !p.scrollable) {
            y += p.posY + p.insetTop - p.scrollY;
            p = p.getParent();
        }
        if (p == null) {
            return;
        }
        if (y < p.scrollY || y + item.height > p.scrollY + p.contentHeight) {
            p.scrollTo(y + Math.min(item.height, p.contentHeight) / 2);
        }
    }

    // ---------------------------------------------------------------- menus, dialogs, overlays

    public final void showMenu(Menu menu) {
        dialogs.setModal(menu);
    }

    public final boolean isMenuOpen() {
        return dialogs.getModal() != null;
    }

    /**
     * Runs the selected row of the open menu.
     */
    public final void acceptAction() {
        Menu menu = dialogs.getModal();
        if (menu != null) {
            menu.handleCommand(-1, Canvas.FIRE);
        }
    }

    /**
     * Closes an open choice list or menu.
     */
    public final void hideOverlay() {
        if (dialogs.getModal() != null) {
            dialogs.setModal(null);
        }
    }

    public final MainCanvas getEventBus() {
        return app.getDisplay();
    }

    public final Config getViewOptions() {
        return app.getSettings();
    }

    public final void setOfflineMode(boolean offline) {
        offlineMode = offline;
        repaint();
    }

    public final void setActiveAccount(Account account) {
        header.setContact(account);
    }

    /**
     * Signs the main account out and goes back to the log-in screen.
     */
    public final void signOut() {
        Account account = app.getAccount();
        if (account != null) {
            account.setConnected(true);
        }
        app.closeDialog();
        // then every IM account is signed out here too, as the menu's sign-out (56) does
        app.getCanvasHandler().onEvent(new UiEvent(this, 56, null));
    }

    public final void setSignupState(int state) {
        signupState = state;
    }

    public final void setEditMode(int mode) {
        editMode = mode;
    }

    public final void repaint() {
        app.getDisplay().repaint();
    }

    // ---------------------------------------------------------------- soft keys

    /**
     * The soft keys of the current screen: those of the shown panel, the chat keys in a chat tab,
     * else the screen's own. An attribute reads "LABEL:COMMAND" or, for a menu,
     * "LABEL:LABEL=COMMAND,..."; "+contact" or "+chat" after a command attaches the selected
     * contact (such a key or entry is left out while there is none) or the current chat.
     */
    private void setSoftKeys() {
        String node = "screen" + current;
        if (current == 0 || current == 2) {
            MessageItem tab = ((TabBar) getScreen(current).getContent()).getCurrent();
            String panel = panelOf(tab);
            if (panel == null) {
                node = tab != null && tab.getAttachment() instanceof Conversation ? "chatkeys" : node;
            } else {
                node = "quicktexts".equals(panel) && previous == 2 ? "quicktexts_edit" : panel;
            }
        }
        String[] slots = (String[]) keySets.get(node);
        if (slots == null) {
            XmlNode layout = Theme.getInstance().findNode(node, null);
            slots = new String[3];
            if (layout != null) {
                slots[0] = layout.getAttribute("left");
                slots[1] = layout.getAttribute("center");
                slots[2] = layout.getAttribute("right");
            }
            keySets.put(node, slots);
        }
        for (int i = 0; i < 3; i++) {
            if (slots[i] != null) {
                setSoftKey(i, slots[i]);
            }
        }
    }

    private void setSoftKey(int slot, String spec) {
        Theme theme = Theme.getInstance();
        int colon = spec.indexOf(':');
        String label = theme.getString(spec.substring(0, colon));
        String rest = spec.substring(colon + 1);
        if (rest.indexOf('=') == -1) {
            if (!rest.endsWith("+contact") || attachment(rest) != null) {
                softKeyBar.setLabel(slot, label, command(rest), null, attachment(rest));
            }
            return;
        }
        Vector entries = new Vector();
        while (rest.length() > 0) {
            int comma = rest.indexOf(',');
            String entry = comma == -1 ? rest : rest.substring(0, comma);
            rest = comma == -1 ? "" : rest.substring(comma + 1);
            int eq = entry.indexOf('=');
            Object attachment = attachment(entry);
            // entries about a contact are offered only while one is selected
            if (!entry.endsWith("+contact") || attachment != null) {
                entries.addElement(new UiEvent(this, command(entry.substring(eq + 1)), theme.getString(entry.substring(0, eq)), attachment));
            }
        }
        UiEvent[] actions = new UiEvent[entries.size()];
        entries.copyInto(actions);
        softKeyBar.setLabel(slot, label, -1, actions);
    }

    private static int command(String spec) {
        int plus = spec.indexOf('+');
        return Integer.parseInt(plus == -1 ? spec : spec.substring(0, plus));
    }

    private Object attachment(String spec) {
        MessageItem tab = current == 0 ? getTabs().getCurrent() : null;
        Object chat = tab != null ? tab.getAttachment() : null;
        if (spec.endsWith("+chat")) {
            return chat;
        }
        if (spec.endsWith("+contact")) {
            if (chat instanceof Conversation) {
                return ((Conversation) chat).getContact();
            }
            return contactList != null && contactList.getSelected() instanceof Contact ? contactList.getSelected() : null;
        }
        return null;
    }

    // ---------------------------------------------------------------- paint and input

    public final void PAINT(Graphics g) {
        int width = MainCanvas.getScreenWidth();
        int height = MainCanvas.getScreenHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        if (current == -1) {
            return;
        }
        Item2 content = getScreen(current).getContent();
        g.setClip(0, header.getHeight(), width, height - header.getHeight() - softKeyBar.getBarHeight());
        content.PAINT(g);
        g.setClip(0, 0, width, height);
        if (header.isVisible()) {
            header.paint(g);
            g.setClip(0, 0, width, height);
        }
        softKeyBar.resetLabels();
        if (!dialogs.buildCommands(softKeyBar)) {
            setSoftKeys();
        }
        softKeyBar.paint(g);
        dialogs.PAINT(g);
    }

    /**
     * A gesture goes to whoever took its press: the dialogs, the soft-key bar or the screen.
     */
    public final void pointerEvent(int x, int y, int type) {
        if (type != 1 && activeSoftKeys != null) {
            if (type == 3) {
                activeSoftKeys = null;
            }
            return;
        }
        if (type != 1 && activePanel != null) {
            activePanel.pointerEvent(activePanel.mapX(x), activePanel.mapY(y), type);
            if (type == 3) {
                activePanel = null;
            }
            repaint();
            return;
        }
        if (dialogs.onPointerEvent(x, y, type)) {
            repaint();
            return;
        }
        if (type == 1 && softKeyBar.handlePointer(x, y, type)) {
            repaint();
            return;
        }
        if (current != -1) {
            Item2 content = getScreen(current).getContent();
            content.pointerEvent(x - content.posX, y - content.posY, type);
        }
        repaint();
    }

    /**
     * Keys go to the soft keys, then the dialogs, then the focused item and its parents; UP and
     * DOWN left over move the focus, FIRE left over runs the centre key (the dialog's, if one shows).
     */
    public final void onKeyEvent(int keyCode, int gameAction) {
        try {
            if (!softKeyBar.handleKey(keyCode) || current == -1) {
                return;
            }
            if (dialogs.hasItems()) {
                // FIRE the dialog leaves runs its centre key (Send, Retry, Visit)
                if (dialogs.onKeyEvent(keyCode, gameAction) && gameAction == Canvas.FIRE) {
                    softKeyBar.activateCenter();
                }
                return;
            }
            if (header.isSelected()) {
                if (gameAction == Canvas.FIRE) {
                    header.handleKey(Canvas.FIRE);
                } else if (gameAction == Canvas.DOWN) {
                    restoreFocus();
                }
                return;
            }
            for (Item2 item = getFocused(); item != null; item = item.getParent()) {
                if (!item.handleCommand(keyCode, gameAction)) {
                    return;
                }
            }
            if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
                moveFocus(gameAction == Canvas.DOWN);
            } else if (gameAction == Canvas.FIRE || !softKeyBar.isInitialized()) {
                softKeyBar.activateCenter();
            }
        } finally {
            repaint();
        }
    }

    private void moveFocus(boolean down) {
        Item2 scope = focusScope();
        Item2 focused = getFocused();
        Item2 next = nextFocusable(scope, focused, down);
        if (next != null && next != focused) {
            setFocus(next);
            return;
        }
        Item2 content = getScreen(current).getContent();
        int step = Theme.getInstance().getFontHeight(0) * 2;
        if (content.scrollable && (down ? content.scrollY + content.contentHeight < content.scrollHeight : content.scrollY > 0)) {
            content.scrollTo(content.scrollY + content.contentHeight / 2 + (down ? step : -step));
        } else if (!down && current == 0 && header.getHeight() > 0 && app.getAccount() != null) {
            if (focused != null) {
                focused.setFocused(false);
                focused.refreshHighlight();
            }
            header.setSelected(true);
        }
    }

    public final void showNotify() {
        update();
        repaint();
    }

    /**
     * The per-frame tick: lays everything out again after a size change, then ticks the dialogs
     * and the current screen.
     */
    public final void update() {
        if (MainCanvas.getScreenWidth() != laidOutWidth || MainCanvas.getScreenHeight() != laidOutHeight) {
            laidOutWidth = MainCanvas.getScreenWidth();
            laidOutHeight = MainCanvas.getScreenHeight();
            softKeyBar.relayout();
            header.refresh();
            if (current != -1) {
                layoutScreen(getScreen(current));
            }
        }
        dialogs.update();
        if (current != -1) {
            getScreen(current).getContent().update();
        }
    }

    public static void cinitclone() {
    }

    public static void clears() {
        activePanel = null;
        activeSoftKeys = null;
    }
}
