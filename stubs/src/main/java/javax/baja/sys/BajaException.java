// Stand-in for Niagara's javax.baja.sys.BajaException: checked base of the framework's errors.
package javax.baja.sys;

public class BajaException extends Exception {
  public BajaException(String message) {
    super(message);
  }

  public BajaException(String message, Throwable cause) {
    super(message, cause);
  }
}
