/*
 * Keeps a copy of a backdrop image, plus scroll and anchor values that turn world coordinates into
 * screen ones. setup resets the offsets and, for types 0 to 5 and 9, copies the image into a new
 * mutable buffer; other types leave buffer as it was. Type 1 pads the copy to 320 rows over a
 * solid fill, and type 9 narrows scrollWidth to one image width and sets centerX to 0. adjustX and
 * adjustY subtract centerX and anchorY. scrollX and scrollWidth are static, so all instances share
 * them and each setup overwrites them.
 */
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

  public final void setup(Image image, int unused, byte newType, boolean newActive)
  {
    this.type = newType;
    this.active = newActive;
    scrollX = 0;
    scrollWidth = (image.getWidth() * 2);
    this.posX = 0;
    // For a 180 wide image, scrollWidth is 360, maxScroll is 360 - 240 = 120 and centerX is 60.
    this.maxScroll = (scrollWidth - 240);
    this.centerX = (this.maxScroll / 2);
    this.anchorY = 0;
    this.lastY = 0;
    Graphics graphics;
    switch (this.type)
    {
    case 0:
      this.buffer = Image.createImage(image.getWidth(), image.getHeight());
      graphics = this.buffer.getGraphics();
      graphics.drawImage(image, 0, 0, 0);
      return;
    case 1:
      // The fill covers 180 by 320, which is the full buffer only when the image is 180 wide.
      this.buffer = Image.createImage(image.getWidth(), 320);
      graphics = this.buffer.getGraphics();
      graphics.setColor(3807746);
      graphics.fillRect(0, 0, 180, 320);
      graphics.drawImage(image, 0, 0, 0);
      return;
    case 2:
      this.buffer = Image.createImage(image.getWidth(), image.getHeight());
      graphics = this.buffer.getGraphics();
      graphics.drawImage(image, 0, 0, 0);
      return;
    case 3:
      this.buffer = Image.createImage(image.getWidth(), image.getHeight());
      graphics = this.buffer.getGraphics();
      graphics.drawImage(image, 0, 0, 0);
      return;
    case 4:
      this.buffer = Image.createImage(image.getWidth(), image.getHeight());
      graphics = this.buffer.getGraphics();
      graphics.drawImage(image, 0, 0, 0);
      return;
    case 5:
      this.buffer = Image.createImage(image.getWidth(), image.getHeight());
      graphics = this.buffer.getGraphics();
      graphics.drawImage(image, 0, 0, 0);
      return;
    case 9:
      this.buffer = Image.createImage(image.getWidth(), image.getHeight());
      graphics = this.buffer.getGraphics();
      graphics.drawImage(image, 0, 0, 0);
      scrollWidth = image.getWidth();
      this.centerX = 0;
      break;
    }
  }

  public final void setOverlay(Image image, int y)
  {
    // The overlay and its y are only replaced while active is set.
    if (this.active)
    {
      this.overlay = image;
      this.overlayY = y;
    }
  }

  public final int adjustX(int x)
  {
    return x - this.centerX;
  }

  public final int adjustY(int y)
  {
    return y - this.anchorY;
  }
}
