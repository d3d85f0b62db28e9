// Stand-in for Niagara's javax.baja.util.ICoalesceable: a queue item that merges with a queued item of the same key.
package javax.baja.util;

public interface ICoalesceable {
  Object getCoalesceKey();

  ICoalesceable coalesce(ICoalesceable newer);
}
