// Stand-in for Niagara's javax.baja.alarm.BIAlarmSource: a component that raises alarms and acknowledges their records.
package javax.baja.alarm;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BInterface;

public interface BIAlarmSource extends BInterface {
  BBoolean ackAlarm(BAlarmRecord record);
}
