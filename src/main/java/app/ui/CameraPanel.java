package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Theme;

import lib.Connector;
import lib.Display;

/**
 * The camera view, content of screens 15 (own picture) and 20 (picture for a chat). start shows
 * the platform's capture player on a CanvasView; capture takes a snapshot, goes back to the
 * messenger's canvas and reports the given id with a thumbnail of the picture.
 */
public final class CameraPanel extends StyledPanel {

    private final CanvasView view;
    private Player player;
    private byte[] imageData;
    private Image thumbnail;
    private Contact contact;

    public CameraPanel(String id, AlertSource listener) {
        super(id, listener);
        view = new CanvasView(this);
    }

    /**
     * Without a camera the messenger's canvas stays shown, with this screen's Back key.
     */
    public final void start() {
        stop();
        close();
        try {
            player = Manager.createPlayer("capture://video");
            // A platform whose media manager has no capture player may offer it as a connection.
            if (player == null) {
                player = (Player) Connector.open("capture://video");
            }
            player.realize();
            VideoControl video = (VideoControl) player.getControl("VideoControl");
            video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, view);
            video.setDisplayFullScreen(true);
            video.setVisible(true);
            player.start();
            Display.getDisplay(AppMIDlet.getInstance()).setCurrent(view);
        } catch (IOException e) {
            stop();
        } catch (MediaException e) {
            stop();
        } catch (RuntimeException e) {
            stop();
        }
    }

    /**
     * Ends the camera and shows the messenger's canvas again.
     */
    public final void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(MessengerApp.getInstance().getDisplay());
    }

    /**
     * Takes the picture and reports id with the thumbnail as attachment. A failed snapshot stops
     * the camera and reports nothing.
     */
    public final void capture(String id) {
        if (player == null) {
            return;
        }
        try {
            VideoControl video = (VideoControl) player.getControl("VideoControl");
            imageData = video.getSnapshot(null);
            thumbnail = Theme.toDisplayImage(Image.createImage(imageData, 0, imageData.length));
        } catch (MediaException e) {
            imageData = null;
        } catch (RuntimeException e) {
            imageData = null;
        }
        stop();
        if (imageData != null) {
            listener.onEvent(new UiEvent(this, 1, id, thumbnail));
        }
    }

    /**
     * Drops the picture taken, once it is sent or discarded.
     */
    public final void close() {
        imageData = null;
        thumbnail = null;
    }

    public final byte[] getImageData() {
        return imageData;
    }

    public final int getImageSize() {
        return imageData != null ? imageData.length : 0;
    }

    public final Image getThumbnail() {
        return thumbnail;
    }

    public final Contact getContact() {
        return contact;
    }

    public final void setContact(Contact contact) {
        this.contact = contact;
    }
}
