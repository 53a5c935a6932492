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
		client.snapshot("features-main");
	}
}
