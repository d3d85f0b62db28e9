// Stand-in for Niagara's javax.baja.sys.Clock: current time and one-shot action tickets run on the engine thread.
package javax.baja.sys;

import com.tridium.sys.Nre;
import java.util.concurrent.Future;
import java.util.logging.Level;

public final class Clock {
  public static final Ticket expiredTicket = new Ticket(true);

  private Clock() {
  }

  public static long millis() {
    return System.currentTimeMillis();
  }

  /** Invokes target.invoke(action, arg, null) at that time (at once if it is past). */
  public static Ticket schedule(BComponent target, BAbsTime time, Action action, BValue arg) {
    Ticket t = new Ticket(false);
    long delay = Math.max(0, time.getMillis() - millis());
    t.future = Nre.getEngineManager().schedule(() -> {
      if (t.expire()) {
        try {
          target.invoke(action, arg, null);
        } catch (RuntimeException e) {
          BComplex.LOG.log(Level.WARNING, "Scheduled " + action.getName() + " failed", e);
        }
      }
    }, delay);
    return t;
  }

  public static final class Ticket {
    private boolean expired;
    private volatile Future<?> future;

    private Ticket(boolean expired) {
      this.expired = expired;
    }

    public synchronized boolean isExpired() {
      return expired;
    }

    public void cancel() {
      expire();
      Future<?> f = future;
      if (f != null) {
        f.cancel(false);
      }
    }

    /** Marks it expired; true when it was not expired before. */
    private synchronized boolean expire() {
      boolean was = expired;
      expired = true;
      return !was;
    }
  }
}
