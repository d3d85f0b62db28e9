// Stand-in for Niagara's javax.baja.util.BIRestrictedComponent: a component only allowed in certain places, by certain users.
package javax.baja.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.BInterface;
import javax.baja.sys.BServiceContainer;
import javax.baja.sys.Context;
import javax.baja.sys.IllegalChildException;
import javax.baja.sys.IllegalParentException;
import javax.baja.user.BUser;

public interface BIRestrictedComponent extends BInterface {
  /** Called before this component is added under parent; default: Services container and super user only. */
  default void checkParentForRestrictedComponent(BComponent parent, Context cx) {
    checkParentForRestrictedComponent(parent, this);
    checkContextForSuperUser(this, cx);
  }

  /** The parent must be the station's Services container. */
  static void checkParentForRestrictedComponent(BComponent parent, BIRestrictedComponent child) {
    if (!(parent instanceof BServiceContainer)) {
      throw new IllegalParentException("baja", "IllegalParentException.serviceContainer",
          new Object[] {parent.getType(), child.getType()});
    }
  }

  /** Refuses only a context whose user is not a super user. */
  static void checkContextForSuperUser(BIRestrictedComponent child, Context cx) {
    BUser user = cx == null ? null : cx.getUser();
    if (user != null && !user.isSuperUser()) {
      throw new SecurityException(Lexicon.make("baja", cx).getText("BIRestrictedComponent.superUser",
          user.getUsername(), child.getType()));
    }
  }

  /** The parent may hold only one of this type (allowNonExactTypes: only the exact type counts). */
  static void checkForDuplicates(BComponent parent, BIRestrictedComponent child, boolean allowNonExactTypes) {
    for (BComponent other : parent.getChildComponents()) {
      if (other == child) {
        continue;
      }
      boolean same = other.getType() == child.getType()
          || (!allowNonExactTypes && (other.getType().is(child.getType()) || child.getType().is(other.getType())));
      if (same) {
        throw new IllegalChildException("baja", "IllegalChildException.duplicate", new Object[] {parent.getType(), child.getType()});
      }
    }
  }
}
