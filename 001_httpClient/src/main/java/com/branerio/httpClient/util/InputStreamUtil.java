package com.branerio.httpClient.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

/**
 *  Collection of methods useful to manipulate InputStreams.
 *
 */
public final class InputStreamUtil
{
  private InputStreamUtil()
  {

  }

  /**
   * Convert InputStream into String.
   *
   * @param inputStream input stream
   * @return string payload
   * @throws IOException on read exceptions
   */
  public static String streamToString(InputStream inputStream) throws IOException
  {
    if (inputStream != null)
    {
      // The reader uses the platform default charset, unlike the bounded variant which decodes as
      // UTF-8; the stream is closed on return.
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream)))
      {
        // Line endings are normalised to "\n" and a final trailing newline is dropped.
        return reader.lines().collect(Collectors.joining("\n"));
      }
    }
    return "";
  }

  /**
   * Loads the input stream into String but limits the size.
   *
   * @param inputStream input stream
   * @param maxLength the maximum amount to read
   * @return string payload
   * @throws IOException on read exceptions
   */
  public static String streamToBoundedString(InputStream inputStream, long maxLength) throws IOException
  {
    // A null stream or a non-positive limit gives "" without reading anything.
    if (inputStream != null && maxLength > 0)
    {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      int bytesRead;
      byte[] bytes = new byte[1024];
      while ((bytesRead = inputStream.read(bytes)) != -1)
      {
        // Copies only what still fits, so the buffer never exceeds maxLength, e.g. a 1024-byte
        // chunk with 100 bytes left copies 100.
        int bytesToCopy = (int) Math.min(bytesRead, maxLength - buffer.size());
        buffer.write(bytes, 0, bytesToCopy);
        // Reaching the limit exactly also logs truncation even if the stream had no more data; the
        // stream is not closed here.
        if (buffer.size() >= maxLength)
        {
          Log.logWarning(Log.MAIN_LOGGER, "Input truncated at " + maxLength, null);
          break;
        }
      }
      buffer.flush();
      // A multi-byte character cut at the limit decodes as a replacement character.
      return buffer.toString(StandardCharsets.UTF_8.name());
    }
    return "";
  }
}
