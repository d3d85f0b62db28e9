/*
 * Read-only view of an HTTP message's headers and body; query parameters default to absent.
 */
package com.branerio.httpClient.datatypes;

import java.util.Optional;

public interface IHttpMessage
{
  default Optional<String> getParameter(String key)
  {
    return Optional.empty();
  }
  Optional<String> getHeader(String key);
  String getBody();

}
