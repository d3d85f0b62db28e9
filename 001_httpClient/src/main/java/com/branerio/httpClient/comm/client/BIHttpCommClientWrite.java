package com.branerio.httpClient.comm.client;

import com.branerio.httpClient.datatypes.payload.BAbstractPayloadSource;
import com.branerio.httpClient.datatypes.payload.BRequestBody;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The write half of an HTTP client component: it holds the request body to send and can be asked
 * to send it, e.g. when the payload source changes.
 */
@NiagaraType
public interface BIHttpCommClientWrite extends BInterface
{
  // @formatter:off
  Type TYPE = Sys.loadType(BIHttpCommClientWrite.class);
  // @formatter:on

  /**
   * @return the request body holding the payload source and its content type header.
   */
  BRequestBody getRequestBody();

  /**
   * Asks the implementer to send its current payload.
   */
  void writeRequested();

  /**
   * @return the payload source of the request body.
   */
  default BAbstractPayloadSource getPayloadSource()
  {
    // This default throws NullPointerException when getRequestBody returns null, so implementers
    // that keep it must always return a body.
    return getRequestBody().getSource();
  }
}
