/*
 * Keeps a panel with one row for the current account, one row per session, and an add-account row.
 * The constructor adds the add row, and setAccount puts the account row at index 0. onContactAdded
 * inserts each session row just before the last item. sessionItems maps each session row to its
 * UserAccount, so findItem, onContactChanged and onContactRemoved can find rows by session. The
 * manager listens on each added session until onContactRemoved or clearSessions. onEvent turns a
 * selection into canvas-handler events: code 2 with the account or a session, or code 66 for a row
 * with no session.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;

import com.ralnerex.messenger.Account;
import com.ralnerex.messenger.ContactListener;
import com.ralnerex.messenger.AccountChangeListener;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Theme;

public final class AccountListManager implements AlertSource, ContactListener, AccountChangeListener
{
	private final MessengerApp		midlet;
	private final StyledPanel	itemList;
	private Account						currentAccount;
	private TextBlock					currentItem;
	/**
	 * Keys are session rows and values are their UserAccount. Lookups by session scan every key,
	 * so their cost grows with the number of sessions.
	 */
	private final Hashtable				sessionItems;
	/**
	 * Only read and written through getActiveSession and setActiveSession; nothing else in this
	 * class uses it.
	 */
	private UserAccount						activeSession;


	public AccountListManager( final MessengerApp midlet, final StyledPanel itemList )
	{
		this.itemList = itemList;
		this.midlet = midlet;
		midlet.addListener( this );
		this.sessionItems = new Hashtable();

		final String addAccountLabel =
			"`iadd` " + Theme.getInstance().getString( "%TXT_ADD_ACCOUNT%" );
		// This row is never put in sessionItems. So when isAccountSelected is false, selecting it
		// sends code 66 from onEvent.
		final TextBlock tb = new TextBlock( "add_acc", addAccountLabel, this );
		tb.setTextColor( 0x999999 );
		tb.setStyle( 7 );
		tb.setBgColor( 0xffffff );
		tb.setFocusable( true );
		tb.setUseFixedHeight( true );
		tb.setFixedHeight( StyledPanel.fontScale );
		itemList.add( tb );
		itemList.recheckLayout();
	}


	/**
	 * Rejects null. Passing the same Account instance (compared by reference) returns early and
	 * keeps the existing row.
	 */
	public final void setAccount( final Account account )
	{
		if ( account == null )
		{
			throw new IllegalArgumentException();
		}

		if ( currentAccount == account )
		{
			return;
		}

		// The old row is removed only if an account was set before; the first call just inserts.
		if ( currentAccount != null )
		{
			itemList.remove( currentItem );
		}

		currentAccount = account;

		final String label = "`istatus_normal_ralnerex` " + account.getUserName();
		currentItem = new TextBlock( "ea", label, this );
		currentItem.setStyle( 7 );
		currentItem.setBgColor( 0xffffff );
		currentItem.setIcon( new ImageSkin( "edit_acc", 1 ) );
		currentItem.setFocusable( true );
		currentItem.setUseFixedHeight( true );
		currentItem.setFontStyle( 1 );
		currentItem.setFixedHeight( StyledPanel.fontScale );
		// Index 0 keeps the account row above the session rows and the add row.
		itemList.add( currentItem, 0 );
		itemList.recheckLayout();
	}


	public final UserAccount getActiveSession()
	{
		return activeSession;
	}


	public final void setActiveSession( final UserAccount ds )
	{
		activeSession = ds;
	}


	/**
	 * Sessions whose namespace equals, ignoring case, the name of the Network constant compared
	 * here get no row and no listener. For other sessions the row goes before the current last
	 * item: with items [account, add], size is 2, so it lands at index 1, giving [account,
	 * session, add].
	 */
	public final void onContactAdded( final UserAccount session )
	{
		if ( !Network.facebook.toString().toLowerCase().equals( session.getNamespace().toLowerCase() ) )
		{
			final String label = Network.formatHeader( session );

			final TextBlock tb = new TextBlock( "session", label, this );
			tb.setStyle( 7 );
			tb.setBgColor( 0xffffff );
			tb.setIcon( new ImageSkin( "edit_acc", 1 ) );
			tb.setFocusable( true );
			tb.setUseFixedHeight( true );
			tb.setFixedHeight( StyledPanel.fontScale );
			itemList.add( tb, itemList.getItems().size() - 1 );
			// This mapping is what lets findItem, getSelectedSession and onEvent resolve the row
			// back to its session.
			sessionItems.put( tb, session );

			// Pairs with removeListener in onContactRemoved and clearSessions.
			session.addListener( this );


			itemList.recheckLayout();
		}
	}


	/**
	 * ds must already have a row, because findItem's result is used without a check.
	 */
	public final void updateSession( final UserAccount ds )
	{
		final TextBlock item = findItem( ds );
		final String label = Network.formatHeader( ds );
		item.setText( label );
	}


	public final void onContactRemoved( final UserAccount session )
	{
		// Uses the same namespace check as onContactAdded, so sessions that never got a row are
		// ignored here.
		if ( !Network.facebook.toString().toLowerCase().equals( session.getNamespace().toLowerCase() ) )
		{
			final TextBlock tb = findItem( session );
			if ( tb != null )
			{
				itemList.remove( tb );
				itemList.recheckLayout();
				// The size is checked before this session's entry is removed. So refreshAccounts
				// runs only when at least one other session row remains afterwards.
				if ( sessionItems.size() > 1 )
				{
					midlet.getScreenManager().refreshAccounts();
				}
				sessionItems.remove( tb );
			}
			// Unregisters even when no row was found for the session.
			session.removeListener( this );
		}
	}


	/**
	 * Compares sessions by reference (==), not equals. Returns null when no row matches.
	 */
	private TextBlock findItem( final UserAccount findMe )
	{
		final Enumeration enumeration = sessionItems.keys();
		while ( enumeration.hasMoreElements() )
		{
			final TextBlock tb = (TextBlock) enumeration.nextElement();
			final UserAccount ds = (UserAccount) sessionItems.get( tb );
			if ( ds == findMe )
			{
				return tb;
			}
		}
		return null;
	}


	public final boolean isAccountSelected()
	{
		Item2 item;
		// True for the account item (toString() equal to "ea") or a TextBlock whose payload is a
		// UserAccount.
		if ( ( item = midlet.getScreenManager().getFocused() ) instanceof TextBlock
			&& ( item.toString().equals( "ea" ) || ( (TextBlock) item ).getData() instanceof UserAccount ) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Rows whose toString is "session" are resolved through sessionItems. Any other focused
	 * TextBlock yields its data if that is a UserAccount. Otherwise the result is null.
	 */
	public final UserAccount getSelectedSession()
	{
		Item2 item;
		if ( ( item = midlet.getScreenManager().getFocused() ) instanceof TextBlock )
		{

			if ( item.toString().equals( "session" ) )
			{
				return (UserAccount) sessionItems.get( item );
			}
			else
			{
				final Object o;
				if ( ( o = ( (TextBlock) item ).getData() ) instanceof UserAccount )
				{
					return (UserAccount) o;
				}
			}
		}

		return null;
	}


	public final void onEvent( final UiEvent e )
	{
		// Only event code 1 is acted on; every other code is ignored.
		if ( e.getCode() == 1 )
		{
			if ( isAccountSelected() )
				// account item was selected
			{
				// The payload here is always currentAccount, even when the focused row qualified
				// only because its data is a UserAccount.
				midlet.getCanvasHandler().onEvent(
					new UiEvent( midlet.getScreenManager(), 2, currentAccount ) );
			}
			else
			// session item was selected
			{
				// Unlike isAccountSelected, this looks up the event source rather than the focused
				// item. A source missing from sessionItems, such as the add row, sends code 66
				// with no payload.
				final TextBlock tb = (TextBlock) e.getSource();
				final UserAccount ds;

				if ( ( ds = (UserAccount) sessionItems.get( tb ) ) == null )
				{
					midlet.getCanvasHandler().onEvent(
						new UiEvent( midlet.getScreenManager(), 66, null ) );
				}
				else
				{
					// Status 4, the one onContactChanged draws with the notconnected icon, sends
					// nothing. Any other status sends code 2 with the session.
					if ( ds.getStatus() != 4 )
					{
						midlet.getCanvasHandler().onEvent(
							new UiEvent( midlet.getScreenManager(), 2, ds ) );
					}
				}
			}
		}
	}


	/**
	 * Removes every session row from the panel and unregisters from each session before emptying
	 * the map. The account row and the add row stay.
	 */
	public final void clearSessions()
	{
		final Enumeration enumeration = sessionItems.keys();
		Item2 mi = null;

		while ( enumeration.hasMoreElements() )
		{
			mi = (Item2) enumeration.nextElement();
			itemList.remove( mi );
			( (UserAccount) sessionItems.get( mi ) ).removeListener( this );
		}
		sessionItems.clear();
		itemList.setInsetTop( 0 );
	}


	/**
	 * Restyles only rows that already exist. Statuses 0 and 3 draw grey text with the provider key
	 * plus _grey and the edit icon. Status 1 shows a spinner with black text. Status 4 shows the
	 * notconnected icon with grey text. Any other status gives black text with the edit icon.
	 */
	public final void onContactChanged( final UserAccount session )
	{
		final TextBlock tb = findItem( session );
		if ( tb != null )
		{
			final Network provider = session.getProvider();
			final String name = session.getName();

			switch ( session.getStatus() )
			{
				case 0:
				case 3:
					tb.setIcon( new ImageSkin( "edit_acc", 1 ) );
					tb.setTextColor( 0x808080 );
					tb.setText( "`i" + provider.getKey() + "_grey` " + name );
					break;

				case 1:
					tb.setIcon( new ImageSkin( "spinner_s", 7 ) );
					tb.setTextColor( 0x000000 );
					tb.setText( "`i" + provider.getKey() + "` " + name );
					break;

				case 4:
					tb.setIcon( new ImageSkin( "notconnected", 2 ) );
					tb.setTextColor( 0x808080 );
					tb.setText( "`i" + provider.getKey() + "_grey` " + name );
					break;

				default:
					tb.setIcon( new ImageSkin( "edit_acc", 1 ) );
					tb.setTextColor( 0x000000 );
					tb.setText( "`i" + provider.getKey() + "` " + name );
					break;
			}

		}
	}
}
