// Stand-in for Niagara's javax.baja.util.BWsAnnotation: wire-sheet position and size of a component.
package javax.baja.util;

import java.io.IOException;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BWsAnnotation extends BSimple {
  public static final BWsAnnotation DEFAULT = new BWsAnnotation(0, 0, 0, 0);
  public static final Type TYPE = Sys.loadType(BWsAnnotation.class);

  public final int p;
  public final int q;
  public final int wixelWidth;
  public final int wixelHeight;

  private BWsAnnotation(int p, int q, int w, int h) {
    this.p = p;
    this.q = q;
    this.wixelWidth = w;
    this.wixelHeight = h;
  }

  public static BWsAnnotation make(int p, int q, int w, int h) {
    return new BWsAnnotation(p, q, w, h);
  }

  @Override
  public String encodeToString() {
    return p + "," + q + "," + wixelWidth + "," + wixelHeight;
  }

  @Override
  public BWsAnnotation decodeFromString(String s) throws IOException {
    String[] a = s.split(",");
    try {
      return make(Integer.parseInt(a[0].trim()), Integer.parseInt(a[1].trim()), Integer.parseInt(a[2].trim()), Integer.parseInt(a[3].trim()));
    } catch (RuntimeException e) {
      throw new IOException("Bad annotation: " + s);
    }
  }
}
