/*
 * Runs on its own thread to download the owner's image, decode it, scale it to a square of the
 * owner's image size and hand it back.
 */
package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.Theme;

/**
 * Background thread that fetches and scales the image at the item's URL.
 */
public final class ImageLoadThread extends Thread {

    private final ImageItem owner;

    ImageLoadThread(ImageItem owner) {
        this.owner = owner;
    }

    public final void run() {
        // The URL is read once, and that same value goes to both the apply and the clear calls.
        String url = ImageItem.accessImageUrl(owner);
        try {
            byte[] data = WebUtils.fetchBytes(url, false);
            Image decoded = Image.createImage(data, 0, data.length);
            Image scaled = Theme.scale(decoded, ImageItem.accessImageSize(owner), ImageItem.accessImageSize(owner));
            ImageItem.accessApplyImage(owner, scaled, url);
        } catch (IllegalArgumentException exception) {
            owner.clearImage(url);
        } catch (IOException exception) {
            owner.clearImage(url);
        } catch (SecurityException exception) {
            owner.clearImage(url);
        } finally {
            ImageItem.accessRefreshAfterLoad(owner);
        }
    }
}
