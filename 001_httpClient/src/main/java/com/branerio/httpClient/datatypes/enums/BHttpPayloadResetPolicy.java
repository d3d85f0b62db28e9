package com.branerio.httpClient.datatypes.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * When a slot source clears its data after a send.
 * <p>
 * The default never clears, so a payload is kept until it is changed.
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("never"),
    @Range("failure"),
    @Range("success"),
    @Range("both")
  },
  defaultValue = "never"
)
public final class BHttpPayloadResetPolicy
  extends BFrozenEnum
{
  //region /*+ Enum definition */
  /** Ordinal value for never. */
  public static final int NEVER = 0;
  /** Ordinal value for failure. */
  public static final int FAILURE = 1;
  /** Ordinal value for success. */
  public static final int SUCCESS = 2;
  /** Ordinal value for both. */
  public static final int BOTH = 3;

  /** BHttpPayloadResetPolicy constant for never: the data is kept. */
  public static final BHttpPayloadResetPolicy never = new BHttpPayloadResetPolicy(NEVER);
  /** BHttpPayloadResetPolicy constant for failure: cleared after a failed send. */
  public static final BHttpPayloadResetPolicy failure = new BHttpPayloadResetPolicy(FAILURE);
  /** BHttpPayloadResetPolicy constant for success: cleared after a successful send. */
  public static final BHttpPayloadResetPolicy success = new BHttpPayloadResetPolicy(SUCCESS);
  /** BHttpPayloadResetPolicy constant for both: cleared after every send. */
  public static final BHttpPayloadResetPolicy both = new BHttpPayloadResetPolicy(BOTH);

  /** Factory method with ordinal. */
  public static BHttpPayloadResetPolicy make(int ordinal)
  {
    // Valid ordinals run from 0 (never) to 3 (both).
    return (BHttpPayloadResetPolicy)makeFrom(BHttpPayloadResetPolicy.class, ordinal);
  }

  /** Factory method with tag. */
  public static BHttpPayloadResetPolicy make(String tag)
  {
    return (BHttpPayloadResetPolicy)makeFrom(BHttpPayloadResetPolicy.class, tag);
  }

  /** Private constructor. */
  private BHttpPayloadResetPolicy(int ordinal)
  {
    super(ordinal);
  }

  // Must stay the constant named by defaultValue in the annotation, never.
  public static final BHttpPayloadResetPolicy DEFAULT = never;
  //endregion /*+ Enum definition */

  //region /*+ Type definition */
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BHttpPayloadResetPolicy.class);
  //endregion /*+ Type definition */
}
