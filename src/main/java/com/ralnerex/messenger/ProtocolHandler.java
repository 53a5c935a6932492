/*
 * Turns protocol callbacks into changes to the UI and the model: it pushes alerts and notices,
 * changes transfer account status, updates the contact list and recent chats, and handles chat
 * messages, nudges, room membership, typing state and downloaded image data. Nearly every public
 * entry point holds the app's shared lock object while it touches screens, the dialog stack or
 * accounts, so these sections run one at a time against other code synchronized on that object.
 * handleEvent is the central dispatcher: it maps the service name to a Network and the user name
 * to a UserAccount, drops events for unknown or disabled transfers, then branches on the numeric
 * event type. disconnectAccount, updateContact and tryFixPassword are shared between those
 * branches and the callbacks for connection loss, reconnection and relogin. Image items wait in
 * two registries until onImageData hands them downloaded bytes.
 */
package com.ralnerex.messenger;

import app.ui.AlertSource;
import app.ui.CameraPanel;
import app.ui.AutoDismissNotice;
import app.ui.Base64Codec;
import app.ui.BuddyList;
import app.ui.ChoiceField;
import app.ui.EmoticonItem;
import app.ui.ComposeScreen;
import app.ui.Contact;
import app.ui.DialogStack;
import app.ui.IdNamePair;
import app.ui.ImageItem;
import app.ui.MessageEnvelope;
import app.ui.MessageItem;
import app.ui.NotificationItem;
import app.ui.Desktop;
import app.ui.Selectable;
import app.ui.SignupValidator;
import app.ui.StyledPanel;
import app.ui.TabBar;
import app.ui.TextBlock;
import app.ui.TextInputField;
import app.ui.UserAccount;
import app.ui.WebUtils;
import app.ui.XmlNode;
import app.ui.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every field except utfNames is final and set in the constructor. The two image registries are
 * the only collections this class creates; all other references come from the app.
 */
public final class ProtocolHandler {

    private final MessengerApp app;
    private final Desktop desktop;
    private final BuddyList buddyList;
    /**
     * The Vector returned by app.getTransfers(). disconnectAll iterates it, and the MASTER sign-in
     * branch tests its size for the first-time case and scans it for the connect prompt.
     */
    private final Vector accounts;
    private final AlertSource alertSource;
    /**
     * Shared monitor taken from the app. Java monitors are reentrant, so disconnectAll called
     * inside a synchronized block can re-enter the lock through disconnectAccount, and case 39 can
     * nest a second synchronized block on it.
     */
    private final Object lock;
    private final DialogStack dialogStack;
    private final Theme theme;
    /**
     * Items waiting for "proxy" downloads. Entries are only added here, so each later onImageData
     * for that command is passed to every item registered so far, together with its url.
     */
    private final Vector proxyImages;
    /**
     * Items waiting for "retrieve_file" downloads; onImageData and clearFileImages both walk this
     * list.
     */
    private final Vector retrieveImages;
    /**
     * Sound handles fetched once in the constructor. This one is replayed for incoming messages
     * and the buzz handle for nudges.
     */
    private final Object messageSound;
    private final Object buzzSound;
    /**
     * Encoding names that handleXmlEntry tries in order. It uses the first one accepted by both
     * String.getBytes and InputStreamReader, and falls back to the platform default encoding if
     * none is accepted.
     */
    private String[] utfNames = {"UTF-8", "utf-8", "UTF8", "utf8"};

    /**
     * Captures the app's collaborators once. dialogStack comes from the desktop, so
     * app.getScreenManager() must already return a usable Desktop when this handler is built.
     */
    public ProtocolHandler(MessengerApp app) {
        this.app = app;
        desktop = app.getScreenManager();
        buddyList = app.getFormList();
        accounts = app.getTransfers();
        alertSource = app.getCanvasHandler();
        lock = app.getLock();
        dialogStack = desktop.getDialogs();
        theme = Theme.getInstance();
        proxyImages = new Vector();
        retrieveImages = new Vector();
        messageSound = SoundManager.getInstance().getSound("/message");
        buzzSound = SoundManager.getInstance().getSound("/buzz");
    }

    /**
     * Shows a simple dialog containing a text message (e.g. an alert).
     */
    public final void showAlert(String text, boolean quit) {
        // With quit set, every transfer is disconnected first and the alert uses mode 0 instead of
        // 2.
        synchronized (lock) {
            if (quit) {
                // disconnectAll runs while this thread holds the lock, and each disconnectAccount
                // it calls re-acquires the same monitor, which Java allows for the owning thread.
                disconnectAll();
                dialogStack.push(new NotificationItem("updatemessage", theme.getString("%TXT_ALERT%"), text, "warning", 0, alertSource, null));
            } else {
                dialogStack.push(new NotificationItem("updatemessage", theme.getString("%TXT_ALERT%"), text, "warning", 2, alertSource, null));
            }
        }
    }


    /**
     * Passes a server answer about a proposed user name to the username field of the panel on
     * screen 9, the signup screen whose fields onSignupError also marks.
     * SignupValidator.applyUsernameResult decides how the text affects the field.
     */
    public final void checkUsername(String text) {
        synchronized (lock) {
            StyledPanel panel = (StyledPanel) desktop.getScreen(9).getContent();
            Selectable selectable = (Selectable) panel.find("username");
            SignupValidator.applyUsernameResult(selectable, text);
        }
    }

    /**
     * Disconnects from the transfer by the specified account.
     */
    public final void disconnectAccount(UserAccount account, boolean flag) {
        // An account at status 0 returns before any work, so its status and chats are left
        // untouched. Transfers created by events 23 and 24 start at status 0 and are skipped here
        // until they sign in. For other accounts, chats and contacts are cleared and the status
        // becomes 4 or 3.
        if (account.getStatus() == 0) {
            return;
        }
        synchronized (lock) {
            // The notifier learns about the account before its chats and contacts are removed, and
            // only while the lifestream setting is on.
            if (app.getSettings().isLifestreamEnabled()) {
                app.getNotifier().notifyAccount(account);
            }
            // Cleanup of chats, contacts and recent chats happens only when the desktop has a tab
            // bar. The status change and repaint below happen either way.
            if (desktop.getTabs() != null) {
                boolean done = false;

                // Restart the scan after every removal, since the list changes underneath the enumeration.
                while (!done) {
                    done = true;
                    Enumeration enumeration = desktop.getTabs().getOpenItems().elements();
                    while (enumeration.hasMoreElements()) {
                        MessageItem messageItem = (MessageItem) enumeration.nextElement();
                        Object attachment = messageItem.getAttachment();
                        if (attachment instanceof Conversation) {
                            Conversation chatRoom = (Conversation) attachment;
                            // Chats are matched by identity with this exact account object. Tabs
                            // whose attachment is not a Conversation are never closed here.
                            // Example: with three open tabs of which two belong to the account,
                            // the outer loop runs three passes: two remove one chat each and
                            // restart, and the third finds none.
                            if (chatRoom.getSession() == account) {
                                desktop.getConversations().removeElement(chatRoom);
                                desktop.getTabs().remove(messageItem);
                                done = false;
                                break;
                            }
                        }
                    }
                }

                RecentChats.getInstance().loadContactChats(account);
                BuddyList formList = app.getFormList();
                RecentChats recentChats = RecentChats.getInstance();
                // Both lists stay busy for the whole removal loop and the chat-list refresh. They
                // are then released together and the layout is applied once.
                formList.setBusy(true);
                recentChats.setBusy(true);
                Vector vector = formList.getContacts();
                for (int i = 0; i < vector.size(); i++) {
                    Contact buddy = (Contact) vector.elementAt(i);
                    // Contacts are matched by identity with the account, the same test used for
                    // chats above. Each match is removed from the buddy list and its recent chat
                    // deleted with false as the second argument.
                    if (buddy.getAccount() == account) {
                        formList.removeConversation(buddy);
                        recentChats.deleteChat(buddy, false);
                    }
                }

                recentChats.refreshChatList();
                app.getFormList().setBusy(false);
                recentChats.setBusy(false);
                app.applyLayout();
            }
            // flag picks the final status: true gives 4, false gives 3. handleEvent turns a
            // disabled transfer at status 4 back to 3 when a disconnect event 1 arrives for it.
            if (flag) {
                account.setStatus(4);
            } else {
                account.setStatus(3);
            }
            desktop.repaint();
        }
    }

    /**
     * With flag set, fills the language choice on screen 7 with the loader's names, preselects the
     * entry whose file matches the current locale, and shows screen 7. Otherwise it shows screen
     * 19. The session is cleared in both cases.
     */
    public final void onLanguageChanged(boolean flag) {
        synchronized (lock) {
            if (flag) {
                StyledPanel styledpanel = (StyledPanel) desktop.getScreen(7).getContent();
                ChoiceField choicefield = (ChoiceField) styledpanel.find("language");
                LanguageLoader languageloader = app.getLanguageLoader();
                Enumeration enumeration = languageloader.getNames().elements();
                while (enumeration.hasMoreElements()) {
                    String languageName = (String) enumeration.nextElement();
                    choicefield.getList().addLabel(languageName);
                }

                // The match is a case-insensitive substring test of the locale within each file
                // name, and the first hit wins. The index found in getFiles() selects a label from
                // getNames(), so both lists must follow the same order. Example: locale "de" with
                // files [en.txt, de.txt] selects index 1. With no match, index 0 is selected.
                String name = Theme.getLocale().toLowerCase();
                int language = 0;
                int count = 0;
                Vector files = languageloader.getFiles();
                Enumeration fileEnumeration = files.elements();
                while (fileEnumeration.hasMoreElements()) {
                    String file = ((String) fileEnumeration.nextElement()).toLowerCase();
                    if (file.indexOf(name) >= 0) {
                        language = count;
                        break;
                    }
                    count++;
                }
                choicefield.setSelectedIndex(language);
                desktop.showScreen(7, true);
            } else {
                desktop.showScreen(19, true);
            }
            app.setDialog(null);
        }
    }

    /**
     * Connection between the MIDlet and the server lost.
     */
    public final void onConnectionLost() {
        synchronized (lock) {
            // Open dialogs are dismissed first, then the mode 3 connection-lost notice is pushed
            // and the session marked disconnected. app.getDialog() must be non-null here;
            // onRetryCancelled, by contrast, checks for null.
            dialogStack.dismiss(true);
            NotificationItem dialog = new NotificationItem("connectionlost", "CONNECTION_LOST", 3, alertSource, null);
            dialogStack.push(dialog);
            app.getDialog().setDisconnected(true);
        }
    }

    /**
     * Connection between the MIDlet and the server lost (starting to reconnect).
     */
    public final void onReconnecting() {
        synchronized (lock) {
            // app.isActive() works as the reconnecting flag. The first call pushes the notice with
            // its icon item sized to the notice's height and sets the flag; later calls do nothing
            // until onConnectionRestored clears it.
            if (!app.isActive()) {
                NotificationItem reconnectDialog = new NotificationItem("reconnecting", theme.getString("%TXT_RECONNECT1%"), theme.getString("%TXT_RECONNECT2%"), "info", 4, alertSource, null);
                EmoticonItem cancelIcon = new EmoticonItem("test", 20, alertSource);
                cancelIcon.setImage(theme.getImage(0));
                cancelIcon.setHeight(reconnectDialog.getHeight());
                reconnectDialog.add(cancelIcon);
                reconnectDialog.setWidth(reconnectDialog.getWidth());
                dialogStack.push(reconnectDialog);
                app.setActive(true);
            }
        }
    }

    /**
     * The connection to the server was restored.
     */
    public final void onConnectionRestored() {
        synchronized (lock) {
            // Clearing the flag set by onReconnecting lets the next drop show the notice again.
            // Dismissing the dialog stack also takes down the reconnecting notice.
            app.setActive(false);
            dialogStack.dismiss(true);
        }
    }

    /**
     * Handles a forced relogin. It disconnects every transfer, rebuilds the session's state when
     * the session is in state 1, logs in again with the app account, and pushes a notice that
     * dismisses itself.
     */
    public final void onRelogged() {
        synchronized (lock) {
            disconnectAll();
            Session dialog = app.getDialog();
            // The snapshot is taken before clearState and restored right after it, so the saved
            // Hashtable is what survives the clear; swapping the first two calls would save an
            // empty state.
            if (dialog.getState() == 1) {
                Hashtable state = dialog.saveState();
                dialog.clearState();
                dialog.restoreState(state);
            }
            dialog.login(app.getAccount());
            AutoDismissNotice relogged = new AutoDismissNotice("relogged", theme.getString("%TXT_RELOGGED%"), "info", alertSource, null, dialogStack);
            dialogStack.push(relogged);
        }
    }

    /**
     * Retry cancelation handling
     */
    public final void onRetryCancelled() {
        synchronized (lock) {
            // Shows screen 13 and drops the session. Because of the null check, a call made after
            // the session is already gone only switches screens.
            desktop.showScreen(13, true);
            Session dialog = app.getDialog();
            if (dialog != null) {
                dialog.setDisconnected(true);
                app.setDialog(null);
            }
        }
    }

    /**
     * Tries the server again at once (answer to the reconnecting notice).
     */
    public final void reconnect() {
        if (app.getDialog() != null) {
            app.getDialog().refresh();
        }
    }

    /**
     * Login required
     */
    public final void onLoginRequired() {
        synchronized (lock) {
            // Replaces the session with a new Session(1, this) after disconnecting every transfer.
            // It then replays each pending state Hashtable from app.getPendingItems() into the new
            // session in list order.
            disconnectAll();
            app.setDialog(new Session(1, this));
            Vector savedStates = app.getPendingItems();
            Enumeration enumeration = savedStates.elements();
            while (enumeration.hasMoreElements()) {
                Hashtable state = (Hashtable) enumeration.nextElement();
                app.getDialog().restoreState(state);
            }
            desktop.repaint();
        }
    }

    /**
     * Pauses canvas event passing.
     */
    public final void pauseEvents() {
        synchronized (lock) {
            // Pausing and resuming take the same lock, so they are ordered with the UI changes
            // made by handleEvent and the other callbacks.
            desktop.getEventBus().pause();
        }
    }

    /**
     * Resumes canvas event passing.
     */
    public final void resumeEvents() {
        synchronized (lock) {
            desktop.getEventBus().resume();
        }
    }

    /**
     * Calls a handler associated with the event.
     */
    public final void handleEvent(int eventType, String userName, String serviceName, Hashtable hashtable) {
        synchronized (lock) {
            // Event 20 with a known network skips the filter, because that event creates the
            // transfer it names. For all other cases, a known network needs an existing, enabled
            // transfer. An unknown network passes only for events 15, 35 and 39 or the MASTER
            // service, and then account stays null.
            Network network = Network.findByName(serviceName);
            UserAccount account = null;
            if (eventType != 20 || network == Network.unknown) {
                if (network != Network.unknown) {
                    account = app.findTransfer(userName, network);
                    if (account == null) {
                        return;
                    }
                    // A disabled transfer swallows every event. The only effect is turning status
                    // 4, which disconnectAccount sets with flag true, into 3 on a disconnect event
                    // 1.
                    if (!account.isEnabled()) {
                        if (eventType == 1 && account.getStatus() == 4) {
                            account.setStatus(3);
                            desktop.repaint();
                        }
                        return;
                    }
                } else if (eventType != 15 && eventType != 35 && eventType != 39 && !serviceName.equals("MASTER")) {
                    return;
                }
            }
            switch (eventType) {
                // Event 0 is a successful sign-in. For MASTER it concerns the app account and
                // decides the first screen; otherwise it concerns the transfer resolved above.
                case 0: {
                    if (serviceName.equals("MASTER")) {
                        Account ralnerexAccount = app.getAccount();
                        ralnerexAccount.setConnected(false);
                        app.getDialog().updateAccountStatus(ralnerexAccount);
                        // With no transfers and a first-time app account, panel 18 is shown instead
                        // of the main screen.
                        if (accounts.size() == 0 && ralnerexAccount != null && ralnerexAccount.isFirstTime()) {
                            desktop.showScreen(18, true);
                        } else {
                            desktop.showMainScreen();
                        }
                        RecentChats.getInstance().loadRecentChats(ralnerexAccount);
                        app.getPopup().enableRefresh(true);
                        app.getPopup().setVisible(true);
                        // Looks for a transfer whose namespace equals the Network.facebook name,
                        // ignoring case. If any transfer already uses the fbConnect provider, the
                        // scan stops without a prompt. Example: [facebook namespace A, other,
                        // fbConnect B] yields no prompt, while [facebook namespace A, facebook
                        // namespace C] prompts for C, the last match.
                        UserAccount unified = null;
                        for (int i = 0; i < accounts.size(); i++) {
                            UserAccount transfer = (UserAccount) accounts.elementAt(i);
                            if (Network.facebook.toString().toLowerCase().equals(transfer.getNamespace().toLowerCase())) {
                                unified = transfer;
                            } else if (transfer.getProvider() == Network.fbConnect) {
                                unified = null;
                                break;
                            }
                        }
                        if (unified != null) {
                            showFbConnectRequired(unified, theme.getString("%TXT_FBCONNECT_CONVERT%"));
                        }
                    } else {
                        // A transfer's sign-in marks it valid, sets status 2 and clears its
                        // connecting mark. It also clears the app account's first-time flag, so a
                        // later disconnect event 1 keeps the transfer instead of removing it.
                        account.setValid(true);
                        account.setStatus(2);
                        account.setConnecting(false);
                        Account ralnerexAccount = app.getAccount();
                        ralnerexAccount.setFirstTime(false);
                        // The app account's status is pushed to the transfer when the transfer's
                        // mode differs, with the transfer's own presence text. The
                        // personal-message text is pushed only while isFlagged() is still false,
                        // and markFlagged(true) follows, so this happens once per flagging.
                        if (ralnerexAccount != null && account.getMode() != ralnerexAccount.getStatus()) {
                            app.getDialog().setStatus(account, ralnerexAccount.getStatus(), account.getPresence());
                        }
                        if (ralnerexAccount != null && !account.isFlagged() && ralnerexAccount.hasPmText()) {
                            app.getDialog().setStatus(account, ralnerexAccount.getStatus(), ralnerexAccount.getPmText(false));
                        }
                        account.markFlagged(true);
                        desktop.repaint();

                        // Lifestream limits are sent only when the setting is on, the provider's
                        // supportsEmoji() is true and the manager has this account enabled.
                        if (app.getSettings().isLifestreamEnabled() && account.getProvider().supportsEmoji()) {
                            if (LifestreamManager.getInstance().isEnabled(account)) {
                                app.getDialog().setAccountLimit(account, true, LifestreamManager.getInstance().getLimit());
                            }
                        }
                    }
                    break;
                }
                // Event 1 is a disconnect. With a transfer it concerns that transfer; with account
                // null it concerns the app account. An optional "reason" value is appended to the
                // message.
                case 1: {
                    Account ralnerexAccount = app.getAccount();
                    String reason = (String) hashtable.get("reason");
                    if (account != null) {
                        boolean disconnect = true;
                        // A transfer with a password that fails at status 1 gets one retry through
                        // tryFixPassword. If the retry starts, nothing is disconnected. If it
                        // cannot start, the transfer is disconnected only when it is not marked
                        // connecting, the mark that an earlier retry set.
                        if (account.getPassword() != null && account.getStatus() == 1) {
                            if (!tryFixPassword(account)) {
                                disconnect = !account.isConnecting();
                            } else {
                                disconnect = false;
                            }
                        }
                        if (disconnect) {
                            disconnectAccount(account, false);
                            String message;
                            // With a first-time app account, the failed transfer is removed entirely
                            // and a wrong-credentials message is shown. Otherwise the transfer
                            // stays, disconnected, and the message names the account, its provider
                            // and any server reason.
                            if (ralnerexAccount.isFirstTime()) {
                                app.removeTransfer(account);
                                app.getDialog().removeAccount(account);
                                desktop.showScreen(18, false);
                                message = theme.getString("%TXT_WR_CRED%");
                            } else {
                                message = theme.getString("%TXT_DISCONNECTED%") + "\n" + theme.getString("%TXT_ACCOUNT%") + ": " + account.getUsername() + " (" + account.getProvider().toString() + ")" + (reason != null ? "\n" + reason : "");
                            }
                            dialogStack.push(new NotificationItem("disconnected", theme.getString("%TXT_ALERT%"), message, "warning", 0, alertSource, account));
                        }
                    } else if (ralnerexAccount != null && !ralnerexAccount.isConnected()) {
                        disconnectAll();
                        dialogStack.push(new NotificationItem("disconnected", theme.getString("%TXT_ALERT%"), theme.getString("%TXT_DISCONNECTED%") + "\n" + theme.getString("%TXT_EBUDDYACCOUNT%") + ": " + app.getAccount().getUserName() + (reason != null ? "\n" + reason : ""), "warning", 0, alertSource, account));
                    }
                    break;
                }
                case 5: {
                    // Event 5 is a transfer error. It tries the same one-time password retry as
                    // event 1, stores the result as the connecting mark, and shows the error only
                    // if no retry started. Example: password "Secret" retries as "secret" with no
                    // dialog; a second error finds nothing to change and shows the dialog. account
                    // is used without a null check.
                    boolean reconnecting = false;
                    if (account.getPassword() != null && account.getStatus() == 1) {
                        reconnecting = tryFixPassword(account);
                    }
                    account.setConnecting(reconnecting);
                    if (!reconnecting) {
                        String errorText = "Error: " + (String) hashtable.get("error") + "\n" + theme.getString("%TXT_ACCOUNT%") + ": " + account.getUsername() + " (" + account.getProvider().toString() + ")";
                        dialogStack.push(new NotificationItem("error", theme.getString("%TXT_ALERT%"), errorText, "warning", 0, alertSource, null));
                    }
                    break;
                }
                // Event 2 carries contact-list changes chosen by "action", which defaults to "add"
                // when absent. Values other than update, add, del and new are ignored.
                case 2: {
                    if (account != null) {
                        String action = (String) hashtable.get("action");
                        if (action == null) {
                            action = "add";
                        }
                        // An update applies to the transfer itself when "user" is missing or
                        // equals its user name ignoring case. It applies to a contact when "user"
                        // is present and found in the buddy list. With a matching own name, both
                        // parts run.
                        if (action.equals("update")) {
                            String user = (String) hashtable.get("user");
                            if (user == null || user.toLowerCase().equals(account.getUsername().toLowerCase())) {
                                String screenName = (String) hashtable.get("screen");
                                account.setDisplayName(screenName);
                                // For providers where isFbConnectC() is true, a non-empty display
                                // name refreshes the account-list entry and, with lifestream on,
                                // the lifestream title.
                                if (account.getProvider().isFbConnectC() && account.getDisplayName() != null && account.getDisplayName().length() > 0) {
                                    app.getScreenManager().getAccountList().updateSession(account);
                                    if (app.getSettings().isLifestreamEnabled()) {
                                        LifestreamManager.getInstance().updateTitle(account);
                                    }
                                }
                                String statusName = (String) hashtable.get("status");
                                MessageRole status = MessageRole.fromString(statusName);
                                // ONLINE becomes ONLINE_BI only when "bi" is exactly "true";
                                // updateContact applies the same rule to contacts.
                                if (status == MessageRole.ONLINE) {
                                    String biValue = (String) hashtable.get("bi");
                                    boolean bi = "true".equals(biValue);
                                    if (bi) {
                                        status = MessageRole.ONLINE_BI;
                                    }
                                }
                                account.setMode(status);
                                // A missing "cs" leaves the transfer's presence unchanged. It
                                // still sends an empty personal message to the app account when
                                // the provider supports the status and the transfer is flagged.
                                String statusText = (String) hashtable.get("cs");
                                if (statusText == null) {
                                    statusText = "";
                                } else {
                                    account.setPresence(statusText);
                                }
                                if (account.getProvider().supportsRole(status) && account.isFlagged()) {
                                    app.getAccount().setPmText(statusText, false);
                                }
                                String picture = (String) hashtable.get("dp");
                                // Picture values of 10 characters or fewer are ignored, here and
                                // for "dp" and "file" elsewhere. The profile picture loads only
                                // while its getImageUrl() is null, so a picture already shown is not
                                // replaced.
                                if (picture != null && picture.length() > 10) {
                                    TabBar item = (TabBar) desktop.getScreen(2).getContent();
                                    ImageItem pictureImage = (ImageItem) item.find("picture");
                                    if (pictureImage.getImageUrl() == null) {
                                        pictureImage.setImageUrl(picture);
                                    }
                                }
                            }
                            if (user != null) {
                                Contact friend = buddyList.findContact(user, account);
                                if (friend != null) {
                                    // The old role is read before updateContact changes it, so
                                    // onStatusChanged receives both the previous role and the
                                    // updated contact.
                                    MessageRole oldStatus = friend.getRole();
                                    updateContact(friend, hashtable);
                                    ((ActionController) app.getCanvasHandler()).onStatusChanged(friend, oldStatus, account);
                                }
                            }
                        } else if (action.equals("add")) {
                            String user = (String) hashtable.get("user");
                            Contact contact = app.getFormList().findContact(user, account);
                            // Only unknown contacts are created. An existing one is left
                            // unchanged, so a repeated add does not overwrite it. updateContact
                            // also places the new contact in the buddy list and recent chats.
                            if (contact == null) {
                                contact = new Contact(account, (String) hashtable.get("user"));
                                updateContact(contact, hashtable);
                            }
                        } else if (action.equals("del")) {
                            String user = (String) hashtable.get("user");
                            Contact contact = app.getFormList().findContact(user, account);
                            if (contact != null) {
                                app.removeContact(contact);
                            }
                        } else if (action.equals("new")) {
                            // For an incoming request, the contact is built but added to no list.
                            // It travels as the attachment of the question dialog.
                            Contact contact = new Contact(account, (String) hashtable.get("user"));
                            contact.setDisplayName((String) hashtable.get("screen"));
                            NotificationItem requestDialog = new NotificationItem("new", theme.getString("%TXT_NEW_USER%"), (String) hashtable.get("user") + " " + theme.getString("%TXT_USERREQUEST%"), "question", 1, alertSource, contact);
                            dialogStack.push(requestDialog);
                        }
                    }
                    break;
                }
                // Event 3 is an incoming message. It is dropped when sameUser matches the sender
                // to the transfer's own user. A sender not in the buddy list is accepted only when
                // the provider's supportsVideo() is false or the block-spam setting is off.
                // contact is assigned inside the condition and is always assigned when the body
                // runs.
                case 3: {
                    String sender = (String) hashtable.get("from");
                    Contact contact;
                    if (!sameUser(sender, account.getUsername()) && ((contact = buddyList.findContact(sender, account)) != null || !account.getProvider().supportsVideo() || !app.getSettings().isBlockSpam())) {
                        String roomId = (String) hashtable.get("room");
                        // Chat lookup order: an existing chat keyed by the room id, then one keyed
                        // by the sender, then a new chat. The new chat is keyed by the room id if
                        // present, else by the sender, and titled with the contact's shown name or
                        // the raw sender.
                        MessageItem chatItem = null;
                        if (roomId != null) {
                            chatItem = desktop.findChat(account, roomId);
                        }
                        if (chatItem == null) {
                            chatItem = desktop.findChat(account, sender);
                        }
                        if (chatItem == null) {
                            chatItem = desktop.openChatItem(roomId != null ? roomId : sender, account, contact == null ? sender : contact.getShownName());
                        }
                        desktop.appendToChat(chatItem, (String) hashtable.get("msg"), contact == null ? (Object) sender : contact);
                        // Sound, vibration and the unread mark happen only when the chat is not
                        // the current tab or the display is hidden. In that case the contact is
                        // also added to the chat's children and flagged.
                        if (chatItem != desktop.getTabs().getCurrent() || !app.getDisplay().isShown()) {
                            SoundManager.getInstance().playSound(messageSound);
                            SoundManager.getInstance().vibrate();
                            chatItem.setUnread(true);
                            if (contact != null) {
                                chatItem.getChildren().addElement(contact);
                                contact.setFlagged(true);
                            }
                        }
                        if (contact != null) {
                            // A received message ends the sender's typing indicator.
                            contact.setTypingUntil(0L);
                        }
                    }
                    break;
                }
                // Event 12 is a nudge. Unlike messages, it skips the spam filter and compares the
                // sender to the own user only by case-insensitive equality. It plays the buzz
                // sound and vibrates even when the chat is in view; only the unread mark depends
                // on visibility.
                case 12: {
                    MessageItem messageItem = null;
                    String sender = (String) hashtable.get("from");
                    Contact contact = buddyList.findContact(sender, account);
                    String roomId = (String) hashtable.get("room");
                    if (!sender.toLowerCase().equals(account.getUsername().toLowerCase())) {
                        if (roomId != null) {
                            messageItem = desktop.findChat(account, roomId);
                        }
                        if (messageItem == null) {
                            messageItem = desktop.findChat(account, sender);
                        }
                        if (messageItem == null) {
                            messageItem = desktop.openChatItem(roomId != null ? roomId : sender, account, contact == null ? sender : contact.getShownName());
                        }
                        desktop.appendToChat(messageItem, (contact == null ? sender : contact.getShownName()) + " " + theme.getString("%TXT_SENTNUDGE%"), null);
                        if (messageItem != desktop.getTabs().getCurrent() || !app.getDisplay().isShown()) {
                            messageItem.setUnread(true);
                        }
                        SoundManager.getInstance().playSound(buzzSound);
                        SoundManager.getInstance().vibrate();
                    }
                    break;
                }
                // Event 10 reports a member joining or leaving a room, as named by "action".
                // Events about the transfer's own user are ignored, and a missing "original" falls
                // back to the member id.
                case 10: {
                    String member = (String) hashtable.get("user");
                    Contact contact = buddyList.findContact(member, account);
                    String original = (String) hashtable.get("original");
                    String roomId = (String) hashtable.get("room");
                    if (!member.toLowerCase().equals(account.getUsername().toLowerCase())) {
                        if (original == null) {
                            original = member;
                        }

                        // Unlike messages, a membership change does not fall back to a chat keyed
                        // by the member. Without a room id, openChat is called with the original
                        // id. The attachment is cast to Conversation, so the chat found or opened must
                        // carry one.
                        MessageItem item = null;
                        if (roomId != null) {
                            item = desktop.findChat(account, roomId);
                        }
                        if (item == null) {
                            item = desktop.openChatItem(roomId != null ? roomId : original, account, contact == null ? original : contact.getShownName());
                        }

                        Conversation room = (Conversation) item.getAttachment();
                        // If the compose screen targets this contact or this room, it is
                        // re-targeted to the room after the change. The room key is getId(), or
                        // getRecipient() when the id is null, the same key passed to setTarget.
                        boolean composing = false;
                        ComposeScreen composePanel = desktop.getComposer();
                        if (composePanel.getContact() != null) {
                            String recipientId = composePanel.getContact().getId();
                            composing |= recipientId.equals(contact == null ? original : contact.getId());
                        } else if (composePanel.getRecipientId() != null) {
                            String composeRoomId = composePanel.getRecipientId();
                            String currentRoomId = room.getId() == null ? room.getRecipient() : room.getId();
                            composing |= composeRoomId.equals(currentRoomId);
                        }

                        String action = (String) hashtable.get("action");

                        String notice = null;
                        // A join adds a notice only when addParticipant reports true, so a
                        // repeated join stays silent. A leave always produces a notice and removes
                        // the member. Any other action only re-targets the composer and refreshes
                        // the tab.
                        if (action.equals("joined")) {
                            if (room.addParticipant(member, roomId)) {
                                notice = contact == null ? member : contact.getShownName();
                                notice = notice + ' ' + theme.getString("%TXT_JOINEDROOM%");
                            }
                        } else if (action.equals("left")) {
                            notice = contact == null ? member : contact.getShownName();
                            notice = notice + ' ' + theme.getString("%TXT_LEFTROOM%");
                            room.removeMember((String) hashtable.get("user"));
                        }

                        if (composing) {
                            composePanel.setRecipient(account, null, room.getId() == null ? room.getRecipient() : room.getId());
                        }

                        if (notice != null) {
                            // The notice goes to room.getItem(), the chat the Conversation
                            // reports, while the tab refresh below uses the item found or opened
                            // above.
                            desktop.appendToChat(room.getItem(), notice, null);
                        }

                        desktop.getTabs().update(item);
                    }
                    break;
                }
                // Event 4 is a typing notice. A missing "mode" counts as "on", and notices from
                // non-contacts or from the transfer's own user are ignored. Example: on a provider
                // without reportsTypingOff(), a notice at time T shows typing until T+5000, even
                // with mode "off".
                case 4: {
                    String sender = (String) hashtable.get("from");
                    String mode = (String) hashtable.get("mode");
                    boolean typing = true;
                    if (mode != null) {
                        typing = mode.equals("on");
                    }
                    Contact contact = buddyList.findContact(sender, account);
                    if (contact != null && !sender.toLowerCase().equals(account.getUsername().toLowerCase())) {
                        Network provider = account.getProvider();
                        // Providers where reportsTypingOff() is false ignore the mode and show typing
                        // for 5000 ms from now. The others get -1 while "on" and 0 otherwise, with
                        // no expiry time.
                        if (!provider.reportsTypingOff()) {
                            contact.setTypingUntil(System.currentTimeMillis() + 5000L);
                        } else {
                            contact.setTypingUntil(typing ? -1L : 0L);
                        }
                    }
                    break;
                }
                // Event 13 adds a group; only the "add" action, the default, does anything. A
                // missing or empty "id" falls back to the name, so name "Work" with no id gives
                // the pair ("Work", "Work"). An id already present on the account is not added
                // again.
                case 13: {
                    String action = (String) hashtable.get("action");
                    if (action == null) {
                        action = "add";
                    }
                    if (action.equals("add")) {
                        String groupName = (String) hashtable.get("name");
                        String groupId = (String) hashtable.get("id");
                        if (groupId == null || groupId.length() == 0) {
                            groupId = groupName;
                        }
                        if (account.findEntry(groupId) == null) {
                            account.addEntry(new IdNamePair(groupId, groupName));
                        }
                    }
                    break;
                }
                // Event 14 with type "3" carries a picture in "file"; other types and values of 10
                // characters or fewer are ignored. The transfer's own picture loads only once, as
                // in event 2. A contact's picture is replaced each time and shown on the profile
                // panel only when that panel's picture item has this contact as its callback.
                case 14: {
                    String type = (String) hashtable.get("type");
                    if ("3".equals(type)) {
                        String user = (String) hashtable.get("user");
                        String file = (String) hashtable.get("file");
                        if (user != null && file != null && file.length() > 10) {
                            if (user.toLowerCase().equals(account.getUsername().toLowerCase())) {
                                TabBar item = (TabBar) desktop.getScreen(2).getContent();
                                ImageItem pictureImage = (ImageItem) item.find("picture");
                                if (pictureImage.getImageUrl() == null) {
                                    pictureImage.setImageUrl(file);
                                }
                            } else {
                                Contact contact = buddyList.findContact(user, account);
                                if (contact != null) {
                                    contact.setPicture(file);
                                    StyledPanel contactListItem = desktop.getPanel("profile");
                                    ImageItem pictureImage = (ImageItem) contactListItem.find("picture");
                                    if (pictureImage.getCallback() == contact) {
                                        pictureImage.setImageUrl(contact.getPicture());
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Event 17 is an invitation. The transfer is stored in the event's own Hashtable
                // under "session", and that table becomes the dialog's attachment, so the dialog
                // carries the account along with the invitation fields. An empty "msg" is replaced
                // by a default text.
                case 17: {
                    hashtable.put("session", account);
                    String inviter = (String) hashtable.get("user");
                    Contact contact = buddyList.findContact(inviter, account);
                    String invitation = (String) hashtable.get("msg");
                    if (invitation.equals("")) {
                        invitation = theme.getString("%TXT_JOIN_CONFERENCE%");
                    }
                    if (contact != null) {
                        inviter = contact.getShownName();
                    }
                    NotificationItem inviteDialog = new NotificationItem("invitation", theme.getString("%TXT_INVITATION%"), inviter + ":\n" + invitation, "question", 1, alertSource, hashtable);
                    dialogStack.push(inviteDialog);
                    break;
                }
                // Event 15 shows the server's "message" as a plain alert. It passes the filter
                // even for unknown services and does not use account.
                case 15: {
                    NotificationItem item = new NotificationItem("system", theme.getString("%TXT_ALERT%"), (String) hashtable.get("message"), "warning", 0, alertSource, null);
                    dialogStack.push(item);
                    break;
                }

                // Event 16 sets a personal message, HTML-unescaped first. If "user" is the
                // transfer's own name, the transfer's presence and the app account's text are set.
                // Separately, a contact with that name gets it as status text. The repaint runs
                // for every event 16.
                case 16: {
                    String user = (String) hashtable.get("user");
                    if (user != null && user.toLowerCase().equals(account.getUsername().toLowerCase())) {
                        String ownMessage = (String) hashtable.get("msg");
                        if (ownMessage != null) {
                            ownMessage = WebUtils.unescapeHtml(ownMessage);
                            account.setPresence(ownMessage);
                            app.getAccount().setPmText(ownMessage, false);
                        }
                    }
                    if (user != null) {
                        Contact contact = buddyList.findContact(user, account);
                        if (contact != null) {
                            String contactMessage = (String) hashtable.get("msg");
                            if (contactMessage != null) {
                                contact.setStatusText(WebUtils.unescapeHtml(contactMessage));
                            }
                        }
                    }
                    desktop.repaint();
                    break;
                }
                // Event 18 is a message with a server timestamp. It uses the same filter, chat
                // lookup, alerting and typing reset as event 3, but adds the text through
                // addTimedMessage. "time" is parsed as a long, so a missing or non-numeric value
                // throws NumberFormatException.
                case 18: {
                    String sender = (String) hashtable.get("from");
                    Contact contact;
                    if (!sameUser(sender, account.getUsername()) && ((contact = buddyList.findContact(sender, account)) != null || !account.getProvider().supportsVideo() || !app.getSettings().isBlockSpam())) {
                        String roomId = (String) hashtable.get("room");
                        MessageItem chatItem = null;
                        if (roomId != null) {
                            chatItem = desktop.findChat(account, roomId);
                        }
                        if (chatItem == null) {
                            chatItem = desktop.findChat(account, sender);
                        }
                        if (chatItem == null) {
                            chatItem = desktop.openChatItem(roomId != null ? roomId : sender, account, contact == null ? sender : contact.getShownName());
                        }
                        long time = Long.parseLong((String) hashtable.get("time"));
                        desktop.addTimedMessage(chatItem, (String) hashtable.get("msg"), contact == null ? (Object) sender : contact, time);
                        if (chatItem != desktop.getTabs().getCurrent() || !app.getDisplay().isShown()) {
                            SoundManager.getInstance().playSound(messageSound);
                            SoundManager.getInstance().vibrate();
                            chatItem.setUnread(true);
                            if (contact != null) {
                                chatItem.getChildren().addElement(contact);
                                contact.setFlagged(true);
                            }
                        }
                        if (contact != null) {
                            contact.setTypingUntil(0L);
                        }
                    }
                    break;
                }
                // Event 19 stores the app account's email and newsletter flag, where only "1"
                // means true, then refreshes the account fields and saves the settings at once.
                case 19: {
                    String email = (String) hashtable.get("email");
                    boolean newsletter = ((String) hashtable.get("newsletter")).equals("1");
                    Account ralnerexAccount = app.getAccount();
                    ralnerexAccount.setEmail(email);
                    ralnerexAccount.setNewsletter(newsletter);
                    app.updateAccountFields();
                    app.getSettings().saveSettings();
                    break;
                }
                // Event 23 lists one server-side transfer. An existing transfer is reused only if
                // its namespace equals "service" ignoring case. Otherwise a new transfer at status
                // 0 is added, keeping the raw service name as namespace when the network is
                // unknown. "signin" and "valid" then count as true only for the exact string
                // "true".
                case 23: {
                    String service = (String) hashtable.get("service");
                    String user = (String) hashtable.get("user");
                    Network unified = Network.findByName(service);
                    UserAccount transfer = app.findTransfer(user, unified);
                    if (transfer == null || !transfer.getNamespace().toLowerCase().equals(service.toLowerCase())) {
                        transfer = new UserAccount(unified, user);
                        transfer.setStatus(0);
                        if (unified == Network.unknown) {
                            transfer.setNamespace(service);
                        }
                        app.addTransfer(transfer);
                    }
                    transfer.setVisible(hashtable.get("signin").equals("true"));
                    transfer.setValid(hashtable.get("valid").equals("true"));
                    break;
                }
                // Event 24 reports the outcome of an account operation; "status" is upper-cased,
                // so FAIL and OK match in any case. A failed create goes to onSignupError. A
                // failed add_login shows wrong credentials during first use and a generic add
                // error otherwise. A failed update_ea is handled only for PASSWORD_LENGTH.
                case 24: {
                    String status = ((String) hashtable.get("status")).toUpperCase();
                    String operation = (String) hashtable.get("operation");
                    if (status.equals("FAIL")) {
                        String message = (String) hashtable.get("msg");
                        if (operation.equals("create")) {
                            onSignupError(message);
                        } else if (operation.equals("add_login")) {
                            Account userInfo = app.getAccount();
                            NotificationItem errorDialog;
                            if (userInfo.isFirstTime()) {
                                desktop.showScreen(18, false);
                                errorDialog = new NotificationItem("disconnected", theme.getString("%TXT_ALERT%"), theme.getString("%TXT_WR_CRED%"), "warning", 0, alertSource, null);
                            } else {
                                errorDialog = new NotificationItem("addlogin_error", "ADD_ERROR", 0, alertSource, null);
                            }
                            dialogStack.push(errorDialog);
                        } else if (operation.equals("update_ea")) {
                            if (message.equals("PASSWORD_LENGTH")) {
                                // setEditMode(0) runs before the edit panel is looked up and
                                // shown. Both password fields get index 1, but the error text is
                                // attached to the first field only.
                                desktop.setEditMode(0);
                                StyledPanel editSettingsPanel = desktop.getPanel("edit_ralnerex");
                                TextInputField password = (TextInputField) editSettingsPanel.find("password");
                                password.setIndex(1);
                                TextInputField password2 = (TextInputField) editSettingsPanel.find("password2");
                                password2.setIndex(1);
                                ((TextInputField) editSettingsPanel.find("password")).setErrorMessage(Theme.getInstance().getString("%TXT_PASSWORD_LENGTH%"));
                                desktop.showSettingsPanel("settings_accounts", "edit_ralnerex");
                            }
                        }
                    } else if (status.equals("OK")) {
                        // On OK, remove_login drops the matching transfer if one exists. add_login
                        // adds a status 0 transfer only when none matches, so a repeated OK does
                        // not duplicate it.
                        if (operation.equals("remove_login")) {
                            String user = (String) hashtable.get("user");
                            String service = (String) hashtable.get("service");
                            Network provider = Network.findByName(service);
                            UserAccount removed = app.findTransfer(user, provider);
                            if (removed != null) {
                                app.removeTransfer(removed);
                            }
                        } else if (operation.equals("add_login")) {
                            String user = (String) hashtable.get("user");
                            String service = (String) hashtable.get("service");
                            Network provider = Network.findByName(service);
                            UserAccount added = app.findTransfer(user, provider);
                            if (added == null) {
                                added = new UserAccount(provider, user);
                                added.setStatus(0);
                                app.addTransfer(added);
                            }
                        }
                    }
                    break;
                }
                // Event 20 registers a transfer at status 1, the status that events 1 and 5 test
                // before a password retry. Any pending refresh timer is cancelled first. An
                // unknown transfer is searched again by service name, created if still missing,
                // added, and followed by a screen change. Every non-MASTER transfer is then
                // flagged and stores "hash" as its resource.
                case 20: {
                    if (app.getRefreshTimer() != null) {
                        app.cancelRefresh();
                    }

                    if (!serviceName.equals("MASTER")) {
                        UserAccount transfer = app.findTransfer(userName, network);
                        if (transfer == null) {
                            transfer = app.findTransferByService(network.toString(), userName);
                            if (transfer == null) {
                                transfer = new UserAccount(network, userName);
                            }
                            transfer.setStatus(1);
                            app.addTransfer(transfer);
                            ActionController actionHandler = (ActionController) app.getCanvasHandler();
                            if (actionHandler.isAccountEditing()) {
                                desktop.getScreen(0).focus(desktop.createContainer());
                                desktop.showScreen(2, true);
                            } else {
                                desktop.showMainScreen();
                            }
                        } else {
                            transfer.setStatus(1);
                        }
                        transfer.markFlagged(true);
                        transfer.setResource((String) hashtable.get("hash"));
                    }
                    break;
                }
                // Event 22 renames a transfer. The rename happens only when the service is known,
                // both "user" and "newuser" are present, and a transfer with the old name exists.
                case 22: {
                    String user = (String) hashtable.get("user");
                    String newUser = (String) hashtable.get("newuser");
                    String service = (String) hashtable.get("service");
                    Network provider = Network.findByName(service);
                    if (provider != Network.unknown && user != null && newUser != null) {
                        UserAccount renamed = app.findTransfer(user, provider);
                        if (renamed != null) {
                            renamed.setUsername(newUser);
                        }
                    }
                    break;
                }
                case 27: {
                    handleXmlEntry(account, hashtable);
                    break;
                }
                // Event 32 carries a timestamp for a sender's recent chat. For a known contact,
                // the chat is updated and the list refreshed. For an unknown sender, the time is
                // stored by account and name without a refresh.
                case 32: {
                    String sender = (String) hashtable.get("user");
                    long time = Long.parseLong((String) hashtable.get("time"));
                    Contact contact = buddyList.findContact(sender, account);
                    if (contact != null) {
                        RecentChats.getInstance().updateTimestamp(contact, time);
                        RecentChats.getInstance().refreshChatList();
                    } else {
                        RecentChats.getInstance().putTimestamp(account, sender, time);
                    }
                    break;
                }

                // Event 35 answers a banner request. On "success", type "1" sends text and type
                // "2" sends base64-decoded image bytes to the popup, both with type, link and
                // banner_id. Other types do nothing, and any other status hides the popup.
                // Exceptions are swallowed, and the finally block unregisters the banner id
                // whatever happens.
                case 35: {
                    String status = (String) hashtable.get("status");
                    try {
                        if ("success".equals(status)) {
                            String type = (String) hashtable.get("type");
                            if ("1".equals(type) || "2".equals(type)) {
                                String link = (String) hashtable.get("link");
                                String text = (String) hashtable.get("text");
                                String bannerId = (String) hashtable.get("banner_id");
                                Hashtable params = new Hashtable();
                                params.put("type", type);
                                params.put("link", link);
                                params.put("banner_id", bannerId);
                                if ("1".equals(type)) {
                                    params.put("text", text);
                                    app.getPopup().onTextLoaded(params);
                                } else if ("2".equals(type)) {
                                    String data = (String) hashtable.get("content_base64");
                                    byte[] content = Base64Codec.decode(data.getBytes());
                                    app.getPopup().onImageLoaded(content, params);
                                }
                            }
                        } else {
                            app.getPopup().setVisible(false);
                        }
                    } catch (Exception e) {
                    } finally {
                        app.getPopup().unregisterKey((String) hashtable.get("banner_id"));
                    }
                    break;
                }

                // Event 39 reports an authorization result as a numeric "status". 200 shows the
                // connect prompt for the resolved transfer or for the one named by user and
                // service. 0 does nothing, and any other code, such as 403, shows the failure
                // alert. A non-numeric status throws NumberFormatException, which this method does
                // not catch.
                case 39: {
                    String user = (String) hashtable.get("user");
                    String service = (String) hashtable.get("service");
                    int code = Integer.parseInt((String) hashtable.get("status"));
                    switch (code) {
                        case 200: {
                            if (account != null || (user != null && service != null)) {
                                Network provider = Network.findByName(service);
                                showFbConnectRequired(account != null ? account : app.findTransfer(user, provider), theme.getString("%TXT_FBCONNECT_EXP_PERM%"));
                            }
                            break;
                        }
                        case 0: {
                            break;
                        }
                        default: {
                            // This block re-enters the lock that handleEvent already holds, which
                            // Java monitors allow.
                            synchronized (lock) {
                                String message = theme.getString("%TXT_OAUTH_FAILED%");
                                NotificationItem notificationItem = new NotificationItem("oauth_error", theme.getString("%TXT_T_OAUTH%"), message, "warning", 0, alertSource, null);
                                dialogStack.push(notificationItem);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Parses a payload whose "type" is "xml". When the root element is "entry", it turns the entry
     * into a parameter map and hands a MessageEnvelope to the notifier. The string is encoded to
     * bytes and read back with the same charset so the parser gets a character stream. The entry's
     * "date" must parse as a long.
     */
    private void handleXmlEntry(UserAccount account, Hashtable hashtable) {
        String content = (String) hashtable.get("content");
        String sender = (String) hashtable.get("from");
        String contentType = (String) hashtable.get("type");
        if (content != null && "xml".equals(contentType)) {
            InputStreamReader inputStreamReader = null;
            for (int i = 0; i < utfNames.length; i++) {
                try {
                    // An UnsupportedEncodingException from either getBytes or the reader
                    // constructor moves on to the next name. The break keeps the first reader that
                    // was built.
                    byte[] buffer = content.getBytes(utfNames[i]);
                    inputStreamReader = new InputStreamReader(new ByteArrayInputStream(buffer), utfNames[i]);
                    break;
                } catch (UnsupportedEncodingException e) {
                }
            }
            if (inputStreamReader == null) {
                byte[] buffer = content.getBytes();
                inputStreamReader = new InputStreamReader(new ByteArrayInputStream(buffer));
            }
            XmlNode rootNode = XmlParser.parse(inputStreamReader);
            try {
                inputStreamReader.close();
            } catch (IOException e) {
            }
            if (rootNode != null && "entry".equals(rootNode.getName())) {
                Hashtable params = WebUtils.toMap(rootNode);
                String id = (String) params.get("id");
                long date = Long.parseLong((String) params.get("date"));
                // A missing "from" and a sender not in the buddy list both give a null contact. A
                // "user_likes" extra equal to "true" marks the envelope read.
                Contact contact = sender != null ? buddyList.findContact(sender, account) : null;
                MessageEnvelope message = new MessageEnvelope(id, date, contact, account, params);
                message.setRead("true".equals(message.getExtra("user_likes")));
                app.getNotifier().addMessage(message);
            }
        }
    }

    private static boolean sameUser(String user1, String user2) {
        int i = user1.indexOf('@');
        int j = user2.indexOf('@');
        if (i * j >= 0) {
            return user1.toLowerCase().equals(user2.toLowerCase());
        } else {
            if (i > 0) {
                user1 = user1.substring(0, i);
                return user1.toLowerCase().equals(user2.toLowerCase());
            } else {
                user2 = user2.substring(0, j);
                return user1.toLowerCase().equals(user2.toLowerCase());
            }
        }
    }

    /**
     * Retries the login with a lowercased first password character.
     */
    private boolean tryFixPassword(UserAccount account) {
        if (account == null) {
            return false;
        }
        // Only an upper-case first character is changed, and the new password is stored before the
        // retry. A second call on the same account therefore finds nothing to change and returns
        // false, which limits the retry to one. "Secret" becomes "secret" and returns true;
        // "secret" or "" return false. Callers check getPassword() for null first.
        StringBuffer buf = new StringBuffer(account.getPassword());
        boolean change = false;
        if (buf.length() > 0) {
            char ch = buf.charAt(0);
            if (Character.isUpperCase(ch)) {
                ch = Character.toLowerCase(ch);
                buf.setCharAt(0, ch);
                change = true;
                account.setPassword(buf.toString());
            }
        }
        if (change) {
            Account ralnerex = app.getAccount();
            Session dialog = app.getDialog();
            // The session receives the new credentials before signIn. The account is then marked
            // connecting, the mark event 1 reads to hold back a disconnect.
            dialog.updateAccount(account, ralnerex, null);
            dialog.signIn(account, ralnerex.getStatus());
            account.setConnecting(true);
        }
        return change;
    }

    /**
     * Applies a roster event's fields to a contact, then adds the contact to the buddy list and
     * recent chats. Only fields that are present overwrite, except status, whose absence sets the
     * contact offline. Dp values of 10 characters or fewer are ignored, as elsewhere in this
     * class.
     */
    private void updateContact(Contact contact, Hashtable hashtable) {
        String display = (String) hashtable.get("screen");
        if (display != null) {
            contact.setDisplayName(display);
        }

        String blocked = (String) hashtable.get("blocked");
        if (blocked != null) {
            contact.setBlocked(blocked.equals("true"));
        }

        String status = (String) hashtable.get("status");
        if (status != null) {
            MessageRole mrole = MessageRole.fromString(status);
            if (mrole == MessageRole.ONLINE) {
                String biValue = (String) hashtable.get("bi");
                boolean bi = "true".equals(biValue);
                if (bi) {
                    mrole = MessageRole.ONLINE_BI;
                }
            }
            contact.setRole(mrole);
        } else {
            // Contact is offline
            contact.setRole(MessageRole.OFFLINE);
        }

        String statusText = (String) hashtable.get("cs");
        if (statusText != null) {
            contact.setStatusText(statusText);
        }

        String picture = (String) hashtable.get("dp");
        if (picture != null && picture.length() > 10) {
            contact.setPicture(picture);
        }

        String groupId = (String) hashtable.get("group");
        if (groupId != null) {
            // findEntry returns null when the account has no group with this id, as the null test
            // in event 13 relies on. In that case getIdName() stays null and the fallback below
            // applies.
            IdNamePair group = contact.getAccount().findEntry(groupId);
            contact.setIdName(group);
        }

        // A contact without a group goes to the account's group with id "". An empty "group" value
        // already looked up id "" above, so that lookup is not repeated. If no such group exists,
        // one titled with the other-contacts text is created, added to the account and used.
        // Example: group "7" unknown and no "" group yields the new group.
        if (contact.getIdName() == null) {
            if (groupId == null || groupId.length() != 0) {
                IdNamePair defaultGroup = contact.getAccount().findEntry("");
                contact.setIdName(defaultGroup);
            }
            if (contact.getIdName() == null) {
                IdNamePair otherContacts = new IdNamePair("", theme.getString("%TXT_OCON%"));
                contact.getAccount().addEntry(otherContacts);
                contact.setIdName(otherContacts);
            }
        }

        // Both steps run on every call, also for contacts already listed. Only the recent-chat
        // step takes the lock; callers inside handleEvent already hold it.
        buddyList.addContact(contact);
        synchronized (lock) {
            RecentChats recentChats = RecentChats.getInstance();
            recentChats.addOrUpdateChat(contact);
        }
    }

    /**
     * Calls disconnectAccount with flag false for each transfer, so each one except those at
     * status 0 ends at status 3. It takes no lock itself, and every caller here calls it while
     * holding the lock.
     */
    private void disconnectAll() {
        Enumeration enumeration = accounts.elements();
        while (enumeration.hasMoreElements()) {
            UserAccount userAccount = (UserAccount) enumeration.nextElement();
            disconnectAccount(userAccount, false);
        }
    }

    /**
     * Splits a comma-separated error list, marks the matching fields on signup screen 9, builds a
     * bullet list of texts, switches screens and shows the list in an alert. Every branch and the
     * default below select screen 9.
     */
    public final void onSignupError(String errors) {
        synchronized (lock) {
            String details = "";
            int signupPage = 0;
            desktop.setSignupState(2);
            if (errors != null) {
                // Each code is upper-cased and looked up as %TXT_<CODE>%. Codes starting with KO_
                // instead show their remaining text as sent, in its original case. Example:
                // "email_invalid,KO_Name taken" marks the email field and yields lines for
                // %TXT_EMAIL_INVALID% and "Name taken". An empty string still runs the loop once
                // and looks up %TXT_%.
                int start = 0;
                int end;
                do {
                    String errorMsg;
                    end = errors.indexOf(',', start);
                    if (end == -1) {
                        errorMsg = errors.substring(start).toUpperCase();
                    } else {
                        errorMsg = errors.substring(start, end).toUpperCase();
                    }

                    if (errorMsg.equals("DOB_IN_FUTURE") || errorMsg.equals("DOB_ILLEGAL_FORMAT")) {
                        Selectable birthdate = (Selectable) desktop.getScreen(9).getContent().find("age");
                        birthdate.setIndex(1);
                        signupPage = signupPage == 0 ? 9 : signupPage;
                    } else if (errorMsg.equals("ILLEGAL_GENDER")) {
                        Selectable gender = (Selectable) desktop.getScreen(9).getContent().find("gender");
                        gender.setIndex(1);
                        signupPage = signupPage == 0 ? 9 : signupPage;
                    } else if (errorMsg.equals("EMAIL_WRONG_LENGTH") || errorMsg.equals("EMAIL_INVALID") || errorMsg.equals("EMAIL_EMPTY")) {
                        TextInputField email = (TextInputField) desktop.getScreen(9).getContent().find("email");
                        email.setIndex(1);
                        signupPage = signupPage == 0 ? 9 : signupPage;
                    } else if (errorMsg.equals("PASSWORD_LENGTH")) {
                        TextInputField secondPasswd = (TextInputField) desktop.getScreen(9).getContent().find("password2");
                        secondPasswd.setIndex(1);
                        TextInputField passwd = (TextInputField) desktop.getScreen(9).getContent().find("password");
                        passwd.setIndex(1);
                        signupPage = 9;
                    } else if (errorMsg.equals("LOGINNAME_LENGTH")) {
                        TextInputField username = (TextInputField) desktop.getScreen(9).getContent().find("username");
                        username.setIndex(1);
                        signupPage = 9;
                    }
                    // Errors prefixed with "KO_" carry the server's own text instead of a resource key.
                    if (errorMsg.startsWith("KO_")) {
                        details = details + "\n * " + (end == -1 ? errors.substring(start + 3) : errors.substring(start + 3, end));
                        signupPage = 9;
                    } else {
                        details = details + "\n * " + theme.getString("%TXT_" + errorMsg + "%");
                    }
                    start = end + 1;
                }
                while (end != -1);
            }

            // The app account is cleared before screen 9 is shown again. Focus is moved to the
            // username field and then to the email field.
            app.setAccount(null);
            desktop.getScreen(9).focus(desktop.getScreen(9).getContent().find("username"));
            desktop.getScreen(9).focus(desktop.getScreen(9).getContent().find("email"));
            if (signupPage == 0) {
                signupPage = 9;
            }
            desktop.showScreen(signupPage, true);
            NotificationItem dialog = new NotificationItem("signuperror", theme.getString("%TXT_NOT_SIGNUP%"), theme.getString("%TXT_SIGNUPERROR%") + ":" + details, "warning", 0, alertSource, null);
            dialogStack.push(dialog);
        }
    }

    public final void onSendFailed(String error) {
        synchronized (lock) {
            NotificationItem item = new NotificationItem("sendingerror", theme.getString("%TXT_SEND_FAILED%"), theme.getString("%TXT_SEND_FAILED%") + ":" + error, "warning", 3, alertSource, null);
            dialogStack.push(item);
            // The failure line goes to the chat of app.getCurrentScreen()'s contact, prefixed with its
            // account's display name.
            Contact contact = app.getCurrentScreen();
            // app.getCurrentScreen() must return a contact with an account, since both are
            // dereferenced without checks; onUploadCancelled has the same requirement.
            app.getDialog().sendInfoMessage(contact, contact.getAccount().getDisplayName() + ": " + error);
        }
    }

    public final void onUploadDone() {
        synchronized (lock) {
            // Closes the camera panel on screen 20. onUploadCancelled does the same and also posts
            // a cancel note to the current contact's chat.
            CameraPanel statePanel = (CameraPanel) desktop.getScreen(20).getContent();
            statePanel.close();
        }
    }

    public final void onUploadCancelled() {
        synchronized (lock) {
            CameraPanel statePanel = (CameraPanel) desktop.getScreen(20).getContent();
            statePanel.close();
            Contact contact = app.getCurrentScreen();
            app.getDialog().sendInfoMessage(contact, contact.getAccount().getDisplayName() + ": " + theme.getString("%TXT_SEND_CANCEL%"));
        }
    }

    public final void registerProxyImage(ImageItem image) {
        // Vector.contains compares with equals, so an item is registered at most once in each
        // registry.
        if (!proxyImages.contains(image)) {
            proxyImages.addElement(image);
        }
    }

    public final void registerFileImage(ImageItem image) {
        if (!retrieveImages.contains(image)) {
            retrieveImages.addElement(image);
        }
    }

    /**
     * Delivers downloaded bytes. "retrieve_file" and "proxy" go to every item in the matching
     * registry, and "blocked_banner" goes straight to the popup. Callers must pass one of these
     * three commands, because images is still null for any other when the loop is reached.
     */
    public final void onImageData(byte[] data, Hashtable params) {
        ImageItem[] images = null;
        String command = (String) params.get("command");
        String url = (String) params.get("url");
        if (command.equals("retrieve_file")) {
            // The registry is copied into an array without the lock, and the items are then
            // updated under the lock from that fixed copy.
            images = new ImageItem[retrieveImages.size()];
            retrieveImages.copyInto(images);
        } else if (command.equals("proxy")) {
            images = new ImageItem[proxyImages.size()];
            proxyImages.copyInto(images);
        } else if (command.equals("blocked_banner")) {
            app.getPopup().onImageLoaded(data, params);
            return;
        }
        synchronized (lock) {
            for (int i = 0; i < images.length; i++) {
                ImageItem item = images[i];
                // Every registered item receives the same bytes and url; setImageData gets the url
                // it needs to tell which item the data belongs to.
                item.setImageData(data, url);
            }
        }
    }

    /**
     * Passes the url to clearImage on every item registered for "retrieve_file", with the same
     * copy-then-lock pattern as onImageData. Proxy images are left untouched.
     */
    public final void clearFileImages(Hashtable params) {
        ImageItem[] images = null;
        String url = (String) params.get("url");
        images = new ImageItem[retrieveImages.size()];
        retrieveImages.copyInto(images);
        synchronized (lock) {
            for (int i = 0; i < images.length; i++) {
                ImageItem item = images[i];
                item.clearImage(url);
            }
        }
    }

    public final void showInvalidBuddy(String text) {
        synchronized (lock) {
            // A null text falls back to the invalid-entry message; an empty text is shown as it
            // is.
            NotificationItem dialog = new NotificationItem("invalidbuddy", theme.getString("%TXT_T_NOTADDBUDDY%"), text != null ? text : theme.getString("%TXT_INVALIDENTRY%"), "warning", 0, alertSource, null);
            dialogStack.push(dialog);
        }
    }

    public final void showNotice(String text) {
        // Null or empty text shows nothing. The notice is set to 5000 ms and dismiss(true) is
        // called before it is pushed; only the push takes the lock.
        if (text != null && text.length() != 0) {
            AutoDismissNotice notice = new AutoDismissNotice("dyk", text, "info", alertSource, null, dialogStack);
            notice.setDuration(5000);
            notice.dismiss(true);
            synchronized (lock) {
                dialogStack.push(notice);
            }
        }
    }

    public final void applyProviderFilter(String filterString) {
        synchronized (lock) {
            // Updates the enabled networks from the filter string, then has the app rebuild its
            // provider list under the same lock.
            Network.filterEnabled(filterString);
            app.refreshProviders();
        }
    }

    /**
     * Clears the dialog stack and shows a question dialog with the account as both attachment and
     * data. Below the centered detail label come a bold name line and the given text. An fbConnect
     * account is named by its display name with the user name in parentheses, or by the user name
     * alone when the display name is empty. A Network.facebook namespace gets the user name, and
     * other accounts get no name line. account must be non-null.
     */
    private void showFbConnectRequired(UserAccount account, String text) {
        dialogStack.dismiss(true);
        NotificationItem dialog = new NotificationItem("fbConnectRequired", theme.getString("%TXT_FBCONNECT_TITLE%"),
                "`ifacebook`+`iebuddy_icon`", "facebook", 1, alertSource, account);
        dialog.setData(account);
        TextBlock header = dialog.getDetailLabel();
        header.setWidth(dialog.getWidth());
        header.setCentered(true);
        String nick = null;
        if (account.getProvider() == Network.fbConnect) {
            if (account.getDisplayName() == null || account.getDisplayName().length() <= 0) {
                nick = account.getUsername();
            } else {
                nick = account.getDisplayName() + " (" + account.getUsername() + ")";
            }
        } else if (Network.facebook.toString().toLowerCase().equals(account.getNamespace().toLowerCase())) {
            nick = account.getUsername();
        }
        if (nick != null) {
            TextBlock label = new TextBlock("", nick, alertSource);
            label.setFontStyle(1);
            dialog.add(label);
        }
        dialog.add(new TextBlock("", text, alertSource));
        dialogStack.push(dialog);
    }
}
