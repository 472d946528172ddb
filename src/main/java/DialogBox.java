/*
 * Holds the state of a full-screen text dialog. It keeps the message wrapped into lines for the
 * current font and width, softkey labels for four modes, the geometry of the softkey row and of an
 * animated bar, and scroll limits. The constructor and setContent rewrap text through
 * StringUtil.wrapText and then recompute scroll state. GameScreen writes viewHeight before each of
 * its updateScroll calls, so the scroll results follow the last paint.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class DialogBox
{
  private int wrapWidth;
  public Font font;
  public final int lineHeight;
  public int width;
  public int height;
  public boolean mirrored;
  public boolean running;
  public int touchTop;
  public int mode;
  /**
   * Rows are modes 0 to 3 and columns are the selection, so a label is
   * confirmLabels[mode][selection]; an empty string draws nothing.
   */
  public final String[][] confirmLabels;
  public final String[][] cancelLabels;
  public boolean showBar;
  public int pending;
  public int lastKey;
  public int selection;
  public String[] lines;
  public int keyUp;
  public int keyDown;
  public int keyLeft;
  public int keyRight;
  public int lineCount;
  public int visibleLines;
  public boolean scrollable;
  public int viewHeight;
  public int barHeight;
  public int barWidth;
  public int barX;
  public int barY;
  public int barOffset;
  public Image background;

  public DialogBox(int width, int height, String text, int unused)
  {
    this.lineCount = 0;
    this.visibleLines = 0;
    this.scrollable = false;
    this.viewHeight = 0;
    this.background = null;
    this.wrapWidth = 10;
    this.confirmLabels = new String[][] { { "确定", "确定" }, { "", "" }, { "确定", "确定" }, { "重试", "重试" } };
    this.cancelLabels = new String[][] { { "退出", "返回" }, { "", "" }, { "", "" }, { "退出", "返回" } };
    this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    this.lineHeight = (this.font.getHeight() + 2);
    this.mirrored = false;
    this.running = true;
    this.showBar = true;
    this.width = width;
    this.height = height;
    // touchTop is the top of the softkey row: with a font height of 14, lineHeight is 16, and on a
    // 320 tall screen touches below y 302 count.
    this.touchTop = (this.height - this.lineHeight - 2);
    this.barX = 5;
    this.barHeight = (this.lineHeight + 8);
    // The bar sits just above the softkey row with a 5 pixel margin each side, so on a 240 wide
    // screen it is 230 wide.
    this.barY = (this.touchTop - this.barHeight - 1);
    this.barWidth = (this.width - (this.barX << 1));
    wrapText(text);
    this.selection = 0;
  }

  public final void setContent(int newMode, String text, Image image)
  {
    this.background = image;
    // Modes outside 0 to 3 are ignored and the previous mode stays, matching the four rows of the
    // label tables.
    if ((newMode <= 3) && (newMode > -1))
      this.mode = newMode;
    wrapText(text);
  }

  private void wrapText(String text)
  {
    this.lines = StringUtil.wrapText(text, this.width, this.font, this.wrapWidth, null);
    updateScroll();
  }

  public final void updateScroll()
  {
    this.lineCount = this.lines.length;
    // Each line takes lineHeight + 2 pixels and one row is held back: viewHeight 280 with
    // lineHeight 16 gives 280/18 - 1 = 14. Before the first paint viewHeight is 0, which gives -1
    // and makes scrollable true.
    this.visibleLines = (this.viewHeight / (this.lineHeight + 2) - 1);
    if (this.visibleLines * (this.lineHeight + 2) > this.viewHeight)
      this.visibleLines -= 1;
    if (this.lineCount > this.visibleLines)
    {
      this.scrollable = true;
      return;
    }
    this.scrollable = false;
  }

  /**
   * Width in pixels of text in the dialog font, or 0 for null.
   */
  public final int measureWidth(String text)
  {
    if (text != null)
      return this.font.stringWidth(text);
    return 0;
  }
}
