// Stand-in for Niagara's javax.baja.sys.BIObject: root interface of every B-object (its Type and a checked cast).
package javax.baja.sys;

public interface BIObject {
  Type getType();

  <T extends BIObject> T as(Class<T> cls);
}
