package com.ralnerex.messenger;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The contact and chat jobs between this phone (alice) and a second one (bob), both signed in
 * to the stand-in server with an MSN account, contacts of each other.
 */
public class ContactsTest
{
	static Client alice;

	static Peer bob;

	@BeforeClass
	public static void start() throws Exception
	{
		Client.startServer(false);
		bob = new Peer("bob");
		Thread other = new Thread(() -> {
			try
			{
				bob.call("ContactSteps.signUp", new String[] { "bobby", "MSN", "bob@example.org" });
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		other.start();
		alice = new Client();
		ContactSteps.signUp(alice, new String[] { "alice1", "MSN", "alice@example.org" });
		other.join();
		ContactSteps.addContact(alice, new String[] { "bob@example.org" });
		bob.call("ContactSteps.answer", new String[] { "new", "yes" });
		ContactSteps.status(alice, new String[] { "bob@example.org", "online" });
	}

	@AfterClass
	public static void stop()
	{
		bob.stop();
		Client.stopServer();
	}

	@Test
	public void chat() throws Exception
	{
		assertEquals("online", bob.call("ContactSteps.status", new String[] { "alice@example.org", "online" }));
	}
}
