/*
 * Draws a theme image with variants for the focus and disabled states; the image may also be a
 * horizontal strip of equal-width animation frames. The constructor loads the image with its
 * _focus and _disabled variants, setState selects which one draw uses, and draw shows either one
 * frame through a clip or the whole image with an optional white outline.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.Theme;

public final class ImageSkin implements Drawable
{
    private Image normalImage, focusImage, disabledImage;
    private Image currentImage;
    private int width, height;
    private boolean animate;
    private int frameCount, frameIndex;
    private boolean outlined;
    private int type;

    public ImageSkin(String name, int count)
    {
        animate = true;
        type = 0;
        Theme theme = Theme.getInstance();
        normalImage = theme.getImage(name);
        focusImage = theme.getImage(name + "_focus");
        if(focusImage == null)
        {
            focusImage = normalImage;
            // With no focus image, focus is shown by the white box that draw paints instead, and
            // getBorderType reports 2.
            outlined = true;
        }
        disabledImage = theme.getImage(name + "_disabled");
        if(disabledImage == null)
        {
            disabledImage = normalImage;
        }
        currentImage = normalImage;
        frameCount = count;
        if(normalImage != null)
        {
            // Width is one frame: a 64-pixel strip with count 4 gives 16. count must be at least
            // 1.
            width = normalImage.getWidth() / count;
            height = normalImage.getHeight();
        }
        else
        {
            width = 0;
            height = 0;
        }
    }

    public ImageSkin(String name, int count, boolean animate)
    {
        // Forces a single frame and turns the outline off.
        this(name, 1);
        outlined = false;
    }

    public final void setState(int state)
    {
        // The state is kept so draw knows when to paint the focus outline.
        type = state;
        switch(state)
        {
            case 1:
            {
                currentImage = (focusImage != null ? focusImage : normalImage);
                break;
            }
            case 2:
            {
                currentImage = (disabledImage != null ? disabledImage : normalImage);
                break;
            }
            default:
            {
                currentImage = normalImage;
                break;
            }
        }
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    public final int getBorderType()
    {
        return (outlined ? 2 : 0);
    }

    public final void draw(Graphics g, int x, int y, int orient)
    {
        if(frameCount > 1)
        {
            int px = g.getClipX();
            int py = g.getClipY();
            int pw = g.getClipWidth();
            int ph = g.getClipHeight();
            // Clips to one frame width at x, inside the existing clip; the saved clip is restored
            // after drawing.
            g.clipRect(x, py, width, ph);
            if(animate)
            {
                // The frame advances every 256 ms: 1000 ms elapsed gives 3, and with 4 frames that
                // is frame 3. The mask keeps the count non-negative.
                int count = (MainCanvas.getElapsedMillis() >> 8) & 0xFFFF;
                frameIndex = count % frameCount;
            }
            if(currentImage != null)
            {
                // Shifting the strip left by frameIndex * width puts the chosen frame at x.
                g.drawImage(
                        currentImage,
                        x - frameIndex * width,
                        y,
                        Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(px, py, pw, ph);
        }
        else
        {
            if(currentImage != null)
            {
                // Outlined images sit one pixel lower to leave room for the border.
                int iy = y + (outlined ? 1 : 0);
                if((outlined) && (type == 1))
                {
                    // The caller's colour is saved and restored around the white outline.
                    int col = g.getColor();
                    g.setColor(0xffffff);
                    g.fillRect(x, y, currentImage.getWidth(), currentImage.getHeight() + 1);
                    g.drawRect(
                            x - 1,
                            iy,
                            currentImage.getWidth() + 1,
                            currentImage.getHeight() - 2);
                    g.setColor(col);
                }
                g.drawImage(
                        currentImage,
                        x,
                        iy,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public final void setAnimate(boolean animate)
    {
        this.animate = animate;
    }

    /**
     * Only holds while animation is off; otherwise draw recomputes the index.
     */
    public final void setFrameIndex(int i)
    {
        this.frameIndex = i;
    }
}
