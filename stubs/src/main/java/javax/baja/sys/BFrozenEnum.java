// Stand-in for Niagara's javax.baja.sys.BFrozenEnum: enum of singleton instances; tag = name of the static field holding it.
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BFrozenEnum extends BSimple {
  private static final Map<Class<?>, Map<String, BFrozenEnum>> RANGES = new ConcurrentHashMap<>();

  private final int ordinal;

  protected BFrozenEnum(int ordinal) {
    this.ordinal = ordinal;
  }

  /** tag -> instance, from the public static final fields of the enum's class (DEFAULT skipped). */
  private static Map<String, BFrozenEnum> range(Class<?> c) {
    Map<String, BFrozenEnum> r = RANGES.get(c);
    if (r != null) {
      return r;
    }
    r = new java.util.LinkedHashMap<>();
    boolean complete = true;
    for (Field f : c.getDeclaredFields()) {
      int m = f.getModifiers();
      if (!Modifier.isStatic(m) || !Modifier.isPublic(m) || !Modifier.isFinal(m) || !c.isAssignableFrom(f.getType())
          || f.getName().equals("DEFAULT")) {
        continue;
      }
      try {
        Object v = f.get(null);
        if (v == null) {
          complete = false;
        } else if (!r.containsValue(v)) {
          r.put(f.getName(), (BFrozenEnum) v);
        }
      } catch (IllegalAccessException e) {
        complete = false;
      }
    }
    if (complete) {
      RANGES.put(c, r);
    }
    return r;
  }

  protected static BFrozenEnum makeFrom(Class<?> c, String tag) {
    BFrozenEnum e = range(c).get(tag);
    if (e == null) {
      throw new InvalidEnumException(tag + " is not a tag of " + c.getSimpleName());
    }
    return e;
  }

  protected static BFrozenEnum makeFrom(Class<?> c, int ordinal) {
    for (BFrozenEnum e : range(c).values()) {
      if (e.ordinal == ordinal) {
        return e;
      }
    }
    throw new InvalidEnumException(ordinal + " is not an ordinal of " + c.getSimpleName());
  }

  public int getOrdinal() {
    return ordinal;
  }

  public String getTag() {
    for (Map.Entry<String, BFrozenEnum> e : range(getClass()).entrySet()) {
      if (e.getValue() == this) {
        return e.getKey();
      }
    }
    return Integer.toString(ordinal);
  }

  /**
   * Returns the raw tag and ignores cx, unlike Niagara, which looks the display text up in a
   * lexicon.
   */
  public String getDisplayTag(Context cx) {
    return getTag();
  }

  @Override
  public String encodeToString() {
    return getTag();
  }

  @Override
  public BFrozenEnum decodeFromString(String s) {
    return makeFrom(getClass(), s.trim());
  }

  @Override
  public final boolean equals(Object o) {
    return o == this;
  }

  @Override
  public final int hashCode() {
    return System.identityHashCode(this);
  }
}
