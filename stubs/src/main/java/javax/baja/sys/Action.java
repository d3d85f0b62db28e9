// Stand-in for Niagara's javax.baja.sys.Action: an invocable slot, run by the component's do<Name> method.
package javax.baja.sys;

public final class Action extends Slot {
  private final BValue paramDefault;

  Action(Class<?> declaringClass, int flags, BValue paramDefault, BFacets facets) {
    super(declaringClass, null, flags, facets);
    this.paramDefault = paramDefault;
  }

  public BValue getParameterDefault() {
    return paramDefault;
  }
}
