package lib;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import elte.Phone;
import elte.elte_2;

/** The rules the launcher's hosting rests on: hidden stores, URL map, static resets, keys. */
public class LibTest
{
	/**
	 * Collects pause and error calls from the control and the key events that reach Screen; tests
	 * empty it with setLength(0) before they check it.
	 */
	private static final StringBuffer calls = new StringBuffer();

	@BeforeClass
	public static void boot() throws Exception
	{
		Phone.boot();
		// Replacing Display.mc sends pause and error calls into calls instead of a real control;
		// destroy and resume do nothing here.
		Display.mc = new MidControl()
		{
			public void destroy(MIDlet midlet)
			{
			}

			public void pause()
			{
				calls.append("pause;");
			}

			public void resume()
			{
			}

			public void showError(Throwable thr, Object obj)
			{
				calls.append("error ").append(thr).append(';');
			}
		};
	}

	@Test
	public void launcherStoresAreHiddenFromHostedPrograms() throws Exception
	{
		javax.microedition.rms.RecordStore.openRecordStore("elte_rms_setting", true).closeRecordStore();
		// With only elte_rms_setting present, the listing is null rather than an empty array; once
		// language.txt is added it holds just that one name.
		assertNull(RecordStore.listRecordStores());
		javax.microedition.rms.RecordStore.openRecordStore("language.txt", true).closeRecordStore();
		String[] names = RecordStore.listRecordStores();
		assertEquals(1, names.length);
		assertEquals("language.txt", names[0]);
		// Both stores are deleted because the in-memory record store manager is shared with the
		// later tests.
		javax.microedition.rms.RecordStore.deleteRecordStore("language.txt");
		javax.microedition.rms.RecordStore.deleteRecordStore("elte_rms_setting");
	}

	@Test
	public void urlMapMatchesExactKeysThenPrefixesElseKeepsTheUrl()
	{
		elte_2.map.clear();
		elte_2.map.put("sms://106*", "sms://10086");
		elte_2.map.put("http://a/x", "http://b/y");
		assertEquals("http://b/y", Connector.map("http://a/x"));
		assertEquals("sms://10086", Connector.map("sms://1065123:5555"));
		assertEquals("sms://107:5555", Connector.map("sms://107:5555"));
		assertEquals("http://a/xz", Connector.map("http://a/xz"));
		elte_2.map.clear();
	}

	@Test
	public void staticsAreSetUpInOrderAndClearedInReverse()
	{
		Vector ids = new Vector();
		final StringBuffer order = new StringBuffer();
		Stack stack = new Stack(ids)
		{
			public void cinitclones(int classId)
			{
				order.append('+').append(classId);
			}

			public void clears(int classId)
			{
				order.append('-').append(classId);
			}
		};
		// Ids are added as 3 then 1: clears walks them last to first (-1-3) and cinitclones first
		// to last (+3+1).
		ids.addElement(new Integer(3));
		ids.addElement(new Integer(1));
		stack.clears();
		stack.cinitclones();
		assertEquals("-1-3+3+1", order.toString());
	}

	private static class Screen extends Canvas
	{
		protected void PAINT(Graphics g)
		{
			// The blue fill appears at pixel (5,5) of the saved screenshot.
			g.setColor(0x3366CC);
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		protected void leyPressed(int keyCode)
		{
			calls.append("press ").append(keyCode).append(';');
		}

		protected void leyReleased(int keyCode)
		{
			calls.append("release ").append(keyCode).append(';');
		}
	}

	@Test
	public void minimizeKeyActsWhenHeldAndReachesTheProgramWhenShort() throws Exception
	{
		Screen screen = new Screen();
		calls.setLength(0);
		screen.keyPressed(53);
		screen.keyReleased(53);
		screen.keyPressed(42);
		screen.keyReleased(42);
		assertEquals("press 53;release 53;press 42;release 42;", calls.toString());

		calls.setLength(0);
		screen.keyPressed(42);
		// Held longer than Canvas.waittime, key 42 calls pause on the control, and neither its
		// press nor its release reaches the program.
		Thread.sleep(Canvas.waittime + 300);
		screen.keyReleased(42);
		assertEquals("pause;", calls.toString());
	}

	@Test
	public void heldScreenshotKeySavesThePaintedScreenAsPng() throws Exception
	{
		File drive = new File(System.getProperty("user.home"), ".microemulator/filesystem/E:");
		// The files are counted first so the test can see that exactly one new file appears.
		int before = drive.list().length;
		Screen screen = new Screen();
		Canvas.screenshotKey = 35;
		// A one-pixel red image is set; the saved PNG shows it at (0,0) over the painted blue, and
		// it is cleared afterwards so later tests do not draw it.
		Canvas.image = Image.createRGBImage(new int[] { 0xFFFF0000 }, 1, 1, true);
		calls.setLength(0);
		screen.keyPressed(35);
		Thread.sleep(Canvas.screenshotTime + 500);
		screen.keyReleased(35);
		Canvas.image = null;
		assertEquals("", calls.toString());

		File shot = null;
		String[] names = drive.list();

		for (int i = 0; i < names.length; i++)
		{
			if (names[i].endsWith(".png"))
			{
				shot = new File(drive, names[i]);
			}
		}

		assertEquals(before + 1, names.length);
		BufferedImage png = ImageIO.read(shot);
		shot.delete();
		assertEquals(screen.getWidth(), png.getWidth());
		assertEquals(0xFF0000, png.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x3366CC, png.getRGB(5, 5) & 0xFFFFFF);
	}

	@Test
	public void everyCompressionLevelGivesTheSamePicture() throws Exception
	{
		int width = 300;
		int height = 200;
		int[] pixels = new int[width * height];

		for (int i = 0; i < pixels.length; i++)
		{
			// The first 250 columns of each row are one flat colour, which compresses well; the
			// remaining columns vary with the index.
			pixels[i] = (i % width) < 250 ? 0x102030 : (i * 7919) % 0xFFFFFF;
		}

		int[] sizes = new int[3];
		int[] levels = { 0, 1, 9 };

		for (int l = 0; l < levels.length; l++)
		{
			// Levels 0, 1 and 9 must all decode to the same pixels (every 97th one is checked);
			// level 1 must be under half the size of level 0, and level 9 no larger than level 1.
			Canvas.savelevel = levels[l];
			byte[] png = Canvas.encodePng(pixels, width, height);
			sizes[l] = png.length;
			BufferedImage image = ImageIO.read(new java.io.ByteArrayInputStream(png));

			for (int i = 0; i < pixels.length; i += 97)
			{
				assertEquals(pixels[i], image.getRGB(i % width, i / width) & 0xFFFFFF);
			}
		}

		// savelevel is static, so it is set back to 1 for the tests that follow.
		Canvas.savelevel = 1;
		assertTrue(sizes[1] < sizes[0] / 2);
		assertTrue(sizes[2] <= sizes[1]);
	}
}
