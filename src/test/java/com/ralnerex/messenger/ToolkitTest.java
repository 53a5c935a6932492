package com.ralnerex.messenger;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.Test;

import app.ui.CheckBox;
import app.ui.Item2;
import app.ui.RadioGroup;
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
}
