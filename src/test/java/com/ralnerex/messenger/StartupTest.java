/*
 * Drives the messenger's start through the launcher with a Client, each test beginning on a phone
 * wiped by wipe() or firstStart, or on the state an earlier open in the same test stored. The
 * server comes from StartSteps' class set-up; one test stops it, serves the language list from a
 * slow socket of its own, and starts the server again in a finally block. After each test the
 * client is closed only while the app is still created, and the locale property that the theme
 * test sets is removed.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import app.ui.ChoiceField;
import app.ui.LoadContext;
import app.ui.MainCanvas;
import app.ui.TextBlock;

/**
 * The messenger's start in the launcher: Buka, the language list and download, the restart with
 * the stored language and the wipe by another build, About with the update check, soft-key capture.
 */
public class StartupTest extends StartSteps
{
	/**
	 * Set by each test so that close() can shut the app down afterwards.
	 */
	private Client client;

	@After
	public void close() throws Exception
	{
		if (client != null && MessengerApp.isCreated())
		{
			client.close();
		}

		// Without this, the "qz" locale would stay set and later tests would start on the
		// category-three screens.
		System.getProperties().remove("microedition.locale");
	}

	@Test
	public void bukaShowsSplashThenFirstScreenAndMarksTheRow() throws Exception
	{
		// The wipe leaves the home row without its running mark, so getImage(0) is null until the
		// program starts.
		wipe();
		client = new Client();
		List home = (List) client.current();
		assertNull(home.getImage(0));
		home.setSelectedIndex(0, true);
		client.launcher.commandAction(new javax.microedition.lcdui.Command("Buka", 1, 0), home);
		final java.lang.reflect.Field splash = MainCanvas.class.getDeclaredField("splash");
		splash.setAccessible(true);
		// The splash field is private, so it is read by reflection; the condition holds only while
		// a MainCanvas is current and is showing a splash.
		until("splash", () -> lib.Display.d.getCurrent() instanceof MainCanvas && splash.get(lib.Display.d.getCurrent()) != null);
		client.waitScreen(7);
		assertNotNull("running mark", home.getImage(0));
	}

	/** Serves the language list slowly, a line each 100 ms, to one connection after another. */
	private static ServerSocket slowServer() throws Exception
	{
		// Listens on port 80 of the client's host, which is free because the test stopped the
		// server first; backlog 5.
		final ServerSocket socket = new ServerSocket(80, 5, InetAddress.getByName(Client.HOST));
		new Thread(() -> {
			try
			{
				// Runs until accept or a write throws, for example once the socket is closed; the
				// exception ends the thread silently.
				while (true)
				{
					Socket s = socket.accept();
					// A single read of up to 4096 bytes takes in the request, which is never
					// parsed.
					s.getInputStream().read(new byte[4096]);
					OutputStream out = s.getOutputStream();
					// 10 + 10 + 40 × 9 + 16 = 396 ASCII characters, so the Content-Length in chars
					// equals the bytes; sent 9 at a time every 100 ms, that is 44 writes, about
					// 4.4 s.
					StringBuffer body = new StringBuffer("Languages\n**start**\n");

					for (int i = 0; i < 40; i++)
					{
						body.append("--------\n");
					}

					body.append("English = en_US\n");
					out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n").getBytes());

					for (int i = 0; i < body.length(); i += 9)
					{
						out.write(body.substring(i, Math.min(body.length(), i + 9)).getBytes());
						out.flush();
						Thread.sleep(100);
					}

					s.close();
				}
			}
			catch (Exception e)
			{
			}
		}).start();
		return socket;
	}

	@Test
	public void firstStartLoadsTheLanguageListAndOffersRetryWhenItFails() throws Exception
	{
		wipe();
		Client.stopServer();
		ServerSocket slow = slowServer();

		try
		{
			client = new Client().open().waitScreen(6);
			final LoadContext load = (LoadContext) client.desktop().getScreen(6).getContent();
			// The slow pacing keeps the load between 10 and 90 percent long enough to capture the
			// snapshot mid-download.
			until("progress", () -> load.getListener().getProgress() > 10 && load.getListener().getProgress() < 90);
			client.snapshot("screen6");
			client.key(Client.SOFT_RIGHT).waitDialog("connTestFailed");
			// The server is closed before the reopen, so that start cannot load the list and lands
			// on screen 19 with Retry.
			slow.close();
			client.close();

			client.open().waitScreen(19);
			assertEquals("Retry", softKeys(client)[0]);
		}
		finally
		{
			slow.close();
			// Runs even when an assertion fails, so later tests still get a server; closing slow a
			// second time does nothing.
			Client.startServer(true);
		}

		client.key(Client.SOFT_LEFT).waitScreen(7);
		ChoiceField language = (ChoiceField) client.find("language");
		assertEquals(3, language.getList().getItems().size());
		// the locale here is "en": English is chosen, after Deutsch
		assertEquals("English", ((TextBlock) language.getList().getItems().elementAt(language.getList().getSelectedIndex())).getText());
	}

	@Test
	public void chosenLanguageIsDownloadedStoredAndUsedAndAShortFileFails() throws Exception
	{
		wipe();
		client = new Client().open().waitScreen(7);
		// Index 2 ends in languagefailed and stores no language.txt, so the phone returns to
		// screen 7 for a second choice.
		choose(client, "language", 2);
		client.key(Client.SOFT_LEFT).waitDialog("confirmlanguage").key(Client.SOFT_LEFT);
		client.waitDialog("languagefailed").waitScreen(7);
		assertFalse(stored("language.txt"));
		client.key(Client.SOFT_LEFT);

		choose(client, "language", 0);
		client.key(Client.SOFT_LEFT).waitDialog("confirmlanguage").key(Client.SOFT_LEFT).waitScreen(24);
		assertEquals("de_DE", client.app().getSettings().getLocale());
		assertEquals("de_DE", Theme.getLocale());
		assertTrue(stored("language.txt"));
		// de_DE.txt is a copy of en.txt, so the title stays English.
		assertEquals("Welcome", client.desktop().getScreen(24).getTitle());
	}

	@Test
	public void restartUsesTheStoredLanguageAndAnotherBuildWipesAllButTheLauncher() throws Exception
	{
		client = firstStart(1);
		client.close();
		// With a language stored, the restart skips the language screen and goes to screen 9 with
		// no list download.
		client.open().waitScreen(9);
		assertTrue("no download", client.app().getLanguageLoader().getNames().isEmpty());

		// a store written by another build
		client.app().getSettings().setBuildNumber(0);
		client.app().getSettings().saveSettings();
		client.close();
		// Taken before the reopen, because that start deletes the stores of the other build.
		String[] before = RecordStore.listRecordStores();
		client.open().waitScreen(7);
		assertFalse(stored("language.txt"));

		for (int i = 0; i < before.length; i++)
		{
			// Stores whose names start with elte_rms_ must still exist; any other store may be
			// gone.
			assertTrue(before[i], !before[i].startsWith("elte_rms_") || stored(before[i]));
		}
	}

	@Test
	public void aboutShowsVersionAndBuildAndChecksForUpdates() throws Exception
	{
		client = firstStart(1);
		client.desktop().showSettingsPanel("settings_general", "settings_general_main");
		client.focus(client.desktop().getPanel("settings_general_main").find("about")).key(Client.FIRE);
		assertTrue(client.desktop().isSettingsPanel("aboutpanel"));
		assertEquals("version 0.94 build 1", ((TextBlock) client.desktop().getPanel("aboutpanel").find("version")).getText());

		// the stand-in names no update: the notice says so and About stays
		client.key(Client.SOFT_LEFT).waitDialog("noupdate");
		assertTrue(client.desktop().isSettingsPanel("aboutpanel"));
	}

	@Test
	public void categoryThreeThemeCapturesTheSoftKeysOnce() throws Exception
	{
		// The copy of en.txt with category=3 is written to target/test-classes, so it is found
		// under the locale "qz".
		String theme = new String(Files.readAllBytes(new File("src/main/resources/en.txt").toPath()), "UTF-8");
		Files.write(new File("target/test-classes/qz.txt").toPath(), theme.replace("category=0", "category=3").getBytes("UTF-8"));
		System.setProperty("microedition.locale", "qz");
		wipe();
		// Category three starts on screen 21, and the raw codes -21 and -22 answer screens 22 and
		// 23 before the language screen.
		client = new Client().open().waitScreen(21);
		client.key(Client.FIRE).waitScreen(22).key(-21).waitScreen(23).key(-22).waitScreen(7);
		choose(client, "language", 1);
		client.key(-21).waitDialog("confirmlanguage").key(-21).waitScreen(24);
		client.close();

		client.open().waitScreen(9);
		// On the restart, screen 21 is skipped and the captured left key is reused from the
		// settings.
		assertEquals(-21, client.app().getSettings().getLeftKey());
		client.key(-22).waitScreen(10);
	}
}
