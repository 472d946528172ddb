/*
 * Holds the configuration and results of the payment flow. The constructor reads its switches and
 * ids through getParam. When the flow is open, it also names a record store from a class-name
 * prefix and the first six characters of the app id. saveRecord and readValue keep key/value pairs
 * in RMS through SaveStore. appendLog and getMessageWithLog gather a debug trace that is shown
 * under the result message. clear drops references once a flow ends.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

public final class Settings
{
    public String message;
    public int lastCode = 0;
    private String channelUrl;
    public String payUrl;
    public int payMode;
    /**
     * Record keys that activate writes under.
     */
    public String code1300;
    public String code1301;
    public String code0;
    public boolean open;
    public boolean debug;
    private String appId;
    private String dbName;
    public boolean paid;
    public SaveStore store;
    public Displayable displayable;
    private StringUtil helper;
    public StringBuffer log;

    public Settings()
    {
        this.debug = false;
        this.payMode = 0;
        this.code1300 = "13";

        this.code1301 = "31";

        this.code0 = "-1";
        this.helper = new StringUtil();
        // With no Open key in the manifest this defaults to true; any value other than exactly
        // "true" turns the flow off.
        this.open = getParam("$lib_xjoys_Open$:", "Open", "true", true).equals("true");
        System.out.println("is xjoys  open :" + this.open);
        if (this.open)
        {
            this.debug = getParam("$lib_DeBug$:", "debug", "false", true).equals("true");
            System.out.println("debug:" + this.debug);
            // fromManifest is false, so the default passed here is always used.
            this.channelUrl = getParam("$lib_chaNNel_URL$:", "channel_url", "203.0.113.27/pay/servlet/FeeLogger", false);
            System.out.println("channel url:" + this.channelUrl);
            this.appId = getParam("$lib_chaNNel_ID$:", "APPID", "YOUR_APP_ID", true);
            System.out.println("appid:" + this.appId);
            // stripPrefix("MIDlet") has no colon to cut, so the fallback stays "MIDlet".
            String midlet = StringUtil.getManifestValue("MIDlet-1", StringUtil.stripPrefix("MIDlet"));
            // MIDlet-1 is "name,icon,class"; the last part of the class name is used
            String className = midlet;
            String[] parts = StringUtil.wrapText(midlet, 1000, null, 0, ",");
            // With three comma parts the third is used, so a class com.x.Main gives Main.
            if (parts.length > 1)
            {
                String[] nameParts = StringUtil.wrapText(parts[parts.length == 3 ? parts.length - 1 : parts.length - 2], 1000, null, 0, ".");
                className = nameParts.length == 0 ? "" : nameParts[nameParts.length - 1];
            }
            String prefix = getParam("$lib_CLas$:", "", className, false);
            // Requires appId to have at least six characters, or substring throws.
            this.dbName = (prefix + this.appId.substring(0, 6));
            System.out.println("strDBName:" + this.dbName);
        }
    }

    public final void clear()
    {
        // paid and message are left as they are.
        this.log = null;
        this.displayable = null;
        this.store = null;
        this.helper = null;
    }

    public final String getMessageWithLog()
    {
        if (this.debug) {
            // Appends again on each call, because message is overwritten with the longer text. It
            // needs log to be non-null when debug is on.
            this.message = (this.message + "\n(" + this.log.toString() + ")");
        }
        return this.message;
    }

    public final String getParam(String prefix, String key, String defaultValue, boolean fromManifest)
    {
        String value = null;
        if (fromManifest) {
            value = StringUtil.getManifestValue(key, defaultValue);
        } else {
            value = defaultValue;
        }
        // Example: the prefix "$lib_DeBug$:" and the value "false" give "$lib_DeBug$:false|#".
        // Cutting at "|#" and then at the prefix's colon leaves "false". The added marker means
        // indexOf always finds one, and the colon in the prefix means any colon inside the value
        // survives.
        value = prefix + value.trim() + "|#";
        value = value.substring(0, value.indexOf("|#"));
        return StringUtil.stripPrefix(value).trim();
    }

    private void ensureStore()
    {
        if (this.store == null) {
            this.store = new SaveStore(this.dbName);
        }
    }

    public final void saveRecord(String key, String value, int level)
    {
        // Records with a nonzero level are written only in debug mode.
        if ((level != 0) && (!this.debug)) {
            return;
        }
        ensureStore();
        try
        {
            SaveStore saveStore = this.store;
            try
            {
                // The store is opened afresh on every write and closed at the end.
                saveStore.store = RecordStore.openRecordStore(saveStore.storeName, true);
            }
            catch (Exception e)
            {
                // Rethrown with the store name so that the log line below names it.
                throw new Exception("rms name = " + saveStore.storeName);
            }
            int recordId = saveStore.findRecordId(key);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            // Each record holds the key and the value as two UTF strings.
            output.writeUTF(key);
            output.writeUTF(value);
            byte[] data = bytes.toByteArray();
            bytes.close();
            output.close();
            try
            {
                // getRecord throws when no record has that id, which sends the write to addRecord.
                saveStore.store.getRecord(recordId);
                saveStore.store.setRecord(recordId, data, 0, data.length);
            }
            catch (Exception e)
            {
                // no record with that id yet
                try
                {
                    saveStore.store.addRecord(data, 0, data.length);
                }
                catch (Exception addError)
                {
                    addError.printStackTrace();
                }
            }
            saveStore.close();
        }
        catch (Exception e)
        {
            // Failures are recorded only in the debug log; callers receive nothing.
            appendLog("store err : " + this.dbName + "|" + key + "=" + value + ";" + e.getMessage());
        }
    }

    public final String readValue(String key)
    {
        try
        {
            ensureStore();
            String value = this.store.readValue(key);
            // A missing value and any error both come back as an empty string.
            return value == null ? "" : value;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            System.err.println("error:  readRms -- " + e.getMessage());
        }
        return "";
    }

    public final void appendLog(String text)
    {
        // Needs debug on and a log created by checkActivation.
        if ((!this.debug) || (this.log == null)) {
            return;
        }
        this.log.append(text).append('\n');
    }
}
