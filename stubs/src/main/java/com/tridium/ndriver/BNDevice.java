// Stand-in for Niagara's com.tridium.ndriver.BNDevice: a device that names its network type.
package com.tridium.ndriver;

import javax.baja.driver.BDevice;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BNDevice extends BDevice {

  public abstract Type getNetworkType();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNDevice.class);
}
