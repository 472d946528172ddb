import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

public final class RecordNameFilter
  implements RecordFilter
{
  private String name = null;

  RecordNameFilter(String paramString)
  {
    this.name = paramString;
  }

  /**
   * Matches a record whose first field, read as UTF, equals name. A record that cannot be read
   * never matches, and a null name matches nothing.
   */
  public final boolean matches(byte[] paramArrayOfByte)
  {
    String str = null;
    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(paramArrayOfByte);
    DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
    try
    {
      str = localDataInputStream.readUTF();
    }
    catch (IOException localIOException)
    {
    }
    if ((str != null) && (str.equals(this.name)))
      return true;
    return false;
  }
}
