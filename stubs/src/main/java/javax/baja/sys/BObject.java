// Stand-in for Niagara's javax.baja.sys.BObject: root class of every B-object (type, casts, icon, text).
package javax.baja.sys;

public abstract class BObject implements BIObject {
  protected BObject() {
  }

  public Type getType() {
    return Sys.loadType(getClass());
  }

  public final <T extends BIObject> T as(Class<T> cls) {
    return cls.cast(this);
  }

  public final boolean isComplex() { return this instanceof BComplex; }
  public final boolean isComponent() { return this instanceof BComponent; }
  public final boolean isSimple() { return this instanceof BSimple; }
  public final BComplex asComplex() { return (BComplex) this; }
  public final BComponent asComponent() { return (BComponent) this; }
  public final BSimple asSimple() { return (BSimple) this; }

  public boolean equivalent(Object o) {
    return equals(o);
  }

  public BIcon getIcon() {
    return null;
  }

  public String toString(Context cx) {
    return getType().toString();
  }

  @Override
  public final String toString() {
    return toString(null);
  }
}
