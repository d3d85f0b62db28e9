// Stand-in for Niagara's javax.baja.util.ExecutorUtil: daemon background executors.
package javax.baja.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ExecutorUtil {
  private ExecutorUtil() {
  }

  /** One daemon thread of that name, which ends after keepAlive idle time. */
  public static ScheduledExecutorService newSingleThreadBackgroundScheduledExecutor(String name, long keepAlive, TimeUnit unit) {
    ScheduledThreadPoolExecutor ex = new ScheduledThreadPoolExecutor(1, r -> {
      Thread t = new Thread(r, name);
      t.setDaemon(true);
      return t;
    });
    ex.setKeepAliveTime(Math.max(1, keepAlive), unit);
    ex.allowCoreThreadTimeOut(true);
    return ex;
  }

  public static void shutdown(ExecutorService ex) {
    if (ex != null) {
      ex.shutdown();
    }
  }
}
