package com.branerio.httpClient.comm.transport.okHttp;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The TLS connection specs the OkHttp transport may use. The levels are cumulative by ordinal:
 * restricted allows RESTRICTED_TLS only, modern adds MODERN_TLS, and compatible also adds
 * COMPATIBLE_TLS, which the security dashboard reports as a warning.
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("restricted"),
    @Range("modern"),
    @Range("compatible")
  },
  defaultValue = "modern"
)
public final class BOkHttpConnectionsSpec
  extends BFrozenEnum
{
  //region /*+ Enum definition */
  /** Ordinal value for restricted. */
  public static final int RESTRICTED = 0;
  /** Ordinal value for modern. */
  public static final int MODERN = 1;
  /** Ordinal value for compatible. */
  public static final int COMPATIBLE = 2;

  /** BOkHttpConnectionsSpec constant for restricted: RESTRICTED_TLS only. */
  public static final BOkHttpConnectionsSpec restricted = new BOkHttpConnectionsSpec(RESTRICTED);
  /** BOkHttpConnectionsSpec constant for modern: RESTRICTED_TLS and MODERN_TLS. */
  public static final BOkHttpConnectionsSpec modern = new BOkHttpConnectionsSpec(MODERN);
  /** BOkHttpConnectionsSpec constant for compatible: also COMPATIBLE_TLS, for old servers. */
  public static final BOkHttpConnectionsSpec compatible = new BOkHttpConnectionsSpec(COMPATIBLE);

  /** Factory method with ordinal. */
  public static BOkHttpConnectionsSpec make(int ordinal)
  {
    // Ordinals are levels, and each one allows the specs of every lower ordinal. Putting a new
    // level between existing ones would shift the meaning of the levels after it.
    return (BOkHttpConnectionsSpec)makeFrom(BOkHttpConnectionsSpec.class, ordinal);
  }

  /** Factory method with tag. */
  public static BOkHttpConnectionsSpec make(String tag)
  {
    return (BOkHttpConnectionsSpec)makeFrom(BOkHttpConnectionsSpec.class, tag);
  }

  /** Private constructor. */
  private BOkHttpConnectionsSpec(int ordinal)
  {
    super(ordinal);
  }

  // This must stay the constant named by defaultValue in the annotation, modern.
  public static final BOkHttpConnectionsSpec DEFAULT = modern;
  //endregion /*+ Enum definition */

  //region /*+ Type definition */
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BOkHttpConnectionsSpec.class);
  //endregion /*+ Type definition */
}
