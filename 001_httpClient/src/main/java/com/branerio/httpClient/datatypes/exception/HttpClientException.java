package com.branerio.httpClient.datatypes.exception;

import javax.baja.sys.BajaException;

/**
 * Exception thrown when the HttpClientService refuses a request, e.g. because non driver clients
 * are disabled, a send limit is exceeded or the service cannot be found.
 *
 */
public final class HttpClientException extends BajaException
{
  public HttpClientException(String message) {
    super(message);
  }

  /**
   * Keeps the failure that caused the refusal as the cause, so its stack trace is not lost.
   */
  public HttpClientException(String message, Exception e) {
    super(message, e);
  }

  private static final long serialVersionUID = 4417622069311742512L;
}
