package com.branerio.httpClient.util;

import com.branerio.httpClient.comm.client.BIHttpCommClient;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Station-wide register of the running HTTP clients. Clients register when they start in a station
 * and unregister when they stop; the service, the client chooser and the security dashboard read
 * it. Safe to use from any thread.
 */
public final class HttpClientRegister
{
  private HttpClientRegister() {} // static utility

  /**
   * Adds the client; registering a client twice keeps one entry.
   */
  public static void registerClient(BIHttpCommClient client)
  {
    CLIENTS.add(client);
  }

  public static void unregisterClient(BIHttpCommClient client)
  {
    CLIENTS.remove(client);
  }

  /**
   * A copy of the registered clients in registration order; later (un)registrations do not change it.
   */
  public static Collection<BIHttpCommClient> getClients()
  {
    // List.copyOf copies through toArray, which the wrapper locks. A null entry would make it
    // throw.
    return List.copyOf(CLIENTS);
  }

  /**
   * The synchronized wrapper makes add and remove thread-safe. LinkedHashSet keeps registration
   * order and uses the clients' equals and hashCode to drop duplicates.
   */
  private static final Set<BIHttpCommClient> CLIENTS = Collections.synchronizedSet(new LinkedHashSet<>());
}
