/*
 * Tests the module's shared thread pool and its prefix logging helper. The first test posts a
 * component action and submits callables to the pool singleton. It checks which thread ran the
 * action, resizes the pool, probes the size bounds, and submits again after a static shutdown. The
 * second test sends a logger's records into a list. It checks the prefix for a component, for a
 * value nested in it, and for a plain object, and that a message supplier is not called when the
 * level is off.
 */
package com.branerio.httpClient.util;

import com.branerio.httpClient.BHttpClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** ModuleThreadPool and PrefixLogUtil of 003_util. */
class UtilTest
{
  /** A component with one action, recording the thread its doRun ran on. */
  public static class BRunner extends BComponent
  {
    public static final Action run = newAction(0, null);
    /**
     * Copy-on-write list, because doRun appends from a pool thread while the test thread reads the
     * list.
     */
    final List<String> threads = new CopyOnWriteArrayList<>();

    public void doRun()
    {
      threads.add(Thread.currentThread().getName());
    }

    @Override
    public Type getType()
    {
      return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BRunner.class);
  }

  @Test
  void moduleThreadPoolRunsPostsAndSubmitsAndResizes() throws Exception
  {
    final ModuleThreadPool pool = ModuleThreadPool.getInstance();
    final BRunner runner = new BRunner();
    // Posting returns null, so the action's effect is checked afterwards by polling the recorded
    // threads.
    assertNull(pool.post(runner, BRunner.run, null, null));
    assertEquals("ok", pool.submit(() -> "ok").get(5, TimeUnit.SECONDS));
    // Polls at most 250 times 20 ms, which is about 5 seconds, for doRun to have run.
    for (int i = 0; i < 250 && runner.threads.isEmpty(); i++)
    {
      Thread.sleep(20);
    }
    // The name prefix shows the action ran on a pool worker; the failure message lists every
    // recorded name.
    assertTrue(runner.threads.get(0).startsWith("httpClient-MTP-"), runner.threads.toString());

    // Growing beyond the current maximum, then shrinking, both keep the pool usable.
    for (final int size : new int[] {20, 3})
    {
      pool.setMaxThreadPoolSize(size);
      // Each size must still get a submitted task run and its value back within 5 seconds.
      assertEquals(size, pool.submit(() -> size).get(5, TimeUnit.SECONDS));
    }
    // The size bounds are probed just outside the accepted range: 0 and 501 are rejected, while 20
    // and 3 above were accepted.
    assertThrows(IllegalArgumentException.class, () -> pool.setMaxThreadPoolSize(0));
    assertThrows(IllegalArgumentException.class, () -> pool.setMaxThreadPoolSize(501));

    // After the static shutdown the same instance must still accept and run a task.
    ModuleThreadPool.shutdown();
    assertEquals("again", pool.submit(() -> "again").get(5, TimeUnit.SECONDS));
  }

  @Test
  void prefixLogUtilPrefixesWithTheNearestLoggable()
  {
    final Logger log = Logger.getLogger("httpClient.test.prefix");
    final List<String> lines = new CopyOnWriteArrayList<>();
    // Records then go only to the list handler below, so the assertion sees exactly these
    // messages.
    log.setUseParentHandlers(false);
    log.addHandler(new Handler()
    {
      @Override
      public void publish(final LogRecord r)
      {
        // The stored message is the already prefixed text that the helper passed to the logger.
        lines.add(r.getMessage());
      }

      @Override
      public void flush() {}

      @Override
      public void close() {}
    });
    final BHttpClient client = new BHttpClient();
    // The client gets a parent and the slot name client1, which the expected prefixes use.
    new BComponent().add("client1", client);

    PrefixLogUtil.logWithPrefix(log, Level.INFO, "own", client);
    PrefixLogUtil.logWithPrefix(log, Level.INFO, "parent", client.getHealth());
    // An object that is not a component falls back to its simple class name.
    PrefixLogUtil.logWithPrefix(log, Level.INFO, "plain", new StringBuilder());
    log.setLevel(Level.INFO);
    // With the level at INFO, a FINE message must be skipped without calling the supplier, which
    // would throw.
    PrefixLogUtil.logWithPrefix(log, Level.FINE, () -> { throw new AssertionError("built while off"); }, client);

    assertEquals(List.of("@client1 | own", "@client1 | parent", "@StringBuilder | plain"), lines);
  }
}
