// Stand-in for Niagara's javax.baja.sys.InvalidEnumException: unknown tag or ordinal for a frozen enum.
package javax.baja.sys;

public class InvalidEnumException extends BajaRuntimeException {
  public InvalidEnumException(String message) {
    super(message);
  }
}
