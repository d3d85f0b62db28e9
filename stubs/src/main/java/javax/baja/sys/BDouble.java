// Stand-in for Niagara's javax.baja.sys.BDouble: a double value.
package javax.baja.sys;

import java.io.IOException;

public final class BDouble extends BSimple {
  public static final BDouble DEFAULT = new BDouble(0);
  public static final Type TYPE = Sys.loadType(BDouble.class);

  private final double value;

  private BDouble(double value) {
    this.value = value;
  }

  public static BDouble make(double v) {
    return v == 0 && 1 / v > 0 ? DEFAULT : new BDouble(v);
  }

  public double getDouble() {
    return value;
  }

  @Override
  public String encodeToString() {
    return Double.toString(value);
  }

  @Override
  public BDouble decodeFromString(String s) throws IOException {
    try {
      return make(Double.parseDouble(s.trim()));
    } catch (NumberFormatException e) {
      throw new IOException("Not a double: " + s);
    }
  }
}
