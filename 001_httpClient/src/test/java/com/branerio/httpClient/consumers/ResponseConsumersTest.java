/*
 * Tests the three consumers that sit as children of a client and act on each response:
 * `BResponseTrigger` fires a topic under its fire-on mode and conditions, `BResponseChain` sends
 * other clients in turn, and `BResponseHeaderCapture` copies response headers into dynamic slots.
 * Each test gets a fresh station, loopback server and client "client" at path /client. Every
 * response comes from `send(reply)`, which sets the loopback's reply and runs
 * `BehindLicence.send`. Trigger fires are observed through a `Subscriber`, chain sends through the
 * service's audit history and the targets' health, and captures through the capture's dynamic
 * properties.
 */
package com.branerio.httpClient.consumers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branerio.httpClient.BHttpClient;
import com.branerio.httpClient.BehindLicence;
import com.branerio.httpClient.Loopback;
import com.branerio.httpClient.TestStation;
import com.branerio.httpClient.conditions.BAbstractCondition;
import com.branerio.httpClient.conditions.BBodyContains;
import com.branerio.httpClient.conditions.BHeaderContains;
import com.branerio.httpClient.conditions.BTimeIsBetween;
import com.branerio.httpClient.datatypes.enums.BHttpMode;
import com.branerio.httpClient.datatypes.options.BAddOptionDetail;
import com.branerio.httpClient.util.BResponseHeaderCapture;
import com.branerio.httpClient.util.trigger.BFireOn;
import com.branerio.httpClient.util.trigger.BResponseChain;
import com.branerio.httpClient.util.trigger.BResponseTrigger;
import com.branerio.httpClient.util.trigger.BTargetClientList;
import com.tridium.history.audit.BAuditRecord;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BTime;
import javax.baja.sys.Subscriber;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Response trigger, response chain and header capture as children of a client in a running
 * station. The stand-in licence manager always refuses, so each response is made by BehindLicence (the
 * send from just behind LicenseUtil.licenseCheck(), which feeds HttpClientUtils.updateConsumers as the
 * real send does) against a loopback server.
 */
class ResponseConsumersTest
{
  private TestStation ts;
  private Loopback lb;
  private BHttpClient client;

  @BeforeEach
  void setUp() throws Exception
  {
    // The station and loopback must exist before `client(...)` runs, because it adds to `ts` and
    // reads `lb.port()`.
    ts = TestStation.start();
    lb = new Loopback();
    client = client("client");
  }

  @AfterEach
  void tearDown()
  {
    ts.close();
    lb.close();
  }

  private BHttpClient client(final String name)
  {
    // The path "/" plus the name keeps each client's audit target distinct, as in /client, /second
    // and /first in the chain test.
    final BHttpClient c = ts.add(name, new BHttpClient());
    c.getAddress().setMode(BHttpMode.insecure);
    c.getAddress().setHostAddress("127.0.0.1");
    c.getAddress().setPort(lb.port());
    c.getAddress().setPath("/" + name);
    return c;
  }

  /** Sends once (behind the licence) with the loopback answering the given reply. */
  private void send(final Loopback.Reply reply)
  {
    // The handler returns the same reply for every request and stays in place after this call.
    lb.handler = r -> reply;
    BehindLicence.send(client);
  }

  /** Subscribes to the triggers and records "name=body" for each fired trigger topic. */
  private static List<String> listen(final BResponseTrigger... triggers)
  {
    // A copy-on-write list, so adds from event delivery and reads or clears from the test do not
    // interfere.
    final List<String> fired = new CopyOnWriteArrayList<>();
    final Subscriber s = new Subscriber()
    {
      @Override
      public void event(final BComponentEvent e)
      {
        // Only fires of the "trigger" topic are recorded. Other events, such as the `triggered`
        // property changing, are ignored. The fired value is the response body.
        if (e.getId() == BComponentEvent.TOPIC_FIRED && "trigger".equals(e.getSlotName()))
        {
          fired.add(e.getSourceComponent().getName() + '=' + e.getValue());
        }
      }
    };
    // One subscriber watches every trigger passed in and is never unsubscribed.
    Arrays.stream(triggers).forEach(s::subscribe);
    return fired;
  }

  private BResponseTrigger trigger(final String name, final BFireOn fireOn, final BAbstractCondition... conditions)
  {
    final BResponseTrigger t = new BResponseTrigger();
    t.setFireOn(fireOn);
    for (final BAbstractCondition c : conditions)
    {
      // A null name lets the conditions container pick the slot name, so several conditions can be
      // added without naming them.
      t.getConditions().add(null, c);
    }
    // The trigger is added to the client only after its mode and conditions are set.
    client.add(name, t);
    return t;
  }

  @Test
  void triggerFiresOnMatchingCodesOnly()
  {
    // Each trigger is named after its mode, so the keys of `seen` and the recorded "name=body"
    // strings use the mode names.
    final String[] modes = {"always", "on200", "on2xx", "non2xx", "unauthOrForbidden", "responseCodeChanged"};
    final BResponseTrigger[] triggers = Arrays.stream(modes)
      .map(m -> trigger(m, BFireOn.make(m))).toArray(BResponseTrigger[]::new);
    final List<String> fired = listen(triggers);
    final Map<String, StringBuilder> seen = new HashMap<>();
    // 201 comes twice in a row, so responseCodeChanged fires on 200, on the first 201, and on 404,
    // 401 and 403, but not on the second 201.
    for (final int code : new int[] {200, 201, 201, 404, 401, 403})
    {
      fired.clear();
      send(new Loopback.Reply(code, "b" + code));
      for (final BResponseTrigger t : triggers)
      {
        final boolean hit = fired.contains(t.getName() + "=b" + code);
        // `triggered` must be true exactly when this response fired the topic, and false
        // otherwise, so it reflects only the latest response.
        assertEquals(hit, t.getTriggered(), t.getName() + " triggered after " + code);
        // Appends " code" on each hit. For example, on2xx builds " 200 201 201".
        seen.computeIfAbsent(t.getName(), k -> new StringBuilder()).append(hit ? " " + code : "");
      }
    }
    assertEquals(" 200 201 201 404 401 403", seen.get("always").toString());
    assertEquals(" 200", seen.get("on200").toString());
    assertEquals(" 200 201 201", seen.get("on2xx").toString());
    assertEquals(" 404 401 403", seen.get("non2xx").toString());
    assertEquals(" 401 403", seen.get("unauthOrForbidden").toString());
    assertEquals(" 200 201 404 401 403", seen.get("responseCodeChanged").toString());

    // A disabled trigger never fires and keeps its last triggered value.
    triggers[0].setEnabled(false);
    fired.clear();
    send(new Loopback.Reply(200, "x"));
    assertFalse(fired.contains("always=x"));
    // It still holds true from firing on the 403, because a disabled trigger leaves the value
    // untouched.
    assertTrue(triggers[0].getTriggered());
  }

  @Test
  void conditionsFilterTheResponse()
  {
    // With `not` set, this condition holds only when the body does not contain "error".
    final BBodyContains noError = new BBodyContains();
    noError.setContains("error");
    noError.setNot(true);
    // This condition holds when X-State contains "ready", so "all ready" passes while "idle" or a
    // missing header fails.
    final BHeaderContains ready = new BHeaderContains();
    ready.setHeaderName("X-State");
    ready.setContains("ready");
    final BTimeIsBetween today = new BTimeIsBetween();
    // 00:00 to 23:59:59 (both exclusive) holds now, bar the day's last second.
    today.setToTime(BTime.make(23, 59, 59));
    final BResponseTrigger t = trigger("t", BFireOn.always, noError, ready, today);
    final List<String> fired = listen(t);

    // Only this first response meets all three conditions. The next three fail on the body, on
    // X-State "idle" and on the missing header.
    send(new Loopback.Reply(200, "fine", "X-State", "all ready"));
    send(new Loopback.Reply(200, "an error", "X-State", "ready"));
    send(new Loopback.Reply(200, "fine 2", "X-State", "idle"));
    send(new Loopback.Reply(200, "fine 3"));
    // The last response did not match, so `triggered` is false again.
    assertFalse(t.getTriggered());
    // An empty time window (from = to) never holds.
    today.setToTime(BTime.DEFAULT);
    // The body and header both match, so only the emptied time window keeps this response from
    // firing.
    send(new Loopback.Reply(200, "fine 4", "X-State", "ready"));
    assertEquals(List.of("t=fine"), fired);
  }

  @Test
  void chainSendsEachTargetInTurnSpacedByTheDelay() throws Exception
  {
    final BHttpClient first = client("first");
    final BHttpClient second = client("second");
    final BResponseChain chain = new BResponseChain();
    chain.setDelayBetweenEachRequest(BRelTime.make(300));
    // The targets are decoded from handle ords separated by ";" (spaces allowed), with second
    // listed before first. The last entry names neither client and produces no audit record.
    chain.setTargets((BTargetClientList) BTargetClientList.DEFAULT.decodeFromString(
      second.getHandleOrd() + " ; " + first.getHandleOrd() + ";h:ffff"));
    client.add("chain", chain);
    final List<String> fired = listen(chain);
    // The start time is taken just before the response that fires the chain, so the delay checks
    // below measure from it.
    final long start = System.currentTimeMillis();
    send(new Loopback.Reply(200, "go"));
    assertEquals(List.of("chain=go"), fired);

    // Each target is sent through its send action; the history records each permitted request. The
    // targets' HTTP exchange itself is behind the licence, so their send ends in the licence fault
    // and only the chain's own client reaches the loopback server.
    assertTrue(TestStation.await(() -> first.getHealth().getLastUpdate().getMillis() > 0));
    final List<BAuditRecord> records = ts.service.getClientRequestHistory().getAuditRecords();
    // The records run in this order: the chain's own client, then the targets in list order.
    assertEquals(List.of("/client", "/second", "/first"),
      records.stream().map(BAuditRecord::getTarget).collect(Collectors.toList()));
    final long t1 = records.get(1).getTimestamp().getMillis();
    final long t2 = records.get(2).getTimestamp().getMillis();
    // Each target comes at least one 300 ms delay (with 50 ms slack) after the step before, and
    // the gap between the two targets stays under 700 ms, which rules out two delays.
    assertTrue(t1 - start >= 250 && t2 - t1 >= 250 && t2 - t1 < 700, (t1 - start) + " / " + (t2 - t1));
    for (final BHttpClient target : new BHttpClient[] {first, second})
    {
      assertTrue(target.getHealth().getFaultCause().contains("FeatureNotLicensedException"),
        target.getHealth().getFaultCause());
    }
    // Only the chain's own client's exchange reached the server.
    assertEquals(1, lb.requests.size());

    // The chain thread runs only while the station runs.
    assertTrue(chainThreadAlive());
    // Closing the station must end the chain thread, which is awaited below.
    ts.close();
    assertTrue(TestStation.await(() -> !chainThreadAlive()));
  }

  private static boolean chainThreadAlive()
  {
    // The thread is found by name: "ResponseChain" followed by the chain's component name "chain".
    return Thread.getAllStackTraces().keySet().stream()
      .anyMatch(t -> t.getName().equals("ResponseChainchain") && t.isAlive());
  }

  /** Value of the capture slot for a header (the transport may change the case of header names). */
  private static String captured(final BResponseHeaderCapture cap, final String header)
  {
    // The header name is compared in its escaped slot form and without regard to case. It returns
    // null when no slot exists, and the slot's text otherwise.
    return Arrays.stream(cap.getDynamicPropertiesArray())
      .filter(p -> p.getName().equalsIgnoreCase(SlotPath.escape(header)))
      .map(p -> cap.get(p).toString()).findFirst().orElse(null);
  }

  @Test
  void headerCaptureFillsDynamicSlots()
  {
    final BResponseHeaderCapture cap = new BResponseHeaderCapture();
    client.add("capture", cap);
    // The header name/value pairs follow the body, with X-Multi given twice.
    final Loopback.Reply reply = new Loopback.Reply(200, "x", "X-Multi", "a", "X-Multi", "b", "Content-Type", "text/x");
    send(reply);
    // By default nothing is captured, so no dynamic slot is created.
    assertEquals(0, cap.getDynamicPropertiesArray().length);

    cap.setCaptureAll(true);
    send(reply);
    // With duplicates concatenated, the two X-Multi values are joined as "a, b".
    assertEquals("a, b", captured(cap, "X-Multi"));
    assertEquals("text/x", captured(cap, "Content-Type"));
    cap.setConcatDuplicates(false);
    send(reply);
    // Without concatenation, the later value "b" replaces the earlier one.
    assertEquals("b", captured(cap, "X-Multi"));

    // `reset` removes every dynamic slot, not just the values.
    cap.reset();
    assertEquals(0, cap.getDynamicPropertiesArray().length);
    cap.setCaptureAll(false);
    final BAddOptionDetail detail = new BAddOptionDetail();
    detail.setSlotName("X-Other");
    // A named slot added this way starts empty and captures only that header while `captureAll` is
    // off.
    cap.add(detail);
    assertEquals("", captured(cap, "X-Other"));
    // "x-other" matches the X-Other slot despite the case. X-Multi is not captured, so a single
    // slot remains.
    send(new Loopback.Reply(200, "y", "x-other", "v", "X-Multi", "c"));
    assertEquals("v", captured(cap, "X-Other"));
    assertEquals(1, cap.getDynamicPropertiesArray().length);
    cap.clearAll();
    // `clearAll` empties the value but keeps the slot: the result is "" rather than null.
    assertEquals("", captured(cap, "X-Other"));
  }
}
