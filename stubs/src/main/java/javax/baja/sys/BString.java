// Stand-in for Niagara's javax.baja.sys.BString: a string value.
package javax.baja.sys;

public final class BString extends BSimple {
  public static final BString DEFAULT = new BString("");
  public static final Type TYPE = Sys.loadType(BString.class);

  private final String value;

  private BString(String value) {
    this.value = value;
  }

  /** null gives DEFAULT (""). */
  public static BString make(String s) {
    return s == null || s.isEmpty() ? DEFAULT : new BString(s);
  }

  public String getString() {
    return value;
  }

  @Override
  public String encodeToString() {
    return value;
  }

  @Override
  public BString decodeFromString(String s) {
    return make(s);
  }
}
