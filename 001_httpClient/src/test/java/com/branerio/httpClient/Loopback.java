package com.branerio.httpClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** Loopback HTTP server on 127.0.0.1 that records what it receives and answers as the test says. */
public class Loopback implements AutoCloseable
{
  /** A received request. */
  public static final class Req
  {
    public String method;
    public String path;
    public String query;
    public Map<String, List<String>> headers;
    public String body;

    public String header(final String name)
    {
      final List<String> v = headers.get(name);
      return v == null ? null : v.get(0);
    }
  }

  /** An answer: code, body, extra headers (name, value, name, value ...). */
  public static final class Reply
  {
    final int code;
    final String body;
    final String[] headers;
    long delayMillis;

    public Reply(final int code, final String body, final String... headers)
    {
      this.code = code;
      this.body = body;
      this.headers = headers;
    }

    public Reply delay(final long millis)
    {
      delayMillis = millis;
      return this;
    }
  }

  public final List<Req> requests = new CopyOnWriteArrayList<>();
  /**
   * The default answer is 200 with body hello; a test may swap the handler at any time, and
   * volatile lets the server thread see the new one.
   */
  public volatile Function<Req, Reply> handler = r -> new Reply(200, "hello");
  protected final HttpServer server;

  public Loopback() throws IOException
  {
    // Port 0 makes the system pick a free port, which port() then reports.
    this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
  }

  protected Loopback(final HttpServer server)
  {
    this.server = server;
    // The context "/" matches every path, so no request escapes recording.
    server.createContext("/", this::handle);
    server.start();
  }

  public int port()
  {
    return server.getAddress().getPort();
  }

  public Req last()
  {
    return requests.isEmpty() ? null : requests.get(requests.size() - 1);
  }

  private void handle(final HttpExchange ex) throws IOException
  {
    final Req r = new Req();
    r.method = ex.getRequestMethod();
    r.path = ex.getRequestURI().getPath();
    r.query = ex.getRequestURI().getRawQuery();
    r.headers = ex.getRequestHeaders();
    // The body is read in full before the handler runs, so the handler and later checks both see
    // it.
    r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    requests.add(r);
    final Reply reply = handler.apply(r);
    try
    {
      // The delay comes after the request is recorded, so a test can see that the request arrived
      // while its reply is still held back; a delay of 0 returns at once.
      Thread.sleep(reply.delayMillis);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    // Pairs are read as name, value; an odd trailing name is skipped, so three strings add one
    // header.
    for (int i = 0; i + 1 < reply.headers.length; i += 2)
    {
      ex.getResponseHeaders().add(reply.headers[i], reply.headers[i + 1]);
    }
    final byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
    // A length of -1 tells HttpServer that no body follows, whereas 0 would mean a chunked body of
    // unknown length.
    ex.sendResponseHeaders(reply.code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = ex.getResponseBody())
    {
      out.write(bytes);
    }
  }

  @Override
  public void close()
  {
    // A delay of 0 waits for no open exchange to finish.
    server.stop(0);
  }
}
