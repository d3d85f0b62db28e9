// Stand-in for Niagara's javax.baja.sys.ServiceNotFoundException: Sys.getService found no service of the type.
package javax.baja.sys;

public class ServiceNotFoundException extends BajaRuntimeException {
  public ServiceNotFoundException(String message) {
    super(message);
  }
}
