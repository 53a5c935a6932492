/*
 * Holds one XML element: its name, its text, a lazily created attribute table and a lazily created
 * child list. Both the table and the list stay null until the first setAttribute or addChild.
 * toString writes the node and all its descendants back as XML text, escaping text and attribute
 * values.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One element of a parsed or built XML document: name, text, attributes and child elements.
 */
public final class XmlNode {
    private final String name;
    private String text;
    private Hashtable attributes;
    /**
     * Stays null until the first addChild, and getChildren returns it as it is.
     */
    private Vector children;

    public XmlNode(String name, String text, Hashtable attributes) {
        this.name = name;
        this.text = text;
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    /**
     * Null when the element has no children.
     */
    public Vector getChildren() {
        return children;
    }

    public void addChild(XmlNode child) {
        if (children == null) {
            // Starts with room for 4 children and grows by 4 at a time.
            children = new Vector(4, 4);
        }
        children.addElement(child);
    }

    /**
     * The first child of that name, or null.
     */
    public XmlNode findChild(String childName) {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                XmlNode child = (XmlNode) children.elementAt(i);
                // The comparison is exact and case-sensitive, and children are checked in the
                // order they were added.
                if (child.name.equals(childName)) {
                    return child;
                }
            }
        }
        return null;
    }

    public String getAttribute(String key) {
        return attributes == null ? null : (String) attributes.get(key);
    }

    /**
     * As getAttribute, but "" when the attribute is absent.
     */
    public String getAttr(String key) {
        String value = getAttribute(key);
        return value == null ? "" : value;
    }

    public void setAttribute(String key, String value) {
        if (attributes == null) {
            attributes = new Hashtable();
        }
        // Replaces any earlier value for the key. A Hashtable throws NullPointerException on a
        // null key or value.
        attributes.put(key, value);
    }

    public Hashtable getAttributes() {
        return attributes;
    }

    public String getText() {
        return text;
    }

    void setText(String text) {
        this.text = text;
    }

    /**
     * The element written back as XML, text and attribute values escaped, so that XmlParser.parse
     * reads it back.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuffer sb) {
        sb.append('<').append(name);
        if (attributes != null) {
            // Hashtable enumeration order is not defined, so attributes may be written in a
            // different order than they were set.
            Enumeration keys = attributes.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                sb.append(' ').append(key).append("=\"");
                // String.valueOf keeps writing working if a non-String value was put into the
                // table returned by getAttributes.
                escape(sb, String.valueOf(attributes.get(key)));
                sb.append('"');
            }
        }
        // An element with no text (null or "") and no children is written self-closed, for example
        // <a x="1"/>.
        if ((text == null || text.length() == 0) && (children == null || children.isEmpty())) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        // All of the text is written before any children. Text that was split between children
        // when parsed comes back as a single leading run.
        if (text != null) {
            escape(sb, text);
        }
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                ((XmlNode) children.elementAt(i)).write(sb);
            }
        }
        sb.append("</").append(name).append('>');
    }

    /**
     * Escapes all five special characters, including both kinds of quote, so the same routine
     * serves for text and for double-quoted attribute values.
     */
    private static void escape(StringBuffer sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(c);
            }
        }
    }
}
