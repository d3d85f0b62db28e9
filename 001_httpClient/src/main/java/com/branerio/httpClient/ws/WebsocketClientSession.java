package com.branerio.httpClient.ws;

import com.branerio.httpClient.datatypes.BHttpAddress;
import com.branerio.httpClient.datatypes.auth.BAbstractHttpAuth;
import com.branerio.httpClient.datatypes.exception.HttpCommException;
import com.branerio.httpClient.datatypes.options.BHttpHeaders;

/**
 * One websocket connection of a client. A session is created once, initialised, and then
 * connected, used and disconnected as often as needed.
 */
public interface WebsocketClientSession {

  /**
   * Sets the receiver of the session's notifications and the configuration used when sending.
   * Called once, before anything else.
   */
  void init(WebsocketCallbacks callbacks, BWebsocketConfig config);

  /**
   * @return true while the connection is open
   */
  boolean isConnected();

  /**
   * Opens the connection to the address, sending the headers and the authorization of the
   * authenticator with the upgrade request. The session counts as connected only once the
   * sessionConnected callback has been called.
   *
   * @param address        where to connect (ws or wss)
   * @param headers        extra headers for the upgrade request
   * @param authenticator  the authentication to apply
   * @param connectTimeout how long to wait for the connection, in milliseconds
   * @return the HTTP status code of the upgrade response
   * @throws HttpCommException if the connection cannot be made
   */
  int connect(BHttpAddress address, BHttpHeaders headers, BAbstractHttpAuth authenticator, long connectTimeout)
    throws HttpCommException;

  /**
   * Sends the outbound event's stream as one message, recording what was sent in the event.
   *
   * @param messageEvent the outbound event
   * @param writeTimeout how long to wait for the send, in milliseconds
   * @return the event, with its record filled in
   * @throws HttpCommException if there is no connection, or the send fails or times out
   */
  WsMessageEvent sendBytes(WsMessageEvent messageEvent, long writeTimeout) throws HttpCommException;

  /**
   * Closes the connection, if open.
   *
   * @param stopping true when the client is stopping (shutdown close code), false for a normal close
   * @throws HttpCommException if the close fails
   */
  void disconnect(boolean stopping) throws HttpCommException;
}
