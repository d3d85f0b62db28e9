// Stand-in for Niagara's javax.baja.sys.BIcon: an icon reference (image ord, optionally with an overlay).
package javax.baja.sys;

import java.io.IOException;

public final class BIcon extends BSimple {
  public static final BIcon DEFAULT = new BIcon("");
  public static final Type TYPE = Sys.loadType(BIcon.class);

  private final String ords;

  private BIcon(String ords) {
    this.ords = ords;
  }

  /** A standard framework icon. */
  public static BIcon std(String name) {
    return make("module://icons/x16/" + name);
  }

  public static BIcon make(String ord) {
    return new BIcon(ord);
  }

  public static BIcon make(BIcon base, BIcon overlay) {
    return new BIcon(base.ords + '\n' + overlay.ords);
  }

  @Override
  public String encodeToString() {
    return ords;
  }

  @Override
  public BIcon decodeFromString(String s) throws IOException {
    return new BIcon(s);
  }
}
