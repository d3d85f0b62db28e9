/*
 * Runs the string servlet inside a test station and drives it with real HTTP requests from the JDK
 * client. Each request is checked for its answer code and body, and the servlet for its out slot,
 * last-received time, status and fault cause. A subscriber attached in start records each out
 * change and each received-request or report value into seen, so tests can assert the order in
 * which the servlet publishes them. Each test sets the servlet's responses or security flags first
 * and then calls call, and stop closes the station after every test.
 */
package com.branerio.httpClient.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branerio.httpClient.TestStation;
import com.branerio.httpClient.conditions.BAbstractCondition;
import com.branerio.httpClient.conditions.BBodyContains;
import com.branerio.httpClient.conditions.BParameterContains;
import com.branerio.httpClient.servlet.response.BConditionalResponse;
import com.branerio.httpClient.util.HttpClientUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.report.BReport;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.Subscriber;
import javax.baja.web.BWebService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The string servlet in a running station, called over HTTP through the stand-in web server. */
class BStringServletTest
{
  /**
   * Shared by all tests; a client from HttpClient.newHttpClient has no cookie handler, so nothing
   * carries over between requests through it.
   */
  private static final HttpClient HTTP = HttpClient.newHttpClient();
  /**
   * Handed to the station; call reads its port, and tests read its session's CSRF token and its
   * signed-in user from it.
   */
  private final BWebService web = new BWebService();
  /**
   * Copy-on-write because the subscriber may append from a thread other than the test's.
   */
  private final List<String> seen = new CopyOnWriteArrayList<>();
  private TestStation station;
  private BStringServlet servlet;

  @BeforeEach
  void start()
  {
    // Set before the station starts; call never hard-codes a port and asks web.getPort() instead.
    System.setProperty("niagara.web.port", "0");
    station = TestStation.start(web);
    servlet = station.add("servlet", new BStringServlet());
    servlet.setRequireSecure(false);
    // Records, in order, each change of out and each fired topic (read while the request is live).
    new Subscriber()
    {
      @Override
      public void event(final BComponentEvent e)
      {
        // The value's type is tested before the slot name, so request and report values are
        // recorded by type whatever slot fired them.
        if (e.getValue() instanceof BReceivedRequest)
        {
          final BReceivedRequest r = (BReceivedRequest) e.getValue();
          // An absent header or parameter is written as "-", so an entry such as "req 1 abc" shows
          // x-a and p side by side.
          seen.add("req " + r.getHeader("x-a").orElse("-") + ' ' + r.getParameter("p").orElse("-"));
        }
        else if (e.getValue() instanceof BReport)
        {
          final BReport r = (BReport) e.getValue();
          seen.add("report " + r.getName() + ' ' + r.getMimeType() + ' ' + new String(r.getContent(), StandardCharsets.UTF_8));
        }
        else if ("out".equals(e.getSlotName()))
        {
          // out is read from the servlet when the event arrives, not taken from the event.
          seen.add("out " + servlet.getOut());
        }
      }
    }.subscribe(servlet);
  }

  @AfterEach
  void stop()
  {
    station.close();
  }

  @Test
  void receivesAndAnswersWithFirstAcceptingResponse() throws Exception
  {
    // The default answers when no conditional response accepts. The first is disabled, the second
    // needs "alarm", the third needs p to contain x, and the fourth needs a body without t. The
    // body {"t":21.5} with p=abc fails every enabled one, so 200 with the default data comes back.
    servlet.getResponseBody().getDefaultResponse().setData("température");
    respond(false, body("", false), 500, "never");
    respond(true, body("alarm", false), 202, "ack");
    respond(true, param("x"), 201, "param");
    respond(true, body("t", true), 203, "no t");

    final HttpResponse<String> r = call("?p=abc", "{\"t\":21.5}", "X-A", "1");
    assertEquals("200 température", text(r));
    // Spaces are removed and case lowered so "text/plain; charset=UTF-8" and its variants compare
    // equal; the non-ASCII default data checks the charset really used.
    assertEquals("text/plain;charset=utf-8", r.headers().firstValue("content-type").orElse("").replace(" ", "").toLowerCase());
    assertEquals("{\"t\":21.5}", servlet.getOut());
    assertNotEquals(BAbsTime.DEFAULT, servlet.getLastReceived());
    // Three entries in order: the out change, then the received request, then the report of the
    // body.
    assertEquals(3, seen.size());
    assertEquals("out {\"t\":21.5}", seen.get(0));
    assertEquals("req 1 abc", seen.get(1));
    // The report name carries a run of digits, so the entry is matched by regex; the second
    // argument prints the real entry on failure.
    assertTrue(seen.get(2).matches("report postBodyContent-\\d+\\.txt application/json; charset=UTF-8 \\{\"t\":21.5}"), seen.get(2));

    // "an alarm" stops at the second response; p=axb at the third, since a GET has no body with
    // "alarm"; a bodiless GET with p=abc at the fourth, as the empty body lacks t.
    assertEquals("202 ack", text(call("", "an alarm")));
    assertEquals("201 param", text(call("?p=axb", null)));
    assertEquals("203 no t", text(call("?p=abc", null)));
    assertTrue(servlet.getStatus().isOk());
  }

  @Test
  void refusesInsecureCsrfAndUnpermittedRequestsAndResets() throws Exception
  {
    servlet.setRequireSecure(true);
    // A POST over plain http while secure is required answers 400 and faults the servlet with the
    // secure text.
    assertEquals(400, call("", "a").statusCode());
    assertTrue(servlet.getStatus().isFault());
    assertEquals(HttpClientUtils.LEX.getText("servlet.secure"), servlet.getFaultCause());

    servlet.setRequireSecure(false);
    servlet.setCsrfProtection(true);
    // With CSRF protection on, a POST without a token gets 403; a GET with the header set to true
    // gets 200 and the session token back in that header, which the next POST sends.
    assertEquals(403, call("", "a").statusCode());
    final HttpResponse<String> t = call("", null, "x-niagara-csrfToken", "true");
    final String token = web.getSession().getCsrfToken();
    assertEquals(200, t.statusCode());
    assertEquals(token, t.headers().firstValue("x-niagara-csrfToken").orElse(null));
    assertEquals(200, call("", "b", "x-niagara-csrfToken", token).statusCode());

    // Read permissions alone make the next POST answer 401 and fault with the postForbidden text
    // as prefix.
    web.getSignedInUser().setPermissions(BPermissions.make(BPermissions.OPERATOR_READ | BPermissions.ADMIN_READ));
    assertEquals(401, call("", "c", "x-niagara-csrfToken", token).statusCode());
    assertTrue(servlet.getStatus().isFault());
    assertTrue(servlet.getFaultCause().startsWith(HttpClientUtils.LEX.getText("postForbidden")));
    // Only the permitted request reached out and the topics.
    assertEquals("b", servlet.getOut());
    assertEquals(3, seen.size());

    // reset also clears the fault left by the 401.
    servlet.reset();
    assertEquals("", servlet.getOut());
    assertEquals(BAbsTime.DEFAULT, servlet.getLastReceived());
    assertTrue(servlet.getStatus().isOk());
  }

  @Test
  void cutsBodyAtLimitAndBlanksDuplicates() throws Exception
  {
    // 1 MB is 1024 * 1024 characters here, so an ASCII body 5 longer is cut to exactly 1048576.
    servlet.setMaximumRequestBodySizeMB(1);
    call("", "x".repeat(1024 * 1024 + 5));
    assertEquals(1024 * 1024, servlet.getOut().length());

    // With this flag on, the same body twice gives out "a", then a blank, then "a" again.
    servlet.setClearBetweenDuplicateRequests(true);
    seen.clear();
    call("", "a");
    call("", "a");
    // Keeps only the out entries, dropping each call's request and report entries.
    seen.removeIf(s -> !s.startsWith("out"));
    assertEquals(List.of("out a", "out ", "out a"), seen);

    // the wait for engine cycles ends when its thread is interrupted, and keeps the interrupt
    final boolean[] interrupted = new boolean[1];
    // The one-element array lets the lambda hand its result to the test thread, which reads it
    // after join.
    final Thread waiter = new Thread(() -> {
      // Integer.MAX_VALUE cycles would not finish within join's 2-second limit, so only the
      // interrupt can end the wait in time.
      HttpClientUtils.waitForEngineCycles(Integer.MAX_VALUE);
      interrupted[0] = Thread.currentThread().isInterrupted();
    });
    // Daemon, so a wait that never ends cannot keep the JVM alive after the test.
    waiter.setDaemon(true);
    waiter.start();
    // The interrupt may land before the wait begins; either way the flag must still be set
    // afterwards.
    waiter.interrupt();
    waiter.join(2000);
    assertTrue(interrupted[0]);
  }

  /**
   * Appends a conditional response with one condition; the order of these calls is the order the
   * servlet tries them, as the first test shows.
   */
  private void respond(final boolean enabled, final BAbstractCondition condition, final int code, final String data)
  {
    final BConditionalResponse c = new BConditionalResponse();
    c.setEnabled(enabled);
    c.getConditions().add(null, condition);
    c.getResponse().setResponseCode(code);
    c.getResponse().setData(data);
    servlet.getResponseBody().add(null, c);
  }

  /**
   * With not true the condition accepts bodies that lack contains.
   */
  private static BBodyContains body(final String contains, final boolean not)
  {
    final BBodyContains c = new BBodyContains();
    c.setContains(contains);
    c.setNot(not);
    return c;
  }

  /**
   * Checks only the parameter named p.
   */
  private static BParameterContains param(final String contains)
  {
    final BParameterContains c = new BParameterContains();
    c.setParameterName("p");
    c.setContains(contains);
    return c;
  }

  /** GET when body is null, else POST; header name/value pairs. */
  private HttpResponse<String> call(final String query, final String body, final String... headers) throws Exception
  {
    // The query is appended as given, so callers pass it with its leading "?" or as "".
    final HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + web.getPort() + "/postString" + query))
      .timeout(Duration.ofSeconds(5))
      .method(body == null ? "GET" : "POST", body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
    // Builder.headers takes name, value, name, value pairs and rejects an odd count.
    if (headers.length > 0)
    {
      b.headers(headers);
    }
    return HTTP.send(b.build(), BodyHandlers.ofString());
  }

  /**
   * Joins code and body, e.g. "200 température", so both are compared in one assertion.
   */
  private static String text(final HttpResponse<String> r)
  {
    return r.statusCode() + " " + r.body();
  }
}
