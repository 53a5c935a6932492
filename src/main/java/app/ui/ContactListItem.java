/*
 * Draws one header row with either plain text or a contact's name, status icon and subtitle, over
 * a gradient, with traffic arrows at the right. setText and setContact turn the strings into
 * rich-text lines, measure them and choose either a fixed offset or a scroll start time. When text
 * is too wide, paint moves it leftwards over time until it has passed the left edge, and then
 * parks it. While a contact is shown, the row is registered as that account's listener, and the
 * registration is dropped when text or another contact replaces it.
 */
package app.ui;

import com.ralnerex.messenger.Account;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.Theme;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContactListItem {
	private int scrollX;
	/**
	 * This is the elapsed-millis time when scrolling began, or -1 once the scroll has finished and
	 * the text is parked at padding.
	 */
	private int lastScrollTime;
	private ImageSkin icon;
	private int iconWidth;
	private final Image incomingImage;
	private final Image outgoingImage;
	private final Image trafficImage;
	/**
	 * These are elapsed-millis deadlines until which the arrow images are drawn, set one second
	 * ahead by markIncoming and markOutgoing.
	 */
	private int incomingUntil;
	private int outgoingUntil;
	/**
	 * Right edge of the text area; the traffic image is drawn two pixels past it.
	 */
	private int maxWidth;
	private int textWidth;
	/**
	 * Left edge of the text clip: 32 for plain text and 42 for a contact, with the status icon
	 * drawn just left of it.
	 */
	private int padding;
	private final Theme theme;
	private Object[] textParts;
	private Object[] nameParts;
	private Account contact = null;
	private String text;
	private String subtitle;
	private int height;
	private int halfHeight;
	private boolean selected = false;
	private boolean visible = true;
	private final Desktop controller;
	private String iconName;
	private int subWidth;
	private final int trafficHeight;

	public ContactListItem(Desktop controller) {
		this.controller = controller;
		this.theme = Theme.getInstance();
		incomingImage = this.theme.loadImage("incoming");
		outgoingImage = this.theme.loadImage("outgoing");
		trafficImage = this.theme.loadImage("traffic");
		trafficHeight = trafficImage.getHeight();
		updateMetrics();
	}

	public final void updateMetrics() {
		int fontHeight = Theme.getInstance().getFontHeight(0);
		if (String.valueOf(3).equals(Theme.getInstance().getProperty("fontsize"))) {
			// With the large font setting the height is 1.4 times the font height in integer math;
			// a 20-pixel font gives 7*20*2/10 = 28.
			height = 7 * fontHeight * 2 / 10;
		} else {
			// Otherwise the height is 4 plus at least 14; a 12-pixel font gives 18.
			height = 4 + Math.max(14, theme.getFontHeight(1));
		}
		halfHeight = height / 2;
	}

	public final void setText(String text) {
		// Contact fields are cleared and the listener is detached before the early-return check,
		// so they are dropped even when the text itself is not laid out.
		if (contact != null) {
			contact.clearListener(this);
			contact = null;
			nameParts = null;
			subWidth = 0;
			iconWidth = 0;
			subtitle = "";
			iconName = "";
			icon = null;
		}

		// Identical text, or an update in progress on the controller, keeps the current layout.
		if (text == null || text.equals(this.text) || controller.isUpdating()) {
			return;
		}

		this.text = text;
		textParts = new RichText(text).toLines(false);

		padding = 32;

		updateWidth();

		textWidth = theme.measureWidth(textParts, 1);

		if (textWidth < maxWidth - padding) {
			// Short text is centred in the space right of padding: with maxWidth 200, padding 32
			// and textWidth 100, scrollX is 32 + (68 >> 1) = 66.
			scrollX = padding + (maxWidth - padding - textWidth >> 1);
		} else {
			// Text that is too wide only records its start time here; paint computes the scroll
			// offset from it.
			lastScrollTime = MainCanvas.getElapsedMillis();
		}
	}

	public final void setContact(Account contact) {
		if (contact == null) {
			setText("");
			return;
		}

		if (this.contact != null) {
			this.contact.clearListener(this);
		}
		this.contact = contact;
		this.contact.setListener(this);

		if (this.contact != null) {
			String text = this.contact.getUserName();
			String subtitle = this.contact.getPmText(true);
			String iconName = this.contact.getStatus().getText();

			// A change in the name, the subtitle or the status text forces a new layout; a null
			// name or a controller update skips it.
			if (text == null || (text.equals(this.text) && subtitle.equals(this.subtitle) && iconName.equals(this.iconName)) || controller.isUpdating()) {
				return;
			}

			this.subtitle = subtitle;
			this.text = text;

			// The icon is rebuilt only when the status text differs.
			if (!iconName.equals(this.iconName)) {
				this.iconName = iconName;
				icon = new ImageSkin(iconName, 1);
			}

			textParts = new RichText(this.text).toLines(false);
			nameParts = new RichText(this.subtitle).toLines(false);

			padding = 42;

			updateWidth();

			if (icon != null) {
				iconWidth = icon.getWidth() + 3;
			} else {
				iconWidth = 0;
			}

			// The three extra pixels separate the name from the subtitle, which paint draws at
			// scrollX + textWidth.
			textWidth = theme.measureWidth(textParts, 1) + 3;

			subWidth = theme.measureWidth(nameParts, 0);

			if (textWidth + subWidth < maxWidth - padding) {
				// Contact text that fits is left-aligned at padding, whereas plain text is
				// centred.
				scrollX = padding;
			} else {
				lastScrollTime = MainCanvas.getElapsedMillis();
			}
		}
	}

	public final boolean handleKey(int code) {
		// FIRE acts only while a contact is shown, and every key is reported as handled.
		if (code == Canvas.FIRE && contact != null) {
			controller.hideOverlay();
			controller.showSettingsPanel("settings_ea", "settings_ea_main");
			selected = false;
			controller.getTabs().recheckLayout();
			controller.restoreFocus();
		}

		return true;
	}

	public final boolean paint(Graphics g) {
		if (selected) {
			Theme.fillGradient(g, 0, 0, MainCanvas.getScreenWidth(), height, theme.getColor(Theme.COLOR_HIGHLIGHT_TOP),
			        theme.getColor(Theme.COLOR_HIGHLIGHT_BOTTOM));
		} else {
			Theme.fillGradient(g, 0, 0, MainCanvas.getScreenWidth(), height - 4, 0xFFFFFF, 0xCBC9CA);
			Theme.fillGradient(g, 0, height - 5, MainCanvas.getScreenWidth(), 4, 0xCBC9CA, 0xF7F7F7);
		}

		// incoming or outgoing traffic
		g.drawImage(trafficImage, maxWidth + 2, (height - trafficHeight) / 2, Graphics.LEFT | Graphics.TOP);
		if (outgoingUntil > MainCanvas.getElapsedMillis()) {
			g.drawImage(outgoingImage, maxWidth + 2 + trafficImage.getWidth(),
			        (height - trafficHeight) / 2 + incomingImage.getHeight(), Graphics.LEFT | Graphics.TOP);
		}
		if (incomingUntil > MainCanvas.getElapsedMillis()) {
			g.drawImage(incomingImage, maxWidth + 2 + trafficImage.getWidth(), (height - trafficHeight) / 2, Graphics.LEFT
			        | Graphics.TOP);
		}

		if (textParts != null) {
			if ((textWidth + subWidth >= maxWidth - padding) && lastScrollTime != -1) {
				// diff is zero or negative, so scrollX starts at half the screen width and moves
				// one pixel left per 25 ms; after 1000 ms on a 240-pixel screen it is 120 - 40 =
				// 80.
				int diff = lastScrollTime - MainCanvas.getElapsedMillis();
				scrollX = MainCanvas.getScreenWidth() / 2 + diff / 25;

				// Once the name and subtitle have both passed left of padding, the text parks at
				// padding and -1 stops further scrolling.
				if (scrollX + textWidth + subWidth < padding) {
					scrollX = padding;
					lastScrollTime = -1;
				}
			}

			// The clip keeps the text between padding and maxWidth, away from the icon and the
			// traffic images.
			g.setClip(padding, 0, maxWidth - padding, height);
			theme.setColor(0x000000);
			theme.drawLine(g, textParts, scrollX, halfHeight - 1, false, true, 1);

			if (nameParts != null) {
				theme.setColor(selected ? 0xFFFFFF : 0x666666);
				theme.drawLine(g, nameParts, scrollX + textWidth, halfHeight - 1, false, true, 0);
			}

			if (icon != null) {
				// The icon needs its own clip, iconWidth wide just left of padding, because the
				// text clip excludes that strip.
				g.setClip(padding - iconWidth, 0, iconWidth, height);
				icon.draw(g, padding - iconWidth, (height - icon.getHeight()) / 2 - 1, Graphics.TOP | Graphics.LEFT);
			}

			return true;
		}
		return false;
	}

	public final int getHeight() {
		// Hidden rows report zero height.
		return visible ? height : 0;
	}

	public final void refresh() {
		updateWidth();
		// Forgetting the text makes the setters lay the same data out again for the new width.
		String text = this.text;
		this.text = null;
		if (contact != null) {
			setContact(contact);
		} else {
			setText(text);
		}
	}

	private void updateWidth() {
		// This leaves 36 pixels right of the text for the traffic images.
		maxWidth = MainCanvas.getScreenWidth() - 36;
	}

	public final void markIncoming() {
		incomingUntil = MainCanvas.getElapsedMillis() + 1000;
	}

	public final void markOutgoing() {
		outgoingUntil = MainCanvas.getElapsedMillis() + 1000;
	}

	public final boolean isSelected() {
		return selected;
	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final boolean isVisible() {
		return visible;
	}
}
