/*
 * Wraps the platform INFO and ERROR alert types; the private constructor allows no others.
 */
package lib;

public class AlertType
{
	public static final AlertType INFO = new AlertType(javax.microedition.lcdui.AlertType.INFO);

	public static final AlertType ERROR = new AlertType(javax.microedition.lcdui.AlertType.ERROR);

	final javax.microedition.lcdui.AlertType type;

	private AlertType(javax.microedition.lcdui.AlertType type)
	{
		this.type = type;
	}

	public boolean playSound(Display display)
	{
		// Ignores the display argument and passes Display.d instead.
		return type.playSound(Display.d);
	}
}
