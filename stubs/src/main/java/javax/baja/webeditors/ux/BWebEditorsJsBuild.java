// Stand-in for Niagara's javax.baja.webeditors.ux.BWebEditorsJsBuild: the web editors JavaScript build (a named holder).
package javax.baja.webeditors.ux;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;

public final class BWebEditorsJsBuild extends BJsBuild {
  private BWebEditorsJsBuild() {
    super("webEditors", new BOrd[0], new Type[0]);
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebEditorsJsBuild.class);
}
