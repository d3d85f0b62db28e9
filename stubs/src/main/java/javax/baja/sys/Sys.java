// Stand-in for Niagara's javax.baja.sys.Sys: type registry, the running station, services, auditor and licences.
package javax.baja.sys;

import com.tridium.sys.MemoryAuditor;
import com.tridium.sys.ModuleTypes;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.baja.license.LicenseManager;
import javax.baja.security.Auditor;

public final class Sys {
  private static final Map<Class<?>, Type> TYPES = new ConcurrentHashMap<>();
  private static volatile BStation station;
  private static final LicenseManager LICENSES = new LicenseManager();

  private Sys() {
  }

  /** Type of a class: module and name from its module-types.properties entry, else baja:<SimpleName minus B>. */
  public static Type loadType(Class<?> cls) {
    Type t = TYPES.get(cls);
    if (t != null) {
      return t;
    }
    String[] entry = ModuleTypes.byClass().get(cls.getName());
    if (entry == null) {
      String n = cls.getSimpleName();
      if (n.length() > 1 && n.charAt(0) == 'B' && Character.isUpperCase(n.charAt(1))) {
        n = n.substring(1);
      }
      entry = new String[] {"baja", n};
    }
    Type made = new Type(cls, entry[0], entry[1]);
    t = TYPES.putIfAbsent(cls, made);
    return t != null ? t : made;
  }

  /** Type for a "module:Name" spec listed in a module-types.properties resource. */
  public static Type getType(String typeSpec) {
    String cls = ModuleTypes.bySpec().get(typeSpec);
    if (cls == null) {
      ModuleTypes.reload();
      cls = ModuleTypes.bySpec().get(typeSpec);
    }
    if (cls == null) {
      throw new BajaRuntimeException("Type not found: " + typeSpec);
    }
    try {
      return loadType(ModuleTypes.load(cls));
    } catch (ClassNotFoundException e) {
      throw new BajaRuntimeException("Type not found: " + typeSpec, e);
    }
  }

  public static boolean isStation() {
    return station != null;
  }

  public static BStation getStation() {
    return station;
  }

  static synchronized void setStation(BStation s) {
    if (s != null && station != null && station != s) {
      throw new IllegalStateException("A station is already running: " + station.getStationName());
    }
    station = s;
  }

  /** First service under the running station's Services container that serves a type that is(type). */
  public static BComponent getService(Type type) throws ServiceNotFoundException {
    BStation s = station;
    BValue services = s == null ? null : s.get("Services");
    BComponent found = services instanceof BComponent ? findService((BComponent) services, type) : null;
    if (found == null) {
      throw new ServiceNotFoundException(String.valueOf(type));
    }
    return found;
  }

  private static BComponent findService(BComponent c, Type type) {
    for (BComponent k : c.getChildComponents()) {
      if (k instanceof BIService) {
        Type[] served = ((BIService) k).getServiceTypes();
        for (Type t : served == null ? new Type[0] : served) {
          if (t != null && t.is(type)) {
            return k;
          }
        }
      }
      BComponent deeper = findService(k, type);
      if (deeper != null) {
        return deeper;
      }
    }
    return null;
  }

  /** Auditor that logs the events. */
  public static Auditor getAuditor() {
    return MemoryAuditor.INSTANCE;
  }

  public static LicenseManager getLicenseManager() {
    return LICENSES;
  }
}
