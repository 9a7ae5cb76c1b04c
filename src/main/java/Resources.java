import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the MIDlet's resources: resource N is the file named N at the root of the jar.
 */
public class Resources {
  /** the picture made from resource id */
  public Image image(int id) {
    byte data[] = bytes(id);
    return Image.createImage(data, 0, data.length);
  }
  /** the bytes of resource id, or null when it cannot be read */
  public byte[] bytes(int id) {
    try {
      InputStream in = getClass().getResourceAsStream("/" + id);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte buffer[] = new byte[1024];
      for(int n = in.read(buffer); n > 0; n = in.read(buffer)) out.write(buffer, 0, n);
      in.close();
      return out.toByteArray();
    } catch(Exception e) {
      return null;
    }
  }
}
