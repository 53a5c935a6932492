/*
 * A focusable TextBlock with an edit icon. show swaps the display to a TextBox preloaded with the
 * item's text, and either command returns to the screen that was current before. Saving stores the
 * new text and sends event code 41 to the listener; cancel leaves the text unchanged. show must
 * run before commandAction, which relies on the text box and commands that show creates and then
 * clears them.
 */
package app.ui;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Theme;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import lib.Display;
import lib.TextBox;

public final class EditTextItem extends TextBlock implements CommandListener
{
	private final ImageSkin	editIcon	= new ImageSkin( "edit_acc", 1 );
	private String					title;
	private Displayable				previousDisplay;
	private TextBox						textBox;
	private Command						saveCommand;
	private Command						cancelCommand;
	/**
	 * Caller-supplied value that is only stored here and returned by getKind.
	 */
	private int							kind;


	public EditTextItem( final String id, final int kind, final String title, final String value,
			final AlertSource listener, final Network provider )
	{
		super( id, value, listener, provider );
		this.title = title;
		this.kind = kind;
		setFocusable( true );
		setIconVisible( true );
	}


	public final void show()
	{
		final AppMIDlet midlet = AppMIDlet.getInstance();
		final Display display = Display.getDisplay( midlet );
		previousDisplay = display.getCurrent();
		final Theme t = Theme.getInstance();
		saveCommand = new Command( t.getString( "%TXT_SAVE%" ), Command.OK, 1 );
		cancelCommand = new Command( t.getString( "%TXT_CANCEL%" ), Command.CANCEL, 2 );

		// The box holds at most 100 characters and starts with the item's current text.
		textBox = new TextBox( title, getText(), 100, 0 );
		textBox.addCommand( saveCommand );
		textBox.addCommand( cancelCommand );
		textBox.setCommandListener( this );
		display.setCurrent( textBox );
	}


	public final void commandAction( final Command command, final Displayable displayable )
	{
		if ( command == saveCommand )
		{
			final String newValue = textBox.getString();
			// Every backtick becomes an apostrophe, so the stored text never contains one; for
			// example, a`b is saved as a'b.
			setText( newValue.replace( '`','\'' ) );
			listener.onEvent( new UiEvent( this, 41, null ) );
		}
		// Runs for save and cancel alike. It restores the screen captured in show and drops the
		// references show created.
		Display.getDisplay( AppMIDlet.getInstance() ).setCurrent( previousDisplay );
		previousDisplay = null;
		textBox = null;
		saveCommand = null;
		cancelCommand = null;
	}


	/**
	 * @return the kind of settings
	 */
	public final int getKind()
	{
		return kind;
	}


	public final void setIconVisible( final boolean visible )
	{
		if ( visible )
		{
			setIcon( editIcon );
		}
		else
		{
			// The cast selects the Drawable overload of setIcon for the null argument.
			setIcon( (Drawable) null );
		}
	}
}
