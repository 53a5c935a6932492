/*
 * Fetches language data over HTTP from a base URL built from AppConfig's resource URL. loadMatrix
 * requests matrix.php with the query from buildQuery, ignores everything before a "**start**"
 * marker, and appends each "name = xx_YY" line to names and, with ".txt" added, to files.
 * loadLanguage fetches one of those files and keeps the entries that still contain "%TXT" after
 * markup is stripped. With 25 or more entries it saves them as language.txt in the record store,
 * then updates settings and the theme. Both loads, and abort(), bump a shared generation counter;
 * a load whose number is no longer current returns at its next entry end without reporting.
 */
package com.ralnerex.messenger;

import app.ui.AlertSource;
import app.ui.AppConfig;
import app.ui.UiEvent;
import app.ui.ProgressBar;
import app.ui.RecordStoreUtil;
import app.ui.Static;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import lib.Connector;

public final class LanguageLoader {
    /**
     * Bumped under the object's lock by abort and at the start of each load. A load keeps its own
     * value and stops once isStale sees a different one, so starting a new load cancels the
     * previous one.
     */
    private int generation;
    /**
     * Parallel to files: element i names the language stored in file i. In this class both are
     * only appended to, by loadMatrix.
     */
    private final Vector names;
    private final Vector files;
    private static String baseUrl;
    private static String[] charsets;
    /**
     * Empty until buildQuery runs, so hasQuery is false and loadMatrix requests matrix.php with no
     * parameters.
     */
    private String query;

    static {
        Static.regClass(2);
        cinitclone();
    }

    public LanguageLoader() {
        this.generation = 0;
        this.query = "";
        this.names = new Vector();
        this.files = new Vector();
    }

    /**
     * The running load notices only at its next entry end, and its connection stays open until
     * that load reaches its finally block.
     */
    public synchronized void abort() { ++this.generation; }

    private synchronized boolean isStale(final int n) { return this.generation != n; }

    public Vector getNames() { return this.names; }

    public Vector getFiles() { return this.files; }

    /**
     * Reports through alertSource: event 23 when Content-Length is over the probed free space; 22
     * on IOException, SecurityException, fewer than 25 kept entries or a failed save; 21 after
     * saving. A load superseded by a newer generation returns with no event.
     */
    public void loadLanguage(final AlertSource alertSource, final String file, final ProgressBar progressListener) {
        final int probeFreeSpace = RecordStoreUtil.probeFreeSpace();
        final int generation;
        synchronized (this) {
            generation = ++this.generation;
        }
        HttpConnection httpConnection = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int n = 0;
        progressListener.setProgress(0);
        try {
            (httpConnection = (HttpConnection) Connector.open(baseUrl() + file)).setRequestMethod("GET");
            inputStream = httpConnection.openInputStream();
            // getLength gives -1 when the server sends no length, which passes the free-space
            // check and leaves progress at 0.
            final int length = (int) httpConnection.getLength();
            if (length > probeFreeSpace) {
                alertSource.onEvent(new UiEvent(null, 23, null));
                return;
            }
            String property = null;
            // Uses the first name InputStreamReader accepts and remembers it in property, so kept
            // entries are written back in that same encoding. If none is accepted, the platform
            // default is used for both reading and writing.
            for (int n2 = 0; n2 < LanguageLoader.charsets.length; ++n2) {
                try {
                    inputStreamReader = new InputStreamReader(inputStream, LanguageLoader.charsets[n2]);
                }
                catch (UnsupportedEncodingException ex2) {
                    continue;
                }
                property = LanguageLoader.charsets[n2];
                break;
            }
            if (inputStreamReader == null) {
                inputStreamReader = new InputStreamReader(inputStream);
            }
            int read = 0;
            final StringBuffer sb = new StringBuffer();
            boolean started = false;
            boolean valueStarted = false;
            // One character of lookahead: it is read at an entry break to test for '%', then
            // handled as the next character instead of reading again.
            int pushedBack = -1;
            // An entry's value starts at the first '=' after two '%' signs, as in "%TXT_OK%=Ok";
            // from then on a space is also a possible entry break.
            int percentCount = 0;
            int current;
            do {
                if (pushedBack != -1) {
                    current = pushedBack;
                    pushedBack = -1;
                }
                else {
                    current = inputStreamReader.read();
                }
                // Estimated byte count for progress; the end marker -1 adds 1.
                read += utf8Length(current);
                // Progress is estimated bytes read against Content-Length; for example, 512 of
                // 2048 bytes gives 25. With no length given it stays 0.
                progressListener.setProgress(length > 0 ? Math.min(100, read * 100 / length) : 0);
                if (started && (current == '\n' || current == '\r' || current == -1 || current == ' ' && valueStarted)) {
                    if (this.isStale(generation)) {
                        return;
                    }
                    // an entry only ends where the next line starts with '%'
                    if (current != -1 && (pushedBack = inputStreamReader.read()) != '%') {
                        // The break character stays part of the entry, so a value may span lines
                        // or contain spaces until a '%' follows.
                        sb.append((char) current);
                    }
                    else {
                        // The entry ends here, at end of stream or where the next character is
                        // '%', which is pushed back to begin the next entry.
                        final String substring = stripMarkup(sb.toString());
                        // Entries without "%TXT", such as text between the marker and the first
                        // entry, are dropped but still reset the buffer below.
                        if (substring.indexOf("%TXT") != -1) {
                            if (property != null) {
                                byteArrayOutputStream.write(substring.getBytes(property));
                            }
                            else {
                                byteArrayOutputStream.write(substring.getBytes());
                            }
                            // Entries are separated by newlines; the last one, ended by end of
                            // stream, gets no trailing newline.
                            if (current != -1) {
                                byteArrayOutputStream.write('\n');
                            }
                            ++n;
                        }
                        sb.delete(0, sb.length());
                        percentCount = 0;
                        valueStarted = false;
                    }
                }
                else {
                    if (!started) {
                        // Before the marker, line breaks are only buffered. Once "**start**" is in
                        // the buffer it is cleared, and the character that revealed it becomes the
                        // first one kept. Without a marker nothing is kept, and the count check
                        // reports 22.
                        if (sb.toString().indexOf("**start**") != -1) {
                            sb.delete(0, sb.length());
                            started = true;
                        }
                    }
                    else if ((char) current == '%') {
                        ++percentCount;
                    }
                    else if (percentCount >= 2 && (char) current == '=') {
                        valueStarted = true;
                    }
                    sb.append((char) current);
                }
            } while (current != -1);
        }
        catch (IOException ex) {
            alertSource.onEvent(new UiEvent(null, 22, null));
            return;
        }
        catch (SecurityException ex3) {
            alertSource.onEvent(new UiEvent(null, 22, null));
            return;
        }
        finally {
            // Runs on every exit, including the size-check return, closing reader, stream and
            // connection in that order and ignoring close errors.
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                }
                catch (IOException ex4) {}
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception ex5) {}
            }
            if (httpConnection != null) {
                try {
                    httpConnection.close();
                }
                catch (Exception ex6) {}
            }
        }
        // A newer load or an abort() after the download drops this result with no save and no
        // event.
        if (this.isStale(generation)) {
            return;
        }
        final Theme instance = Theme.getInstance();
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        }
        catch (IOException ex7) {}
        // Fewer than 25 kept entries, for example 24, is a failure: nothing is saved and settings
        // are untouched.
        if (n < 25) {
            alertSource.onEvent(new UiEvent(null, 22, null));
            return;
        }
        MessengerApp.getInstance().getScreenManager().hideOverlay();
        // Settings change only after the record store has accepted the bytes.
        if (RecordStoreUtil.saveBytes("language.txt", byteArray)) {
            instance.setStored("language.txt", true);
            final Config settings = MessengerApp.getInstance().getSettings();
            settings.setLanguageReady(true);
            // parseInt throws NumberFormatException if the theme's build string is not a number,
            // and nothing here catches it.
            settings.setBuildNumber(Integer.parseInt(Theme.getInstance().getString("build")));
            // The locale is the first five characters of the file name, so "en_GB.txt" gives
            // "en_GB", the xx_YY shape loadMatrix accepts. A name shorter than five characters
            // throws StringIndexOutOfBoundsException.
            settings.setLocale(file.substring(0, 5));
            settings.saveSettings();
            instance.setLanguage(settings.getLocale());
            MessengerApp.getInstance().refreshScreen();
            alertSource.onEvent(new UiEvent(null, 21, null));
            return;
        }
        alertSource.onEvent(new UiEvent(null, 22, null));
    }

    /**
     * Removes every "<...>" tag, writing a newline for each '>', then turns "&apos;" into an
     * apostrophe: "a<br/>b&apos;s" becomes "a\nb's". Text after an unclosed '<' is dropped.
     * Strings containing "QT_EMPTY" are returned unchanged.
     */
    private static String stripMarkup(final String s) {
        if (s.indexOf("QT_EMPTY") != -1) {
            return s;
        }
        boolean outsideTag = true;
        final StringBuffer sb = new StringBuffer();
        for (int n3 = 0; n3 < s.length(); ++n3) {
            final char char1;
            if ((char1 = s.charAt(n3)) == '<') {
                outsideTag = false;
            }
            else if (char1 == '>') {
                outsideTag = true;
                sb.append('\n');
            }
            else if (outsideTag) {
                sb.append(char1);
            }
        }
        String s2 = sb.toString();
        int index;
        while ((index = s2.indexOf("&apos;")) != -1) {
            s2 = new StringBuffer().append(s2.substring(0, index)).append("'").append(s2.substring(index + 6)).toString();
        }
        return s2;
    }

    /**
     * Rough UTF-8 size of a character code, used for progress: 65 ('A') gives 1, 233 gives 2, 8364
     * gives 3.
     */
    private static int utf8Length(final int n) {
        if (n < 127) {
            return 1;
        }
        if (n < 2047) {
            return 2;
        }
        if (n < 65535) {
            return 3;
        }
        return 4;
    }

    public void buildQuery(final String device, final String version, final String leftKey, final String rightKey) {
        // Builds "?phone=...&v=...&left=...&right=...&middle=0&random=..." for appending to
        // matrix.php; the random long makes each built query differ.
        this.query = "?phone=" + device + "&v=" + version + "&left=" + leftKey + "&right=" + rightKey + "&middle=" + 0 + "&random=" + new Random().nextLong();
    }

    /**
     * Any exception, including IOException and SecurityException, passes out unchanged through
     * rethrow after the finally closes the connection. names and files keep whatever lines were
     * accepted before a failure or a stale return.
     */
    public void loadMatrix(final ProgressBar progressListener) {
        try {
            final int generation;
            HttpConnection httpConnection;
            InputStream inputStream;
            InputStreamReader inputStreamReader;
            synchronized (this) {
                generation = ++this.generation;
                httpConnection = null;
                inputStream = null;
                inputStreamReader = null;
            }
            try {
                (httpConnection = (HttpConnection) Connector.open(baseUrl() + "matrix.php" + this.query)).setRequestMethod("GET");
                inputStream = httpConnection.openInputStream();
                for (int n4 = 0; n4 < LanguageLoader.charsets.length; ++n4) {
                    try {
                        inputStreamReader = new InputStreamReader(inputStream, LanguageLoader.charsets[n4]);
                    }
                    catch (UnsupportedEncodingException ex) {
                        continue;
                    }
                    break;
                }
                if (inputStreamReader == null) {
                    inputStreamReader = new InputStreamReader(inputStream);
                }
                final int length = (int) httpConnection.getLength();
                int read = 0;
                final StringBuffer sb = new StringBuffer();
                boolean started = false;
                boolean sawEquals = false;
                // sawEquals means a '=' came right after a space, at buffer index equalsPosition.
                // sawUnderscore means a '_' came four characters after it, behind a lowercase
                // letter. In "English = en_GB" the '=' is at 8 and the '_' arrives with length 12.
                // With both set, a space ends the line, so "English = en_GB beta" is read as
                // "English = en_GB" and "beta" then fails the check.
                boolean sawUnderscore = false;
                int equalsPosition = 0;
                int read2;
                do {
                    read2 = inputStreamReader.read();
                    read += utf8Length(read2);
                    progressListener.setProgress(length > 0 ? Math.min(100, read * 100 / length) : 0);
                    if (started && (read2 == '\n' || read2 == '\r' || read2 == -1 || read2 == ' ' && sawEquals && sawUnderscore)) {
                        if (this.isStale(generation)) {
                            return;
                        }
                        // accept lines like "name = xx_YY"
                        final String string = sb.toString();
                        final int index = string.indexOf('_');
                        // Accepts a line only if it contains " = " and its first '_' sits at index
                        // 3 or later with two lowercase letters before and two uppercase after. An
                        // underscore in the name part therefore rejects the line.
                        if (string.indexOf(" = ") != -1 && index != -1 && index - 2 > 0 && index + 2 < string.length() && string.charAt(index - 1) >= 'a' && string.charAt(index - 2) >= 'a' && string.charAt(index - 1) <= 'z' && string.charAt(index - 2) <= 'z' && string.charAt(index + 1) >= 'A' && string.charAt(index + 2) >= 'A' && string.charAt(index + 1) <= 'Z' && string.charAt(index + 2) <= 'Z') {
                            // Splits at the first '=', so "English = en_GB" adds "English" and
                            // "en_GB.txt".
                            final int index2 = string.indexOf('=');
                            if (index2 >= 0) {
                                final String languageName = string.substring(0, index2).trim();
                                final String fileName = string.substring(index2 + 1).trim();
                                this.names.addElement(languageName);
                                this.files.addElement(fileName + ".txt");
                            }
                        }
                        sb.delete(0, sb.length());
                        sawEquals = false;
                        sawUnderscore = false;
                        equalsPosition = 0;
                    }
                    else {
                        if (!started) {
                            if (sb.toString().indexOf("**start**") != -1) {
                                sb.delete(0, sb.length());
                                started = true;
                            }
                        }
                        else if ((char) read2 == '=' && sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') {
                            sawEquals = true;
                            equalsPosition = sb.length();
                        }
                        else if (sawEquals && (char) read2 == '_' && sb.charAt(sb.length() - 1) >= 'a' && sb.charAt(sb.length() - 1) <= 'z' && equalsPosition == sb.length() - 4) {
                            sawUnderscore = true;
                        }
                        sb.append((char) read2);
                    }
                } while (read2 != -1);
            }
            finally {
                if (inputStreamReader != null) {
                    try {
                        inputStreamReader.close();
                    }
                    catch (IOException ex4) {}
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (IOException ex5) {}
                }
                if (httpConnection != null) {
                    try {
                        httpConnection.close();
                    }
                    catch (IOException ex6) {}
                }
            }
        }
        catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public boolean hasQuery() {
        if (this.query == null || this.query.length() <= 0) {
            return false;
        }
        return true;
    }

    public static void cinitclone() {
        // Between clears() and the next cinitclone() both fields are null, and loads cannot work.
        // The base URL is worked out on first use: a restart re-runs this before AppConfig has its MIDlet.
        LanguageLoader.baseUrl = null;
        // Tried in this order; the first spelling the platform's InputStreamReader accepts is
        // used.
        LanguageLoader.charsets = new String[] { "UTF-8", "utf-8", "UTF8", "utf8" };
    }

    private static String baseUrl() {
        // Built on first use and then reused; a resource URL R gives R + "/languages/1.2/".
        if (LanguageLoader.baseUrl == null) {
            LanguageLoader.baseUrl = AppConfig.getInstance().getResourceUrl() + "/languages/1.2/";
        }
        return LanguageLoader.baseUrl;
    }

    public static void clears() {
        LanguageLoader.baseUrl = null;
        LanguageLoader.charsets = null;
    }

    // Passes checked exceptions such as IOException on without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
