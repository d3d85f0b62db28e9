/*
 * Runs the Loopback server over HTTPS and makes this JVM's clients trust it while an instance is
 * open. The first server() call builds a PKCS12 keystore with the JDK's keytool and loads it as
 * both key and trust material into one SSLContext, kept in static fields for the rest of the run.
 * Each instance then points the niagara trust-store properties and the default HttpsURLConnection
 * socket factory at that material. close clears the properties and restores the factory captured
 * when that instance was made.
 */
package com.branerio.httpClient.auth;

import com.branerio.httpClient.Loopback;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Loopback over HTTPS with a self-signed certificate for 127.0.0.1, made by the JDK's keytool once per run.
 * While open, the client trusts it: the stand-in crypto (OkHttp transport, through CertManagerService) reads the
 * keystore from niagara.trustStore when the transport starts, so open this before mounting the client; the
 * URLConnection transport takes the JVM's default socket factory, which is pointed at the keystore too.
 */
final class HttpsLoopback extends Loopback
{
  /**
   * Used as both the keystore and key password, and passed to the client side through a system
   * property.
   */
  private static final String PW = "changeit";
  private static Path store;
  private static SSLContext tls;
  /**
   * Captured when the instance is created, so close puts back whatever default existed before this
   * instance replaced it.
   */
  private final SSLSocketFactory oldDefault = HttpsURLConnection.getDefaultSSLSocketFactory();

  HttpsLoopback() throws Exception
  {
    // server() runs before the rest of this constructor and calls context(), so store and tls are
    // already set when the lines below read them.
    super(server());
    System.setProperty("niagara.trustStore", store.toString());
    System.setProperty("niagara.trustStorePassword", PW);
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
  }

  private static HttpsServer server() throws Exception
  {
    // Port 0 lets the operating system choose a free port; a backlog of 0 takes the system
    // default.
    final HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    s.setHttpsConfigurator(new HttpsConfigurator(context()));
    return s;
  }

  private static synchronized SSLContext context() throws Exception
  {
    if (tls == null)
    {
      final Path dir = Files.createTempDirectory("loopback-tls");
      store = dir.resolve("loopback.p12");
      final Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-J-XX:TieredStopAtLevel=1", "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", PW, "-alias", "loopback",
        "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
        .redirectErrorStream(true).start();
      // The merged output is read before waitFor, so a full pipe cannot stall keytool, and the
      // text appears in the exception on failure.
      final String out = new String(p.getInputStream().readAllBytes());
      if (p.waitFor() != 0)
      {
        throw new IOException("keytool: " + out);
      }
      // deleteOnExit runs in reverse order of registration, so the file is removed before its
      // directory.
      store.toFile().deleteOnExit();
      dir.toFile().deleteOnExit();
      final KeyStore ks = KeyStore.getInstance("PKCS12");
      try (InputStream in = Files.newInputStream(store))
      {
        ks.load(in, PW.toCharArray());
      }
      final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, PW.toCharArray());
      final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // The same keystore serves as the trust store, which lets the self-signed certificate
      // validate when this context is used.
      tmf.init(ks);
      tls = SSLContext.getInstance("TLS");
      tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    }
    return tls;
  }

  @Override
  public void close()
  {
    super.close();
    System.clearProperty("niagara.trustStore");
    System.clearProperty("niagara.trustStorePassword");
    HttpsURLConnection.setDefaultSSLSocketFactory(oldDefault);
  }
}
