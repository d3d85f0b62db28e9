// Stand-in for Niagara's javax.baja.status.BStatusNumeric: a double with a status.
package javax.baja.status;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStatusNumeric extends BStatusValue {
  public static final Property value = newProperty(0, 0.0d, null);
  public static final Type TYPE = Sys.loadType(BStatusNumeric.class);

  public BStatusNumeric() {
  }

  public BStatusNumeric(double v, BStatus s) {
    setValue(v);
    setStatus(s);
  }

  public double getValue() { return getDouble(value); }
  public void setValue(double v) { setDouble(value, v, null); }
}
