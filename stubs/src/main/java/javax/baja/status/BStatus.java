// Stand-in for Niagara's javax.baja.status.BStatus: status bits (disabled, fault, down, alarm, stale, ...).
package javax.baja.status;

import java.io.IOException;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BStatus extends BSimple {
  /**
   * Niagara's OVERRIDDEN constant (value 32) and isOverridden() are missing here. That bit still
   * encodes and decodes as "overridden".
   */
  public static final int DISABLED = 1;
  public static final int FAULT = 2;
  public static final int DOWN = 4;
  public static final int ALARM = 8;
  public static final int STALE = 16;
  public static final int NULL = 64;
  public static final int UNACKED_ALARM = 128;
  private static final String[] TAGS = {"disabled", "fault", "down", "alarm", "stale", "overridden", "null", "unackedAlarm"};

  public static final BStatus ok = new BStatus(0);
  public static final BStatus disabled = new BStatus(DISABLED);
  public static final BStatus fault = new BStatus(FAULT);
  public static final BStatus down = new BStatus(DOWN);
  public static final BStatus stale = new BStatus(STALE);
  public static final BStatus nullStatus = new BStatus(NULL);
  public static final BStatus DEFAULT = ok;
  public static final Type TYPE = Sys.loadType(BStatus.class);

  private final int bits;

  private BStatus(int bits) {
    this.bits = bits;
  }

  public static BStatus make(int bits) {
    switch (bits) {
      case 0: return ok;
      case DISABLED: return disabled;
      case FAULT: return fault;
      case DOWN: return down;
      case STALE: return stale;
      case NULL: return nullStatus;
      default: return new BStatus(bits);
    }
  }

  /** s with the bit set or cleared. */
  public static BStatus make(BStatus s, int bit, boolean set) {
    return make(set ? s.bits | bit : s.bits & ~bit);
  }

  public static BStatus makeDisabled(BStatus s, boolean disabled) {
    return make(s, DISABLED, disabled);
  }

  public int getBits() { return bits; }
  public boolean isOk() { return bits == 0; }
  public boolean isDisabled() { return (bits & DISABLED) != 0; }
  public boolean isFault() { return (bits & FAULT) != 0; }
  public boolean isDown() { return (bits & DOWN) != 0; }
  public boolean isAlarm() { return (bits & ALARM) != 0; }
  public boolean isStale() { return (bits & STALE) != 0; }
  public boolean isNull() { return (bits & NULL) != 0; }
  public boolean isUnackedAlarm() { return (bits & UNACKED_ALARM) != 0; }

  /** "{ok}" or the set bits, e.g. "{fault,stale}". */
  @Override
  public String encodeToString() {
    if (bits == 0) {
      return "{ok}";
    }
    StringBuilder sb = new StringBuilder("{");
    for (int i = 0; i < TAGS.length; i++) {
      if ((bits & (1 << i)) != 0) {
        sb.append(sb.length() > 1 ? "," : "").append(TAGS[i]);
      }
    }
    return sb.append('}').toString();
  }

  @Override
  public BStatus decodeFromString(String s) throws IOException {
    String body = s.trim().replace("{", "").replace("}", "");
    int b = 0;
    for (String tag : body.split(",")) {
      tag = tag.trim();
      if (tag.isEmpty() || tag.equals("ok")) {
        continue;
      }
      int i = java.util.Arrays.asList(TAGS).indexOf(tag);
      if (i < 0) {
        throw new IOException("Bad status: " + s);
      }
      b |= 1 << i;
    }
    return make(b);
  }
}
