package com.branerio.httpClient.datatypes.payload;

import com.branerio.httpClient.datatypes.enums.BHttpStreamingMode;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Streaming settings for request bodies sent by the URL connection transport.
 */
@NiagaraType
@NiagaraProperties({
  // chunkLength applies only in chunked mode and defaults to 4096-byte chunks. 0 leaves the chunk
  // size to HttpURLConnection. The MIN facet bounds what the property sheet accepts, but nothing
  // here checks values set from code.
  @NiagaraProperty(
    name = "streamingMode",
    type = "BHttpStreamingMode",
    defaultValue = "BHttpStreamingMode.DEFAULT"
  ),
  @NiagaraProperty(
    name = "chunkLength",
    type = "int",
    defaultValue = "4096",
    facets = @Facet(name = "BFacets.MIN", value = "0")
  )
})
public class BHttpStreamingConfig
  extends BComponent
{
  //region Property "streamingMode"

  /**
   * Slot for the {@code streamingMode} property.
   * How the body is streamed; the default buffers it and sends its length.
   * @see #getStreamingMode
   * @see #setStreamingMode
   */
  public static final Property streamingMode = newProperty(0, BHttpStreamingMode.DEFAULT, null);

  /**
   * Get the {@code streamingMode} property.
   * @see #streamingMode
   */
  public BHttpStreamingMode getStreamingMode() { return (BHttpStreamingMode)get(streamingMode); }

  /**
   * Set the {@code streamingMode} property.
   * @see #streamingMode
   */
  public void setStreamingMode(BHttpStreamingMode v) { set(streamingMode, v, null); }

  //endregion Property "streamingMode"

  //region Property "chunkLength"

  /**
   * Slot for the {@code chunkLength} property.
   * Bytes per chunk in chunked mode; 0 lets HttpURLConnection use its own default.
   * @see #getChunkLength
   * @see #setChunkLength
   */
  public static final Property chunkLength = newProperty(0, 4096, BFacets.make(BFacets.MIN, 0));

  /**
   * Get the {@code chunkLength} property.
   * @see #chunkLength
   */
  public int getChunkLength() { return getInt(chunkLength); }

  /**
   * Set the {@code chunkLength} property.
   * @see #chunkLength
   */
  public void setChunkLength(int v) { setInt(chunkLength, v, null); }

  //endregion Property "chunkLength"

  //region Type

  @Override
  public Type getType() { return TYPE; }

  // streamingMode defaults to buffering the whole body so that its length can be sent up front;
  // that costs memory for large bodies.
  public static final Type TYPE = Sys.loadType(BHttpStreamingConfig.class);

  //endregion Type
}
