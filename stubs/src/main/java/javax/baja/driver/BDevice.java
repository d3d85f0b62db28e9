// Stand-in for Niagara's javax.baja.driver.BDevice: a driver device; the async `ping` action runs doPing, pingOk/pingFail set its status.
package javax.baja.driver;

import com.tridium.driver.util.DrUtil;

import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;

public abstract class BDevice extends BComponent {

  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.DEFAULT, null);
  public BStatus getStatus() { return (BStatus) get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public static final Action ping = newAction(Flags.ASYNC, null);
  public void ping() { invoke(ping, null, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDevice.class);

  /** Checks the device's health; reports through pingOk / pingFail. */
  public abstract void doPing() throws Exception;

  @Override
  public IFuture post(Action action, BValue arg, Context cx) {
    if (action.equals(ping)) return postPing();
    return super.post(action, arg, cx);
  }

  /** Where an invoked ping goes; by default the engine's executor. */
  protected IFuture postPing() { return super.post(ping, null, null); }

  /**
   * Only clears the down bit and the fault cause here; in Niagara, pingOk also updates the
   * device's health.
   */
  public void pingOk() {
    setStatus(BStatus.make(getStatus(), BStatus.DOWN, false));
    setFaultCause("");
  }

  public void pingFail(String cause) {
    setStatus(BStatus.make(getStatus(), BStatus.DOWN, true));
    setFaultCause(cause == null ? "" : cause);
  }

  /** A device is fatally faulted when its network is. */
  public final boolean isFatalFault() {
    BDeviceNetwork n = (BDeviceNetwork) DrUtil.getParent(this, BDeviceNetwork.TYPE);
    return n != null && n.isFatalFault();
  }

  /** How deep the point manager subscribes below the device. */
  public int getPointManagerSubscribeDepth() { return 2; }
}
