package com.ralnerex.messenger;

import app.ui.AnimatedIcon;
import app.ui.WebUtils;

import java.util.Vector;

/**
 * Rewrites outgoing text for a network whose emoticon codes differ from the common ones: each
 * common code (the one a pack gives every network) becomes the network's own code for the same
 * emoticon.
 */
public final class NetworkTextFilter {

    private final Network network;

    private NetworkTextFilter(Network network) {
        this.network = network;
    }

    public static NetworkTextFilter forNetwork(Network network) {
        return new NetworkTextFilter(network);
    }

    public String filter(String text) {
        Vector icons = DataFileLoader.getEmoticons();
        StringBuffer out = new StringBuffer();
        int pos = 0;
        while (pos < text.length()) {
            String from = null;
            String to = null;
            for (int n = 0; n < icons.size(); n++) {
                AnimatedIcon icon = (AnimatedIcon) icons.elementAt(n);
                String common = icon.getValue(Network.unknown);
                String own = icon.getValue(network);
                if (common != null && own != null && !common.equals(own) && text.startsWith(common, pos)
                        && (from == null || common.length() > from.length())) {
                    from = common;
                    to = own;
                }
            }
            if (from != null) {
                out.append(to);
                pos += from.length();
            } else {
                out.append(text.charAt(pos++));
            }
        }
        return out.toString();
    }

    /**
     * The part of a pack's address after EmoticonLoader.emoticonPath: the pack file name, with
     * the characters a URL cannot hold escaped. Null when the network has no extra pack.
     */
    public static String resolvePackUrl(String packId) {
        return packId != null ? WebUtils.urlEncode(packId) : null;
    }
}
