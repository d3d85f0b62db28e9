// Stand-in for Niagara's javax.baja.sys.BIService: a component found by Sys.getService through the types it serves.
package javax.baja.sys;

public interface BIService extends BInterface {
  Type[] getServiceTypes();

  default void serviceStarted() throws Exception {
  }

  default void serviceStopped() throws Exception {
  }
}
