// Stand-in for Niagara's javax.baja.security.crypto.ICryptoManager: hands out TLS client socket factories.
package javax.baja.security.crypto;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.baja.nre.security.ClientTlsParameters;
import javax.net.SocketFactory;

public interface ICryptoManager {
  SocketFactory getClientSocketFactory(ClientTlsParameters params) throws IOException, GeneralSecurityException;
}
