package com.ralnerex.messenger;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The contact and chat jobs between this phone (alice) and a second one (bob), both signed in
 * to the stand-in server with an MSN account, contacts of each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

	@Before
	public void reset() throws Exception
	{
		ContactSteps.reset(alice, args());
		bob.call("ContactSteps.reset");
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

	/** Job 3: main status, personal message and nickname as the other side sees them. */
	@Test
	public void presence() throws Exception
	{
		ContactSteps.presence(alice, args("Away", "at lunch", "Ally"));
		assertEquals("away|at lunch|Ally", bob.call("ContactSteps.shows", args(ALICE, "away|at lunch|Ally")));
		ContactSteps.presence(alice, args("Online", "", "alice"));
		assertEquals("online||alice", bob.call("ContactSteps.shows", args(ALICE, "online||alice")));
	}

	/** Job 6: the nudge line with the buzz on the other side, "you sent a nudge" here. */
	@Test
	public void nudge() throws Exception
	{
		ContactSteps.openChat(alice, args(BOB));
		ContactSteps.send(alice, args("wake up"));
		ContactSteps.menu(alice, args("Send nudge"));
		assertTrue(ContactSteps.lines(alice, args(BOB, "You sent a nudge.")).endsWith("You sent a nudge.|"));
		assertTrue(bob.call("ContactSteps.lines", args(ALICE, "nudge")).endsWith("alice@example.org sent you a nudge!|"));
	}

	/** Job 8: a blocked contact sees us offline and its messages stop; unblock restores; delete after the question. */
	@Test
	public void zBlockUnblockDelete() throws Exception
	{
		ContactSteps.onContact(alice, args(BOB, "Block / unblock"));
		assertEquals("offline", bob.call("ContactSteps.status", args(ALICE, "offline")));
		assertEquals("1", bob.call("ContactSteps.openChat", args(ALICE)));
		bob.call("ContactSteps.send", args("are you there"));
		ContactSteps.onContact(alice, args(BOB, "Block / unblock"));
		assertEquals("online", bob.call("ContactSteps.status", args(ALICE, "online")));
		bob.call("ContactSteps.showTab", args(ALICE, "right"));
		bob.call("ContactSteps.menu", args("Reply"));
		bob.call("ContactSteps.send", args("back again"));
		assertFalse(ContactSteps.lines(alice, args(BOB, "back again")).contains("are you there"));

		ContactSteps.onContact(alice, args(BOB, "Delete"));
		ContactSteps.answer(alice, args("delete", "yes"));
		assertEquals("none", ContactSteps.status(alice, args(BOB)));
		assertFalse(ContactSteps.rows(alice, args()).contains(BOB));
	}

	/** Job 9: the recent chats row opens the chat; the empty text shows before any chat. */
	@Test
	public void recentChats() throws Exception
	{
		String before = ContactSteps.rows(alice, args());
		ContactSteps.openChat(alice, args(BOB));
		ContactSteps.send(alice, args("recent one"));
		bob.call("ContactSteps.lines", args(ALICE, "recent one"));
		String after = ContactSteps.rows(alice, args());
		assertEquals(before + "|" + after, "[Recent chats]\nbob@example.org\n", after.substring(0, after.indexOf("[", 1)));
	}
}
