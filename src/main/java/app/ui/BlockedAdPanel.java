package app.ui;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Theme;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Ad off specific implementation.
 */
public final class BlockedAdPanel extends StyledPanel implements PaintableItem
{
	private AdModel	model;


	/**
	 * Creates the panel from the given model.
	 * 
	 * @param model Model representing the ad be displayed in the panel.
	 */
	public BlockedAdPanel( final AdModel model )
	{
		this( model, MessengerApp.getInstance().getCanvasHandler() );
	}


	/**
	 * Creates the panel.
	 * 
	 * @param model Ad model
	 * @param listener Parent (usually parent's command listener).
	 */
	private BlockedAdPanel( final AdModel model, final AlertSource listener )
	{
		super( "Blocked", listener );
		this.model = model;
		setFocusable( true );


		final Image image = model.getImage();
		// Initial height equals the image height; onResize later adds 4 px.
		setHeight( image.getHeight() );
	}


	public final void onEvent( final LabelCache widget )
	{
	}


	public final void paintItem( final Graphics g )
	{
		if ( isFocused() && ( ! getNoBorder() ) )
		{
			Theme.fillGradient( g, posX - 4, posY, width + 4, height,
				Theme.getInstance().getColor( Theme.COLOR_HIGHLIGHT_TOP ), Theme.getInstance().getColor( Theme.COLOR_HIGHLIGHT_BOTTOM ) );
		}

		final Image image = model.getImage();
		// An image wider or taller than the panel is drawn at the panel origin, without scaling.
		final int imgX = ( ( width > image.getWidth() )
			? posX + ( width - image.getWidth() ) / 2 : posX );
		final int imgY = ( ( height > image.getHeight() )
			? posY + ( ( height - image.getHeight() ) / 2 ) : posY );
		g.drawImage( image, imgX, imgY, Graphics.TOP | Graphics.LEFT );
	}


	/**
	 * Pointer event 3 is turned into FIRE, which opens the banner link.
	 */
	public final void pointerEvent( final int x, final int y, final int event )
	{
		if ( event == 3 )
		{
			handleCommand( -1, Canvas.FIRE );
		}
	}


	public final void PAINT( final Graphics g )
	{
		paintItem( g );
	}


	/**
	 * Returns false when FIRE was consumed, and true for every other action.
	 */
	public final boolean handleCommand( final int keyCode, final int action )
	{
		boolean handled = true;

		switch ( action )
		{
			case Canvas.FIRE:
				// open the banner link here
				refresh();
				handled = false;
				break;
		}

		return handled;
	}


	public final void onResize( final int width )
	{
		super.onResize( width );
		setHeight( model.getImage().getHeight() + 4 );
	}


	public final BuddyList getFocusItem()
	{
		return null;
	}


	public final int getLayout()
	{
		return 0;
	}


	public final void refresh()
	{
		MessengerApp.getInstance();
		BannerManager.openBannerLink( model );
	}


	public final boolean isScrollable()
	{
		return false;
	}
}
