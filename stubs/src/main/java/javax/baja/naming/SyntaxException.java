// Stand-in for Niagara's javax.baja.naming.SyntaxException: the ord text cannot be parsed.
package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

public class SyntaxException extends BajaRuntimeException {
  public SyntaxException(String message) {
    super(message);
  }
}
