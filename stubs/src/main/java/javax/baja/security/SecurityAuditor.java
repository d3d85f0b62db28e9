// Stand-in for Niagara's javax.baja.security.SecurityAuditor: receiver of security audit events.
package javax.baja.security;

public interface SecurityAuditor {
  void audit(SecurityAuditEvent event);
}
