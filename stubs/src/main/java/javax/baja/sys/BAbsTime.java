// Stand-in for Niagara's javax.baja.sys.BAbsTime: a point in time (epoch millis), local-time fields.
package javax.baja.sys;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public final class BAbsTime extends BSimple {
  public static final BAbsTime DEFAULT = new BAbsTime(0);
  public static final Type TYPE = Sys.loadType(BAbsTime.class);
  private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

  private final long millis;

  private BAbsTime(long millis) {
    this.millis = millis;
  }

  public static BAbsTime now() {
    return new BAbsTime(Clock.millis());
  }

  public static BAbsTime make(long millis) {
    return millis == 0 ? DEFAULT : new BAbsTime(millis);
  }

  public long getMillis() { return millis; }
  public BAbsTime add(BRelTime t) { return make(millis + t.getMillis()); }
  public BAbsTime subtract(BRelTime t) { return make(millis - t.getMillis()); }
  public boolean isAfter(BAbsTime t) { return millis > t.millis; }
  public boolean isBefore(BAbsTime t) { return millis < t.millis; }

  /** Time from this to t (t - this). */
  public BRelTime delta(BAbsTime t) {
    return BRelTime.make(t.millis - millis);
  }

  /**
   * Local fields use the JVM default zone in this stub, while Niagara's BAbsTime carries its own
   * time zone and uses that.
   */
  private LocalDateTime local() {
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
  }

  public int getHour() { return local().getHour(); }
  public int getMinute() { return local().getMinute(); }
  public int getSecond() { return local().getSecond(); }

  /** Local time of day. */
  public BTime getTime() {
    return BTime.make(local().toLocalTime().toNanoOfDay() / 1_000_000L);
  }

  @Override
  public String encodeToString() {
    return FORMAT.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
  }

  @Override
  public BAbsTime decodeFromString(String s) throws IOException {
    try {
      return make(OffsetDateTime.parse(s.trim(), FORMAT).toInstant().toEpochMilli());
    } catch (DateTimeParseException e) {
      throw new IOException("Not a time: " + s);
    }
  }
}
