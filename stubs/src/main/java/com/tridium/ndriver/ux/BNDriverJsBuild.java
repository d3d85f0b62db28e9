// Stand-in for Niagara's com.tridium.ndriver.ux.BNDriverJsBuild: the ndriver JavaScript build (a named holder).
package com.tridium.ndriver.ux;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;

public final class BNDriverJsBuild extends BJsBuild {
  private BNDriverJsBuild() {
    super("ndriver", new BOrd[0], new Type[0]);
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNDriverJsBuild.class);
}
