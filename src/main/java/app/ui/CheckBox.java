/*
 * Draws a labelled check box: a TextBlock label, and an optional grey hint block, are child items
 * of the panel, and PAINT draws a small square to their left inside the label's left padding.
 * FIRE, from a key or from a pointer event of type 3, flips the checked state while enabled and
 * reports a UiEvent of type 1 to the listener. Pointer events of type 1 and 2 clear the accept
 * flag, so processInput skips the panel's own handling until another event or command sets it
 * again. The enabled flag picks the label icon and text colour, and greys the mark.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.MessengerApp;

public final class CheckBox extends StyledPanel implements Selectable
{
    private boolean checked;
    /**
     * While false, FIRE no longer toggles the box and the mark is drawn in greys.
     */
    private boolean enabled;
    private ImageSkin checkedImage;
    private ImageSkin uncheckedImage;
    private int boxSize;
    private TextBlock label;
    private TextBlock hintItem;
    /**
     * setChecked resets the label mode only while validated and only when the state actually
     * changes.
     */
    private boolean validated;
    /**
     * Opaque payload set and read by callers; the box itself never looks at it.
     */
    private Object value;
    /**
     * Cleared by pointer events of type 1 and 2 and set again by any other pointer event or
     * command; processInput only passes through to the panel while it is true.
     */
    private boolean accept;

    public CheckBox(String id, String text, AlertSource listener)
    {
        // Uses font style 1 and no icons.
        this(id, text, 1, listener);
    }

    private CheckBox(String id, String text, int mode, AlertSource listener)
    {
        this(id, text, 1, null, null, listener);
    }

    public CheckBox(String id, String text, int mode,
            ImageSkin checkedImage, ImageSkin uncheckedImage, AlertSource listener)
    {
        super(id, listener);
        enabled = true;
        accept = true;
        setFocusable(true);
        boxSize = 9;
        insetLeft = 0;
        this.checkedImage = checkedImage;
        this.uncheckedImage = uncheckedImage;
        label = new TextBlock("", text, null);
        label.setFocusable(false);
        label.setTextColor(0x000000);
        label.setFontStyle(mode);
        label.insetLeft = 4;
        // The left padding of boxSize + 4 leaves room for the square that PAINT draws before the
        // text.
        label.setLeftPadding(boxSize + 4);
        add(label);
        // Construction runs before validated is set, so no mode reset happens here. setEnabled(true)
        // applies the checked icon and black text.
        setChecked(false);
        setEnabled(true);
    }

    protected final void updateLayout()
    {
        super.updateLayout();
        label.setWidth(width);
        // With boxSize 9, the label's content width is width minus 5.
        label.contentWidth = width - boxSize + 4;
    }

    public final void setChecked(boolean value)
    {
        if(validated && checked != value)
        {
            setIndex(0);
        }
        checked = value;
    }

    public final void pointerEvent(int x, int y, int type)
    {
        accept = true;
        if(type == 1 || type == 2)
        {
            accept = false;
        }
        if(isFocusable())
        {
            // Focus moves to this box on any pointer event, before a type 3 event toggles it.
            MessengerApp.getInstance().getScreenManager().setFocus(this);
        }
        if(type == 3)
        {
            // Goes through handleCommand, so a tap obeys the same enabled check and fires the same
            // event as the FIRE key.
            handleCommand(-1, Canvas.FIRE);
        }
    }

    public final void setLabelColor(int color)
    {
        label.setTextColor(color);
    }

    public final void setLabelAlign(int align)
    {
        label.setAlign(align);
    }

    protected final void processInput()
    {
        if(accept)
        {
            super.processInput();
        }
    }

    public final boolean handleCommand(int keyCode, int action)
    {
        accept = true;
        // The toggle only happens while enabled. It fires an event and returns false. Other actions
        // return true.
        if(action == Canvas.FIRE && enabled)
        {
            setChecked(!checked);
            if(listener != null)
            {
                listener.onEvent(new UiEvent(this, 1, null));
            }
            return false;
        }
        return true;
    }

    public final void setTitle(String value)
    {
        if(value != null)
        {
            label.setText(value);
        }
    }

    public final void onResize(int width)
    {
        super.onResize(width);
        recheckLayout();
        // The hint block, when present, sets the bottom; 2 pixels of margin go under it and 4 more
        // around the content.
        if(hintItem != null)
        {
            contentHeight = hintItem.posY + hintItem.height + 2;
        }
        else
        {
            contentHeight = label.posY + label.height + 2;
        }
        height = contentHeight + 4;
    }

    public final void PAINT(Graphics g)
    {
        // The label shows focus styling together with the box.
        label.setFocused(isFocused());
        super.PAINT(g);
        int x = posX + insetLeft + 4;
        // Centres the square on the label's row: a label 15 pixels high gives an offset of (15 -
        // 9) / 2 = 3.
        int y = posY + insetTop + label.posY + (label.height - boxSize) / 2;
        g.setColor(0xffffff);
        g.fillRect(x, y, boxSize, boxSize);
        g.setColor(0x666666);
        // drawRect spans boxSize + 1 pixels, so the outline is 10 pixels across around the 9-pixel
        // white fill.
        g.drawRect(x, y, boxSize, boxSize);
        if(checked)
        {
            // The checked mark is a 6-pixel square inset by 2, with lighter lines along its top
            // and left and darker ones along its bottom and right; all turn grey while disabled.
            g.setColor(enabled ? 0x7ED449 : 0x999999);
            g.fillRect(x + 2, y + 2, boxSize - 3, boxSize - 3);
            g.setColor(enabled ? 0xADDF86 : 0x666666);
            g.drawLine(x + 2, y + 2, x + 2 + boxSize - 4, y + 2);
            g.drawLine(x + 2, y + 2, x + 2, y + 2 + boxSize - 5);
            g.setColor(enabled ? 0x4CC410 : 0x999999);
            g.drawLine(x + 2, y + 2 + boxSize - 4, x + 2 + boxSize - 4, y + 2 + boxSize - 4);
            g.drawLine(x + 2 + boxSize - 4, y + 3, x + 2 + boxSize - 4, y + 3 + boxSize - 5);
        }
    }

    public final boolean isChecked()
    {
        return checked;
    }

    public final boolean isValidated()
    {
        return validated;
    }

    public final void setValidated(boolean validated)
    {
        this.validated = validated;
    }

    public final void setErrorMessage(String text)
    {
    }

    public final void setHintText(String text)
    {
        if(hintItem == null)
        {
            // Built on the first call only; later calls just replace the text. The same left
            // padding lines the hint up with the label text.
            hintItem = new TextBlock("", text, listener);
            hintItem.setFocusable(false);
            hintItem.setFontStyle(2);
            hintItem.setTextColor(0x999999);
            hintItem.insetLeft = 4;
            hintItem.insetTop = 0;
            hintItem.setLeftPadding(boxSize + 4);
            add(hintItem);
        }
        else
        {
            hintItem.setText(text);
        }
    }

    public final int getIndex()
    {
        // The index is the label's mode, which setChecked sets back to 0 on a validated change.
        return label.getMode();
    }

    public final void setIndex(int value)
    {
        label.setMode(value);
    }

    public final Object getValue()
    {
        return value;
    }

    public final void setValue(Object value)
    {
        this.value = value;
    }

    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        // An icon is only swapped when the matching image exists, so without images only the text
        // colour changes.
        if(enabled)
        {
            if(checkedImage != null)
            {
                label.setIcon(checkedImage);
            }
            setLabelColor(0x000000);
        }
        else
        {
            if(uncheckedImage != null)
            {
                label.setIcon(uncheckedImage);
            }
            setLabelColor(0x808080);
        }
    }

    public final boolean isEnabled()
    {
        return enabled;
    }
}
