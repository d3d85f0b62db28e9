package com.branerio.httpClient.driver;

import com.branerio.httpClient.BehindLicence;
import com.branerio.httpClient.Loopback;
import com.branerio.httpClient.TestStation;
import com.branerio.httpClient.comm.client.HttpCommResponse;
import com.branerio.httpClient.datatypes.BHttpAddress;
import com.branerio.httpClient.datatypes.enums.BHttpMode;
import com.branerio.httpClient.datatypes.enums.BHttpRequestMethod;
import com.branerio.httpClient.datatypes.enums.BOptionMergePolicy;
import com.branerio.httpClient.datatypes.options.BHttpHeaders;
import com.branerio.httpClient.datatypes.payload.BSlotSource;
import com.branerio.httpClient.driver.ping.BHttpClientPingAddress;
import com.branerio.httpClient.driver.point.BHttpClientPointDeviceExt;
import com.branerio.httpClient.driver.point.BHttpClientPointFolder;
import com.branerio.httpClient.driver.point.BHttpClientProxyExt;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Subscriber;
import javax.baja.util.BTypeSpec;

import static com.branerio.httpClient.TestStation.await;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The driver in a running stand-in station. The stand-in licence manager always refuses and the device's
 * send (BIHttpCommClientTransport.send) checks the licence, so a poll, write or ping through the real path ends in a
 * licence fault (asserted once per test). The exchange itself is run from just behind LicenseUtil.licenseCheck() with
 * BehindLicence.send(device, client, client); {@link #poll} and {@link #ping} then repeat exactly the lines of
 * BHttpClientProxyExt.doSend and BHttpClientDevice.doPing that follow their send call.
 */
class DriverTest
{
  private TestStation t;
  private Loopback server;
  private BHttpClientNetwork net;
  private BHttpClientDevice dev;

  @BeforeEach
  void setUp() throws Exception
  {
    t = TestStation.start();
    server = new Loopback();
    net = new BHttpClientNetwork();
    // The network starts from just behind its own start-up licence check (another test runs that check): it is added
    // disabled, which skips the check, and enabled once running. Every send still meets the device's licence check.
    net.setEnabled(false);
    // A 50 ms fast rate lets the wait below see several polls quickly.
    net.getPollScheduler().setFastRate(BRelTime.make(50));
    t.drivers.add("net", net);
    // The network is enabled only once it is in the running station, after its start-up ran
    // disabled.
    net.setEnabled(true);
    dev = new BHttpClientDevice();
    net.add("dev", dev);
  }

  @AfterEach
  void tearDown()
  {
    server.close();
    t.close();
  }

  @Test
  void pollsSubscribedPointIntoItsValue() throws Exception
  {
    final BStringPoint p = new BStringPoint();
    final BHttpClientProxyExt ext = proxy(dev.getPoints(), "p", p, "/p");
    ext.setPollFrequency(BPollFrequency.fast);
    final Subscriber s = new Subscriber();
    s.subscribe(p);
    // the send on subscription and then fast-rate polls, each refused by the licence in the device's send
    assertTrue(await(() -> audits() >= 3));
    s.unsubscribeAll();
    assertEquals(BStatus.fault, p.getOut().getStatus());
    assertTrue(ext.getFaultCause().contains("not licensed"), ext.getFaultCause());
    // No request from the real path reaches the server.
    assertTrue(server.requests.isEmpty());

    server.handler = q -> new Loopback.Reply(500, "no");
    poll(ext);
    assertEquals(BStatus.fault, p.getOut().getStatus());
    // A 500 leaves the reason phrase as the fault cause.
    assertEquals("Internal Server Error", ext.getFaultCause());

    ext.getParameters().add("q", BString.make("1"));
    // Header names are stored as escaped slot names.
    ext.getHeaders().add(SlotPath.escape("X-A"), BString.make("1"));
    dev.getTransport().setTransportType(BTypeSpec.make("httpClient:UrlConnectionHttpTransport"));
    server.handler = q -> new Loopback.Reply(200, "body-1");
    poll(ext);
    assertEquals("body-1", p.getOut().getValue());
    assertEquals(BStatus.ok, p.getOut().getStatus());
    final Loopback.Req r = server.last();
    // The query "q=1" and the header value come from the ext's own options.
    assertEquals("GET /p q=1 1", r.method + ' ' + r.path + ' ' + r.query + ' ' + r.header("X-A"));
    assertTrue(r.header("Accept").startsWith("text/html"), "the device's URLConnection transport");

    dev.getAuthenticator().setAuthType(BTypeSpec.make("httpClient:BearerTokenAuth"));
    poll(ext);
    // Bearer token authentication on an insecure address gives a fault naming HTTPS.
    assertTrue(ext.getFaultCause().contains("requires HTTPS"), ext.getFaultCause());
  }

  @Test
  void folderHeadersAndDefaultPath() throws Exception
  {
    final BHttpClientPointFolder folder = new BHttpClientPointFolder();
    folder.setDefaultPath("/site");
    final BHttpHeaders headers = new BHttpHeaders();
    headers.add(SlotPath.escape("X-Site"), BString.make("a"));
    folder.add("headers", headers);
    dev.getPoints().add("folder", folder);
    // A null path keeps the path the ext started with, and the folder's default path supplies it.
    final BHttpClientProxyExt ext = proxy(folder, "p", new BStringPoint(), null);
    // The inherit policy merges the folder's headers into the ext's.
    ext.getHeaders().setInherit(BOptionMergePolicy.inherit);
    poll(ext);
    assertEquals("/site a", server.last().path + ' ' + server.last().header("X-Site"));
    // the folder's new value reaches the next send
    headers.set(SlotPath.escape("X-Site"), BString.make("b"));
    poll(ext);
    assertEquals("b", server.last().header("X-Site"));
  }

  @Test
  void writesPointValueAsBody() throws Exception
  {
    final BStringWritable w = new BStringWritable();
    final BHttpClientProxyExt ext = proxy(dev.getPoints(), "w", w, "/w");
    ext.setMethod(BHttpRequestMethod.post);
    // each write, also of the same value again, asks for one send, refused by the licence in the device's send
    for (int i = 1; i <= 2; i++)
    {
      w.set(BString.make("v1"));
      final int n = i;
      assertTrue(await(() -> audits() >= n));
      // The pause, then an exact count, shows each write asked for one send and no more.
      Thread.sleep(200);
      assertEquals(i, audits());
    }
    assertTrue(ext.getHealth().getFaultCause().contains("not licensed"));
    // The written value was copied into the slot source of the request body.
    assertEquals("v1", ((BSlotSource) ext.getRequestBody().getSource()).getData());

    poll(ext);
    assertEquals("POST v1", server.last().method + ' ' + server.last().body);
  }

  @Test
  void pingsTheDevice() throws Exception
  {
    address(dev.getPingAddress().getAddress(), "/ping");
    dev.ping();
    assertTrue(await(() -> dev.getStatus().isDown()));
    // Code -1: the device's send was refused before any response existed.
    assertEquals("Response Code: -1", dev.getFaultCause());
    assertTrue(server.requests.isEmpty());

    server.handler = r -> new Loopback.Reply(200, "pong");
    ping();
    assertFalse(dev.getStatus().isDown());
    assertEquals("pong /ping", dev.getOut() + ' ' + server.last().path);
    server.handler = r -> new Loopback.Reply(404, "gone");
    ping();
    assertTrue(dev.getStatus().isDown());
    // out is set before the verdict, so a failed ping still shows the body.
    assertEquals("Response Code: 404 gone", dev.getFaultCause() + ' ' + dev.getOut());

    // unconfigured: ok without a request
    dev.getPingAddress().getAddress().setHostAddress("");
    dev.ping();
    assertTrue(await(() -> !dev.getStatus().isDown()));
    // Still 2 requests: the unconfigured ping sent nothing.
    assertEquals(2, server.requests.size());

    // moved into a device folder (stopped, then started again), the ping action still runs
    final BHttpClientDeviceFolder folder = new BHttpClientDeviceFolder();
    net.add("folder", folder);
    // Removing the device stops it, and adding it to the folder starts it again.
    net.remove("dev");
    folder.add("dev", dev);
    // The address is set again because the host was cleared above.
    address(dev.getPingAddress().getAddress(), "/ping");
    dev.ping();
    assertTrue(await(() -> dev.getStatus().isDown()));
    assertEquals("Response Code: -1", dev.getFaultCause());
  }

  @Test
  void networkWithoutLicenceIsFatalAndNotPolled() throws Exception
  {
    final BHttpClientNetwork n = new BHttpClientNetwork();
    // The 200 ms sleep below spans many 20 ms periods, yet no poll may happen.
    n.getPollScheduler().setFastRate(BRelTime.make(20));
    t.drivers.add("n", n);
    // Added enabled without a licence, the network takes a fatal fault at start.
    assertTrue(n.isFatalFault());
    assertTrue(n.getStatus().isFault());
    assertEquals("The httpClient feature is not licensed for this station", n.getFaultCause());
    final BHttpClientDevice d = new BHttpClientDevice();
    n.add("d", d);
    final BStringPoint p = new BStringPoint();
    final BHttpClientProxyExt ext = proxy(d.getPoints(), "p", p, "/p");
    ext.setPollFrequency(BPollFrequency.fast);
    new Subscriber().subscribe(p);
    Thread.sleep(200);
    assertEquals(0, audits());
    // The fault cause stays empty because the point was never polled.
    assertEquals("", ext.getFaultCause());
  }

  @Test
  void sendRules() throws Exception
  {
    // a disabled device skips the send before the service is asked: no audit record
    final BHttpClientProxyExt ext = proxy(dev.getPoints(), "p", new BStringPoint(), "/p");
    dev.setEnabled(false);
    ext.sendSync();
    assertEquals(0, audits());
    // a proxy with no HTTP device
    final BHttpClientProxyExt loose = proxy(net, "loose", new BStringPoint(), "/p");
    loose.sendSync();
    assertEquals("No HTTP device found for this point", loose.getFaultCause());
    // a points ext is legal under a device
    dev.add("more", new BHttpClientPointDeviceExt());
  }

  /** A string point with a proxy ext under parent; its address is set after start (null path: keep the started one). */
  private BHttpClientProxyExt proxy(final BComponent parent, final String name, final BStringPoint point, final String path)
  {
    final BHttpClientProxyExt ext = new BHttpClientProxyExt();
    point.setProxyExt(ext);
    parent.add(name, point);
    // The address is set only after the point is added, so the values set here are the ones kept.
    address(ext.getAddress(), path == null ? ext.getAddress().getPath() : path);
    return ext;
  }

  private void address(final BHttpAddress a, final String path)
  {
    a.setMode(BHttpMode.insecure);
    a.setHostAddress("127.0.0.1");
    a.setPort(server.port());
    a.setPath(path);
  }

  private int audits()
  {
    return t.service.getClientRequestHistory().getAuditRecords().size();
  }

  /** BHttpClientProxyExt.doSend from its send call on, behind the licence check. */
  private void poll(final BHttpClientProxyExt ext)
  {
    final HttpCommResponse commResponse = BehindLicence.send(dev, ext, ext);
    // This mirrors doSend: a good response becomes the point value, anything else a read failure
    // with the health fault cause.
    if (commResponse.isGood())
    {
      ext.readOk(new BStatusString(commResponse.getBody()));
    }
    else
    {
      ext.readFail(ext.getHealth().getFaultCause());
    }
  }

  /** BHttpClientDevice.doPing from its send call on, behind the licence check. */
  private void ping()
  {
    final BHttpClientPingAddress ping = dev.getPingAddress();
    final HttpCommResponse response = BehindLicence.send(dev, ping, ping);
    dev.setOut(response.getBody());
    if (!response.isGood())
    {
      dev.pingFail("Response Code: " + response.getResponseCode());
    }
    else
    {
      dev.pingOk();
    }
  }
}
