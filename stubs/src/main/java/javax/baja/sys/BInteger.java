// Stand-in for Niagara's javax.baja.sys.BInteger: a int value.
package javax.baja.sys;

import java.io.IOException;

public final class BInteger extends BSimple {
  public static final BInteger DEFAULT = new BInteger(0);
  public static final Type TYPE = Sys.loadType(BInteger.class);

  private final int value;

  private BInteger(int value) {
    this.value = value;
  }

  public static BInteger make(int v) {
    return v == 0 ? DEFAULT : new BInteger(v);
  }

  public int getInt() {
    return value;
  }

  @Override
  public String encodeToString() {
    return Integer.toString(value);
  }

  @Override
  public BInteger decodeFromString(String s) throws IOException {
    try {
      return make(Integer.parseInt(s.trim()));
    } catch (NumberFormatException e) {
      throw new IOException("Not a int: " + s);
    }
  }
}
