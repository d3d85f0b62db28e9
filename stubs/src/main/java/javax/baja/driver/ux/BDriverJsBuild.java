// Stand-in for Niagara's javax.baja.driver.ux.BDriverJsBuild: the driver JavaScript build (a named holder).
package javax.baja.driver.ux;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;

public final class BDriverJsBuild extends BJsBuild {
  private BDriverJsBuild() {
    super("driver", new BOrd[0], new Type[0]);
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDriverJsBuild.class);
}
