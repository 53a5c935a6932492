/*
 * Draws and runs a three-slot soft key bar (left, center, right) at the bottom of the screen.
 * setLabel stores each slot's label, prebuilt rich-text lines, x position and tag, plus either an
 * action id or a list of UiEvents. runAction turns a slot into a popup Menu of those events, or a
 * single UiEvent sent to the canvas handler. Key presses reach runAction through handleKey, which
 * matches leftKey and rightKey; touches come through handlePointer, which splits the bar into
 * thirds. Until the keys are known, handleKey instead records them on screens 22 and 23.
 * barHeight, labelY and barImage depend on font setting and screen size and are rebuilt together.
 */
package app.ui;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.RichText;
import com.ralnerex.messenger.Theme;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoftKeyBar implements SoftKeys
{
	private static final int	BORDER_WIDTH		= 2;
	private static final int	LABEL_INDEX_LEFT	= 0;
	private static final int	LABEL_INDEX_RIGHT	= 2;
	private static final int	LABEL_INDEX_CENTER	= 1;
	private static final int	BAR_COLOR			= 0x1E1E1E;
	private static final int	BORDER_COLOR		= 0x333333;
	private static final int	COLOR_DARK_GREY		= 0x636363;
	private static final int	COLOR_FOCUS_START1	= 0x606060;
	private static final int	COLOR_FOCUS_END1	= 0x4D4D4D;
	/**
	 * The per-slot arrays here are all indexed by the LABEL_INDEX constants: left 0, center 1,
	 * right 2.
	 */
	private final int[]			labelX;
	private final Object[][]	renderedLines;
	private final String[]		labels;
	private final Object[]		tags;
	private final int[]			actionIds;
	private final UiEvent[][]	actions;
	private final Desktop		host;
	private Image				barImage;
	private int					barHeight;
	private int					leftKey, rightKey;
	/**
	 * False means the soft key codes are not known yet, so handleKey and handlePointer are in
	 * key-capture mode.
	 */
	private boolean				initialized	= false;
	private final MessengerApp		app;
	private final Theme	settings;
	/**
	 * A non-zero entry makes paint draw a focus gradient behind that slot. setLabel resets it to 0
	 * when the slot is cleared.
	 */
	private int[]				highlights;
	private int					labelY;


	public SoftKeyBar( final Desktop host, final MessengerApp app )
	{
		this.app = app;
		this.host = host;
		this.settings = Theme.getInstance();
		labelX = new int[3];
		// Labels start one font height plus BORDER_WIDTH above the bottom of the screen.
		this.labelY = MainCanvas.getScreenHeight() - settings.getFontHeight( 0 ) - BORDER_WIDTH;
		labels = new String[3];
		tags = new Object[3];
		highlights = new int[3];
		renderedLines = new Object[3][];
		actionIds = new int[3];
		actions = new UiEvent[3][];
		// One font height plus a border on each side; for example, a font height of 14 gives 18.
		barHeight = settings.getFontHeight( 0 ) + ( BORDER_WIDTH << 1 );
		buildBarImage();
	}


	/**
	 * With the category property set to 3, the keys come from the app settings. A stored left key
	 * of 0 counts as not configured and leaves the bar in capture mode. Any other category,
	 * including a missing or non-numeric one (parseInt fails and it stays 0), reads the leftkey
	 * and rightkey theme properties.
	 */
	public final void init()
	{
		int softKeySetting = 0;

		try
		{
			softKeySetting = Integer.parseInt( this.settings.getProperty( "category" ) );
		}
		catch ( final NumberFormatException e )
		{}

		if ( softKeySetting == 3 )
		{
			if ( app.getSettings().getLeftKey() != 0 )
			{
				leftKey = app.getSettings().getLeftKey();
				rightKey = app.getSettings().getRightKey();
				initialized = true;
			}
			else
			{
				initialized = false;
			}
		}
		else
		{
			leftKey = Integer.parseInt( this.settings.getProperty( "leftkey" ) );
			rightKey = Integer.parseInt( this.settings.getProperty( "rightkey" ) );
			initialized = true;
		}
	}


	/**
	 * Fills the bar with BORDER_COLOR, then draws a half-height gradient at the bottom and a
	 * quarter-height one just above it. For barHeight 18: a 9-high gradient at y 9 and a 4-high
	 * one at y 5, leaving rows 0 to 4 solid BORDER_COLOR.
	 */
	private void buildBarImage()
	{
		final int midpoint = barHeight >> 1;
		final Image upperGradient = Theme.createGradient( MainCanvas.getScreenWidth(), midpoint, BAR_COLOR, 0 );
		final Image
			lowerGradient =
				Theme.createGradient( MainCanvas.getScreenWidth(), midpoint >> 1, BORDER_COLOR, BAR_COLOR );
		barImage = Image.createImage( MainCanvas.getScreenWidth(), barHeight );

		final Graphics g = barImage.getGraphics();
		g.setColor( BORDER_COLOR );
		g.fillRect( 0, 0, barImage.getWidth(), barImage.getHeight() );
		g.drawImage( upperGradient, 0, barHeight - upperGradient.getHeight(), Graphics.TOP | Graphics.LEFT );
		g.drawImage( lowerGradient, 0, barHeight - lowerGradient.getHeight() - upperGradient.getHeight(),
			Graphics.TOP | Graphics.LEFT );
	}


	/**
	 * Clears all three slots through the null-label path of setLabel.
	 */
	public final void resetLabels()
	{
		setLabel( LABEL_INDEX_LEFT, null, -1, null );
		setLabel( LABEL_INDEX_CENTER, null, -1, null );
		setLabel( LABEL_INDEX_RIGHT, null, -1, null );
	}


	public final boolean isInitialized()
	{
		return initialized;
	}


	public final void setLabel( final int index, String label, final int actionId, final UiEvent[] actions,
			final Object tag )
	{
		// A null label, or a non-null but empty actions array, clears the label, lines, tag and
		// highlight. actionIds and actions are left as they were, but runAction ignores the slot
		// because it checks the label first.
		if ( ( label == null ) || ( ( actions != null ) && ( actions.length == 0 ) ) )
		{
			this.labels[index] = null;
			this.renderedLines[index] = null;
			this.tags[index] = null;
			highlights[index] = 0;
		}
		else
		{
			// Labels wider than a third of the screen (80 on a 240-wide screen) are cut to the
			// first wrapped line that fits in that width minus a dot, and then the dot is
			// appended.
			final int maxLabelWidth = MainCanvas.getScreenWidth() / 3;
			if ( settings.measureWidth( label, Network.unknown, 0 ) > maxLabelWidth )
			{
				final String truncated =
					settings.wrapText( label,
						maxLabelWidth
							- settings.measureWidth( ".", Network.unknown, 0 ),
						Network.unknown, 0 )[0]
						+ ".";
				label = truncated;
			}
			// Lines and x are rebuilt only when the text changed, but the action id, actions and
			// tag are replaced on every call.
			if ( !label.equals( labels[index] ) )
			{
				labels[index] = label;
				String richLabel;
				if ( index == LABEL_INDEX_LEFT )
				{
					richLabel = "`c" + Integer.toHexString( 0xffffff ) + "`" + label;
					labelX[index] = 2;
				}
				else if ( index == LABEL_INDEX_CENTER )
				{
					richLabel = "`c" + Integer.toHexString( 0xE96D1F ) + "`" + label;
					// Centered: on a 240-wide screen, a text measuring 60 starts at (240 - 60) >>
					// 1 = 90.
					labelX[index] =
						( MainCanvas.getScreenWidth() - settings.measureWidth( richLabel,
							Network.unknown,
							0 ) ) >> 1;
				}
				else
				{
					richLabel = "`c" + Integer.toHexString( 0xffffff ) + "`" + label;
					final int width =
						MainCanvas.getScreenWidth()
							- settings.measureWidth( richLabel, Network.unknown,
								0 );
					// Right-aligned with a 2 margin: on a 240-wide screen, a text measuring 60
					// starts at 178.
					labelX[index] = width - 2;
				}
				renderedLines[index] = new RichText( richLabel ).toLines( false );
			}
			actionIds[index] = actionId;
			this.actions[index] = actions;
			tags[index] = tag;
		}
	}


	public final void setLabel( final int index, final String label, final int actionId, final UiEvent[] actions )
	{
		setLabel( index, label, actionId, actions, null );
	}


	/**
	 * Recomputes the bar image, labelY and the center and right x positions from the stored
	 * labels. renderedLines are not rebuilt, so the colours drawn stay those set by setLabel.
	 */
	public final void relayout()
	{
		buildBarImage();
		// BORDER_WIDTH below the top of the bar, as updateFontSize places it for either font size
		labelY = MainCanvas.getScreenHeight() - barHeight + BORDER_WIDTH;
		String richLabel;
		labelX[LABEL_INDEX_LEFT] = 2;
		richLabel = "`c" + Integer.toHexString( 0xA9CBEC ) + "`" + labels[LABEL_INDEX_CENTER];
		labelX[LABEL_INDEX_CENTER] =
			( MainCanvas.getScreenWidth() - settings.measureWidth( richLabel, Network.unknown,
				0 ) ) >> 1;
		richLabel = "`c" + Integer.toHexString( 0xffffff ) + "`" + labels[LABEL_INDEX_RIGHT];
		final int width =
			MainCanvas.getScreenWidth() - settings.measureWidth( richLabel, Network.unknown,
				0 );
		labelX[LABEL_INDEX_RIGHT] = width - 2;
	}


	public final void pointerEvent( final int x_, final int y_, final int event_ )
	{
		handlePointer( x_, y_, event_ );
	}


	/**
	 * Only event 1 at or below labelY is handled; for a 240-wide screen, x < 80 is left, x > 160
	 * is right, and anything else is center. When initialized, the side thirds run their action
	 * and always count as handled. Before that they feed leftKey or rightKey through handleKey.
	 * The center counts as handled only if runAction ran something.
	 */
	public final boolean handlePointer( final int x, final int y, final int event )
	{
		boolean done = false;

		if ( event == 1 )
		{
			if ( y >= labelY )
			{
				if ( x < ( MainCanvas.getScreenWidth() / 3 ) )
				{
					if ( ! ( done = initialized ) )
					{
						done = !handleKey( leftKey );
					}
					else
					{
						runAction( LABEL_INDEX_LEFT );
						done = true;
					}
				}
				else if ( x > ( ( MainCanvas.getScreenWidth() << 1 ) / 3 ) )
				{
					if ( ! ( done = initialized ) )
					{
						done = !handleKey( rightKey );
					}
					else
					{
						runAction( LABEL_INDEX_RIGHT );
						done = true;
					}
				}
				else
				{
					done = !runAction( LABEL_INDEX_CENTER );
				}

				if ( done )
					// we are handling the pointer event
				{
					Desktop.activeSoftKeys = this;
				}
			}
		}
		return done;
	}


	/**
	 * Returns true when the key was not consumed, so the caller can pass it on.
	 */
	public final boolean handleKey( final int keyCode )
	{
		boolean runAction = true;
		if ( !initialized )
		{
			// key setup screens store the pressed key as the left or right soft key
			if ( host.getCurrentScreen() == 22 )
			{
				// A key code of 0 is stored as -999 because init treats a stored left key of 0 as
				// not configured.
				leftKey = ( keyCode == 0 ) ? -999 : keyCode;
				app.getSettings().setLeftKey( leftKey );
				runAction( SoftKeyBar.LABEL_INDEX_LEFT );
				runAction = false;
			}
			else if ( host.getCurrentScreen() == 23 )
			{
				rightKey = ( keyCode == 0 ) ? -999 : keyCode;
				app.getSettings().setRightKey( rightKey );
				// Settings are saved only after the right key, so both keys are persisted together
				// and capture mode ends here.
				app.getSettings().saveSettings();
				initialized = true;
				runAction( SoftKeyBar.LABEL_INDEX_RIGHT );
				runAction = false;
			}
			else
			{
				runAction = true;
			}
		}
		else
		// normal operation
		{
			if ( keyCode == leftKey )
			{
				runAction( LABEL_INDEX_LEFT );
				runAction = false;
			}
			else if ( keyCode == rightKey )
			{
				runAction( LABEL_INDEX_RIGHT );
				runAction = false;
			}
			else
			{
				runAction = true;
			}
		}

		return runAction;
	}


	public final boolean activateCenter()
	{
		return runAction( LABEL_INDEX_CENTER );
	}


	/**
	 * Returns false when something ran and true otherwise. Each UiEvent's data must be a String,
	 * because it becomes the menu entry's label.
	 */
	private boolean runAction( final int index )
	{
		if ( labels[index] != null )
		{
			if ( actions[index] != null )
			{
				final String[] actionLabels = new String[actions[index].length];
				for ( int i = 0; i < actionLabels.length; i++ )
				{
					actionLabels[i] = (String) actions[index][i].getData();
				}
				final Menu menu =
					new Menu( "", actionLabels, actions[index], app.getCanvasHandler(), true, 0, host );
				// The menu takes 80% of the screen width (192 on a 240-wide screen) and starts
				// with entry 1 selected.
				menu.setWidth( ( MainCanvas.getScreenWidth() * 80 ) / 100 );
				menu.setSelection( 1 );
				host.showMenu( menu );
				return false;
			}
			else if ( actionIds[index] >= 0 )
			{
				app.getCanvasHandler().onEvent(
					new UiEvent( host, actionIds[index], labels[index], tags[index] ) );
				return false;
			}
		}
		return true;
	}


	public final void updateFontSize()
	{
		// A fontsize property of "3" sizes the bar for 70% of twice the font height. For a font
		// height of 14, that is 196 / 10 = 19 by integer division, giving barHeight 23. Otherwise
		// the sizing matches the constructor.
		if ( String.valueOf( 3 ).equals(
			Theme.getInstance().getProperty( "fontsize" ) ) )
		{
			int curFontHeight = 2 * settings.getFontHeight( 0 );
			curFontHeight = ( curFontHeight * 7 ) / 10;
			barHeight = ( curFontHeight + ( BORDER_WIDTH << 1 ) );
			labelY = MainCanvas.getScreenHeight() - ( curFontHeight ) - BORDER_WIDTH;
		}
		else
		{
			barHeight = settings.getFontHeight( 0 ) + ( BORDER_WIDTH << 1 );
			labelY = MainCanvas.getScreenHeight() - settings.getFontHeight( 0 ) - BORDER_WIDTH;
		}
		buildBarImage();
	}


	public final int getBarHeight()
	{
		return barHeight;
	}


	/**
	 * Draws the prebuilt bar at the bottom of the screen, then a black line and a dark grey line
	 * across its top two rows. Then each non-empty slot is drawn at labelX and labelY, over a
	 * focus gradient a third of the screen wide plus 4 when highlighted.
	 */
	public final void paint( final Graphics g )
	{
		g.drawImage( barImage, 0, MainCanvas.getScreenHeight() - barHeight, Graphics.TOP | Graphics.LEFT );
		g.setColor( 0x000000 );
		g.drawLine( 0, MainCanvas.getScreenHeight() - barHeight, MainCanvas.getScreenWidth(), MainCanvas
			.getScreenHeight()
			- barHeight );

		g.setColor( COLOR_DARK_GREY );
		g.drawLine( 0, MainCanvas.getScreenHeight() - barHeight + 1, MainCanvas.getScreenWidth(), MainCanvas
			.getScreenHeight()
			- barHeight + 1 );

		for ( int index = 0; index < 3; index++ )
		{
			if ( renderedLines[index] != null )
			{
				if ( highlights[index] != 0 )
				{
					Theme.fillGradient( g, labelX[index] - 2, MainCanvas.getScreenHeight() - barHeight + 2, ( MainCanvas.getScreenWidth() / 3 ) + 4, barHeight-2, COLOR_FOCUS_START1, COLOR_FOCUS_END1 );
				}
				settings.drawLine( g, renderedLines[index], labelX[index], labelY,
					false, false, 0 );
			}
		}
	}


	/**
	 * Ignores both coordinates and sets only the left slot's highlight value.
	 */
	public final void clearHighlight( final int touchBorderX, final int touchBorderY )
	{
		highlights[0] = -1;
	}


	/**
	 * Returns the center slot's stored id whatever the argument. Clearing a slot through setLabel
	 * does not reset this id.
	 */
	public final int getCenterActionId( final int center_id )
	{
		return actionIds[LABEL_INDEX_CENTER];
	}


	/**
	 * No padding and identity coordinate mapping, so the bar works directly in screen coordinates.
	 */
	public final int getPadX()
	{
		return 0;
	}


	public final int getPadY()
	{
		return 0;
	}


	public final int mapX( final int x )
	{
		return x;
	}


	public final int mapY( final int y )
	{
		return y;
	}
}
