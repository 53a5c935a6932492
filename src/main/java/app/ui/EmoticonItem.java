package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one image, as large as the image (empty without one). Aligned HCENTER it is centred in its
 * parent.
 */
public final class EmoticonItem extends StyledPanel {

    private Image image;
    private final int size;

    public EmoticonItem(String id, Image image, AlertSource listener) {
        this(id, 0, listener);
        this.image = image;
    }

    /**
     * size is the smallest height the item takes, also without an image.
     */
    public EmoticonItem(String id, int size, AlertSource listener) {
        super(id, listener);
        this.size = size;
        insetLeft = 0;
        insetTop = 0;
    }

    /**
     * null removes the image.
     */
    public final void setImage(Image image) {
        this.image = image;
        if (getParent() != null) {
            getParent().recheckLayout();
        }
    }

    public final void onResize(int w) {
        super.onResize(w);
        if (image != null) {
            width = Math.min(w, image.getWidth());
        }
        height = Math.max(size, image == null ? 0 : image.getHeight());
    }

    public final void PAINT(Graphics g) {
        super.PAINT(g);
        if (image != null) {
            g.drawImage(image, posX + width / 2, posY + height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
