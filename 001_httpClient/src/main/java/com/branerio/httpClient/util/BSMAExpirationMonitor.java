/*
 * Checks the software maintenance (SMA) expiration date in the license and shows the result as a
 * day count, an alarm state and a fault on the parent HTTP client service. started builds the
 * AlarmSupport from alarmSourceInfo and runs the first check. Later checks run from a Clock ticket
 * rescheduled after each successful check, and when mode or warnBelow changes. Every check runs
 * doCheckMaintenanceExpiration under checkLock. Its outcome is kept in the status bits of the
 * remaining property, which the report methods read so that an alarm or fault is raised only once
 * and cleared only when set.
 */
package com.branerio.httpClient.util;

import com.branerio.httpClient.BHttpClientService;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;
import javax.baja.util.BFormat;
import javax.baja.util.IFuture;

/**
 * Enforcement of SMA.  Checks the SMA expiration date from the license on start and then periodically.
 * In warning mode an offnormal alarm is raised when the expiration is within warnBelow days; once the
 * expiration date has passed a fault alarm is raised and the service is put into fault.
 */

@NiagaraType
@NiagaraProperty(
  name = "exempt",
  type = "boolean",
  defaultValue = "false",
  flags = 7
)
@NiagaraProperty(
  name = "mode",
  type = "httpClient:SMAExpirationMonitorMode",
  defaultValue = "BSMAExpirationMonitorMode.DEFAULT",
  flags = 264
)
@NiagaraProperty(
  name = "warnBelow",
  type = "int",
  defaultValue = "30",
  facets = {
    @Facet(name = "BFacets.UNITS",              value = "UnitDatabase.getUnit(\"day\")"),
    @Facet(name = "BFacets.MIN",                value = "BInteger.make(1)"),
    @Facet(name = "BFacets.MAX",                value = "BInteger.make(180)")
  },
  flags = 264
)
@NiagaraProperty(
  name = "checkInterval",
  type = "baja:RelTime",
  defaultValue = "BRelTime.DAY",
  flags = 261
)
@NiagaraProperty(
  name = "alarmSourceInfo",
  type = "alarm:AlarmSourceInfo",
  defaultValue = "initAlarmSourceInfo()"
)
@NiagaraProperty(
  name = "remaining",
  type = "Baja:StatusNumeric",
  defaultValue = "new BStatusNumeric(-1, BStatus.stale)",
  facets = {
    @Facet(name = "BFacets.UNITS",              value = "UnitDatabase.getUnit(\"day\")"),
    @Facet(name = "BFacets.PRECISION",          value = "BInteger.make(0)")
  },
  flags = 9
)
@NiagaraActions(
  {
    @NiagaraAction(
      name = "checkMaintenanceExpiration",
      flags = 16
    ),
    @NiagaraAction(
      name = "ackAlarm",
      returnType = "BBoolean",
      parameterType = "BAlarmRecord",
      defaultValue = "new BAlarmRecord()",
      flags = 4
    )
  }
)
public class BSMAExpirationMonitor
  extends BComponent
  implements BIAlarmSource
{
  /*-  class BSMAExpirationMonitor properties  -*/
  /* @formatter:off */
  public boolean getExempt() { return getBoolean(exempt); }
  public void setExempt(boolean v) { setBoolean(exempt, v, null); }
  
  //Determines action upon encountering SMA expiration or warning
  public BSMAExpirationMonitorMode getMode() { return (BSMAExpirationMonitorMode)get(mode); }
  public void setMode(BSMAExpirationMonitorMode v) { set(mode, v, null); }
  
  public int getWarnBelow() { return getInt(warnBelow); }
  public void setWarnBelow(int v) { setInt(warnBelow, v, null); }
  
  //Readonly, hidden property
  public BRelTime getCheckInterval() { return (BRelTime)get(checkInterval); }
  public void setCheckInterval(BRelTime v) { set(checkInterval, v, null); }
  
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }
  
  public BStatusNumeric getRemaining() { return (BStatusNumeric)get(remaining); }
  public void setRemaining(BStatusNumeric v) { set(remaining, v, null); }
  
  //Whether the license is exempt from SMA enforcement
  //@formatter:off
  /*+ 
    <p>
    Whether the license is exempt from SMA enforcement
  +*/
  //@formatter:on
  public static final Property exempt = newProperty(7, false, null);
  
  //@formatter:off
  /*+ 
    <p>
    Determines action upon encountering SMA expiration or warning
  +*/
  //@formatter:on
  public static final Property mode = newProperty(264, BSMAExpirationMonitorMode.DEFAULT, null);
  
  // The facets limit the warning window to between 1 and 180 days; doCheckMaintenanceExpiration
  // multiplies this value by the length of a day to get the warning threshold.
  public static final Property warnBelow = newProperty(264, 30, BFacets.make(BFacets.make(BFacets.make("units", UnitDatabase.getUnit("day")), BFacets.make("min", BInteger.make(1))), BFacets.make("max", BInteger.make(180))));
  
  //Readonly, hidden property
  //@formatter:off
  /*+ 
    <p>
    Readonly, hidden property
  +*/
  //@formatter:on
  public static final Property checkInterval = newProperty(261, BRelTime.DAY, null);
  
  // Built once by initAlarmSourceInfo; started passes this value to the AlarmSupport that raises
  // and clears the monitor's alarms.
  public static final Property alarmSourceInfo = newProperty(0, initAlarmSourceInfo(), null);
  
  //Default to unknown.  Updated from the license expiration date
  //@formatter:off
  /*+ 
    <p>
    Default to unknown.  Updated from the license expiration date
  +*/
  //@formatter:on
  public static final Property remaining = newProperty(9, new BStatusNumeric(-1.0d, BStatus.stale), BFacets.make(BFacets.make("units", UnitDatabase.getUnit("day")), BFacets.make("precision", BInteger.make(0))));
  
  /*-  class BSMAExpirationMonitor actions  -*/
  public void checkMaintenanceExpiration() { invoke(checkMaintenanceExpiration, null, null); }
  
  /**
   * Checks the SMA expiration date and updates the alarm and fault state.
   */
  //@formatter:off
  /*+ 
    <p>
    Checks the SMA expiration date and updates the alarm and fault state.
  +*/
  //@formatter:on
  public static final Action checkMaintenanceExpiration = newAction(16, null);
  
  public BBoolean ackAlarm(BAlarmRecord parameter) { return (BBoolean)invoke(ackAlarm, parameter, null); }
  
  // The acknowledgement entry point that BIAlarmSource requires; doAckAlarm handles it.
  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);
  /* @formatter:on */
  
  /*- class BSMAExpirationMonitor -*/

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSMAExpirationMonitor.class);

  @Override
  public void started()
  {
    // The AlarmSupport must exist before the first check runs, because the report methods call it
    // to raise or clear alarms.
    this.alarmSupport = new AlarmSupport(this, this.getAlarmSourceInfo());
    // Copies the license exemption into the exempt property on each start. Later checks still ask
    // LicenseUtil directly.
    this.setExempt(LicenseUtil.isSmaExempt());
    checkMaintenanceExpiration();
  }

  @Override
  public void stopped() { cancelTicket(); }

  @Override
  public void changed(Property property, Context context)
  {
    // Only mode and warnBelow change the result of a check, so changes to other properties do not
    // start a new one.
    if (this.isRunning() && (property.equals(mode) || property.equals(warnBelow)))
    {
      checkMaintenanceExpiration();
    }
  }

  public void doCheckMaintenanceExpiration()
  {
    // Checks can come from started, changed and the clock ticket at the same time; the lock keeps
    // their status updates and rescheduling from interleaving.
    synchronized (checkLock)
    {
      logCurrentValues();

      if (getMode() == BSMAExpirationMonitorMode.disabled)
      {
        // Disabled mode cancels the pending ticket and returns without rescheduling, so no check
        // runs again until mode changes or the component restarts.
        reportDisabled();
        logCurrentValues();
        return;
      }
      // Clears the disabled bit a previous disabled check may have left, before any other outcome
      // is reported.
      getRemaining().setStatusDisabled(false);

      if (LicenseUtil.isSmaExempt())
      {
        // An exempt license clears any active alarm and returns without scheduling another check.
        reportOk();
        return;
      }

      Optional<Long> expirationOp = getSmaExpiration();
      if (!expirationOp.isPresent())
      {
        // With no expiration date the service gets a fatal config fault and no further check is
        // scheduled.
        reportNoSma();
        log.info("SMA expiration date unavailable.");
        return;
      }
      else
      {
        long expiration = expirationOp.get();
        long now = BAbsTime.now().getMillis();
        Log.logFinest(log, () -> "SMA Expiration: " + BAbsTime.make(expiration), this);
        if (now >= expiration)
        {
          // Past expiration the service is faulted and no check is scheduled, so the fault stays
          // until a restart or a change to mode or warnBelow.
          reportExpired();
        }
        else
        {
          updateDaysRemaining(now, expiration);
          // The cast to long keeps the multiplication from overflowing an int. Example: with
          // warnBelow 30 and an expiration 20 days away, now plus 30 days is past the expiration,
          // so a warning is reported.
          long nowPlusWarning = now + ((long)getWarnBelow()) * BRelTime.DAY.getMillis();
          if (nowPlusWarning >= expiration)
          {
            reportWarning();
          }
          else
          {
            reportOk();
          }
          // Only this path reschedules, so a check that ends in the disabled, exempt, missing-date
          // or expired case leaves no ticket pending.
          scheduleNextCheck();
        }
      }
      logCurrentValues();
    }
  }

  private void reportDisabled()
  {
    cancelTicket();
    getRemaining().setStatusDisabled(true);
    getRemaining().setStatusInAlarm(false);
    getRemaining().setStatusFault(false);
    if (!getExempt())
    {
      log.info("SMA Expiration Monitor Disabled");
    }
  }

  private void reportOk()
  {
    Log.logFine(log, "Expiration check passed ok", this);
    // Acts only when the alarm bit is set, so repeated ok checks do not send repeated to-normal
    // alarms.
    if (getRemaining().getStatus().isAlarm())
    {
      try
      {
        // The status bits are cleared only after toNormal succeeds; on an exception they stay set,
        // so the next ok check tries again.
        this.alarmSupport.toNormal(Context.NULL);
        getRemaining().setStatusInAlarm(false);
        getRemaining().setStatusFault(false);
      }
      catch (Exception e)
      {
        log.log(Level.WARNING, "Generating toNormal Alarm", e);
      }
    }
  }

  private static final String LOG_WARNING = "HttpClient requires active Software Maintenance. Remaining" + "  days: ";


  private void reportWarning()
  {
    log.info(LOG_WARNING + getRemaining());
    // A fault bit here means the expiration was passed earlier and now lies in the future again;
    // the fault is cleared and the service's license property is re-initialised.
    if (getRemaining().getStatus().isFault())
    {
      getRemaining().setStatusFault(false);
      service().initLicenseProperty();
    }

    // Only warning mode raises the offnormal alarm, and only once: while the alarm bit is set,
    // later warnings just log.
    if (!getRemaining().getStatus().isAlarm() && BSMAExpirationMonitorMode.warning == getMode())
    {
      try
      {
        final BAlarmRecord rec = this.alarmSupport.newOffnormalAlarm();
        Log.logFine(log, () -> "Raising offNormal SMA Warning:" + rec, this);
        getRemaining().setStatusInAlarm(true);
        getRemaining().setStatusUnackedAlarm(true);
      }
      catch (Exception e)
      {
        log.log(Level.WARNING, "New OffNormal Alarm", e);
      }
    }
  }

  private static final String LOG_NO_SMA =
          "HttpClient requires active Software Maintenance.  No active maintenance found in license";

  private void reportNoSma()
  {
    log.warning(LOG_NO_SMA);
    try
    {
      // The guard keeps repeated checks from overwriting a fatal fault the service already has.
      if (!service().isFatalFault())
      {
        service().configFatal(HttpClientUtils.LEX.getText("noSma"));
      }
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "Could not update HttpClient Service fault cause", e);
    }
  }

  private void reportExpired()
  {
    log.warning(LOG_WARNING + 0);

    try
    {
      // The service fault is set on every expired check, even when the alarm below has already
      // been raised.
      service().setStatus(BStatus.fault);
      service().setFaultCause(HttpClientUtils.LEX.getText("smaExpired"));
    }
    catch (Exception e)
    {
      log.log(Level.SEVERE, "Could not update service fault cause", e);
    }

    // Skip raising the fault alarm if it has already been raised.
    if (!getRemaining().getStatus().isFault())
    {
      try
      {
        // The fault, alarm and unacked bits are set, and the value is forced to 0, only after
        // newFaultAlarm succeeds, so a failed raise is tried again on the next expired check.
        final BAlarmRecord fault = this.alarmSupport.newFaultAlarm();
        getRemaining().setStatusFault(true);
        getRemaining().setStatusInAlarm(true);
        getRemaining().setStatusUnackedAlarm(true);
        getRemaining().setValue(0);
        Log.logFine(log, () -> "Raising Fault for expired SMA: " + fault, this);
      }
      catch (Exception e)
      {
        log.log(Level.WARNING, "Raising fault alarm for expired SMA", e);
      }
    }
  }

  public BBoolean doAckAlarm(BAlarmRecord alarmRecord)
  {
    Log.logFine(log, () -> "Entering AckAlarm " + alarmRecord, this);
    try
    {
      // After the ack, a record that no longer needs acknowledgement clears the unacked bit. A
      // failed ack returns false and leaves the bits unchanged.
      BBoolean result = BBoolean.make(this.alarmSupport.ackAlarm(alarmRecord));
      if (!alarmRecord.getAckRequired())
      {
        Log.logFinest(log, "Removing unack status", this);
        getRemaining().setStatusUnackedAlarm(false);
      }
      return result;
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Error acking alarm " + alarmRecord.getUuid(), e);
      return BBoolean.FALSE;
    }
  }

  private Optional<Long> getSmaExpiration()
  {
    // an explicitly set test expiration takes precedence over the license
    if (this.testExpiration != null)
    {
      log.fine(() -> "Found test expiration date: " + BAbsTime.make(this.testExpiration));
      return Optional.of(this.testExpiration);
    }

    // The exempt property stops the unavailable-date message from being logged for exempt
    // licenses.
    Optional<Long> expirationOp = LicenseUtil.getSmaExpiration();
    if (!expirationOp.isPresent() && !getExempt())
    {
      log.info("SMA expiration date unavailable.");
    }
    return expirationOp;
  }

  private void updateDaysRemaining(long now, long expiration)
  {
    // Changes only the stale bit and keeps every other status bit, so an alarm or fault set
    // earlier survives the update.
    int remain = getDaysRemaining(now, expiration);
    // 16 is the stale status bit
    getRemaining().setStatus(BStatus.make(getRemaining().getStatus(), 16, false));
    getRemaining().setValue(remain);
  }

  private void logCurrentValues()
  {
    Log.logFine(log, () -> "Current values: " + getRemaining() + " svc: " + service().getStatus(), this);
  }

  /**
   * Computes the whole days between now and the expiration.
   */
  public static int getDaysRemaining(long now, long expiration)
  {
    // Integer division truncates toward zero. Example: 36 hours left is 129,600,000 ms, which
    // divided by 86,400,000 gives 1 day.
    long daysRemain = (expiration - now) / BRelTime.DAY.getMillis();

    // toIntExact throws ArithmeticException if the count does not fit in an int.
    int days = Math.toIntExact(daysRemain);
    Log.logFine(log,
            () -> String.format("Calculating days remaining as (%s-%s) / %s = %sL [i:%s]", expiration, now,
                    BRelTime.DAY.getMillis(), daysRemain, days),
            null);
    return days;
  }

  private void scheduleNextCheck()
  {
    // Cancelling first means at most one scheduled check is pending at any time.
    cancelTicket();
    if(isRunning())
    {
      // The next check falls one checkInterval (a day by default) after this check, not at a fixed
      // time of day.
      BAbsTime nextTime = BAbsTime.now().add(getCheckInterval());
      log.fine(() -> "Scheduling next SMA Expiration check for " + nextTime);
      smaSchedule = Clock.schedule(this, nextTime, checkMaintenanceExpiration, null);
    }
  }

  private void cancelTicket()
  {
    // The ticket is reset to the expired ticket after cancelling, so the isExpired test works on
    // the next call and stopped can run more than once.
    if(!smaSchedule.isExpired())
    {
      smaSchedule.cancel();
      smaSchedule = Clock.expiredTicket;
    }
  }

  // The cast depends on isParentLegal, which only accepts a BHttpClientService parent.
  public BHttpClientService service() { return ((BHttpClientService)getParent()); }
  
  // Hands action invocations, including the scheduled checks, to ThreadPool.post instead of
  // running them in the default way.
  public IFuture post(Action action, BValue argument, Context cx) { return ThreadPool.post(this, action, argument, cx); }

  public boolean isParentLegal(BComponent parent) { return ParentLegal.is(this, parent, BHttpClientService.TYPE); }

  // The monitor takes no children.
  public boolean isChildLegal(BComponent child) { return false; }

  public boolean isNavChild() { return false; }

  @Override
  public BIcon getIcon() { return icon; }

  private static final BIcon icon = BIcon.std("monitor.png");

  private Clock.Ticket smaSchedule = Clock.expiredTicket;
  private AlarmSupport alarmSupport;
  private Long testExpiration;

  static final Logger log = Log.child("smaMonitor");

  static BAlarmSourceInfo initAlarmSourceInfo()
  {
    BAlarmSourceInfo asi = new BAlarmSourceInfo();
    // The source name is formatted from the display names of the parent and grandparent. The
    // fault, offnormal and normal texts come from httpClient lexicon keys.
    asi.setSourceName(BFormat.make("%parent.parent.displayName%.%parent.displayName%"));
    asi.setToFaultText(BFormat.make("%lexicon(httpClient:smaExpired)%"));
    asi.setToOffnormalText(BFormat.make("%lexicon(httpClient:smaWarn)%"));
    asi.setToNormalText(BFormat.make("%lexicon(httpClient:smaOk)%"));
    asi.setAlarmIcon(BOrd.make("module://icons/x16/braces.png"));
    return asi;
  }

  // Only doCheckMaintenanceExpiration takes this lock.
  private final Object checkLock = new Object();
}
