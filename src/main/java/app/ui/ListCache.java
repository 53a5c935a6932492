/*
 * Caches rendered text for one list entry. Contacts get three slots and any other source gets one.
 * Each slot is rebuilt lazily on demand when it is marked dirty or empty.
 */
package app.ui;

import com.ralnerex.messenger.RichText;

/**
 * Caches the text lines rendered for a list entry.
 */

public final class ListCache {

    private Object[][] cache;
    private int cachedWidth;
    /**
     * One dirty flag per possible slot, even when only one slot exists. All three are set by
     * invalidate.
     */
    private boolean[] dirty = new boolean[] { true, true, true };
    private final Cacheable source;

    public ListCache(Cacheable data) {
        this.source = data;
        // cache[0] - the label
        // cache[1] - the title line
        // cache[2] - the contact label
        cache = data instanceof Contact ? new Object[3][] : new Object[1][];
    }

    public final Object[] getCached(int width, boolean lifestream, int index) {
        // An index beyond the slots, such as 1 or 2 for a non-contact source, gets a single empty
        // line instead of an exception.
        if (cache.length <= index) {
            return new String[] { "" };
        }
        if (index == 1) {
            // Slots 1 and 2 do not depend on width, so only invalidate or a null slot rebuilds
            // them.
            if ((dirty[index] || (cache[index] == null)) && (source instanceof Contact)) {
                cache[1] = new RichText(new StringBuffer().append(" ").append(((Contact) source).getShownName())
                        .toString(), ((Contact) source).getAccount().getProvider()).toLines(true);
                dirty[index] = false;
            }
        }
        if (index == 2) {
            if ((dirty[index] || (cache[index] == null)) && (source instanceof Contact)) {
                cache[2] = new RichText(LabelCache.buildLabel((Contact) source, true), ((Contact) source)
                        .getAccount().getProvider()).toLines(true);
                dirty[index] = false;
            }
        }
        if (index == 0) {
            // Slot 0 is also rebuilt whenever the width differs from the last build. The
            // lifestream flag is not part of this check, so a call that changes only that flag
            // gets the cached lines.
            if (dirty[index] || (width != cachedWidth) || (cache[index] == null)) {
                cache[0] = LabelCache.formatText(source, width, lifestream);
                cachedWidth = width;
                dirty[index] = false;
            }
        }
        return cache[index];
    }

    public final void invalidate() {
        // A fresh array sets all flags, so the next getCached rebuilds each slot it is asked for.
        dirty = new boolean[] { true, true, true };
    }
}
