package com.ralnerex.messenger;

import app.ui.AnimatedIcon;
import app.ui.ImageSkin;

import java.util.Vector;

/**
 * Turns one line of backtick markup into the tokens Theme measures and draws. A token is a String
 * (text run), an Integer (the colour for the text after it, from `cRRGGBB`) or a Drawable: an
 * ImageSkin for `iNAME` (`iNAME.N` a strip of N frames, `iNAME.N/F` its frame F) or the
 * AnimatedIcon of an emoticon code of the network.
 */
public final class RichText {

    private final String text;
    private final Network network;

    public RichText(String text) {
        this(text, null);
    }

    public RichText(String text, Network network) {
        this.text = text != null ? text : "";
        this.network = network;
    }

    /**
     * The tokens of the line. With emoticons set, the network's emoticon codes in the text runs
     * become their icons; labels pass false and keep the codes as text.
     */
    public Object[] toLines(boolean emoticons) {
        Vector tokens = new Vector();
        int pos = 0;
        int length = text.length();
        while (pos < length) {
            int open = text.indexOf('`', pos);
            int close = open == -1 ? -1 : text.indexOf('`', open + 1);
            // Without a closing backtick the rest is plain text.
            if (close == -1) {
                addText(tokens, text.substring(pos), emoticons);
                break;
            }
            addText(tokens, text.substring(pos, open), emoticons);
            addTag(tokens, text.substring(open + 1, close));
            pos = close + 1;
        }
        Object[] result = new Object[tokens.size()];
        tokens.copyInto(result);
        return result;
    }

    /**
     * The tokens of the first row of text wrapped into width, that is one line that fits.
     */
    public static Object[] layout(int fontStyle, Theme theme, int width, String text, Network network) {
        String[] rows = theme.wrapText(text, width, network, fontStyle);
        return new RichText(rows.length > 0 ? rows[0] : "", network).toLines(true);
    }

    private static void addTag(Vector tokens, String tag) {
        if (tag.length() < 2) {
            return;
        }
        String value = tag.substring(1);
        if (tag.charAt(0) == 'c') {
            try {
                tokens.addElement(new Integer(Integer.parseInt(value, 16)));
            } catch (NumberFormatException e) {
            }
        } else if (tag.charAt(0) == 'i') {
            int dot = value.lastIndexOf('.');
            if (dot == -1) {
                tokens.addElement(new ImageSkin(value, 1));
                return;
            }
            int slash = value.indexOf('/', dot);
            int frames = Integer.parseInt(value.substring(dot + 1, slash == -1 ? value.length() : slash));
            ImageSkin icon = new ImageSkin(value.substring(0, dot), frames);
            if (slash != -1) {
                icon.setAnimate(false);
                icon.setFrameIndex(Integer.parseInt(value.substring(slash + 1)));
            }
            tokens.addElement(icon);
        }
    }

    /**
     * Adds a text run, split around the longest emoticon code found at each place.
     */
    private void addText(Vector tokens, String run, boolean emoticons) {
        if (run.length() == 0) {
            return;
        }
        Vector icons = DataFileLoader.getEmoticons();
        if (!emoticons || network == null || icons.isEmpty()) {
            tokens.addElement(run);
            return;
        }
        int start = 0;
        for (int pos = 0; pos < run.length(); ) {
            AnimatedIcon found = null;
            int foundLength = 0;
            for (int n = 0; n < icons.size(); n++) {
                AnimatedIcon icon = (AnimatedIcon) icons.elementAt(n);
                String code = icon.getValue(network);
                if (code != null && code.length() > foundLength && run.startsWith(code, pos)) {
                    found = icon;
                    foundLength = code.length();
                }
            }
            if (found == null) {
                pos++;
                continue;
            }
            if (pos > start) {
                tokens.addElement(run.substring(start, pos));
            }
            tokens.addElement(found);
            pos += foundLength;
            start = pos;
        }
        if (start < run.length()) {
            tokens.addElement(run.substring(start));
        }
    }
}
