// Stand-in for Niagara's javax.baja.driver.point.BPointDeviceExt: the device child that holds its proxy points.
package javax.baja.driver.point;

import com.tridium.driver.util.DrUtil;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BPointDeviceExt extends BComponent {

  public abstract Type getDeviceType();
  public abstract Type getPointFolderType();
  public abstract Type getProxyExtType();

  public BDeviceNetwork getNetwork() { return (BDeviceNetwork) DrUtil.getParent(this, BDeviceNetwork.TYPE); }

  public BDevice getDevice() { return (BDevice) DrUtil.getParent(this, BDevice.TYPE); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointDeviceExt.class);
}
