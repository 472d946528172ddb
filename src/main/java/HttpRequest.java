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
  public HttpRequest(int unused)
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
    this.userAgent = this.platform + " Profile/MIDP-2.1 Configuration/CLDC-1.1";
  }

  public final void setUrl(String newUrl)
  {
    this.previousUrl = this.url;
    if (newUrl.indexOf("http://") == -1)
      newUrl = "http://" + newUrl;
    this.url = newUrl;
  }

  public final String getRequestUrl()
  {
    if (this.mode == 0)
    {
      this.host = extractBetween(this.url, "http://", "/");
      if (this.host.indexOf(":") < 0)
        this.host = this.host + ":" + this.port;
      // send the path of the url to the WAP proxy, 10.0.0.172:80 unless the wap.proxy setting names another
      String proxy = System.getProperty("wap.proxy");
      int pathStart = this.url.indexOf("/", 7);
      if (pathStart == -1)
        pathStart = this.url.length() - 1;
      return "http://" + (proxy == null ? "10.0.0.172:80" : proxy) + "/" + this.url.substring(pathStart + 1);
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
  public static String extractBetween(String text, String startMarker, String endMarker)
  {
    try
    {
      int start = text.indexOf(startMarker);
      if (start == -1)
        return "";
      start += startMarker.length();
      int end = text.indexOf(endMarker, start + 1);
      if (end == -1)
        end = text.length();
      return text.substring(start, end);
    }
    catch (Exception ignored)
    {
    }
    return "";
  }
}
