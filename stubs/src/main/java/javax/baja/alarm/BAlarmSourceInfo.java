// Stand-in for Niagara's javax.baja.alarm.BAlarmSourceInfo: the texts and icon an alarm source gives its alarms.
package javax.baja.alarm;

import javax.baja.naming.BOrd;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * Only five slots are modelled here. Niagara's source info also holds the alarm class and further
 * alarm settings.
 */
public class BAlarmSourceInfo extends BStruct {
  public static final Property sourceName = newProperty(0, BFormat.make(""), null);
  public static final Property toFaultText = newProperty(0, BFormat.make(""), null);
  public static final Property toOffnormalText = newProperty(0, BFormat.make(""), null);
  public static final Property toNormalText = newProperty(0, BFormat.make(""), null);
  public static final Property alarmIcon = newProperty(0, BOrd.NULL, null);

  public void setSourceName(BFormat v) { set(sourceName, v, null); }
  public BFormat getToFaultText() { return (BFormat) get(toFaultText); }
  public void setToFaultText(BFormat v) { set(toFaultText, v, null); }
  public BFormat getToOffnormalText() { return (BFormat) get(toOffnormalText); }
  public void setToOffnormalText(BFormat v) { set(toOffnormalText, v, null); }
  public BFormat getToNormalText() { return (BFormat) get(toNormalText); }
  public void setToNormalText(BFormat v) { set(toNormalText, v, null); }
  public void setAlarmIcon(BOrd v) { set(alarmIcon, v, null); }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmSourceInfo.class);
}
