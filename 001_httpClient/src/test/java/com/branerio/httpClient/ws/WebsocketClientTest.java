/*
 * Runs BWebsocketClient in a test station against a WsLoopback server. It follows one client
 * through connect, a server push, sends by action and by payload change, a queue resize, a client
 * disconnect and server-side closes, checking health, metrics and fired topics at each step.
 * Sessions are opened through connectBehindLicence, which reaches the client's private session by
 * reflection under its session lock. Other tests cover a connect that outlasts its timeout and
 * sends made with no session. Effects that arrive later are waited for with await instead of being
 * asserted at once.
 */
package com.branerio.httpClient.ws;

import static com.branerio.httpClient.TestStation.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branerio.httpClient.TestStation;
import com.branerio.httpClient.datatypes.BHttpResponseHealth;
import com.branerio.httpClient.datatypes.enums.BHttpMode;
import com.branerio.httpClient.datatypes.exception.HttpCommException;
import com.branerio.httpClient.datatypes.payload.BSlotSource;
import com.branerio.httpClient.ws.jetty.JettyWebsocketClientSession;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Subscriber;

import org.junit.jupiter.api.Test;

/** The websocket client mounted in the running stand-in station, against a loopback websocket server. */
class WebsocketClientTest
{
  @Test
  void connectReceiveSendDisconnect() throws Exception
  {
    try (TestStation t = TestStation.start(); WsLoopback srv = new WsLoopback())
    {
      final BWebsocketClient c = client(srv.port());
      // Off, so nothing is sent before the session is opened by hand; the first send is the
      // explicit one.
      c.getConfig().setWriteOnStart(false);
      // A 4-byte frame buffer makes longer messages span frames, which the 20-byte payload and the
      // split character below rely on.
      c.getConfig().setFrameBufferSizeBytes(4);
      // "$2d" is the escaped slot-name form of "-", so the server sees the header X-Probe.
      c.getHeaders().add("X$2dProbe", BString.make("p1"));
      ((BSlotSource) c.getRequestBody().getSource()).setData("hello");
      t.add("ws", c);
      // Topic name and value joined, e.g. "messageSent:hello".
      final List<String> topics = new CopyOnWriteArrayList<>();
      new Subscriber()
      {
        @Override
        public void event(final BComponentEvent e)
        {
          if (e.getId() == BComponentEvent.TOPIC_FIRED)
          {
            topics.add(e.getSlotName() + ':' + e.getValue());
          }
        }
      }.subscribe(c);
      final BHttpResponseHealth h = c.getHealth();
      final BWebsocketMetrics m = c.getWsMetrics();

      connectBehindLicence(c);
      // 101 is the switching-protocols code a websocket upgrade answers with.
      assertTrue(await(() -> c.getConnected() && srv.session != null && m.getConnections() == 1));
      assertEquals(List.of("p1"), srv.upgradeHeaders.get("X-Probe"));
      assertEquals(101, h.getLastResponseCode());
      assertTrue(h.getStatus().isOk());
      assertFalse(c.getLastConnected().equals(BAbsTime.DEFAULT));

      srv.push("pushed");
      // 6 is the byte length of "pushed".
      assertTrue(await(() -> m.getMessagesReceivedTotal() == 1 && m.getReceivedMessageBytes() == 6));
      assertEquals("pushed", c.getLastReceivedMessage());
      assertFalse(c.getLastReceivedTime().equals(BAbsTime.DEFAULT));

      // The send action meets the licence refusal in connectSession, then queues on the open session.
      c.send();
      // 5 is the byte length of "hello".
      assertTrue(await(() -> srv.received.contains("hello") && m.getSentMessageBytes() == 5));
      assertEquals("hello", c.getLastSentMessage());
      // the queue sizes drop as messages leave the queues
      assertTrue(await(() -> c.getOutgoingQueueSize() == 0 && c.getIncomingQueueSize() == 0));
      // a new queue size, once the emptier waits on the old, empty queue
      Thread.sleep(300);
      c.getConfig().setOutgoingMessageQueueSize(5);
      // a new payload is sent on its change; larger than the 4-byte frame buffer, it arrives whole
      final String big = "payload-0123456789-x";
      ((BSlotSource) c.getRequestBody().getSource()).setData(big);
      // The server echoes, so the 20-character ASCII payload becomes the last received message;
      // bytes sent grow from 5 to 25.
      assertTrue(await(() -> big.equals(c.getLastReceivedMessage()) && m.getSentMessageBytes() == 5 + 20));
      assertEquals(List.of("hello", big), srv.received);
      assertEquals(2, m.getMessagesSentTotal());
      assertTrue(topics.containsAll(List.of("messageReceived:pushed", "messageSent:hello", "messageReceived:hello")),
        topics::toString);
      // a character cut at the edge of a frame arrives whole
      ((BSlotSource) c.getRequestBody().getSource()).setData("abc\u00e9");
      assertTrue(await(() -> srv.received.size() == 3), srv.received::toString);
      assertEquals("abc\u00e9", srv.received.get(2));

      c.disconnect();
      // 1000 is the normal close code; the client's own disconnect counts as normal, sends the
      // default reason and leaves health without a fault.
      assertTrue(await(() -> srv.closeCode == 1000 && BWebsocketClient.DEFAULT_CLOSE_REASON.equals(h.getFaultCause())));
      assertEquals(BWebsocketClient.DEFAULT_CLOSE_REASON, srv.closeReason);
      assertEquals(1, m.getNormalDisconnects());
      assertFalse(c.getConnected());
      assertFalse(h.getStatus().isFault());

      // A server close with 4000 counts as unexpected, puts health in fault and down, and records
      // 4000 as the last response code.
      serverClose(c, srv, 4000, "going away");
      assertTrue(await(() -> "going away".equals(h.getFaultCause())));
      assertEquals(1, m.getUnexpectedDisconnects());
      assertTrue(h.getStatus().isFault() && h.getStatus().isDown());
      assertEquals(4000, h.getLastResponseCode());
      // a close without a reason updates metrics and health too
      serverClose(c, srv, 1000, null);
      // Three connections in all: the first connect and one in each serverClose.
      assertTrue(await(() -> m.getNormalDisconnects() == 2 && h.getStatus().equals(BStatus.down)));
      assertEquals(3, m.getConnections());
      // No outgoing message was turned away during all of this.
      assertEquals(0, m.getOutgoingMessagesNotQueued());
    }
  }

  @Test
  void connectPastItsTimeoutIsAbandoned() throws Exception
  {
    try (TestStation t = TestStation.start(); WsLoopback srv = new WsLoopback())
    {
      final BWebsocketClient c = client(srv.port());
      c.getConfig().setWriteOnStart(false);
      // 200 ms allowed against a 600 ms server delay, so the upgrade cannot finish in time.
      c.getConfig().setConnectionAttemptTimeout(BRelTime.make(200));
      t.add("ws", c);
      srv.upgradeDelayMillis = 600;
      assertThrows(HttpCommException.class, () -> connectBehindLicence(c));
      // Waits past the delayed upgrade, so a late handshake would have completed; still not
      // connected means it was abandoned.
      Thread.sleep(1000);
      assertFalse(c.getConnected());
    }
  }

  @Test
  void sendWhileDisconnected() throws Exception
  {
    try (TestStation t = TestStation.start())
    {
      // No server is started; port 1 only fills the address.
      final BWebsocketClient c = client(1);
      ((BSlotSource) c.getRequestBody().getSource()).setData("hello");
      // writeOnStart: the send at steady state finds no session (the licence refused the connect)
      t.add("ws", c);
      final BWebsocketMetrics m = c.getWsMetrics();
      // One message not queued, and health in fault with the queue failure as cause.
      assertTrue(await(() -> m.getOutgoingMessagesNotQueued() == 1));
      assertTrue(c.getHealth().getStatus().isFault());
      assertTrue(c.getHealth().getFaultCause().startsWith("Failed to queue outgoing message"));

      // With writeOnEnabled off, re-enabling sends nothing, so the counter stays at 1 through the
      // connect attempt.
      c.getConfig().setWriteOnEnabled(false);
      c.setEnabled(false);
      c.setEnabled(true);
      // the connect action runs into the licence check: a fault and no session
      c.connect();
      assertTrue(await(() -> c.getHealth().getFaultCause().startsWith("Licensed check fail")));
      assertFalse(c.getConnected());
      assertEquals(1, m.getOutgoingMessagesNotQueued());
      c.getConfig().setWriteOnEnabled(true);
      c.setEnabled(false);
      c.setEnabled(true);
      // With writeOnEnabled back on, re-enabling sends again and the count reaches 2.
      assertTrue(await(() -> m.getOutgoingMessagesNotQueued() == 2));
      assertTrue(c.getHealth().getFaultCause().startsWith("Failed to queue outgoing message"));
    }
  }

  private static BWebsocketClient client(final int port)
  {
    final BWebsocketClient c = new BWebsocketClient();
    c.getAddress().setMode(BHttpMode.insecure);
    c.getAddress().setHostAddress("127.0.0.1");
    c.getAddress().setPort(port);
    c.getAddress().setPath("/ws");
    return c;
  }

  private static void serverClose(final BWebsocketClient c, final WsLoopback srv, final int code, final String reason)
    throws Exception
  {
    // Kept so the wait can tell a fresh server session from the previous one.
    final Object before = srv.session;
    connectBehindLicence(c);
    assertTrue(await(() -> c.getConnected() && srv.session != before));
    srv.close(code, reason);
    assertTrue(await(() -> !c.getConnected()));
  }

  /**
   * The stand-in licence manager always refuses, so this is BWebsocketClient.connectSession from just behind
   * LicenseUtil.licenseCheck(), line for line (its private session field set as there); the failed-connect branch is
   * left out, a failure fails the test.
   */
  private static void connectBehindLicence(final BWebsocketClient c) throws Exception
  {
    final Field f = BWebsocketClient.class.getDeclaredField("session");
    final Field mutex = BWebsocketClient.class.getDeclaredField("sessionMutex");
    f.setAccessible(true);
    mutex.setAccessible(true);
    // Synchronizes on the object held in sessionMutex, so the session field is read and set under
    // the client's own lock.
    synchronized (mutex.get(c))
    {
      // A session object is made only on first use and kept in the field, so later calls reuse it.
      if (f.get(c) == null)
      {
        final JettyWebsocketClientSession s = new JettyWebsocketClientSession();
        s.init(c, c.getConfig());
        f.set(c, s);
      }
      final WebsocketClientSession session = (WebsocketClientSession) f.get(c);
      // A call on a live session does nothing.
      if (!session.isConnected())
      {
        // connect's result, the upgrade response code, becomes the health's last response code:
        // 101 on success.
        c.getHealth().setLastResponseCode(session.connect(c.getAddress(), c.getHeaders(),
          c.getAuthenticator().getConfig(), c.getConfig().getConnectionAttemptTimeout().getMillis()));
      }
    }
  }
}
