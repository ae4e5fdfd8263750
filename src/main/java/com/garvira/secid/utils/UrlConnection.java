package com.garvira.secid.utils;

import com.pribevel.common.base.log;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class UrlConnection {

    /**
     * Opens, without connecting, an https connection that trusts any certificate and host.
     * Returns null for a malformed or non-https url or any other failure.
     */
    public static HttpsURLConnection httpsConnect(String url) {
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setSSLSocketFactory(TrustHttps.trustAllFactory());
            conn.setHostnameVerifier(TrustHttps.ALL_HOSTS);
            return conn;
        } catch (Exception e) {
            log.e("open connection error: %s", e.toString());
            return null;
        }
    }
}
