// Stand-in for Niagara's javax.baja.driver.point.BTuningPolicy: write/stale timing settings shared by proxy points.
package javax.baja.driver.point;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BTuningPolicy extends BComponent {

  /**
   * The write times, writeOnUp and staleTime are only stored here, and nothing in these stubs
   * reads them. Niagara's proxies use them to time writes and to mark values stale.
   */
  public static final Property minWriteTime = newProperty(0, BRelTime.DEFAULT, null);
  public static final Property maxWriteTime = newProperty(0, BRelTime.DEFAULT, null);

  public static final Property writeOnStart = newProperty(0, true, null);
  public boolean getWriteOnStart() { return getBoolean(writeOnStart); }
  public void setWriteOnStart(boolean v) { setBoolean(writeOnStart, v, null); }

  public static final Property writeOnUp = newProperty(0, true, null);

  public static final Property writeOnEnabled = newProperty(0, true, null);
  public boolean getWriteOnEnabled() { return getBoolean(writeOnEnabled); }
  public void setWriteOnEnabled(boolean v) { setBoolean(writeOnEnabled, v, null); }

  public static final Property staleTime = newProperty(0, BRelTime.DEFAULT, null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTuningPolicy.class);
}
