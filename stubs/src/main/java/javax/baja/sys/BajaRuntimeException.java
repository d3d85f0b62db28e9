// Stand-in for Niagara's javax.baja.sys.BajaRuntimeException: unchecked base of the framework's runtime errors.
package javax.baja.sys;

public class BajaRuntimeException extends RuntimeException {
  public BajaRuntimeException() {
  }

  public BajaRuntimeException(String message) {
    super(message);
  }

  public BajaRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
