// Stand-in for Niagara's javax.baja.sys.BValue: a B-object that can be stored in a property.
package javax.baja.sys;

public abstract class BValue extends BObject {
  public abstract BValue newCopy();
}
