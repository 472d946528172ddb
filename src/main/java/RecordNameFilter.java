/*
 * Selects records whose first field, read with readUTF, equals the given name. Records that cannot
 * be read as a UTF string never match.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

public final class RecordNameFilter
  implements RecordFilter
{
  private String name = null;

  RecordNameFilter(String name)
  {
    this.name = name;
  }

  public final boolean matches(byte[] record)
  {
    String key = null;
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
    try
    {
      key = in.readUTF();
    }
    catch (IOException ignored)
    {
    }
    if ((key != null) && (key.equals(this.name)))
      return true;
    return false;
  }
}
