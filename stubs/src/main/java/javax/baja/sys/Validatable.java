// Stand-in for Niagara's javax.baja.sys.Validatable: the values a set would leave (proposed value for the set property).
package javax.baja.sys;

@FunctionalInterface
public interface Validatable {
  BValue getProposedValue(Property p);
}
