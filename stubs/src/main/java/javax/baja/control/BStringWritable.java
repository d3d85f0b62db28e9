// Stand-in for Niagara's javax.baja.control.BStringWritable: a string point whose `set` action writes through its proxy ext.
package javax.baja.control;

import javax.baja.status.BStatusString;
import javax.baja.sys.Action;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStringWritable extends BStringPoint {

  public static final Action set = newAction(0, BString.DEFAULT, null);
  public void set(BString v) { invoke(set, v, null); }

  public void doSet(BString v, Context cx) {
    getProxyExt().writePoint(new BStatusString(v.getString()), cx);
  }

  @Override
  public boolean isWritablePoint() { return true; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringWritable.class);
}
