package com.branerio.httpClient.util;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A Niagara interface for components that take in the requests, responses and websocket events of
 * the client they sit under. {@link HttpClientUtils#updateConsumers} finds them as child values
 * of the client and of its descendants.
 */
@NiagaraType
public interface BIHttpConsumer extends BInterface
{
  // @formatter:off
  Type TYPE = Sys.loadType(BIHttpConsumer.class);
  // @formatter:on

  /**
   * Takes in one request, response or websocket event; each consumer picks the kinds it handles.
   */
  void consume(HttpConsumable consumable);
}
