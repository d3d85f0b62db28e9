// Stand-in for Niagara's javax.baja.naming.UnresolvedException: the ord does not lead to an object.
package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

public class UnresolvedException extends BajaRuntimeException {
  public UnresolvedException(String message) {
    super(message);
  }
}
