// Stand-in for Niagara's javax.baja.sys.Flags: slot flag bits.
package javax.baja.sys;

/**
 * Only a subset of Niagara's slot flag bits is defined here; the real Flags class also has others,
 * such as OPERATOR.
 */
public final class Flags {
  public static final int READONLY = 1;
  public static final int TRANSIENT = 2;
  public static final int HIDDEN = 4;
  public static final int SUMMARY = 8;
  public static final int ASYNC = 16;
  public static final int DEFAULT_ON_CLONE = 64;
  public static final int REMOVE_ON_CLONE = 8192;

  private Flags() {
  }
}
