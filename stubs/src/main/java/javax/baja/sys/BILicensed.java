// Stand-in for Niagara's javax.baja.sys.BILicensed: marker for licensed components.
package javax.baja.sys;

public interface BILicensed extends BInterface {
}
