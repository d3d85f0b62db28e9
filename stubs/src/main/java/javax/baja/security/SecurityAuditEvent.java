// Stand-in for Niagara's javax.baja.security.SecurityAuditEvent: one security-relevant event (operation, user, message).
package javax.baja.security;

public class SecurityAuditEvent {
  private final String operation;
  private final String user;
  private final String message;

  public SecurityAuditEvent(String operation, String user, String message) {
    this.operation = operation;
    this.user = user;
    this.message = message;
  }

  @Override
  public String toString() {
    return operation + " by " + user + ": " + message;
  }
}
