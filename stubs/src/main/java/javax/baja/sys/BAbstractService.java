// Stand-in for Niagara's javax.baja.sys.BAbstractService: base of station services (status, faultCause, enabled).
package javax.baja.sys;

import javax.baja.status.BStatus;

public abstract class BAbstractService extends BComponent implements BIService, BIStatus, BILicensed {
  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Type TYPE = Sys.loadType(BAbstractService.class);

  private volatile boolean fatalFault;

  public BStatus getStatus() { return (BStatus) get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }
  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }
  public boolean getEnabled() { return getBoolean(enabled); }

  public final boolean isFatalFault() {
    return fatalFault;
  }

  /** Marks a fatal configuration fault: status fault and the cause. */
  public final void configFatal(String cause) {
    fatalFault = true;
    setFaultCause(cause);
    setStatus(BStatus.make(getStatus(), BStatus.FAULT, true));
  }

  @Override
  public void serviceStarted() throws Exception {
  }

  @Override
  public void serviceStopped() throws Exception {
  }
}
