// Stand-in for Niagara's com.tridium.ndriver.ux.BNPointUxManager: base of a driver's browser point manager (subclasses name their JavaScript).
package com.tridium.ndriver.ux;

import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BIJavaScript;

public abstract class BNPointUxManager extends BSingleton implements BIJavaScript {
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNPointUxManager.class);
}
