/*
 * Checked exception for HTTP communication failures that can carry the HTTP response code along
 * with a message and an optional cause.
 */
package com.branerio.httpClient.datatypes.exception;

import javax.baja.sys.BajaException;

/**
 * Exception that may be thrown during execution of comms
 *
 */
public final class HttpCommException extends BajaException
{
  public HttpCommException(String message) {
    super(message);
  }

  public HttpCommException(String message, Exception e) {
    super(message, e);
  }

  public HttpCommException(String message, int responseCode) {
    super(message);

    this.responseCode = responseCode;
  }

  public HttpCommException(String message, int responseCode, Exception e) {
    super(message, e);

    this.responseCode = responseCode;
  }

  public HttpCommException(String message, Throwable t) {
    super(message, t);
  }

  /**
   * Returns -1 when the exception was built by a constructor without a response code.
   */
  public int getResponseCode() {
    return responseCode;
  }

  /**
   * Stays -1 unless a constructor taking an int code sets it.
   */
  private int responseCode = -1;

  private static final long serialVersionUID = -2318005814518503961L;
}
