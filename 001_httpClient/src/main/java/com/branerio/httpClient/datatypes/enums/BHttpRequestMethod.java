package com.branerio.httpClient.datatypes.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The HTTP method of a request. The tags are the lower-case verbs, so {@code getTag().toUpperCase()}
 * is the method name sent on the wire. The ordinals (0 GET, 1 POST, 2 PUT) are what OkHttpRequest
 * maps to its builder methods.
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("get"),
    @Range("post"),
    @Range("put")
  },
  defaultValue = "get"
)
public final class BHttpRequestMethod
  extends BFrozenEnum
{
  //region /*+ Enum definition */
  /** Ordinal value for get. */
  public static final int GET = 0;
  /** Ordinal value for post. */
  public static final int POST = 1;
  /** Ordinal value for put. */
  public static final int PUT = 2;

  /** BHttpRequestMethod constant for get. */
  public static final BHttpRequestMethod get = new BHttpRequestMethod(GET);
  /** BHttpRequestMethod constant for post. */
  public static final BHttpRequestMethod post = new BHttpRequestMethod(POST);
  /** BHttpRequestMethod constant for put. */
  public static final BHttpRequestMethod put = new BHttpRequestMethod(PUT);

  /** Factory method with ordinal. */
  public static BHttpRequestMethod make(int ordinal)
  {
    // OkHttpRequest maps ordinals 0 to 2, so a new method belongs at the end of the range to keep
    // the existing ordinals.
    return (BHttpRequestMethod)makeFrom(BHttpRequestMethod.class, ordinal);
  }

  /** Factory method with tag. */
  public static BHttpRequestMethod make(String tag)
  {
    // Tags are the lower-case verbs as declared, e.g. make("post").
    return (BHttpRequestMethod)makeFrom(BHttpRequestMethod.class, tag);
  }

  /** Private constructor. */
  private BHttpRequestMethod(int ordinal)
  {
    super(ordinal);
  }

  // Must stay the constant named by defaultValue in the annotation, get.
  public static final BHttpRequestMethod DEFAULT = get;
  //endregion /*+ Enum definition */

  //region /*+ Type definition */
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BHttpRequestMethod.class);
  //endregion /*+ Type definition */
}
