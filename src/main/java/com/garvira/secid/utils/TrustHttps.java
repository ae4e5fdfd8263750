package com.garvira.secid.utils;

import com.pribevel.common.base.log;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Lets HttpsURLConnection reach gateways with self-made certificates, as OkHttpUtil does for OkHttp.
 */
public class TrustHttps {

    static final HostnameVerifier ALL_HOSTS = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    private static SSLSocketFactory factory;

    /** An SSLSocketFactory that accepts any server certificate. */
    static synchronized SSLSocketFactory trustAllFactory() throws Exception {
        if (factory == null) {
            TrustManager tm = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{tm}, new SecureRandom());
            factory = sslContext.getSocketFactory();
        }
        return factory;
    }

    /** Makes the trust-all factory and hostname verifier the HttpsURLConnection defaults. */
    public static void request_trust() {
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(trustAllFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(ALL_HOSTS);
        } catch (Exception e) {
            log.e("request trust error: %s", e.toString());
        }
    }
}
