// Stand-in for Niagara's javax.baja.nre.security.ClientTlsParameters: the TLS settings of a client connection (only the default: "TLS").
package javax.baja.nre.security;

public final class ClientTlsParameters {
  private final String protocol;

  private ClientTlsParameters(String protocol) {
    this.protocol = protocol;
  }

  /** The SSLContext protocol name. */
  public String getProtocol() { return protocol; }

  public static final ClientTlsParameters DEFAULT = new ClientTlsParameters("TLS");
}
