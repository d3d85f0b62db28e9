// Stand-in for Niagara's javax.baja.sys.BBoolean: true/false value.
package javax.baja.sys;

import java.io.IOException;

public final class BBoolean extends BSimple {
  public static final BBoolean TRUE = new BBoolean(true);
  public static final BBoolean FALSE = new BBoolean(false);
  public static final BBoolean DEFAULT = FALSE;
  public static final Type TYPE = Sys.loadType(BBoolean.class);

  private final boolean value;

  private BBoolean(boolean value) {
    this.value = value;
  }

  public static BBoolean make(boolean b) {
    return b ? TRUE : FALSE;
  }

  public boolean getBoolean() {
    return value;
  }

  @Override
  public String encodeToString() {
    return String.valueOf(value);
  }

  @Override
  public BBoolean decodeFromString(String s) throws IOException {
    if ("true".equalsIgnoreCase(s.trim())) {
      return TRUE;
    }
    if ("false".equalsIgnoreCase(s.trim())) {
      return FALSE;
    }
    throw new IOException("Not a boolean: " + s);
  }
}
