package app.ui;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Theme;

/**
 * Dialog in a rounded box above the soft-key bar: an icon with a bold title beside it, the text
 * below, then any items added to it. The type picks the soft keys DialogStack offers, and the
 * data travels with the answer.
 */
public final class NotificationItem extends ScrollPanel implements Dialog {

    private final int type;
    private final ImageSkin icon;
    private final TextBlock title;
    private final TextBlock text;

    public NotificationItem(String id, String title, String text, String icon, int type, AlertSource listener, Object data) {
        super(id, listener, MessengerApp.getInstance().getScreenManager());
        this.type = type;
        this.data = data;
        scrollable = true;
        setColors(0xffffff, 0xffffff, 0xffffff, 0, 0x333333,
                Theme.getInstance().getColor(Theme.accentColor), -1);
        this.icon = new ImageSkin(icon, 1);
        this.title = new TextBlock("", title, null);
        this.title.setFontStyle(1);
        add(this.title);
        this.text = new TextBlock("", text, null);
        this.text.setFontStyle(2);
        add(this.text);
        setOffsetX(2);
        setWidth(MainCanvas.getScreenWidth() - 4);
    }

    /**
     * A warning whose title and text are the theme strings %TXT_T_key% and %TXT_key%.
     */
    public NotificationItem(String id, String key, int type, AlertSource listener, Object data) {
        this(id, Theme.getInstance().getString("%TXT_T_" + key + "%"),
                Theme.getInstance().getString("%TXT_" + key + "%"), "warning", type, listener, data);
    }

    public final int getItemType() {
        return type;
    }

    public final TextBlock getDetailLabel() {
        return text;
    }

    /**
     * The title sits right of the icon, centred on it when shorter; everything else follows below
     * the taller of the two.
     */
    public final void recheckLayout() {
        title.posX = icon.getWidth() + 4;
        super.recheckLayout();
        int top = title.height < icon.getHeight() ? 5 + (icon.getHeight() - title.height) / 2 : 3;
        int shift = Math.max(top + title.height, icon.getHeight() + 5) - title.height;
        title.posY = top;
        for (int i = 1; i < items.size(); i++) {
            ((Item2) items.elementAt(i)).posY += shift;
        }
        adjustHeight();
    }

    /**
     * An item added later, such as an ad, is laid out below the text and the box grows for it.
     */
    public final void add(Item2 item) {
        super.add(item);
        layoutPanel();
    }

    /**
     * Keys the box does not use for scrolling go to the focusable items, such as an ad.
     */
    public final boolean handleCommand(int keyCode, int action) {
        if (!super.handleCommand(keyCode, action)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            Item2 item = (Item2) items.elementAt(i);
            if (item.isVisible() && item.isFocusable() && !item.handleCommand(keyCode, action)) {
                return false;
            }
        }
        return true;
    }

    public final void PAINT(Graphics g) {
        super.PAINT(g);
        // The icon follows the slide offset, as the box does.
        if (animating) {
            g.translate(0, slideOffset);
        }
        icon.draw(g, posX + insetLeft + 5, posY + insetTop + 5, Graphics.TOP | Graphics.LEFT);
        if (animating) {
            g.translate(0, -slideOffset);
        }
    }
}
