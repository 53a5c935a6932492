/*
 * Hosts several sub-applications inside one MIDlet. The home list is built from numbered
 * application properties, and each entry is started as a lib.MIDlet on a worker thread; pause,
 * resume and destroy callbacks arrive through MidControl. Every command is dispatched by its
 * priority number in commandAction, so the priority, not the label, decides what a command does.
 * run() is shared by three kinds of thread (launch, sleep timer and periodic garbage collection),
 * and pendingAction picks which one runs. Settings and a key/value map persist in record stores,
 * and all record stores can be backed up to a file and restored from it.
 */
package elte;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import lib.Canvas;
import lib.List;
import lib.MidControl;

public class elte_2 extends MIDlet implements Runnable, CommandListener, ItemStateListener, MidControl
{
	/**
	 * A single List reused by the folder screen and the memory screen; prepareListView clears it
	 * and swaps its commands each time.
	 */
	private static List listView;

	/**
	 * The priority of each command is its key in commandAction. The ON/OFF pairs share priorities
	 * 27 and 25, so either label of a pair reaches the same toggle case.
	 */
	private static final Command restoreRamCommand = new Command("Pulihkan RAM", Command.OK, 11);

	private static final Command resumeOnCommand = new Command("Pemulihan (ON)", Command.OK, 27);

	private static final Command resumeOffCommand = new Command("Pemulihan (OFF)", Command.OK, 27);

	private static final Command backCommand = new Command("Kembali", Command.BACK, 10);

	private static final Command sleepOnCommand = new Command("Tidur (ON)", Command.OK, 25);

	private static final Command sleepOffCommand = new Command("Tidur (OFF)", Command.OK, 25);

	private static final Command backToFolderCommand = new Command("Kembali", Command.BACK, 26);

	private static final Command saveCommand = new Command("Save", Command.SCREEN, 21);

	private static final Command deleteCommand = new Command("Hapus", Command.SCREEN, 19);

	private static final Command editCommand = new Command("Ubah", Command.SCREEN, 20);

	private static final Command addNewCommand = new Command("Tambah Baru", Command.SCREEN, 18);

	/**
	 * Row of the folder list being edited, or -1 when command 18 starts a new entry; case 22 reads
	 * it.
	 */
	private int editIndex;

	/**
	 * Last throwable passed to showError(Throwable, Object); the memory screen lists it.
	 */
	private static Throwable lastError;

	/**
	 * Screen that opened the folder screen; command 26 returns to it.
	 */
	private static Displayable previousScreen;

	/**
	 * List that case 22 updates and that cases 22 and 23 return to.
	 */
	private static Displayable screenBeforeEdit;

	private static Alert tipAlert;

	/**
	 * Time of the last alert shown; static showError uses it to drop alerts that come less than
	 * 1500 ms apart.
	 */
	private static long lastAlertTime = 0;

	/**
	 * Light level handed to DeviceControl.setLights; the gauges keep it in 0..100.
	 */
	private static int brightness = 30;

	private static Display display;

	/**
	 * Screen saved by pause() and shown again by resume().
	 */
	private static Displayable pausedScreen;

	private static List homeList;

	public static int now;

	/**
	 * Indexed the same as the home list and midletInfos; a null slot means that entry is not
	 * running.
	 */
	private static lib.MIDlet[] runningMidlets;

	/**
	 * Fixed at 30 slots, filled in property order by showHomeScreen.
	 */
	private static MidletInfo[] midletInfos = new MidletInfo[30];

	public final static PrintStream debugout = System.out;

	/**
	 * Key/value string pairs edited on the folder screen. They are stored by saveUrlMap and read
	 * back at the start of loadSettings.
	 */
	public final static Hashtable map = new Hashtable();

	private Thread sleepThread;

	private Thread recoveryThread;

	/**
	 * An empty code means loadSettings goes straight to the home screen without asking for a code.
	 */
	private static String accessCode = "";

	/**
	 * Null until loaded from settings or defaulted in showHomeScreen.
	 */
	private static String backupPath;

	private static String backgroundPath = "file:///E:/GAMBAR.png";

	/**
	 * Delay before the sleep thread closes everything; 300000 ms is 300 s, and the settings form
	 * shows it in seconds.
	 */
	private static long sleepTimeMillis = 300000L;

	/**
	 * Pause between System.gc() calls on the recovery thread; a value of 0 or less makes that
	 * thread end at once.
	 */
	private static long recoveryIntervalMillis = 5000L;

	/**
	 * False while a launch thread is running, so case 0 starts no second launch.
	 */
	private boolean launchReady = true;

	/**
	 * Set just before a thread is started, to tell run() what to do: an index of 0 or more
	 * launches that entry, -1 runs the sleep timer, and any other value (case 27 uses -2) runs the
	 * recovery loop.
	 */
	private static int pendingAction;

	/**
	 * Alpha applied to the background image's pixels in loadBackgroundImage.
	 */
	private static int transparency = 100;

	/**
	 * Creates the shared list on the first call. Later calls clear its items and remove the
	 * command set of the screen it last showed, chosen by the old title, then give it the new
	 * title.
	 */
	private List prepareListView(final String newTitle)
	{
		if (listView == null)
		{
			listView = new List(newTitle, List.IMPLICIT);
			listView.setCommandListener(this);
		}
		else
		{
			String title = listView.getTitle();

			listView.deleteAll();

			if (title == "Folder Penyimpanan")
			{
				listView.removeCommand(addNewCommand);

				listView.removeCommand(editCommand);

				listView.removeCommand(deleteCommand);

				listView.removeCommand(saveCommand);

				listView.removeCommand(backToFolderCommand);
			}
			else
			{
				listView.removeCommand(restoreRamCommand);

				listView.removeCommand(resumeOnCommand);

				listView.removeCommand(resumeOffCommand);

				listView.removeCommand(backCommand);

				listView.removeCommand(sleepOnCommand);

				listView.removeCommand(sleepOffCommand);
			}

			listView.setTitle(newTitle);
		}
		return listView;
	}

	/**
	 * Remembers the calling screen for command 26. The edit command is also the select command, so
	 * selecting a row opens it for editing.
	 */
	private void showFolderScreen(Displayable from)
	{
		previousScreen = from;

		final List folderList = prepareListView("Folder Penyimpanan");

		folderList.addCommand(addNewCommand);
		folderList.addCommand(editCommand);
		folderList.setSelectCommand(editCommand);
		folderList.addCommand(deleteCommand);
		folderList.addCommand(saveCommand);
		folderList.addCommand(backToFolderCommand);

		// Rows follow the Hashtable's enumeration order, not insertion order; cases 19, 20 and 22
		// find map keys through the row text.
		Enumeration keys = map.keys();

		while (keys.hasMoreElements())
		{
			folderList.append((String) keys.nextElement(), null);
		}

		folderList.setCommandListener(this);
		display.setCurrent(folderList);
	}

	/**
	 * Which label of each toggle is added depends on whether its thread field is set; case 25 and
	 * case 27 clear or set those fields and then call this again, so the label flips.
	 */
	private void showMemoryScreen()
	{
		List memoryList = prepareListView("Memori HP");
		memoryList.addCommand(restoreRamCommand);
		memoryList.addCommand(recoveryThread == null ? resumeOnCommand : resumeOffCommand);
		memoryList.addCommand(backCommand);
		memoryList.addCommand(sleepThread == null ? sleepOnCommand : sleepOffCommand);
		memoryList.setFitPolicy(List.TEXT_WRAP_ON);
		Runtime runtime = Runtime.getRuntime();
		// Memory figures are in kilobytes, rounded down by integer division.
		memoryList.append(new StringBuffer().append("RAM:").append(runtime.totalMemory() / 1024L).append(" k")
				.toString(), null);
		memoryList.append(new StringBuffer().append("Sisa RAM:").append(runtime.freeMemory() / 1024L).append(" k")
				.toString(), null);
		memoryList.append(new StringBuffer().append("Ruang:").append(Thread.activeCount()).toString(), null);
		if (pausedScreen != null)
		{
			memoryList.append("Display : ", null);
			memoryList.append(pausedScreen.toString(), null);
		}

		if (lastError != null)
		{
			memoryList.append("Exception : ", null);
			memoryList.append(lastError.toString(), null);
		}

		display.setCurrent(memoryList);
	}

	/**
	 * The key field is item 0 and the value field is item 1; case 22 reads them by these indexes.
	 * Confirm uses priority 22 and cancel uses 23.
	 */
	private void showEditScreen(Displayable from, final String key, final String value)
	{
		screenBeforeEdit = from;
		Form form = new Form("Ubah");
		form.append(new TextField("Standar", key, 512, TextField.ANY));
		form.append(new TextField("Baru:", value, 512, TextField.ANY));
		form.setCommandListener(this);
		form.addCommand(new Command("Konfirmasi", Command.OK, 22));
		form.addCommand(new Command("Batal", Command.BACK, 23));
		display.setCurrent(form);
	}

	/**
	 * Writes every pair as two UTF strings into record 1, which loadSettings reads back until
	 * readUTF fails. An empty map with an existing record empties record 1 instead. An empty map
	 * with no record adds an empty record.
	 */
	private static void saveUrlMap()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("elte_rms_urlmap", true);

			if (map.isEmpty() && store.getNumRecords() > 0)
			{
				store.setRecord(1, new byte[0], 0, 0);
				store.closeRecordStore();
				return;
			}

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			Enumeration keys = map.keys();

			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				out.writeUTF(key);
				out.writeUTF((String) map.get(key));
			}

			out.flush();
			out.close();
			byte[] data = bytes.toByteArray();
			if (store.getNumRecords() > 0)
			{
				store.setRecord(1, data, 0, data.length);
			}
			else
			{
				store.addRecord(data, 0, data.length);
			}

			store.closeRecordStore();
		}
		catch (Exception e)
		{
			// lib.Display.mc is set to this instance in loadSettings, so errors reach
			// showError(Throwable, Object).
			lib.Display.mc.showError(e, lib.Display.mc);
		}
	}

	/**
	 * The index is the item's position in the form, so callers must follow the order the items
	 * were appended.
	 */
	private static String getFieldText(Form form, int index)
	{
		return ((TextField) form.get(index)).getString();
	}

	/**
	 * Any failure, such as empty or non-numeric text, gives the default: "abc" gives defaultValue,
	 * "42" gives 42.
	 */
	private static int parseIntOr(String str, int defaultValue)
	{
		try
		{
			return Integer.parseInt(str);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	private static long parseLongOr(String str, long defaultValue)
	{
		try
		{
			return Long.parseLong(str);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Builds a new home list each call and replaces runningMidlets with an all-null array of the
	 * same size.
	 */
	private void showHomeScreen()
	{
		homeList = new List("BERANDA", List.IMPLICIT);

		if (backupPath == null)
		{
			backupPath = new StringBuffer().append("file:///E:/").append(this.getAppProperty("MIDlet-Name"))
					.append(".db").toString();
		}

		String property;

		// Reads properties "0", "1", ... and stops at the first missing one, so with "0" and "2"
		// only entry 0 is listed.
		for (int i = 0; (property = this.getAppProperty(String.valueOf(i))) != null; ++i)
		{
			MidletInfo game = MidletInfo.getInstance(property);
			midletInfos[i] = game;

			homeList.append(game.name, game.icon);
		}

		runningMidlets = new lib.MIDlet[homeList.size()];

		// Priorities 0 to 5 and 8 select the matching cases in commandAction.
		homeList.addCommand(new Command("Buka", Command.SCREEN, 0));
		homeList.addCommand(new Command("Tutup Aplikasi", Command.SCREEN, 1));
		homeList.addCommand(new Command("Minimalkan", Command.SCREEN, 5));
		homeList.addCommand(new Command("Kecerahan", Command.SCREEN, 8));
		homeList.addCommand(new Command("Pengaturan Adv.", Command.SCREEN, 4));
		homeList.addCommand(new Command("Pengaturan", Command.SCREEN, 3));
		homeList.addCommand(new Command("Keluar", Command.EXIT, 2));
		homeList.setCommandListener(this);
		display.setCurrent(homeList);

		if (backgroundPath != null)
		{
			loadBackgroundImage();
		}

	}

	/**
	 * Runs on whatever thread was started last; the branch follows pendingAction as it stands when
	 * the thread reads it.
	 */
	public void run()
	{
		if (pendingAction >= 0)
		{
			try
			{
				MidletInfo info = midletInfos[pendingAction];
				// A null instance leaves the slot empty, so the entry can be launched again.
				lib.MIDlet midlet = info.newInstance();

				if (midlet != null)
				{
					runningMidlets[pendingAction] = midlet;
					// Marks the row as running with the icon from MidletInfo.runimg; destroy
					// restores the plain icon.
					homeList.set(pendingAction, info.name, MidletInfo.runimg(info.icon));
					midlet.start();
				}

			}
			catch (Throwable e)
			{
				this.showError(e, this);

			}
			// Set again only after the launch attempt finishes, so a second "Buka" cannot start
			// another launch meanwhile.
			this.launchReady = true;

		}

		else if (pendingAction == -1)
		{
			try
			{
				// Interrupting this thread (case 25) throws InterruptedException, which is caught
				// below and returns without closing anything.
				Thread.sleep(sleepTimeMillis);

				// Errors from one midlet are ignored so the rest still get closed before the host
				// exits.
				for (int i = 0; i < runningMidlets.length; ++i)
				{
					if (runningMidlets[i] != null)
					{
						try
						{
							runningMidlets[i].notifyDestroyed();
						}
						catch (Throwable e)
						{

						}
					}
				}

				this.notifyDestroyed();
				return;
			}
			catch (Exception e)
			{

				return;
			}
		}
		else if (recoveryIntervalMillis > 0L)
		{
			try
			{
				while (true)
				{
					// Loops until case 27 interrupts the sleep, which ends the thread through the
					// catch.
					Thread.sleep(recoveryIntervalMillis);
					System.gc();
				}
			}
			catch (Exception e)
			{

			}
		}
	}

	/**
	 * Keeps the error for the memory screen and shows "obj: error text" through the throttled
	 * alert.
	 */
	public void showError(Throwable thr, Object obj)
	{
		lastError = thr;
		showError(new StringBuffer().append(obj).append(": ").append(thr.toString()).toString());
	}

	public static void showError(String msg)
	{
		// An alert at t=1000 ms sets lastAlertTime; a call at t=2000 is dropped (1000 ≤ 1500), and
		// a call at t=2600 is shown.
		if (System.currentTimeMillis() - lastAlertTime > 1500L)
		{
			lastAlertTime = System.currentTimeMillis();
			tipAlert.setTimeout(Alert.FOREVER);
			tipAlert.setString(msg);
			// After the alert closes the display returns to the screen that was showing, or to the
			// home list if that screen was itself an alert.
			display.setCurrent(tipAlert, display.getCurrent() instanceof Alert ? homeList
					: display.getCurrent());
		}
	}

	/**
	 * File layout per store: UTF name, then for each record an int id, an int length and the bytes
	 * (length 0 for empty records), then an int 0 that ends the store. restoreRecordStores reads
	 * the same layout.
	 */
	private static void backupRecordStores()
	{
		FileConnection connection = null;

		try
		{
			connection = (FileConnection) Connector.open(backupPath, Connector.WRITE);

			try
			{
				// An existing file is cut to zero length; if truncating fails, the file is created
				// instead.
				connection.truncate(0L);
			}
			catch (Exception e)
			{
				connection.create();
			}
		}
		catch (Throwable e)
		{
			lib.Display.mc.showError(e, lib.Display.mc);
		}

		DataOutputStream out;

		try
		{
			out = connection.openDataOutputStream();
		}
		catch (Exception e)
		{
			lib.Display.mc.showError(e, lib.Display.mc);

			try
			{
				connection.close();
			}
			catch (Exception e2)
			{

			}
			return;
		}

		try
		{
			String[] storeNames = RecordStore.listRecordStores();
			int count = storeNames.length;
			if (count > 0)
			{
				for (int i = 0; i < count; ++i)
				{
					String storeName = storeNames[i];
					out.writeUTF(storeName);
					RecordStore store = RecordStore.openRecordStore(storeName, false);
					RecordEnumeration records = store.enumerateRecords(null, null, false);

					while (records.hasNextElement())
					{
						int recordId = records.nextRecordId();
						byte[] record = store.getRecord(recordId);
						out.writeInt(recordId);
						if (record != null && record.length > 0)
						{
							out.writeInt(record.length);
							out.write(record);
							out.flush();
						}
						else
						{
							out.writeInt(0);
						}
					}

					// Record ids start at 1, so 0 cannot be mistaken for an id.
					out.writeInt(0);
					store.closeRecordStore();
				}
			}

			showError("Backup Dibuat");

		}
		catch (Throwable e)
		{
			lib.Display.mc.showError(e, lib.Display.mc);

		}
		finally
		{
			try
			{
				out.flush();
				out.close();
				connection.close();
			}
			catch (Exception e)
			{

			}
		}
	}

	/**
	 * Reads the whole backup into memory and replays it store by store. Stores are created if
	 * absent, and records are written at their original ids. The end of input while reading a
	 * store name marks a normal finish.
	 */
	private static void restoreRecordStores()
	{
		byte[] data;
		if ((data = readFileBytes(backupPath)) == null)
		{
			return;
		}

		RecordStore store = null;

		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			byte[] empty = new byte[0];

			while (true)
			{
				String storeName;
				try
				{
					storeName = in.readUTF();
				}
				catch (Exception e)
				{
					in.close();
					showError("Backup Terimpor!");
					return;
				}

				store = RecordStore.openRecordStore(storeName, true);

				int recordId;
				// Reads records until the 0 id that ends the store.
				while ((recordId = in.readInt()) > 0)
				{
					int length = in.readInt();

					// pad with empty records so the record id exists
					while (store.getNextRecordID() <= recordId)
					{
						// Example: with next id 1 and recordId 3, records 1, 2 and 3 are added
						// empty and 3 is then overwritten; if ids up to 5 already exist, nothing
						// is added.
						store.addRecord(empty, 0, 0);
					}

					// Zero length leaves the padded empty record as it is, matching how
					// backupRecordStores writes empty records.
					if (length > 0)
					{
						byte[] record = new byte[length];
						in.readFully(record);
						store.setRecord(recordId, record, 0, record.length);
					}
				}

				store.closeRecordStore();
				store = null;
			}

		}
		catch (Throwable e)
		{
			lib.Display.mc.showError(e, lib.Display.mc);

			try
			{
				store.closeRecordStore();
			}
			catch (Exception e2)
			{

			}
		}

	}

	/**
	 * Returns the whole file, or null on any failure; only a failure to open shows an alert.
	 */
	private static byte[] readFileBytes(String path)
	{
		FileConnection connection;
		try
		{
			connection = (FileConnection) Connector.open(path, Connector.READ);
		}
		catch (Throwable e)
		{
			lib.Display.mc.showError(e, lib.Display.mc);
			return null;
		}

		byte[] data;
		int remaining;
		InputStream in = null;
		try
		{
			in = connection.openInputStream();
			// The array is sized from fileSize(), so the file must fit in an int length.
			remaining = (int) connection.fileSize();
			data = new byte[remaining];
			int total = remaining;

			while (remaining > 0)
			{
				// read may return fewer bytes than asked. For 1000 bytes read as 600 and then 400,
				// the offsets are 0 and then 600.
				remaining -= in.read(data, total - remaining, remaining);
			}

			in.close();
			connection.close();
		}
		catch (Exception e)
		{
			try
			{
				connection.close();
				in.close();
			}
			catch (Exception e2)
			{

			}
			return null;
		}

		return data;
	}

	/**
	 * Keeps the two gauges of case 8 in step. Moving the 0..10 gauge to 7 sets brightness 70 and
	 * the 0..100 gauge to 70; moving the 0..100 gauge to 75 sets the other to 7. Errors, such as
	 * DeviceControl being absent, are ignored.
	 */
	public void itemStateChanged(Item item)
	{
		try
		{
			Form form = (Form) display.getCurrent();
			if (((Gauge) item).getMaxValue() > 10)
			{
				brightness = ((Gauge) item).getValue();
				((Gauge) form.get(1)).setValue(brightness / 10);
			}
			else
			{
				brightness = ((Gauge) item).getValue() * 10;
				((Gauge) form.get(0)).setValue(brightness);
			}

			DeviceControl.setLights(0, brightness);

		}
		catch (Throwable e)
		{

		}
	}

	/**
	 * Drops the old Canvas images and collects garbage before decoding, to free memory. A path
	 * starting with "/" is loaded as a resource; any other path is read as a file URL. An empty
	 * path leaves the background cleared.
	 */
	private static void loadBackgroundImage()
	{
		Canvas.buff = null;
		Canvas.image = null;
		System.gc();
		if (backgroundPath != null && backgroundPath.length() > 0)
		{
			Image image = null;
			if (!backgroundPath.startsWith("/"))
			{
				byte[] data;
				if ((data = readFileBytes(backgroundPath)) == null)
				{
					return;
				}

				try
				{
					image = Image.createImage(data, 0, data.length);

				}
				catch (Throwable e)
				{

				}
			}
			else
			{
				try
				{
					image = Image.createImage(backgroundPath);
				}
				catch (Throwable e)
				{

				}
			}

			if (image != null)
			{
				int width = image.getWidth();
				int height = image.getHeight();
				int[] pixels = new int[width * height];
				image.getRGB(pixels, 0, width, 0, 0, width, height);
				// For opaque pixels the new alpha equals transparency: 100 gives mask 0x64FFFFFF,
				// so an alpha of 0xFF becomes 0x64 and the colour bits are kept.
				int mask = transparency << 24 | 0x00FFFFFF;

				for (int i = pixels.length - 1; i >= 0; --i)
				{
					pixels[i] &= mask;
				}

				Canvas.image = Image.createRGBImage(pixels, width, height, true);
				System.gc();
			}

			return;
		}

	}

	/**
	 * Called back when a hosted midlet ends. It clears that midlet's slot, restores its plain icon
	 * and sets pausedScreen to the home list, so a later resume() shows home.
	 */
	public void destroy(lib.MIDlet midlet)
	{
		display.setCurrent(homeList);
		lib.Display.midlets.remove(midlet);
		int i;

		for (i = 0; i < runningMidlets.length; i++)
		{
			if (midlet == runningMidlets[i])
			{
				break;
			}
		}

		runningMidlets[i] = null;
		MidletInfo info = midletInfos[i];
		homeList.set(i, info.name, info.icon);
		pausedScreen = homeList;

		info.destroy(midlet);

		System.gc();
	}

	/**
	 * Shows home while keeping the current screen, if any, for resume().
	 */
	public void pause()
	{
		if (display.getCurrent() != null)
		{
			pausedScreen = display.getCurrent();
		}

		display.setCurrent(homeList);
	}

	public void resume()
	{
		display.setCurrent(pausedScreen);
	}

	/**
	 * All setup happens here through loadSettings, including choosing the first screen; startApp
	 * does nothing.
	 */
	public elte_2()
	{
		loadSettings();

		try
		{
			DeviceControl.setLights(0, brightness);
		}
		catch (Throwable e)
		{
		}
	}

	public void startApp()
	{
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}

	/**
	 * Dispatch is by priority, so each role needs its own priority. Priority 10 (back) is reused
	 * on several screens and always leads home. selectedIndex is read from the home list whatever
	 * screen sent the command; only cases 0 and 1 use it.
	 */
	public void commandAction(Command cmd, Displayable displayable)
	{
		int selectedIndex = homeList == null ? 0 : homeList.getSelectedIndex();
		switch (cmd.getPriority())
		{

			case 0:
				// A running entry is brought to the front; a stopped one is launched on a new
				// thread, unless a launch is already under way.
				if (displayable == homeList)
				{

					if (selectedIndex < 0 || selectedIndex >= runningMidlets.length)
					{
						break;
					}

					if (runningMidlets[selectedIndex] != null)
					{
						runningMidlets[selectedIndex].showDisplay();

						break;
					}

					if (!this.launchReady)
					{
						break;
					}

					// pendingAction must be set before start() so run() reads this index.
					pendingAction = selectedIndex;
					this.launchReady = false;
					(new Thread(this)).start();
				}

				break;

			case 1:
				if (displayable == homeList)
				{
					if (selectedIndex < 0 || selectedIndex >= runningMidlets.length)
					{
						break;
					}

					if (runningMidlets[selectedIndex] == null)
					{
						break;
					}

					try
					{
						runningMidlets[selectedIndex].notifyDestroyed();
					}
					catch (Exception e)
					{
						this.showError(e, this);
					}
				}

				break;

			case 2:
				// Closes every running midlet, ignoring their errors, and then the host.
				for (int i = 0; i < runningMidlets.length; ++i)
				{
					if (runningMidlets[i] != null)
					{
						try
						{
							runningMidlets[i].notifyDestroyed();
						}
						catch (Throwable e)
						{

						}
					}
				}

				this.notifyDestroyed();
				break;

			case 3:
				// The order of the fields is the order in which case 9 reads them by index; adding
				// or moving a field means changing case 9 too. Save has priority 9.
				Form settingsForm = new Form("Pengaturan");
				settingsForm.addCommand(new Command("Kembali", Command.BACK, 10));
				settingsForm.addCommand(new Command("Save", Command.OK, 9));
				settingsForm.append(new TextField("Tombol Minimal:", String.valueOf(Canvas.menukey), 10,
						TextField.NUMERIC));
				settingsForm.append(new TextField("Waktu Respons:", String.valueOf(Canvas.waittime), 10,
						TextField.NUMERIC));
				settingsForm.append(new TextField("Waktu Tidur:", String.valueOf(sleepTimeMillis / 1000L), 12,
						TextField.NUMERIC));
				settingsForm.append(new TextField("Ukuran Icon (l * t):", new StringBuffer()
						.append(MidletInfo.iconwidth).append("*").append(MidletInfo.iconheight).toString(), 12, TextField.ANY));
				settingsForm.append(new TextField("Selang Pemulihan RAM:", String.valueOf(recoveryIntervalMillis),
						12, TextField.NUMERIC));
				settingsForm.append(new TextField("Transparan (1-255):", String.valueOf(transparency), 3,
						TextField.NUMERIC));
				settingsForm
						.append(new TextField("Jalur Bkground:", String.valueOf(backgroundPath), 256, TextField.ANY));
				settingsForm.append(new TextField("Jalur Backup:", backupPath, 256, TextField.ANY));
				settingsForm.append(new TextField("Kode Akses:", accessCode, 20, TextField.ANY));
				settingsForm.append(new TextField("Tombol Screenshot:", String.valueOf(Canvas.screenshotKey), 10,
						TextField.NUMERIC));
				settingsForm.append(new TextField("Waktu Screenshot:", String.valueOf(Canvas.screenshotTime), 10,
						TextField.NUMERIC));
				settingsForm.append(new TextField("Kualitas Kompresi:", String.valueOf(Canvas.savelevel), 10,
						TextField.NUMERIC));
				settingsForm.append(new TextField("Simpan", Canvas.savepath, 200, TextField.ANY));
				settingsForm.addCommand(new Command("Buat Backup", Command.OK, 6));
				settingsForm.addCommand(new Command("Impor Backup", Command.OK, 7));
				settingsForm.addCommand(new Command("Folder Penyimpanan", Command.OK, 17));
				settingsForm.setCommandListener(this);
				display.setCurrent(settingsForm);
				break;

			case 4:
				this.showMemoryScreen();
				break;

			case 5:
				// Passing null asks the platform to move the application to the background before
				// notifyPaused.
				display.setCurrent(null);
				this.notifyPaused();
				break;

			case 6:
				backupRecordStores();
				break;

			case 7:
				restoreRecordStores();
				break;

			case 8:
				Form brightnessForm = new Form("Manual");
				brightnessForm.setCommandListener(this);
				// Item 0 runs from 0 to 100 and item 1 from 0 to 10; itemStateChanged relies on
				// these positions and maxima. Simpan (priority 24) stores the level.
				brightnessForm.append(new Gauge("Kecerahan", true, 100, brightness));
				brightnessForm.append(new Gauge("Kecerahan", true, 10, brightness / 10));
				brightnessForm.setItemStateListener(this);
				brightnessForm.addCommand(new Command("Kembali", Command.BACK, 10));
				brightnessForm.addCommand(new Command("Simpan", Command.OK, 24));
				display.setCurrent(brightnessForm);
				break;

			case 9:
				Form settingsForm2 = (Form) displayable;
				int index = 0;
				Canvas.menukey = parseIntOr(getFieldText(settingsForm2, index++), Canvas.KEY_STAR);

				Canvas.waittime = parseLongOr(getFieldText(settingsForm2, index++), 500L);

				// Seconds become milliseconds by appending "000": "300" gives 300000, an empty
				// field gives "000" and so 0, and "abc" gives the 300000 default.
				sleepTimeMillis = parseLongOr(getFieldText(settingsForm2, index++).concat("000"), 300000L);
				String iconSize = getFieldText(settingsForm2, index++);
				// '*' separates "width*height": "24*24" splits at 2 into 24 and 24;
				// a leading '*' or no '*' leaves the icon size unchanged.
				int iconSep = iconSize.indexOf('*');

				if (iconSep > 0)
				{
					MidletInfo.iconwidth = parseIntOr(iconSize.substring(0, iconSep++), 20);
					MidletInfo.iconheight = parseIntOr(iconSize.substring(iconSep), 20);

					// runningMidlets has one slot per home row, so every row gets its icon redrawn
					// at the new size, in its running or plain form.
					for (int i = 0; i < runningMidlets.length; ++i)
					{
						MidletInfo info = midletInfos[i];
						info.updateIcon();
						homeList.set(i, info.name, runningMidlets[i] == null ? info.icon : MidletInfo.runimg(info.icon));
					}
				}

				String oldBg = backgroundPath;
				int oldTrans = transparency;
				recoveryIntervalMillis = parseLongOr(getFieldText(settingsForm2, index++), 5000L);
				transparency = parseIntOr(getFieldText(settingsForm2, index++), 100);
				backgroundPath = getFieldText(settingsForm2, index++);
				backupPath = getFieldText(settingsForm2, index++);
				accessCode = getFieldText(settingsForm2, index++);
				Canvas.screenshotKey = parseIntOr(getFieldText(settingsForm2, index++), -10);
				Canvas.screenshotTime = parseIntOr(getFieldText(settingsForm2, index++), 200);
				Canvas.savelevel = parseIntOr(getFieldText(settingsForm2, index++), 1);
				Canvas.savepath = getFieldText(settingsForm2, index);

				saveSettings();

				settingsForm2.deleteAll();

				// Evaluates as (new path longer than 1 character and different) or (transparency
				// changed). Only then is the background reloaded, and the method returns early.
				if (backgroundPath != null && backgroundPath.length() > 1 && !backgroundPath.equals(oldBg)
						|| oldTrans != transparency)
				{
					loadBackgroundImage();
					return;
				}

				break;

			case 10:
				// Clears both return targets before going home.
				screenBeforeEdit = null;
				previousScreen = null;
				display.setCurrent(homeList);
				break;

			case 11:
				System.gc();
				showMemoryScreen();
				break;

			case 12:
				Form accessForm = (Form) displayable;

				// A matching code builds the home screen; a wrong code keeps the form and shows an
				// alert.
				if (getFieldText(accessForm, 0).equals(accessCode))
				{
					accessForm.deleteAll();
					showHomeScreen();
					return;
				}

				showError("Sandi Salah");
				break;

			case 13:
				this.notifyDestroyed();
				break;

			case 14:
				break;

			case 15:
				break;

			case 16:
				break;

			case 17:
				showFolderScreen(displayable);
				break;

			case 18:
				// -1 makes case 22 append a new row instead of replacing one.
				editIndex = -1;
				showEditScreen(displayable, "", "");
				break;

			case 19:
				List urlList = (List) displayable;

				try
				{
					// Errors such as having no selection (index -1) are ignored. The stored map
					// changes only when command 21 runs.
					map.remove(urlList.getString(urlList.getSelectedIndex()));
					urlList.delete(urlList.getSelectedIndex());
				}
				catch (Exception e)
				{

				}
				break;

			case 20:
				List folderList = (List) displayable;

				try
				{
					// Fills the form with the row's key and its current value.
					editIndex = folderList.getSelectedIndex();
					showEditScreen(folderList, folderList.getString(editIndex), (String) map.get(folderList.getString(editIndex)));
				}
				catch (Exception e)
				{
				}
				break;

			case 21:
				saveUrlMap();
				break;

			case 22:

				Form editForm = (Form) displayable;
				List targetList = (List) screenBeforeEdit;
				String key = ((TextField) editForm.get(0)).getString();
				String value = ((TextField) editForm.get(1)).getString();

				// An edit removes the old key before the new pair is put, so renaming a key leaves
				// no stale entry.
				if (editIndex >= 0)
				{
					map.remove(targetList.getString(editIndex));
					targetList.set(editIndex, key, null);

				}
				else
				{
					targetList.append(key, null);
				}

				map.put(key, value);
			// Case 22 falls through to here to return to the list after saving the pair.
			case 23:
				display.setCurrent(screenBeforeEdit);
				break;

			case 24:
				// saveSettings also stores the brightness set on the gauge form and returns home.
				saveSettings();
				break;

			case 25:
				// Interrupting makes run() return before closing anything; starting uses
				// pendingAction -1 for the timer branch.
				if (sleepThread != null)
				{
					sleepThread.interrupt();
					sleepThread = null;
				}
				else
				{
					pendingAction = -1;
					sleepThread = new Thread(this);
					sleepThread.start();
				}

				showMemoryScreen();
				break;

			case 26:
				display.setCurrent(previousScreen);
				break;

			case 27:
				if (recoveryThread != null)
				{
					recoveryThread.interrupt();
					recoveryThread = null;
				}
				else
				{
					// -2 is neither a launch index nor -1, so run() takes the recovery branch.
					pendingAction = -2;
					recoveryThread = new Thread(this);
					recoveryThread.start();
				}

				showMemoryScreen();
				break;
		}
	}

	/**
	 * Writes one record whose field order and types must match the reads in loadSettings exactly.
	 * The home list is shown afterwards even if writing failed.
	 */
	private static void saveSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("elte_rms_setting", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(Canvas.menukey);
			// waittime and screenshotTime are stored as int, and savelevel as a single byte, so larger
			// values are cut down when written.
			out.writeInt((int) Canvas.waittime);
			out.writeUTF(accessCode);
			out.writeUTF(backupPath);
			// Brightness and transparency are written as shorts and the icon size as two shorts.
			out.writeShort(brightness);
			out.writeLong(sleepTimeMillis);
			out.writeUTF(backgroundPath);
			out.writeShort(transparency);
			out.writeShort(MidletInfo.iconwidth);
			out.writeShort(MidletInfo.iconheight);
			out.writeLong(recoveryIntervalMillis);
			out.writeInt(Canvas.screenshotKey);
			out.writeInt((int) Canvas.screenshotTime);
			out.writeByte(Canvas.savelevel);
			out.writeUTF(Canvas.savepath);
			out.close();
			byte[] data = bytes.toByteArray();
			if (store.getNumRecords() > 0)
			{
				store.setRecord(1, data, 0, data.length);
			}
			else
			{
				store.addRecord(data, 0, data.length);
			}

			store.closeRecordStore();
		}

		catch (Exception e)
		{
			lib.Display.mc.showError(e, lib.Display.mc);
		}

		display.setCurrent(homeList);

	}

	/**
	 * The lib statics, the display and the alert are set first because the screens and every
	 * showError call use them. The map is loaded next, then the settings, which decide the first
	 * screen.
	 */
	private void loadSettings()
	{
		lib.Display.mc = this;
		lib.MIDlet.mid = this;
		lib.Display.d = display = Display.getDisplay(this);
		tipAlert = new Alert("Tips", "", null, AlertType.INFO);

		try
		{
			RecordStore store = RecordStore.openRecordStore("elte_rms_urlmap", false);
			byte[] record;
			if (store.getNumRecords() > 0 && (record = store.getRecord(1)) != null)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

				try
				{
					// read key/value pairs until the end of the record
					while (true)
					{
						map.put(in.readUTF(), in.readUTF());
					}
				}
				catch (Exception e)
				{
					in.close();
				}
			}

			store.closeRecordStore();
		}

		catch (Exception e)
		{
			// Opening with create=false throws when the store does not exist; the map then starts
			// with this one pair.
			map.put("sms://106*", "sms://10086");
		}

		try
		{
			RecordStore settingsStore = RecordStore.openRecordStore("elte_rms_setting", false);
			if (settingsStore.getNumRecords() > 0)
			{
				byte[] record;

				// A null record means no settings are read and the home screen is shown at once.
				if ((record = settingsStore.getRecord(1)) == null)
				{
					this.showHomeScreen();
					settingsStore.closeRecordStore();
					return;
				}

				DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

				// A record shorter than this sequence throws part way through; the catch below
				// then shows the home screen with the fields read so far kept.
				Canvas.menukey = in.readInt();
				Canvas.waittime = in.readInt();
				accessCode = in.readUTF();
				backupPath = in.readUTF();
				brightness = in.readShort();
				sleepTimeMillis = in.readLong();
				backgroundPath = in.readUTF();
				transparency = in.readShort();
				MidletInfo.iconwidth = in.readShort();
				MidletInfo.iconheight = in.readShort();
				recoveryIntervalMillis = in.readLong();
				Canvas.screenshotKey = in.readInt();
				Canvas.screenshotTime = in.readInt();
				Canvas.savelevel = in.readByte();
				Canvas.savepath = in.readUTF();
				in.close();
				// A non-empty code shows the password form, whose commands are priority 12
				// (confirm) and 13 (exit).
				if (accessCode.length() > 0)
				{
					Form passwordForm = new Form("Sandi");
					passwordForm.append(new TextField("Kode Akses:", "", 20, TextField.ANY));
					passwordForm.setCommandListener(this);
					passwordForm.addCommand(new Command("Konfirmasi", Command.OK, 12));
					passwordForm.addCommand(new Command("Keluar", Command.EXIT, 13));
					display.setCurrent(passwordForm);

				}
				else
				{
					this.showHomeScreen();
				}
			}

			settingsStore.closeRecordStore();
		}

		catch (Exception e)
		{
			// Also reached when the settings store does not exist yet, so a first run opens the
			// home screen with the default values.
			this.showHomeScreen();
		}
	}
}
