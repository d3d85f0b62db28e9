// Stand-in for Niagara's javax.baja.sys.BModule: a module, known here only by name.
package javax.baja.sys;

public final class BModule extends BObject {
  private final String name;

  BModule(String name) {
    this.name = name;
  }

  public String getModuleName() {
    return name;
  }
}
