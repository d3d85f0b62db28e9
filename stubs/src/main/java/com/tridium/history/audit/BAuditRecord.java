// Stand-in for Niagara's com.tridium.history.audit.BAuditRecord: one audit history record made from an AuditEvent.
package com.tridium.history.audit;

import javax.baja.security.AuditEvent;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAuditRecord extends BStruct {
  public static final Property timestamp = newProperty(0, BAbsTime.DEFAULT, null);
  public static final Property operation = newProperty(0, "", null);
  public static final Property target = newProperty(0, "", null);
  public static final Property slotName = newProperty(0, "", null);
  public static final Property oldValue = newProperty(0, "", null);
  public static final Property value = newProperty(0, "", null);
  public static final Property userName = newProperty(0, "", null);

  public static BAuditRecord fromEvent(AuditEvent e) {
    BAuditRecord r = new BAuditRecord();
    r.set(timestamp, BAbsTime.now());
    r.setString(operation, e.getOperation(), null);
    r.setString(target, e.getTarget(), null);
    r.setString(slotName, e.getSlotName(), null);
    r.setString(oldValue, e.getOldValue(), null);
    r.setString(value, e.getValue(), null);
    r.setString(userName, e.getUserName(), null);
    return r;
  }

  public BAbsTime getTimestamp() { return (BAbsTime) get(timestamp); }
  public String getOperation() { return getString(operation); }
  public String getTarget() { return getString(target); }
  public String getSlotName() { return getString(slotName); }
  public String getOldValue() { return getString(oldValue); }
  public String getValue() { return getString(value); }
  public String getUserName() { return getString(userName); }

  @Override public String toString(Context cx) {
    return getTimestamp().encodeToString() + " " + getOperation() + " " + getTarget() + " " + getSlotName()
      + " [" + getOldValue() + " -> " + getValue() + "] by " + getUserName();
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuditRecord.class);
}
