package com.ralnerex.messenger;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * How a downloaded language file is read: values over several lines, two entries on one line,
 * markup, and the same values once the stored file is loaded again.
 */
public class LanguageRulesTest extends StartSteps
{
	@Test
	public void valuesKeepTheirLinesAndEntriesSplitWhereTheNextBegins() throws Exception
	{
		String english = new String(Files.readAllBytes(new File("src/main/resources/en.txt").toPath()), "UTF-8");
		String dutch = english.replace("%TXT_WELCOME%=Welcome\n", "%TXT_WELCOME%=Welkom %TXT_OK%=Goed\n")
				.replace("%TXT_WELCOME_TEXT%=Chat on all your networks with one account.\n",
						"%TXT_WELCOME_TEXT%=Chat op al je netwerken\nmet <b>een</b> account.\n");
		File file = new File("target/server-data/languages/nl_NL.txt");
		Files.write(file.toPath(), dutch.getBytes("UTF-8"));
		Client client = firstStart(3);
		file.delete();
		Theme theme = Theme.getInstance();
		assertEquals("Welkom", theme.getString("%TXT_WELCOME%"));
		assertEquals("Goed", theme.getString("%TXT_OK%"));
		assertEquals("Chat op al je netwerken\nmet \neen\n account.", theme.getString("%TXT_WELCOME_TEXT%"));

		// the stored file read at the next start gives the same
		client.close();
		client.open().waitScreen(9);
		assertEquals("Goed", Theme.getInstance().getString("%TXT_OK%"));
		assertEquals("Chat op al je netwerken\nmet \neen\n account.", Theme.getInstance().getString("%TXT_WELCOME_TEXT%"));
		client.close();
	}
}
