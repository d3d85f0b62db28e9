// Stand-in for Niagara's javax.baja.security.Auditor: receiver of audit events.
package javax.baja.security;

public interface Auditor {
  void audit(AuditEvent event);
}
