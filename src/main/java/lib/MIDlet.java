package lib;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * A program hosted by the launcher. It is created by the launcher with newInstance(), so it does
 * not extend the platform MIDlet; life-cycle calls and app properties go through the launcher's
 * own platform MIDlet.
 */
public abstract class MIDlet
{
	public static javax.microedition.midlet.MIDlet mid;

	protected abstract void startApp() throws MIDletStateChangeException;

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

	public final void start() throws MIDletStateChangeException
	{
		startApp();
	}

	/**
	 * Puts the program's last screen back on the real display.
	 */
	public final void showDisplay()
	{
		Displayable current = Display.getDisplay(this).getCurrent();

		if (current != null)
		{
			Display.d.setCurrent(current);
		}
	}

	public final void notifyDestroyed()
	{
		Display.mc.destroy(this);
	}

	/**
	 * The hosted programs share the launcher's descriptor.
	 */
	public final String getAppProperty(String key)
	{
		return mid.getAppProperty(key);
	}

	public final boolean platformRequest(String url) throws ConnectionNotFoundException
	{
		return mid.platformRequest(url);
	}
}
