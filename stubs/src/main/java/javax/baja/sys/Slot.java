// Stand-in for Niagara's javax.baja.sys.Slot: a named member of a BComplex (property, action or topic).
package javax.baja.sys;

public abstract class Slot {
  volatile String name;
  final Class<?> declaringClass;
  final int flags;
  final BFacets facets;

  /** Frozen slot: its name is the name of the static field that holds it (resolved lazily). */
  Slot(Class<?> declaringClass, String name, int flags, BFacets facets) {
    this.declaringClass = declaringClass;
    this.name = name;
    this.flags = flags;
    this.facets = facets == null ? BFacets.NULL : facets;
  }

  public String getName() {
    if (name == null && declaringClass != null) {
      BComplex.table(declaringClass);
    }
    return name;
  }

  public int getFlags() {
    return flags;
  }

  public BFacets getFacets() {
    return facets;
  }

  public boolean isFrozen() {
    return declaringClass != null;
  }

  public boolean isDynamic() {
    return declaringClass == null;
  }

  /** Frozen slots equal each other by name and kind (an override equals the slot it replaces). */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof Slot) || o.getClass() != getClass() || isDynamic() || ((Slot) o).isDynamic()) {
      return false;
    }
    return getName() != null && getName().equals(((Slot) o).getName());
  }

  @Override
  public int hashCode() {
    return isDynamic() ? System.identityHashCode(this) : String.valueOf(getName()).hashCode();
  }

  @Override
  public String toString() {
    return getName();
  }
}
