package com.ralnerex.messenger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.ui.Item2;
import app.ui.Selectable;
import app.ui.UiEvent;

/**
 * The account steps: getting to the log-in screen, signing up and in, commands of the soft-key
 * menus, and users made on the stand-in server beforehand over its own wire format.
 */
public class AccountSteps
{
	public static final String PASSWORD = "secret1";

	/** Buka; on a first start chooses the language. Returns at the welcome, sign-up or log-in screen. */
	public static String ready(Client c, String[] args) throws Exception
	{
		c.open();
		final java.lang.reflect.Field state = app.ui.MainCanvas.class.getDeclaredField("state");
		state.setAccessible(true);
		until(c, "start", new Check()
		{
			boolean ok() throws Exception
			{
				// keys reach the screens once the splash is gone
				int s = c.desktop() == null || !(c.current() instanceof app.ui.MainCanvas) || state.getInt(c.current()) != 2 ? -1 : c.screen();
				return s == 7 || s == 9 || s == 10 || s == 24;
			}
		});

		if (c.screen() == 7)
		{
			c.key(Client.SOFT_LEFT).waitDialog("confirmlanguage").key(Client.SOFT_LEFT);
			waitScreen(c, 24);
		}

		return String.valueOf(c.screen());
	}

	/** Signs in with user and password from the log-in screen and waits for the main screen. */
	public static String logIn(Client c, String[] args) throws Exception
	{
		if (c.screen() != 10)
		{
			command(c, 83);
		}

		tick(c, "silentlogin", false);
		c.type("username", args[0]).type("password", args.length > 1 ? args[1] : PASSWORD).key(Client.SOFT_LEFT);
		waitScreen(c, 0);
		return null;
	}

	/** The exit dialog's Yes: signed out, back on the log-in screen. */
	public static String signOut(Client c, String[] args) throws Exception
	{
		c.key(Client.SOFT_RIGHT).waitDialog("exit").key(Client.SOFT_LEFT);
		waitScreen(c, 10);
		return null;
	}

	/** Waits until the contact (args: id, presence code) shows that presence; returns it. */
	public static String waitContact(final Client c, final String[] args) throws Exception
	{
		until(c, "contact " + args[0] + " " + args[1], new Check()
		{
			boolean ok()
			{
				java.util.Vector contacts = c.app().getFormList().getContacts();

				for (int i = 0; i < contacts.size(); i++)
				{
					app.ui.Contact contact = (app.ui.Contact) contacts.elementAt(i);

					if (contact.getId().equals(args[0]) && contact.getRole().getCode().equals(args[1]))
					{
						return true;
					}
				}

				return false;
			}
		});
		return args[1];
	}

	/** Makes two users whose IM identities are each other's contacts: name:service:id, twice. */
	static void friends(String a, String b) throws Exception
	{
		String[] x = a.split(":"), y = b.split(":");
		user(x[0], new String[] { x[1] + ":" + x[2] + ":pw" });
		user(y[0], new String[] { y[1] + ":" + y[2] + ":pw" });
		String sx = ask(null, "cmd", "startup");
		ask(sx, "cmd", "login", "user", x[0], "password", PASSWORD);
		ask(sx, "cmd", "add_buddy", "service", x[1], "user", x[2], "buddy", y[2]);
		ask(sx, "cmd", "logout");
		String sy = ask(null, "cmd", "startup");
		ask(sy, "cmd", "login", "user", y[0], "password", PASSWORD);
		ask(sy, "cmd", "auth", "service", y[1], "user", y[2], "buddy", x[2], "grant", "true");
		ask(sy, "cmd", "logout");
	}

	/** Fills the sign-up form with valid values (the user name as given) and waits for the server's name check. */
	static void fillSignup(Client c, String name, String email) throws Exception
	{
		if (c.screen() != 9)
		{
			command(c, 62);
		}

		c.type("username", name);
		waitIndex(c, c.find("username"), 2);
		c.type("password", PASSWORD).type("password2", PASSWORD).type("email", email).type("age", "30");
		c.focus(c.find("gender")).key(Client.FIRE);
	}

	/** Ticks or unticks a check box with FIRE. */
	static void tick(Client c, String id, boolean on) throws Exception
	{
		if (((app.ui.CheckBox) c.find(id)).isChecked() != on)
		{
			c.focus(c.find(id)).key(Client.FIRE);
		}
	}

	/** Runs a soft-key menu command, as choosing it in the menu does. */
	public static void command(Client c, int command) throws Exception
	{
		c.app().getCanvasHandler().onEvent(new UiEvent(c.desktop(), command, null));
		Thread.sleep(100);
	}

	/** Chooses the n-th option of a choice field in its pop-up list. */
	static void choose(Client c, String id, int n) throws Exception
	{
		c.focus(c.find(id)).key(Client.FIRE);

		for (int i = 0; i < n; i++)
		{
			c.key(Client.DOWN);
		}

		c.key(Client.FIRE);
	}

	static void waitScreen(final Client c, final int id) throws Exception
	{
		until(c, "screen " + id, new Check()
		{
			boolean ok()
			{
				return c.screen() == id;
			}
		});
		// then painted, with its soft keys set, as the user sees it before the next key
		c.waitScreen(id);
	}

	static void waitDialog(final Client c, final String id) throws Exception
	{
		until(c, "dialog " + id, new Check()
		{
			boolean ok()
			{
				return id.equals(c.dialog());
			}
		});
		c.waitDialog(id);
	}

	static void waitIndex(Client c, final Item2 field, final int index) throws Exception
	{
		until(c, "mark " + index + " on " + field, new Check()
		{
			boolean ok()
			{
				return ((Selectable) field).getIndex() == index;
			}
		});
	}

	/** The text of the dialog shown. */
	static String dialogText(Client c) throws Exception
	{
		app.ui.NotificationItem dialog = shownDialog(c);
		return dialog == null ? null : dialog.getDetailLabel().getText();
	}

	/** The dialog shown. */
	static app.ui.NotificationItem shownDialog(Client c) throws Exception
	{
		for (String name : new String[] { "primaryQueue", "secondaryQueue" })
		{
			java.lang.reflect.Field queue = app.ui.DialogStack.class.getDeclaredField(name);
			queue.setAccessible(true);
			java.util.Vector dialogs = (java.util.Vector) queue.get(c.desktop().getDialogs());

			if (!dialogs.isEmpty())
			{
				return (app.ui.NotificationItem) dialogs.firstElement();
			}
		}

		return null;
	}

	abstract static class Check
	{
		abstract boolean ok() throws Exception;
	}

	/** Waits up to 40 s for the check to hold. */
	static void until(Client c, String what, Check check) throws Exception
	{
		for (int i = 0; i < 800; i++)
		{
			if (check.ok())
			{
				return;
			}

			Thread.sleep(50);
		}

		if (!(c.current() instanceof app.ui.MainCanvas))
		{
			throw new AssertionError("no " + what + ": " + c.current() + " " + ((javax.microedition.lcdui.Alert) c.current()).getString());
		}

		c.snapshot("failed-" + what.replace(' ', '-'));
		throw new AssertionError("no " + what + " (screen " + c.screen() + ", dialog " + c.dialog() + (c.dialog() != null ? ": " + dialogText(c) : "") + ")");
	}

	/**
	 * Makes a user on the stand-in server as another phone would: signs up, adds the IM logins
	 * given as "SERVICE:user:password" (a fourth part "manual" turns auto sign-in off) and logs out.
	 */
	static void user(String name, String[] logins) throws Exception
	{
		String sid = ask(null, "cmd", "startup");
		ask(sid, "cmd", "create", "user", name, "password", PASSWORD, "email", name + "@example.org");

		for (int i = 0; i < logins.length; i++)
		{
			String[] l = logins[i].split(":");
			ask(sid, "cmd", "add_login", "service", l[0], "user", l[1], "password", l[2]);

			if (l.length > 3)
			{
				ask(sid, "cmd", "update_login", "service", l[0], "user", l[1], "signin", "false");
			}
		}

		ask(sid, "cmd", "logout");
	}

	/** One request to the stand-in server; returns the session id of its answer. */
	static String ask(String sid, String... pairs) throws Exception
	{
		String answer = answer(sid, pairs);
		int at = answer.indexOf("sid=");
		return at < 0 ? sid : answer.substring(at + 4, answer.indexOf('&', at));
	}

	/** One request to the stand-in server; returns its answer lines. */
	static String answer(String sid, String... pairs) throws Exception
	{
		StringBuffer body = new StringBuffer(sid == null ? "" : "sid=" + sid);

		for (int i = 0; i < pairs.length; i += 2)
		{
			body.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}

		HttpURLConnection http = (HttpURLConnection) new URL("http://" + Client.HOST + "/dispatch").openConnection();
		http.setDoOutput(true);
		OutputStream out = http.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = http.getInputStream();
		String answer = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return answer;
	}
}
