import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that paints a DialogBox and turns keys and touches into scrolling and softkey presses.
 */
public final class GameScreen extends Canvas
  implements Runnable
{
  private DialogBox model;
  private int scrollIndex;

  public GameScreen()
  {
    this.scrollIndex = 0;
  }

  public GameScreen(DialogBox paramDialogBox)
  {
    this.scrollIndex = 0;
    setFullScreenMode(true);
    this.model = paramDialogBox;
  }

  protected final void paint(Graphics paramGraphics)
  {
    int i = 0;
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, this.model.width, this.model.height);
    if (this.model.background != null)
      paramGraphics.drawImage(this.model.background, this.model.width >> 1, this.model.height >> 1, 3);
    paramGraphics.setFont(this.model.font);
    paramGraphics.setColor(-1);
    // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT; mirrored swaps the sides that confirm
    // and cancel appear on.
    paramGraphics.drawString(this.model.confirmLabels[this.model.mode][this.model.selection], this.model.mirrored ? this.model.width - 2 : 2, this.model.height - 2, this.model.mirrored ? 40 : 36);
    paramGraphics.drawString(this.model.cancelLabels[this.model.mode][this.model.selection], this.model.mirrored ? 2 : this.model.width - 2, this.model.height - 2, this.model.mirrored ? 36 : 40);
    // viewHeight is recomputed on every paint from the canvas height, less the bar when it is
    // shown. Example: height 320 and lineHeight 18 give 297, or 269 with a 26-high bar.
    this.model.viewHeight = (this.model.height - (2 + this.model.lineHeight));
    this.model.viewHeight -= 3;
    DialogBox localDialogBox = this.model;
    int k = this.model.viewHeight;
    Graphics localGraphics = paramGraphics;
    if ((this.model.showBar) && (this.model.mode == 1))
    {
      localGraphics.drawRect(this.model.barX, this.model.barY, this.model.barWidth, this.model.barHeight);
      // The bar fill grows by one pixel per paint and wraps back to empty once it passes barWidth
      // - 8.
      this.model.barOffset += 1;
      localGraphics.setColor(-1);
      if (this.model.barOffset > this.model.barWidth - 8)
        this.model.barOffset = 0;
      int m = this.model.barX + 4;
      int j = this.model.barY + (this.model.barHeight - this.model.lineHeight) / 2;
      int barFill = this.model.barOffset;
      int n = this.model.lineHeight;
      localGraphics.setClip(m, j, barFill, n);
      localGraphics.setColor(0);
      localGraphics.fillRect(m, j, barFill, n);
      // grey gradient, darker towards the bottom
      int step = 200 / n;
      int shade = 200;
      for (int y = j; y <= j + n; y++)
      {
        localGraphics.setColor(shade, shade, shade);
        localGraphics.drawLine(m, y, m + barFill, y);
        shade -= step;
      }
      // Restores the full clip so the text drawn below is not cut to the bar area.
      localGraphics.setClip(0, 0, this.model.width, this.model.height);
      i = this.model.barHeight + 2;
    }
    localDialogBox.viewHeight = (k - i);
    // Scroll state is refreshed here because viewHeight has just changed.
    this.model.updateScroll();
    localGraphics = paramGraphics;
    localGraphics.setFont(this.model.font);
    localGraphics.setColor(268435455);
    int i1 = this.scrollIndex;
    i = 3;
    int i2 = 0;
    // Draws up to visibleLines + 1 lines starting at scrollIndex. Anchor 33 is HCENTER|BOTTOM, so
    // line k (counting from 1) ends at y = 3 + k*(lineHeight + 2).
    while (this.model.lines != null)
    {
      if (i1 >= this.model.lines.length)
        break;
      if (i2 > this.model.visibleLines)
        break;
      localGraphics.drawString(this.model.lines[i1], this.model.width >> 1, i = i + this.model.lineHeight + 2, 33);
      i1 += 1;
      i2 += 1;
    }
    if (this.model.scrollable)
    {
      localGraphics.setColor(0);
      i = this.model.width >> 1;
      if (this.scrollIndex > 0)
        localGraphics.fillTriangle(i - this.model.lineHeight / 2, this.model.height - 1 - this.model.lineHeight, i - this.model.lineHeight, this.model.height - 1, i, this.model.height - 1);
      // The down arrow uses the same limit as keyDown in keyPressed, so it shows exactly while one
      // more step down is allowed.
      if (this.model.lineCount - (this.scrollIndex + this.model.visibleLines) - 1 > 0)
        localGraphics.fillTriangle(i + 1, this.model.height - 1 - this.model.lineHeight, i + 1 - this.model.lineHeight, this.model.height - 1 - this.model.lineHeight, i + this.model.lineHeight / 2, this.model.height);
    }
    localGraphics.setFont(this.model.font);
  }

  public final void run()
  {
    // Repaints about every 10 ms until running is cleared; interrupts are ignored.
    while (this.model.running)
    {
      repaint();
      try
      {
        Thread.sleep(10L);
      }
      catch (InterruptedException localInterruptedException)
      {
      }
    }
  }

  protected final void keyPressed(int paramInt)
  {
    // Every key is recorded in lastKey, even one that does not scroll.
    this.model.lastKey = paramInt;
    if (this.model.scrollable)
    {
      // scrollIndex stays within 0..lineCount - visibleLines - 1. Example: 20 lines with 12
      // visible allow 0 to 7.
      if (paramInt == this.model.keyUp)
      {
        if (this.scrollIndex > 0)
          this.scrollIndex -= 1;
      }
      else if ((paramInt == this.model.keyDown) && (this.scrollIndex < this.model.lineCount - this.model.visibleLines - 1))
      {
        this.scrollIndex += 1;
      }
    }
  }

  public final void pointerPressed(int paramInt1, int paramInt2)
  {
    // Only touches in the softkey row count. A label's width plus 20 pixels on the left maps to
    // keyLeft, and on the right to keyRight. Between them, the left half scrolls up and the right
    // half down.
    if (paramInt2 > this.model.touchTop)
    {
      if (paramInt1 < this.model.measureWidth(this.model.confirmLabels[this.model.mode][this.model.selection]) + 20)
      {
        keyPressed(this.model.keyLeft);
        return;
      }
      if (paramInt1 > this.model.width - this.model.measureWidth(this.model.cancelLabels[this.model.mode][this.model.selection]) - 20)
      {
        keyPressed(this.model.keyRight);
        return;
      }
      if (paramInt1 <= this.model.width >> 1)
      {
        keyPressed(this.model.keyUp);
        return;
      }
      if (paramInt1 > this.model.width >> 1)
        keyPressed(this.model.keyDown);
    }
  }
}
