// Stand-in for Niagara's com.tridium.ndriver.BNDeviceFolder: a device folder of an ndriver network.
package com.tridium.ndriver;

import javax.baja.driver.BDeviceFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNDeviceFolder extends BDeviceFolder {

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNDeviceFolder.class);
}
