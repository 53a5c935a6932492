/*
 * Reads the whole input into one String and walks it with a single cursor, pos, that every helper
 * advances. parseDocument skips the prolog, comments and declarations before the first element.
 * parseElement reads attributes and content, calling itself once for each child element. Missing
 * delimiters make find or readName throw, and reading past the end throws from charAt. parse turns
 * any of these into a null result.
 */
package app.ui;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A small XML reader: builds the XmlNode tree of a document. Handles the prolog, comments,
 * CDATA sections, self-closing tags, quoted attributes and character entities.
 */
public final class XmlParser {
    private final String doc;
    private int pos;

    private XmlParser(String doc) {
        this.doc = doc;
    }

    /**
     * The root element, or null for empty or unparsable input.
     */
    public static XmlNode parse(Reader in) {
        try {
            StringBuffer sb = new StringBuffer();
            char[] buf = new char[512];
            int n;
            // Reads the input 512 characters at a time until read returns -1.
            while ((n = in.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
            return new XmlParser(sb.toString()).parseDocument();
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private XmlNode parseDocument() {
        while (true) {
            int lt = doc.indexOf('<', pos);
            // Input with no '<' at all, including empty input, has no element.
            if (lt < 0) {
                return null;
            }
            pos = lt;
            if (doc.startsWith("<?", pos)) {
                pos = find("?>") + 2;
            } else if (doc.startsWith("<!--", pos)) {
                pos = find("-->") + 3;
            } else if (doc.startsWith("<!", pos)) {
                pos = find(">") + 1;
            } else {
                return parseElement();
            }
        }
    }

    /**
     * Reads one element starting at '<', with everything inside it.
     */
    private XmlNode parseElement() {
        // pos is on '<'; this steps past it to the element name.
        pos++;
        String name = readName();
        Hashtable attributes = null;
        while (true) {
            skipSpace();
            char c = doc.charAt(pos);
            if (c == '/' || c == '>') {
                break;
            }
            String key = readName();
            skipSpace();
            // Steps over the character taken to be '='.
            pos++; // '='
            skipSpace();
            // The opening quote may be ' or ", and the value ends at the next matching quote, so
            // a='x"y' keeps the double quote inside the value.
            char quote = doc.charAt(pos++);
            int end = find(String.valueOf(quote));
            if (attributes == null) {
                attributes = new Hashtable();
            }
            attributes.put(key, decode(doc.substring(pos, end)));
            pos = end + 1;
        }
        XmlNode node = new XmlNode(name, null, attributes);
        // A '/' here is taken to be followed by '>', so the cursor skips two characters.
        if (doc.charAt(pos) == '/') {
            pos += 2;
            return node;
        }
        pos++;
        StringBuffer text = new StringBuffer();
        while (true) {
            // The text before each piece of markup is decoded and added to the buffer, so text
            // around child elements is joined into one string.
            int lt = find("<");
            text.append(decode(doc.substring(pos, lt)));
            pos = lt;
            if (doc.startsWith("</", pos)) {
                // Ends the element at the next '>' without comparing the closing name to the
                // opening one.
                pos = find(">") + 1;
                break;
            } else if (doc.startsWith("<![CDATA[", pos)) {
                int end = find("]]>");
                // The 9 skips "<![CDATA[". CDATA content is added without entity decoding.
                text.append(doc.substring(pos + 9, end));
                pos = end + 3;
            } else if (doc.startsWith("<!--", pos)) {
                pos = find("-->") + 3;
            } else if (doc.startsWith("<?", pos)) {
                pos = find("?>") + 2;
            } else {
                node.addChild(parseElement());
            }
        }
        Vector children = node.getChildren();
        String s = text.toString();
        // Whitespace between child elements is layout, not text.
        node.setText(children != null && s.trim().length() == 0 ? "" : s);
        return node;
    }

    /**
     * Index of s at or after pos; a document cut short throws, and parse then returns null.
     */
    private int find(String s) {
        int i = doc.indexOf(s, pos);
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        return i;
    }

    private String readName() {
        int start = pos;
        while (pos < doc.length()) {
            char c = doc.charAt(pos);
            // A name ends at '=', '>', '/', or any character at or below space.
            if (c == '=' || c == '>' || c == '/' || c <= ' ') {
                break;
            }
            pos++;
        }
        if (pos == start) {
            throw new IllegalArgumentException();
        }
        return doc.substring(start, pos);
    }

    private void skipSpace() {
        // Running off the end of the document throws here, and parse then returns null.
        while (doc.charAt(pos) <= ' ') {
            pos++;
        }
    }

    private static String decode(String s) {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        while (amp >= 0) {
            sb.append(s.substring(i, amp));
            int semi = s.indexOf(';', amp);
            // A '&' with no ';' after it is kept, together with the rest of the string, exactly as
            // it is.
            if (semi < 0) {
                i = amp;
                break;
            }
            String entity = s.substring(amp + 1, semi);
            if (entity.equals("lt")) {
                sb.append('<');
            } else if (entity.equals("gt")) {
                sb.append('>');
            } else if (entity.equals("amp")) {
                sb.append('&');
            } else if (entity.equals("quot")) {
                sb.append('"');
            } else if (entity.equals("apos")) {
                sb.append('\'');
            } else if (entity.startsWith("#x")) {
                sb.append((char) Integer.parseInt(entity.substring(2), 16));
            } else if (entity.startsWith("#")) {
                // Decimal numeric reference: "&#65;" gives the character with code 65.
                sb.append((char) Integer.parseInt(entity.substring(1)));
            } else {
                // Unknown named entities are kept verbatim, for example "&nbsp;".
                sb.append('&').append(entity).append(';');
            }
            i = semi + 1;
            amp = s.indexOf('&', i);
        }
        sb.append(s.substring(i));
        return sb.toString();
    }
}
