/*
 * Reads string values from a record store named hyju_ plus the given name, where each record holds
 * a UTF key followed by a UTF value. readValue opens the store (creating it if needed) and finds
 * the first record whose key matches through RecordNameFilter. It reads that record's value and
 * closes the store again. A missing key gives null; errors close the store and are rethrown
 * unchanged.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore
{
  RecordStore store = null;
  String storeName;

  SaveStore(String name)
  {
    this.storeName = "hyju_" + name;
    System.out.println(this.storeName);
  }

  public final String readValue(String key)
  {
    try
    {
      this.store = RecordStore.openRecordStore(this.storeName, true);
      String value;
      int recordId = findRecordId(key);
      if (recordId > -1)
      {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(recordId)));
        // The first readUTF skips the stored key.
        in.readUTF();
        value = in.readUTF();
        in.close();
      }
      else
      {
        value = null;
      }
      close();
      return value;
    }
    catch (Throwable thrown)
    {
      if (this.store != null)
        close();
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Needs store to be open; returns -1 when no record matches or the enumeration fails.
   */
  public final int findRecordId(String key)
  {
    int recordId = -1;
    try
    {
      RecordEnumeration records = this.store.enumerateRecords(new RecordNameFilter(key), null, false);
      if (records.hasNextElement())
        recordId = records.nextRecordId();
    }
    catch (Exception ignored)
    {
    }
    return recordId;
  }

  public final void close()
  {
    try
    {
      this.store.closeRecordStore();
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
    this.store = null;
  }

  // Passes checked exceptions on to the caller without declaring them.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
