// Stand-in for Niagara's javax.baja.sys.IPropertyValidator: checks a proposed property value before set() stores it.
package javax.baja.sys;

@FunctionalInterface
public interface IPropertyValidator {
  void validateSet(Validatable v, Context cx);
}
