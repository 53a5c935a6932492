package lib;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connection;

import elte.elte_2;

/**
 * Opens connections through the launcher's URL map ("Folder Penyimpanan"): an exact key gives its
 * value; a key ending in '*' matches every URL that starts with the rest of the key and its value
 * replaces the whole URL; any other URL is opened as it is.
 */
public final class Connector
{
	private Connector()
	{
	}

	public static Connection open(String url) throws IOException
	{
		return javax.microedition.io.Connector.open(map(url));
	}

	public static Connection open(String url, int mode) throws IOException
	{
		return javax.microedition.io.Connector.open(map(url), mode);
	}

	static String map(String url)
	{
		String mapped = (String) elte_2.map.get(url);

		if (mapped != null)
		{
			return mapped;
		}

		Enumeration keys = elte_2.map.keys();

		while (keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();

			if (key.endsWith("*") && url.startsWith(key.substring(0, key.length() - 1)))
			{
				return (String) elte_2.map.get(key);
			}
		}

		return url;
	}
}
