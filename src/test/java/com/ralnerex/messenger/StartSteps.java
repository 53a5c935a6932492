package com.ralnerex.messenger;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import app.ui.ChoiceField;
import app.ui.SoftKeyBar;

/**
 * Steps of the start-up, hosting and toolkit tests (their base class: each runs with its own server): a phone without record stores, the first start up to
 * the welcome screen, a choice made with the keys, a held key, the soft-key labels shown.
 */
public class StartSteps
{
	/** The stand-in server of the test, with an empty state, for the tests of the class. */
	@org.junit.BeforeClass
	public static void server() throws Exception
	{
		languages();
		Client.startServer(false);
	}

	@org.junit.AfterClass
	public static void stop()
	{
		Client.stopServer();
	}

	/** The server's language files: de_DE is English under another name, fr_FR too short to keep. */
	public static void languages() throws Exception
	{
		File dir = new File("target/server-data/languages");
		dir.mkdirs();
		Files.copy(new File("src/main/resources/en.txt").toPath(), new File(dir, "de_DE.txt").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Files.write(new File(dir, "fr_FR.txt").toPath(), "%TXT_ABOUT%=About\n".getBytes("UTF-8"));
	}

	/** Deletes every record store, the launcher's too: a phone the program never ran on. */
	public static void wipe() throws Exception
	{
		elte.Phone.boot();
		String[] stores = RecordStore.listRecordStores();

		for (int i = 0; stores != null && i < stores.length; i++)
		{
			RecordStore.deleteRecordStore(stores[i]);
		}
	}

	public static boolean stored(String name) throws Exception
	{
		String[] stores = RecordStore.listRecordStores();
		return stores != null && java.util.Arrays.asList(stores).contains(name);
	}

	/** Opens the choice field and picks the option with the keys. */
	public static void choose(Client client, String id, int index) throws Exception
	{
		ChoiceField field = (ChoiceField) client.find(id);
		client.focus(field).key(Client.FIRE);

		for (int i = field.getList().getSelectedIndex(); i < index; i++)
		{
			client.key(Client.DOWN);
		}

		for (int i = field.getList().getSelectedIndex(); i > index; i--)
		{
			client.key(Client.UP);
		}

		client.key(Client.FIRE);
	}

	/** First start on a wiped phone: the language list, the language chosen and confirmed, screen 24. */
	public static Client firstStart(int language) throws Exception
	{
		wipe();
		Client client = new Client().open().waitScreen(7);
		choose(client, "language", language);
		client.key(Client.SOFT_LEFT).waitDialog("confirmlanguage").key(Client.SOFT_LEFT);
		return client.waitScreen(24);
	}

	/** Holds the key down for ms milliseconds. */
	public static void hold(Client client, int keyCode, long ms) throws Exception
	{
		client.keyDown(keyCode);
		Thread.sleep(ms);
		client.keyUp(keyCode);
		Thread.sleep(100);
	}

	/** The labels of the soft-key bar as last painted: left, centre, right. */
	public static String[] softKeys(Client client) throws Exception
	{
		client.snapshot("softkeys");
		Field labels = SoftKeyBar.class.getDeclaredField("labels");
		labels.setAccessible(true);
		return (String[]) labels.get(client.desktop().getRoot());
	}

	/** Waits until the condition holds, 20 s at most. */
	public static void until(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;

		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("no " + what);
			}

			Thread.sleep(25);
		}
	}
}
