/*
 * Lays out a boxed, scrollable panel and paints it. Any change to offset, width or content height
 * calls layoutPanel, which fits the height to the screen, bottom-aligns the panel unless its
 * position is fixed, and restarts the slide-in. Each paint shrinks slideOffset and then draws, in
 * order, the background fill, the content, the border, the arrow and the scrollbar. Dragging and
 * the UP and DOWN keys change the inherited scrollY, which paint then reads to place the thumb.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Theme;

/**
 * The ScrollPanel draws its content in a rounded box with an optional arrow
 * below it and a scrollbar, letting the user scroll the content with a drag
 * motion or with the up and down keys. Unless its position is fixed it is
 * placed directly above the parent's command bar.
 **/
public class ScrollPanel extends Item2 {

	/**
	 * Used only to read the root's bar height when placing the panel; when null, posY is left as
	 * it is.
	 */
	private final Desktop parent;
	private int lastDragY;
	/**
	 * Vertical translation applied while painting. layoutPanel sets it to the full height, and
	 * each paint halves it.
	 */
	protected int slideOffset;
	protected boolean animating;
	private int gradientStart;
	private int gradientEnd;
	private int solidColor;
	private int gradientHeight;
	private int arrowPos;
	private int darkColor;
	private int lightColor;
	protected int extraHeight;
    private boolean dirty;
    private boolean positionFixed;
	private Theme metrics;
	private boolean showBorder;
	/**
	 * Pixels reserved below the box for the arrow: 5 when arrowPos is positive, otherwise 1.
	 */
	private int arrowSpace;
	private int thumbOffset;
	private int thumbHeight;
	
	public ScrollPanel(String id, AlertSource callback, Desktop parent) {
		super(id, callback);
		gradientStart = 0x00ffffff;
		gradientEnd = 0x00ffffff;
		solidColor = 0x00ffffff;
		gradientHeight = 0;
		arrowPos = -1;
		arrowSpace = 5;
		darkColor = 0;
		lightColor = 0x00ffffff;
		extraHeight = 0;
		dirty = false;
		setFocusable(false);
		positionFixed = false;
		this.parent = parent;
		insetLeft = 3;
		insetTop = 3;
		showBorder = true;
		metrics = Theme.getInstance();
		// Slide-in animation is enabled only when the theme's fps property is above 10.
		animating = Integer.parseInt(metrics.getProperty("fps")) > 10;
	}
	
	/**
	 * Does not relayout, so a changed arrowSpace affects the height only at the next layoutPanel.
	 */
	public final void setColors(int gradientStart, int gradientEnd, int solidColor, int gradientHeight, int darkColor, int lightColor, int arrowPos) {
	    this.gradientStart = gradientStart;
	    this.gradientEnd = gradientEnd;
	    this.solidColor = solidColor;
	    this.gradientHeight = gradientHeight;
	    this.darkColor = darkColor;
	    this.lightColor = lightColor;
	    this.arrowPos = arrowPos;
	    if(arrowPos > 0) {
	        arrowSpace = 5;
	    } else {
	        arrowSpace = 1;
	    }
	}
	
	/**
	 * Example: with screen 320, header bar 20, softkey area 30, arrowSpace 5 and extraHeight 0,
	 * maxHeight is 320-20-30-6-5-0 = 259, and the panel height becomes the clamped content height
	 * plus 11.
	 */
	protected void layoutPanel() {
		contentWidth = width - 3 - insetLeft;
		int headerHeight = 0;
        int sk_height = 0;
        // Before the app exists, both bars count as zero height.
        if (MessengerApp.isCreated()) {
            headerHeight = MessengerApp.getInstance().getScreenManager().getRoot().getBarHeight();
            sk_height = MessengerApp.getInstance().getScreenManager().getLayoutManager().getHeight();
        }
		int maxHeight = MainCanvas.getScreenHeight() - headerHeight - sk_height - 6 - arrowSpace - extraHeight;
        // scrollHeight must be recomputed here before it is read as the natural content height.
        recheckLayout();
	    contentHeight = scrollHeight;
		if(contentHeight > maxHeight) {
			contentHeight = maxHeight;
		}
		height = contentHeight + 6 + arrowSpace;
		if(!positionFixed && parent != null) {
			posY = MainCanvas.getScreenHeight() - parent.getRoot().getBarHeight() - height;
		}
		if(animating) {
			// This restarts the slide only while animating is still true. Once a slide has
			// finished, relayouts no longer animate.
			slideOffset = height;
		}
	}
	
	public final void setOffsetX(int offsetX) {
		super.setOffsetX(offsetX);
		layoutPanel();
	}
	
	public final void setOffsetY(int offsetY) {
		super.setOffsetY(offsetY);
		layoutPanel();
	}

	public final void setWidth(int width) {
		super.setWidth(width);
		layoutPanel();
	}

    public final void setContentHeight(int height) {
        super.setContentHeight(height);
        layoutPanel();
    }
	
	public void pointerEvent(int x, int y, int type) {
		boolean handled = true;
		// A press only records the start point. Because handled stays true, the press is still
		// passed to the parent class, but drags are not.
		if(scrollable && scrollHeight > contentHeight && scrollHeight > 0) {
			if(type == 1) {
				Desktop.activePanel = getParentPanel();
				lastDragY = y;
			} else if(type == 2) {
				// Dragging scrolls opposite to the finger, clamped to 0..scrollHeight-contentHeight.
				// At either limit lastDragY is kept, so later moves are measured from the last
				// unclamped point.
				scrollY -= (y - lastDragY);
				if(scrollY < 0) {
					scrollY = 0;
				} else if(scrollY > (scrollHeight - contentHeight)) {
					scrollY = scrollHeight - contentHeight;
				} else {
					lastDragY = y;
				}
				Desktop.activePanel = getParentPanel();
				handled = false;
			}
		}
		if(handled) {
			super.pointerEvent(x, y, type);
		}
	}
	
	public void PAINT(Graphics g) {
		if(animating) {
			if(slideOffset != 0) {
				// Example: 100 becomes 50, 25, 13, 7, 4, 2, then 1, which is snapped to 0. The
				// paint after that turns animating off.
				slideOffset -= (slideOffset / 2);
				if(Math.abs(slideOffset) < 2) {
					slideOffset = 0;
				}
			} else {
				animating = false;
			}
			// Undone by the matching translate at the end of PAINT.
			g.translate(0, slideOffset);
		}
		// With no usable top band, the fill is either one solid fill or a single gradient to
		// solidColor. Otherwise a gradientHeight band is drawn first, and the rest fades or fills
		// to solidColor.
		if(gradientStart == gradientEnd || gradientHeight < 1) {
			if(gradientStart == solidColor) {
			    g.setColor(gradientStart);
			    g.fillRect(posX + insetLeft, posY + insetTop, contentWidth, contentHeight);
			} else {
			    Theme.fillGradient(g, posX + insetLeft, posY + insetTop, contentWidth, contentHeight, gradientStart, solidColor);
			}
		} else {
		    Theme.fillGradient(g, posX + insetLeft, posY + insetTop, contentWidth, gradientHeight, gradientStart, gradientEnd);
			if(gradientEnd == solidColor) {
			    g.setColor(solidColor);
			    g.fillRect(posX + insetLeft, posY + insetTop + gradientHeight, contentWidth, contentHeight - gradientHeight);
			} else {
			    Theme.fillGradient(g, posX + insetLeft, posY + insetTop + gradientHeight, contentWidth, contentHeight - gradientHeight, gradientEnd, solidColor);
			}
		}
	    super.PAINT(g);
		if(showBorder) {
		    g.setColor(lightColor);
		    // Two light rounded rectangles sit inside a dark outer one, all ending above the
		    // arrowSpace strip.
		    g.drawRoundRect(posX + 2, posY + 2, width - 5, (height - arrowSpace) - 5, 10, 10);
		    g.setColor(lightColor);
		    g.drawRoundRect(posX + 1, posY + 1, width - 3, (height - arrowSpace) - 3, 12, 12);
	        g.setColor(darkColor);
	        g.drawRoundRect(posX, posY, width - 1, (height - arrowSpace) - 1, 14, 14);
		} else {
            g.setColor(lightColor);
            g.drawRect(posX + 2, posY + 2, width - 5, (height - arrowSpace) - 5);
		}
	    if(arrowPos != -1) {
	        // arrowPos picks an x position in sixths of the width: 1 gives width/6 and 2 gives
	        // width/2. For example, width 240 with arrowPos 2 puts the arrow at posX+120.
	        int aPos = posX + width * ((arrowPos << 1) - 1) / 6;
	        int aTop = posY + height - 6;
	        g.setColor(solidColor);
	        // Paints over the bottom border where the arrow joins the box.
	        g.fillRect(aPos + 2, aTop - 2, 8, 4);
	        g.setColor(darkColor);
	        g.drawLine(aPos, aTop, aPos + 5, aTop + 5);
	        g.drawLine(aPos + 6, aTop + 5, aPos + 11, aTop);
	        g.setColor(lightColor);
	        g.drawLine(aPos, aTop - 1, aPos + 5, aTop + 4);
	        g.drawLine(aPos + 6, aTop + 4, aPos + 11, aTop - 1);
	        g.drawLine(aPos, aTop - 2, aPos + 5, aTop + 3);
	        g.drawLine(aPos + 6, aTop + 3, aPos + 11, aTop - 2);
	        g.drawLine(aPos + 1, aTop - 2, aPos + 5, aTop + 2);
	        g.drawLine(aPos + 6, aTop + 2, aPos + 10, aTop - 2);
	    }
		if(scrollable && scrollHeight > contentHeight && scrollHeight > 0) {
			g.setColor(0x999999);
			int sX = posX + width - 3;
			int sY = posY + insetTop;
			g.drawLine(sX, sY, sX, sY + contentHeight);
			g.setColor(0xe0e0e0);
			g.drawLine(sX - 1, sY, sX - 1, sY + contentHeight - 1);
			
			// Thumb height is contentHeight squared over scrollHeight, with a floor of a sixteenth of
			// the screen. A 200-pixel view over 400 pixels gives 100; on a 320-pixel screen the
			// floor is 20.
			thumbHeight = (contentHeight * contentHeight) / scrollHeight;
			if(thumbHeight < (MainCanvas.getScreenHeight () >> 4)) {
				thumbHeight = MainCanvas.getScreenHeight () >> 4;
			}
			// Never zero here, since scrollHeight exceeds contentHeight.
			int sN = scrollHeight - contentHeight;
			// Example: contentHeight 200, thumb 100, scrollY 100 and sN 200 give an offset of
			// (100*100)/200 = 50.
			thumbOffset = ((contentHeight - thumbHeight) * scrollY) / sN;
			g.setColor(0xffffff);
			g.fillRect(sX - 3, sY + 1, 3, contentHeight - 1);
			g.setColor(0x0);
			for(int n = 1; n < 4; ++n) {
				g.drawLine(sX - n, sY + thumbOffset, sX - n, sY + thumbOffset + thumbHeight);
			}
			g.setColor(0xaaaaaa);
			g.drawLine(sX - 4, sY, sX - 4, sY + contentHeight - 1);
		}
		if(animating) {
			g.translate(0, -slideOffset);
		}
	}

	/**
	 * Passing true replaces the rounded border with a single light rectangle.
	 */
	public final void hideBorder(boolean border) {
	    showBorder = !border;
	}

	public boolean handleCommand(int keyCode, int action) {
		if((action == Canvas.UP || action == Canvas.DOWN) && scrollHeight > contentHeight) {
			// UP and DOWN move by at most half the view and half the overflow, so a 100-pixel
			// view over 150 pixels moves by 25. They return false whenever the content overflows;
			// everything else returns true.
			int maxJump = Math.min(contentHeight / 2, (scrollHeight - contentHeight) / 2);
			if(action == Canvas.UP && scrollY > 0) {
				// The argument is the view's midpoint in content coordinates, moved up or down by
				// maxJump.
				scrollTo(contentHeight / 2 + scrollY - maxJump);
			} else if(action == Canvas.DOWN && scrollY + contentHeight < scrollHeight) {
				scrollTo(contentHeight / 2 + scrollY + maxJump);
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Takes effect at the next layoutPanel.
	 */
	public final void setPositionFixed(boolean positionFixed) {
	    this.positionFixed = positionFixed;
	}
}
