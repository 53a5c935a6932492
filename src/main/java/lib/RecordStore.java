package lib;

import java.util.Vector;

/**
 * The hosted programs share the launcher's record stores, so the launcher's own stores
 * (elte_rms_*) are left out of the list a program sees and may wipe.
 */
public final class RecordStore
{
	private RecordStore()
	{
	}

	public static String[] listRecordStores()
	{
		String[] names = javax.microedition.rms.RecordStore.listRecordStores();

		if (names == null)
		{
			return null;
		}

		Vector own = new Vector();

		for (int i = 0; i < names.length; i++)
		{
			if (!names[i].startsWith("elte_rms_"))
			{
				own.addElement(names[i]);
			}
		}

		if (own.isEmpty())
		{
			return null;
		}

		String[] result = new String[own.size()];
		own.copyInto(result);
		return result;
	}
}
