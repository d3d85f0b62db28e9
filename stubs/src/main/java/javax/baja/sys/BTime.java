// Stand-in for Niagara's javax.baja.sys.BTime: a time of day (millis since midnight).
package javax.baja.sys;

import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public final class BTime extends BSimple {
  public static final BTime DEFAULT = new BTime(0);
  public static final Type TYPE = Sys.loadType(BTime.class);
  private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

  private final long millis;

  private BTime(long millis) {
    this.millis = millis;
  }

  static BTime make(long millisOfDay) {
    return millisOfDay == 0 ? DEFAULT : new BTime(millisOfDay);
  }

  public static BTime make(int hour, int minute, int second) {
    return make(LocalTime.of(hour, minute, second).toNanoOfDay() / 1_000_000L);
  }

  public boolean isAfter(BTime t) { return millis > t.millis; }
  public boolean isBefore(BTime t) { return millis < t.millis; }

  @Override
  public String encodeToString() {
    return FORMAT.format(LocalTime.ofNanoOfDay(millis * 1_000_000L));
  }

  @Override
  public BTime decodeFromString(String s) throws IOException {
    try {
      return make(LocalTime.parse(s.trim()).toNanoOfDay() / 1_000_000L);
    } catch (DateTimeParseException e) {
      throw new IOException("Not a time of day: " + s);
    }
  }
}
