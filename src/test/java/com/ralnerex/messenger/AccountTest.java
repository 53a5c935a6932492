package com.ralnerex.messenger;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.ui.Selectable;
import app.ui.TextInputField;

/**
 * The account jobs as a user does them, against the stand-in server: sign-up, log-in, remember
 * and silent log-in, forgot password, the main account, IM accounts, sign-out and quit,
 * connection trouble.
 */
public class AccountTest
{
	/** One launcher for the class: the messenger is opened and closed in it, as on the phone. */
	private static Client client;

	@BeforeClass
	public static void server() throws Exception
	{
		Client.startServer(false);
		client = new Client();
	}

	@AfterClass
	public static void stop()
	{
		Client.stopServer();
	}

	@After
	public void close() throws Exception
	{
		client.close();
	}

	private Client open() throws Exception
	{
		AccountSteps.ready(client, null);
		return client;
	}

	private int index(String id)
	{
		return ((Selectable) client.find(id)).getIndex();
	}

	@Test
	public void signUp() throws Exception
	{
		AccountSteps.user("taken1", new String[0]);
		open();
		AccountSteps.command(client, 62);

		// Go on the empty form: the first bad field is marked and focused
		client.key(Client.SOFT_LEFT);
		assertEquals(1, index("username"));
		assertSame(client.find("username"), client.desktop().getFocused());

		// the name is checked as typed: too short here, taken and invalid on the server
		client.type("username", "abc");
		assertEquals(1, index("username"));
		client.type("username", "taken1");
		AccountSteps.waitIndex(client, client.find("username"), 1);
		client.type("username", "bad name");
		AccountSteps.waitIndex(client, client.find("username"), 1);

		// a server-side error: the e-mail with a leading blank passes here, not there
		AccountSteps.fillSignup(client, "newuser1", " new@example.org");
		client.key(Client.SOFT_LEFT);
		AccountSteps.waitDialog(client, "signuperror");
		assertEquals(9, client.screen());
		assertEquals(1, index("email"));

		client.key(Client.SOFT_LEFT);
		client.type("email", "new@example.org");
		client.key(Client.SOFT_LEFT);
		AccountSteps.waitScreen(client, 18);
	}

	@Test
	public void logIn() throws Exception
	{
		AccountSteps.user("logan1", new String[] { "MSN:logan@example.org:pw1", "AIM:loganaim:pw2:manual" });
		open();
		AccountSteps.command(client, 83);

		client.type("username", "").key(Client.SOFT_LEFT);
		AccountSteps.waitDialog(client, "details");
		client.key(Client.SOFT_LEFT);

		client.type("username", "logan1").type("password", "wrong1").key(Client.SOFT_LEFT);
		AccountSteps.waitDialog(client, "disconnected");
		assertTrue(AccountSteps.dialogText(client), AccountSteps.dialogText(client).endsWith("Wrong password"));
		client.key(Client.SOFT_LEFT).key(Client.SOFT_RIGHT);
		assertEquals(10, client.screen());

		client.type("password", AccountSteps.PASSWORD).key(Client.SOFT_LEFT);
		AccountSteps.waitScreen(client, 0);
		final java.util.Vector accounts = client.app().getTransfers();
		AccountSteps.until(client, "two accounts, one online", new AccountSteps.Check()
		{
			boolean ok()
			{
				return accounts.size() == 2 && ((app.ui.UserAccount) accounts.elementAt(0)).getStatus() == 2;
			}
		});
		assertEquals("loganaim", ((app.ui.UserAccount) accounts.elementAt(1)).getUsername());
		assertEquals(0, ((app.ui.UserAccount) accounts.elementAt(1)).getStatus());
		AccountSteps.signOut(client, null);

		// a server that takes the request and never answers: after 90 s the time-out alert
		Client.stopServer();
		java.net.ServerSocket silent = new java.net.ServerSocket(80, 5, java.net.InetAddress.getByName(Client.HOST));
		try
		{
			client.key(Client.SOFT_LEFT);
			assertEquals(12, client.screen());
			java.util.Timer timer = client.app().getRefreshTimer();
			assertNotNull(timer);
			timer.cancel();
			new SignInTimeoutTask((ActionController) client.app().getCanvasHandler()).run();
			AccountSteps.waitDialog(client, "sigin_timeout");
			assertEquals(10, client.screen());
		}
		finally
		{
			silent.close();
			Client.startServer(true);
		}
	}
}
