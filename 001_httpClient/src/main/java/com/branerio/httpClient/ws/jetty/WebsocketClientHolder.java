package com.branerio.httpClient.ws.jetty;

import com.branerio.httpClient.util.HttpClientUtils;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Holds the one Jetty websocket client shared by every websocket session of the module. It is
 * created and started on the first connect; its threads are daemon threads and it is stopped when
 * the JVM shuts down.
 * <p>
 * For wss the certificate chain is checked with the station's trust manager
 * ({@link HttpClientUtils#getTrustManager()}) and the host name against the certificate. The
 * trust manager is read once, when the client is created.
 */
public final class WebsocketClientHolder
{
  private WebsocketClientHolder() { }

  public static WebsocketClientHolder getInstance()
  {
    return INSTANCE;
  }

  /**
   * Starts connecting the endpoint (an annotated Jetty websocket object) to the uri.
   *
   * @return the future session
   * @throws IOException if the client cannot be created or started, or the connect cannot begin
   */
  public Future<Session> connect(Object endpoint, URI uri, ClientUpgradeRequest request) throws IOException
  {
    // The handshake runs on the shared client's threads. The returned future may complete after
    // this method returns.
    return client().connect(endpoint, uri, request);
  }

  /**
   * This method is synchronized so that concurrent first connects create and start only one
   * client. A failed start leaves client null, so the next connect tries again.
   */
  private synchronized WebSocketClient client() throws IOException
  {
    if (client == null)
    {
      // Jetty's default threads are not daemon threads and would keep the JVM alive.
      HttpClient httpClient = new HttpClient(newSslContextFactory());
      QueuedThreadPool executor = new QueuedThreadPool();
      executor.setName("httpClient-ws");
      executor.setDaemon(true);
      httpClient.setExecutor(executor);
      // The second argument makes the scheduler's thread a daemon as well.
      httpClient.setScheduler(new ScheduledExecutorScheduler("httpClient-ws-scheduler", true));
      WebSocketClient newClient = new WebSocketClient(httpClient);
      newClient.setStopAtShutdown(true);
      try
      {
        newClient.start();
      }
      catch (Exception e)
      {
        throw new IOException("Failed to start the websocket client", e);
      }
      // The client is assigned only after a successful start, so no caller ever receives an
      // unstarted client.
      client = newClient;
    }
    return client;
  }

  private static SslContextFactory newSslContextFactory() throws IOException
  {
    try
    {
      SSLContext sslContext = SSLContext.getInstance("TLS");
      // Null key managers mean no client certificate is offered. The null SecureRandom selects the
      // default source.
      sslContext.init(null, new TrustManager[] { HttpClientUtils.getTrustManager() }, null);
      // SslContextFactory.Client checks the host name against the certificate ("HTTPS"
      // endpoint identification) by default.
      SslContextFactory.Client factory = new SslContextFactory.Client();
      factory.setSslContext(sslContext);
      return factory;
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException("Failed to create the websocket TLS context", e);
    }
  }

  /**
   * The holder is built eagerly; the Jetty client itself is built lazily in client().
   */
  private static final WebsocketClientHolder INSTANCE = new WebsocketClientHolder();

  private WebSocketClient client;
}
