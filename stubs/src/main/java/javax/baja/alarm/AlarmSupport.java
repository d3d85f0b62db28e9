// Stand-in for Niagara's javax.baja.alarm.AlarmSupport: keeps the alarm transitions and records of one source in memory and logs them.
package javax.baja.alarm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.util.BFormat;
import javax.baja.util.BUuid;

public class AlarmSupport {
  private static final Logger log = Logger.getLogger("alarm");
  private static final Map<BIAlarmSource, AlarmSupport> bySource = Collections.synchronizedMap(new WeakHashMap<>());

  private final BIAlarmSource source;
  private final BAlarmSourceInfo info;
  private final List<String> transitions = new ArrayList<>();
  private final List<BAlarmRecord> records = new ArrayList<>();

  public AlarmSupport(BIAlarmSource source, BAlarmSourceInfo info) {
    this.source = source;
    this.info = info;
    bySource.put(source, this);
  }

  public BAlarmRecord newOffnormalAlarm() { return newAlarm("offnormal", info.getToOffnormalText()); }

  public BAlarmRecord newFaultAlarm() { return newAlarm("fault", info.getToFaultText()); }

  /** Records the return to normal and stamps the normal time on the records still open. */
  public void toNormal(Context cx) {
    BAbsTime now = BAbsTime.now();
    synchronized (this) {
      transitions.add("normal");
      for (BAlarmRecord r : records) {
        if (r.getNormalTime().equals(BAbsTime.DEFAULT)) r.setNormalTime(now);
      }
    }
    log.info("alarm source " + sourceOrd().encodeToString() + " to normal: " + text(info.getToNormalText()));
  }

  /** Acknowledges the record when it is one this support made; false otherwise. */
  public boolean ackAlarm(BAlarmRecord record) {
    BAlarmRecord own = null;
    synchronized (this) {
      for (BAlarmRecord r : records) {
        if (r == record || r.getUuid().equals(record.getUuid())) own = r;
      }
    }
    if (own == null) return false;
    BAbsTime now = BAbsTime.now();
    for (BAlarmRecord r : own == record ? new BAlarmRecord[] { own } : new BAlarmRecord[] { own, record }) {
      r.setAckRequired(false);
      r.setAckTime(now);
    }
    log.info("alarm acknowledged: " + own);
    return true;
  }

  // Stand-in accessors (not Niagara API) for tests.
  public synchronized List<String> getTransitions() { return new ArrayList<>(transitions); }
  /** The latest alarm support made for the source, or null. */
  public static AlarmSupport of(BIAlarmSource source) { return bySource.get(source); }

  /**
   * Only keeps and logs the record here; in Niagara, AlarmSupport routes new alarms on to the
   * station's alarm service.
   */
  private BAlarmRecord newAlarm(String state, BFormat text) {
    BAlarmRecord r = new BAlarmRecord();
    r.setTimestamp(BAbsTime.now());
    r.setUuid(BUuid.make());
    r.setSource(sourceOrd());
    r.setSourceState(state);
    r.setMsgText(text(text));
    r.setAckRequired(true);
    synchronized (this) {
      transitions.add(state);
      records.add(r);
    }
    log.info("new alarm: " + r);
    return r;
  }

  private BOrd sourceOrd() {
    BObject o = source.asObject();
    return o instanceof BComponent ? ((BComponent) o).getNavOrd() : BOrd.NULL;
  }

  private String text(BFormat f) {
    return f.format(source.asObject(), null);
  }
}
