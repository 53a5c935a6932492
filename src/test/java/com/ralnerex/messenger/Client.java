package com.ralnerex.messenger;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import app.ui.Desktop;
import app.ui.Item2;
import app.ui.MainCanvas;

import com.sun.net.httpserver.HttpServer;

import elte.Phone;
import elte.elte_2;

/**
 * The messenger as a user starts it: the launcher on the emulated phone, row "Chatline", Buka.
 * Keys and taps go through the emulator to the screen shown, as the phone's keypad sends them.
 * The stand-in server runs in this process on its own loopback address, which the JAD names.
 */
public class Client
{
	/** The loopback address of the test server: -Dserver.host keeps parallel runs apart. */
	public static final String HOST = System.getProperty("server.host", "127.0.0.9");

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static HttpServer http;

	public elte_2 launcher;

	/** Starts the stand-in server with empty state, or with its sessions dropped when keep is set. */
	public static synchronized void startServer(boolean keep) throws Exception
	{
		stopServer();
		File data = new File("target/server-data");

		if (!keep)
		{
			new File(data, "state.ser").delete();
		}

		data.mkdirs();
		http = server.StandInServer.start(HOST, 80, data, new File("src/main/resources"), keep);
		useServer();
	}

	/** Points the JAD at the test server. */
	public static void useServer() throws Exception
	{
		Phone.boot();
		Phone.PROPS.put("AppServer", HOST);
		Phone.PROPS.put("ResourceURL", "http://" + HOST);
	}

	public static synchronized void stopServer()
	{
		if (http != null)
		{
			http.stop(0);
			http = null;
		}
	}

	/** Starts the launcher; open() then starts the messenger in it. */
	public Client() throws Exception
	{
		Phone.boot();
		// a new launcher is a new start of the phone: the messenger's statics are as a fresh VM has them
		new app.ui.Static().cinitclones();
		launcher = new elte_2();
		// the display paints the shown screen of this MIDlet
		MIDletBridge.setCurrentMIDlet(launcher);
		Phone.waitFor(launcher, lib.List.class);
	}

	/** Buka on the messenger's row, then waits until its screens are up. */
	public Client open() throws Exception
	{
		List home = (List) Phone.waitFor(launcher, lib.List.class);
		home.setSelectedIndex(0, true);
		launcher.commandAction(new Command("Buka", Command.SCREEN, 0), home);

		java.lang.reflect.Field state = MainCanvas.class.getDeclaredField("state");
		state.setAccessible(true);

		// the splash hands the screen and the keys to the messenger (state 2)
		for (int i = 0; i < 400 && !(MessengerApp.isCreated() && desktop() != null && desktop().getCurrentScreen() >= 0
				&& state.getInt(app().getDisplay()) == 2); i++)
		{
			Thread.sleep(25);
		}

		return this;
	}

	public MessengerApp app()
	{
		return MessengerApp.getInstance();
	}

	public Desktop desktop()
	{
		return MessengerApp.isCreated() ? app().getScreenManager() : null;
	}

	private DisplayAccess access()
	{
		return MIDletBridge.getMIDletAccess(launcher).getDisplayAccess();
	}

	/** What the phone shows now. */
	public Displayable current() throws Exception
	{
		Thread.sleep(100);
		return access().getCurrent();
	}

	/** Presses and releases a key. */
	public Client key(int keyCode) throws Exception
	{
		access().keyPressed(keyCode);
		access().keyReleased(keyCode);
		Thread.sleep(100);
		return this;
	}

	public void keyDown(int keyCode)
	{
		access().keyPressed(keyCode);
	}

	public void keyUp(int keyCode)
	{
		access().keyReleased(keyCode);
	}

	public Client tap(int x, int y) throws Exception
	{
		access().pointerPressed(x, y);
		access().pointerReleased(x, y);
		Thread.sleep(100);
		return this;
	}

	/** The screen shown by the messenger. */
	public int screen()
	{
		return desktop().getCurrentScreen();
	}

	/** Waits until the messenger shows the screen. */
	public Client waitScreen(int id) throws Exception
	{
		for (int i = 0; i < 400 && (desktop() == null || screen() != id); i++)
		{
			Thread.sleep(25);
		}

		if (screen() != id)
		{
			throw new AssertionError("screen " + screen() + " instead of " + id);
		}

		// as the user sees it before the next key: painted, with its soft keys set
		access().paint(Image.createImage(MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight()).getGraphics());
		return this;
	}

	/** The item of the current screen or panel with that id. */
	public Item2 find(String id)
	{
		return desktop().getScreen(screen()).getContent().find(id);
	}

	/** Focuses the item, as UP and DOWN would. */
	public Client focus(Item2 item) throws Exception
	{
		desktop().setFocus(item);
		return this;
	}

	/** Focuses a field, opens it with FIRE, types the text in the phone's editor and confirms. */
	public Client type(String id, String text) throws Exception
	{
		focus(find(id)).key(FIRE);
		TextBox box = (TextBox) current();
		box.setString(text);
		return command(box, 0);
	}

	/** Gives the n-th command of a native screen (a text box or an alert). */
	public Client command(Displayable screen, int n) throws Exception
	{
		java.lang.reflect.Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(screen);
		access().commandAction((Command) commands.elementAt(n), screen);
		Thread.sleep(150);
		return this;
	}

	/** The id of the dialog shown, or null. */
	public String dialog()
	{
		return desktop().getDialogs().hasItems() ? desktop().getDialogs().currentText() : null;
	}

	/** Waits until a dialog with that id shows. */
	public Client waitDialog(String id) throws Exception
	{
		for (int i = 0; i < 400 && !id.equals(dialog()); i++)
		{
			Thread.sleep(25);
		}

		if (!id.equals(dialog()))
		{
			throw new AssertionError("dialog " + dialog() + " instead of " + id);
		}

		// painted, with the dialog's soft keys set, as for waitScreen
		access().paint(Image.createImage(MainCanvas.getScreenWidth(), MainCanvas.getScreenHeight()).getGraphics());
		return this;
	}

	/** Paints the phone's screen into a PNG file under target/, to look at what a test saw. */
	public void snapshot(String name) throws Exception
	{
		MainCanvas canvas = (MainCanvas) current();
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		access().paint(image.getGraphics());
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(image.getWidth(), image.getHeight(),
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		out.setRGB(0, 0, image.getWidth(), image.getHeight(), pixels, 0, image.getWidth());
		new File("target/snapshots").mkdirs();
		javax.imageio.ImageIO.write(out, "png", new File("target/snapshots/" + name + ".png"));
	}

	/** Minimalkan, then Tutup Aplikasi on the messenger's row: it ends and its statics are reset. */
	public void close() throws Exception
	{
		launcher.pause();
		List home = (List) Phone.waitFor(launcher, lib.List.class);
		launcher.commandAction(new Command("Tutup Aplikasi", Command.SCREEN, 1), home);
		Thread.sleep(200);
	}
}
