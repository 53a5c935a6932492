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

	static final String ALICE = "alice@example.org", BOB = "bob@example.org";

	static String[] args(String... a)
	{
		return a;
	}

	/** Job 4: typing, a chat tab with the message, unread mark and sound, a reply, tabs, inline field. */
	@Test
	public void chat() throws Exception
	{
		ContactSteps.openChat(alice, args(BOB));
		assertEquals("true", bob.call("ContactSteps.typing", args(ALICE, "true")));
		ContactSteps.send(alice, args("hello bob"));
		assertTrue(bob.call("ContactSteps.lines", args(ALICE, "hello bob")).indexOf("hello bob") >= 0);
		assertEquals("false", bob.call("ContactSteps.typing", args(ALICE, "false")));
		assertEquals("true true", bob.call("ContactSteps.unread", args(ALICE)));

		bob.call("ContactSteps.showTab", args(ALICE, "right"));
		assertEquals("false false", bob.call("ContactSteps.unread", args(ALICE)));
		bob.call("ContactSteps.menu", args("Reply"));
		bob.call("ContactSteps.send", args("hi alice"));
		assertTrue(ContactSteps.lines(alice, args(BOB, "hi alice")).indexOf("hello bob|hi alice") >= 0);
		assertEquals("contactstree", ContactSteps.showTab(alice, args("contactstree", "left")));
		assertEquals(BOB, ContactSteps.showTab(alice, args(BOB, "right")));
	}
}
