package com.ralnerex.messenger;

/**
 * What a user does on a phone, as steps both this phone's tests and a Peer's run. Each takes the
 * Client and string arguments and returns a string (or null).
 */
public class Steps
{
	/** Buka on the messenger's row; returns the first screen's id. */
	public static String open(Client client, String[] args) throws Exception
	{
		client.open();
		return String.valueOf(client.screen());
	}
}
