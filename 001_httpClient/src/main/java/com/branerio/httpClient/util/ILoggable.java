package com.branerio.httpClient.util;

/**
 * Supplies the identifier used to prefix log messages.
 */
public interface ILoggable
{
  /**
   * Returned text is placed after "@" at the start of each log line.
   */
  String identifierForLogs();
}
