// Stand-in helper (not Niagara API): auditor behind Sys.getAuditor() and Nre.getSecurityAuditor(); logs every event.
package com.tridium.sys;

import java.util.logging.Logger;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.security.SecurityAuditEvent;
import javax.baja.security.SecurityAuditor;

public final class MemoryAuditor implements Auditor, SecurityAuditor {
  public static final MemoryAuditor INSTANCE = new MemoryAuditor();
  private static final Logger LOG = Logger.getLogger("baja.audit");

  private MemoryAuditor() {
  }

  @Override
  public void audit(AuditEvent event) {
    LOG.info("audit: " + event);
  }

  @Override
  public void audit(SecurityAuditEvent event) {
    LOG.info("security audit: " + event);
  }
}
