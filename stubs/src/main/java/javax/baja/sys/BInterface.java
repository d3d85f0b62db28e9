// Stand-in for Niagara's javax.baja.sys.BInterface: base of the B-interfaces; gives the implementing object back.
package javax.baja.sys;

public interface BInterface extends BIObject {
  default BObject asObject() {
    return (BObject) this;
  }
}
