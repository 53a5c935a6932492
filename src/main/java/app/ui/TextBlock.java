package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.Theme;

/**
 * A rendered block of text.
 **/
public class TextBlock extends StyledPanel {

    /**
     * Tokens drawn when useFixedHeight is set: one prefixed row when the text wraps, otherwise the
     * same array as wrappedLines.
     */
    protected Object[][] lines;
    /**
     * One token array per wrapped row, already cut to maxLines.
     */
    protected Object[][] wrappedLines;
    private String text;
    protected Network colors;
    protected int leftPadding;
    protected int fontStyle;
    private String prefix;
    private Drawable icon;
    private boolean locked;
    private int mode;
    private int textColor;
    private int bgColor;
    private int highlightColor;
    protected int wrappedHeight;
    protected int singleHeight;
    /**
     * -1 means no line limit.
     */
    private int maxLines;
    private int textWidth;
    private final Theme metrics;
	
	/**
	 * -1 lets the content height follow the text; any other value is used as the content height as
	 * it is.
	 */
	private int fixedHeight;
	private boolean useFixedHeight;
	private boolean pressed;
	private boolean centered;

	/**
	 * Creates a new TextBlock.
	 * @param id Identifier passed on to the parent panel.
	 * @param text Text to be rendered by this TextBlock.
	 * @param callback AlertSource for callbacks.
	 */
	public TextBlock(String id, String text, AlertSource callback) {
		this(id, text, callback, Network.unknown);
	}
	
	/**
	 * Creates a new TextBlock.
	 * @param id Identifier passed on to the parent panel.
	 * @param text Text to be rendered by this TextBlock.
	 * @param callback AlertSource for callbacks.
	 * @param colors Color coded data structure for formatting the given text.
	 */
	public TextBlock(String id, String text, AlertSource callback, Network colors) {
		super(id, callback);
		prefix = "";
		maxLines = -1;
		textColor = 0;
		bgColor = 0x00ffffff;
		// 0xffffffff is -1 as an int, so PAINT skips the highlight pass until setHighlightColor
		// gives another value.
		highlightColor = 0xffffffff;
		fixedHeight = -1;
		useFixedHeight = false;
		pressed = false;
		centered = false;
		leftPadding = 0;
		mode = 0;
		fontStyle = 0;
		this.text = text;
		setStyle(3);
		insetLeft = 8;
		metrics = Theme.getInstance();
		this.colors = colors;
	}
	
	/**
	 * Text is laid out again only when the width changes, but the content height is applied again
	 * on every call.
	 */
	public void setWidth(int width) {
	    int oldWidth = this.width;
		super.setWidth(width);
		if(oldWidth != width) {
			if(this instanceof ChatBubble) {
				((ChatBubble)this).layoutText();
			} else {
				layoutText();
			}
			if(isFocused()) {
				refreshHighlight();
			}
		}
		if(fixedHeight == -1) {
			// Three pixels are added below the text, so two 14-pixel rows give a content height of
			// 31.
			setContentHeight((useFixedHeight ? singleHeight : wrappedHeight) + 3);
		} else {
			setContentHeight(fixedHeight);
		}
	}
	
	public final void setStyle(int style) {
		super.setStyle(style);
		if(style == 6) {
			// Style 6 sizes the block to the button image plus 4 pixels and, through
			// setFixedHeight, switches to single-row drawing.
			setFixedHeight(buttonImages[0].getHeight() + 4);
		}
	}
	
	public final void setMaxLines(int max) {
		maxLines = max;
	}
	
	/**
     * Tells this TextBlock to render the given text with the
     * provided color coding included.
     * @param text Text to be rendered by this TextBlock.
     * @param colors Color coded data structure for formatting the given text.
     */
	public final void setTextWithColors(String text, Network colors) {
		// A null color map is replaced with Network.unknown so layout always has one.
		this.colors = colors == null ? Network.unknown : colors;
		setText(text);
	}

	/**
	 * Tells this TextBlock to render the given text.
	 * @param text Text to be rendered by this TextBlock.
	 */
	public final void setText(String text) {
		this.text = text;
		layoutText();
		if(fixedHeight == -1) {
			setContentHeight((useFixedHeight ? singleHeight : wrappedHeight) + 3);
		} else {
			setContentHeight(fixedHeight);
		}
		// Layout builds new tokens, so their focus states must be set again.
		refreshHighlight();
	}
	
	/**
	 * Sets an icon to be rendered to the right of the text inside this TextBlock.
	 * @param icon Icon to render to the right of the text.
	 */
	public final void setIcon(Drawable icon) {
		this.icon = icon;
		layoutText();
		refreshHighlight();
	}

	protected void layoutText() {
		// The icon takes its width plus a 7-pixel gap. With contentWidth 120, no left padding and a
		// 16-pixel icon, the text wraps at 97.
		int iconWidth = (icon != null ? icon.getWidth() + 7 : 0);
		String[] wrap = metrics.wrapText(prefix + text, contentWidth - leftPadding - iconWidth, colors, fontStyle);
		String[] trunc;
		// Keeps the first maxLines rows and swaps the last four characters of the final row for
		// "...", so "Hello world" becomes "Hello w...". A final row of four characters or fewer
		// stays unchanged.
		if(maxLines != -1 && maxLines < wrap.length) {
			trunc = new String[maxLines];
			System.arraycopy(wrap, 0, trunc, 0, trunc.length);
			wrap = trunc;
			int len = wrap[wrap.length - 1].length() - 4;
			if(len > 0) {
				wrap[wrap.length - 1] = wrap[wrap.length - 1].substring(0, len) + "...";
			}
		}
		wrappedLines = new Object[wrap.length][];
		wrappedHeight = 0;
		for(int n = 0; n < wrap.length; ++n) {
			wrappedLines[n] = new RichText(wrap[n], colors).toLines(true);
			wrappedHeight += metrics.measureHeight(wrappedLines[n], fontStyle);
		}
		if(wrap.length > 1) {
			// Single-line form: the prefix followed by the text fitted into the remaining width.
			int maxWidth = contentWidth - leftPadding - Theme.styleIndents[fontStyle] - metrics.measureWidth(prefix, colors, fontStyle) - iconWidth;
			wrap = metrics.wrapText(text, maxWidth, colors, fontStyle);
			Object[] fitted = RichText.layout(fontStyle, metrics, maxWidth, text, colors);
			lines = new Object[1][];
			Object[] offset = new RichText(prefix, colors).toLines(false);
			lines[0] = new Object[offset.length + fitted.length];
			System.arraycopy(offset, 0, lines[0], 0, offset.length);
			System.arraycopy(fitted, 0, lines[0], offset.length, fitted.length);
			singleHeight = metrics.measureHeight(lines[0], fontStyle);
			if(icon != null) {
				singleHeight = Math.max(icon.getHeight(), singleHeight);
			}
			textWidth = contentWidth;
		} else {
			// A single row serves both forms, so singleHeight equals wrappedHeight and
			// textWidth is the measured width. For example, padding 4 plus icon 23 plus text 60
			// gives 87.
			if(icon != null) {
				wrappedHeight = Math.max(icon.getHeight(), wrappedHeight);
			}
			lines = wrappedLines;
			singleHeight = wrappedHeight;
			textWidth = leftPadding + iconWidth + metrics.measureWidth(lines[0], fontStyle);
		}
	}
	
	public void refreshHighlight() {
		super.refreshHighlight();
		// Every ImageSkin token in the rows PAINT will draw gets state 1 when focused and 0
		// otherwise. The icon is left alone for style 4.
		int state = isFocused() ? 1 : 0;
		if(useFixedHeight && lines != null) {
			for(int n = 0; n < lines[0].length; ++n) {
				if(lines[0][n] instanceof ImageSkin) {
					((ImageSkin)lines[0][n]).setState(state);
				}
			}
		} else if(wrappedLines != null) {
			for(int n = 0; n < wrappedLines.length; ++n) {
				for(int j = 0; j < wrappedLines[n].length; ++j) {
					if(wrappedLines[n][j] instanceof ImageSkin) {
						((ImageSkin)wrappedLines[n][j]).setState(state);
					}
				}
			}
		}
		if(icon != null && style != 4) {
			((ImageSkin)icon).setState(state);
		}
	}
	
	public void pointerEvent(int x, int y, int type) {
		// Style 14 selects on the first type 3 event. Other styles need focus first: the event
		// that gives focus does nothing else, and only a later type 3 selects.
		if(style == 14 && isFocusable()) {
			if(type == 3) {
				MessengerApp.getInstance().getScreenManager().setFocus(this);
				handleCommand(-1, Canvas.FIRE);
				return;
			}
		} else if(((type == 3 || (type == 1 && (style == 5 || style == 6))) && !isFocused()) && isFocusable()) {
			MessengerApp.getInstance().getScreenManager().setFocus(this);
			return;
		} else if(type == 3 && isFocused()) {
			handleCommand(-1, Canvas.FIRE);
			return;
		} else if(type == 1 && (style == 5 || style == 6)) {
			listener.onEvent(new UiEvent(this, 1, null));
			return;
		}
	}
	
	public boolean handleCommand(int keyCode, int action) {
		// FIRE is handled here only when a listener exists; without one it falls through to
		// the parent class.
		if(action == Canvas.FIRE && listener != null) {
			listener.onEvent(new UiEvent(this, 1, text));
		} else {
			return super.handleCommand(keyCode, action);
		}
		return false;
	}
	
	public void PAINT(Graphics g) {
		super.PAINT(g);
		int color = textColor;
		if(getNoBorder()) {
			metrics.setColor(textColor);
		} else {
			// Idle text uses textColor, or 0x9E0B0F in mode 1. Focused or locked text uses
			// 0x29ADE7 for style 6 and bgColor otherwise.
			color = (!isFocused() && !locked) ? (mode == 1 ? 0x9E0B0F : textColor) : (style == 6 ? 0x29ADE7 : bgColor);
			metrics.setColor(color);
		}
		int y = posY + insetTop;
		if(fixedHeight != -1) {
			// A fixed height of 30 starts drawing 15 pixels down.
			y += fixedHeight / 2;
		}
		Object[][] render;
		if((render = useFixedHeight ? lines : wrappedLines) != null) {
			boolean isTextDrawn = false;
			for(int j = 0; j < render.length; ++j) {
				// The highlight pass draws each row in highlightColor first, then draws it again
				// in the text color one pixel to the right, and moves y down one extra pixel per
				// row.
				if(highlightColor != -1 && color == textColor) {
					metrics.setColor(highlightColor);
					if(style == 6 && centered) {
						metrics.drawLine(g, render[j], posX + (insetLeft + contentWidth) / 2, y, centered, fixedHeight != -1, fontStyle);
					} else if(centered) {
						metrics.drawLine(g, render[j], posX + insetLeft + leftPadding + (contentWidth >> 1), y, centered, fixedHeight != -1, fontStyle);
					} else {
						metrics.drawLine(g, render[j], posX + insetLeft + leftPadding, y, centered, fixedHeight != -1, fontStyle);
					}
					metrics.setColor(color);
					++y;
					isTextDrawn = true;
				}
				// Style 6 centers on the middle of the padded width and ignores leftPadding.
				if(style == 6 && centered) {
					y += metrics.drawLine(g, render[j], posX + (insetLeft + contentWidth) / 2 + (isTextDrawn ? 1 : 0), y, centered, fixedHeight != -1, fontStyle);
				} else if(centered) {
					y += metrics.drawLine(g, render[j], posX + insetLeft + leftPadding + (contentWidth >> 1) + (isTextDrawn ? 1 : 0), y, centered, fixedHeight != -1, fontStyle);
				} else {
					y += metrics.drawLine(g, render[j], posX + insetLeft + leftPadding + (isTextDrawn ? 1 : 0), y, centered, fixedHeight != -1, fontStyle);
				}
			}
		}
		if(icon != null) {
			// Subtraction binds tighter than the shift, so a 16-pixel icon in a 30-pixel area sits
			// 7 pixels down. It is right-aligned 2 pixels in from the inner edge.
			icon.draw(g, posX + insetLeft + contentWidth - icon.getWidth() - 2, posY + insetTop + (contentHeight - icon.getHeight()  >> 1), Graphics.TOP | Graphics.LEFT);
		}
	}

	public final String getText() {
		return text;
	}

	/**
	 * Takes effect at the next layout, so set it before setText.
	 */
	public final void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public final int getTextColor() {
		return textColor;
	}

	public final void setTextColor(int color) {
		textColor = color;
	}
	
	public final void setBgColor(int color) {
        bgColor = color;
    }

	public final void setLeftPadding(int padding) {
		leftPadding = padding;
	}

	public final void setUseFixedHeight(boolean useFixedHeight) {
		this.useFixedHeight = useFixedHeight;
	}

    public final boolean isCentered() {
        return centered;
    }

    public final void setCentered(boolean centered) {
        this.centered = centered;
    }

	public final int getMode() {
		return mode;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * A fixed height also switches drawing to the single-row form in lines.
	 */
	public final void setFixedHeight(int fixedHeight) {
		this.fixedHeight = fixedHeight;
		useFixedHeight = true;
	}

    public final void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

	/**
	 * Equals contentWidth whenever the text wraps.
	 */
	public final int getContentWidth() {
		return textWidth;
	}

	public final void setHighlightColor(int highlightColor) {
		this.highlightColor = highlightColor;
	}

	public final void setLocked(boolean locked) {
		this.locked = locked;
	}

}
