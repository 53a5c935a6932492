package com.ralnerex.messenger;

import java.util.Vector;

import app.ui.BuddyList;
import app.ui.ChatBubble;
import app.ui.ChoiceField;
import app.ui.Contact;
import app.ui.Container;
import app.ui.Item2;
import app.ui.Menu;
import app.ui.MessageItem;
import app.ui.TextBlock;

/**
 * Steps of the contact and chat jobs, run by this phone's tests and by Peers: signing up with one
 * IM account, menus, the contact list, dialogs and chats, all through keys and the screens.
 */
public class ContactSteps
{
	/** Waits until the condition's step returns "true"; Condition.check is asked every 50 ms. */
	interface Condition
	{
		boolean check() throws Exception;
	}

	static void until(String what, Condition c) throws Exception
	{
		for (int i = 0; i < 300; i++)
		{
			if (c.check())
			{
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** A fresh phone: language, new main user NAME, first IM account NETWORK ID; ends on the main screen. */
	public static String signUp(Client c, String[] a) throws Exception
	{
		c.open().waitScreen(7);
		c.key(Client.SOFT_LEFT).waitDialog("confirmlanguage").key(Client.SOFT_LEFT).waitScreen(24);
		c.focus(c.find("create_ea_btn")).key(Client.FIRE).waitScreen(9);
		c.type("username", a[0]).type("password", "secret1").type("password2", "secret1");
		c.type("email", a[0] + "@example.org").type("age", "30");
		c.focus(c.find("gender")).key(Client.FIRE).key(Client.SOFT_LEFT).waitScreen(18);
		choose(c, "provider", a[1]);
		c.type("username", a[2]).type("password", "pw").key(Client.SOFT_LEFT).waitScreen(0);
		return a[2];
	}

	/** Opens the focused field's list (or the menu of the left soft key) and runs the entry with that label. */
	static void pick(Client c, String label) throws Exception
	{
		until("a menu", () -> c.desktop().getDialogs().getModal() != null);
		Menu menu = c.desktop().getDialogs().getModal();
		Vector rows = menu.getItems();
		int index = -1;
		String all = "";

		for (int i = 0; i < rows.size(); i++)
		{
			all += "|" + ((TextBlock) rows.elementAt(i)).getText();

			if (((TextBlock) rows.elementAt(i)).getText().endsWith(label))
			{
				index = i;
			}
		}

		if (index < 0)
		{
			throw new AssertionError("no entry " + label + " in " + all);
		}

		while (menu.getSelection() != index)
		{
			c.key(menu.getSelection() < index ? Client.DOWN : Client.UP);
		}

		c.key(Client.FIRE);
	}

	static void choose(Client c, String field, String label) throws Exception
	{
		c.focus(c.find(field)).key(Client.FIRE);
		pick(c, label);
	}

	/** Runs the entry with that label from the Options menu. */
	public static String menu(Client c, String[] a) throws Exception
	{
		// the screen as the user sees it, painted with its own soft keys, before the key
		c.waitScreen(c.screen()).key(Client.SOFT_LEFT);
		pick(c, a[0]);
		return null;
	}

	static Container list(Client c)
	{
		return c.desktop().getContactList();
	}

	/** The contact of that id in the store, or null. */
	static Contact contact(Client c, String id)
	{
		Vector all = c.app().getFormList().getContacts();

		for (int i = 0; i < all.size(); i++)
		{
			Contact contact = (Contact) all.elementAt(i);

			if (contact.getId().equalsIgnoreCase(id))
			{
				return contact;
			}
		}

		return null;
	}

	/** The status code of the contact as this phone shows it, waiting for the given one if any. */
	public static String status(Client c, String[] a) throws Exception
	{
		if (a.length > 1)
		{
			until(a[0] + " " + a[1], () -> contact(c, a[0]) != null && contact(c, a[0]).getRole().getCode().equals(a[1]));
		}

		return contact(c, a[0]) == null ? "none" : contact(c, a[0]).getRole().getCode();
	}

	/** Shows the contacts tab and selects the contact's row (its recent-chats row with a third argument "recent") with UP and DOWN, opening closed nodes on the way. */
	public static String select(Client c, String[] a) throws Exception
	{
		c.desktop().showPanel("contactstree", "contactstree_main", false);
		Container list = list(c);
		c.focus(list);
		until(a[0] + " in the list " + shownRows(c) + contact(c, a[0]), () -> shownRows(c).contains(target(c, a)) || openNode(c, list));
		move(c, list, shownRows(c).indexOf(target(c, a)));
		return null;
	}

	/** The row that select looks for. */
	static Object target(Client c, String[] a) throws Exception
	{
		return a.length > 2 && a[2].equals("recent") ? recentRow(c, a[0]) : contact(c, a[0]);
	}

	/** Moves the selection to that row. */
	static void move(Client c, Container list, int row) throws Exception
	{
		while (shownRows(c).indexOf(list.getSelected()) != row)
		{
			c.key(shownRows(c).indexOf(list.getSelected()) < row ? Client.DOWN : Client.UP);
		}
	}

	/** Opens the first closed node; false when there is none. */
	private static boolean openNode(Client c, Container list) throws Exception
	{
		Vector rows = shownRows(c);

		for (int i = 0; i < rows.size(); i++)
		{
			if (rows.elementAt(i) instanceof BuddyList && !((BuddyList) rows.elementAt(i)).isOpen())
			{
				move(c, list, i);
				c.key(Client.FIRE);
				return false;
			}
		}

		return false;
	}

	/** The rows the contact list shows. */
	static Vector shownRows(Client c) throws Exception
	{
		java.lang.reflect.Field field = Container.class.getDeclaredField("rows");
		field.setAccessible(true);
		return (Vector) field.get(list(c));
	}

	/** Add contact: the first account's id ID. */
	public static String addContact(Client c, String[] a) throws Exception
	{
		c.desktop().showPanel("contactstree", "contactstree_main", false);
		menu(c, new String[] { "Add contact" });
		c.type("username", a[0]).key(Client.SOFT_LEFT);
		return null;
	}

	/** Answers the dialog with that id: yes (left soft key) or no (right). */
	public static String answer(Client c, String[] a) throws Exception
	{
		c.waitDialog(a[0]).key(a[1].equals("yes") ? Client.SOFT_LEFT : Client.SOFT_RIGHT);
		return null;
	}

	/** The chat tab with that id, or null. */
	static MessageItem tab(Client c, String id)
	{
		Vector tabs = c.desktop().getTabs().getOpenItems();

		for (int i = 0; i < tabs.size(); i++)
		{
			if (((Item2) tabs.elementAt(i)).toString().equalsIgnoreCase(id))
			{
				return (MessageItem) tabs.elementAt(i);
			}
		}

		return null;
	}

	/** The texts of the chat tab's lines, one a line, waiting until one contains the given text. */
	public static String lines(Client c, String[] a) throws Exception
	{
		until("tab " + a[0] + " with " + (a.length > 1 ? a[1] : ""),
				() -> tab(c, a[0]) != null && (a.length < 2 || text(tab(c, a[0])).indexOf(a[1]) >= 0));
		return text(tab(c, a[0]));
	}

	static String text(MessageItem tab)
	{
		StringBuffer sb = new StringBuffer();
		Vector items = tab.getItems();

		for (int i = 0; i < items.size(); i++)
		{
			if (items.elementAt(i) instanceof TextBlock)
			{
				sb.append(((TextBlock) items.elementAt(i)).getText()).append('|');
			}
		}

		return sb.toString();
	}

	/** Opens a chat with the contact from the contact list (FIRE on its row). */
	public static String openChat(Client c, String[] a) throws Exception
	{
		select(c, a);
		c.key(Client.FIRE);
		return String.valueOf(c.screen());
	}

	/** Runs the command with that label of the native screen shown (a text box). */
	static void command(Client c, String label) throws Exception
	{
		javax.microedition.lcdui.Displayable shown = c.current();
		java.lang.reflect.Method getCommands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(shown);

		for (int i = 0; i < commands.size(); i++)
		{
			if (((javax.microedition.lcdui.Command) commands.elementAt(i)).getLabel().equals(label))
			{
				c.command(shown, i);
				return;
			}
		}

		throw new AssertionError("no command " + label);
	}

	/** Types the text into the composer's text box and sends it; returns the box's title (to whom). */
	public static String send(Client c, String[] a) throws Exception
	{
		until("the composer", () -> c.current() instanceof javax.microedition.lcdui.TextBox);
		javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) c.current();
		box.setString(a[0]);
		command(c, "Send");
		return box.getTitle();
	}

	/** Whether the contact shows as typing, waiting for the given answer. */
	public static String typing(Client c, String[] a) throws Exception
	{
		until(a[0] + " typing " + a[1], () -> String.valueOf(contact(c, a[0]).isTyping()).equals(a[1]));
		return a[1];
	}

	/** The tab's unread mark and its contact's: "tab contact". */
	public static String unread(Client c, String[] a) throws Exception
	{
		MessageItem tab = tab(c, a[0]);
		Object[] title = tab.getTitleLines();
		boolean icon = false;

		for (int i = 0; title != null && i < title.length; i++)
		{
			icon |= title[i] != null && !(title[i] instanceof String) && !(title[i] instanceof Integer);
		}

		return icon + " " + contact(c, a[0]).isFlagged();
	}

	/** Selects the tab with that id with LEFT or RIGHT presses from the current one. */
	public static String showTab(Client c, String[] a) throws Exception
	{
		c.desktop().showScreen(0, false);
		until("tab " + a[0], () -> c.desktop().getTabs().getCurrent().toString().equalsIgnoreCase(a[0])
				|| c.key(a[1].equals("right") ? Client.RIGHT : Client.LEFT) == null);
		return c.desktop().getTabs().getCurrent().toString();
	}

	/** What the phone played since listen: sound names, comma-separated. */
	static final StringBuffer heard = new StringBuffer();

	/** Listens to the message and buzz sounds. */
	public static String listen(Client c, String[] a) throws Exception
	{
		final String[] names = { "message", "buzz" };

		for (int i = 0; i < names.length; i++)
		{
			final String name = names[i];
			((javax.microedition.media.Player) SoundManager.getInstance().getSound("/" + name)).addPlayerListener(
					(player, event, data) -> {
						if (event.equals(javax.microedition.media.PlayerListener.STARTED))
						{
							heard.append(heard.length() == 0 ? "" : ",").append(name);
						}
					});
		}

		return null;
	}

	/** The sounds heard since the last call, waiting for one. */
	public static String heard(Client c, String[] a) throws Exception
	{
		until("a sound", () -> heard.length() > 0);
		String all = heard.toString();
		heard.setLength(0);
		return all;
	}

	/** "role|status text|shown name" of the contact, waiting until it is the expected one if given. */
	public static String shows(Client c, String[] a) throws Exception
	{
		until(a[0] + " showing " + (a.length > 1 ? a[1] : ""), () -> contact(c, a[0]) != null && (a.length < 2 || a[1].equals(shown(contact(c, a[0])))));
		return shown(contact(c, a[0]));
	}

	static String shown(Contact contact)
	{
		return contact.getRole().getCode() + "|" + contact.getStatusText() + "|" + contact.getShownName();
	}

	/** Settings from the Options menu, then LEFT until the settings tab with that id shows. */
	public static String settings(Client c, String[] a) throws Exception
	{
		c.desktop().showPanel("contactstree", "contactstree_main", false);
		menu(c, new String[] { "Settings" });
		c.waitScreen(2);
		until("settings tab " + a[0], () -> ((app.ui.TabBar) c.desktop().getScreen(2).getContent()).getCurrent().toString().equals(a[0])
				|| c.key(Client.LEFT) == null);
		return null;
	}

	/** Profile settings: status label, personal message and nickname, then Save. */
	public static String presence(Client c, String[] a) throws Exception
	{
		settings(c, new String[] { "settings_ea" });
		choose(c, "status", a[0]);
		c.type("custom", a[1]).type("nick", a[2]).key(Client.SOFT_LEFT);
		return null;
	}

	/** Runs an Options entry on the contact's row: select it, then the menu entry. */
	public static String onContact(Client c, String[] a) throws Exception
	{
		select(c, a);
		menu(c, new String[] { a[1] });
		return null;
	}

	/** The rows of the contact list as shown, one a line: a node's or contact's main text. */
	public static String rows(Client c, String[] a) throws Exception
	{
		c.desktop().showPanel("contactstree", "contactstree_main", false);
		Vector rows = shownRows(c);
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < rows.size(); i++)
		{
			sb.append(row(rows.elementAt(i))).append('\n');
		}

		return sb.toString();
	}

	static String row(Object item)
	{
		if (item instanceof Contact)
		{
			return ((Contact) item).getShownName();
		}

		return item instanceof BuddyList ? "[" + ((BuddyList) item).getName() + "]" : ((app.ui.PlaceholderChat) item).getText();
	}

	/** Back to the contact list with no dialog and no chat tab open: Close chat on each. */
	public static String reset(Client c, String[] a) throws Exception
	{
		if (c.current() instanceof javax.microedition.lcdui.TextBox)
		{
			command(c, "Cancel");
		}

		c.desktop().getDialogs().dismiss(true);
		c.desktop().showScreen(0, false);

		while (!c.desktop().getConversations().isEmpty())
		{
			c.desktop().getTabs().select(((Conversation) c.desktop().getConversations().lastElement()).getItem());
			menu(c, new String[] { "Close chat" });
		}

		c.desktop().showPanel("contactstree", "contactstree_main", false);
		return null;
	}

	/** Ticks the check box with that text on the panel shown. */
	public static String check(Client c, String[] a) throws Exception
	{
		Vector items = c.desktop().getTabs().getCurrent().getOwner().getItems();

		for (int i = 0; i < items.size(); i++)
		{
			if (items.elementAt(i) instanceof app.ui.CheckBox && ((Contact) ((Item2) items.elementAt(i)).getData()).getShownName().equals(a[0]))
			{
				c.focus((Item2) items.elementAt(i)).key(Client.FIRE);
				return null;
			}
		}

		throw new AssertionError("no box " + a[0]);
	}

	/** The id of the conference tab whose lines name the member, waiting for it; "null" when none within a few seconds. */
	public static String room(Client c, String[] a) throws Exception
	{
		for (int n = 0; n < 60; n++, Thread.sleep(100))
		{
			Vector chats = c.desktop().getConversations();

			for (int i = 0; i < chats.size(); i++)
			{
				Conversation chat = (Conversation) chats.elementAt(i);

				if (chat.getId() != null && text(chat.getItem()).indexOf(a[0]) >= 0)
				{
					return chat.getId();
				}
			}
		}

		return "null";
	}

	/** General settings: sort and show labels, hide offline ("true"/"false"), then Save. */
	public static String listOptions(Client c, String[] a) throws Exception
	{
		settings(c, new String[] { "settings_general" });
		choose(c, "sortby", a[0]);
		choose(c, "showby", a[1]);
		AccountSteps.tick(c, "hideoffline", a[2].equals("true"));
		c.key(Client.SOFT_LEFT);
		return null;
	}

	/** Ends the messenger and starts it again, signing in as the user; returns the contact rows. */
	public static String restart(Client c, String[] a) throws Exception
	{
		c.close();
		AccountSteps.ready(c, a);
		AccountSteps.logIn(c, new String[] { a[0] });
		until("the contacts", () -> contact(c, a[1]) != null);
		return rows(c, a);
	}

	/** The time of the tab's last line, in ms. */
	public static String lastTime(Client c, String[] a) throws Exception
	{
		java.lang.reflect.Field time = ChatBubble.class.getDeclaredField("timeMillis");
		time.setAccessible(true);
		return String.valueOf(time.getLong(tab(c, a[0]).getItems().lastElement()));
	}

	/** General settings, Quick texts, Edit on quick text N: the new text, Save. */
	public static String editQuickText(Client c, String[] a) throws Exception
	{
		settings(c, new String[] { "settings_general" });
		c.focus(c.find("edit_quicktexts")).key(Client.FIRE).waitScreen(0);
		c.focus(c.find("qt" + a[0])).key(Client.SOFT_LEFT);
		until("the editor", () -> c.current() instanceof javax.microedition.lcdui.TextBox);
		((javax.microedition.lcdui.TextBox) c.current()).setString(a[1]);
		command(c, "Save");
		return ((TextBlock) c.find("qt" + a[0])).getText();
	}

	/** In the chat tab shown: Options, Quick texts, Select on quick text N. */
	public static String useQuickText(Client c, String[] a) throws Exception
	{
		menu(c, new String[] { "Quick texts" });
		c.focus(c.find("qt" + a[0])).key(Client.SOFT_LEFT);
		return null;
	}

	/** Emoticon icons drawn in the last line of the tab, shown. */
	public static String icons(Client c, String[] a) throws Exception
	{
		showTab(c, new String[] { a[0], "right" });
		java.lang.reflect.Field field = TextBlock.class.getDeclaredField("lines");
		field.setAccessible(true);
		Object[][] lines = (Object[][]) field.get(tab(c, a[0]).getItems().lastElement());
		int n = 0;

		for (int i = 0; i < lines.length; i++)
		{
			for (int j = 0; j < lines[i].length; j++)
			{
				n += lines[i][j] instanceof app.ui.AnimatedIcon ? 1 : 0;
			}
		}

		return String.valueOf(n);
	}

	/** Options, Emoticons (in a chat tab) or the composer's Emoticons, then Select on the first one; returns its code. */
	public static String emoticon(Client c, String[] a) throws Exception
	{
		if (c.current() instanceof javax.microedition.lcdui.TextBox)
		{
			command(c, "Emoticons");
		}
		else
		{
			menu(c, new String[] { "Emoticons" });
		}

		app.ui.EmoticonPicker picker = (app.ui.EmoticonPicker) c.desktop().getPanel("emoselect");
		String code = picker.getSelectedCode();
		c.focus(picker).key(Client.SOFT_LEFT);
		return code;
	}

	/** Turns direct text input on or off in the general settings. */
	public static String directInput(Client c, String[] a) throws Exception
	{
		settings(c, new String[] { "settings_general" });
		AccountSteps.tick(c, "directTextInput", a[0].equals("true"));
		c.key(Client.SOFT_LEFT);
		return null;
	}

	/** The picture source dialog's Camera, then Capture on the camera screen; waits for the dialog with that id. */
	public static String takePicture(Client c, String[] a) throws Exception
	{
		c.waitDialog("selectpicsrc").key(Client.SOFT_LEFT);
		until("the camera", () -> c.current() instanceof app.ui.CanvasView);
		c.key(Client.SOFT_LEFT).waitDialog(a[0]);
		return null;
	}

	/** The profile picture shown: "w x h" once loaded (painting as the screen does), or "none". */
	public static String profilePicture(Client c, String[] a) throws Exception
	{
		app.ui.ImageItem item = (app.ui.ImageItem) c.desktop().getPanel("profile").find("picture");
		java.lang.reflect.Field image = app.ui.ImageItem.class.getDeclaredField(a[0]);
		image.setAccessible(true);
		until("the picture", () -> {
			// a key keeps the screen from blanking, so that it paints
			c.key(0).snapshot("profile-" + a[0]);
			return image.get(item) != null;
		});
		javax.microedition.lcdui.Image shown = (javax.microedition.lcdui.Image) image.get(item);
		return shown.getWidth() + "x" + shown.getHeight();
	}

	/** The status label drawn in the contact's recent-chats row. */
	public static String recentLabel(Client c, String[] a) throws Exception
	{
		java.lang.reflect.Field field = Container.class.getDeclaredField("labels");
		field.setAccessible(true);
		app.ui.LabelCache labels = (app.ui.LabelCache) field.get(list(c));
		Object row = recentRow(c, a[0]);

		if (row == null)
		{
			return null;
		}

		Object[] line = labels.getCache((app.ui.Cacheable) row).getCached(100, false, 2);
		return String.valueOf(line[line.length - 1]).trim();
	}

	/** The contact's row under Recent chats, or null. */
	static Object recentRow(Client c, String id) throws Exception
	{
		Vector rows = shownRows(c);

		for (int i = 0; i < rows.size(); i++)
		{
			if (rows.elementAt(i) instanceof app.ui.DelegatingConversation && ((Contact) rows.elementAt(i)).getId().equals(id))
			{
				return rows.elementAt(i);
			}
		}

		return null;
	}
}
