package com.ralnerex.messenger;

import app.ui.ChoiceField;
import app.ui.Menu;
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

	/** Opens the Options menu and runs the row with that label. */
	public static void menu(Client client, String label) throws Exception
	{
		client.key(Client.SOFT_LEFT);
		Menu menu = client.desktop().getDialogs().getModal();
		for (int i = 0; i < menu.getItems().size(); i++)
		{
			if (label.equals(((TextBlock) menu.getItems().elementAt(i)).getText()))
			{
				menu.setSelection(i);
				client.key(Client.FIRE);
				return;
			}
		}
		throw new AssertionError("no menu row " + label);
	}

	/** Picks the entry of a choice field as a user does: FIRE, DOWN to it, FIRE. */
	public static void choose(Client client, String id, int index) throws Exception
	{
		ChoiceField field = (ChoiceField) client.find(id);
		client.focus(field).key(Client.FIRE);
		while (field.getList().getSelection() != index)
		{
			client.key(field.getList().getSelection() < index ? Client.DOWN : Client.UP);
		}
		client.key(Client.FIRE);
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
}
