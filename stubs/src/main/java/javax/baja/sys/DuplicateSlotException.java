// Stand-in for Niagara's javax.baja.sys.DuplicateSlotException: a slot of that name already exists.
package javax.baja.sys;

public class DuplicateSlotException extends BajaRuntimeException {
  public DuplicateSlotException() {
  }

  public DuplicateSlotException(String message) {
    super(message);
  }

  public DuplicateSlotException(String message, Throwable cause) {
    super(message, cause);
  }
}
