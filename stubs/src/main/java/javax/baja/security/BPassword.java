// Stand-in for Niagara's javax.baja.security.BPassword: a secret string (shown masked).
package javax.baja.security;

import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BPassword extends BSimple {
  public static final BPassword DEFAULT = new BPassword("");
  public static final Type TYPE = Sys.loadType(BPassword.class);

  private final String value;

  private BPassword(String value) {
    this.value = value;
  }

  public static BPassword make(String s) {
    return s == null || s.isEmpty() ? DEFAULT : new BPassword(s);
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString(Context cx) {
    return "****";
  }

  @Override
  public String encodeToString() {
    return value;
  }

  @Override
  public BPassword decodeFromString(String s) {
    return make(s);
  }
}
