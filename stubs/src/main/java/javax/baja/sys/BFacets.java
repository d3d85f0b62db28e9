// Stand-in for Niagara's javax.baja.sys.BFacets: immutable key/value metadata of a slot.
package javax.baja.sys;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BFacets extends BSimple {
  public static final String MULTI_LINE = "multiLine";
  public static final String SECURITY = "security";
  public static final String MIN = "min";
  public static final String MAX = "max";
  public static final String TARGET_TYPE = "targetType";
  public static final String FIELD_EDITOR = "fieldEditor";
  public static final String UX_FIELD_EDITOR = "uxFieldEditor";
  public static final String SHOW_MILLISECONDS = "showMilliseconds";
  public static final String PRECISION = "precision";
  public static final String UNITS = "units";

  public static final BFacets NULL = new BFacets(Collections.emptyMap());
  public static final BFacets DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BFacets.class);

  private final Map<String, BObject> map;

  private BFacets(Map<String, BObject> map) {
    this.map = map;
  }

  public static BFacets make(String key, BObject value) {
    Map<String, BObject> m = new LinkedHashMap<>();
    m.put(key, value);
    return new BFacets(m);
  }

  public static BFacets make(String key, boolean value) {
    return make(key, BBoolean.make(value));
  }

  public static BFacets make(String key, int value) {
    return make(key, BInteger.make(value));
  }

  public static BFacets make(String key, String value) {
    return make(key, BString.make(value));
  }

  /** Union of both; b's value wins for a key in both. */
  public static BFacets make(BFacets a, BFacets b) {
    if (a == null || a.map.isEmpty()) {
      return b == null ? NULL : b;
    }
    if (b == null || b.map.isEmpty()) {
      return a;
    }
    Map<String, BObject> m = new LinkedHashMap<>(a.map);
    m.putAll(b.map);
    return new BFacets(m);
  }

  @Override
  public String encodeToString() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, BObject> e : map.entrySet()) {
      if (sb.length() > 0) {
        sb.append('|');
      }
      BObject v = e.getValue();
      // Values are written bare here, unlike Niagara's encoding, which tags each value with its
      // type (as in i:2).
      sb.append(e.getKey()).append('=').append(v instanceof BSimple ? ((BSimple) v).encodeToString() : String.valueOf(v));
    }
    return sb.toString();
  }

  /** Decodes "key=value|key=value"; values come back as BString. */
  @Override
  public BFacets decodeFromString(String s) throws IOException {
    Map<String, BObject> m = new LinkedHashMap<>();
    for (String part : s.isEmpty() ? new String[0] : s.split("\\|")) {
      int eq = part.indexOf('=');
      if (eq <= 0) {
        throw new IOException("Bad facets: " + s);
      }
      m.put(part.substring(0, eq), BString.make(part.substring(eq + 1)));
    }
    return m.isEmpty() ? NULL : new BFacets(m);
  }
}
