package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

/**
 * Matches the records whose leading UTF string equals the key. A record that cannot be read does
 * not match.
 */
public final class KeyFilter implements RecordFilter
{
  private final String key;

  KeyFilter(String key)
  {
    this.key = key;
  }

  // a record starts with its key as a UTF string
  public boolean matches(byte[] candidate)
  {
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(candidate));
    try
    {
      return key.equals(dis.readUTF());
    }
    catch (IOException ignore)
    {
      return false;
    } finally
    {
      try
      {
        dis.close();
      } catch (IOException ignore)
      {
      }
    }
  }
}
