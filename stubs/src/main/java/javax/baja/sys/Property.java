// Stand-in for Niagara's javax.baja.sys.Property: a slot holding a value (frozen default or dynamic).
package javax.baja.sys;

public final class Property extends Slot {
  private final BValue def;
  private final Type dynType;

  Property(Class<?> declaringClass, int flags, BValue def, BFacets facets) {
    super(declaringClass, null, flags, facets);
    this.def = def;
    this.dynType = null;
  }

  /** Dynamic property. */
  Property(String name, int flags, BValue value, BFacets facets) {
    super(null, name, flags, facets);
    this.def = null;
    this.dynType = value.getType();
  }

  /** Frozen: the declared default; dynamic: the default instance of the value's type. */
  public BValue getDefaultValue() {
    if (def != null) {
      return def;
    }
    return (BValue) dynType.getInstance();
  }

  public Type getType() {
    return def != null ? def.getType() : dynType;
  }
}
