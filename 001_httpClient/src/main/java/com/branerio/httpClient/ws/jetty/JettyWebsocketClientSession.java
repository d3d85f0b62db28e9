package com.branerio.httpClient.ws.jetty;

import com.branerio.httpClient.datatypes.BHttpAddress;
import com.branerio.httpClient.datatypes.auth.BAbstractHttpAuth;
import com.branerio.httpClient.datatypes.auth.BAuthorizationHeaderScheme;
import com.branerio.httpClient.datatypes.auth.BNoHttpAuth;
import com.branerio.httpClient.datatypes.exception.HttpCommException;
import com.branerio.httpClient.datatypes.options.BHttpHeaders;
import com.branerio.httpClient.util.Log;
import com.branerio.httpClient.ws.BWebsocketClient;
import com.branerio.httpClient.ws.BWebsocketConfig;
import com.branerio.httpClient.ws.WebsocketCallbacks;
import com.branerio.httpClient.ws.WebsocketClientSession;
import com.branerio.httpClient.ws.WsMessageEvent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.UpgradeException;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;

@WebSocket
public class JettyWebsocketClientSession implements WebsocketClientSession
{
  /**
   * {@inheritDoc}
   */
  @Override
  public void init(WebsocketCallbacks callbacks, BWebsocketConfig config)
  {
    this.callbacks = callbacks;
    this.config = config;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isConnected()
  {
    return session != null && session.isOpen();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int connect(BHttpAddress address, BHttpHeaders headers, BAbstractHttpAuth authenticator, long connectTimeout)
    throws HttpCommException
  {
    String uriAddress = address.buildUrlBase();
    Future<Session> futureSession = null;
    try
    {
      URI uri = new URI(uriAddress);
      ClientUpgradeRequest request = new ClientUpgradeRequest();
      applyAuthenticator(request, authenticator);

      headers.asMap().forEach(request::setHeader);

      Log.logFine(BWebsocketClient.WS_LOGGER, () -> String.format("Connecting to : %s", uri), address);

      futureSession = WebsocketClientHolder.getInstance().connect(this, uri, request);
      Session session = futureSession.get(connectTimeout, TimeUnit.MILLISECONDS);
      if (session == null)
      {
        throw new Exception("Null session");
      }

      Log.logFine(BWebsocketClient.WS_LOGGER, () -> String.format("Connection to : %s initiated", uri), address);

      return session.getUpgradeResponse().getStatusCode();
    }
    catch (Exception e)
    {
      Log.logStack(Level.SEVERE, BWebsocketClient.WS_LOGGER, String.format("Connection to : %s failed", uriAddress), e,
        this);
      if (futureSession != null)
      {
        // A connect still pending, after a timeout for example, is abandoned so it cannot open later.
        futureSession.cancel(true);
      }
      if (e.getCause() instanceof UpgradeException)
      {
        throw new HttpCommException("Failed to initiate websocket connection",
          ((UpgradeException) e.getCause()).getResponseStatusCode(), e);
      }
      throw new HttpCommException("Failed to initiate websocket connection", e);
    }
  }

  @OnWebSocketConnect
  public void onConnect(Session session)
  {
    synchronized (sessionMutex)
    {
      this.session = session;
    }
    callbacks.sessionConnected(session.getRemoteAddress().toString());
  }

  @OnWebSocketMessage
  public void onMessage(String message)
  {
    String received = NULL_CHARS_PATTERN.matcher(message).replaceAll(Matcher.quoteReplacement(""));
    callbacks.messageReceived(session.getRemoteAddress().toString(), received);
  }

  @OnWebSocketError
  public void onError(Throwable cause)
  {
    callbacks.onError(new HttpCommException("Unexpected websocket error", cause));
  }

  @OnWebSocketClose
  public void onClose(int statusCode, String reason)
  {
    callbacks.sessionDisconnected(session.getRemoteAddress().toString(), statusCode, reason, null);
    synchronized (sessionMutex)
    {
      session = null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public WsMessageEvent sendBytes(WsMessageEvent messageEvent, final long writeTimeout)
    throws HttpCommException
  {
    if (!isConnected())
    {
      throw new HttpCommException("Illegal state: no websocket session");
    }

    FutureTask<WsMessageEvent> futureTask = createSendMessageTask(messageEvent);
    try
    {
      new Thread(futureTask).start();
      return futureTask.get(writeTimeout, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException | ExecutionException | TimeoutException e)
    {
      // A write still running, past the timeout for example, is stopped before the next send.
      futureTask.cancel(true);
      String error = "WebSocket Send Error";
      Log.logStack(Level.SEVERE, BWebsocketClient.WS_LOGGER, error, e, config);
      throw new HttpCommException(error, e);
    }
  }

  private FutureTask<WsMessageEvent> createSendMessageTask(WsMessageEvent messageEvent)
  {
    return new FutureTask<>(() ->
    {
      try (InputStream inputStream = messageEvent.getInputStream())
      {
        byte[] bytes = new byte[config.getFrameBufferSizeBytes()];
        // Holds the bytes of a character split between two chunks of text until its last bytes arrive.
        ByteBuffer pendingText = ByteBuffer.allocate(bytes.length + 3);
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        long totalBytesRead = 0L;
        boolean complete = false;
        while (!complete)
        {
          int bytesRead = inputStream.read(bytes);
          if (bytesRead == -1)
          {
            if (totalBytesRead > 0)
            {
              // the stream ended before the message was completed: finish it with an empty last part
              sendBytes(new byte[0], true, decoder, pendingText);
            }
            break;
          }
          totalBytesRead += bytesRead;
          // complete once the expected number of bytes has been read; a short read is not the end
          complete = messageEvent.getExpectedOutgoingBytes() != -1L && totalBytesRead >= messageEvent.getExpectedOutgoingBytes();
          Log.logFine(BWebsocketClient.WS_LOGGER,
            () -> String.format("Sending %d bytes to: %s", bytesRead, session.getRemoteAddress()), config);

          byte[] trimmedBytes = new byte[bytesRead];
          System.arraycopy(bytes, 0, trimmedBytes, 0, bytesRead);
          sendBytes(trimmedBytes, complete, decoder, pendingText);

          byte[] trimmedBytesForRecord = new byte[bytesRead];
          System.arraycopy(bytes, 0, trimmedBytesForRecord, 0, bytesRead);
          messageEvent.appendToMessageRecord(trimmedBytesForRecord);
        }
        session.getRemote().flush();
      }

      return messageEvent;
    });
  }

  private void sendBytes(byte[] bytes, boolean complete, CharsetDecoder decoder, ByteBuffer pendingText)
    throws IOException
  {
    if (config.getWriteRawBytes())
    {
      // for raw binary data
      session.getRemote().sendPartialBytes(ByteBuffer.wrap(bytes), complete);
    }
    else
    {
      // for string based communication; the bytes of a character cut at the end stay pending
      pendingText.put(bytes).flip();
      CharBuffer text = CharBuffer.allocate(pendingText.remaining());
      decoder.decode(pendingText, text, complete);
      pendingText.compact();
      session.getRemote().sendPartialString(text.flip().toString(), complete);
    }
  }

  @Override
  public void disconnect(boolean stopping)
  {
    synchronized (sessionMutex)
    {
      if (session != null)
      {
        session.close(stopping ? StatusCode.SHUTDOWN : StatusCode.NORMAL, BWebsocketClient.DEFAULT_CLOSE_REASON);
      }
    }
  }

  private static void applyAuthenticator(ClientUpgradeRequest upgradeRequest, BAbstractHttpAuth authenticator)
    throws HttpCommException
  {
    if (authenticator.getType().is(BAuthorizationHeaderScheme.TYPE))
    {
      AccessController.doPrivileged((PrivilegedAction<Void>) () ->
      {
        upgradeRequest.setHeader("Authorization",
          authenticator.as(BAuthorizationHeaderScheme.class).getAuthHeaderValue());
        return null;
      });
    }
    else if (!authenticator.getType().is(BNoHttpAuth.TYPE))
    {
      throw new HttpCommException("Unsupported auth");
    }
  }

  private final Object sessionMutex = new Object();

  private static final Pattern NULL_CHARS_PATTERN = Pattern.compile("\u0000", Pattern.LITERAL);

  private Session session;
  private BWebsocketConfig config;
  private WebsocketCallbacks callbacks;
}
