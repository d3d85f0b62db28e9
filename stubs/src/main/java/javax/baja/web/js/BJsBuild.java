// Stand-in for Niagara's javax.baja.web.js.BJsBuild: a named JavaScript build (its files and the builds it depends on).
package javax.baja.web.js;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BJsBuild extends BSingleton {
  /**
   * Ignores its arguments in this stub, unlike Niagara, which keeps them.
   */
  protected BJsBuild(String name, BOrd[] files, Type[] dependencies) {
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJsBuild.class);
}
