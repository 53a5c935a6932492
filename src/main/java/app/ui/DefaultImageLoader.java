/*
 * Sets the bundled "/no_dp.png" image as the owner's pending image on its own thread, then asks
 * the owner's parent to redo its layout.
 */
package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.MessengerApp;

public final class DefaultImageLoader extends Thread {

    private final ImageItem owner;

    DefaultImageLoader(ImageItem owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            synchronized (owner) {
                ImageItem.accessSetPendingImage(owner, Image.createImage("/no_dp.png"));
            }
            // The relayout runs under the app-wide lock and only when the item has a parent. An
            // IOException from loading the resource skips both steps and is dropped.
            synchronized (MessengerApp.getInstance().getLock()) {
                if (owner.getParent() != null) {
                    owner.getParent().recheckLayout();
                }
            }
        } catch (IOException exception) {
        }
    }
}
