/*
 * Runs a station from the console. main builds the station with a Services container (HTTP client,
 * web and cert manager services) and a Drivers container, and starts it. It then passes each
 * trimmed stdin line to run and prints the reply until end of input or quit, and finally stops the
 * station and exits. run dispatches on the first word. resolve walks slash-separated slot paths
 * from the station, and parentOf, property and last split a path into its owner and final slot
 * name. decode and text convert between values and their text form.
 */
package com.branerio.httpClient.example;

import com.branerio.httpClient.BHttpClientService;
import com.tridium.platCrypto.BCertManagerService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.baja.driver.BDriverContainer;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BServiceContainer;
import javax.baja.sys.BSimple;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.web.BWebService;

/**
 * Example station: does the station's part for the httpClient module on the stand-in host.
 * It holds Services (the real BHttpClientService, the stand-in web and crypto services) and
 * Drivers, starts them, and then reads one command per line from standard input:
 * add, set, get, invoke, wait, quit (see the README).
 */
public final class ExampleStation
{
  private final BStation station = new BStation("example");

  public static void main(final String[] args) throws Exception
  {
    final ExampleStation example = new ExampleStation();
    example.start();
    final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = in.readLine()) != null && !line.trim().equals("quit"))
    {
      System.out.println(example.run(line.trim()));
    }
    example.station.stopStation();
    // Ends the JVM even if threads started by the services are still running.
    System.exit(0);
  }

  private void start()
  {
    final BServiceContainer services = new BServiceContainer();
    station.add("Services", services);
    services.add("HttpClientService", new BHttpClientService());
    services.add("WebService", new BWebService());
    services.add("CertManagerService", new BCertManagerService());
    station.add("Drivers", new BDriverContainer());
    // Started only after all services and containers are added, so they start with the station.
    station.startStation();
    System.out.println("station started, web server on 127.0.0.1:" + ((BWebService) services.get("WebService")).getPort());
  }

  /** Runs one command and returns its result line, or an error line naming the problem. */
  String run(final String line)
  {
    // At most four fields. For add, w[3] is the type spec; for example "add / client1 mod:T"
    // replies "added mod:T at /client1". A missing field raises the index exception caught below.
    final String[] w = line.split("\\s+", 4);
    try
    {
      switch (w[0])
      {
        case "add":
          final BComponent parent = (BComponent) resolve(w[1]);
          parent.add(w[2], (BValue) Sys.getType(w[3]).getInstance());
          return "added " + w[3] + " at " + w[1] + (w[1].endsWith("/") ? "" : "/") + w[2];
        case "set":
          // Re-split into at most three fields so the value text may contain spaces; no value
          // gives empty text.
          final String[] s = line.split("\\s+", 3);
          final BComplex owner = parentOf(s[1]);
          final Property prop = property(owner, s[1]);
          // decode bases the new value on the slot's current value, so a simple is parsed as that
          // type and a complex is replaced by a new instance of the named type.
          owner.set(prop, decode(owner.get(prop), s.length > 2 ? s[2] : ""), null);
          return s[1] + " = " + text(owner.get(prop));
        case "get":
          return w[1] + " = " + text(resolve(w[1]));
        case "invoke":
          final String[] i = line.split("\\s+", 3);
          final BComponent target = (BComponent) parentOf(i[1]);
          final Action action = target.getAction(last(i[1]));
          if (action == null)
          {
            throw new IllegalArgumentException("no action " + i[1]);
          }
          final BValue def = target.getActionParameterDefault(action);
          // Without an argument the action's own parameter default is passed unchanged.
          final BValue arg = i.length > 2 ? decode(def, i[2]) : def;
          final BValue result = target.invoke(action, arg, null);
          return "invoked " + i[1] + (result == null ? "" : " -> " + text(result));
        case "wait":
          // A non-numeric delay throws NumberFormatException, which the general catch turns into
          // an error line.
          Thread.sleep(Long.parseLong(w[1]));
          return "waited " + w[1] + " ms";
        default:
          return "error: unknown command '" + line + "' (add, set, get, invoke, wait, quit)";
      }
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      return "error: missing argument in '" + line + "'";
    }
    catch (Exception e)
    {
      return "error: " + e;
    }
  }

  /** The value at a station slot path such as /client/health/status. */
  private BValue resolve(final String path)
  {
    BValue v = station;
    // Empty segments from leading, doubled or trailing slashes are skipped, so "" and "/" resolve
    // to the station itself.
    for (final String name : path.split("/"))
    {
      if (!name.isEmpty())
      {
        // Fails if the walk hits a non-complex value midway or a missing slot, and reports the
        // whole path.
        if (!(v instanceof BComplex) || ((BComplex) v).get(name) == null)
        {
          throw new IllegalArgumentException("unknown path " + path);
        }
        v = ((BComplex) v).get(name);
      }
    }
    return v;
  }

  private BComplex parentOf(final String path)
  {
    // Keeps everything up to and including the last slash: "/a/b" resolves "/a/", and a path
    // without a slash resolves "", the station.
    final BValue v = resolve(path.substring(0, path.lastIndexOf('/') + 1));
    if (!(v instanceof BComplex))
    {
      throw new IllegalArgumentException("unknown path " + path);
    }
    return (BComplex) v;
  }

  private static Property property(final BComplex owner, final String path)
  {
    final Property p = owner.getProperty(last(path));
    if (p == null)
    {
      throw new IllegalArgumentException("unknown path " + path);
    }
    return p;
  }

  private static String last(final String path)
  {
    // With no slash, lastIndexOf gives -1, so the whole path is returned.
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /** A simple is decoded from the text by its type; a complex takes a module:Type. */
  private static BValue decode(final BValue current, final String text) throws Exception
  {
    if (current instanceof BSimple)
    {
      return (BValue) ((BSimple) current).decodeFromString(text);
    }
    // For a complex slot the text must be a module:Type spec, and a fresh default instance
    // replaces the old value.
    return (BValue) Sys.getType(text).getInstance();
  }

  private static String text(final BValue v)
  {
    if (v instanceof BSimple)
    {
      return ((BSimple) v).encodeToString();
    }
    // Any non-simple value is treated as complex; only one level is shown, so nested complexes
    // appear as their type name, as in "mod:T { a=1 b=mod:U }".
    final BComplex c = (BComplex) v;
    final StringBuilder b = new StringBuilder(c.getType().toString()).append(" {");
    for (final Property p : c.getPropertiesArray())
    {
      final BValue pv = c.get(p);
      b.append(' ').append(p.getName()).append('=')
        .append(pv instanceof BSimple ? ((BSimple) pv).encodeToString() : pv.getType().toString());
    }
    return b.append(" }").toString();
  }
}
