package com.ralnerex.messenger;

import app.ui.ChoiceField;
import app.ui.TextBlock;

/** Steps of the feature tests: a user signed up with one IM account, on the main screen. */
public class FeatureSteps
{
	/** First start, language, sign-up of args[0] and its account on network args[1] (as listed); returns the screen. */
	public static String signUp(Client client, String[] args) throws Exception
	{
		client.open().waitScreen(7).key(Client.SOFT_LEFT).waitDialog("confirmlanguage").key(Client.SOFT_LEFT);
		client.waitScreen(24).focus(client.find("create_ea_btn")).key(Client.FIRE).waitScreen(9);
		client.type("username", args[0]).type("password", "secret1").type("password2", "secret1");
		client.type("email", args[0] + "@mail.com").type("age", "30");
		client.focus(client.find("gender")).key(Client.FIRE);
		client.key(Client.SOFT_LEFT).waitScreen(18);
		ChoiceField provider = (ChoiceField) client.find("provider");
		client.focus(provider).key(Client.FIRE);
		for (int i = 0; i < Integer.parseInt(args[1]); i++)
		{
			client.key(Client.DOWN);
		}
		client.key(Client.FIRE).type("username", args[0] + "@im.com").type("password", "secret1");
		client.key(Client.SOFT_LEFT);
		return String.valueOf(until(client, 0, 40));
	}

	/** Waits up to the seconds for the screen; returns the screen shown then. */
	public static int until(Client client, int screen, int seconds) throws Exception
	{
		for (int i = 0; i < seconds * 10 && client.screen() != screen; i++)
		{
			Thread.sleep(100);
		}

		return client.screen();
	}

	/** The texts shown in the item and the items inside it, in order, joined by '|'. */
	public static String texts(app.ui.Item2 item)
	{
		StringBuffer sb = new StringBuffer(item instanceof TextBlock ? ((TextBlock) item).getText() + "|" : "");
		java.util.Vector items = item.getItems();
		for (int i = 0; items != null && i < items.size(); i++)
		{
			sb.append(texts((app.ui.Item2) items.elementAt(i)));
		}
		return sb.toString();
	}

	/** Shows the main screen's tab with that id, going right through the tabs as the keys do. */
	public static String tab(Client c, String[] a) throws Exception
	{
		for (int i = 0; i < 8 && !a[0].equals(c.desktop().getTabs().getCurrent().toString()); i++)
		{
			c.key(Client.RIGHT);
		}
		return c.desktop().getTabs().getCurrent().toString();
	}

	/** Types the text into the composer (or the native text box shown) and sends it. */
	static void compose(Client c, String text) throws Exception
	{
		javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) c.current();
		box.setString(text);
		c.command(box, 0);
	}

	/** Posts the text to the lifestream: "What's on your mind?" on its tab, then Send. */
	public static String post(Client c, String[] a) throws Exception
	{
		tab(c, new String[] { "lifestream" });
		if (c.desktop().isActivePanel("lifestream_details"))
		{
			c.key(Client.SOFT_RIGHT);
		}
		c.focus(c.find("post_lifestream_button")).key(Client.FIRE);
		compose(c, a[0]);
		return null;
	}

	/** The lifestream's texts once they hold the text (or at once for ""): its posts, newest first. */
	public static String lifestream(final Client c, final String[] a) throws Exception
	{
		AccountSteps.until(c, "post " + a[0], new AccountSteps.Check()
		{
			boolean ok()
			{
				return texts(c.desktop().getPanel("lifestream_main")).indexOf(a[0]) >= 0;
			}
		});
		return texts(c.desktop().getPanel("lifestream_main"));
	}

	/** FIRE on the post with that text: its details, the comments and the buttons, once they hold the second text if given. */
	public static String open(final Client c, final String[] a) throws Exception
	{
		lifestream(c, a);
		java.util.Vector posts = c.desktop().getPanel("lifestream_main").getItems();
		for (int i = 0; i < posts.size(); i++)
		{
			if (posts.elementAt(i) instanceof app.ui.PostItem && texts((app.ui.Item2) posts.elementAt(i)).indexOf(a[0]) >= 0)
			{
				c.focus((app.ui.Item2) posts.elementAt(i)).key(Client.FIRE);
			}
		}
		AccountSteps.until(c, "details", new AccountSteps.Check()
		{
			boolean ok()
			{
				return texts(c.desktop().getPanel("lifestream_details")).indexOf(a[a.length - 1]) >= 0;
			}
		});
		return texts(c.desktop().getPanel("lifestream_details"));
	}

	/** The likes of the post with that text as this phone has it, once they are as many as given. */
	public static String likes(final Client c, final String[] a) throws Exception
	{
		AccountSteps.until(c, a[1] + " likes", new AccountSteps.Check()
		{
			boolean ok()
			{
				java.util.Enumeration e = c.app().getNotifier().getItems().elements();
				while (e.hasMoreElements())
				{
					app.ui.MessageEnvelope post = (app.ui.MessageEnvelope) e.nextElement();
					if (a[0].equals(post.getExtra("body")) && a[1].equals(post.getExtra("likes")))
					{
						return true;
					}
				}
				return false;
			}
		});
		return a[1];
	}

	/** Whether the main screen's tab with that id carries the unread mark, or gets it within 5 s. */
	static boolean marked(Client c, String id) throws Exception
	{
		for (int i = 0; i < 100; i++, Thread.sleep(50))
		{
			Object[] title = ContactSteps.tab(c, id).getTitleLines();
			for (int j = 0; j < title.length; j++)
			{
				if (!(title[j] instanceof String || title[j] instanceof Integer))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * NAME (MSN login NAME@im.com, made on the server as its phone would) asks the user to be a
	 * contact and the user's phone answers Yes.
	 */
	static void befriend(Client c, String name, String user) throws Exception
	{
		AccountSteps.user(name, new String[] { "MSN:" + name + "@im.com:pw" });
		say(name, "add_buddy", "buddy", user);
		c.waitDialog("new").key(Client.SOFT_LEFT);
	}

	/** NAME's phone sends one request of its MSN login (name and value pairs) over the server's wire format. */
	static void say(String name, String cmd, String... pairs) throws Exception
	{
		String sid = AccountSteps.ask(null, "cmd", "startup");
		AccountSteps.ask(sid, "cmd", "login", "user", name, "password", AccountSteps.PASSWORD);
		String[] all = new String[pairs.length + 6];
		System.arraycopy(new String[] { "cmd", cmd, "service", "MSN", "user", name + "@im.com" }, 0, all, 0, 6);
		System.arraycopy(pairs, 0, all, 6, pairs.length);
		AccountSteps.ask(sid, all);
	}

	/** The profile's picture on the settings screen, fired: the dialog asking where the picture comes from. */
	static Client profilePicture(Client c) throws Exception
	{
		if (c.screen() != 2)
		{
			AccountSteps.command(c, 14);
			c.waitScreen(2);
		}
		for (int i = 0; i < 6 && !c.desktop().isSettingsPanel("settings_ea_main"); i++)
		{
			c.key(Client.LEFT);
		}
		c.focus(c.find("picture")).key(Client.FIRE);
		return c.waitDialog("selectpicsrc");
	}

	/** FIRE on the file browser's entry with that name ("" for up), once it is listed. */
	static void open(final Client c, final String name) throws Exception
	{
		final app.ui.Item2[] entry = new app.ui.Item2[1];
		AccountSteps.until(c, "file " + name, new AccountSteps.Check()
		{
			boolean ok()
			{
				java.util.Vector entries = c.desktop().getPanel("fileexplorer").getItems();
				for (int i = 0; i < entries.size(); i++)
				{
					String text = texts((app.ui.Item2) entries.elementAt(i));
					if (name.length() == 0 ? text.equals("`idir_up`|") : text.startsWith("`i") && text.endsWith("  " + name + "|"))
					{
						entry[0] = (app.ui.Item2) entries.elementAt(i);
					}
				}
				return entry[0] != null;
			}
		});
		c.focus(entry[0]).key(Client.FIRE);
		Thread.sleep(300);
	}

	/** The files the server keeps (pictures sent to it), first deleted if asked: it numbers them anew with each empty state. */
	static java.io.File[] sent(boolean clear)
	{
		java.io.File[] files = new java.io.File("target/server-data/files").listFiles();
		for (int i = 0; clear && files != null && i < files.length; i++)
		{
			files[i].delete();
		}
		return files == null || clear ? new java.io.File[0] : files;
	}

	static void waitSent(Client c, final int count) throws Exception
	{
		AccountSteps.until(c, count + " files", new AccountSteps.Check()
		{
			boolean ok()
			{
				return sent(false).length >= count;
			}
		});
	}

	/** The emoticon pack's download, its size confirmed: the text of the alert with that id; then back. */
	public static String downloadEmoticons(final Client c, String[] a) throws Exception
	{
		emoticons(c, a);
		c.tap(88, 214).waitScreen(17).key(Client.SOFT_LEFT);
		String text = AccountSteps.dialogText(c.waitDialog(a[0]));
		c.key(Client.SOFT_LEFT);
		noDialog(c);
		c.key(Client.SOFT_RIGHT).command(c.current(), 1);
		return text;
	}

	/** The picture taken as the profile picture: the entries opened in turn (the browser starts where it was last); returns the question asked. */
	public static String profilePictureFile(Client c, String[] a) throws Exception
	{
		profilePicture(c).key(Client.SOFT_RIGHT);
		for (int i = 0; i < a.length; i++)
		{
			open(c, a[i]);
		}
		String text = AccountSteps.dialogText(c.waitDialog("fileimageok"));
		c.key(Client.SOFT_LEFT);
		return text;
	}

	/**
	 * The messenger closed, a language file of that many MB stored as a download leaves it, Buka:
	 * the title and commands of what shows.
	 */
	public static String bigLanguage(Client c, String[] a) throws Exception
	{
		c.close();
		for (int i = 0; ; i++)
		{
			try
			{
				byte[] text = new byte[Integer.parseInt(a[0]) << 20];
				java.util.Arrays.fill(text, (byte) 'a');
				app.ui.RecordStoreUtil.saveBytes("language.txt", text);
				break;
			}
			catch (OutOfMemoryError e)
			{
				// the closed messenger's threads may still hold memory: once more when they end
				if (i == 2)
				{
					throw e;
				}
				Thread.sleep(1000);
				System.gc();
			}
		}
		c.open();
		javax.microedition.lcdui.Screen shown = (javax.microedition.lcdui.Screen) c.current();
		java.util.Vector commands = commands(shown);
		StringBuffer sb = new StringBuffer(shown.getTitle());
		for (int i = 0; i < commands.size(); i++)
		{
			sb.append('|').append(((javax.microedition.lcdui.Command) commands.elementAt(i)).getLabel());
		}
		return sb.toString();
	}

	/** The shown alert's command with that label; then whether the messenger still runs, and what shows. */
	public static String alertCommand(Client c, String[] a) throws Exception
	{
		javax.microedition.lcdui.Displayable shown = c.current();
		java.util.Vector commands = commands(shown);
		for (int i = 0; i < commands.size(); i++)
		{
			if (((javax.microedition.lcdui.Command) commands.elementAt(i)).getLabel().equals(a[0]))
			{
				c.command(shown, i);
			}
		}
		return MessengerApp.isCreated() + " " + elte.Phone.waitFor(c.launcher, lib.List.class).getClass().getName();
	}


	/** Waits until no dialog shows, not even a notice: while one does, it takes the keys. */
	static void noDialog(final Client c) throws Exception
	{
		AccountSteps.until(c, "no dialog", new AccountSteps.Check()
		{
			boolean ok()
			{
				return c.dialog() == null;
			}
		});
		// then painted with the screen's own soft keys
		c.waitScreen(c.screen());
	}

	/** The emoticon picker, from the lifestream's composer ("What's on your mind?", Emoticons). */
	public static String emoticons(Client c, String[] a) throws Exception
	{
		tab(c, new String[] { "lifestream" });
		c.focus(c.find("post_lifestream_button")).key(Client.FIRE);
		c.command(c.current(), 2);
		return null;
	}

	/** The commands of a native screen. */
	static java.util.Vector commands(javax.microedition.lcdui.Displayable shown) throws Exception
	{
		java.lang.reflect.Method getCommands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		return (java.util.Vector) getCommands.invoke(shown);
	}
}
