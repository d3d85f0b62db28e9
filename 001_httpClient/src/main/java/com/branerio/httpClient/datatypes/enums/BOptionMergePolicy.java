package com.branerio.httpClient.datatypes.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Whether an options component (headers, parameters) merges in the options of the same type held
 * by its nearest BIHttpOptionsSupplier ancestor. Local values always win over inherited ones.
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("none"),
    @Range("inherit")
  },
  defaultValue = "none"
)
public final class BOptionMergePolicy
  extends BFrozenEnum
{
  //region /*+ Enum definition */
  /** Ordinal value for none. */
  public static final int NONE = 0;
  /** Ordinal value for inherit. */
  public static final int INHERIT = 1;

  /** BOptionMergePolicy constant for none: only this component's own options are sent. */
  public static final BOptionMergePolicy none = new BOptionMergePolicy(NONE);
  /** BOptionMergePolicy constant for inherit: the ancestor's options fill the names not set here. */
  public static final BOptionMergePolicy inherit = new BOptionMergePolicy(INHERIT);

  /** Factory method with ordinal. */
  public static BOptionMergePolicy make(int ordinal)
  {
    // Ordinals are 0 for none and 1 for inherit, matching the range order in the annotation above.
    return (BOptionMergePolicy)makeFrom(BOptionMergePolicy.class, ordinal);
  }

  /** Factory method with tag. */
  public static BOptionMergePolicy make(String tag)
  {
    return (BOptionMergePolicy)makeFrom(BOptionMergePolicy.class, tag);
  }

  /** Private constructor. */
  private BOptionMergePolicy(int ordinal)
  {
    super(ordinal);
  }

  // none is the default, so a new options component sends only its own options until it is
  // switched to inherit.
  public static final BOptionMergePolicy DEFAULT = none;
  //endregion /*+ Enum definition */

  //region /*+ Type definition */
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BOptionMergePolicy.class);
  //endregion /*+ Type definition */
}
