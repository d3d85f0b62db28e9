// Stand-in for Niagara's javax.baja.util.Lexicon: module texts from lexicon/<module>.lexicon (UTF-8 properties).
package javax.baja.util;

import com.tridium.sys.ModuleTypes;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import javax.baja.sys.Context;

public final class Lexicon {
  private static final Map<String, Lexicon> CACHE = new ConcurrentHashMap<>();

  private final Properties texts = new Properties();

  private Lexicon(String module) {
    for (URL url : ModuleTypes.resources("lexicon/" + module + ".lexicon")) {
      Properties p = new Properties();
      try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
        p.load(r);
      } catch (IOException e) {
        continue;
      }
      for (String k : p.stringPropertyNames()) {
        texts.putIfAbsent(k, p.getProperty(k));
      }
    }
  }

  /**
   * The context is ignored here, so every language gets the same cached texts, whereas Niagara's
   * Lexicon.make picks the lexicon for the context's language.
   */
  public static Lexicon make(String module, Context cx) {
    return CACHE.computeIfAbsent(module, Lexicon::new);
  }

  /** Lexicon of the module whose registered types share the longest package prefix with c. */
  public static Lexicon make(Class<?> c) {
    return make(ModuleTypes.moduleFor(c), null);
  }

  /** The text, or the key itself when missing. */
  public String get(String key) {
    return texts.getProperty(key, key);
  }

  public String get(String key, String def) {
    return texts.getProperty(key, def);
  }

  public String getText(String key) {
    return get(key);
  }

  public String getText(String key, Object... args) {
    return MessageFormat.format(get(key), args);
  }
}
