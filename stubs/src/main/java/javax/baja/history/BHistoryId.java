// Stand-in for Niagara's javax.baja.history.BHistoryId: the "/device/name" id of a history.
package javax.baja.history;

import java.io.IOException;

import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BHistoryId extends BSimple {
  private final String device;
  private final String name;

  private BHistoryId(String device, String name) {
    this.device = device;
    this.name = name;
  }

  public static BHistoryId make(String device, String name) { return new BHistoryId(device, name); }

  @Override public String encodeToString() { return device.isEmpty() && name.isEmpty() ? "" : "/" + device + "/" + name; }

  @Override public BHistoryId decodeFromString(String s) throws IOException {
    if (s.isEmpty()) return NULL;
    int i = s.indexOf('/', 1);
    if (!s.startsWith("/") || i < 0) throw new IOException("Invalid history id: " + s);
    return new BHistoryId(s.substring(1, i), s.substring(i + 1));
  }

  @Override public boolean equals(Object o) {
    return o instanceof BHistoryId && ((BHistoryId) o).device.equals(device) && ((BHistoryId) o).name.equals(name);
  }

  public static final BHistoryId NULL = new BHistoryId("", "");
  public static final BHistoryId DEFAULT = NULL;

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryId.class);
}
