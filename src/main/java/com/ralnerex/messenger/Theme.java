/*
 * Holds the app's look and wording as one shared instance: a table of language texts and
 * properties read from jar files and the record store, cached fonts and jar images, a current
 * colour row, and the parsed screen layout. Callers are expected to run init before building
 * screens, since it fills the layout that findNode and loadItem read and resets the font and image
 * caches. Language files go through parse into either the live table or a pending one that commit
 * merges in, which is how a stored download overrides the jar texts. Rich-text lines are token
 * arrays; wrapText splits markup into rows by measuring with RichText, and drawLine paints the
 * tokens, keeping colour state in paintColor and the Graphics.
 */
package com.ralnerex.messenger;

import app.ui.AlertSource;
import app.ui.CameraPanel;
import app.ui.CheckBox;
import app.ui.ChoiceField;
import app.ui.ComposeScreen;
import app.ui.CounterBar;
import app.ui.Drawable;
import app.ui.EmoticonItem;
import app.ui.EmoticonPicker;
import app.ui.ImageItem;
import app.ui.Item2;
import app.ui.LoadContext;
import app.ui.MainCanvas;
import app.ui.MessageItem;
import app.ui.ProgressBar;
import app.ui.RadioGroup;
import app.ui.RecordStoreUtil;
import app.ui.ScrollableBox;
import app.ui.Static;
import app.ui.StyledPanel;
import app.ui.TabBar;
import app.ui.TextBlock;
import app.ui.TextInputField;
import app.ui.TitledScreen;
import app.ui.XmlNode;
import app.ui.XmlParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The theme: texts and properties of the language files, fonts, colours, images, the screen layout
 * and the drawing of rich-text lines (the token arrays RichText makes: String runs, Integer colours
 * and Drawable icons).
 */
public final class Theme {

    /**
     * Each colour constant is a column index into a PRESETS row, read through getColor.
     */
    public static final int COLOR_HIGHLIGHT_TOP = 0;
    public static final int COLOR_HIGHLIGHT_BOTTOM = 1;
    public static final int COLOR_HEADER_TOP = 2;
    public static final int COLOR_HEADER_BOTTOM = 3;
    public static final int COLOR_PANEL_TITLE = 4;
    public static final int accentColor = 5;

    /**
     * Extra width per font style (plain, bold, italic).
     */
    public static final int[] styleIndents = {0, 0, 1};

    /**
     * One row per colour preset, indexed by the colour constants above.
     */
    private static final int[][] PRESETS = {
        {0xc4e4f8, 0x7fc0ec, 0x4d9fd8, 0x1f6fae, 0xe6f2fb, 0x1f6fae},
        {0xd2f0c4, 0x8fd070, 0x5cae3a, 0x2f7a16, 0xeaf7e2, 0x2f7a16},
        {0xfde0c0, 0xf7a860, 0xe9822f, 0xb0500f, 0xfdf0e2, 0xb0500f},
        {0xf8d0e4, 0xec88b8, 0xd65a96, 0x9e2a62, 0xfbe8f1, 0x9e2a62},
        {0xe4e4e4, 0xb0b0b0, 0x808080, 0x4a4a4a, 0xf2f2f2, 0x4a4a4a}
    };

    /**
     * Created lazily by getInstance and dropped by clears, so the next getInstance builds a fresh
     * theme with empty tables.
     */
    private static Theme instance;
    /**
     * Static rather than per instance, so a locale set by setLanguage is also seen by the static
     * getLocale; clears resets it to null.
     */
    private static String language;

    /**
     * Texts and properties share this table: keys starting with '%' are multi-line texts, the
     * others single-line values such as "device" or "fontsize".
     */
    private final Hashtable strings = new Hashtable();
    /**
     * Entries read from the record store wait here until commit copies them over the matching keys
     * of strings.
     */
    private final Hashtable pending = new Hashtable();
    /**
     * Keyed by image name; a value is either an Image or Boolean.FALSE, the latter remembering
     * that the jar has no such file so the lookup is not tried again.
     */
    private final Hashtable images = new Hashtable();
    /**
     * Indexed by style 0 plain, 1 bold, 2 italic; filled on first use by getFont and emptied by
     * init.
     */
    private final Font[] fonts = new Font[3];
    private int[] colors = PRESETS[0];
    private int paintColor;
    /**
     * Root of the parsed layout.xml, or null when the jar has no such resource, in which case
     * findNode returns null.
     */
    private XmlNode layout;

    static {
        Static.regClass(5);
        cinitclone();
    }

    private Theme() {
    }

    /**
     * Synchronized so that two threads asking at once share one instance.
     */
    public static synchronized Theme getInstance() {
        if (instance == null) {
            instance = new Theme();
        }
        return instance;
    }

    /**
     * The locale set by setLanguage, else the platform's, else "en".
     */
    public static String getLocale() {
        String locale = language;
        // A locale shorter than two characters is treated as missing, which lets resetSession take
        // the first two characters without a length check.
        if (locale == null || locale.length() < 2) {
            locale = System.getProperty("microedition.locale");
        }
        if (locale == null || locale.length() < 2) {
            locale = "en";
        }
        return locale;
    }

    // ---------------------------------------------------------------- texts and properties

    /**
     * Reads a language file: from the jar as "/" + name, or, when stored, from the record store.
     * A jar file goes straight into the table; a stored one waits in the pending table until
     * commit(). False when there is no such file.
     */
    public final boolean load(String name, boolean stored) {
        // A missing file yields null from both sources and makes load return false without
        // touching either table.
        byte[] data = stored ? RecordStoreUtil.loadBytes(name) : readResource("/" + name);
        if (data == null) {
            return false;
        }
        String text;
        try {
            // The files are read as UTF-8; only if the platform lacks that charset is its default
            // used.
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            text = new String(data);
        }
        // Example: load("en.txt", false) fills strings at once, while load("language.txt", true)
        // only fills pending, so the jar texts stay in use until commit.
        parse(text, stored ? pending : strings);
        return true;
    }

    /**
     * Lines "key=value". An entry whose key starts with '%' goes on over the following lines until
     * a line that starts with '%'. Lines up to a "**start**" marker are skipped.
     */
    private static void parse(String text, Hashtable table) {
        // Everything before the end of the line holding the marker is skipped; a marker on the
        // last line with no newline leaves nothing to read.
        int start = text.indexOf("**start**");
        int pos = 0;
        if (start != -1) {
            pos = text.indexOf('\n', start) + 1;
            if (pos == 0) {
                pos = text.length();
            }
        }
        String key = null;
        StringBuffer value = null;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(pos, end);
            pos = end + 1;
            // Carriage returns are dropped so files with CRLF line ends give the same keys and
            // values.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // While a '%' entry is open, every line not starting with '%' is appended after a
            // newline, untrimmed.
            if (key != null && !line.startsWith("%")) {
                value.append('\n').append(line);
                continue;
            }
            // A line starting with '%' closes the open entry and is then read as a line of its
            // own. Example: "%a=x", "y", "%b=z" gives %a → "x\ny" and then opens %b.
            if (key != null) {
                table.put(key, value.toString());
                key = null;
            }
            int eq = line.indexOf('=');
            // A multi-line value keeps its first line untrimmed, unlike a plain entry, whose key
            // and value are both trimmed; lines with no '=' or '=' at position 0 are ignored.
            if (eq > 0 && line.startsWith("%")) {
                key = line.substring(0, eq).trim();
                value = new StringBuffer(line.substring(eq + 1));
            } else if (eq > 0) {
                table.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        // An entry still open at the end of the text is kept, so the last '%' text needs no
        // closing line.
        if (key != null) {
            table.put(key, value.toString());
        }
    }

    private static byte[] readResource(String path) {
        // The path is given with its leading '/', which makes the lookup absolute from the jar
        // root.
        InputStream in = Theme.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed whatever happened while reading; a failure to close is ignored.
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Device info, fonts, colours and the screen layout.
     */
    public final void init() {
        // The device string goes in first, and only when no "device" entry exists yet.
        loadDeviceInfo();
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = null;
        }
        images.clear();
        // Colours go back to preset 0 on every init, so a chosen preset must be applied again
        // afterwards.
        applyColorPreset(0);
        byte[] data = readResource("/layout.xml");
        if (data != null) {
            try {
                layout = XmlParser.parse(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                layout = XmlParser.parse(new InputStreamReader(new ByteArrayInputStream(data)));
            }
        }
    }

    /**
     * The stored texts replace those of the jar.
     */
    public final void commit() {
        // Stored entries replace jar entries of the same key; keys present only in the jar stay as
        // they are.
        java.util.Enumeration keys = pending.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            strings.put(key, pending.get(key));
        }
        pending.clear();
    }

    /**
     * The downloaded file name is now in the record store: read and use it.
     */
    public final void setStored(String name, boolean stored) {
        // Nothing changes when stored is false or the stored file cannot be read.
        if (stored && load(name, true)) {
            commit();
        }
    }

    public final void setLanguage(String locale) {
        language = locale;
    }

    /**
     * After a language download: the texts of the jar for the language, then the stored ones.
     */
    public final void resetSession() {
        // Non-'%' entries, the properties, are saved so that settings such as "device" survive the
        // reload of the texts.
        Hashtable properties = new Hashtable();
        java.util.Enumeration keys = strings.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (!key.startsWith("%")) {
                properties.put(key, strings.get(key));
            }
        }
        strings.clear();
        pending.clear();
        // The jar file name comes from the locale's first two letters, lower-cased, e.g. "de-DE"
        // gives "de.txt"; when the jar has no such file, "en.txt" is read instead.
        if (!load(getLocale().substring(0, 2).toLowerCase() + ".txt", false)) {
            load("en.txt", false);
        }
        keys = properties.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            // A saved property comes back only when the newly read language file does not define
            // the same key itself.
            if (!strings.containsKey(key)) {
                strings.put(key, properties.get(key));
            }
        }
        // The stored download is read last and committed, so its texts win over both the jar file
        // and the saved properties.
        load("language.txt", true);
        commit();
    }

    public final void loadDeviceInfo() {
        if (strings.get("device") == null) {
            String platform = System.getProperty("microedition.platform");
            // The platform name is lower-cased; when the platform gives none the value is
            // "unknown".
            strings.put("device", platform == null ? "unknown" : platform.toLowerCase());
        }
    }

    /**
     * The text for the key, or the key itself when there is none.
     */
    public final String getString(String key) {
        return getString(key, key);
    }

    public final String getString(String key, String fallback) {
        // A null key gives the fallback rather than failing on the table lookup.
        String value = key == null ? null : (String) strings.get(key);
        return value == null ? fallback : value;
    }

    /**
     * A property value, or null.
     */
    public final String getProperty(String key) {
        return (String) strings.get(key);
    }

    // ---------------------------------------------------------------- screen layout

    /**
     * The layout node whose id is uid, searched below parent (the whole layout when null).
     */
    public final XmlNode findNode(String uid, XmlNode parent) {
        // Search is depth first in document order and checks the starting node itself, so the
        // first matching id is returned even if later nodes repeat it.
        XmlNode node = parent == null ? layout : parent;
        if (node == null) {
            return null;
        }
        if (uid.equals(node.getAttribute("id"))) {
            return node;
        }
        Vector children = node.getChildren();
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                XmlNode found = findNode(uid, (XmlNode) children.elementAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * An attribute of a layout node, translated.
     */
    public final String getAttr(XmlNode node, String attr) {
        String value = node.getAttribute(attr);
        // The attribute's value is used as a text key, so it comes back unchanged when no text is
        // defined for it.
        return value == null ? null : getString(value);
    }

    /**
     * Builds the widget tree of a layout node. A screen node stands for its one child.
     */
    public final Item2 loadItem(XmlNode node, AlertSource listener) {
        String tag = node.getName();
        // The screen node must have at least one child; only the first is built.
        if ("screen".equals(tag)) {
            return loadItem((XmlNode) node.getChildren().elementAt(0), listener);
        }
        String id = node.getAttr("id");
        String text = getString(node.getAttr("text"));
        Item2 item;
        // Buttons are text blocks given style 6, centred and focusable; the style attribute below
        // does not apply to them.
        if ("text".equals(tag) || "button".equals(tag)) {
            TextBlock block = new TextBlock(id, text, listener);
            if ("button".equals(tag)) {
                block.setStyle(6);
                block.setCentered(true);
                block.setFocusable(true);
            }
            item = block;
        } else if ("input".equals(tag)) {
            TextInputField field = new TextInputField(id, text, listener);
            if ("true".equals(node.getAttribute("password"))) {
                field.setConstraints(TextField.PASSWORD);
            } else if ("true".equals(node.getAttribute("numeric"))) {
                field.setConstraints(TextField.NUMERIC);
            }
            item = field;
        } else if ("choice".equals(tag)) {
            Vector keys = new Vector();
            String options = node.getAttr("options");
            // The options attribute is split on '|' and each part translated, e.g. "yes|no" gives
            // two labels.
            while (options.length() > 0) {
                int bar = options.indexOf('|');
                keys.addElement(getString(bar == -1 ? options : options.substring(0, bar)));
                options = bar == -1 ? "" : options.substring(bar + 1);
            }
            String[] labels = new String[keys.size()];
            keys.copyInto(labels);
            item = new ChoiceField(id, text, labels, listener);
        } else if ("check".equals(tag)) {
            item = new CheckBox(id, text, listener);
        } else if ("radio".equals(tag)) {
            RadioGroup group = new RadioGroup(id, text, listener);
            // The children of a radio node are its options, each with text and value, so the child
            // loop below skips radio nodes.
            Vector options = node.getChildren();
            for (int i = 0; options != null && i < options.size(); i++) {
                XmlNode option = (XmlNode) options.elementAt(i);
                group.addItem(getString(option.getAttr("text")), option.getAttr("value"));
            }
            item = group;
        } else if ("level".equals(tag)) {
            item = new CounterBar(id, text, listener);
        } else if ("scroll".equals(tag)) {
            item = new ScrollableBox(id, text, listener);
        } else if ("image".equals(tag)) {
            item = new ImageItem(id, text, listener, StyledPanel.fontScale * 2);
        } else if ("logo".equals(tag)) {
            item = new EmoticonItem(id, getImage(node.getAttr("image")), listener);
        } else if ("progress".equals(tag)) {
            item = new ProgressBar(id, listener);
        } else if ("loadcontext".equals(tag)) {
            item = new LoadContext(id, listener);
        } else if ("tab".equals(tag)) {
            item = new MessageItem(id, text, text, listener);
        } else if ("tabs".equals(tag)) {
            item = new TabBar(id, listener);
        } else if ("camera".equals(tag)) {
            item = new CameraPanel(id, listener);
        } else if ("composer".equals(tag)) {
            item = new ComposeScreen(id, listener);
        } else if ("emoticons".equals(tag)) {
            item = new EmoticonPicker(id, listener);
        } else if ("titled".equals(tag)) {
            item = new TitledScreen(id, listener, text);
        } else {
            item = new StyledPanel(id, listener);
        }
        String style = node.getAttribute("style");
        // The style attribute is parsed as a decimal number and only applied to StyledPanel items,
        // never to buttons.
        if (style != null && item instanceof StyledPanel && !(item instanceof TextBlock && "button".equals(tag))) {
            ((StyledPanel) item).setStyle(Integer.parseInt(style));
        }
        if ("true".equals(node.getAttribute("focusable"))) {
            item.setFocusable(true);
        }
        if ("false".equals(node.getAttribute("visible"))) {
            item.setVisible(false);
        }
        if ("center".equals(node.getAttribute("align"))) {
            item.setAlign(Graphics.HCENTER);
        }
        if ("true".equals(node.getAttribute("validate")) && item instanceof app.ui.Selectable) {
            ((app.ui.Selectable) item).setValidated(true);
        }
        Vector children = node.getChildren();
        // Children are built recursively with the same listener and added in document order.
        if (children != null && !"radio".equals(tag)) {
            for (int i = 0; i < children.size(); i++) {
                item.add(loadItem((XmlNode) children.elementAt(i), listener));
            }
        }
        return item;
    }

    // ---------------------------------------------------------------- fonts and colours

    /**
     * Style 0 plain, 1 bold, 2 italic; large when the "fontsize" setting is "3".
     */
    public final Font getFont(int style) {
        // Style must be 0, 1 or 2. Fonts are cached, so a change to the "fontsize" property only
        // shows once init has emptied the cache.
        if (fonts[style] == null) {
            int size = "3".equals(getProperty("fontsize")) ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
            int[] faces = {Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC};
            fonts[style] = Font.getFont(Font.FACE_PROPORTIONAL, faces[style], size);
        }
        return fonts[style];
    }

    public final int getFontHeight(int style) {
        return getFont(style).getHeight();
    }

    public final int getColor(int index) {
        return colors[index];
    }

    /**
     * Switches the colour table to preset n (the "customColor" setting).
     */
    public final void applyColorPreset(int n) {
        // A preset number outside the table falls back to preset 0, e.g. 7 gives the first row.
        colors = PRESETS[n >= 0 && n < PRESETS.length ? n : 0];
    }

    // ---------------------------------------------------------------- images

    /**
     * The jar image "/" + name + ".png", cached; null when there is none.
     */
    public final Image getImage(String name) {
        Object cached = images.get(name);
        // Only a miss that has never been tried reaches createImage; a cached failure returns null
        // straight away.
        if (cached == null) {
            try {
                cached = Image.createImage("/" + name + ".png");
            } catch (IOException e) {
                // Image.createImage throws IOException when the resource cannot be read, so the
                // failure is cached as Boolean.FALSE.
                cached = Boolean.FALSE;
            }
            images.put(name, cached);
        }
        return cached instanceof Image ? (Image) cached : null;
    }

    /**
     * Icon 0 is the small "cancel" icon.
     */
    public final Image getImage(int icon) {
        return getImage("cancel");
    }

    /**
     * As getImage, the name may start with "/".
     */
    public final Image loadImage(String name) {
        // The leading '/' is dropped because getImage adds one itself.
        return getImage(name.startsWith("/") ? name.substring(1) : name);
    }

    /**
     * Nearest-neighbour scaling.
     */
    public static Image scale(Image image, int width, int height) {
        // Null images, non-positive sizes and same-size requests come back as given.
        if (image == null || width <= 0 || height <= 0
                || (image.getWidth() == width && image.getHeight() == height)) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] source = new int[w * h];
        image.getRGB(source, 0, w, 0, 0, w, h);
        int[] target = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Each target pixel takes the source pixel at the proportional position, e.g. a
            // 100-wide source scaled to 50 reads column 20 for target column 10.
            int row = (y * h / height) * w;
            for (int x = 0; x < width; x++) {
                target[y * width + x] = source[row + x * w / width];
            }
        }
        // The result keeps the source alpha since processAlpha is true.
        return Image.createRGBImage(target, width, height, true);
    }

    /**
     * Scaled down to at most 80 % of the screen width.
     */
    public static Image toDisplayImage(Image image) {
        // Example: on a 240-pixel screen the limit is 192, so a 300×150 image becomes 192×96;
        // narrower images are returned untouched.
        int max = MainCanvas.getScreenWidth() * 8 / 10;
        if (image.getWidth() <= max) {
            return image;
        }
        return scale(image, max, image.getHeight() * max / image.getWidth());
    }

    public static Image createGradient(int width, int height, int top, int bottom) {
        // Sizes are raised to at least 1 because a mutable image cannot be zero-sized.
        Image image = Image.createImage(Math.max(1, width), Math.max(1, height));
        fillGradient(image.getGraphics(), 0, 0, width, height, top, bottom);
        return image;
    }

    /**
     * A vertical gradient, one line per row.
     */
    public static void fillGradient(Graphics g, int x, int y, int width, int height, int top, int bottom) {
        for (int row = 0; row < height; row++) {
            // Each channel is blended separately from the top colour at the first row to the
            // bottom colour at the last row.
            int r = blend((top >> 16) & 0xff, (bottom >> 16) & 0xff, row, height);
            int gr = blend((top >> 8) & 0xff, (bottom >> 8) & 0xff, row, height);
            int b = blend(top & 0xff, bottom & 0xff, row, height);
            g.setColor(r, gr, b);
            g.drawLine(x, y + row, x + width - 1, y + row);
        }
    }

    private static int blend(int from, int to, int step, int steps) {
        // Example: from 0 to 255 over 3 rows gives 0, 127 and 255; a single row keeps the top
        // value.
        return steps < 2 ? from : from + (to - from) * step / (steps - 1);
    }

    /**
     * The image repeated to the right over width pixels.
     */
    public static void drawTiled(Image image, int x, int y, int width, Graphics g) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // The clip is narrowed to the strip, so the last tile is cut at the width; the caller's
        // clip is restored afterwards.
        g.clipRect(x, y, width, image.getHeight());
        for (int left = x; left < x + width; left += image.getWidth()) {
            g.drawImage(image, left, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(cx, cy, cw, ch);
    }

    public static boolean canCapturePhoto() {
        // The test is on the platform property being exactly "true".
        return "true".equals(System.getProperty("supports.video.capture"));
    }

    // ---------------------------------------------------------------- rich text

    /**
     * Breaks markup text into rows that fit the width, at spaces where possible and at line
     * breaks always. A colour in force at a break is carried to the next row.
     */
    public final String[] wrapText(String text, int width, Network network, int style) {
        Vector rows = new Vector();
        // carry holds the colour tag in force at the end of the previous row; each new row starts
        // with it so the colour continues.
        String carry = "";
        int start = 0;
        // The "<=" makes empty text yield one empty row and a trailing newline yield a final row
        // holding only the carried tag.
        while (start <= text.length()) {
            int newline = text.indexOf('\n', start);
            String paragraph = text.substring(start, newline == -1 ? text.length() : newline);
            StringBuffer row = new StringBuffer(carry);
            // rowLength is the carried tag's length, so a row longer than it holds real content
            // and may be broken before the next piece.
            int rowLength = carry.length();
            int pos = 0;
            while (pos < paragraph.length()) {
                int end = nextPiece(paragraph, pos);
                String piece = paragraph.substring(pos, end);
                if (row.length() > rowLength && measureWidth(row.toString() + piece, network, style) > width) {
                    String done = row.toString();
                    rows.addElement(done);
                    carry = lastColor(done, carry);
                    row = new StringBuffer(carry);
                    rowLength = carry.length();
                    // The space that led the piece is dropped when it starts a new row.
                    if (piece.startsWith(" ")) {
                        piece = piece.substring(1);
                    }
                }
                if (row.length() == rowLength && piece.length() > 1 && measureWidth(carry + piece, network, style) > width) {
                    // a word longer than the row is cut where it stops fitting
                    int cut = 1;
                    // The cut is the longest prefix that still fits, and at least one character,
                    // so rows always make progress.
                    while (cut < piece.length() && measureWidth(carry + piece.substring(0, cut + 1), network, style) <= width) {
                        cut++;
                    }
                    // Markup tags are never cut; an oversized tag is appended whole and the row
                    // may exceed the width.
                    if (piece.charAt(0) != '`') {
                        rows.addElement(carry + piece.substring(0, cut));
                        // The rest of the word is put back in front of the paragraph and measured
                        // again from the start.
                        paragraph = piece.substring(cut) + paragraph.substring(end);
                        pos = 0;
                        continue;
                    }
                }
                row.append(piece);
                pos = end;
            }
            rows.addElement(row.toString());
            carry = lastColor(row.toString(), carry);
            if (newline == -1) {
                break;
            }
            start = newline + 1;
        }
        String[] result = new String[rows.size()];
        rows.copyInto(result);
        return result;
    }

    /**
     * End of the piece starting at pos: a markup tag, or a word with the space before it.
     */
    private static int nextPiece(String text, int pos) {
        // A tag runs from one backtick to the next; an unclosed tag runs to the end of the text.
        if (text.charAt(pos) == '`') {
            int close = text.indexOf('`', pos + 1);
            return close == -1 ? text.length() : close + 1;
        }
        int end = pos + 1;
        // Example: in "hi there" the pieces are "hi" and then " there", each word carrying its
        // leading space.
        while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '`') {
            end++;
        }
        return end;
    }

    /**
     * The last colour tag of the row, or the previous one when the row has none.
     */
    private static String lastColor(String row, String previous) {
        String color = previous;
        int pos = row.indexOf('`');
        while (pos != -1) {
            int close = row.indexOf('`', pos + 1);
            if (close == -1) {
                break;
            }
            // Only tags whose first character after the backtick is 'c' count as colours; for a
            // row with two such tags the second is returned.
            if (close > pos + 1 && row.charAt(pos + 1) == 'c') {
                color = row.substring(pos, close + 1);
            }
            pos = row.indexOf('`', close + 1);
        }
        return color;
    }

    /**
     * Width of a markup text.
     */
    public final int measureWidth(String text, Network network, int style) {
        // The markup is turned into one token line by RichText and measured with the font of the
        // given style.
        return measureWidth(new RichText(text, network).toLines(true), style);
    }

    /**
     * Width of one line of tokens.
     */
    public final int measureWidth(Object[] line, int style) {
        Font font = getFont(style);
        int width = 0;
        for (int i = 0; i < line.length; i++) {
            if (line[i] instanceof String) {
                // Integer colour tokens take no width; only strings and icons are added up.
                width += font.stringWidth((String) line[i]);
            } else if (line[i] instanceof Drawable) {
                width += ((Drawable) line[i]).getWidth();
            }
        }
        return width;
    }

    /**
     * Height of one line of tokens: the font height, or a taller icon's.
     */
    public final int measureHeight(Object[] line, int style) {
        // Example: with a 16-pixel font and a 24-pixel icon the line is 24 high.
        int height = getFontHeight(style);
        for (int i = 0; i < line.length; i++) {
            if (line[i] instanceof Drawable) {
                height = Math.max(height, ((Drawable) line[i]).getHeight());
            }
        }
        return height;
    }

    public final int getScrollStep(int style) {
        return getFontHeight(style);
    }

    /**
     * The colour text is drawn in until a colour token says otherwise.
     */
    public final void setColor(int color) {
        paintColor = color;
    }

    /**
     * Draws one line of tokens; x is the centre when centered, y the middle when vCenter. Returns
     * the height of the line.
     */
    public final int drawLine(Graphics g, Object[] line, int x, int y, boolean centered, boolean vCenter, int style) {
        int height = measureHeight(line, style);
        if (centered) {
            // Centring shifts x left by half the measured width of the same tokens.
            x -= measureWidth(line, style) / 2;
        }
        if (vCenter) {
            y -= height / 2;
        }
        Font font = getFont(style);
        g.setFont(font);
        // Each line starts in paintColor; an Integer token changes the colour for the rest of that
        // line only.
        g.setColor(paintColor);
        for (int i = 0; i < line.length; i++) {
            Object token = line[i];
            if (token instanceof String) {
                // Text is centred vertically in the line, e.g. a 16-pixel font on a 24-pixel line
                // is drawn 4 pixels down.
                g.drawString((String) token, x, y + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                x += font.stringWidth((String) token);
            } else if (token instanceof Integer) {
                g.setColor(((Integer) token).intValue());
            } else if (token instanceof Drawable) {
                Drawable icon = (Drawable) token;
                // The colour is saved around the icon's drawing so an icon that changes it does
                // not recolour the following text.
                int color = g.getColor();
                icon.draw(g, x, y + (height - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                g.setColor(color);
                x += icon.getWidth();
            }
        }
        return height;
    }

    public static void cinitclone() {
    }

    public static void clears() {
        // The next getInstance builds a new theme, and getLocale falls back to the platform locale
        // until setLanguage is called again.
        instance = null;
        language = null;
    }
}
