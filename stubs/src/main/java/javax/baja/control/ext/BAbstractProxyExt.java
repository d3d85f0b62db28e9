// Stand-in for Niagara's javax.baja.control.ext.BAbstractProxyExt: the point's link to where its value comes from.
package javax.baja.control.ext;

import javax.baja.control.BControlPoint;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BAbstractProxyExt extends BComponent {

  /** The control point this extension sits in, or null. */
  public BControlPoint getParentPoint() {
    BComplex p = getParent();
    return p instanceof BControlPoint ? (BControlPoint) p : null;
  }

  /** Called by the parent point when it gets its first subscriber. */
  public void pointSubscribed() {}

  /** Called by the parent point when its last subscriber leaves. */
  public void pointUnsubscribed() {}

  /** Called by a writable parent point with the value to write. */
  public void writePoint(BStatusValue value, Context cx) {}

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractProxyExt.class);
}
