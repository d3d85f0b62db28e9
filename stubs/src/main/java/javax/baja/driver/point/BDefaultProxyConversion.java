// Stand-in for Niagara's javax.baja.driver.point.BDefaultProxyConversion: the conversion that passes values through unchanged.
package javax.baja.driver.point;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * There are no conversion methods here. Niagara's default conversion converts values between
 * device and point; in this stub nothing calls a conversion.
 */
public final class BDefaultProxyConversion extends BProxyConversion {

  public static final BDefaultProxyConversion DEFAULT = new BDefaultProxyConversion();

  private BDefaultProxyConversion() {}

  @Override
  public String encodeToString() { return "default"; }

  @Override
  public BObject decodeFromString(String s) throws IOException { return DEFAULT; }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDefaultProxyConversion.class);
}
