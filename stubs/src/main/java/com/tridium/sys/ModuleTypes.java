// Stand-in helper (not Niagara API): reads every META-INF/module-types.properties and finds resources on the class path.
package com.tridium.sys;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class ModuleTypes {
  private static Map<String, String[]> byClass;
  private static Map<String, String> bySpec;

  private ModuleTypes() {
  }

  private static List<ClassLoader> loaders() {
    List<ClassLoader> out = new ArrayList<>();
    ClassLoader cx = Thread.currentThread().getContextClassLoader();
    if (cx != null) {
      out.add(cx);
    }
    ClassLoader own = ModuleTypes.class.getClassLoader();
    if (own != null && own != cx) {
      out.add(own);
    }
    return out;
  }

  /** All resources of that name, from the thread context loader and the stubs' loader. */
  public static List<URL> resources(String name) {
    Set<URL> urls = new LinkedHashSet<>();
    for (ClassLoader cl : loaders()) {
      try {
        urls.addAll(Collections.list(cl.getResources(name)));
      } catch (IOException e) {
        // skip this loader
      }
    }
    return new ArrayList<>(urls);
  }

  public static Class<?> load(String className) throws ClassNotFoundException {
    ClassNotFoundException last = null;
    for (ClassLoader cl : loaders()) {
      try {
        return Class.forName(className, true, cl);
      } catch (ClassNotFoundException e) {
        last = e;
      }
    }
    throw last != null ? last : new ClassNotFoundException(className);
  }

  /** Re-reads the descriptors (used when a type spec is not found). */
  public static synchronized void reload() {
    Map<String, String[]> c = new HashMap<>();
    Map<String, String> s = new HashMap<>();
    for (URL url : resources("META-INF/module-types.properties")) {
      Properties p = new Properties();
      try (InputStream in = url.openStream()) {
        p.load(in);
      } catch (IOException e) {
        continue;
      }
      for (String key : p.stringPropertyNames()) {
        int dot = key.indexOf('.');
        if (dot <= 0) {
          continue;
        }
        String module = key.substring(0, dot);
        String type = key.substring(dot + 1);
        String cls = p.getProperty(key).trim();
        c.putIfAbsent(cls, new String[] {module, type});
        s.putIfAbsent(module + ':' + type, cls);
      }
    }
    byClass = c;
    bySpec = s;
  }

  /** class name -> {module, type name}. */
  public static synchronized Map<String, String[]> byClass() {
    if (byClass == null) {
      reload();
    }
    return byClass;
  }

  /** "module:Type" -> class name. */
  public static synchronized Map<String, String> bySpec() {
    if (bySpec == null) {
      reload();
    }
    return bySpec;
  }

  /** Module of the registered class sharing the longest package prefix with c ("baja" when none). */
  public static String moduleFor(Class<?> c) {
    String[] own = byClass().get(c.getName());
    if (own != null) {
      return own[0];
    }
    String pkg = c.getPackageName();
    String best = "baja";
    int bestLen = 0;
    for (Map.Entry<String, String[]> e : byClass().entrySet()) {
      String other = e.getKey();
      int dot = other.lastIndexOf('.');
      String opkg = dot < 0 ? "" : other.substring(0, dot);
      int len = commonSegments(pkg, opkg);
      if (len > bestLen) {
        bestLen = len;
        best = e.getValue()[0];
      }
    }
    return best;
  }

  private static int commonSegments(String a, String b) {
    String[] x = a.split("\\.");
    String[] y = b.split("\\.");
    int n = 0;
    while (n < x.length && n < y.length && !x[n].isEmpty() && x[n].equals(y[n])) {
      n++;
    }
    return n;
  }
}
