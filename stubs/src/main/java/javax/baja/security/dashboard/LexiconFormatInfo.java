// Stand-in for Niagara's javax.baja.security.dashboard.LexiconFormatInfo: a lexicon module, key and arguments, rendered on demand.
package javax.baja.security.dashboard;

import javax.baja.sys.Context;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public final class LexiconFormatInfo {
  private final String module;
  private final String key;
  private final Object[] args;

  LexiconFormatInfo(String module, String key, Object[] args) {
    this.module = module;
    this.key = key;
    this.args = args == null ? new Object[0] : args.clone();
  }

  /** The text {@code lexKey} of the lexicon of the module that defines {@code moduleType}. */
  public static LexiconFormatInfo make(Type moduleType, String lexKey) {
    return new LexiconFormatInfo(moduleType.getModule().getModuleName(), lexKey, null);
  }

  public String format(Context cx) { return Lexicon.make(module, cx).getText(key, args); }
}
