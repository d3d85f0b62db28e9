// Stand-in for Niagara's javax.baja.util.BUuid: a universally unique id (java.util.UUID).
package javax.baja.util;

import java.io.IOException;
import java.util.UUID;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BUuid extends BSimple {
  public static final BUuid DEFAULT = new BUuid(new UUID(0, 0));
  public static final Type TYPE = Sys.loadType(BUuid.class);

  private final UUID uuid;

  private BUuid(UUID uuid) {
    this.uuid = uuid;
  }

  /** A new random id. */
  public static BUuid make() {
    return new BUuid(UUID.randomUUID());
  }

  @Override
  public String encodeToString() {
    return uuid.toString();
  }

  @Override
  public BUuid decodeFromString(String s) throws IOException {
    try {
      return new BUuid(UUID.fromString(s.trim()));
    } catch (IllegalArgumentException e) {
      throw new IOException("Not a uuid: " + s);
    }
  }
}
