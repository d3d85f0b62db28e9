// Stand-in for Niagara's com.tridium.ndriver.util.SfUtil: builds the manager-visibility facets of driver slots.
package com.tridium.ndriver.util;

import javax.baja.sys.BFacets;

public final class SfUtil {
  private SfUtil() {}

  public static final String MGR_EDIT = "ed";
  public static final String MGR_EDIT_READONLY = "ed.ro";
  public static final String MGR_EDIT_UNSEEN = "ed.un";
  public static final String MGR_UNSEEN = "un";

  /** Facet key under which the manager flags are kept. */
  private static final String MGR_INCLUDE = "mgrInclude";

  /** Facets that mark a slot for the driver managers with the given flags, e.g. incl(MGR_EDIT). */
  public static BFacets incl(String... flags) {
    return BFacets.make(MGR_INCLUDE, String.join(",", flags));
  }
}
