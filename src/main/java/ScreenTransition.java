import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenTransition
{
  public Image overlay;
  public int overlayY;
  public int posX;
  public int maxScroll;
  public boolean active;
  public int centerX;
  public static int scrollWidth;
  public byte type;
  public int lastY;
  public Image buffer;
  public static int scrollX;
  public int anchorY;
  public int lastX;
  public int lastScrollX;
  // Where the backdrop is drawn this frame.
  public int offsetX;
  public int offsetY;

  /**
   * scrollX and scrollWidth are static, so setup resets them for every instance. Example: a
   * 180-wide image gives scrollWidth 360, maxScroll 120 and centerX 60.
   */
  public final void setup(Image paramImage, int paramInt, byte paramByte, boolean paramBoolean)
  {
    this.type = paramByte;
    this.active = paramBoolean;
    scrollX = 0;
    scrollWidth = (paramImage.getWidth() * 2);
    this.posX = 0;
    this.maxScroll = (scrollWidth - 240);
    this.centerX = (this.maxScroll / 2);
    this.anchorY = 0;
    this.lastY = 0;
    Graphics graphics;
    // Types 6–8 and types above 9 leave buffer as it was.
    switch (this.type)
    {
    case 0:
      this.buffer = Image.createImage(paramImage.getWidth(), paramImage.getHeight());
      graphics = this.buffer.getGraphics();
      graphics.drawImage(paramImage, 0, 0, 0);
      return;
    case 1:
      // The buffer is 320 high whatever the image height. A 180×320 area is filled with a fixed
      // colour first, so space below a shorter image shows that colour instead of white.
      this.buffer = Image.createImage(paramImage.getWidth(), 320);
      graphics = this.buffer.getGraphics();
      graphics.setColor(3807746);
      graphics.fillRect(0, 0, 180, 320);
      graphics.drawImage(paramImage, 0, 0, 0);
      return;
    case 2:
      this.buffer = Image.createImage(paramImage.getWidth(), paramImage.getHeight());
      graphics = this.buffer.getGraphics();
      graphics.drawImage(paramImage, 0, 0, 0);
      return;
    case 3:
      this.buffer = Image.createImage(paramImage.getWidth(), paramImage.getHeight());
      graphics = this.buffer.getGraphics();
      graphics.drawImage(paramImage, 0, 0, 0);
      return;
    case 4:
      this.buffer = Image.createImage(paramImage.getWidth(), paramImage.getHeight());
      graphics = this.buffer.getGraphics();
      graphics.drawImage(paramImage, 0, 0, 0);
      return;
    case 5:
      this.buffer = Image.createImage(paramImage.getWidth(), paramImage.getHeight());
      graphics = this.buffer.getGraphics();
      graphics.drawImage(paramImage, 0, 0, 0);
      return;
    case 9:
      this.buffer = Image.createImage(paramImage.getWidth(), paramImage.getHeight());
      graphics = this.buffer.getGraphics();
      graphics.drawImage(paramImage, 0, 0, 0);
      // Type 9 scrolls over the single image width and centres at 0, so adjustX returns x
      // unchanged. maxScroll keeps the doubled-width value.
      scrollWidth = paramImage.getWidth();
      this.centerX = 0;
      break;
    }
  }

  public final void setOverlay(Image paramImage, int paramInt)
  {
    // Calls made while inactive are ignored, and the previous overlay stays.
    if (this.active)
    {
      this.overlay = paramImage;
      this.overlayY = paramInt;
    }
  }

  public final int adjustX(int paramInt)
  {
    return paramInt - this.centerX;
  }

  public final int adjustY(int paramInt)
  {
    return paramInt - this.anchorY;
  }
}
