/*
 * Draws a DialogBox full screen and turns key and touch input into scrolling. run repaints every
 * 10 milliseconds while the dialog's running flag is set. Each paint clears the screen, then draws
 * the optional background, the two softkey labels, an animated bar in mode 1, the visible slice of
 * wrapped lines and the scroll arrows. paint also writes viewHeight into the shared dialog and
 * calls updateScroll, so the visibleLines and scrollable values read by keyPressed come from the
 * last frame. scrollIndex is the only state held here.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas
  implements Runnable
{
  private DialogBox model;
  private int scrollIndex;

  public GameScreen()
  {
    this.scrollIndex = 0;
  }

  public GameScreen(DialogBox dialog)
  {
    this.scrollIndex = 0;
    setFullScreenMode(true);
    this.model = dialog;
  }

  protected final void paint(Graphics g)
  {
    int barSpace = 0;
    g.setColor(0);
    g.fillRect(0, 0, this.model.width, this.model.height);
    if (this.model.background != null)
      g.drawImage(this.model.background, this.model.width >> 1, this.model.height >> 1, Graphics.VCENTER | Graphics.HCENTER);
    g.setFont(this.model.font);
    g.setColor(-1);
    // mirrored swaps the sides that confirm and cancel appear on.
    g.drawString(this.model.confirmLabels[this.model.mode][this.model.selection], this.model.mirrored ? this.model.width - 2 : 2, this.model.height - 2, this.model.mirrored ? Graphics.BOTTOM | Graphics.RIGHT : Graphics.BOTTOM | Graphics.LEFT);
    g.drawString(this.model.cancelLabels[this.model.mode][this.model.selection], this.model.mirrored ? 2 : this.model.width - 2, this.model.height - 2, this.model.mirrored ? Graphics.BOTTOM | Graphics.LEFT : Graphics.BOTTOM | Graphics.RIGHT);
    // The text area is the screen minus the softkey row and a 3 pixel gap; with height 320 and
    // lineHeight 16 it is 299.
    this.model.viewHeight = (this.model.height - (2 + this.model.lineHeight));
    this.model.viewHeight -= 3;
    if ((this.model.showBar) && (this.model.mode == 1))
    {
      g.drawRect(this.model.barX, this.model.barY, this.model.barWidth, this.model.barHeight);
      // The fill grows one pixel per frame and wraps to 0 once past barWidth - 8, so a 230 wide
      // bar cycles through offsets 0 to 222.
      this.model.barOffset += 1;
      g.setColor(-1);
      if (this.model.barOffset > this.model.barWidth - 8)
        this.model.barOffset = 0;
      int fillX = this.model.barX + 4;
      int fillY = this.model.barY + (this.model.barHeight - this.model.lineHeight) / 2;
      int barFill = this.model.barOffset;
      int fillHeight = this.model.lineHeight;
      // The clip keeps the gradient lines inside the filled part of the bar; it is reset to the
      // full screen afterwards.
      g.setClip(fillX, fillY, barFill, fillHeight);
      g.setColor(0);
      g.fillRect(fillX, fillY, barFill, fillHeight);
      // grey gradient, darker towards the bottom
      int step = 200 / fillHeight;
      // The step is integer: lineHeight 16 gives 12, so the 17 rows drawn (the loop includes the
      // last row) shade from 200 down to 8.
      int shade = 200;
      for (int y = fillY; y <= fillY + fillHeight; y++)
      {
        g.setColor(shade, shade, shade);
        g.drawLine(fillX, y, fillX + barFill, y);
        shade -= step;
      }
      g.setClip(0, 0, this.model.width, this.model.height);
      // When the bar shows, its height plus 2 is taken from the text area before updateScroll
      // runs.
      barSpace = this.model.barHeight + 2;
    }
    this.model.viewHeight -= barSpace;
    this.model.updateScroll();
    g.setFont(this.model.font);
    g.setColor(268435455);
    int lineIndex = this.scrollIndex;
    int y = 3;
    int drawn = 0;
    // Draws up to visibleLines + 1 lines starting at scrollIndex, each anchored at its bottom, so
    // line k (counting from 1) ends at y = 3 + k*(lineHeight + 2).
    while (this.model.lines != null)
    {
      if (lineIndex >= this.model.lines.length)
        break;
      if (drawn > this.model.visibleLines)
        break;
      g.drawString(this.model.lines[lineIndex], this.model.width >> 1, y = y + this.model.lineHeight + 2, Graphics.BOTTOM | Graphics.HCENTER);
      lineIndex += 1;
      drawn += 1;
    }
    if (this.model.scrollable)
    {
      g.setColor(0);
      int centerX = this.model.width >> 1;
      // The left arrow shows when lines are hidden above the first one drawn.
      if (this.scrollIndex > 0)
        g.fillTriangle(centerX - this.model.lineHeight / 2, this.model.height - 1 - this.model.lineHeight, centerX - this.model.lineHeight, this.model.height - 1, centerX, this.model.height - 1);
      // With 20 lines, 14 visible and scrollIndex 5, this gives 20 - 19 - 1 = 0, so no arrow
      // shows; index 19, the last line, was drawn.
      if (this.model.lineCount - (this.scrollIndex + this.model.visibleLines) - 1 > 0)
        g.fillTriangle(centerX + 1, this.model.height - 1 - this.model.lineHeight, centerX + 1 - this.model.lineHeight, this.model.height - 1 - this.model.lineHeight, centerX + this.model.lineHeight / 2, this.model.height);
    }
    g.setFont(this.model.font);
  }

  /**
   * Loops until the dialog's running flag is false; each pass only requests a repaint, and an
   * interrupted sleep is ignored.
   */
  public final void run()
  {
    while (this.model.running)
    {
      repaint();
      try
      {
        Thread.sleep(10L);
      }
      catch (InterruptedException ignored)
      {
      }
    }
  }

  protected final void keyPressed(int keyCode)
  {
    // Every key code is stored in lastKey, whether or not it scrolls.
    this.model.lastKey = keyCode;
    if (this.model.scrollable)
    {
      if (keyCode == this.model.keyUp)
      {
        if (this.scrollIndex > 0)
          this.scrollIndex -= 1;
      }
      else if ((keyCode == this.model.keyDown) && (this.scrollIndex < this.model.lineCount - this.model.visibleLines - 1))
      {
        this.scrollIndex += 1;
      }
    }
  }

  public final void pointerPressed(int x, int y)
  {
    // Only touches in the softkey row count. A label's width plus 20 pixels on the left maps to
    // keyLeft, and on the right to keyRight. Between them, the left half scrolls up and the right
    // half down.
    if (y > this.model.touchTop)
    {
      if (x < this.model.measureWidth(this.model.confirmLabels[this.model.mode][this.model.selection]) + 20)
      {
        keyPressed(this.model.keyLeft);
        return;
      }
      if (x > this.model.width - this.model.measureWidth(this.model.cancelLabels[this.model.mode][this.model.selection]) - 20)
      {
        keyPressed(this.model.keyRight);
        return;
      }
      if (x <= this.model.width >> 1)
      {
        keyPressed(this.model.keyUp);
        return;
      }
      if (x > this.model.width >> 1)
        keyPressed(this.model.keyDown);
    }
  }
}
