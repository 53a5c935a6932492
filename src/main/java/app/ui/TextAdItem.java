/*
 * Shows an AdModel's text as a focusable row. Both the FIRE key and pointer event type 3 go
 * through handleCommand to refresh(), which passes the ad to BannerManager.openBannerLink. The
 * item reports no detail list, priority 0, and cannot be dismissed.
 */
package app.ui;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Theme;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextAdItem extends TextBlock implements PaintableItem {

    private AdModel adSource;
    
    public TextAdItem(AdModel adSource) {
        this(adSource, MessengerApp.getInstance().getCanvasHandler());
    }

    /**
     * The owner is the app's canvas handler. The ad text goes both to the super constructor and to
     * setText.
     */
    private TextAdItem(AdModel adSource, AlertSource owner) {
        super("TextAd", adSource.getText(), owner);
        this.setStyle(10);
        this.adSource = adSource;
        this.setTextColor(0x000000);
        this.setBgColor(0x000000);
        this.setFocusable(true);
        this.setLeftPadding(4);
        this.setText(adSource.getText());
    }

    public final BuddyList getDetail() {
        return null;
    }

    public final void handleMessage(LabelCache events) {
    }

    public final int getPriority() {
        return 0;
    }

    public final boolean isDismissable() {
        return false;
    }
    
    public final void onResize(int w) {
        super.onResize(w);
        // After the base layout, the content height is enlarged by a third of the plain font
        // height, which leaves space below the text.
        this.onContentChanged(height + (Theme.getInstance().getFontHeight(Font.STYLE_PLAIN) / 3));
    }

    public final void paintItem(Graphics g) {
        this.PAINT(g);
    }

    /**
     * Pointer event type 3 takes the same path as FIRE.
     */
    public final void pointerEvent(int x, int y, int type) {
        switch (type) {            
            case 3:
                handleCommand(-1, Canvas.FIRE);
                break;
        }
    }
    
    /**
     * FIRE opens the ad link and returns false; every other action returns true.
     */
    public final boolean handleCommand(int keyCode, int action) {
        switch (action) {
            case Canvas.FIRE:
                this.refresh();
                return false;
        }
        return true;
    }
    
    public final void refresh() {
        MessengerApp.getInstance();
        BannerManager.openBannerLink(adSource);
    }
}
