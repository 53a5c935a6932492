/*
 * Tests how the launcher hosts the messenger: sending it to the launcher's list and back, closing
 * it, quitting it, and the launcher's background and screenshot settings. The launcher works as a
 * display showing either its own list (`home`) or the messenger's MainCanvas. Commands issued on
 * the list switch between them, and each switch is awaited by polling with `until` from
 * `StartSteps`. The second test changes the launcher's settings form and, in `finally`, writes
 * fixed values back and deletes every file it added to drive E:.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import app.ui.MainCanvas;
import app.ui.UiEvent;
import elte.Phone;
import lib.Canvas;

/**
 * The launcher's hosting jobs with the messenger: minimize, bring back, close, exit from inside,
 * Keluar, and the background image and the screenshot key over the messenger's screen.
 */
public class HostingTest extends StartSteps
{
	/**
	 * Polls until the launcher's list is current, then returns it as the MIDP List that its
	 * commands expect.
	 */
	private static List home(Client client) throws Exception
	{
		until("home list", () -> lib.Display.d.getCurrent() instanceof lib.List);
		return (List) lib.Display.d.getCurrent();
	}

	private static void buka(Client client) throws Exception
	{
		// The "Buka" command brings the messenger back; the wait ends once its MainCanvas is
		// current.
		client.launcher.commandAction(new Command("Buka", Command.SCREEN, 0), home(client));
		until("messenger", () -> lib.Display.d.getCurrent() instanceof MainCanvas);
	}

	@Test
	public void minimizedMessengerKeepsRunningUntilClosedAndStartsFreshAfter() throws Exception
	{
		Client client = firstStart(1);
		MessengerApp first = client.app();

		// Holding the menu key 400 ms past Canvas.waittime goes to the list, where image 0 marks
		// the messenger as running.
		hold(client, Canvas.menukey, Canvas.waittime + 400);
		assertNotNull("running mark", home(client).getImage(0));
		buka(client);
		// Coming back keeps the same MessengerApp instance, on screen 24.
		assertSame(first, client.app());
		assertEquals(24, client.screen());

		// the messenger's own minimize command, as its Options menu gives it
		client.app().getCanvasHandler().onEvent(new UiEvent(client.desktop(), 57, null));
		home(client);
		// Minimizing from the list keeps the app created.
		client.launcher.commandAction(new Command("Minimalkan", Command.SCREEN, 5), home(client));
		assertTrue(MessengerApp.isCreated());
		buka(client);
		assertSame(first, client.app());
		client.waitScreen(24);

		client.close();
		// Closing clears the created flag, the MIDlet instance and the running mark; the next open
		// builds a new app.
		assertFalse(MessengerApp.isCreated());
		assertNull(AppMIDlet.getInstance());
		assertNull(home(client).getImage(0));
		client.open().waitScreen(9);
		assertNotSame(first, client.app());

		// Quit from inside the messenger, answered Yes
		client.desktop().showScreen(24, true);
		// Answering "terminate" with the left soft key ends the messenger and removes the mark.
		client.waitScreen(24).key(Client.SOFT_RIGHT).waitDialog("terminate").key(Client.SOFT_LEFT);
		assertNull(home(client).getImage(0));
		until("messenger ended", () -> !MessengerApp.isCreated());

		client.open().waitScreen(9);
		client.launcher.pause();
		// Reset first, so only the "Keluar" command below can set it.
		Phone.ended = false;
		client.launcher.commandAction(new Command("Keluar", Command.EXIT, 2), home(client));
		assertTrue(Phone.ended);
		assertFalse(MessengerApp.isCreated());
	}

	/**
	 * Fills fields 5, 6 and 9 of the launcher's settings form with the given strings and saves.
	 */
	private static void settings(Client client, String transparency, String background, String screenshotKey) throws Exception
	{
		client.launcher.pause();
		client.launcher.commandAction(new Command("Pengaturan", Command.SCREEN, 3), home(client));
		until("settings", () -> lib.Display.d.getCurrent() instanceof Form);
		Form form = (Form) lib.Display.d.getCurrent();
		((TextField) form.get(5)).setString(transparency);
		((TextField) form.get(6)).setString(background);
		((TextField) form.get(9)).setString(screenshotKey);
		client.launcher.commandAction(new Command("Save", Command.OK, 9), form);
	}

	@Test
	public void backgroundIsDrawnOverTheMessengerAndTheScreenshotKeySavesThePicture() throws Exception
	{
		File drive = new File(System.getProperty("user.home"), ".microemulator/filesystem/E:");
		// Names present before the test; finally deletes only names added since, such as
		// screenshots.
		java.util.List files = java.util.Arrays.asList(drive.list());
		BufferedImage red = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = red.getGraphics();
		g.setColor(java.awt.Color.RED);
		g.fillRect(0, 0, 176, 220);
		// A 176×220 all-red background on drive E:.
		ImageIO.write(red, "png", new File(drive, "bg.png"));
		wipe();
		Client client = new Client();

		try
		{
			settings(client, "128", "file:///E:/bg.png", "35");
			assertEquals(35, Canvas.screenshotKey);
			client.open();
			client.snapshot("background");
			int pixel = ImageIO.read(new File("target/snapshots/background.png")).getRGB(88, 110);
			// The snapshot's centre pixel must have red more than 60 above green; for example,
			// 0xC04040 gives 192 against 64.
			assertTrue(Integer.toHexString(pixel), (pixel >> 16 & 0xFF) > (pixel >> 8 & 0xFF) + 60);

			Object before = Canvas.image;
			settings(client, "20", "file:///E:/bg.png", "35");
			assertNotSame(before, Canvas.image);
			int[] argb = new int[1];
			Canvas.image.getRGB(argb, 0, 1, 0, 0, 1, 1);
			// Transparency 20 rebuilds the background image, with alpha 20 at its top-left pixel.
			assertEquals(20, argb[0] >>> 24);

			buka(client);
			int shots = drive.list().length;
			// Holding key 35 400 ms past screenshotTime must add exactly one file to the drive.
			hold(client, 35, Canvas.screenshotTime + 400);
			until("screenshot", () -> drive.list().length == shots + 1);
		}
		finally
		{
			// Writes fixed settings values back and clears the background, so the next tests start
			// without it.
			settings(client, "100", "file:///E:/GAMBAR.png", "-10");
			client.close();
			Canvas.image = null;
			wipe();
			new File(drive, "bg.png").delete();

			for (String name : drive.list())
			{
				if (!files.contains(name))
				{
					new File(drive, name).delete();
				}
			}
		}
	}
}
