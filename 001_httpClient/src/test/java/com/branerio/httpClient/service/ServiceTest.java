/*
 * Tests the HttpClientService in a started station. It covers the non-driver client gate and bulk
 * enable or disable, the global and per-client request throttles, the audit history of permitted
 * requests, the licence and SMA status at start, the SMA expiration monitor's alarms and the
 * security dashboard items. Each test opens its own `TestStation`, and a `Loopback` where one is
 * needed, in try-with-resources so both close when the test ends. Throttle tests call
 * `permittedByService` directly, which counts and audits a request without any network exchange.
 */
package com.branerio.httpClient.service;

import static com.branerio.httpClient.TestStation.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branerio.httpClient.BHttpClient;
import com.branerio.httpClient.BHttpClientService;
import com.branerio.httpClient.Loopback;
import com.branerio.httpClient.TestStation;
import com.branerio.httpClient.comm.transport.okHttp.BOkHttpConnectionsSpec;
import com.branerio.httpClient.comm.transport.okHttp.BOkHttpTransport;
import com.branerio.httpClient.datatypes.auth.BBasicHttpAuth;
import com.branerio.httpClient.datatypes.enums.BHttpMode;
import com.branerio.httpClient.driver.BHttpClientDevice;
import com.branerio.httpClient.driver.BHttpClientNetwork;
import com.branerio.httpClient.util.BRequestThrottle;
import com.branerio.httpClient.util.BSMAExpirationMonitor;
import com.branerio.httpClient.util.BSMAExpirationMonitorMode;
import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.LicenseUtil;
import com.branerio.httpClient.util.sec.BHttpClientSecurityDashboardAgent;
import com.tridium.history.audit.BAuditRecord;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.baja.alarm.AlarmSupport;
import javax.baja.security.BPermissions;
import javax.baja.security.dashboard.SecurityDashboardItem;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Subscriber;
import javax.baja.user.BUser;
import org.junit.jupiter.api.Test;

/** The HttpClientService under Services of a running stand-in station. */
class ServiceTest
{
  /**
   * One day in milliseconds, used to place test expiration dates a whole number of days ahead.
   */
  private static final long DAY = BRelTime.DAY.getMillis();

  /** A standalone client under the station root, addressed to the loopback server (port 1 when none). */
  private static BHttpClient client(final TestStation t, final String name, final Loopback server)
  {
    final BHttpClient c = t.add(name, new BHttpClient());
    c.getAddress().setMode(BHttpMode.insecure);
    c.getAddress().setHostAddress("127.0.0.1");
    // Port 1 is used only by tests that never exchange, such as those asking `permittedByService`
    // alone or building dashboard items.
    c.getAddress().setPort(server == null ? 1 : server.port());
    // The path "/" plus the name becomes the audit target, as in "/c".
    c.getAddress().setPath("/" + name);
    return c;
  }

  private static List<BAuditRecord> history(final TestStation t)
  {
    return t.service.getClientRequestHistory().getAuditRecords();
  }

  private static void throttle(final BRequestThrottle th, final int max, final BRelTime period, final boolean snap)
  {
    th.setSnapToHour(snap);
    th.setPeriod(period);
    th.setMaxRequests(max);
    // Enabling comes last, after the limit, period and snapping are set.
    th.setEnabled(true);
  }

  /** Asks the service twice (allowed), then a third time (refused with the health fault text). */
  private static void twoThenRefused(final BHttpClient c, final String fault)
  {
    assertTrue(BHttpClientService.permittedByService(c, null));
    assertTrue(BHttpClientService.permittedByService(c, null));
    // With a limit of 2, the third call is refused. The refusal also writes a fault status and a
    // cause ending in the given text to the client's health.
    assertFalse(BHttpClientService.permittedByService(c, null));
    assertTrue(c.getHealth().getStatus().isFault());
    assertTrue(c.getHealth().getFaultCause().endsWith(fault), c.getHealth().getFaultCause());
  }

  @Test
  void gateAndBulkEnable() throws Exception
  {
    try (TestStation t = TestStation.start(); Loopback server = new Loopback())
    {
      // The gate is closed before the clients are created, so their first send is refused.
      t.service.setEnableNonDriverClients(false);
      final BHttpClient a = client(t, "a", server);
      final BHttpClient b = client(t, "b", server);
      a.send();
      assertTrue(await(() -> a.getHealth().getFaultCause().contains("Non driver clients are disabled")));
      assertTrue(a.getHealth().getStatus().isFault());
      // A send refused by the gate leaves no audit record and makes no request.
      assertTrue(history(t).isEmpty());
      assertTrue(server.requests.isEmpty());

      t.service.disableAll();
      // `disableAll` takes effect asynchronously, so both clients are awaited.
      assertTrue(await(() -> !a.getEnabled() && !b.getEnabled()));
      // a unregisters on stop; b, registered after it, is set last by enableAll
      t.station.remove("a");
      // Removing "a" has stopped it, so `enableAll` reaches only "b".
      t.service.enableAll();
      assertTrue(await(b::getEnabled));
      assertFalse(a.getEnabled());
    }
  }

  @Test
  void throttles() throws Exception
  {
    try (TestStation t = TestStation.start())
    {
      final BHttpClient c = client(t, "c", null);
      final BRequestThrottle global = t.service.getGlobalRequestThrottle();
      throttle(global, 2, BRelTime.makeHours(1), true);
      twoThenRefused(c, "Exceeded global client send limit");
      // Only the two permitted calls were audited; the refused one was not.
      assertEquals(2, history(t).size());
      // snapToHour: the period ends at the top of an hour at most one period ahead
      final BAbsTime next = global.getNextThresholdTime();
      // A minute and second summing to 0 means the threshold falls exactly on the hour.
      assertEquals(0, next.getMinute() + next.getSecond());
      assertTrue(next.isAfter(BAbsTime.now()) && !next.isAfter(BAbsTime.now().add(BRelTime.makeHours(1))));
      // `reset` clears the count, so the next call is permitted again.
      global.reset();
      assertTrue(BHttpClientService.permittedByService(c, null));

      // With the global throttle off, the client's own throttle from its tuning policy decides,
      // and its fault text does not mention "global".
      global.setEnabled(false);
      throttle(c.getHttpTuningPolicy().getRequestThrottle(), 2, BRelTime.makeHours(1), false);
      twoThenRefused(c, "Exceeded client send limit");
      assertFalse(c.getHealth().getFaultCause().contains("global"));
    }
  }

  @Test
  void throttlePeriodReset() throws Exception
  {
    try (TestStation t = TestStation.start())
    {
      final BHttpClient c = client(t, "c", null);
      throttle(t.service.getGlobalRequestThrottle(), 2, BRelTime.make(300), false);
      twoThenRefused(c, "Exceeded global client send limit");
      // After 400 ms the 300 ms period has passed, so the count restarts and a call is permitted
      // again.
      Thread.sleep(400);
      assertTrue(BHttpClientService.permittedByService(c, null));
    }
  }

  @Test
  void requestHistory() throws Exception
  {
    try (TestStation t = TestStation.start(); Loopback server = new Loopback())
    {
      final BHttpClient c = client(t, "c", server);
      final BUser alice = new BUser("alice", BPermissions.all);
      // the full send action: audited by the service, then refused by the licence check
      c.invoke(BHttpClient.send, null, new BasicContext(alice));
      assertTrue(await(() -> c.getHealth().getFaultCause().contains("FeatureNotLicensedException")));
      c.sendSync();
      final List<BAuditRecord> records = history(t);
      assertEquals(2, records.size());
      final String url = "http://127.0.0.1:" + server.port() + "/c";
      // Each record holds the lower-case method, the target path, the client name as slot, the
      // full URL as value, and the user.
      assertEquals(List.of("get /c c " + url + " alice", "get /c c " + url + " system"), records.stream()
        .map(r -> r.getOperation() + " " + r.getTarget() + " " + r.getSlotName() + " " + r.getValue() + " " + r.getUserName())
        .collect(Collectors.toList()));
      // Both sends were audited yet refused by the licence check, so no request reached the
      // server.
      assertTrue(server.requests.isEmpty());
    }
  }

  @Test
  void licenceStatusAtStart() throws Exception
  {
    try (TestStation t = TestStation.start())
    {
      // a service started in the running station, its faultCause changes recorded from the start
      t.services.remove("HttpClientService");
      final BHttpClientService s = new BHttpClientService();
      final List<String> causes = new CopyOnWriteArrayList<>();
      // The subscriber is attached before the service is added, so its first `faultCause` change
      // is recorded.
      new Subscriber()
      {
        @Override
        public void event(final BComponentEvent e)
        {
          if ("faultCause".equals(e.getSlotName()))
          {
            causes.add(s.getFaultCause());
          }
        }
      }.subscribe(s);
      t.services.add("HttpClientService", s);
      // The licence fault is already set when `add` returns, with `NO_LIC_MSG` as the first cause.
      assertTrue(s.getStatus().isFault());
      assertEquals(LicenseUtil.NO_LIC_MSG, causes.get(0));
      // then the SMA monitor (a child, started after the service) finds no SMA date, and the licence
      // fault not being fatal, gives its own cause
      assertTrue(await(() -> causes.size() == 2));
      assertEquals(HttpClientUtils.LEX.getText("noSma"), causes.get(1));
    }
  }

  @Test
  void smaMonitor() throws Exception
  {
    try (TestStation t = TestStation.start())
    {
      final BSMAExpirationMonitor m = t.service.getSMAExpirationMonitor();
      // no licence, so no SMA date (the service's cause: see licenceStatusAtStart) and remaining stays unknown
      assertTrue(await(t.service::isFatalFault));
      assertTrue(m.getRemaining().getStatus().isStale());
      m.setMode(BSMAExpirationMonitorMode.disabled);
      // In disabled mode, the remaining value's status becomes disabled.
      assertTrue(await(() -> m.getRemaining().getStatus().isDisabled()));

      // The licence is refused, so the expiration date comes from the monitor's own testExpiration.
      m.setCheckInterval(BRelTime.make(200));
      // 10 days plus 1 hour keeps the whole-day count at 10 while the test runs. The same holds
      // for the 60-day date below.
      expireIn(m, 10 * DAY + 3_600_000L);
      m.setMode(BSMAExpirationMonitorMode.warning);
      assertTrue(await(() -> m.getRemaining().getStatus().isAlarm()));
      // 10 days remaining raise an alarm in warning mode, while 60 days below return to normal.
      assertEquals(10, m.getRemaining().getValue());
      assertFalse(m.getRemaining().getStatus().isDisabled());
      final AlarmSupport alarms = AlarmSupport.of(m);
      // The alarm transitions are recorded in order, so each later step appends one entry.
      assertEquals(List.of("offnormal"), alarms.getTransitions());

      // the warning path rescheduled the check on the Clock: it sees the later date
      expireIn(m, 60 * DAY + 3_600_000L);
      assertTrue(await(() -> m.getRemaining().getValue() == 60 && !m.getRemaining().getStatus().isAlarm()));
      assertEquals(List.of("offnormal", "normal"), alarms.getTransitions());

      // and so did the ok path: it sees the past date
      expireIn(m, -1000);
      // A date in the past gives 0 days, a status that is both fault and unacknowledged alarm, and
      // the service cause "smaExpired".
      assertTrue(await(() -> m.getRemaining().getValue() == 0));
      final BStatus s = m.getRemaining().getStatus();
      assertTrue(s.isFault() && s.isAlarm() && s.isUnackedAlarm(), s.toString());
      assertEquals(List.of("offnormal", "normal", "fault"), alarms.getTransitions());
      assertEquals(HttpClientUtils.LEX.getText("smaExpired"), t.service.getFaultCause());
    }
  }

  private static void expireIn(final BSMAExpirationMonitor m, final long millis) throws Exception
  {
    // The private `testExpiration` field is set through reflection to an absolute time in epoch
    // milliseconds.
    final Field f = BSMAExpirationMonitor.class.getDeclaredField("testExpiration");
    f.setAccessible(true);
    f.set(m, System.currentTimeMillis() + millis);
  }

  @Test
  void securityDashboard() throws Exception
  {
    try (TestStation t = TestStation.start())
    {
      // "ins" uses insecure mode, so it is listed as not using TLS.
      client(t, "ins", null);
      t.add("basic", new BHttpClient()).getAuthenticator().setAuthType(BBasicHttpAuth.TYPE.getTypeSpec());
      ((BOkHttpTransport) t.add("compat", new BHttpClient()).getTransport().getComm())
        .setTlsConnectionSpec(BOkHttpConnectionsSpec.compatible);
      final BHttpClientDevice dev = new BHttpClientDevice();
      // A driver device with Basic auth joins the Basic-auth item under its own name, "dev".
      dev.getAuthenticator().setAuthType(BBasicHttpAuth.TYPE.getTypeSpec());
      final BHttpClientNetwork net = new BHttpClientNetwork();
      t.drivers.add("net", net);
      net.add("dev", dev);

      final BHttpClientSecurityDashboardAgent agent = new BHttpClientSecurityDashboardAgent();
      // The agent reads its items from the service.
      agent.setSecurityDashboardItemsSource(t.service);
      // no licence, so no SMA date and no SMA item
      assertEquals(List.of(
        "warning: HTTP clients not using TLS: ins",
        "warning: HTTP clients using Basic authentication: basic",
        "warning: HTTP clients using Basic authentication: dev",
        "warning: HTTP clients allowing older TLS settings: compat",
        "warning: Standalone HTTP clients are enabled: basic, compat, ins"), items(agent));
      t.service.setEnableNonDriverClients(false);
      // Disabling standalone clients removes only the "Standalone HTTP clients are enabled" item,
      // leaving 4.
      assertEquals(4, items(agent).size());
    }
  }

  private static List<String> items(final BHttpClientSecurityDashboardAgent agent)
  {
    // The items are requested with a null argument and compared by their string form.
    return agent.getSecurityDashboardItems(null).stream().map(SecurityDashboardItem::toString).collect(Collectors.toList());
  }
}
