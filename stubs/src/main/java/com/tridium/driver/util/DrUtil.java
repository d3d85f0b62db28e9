// Stand-in for Niagara's com.tridium.driver.util.DrUtil: finds the nearest ancestor of a given type.
package com.tridium.driver.util;

import javax.baja.sys.BComplex;
import javax.baja.sys.Type;

public final class DrUtil {
  private DrUtil() {}

  /** Nearest ancestor of start (starting at its parent) whose type is the given type, else null. */
  public static BComplex getParent(BComplex start, Type type) {
    for (BComplex p = start.getParent(); p != null; p = p.getParent()) {
      if (p.getType().is(type)) return p;
    }
    return null;
  }
}
