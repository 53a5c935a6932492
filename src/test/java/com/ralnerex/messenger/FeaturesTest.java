package com.ralnerex.messenger;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;

import app.ui.AdModel;

/**
 * The feature jobs of one signed-in user, in the order a user might do them: ads, then
 * settings.
 */
@FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class FeaturesTest
{
	private static Client client;

	private static final File DATA = new File("target/server-data");

	@BeforeClass
	public static void signUp() throws Exception
	{
		// a text ad, then an image ad, in turn
		DATA.mkdirs();
		ImageIO.write(new java.awt.image.BufferedImage(60, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(DATA, "ad.png"));
		FileOutputStream ads = new FileOutputStream(new File(DATA, "ads.properties"));
		ads.write("ad.1.text=Try Chatline\nad.1.link=http://127.0.0.1/text\nad.2.image=ad.png\nad.2.link=http://127.0.0.1/image\n".getBytes());
		ads.close();
		Client.startServer(false);
		client = new Client();
		assertEquals("0", FeatureSteps.signUp(client, new String[] {"sarah10", "0"}));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		new File(DATA, "ads.properties").delete();
		client.snapshot("features-last");
		client.close();
		Client.stopServer();
	}

	@Test
	public void adsShowInTheBannerAndTheExitDialog() throws Exception
	{
		for (int i = 0; i < 300 && client.app().getPopup().getBanner(1) == null; i++)
		{
			Thread.sleep(100);
		}
		AdModel banner = client.app().getPopup().getBanner(0), exit = client.app().getPopup().getBanner(1);
		assertEquals("Try Chatline", banner.getText());
		assertEquals("an image ad", 1, exit.getType());
		client.snapshot("ads-banner");
		client.key(Client.SOFT_RIGHT).waitDialog("exit");
		assertSame(exit, client.desktop().getDialogs().currentData());
		client.snapshot("ads-exit");
		client.key(Client.FIRE);
		client.key(Client.SOFT_RIGHT);
		assertNull(client.dialog());
	}

	@Test
	public void settingsAreSavedAppliedAndKept() throws Exception
	{
		FeatureSteps.menu(client, "Settings");
		client.waitScreen(2);
		int accent = Theme.getInstance().getColor(Theme.accentColor);
		FeatureSteps.choose(client, "sortby", 1);
		FeatureSteps.choose(client, "showby", 1);
		FeatureSteps.choose(client, "customColor", 2);
		String[] checks = {"hideoffline", "showrecentchats", "directTextInput", "showdp", "blockSpimMsgs", "showdyk"};
		for (int i = 0; i < checks.length; i++)
		{
			client.focus(client.find(checks[i])).key(Client.FIRE);
		}
		client.focus(client.find("sound")).key(Client.RIGHT).key(Client.RIGHT).key(Client.RIGHT);
		client.key(Client.SOFT_LEFT).waitScreen(0);
		Config config = client.app().getSettings();
		assertSettings(config);
		assertTrue("colours change at once", accent != Theme.getInstance().getColor(Theme.accentColor));
		client.snapshot("settings-applied");

		// what a restart reads: the record store as saved (reopening in the same launcher fails, see the report)
		Config saved = new Config(client.app(), new app.ui.SettingsStore("settings"));
		saved.load();
		assertSettings(saved);
	}

	private static void assertSettings(Config config)
	{
		assertEquals(1, config.getSortMode());
		assertEquals(1, config.getLayoutMode());
		assertEquals(2, config.getColorPreset());
		assertEquals(8, config.getVolume());
		assertTrue(config.isHideOffline() && config.isDirectTextInput() && config.isBlockSpam());
		assertFalse(config.isShowRecentChats() || config.isShowPictures() || config.isShowTips());
	}
}
