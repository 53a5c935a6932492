package lib;

import java.util.Vector;

/**
 * A hosted program's registry of classes with static state. Classes stay loaded after a program
 * is closed, so clears() releases their statics and cinitclones() sets them up again before the
 * program is started anew.
 */
public abstract class Stack
{
	/** Class ids in registration order; the program keeps adding to it as its classes load. */
	private final Vector ids;

	protected Stack(Vector ids)
	{
		this.ids = ids;
	}

	public abstract void cinitclones(int classId);

	public abstract void clears(int classId);

	public final void cinitclones()
	{
		for (int i = 0; i < ids.size(); i++)
		{
			cinitclones(((Integer) ids.elementAt(i)).intValue());
		}
	}

	public final void clears()
	{
		for (int i = ids.size() - 1; i >= 0; i--)
		{
			clears(((Integer) ids.elementAt(i)).intValue());
		}
	}
}
