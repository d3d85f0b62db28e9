// Stand-in for Niagara's javax.baja.sys.BModule: a module, known here only by name.
package javax.baja.sys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BModule extends BObject {
  private static final Map<String, BModule> MODULES = new ConcurrentHashMap<>();
  private final String name;

  private BModule(String name) {
    this.name = name;
  }

  static BModule of(String name) {
    return MODULES.computeIfAbsent(name, BModule::new);
  }

  public String getModuleName() {
    return name;
  }

  @Override
  public String toString(Context cx) {
    return name;
  }
}
