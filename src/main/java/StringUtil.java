/*
 * Provides text helpers for the payment code. stripPrefix drops everything up to the first colon.
 * getManifestValue scans the JAR manifest for a key. wrapText splits text into lines by pixel
 * width, line ends and a delimiter.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class StringUtil
{
    public static String stripPrefix(String text)
    {
        int index;
        // Example: "a:b:c" gives "b:c"; text with no colon is only trimmed.
        if ((index = text.indexOf(":")) > -1) {
            return text.substring(index + 1).trim();
        }
        return text.trim();
    }

    public static String getManifestValue(String key, String defaultValue)
    {
        // The path is absolute, so the class used to look it up does not change which resource is
        // found. If the manifest is missing, read throws; the catch swallows it and the default is
        // returned.
        DataInputStream input = new DataInputStream("uti1.class".getClass().getResourceAsStream("/META-INF/MANIFEST.MF"));
        int ch = 0;
        StringBuffer buffer = new StringBuffer();
        try
        {
            // spaces are dropped while reading the manifest
            while (ch != -1)
            {
                if ((ch = input.read()) != 32) {
                    buffer.append((char)ch);
                }
            }
            input.close();
        }
        catch (Exception ignored) {}
        int index = 0;
        // A plain substring search, so the key also matches inside a longer attribute name. The
        // first match wins.
        if ((index = buffer.toString().indexOf(key)) == -1) {
            return defaultValue;
        }
        // Skips the key plus one character (the colon). "debug: true" read without spaces becomes
        // "debug:true", giving "true". The value must be followed by a newline, and trim removes a
        // trailing \r.
        String value = buffer.toString().substring(index + key.length() + 1, buffer.length());
        index = value.indexOf("\n");
        value = value.substring(0, index);
        return value.trim();
    }

    /**
     * Splits text into lines that fit the given width, also breaking at line ends and at the delimiter.
     */
    public static String[] wrapText(String sourceText, int maxWidth, Font font, int padding, String delimiter)
    {
        // Example of the width break below: with lineWidth 100 and a glyph 12 wide, a segment
        // breaks once its width reaches 89 to 100.
        int lineWidth = maxWidth - padding;
        // A delimiter is added so that the last field also ends with one.
        if ((delimiter != null) && (delimiter != "") && (!sourceText.endsWith(delimiter))) {
            sourceText = sourceText + delimiter;
        }
        if (font == null) {
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        int end = 0;
        Vector lines = new Vector();
        int start = 0;
        int lastBreak = 0;
        for (int pos = 0; pos < sourceText.length(); pos++)
        {
            end = pos;
            // The segment runs from start up to, but not including, pos. A delimited piece keeps
            // its delimiter, and a piece of one character or less (a lone delimiter) is dropped.
            String segment = sourceText.substring(start, end);
            int segmentWidth = font.stringWidth(segment);
            if ((delimiter != null) && (segment.endsWith(delimiter)))
            {
                segment = sourceText.substring(start, end);
                if (segment.length() > 1) {
                    lines.addElement(segment);
                }
                lastBreak = end;
                start = end;
            }
            else if (segment.endsWith("\r\n"))
            {
                segment = sourceText.substring(start, end - 2);
                if (segment.length() > 0) {
                    lines.addElement(segment);
                }
                lastBreak = end;
                start = end;
            }
            else if ((segment.endsWith("\n")) || (segment.endsWith("\r")))
            {
                segment = sourceText.substring(start, end - 1);
                if (segment.length() > 0) {
                    lines.addElement(segment);
                }
                lastBreak = end;
                start = end;
            }
            else if ((segmentWidth > lineWidth - font.stringWidth("一")) && (segmentWidth <= lineWidth))
            {
                lines.addElement(segment);
                lastBreak = end;
                start = end;
            }
        }
        // The loop never looks at the last character, so the text after lastBreak is added here.
        // For empty input end equals length, and an empty array is returned.
        if (end < sourceText.length())
        {
            String tail = "";
            try
            {
                tail = sourceText.substring(lastBreak, sourceText.length());
                if (tail.endsWith("\r\n")) {
                    tail = tail.substring(0, tail.length() - 2);
                } else if ((tail.endsWith("\n")) || (tail.endsWith("\r"))) {
                    tail = tail.substring(0, tail.length() - 1);
                } else if ((delimiter != null) && (tail.endsWith(delimiter))) {
                    // Removes exactly one character, so this handles a one-character delimiter.
                    tail = tail.substring(0, tail.length() - 1);
                }
                if ((tail != null) && (tail != "")) {
                    lines.addElement(tail);
                }
            }
            catch (Exception ignored) {}
        }
        // Copies the Vector into an array in order.
        String[] result = new String[lines.size()];
        for (int j = 0; j < lines.size(); j++) {
            result[j] = ((String)lines.elementAt(j));
        }
        return result;
    }
}
