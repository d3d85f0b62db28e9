/*
 * Runs a standalone client's send path against the local loopback server `lb`, and checks what
 * each exchange leaves behind: the returned and `out` text, the health status and last response,
 * the request line, query and headers, the cleared defaults and the metrics counters. Most sends
 * go through `BehindLicence.send`. A test changes the reply by assigning `lb.handler`, and that
 * reply stays in force for every later send in the same test. `client`, `lb`, `ts`, `option`,
 * `source` and `await` come from `ClientFixture`.
 */
package com.branerio.httpClient.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branerio.httpClient.BHttpClient;
import com.branerio.httpClient.BehindLicence;
import com.branerio.httpClient.Loopback.Reply;
import com.branerio.httpClient.Loopback.Req;
import com.branerio.httpClient.datatypes.BHttpResponseHealth;
import com.branerio.httpClient.datatypes.enums.BHttpRequestMethod;
import com.branerio.httpClient.datatypes.options.autoheaders.BContentTypeHeader;
import com.branerio.httpClient.util.BHttpClientMetrics;

import java.net.ServerSocket;

import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.util.BTypeSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Exchanges start behind the licence check (BehindLicence) unless said otherwise. */
class HttpClientSendTest extends ClientFixture
{
  /** Behind the licence: GET through either transport (the default OkHttp one needs CLEARTEXT); 404 is a fault. */
  @ParameterizedTest
  @ValueSource(strings = { "httpClient:OkHttpTransport", "httpClient:UrlConnectionHttpTransport" })
  void getThroughEitherTransport(final String transport)
  {
    final BHttpClient c = client("/path");
    // Setting the transport type replaces the comm object, so the next line checks that the
    // exchange really goes through the type that was asked for.
    c.getTransport().setTransportType(BTypeSpec.make(transport));
    assertEquals(BTypeSpec.make(transport).getResolvedType(), c.getTransport().getComm().getType());
    // The health object is read once, before any send, and asserted after later sends, so the test
    // depends on the same object being updated in place.
    final BHttpResponseHealth h = c.getHealth();

    assertEquals("hello", BehindLicence.send(c)); // what sendSync returns
    assertEquals("hello", c.getOut());
    assertEquals("GET /path", lb.last().method + ' ' + lb.last().path);
    assertEquals(BStatus.ok, h.getStatus());
    // `lastResponse` holds the status reason phrase, such as "OK" or "Not Found", not the response
    // body.
    assertEquals(200, h.getLastResponseCode());
    assertEquals("OK", h.getLastResponse());

    // With a 404 the body "nope" is still returned and stored, but the status becomes a fault.
    lb.handler = r -> new Reply(404, "nope");
    assertEquals("nope", BehindLicence.send(c));
    assertTrue(h.getStatus().isFault());
    assertEquals(404, h.getLastResponseCode());
    assertEquals("Not Found", h.getLastResponse());
  }

  /** Through the action: refused by the service gate, then by the stand-in licence manager. */
  @Test
  void sendActionIsGatedAndRefusedByTheLicence() throws Exception
  {
    final BHttpClient c = client("/");
    // A first good exchange leaves `out` at "hello", so the refused send below can be shown to
    // keep it.
    BehindLicence.send(c);
    final BHttpResponseHealth h = c.getHealth();

    ts.service.setEnableNonDriverClients(false);
    // `send` is the action and completes later, which is why the fault cause is awaited instead of
    // read at once.
    c.send();
    await(() -> h.getFaultCause().contains("Non driver clients are disabled"));
    assertTrue(h.getStatus().isFault());
    assertEquals("hello", c.getOut());

    ts.service.setEnableNonDriverClients(true);
    c.send();
    // Once the service gate lets the send through, the licence check refuses it and `out` is
    // cleared to empty.
    await(() -> h.getFaultCause().contains("FeatureNotLicensedException") && c.getOut().isEmpty());
    assertEquals("", c.sendSync());
    // Only the exchange at the start of the test reached the server; neither refused send produced
    // a request.
    assertEquals(1, lb.requests.size());
  }

  /** Parameters in the query of a GET only; headers, User-Agent and a calculated header under headers. */
  @Test
  void parametersAndHeaders()
  {
    final BHttpClient c = client("/q");
    option(c.getParameters(), "a", "1");
    // The space in "x y" must reach the query as "x+y".
    option(c.getParameters(), "b", "x y");
    option(c.getHeaders(), "X-Test", "v");
    // This header's value is calculated from the user content type, which is sent here as the
    // Accept header.
    final BContentTypeHeader accept = new BContentTypeHeader();
    accept.setUserContentType("application/json");
    c.getHeaders().add("Accept", accept);

    BehindLicence.send(c);
    final Req r = lb.last();
    assertEquals("a=1&b=x+y", r.query); // form encoding of the space (BHttpAddress.buildParameterString)
    assertEquals("v", r.header("X-Test"));
    // The client adds User-Agent itself; it is not among the configured headers.
    assertEquals("niagara", r.header("User-Agent"));
    assertEquals("application/json", r.header("Accept"));

    c.setMethod(BHttpRequestMethod.post);
    BehindLicence.send(c);
    // After the switch to POST the same parameters no longer appear in the query, so the query is
    // null.
    assertNull(lb.last().query);
  }

  /** clearLastResult empties out and resets health to its defaults. */
  @Test
  void clearLastResult()
  {
    final BHttpClient c = client("/");
    BehindLicence.send(c);
    // Clearing happens after a good send, so each field asserted below is moved from a real value
    // back to its default.
    c.clearLastResult();
    final BHttpResponseHealth h = c.getHealth();
    assertEquals("", c.getOut());
    assertEquals(BStatus.stale, h.getStatus());
    assertEquals(-1, h.getLastResponseCode());
    assertEquals("", h.getLastResponse());
    assertEquals("", h.getFaultCause());
    assertEquals(BAbsTime.DEFAULT, h.getLastUpdate());
  }

  /** Metrics after a 200, a 404, a refused connection and a POST of 3 bytes. */
  @Test
  void metrics() throws Exception
  {
    final BHttpClient c = client("/");
    BehindLicence.send(c);
    lb.handler = r -> new Reply(404, "nope");
    BehindLicence.send(c);
    // Port 0 binds a free port, and the socket closes when the try block ends, so nothing listens
    // there and the third send cannot connect.
    try (ServerSocket s = new ServerSocket(0))
    {
      c.getAddress().setPort(s.getLocalPort());
    }
    BehindLicence.send(c);
    // The port and the 200 reply are restored so the fourth send, a POST, succeeds.
    c.getAddress().setPort(lb.port());
    lb.handler = r -> new Reply(200, "hello");
    c.setMethod(BHttpRequestMethod.post);
    source(c).setData("abc");
    BehindLicence.send(c);

    final BHttpClientMetrics m = c.getHealth().getHttpMetrics();
    // The 4 requests are 200, 404, refused connection and POST 200. Only the refused one counts as
    // failed, and the other 3 produce responses.
    assertEquals(4, m.getRequestsTotal());
    assertEquals(1, m.getRequestsFailed());
    assertEquals(3, m.getResponsesReceived());
    assertEquals(2, m.getResult200());
    assertEquals(2, m.getResult200to299());
    assertEquals(1, m.getResult400to499());
    assertEquals(0, m.getResult300to399() + m.getResult500plus());
    // The average duration divides by the 3 responses received, not by the 4 requests.
    assertEquals(m.getDurationTotal() / 3.0, m.getDurationAvg(), 1e-9);
    assertTrue(m.getSlowestGoodResponse() <= m.getDurationTotal());
    assertEquals(3, m.getRequestBodyBytes());
    // The 3 body bytes of the POST are also averaged over the 3 responses: 3 / 3 = 1.0.
    assertEquals(1.0, m.getRequestBodyBytesAvg(), 1e-9);
    // The response bytes are "hello" (5) + "nope" (4) + "hello" (5) = 14; the refused connection
    // adds nothing.
    assertEquals(14, m.getResponseBodyBytes());
    assertEquals(14 / 3.0, m.getResponseBodyBytesAvg(), 1e-9);
    assertTrue(m.getLastSentTime().isAfter(BAbsTime.DEFAULT));
  }
}
