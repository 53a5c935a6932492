/*
 * Exercises the elte_2 launcher by passing it commands that differ only in priority and then
 * reading the displayable that becomes current. Launcher state is kept in static fields and in
 * record stores. Before each test every store is deleted, the static map and values are reset, and
 * a new elte_2 is built. A test builds another elte_2 partway through to act as a restart that
 * must read back what the first one saved: settings, a backup and import, the URL map used by the
 * Connector, the memory screen's toggles, the brightness gauges and the access code.
 */
package elte;

import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import lib.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/**
 * The launcher's own jobs, driven through its commands as a user gives them. Commands are told
 * apart by their priority, as elte_2.commandAction does.
 */
public class LauncherTest
{
	/**
	 * Replaced inside tests to act as a restart that reads the saved state.
	 */
	private elte_2 launcher;

	@BeforeClass
	public static void boot() throws Exception
	{
		Phone.boot();
	}

	@Before
	public void freshPhone() throws Exception
	{
		String[] stores = RecordStore.listRecordStores();

		for (int i = 0; stores != null && i < stores.length; i++)
		{
			RecordStore.deleteRecordStore(stores[i]);
		}

		// The map is static and outlives launcher instances, so it is emptied here to stop entries
		// from an earlier test reaching the new launcher.
		elte_2.map.clear();
		// These are the values the settings form must show at first: "42" in field 0 and "20*20"
		// in field 3.
		Canvas.menukey = 42;
		MidletInfo.iconwidth = MidletInfo.iconheight = 20;
		launcher = new elte_2();
	}

	private Displayable command(int priority, Displayable on) throws Exception
	{
		// The label and type are placeholders, since the launcher picks its action by priority
		// alone.
		launcher.commandAction(new Command("", Command.SCREEN, priority), on);
		return current();
	}

	/**
	 * A command picked from the emulator's own "Menu" list: that list is still the current screen
	 * while the handler runs, and the handler is given the screen the command belongs to.
	 */
	private Displayable fromMenu(int priority, Displayable on) throws Exception
	{
		List menu = new List("Menu", List.IMPLICIT);
		Display.getDisplay(launcher).setCurrent(menu);

		// Polls for up to 200 × 25 ms, that is 5 s, until the menu is current, and only then sends
		// the command.
		for (int i = 0; i < 200 && Display.getDisplay(launcher).getCurrent() != menu; i++)
		{
			Thread.sleep(25);
		}

		return command(priority, on);
	}

	private Displayable current() throws Exception
	{
		// The pause lets a screen change the handler started take effect before waitFor reads the
		// current screen.
		Thread.sleep(150);
		return Phone.waitFor(launcher, Displayable.class);
	}

	private List home() throws Exception
	{
		return (List) Phone.waitFor(launcher, lib.List.class);
	}

	private static void setField(Form form, int index, String text)
	{
		((TextField) form.get(index)).setString(text);
	}

	@Test
	public void startListsHostedProgramAndKeluarEnds() throws Exception
	{
		List home = home();
		assertEquals("BERANDA", home.getTitle());
		assertEquals(1, home.size());
		assertEquals("Chatline", home.getString(0));
		Phone.ended = false;
		launcher.commandAction(new Command("Keluar", Command.EXIT, 2), home);
		assertTrue(Phone.ended);
	}

	@Test
	public void settingsShowValuesAndSaveSurvivesRestart() throws Exception
	{
		// Priority 3 on the home list opens the settings form, whose 13 text fields are checked in
		// order.
		Form form = (Form) command(3, home());
		String[] expected = { "42", "500", "300", "20*20", "5000", "100", "file:///E:/GAMBAR.png", "file:///E:/elte.db",
				"", "-10", "200", "1", "file:///E:/" };

		for (int i = 0; i < expected.length; i++)
		{
			assertEquals(expected[i], ((TextField) form.get(i)).getString());
		}

		setField(form, 0, "35");
		setField(form, 3, "24*24");
		setField(form, 9, "35");
		// Priority 9 saves the form, and the new icon size applies at once to runimg.
		command(9, form);
		assertEquals(24, MidletInfo.runimg(null).getWidth());

		// The statics are put back to their old values before the restart, so the values checked
		// after it can only have come from the saved settings.
		Canvas.menukey = 42;
		Canvas.screenshotKey = -10;
		MidletInfo.iconwidth = MidletInfo.iconheight = 20;
		launcher = new elte_2();
		form = (Form) command(3, home());
		assertEquals("35", ((TextField) form.get(0)).getString());
		assertEquals("24*24", ((TextField) form.get(3)).getString());
		assertEquals(35, Canvas.screenshotKey);
	}

	@Test
	public void backupWritesEveryStoreAndImportRestoresThem() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("chat", true);
		store.addRecord("one".getBytes(), 0, 3);
		// Three records, one of them empty, so that record ids 1 to 3 must be restored in place.
		store.addRecord(new byte[0], 0, 0);
		store.addRecord("three".getBytes(), 0, 5);
		store.closeRecordStore();

		Alert alert = (Alert) command(6, home());
		assertEquals("Backup Dibuat", alert.getString());
		FileConnection file = (FileConnection) Connector.open("file:///E:/elte.db", Connector.READ);
		assertTrue(file.fileSize() > 0);
		file.close();

		RecordStore.deleteRecordStore("chat");
		Thread.sleep(1600); // alerts closer together than 1.5 s are dropped
		alert = (Alert) command(7, alert);
		assertEquals("Backup Terimpor!", alert.getString());
		// With createIfNecessary false, the open succeeds only if the import created "chat" again.
		store = RecordStore.openRecordStore("chat", false);
		assertEquals("one", new String(store.getRecord(1)));
		assertEquals("three", new String(store.getRecord(3)));
		store.closeRecordStore();
	}

	@Test
	public void urlMapIsEditedSavedAndUsedByConnector() throws Exception
	{
		Form settings = (Form) command(3, home());
		List folders = (List) fromMenu(17, settings);
		assertEquals("Folder Penyimpanan", folders.getTitle());
		assertEquals("sms://106*", folders.getString(0));

		folders.setSelectedIndex(0, true);
		// Priority 20 edits the selected entry; priority 22 saves it and returns to the same list,
		// keeping the pattern and changing only the target.
		Form edit = (Form) fromMenu(20, folders);
		setField(edit, 1, "sms://10010");
		assertSame(folders, command(22, edit));
		assertEquals("sms://106*", folders.getString(0));
		assertEquals("sms://10010", elte_2.map.get("sms://106*"));
		assertSame(settings, fromMenu(26, folders));
		folders = (List) command(17, settings);

		// Priority 18 adds an entry, which is saved through 22, so the list then has two rows.
		edit = (Form) command(18, folders);
		setField(edit, 0, "http://old/*");
		setField(edit, 1, "http://new/");
		folders = (List) command(22, edit);
		assertEquals(2, folders.size());
		command(21, folders);

		// With the static map emptied, the new launcher can only get the entry back from storage.
		elte_2.map.clear();
		launcher = new elte_2();
		assertEquals("http://new/", elte_2.map.get("http://old/*"));

		// Cleared so that element 0 is the message sent here.
		org.microemu.cldc.sms.Connection.SENT.removeAllElements();
		javax.wireless.messaging.MessageConnection sms = (javax.wireless.messaging.MessageConnection) lib.Connector
				.open("sms://1065123:5555");
		javax.wireless.messaging.TextMessage message = (javax.wireless.messaging.TextMessage) sms
				.newMessage(javax.wireless.messaging.MessageConnection.TEXT_MESSAGE);
		message.setPayloadText("hi");
		sms.send(message);
		assertEquals("sms://10010|hi", org.microemu.cldc.sms.Connection.SENT.elementAt(0));
	}

	@Test
	public void memoryScreenListsRamAndTogglesThreads() throws Exception
	{
		// Priority 4 opens the memory list: RAM, free RAM and space, then the command labels.
		List memory = (List) command(4, home());
		assertEquals("Memori HP", memory.getTitle());
		assertTrue(memory.getString(0).startsWith("RAM:"));
		assertTrue(memory.getString(1).startsWith("Sisa RAM:"));
		assertTrue(memory.getString(2).startsWith("Ruang:"));

		assertTrue(labels(memory).contains("Pemulihan (ON)"));
		// Commands 27 and 25 together turn both labels to OFF, and the same pair given again turns
		// them back to ON.
		memory = (List) command(27, memory);
		memory = (List) command(25, memory);
		assertTrue(labels(memory).contains("Pemulihan (OFF)"));
		assertTrue(labels(memory).contains("Tidur (OFF)"));
		memory = (List) command(27, memory);
		memory = (List) command(25, memory);
		assertTrue(labels(memory).contains("Pemulihan (ON)"));
		assertTrue(labels(memory).contains("Tidur (ON)"));
	}

	/** The labels of the commands a screen offers. */
	private static String labels(Displayable screen) throws Exception
	{
		// getCommands is not public, so reflection reaches it; each label is followed by '|'.
		java.lang.reflect.Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		java.util.Vector commands = (java.util.Vector) getCommands.invoke(screen);
		StringBuffer labels = new StringBuffer();

		for (int i = 0; i < commands.size(); i++)
		{
			labels.append(((Command) commands.elementAt(i)).getLabel()).append('|');
		}

		return labels.toString();
	}

	@Test
	public void brightnessGaugesMoveTogetherAndAreSaved() throws Exception
	{
		Form form = (Form) command(8, home());
		Gauge fine = (Gauge) form.get(0);
		Gauge coarse = (Gauge) form.get(1);
		fine.setValue(57);
		launcher.itemStateChanged(fine);
		// The gauges are tied by a factor of ten: fine 57 sets coarse to 5, and coarse 6 sets fine
		// to 60; the lights follow the fine value.
		assertEquals(5, coarse.getValue());
		assertEquals(57, DeviceControl.getLights());
		coarse.setValue(6);
		launcher.itemStateChanged(coarse);
		assertEquals(60, fine.getValue());
		assertEquals(60, DeviceControl.getLights());
		// Priority 24 saves the brightness of 60.
		command(24, form);
		form = (Form) command(8, home()); // moved again and left unsaved
		((Gauge) form.get(0)).setValue(20);
		launcher.itemStateChanged(form.get(0));

		launcher = new elte_2();
		form = (Form) command(8, home());
		// The restart shows 60, not 20, so a move left unsaved is not kept.
		assertEquals(60, ((Gauge) form.get(0)).getValue());
	}

	@Test
	public void accessCodeGuardsTheNextStart() throws Exception
	{
		Form form = (Form) command(3, home());
		// Field 8, empty by default, holds the access code, and saving a code makes the next start
		// ask for it.
		setField(form, 8, "1234");
		command(9, form);

		launcher = new elte_2();
		// The new launcher opens on the "Sandi" form instead of the home list.
		Form password = (Form) current();
		assertEquals("Sandi", password.getTitle());
		setField(password, 0, "9999");
		// Priority 12 checks the code; a wrong code brings the "Sandi Salah" alert.
		assertEquals("Sandi Salah", ((Alert) command(12, password)).getString());
		setField(password, 0, "1234");
		command(12, password);
		assertEquals("BERANDA", home().getTitle());

		command(9, command(3, home())); // saved again without retyping the code
		launcher = new elte_2();
		password = (Form) current();
		setField(password, 0, "1234");
		command(12, password);
		form = (Form) command(3, home());
		// Saving the field empty removes the guard, so the next start goes straight to BERANDA.
		setField(form, 8, "");
		command(9, form);
		launcher = new elte_2();
		assertEquals("BERANDA", home().getTitle());
	}
}
