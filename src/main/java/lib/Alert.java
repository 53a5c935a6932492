/*
 * Builds a platform alert, passing on the platform type inside a lib.AlertType, or null for none.
 */
package lib;

import javax.microedition.lcdui.Image;

public class Alert extends javax.microedition.lcdui.Alert
{
	public Alert(String title, String alertText, Image alertImage, AlertType alertType)
	{
		super(title, alertText, alertImage, alertType == null ? null : alertType.type);
	}
}
