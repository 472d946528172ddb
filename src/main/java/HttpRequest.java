public final class HttpRequest
{
  public String url;
  public String method;
  private int mode;
  public String header;
  public String body;
  public String charset;
  public String previousUrl;
  private String platform;
  public String userAgent;
  public String accept;
  public String host;
  public String contentType;
  private String port;
  private boolean flag;

  /**
   * The user agent is built from the platform property, with "j2me" used when the property is
   * absent.
   */
  public HttpRequest(int paramInt)
  {
    this.method = "GET";
    this.accept = "*/*";
    this.mode = 0;
    this.contentType = "application/x-www-form-urlencoded";
    this.port = "80";
    this.flag = false;
    this.platform = System.getProperty("microedition.platform");
    if (this.platform == null)
      this.platform = "j2me";
    this.userAgent = new StringBuffer().append(this.platform).append(" Profile/MIDP-2.1 Configuration/CLDC-1.1").toString();
  }

  public final void setUrl(String paramString)
  {
    this.previousUrl = this.url;
    String str = paramString;
    if (paramString.indexOf("http://") == -1)
      str = new StringBuffer().append("http://").append(paramString).toString();
    this.url = str;
  }

  public final String getRequestUrl()
  {
    if (this.mode == 0)
    {
      this.host = extractBetween(this.url, "http://", "/");
      if (this.host.indexOf(":") < 0)
        this.host = new StringBuffer().append(this.host).append(":").append(this.port).toString();
      // send the path of the url to the WAP proxy, 10.0.0.172:80 unless the wap.proxy setting names another
      String proxy = System.getProperty("wap.proxy");
      StringBuffer localStringBuffer = new StringBuffer().append("http://").append(proxy == null ? "10.0.0.172:80" : proxy).append("/");
      String str = this.url;
      int i = str.indexOf("/", 7);
      if (i == -1)
        i = str.length() - 1;
      return localStringBuffer.append(str.substring(i + 1)).toString();
    }
    this.host = null;
    return this.url;
  }

  /**
   * Returns the text between the first start marker and the next end marker, or up to the end of
   * the string when no end marker follows. Returns "" when the start marker is absent or anything
   * throws. The end search begins one character after the start, so an end marker right at that
   * position is skipped.
   */
  public static String extractBetween(String paramString1, String paramString2, String paramString3)
  {
    try
    {
      int i = paramString1.indexOf(paramString2);
      if (i == -1)
        return "";
      i += paramString2.length();
      int j = paramString1.indexOf(paramString3, i + 1);
      if (j == -1)
        j = paramString1.length();
      return paramString1.substring(i, j);
    }
    catch (Exception localException)
    {
    }
    return "";
  }
}
