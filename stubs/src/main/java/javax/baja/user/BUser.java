// Stand-in for Niagara's javax.baja.user.BUser: a station user with one set of permissions for every object.
package javax.baja.user;

import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUser extends BComponent {
  public static final Type TYPE = Sys.loadType(BUser.class);

  private final String username;
  private volatile BPermissions permissions;

  /** A user without name and permissions. */
  public BUser() {
    this("", BPermissions.none);
  }

  /** Stand-in constructor: a user with that name and those permissions. */
  public BUser(String username, BPermissions permissions) {
    this.username = username;
    this.permissions = permissions;
  }

  public String getUsername() {
    return username;
  }

  /**
   * The target is ignored here, unlike Niagara, where a user's permissions depend on the target.
   */
  public BPermissions getPermissionsFor(BIProtected target) {
    return permissions;
  }

  /** Stand-in setter so a test can give fewer permissions. */
  public void setPermissions(BPermissions permissions) {
    this.permissions = permissions;
  }

  /** Stand-in rule: a user holding every permission bit is a super user. */
  public boolean isSuperUser() {
    return permissions.has(BPermissions.all.getMask());
  }

  @Override
  public String toString(Context cx) {
    return username;
  }
}
