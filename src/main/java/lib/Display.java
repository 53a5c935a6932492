package lib;

import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;

/**
 * One per hosted program: it remembers the program's own current screen, so the launcher can
 * show something else meanwhile and bring the program back later.
 */
public class Display
{
	public static MidControl mc;

	public static javax.microedition.lcdui.Display d;

	public static final Hashtable midlets = new Hashtable();

	private Displayable current;

	public static Display getDisplay(MIDlet m)
	{
		synchronized (midlets)
		{
			Display display = (Display) midlets.get(m);

			if (display == null)
			{
				display = new Display();
				midlets.put(m, display);
			}

			return display;
		}
	}

	public Displayable getCurrent()
	{
		return current;
	}

	/**
	 * A null screen is the program's request to go to the background: the launcher shows its
	 * home list and the program's screen is kept.
	 */
	public void setCurrent(Displayable next)
	{
		if (next == null)
		{
			mc.pause();
			return;
		}

		current = next;
		d.setCurrent(next);
	}

	public boolean vibrate(int duration)
	{
		return d.vibrate(duration);
	}
}
