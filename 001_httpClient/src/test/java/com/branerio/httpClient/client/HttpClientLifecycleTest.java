/*
 * Tests a client's start and enable behaviour, the addMore action, URL parsing into the address,
 * and transport options against the fixture's loopback server. Tests that rely on action-driven
 * sends add a BRunBehindLicence child before mounting, so the refused send is repeated and reaches
 * the server. The others call BehindLicence.send directly and read lb.requests and the client's
 * health. Several tests await the first request, then sleep, so that an exact count also proves no
 * second send followed.
 */
package com.branerio.httpClient.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branerio.httpClient.BHttpClient;
import com.branerio.httpClient.BehindLicence;
import com.branerio.httpClient.Loopback.Reply;
import com.branerio.httpClient.comm.transport.httpUrlConnection.BUrlConnectionHttpTransport;
import com.branerio.httpClient.comm.transport.okHttp.BOkHttpTransport;
import com.branerio.httpClient.datatypes.BHttpAddress;
import com.branerio.httpClient.datatypes.BHttpResponseHealth;
import com.branerio.httpClient.datatypes.BHttpStandaloneTuningPolicy;
import com.branerio.httpClient.datatypes.BHttpTuningPolicy;
import com.branerio.httpClient.datatypes.enums.BHttpMode;
import com.branerio.httpClient.datatypes.enums.BHttpRequestMethod;
import com.branerio.httpClient.datatypes.enums.BHttpStreamingMode;
import com.branerio.httpClient.datatypes.options.BMultiAddOptions;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.util.BTypeSpec;
import javax.baja.util.BWsAnnotation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Exchanges start behind the licence check: BehindLicence, or BRunBehindLicence
 * for sends through the action (write on start / on enable).
 */
class HttpClientLifecycleTest extends ClientFixture
{
  /**
   * Type spec of the URLConnection transport, used by the streaming test and as one case of the
   * redirect test.
   */
  private static final String URL_CONNECTION = "httpClient:UrlConnectionHttpTransport";

  /** With writeOnStart a started client sends once, after its random delay. */
  @Test
  void writeOnStart() throws Exception
  {
    final BHttpClient c = newClient("/s");
    // The child must exist before mounting, so it is present when the send triggered by start is
    // refused.
    c.add("behind", new BRunBehindLicence());
    final BHttpStandaloneTuningPolicy p = (BHttpStandaloneTuningPolicy) c.getHttpTuningPolicy();
    p.setWriteOnStart(true);
    // The delay bound stays below the 300 ms sleep, so the later count also rules out a second
    // delayed send.
    p.setWriteOnStartRandomization(BRelTime.make(200));
    ts.add("client", c);
    await(() -> lb.requests.size() == 1);
    Thread.sleep(300);
    assertEquals(1, lb.requests.size());
  }

  /** Enabling sends only with writeOnEnabled; the disabled bit on health follows enabled. */
  @Test
  void writeOnEnabled() throws Exception
  {
    final BHttpClient c = newClient("/e");
    c.add("behind", new BRunBehindLicence());
    // Mounting disabled keeps start from sending. Only enable changes are tested.
    c.setEnabled(false);
    ts.add("client", c);
    final BHttpResponseHealth h = c.getHealth();
    c.getHttpTuningPolicy().setWriteOnEnabled(false);
    c.setEnabled(true);
    assertFalse(h.getStatus().isDisabled());
    c.setEnabled(false);
    assertTrue(h.getStatus().isDisabled());
    c.getHttpTuningPolicy().setWriteOnEnabled(true);
    c.setEnabled(true);
    // With exactly one request after the sleep, the first enable, made while writeOnEnabled was
    // false, sent nothing.
    await(() -> lb.requests.size() == 1 && h.getStatus().isOk());
    Thread.sleep(200);
    assertEquals(1, lb.requests.size());
  }

  /** addMore adds disabled copies beside the client with the given values, offset on the wire sheet. */
  @Test
  void addMore() throws Exception
  {
    final BHttpClient c = client("/");
    c.add("wsAnnotation", BWsAnnotation.make(10, 20, 8, 0));
    final BMultiAddOptions o = (BMultiAddOptions) c.getActionParameterDefault(BHttpClient.addMore);
    // Each key names a copy, and its map sets slot paths to values. copy2's empty map leaves the
    // original's values, so it keeps path "/" and the loopback port.
    o.setToCreate("{\"copy1\":{\"address.path\":\"/x\"},\"copy2\":{}}");
    c.addMore(o);
    // Copies appear asynchronously, so this waits until both exist and their annotation has moved
    // off the original's position.
    await(() -> Stream.of("copy1", "copy2").allMatch(n -> ts.station.get(n) != null && ws(n).p != 10));
    final BHttpClient copy1 = (BHttpClient) ts.station.get("copy1");
    final BHttpClient copy2 = (BHttpClient) ts.station.get("copy2");
    assertFalse(copy1.getEnabled() || copy2.getEnabled());
    assertEquals("/x /", copy1.getAddress().getPath() + ' ' + copy2.getAddress().getPath());
    assertEquals(lb.port(), copy2.getAddress().getPort());
    final Set<String> offsets = Stream.of(ws("copy1"), ws("copy2")).map(a -> a.p + "," + a.q).collect(Collectors.toSet());
    // The copies land 4 and 8 units past the original on both axes, giving 14,24 and 18,28. A set
    // is compared because which copy gets which offset is not checked.
    assertEquals(Set.of("14,24", "18,28"), offsets);
  }

  private BWsAnnotation ws(final String name)
  {
    return (BWsAnnotation) ((BHttpClient) ts.station.get(name)).get("wsAnnotation");
  }

  /** populateFromUrl sets mode, host, port, path and replaces the parameters (a value may hold "="). */
  @Test
  void populateFromUrl()
  {
    final BHttpClient c = client("/");
    final BHttpAddress a = c.getAddress();
    a.setMode(BHttpMode.secure);
    option(c.getParameters(), "old", "1");
    // The http scheme resets the mode to insecure over the secure value set above, and y=a=b
    // splits only at its first '=', so y's value is a=b.
    a.populateFromUrl(BString.make("http://127.0.0.1:" + lb.port() + "/a/b?x=1&y=a=b"));
    assertEquals(BHttpMode.insecure, a.getMode());
    assertEquals("127.0.0.1:" + lb.port() + "/a/b", a.getHostAddress() + ':' + a.getPort() + a.getPath());
    assertNull(c.getParameters().get("old"));
    BehindLicence.send(c);
    // On the wire, the '=' inside a parameter value is percent-encoded as %3D.
    assertEquals("/a/b?x=1&y=a%3Db", lb.last().path + '?' + lb.last().query);
  }

  /** URLConnection chunked and fixed streaming deliver the body. */
  @ParameterizedTest
  @CsvSource({ "chunked,Transfer-Encoding,chunked", "fixed,Content-Length,5" })
  void urlConnectionStreaming(final String mode, final String header, final String value)
  {
    final BHttpClient c = client("/u");
    c.setMethod(BHttpRequestMethod.post);
    // The streaming mode is set on the URLConnection comm only after the transport type switch has
    // created it.
    c.getTransport().setTransportType(BTypeSpec.make(URL_CONNECTION));
    ((BUrlConnectionHttpTransport) c.getTransport().getComm()).getStreamingConfig().setStreamingMode(BHttpStreamingMode.make(mode));
    source(c).setData("hello");
    BehindLicence.send(c);
    // Chunked mode sends Transfer-Encoding: chunked, and fixed mode sends Content-Length 5, the
    // length of "hello".
    assertEquals("hello " + value, lb.last().body + ' ' + lb.last().header(header));
    // without a write (the transport's send(client)) the POST goes out with no body
    assertTrue(BehindLicence.send(c, c, null).isGood());
    assertEquals(2, lb.requests.size());
    assertEquals("POST ", lb.last().method + ' ' + lb.last().body);
  }

  /** followRedirects follows a 302 or returns it; a readTimeout shorter than the server's delay faults. */
  @ParameterizedTest
  @ValueSource(strings = { "httpClient:OkHttpTransport", URL_CONNECTION })
  void redirectsAndReadTimeout(final String transport)
  {
    final BHttpClient c = client("/a");
    c.getTransport().setTransportType(BTypeSpec.make(transport));
    final BHttpTuningPolicy p = c.getHttpTuningPolicy();
    final BHttpResponseHealth h = c.getHealth();
    // /a redirects to /b, and every other path echoes itself, so a followed redirect returns "at
    // /b".
    lb.handler = r -> r.path.equals("/a") ? new Reply(302, "", "Location", "/b") : new Reply(200, "at " + r.path);
    assertEquals("at /b", BehindLicence.send(c));
    p.setFollowRedirects(false);
    // With redirects off, the 302 itself becomes the last response code and health faults.
    BehindLicence.send(c);
    assertEquals(302, h.getLastResponseCode());
    assertTrue(h.getStatus().isFault());

    // The server waits 600 ms against a 100 ms read timeout, so the send returns empty and the
    // cause names SocketTimeoutException.
    lb.handler = r -> new Reply(200, "late").delay(600);
    p.setReadTimeout(BRelTime.make(100));
    assertEquals("", BehindLicence.send(c));
    assertTrue(h.getStatus().isFault());
    assertTrue(h.getFaultCause().contains("SocketTimeoutException"), h.getFaultCause());
  }

  /** Rebuilding the OkHttp client for http2Enabled / tlsConnectionSpec keeps the tuning and plain http. */
  @Test
  void okHttpOptionsKeepTuning()
  {
    final BHttpClient c = client("/a");
    lb.handler = r -> r.path.equals("/a") ? new Reply(302, "", "Location", "/b") : new Reply(200, "at " + r.path);
    c.getHttpTuningPolicy().setFollowRedirects(false);
    BehindLicence.send(c);
    final BOkHttpTransport t = (BOkHttpTransport) c.getTransport().getComm();
    // Enabling HTTP/2 rebuilds the OkHttp client. A second 302 and only two requests show
    // followRedirects stayed off and the plain-http connection still works.
    t.setHttp2Enabled(true);
    BehindLicence.send(c);
    assertEquals(302, c.getHealth().getLastResponseCode());
    assertEquals(2, lb.requests.size());
  }
}
