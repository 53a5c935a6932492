package org.microemu.device.vibra;

import java.util.Vector;

import org.microemu.device.j2se.J2SEDevice;

/**
 * Stand-in for a phone with a vibrator: MicroEmulator's own device has none (its vibrate always
 * answers false). Chosen with the emulator's option --device org.microemu.device.vibra.VibraDevice,
 * it is the default phone otherwise; each vibration's length in ms is recorded in VIBRATIONS and
 * printed, and vibrate answers true as a phone with a vibrator does.
 */
public class VibraDevice extends J2SEDevice
{
	public static final Vector VIBRATIONS = new Vector();

	public boolean vibrate(int duration)
	{
		VIBRATIONS.addElement(new Integer(duration));
		System.out.println("vibrate " + duration + " ms");
		return true;
	}
}
