// Stand-in for Niagara's javax.baja.sys.BasicContext: a Context carrying a user.
package javax.baja.sys;

import javax.baja.user.BUser;

public class BasicContext implements Context {
  private final BUser user;

  public BasicContext(BUser user) {
    this.user = user;
  }

  @Override
  public BUser getUser() {
    return user;
  }
}
