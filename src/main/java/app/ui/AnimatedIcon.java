/*
 * Holds one icon cut from a packed image and paints it, one frame at a time when it is a strip.
 * The constructor parses the crop spec out of the path. draw() paints the frame through a narrowed
 * clip; while no image is held, draw() enqueues the icon so that load() builds the cropped,
 * transparent image. Every draw stamps lastDrawTime, which expireIfStale() compares against to
 * drop the image, and the next draw then queues a reload. Separately, a per-Network string slot
 * table keeps the first value written for each network.
 */
package app.ui;

import com.ralnerex.messenger.BackgroundTaskQueue;
import com.ralnerex.messenger.DataFileLoader;
import com.ralnerex.messenger.Network;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Icon cut from a larger image, optionally animated as a horizontal strip of frames of equal
 * width. BackgroundTaskQueue loads the image lazily from the data packs, and it is dropped after
 * five minutes without a draw.
 */
public final class AnimatedIcon implements Drawable {

    private final String path;
    private final int cropX;
    private final int cropY;
    private final int frameWidth;
    private final int height;
    private boolean animated = true;
    private int frameCount;
    private int currentFrame;
    private Image image;
    private long lastDrawTime = 0L;
    /**
     * One slot per Network ordinal, sized by Network.getCount(). getValue reads a slot, and
     * setValue fills each slot at most once.
     */
    private String[] cachedValues = new String[Network.getCount()];

    /**
     * The spec follows the last '/' as x:y:width:height:frames. For example,
     * "icons/sheet/0:20:16:16:4" gives path "icons/sheet", cropX 0, cropY 20, frameWidth 16,
     * height 16 and 4 frames. Each search for the next ':' starts two characters past the previous
     * one, so each field needs at least one digit. Without a '/', the whole string is the path,
     * with a single 20x20 frame at the origin.
     */
    public AnimatedIcon(String imagePath) {
        final int lastDelim = imagePath.lastIndexOf('/');
        if (lastDelim != -1) {
            this.path = imagePath.substring(0, lastDelim);
            final int nextDelim1 = imagePath.indexOf(':', lastDelim + 1);
            cropX = Integer.parseInt(imagePath.substring(lastDelim + 1, nextDelim1));
            final int nextDelim2 = imagePath.indexOf(':', nextDelim1 + 2);
            cropY = Integer.parseInt(imagePath.substring(nextDelim1 + 1, nextDelim2));
            final int nextDelim3 = imagePath.indexOf(':', nextDelim2 + 2);
            frameWidth = Integer.parseInt(imagePath.substring(nextDelim2 + 1, nextDelim3));
            final int nextDelim4 = imagePath.indexOf(':', nextDelim3 + 2);
            height = Integer.parseInt(imagePath.substring(nextDelim3 + 1, nextDelim4));
            frameCount = Integer.parseInt(imagePath.substring(nextDelim4 + 1));
        } else {
            this.path = imagePath;
            cropX = 0;
            cropY = 0;
            frameCount = 1;
            frameWidth = 20;
            height = 20;
        }
    }

    /**
     * The image is always drawn with its top-left corner at x,y; the anchor argument is not read.
     * The draw time is stamped before the null check, so a draw that only queues a load still
     * counts as use.
     */
    public final void draw(Graphics g, int x, int y, int anchor) {
        lastDrawTime = System.currentTimeMillis();
        if (image != null) {
            if (frameCount > 1) {
                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();
                // The clip becomes the intersection with a column frameWidth wide at x. The strip
                // is then shifted left so that only the chosen frame shows, and the saved clip is
                // restored afterwards.
                g.clipRect(x, cy, frameWidth, ch);
                if (animated) {
                    // Each frame lasts 256 ms. Example: at 1300 ms elapsed, 1300>>8 is 5, and 5%4
                    // gives frame 1, so the strip is drawn at x-16 for 16-pixel frames.
                    currentFrame = (MainCanvas.getElapsedMillis() >> 8 & 0xFFFF) % frameCount;
                }
                if (image != null) {
                    g.drawImage(image, x - frameWidth * currentFrame, y, Graphics.LEFT | Graphics.TOP);
                }
                g.setClip(cx, cy, cw, ch);
            } else {
                if (image != null) {
                    g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
                }
            }
        } else {
            // Each draw made while the image is null enqueues the icon again.
            BackgroundTaskQueue.getInstance().enqueue(this);
        }
    }

    /**
     * If the image is already held, nothing happens. When the source fits within the strip, it is
     * used uncropped. When DataFileLoader returns null, image stays null, so the next draw
     * enqueues again.
     */
    public final void load() {
        if (this.image == null) {
            Image backbuf = DataFileLoader.getImage(path);
            int stripWidth = this.frameWidth * this.frameCount;
            // Crops the strip of all frames only when the source is larger than it. The area is
            // first filled with a marker colour, and any pixel still holding it afterwards becomes
            // fully transparent.
            if (backbuf != null && (backbuf.getWidth() > stripWidth || backbuf.getHeight() > this.height)) {
                image = Image.createImage(stripWidth, this.height);
                Graphics g = image.getGraphics();
                g.setColor(0xffffffee);
                g.fillRect(0, 0, stripWidth, this.height);
                g.drawImage(backbuf, -cropX, -cropY, Graphics.LEFT | Graphics.TOP);

                // turn the fill colour transparent
                int[] buf = new int[stripWidth * this.height];
                // The scan length equals stripWidth, so buf holds the rows back to back.
                image.getRGB(buf, 0, stripWidth, 0, 0, stripWidth, this.height);
                for (int i = 0; i < buf.length; i++) {
                    if (buf[i] == 0xffffffee) {
                        buf[i] = 0;
                    }
                }
                // With processAlpha true, the zeroed pixels have alpha 0 and so show as
                // transparent.
                image = Image.createRGBImage(buf, stripWidth, this.height, true);
            } else {
                image = backbuf;
            }
        }
    }

    /**
     * Staleness means more than 300000 ms since the last draw. The method keeps returning true for
     * as long as the icon stays undrawn, even after the image has been dropped.
     */
    public final boolean expireIfStale() {
        if (System.currentTimeMillis() - lastDrawTime > 5L * 60L * 1000L) {
            image = null;
            return true;
        }
        return false;
    }

    public final int getWidth() {
        return frameWidth;
    }

    public final int getHeight() {
        return height;
    }

    public final String getValue(Network p) {
        return cachedValues[p.getOrdinal()];
    }

    /**
     * The first value stored wins. A later call returns false and leaves the slot unchanged.
     */
    public final boolean setValue(Network p, String value) {
        if (cachedValues[p.getOrdinal()] != null) {
            return false;
        }
        cachedValues[p.getOrdinal()] = value;
        return true;
    }
}
