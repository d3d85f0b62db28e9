// Stand-in for Niagara's javax.baja.driver.BDeviceNetwork: a driver network with status, enable and fatal config fault.
package javax.baja.driver;

import javax.baja.license.Feature;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDeviceNetwork extends BComponent {

  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.DEFAULT, null);
  public BStatus getStatus() { return (BStatus) get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceNetwork.class);

  private volatile boolean fatalFault;

  public abstract Type getDeviceType();
  public abstract Type getDeviceFolderType();

  /** The licence feature the network runs under; none by default. */
  public Feature getLicenseFeature() { return null; }

  /** A configuration error the network cannot run with: status fault, fatal, with the cause. */
  public final void configFatal(String cause) {
    fatalFault = true;
    setFaultCause(cause == null ? "" : cause);
    setStatus(BStatus.make(getStatus(), BStatus.FAULT, true));
  }

  public final boolean isFatalFault() { return fatalFault; }
  public final boolean isDisabled() { return !getEnabled(); }
  public final boolean isDown() { return (getStatus().getBits() & BStatus.DOWN) != 0; }
  public final boolean isFault() { return (getStatus().getBits() & BStatus.FAULT) != 0; }
}
