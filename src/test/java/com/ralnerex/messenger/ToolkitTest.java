package com.ralnerex.messenger;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.Test;

import app.ui.CheckBox;
import app.ui.Item2;
import app.ui.MainCanvas;
import app.ui.RadioGroup;
import app.ui.SpinnerTextPanel;
import app.ui.TextInputField;

/**
 * The widget toolkit on the messenger's real screens: soft keys and taps on the bar, focus,
 * buttons, text fields, radio groups, check boxes, scrolling, dialogs, notices, idle blanking.
 */
public class ToolkitTest extends StartSteps
{
	private static int scrollY(Item2 item) throws Exception
	{
		Field scroll = Item2.class.getDeclaredField("scrollY");
		scroll.setAccessible(true);
		return scroll.getInt(item);
	}

	@Test
	public void widgetsOnTheWelcomeSignUpAndSignInScreens() throws Exception
	{
		Client client = firstStart(1);

		try
		{
			assertEquals("Options", softKeys(client)[0]);
			assertEquals("Exit", softKeys(client)[2]);
			assertEquals("login_btn", client.desktop().getFocused().toString());
			client.key(Client.DOWN).key(Client.FIRE).waitScreen(9);
			assertEquals("Go", softKeys(client)[0]);

			client.type("username", "widgets7");
			assertEquals("widgets7", ((TextInputField) client.find("username")).getText());
			RadioGroup gender = (RadioGroup) client.find("gender");
			client.focus(gender).key(Client.DOWN).key(Client.FIRE);
			assertEquals("F", gender.getValue());
			CheckBox news = (CheckBox) client.find("newsletter");
			client.focus(news).key(Client.FIRE);
			assertTrue(news.isChecked());
			assertTrue("scrolled", scrollY(client.desktop().getScreen(9).getContent()) > 0);

			// the right third of the bar: "I have an account"; the left third on screen 10: Sign in
			client.tap(160, 214).waitScreen(10);
			client.tap(15, 214).waitDialog("details");
			client.key(Client.SOFT_LEFT);
			assertNull(client.dialog());

			client.app().getNavigator().showNotice("a short notice");
			client.waitDialog("dyk");
			until("notice gone", () -> client.dialog() == null);

			// 30 s without input blank the screen; the next key only wakes it
			Item2 focused = client.desktop().getFocused();
			Thread.sleep(31000);
			client.snapshot("idle");
			assertEquals(0, ImageIO.read(new File("target/snapshots/idle.png")).getRGB(88, 110) & 0xFFFFFF);
			client.key(Client.DOWN);
			assertSame(focused, client.desktop().getFocused());
			client.key(Client.DOWN);
			until("the focus moved", () -> client.desktop().getFocused() != focused);
		}
		finally
		{
			client.close();
		}
	}

	@Test
	public void radioRowsArePaintedWhereTheyAreLaidOutAndTapped() throws Exception
	{
		Client client = firstStart(1);

		try
		{
			client.key(Client.DOWN).key(Client.FIRE).waitScreen(9);
			RadioGroup gender = (RadioGroup) client.find("gender");
			gender.addItem("Other", "O");
			client.desktop().getScreen(9).getContent().recheckLayout();
			// the third row highlighted: its band lies inside the group, and a tap on the band's lower part chooses it
			client.focus(gender).key(Client.DOWN).key(Client.DOWN).snapshot("radio");
			java.awt.image.BufferedImage shot = ImageIO.read(new File("target/snapshots/radio.png"));
			int top = -gender.mapY(0), band = top, end;
			while ((shot.getRGB(150, band) & 0xFFFFFF) == 0xFFFFFF)
			{
				band++;
			}
			for (end = band; (shot.getRGB(150, end) & 0xFFFFFF) != 0xFFFFFF; end++)
			{
			}
			assertTrue("band " + band + "-" + end + " in the group", end <= top + gender.getHeight());
			client.key(Client.UP).key(Client.UP).tap(150, (band + 3 * end) / 4);
			assertEquals("O", gender.getValue());
		}
		finally
		{
			client.close();
		}
	}

	/** The first row that the panel paints on, in its parent's content. */
	private static int top(Item2 item)
	{
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(MainCanvas.getScreenWidth(), 2 * MainCanvas.getScreenHeight());
		item.PAINT(image.getGraphics());
		int[] row = new int[image.getWidth()];
		int y = 0;

		for (boolean blank = true; blank; y++)
		{
			image.getRGB(row, 0, row.length, 0, y, row.length, 1);
			blank = java.util.Arrays.stream(row).allMatch(p -> (p & 0xFFFFFF) == 0xFFFFFF);
		}

		return y;
	}

	@Test
	public void largeFontSoftKeysAndASpinnerPanelBelowText() throws Exception
	{
		Client client = firstStart(1);
		Field field = Theme.class.getDeclaredField("strings");
		field.setAccessible(true);
		java.util.Hashtable strings = (java.util.Hashtable) field.get(Theme.getInstance());
		Object size = strings.get("fontsize");

		try
		{
			// the large font's taller bar takes a tap on its upper part too
			strings.put("fontsize", "3");
			client.app().refreshScreen();
			client.tap(15, MainCanvas.getScreenHeight() - client.desktop().getRoot().getBarHeight() + 3).waitDialog("ea_choice");

			// on the language screen, below its text and choice: a word wider than the line is cut, not lost
			Item2 panel = client.desktop().getScreen(7).getContent();
			String text = "Registering pneumonoultramicroscopicsilicovolcanoconiosis now";
			SpinnerTextPanel spinner = new SpinnerTextPanel("spinner", text, null);
			panel.add(spinner);
			panel.recheckLayout();
			int top = top(spinner);
			Field lines = SpinnerTextPanel.class.getDeclaredField("lines");
			lines.setAccessible(true);
			assertEquals(text.replace(" ", ""), String.join("", (java.util.Vector<String>) lines.get(spinner)).replace(" ", ""));
			// a line more above it moves the panel and what it draws down, centred in the room left
			panel.add(new app.ui.TextBlock("", "Please wait", null), 0);
			panel.recheckLayout();
			assertTrue(top + " then " + top(spinner), top(spinner) > top);
		}
		finally
		{
			strings.put("fontsize", size);
			client.close();
		}
	}
}
