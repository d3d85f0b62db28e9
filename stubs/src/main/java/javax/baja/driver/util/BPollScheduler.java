// Stand-in for Niagara's javax.baja.driver.util.BPollScheduler: while running, polls subscribed pollables at their rates.
package javax.baja.driver.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BPollScheduler extends BComponent {

  public static final Property fastRate = newProperty(0, BRelTime.makeSeconds(1), null);
  public BRelTime getFastRate() { return (BRelTime) get(fastRate); }
  public void setFastRate(BRelTime v) { set(fastRate, v, null); }

  public static final Property normalRate = newProperty(0, BRelTime.makeSeconds(5), null);
  public BRelTime getNormalRate() { return (BRelTime) get(normalRate); }

  public static final Property slowRate = newProperty(0, BRelTime.makeSeconds(30), null);
  public BRelTime getSlowRate() { return (BRelTime) get(slowRate); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPollScheduler.class);

  private static final Logger LOG = Logger.getLogger("driver.poll");

  private final Set<BIPollable> subscribed = new LinkedHashSet<>();
  private volatile Thread thread;

  /** Polls one pollable; called on the scheduler thread. */
  public abstract void doPoll(BIPollable pollable) throws Exception;

  public void subscribe(BIPollable p) {
    synchronized (subscribed) { subscribed.add(p); }
  }

  public void unsubscribe(BIPollable p) {
    synchronized (subscribed) { subscribed.remove(p); }
  }

  @Override
  public void started() throws Exception {
    Thread t = new Thread(this::run, "PollScheduler:" + (getParent() == null ? getName() : getParent().getName()));
    t.setDaemon(true);
    thread = t;
    t.start();
  }

  @Override
  public void stopped() throws Exception {
    Thread t = thread;
    thread = null;
    if (t != null) t.interrupt();
  }

  private void run() {
    Thread me = Thread.currentThread();
    long[] due = new long[3];
    while (thread == me) {
      long now = now();
      long next = Long.MAX_VALUE;
      for (int bucket = 0; bucket < 3; bucket++) {
        if (now >= due[bucket]) {
          due[bucket] = now + Math.max(1, rate(bucket).getMillis());
          pollBucket(bucket, me);
        }
        next = Math.min(next, due[bucket]);
      }
      long wait = next - now();
      if (wait > 0) {
        try { Thread.sleep(wait); } catch (InterruptedException e) { /* stop or spurious: the loop re-checks */ }
      }
    }
  }

  private void pollBucket(int bucket, Thread me) {
    List<BIPollable> list;
    synchronized (subscribed) { list = new ArrayList<>(subscribed); }
    for (BIPollable p : list) {
      if (thread != me) return;
      if (bucketOf(p) != bucket) continue;
      synchronized (subscribed) { if (!subscribed.contains(p)) continue; }
      try {
        doPoll(p);
      } catch (Throwable e) {
        LOG.log(Level.WARNING, "poll failed for " + p, e);
      }
    }
  }

  private BRelTime rate(int bucket) {
    return bucket == BPollFrequency.FAST ? getFastRate() : bucket == BPollFrequency.SLOW ? getSlowRate() : getNormalRate();
  }

  /** The pollable's bucket from its pollFrequency slot (normal when it has none). */
  private static int bucketOf(BIPollable p) {
    BObject o = p.asObject();
    BValue v = o instanceof BComplex ? ((BComplex) o).get("pollFrequency") : null;
    if (v instanceof BPollFrequency) return ((BPollFrequency) v).getOrdinal();
    return BPollFrequency.NORMAL;
  }

  private static long now() { return System.nanoTime() / 1_000_000L; }
}
