package app.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Title row of an ExpandablePanel: FIRE, or a tap once focused, expands or collapses the panel.
 */
public final class TitleBlock extends TextBlock {

    private final ExpandablePanel owner;

    public TitleBlock(ExpandablePanel owner, String id, String text, AlertSource listener) {
        super(id, text, listener);
        this.owner = owner;
    }

    public final boolean handleCommand(int keyCode, int action) {
        if (action == Canvas.FIRE) {
            owner.setExpanded(!owner.isExpanded());
            return false;
        }
        return super.handleCommand(keyCode, action);
    }
}
