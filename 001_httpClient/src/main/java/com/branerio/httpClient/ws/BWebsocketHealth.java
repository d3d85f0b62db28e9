package com.branerio.httpClient.ws;

import com.branerio.httpClient.datatypes.BHttpResponseHealth;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The health of a websocket client: the HTTP response health with websocket metrics in place of
 * the HTTP client metrics.
 */
@NiagaraType
@NiagaraProperty(
    name = "metrics",
    type = "BMetrics",
    defaultValue = "new BWebsocketMetrics()",
    flags = 65601,
    override = true
)
public class BWebsocketHealth
    extends BHttpResponseHealth {

  //region Properties: metrics
  public static final Property metrics = newProperty(65601, new BWebsocketMetrics(), null);

  //endregion

  @Override
  public Type getType() {
    return TYPE;
  }

  /**
   * The override gives this type BWebsocketMetrics as the metrics default. Its flags, 65601, must
   * stay the same as in the annotation.
   */
  public static final Type TYPE = Sys.loadType(BWebsocketHealth.class);

  /**
   * The metrics slot holds websocket metrics by default; a different value makes this cast fail.
   */
  public BWebsocketMetrics getWsMetrics() {
    return getMetrics().as(BWebsocketMetrics.class);
  }
}
