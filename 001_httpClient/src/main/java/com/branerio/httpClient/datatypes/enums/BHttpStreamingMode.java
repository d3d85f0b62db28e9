package com.branerio.httpClient.datatypes.enums;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * How HttpURLConnection streams a request body.
 * <p>
 * buffered sets no streaming mode, so HttpURLConnection buffers the whole body and sends its
 * Content-Length; chunked streams it in chunks of the configured chunk length; fixed streams it
 * with the source length as Content-Length.
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("buffered"),
    @Range("chunked"),
    @Range("fixed")
  },
  defaultValue = "buffered"
)
public final class BHttpStreamingMode
  extends BFrozenEnum
{
  //region /*+ Enum definition */
  /** Ordinal value for buffered. */
  public static final int BUFFERED = 0;
  /** Ordinal value for chunked. */
  public static final int CHUNKED = 1;
  /** Ordinal value for fixed. */
  public static final int FIXED = 2;

  /** BHttpStreamingMode constant for buffered: no streaming mode, the body is buffered. */
  public static final BHttpStreamingMode buffered = new BHttpStreamingMode(BUFFERED);
  /** BHttpStreamingMode constant for chunked: chunked transfer encoding. */
  public static final BHttpStreamingMode chunked = new BHttpStreamingMode(CHUNKED);
  /** BHttpStreamingMode constant for fixed: fixed-length streaming. */
  public static final BHttpStreamingMode fixed = new BHttpStreamingMode(FIXED);

  /** Factory method with ordinal. */
  public static BHttpStreamingMode make(int ordinal)
  {
    // Valid ordinals run from 0 (buffered) to 2 (fixed).
    return (BHttpStreamingMode)makeFrom(BHttpStreamingMode.class, ordinal);
  }

  /** Factory method with tag. */
  public static BHttpStreamingMode make(String tag)
  {
    return (BHttpStreamingMode)makeFrom(BHttpStreamingMode.class, tag);
  }

  /** Private constructor. */
  private BHttpStreamingMode(int ordinal)
  {
    super(ordinal);
  }

  // Must stay the constant named by defaultValue in the annotation, buffered.
  public static final BHttpStreamingMode DEFAULT = buffered;
  //endregion /*+ Enum definition */

  //region /*+ Type definition */
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BHttpStreamingMode.class);
  //endregion /*+ Type definition */
}
