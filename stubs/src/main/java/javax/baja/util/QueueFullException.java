// Stand-in for Niagara's javax.baja.util.QueueFullException: a bounded queue refused an item.
package javax.baja.util;

import javax.baja.sys.BajaRuntimeException;

public class QueueFullException extends BajaRuntimeException {
  public QueueFullException() {
  }
}
