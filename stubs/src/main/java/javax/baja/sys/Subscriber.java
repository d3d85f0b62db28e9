// Stand-in for Niagara's javax.baja.sys.Subscriber: receives the events of the components it subscribes to.
package javax.baja.sys;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Subscriber {
  private final Set<BComponent> components = new CopyOnWriteArraySet<>();

  public void subscribe(BComponent c) {
    if (components.add(c)) {
      c.addSubscriber(this);
    }
  }

  public void unsubscribe(BComponent c) {
    if (components.remove(c)) {
      c.removeSubscriber(this);
    }
  }

  public void unsubscribeAll() {
    for (BComponent c : components) {
      unsubscribe(c);
    }
  }

  /** Hook: called for every event of a subscribed component. */
  public void event(BComponentEvent event) {
  }
}
