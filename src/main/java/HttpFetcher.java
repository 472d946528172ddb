import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches an HttpRequest and follows a WML onenterforward redirect by fetching again.
 */
public final class HttpFetcher {
    private int attempts = 0;
    
    public final boolean fetch(HttpRequest item) {
       try {
            // attempts only ever grows, so the check below is always true and a
            // ConnectionNotFoundException is always rethrown.
            attempts++;
            try {
                this.sendRequest(item);
                // The response text is searched for an onenterforward event, and the first go href
                // is taken as the next URL.
                if( (item.charset.indexOf("<onevent type=\"onenterforward\">") > -1)){
                    String url = HttpRequest.extractBetween(item.charset,"<go href=\"", "\"");
                    String search="&amp;";
                    String replace="&";
                    // The href comes from markup, so &amp; is turned back into &: "a?x=1&amp;y=2"
                    // becomes "a?x=1&y=2".
                    int offset = 0;
                    String newUrl="";
                    int start = url.indexOf(search, offset);
                    while (start > -1) {
                        newUrl += (url.substring(offset, start) + replace);
                        offset = start + search.length();
                        start = url.indexOf(search, offset);                        
                    }
                    newUrl+=url.substring(offset);
                    item.setUrl(newUrl);
                    
                    
                    // Header and body are cleared before the redirected request. Each redirect is
                    // a nested fetch call.
                    item.header=null;
                    item.body=null;
                    this.fetch(item);
                }
            } catch (ConnectionNotFoundException types) {
                if (attempts >= 1) {
                    throw new ConnectionNotFoundException("Type err + ");
                }
            } catch (Exception other) {
                other.printStackTrace();
                // Any other exception is wrapped with its text and message.
                throw new Exception(other.toString() + "[]" + other.getMessage() + "other");
            }

            // true is returned only when nothing was thrown.
            return true;
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions leave fetch without a throws clause.
            throw rethrow(thrown);
        }
    }

    /**
     * Sends an HttpRequest and stores the server response in the item.
     * Returns true on success; any failure is thrown after the stream and
     * connection are closed.
     */
    private boolean sendRequest(HttpRequest item) throws IOException {

            HttpConnection hc = null;
            InputStream is = null;
            try {
                System.out.println(item.getRequestUrl());
                hc = (HttpConnection) Connector.open(item.getRequestUrl());
                hc.setRequestMethod(item.method);

                //Add user agent
                if (item.userAgent != null) {
                    hc.setRequestProperty("User-Agent", item.userAgent);
                }
                //Add accept header
                if (item.accept != null) {
                    hc.setRequestProperty("Accept", item.accept);
                }

                if (item.host != null) {
                    hc.setRequestProperty("X-Online-Host", item.host);
                }

                if (item.previousUrl != null) {
                    hc.setRequestProperty("Referer", item.previousUrl);
                }

                // Add POST content if applicable
                if (item.method.toUpperCase().equals("POST")) {
                    hc.setRequestProperty("Content-Type", item.contentType);

                    byte[] content = item.body.getBytes();

                    hc.setRequestProperty("Content-Length",
                            String.valueOf(content.length));
                    // Open the OutputStream for writing the request body.
                    OutputStream dout = hc.openOutputStream();
                    dout.write(content);
                    dout.flush();
                }

                // Send the request.
                hc.getResponseCode();
                if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
                    throw new IOException("HttpConnection err code:" + hc.getResponseCode());
                }

                is = hc.openInputStream();
                // The decoded body lands in item.charset, which fetch then searches for the
                // redirect.
                item.charset = readStream(is);
                System.out.println("item.Content=" + item.charset);
                is.close();
                hc.close();
                is = null;
                return true;
            } catch (Throwable e) {
                if (is != null) {
                    is.close();
                }
                if (hc != null) {
                    hc.close();
                }
                throw e;
            }
    }

    /**
     * Reads a Stream and returns a String.
     *
     * @param is Stream containing character data.
     * @return String of streams content.
     */
    private static String readStream(InputStream is) throws IOException {
        short i;
        StringBuffer sb = new StringBuffer();
        // Read bytes from the input stream and store them until the
        // end of stream is detected.

        try {
            // read gives 0..255 or -1, and the cast keeps -1 distinct from byte 255.
            while ((i = (short) is.read()) != -1) {
                sb.append((char) i);
            }
            return HttpFetcher.urlDecode(sb.toString());
        } catch (Exception e) {
            throw new IOException(e.toString() + e.getMessage() + "::" + sb.toString());
        }
    }

    /** 
     * Decodes percent escapes ('+' becomes a newline) and then UTF-8 sequences.
     * @param url encoded text
     * @return The plain text string 
     */
    private static String urlDecode(String url) {
        int pos = 0;
        char[] chars = url.toCharArray();
        byte[] bytes = new byte[chars.length];        
        int byteCount = 0;
        // Decoding stops at the first NUL char. A '%' needs two hex digits after it, or this
        // throws and readStream fails with the error text. "%41" becomes byte 0x41.
        while ((pos < chars.length) && (byteCount < bytes.length) && (chars[pos]!=(char)0)) {

            if (chars[pos] == ('+')) {
                bytes[byteCount++] = (byte) '\n';
                pos++;
                continue;                
            }            
            if (chars[pos] == ('%')) {                
                pos++;
                String str = String.valueOf(chars[pos]).concat(
                        String.valueOf(chars[pos + 1]));
                pos += 2;
                bytes[byteCount++] = (byte) Integer.parseInt(str,16);
                continue;
            } else {
                bytes[byteCount++] = (byte) chars[pos++];
                continue;
            }
        }
        
        int len = bytes.length;
        int[] buf = new int[len];
        int f = 0;
        for(int i = 0 ; i < len;i++){
            if(bytes[i]==0) break;
            // Negative bytes are mapped back to 128..255: byte -61 becomes 0xC3 (195).
            if (bytes[i]<0)
                buf[f++] = 0xFFFFFF00 ^ bytes[i];
            else
                buf[f++] = bytes[i];            
        }
        
        final int sixLastBitAreOne = 0x3F;//63;
        final int fourLastBitAreOne = 0x0F;//15;
        String result = "";
        len = buf.length;
        for(int i = 0 ; i < len;i++){
            if(bytes[i]==0) break;
            int ch = 0;
            if (buf[i] == 0)
                ch = 0;
            else if (buf[i]>>7==0)
                ch = buf[i];
            else if ((buf[i]==0 || buf[i]>>5==6) && i+1<len) {
                ch = ((buf[i]   & sixLastBitAreOne) << 6) |
                           ((buf[++i] & sixLastBitAreOne));                

            } else if(buf[i]>>4==14 && i+2<len){
                ch = ((buf[i]   & fourLastBitAreOne) << 12)|
                            ((buf[i+1] & sixLastBitAreOne) << 6) |
                            ((buf[i+2] & sixLastBitAreOne));
                i+=2;                
            }
            // Lead bytes that match no branch add char 0.
            result+=String.valueOf((char)ch);
        }
        
        return result;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
