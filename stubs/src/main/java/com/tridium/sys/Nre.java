// Stand-in for Niagara's com.tridium.sys.Nre: access to the engine manager and the security auditor.
package com.tridium.sys;

import com.tridium.sys.engine.EngineManager;
import javax.baja.security.SecurityAuditor;

public final class Nre {
  private static final EngineManager ENGINE = new EngineManager();

  private Nre() {
  }

  public static EngineManager getEngineManager() {
    return ENGINE;
  }

  /** Auditor that logs the events. */
  public static SecurityAuditor getSecurityAuditor() {
    return MemoryAuditor.INSTANCE;
  }
}
