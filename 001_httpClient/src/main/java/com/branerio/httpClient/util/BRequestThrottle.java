package com.branerio.httpClient.util;

import com.branerio.httpClient.datatypes.exception.HttpClientException;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Throttle for the number of requests sent within a defined period. Only enforced when enabled
 * and maxRequests is greater than zero.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "enabled",
    type = "boolean",
    defaultValue = "false",
    facets = {@Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")}
  ),
  @NiagaraProperty(
    name = "period",
    type = "BRelTime",
    defaultValue = "BRelTime.makeHours(1)",
    facets = {@Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")}
  ),
  @NiagaraProperty(
    name = "maxRequests",
    type = "int",
    defaultValue = "0",
    facets = {@Facet(name = "BFacets.MIN", value = "2"), @Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")}
  ),
  @NiagaraProperty(
    name = "snapToHour",
    type = "boolean",
    defaultValue = "true"
  ),
  @NiagaraProperty(
    name = "nextThresholdTime",
    type = "BAbsTime",
    defaultValue = "BAbsTime.DEFAULT",
    flags = Flags.READONLY | Flags.TRANSIENT,
    facets = {@Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")}
  ),
  @NiagaraProperty(
    name = "currentCount",
    type = "int",
    defaultValue = "0",
    flags = 65539,
    facets = {@Facet(name = "BFacets.SECURITY", value = "BBoolean.TRUE")}
  )
})
@NiagaraAction(
  name = "reset"
)
public class BRequestThrottle
  extends BComponent
{
  /*+ ------------------------------------------------------------
      BEGIN ${NAME} LINE - DO NOT EDIT CODE HERE
      ------------------------------------------------------------ */
  
  // /////////////////////////////////////////////////////////////////////////
  // enabled
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code enabled} property. */
  @SuppressWarnings("unused")
  public static final Property enabled = newProperty(0, false, BFacets.make(BFacets.SECURITY, BBoolean.TRUE));
  
  /** Get the {@code enabled} property. */
  public boolean getEnabled() { return getBoolean(enabled); }
  
  /** Set the {@code enabled} property. */
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // period
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code period} property. */
  @SuppressWarnings("unused")
  public static final Property period = newProperty(0, (BRelTime.makeHours(1)), BFacets.make(BFacets.SECURITY, BBoolean.TRUE));
  
  /** Get the {@code period} property. */
  public BRelTime getPeriod() { return (BRelTime) get(period); }
  
  /** Set the {@code period} property. */
  public void setPeriod(BRelTime v) { set(period, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // maxRequests
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code maxRequests} property. */
  @SuppressWarnings("unused")
  public static final Property maxRequests = newProperty(0, 0, BFacets.make(BFacets.make(BFacets.MIN, 2), BFacets.make(BFacets.SECURITY, BBoolean.TRUE)));
  
  /** Get the {@code maxRequests} property. */
  public int getMaxRequests() { return getInt(maxRequests); }
  
  /** Set the {@code maxRequests} property. */
  public void setMaxRequests(int v) { setInt(maxRequests, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // snapToHour
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code snapToHour} property. */
  @SuppressWarnings("unused")
  public static final Property snapToHour = newProperty(0, true, null);
  
  /** Get the {@code snapToHour} property. */
  public boolean getSnapToHour() { return getBoolean(snapToHour); }
  
  /** Set the {@code snapToHour} property. */
  public void setSnapToHour(boolean v) { setBoolean(snapToHour, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // nextThresholdTime
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code nextThresholdTime} property. */
  @SuppressWarnings("unused")
  public static final Property nextThresholdTime = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.DEFAULT, BFacets.make(BFacets.SECURITY, BBoolean.TRUE));
  
  /** Get the {@code nextThresholdTime} property. */
  public BAbsTime getNextThresholdTime() { return (BAbsTime) get(nextThresholdTime); }
  
  /** Set the {@code nextThresholdTime} property. */
  public void setNextThresholdTime(BAbsTime v) { set(nextThresholdTime, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // currentCount
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code currentCount} property. */
  @SuppressWarnings("unused")
  public static final Property currentCount = newProperty(65539, 0, BFacets.make(BFacets.SECURITY, BBoolean.TRUE));
  
  /** Get the {@code currentCount} property. */
  public int getCurrentCount() { return getInt(currentCount); }
  
  /** Set the {@code currentCount} property. */
  public void setCurrentCount(int v) { setInt(currentCount, v, null); }
  
  // /////////////////////////////////////////////////////////////////////////
  // Actions
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code reset} action. */
  @SuppressWarnings("unused")
  public static final Action reset = newAction(0, null);
  
  /** Invoke the {@code reset} action. */
  public void reset() { invoke(reset, null, null); }
  
  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BRequestThrottle.class);
  
  //endregion Type
  
  /*+ ------------------------------------------------------------
      END ${NAME} LINE
      ------------------------------------------------------------ */
  
  
  //////////////////////////////////////////////////////////////////
  // changed
  //////////////////////////////////////////////////////////////////
  
  @Override
  public void changed(Property prop, Context cx)
  {
    if (isRunning() && (prop.equals(enabled) || prop.equals(period) || prop.equals(maxRequests) || prop.equals(snapToHour)))
    {
      doReset();
    }
  } // end changed(Property, Context)
  
  public void doReset()
  {
    synchronized (mutex)
    {
      setCurrentCount(0);
      setNextThresholdTime(BAbsTime.DEFAULT);
      Log.logFine(Log.MAIN_LOGGER, () -> "Request throttling threshold reset", this);
    } // end synchronized
  } // end doReset()
  
  
  //////////////////////////////////////////////////////////////////
  // checkRequestThrottleThreshold
  //////////////////////////////////////////////////////////////////
  
  public final void checkRequestThrottleThreshold(boolean global) throws HttpClientException
  {
    if (this.getEnabled() && (this.getMaxRequests() > 0))
    {
      synchronized (mutex)
      {
        BAbsTime nextTime = this.getNextThresholdTime();
        
        if (nextTime.isBefore(BAbsTime.now()))
        {
          this.setCurrentCount(0);
          
          calculateNextThresholdTime(BAbsTime.now());
          
          Log.logFine(Log.MAIN_LOGGER, () -> "Request throttling threshold resetting for next period", this);
        } // end if
        
        this.setCurrentCount(this.getCurrentCount() +1);
        
        if(this.getCurrentCount() > this.getMaxRequests())
        {
          StringBuilder error = new StringBuilder("Exceeded ");
          error.append(global ? "global " : "");
          error.append("client send limit");
          throw new HttpClientException(error.toString());
        } // end if
      } // end synchronized
    } // end if
  } // end checkRequestThrottleThreshold(boolean)
  
  //////////////////////////////////////////////////////////////////
  // Private Methods
  //////////////////////////////////////////////////////////////////
  
  private final Object mutex = new Object();
  
  private void calculateNextThresholdTime(BAbsTime fromTime)
  {
    BAbsTime nxtThresholdTime = fromTime.add(this.getPeriod());
    
    if (getSnapToHour() && (getPeriod().getHours() >= 1 || nxtThresholdTime.getHour() > fromTime.getHour()))
      nxtThresholdTime = snapToEndOfHour(nxtThresholdTime);
    
    this.setNextThresholdTime(nxtThresholdTime);
  } // end calculateNextThresholdTime(BAbsTime)
  
  
  /**
   * Truncate the time to the top of its hour by removing its minutes and seconds.
   *
   * @param time The time to snap.
   *
   * @return The time with minutes and seconds removed.
   */
  private static BAbsTime snapToEndOfHour(BAbsTime time)
  {
    BAbsTime endingHour = time.subtract(BRelTime.makeMinutes(time.getMinute()));
    endingHour = endingHour.subtract(BRelTime.makeSeconds(time.getSecond()));
    
    return endingHour;
  } // end snapToEndOfHour(BAbsTime)
  
  
  
} // end com.branerio.httpClient.util.BRequestThrottle
