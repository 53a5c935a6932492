/*
 * Drives the messenger through its account jobs by keys and menu commands, the way a user would,
 * against a local HTTP server. One static Client serves every test: the server starts once for the
 * class, each test opens the messenger with open(), and close() after each test shuts it again.
 * Users, IM logins and contacts are first made directly on the server through AccountSteps.user,
 * friends and ask, so the app meets them as existing accounts. Screen changes, dialogs and account
 * statuses arrive asynchronously, so checks poll with AccountSteps.until. Tests that stop or
 * replace the server start it again in a finally block, so later tests still find one.
 */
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

	/**
	 * Runs once for the class; tests that take the server down start it again themselves before
	 * returning.
	 */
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

	/**
	 * Runs after every test, whether it passed or failed, so the next test's open() begins again
	 * from a closed messenger.
	 */
	@After
	public void close() throws Exception
	{
		client.close();
	}

	private Client open() throws Exception
	{
		// ready returns once the welcome, sign-up or log-in screen is up and keys reach it; which
		// of the three it was is not used here.
		AccountSteps.ready(client, null);
		return client;
	}

	/**
	 * Reads a field's check mark: in these tests 1 marks a failed check, 2 a passed one and 0 a
	 * field not yet checked.
	 */
	private int index(String id)
	{
		return ((Selectable) client.find(id)).getIndex();
	}

	@Test
	public void signUp() throws Exception
	{
		// Made before the app opens, so the server already reports this name as taken when the
		// form checks it.
		AccountSteps.user("taken1", new String[0]);
		open();
		// Command 62 opens the sign-up form, screen 9.
		AccountSteps.command(client, 62);

		// Go on the empty form: the first bad field is marked and focused
		client.key(Client.SOFT_LEFT);
		// Go on an empty form marks the first failing field and moves the focus to it.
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
		// The server's refusal keeps the form open, with only the e-mail field marked as failed.
		assertEquals(9, client.screen());
		assertEquals(1, index("email"));

		// SOFT_LEFT dismisses the error dialog before the e-mail is typed again.
		client.key(Client.SOFT_LEFT);
		client.type("email", "new@example.org");
		client.key(Client.SOFT_LEFT);
		// Screen 18 is the first-IM-account step that follows a successful sign-up.
		AccountSteps.waitScreen(client, 18);

		// the first IM account: its fields show below the network once one is chosen
		AccountSteps.choose(client, "provider", 2);
		assertTrue(client.find("username").getY() > client.find("provider").getY());
		client.type("username", "newaim1").type("password", "pw").key(Client.SOFT_LEFT);
		AccountSteps.waitScreen(client, 0);
		AccountSteps.until(client, "first account online", new AccountSteps.Check()
		{
			boolean ok()
			{
				// Status 2 is what these tests treat as online.
				return ((app.ui.UserAccount) client.app().getTransfers().firstElement()).getStatus() == 2;
			}
		});
	}

	@Test
	public void logIn() throws Exception
	{
		// The fourth part "manual" turns auto sign-in off for the AIM login, so that account is
		// expected to stay at status 0 after log-in.
		AccountSteps.user("logan1", new String[] { "MSN:logan@example.org:pw1", "AIM:loganaim:pw2:manual" });
		open();
		AccountSteps.command(client, 83);

		// An empty user name is refused on the phone with the "details" dialog.
		client.type("username", "").key(Client.SOFT_LEFT);
		AccountSteps.waitDialog(client, "details");
		client.key(Client.SOFT_LEFT);

		client.type("username", "logan1").type("password", "wrong1").key(Client.SOFT_LEFT);
		AccountSteps.waitDialog(client, "disconnected");
		assertTrue(AccountSteps.dialogText(client), AccountSteps.dialogText(client).endsWith("Wrong password"));
		client.key(Client.SOFT_LEFT);
		// After the wrong-password dialog is dismissed no other dialog may remain, and SOFT_RIGHT
		// must leave the log-in screen (10) in place.
		FeatureSteps.noDialog(client);
		client.key(Client.SOFT_RIGHT);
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
			// Screen 12 is the one shown while a sign-in is under way.
			assertEquals(12, client.screen());
			java.util.Timer timer = client.app().getRefreshTimer();
			assertNotNull(timer);
			// The refresh timer is cancelled and SignInTimeoutTask is run by hand, so the time-out
			// path is reached at once instead of after its 90 s.
			timer.cancel();
			new SignInTimeoutTask((ActionController) client.app().getCanvasHandler()).run();
			AccountSteps.waitDialog(client, "sigin_timeout");
			assertEquals(10, client.screen());
		}
		finally
		{
			// The socket is closed before the restart so that port 80 is free for the server
			// again.
			silent.close();
			Client.startServer(true);
		}
	}

	private boolean checked(String id)
	{
		return ((app.ui.CheckBox) client.find(id)).isChecked();
	}

	private void tick(String id, boolean on) throws Exception
	{
		AccountSteps.tick(client, id, on);
	}

	private String text(String id)
	{
		return ((TextInputField) client.find(id)).getText();
	}

	@Test
	public void rememberAndSilentLogIn() throws Exception
	{
		AccountSteps.user("remy1", new String[0]);
		open();
		AccountSteps.command(client, 83);
		// With remember off, only the user name is kept: after reopening, the password field is
		// empty.
		tick("remember", false);
		AccountSteps.logIn(client, new String[] { "remy1" });
		client.close();
		open();
		assertEquals("remy1", text("username"));
		assertEquals("", text("password"));

		tick("remember", true);
		tick("silentlogin", true);
		AccountSteps.waitDialog(client, "silent_warning");
		client.key(Client.SOFT_RIGHT); // Don't show
		assertNull(client.dialog());
		AccountSteps.logIn(client, new String[] { "remy1" });
		client.close();
		open();
		// With remember on, the password is kept across closing and reopening.
		assertEquals(AccountSteps.PASSWORD, text("password"));
		tick("silentlogin", true);
		assertNull(client.dialog());
	}

	@Test
	public void forgotPassword() throws Exception
	{
		open();
		AccountSteps.command(client, 83);
		// with the keys alone: the right soft key's menu
		client.waitScreen(10).key(Client.SOFT_RIGHT);
		ContactSteps.pick(client, "Forgot password");
		assertEquals(14, client.screen());
		// "abcd" has four characters, too short for a user name: the screen stays at 14 and the
		// dialog shows the theme's length text.
		client.type("username", "abcd").key(Client.SOFT_LEFT);
		assertEquals(14, client.screen());
		assertEquals(Theme.getInstance().getString("%TXT_LOGINNAME_LENGTH%"), AccountSteps.dialogText(client));
		client.key(Client.SOFT_LEFT);
		client.type("username", "alice1").key(Client.SOFT_LEFT);
		AccountSteps.waitDialog(client, "ea_forgot_go");
		assertEquals(10, client.screen());
	}

	/** Settings, Accounts tab, FIRE on the row with that id or showing that name. */
	private void openAccountRow(String row) throws Exception
	{
		// Outside screen 2, command 14 opens Settings and LEFT moves to its Accounts tab, where
		// the rows are looked for.
		if (client.screen() != 2)
		{
			AccountSteps.command(client, 14);
			client.key(Client.LEFT);
		}

		java.util.Vector rows = client.desktop().getPanel("settings_accounts_main").getItems();

		for (int i = 0; i < rows.size(); i++)
		{
			app.ui.Item2 item = (app.ui.Item2) rows.elementAt(i);

			// A row matches by its id, via toString, or by a text that ends in a space and then
			// the given name, as the IM account rows do.
			if (item.toString().equals(row) || ((app.ui.TextBlock) item).getText().endsWith(" " + row))
			{
				client.focus(item).key(Client.FIRE);
				return;
			}
		}

		fail("no row " + row);
	}

	@Test
	public void editMainAccount() throws Exception
	{
		AccountSteps.user("eddie1", new String[0]);
		open();
		AccountSteps.logIn(client, new String[] { "eddie1" });
		openAccountRow("ea");
		assertTrue(client.desktop().isSettingsPanel("edit_ralnerex"));

		// "abc" is too short; both password fields are marked 1 and the panel stays open.
		client.type("password", "abc").type("password2", "abc").key(Client.SOFT_LEFT);
		AccountSteps.waitIndex(client, client.find("password"), 1);
		assertEquals(1, index("password2"));

		client.type("password", "newpass1").type("password2", "newpass1").type("email", "eddie@new.org");
		tick("newsletter", true);
		client.key(Client.SOFT_LEFT);
		assertTrue(client.desktop().isSettingsPanel("settings_accounts_main"));

		AccountSteps.command(client, 108);
		AccountSteps.signOut(client, null);
		// Logging in with the new password shows it was saved on the server; the e-mail and
		// newsletter tick are then checked the same way.
		AccountSteps.logIn(client, new String[] { "eddie1", "newpass1" });
		openAccountRow("ea");
		assertEquals("eddie@new.org", text("email"));
		assertTrue(checked("newsletter"));
	}

	@Test
	public void imAccounts() throws Exception
	{
		// ivy@example.org is known on the server with a contact, bud@example.org
		AccountSteps.user("budd1", new String[] { "MSN:bud@example.org:pwb" });
		final String old = AccountSteps.ask(null, "cmd", "startup");
		AccountSteps.ask(old, "cmd", "create", "user", "ivyold", "password", AccountSteps.PASSWORD, "email", "ivy@example.org");
		AccountSteps.ask(old, "cmd", "add_login", "service", "MSN", "user", "ivy@example.org", "password", "pw1");
		AccountSteps.ask(old, "cmd", "add_buddy", "service", "MSN", "user", "ivy@example.org", "buddy", "bud@example.org");
		String bud = AccountSteps.ask(null, "cmd", "startup");
		AccountSteps.ask(bud, "cmd", "login", "user", "budd1", "password", AccountSteps.PASSWORD);
		AccountSteps.ask(bud, "cmd", "auth", "service", "MSN", "user", "bud@example.org", "buddy", "ivy@example.org", "grant", "true");
		AccountSteps.user("ivyuser", new String[0]);

		open();
		AccountSteps.logIn(client, new String[] { "ivyuser" });
		openAccountRow("add_acc");
		assertTrue(client.desktop().isSettingsPanel("addaccount_ea"));
		// Saving the add-account panel before a provider is chosen shows the "details" dialog.
		client.key(Client.SOFT_LEFT);
		AccountSteps.waitDialog(client, "details");
		client.key(Client.SOFT_LEFT);

		// Provider option 0 is the one the MSN login was made under; with the wrong password the
		// server refuses it and addlogin_error appears.
		AccountSteps.choose(client, "provider", 0);
		client.type("username", "ivy@example.org").type("password", "wrong1").key(Client.SOFT_LEFT);
		AccountSteps.waitDialog(client, "addlogin_error");
		client.key(Client.SOFT_LEFT);

		openAccountRow("add_acc");
		AccountSteps.choose(client, "provider", 0);
		client.type("username", "ivy@example.org").type("password", "pw1").key(Client.SOFT_LEFT);
		final java.util.Vector accounts = client.app().getTransfers();
		AccountSteps.until(client, "account online with its contact", new AccountSteps.Check()
		{
			boolean ok()
			{
				return accounts.size() == 1 && ((app.ui.UserAccount) accounts.elementAt(0)).getStatus() == 2
						&& client.app().getFormList().getContacts().size() == 1;
			}
		});
		final app.ui.UserAccount ivy = (app.ui.UserAccount) accounts.elementAt(0);

		// auto sign-in off, then sign out with the panel's button: grey, no contacts
		openAccountRow("ivy@example.org");
		assertTrue(client.desktop().isSettingsPanel("edit_presence"));
		// Once auto sign-in is off, the sign button signs the account out: status 3, its contacts
		// gone, and the account no longer visible.
		tick("autosignin", false);
		client.focus(client.find("signbutton_pres")).key(Client.FIRE);
		AccountSteps.until(client, "account grey without contacts", new AccountSteps.Check()
		{
			boolean ok()
			{
				return ivy.getStatus() == 3 && client.app().getFormList().getContacts().isEmpty();
			}
		});
		assertFalse(ivy.isVisible());

		// a new password, saved on the server: the old one no longer adds that identity
		openAccountRow("ivy@example.org");
		client.type("password", "pw2").key(Client.SOFT_LEFT);
		// Polls until the server accepts pw2 for this identity, then checks that the old pw1 is
		// refused.
		AccountSteps.until(client, "new password on the server", new AccountSteps.Check()
		{
			boolean ok() throws Exception
			{
				return AccountSteps.answer(old, "cmd", "add_login", "service", "MSN", "user", "ivy@example.org", "password", "pw2").contains("status=OK");
			}
		});
		assertTrue(AccountSteps.answer(old, "cmd", "add_login", "service", "MSN", "user", "ivy@example.org", "password", "pw1").contains("status=FAIL"));

		// its password changed elsewhere: at the next log-in it is not valid; user name and
		// password are put right in the full edit panel, which signs it in
		AccountSteps.ask(old, "cmd", "update_login", "service", "MSN", "user", "ivy@example.org", "password", "pw3");
		AccountSteps.command(client, 108);
		AccountSteps.signOut(client, null);
		AccountSteps.logIn(client, new String[] { "ivyuser" });
		openAccountRow("ivy@example.org");
		assertTrue(client.desktop().isSettingsPanel("edit_network"));
		client.type("username", "ivy2@example.org").type("password", "pw3");
		client.focus(client.find("signbutton_net")).key(Client.FIRE);
		AccountSteps.until(client, "renamed account online", new AccountSteps.Check()
		{
			boolean ok()
			{
				// Each poll reads the vector's first account afresh instead of reusing the
				// reference taken earlier.
				return ivy(accounts).getStatus() == 2 && ivy(accounts).getUsername().equals("ivy2@example.org");
			}
		});

		// remove it
		openAccountRow("ivy2@example.org");
		client.focus(client.find("deletebutton_pres")).key(Client.FIRE);
		AccountSteps.waitDialog(client, "remove_account");
		client.key(Client.SOFT_LEFT);
		AccountSteps.until(client, "account removed", new AccountSteps.Check()
		{
			boolean ok()
			{
				return accounts.isEmpty();
			}
		});
	}

	/**
	 * Vector.firstElement throws if the account list is empty.
	 */
	private static app.ui.UserAccount ivy(java.util.Vector accounts)
	{
		return (app.ui.UserAccount) accounts.firstElement();
	}

	@Test
	public void signOutSeenByAnotherPhoneAndQuit() throws Exception
	{
		// Both users are made with each other's MSN identity as a contact, so each can see the
		// other's presence.
		AccountSteps.friends("sammy1:MSN:sam@example.org", "patty1:MSN:pat@example.org");
		// The peer is a second phone whose AccountSteps methods are called by name.
		Peer peer = new Peer("pat");

		try
		{
			peer.call("AccountSteps.ready");
			peer.call("AccountSteps.logIn", new String[] { "patty1" });
			open();
			AccountSteps.logIn(client, new String[] { "sammy1" });
			// Once the peer sees sam online, signing out here must show up on the peer as offline.
			peer.call("AccountSteps.waitContact", new String[] { "sam@example.org", "online" });

			AccountSteps.signOut(client, null);
			assertNull(client.dialog());
			peer.call("AccountSteps.waitContact", new String[] { "sam@example.org", "offline" });
		}
		finally
		{
			// The peer is stopped even if a check failed.
			peer.stop();
		}

		// another user signed in on this phone sees none of the first one's accounts
		AccountSteps.user("nobody1", new String[0]);
		// signOut left this phone on the log-in screen (10), so logIn types the new user directly
		// without running command 83.
		AccountSteps.logIn(client, new String[] { "nobody1" });
		assertTrue(client.app().getTransfers().isEmpty());

		// Command 54 asks to quit; after the confirmation, the launcher's list is expected to show
		// again with the messenger no longer created.
		AccountSteps.command(client, 54);
		AccountSteps.waitDialog(client, "terminate");
		client.key(Client.SOFT_LEFT);
		AccountSteps.until(client, "BERANDA", new AccountSteps.Check()
		{
			boolean ok() throws Exception
			{
				return client.current() instanceof javax.microedition.lcdui.List && !MessengerApp.isCreated();
			}
		});
	}

	@Test
	public void connectionTrouble() throws Exception
	{
		AccountSteps.user("connie1", new String[] { "MSN:con@example.org:pw" });
		open();
		AccountSteps.logIn(client, new String[] { "connie1" });
		final java.util.Vector accounts = client.app().getTransfers();
		AccountSteps.Check online = new AccountSteps.Check()
		{
			boolean ok()
			{
				return client.screen() == 0 && client.dialog() == null && !accounts.isEmpty() && ((app.ui.UserAccount) accounts.elementAt(0)).getStatus() == 2;
			}
		};
		AccountSteps.until(client, "account online", online);
		// The server restarted below reads this same directory, which is how it comes back knowing
		// the earlier sessions.
		java.io.File data = new java.io.File("target/server-data");

		// stopped, then back with its sessions before the retries end: the notice goes
		Client.stopServer();
		AccountSteps.waitDialog(client, "reconnecting");
		com.sun.net.httpserver.HttpServer back = server.StandInServer.start(Client.HOST, 80, data, new java.io.File("src/main/resources"), false);
		try
		{
			AccountSteps.until(client, "notice gone", online);
		}
		finally
		{
			// Stopped in finally, so the next stage begins with the server down and the
			// reconnecting notice showing again.
			back.stop(0);
		}

		// back with fresh state: the client is told to log in again and does so by itself
		AccountSteps.waitDialog(client, "reconnecting");
		// The server started here does not know the old session, so the app has to sign in again
		// by itself; the poll below waits for the dialog's state 1 with connection state 2.
		Client.startServer(true);
		AccountSteps.until(client, "signed in again", new AccountSteps.Check()
		{
			boolean ok()
			{
				return client.app().getDialog() != null && client.app().getDialog().getState() == 1
						&& client.app().getDialog().getConnectionState() == 2;
			}
		});
		AccountSteps.until(client, "account online again", online);

		// no server until the retries end: connection lost
		Client.stopServer();
		AccountSteps.waitDialog(client, "reconnecting");
		try
		{
			AccountSteps.until(client, "connection lost", new AccountSteps.Check()
			{
				boolean ok()
				{
					// the user's "reconnect": try again now
					client.app().getNavigator().reconnect();
					return "connectionlost".equals(client.dialog());
				}
			});
		}
		finally
		{
			// The server is started again for the tests that follow, whatever the outcome.
			Client.startServer(true);
		}
	}
}
