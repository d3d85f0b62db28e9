// Stand-in for Niagara's platCrypto:CertManagerService: the station crypto service, giving TLS client socket factories that trust the CoreCryptoManager anchors.
package com.tridium.platCrypto;

import com.tridium.crypto.core.cert.CertificateChainValidator;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.TrustManagerBuilder;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.crypto.ICryptoManager;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class BCertManagerService extends BAbstractService implements ICryptoManager {
  @Override public SSLSocketFactory getClientSocketFactory(ClientTlsParameters params)
    throws IOException, GeneralSecurityException {
    CertificateChainValidator validator = new CertificateChainValidator();
    validator.rebuildTrustAnchors(CoreCryptoManager.get());
    SSLContext context = SSLContext.getInstance(params.getProtocol());
    context.init(null, TrustManagerBuilder.getTrustManagers(validator.getTrustAnchors()), null);
    return context.getSocketFactory();
  }

  @Override public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertManagerService.class);
}
