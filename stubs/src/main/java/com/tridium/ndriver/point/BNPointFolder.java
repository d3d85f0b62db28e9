// Stand-in for Niagara's com.tridium.ndriver.point.BNPointFolder: a point folder of an ndriver device.
package com.tridium.ndriver.point;

import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNPointFolder extends BPointFolder {

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNPointFolder.class);
}
