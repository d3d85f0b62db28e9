// Stand-in for Niagara's javax.baja.sys.Context: who does a call (user) and with which facets.
package javax.baja.sys;

import javax.baja.user.BUser;

public interface Context {
  Context NULL = new Context() {
  };

  default BUser getUser() {
    return null;
  }
}
