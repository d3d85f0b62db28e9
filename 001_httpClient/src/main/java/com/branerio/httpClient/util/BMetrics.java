package com.branerio.httpClient.util;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

/*

 Class: BMetrics

 Base of the metric components of a client's health: the time of the last
 send, plus helpers for the subclasses to count, sum and average their
 metric slots. Consumers run on pool threads, so the updates are synchronized.
 */

@NiagaraType
@NiagaraProperty(
  name = "lastSentTime",
  type = "BAbsTime",
  defaultValue = "BAbsTime.DEFAULT",
  flags = 73729
)
public abstract class BMetrics
  extends BComponent
{
  /*+ ------------------------------------------------------------
      BEGIN ${NAME} LINE - DO NOT EDIT CODE HERE
      ------------------------------------------------------------ */
  
  // /////////////////////////////////////////////////////////////////////////
  // lastSentTime
  // /////////////////////////////////////////////////////////////////////////
  
  /** Slot for the {@code lastSentTime} property. */
  @SuppressWarnings("unused")
  public static final Property lastSentTime = newProperty(73729, BAbsTime.DEFAULT, null);
  
  /** Get the {@code lastSentTime} property. */
  public BAbsTime getLastSentTime() { return (BAbsTime) get(lastSentTime); }
  
  /** Set the {@code lastSentTime} property. */
  public void setLastSentTime(BAbsTime v) { set(lastSentTime, v, null); }
  
  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BMetrics.class);
  
  //endregion Type
  
  /*+ ------------------------------------------------------------
      END ${NAME} LINE
      ------------------------------------------------------------ */
  
  //////////////////////////////////////////////////////////////////////////
  // Metric updates
  //////////////////////////////////////////////////////////////////////////
  
  /**
   * Adds one to a long metric.
   */
  protected final void incrementMetric(Property metric) {
    increaseMetric(metric, 1);
  }
  
  /**
   * Adds the amount to a long metric.
   */
  protected final synchronized void increaseMetric(Property metric, long amount) {
    setLong(metric, getLong(metric) + amount, null);
  }
  
  /**
   * Sets the double metric average to total / count (both long metrics); 0 while count is 0.
   */
  protected final synchronized void calculateAverage(Property average, Property total, Property count) {
    long n = getLong(count);
    setDouble(average, n == 0 ? 0.0 : (double) getLong(total) / n, null);
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Facets for the metric slots
  //////////////////////////////////////////////////////////////////////////
  
  protected static BFacets createMillisUnitFacet() {
    return BFacets.make(BFacets.UNITS, UnitDatabase.getUnit("millisecond"));
  }
  
  protected static BFacets createByteUnitFacet() {
    return BFacets.make(BFacets.UNITS, UnitDatabase.getUnit("byte"));
  }
  
  protected static BFacets createPrecisionFacet(int decimals) {
    return BFacets.make(BFacets.PRECISION, BInteger.make(decimals));
  }
}
