package com.branerio.httpClient.datatypes.exception;

import javax.baja.sys.BajaRuntimeException;

/**
 * Runtime exception that may be thrown during execution of comms
 *
 */
public final class HttpCommRuntimeException extends BajaRuntimeException
{
  /**
   * Unchecked counterpart of HttpCommException, for comms failures raised where a checked
   * exception cannot be declared.
   */
  public HttpCommRuntimeException(String message) {
    super(message);
  }

  public HttpCommRuntimeException(String message, Exception e) {
    super(message, e);
  }

  private static final long serialVersionUID = -2318005814511233961L;
}
