// Stand-in for Niagara's javax.baja.naming.NullOrdException: the ord is null.
package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

public class NullOrdException extends BajaRuntimeException {
  public NullOrdException(String message) {
    super(message);
  }
}
