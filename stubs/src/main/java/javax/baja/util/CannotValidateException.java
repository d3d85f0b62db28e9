// Stand-in for Niagara's javax.baja.util.CannotValidateException: a proposed value was refused.
package javax.baja.util;

import javax.baja.sys.BajaRuntimeException;

public class CannotValidateException extends BajaRuntimeException {
  public CannotValidateException(String message) {
    super(message);
  }
}
