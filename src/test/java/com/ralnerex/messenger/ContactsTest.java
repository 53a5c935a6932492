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

	static Peer bob, carol;

	static final String ALICE = "alice@example.org", BOB = "bob@example.org", CAROL = "carol@example.org";

	@BeforeClass
	public static void start() throws Exception
	{
		Client.startServer(false);
		bob = new Peer("bob");
		carol = new Peer("carol");
		Thread[] others = { signUp(bob, "bobby", BOB), signUp(carol, "carol", CAROL) };
		alice = new Client();
		ContactSteps.signUp(alice, args("alice1", "MSN", ALICE));

		for (int i = 0; i < others.length; i++)
		{
			others[i].join();
		}

		ContactSteps.addContact(alice, args(BOB));
		bob.call("ContactSteps.answer", args("new", "yes"));
		ContactSteps.addContact(alice, args(CAROL));
		carol.call("ContactSteps.answer", args("new", "yes"));
		ContactSteps.status(alice, args(CAROL, "online"));
	}

	static Thread signUp(Peer peer, String name, String id)
	{
		Thread thread = new Thread(() -> {
			try
			{
				peer.call("ContactSteps.signUp", args(name, "MSN", id));
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		thread.start();
		return thread;
	}

	@Before
	public void reset() throws Exception
	{
		ContactSteps.reset(alice, args());
		bob.call("ContactSteps.reset");
		carol.call("ContactSteps.reset");
	}

	@AfterClass
	public static void stop()
	{
		bob.stop();
		carol.stop();
		Client.stopServer();
	}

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

	/** Job 2: pending until answered, refusing leaves the asker's entry blocked, an unknown id is refused. */
	@Test
	public void addContact() throws Exception
	{
		assertEquals("online", bob.call("ContactSteps.status", args(ALICE)));
		carol.call("ContactSteps.addContact", args(BOB));
		assertEquals("pending", carol.call("ContactSteps.status", args(BOB, "pending")));
		bob.call("ContactSteps.answer", args("new", "no"));
		assertEquals("blocked", carol.call("ContactSteps.status", args(BOB, "blocked")));
		carol.call("ContactSteps.addContact", args("nobody@example.org"));
		carol.call("ContactSteps.answer", args("invalidbuddy", "yes"));
		assertEquals("none", carol.call("ContactSteps.status", args("nobody@example.org")));
	}

	/** Job 7: invite two, both join, a message reaches all, leaving shows "left", declining drops the invitation. */
	@Test
	public void conference() throws Exception
	{
		ContactSteps.openChat(alice, args(BOB));
		ContactSteps.send(alice, args("let's meet"));
		ContactSteps.menu(alice, args("Invite"));
		ContactSteps.check(alice, args(CAROL));
		alice.key(Client.SOFT_LEFT);
		bob.call("ContactSteps.answer", args("invitation", "yes"));
		carol.call("ContactSteps.answer", args("invitation", "yes"));
		String room = ContactSteps.room(alice, args(CAROL));
		assertTrue(bob.call("ContactSteps.lines", args(room, CAROL)).indexOf("joined") >= 0);
		ContactSteps.lines(alice, args(room, BOB + " joined"));
		carol.call("ContactSteps.lines", args(room, BOB + " joined"));
		carol.call("ContactSteps.menu", args("Reply"));
		carol.call("ContactSteps.send", args("hello all"));
		ContactSteps.lines(alice, args(room, "hello all"));
		bob.call("ContactSteps.lines", args(room, "hello all"));
		bob.call("ContactSteps.menu", args("Close chat"));
		ContactSteps.lines(alice, args(room, "left"));
		carol.call("ContactSteps.lines", args(room, "left"));
		ContactSteps.showTab(alice, args(room, "right"));
		ContactSteps.menu(alice, args("Invite"));
		ContactSteps.check(alice, args(BOB));
		alice.key(Client.SOFT_LEFT);
		bob.call("ContactSteps.answer", args("invitation", "no"));
		assertEquals("null", bob.call("ContactSteps.room", args(BOB)));
	}

	/** Job 1: layouts, sorts, hide offline and quick search change the list and survive a restart. */
	@Test
	public void contactList() throws Exception
	{
		bob.call("ContactSteps.presence", args("Invisible", "", ""));
		carol.call("ContactSteps.presence", args("Away", "", ""));
		ContactSteps.status(alice, args(BOB, "offline"));
		ContactSteps.status(alice, args(CAROL, "away"));
		ContactSteps.listOptions(alice, args("By name", "By group", "false"));
		String rows = ContactSteps.rows(alice, args());
		assertTrue(rows, rows.endsWith("\n" + BOB + "\n" + CAROL + "\n"));
		ContactSteps.listOptions(alice, args("By status", "By group", "false"));
		assertTrue(ContactSteps.rows(alice, args()).endsWith("\n" + CAROL + "\n" + BOB + "\n"));
		ContactSteps.listOptions(alice, args("By status", "By account", "true"));
		rows = ContactSteps.rows(alice, args());
		assertTrue(rows, rows.endsWith(" " + ALICE + "]\n" + CAROL + "\n"));

		ContactSteps.select(alice, args(CAROL));
		alice.key(Client.UP).key('2').key('2').key('2');
		alice.snapshot("quicksearch");
		Thread.sleep(1600);
		alice.snapshot("quicksearch-done");
		assertEquals(CAROL, ContactSteps.row(alice.desktop().getContactList().getSelected()));

		String again = ContactSteps.restart(alice, args("alice1", CAROL));
		assertEquals(rows.substring(rows.indexOf("`")), again.substring(again.indexOf("`")));
		bob.call("ContactSteps.presence", args("Online", "", ""));
		carol.call("ContactSteps.presence", args("Online", "", ""));
		ContactSteps.listOptions(alice, args("By status", "By status", "false"));
		ContactSteps.status(alice, args(BOB, "online"));
	}
}
