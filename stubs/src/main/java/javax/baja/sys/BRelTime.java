// Stand-in for Niagara's javax.baja.sys.BRelTime: a duration in milliseconds.
package javax.baja.sys;

import java.io.IOException;

public final class BRelTime extends BSimple {
  public static final BRelTime DEFAULT = new BRelTime(0);
  public static final BRelTime DAY = new BRelTime(86_400_000L);
  public static final Type TYPE = Sys.loadType(BRelTime.class);

  private final long millis;

  private BRelTime(long millis) {
    this.millis = millis;
  }

  public static BRelTime make(long millis) {
    return millis == 0 ? DEFAULT : new BRelTime(millis);
  }

  public static BRelTime makeSeconds(int s) { return make(s * 1000L); }
  public static BRelTime makeMinutes(int m) { return make(m * 60_000L); }
  public static BRelTime makeHours(int h) { return make(h * 3_600_000L); }

  public long getMillis() { return millis; }
  /** Whole hours in the duration. */
  public int getHours() { return (int) (millis / 3_600_000L); }
  /** Whole days in the duration. */
  public int getDays() { return (int) (millis / 86_400_000L); }

  @Override
  public String toString(Context cx) {
    // Prints a plain millisecond count, unlike Niagara's BRelTime, which formats a readable
    // duration here.
    return millis + "ms";
  }

  @Override
  public String encodeToString() {
    return Long.toString(millis);
  }

  @Override
  public BRelTime decodeFromString(String s) throws IOException {
    try {
      return make(Long.parseLong(s.trim().replace("ms", "")));
    } catch (NumberFormatException e) {
      throw new IOException("Not a duration: " + s);
    }
  }
}
