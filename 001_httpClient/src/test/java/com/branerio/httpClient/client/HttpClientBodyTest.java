package com.branerio.httpClient.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branerio.httpClient.BHttpClient;
import com.branerio.httpClient.BehindLicence;
import com.branerio.httpClient.Loopback.Reply;
import com.branerio.httpClient.Loopback.Req;
import com.branerio.httpClient.datatypes.enums.BHttpPayloadResetPolicy;
import com.branerio.httpClient.datatypes.enums.BHttpRequestMethod;
import com.branerio.httpClient.datatypes.exception.HttpCommException;
import com.branerio.httpClient.datatypes.payload.BReportPayloadSource;

import java.nio.charset.StandardCharsets;

import javax.baja.naming.BOrd;
import javax.baja.report.BReport;
import javax.baja.report.BReportSource;
import javax.baja.util.BTypeSpec;
import javax.baja.util.CannotValidateException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Exchanges start behind the licence check: BehindLicence, or BRunBehindLicence
 * for sends through the action (source change, report).
 */
class HttpClientBodyTest extends ClientFixture
{
  private static final String UTF8 = "; charset=UTF-8";

  /** POST and PUT of requestBody.source.data with a derived or the user's content type. */
  @Test
  void bodyFromSlotWithContentType()
  {
    final BHttpClient c = client("/b");
    c.setMethod(BHttpRequestMethod.post);
    assertSent(c, "POST", "{\"a\":1}", "application/json" + UTF8);
    // Pretty-printed JSON, newlines included, is still detected as JSON.
    assertSent(c, "POST", "{\n  \"a\": 1\n}", "application/json" + UTF8);
    // Text that is not JSON falls back to text/plain.
    assertSent(c, "POST", "hello", "text/plain" + UTF8);
    c.setMethod(BHttpRequestMethod.put);
    c.getRequestBody().getContentTypeHeader().setUserContentType("application/xml");
    // A user content type goes out as given, with no charset appended.
    assertSent(c, "PUT", "<a/>", "application/xml");
    // a malformed content type fails the build of the request with the transport's own exception
    c.getRequestBody().getContentTypeHeader().setUserContentType("xml");
    final Exception e = BehindLicence.send(c, c, c).getException();
    assertTrue(e.getCause() instanceof HttpCommException, String.valueOf(e.getCause()));
  }

  private void assertSent(final BHttpClient c, final String method, final String data, final String contentType)
  {
    source(c).setData(data);
    BehindLicence.send(c);
    final Req r = lb.last();
    // Compared as one joined string so that a mismatch shows method, body and type together.
    assertEquals(method + ' ' + data + ' ' + contentType, r.method + ' ' + r.body + ' ' + r.header("Content-Type"));
  }

  /** Setting data sends (through the action) only when sendOnSourceCov. */
  @Test
  void dataChangeSendsWhenSendOnSourceCov() throws Exception
  {
    final BHttpClient c = newClient("/b");
    c.setMethod(BHttpRequestMethod.post);
    // The helper is added before mounting, so the action send caused by the data change is rerun.
    c.add("behind", new BRunBehindLicence());
    ts.add("client", c);
    // sendOnSourceCov is still false here, so this change must not send.
    source(c).setData("one");
    c.getRequestBody().setSendOnSourceCov(true);
    source(c).setData("two");
    await(() -> lb.requests.size() == 1);
    // Waits past the first request so that a second, late send would be counted.
    Thread.sleep(300);
    assertEquals(1, lb.requests.size());
    assertEquals("two", lb.last().body);
  }

  /** clearPayloadAfter clears data after a 200 and/or a 500 as its policy says. */
  @ParameterizedTest
  @CsvSource({ "never,abc,abc", "success,'',abc", "failure,abc,''", "both,'',''" })
  void clearPayloadAfter(final String policy, final String afterOk, final String afterFail)
  {
    final BHttpClient c = client("/b");
    c.setMethod(BHttpRequestMethod.post);
    source(c).setClearPayloadAfter(BHttpPayloadResetPolicy.make(policy));
    source(c).setData("abc");
    BehindLicence.send(c);
    assertEquals(afterOk, source(c).getData());
    // From here the handler answers 500; the first send above received a 200.
    lb.handler = r -> new Reply(500, "");
    source(c).setData("abc");
    BehindLicence.send(c);
    assertEquals(afterFail, source(c).getData());
  }

  /** ParameterStringSource POSTs the parameters as a form, once (no second send through the action). */
  @Test
  void formBodySentOnce() throws Exception
  {
    final BHttpClient c = client("/f");
    c.setMethod(BHttpRequestMethod.post);
    c.getRequestBody().setSendOnSourceCov(true);
    c.getRequestBody().setSourceType(BTypeSpec.make("httpClient:ParameterStringSource"));
    // Parameters go out in the order they were added: a, then b.
    option(c.getParameters(), "a", "1");
    option(c.getParameters(), "b", "2");
    BehindLicence.send(c);
    final Req r = lb.last();
    assertEquals("a=1&b=2", r.body);
    assertEquals("application/x-www-form-urlencoded" + UTF8, r.header("Content-Type"));
    Thread.sleep(300);
    // A second send would go through the action and be refused by the licence.
    assertEquals(0, c.getHealth().getHttpMetrics().getRequestsFailed());
    assertTrue(c.getHealth().getStatus().isOk());
  }

  /** A report fired on the source's out topic is POSTed (routeReport, sendSync; BRunBehindLicence). */
  @Test
  void reportIsPosted() throws Exception
  {
    final BReportSource reports = ts.add("reports", new BReportSource());
    final BHttpClient c = newClient("/r");
    c.setMethod(BHttpRequestMethod.post);
    c.add("behind", new BRunBehindLicence());
    ts.add("client", c);
    c.getRequestBody().setSourceType(BTypeSpec.make("httpClient:ReportPayloadSource"));
    final BReportPayloadSource src = (BReportPayloadSource) c.getRequestBody().getSource();
    // Pointing the report source at the client itself is rejected on set.
    assertThrows(CannotValidateException.class, () -> src.setReportSourceOrd(BOrd.make("station:|slot:/client")));
    src.setReportSourceOrd(BOrd.make("station:|slot:/reports"));

    // Firing out on the report source is what makes the client send; this test makes no direct
    // send.
    reports.fireOut(new BReport("r", "r", "text/csv", "a,b\n1,2".getBytes(StandardCharsets.UTF_8)));
    await(() -> lb.requests.size() == 1);
    assertEquals("POST a,b\n1,2", lb.last().method + ' ' + lb.last().body);
  }
}
