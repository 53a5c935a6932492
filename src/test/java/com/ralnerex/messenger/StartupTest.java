package com.ralnerex.messenger;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest
{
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

	@Test
	public void bukaShowsSplashThenLanguageList() throws Exception
	{
		Client client = new Client().open();
		client.waitScreen(7);
		client.close();
	}
}
