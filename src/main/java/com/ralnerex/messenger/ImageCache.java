package com.ralnerex.messenger;

import app.ui.ObjectCache;
import app.ui.RecordCache;
import app.ui.StyledPanel;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Cache for image resources 
 */
public final class ImageCache {

    private final Hashtable pending;
    private final ObjectCache memoryCache;
    private final ObjectCache tempCache;
    private final RecordCache storeCache;
    private final ImageLoader loader;
    private Vector listeners;
    private Image placeholder;
    private Image blankImage;

    /**
     * Constructs the cache.
     *
     * @param storeSize Size of the record store cache
     * @param dataSize Size of the in-memory cache for image data
     */
    private ImageCache(final int storeSize, final int dataSize) {
        // The scaled-image cache is fixed at 50.
        this.tempCache = new ObjectCache(dataSize);
        this.memoryCache = new ObjectCache(50);
        storeCache = new RecordCache(storeSize, "ebuddyimagecache");
        loader = new ImageLoader(this);
        pending = new Hashtable();
        Theme prefs = Theme.getInstance();
        // The placeholder is also the value stored for pending URLs.
        placeholder = prefs.loadImage("/no_dp");
        // Scale the placeholder to nine tenths of the font scale
        placeholder = Theme.scale(placeholder, (StyledPanel.fontScale * 9) / 10, (StyledPanel.fontScale * 9) / 10);
        blankImage = createBlankImage(placeholder.getWidth(), placeholder.getHeight());
        listeners = new Vector();
    }

    /**
     * Constructs the cache with 500 KB for the record store cache and
     * 250 KB for the in-memory image data cache.
     */
    public ImageCache() {
        // 512000 bytes for the record store and 256000 for the in-memory data.
        this(500*1024, 250*1024);
    }

    /**
     * Called when the data for a URL has finished loading. The registered
     * listeners are visited but not notified.
     *
     * @param url URL that finished loading
     */
    private synchronized void notifyListeners(final String url) {
        for (int i=0; i < listeners.size(); i++) {
            listeners.elementAt(i);
        }
    }

    /**
     * Empties the cache.
     */
    public final void clearAll() {
        memoryCache.clear();
        tempCache.clear();
        storeCache.clear();
        pending.clear();
    }

    /**
     * Retrieves an image from the cache.
     *
     * @param url URL of the image to retrieve
     */
    public final Image getImage(final String url) {
        // Never returns null; the placeholder stands in until the data arrives.
        int width = placeholder.getWidth();
        int height = placeholder.getHeight();
        Image img = getImage(url, width, height);
        if (img == null) {
            img = placeholder;
        }
        return img;
    }

    /**
     * Retrieves an image from the cache.
     *
     * @param url URL of the image to retrieve
     */
    private Image getImage(final String url, final int width, final int height) {
        if (url != null) {
            // First check the image cache
            Image img = (Image) memoryCache.get(url) ;
            if (img == null) {
                // Didn't find this image in the memory cache, look in the pending list
                img = (Image) pending.get(url);
            }
            // A pending URL returns the placeholder without being scheduled again.
            if (img != null) {
                return img;
            }
            byte[] data = getBytes(url);
            // Data of one byte or less is treated as unusable and gives the placeholder.
            if (data != null && data.length > 1) {
                try {
                    img = Image.createImage(data, 0, data.length);
                } catch (IllegalArgumentException e) {
                    // Bytes that are no picture, such as an error page, keep the placeholder.
                    memoryCache.put(url, placeholder);
                    return placeholder;
                }
                // Scale the image to the placeholder image size
                img = Theme.scale(img, width, height);
                if (img == null) {
                    return placeholder;
                }
                // Cached at the size asked for, which is the placeholder size.
                memoryCache.put(url, img);
                return img;
            }
        }

        return placeholder;
    }

    /**
     * Retrieves bytes from the cache, scheduling a background load
     * when they are not cached yet.
     *
     * @param url URL of the data to retrieve
     */
    private byte[] getBytes(final String url) {
        if (url == null) {
           throw new IllegalArgumentException("URL can not be null!");
        }
        byte[] data =  (byte[])tempCache.get(url);
        // On a miss, marks the URL pending until storeImageData removes it, then schedules a load.
        if (data == null) {
          pending.put(url, placeholder);
          loader.schedule(url);
        }
        return data;
    }

    private static Image createBlankImage(final int width, final int height) {
        int[] rgba = new int[width * height];
        // Alpha 0xbf is 191 of 255, about 75% opaque; the colour is RGB 240,240,240.
        final int opaque = 0xbf000000;
        final int grey = 240;
        for (int i = 0; i < width * height; i++) {
            // Each pixel is 0xbff0f0f0.
            rgba[i] = opaque | (grey << 16) | (grey << 8) | grey;
        }
        return Image.createRGBImage(rgba, width, height, true);
    }

    public Image getBlankImage() {
        return blankImage;
    }

    static RecordCache getStoreCache(final ImageCache cache) {
        return cache.storeCache;
    }

    /**
     * Returns the fetched data as it is to be put in the record store cache.
     */
    static byte[] prepareData(final ImageCache cache, final byte[] data) {
        // Returns its input unchanged.
        return data;
    }

    /**
     * Stores loaded image data and drops the scaled and pending entries for the URL.
     */
    static void storeImageData(final ImageCache cache, final String url, final byte[] data) {
        cache.tempCache.put(url, data);
        cache.memoryCache.put(url, null);
        // Removed only after the bytes are stored, so a later lookup finds data instead of
        // scheduling again.
        cache.pending.remove(url);
        cache.notifyListeners(url);
    }

}
