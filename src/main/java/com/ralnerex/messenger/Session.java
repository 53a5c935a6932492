package com.ralnerex.messenger;

import app.ui.AppConfig;
import app.ui.Base64Codec;
import app.ui.ByteData;
import app.ui.Contact;
import app.ui.Poller;
import app.ui.ProgressBar;
import app.ui.Static;
import app.ui.TaskQueue;
import app.ui.UserAccount;
import app.ui.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

import lib.Connector;

/**
 * The client's session with the gateway server. Every request is a form posted to
 * http://AppServer/dispatch, run one at a time from a queue; the answer is lines of url-encoded
 * forms: "call=..." lines about the session itself and "event=..." lines that go to
 * ProtocolHandler.handleEvent. After the startup answer a Poller asks for new lines every 5 s.
 * A request that cannot reach the server is tried again every 10 s, six times at most.
 */
public final class Session {
    private static int rid;
    /**
     * 2: the session the app opens; 1: a replacement made after the server asked for a new
     * log-in.
     */
    private final int kind;
    private final ProtocolHandler handler;
    /**
     * The dispatch address, read when the session is made: the log-out sent when the messenger
     * closes goes out after the launcher has reset the configuration.
     */
    private final String address;
    private final TaskQueue queue = new TaskQueue();
    /**
     * Held while a request is on the wire and its answer dispatched, so that answers are handled
     * in the order the server gave them.
     */
    private final Object wire = new Object();
    private final Object retryLock = new Object();
    private Poller poller;
    private Hashtable startup;
    /**
     * Set when a startup request is sent again: once it is answered the session logs the
     * account in by itself, as no after-update task is waiting any more.
     */
    private volatile boolean replayed;
    private volatile String sid;
    private long serverTime;
    private long serverTimeAt;
    private String updateUrl;
    private String surveyUrl;
    private String surveyName;
    private volatile int connectionState;
    private volatile boolean autoReconnect = true;
    private volatile boolean disconnected;
    private boolean reconnecting;
    private volatile boolean uploadCancelled;
    private volatile boolean uploadDone;

    static {
        Static.regClass(31);
    }

    public Session(int kind, ProtocolHandler handler) {
        this.kind = kind;
        this.handler = handler;
        address = "http://" + AppConfig.getInstance().getServerAddress(false);
    }

    public static void cinitclone() {
        rid = 0;
    }

    public static void clears() {
        rid = 0;
    }

    // ---- state ----

    public int getState() {
        return kind;
    }

    /**
     * The startup request this session sent.
     */
    public Hashtable saveState() {
        return startup;
    }

    /**
     * Forgets the server session and drops the requests not yet sent.
     */
    public void clearState() {
        sid = null;
        connectionState = 0;
        queue.clear();
    }

    /**
     * Sends a request made earlier once more.
     */
    public void restoreState(Hashtable request) {
        if ("startup".equals(request.get("cmd"))) {
            startup = request;
            replayed = true;
        }
        send(request);
    }

    /**
     * Stops polling and sending; with logout and a server session, the server is told first,
     * without waiting for its answer.
     */
    public void shutdown(boolean logout) {
        final String lastSid = sid;
        setDisconnected(true);
        if (logout && lastSid != null) {
            final Hashtable request = request("logout");
            queue.add(new Runnable() {
                public void run() {
                    try {
                        post(request, lastSid, null);
                    } catch (IOException e) {
                    }
                }
            });
        }
    }

    public void clearSessions() {
        queue.clear();
    }

    /**
     * A dead session polls no more, drops its queue and gives up retrying.
     */
    public void setDisconnected(boolean flag) {
        disconnected = flag;
        if (flag) {
            if (poller != null) {
                poller.abort();
            }
            queue.clear();
            synchronized (retryLock) {
                retryLock.notifyAll();
            }
        }
    }

    public void setAutoReconnect(boolean flag) {
        autoReconnect = flag;
    }

    /**
     * Polls at once, and retries at once a request waiting to be tried again.
     */
    public void refresh() {
        synchronized (retryLock) {
            retryLock.notifyAll();
        }
        Poller p = poller;
        if (p != null) {
            synchronized (p) {
                p.notifyAll();
            }
        }
    }

    /**
     * Run by the Poller on its own thread.
     */
    public void poll(Hashtable params) {
        execute(params);
    }

    /**
     * 0 no server session yet, 1 started, 2 signed in.
     */
    public int getConnectionState() {
        return connectionState;
    }

    /**
     * The server's clock in decimal milliseconds: its last time plus the time passed since.
     */
    public String getServerTime() {
        if (serverTimeAt == 0L) {
            return String.valueOf(System.currentTimeMillis());
        }
        return String.valueOf(serverTime + System.currentTimeMillis() - serverTimeAt);
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public String getSurveyUrl() {
        return surveyUrl;
    }

    public String getSurveyName() {
        return surveyName;
    }

    // ---- requests ----

    public Hashtable createLoginRequest() {
        Theme theme = Theme.getInstance();
        Hashtable h = request("startup");
        put(h, "version", AppMIDlet.getInstance().getAppProperty("MIDlet-Version") + "-" + theme.getString("build"));
        put(h, "device", theme.getString("device"));
        put(h, "lang", MessengerApp.getInstance().getSettings().getLocale());
        startup = h;
        send(h);
        return h;
    }

    public Hashtable validateLoginName(String user) {
        Hashtable h = request("check_username");
        h.put("user", user);
        send(h);
        return h;
    }

    public Hashtable requestPasswordReset(String user) {
        Hashtable h = request("reset_password");
        h.put("user", user);
        send(h);
        return h;
    }

    /**
     * Logs in the main account, or creates it while the app is registering one; a new account
     * starts in first-time mode.
     */
    public void login(Account account) {
        Hashtable h;
        if (MessengerApp.getInstance().isRegistering()) {
            h = request("create");
            put(h, "email", account.getEmail());
            h.put("gender", String.valueOf(account.getGender()));
            h.put("birthdate", account.getBirthDate());
            h.put("newsletter", account.isNewsletter() ? "1" : "0");
            account.setFirstTime(true);
        } else {
            h = request("login");
            h.put("status", account.getStatus().getCode());
            h.put("pm", account.getPmText(false));
            h.put("silent", String.valueOf(account.isSilentLogin()));
        }
        h.put("user", account.getUserName());
        h.put("password", account.getPassword());
        put(h, "lang", account.getLanguage());
        send(h);
    }

    public void updateAccountStatus(Account account) {
        Hashtable h = request("set_status");
        h.put("status", account.getStatus().getCode());
        h.put("pm", account.getPmText(false));
        send(h);
    }

    public void saveAccountChanges(Account account, boolean email, boolean password, boolean news) {
        Hashtable h = request("update_ea");
        if (email) {
            put(h, "email", account.getEmail());
        }
        if (password) {
            h.put("password", account.getPassword());
        }
        if (news) {
            h.put("newsletter", account.isNewsletter() ? "1" : "0");
        }
        send(h);
    }

    /**
     * pair is one "key=value" field, e.g. "lang=en-US".
     */
    public void updateLanguage(Account account, String pair) {
        Hashtable h = request("set_lang");
        int eq = pair.indexOf('=');
        h.put(pair.substring(0, eq), pair.substring(eq + 1));
        send(h);
    }

    public void addAccount(UserAccount account, Account main) {
        Hashtable h = request("add_login", account);
        put(h, "password", account.getPassword());
        send(h);
    }

    public void updateAccount(UserAccount account, Account main, String newUser) {
        Hashtable h = request("update_login", account);
        put(h, "newuser", newUser);
        if (account.getPassword() != null && account.getPassword().length() > 0) {
            h.put("password", account.getPassword());
        }
        h.put("signin", String.valueOf(account.isVisible()));
        send(h);
    }

    public void removeAccount(UserAccount account) {
        send(request("remove_login", account));
    }

    public void signIn(UserAccount account, MessageRole status) {
        Hashtable h = request("signin", account);
        h.put("status", status.getCode());
        send(h);
    }

    public void signOut(UserAccount account) {
        send(request("signout", account));
    }

    public void setStatus(UserAccount account, MessageRole status, String text) {
        Hashtable h = request("set_account_status", account);
        h.put("status", status.getCode());
        put(h, "pm", text);
        send(h);
    }

    public void setNickname(UserAccount account, String nick) {
        Hashtable h = request("nick", account);
        h.put("screen", nick);
        send(h);
    }

    /**
     * limit -1 asks for every entry.
     */
    public void setAccountLimit(UserAccount account, boolean enabled, int limit) {
        Hashtable h = request("lifestream", account);
        h.put("enabled", String.valueOf(enabled));
        h.put("limit", String.valueOf(limit));
        send(h);
    }

    public void addBuddy(UserAccount account, String user, String group) {
        Hashtable h = request("add_buddy", account);
        h.put("buddy", user);
        put(h, "group", group);
        send(h);
    }

    public void deleteContact(Contact contact) {
        send(buddyRequest("del_buddy", contact));
    }

    public void authorize(UserAccount account, String user, boolean grant) {
        Hashtable h = request("auth", account);
        h.put("buddy", user);
        h.put("grant", String.valueOf(grant));
        send(h);
    }

    /**
     * Sends the blocked state of the contact.
     */
    public void updateContact(Contact contact) {
        Hashtable h = buddyRequest("block", contact);
        h.put("blocked", String.valueOf(contact.isBlocked()));
        send(h);
    }

    public void requestProfile(Contact contact) {
        send(buddyRequest("profile", contact));
    }

    public void sendMessage(Conversation chat, String text) {
        Hashtable h = chatRequest("msg", chat);
        h.put("msg", text);
        send(h);
    }

    public void sendInfoMessage(Contact contact, String text) {
        Hashtable h = request("msg", contact.getAccount());
        h.put("to", contact.getId());
        h.put("msg", text);
        send(h);
    }

    public void notifyChatOpened(Contact contact, boolean typing) {
        Hashtable h = request("typing", contact.getAccount());
        h.put("to", contact.getId());
        h.put("mode", typing ? "on" : "off");
        send(h);
    }

    public void notifyConferenceOpened(Conversation chat, boolean typing) {
        Hashtable h = chatRequest("typing", chat);
        h.put("mode", typing ? "on" : "off");
        send(h);
    }

    public void sendNudge(Conversation chat) {
        send(chatRequest("nudge", chat));
    }

    public void leaveConversation(Conversation chat) {
        send(chatRequest("leave", chat));
    }

    /**
     * users is a comma-separated list of user ids.
     */
    public void invite(UserAccount account, String room, String users, String text) {
        Hashtable h = request("invite", account);
        h.put("room", room);
        h.put("users", users);
        put(h, "msg", text);
        send(h);
    }

    public void acceptInvitation(UserAccount account, String room) {
        Hashtable h = request("join", account);
        h.put("room", room);
        send(h);
    }

    public void declineInvitation(UserAccount account, String room) {
        Hashtable h = request("decline", account);
        h.put("room", room);
        send(h);
    }

    /**
     * Sends a picture to a contact on the calling thread, reporting how much is written; the
     * receiver gets its link as a message.
     */
    public void send(ByteData data, Contact contact, ProgressBar listener) {
        Hashtable h = request("send_file", contact.getAccount());
        h.put("to", contact.getId());
        h.put("data", new String(Base64Codec.encode(data.getData())));
        uploadCancelled = false;
        uploadDone = false;
        try {
            byte[] answer;
            synchronized (wire) {
                answer = post(h, sid, listener);
                dispatch(answer);
            }
            // the bar reports the outcome: 100 done, -1 refused (the upload dialog goes either way)
            listener.setProgress(uploadDone ? 100 : -1);
        } catch (IOException e) {
            listener.setProgress(-1);
            if (uploadCancelled) {
                handler.onUploadCancelled();
            } else {
                handler.onSendFailed(String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Stops a running send.
     */
    public void cancelUpload() {
        uploadCancelled = true;
    }

    /**
     * Sets the picture of every IM account of the user; runs on the calling thread.
     */
    public void uploadProfilePicture(ByteData data) {
        Hashtable h = request("set_dp");
        h.put("data", new String(Base64Codec.encode(data.getData())));
        execute(h);
    }

    public void broadcast(UserAccount account, String text) {
        Hashtable h = request("post", account);
        h.put("msg", text);
        send(h);
    }

    public void likePost(UserAccount account, String id, boolean like) {
        Hashtable h = request("like", account);
        h.put("id", id);
        h.put("like", String.valueOf(like));
        send(h);
    }

    public void postComment(UserAccount account, String id, String text) {
        Hashtable h = request("comment", account);
        h.put("id", id);
        h.put("msg", text);
        send(h);
    }

    public void requestBanner(int width, int height, String format, int lowMemory, int location) {
        Hashtable h = request("banner");
        h.put("w", String.valueOf(width));
        h.put("h", String.valueOf(height));
        h.put("fmt", format);
        h.put("lowmem", String.valueOf(lowMemory));
        h.put("location", String.valueOf(location));
        send(h);
    }

    /**
     * The answer is the image itself, handed to the file images registered with ProtocolHandler.
     */
    public void requestImage(String url, String key, int size, String format) {
        Hashtable h = request("retrieve_file");
        h.put("url", url);
        h.put("key", key);
        h.put("size", String.valueOf(size));
        h.put("fmt", format);
        sendRaw(h);
    }

    public void requestUrl(String url) {
        Hashtable h = request("proxy");
        h.put("url", url);
        sendRaw(h);
    }

    // ---- transport ----

    private Hashtable request(String cmd) {
        Hashtable h = new Hashtable();
        h.put("cmd", cmd);
        return h;
    }

    private Hashtable request(String cmd, UserAccount account) {
        Hashtable h = request(cmd);
        h.put("service", account.getNamespace());
        h.put("user", account.getUsername());
        return h;
    }

    private Hashtable buddyRequest(String cmd, Contact contact) {
        Hashtable h = request(cmd, contact.getAccount());
        h.put("buddy", contact.getId());
        return h;
    }

    /**
     * Addressed to the room of a conference, else to the one recipient.
     */
    private Hashtable chatRequest(String cmd, Conversation chat) {
        Hashtable h = request(cmd, chat.getSession());
        h.put("to", chat.getId() != null ? chat.getId() : chat.getRecipient());
        if (chat.getId() != null) {
            h.put("room", chat.getId());
        }
        return h;
    }

    private static void put(Hashtable h, String key, String value) {
        if (value != null) {
            h.put(key, value);
        }
    }

    private void send(final Hashtable request) {
        queue.add(new Runnable() {
            public void run() {
                execute(request);
            }
        });
    }

    private void sendRaw(final Hashtable request) {
        queue.add(new Runnable() {
            public void run() {
                Hashtable params = new Hashtable();
                params.put("command", request.get("cmd"));
                params.put("url", request.get("url"));
                byte[] data = transmit(request, true);
                if (data != null) {
                    handler.onImageData(data, params);
                } else {
                    handler.clearFileImages(params);
                }
            }
        });
    }

    /**
     * Sends a request and handles its answer; after the answer to a replayed startup request the
     * account is logged in.
     */
    private void execute(Hashtable request) {
        transmit(request, false);
        String cmd = (String) request.get("cmd");
        if (cmd.equals("create")) {
            MessengerApp.getInstance().setRegistering(false);
        } else if (cmd.equals("startup") && replayed && sid != null && !disconnected
                && MessengerApp.getInstance().getAccount() != null) {
            replayed = false;
            login(MessengerApp.getInstance().getAccount());
        }
    }

    /**
     * Posts the request, trying again while the server cannot be reached. A line answer is
     * dispatched and null returned; a raw answer is returned, or null when it failed.
     */
    private byte[] transmit(Hashtable request, boolean raw) {
        int tries = 0;
        while (!disconnected) {
            try {
                byte[] answer;
                synchronized (wire) {
                    answer = post(request, sid, null);
                    if (!raw) {
                        dispatch(answer);
                    }
                }
                restored();
                return raw ? answer : null;
            } catch (IOException e) {
                if (disconnected) {
                    return null;
                }
                if (!autoReconnect || tries >= 6) {
                    disconnected = true;
                    handler.onConnectionLost();
                    return null;
                }
                tries++;
                lostForNow();
                synchronized (retryLock) {
                    try {
                        retryLock.wait(10000L);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
        return null;
    }

    private void lostForNow() {
        boolean first;
        synchronized (retryLock) {
            first = !reconnecting;
            reconnecting = true;
        }
        if (first) {
            handler.onReconnecting();
        }
    }

    private void restored() {
        boolean was;
        synchronized (retryLock) {
            was = reconnecting;
            reconnecting = false;
        }
        if (was) {
            handler.onConnectionRestored();
        }
    }

    /**
     * One HTTP POST. Returns the body of a 200 answer, or null for another status. The body is
     * written in slices so that a listener sees the progress and a send can be cancelled.
     */
    private byte[] post(Hashtable request, String session, ProgressBar listener) throws IOException {
        StringBuffer body = new StringBuffer();
        for (Enumeration e = request.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            body.append(WebUtils.urlEncode(key)).append('=').append(WebUtils.urlEncode((String) request.get(key))).append('&');
        }
        synchronized (Session.class) {
            body.append("rid=").append(++rid);
        }
        if (session != null && !"startup".equals(request.get("cmd"))) {
            body.append("&sid=").append(WebUtils.urlEncode(session));
        }
        byte[] data = body.toString().getBytes();
        HttpConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            conn = (HttpConnection) Connector.open(address);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            out = conn.openOutputStream();
            for (int written = 0; written < data.length;) {
                if (listener != null && uploadCancelled) {
                    throw new IOException("cancelled");
                }
                int n = Math.min(1024, data.length - written);
                out.write(data, written, n);
                written += n;
                if (listener != null) {
                    listener.setProgress(written * 99 / data.length);
                }
            }
            out.close();
            out = null;
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = conn.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                answer.write(buf, 0, n);
            }
            return answer.toByteArray();
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Hands every line of an answer on, with the canvas events held back meanwhile.
     */
    private void dispatch(byte[] answer) {
        if (answer == null) {
            return;
        }
        String text = new String(answer);
        handler.pauseEvents();
        try {
            int start = 0;
            while (start < text.length() && !disconnected) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                start = end + 1;
                if (line.length() > 0) {
                    try {
                        handleLine(parse(line));
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            handler.resumeEvents();
        }
    }

    private static Hashtable parse(String line) {
        Hashtable h = new Hashtable();
        int start = 0;
        while (start < line.length()) {
            int end = line.indexOf('&', start);
            if (end < 0) {
                end = line.length();
            }
            String pair = line.substring(start, end);
            int eq = pair.indexOf('=');
            if (eq > 0) {
                h.put(WebUtils.urlDecode(pair.substring(0, eq)), WebUtils.urlDecode(pair.substring(eq + 1)));
            }
            start = end + 1;
        }
        return h;
    }

    private void handleLine(Hashtable line) {
        String event = (String) line.get("event");
        if (event != null) {
            int type = Integer.parseInt(event);
            String network = (String) line.get("network");
            if (type == 0 && "MASTER".equals(network)) {
                connectionState = 2;
            }
            handler.handleEvent(type, (String) line.get("account"), network, line);
            return;
        }
        String call = (String) line.get("call");
        String value = (String) line.get("value");
        if ("session".equals(call)) {
            sid = (String) line.get("sid");
            String time = (String) line.get("time");
            if (time != null) {
                serverTime = Long.parseLong(time);
                serverTimeAt = System.currentTimeMillis();
            }
            if (line.get("update_url") != null) {
                updateUrl = (String) line.get("update_url");
            }
            if (line.get("survey_url") != null) {
                surveyUrl = (String) line.get("survey_url");
                surveyName = (String) line.get("survey_name");
            }
            if (connectionState == 0) {
                connectionState = 1;
            }
            if (poller == null) {
                Hashtable params = new Hashtable();
                params.put("cmd", "poll");
                poller = new Poller(this, params);
                poller.start();
            }
        } else if ("providers".equals(call)) {
            handler.applyProviderFilter(value);
        } else if ("username".equals(call)) {
            handler.checkUsername(value);
        } else if ("notice".equals(call)) {
            handler.showNotice(value);
        } else if ("alert".equals(call)) {
            handler.showAlert(value, "true".equals(line.get("quit")));
        } else if ("signup_error".equals(call)) {
            handler.onSignupError(value);
        } else if ("invalid_buddy".equals(call)) {
            handler.showInvalidBuddy(value);
        } else if ("relogin".equals(call)) {
            setDisconnected(true);
            handler.onLoginRequired();
        } else if ("relogged".equals(call)) {
            handler.onRelogged();
        } else if ("banner_key".equals(call)) {
            MessengerApp.getInstance().getPopup().registerKey(value);
        } else if ("upload".equals(call)) {
            if ("done".equals(line.get("result"))) {
                uploadDone = true;
                handler.onUploadDone();
            } else {
                handler.onSendFailed(value);
            }
        }
    }
}
