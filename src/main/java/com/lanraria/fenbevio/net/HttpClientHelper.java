/*
 * Builds OkHttp clients through one shared setup path. newBuilder sets 10-second connect and write
 * timeouts and a 30-second read timeout, and adds a User-Agent interceptor when a non-empty agent
 * is given. The URI overload also looks up a credential once, at build time, and installs an
 * authenticator that answers server challenges with it. The two-argument overload builds without
 * one.
 */
package com.lanraria.fenbevio.net;

import strings.StringUtils;

import com.lanraria.fenbevio.net.security.ICredentials;
import com.lanraria.fenbevio.net.security.NetworkCredential;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class HttpClientHelper {
    /**
     * The credential is looked up for this URI only, but the authenticator captures it for any
     * route, so the client reuses it for every host it reaches.
     */
    public static OkHttpClient Create(URI uri, boolean validateCertificate,
                                                final ICredentials credentials, String userAgent) {

        OkHttpClient.Builder builder = newBuilder(validateCertificate, userAgent);

        if (credentials != null) {
            // Fetched once here rather than per challenge, so later results of GetCredential are
            // never seen by this client.
            final NetworkCredential networkCredential = credentials.GetCredential(uri, "");
            builder.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    String credentialsString = networkCredential.GetCredentialsString();
                    // OkHttp calls the authenticator again after each 401 on the retried request.
                    // Comparing the header already sent with the same string ends what would be an
                    // endless retry loop, because returning null makes OkHttp stop and deliver the
                    // 401.
                    if (credentialsString.equals(response.request().header("Authorization"))) {
                        return null; // If we already failed with these credentials, don't retry.
                    }

                    // header replaces any Authorization already on the request rather than adding
                    // a second one.
                    return response.request().newBuilder().header("Authorization", credentialsString).build();
                }
            });
        }

        return builder.build();
    }

    private static void ReplaceCertivicateValidator(OkHttpClient.Builder builder) {
        final X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Return an empty array instead of null
                return new X509Certificate[0];
            }
        };

        final TrustManager[] trustAllCerts = new TrustManager[] { trustManager };

        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new java.security.SecureRandom());
        } catch (GeneralSecurityException e) {

        }

// Create an ssl socket factory with our all-trusting manager
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        builder.sslSocketFactory(sslSocketFactory, trustManager);
    }

    private static OkHttpClient.Builder newBuilder(boolean validateCertificate, String userAgent) {
        // new OkHttpClient().newBuilder() starts from OkHttp's default settings, and the timeouts
        // below override them.
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);

        if (!validateCertificate) {
            builder = builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });

            ReplaceCertivicateValidator(builder);
        }

        if (StringUtils.isNotEmpty(userAgent)) {
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();

                    // header replaces any existing User-Agent, and applying the same method and
                    // body again keeps the request otherwise unchanged before it goes down the
                    // chain.
                    request = request.newBuilder()
                            .header("User-Agent", userAgent)
                            .method(request.method(), request.body())
                            .build();
                    return chain.proceed(request);
                }
            });
        }

        return builder;
    }


    /**
     * Same settings as the other overload but with no authenticator, for callers that need no
     * credentials.
     */
    public static OkHttpClient Create(boolean validateCertificate, String userAgent) {
        return newBuilder(validateCertificate, userAgent).build();
    }
}
