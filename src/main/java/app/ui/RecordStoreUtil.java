/*
 * Stores a byte array across a chain of RMS record stores named name, name_1, name_2 and so on
 * when one store cannot hold it, and reads the chain back into one array. saveBytes first deletes
 * any old chain and then fills each store up to its reported free space before opening the next.
 * loadBytes reads the first record of each store, in order, while the next numbered store exists.
 * Other helpers probe free space with a temporary store and delete every listed store.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreUtil {

	public static boolean saveBytes(String name, byte[] data) {
		deleteStore(name);
		RecordStore rs = null;

		try {
			int offset = 0;
			int part = 1;
			rs = RecordStore.openRecordStore(name, true);

			// Each store takes as much as it reports free; 10000 bytes with 4000 free per store
			// give name and name_1 4000 bytes each, and name_2 the last 2000.
			while (data.length - offset > rs.getSizeAvailable()) {
				int splitSize = rs.getSizeAvailable();

				// Under 8 free bytes, saving stops and returns false, leaving the stores already
				// written.
				if (splitSize < 8) {
					throw new RecordStoreException("Size < 8");
				}

				rs.addRecord(data, offset, splitSize);
				offset += splitSize;
				rs.closeRecordStore();
				rs = RecordStore.openRecordStore(name + "_" + (part++), true);
			}

			// The remainder goes into the last opened store as its single record.
			rs.addRecord(data, offset, data.length - offset);
		} catch (RecordStoreException e) {
			return false;
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreException ignored) {
			}
		}

		return true;
	}

	private static boolean storeExists(String name) {
		RecordStore rs = null;
		boolean exists = false;

		try {
			// Opening without create either succeeds or throws, which is how existence is
			// detected.
			rs = RecordStore.openRecordStore(name, false);
			exists = true;
		} catch (RecordStoreException ignored) {
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreException ignored) {
			}
		}

		return exists;
	}

	public static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);

			int i = 1;
			// Numbered stores are deleted from 1 up to the first gap; if deleting the base name
			// throws, the numbered stores are left.
			while (storeExists(name + "_" + i)) {
				RecordStore.deleteRecordStore(name + "_" + (i++));
			}
		} catch (RecordStoreException ignored) {
		}
	}

	public static byte[] loadBytes(String name) {
		// One part for each store of the chain, however long.
		Vector parts = new Vector();
		int totalSize = 0;

		RecordStore rs = null;

		try {
			int i = 1;
			rs = RecordStore.openRecordStore(name, false);

			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			// Only one record per store is read, matching saveBytes, which adds one record to each
			// store.
			if (re.hasNextElement()) {
				parts.addElement(rs.getRecord(re.nextRecordId()));
				totalSize += ((byte[]) parts.lastElement()).length;
			}

			while (storeExists(name + "_" + i)) {
				rs.closeRecordStore();
				rs = RecordStore.openRecordStore(name + "_" + (i++), false);
				re = rs.enumerateRecords(null, null, false);

				if (re.hasNextElement()) {
					parts.addElement(rs.getRecord(re.nextRecordId()));
					totalSize += ((byte[]) parts.lastElement()).length;
				}
			}
		} catch (RecordStoreException ignored) {
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreException ignored) {
			}
		}

		// A single part is returned as read, and no part at all gives null.
		if (parts.size() < 2) {
			return parts.isEmpty() ? null : (byte[]) parts.elementAt(0);
		} else {
			byte[] data = new byte[totalSize];
			int offset = 0;
			for (int j = 0; j < parts.size(); j++) {
				byte[] part = (byte[]) parts.elementAt(j);
				System.arraycopy(part, 0, data, offset, part.length);
				offset += part.length;
			}
			return data;
		}
	}

	public static int probeFreeSpace() {
		try {
			RecordStore rs = RecordStore.openRecordStore("temp_test", true);
			// This is the free space reported by a freshly created store; -1 means the probe
			// failed.
			int size = rs.getSizeAvailable();
			rs.closeRecordStore();
			RecordStore.deleteRecordStore("temp_test");
			return size;
		} catch (RecordStoreException e) {
			return -1;
		}
	}

	public static void deleteAllStores() {
		// Names come from lib.RecordStore's listing, and any store that fails to delete is
		// skipped.
		String[] names = lib.RecordStore.listRecordStores();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				try {
					RecordStore.deleteRecordStore(names[i]);
				} catch (RecordStoreException ignored) {
				}
			}
		}
	}

	private RecordStoreUtil() {
	}
}
