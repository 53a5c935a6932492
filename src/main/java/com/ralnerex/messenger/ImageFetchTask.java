package com.ralnerex.messenger;

import app.ui.WebUtils;

/**
 * A background process for fetching image data from the caches or the network.
 */
public final class ImageFetchTask implements Runnable {
    private final String url;
    private final ImageLoader loader;
    private final Integer retries;

    /**
     * retries is the failure count so far, or null for none.
     */
    ImageFetchTask(final ImageLoader loader, final String url, final Integer retries) {
        this.loader = loader;
        this.url = url;
        this.retries = retries;
    }

    public final void run() {
        boolean loaded = false;
        try {
            // Checks the persistent cache first.
            byte[] data = ImageCache.getStoreCache(ImageLoader.getOwner(loader)).get(url);
            if (data == null) {
                // Didn't find it in the persistent cache, fetch it from the network
                data = WebUtils.fetchBytes(url, true);
                // An empty or null response stores nothing and is not counted as a failure.
                if ((data != null) && data.length > 0) {
                    data = ImageCache.prepareData(ImageLoader.getOwner(loader), data);
                    ImageCache.getStoreCache(ImageLoader.getOwner(loader)).put(url, data);
                    // Set only for a network fetch; it controls the pause below.
                    loaded = true;
                }
            }
            // Data from either source goes to the memory cache, and the URL's failure count is
            // cleared.
            if (data != null) {
                ImageCache.storeImageData(ImageLoader.getOwner(loader), url, data);
                ImageLoader.getFailures(loader).remove(url);
            }
        } catch (Exception e) {
            // Counts failures: null becomes 1, and 2 becomes 3.
            if (retries == null) {
                ImageLoader.getFailures(loader).put(url, new Integer(1));
            } else {
                ImageLoader.getFailures(loader).put(url, new Integer(retries.intValue() + 1));
            }
        }

        // Done! Clean up.
        ImageLoader.getQueue(loader).removeElement(url);

        // Pause briefly after a fetch from the network.
        if (loaded) {
            try {
                // Pauses two seconds only after a network fetch, spacing out network loads on this
                // thread.
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                // If we were interrupted ignore the error.
            }
        }
    }

}
