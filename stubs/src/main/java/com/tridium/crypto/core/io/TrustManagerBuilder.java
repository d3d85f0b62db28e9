// Stand-in for Niagara's com.tridium.crypto.core.io.TrustManagerBuilder: JDK PKIX trust managers over given trust anchors.
package com.tridium.crypto.core.io;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.util.Set;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class TrustManagerBuilder {
  private TrustManagerBuilder() {
  }

  /** PKIX trust managers (no revocation checks) trusting exactly the given anchors. */
  public static TrustManager[] getTrustManagers(Set<TrustAnchor> anchors) throws IOException {
    try {
      PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, new X509CertSelector());
      params.setRevocationEnabled(false);
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
      tmf.init(new CertPathTrustManagerParameters(params));
      return tmf.getTrustManagers();
    } catch (GeneralSecurityException e) {
      throw new IOException("Cannot build trust managers: " + e.getMessage(), e);
    }
  }
}
