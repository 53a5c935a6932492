/*
 * A panel whose items begin with a bold, non-focusable title TextBlock. setTitle changes the text,
 * reapplies the same settings, and puts the title back at index 0 if it was removed from the
 * items.
 */
package app.ui;

import javax.microedition.lcdui.Font;

public class TitledScreen extends StyledPanel {
    
    private final TextBlock titleItem;
    
    public TitledScreen(String id, AlertSource owner, String title) {
        super(id, owner);
        titleItem = new TextBlock(id + "_title", title, owner);
        titleItem.setFontStyle(Font.STYLE_BOLD);
        titleItem.setFocusable(false);
        titleItem.setParent(this);
        this.getItems().insertElementAt(titleItem, 0);
    }

    public final TextBlock getTitleItem() {
        return titleItem;
    }

    public final void setTitle(String title) {
        this.titleItem.setText(title);
        titleItem.setFontStyle(Font.STYLE_BOLD);
        titleItem.setFocusable(false);
        titleItem.setParent(this);
        // The check stops the title from being inserted twice.
        if(!this.getItems().contains(titleItem)) {
            this.getItems().insertElementAt(titleItem, 0);
        }
    }
    
}
