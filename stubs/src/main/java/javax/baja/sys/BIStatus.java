// Stand-in for Niagara's javax.baja.sys.BIStatus: an object with a status.
package javax.baja.sys;

public interface BIStatus extends BInterface {
}
