package com.branerio.httpClient.datatypes.enums;

import com.branerio.httpClient.util.HttpClientUtils;
import com.branerio.httpClient.util.HttpSpec;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.InvalidEnumException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Communication mode of an HTTP address: plain (http/ws) or TLS (https/wss). The mode decides the
 * URL scheme and the default service port.
 * <p>
 * The default is secure, matching the default port of BHttpAddress (443).
 */
@NiagaraType
@NiagaraEnum(
  range = {
    @Range("insecure"),
    @Range("secure")
  },
  defaultValue = "secure"
)
public final class BHttpMode
  extends BFrozenEnum
{
  //region /*+ Enum definition */
  /** Ordinal value for insecure. */
  public static final int INSECURE = 0;
  /** Ordinal value for secure. */
  public static final int SECURE = 1;

  /** BHttpMode constant for insecure (http, ws). */
  public static final BHttpMode insecure = new BHttpMode(INSECURE);
  /** BHttpMode constant for secure (https, wss). */
  public static final BHttpMode secure = new BHttpMode(SECURE);

  /** Factory method with ordinal. */
  public static BHttpMode make(int ordinal)
  {
    return (BHttpMode)makeFrom(BHttpMode.class, ordinal);
  }

  /** Factory method with tag. */
  public static BHttpMode make(String tag)
  {
    return (BHttpMode)makeFrom(BHttpMode.class, tag);
  }

  /** Private constructor. */
  private BHttpMode(int ordinal)
  {
    super(ordinal);
  }

  // Matches defaultValue in the annotation.
  public static final BHttpMode DEFAULT = secure;
  //endregion /*+ Enum definition */

  //region /*+ Type definition */
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BHttpMode.class);
  //endregion /*+ Type definition */

  /**
   * Maps a URL scheme to its mode, ignoring case: http and ws are insecure, https and wss are
   * secure.
   *
   * @param scheme the URL scheme, e.g. "https"
   * @return the mode of the scheme
   * @throws InvalidEnumException for any other scheme, including null
   */
  public static BHttpMode makeForScheme(String scheme)
  {
    // equalsIgnoreCase is false for null, so a null scheme reaches the exception. "WSS" maps to
    // secure.
    if (HttpSpec.HTTP_URL_PROTOCOL.equalsIgnoreCase(scheme) || HttpSpec.WS_URL_PROTOCOL.equalsIgnoreCase(scheme))
    {
      return insecure;
    }
    if (HttpSpec.HTTPS_URL_PROTOCOL.equalsIgnoreCase(scheme) || HttpSpec.WSS_URL_PROTOCOL.equalsIgnoreCase(scheme))
    {
      return secure;
    }
    throw new InvalidEnumException("Unsupported scheme: " + scheme);
  }

  /**
   * @return the port a server of this mode listens on by default: 80 insecure, 443 secure
   */
  public int getDefaultServicePort()
  {
    // == works because the constants are the only instances; the constructor is private.
    return this == secure ? HttpClientUtils.HTTPS_DEFAULT_PORT : HttpClientUtils.HTTP_DEFAULT_PORT;
  }

  /**
   * @param webSocket true for the websocket scheme
   * @return the URL scheme of this mode: http/https, or ws/wss for a websocket
   */
  public String getModeString(boolean webSocket)
  {
    if (webSocket)
    {
      // A secure websocket gives wss, and an insecure one gives ws.
      return this == secure ? HttpSpec.WSS_URL_PROTOCOL : HttpSpec.WS_URL_PROTOCOL;
    }
    return this == secure ? HttpSpec.HTTPS_URL_PROTOCOL : HttpSpec.HTTP_URL_PROTOCOL;
  }
}
