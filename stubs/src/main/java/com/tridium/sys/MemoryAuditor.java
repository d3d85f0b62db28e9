// Stand-in helper (not Niagara API): auditor behind Sys.getAuditor() and Nre.getSecurityAuditor(); keeps and logs every event.
package com.tridium.sys;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.security.SecurityAuditEvent;
import javax.baja.security.SecurityAuditor;

public final class MemoryAuditor implements Auditor, SecurityAuditor {
  public static final MemoryAuditor INSTANCE = new MemoryAuditor();
  private static final Logger LOG = Logger.getLogger("baja.audit");

  private final List<AuditEvent> auditEvents = new ArrayList<>();
  private final List<SecurityAuditEvent> securityEvents = new ArrayList<>();

  private MemoryAuditor() {
  }

  @Override
  public synchronized void audit(AuditEvent event) {
    auditEvents.add(event);
    LOG.info("audit: " + event);
  }

  @Override
  public synchronized void audit(SecurityAuditEvent event) {
    securityEvents.add(event);
    LOG.info("security audit: " + event);
  }

  public synchronized List<AuditEvent> getAuditEvents() {
    return new ArrayList<>(auditEvents);
  }

  public synchronized List<SecurityAuditEvent> getSecurityAuditEvents() {
    return new ArrayList<>(securityEvents);
  }
}
