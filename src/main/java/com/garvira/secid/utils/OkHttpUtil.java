/*
 * Static HTTP helpers that share one OkHttpClient, created on first use by getTrustOkHttpClient: a
 * JSON POST and a GET that return the body as text, and a GET that returns the open body stream. A
 * non-200 status or an IOException gives "" from the text helpers and null from the stream helper,
 * so callers check for empty or null instead of catching exceptions.
 */
package com.garvira.secid.utils;

import com.pribevel.common.base.log;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtil {
    private static final MediaType JSON_HEAD = MediaType.get("application/json; charset=utf-8");
    private static OkHttpClient okHttpClient = null;

    /**
     * If getTrustOkHttpClient returns null the field stays null, and the next call tries to build
     * it again.
     */
    public static OkHttpClient getInstance() {
        if (okHttpClient == null) {
            okHttpClient = getTrustOkHttpClient();
        }

        return okHttpClient;
    }

    /**
     * Posts json with a UTF-8 JSON content type and returns the body only for status 200; any
     * other status, even another 2xx, returns "".
     */
    public static String postJson(String url, String json) {
        String resp = "";
        Response response = null;

        log.v("post " + url + ", json data " + json);

        RequestBody body = RequestBody.create(JSON_HEAD, json);

        Request request = new Request.Builder().url(url).post(body).build();
        try {
            response = getInstance().newCall(request).execute();
            if (response.code() == 200) {
                resp = response.body().string();
            } else {
                log.e("response errcode is " + response.code());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The body is closed in finally, after string() has read it, so the connection is
            // released on both success and error.
            if (response != null) {
                response.body().close();
            }
        }

        return resp;
    }

    /**
     * On 200 the open body stream is returned and the caller must close it; a non-200 response is
     * closed here and null returned.
     */
    public static InputStream GetUrlInputStream(String addr) {
        log.v("Get " + addr);

        Request request = new Request.Builder().url(addr).build();
        Call call = getInstance().newCall(request);
        InputStream inputStream = null;
        try {
            Response response = call.execute();
            if (response.code() == 200) {
                inputStream = response.body().byteStream();
            } else {
                log.e("response errcode is " + response.code());
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    /**
     * Same flow as postJson but with GET; the returned text is also logged at verbose level.
     */
    public static String GetUrl(String url) {
        String ret = "";
        log.d("Get " + url);

        Request request = new Request.Builder().url(url).build();
        Call call = getInstance().newCall(request);

        Response response = null;
        try {
            response = call.execute();
            if (response.code() == 200) {
                ret = response.body().string();
            } else {
                log.e("response errcode is " + response.code());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (response != null) {
                response.body().close();
            }
        }
        log.v("response => " + ret);
        return ret;
    }

    /**
     * Returns null if the TLS context cannot be created or initialised.
     */
    public static OkHttpClient getTrustOkHttpClient() {
        SSLSocketFactory sslSocketFactory;
        TrustAllManager mTrustManager;

        try {
            mTrustManager = new TrustAllManager();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{mTrustManager}, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.sslSocketFactory(sslSocketFactory, mTrustManager)
                .hostnameVerifier(new TrustAllHostnameVerifier());
        return builder.build();
    }

    private static class TrustAllManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }
}
