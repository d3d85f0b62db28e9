// Stand-in for Niagara's javax.baja.security.BPermissions: operator/admin read, write, invoke bits.
package javax.baja.security;

public final class BPermissions {
  /**
   * Niagara also names the invoke and admin write bits.
   */
  public static final int OPERATOR_READ = 1;
  public static final int OPERATOR_WRITE = 2;
  public static final int ADMIN_READ = 8;

  public static final BPermissions none = new BPermissions(0);
  public static final BPermissions all = new BPermissions(63);

  private final int mask;

  private BPermissions(int mask) {
    this.mask = mask;
  }

  public static BPermissions make(int mask) {
    return mask == 0 ? none : mask == 63 ? all : new BPermissions(mask & 63);
  }

  public int getMask() {
    return mask;
  }

  /** True when every bit of mask is granted. */
  public boolean has(int m) {
    return (mask & m) == m;
  }

  public boolean hasOperatorRead() {
    return has(OPERATOR_READ);
  }
}
