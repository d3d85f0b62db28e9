// Stand-in for Niagara's javax.baja.sys.NotRunningException: thrown when something needs a running component or station.
package javax.baja.sys;

public class NotRunningException extends BajaRuntimeException {
}
