/*
 * Collapsible section made of a focusable title line and an inner content panel. Items given to
 * add go into the content panel, and the content panel is attached to this panel only while
 * expanded. Each change to the items, expansion or count rebuilds the title. Expansion changes
 * recompute heights and ask the parent to relayout, so setExpanded needs the panel to already have
 * a parent.
 */
package app.ui;

import com.ralnerex.messenger.MessengerApp;

import javax.microedition.lcdui.Canvas;

public final class ExpandablePanel extends StyledPanel {

    private final StyledPanel contentPanel;
    private final TextBlock titleItem;
    private boolean expanded;
    private String title;
    private boolean showCount;
    /**
     * -1 means the title shows the content panel's real item count. Any other value is shown
     * instead.
     */
    private int countOverride = -1;

    public ExpandablePanel(String name, String headline, boolean expanded, AlertSource errorHandler) {
        super(name, errorHandler);
        this.title = headline;
        this.showCount = true;
        setDetached(false);
        insetLeft = 0;
        insetTop = 0;

        // add is overridden to fill the content panel, so super.add puts the title in this
        // panel itself.
        titleItem = new TitleBlock(this, "ex_panel_title_name", title, null);
        titleItem.setFocusable(true);
        titleItem.setTextColor(0);
        titleItem.setBgColor(0xFFFFFF);
        titleItem.setFontStyle(0);
        titleItem.insetLeft = 4;
        super.add(titleItem);

        contentPanel = new StyledPanel("ex_panel_content_name", errorHandler);
        contentPanel.setFocusable(false);

        setStyle(13);
        // Called after contentPanel is built, because updateTitle reads its item list.
        updateTitle();
    }

    public final boolean isExpanded() {
        return expanded;
    }

    /**
     * Focus always moves to the title. The contains check keeps repeated expands from adding the
     * content panel twice. When expanding, the parent scrolls to the middle of the title line.
     */
    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        MessengerApp.getInstance().getScreenManager().setFocus(titleItem);
        if (expanded) {
            if (!getItems().contains(contentPanel)) {
                super.add(contentPanel);
            }
        } else {
            remove(contentPanel);
        }

        updateTitle();
        layoutContent();
        getParent().recheckLayout();

        if (expanded) {
            scrollTo(titleItem.posY + (titleItem.height >> 1));
        }
    }

    /**
     * LEFT collapses and RIGHT expands, only when that changes the state. All other actions go to
     * the superclass.
     */
    public final boolean handleCommand(int keyCode, int action) {
        if ((action == Canvas.LEFT) && (expanded)) {
            setExpanded(false);
            return false;
        } else if ((action == Canvas.RIGHT) && (!expanded)) {
            setExpanded(true);
            return false;
        } else {
            return super.handleCommand(keyCode, action);
        }
    }

    /**
     * Refreshes this panel's layout first, then recomputes heights from it.
     */
    public final void onResize(int totalWidth) {
        super.onResize(totalWidth);
        recheckLayout();
        layoutContent();
    }

    /**
     * The title count changes even while collapsed, but content height is only recomputed when
     * expanded, since collapsed content counts as zero.
     */
    public final void add(Item2 item) {
        contentPanel.add(item);
        updateTitle();
        if (expanded) {
            layoutContent();
        }
    }

    /**
     * Picks one marker when the content is empty and another for each of the expanded and
     * collapsed states, then appends the title and, if enabled, the count. For example, a title
     * "Friends" with 3 items gives the marker, then " Friends (3)".
     */
    private void updateTitle() {
        String expander;
        if (contentPanel.getItems().isEmpty()) {
            expander = "`itree.3/2`";
        } else {
            expander = expanded ? "`itree.3/1`" : "`itree.3/0`";
        }
        String headline = new StringBuffer().append(expander).append(" ").append(title).toString();
        if (showCount) {
            headline = new StringBuffer()
                    .append(headline)
                    .append(" (")
                    .append(countOverride == -1 ? contentPanel.getItems().size() : countOverride).append(")")
                    .toString();
        }
        titleItem.setText(headline);
    }

    /**
     * Collapsed content contributes 0 height, and expanded content contributes its scroll height
     * plus 4. With a scroll height of 100 and a title contentHeight of 20, the content panel gets
     * 104, this.contentHeight is 124, and 128 is reported.
     */
    private void layoutContent() {
        int contentHeight = 0;
        if (expanded) {
            contentPanel.recheckLayout();
            contentHeight = contentPanel.scrollHeight + 4;
        }
        contentPanel.onContentChanged(contentHeight);
        this.contentHeight = contentHeight + titleItem.contentHeight;
        onContentChanged(this.contentHeight + 4);
    }

    /**
     * Converts an offset inside this panel into the parent's scroll space by adding this panel's
     * posY and the parent's posY.
     */
    public final void scrollTo(int offset) {
        int absolute = posY + getParent().posY;
        getParent().scrollTo(absolute + offset);
    }

    public final void setCountOverride(int newCount) {
        countOverride = newCount;
        updateTitle();
    }
}
