// Stand-in for Niagara's javax.baja.control.BStringPoint: a control point whose out is a status string.
package javax.baja.control;

import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStringPoint extends BControlPoint {

  public static final Property out = newProperty(Flags.READONLY | Flags.SUMMARY | Flags.TRANSIENT, new BStatusString(), null);
  public BStatusString getOut() { return (BStatusString) get(out); }
  public void setOut(BStatusString v) { set(out, v, null); }

  @Override
  public BStatusValue getOutStatusValue() { return getOut(); }

  @Override
  public void setOutStatusValue(BStatusValue v) {
    BValue value = v.getValueValue();
    BStatusString s = new BStatusString(value == null ? "" : value.toString());
    s.setStatus(v.getStatus());
    setOut(s);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringPoint.class);
}
