/*
 * Holds two images and an index together.
 */
import javax.microedition.lcdui.Image;

public final class ImageSet
{
  public Image image;
  public int index;
  public Image altImage;
}
