// Stand-in for Niagara's javax.baja.web.js.BJsBuild: a named JavaScript build (its files and the builds it depends on).
package javax.baja.web.js;

import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BJsBuild extends BSingleton {
  private final String name;
  private final BOrd[] files;
  private final Type[] dependencies;

  protected BJsBuild(String name, BOrd[] files, Type[] dependencies) {
    this.name = name;
    this.files = files.clone();
    this.dependencies = dependencies.clone();
  }

  public String getName() { return name; }
  public BOrd[] getFiles() { return files.clone(); }
  public Type[] getDependencies() { return dependencies.clone(); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJsBuild.class);
}
