package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Simple persistent cache that uses a local record store. The oldest entries
 * are dropped when the store grows too large.
 *
 */
public final class RecordCache {

    private int maxBytes;
    private final String storageName;

    private int writeCounter;

    /**
     * Creates new cache.
     *
     * @param maxSize
     *            cache max size; this is not guaranteed, just a hint big
     *            enough.
     * @param id
     *            cache id to use
     */
    public RecordCache(int maxSize, String id) {
        maxBytes = maxSize;
        storageName = id;
    }

    /**
     * Puts object to cache, use systemTimeMillis to mark this object in order
     * to be able to detect if can be expired lately.
     *
     * @param id
     *            object id to hold
     * @param o
     *            object itself, this will be serialized directly to record
     *            storage.
     *
     */
    public boolean put(String id, byte[] o) {
        // Keys are normalised through WebUtils.parseText, and get does the same, so both look up
        // identical strings. A null result or null data is rejected.
        String key = WebUtils.parseText(id);
        if (key == null || o == null) {
            return false;
        }

        // An existing key is never overwritten; put returns false instead.
        if (exists(key)) {
            return false;
        }

        // every tenth write, trim the store if it has grown too large
        if (writeCounter++ % 10 == 0) {
            // The check runs at counter values 0, 10, 20 and so on, so the first new entry also
            // triggers it. Rejected puts return before the counter and never advance it.
            if (getStoredSize() > maxBytes) {
                RecordStore store = null;

                try {
                    // remove oldest 10% items
                    store = RecordStore.openRecordStore(storageName, true);
                    RecordEnumeration eEnum = store.enumerateRecords(null,
                            new RecordTimestampComparator(), false);
                    // Integer arithmetic: 47 records give 470 / 100 = 4 deletions. Fewer than 10
                    // records give 0, so a small store is never trimmed.
                    int removeCount = 10 * eEnum.numRecords() / 100;
                    while (eEnum.hasNextElement() && removeCount > 0) {
                        int id2 = eEnum.nextRecordId();
                        store.deleteRecord(id2);
                        removeCount--;
                    }
                } catch (RecordStoreException e) {
                } finally {
                    try {
                        if (store != null) {
                            store.closeRecordStore();
                        }
                    } catch (RecordStoreException e) {
                    }
                }
            }
        }

        try {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(storageName, true);
                // Record layout is UTF key, long timestamp, int length, then the bytes.
                // decodeEntry reads the fields in this order.
                byte[] rms = encodeEntry(key, o, System.currentTimeMillis());
                store.addRecord(rms, 0, rms.length);
            } catch (RecordStoreException e) {
                return false;
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreException e) {
                }
            }
        } catch (IOException ioe) {
            // A failed encode, for example a key too long for writeUTF, removes every record
            // stored under the key, and nothing is cached.
            deleteByKey(key);
            return false;
        }

        return true;
    }

    /**
     * Retrieves value for given key.
     *
     */
    public byte[] get(String key) {
        key = WebUtils.parseText(key);
        if (key == null)
            return null;

        byte[] rv = null;
        try {
            // A read failure purges the key and returns null.
            rv = readRecord(key);
        } catch (IOException ioe) {
            deleteByKey(key);
        }
        return rv;
    }

    /**
     * Returns true if key is present in store.
     */
    private boolean exists(String key) {
        boolean exists = false;
        RecordStore store = null;
        try {
            // Opening with create set makes an empty store if none exists, so a missing store
            // reads as "no key".
            store = RecordStore.openRecordStore(storageName, true);
            RecordEnumeration en = store.enumerateRecords(new KeyFilter(key), null,
                    false);
            exists = en.numRecords() > 0;
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }

        return exists;
    }

    /**
     * Returns store size.
     */
    private long getStoredSize() {
        long size = 0;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storageName, true);
            // On failure the size stays 0, which skips trimming.
            size = store.getSize();
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }

        return size;
    }

    /**
     * Removes all items in this cache.
     *
     */
    public void clear() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storageName, true);

            RecordEnumeration eEnum = store.enumerateRecords(null, null,
                    false);
            while (eEnum.hasNextElement()) {
                store.deleteRecord(eEnum.nextRecordId());
            }
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Delete documents from record store if have matching key. If there is
     * more documents with same key, they will be all deleted.
     *
     * @param key
     *            matching key
     */
    private void deleteByKey(String key) {
        // Removes every matching record, so duplicate entries for one key are cleared together.
        RecordStore eRs = null;
        try {
            eRs = RecordStore.openRecordStore(storageName, true);
            // using RecordFilter
            RecordEnumeration eEnum = eRs.enumerateRecords(new KeyFilter(key), null,
                    false);

            while (eEnum.hasNextElement()) {
                eRs.deleteRecord(eEnum.nextRecordId());
            }

        } catch (RecordStoreException e) {
        } finally {
            try {
                if (eRs != null) {
                    eRs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Read record from RMS for given key and update last accessed time.
     *
     * @param key
     *            key to find.
     */
    private byte[] readRecord(String key) throws IOException {
        RecordStore eRs = null;

        byte[] o = null;
        try {
            eRs = RecordStore.openRecordStore(storageName, true);
            // using RecordFilter
            RecordEnumeration eEnum = eRs.enumerateRecords(new KeyFilter(key), null,
                    false);

            // Only the first matching record is read. It is then rewritten with the current time,
            // so reads count as use for the age-ordered trimming in put.
            if (eEnum.hasNextElement()) {
                int recId = eEnum.nextRecordId();
                o = decodeEntry(eRs.getRecord(recId));

                try {
                    // update touch time
                    byte[] ob = encodeEntry(key, o, System.currentTimeMillis());
                    eRs.setRecord(recId, ob, 0, ob.length);

                } catch (Exception e) {

                }
            }
        } catch (RecordStoreException e) {
        } finally {
            try {
                if (eRs != null) {
                    eRs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
        return o;
    }

    private static byte[] encodeEntry(String key, byte[] o, long time)
            throws IOException {
        ByteArrayOutputStream bout = null;
        DataOutputStream dout = null;
        try {
            bout = new ByteArrayOutputStream();
            dout = new DataOutputStream(bout);
            dout.writeUTF(key);
            dout.writeLong(time);
            dout.writeInt(o.length);
            dout.write(o, 0, o.length);

            return bout.toByteArray();
        } finally {
            if (dout != null) {
                try {
                    dout.close();
                } catch (IOException e) {
                }
            }
            if (bout != null) {
                try {
                    bout.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Skips the key and timestamp written by encodeEntry and returns only the stored bytes.
     */
    private static byte[] decodeEntry(byte[] data) throws IOException {
        byte[] o;
        ByteArrayInputStream bin = null;
        DataInputStream din = null;
        o = null;
        try {
            bin = new ByteArrayInputStream(data);
            din = new DataInputStream(bin);
            // skip key and timestamp
            din.readUTF();
            din.readLong();
            int length = din.readInt();
            o = new byte[length];
            din.readFully(o, 0, o.length);
        } finally {
            if (din != null) {
                try {
                    din.close();
                } catch (IOException e) {
                }
            }
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException e) {
                }
            }
        }

        return o;
    }
}
