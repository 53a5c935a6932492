package app.ui;

import javax.microedition.lcdui.Image;

/**
 * Worker thread that reads a file from the browser and attempts to decode it
 * as an image if it is of an image type and passes the browser's size check.
 */
public final class ImageDecodeThread extends Thread {

    private final FileBrowser loader;
    private final FileNode    request;

    ImageDecodeThread(FileBrowser loader, FileNode request) {
        this.loader  = loader;
        this.request = request;
    }

    @Override
    public final void run() {
        // Collecting first makes the free-memory reading include reclaimable heap.
        System.gc();

        final long freeMemory = Runtime.getRuntime().freeMemory();

        // Allow a read buffer of at most 1/6 of available heap.
        int maxFileSize   = (int) (freeMemory / 6L);
        // Limit for the image check: 1/9 of available heap.
        int maxImageBytes = (int) (freeMemory / 9L);

        // Example: 900 KB free allows a 150 KB read and a 100 KB image limit.
        byte[] data = FileBrowser.readFileBytesFor(loader, request, maxFileSize);

        if (data != null) {
            Image decoded = null;

            // Only type 1 nodes are decoded. Undecodable data still reaches the browser, paired
            // with a null image.
            if (request.getType() == 1
                    && FileBrowser.isJpegWithinLimit(loader, data, maxImageBytes)) {
                try {
                    decoded = Image.createImage(data, 0, data.length);
                } catch (IllegalArgumentException ignored) {
                    // leave decoded == null
                }
            }

            FileBrowser.notifyImageLoaded(loader, data, decoded);
        } else {
            // A failed read still produces exactly one callback, with both values null.
            FileBrowser.notifyImageLoaded(loader, null, null);
        }
    }
}
