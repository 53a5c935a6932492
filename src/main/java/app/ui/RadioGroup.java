package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Theme;

/**
 * A single-choice group of radio items with a header and an optional footer message.
 */
public final class RadioGroup extends StyledPanel implements Selectable {

	private TextBlock header;
	
	private TextBlock footer;
	
	private final int checkWidth;

	private final Vector items = new Vector();
	
	/**
	 * -1 means nothing is chosen, and getValue then returns null.
	 */
	private int selectedIndex = -1;
	
	/**
	 * -1 while unfocused; PAINT sets it again on every frame.
	 */
	private int focusIndex = -1;

	private final Image clearIcon;
	
	private final Image checkedIcon;

	private boolean validated;
	
	/**
	 * Creates a new RadioGroup.
	 * @param id Identifier passed on to the parent panel.
	 * @param text Header to be displayed for this RadioGroup.
	 * @param callback Event callback handler.
	 */
	public RadioGroup(String id, String text, AlertSource callback) {
		super(id, callback);
		setFocusable(true);
		insetLeft = 4;
		header = new TextBlock("", text, null);
		header.setFocusable(false);
		header.setTextColor(0x666666);
		header.setFontStyle(1);
		header.insetLeft = 0;
		add(header);
		Theme metrics = Theme.getInstance();
		this.checkedIcon = metrics.getImage("radio_checked_idle");	
		this.clearIcon = metrics.getImage("radio_clear_idle");
		checkWidth = clearIcon.getWidth();
	}

	/**
	 * Adds an item to this RadioGroup.
	 * @param text Text to be displayed for the item.
	 * @param value Value to be returned if the item is selected.
	 */
	public final void addItem(String text, String value) {
		items.addElement(new NamedValue(text, value));
	}

	/**
	 * Called when this PanelItem is resized.
	 * @param width New maximum width.
	 */
	public final void setWidth(int width) {
		super.setWidth(width);
		recheckLayout();
	}
	
	private static int itemHeight() {
		return Theme.getInstance().getFontHeight(1) + 2;
	}
	
	public final void setHeaderColor(int color) {
		header.setTextColor(color);
	}
	
	public final void setHeaderHighlight(int color) {
		header.setHighlightColor(color);
	}
	
	public final void recheckLayout() {
		super.recheckLayout();
		// scrollHeight covers only the rows, each one font height plus 2 pixels, so three rows at
		// font height 14 give 48. The footer sits 2 pixels below them.
		scrollHeight = items.size() * itemHeight();
		if(footer != null) {
			footer.posY = header.posY + header.height + scrollHeight + 2;
			contentHeight = footer.posY + footer.height + 2;
		} else {
			contentHeight = header.posY + header.height + scrollHeight;
		}
		height = contentHeight + 4;
	}
	
	public final void pointerEvent(int x, int y, int type) {
		// Any pointer event focuses the group; type 3 also selects.
		MessengerApp.getInstance().getScreenManager().setFocus(this);
		if(type == 3) {
			// Rows are hit-tested downward from the bottom of the header. A tap below the last row
			// leaves focusIndex unchanged.
			int y1 = insetTop + header.posY + header.height;
			for(int n = 0; n < items.size(); ++n) {
				y1 += itemHeight();
				if(y <= y1) {
					focusIndex = n;
					break;
				}
			}
			handleCommand(-1, Canvas.FIRE);
			return;
		}
	}
	
	public final boolean handleCommand(int keyCode, int action) {
		if(action == Canvas.FIRE) {
			// Read before the popup closes, so the chosen row is kept even if closing changes
			// focus.
			int focused = focusIndex;
			if(validated) {
				SignupValidator.removePending(this);
			}
			selectedIndex = focused;
			return false;
		} else if(action == Canvas.LEFT) {
			// LEFT and RIGHT wrap around. UP and DOWN stop at the ends and return true so
			// the move passes on.
			focusIndex = (focusIndex - 1 < 0 ? items.size() - 1 : focusIndex - 1);
			return false;
		} else if(action == Canvas.RIGHT) {
			focusIndex = (focusIndex + 1) % items.size();
			return false;
		} else if(action == Canvas.UP) {
			if(focusIndex > 0) {
				--focusIndex;
				return false;
			} else {
				return true;
			}
		} else if(action == Canvas.DOWN) {
			if(focusIndex < items.size() - 1) {
				++focusIndex;
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	public final void PAINT(Graphics g) {
		focusIndex = (isFocused() ? (focusIndex == -1 ? 0 : focusIndex) : -1);
		Theme metrics = Theme.getInstance();
		super.PAINT(g);
		int pX = posX + insetLeft + 4;
		// Rows are painted h pixels apart, as recheckLayout and pointerEvent place them, starting 8
		// pixels below the header, with icons centered on sY.
		int sY = posY + insetTop + header.posY + header.height + 8;
		final int h = itemHeight();
		Image icon = null;
		for(int n = 0; n < items.size(); ++n) {
			NamedValue values = (NamedValue)items.elementAt(n);
			boolean isSelected = n == selectedIndex;
			boolean hasFocus = n == focusIndex;
			if(isFocused() && hasFocus) {
				Theme.fillGradient(g, posX, sY - h / 2, width, h, Theme.getInstance().getColor(Theme.COLOR_HIGHLIGHT_TOP), Theme.getInstance().getColor(Theme.COLOR_HIGHLIGHT_BOTTOM));
			}

			icon = (isSelected ? checkedIcon : clearIcon);
			g.drawImage(icon, pX, sY, Graphics.VCENTER | Graphics.LEFT);
			pX += checkWidth + 4;
			metrics.setColor(0);
			if(isFocused() && hasFocus) {
				metrics.setColor(0xffffff);
			}
			metrics.drawLine(g, values.getValues(),
					pX, sY, false, true, 0);
			
			sY += h;
			pX = posX + insetLeft + 4;
		}
	}
	
	public final String getValue() {
		return selectedIndex < 0 ? null : ((NamedValue)items.elementAt(selectedIndex)).getValue();
	}

	public final int getIndex() {
		// Stored as the header's mode.
		return header.getMode();
	}

	public final void setIndex(int index) {
		header.setMode(index);
		// Mode 1 fills the background and makes TextBlock paint the idle header in 0x9E0B0F. Any
		// other value also removes the footer.
		if(index == 1) {
			setFillBackground(true);
		} else {
			setErrorMessage(null);
			setFillBackground(false);
		}
	}

    public final boolean isValidated() {
        return validated;
    }
    
    public final void setValidated(boolean validated) {
        // When set, a selection resets the validation state through SignupValidator.
        this.validated = validated;
    }

    public final void setErrorMessage(String text) {
        // Non-empty text creates or updates the footer, and null or empty text removes it. A
        // present parent is laid out again in both cases.
        if(text != null && text.length() > 0) {
            if(footer == null) {
                footer = new TextBlock("", text, listener);
                footer.setFocusable(false);
                footer.setTextColor(0x9E0B0F);
                footer.setFontStyle(1);
                footer.insetLeft = 4;
                add(footer);
            } else {
                footer.setText(text);
            }
            if(getParentPanel() != null) {
                getParentPanel().recheckLayout();
            }
        } else if(footer != null) {
            remove(footer);
            footer = null;
            if(getParentPanel() != null) {
                getParentPanel().recheckLayout();
            }
        }
    }
}
