/*
 * Opens HTTPS connections that can reach only the configured gateway host and trust only the
 * certificate bundled as certs/ro-patch.crt. open() checks the URL first, then attaches the socket
 * factory, which is built on first use and cached. Both methods are synchronized, so concurrent
 * first calls build the factory once. Connections come back unconnected, so callers still set
 * timeouts and read the response.
 */
package com.android.babylonnative.playground;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Opens HTTPS connections to the gateway that trust only the bundled gateway certificate. */
final class ROGatewayTLS {
  /**
   * The gateway's address, read once from the system property ro.gateway.host; ROGatewayTCP
   * connects to it.
   */
  static final String HOST = System.getProperty("ro.gateway.host", "203.0.113.10");
  /**
   * The base carries no port, so requests built from it use the default HTTPS port 443, which
   * open() accepts.
   */
  static final String BASE = "https://" + HOST;

  private final Context context;
  private SSLSocketFactory factory;

  public ROGatewayTLS(Context context) {
    // Keeps only the application context, so this object does not hold on to whatever
    // shorter-lived context was passed in.
    this.context = context.getApplicationContext();
  }

  public synchronized HttpsURLConnection open(URL url) throws IOException, KeyManagementException,
      KeyStoreException, NoSuchAlgorithmException, CertificateException {
    if (!url.getProtocol().equals("https")
        || !url.getHost().equals(HOST)
        || (url.getPort() != -1 && url.getPort() != 443)
        || url.getUserInfo() != null) {
      throw new IOException("Alamat gateway tidak sah.");
    }
    HttpsURLConnection connection =
        (HttpsURLConnection) url.openConnection();
    // Replaces the default trust source, so a certificate accepted by the system store but not by
    // the bundled one fails the handshake.
    connection.setSSLSocketFactory(socketFactory());
    // Redirects are not followed, so the connection cannot move to a URL that skipped the host and
    // port checks above.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    // Asks the server for an uncompressed body.
    connection.setRequestProperty("Accept-Encoding", "identity");
    return connection;
  }

  public synchronized SSLSocketFactory socketFactory() throws IOException, KeyManagementException,
      KeyStoreException, NoSuchAlgorithmException, CertificateException {
    // Built once and reused; later calls return the same factory.
    if (factory == null) {
      KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with null creates an empty key store, so the bundled certificate becomes the only
      // trusted entry.
      store.load(null);
      try (InputStream stream = context.getAssets().open("certs/ro-patch.crt")) {
        Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(stream);
        store.setCertificateEntry("gateway", certificate);
      }
      TrustManagerFactory trust =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trust.init(store);
      SSLContext ssl = SSLContext.getInstance("TLS");
      // Null key managers mean no client certificate is offered.
      ssl.init(null, trust.getTrustManagers(), new SecureRandom());
      factory = ssl.getSocketFactory();
    }
    return factory;
  }
}
