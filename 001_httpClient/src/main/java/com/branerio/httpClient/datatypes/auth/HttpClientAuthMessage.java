package com.branerio.httpClient.datatypes.auth;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An authentication header value: a scheme word followed by comma separated parameters, as in
 * {@code SCRAM hash=SHA-256, handshakeToken=abc} or {@code Digest realm="x", nonce="y"}.
 * <p>
 * Parameter values are tokens or quoted strings (with backslash escapes). An unquoted value runs to
 * the next comma, so it may contain '=' (e.g. base64 padding): only the first '=' separates the
 * name. Parameter names are matched ignoring case. A value that starts with a parameter has no
 * scheme (e.g. an Authentication-Info value).
 */
public final class HttpClientAuthMessage
{
  /**
   * Only the decoder creates messages. The scheme is null for a value that starts with a
   * parameter.
   */
  private HttpClientAuthMessage(String scheme)
  {
    this.scheme = scheme;
  }

  /**
   * Decodes a header value holding one message. When the value holds several challenges, the first
   * one is returned.
   *
   * @param value the header value
   * @return the decoded message
   * @throws IllegalArgumentException if the value is null, blank or malformed
   */
  public static HttpClientAuthMessage decodeMessageFromString(String value)
  {
    // decodeAll never returns an empty list, so get(0) cannot fail. Any further challenges are
    // dropped.
    return decodeAll(value).get(0);
  }

  /**
   * Decodes a header value that may hold several challenges, e.g.
   * {@code Digest realm="a", nonce="b", Basic realm="a"}.
   *
   * @param value the header value
   * @return the messages in order, never empty
   * @throws IllegalArgumentException if the value is null, blank or malformed
   */
  static List<HttpClientAuthMessage> decodeAll(String value)
  {
    // Null, empty and whitespace-only values are rejected before parsing.
    if (value == null || value.trim().isEmpty())
    {
      throw new IllegalArgumentException("Empty authentication header");
    }

    final List<HttpClientAuthMessage> messages = new ArrayList<>();
    HttpClientAuthMessage current = null;
    final int len = value.length();
    int i = 0;
    while (true)
    {
      // Commas and blanks between items are only separators, so "a,, b" reads the same as "a, b".
      i = skip(value, i, " \t,");
      if (i >= len)
      {
        break;
      }

      final int start = i;
      // A token ends at a blank, a comma or '='. It is empty only when the current character is
      // '='.
      while (i < len && " \t,=".indexOf(value.charAt(i)) < 0)
      {
        i++;
      }
      final String token = value.substring(start, i);
      // Blanks may sit between a name and its '=', as in "nonce = x".
      i = skip(value, i, " \t");

      if (i < len && value.charAt(i) == '=')
      {
        // name=value parameter of the current message
        if (token.isEmpty())
        {
          throw new IllegalArgumentException("Parameter without a name at " + start + ": " + value);
        }
        // A parameter before any scheme opens a message without a scheme, as in an
        // Authentication-Info value.
        if (current == null)
        {
          current = new HttpClientAuthMessage(null);
          messages.add(current);
        }
        // Skips the '=' and any blanks before the value.
        i = skip(value, i + 1, " \t");
        final StringBuilder paramValue = new StringBuilder();
        if (i < len && value.charAt(i) == '"')
        {
          i++;
          while (i < len && value.charAt(i) != '"')
          {
            // A backslash takes the next character literally, so "a\"b" yields a"b. A backslash as
            // the last character is kept, and the value is then unterminated.
            if (value.charAt(i) == '\\' && i + 1 < len)
            {
              i++;
            }
            paramValue.append(value.charAt(i++));
          }
          // Reaching the end without a closing quote rejects the whole header.
          if (i >= len)
          {
            throw new IllegalArgumentException("Unterminated quoted value: " + value);
          }
          // Steps over the closing quote; the comma after it is skipped at the top of the loop.
          i++;
        }
        else
        {
          // An unquoted value runs to the next comma, so "token=abc==" gives the name token and
          // the value abc==.
          while (i < len && value.charAt(i) != ',')
          {
            paramValue.append(value.charAt(i++));
          }
        }
        // The first value of a repeated name wins, and names that differ only in case count as the
        // same name.
        current.params.putIfAbsent(token, paramValue.toString().trim());
      }
      else
      {
        // A word not followed by '=' starts a new message with that scheme.
        current = new HttpClientAuthMessage(token);
        messages.add(current);
      }
    }

    // This is reached with a value of only commas and blanks, e.g. ",,".
    if (messages.isEmpty())
    {
      throw new IllegalArgumentException("Empty authentication header");
    }
    return messages;
  }

  private static int skip(String value, int i, String chars)
  {
    // Returns value.length() when every remaining character is in chars.
    while (i < value.length() && chars.indexOf(value.charAt(i)) >= 0)
    {
      i++;
    }
    return i;
  }

  /**
   * @return the scheme word, e.g. "Digest", or null when the value starts with a parameter
   */
  String getScheme()
  {
    return scheme;
  }

  /**
   * @param name the parameter name, matched ignoring case
   * @return the unquoted value of the parameter, or null when the message has no such parameter
   */
  public String getParameter(String name)
  {
    return params.get(name);
  }

  private final String scheme;
  /**
   * Case-insensitive order lets getParameter("NONCE") find a nonce parameter.
   */
  private final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
}
