import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore
{
  RecordStore store = null;
  String storeName;

  /**
   * Record store names get the "hyju_" prefix.
   */
  SaveStore(String paramString)
  {
    this.storeName = new StringBuffer().append("hyju_").append(paramString).toString();
    System.out.println(this.storeName);
  }

  /**
   * Opens the store (creating it if needed), reads one value and closes the store again on every
   * call. A record holds the key as UTF followed by the value as UTF. Returns null when no record
   * has this key.
   */
  public final String readValue(String paramString)
  {
    try
    {
      try
      {
        this.store = RecordStore.openRecordStore(this.storeName, true);
      }
      catch (Exception localException)
      {
        throw localException;
      }
      String str;
      int i = findRecordId(paramString);
      if (i > -1)
      {
        byte[] arrayOfByte = this.store.getRecord(i);
        ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
        DataInputStream localDataInputStream = new DataInputStream(localByteArrayInputStream);
        localDataInputStream.readUTF();
        str = localDataInputStream.readUTF();
        localDataInputStream.close();
        localByteArrayInputStream.close();
      }
      else
      {
        str = null;
      }
      close();
      return str;
    }
    catch (Throwable localThrowable)
    {
      if (this.store != null)
        close();
      throw sneakyThrow(localThrowable);
    }
  }

  /**
   * Needs the store to be open. Returns the first matching record id, or -1 when nothing matches
   * or enumeration fails.
   */
  public final int findRecordId(String paramString)
  {
    int i = -1;
    Object localObject = null;
    RecordNameFilter localRecordNameFilter = new RecordNameFilter(paramString);
    try
    {
      RecordEnumeration localRecordEnumeration = this.store.enumerateRecords(localRecordNameFilter, null, false);
      if (localRecordEnumeration.hasNextElement())
        i = localRecordEnumeration.nextRecordId();
    }
    catch (Exception localException)
    {
    }
    return i;
  }

  public final void close()
  {
    try
    {
      this.store.closeRecordStore();
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
    // store is cleared only after a successful close; on failure the error is rethrown and the
    // field stays set.
    this.store = null;
  }

  // Passes checked exceptions on to the caller without declaring them.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
