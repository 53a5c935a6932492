package elte;

import javax.microedition.lcdui.Image;

import lib.MIDlet;
import lib.Stack;

/**
 * One hosted program, described by an app property of the form
 * "name,icon resource,lib.MIDlet class,lib.Stack class" (the last three may be empty).
 */
public class MidletInfo
{
	public static int iconwidth = 20;

	public static int iconheight = 20;

	public String name;

	public Image icon;

	private String iconPath;

	private String className;

	private String stackClass;

	private Stack stack;

	/** Set once the program was closed, so its statics are set up again before the next start. */
	private boolean destroyed;

	public static MidletInfo getInstance(String property)
	{
		MidletInfo info = new MidletInfo();
		String[] fields = new String[4];
		int start = 0;

		for (int i = 0; i < 4; i++)
		{
			int end = property.indexOf(',', start);

			if (end < 0 || i == 3)
			{
				end = property.length();
			}

			fields[i] = start < property.length() ? property.substring(start, end).trim() : "";
			start = end + 1;
		}

		info.name = fields[0];
		info.iconPath = fields[1];
		info.className = fields[2];
		info.stackClass = fields[3];
		info.updateIcon();
		return info;
	}

	public MIDlet newInstance() throws Exception
	{
		if (stack == null && stackClass.length() > 0)
		{
			stack = (Stack) Class.forName(stackClass).newInstance();
		}

		if (destroyed && stack != null)
		{
			stack.cinitclones();
		}

		destroyed = false;
		return (MIDlet) Class.forName(className).newInstance();
	}

	public void destroy(MIDlet midlet)
	{
		if (stack != null)
		{
			stack.clears();
		}

		destroyed = true;
	}

	/**
	 * Loads the icon resource scaled to iconwidth x iconheight; without one the icon is null.
	 */
	public void updateIcon()
	{
		icon = null;

		if (iconPath.length() == 0)
		{
			return;
		}

		try
		{
			Image source = Image.createImage(iconPath);
			int width = source.getWidth();
			int height = source.getHeight();
			int[] pixels = new int[width * height];
			source.getRGB(pixels, 0, width, 0, 0, width, height);
			int[] scaled = new int[iconwidth * iconheight];

			for (int y = 0; y < iconheight; y++)
			{
				for (int x = 0; x < iconwidth; x++)
				{
					scaled[y * iconwidth + x] = pixels[(y * height / iconheight) * width + x * width / iconwidth];
				}
			}

			icon = Image.createRGBImage(scaled, iconwidth, iconheight, true);
		}
		catch (Throwable e)
		{
			icon = null;
		}
	}

	/**
	 * The icon of a running program: a copy with a green square in its lower right corner.
	 */
	public static Image runimg(Image icon)
	{
		int width = icon == null ? iconwidth : icon.getWidth();
		int height = icon == null ? iconheight : icon.getHeight();
		int[] pixels = new int[width * height];

		if (icon != null)
		{
			icon.getRGB(pixels, 0, width, 0, 0, width, height);
		}

		int size = Math.max(2, Math.min(width, height) / 3);

		for (int y = height - size; y < height; y++)
		{
			for (int x = width - size; x < width; x++)
			{
				pixels[y * width + x] = 0xFF00C000;
			}
		}

		return Image.createRGBImage(pixels, width, height, true);
	}
}
