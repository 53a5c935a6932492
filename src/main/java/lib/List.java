/*
 * Subclass of the platform List whose constructor passes title and type straight on.
 */
package lib;

public class List extends javax.microedition.lcdui.List
{
	public List(String title, int listType)
	{
		super(title, listType);
	}
}
