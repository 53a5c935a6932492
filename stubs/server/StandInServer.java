/*
 * Each HTTP request reaches handle, which serves language files, emoticon packs and stored
 * pictures directly and sends /dispatch form posts to dispatch. dispatch finds or creates the
 * session, runs the command, and answers with a session line followed by every line queued for
 * that session. The helpers queue events with to(), which looks up the session an identity is
 * signed in with, so replies to other identities wait until their own next request. Dispatching
 * and saving run inside one lock on the server object, and the whole State is written to disk
 * after each request that changed it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the messenger's gateway server, which signed users in to the service and, through
 * it, to the IM networks (MSN, Yahoo, AIM, GTalk, ICQ, Facebook, MySpace, Hyves), relayed
 * everything between them and served the language files, emoticon packs, pictures and ads. Here
 * every network is simulated inside this one program: main users, their IM identities, contact
 * lists with authorisation, presence, 1:1 and conference messages (queued for identities that
 * are offline), nudges, typing, pictures and files, lifestream posts, likes and comments, and ads
 * read from a small data file. Every answer is computed from the requests it was sent; the state
 * is kept in DATA/state.ser so that it survives a restart, signed-in sessions included; --fresh
 * starts without sessions, as a gateway that lost them (clients are told to log in again), and
 * deleting DATA/state.ser starts with nothing at all. The language list names the language files
 * it has: English (the program's en.txt) and each DATA/languages/xx_YY.txt.
 *
 * Wire format of /dispatch: a form POST (cmd, sid, rid, ...) answered with text lines, each a
 * url-encoded form: "call=..." about the session, "event=N&account=..&network=..&..." for
 * ProtocolHandler.handleEvent. Lines for a session wait in its queue until its next request.
 *
 * Usage: java server.StandInServer [--port 80] [--bind 127.0.0.1] [--data stubs/server/data]
 *        [--resources src/main/resources] [--fresh] [--exit-after SECONDS]
 */
public final class StandInServer {

    /**
     * Sent unchanged as the value of the providers line that opens every new session.
     */
    static final String PROVIDERS = "MSN,YAHOO,AIM,GTALK,ICQ,FBCONNECT,MYSPACE,HYVES";
    /**
     * Ten minutes, 600000 ms; expireSessions runs at the start of every dispatch, so an idle
     * session is dropped at the next request from any client.
     */
    static final long SESSION_TIMEOUT = 10 * 60 * 1000L;

    /**
     * Kept in State.users under the lower-cased name, so "Alice5" and "alice5" are one account;
     * name keeps the case given at sign-up.
     */
    static final class User implements Serializable {
        String name, password, email = "", gender = "", birthdate = "", lang = "";
        boolean newsletter;
        String status = "online", pm = "";
        /**
         * The order here is the order of the per-login events sent at main login.
         */
        final List<Login> logins = new ArrayList<>();
    }

    /**
     * key is the identity key, "service:user" in lower case; signin chooses whether login signs
     * the identity in by itself.
     */
    static final class Login implements Serializable {
        String key;
        boolean signin = true;
        /** The password the user gave for it: a login whose identity's password changed since is not valid. */
        String password;

        /**
         * Compares with the identity's current password, so update_login on one account makes
         * every other account's Login for the same identity invalid: login then reports
         * valid=false and skips it, and signin answers event 1.
         */
        boolean valid(Identity i) {
            return i.password.equals(password);
        }
    }

    /**
     * One entry in an identity's list, stored under the buddy's identity key; state is this side's
     * view, and blocked means the owner of the list blocks the buddy, which visible and message
     * read from the buddy's side.
     */
    static final class Buddy implements Serializable {
        String key, group = "";
        /** pending (asked, no answer yet), ok, refused */
        String state = "pending";
        boolean blocked;
    }

    /**
     * An offline 1:1 message; signIn delivers the queue as event 18 lines and clears it.
     */
    static final class Msg implements Serializable {
        String from, msg, room;
        long time;
    }

    /** One IM login on one simulated network. */
    static final class Identity implements Serializable {
        /**
         * status "invisible" is shown to others as offline by statusOf; text is the personal
         * message; picture is a URL built by store.
         */
        String service, user, password, screen, status = "offline", text = "", picture;
        /**
         * Session id the identity is signed in with, or null when offline; to() sends nothing for
         * a null or vanished owner.
         */
        String owner;
        /**
         * Contacts by identity key, in insertion order, which is the order signIn lists them.
         */
        final Map<String, Buddy> contacts = new LinkedHashMap<>();
        /**
         * Group id to name; new identities start with a copy of defaultGroups.
         */
        final Map<String, String> groups = new LinkedHashMap<>();
        /**
         * Keys of identities that asked to add this one; a Set, so repeated requests are announced
         * once.
         */
        final Set<String> pendingAuth = new LinkedHashSet<>();
        /**
         * Filled by message only while owner is null.
         */
        final List<Msg> queued = new ArrayList<>();
        /**
         * Other user's name to the time in ms of the last 1:1 message, sent as event 32 lines at
         * sign-in.
         */
        final Map<String, Long> lastChat = new LinkedHashMap<>();
        /**
         * Whether spread sends other people's posts to this identity.
         */
        boolean lifestream;
        /**
         * How many of the newest visible posts the lifestream command sends; below zero means all.
         */
        int limit = -1;
    }

    /**
     * out holds fully encoded lines until answer drains it; lastSeen drives expiry.
     */
    static final class Sess implements Serializable {
        String sid, user;
        long lastSeen;
        final List<String> out = new ArrayList<>();
    }

    /**
     * Members and invited hold identity keys; leave removes the room when the last member goes.
     */
    static final class Room implements Serializable {
        String id, service;
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> invited = new LinkedHashSet<>();
    }

    /**
     * poster and likes hold identity keys; each comment is {screen name when written, text, time
     * in ms}.
     */
    static final class Post implements Serializable {
        String id, poster, body;
        long date;
        final Set<String> likes = new LinkedHashSet<>();
        final List<String[]> comments = new ArrayList<>();
    }

    /**
     * The one object serialised to state.ser; nextId is a single counter shared by post ids,
     * stored file names and banner ids, so their numbers never collide.
     */
    static final class State implements Serializable {
        final Map<String, User> users = new LinkedHashMap<>();
        final Map<String, Identity> identities = new LinkedHashMap<>();
        final Map<String, Sess> sessions = new LinkedHashMap<>();
        final Map<String, Room> rooms = new LinkedHashMap<>();
        final List<Post> posts = new ArrayList<>();
        final List<String> resetRequests = new ArrayList<>();
        long nextId = 1;
        int nextAd;
    }

    /**
     * Replaced by the saved state in the constructor when state.ser exists.
     */
    private State state = new State();
    private final File data;
    private final File resources;
    private final Random random = new Random();
    /**
     * One Properties per ad, holding only the keys text, link and image that were present.
     */
    private final List<Properties> ads = new ArrayList<>();
    /**
     * Group id to name from groups.properties; copied into each new identity.
     */
    private final Map<String, String> defaultGroups = new LinkedHashMap<>();
    /** A newer build's URL, from DATA/update.properties (update_url=...), sent with each session line; none by default. */
    private final String updateUrl;
    /** Host part of the URLs handed out, from the request being handled. */
    private String base;

    /**
     * Sessions are cleared after loading so --fresh keeps users, contacts and queued messages; the
     * cleared state reaches disk only with the next request that saves.
     */
    StandInServer(File data, File resources, boolean fresh) throws IOException {
        this.data = data;
        this.resources = resources;
        // store writes pictures here; without the folder the first upload would fail.
        new File(data, "files").mkdirs();
        File saved = new File(data, "state.ser");
        if (saved.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(saved))) {
                state = (State) in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
        // Every identity is also marked offline, since its owner session no longer exists.
        if (fresh) {
            state.sessions.clear();
            for (Identity i : state.identities.values()) {
                i.owner = null;
                i.status = "offline";
            }
        }
        Properties p = load(new File(data, "ads.properties"));
        // Numbering stops at the first n without a link: with ad.1, ad.2 and ad.4 only two ads are
        // read.
        for (int n = 1; p.getProperty("ad." + n + ".link") != null; n++) {
            Properties ad = new Properties();
            for (String k : new String[] {"text", "link", "image"}) {
                if (p.getProperty("ad." + n + "." + k) != null) {
                    ad.setProperty(k, p.getProperty("ad." + n + "." + k));
                }
            }
            ads.add(ad);
        }
        Properties g = load(new File(data, "groups.properties"));
        for (String id : g.stringPropertyNames()) {
            defaultGroups.put(id, g.getProperty(id));
        }
        // null when the file or key is missing; line drops null values, so the session line then
        // has no update_url.
        updateUrl = load(new File(data, "update.properties")).getProperty("update_url");
    }

    /**
     * A missing file gives empty properties, so ads, groups and update files are all optional.
     */
    private static Properties load(File f) throws IOException {
        Properties p = new Properties();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    /**
     * Written to state.tmp first and moved over state.ser, so an interrupted write leaves the
     * previous complete state.
     */
    private void save() throws IOException {
        File tmp = new File(data, "state.tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(state);
        }
        Files.move(tmp.toPath(), new File(data, "state.ser").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    public static void main(String[] args) throws Exception {
        int port = 80;
        String bind = "127.0.0.1";
        File data = new File("stubs/server/data");
        File resources = new File("src/main/resources");
        boolean fresh = false;
        int exitAfter = 0;
        // Each valued flag takes the next argument; a flag at the end without its value throws
        // ArrayIndexOutOfBoundsException, and unknown flags stop start-up.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--bind": bind = args[++i]; break;
                case "--data": data = new File(args[++i]); break;
                case "--resources": resources = new File(args[++i]); break;
                case "--fresh": fresh = true; break;
                case "--exit-after": exitAfter = Integer.parseInt(args[++i]); break;
                default: throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }
        HttpServer http = start(bind, port, data, resources, fresh);
        System.out.println("stand-in server on http://" + bind + ":" + port + "/ (data " + data + ")");
        // Zero or less keeps serving until the process is killed; otherwise it stops after that
        // many seconds and ends the JVM.
        if (exitAfter > 0) {
            Thread.sleep(exitAfter * 1000L);
            http.stop(0);
            System.exit(0);
        }
    }

    /** Starts serving; the tests run it in their own process. */
    public static HttpServer start(String bind, int port, File data, File resources, boolean fresh) throws IOException {
        // One server object handles every path, so its lock and state cover all requests.
        StandInServer s = new StandInServer(data, resources, fresh);
        // A backlog of 0 lets the system choose the queue length.
        HttpServer http = HttpServer.create(new InetSocketAddress(bind, port), 0);
        http.createContext("/", s::handle);
        http.start();
        return http;
    }

    // ---- HTTP ----

    private void handle(HttpExchange x) throws IOException {
        try {
            // Remembered so store builds picture URLs with the host the client used.
            String host = x.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "localhost");
            String path = x.getRequestURI().getPath();
            if (path.equals("/dispatch") && x.getRequestMethod().equals("POST")) {
                Map<String, String> req = parseForm(new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8));
                // Polls are frequent and not logged; other commands print sid, command and user.
                if (!"poll".equals(req.get("cmd"))) {
                    System.out.println(req.get("sid") + " " + req.get("cmd") + " " + req.getOrDefault("user", ""));
                }
                Object answer;
                // Dispatch and save share one lock, so commands from different clients apply one
                // after another.
                synchronized (this) {
                    answer = dispatch(req);
                    // a poll changes the state only when it takes lines from the session's queue
                    if (!"poll".equals(req.get("cmd")) || ((String) answer).indexOf('\n') < ((String) answer).length() - 1) {
                        save();
                    }
                }
                // Only retrieve_file and proxy give bytes; null from them means no such file and
                // becomes 404.
                if (answer instanceof byte[]) {
                    reply(x, 200, "image/jpeg", (byte[]) answer);
                } else if (answer == null) {
                    reply(x, 404, "text/plain", new byte[0]);
                } else {
                    reply(x, 200, "text/plain", ((String) answer).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/languages/1.2/matrix.php")) {
                StringBuilder sb = new StringBuilder("Languages\n**start**\n");
                for (String code : languages().keySet()) {
                    // "de_DE" becomes Locale("de","DE") and is listed by its name in its own
                    // language with a capital first letter, as "Name = de_DE".
                    Locale l = new Locale(code.substring(0, 2), code.substring(3));
                    String name = l.getDisplayLanguage(l);
                    sb.append(Character.toUpperCase(name.charAt(0))).append(name.substring(1)).append(" = ").append(code).append('\n');
                }
                reply(x, 200, "text/plain; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/languages/1.2/") && languages().containsKey(path.substring(15).replace(".txt", ""))) {
                // the entries, from the first on: a value may go on over the lines that follow it
                StringBuilder sb = new StringBuilder("Language file\n**start**\n");
                boolean entries = false;
                // "/languages/1.2/de_DE.txt" gives substring(15) "de_DE.txt" and the code "de_DE";
                // lines before the first %TXT line are dropped, and once entries is true it stays
                // true so continuation lines are kept.
                for (String line : Files.readAllLines(languages().get(path.substring(15).replace(".txt", "")).toPath(), StandardCharsets.UTF_8)) {
                    entries |= line.startsWith("%TXT");
                    if (entries) {
                        sb.append(line).append('\n');
                    }
                }
                reply(x, 200, "text/plain; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/emos/") || path.startsWith("/files/")) {
                // Only the /files/ type is labelled image/jpeg; emoticon packs go out as plain
                // bytes.
                File f = resource(path);
                if (f != null) {
                    reply(x, 200, path.startsWith("/files/") ? "image/jpeg" : "application/octet-stream", Files.readAllBytes(f.toPath()));
                } else {
                    reply(x, 404, "text/plain", new byte[0]);
                }
            } else {
                // Any other path or method, including GET on /dispatch, gets an empty 404.
                reply(x, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            // Runtime failures, such as a bad number in a request, answer 500 with the exception's
            // text; I/O failures propagate to the HTTP server.
            e.printStackTrace();
            reply(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The language files this server has, by locale: English is the program's en.txt, others DATA/languages/xx_YY.txt. */
    private Map<String, File> languages() {
        // A TreeMap sorts the codes, so the list comes out in alphabetical order of code.
        Map<String, File> files = new TreeMap<>();
        // en_US is always listed, even when en.txt is missing.
        files.put("en_US", new File(resources, "en.txt"));
        File[] list = new File(data, "languages").listFiles();
        for (File f : list == null ? new File[0] : list) {
            // Only names like xx_YY.txt count; the first five characters are the code.
            if (f.getName().matches("[a-z]{2}_[A-Z]{2}\\.txt")) {
                files.put(f.getName().substring(0, 5), f);
            }
        }
        return files;
    }

    /** A stored file (/files/ID.jpg) or an emoticon pack (/emos/NAME, from DATA/emos or the resources). */
    private File resource(String path) {
        // Takes what follows the second slash: "/files/12.jpg" gives "12.jpg", while "/emos/a/b"
        // or a name with ".." gives null.
        String name = path.substring(path.indexOf('/', 1) + 1);
        if (name.isEmpty() || name.contains("/") || name.contains("..")) {
            return null;
        }
        File f = path.startsWith("/files/") ? new File(new File(data, "files"), name) : new File(new File(data, "emos"), name);
        // Emoticon packs fall back to the resources folder; stored files have no fallback.
        if (!f.isFile() && path.startsWith("/emos/")) {
            f = new File(resources, name);
        }
        return f.isFile() ? f : null;
    }

    private static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        // Content-Length is set by hand because a response length of -1 means no body is sent.
        if (x.getRequestMethod().equals("HEAD")) {
            // the size of what a GET would bring, without it
            x.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            x.sendResponseHeaders(code, -1);
            x.close();
            return;
        }
        // An empty body is sent with -1, meaning no body; otherwise the exact length is announced.
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * A pair without '=' or with an empty key is skipped, and a repeated key keeps its last value;
     * decoding turns '+' into a space.
     */
    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    /**
     * Takes key, value, key, value; pairs with a null value are left out and a trailing odd key is
     * ignored, so line("call","session","sid","ab","update_url",null) gives "call=session&sid=ab".
     */
    private static String line(Object... kv) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (kv[i + 1] == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(String.valueOf(kv[i]), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(kv[i + 1]), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    // ---- dispatch ----

    private Object dispatch(Map<String, String> r) {
        long now = System.currentTimeMillis();
        // Expiry runs first, so an idle session is gone before its sid is looked up.
        expireSessions(now);
        String cmd = r.getOrDefault("cmd", "");
        Sess s;
        if (cmd.equals("startup")) {
            s = new Sess();
            // The mask clears the sign bit, so the hex id never starts with a minus sign.
            s.sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            state.sessions.put(s.sid, s);
            s.lastSeen = now;
            // The providers line waits in out and goes out below the session line of this same
            // answer.
            s.out.add(line("call", "providers", "value", PROVIDERS));
            return answer(s, now);
        }
        s = state.sessions.get(r.get("sid"));
        // These answers carry no session line; reset_password only records the name and answers an
        // empty body.
        if (s == null && cmd.equals("check_username")) {
            // asked while signing up, before the client has a session
            return line("call", "username", "value", checkName(r.get("user"))) + "\n";
        } else if (s == null && cmd.equals("reset_password")) {
            state.resetRequests.add(r.get("user"));
            return "";
        }
        if (s == null) {
            // An unknown or expired sid is told to log in again, except file requests, which get
            // 404.
            return cmd.equals("retrieve_file") || cmd.equals("proxy") ? null : line("call", "relogin") + "\n";
        }
        // Only requests with a live sid renew the session.
        s.lastSeen = now;
        switch (cmd) {
            case "poll": break;
            case "check_username": s.out.add(line("call", "username", "value", checkName(r.get("user")))); break;
            case "reset_password": state.resetRequests.add(r.get("user")); break;
            case "create": create(s, r); break;
            case "login": login(s, r); break;
            // The session is already removed, so the answer is empty with no session line.
            case "logout": logout(s); return "";
            // File requests return bytes and leave the session's queue untouched.
            case "retrieve_file": case "proxy": return file(r.get("url"));
            default:
                // s.user is set only by a successful login, so a session from startup alone is
                // told to log in again.
                User u = state.users.get(lower(s.user));
                if (u == null) {
                    return line("call", "relogin") + "\n";
                }
                command(s, u, cmd, r, now);
        }
        return answer(s, now);
    }

    private String answer(Sess s, long now) {
        // The session line always comes first; lines queued by this and earlier requests follow,
        // each ending in a newline, and the queue is then emptied.
        StringBuilder sb = new StringBuilder(line("call", "session", "sid", s.sid, "time", now, "update_url", updateUrl)).append('\n');
        for (String l : s.out) {
            sb.append(l).append('\n');
        }
        s.out.clear();
        return sb.toString();
    }

    private void command(Sess s, User u, String cmd, Map<String, String> r, long now) {
        // May be null; the first switch handles commands about the main account, which do not need
        // it.
        Identity me = identity(r.get("service"), r.get("user"));
        switch (cmd) {
            case "set_lang": if (r.get("lang") != null) u.lang = r.get("lang"); return;
            case "update_ea": updateMain(s, u, r); return;
            case "set_status":
                // A missing status keeps the old one, but a missing pm clears the message.
                u.status = r.getOrDefault("status", u.status);
                u.pm = r.getOrDefault("pm", "");
                for (Identity i : signedIn(s)) {
                    setPresence(i, u.status, u.pm);
                }
                return;
            case "set_dp": setPicture(s, u, r.get("data")); return;
            case "banner": banner(s); return;
            case "add_login": addLogin(s, u, r); return;
            default:
        }
        // Identity commands for an unknown identity or one not among the user's logins are
        // ignored, yet still answered with the session line.
        if (me == null || findLogin(u, me.service, me.user) == null) {
            return;
        }
        switch (cmd) {
            case "signin":
                if (findLogin(u, me.service, me.user).valid(me)) {
                    signIn(s, me, r.getOrDefault("status", u.status));
                } else {
                    event(s, 1, me.user, me.service, "reason", "Wrong password");
                }
                break;
            // Unlike remove_login, this tells the client with event 1.
            case "signout": signOut(me, true); break;
            case "update_login": updateLogin(s, u, me, r); break;
            case "remove_login":
                // An identity signed in from another session is left signed in there.
                if (s.sid.equals(me.owner)) {
                    signOut(me, false);
                }
                // Only the Login goes; the identity, its contacts and queued messages remain in
                // the state.
                u.logins.remove(findLogin(u, me.service, me.user));
                event(s, 24, u.name, "MASTER", "status", "OK", "operation", "remove_login", "user", me.user, "service", me.service);
                break;
            // Missing fields keep the current status and message.
            case "set_account_status": setPresence(me, r.getOrDefault("status", me.status), r.getOrDefault("pm", me.text)); break;
            case "nick":
                me.screen = r.get("screen");
                to(me, 2, "action", "update", "user", me.user, "screen", screen(me));
                watchers(me);
                break;
            case "add_buddy": addBuddy(s, me, r.get("buddy"), r.get("group")); break;
            case "auth": authorize(me, identity(me.service, r.get("buddy")), "true".equals(r.get("grant"))); break;
            // Only this side's entry goes, with no events; the other side's entry for this
            // identity stays.
            case "del_buddy": me.contacts.remove(key(me.service, r.get("buddy"))); break;
            case "block": block(me, r.get("buddy"), "true".equals(r.get("blocked"))); break;
            case "profile": {
                Identity b = identity(me.service, r.get("buddy"));
                if (b != null && b.picture != null) {
                    to(me, 14, "type", "3", "user", b.user, "file", b.picture);
                }
                break;
            }
            case "msg": message(me, r.get("to"), r.get("room"), r.get("msg"), now); break;
            case "typing":
                // MSN tells only that someone types, never that they stopped (its clients show it a few seconds)
                if (!(me.service.equalsIgnoreCase("msn") && "off".equals(r.get("mode")))) {
                    relay(me, r.get("to"), r.get("room"), 4, "mode", r.getOrDefault("mode", "on"));
                }
                break;
            case "nudge": relay(me, r.get("to"), r.get("room"), 12); break;
            case "invite": invite(me, r.get("room"), r.get("users"), r.getOrDefault("msg", "")); break;
            case "join": join(me, r.get("room")); break;
            case "decline": {
                Room room = state.rooms.get(r.get("room"));
                if (room != null) {
                    room.invited.remove(key(me));
                }
                break;
            }
            case "leave": leave(me, r.get("room")); break;
            case "send_file": {
                Identity to = identity(me.service, r.get("to"));
                // Checked before storing, so a refused upload writes no file.
                if (to == null || to.owner == null) {
                    // a file goes from one signed-in identity to another
                    s.out.add(line("call", "upload", "result", "failed", "value", "not online"));
                    break;
                }
                // The URL of the stored file is then sent as an ordinary 1:1 message.
                String url = store(r.get("data"));
                s.out.add(line("call", "upload", "result", "done"));
                message(me, r.get("to"), null, url, now);
                break;
            }
            case "lifestream":
                me.lifestream = "true".equals(r.get("enabled"));
                // A limit that is not a number throws and the request answers 500.
                me.limit = Integer.parseInt(r.getOrDefault("limit", "-1"));
                if (me.lifestream) {
                    List<Post> visible = new ArrayList<>();
                    for (Post p : state.posts) {
                        if (canSee(me, p)) {
                            visible.add(p);
                        }
                    }
                    // With 5 visible posts, limit 2 starts at index 3 and sends the last two; -1
                    // sends all five; 0 starts at 5 and sends none.
                    int from = me.limit < 0 ? 0 : Math.max(0, visible.size() - me.limit);
                    for (Post p : visible.subList(from, visible.size())) {
                        to(me, 27, "content", entry(p, me), "type", "xml", "from", state.identities.get(p.poster).user);
                    }
                }
                break;
            case "post": {
                Post p = new Post();
                // Post ids come from the shared counter, so they are unique but not consecutive.
                p.id = String.valueOf(state.nextId++);
                p.poster = key(me);
                p.body = r.getOrDefault("msg", "");
                p.date = now;
                state.posts.add(p);
                spread(p);
                break;
            }
            case "like": case "comment": {
                for (Post p : state.posts) {
                    // Only a post this identity can see is changed; likes are a set, so liking
                    // twice counts once, and each change is spread again as a whole entry.
                    if (p.id.equals(r.get("id")) && canSee(me, p)) {
                        if (cmd.equals("comment")) {
                            p.comments.add(new String[] {screen(me), r.getOrDefault("msg", ""), String.valueOf(now)});
                        } else if ("true".equals(r.get("like"))) {
                            p.likes.add(key(me));
                        } else {
                            p.likes.remove(key(me));
                        }
                        spread(p);
                    }
                }
                break;
            }
            default:
        }
    }

    // ---- main users ----

    private String checkName(String name) {
        // Lower-cased lookup makes the check case-insensitive; a free name gives null, which line
        // drops, so the answer is a bare "call=username".
        if (name == null || name.length() < 5 || name.length() > 20 || !name.matches("[A-Za-z0-9._-]+")) {
            return "LOGINNAME_INVALID";
        }
        return state.users.containsKey(lower(name)) ? "TAKEN" : null;
    }

    private void create(Sess s, Map<String, String> r) {
        String name = r.getOrDefault("user", ""), password = r.getOrDefault("password", ""), email = r.getOrDefault("email", "");
        List<String> codes = new ArrayList<>();
        // Every failing rule is collected: a 3-letter name with a bad address gives
        // "LOGINNAME_LENGTH,EMAIL_INVALID" in one event.
        if (name.length() < 5 || name.length() > 20) {
            codes.add("LOGINNAME_LENGTH");
        }
        if (password.length() < 6 || password.length() > 16) {
            codes.add("PASSWORD_LENGTH");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            codes.add("EMAIL_INVALID");
        }
        if (state.users.containsKey(lower(name))) {
            codes.add("KO_The user name " + name + " is taken");
        }
        if (!codes.isEmpty()) {
            event(s, 24, name, "MASTER", "status", "FAIL", "operation", "create", "msg", String.join(",", codes));
            return;
        }
        User u = new User();
        u.name = name;
        u.password = password;
        u.email = email;
        u.gender = r.getOrDefault("gender", "");
        u.birthdate = r.getOrDefault("birthdate", "");
        u.newsletter = "1".equals(r.get("newsletter"));
        u.lang = r.getOrDefault("lang", "");
        // Stored under the lower-cased name, matching checkName and login.
        state.users.put(lower(name), u);
        // Logs in with the same request's user and password, so the new account is signed in at
        // once.
        login(s, r);
    }

    private void login(Sess s, Map<String, String> r) {
        User u = state.users.get(lower(r.get("user")));
        // A missing user field lowers to "", which no name of five or more characters matches.
        if (u == null || !u.password.equals(r.get("password"))) {
            event(s, 1, r.get("user"), "MASTER", "reason", u == null ? "Unknown user" : "Wrong password");
            return;
        }
        // Binds the session to this user; commands handled in command depend on it.
        s.user = u.name;
        u.status = r.getOrDefault("status", u.status);
        if (r.get("pm") != null) {
            u.pm = r.get("pm");
        }
        event(s, 0, u.name, "MASTER");
        // Account details come first, then one event 23 per login with its signin and valid flags.
        event(s, 19, u.name, "MASTER", "email", u.email, "newsletter", u.newsletter ? "1" : "0");
        for (Login l : u.logins) {
            Identity i = state.identities.get(l.key);
            event(s, 23, u.name, "MASTER", "service", i.service, "user", i.user, "signin", String.valueOf(l.signin), "valid", String.valueOf(l.valid(i)));
        }
        // A second pass, so the client has heard of every login before any sign-in events arrive.
        for (Login l : u.logins) {
            if (l.signin && l.valid(state.identities.get(l.key))) {
                signIn(s, state.identities.get(l.key), u.status);
            }
        }
    }

    private void updateMain(Sess s, User u, Map<String, String> r) {
        String password = r.get("password");
        // Only the password is checked; a new email is stored as given.
        if (password != null && (password.length() < 6 || password.length() > 16)) {
            event(s, 24, u.name, "MASTER", "status", "FAIL", "operation", "update_ea", "msg", "PASSWORD_LENGTH");
            return;
        }
        if (password != null) {
            u.password = password;
        }
        if (r.get("email") != null) {
            u.email = r.get("email");
        }
        if (r.get("newsletter") != null) {
            u.newsletter = "1".equals(r.get("newsletter"));
        }
        event(s, 24, u.name, "MASTER", "status", "OK", "operation", "update_ea");
        event(s, 19, u.name, "MASTER", "email", u.email, "newsletter", u.newsletter ? "1" : "0");
    }

    private void logout(Sess s) {
        // Signs out each identity of this session without an event 1, since the session itself
        // ends.
        for (Identity i : signedIn(s)) {
            signOut(i, false);
        }
        state.sessions.remove(s.sid);
    }

    private void expireSessions(long now) {
        for (Iterator<Sess> it = state.sessions.values().iterator(); it.hasNext();) {
            Sess s = it.next();
            // Identities of an expired session go offline and their watchers are told; the
            // session's undelivered lines are lost with it.
            if (now - s.lastSeen > SESSION_TIMEOUT) {
                for (Identity i : signedIn(s)) {
                    i.owner = null;
                    i.status = "offline";
                    watchers(i);
                }
                it.remove();
            }
        }
    }

    // ---- IM logins ----

    private void addLogin(Sess s, User u, Map<String, String> r) {
        String service = r.getOrDefault("service", ""), user = r.getOrDefault("user", ""), password = r.getOrDefault("password", "");
        Identity i = identity(service, user);
        // An existing identity must be added with its own password; an empty user name always
        // fails.
        if (user.isEmpty() || (i != null && !i.password.equals(password))) {
            event(s, 24, u.name, "MASTER", "status", "FAIL", "operation", "add_login", "user", user, "service", service);
            return;
        }
        if (i == null) {
            i = newIdentity(service, user, password);
        }
        // Adding an identity twice reuses the Login and only updates its password.
        Login l = findLogin(u, i.service, i.user);
        if (l == null) {
            l = new Login();
            l.key = key(i);
            u.logins.add(l);
        }
        l.password = password;
        // signed in first: the client shows its main screen for a login it does not know yet
        signIn(s, i, u.status);
        event(s, 24, u.name, "MASTER", "status", "OK", "operation", "add_login", "user", i.user, "service", i.service);
    }

    private Identity newIdentity(String service, String user, String password) {
        Identity i = new Identity();
        i.service = service;
        i.user = user;
        i.password = password;
        i.groups.putAll(defaultGroups);
        state.identities.put(key(i), i);
        return i;
    }

    private void updateLogin(Sess s, User u, Identity me, Map<String, String> r) {
        // Never null here, since command returned early without a Login for this identity.
        Login l = findLogin(u, me.service, me.user);
        if (r.get("password") != null) {
            // Changing the identity's password makes other accounts' Logins for it invalid through
            // Login.valid.
            me.password = r.get("password");
            l.password = me.password;
        }
        if (r.get("signin") != null) {
            l.signin = "true".equals(r.get("signin"));
        }
        String newUser = r.get("newuser");
        // Renaming needs a new name not yet used on the same service; the old identity stays in
        // the state, and the new one starts with the default groups only, no contacts, and signed
        // out.
        if (newUser != null && !newUser.isEmpty() && identity(me.service, newUser) == null) {
            if (s.sid.equals(me.owner)) {
                signOut(me, false);
            }
            Identity renamed = newIdentity(me.service, newUser, me.password);
            l.key = key(renamed);
            event(s, 22, u.name, "MASTER", "user", me.user, "newuser", newUser, "service", me.service);
        }
    }

    private void signIn(Sess s, Identity i, String status) {
        if (i.owner != null && !i.owner.equals(s.sid)) {
            // Sent while owner still holds the previous session id, so the notice reaches that
            // session, not the new one.
            to(i, 1, "reason", "Signed in from another place");
        }
        // From here on every event about i goes to the new session, in this order: hash, own
        // presence, signed-in, groups, contacts, pending requests, queued messages, last chats.
        i.owner = s.sid;
        i.status = status;
        to(i, 20, "hash", Long.toHexString(random.nextLong() & Long.MAX_VALUE));
        to(i, 2, "action", "update", "user", i.user, "screen", screen(i), "status", i.status, "cs", i.text, "dp", i.picture);
        to(i, 0);
        for (Map.Entry<String, String> g : i.groups.entrySet()) {
            to(i, 13, "action", "add", "id", g.getKey(), "name", g.getValue());
        }
        for (Buddy b : i.contacts.values()) {
            Identity c = state.identities.get(b.key);
            to(i, 2, contact(i, c, "add"));
            // A contact's personal message is sent only when both lists accept each other and the
            // contact has not blocked this identity.
            if (!c.text.isEmpty() && visible(i, c)) {
                to(i, 16, "user", c.user, "msg", escape(c.text));
            }
            if (c.picture != null) {
                to(i, 14, "type", "3", "user", c.user, "file", c.picture);
            }
        }
        for (String k : i.pendingAuth) {
            Identity asker = state.identities.get(k);
            to(i, 2, "action", "new", "user", asker.user, "screen", screen(asker));
        }
        for (Msg m : i.queued) {
            to(i, 18, "from", m.from, "msg", m.msg, "time", m.time, "room", m.room);
        }
        // Cleared after delivery, so each queued message is delivered once.
        i.queued.clear();
        for (Map.Entry<String, Long> c : i.lastChat.entrySet()) {
            to(i, 32, "user", c.getKey(), "time", c.getValue());
        }
        watchers(i);
    }

    private void signOut(Identity i, boolean tell) {
        if (tell) {
            to(i, 1);
        }
        i.owner = null;
        i.status = "offline";
        watchers(i);
    }

    private void setPresence(Identity i, String status, String text) {
        i.status = status;
        // A missing message becomes "", keeping text non-null for isEmpty checks elsewhere.
        i.text = text == null ? "" : text;
        to(i, 2, "action", "update", "user", i.user, "screen", screen(i), "status", i.status, "cs", i.text);
        to(i, 16, "user", i.user, "msg", escape(i.text));
        watchers(i);
    }

    private void setPicture(Sess s, User u, String base64) {
        // One file and one URL serve every identity of the user, signed in or not; to() drops
        // events for those offline.
        String url = store(base64);
        for (Login l : u.logins) {
            Identity i = state.identities.get(l.key);
            i.picture = url;
            to(i, 14, "type", "3", "user", i.user, "file", url);
            for (Identity w : state.identities.values()) {
                if (w.owner != null && w.contacts.containsKey(l.key)) {
                    to(w, 14, "type", "3", "user", i.user, "file", url);
                }
            }
        }
    }

    // ---- contacts ----

    private void addBuddy(Sess s, Identity me, String buddy, String group) {
        Identity b = identity(me.service, buddy);
        // An unknown name on this service, or oneself, answers invalid_buddy and changes nothing.
        if (b == null || b == me) {
            s.out.add(line("call", "invalid_buddy"));
            return;
        }
        Buddy entry = me.contacts.get(key(b));
        if (entry == null) {
            entry = new Buddy();
            entry.key = key(b);
            me.contacts.put(entry.key, entry);
        }
        // A null group leaves the entry's group as it was; a new non-empty group is created with
        // its id as name.
        if (group != null) {
            entry.group = group;
            if (!group.isEmpty() && !me.groups.containsKey(group)) {
                me.groups.put(group, group);
                to(me, 13, "action", "add", "id", group, "name", group);
            }
        }
        Buddy back = b.contacts.get(key(me));
        // If the other side already holds this identity as ok, the entry is ok at once; otherwise
        // it waits, and the request is announced only the first time it is added to pendingAuth.
        if (back != null && back.state.equals("ok")) {
            entry.state = "ok";
        } else {
            entry.state = "pending";
            if (b.pendingAuth.add(key(me))) {
                to(b, 2, "action", "new", "user", me.user, "screen", screen(me));
            }
        }
        to(me, 2, contact(me, b, "add"));
    }

    private void authorize(Identity me, Identity asker, boolean grant) {
        // Answers only a request still pending, so a second grant or refusal does nothing.
        if (asker == null || !me.pendingAuth.remove(key(asker))) {
            return;
        }
        Buddy theirs = asker.contacts.get(key(me));
        if (grant) {
            Buddy mine = me.contacts.get(key(asker));
            // a contact the list already holds (refused before) is updated, a new one added
            String action = mine == null ? "add" : "update";
            if (mine == null) {
                mine = new Buddy();
                mine.key = key(asker);
                me.contacts.put(mine.key, mine);
            }
            // Both sides become ok, which makes visible true for each unless one blocks the other.
            mine.state = "ok";
            if (theirs != null) {
                theirs.state = "ok";
            }
            to(me, 2, contact(me, asker, action));
            if (!asker.text.isEmpty()) {
                to(me, 16, "user", asker.user, "msg", escape(asker.text));
            }
        } else if (theirs != null) {
            // A refused asker sees this identity as "blocked" through statusOf.
            theirs.state = "refused";
        }
        if (theirs != null) {
            // The asker hears the outcome either way, but only when its list still holds this
            // identity.
            to(asker, 2, contact(asker, me, "update"));
            if (grant && !me.text.isEmpty() && visible(asker, me)) {
                to(asker, 16, "user", me.user, "msg", escape(me.text));
            }
        }
    }

    private void block(Identity me, String buddy, boolean blocked) {
        Identity b = identity(me.service, buddy);
        Buddy entry = b == null ? null : me.contacts.get(key(b));
        if (entry == null) {
            return;
        }
        // Only an existing entry can be blocked; both sides get an update because visible for the
        // blocked side turns false.
        entry.blocked = blocked;
        to(me, 2, contact(me, b, "update"));
        if (b.contacts.containsKey(key(me))) {
            to(b, 2, contact(b, me, "update"));
        }
    }

    /** Whether w sees c's presence: both lists hold each other, and c has not blocked w. */
    private boolean visible(Identity w, Identity c) {
        Buddy mine = w.contacts.get(key(c));
        Buddy theirs = c.contacts.get(key(w));
        // Alice sees Bob only if Alice's entry for Bob is ok and Bob's entry for Alice is ok and
        // not blocked.
        return mine != null && mine.state.equals("ok") && theirs != null && theirs.state.equals("ok") && !theirs.blocked;
    }

    /** Status of c as w's list shows it. */
    private String statusOf(Identity w, Identity c) {
        // Checked in order: this side's pending, then refused shown as blocked, then offline,
        // hidden or invisible shown as offline, else the real status.
        Buddy mine = w.contacts.get(key(c));
        if (mine != null && mine.state.equals("pending")) {
            return "pending";
        }
        if (mine != null && mine.state.equals("refused")) {
            return "blocked";
        }
        if (c.owner == null || !visible(w, c) || c.status.equals("invisible")) {
            return "offline";
        }
        return c.status;
    }

    private Object[] contact(Identity w, Identity c, String action) {
        Buddy mine = w.contacts.get(key(c));
        boolean shown = visible(w, c);
        // The personal message is blanked unless visible; a null group drops the field from the
        // line.
        return new Object[] {"action", action, "user", c.user, "screen", screen(c), "status", statusOf(w, c),
            "cs", shown ? c.text : "", "dp", c.picture, "group", mine == null ? null : mine.group,
            "blocked", String.valueOf(mine != null && mine.blocked)};
    }

    /** Tells every signed-in identity whose list holds i how i looks now. */
    private void watchers(Identity i) {
        // i itself is skipped, and only signed-in watchers are told.
        for (Identity w : state.identities.values()) {
            if (w != i && w.owner != null && w.contacts.containsKey(key(i))) {
                to(w, 2, contact(w, i, "update"));
                if (visible(w, i)) {
                    to(w, 16, "user", i.user, "msg", escape(i.text));
                }
            }
        }
    }

    // ---- messages and conferences ----

    private void message(Identity me, String to, String roomId, String msg, long now) {
        // A room id that is unknown falls back to a 1:1 message to the to field.
        Room room = roomId == null ? null : state.rooms.get(roomId);
        if (room != null) {
            for (String k : room.members) {
                Identity m = state.identities.get(k);
                // Room messages reach only online members and are not queued for the rest.
                if (m != me && m.owner != null) {
                    to(m, 3, "from", me.user, "msg", msg, "room", room.id);
                }
            }
            return;
        }
        Identity t = identity(me.service, to);
        if (t == null) {
            return;
        }
        Buddy theirs = t.contacts.get(key(me));
        // A message to someone who blocks the sender is dropped silently, with no last-chat
        // update.
        if (theirs != null && theirs.blocked) {
            return;
        }
        if (t.owner != null) {
            to(t, 3, "from", me.user, "msg", msg);
        } else {
            Msg m = new Msg();
            m.from = me.user;
            m.msg = msg;
            m.time = now;
            t.queued.add(m);
        }
        // Both sides get the time even when the recipient is offline; its event 32 is dropped then
        // but its lastChat is sent at sign-in.
        me.lastChat.put(t.user, now);
        t.lastChat.put(me.user, now);
        to(me, 32, "user", t.user, "time", now);
        to(t, 32, "user", me.user, "time", now);
    }

    /** Typing and nudges: to the room's other members, or to the one recipient. */
    private void relay(Identity me, String to, String roomId, int type, Object... extra) {
        // Unlike message, nothing is queued: offline targets lose the event in to().
        List<Identity> targets = new ArrayList<>();
        Room room = roomId == null ? null : state.rooms.get(roomId);
        if (room != null) {
            for (String k : room.members) {
                targets.add(state.identities.get(k));
            }
        } else if (identity(me.service, to) != null) {
            Identity t = identity(me.service, to);
            Buddy theirs = t.contacts.get(key(me));
            if (theirs == null || !theirs.blocked) {
                targets.add(t);
            }
        }
        for (Identity t : targets) {
            if (t != me) {
                // A null room value is left out of the line by line().
                List<Object> kv = new ArrayList<>(Arrays.asList("from", me.user, "room", room == null ? null : room.id));
                kv.addAll(Arrays.asList(extra));
                to(t, type, kv.toArray());
            }
        }
    }

    private void invite(Identity me, String roomId, String users, String msg) {
        if (roomId == null || users == null) {
            return;
        }
        Room room = state.rooms.get(roomId);
        // The first invite creates the room on the inviter's service with the inviter as member.
        if (room == null) {
            room = new Room();
            room.id = roomId;
            room.service = me.service;
            state.rooms.put(roomId, room);
        }
        room.members.add(key(me));
        // Names are comma-separated and trimmed; unknown names, oneself and members already in are
        // skipped.
        for (String user : users.split(",")) {
            Identity i = identity(me.service, user.trim());
            if (i != null && i != me && !room.members.contains(key(i))) {
                room.invited.add(key(i));
                to(i, 17, "user", me.user, "room", roomId, "msg", msg);
            }
        }
    }

    private void join(Identity me, String roomId) {
        Room room = roomId == null ? null : state.rooms.get(roomId);
        // Joining needs a pending invitation, which is used up.
        if (room == null || !room.invited.remove(key(me))) {
            return;
        }
        // Each existing member and the joiner are told about each other before the joiner is
        // added, so nobody hears of themselves.
        for (String k : room.members) {
            Identity m = state.identities.get(k);
            to(m, 10, "action", "joined", "user", me.user, "room", roomId);
            to(me, 10, "action", "joined", "user", m.user, "room", roomId);
        }
        room.members.add(key(me));
    }

    private void leave(Identity me, String roomId) {
        Room room = roomId == null ? null : state.rooms.get(roomId);
        if (room == null || !room.members.remove(key(me))) {
            return;
        }
        for (String k : room.members) {
            to(state.identities.get(k), 10, "action", "left", "user", me.user, "room", roomId);
        }
        // An empty room is forgotten, so the same id starts a new room on the next invite.
        if (room.members.isEmpty()) {
            state.rooms.remove(roomId);
        }
    }

    // ---- lifestream ----

    private boolean canSee(Identity i, Post p) {
        Identity poster = state.identities.get(p.poster);
        // A poster whose identity is gone makes the post invisible to everyone else.
        return poster == i || (poster != null && visible(i, poster));
    }

    /** The post to the poster and to the contacts that follow lifestreams. */
    private void spread(Post p) {
        for (Identity i : state.identities.values()) {
            // The poster always gets its own post; others only when online, able to see it, and
            // following lifestreams.
            if (i.owner != null && canSee(i, p) && (i.lifestream || p.poster.equals(key(i)))) {
                to(i, 27, "content", entry(p, i), "type", "xml", "from", state.identities.get(p.poster).user);
            }
        }
    }

    private String entry(Post p, Identity reader) {
        Identity poster = state.identities.get(p.poster);
        // Text parts are XML-escaped; user_likes is per reader, so each reader's entry can differ.
        StringBuilder sb = new StringBuilder("<entry><id>").append(p.id).append("</id><date>").append(p.date)
                .append("</date><from><id>").append(xml(poster.user)).append("</id><name>").append(xml(screen(poster)))
                .append("</name></from><body>").append(xml(p.body)).append("</body><user_likes>")
                .append(p.likes.contains(key(reader))).append("</user_likes><likes>").append(p.likes.size())
                .append("</likes><comments>");
        for (String[] c : p.comments) {
            sb.append("<comment><from><name>").append(xml(c[0])).append("</name></from><body>").append(xml(c[1]))
                    .append("</body><date>").append(c[2]).append("</date></comment>");
        }
        return sb.append("</comments></entry>").toString();
    }

    // ---- files and ads ----

    private String store(String base64) {
        // The MIME decoder accepts line breaks in the data; no data writes an empty file.
        String id = String.valueOf(state.nextId++);
        try {
            Files.write(new File(new File(data, "files"), id + ".jpg").toPath(), Base64.getMimeDecoder().decode(base64 == null ? "" : base64));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The host comes from the request now being handled, so it matches the address that client
        // used.
        return base + "/files/" + id + ".jpg";
    }

    /** The bytes of a file this server stored, by its URL; null for any other URL. */
    private byte[] file(String url) {
        int at = url == null ? -1 : url.indexOf("/files/");
        if (at < 0 || !url.startsWith("http://")) {
            return null;
        }
        File f = resource(url.substring(at));
        try {
            return f == null ? null : Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    private void banner(Sess s) {
        String id = String.valueOf(state.nextId++);
        // The key line is queued before the ad event, and each banner request takes a new id.
        s.out.add(line("call", "banner_key", "value", id));
        if (ads.isEmpty()) {
            event(s, 35, s.user, "MASTER", "status", "fail", "banner_id", id);
            return;
        }
        // Ads rotate in file order: with three ads, requests get ads 1, 2, 3, 1 and so on.
        Properties ad = ads.get(state.nextAd++ % ads.size());
        if (ad.getProperty("image") != null) {
            try {
                // The image path is relative to the data folder; an unreadable image answers fail
                // with the same banner id.
                byte[] png = Files.readAllBytes(new File(data, ad.getProperty("image")).toPath());
                event(s, 35, s.user, "MASTER", "status", "success", "type", "2", "link", ad.getProperty("link"),
                        "content_base64", Base64.getEncoder().encodeToString(png), "banner_id", id);
            } catch (IOException e) {
                event(s, 35, s.user, "MASTER", "status", "fail", "banner_id", id);
            }
        } else {
            event(s, 35, s.user, "MASTER", "status", "success", "type", "1", "link", ad.getProperty("link"),
                    "text", ad.getProperty("text"), "banner_id", id);
        }
    }

    // ---- helpers ----

    private static String lower(String s) {
        // null becomes "", so lookups with missing fields find nothing instead of throwing.
        return s == null ? "" : s.toLowerCase();
    }

    /**
     * key("Svc","Bob") gives "svc:bob", so service and user names are case-insensitive.
     */
    private static String key(String service, String user) {
        return lower(service) + ":" + lower(user);
    }

    private static String key(Identity i) {
        return key(i.service, i.user);
    }

    private Identity identity(String service, String user) {
        // Missing service or user gives null, which the callers treat as no such identity.
        return service == null || user == null ? null : state.identities.get(key(service, user));
    }

    /**
     * Compares with the lower-cased key, so any spelling of service and user finds the Login.
     */
    private Login findLogin(User u, String service, String user) {
        for (Login l : u.logins) {
            if (l.key.equals(key(service, user))) {
                return l;
            }
        }
        return null;
    }

    /**
     * Scans all identities; ownership lives only in Identity.owner, not in the session.
     */
    private List<Identity> signedIn(Sess s) {
        List<Identity> list = new ArrayList<>();
        for (Identity i : state.identities.values()) {
            if (s.sid.equals(i.owner)) {
                list.add(i);
            }
        }
        return list;
    }

    private static String screen(Identity i) {
        // An unset or empty screen name falls back to the user name.
        return i.screen == null || i.screen.isEmpty() ? i.user : i.screen;
    }

    private static String escape(String s) {
        // Used for status texts; xml also escapes the apostrophe for entry bodies.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String xml(String s) {
        return escape(s).replace("'", "&apos;");
    }

    private static void event(Sess s, int type, String account, String network, Object... kv) {
        // The first three pairs are always event, account and network, followed by the caller's
        // pairs; null values are then dropped by line.
        Object[] all = new Object[kv.length + 6];
        all[0] = "event";
        all[1] = type;
        all[2] = "account";
        all[3] = account;
        all[4] = "network";
        all[5] = network;
        System.arraycopy(kv, 0, all, 6, kv.length);
        s.out.add(line(all));
    }

    /** An event about identity i, to the session it is signed in with (dropped when offline). */
    private void to(Identity i, int type, Object... kv) {
        // Nothing is sent for an offline identity or one whose session has expired.
        Sess s = i.owner == null ? null : state.sessions.get(i.owner);
        if (s != null) {
            event(s, type, i.user, i.service, kv);
        }
    }
}
