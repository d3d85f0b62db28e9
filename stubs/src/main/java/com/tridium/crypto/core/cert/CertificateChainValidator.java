// Stand-in for Niagara's com.tridium.crypto.core.cert.CertificateChainValidator: holds the trust anchors built from the crypto manager.
package com.tridium.crypto.core.cert;

import com.tridium.crypto.core.io.CoreCryptoManager;

import java.io.IOException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class CertificateChainValidator {
  private Set<TrustAnchor> anchors = Collections.emptySet();

  public void rebuildTrustAnchors(CoreCryptoManager manager) throws IOException {
    Set<TrustAnchor> set = new LinkedHashSet<>();
    for (X509Certificate c : manager.getTrustedCertificates()) set.add(new TrustAnchor(c, null));
    anchors = Collections.unmodifiableSet(set);
  }

  public Set<TrustAnchor> getTrustAnchors() { return anchors; }
}
