// Stand-in for Niagara's javax.baja.sys.BSingleton: base of objects with one shared INSTANCE.
package javax.baja.sys;

public abstract class BSingleton extends BObject {
  protected BSingleton() {
  }
}
