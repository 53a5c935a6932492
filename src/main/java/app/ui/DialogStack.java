/*
 * Keeps two FIFO queues of dialogs plus one optional modal menu, and routes painting, updates,
 * keys, pointer events and soft-key labels to whichever is on top. The first element of the
 * primary queue is current, and the secondary queue only shows once the primary is empty. The
 * modal sits above both and gets input first. Methods that change what is shown call the desktop's
 * repaint.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.Theme;

/**
 * Holds the dialogs shown on the desktop. The first dialog of the primary
 * queue, or else of the secondary queue, is the current one; a modal menu is
 * painted above it.
 */

public final class DialogStack {

    /**
     * Desktop that is repainted after changes and whose layout manager and root bar height bound
     * the dialog area.
     */
    private final Desktop screen;
    private final Theme skin;

    /**
     * Dialogs added by showAlert; its head always wins over the secondary queue.
     */
    private final Vector primaryQueue;
    /**
     * Dialogs added by push; shown only while the primary queue is empty.
     */
    private final Vector secondaryQueue;
    /**
     * Single modal slot: setModal replaces any menu already there. It is painted over and takes
     * input before the queued dialogs.
     */
    private Menu modal;

    public DialogStack(Desktop screen) {
        this.screen = screen;
        skin = Theme.getInstance();

        primaryQueue = new Vector();
        secondaryQueue = new Vector();
    }

    /**
     * Matches dialogs by their toString value, the same key removeByText uses. Returns "" when
     * both queues are empty.
     */
    public final String currentText() {
        if (!primaryQueue.isEmpty()) {
            return ((Dialog) primaryQueue.firstElement()).toString();
        } else if (!secondaryQueue.isEmpty()) {
            return ((Dialog) secondaryQueue.firstElement()).toString();
        }
        return "";
    }

    /**
     * Returns null when no dialog is queued, so callers cannot tell an empty stack from a dialog
     * whose data is null.
     */
    public final Object currentData() {
        if (!primaryQueue.isEmpty()) {
            return ((Dialog) primaryQueue.firstElement()).getData();
        } else if (!secondaryQueue.isEmpty()) {
            return ((Dialog) secondaryQueue.firstElement()).getData();
        }
        return null;
    }

    /**
     * Removes every dialog in both queues whose toString equals the name, not just the first. The
     * modal is not checked.
     */
    public final void removeByText(String name) {
        if (!primaryQueue.isEmpty()) {
            for (int i = 0; i < primaryQueue.size(); i++) {
                Dialog l = (Dialog) primaryQueue.elementAt(i);
                if (l.toString().equals(name)) {
                    // After removal the later elements shift left, so i-- makes the next pass
                    // re-read the same index. For example, removing "a" from [a, a, b] removes
                    // index 0 twice and then sees b.
                    primaryQueue.removeElementAt(i--);
                }
            }
        }
        if (!secondaryQueue.isEmpty()) {
            for (int i = 0; i < secondaryQueue.size(); i++) {
                Dialog r = (Dialog) secondaryQueue.elementAt(i);
                if (r.toString().equals(name)) {
                    secondaryQueue.removeElementAt(i--);
                }
            }
        }
        screen.repaint();
    }

    /**
     * Compared by identity. If the item is the modal, only the modal slot is cleared and the
     * queues are left alone.
     */
    final void removeItem(Dialog item) {
        if (item == modal) {
            modal = null;
        } else {
            primaryQueue.removeElement(item);
            secondaryQueue.removeElement(item);
        }
        screen.repaint();
    }

    /**
     * With a modal present and everything false, only the modal closes and the method returns
     * early. With everything true, the modal and both queues are emptied. Otherwise only the head
     * of the primary queue is dropped, or the secondary head if the primary is empty.
     */
    public final void dismiss(boolean everything) {
        if (modal != null) {
            modal = null;
            if (!everything) {
                return;
            }
        }
        if (everything) {
            primaryQueue.removeAllElements();
            secondaryQueue.removeAllElements();
        } else if (!primaryQueue.isEmpty()) {
            primaryQueue.removeElementAt(0);
        } else if (!secondaryQueue.isEmpty()) {
            secondaryQueue.removeElementAt(0);
        }
        screen.repaint();
    }

    /**
     * Only the current dialog is painted, clipped to the band between the layout header and the
     * root's bottom bar. For a 320-pixel screen with a 40-pixel header and a 30-pixel bar, the
     * clip starts at y 40 and is 250 tall. The modal is drawn last and outside that clip branch,
     * so it covers the dialog.
     */
    public final void PAINT(Graphics graphics) {
        if (!primaryQueue.isEmpty()) {
            graphics.setClip(0, screen.getLayoutManager().getHeight(), MainCanvas.getScreenWidth(),
                    (MainCanvas.getScreenHeight() - screen.getLayoutManager().getHeight())
                            - screen.getRoot().getBarHeight());
            ((Dialog) primaryQueue.firstElement()).PAINT(graphics);
        } else if (!secondaryQueue.isEmpty()) {
            graphics.setClip(0, screen.getLayoutManager().getHeight(), MainCanvas.getScreenWidth(),
                    (MainCanvas.getScreenHeight() - screen.getLayoutManager().getHeight())
                            - screen.getRoot().getBarHeight());
            ((Dialog) secondaryQueue.firstElement()).PAINT(graphics);
        }
        if (modal != null) {
            modal.PAINT(graphics);
        }
    }

    /**
     * Unlike painting, every queued dialog is updated, including hidden ones, with the modal
     * first.
     */
    public final void update() {
        if (modal != null) {
            modal.update();
        }
        Enumeration primary = primaryQueue.elements();
        while (primary.hasMoreElements()) {
            Dialog item = (Dialog) primary.nextElement();
            item.update();
        }
        Enumeration secondary = secondaryQueue.elements();
        while (secondary.hasMoreElements()) {
            Dialog item = (Dialog) secondary.nextElement();
            item.update();
        }
    }

    /**
     * Only the topmost element gets the pointer event, in its own coordinates: the modal, else the
     * current dialog. Returns false only when nothing is showing.
     */
    public final boolean onPointerEvent(int x, int y, int type) {
        if (modal != null) {
            modal.pointerEvent(modal.mapX(x), modal.mapY(y), type);
            return true;
        } else if (primaryQueue.size() > 0) {
            Dialog item = (Dialog) primaryQueue.firstElement();
            item.pointerEvent(item.mapX(x), item.mapY(y), type);
            return true;
        } else if (!secondaryQueue.isEmpty()) {
            Dialog item = (Dialog) secondaryQueue.firstElement();
            item.pointerEvent(item.mapX(x), item.mapY(y), type);
            return true;
        }
        return false;
    }

    /**
     * Labels the three soft keys for whatever is on top. Returns true when a modal, a notification
     * or a menu is current. Returns false when nothing is queued or the current dialog is another
     * kind, and in that case no labels are set.
     */
    public final boolean buildCommands(SoftKeyBar softkey) {
        if (modal != null) {
            softkey.setLabel(0, skin.getString("%TXT_OPTIONS%"), 5, null);
            softkey.clearHighlight(0, -1);
            softkey.setLabel(1, skin.getString("%TXT_SELECT%"), 4, null);
            softkey.setLabel(2, skin.getString("%TXT_CANCEL%"), 5, null);
            return true;
        } else if ((primaryQueue.size() > 0) || (secondaryQueue.size() > 0)) {
            Dialog current = null;
            if (!primaryQueue.isEmpty()) {
                current = (Dialog) primaryQueue.firstElement();
            } else if (!secondaryQueue.isEmpty()) {
                current = (Dialog) secondaryQueue.firstElement();
            }
            if (current instanceof NotificationItem) {
                // Each notification type sets its own subset of slots 0 to 2. A type not listed
                // here sets nothing but still returns true.
                switch (((NotificationItem) current).getItemType()) {
                    case 0:
                        softkey.setLabel(0, skin.getString("%TXT_OK%"), 6, null);
                        break;
                    case 1:
                        softkey.setLabel(0, skin.getString("%TXT_YES%"), 8, null);
                        softkey.setLabel(2, skin.getString("%TXT_NO%"), 9, null);
                        break;
                    case 2:
                        softkey.setLabel(0, skin.getString("%TXT_OK%"), 6, null);
                        softkey.setLabel(2, skin.getString("%TXT_CANCEL%"), 7, null);
                        break;
                    case 8:
                        softkey.setLabel(0, skin.getString("%TXT_YES%"), 8, null);
                        softkey.setLabel(1, skin.getString("%TXT_VISITAD%"), 11, null);
                        softkey.setLabel(2, skin.getString("%TXT_NO%"), 9, null);
                        break;
                    case 4:
                        softkey.setLabel(2, skin.getString("%TXT_CANCEL%"), 7, null);
                        break;
                    case 5:
                        softkey.setLabel(0, skin.getString("%TXT_GOTO%"), 50, null);
                        softkey.setLabel(1, skin.getString("%TXT_RETRY%"), 47, null);
                        softkey.setLabel(2, skin.getString("%TXT_QUIT%"), 54, null);
                        break;
                    case 9:
                        // This type also passes the dialog's data along with both labels.
                        softkey.setLabel(0, skin.getString("%TXT_CAMERA%"), 12, null, current.getData());
                        softkey.setLabel(2, skin.getString("%TXT_PHONE_MEM%"), 13, null, current.getData());
                        break;
                    case 3:
                        softkey.setLabel(0, skin.getString("%TXT_OK%"), 6, null);
                        softkey.setLabel(2, skin.getString("%TXT_RETRY%"), 53, null);
                        break;
                    case 6:
                        softkey.setLabel(0, skin.getString("%TXT_RETRY%"), 53, null);
                        softkey.setLabel(1, skin.getString("%TXT_SEND%"), 6, null);
                        softkey.setLabel(2, skin.getString("%TXT_CANCEL%"), 7, null);
                        break;
                    case 7:
                        softkey.setLabel(0, skin.getString("%TXT_OK%"), 6, null);
                        softkey.setLabel(2, skin.getString("%TXT_DONTSHOW%"), 10, null);
                        break;
                }
                return true;
            } else if (current instanceof Menu) {
                softkey.setLabel(0, skin.getString("%TXT_OPTIONS%"), 5, null);
                softkey.clearHighlight(0, -1);
                softkey.setLabel(1, skin.getString("%TXT_SELECT%"), 4, null);
                softkey.setLabel(2, skin.getString("%TXT_CANCEL%"), 5, null);
                return true;
            }
        }
        return false;
    }

    /**
     * True if the modal or either queue holds anything. onKeyEvent uses this to decide whether to
     * route keys.
     */
    public final boolean hasItems() {
        return (modal != null) || (primaryQueue.size() > 0) || (secondaryQueue.size() > 0);
    }

    public final Menu getModal() {
        return modal;
    }

    /**
     * Passing null closes the modal and repaints.
     */
    public final void setModal(Menu d) {
        this.modal = d;
        screen.repaint();
    }

    /**
     * Alerts go to the end of the primary queue, which is shown before the secondary one.
     */
    public final void showAlert(Dialog item) {
        primaryQueue.addElement(item);
        screen.repaint();
    }

    /**
     * Secondary-queue dialogs wait until the primary queue is empty.
     */
    public final void push(Dialog item) {
        secondaryQueue.addElement(item);
        screen.repaint();
    }

    /**
     * A key goes only to the top element. After the modal handles it, false is returned regardless
     * of its result. A queued dialog's own result is passed back. True is returned when nothing is
     * showing.
     */
    public final boolean onKeyEvent(int keyCode, int action) {
        if (hasItems()) {
            if (modal != null) {
                modal.handleCommand(keyCode, action);
                return false;
            } else if (!primaryQueue.isEmpty()) {
                Dialog item = (Dialog) primaryQueue.firstElement();
                return item.handleCommand(keyCode, action);
            } else if (!secondaryQueue.isEmpty()) {
                Dialog item = (Dialog) secondaryQueue.firstElement();
                return item.handleCommand(keyCode, action);
            }
            return true;
        }

        return true;
    }
}
