// Stand-in for Niagara's javax.baja.naming.BOrd: an object address; resolves slot paths and handles in the running station.
package javax.baja.naming;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BOrd extends BSimple {
  public static final BOrd NULL = new BOrd("null");
  public static final BOrd DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BOrd.class);

  private final String ord;

  private BOrd(String ord) {
    this.ord = ord;
  }

  /** null, "" and "null" give NULL. */
  public static BOrd make(String s) {
    if (s == null || s.trim().isEmpty() || s.trim().equals("null")) {
      return NULL;
    }
    return new BOrd(s.trim());
  }

  public boolean isNull() {
    return this == NULL || ord.equals("null");
  }

  public BOrd relativizeToSession() {
    return this;
  }

  /**
   * Resolves "station:|slot:/a/b", "slot:/a/b", "slot:a/b" (relative to base), "station:|h:x" and "h:x"
   * (an optional "local:|" in front) against the running station, or the station that holds base.
   */
  public BObject get(BObject base) {
    if (isNull()) {
      throw new NullOrdException("null ord");
    }
    String s = ord;
    if (s.startsWith("local:|")) {
      s = s.substring(7);
    }
    BStation station = stationOf(base);
    BObject at = base;
    if (s.startsWith("station:")) {
      s = s.substring(8);
      s = s.startsWith("|") ? s.substring(1) : s;
      at = station;
      if (s.isEmpty()) {
        return need(at);
      }
    }
    if (s.startsWith("h:")) {
      BComponent c = station == null ? null : station.lookupHandle(s.substring(2));
      return need(c);
    }
    // This stub resolves only the station:, slot: and h: schemes, after an optional local:|
    // prefix, and throws SyntaxException for any other scheme, whereas Niagara's ords also resolve
    // further schemes such as file: and bql:.
    if (!s.startsWith("slot:")) {
      throw new SyntaxException("Unsupported ord: " + ord);
    }
    String path = s.substring(5);
    if (path.startsWith("/")) {
      at = station;
    }
    need(at);
    for (String name : new SlotPath(path).getNames()) {
      BValue v = at instanceof BComplex ? ((BComplex) at).get(name) : null;
      if (v == null) {
        throw new UnresolvedException(ord);
      }
      at = v;
    }
    return at;
  }

  private BObject need(BObject o) {
    if (o == null) {
      throw new UnresolvedException(ord);
    }
    return o;
  }

  private static BStation stationOf(BObject base) {
    if (base instanceof BComplex) {
      BComplex root = (BComplex) base;
      while (root.getParent() != null) {
        root = root.getParent();
      }
      if (root instanceof BStation) {
        return (BStation) root;
      }
    }
    return Sys.getStation();
  }

  @Override
  public String encodeToString() {
    return ord;
  }

  @Override
  public BOrd decodeFromString(String s) {
    return make(s);
  }
}
