// Stand-in for Niagara's javax.baja.sys.IllegalParentException: the child refuses the parent (lexicon message).
package javax.baja.sys;

public class IllegalParentException extends LocalizableException {
  public IllegalParentException(String lexModule, String key, Object[] args) {
    super(lexModule, key, args);
  }
}
