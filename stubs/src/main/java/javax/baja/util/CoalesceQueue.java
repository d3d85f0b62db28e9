// Stand-in for Niagara's javax.baja.util.CoalesceQueue: FIFO queue where an item with a queued key merges in place.
package javax.baja.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CoalesceQueue {
  private final List<ICoalesceable> items = new ArrayList<>();

  public synchronized void enqueue(ICoalesceable item) {
    Object key = item.getCoalesceKey();
    if (key != null) {
      for (int i = 0; i < items.size(); i++) {
        if (Objects.equals(items.get(i).getCoalesceKey(), key)) {
          items.set(i, items.get(i).coalesce(item));
          return;
        }
      }
    }
    items.add(item);
  }

  /** The oldest item, or null when empty (does not block). */
  public synchronized Object dequeue() {
    return items.isEmpty() ? null : items.remove(0);
  }

  public synchronized int size() {
    return items.size();
  }

  public synchronized void clear() {
    items.clear();
  }
}
