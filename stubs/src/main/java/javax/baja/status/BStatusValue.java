// Stand-in for Niagara's javax.baja.status.BStatusValue: a struct of a value (slot "value") and its status.
package javax.baja.status;

import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BStatusValue extends BStruct {
  public static final Property status = newProperty(0, BStatus.ok, null);
  public static final Type TYPE = Sys.loadType(BStatusValue.class);

  public BStatus getStatus() { return (BStatus) get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  /** The value slot of the concrete class. */
  public BValue getValueValue() {
    return get("value");
  }

  public void setStatusDisabled(boolean b) { setBit(BStatus.DISABLED, b); }
  public void setStatusFault(boolean b) { setBit(BStatus.FAULT, b); }
  public void setStatusInAlarm(boolean b) { setBit(BStatus.ALARM, b); }
  public void setStatusUnackedAlarm(boolean b) { setBit(BStatus.UNACKED_ALARM, b); }

  private void setBit(int bit, boolean b) {
    setStatus(BStatus.make(getStatus(), bit, b));
  }

  @Override
  public String toString(Context cx) {
    return getValueValue().toString(cx) + ' ' + getStatus().toString(cx);
  }
}
