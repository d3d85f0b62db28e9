// Stand-in for Niagara's com.tridium.ndriver.point.BNProxyExt: the proxy ext base of ndriver points (adds nothing here).
package com.tridium.ndriver.point;

import javax.baja.driver.point.BProxyExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BNProxyExt extends BProxyExt {

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNProxyExt.class);
}
