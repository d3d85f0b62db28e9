// Stand-in for Niagara's javax.baja.sys.DuplicateSlotException: a slot of that name already exists.
package javax.baja.sys;

public class DuplicateSlotException extends BajaRuntimeException {
  public DuplicateSlotException(String message) {
    super(message);
  }
}
