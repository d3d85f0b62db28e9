// Stand-in for Niagara's javax.baja.control.ext.BNullProxyExt: the default proxy ext of a point that has no driver.
package javax.baja.control.ext;

import javax.baja.control.BControlPoint;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNullProxyExt extends BAbstractProxyExt {

  /** Without a driver a written value goes straight to the point's out. */
  @Override
  public void writePoint(BStatusValue value, Context cx) {
    BControlPoint p = getParentPoint();
    if (p != null) p.setOutStatusValue(value);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNullProxyExt.class);
}
