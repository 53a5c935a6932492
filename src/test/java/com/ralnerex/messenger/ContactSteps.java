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
		c.key(Client.SOFT_LEFT);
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

	/** Shows the contacts tab and selects the row of the contact with UP and DOWN. */
	public static String select(Client c, String[] a) throws Exception
	{
		c.desktop().showPanel("contactstree", "contactstree_main", false);
		Container list = list(c);
		c.focus(list);
		until(a[0] + " in the list", () -> list.getSelected() == contact(c, a[0]) || moveTowards(c, list, a[0]));
		return null;
	}

	private static boolean moveTowards(Client c, Container list, String id) throws Exception
	{
		Object before = list.getSelected();
		c.key(Client.DOWN);

		if (list.getSelected() == before)
		{
			// at the bottom: back to the top
			for (int i = 0; i < 30; i++)
			{
				c.key(Client.UP);
			}
		}

		return list.getSelected() == contact(c, id);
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
}
