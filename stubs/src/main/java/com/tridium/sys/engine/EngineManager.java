// Stand-in for Niagara's com.tridium.sys.engine.EngineManager: the "engine" thread; counts cycles while a station runs.
package com.tridium.sys.engine;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class EngineManager {
  /** Milliseconds between engine cycles. */
  public static long engineSleepPeriod = 20;

  private final AtomicInteger cycles = new AtomicInteger();
  private final ScheduledThreadPoolExecutor engine;
  private ScheduledFuture<?> cycler;

  public EngineManager() {
    engine = new ScheduledThreadPoolExecutor(1, r -> {
      Thread t = new Thread(r, "engine");
      t.setDaemon(true);
      return t;
    });
    engine.setRemoveOnCancelPolicy(true);
  }

  public int getCycles() {
    return cycles.get();
  }

  /** Stand-in: starts counting cycles on the engine thread (called when a station starts). */
  public synchronized void startCycles() {
    if (cycler == null) {
      long p = Math.max(1, engineSleepPeriod);
      cycler = engine.scheduleWithFixedDelay(cycles::incrementAndGet, p, p, TimeUnit.MILLISECONDS);
    }
  }

  /** Stand-in: stops counting cycles (called when the station stops). */
  public synchronized void stopCycles() {
    if (cycler != null) {
      cycler.cancel(false);
      cycler = null;
    }
  }

  /** Stand-in: runs a task on the engine thread. */
  public void execute(Runnable task) {
    engine.execute(task);
  }

  /** Stand-in: runs a task on the engine thread after a delay. */
  public ScheduledFuture<?> schedule(Runnable task, long delayMillis) {
    return engine.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
  }
}
