// Stand-in for Niagara's javax.baja.units.UnitDatabase: units by name (symbol known for the few used, else the name).
package javax.baja.units;

import java.util.Map;

public final class UnitDatabase {
  private static final Map<String, String> SYMBOLS = Map.of("day", "d", "megabyte", "MB", "millisecond", "ms", "byte", "B");

  private UnitDatabase() {
  }

  public static BUnit getUnit(String name) {
    return BUnit.make(name, SYMBOLS.getOrDefault(name, name));
  }
}
