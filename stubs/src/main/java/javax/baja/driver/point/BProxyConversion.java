// Stand-in for Niagara's javax.baja.driver.point.BProxyConversion: how a proxy ext converts device values (type of the `conversion` slot).
package javax.baja.driver.point;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BProxyConversion extends BSimple {

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProxyConversion.class);
}
