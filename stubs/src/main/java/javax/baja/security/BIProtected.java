// Stand-in for Niagara's javax.baja.security.BIProtected: an object with per-user permissions.
package javax.baja.security;

import javax.baja.sys.BInterface;
import javax.baja.sys.Context;

public interface BIProtected extends BInterface {
  BPermissions getPermissions(Context cx);
}
