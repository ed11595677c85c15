/*
 * Builds TLS socket factories whose client and server checks must pass every X509 trust manager
 * from a trust-manager factory, and exposes the platform's default hostname verifier.
 * createSocketFactory uses either the Android CA store or, when given none, the factory's default
 * store. It wraps the resulting X509 managers in one delegating manager and initializes a TLS
 * context with it. Any setup failure, or finding no X509 manager, returns the process-wide default
 * socket factory instead of throwing.
 */
package com.lanraria.fenbevio;

import android.util.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslUtilities {
    public static HostnameVerifier getDefaultHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    public static SSLSocketFactory createSocketFactory(boolean trustDefaultStore) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Final so the anonymous trust manager below can read it; it is filled only in this
            // block.
            final List<X509TrustManager> x509TrustManagers = new ArrayList<X509TrustManager>();
            try {
                // Left null when trustDefaultStore is false, and TrustManagerFactory.init(null)
                // then uses the platform default trust store.
                KeyStore trusedStore = null;
                if (trustDefaultStore) {
                    trusedStore = KeyStore.getInstance("AndroidCAStore");
                    // A null stream and null password load the system CA store rather than a file.
                    trusedStore.load(null, null);
                }
                TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmFactory.init(trusedStore);
                for (TrustManager tm : tmFactory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        x509TrustManagers.add((X509TrustManager) tm);
                    }
                }
            } catch (CertificateException | KeyStoreException | IOException e) {
                // Keystore or certificate errors give the caller the default factory, not an
                // exception.
                return (SSLSocketFactory) SSLSocketFactory.getDefault();
            }
            // Only X509 managers are kept, and with none there is nothing to delegate to.
            if (x509TrustManagers.isEmpty()) {
                return (SSLSocketFactory) SSLSocketFactory.getDefault();
            }
            TrustManager[] tms = {new X509TrustManager() {

                @Override
                public void checkClientTrusted(X509Certificate[] certificates, String authType)
                        throws CertificateException {
                    for (X509TrustManager tm : x509TrustManagers) {
                        try {
                            tm.checkClientTrusted(certificates, authType);
                        } catch (CertificateException e) {
                            Log.e("TrustManager", e.getMessage());
                            throw e;
                        }
                    }
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certificates, String authType)
                        throws CertificateException {
                    // Every manager must accept the chain, and the loop logs and rethrows at the
                    // first rejection. For example, with two managers, a chain accepted by the
                    // first but rejected by the second fails.
                    for (X509TrustManager tm : x509TrustManagers) {
                        try {
                            tm.checkServerTrusted(certificates, authType);
                        } catch (CertificateException e) {
                            Log.e("TrustManager", e.getMessage());
                            throw e;
                        }
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Concatenates each manager's issuers in list order, so an issuer listed by
                    // two managers appears twice.
                    List<X509Certificate> certificates = new ArrayList<>();
                    for (X509TrustManager tm : x509TrustManagers) {
                        Collections.addAll(certificates, tm.getAcceptedIssuers());
                    }
                    return certificates.toArray(new X509Certificate[certificates.size()]);
                }
            }};
            // Initialize the context with the SSL Context and our Trust Manager
            sslContext.init(null, tms, null);
            // Get an SSL Socket factory from the SSL context.
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            // A missing TLS or default trust-manager algorithm also yields the default factory.
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        } catch (KeyManagementException e) {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
    }
}
