/*
 * Static helpers for web data. urlDecode and urlEncode convert between text and percent-encoded
 * UTF-8, and unescapeHtml replaces five named HTML entities. toMap turns an XmlNode tree into the
 * nested Hashtable and Vector shape that MessageEnvelope.getExtra walks. parseText hands text to
 * TextParser. fetchBytes reads a URL's body and follows 302 and 303 redirects.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import lib.Connector;

public final class WebUtils {

    private WebUtils() {
    }

    /**
     * Each %XX or '+' is first turned into a single byte value. That value then goes through a
     * UTF-8 state machine: a lead byte keeps its payload bits and sets how many continuation bytes
     * follow, and each continuation shifts in 6 bits. The char is appended when count reaches 0.
     * Example: for "%C3%A9", C3 gives utf8 3 and count 1; A9 then gives 3<<6|41, which is 233, so
     * 'é' is appended.
     */
    public static final String urlDecode(String encoded) {
        StringBuffer decoded = new StringBuffer();
        char c;
        int len = encoded.length();
        int utf8 = 0;
        int count = -1;
        for (int i = 0; i < len; i++) {
            c = encoded.charAt(i);
            switch (c) {
                case '%': {
                    char c1 = encoded.charAt(++i);
                    // Digits map to 0-9 and letters to 10-15 in either case; the mask keeps only
                    // the low nibble.
                    int h1 = (Character.isDigit(c1) ? c1 - '0' : Character.toLowerCase(c1) - 'a' + 10) & 0xF;
                    char c2 = encoded.charAt(++i);
                    int h2 = (Character.isDigit(c2) ? c2 - '0' : Character.toLowerCase(c2) - 'a' + 10) & 0xF;
                    c = (char) (h1 << 4 | h2 & 0xF);
                    break;
                }
                case '+': {
                    c = ' ';
                    break;
                }
            }
            // A byte of the form 10xxxxxx is a continuation byte.
            if ((c & 192) == 128) {
                utf8 = utf8 << 6 | c & 63;
                if (--count == 0) {
                    decoded.append((char) utf8);
                }
            } else if ((c & 128) == 0) {
                decoded.append(c);
            } else if ((c & 224) == 192) {
                utf8 = c & 31;
                count = 1;
            } else if ((c & 240) == 224) {
                utf8 = c & 15;
                count = 2;
            } else if ((c & 248) == 240) {
                utf8 = c & 7;
                count = 3;
            } else if ((c & 252) == 248) {
                utf8 = c & 3;
                count = 4;
            } else {
                utf8 = c & 1;
                count = 5;
            }
        }
        return decoded.toString();
    }

    /**
     * Scans sourceStr for "&name;" spans and edits a copy. Only quot, amp, lt, gt and apos are
     * replaced; other spans stay as they are.
     */
    public static final String unescapeHtml(final String sourceStr) {
        StringBuffer result = new StringBuffer(sourceStr);
        int ampIdx;
        int removed = 0;
        int scIdx = 0;
        // The loop ends when no '&' remains or no ';' follows it.
        while ((ampIdx = sourceStr.indexOf('&', scIdx)) != -1 && ((scIdx = sourceStr.indexOf(';', ampIdx)) != -1)) {
            String tag = sourceStr.substring(ampIdx, scIdx);
            if (tag.equals("&quot")) {
                result.setCharAt(ampIdx - removed, '"');
            } else if (tag.equals("&amp")) {
                result.setCharAt(ampIdx - removed, '&');
            } else if (tag.equals("&lt")) {
                result.setCharAt(ampIdx - removed, '<');
            } else if (tag.equals("&gt")) {
                result.setCharAt(ampIdx - removed, '>');
            } else if (tag.equals("&apos")) {
                result.setCharAt(ampIdx - removed, '\'');
            } else {
                // not an entity: the text stays, and the search goes on after the '&'
                scIdx = ampIdx + 1;
                continue;
            }
            // Only the first character of each known "&name;" span is kept. removed counts the
            // characters already deleted, so subtracting it maps sourceStr indices onto result.
            // Example: "&lt;&gt;" deletes 3 chars for the first span, so the second span writes at
            // 4-3=1.
            result.delete(ampIdx + 1 - removed, scIdx + 1 - removed);
            removed += scIdx - ampIdx;
        }
        return result.toString();
    }

    /**
     * Letters, digits and -_.!~*'() pass through unchanged, and a space becomes '+'. Every other
     * char is percent-encoded as the UTF-8 bytes of its 16-bit value: one byte up to 0x7F, two up
     * to 0x7FF, and three above. Example: 'é' (0xE9) gives 0xC0|3 and 0x80|0x29, which is
     * "%C3%A9".
     */
    public static final String urlEncode(String str) {
        StringBuffer sb = new StringBuffer();
        int len = str.length();
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            if ('A' <= c && c <= 'Z') {
                sb.append(c);
            } else if ('a' <= c && c <= 'z') {
                sb.append(c);
            } else if ('0' <= c && c <= '9') {
                sb.append(c);
            } else if (c == ' ') {
                sb.append('+');
            } else if (c == '-' || c == '_' || c == '.' || c == '!' || c == '~' || c == '*' || c == '\'' || c == '(' || c == ')') {
                sb.append(c);
            } else {
                if (c <= 0x007f) {
                    appendPercentByte(sb, c);
                } else if (c <= 0x07FF) {
                    appendPercentByte(sb, 0xC0 | c >> 6);
                    appendPercentByte(sb, 0x80 | c & 0x3F);
                } else {
                    appendPercentByte(sb, 0xE0 | c >> 12);
                    appendPercentByte(sb, 0x80 | c >> 6 & 0x3F);
                    appendPercentByte(sb, 0x80 | c & 0x3F);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Writes '%' and then two uppercase hex digits for the low 8 bits of i. Example: 0xC3 gives
     * "%C3".
     */
    private static void appendPercentByte(StringBuffer sb, int i) {
        sb.append('%');
        int val = i >> 4 & 0x0f;
        sb.append((char) (val < 10 ? val + '0' : val + 'A' - 10));
        val = i & 0x0f;
        sb.append((char) (val < 10 ? val + '0' : val + 'A' - 10));
    }
    
    /**
     * A child that has children becomes a nested map, and its attributes are merged into that map,
     * replacing same-named entries. A leaf child becomes its text, and its attributes are not
     * kept. Repeated names gather into a Vector in document order. The attributes of the root node
     * itself are not included.
     */
    public static Hashtable toMap(XmlNode xmlResponse) {
        Hashtable data = new Hashtable();
        final Vector children = xmlResponse.getChildren();
        if (children != null) {
            Enumeration enum1 = children.elements();
            while (enum1.hasMoreElements()) {
                XmlNode child = (XmlNode) enum1.nextElement();
                final String childName = child.getName();
                Object value = null;
                final Vector children1 = child.getChildren();
                if (children1 != null && !children1.isEmpty()) {
                    // treat as table/array
                    value = toMap(child);
                    final Hashtable attrs0 = child.getAttributes();
                    if (attrs0 != null) {
                        Enumeration keys = attrs0.keys();
                        while (keys.hasMoreElements()) {
                            String akey = (String) keys.nextElement();
                            String attr = (String) attrs0.get(akey);
                            ((Hashtable) value).put(akey, attr);
                        }
                    }
                } else {
                    // treat as text
                    value = child.getText();
                }
                // check for existence
                Object existing = data.get(childName);
                // The first repeat replaces the single value with a Vector holding both; further
                // repeats are appended to it.
                if (existing != null) {
                    if (existing instanceof Vector) {
                        Vector dataArray = (Vector) existing;
                        dataArray.addElement(value);
                    } else {
                        // create array for duplicate values
                        Vector dataArray = new Vector(5);
                        dataArray.addElement(existing);
                        dataArray.addElement(value);
                        data.put(childName, dataArray);
                    }
                } else {
                    data.put(childName, value);
                }
            }
        }
        return data;
    }

    public static String parseText(String input) {
        input.getBytes();
        TextParser parser = new TextParser(input);
        String parsed = parser.parse();
        return parsed;
    }
    
    /**
     * A 302 or 303 response keeps only its Location header. Any other code, error codes included,
     * has its body read. The buffered mode reads 2048-byte chunks, and the other mode reads one
     * byte per call. The finally block closes the output stream, the input stream and the
     * connection.
     */
    public static byte[] fetchBytes(String url, boolean buffered) throws IOException {
        byte[] result = null;
        ByteArrayOutputStream out = null;
        InputStream in = null;
        HttpConnection conn = null;
        String redirect = null;
        try {
            conn = (HttpConnection) Connector.open(url);
            switch (conn.getResponseCode()) {
                case HttpConnection.HTTP_MOVED_TEMP:                    
                case HttpConnection.HTTP_SEE_OTHER:
                    redirect = conn.getHeaderField("Location");
                    break; // break, redirect below
                default:
                    out = new ByteArrayOutputStream();
                    in = conn.openInputStream();
                    int c;
                    byte buf[];
                    if (buffered) {
                        buf = new byte[2048];
                        while ((c = in.read(buf, 0, buf.length)) != -1) {
                            out.write(buf, 0, c);
                        }
                    } else {
                        while ((c = in.read()) != -1) {
                            out.write(c);
                        }
                    }
                    result = out.toByteArray();
            }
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
        // The redirect is followed only after the finally block, so the first connection is
        // already closed. Each hop is a new recursive call.
        if (redirect != null) {
            return fetchBytes(redirect, buffered);
        }
        return result;
    }
}
