// Stand-in for Niagara's javax.baja.security.AuditEvent: one audited change (operation, target, slot, old/new value, user).
package javax.baja.security;

public class AuditEvent {
  private final String operation;
  private final String target;
  private final String slotName;
  private final String oldValue;
  private final String value;
  private final String userName;

  public AuditEvent(String operation, String target, String slotName, String oldValue, String value, String userName) {
    this.operation = operation;
    this.target = target;
    this.slotName = slotName;
    this.oldValue = oldValue;
    this.value = value;
    this.userName = userName;
  }

  public String getOperation() { return operation; }
  public String getTarget() { return target; }
  public String getSlotName() { return slotName; }
  public String getOldValue() { return oldValue; }
  public String getValue() { return value; }
  public String getUserName() { return userName; }

  @Override
  public String toString() {
    return operation + ' ' + target + ' ' + slotName + ": " + oldValue + " -> " + value + " by " + userName;
  }
}
