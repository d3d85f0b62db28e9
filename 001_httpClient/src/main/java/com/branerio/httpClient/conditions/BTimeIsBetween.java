package com.branerio.httpClient.conditions;

import com.branerio.httpClient.datatypes.IHttpMessage;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Represents a condition that can filter out HTTP messages based on whether the current time is between the specified times
 *
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "fromTime",
    type = "BTime",
    defaultValue = "BTime.DEFAULT"
  ),
  @NiagaraProperty(
    name = "toTime",
    type = "BTime",
    defaultValue = "BTime.DEFAULT"
  )
})
public class BTimeIsBetween
  extends BAbstractCondition
{
  //region Properties

  public static final Property fromTime = newProperty(0, BTime.DEFAULT, null);

  public BTime getFromTime()
  {
    return (BTime)get(fromTime);
  }

  public void setFromTime(BTime v)
  {
    set(fromTime, v, null);
  }

  public static final Property toTime = newProperty(0, BTime.DEFAULT, null);

  public BTime getToTime()
  {
    return (BTime)get(toTime);
  }

  public void setToTime(BTime v)
  {
    set(toTime, v, null);
  }
  //endregion

  //region Type

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BTimeIsBetween.class);
  //endregion

  /**
   * Tests whether the current system time is between the specified times.
   *
   * @param message
   *   the message to test - not used
   * @return
   *   whether the condition was met - see {@link #getNot()}
   */
  @Override
  public boolean test(IHttpMessage  message)
  {
    // Only the wall-clock time of day is compared; the message is ignored, so the result depends
    // on when the test runs, not on the message content.
    BTime nowTime = BAbsTime.now().getTime();
    // Both bounds are exclusive, so a time exactly equal to either bound fails. The check assumes
    // fromTime is earlier than toTime; a range that crosses midnight, such as 22:00 to 06:00,
    // never matches. With both bounds left at their default values, nothing matches.
    return nowTime.isAfter(getFromTime())
      && nowTime.isBefore(getToTime());
  }

  @Override
  public BIcon getIcon()
  {
    return TIME_ICON;
  }

  // Uses a clock badge instead of the ellipsis so time conditions stand apart from the string
  // comparisons.
  private static final BIcon TIME_ICON = BIcon.make(BIcon.std("control/logic/equal.png"), BIcon.make("module://icons/x16/badges/clock.png"));
}
