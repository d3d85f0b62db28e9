package com.branerio.httpClient.util;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Determines action upon encountering SMA expiration or warning.
 * <p>
 * warning raises an offnormal alarm when the expiration is within warnBelow days and a fault once it
 * has passed; expiredOnly raises only the fault; disabled stops checking.
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("disabled"),
    @Range("warning"),
    @Range("expiredOnly")
  },
  defaultValue = "warning"
)
public final class BSMAExpirationMonitorMode
  extends BFrozenEnum
{
  //region /*+ Enum definition */
  /** Ordinal value for disabled. */
  public static final int DISABLED = 0;
  /** Ordinal value for warning. */
  public static final int WARNING = 1;
  /** Ordinal value for expiredOnly. */
  public static final int EXPIRED_ONLY = 2;

  /** BSMAExpirationMonitorMode constant for disabled: no checks. */
  public static final BSMAExpirationMonitorMode disabled = new BSMAExpirationMonitorMode(DISABLED);
  /** BSMAExpirationMonitorMode constant for warning: alarm before and fault after the expiration. */
  public static final BSMAExpirationMonitorMode warning = new BSMAExpirationMonitorMode(WARNING);
  /** BSMAExpirationMonitorMode constant for expiredOnly: fault after the expiration, no warning alarm. */
  public static final BSMAExpirationMonitorMode expiredOnly = new BSMAExpirationMonitorMode(EXPIRED_ONLY);

  /** Factory method with ordinal. */
  public static BSMAExpirationMonitorMode make(int ordinal)
  {
    // Ordinals 0 to 2 are the only ones defined, and they follow the order of the @Range list
    // above.
    return (BSMAExpirationMonitorMode)makeFrom(BSMAExpirationMonitorMode.class, ordinal);
  }

  /** Factory method with tag. */
  public static BSMAExpirationMonitorMode make(String tag)
  {
    // The tag is the @Range name, e.g. "expiredOnly" gives the constant with ordinal 2.
    return (BSMAExpirationMonitorMode)makeFrom(BSMAExpirationMonitorMode.class, tag);
  }

  /** Private constructor. */
  private BSMAExpirationMonitorMode(int ordinal)
  {
    super(ordinal);
  }

  // Must name the same constant as the annotation's defaultValue, warning.
  public static final BSMAExpirationMonitorMode DEFAULT = warning;
  //endregion /*+ Enum definition */

  //region /*+ Type definition */
  @Override
  public Type getType()
  {
    return TYPE;
  }

  // The one Type shared by all three constants; getType returns it for each of them.
  public static final Type TYPE = Sys.loadType(BSMAExpirationMonitorMode.class);
  //endregion /*+ Type definition */
}
