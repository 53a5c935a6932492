/*
 * Thread that sends one SMS text to a number on port 5555 and reports the result to the listener.
 * Success sends event code 99 and any exception sends 100; both events use callback as the source
 * and tag as the data. The connection is closed whenever it was opened, and close errors are
 * ignored.
 */
package app.ui;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import lib.Connector;

public final class SmsSender extends Thread
{
	private final AlertSource	listener;
	private final Object								tag;
	private final String								number;
	private final Object						callback;
	private final String								text;


	SmsSender( final String number, final String text, final AlertSource listener, final Object callback,
			final Object tag )
	{
		this.number = number;
		this.text = text;
		this.listener = listener;
		this.callback = callback;
		this.tag = tag;
	}


	public final void run()
	{
		final String url = "sms://" + number.trim() + ":5555";
		MessageConnection mc = null;

		try
		{
			mc = (MessageConnection) Connector.open( url );
			final TextMessage tm = (TextMessage) mc.newMessage( MessageConnection.TEXT_MESSAGE );
			tm.setPayloadText( text );
			mc.send( tm );

			listener.onEvent( new UiEvent( callback, 99, tag ) );
		}
		catch ( final Exception ex )
		{
			listener.onEvent( new UiEvent( callback, 100, tag ) );
		}
		finally
		{
			if ( mc != null )
			{
				try
				{
					mc.close();
				}
				catch ( final Exception e )
				{}
			}
		}
	}
}
