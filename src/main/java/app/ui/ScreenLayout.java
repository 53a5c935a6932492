/*
 * Builds a screen from the theme node named by uid: the root item loaded from it, its title,
 * whether the title shows, and the item that starts with focus. Focus starts on the root's first
 * focusable child, or on the root itself if none is focusable; focus moves it later. The
 * no-argument constructor leaves all of these null with the title visible.
 */
package app.ui;

import com.ralnerex.messenger.Theme;
import java.util.Enumeration;

public final class ScreenLayout {
    private Item2 current;
    private String title;
    private Item2 root;
    private boolean titleVisible = true;

    public ScreenLayout() {
    }

    public ScreenLayout(String uid, AlertSource parent) {
        Theme theme = Theme.getInstance();
        XmlNode layout = theme.findNode(uid, null);
        if (layout != null) {
            root = theme.loadItem(layout, parent);
            title = theme.getAttr(layout, "title");
            // Only the text false, in any letter case, hides the title.
            titleVisible = !"false".equals(layout
                    .getAttr("titlevisible").toLowerCase());
            current = root;
            if (root != null) {
                Enumeration e = root.getItems().elements();
                while (e.hasMoreElements()) {
                    Item2 i = (Item2) e.nextElement();
                    if (i.isFocusable()) {
                        current = i;
                        break;
                    }
                }
            }
        }
    }

    public final Item2 getCurrent() {
        return current;
    }

    public final void focus(Item2 widget) {
        current = widget;
    }

    public final Item2 getContent() {
        return root;
    }

    public final boolean isTitleVisible() {
        return titleVisible;
    }

    public final String getTitle() {
        return title;
    }
}
