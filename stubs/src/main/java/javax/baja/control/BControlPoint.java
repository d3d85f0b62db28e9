// Stand-in for Niagara's javax.baja.control.BControlPoint: a point with an out value and a proxy ext feeding it.
package javax.baja.control;

import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.control.ext.BNullProxyExt;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BControlPoint extends BComponent {

  public static final Property proxyExt = newProperty(0, new BNullProxyExt(), null);
  public BAbstractProxyExt getProxyExt() { return (BAbstractProxyExt) get(proxyExt); }
  public void setProxyExt(BAbstractProxyExt v) { set(proxyExt, v, null); }

  /** The point's out value (its kind is fixed by the subclass's {@code out} property). */
  public abstract BStatusValue getOutStatusValue();

  /** Sets out from a status value of any kind (value and status). */
  public abstract void setOutStatusValue(BStatusValue v);

  public boolean isWritablePoint() { return false; }

  @Override
  public void subscribed() { getProxyExt().pointSubscribed(); }

  @Override
  public void unsubscribed() { getProxyExt().pointUnsubscribed(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BControlPoint.class);
}
