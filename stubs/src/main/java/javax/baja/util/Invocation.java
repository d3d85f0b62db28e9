// Stand-in for Niagara's javax.baja.util.Invocation: a Runnable that runs an action through target.doInvoke().
package javax.baja.util;

import java.util.logging.Level;
import java.util.logging.Logger;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

public class Invocation implements Runnable {
  private static final Logger LOG = Logger.getLogger("baja.sys");
  private final BComponent target;
  private final Action action;
  private final BValue arg;
  private final Context cx;

  public Invocation(BComponent target, Action action, BValue arg, Context cx) {
    this.target = target;
    this.action = action;
    this.arg = arg;
    this.cx = cx;
  }

  @Override
  public void run() {
    try {
      target.doInvoke(action, arg, cx);
    } catch (RuntimeException e) {
      LOG.log(Level.WARNING, "Action " + action.getName() + " failed on " + target.getSlotPath(), e);
    }
  }
}
