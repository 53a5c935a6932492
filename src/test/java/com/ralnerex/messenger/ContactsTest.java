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
		bob.call("ContactSteps.openChat", args(ALICE));
		bob.call("ContactSteps.send", args("how are you"));
		ContactSteps.lines(alice, args(BOB, "how are you"));
		assertEquals("Online", bob.call("ContactSteps.recentLabel", args(ALICE)));
		ContactSteps.presence(alice, args("Away", "at lunch", "Ally"));
		assertEquals("away|at lunch|Ally", bob.call("ContactSteps.shows", args(ALICE, "away|at lunch|Ally")));
		assertEquals("the recent chats row too", "Away", bob.call("ContactSteps.recentLabel", args(ALICE)));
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

	/** Job 8: a blocked contact sees us offline and its messages stop; unblock restores, also from the recent-chats row; delete after the question. */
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
		ContactSteps.onContact(alice, args(BOB, "Block / unblock", "recent"));
		assertEquals("offline", bob.call("ContactSteps.status", args(ALICE, "offline")));
		ContactSteps.onContact(alice, args(BOB, "Block / unblock", "recent"));
		assertEquals("the recent-chats row unblocks too", "online", bob.call("ContactSteps.status", args(ALICE, "online")));

		ContactSteps.onContact(alice, args(BOB, "Delete"));
		ContactSteps.answer(alice, args("delete", "yes"));
		assertEquals("none", ContactSteps.status(alice, args(BOB)));
		assertFalse(ContactSteps.rows(alice, args()).contains(BOB));
	}

	/** Job 9: the empty text before any chat, then the latest chats first; a row opens its chat. */
	@Test
	public void aRecentChats() throws Exception
	{
		assertTrue(ContactSteps.rows(alice, args()).startsWith("[Recent chats]\nNo recent chats\n["));
		ContactSteps.openChat(alice, args(CAROL));
		ContactSteps.send(alice, args("first"));
		carol.call("ContactSteps.lines", args(ALICE, "first"));
		ContactSteps.openChat(alice, args(BOB));
		ContactSteps.send(alice, args("second"));
		bob.call("ContactSteps.lines", args(ALICE, "second"));
		assertTrue(ContactSteps.rows(alice, args()).startsWith("[Recent chats]\n" + BOB + "\n" + CAROL + "\n["));

		ContactSteps.showTab(alice, args("contactstree", "left"));
		ContactSteps.move(alice, alice.desktop().getContactList(), 2);
		alice.key(Client.FIRE);
		assertEquals(CAROL, alice.desktop().getTabs().getCurrent().toString());
	}

	/** Job 2: pending until answered, refusing leaves the asker's entry blocked until the asker accepts in turn, an unknown id is refused. */
	@Test
	public void addContact() throws Exception
	{
		assertEquals("online", bob.call("ContactSteps.status", args(ALICE)));
		carol.call("ContactSteps.addContact", args(BOB));
		assertEquals("pending", carol.call("ContactSteps.status", args(BOB, "pending")));
		bob.call("ContactSteps.answer", args("new", "no"));
		assertEquals("blocked", carol.call("ContactSteps.status", args(BOB, "blocked")));
		bob.call("ContactSteps.addContact", args(CAROL));
		carol.call("ContactSteps.answer", args("new", "yes"));
		assertEquals("online", carol.call("ContactSteps.status", args(BOB, "online")));
		carol.call("ContactSteps.addContact", args("nobody@example.org"));
		carol.call("ContactSteps.answer", args("invalidbuddy", "yes"));
		assertEquals("none", carol.call("ContactSteps.status", args("nobody@example.org")));
	}

	/** Job 7: invite two from a chat (the inviter is shown the room), both join, a message reaches all, leaving shows "left", declining drops the invitation. */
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
		assertEquals(room, alice.desktop().getTabs().getCurrent().toString());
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

	/** Jobs 4 and 7 with nothing yet: Reply in a chat with no lines opens the composer; Invite with no one ticked, in a chat or a conference, goes back to it. */
	@Test
	public void emptyChatAndInvite() throws Exception
	{
		ContactSteps.directInput(alice, args("true"));
		ContactSteps.openChat(alice, args(BOB));
		ContactSteps.menu(alice, args("Reply"));
		ContactSteps.send(alice, args("first line"));
		bob.call("ContactSteps.lines", args(ALICE, "first line"));
		ContactSteps.directInput(alice, args("false"));
		ContactSteps.showTab(alice, args(BOB, "right"));
		ContactSteps.menu(alice, args("Invite"));
		ContactSteps.check(alice, args(BOB));
		alice.key(Client.SOFT_LEFT);
		ContactSteps.until("the chat", () -> ContactSteps.tab(alice, BOB) == alice.desktop().getTabs().getCurrent());
		alice.app().getNavigator().handleEvent(10, ALICE, "MSN", event("action", "joined", "user", CAROL, "room", "r2"));
		ContactSteps.showTab(alice, args("r2", "right"));
		ContactSteps.menu(alice, args("Invite"));
		alice.key(Client.SOFT_LEFT);
		ContactSteps.until("the conference", () -> ContactSteps.tab(alice, "r2") == alice.desktop().getTabs().getCurrent());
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
		// another digit at once types the letter pending: c, then d (no one)
		alice.key(Client.UP).key('2').key('2').key('2').key('3');
		Thread.sleep(1600);
		alice.snapshot("quicksearch-next");
		assertEquals(CAROL, ContactSteps.row(alice.desktop().getContactList().getSelected()));

		String again = ContactSteps.restart(alice, args("alice1", CAROL));
		assertEquals(rows.substring(rows.indexOf("`")), again.substring(again.indexOf("`")));
		bob.call("ContactSteps.presence", args("Online", "", ""));
		carol.call("ContactSteps.presence", args("Online", "", ""));
		ContactSteps.listOptions(alice, args("By status", "By status", "false"));
		ContactSteps.status(alice, args(BOB, "online"));
	}

	/** Job 5: a message to a signed-out contact shows, with the time it was sent, when that user signs in. */
	@Test
	public void offlineMessage() throws Exception
	{
		carol.call("AccountSteps.signOut");
		ContactSteps.status(alice, args(CAROL, "offline"));
		ContactSteps.openChat(alice, args(CAROL));
		long sent = System.currentTimeMillis();
		ContactSteps.send(alice, args("while you were out"));
		Thread.sleep(1500);
		carol.call("AccountSteps.logIn", args("carol"));
		assertTrue(carol.call("ContactSteps.lines", args(ALICE, "while you were out")).endsWith("while you were out|"));
		long time = Long.parseLong(carol.call("ContactSteps.lastTime", args(ALICE)));
		assertTrue(time + " sent " + sent, time >= sent && time < sent + 1500);
	}

	/** Job 10: a quick text edited in the settings is kept after a restart and sent from a chat; leaving the settings shows the contact list. */
	@Test
	public void quickTexts() throws Exception
	{
		assertEquals("on my way", ContactSteps.editQuickText(alice, args("1", "on my way")));
		alice.key(Client.SOFT_RIGHT).waitScreen(2).key(Client.SOFT_RIGHT).waitScreen(0);
		assertTrue("Back, Back: the contact list", alice.desktop().isActivePanel("contactstree_main"));
		ContactSteps.restart(alice, args("alice1", BOB));
		ContactSteps.openChat(alice, args(BOB));
		ContactSteps.send(alice, args("see you"));
		ContactSteps.useQuickText(alice, args("1"));
		assertTrue(bob.call("ContactSteps.lines", args(ALICE, "on my way")).endsWith("see you|on my way|"));
	}

	/** Jobs 11 and 4: the picker puts an emoticon into the composer and into the inline field; both sides draw it; the inline field sends. */
	@Test
	public void emoticons() throws Exception
	{
		ContactSteps.openChat(alice, args(BOB));
		String code = ContactSteps.emoticon(alice, args());
		ContactSteps.send(alice, args(((javax.microedition.lcdui.TextBox) alice.current()).getString() + " hi"));
		assertTrue(bob.call("ContactSteps.lines", args(ALICE, code + " hi")).endsWith(code + " hi|"));
		assertEquals("1", bob.call("ContactSteps.icons", args(ALICE)));
		assertEquals("1", ContactSteps.icons(alice, args(BOB)));

		ContactSteps.directInput(alice, args("true"));
		ContactSteps.showTab(alice, args(BOB, "right"));
		alice.key('o').key('k');
		ContactSteps.emoticon(alice, args());
		alice.key(Client.FIRE);
		assertTrue(bob.call("ContactSteps.lines", args(ALICE, "ok" + code)).endsWith("|ok" + code + "|"));
		ContactSteps.directInput(alice, args("false"));
	}

	/** Job 12: profile pictures (placeholder, own upload seen by the other side) and a picture sent in a chat: progress, thumbnail, link, retry, cancel. */
	@Test
	public void pictures() throws Exception
	{
		System.setProperty("supports.video.capture", "true");
		ContactSteps.onContact(alice, args(CAROL, "Profile"));
		assertEquals("48x48", ContactSteps.profilePicture(alice, args("pendingImage")));

		ContactSteps.settings(alice, args("settings_ea"));
		alice.focus(alice.find("picture")).key(Client.FIRE);
		ContactSteps.takePicture(alice, args("imageok"));
		alice.key(Client.SOFT_LEFT);
		bob.call("ContactSteps.onContact", args(ALICE, "Profile"));
		assertEquals("48x48", bob.call("ContactSteps.profilePicture", args("image")));

		ContactSteps.openChat(alice, args(BOB));
		ContactSteps.send(alice, args("look"));
		ContactSteps.menu(alice, args("Send picture"));
		ContactSteps.takePicture(alice, args("tp_ok"));
		alice.key(Client.FIRE);
		bob.call("ContactSteps.lines", args(ALICE, "/files/"));
		assertTrue(ContactSteps.tab(alice, BOB).getItems().lastElement() instanceof app.ui.EmoticonItem);

		// to a contact who is not online the upload is refused: the failure offers Retry, which sends it later
		carol.call("AccountSteps.signOut");
		ContactSteps.status(alice, args(CAROL, "offline"));
		ContactSteps.openChat(alice, args(CAROL));
		ContactSteps.send(alice, args("a picture for you"));
		ContactSteps.menu(alice, args("Send picture"));
		ContactSteps.takePicture(alice, args("tp_ok"));
		alice.key(Client.FIRE).waitDialog("sendingerror");
		carol.call("AccountSteps.logIn", args("carol"));
		ContactSteps.status(alice, args(CAROL, "online"));
		alice.key(Client.SOFT_RIGHT);
		assertTrue(carol.call("ContactSteps.lines", args(ALICE, ".jpg|")).endsWith(".jpg|"));

		// Cancel while the picture waits for the line
		Object wire = field(alice.app().getDialog(), "wire");
		ContactSteps.menu(alice, args("Send picture"));
		ContactSteps.takePicture(alice, args("tp_ok"));
		synchronized (wire)
		{
			alice.key(Client.FIRE).waitDialog("img_upload");
			while (!waiting(wire))
			{
				Thread.sleep(50);
			}
			alice.key(Client.SOFT_RIGHT);
		}
		assertTrue(carol.call("ContactSteps.lines", args(ALICE, "cancelled")).endsWith("cancelled sending the picture.|"));
	}

	static Object field(Object o, String name) throws Exception
	{
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Whether a thread waits for the lock. */
	static boolean waiting(Object lock)
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t instanceof SessionThread && t.getState() == Thread.State.BLOCKED)
			{
				return true;
			}
		}
		return false;
	}

	static app.ui.Contact person(app.ui.UserAccount account, String id, MessageRole role)
	{
		app.ui.Contact c = new app.ui.Contact(account, id);
		c.setRole(role);
		return c;
	}

	/** The rows of a contact tree: [node] or contact id. */
	static String tree(app.ui.BuddyList root)
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < root.getSize(true); i++)
		{
			Object row = root.getItemAt(i, true);
			sb.append(row instanceof app.ui.BuddyList ? "[" + ((app.ui.BuddyList) row).getName() + "]" : ((app.ui.Contact) row).getId()).append(' ');
		}

		return sb.toString().trim();
	}

	/** Sort orders (by status, by name, recent chats newest first) and the three groupings, re-placing a contact whose presence changed. */
	@Test
	public void ruleComparatorsAndGrouping() throws Exception
	{
		app.ui.UserAccount msn = ContactSteps.contact(alice, BOB).getAccount();
		app.ui.UserAccount yahoo = new app.ui.UserAccount(Network.getAt(1), "ally");
		app.ui.Contact ann = person(msn, "ann", MessageRole.AWAY), bea = person(msn, "Bea", MessageRole.ONLINE);
		app.ui.Contact cid = person(yahoo, "cid", MessageRole.OFFLINE), dan = person(msn, "dan", MessageRole.PENDING);
		assertTrue(new app.ui.NameComparator().compare(bea, ann) < 0 && new app.ui.NameComparator().compare(ann, cid) < 0);
		assertTrue(new app.ui.ContactComparator().compare(ann, bea) < 0 && new app.ui.ContactComparator().compare(cid, bea) > 0);
		ann.setTimestamp(1);
		bea.setTimestamp(2);
		assertTrue("newest first", new app.ui.ChatComparator().compare(bea, ann) < 0);

		app.ui.BuddyList root = new app.ui.BuddyList(true);
		root.addBuilder(new app.ui.TabBuilder(new app.ui.NameComparator()));
		app.ui.Contact[] all = { ann, bea, cid, dan };
		for (int i = 0; i < all.length; i++)
		{
			root.addContact(all[i]);
		}
		assertEquals("[Online] Bea ann dan [Offline]", tree(root));
		cid.setRole(MessageRole.ONLINE);
		assertEquals("[Online] Bea cid ann dan [Offline]", tree(root));

		root.clear();
		root.addBuilder(new app.ui.ChatItemRouter(new app.ui.ContactComparator()));
		for (int i = 0; i < all.length; i++)
		{
			root.addContact(all[i]);
		}
		assertEquals("[`imsn` " + ALICE + "] ann Bea dan [`iyahoo` ally] cid", tree(root));
	}

	static java.util.Hashtable event(String... kv)
	{
		java.util.Hashtable table = new java.util.Hashtable();
		for (int i = 0; i < kv.length; i += 2)
		{
			table.put(kv[i], kv[i + 1]);
		}
		return table;
	}

	/** handleEvent: who may send what (accounts, networks, strangers, the user itself), typing, contact updates and questions. */
	@Test
	public void ruleEventRouting() throws Exception
	{
		ProtocolHandler handler = alice.app().getNavigator();
		app.ui.UserAccount msn = ContactSteps.contact(alice, BOB).getAccount();
		int tabs = alice.desktop().getConversations().size();
		handler.handleEvent(3, "nobody@example.org", "MSN", event("from", BOB, "msg", "not ours"));
		handler.handleEvent(3, ALICE, "Unknown", event("from", BOB, "msg", "no network"));
		handler.handleEvent(3, ALICE, "MSN", event("from", ALICE, "msg", "from myself"));
		alice.app().getSettings().setBlockSpam(true);
		handler.handleEvent(3, ALICE, "MSN", event("from", "spam@example.org", "msg", "buy"));
		assertEquals(tabs, alice.desktop().getConversations().size());
		alice.app().getSettings().setBlockSpam(false);
		handler.handleEvent(3, ALICE, "MSN", event("from", "stranger@example.org", "msg", "hello"));
		assertTrue(ContactSteps.lines(alice, args("stranger@example.org", "hello")).endsWith("hello|"));
		// a status text reads its entities; an '&' of none stays with what follows it
		handler.handleEvent(16, ALICE, "MSN", event("user", BOB, "msg", "Tom & Jerry; &hearts; &lt;3"));
		assertEquals("Tom & Jerry; &hearts; <3", ContactSteps.contact(alice, BOB).getStatusText());
		handler.handleEvent(15, "x", "Unknown", event("message", "server says"));
		assertEquals("system", alice.dialog());
		alice.desktop().getDialogs().dismiss(true);

		// MSN shows typing for 5 s from now, whatever the mode
		handler.handleEvent(4, ALICE, "MSN", event("from", BOB, "mode", "off"));
		assertTrue(ContactSteps.contact(alice, BOB).getLastSeen() > System.currentTimeMillis() + 4000);

		handler.handleEvent(2, ALICE, "MSN", event("action", "add", "user", "eve@example.org", "status", "online", "bi", "true", "blocked", "true"));
		assertEquals(MessageRole.ONLINE_BI, ContactSteps.contact(alice, "eve@example.org").getRole());
		assertTrue(ContactSteps.contact(alice, "eve@example.org").isBlocked());
		handler.handleEvent(2, ALICE, "MSN", event("action", "del", "user", "eve@example.org"));
		assertNull(ContactSteps.contact(alice, "eve@example.org"));
		handler.handleEvent(2, ALICE, "MSN", event("action", "new", "user", "fay@example.org", "screen", "Fay"));
		assertEquals("fay@example.org", ((app.ui.Contact) alice.desktop().getDialogs().currentData()).getId());
		assertNull("a question stores no contact", ContactSteps.contact(alice, "fay@example.org"));
		alice.desktop().getDialogs().dismiss(true);

		// an account that is not signed in hears only of its sign-out
		msn.setStatus(4);
		handler.handleEvent(3, ALICE, "MSN", event("from", BOB, "msg", "while away"));
		handler.handleEvent(1, ALICE, "MSN", event());
		assertEquals(3, msn.getStatus());
		assertEquals(tabs + 1, alice.desktop().getConversations().size());
		msn.setStatus(2);
	}

	/** Conference membership: the room tab takes joins once, leaves, and the room's messages; a room with two members has no single contact. */
	@Test
	public void ruleConferenceMembership() throws Exception
	{
		ProtocolHandler handler = alice.app().getNavigator();
		handler.handleEvent(10, ALICE, "MSN", event("action", "joined", "user", BOB, "room", "r1"));
		handler.handleEvent(10, ALICE, "MSN", event("action", "joined", "user", BOB, "room", "r1"));
		handler.handleEvent(10, ALICE, "MSN", event("action", "joined", "user", CAROL, "room", "r1"));
		Conversation room = (Conversation) ContactSteps.tab(alice, "r1").getAttachment();
		assertEquals("r1", room.getId());
		assertEquals("[" + BOB + ", " + CAROL + "]", room.getParticipants().toString());
		assertNull(room.getContact());
		handler.handleEvent(10, ALICE, "MSN", event("action", "left", "user", BOB, "room", "r1"));
		handler.handleEvent(3, ALICE, "MSN", event("from", CAROL, "msg", "just us", "room", "r1"));
		assertEquals("[" + CAROL + "]", room.getParticipants().toString());
		assertEquals(ContactSteps.contact(alice, CAROL), room.getContact());
		String lines = ContactSteps.lines(alice, args("r1", "just us"));
		assertEquals("bob once, carol once: " + lines, 3, lines.split("joined", -1).length);
		assertTrue(lines, lines.endsWith(BOB + " left the chat|just us|"));
		assertNull(ContactSteps.tab(alice, CAROL));
	}
}
