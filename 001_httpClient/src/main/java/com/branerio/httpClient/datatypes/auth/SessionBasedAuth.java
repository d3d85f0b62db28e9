package com.branerio.httpClient.datatypes.auth;

/**
 * An auth that logs in once and reuses the resulting session for later requests.
 */
public interface SessionBasedAuth
{
  /**
   * Drops the current session, so the next request logs in again.
   */
  void endSession();

  /**
   * @return true while a session is held.
   */
  boolean hasSession();
}
