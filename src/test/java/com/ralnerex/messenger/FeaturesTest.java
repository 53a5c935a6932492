package com.ralnerex.messenger;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.AfterClass;
import org.junit.Test;

/** The feature jobs of a signed-in user: settings, ads, SMS invite, files, camera, sound. */
public class FeaturesTest
{
	private Client client;

	@BeforeClass
	public static void server() throws Exception
	{
		Client.startServer(false);
	}

	@AfterClass
	public static void stop()
	{
		Client.stopServer();
	}

	@After
	public void close() throws Exception
	{
		if (client != null)
		{
			client.snapshot("features-last");
			client.close();
		}
	}

	@Test
	public void settingsAreSavedAppliedAndKept() throws Exception
	{
		client = new Client();
		assertEquals("0", FeatureSteps.signUp(client, new String[] {"sarah10", "0"}));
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
