/*
 * A TextBlock row with a checked flag that callers set and read; this class never changes the flag
 * itself.
 */
package app.ui;

public final class CheckItem extends TextBlock
{
	private boolean checked = false;


	public CheckItem( final String id, final String text, final AlertSource listener )
	{
		super( id, text, listener );
		setStyle( 4 );
		setBgColor( 0x000000 );
		insetLeft = 8;
		insetTop = 3;
	}


	public final void onResize( final int width )
	{
		super.onResize( width );
		// Adds 4 to whatever height the TextBlock computed for the new width.
		setHeight( height + 4 );
	}


	public final boolean isChecked()
	{
		return checked;
	}


	public final void setChecked( final boolean checked )
	{
		this.checked = checked;
	}
}
