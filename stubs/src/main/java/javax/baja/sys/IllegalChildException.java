// Stand-in for Niagara's javax.baja.sys.IllegalChildException: the parent refuses the child (lexicon message).
package javax.baja.sys;

public class IllegalChildException extends LocalizableException {
  public IllegalChildException(String lexModule, String key, Object[] args) {
    super(lexModule, key, args);
  }
}
