/*
 * Starts Jetty on a free loopback port with one websocket endpoint at /ws for tests to connect to.
 * The creator waits upgradeDelayMillis, records the upgrade request's headers and makes a new
 * endpoint. Each endpoint stores its session in the shared session field, appends each text
 * message to received and echoes it, and records the close code and reason. push and close(code,
 * reason) act on the latest session; close() stops the server.
 */
package com.branerio.httpClient.ws;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/** Loopback websocket server (Jetty 9.4) on 127.0.0.1 at /ws: echoes text, records it, can push and close. */
final class WsLoopback implements AutoCloseable
{
  final List<String> received = new CopyOnWriteArrayList<>();
  /**
   * Case-insensitive keys, so "X-Probe" is found however the client spelled it.
   */
  final Map<String, List<String>> upgradeHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  /**
   * volatile because Jetty threads write these fields while test threads poll them.
   */
  volatile Session session;
  volatile int closeCode;
  volatile String closeReason;
  volatile long upgradeDelayMillis;
  private final Server server = new Server();

  WsLoopback() throws Exception
  {
    // No port is set, so the connector binds a free one, which port() reads after start.
    final ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    server.addConnector(connector);
    final ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new WebSocketServlet()
    {
      @Override
      public void configure(final WebSocketServletFactory factory)
      {
        factory.setCreator((req, resp) -> {
          try
          {
            // Zero unless a test sets it, as the timeout test does to outlast the client's connect
            // timeout; an interrupt is restored and the upgrade goes on.
            Thread.sleep(upgradeDelayMillis);
          }
          catch (InterruptedException e)
          {
            Thread.currentThread().interrupt();
          }
          // putAll replaces existing names, so each header shows the latest upgrade's values.
          upgradeHeaders.putAll(req.getHeaders());
          return new Endpoint();
        });
      }
    }), "/ws");
    server.setHandler(context);
    server.start();
  }

  int port()
  {
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  void push(final String message)
  {
    // Not waited on; tests await the effect on the client instead.
    session.getRemote().sendStringByFuture(message);
  }

  void close(final int code, final String reason)
  {
    session.close(code, reason);
  }

  @Override
  public void close() throws Exception
  {
    server.stop();
  }

  private final class Endpoint extends WebSocketAdapter
  {
    @Override
    public void onWebSocketConnect(final Session s)
    {
      super.onWebSocketConnect(s);
      // Each new connection replaces the session, so push and close target the newest.
      session = s;
    }

    @Override
    public void onWebSocketText(final String message)
    {
      received.add(message);
      // The echo lets the client's last received message show the round trip.
      getRemote().sendStringByFuture(message);
    }

    @Override
    public void onWebSocketClose(final int code, final String reason)
    {
      closeCode = code;
      closeReason = reason;
    }
  }
}
