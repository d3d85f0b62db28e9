package com.branerio.httpClient.ws;

/**
 * Notifications from a {@link WebsocketClientSession} to the client that owns it. They arrive on
 * the session implementation's threads.
 */
public interface WebsocketCallbacks {

  /**
   * A text message arrived.
   *
   * @param sessionId identifies the session (the remote address)
   * @param message   the message text
   */
  void messageReceived(String sessionId, String message);

  /**
   * The session reported an error.
   */
  void onError(Exception cause);

  /**
   * The session is open.
   *
   * @param sessionId identifies the session (the remote address)
   */
  void sessionConnected(String sessionId);

  /**
   * The session closed.
   *
   * @param sessionId  identifies the session (the remote address)
   * @param statusCode the websocket close code
   * @param fault      the close reason, or null when none was given
   * @param exception  the cause, or null
   */
  void sessionDisconnected(String sessionId, int statusCode, String fault, Exception exception);
}
