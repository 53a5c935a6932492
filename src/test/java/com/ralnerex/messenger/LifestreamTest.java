/*
 * Tests the lifestream between two contacts, each signed in on its own phone: the local `alice`
 * client and the `bob` peer, driven by calling step methods by name. `start` brings up the server,
 * registers both as contacts, and logs in the peer before the local client. Test names begin with
 * a, b and c so name order runs them in sequence. The settings test reuses the post from the first
 * test, and `logIn` serves both the initial start and the restart in that test.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;

import app.ui.CheckBox;
import app.ui.ChoiceField;
import app.ui.StyledPanel;

/**
 * The lifestream of two Facebook users who are contacts of each other: alice on this phone, bob
 * on a second one.
 */
@FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class LifestreamTest
{
	private static Client alice;

	/**
	 * A second phone; calls give a step's class and method name and return its result as a string.
	 */
	private static Peer bob;

	@BeforeClass
	public static void start() throws Exception
	{
		// The server starts before either account is registered or logged in.
		Client.startServer(false);
		AccountSteps.friends("alice10:FBCONNECT:alice10@fb.com", "bobby10:FBCONNECT:bobby10@fb.com");
		bob = new Peer("bob10");
		bob.call("AccountSteps.ready");
		bob.call("AccountSteps.logIn", new String[] { "bobby10" });
		alice = new Client();
		logIn();
	}

	private static void logIn() throws Exception
	{
		// Also used to sign in again after the client is closed in the settings test.
		AccountSteps.ready(alice, new String[0]);
		AccountSteps.logIn(alice, new String[] { "alice10" });
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// Both phones close before the server stops.
		bob.stop();
		alice.close();
		Client.stopServer();
	}

	@Test
	public void aPostsLikesAndCommentsReachBothPhones() throws Exception
	{
		bob.call("FeatureSteps.post", new String[] { "Bob went hiking" });
		// The peer's post arrives with its author, text and time, and marks the lifestream tab.
		assertTrue(FeatureSteps.lifestream(alice, new String[] { "Bob went hiking" }).endsWith("bobby10@fb.com|Bob went hiking| just now|"));
		assertTrue("new posts mark the tab", FeatureSteps.marked(alice, "lifestream"));
		FeatureSteps.post(alice, new String[] { "Alice is home" });
		// The local post appears before the peer's, newest first.
		assertTrue("newest first", FeatureSteps.lifestream(alice, new String[] { "Alice is home" }).indexOf("Alice is home| just now|bobby10@fb.com|Bob went hiking") > 0);
		alice.snapshot("lifestream");

		assertTrue(FeatureSteps.open(alice, new String[] { "Bob went hiking" }).endsWith("|Like|Comment|More comments|"));
		StyledPanel details = alice.desktop().getPanel("lifestream_details");
		alice.focus(details.find("like_button")).key(Client.FIRE);
		// The like reaches the peer, whose post then shows one like.
		assertEquals("1", bob.call("FeatureSteps.likes", new String[] { "Bob went hiking", "1" }));
		alice.focus(details.find("add_comment_button")).key(Client.FIRE);
		FeatureSteps.compose(alice, "Nice view");
		// The comment reaches the peer under the commenter's address, and the local view switches
		// Like to Unlike.
		assertTrue(bob.call("FeatureSteps.open", new String[] { "Bob went hiking", "Nice view" }).indexOf("alice10@fb.com: Nice view|Like|") > 0);
		assertTrue(FeatureSteps.open(alice, new String[] { "Bob went hiking", "Nice view" }).indexOf("Nice view|Unlike|") > 0);
		alice.snapshot("lifestream-details");
		alice.key(Client.SOFT_RIGHT);
		assertTrue(alice.desktop().isActivePanel("lifestream_main"));
	}

	@Test
	public void bSettingsAreSavedKeptAndChangeWhatArrives() throws Exception
	{
		StyledPanel form = settings();
		CheckBox mine = (CheckBox) form.find("session");
		assertTrue(mine.isChecked());
		alice.focus(mine).key(Client.FIRE);
		ChoiceField amount = (ChoiceField) form.getItems().lastElement();
		// FIRE opens the choice, UP moves one entry and FIRE picks it, giving "30".
		alice.focus(amount).key(Client.FIRE).key(Client.UP).key(Client.FIRE);
		assertEquals("30", amount.getText());
		alice.key(Client.SOFT_LEFT);
		FeatureSteps.until(alice, 0, 10);

		// off: after a restart nothing comes, while bob posts
		alice.close();
		// The peer posts while the local client is closed, so only the kept setting decides
		// whether it arrives.
		bob.call("FeatureSteps.post", new String[] { "Bob is back" });
		logIn();
		form = settings();
		assertFalse(((CheckBox) form.find("session")).isChecked());
		assertEquals("30", ((ChoiceField) form.getItems().lastElement()).getText());
		// With the option off, the main panel holds just the prompt.
		assertEquals("What's on your mind?|", FeatureSteps.texts(alice.desktop().getPanel("lifestream_main")));

		// on again: the posts come
		alice.focus(form.find("session")).key(Client.FIRE).key(Client.SOFT_LEFT);
		// Turning it back on brings the new post along with the first test's post.
		assertTrue(FeatureSteps.lifestream(alice, new String[] { "Bob is back" }).indexOf("Bob went hiking") > 0);
	}

	/** Add contact with only a Facebook account, which takes no contacts: the form shows, Back returns to the list. */
	@Test
	public void cAddContactWithNoAccountForIt() throws Exception
	{
		// Shows the contact list before opening its menu.
		alice.desktop().showPanel("contactstree", "contactstree_main", false);
		ContactSteps.menu(alice, new String[] { "Add contact" });
		ContactSteps.until("the add contact form", () -> alice.desktop().isActivePanel("add_buddy"));
		alice.waitScreen(0).key(Client.SOFT_RIGHT);
		ContactSteps.until("the contact list", () -> alice.desktop().isActivePanel("contactstree_main"));
	}

	/** Settings, the lifestream tab: its form. */
	private static StyledPanel settings() throws Exception
	{
		ContactSteps.menu(alice, new String[] { "Settings" });
		alice.waitScreen(2);
		// Presses right at most six times until the lifestream settings tab is active.
		for (int i = 0; i < 6 && !alice.desktop().isSettingsPanel("settings_lifestreams_main"); i++)
		{
			alice.key(Client.RIGHT);
		}
		return alice.desktop().getPanel("settings_lifestreams_main");
	}
}
