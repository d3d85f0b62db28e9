// Stand-in for Niagara's javax.baja.driver.point.BProxyExt: a driver proxy ext; subscription starts reads, readOk/readFail feed the point.
package javax.baja.driver.point;

import com.tridium.driver.util.DrUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BProxyExt extends BAbstractProxyExt {

  /**
   * The methods in this stub only set ok or fault. Niagara's proxy status also reflects stale,
   * down and disabled conditions.
   */
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.DEFAULT, null);
  public void setStatus(BStatus v) { set(status, v, null); }

  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }

  public static final Property deviceFacets = newProperty(0, BFacets.NULL, null);

  public static final Property conversion = newProperty(0, BDefaultProxyConversion.DEFAULT, null);

  public static final Property tuningPolicyName = newProperty(0, "defaultPolicy", null);
  public String getTuningPolicyName() { return getString(tuningPolicyName); }

  public static final Property readValue = newProperty(Flags.READONLY | Flags.TRANSIENT, new BStatusString(), null);
  public BStatusValue getReadValue() { return (BStatusValue) get(readValue); }

  public static final Property writeValue = newProperty(Flags.READONLY | Flags.TRANSIENT, new BStatusString(), null);
  public BStatusValue getWriteValue() { return (BStatusValue) get(writeValue); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProxyExt.class);

  private static final Logger LOG = Logger.getLogger("driver");

  private volatile boolean readSubscribedCalled;

//////////////////////////////////////////////////////////////// driver hooks

  public abstract Type getDeviceExtType();
  public abstract BReadWriteMode getMode();
  public abstract void readSubscribed(Context cx) throws Exception;
  public abstract void readUnsubscribed(Context cx) throws Exception;
  public abstract boolean write(Context cx) throws Exception;

//////////////////////////////////////////////////////////////// tree

  public final BDeviceNetwork getNetwork() { return (BDeviceNetwork) DrUtil.getParent(this, BDeviceNetwork.TYPE); }

  public BDevice getDevice() { return (BDevice) DrUtil.getParent(this, BDevice.TYPE); }

  public BPointDeviceExt getDeviceExt() { return (BPointDeviceExt) DrUtil.getParent(this, BPointDeviceExt.TYPE); }

  /** The network's tuning policy named by tuningPolicyName, else the network's default policy; null without one. */
  public BTuningPolicy getTuningPolicy() {
    BDeviceNetwork n = getNetwork();
    BValue map = n == null ? null : n.get("tuningPolicies");
    if (!(map instanceof BTuningPolicyMap)) return null;
    BTuningPolicyMap m = (BTuningPolicyMap) map;
    BValue named = m.get(getTuningPolicyName());
    return named instanceof BTuningPolicy ? (BTuningPolicy) named : m.getDefaultPolicy();
  }

  /** A proxy is fatally faulted when its device (through its network) is. */
  public boolean isFatalFault() {
    BDevice d = getDevice();
    return d != null && d.isFatalFault();
  }

//////////////////////////////////////////////////////////////// read results

  /** A good read: readValue and the point's out take the value with status ok. */
  public void readOk(BStatusValue v) {
    // The conversion slot is not applied, so the value is copied as given. Niagara's readOk
    // converts the device value through the conversion before it reaches the point's out.
    BStatusValue r = (BStatusValue) v.newCopy();
    r.setStatus(BStatus.ok);
    set(readValue, r, null);
    setStatus(BStatus.ok);
    setFaultCause("");
    BControlPoint point = getParentPoint();
    if (point != null) point.setOutStatusValue(r);
  }

  /** A failed read: readValue, the point's out and this ext go to fault, with the cause. */
  public void readFail(String cause) {
    BStatusValue r = (BStatusValue) getReadValue().newCopy();
    r.setStatus(BStatus.fault);
    set(readValue, r, null);
    setStatus(BStatus.fault);
    setFaultCause(cause == null ? "" : cause);
    BControlPoint point = getParentPoint();
    if (point != null) {
      BStatusValue o = (BStatusValue) point.getOutStatusValue().newCopy();
      o.setStatus(BStatus.fault);
      point.setOutStatusValue(o);
    }
  }

  /** Back to the state before any read: empty readValue with null status, no fault. */
  public void readReset() {
    BStatusValue r = (BStatusValue) getReadValue().getType().getInstance();
    r.setStatus(BStatus.nullStatus);
    set(readValue, r, null);
    setStatus(BStatus.ok);
    setFaultCause("");
  }

//////////////////////////////////////////////////////////////// point callbacks

  @Override
  public void pointSubscribed() {
    if (!isRunning() || !getEnabled()) return;
    readSubscribedCalled = true;
    try {
      readSubscribed(null);
    } catch (Exception e) {
      LOG.log(Level.WARNING, "readSubscribed failed on " + getSlotPath(), e);
    }
  }

  @Override
  public void pointUnsubscribed() {
    if (!readSubscribedCalled) return;
    readSubscribedCalled = false;
    try {
      readUnsubscribed(null);
    } catch (Exception e) {
      LOG.log(Level.WARNING, "readUnsubscribed failed on " + getSlotPath(), e);
    }
  }

  /** Keeps the value as writeValue and asks the driver to write it (when running and enabled). */
  @Override
  public void writePoint(BStatusValue value, Context cx) {
    set(writeValue, value, cx);
    if (!isRunning() || !getEnabled()) return;
    try {
      // Here the driver's write runs at once on the calling thread. Niagara instead coalesces and
      // throttles writes using the tuning policy's minimum and maximum write times.
      write(cx);
    } catch (Exception e) {
      LOG.log(Level.WARNING, "write failed on " + getSlotPath(), e);
    }
  }
}
