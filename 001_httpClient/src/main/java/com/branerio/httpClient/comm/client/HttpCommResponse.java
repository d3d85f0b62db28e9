package com.branerio.httpClient.comm.client;

import com.branerio.httpClient.datatypes.IHttpMessage;
import com.branerio.httpClient.util.HttpConsumable;

import java.util.Optional;

/**
 * A wrapper for the response of an HTTP comm client component
 */
public class HttpCommResponse implements HttpConsumable, IHttpMessage
{
  private final String result;
  private ResponseHeaders headers;
  private final int responseCode;
  private final String fault;
  private final Exception exception;
  private long durationMillis;

  // all 2xx response codes are successful
  public static final int HTTP_SUCCESS_START = 200;
  public static final int HTTP_SUCCESS_END = 299;

  private HttpCommResponse(String result, int responseCode, ResponseHeaders headers, String fault, Exception exception)
  {
    this.result = result;
    this.responseCode = responseCode;
    this.headers = headers;
    this.exception = exception;
    this.fault = fault;

    // Headers are never null, so getHeader and getHeaders need no null checks.
    if ( headers == null )
    {
      this.headers = ResponseHeaders.EMPTY;
    }
  }

  public static HttpCommResponse makeGood(String result, int responseCode, ResponseHeaders headers)
  {
    return new HttpCommResponse(result, responseCode, headers, "", null);
  }

  public static HttpCommResponse makeFailed(String result, int responseCode, ResponseHeaders headers, String fault, Exception exception)
  {
    // Because && binds tighter than ||, this reads as null fault, or empty fault with an
    // exception. An empty fault with no exception stays empty.
    if ( fault == null || fault.isEmpty() && exception != null )
    {
      fault = "Exception occurred";
    }

    return new HttpCommResponse(result, responseCode, headers, fault, exception);
  }

  public static HttpCommResponse makeFailed(Exception exception)
  {
    // Code -1 marks a response that never reached the server; failed() relies on it.
    return makeFailed("", -1, ResponseHeaders.EMPTY, "", exception);
  }

  @Override
  public String getBody()
  {
    return result;
  }

  public int getResponseCode()
  {
    return responseCode;
  }

  public ResponseHeaders getHeaders()
  {
    return headers;
  }

  /**
   * Gets the first instance of the header specified as key from the resulting response headers.
   */
  @Override
  public Optional<String> getHeader(String name)
  {
    return headers.getHeader(name);
  }

  public String getFault()
  {
    return fault;
  }

  public Exception getException()
  {
    return exception;
  }

  public boolean isSuccessResponse()
  {
    return isSuccessResponse(responseCode);
  }

  /**
   * Both ends are inclusive, so 200 and 299 count as success while 300 does not.
   */
  public static boolean isSuccessResponse(int response) {
    return response >= HTTP_SUCCESS_START && response <= HTTP_SUCCESS_END ;
  }

  public static boolean isWebSocketUpgrade(int response) {
    return response == 101;
  }

  public boolean isGood()
  {
    // Stricter than a 2xx check: a 2xx response still fails here if it has a fault or exception. A
    // null fault would throw here, since only makeFailed replaces null faults.
    return isSuccessResponse(responseCode) && fault.isEmpty() && exception == null;
  }

  public boolean failed()
  {
    // Not the opposite of isGood: a 404 with no exception is neither good nor failed.
    return exception != null || responseCode == -1 ;
  }

  /**
   * Inclusive of lower and upper range value
   * @param lowerInclusive the lowest response code in the range (inclusive)
   * @param upperInclusive the largest response code in the range (inclusive)
   * @return true if the responseCode is in range, otherwise false.
   */
  public boolean inRange( int lowerInclusive, int upperInclusive )
  {
    return responseCode >= lowerInclusive && responseCode <= upperInclusive ;
  }

  public long getDurationMillis()
  {
    return durationMillis;
  }

  public void setDurationMillis( long durationMillis )
  {
    this.durationMillis = durationMillis;
  }

}
