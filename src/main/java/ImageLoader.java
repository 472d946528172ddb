/*
 * Loads the game's images into fields of GameMidlet.instance.game, one asset or set per numeric
 * key. loadImages runs two switch statements in turn, each in its own try block, so an IOException
 * in the first is printed and the second still runs. The first covers keys 0 to 39 and the second
 * 39 to 94; listed keys with no load do nothing, and other keys match neither. Images from .dat
 * resources pass through readResource, which adjusts five bytes before Image.createImage decodes
 * them; the rest load directly as PNG resources.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader
{
  public final void loadImages(byte key)
  {
    try
    {
      byte[] data;
      Graphics graphics;
      switch (key)
      {
      // Keys 2 and 3 decode the same covermenu data into two separate fields.
      case 2:
        data = readResource("/cover/covermenu");
        GameMidlet.instance.game.cgBackground = Image.createImage(data, 0, data.length);
        break;
      case 3:
        data = readResource("/cover/covermenu");
        GameMidlet.instance.game.menuBackground = Image.createImage(data, 0, data.length);
        break;
      case 4:
        data = readResource("/choose/choose_back");
        GameMidlet.instance.game.menuPanel = Image.createImage(data, 0, data.length);
        break;
      case 0:
        Image.createImage("/logo/logo_c.png");
        break;
      case 5:
        GameMidlet.instance.game.arrowSheet = Image.createImage("/choose/choose_arrow.png");
        break;
      case 6:
        // Keys 6 and 19 load the same choose_face.png into two different fields.
        GameMidlet.instance.game.roleCards = Image.createImage("/choose/choose_face.png");
        break;
      case 7:
        GameMidlet.instance.game.frameImage = Image.createImage("/choose/choose_face_backbox.png");
        break;
      case 8:
        GameMidlet.instance.game.randomIcon = Image.createImage("/choose/choose_random.png");
        break;
      case 9:
        GameMidlet.instance.game.preview0 = Image.createImage("/choose/choose_map1.png");
        break;
      case 10:
        GameMidlet.instance.game.preview1 = Image.createImage("/choose/choose_map2.png");
        break;
      case 11:
        GameMidlet.instance.game.preview2 = Image.createImage("/choose/choose_map3.png");
        break;
      case 12:
        GameMidlet.instance.game.preview3 = Image.createImage("/choose/choose_map4.png");
        break;
      case 13:
        GameMidlet.instance.game.preview4 = Image.createImage("/choose/choose_map5.png");
        break;
      case 14:
        // Key 14 makes a mutable 180 by 137 image and fills it with colour 0 across its whole
        // size.
        GameMidlet.instance.game.extraImage = Image.createImage(180, 137);
        graphics = GameMidlet.instance.game.extraImage.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameMidlet.instance.game.extraImage.getWidth(), GameMidlet.instance.game.extraImage.getHeight());
        break;
      case 15:
        GameMidlet.instance.game.pipIcon = Image.createImage("/choose/choose_lanterns.png");
        break;
      case 16:
        GameMidlet.instance.game.selectionSheet = Image.createImage("/choose/choose_fonts1.png");
        break;
      case 17:
        GameMidlet.instance.game.titleText = Image.createImage("/choose/choose_fonts2.png");
        break;
      case 18:
        GameMidlet.instance.game.tileImage = Image.createImage("/loading/loading.png");
        break;
      case 19:
        GameMidlet.instance.game.portraitImage = Image.createImage("/choose/choose_face.png");
        break;
      case 20:
        GameMidlet.instance.game.shadowImage = Image.createImage("/ui/ui_shadow.png");
        break;
      case 21:
        GameMidlet.instance.game.hudBar = Image.createImage("/ui/ui_hp.png");
        break;
      case 22:
        GameMidlet.instance.game.winMark = Image.createImage("/ui/ui_win.png");
        break;
      case 23:
        GameMidlet.instance.game.timerDigits = Image.createImage("/ui/ui_num99.png");
        break;
      case 24:
        GameMidlet.instance.game.numberSheet = Image.createImage("/ui/ui_numhit.png");
        break;
      case 25:
        GameMidlet.instance.game.scoreWords = Image.createImage("/ui/ui_score_word.png");
        break;
      case 26:
        GameMidlet.instance.game.numberGlyphs = Image.createImage("/ui/ui_score_number.png");
        break;
      case 27:
        // Key 27 falls through into the empty cases below, which end the switch, so it loads only
        // this one image.
        GameMidlet.instance.game.hitWord = Image.createImage("/ui/ui_wordhit.png");
      case 1:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    try
    {
      byte[] data;
      Graphics graphics;
      switch (key)
      {
      case 41:
        // Keys 41 to 45 each replace the single stageMap field, so only the last map loaded is
        // kept.
        data = readResource("/map/nokia/map1");
        GameMidlet.instance.game.stageMap = Image.createImage(data, 0, data.length);
        break;
      case 42:
        data = readResource("/map/nokia/map2");
        GameMidlet.instance.game.stageMap = Image.createImage(data, 0, data.length);
        break;
      case 43:
        data = readResource("/map/nokia/map3");
        GameMidlet.instance.game.stageMap = Image.createImage(data, 0, data.length);
        break;
      case 44:
        data = readResource("/map/nokia/map4");
        GameMidlet.instance.game.stageMap = Image.createImage(data, 0, data.length);
        break;
      case 45:
        data = readResource("/map/nokia/map5");
        GameMidlet.instance.game.stageMap = Image.createImage(data, 0, data.length);
        break;
      case 46:
        // Keys 46 and 47 share floorImage in the same way.
        GameMidlet.instance.game.floorImage = Image.createImage("/map/nokia/map_front1.png");
        break;
      case 47:
        GameMidlet.instance.game.floorImage = Image.createImage("/map/nokia/map_front2.png");
        break;
      case 48:
        GameMidlet.instance.game.sparkSheet = Image.createImage("/eff/eff_lightning.png");
        break;
      case 49:
        GameMidlet.instance.game.effectSheet = Image.createImage("/eff/eff_other.png");
        break;
      case 50:
        GameMidlet.instance.game.bannerImage = Image.createImage("/eff/eff_guanyu.png");
        break;
      // Key 40 gives stageMap a plain 120 by 320 image filled with colour 0 instead of map data.
      case 40:
        GameMidlet.instance.game.stageMap = Image.createImage(120, 320);
        graphics = GameMidlet.instance.game.stageMap.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 120, 320);
        break;
      case 80:
        // Keys 80 to 84 each load one role sheet into its own field.
        data = readResource("/role/nokia/role_mm_main");
        GameMidlet.instance.game.mmActorAni = Image.createImage(data, 0, data.length);
        break;
      case 81:
        data = readResource("/role/nokia/role_gg_main");
        GameMidlet.instance.game.ggActorAni = Image.createImage(data, 0, data.length);
        break;
      case 82:
        data = readResource("/role/nokia/role_red_main");
        GameMidlet.instance.game.redActorAni = Image.createImage(data, 0, data.length);
        break;
      case 83:
        data = readResource("/role/nokia/role_white_main");
        GameMidlet.instance.game.whiteActorAni = Image.createImage(data, 0, data.length);
        break;
      case 84:
        data = readResource("/role/nokia/role_yellow_main");
        GameMidlet.instance.game.yellowActorAni = Image.createImage(data, 0, data.length);
        break;
      case 85:
        // Keys 85 to 89 set the first slot's effect and skill images for one role; each key
        // replaces both images of that slot.
        GameMidlet.instance.game.hitEffect1 = Image.createImage("/eff/eff_other_mm.png");
        GameMidlet.instance.game.nameplate1 = Image.createImage("/eff/eff_skill_mm.png");
        break;
      case 86:
        GameMidlet.instance.game.hitEffect1 = Image.createImage("/eff/eff_other_gg.png");
        GameMidlet.instance.game.nameplate1 = Image.createImage("/eff/eff_skill_gg.png");
        break;
      case 87:
        GameMidlet.instance.game.hitEffect1 = Image.createImage("/eff/eff_other_red.png");
        GameMidlet.instance.game.nameplate1 = Image.createImage("/eff/eff_skill_red.png");
        break;
      case 88:
        GameMidlet.instance.game.hitEffect1 = Image.createImage("/eff/eff_other_white.png");
        GameMidlet.instance.game.nameplate1 = Image.createImage("/eff/eff_skill_white.png");
        break;
      case 89:
        GameMidlet.instance.game.hitEffect1 = Image.createImage("/eff/eff_other_yellow.png");
        GameMidlet.instance.game.nameplate1 = Image.createImage("/eff/eff_skill_yellow.png");
        break;
      case 90:
        // Keys 90 to 94 load the same files as 85 to 89 into the second slot.
        GameMidlet.instance.game.hitEffect2 = Image.createImage("/eff/eff_other_mm.png");
        GameMidlet.instance.game.nameplate2 = Image.createImage("/eff/eff_skill_mm.png");
        break;
      case 91:
        GameMidlet.instance.game.hitEffect2 = Image.createImage("/eff/eff_other_gg.png");
        GameMidlet.instance.game.nameplate2 = Image.createImage("/eff/eff_skill_gg.png");
        break;
      case 92:
        GameMidlet.instance.game.hitEffect2 = Image.createImage("/eff/eff_other_red.png");
        GameMidlet.instance.game.nameplate2 = Image.createImage("/eff/eff_skill_red.png");
        break;
      case 93:
        GameMidlet.instance.game.hitEffect2 = Image.createImage("/eff/eff_other_white.png");
        GameMidlet.instance.game.nameplate2 = Image.createImage("/eff/eff_skill_white.png");
        break;
      case 94:
        GameMidlet.instance.game.hitEffect2 = Image.createImage("/eff/eff_other_yellow.png");
        // Key 94 falls through into the empty group below and so ends the switch.
        GameMidlet.instance.game.nameplate2 = Image.createImage("/eff/eff_skill_yellow.png");
      case 39:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
      case 62:
      case 63:
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      case 69:
      case 70:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
      case 77:
      case 78:
      case 79:
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Reads path plus .dat whole and returns it with bytes 26 to 30 adjusted. The result is null
   * when the resource is missing or any exception is caught, which includes data shorter than 31
   * bytes.
   */
  private byte[] readResource(String path)
  {
    // getResourceAsStream gives null for a missing resource, and the check below turns that into a
    // null result.
    InputStream in = getClass().getResourceAsStream(path + ".dat");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] chunk = new byte[255];
    try
    {
      if (in != null)
      {
        int i;
        // Copies 255 bytes at a time until read reports end of stream.
        while ((i = in.read(chunk, 0, chunk.length)) > 0)
          out.write(chunk, 0, i);
        byte[] data = out.toByteArray();
        in.close();
        // bytes 26..30 are stored one higher than the real image data
        i = 26;
        while (i < 31)
        {
          // Byte arithmetic wraps: a stored 0x50 becomes 0x4F, and a stored 0 becomes -1.
          data[i] = (byte)(data[i] - 1);
          i += 1;
        }
        return data;
      }
      return null;
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
