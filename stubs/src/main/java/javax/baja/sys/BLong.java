// Stand-in for Niagara's javax.baja.sys.BLong: a long value.
package javax.baja.sys;

import java.io.IOException;

public final class BLong extends BSimple {
  public static final BLong DEFAULT = new BLong(0);
  public static final Type TYPE = Sys.loadType(BLong.class);

  private final long value;

  private BLong(long value) {
    this.value = value;
  }

  public static BLong make(long v) {
    return v == 0 ? DEFAULT : new BLong(v);
  }

  public long getLong() {
    return value;
  }

  @Override
  public String encodeToString() {
    return Long.toString(value);
  }

  @Override
  public BLong decodeFromString(String s) throws IOException {
    try {
      return make(Long.parseLong(s.trim()));
    } catch (NumberFormatException e) {
      throw new IOException("Not a long: " + s);
    }
  }
}
