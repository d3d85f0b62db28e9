package com.branerio.httpClient.util;

/**
 * A utility class for HTTP constants.
 *
 */
public final class HttpSpec
{

  /**
   * The http url protocol labels.
   */
  public static final String WS_URL_PROTOCOL = "ws";
  public static final String WSS_URL_PROTOCOL = "wss";
  public static final String HTTP_URL_PROTOCOL = "http";
  public static final String HTTPS_URL_PROTOCOL = "https";

  /**
   * Http methods used for a message with a body.
   */
  public static final String POST = "POST";
  public static final String PUT = "PUT";

  //Header Names
  /**
   * Header to set a cookie.
   */
  public static final String SET_COOKIE_HEADER = "Set-Cookie";
  /**
   * Header to read a cookie.
   */
  public static final String COOKIE_HEADER = "Cookie";

  /**
   * Content-Type header name.
   */
  public static final String CONTENT_TYPE_HEADER = "Content-Type";

  public static final String CONTENT_LENGTH_HEADER = "Content-Length";
  /**
   * The utf-8 char set label for the media type.
   */
  public static final String UTF8_CHARSET = "; charset=UTF-8";
  /**
   * URL encoded form media type with the UTF-8 charset.
   */
  public static final String FORM_MEDIA_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";
  /**
   * Media type indicating Niagara login support.
   */
  public static final String NIAGARA_LOGIN_SUPPORT = "application/x-niagara-login-support";

  /**
   * Enforce no instance of class
   */
  private HttpSpec()
  {
  }

  /**
   * The date time pattern used in HTTP communications.
   */
  public static final String HTTP_IMF_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";
}
