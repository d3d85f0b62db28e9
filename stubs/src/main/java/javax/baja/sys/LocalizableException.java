// Stand-in for Niagara's javax.baja.sys.LocalizableException: runtime error whose message is a lexicon text.
package javax.baja.sys;

import javax.baja.util.Lexicon;

public class LocalizableException extends BajaRuntimeException {
  public LocalizableException(Lexicon lex, String key) {
    this(lex, key, null);
  }

  public LocalizableException(Lexicon lex, String key, Object[] args) {
    super(args == null ? lex.getText(key) : lex.getText(key, args));
  }

  public LocalizableException(String lexModule, String key, Object[] args) {
    this(Lexicon.make(lexModule, null), key, args);
  }
}
