/*
 * A focusable panel shows a caption and one image scaled into a square box, and fetches the image
 * lazily on first paint. With a URL, PAINT draws a spinner and starts one fetch: through the
 * session when a key is set, through a proxied request on devices matching the legacy check, or
 * else on an ImageLoadThread. Without a URL, it starts a DefaultImageLoader that fills
 * pendingImage. Results arrive through setImageData or the static accessors; an image is applied
 * only if its URL still matches, after which the fetch flags are reset and the parent relays out.
 * Image fields are guarded by the item's own lock, and parent relayouts by the application lock.
 */
package app.ui;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.ProtocolHandler;
import com.ralnerex.messenger.Session;
import com.ralnerex.messenger.Theme;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends StyledPanel {
	/**
	 * Set when PAINT starts a URL fetch so that later repaints start no second one; it is reset on
	 * a new URL, a clear, or a finished load.
	 */
	private boolean fetchStarted = false;
	private String imageUrl;
	private Image image;
	private final Drawable spinner;
	/**
	 * Side of the square box in pixels; it sizes the spinner box and is the scale target for
	 * fetched images.
	 */
	private int imageSize;
	/**
	 * Shown when there is no URL; the default loader fills it through accessSetPendingImage.
	 */
	private Image pendingImage;
	private TextBlock label;
	private String title;
	private Contact callback;
	/**
	 * Set by reloadImage; while it is true and there is no URL, PAINT shows the spinner instead of
	 * starting the default loader.
	 */
	private boolean loading = false;
	private boolean labelRemoved = false;
	private boolean ctc;
	private String imageKey;
	private boolean centered = false;

	public ImageItem(String id, String caption, AlertSource parent, int size) {
		super(id, parent);

		imageSize = size;
		if (String.valueOf(3).equals(Theme.getInstance().getProperty("fontsize"))) {
			// The large font setting doubles the box, so 48 becomes 96.
			imageSize <<= 1;
		}
		title = caption;

		setStyle(0);
		setFocusable(true);
		insetLeft = 0;
		insetTop = 2;

		label = new TextBlock("", caption, null);
		label.setFocusable(false);
		label.insetLeft = 4;
		add(label);

		// Click-to-change is offered when file browsing or photo capture is available; it adds a
		// hint to the caption and lets FIRE send an event.
		setCtc(FileBrowser.isSupported() || Theme.canCapturePhoto());

		spinner = new ImageSkin("spinner", 7);
	}

	public final void setCtc(boolean ctc) {
		this.ctc = ctc;
		String caption = title;

		if (ctc) {
			caption = title + " (" + Theme.getInstance().getString("%TXT_CTC%") + ")";
		}

		label.setText(caption);
	}

	public final boolean isCtc() {
		return ctc;
	}

	public final void removeLabel() {
		remove(label);
		labelRemoved = true;
	}

	public final void setCentered(boolean centered) {
		this.centered = centered;
	}

	public final void onResize(int layoutWidth) {
		super.onResize(layoutWidth);

		recheckLayout();
		synchronized (this) {
			int imgHeight;
			if (image != null) {
				imgHeight = image.getHeight();
			} else if (pendingImage != null) {
				imgHeight = pendingImage.getHeight();
			} else {
				imgHeight = spinner.getHeight();
			}

			// Before any image exists, the box is at least imageSize tall, matching the spinner
			// box that PAINT draws.
			if (image == null && pendingImage == null && imgHeight < imageSize) {
				imgHeight = imageSize;
			}

			// Content height is the caption bottom (0 once the caption is removed), plus the image
			// height, plus a 5-pixel gap; the outer height adds 4.
			contentHeight = (labelRemoved ? 0 : label.posY + label.height) + imgHeight + 5;
			height = contentHeight + 4;
		}
	}

	public final synchronized void reloadImage() {
		loading = true;
		// With loading set and no pendingImage, a URL-less item paints the spinner until a load
		// finishes or the item is cleared.
		pendingImage = null;

		synchronized (MessengerApp.getInstance().getLock()) {
			if (getParent() != null) {
				getParent().recheckLayout();
			}
		}
	}

	public final void setImageUrl(String url) {
		synchronized (this) {
			// Setting the same URL again keeps the current image and fetch state.
			if (imageUrl == null || !imageUrl.equals(url)) {
				imageUrl = url;
				image = null;
				fetchStarted = false;

				// pendingImage survives only when the URL becomes null with no reload pending, so
				// the default image stays on screen.
				if (url != null || loading) {
					pendingImage = null;
				}
			}
		}

		// The parent relayout runs after this item's lock is released, under the application lock.
		synchronized (MessengerApp.getInstance().getLock()) {
			if (getParent() != null) {
				getParent().recheckLayout();
			}
		}
	}

	public final void setImageUrl(String url, String key) {
		// The key is stored before the URL, so the fetch that the next paint starts can route by
		// it.
		imageKey = key;
		setImageUrl(url);
	}

	public final synchronized String getImageUrl() {
		return imageUrl;
	}

	public final void setCallback(Contact callback) {
		this.callback = callback;
	}

	public final Contact getCallback() {
		return callback;
	}

	public final void clearImage(final String url) {
		boolean cleared = false;
		synchronized (this) {
			// A null url clears unconditionally; otherwise the item is cleared only if that URL is
			// still current, so a late failure for an old URL does nothing.
			if (url != null && !url.equals(imageUrl)) {
				return;
			}
			imageUrl = null;
			image = null;
			pendingImage = null;
			fetchStarted = false;
			loading = false;
			cleared = true;
		}

		if (cleared) {
			synchronized (MessengerApp.getInstance().getLock()) {
				if (getParent() != null) {
					getParent().recheckLayout();
				}
			}
		}
	}

	private void refreshAfterLoad() {
		synchronized (this) {
			fetchStarted = false;
			loading = false;
		}

		synchronized (MessengerApp.getInstance().getLock()) {
			if (getParent() != null) {
				getParent().recheckLayout();
			}
		}
	}

	private synchronized void applyImage(Image img, String url) {
		// Results for a URL that has since been replaced are dropped.
		if (url == null || !url.equals(imageUrl)) {
			return;
		}
		pendingImage = null;
		image = img;
	}

	public final boolean handleCommand(int keyCode, int action) {
		// FIRE fires event type 1 only when CTC is on and a listener exists. Only that case
		// returns false.
		if (action == Canvas.FIRE && ctc) {
			if (listener != null) {
				listener.onEvent(new UiEvent(this, 1, null));
				return false;
			}
		}

		return true;
	}

	public final void pointerEvent(int x, int y, int type) {
		// Type 1 takes focus, and type 3 on a focused item acts as FIRE.
		if (type == 1 && !isFocused() && isFocusable()) {
			MessengerApp.getInstance().getScreenManager().setFocus(this);
		} else if (type == 3 && isFocused()) {
			handleCommand(-1, Canvas.FIRE);
		}
	}

	public final void PAINT(Graphics g) {
		label.setFontStyle(1);
		if (isFocused()) {
			label.setTextColor(0xFFFFFF);
			label.setFocused(true);
			label.refreshHighlight();
		} else {
			label.setTextColor(0x666666);
			label.setFocused(false);
			label.refreshHighlight();
		}

		super.PAINT(g);

		// The image area starts below the caption plus a 2-pixel gap.
		int y = posY + insetTop + (labelRemoved ? 0 : label.height + 2);
		// In centred mode x starts at mid-width, and half the drawn image's width is subtracted
		// before drawing.
		int x = centered ? width / 2 : posX + insetLeft + 4;

		synchronized (this) {
			if (image != null) {
				if (centered) {
					x -= image.getWidth() / 2;
				}
				// The image sits one pixel in, inside its one-pixel border.
				g.drawImage(image, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(0x666666);
				g.drawRect(x, y, image.getWidth() + 1, image.getHeight() + 1);
			} else if (imageUrl == null) {
				// Without a URL there are three cases: the spinner while reloading, the default
				// loader when no pending image exists yet, or otherwise the pending image with a
				// border.
				if (loading) {
					drawSpinner(g, x, y);
				} else if (pendingImage == null) {
					(new DefaultImageLoader(this)).start();
				} else {
					if (centered) {
						x -= pendingImage.getWidth() / 2;
					}
					g.drawImage(pendingImage, x, y, Graphics.TOP | Graphics.LEFT);
					g.setColor(0x666666);
					g.drawRect(x, y, pendingImage.getWidth() + 1, pendingImage.getHeight() + 1);
				}
			} else {
				drawSpinner(g, x, y);

				// The flag is set under the item lock before any request is made, so each URL gets
				// one fetch until the flag is reset.
				if (!fetchStarted) {
					fetchStarted = true;
					Theme theme = Theme.getInstance();
					boolean legacy = theme.getProperty("series").startsWith("S60")
					        || theme.getProperty("device").startsWith("lg");
					MessengerApp mca = MessengerApp.getInstance();
					Session app = mca.getDialog();

					// A key sends the request through the session at the box size as jpg; failing
					// that, the legacy check with connection state 2 uses a proxied URL request;
					// otherwise a loader thread is started.
					if (imageKey != null && app != null) {
						((ProtocolHandler) mca.getNavigator()).registerFileImage(this);
						app.requestImage(imageUrl, imageKey, imageSize, "jpg");
					} else if (legacy && app != null && app.getConnectionState() == 2) {
						((ProtocolHandler) mca.getNavigator()).registerProxyImage(this);
						app.requestUrl(imageUrl);
					} else {
						(new ImageLoadThread(this)).start();
					}
				}
			}
		}
	}

	private void drawSpinner(Graphics g, int x, int y) {
		if (centered) {
			x -= imageSize / 2;
		}

		g.setColor(0xffffff);
		// The box is filled white inside its 1-pixel border, and the spinner is centred in it; a
		// 48 box with a 16-pixel spinner draws the spinner at offset 16.
		g.fillRect(x + 1, y + 1, imageSize - 1, imageSize - 1);
		g.setColor(0x666666);
		g.drawRect(x, y, imageSize, imageSize);
		spinner.draw(g, x + (imageSize - spinner.getWidth()) / 2, y + (imageSize - spinner.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}

	public final void setImageData(byte[] data, String url) {
		boolean applied = false;
		try {
			synchronized (this) {
				// Data of 10 bytes or fewer, or data for a stale URL, is ignored without clearing
				// the item.
				if (url != null && url.equals(imageUrl) && data != null && data.length > 10) {
					image = Theme.scale(Image.createImage(data, 0, data.length), imageSize, imageSize);
					applied = true;
				}
			}
		} catch (IllegalArgumentException e) {
			// Undecodable data clears the item if the URL is still current, so the next paint
			// falls back to the default image loader.
			clearImage(url);
		}

		if (applied) {
			refreshAfterLoad();
		}
	}

	// Accessors used by the loader threads.
	static Image accessSetPendingImage(ImageItem item, Image image) {
		item.pendingImage = image;
		return image;
	}

	static String accessImageUrl(ImageItem item) {
		return item.imageUrl;
	}

	static int accessImageSize(ImageItem item) {
		return item.imageSize;
	}

	static void accessApplyImage(ImageItem item, Image image, String url) {
		// Going through applyImage keeps the stale-URL check and the item lock.
		item.applyImage(image, url);
	}

	static void accessRefreshAfterLoad(ImageItem item) {
		item.refreshAfterLoad();
	}
}
