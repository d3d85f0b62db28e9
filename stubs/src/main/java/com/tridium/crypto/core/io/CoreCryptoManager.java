// Stand-in for Niagara's com.tridium.crypto.core.io.CoreCryptoManager: the trusted certificates, from the JVM trust store or the keystore in niagara.trustStore.
package com.tridium.crypto.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class CoreCryptoManager {
  private static final CoreCryptoManager INSTANCE = new CoreCryptoManager();

  private CoreCryptoManager() {
  }

  public static CoreCryptoManager get() { return INSTANCE; }

  /**
   * The trusted certificates: those of the keystore named by the system property {@code niagara.trustStore}
   * (password {@code niagara.trustStorePassword}, PKCS12 for .p12 files, JKS otherwise), else the JVM's default ones.
   * Read afresh on every call.
   */
  public Set<X509Certificate> getTrustedCertificates() throws IOException {
    try {
      String path = System.getProperty("niagara.trustStore");
      if (path == null || path.isEmpty()) {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        Set<X509Certificate> certs = new LinkedHashSet<>();
        for (TrustManager tm : tmf.getTrustManagers()) {
          if (tm instanceof X509TrustManager) certs.addAll(Arrays.asList(((X509TrustManager) tm).getAcceptedIssuers()));
        }
        return certs;
      }
      KeyStore ks = KeyStore.getInstance(path.toLowerCase().endsWith(".p12") ? "PKCS12" : "JKS");
      String pw = System.getProperty("niagara.trustStorePassword");
      try (InputStream in = Files.newInputStream(Paths.get(path))) {
        ks.load(in, pw == null ? null : pw.toCharArray());
      }
      Set<X509Certificate> certs = new LinkedHashSet<>();
      for (String alias : Collections.list(ks.aliases())) {
        Certificate c = ks.getCertificate(alias);
        if (c instanceof X509Certificate) certs.add((X509Certificate) c);
      }
      return certs;
    } catch (GeneralSecurityException e) {
      throw new IOException("Cannot read the trust store: " + e.getMessage(), e);
    }
  }
}
