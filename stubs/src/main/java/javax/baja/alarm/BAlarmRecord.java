// Stand-in for Niagara's javax.baja.alarm.BAlarmRecord: one alarm (source, state, text) and its acknowledgement.
package javax.baja.alarm;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * Only these eight slots are modelled. Niagara's alarm record also carries an alarm class and
 * alarm data facets, and it types the source state as an enum rather than the plain string used
 * here.
 */
public class BAlarmRecord extends BStruct {
  public static final Property timestamp = newProperty(0, BAbsTime.DEFAULT, null);
  public static final Property uuid = newProperty(0, BUuid.DEFAULT, null);
  public static final Property source = newProperty(0, BOrd.NULL, null);
  public static final Property sourceState = newProperty(0, "", null);
  public static final Property msgText = newProperty(0, "", null);
  public static final Property ackRequired = newProperty(0, false, null);
  public static final Property ackTime = newProperty(0, BAbsTime.DEFAULT, null);
  public static final Property normalTime = newProperty(0, BAbsTime.DEFAULT, null);

  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }
  public BUuid getUuid() { return (BUuid) get(uuid); }
  public void setUuid(BUuid v) { set(uuid, v, null); }
  public BOrd getSource() { return (BOrd) get(source); }
  public void setSource(BOrd v) { set(source, v, null); }
  /** "offnormal" or "fault". */
  public String getSourceState() { return getString(sourceState); }
  public void setSourceState(String v) { setString(sourceState, v, null); }
  public String getMsgText() { return getString(msgText); }
  public void setMsgText(String v) { setString(msgText, v, null); }
  public boolean getAckRequired() { return getBoolean(ackRequired); }
  public void setAckRequired(boolean v) { setBoolean(ackRequired, v, null); }
  public void setAckTime(BAbsTime v) { set(ackTime, v, null); }
  public BAbsTime getNormalTime() { return (BAbsTime) get(normalTime); }
  public void setNormalTime(BAbsTime v) { set(normalTime, v, null); }

  @Override public String toString(Context cx) {
    return getSourceState() + " alarm " + getUuid().encodeToString() + " from " + getSource().encodeToString()
      + (getMsgText().isEmpty() ? "" : ": " + getMsgText());
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmRecord.class);
}
