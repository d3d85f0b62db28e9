package com.branerio.httpClient.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.branerio.httpClient.BHttpClient;
import com.branerio.httpClient.BehindLicence;
import com.branerio.httpClient.Loopback;
import com.branerio.httpClient.TestStation;
import com.branerio.httpClient.comm.client.HttpCommResponse;
import com.branerio.httpClient.datatypes.BHttpAddress;
import com.branerio.httpClient.datatypes.enums.BHttpMode;
import com.branerio.httpClient.datatypes.options.BAbstractHttpOptions;
import com.branerio.httpClient.datatypes.options.BAddOptionDetail;
import com.branerio.httpClient.datatypes.payload.BSlotSource;
import com.branerio.httpClient.util.BIHttpConsumer;
import com.branerio.httpClient.util.HttpConsumable;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.baja.license.FeatureNotLicensedException;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Shared setup: a running stand-in station with the HttpClientService, a loopback server, and
 * clients aimed at it. The stand-in licence manager refuses, so exchanges start just behind
 * LicenseUtil.licenseCheck() (BehindLicence).
 */
abstract class ClientFixture
{
  TestStation ts;
  Loopback lb;

  /**
   * A fresh station and server for every test, so request lists and station slots never carry
   * over.
   */
  @BeforeEach
  void up() throws IOException
  {
    ts = TestStation.start();
    lb = new Loopback();
  }

  @AfterEach
  void down()
  {
    lb.close();
    ts.close();
  }

  /** An unmounted client for http://127.0.0.1:port/path; no write on start, no send on source change. */
  BHttpClient newClient(final String path)
  {
    final BHttpClient c = new BHttpClient();
    c.getHttpTuningPolicy().setWriteOnStart(false);
    // sendOnSourceCov is off by default, so setting data in a test sends nothing unless the test
    // turns it on.
    c.getRequestBody().setSendOnSourceCov(false);
    final BHttpAddress a = c.getAddress();
    a.setMode(BHttpMode.insecure);
    a.setHostAddress("127.0.0.1");
    a.setPort(lb.port());
    a.setPath(path);
    return c;
  }

  BHttpClient client(final String path)
  {
    return ts.add("client", newClient(path));
  }

  /** Adds a String option through the add action and sets its value. */
  static void option(final BAbstractHttpOptions options, final String name, final String value)
  {
    final BAddOptionDetail d = new BAddOptionDetail();
    d.setSlotName(name);
    options.add(d);
    // set addresses the slot by its escaped name, so an option name that is not a valid slot name
    // as typed still reaches the added slot.
    options.set(SlotPath.escape(name), BString.make(value));
  }

  static BSlotSource source(final BHttpClient c)
  {
    return (BSlotSource) c.getRequestBody().getSource();
  }

  static void await(final BooleanSupplier condition) throws InterruptedException
  {
    assertTrue(TestStation.await(condition));
  }

  /**
   * Child consumer of a client: when a send through the action (send, sendSync, writeRequested)
   * was refused by the stand-in licence manager, it runs the exchange from just behind
   * LicenseUtil.licenseCheck() (BehindLicence), so such sends reach the loopback server.
   */
  public static final class BRunBehindLicence extends BComponent implements BIHttpConsumer
  {
    @Override
    public void consume(final HttpConsumable x)
    {
      // Only licence refusals trigger a rerun. The rerun's own response is not such a refusal, so
      // it does not come back here.
      if (x instanceof HttpCommResponse && ((HttpCommResponse) x).getException() instanceof FeatureNotLicensedException)
      {
        // This must be a child of a BHttpClient, because the parent is cast without a check.
        final BHttpClient c = (BHttpClient) getParent();
        BehindLicence.send(c, c, c);
      }
    }
  }
}
