/*
 * Orders record-store records by a long timestamp stored after a leading UTF string, oldest first.
 * A record whose bytes can't be read counts as timestamp 0.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

public final class RecordTimestampComparator implements RecordComparator
{
  RecordTimestampComparator()
  {
  }

  // a record holds a UTF string followed by its timestamp
  private static long readTimestamp(byte[] cmp)
  {
    // Stays 0 if the read throws, so an unreadable record ties with any record stamped 0.
    long read = 0;
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    try
    {
      bais = new ByteArrayInputStream(cmp);
      dis = new DataInputStream(bais);
      // The string is read only to move past it to the timestamp.
      dis.readUTF();
      read = dis.readLong();
    }
    catch (IOException ignore)
    {
    } finally
    {
      try
      {
        dis.close();
      } catch (IOException ignore)
      {
      }
      try
      {
        bais.close();
      } catch (IOException ignore)
      {
      }
    }
    return read;
  }

  public int compare(byte[] subjectRecord, byte[] cmpRecord)
  {
    long ts1 = readTimestamp(subjectRecord);
    long ts2 = readTimestamp(cmpRecord);
    // Returns -1, 1 or 0, matching RecordComparator's PRECEDES, FOLLOWS and EQUIVALENT, which
    // gives ascending order.
    if (ts1 < ts2)
      return -1;
    if (ts2 < ts1)
      return 1;
    return 0;
  }
}
