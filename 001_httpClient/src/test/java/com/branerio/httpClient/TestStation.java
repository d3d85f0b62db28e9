/*
 * Builds a station holding Services (the HttpClientService, a CertManagerService and any extra
 * services given) and Drivers, then starts it. Tests put components into it with add and poll for
 * asynchronous effects with await. close stops the station.
 */
package com.branerio.httpClient;

import com.tridium.platCrypto.BCertManagerService;

import javax.baja.driver.BDriverContainer;
import javax.baja.sys.BComponent;
import javax.baja.sys.BServiceContainer;
import javax.baja.sys.BStation;

/** A running stand-in station with Services (the real HttpClientService) and Drivers, for tests. */
public final class TestStation implements AutoCloseable
{
  public final BStation station = new BStation("test");
  public final BServiceContainer services = new BServiceContainer();
  public final BHttpClientService service = new BHttpClientService();
  public final BDriverContainer drivers = new BDriverContainer();

  /** Starts the station; non-driver clients are enabled unless the test says otherwise. */
  public static TestStation start(final BComponent... extraServices)
  {
    final TestStation t = new TestStation();
    t.station.add("Services", t.services);
    t.services.add("HttpClientService", t.service);
    t.services.add("CertManagerService", new BCertManagerService());
    for (final BComponent s : extraServices)
    {
      t.services.add(null, s);
    }
    t.station.add("Drivers", t.drivers);
    // This is set before startStation, so the service already allows non-driver clients when it
    // starts.
    t.service.setEnableNonDriverClients(true);
    t.station.startStation();
    return t;
  }

  public <T extends BComponent> T add(final String name, final T component)
  {
    station.add(name, component);
    return component;
  }

  /** Waits until the condition holds, up to 5 s. */
  public static boolean await(final java.util.function.BooleanSupplier condition) throws InterruptedException
  {
    // await checks the condition every 20 ms and gives up with false once 5 s have passed without
    // it holding; a condition that already holds returns true at once.
    final long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
      {
        return false;
      }
      Thread.sleep(20);
    }
    return true;
  }

  @Override
  public void close()
  {
    station.stopStation();
  }
}
