// Stand-in for Niagara's javax.baja.license.Feature: a licensed feature (never handed out here: every check is refused).
package javax.baja.license;

public final class Feature {
  private Feature() {
  }

  /** An attribute of the feature; the stand-in never hands a feature out, so there are none. */
  public String get(String attribute, String def) {
    return def;
  }
}
