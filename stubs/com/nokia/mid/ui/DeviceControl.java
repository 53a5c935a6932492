package com.nokia.mid.ui;

/**
 * Stand-in for the device's backlight control (com.nokia.mid.ui.DeviceControl), which
 * MicroEmulator lacks. It drives no light: it checks the level and remembers it.
 */
public class DeviceControl
{
	private static int lights = -1;

	public static void setLights(int num, int level)
	{
		if (level < 0 || level > 100)
		{
			throw new IllegalArgumentException();
		}

		lights = level;
	}

	/** The level last set, or -1; for tests. */
	public static int getLights()
	{
		return lights;
	}
}
