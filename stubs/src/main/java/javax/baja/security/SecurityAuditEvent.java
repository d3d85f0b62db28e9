// Stand-in for Niagara's javax.baja.security.SecurityAuditEvent: one security-relevant event (operation, user, message).
package javax.baja.security;

import javax.baja.sys.BAbsTime;

public class SecurityAuditEvent {
  private final BAbsTime timestamp = BAbsTime.now();
  private final String operation;
  private final String user;
  private final String message;

  public SecurityAuditEvent(String operation, String user, String message) {
    this.operation = operation;
    this.user = user;
    this.message = message;
  }

  public BAbsTime getTimestamp() { return timestamp; }
  public String getOperation() { return operation; }
  public String getUser() { return user; }
  public String getMessage() { return message; }

  @Override
  public String toString() {
    return operation + " by " + user + ": " + message;
  }
}
