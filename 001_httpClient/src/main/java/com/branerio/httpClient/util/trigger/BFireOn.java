package com.branerio.httpClient.util.trigger;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Which responses fire a response trigger (before its conditions are applied).
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("always"),
    @Range("responseCodeChanged"),
    @Range("on200"),
    @Range("on2xx"),
    @Range("non2xx"),
    @Range("unauthOrForbidden")
  },
  defaultValue = "always"
)
public final class BFireOn
  extends BFrozenEnum
{
  //region /*+ Enum definition */
  /** Ordinal value for always. */
  public static final int ALWAYS = 0;
  /** Ordinal value for responseCodeChanged. */
  public static final int RESPONSE_CODE_CHANGED = 1;
  /** Ordinal value for on200. */
  public static final int ON_200 = 2;
  /** Ordinal value for on2xx. */
  public static final int ON_2XX = 3;
  /** Ordinal value for non2xx. */
  public static final int NON_2XX = 4;
  /** Ordinal value for unauthOrForbidden. */
  public static final int UNAUTH_OR_FORBIDDEN = 5;

  /** BFireOn constant for always: every response. */
  public static final BFireOn always = new BFireOn(ALWAYS);
  /** BFireOn constant for responseCodeChanged: a response whose code differs from the previous one. */
  public static final BFireOn responseCodeChanged = new BFireOn(RESPONSE_CODE_CHANGED);
  /** BFireOn constant for on200: response code 200 only. */
  public static final BFireOn on200 = new BFireOn(ON_200);
  /** BFireOn constant for on2xx: any successful response. */
  public static final BFireOn on2xx = new BFireOn(ON_2XX);
  /** BFireOn constant for non2xx: any response that is not successful. */
  public static final BFireOn non2xx = new BFireOn(NON_2XX);
  /** BFireOn constant for unauthOrForbidden: response code 401 or 403. */
  public static final BFireOn unauthOrForbidden = new BFireOn(UNAUTH_OR_FORBIDDEN);

  /** Factory method with ordinal. */
  public static BFireOn make(int ordinal)
  {
    // Ordinals 0 to 5 are defined in the order of the @Range list, and the int constants above
    // must keep matching that order.
    return (BFireOn)makeFrom(BFireOn.class, ordinal);
  }

  /** Factory method with tag. */
  public static BFireOn make(String tag)
  {
    // The tag is the @Range name, e.g. "unauthOrForbidden" gives ordinal 5.
    return (BFireOn)makeFrom(BFireOn.class, tag);
  }

  /** Private constructor. */
  private BFireOn(int ordinal)
  {
    // The constructor is private, so the six constants above are the only instances.
    super(ordinal);
  }

  // Must name the same constant as the annotation's defaultValue, always, which fires on every
  // response.
  public static final BFireOn DEFAULT = always;
  //endregion /*+ Enum definition */

  //region /*+ Type definition */
  @Override
  public Type getType()
  {
    return TYPE;
  }

  // The one Type shared by every BFireOn constant.
  public static final Type TYPE = Sys.loadType(BFireOn.class);
  //endregion /*+ Type definition */
}
