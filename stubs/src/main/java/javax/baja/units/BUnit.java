// Stand-in for Niagara's javax.baja.units.BUnit: a unit of measure (name and symbol).
package javax.baja.units;

import java.io.IOException;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Only a name and a symbol here; Niagara's BUnit also holds a dimension, scale and offset for unit
 * conversion.
 */
public final class BUnit extends BSimple {
  public static final BUnit DEFAULT = new BUnit("null", "");
  public static final Type TYPE = Sys.loadType(BUnit.class);

  private final String name;
  private final String symbol;

  private BUnit(String name, String symbol) {
    this.name = name;
    this.symbol = symbol;
  }

  static BUnit make(String name, String symbol) {
    return new BUnit(name, symbol);
  }

  @Override
  public String encodeToString() {
    return name + ';' + symbol;
  }

  @Override
  public BUnit decodeFromString(String s) throws IOException {
    int i = s.indexOf(';');
    if (i < 0) {
      throw new IOException("Bad unit: " + s);
    }
    return new BUnit(s.substring(0, i), s.substring(i + 1));
  }
}
