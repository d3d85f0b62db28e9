// Stand-in for Niagara's javax.baja.util.BFormat: a text pattern with %lexicon(module:key)% and %slotName% parts.
package javax.baja.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.baja.sys.BComplex;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BFormat extends BSimple {
  public static final BFormat DEFAULT = new BFormat("");
  public static final Type TYPE = Sys.loadType(BFormat.class);
  private static final Pattern PART = Pattern.compile("%([^%]*)%");

  private final String pattern;

  private BFormat(String pattern) {
    this.pattern = pattern;
  }

  public static BFormat make(String pattern) {
    return pattern == null || pattern.isEmpty() ? DEFAULT : new BFormat(pattern);
  }

  /** Expands %lexicon(module:key)% and %slotName% (a property of base); other text stays as it is. */
  public String format(Object base, Context cx) {
    Matcher m = PART.matcher(pattern);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String part = m.group(1);
      String text = m.group();
      if (part.startsWith("lexicon(") && part.endsWith(")")) {
        String ref = part.substring(8, part.length() - 1);
        int colon = ref.indexOf(':');
        if (colon > 0) {
          text = Lexicon.make(ref.substring(0, colon), cx).get(ref.substring(colon + 1));
        }
      } else if (base instanceof BComplex && !part.isEmpty()) {
        // Only a single slot name is looked up here, unlike Niagara's BFormat, which also follows
        // dotted paths.
        BValue v = ((BComplex) base).get(part);
        if (v != null) {
          text = v.toString(cx);
        }
      }
      m.appendReplacement(sb, Matcher.quoteReplacement(text));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  @Override
  public String encodeToString() {
    return pattern;
  }

  @Override
  public BFormat decodeFromString(String s) {
    return make(s);
  }
}
