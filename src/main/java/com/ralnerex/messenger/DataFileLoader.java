package com.ralnerex.messenger;

import app.ui.AnimatedIcon;
import app.ui.RecordStoreUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads .eep data packs: the jar's /standard.eep and the packs downloaded into the record store.
 * A pack is a sequence of entries, each a readUTF name, a readInt size and that many bytes. Every
 * entry is an image, registered by name as a LazyImage at its offset, except the entry named
 * "emoticons": UTF-8 text with one emoticon a line, the AnimatedIcon path ("pack.png/x:y:w:h:frames")
 * followed by its codes separated by spaces. A code written "Network=code" (network name as in
 * Network.toString) is that network's; a plain code serves every other network.
 */
public final class DataFileLoader {

    public static final String EMOTICONS = "emoticons";

    private static final Hashtable images = new Hashtable();
    private static final Hashtable iconsByPath = new Hashtable();
    private static final Vector icons = new Vector();

    private DataFileLoader() {
    }

    /**
     * Registers the entries of one pack. A missing or unreadable pack adds nothing. Loading a
     * pack again replaces its images and keeps each emoticon once.
     */
    public static void load(String name, boolean fromStore) {
        InputStream in = null;
        try {
            if (fromStore) {
                byte[] data = RecordStoreUtil.loadBytes(name);
                if (data != null) {
                    in = new ByteArrayInputStream(data);
                }
            } else {
                in = AppMIDlet.getInstance().getClass().getResourceAsStream(name);
            }
            if (in == null) {
                return;
            }
            DataInputStream din = new DataInputStream(in);
            int offset = 0;
            while (din.available() > 0) {
                String entry = din.readUTF();
                int size = din.readInt();
                if (entry.equals(EMOTICONS)) {
                    byte[] text = new byte[size];
                    din.readFully(text);
                    readEmoticons(new String(text, "UTF-8"));
                } else {
                    images.put(entry, new LazyImage(name, fromStore, offset));
                    skipFully(din, size);
                }
                offset += 2 + utfLength(entry) + 4 + size;
            }
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * The image of a pack entry, or null when no pack holds one by that name.
     */
    public static Image getImage(String name) {
        LazyImage image = (LazyImage) images.get(name);
        return image != null ? image.getImage() : null;
    }

    /**
     * Every emoticon of the loaded packs, in pack order.
     */
    public static Vector getEmoticons() {
        return icons;
    }

    private static void readEmoticons(String text) {
        Vector networks = listNetworks();
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end == -1) {
                end = text.length();
            }
            Vector fields = new Vector();
            int start = -1;
            for (int n = pos; n <= end; n++) {
                char c = n < end ? text.charAt(n) : ' ';
                if (c == ' ' || c == '\t' || c == '\r') {
                    if (start != -1) {
                        fields.addElement(text.substring(start, n));
                        start = -1;
                    }
                } else if (start == -1) {
                    start = n;
                }
            }
            pos = end + 1;
            if (fields.size() < 2) {
                continue;
            }
            String path = (String) fields.elementAt(0);
            AnimatedIcon icon = (AnimatedIcon) iconsByPath.get(path);
            if (icon == null) {
                icon = new AnimatedIcon(path);
                iconsByPath.put(path, icon);
                icons.addElement(icon);
            }
            // Network codes go first: a network keeps the first code it is given.
            for (int n = 1; n < fields.size(); n++) {
                String code = (String) fields.elementAt(n);
                int eq = code.indexOf('=');
                for (int k = 0; eq > 0 && k < networks.size(); k++) {
                    Network network = (Network) networks.elementAt(k);
                    if (network.toString().equals(code.substring(0, eq))) {
                        icon.setValue(network, code.substring(eq + 1));
                    }
                }
            }
            for (int n = 1; n < fields.size(); n++) {
                String code = (String) fields.elementAt(n);
                for (int k = 0; code.indexOf('=') <= 0 && k < networks.size(); k++) {
                    icon.setValue((Network) networks.elementAt(k), code);
                }
            }
        }
    }

    /**
     * The enabled networks (packs load after Network.filterEnabled), plus the three kept apart.
     */
    private static Vector listNetworks() {
        Vector networks = new Vector();
        for (Enumeration e = Network.elements(); e.hasMoreElements();) {
            networks.addElement(e.nextElement());
        }
        networks.addElement(Network.fbConnect);
        networks.addElement(Network.facebook);
        networks.addElement(Network.unknown);
        return networks;
    }

    /** Passes n bytes: skipBytes may pass fewer than asked for, and the rest is read. */
    static void skipFully(DataInputStream din, int n) throws IOException {
        for (int left = n - din.skipBytes(n); left > 0; left--) {
            din.readByte();
        }
    }

    private static int utfLength(String s) {
        int length = 0;
        for (int n = 0; n < s.length(); n++) {
            char c = s.charAt(n);
            length += (c >= 0x0001 && c <= 0x007F) ? 1 : (c > 0x07FF ? 3 : 2);
        }
        return length;
    }
}
